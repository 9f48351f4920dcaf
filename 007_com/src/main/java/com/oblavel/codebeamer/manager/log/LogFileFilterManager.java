/*
 * Streams only the lines of one log file that carry a given request id, by running grep (or
 * findstr on Windows) over that file. The shorter constructors take the directory from CBPaths'
 * log dir as an absolute path, and the first also defaults the file name to "cb.txt".
 * filterByRequestId first checks that the file exists. It then runs the command from getCommand in
 * the log directory, writes its output straight to the caller's stream, and raises exit code 2 as
 * an error.
 */
package com.oblavel.codebeamer.manager.log;

import com.google.common.collect.Lists;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.command.OutputStreamCommandExecutor;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class LogFileFilterManager {

    private static final Logger logger = Logger.getLogger(LogFileFilterManager.class);

    /** The directory where the log file is */
    private Path logFileDirectory;

    /** The log file name */
    private String logFileName;

    /** The timeout */
    private int timeoutSeconds = 30;

    public LogFileFilterManager (int timeoutSeconds) {
        this(getLogFilePath(CBPaths.getInstance().getLogDir()), "cb.txt", timeoutSeconds);
    }

    public LogFileFilterManager (String logFileName, int timeoutSeconds) {
        this(getLogFilePath(CBPaths.getInstance().getLogDir()), logFileName, timeoutSeconds);
    }

    public LogFileFilterManager (Path logFileDirectory, String logFileName, int timeoutSeconds) {
        this.logFileDirectory = logFileDirectory;
        this.logFileName = logFileName;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * The caller owns outputStream: this method flushes it but never closes it. Only exit code 2
     * throws. Any other code, such as grep's 1 for no matching lines, returns normally with
     * whatever output was written.
     */
    public void filterByRequestId(Long requestId, OutputStream outputStream) throws Exception {
        OutputStreamCommandExecutor commandExecutor = new OutputStreamCommandExecutor ();

        File logFile = new File(logFileDirectory.toFile(), logFileName);
        if (!logFile.exists()) {
            throw new IllegalArgumentException("File cannot be found: " + logFile.getPath());
        }

        commandExecutor.execCommand(getCommand(requestId), logFileDirectory.toFile(), timeoutSeconds, outputStream);
        outputStream.flush();

        if (commandExecutor.getExitCode() == 2) {
            logger.warn("Process exit value: " + commandExecutor.getExitCode());
            logger.error("'" + getCommand(requestId) + "'command cannot be executed: " + commandExecutor.getErr());
            throw new IllegalArgumentException("Command cannot be executed due to " + commandExecutor.getErr());
        }
    }

    /**
     * The file name is passed as a relative path, so it only resolves because the command runs
     * with logFileDirectory as its working directory. A null requestId puts the text "null" into
     * the pattern.
     */
    private List<String> getCommand(Long requestId) {
        return Lists.newArrayList(SystemUtils.IS_OS_WINDOWS ? "findstr" : "grep",
                "{Req#," + requestId + "}",
                this.logFileName);
    }

    private static Path getLogFilePath(File logDir) {
        return Paths.get(logDir.getAbsolutePath());
    }
}
