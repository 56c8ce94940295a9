/*
 * Declares the version 13 recording server bean: @IsInstalled supplies the install-detection
 * rules, and getDmsServices hands the service name arrays to the inherited getDmsServicesByName
 * for lookup. The container creates one application-scoped instance. The class itself carries data
 * only and defines no lookup logic.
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
import com.elnoto.v2.discovery.vms.milestonecorp.recorder.MilestoneXProtectCorpRecorder;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.util.List;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;

import org.apache.log4j.Logger;

/**
 * The file strategy searches five ConfigurationDataset.xml locations and receives version=13, the
 * only value linking a file match to this release. The second strategy checks the Windows service
 * by name and has priority 10.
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
            @Param(key = "version", value = "13")
        }
    ),
    @Strategy(
        priority = 10,
        strategyClass = ServiceInstallStrategy.class,
        services = {
            @Service(name = "Milestone XProtect Recording Server")
        }
    )
})
@Windows
@Default
@VMS
@ApplicationScoped
public class MilestoneXProtectCorpRecorderV13 extends MilestoneXProtectCorpRecorder {
  private static Logger log = Logger.getLogger(MilestoneXProtectCorpRecorderV13.class.getName());
  
  // Reported services; passed first to getDmsServicesByName.
  private final String[] serviceNames = {
      "Milestone XProtect Recording Server"
      };

  // Critical services, passed second; holding the same name means the one reported service is also
  // critical.
  private final String[] critServiceNames = {
      "Milestone XProtect Recording Server"
    };

  // Uses the same service name literal as the @IsInstalled service strategy; both must change
  // together if the name changes.
  @Override
  public List<WindowsServiceItem> getDmsServices() {
    return getDmsServicesByName(serviceNames, critServiceNames);
  }
}
