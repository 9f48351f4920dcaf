/*
 * Runs the Perforce command-line client to answer repository queries: change logs, directory
 * listings, file contents, diffs, depot checks and user lookups. Most public methods build a
 * P4Command, wrap a consumer in an ExecuteParameter and pass both to execute, which adds the
 * connection and, when the command needs it, a login token. Stream paths from "p4 streams" serve
 * as branch names and are removed from depot paths to get repository-relative paths. Change sets
 * are first built from "p4 changes" rows and then filled in batches by "p4 describe" through a
 * factory that returns the already created objects. Login tokens and user lists are kept in
 * time-limited caches keyed per repository.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.oblavel.codebeamer.config.LocationURL;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.ScmLoggerConsumer;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;
import com.oblavel.codebeamer.scm.provider.perforce.DescribeOutputConsumer.IChangeSetFactory;
import com.oblavel.codebeamer.scm.provider.perforce.P4Command.P4CommandBuilder;
import com.oblavel.codebeamer.scm.provider.utils.UserNameNormalizer;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.OutputStreamLineConsumer;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;
import com.oblavel.codebeamer.utils.diff.UniDiffParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.binding.message.MessageResolver;

public class PerforceExeScmProvider extends AbstractPerforceScmProvider {

	static final Logger logger = Logger.getLogger(PerforceExeScmProvider.class);

	/**
	 * Largest number of items (change ids or paths) put on one p4 command line by executeInBatch;
	 * with 120 ids, three commands of 50, 50 and 20 items run.
	 */
	private static final int BATCH_SIZE = 50;
	
	/**
	 * Client name written into the client spec that definePerforceClient sends to "p4 client -i".
	 */
	public static final String P4CLIENT_NAME = "codebeamer";
	
	private static final boolean TAGS_ENABLED = false; 
	

	public PerforceExeScmProvider() {
		super();
	}

	/**
	 * Validates by building a PerforceScmProviderRepository and discarding it, so any parse
	 * failure comes out as the ScmRepositoryException from makeProviderScmRepository.
	 */
	@Override
	public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
		makeProviderScmRepository(scmSpecificUrl, delimiter);
	}
	
	/** 
	 * 	This method fills a Changeset object (cs) with values from a result row
	 */
	protected static ScmChangeSet fillChangeSet(PerforceScmRepository repository, ScmChangeSet cs, Map<String, String> row, UserNameNormalizer userNameNormalizer, final Map<String, Map<String, String>> streams) {
		// Starts with an empty changed-file list; later describe calls fill it, and
		// updateEntriesWithChangeAndRevisionInfos only uses change sets whose list is non-empty.
		cs.setChangedFiles(new ArrayList<ScmChangeFile>());
		
		String changeId = row.get("change");
		
		cs.setRevision(changeId);
		String desc = row.get("desc");
		cs.setMessage(desc);
		// With null or empty streams, obtainBranchFromPath returns "", so callers that pass null
		// get no branch from this step.
		String branch = obtainBranchFromPath(repository, row.get("path"), streams);
		cs.setBranch(branch);
		
		String user = row.get("user");
		// A null normalizer result, or a ScmException from the normalizer, keeps the raw Perforce
		// user name instead of failing the change set.
		if (userNameNormalizer != null) {
			try {
				String normalized = userNameNormalizer.normalizeUserName(user);
				if (normalized != null) {
					user = normalized;
				}
			} catch (ScmException ex) {
				logger.info("Failed to normalize user name, keeping simple user-name:" + user + " in " + userNameNormalizer, ex);
			}
		}
		cs.setAuthor(user);
		
		String time = row.get("time");
		cs.setDate(timeStampToDate(time));
		
		if (logger.isDebugEnabled()) {
			logger.debug("Changeset found:" + cs + ", row:" + row);
		}
		return cs;
	}

	/**
	 * Walks up the path one segment at a time until a prefix is a known stream name. For
	 * "//depot/main/dev/src/a.c" with depot path "depot" and stream "main/dev": the depot is cut
	 * to "main/dev/src/a.c", then "main/dev/src" is tried and fails, "main/dev" matches and is
	 * returned.
	 */
	private static String obtainBranchFromPath(PerforceScmRepository repository, String path, Map<String, Map<String, String>> streams) {
		String pathWithoutDepo = removeDepotFromPath(repository, path);
		boolean found = false;
		if (StringUtils.isNotEmpty(pathWithoutDepo) && MapUtils.isNotEmpty(streams)) {
			String tmp = pathWithoutDepo;
			do {
				int length = tmp.length();
				tmp = StringUtils.substringBeforeLast(tmp, "/");
				// substringBeforeLast returns its input unchanged when no "/" remains, so an
				// unchanged length means every prefix was tried without a match and the result is
				// "".
				if (tmp.length() == length) {
					return found ? pathWithoutDepo : "";
				}
			} while (!streams.containsKey(tmp));
			pathWithoutDepo = tmp;
			found = true;
		}
		return found ? pathWithoutDepo : "";
	}

	private boolean isDirectory(PerforceScmRepository repository, final ScmFileSet fileSet, String entryPath) throws ScmException {
		if(!entryPath.startsWith("//")) {
			entryPath = String.format("//%s", entryPath); 
		}
		int parentEndIndex = entryPath.lastIndexOf("/");
		final String parentEntryPath = parentEndIndex == 1 ? String.format("%s*", "//") : String.format("%s/*", entryPath.substring(0, parentEndIndex));
		final List<String> directories = new ArrayList<String>();
		
		final P4Command.P4CommandBuilder commandDirs = P4Command.of(P4CommandName.DIRS).addFields("dir").p4CommandArgument(parentEntryPath);
		
		ExecuteParameter parameters = new ExecuteParameter(fileSet.getBasePath(), new P4FormattedResponseConsumer(commandDirs.getFields()) {						
			public void consumeRow(Map<String, String> row) {
				directories.add(row.get("dir"));
			}
		});
		parameters.setEncoding(repository.getEncoding());
		execute(repository, commandDirs, parameters);
		
		// Exact string match, so the path must be spelled as p4 returns it, including the leading
		// "//".
		return directories.contains(entryPath);
	}
	
	/**
	 * Runs "p4 changes -l" with ztag output over the depot or one file/directory, keeps the rows
	 * as change sets, fills them in with describe, then passes them to the log handler.
	 */
	@Override
	public void getChangeLog(final PerforceScmRepository repository, final ScmFileSet fileSet, boolean recursive, final Date startDate, final Date endDate, final String branch, final ScmChangeLogHandler logHandler, boolean calculateBranches) throws ScmException {
		if (logHandler == null) {
			throw new NullPointerException("LogHandler must be available");
		}
		File basePath = fileSet.getBasePath();
		
		// Sorts change ids by their numeric value rather than as text, so change "10" comes after
		// "9" and the handler gets ascending change order.
		final Map<String, ScmChangeSet> changeSets = new TreeMap<String, ScmChangeSet>(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return Common.parseInt(o1) - Common.parseInt(o2);
			}
		});

		final PerforceUserNameNormalizer userNameNormalizer = getUserNameNormalizer(repository);
		
		final P4Command.P4CommandBuilder command = P4Command.of(P4CommandName.CHANGES).addArgument("-l");

		command.addZTag();

		boolean directory = true;
		// Only the first entry of the file list is used to narrow the query.
		if (CollectionUtils.isNotEmpty(fileSet.getFileList())) {
			String entryPath = fileSet.getFileList().get(0);
			if (!entryPath.startsWith("/")) {
				entryPath = String.format("/%s", entryPath); 
			}

			final Map<String, Map<String, String>> streams = obtainStreams(repository, basePath);
			// The branch argument is tried first as a stream name, then as a change number whose
			// own branch is looked up with describe, and otherwise the path is taken as directly
			// under the depot.
			if (streams.containsKey(branch)) {
				entryPath = "//" + getDepotPath(repository) + "/" + branch + entryPath;
			} else {
				Integer changeId = Common.tryToCreateInteger(branch);
				if (changeId != null) {
					List<ScmChangeSet> csList = describe(repository, Collections.singletonList(branch), basePath, null);
					if (CollectionUtils.isNotEmpty(csList)) {
						String tmpBranch = csList.get(0).getBranch();
						entryPath = "//" + getDepotPath(repository) + (StringUtils.isNotEmpty(tmpBranch) ? "/" + tmpBranch : "") + entryPath;						
					}
				} else {
					entryPath = "//" + getDepotPath(repository) + entryPath;
				}
			}
			
			directory = isDirectory(repository, fileSet, entryPath);
			// Directories get "/..." appended so all changes below them are listed; a single file
			// is queried by its own path, and the date range is appended in both cases.
			command.addArgument((directory ? String.format("%s/...", entryPath) : entryPath) + buildDateFilter(startDate, endDate));
		} else {
			command.addArgument(String.format("%s%s/...", "//", getDepotPath(repository)) + buildDateFilter(startDate, endDate));
		}
		
		ExecuteParameter parameters = new ExecuteParameter(basePath, null);

		final P4ZTagOutputConsumer cons = new P4ZTagOutputConsumer() {
			public void consumeRow(Map<String, String> row) {
				try {
					// Streams are passed as null here, so these change sets start without a
					// branch; failures on a single row are logged and that row is skipped.
					ScmChangeSet cs = fillChangeSet(repository, new ScmChangeSet(), row, userNameNormalizer, null);
					changeSets.put(cs.getRevision(), cs);
				} catch (Throwable th) {
					logger.warn(th);
				}
			}
		};
		parameters.setConsumer(cons);
		parameters.setEncoding(repository.getEncoding());
		execute(repository, command, parameters);

		List<String> changeSetIds = new ArrayList<String>(changeSets.keySet());
		// The factory returns the change sets collected above, so describe fills the same objects
		// that are published next rather than creating new ones.
		describe(repository, changeSetIds, basePath, new IChangeSetFactory() {
			
			public ScmChangeSet createChangeSet(String changeId) {
				return changeSets.get(changeId);
			}
		});
		
		publishLogEntries(logHandler, changeSets.values(), true);
	}

	/**
	 * Runs "p4 describe -s" with ztag output for the given change ids in batches; all batches
	 * share one DescribeOutputConsumer, so the returned list covers every batch. Streams are
	 * fetched first so the consumer can work out branches from paths.
	 */
	public List<ScmChangeSet> describe(final PerforceScmRepository repository, List<String> changeSetIds, File basePath, IChangeSetFactory changeSetFactory) throws ScmException {
		Map<String, Map<String, String>> streams = obtainStreams(repository, basePath);

		DescribeOutputConsumer consumer = new DescribeOutputConsumer(repository, getUserNameNormalizer(repository));
		// A null factory is passed through unchanged; getChangeLog and obtainLastRevisionInfos
		// pass factories that hand back change sets they already hold.
		consumer.setChangeSetFactory(changeSetFactory);
		consumer.setLogger(logger);
		consumer.setStreams(streams);
		ExecuteParameter executeParameter = new ExecuteParameter(basePath, consumer);
		
		executeInBatch(changeSetIds, repository, new Function<List<String>, P4CommandBuilder>() {

			@Override
			public P4CommandBuilder apply(List<String> batch) {
				P4CommandBuilder cmd = P4Command.of(P4CommandName.DESCRIBE).addZTag().addArgument("-s");
				cmd.addArguments(batch);
				return cmd;
			}
		}, executeParameter);
		
		return consumer.getChangeSets();
	}
	
	/**
	 * Splits the items into sublists of BATCH_SIZE, builds one command per sublist and runs them
	 * in order with the same ExecuteParameter, so one consumer or output stream sees all results.
	 * An empty collection runs no command, and a null command from the builder skips that batch.
	 */
	public <T> void executeInBatch(Collection<T> toExecute, PerforceScmRepository repository, Function<List<T>, P4Command.P4CommandBuilder> commandBuilder, ExecuteParameter executeParameter) throws ScmException {
		executeParameter.setEncoding(repository.getEncoding());
		// A List argument is partitioned directly; other collections such as key sets are copied
		// first because Lists.partition needs a List.
		List<T> toExecuteList = toExecute instanceof List ? (List<T>)toExecute : new ArrayList<T>(toExecute); 
		List<List<T>> parts = Lists.partition(toExecuteList, BATCH_SIZE);
		for (List<T> batch : parts) {
			P4CommandBuilder command = commandBuilder.apply(batch);
			if (command != null) {
				execute(repository, command, executeParameter);
			}
		}
	}
	
	/**
	 * Build the range of commit dates to fetch commit messages
	 * @param startDate
	 * @param endDate
	 */
	public static String buildDateFilter(final Date startDate, final Date endDate) {
		// Returns a Perforce revision range suffix: "@<start>,@<end>" with both dates,
		// "@<start>,@now" without an end date, "@<end>" without a start date, and "" when both are
		// null.
		if (startDate == null && endDate == null) {
			return "";
		}

		final StringBuilder buf = new StringBuilder();
		if (startDate != null) {
			buf.append("@" + perforceDate(startDate) + ",");
		}
		if (endDate != null) {
			buf.append("@" + perforceDate(endDate));
		} else {
			// end date is null, query changes up to HEAD revision
			buf.append("@now");
		}
		return buf.toString();
	}
	
	@Override
	public void cleanUp(PerforceScmRepository repository, File workingCopyRoot) throws ScmException {
		debug();
	}

	@Override
	public void checkOut(PerforceScmRepository repository, final ScmFileSet fs, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		final boolean CHECKOUT = false;
		logger.info("Skipping checkout of repository:"+repository);
	}

	/**
	 * Requires a file set with a base path, which becomes the client root.
	 */
	private void definePerforceClient(PerforceScmRepository repository, ScmFileSet fs) throws ScmException {
		requireFilesetWithBasePath(fs, true);
		definePerforceClient(repository, fs.getBasePath());
	}
	
	/**
	 * Writes a client spec whose view maps everything under the depot to the client named
	 * P4CLIENT_NAME, and feeds it on standard input to "p4 client -i".
	 */
	private void definePerforceClient(PerforceScmRepository repository, File basePath) throws ScmException {
		final P4Command.P4CommandBuilder p4client = P4Command.of(P4CommandName.CLIENT).addArgument("-i");
		final ScmLoggerConsumer consumer = new ScmLoggerConsumer(logger);
		PerforceScmProviderRepository providerRepository = repository.getProviderRepository();
		
		String depotPath = this.getDepotPath(repository);
		List<String> clientSpecArr = Arrays.asList(
				"Client: " + P4CLIENT_NAME,
				"Owner:  " + providerRepository.getUser(),
				"Host:   " + LocationURL.getDefaultLocationURL().getHostName(),
				"Description: " + "for codebeamer",
				"Root:   " + basePath.getAbsolutePath(),
				"Options:   noallwrite noclobber nocompress unlocked nomodtime normdir",
				"SubmitOptions:   submitunchanged",
				"LineEnd:        local",
				"View:   //" + depotPath + "/... //" + P4CLIENT_NAME + "/..."
		);
		
		String clientSpec = Joiner.on("\n").join(clientSpecArr);

		final ExecuteParameter parameters = new ExecuteParameter(basePath, consumer).setInputStream(clientSpec);
		parameters.setEncoding(repository.getEncoding());
		execute(repository, p4client, parameters);	
	}
	
	@Override
	public void update(PerforceScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler) throws ScmException {
		debug();
	}

	@Override
	public PerforceScmRepository createLocalRepository(File path) throws ScmException {
		debug();
		return null;
	}

	@Override
	public void afterLocalRepositoryCreated(PerforceScmRepository repository, boolean dump, String userName) throws ScmException {
		debug();
	}
	
	/**
	 * Holds a Perforce file path split into the depot path and the part below it;
	 * relativePathWithName, once set, always starts with "/".
	 */
	protected static class DepoFile {

		//the depot path, like /codebeamer/
		public String depotPath;
		
		//the full relative path with the file name, like cb/Version.h
		private String relativePathWithName;
				
		public static final String SEP = "/";

		String getRelativePathWithName() {
			return relativePathWithName;
		}

		/**
		 * Trims the value, and null becomes empty before the "/" is added, so after any call the
		 * field is at least "/" and isEmpty returns false.
		 */
		public DepoFile setRelativePathWithName(String relativePathWithName) {
			this.relativePathWithName = StringUtils.trimToEmpty(relativePathWithName);
			
			if(!this.relativePathWithName.startsWith("/")) {
				this.relativePathWithName = "/" + this.relativePathWithName;
			}
			return this;
		}

		public String getFullPath() {
			return "//" + depotPath + getRelativePathWithName();
		}

		/**
		 * True only while setRelativePathWithName has never been called; getDepoFileFromFullPath
		 * leaves it unset when the inputs are blank or the path is not under the depot.
		 */
		public boolean isEmpty() {
			return StringUtils.isEmpty(relativePathWithName);
		}

		/**
		 * For "/src/a.c" this gives "/src" and getName gives "a.c".
		 */
		public String getRelativePath() {
			return StringUtils.substringBeforeLast(relativePathWithName, SEP);
		}

		public String getName() {
			return StringUtils.substringAfterLast(relativePathWithName, SEP);
		}
		
		/**
		 * Fills a directory entry from the file: the name is the last segment, and the relative
		 * path, used as relative path, object id and url, has the depot and the enclosing stream
		 * removed, without a leading "/". For depot "depot", stream "main" and file
		 * "/main/src/a.c" this is "src/a.c".
		 */
		public ScmDirEntry saveTo(PerforceScmRepository repository, final Map<String, Map<String, String>> streams, ScmDirEntry entry) {
			entry.setName(getName());

			String relativePath = removeDepotAndStreamFromPath(repository, getFullPath(), streams);
			relativePath = StringUtils.removeStart(relativePath, SEP);
			
			entry.setRelativePath(relativePath);
			entry.setKind("file");
			entry.setObjectId(relativePath);
			entry.setUrl(relativePath);

			return entry;
		};
		
		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}
	
	private static String removeDepotPrefix(String path) {
		return PerforceScmProviderRepository.removeDepotPrefix(path);
	}

	/**
	 * Splits a full depot file path into the depot path and the path relative to the depot
	 */
	static PerforceExeScmProvider.DepoFile getDepoFileFromFullPath(String fullPath, String depoPath) {
		// Both inputs are trimmed and blanks become null, so a blank path or depot returns a
		// DepoFile with no relative path.
		DepoFile depoFile = new DepoFile();
		fullPath = StringUtils.trimToNull(fullPath);
		depoPath = StringUtils.trimToNull(depoPath);
		
		if (!StringUtils.isEmpty(fullPath) && !StringUtils.isEmpty(depoPath)) {
			fullPath = removeDepotPrefix(fullPath);
			depoPath = removeDepotPrefix(depoPath);

			depoFile.depotPath = depoPath;
			
			// A path outside the depot is only logged; the returned DepoFile then reports isEmpty,
			// which createDirEntryFromFullPath treats as no entry.
			if (fullPath.startsWith(depoPath)) {
				String relativePath = StringUtils.removeStart(fullPath, depoPath);
				depoFile.setRelativePathWithName(relativePath);
			} else {
				logger.warn("Not a valid relative path:<" + fullPath + "> to depot-path:<" + depoPath + ">");
			}
		}
		
		return depoFile;
	}

	@Override
	public List<ScmDirEntry> list(PerforceScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, boolean withDetails) throws ScmException {
		if (fileSet == null) {
			return Collections.EMPTY_LIST;
		}
		final String depotPath = this.getDepotPath(repository);
		final File repositoryPath = fileSet.getBasePath();

		List<String> dirs = fileSet.getFileList();
		if (CollectionUtils.isEmpty(dirs)) {
			// With no directories given, a single empty entry lists the depot root.
			dirs = Arrays.asList("");
		}

		Type type = Type.UNKNOWN;
		final Map<String, String> properties = new HashMap<String, String>();

		// The tag arrives URL-encoded; it is decoded and then classified as stream, label or
		// unknown, which decides how the dirs and files commands are formed.
		if (StringUtils.isNotEmpty(tag)) {
			try {
				tag = URLDecoder.decode(tag, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// ignore
			}
			type = findType(repository, repositoryPath, tag, properties);
		}
		Map<String, ScmDirEntry> entriesByPath = new HashMap<String, ScmDirEntry>();

		for (String subdirectory: dirs) {
			// For depot "depot", tag "main" and subdirectory "src" the directory becomes
			// "//depot/main/src/"; a subdirectory that already starts with "//" replaces the whole
			// path, tag included.
			String directoryPath = "//" + depotPath;
			if (StringUtils.isNotEmpty(tag)) {
				directoryPath += ("/" + tag);
			}

			if (StringUtils.isNotEmpty(subdirectory)) {
				try {
					subdirectory = URLDecoder.decode(subdirectory, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// ignore
				}

				if (subdirectory.startsWith("//")) {
					directoryPath = subdirectory;
				} else {
					if (!subdirectory.startsWith("/")) {
						subdirectory = "/" + subdirectory;
					}
					directoryPath += subdirectory;
				}
			}

			// The trailing "/" lets the list helpers append "*" or an entry name directly.
			if (!directoryPath.endsWith("/")) {
				directoryPath += "/";
			}
			
			final Map<String, Map<String, String>> streams = obtainStreams(repository, repositoryPath);
			
			// Entries from both lists and all directories go into one map keyed by p4 path, so a
			// path seen twice keeps the later entry.
			entriesByPath.putAll(obtainDirectoryList(repository, depotPath, directoryPath, repositoryPath, type, properties, tag, streams));
			entriesByPath.putAll(obtainFileList(repository, depotPath, directoryPath, repositoryPath, type, properties, tag, streams));
		}

		if (withDetails) {
			Map<String, ScmChangeSet> changeSetsByIds = new HashMap<String, ScmChangeSet>();
			Map<String, ScmChangeSet> changeSetsByPath = new HashMap<String, ScmChangeSet>();
			// The three steps must run in this order: the first finds each entry's last change id,
			// the second fills those change sets with describe, the third copies the results onto
			// the entries.
			obtainLastChangeIds(repository, repositoryPath, entriesByPath, changeSetsByIds, changeSetsByPath);
			obtainLastRevisionInfos(repository, repositoryPath, changeSetsByIds);
			updateEntriesWithChangeAndRevisionInfos(entriesByPath, changeSetsByPath);
		}

		return Lists.newArrayList(entriesByPath.values());
	}

	enum Type {
		UNKNOWN, BRANCH, TAG
	}

	/**
	 * Streams are checked before labels, so a name that is both is treated as a branch; the
	 * matching name's properties are copied into the caller's map.
	 */
	public Type findType(PerforceScmRepository repository, File basePath, String name, Map<String, String> properties) throws ScmException {
		Type type = Type.UNKNOWN;
		final Map<String, Map<String, String>> streams = obtainStreams(repository, basePath);
		if (streams.keySet().contains(name)) {
			type = Type.BRANCH;
			properties.putAll(streams.get(name));
			return type;
		}
		
		final Map<String, Map<String, String>> labels = obtainLabels(repository, basePath);
		if (labels.keySet().contains(name)) {
			type = Type.TAG;
			properties.putAll(labels.get(name));
			return type;
		}
		return type;
	}
	
	/**
	 * Runs "p4 streams" with ztag output for everything under the depot and returns each stream's
	 * fields keyed by its path without the depot, so "//depot/main" is stored under "main" with
	 * that value also under "branch". A row that fails is logged and skipped. Each call runs p4
	 * again; nothing is cached.
	 */
	private Map<String, Map<String, String>> obtainStreams(final PerforceScmRepository repository, File basePath) throws ScmException {
		String argument = String.format("//%s/...", getDepotPath(repository));
		final Map<String, Map<String, String>> streams = new HashMap<String, Map<String, String>>();
		P4Command.P4CommandBuilder command = P4Command.of(P4CommandName.STREAMS).addZTag().addArgument(argument);		
		ExecuteParameter parameters = new ExecuteParameter(basePath, null);
		final P4ZTagOutputConsumer cons = new P4ZTagOutputConsumer() {
			public void consumeRow(Map<String, String> row) {
				try {
					Map<String, String> properties = new HashMap<String, String>();
					properties.put("Stream", row.get("Stream"));
					properties.put("Update", row.get("Update"));
					properties.put("Access", row.get("Access"));
					properties.put("Owner", row.get("Owner"));
					properties.put("Name", row.get("Name"));
					properties.put("Parent", row.get("Parent"));
					properties.put("Type", row.get("Type"));
					properties.put("desc", row.get("Desc"));
					
					String branch = removeDepotFromPath(repository, row.get("Stream"));
					properties.put("branch", branch);

					streams.put(branch, properties);
				} catch (Throwable th) {
					logger.warn(th);
				}
			}
		};
		parameters.setConsumer(cons);
		parameters.setEncoding(repository.getEncoding());

		execute(repository, command, parameters);
		
		return streams;
	}
	
	/**
	 * Returns the text after "//<path>/"; a path that does not start with that prefix gives "".
	 */
	private static String removeDepotFromPath(PerforceScmRepository repository, String path) {
		String depo = String.format("%s%s/", "//", repository.getProviderRepository().getPath());
		return StringUtils.substringAfter(path, depo);
	}
	
	private Map<String, Map<String, String>> obtainLabels(final PerforceScmRepository repository, final File basePath) throws ScmException {
		return new HashMap<String, Map<String, String>>();
	}

	private Map<String, ScmDirEntry> obtainFileList(final PerforceScmRepository repository, final String depotPath, final String directoryPath, final File repositoryPath, final Type type, final Map<String, String> properties, final String tag, final Map<String, Map<String, String>> streams) throws ScmException {
		final Map<String, ScmDirEntry> entriesByPath = new HashMap<String, ScmDirEntry>();

		final P4Command.P4CommandBuilder commandFiles = P4Command.of(P4CommandName.FILES).addFields("depotFile", "rev");
		commandFiles.addArgument("-e");
		switch (type) {
		case TAG:
			commandFiles.p4CommandArgument(String.format("%s*@%s", directoryPath, tag));
			break;
		case BRANCH:
		default:
			commandFiles.p4CommandArgument(directoryPath + "*");
			break;
		}

		final ExecuteParameter parameters = new ExecuteParameter(repositoryPath,  new P4FormattedResponseConsumer(commandFiles.getFields()) {
			public void consumeRow(Map<String, String> row) {
				String depotFile = row.get("depotFile");
				final ScmDirEntry entry = createDirEntryFromFullPath(depotFile, depotPath, repository, streams);
				if (entry != null) {
					String fileRevision = row.get("rev");
					entry.setRevision(fileRevision);
					// This key is also a valid p4 file argument, which obtainLastChangeIds relies
					// on when it passes the keys to "p4 changes".
					entriesByPath.put(String.format("%s%s", directoryPath, entry.getName()), entry);
				}
			}
		});
		parameters.setEncoding(repository.getEncoding());
		
		execute(repository, commandFiles, parameters);
		return entriesByPath;
	}
	
	/**
	 * Creates a ScmDirEntry from a full filePath.
	 * 
	 * @param filePath as returned by p4 client.
	 * @param depotPath is the depot path
	 * @return a {@link ScmDirEntry} instance, or {@code null} if the filePath is not valid
	 */
	private static ScmDirEntry createDirEntryFromFullPath(String filePath, String depotPath, PerforceScmRepository repository, Map<String, Map<String, String>> streams) {
		DepoFile df = getDepoFileFromFullPath(filePath, depotPath);
		if (!df.isEmpty()) {
			ScmDirEntry entry = new ScmDirEntry();
			df.saveTo(repository, streams, entry);
			return entry;
		}
		return null;
	}

	/**
	 * Lists the direct subdirectories of directoryPath with "p4 dirs"; a stream adds the -S option
	 * with its "Stream" property, and an unknown type is logged and listed plainly.
	 */
	private Map<String, ScmDirEntry> obtainDirectoryList(final PerforceScmRepository repository, final String depotPath, final String directoryPath, final File repositoryPath, final Type type, final Map<String, String> properties, final String tag, final Map<String, Map<String, String>> streams) throws ScmException {
		final Map<String, ScmDirEntry> entriesByPath = new HashMap<String, ScmDirEntry>();

		final P4Command.P4CommandBuilder commandDirs = P4Command.of(P4CommandName.DIRS).addFields("dir");
		
		switch (type) {
		case TAG:
			commandDirs.p4CommandArgument(String.format("%s@%s", directoryPath + "*", tag));
			break;
		case BRANCH:
			commandDirs.addOption("S", properties.get("Stream")).p4CommandArgument(directoryPath + "*");
			break;
		case UNKNOWN:
		default:
			logger.warn("Unknown perforce tag-type:" + tag);
			commandDirs.p4CommandArgument(directoryPath + "*");
			break;
		}

		final ExecuteParameter parameters = new ExecuteParameter(repositoryPath,  new P4FormattedResponseConsumer(commandDirs.getFields()) {
			public void consumeRow(Map<String, String> row) {
				String dir = row.get("dir");
				ScmDirEntry entry = createDirEntryFromFullPath(dir, depotPath, repository, streams);
				if (entry != null) {
					entry.setKind("dir");
					// The key ends in "/..." so that "p4 changes -m1" on it returns the latest
					// change anywhere below the directory.
					entriesByPath.put(String.format("%s%s/...", directoryPath, entry.getName()), entry);
				}
			}
		});
		parameters.setEncoding(repository.getEncoding());

		execute(repository, commandDirs, parameters);

		return entriesByPath;
	}

	/**
	 * Copies change data onto each entry whose change set was filled by describe. The revision
	 * becomes "change/fileRevision", so change 1234 of file revision 5 gives "1234/5"; directories
	 * have no file revision and get "1234".
	 */
	private void updateEntriesWithChangeAndRevisionInfos(Map<String, ScmDirEntry> entriesByPath, Map<String, ScmChangeSet> changeSetsByPath) {
		for (String path: entriesByPath.keySet()) {
			ScmChangeSet changeSet = changeSetsByPath.get(path);
			ScmDirEntry entry = entriesByPath.get(path);
			if (changeSet != null && CollectionUtils.isNotEmpty(changeSet.getChangedFiles()) && entry != null) {
				String rev = changeSet.getRevision() + (StringUtils.isEmpty(entry.getRevision()) ? "" : "/" + entry.getRevision());
				entry.setRevision(rev);
				entry.setAuthor(changeSet.getAuthor());
				entry.setDate(changeSet.getDate());
				entry.setCommitMessage(changeSet.getMessage());
			}
		}
	}

	/**
	 * Runs "p4 describe -s" for every collected change id; the factory maps each described change
	 * back to the existing object in changeSetsByIds, so the objects shared through
	 * changeSetsByPath get their changed files too.
	 */
	private void obtainLastRevisionInfos(PerforceScmRepository repository, File repositoryPath, final Map<String, ScmChangeSet> changeSetsByIds) throws ScmException {
		DescribeOutputConsumer describeConsumer = new DescribeOutputConsumer(repository, getUserNameNormalizer(repository));
		describeConsumer.setChangeSetFactory(new IChangeSetFactory() {

			@Override
			public ScmChangeSet createChangeSet(String changeId) {
				return changeSetsByIds.get(changeId);
			}
		});
		describeConsumer.setLogger(logger);

		executeInBatch(changeSetsByIds.keySet(), repository, new Function<List<String>, P4CommandBuilder>() {

			@Override
			public P4CommandBuilder apply(List<String> batch) {
				P4CommandBuilder cmd = P4Command.of(P4CommandName.DESCRIBE).addZTag().addArgument("-s");
				cmd.addArguments(batch);
				return cmd;
			}
		}, new ExecuteParameter(repositoryPath, describeConsumer));
	}

	/**
	 * Runs "p4 changes -m1 -s submitted" for the entry paths in batches to get each path's latest
	 * submitted change. Rows are matched to paths only by arrival order, through a counter shared
	 * by all batches, so this needs exactly one row per path in the same order as pathOfEntries.
	 */
	private void obtainLastChangeIds(final PerforceScmRepository repository, final File repositoryPath, Map<String, ScmDirEntry> entriesByPath, final Map<String, ScmChangeSet> changeSetsByIds,
			final Map<String, ScmChangeSet> changeSetsByPath) throws ScmException {
		
		final PerforceUserNameNormalizer userNameNormalizer = getUserNameNormalizer(repository);
		final List<String> pathOfEntries = new ArrayList<String>(entriesByPath.keySet());
		executeInBatch(pathOfEntries, repository, new Function<List<String>, P4CommandBuilder>() {

			@Override
			public P4CommandBuilder apply(List<String> batch) {
				final P4Command.P4CommandBuilder command = P4Command.of(P4CommandName.CHANGES).addArgument("-l").addOption("s", "submitted").addArgument("-m1").addArguments(batch).addZTag();
				return command;
			}
		}, new ExecuteParameter(repositoryPath, new P4ZTagOutputConsumer() {

			private int index = 0;

			public void consumeRow(Map<String, String> row) {
				ScmChangeSet cs = fillChangeSet(repository, new ScmChangeSet(), row, userNameNormalizer, null);

				// Paths that share a last change get the same ScmChangeSet object, so the change
				// is described once and its data reaches every such entry.
				if (!changeSetsByIds.containsKey(cs.getRevision())) {
					changeSetsByIds.put(cs.getRevision(), cs);
				} else {
					// to avoid creating duplications
					cs = changeSetsByIds.get(cs.getRevision());
				}

				changeSetsByPath.put(pathOfEntries.get(index++), cs);
			}
		}));
	}

	@Override
	public void cat(final PerforceScmRepository repository, final ScmFileSet fileSet, String revision, OutputStream dst) throws ScmException
	{
		// A null repository or stream, or an empty file set, returns without writing anything.
		if ((repository == null) || ScmFileSet.isEmpty(fileSet) || (dst == null)) {
			return;
		}

		final File basePath = fileSet.getBasePath();

		final String fileRevision;
		final String label;
		String branch = "";

		final Map<String, Map<String, String>> streams = obtainStreams(repository, basePath);
		if (streams.containsKey(revision)) {
			fileRevision = "";
			label = "";
			branch = revision;
		} else {
			final Map<String, Map<String, String>> labels = obtainLabels(repository, basePath);
			if (labels.containsKey(revision)) {
				fileRevision = "";
				label = revision;
			} else {
				// The file revision and branch are looked up from the first file only and then
				// used for every file in the set.
				fileRevision = obtainFileRevision(repository, basePath, fileSet.getFileList().get(0), revision);
				branch = obtainBranchByChangeSetId(repository, basePath, fileSet.getFileList().get(0), revision);
				label = "";
			}
		}

		if (StringUtils.isEmpty(fileRevision) && StringUtils.isNotEmpty(label)) {
			logger.warn("Cat for tags in perforce is not implemented yet!");
			try {
				IOUtils.write("Not implemented yet!", dst);
			} catch (IOException ex) {
				logger.error("Error occurred when tried to write diff response!", ex);
			} finally {
				IOUtils.closeQuietly(dst);
			}
		}

		final String branchPath = "/" + branch;
		final List<String> files = fileSet.getFileList();
		if (logger.isDebugEnabled()) {
			logger.debug("Printing out file contents of " + repository + ", files:" + files + ", rev:" + fileRevision);
		}
		
		// Output goes straight into dst without being closed after each batch, so all batches
		// append to the same stream; closeStreams in the finally block ends it, and errors are
		// logged rather than thrown.
		final ExecuteParameter executeParams = new ExecuteParameter(createTempDir(), null).setOutStream(dst).setCloseStreams(false);
		executeParams.setEncoding(repository.getEncoding());
		
		try {
			executeInBatch(files, repository, new Function<List<String>, P4CommandBuilder>() {

				@Override
				public P4CommandBuilder apply(List<String> filePaths) {
					final P4Command.P4CommandBuilder command = P4Command.of(P4CommandName.PRINT).addArgument("-q");
					// p4 print works on depot paths here, so no client workspace is needed.
					command.setNeedsClient(false);
					for (String filePath : filePaths) {
						String fileArg;
						try {
							if (!filePath.startsWith("/")) {
								filePath = "/" + filePath;
							}
							// A one-character branchPath is just "/" from an empty branch and is
							// not prefixed. With depot "depot", branch "main", file "src/a.c" and
							// file revision 3 the argument becomes "//depot/main/src/a.c#3".
							fileArg = relativePathToFullPath(repository, StringUtils.isNotEmpty(branchPath) && branchPath.length() > 1 ? branchPath + filePath : filePath);
						} catch (ScmException ex) {
							// The builder function cannot throw checked exceptions, so the
							// ScmException is wrapped; the outer catch logs it.
							throw new CodebeamerRuntimeException(ex);
						}
						if (!StringUtils.isBlank(fileRevision)) {
							fileArg += "#" + fileRevision;
						}

						if (!StringUtils.isBlank(label)) {
							fileArg += "@" + label;
						}
						
						command.addArgument(fileArg);
					}
					return command;
				}
			}, executeParams);
		} catch (Exception e) {
			logger.warn("Couldn't cat <" + files + "> in <" + repository + ">, revision <" + fileRevision + ">", e);
		} finally {
			executeParams.closeStreams();
		}
	}
	
	@Override
	public ScmProvider.DiffCapabilities getDiffCapabilities() {
		return new ScmProvider.DiffCapabilities(true, false, false);
	}	
	
	/**
	 * Joins the depot and a relative path into a full depot path, adding a "/" when missing:
	 * "src/a.c" in depot "depot" gives "//depot/src/a.c".
	 */
	public String relativePathToFullPath(PerforceScmRepository repository, String relativePath) throws ScmException {
		String depotPath = getDepotPath(repository);
		final DepoFile df = new DepoFile();
		df.depotPath = depotPath;
		df.setRelativePathWithName(relativePath);
		
		return df.getFullPath();
	}
	
	/**
	 * Returns the file revision given in the revision string, or else the revision of the file in the given change set
	 */
	public String obtainFileRevision(final PerforceScmRepository repository, final File basePath, final String fileName, String changeSetAndFileRevision) throws ScmException {
		// Returns "" when the file name or revision string is empty, or when no changed file in
		// the described change matches.
		String fileRevision = "";
		
		if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(changeSetAndFileRevision)) {
			return fileRevision;
		}
		
		ChangeSetAndFileRevision parsed = ChangeSetAndFileRevision.parse(changeSetAndFileRevision);
		// When the revision string carries a file revision, it is used without calling p4.
		if (parsed.getFileRevision() != null) {
			return parsed.getFileRevision();
		} else {
			String file = fileName;
			if (!file.startsWith("/")) {
				file = String.format("/%s", file); 
			}
			List<ScmChangeSet> changeSets = describe(repository, Arrays.asList(parsed.getChangeSetId()), basePath, null);
			if (!changeSets.isEmpty()) {
				for (ScmChangeSet cs : changeSets) {
					Collection<ScmChangeFile> changedFiles = cs.getChangedFiles();
					if (CollectionUtils.isNotEmpty(changedFiles)) {
						for (ScmChangeFile changedFile: changedFiles) {
							String path = changedFile.getPath();
							// Paths are compared with a leading "/" on both sides so "src/a.c" and
							// "/src/a.c" match.
							path = !path.startsWith("/") ? "/" + path : path;
							if (file.equals(path)) {
								fileRevision = ChangeSetAndFileRevision.parse(changedFile.getNewRevision()).getFileRevision();
								break;
							}
						}
					}
				}
			}
			return fileRevision;
		}
	}	

	/**
	 * Returns the branch of the change set given in the revision string
	 */
	public String obtainBranchByChangeSetId(final PerforceScmRepository repository, final File basePath, final String fileName, String changeSetAndFileRevision) throws ScmException {
		// Describes the change named in the revision string and returns the branch of the first
		// resulting change set, or "" when the string is empty or nothing is described.
		String branch = "";
		
		if (StringUtils.isEmpty(changeSetAndFileRevision)) {
			return branch;
		}
			
		ChangeSetAndFileRevision parsed = ChangeSetAndFileRevision.parse(changeSetAndFileRevision);
		String file = fileName;
		if (!file.startsWith("/")) {
			file = String.format("/%s", file); 
		}
		List<ScmChangeSet> changeSets = describe(repository, Arrays.asList(parsed.getChangeSetId()), basePath, null);
		if (!changeSets.isEmpty()) {			
			branch = changeSets.get(0).getBranch();
		}
		return branch;		
	}
	
	@Override
	public void diff(PerforceScmRepository repository, ScmFileSet fileSet, String revision1, String revision2, OutputStream dst, boolean includeHeader, boolean noMerges) throws ScmException {
		if (ScmFileSet.isEmpty(fileSet)) {
			return;
		}

		final File basePath = fileSet.getBasePath();
		
		DiffOutputStream buf = new DiffOutputStream();
		
		for (String file : fileSet.getFileList()) {
			final P4Command.P4CommandBuilder command;
			// Both revision strings are turned into file revisions of this file; the branch comes
			// from the first revision only and is used for both sides.
			String fileRevision1 = obtainFileRevision(repository, basePath, file, revision1);
			String fileRevision2 = obtainFileRevision(repository, basePath, file, revision2);
			String branch = obtainBranchByChangeSetId(repository, basePath, file, revision1);
			String fileWithBranch = file;
			if(StringUtils.isNotEmpty(branch)) {
				fileWithBranch = "/" + branch + "/" + file;
			}

			// When both resolve to the same file revision, the left side is derived by
			// computeOldRevisionFromNew, so the diff shows that revision's own change.
			if (fileRevision2.equals(fileRevision1)) {
				// If both revisions are the same, diff against the previous revision of the file
				fileRevision1 = computeOldRevisionFromNew(fileRevision2);
			}
			final String fullPath = relativePathToFullPath(repository, fileWithBranch);
			command = P4Command.of(P4CommandName.DIFF2).addArgument("-u");
			command.addArgument((fullPath + "#" + fileRevision1), (fullPath + "#" + fileRevision2));

			final ExecuteParameter parameters = new ExecuteParameter(basePath, null).setOutStream(buf);

			// The repository encoding, when set, overrides the provider's default charset both for
			// running p4 and for decoding its output.
			String charset = getCharsetName();
			if (StringUtils.isNotEmpty(repository.getEncoding())) {
				charset = repository.getEncoding();
			}
			parameters.setEncoding(charset);
			execute(repository, command, parameters);

			if (buf != null && buf.size() > 0) {
				try {
					String diffStr = new String(buf.toByteArray(), charset);
					writeDiffToOut(diffStr, dst, includeHeader, fileWithBranch, fileRevision1 + "->" + fileRevision2, charset);
				} catch (UnsupportedEncodingException canNotHappen) {
					throw new ScmException(canNotHappen.getMessage(), canNotHappen);
				}
			}
			// The buffer is reset after each file so one file's output is not repeated in the
			// next.
			buf.reset();
		}
	}
	
	/**
	 * An empty diff is replaced by a one-line message and the header flag is forced on, so that
	 * message is not passed to header removal.
	 */
	private void writeDiffToOut(final String diff, OutputStream dst, boolean includeHeader, final String file, final String revision, String charset) {
		//let's check if there is no diff result (which means there is no change either!)
		String diffToWrite = diff;
		if (diffToWrite == null || diffToWrite.length() == 0) {
			diffToWrite = "Diff for <" + file + ", revision " + revision + "> is not found" + "\n"; //Always add a newline at the end
			includeHeader = true; //We always include a small header
		}
		try {
			if (!includeHeader) { //We need to remove the file headers of the diff
				diffToWrite = removeHeadersFromDiff(diffToWrite);
			}
			dst.write(diffToWrite.getBytes(charset));
		} catch (IOException ex) {
			logger.warn("Failed to write diff of " + file, ex);
		}
	}
	

	/**
	 * Parses the unified diff and keeps every line that is not a file header, ending each kept
	 * line with "\n"; null or empty input is returned unchanged.
	 */
	public static String removeHeadersFromDiff(String diff) {
		if (diff == null || diff.length() == 0) {
			return diff;
		} else {
			final StringBuilder result = new StringBuilder();
			UniDiffParser parser = new UniDiffParser() {
				@Override
				protected void onLine(String line, LineType lineType) {
					if (lineType != LineType.FileHeader) {
						result.append(line).append("\n");
					}
				}
			};
			parser.parse(diff);
			return result.toString();
		}
	}

	/**
	 * Runs "p4 describe -du" for one change and returns the consumer's map of diffs.
	 */
	public Map<String, String> diffChangeSet(PerforceScmRepository repository, File basePath, String changeSetId) throws ScmException {
		final P4Command.P4CommandBuilder command = P4Command.of(P4CommandName.DESCRIBE).addArgument("-du");
		command.addArgument(changeSetId);
		
		DescribeDiffOutputConsumer diffConsumer = new DescribeDiffOutputConsumer();
		
		ExecuteParameter parameters = new ExecuteParameter(basePath, diffConsumer);
		parameters.setEncoding(repository.getEncoding());
		execute(repository, command, parameters);
		return diffConsumer.getDiffs();  	
	}
	
	@Override
	public ScmProviderRepository makeProviderScmRepository(String scmSpecificUrl, char delimiter) throws ScmRepositoryException 
	{
		try
		{
			return new PerforceScmProviderRepository(scmSpecificUrl);
		}
		catch(Exception ex)
		{
			throw new ScmRepositoryException(ex);
		}
	}

	private String getDepotPath(final PerforceScmRepository repository) throws ScmException {
		final PerforceScmProviderRepository rep = repository.getProviderRepository();
		return rep.getDepotPath();
	}
	
	@Override
	public void ping(PerforceScmRepository repository) throws ScmException {
		String depo = getDepotPath(repository);
		Table<Integer, String, String> depots = listDepots(repository);
		
		if (depots.isEmpty()) {
			throw new ScmException("No Depots found (maybe connection properties are wrong!");
		}

		depo = removeDepotPrefix(depo);

		Collection<String> depoNames = depots.column("name").values();
		if (!depoNames.contains(depo)) {
			throw new ScmException("Depo " + depo + " is not found. Depos available:" + depoNames);
		}
	}
	
	/**
	 * Returns a new temporary directory, used as the working directory for commands that need no
	 * base path.
	 */
	public static File createTempDir() throws ScmException {
		try {
			return Common.createTempDirectory("perforce", "");
		} catch (IOException ex) {
			throw new ScmException(ex);
		}
	}
	
	/**
	 * Runs "p4 depots" and collects the name and type fields of each row into a table, one row per
	 * depot.
	 */
	protected Table<Integer, String, String> listDepots(PerforceScmRepository repository) throws ScmException {
		final P4Command.P4CommandBuilder commandBuilder = P4Command.of(P4CommandName.DEPOTS).addFields("name", "type");

		final CollectFieldsToTable consumer = new CollectFieldsToTable();

		final ExecuteParameter parameters = new ExecuteParameter(createTempDir(), new P4FormattedResponseConsumer(commandBuilder.getFields(), consumer));
		parameters.setEncoding(repository.getEncoding());
		execute(repository, commandBuilder, parameters);

		return consumer.getData();
	}
	
	protected OutputStreamLineConsumer execute(PerforceScmRepository repository, final P4CommandBuilder commandBuilder, ExecuteParameter parameters) throws ScmException {
		final PerforceScmProviderRepository providerRepository = repository.getProviderRepository();
		return execute(providerRepository, commandBuilder, parameters);
	}
	
	/**
	 * Every command passes through here: the connection settings are added, a login token is added
	 * when the command name needs login, and the command is built and run. It returns the consumer
	 * from the parameters, so callers can read what it gathered.
	 */
	protected OutputStreamLineConsumer execute(PerforceScmProviderRepository providerRepository, final P4CommandBuilder commandBuilder, ExecuteParameter parameters) throws ScmException {
		if (parameters == null) {
			parameters = new ExecuteParameter();
		}

		commandBuilder.addConnection(providerRepository);

		if (commandBuilder.getP4CommandName().isNeedsLogin()) {
			login(providerRepository, commandBuilder);
		}

		final P4Command command = commandBuilder.build();

		execute(command.command(), parameters);

		return parameters.getConsumer();
	}

	/**
	 * Cache key that treats two provider repositories as equal when getUrlWithAuthentication is
	 * equal, so repositories with the same URL and credentials share cache entries.
	 */
	class RepoCacheKey {
		PerforceScmProviderRepository repo;

		public RepoCacheKey(PerforceScmProviderRepository repo) {
			super();
			this.repo = repo;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof RepoCacheKey)) {
				return false;
			}
			RepoCacheKey other = (RepoCacheKey)obj;
			return Objects.equals(repo.getUrlWithAuthentication(), other.repo.getUrlWithAuthentication());
		}
		
		@Override
		public int hashCode() {
			return Objects.hashCode(repo.getUrlWithAuthentication());
		}
	}
	
	/**
	 * Users per repository are kept for one minute after loading, so user name normalisation
	 * during one listing or change log does not run "p4 users" each time.
	 */
	private LoadingCache<RepoCacheKey, Map<String, PerforceUser>> usersCache = CacheBuilder.newBuilder()
	.expireAfterWrite(1, TimeUnit.MINUTES)
	.build(new CacheLoader<RepoCacheKey, Map<String, PerforceUser>>() {

		public Map<String, PerforceUser> load(RepoCacheKey key) throws Exception {
			return _getUsers(key.repo);
		}

	});

	/**
	 * Returns the cached user map; an empty map is still returned but also removed from the cache,
	 * so the next call asks p4 again. A ScmException thrown while loading is rethrown unchanged,
	 * and other causes are wrapped.
	 */
	protected Map<String, PerforceUser> getUsers(PerforceScmProviderRepository providerRepository) throws ScmException {
		try {
			final RepoCacheKey key = new RepoCacheKey(providerRepository);
			final Map<String, PerforceUser> result = usersCache.get(key);
			if (result == null || result.isEmpty()) {
				usersCache.invalidate(key);
			}
			return result;
		} catch (ExecutionException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), ScmException.class);
			throw new ScmException(e.getCause());
		}
	}
	
	/**
	 * Runs "p4 users" and maps each user id to a PerforceUser, keeping p4's order; rows with a
	 * blank user id are logged and skipped.
	 */
	protected Map<String, PerforceUser> _getUsers(PerforceScmProviderRepository providerRepository) throws ScmException {
		final Map<String, PerforceUser> users = new LinkedHashMap<String, PerforceUser>();
		
		final P4Command.P4CommandBuilder command = P4Command.of(P4CommandName.USERS).addFields("User", "Email", "FullName");
		
		final ExecuteParameter parameters = new ExecuteParameter(createTempDir(), new P4FormattedResponseConsumer(command.getFields(), new IRowConsumer() {
			public void consumeRow(Map<String, String> row) {
				final PerforceUser u = new PerforceUser(row.get("User"), row.get("Email"), row.get("FullName"));
				if (!StringUtils.isBlank(u.user)) {
					users.put(u.user, u);
				} else {
					logger.warn("Invalid user info from Perforce?" + u);
				}
			}

			public void finished() {
			}
		}));

		execute(providerRepository, command, parameters);

		return users;
	}
	
	/**
	 * Removes the cached token first so the next command logs in again, then runs "p4 logout"; an
	 * error saying the password is invalid or unset means there was no session, and it is only
	 * logged.
	 */
	protected void logout(PerforceScmProviderRepository providerRepository) throws ScmException {
		// remove login cache which is valid for 10 minutes
		loginCache.invalidate(new LoginCommand(providerRepository));
		try {
			P4CommandBuilder commandBuilder = P4Command.of(P4CommandName.LOGOUT).addArgument(providerRepository.getUser());
			execute(providerRepository, commandBuilder, new ExecuteParameter(createTempDir(), new ScmLoggerConsumer(logger)));
		} catch (ScmException ex) {
			// ignore if not logged in
			if (!ex.getMessage().contains("(P4PASSWD) invalid or unset")) {
				throw ex;
			}
			logger.debug("Logout is not succcessful because not logged in:" + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Login tokens are kept for ten minutes per LoginCommand, so at most one login runs per
	 * repository in that time.
	 */
	private LoadingCache<LoginCommand, String> loginCache = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES)
	.build(new CacheLoader<LoginCommand, String>() {

        @Override
        public String load(LoginCommand command) throws Exception {
        	return doLogin(command);
        }
        
    });
	
	/**
	 * Gets the token from the cache, logging in on a miss; a blank token is removed so the next
	 * call logs in again. The token is added to the command builder when one is given and also
	 * returned.
	 */
	public String login(PerforceScmProviderRepository providerRepository, P4CommandBuilder commandBuilder) throws ScmException {
		final LoginCommand loginCommand = new LoginCommand(providerRepository);
		String token;
		try {
			token = loginCache.get(loginCommand);
			if (StringUtils.isBlank(token)) {
				loginCache.invalidate(loginCommand);
			}
		} catch (ExecutionException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), ScmException.class);
			throw new ScmException(e);
		}
		if (commandBuilder != null) {
			commandBuilder.addAuthenticationToken(token);
		}
		return token;
	}
	
	/**
	 * Runs the login command in a temporary directory, sending the password on standard input
	 * followed by the line separator. The last non-blank line of standard output is taken as the
	 * token, and a missing or blank token ends in a ScmException.
	 */
	protected String doLogin(LoginCommand loginCommand) throws ScmException {
		final String user = loginCommand.user;
		final String password = loginCommand.password;

		final File tempDir = createTempDir();

		final ScmLoggerConsumer<String> stdout = new ScmLoggerConsumer<String>(logger) {

			@Override
			public void consumeLine(String line) {
				super.consumeLine(line);
				if (!StringUtils.isBlank(line)) {
					setResult(line);
				}
			}
		};

		execute(loginCommand.build().command(), new ExecuteParameter(tempDir, stdout).setInputStream(password + System.getProperty("line.separator")));
		String token = stdout.getResult();

		if (logger.isDebugEnabled()) {
			logger.debug("User " + user + " successfully logged in");
		}

		token = StringUtils.trimToNull(token);
		if (token == null) {
			throw new ScmException("User can not log in or invalid password");
		}

		return token;
	}
	
	@Override
	public void commit(PerforceScmRepository repository, ScmFileSet fileSet, boolean recursive, String comment) throws ScmException {
		debug();
	}

	@Override
	public void importFile(PerforceScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean useGlobalIgnores) throws ScmException {
		debug();
	}

	@Override
	public void add(PerforceScmRepository repository, ScmFileSet fileSet, boolean recursive, String comment, boolean binary) throws ScmException {
		debug();
	}

	@Override
	public void relocate(PerforceScmRepository repository, ScmFileSet fileSet, boolean recursive, String toURL) throws ScmException {
		debug();
	}

	@Override
	public MessageResolver isAvailable() {
		// Availability depends only on whether the "p4" executable can be found.
		return isExecutableAvailable("p4");
	}

	@Override
	protected String getExecutableVersion() throws ScmException {
		return null;
	}

	@Override
	public Map getProperties(PerforceScmRepository repository, ScmFileSet fileSet, String revision) throws ScmException {
		debug();
		return null;
	}

	@Override
	public void setProperties(PerforceScmRepository repository, ScmFileSet fileSet, String revision, boolean force, Map<String, Object> properties)
			throws ScmException {
		debug();
	}

	@Override
	public boolean canImportDump() {
		debug();
		return false;
	}

	@Override
	public void importDump(File repositoryRoot, File dumpFile) throws ScmException {
		debug();
	}

	@Override
	public void importDump(File repositoryRoot, File dumpFile, ProgressMonitor progressMonitor) throws ScmException {
		debug();
	}	

	/**
	 * A new normalizer is created on each call; cached user data lives in usersCache, not in the
	 * normalizer.
	 */
	private PerforceUserNameNormalizer getUserNameNormalizer(PerforceScmRepository repository) throws ScmException {
		return new PerforceUserNameNormalizer(this, repository);
	}
	
	public String normalizeUserName(PerforceScmRepository repository, String user) throws ScmException{
		return getUserNameNormalizer(repository).normalizeUserName(user);
	}
	
	public void normalizeUsers(PerforceScmRepository repository, Collection<ScmChangeSet> changeSets) throws ScmException{
		getUserNameNormalizer(repository).normalizeUsers(changeSets);
	}

	@Override
	protected List<ScmSymbol> listLocalBranchesOrTags(PerforceScmRepository repository, ScmFileSet fileSet, Type type) throws ScmException {
		final List<ScmSymbol> symbols = new ArrayList<ScmSymbol>();
		final File basePath = fileSet.getBasePath();
		
		String nameKey = "";
		Map<String, Map<String, String>> types = new HashMap<String, Map<String, String>>();
		switch (type) {
			case TAG:
				types = obtainLabels(repository, basePath);
				nameKey = "label";
				break;
			case BRANCH:
				types = obtainStreams(repository, basePath);
				nameKey = "branch";
				break;
			default:
				break;
		}

		boolean isTag = type == Type.TAG;
		for (Map<String, String> currentType: types.values()) {
			ScmSymbol symbol = new ScmSymbol(currentType.get(nameKey), isTag);
			symbols.add(symbol);
		}

		return symbols;
	}
	
	/**
	 * Removes the depot prefix and then the longest stream prefix found while walking up the path.
	 * For "//depot/main/src/a.c" with stream "main" this returns "/src/a.c"; without a matching
	 * stream it returns "main/src/a.c", and a path outside the depot is returned unchanged.
	 */
	public static String removeDepotAndStreamFromPath(PerforceScmRepository repository, String path, Map<String, Map<String, String>> streams) {
		String relativePath = path;
		String pathWithoutDepot = removeDepotFromPath(repository, path);
		
		if (StringUtils.isNotEmpty(pathWithoutDepot)) {
			relativePath = pathWithoutDepot;
			if (MapUtils.isNotEmpty(streams)) {
				String tmp = pathWithoutDepot;
				do {
					int length = tmp.length();
					tmp = StringUtils.substringBeforeLast(tmp, "/");
					// No "/" left means no stream matched, so the path without the depot is
					// returned.
					if (tmp.length() == length) {
						return relativePath;
					}
				} while (!streams.containsKey(tmp));
				relativePath = StringUtils.substringAfter(relativePath, tmp);
			}
		}
		
		return relativePath;
	}
}
