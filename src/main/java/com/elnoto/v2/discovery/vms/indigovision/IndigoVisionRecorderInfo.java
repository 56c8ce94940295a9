/*
 * Detects an IndigoVision recorder on Windows and adds its recording jobs to a shared map from IP
 * address to camera. A static initializer runs once when the class loads. It finds the recorder's
 * SQLite config database through the registry, trying the 64-bit node first and then the 32-bit
 * node. getDeviceDataFromDms reads the recording path and the thinning and chunk ages from the
 * same keys, using the same fallback. It then queries the Jobs table and finds or creates a Camera
 * and a Stream for each row that has a usable address. Retention histograms are built separately,
 * by matching dotted IPv4 addresses in .vmf file names.
 */
package com.elnoto.v2.discovery.vms.indigovision;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elnoto.annotation.dms.VMS;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.utils.InetAddressUtils;
import com.elnoto.v2.discovery.managment.VmsClass;
import com.elnoto.v2.libraries.jsonobjects.DmsConfigItem;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Camera;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.Stream;
import com.elnoto.v2.libraries.jsonobjects.ipdevice.cameras.streams.ManagementServerMatch;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

/**
 * Determines IndigoVision Cameras only
 */

@IsInstalled( strategyClass = ServiceInstallStrategy.class,
              services = { @Service( name = "IndigoVisionNVRAS" )} )
@Windows
@Default
@VMS
@ApplicationScoped
public class IndigoVisionRecorderInfo extends VmsClass
{
    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger( IndigoVisionRecorderInfo.class.getName() ); 
    private final int IDEN_VER = 1;
    private static final String agentVmsName = "IndigoVision";
    
    // Name and version passed to the ManagementServerMatch that every stream created in
    // getDeviceDataFromDms receives.
    static final String INDIGOVISION_VMS_NAME_FOR_MATCH = "IndigoVision";
    static final int INDIGOVISION_MATCH_IDEN_VER = 0;
    
    @Override
    protected String getAgentDmsName() { return agentVmsName; }
    
    // Both arrays list the same single service, and both are handed to getDmsServicesByName.
    private final String[] serviceNames = new String[]{ "IndigoVisionNVRAS" };
    private final String[] critServiceNames = new String[]{ "IndigoVisionNVRAS" };
    private final String[] cameraProcessNames = new String[]{ "NvrServer.exe" };
    private static final String RECCONFIG4FILENAME = "recconfig4.db";
    // Set only by the static initializer. It stays null when no database file was found, so
    // getDeviceDataFromDms then finds no connection and returns the map unchanged.
    private static File recconfig4DbLocation;
    
    // Returns the first folder entry whose path contains the database file name. It returns null
    // when the folder is null, does not exist, or holds no such entry.
    private static File prepareFileLocation( final File folderToCheck )
    {
        File out = null;
        if( folderToCheck != null && folderToCheck.exists() )
        {
            for( File potentialDbFile : folderToCheck.listFiles() ) 
            { 
                // This is a substring test, not an equality test, so any entry whose path contains
                // recconfig4.db qualifies. The first one listed wins, and listFiles promises no
                // order.
                if( potentialDbFile.getAbsolutePath().contains( RECCONFIG4FILENAME ) ) 
                {
                     out = potentialDbFile; 
                     break;
                }
            }
        }        
        return out;
    }
    
    // Every registry read in this class tries the Wow6432Node key first and falls back to the
    // plain key on any exception.
    private static final String REG_KEY_64 = "SOFTWARE\\Wow6432Node\\IndigoVision\\Networked Video Recorder";
    private static final String REG_KEY_32 = "SOFTWARE\\IndigoVision\\Networked Video Recorder";
    private static final String INSTALL_LOCATION_VALNAME = "ConfigDir";
    private static final String RECORDING_PATH_VALNAME = "VideoLibrary";
    private static final String SERVER_NAME_VALNAME = "Location";
    private static final String VMS_SERVER_IP = "IpAddress";
    private static final String THINNING_ENABLED_VALNAME = "VideoThinningEnabled";
    private static final String THINNING_AGE_VALNAME = "VideoThinningAge";
    private static final String MAX_CHUNK_AGE_VALNAME = "MaxChunkAge";
    
