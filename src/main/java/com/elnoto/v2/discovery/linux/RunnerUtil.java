package com.elnoto.v2.discovery.linux;

import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.Executor;
import com.elnoto.libraries.utils.SharedUpdateUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

////
// RunnerUtil runs the agent dependency executable elnoto-runner
////
@WebListener
public class RunnerUtil implements ServletContextListener {

    /**
     * Each run(...) call puts the runner path first, so commands run through elnoto-runner and are
     * not called directly.
     */
    private static Logger log = CustomLoggerAwareLogger.getLogger(RunnerUtil.class);
    private static String exeName = "elnoto-runner";
    private static String exePath = BasicConfig.getAgentBin() + File.separator + exeName;

    @Inject
    private SharedUpdateUtils sharedUpdateUtils;

    /**
    * Runs tcpdump to sniff traffic
    * @param msToRun time to run in milliseconds
    * @return the runner output
    */
    public static String getTcpDump(long msToRun) {
        // Milliseconds truncate to whole seconds: 2500 gives "2", and anything under 1000 gives
        // "0".
        return run(new String[]{"tcpdump", Long.toString(TimeUnit.SECONDS.convert(msToRun, TimeUnit.MILLISECONDS))});
    }
    
    /**
     * On start, upgrade the installed elnoto-runner if the bundled one is newer
     * @param servletContextEvent 
     */
    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        try {
            if (SystemUtils.IS_OS_LINUX) {
                // Make sure we're using the bundled version of elnoto-runner
                log.info("Checking for runner upgrade");
                log.debug("Installed: "+getInstallVersion());
                log.debug("Bundled: "+getBundledVerison());

                // Both outputs must parse as a long. A parse failure or a missing binary goes to
                // the catch, and no upgrade runs.
                Long installVersion = Long.parseLong(getInstallVersion());
                Long bundledVersion = Long.parseLong(getBundledVerison());

                // Upgrades only when the bundled version is strictly newer.
                if (bundledVersion > installVersion) {
                    log.info("Executing runner upgrade");
                    upgrade();
                }
            }
        } catch (Exception e) {
            log.error("Exception checking runner version");
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent) {
    }
    
    /**
     * Gets the version of the elnoto-runner binary installed in the agent's bin directory
     * @return the reported version
     */
    public static String getInstallVersion() {
        String[] command = {exePath, "version"}  ;
        return Executor.Exec(command);
    }

    /**
     * Returns the path to the elnoto-runner executable
     * @return the executable path
     */
    public static String getPath() {
        return exePath;
    }

    /**
     * Gets the version of the elnoto-runner binary bundled with the agent
     * @return the reported version
     */
    private String getBundledVerison() {
        // The bundled binary ships under WEB-INF/classes of the webapp.
        File exe = new File(BasicConfig.getWebappsBaseLocation()+File.separator+"WEB-INF"+File.separator+"classes"+File.separator+exeName);
        if (!exe.exists()) {
            log.warn("Cannot find bundled runner");
        }
        // Tries Java's setExecutable first and falls back to chmod u+x when it fails.
        if (!exe.canExecute()) {
            if (!exe.setExecutable(true)) {
                log.info("Couldn't set bundled runner as executable with java");
                String[] command = {"/bin/chmod","u+x",exe.getAbsolutePath()};
                Executor.Exec(command);                
            }
        }

        String[] command = {exe.getAbsolutePath(), "version"}  ;
        return Executor.Exec(command);
    }
    
    /**
     * Runs the elnoto-runner upgrade command with the agent's version number
     */
    private void upgrade() {
        // Passes the agent version as a decimal integer argument.
        String[] command = {exePath, "upgrade", String.format("%d",sharedUpdateUtils.readRAVersionNumber())};
        Executor.Exec(command);
    }

    public static String runNetstat() {
        return run(new String[]{"netstat", "-antp"});
    }

    public static String runNetstat(String args) {
        // Accepts "antp" or "-antp".
        if (!args.startsWith("-")) {
            args = "-"+args;
        }
        return run(new String[]{"netstat", args});
    }
    
    public static String getArp() {
        return run("arp");
    }

    public static String getDmi(String type) {
        return run(new String[]{"dmidecode", type});
    }

    public static String readFile(String filePath) {
        return run(new String[]{"cat", filePath});
    }
    
    public static String run(String arg) {
        return run(new String[]{arg});
    }
    
    public static String run(String[] args) {
        // For example run("arp") executes [exePath, "arp"].
        String[] command = ArrayUtils.addAll(new String[]{RunnerUtil.getPath()}, args);
        return Executor.Exec(command);
    }
}
