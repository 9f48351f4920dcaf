/*
 * Implements a Mercurial provider by building argument lists for the external hg program, running
 * them through the inherited execute methods, and reading the output with line consumers or the
 * XML change-log processor. Nearly every operation starts from createHgCommand, which adds the
 * executable, the encoding option and non-interactive mode. Many operations also add "-R" with a
 * repository root that is found through "hg root" and cached briefly. Listings and branch or tag
 * lookups share the optional ehcache Cache set through setCache. Merge-request support (fork,
 * merge, findConflicts, findLastCommonRevision) pulls changes into the target clone, merges,
 * commits and records merge points as forced local tags, and clean undoes failed attempts.
 */
package com.oblavel.codebeamer.scm.provider.hg;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.ExePaths;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.ScmSymbolList;
import com.oblavel.codebeamer.scm.chain.HgXmlChangeLogProcessor;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEvent;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.CompareToIgnoreCase;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;
import com.oblavel.codebeamer.utils.OutputStreamLinesConsumer;
import com.oblavel.codebeamer.utils.SocketUtils;
import com.oblavel.codebeamer.utils.diff.DiffGenerator;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.CharEncoding;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.binding.message.MessageResolver;
import org.xml.sax.SAXException;

/**
 * Hg provider which uses native 'hg' client to access Mercurial
 * repository. Minimum version required is 1.8.4.
 */
public class HgExeScmProvider extends AbstractHgScmProvider {

	/**
	 * Relative to a repository root; clearBranchCache empties this directory after clean has reset
	 * and stripped the repository.
	 */
	private static final String HG_CACHE_DIRECTORY = ".hg/cache";

	private static Logger logger = Logger.getLogger(HgExeScmProvider.class);

	/**
	 * Message prefix when hg client aborts
	 */
	private static final String ABORT_MSG = "abort: ";

	/**
	 * executable file name
	 */
	public static String HG_EXECUTABLE = "hg";

	/**
	 * Used by dateCommandLineFormatter for "-d" arguments; the trailing Z writes the numeric zone
	 * offset, so hg reads the time in the right zone.
	 */
	private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm Z";

	/**
	 * Commit message that merge uses when the merged working copy still has changes to commit.
	 */
	private static final String DEFAULT_MERGE_MESSAGE = "Merged by codebeamer";

	/**
	 * Minimum version required
	 */
	public static final String LEAST_REQUIRED_HG_VERSION = "1.8.4";

	private static final String UNKNOWN_VERSION = "Unknown";

	/**
	 * Optional; when null every lookup goes to hg. It holds repository roots for 60 seconds,
	 * listings through getCachedList and putCachedList, and branch or tag symbol lists, and
	 * deleteTag clears all of it.
	 */
	private Cache cache;

	/**
	 * Mercurial subcommands used by this provider
	 */
	@SuppressWarnings("rawtypes")
	protected enum BasicCommands {
		/**
		 * Each constant carries the literal hg subcommand word, which is placed on the command
		 * line through getCommand.
		 */
		ADD("add"), ANNOTATE("annotate"), BUNDLE("bundle"), UNBUNDLE("unbundle"),
		CAT("cat"), CLONE("clone"), CHECKOUT("checkout"), COMMIT("commit"),
		DIFF("diff"), INIT("init"), LOG("log"), MERGE("merge"), PARENTS("parents"),
		PULL("pull"), PUSH("push"), ROOT("root"), SERVE("serve"), STATUS("status"),
		LOCATE("locate"), UPDATE("update"), IMPORT("import"), BRANCHES("branches"),
		TAGS("tags"), BOOKMARK("bookmark"), INCOMING("incoming"), STRIP("strip"), TAG("tag"),
		BRANCH("branch");

		private String command;

		/**
		 * Returns the command line argument
		 *
		 */
		protected String getCommand() {
			return this.command;
		}

		BasicCommands(String command) {
			this.command = command;
		}
	}

	/**
	 * A pull command consumer that identify updates on local copy
	 */
	protected class PullCommandConsumer extends ScmLoggerConsumer {

		public static final String preFileListLine = "resolving manifests";
		public static final String updateFilePrefix = "getting ";
		/**
		 * Becomes true once the marker line has been seen and stays true for the rest of the
		 * output.
		 */
		public boolean isUpdateEvent = false;
		private ScmEventHandler handler = null;

		PullCommandConsumer(ScmEventHandler handler) {
			this.handler = handler;
		}

		/**
		 * Every line goes to the logging consumer first. The marker check comes after the prefix
		 * check, so the marker line itself never raises an event. Example: "resolving manifests"
		 * followed by "getting src/a.txt" gives one update event whose file is "src/a.txt", the
		 * text after the first space. The prefix is matched ignoring case, but the path keeps its
		 * case. Without a handler, nothing is done beyond logging.
		 */
		public void consumeLine(String line) {
			super.consumeLine(line);
			if (handler != null) {
				if ( isUpdateEvent && line.toLowerCase().startsWith(updateFilePrefix)) {
					ScmEvent event = new ScmEvent();
					event.setAction("update");
					event.setFile( new File(StringUtils.substringAfter(line, " ")));
					handler.handleEvent(event, 0);
				}
				if ( line.trim().compareToIgnoreCase(preFileListLine) == 0 )
					isUpdateEvent = true;
			}
		}

	}

	/**
	 * Gives a failed hg run a clearer message. The consumer output is searched for the last
	 * "abort: " marker, and the text from there to the end of that line becomes the new
	 * exception's message. Example: output "pulling from x\nabort: repository not found" gives
	 * "abort: repository not found". When the marker is absent, or its last occurrence is at the
	 * very start of the trimmed output, the original cause is returned.
	 */
	private ScmException createExceptionFromConsumer(ScmException cause, OutputStreamLineConsumer consumer) {
		String content = StringUtils.trimToEmpty( consumer.toString() );
		if ( content.lastIndexOf(ABORT_MSG) > 0 ) {
			String exceptionText = content.substring(content.lastIndexOf(ABORT_MSG));
			int lineEnd = exceptionText.indexOf('\n');
			if ( lineEnd >= 0 ) {
				exceptionText = exceptionText.substring(0, lineEnd);
			}
			return new ScmException(exceptionText);
		}
		return cause;
	}

	/**
	 * With a file set, its base path is the working directory; otherwise the local path from
	 * getRepoPath is used, as in diff called without files.
	 */
	private File getWorkingDir(ScmFileSet fileSet, ScmRepository repo) {
		if ( fileSet != null ) {
			return fileSet.getBasePath();
		} else {
			return new File(getRepoPath(	repo ));
		}
	}

	/**
	 * Runs "hg root" in the working directory and returns its output with backslashes turned into
	 * forward slashes. The key combines the class name and the absolute path, so each directory is
	 * cached separately. A cached null value counts as a miss. On failure the exception is rebuilt
	 * from any abort line in the output.
	 */
	private String determineRepositoryRootDirectory( File workingDirectory ) throws ScmException {
		String cacheKey = this.getClass().getName() + ".determineRepositoryRootDirectory(" + workingDirectory.getAbsolutePath() + ")";
		if ( cache != null ) {
			Element element = cache.get(cacheKey);
			if ( element != null && element.getObjectValue() != null) {
				return (String) element.getObjectValue();
			}
		}

		List<String> localCmd = createHgCommand();
		localCmd.add(BasicCommands.ROOT.getCommand());

		OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
		try {
			execute(localCmd, workingDirectory, consumer);
			String rootWorkingDir = consumer.toString().replace('\\', '/');
			if ( cache != null ) {
				Element element = new Element(cacheKey, rootWorkingDir);
				// Ehcache time-to-live is in seconds, so a root is reused for at most a minute and
				// a moved repository is noticed after that.
				element.setTimeToLive(60);
				cache.put(element);
			}
			return rootWorkingDir;
		} catch (ScmException e) {
			throw createExceptionFromConsumer(e, consumer);
		}
	}

	/**
	 * Adds "-R <root>" so hg acts on the repository that contains the file set's base path. A null
	 * file set adds nothing, and the command then relies on its working directory.
	 */
	protected void addRepositoryRootToCommand( List<String> cmd, ScmFileSet fileSet )
	throws ScmException {
		if ( fileSet == null ) {
			return;
		}
		File workingDirectory = fileSet.getBasePath();
		addRepositoryRootToCommand(cmd, workingDirectory);
	}

	/**
	 * Determines the repository root and adds it to the provided command
	 * @param cmd
	 * @param workingDirectory
	 * @throws ScmException
	 */
	private void addRepositoryRootToCommand(List<String> cmd, File workingDirectory) throws ScmException {
		String rootWorkingDir = determineRepositoryRootDirectory( workingDirectory );
		cmd.add("-R");
		cmd.add(rootWorkingDir);
	}

	/**
	 * Return a basic command that can be used to add arguments to. It makes
	 * sure the executable is set.
	 * @return
	 */
	private List<String> createHgBaseCommand() {
		// Holds only the executable located by ExePaths; init, version and cat start from here
		// without the encoding option or "-y".
		List<String> cmd = new ArrayList<>();
		cmd.add( ExePaths.search(HG_EXECUTABLE) );
		return cmd;
	}

	private List<String> createHgCommand()  {
		return createHgCommand( getCharsetName() );

	}
	/**
	 * Builds the common prefix: the executable, then "--encoding <enc>" when the JVM supports that
	 * charset, then "-y" so hg never waits for input, then "--debug" when this class logs at debug
	 * level. An unsupported or unknown charset name simply leaves the encoding option out.
	 */
	private List<String> createHgCommand(String enc)  {
		List<String> cmd = createHgBaseCommand();

		if ( CharEncoding.isSupported(enc) ) {
			// Pass the charset so that hg processes the arguments in it
			cmd.add("--encoding");
			cmd.add(enc);
		}

		cmd.add("-y");

		if ( logger.isDebugEnabled() )
			cmd.add("--debug");

		return cmd;
	}