    // locate the recorder's config database, trying the 64-bit registry view first
    static
    {
        // On a test system the fixed path is used as is, and no registry lookup happens.
        if( BasicConfig.isTestSystem() )
        {
            recconfig4DbLocation = new File( "C://RACATESTSYSTEM//" + RECCONFIG4FILENAME );
        }
        else
        {        
            String folderLocFromReg = null;
            try
            {
                // For example, a ConfigDir of D:\NVR gives D:\NVR\Jobs as the folder to scan. Any
                // exception, including a missing value, leaves the location null.
                folderLocFromReg = Advapi32Util.registryGetStringValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, INSTALL_LOCATION_VALNAME ) + File.separator + "Jobs";
                recconfig4DbLocation = prepareFileLocation( new File( folderLocFromReg ) );
            }
            catch( Exception e )
            { recconfig4DbLocation = null; }

            // The 32-bit key is also tried when the 64-bit folder was found but held no matching
            // file.
            if( recconfig4DbLocation == null || !recconfig4DbLocation.exists() )
            {
                try
                {
                    folderLocFromReg = Advapi32Util.registryGetStringValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, INSTALL_LOCATION_VALNAME ) + File.separator + "Jobs";
                    recconfig4DbLocation = prepareFileLocation( new File( folderLocFromReg ) );
                }
                catch( Exception e )
                { recconfig4DbLocation = null; }
            }              
        }
        
        log.debug( "Decided rec location NUll?: " + recconfig4DbLocation );
        if( recconfig4DbLocation != null )
        {
            log.debug( "Decided rec location: " + recconfig4DbLocation.getAbsolutePath() );
        }
        
    }
    
    private Connection openDbIfNeeded( final File dbFile ) 
    { 
        // Loads the SQLite driver class and ignores any failure. If the driver is absent,
        // getConnection below fails instead, and that failure is logged.
        try { Class.forName( "org.sqlite.JDBC" ); } catch( Throwable e ) { }
        
        Connection connection = null;
        // A null dbFile makes getCanonicalPath throw. The exception is caught here, so a missing
        // database yields a null connection rather than an error.
        try { connection = DriverManager.getConnection( "jdbc:sqlite:" + dbFile.getCanonicalPath() ); } 
        catch( Exception ex ) { log.error( "", ex ); }
        return connection;
    }
    
    @Override
    public Map<InetAddress, Camera> getDeviceDataFromDms( final Map<InetAddress, Camera> ipToCameraMap )
    {
        // With no connection, no camera is touched.
        Connection recordingsDbConn = openDbIfNeeded( recconfig4DbLocation );
        if( recordingsDbConn == null )
        { return ipToCameraMap; }
        
        // determine server name and ip address
        String nvrName = null;
        String nvrIP = null;
        DmsConfigItem nvrConfig = getDmsConfig();
        nvrName = nvrConfig.getServerName();
        try{ nvrIP = Advapi32Util.registryGetStringValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, VMS_SERVER_IP ); }
        catch( Exception e ) 
        {
            try{ nvrIP = Advapi32Util.registryGetStringValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, VMS_SERVER_IP ); }
            catch( Exception e1 ) { }
        }
        
        // The set holds at most one path and stays empty if both registry reads fail.
        Set<String> recordingPaths = new HashSet<>();
        try{ recordingPaths.add( Advapi32Util.registryGetStringValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, RECORDING_PATH_VALNAME ) ); }
        catch( Exception e ) 
        {
            try{ recordingPaths.add( Advapi32Util.registryGetStringValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, RECORDING_PATH_VALNAME ) ); }
            catch( Exception e1 ) { }
        }
        
        Long retentionDays = null;
        Integer thinningEnabled = null;
        Integer thinningAge = null;
        Long thinningDaysRetention = null;

        // Both thinning values are read in one try block, so a failure on either one makes both be
        // re-read from the 32-bit key. Thinning counts only when the enabled flag is exactly 1.
        // The age in hours is divided by 24 with integer division, so 720 hours gives 30 days and
        // 30 hours gives 1 day.
        try
        {
            thinningEnabled = Advapi32Util.registryGetIntValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, THINNING_ENABLED_VALNAME );
            thinningAge = Advapi32Util.registryGetIntValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, THINNING_AGE_VALNAME );
        }
        catch( Exception e )
        { 
            try
            {
                thinningEnabled = Advapi32Util.registryGetIntValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, THINNING_ENABLED_VALNAME );
                thinningAge = Advapi32Util.registryGetIntValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, THINNING_AGE_VALNAME );                
            }
            catch( Exception e1 ) { }
        }
        // ages are stored in hours
        if( thinningEnabled != null && thinningEnabled == 1 )
        { thinningDaysRetention = thinningAge.longValue()/24; }        
        
        Integer maxChunkAge = null;
        Long chunkDaysRetention = null;
        try
        {
            maxChunkAge = Advapi32Util.registryGetIntValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, MAX_CHUNK_AGE_VALNAME );
        }
        catch( Exception e )
        { 
            try
            {
                maxChunkAge = Advapi32Util.registryGetIntValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, MAX_CHUNK_AGE_VALNAME );                
            }
            catch( Exception e1 ) { }
        }
        // A chunk age that is zero or missing sets no chunk limit. For example, 2160 hours gives
        // 90 days. The following branches keep the smaller limit: thinning at 30 days and chunk at
        // 90 days give 30. If only one limit exists, that one is used, and if neither exists,
        // retentionDays stays null.
        if( maxChunkAge != null && maxChunkAge != 0 )
        { chunkDaysRetention = maxChunkAge.longValue()/24; }        
        
        // use the shorter of the two retention limits
        if( thinningDaysRetention == null )
        { retentionDays = chunkDaysRetention; }
        else if( chunkDaysRetention == null )
        { retentionDays = thinningDaysRetention; }
        else if( thinningDaysRetention <= chunkDaysRetention )
        { retentionDays = thinningDaysRetention; }
        else
        { retentionDays = chunkDaysRetention; }
        
        PreparedStatement queryOutCameras = null;
        try
        {
            // Transmitter is aliased to IpAddress, and each row of Jobs is one recording job.
            queryOutCameras = recordingsDbConn.prepareStatement( "SELECT Transmitter as IpAddress, Enabled FROM " + "Jobs" );

            ResultSet res = queryOutCameras.executeQuery();
            while( res.next() )
            {
                String ipAddr = res.getString( "IpAddress" );
                
                String vmsEnabledString = res.getString( "Enabled" );
                // Holds the address text exactly as the row gives it, before it is parsed.
                Set<String> retentionMatchFields = new HashSet<>(); retentionMatchFields.add( ipAddr );
                                
                Boolean vmsReportsEnabled = null;
                Exception ex = null;
                // Only the exact text "1" counts as enabled, and any other text gives false. A
                // null column makes equals throw, which leaves the flag null.
                try{ vmsReportsEnabled = vmsEnabledString.equals( "1" ); }
                catch( Exception e ) 
                { ex = e; }
                
                // The failure is logged and reported as an event, but the row is still processed
                // with a null enabled flag.
                if( ex!=null || vmsReportsEnabled == null )
                {
                    log.error( "Exception when parsing the enabled flag - Was " + vmsEnabledString, ex );
                    RockonTracker.addEvent( new Events( "IndigoVision Enabled Event", "5423232323", "info", "Exception when parsing the enabled flag - Was " + vmsEnabledString) );
                }
                
                Camera camera = null;
                InetAddress ipAddress = null;
                // An address that cannot be parsed leaves ipAddress null, and that row is skipped
                // just below.
                try
                { ipAddress = InetAddressUtils.forString( ipAddr ); }
                catch( UnknownHostException e ) 
                { log.warn( "Could not get ipAddress for " + ipAddr ); }
                
                // A camera already in the caller's map is reused, so this data merges with data
                // from other sources. New cameras are put into the same map the caller passed in.
                if( ipAddress == null )
                { continue; }
                else if( ipToCameraMap.containsKey( ipAddress ) )
                { camera = ipToCameraMap.get( ipAddress ); }
                else
                { ipToCameraMap.put( ipAddress, ( camera = new Camera( ipAddress ) ) ); }
                
                camera.addDebugString( "IndigoVision Recorder" );
                camera.addDetectMethods( "VMS" );
                
                // Each row sets its stream values again. A second row with the same address
                // therefore reaches the same camera and repeats these setters.
                Stream stream = camera.getOrAddStream( new Stream( getDmsNameFromAgent(), 1 ) );
                stream.setRecorderPaths( recordingPaths );
                // This may be null when neither retention limit was found.
                stream.setRetentionDayGoal( retentionDays );
                stream.setEnabledInVms( vmsReportsEnabled );
                
                stream.setRetentionMatchFields( retentionMatchFields );
                
                stream.addRefIdentifier( getDmsRef() );
            
                // Every stream gets this fixed name and version 0 as a reference identifier, next
                // to the one from getDmsRef.
                ManagementServerMatch match = new ManagementServerMatch( INDIGOVISION_VMS_NAME_FOR_MATCH, INDIGOVISION_MATCH_IDEN_VER );
                stream.addRefIdentifier( match );                
            }
        }
        catch( Exception e ) { log.error( "", e ); }
        finally
        { 
            // Both closes are attempted on every path, and errors from them are ignored. Closing
            // the statement also closes its result set under JDBC.
            try{ queryOutCameras.close(); } catch( Exception e ) { }
            try{ recordingsDbConn.close(); } catch( Exception e ) { }
        }
        
        // The returned map is the same instance the caller passed in, changed in place.
        return ipToCameraMap;
    }
    
    @Override
    public DmsConfigItem getDmsConfig()
    {
        // Builds a new item on each call. The server name comes from the Location value and stays
        // unset if both registry reads fail.
        DmsConfigItem config = new DmsConfigItem();      
        config.setProductName( "IndigoVision NVR" );
        
        try{ config.setServerName( Advapi32Util.registryGetStringValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_64, SERVER_NAME_VALNAME ) ); }
        catch( Exception e )
        { 
            try{ config.setServerName( Advapi32Util.registryGetStringValue( WinReg.HKEY_LOCAL_MACHINE, REG_KEY_32, SERVER_NAME_VALNAME ) ); }
            catch( Exception e1 ) { }
        }

        return config;
    }

    @Override
    public String[] getConnectionProcessNames()
    { return cameraProcessNames;  }
    
    @Override
    public List<WindowsServiceItem> getDmsServices()
    { return getDmsServicesByName( serviceNames, critServiceNames ); }
    
    // Matches a dotted IPv4 address whose four parts each fall between 0 and 255, and captures the
    // whole address as group 1.
    protected String indigoVisionRetentionRegex = "((?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?))";
    protected String videoFileType = ".vmf";
    
    @Override
    public void calculateRetentionHistogramsPerCamera( final Map<InetAddress, Camera> ipToCameraMap )
    { 
        // Hands the .vmf extension, the IPv4 regex and the FILENAME_ONLY run type to the shared
        // histogram routine.
        runVmsRegexHistogram( ipToCameraMap, getDmsNameFromAgent(), videoFileType, indigoVisionRetentionRegex, RetentionRunType.FILENAME_ONLY );
    }

}
