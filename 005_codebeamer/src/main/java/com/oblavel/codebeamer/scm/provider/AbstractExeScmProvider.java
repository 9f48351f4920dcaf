package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.Config;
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
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.tools.ant.filters.StringInputStream;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.ExecuteWatchdog;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageResolver;

/**
 * Abstract super class for all SCM providers that use external exe files.
 * - contains helpers to execute external processes
 * - check exe availability
 * - check exe version
 *
 * @param <Repo> the repository type
 */
public abstract class AbstractExeScmProvider<Repo extends ScmRepository> extends AbstractScmProvider<Repo> {

	private static final Logger logger = Logger.getLogger(AbstractExeScmProvider.class);

	/**
	 * Matches the first dotted number such as "2.17.1"; a bare "2" without a dot does not match.
	 */
	private static final Pattern versionPattern = Pattern.compile("(([0-9]+\\.)+[0-9]+)");
	
	private static final String SSHPASS_ENVIRONMENT_VARIABLE = "SSHPASS";

	private static final String USERNAME_PASSWORD_SEPARATOR = ":";

	public static class ExecuteParameter {

		private File workingDirectory;
		private OutputStreamLineConsumer consumer;
		/**
		 * When true, a failed exit throws even if stderr is empty; when false, such a failure is
		 * only logged at info level.
		 */
		private boolean throwExceptionWithoutErrorMessage = true;
		private String[] envs;
		/**
		 * Values of zero or less mean no watchdog, so the process may run without a time limit.
		 */
		private long timeOut = -1;
		private boolean hideWarning = false; //hides warning and sets error level as info message
		private String encoding;
		
		private InputStream inputStream;
		private OutputStream outStream;
		/**
		 * Collects stderr in memory; it is later read for logging and for the exception message.
		 */
		private ByteArrayOutputStream errorStream = new ByteArrayOutputStream(100);
		/**
		 * When true, close() flushes and closes the input, output and error streams, including any
		 * stream the caller supplied.
		 */
		private boolean closeStreams = true;	//flushes and closes streams by default on close
		private boolean closeWhenExhausted = true;	//automatically closes stream when all data are received

		public ExecuteParameter() {
			//default constructor
		}

		public OutputStreamLineConsumer getConsumer() {
			return consumer;
		}

		public ExecuteParameter(File workingDirectory, OutputStreamLineConsumer consumer) {
			setWorkingDirectory(workingDirectory).setConsumer(consumer);
		}

		public ExecuteParameter setWorkingDirectory(File workingDirectory) {
			this.workingDirectory = workingDirectory;
			return this;
		}

		public ExecuteParameter setConsumer(OutputStreamLineConsumer consumer) {
			this.consumer = consumer;
			return this;
		}

		public ExecuteParameter setThrowExceptionWithoutErrorMessage(boolean throwExceptionWithoutErrorMessage) {
			this.throwExceptionWithoutErrorMessage = throwExceptionWithoutErrorMessage;
			return this;
		}

		public ExecuteParameter setEnvs(String[] envs) {
			this.envs = envs;
			return this;
		}
		
		public ExecuteParameter setTimeOut(long timeOut) {
			this.timeOut = timeOut;
			return this;
		}

		public ExecuteParameter setHideWarning(boolean hideWarning) {
			this.hideWarning = hideWarning;
			return this;
		}

		public OutputStream getOutStream() {
			return outStream;
		}

		public ExecuteParameter setOutStream(OutputStream outStream) {
			this.outStream = outStream;
			return this;
		}

		public ByteArrayOutputStream getErrorStream() {
			return errorStream;
		}

