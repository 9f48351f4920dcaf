package com.oblavel.codebeamer.scm.chain.client;

import com.caucho.burlap.client.BurlapProxyFactory;
import com.caucho.burlap.io.BurlapOutput;
import com.google.common.base.Throwables;
import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * 
 * This is the base class for different SCM integrations.
 * 
 * This class support post-commit (post-push in Git speak) and pre-commit (pre-push) hooks.
 * This class works on the following general algorithm:
 * <ol>
 * <li>parses a list of {@link ScmChangeSetDto} objects out from the input</li>
 * <li>
 *   sends the parsed {@link ScmChangeSetDto} objects over Burlap to the codeBeamer {@link ChangeSetStorage}
 * </li>
 * </ol>
 *
 */
public abstract class AbstractScmClient {

    /**
     * log4j logger
     */
    private static final Logger logger = Logger.getLogger(AbstractScmClient.class);
    
    /**
     * Max number of change sets for which diffs are gathered
     */
    protected static final int SHOW_DIFF_LIMIT = 5;

    /**
     * Provided for legacy post-commit (post-push) perl and sh scripts.
     * The new modes are specified in {@link ChangeSetStorage#PRE_MODE} and {@link ChangeSetStorage#POST_MODE}
     * This map will be used in legacy modes
     */
    protected static final Map<String, String> legacyModeMap = new HashMap<String, String>();
    static {
        // Maps every legacy and current hook mode name onto one of the two modes that parseInput
        // understands. A name that is not a key gives null, and parseInput then fails on it.
        legacyModeMap.put("svn_post_commit", "post_receive");
        legacyModeMap.put("svn_pre_commit", "pre_update");
        legacyModeMap.put("verifymsg", "pre_update");
        legacyModeMap.put("loginfo", "post_receive");
        legacyModeMap.put("svn_post_receive", "post_receive");
        legacyModeMap.put("svn_pre_update", "pre_update");
        legacyModeMap.put("hg_post_receive", "post_receive");
        legacyModeMap.put("hg_pre_update", "pre_update");
        legacyModeMap.put("git_post_receive", "post_receive");
        legacyModeMap.put("git_pre_update", "pre_update");
        legacyModeMap.put("cvs_post_receive", "post_receive");
        legacyModeMap.put("cvs_pre_update", "pre_update");
        legacyModeMap.put("pre_update", "pre_update");
        legacyModeMap.put("post_receive", "post_receive");
    }

    public static final String REPOSITORY_ID = "repositoryId";

    /**
     * Execution encoding Name
     */
    private static final String EXEC_ENCODING = "UTF-8";
    
    /**
     * The property keys which may contain the repositoryId
     */
    private static final String[] repositoryIdParamNames;
    static {
        // Checked in this order by readRepositoryId, and the first key holding a positive number
        // wins.
        repositoryIdParamNames = new String[] {REPOSITORY_ID, "project_id", "proj_id"};
    }
    
    /**
     * The pusher user
     */
    protected String pusher;

    /**
     * The change set info 
     */
    private ChangeSetInfo changeSetInfo = new ChangeSetInfo();

    /**
     * The repository path
     */
    private String repositoryPath;

    /**
     * URL where to send the changes
     */
    private String servletUrl = "http://localhost:8080/cb/sccCommitInfo";

    /**
     * The response got from the server. This is also used by unit tests.
     */
    private String response;
    
    /**
     * The input stream where the input data are read from
     */
    private InputStream stream;

    /**
     * working dir
     */
    private String workingDir = null;

    
    /**
     * The working dir starts as the JVM's "user.dir", because setWorkingDir(null) falls back to
     * it.
     */
    public AbstractScmClient(InputStream stream) {
        this.stream = stream;
        setWorkingDir(null);
    }
    
    public AbstractScmClient() {
        this(System.in);
    }
    
