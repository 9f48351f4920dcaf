/*
 * Records one Perforce changelist as change-set data, either before or after it is pushed. Both
 * entry points run the same steps: parse and check the trigger arguments, build a repository with
 * the trigger user's credentials and charset, and describe the changelist given by -changelist.
 * They then convert the result into DTOs. Only the post-push path attaches a diff fetcher, which
 * loads the whole changelist diff once and then hands out per-file diffs. After conversion, the
 * user name kept in the inherited change-set info is normalized through the provider.
 */
package com.oblavel.codebeamer.scm.chain.client;

import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.provider.perforce.PerforceExeScmProvider;
import com.oblavel.codebeamer.scm.provider.perforce.PerforceScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.perforce.PerforceScmRepository;
import com.oblavel.codebeamer.utils.diff.DiffOutputStream;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

/**
 * This CallChainClient implementatin allows to record Perforce commits to codeBeamer.
 *
 */
public class PerforceClient extends ExecutableClient {

	private static final Logger logger = Logger.getLogger(PerforceClient.class);

	@Override
	public ScmRepositoryType getType() {
		return ScmRepositoryType.perforce;
	}

	@Override
	protected List<ScmChangeSetDto> createPrePushInfo(List<String> arguments) throws Exception {
		// Passing true means no diff fetcher is created, so pre-push commits are converted without
		// diffs.
		return createPushInfo(arguments, true);
	}

	@Override
	protected List<ScmChangeSetDto> createPostPushInfo(List<String> arguments) throws Exception {
		return createPushInfo(arguments, false);
	}

	/**
	 * Helper class to fetch and cache diffs per file
	 */
	private final class DiffFetcher implements IDiffFetcher {

		private final String changeSetId;
		private final File basePath;
		private final PerforceExeScmProvider provider;
		private final PerforceScmRepository repo;

		/**
		 * Stays null until the first getDiffs call. It then holds the provider's map keyed by full
		 * path, or an empty map if loading failed, so a failed load is not retried.
		 */
		Map<String, String> diffs = null;

		private DiffFetcher(String changeSetId, File basePath, PerforceExeScmProvider provider, PerforceScmRepository repo) {
			this.changeSetId = changeSetId;
			this.basePath = basePath;
			this.provider = provider;
			this.repo = repo;
		}

		private void fetchDiffs() {
			try {
				if (diffs == null) {
					diffs = provider.diffChangeSet(repo, basePath, changeSetId);
					if (logger.isDebugEnabled()) {
						logger.debug("Diffs loaded for changeSet <" + changeSetId + ">:" + diffs);
					}
				}
			} catch (Throwable th) {
				// Any Throwable, errors included, is logged at info level and replaced by an empty
				// map. getDiffs then writes nothing and logs every file as not found instead of
				// failing.
				diffs = Collections.<String, String>emptyMap();
				logger.info("Failed to fetch diffs for changeSet <" + changeSetId + "> on " + repo, th);
			}
		}

		@Override
		public void getDiffs(Collection<ScmChangeFile> changedFiles, DiffOutputStream dst) throws Exception {
			if (changedFiles != null) {
				fetchDiffs();
				for (ScmChangeFile cf : changedFiles) {
					if (cf != null) {
						String relativePath = cf.getPath();
						// Changed-file paths are relative, but the diff map is keyed by the
						// provider's full path, so each path is converted before the lookup.
						String fullPath = provider.relativePathToFullPath(repo, relativePath);
						String diff = diffs.get(fullPath);
						// Missing or blank diffs are skipped. Found diffs are encoded with the
						// repository charset taken from -charset.
						if (!StringUtils.isBlank(diff)) {
							dst.write(diff.getBytes(getDiffCharset()));
							if (logger.isDebugEnabled()) {
								logger.debug("Diff found for " + fullPath + " is: <\n" + diff + ">");
							}
						} else {
							logger.info("Diff not found for:" + fullPath);
						}
					}
				}
			}
		}

		@Override
		public String getDiffCharset() {
			return repo.getEncoding();
		}

	}

	/**
	 * Helper class to store and log the given perforce parameters
	 */
	private class PerforceArgs {
		Integer repoId;
		String perforceUrl;
		String pusherUser;
		String triggerUser;
		String triggerUserPass;
		String charset;