		public ExecuteParameter setErrorStream(ByteArrayOutputStream errorStream) {
			this.errorStream = errorStream;
			return this;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public ExecuteParameter setInputStream(InputStream inputStream) {
			this.inputStream = inputStream;
			return this;
		}

		public ExecuteParameter setInputStream(String input) {
			return setInputStream(new StringInputStream(input));
		}

		public boolean isCloseStreams() {
			return closeStreams;
		}

		public ExecuteParameter setCloseStreams(boolean closeStreams) {
			this.closeStreams = closeStreams;
			return this;
		}

		public boolean isCloseWhenExhausted() {
			return closeWhenExhausted;
		}

		public ExecuteParameter setCloseWhenExhausted(boolean closeWhenExhausted) {
			this.closeWhenExhausted = closeWhenExhausted;
			return this;
		}

		/**
		 * Called in execute's finally block after every run, whether it succeeded or failed.
		 */
		public void close() {
			if (isCloseStreams()) {
		        closeStreams();
			}
		}

		public void closeStreams() {
            closeStream(inputStream);
            closeStream(outStream);
            closeStream(errorStream);
        }

		protected void closeStream(OutputStream stream) {
			try {
				if (stream != null) {
	            	stream.flush();
            		stream.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}

		protected void closeStream(InputStream stream) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

		public String getEncoding() {
			return encoding;
		}

		public void setEncoding(String encoding) {
			this.encoding = encoding;
		}		
	}

	/**
	 * Executes the given command in the given working directory.
	 * 
	 * @param command
	 * @param workingDirectory
	 * @throws ScmException
	 */
	public void execute(List<String> command, File workingDirectory) throws ScmException {
		execute(command, new ExecuteParameter(workingDirectory, null));
	}

	public void execute(List<String> command, File workingDirectory, OutputStreamLineConsumer consumer) throws ScmException {
		execute(command, new ExecuteParameter(workingDirectory, consumer));
	}

	/**
	 * Executes the given command with the given parameters.
	 * 
	 * @param command
	 *            the command and arguments to execute on the SCM
	 * @param parameters
	 *            working directory, output consumer, streams, environment variables and other execution options
	 * @return the output consumer of the parameters
	 * @throws ScmException
	 */
	public OutputStreamLineConsumer execute(List<String> command, ExecuteParameter parameters) throws ScmException {

		// A null argument gets default parameters, with no working directory and no consumer.
		if (parameters == null) {
			parameters = new ExecuteParameter();
		}

		File workingDirectory = parameters.workingDirectory;
		if (command != null && !command.isEmpty()) {
			if(parameters.errorStream == null){
				parameters.errorStream = new ByteArrayOutputStream();
			}
						
			String[] cmd = command.toArray(new String[0]);
			String baseCmd = cmd[0];
			
			// find the executable in the configured paths
			baseCmd = ExePaths.search(baseCmd);
			cmd[0] = baseCmd;
	
			// temporary file for the output if there is no consumer or output stream
			File output = null;
			
			// A non-empty encoding in the parameters overrides the provider's charset, but only
			// for the consumer's decoding; stderr is always decoded with getCharsetName().
			String charset = getCharsetName();
			if (StringUtils.isNotEmpty(parameters.getEncoding())) {
				charset = parameters.getEncoding();
			}
	
			// pipe the output to the consumer if any
			try {
				// A consumer takes precedence and replaces any outStream the caller set. With
				// neither, output goes to a temp file that is deleted afterwards.
				if (parameters.consumer != null) {
					parameters.outStream = new OutputStreamConsumer(parameters.consumer, charset);
				} else if (parameters.outStream == null) {
					output = File.createTempFile("scmout", null);
					parameters.outStream = new BufferedOutputStream(new FileOutputStream(output));
				}
	
				final ExecuteParameter params = parameters;
	
				// The pump handling stdout is told apart by identity with this stream, so
				// closeWhenExhausted applies only to stdout.
				final OutputStream outputStream = parameters.outStream;	//keep reference to outStream, as it might change parameters.outStream next
				// Exe command
				PumpStreamHandler handler = new PumpStreamHandler(parameters.outStream, parameters.errorStream, parameters.inputStream) {
					@Override
					protected Thread createPump(InputStream is, OutputStream os) {
						if(os == outputStream){
							return super.createPump(is, os, params.closeWhenExhausted);
						}else{
							return super.createPump(is, os);
						}
					}
				};
	
				// create process executor
				Execute exec = null;
				if(parameters.timeOut>0){
					exec = new Execute(handler, new ExecuteWatchdog(parameters.timeOut));
				}else{
					exec = new Execute(handler);
				}
	
				// use the parent directory if the working directory is not a directory
				if (workingDirectory != null) {
					// A path to a file runs the command in that file's parent directory; if no
					// directory is found, the current process directory is used.
					if (!workingDirectory.isDirectory()) {
						workingDirectory = workingDirectory.getParentFile();
					}
					if (workingDirectory != null && workingDirectory.isDirectory()) {
						exec.setWorkingDirectory(workingDirectory);
					}
				}
	
				// set the environment and the arguments
				exec.setCommandline(cmd);
				if (parameters.envs != null) {
					exec.setEnvironment(parameters.envs);
				}
	
				// Hook for subclasses to adjust the executor before it runs.
				processExecute(exec);
	
				String execString = "\"" + StringUtils.join(cmd, "\" \"") + "\"";
				// URL passwords in the command line are masked before logging.
				logger.info("Executing: " + hidePasswordInUrlInText(execString) + (workingDirectory == null ? "" :  " in working directory: " + workingDirectory));
	
				// execute the command
				int exitValue = exec.execute();
	
				if (logger.isDebugEnabled()) {
					logger.debug("stderr:<" + getStdErr(parameters) + ">");
				}
	
				if (Execute.isFailure(exitValue)) {	//fails
					String errorMessage = checkErrorMessage(getStdErr(parameters), outputStream);
					String exitMsg = "Exit: " + exitValue + ";" + errorMessage;
					// For hg, exit code 1 with a blank error message counts as success.
					if("hg".equals(getScmType()) && exitValue==1 && StringUtils.isBlank(errorMessage)){	//hg exit code 1 without error message is not treated as failure
						logger.info("Hg exit code: " + exitValue);
					}else{
						// A failure with a non-blank error message always throws;
						// throwExceptionWithoutErrorMessage decides only the blank case.
						if (parameters.throwExceptionWithoutErrorMessage || StringUtils.isNotBlank(errorMessage)) {	//throws
							//logging should be above the exception throwing!
							if (!parameters.hideWarning) {
								logger.warn(exitMsg);
							} else {
								logger.info(exitMsg);
							}

							throw new ScmException(errorMessage);
						} else {
							logger.info(exitMsg);
						}
					}
				} else if (logger.isDebugEnabled()) {
					logger.debug("Exit: successful, stderr:<" + getStdErr(parameters) + ">");
				}
			} catch (Throwable ex) {
	            logger.warn(ex.getMessage(), ex);
	            logger.warn("stderr:<" + getStdErr(parameters) + ">");
	            throw new ScmException(ex);
	        } finally {
                try {
                	parameters.close();
                } catch (Exception e) {
                	logger.error(e.getMessage(), e);
                }
                
				if (output != null) {
					output.delete();
				}
			}
			// Returns null when no consumer was given, even if the output went to a stream.
			return parameters.consumer;
		} else {
			throw new IllegalArgumentException("command must be passed");
		}
	}
	
	/**
	 * Hide password from the given text.
	 * 
	 * @param text string that may contain a password.
	 * @return modified text that contains the original text but with the password
	 * in the URLs hidden.
	 */
	private String hidePasswordInUrlInText(String text) {
		String newText = text;
		// Finds scheme URLs up to the next space or newline, and each one is masked in place.
		Matcher matcher = Pattern.compile("[a-z]+:\\/\\/[^ \n]*").matcher(text);
		
		while (matcher.find()) {
			String url = matcher.group();
			newText = StringUtils.replace(newText, url, hidePasswordInUrl(url));
		}
		return newText;
	}

	/**
	 * @param urlString URL with parameters.
	 * @return the same URL, but with the password part masked by {@code *} characters.
	 */
	private String hidePasswordInUrl(String urlString) {
		String newUrl = urlString;
		
		try {
			URL url = new URL(urlString);
			String userInfo = url.getUserInfo(); // username:password
			// Masks only the part after the first ':' in the user info, keeping its length:
			// "bob:secret" becomes "bob:******". User info without a ':' is left unchanged.
			String password = StringUtils.substringAfter(userInfo, ":");
			if (StringUtils.isNotEmpty(password)) {
				int passwordLength = password.length();
				String newUserInfo = StringUtils.join(new Object[] {StringUtils.substringBefore(userInfo, ":"), ":", StringUtils.repeat("*", passwordLength)});
				
				// hide password from log
				newUrl = StringUtils.replace(urlString, userInfo, newUserInfo);
			}	
		} catch (Exception e) {
			// in case of error, we just keep the URL as is.
		}
		
		return newUrl;
	}

	private String getStdErr(ExecuteParameter parameters) throws ScmException {
		if (parameters!=null && parameters.errorStream!=null) {
			try {
				return hidePasswordInUrlInText(parameters.errorStream.toString(getCharsetName()));
			} catch (UnsupportedEncodingException ex) {
				throw new ScmException(ex.getMessage(), ex);
			}
			
		}
		else {
			return "";
		}
	}

	/** 
	 * Simple method to remove the header from a unified diff. The header lines are
	 * the ones starting with "diff ..." and followed by "+++ " and "--- " lines until a 
	 * following "@@ ..." line when the diff hunk starts.
	 * @param diff
	 * @return the given diff string without the header of the unified diff format.
	 */
	protected String removeHeaderFromDiff(String diff) {
		StringBuilder builder = new StringBuilder();
		boolean inHeader = false;
		
		BufferedReader reader = new BufferedReader(new StringReader(diff));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// A line starting with "diff" opens a header; the header lasts until the next line
				// starting with '@', and text before the first "diff" is kept.
				if (line != null && line.startsWith("diff")) {
					inHeader = true;
					continue;
				}
				if (line != null && line.startsWith("@")) {
					inHeader = false;
				} else if (inHeader) {
					// skip header lines
					continue;
				}
				builder.append(line).append("\n");
			}
		}
		catch (IOException ex) {
			logger.warn(ex.getMessage(), ex);
		}

		return builder.toString();
	}

