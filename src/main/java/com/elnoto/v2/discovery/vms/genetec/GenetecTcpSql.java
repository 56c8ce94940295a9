/*
 * Reads camera rows and an XmlInfo row for a member guid from SQL Server over a jTDS JDBC
 * connection. initConnection tries every instance name against every database name, with three
 * logins in turn, and leaves the first working connection in a static field shared by all
 * instances; the query methods need that call to have succeeded first. Both query methods pass
 * their SQL to runQuery, which fills in the placeholders, executes the query on the shared
 * connection and turns each row into a map of column name to string. Connection strings that
 * worked or failed are kept statically and logged after every query.
 */
package com.elnoto.v2.discovery.vms.genetec;

import com.cysalio.utils.WindowsUtils;
import com.elnoto.config.RAConfigService;
import com.elnoto.platform.BeanHolder;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenetecTcpSql extends GenetecManager {

	private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(GenetecTcpSql.class.getName());

	/**
	 * Overwritten on every login attempt in initConnection, including with null when an attempt
	 * fails.
	 */
	private static  Connection tcpConnection = null ;

	/**
	 * The last connection string to get past a login call, suffixed with the login mode; it is
	 * only logged.
	 */
	private static String workingConnectionString = null;
	/**
	 * Failed connection strings, each with its login mode. The set grows across all attempts, is
	 * never cleared and is logged as JSON after each query.
	 */
	private static final Set<String> badConnStrings = new HashSet<String>();

	private Set<String> databaseNames;

	/**
	 * Supplies the VMS and database credentials for the second and third login attempts.
	 */
	private RAConfigService configService = BeanHolder.getBean(RAConfigService.class);

	@Override
	public List<HashMap<String,String>> runCamGrabQuery(String guid) {
		if(!validateGuid(guid)) {
			return null;
		}
		for(String dbName : databaseNames) {
			// Unlike the shared-memory variant, these joins compare guids as binary values with a
			// bitwise AND instead of matching their last 12 characters. The member guid is also
			// cast to UNIQUEIDENTIFIER rather than lowered.
			List<HashMap<String,String>> results = runQuery("SELECT SUBSTRING(CAST(Entity.Guid as varchar(38)), 8, 1) AS InputNum, Entity.Guid AS EntityGuid, Unit.guid as UnitGuid, Device.Guid AS DeviceGuid, Entity.Name as StreamName, CamNameTable.Name as CameraName, Entity.Description, Unit.Serial, Unit.IP,Unit.Data AS UnitData, RIGHT(Unit.Guid, 12) AS MacAddress, Device.PhysicalName, Device.Data AS DeviceData, FirmwareVersion, LOWER(RoleMembership.guidMember) AS GUIDMEMBER FROM [DBNAME]Entity " +
					"LEFT JOIN [DBNAME]Unit ON convert(binary(16),Unit.Guid,1) & cast(281474976710655 as BIGINT)  = convert(binary(16),Entity.Guid,1) & cast(281474976710655 as BIGINT) " +
					"LEFT JOIN [DBNAME]Device ON Device.Unit = Unit.GUID " +
					"LEFT JOIN [DBNAME]EntityOwnership ON EntityOwnership.Guid = Entity.guid " +
					"LEFT JOIN [DBNAME]Agent ON Agent.RoleGuid = EntityOwnership.Role " +
					"LEFT JOIN [DBNAME]RoleMembership ON roleMembership.guidGroup = Agent.guid " +
					"LEFT JOIN [DBNAME]Role ON Role.Guid = Agent.RoleGuid " +
					"LEFT JOIN (Select Guid, Name FROM [DBNAME]Entity where Type = 50) as CamNameTable ON convert(binary(16),Entity.guid,1) & cast(281474976710655 as BIGINT) = convert(binary(16),CamNameTable.Guid,1) & cast(281474976710655 as BIGINT) " +
					"WHERE Entity.Type = 17 AND RoleMembership.guidMember = cast('----' as UNIQUEIDENTIFIER) AND master = 1;\t", 
					dbName, guid);
			// runQuery gives an empty list both for no rows and for a failed query, so either case
			// moves on to the next name. Null is returned when every name came back empty.
			if(!results.isEmpty())
				return results;
		}
		return null;
	}

	@Override
	public List<HashMap<String,String>> runDbNameGrab(String  guid) {
		if(!validateGuid(guid)) {
			return null;
		}
		for(String dbName : databaseNames) {
			// Only the XmlInfo query runs here, with no Agent.Info2 fallback; runQuery fills in
			// the guid placeholder.
			List<HashMap<String,String>> results = runQuery(
				"SELECT TOP 1 XmlInfo "+
				"FROM [DBNAME]Entity "+
				"INNER JOIN [DBNAME]Unit ON Entity.Type = 17 AND RIGHT(Unit.Guid, 12) = RIGHT(Entity.Guid, 12) "+
				"INNER JOIN [DBNAME]Device ON Device.Unit = Unit.Guid AND Device.Guid LIKE '00000001%' "+
				"LEFT JOIN [DBNAME]EntityOwnership ON EntityOwnership.Guid = Entity.guid "+
				"INNER JOIN [DBNAME]Agent ON Agent.RoleGuid = EntityOwnership.Role "+
				"LEFT JOIN [DBNAME]RoleMembership ON roleMembership.guidGroup = Agent.guid "+
				"WHERE LOWER(RoleMembership.guidMember) = LOWER('----')", 
				dbName, guid);
			if(!results.isEmpty())
				return results;
		}
		return null;
	}

	/**
	 * Both placeholders are replaced here: [DBNAME] is dropped, leaving table names unqualified,
	 * and each '----' becomes the guid.
	 */
	private synchronized List<HashMap<String,String>> runQuery(String query, String dbName, String guid){
		query = query.replace("[DBNAME]", "");
		query = query.replace("----", guid);
		log.info("Query: " + query, false);
		
		// Never null: any exception, including one from a missing connection, is logged, and
		// whatever rows were read so far are returned.
		List<HashMap<String,String>> results = new ArrayList<HashMap<String,String>>();
		Statement stmt = null ;
		ResultSet cameraQueryResults = null;

		try {
			stmt = tcpConnection.createStatement() ;

			cameraQueryResults = stmt.executeQuery( query ) ;

			while(cameraQueryResults.next()){
				// Each row becomes a map keyed by column name with getString values. A SQL NULL
				// becomes a null value, and a repeated column name keeps only the later column.
				ResultSetMetaData rsmd = cameraQueryResults.getMetaData();
	    		int columnCount = rsmd.getColumnCount();
	    		HashMap<String, String> camera = new HashMap<String, String>();
	    		
	    		for(int col = 1; col <= columnCount; ++col) {
	    			String colName = rsmd.getColumnName(col);
	    			camera.put(colName, cameraQueryResults.getString(col));
	    		}
				
			    results.add(camera);
			}	
		} catch (Exception e){
			log.error("",e);				
		}
			// Each close is wrapped on its own, so a null statement or result set left by an early
			// failure cannot stop the method from returning.
			try {stmt.close() ;} catch (Exception e) {}
			try {cameraQueryResults.close() ;} catch (Exception e) {}
		log.info("Working Connection Strings: " + workingConnectionString, false);
		log.info("FAILURE Connection Strings: " + GsonUtils.getBasicGson().toJson(badConnStrings), false);
		return results;
	}

	/**
	 * The greedy first group splits at the last backslash, so HOST\SQLEXPRESS gives host HOST and
	 * instance SQLEXPRESS.
	 */
	private static final String IP_INSTANCE_NAME_REGEX = "(.+)\\\\(.+)";

	@Override
	public boolean initConnection(Set<String> instanceNames, Set<String> databaseNames) {
		this.databaseNames = databaseNames;
		
			log.info("<<<<Load jdbc driver class>>>>");
			try {
				// A missing driver class is only logged; it does not end the method here.
				Class.forName("net.sourceforge.jtds.jdbc.Driver") ;
			} catch (ClassNotFoundException ex) {
				log.info("<<<<Exception in the ClassNotFound>>>> "+ex.getMessage()) ;
				log.error("",ex);
			}

			Connection conn = null ;

			// Instance names are tried in turn until one connects. If databaseNames is empty, no
			// connection is tried and the method returns false.
			for(String instanceNameString : instanceNames) {
				// database names are tried in turn; a successful login returns
				for(String dbName : databaseNames) {
					String ip = null;
					String instanceName = null;
					Pattern ipInstancePattern = Pattern.compile(IP_INSTANCE_NAME_REGEX, Pattern.CASE_INSENSITIVE);
					Matcher ipInstanceMatcher = ipInstancePattern.matcher(instanceNameString);
					while(ipInstanceMatcher.find()) {
						ip = ipInstanceMatcher.group(1);
						instanceName = ipInstanceMatcher.group(2);
						log.info(String.format("Detected %s and %s from %s\n", ip, instanceName, instanceNameString), false);
					}
					
					// Without a backslash, the whole string is the host and no instance= parameter
					// is added.
					if(ip==null) {
						ip = instanceNameString;
						log.info("Using IP: " + ip, false);
					}
					
					String connectionString =
							"jdbc:jtds:sqlserver://"+ip +"/"+dbName+";" + 
							"integratedSecurity=sspi;" +
							"sendStringParametersAsUnicode=false;";
					
					if(instanceName!=null) {
						connectionString += "instance="+instanceName+";";
					}
					
					// The Windows domain, when one is found, is appended as domain=.
					String domainString = WindowsUtils.getWindowsDomainName();
					log.info("Windows Domain: " + domainString, false);
					if(domainString!=null) {
						connectionString += "domain="+domainString+";";
					}
					log.info("Connect URL: " + connectionString, false);
					// Logins are tried in this order: integrated login with no credentials, then
					// the VMS login, then the database login. Each SQLException moves on to the
					// next login.
					try{
						conn = DriverManager.getConnection(connectionString );
						workingConnectionString = connectionString + " - LOCAL LOGIN";
					}	
					catch (SQLException ex0){
						// ex0 is exception from sspi login
						badConnStrings.add(connectionString + " - LOCAL LOGIN");
						log.info("<<<<Exception Logging in with default SSPI Genetec>>>> " +ex0.getMessage(), false) ;
						try {
							try{
								// A NullPointerException from missing configuration is logged and
								// leaves conn null.
								conn = DriverManager.getConnection(connectionString, configService.getVmsLogin(), configService.getVmsUnencryptedPass());
							} catch (NullPointerException ex2) {
								log.error("No login provided for Genetec", ex2);
							}
							workingConnectionString = connectionString + " - PASSWORD LOGIN";
						}
						catch (SQLException ex4){
							
							badConnStrings.add(connectionString + " - PASSWORD LOGIN");
							
							log.info("<<<<Exception Logging in with provided login Genetec>>>> " +ex4.getMessage(), false) ;
							try {
								log.info("trying with database login: " + configService.getVmsDbLogin());
								conn = DriverManager.getConnection(connectionString, configService.getVmsDbLogin(), configService.getVmsDbUnencryptedPass());
							} catch (NullPointerException ex5) {
								log.error("No database login provided for Genetec", ex5);
							} catch (SQLException ex6) {
								log.info("<<<<Exception Logging in with provided database creds for Genetec>>>> " +ex6.getMessage(), false);
								log.info("None of the credentials worked for making connection!");
							}
						}
					}
					
					// Assigned before the check, so a failed attempt leaves the static connection
					// null until a later combination works.
					tcpConnection = conn;
					
					// A failure moves on to the next database name, then to the next instance. The
					// first success returns true at once, and later names are never tried.
					if(conn==null) {
						log.info("Error logging into SQL") ;
						continue;
					}
					else {
						log.info("Successfully logged into SQL server with: "+connectionString, false);
						return true;
					}
				}
			}
		// Reached when every instance and database pair failed.
		return false;
	}

}
