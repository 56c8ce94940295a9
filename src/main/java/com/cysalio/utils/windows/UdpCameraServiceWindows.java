package com.cysalio.utils.windows;

import com.google.common.collect.Sets;
import com.cysalio.utils.UdpCameraService;
import com.cysalio.utils.objects.UdpNetMonObject;
import com.elnoto.config.RAConfigService;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.GeneralUtils;
import com.elnoto.libraries.utils.PlatformUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.platform.BeanHolder;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Wrapper class for Hnetmon. Runs the hnetmon .exe on a separate thread to monitor data transfer and parses its
 * output file.
 */
public class UdpCameraServiceWindows extends UdpCameraService {
    private static Logger log = Logger.getLogger(UdpCameraServiceWindows.class.getName());

    /**
     * List of phrases that mean this is fine
     */
    Set<String> WHITELIST_OF_GOOD_MESSAGES = Sets.newHashSet("X mode on", "Extracting metadata from", "Output file:", "===", "STRICTLY PROHIBITED!", "Option: ", "Copyright", "Elnoto Network Monitor", "connum");
    
    private static final String HNETMON_PIPE_NAME = "elnoto_net.txt";

    /**
     * Makes sure only one hnetmon run can be active at a time
     */
    public static final Semaphore semaphore = new Semaphore(1);

    /**
     * For Java Error Messages
     */
    private static final String errinfo = "= JAVA ERROR MESSAGE hnetmon";
    /**
     * Keeps track of the submitted HnetmonRun, for stopping it
     */
    private Future future;
    /**
     * File pipe to hnetmon.exe
     */
    private RandomAccessFile hnetmonpipe;
    /**
     * Runs the HnetmonRun task; Future future is the particular task.
     */
    private ExecutorService executor;

    private HnetmonRun preparedThread = null;
    private Map<String, UdpNetMonObject> results;
    private RAConfigService configService = BeanHolder.getBean(RAConfigService.class);

	/**
	 * Removes a leftover output file so the first read does not pick up a previous run's data.
	 */
	public UdpCameraServiceWindows() {
		this.results = new HashMap<String, UdpNetMonObject>();

        if ((new File(HNETMON_PIPE_NAME)).exists()) {
            log.warn("File Exists! Lets delete it first to get new data!");
            (new File(HNETMON_PIPE_NAME)).delete();
        }
	}

    // Externally consumed functions

    @Override
    public void configureRunMode(RunMode runMode) {
        preparedThread = new HnetmonRun(runMode);
        this.msToRun = DEFAULT_MS_TO_RUN;
    }

    @Override
    public void configureRunModeAndTime(RunMode runMode, long timeToRun, TimeUnit unit) {
        // E.g. 30 SECONDS becomes 30000 ms, passed to hnetmon as "-t 30".
        preparedThread = new HnetmonRun(runMode, TimeUnit.MILLISECONDS.convert(timeToRun, unit));
        this.msToRun = TimeUnit.MILLISECONDS.convert(timeToRun, unit);
    }

    /**
     * Picks the hnetmon executable matching the platform's bitness.
     */
    private File getHnetMonFile() {
        if (PlatformUtils.is64Bit()) {
            return new File(BasicConfig.getResourcePath() + File.separator + "hnetmon64.exe");
        }
        return new File(BasicConfig.getResourcePath() + File.separator + "hnetmon32.exe");
    }

