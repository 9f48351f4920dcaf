package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.utils.OutputStreamConsumer;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.ExecuteWatchdog;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageResolver;

/**
 * This class provides the basic functionality for SCM providers with command line
 * tools access.
 */
public abstract class AbstractExeScmProvider extends AbstractScmProvider {

    private static final Logger logger = Logger.getLogger(AbstractExeScmProvider.class);

    /**
     * Matches the first dotted number of at least two parts, for example "2.7.1" taken from "git
     * version 2.7.1".
     */
    private static final Pattern versionPattern = Pattern.compile("(([0-9]+\\.)+[0-9]+)");

    /**
     * Returns a charset to decode command output.
     * @return a charset to decode
     */
    protected String getCharsetName() {
        return "UTF-8";
    }

    /**
     * Executes a command and waits for the exit of the process.
     * @param command a list, including the command and parameters
     * @param workingDirectory a working directory
     * @throws ScmException if the output indicates an error
     */
    public void execute(final List<String> command, final File workingDirectory) throws ScmException {
        execute(command, workingDirectory, null);
    }

    /**
     * Executes a command and waits for the exit of the process.
     * @param command a list, including the command and parameters
     * @param workingDirectory a working directory
     * @param consumer an optional <code>OutputStreamLineConsumer</code>
     * @throws ScmException if the output indicates an error
     */
    public void execute(final List<String> command, final File workingDirectory, final OutputStreamLineConsumer consumer) throws ScmException {
        execute(command, workingDirectory, consumer, true, null);
    }

    /**
     * Executes a command and waits for the exit of the process.
     * @param command a list, including the command and parameters
     * @param workingDirectory a working directory
     * @param consumer an optional <code>OutputStreamLineConsumer</code>
     * @param env an array of enviroment variables to pass, e.g. LC_ALL=C, etc.
     * @throws ScmException if the output indicates an error
     */
    public void execute(final List<String> command, final File workingDirectory, final OutputStreamLineConsumer consumer, final String[] env) throws ScmException {
        execute(command, workingDirectory, consumer, true, env);
    }

    /**
     * Executes a command and waits for the exit of the process.
     * @param throwExceptionWithoutErrorMessage whether a failure without error message throws too
     * @throws ScmException if the command fails
     */
    public void execute(final List<String> command, final File workingDirectory, final OutputStreamLineConsumer consumer, final boolean throwExceptionWithoutErrorMessage, final String[] env)
            throws ScmException {
        // A timeout of -1 turns off the watchdog.
        execute(command, workingDirectory, consumer, throwExceptionWithoutErrorMessage, env, -1, false, null, null);
    }