    /**
     * Returns null for a null type or a type without a client, so callers must check the result.
     */
    public static AbstractScmClient getClientForType(ScmRepositoryType t) {
        if (t != null) {
            switch (t) {
            case cvs: return new CvsClient();
            case git: return new GitClient();
            case hg: return new HgClient();
            case svn: return new SvnClient();
            case perforce: return new PerforceClient();
            default:
                logger.warn("No client found for SCM type:" + t);
                break;
            }
        }
        return null;
    }

    /**
     * <p>Parses the stdin and executes a burlap request with it</p>
     * Parse and send the changes
     * 
     * @param mode  the mode
     * @param args  the command line arguments
     * @return  int  1 if sending failed, 0 otherwise
     */
    public final int parseInputAndSend(String mode, String... args) throws Exception {
        // Legacy names are translated before parsing, so parseInput only ever sees "post_receive",
        // "pre_update" or null.
        String newMode = setMode(mode);
        List<ScmChangeSetDto> changes = parseInput(newMode, args);
        if (logger.isDebugEnabled()) {
            logger.debug("size <" + changes + ">,pre event " + isPreEvent(newMode) + ",new branches: " + getChangeSetInfo().getNewBranches());
        }

        // This must be set before the isEmpty check, which counts the change sets.
        changeSetInfo.changesets = changes;
        // isEmpty returns true when there IS something to send, so nothing is sent only when there
        // are no change sets, branch changes or tag changes. In that case the hook succeeds with
        // 0.
        if (getChangeSetInfo().isEmpty()) {
        	storeRepositoryInfo(changes);
            List<String> a = Arrays.asList(args);
            // "-url" overrides the default servlet URL, and the new value also stays in the field
            // for later sends.
            servletUrl = getOption(a, "-url", servletUrl);
            
            String res = null;
            // Setting the system property scmloop.test=true skips the network call and behaves as
            // if the server had answered success.
            if ("true".equals(System.getProperty("scmloop.test"))) {
                // if scmloop test is set true, get the response directly without sending the request
                logger.info("SCMLoop test mode on, so request will not send to codeBeamer instance!");
            	res = "success";
            } else {
            	if (logger.isDebugEnabled()) {
            		res = sendAndDebug(changeSetInfo);
            	} else { 
            		res = send(changeSetInfo);
            	}
            }
            // set the response which is also used by unit tests
			setResponse(res);
			// Any answer not starting with "success" fails the hook, including the "error"
			// returned for a refused connection and a null answer.
			if (res == null || !res.startsWith("success")) {
				logger.warn("Response <" + res + ">");
				// if there's a communication error then fail the scm hook
				return 1;
            }
			logger.info("Response: successful");
            
        }
        
        return 0;
    }

    @SuppressWarnings("nls")
    private String setMode(String mode) {
        // wrap to new scheme
        String newMode = legacyModeMap.get(mode);
        // The translated mode, which may be null, is what goes to the server.
        changeSetInfo.mode = newMode;
        return newMode;
    }

    /**
     * Store the repositoryId and type into the change sets and their push
     */
	protected void storeRepositoryInfo(List<ScmChangeSetDto> changes) {
		// Does nothing for null or empty input. Otherwise all change sets and the push of the
		// first one share one repository object.
		if (changes == null || changes.size() == 0) {
			return;
		}
		ScmChangeSetDto cs = changes.get(0);
		ScmRepositoryDto repo = new ScmRepositoryDto(getChangeSetInfo().repositoryId, null);
    	// The SCM type name must also be a constant name in TrackerTypeDto, or valueOf throws
    	// IllegalArgumentException.
    	repo.setType(TrackerTypeDto.valueOf(getType().name()));
    	ScmChangeSetDto push = cs.getPush();
    	if (push != null) {
    		// update the repository id in the parent
    		push.setRepository(repo);
    	}
    	// update the repository id in changesets
    	for (ScmChangeSetDto change : changes) {
        	change.setRepository(repo);
    	}
	}

    /**
     * utility function for getting command line options
     */
    protected static String getOption(List<String> arguments, String option, String defaultValue) {
        int index = arguments.indexOf(option);
        // The option needs a following value. A trailing flag, such as "-url" as the last
        // argument, falls back to the default.
        if (index >= 0 && (index < arguments.size() - 1)) {
            return arguments.get(index + 1);
        }
        logger.info("Option <" + option + "> was not specified on command line, using default value <" + defaultValue + ">");
        return defaultValue;
    }