    /**
     * Use the builder pattern with configureRunMode and configureRunModeAndTime; must set a HnetmonRun mode before
     * calling start(). Use getNextLine for subsequent data.
     *
     * @throws HnetmonFileNotExistException if the hnetmon executable is missing.
     * @throws InterruptedException if interrupted while waiting for the semaphore.
     */
    @Override
    public void start() throws HnetmonFileNotExistException, InterruptedException {

        log.debug("main::Creating the hnetmon.Run() thread...");
        log.info("STARTING RUN");

        /* Make sure it's the only one that can exist */
        semaphore.acquire();

        // The semaphore is already held here; if this or the next check throws, the permit stays
        // taken until close() runs.
        if (!getHnetMonFile().exists()) {
            throw new HnetmonFileNotExistException(getHnetMonFile().getAbsolutePath());
        }

        if (preparedThread == null) {
            throw new RuntimeException("You didn't set up the start properly");
        }

        HnetmonRun hnetmonCallable = preparedThread;

        hnetmonCallable.setPipeName(HNETMON_PIPE_NAME);

        executor = Executors.newSingleThreadExecutor();

        future = executor.submit(hnetmonCallable);

        /* wait for the run to finish... */
        try {
            // start() blocks for the whole run plus 100 ms, e.g. about 30.1 s for a 30000 ms run.
            Thread.sleep(preparedThread.msToRun + 100); // plus 0.1 seconds, just to let the last threads die
        } catch (InterruptedException e) {
        }

        /* ...and once done, cancel the task if it is still running */
        if (!future.isDone()) {
            // cancel(true) interrupts the worker thread that reads hnetmon's console output.
            future.cancel(true);
        }

        /* try to open the output file, up to 500 attempts 100 ms apart */
        int i = 0;
        FileNotFoundException pipeException = null;
        // 500 attempts 100 ms apart allow up to about 50 s; if the file never appears, hnetmonpipe
        // stays null and start() still returns normally.
        while ((i < 500) && (hnetmonpipe == null)) {
            try {
                hnetmonpipe = new RandomAccessFile(HNETMON_PIPE_NAME, "r");
                break;
            } catch (FileNotFoundException e) {
                pipeException = e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
                i++;
            }
        }
        if (hnetmonpipe == null) {

            if (pipeException != null) {
                log.error("", pipeException);
            }

            log.debug("main::Error waiting for pipe - exiting after waiting for 5 seconds ...");
        }
    }

    /**
     * Call this to get the next currently running connection...
     *
     * @return a UdpNetMonObject representing a connection, or null if there are none left.
     */
    @Override
    public UdpNetMonObject getNextLine() {
        // The map is refilled from the file only once drained; each call removes and returns one
        // entry, in HashMap order.
        if (results.isEmpty()) {
            parseOutput();
        }

        Iterator it = results.entrySet().iterator();
        if (it.hasNext()) {
            Map.Entry<String, UdpNetMonObject> entry =  (Map.Entry) it.next();
            results.remove(entry.getKey());

            return entry.getValue();
        } else {
            return null;
        }

    }

    private void parseOutput() {
        String inData = null;

        try {
            while (true) {

                inData = hnetmonpipe.readLine();

                // Empty line but not yet EOF
                if (inData == null || inData.isEmpty()) {
                    // readLine gives null at end of file; blank lines before the end are skipped
                    // and reading continues.
                    if (hnetmonpipe.length() == (hnetmonpipe.getFilePointer())) {
                        break;
                    }
                    continue;
                }

                // New Line... okay!
                // id | connum | pid | srca | srcp | dsta | dstp | sent | recv | duration | connectiontime
                // udp|7603|119444|1|127.0.0.1|42083|127.0.0.1|61680|775|25702|110760|110760
                if (GeneralUtils.nullSafeEquals(configService.getCustomAgentParamsAsMap().get("vmsDebug"), "true")) {
                    log.info("hnetmonLine: " + inData);
                }

                Scanner scan = new Scanner(inData);
                scan.useDelimiter("\\|");

                String tcpOrUdp = scan.next().trim();

                // First pass of filters
                try {
                    UdpNetMonObject.Protocol.valueOf(tcpOrUdp.trim().toUpperCase());
                } catch (IllegalArgumentException e) {
                    // skip this line if the protocol is unknown
                    continue;
                }

                // Fields must be read in hnetmon's column order. In JUSTIP mode the port columns
                // are absent, so both ports stay -1.
                scan.nextLong();  // connum
                scan.next();      // pro (protocol) which is readjusted from tcpOrUdp
                long pid = scan.nextLong();
                String localIP = scan.next();
                int localPort = -1;
                if (preparedThread.getRunMode() != RunMode.JUSTIP.ordinal()) {
                    localPort = scan.nextInt();
                }
                String remoteIP = scan.next();
                int remotePort = -1;
                if (preparedThread.getRunMode() != RunMode.JUSTIP.ordinal()) {
                    remotePort = scan.nextInt();
                }
                long sentBytes = scan.nextLong();
                long recievedBytes = scan.nextLong();
                scan.nextLong();  // duration
                scan.nextLong();  // connection time

                // A repeated connection keeps its first object; its byte counts are overwritten
                // with the latest line, not summed.
                String lineHash = getHash(tcpOrUdp, pid, localIP, localPort, remoteIP, remotePort);

                if (!(results.containsKey(lineHash))) {
                    UdpNetMonObject obj = new UdpNetMonObject();
                    obj.setTcpOrUdp(tcpOrUdp);
                    obj.setPid(pid);
                    obj.setLocalIP(localIP);
                    obj.setLocalPort(localPort);
                    obj.setRemoteIP(remoteIP);
                    obj.setRemotePort(remotePort);

                    results.put(lineHash, obj);
                }

                UdpNetMonObject obj = results.get(lineHash);
                obj.setSentBytes(sentBytes);
                obj.setRecievedBytes(recievedBytes);


                scan.close();
            }
        } catch (NoSuchElementException e) {
            log.debug("End of file; incomplete line: " + inData);
        } catch (Exception e) {
            log.error("Exception parsing line: " + inData, e);
        }
    }