	/**
	 * Additional processing of the Execute command.
	 * @param exec the process executor before it is run
	 */
	protected void processExecute(Execute exec) {
		// nothing to do here, just return
	}

	/**
	 * Hook to filter or replace the error message of a failed execution.
	 * @param errorMessage the error output of the process
	 * @param outputStream the output stream of the process
	 * @return the error message to use, by default the given one unchanged
	 */
	protected String checkErrorMessage(String errorMessage, OutputStream outputStream) {
		return errorMessage;
	}

	/**
	 * Check if the given executable is available and has at least a given version number.
	 * @param executable name of the executable that can be in system PATH
	 * @param requiredVersion the minimum supported version
	 * @return a message to display if not OK, otherwise null.
	 */
	protected MessageResolver isAvailableAndVersionSupported(String executable, String requiredVersion) {
		MessageResolver msg = isExecutableAvailable(executable);
		if (msg != null) {
			return msg;
		} else {
			try {
				String version = getExecutableVersion();
				return isVersionSupported(requiredVersion, version);
			} catch (ScmException ex) {
				return new MessageBuilder().code("scm.provider.can.not.determine.version").arg(ex.getMessage()).build();
			}
		}
	}

	/**
	 * Determine the executable version of the SCM. The implementation should determine the version of the command line tool.
	 * @return the version string of the command line tool.
	 */
	protected abstract String getExecutableVersion() throws ScmException;
	
