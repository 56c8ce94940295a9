/*
 * Runs an external executable as a child process on a single-thread executor, then reads the
 * records it writes into a named pipe or file and turns each one into a RetentionObject. Callers
 * first set the pipe name and executable path, then call one configure method, which prepares the
 * command arguments, and may then call setHandleMftZeroSize. Next they call start, read with
 * getNextLine until it returns null, and finish with close. start blocks until the child's task
 * has returned before it opens the pipe for reading. Process output that matches none of the known
 * messages is reported as a critical event.
 */
package com.cysalio.utils;

import com.google.common.collect.Sets;
import com.cysalio.utils.objects.MftRetentionObject;
import com.cysalio.utils.objects.RetentionObject;
import com.cysalio.utils.objects.SmbRetentionObject;
import com.elnoto.libraries.config.BasicConfig;
import com.elnoto.libraries.utils.FileSystemUtils;
import com.elnoto.libraries.utils.FormatUtils;
import com.elnoto.libraries.vnnjsonobjects.Events;
import com.elnoto.v2.libraries.utils.GsonUtils;
import com.elnoto.viakoolibraries.utils.log.CustomLoggerAwareLogger;
import com.elnoto.viakoolibraries.utils.log.RockonTracker;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

public abstract class RetentionGrabberUtil {

    private static CustomLoggerAwareLogger log = CustomLoggerAwareLogger.getLogger(RetentionGrabberUtil.class.getName());

    private String hmftpipename = null;
    /**
     * Appended to the log message in close when the wait for the task is interrupted.
     */
    private static final String errinfo = "\n= JAVA ERROR MESSAGE\n";
    private Future future;
    private RandomAccessFile hmftpipe;
    private ExecutorService executor;
    /**
     * Replaced by each configure method; start and setHandleMftZeroSize throw RuntimeException
     * while it is null.
     */
    private HmftRun preparedThread = null; // command prepared for running
    private String hmftPath;

    /**
     * Reset by start so that only the first record read in each run is logged at info level.
     */
    private boolean logFirst = true;

    public void useDailyLog() {
        // does nothing
    }

    public void setHmftpipe(String hmftpipename) {
        this.hmftpipename = hmftpipename;
    }

    /**
     * The path is assigned before the existence check, so hmftPath keeps the bad path even when
     * this throws FileNotFoundException.
     */
    public void setHmftPath(String process) throws FileNotFoundException {
        hmftPath = BasicConfig.getResourcePath() + "//" + process + ".exe";

        log.debug("hmftPath: " + hmftPath);
        if (!FileSystemUtils.FileExists(hmftPath)) {
            log.info("Throwing hmft file not found");
            throw new FileNotFoundException(hmftPath);
        }
    }

