/*
 * Runs the NiceVision camera query over a jTDS TCP connection to SQL Server. initConnection builds
 * the connection URL and tries Windows integrated security first, then the configured VMS login
 * and password. It stores the result in a static connection shared by every instance.
 * runCamGrabQuery needs that connection to be set first. It replaces the IP placeholder, runs the
 * query and turns each row into a column-name-to-value map.
 */
package com.elnoto.v2.discovery.vms.nicevision;

import com.elnoto.config.RAConfigService;
import com.elnoto.platform.BeanHolder;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

/**
 * Connects to the database using TCP/IP, trying integrated security first
 * and then the configured username and password
 */
@Windows @Default @ApplicationScoped
public class NiceVisionTcpSql extends NiceVisionManager
{
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(NiceVisionTcpSql.class.getName());    
    
    private static Connection tcpConnection = null;
    
    /**
     * Looked up through BeanHolder rather than injected, and used only for the fallback
     * credentials.
     */
    private RAConfigService configService = BeanHolder.getBean(RAConfigService.class);

    @Override
    public List<HashMap<String, String>> runCamGrabQuery(final String ip)
    {
    	final List<HashMap<String, String>> results = runQuery(BIG_CAMERA_SQL_QUERY, ip);
    	// An empty list becomes null, so callers see null both for no matching cameras and for a
    	// query that failed before any row.
    	if (!results.isEmpty()) return results;
        return null;
    }
    private synchronized List<HashMap<String, String>> runQuery(
    		String query,
    		final String ip)
    {
    	// The placeholder sits inside a quoted literal, so escape quotes in the value
    	query = query.replace(IP_PLACEHOLDER, ip.replace("'", "''"));
    	log.info("Query: " + query, false);
    	
        List<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
        Statement stmt = null;
        ResultSet cameraQueryResults = null;
        try
        {
            stmt = tcpConnection.createStatement();
            cameraQueryResults = stmt.executeQuery(query);

            // Each row becomes its own map, keyed by the column names the metadata reports, such
            // as cameraID or ipAddress from the query's aliases.
            while (cameraQueryResults.next())
            {
                ResultSetMetaData rsmd = cameraQueryResults.getMetaData();
                int columnCount = rsmd.getColumnCount();
                HashMap<String, String> camera = new HashMap<String, String>();
                for (int col = 1; col <= columnCount; col++)
                {
                    String colName = rsmd.getColumnName(col);

                    camera.put(colName, cameraQueryResults.getString(col));
                }
                results.add(camera);
            }
        } catch (Exception e)
        {
			log.error("", e);
        }

        // Close errors are ignored so the collected rows are still returned.
        try { stmt.close(); } catch (Exception e) {}
        try { cameraQueryResults.close(); } catch (Exception e) {}

        return results;
    }
    
    @Override
    public boolean initConnection(final String instanceName, final String uri)
    {
        log.debug("<<<<Load jdbc driver class>>>>");

        try {
            // A missing driver is only logged; the code continues and the connection attempt below
            // then decides the result.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        }
        catch(ClassNotFoundException ex) {
            log.debug("<<<<Exception in the ClassNotFound>>>> " + ex.getMessage());
            log.error("", ex);
        }

        Connection conn = null;

        String connectionString =
        	    "jdbc:jtds:sqlserver://" + uri + ";"
        	    + "instance=" + instanceName + ";"
        	    + "integratedSecurity=sspi;"
        	    + "sendStringParametersAsUnicode=false;";
        log.info("Connect URL: " + connectionString, false);

        try {
            conn = DriverManager.getConnection(connectionString);
        }
        catch(SQLException ex0) {
            log.debug("<<<<Exception Logging in with default SSPI>>>> " + ex0.getMessage());
            try {
                // The same URL is reused with explicit credentials from RAConfigService when the
                // integrated-security login throws.
                conn = DriverManager.getConnection(connectionString, configService.getVmsLogin(), configService.getVmsUnencryptedPass());
            }
            catch(SQLException ex4) {
                log.debug("<<<<Exception Logging in with provided login>>>> " + ex4.getMessage());
            }
        }

        // Assigned even when null, so a failed attempt clears any connection stored by an earlier
        // call.
        tcpConnection = conn;
        if(conn == null) {
            log.info("Error logging into SQL");
            return false;
        } else {
            log.info("Successfully logged into SQL server with: " + connectionString, false);
            return true;
        }
    }

}