    protected String send(ChangeSetInfo info) throws IOException {
        return sendAndDebug(info, false);
    }
    
    protected String sendAndDebug(ChangeSetInfo info) throws IOException {
        return sendAndDebug(info, true);
    }

	/**
	 * Builds a new Burlap proxy on every call. A malformed servletUrl makes the URL constructor
	 * throw MalformedURLException.
	 */
	protected final String sendAndDebug(ChangeSetInfo info, boolean debug) throws IOException {
        try {
            logger.info("Sending to URL <" + servletUrl +">");
            URL url = new URL(servletUrl);
            BurlapProxyFactory factory = new BurlapProxyFactory();
            ChangeSetStorage service = (ChangeSetStorage) factory.create(ChangeSetStorage.class, url.toString());

            if (debug) {
                debug(info, factory);
            }
            // send the info to the server and return its response
            return service.store(info);

        } catch (Throwable ex) {
            // Only a ConnectException anywhere in the cause chain is turned into "error", so the
            // caller fails the hook without a stack trace. Any other failure is rethrown.
            for (Throwable cause : Throwables.getCausalChain(ex)) {
                if (cause instanceof ConnectException) {
                    logger.info(ex.getMessage(), ex);
                    logger.error("Can not connect to CodeBeamer, probably server is down or misconfigured? URL:" + servletUrl);     
                    // absorb this exception, it's most probably CodeBeamer server down or wrong configuration
                    return "error"; 
                }
            }
            // re-throw exception if we don't handle 
            throw ex;
        }
    }

    /**
     * Logs the Burlap serialized form of the store call
     */
    private void debug(ChangeSetInfo info, BurlapProxyFactory factory) throws IOException {
        // Serializes the same "store" call into memory only for the log. Nothing is sent by this
        // method.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BurlapOutput output = factory.getBurlapOutput(baos);
        output.call("store", new Object[] {info});
        logger.debug(baos.toString());
    }

    /**
     * Parses the input according to the mode
     * @return List<ScmChangeSetDto> the parsed change sets, or null for an unknown mode
     * @throws Exception
     */
    public List<ScmChangeSetDto> parseInput(String mode, String... args) throws Exception {
        List<ScmChangeSetDto> cs = null;
        List<String> arguments = Arrays.asList(args);
        if (logger.isDebugEnabled()) {
            logger.debug("Parsing input for mode <" + mode + ">");
            logger.debug("Command line arguments: <" + arguments + ">");
        }
        // mode must not be null, or this throws NullPointerException. A mode other than these two
        // returns null.
        if (mode.equals("post_receive")) {
            cs = createPostPushInfo(arguments);
        } else if (mode.equals("pre_update")) {
            cs = createPrePushInfo(arguments);
        }
        logger.info("CommitInfo <" + (cs == null ? null : StringUtils.abbreviate(cs.toString(),200)) + ">");
        return cs;
    }

    /**
     * determine the pusher user: the environment takes precedence over "-user"
     */
    protected String determinePusherUser(List<String> arguments) {
        // "-user" must not be the last argument, or get(index+1) throws IndexOutOfBoundsException.
        int index = arguments.indexOf("-user");
        if (index != -1) {
            pusher = StringUtils.trimToNull(arguments.get(index+1));
        }
        String n = StringUtils.trimToNull(readUserNameFromEnv());
        // The system user is used only when neither the environment nor "-user" gave a name. An
        // environment name replaces a "-user" value.
        if (n == null && pusher == null) {
            n = StringUtils.trimToNull(System.getProperty("user.name"));
            logger.info("Taking system user <" + n +">");
        }
        if (n != null) {
            pusher = n;
        }
        logger.info("Pusher is <" + pusher +">");
        // The chosen pusher is also stored in the info that is sent to the server.
        getChangeSetInfo().user = pusher;
        return pusher;
    }

