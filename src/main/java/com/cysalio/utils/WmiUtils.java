package com.cysalio.utils;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.EnumVariant;
import com.jacob.com.SafeArray;
import com.jacob.com.Variant;
import com.elnoto.libraries.threading.ExtraInfoRunnable;
import com.elnoto.libraries.threading.ThreadingHelpers;
import com.elnoto.v2.discovery.windows.WmiObject;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.SystemUtils;

/**
 * Static helpers that run WMI queries through the JACOB COM bridge and turn the results into
 * WmiObjects, collections and strings.
 */
public class WmiUtils {
    
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(WmiUtils.class.getName());
    /**
     * Shared across all callers. It is set true when the COM component cannot load or a query
     * times out, and only setIsErrored clears it.
     */
    public static Boolean isErrored = false;
    /**
     * One value serves as both the runnable's timeout and the wait given to finishThreads: 60000
     * ms, one minute.
     */
    public static int TIMEOUT_PERIOD_MS = 60000;
    
    /**
     * Exception thrown when the system is not Windows
     */
    public static class NotWindowsException extends Exception {
        
    }
    
    /**
     * Exception thrown when WMI could not be initialized or a query timed out
     */
    public static class WmiIsErrored extends Exception {
        
    }
    
    public static class OpenHardwareMonitorException extends Exception {
    	public OpenHardwareMonitorException() {
    	}
    	
    	public OpenHardwareMonitorException(String message) {
    		super(message);
    	}
    }
    
    public static Boolean isErrored() {
        return isErrored;
    }

    public static void setIsErrored(Boolean isErrored) {
        WmiUtils.isErrored = isErrored;
    }
    
    
    /**
     * Calls hasMoreElements only to force the first result to be fetched. A hung query then shows
     * up as a timeout in setupQuery instead of blocking the caller.
     */
    public static class QueryTester extends ExtraInfoRunnable {
        private EnumVariant enumVariant;
        
        public QueryTester(String description, int timeoutPeriod, EnumVariant enumVariant) {
            super(description, timeoutPeriod);
            this.enumVariant = enumVariant;
        }
        
        @Override
        public void job() {
            enumVariant.hasMoreElements();
        }
    }
    
    
    /**
     * This method sets up a WMI query and returns the enum variant. This will throw a NotWindowsException if
     * the system is not Windows. It will also throw a WmiIsErrored exception if not set up
     * properly (i.e. The system is Windows but the system is not WMI able)
     * @param query the query we want to run
     * @param namespace the WMI namespace to connect to, or null for the default one
     * @return an enum variant containing the results of the query
     * @throws NotWindowsException if the system is not windows
     * @throws WmiIsErrored if WMI could not be initialized or the query timed out
     */
    public static EnumVariant setupQuery(String query, String namespace) throws NotWindowsException, WmiIsErrored {
    	final CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("WmiUtils.setupQuery");

        // Checked before touching JACOB, because the COM classes and native library cannot load
        // off Windows.
        if (!SystemUtils.IS_OS_WINDOWS) {
            throw new NotWindowsException();
        }
        ActiveXComponent wmi;
        try {
            wmi = new ActiveXComponent("WbemScripting.SWbemLocator");
        } catch (NoClassDefFoundError | UnsatisfiedLinkError e) {
            isErrored = true;
            logger.error("WMI ActiveXComponent could not be initialized", e);
            throw new WmiIsErrored();
        }

        Variant conRet;
        // With a namespace the connection goes to "localhost" in that namespace; with no arguments
        // ConnectServer uses its default.
        if (namespace != null) {
            Variant arg1 = new Variant();
            arg1.putString("localhost");
            Variant arg2 = new Variant();
            arg2.putString(namespace);
            Variant[] args = {
                arg1, arg2
            };
            
            conRet = wmi.invoke("ConnectServer", args);
        } else {
            conRet = wmi.invoke("ConnectServer");
        }
        
        final ActiveXComponent wmiconnect = new ActiveXComponent(conRet.toDispatch());

        final Variant vCollection = wmiconnect.invoke("ExecQuery", new Variant[]{new Variant(query)});
        final EnumVariant result = new EnumVariant(vCollection.toDispatch());
        
        // The first fetch runs on a fresh single-thread executor so it can be abandoned after
        // TIMEOUT_PERIOD_MS.
        QueryTester tester = new QueryTester(query, TIMEOUT_PERIOD_MS, result);
        
        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        Future future = executor.submit(tester);
        
        HashMap<Future,ExtraInfoRunnable> futureRunnableMap = new HashMap<>();
        futureRunnableMap.put(future, tester);
        
        Vector<String> errorLog = new Vector<>();
        try {
            ThreadingHelpers.finishThreads(futureRunnableMap, errorLog, executor, TIMEOUT_PERIOD_MS);
        } catch (ThreadingHelpers.ThreadCancellationException e) {
            isErrored = true;
            logger.error(query + " timed out");
            throw new WmiIsErrored();
        }
        
        return result;
    }
    
