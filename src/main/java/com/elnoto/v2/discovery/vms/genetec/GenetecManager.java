/*
 * Base for Genetec managers that run SQL Server queries against a Genetec directory database and
 * return the rows as text. Subclasses supply the connection and the two row-producing queries. The
 * final getters fix how rows become a string through VmsManagementServerUtils. The shared query
 * texts carry a [DBNAME] token and the '----' GUID placeholder, both of which must be substituted
 * before execution. validateGuid restricts what may be substituted for the GUID.
 */
package com.elnoto.v2.discovery.vms.genetec;

import com.elnoto.v2.discovery.vms.managmentServer.VmsManagementServerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class GenetecManager
{
    /**
     * (?i) makes letters case-insensitive, and any letter is allowed, not just A to F, so this
     * checks characters and length but not GUID layout.
     */
    private static final String GUID_REGEX = "(?i)[0-9A-Z-]{0,100}"; //alphanumeric and hyphens only
    protected static final String BAD_REGEX_REPLY = "BAD REGEX";

    // Placeholder GUID used in the queries, to be replaced with the actual GUID.
    protected static final String GUID_PLACEHOLDER = "----";

    /*
     * BIG_CAMERA_SQL_QUERY_OLD - query for databases with text value guids
     * BIG_CAMERA_SQL_QUERY_NEW - query for databases with 16-byte binary guids
     * */
    protected static final String BIG_CAMERA_SQL_QUERY_OLD = " SELECT SUBSTRING(CAST(Entity.Guid as varchar(38)), 8, 1) AS InputNum, Entity.Guid AS EntityGuid, Device.Guid AS DeviceGuid, Entity.Name as StreamName, CamNameTable.Name as CameraName, Entity.Description, Unit.Serial, Unit.IP,Unit.Data AS UnitData, RIGHT(Unit.Guid, 12) AS MacAddress, Device.PhysicalName, Device.Data AS DeviceData, FirmwareVersion, LOWER(RoleMembership.guidMember) AS GUIDMEMBER FROM [DBNAME]Entity LEFT JOIN [DBNAME]Unit ON RIGHT(Unit.Guid, 12) = RIGHT(Entity.Guid, 12) LEFT JOIN [DBNAME]Device ON LOWER(Device.Unit) = LOWER(Unit.Guid) LEFT JOIN [DBNAME]EntityOwnership ON LOWER(EntityOwnership.Guid) = LOWER(Entity.guid) LEFT JOIN [DBNAME]Agent ON LOWER(Agent.RoleGuid) = LOWER(EntityOwnership.Role) LEFT JOIN [DBNAME]RoleMembership ON LOWER(roleMembership.guidGroup) = LOWER(Agent.guid) LEFT JOIN [DBNAME]Role ON LOWER(Role.Guid) = LOWER(Agent.RoleGuid) LEFT JOIN (Select Guid, Name FROM [DBNAME]Entity where Type = 50) as CamNameTable ON RIGHT(Entity.Guid, 12) = RIGHT(CamNameTable.Guid, 12) WHERE Entity.Type = 17 AND LOWER(RoleMembership.guidMember) = LOWER('----') AND master = 1;";
    /**
     * Differs from the OLD query in four ways. It matches Unit and camera-name rows by masking
     * binary GUID values instead of comparing the last twelve text characters. It compares GUIDs
     * directly rather than through LOWER. It casts the placeholder to UNIQUEIDENTIFIER. It also
     * returns UnitGuid. Both queries return one row per Type 17 entity, with the camera name taken
     * from the Type 50 entity matched the same way.
     */
    protected static final String BIG_CAMERA_SQL_QUERY_NEW = "SELECT SUBSTRING(CAST(Entity.Guid as varchar(38)), 8, 1) AS InputNum, Entity.Guid AS EntityGuid, Unit.guid as UnitGuid, Device.Guid AS DeviceGuid, Entity.Name as StreamName, CamNameTable.Name as CameraName, Entity.Description, Unit.Serial, Unit.IP,Unit.Data AS UnitData, RIGHT(Unit.Guid, 12) AS MacAddress, Device.PhysicalName, Device.Data AS DeviceData, FirmwareVersion, LOWER(RoleMembership.guidMember) AS GUIDMEMBER FROM [DBNAME]Entity LEFT JOIN [DBNAME]Unit ON convert(binary(16),Unit.Guid,1) & cast(281474976710655 as BIGINT)  = convert(binary(16),Entity.Guid,1) & cast(281474976710655 as BIGINT) LEFT JOIN [DBNAME]Device ON Device.Unit = Unit.GUID LEFT JOIN [DBNAME]EntityOwnership ON EntityOwnership.Guid = Entity.guid LEFT JOIN [DBNAME]Agent ON Agent.RoleGuid = EntityOwnership.Role LEFT JOIN [DBNAME]RoleMembership ON roleMembership.guidGroup = Agent.guid LEFT JOIN [DBNAME]Role ON Role.Guid = Agent.RoleGuid LEFT JOIN (Select Guid, Name FROM [DBNAME]Entity where Type = 50) as CamNameTable ON convert(binary(16),Entity.guid,1) & cast(281474976710655 as BIGINT) = convert(binary(16),CamNameTable.Guid,1) & cast(281474976710655 as BIGINT) WHERE Entity.Type = 17 AND RoleMembership.guidMember = cast('----' as UNIQUEIDENTIFIER) AND master = 1;\t";

    /**
     * Returns at most one XmlInfo value, from an agent owning a Type 17 entity. That entity's unit
     * must have a device GUID starting with 00000001, and its role group must contain the
     * placeholder member.
     */
    protected static final String BIG_ARCHIVE_DBNAME_QUERY = "SELECT TOP 1 XmlInfo FROM [DBNAME]Entity INNER JOIN [DBNAME]Unit ON Entity.Type = 17 AND RIGHT(Unit.Guid, 12) = RIGHT(Entity.Guid, 12) INNER JOIN [DBNAME]Device ON Device.Unit = Unit.Guid AND Device.Guid LIKE '00000001%' LEFT JOIN [DBNAME]EntityOwnership ON EntityOwnership.Guid = Entity.guid INNER JOIN [DBNAME]Agent ON Agent.RoleGuid = EntityOwnership.Role LEFT JOIN [DBNAME]RoleMembership ON roleMembership.guidGroup = Agent.guid WHERE LOWER(RoleMembership.guidMember) = LOWER('----')";
    /**
     * Same joins and filter as BIG_ARCHIVE_DBNAME_QUERY, selecting Agent.Info2 in place of
     * XmlInfo.
     */
    protected static final String BIG_ARCHIVE_DBNAME_QUERY_5_5 = "SELECT TOP 1 Agent.Info2 FROM [DBNAME]Entity INNER JOIN [DBNAME]Unit ON Entity.Type = 17 AND RIGHT(Unit.Guid, 12) = RIGHT(Entity.Guid, 12) INNER JOIN [DBNAME]Device ON Device.Unit = Unit.Guid AND Device.Guid LIKE '00000001%' LEFT JOIN [DBNAME]EntityOwnership ON EntityOwnership.Guid = Entity.guid INNER JOIN [DBNAME]Agent ON Agent.RoleGuid = EntityOwnership.Role LEFT JOIN [DBNAME]RoleMembership ON roleMembership.guidGroup = Agent.guid WHERE LOWER(RoleMembership.guidMember) = LOWER('----')";

    public abstract boolean initConnection(Set<String> guids, Set<String> ids);

    public final String getCamerasString(String guid)
    {
        // Final, so subclasses shape only the rows, through runCamGrabQuery. The guid passes
        // through unchanged, and this method adds no validation of its own.
        return VmsManagementServerUtils.convertResultSetToString(runCamGrabQuery(guid));
    }

    /*
     *  Obtain manager camera info
     *  parameters: guid - current db being searched
     *  return: List<HashMap<String, String>> - list of key, value pairs of table values
     * */
    protected abstract List<HashMap<String, String>> runCamGrabQuery(String guid);


    public final String getDbNameGrabString(String guid)
    {
        // Same pattern as getCamerasString, with rows taken from runDbNameGrab.
        return VmsManagementServerUtils.convertResultSetToString(runDbNameGrab(guid));
    }

    /*
     *  Query to obtain the db name.
     *  parameters: guid - current db being searched
     *  return: List<HashMap<String, String>> - list of key, value pairs of table values
     * */
    protected abstract List<HashMap<String, String>> runDbNameGrab(String guid);

    /*
     *  Validates whether user input matches regex: "(?i)[0-9A-Z-]{0,100}"
     *  parameters: guid - single string, user input guid (or db name)
     *  return: boolean - evaluates whether result matched regex
     * */
    protected static final boolean validateGuid(String guid)
    {
        // String.matches needs the whole string to match. A 36-character hyphenated GUID passes,
        // and so does the empty string, because of {0,100}. Strings of 101 characters, or with any
        // quote, space or semicolon, fail, and a null guid throws NullPointerException. A passing
        // value therefore cannot hold the quote that closes the '----' literal in the queries.
        return guid.matches(GUID_REGEX);
    }

}