		/**
		 * The masked arguments are logged before any check runs, so a missing argument still
		 * leaves a log trace. The debug output runs before the trigger credentials and charset are
		 * read, so it shows only the fields parsed so far.
		 */
		public PerforceArgs(List<String> arguments) {
			// the trigger user's password is masked in the logged arguments
			String loggedArguments = String.valueOf(arguments);
			String pass = getOption(arguments, "-triggerUserPass", null);
			if (StringUtils.isNotEmpty(pass)) {
				// Every occurrence of the password text in the list's string form is masked, for
				// example "[-triggerUserPass, s3cret]" is logged as "[-triggerUserPass, ****]".
				loggedArguments = StringUtils.replace(loggedArguments, pass, "****");
			}
			logger.info("Parsing arguments:" + loggedArguments);
			logger.info("System.properties:" + System.getProperties());
			repoId = readRepositoryIdArg(arguments);
			checkRequiredArgument(repoId == null ? null : String.valueOf(repoId), "-repositoryId");
			perforceUrl = getRequiredOption(arguments, "-perforceUrl", null);
			pusherUser = determinePusherUser(arguments);
			checkRequiredArgument(pusherUser, "-user");
			if (logger.isDebugEnabled()) {
				logger.debug("Parsed arguments:" + this);
			}
			triggerUser = getRequiredOption(arguments, "-triggerUser", null);
			triggerUserPass = getRequiredOption(arguments, "-triggerUserPass", null);
			charset = getRequiredOption(arguments, "-charset", "UTF-8");
		}

		/**
		 * For debug: logs values without the perforce password
		 */
		@Override
		public String toString() {
			return ReflectionToStringBuilder.toStringExclude(this, "triggerUserPass");
		}
	}

	private static void checkRequiredArgument(String value, String argName) {
		// Whitespace-only values count as missing. For example, an empty -user value fails with
		// "Missing -user argument".
		if ((value == null) || (StringUtils.isBlank(value))) {
			throw new IllegalArgumentException("Missing " + argName + " argument");
		}
	}

	/**
	 * Returns the option's value or throws IllegalArgumentException when it is absent or blank.
	 */
	public String getRequiredOption(List<String> arguments, String arg, Object defaultValue) {
		String value = getOption(arguments, arg, null);
		checkRequiredArgument(value, arg);
		return value;
	}

	private List<ScmChangeSetDto> createPushInfo(List<String> arguments, boolean preEvent) throws MalformedURLException,
			ScmException, Exception {

		PerforceArgs parsedArgs = new PerforceArgs(arguments);

		PerforceExeScmProvider provider = new PerforceExeScmProvider();
		String changelist = getOption(arguments, "-changelist", null);
		checkRequiredArgument(changelist, "-changelist");
		// Exactly one changelist id is described per call, although describe accepts a list.
		List<String> changeSetIds = Arrays.asList(changelist);
		File basePath = getWorkingDirAsFile();

		PerforceScmRepository repo = createRepo(parsedArgs);
		List<ScmChangeSet> changesets = provider.describe(repo, changeSetIds, basePath, null);
		IDiffFetcher diffFetcher = null;
		if (!preEvent) {
			diffFetcher = new DiffFetcher(changelist, basePath, provider, repo);
		}
		// Post-push diffs are loaded lazily by the fetcher during this conversion, not before it.
		List<ScmChangeSetDto> commits = convertChangeSetsToDtos(changesets, diffFetcher);

		// Normalize the user name ...
		getChangeSetInfo().user = provider.normalizeUserName(repo, getChangeSetInfo().user);

		return commits;
	}

	private PerforceScmRepository createRepo(PerforceArgs parsedArgs) throws MalformedURLException {
		logger.info("Connecting to perforce server:" + parsedArgs.perforceUrl);
		// A malformed -perforceUrl throws MalformedURLException here, which propagates out of both
		// push entry points.
		PerforceScmProviderRepository providerRepo = new PerforceScmProviderRepository(parsedArgs.perforceUrl);
		PerforceScmRepository repo = new PerforceScmRepository(providerRepo);
		providerRepo.setUser(parsedArgs.triggerUser);
		providerRepo.setPassword(parsedArgs.triggerUserPass);
		// This encoding is also what DiffFetcher.getDiffCharset returns when turning diff text
		// into bytes.
		repo.setEncoding(parsedArgs.charset);
		return repo;
	}

}
