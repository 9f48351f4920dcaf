/*
 * Serves SCM requests over HTTP by running an external command in the manner of a CGI gateway.
 * service checks the HTTP method and user agent, authenticates, binds the user's session cache and
 * licenses for the request, checks repository access, then builds a CGI-style environment and a
 * command line through subclass hooks and hands both to executeCommand. executeCommand spools the
 * request body to a temp file, parses push properties from it and, for pushes, checks branch and
 * tag permissions before running the command with the body as stdin. The command's stdout is split
 * into response headers and a raw body, and after a successful push the subclass's callScmClient
 * is invoked.
 */
package com.oblavel.codebeamer.scm;

import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.controller.support.monitoring.provider.command.CommandAggregatedInfoProvider;
import com.oblavel.codebeamer.controller.support.monitoring.provider.command.CommandInfoDto;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.security.AccessLogFilter;
import com.oblavel.codebeamer.servlet.AbstractAuthenticationServlet;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.CharUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.ExecuteWatchdog;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Generic servlet to handle where SCM servers need to execute a client to access the repositories.<br>
 * <p>
 * The environment is the same as CGI defines it.
 */
abstract class AbstractScmServlet<T extends PushProperty> extends AbstractAuthenticationServlet {

	private static final Logger logger = Logger.getLogger(AbstractScmServlet.class);

	/**
	 * Used both to keep this header out of the command's environment and to detect a
	 * gzip-compressed request body in executeCommand.
	 */
	private static final String CONTENT_ENCODING = "content-encoding";

	@Autowired
	protected CBPaths cbPaths;

	@Autowired
	protected UserManager userManager;

	@Autowired
	protected ScmRepositoryManager scmRepositoryManager;

	@Autowired
	private CommandAggregatedInfoProvider commandAggregatedInfoProvider;

	/** Timeout to execute the command in milliseconds */
	private long timeoutInSeconds = -1;

	/**
	 * Classifies a request by the access the repository needs; the first constructor argument
	 * decides whether isAccessGranted asks for push or clone permission, and only PUSH triggers
	 * the branch checks and post-processing in executeCommand.
	 */
	enum RequestAccess {
		PRE_FETCH(false, true), PRE_PUSH(true, true), FETCH(false, false), PUSH(true, false), GET_REFS(false, true), UNKNOWN(false, false);

		private boolean needsWriteAccess = true;

		RequestAccess(boolean needsWriteAccess, boolean needsPermissionCheck) {
			this.needsWriteAccess = needsWriteAccess;
		}

		public boolean isNeedsWriteAccess() {
			return needsWriteAccess;
		}

		public boolean isNeedsPermissionCheck() {
			return true;
		}

		public void setNeedsPermissionCheck(boolean needsPermissionCheck) {
		}
	}

	/** Http headers which can not go down to the SCM command */
	private Set<String> httpHeadersNotToProvide = new CaseInsensitiveHashSet();

	/** HTTP Methods not allowed */
	private Set<String> notAllowedMethod = new CaseInsensitiveHashSet();

	/** Does the SCM repository need read or write access? */
	abstract RequestAccess getRequestAccess(final HttpServletRequest request);

	/** Get the name */
	abstract String getRepositoryType();

	/**
	 * Returns the command line for the SCM client; it receives the environment built by setupEnv
	 * before that environment is given to the process, and executeCommand runs the returned list
	 * as it is.
	 */
	abstract List<String> buildCommand(final Map<String, String> env);

	/**
	 * Parses the spooled request body into per-ref push properties; getPushProperties calls it
	 * only for a non-empty file and turns an IOException into a null result.
	 */
	abstract List<? extends T> extractPushProperties(File data, String repositoryName) throws IOException;

	/**
	 * Invoked from postProcessing after a successful PUSH; any Throwable it throws is logged and
	 * swallowed because the response has already been written.
	 */
	abstract void callScmClient(HttpServletRequest request, UserDto user, List<? extends T> pushProperties, String repositoryName);

	/**
	 * A false result makes service answer 405 before authentication.
	 */
	abstract boolean isUserAgentSupported(HttpServletRequest request);

