package com.cysalio.utils;

import com.elnoto.libraries.utils.Executor;
import com.elnoto.v2.libraries.utils.GsonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Every command runs an external tool (sqlcmd or bcp) and reads its result back from a temp file,
 * so failures show up only as text in that file.
 */
public class SharedMemSql {

    /**
     * <p>
     * SharedMemSql purpose is for executing SQL queries and returning those
     * queries rows into a List< HashMap < String, String >> entries.
     *
     * Constructors that contain an instanceName connect to that local
     * sqlServer instance.
     *
     *
     * //--------------IMPORTANT INFO--------------//
     *
     * All sql queries must have the string "[DBNAME]" (as defined in this
     * class) somewhere in the query to specify where the fully qualified table
     * name will be appended. This limits all tablenames in queries to dbo
     * tables.
     *
     * Example Query: "SELECT * FROM [DBNAME]Domains";
     *
     * When called with databaseName = "Arcsight", query would turn out to
     * be:
     * "SELECT * FROM Arcsight.dbo.Domains"
     *
     */
    private static Logger log = Logger.getLogger(SharedMemSql.class.getName());
    private List<HashMap<String, String>> sharedMemoryEntries;
    /**
     * Passed to bcp as the field terminator (-t) and split on literally when parsing. A value
     * containing this text would shift every later column.
     */
    private final String delimiter = "|||||||||DELMITER||||||||";
    public static final String DBNAME = "[DBNAME]";
    /**
     * Passed to bcp as the row terminator (-r). Rows are split on it before fields, so it must
     * differ from delimiter.
     */
    private final String lineTerminator = "(^_^)<(I'LL BE BACK)";
    /**
     * Null means the default server. When set, every command gets a -S switch built by
     * appendSqlServerName.
     */
    private String sqlServerInstanceName = null;

    /**
     * Ways of adding -S to a command line. The constructor tries them in the order FULL_APPEND,
     * NO_LOCAL, NONE, S_ONLY, separately for sqlcmd and for bcp, and keeps the first that
     * connects.
     */
    private static class SqlAppendMethod {

        /**
         * Leave the command as is, no server name appended.
         */
        public static final String NONE = "NONE";

        /**
         * Append only " -S" with no server name.
         */
        public static final String S_ONLY = "S_ONLY";

        /**
         * Append the exact instance name with no leading local: -S lpc:instance
         */
        public static final String NO_LOCAL = "NO_LOCAL";

        /**
         * Append the instance name with leading local: -S lpc:(local)\instance
         */
        public static final String FULL_APPEND = "FULL_APPEND";

    }

    /**
     * Chosen once by checkValidSqlcmdConnection and used by every later sqlcmd call.
     */
    private String sqlCmdAppendMethod = null;
    /**
     * Chosen the same way for bcp and used by runQueryAndParse and runStraightBcpQuery.
     */
    private String bcpAppendMethod = null;

    /*
     * Constructor without an instanceName, connects to the default server.
     *
     * @throws SharedMemSql.CantConnectToSqlServer
     */
    public SharedMemSql() throws CantConnectToSqlServer {
        // With no instance name no -S is ever appended, so all four probes run the same command.
        checkValidSqlcmdConnection();
    }

    public SharedMemSql(String sqlServerInstanceName) throws CantConnectToSqlServer {
        if (sqlServerInstanceName == null) {
            throw new CantConnectToSqlServer("Instance Name was null");
        }
        log.info("Constructing SharedMemSql with Name: " + sqlServerInstanceName);
//        GRAB ONLY LAST PART OF NAME AS DBNAME IS ALL NEEDED
        if (sqlServerInstanceName.contains("\\")) {
            // split takes a regex, so one backslash is written as four in Java. "HOST\INST"
            // becomes "INST".
            String[] splitName = sqlServerInstanceName.split("\\\\");
            sqlServerInstanceName = splitName[splitName.length - 1];
            log.info("Splitting cache instance name to: " + sqlServerInstanceName);
        }
        this.sqlServerInstanceName = sqlServerInstanceName;
        checkValidSqlcmdConnection();
    }

    public String getSqlServerInstanceName() {
        return sqlServerInstanceName;
    }