	/**
	 * Verify if the version of the SCM is above (at least) the given one or not. The version number should contain 
	 * the major and minor versions split by dots.
	 * @param requiredVersion usually the minimum supported version.
	 * @return a message resolver with the error to display or null if the version is OK.
	 */
	protected MessageResolver isVersionSupported(String requiredVersion, String versionString) {
		if (logger.isDebugEnabled()) {
			logger.debug("Checking if the version of the executable is supported, requiredVersion:" + requiredVersion + ", version:" + versionString);
		}

		// if there is no requirement
		if (StringUtils.isBlank(requiredVersion)) {
			return null;
		}
		
		// find the first dotted version number in the version string
		Matcher m = versionPattern.matcher(StringUtils.defaultString(versionString));
		if (!m.find()) {
			return new MessageBuilder().code("scm.provider.can.not.determine.version").arg(versionString).build();
		}
		
		String version = m.group(1);
		ReleaseId requiredRelease = new ReleaseId(requiredVersion);
		ReleaseId availableRelease = new ReleaseId(version);
	
		if(availableRelease.compareTo(requiredRelease) >= 0) {
			return null;
		} else {
			// The message shows the full version string, not only the number matched from it.
			return new MessageBuilder().code("scm.provider.later.version.required").args(requiredVersion, versionString).build();
		}
	}

	/**
	 * Verify if the executable can be found in PATH of the system.
	 * @return a localized message to display if the executable can not be found or null if it could be found.
	 */
	protected MessageResolver isExecutableAvailable(String executable) {
		String exec = ExePaths.search(executable);
		if (logger.isDebugEnabled()) {
			logger.debug("Checking if executable is available:" + executable + ", found path:" + exec);
		}
		
        File execFile = new File(exec);
        // Only an existing regular file counts as available; whatever search returns is checked
        // here.
        if (!execFile.isFile()) {
            return NOT_INSTALLED;
        }
        
        return null;
	}

	/**
	 * Execute the given command through the configured sshpass command, passing the password in an environment
	 * variable. Nothing is executed if no sshpass command is configured or the password is blank.
	 *
	 * @param cmd
	 * @param workingDirectory
	 * @param consumer
	 * @param password
	 * @throws ScmException
	 */
	protected void executeWithSshPass(List<String> cmd, File workingDirectory, OutputStreamLineConsumer consumer, String password) throws ScmException {
		List<String> sshpassCommand = Config.getSshpassCommand();
		
		// When no sshpass command is configured or the password is blank, nothing runs and no
		// error is raised.
		if (CollectionUtils.isNotEmpty(sshpassCommand) && StringUtils.isNotBlank(password)) {
			List<String> sCmd = new ArrayList<String>(sshpassCommand);
			sCmd.addAll(cmd);
			
			// The password is passed in the SSHPASS environment variable rather than on the
			// command line, so it does not appear in the logged command.
			String env[] = new String[] { SSHPASS_ENVIRONMENT_VARIABLE + "=" + password };
			execute(sCmd, new ExecuteParameter(workingDirectory, consumer).setEnvs(env));
		}
	}
}