    @Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Credentials stay out of the command's environment; content-encoding is dropped because
		// executeCommand gives the command an already decompressed body.
		httpHeadersNotToProvide.add("authorization");
		httpHeadersNotToProvide.add(CONTENT_ENCODING);
		// isMethodNotAllowed rejects these methods with 405 in service before any authentication.
		notAllowedMethod.add("PROPFIND");
		notAllowedMethod.add("HEAD");
		try {
			// The init parameter is read as seconds and stored multiplied by 1000, so timeout=30
			// gives 30000 ms for the watchdog; a missing or non-numeric value makes parseLong
			// throw and leaves -1, which means no watchdog.
			timeoutInSeconds = Long.parseLong(StringUtils.trimToNull(config.getInitParameter("timeout"))) * 1000;
		} catch (Exception ex) {
			//Do nothing
		}
	}

	/** If trace logging is enabled print requests details */
	private void logRequestDetails(HttpServletRequest request) {
		if (logger.isTraceEnabled()) {
			final String headerLines = AccessLogFilter.logRequestParameters(request);
			logger.trace(headerLines);
		}
	}

	/**
	 * Extract the repository name/path from the URL
	 */
	protected String getRepositoryName(final HttpServletRequest request) {
		// For pathInfo "/repo.git/info/refs" the text between the first two slashes gives
		// "repo.git"; for "/repo.git" there is no second slash, so the fallback drops the leading
		// slash and also yields "repo.git". A null pathInfo yields null.
		String pathInfo = request.getPathInfo();

		// First try to figure out if this was called from http(s)://host:port/repository.git/gitserver
		String name = StringUtils.substringBetween(pathInfo, "/", "/");
		if (name == null) {
			// Else called with this URL: http(s)://host:port/repository.git/
			name = StringUtils.substring(pathInfo, 1);
		}
		return StringUtils.trim(name);
	}

	/**
	 * Is the user working on this the repository granted access?
	 * @return true if access granted
	 */
	protected boolean isAccessGranted(final HttpServletRequest request, final HttpServletResponse response, final UserDto user, final String repositoryName, final RequestAccess access) throws IOException {
		boolean hasAccess = false;

		ScmRepositoryDto repository = findRepositoryDto(user, repositoryName);
		if (repository != null) {
			// Read requests are open on public-read repositories, and write requests on
			// repositories whose commits need no role; only otherwise is the user's push or clone
			// permission checked. An unknown repository (null from findRepositoryDto) leaves
			// access denied.
			hasAccess = (repository.isPublicRead() && !access.isNeedsWriteAccess()) || (!repository.isCommitNeedsRole() && access.isNeedsWriteAccess());
			if (!hasAccess) {
				ScmRepositoryPermission permission = access.isNeedsWriteAccess() ? ScmRepositoryPermission.scm_repository_push : ScmRepositoryPermission.scm_repository_clone;
				hasAccess = scmRepositoryManager.hasUserPermission(user, repository, new EntityPermission[] {permission});
			}
		}

		// The same message goes to the log and, on denial, into the 403 response, so it names the
		// user, access kind and repository.
		final String msg = "User " + user + " is " + (hasAccess ? "" : "not ") + "granted access: " + access + " on (" + getRepositoryType() + ") repository: " + repositoryName + " request length: "
				+ request.getContentLength();

		logger.info(msg);
		if (!hasAccess) {
			// Callers must stop on false: the error response has already been sent here.
			response.sendError(HttpServletResponse.SC_FORBIDDEN, msg);
		}
		return hasAccess;
	}

	/**
	 * Find the repository by type and name
	 */
	protected ScmRepositoryDto findRepositoryDto(final UserDto user, final String repositoryName) {
		// The lookup is scoped to this servlet's repository type, so the same name under another
		// SCM type is not found.
		return scmRepositoryManager.findByTypeAndName(user, getRepositoryType(), repositoryName);
	}

	/**
	 * Create command's environment<br>
	 *
	 */
	protected Map<String, String> setupEnv(final HttpServletRequest request, final UserDto user, String pathInfo) {
		// Builds the CGI/1.1 variables for the SCM command; most absent request values are mapped
		// to empty strings by defaultString.
		final Map<String, String> env = new HashMap<String, String>();

		if (StringUtils.isNotBlank(pathInfo)) {
			env.put("PATH_INFO", pathInfo);
		}

		env.put("SERVER_SOFTWARE", StringUtils.defaultString(getServletContext().getServerInfo()));

		env.put("SERVER_NAME", StringUtils.defaultString(request.getServerName()));
		env.put("SERVER_PROTOCOL", StringUtils.defaultString(request.getProtocol()));
		int port = request.getServerPort();
		// A port of 0 is reported as -1.
		Integer iPort = (port == 0 ? -1 : port);
		env.put("SERVER_PORT", iPort.toString());
		// Falls back to "Basic" when the container reports no auth type.
		env.put("AUTH_TYPE", StringUtils.defaultString(StringUtils.trimToNull(request.getAuthType()), "Basic"));

		env.put("GATEWAY_INTERFACE", "CGI/1.1");

		env.put("REQUEST_METHOD", request.getMethod());
		env.put("QUERY_STRING", StringUtils.defaultString(request.getQueryString()));
		env.put("REQUEST_URI", StringUtils.defaultString(request.getRequestURI()));

		env.put("REMOTE_ADDR", request.getRemoteAddr());
		env.put("REMOTE_USER", (user == null ? "" : user.getName()));
		env.put("REMOTE_HOST", StringUtils.defaultString(request.getRemoteHost()));

		int contentLength = request.getContentLength();
		// An unknown (-1) or zero length is passed as an empty string rather than a number.
		String sContentLength = contentLength <= 0 ? "" : Integer.valueOf(contentLength).toString();
		env.put("CONTENT_LENGTH", sContentLength);

		env.put("CONTENT_TYPE", StringUtils.defaultString(StringUtils.trimToNull(request.getContentType())));

		env.put("CODEBEAMER_SMART_SCM_SERVLET", "true");

		for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {

			String name = headerNames.nextElement();
			if (!httpHeadersNotToProvide.contains(name)) {
				String value = request.getHeader(name);
				// Each remaining header becomes a CGI HTTP_ variable, e.g. "User-Agent" becomes
				// HTTP_USER_AGENT; for a repeated header only the value returned by getHeader is
				// used.
				env.put("HTTP_" + name.toUpperCase().replace('-', '_'), StringUtils.defaultString(value));
			}
		}

		env.put("HTTPS", request.isSecure() ? "ON" : "OFF");

		return env;
	}

	protected String getFirstLineOfFile(final File file) throws IOException {
		String line = null;
		// Returns null for an empty file; otherwise only the first line, with characters that are
		// not printable ASCII removed so it can go into the debug log.
		if (file.length() > 0) {
			InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
			try {
				line = getLine(inputStream);
				char[] chr = line.toCharArray();
				StringBuilder buf = new StringBuilder(chr.length);
				for (char c : chr) {
					if (CharUtils.isAsciiPrintable(c)) {
						buf.append(c);
					}
				}
				line = buf.toString();
			} finally {
				inputStream.close();
			}
		}
		return line;
	}

	/**
	 * Is a new branch pushed?
	 * @return true if a new Git branch is pushed
	 */
	protected boolean isNewBranchPushed(final List<? extends PushProperty> pushProperties) {
		// Null or empty lists and null entries count as nothing new; one matching entry is enough
		// for true.
		if (pushProperties == null || pushProperties.isEmpty()) {
			return false;
		}

		for (PushProperty p : pushProperties) {
			if (p != null && p.isNewBranch()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Is a tag pushed?
	 * @return true if a Git tag is pushed
	 */
	protected boolean isNewTagPushed(final List<? extends PushProperty> pushProperties) {
		// Same rules as isNewBranchPushed, applied to tags.
		if (pushProperties == null || pushProperties.isEmpty()) {
			return false;
		}
		for (PushProperty p : pushProperties) {
			if (p != null && p.isNewTag()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Return the branch names pushed
	 */
	private List<String> getBranchesPushed(final List<? extends PushProperty> pushProperties) {
		// Entries with no branch name are left out.
		List<String> branches = new LinkedList<String>();
		for (PushProperty pushProperty : pushProperties) {
			String branchName = pushProperty.getBranch();
			if (branchName != null) {
				branches.add(branchName);
			}
		}
		return branches;
	}

	/**
	 * The user may not have push permission to some branches<br>
	 * The branch names only be retrieved, if the arguments contain branches
	 * @return list of not granted branch names
	 */
	private Collection<String> checkPushPermissionsOnBranches(final UserDto user, final ScmRepositoryDto repository, final List<? extends PushProperty> pushProperties) {
		List<String> branches = getBranchesPushed(pushProperties);
		// The manager returns the branch names the user may not push to; checkPushPermissions
		// treats an empty result as permission for every pushed branch.
		Collection<String> rejectedBranches = scmRepositoryManager.hasUserPermission(user, repository, branches, ScmRepositoryPermission.scm_repository_push);
		return rejectedBranches;
	}

	/**
	 * Execute command stored in the arguments<br>
	 */
	protected void executeCommand(final HttpServletRequest request, final HttpServletResponse response, final UserDto user, final RequestAccess access, final String repositoryName,
			final List<String> cmd, final Map<String, String> env) throws IOException {

		/** The time to process the request */
		CommandInfoDto commandMonitoringInfo = new CommandInfoDto().start();

		String repoType = getRepositoryType();
		// The command's stdout goes to the first file so processResult can split headers from body
		// afterwards; the request body is kept in the second file.
		final File outTempFile = File.createTempFile("cb" + repoType + "snd", "");
		final File inputTemp = File.createTempFile("cb" + repoType + "rcv", "");
		final OutputStream outStream = new BufferedOutputStream(new FileOutputStream(outTempFile));
		InputStream inputStream = request.getInputStream();
		try {
			// Any content-encoding value containing "zip", e.g. "gzip" or "x-gzip", is treated as
			// gzip.
			boolean isGzip = StringUtils.containsIgnoreCase(request.getHeader(CONTENT_ENCODING), "zip");
			if (isGzip) {
				inputStream = new GZIPInputStream(inputStream);
			}

			// The body is spooled to disk because it is read twice: once by getPushProperties and
			// once as the command's stdin from the reopened file.
			FileUtils.copyInputStreamToFile(inputStream, inputTemp);
			inputStream = new BufferedInputStream(new FileInputStream(inputTemp));

			if (logger.isDebugEnabled()) {
				String controlLine = getFirstLineOfFile(inputTemp);
				logger.debug("User " + user + " access: " + access + " repository <" + repositoryName + "> gzip: " + isGzip + " encoding: " + request.getCharacterEncoding() + " content-type: "
						+ request.getContentType() + " file: " + inputTemp.getName() + " length: " + inputTemp.length() + " received <" + controlLine + ">");
			}

			// Parsed for every access type, but only PUSH uses them before execution; null when
			// the body is empty or cannot be parsed.
			List<? extends T> pushProperties = getPushProperties(inputTemp, repositoryName);
			if (access == RequestAccess.PUSH) {
				// On refusal the error response is already sent; returning still runs the finally
				// block, which deletes the temp files and records monitoring.
				boolean success = checkPushPermissions(request, response, user, repositoryName, pushProperties);
				if (!success) {
					return;
				}
				// Subclass hook run only after the permission checks passed; the base does
				// nothing.
				checkBeforePush(user, inputTemp, repositoryName);
			}

			// Execute the command, collecting its stderr separately
			final ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
			// stdout is pumped into outTempFile, stderr into memory and the spooled body into the
			// command's stdin.
			PumpStreamHandler handler = new PumpStreamHandler(outStream, errorStream, inputStream);
			// Without a positive timeout no watchdog is created and the command runs with no time
			// limit.
			ExecuteWatchdog watchDog = timeoutInSeconds <= 0 ? null : new ExecuteWatchdog(timeoutInSeconds);
			Execute exec = new Execute(handler, watchDog);
			// Store command in an array of strings and store the environment in an array as well.
			String[] command = cmd.toArray(new String[0]);
			exec.setCommandline(command);
			// Build an array of strings representing the environment (assuming all props in env are of type String)
			List<String> envList = new ArrayList<String>(env.size());
			for (String e : env.keySet()) {
				// Execute takes the environment as KEY=value strings, e.g. REQUEST_METHOD=POST.
				envList.add(e + '=' + env.get(e));
			}
			String[] environment = envList.toArray(new String[0]);
			exec.setEnvironment(environment);

			final String execString = "\"" + StringUtils.join(cmd, "\" \"") + "\"";
			final String envString = "\"" + StringUtils.join(envList, "\" \"") + "\"";
			final String logInfo = "Executing: " + execString + " env: " + envString;
			logger.info(logInfo);
			// Set command details
			commandMonitoringInfo.setCommandDetails(logInfo);

			// Start the stopwatch
			final long beginTime = System.currentTimeMillis();
			final int exitValue = exec.execute();
			final long elapsedTime = System.currentTimeMillis() - beginTime;

			final NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);

			// stderr is decoded as UTF-8 and trimmed; it becomes the error text sent to the client
			// on failure.
			final String errorStreamMessage = new String(errorStream.toString("UTF-8")).trim();

			// Success needs both an exit code that Ant's Execute.isFailure does not flag and
			// isErrorMessage returning false for the stderr text; the base isErrorMessage returns
			// false.
			if (!Execute.isFailure(exitValue) && !isErrorMessage(errorStreamMessage)) {
				logger.info("Command elapsed: " + nf.format(elapsedTime) + " ms. result file: " + outTempFile.getName() + " length: " + nf.format(outTempFile.length()) + " bytes");

				// Clears status and headers already set on the response before the command's own
				// headers are copied in.
				response.reset();
				processResult(response, outTempFile, response.getOutputStream());

				// Runs only after the result has been streamed to the client.
				postProcessing(request, user, inputTemp, repositoryName, access, pushProperties);

			} else {
				logger.warn("Command elapsed: " + nf.format(elapsedTime) + " ms; Failed with exit value: " + exitValue + "; " + errorStreamMessage);
				// send to the client an exception
				try {
					// 417 carries the command's stderr; a failure to send it, e.g. on an already
					// committed response, is ignored.
					response.sendError(HttpServletResponse.SC_EXPECTATION_FAILED, errorStreamMessage);
				} catch (Throwable ex) {
					// ignore
				}
			}
		} finally {
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(outStream);

			// With debug logging enabled, both temp files are not deleted and remain in the temp
			// directory.
			if (!logger.isDebugEnabled()) {
				inputTemp.delete();
			}
			if (!logger.isDebugEnabled()) {
				outTempFile.delete();
			}
			try {
				// Monitoring is recorded on every exit path, including refused pushes; failures
				// while recording are only logged.
				commandMonitoringInfo.stop();
				commandAggregatedInfoProvider.addCommandInfo(commandMonitoringInfo);
			} catch (Throwable t) {
				logger.warn(t.getMessage(), t);
			}
		}
	}

	/**
	 * Step 1) Check NEW branch or tag is pushed<br>
	 * Step 2) Check pusher's branches/tag permissions
	 *
	 * @return true if user had permission to push
	 */
	private boolean checkPushPermissions(final HttpServletRequest request, final HttpServletResponse response, final UserDto pusher, final String repositoryName,
			final List<? extends T> pushProperties) throws IOException {

		final ScmRepositoryDto repository = findRepositoryDto(pusher, repositoryName);

		// Check the pusher can create branches
		if (isNewBranchPushed(pushProperties) || isNewTagPushed(pushProperties)) {
			// Creating a new branch or tag needs the create-remote-branch permission, checked once
			// for the whole push.
			boolean canCreateBranch = scmRepositoryManager.hasUserPermission(pusher, repository, new EntityPermission[] {ScmRepositoryPermission.scm_repository_create_remote_branch});
			if (!canCreateBranch) {
				final String msg = "User " + pusher + " is not granted access: create branch permission on (" + getRepositoryType() + ") repository: " + repositoryName + " request length: "
						+ request.getContentLength();
				logger.warn(msg);
				// Pushes refused here get 401, whereas isAccessGranted answers 403.
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, msg);
				return false;
			}
		}

		// Then each pushed branch name is checked individually, and the response lists the
		// rejected names.
		Collection<String> rejectedBranches = checkPushPermissionsOnBranches(pusher, repository, pushProperties);
		if (!rejectedBranches.isEmpty()) {
			final String msg = String.format("User %s is not granted access: can not push to branches <%s> on (%s) repository %s", pusher, rejectedBranches, getRepositoryType(),
					repositoryName);
			logger.warn(msg);
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, msg);
			return false;
		}
		return true;
	}

	/** Called after the command succeeded before returning the response */
	protected final void postProcessing(HttpServletRequest request, final UserDto user, final File data, final String repositoryName, final RequestAccess access,
			final List<? extends T> pushProperties) {
		// Only a PUSH is post-processed, and only when isTransactionFinished agrees; the base
		// implementation returns true, and subclasses may override it.
		if (RequestAccess.PUSH.equals(access)) {
			if (isTransactionFinished(request, access)) {
				if (pushProperties != null) {
					try {
						callScmClient(request, user, pushProperties, repositoryName);
					} catch (Throwable ex) {
						logger.error("postProcessing() failed", ex);
					}
				} else {
					logger.info("postProcessing() abandoned, because no pushProperties");
				}
			} else {
				logger.info("postProcessing() abandoned, because transaction not finished");
			}
		}
	}

	/** Get pushed properties from input file */
	protected List<? extends T> getPushProperties(final File data, final String repositoryName) {
		// Returns null for an empty body and for a parse IOException; postProcessing then skips
		// callScmClient.
		if (data.length() > 0) {
			try {
				List<? extends T> pushProperties = extractPushProperties(data, repositoryName);
				logger.info("Push:" + pushProperties);
				return pushProperties;
			} catch (IOException ex) {
				logger.error("Failed to parse http-backend input", ex);
			}
		} else {
			logger.warn(data.getAbsolutePath() + " is empty");
		}
		return null;
	}

	/** Called before a push command is executed */
	protected void checkBeforePush(final UserDto user, final File input, final String repositoryName) {
		// Do nothing
	}


	/**
	 * Read the line from the stream char-by-char
	 */
	protected String getLine(final InputStream inputStream) throws IOException {
		StringBuilder builder = new StringBuilder(128);
		int c = 0;
		// Reads byte by byte until '\n' or end of stream, casting each byte to a char, so
		// multi-byte characters are not decoded; trimming also removes a trailing '\r', and an
		// exhausted stream yields an empty string.
		while ((c = inputStream.read()) != -1 && c != '\n') {
			builder.append((char) c);
		}

		return builder.toString().trim();
	}

	/** The last part of output msg is the binary data so read code by code */
	private void processResult(final HttpServletResponse response, final File resultFile, final OutputStream responseStream) throws IOException {
		final boolean isTrace = logger.isTraceEnabled();

		BufferedInputStream in = new BufferedInputStream(new FileInputStream(resultFile));
		try {
			// The output is read as header lines up to the first empty line, then the body; a line
			// such as "Content-Type: text/plain", with its colon after position 0, becomes a
			// response header, and lines without such a colon are dropped. The loop also ends at
			// end of file, since getLine then returns an empty string.
			for (String line = getLine(in); line.length() != 0; line = getLine(in)) {
				if (isTrace) {
					logger.trace("line <" + line + ">");
				}
				final int sep = line.indexOf(':');
				if (sep > 0) {
					final String headerKey = line.substring(0, sep).trim();
					final String headerValue = line.substring(sep + 1).trim();
					response.addHeader(headerKey, headerValue);
				}
			}

			// Everything after the blank line is copied unchanged as binary data.
			IOUtils.copyLarge(in, responseStream);
			responseStream.flush();
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/** Is the {@code request.getMethod()} not allowed by the SCM client? */
	protected boolean isMethodNotAllowed(final HttpServletRequest request) {
		// A null request counts as allowed.
		return request != null && notAllowedMethod.contains(request.getMethod());
	}

	/**
	 * Has the transaction been finished?<br>
	 * Has result message been sent to client?
	 */
	protected boolean isTransactionFinished(HttpServletRequest request, RequestAccess access) {
		return true;
	}

	@Override
	protected void service(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		try {
			logRequestDetails(request);
			if (isMethodNotAllowed(request)) {
				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				return;
			}

			if (!isUserAgentSupported(request)) {
				UserAgent userAgent = UserAgent.get(request);
				logger.warn("UserAgent <" + userAgent + "> is not allowed");
				// Unsupported clients get 405, the same status as a disallowed method.
				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				return;
			}

			final UserDto user = authenticate(request, response);
			if (user == null) {
				// authentication failed, logged, message sent
				return;
			}

			// The session cache and license activation are bound for this request only and undone
			// in the finally block, which runs on every return path, including the early ones
			// above.
			SessionCache.setInstance(new SessionCache(user));
			LicenseCodeImpl.activate(userManager.getUserLicenseTypes(user).keySet());
			final String repositoryName = getRepositoryName(request);

			final RequestAccess access = getRequestAccess(request);

			// The permission check comes before the environment and command are built, so a denied
			// request never starts a process.
			if (access.isNeedsPermissionCheck() && !isAccessGranted(request, response, user, repositoryName, access)) {
				return; // error msg sent
			}

			Map<String, String> env = setupEnv(request, user, request.getPathInfo());

			List<String> cmd = buildCommand(env);

			executeCommand(request, response, user, access, repositoryName, cmd, env);

		} catch (Throwable ex) {
			// Any Throwable, including parse or I/O errors from executeCommand, is reported to the
			// client as 417 with its message; a failure while sending is ignored.
			try {
				logger.warn(ex.toString(), ex);
				// Send error to the client
				response.sendError(HttpServletResponse.SC_EXPECTATION_FAILED, ex.getMessage());
			} catch (Throwable e) {
				// ignore
			}
			return;
		} finally {
			SessionCache.setInstance(null);
			LicenseCodeImpl.activate(null);
		}
	}

	/** The message is not binary but error message */
	protected boolean isErrorMessage(String errorStreamMessage) {
		// The base implementation treats any stderr output as non-fatal; subclasses can override
		// it to fail on specific text even when the exit code does not signal failure.
		return false;
	}
}