    public static EnumVariant setupQuery(String query) throws NotWindowsException, WmiIsErrored{
    	return setupQuery(query, null);
    }
    
    /**
     * Returns all the field names defined by a query. If the system is not Windows or is improperly set up
     * WMI the method returns an empty ArrayList.
     * @param query the query to be performed
     * @return A Collection containg the field names of the objects returned by the queries
     * @throws NotWindowsException  if the system is not windows
     */
    public static Collection<String> getQueryFieldNames(String query, String namespace) throws NotWindowsException {
        Collection<String> fieldNames = new ArrayList<>();
        EnumVariant enumVariant;
        try {
            enumVariant = setupQuery(query, namespace);
            // A second hasMoreElements inside the try makes a ComFailException on the first fetch
            // return an empty list.
            enumVariant.hasMoreElements();
        } catch (NotWindowsException | ComFailException | WmiIsErrored e) {
            //Either the system is not Windows or there's an issue inside the computer's WMI system
            return fieldNames;
        }
        
        //Now we only want the first element in the collection
        if (enumVariant.hasMoreElements()) {
            // A failure reading the first item leaves the list empty instead of propagating.
            try {
                Dispatch item = enumVariant.nextElement().toDispatch();
                fieldNames.addAll(getFieldNames(item));
            } catch (ComFailException e) {
                
            }
        }
        
        return fieldNames;
    }

    
    /**
     * Returns the names of all the properties of a WMI object.
     * @param var the WMI object
     * @return the property names of the object
     */
    public static Collection<String> getFieldNames (Dispatch var) {
        Collection<String> fieldNames = new ArrayList<>();
        
        // Properties_ is the object's property collection; each entry's Name is collected in
        // enumeration order.
        EnumVariant fields = new EnumVariant(Dispatch.call(var, "Properties_").getDispatch());
        while (fields.hasMoreElements()){
            ActiveXComponent field = new ActiveXComponent(fields.nextElement().getDispatch());
            
            fieldNames.add(field.getPropertyAsString("Name"));
        }
        return fieldNames;
        
    }
    
    
    /**
     * Parses a dispatch item into a wmiObject
     * @param dispatch the dispatch item to be parsed
     * @return a WmiObject which the data contained inside the dispatch
     */
    public static WmiObject parseDispatch(Dispatch dispatch) {
        Collection<String> fields = null;
        fields = getFieldNames(dispatch);
        WmiObject wmiObj = new WmiObject();
        
        for (String field: fields) {
            Object value = null;
            // The property is read once for the null check and again for the value. A null
            // property is stored as a null value under its name.
            if (!Dispatch.call(dispatch, field).isNull()) {
                Variant var = Dispatch.call(dispatch, field);
                value = parseVariant(var);

            }
            wmiObj.put(field, value);
        }
        
        return wmiObj;
    }
    
    
    /**
     * Embedded objects become nested WmiObjects and arrays become collections. Everything else
     * becomes its toString form.
     */
    public static Object parseVariant(Variant var) {
        Object value = null;
        
        short type = var.getvt();
        if (var.getvt() == Variant.VariantDispatch) {
            value = parseDispatch(var.getDispatch());
        }
        
        // 0x2000 is the array flag of the variant type
        else if ((type & 0x2000) > 0){
            // For example, an array of strings has type 0x2008 (array flag plus VT_BSTR 8), and
            // 0x2008 & 0x2000 is non-zero.
            value = parseVariantArray(var);

        }
        
        else {
            value = var.toString();
        }
        
        return value;
    }
    
