/*
 * Supplies the Perforce-wide pieces shared by the concrete providers: the SCM type, URL building
 * from a repository path and depot module, a default server URL, and static helpers. The helpers
 * convert p4 output values (revision numbers, epoch-second timestamps, file actions) and format
 * dates for p4 queries. Branch and tag listing both go through one abstract method that subclasses
 * implement, after a null repository short-circuits to an empty list. Dump import and management
 * are switched off. The static helpers keep no state between calls except two shared date
 * formatters, which are used only from one synchronized method.
 */
package com.oblavel.codebeamer.scm.provider.perforce;

import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.ScmSymbol;
import com.oblavel.codebeamer.scm.provider.AbstractExeScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmUrlWithScmType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Abstract Perforce provider with properties shared between Perforce providers.
 */
public abstract class AbstractPerforceScmProvider extends AbstractExeScmProvider<PerforceScmRepository> implements P4Constants {

	private static final Logger logger = Logger.getLogger(AbstractPerforceScmProvider.class);

	@Override
	public String getScmType() {
		return ScmRepositoryType.perforce.name();
	}

	/**
	 * Marks code places in the implementation that are not yet implemented; logs a warning with a stack trace when
	 * debug logging is enabled.
	 */
	protected void debug() {
		if (logger.isDebugEnabled()) {
			Exception ex = new IllegalArgumentException("Not yet implemented!");
			logger.warn(ex.getMessage(), ex);
		}
	}

	@Override
	public String getScmSpecificFilename() {
		return "";
	}

	/**
	 * Strip /s from both sides and trim the resulting string as well (if needed). <code>null</code> trimmed to
	 * <code>null</code> even if there were /s in the specified string. <code>""</code> trimmed to <code>null</code> as
	 * well.
	 */
	protected String stripAndTrimPath(String folder) {
		// Trims first so that blank input becomes null, which strip passes through unchanged; then
		// strips every leading and trailing slash and trims again. So " /a/b/ " gives "a/b", and
		// "/" or " // " ends up null.
		folder = StringUtils.trimToNull(folder);
		folder = StringUtils.strip(folder, "/");
		folder = StringUtils.trimToNull(folder);
		return folder;
	}

	@Override
	public String getScmURL(ScmRepositoryDto repository, boolean includeModuleName) {
		// A missing port becomes -1 and a missing protocol becomes an empty string before they are
		// passed on.
		int port = repository.getPort() == null ? -1 : repository.getPort();
		String transport = repository.getProtocol() == null ? "" : repository.getProtocol();
		includeModuleName = true;
		return makeScmUrl(repository.getRepositoryURL(), transport, repository.getUser(), repository.getPassword(), repository.getHost(), port,
				includeModuleName ? repository.getSourcePackage() : null);
	}

	@Override
	public String makeScmUrl(String repository, String username, String password, String protocol, String host, int port, String module) {
		// The URL is built from the repository path and module alone; the other parameters are not
		// read here. The path loses its outer slashes, and a non-empty module is appended after a
		// colon with the depot prefix added by the repository class. For example, a module of
		// "/main/" is stripped to "main" before the prefix is applied.
		ScmUrlWithScmType builder = new ScmUrlWithScmType().setType(getScmType());

		StringBuilder url = new StringBuilder();
		url.append(stripAndTrimPath(repository));

		String pck = stripAndTrimPath(module);

		if (pck != null) {
			url.append(":");
			url.append(PerforceScmProviderRepository.addDepotPrefix(pck));
		}

		builder.setScmSpecificUrl(url.toString());

		// The builder combines the SCM type set above with the specific URL into the returned
		// string.
		String result = builder.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("Repository Url <" + result + ">");
		}

