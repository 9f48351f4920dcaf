package com.oblavel.codebeamer.scm.chain.client;

import com.caucho.burlap.client.BurlapProxyFactory;
import com.caucho.burlap.io.BurlapOutput;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.remoting.util.DummyHostNameVerifier;
import com.oblavel.codebeamer.security.util.EasySSLSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Abstract class, parse input for the Client Hooks and do some overall checkings before forwarding the changesets.
 * Has also util methods.
 */
public abstract class AbstractScmClient {
	private static final Logger logger = Logger.getLogger(AbstractScmClient.class);

	/**
	 * Translate SVN repo equivalent events to git event names.
	 */
	protected final static Map<String, String> legacyModeMap = new HashMap<String, String>();

	/**
	 * Argument name.
	 */
	public static final  String REPOSITORY_ID = "repositoryId";

	private static final String EXEC_ENCODING = "UTF-8";

	/**
	 * Argument names.
	 */
	private static final String[] repositoryIdParamNames;

	/**
	 * Changeset info.
	 */
	private ChangeSetInfo changeSetInfo = new ChangeSetInfo();
	protected String pusher;

	/**
	 * Notify servlet URL.
	 */
	private String servletUrl = "http://localhost:8080/cb/sccCommitInfo";

	/**
	 * General private variables.
	 */
	private String repositoryPath;
	private ScmRepositoryType type;
	private String response;
	private InputStream stream;
	private String workingDir = null;

	static {
		// Legacy names
		legacyModeMap.put( "svn_post_commit", "post_receive");
		legacyModeMap.put( "svn_pre_commit", "pre_update");
		legacyModeMap.put( "verifymsg", "pre_update");
		legacyModeMap.put( "loginfo", "post_receive");

		// The new names beside the LEGACY names
		legacyModeMap.put( "svn_post_receive", "post_receive");
		legacyModeMap.put( "svn_pre_update", "pre_update");

		// Mercurial
		legacyModeMap.put( "hg_post_receive", "post_receive");
		legacyModeMap.put( "hg_pre_update", "pre_update");

		// Git
		legacyModeMap.put( "git_post_receive", "post_receive");
		legacyModeMap.put( "git_pre_update", "pre_update");

		// CVS
		legacyModeMap.put( "cvs_post_receive", "post_receive");
		legacyModeMap.put( "cvs_pre_update", "pre_update");

		// Order matters: readRepositoryId tries these property keys in turn and stops at the first
		// positive id.
		repositoryIdParamNames = new String[] { REPOSITORY_ID, "project_id", "proj_id" };
	}

	/**
	 * Constructor with the given stream as input.
	 */
	public AbstractScmClient(InputStream stream) {
		this.stream = stream;
		// A blank or null path falls back to the process working directory, so workingDir is never
		// null after construction.
		setWorkingDir((String)null);
	}

	/**
	 * Constructor with stdin as input.
	 */
	public AbstractScmClient() {
		// System.in is captured at construction, so any stdin redirection must happen before the
		// client is built.
		this(System.in);
	}

	/**
	 * Get an instance of the appropriate subclass according to the type.
	 * @param type GIT, SVN, CVS or HG
	 * @return client for the type
	 */
	public static AbstractScmClient getClientForType(ScmRepositoryType type) {
		switch (type) {
		case git:
			return new GitClient();
		case hg:
			return new HgClient();
		case svn:
			return new SvnClient();
		case cvs:
			return new CvsClient();
		default:
			return null;
		}
	}

	/**
	 * Parse the args and input and send the changesets.
	 * Throws various exceptions and it will set an exit value.
	 *
	 * @param mode
	 * @param args
	 * @throws Exception
	 */
	public int parseInputAndSend(String mode, String... args) throws Exception {
		// Deprecated event names are converted here.
		String newMode = legacyModeMap.get(mode);
		// The translated mode, not the raw one, is what parseInput dispatches on and what the
		// server receives. A mode missing from legacyModeMap yields null here.
		changeSetInfo.mode = newMode;
		List<ScmChangeSetDto> changes = parseInput( newMode, args );
		if ( logger.isDebugEnabled() ) {
			logger.debug("size <" + changes + ">,pre event " + isPreEvent(newMode) + ",new branches: " + getChangeSetInfo().getNewBranches());
		}

		changeSetInfo.changesets = changes;
		if ( !changeSetInfo.isEmpty() ) {
			// Nothing to send.
			return 0;
		}

		// Uses changeSetInfo.repositoryId and type, so both must be set before this point.
		storeRepositoryInfo(changes);

		// parse arguments
		List<String> argList = Arrays.asList(args);
		// -url overrides the default only when a value follows it.
		servletUrl = getOption(argList, "-url", servletUrl);
		if (!argList.contains("-check-ssl") && servletUrl.startsWith("https:")) {
				disableCertificateValidation();
		}

		// Send changesets to CodeBeamer.
		String res = null;
		if (logger.isDebugEnabled()) {
			res = sendAndDebug(changeSetInfo);
		} else {
			res = send(changeSetInfo);
		}
		setResponse(res);
		// Only a response starting with "success" counts. A null or any other response gives exit
		// code 1, and CommitClient then prints the response to stderr.
		if (res == null || !res.startsWith("success")) {
			logger.warn("Response <" + res + ">");
			return 1;
		} else {
			logger.info("Response: successful");
		}
		return 0;
	}


