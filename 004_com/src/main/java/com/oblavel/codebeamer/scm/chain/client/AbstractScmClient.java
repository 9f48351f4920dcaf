/*
 * Base class for the SCM hook clients. getClientForType picks a subclass by repository type.
 * parseInputAndSend then maps the legacy mode name and lets the subclass turn the hook input into
 * changesets through createPostPushInfo or createPrePushInfo. It stamps each changeset with the
 * repository and sends a ChangeSetInfo to the server's ChangeSetStorage service over Burlap. The
 * shared fields (repository id, type, user, branch lists, tag flags, diff map) are read by
 * parseInputAndSend only after parsing, so anything that sets them must do so during parseInput or
 * earlier. The helpers read options, environment users, property files, streams and path parts.
 */
package com.oblavel.codebeamer.scm.chain.client;

import com.caucho.burlap.client.BurlapProxyFactory;
import com.caucho.burlap.io.BurlapOutput;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Abstract Parent Class for post-commit & post-receive Client to send collected ChangeSet(s) to the server using Burlap
 *
 */
public abstract class AbstractScmClient {
    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger(AbstractScmClient.class);

    /**
     * Maps the old callback mode names to the new ones.
     */
    protected static final Map<String, String> legacyModeMap = new HashMap<>();

    static {
        // Every legacy name collapses onto one of the two modes parseInput understands,
        // post_receive or pre_update. A name not in the map makes get return null.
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
    }