    private void checkValidSqlcmdConnection() throws CantConnectToSqlServer {
        try {
            // Marker the probes select back. Seeing it in the output shows the query really ran on
            // the server.
            String secretString = "badbbqsecretiwk";

            CantConnectToSqlServer sqlcmdException = null;
            CantConnectToSqlServer bcpException = null;

            // The first method that returns the marker wins, and the remaining ones are not run.
            try {
                checkSqlcmdValidConnection(secretString, SqlAppendMethod.FULL_APPEND);
                sqlCmdAppendMethod = SqlAppendMethod.FULL_APPEND;
            } catch (CantConnectToSqlServer e) {
                try {
                    checkSqlcmdValidConnection(secretString, SqlAppendMethod.NO_LOCAL);
                    sqlCmdAppendMethod = SqlAppendMethod.NO_LOCAL;
                } catch (CantConnectToSqlServer e2) {
                    try {
                        checkSqlcmdValidConnection(secretString, SqlAppendMethod.NONE);
                        sqlCmdAppendMethod = SqlAppendMethod.NONE;
                    } catch (CantConnectToSqlServer e3) {
                        try {
                            checkSqlcmdValidConnection(secretString, SqlAppendMethod.S_ONLY);
                            sqlCmdAppendMethod = SqlAppendMethod.S_ONLY;
                        } catch (CantConnectToSqlServer e4) {
                            log.info("Quad SqlCmd Exception");
                            sqlcmdException = e4;
                        }
                    }
                }
            }

            // bcp is probed on its own because the two tools may accept different -S forms.
            try {
                checkBcpValidConnection(secretString, SqlAppendMethod.FULL_APPEND);
                bcpAppendMethod = SqlAppendMethod.FULL_APPEND;
            } catch (CantConnectToSqlServer e) {
                try {
                    checkBcpValidConnection(secretString, SqlAppendMethod.NO_LOCAL);
                    bcpAppendMethod = SqlAppendMethod.NO_LOCAL;
                } catch (CantConnectToSqlServer e2) {
                    try {
                        checkBcpValidConnection(secretString, SqlAppendMethod.NONE);
                        bcpAppendMethod = SqlAppendMethod.NONE;
                    } catch (CantConnectToSqlServer e3) {
                        try {
                            checkBcpValidConnection(secretString, SqlAppendMethod.S_ONLY);
                            bcpAppendMethod = SqlAppendMethod.S_ONLY;
                        } catch (CantConnectToSqlServer e4) {
                            log.info("Quad BCP Exception");
                            bcpException = e4;
                        }
                    }
                }
            }

            log.info("SQLCMD Append Method: " + sqlCmdAppendMethod);
            log.info("BCP Append Method: " + bcpAppendMethod);
            
            // If only one tool connected, the other reuses its method, so neither is left null.
            if(bcpAppendMethod == null){
                bcpAppendMethod = sqlCmdAppendMethod;
            }else if(sqlCmdAppendMethod == null){
                sqlCmdAppendMethod = bcpAppendMethod;
            }
            log.info("SQLCMD Append MethodAFTER: " + sqlCmdAppendMethod);
            log.info("BCP Append MethodAFTER: " + bcpAppendMethod);

            // Fails only when both tools failed all four methods. The sqlcmd error is the one
            // reported.
            if (sqlcmdException != null && bcpException != null) {
                log.info("UNABLE TO CONNECT");
                throw sqlcmdException;
            }

        } catch (IOException ex) {
            // I/O errors are logged, not thrown, so construction still completes.
            log.error("", ex);
            return;
        } finally {
            cleanTempFiles();
        }
    }