	/**
	 * Store repo info into the ChangeSets, before they are sent.
	 * @param changes
	 */
	protected void storeRepositoryInfo(List<ScmChangeSetDto> changes) {
		if ( changes == null || changes.size() == 0 ) {
			return;
		}

		// Only the first changeset's push gets the repository. All changesets share the same
		// repository object.
		ScmChangeSetDto cs = changes.get(0);

		ScmRepositoryDto repo = new ScmRepositoryDto(this.getChangeSetInfo().repositoryId, null);
		// Requires type to be set. TrackerTypeDto must also have a constant with the same name, or
		// valueOf throws IllegalArgumentException.
		repo.setType(TrackerTypeDto.valueOf(type.name()));

		ScmChangeSetDto push = cs.getPush();
		if ( push != null ) {
			push.setRepository(repo);
		}

		for ( ScmChangeSetDto change : changes ) {
			change.setRepository(repo);
		}
	}


	/**
	 * Adds a trust manager to the default SSLSocketFactory so that it accepts self-signed certificates.
	 * Also disables host name verification (as the subject of the certificate is typically for example "CN=localhost, OU=Integration").
	 */
	private static void disableCertificateValidation() {
		logger.info("disabling certificate validation (you can enable it with the -check-ssl option)");
		EasySSLSocketFactory sslSocketFactory = new EasySSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory.getFactory());
		HttpsURLConnection.setDefaultHostnameVerifier( new DummyHostNameVerifier() );
	}

	/**
	 * Find the "-option" argument and set defaultValue if no specified.
	 * @param arguments
	 * @param option
	 * @return the argument (url, prefix, etc.)
	 */
	protected String getOption(List<String> arguments, String option, String defaultValue ) {
		int index = arguments.indexOf(option);
		// The option needs a following element. As the last argument it falls back to the default.
		// Example: [-url, X] gives X, while [-url] gives defaultValue.
		if (index >= 0 && index < arguments.size() - 1) {
			String value = arguments.get(index + 1);
			return value;
		}
		logger.info("Option <" + option + "> was not specified on command line, using default value <" + defaultValue + ">");
		return defaultValue;
	}

	/**
	 * Send the changeset.
	 * @param info
	 * @throws IOException
	 */
	protected String send( ChangeSetInfo info ) throws IOException {
		return sendAndDebug(info, false);
	}

	/**
	 * Send and debug the changeset.
	 * @param info
	 * @throws IOException
	 */
	protected String sendAndDebug( ChangeSetInfo info ) throws IOException {
		return sendAndDebug(info, true);
	}

	/**
	 * Send the changeset data to CodeBeamer thru HTTP and Burlap.
	 * @param info
	 * @throws IOException
	 */
	protected final String sendAndDebug( ChangeSetInfo info, boolean debug ) throws IOException {
		logger.info("Sending to URL <" + servletUrl + ">");
		URL url = new URL(servletUrl);
		BurlapProxyFactory factory = new BurlapProxyFactory();

		// A new proxy is built for every send, and the store call below is the only request made.
		ChangeSetStorage service = (ChangeSetStorage) factory.create(ChangeSetStorage.class, url.toString());
		if (debug) {
			debug(info, factory);
		}
		return service.store(info);
	}

	/**
	 * Log the Burlap serialized form of the store call.
	 * @param info
	 * @param factory
	 * @throws IOException
	 */
	private void debug( ChangeSetInfo info, BurlapProxyFactory factory ) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BurlapOutput output = factory.getBurlapOutput(out);
		// Serializes the same call into memory for logging only. Nothing is sent by this.
		output.call("store", new Object[] { info });
		logger.debug(out.toString());
	}

	/**
	 *
	 * @param mode
	 * @param args
	 * @throws Exception
	 * @return List of Scm ChangeSets
	 */
	public List<ScmChangeSetDto> parseInput( String mode, String... args ) throws Exception {
		List<ScmChangeSetDto> cs = null;
		//	makes logging easier by capturing all configuration data in one line
		List<String> arguments = Arrays.asList(args);
		if ( logger.isDebugEnabled() ) {
			logger.debug("Parsing input for mode <" + mode + ">");
			logger.debug("Command line arguments: <" + arguments + ">");
		}

		//	dispatch to configured receiver method
		if ( mode.equals("post_receive") ) {
			cs = createPostPushInfo( arguments );
		} else if ( mode.equals("pre_update") ) {
			cs = createPrePushInfo( arguments );
		}
		logger.info("CommitInfo <" + cs + ">");
		return cs;
	}

	/**
	 * Identify the pusher. It is taken from the command line, the environment or the system user.
	 * @param arguments
	 */
	protected void determinePusherUser(List<String> arguments) {
		//	get user if set on command line
		int index = arguments.indexOf("-user");
		if ( index != -1 ) {
			pusher = StringUtils.trimToNull(arguments.get(index + 1) );
		}

		//	get user from environment
		String user = StringUtils.trimToNull(readUserNameFromEnv());
		// An environment name overrides the -user value. The system user is taken only when both
		// are missing.
		if ( user == null && pusher == null ) {
			//	fall back to the user running this process
			user = StringUtils.trimToNull( System.getProperty("user.name") );
			logger.info("Taking system user <" + user + ">");
		}

		if (user != null) {pusher = user;}
		logger.info("Pusher is <" + pusher + ">");
		getChangeSetInfo().user = pusher;
	}


	/**
	 * Create the ScmChangeSetDto objects for the post-receive event. Must be implemented.
	 * @param arguments
	 * @return
	 * @throws Exception
	 */
	protected abstract List<ScmChangeSetDto> createPostPushInfo( List<String> arguments ) throws Exception;

	/**
	 * Create the ScmChangeSetDto objects for the pre-update event. Must be implemented.
	 * @param arguments
	 * @return
	 * @throws Exception
	 */
	protected abstract List<ScmChangeSetDto> createPrePushInfo( List<String> arguments ) throws Exception;

	/**
     * returns the current repo dir.
     * @return
     */
    protected String getWorkingDir() {
		return workingDir;
	}

	/**
	 * Sets current repo dir, defaults to the process working dir.
	 */
	public void setWorkingDir(String repoPath) {
		workingDir = StringUtils.trimToNull(repoPath);
		if (workingDir == null) {
			workingDir = System.getProperty("user.dir");
		}
	}


	/**
	 * Environment variable names checked for the pusher, in order.
	 * @return
	 */
	protected List<String> getEnvironmentVariableNames() {
		return Arrays.asList("CODEBEAMER_COMMITER","REMOTE_USER","GL_USER");
	}

	/**
	 * Read the pusher from the OS environment.
	 * @return
	 */
	protected String readUserNameFromEnv() {
		Map<String,String> env = System.getenv();

		// Show all names, to identify host-specific names
		if (logger.isDebugEnabled()) {
			// Only variable names are logged, not their values.
			Set<String> keys = env.keySet();
			for ( String key : keys ) {
				logger.debug("env [" + key + "]");
			}
		}

		// The first variable, in list order, whose value is non-blank wins. Blank and unset values
		// count as absent.
		for ( String envName : getEnvironmentVariableNames() ) {
			String name = trim(env.get(envName));
			if ( name.length() != 0 ) {
				logger.info("Taking " + name + " from  env." + envName);
				return name;
			}
		}

		logger.warn("No pusher found in environment");
		return null;
	}

	/**
	 * Trim, do not return null if there is no value.
	 * @param v String
	 * @return trimmed String, not NULL
	 */
	protected String trim( String v ) {
		return v == null ? StringUtils.EMPTY : v.trim();
	}

	/**
	 * Reads the repositoryId from the given properties file.
	 * @param dir
	 * @param file
	 * @return
	 * @throws IOException
	 */
	public Integer readRepositoryId( String dir, String file  ) throws IOException {
		File propertyFile = new File(dir, file);
		if(!propertyFile.exists() ){
			logger.warn(propertyFile.getAbsolutePath() + " does not exist");
			throw new FileNotFoundException(propertyFile.getAbsolutePath());
		}
		if(!propertyFile.canRead() ){
			logger.error(propertyFile.getAbsolutePath() + " exists but cannot read, length: " + propertyFile.length());
			throw new FileNotFoundException(propertyFile.getAbsolutePath());
		}
		logger.info("Loading properties from <" + propertyFile.getAbsolutePath() + "> length: " + propertyFile.length() );

		Integer id = null;
		InputStream inputStream = new FileInputStream(propertyFile);
		try {
			Properties properties = new Properties();
			properties.load(inputStream);

			//	get repository id
			for ( String key : repositoryIdParamNames ) {
				// toInt turns unparseable text into 0, which is not accepted. Example:
				// repositoryId=abc and project_id=12 gives 0 for the first key, so 12 is returned.
				String rid = StringUtils.trimToNull( properties.getProperty(key) );
				if ( rid != null) {
					id = NumberUtils.toInt(rid);
					logger.info("repository id: " + id + " <" + rid + ">" );
					if ( id > 0 ) {
						return id;
					}
				}
			}
		}
		finally {
			// Runs on every path, including the early return of a found id.
			inputStream.close();
		}

		// Reached when no key held a positive number. Returns null if no key was set, otherwise
		// the last parsed value (0 or negative).
		return id;
	}


	/**
	 * Read the stream.
	 * @return
	 * @throws IOException
	 */
	protected String readStream() throws IOException {
		return readStream( getStream() );
	}


	/**
	 * Read the stream.
	 * @param sin
	 * @return
	 * @throws IOException
	 */
	protected String readStream(InputStream sin) throws IOException {
		if ( logger.isDebugEnabled() ) {
			logger.debug("readStream " + NumberFormat.getInstance().format(sin.available()) + " bytes are available");
		}
		InputStreamReader iin = null;
		if (EXEC_ENCODING == null) {
			iin = new InputStreamReader(sin);
		} else {
			try {
				iin = new InputStreamReader(sin, EXEC_ENCODING);
			} catch (Exception ex) {
				logger.error("Exception: " + ex.getMessage());
				iin = new InputStreamReader(sin);
			}
		}
		StringWriter out = new StringWriter(8192);
		try {
			char[] buf = new char[8192];
			int bytesRead = 0;
			// Reads until end of stream, so on stdin this blocks until the writer closes it.
			while ((bytesRead = iin.read(buf)) != -1) {
				out.write(buf, 0, bytesRead);
			}
		} finally {
			iin.close();
		}
		String cont = out.toString();
		if ( logger.isTraceEnabled() ) {
			logger.trace("Read <" + cont + ">");
		}
		return cont;
	}

	/**
	 * Return the file name without path.
	 */
	protected static String getFileNameFromPath( String path ) {
		path = StringUtils.trimToNull(path);
		if ( path == null ) {
			return null;
		}
		if (!path.contains("/") ) {
			return path;
		}
		// Example: "a/b/c.txt" gives "c.txt", and "a/b/" gives an empty string.
		return StringUtils.substringAfterLast(path, "/");
	}

	/**
	 * Return the directory part of the path, or null if there is none.
	 */
	protected static String getDirectoryNameFromPath( String path ) {
		path = StringUtils.trimToNull(path);
		if ( path == null ) {
			return null;
		}
		if (!path.contains("/") ) {
			return null;
		}

		// Example: "a/b/c.txt" gives "a/b".
		return StringUtils.substringBeforeLast(path, "/");
	}

	private boolean isPreEvent(String mode) {
		return "pre_update".equals( mode );
	}

	public void setRepositoryPath(String repositoryPath) {
		this.repositoryPath = repositoryPath;
	}

	public String getRepositoryPath() {
		return repositoryPath;
	}

	public void setType(ScmRepositoryType type) {
		this.type = type;
	}

	public ScmRepositoryType getType() {
		return type;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}

	public InputStream getStream() {
		return stream;
	}

	public void setStream( InputStream stream ) {
		this.stream = stream;
	}

	public void setStream(String input) {
		if ( input != null ) {
			setStream(new ByteArrayInputStream(input.getBytes()));
		} else {
			setStream((InputStream)null);
		}
	}

	/**
	 * Return the set well-formed ChangeSetInfo object.
	 * @return
	 */
	public ChangeSetInfo getChangeSetInfo() {
		return changeSetInfo;
	}
}
