package com.elnoto.v2.discovery.windows;

import com.cysalio.utils.WmiUtils;
import com.cysalio.utils.XmlUtils;
import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.types.MutableLong;
import com.elnoto.libraries.utils.DateUtils;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.ProcessStreamReader;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.EventInfo;
import com.elnoto.v2.libraries.jsonobjects.WmiEvent;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.apache.commons.lang3.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Windows
@Default
@ApplicationScoped
public class EventInfoWindows extends EventInfo
{
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(EventInfoWindows.class.getName());

    private static DateFormat wmiDateFormat = new SimpleDateFormat("yyyyMMddHHmmss.000000-000");
    static
    {
        wmiDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static String getWmiDateFormat(Date date)
    {
        return wmiDateFormat.format(date.getTime());
    }

    private static String getXMinsAgoForWql(int minutes)
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -1 * minutes);
        return wmiDateFormat.format(cal.getTime());
    }

    private static String getXMinsAgoForISO8601(int minutes)
    {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -1 * minutes);
        return DateUtils.getDate(cal.getTime());
    }

    private Collection<WmiObject> convertWevtToWmi(Collection<String> wevt)
    {
        CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("convertWevtToWmi");
        Collection<WmiObject> results = new ArrayList<>(wevt.size());
        for(String xmlStr : wevt)
        {
            try
            {
                DOMParser parser = new DOMParser();
                parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                parser.parse(new InputSource(new StringReader(xmlStr)));
                Document doc = parser.getDocument();
                doc.getDocumentElement().normalize();
                NodeList rootNode = doc.getChildNodes();

                Node eventNode = XmlUtils.getNode("Event", rootNode);
                if(eventNode != null)
                {
                    Node systemNode = XmlUtils.getNode("System", eventNode.getChildNodes());
                    Node eventDataNode = XmlUtils.getNode("EventData", eventNode.getChildNodes());

                    String level = null;
                    String recordNumber = null;
                    String eventCode = null;
                    String sourceName = null;
                    String timeGeneratedXml = null;
                    String description = null;
                    if(systemNode != null)
                    {
                        NodeList systemNodeList = systemNode.getChildNodes();
                        Node provider = XmlUtils.getNode("Provider", systemNodeList);
                        Node timeCreated = XmlUtils.getNode("TimeCreated", systemNodeList);
                        level = XmlUtils.getNodeValue("Level", systemNodeList);
                        recordNumber = XmlUtils.getNodeValue("EventRecordID", systemNodeList);
                        eventCode = XmlUtils.getNodeValue("EventID", systemNodeList);
                        if(provider != null)
                        {
                            sourceName = XmlUtils.getNodeAttr("EventSourceName", provider);
                            if (sourceName == null)
                            {
                                sourceName = XmlUtils.getNodeAttr("Name", provider);
                            }
                        }
                        if(timeCreated != null)
                        {
                            timeGeneratedXml = XmlUtils.getNodeAttr("SystemTime", timeCreated);
                        }
                    }
                    if(eventDataNode != null)
                    {
                        NodeList eventDataNodeList = eventDataNode.getChildNodes();
                        description = XmlUtils.getNodeValue("Data", eventDataNodeList);
                    }
                    if(level != null)
                    {
                        switch (level)
                        {
                            case "0":
                                level = "Information";
                                break;
                            case "2":
                                level = "Error";
                                break;
                            case "3":
                                level = "Warning";
                                break;
                            case "4":
                                level = "Information";
                                break;
                        }
                    }
                    String timeGenerated = null;
                    if (timeGeneratedXml == null)
                    {
                        logger.error("Event does not have a time generated, XML:" + xmlStr);
                        RockonTracker.addEvent(new Events(
                                "Event Log has bad entry",
                                "35789003",
                                "error",
                                "Encountered event lacking data or unparseable"
                                ));
                        logger.debug("Adding bad event placeholder");
                        continue;
                        
                    }
                    Pattern p = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)");
                    Matcher m = p.matcher(timeGeneratedXml);
                    if (m.find() && m.groupCount() > 0)
                    {
                        // We need the group beginning at 1 because at 0 that's the entire match which is not what we want
                        try
                        {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX"); 
                            timeGenerated = getWmiDateFormat(dateFormat.parse(timeGeneratedXml.replace(m.group(1), "")));
                        } 
                        catch (ParseException ex) 
                        {
                            logger.error("Unable to convert date to WMI format",ex);
                        }
                    } 
                    
                    WmiObject wmi = new WmiObject();
                    wmi.put("Type", level);
                    wmi.put("SourceName", sourceName);
                    wmi.put("EventCode", eventCode);
                    wmi.put("RecordNumber", recordNumber);
                    wmi.put("EventIdentifier", eventCode);
                    wmi.put("Message", description);
                    wmi.put("TimeGenerated", timeGenerated);
                    results.add(wmi);                    
                }
                else
                {
                    return results;
                }
            }

            catch (IOException | SAXException e)
            {
                log.error("", e);
            }
        }
        return results;
    }
    
    
    private static final CaseInsensitiveMap<String, HashSet<String>> eventWhitelist = new CaseInsensitiveMap<String, HashSet<String>>();
    
    static
    {
        HashSet<String> bugcheckSet = new HashSet<String>();
        bugcheckSet.add("1001");
        eventWhitelist.put("BugCheck",bugcheckSet);
        
        HashSet<String> rebootSet = new HashSet<String>();
        rebootSet.add("42");
        rebootSet.add("109");
        eventWhitelist.put("Microsoft-Windows-Kernel-Power",rebootSet);
        
        HashSet<String> set = new HashSet<String>();
        set.add("6005");
        set.add("6006");
        set.add("6008");
        eventWhitelist.put("EventLog",set);
        
        HashSet<String> set9 = new HashSet<String>();
        set9.add("129");
        eventWhitelist.put("LSI_SAS", set9);
        
        HashSet<String> set4 = new HashSet<String>();
        set4.add("1074");
        eventWhitelist.put("User32", set4);
        
        HashSet<String> set5 = new HashSet<String>();
        set5.add("4625");
        set5.add("4776");
        eventWhitelist.put("Microsoft-Windows-Security-Auditing", set5);
        
        HashSet<String> set8 = new HashSet<String>();
        set8.add("680");
        eventWhitelist.put("Security", set8);
    }
    
    @Override
    public Set<Events> events(String logFile, int session)
    {
        Set<Events> resultItems = new HashSet<Events>();
        boolean success = false;
        long latestLogEventNumber = configService.getLastSeenEventId(logFile, session);
        if(latestLogEventNumber < 0)
        {
            latestLogEventNumber = 0;
        }
        if(! success && SystemUtils.IS_OS_WINDOWS
                && !SystemUtils.IS_OS_WINDOWS_XP
                && !SystemUtils.IS_OS_WINDOWS_2000)
        {
            String filter = String.format("\"/q:*[System[TimeCreated[@SystemTime>='%s'] and EventRecordID>%d]]\""
                    , getXMinsAgoForISO8601(120)
                    , latestLogEventNumber
                    );
            String[] command = {"wevtutil",
                                "qe",
                                logFile,
                                filter,
                                "/rd:true",
                                "/f:xml"};
            ProcessStreamReader reader = Executor.execAndGetStreamReader(command);
            if(reader != null)
            {
                List<String> eventList = new LinkedList<String>();
                MutableLong latestSeen = new MutableLong(null);
                Long highestLatestSeen = null;
                String eventBuffer = "";
                while(reader.hasNextLine())
                {
                    eventList.clear();                    
                    Collection<String> data = reader.getNextLines(10);
                    for(String event : data)
                    {
                        if(!event.contains("</Event>") && event.trim().length() == 0)
                        {
                            // we are at end of data
                            success = true;                            
                            continue;
                        }
                        if(event.trim().length() > 0)
                        {
                            eventBuffer += event;
                            if(eventBuffer.contains("</Event>"))
                            {
                                eventList.add(eventBuffer);
                                eventBuffer = "";
                            }
                        }
                    }
                    Collection<WmiObject> events = convertWevtToWmi(eventList);
                    Collection<Events> eventChunk = processEventQuery(events, logFile, latestSeen, session);
                    if(highestLatestSeen == null || latestSeen.get() > highestLatestSeen)
                    {
                        highestLatestSeen = latestSeen.get();
                    }
                    resultItems.addAll(eventChunk);
                }
                if(highestLatestSeen != null)
                {
                    configService.updateLastSeenEventId(highestLatestSeen, logFile, session);
                }
                success = true;
            }
        }

        if(! success && SystemUtils.IS_OS_WINDOWS)
        {
            String queryStart = "select * from Win32_NTLogEvent where logfile = \"";
            String queryTimeWritten = " and TimeWritten > \"";
            String queryRecordNumberGreater = " and RecordNumber > ";
            String trailingQuote = "\"";
            String query = queryStart + logFile + trailingQuote + queryTimeWritten + getXMinsAgoForWql(120) + trailingQuote + queryRecordNumberGreater + latestLogEventNumber;
            try
            {
                Collection<WmiObject> events = WmiUtils.getQueryResults(query);
                MutableLong latestSeen = new MutableLong(null);
                resultItems.addAll(processEventQuery(events, logFile, latestSeen, session));                
                if(latestSeen.get() != null)
                {
                    configService.updateLastSeenEventId(latestSeen.longValue(), logFile, session);
                }
                success = true;
            }
            catch (WmiUtils.NotWindowsException e)
            {
                // don't worry
            }
        }

        if(! success)
        {
            RockonTracker.addEvent(
                    new Events(
                            "Event Log data grab failed",
                            "52341897",
                            "error",
                            "All methods of getting event logs failed for " + logFile + "."
                            ));
        }
        return resultItems;
    }

    private Set<Events> processEventQuery(Collection<WmiObject> events, String logFile, MutableLong lastSeenEventId, int session)
    {
        CustomLoggerAwareLogger logger = CustomLoggerAwareLogger.getLogger("processEventQuery");

        List<WmiEvent> wmiEvents = new ArrayList<WmiEvent>();
        long lastRecordNumber = configService.getLastSeenEventId(logFile, session);
        for(WmiObject event : events)
        {
            String providerName = null;
            providerName = (String)event.get("SourceName");
            String level = null;
            level = (String)event.get("Type");
            try
            {
                // informational (or untyped) events are only kept if whitelisted
                if(level == null || level.equals("Information"))
                {
                    Set<String> whitelistIds = eventWhitelist.get(providerName);
                    if(whitelistIds != null)
                    {
                        if(whitelistIds.contains(((String)event.get("EventCode")).trim()))
                        {
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }
                }
            }
            catch (NumberFormatException e){}
            // if already gotten, ignore
            try
            {
                long recordNumber = Long.parseLong((String)event.get("RecordNumber"));
                if(recordNumber <= lastRecordNumber)
                {
                    continue;
                }
                else if(recordNumber > configService.getLastSeenEventId(logFile, session)
                        && (lastSeenEventId.get() == null || recordNumber > lastSeenEventId.get()))
                {
                    lastSeenEventId.set(recordNumber);
                }
            }
            catch (NumberFormatException e){}
            if(providerName == null ||
               providerName.equals("WMI") ||
               providerName.equals("Microsoft-Windows-WMI")               
                )
            {
                // WMI logs itself a whole lot;
                // this isn't helpful except when
                // debugging this code
            }
            else
            if(providerName != null &&
               ! providerName.equals("Microsoft-Windows-TerminalServices-Printers")               
               )
            {
                WmiEvent result = new WmiEvent();
                try
                {
                    result.setRecordId(Long.parseLong((String)event.get("RecordNumber")));
                }
                catch (NumberFormatException e){result.setRecordId(null);}
                try
                {
                    result.setEventId(Long.parseLong((String)event.get("EventIdentifier")));
                }
                catch (NumberFormatException e){result.setEventId(null);}
                result.setType("Alert");
                result.setPriority((String)event.get("Type"));
                result.setEventDesc((String)event.get("Message"));
                result.setEventSrcName(((String)event.get("SourceName")));

                String timeStamp = null;
                // get timestamp
                timeStamp = (String)event.get("TimeGenerated");
                result.setEventName("winEvent");

                if(timeStamp != null)
                {
                    try
                    {
                        // Timestamp originally comes in with following pattern.
                        // This can be expressed as follows in java, do not edit this!
                        // yyyyMMddHHmmss.000000-000
                        if (timeStamp.length() >  "12341234123412.123123-123".length())
                        {
                            logger.info("Got a TimeGenerated field length "
                                            + (timeStamp.length() - "12341234123412.123123-123".length())
                                            + " longer than expected.");
                        }
                        Date date = Wmi.convertFromWMITimestamp(timeStamp);
                        result.setTimeStamp(DateUtils.getDate(date));
                    }
                    catch(Exception e)
                    {
                        log.error("", e);
                    }
                }
                else
                {
                    result.setTimeStamp(null);
                }

                result.setLogFile(logFile);
                wmiEvents.add(result);
            }
        }
        return convertEvents(wmiEvents);
    }

    private static Set<Events> convertEvents(List<WmiEvent> eventList)
    {
        Set<Events> events = new HashSet<Events>();
        if (eventList != null && !eventList.isEmpty())
        {
            for (WmiEvent event : eventList)
            {
                if (event != null)
                {
                    Events item = new Events();
                    item.setType(event.getType());
                    item.setPriority(event.getPriority());
                    item.setEventName(event.getEventName());
                    item.setEventDesc(event.getEventDesc());
                    item.setEventSrcName(event.getEventSrcName());
                    item.setEventID("" + event.getEventCode());
                    item.setTimeStamp(event.getTimeStamp());

                    if (item.getTimeStamp() == null)
                    {
                        StringBuilder msg = new StringBuilder("Event timestamp is null. ");
                        msg.append("More info (EventDesc, EventSrcName, EventID): (");
                        msg.append(event.getEventDesc()).append(",");
                        msg.append(event.getEventSrcName()).append(",");
                        msg.append(event.getEventCode()).append(")");
                        log.error(msg.toString());
                        continue;
                    }
                    item.setTimeStamp(event.getTimeStamp());
                    events.add(item);
                }
            }
        }
        return events;
    }
    
    @Inject
    private RAConfigService configService;
}
