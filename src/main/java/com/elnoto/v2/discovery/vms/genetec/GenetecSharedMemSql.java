/*
 * Looks up a camera's rows and a single info column for a member guid in the directory databases,
 * using one SharedMemSql connection kept in a static field, so every instance reuses whichever
 * connection opened first. initConnection must run before the query methods: it stores the
 * candidate instance and database names and opens the connection through
 * getGenetecDirectorySqlConnection. runCamGrabQuery and runDbNameGrab each walk the database names
 * in set order and stop at the first database whose result is usable; for the name grab, isValid
 * decides what is usable. Query text keeps the [DBNAME] placeholder and is handed to
 * SharedMemSql.runQuery together with the database name.
 */
package com.elnoto.v2.discovery.vms.genetec;

import com.cysalio.utils.SharedMemSql;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GenetecSharedMemSql extends GenetecManager {
	private CustomLoggerAwareLogger log = GenetecUtils.getGenetecLogger();
	/**
	 * Static, so every instance shares it, and once set it stays open; nothing here clears it.
	 */
	private static SharedMemSql DirectoryDBConnection = null;
	/**
	 * Instance names tried in set order when opening the connection; set by initConnection.
	 */
	private Set<String> directoryDbInstanceNameList;
	/**
	 * Database names each query is tried against, in set order. It is null until initConnection
	 * runs, so a query method called earlier ends in its outer catch and returns null.
	 */
	private Set<String> databaseNames;

	@Override
	public List<HashMap<String, String>> runCamGrabQuery(String guid) {
		// A guid rejected by validateGuid gets null without touching the database.
		if(!validateGuid(guid)) {
			return null;
		}
		log.info("Running cam grab for guid: " + guid);
		try {
			SharedMemSql gentecSqlQuery = getGenetecDirectorySqlConnection();
			
			
			// The replace call binds only to the last literal, which is where the '----'
			// placeholder sits, so the guid lands in the WHERE clause. The joins on Unit and on
			// the camera name table match the last 12 characters of the guids, and LOWER makes the
			// guid comparisons case-insensitive. InputNum is the 8th character of the entity
			// guid's text.
			String query = " SELECT SUBSTRING(CAST(Entity.Guid as varchar(38)), 8, 1) AS InputNum, Entity.Guid AS EntityGuid, Device.Guid AS DeviceGuid, Entity.Name as StreamName, CamNameTable.Name as CameraName, Entity.Description, Unit.Serial, Unit.IP,Unit.Data AS UnitData, RIGHT(Unit.Guid, 12) AS MacAddress, Device.PhysicalName, Device.Data AS DeviceData, FirmwareVersion, LOWER(RoleMembership.guidMember) AS GUIDMEMBER FROM [DBNAME]Entity " + "LEFT JOIN [DBNAME]Unit ON RIGHT(Unit.Guid, 12) = RIGHT(Entity.Guid, 12) " + "LEFT JOIN [DBNAME]Device ON LOWER(Device.Unit) = LOWER(Unit.Guid) " + "LEFT JOIN [DBNAME]EntityOwnership ON LOWER(EntityOwnership.Guid) = LOWER(Entity.guid) " + "LEFT JOIN [DBNAME]Agent ON LOWER(Agent.RoleGuid) = LOWER(EntityOwnership.Role) " + "LEFT JOIN [DBNAME]RoleMembership ON LOWER(roleMembership.guidGroup) = LOWER(Agent.guid) " + "LEFT JOIN [DBNAME]Role ON LOWER(Role.Guid) = LOWER(Agent.RoleGuid) " + "LEFT JOIN (Select Guid, Name FROM [DBNAME]Entity where Type = 50) as CamNameTable ON RIGHT(Entity.Guid, 12) = RIGHT(CamNameTable.Guid, 12) " + "WHERE Entity.Type = 17 AND LOWER(RoleMembership.guidMember) = LOWER('----') AND master = 1;".replace("----", guid);
			log.info("MANAGERCAMbig cam query that was run: " + query);
			// Stays null if every database throws DatabaseDoesntExistException.
			List<HashMap<String,String>> camQueryResult = null;
			// Databases are tried in set iteration order. A result with at least one row stops the
			// loop, unlike runDbNameGrab, which requires isValid.
			for(String tableName : databaseNames) {
				try {
					camQueryResult = gentecSqlQuery.runQuery(query, tableName);
					if(camQueryResult!=null && !camQueryResult.isEmpty()) {
						break;
					}
				} catch (SharedMemSql.DatabaseDoesntExistException ex) {
					log.error("Exception trying TableName: " + tableName, ex);
				}
			}
			// Can be an empty list when no database had matching rows, because the latest
			// successful query's result is kept.
			return camQueryResult;
		} catch(Exception e) {
			log.error("exception in camera grab", e);
		}
		return null;
	}
	
	/**
	 * Accepts a result only when its first row holds at least one non-null, non-empty value; later
	 * rows are never looked at. For example, [{XmlInfo=""}] is rejected, while [{XmlInfo=null,
	 * Info2="x"}] passes.
	 */
	private boolean isValid(List<HashMap<String, String>> results) {
		if(results==null || results.isEmpty() || results.get(0).isEmpty())
			return false;
		
		for(String val : results.get(0).values()) {
			if(val != null && !val.isEmpty()) 
				return true;
			
			
		}
		return false;
	}

	@Override
	public List<HashMap<String, String>> runDbNameGrab(String guid) {
		if(!validateGuid(guid)) {
			return null;
		}
		try {
			SharedMemSql gentecSqlQuery = getGenetecDirectorySqlConnection();
			List<HashMap<String,String>> dbQueryResult = null;
			
			// The first pass selects XmlInfo and tries each database until isValid accepts the
			// result.
			for(String tableName : databaseNames) {
                log.info("Running query on db :" + tableName);
                try {
                    dbQueryResult = gentecSqlQuery.runQuery(
                    	"SELECT TOP 1 XmlInfo "+
                    	"FROM [DBNAME]Entity "+
                    	"INNER JOIN [DBNAME]Unit ON Entity.Type = 17 AND RIGHT(Unit.Guid, 12) = RIGHT(Entity.Guid, 12) "+
                    	"INNER JOIN [DBNAME]Device ON Device.Unit = Unit.Guid AND Device.Guid LIKE '00000001%' "+
                    	"LEFT JOIN [DBNAME]EntityOwnership ON EntityOwnership.Guid = Entity.guid "+
	                   	"INNER JOIN [DBNAME]Agent ON Agent.RoleGuid = EntityOwnership.Role "+
	                   	"LEFT JOIN [DBNAME]RoleMembership ON roleMembership.guidGroup = Agent.guid "+
	                   	"WHERE LOWER(RoleMembership.guidMember) = LOWER('----')".replace("----", guid), 
	               		tableName);
                } catch (SharedMemSql.DatabaseDoesntExistException e) {
                    log.error("Database" + tableName + " doesn't exist");
                }
                log.info("dbGrab query: "+ "SELECT TOP 1 XmlInfo "+
                	"FROM [DBNAME]Entity " +
                	"INNER JOIN [DBNAME]Unit ON Entity.Type = 17 AND RIGHT(Unit.Guid, 12) = RIGHT(Entity.Guid, 12) " +
                	"INNER JOIN [DBNAME]Device ON Device.Unit = Unit.Guid AND Device.Guid LIKE '00000001%' " +
                	"LEFT JOIN [DBNAME]EntityOwnership ON EntityOwnership.Guid = Entity.guid " +
                	"INNER JOIN [DBNAME]Agent ON Agent.RoleGuid = EntityOwnership.Role " +
                	"LEFT JOIN [DBNAME]RoleMembership ON roleMembership.guidGroup = Agent.guid " +
                	"WHERE LOWER(RoleMembership.guidMember) = LOWER('----')".replace("----", guid) + " on " + tableName);
                    
                log.info("query result: " + dbQueryResult);
                if(isValid(dbQueryResult)) {
                	//this database gave a valid result, so stop trying the others
                	break;
                }
			}            
			
			// The second pass is reached only when no database gave a valid XmlInfo row. It
			// repeats the same joins but selects Agent.Info2 instead.
			if(!isValid(dbQueryResult)) {
				log.info("Had to try genetec 5.5 query");
				for(String tableName : databaseNames) {
					log.info("Running query on db for 5.5 query :" + tableName);
					try {
						dbQueryResult = gentecSqlQuery.runQuery("SELECT TOP 1 Agent.Info2 "+
						"FROM [DBNAME]Entity "+
								"INNER JOIN [DBNAME]Unit ON Entity.Type = 17 AND RIGHT(Unit.Guid, 12) = RIGHT(Entity.Guid, 12) "+
								"INNER JOIN [DBNAME]Device ON Device.Unit = Unit.Guid AND Device.Guid LIKE '00000001%' "+
								"LEFT JOIN [DBNAME]EntityOwnership ON EntityOwnership.Guid = Entity.guid "+
								"INNER JOIN [DBNAME]Agent ON Agent.RoleGuid = EntityOwnership.Role "+
								"LEFT JOIN [DBNAME]RoleMembership ON roleMembership.guidGroup = Agent.guid "+
								"WHERE LOWER(RoleMembership.guidMember) = LOWER('----')".replace("----", guid), 
								tableName);
					} catch (SharedMemSql.DatabaseDoesntExistException e) {
						log.error("Database" + tableName + " doesn't exist");
					}
					log.info("dbGrab query: "+ "SELECT TOP 1 Agent.Info2 "+
							"FROM [DBNAME]Entity "+
									"INNER JOIN [DBNAME]Unit ON Entity.Type = 17 AND RIGHT(Unit.Guid, 12) = RIGHT(Entity.Guid, 12) "+
									"INNER JOIN [DBNAME]Device ON Device.Unit = Unit.Guid AND Device.Guid LIKE '00000001%' "+
									"LEFT JOIN [DBNAME]EntityOwnership ON EntityOwnership.Guid = Entity.guid "+
									"INNER JOIN [DBNAME]Agent ON Agent.RoleGuid = EntityOwnership.Role "+
									"LEFT JOIN [DBNAME]RoleMembership ON roleMembership.guidGroup = Agent.guid "+
									"WHERE LOWER(RoleMembership.guidMember) = LOWER('----')".replace("----", guid)
							+ " - on table - " + tableName);
					if(isValid(dbQueryResult)) {
                	    //this database gave a valid result, so stop trying the others
                	    break;
                    }
				}
			}
			
			// Callers get either a list whose first row has a non-empty value or null, never an
			// empty or blank result.
			if(isValid(dbQueryResult)) {
				log.info("query was valid, so we are done");
				return dbQueryResult;
			}
			else {
				log.info("query was invalid somehow? " + GsonUtils.getBasicGson().toJson(dbQueryResult));
				return null;
			}
			
		} catch(Exception e) {
		    log.error("Exception in name grab", e);
		}
		return null;
	}

	/**
	 * Opens the shared connection lazily: the first instance name whose SharedMemSql constructor
	 * succeeds is kept, and failures are logged and skipped. If none connect, the method returns
	 * null rather than throwing, and a later call retries the whole list. Once the connection is
	 * set, it is returned whatever names this instance holds.
	 */
	private SharedMemSql getGenetecDirectorySqlConnection() throws SharedMemSql.CantConnectToSqlServer {
		if(GenetecSharedMemSql.DirectoryDBConnection==null) {
			for(String dbInstanceName : directoryDbInstanceNameList) {
				try {
					GenetecSharedMemSql.DirectoryDBConnection = new SharedMemSql(dbInstanceName);
					log.info("Connected to " + dbInstanceName + " so we're done");
					return GenetecSharedMemSql.DirectoryDBConnection;
				} catch (SharedMemSql.CantConnectToSqlServer ex) {
					log.error("Couldn't connect to : " + dbInstanceName, ex);
				}
			}
		}
		return GenetecSharedMemSql.DirectoryDBConnection;
	}

	/**
	 * Returns true when the static connection exists afterwards, which includes a connection
	 * opened earlier by another instance with other names.
	 */
	@Override
	public boolean initConnection(Set<String> instanceNames, Set<String> databaseNames) {
		directoryDbInstanceNameList = instanceNames;
		this.databaseNames = databaseNames;
		try {
			getGenetecDirectorySqlConnection();
		} catch (SharedMemSql.CantConnectToSqlServer ex) {
			return false;
		}
		boolean hasConnection = DirectoryDBConnection != null;
		return hasConnection;
	}




}