    /**
     * Must follow a configure method, because any later configure call builds a new HmftRun with
     * the flag off.
     */
    public void setHandleMftZeroSize(boolean flag) {
        if (preparedThread == null) {
            throw new RuntimeException("You didn't set up the start properly");
        } else {
            preparedThread.setHandleMftZeroSize(flag);
        }
    }

    
    /**
     * Blocks the caller twice: first until the child's task has returned, then for up to ten
     * seconds while it tries to open the pipe.
     */
    public void start() throws FileNotFoundException {
        log.info("In start");
        logFirst = true;

        if (preparedThread == null) {
            throw new RuntimeException("You didn't set up the start properly");
        } else {
            log.info("Passed pre-checks");
            HmftRun hmftCallable = preparedThread;
           

            executor = Executors.newSingleThreadExecutor();
            future = executor.submit(hmftCallable);

            // wait for the hmft thread to finish
            try {
                // Polls every 300 ms; an interrupt only prints the stack trace and moves on to
                // opening the pipe.
                while (!future.isDone()) {
                    Thread.sleep(300);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The only task has already finished, so this just stops the executor from taking new
            // work.
            executor.shutdown();

            FileNotFoundException excep = null;

            // Deadline of now plus 10,000 ms; each failed open keeps the latest exception and
            // retries after 100 ms.
            long finishTime = System.currentTimeMillis() + (10 * 1000);
            while (System.currentTimeMillis() < finishTime) {
                try {
                    hmftpipe = new RandomAccessFile(hmftpipename, "r");
                    break;
                } catch (FileNotFoundException e) {
                    excep = e;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                    }
                }
            }

            // If no attempt succeeded, the last FileNotFoundException is rethrown after the
            // prepared command is logged as JSON.
            if (hmftpipe == null) { // could not open pipe to HMFT
                String error = "main::Error waiting for pipe, couldn't open pipe " + hmftpipename + " after 10 seconds. " + GsonUtils.getBasicGson().toJson(preparedThread);
                log.error(error, excep);
                throw excep;
            }
        }
    }

    /**
     * Returns the next parsed record, or null when the pipe reaches end of file or a read throws
     * IOException; start must have opened hmftpipe first.
     */
    public RetentionObject getNextLine() {
        // read a record from the pipe
        try {
            String inData;
            while ((inData = hmftpipe.readLine()) != null) {
                if (logFirst == true) {
                    log.info("Read: " + inData);
                    logFirst = false;
                }

                String filename, filepath;
                String fileSize;
                String modTime;
                String creatTime;

                // do not process a line with no pipe marks
                if (!inData.contains("|")) {
                    log.info(inData);
                    continue;
                }

                filename = filepath = null;
                fileSize = modTime = creatTime = null;

                // Fields are taken in order: creation time, modification time, size, name, path;
                // for "c|m|10|f|p" they are c, m, 10, f and p, and for "c|m" the last three stay
                // null.
                Scanner scan = new Scanner(inData);
                scan.useDelimiter(Pattern.compile("\\|"));
                if (scan.hasNext()) {
                    creatTime = scan.next();
                }
                if (scan.hasNext()) {
                    modTime = scan.next();
                }
                if (scan.hasNext()) {
                    fileSize = scan.next();
                }
                if (scan.hasNext()) {
                    filename = scan.next();
                }
                if (scan.hasNext()) {
                    filepath = scan.next();
                }

                // pipes named with "nas" carry SMB data, others MFT data
                RetentionObject obj;
                // Checked against the pipe name on every record, so one run yields only one
                // subclass.
                if (hmftpipename.contains("nas")) {
                    obj = new SmbRetentionObject(creatTime, modTime, fileSize, filename, filepath);
                } else {
                    obj = new MftRetentionObject(creatTime, modTime, fileSize, filename, filepath);

                }

                inData = null;
                scan.close();
                return obj;
            }

            // readLine returned null, meaning end of file.
            log.info("main::Pipe disconnected1... - Done with drive");
            return null;

        } catch (IOException e) {
            log.error("main::Pipe disconnected2...", e);
        }
        //if came here return null
        return null;
    }

    /**
     * Can be called even if start never ran, since each resource is null-checked; the pipe field
     * is cleared so a later start opens it again.
     */
    public void close() {
        try {
            if (hmftpipe != null) {
                hmftpipe.close();
            }
        } catch (IOException e) {
            log.error("", e);
        }
        hmftpipe = null;
        try {
            if (future != null) {
                // Waits at most 15 seconds for the task; on timeout the task is cancelled with
                // interruption, and shutdownNow then runs regardless.
                future.get(15, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            log.info("hmftthread.join(); interrupted" + errinfo + e);
        } catch (ExecutionException ex) {
            log.error("", ex);
        } catch (TimeoutException ex) {
            log.error("", ex);
            future.cancel(true);
        }

        try {
            if (executor != null) {
                executor.shutdownNow();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Each configure method validates the drive letter through FormatUtils and replaces
     * preparedThread with a new command; "-1" runs with no search option.
     */
    public void configureRunOnlyFilesize(String driveLetter) {
        String validDriveLetter = FormatUtils.validateDriveLetter(driveLetter);
        preparedThread = new HmftRun("-1", validDriveLetter, this.hmftpipename, null, null);
    }

    public void configureRunFilesizeFilename(String driveLetter) {
        String validDriveLetter = FormatUtils.validateDriveLetter(driveLetter);
        preparedThread = new HmftRun("-2", validDriveLetter, this.hmftpipename, null, null);
    }

    public void configureRunFilesizeFilename(String driveLetter, String filterText) {
        String validDriveLetter = FormatUtils.validateDriveLetter(driveLetter);
        // The filter text is passed with "-a" and is wrapped in quotes by setSearchString.
        preparedThread = new HmftRun("-2", validDriveLetter, this.hmftpipename, "-a", filterText);
    }

    public void configureRunAll(String driveLetter) {
        String validDriveLetter = FormatUtils.validateDriveLetter(driveLetter);
        preparedThread = new HmftRun("-3", validDriveLetter, this.hmftpipename, null, null);
    }

    /**
     * Both flags choose "-c", only the name flag chooses "-a", and only the path flag chooses
     * "-b"; with neither flag this falls back to configureRunAll and searchText is ignored.
     */
    public void configureRunAllSearch(String driveLetter, boolean searchFilename, boolean searchFilePath, String searchText) {
        String searchOption = null;
        if (searchFilename == true && searchFilePath == true) {
            searchOption = "-c";
        } else if (searchFilename == true) {
            searchOption = "-a";
        } else if (searchFilePath == true) {
            searchOption = "-b";
        } else {
            configureRunAll(driveLetter);
            return;
        }

        String validDriveLetter = FormatUtils.validateDriveLetter(driveLetter);
        preparedThread = new HmftRun("-3", validDriveLetter, this.hmftpipename, searchOption, searchText);
    }

    /**
     * Callable run on the executor: launches the executable with the prepared arguments and drains
     * its merged output until the process closes it.
     */
    private class HmftRun implements Callable {

        String runOption, driveLetter, hmftPipeName, searchOption, searchString;
        String handleMftZeroSize;

        public HmftRun(String runOption, String driveLetter, String hmftPipeName,
                String searchOption, String searchString) {
            this.runOption = runOption;
            this.driveLetter = driveLetter;
            this.hmftPipeName = hmftPipeName;
            this.searchOption = searchOption;
            // Always passed as the last argument, so it is empty unless setHandleMftZeroSize(true)
            // was called.
            this.handleMftZeroSize = "";
            setSearchString(searchString);
        }

        /**
         * Only switches the option on; passing false leaves any earlier "-X" in place.
         */
        public final void setHandleMftZeroSize(boolean handleMftZeroSizeBool) {
            if (handleMftZeroSizeBool) {
                this.handleMftZeroSize = "-X";
            }
        }

        /**
         * Adds a quote on each side that lacks one, so abc becomes "abc" and "abc becomes "abc";
         * null means no search arguments are passed.
         */
        public final void setSearchString(String searchString) {
            if (searchString == null) {
                this.searchString = null;
                return;
            }

            //if they did not include quotes, we will include them
            if (searchString.startsWith("\"") == false) {
                searchString = "\"" + searchString;
            }

            if (searchString.endsWith("\"") == false) {
                searchString += "\"";
            }
            this.searchString = searchString;
        }

        @Override
        public Object call() {
            log.info("main::hmftthread:HMFT Thread starting - running with " + runOption + " " + driveLetter + " " + searchOption + " " + searchString + " " + this.handleMftZeroSize);
            long start = System.currentTimeMillis();

            //hmft to a pipe
            try {
                log.debug("Drive Letter--> " + this.driveLetter + "output file: " + hmftpipename);
                Process process = null;
                // Five arguments without a search string and seven with one; a search option with
                // null text is dropped as well.
                if (searchString == null) {
                    // The pipe argument reads the outer hmftpipename field at call time, not the
                    // hmftPipeName captured by the constructor.
                    process = new ProcessBuilder(hmftPath, runOption, driveLetter, hmftpipename, this.handleMftZeroSize).redirectErrorStream(true).start();
                } else {
                    process = new ProcessBuilder(hmftPath, runOption, driveLetter, hmftpipename, searchOption, searchString, this.handleMftZeroSize).redirectErrorStream(true).start();
                }

                log.debug("running with " + runOption + " " + driveLetter + " " + searchOption + " " + searchString + " " + this.handleMftZeroSize);
                // Error output is merged into this stream by redirectErrorStream, and reading it
                // to end of file keeps call running until the process ends.
                InputStream is = process.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;

                while ((line = br.readLine()) != null) {
                    log.debug("HMFT:" + line);
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }

                    // Set to true when the trimmed line contains any listed message; such lines go
                    // to stderr as "HMFT:" and are skipped.
                    boolean isNotInWhitelist = false;
                    for (String okayMessage : WHITELIST_OF_GOOD_MESSAGES) {
                        if (line.trim().contains(okayMessage.trim())) {
                            isNotInWhitelist = true;
                        }
                    }

                    if (isNotInWhitelist) {
                        System.err.println("HMFT: " + line);
                        continue;
                    } else {
                        // Any other non-empty line raises a critical "HMFT Error" event and is
                        // printed with the HMFTERROR prefix.
                        RockonTracker.addEvent(new Events("HMFT Error", "857822321", "critical", "HMFT Error: " + line));
                    }

                    System.err.println("HMFTERROR: " + line);
                }
            } catch (Exception e) {
                log.error("Exception in calling hmft", e);
            }

            log.debug("main::hmftthread:HMFT Thread exiting after " + (System.currentTimeMillis() - start) / 1000 + " seconds...");
            return null;
        }
    }

    /**
     * Matched as substrings after trimming, so any line containing one of these phrases counts as
     * normal output.
     */
    Set<String> WHITELIST_OF_GOOD_MESSAGES = Sets.newHashSet(
            "X mode on",
            "Extracting metadata from",
            "Output file:",
            "--- analysing",
            "--- writing"
    );

}
