/*
 * Drives the external cvs command-line client to act as a source-control provider. Each operation
 * builds an argument list: the executable, a -d root with user and password, a subcommand, and its
 * options and paths. The list goes to the inherited execute methods, often with a line consumer
 * that turns output into events, directory entries or change sets. Many operations first set the
 * working directory and, when the repository returns a password file, delete it in a finally block
 * after the run. Listing uses a remote ls for CVSNT clients whose server has not rejected rls;
 * otherwise it checks out into a temporary directory and reads the CVS/Entries and CVS/Repository
 * control files there.
 */
package com.oblavel.codebeamer.scm.provider.cvs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmUtils;
import com.oblavel.codebeamer.scm.ant.Environment;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEvent;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DiffHtmlPrettyPrinter;
import com.oblavel.codebeamer.utils.OutputStreamLinesConsumer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tools.ant.taskdefs.Execute;

public class CvsExeScmProvider extends AbstractCvsScmProvider {
	private static final Logger logger = Logger.getLogger(CvsExeScmProvider.class);
	/**
	 * System property names read in processExecute: CVS_EXE replaces the executable on the command
	 * line, and CVS_RSH names the program put into the CVS_RSH environment variable, defaulting to
	 * ssh.
	 */
	private static final String CVS_EXE_PROPERTY_KEY = "CVS_EXE";
	private static final String CVS_RSH_PROPERTY_KEY = "CVS_RSH";
	
	private static final String EXECUTABLE = "cvs";
	private static final String UPDATE = "update";
	private static final String CHECKOUT = "checkout";
	
	/**
	 * Encoding used to read CVS control files and to write commit message files; when it is null,
	 * those readers fall back to the platform default.
	 */
	private static final String charsetName = Config.getSCCCharaterEncoding(EXECUTABLE);
	
	/**
	 * Static caches shared by all instances, where null means not yet probed; once set they are
	 * reused for the lifetime of the class and never recomputed.
	 */
	private static Boolean hasLocalLsSupport = null;
	private static String clientVersion = null;

	@Override
	protected String getCharsetName() {
		return charsetName;
	}

	/**
	 * Writes one revision of a file to dst by running update with -p, which checkOutOrUpdate adds
	 * because an output stream is set here; the run is not recursive and has no event handler.
	 */
	public void cat(ScmRepository repository, ScmFileSet fileSet, String revision, OutputStream dst) throws ScmException {
		setOutputStream(dst);
		checkOutOrUpdate(UPDATE, repository, fileSet, false, revision, null);
	}

	public void cleanUp(ScmRepository repository, File workingCopyRoot) {		
	}

	public void update(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		checkOutOrUpdate(UPDATE, repository, fileSet, recursive, tag, handler);
	}

	public void checkOut(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		checkOutOrUpdate(CHECKOUT, repository, fileSet, recursive, tag, handler);
	}