    /**
     * Executes a command and waits for the exit of the process.
     * @param timeOut - timeout for this command in milliseconds
     * @param hideWarning - log failures at INFO instead of WARN level
     * @throws ScmException if the command fails
     */
    public void execute(final List<String> command, File workingDirectory, final OutputStreamLineConsumer consumer, final boolean throwExceptionWithoutErrorMessage, final String[] env,
            final long timeOut, final boolean hideWarning, OutputStream outStream, ByteArrayOutputStream errorStream) throws ScmException {

        if (command == null || command.isEmpty()) {
            throw new IllegalArgumentException("command must be passed");
        }

        // A stderr buffer is always needed, because the error message is read from it after a
        // failed exit.
        if (errorStream == null) {
            errorStream = new ByteArrayOutputStream();
        }

        final String[] cmd = command.toArray(new String[0]);
        // Only the executable is resolved to a full path; the arguments are passed on as given.
        cmd[0] = ExePaths.search(cmd[0]);

        File output = null;
        File cvsPassFile = null;
        InputStream inputStream = null;
        try {

            // A line consumer takes priority over any outStream the caller supplied. With neither,
            // output goes to a temp file that is deleted in the finally block.
            if (consumer != null) {
                outStream = new OutputStreamConsumer(consumer, getCharsetName());
            } else if (outStream == null) {
                output = File.createTempFile("scmout", null);
                outStream = new BufferedOutputStream(new FileOutputStream(output));
            }

            final OutputStream stream = outStream;

            // the pump of the output stream closes it when done
            final PumpStreamHandler handler = new PumpStreamHandler(outStream, errorStream, inputStream) {
                @Override
                protected Thread createPump(final InputStream is, final OutputStream os) {
                    if (os == stream) {
                        return super.createPump(is, os, true);
                    }
                    return super.createPump(is, os);
                }
            };

            Execute exec;
            if (timeOut > 0) {
                exec = new Execute(handler, new ExecuteWatchdog(timeOut));
            } else {
                exec = new Execute(handler);
            }

            // If a file is passed, its parent directory is used. If no usable directory remains,
            // the process inherits the JVM's working directory.
            if (workingDirectory != null) {
                if (!workingDirectory.isDirectory()) {
                    // use the parent directory of a file
                    workingDirectory = workingDirectory.getParentFile();
                }
                if (workingDirectory != null && workingDirectory.isDirectory()) {
                    exec.setWorkingDirectory(workingDirectory);
                }
            }

            exec.setCommandline(cmd);

            if (env != null) {
                exec.setEnvironment(env);
            }
            // Subclass hook; it runs after the command line and environment are set, so it can
            // override either one.
            processExecute(exec);

            final String execString = "\"" + StringUtils.join(cmd, "\" \"") + "\"";
            logger.info("Executing: " + execString + (workingDirectory == null ? "" : " in working directory: " + workingDirectory));

            final int exitValue = exec.execute();
            if (Execute.isFailure(exitValue)) {
                final String errorMessage = checkErrorMessage(errorStream.toString(), outStream);
                // For Mercurial, exit code 1 with an empty error message is treated as success;
                // this matches "hg" returning 1 when there is nothing to do.
                if ("hg".equals(getScmType()) && exitValue == 1 && StringUtils.isBlank(errorMessage)) {
                    // Mercurial exit code 1 without error message is not treated as failure
                    logger.info("Hg exit code: " + exitValue);
                } else if (throwExceptionWithoutErrorMessage || StringUtils.isNotBlank(errorMessage)) {
                    if (!hideWarning) {
                        logger.warn("Exit: " + exitValue + ";" + errorMessage);
                    } else {
                        logger.info("Exit: " + exitValue + ";" + errorMessage);
                    }
                    throw new ScmException(errorMessage);
                } else {
                    logger.info("Exit: " + exitValue + ";" + errorMessage);
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Exit: successful");
                }
            }
        } catch (Throwable ex) {
            logger.warn(ex.getMessage(), ex);
            throw new ScmException(ex);
        } finally {
            if (cvsPassFile != null) {
                cvsPassFile.delete();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
            // The stream may already have been closed by the pump, so a second flush or close can
            // fail; that failure is only logged.
            if (outStream != null) {
                try {
                    outStream.flush();
                    outStream.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
            if (errorStream != null) {
                try {
                    errorStream.close();
                } catch (IOException ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
            if (output != null) {
                output.delete();
            }
        }
    }

    /**
     * Removes the header from diff output.
     * @param diff a diff output
     * @return a diff content without the header
     */
    protected String removeHeaderFromDiff(final String diff) {
        final StringBuilder builder = new StringBuilder();
        boolean inHeader = false;

        final BufferedReader reader = new BufferedReader(new StringReader(diff));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines from one starting with "diff" up to the next hunk line starting with "@"
                // are dropped. Hunk lines and the body are kept, and output always ends with "\n".
                if (line != null && line.startsWith("diff")) {
                    inHeader = true;
                    continue;
                }

                if (line != null && line.startsWith("@")) {
                    inHeader = false;
                } else if (inHeader) {
                    continue;
                }
                builder.append(line).append("\n");
            }
        } catch (IOException ex) {
            logger.warn(ex.getMessage(), ex);
        }
        return builder.toString();
    }

    /**
     * Subclass can initialize/configure the Executor here if necessary
     */
    protected void processExecute(final Execute exec) {
        // template method
    }

    /**
     * Subclass can do something with the error message, e.g. prepare it
     */
    protected String checkErrorMessage(final String errorMessage, final OutputStream outputStream) {
        // template method
        return errorMessage;
    }

    /**
     * Returns null when the detected version is at least requiredVersion, otherwise a message
     * saying the version is unreadable or too old.
     */
    protected MessageResolver isVersionSupported(final String requiredVersion, final String versionString) {
        Matcher m = versionPattern.matcher(StringUtils.defaultString(versionString));
        if (!m.find()) {
            return new MessageBuilder().code("scm.provider.can.not.determine.version").arg(versionString).build();
        }

        final String version = m.group(1);
        final ReleaseId requiredRelease = new ReleaseId(requiredVersion);
        final ReleaseId availableRelease = new ReleaseId(version);

        return availableRelease.compareTo(requiredRelease) >= 0
             ? null
             : new MessageBuilder().code("scm.provider.later.version.required").args(new Object[] {requiredVersion, versionString}).build();
    }

    /**
     * Calls ExePaths to search if the given SCM program is available on the system.
     */
    protected MessageResolver isExecutableAvailable(final String executable) {
        final String exec = ExePaths.search(executable);
        final File execFile = new File(exec);
        // Returns NOT_INSTALLED unless the resolved path is an existing regular file.
        return execFile.isFile() ? null : NOT_INSTALLED;
    }

}
