package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.utils.OutputStreamConsumer;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Scanner;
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
 * Base class for providers that drive an external SCM command-line tool through an Ant Execute.
 */
public abstract class AbstractExeScmProvider extends AbstractScmProvider {

    private static final Logger logger = Logger.getLogger(AbstractExeScmProvider.class);

    private static final Pattern versionPattern = Pattern.compile("(([0-9]+\\.)+[0-9]+)");

    /**
     * <p>Returns the charset used to decode the command output.</p>
     *
     * @return a {@link java.lang.String} object.
     */
    protected String getCharsetName() {
        return "UTF-8";
    }

    public void execute(List<String> command, File workingDirectory) throws ScmException {
        execute(command, workingDirectory, null);
    }

    public void execute(List<String> command, File workingDirectory, OutputStreamLineConsumer consumer) throws ScmException {
        execute(command, workingDirectory, consumer, true, null);
    }

    public void execute(List<String> command, File workingDirectory, OutputStreamLineConsumer consumer, String[] env)
            throws ScmException {
        execute(command, workingDirectory, consumer, true, env);
    }

    public void execute(List<String> command, File workingDirectory, OutputStreamLineConsumer consumer,
            boolean throwExceptionWithoutErrorMessage, String[] env) throws ScmException {
        execute(command, workingDirectory, consumer, throwExceptionWithoutErrorMessage, env, -1, false, null, null);
    }