		return result;
	}

	@Override
	public boolean canImportDump() {
		return false;
	}

	/**
	 * Always throws, in line with canImportDump returning false.
	 */
	public void importDump(File repository, File dumpFile) throws ScmException {
		throw new ScmException("Cannot load dump files");
	}

	@Override
	public boolean isManageable() {
		return false;
	}

	/**
	 * Existence is not checked: always returns false for any directory.
	 *
	 * @return false
	 */
	protected boolean directoryExists(ScmRepository repository, String directory) {
		if (repository == null) {
			return false;
		}

		boolean contains = false;
		if (directory == null) {
			directory = "";
		}

		contains = false;
		return contains;
	}

	/**
	 * Subclasses list either branches or tags, selected by the type argument; the two public
	 * listing methods below call it only with a non-null repository.
	 */
	protected abstract List<ScmSymbol> listLocalBranchesOrTags(PerforceScmRepository repository, ScmFileSet fileSet, PerforceExeScmProvider.Type type) throws ScmException;

	@Override
	public List<ScmSymbol> listLocalBranches(PerforceScmRepository repository, ScmFileSet fileSet) throws ScmException {
		if (repository == null)
			return Collections.emptyList();
		return listLocalBranchesOrTags(repository, fileSet, PerforceExeScmProvider.Type.BRANCH);
	}

	@Override
	public List<ScmSymbol> listLocalTags(PerforceScmRepository repository, ScmFileSet fileSet) throws ScmException {
		if (repository == null)
			return Collections.emptyList();
		return listLocalBranchesOrTags(repository, fileSet, PerforceExeScmProvider.Type.TAG);
	}

	/**
	 * Used as the single default for both pull and push; the value has the protocol:host:port
	 * form, the same shape addConnection in P4Command builds for the -p option.
	 */
	protected String getDefaultUrl() {
		return "ssl:localhost:1666";
	}
	@Override
	public List<String> getDefaultPullUrls() {
		return Collections.singletonList(getDefaultUrl());
	}

	@Override
	public List<String> getDefaultPushUrls() {
		return Collections.singletonList(getDefaultUrl());
	}
	/**
	 * @return The revision before (parent) of the given revision.
	 */
	public static String computeOldRevisionFromNew(String rev) {
		// Parses the revision as an int and subtracts one: "5" gives "4". "1", "0", negatives,
		// blank or non-numeric input all give null, so a first revision has no parent; parse
		// failures are logged at debug level only.
		if (StringUtils.isBlank(rev))
			return null;
		try {
			int iRev = Integer.valueOf(rev);
			if (iRev <= 1)
				return null;
			return String.valueOf(iRev - 1);
		} catch (Throwable th) {
			if (logger.isDebugEnabled()) {
				logger.debug("Invalid revision:<" + rev + ">", th);
			}
			return null;
		}
	}

	protected static Date timeStampToDate(String time) {
		time = StringUtils.trimToNull(time);
		if (time == null)
			return null;
		try {
			// The input is seconds since the epoch, multiplied by 1000 for the millisecond Date
			// constructor: "1500" gives a Date 1,500,000 ms after the epoch. Non-numeric text is
			// logged as a warning and yields null.
			long l = Long.valueOf(time);
			l = l * 1000;
			return new Date(l);
		}
		catch (Exception ex) {
			logger.warn("Failed to convert timestamp to date:" + time, ex);
			return null;
		}
	}

	/**
	 * Maps p4 file actions to single-letter change-file actions; integrate maps to null, so a
	 * lookup for it falls through to the caller's default just like an unknown action.
	 */
	private static Map<String, String> PERFORCE_ACTION_TO_CHANGEFILE_ACTION = new LinkedHashMap<String, String>() {
		{
			put("add", "A");
			put("edit", "M");
			put("delete", "D");
			put("integrate", null);
		}
	};

	private static String DEFAULT_PERFORCE_ACTION = "A";

	/**
	 * Looks up the trimmed action. If the action is blank, unknown or mapped to null, the given
	 * default is used and a warning is logged, and a null default becomes "A". For example "edit"
	 * gives "M", while "integrate" with default "M" gives "M".
	 */
	protected static String perforceActionToScmAction(String action, String defaultAction) {
		String result = null;
		action = StringUtils.trimToNull(action);
		if (action != null) {
			result = PERFORCE_ACTION_TO_CHANGEFILE_ACTION.get(action);
		}
		if (result == null) {
			if (defaultAction == null) {
				defaultAction = DEFAULT_PERFORCE_ACTION;
			}
			logger.warn("Unknown Perforce action:" + action + " will use " + defaultAction + " for that");
			result = defaultAction;
		}
		return result;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so these shared static instances are only used under
	 * the class lock.
	 */
	private static final SimpleDateFormat perforceDateTimeFormat = new SimpleDateFormat("yyyy/MM/dd:HH:mm:ss");
	private static final SimpleDateFormat perforceDateFormat = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * A date whose hour, minute and second are all zero is rendered with the date-only pattern,
	 * and any other date with the date:time pattern; null gives an empty string.
	 */
	protected static synchronized String perforceDate(Date d) {
		if (d == null)
			return "";
		if (d.getHours() == 0 && d.getMinutes() == 0 && d.getSeconds() == 0) {
			return perforceDateFormat.format(d);
		} else {
			return perforceDateTimeFormat.format(d);
		}
	}

}