    /**
     * Create the post push info 
     * @param	arguments the command line arguments of the SCM client script
     * @return	List<ScmChangeSetDto> the change sets representing the push
     */
    protected abstract List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception;
    
    /**
     * Create the pre push info.
     * @param 	arguments the command line arguments of the SCM client script
     * @return	List<ScmChangeSetDto> the change sets representing the push
     * @throws 	Exception
     */
    protected abstract List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception;

    /**
     * getAbsolutePath resolves against user.dir when the working dir is relative.
     */
    public File getWorkingDirAsFile() {
        File repositoryDir = new File(getWorkingDir());
        logger.info("Repository <" + repositoryDir.getAbsolutePath() + "> directory: " + repositoryDir.isDirectory());
        return repositoryDir;
    }

    protected String getWorkingDir() {
        return this.workingDir;
    }
    
    public void setWorkingDir(String repoPath) {
        // Blank input is treated like null and falls back to the process's current directory.
        this.workingDir = StringUtils.trimToNull(repoPath);
        if (this.workingDir == null) {
            this.workingDir = System.getProperty("user.dir"); 
        }
    }

    /**
     * the list of environment variables to look up the user who accessed the repository
     */
    @SuppressWarnings("nls")
    protected List<String> getEnvironmentVariableNames() {
        return Arrays.asList("CODEBEAMER_COMMITER", 
                       "REMOTE_USER",
                       "GL_USER");
    }

    /**
     * Reads the user name from the first non-empty environment variable of {@link #getEnvironmentVariableNames()}
     */
    @SuppressWarnings("nls")
    protected String readUserNameFromEnv() {
        Map<String, String> env = System.getenv();
        if (logger.isDebugEnabled()) {
            for (String key : env.keySet()) {
                logger.debug("env [" + key + "] = <" + env.get(key) + ">");
            }
        }
        
        // Checked in list order, and a variable that is blank after trimming counts as unset.
        for (String nm : getEnvironmentVariableNames()) {
            String name = trim(env.get(nm));
            if (name.length() != 0) {
                logger.info("Taking " + name + " from  env." + nm);
                return name;
            }
        }
        
        logger.info("No pusher found in environment");
        return null;
    }

    protected String trim(String v) {
        return v == null ? "" : v.trim();
    }

    /**
     * 
     * @param dir   the directory
     * @param file  the property file
     * @return  Integer  or null
     * @throws  IOException
     */
    @SuppressWarnings("nls")
    public Integer readRepositoryId(String dir, String file) throws IOException {
        File propertyFile = new File(dir, file);
        if (! propertyFile.exists()) {
            logger.warn(propertyFile.getAbsolutePath() + " does not exist");
            throw new FileNotFoundException(propertyFile.getAbsolutePath());
        }
        if (! propertyFile.canRead()) {
            logger.error(propertyFile.getAbsolutePath() + " exists but cannot read, length: " + propertyFile.length());
            throw new FileNotFoundException(propertyFile.getAbsolutePath());
        }
        logger.info("Loading properties from <" + propertyFile.getAbsolutePath() +"> length: " + propertyFile.length());
        Integer id = null;
        // The stream is closed in finally, both on an early return and on a load failure.
        InputStream inputStream = new FileInputStream(propertyFile);
        try {
            Properties properties = new Properties();
            properties.load(inputStream);

            for (String key : repositoryIdParamNames) {
                String rid = StringUtils.trimToNull(properties.getProperty(key));
                if (rid != null) {
                    // A non-numeric value becomes 0. That is not returned at once, and the next
                    // key is tried.
                    id = NumberUtils.toInt(rid);
                    logger.info("repository id: " + id + " <" +rid+ ">");
                    if (id > 0) {
                        return id;
                    }
                }
            }
        } finally {
            inputStream.close();
        }
        // Gives null when no key had a value. Otherwise it gives the last parsed non-positive
        // number, for example 0 or -1.
        return id;      
    }

    protected String readStream() throws IOException {
        return readStream(getStream());
    }
    