	/**
	 * True only when the metadata directory named by getScmSpecificFilename exists and holds at
	 * least one entry. Any error, such as list() returning null for an unreadable directory,
	 * counts as not a repository.
	 */
	protected boolean isValidHgRepositoryPath(File path) {
		File hgDir = new File( path, getScmSpecificFilename() );
		try {
			return ( hgDir.isDirectory() && hgDir.list().length > 0 );
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#cat(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, java.lang.String, java.io.OutputStream)
	 */
	public void cat(ScmRepository repository, ScmFileSet fileSet, String revision, OutputStream dst)
			throws ScmException {
		// Writes the content of the file set's files at the given revision to dst; a null revision
		// means the working-copy parent. The command is assembled by hand: the root is added
		// first, then "-y", and no "--encoding" option is given. The whole output is buffered in
		// memory before it is written.
		if ( fileSet == null ) {
			throw new ScmException( "You must provide fileSet" );
		}

		List<String> cmd = createHgBaseCommand();
		addRepositoryRootToCommand(cmd, fileSet);
		cmd.add("-y");

		if ( logger.isDebugEnabled() )
			cmd.add("--debug");


		cmd.add( BasicCommands.CAT.getCommand() );

		if ( revision != null ) {
			cmd.add( "--rev=" + revision );
		}
		cmd.addAll( fileSetToCommand(fileSet) );

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			File workingDirectory = fileSet.getBasePath();
			execute(cmd, new ExecuteParameter(workingDirectory, null).setOutStream(out));
			byte[] bytes = out.toByteArray();
			// Binary content is copied byte for byte. Text is decoded and re-encoded with the
			// provider charset, which leaves it unchanged when the charsets agree.
			if (DiffGenerator.isBinary(bytes)) {
				dst.write(bytes);
			} else {
				// Decode and re-encode text content with the provider charset
				dst.write(out.toString(getCharsetName()).getBytes(getCharsetName()));
			}
		} catch (IOException e) {
			throw new ScmException(e);
		} finally {
			try {
				out.close();
			} catch (IOException e) { logger.warn("Exception when closing stream", e); }
		}

	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#checkOut(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, boolean, java.lang.String, com.oblavel.codebeamer.scm.handler.ScmEventHandler)
	 */
	public void checkOut(ScmRepository repository, ScmFileSet fileSet,
			boolean recursive, String tag, ScmEventHandler handler)
			throws ScmException {

		// A base path is required. When the repository URL points at the base path itself there is
		// nothing to clone, so the working copy is only updated to the tag.
		requireFilesetWithBasePath(fileSet, true);

		if ( selfCheckOut(repository, fileSet.getBasePath()) ) {
			updateAfterPull(BasicCommands.UPDATE.getCommand(), repository, fileSet, recursive, tag, handler);
		} else {
			// Otherwise the base directory is emptied and removed, because hg clone creates its
			// own destination. The clone runs from the parent directory with the directory name as
			// target; for example, base path /work/repo clones into "repo" from /work. A non-blank
			// tag limits the clone with --rev.
			List<String> cmd = createHgCommand();
			cmd.add( BasicCommands.CLONE.getCommand() );
			tag = StringUtils.trimToNull(tag);
			if (tag != null) {
				cmd.add("--rev=" + tag);
			}
			HgScmProviderRepository hgRepository = (HgScmProviderRepository)repository.getProviderRepository();
			cmd.add( hgRepository.getCloneUrl() );

			String dirName = fileSet.getBasePath().getName();
			try {
				FileUtils.cleanDirectory( fileSet.getBasePath() );
				fileSet.getBasePath().delete();
			} catch (IOException ex) {
				throw new ScmException(ex);
			}
			cmd.add(dirName);

			File workDir = fileSet.getBasePath().getParentFile();
			// Update events are reported only when a handler is given.
			OutputStreamLineConsumer consumer = (handler != null) ? new PullCommandConsumer(handler) : null;
			if ( needsSshPass(hgRepository)) {
				executeWithSshPass(cmd, workDir, consumer, hgRepository.getPassword());
			} else {
				execute(cmd, workDir, consumer);
			}
		}
	}

	/**
	 * sshpass is used only when all three conditions hold: the clone URL starts with the SSH type
	 * name followed by "://", an sshpass command is configured, and the repository has a non-blank
	 * password.
	 */
	protected boolean needsSshPass(HgScmProviderRepository hgRepository) {
		return hgRepository.getCloneUrl().startsWith( TransportType.SSH.getTypeName() + "://") && CollectionUtils.isNotEmpty(Config.getSshpassCommand()) && StringUtils.isNotBlank(hgRepository.getPassword());
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#update(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, boolean, java.lang.String, com.oblavel.codebeamer.scm.handler.ScmEventHandler)
	 */
	public void update( ScmRepository repository, ScmFileSet fileSet,
			boolean recursive, String tag, ScmEventHandler handler)
			throws ScmException {
		// Pulls first, without a revision or force, then updates to the tag with "-C", which
		// discards local changes. The pull returns early when the base path is the repository
		// itself, and clones instead when the path is not yet a repository.
		pull(repository, fileSet, null, false);
		updateAfterPull(BasicCommands.UPDATE.getCommand(), repository, fileSet, recursive, tag, handler);
	}


	/**
	 * Shared by checkOut, update, list and clean. It refuses paths without hg metadata, then runs
	 * the given command with "-R <root>", an optional "--rev" and "-C", so uncommitted changes are
	 * overwritten. recursive is not used.
	 */
	protected void updateAfterPull(String command, ScmRepository repository, ScmFileSet fileSet,
			boolean recursive, String tag, ScmEventHandler handler)
	throws ScmException {
		requireFilesetWithBasePath(fileSet, false);
		if ( !isValidHgRepositoryPath(fileSet.getBasePath()) )
			throw new ScmException("Given local path is not (part of) a Mercurial repository");
		List<String> cmd = createHgCommand();
		addRepositoryRootToCommand(cmd, fileSet);
		cmd.add(command);
		tag = StringUtils.trimToNull(tag);
		if (tag != null) {
			cmd.add("--rev=" + tag);
		}
		cmd.add("-C");
		execute(cmd, fileSet.getBasePath() ,(handler != null) ? new PullCommandConsumer(handler) : null);
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#listRemote(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, boolean, java.lang.String)
	 */
	@SuppressWarnings("rawtypes")
	public List listRemote(ScmRepository repository, ScmFileSet fileSet, boolean recursive,
			String tag) throws ScmException {
		throw new ScmException( new UnsupportedOperationException( "listRemote operation is not supported for Mercurial SCM" ) );
	}

	/**
	 * Returns status of files under a repository directory. True if there was no
	 * listed files in result (i.e. all files are tracked, with nothing changed,
	 * or only untracked files are present.  False if anything else is reported
	 * @param repoDir
	 * @return
	 * @throws ScmException
	 */
	private boolean status( File repoDir ) throws ScmException {
		// Runs "hg status" in repoDir. An empty result means nothing changed, and lines that all
		// start with "?" are only untracked files, so that also counts as clean. Any other status
		// letter, for example "M a.txt", makes it return false. merge uses the result to decide
		// whether a commit is needed.
		List<String> cmd = createHgCommand();
		cmd.add( BasicCommands.STATUS.getCommand() );

		OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer(true);

		execute(cmd, repoDir, consumer);

		List<String> entries = consumer.getEntries();

		if (entries != null && entries.size() == 0)
			return true;

		for (String entry : entries) {
			if (!entry.startsWith("?"))
				return false;
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#list(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, boolean, java.lang.String, boolean)
	 */
	@SuppressWarnings("unchecked")
	public List list(ScmRepository repository, ScmFileSet fileSet,
			boolean recursive, String tag, boolean withDetails)
			throws ScmException {

		// A cached listing for the same repository, file set, tag and detail flag is returned as
		// is; otherwise "hg locate" runs and its result is stored.
		List<ScmDirEntry> dirEntries = super.getCachedList(cache, repository, fileSet, tag, withDetails);

		if (dirEntries == null) {
			List<String> cmd = createHgCommand();
			cmd.add( BasicCommands.LOCATE.getCommand() );
			// A blank tag defaults to "tip", and the revision goes through escapeRef so hg reads
			// it as one literal revset string.
			tag = StringUtils.defaultString(StringUtils.trimToNull(tag), "tip");
			cmd.add("--rev");
			cmd.add(escapeRef(tag));
			String subPath = "";

			File repositoryRoot = null;
			if ( fileSet != null ) {
				repositoryRoot = fileSet.getBasePath();
				// Only the first file of the set is used, as the subdirectory to list. If it does
				// not exist locally, the working copy is first updated to the tag. A path that is
				// still not a directory afterwards, including a plain file, is listed from the
				// root.
				if ( fileSet.getFileList().size() > 0 ) {
					subPath = fileSet.getFileList().get(0);

					File fullPath = new File(fileSet.getBasePath(), subPath);
					if ( !fullPath.exists() && StringUtils.isNotBlank(subPath) )
						updateAfterPull(BasicCommands.UPDATE.getCommand(), repository, fileSet, recursive, tag, null);
					if ( !fullPath.isDirectory() ) {
						subPath = "";
					}
				}
			} else {
				// Without a file set the repository must be local. URLs starting with the HTTP
				// type name are rejected, a file URL is reduced to its path, and the path must
				// contain hg metadata.
				String url = repository.getProviderRepository().toString();
				if ( StringUtils.startsWith(url, TransportType.HTTP.getTypeName()) ) {
					throw new ScmException( new UnsupportedOperationException("list operation is not supported for remote Mercurial repository") );
				}

				if ( StringUtils.startsWith(url, TransportType.FILE.getTypeName()) ) {
					url = StringUtils.substringAfter(url, TransportType.FILE.getTypeName() + "://");
				}

				File path = new File( url );
				if ( !isValidHgRepositoryPath(path) ) {
					throw new ScmException( "Given path is not (part of) a Mercurial repository" );
				}

				repositoryRoot = path;
			}

			subPath = StringUtils.trimToNull(subPath);
			if ( subPath != null ) {
				// "-I" restricts locate to the subpath; ScmHgListConsumer gets the same recursive
				// flag, subpath and tag to shape its entries.
				cmd.add("-I");
				cmd.add(subPath);
			}
			if ( recursive ) {
				cmd.add( "--include" );
				cmd.add( "." );
			}

			ScmHgListConsumer consumer = new ScmHgListConsumer(recursive, subPath, tag);

			execute(cmd, repositoryRoot, consumer);

			dirEntries =   consumer.getEntries();
			// Adding details costs one extra "hg log" run over all listed paths.
			if ( withDetails ) {
				getLastCommitDetailsForPaths(repositoryRoot, tag, dirEntries);
			}

			putCachedList(cache, repository, fileSet, tag, dirEntries, withDetails );
		}

		return dirEntries;
	}

	/**
	 * Fills revision, message, author and date of each listed entry from a single XML log run
	 * restricted to the listed paths. With a branch, the log covers "0..<full id of branch>", so
	 * only history up to that head counts. "--" stops option parsing before the path list.
	 * Directories are passed by relative path; files without one are passed by name.
	 */
	private void getLastCommitDetailsForPaths(File repositoryRoot, String branch, List<ScmDirEntry> dirEntries) throws ScmException {
		ProcessChangeLogAsXML process = new ProcessChangeLogAsXML( repositoryRoot );
		List<String> cmd = process.cmd;

		branch = StringUtils.trimToNull(branch);
		if (branch != null) {
			cmd.add("--rev");
			String cid = getLongChangesetId(repositoryRoot, branch);
			cmd.add("0.." +  cid);
		}
		cmd.add("--verbose");

		cmd.add("--");
		for (ScmDirEntry entry : dirEntries) {
			String fileName = entry.getRelativePath();

			if (!entry.isDirectory() && (fileName == null)) {
				fileName = entry.getName();
			}
			cmd.add(fileName);
		}

		List<ScmChangeSet> changeSets;
		try {
			changeSets = process.call();
		} catch (IOException ex) {
			throw new ScmException( ex );
		}
		// Reverses the order hg printed. When hg lists the range oldest first,
		// getCommitDetailsFromLog then meets the newest matching changeset first.
		Collections.reverse(changeSets);

		getCommitDetailsFromLog(changeSets, dirEntries);
	}

	/**
	 * Add last commit details to the directory list
	 *
	 * @param changeSets list of ChangeLogs
	 * @param dirEntries
	 */
	private void getCommitDetailsFromLog( List<ScmChangeSet> changeSets, List<ScmDirEntry> dirEntries ) {
		// For each entry, changesets are scanned in list order and the first one that touches the
		// entry wins. A directory matches any changed path that begins with its relative path plus
		// "/"; a file matches only its exact relative path. Example: directory "src" matches
		// "src/a.java" but not "srcx/b". Entries without a match keep their previous details.
		for (ScmDirEntry entry : dirEntries) {

			for (ScmChangeSet cs : changeSets) {
				boolean found = false;
			    String relativePath = entry.getRelativePath();
			    for (ScmChangeFile file : cs.getChangedFiles() ) {
			    	if ( file.getPath() == null) {
			    		continue;
			    	}
			    	String filePath = file.getPath();
			    	if ( (entry.isDirectory() && filePath.startsWith( relativePath + "/") ) || (!entry.isDirectory() && filePath.equals( relativePath ) ) ){
			    		entry.setRevision(  cs.getRevision() );
			    		entry.setCommitMessage( cs.getMessage() );
			    		entry.setAuthor( cs.getAuthor() );
			    		entry.setDate( cs.getDate() );
			    		found = true;
			    		break;
			    	}
			    }
			    if ( found )
			    	break;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#getChangeLog(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, boolean, java.util.Date, java.util.Date, java.lang.String, com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler, boolean)
	 */
	public void getChangeLog(ScmRepository repository, ScmFileSet fileSet,
			boolean recursive, Date startDate, Date endDate, String branch,
			ScmChangeLogHandler logHandler, boolean calculateBranches)
			throws ScmException {
		// Runs without a result list, and -1 means no "--limit", so changesets reach logHandler
		// only. calculateBranches is ignored.
		changeLog(repository, fileSet, recursive, startDate, endDate, branch, logHandler, null, -1);
	}

	/**
	 * Format date in a predefined format which is compatible with hg revset
	 *
	 * @param date
	 * @return
	 */
	protected String dateCommandLineFormatter(Date date ) {
		// Returns an empty string for null. A new SimpleDateFormat is made on each call, so
		// threads never share one formatter.
		if ( date == null )
			return "";
		// English Locale is used because Mercurial date format should be locale independent
		SimpleDateFormat dateFormat = new SimpleDateFormat(TIMESTAMP_FORMAT, java.util.Locale.US);
		return dateFormat.format(date);
	}

	/**
	 * Overload chain: this one fixes reverse to false, and the next fixes allCommitsInRange and
	 * onlyNotMerged to false.
	 */
	protected void changeLog(ScmRepository repository, ScmFileSet fileSet,
			boolean recursive, Date startDate, Date endDate, String branch,
			ScmChangeLogHandler logHandler, List<ScmChangeSet> result, int limit, boolean hideWarning) throws ScmException {
		changeLog(repository, fileSet, recursive, startDate, endDate, branch, logHandler, result, limit, hideWarning, false);
	}

	protected void changeLog(ScmRepository repository, ScmFileSet fileSet,
			boolean recursive, Date startDate, Date endDate, String branch,
			ScmChangeLogHandler logHandler, List<ScmChangeSet> result, int limit, boolean hideWarning, boolean reverse) throws ScmException {
		changeLog(repository, fileSet, recursive, startDate, endDate, branch, logHandler, result, limit, hideWarning, reverse, false, false);
	}

	/**
	 * Supplies the hg run behind the inherited XML change-log processing. Callers fill cmd with
	 * extra log arguments and then call call(), which yields the parsed changesets;
	 * executeChangeLog is the hook that actually starts hg.
	 */
	class ProcessChangeLogAsXML extends HgXmlChangeLogProcessor {
		/**
		 * Arguments appended after "log --style xml": revsets, date filters, "-R" and paths.
		 */
		protected List<String> cmd = new ArrayList<>();

		protected BasicCommands logCommand = BasicCommands.LOG;

		protected File workDir;
		/**
		 * Defaults to suppressing warnings from execute; changeLog replaces it with the caller's
		 * choice.
		 */
		protected boolean hideWarning = true;
		protected ScmChangeLogHandler logHandler;
		/**
		 * When true, "--debug" is added to the log command; changeLog and
		 * getRevisionSymbolInformation switch it on.
		 */
		protected boolean debug = false;

		public ProcessChangeLogAsXML(File workDir) {
			this.workDir = workDir;
		}

		public BasicCommands getLogCommand() {
			return logCommand;
		}

		public ProcessChangeLogAsXML setLogCommand(BasicCommands command) {
			logCommand = command;
			return this;
		}

		public boolean isDebug() {
			return debug;
		}

		public ProcessChangeLogAsXML setDebug(boolean debug) {
			this.debug = debug;
			return this;
		}

		@Override
		public void executeChangeLog(OutputStream out, String encoding) throws SAXException, IOException {
			List<String> command = new ArrayList<>();
			command = createHgCommand(encoding);;
			command.add( getLogCommand().getCommand() );
			if ( debug ) {
				command.add("--debug");
			}
			command.add("--style");
			command.add("xml");
			command.addAll(cmd);

			try {
				HgExeScmProvider.this.execute(command, new ExecuteParameter(workDir, null).setHideWarning(hideWarning).setOutStream(out));
			} catch (ScmException ex) {
				throw new IOException( ex );
			}
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}

	}

	/**
	 * Factory for use outside this class; the processor runs hg in workDir with whatever arguments
	 * are added to its cmd list.
	 */
	public ProcessChangeLogAsXML createChangeLogXmlProcessor( File workDir ) {
		return new ProcessChangeLogAsXML(workDir);
	}

	protected void changeLog( ScmRepository repository, ScmFileSet fileSet, boolean recursive,
			Date startDate, Date endDate, String symbol, ScmChangeLogHandler logHandler,
			List<ScmChangeSet> result, int limit, boolean hideWarning, boolean reverse,
			boolean allCommitsInRange, boolean onlyNotMerged)
	throws ScmException {
			// Central log query. A non-blank symbol is first looked up among the local branches,
			// which decides between a branch range and a single revision below.
			boolean isBranch = false;
			symbol = StringUtils.trimToNull(symbol);
			if (symbol != null) {
				ScmSymbol branchSym = new ScmSymbol(symbol, false);
				List<ScmSymbol> branches = listLocalBranches(repository, fileSet);
				isBranch = branches.contains( branchSym );
			}

			File workDir = null;
			// The working directory is the base path when it is an existing directory, or the
			// repository path when there is no file set. A file set whose base path is not a
			// directory leaves it null.
			if ( fileSet != null ) {
				if ( fileSet != null && fileSet.getBasePath() != null && fileSet.getBasePath().isDirectory() ) {
					workDir = fileSet.getBasePath();
				}
			} else {
				workDir = new File( getRepoPath(repository) );
			}

			ProcessChangeLogAsXML process = new ProcessChangeLogAsXML( workDir ).setDebug(true);
			process.hideWarning = hideWarning;
			process.logHandler = logHandler;

			List<String> cmd = process.cmd;
			addRepositoryRootToCommand(cmd, fileSet);

			// Date filter: start only gives ">start", end only gives "<end", and both give "start
			// to end", in hg date-range syntax.
			if ( startDate != null && endDate == null ) {
				cmd.add( "-d" );
				cmd.add( ">" + dateCommandLineFormatter(startDate) );
			} else if ( startDate == null && endDate != null ) {
				cmd.add( "-d" );
				cmd.add( "<" + dateCommandLineFormatter(endDate) );
			} else if ( startDate != null && endDate != null ) {
				cmd.add( "-d" );
				cmd.add( dateCommandLineFormatter(startDate) + " to " + dateCommandLineFormatter(endDate) );
			}
			if ( limit > 0 ) {
				cmd.add("--limit");
				cmd.add( Integer.toString(limit) );
			}
			// Revset examples for symbol "dev". A branch with reverse gives "'dev':0". A branch
			// without reverse gives "0::'dev'", or "0:'dev'" by revision number when
			// allCommitsInRange is set. Anything that is not a branch gives "'dev'" alone.
			// onlyNotMerged appends " and not merge()", for example "0::'dev' and not merge()".
			if ( symbol != null ) {
				cmd.add("-r");
				String revSpec = "";
				if ( isBranch ) {
					if ( reverse ) {
						revSpec = "'" + symbol + "':0";
					} else {
						String refSeparator = allCommitsInRange?":":"::";
						revSpec = "0" + refSeparator + "'" + symbol + "'";
					}
				} else {
					revSpec =  "'" + symbol + "'" ;
				}
				if (onlyNotMerged) {
					revSpec = String.format("%s and not merge()", revSpec);
				}
				cmd.add(revSpec);
			}

			// File names restrict the log to those paths.
			cmd.addAll(fileSetToCommand(fileSet));

			List<ScmChangeSet> changesets;
			try {
				changesets = process.call();
				// Changesets are published to the handler before they are added to result, so both
				// see the same list.
				publishLogEntries(logHandler, changesets, true);
			} catch (IOException ex) {
				throw new ScmException( ex );
			}

			if ( result != null )
				result.addAll(changesets);
	}

	private List<String> fileSetToCommand(ScmFileSet fileSet) {
		return fileSetToCommand(fileSet, false);
	}

	/**
	 * Converts the files of the fileset to a list of command arguments
	 *
	 * @param fileSet
	 * @param firstOnly if true add only the first file from the file list
	 */
	private List<String> fileSetToCommand(ScmFileSet fileSet, boolean firstOnly) {
		// Each file becomes one argument with forward slashes; a null set or an empty list gives
		// an empty result.
		List<String> cmd = new ArrayList<>();

		if ( fileSet != null ) {
			List<String> fileList = fileSet.getFileList();
			if ( fileList != null && !fileList.isEmpty() ) {
				for ( String name : fileList ) {
					cmd.add( name.replace('\\', '/') );
				}

				if ( firstOnly && cmd.size() >= 1 )
					return cmd;
			}
		}
		return cmd;
	}

	protected void changeLog( ScmRepository repository, ScmFileSet fileSet, boolean recursive,
			Date startDate, Date endDate, String branch, ScmChangeLogHandler logHandler,
			List<ScmChangeSet> result,  int limit) throws ScmException {
		changeLog(repository, fileSet, recursive, startDate, endDate, branch, logHandler, result, limit, false);
	}

	/**
	 * Checks to see if a given url exists
	 */
	public void ping(ScmRepository repository) throws ScmException {
		HgScmProviderRepository hgRepository = (HgScmProviderRepository)repository.getProviderRepository();

		// Local repositories, with no protocol or FILE, only need an existing metadata directory;
		// no hg process runs.
		if ( hgRepository.getProtocol() == null || hgRepository.getProtocol() == TransportType.FILE ) {
			File dir = new File( hgRepository.getPath(), getScmSpecificFilename() );
			if ( !dir.isDirectory() )
				throw new ScmRepositoryException( "<" + hgRepository.getPath() + "> isn't an existing directory" );
			return;
		}

		// Remote checks run from cheapest to costliest: a host name is present, DNS resolves it, a
		// TCP connection opens when a port is given, and finally an actual clone succeeds.
		final String hostName = hgRepository.getHost();
		if ( StringUtils.isBlank(hostName) )
			throw new ScmRepositoryException( "Unset host" );

		try {
			InetAddress.getByName(hostName);
		} catch (UnknownHostException ex) {
			throw new ScmRepositoryException( "Unknown host: " + hostName );
		}

		final int port = hgRepository.getPort();
		if (port > 0) {
			try {
				SocketUtils.testConnection(hostName, port);
			} catch (IOException e) {
				throw new ScmRepositoryException(e);
			}
		}

		File checkOutDir = null;
		try {
			// createTempFile reserves a unique name; the file is then deleted and recreated as a
			// directory to hold the clone, and the finally block removes it.
			checkOutDir = File.createTempFile("cbhgpgtmp", null);
			checkOutDir.delete();
			checkOutDir.mkdir();

			// Clones only revision 0 with no working copy ("-U"). This is a small transfer that
			// still proves hg can read the URL with the given credentials. hg failures surface as
			// ScmException.
			List<String> cmd = createHgCommand();
			cmd.add(BasicCommands.CLONE.getCommand());
			cmd.add("-r");
			cmd.add("0");
			cmd.add("-U");
			cmd.add(hgRepository.toString());

			if ( needsSshPass(hgRepository)) {
				executeWithSshPass(cmd, checkOutDir, null, hgRepository.getPassword());
			} else {
				execute(cmd, checkOutDir, null);
			}
		} catch (IOException e) {

		} finally {
			Common.rmdir(checkOutDir);
		}
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#createLocalRepository(java.io.File)
	 */
	public ScmRepository createLocalRepository(File path) throws ScmException {

		List<String> cmd = createHgBaseCommand();
		cmd.add("init");
		cmd.add(path.getAbsolutePath());

		execute(cmd, (File)null);

		String dir = path.getAbsolutePath().replace('\\', '/');
		String repository = "file://" + dir;
		ScmProviderRepository providerRepository = makeProviderScmRepository(repository, ':');
		return new ScmRepository(providerRepository);
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#add(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, boolean, java.lang.String, boolean)
	 */
	public void add(ScmRepository repository, ScmFileSet fileSet,	boolean recursive, String message, boolean binary) throws ScmException {
		if ( fileSet == null ) {
			throw new ScmException("You must provide fileSet");
		}

		File basePath = fileSet.getBasePath();
		if ( basePath == null ) {
			throw new ScmException("You must provide basePath");
		}

		// When files are listed, they are added relative to the base path. When none are listed,
		// the base directory itself is added by name from its parent, which schedules everything
		// below it.
		List<String> cmd = createHgCommand();
		addRepositoryRootToCommand(cmd, fileSet);
		cmd.add( BasicCommands.ADD.getCommand() );

		List<String> fileList = fileSetToCommand(fileSet);
		File workDir = null;
		if ( !fileList.isEmpty() ) {
			cmd.addAll( fileList );
			workDir = basePath;
		} else {
			cmd.add( basePath.getName().replace('\\', '/') );
			workDir = basePath.getParentFile();
		}

		execute(cmd, workDir);
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#commit(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, boolean, java.lang.String)
	 */
	public void commit( ScmRepository repository, ScmFileSet fileSet,
			boolean recursive, String message)
			throws ScmException {
		commit(repository, fileSet, recursive, message, null);
	}

	public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, String userName) throws ScmException {
		commit(repository, fileSet, recursive, message, userName, false);
	}

	public void commit(ScmRepository repository, ScmFileSet fileSet,
			boolean recursive, String message, String commiterName, boolean close)
	throws ScmException {
		// The message is written to a temporary file and passed with "-l", so multi-line text
		// reaches hg unchanged. The file is deleted in the finally block even if hg fails.
		requireFilesetWithBasePath(fileSet, false);

		List<String> cmd = createHgCommand();
		addRepositoryRootToCommand(cmd, fileSet);
		cmd.add( BasicCommands.COMMIT.getCommand() );

		File messageFile = null;
		try {
			messageFile = createCommitMessageFile(message);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
		cmd.add("-l");
		cmd.add(messageFile.getAbsolutePath().replace('\\', '/'));

		// A blank name leaves hg to take the user from its configuration; close adds
		// "--close-branch".
		commiterName = StringUtils.trimToNull(commiterName);
		if (commiterName != null) {
			cmd.add("--user=" + commiterName);
		}

		if (close) {
			cmd.add("--close-branch");
		}

		// The process runs in the directory of the first listed file, or in that file's parent
		// when it is not a directory. No file arguments are passed, so hg commits every change in
		// the repository given by "-R".
		List fileList = fileSet.getFileList();

		File workDir = null;
		if ( fileList != null && !fileList.isEmpty() ) {
			String path = fileList.get(0).toString().replace('\\', '/');
			workDir = new File( fileSet.getBasePath(), path );
			if (!workDir.isDirectory()) {
				workDir = workDir.getParentFile();
			}
		} else {
			workDir = fileSet.getBasePath();
		}
		try {
			execute(cmd, workDir);
		} finally {
			messageFile.delete();
		}
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#getDiffCapabilities()
	 */
	@SuppressWarnings("deprecation")
	public DiffCapabilities getDiffCapabilities() {
		return new DiffCapabilities(false, true, true);
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#diff(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, java.lang.String, java.lang.String, java.io.OutputStream, boolean, boolean)
	 */
	public void diff(ScmRepository repository, ScmFileSet fileSet,	String revision1, String revision2, OutputStream dst, boolean includeHeader, boolean noMerges)
		throws ScmException {
		// Runs "hg diff" against the root of the file set or of the repository, with up to two
		// "--rev" options; with a single revision hg compares it to the working copy. Only the
		// first file of the set is passed.
		List<String> cmd = createHgCommand();
		File repoDir = getWorkingDir(fileSet, repository);
		addRepositoryRootToCommand( cmd, repoDir );
	    cmd.add( BasicCommands.DIFF.getCommand() );
	    revision1 = StringUtils.trimToNull(revision1);
		if ( revision1 != null ) {
			cmd.add( "--rev=" + revision1 );
		}
		String rev2 = StringUtils.trimToNull(revision2);
		if ( rev2 != null ) {
			cmd.add( "--rev=" + rev2 );
		}
		cmd.addAll( fileSetToCommand(fileSet, true) );

		// Without headers, the output is buffered in a DiffOutputStream, which the cast below
		// relies on being a ByteArrayOutputStream; the header is stripped before the text is
		// written to dst. With headers, hg writes straight to dst.
		OutputStream diffOut = !includeHeader ? new DiffOutputStream() : dst;

		execute(cmd, new ExecuteParameter(repoDir, null).setThrowExceptionWithoutErrorMessage(false).setOutStream(diffOut));

		if (!includeHeader) {
			ByteArrayOutputStream out = (ByteArrayOutputStream) diffOut;
			String rawDiff = out.toString();
			rawDiff = removeHeaderFromDiff(rawDiff);
			try {
				dst.write(rawDiff.getBytes(getCharsetName()));
			} catch (IOException e) {
				logger.info(e);
			}
		}
	}

	public MessageResolver isAvailable() {
		// Checks that the hg executable exists and reports at least LEAST_REQUIRED_HG_VERSION.
		return isAvailableAndVersionSupported( HG_EXECUTABLE, LEAST_REQUIRED_HG_VERSION );
	}

	protected String getExecutableVersion() throws ScmException {
        // Runs "hg -q version" without a working directory and returns the first line of its
        // trimmed output.
        String clientVersion = UNKNOWN_VERSION;

        List<String> cmd = createHgBaseCommand();
        cmd.add("-q");
        cmd.add("version");

        OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
        execute(cmd, null, consumer);

        String content = StringUtils.trimToEmpty(consumer.toString());
        clientVersion = StringUtils.substringBefore(content, "\n");

        return clientVersion;
	}

	protected File createCommitMessageFile(String message) throws IOException {
		// Creates a file in the default temp directory holding message in the provider charset;
		// callers delete it in their finally blocks.
		File file = File.createTempFile("cbhgcmt", null);
		Common.writeStringToFile(file, message, getCharsetName());
		return file;
	}

	/**
	 * Imports the patch files of the file set into the Mercurial repository using hg import
	 *
	 * @param fileSet the base path and the patch files to import
	 * @param comment the comment to set for the commit
	 */
	@Override
	public void importFile(ScmRepository repository, ScmFileSet fileSet,
			boolean recursive, String comment, boolean useGlobalIgnores) throws ScmException {
		// "--exact" makes hg apply each patch on the parent recorded in it and require the
		// resulting node to match. The temporary comment file supplies the commit message and is
		// always deleted.
		requireFilesetWithBasePath(fileSet, false);

		List<String> cmd = createHgCommand();
		addRepositoryRootToCommand(cmd, fileSet);
		cmd.add( BasicCommands.IMPORT.getCommand() );
		File messageFile = null;
		try {
			messageFile = createCommitMessageFile(comment);
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
		cmd.add("-l");
		cmd.add(messageFile.getAbsolutePath().replace('\\', '/'));

		cmd.add("--exact");

		cmd.addAll( fileSetToCommand(fileSet) );

		try {
			execute(cmd, fileSet.getBasePath(), new ScmLoggerConsumer());
		} finally {
			messageFile.delete();
		}
	}

	@Override
	public void importDump(File repositoryRoot, File dumpFile, final ProgressMonitor progressMonitor) throws ScmException {
		if ( !isValidHgRepositoryPath(repositoryRoot) ) {
			throw new ScmException( "A valid repository must be provided" );
		}

		// Unbundles the dump into an existing repository and updates its working copy ("-u").
		// "--debug" is added only when a monitor is given, and the consumer below looks for
		// progress lines in that output.
		List<String> cmd = createHgCommand();
		cmd.add( BasicCommands.UNBUNDLE.getCommand() );

		cmd.add("-u");
		if ( progressMonitor != null ) {
			cmd.add("--debug");
		}
		cmd.add( dumpFile.getAbsolutePath().replace('\\', '/') );

		execute(cmd, repositoryRoot, new ScmLoggerConsumer() {

			// Matches the first "done/total" pair in a line. Example: "files: 12/40 chunks" sets
			// the counter to 12 and the total to 40.
			final Pattern extractProgress = Pattern.compile("(\\d+)/(\\d+)");

			@Override
			public void consumeLine(String line) {
				super.consumeLine(line);
				if ( progressMonitor != null ) {
					// Until a total is known, every output line increments the counter, so the
					// monitor still shows movement.
					if (progressMonitor.getTotal() == null) {
						progressMonitor.incrementCounter();
					}
					if ( line != null ) {
						if ( line.startsWith("manifests:") || line.startsWith("files:") ) {
							try {
								Matcher matcher = extractProgress.matcher(line);
								if (matcher.find()) {
									Long progress = Long.valueOf(matcher.group(1));
									Long total = Long.valueOf(matcher.group(2));
									progressMonitor.setCounter(progress).setTotal(total);
								}
							} catch (Exception ex) {
								if ( HgExeScmProvider.logger.isDebugEnabled() ) {
									HgExeScmProvider.logger.debug("Failed to extract progress information from line:<" + line + ">", ex);
								}
							}
						}
					}
				}
			}

		});
	}

	/**
	 * Creates a hg-compatible provider repository from an already built uri
	 * (&lt;path&gt; or &lt;hg:scheme&gt;://&lt;path&gt;)
	 *
	 * @param scmSpecificUrl
	 * @param delimiter Character which separates sub-elements of url
	 * @return HgScmProviderRepository built from scmSpecificUrl
	 */
	public ScmProviderRepository makeProviderScmRepository( String scmSpecificUrl,
			char delimiter ) throws ScmRepositoryException {

		// Accepts three shapes once backslashes are converted to slashes. The first is an absolute
		// path starting with "/". The second is a file URL, whose path is the text after the FILE
		// type name and "://". The third is an HTTP, HTTPS or SSH URL, which
		// HgScmProviderRepository parses itself. Any other input is logged and rejected. delimiter
		// is not used.
		if ( scmSpecificUrl.length() == 0 ) {
			throw new ScmRepositoryException( "Invalid SCM URL" );
		}
	    logger.info( "Repo specific URL: " + scmSpecificUrl );
		// Convert Windows path separators into URL separators
		scmSpecificUrl = scmSpecificUrl.replace('\\', '/');
		try {
			if ( scmSpecificUrl.charAt(0) == '/' ) {
				return new HgScmProviderRepository( scmSpecificUrl, null, null, null, null );
			}

			if ( scmSpecificUrl.startsWith(TransportType.FILE.getTypeName()) ) {
				String path = scmSpecificUrl.substring((TransportType.FILE.getTypeName() + "://").length());
				return new HgScmProviderRepository( path, TransportType.FILE, null, null, null );
			}

			if ( scmSpecificUrl.startsWith(TransportType.HTTP.getTypeName()) ||
				 scmSpecificUrl.startsWith(TransportType.HTTPS.getTypeName()) ||
				 scmSpecificUrl.startsWith(TransportType.SSH.getTypeName()) ) {
				return new HgScmProviderRepository( scmSpecificUrl );
			}
		} catch ( MalformedURLException urlEx ) {
			throw new ScmRepositoryException( urlEx );
		}

		logger.warn( "Cannot identify url schema: " + scmSpecificUrl );

		throw new ScmRepositoryException( "Invalid SCM URL or protocol not supported" );
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#getProperties(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, java.lang.String)
	 */
	public Map<String, Object> getProperties(ScmRepository repository,
			ScmFileSet fileSet, String revision) throws ScmException {
		// Properties are not supported; callers receive null, not an empty map.
		return null;
	}

	@Override
	public void cleanUp( ScmRepository repository, File workingCopyRoot ) throws ScmException {
		File hgRepositoryDir = workingCopyRoot;
		if ( hgRepositoryDir.isDirectory() ) {
			try {
				File[] localHgFiles = hgRepositoryDir.listFiles();
				// Deletes the files, descending into subdirectories except the metadata directory
				for ( int i = 0; i < localHgFiles.length; i++ ) {
					if ( localHgFiles[i].isDirectory() ) {
						if ( !localHgFiles[i].getName().equalsIgnoreCase( getScmSpecificFilename() ) ) {
							// Appending the children grows the array the loop is walking, so
							// nested files are reached breadth-first. Directories themselves are
							// left in place, and the metadata directory is never entered.
							localHgFiles = (File[]) ArrayUtils.addAll(localHgFiles, localHgFiles[i].listFiles());
						}
					} else {
						localHgFiles[i].delete();
					}
				}
			} catch ( SecurityException ex ) {
				throw new ScmException(ex);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#isDistributed()
	 */
	@Override
	public boolean isDistributed() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#push(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, java.lang.String, boolean)
	 */
	@Override
	public void push(ScmRepository repository, ScmFileSet fileSet,
			String revision, boolean force) throws ScmException {
		pullOrPush(BasicCommands.PUSH, fileSet, repository, revision, force);
	}

	/**
	 * {@inheritDoc}
	 * @see com.oblavel.codebeamer.scm.provider.ScmProvider#pull(com.oblavel.codebeamer.scm.provider.ScmRepository, com.oblavel.codebeamer.scm.ScmFileSet, java.lang.String, boolean)
	 */
	@Override
	public void pull(ScmRepository repository, ScmFileSet fileSet,
			String revision, boolean force) throws ScmException {
		pullOrPush(BasicCommands.PULL, fileSet, repository, revision, force);
	}

	public void fork( ScmRepository parent, ScmRepository fork ) throws ScmException {
		// Clones the parent's clone URL without a working copy ("-U") into the fork's local path,
		// removing anything already there. Afterwards a forced local tag, named by getTagName for
		// "default" to "default", is set in the parent at the parent's default head.
		// findLastCommonRevision later reads that tag as the fork point.
		List<String> cmd = createHgCommand();
		cmd.add( BasicCommands.CLONE.getCommand() );
		cmd.add("-U");

		cmd.add( ((HgScmProviderRepository)parent.getProviderRepository()).getCloneUrl() );
		String destination = fork.getProviderRepository().toString();
		if ( destination.startsWith("file://") ) {
			destination = destination.replace("file://", "");
		}
		File f = new File( destination );
		if ( f.exists() ) {
			logger.warn("Removing existing <" + f.getAbsolutePath() + ">");
			FileUtils.deleteQuietly(f);
		}
		cmd.add( destination );
		File repoDir = new File( getRepoPath(parent) );
		execute(cmd, repoDir, null);

		setBookmark(repoDir, getTagName(fork, "default", "default"), getBranchHead(parent, "default", false, null));
	}

	@Override
	public List<ScmSymbol> listLocalBranches(ScmRepository repository,
			ScmFileSet fileSet) throws ScmException {
		// A null repository gives an empty list. Branches come from findBranch, possibly from the
		// cache, and are sorted ignoring case.
		if ( repository == null )
			return Collections.emptyList();
		String repoPath = getRepoPath(repository);
		File repo = ( fileSet != null && fileSet.getBasePath() != null) ? fileSet.getBasePath() : new File( repoPath );
		List<ScmSymbol> branches = findBranch(repo, null);
		Collections.sort(branches, new CompareToIgnoreCase());
		return branches;
	}

	@Override
	public List<ScmSymbol> listLocalTags(ScmRepository repository,
			ScmFileSet fileSet) throws ScmException {
		// Same lookup as for branches, but for tags and without sorting. hg's moving "tip" tag,
		// which always names the newest changeset, is dropped.
		String repoPath = getRepoPath(repository);
		File repo = (fileSet != null && fileSet.getBasePath() != null) ? fileSet.getBasePath() : new File( repoPath );
		List<ScmSymbol> tags = findBranchOrTag(repo, null, "tag");
		List<ScmSymbol> result = new ArrayList<>(tags.size());

		for (ScmSymbol symbol : tags) {
			if ( symbol.getName().equals("tip") )
				continue;
			result.add( symbol );
		}

		return result;
	}

	@Override
	public List<String> getObjectIdsInRange(ScmRepository repository,
			ScmFileSet fileSet, String newObjectId, String oldObjectId,
			String branch, boolean onlyNotMerged, boolean inclusive, boolean filterBranch) throws ScmException {
		// Returns the node ids between oldObjectId and newObjectId, newest first. A null id gives
		// an empty list; equal ids give just that id, and only when inclusive.
		List<String> objectRangeIds = new ArrayList<>();
		logger.info("Old id <" + oldObjectId + ">, new id <" + newObjectId + ">");
		if (oldObjectId == null || newObjectId == null)
			return objectRangeIds;
		if (oldObjectId.equals(newObjectId)) {
			if (inclusive)
				objectRangeIds.add(oldObjectId);
			return objectRangeIds;
		}
		File repositoryRoot = new File(getRepoPath(repository));
		if ( !isValidHgRepositoryPath(repositoryRoot) )
			throw new ScmException( "A valid repository must be provided" );
		List<String> cmd = createHgCommand();
		cmd.add( BasicCommands.LOG.getCommand() );
	    if (onlyNotMerged)
	    	cmd.add("--no-merges");
	    // The "\\n" in the Java literal reaches hg as backslash-n, which the template language
	    // turns into a newline, so each node gets its own line.
	    cmd.add("--template");
	    cmd.add("\\n{node}\\n");
	    // "old:new" is a revision-number range that includes both ends.
	    cmd.add("--rev=" + oldObjectId + ":" + newObjectId);
	    OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer(true);
	    execute(cmd, repositoryRoot, consumer);
	    List<String> lines = consumer.getEntries();
	    if ( lines == null )
	    	return objectRangeIds;
	    // Example: the log lists A, B, C for old A and new C. Non-inclusive removes A, and the
	    // reverse gives C, B. fileSet, branch and filterBranch are not used.
	    if (!inclusive && !lines.isEmpty())
	    	lines.remove(0);
	    Collections.reverse(lines);
		return lines;
	}


	private void pullOrPush(BasicCommands command, ScmFileSet fileSet, ScmRepository repository,
			String revision, boolean force) throws ScmException {
		// Shared by pull and push. Nothing happens when the base path is the repository itself. A
		// base path without hg metadata is created and receives a full checkout of the "default"
		// branch instead, ignoring revision and force.
		requireFilesetWithBasePath(fileSet, false);

		if ( selfCheckOut( repository, fileSet.getBasePath() ) ) {
			return;
		}

		if ( !isValidHgRepositoryPath(fileSet.getBasePath()) ) {
		    fileSet.getBasePath().mkdirs();
			checkOut(repository, fileSet, true, "default", null);
			return;
		}

		List<String> cmd = createHgCommand();
		cmd.add( command.getCommand() );
		// "-f" forces the transfer, and "--rev" limits it to that revision and its ancestors.
		if ( force ) {
			cmd.add( "-f" );
		}
		if ( revision != null ) {
			cmd.add( "--rev=" + revision );
		}

		HgScmProviderRepository hgRepository = (HgScmProviderRepository)repository.getProviderRepository();
		cmd.add( hgRepository.getCloneUrl() );

		OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
		try {
			if ( needsSshPass(hgRepository) ) {
				executeWithSshPass(cmd, fileSet.getBasePath(), consumer, hgRepository.getPassword() );
			} else {
				execute( cmd, fileSet.getBasePath(), consumer );
			}
		} catch ( ScmException ex ) {
			throw createExceptionFromConsumer( ex, consumer );
		}
	}

	@Override
	public String getBranchHead(ScmRepository repository, String branchName, boolean remote, String remoteName) throws ScmException {
		if (repository == null || branchName == null)
			return null;

		File repositoryRoot = new File(getRepoPath(repository));
		if ( !isValidHgRepositoryPath(repositoryRoot) )
			throw new ScmException( "A valid repository must be provided" );
		// "hg log --limit 1 --branch=<name>" lists newest first, so the single node printed is the
		// branch head; a blank name means "default". Returns null when hg prints nothing; remote
		// and remoteName are ignored.
		List<String> cmd = createHgCommand();
		cmd.add(BasicCommands.LOG.getCommand());
	    cmd.add("--limit");
	    cmd.add("1");
	    branchName = StringUtils.defaultString(StringUtils.trimToNull(branchName), "default");
	    cmd.add("--branch=" + branchName);

	    cmd.add("--template");
	    cmd.add("{node}");

	    OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer(true);

	    execute(cmd, new ExecuteParameter(repositoryRoot, consumer).setHideWarning(true));

	    List<String> lines = consumer.getEntries();

	    if (lines == null || lines.size() == 0)
	    	return null;

	    return lines.get(0);
	}

	@Override
	public String findLastCommonRevision(ScmRepository parent,
			ScmRepository fork, String targetBranch, String sourceBranch) throws ScmException {
		// Tries three sources in turn. The first is the local tag recorded in the parent at fork
		// or last-merge time, checked to exist in the fork. The second is a merge base computed in
		// the fork, after pulling the target branch head there when the parent lacks the source
		// branch. The third is the newest of the last 20 target-branch changesets that the fork
		// also resolves. Any null argument gives null.
		String lastCommonRevision = null;
		if (parent == null || sourceBranch == null || targetBranch == null || fork == null)
			return lastCommonRevision;
		File targetRepo = new File(getRepoPath(parent));
		File forkRepo = new File(getRepoPath(fork));
		List<ScmSymbol> tags = listLocalTags(parent, null);
		// TODO: Just to show what assumption is used here: the right tag has been
		// already found at fork time, here just previous fork point is looked up.
		Map<String, ScmSymbol> tagsMap = new HashMap<>();
		for (ScmSymbol tag : tags) {
			tagsMap.put(tag.getName(), tag);
		}

		String bookmarkName = getTagName(fork, sourceBranch, targetBranch);
		if (tagsMap.containsKey(bookmarkName)) {
			// The tag's revision is expanded to a full node id in the parent repository; the
			// result is null when hg cannot resolve it.
			lastCommonRevision = getLongChangesetId(targetRepo, tagsMap.get(bookmarkName).getRevision());
		}

		if (lastCommonRevision != null) {
			try {
				// The lookup runs against the fork's root, so a revision the fork lacks throws and
				// moves the search on.
				ScmChangeSet c = getChangeSetForRef(parent, new ScmFileSet(forkRepo), lastCommonRevision, false);
				return c.getRevision();
			} catch (ScmException e) {
				//Still looking
				lastCommonRevision = null;
			}
		}

		if (lastCommonRevision == null) {
			List<ScmSymbol> parentBranches = listLocalBranches(parent, null);
			ScmSymbol srcBr = new ScmSymbol(sourceBranch, false);
			if (!parentBranches.contains(srcBr)) {
				pullFromUrl(forkRepo, getRepoPath(parent),  targetBranch, getBranchHead(parent, targetBranch, false, null), false);
			}

			try {
				List<String> mergeBases = findMergeBase(forkRepo, targetBranch, sourceBranch);
				if (mergeBases != null && !mergeBases.isEmpty()) {
					lastCommonRevision = mergeBases.get(0);
				}
			} catch (ScmException e) {
				//still looking
			}
		}

		if (lastCommonRevision == null) { // Should be on initial fork.
			List<ScmChangeSet> log = new ArrayList<>();
			changeLog(parent, new ScmFileSet(new File(getRepoPath(parent))), true, null, null, targetBranch, null, log, 20, true);
			for (ScmChangeSet cs : log) {
				try {
					ScmChangeSet c = getChangeSetForRef(parent, new ScmFileSet(new File(getRepoPath(fork))), cs.getRevision(), false);
					return c.getRevision();
				} catch (ScmException e) {
					//still looking
				}
			}
		}

		return lastCommonRevision;
	}

	@Override
	protected List<ScmChangeSet> getChangeLogForRefs(ScmRepository repository,
			ScmFileSet fileSet, List<String> refs, String branch,
			boolean onlyNotMerged, boolean includeAuthorEmail) throws ScmException {
		// Looks up each ref as a single changeset, skips refs that resolve to nothing, and stamps
		// the requested branch name on every result. includeAuthorEmail is not used.
		List<ScmChangeSet> changeSets = new ArrayList<>(refs.size());
		for (String ref : refs) {
			ScmChangeSet change = getChangeSetForRef(repository, fileSet, ref, false, true, onlyNotMerged);
			if (change != null) {
				if (branch != null)
					change.setBranch(branch);
				changeSets.add(change);
			}
		}
		return changeSets;
	}

	@Override
	public boolean isMerged(ScmRepository source, String sourceBranch, ScmRepository target, String targetBranch, String lastRevision) throws ScmException {
		// Without lastRevision, the source branch head is used. Merged means that node lies on
		// targetBranch in the target repository.
		if (source == null || target == null)
			return false;
		if (lastRevision == null)
			lastRevision = getBranchHead(source, sourceBranch, false, null);
		return containsRevision(new File(getRepoPath(target)), targetBranch, lastRevision);
	}

	@Override
	public void setMerged(ScmRepository fork, String sourceBranch,
			ScmRepository parent, String targetBranch, String firstRevision,
			String lastRevision) throws ScmException {
		// Records the merge point as a forced local tag in the parent at the current target-branch
		// head. firstRevision and lastRevision are not used.
		File repo = new File(getRepoPath(parent));
		setBookmark(repo, getTagName(fork, sourceBranch, targetBranch), getBranchHead(parent, targetBranch, false, null));
	}

	@Override
	public String merge(ScmRepository sourceRepository, String sourceBranch, ScmRepository targetRepository, String targetBranch, String lastRevision, String userName, String email) throws ScmException {
		// Merges sourceBranch of the source repository into targetBranch of the target's local
		// clone. Returns the target head from before the merge, or null when a step fails. A
		// failure is undone by clean, which resets the working copy and strips the changesets that
		// were incoming before the pull.
		if (sourceRepository == null || targetRepository == null)
			return null;
		String branchHeadId = getBranchHead(targetRepository, targetBranch, false, null);
		String sourceRepoPath = getRepoPath(sourceRepository);
		String targetRepoPath = getRepoPath(targetRepository);

		File target = new File(targetRepoPath);

		if (lastRevision == null)
			lastRevision = getBranchHead(sourceRepository, sourceBranch, false, null);

		String branchHeadBeforeCommit = null;

		List<ScmChangeSet> incoming = null;

		boolean clean = false;

		// The branch list taken before pulling decides whether the pull also updates ("-u"); it
		// does so only when the source branch is new to the target.
		List<ScmSymbol> branchesInTargetBeforeMerge = listLocalBranches(targetRepository, null);

		try {
			// Incoming changesets are recorded before the pull, so clean knows which revisions to
			// strip after a failure.
			incoming = incoming(target, getRepoPath(sourceRepository), sourceBranch);

			boolean update = !branchesInTargetBeforeMerge.contains(new ScmSymbol(sourceBranch, false));
			checkOut(targetRepository, new ScmFileSet(target), true, targetBranch, null);

			pullFromUrl(target, sourceRepoPath, sourceBranch, lastRevision, update);

			// The merge partner is the given revision, else the source branch. When both branches
			// share a name, no partner is given and hg picks the other head. Example: "dev" into
			// "default" without lastRevision updates to "default" and merges "dev".
			String mergeWith = StringUtils.trimToNull(lastRevision);
			if (mergeWith == null) {
				mergeWith = sourceBranch.equals(targetBranch) ? null : sourceBranch;
			}
			boolean mergeSuccessful = simpleMerge(target, targetBranch, mergeWith, !sourceBranch.equals(targetBranch));
			// Rollback happens only when the merge failed and also left changes behind. A failed
			// merge with a clean working copy continues, and nothing is committed.
			clean = status(target);
			if (!mergeSuccessful  && !clean) {
				clean(targetRepository, targetBranch, incoming);
				return null;
			}
			cleanCurrentBookmark(targetRepository);
			// The head captured here, before the merge commit, is where the merge tag is placed at
			// the end.
			branchHeadBeforeCommit = getBranchHead(targetRepository, targetBranch, false, null);
		} catch (Exception ex) {
			clean(targetRepository, targetBranch, incoming);
			return null;
		}

		try {
			if (!clean) {
				commit(targetRepository, new ScmFileSet(target), true, DEFAULT_MERGE_MESSAGE, userName, false);
			}
		} catch (ScmException e) {
			clean(targetRepository, targetBranch, incoming);
			return null;
		}

		// update's pull is skipped here, because the file set is the repository itself; only the
		// forced update to the target branch runs.
		update(targetRepository, new ScmFileSet(target), false, targetBranch, null);
		setBookmark(target, getTagName(sourceRepository, sourceBranch, targetBranch), branchHeadBeforeCommit);
		return branchHeadId;
	}

	/**
	 * Pulls the given revision and its ancestors when one is given, otherwise the whole named
	 * branch ("default" when blank), and adds "-u" when update is true.
	 */
	private void pullFromUrl(File repo, String sourceRepoPath, String sourceBranch, String lastRevision, boolean update) throws ScmException {
		List<String> cmd = createHgCommand();
		cmd.add( BasicCommands.PULL.getCommand());
		lastRevision = StringUtils.trimToNull(lastRevision);
		if (lastRevision != null) {
			cmd.add("--rev=" + lastRevision);
		} else {
			sourceBranch = StringUtils.defaultString(StringUtils.trimToNull(sourceBranch), "default");
			cmd.add("--branch=" + sourceBranch);
		}
		if (update)
			cmd.add("-u");
		cmd.add(sourceRepoPath);
		execute(cmd, repo);
	}

	/**
	 * Writes a local ("-l") tag, forced ("-f") so an existing tag is moved to the revision. "--"
	 * keeps a name that starts with "-" from being read as an option. Failures are only logged,
	 * and callers carry on.
	 */
	private void setBookmark(File repo, String bookmark, String revision) {
		List<String> cmd = createHgCommand();
		cmd.add(BasicCommands.TAG.getCommand());
		cmd.add("--rev=" + revision);
		cmd.add("-l");
		cmd.add("-f");
		cmd.add("--");
		cmd.add(bookmark);
		try {
			execute(cmd, repo);
		} catch (ScmException e) {
			logger.warn("Couldn't set tag <" + bookmark + "> to <" + revision + "> in <" + repo + ">", e);
		}
	}

	/**
	 * Resolves any revision expression to the full node id printed by "{node}". Returns null when
	 * hg fails or prints nothing.
	 */
	private String getLongChangesetId(File repo, String shortChangeSetId) {
		List<String> cmd = createHgCommand();
		cmd.add(BasicCommands.LOG.getCommand());
		cmd.add("--rev=" + shortChangeSetId);
		cmd.add("--template");
		cmd.add("{node}");
		OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer(true);
		try {
			execute(cmd, new ExecuteParameter(repo, consumer).setHideWarning(true));
		} catch (ScmException e) {
			return null;
		}
		List<String> lines = consumer.getEntries();
		return lines != null && !lines.isEmpty() ? lines.get(0) : null;
	}

	@Override
	public Map<String, String> findConflicts(final ScmRepository sourceRepository, final String sourceBranch, final ScmRepository targetRepository, final String targetBranch, final String lastRevision) throws ScmException {
		if (sourceRepository == null || targetRepository == null)
			return null;
		// Conflict check in the target's local clone. The working copy is updated to targetBranch,
		// incoming changes of sourceBranch are fetched into a temporary bundle rather than into
		// the repository, and a merge is tried over that bundle. The finally block resets the
		// working copy to the target branch either way. The result holds at most one entry,
		// stating the number of conflicting files.
		File repo = new File(getRepoPath(targetRepository));
		Map<String, String> result = new TreeMap<>();
		ScmFileSet fileSet = new ScmFileSet(repo);
		update(targetRepository, fileSet, true, targetBranch, null);
		try {
			String mergeWith = StringUtils.trimToNull(lastRevision);
			if (mergeWith == null) {
				mergeWith = sourceBranch;
			}
			try {
				File bundle = loadIncomingBundle(repo, getRepoPath(sourceRepository), sourceBranch);
				if (bundle != null) {
					// A null bundle means nothing was incoming, so there is nothing to conflict
					// with.
					int conflictCount = mergeWithBundle(repo, bundle, targetBranch, mergeWith);
					if (conflictCount > 0) {
						result.put("NO_DIFF_PLACEHOLDER", String.format("There are %d conflicting files", conflictCount));
					}
				}
			} catch (IOException e) {
				throw new ScmException("couldn't fetch from source repository for checking conflicts", e);
			}
		} finally {
			clean(targetRepository, targetBranch, null);
		}
		return result;
	}

	private void clean(ScmRepository repo, String branch, List<ScmChangeSet> incoming) throws ScmException {
		// Forces the working copy back to branch with "update -C", strips the first incoming
		// changeset together with its descendants, and empties hg's cache directory. Example:
		// incoming [a, b, c] strips from a, which removes all three.
		File repositoryRoot = new File(getRepoPath(repo));
		ScmFileSet fileSet = new ScmFileSet(repositoryRoot);
		updateAfterPull(BasicCommands.UPDATE.getCommand(), repo, fileSet, true, branch, null);
		if ( CollectionUtils.isNotEmpty(incoming) ) {
			String oldestRevision = incoming.get(0).getRevision();
			strip(repositoryRoot, oldestRevision);
		}
		clearBranchCache(repositoryRoot);
	}

	private void clearBranchCache(File repositoryRoot) {
		// Deletes only the files directly inside the cache directory; failures are logged, not
		// thrown.
		File cacheDir = new File(repositoryRoot, HG_CACHE_DIRECTORY);
		if (cacheDir.exists()) {
			File[] files = cacheDir.listFiles();
			if (files != null) {
				try {
					for (File f : files) {
						f.delete();
					}
				} catch (Exception ex) {
					logger.warn("couldn't clear the branch cache for repository <" + repositoryRoot + ">", ex);
				}
			}
		}
	}

	private void strip(File repo, String revision) {
		// "--" separates the revision from the options; errors, such as the revision being absent,
		// are logged and ignored.
		List<String> cmd = createHgCommand();
		cmd.add( BasicCommands.STRIP.getCommand());
		cmd.add("--");
		cmd.add(revision);
		try {
			execute(cmd, new ExecuteParameter(repo, null).setHideWarning(true));
		} catch (ScmException ex) {
			logger.warn( ex.toString(), ex );
		}
	}

	public List<ScmChangeSet> incoming(File repositoryRoot, String fromUrl, String branch) {
		// Lists the changesets that fromUrl has on the branch ("default" when blank) and the
		// repository lacks, one "{node}\t{branches}" line each, parsed by ScmHgIncomingConsumer.
		// hg failures, including its non-zero exit when nothing is incoming, are logged, and the
		// consumer's list is returned either way.
		List<String> cmd = createHgCommand();
		cmd.add( BasicCommands.INCOMING.getCommand());
		cmd.add("--template");
		cmd.add("{node}\\t{branches}\\n");

		branch = StringUtils.defaultString(StringUtils.trimToNull(branch), "default");
	    cmd.add("--branch=" + branch);
	    cmd.add(fromUrl);
	    ScmHgIncomingConsumer consumer = new ScmHgIncomingConsumer();
	    try {
	    	long beginTime = System.currentTimeMillis();
	    	execute(cmd, repositoryRoot, consumer);
	    	long runTime = System.currentTimeMillis() - beginTime;
	    	logger.warn( "Command elapsed: " + NumberFormat.getInstance(Locale.US).format(runTime) + " ms." );
	    } catch (ScmException ex) {
	    	logger.warn( ex.toString(), ex );
	    }

	    if ( CollectionUtils.isEmpty( consumer.getChangesets() ) ) {
	    	logger.info( "No incomming changes on branch: " + branch );
	    } else {
	    	StringBuilder buf = new StringBuilder();
	    	for ( ScmChangeSet cs : consumer.getChangesets() ) {
	    		if ( buf.length() != 0 ) {
	    			buf.append(',');
	    		}
	    		buf.append(cs.getRevision());
	    	}
	    	logger.info( "Incoming changes on branch " + branch + ": " + buf );
	    }

		return consumer.getChangesets();
	}

	private File loadIncomingBundle(File repositoryRoot, String fromUrl, String branch) throws IOException {
		// Same query as incoming, but the changesets are saved into a new temporary bundle file.
		// The file exists before hg runs, so a zero length afterwards means hg wrote nothing, and
		// null is returned.
		List<String> cmd = createHgCommand();
		cmd.add( BasicCommands.INCOMING.getCommand());
		branch = StringUtils.defaultString(StringUtils.trimToNull(branch), "default");
	    cmd.add("--branch=" + branch);
	    File bundle = File.createTempFile("incoming", ".bundle");
	    cmd.add("--bundle");
	    cmd.add(bundle.getAbsolutePath());
	    cmd.add(fromUrl);
	    try {
	    	long beginTime = System.currentTimeMillis();
	    	execute(cmd, repositoryRoot);
	    	long runTime = System.currentTimeMillis() - beginTime;
	    	logger.warn( "Command elapsed: " + NumberFormat.getInstance(Locale.US).format(runTime) + " ms." );
	    } catch (ScmException e) {
	    	//This is fine, we just don't create the bundle then
	    	logger.warn( "couldn't load incoming bundle: " + e.toString(), e);
		}
	    if (bundle.length() == 0)
	    	return null;
	    return bundle;
	}

	private int mergeWithBundle(File repositoryRoot, File bundle, String targetBranch, String sourceBranch) {
		// "-R <bundle>" makes hg treat the bundle as an overlay on the repository in the working
		// directory, so the merge sees the incoming changesets without pulling them.
		// "internal:fail" fails every conflicting file instead of prompting, and
		// HgBundleMergeConsumer counts them. Any execution error is reported as zero conflicts.
		if (bundle == null)
			return 0;
		List<String> cmd = createHgCommand();
		cmd = createHgCommand();
		cmd.add("--config");
		cmd.add("ui.merge=internal:fail"); //we don't need any merge tools or editors, just failing on conflict

		cmd.add("-R");
		cmd.add(bundle.getAbsolutePath());
		cmd.add( BasicCommands.MERGE.getCommand());
		sourceBranch = StringUtils.trimToNull(sourceBranch);
		if (sourceBranch != null) {
			cmd.add("--rev=" + sourceBranch);
		}
		HgBundleMergeConsumer consumer = new HgBundleMergeConsumer();
		try {
			execute(cmd, new ExecuteParameter(repositoryRoot, consumer).setThrowExceptionWithoutErrorMessage(false).setHideWarning(true));
		} catch (ScmException ex) {
			return 0;
		}
		return consumer.getConflictCount();
	}


	private synchronized boolean simpleMerge(File repositoryRoot, String branch, String toMerge, boolean update) {
		// synchronized makes merges through this provider instance run one at a time. When update
		// is set, the working copy is first forced to branch. hg then merges with toMerge, or with
		// a head of its own choice when toMerge is null, using its internal merge tool. Returns
		// false if either step fails.
		List<String> cmd = createHgCommand();

		if (update) {
			cmd.add(BasicCommands.UPDATE.getCommand());
			cmd.add("-C");
			cmd.add("--rev=" + branch);
			try {
				execute(cmd, new ExecuteParameter(repositoryRoot, null).setHideWarning(true));
			} catch (ScmException ex) {
				return false;
			}
		}

		cmd = createHgCommand();
		cmd.add("--config");
		cmd.add("ui.merge=internal:merge"); //use the internal merge, no external merge tools or editors
		cmd.add( BasicCommands.MERGE.getCommand());
		toMerge = StringUtils.trimToNull(toMerge);
		if (toMerge != null) {
			cmd.add("--rev=" + toMerge);
		}
		try {
			execute(cmd, new ExecuteParameter(repositoryRoot, null).setHideWarning(true));
		} catch (ScmException ex) {
			return false;
		}
		return true;
	}

	private ScmChangeSet getChangeSetForRef(ScmRepository repository, ScmFileSet fileSet, String ref, boolean calculateBranches, boolean hideWarning, boolean onlyNotMerged) throws ScmException {
		// Runs changeLog with ref as the symbol and a limit of one. Returns the first changeset
		// the log prints, or null when the log is empty.
		List<ScmChangeSet> cs = new ArrayList<>();
		changeLog(repository, fileSet, false, null, null, ref, null, cs, 1, hideWarning, false, false, onlyNotMerged);
		if (cs == null || cs.size() == 0) {
			return null;
		}
		return cs.get(0);
	}

	private ScmChangeSet getChangeSetForRef(ScmRepository repository, ScmFileSet fileSet, String ref, boolean calculateBranches) throws ScmException {
		return getChangeSetForRef(repository, fileSet, ref, calculateBranches, true, false);
	}

	private boolean selfCheckOut(ScmRepository repository, File basePath) {
		String url = repository.getProviderRepository().toString();
		String path = StringUtils.stripEnd(StringUtils.substringAfter(url, "//").replace('\\', '/'), "/");
		path = path.replaceAll("/+", "/");
		if ( path.equalsIgnoreCase( basePath.getAbsolutePath().replace('\\', '/') ) && !url.startsWith( TransportType.HTTP.getTypeName() ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Generates the merge/fork tag name from the repository and branches.
	 *
	 * @param repo
	 * @param sourceBranch
	 * @param targetBranch
	 * @return
	 */
	private String getTagName(ScmRepository repo, String sourceBranch, String targetBranch) {
		// Tags reuse the remote-name scheme, so fork, merge, setMerged and findLastCommonRevision
		// agree on one name per repository and branch pair.
		return getRemoteNameForRepository(repo, sourceBranch, targetBranch);
	}

	public List<String> filterMergedObjectIds(ScmRepository repository,
			List<String> ids, String branch, boolean removeContained) throws ScmException {
		// Keeps the ids on branch when removeContained is false, or the ids not on branch when it
		// is true. If the first id is on the branch, one range query between the branch head and
		// that id answers all ids. Otherwise each id is checked with its own hg run.
		List<String> result = new ArrayList<>();
		if (ids == null || ids.size() <= 0)
			return result;
		String repoPath = getRepoPath(repository);
		File repo = new File( repoPath );
		String branchHead = getBranchHead(repository, branch, false, null);
		String firstId = ids.get(0);
		boolean containsLast = containsRevision(repo, branch, firstId);
		if (containsLast) { //optimize for single query instead of multiple
			List<String> inTarget = getObjectIdsInRange(repository, new ScmFileSet(repo), firstId, branchHead, branch, true, true, true);
			for (String id : ids) {
				boolean contains = inTarget.contains(id);
				if (contains) {
					if (!removeContained)
						result.add(id);
				} else {
					if (removeContained)
						result.add(id);
				}
			}
		} else {
			for (String id : ids) {
				boolean contains = containsRevision(repo, branch, id);
				if (contains) {
					if (!removeContained)
						result.add(id);
				} else {
					if (removeContained)
						result.add(id);
				}
			}
		}

		return result;
	}

	private boolean containsRevision(File repo, String branch, String revision) {
		// Prints the node of revision if it lies on branch ("default" when blank). Returns true
		// only when the output contains the revision string exactly, so the argument must be a
		// full node id. Errors count as not found.
		List<String> cmd = createHgCommand();
		cmd.add( BasicCommands.LOG.getCommand());
		cmd.add("--template");
		cmd.add("{node}");
		branch = StringUtils.defaultString(StringUtils.trimToNull(branch), "default");
	    cmd.add("--branch=" + branch);
	    cmd.add("--rev=" + revision);
	    OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer(true);
	    try {
	    	execute(cmd, new ExecuteParameter(repo, consumer).setThrowExceptionWithoutErrorMessage(false).setHideWarning(true));
	    } catch (ScmException ex) {
	    	return false; //not found
	    }

	    List<String> lines = consumer.getEntries();

	    if (lines == null)
	    	return false;

	    return lines.contains(revision);
	}


	@Override
	public boolean canFork(ScmRepository repository) {
		// Forking needs a tip tag whose revision does not begin with the prefix checked below. It
		// is refused otherwise, including when no tags can be read.
		if (repository == null)
			return false;
		String repoPath = getRepoPath(repository);
		File repo = new File( repoPath );
		List<ScmSymbol> tags = findBranchOrTag(repo, null, "tag");
		ScmSymbol tip = null;
		for (ScmSymbol tag : tags) {
			if (tag.getName().equals("tip")) {
				tip = tag;
				break;
			}
		}
		if (tip == null || tip.getRevision().startsWith("000000"))
			return false;
		return true;
	}

	@Override
	public ScmChangeSet findTopCommitOnBranch(ScmRepository repository,
			String branch) {
		// A reverse branch log limited to one entry ("'branch':0"), so the result is the branch's
		// newest changeset. Errors and empty logs give null.
		branch = StringUtils.trimToNull(branch);
		if (repository == null || branch == null)
			return null;
		List<ScmChangeSet> result = new ArrayList<>();
		try {
			changeLog(repository, null, false, null, null, branch, null, result, 1, false, true);
		} catch (ScmException e) {
			logger.warn("Couldn't find top commit on <" + branch + "> in repository <" + repository + ">");
			return null;
		}
		if (!result.isEmpty()) {
			return result.get(0);
		}
		return null;
	}

	public void createBranch(ScmRepository repo, String branch, String startPoint) throws ScmException {
		// "hg branch" only marks the working directory; the commit creates the branch in history.
		// startPoint is not used, so the branch starts from the current working-copy parent.
		File repository = new File(getRepoPath(repo));
		List<String> cmd = createHgCommand();
		cmd.add( BasicCommands.BRANCH.getCommand());
		cmd.add("--");
		cmd.add(branch);
		execute(cmd, repository);
		commit(repo, new ScmFileSet(repository), false, "new branch");
	}

	public List<String> findMergeBase(File repo, String firstRef, String secondRef) throws ScmException {
		// The revset ancestor(a,b) gives the greatest common ancestor of both refs; quoting lets
		// branch names and ids work alike. The consumer's lines are returned as they are.
		List<String> cmd = createHgCommand();
		cmd.add( BasicCommands.LOG.getCommand());
		cmd.add("-r");
		cmd.add("ancestor('" + firstRef + "','" + secondRef + "')");
		cmd.add("--template");
		cmd.add("{node}");
		OutputStreamLinesConsumer consumer = new OutputStreamLinesConsumer();
		execute(cmd, new ExecuteParameter(repo, consumer).setThrowExceptionWithoutErrorMessage(false));
		return consumer.getEntries();
	}

	@Override
	public List<String> filterMergedObjectIds(ScmRepository repository,
			List<String> ids, String branch, boolean removeContained, String from) throws ScmException {
		// Tests membership against the full change log of branch, fetched once with no limit; from
		// is not used. Example: ids [x, y] with only y on the branch and removeContained true
		// gives [x].
		List<String> result = new ArrayList<>();
		if (ids == null || ids.size() <= 0)
			return result;
		String repoPath = getRepoPath(repository);
		File repo = new File( repoPath );
		List<ScmChangeSet> changes = new ArrayList<>();
		changeLog(repository, new ScmFileSet(repo), false, null, null, branch, null, changes, -1);
		List<String> branchIds = new ArrayList<>();
		for (ScmChangeSet cs : changes) {
			branchIds.add(cs.getRevision());
		}
		for (String id : ids) {
			if (branchIds.contains(id)) {
				if (!removeContained)
					result.add(id);
			} else {
				if (removeContained)
					result.add(id);
			}
		}
		return result;
	}

	@Override
	protected String getRemoteNameForRepository(ScmRepository repo, String sourceBranch, String targetBranch) {
		// Builds the tag name from the last path segment of the repository's string form, ignoring
		// one trailing slash, and from the branches. Example: a form ending in "/app/", source
		// "dev" and target "default" gives REF_LAST_MERGED_PREFIX followed by "app-dev-default". A
		// null branch drops its part of the name.
		String sourceUrl = repo.toString();
		String remoteName = StringUtils.substringAfterLast((sourceUrl.endsWith("/")) ? sourceUrl.substring(0, sourceUrl.length() - 1) : sourceUrl , "/");
		return REF_LAST_MERGED_PREFIX + remoteName + (sourceBranch == null ? "" : "-" + sourceBranch) + (targetBranch == null ? "" : "-" + targetBranch);
	}

	/**
	 * Passing null turns off all caching in this provider.
	 */
	public void setCache(Cache cache) {
		this.cache = cache;
	}

	protected List<ScmSymbol> getRevisionSymbolInformation(File repo, List<String> refNames) {
		// Runs one XML log with a "-r" for each non-blank ref and turns the branch and tag names
		// on each changeset into symbols carrying its revision, parents, message and date. A log
		// failure returns what was collected, which is nothing. A symbol count that differs from
		// the number of refs is only logged; for example, a changeset carrying two requested tags
		// adds two symbols.
		List<String> refs = new ArrayList<>();
		if (refNames != null) {
			for (String r : refNames) {
				String nm = StringUtils.trimToNull( r );
				if (nm != null) {
					refs.add( nm );
				}
			}
		}
		if ( !refs.isEmpty() ) {
			ProcessChangeLogAsXML process = new ProcessChangeLogAsXML( repo );
			List<String> cmd = process.cmd;

			process.debug = true;
			for (String ref : refs) {
				cmd.add("-r");
				cmd.add( escapeRef(ref) );
			}
			List<ScmSymbol> scmSymbols = new ArrayList<>();
			try {
				List<ScmChangeSet> changeSets = process.call();
				for (ScmChangeSet cs : changeSets) {
					addSymbols(refNames, cs, scmSymbols, true);
					addSymbols(refNames, cs, scmSymbols, false);
				}
			} catch (IOException e) {
				//ignore
			}
			if (scmSymbols.size() != refNames.size()) {
				logger.warn("Found " + scmSymbols.size() + " symbols instead of " + refNames.size() + " searched for " + refNames + " and found " + scmSymbols);
			}
			return scmSymbols;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Wraps ref as a raw revset string, r'...', so hg reads it as a single literal name with its
	 * backslashes kept.
	 */
	private String escapeRef(String ref) {
		return "r'" + ref + "'";
	}

	private void addSymbols(List<String> refNames, ScmChangeSet changeset, List<ScmSymbol> scmSymbols, boolean isTag) {
		// The tag or branch field may list several comma-separated names. Each one becomes a
		// symbol when that name was requested, or when the changeset's revision itself was
		// requested. Example: tags "v1,stable" with refs ["stable"] give only "stable".
		String ref = isTag ? changeset.getTag() : changeset.getBranch();
		if (ref != null) {
			StringTokenizer st = new StringTokenizer(ref, ",", false);
			while (st.hasMoreTokens()) {
				String tagName = st.nextToken();
				if (refNames.contains(tagName) || refNames.contains(changeset.getRevision())) {
					ScmSymbol smb = createSymbol(changeset, tagName, isTag);
					scmSymbols.add(smb);
				}
			}
		}
	}

	private ScmSymbol createSymbol(ScmChangeSet changeset, String refName, boolean isTag) {
		ScmSymbol smb = new ScmSymbol(refName, isTag);
		smb.setParentRevisions(changeset.getParentRevisions());
		smb.setRevision( changeset.getRevision() );
		smb.setShortRevision( changeset.getShortRevision() );
		smb.setMessage( changeset.getMessage() );
		smb.setDate( changeset.getDate() );
		return smb;
	}

	@Override
	public boolean isBranchAndTagMetaSupported() {
		return true;
	}

	protected List<ScmSymbol> findBranchOrTag(File repo, String commitId, final String branchOrTag) {
		// The cache key joins the repository path, the kind, and either the commit id or the
		// modification time of the metadata directory, so entries made before that directory
		// changed are no longer found. An empty cached list counts as a miss.
		commitId = StringUtils.trimToNull(commitId);
		final String cacheKey = repo.getAbsolutePath() + ";" + branchOrTag + ";" +
				(commitId == null ? Long.toString(getLastModified(repo)) : commitId);

		Element element = cache == null ? null : cache.get(cacheKey);
		List<ScmSymbol> cachedBranches;
		if (element == null || (cachedBranches = (List<ScmSymbol>) element.getObjectValue()).isEmpty() ) {
			final boolean isTag =  branchOrTag.startsWith("tag");
			List<ScmSymbol> symbols = new ArrayList<>();
			// With a commit id, symbols come from that changeset and are filtered to tags or
			// branches. Without one, "hg branches" or "hg tags" lists every name, and a second
			// lookup fetches the details.
			if (commitId != null) {
				Predicate filter = isTag ? ScmSymbolList.ONLY_TAGS : ScmSymbolList.ONLY_BRANCHES;
				symbols.addAll(getRevisionSymbolInformation(repo, Arrays.asList(commitId)));
				CollectionUtils.filter(symbols, filter);
			} else {
				String branchesOrTags = isTag ? "tags" : "branches";
				List<String> cmd = createHgCommand();
				cmd.add(branchesOrTags);
				try {
					OutputStreamLineConsumer consumer = new OutputStreamLineConsumer() {
	
						@Override
						public void finished() {
							// ignore
						}
	
						@Override
						public void consumeLine(String line) {
							String branchName;
							// Lines look like "name   rev:node", optionally followed by a
							// parenthesised word; the last one or two space-separated fields are
							// removed. Example: "dev     5:1a2b (inactive)" gives "dev".
							if (line.endsWith(")")) {
								branchName = StringUtils.substringBeforeLast(StringUtils.substringBeforeLast(line, " "), " ").trim();
							} else {
								branchName = StringUtils.substringBeforeLast(line, " ").trim();
							}
							ScmSymbol branch = new ScmSymbol( branchName, isTag);
							symbols.add(branch);
						}
					};
					execute(cmd, repo, consumer);
				} catch (ScmException e) {
					return Collections.emptyList();
				}
			}
			List<ScmSymbol> detailedBranches = new ScmSymbolList();
			if (commitId == null) {
				if (symbols != null && !symbols.isEmpty()) {
					List<String> branchRevisions = new ArrayList<>( symbols.size() );
					for (ScmSymbol branch : symbols) {
						branchRevisions.add(branch.getName());
					}
					// Details come from a log over the names, so each symbol gains its revision,
					// message and date.
					detailedBranches = getRevisionSymbolInformation(repo, branchRevisions );
				}
			} else {
				if (symbols != null)
					detailedBranches.addAll(symbols);
			}
			if ( cache != null ) {
				cache.put(new Element(cacheKey, new ScmSymbolList(detailedBranches)));
			}
			return detailedBranches;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Returned branches from cache:" + cachedBranches);
		}
		return new ArrayList<>(cachedBranches);
	}

	private long getLastModified(File repo) {
		// Modification time of the ".hg" directory, or 0 when it does not exist, as
		// File.lastModified returns.
		File gitDir = new File(repo, ".hg");
		return gitDir.lastModified();
	}

	protected List<ScmSymbol> findBranch(File repo, String commitId) {
        return findBranchOrTag(repo, commitId, "branch");
	}

	@Override
	public List<ScmSymbol> findSymbolsContainingCommit(ScmRepository repository, String revision) {
		String repoPath = getRepoPath(repository);
		File repo = new File( repoPath );
		List<ScmSymbol> symbols = new ArrayList<>();
		symbols.addAll(getRevisionSymbolInformation(repo, Arrays.asList(revision)));
		return symbols;
	}

	@Override
	public void deleteTag(ScmRepository repository, String tag) throws ScmException {
		// Removes the tag with "--force"; afterwards the whole cache is cleared, because cached
		// tag lists and listings may still include it.
		tag = StringUtils.trimToNull(tag);
		if (repository == null || tag == null)
			return;

		String repoPath = getRepoPath(repository);
		File repo = new File( repoPath );
		List<String> cmd = createHgCommand();

		cmd.add("tag");
		cmd.add("--force");
		cmd.add("--remove");
		cmd.add("--");
		cmd.add(tag);
		execute(cmd, repo);
		if (cache != null) {
			cache.removeAll();
		}
	}

	/**
	 * clear old cache
	 */
	public void clearCache() {
		clearCache(cache);
	}
}
