/*
 * Declares version 4 of the Corporate Management Server to discovery. The annotation joins a
 * service check with MilestoneVersionDatabaseInstallStrategy over four Web.config paths.
 * getDmsServices reports the same two services through the inherited getDmsServicesByName. Unlike
 * V12, V13 and V20, this class does not override getDmsConfig.
 */
package com.elnoto.v2.discovery.vms.milestonecorp.management.versions;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Param;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.application.installed.file.FilePath;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.vms.milestonecorp.MilestoneVersionDatabaseInstallStrategy;
import com.elnoto.v2.discovery.vms.milestonecorp.management.MilestoneXProtectCorpManagement;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

/**
 * Version 4 is detected by the Corporate Management Server and event services together with a Web.config
 * under either the Corporate or the plain Management Server folder, read with version param "4".
 */
@VMS()
@Windows
@Default
@ApplicationScoped
@IsInstalled( strategies = {
	@Strategy(
		strategyClass = ServiceInstallStrategy.class,
		priority = 10,
		services = {
			@Service( name = "Milestone XProtect Corporate Management Server" ),
			@Service( name = "MilestoneEventServerService" )
		}
	),
	@Strategy(
		strategyClass = MilestoneVersionDatabaseInstallStrategy.class,
		files = {
			@FilePath( path = "C:\\Program Files\\Milestone\\XProtect Corporate Management Server\\IIS\\ManagementServer\\Web.config" ),
			@FilePath( path = "C:\\Program Files (x86)\\Milestone\\XProtect Corporate Management Server\\IIS\\ManagementServer\\Web.config" ),
			@FilePath( path = "C:\\Program Files\\Milestone\\XProtect Management Server\\IIS\\ManagementServer\\Web.config" ),
			@FilePath( path = "C:\\Program Files (x86)\\Milestone\\XProtect Management Server\\IIS\\ManagementServer\\Web.config" )
		},
		params = {
			@Param( key = "version", value = "4" )
		}
	)
})
public class MilestoneXProtectCorpManagementV4 extends MilestoneXProtectCorpManagement{
	private static Logger log = Logger.getLogger(MilestoneXProtectCorpManagementV4.class.getName());

	// Because this array is empty, the second argument of getDmsServicesByName holds no names.
	private final String[] critServiceNames = {};
	// These names repeat the annotation's @Service entries. Both lists must be edited together, or
	// the services reported will not be the ones detection looked for.
	private final String[] serviceNames = { "Milestone XProtect Corporate Management Server",
											"MilestoneEventServerService" };

	// The result is whatever getDmsServicesByName builds from the two arrays above. No other
	// member of this class takes part.
	@Override
	public List<WindowsServiceItem> getDmsServices(){
		return getDmsServicesByName( serviceNames, critServiceNames );
	}
	
}