    /**
     * Returns a new client on each call. A constant not listed here yields null, and a null type
     * makes the switch throw NullPointerException.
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
        }
        return null;
    }

    /**
     * Parses the input for the given mode and sends the collected changes to the server
     *
     * @param mode the (legacy) mode name
     * @param args command line arguments
     * @return the exit code: 0 on success or if nothing was sent, 1 otherwise
     * @throws Exception
     */
    public int parseInputAndSend(String mode, String... args) throws Exception {
        // convert to newer mode names
        String newMode = legacyModeMap.get(mode);
        // The branch lists and tag flags tested below are read after this call, so any values set
        // while parsing count toward the decision to send.
        List<ScmChangeSetDto> changes = parseInput(newMode, args);

        if (logger.isDebugEnabled()) {
            logger.debug("size <" + changes + ">"
                    + ",pre event " + isPreEvent(newMode)
                    + ",new branches " + getNewBranches());
        }

        // Data is sent only when there is at least one changeset, a new or deleted branch, or a
        // set tag flag. For example, a push with no changesets and no branch or tag changes sends
        // nothing and returns exit code 0.
        if ((changes != null && changes.size() > 0)
                || (getNewBranches() != null && getNewBranches().size() > 0)
                || (getDeletedBranches() != null && getDeletedBranches().size() > 0)
                || newTags || deletedTags) {
            // Must run before the ChangeSetInfo is built, so that the serialized changesets carry
            // the repository.
            storeRepositoryInfo(changes);

            List<String> argList = Arrays.asList(args);
            // A -url argument overrides the servlet address. Without it the field keeps its
            // current value, which is initially the localhost default.
            servletUrl = getOption(argList, "-url", servletUrl);

            ChangeSetInfo info = new ChangeSetInfo(changes, getChangesetToDiffMap(),
                    newMode, getNewBranches(), getDeletedBranches(), newTags, deletedTags, getUser(), getRepositoryId());

            String res = null;
            if (logger.isDebugEnabled()) {
                // At debug level the encoded request is also logged before the real call is made.
                res = sendAndDebug(info);
            } else {
                res = send(info);
            }

            setResponse(res);
            // A missing reply, or any reply not starting with "success", counts as failure and
            // gives exit code 1. The reply stays available through getResponse for the caller to
            // print.
            if (res == null || !res.startsWith("success")) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Stores the repository information in each changeset
     * @param changes the changesets
     */
    protected void storeRepositoryInfo(List<ScmChangeSetDto> changes) {
        if (changes == null || changes.size() == 0) {
            return;
        }

        // Only the first changeset's push object gets the repository, while every changeset is
        // given the same repository object.
        ScmChangeSetDto cs = changes.get(0);
        ScmRepositoryDto repo = new ScmRepositoryDto(getRepositoryId(), null);
        // This calls type.name(), so type must be set before changesets are stored.
        repo.setType(type.name());
        if (cs.getPush() != null) {
            cs.getPush().setRepository(repo);
        }
        for (ScmChangeSetDto change : changes) {
            change.setRepository(repo);
        }
    }

    protected String getOption(List<String> arguments, String option, String defaultValue) {
        // Returns the argument right after the option: [-url, U] gives U. An absent option, or one
        // in last position, falls back to defaultValue. Matching is exact and case-sensitive,
        // because it uses List.indexOf.
        int index = arguments.indexOf(option);
        if (index >= 0 && index < (arguments.size() - 1)) {
            String value = arguments.get(index + 1);
            return value;
        }

        logger.info("Option <" + option + "> was not specified on command line"
                + ", using default value <" + defaultValue + ">");

        return defaultValue;
    }

    protected String send(ChangeSetInfo info) throws MalformedURLException {
        URL url = new URL(servletUrl);
        BurlapProxyFactory factory = new BurlapProxyFactory();
        // A new Burlap proxy is created for each send. The store call blocks until the server
        // replies, and its string result is returned.
        ChangeSetStorage service = (ChangeSetStorage) factory.create(ChangeSetStorage.class, url.toString());
        return service.store(info);
    }

    private String sendAndDebug(ChangeSetInfo info) throws IOException {
        URL url = new URL(servletUrl);
        BurlapProxyFactory factory = new BurlapProxyFactory();
        ChangeSetStorage service = (ChangeSetStorage) factory.create(ChangeSetStorage.class, url.toString());
        // Encodes the same store call into a memory buffer only to log its Burlap form. The
        // request that actually goes out is made separately by service.store below.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BurlapOutput output = factory.getBurlapOutput(out);
        output.call("store", new Object[]{info});
        logger.debug(out.toString());

        return service.store(info);
    }

    /**
     * Parses Commit input to retrieve changeset & committer information
     * @param mode the mode (read from the startup arguments)
     * @param args command line arguments
     * @return List of specific CommitInfo
     * @throws Exception
     */
    public List<ScmChangeSetDto> parseInput(String mode, String... args) throws Exception {
        List<ScmChangeSetDto> cs = null;

        List<String> arguments = Arrays.asList(args);
        if (logger.isDebugEnabled()) {
            logger.debug("Parsing input for mode <" + mode + ">");
            logger.debug("Command line arguments: <" + arguments + ">");
        }

        // A mode other than the two known names leaves cs null, and a null mode throws
        // NullPointerException at equals.
        if (mode.equals("post_receive")) {
            cs = createPostPushInfo(arguments);
        } else if (mode.equals("pre_update")) {
            cs = createPrePushInfo(arguments);
        }

        logger.info("CommitInfo <" + cs + ">");

        return cs;
    }

    /**
     * Parses the input <b>after</b> commit is made and <b>can't</b> be rejected
     * @param arguments command line arguments
     * @return Subclass specific PostCommitChangeSets
     * @throws Exception
     */
    protected abstract List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception;
    /**
     * Parses the input <b>before</b> commit is made and <b>can</b> be rejected
     * @param arguments command line arguments
     * @return Subclass specific PreCommitChangeSets
     * @throws Exception
     */
    protected abstract List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception;

    protected String getWorkingDir() {
        return System.getProperty("user.dir");
    }

    protected String readUserNameFromEnv() {
        // Variables are tried in this order, and the first non-blank trimmed value wins. For
        // example, with CVS_USER and CODEBEAMER_COMMITER unset, REMOTE_USER's value is returned.
        // Returns null when all three are unset or blank.
        String[] namesInEnv = {"CVS_USER",
                "CODEBEAMER_COMMITER",
                "REMOTE_USER"};
        Map<String, String> env = System.getenv();
        if (logger.isDebugEnabled()) {
            for (String key : env.keySet()) {
                logger.debug("env [" + key + "] = <" + env.get(key) + ">");
            }
        }

        for (String nm : namesInEnv) {
            String name = trim(env.get(nm));
            if (name.length() != 0) {
                logger.info("Taking " + name + " from  env." + nm);
                return name;
            }
        }
        return null;
    }

    protected String trim(String v) {
        // Turns null into an empty string, so callers can test length without a null check.
        return (v == null) ? "" : v.trim();
    }

    /**
     * Property names to check for the repository id
     */
    private static final String[] repositoryIdParamNames = new String[]{"repositoryId", "project_id", "proj_id"};

    /**
     * Key name for the repository id
     */
    public static final String REPOSITORY_ID = "repositoryId";

    /**
     * Loads the properties file dir/file and returns, parsed as an Integer, the value of the first
     * key from repositoryIdParamNames that is present. A missing file makes FileInputStream throw
     * before the try block is entered.
     */
    public Integer readRepositoryId(String dir, String file) throws IOException {
        File propertyFile = new File(dir, file);

        logger.info("Loading properties from <" + propertyFile.getAbsolutePath() + "> length: " + propertyFile.length());

        Integer id = null;
        InputStream inputStream = new BufferedInputStream(new FileInputStream(propertyFile));
        try {
            Properties properties = new Properties();
            properties.load(inputStream);
            String rid = null;
            // The first present key wins even if its value is blank. For example, with
            // repositoryId absent and project_id=7 the result is 7.
            for (String key : repositoryIdParamNames) {
                rid = properties.getProperty(key);
                if (rid != null) {
                    rid = trim(rid);
                    break;
                }
            }
            // If no key is present, rid is null. A null, blank or non-numeric value makes
            // Integer.valueOf throw NumberFormatException, and the finally block still closes the
            // stream.
            id = Integer.valueOf(rid);
            logger.info("repository id <" + id + ">");
        } finally {
            inputStream.close();
        }

        return id;
    }

    private static final String EXEC_ENCODING = "UTF-8";
    /**
     * Reads the whole stream into a string decoded as UTF-8, in chunks of 8192 chars, and closes
     * the stream through the reader afterwards.
     */
    protected String readStream(InputStream sin) throws IOException {
        if (logger.isDebugEnabled()) {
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
            int size = 8192;
            char[] buf = new char[size];
            int bytesRead = 0;
            while ((bytesRead = iin.read(buf)) != -1) {
                out.write(buf, 0, bytesRead);
            }
        } finally {
            iin.close();
        }
        String cont = out.toString();
        if (logger.isTraceEnabled()) {
            logger.trace("Read <" + cont + ">");
        }
        return cont;
    }

    /**
     * Extracts ChangeSet file name from SCM specific path
     */
    protected static String getFileNameFromPath(String path) {
        // Blank input returns null, and a path without a slash is returned whole. Otherwise the
        // part after the last slash is returned: "src/a/B.java" gives "B.java" and "src/a/" gives
        // "".
        path = StringUtils.trimToNull(path);
        if (path == null) {
            return null;
        }
        if (!path.contains("/")) {
            return path;
        }
        return StringUtils.substringAfterLast(path, "/");
    }

    /**
     * Extracts ChangeSet directory from SCM specific path
     */
    protected static String getDirectoryNameFromPath(String path) {
        // The counterpart of getFileNameFromPath: "src/a/B.java" gives "src/a". A path with no
        // slash has no directory part and returns null.
        path = StringUtils.trimToNull(path);
        if (path == null) {
            return null;
        }
        if (!path.contains("/")) {
            return null;
        }
        return StringUtils.substringBeforeLast(path, "/");
    }

    private boolean isPreEvent(String mode) {
        return "pre_update".equals(mode);
    }

    /************* Getters & Setters ************/

    private List<ScmChangeSetDto> changesets;
    private Integer repositoryId;
    private String repositoryPath;
    /**
     * Starts as an empty map, so ChangeSetInfo receives a non-null map unless the setter has been
     * given null.
     */
    private Map<String, String> changesetToDiffMap = new HashMap<String, String>();
    private ScmRepositoryType type;
    /**
     * The target used by send. parseInputAndSend replaces it when a -url argument is present.
     */
    private String servletUrl = "http://localhost:8080/cb/sccCommitInfo";
    /**
     * Holds the server reply of the last send, and is null before any send.
     */
    private String response;
    private List<String> newBranches;
    private List<String> deletedBranches;
    /**
     * Both tag flags default to false. When either is true, data is sent even with no changesets
     * or branches.
     */
    private boolean newTags;
    private boolean deletedTags;
    private String user;

    public void setChangesets(List<ScmChangeSetDto> changesets) {
        this.changesets = changesets;
    }

    public List<ScmChangeSetDto> getChangesets() {
        return changesets;
    }

    public void setRepositoryPath(String repositoryPath) {
        this.repositoryPath = repositoryPath;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public void setRepositoryId(Integer repositoryId) {
        this.repositoryId = repositoryId;
    }

    public Integer getRepositoryId() {
        return repositoryId;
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

    public void setNewBranches(List<String> newBranches) {
        this.newBranches = newBranches;
    }

    public List<String> getNewBranches() {
        return newBranches;
    }

    public void setDeletedBranches(List<String> deletedBranches) {
        this.deletedBranches = deletedBranches;
    }

    public List<String> getDeletedBranches() {
        return deletedBranches;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setNewTags(boolean newTags) {
        this.newTags = newTags;
    }

    public boolean isNewTags() {
        return newTags;
    }

    public void setDeletedTags(boolean deletedTags) {
        this.deletedTags = deletedTags;
    }

    public boolean isDeletedTags() {
        return deletedTags;
    }

    public Map<String, String> getChangesetToDiffMap() {
        return changesetToDiffMap;
    }

    public void setChangesetToDiffMap(Map<String, String> changesetToDiffMap) {
        this.changesetToDiffMap = changesetToDiffMap;
    }
}