    protected String readStream(InputStream sin) throws IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("readStream " + NumberFormat.getInstance().format(sin.available()) + " bytes are available");
        }
        InputStreamReader iin = null;
        // EXEC_ENCODING is a non-null constant, so the UTF-8 branch is always taken. The
        // platform-default reader only serves as a fallback if constructing that reader throws.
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
        
        StringWriter out = new StringWriter(8*1024);
        try {
            char[] buf = new char[8*1024];
            int bytesRead = 0;
            while ( (bytesRead=iin.read(buf)) != -1) {
                out.write(buf, 0, bytesRead);
            }
        }
        finally {
            // Closing the reader also closes the underlying stream, so the stream can be read only
            // once.
            iin.close();
        }
        String cont = out.toString();
        if (logger.isTraceEnabled()) {
            logger.trace("Read <" + cont +">");
        }
        return cont;
    }

    protected static String getFileNameFromPath(String path) {
        path = StringUtils.trimToNull(path);
        if (path == null) {
            return null;
        }
        // Example: "a/b/c.txt" gives "c.txt", and "c.txt" gives itself.
        if (! path.contains("/")) {
            return path;
        }
        return StringUtils.substringAfterLast(path, "/");
    }

    protected static String getDirectoryNameFromPath(String path) {
        path = StringUtils.trimToNull(path);
        if (path == null) {
            return null;
        }
        // Example: "a/b/c.txt" gives "a/b". A bare file name has no directory and gives null.
        if (! path.contains("/")) {
            return null;
        }
        return StringUtils.substringBeforeLast(path, "/");
    }

    private boolean isPreEvent(String mode) {
        return "pre_update".equals(mode);
    }

    public void setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public abstract ScmRepositoryType getType();

    public void setResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setStream(InputStream stream) {
    	this.stream = stream;
    }

    public void setStream(String input) {
    	if (input != null) {
    		// Uses the platform default charset, while readStream decodes as UTF-8, so non-ASCII
    		// text can change on the round trip.
    		setStream(new ByteArrayInputStream(input.getBytes()));
    	} else {
    		setStream((InputStream)null);
    	}
    }
    
	public ChangeSetInfo getChangeSetInfo() {
		return changeSetInfo;
	}

    /**
     * <p>Parses the input for the given mode without sending it.</p>
     * 
     * @param mode  the mode
     * @param args  the command line arguments
     * @return  int  always 0
     */
	public int testParseInputAndSend(String mode, String... args) throws Exception {
		// Same mode translation and parsing as parseInputAndSend, but nothing is stored or sent.
		String newMode = setMode(mode);
		parseInput(newMode, args);
		return 0;
	}
	
	/**
	 * Reads the repositoryId parameter from the command line arguments
	 * @return Integer the repository id or null
	 */
    protected Integer readRepositoryIdArg(List<String> arguments) {
        // Without the "-repositoryId" option the id becomes -1, not null. A non-numeric value
        // throws NumberFormatException.
        String rid = getOption(arguments, "-" + REPOSITORY_ID, "-1");
        Integer id = null;
        if (rid != null) {
            id = Integer.valueOf(rid);
            getChangeSetInfo().repositoryId = id;
        }
        return id;      
    }


	/**
	 * Convert a ScmChangeSet to a ScmChangeSetDto
	 * @param change ScmChangeSet the source in the changeset 
	 * @param cs ScmChangeSetDto the target ChangeSetDto
	 */
	protected void convertChangeSetToDto(ScmChangeSet change, ScmChangeSetDto cs) {
		String node = change.getRevision();
		cs.setRevision(node);
		String author = trim(change.getAuthor());
		cs.setAuthorName(author);
		String description = trim(change.getMessage());
		cs.setDescription(description);
		cs.setSubmittedAt(change.getDate());
		
		String tag = trim(change.getTag());
		cs.setTag(tag);

		String branch = trim(change.getBranch());
		// The branch is added as an extra tag, after the explicit tag has been set.
		cs.addTag(branch);
        try {
            // Parent revisions are split on single whitespace characters. A null value throws here
            // and is ignored, which leaves the parents unset.
            cs.setParents(Arrays.asList(change.getParentRevisions().split("\\s")));
        } catch (Exception ex) {
            // no parent revisions available
        }
				
		Collection<ScmChangeFile> files = change.getChangedFiles();
        // A TreeSet orders the file DTOs and drops those that compare as equal, so
        // ScmChangeFileDto must be Comparable.
        Set<ScmChangeFileDto> fileDtos = new TreeSet<ScmChangeFileDto>();
		
		for (ScmChangeFile f : files) {
		    ScmChangeFileDto dto = convertScmChangeFileToDto(f);
		    dto.setScmChangeSet(cs);
            fileDtos.add(dto);
		}
        cs.setChangeFiles(fileDtos);
	}
	
	public static ScmChangeFileDto convertScmChangeFileToDto(ScmChangeFile f) {
        ScmChangeFileDto dto = new ScmChangeFileDto();
        dto.setAction(f.getAction());
        dto.setFileName(getFileNameFromPath(f.getPath()));
        dto.setDirName(getDirectoryNameFromPath(f.getPath()));
        dto.setOldRevision(f.getOldRevision());
        dto.setNewRevision(f.getNewRevision());
        dto.setCopyPath(f.getCopyPath());
        return dto;
	}
	
	protected static interface IDiffFetcher {
        void getDiffs(Collection<ScmChangeFile> changedFiles, DiffOutputStream out) throws Exception;

        String getDiffCharset();
	}

    /**
     * Convert the list of ScmChangeSet to list of ScmChangeSetDto
     * @param changesets   The list of ScmChangeSet
     * @param diffFetcher  A strategy pattern object to fetch the file diffs if otherwise is not null
     */
    protected List<ScmChangeSetDto> convertChangeSetsToDtos(List<ScmChangeSet> changesets, IDiffFetcher diffFetcher) throws Exception {
		// collect the parsed change sets
		List<ScmChangeSetDto> commits = new ArrayList<ScmChangeSetDto>(changesets.size());
		// the push which is the parent of all change sets
		ScmChangeSetDto push = new ScmChangeSetDto();
		push.setType(ScmChangeSetDto.PUSH);
		push.setSubmitterName(pusher);

		// Diffs are fetched only for pushes of at most SHOW_DIFF_LIMIT (5) change sets. A push of
		// 6 gets no diffs at all.
		if (diffFetcher != null && changesets.size() > SHOW_DIFF_LIMIT) {
			logger.info("Not fetching diff because there is too many changes!");
			diffFetcher = null;
		}
		
        Map<String, String> changesetsToDiffMap = new HashMap<String, String>();
		for (int i = 0; i < changesets.size(); i++) {
			ScmChangeSet change = changesets.get(i);
			ScmChangeSetDto cs = new ScmChangeSetDto();
			// Each change set is added in input order and points to the shared push object as its
			// parent.
			commits.add(cs);

			cs.setParent(push);
			convertChangeSetToDto(change, cs);
            if (diffFetcher != null) {
                final DiffOutputStream out = new DiffOutputStream();
                try {
                    diffFetcher.getDiffs(change.getChangedFiles(), out);
                    if (out.size() > 0) {
                        // Diffs are keyed by revision, so two change sets with the same revision
                        // keep only the last diff. Empty diffs are not stored.
                        changesetsToDiffMap.put(cs.getRevision(), out.toString(diffFetcher.getDiffCharset()));
			        } else {
			            if (logger.isDebugEnabled()) {
			                logger.debug("Skipping empty diff for changeset:" + cs.getRevision());
			            }
			        }
                } finally {
                    out.close();
                }
			}
		}
        if (diffFetcher != null) {
            // The map on the info is replaced only when diffs were fetched. Otherwise its earlier
            // content stays.
            getChangeSetInfo().changesetsToDiffMap = changesetsToDiffMap;
            if (logger.isDebugEnabled()) {
                for (Map.Entry<String, String> entry : changesetsToDiffMap.entrySet()) {
                    logger.debug("Diff for change set " + entry.getKey() + ":\n" + entry.getValue());
                }
	        }
		}
		return commits;
	}
	
}