    /*
     * @throws IOException, CantConnectToSqlServer
     *
     */
    private void checkSqlcmdValidConnection(String secString, String appendMethod) throws IOException, CantConnectToSqlServer {
        // Selects secString through sqlcmd with Windows authentication (-E). Throws unless the
        // output holds the marker and none of the known sqlcmd error texts.
        File inFile = createTempFile();
        File outFileSqlcmd = createTempFile();
        try {

            String QueryForSqlCmdCheck = "DECLARE @secretprobevar varchar(20);"
                    + "Set @secretprobevar = '" + secString + "'; "
                    + "SELECT @secretprobevar;";

            FileUtils.writeStringToFile(inFile, QueryForSqlCmdCheck);

//        TEST SQLCMD, CHECKVALIDCONNECTION
            String checkValidSqlCommand = "sqlcmd -i \"" + inFile + "\" -o \""
                    + outFileSqlcmd + "\" -E ";

            //APPEND SERVER NAME ACCORDING TO THE APPEND METHOD
            if (sqlServerInstanceName != null) {
                checkValidSqlCommand = appendSqlServerName(checkValidSqlCommand, appendMethod);
            }
            log.info(appendMethod + " CHECKSQLCMD command: " + checkValidSqlCommand);

            Executor.Exec(checkValidSqlCommand);

            String outputOfCheck = FileUtils.readFileToString(outFileSqlcmd);
            log.info(appendMethod + " CHECKSQLCMD outputOfCheck: " + outputOfCheck);

            // The marker alone is not enough, because sqlcmd writes its error text into the same
            // output file.
            if (outputOfCheck.contains(secString)
                    && !outputOfCheck.contains("Check if instance name is correct")
                    && !outputOfCheck.contains("Could not open a connection")
                    && !outputOfCheck.contains("An error has occurred")) {
                log.info(appendMethod + " CHECKSQLCMD SUCCESS");
            } else { //IF IT CANT CONNECT, THROW EXCEPTION
                log.info(appendMethod + " CHECKSQLCMD cant connect.");
                throw new CantConnectToSqlServer("SqlCommand: '" + QueryForSqlCmdCheck + "'"
                        + " --- sqlcmdCommand: '" + checkValidSqlCommand + "'" + outputOfCheck);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            cleanTempFiles(inFile, outFileSqlcmd);
        }
    }

    /*
     * @throws CantConnectToSqlServer,IOException
     */
    private void checkBcpValidConnection(String secString, String appendMethod) throws CantConnectToSqlServer, IOException {
        // Same probe through bcp queryout, using a trusted connection (-T) in character mode (-c).
        File outFileBcp = createTempFile();

        try {
            String checkValidBcpCommand = "bcp \"DECLARE @secretprobevar varchar(20);"
                    + "Set"
                    + " @secretprobevar = '" + secString + "'; "
                    + "SELECT @secretprobevar;\" queryout \""
                    + outFileBcp + "\" -T -c";

            //APPEND SERVER NAME ACCORDING TO THE APPEND METHOD
            if (sqlServerInstanceName != null) {
                checkValidBcpCommand = appendSqlServerName(checkValidBcpCommand, appendMethod);
            }

            String execString = Executor.Exec(checkValidBcpCommand);
            log.info(appendMethod + " BCPCHECK valid: " + checkValidBcpCommand);

            String outputOfBcpCheck = FileUtils.readFileToString(outFileBcp).trim();
            log.info(appendMethod + " BCPCHECK OUTPUT: " + outputOfBcpCheck);

            log.info(appendMethod + " BCPCHECK EXECSTRING: " + execString);
            // Counts as success if bcp wrote any rows or echoed the marker. An empty file with no
            // marker counts as no connection.
            if (!outputOfBcpCheck.isEmpty() || execString.contains(secString)) {
                log.info(appendMethod + " BCPCHECK SUCCESS");
            } else { //IF IT CANT CONNECT, THROW EXCEPTION
                log.info(appendMethod + " BCPCHECK cant connect.");
                throw new CantConnectToSqlServer(execString);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            cleanTempFiles(outFileBcp);
        }
    }

    /**
     * Returns null instead of throwing when the file cannot be created.
     */
    private static File createTempFile() {
        try {    //create temp files
            return File.createTempFile("temp", ".txt");
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * deleteQuietly ignores null and missing files, so partly created sets can be passed.
     */
    private void cleanTempFiles(File... tempFiles) {
        for (File tempFile : tempFiles) {
            FileUtils.deleteQuietly(tempFile);
        }
    }

    /**
     * runQuery will use BCP to execute the overloaded query, it will then parse
     * all of the columns and rows as string values in a List< HashMap < String,
     * String >&gt;. This List is generally used for other classes to grab
     * values and create itself.
     *
     * I highly suggest defining the sql queries that are being used as static
     * FINAL strings in the consuming classes.
     *
     * @param query (see class javadoc) * Example query: "SELECT * FROM
     * [DBNAME]Domains";
     * @param databaseName The name of the database its being run on. I.E.
     * "arcsight" "PIPE" etc.
     * @return returns List of hashmaps for the table of rows/cols, or null if
     * the query returned nothing.
     */
    public List<HashMap<String, String>> runQuery(String query, String databaseName) throws Exception {

        // These files are made and removed here but never handed to the helpers, which create
        // their own.
        File inFile = createTempFile();
        File outFileSqlcmd = createTempFile();
        File outFileBcp = createTempFile();

        try {

//        BASED ON THE QUERY, CREATE COLUMN NAME COLLECTION
            List<String> colNames = getColumnNames(query, databaseName);
            log.info("COLNAMES: " + GsonUtils.getBasicGson().toJson(colNames));

            sharedMemoryEntries = runQueryAndParse(colNames, query, databaseName);

            // When bcp returns nothing, split still yields one empty string, which parses to one
            // empty map. The second test catches that, and null is returned instead of a list.
            if ((sharedMemoryEntries.isEmpty()
                    || sharedMemoryEntries.get(0).isEmpty())) {
                log.info("query empty");
                return null;
            }

            return sharedMemoryEntries;

        } catch (IOException ex) {
            log.error("", ex);
        } finally {
            cleanTempFiles(inFile, outFileSqlcmd, outFileBcp);
        }

        return null;
    }

    /*
     * Function is sqlcmd only, because we dont need to format the column names
     * to any specific parsable string on the files (i.e. no need to parse by
     * "|| ||" strings to get individual values for each column.
     *
     * @return
     * @throws Exception
     *
     */
    private List<String> getColumnNames(String query, String dbName) throws Exception {

        List<String> colNames = new ArrayList<String>();
        File inFile = createTempFile();
        File outFileSqlcmd = createTempFile();

        try {

            // sqlcmd runs "use db;" first, so the placeholder is simply dropped. "SELECT * FROM
            // [DBNAME]Domains" with "PIPE" runs "use PIPE;SELECT * FROM Domains".
            query = query.replace(DBNAME, "");

            FileUtils.writeStringToFile(inFile, "use " + dbName + ";" + query);

            // Column separator for sqlcmd -s. Only the header line is parsed, so only a column
            // name containing | would split wrongly.
            String lDel = "|";

//        RUN QUERY AND GRAB COLUMN NAMES AT THE SAME TIME
            String cmdString = "sqlcmd -i \"" + inFile
                    + "\" -o \"" + outFileSqlcmd
                    + "\" -s \"" + lDel + "\"";

            //APPEND SERVER NAME ACCORDING TO THE APPEND METHOD
            if (sqlServerInstanceName != null) {
                cmdString = appendSqlServerName(cmdString, sqlCmdAppendMethod);
            }
            log.info("GETCOLUMNS INFILE CONTENTS: "
                    + FileUtils.readFileToString(inFile));

            log.info("GETCOLUMNS CMDSTRING: " + cmdString);

            Executor.Exec(cmdString);

            String queryOutput = FileUtils.readFileToString(outFileSqlcmd);

            // Known sqlcmd messages are matched here because the tool reports failures only as
            // output text.
            if (queryOutput.contains("Database \'" + dbName + "\' does not exist")) {
//                THIS MEANS THE DATABASE ISNT FOUND

                log.info("GETCOLUMNS DB NOT EXIST (" + dbName + ")");
                //LIST THE VALID DATABASE NAMES
                log.error("Database names: " + runStraightBcpQuery("EXEC sp_databases"));
                throw new DatabaseDoesntExistException("See error log for list of db names - " + queryOutput);
            } else if (queryOutput.contains("Check if instance name is correct")) {
//                THIS MEANS WE CAN'T CONNECT AT ALL
                log.info("GETCOLUMNS CANTCONNECT CMDSTRING: " + cmdString
                        + " INFILECONTENTS " + FileUtils.readFileToString(inFile));
                throw new CantConnectToSqlServer(queryOutput);
            }

            Scanner colLineScan = new Scanner(queryOutput);

            String columnLine = null;

//            SKIP FIRST LINE
            colLineScan.nextLine();
            // The first line is the database-context message printed for the use statement, and
            // the second is the column header. nextLine throws if there are fewer than two lines.
            columnLine = colLineScan.nextLine();
            colLineScan.close();

//            GRAB COLUMN NAMES
            Scanner colScan = new Scanner(columnLine);
            // Quoted because a bare | is regex alternation and would match the empty string.
            colScan.useDelimiter(Pattern.quote("|"));
            while (colScan.hasNext()) {
                colNames.add(colScan.next().trim());
            }
            colScan.close();

        } catch (Exception ex) {
            throw ex;
        } finally {
            cleanTempFiles(inFile, outFileSqlcmd);
        }
        return colNames;
    }

    /**
     * Runs a query through bcp with default terminators and returns the raw file text, or null on
     * I/O failure. It is used here only to log the database list.
     */
    private String runStraightBcpQuery(String query) {
        File tempOutFile = null;
        String result = null;

        try {
            tempOutFile = File.createTempFile("temp", "temp");

            String fullQuery = "bcp \"" + query + "\" queryout \"" + tempOutFile.getCanonicalPath() + "\" -T -c";

            if (sqlServerInstanceName != null) {
                fullQuery = appendSqlServerName(fullQuery, bcpAppendMethod);
            }

            Executor.Exec(fullQuery);
            result = FileUtils.readFileToString(tempOutFile);

        } catch (IOException ex) {
            log.error("", ex);
        } finally {
            try {
                tempOutFile.delete();
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Runs the query through bcp and maps the i-th field of each row to colNames[i].
     */
    private List<HashMap<String, String>> runQueryAndParse(List<String> colNames, String query, String databaseName) throws IOException {

        List<HashMap<String, String>> queryResultMap = null;
        File inFile = createTempFile();
        File outFileBcp = createTempFile();

        try {
            if (query != null && !query.endsWith(";")) {
                query += ";";
            }
            if (query != null) {
                // "SELECT * FROM [DBNAME]Domains" with "Arcsight" becomes "SELECT * FROM
                // Arcsight.dbo.Domains;".
                query = query.replace(DBNAME, databaseName + ".dbo.");
            }

            String bcpCommandString = "bcp \"" + query + "\" queryout \""
                    + outFileBcp + "\" -T -c -r \"" + lineTerminator + "\" -t \""
                    + delimiter + "\"";

            if (sqlServerInstanceName != null) {
                //APPEND SERVER NAME ACCORDING TO THE APPEND METHOD
                bcpCommandString = appendSqlServerName(bcpCommandString, bcpAppendMethod);
            }
            log.info("BCP QUERY CMDSTRING: " + bcpCommandString);

            String execOutput = Executor.Exec(bcpCommandString);
            String queryOutput = FileUtils.readFileToString(outFileBcp);
            log.info("BCP Query Execout: " + execOutput);

            // split drops trailing empty pieces, but an empty file still gives one empty string.
            String[] lines = queryOutput.split(Pattern.quote(lineTerminator));

            for (String line : lines) {
                line = line + lineTerminator;

                HashMap<String, String> nextLineHash = new HashMap<String, String>();

                int colCount = 0;
                Scanner valScan = new Scanner(line);
                // A field ends at either marker. Both markers are quoted because they contain
                // regex characters such as | and (.
                valScan.useDelimiter(Pattern.quote(delimiter) + "|" + Pattern.quote(lineTerminator));
                // Scanner skips one leading delimiter, so an empty first field is recorded here.
                if (line.startsWith(delimiter)) {
                    nextLineHash.put(colNames.get(colCount), null);
                    colCount++;
                }

                while (valScan.hasNext()) {
                    String val = valScan.next().trim();

                    // An empty field and a lone NUL character both become null, so empty strings
                    // and SQL NULL are not told apart.
                    if (val.isEmpty()||val.equals("\0")) { //SET EMPTY TO NULL
                        val = null;
                    }
                    // A row with more fields than colNames makes colNames.get throw
                    // IndexOutOfBoundsException.
                    nextLineHash.put(colNames.get(colCount), val);
                    colCount++;

                }

                if (queryResultMap == null) {
                    queryResultMap = new ArrayList<HashMap<String, String>>();
                }
                queryResultMap.add(nextLineHash);
            } //CONTINUE LOOP TO KEEP ADDING NEW HASHES FOR NEW LINES

        } catch (Exception ex) {
            throw ex;
        } finally {
            cleanTempFiles(inFile, outFileBcp);
        }
        return queryResultMap;
    }

    /**
     * FULL_APPEND gives " -S lpc:(local)\INST", NO_LOCAL gives " -S lpc:INST", S_ONLY gives a bare
     * " -S", and NONE adds nothing. lpc: selects the shared-memory protocol. Any other value
     * leaves the command unchanged.
     */
    private String appendSqlServerName(String cmdString, String appendMethod) {
        if (appendMethod.equals(SqlAppendMethod.FULL_APPEND)) {
            //        If (local) is already in the instance name, don't add it again
            if (sqlServerInstanceName.trim().startsWith("(local)\\")) {
                cmdString += " -S lpc:" + this.sqlServerInstanceName;
            } else {
                cmdString += " -S lpc:(local)\\" + this.sqlServerInstanceName;
            }
            return cmdString;
        } else if (appendMethod.equals(SqlAppendMethod.S_ONLY)) {
            cmdString += " -S";
            return cmdString;
        } else if (appendMethod.equals(SqlAppendMethod.NO_LOCAL)) {
            cmdString += " -S lpc:" + this.sqlServerInstanceName;
            return cmdString;
        } else if (appendMethod.equals(SqlAppendMethod.NONE)) {
            return cmdString;
        }
        return cmdString;
    }

    /**
     * Thrown by getColumnNames when sqlcmd reports the database missing. The message carries the
     * sqlcmd output.
     */
    public static class DatabaseDoesntExistException extends Exception {

        public DatabaseDoesntExistException(String queryOutput) {
            super(queryOutput);
        }
    }

    /**
     * Thrown when no append method connects, or when sqlcmd says to check the instance name.
     */
    public static class CantConnectToSqlServer extends Exception {

        public CantConnectToSqlServer(String queryOutput) {
            super(queryOutput);
        }
    }

}