	/**
	 * Shared body of cat, update and checkOut. It needs a fileSet with a base path, which is
	 * created if absent, and only the first entry of the file list is passed to cvs.
	 */
	protected void checkOutOrUpdate(String command, ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, final ScmEventHandler handler) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}		
		if (fileSet.getBasePath() == null) {
			throw new ScmException("You must provide basePath");
		}
		
		fileSet.getBasePath().mkdirs();
		
        final List<String> cmd = new ArrayList<String>();
        
        cmd.add(EXECUTABLE);
        
        // -q makes cvs less chatty, so the output is mostly the per-file status lines that the
        // consumer below parses.
        cmd.add("-q");

        cmd.add("-d");
        // The provider repository must be a CvsScmProviderRepository; any other type fails here
        // with ClassCastException.
        final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository)repository.getProviderRepository();
	    final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
        cmd.add(cvsRoot);

        cmd.add(command);
        
        // A blank tag counts as no tag, so no -r is passed and cvs uses its default revision.
        tag = StringUtils.trimToNull(tag);
    	if (tag != null) {
    		cmd.add("-r");
    		cmd.add(tag);
    	}
    	
    	// -p sends file content to standard output instead of into the working copy. It is added
    	// only for update, and only when an output stream is set, as cat does.
    	if (UPDATE.equals(command) && getOutputStream() != null) {
    		cmd.add("-p");
    	}
    	    
        setWorkingDirectory(fileSet.getBasePath());
    	
        // For checkout, -d names the local directory to create. With a file list, the first entry
        // becomes that directory under basePath. Without one, cvs runs from basePath's parent and
        // recreates basePath by its name: a basePath of /work/proj runs in /work with -d proj.
        if (CHECKOUT.equals(command)) {
        	cmd.add("-d");
        	if (fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
        		String firstFile = (String)fileSet.getFileList().get(0);
        		cmd.add(firstFile.replace('\\', '/'));
        	} else {
        		setWorkingDirectory(fileSet.getBasePath().getParentFile());
            	cmd.add(fileSet.getBasePath().getName());
        	}
        	// A blank module checks out '.', the whole repository. Otherwise the module string may
        	// hold several names separated by semicolons, each passed as its own argument.
        	final String module = cvsRepository.getModule();
			if (StringUtils.isBlank(module)) {
				cmd.add(".");
			} else {
				addModuleNames(cmd, module);
			}
        } else {
        	// For update, only the first listed path is passed; with no list, cvs updates
        	// everything under basePath.
        	if (fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
        		cmd.add(((String)fileSet.getFileList().get(0)).replace('\\', '/'));
        	}
        }

	    // The password file is fetched before the run so the finally block can delete it even when
	    // execute throws.
	    final File passwordFile = cvsRepository.getPasswordFile();
	    try {
	    	// Logs each output line through the base class, then turns a line of the form 'action
	    	// path', such as 'U src/A.java', into an event with action U and file src/A.java. A
	    	// line without a space gives the whole line as the action and an empty file name.
	    	final class CheckoutConsumer extends ScmLoggerConsumer {
				@Override
				public void consumeLine(String line) {
					super.consumeLine(line);					
					
					if (handler != null) {
						final String action = StringUtils.substringBefore(line, " ");
						final String file = StringUtils.substringAfter(line, " ");
						
						ScmEvent event = new ScmEvent();
						event.setAction(action);
						event.setFile(new File(file));
						
						handler.handleEvent(event, 0);
					}
				}
	    	}

			// With no handler, no consumer is passed and output lines are not parsed into events.
			execute(cmd, handler != null ? new CheckoutConsumer() : null, cvsRepository.getEnv());
	    } finally {
	    	if (passwordFile != null) {
	    		passwordFile.delete();
	    	}
	    }		
	}
	
	/**
	 * Runs 'cvs --version' once and caches the first line of its trimmed output in a static field.
	 * The field is set to Unknown before the run, so a failed run leaves Unknown cached and the
	 * command is not tried again.
	 */
	protected String getClientVersion() {
		if (clientVersion != null) {
			return clientVersion;
		}
		
		clientVersion = "Unknown";
		final List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);
        cmd.add("--version");
        
        try {
        	OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
        	execute(cmd, consumer);
        	final String content = StringUtils.trimToEmpty(consumer.toString());
        	// first line
        	clientVersion = StringUtils.substringBefore(content, "\n");
        } catch (ScmException ex) {
        	// no-op
        }
        	
        return clientVersion;
	}
	
	protected boolean isCvsNt() {
		// Looks for CVSNT anywhere in the version line, ignoring case; an Unknown version counts
		// as not CVSNT.
		return getClientVersion().toUpperCase().indexOf("CVSNT") != -1;		
	}
	
	/**
	 * Computes once, and caches statically, whether the local client is taken to support ls, which
	 * here means only that it is CVSNT; the version and the result are logged on that first call.
	 */
	protected boolean clientSupportsLs() {
		if (hasLocalLsSupport == null) {
			hasLocalLsSupport = Boolean.FALSE;
			
	        final String version = getClientVersion();
	        hasLocalLsSupport = isCvsNt();
	        logger.info("Version: " + version + "; ls supported: " + hasLocalLsSupport);
		}
		
        return hasLocalLsSupport;
	}
	
	/**
	 * Lists entries directly from the server with 'ls -e', so no files are written locally. Only
	 * the first file of the set is used as the path: backslashes become slashes and leading and
	 * trailing slashes are removed, so '\src\main\' becomes 'src/main'.
	 */
	public List listRemote(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag) throws ScmException {
		final List<String> cmd = new ArrayList<String>();
        
        cmd.add(EXECUTABLE);
        
        cmd.add("-d");
        final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository)repository.getProviderRepository();
	    final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
        cmd.add(cvsRoot);

        cmd.add("ls");
        cmd.add("-e");
        
        tag = StringUtils.trimToNull(tag);
    	if (tag != null) {
    		cmd.add("-r");
    		cmd.add(tag);
    	}
    	
    	try {
            String path = null;
            
            if (fileSet != null && fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
                path = (String)fileSet.getFileList().get(0);
            	path = StringUtils.replace(path, "\\", "/");
                path = StringUtils.stripStart(path, "/");
                path = StringUtils.stripEnd(path, "/");
        		path = StringUtils.trimToNull(path);
            }

            if (recursive) {
                cmd.add("-R");
            }
            
        	// The module is read from CVS/Repository under the base path; a missing file raises
        	// IOException, which becomes ScmException below. If that file is blank or holds '.',
        	// the configured module is used instead, and '.' there also means no module.
        	String module = null;
        	if (fileSet != null && fileSet.getBasePath() != null) {
        		module = getRepositoryPath(fileSet.getBasePath());
        	}        	
        	if (module == null) {
        		module = StringUtils.trimToNull(cvsRepository.getModule());
        	}
        	if (".".equals(module)) {
        		module = null;
        	}
        	
            // Joins module and path: module proj with path src gives proj/src. With no module the
            // path alone is used, and when both are empty no name is added.
            String moduleAndPath = module;
        	if (StringUtils.isBlank(module)) {
        		moduleAndPath = path;
        	} else if (path != null) {
        		moduleAndPath = module + '/' + path;
        	}
        	if (StringUtils.isNotBlank(moduleAndPath)) {
    			addModuleNames(cmd, moduleAndPath);
        	}
            
            final File passwordFile = cvsRepository.getPasswordFile();
            try {
            	// The consumer receives the first listed file exactly as given, before the slash
            	// cleanup above.
            	String repositoryPath = fileSet != null && fileSet.getFileList() != null && !fileSet.getFileList().isEmpty() ? (String)fileSet.getFileList().get(0) : null;
            	ScmCvsListConsumer consumer = new ScmCvsListConsumer(repositoryPath);
            	execute(cmd, consumer, cvsRepository.getEnv());
                return consumer.getEntries();
            } finally {
                if (passwordFile != null) {
                    passwordFile.delete();
                }
            }
        } catch (IOException ex) {
        	throw new ScmException(ex);
        }
	}
	
	/**
	 * Records per CVS root string, including user and password, whether the server supports rls; a
	 * missing key means unknown, so a remote listing is tried.
	 */
	private static Map<String, Boolean> serverSupportsRls = new Hashtable<String, Boolean>();
	
	public List list(ScmRepository repository, ScmFileSet fileSet, boolean recursive,
			String tag) throws ScmException {
    	final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository)repository.getProviderRepository();
        final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();

        // A remote listing is tried when the client is CVSNT and the root is not recorded as
        // lacking rls. On failure the root is marked unsupported only if the error text contains
        // 'support rls', and the exception is rethrown either way. So the checkout fallback below
        // serves only later calls for that root.
        if (clientSupportsLs()) {
	    	final Boolean serverSupportRls = serverSupportsRls.get(cvsRoot.toString()); 
	    	if (!Boolean.FALSE.equals(serverSupportRls)) {
		    	try {
		    		return listRemote(repository, fileSet, recursive, tag);
				} catch (ScmException ex) {
					serverSupportsRls.put(cvsRoot.toString(), !StringUtils.contains(ex.toString(), "support rls"));
					throw ex;
				}
	    	}
        }
    	
    	// Fallback listing: check out into a temporary directory, then build entries from the CVS
    	// control files written there.
    	final List<String> cmd = new ArrayList<String>();
        
        cmd.add(EXECUTABLE);
        
        cmd.add("-d");

        cmd.add(cvsRoot);

        cmd.add("checkout");
        
        tag = StringUtils.trimToNull(tag);
    	if (tag != null) {
    		cmd.add("-r");
    		cmd.add(tag);
    	}
    	
        File checkoutDir = null;
        try {
            try {
				// createTempFile reserves a unique name; that file is deleted and a directory of
				// the same name is made, which the outer finally removes.
				checkoutDir = File.createTempFile("scmlist", null);
				checkoutDir.delete();
				checkoutDir.mkdir();
				
				File repositoryFile = fileSet == null ? null : fileSet.getBasePath();
				
	            String path = null;
	            
	            if (fileSet != null && fileSet.getFileList() != null && !fileSet.getFileList().isEmpty()) {
	                path = (String)fileSet.getFileList().get(0);
	                
	            	path = StringUtils.replace(path, "\\", "/");
	                path = StringUtils.stripStart(path, "/");
	                path = StringUtils.stripEnd(path, "/");
	                
	        		path = StringUtils.trimToNull(path);
	            }
	        	
	        	// -d sets the checkout directory. A single-segment path such as src is checked out
	        	// as src inside the temporary directory. Any other path, or none, recreates the
	        	// temporary directory itself by running from its parent with its name.
	        	cmd.add("-d");
	            if (StringUtils.isNotBlank(path) && path.indexOf('/') == -1) {
	            	cmd.add(path);
	            	setWorkingDirectory(checkoutDir);
	            } else {
	            	cmd.add(checkoutDir.getName());
	            	setWorkingDirectory(checkoutDir.getParentFile());
	            }
	        	
	        	// -l limits the checkout to one level, so subdirectories are missing from the
	        	// result; mergeExistingDirectories adds them afterwards from the local working
	        	// copy.
	        	if (!recursive) {
	        		cmd.add("-l");
	        	}
	        	
	        	String module = null;
	        	if (fileSet != null && fileSet.getBasePath() != null) {
	        		module = getRepositoryPath(fileSet.getBasePath());
	        	}        	
	        	if (module == null) {
	        		module = StringUtils.trimToNull(cvsRepository.getModule());
	        	}
	        	if (".".equals(module)) {
	        		module = null;
	        	}
	            
            	String moduleAndPath = module;
	        	if (StringUtils.isBlank(module)) {
	        		moduleAndPath = path;
	        	} else if (path != null) {
	        		moduleAndPath = module + '/' + path;
	        	}
	        	// With neither module nor path, '.' checks out the whole repository.
	        	moduleAndPath = StringUtils.defaultIfEmpty(moduleAndPath, ".");
	        	
	        	addModuleNames(cmd, moduleAndPath);

	        	final File passwordFile = cvsRepository.getPasswordFile();
	            try {
	            	execute(cmd, new ScmLoggerConsumer(), cvsRepository.getEnv());
	            } finally {
	                if (passwordFile != null) {
	                    passwordFile.delete();
	                }
	            }
	            
	            List<ScmDirEntry> result = new ArrayList<ScmDirEntry>();
	            
	            // scan the checked-out tree recursively and compose list entries from its CVS Entries files
	            scanDirectories(result, checkoutDir, checkoutDir);
	            
	            // when not recursive, add the subdirectories known from the local working copy,
	            // as the checkout with the -l switch does not return them
	            if (!recursive && repositoryFile != null)
	            {
	            	mergeExistingDirectories(result, repositoryFile, path);
	            }
	            
	            // "clean" the relative paths
				if (repositoryFile != null) {
					final String repositryPath = getRepositoryPath(repositoryFile);
					if (repositryPath != null) {
						// Cuts the repository path length plus one characters from each entry's
						// relative path. A repository path of proj (4 chars) cuts 5, so
						// proj/src/A.java becomes src/A.java; a shorter relative path becomes
						// empty.
						int skipLength = repositryPath.length() + 1;
						for (ScmDirEntry entry : result) {						
							String relativePath = entry.getRelativePath();
							relativePath = StringUtils.substring(relativePath, skipLength);
							entry.setRelativePath(relativePath);
						}
					}					
				}
        		
        		return result;
            } catch (IOException ex) {
                throw new ScmException(ex);
            }
        } finally {
            // Runs on every exit, success or failure, so the temporary checkout never outlives the
            // call.
            Common.rmdir(checkoutDir);
        }
	}
	
	/**
	 * Adds each directory entry from the working copy's CVS/Entries, under path below
	 * repositoryTop, whose relative path the checkout did not already list. If that directory's
	 * CVS/Repository has content, the added entry's relative path becomes that repository path
	 * plus '/' plus its name, which matches the prefix the cleanup loop in list strips.
	 */
	private void mergeExistingDirectories(List<ScmDirEntry> result, File repositoryTop, String path)
			throws IOException {
		// copy entries into a Set (relativePath)
		Set<String> foundEntries = new HashSet<String>();
		for (ScmDirEntry dirEntry: result)
		{
			foundEntries.add(dirEntry.getRelativePath());
		}
		
		// find the directory of the repository
		path = StringUtils.trimToNull(path);
		File repositoryFile = null;
		if (StringUtils.isBlank(path)) {
			repositoryFile = repositoryTop;
		} else {
			repositoryFile = new File(repositoryTop, path);
		}
		List<ScmDirEntry> entryList = getCVSEntries(repositoryFile, path);
		final String repositryPath = getRepositoryPath(repositoryFile);
        for (ScmDirEntry dirEntry : entryList) {
        	if (dirEntry.isDirectory() && !foundEntries.contains(dirEntry.getRelativePath())) {
        		if (repositryPath != null) {
        			dirEntry.setRelativePath(repositryPath + '/' + dirEntry.getName());
        		}
        		result.add(dirEntry);
        	}
        }        
	}

	/**
	 * Walks dir depth first. At each CVS admin directory it reads the Entries of dir, the folder
	 * holding it, with dir's path relative to topDir: topDir /tmp/x and dir /tmp/x/src give src,
	 * and topDir itself gives an empty string. Plain files are ignored, and a null from listFiles,
	 * such as for an unreadable directory, is skipped.
	 */
	private void scanDirectories(List<ScmDirEntry> result, File topDir, File dir) throws IOException
	{
        String adminDir = "CVS";
		
		File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            int len = files.length;

            for (int i = 0; i < len; i++) {
                File file = (File)files[i];

                if (file.isDirectory()) {
                    if (adminDir.equals(file.getName())) {						
                        // access entries
                    	String topPath = topDir.getAbsolutePath().replace('\\', '/');
                    	String curPath = dir.getAbsolutePath().replace('\\', '/');
                    	String relativePath = StringUtils.substring(curPath, topPath.length() + 1);
                    	
                        List<ScmDirEntry> entryList = getCVSEntries(dir, relativePath);
                        result.addAll(entryList);
                    } else {
                        scanDirectories(result, topDir, file); // recursion
                    }
                }
            }
        }
	}
    
    private String getRepositoryPath(File dir) throws IOException
    {
        return getCVSControlFileContent(dir, "Repository");
    }

    /**
     * Returns the trimmed first line of CVS/<fileName> under dir. It returns null when the file is
     * empty, the line is blank, or the line is '.'. A missing file makes the FileInputStream
     * constructor throw FileNotFoundException.
     */
    private String getCVSControlFileContent(File dir, String fileName) throws IOException
    {
        File repositoryFile = new File(dir,
                "CVS" + File.separatorChar + fileName);
        
        BufferedReader reader = null;
    	if (getCharsetName() != null) {
    		reader = new BufferedReader(new InputStreamReader(new FileInputStream(repositoryFile), getCharsetName()));
    	} else 
    		reader = new BufferedReader(new InputStreamReader(new FileInputStream(repositoryFile)));
    	
    	String content = null;
    	try {
    		content = StringUtils.trimToNull(reader.readLine());
    		
            if (".".equals(content)) { // "." denotes the repository root
            	content = null;
            }
    	} finally {
    		reader.close();
    	}

        return content;
    }

    /**
     * Parses dir's CVS/Entries line by line with the same consumer used for ls output, seeded with
     * dir's repository path. An unreadable file, or one of at most one byte, yields a shared
     * immutable empty list.
     */
    private List<ScmDirEntry> getCVSEntries(File dir, String relativePath) throws IOException
    {
        File entryFile = new File(dir,
                "CVS" + File.separatorChar + "Entries");
        
        if (!entryFile.canRead() || entryFile.length() <= 1) {
        	return Collections.emptyList();
        }
        
        BufferedReader reader = null;
    	if (getCharsetName() != null) {
    		reader = new BufferedReader(new InputStreamReader(new FileInputStream(entryFile), getCharsetName()));
    	} else 
    		reader = new BufferedReader(new InputStreamReader(new FileInputStream(entryFile)));

        String repositoryPath = getRepositoryPath(dir);

        ScmCvsListConsumer consumer = new ScmCvsListConsumer(repositoryPath);
        
    	try {
    		String line = null;
            while ((line = reader.readLine()) != null) 
            	consumer.consumeLine(line);
    	} finally {
    		reader.close();
    	}

        return consumer.getEntries();
    }	

	/**
	 * Streams each change set to logHandler; no list is collected.
	 */
	public void getChangeLog(final ScmRepository repository, final ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch, ScmChangeLogHandler logHandler) throws ScmException {
		changeLog(repository, fileSet, recursive, startDate, endDate, branch, logHandler, null);
	}
	
	/**
	 * Collects change sets into a new list; passing a list, not a handler, also triggers the
	 * post-processing step at the end of changeLog.
	 */
	public List<ScmChangeSet> getChangeLog(final ScmRepository repository, final ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch) throws ScmException {
		final List<ScmChangeSet> result = new ArrayList<ScmChangeSet>();
		changeLog(repository, fileSet, recursive, startDate, endDate, branch, null, result);
		
		return result;
	}
	
	/**
	 * Formats to minute precision as yyyy-MM-dd HH:mm in the default time zone, dropping seconds;
	 * null gives an empty string.
	 */
	protected String dateCommandLineFormatter(Date date)
	{
		if (date == null) {
			return "";
		}
		
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		return dateFormat.format(date);
	}	

	
	protected void changeLog(final ScmRepository repository, final ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String tag, ScmChangeLogHandler logHandler, List<ScmChangeSet> result) throws ScmException {
    	final List<String> cmd = new ArrayList<String>();
    	
        cmd.add(EXECUTABLE);

        cmd.add("-q");
        
        cmd.add("-d");
        final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository)repository.getProviderRepository();
        final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
        cmd.add(cvsRoot);
        
        // A base path containing a CVS directory is treated as a working copy and queried with
        // log; otherwise rlog queries the server by module name.
        final boolean usingWorkingCopy = fileSet != null && fileSet.getBasePath() != null && new File(fileSet.getBasePath(), "CVS").isDirectory();
        
        cmd.add(usingWorkingCopy ? "log" : "rlog");

        // -N leaves the list of symbolic tag names out of each file's log.
        cmd.add("-N");

        // Only a start date gives -d>start, only an end date gives -d<end, and both give
        // -dend>start as one argument. With neither, no date option is passed and the full history
        // is read.
        if (startDate != null && endDate == null) {
        	cmd.add("-d>" + dateCommandLineFormatter(startDate));
        } else if (startDate == null && endDate != null) {
        	cmd.add("-d<" + dateCommandLineFormatter(endDate));
        } else if (startDate != null && endDate != null) {
        	cmd.add("-d" + dateCommandLineFormatter(endDate) + ">" + dateCommandLineFormatter(startDate));
        }
        
        tag = StringUtils.trimToNull(tag);
    	if (tag != null) {
    		// Here -r and the tag form a single argument, unlike in the other commands.
    		cmd.add("-r" + tag);
    	}
    	
        if (!recursive) {
            cmd.add("-l");
        }
        
        String module = null;
        // The module is used only for rlog; in working-copy mode, paths are relative to basePath.
        if (!usingWorkingCopy) {
        	module = StringUtils.trimToNull(cvsRepository.getModule());
        	module = StringUtils.replace(module, "\\", "/");
        }
        
        if (fileSet != null) {
            // set the working directory to basePath
            if ((fileSet.getBasePath() != null) && fileSet.getBasePath().isDirectory()) {
                setWorkingDirectory(fileSet.getBasePath());
            }

            // add specified files if any
            List<String> fileList = fileSet.getFileList();
			// Each listed file is prefixed with module and a slash: module proj and file
			// src\A.java give proj/src/A.java. With no file list, the module names are passed
			// instead.
			if ((fileList != null) && !fileList.isEmpty()) {
				if (module == null) {
					module = "";
				} else {
					module += '/';
				}
				for (String fileName : fileList) {
					String name = module + fileName;
					cmd.add(name.replace('\\', '/'));
				}
            } else if (StringUtils.isNotBlank(module)) {
            	addModuleNames(cmd, module);
            }
        } else {
        	addModuleNames(cmd, module);
        }
        
        // skipChars is the length of the plain CVS root plus one for the slash after it: a root of
        // /cvsroot (8 chars) gives 9. The consumer is given this count, not the root with user and
        // password.
        int skipChars = cvsRepository.getCvsRoot().length() + 1;
        CvsChangeLogConsumer consumer = new CvsChangeLogConsumer(logHandler, result, skipChars);
        final File passwordFile = cvsRepository.getPasswordFile();
        try {
        	execute(cmd, consumer, cvsRepository.getEnv());
        } finally {
        	if (passwordFile != null) {
        		passwordFile.delete();
        	}
        }
        
        // Post-processing runs only for the list form; handler callers receive change sets as
        // parsed.
        if (result != null) {
        	ScmUtils.postProcessChangeFileHistory(result);
        }
	}

	/**
	 * For local transport it only checks that a CVSROOT directory exists under the path. For
	 * remote ones it resolves the host, opens and closes a socket when the port is above zero,
	 * then runs a non-recursive rlog of the configured module. The rlog result is discarded, and
	 * any failure surfaces as an exception.
	 */
	public void ping(ScmRepository repository) throws ScmException {
		final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository)repository.getProviderRepository();
		if ("local".equals(cvsRepository.getTransport())) {
			// check if the CVSROOT exists under the specified path
			File dir = new File(cvsRepository.getPath(), "CVSROOT");
			if (!dir.isDirectory())  {
				throw new ScmRepositoryException("<" + cvsRepository.getPath() + "> isn't an existing directory");
			}
    	} else {
    		String hostName = cvsRepository.getHost();
			if (StringUtils.isBlank(hostName))  {
				throw new ScmRepositoryException("Unset host");
			}
			
			// try to resolve the host
			try {
				InetAddress.getByName(hostName);
			} catch (UnknownHostException ex) {
				throw new ScmRepositoryException("Unknown host: " + hostName);
			}
			
			// try the port, if any
			int port = cvsRepository.getPort();
			if (port > 0)
			{
				try {
					Socket sck = new Socket(hostName, port);
					sck.close();
				} catch (IOException ex) {
					throw new ScmRepositoryException(ex);
				}
			}
			
	        getChangeLog(repository, null, false, null, null, null);
    	}
	}

	/**
	 * Runs 'cvs -d <path> init', then builds a '|'-separated descriptor with slashes and module
	 * '.': the path /data/repo gives '|local|/data/repo|.'.
	 */
	public ScmRepository createLocalRepository(File path) throws ScmException
	{
		final List<String> cmd = new ArrayList<String>();

        cmd.add(EXECUTABLE);
        
        cmd.add("-d");
        cmd.add(path.getAbsolutePath());

        cmd.add("init");
		
		execute(cmd);
		
		char separator = '|';
		String dir = path.getAbsolutePath().replace('\\', '/');
		String repository = separator + "local" + separator + dir + separator + '.';
		
	    ScmProviderRepository providerRepository = makeProviderScmRepository(repository, separator);
	    ScmRepository repos = new ScmRepository(getScmType(), providerRepository);

	    return repos;
	}
	
	/**
	 * Runs cvs add on each listed path from basePath. With no list, it adds basePath itself by
	 * running from its parent with basePath's name.
	 */
	public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean binary) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		File basePath = fileSet.getBasePath();
		if (basePath == null) {
			throw new ScmException("You must provide basePath");
		}

		final List<String> cmd = new ArrayList<String>();
        
        cmd.add(EXECUTABLE);
        
        cmd.add("-d");
        final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository)repository.getProviderRepository();
	    final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
        cmd.add(cvsRoot);

        cmd.add("add");

        List<String> fileList = fileSet.getFileList();
		if ((fileList != null) && !fileList.isEmpty()) {
			for (String fileName : fileList) {
				cmd.add(fileName.replace('\\', '/'));
			}
			
			setWorkingDirectory(basePath);
        } else {
            cmd.add(basePath.getName().replace('\\', '/'));
            setWorkingDirectory(basePath.getParentFile());
        }
		
		execute(cmd);
	}

	public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		if (fileSet.getBasePath() == null) {
			throw new ScmException("You must provide basePath");
		}

		final List<String> cmd = new ArrayList<String>();
        
        cmd.add(EXECUTABLE);
        
        cmd.add("-d");
        final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository)repository.getProviderRepository();
	    final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
        cmd.add(cvsRoot);

        cmd.add("commit");
        
        // -l commits only the named directory level, without descending into subdirectories.
        if (!recursive) {
            cmd.add("-l");
        }

    	// The message reaches cvs through a temporary file given with -F, written in the provider
    	// charset, so the message text is never a command-line argument.
    	File messageFile = null;
		try {
			messageFile = createCommitMessageFile(message);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
		cmd.add("-F");
        cmd.add(messageFile.getAbsolutePath());
		
        List<String> fileList = fileSet.getFileList();
		if ((fileList != null) && !fileList.isEmpty()) {
			// The commit runs in basePath and names every listed path, so those paths are
			// committed. The message file is removed in the finally block.
			for (String fileName : fileList) {
				cmd.add(fileName.replace('\\', '/'));
			}
        }
        // With no file list, cvs commits everything under basePath.
        setWorkingDirectory(fileSet.getBasePath());
		
        try {
        	execute(cmd);
        } finally {
        	messageFile.delete();
        }
	}
	
	/**
	 * Runs diff in a working copy and rdiff otherwise, always in unified format (-u) between the
	 * two revisions. Only the first listed file is passed, prefixed with module and a slash for
	 * rdiff: module proj and file a\b.txt give proj/a/b.txt.
	 */
	public void diff(ScmRepository repository, ScmFileSet fileSet, String revision1, String revision2, OutputStream dst, boolean isHtmlFormat) throws ScmException {
		if (fileSet == null) {
			throw new ScmException("You must provide fileSet");
		}
		final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository)repository.getProviderRepository();
	    final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
		final List<String> cmd = new ArrayList<String>();
        
        cmd.add(EXECUTABLE);
        
        cmd.add("-d");
        cmd.add(cvsRoot);
        
        final boolean usingWorkingCopy = fileSet.getBasePath() != null && new File(fileSet.getBasePath(), "CVS").isDirectory();
        
        cmd.add(usingWorkingCopy ? "diff" : "rdiff");

        cmd.add("-u");
        cmd.add("-r");
        cmd.add(revision1);
        cmd.add("-r");
        cmd.add(revision2);
        
        String module = null;
        
        if (!usingWorkingCopy) {
        	module = StringUtils.trimToNull(cvsRepository.getModule());
            if (".".equals(module)) {
            	module = null;
            }
        	module = StringUtils.replace(module, "\\", "/");
        }
        
        List<String> fileList = fileSet.getFileList();
		if ((fileList != null) && !fileList.isEmpty()) {
			if (module == null) {
				module = "";
			}
			else
			{
				module += '/';
			}
			String fileName = fileList.get(0).replace('\\', '/');
			cmd.add(module + fileName);
        }

		// For HTML, cvs output is buffered in memory and converted after the run; otherwise cvs
		// writes straight to dst.
		OutputStream diffOut = isHtmlFormat ? new ByteArrayOutputStream() : dst;
        setOutputStream(diffOut);
        
        if (fileSet.getBasePath() != null) {
            setWorkingDirectory(fileSet.getBasePath());
        }
        
        final File passwordFile = cvsRepository.getPasswordFile();
        try {
        	execute(cmd, null, false, cvsRepository.getEnv());
        } finally {
        	if (passwordFile != null) {
        		passwordFile.delete();
        	}
        }
		
		if (isHtmlFormat) {
			ByteArrayOutputStream out = (ByteArrayOutputStream)diffOut;
			try {
				// out.toString() decodes the buffer with the platform default charset, while the
				// HTML result is written to dst as UTF-8.
				String diffHtmlString = DiffHtmlPrettyPrinter.getInstance().prettyPrintUnidiff(out.toString());
				dst.write(diffHtmlString.getBytes("UTF-8"));
			} catch (IOException e) {
				// ignored
			}
		}		
	}	
	
	/**
	 * Returns true when Environment.search for the cvs executable yields a path to an existing
	 * regular file.
	 */
	public boolean isAvailable()
	{
		String exec = Environment.search(EXECUTABLE);
		File execFile = new File(exec);
		
		return execFile.isFile();
	}
	
	/**
	 * The caller owns the returned temporary file and must delete it, as commit does in its
	 * finally block.
	 */
	protected File createCommitMessageFile(String message) throws IOException
	{
    	File file = File.createTempFile("cbcvs", null);
    	Common.writeStringToFile(file, message, getCharsetName());
    	
    	return file;
	}

	/**
	 * Imports the contents of the base path into the repository directory named import, with
	 * vendor tag initial and release tag start, running from the base path.
	 */
	public void importFile(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean useGlobalIgnores) throws ScmException
	{
		if (fileSet == null) {
			throw new ScmException("\"fileSet\" must be provided");
		}
		
		if (fileSet.getBasePath() == null) {
			throw new ScmException("\"basePath\" must be provided");
		}
		
	    final CvsScmProviderRepository cvsRepository = (CvsScmProviderRepository) repository.getProviderRepository();
		final String cvsRoot = cvsRepository.getCvsRootWithUserAndPassword();
		
		final List<String> cmd = new ArrayList<String>();
		cmd.add(EXECUTABLE);

		cmd.add("-d");
		cmd.add(cvsRoot);
		cmd.add("import");
		cmd.add("-m");
		cmd.add(message);
		cmd.add("import");
		cmd.add("initial");
		cmd.add("start");
		setWorkingDirectory(fileSet.getBasePath());
		
	    final File passwordFile = cvsRepository.getPasswordFile();
	    try {
			execute(cmd, new ScmLoggerConsumer(), cvsRepository.getEnv());
	    } finally {
	    	if (passwordFile != null) {
	    		passwordFile.delete();
	    	}
	    }
	}

	
	/**
	 * Splits on ';', trims each part, and adds the non-empty ones as separate arguments, so ' a ;
	 * ;b' adds a and b. A null module adds nothing.
	 */
	private void addModuleNames(final List<String> cmd, String module) {
		if (module != null) {
			StringTokenizer st = new StringTokenizer(module, ";", false);
			while (st.hasMoreTokens()) {
				String mdl = st.nextToken().trim();
				if (mdl.length() > 0) {
					cmd.add(mdl);
				}
			}
		}
	}
	
	@Override
	protected void processExecute(Execute exec) {
		final String sshProtocol = ":ssh:";
		final String extProtocol = ":ext:";
		
		String[] cmdLine = exec.getCommandline();
		String cvsExecutable = StringUtils.trimToNull(System.getProperty(CVS_EXE_PROPERTY_KEY));
		if (cvsExecutable != null) {
			cmdLine[0] = cvsExecutable;
		}
		
		for (int i=0; i < cmdLine.length; ++i) {
			// isCvsNt is evaluated last, so the version probe runs only once an ssh root is
			// actually found.
			if ("-d".equals(cmdLine[i]) && i < cmdLine.length - 1 && cmdLine[i + 1].startsWith(sshProtocol) && !isCvsNt() ) {
				cmdLine[i + 1] = StringUtils.replaceOnce(cmdLine[i + 1], sshProtocol, extProtocol);
				
				final String [] envValues = exec.getEnvironment();
				// Copies the existing environment, or starts an empty one, so the CVS_RSH entry
				// can be inserted before the array is set back.
				final List<String> env = envValues == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(envValues));	    		
	    		final String extProgram = StringUtils.defaultIfEmpty(System.getProperty(CVS_RSH_PROPERTY_KEY), "ssh");
	    		env.add(0, "CVS_RSH=" + extProgram);
	    		exec.setEnvironment(env.toArray(new String[0]));
				
				break;
			}
		}
		exec.setCommandline(cmdLine);
	}
}
