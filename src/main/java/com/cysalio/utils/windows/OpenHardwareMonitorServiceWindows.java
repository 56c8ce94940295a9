package com.cysalio.utils.windows;

import com.cysalio.utils.OpenHardwareMonitorService;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.ProcessUtils;
import com.elnoto.platform.os.windows.Windows;

import java.io.File;
import java.io.IOException;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Default;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

@Windows
@Default
@ApplicationScoped
public class OpenHardwareMonitorServiceWindows implements OpenHardwareMonitorService {

    private static Logger log = Logger.getLogger(OpenHardwareMonitorServiceWindows.class.getName());
    @Inject private RAConfigService configService;

    @Override
    public boolean detectOhmRunning() {
        boolean running = ProcessUtils.checkProcessRunning("OpenHardwareMonitor.exe");
        return running;
    }

    /**
     * Does nothing unless the configuration allows OHM. Reinstalls when the version does not start
     * with "0.7" (so "0.7.1" counts as current) or the exe is missing, then starts it if not
     * running.
     */
    @Override
    public void updateAndRunOhmIfNeeded() throws IOException {
        // Don't do anything if the configuration doesn't allow trying OHM
        if (!configService.checkIfWeCanTryOHM()) {
            return;
        }

        // Resolved against the process working directory, two levels up; the same folder is
        // created, emptied and refilled below.
        String ohmExePath = new File("../../OpenHardwareMonitor/OpenHardwareMonitor.exe").getCanonicalPath();

        // Detect if we have the OHM folder or not; if not, we need to force creation
        if (!FileSystemUtils.FileExists("../../OpenHardwareMonitor")) {
            FileUtils.forceMkdir(new File("../../OpenHardwareMonitor"));
            log.debug("Forced Creation of: ../../OpenHardwareMonitor");
        }

        // If it's installed, get version
        String version = null;

        // version stays null when the exe is absent, which forces the reinstall branch below.
        if (FileSystemUtils.FileExists(ohmExePath)) {
            version = FileSystemUtils.getFileVersion(ohmExePath);
        }

        boolean running = detectOhmRunning();

        // For debugging
        log.debug("Installed OHM version is: " + version);
        log.debug("Is OHM Running? " + running);

        // If we have OHM 0.7 along with the EXE there, we don't want to do anything except continue later on.
        if (version == null || !version.startsWith("0.7") || !new File(ohmExePath).exists()) {

            // If we have OHM running, we have to kill it in order to overwrite and reinstall it
            ProcessUtils.killProcessesByName("OpenHardwareMonitor.exe");

            // Wait a bit for it to die
            try { Thread.sleep(5000); } catch (Exception e) { }

            log.debug("Killing: OpenHardwareMonitor.exe");

            // The folder is emptied only after the kill and the 5 s wait, since Windows keeps a
            // running executable's files in use.
            try {
                log.debug("Cleaning: ../../OpenHardwareMonitor");
                FileUtils.cleanDirectory(new File("../../OpenHardwareMonitor"));
            } catch (IOException ex) {
                log.error("", ex);
            }

            // Copy OHM to the Agent
            String ohmFromLocation = new File(BasicConfig.getLocalExpandedWarPath() + "/WEB-INF/" + "classes/OpenHardwareMonitor").getCanonicalPath();
            // The source is the bundled copy under the expanded WAR's WEB-INF/classes; a failed
            // copy is ignored and the run step is still attempted.
            String ohmToLocation = new File("../../OpenHardwareMonitor").getCanonicalPath();

            log.debug("Copying from " + ohmFromLocation + " to " + ohmToLocation);
            try {
                FileUtils.copyDirectory(new File(ohmFromLocation), new File(ohmToLocation));
            } catch (IOException e) {  }

        } else {
            log.debug("OHM doesn't need an upgrade!");
        }

        // Last Step: Run
        running = detectOhmRunning();
        log.debug("About to try to run, is it running? " + running);

        // Checked again because the reinstall branch kills OHM; when no upgrade is needed a
        // running instance is left alone and nothing new is started.
        if (!running) {
            log.debug("Ran: " + ohmExePath);
            try {
                Executor.runExe(ohmExePath);
            } catch (IOException ex) {
                log.debug("Couldn't run OHM");
            }
        }
    }

}