    /**
     * Executes the commands. The output is either sent to the consumer or to the given output stream.
     *
     * @param command the command with arguments.
     * @param workingDirectory working directory for the command invocation.
     * @param consumer optional. The command output is sent to this consumer, if there is any.
     * @param throwExceptionWithoutErrorMessage if set to false, an exception is only thrown when there is an error message.
     * @param env environment variables. Can be null.
     * @param timeOutInMillisecond the time out in millisecond. -1 means no timeout.
     * @param hideWarning hide warning logs during errors
     * @param outStream optional. The command output is sent to this stream, if there is any. If specified, will be closed when finished.
     * @param errorStream optional. The command error output is sent to this stream, if there is any. If specified, will be closed when finished.
     * @throws com.oblavel.codebeamer.scm.ScmException if there is a problem with the scm operation.
     */
    public void execute(List<String> command, File workingDirectory, OutputStreamLineConsumer consumer, boolean throwExceptionWithoutErrorMessage, String[] env,
            long timeOutInMillisecond, boolean hideWarning, OutputStream outStream, ByteArrayOutputStream errorStream) throws ScmException {
        // cmd[0] is resolved through ExePaths, so the command needs at least the executable.
        if (command == null || command.isEmpty()) {
            throw new IllegalArgumentException("command must be passed");
        }

        if (errorStream == null) {
            // we always want to access the error stream in order to log the errors
            errorStream = new ByteArrayOutputStream();
        }

        String[] cmd = command.toArray(new String[0]);
        cmd[0] = ExePaths.search(cmd[0]);

        File output = null;
        File cvsPassFile = null;
        InputStream inputStream = null;

        try {
            // A consumer takes precedence over outStream. Without either, output goes to a temp
            // file that is deleted in finally, so the output is discarded.
            if (consumer != null) {
                outStream = new OutputStreamConsumer(consumer, getCharsetName());
            } else if (outStream == null) {
                output = File.createTempFile("scmout", null);
                outStream = new BufferedOutputStream(new FileOutputStream(output));
            }

            final OutputStream stream = outStream;
            // Only the stdout pump is created with the close-when-done flag, so the output stream
            // is closed as soon as the process ends. The error buffer stays open so that it can be
            // read afterwards.
            PumpStreamHandler handler = new PumpStreamHandler(outStream, errorStream, inputStream) {
                @Override
                protected Thread createPump(InputStream is, OutputStream os) {
                    if (os == stream) {
                        return super.createPump(is, os, true);
                    }
                    return super.createPump(is, os);
                }
            };

            Execute exec = null;
            // A timeout of zero or less means no watchdog.
            if (timeOutInMillisecond > 0)
                exec = new Execute(handler, new ExecuteWatchdog(timeOutInMillisecond));
            else
                exec = new Execute(handler);

            if (workingDirectory != null) {
                // A file path stands for its parent directory. If that still is not a directory,
                // the process inherits the current directory.
                if (!workingDirectory.isDirectory()) {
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

            processExecute(exec);

            final String execString = "\"" + StringUtils.join(cmd, "\" \"") + "\"";
            logger.info("Executing: " + execString + (workingDirectory == null ? "" : " in working directory: " + workingDirectory));
            int exitValue = exec.execute();

            if (Execute.isFailure(exitValue)) {
                final String errorMessage = checkErrorMessage(errorStream.toString(), stream);

                // Mercurial uses exit code 1 for results such as "nothing found", so exit 1 with
                // an empty error text is not treated as a failure.
                if ("hg".equals(getScmType()) && exitValue == 1 && StringUtils.isBlank(errorMessage)) {
                    logger.info("Hg exit code: " + exitValue);
                } else if (throwExceptionWithoutErrorMessage || StringUtils.isNotBlank(errorMessage)) {
                    if (!hideWarning) {
                        logger.warn("Exit: " + exitValue + ";" + errorMessage);
                    } else {
                        logger.info("Exit: " + exitValue + ";" + errorMessage);
                    }
                    throw new ScmException(errorMessage);
                }
                logger.info("Exit: " + exitValue + ";" + errorMessage);
            } else if (logger.isDebugEnabled()) {
                logger.debug("Exit: successful");
            }
        } catch (Throwable ex) {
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
            // The output stream is closed here even when the caller passed it in, as the method's
            // contract states.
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
     * Drops the header lines of each file diff, from a "diff" line up to its first "@" hunk line.
     * Hunk lines and everything after them are kept, each ending in "\n".
     */
    protected String removeHeaderFromDiff(String diff) {
        StringBuilder builder = new StringBuilder();
        boolean inHeader = false;

        Scanner sc = new Scanner(diff);
        while (sc.hasNextLine()) {
            String line = sc.nextLine();
            if (line != null && line.startsWith("diff")) {
                inHeader = true;
                continue;
            } else if (line != null && line.startsWith("@")) {
                inHeader = false;
            } else if (inHeader) {
                continue;
            }
            builder.append(line).append("\n");
        }

        return builder.toString();
    }

    /**
     * Called in execute() before the command is run. Override to
     * modify state of the Execute object. Default implementation does nothing.
     *
     * @param exec instance of the Execute class
     */
    protected void processExecute(Execute exec) {
        // do nothing
    }

    /**
     * Called in execute after an failed execution. Override to check extract a
     * message from the standard error stream. Default implementation does not
     * perform any processing and simply returns the input parameter.
     *
     * @param errorMessage output from standard error stream
     * @param outputStream output from standard output stream
     * @return String containing error message, possibly massaged
     */
    protected String checkErrorMessage(String errorMessage, OutputStream outputStream) {
        // do nothing
        return errorMessage;
    }

    /**
     * Check that the version of an executable is sufficient.
     *
     * @param requiredVersion the required version
     * @param versionString the version information
     * @return error message or null
     */
    protected MessageResolver isVersionSupported(String requiredVersion, String versionString) {
        // Compares the first dotted number in the version text, e.g. "git version 2.39.1" gives
        // "2.39.1". Text without a dot in its number does not match.
        final Matcher m = versionPattern.matcher(StringUtils.defaultString(versionString));
        if (!m.find()) {
            return new MessageBuilder().code("scm.provider.can.not.determine.version").arg(versionString).build();
        }

        final String version = m.group(1);

        final ReleaseId requiredRelease = new ReleaseId(requiredVersion);
        final ReleaseId availableRelease = new ReleaseId(version);
        if (availableRelease.compareTo(requiredRelease) >= 0) {
            return null;
        }

        return new MessageBuilder()
            .code("scm.provider.later.version.required")
            .args(new Object[] { requiredVersion, versionString})
            .build();
    }

    /**
     * Check that the executable is available.
     *
     * @param executable executable name without path
     * @return error message or null
     */
    protected MessageResolver isExecutableAvailable(String executable) {
        // The executable counts as available only if the resolved path names an existing regular
        // file.
        final String exec = ExePaths.search(executable);
        final File execFile = new File(exec);
        if (execFile.isFile()) {
            return null;
        }

        return NOT_INSTALLED;
    }
}