    public static Collection<Object> parseVariantArray(Variant variant) {
        Collection<Object> items = new ArrayList<>();
        // Each element goes back through parseVariant, so arrays of objects or arrays become
        // nested collections.
        SafeArray sa = variant.toSafeArray();
        
        //The safe array may contain multiple items, so we need to process them all
        Variant[] variants = sa.toVariantArray();
           
        for (Variant var : variants) {
            items.add(parseVariant(var));
        }
        return items;
    }
    
    /**
     * Returns all the fieldNames from the first result in our query
     * @param query the query to be performed
     * @return the field names of the first object returned by the query
     * @throws NotWindowsException if the system is not windows
     */
        public static Collection<String> getQueryFieldNames(String query) throws NotWindowsException {
        return getQueryFieldNames(query, null);
    }
    
    /**
     * Returns a collection of all the items returned by query. Submits the query and returns its output.
     * @param query the query we want to produce
     * @return a collection of WmiObjects returns by the query. An empty array if the system is not windows
     * or it is set up improperly
     * @throws NotWindowsException if the system is not windows
     */
    public static Collection<WmiObject> getQueryResults(String query, String namespace) throws NotWindowsException {
        // Every setup failure, including NotWindowsException, is logged and answered with an empty
        // collection.
        final CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("WmiUtils.getQueryResults");

        Collection<WmiObject> resultItems = new ArrayList<>();
        
        EnumVariant enumVariant;
        try {
            enumVariant = setupQuery(query, namespace);
        } catch (NotWindowsException | ComFailException | WmiIsErrored e) {
        	logger.error("Running " + query, e);
            //Either the system is not Windows or there's an issue inside the computer's WMI system
            return resultItems;
        }

        //Add all the items into a collection of parsed wmiObjects
        ArrayList<Dispatch> items = new ArrayList<>();

        boolean extraData = false;
        // i counts consecutive failures. A success sets i to 0, and the loop increment makes it 1
        // again. Four failures in a row (i = 1..4) end the loop. That includes the normal end,
        // since each NoSuchElementException counts as a failure.
        for (int i = 1; i < 5; i++) {
            try {
                
                items.add(enumVariant.nextElement().toDispatch());
                
                // Example: success, failure (i becomes 2), success at i = 2. That last success
                // sets extraData, because an item came after a failed fetch.
                if (i > 1) {
                    extraData = true;
                }
                i = 0;
            } catch (ComFailException | NoSuchElementException e) {
                //Retry; give up after four failures in a row
            }
        }
        
        if (extraData) {
            logger.info(query + ": Attempt to get next element had failed, but there was more after it!");
        }
        
        for(Dispatch item: items) {
            resultItems.add(parseDispatch(item));
        }
        
        return resultItems;
    }
    
     /**
     * Returns a collection of all the items returned by query. Submits the query and returns its output.
     * @param query the query we want to produce
     * @return a collection of WmiObjects returns by the query. An empty array if the system is not windows
     * or it is set up improperly
     * @throws NotWindowsException if the system is not windows
     */
    public static Collection<WmiObject> getQueryResults(String query) throws NotWindowsException {
        return getQueryResults(query, null);
    }
    
   /*
    * Returns a JSON version of a given query
    * @param query the query we what to jsonify
    * @return a json string of the collection of WmiObjects prouced by the query, or an empty string on non-Windows
    * or not properly setup query runs
    */
    public static String queryToJson(String query) {
        return queryToJson(query, null);
    }
    
    /**
     * getQueryResults turns setup failures into an empty collection, which Gson serializes as
     * "[]".
     */
    public static String queryToJson(String query, String namespace) {
    	String result = "";
    	try {
            Collection<WmiObject> wmiObjs = getQueryResults(query, namespace);
            result = GsonUtils.getBasicGson().toJson(wmiObjs);
        } catch (NotWindowsException e) {
        }
    	return result;
    }
 
    
   
    
    
}
