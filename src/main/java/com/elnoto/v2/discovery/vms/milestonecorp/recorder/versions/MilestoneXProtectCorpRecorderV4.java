/*
 * Declares the version 4 recording server bean: @IsInstalled gives the install-detection framework
 * a file check and a service check, and getDmsServices passes the service name lists to the
 * inherited getDmsServicesByName. The class also exposes the version 4 management bean, which the
 * container injects, through getMilestoneXProtectCorpManagement. One application-scoped instance
 * is created.
 */
package com.elnoto.v2.discovery.vms.milestonecorp.recorder.versions;

import com.elnoto.annotation.dms.VMS;
import com.elnoto.platform.application.installed.IsInstalled;
import com.elnoto.platform.application.installed.Param;
import com.elnoto.platform.application.installed.Strategy;
import com.elnoto.platform.application.installed.file.FilePath;
import com.elnoto.platform.application.installed.service.Service;
import com.elnoto.platform.application.installed.service.ServiceInstallStrategy;
import com.elnoto.platform.os.windows.Windows;
import com.elnoto.v2.discovery.vms.milestonecorp.MilestoneVersionFileInstallStrategy;
import com.elnoto.v2.discovery.vms.milestonecorp.management.MilestoneXProtectCorpManagement;
import com.elnoto.v2.discovery.vms.milestonecorp.management.versions.MilestoneXProtectCorpManagementV4;
import com.elnoto.v2.discovery.vms.milestonecorp.recorder.MilestoneXProtectCorpRecorder;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.log4j.Logger;

/**
 * The file strategy checks five ConfigurationDataset.xml locations with version=4, the value that
 * links a file match to this release. The service strategy uses the Corporate-named service rather
 * than the plain Recording Server name, and it sets priority 10.
 */
@IsInstalled(strategies = {
    @Strategy(
        strategyClass = MilestoneVersionFileInstallStrategy.class,
        files = {
            @FilePath(path = "C:\\ProgramData\\Milestone\\XProtect Corporate Recording Server\\Offline\\ConfigurationDataset.xml"),
            @FilePath(path = "C:\\ProgramData\\Milestone\\XProtect Recording Server\\Offline\\ConfigurationDataset.xml"),
            @FilePath(path = "C:\\ProgramData\\OnSSI\\RC-E-Recorder\\Offline\\ConfigurationDataset.xml"),
            @FilePath(path = "C:\\ProgramData\\OnSSI\\RC-L_RC-E Recording Server\\Offline\\ConfigurationDataset.xml"),
            @FilePath(path = "C:\\Documents and Settings\\All Users\\Application Data\\Milestone\\XProtect Corporate Recording Server\\Offline\\ConfigurationDataset.xml")
        },
        params = {
            @Param(key = "version", value = "4")
        }
    ),
    @Strategy(
        priority = 10,
        strategyClass = ServiceInstallStrategy.class,
        services = {
            @Service(name = "Milestone XProtect Corporate Recording Server")
        }
    )
})
@Windows
@Default
@VMS
@ApplicationScoped
public class MilestoneXProtectCorpRecorderV4 extends MilestoneXProtectCorpRecorder {
  // The container fills this field with the version-matched management bean; it stays null if the
  // class is built without injection.
  @Inject private MilestoneXProtectCorpManagementV4 management;
  
  private static Logger log = Logger.getLogger(MilestoneXProtectCorpRecorderV4.class.getName());
  
  // The Corporate-named service reported for this recorder, first argument to
  // getDmsServicesByName.
  private final String[] serviceNames = {
      "Milestone XProtect Corporate Recording Server"
      };

  // Critical subset; it has the same name, so the reported service is also the critical one.
  private final String[] critServiceNames = {
      "Milestone XProtect Corporate Recording Server"
    };

  // The service name here matches the @IsInstalled service strategy, so a rename must touch both.
  @Override
  public List<WindowsServiceItem> getDmsServices() {
    return getDmsServicesByName(serviceNames, critServiceNames);
  }

  // Returns the injected field as is, exposing it through the parent-class type.
  @Override
  public MilestoneXProtectCorpManagement getMilestoneXProtectCorpManagement() {
    return management;
  }
}