    private static String getHash(String protocol, long pid, String srca, int srcp, String dsta, int dstp) {
        return  protocol + pid + srca + srcp + dsta + dstp;
    }


    /**
     * Run this when done. Closes the output file, waits for the hnetmon task, shuts down the executor and releases
     * the semaphore.
     */
    @Override
	public void close() {
        // Every start() must be paired with close(). A null pipe or future only causes an ignored
        // exception, so the permit is still released.
        log.info("CLOSING RUN");

        try {
            hnetmonpipe.close();
        } catch (Exception e) {
        }
        hnetmonpipe = null;

        try {
            // Waits for the hnetmon task to finish before the executor is shut down.
            future.get();
        } catch (InterruptedException e) {
            log.debug("hnetmonthread.join(); interrupted\n" + errinfo + e);
        } catch (Exception e) {
        }

        if (executor != null) {
            executor.shutdownNow();
        }

        semaphore.release();
    }

    private static class HnetmonFileNotExistException extends Exception {

        HnetmonFileNotExistException(String s) {
            super(s);
        }

    }

    /**
     * hnetmon.exe wrapper class. Run is the main method
     */
    private class HnetmonRun implements Runnable {

        UdpCameraService.RunMode runMode;
        long msToRun;
        String pipeName;

        HnetmonRun(RunMode runMode, long msToRun) {
            setRunMode(runMode);
            setMsToRun(msToRun);
        }

        HnetmonRun(RunMode runMode) {
            setRunMode(runMode);
            setMsToRun(DEFAULT_MS_TO_RUN);
        }

        void setPipeName(String pipeName) {
            this.pipeName = pipeName;
        }

        /**
         * Returns the ordinal; parseOutput compares it with RunMode.JUSTIP.ordinal().
         */
        int getRunMode() {
            return runMode.ordinal();
        }

        final void setRunMode(RunMode runMode) {
            this.runMode = runMode;
        }

        long getMsToRun() {
            return msToRun;
        }

        final void setMsToRun(long msToRun) {
            // Only negative values fall back to the default; zero is accepted.
            if (msToRun < 0L) {
                log.debug("Error, negative msToRun argument, defaulting to " + DEFAULT_MS_TO_RUN);
                this.msToRun = DEFAULT_MS_TO_RUN;
            } else {
                this.msToRun = msToRun;
            }
        }

        @Override
        public void run() {
            try {
                String hnetmonPath = getHnetMonFile().getCanonicalPath();
                final Process process;
                List<String> command = new ArrayList();
                command.add(hnetmonPath);
                command.add("-o");
                command.add(pipeName);
                command.add("-t");
                // Integer division: 1500 ms gives "1", anything under 1000 ms gives "0".
                command.add(Long.toString(getMsToRun() / 1000)); // Convert msToRun to seconds.

                command.add("-m");
				command.add("1");

                if (runMode == RunMode.JUSTIP) {
                    command.add("-i");
                }

                // stderr is merged so hnetmon's error messages pass through the same phrase
                // filter.
                process = new ProcessBuilder(command)
                        .redirectErrorStream(true)
                        .start();

                InputStream is = process.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;

                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty()) {
                        log.debug("HNETMON: " + line);


                        // Set when the line contains one of the whitelisted phrases
                        boolean isNotInWhitelist = false;
                        // The flag becomes true if the line contains any listed phrase as a
                        // substring; only lines matching none raise a critical event.
                        for (String okayMessage : WHITELIST_OF_GOOD_MESSAGES) {
                            if (line.contains(okayMessage)) {
                                isNotInWhitelist = true;
                            }
                        }

                        // If it's not in the whitelist of good messages, add an event.
                        if (!isNotInWhitelist) {
                            RockonTracker.addEvent(
                                    new Events("HNETMON Error",
                                            "8578222321",
                                            "critical",
                                            "HNETMON Error: " + line));
                        }

                    }
                }

            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

}
