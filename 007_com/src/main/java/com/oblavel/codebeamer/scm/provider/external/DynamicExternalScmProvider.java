/*
 * Adapts an externally hosted repository, described by a stored repository DTO and a provider
 * type, to the generic SCM provider contract. Most operations have empty bodies or return null.
 * The working parts build repository objects from URLs, assemble "scm:<type>:..." URLs from the
 * stored connection fields, and copy tags from parent change sets. makeProviderScmRepository
 * accepts only URLs that start with a known transport prefix; any other URL falls back to a
 * repository pointing at this server's own link for the repository. The type string used in file
 * names and URLs is the provider type's discriminator.
 */
package com.oblavel.codebeamer.scm.provider.external;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.util.ProgressMonitor;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ScmDirEntry;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.ScmFileSet;
import com.oblavel.codebeamer.scm.handler.ScmChangeLogHandler;
import com.oblavel.codebeamer.scm.handler.ScmEventHandler;
import com.oblavel.codebeamer.scm.provider.AbstractScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmProviderRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepository;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.binding.message.MessageResolver;

/**
 * The dynamic SCM provider for external SCM repositories.
 */
public class DynamicExternalScmProvider extends AbstractScmProvider<ScmRepository> {

	private static final Logger logger = Logger.getLogger(DynamicExternalScmProvider.class);

	/** The repository DTO for the SCM repository. */
	private ScmRepositoryDto repositoryDto;

	/** The type of the SCM provider. */
	private SupportedExternalScmProvider supportedExternalScmProvider;

	/** Set the class private fields. */
	public DynamicExternalScmProvider(ScmRepositoryDto repositoryDto, SupportedExternalScmProvider supportedExternalScmProvider) {
		this.repositoryDto = repositoryDto;
		this.supportedExternalScmProvider = supportedExternalScmProvider;
	}

	/** Return false, it cannot import dump. */
	@Override
	public boolean canImportDump() {
		return false;
	}

	/** Return the provider specific file. */
	@Override
	public String getScmSpecificFilename() {
		// The file name is the discriminator with a leading dot, so it always matches the string
		// getScmType returns.
		return "." + supportedExternalScmProvider.getDiscriminator();
	}

	/** Return the provider type. */
	@Override
	public String getScmType() {
		return supportedExternalScmProvider.getDiscriminator();
	}

	/** @return the repository DTO */
	public ScmRepositoryDto getRepositoryDto() {
		return repositoryDto;
	}

	/** Create the repository without testing the SCM at the URL. */
	@Override
	public ScmProviderRepository makeProviderScmRepository(String scmSpecificUrl, char delimiter)
			throws ScmRepositoryException {
		// An empty URL is rejected before any normalising; every non-empty URL ends in some
		// repository object.
		if (scmSpecificUrl.length() == 0)
			throw new ScmRepositoryException("Invalid SCM URL");

		// we want forward slash everywhere
		scmSpecificUrl = scmSpecificUrl.replace('\\', '/');
		// Anything thrown while testing the prefixes or constructing the repository is swallowed,
		// so such a URL still reaches the fallback below instead of failing the caller.
		try {
			// accepted transports: git, http, https, ssh, Perforce SSL and Plastic SCM
			if (scmSpecificUrl.startsWith(TransportType.GIT.getTypeName())
					|| scmSpecificUrl.startsWith(TransportType.HTTP.getTypeName())
					|| scmSpecificUrl.startsWith(TransportType.PERFORCE_SSL.getTypeName())
					|| scmSpecificUrl.startsWith(TransportType.PLASTIC_SCM.getTypeName())
					|| scmSpecificUrl.startsWith(TransportType.HTTPS.getTypeName())
					|| scmSpecificUrl.startsWith(TransportType.SSH.getTypeName())) {
				return new ExternalScmProviderRepository(scmSpecificUrl);
			}
		} catch (Throwable t) {
			// Don't log
		}
		// we could not create ScmProviderRepository for the given scmSpecificUrl,
		// so fall back to a repository pointing to the internal url link of this repository.
		return createRepositoryWithInvalidUrl(scmSpecificUrl);
	}

	/**
	 * Tries two targets in order: this server's base URL joined with the repository's link, then a
	 * fixed placeholder URL. Only if both constructors throw does it log the error and rethrow it
	 * as an unchecked exception.
	 */
	private ScmProviderRepository createRepositoryWithInvalidUrl(String url) {
		logger.warn("Invalid SCM url: " + url);
		try {
			return new ExternalScmProviderRepository(Config.getLocationURL().getCodeBeamerBaseUrl(true) + repositoryDto.getUrlLink());
		} catch (Throwable t2) {
			try {
				return new ExternalScmProviderRepository("http://missing-repository.url");
			} catch (Throwable t1) {
				// Don't let the code pass this anyhow
				logger.error(t1.getMessage(), t1);
				throw new RuntimeException(t1.getMessage(), t1);
			}
		}
	}

	/** Not used. */
	@Override
	public void validateScmUrl(String scmSpecificUrl, char delimiter) throws ScmRepositoryException {
	}

	/** Not used. */
	@Override
	public void cleanUp(ScmRepository repository, File workingCopyRoot) throws ScmException {
	}

	/** Not used. */
	@Override
	public void checkOut(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler)
			throws ScmException {
	}

	/** Not used. */
	@Override
	public void update(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, ScmEventHandler handler)
			throws ScmException {
	}

	/** Not used. */
	@Override
	public List<ScmDirEntry> list(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String tag, boolean withDetails)
			throws ScmException {
		return null;
	}

	/** Not used. */
	@Override
	public void getChangeLog(ScmRepository repository, ScmFileSet fileSet, boolean recursive, Date startDate, Date endDate, String branch,
			ScmChangeLogHandler handler, boolean calculateBranches) throws ScmException {

	}

	@Override
	public String getScmURL(ScmRepositoryDto repository, boolean includeModuleName) {
		// A missing port becomes -1, which makeScmUrl treats as no port because it appends only
		// ports above zero.
		int port = repository.getPort() == null ? -1 : repository.getPort();

		String transport = null;

		// prefer the stored protocol, then the scheme of the URL, else the file transport
		if (repository.getProtocol() != null) {
			transport = repository.getProtocol();
		} else {
			if (StringUtils.contains(repository.getRepositoryURL(), "://")) {
				transport = StringUtils.substringBefore(repository.getRepositoryURL(), "://");
			} else {
				transport = TransportType.FILE.getTypeName();
			}
		}

		return makeScmUrl(repository.getRepositoryURL(), transport, repository.getUser(), repository.getPassword(), repository.getHost(), port, includeModuleName ? repository.getSourcePackage() : null);
	}

	@Override
	public String makeScmUrl(String repository, String protocol, String username, String password, String host, int port, String module) {
		// we want only forward slash
		repository = StringUtils.replace(StringUtils.trimToNull(repository), "\\", "/");
		username = StringUtils.trimToNull(username);
		// Blank passwords become null, so credentials are written only when both a trimmed user
		// name and a password are present.
		if (StringUtils.isBlank(password)) {
			password = null;
		}

		TransportType type = TransportType.findByTypeName(protocol);

		// For HTTP, HTTPS and git transports a missing or blank host defaults to localhost, so
		// these URLs always carry a host part.
		if (type != null && (type.equals(TransportType.HTTP) || type.equals(TransportType.HTTPS) || type.equals(TransportType.GIT))) {
			host = StringUtils.defaultIfEmpty(StringUtils.trimToNull(host), "localhost");
		}

		final char separator = ':';
		final StringBuilder buffer = new StringBuilder("scm:");
		buffer.append(getScmType());
		buffer.append(separator);

		// The protocol, credentials, host and port are prepended only when a protocol is given and
		// the repository does not already start with it. Otherwise the repository text follows
		// scm:<type>: unchanged.
		if (StringUtils.length(protocol) > 0) {
			if (!StringUtils.startsWith(repository, protocol)) {
				buffer.append(protocol);
				buffer.append(separator);

				buffer.append("//");

				if (type != null && !type.isLocal()) {
					if (username != null && password != null) {
						buffer.append(username);
						buffer.append(separator);
						buffer.append(password);
						buffer.append('@');
					}

					if (host != null) {
						buffer.append(host);
					}

					if (port > 0) {
						buffer.append(separator);
						buffer.append(port);
					}
				}
			}
		}

		// The repository is appended last in every case, so with no protocol the result is simply
		// scm:<type>:<repository>.
		buffer.append(repository);

		return buffer.toString();
	}

	/** Not used. */
	@Override
	public void ping(ScmRepository repository) throws ScmException {
		// We assume that the external repository is always available.
	}

	/** Not used. */
	@Override
	public ScmRepository createLocalRepository(File path) throws ScmException {
		return null;
	}

	/** Not used. */
	@Override
	public void add(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean binary)
			throws ScmException {
	}

	/** Not used. */
	@Override
	public void commit(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message) throws ScmException {
	}

	/** Not used. */
	@Override
	public void cat(ScmRepository repository, ScmFileSet fileSet, String revision, OutputStream dst) throws ScmException {
	}

	/** Not used. */
	@Override
	public DiffCapabilities getDiffCapabilities() {
		return null;
	}

	/** Not used. */
	@Override
	public void diff(ScmRepository repository, ScmFileSet fileSet, String revision1, String revision2, OutputStream dst,
			boolean includeHeader, boolean noMerges) throws ScmException {
	}

	@Override
	public MessageResolver isAvailable() {
		return null;
	}

	/** Not used. */
	@Override
	public void importDump(File repositoryRoot, File dumpFile, ProgressMonitor progressMonitor) throws ScmException {
	}

	/** Not used. */
	@Override
	public void relocate(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String toURL) throws ScmException {
	}

	/** Not used. */
	@Override
	public void importFile(ScmRepository repository, ScmFileSet fileSet, boolean recursive, String message, boolean useGlobalIgnores) throws ScmException {
	}

	/** Not used. */
	@Override
	public Map<String, Object> getProperties(ScmRepository repository, ScmFileSet fileSet, String revision) throws ScmException {
		return null;
	}

	@Override
	public String getDefaultBranchOrTag(boolean branch) {
		return branch ? "master" : "HEAD";
	}

	@Override
	public void addBranchInfoToDtos(ScmRepository repository, List<ScmChangeSetDto> changeSets) throws ScmException {
		// All parent ids are gathered first, so the cache is filled in a single load instead of
		// once per change set; the set also drops duplicate parents.
		Set<Integer> parentChangeSetIds = new HashSet<>();
		for (ScmChangeSetDto changeSet : changeSets) {
			if (changeSet.getParentItem() != null && changeSet.getParentItem().getId() != null) {
				parentChangeSetIds.add(changeSet.getParentItem().getId());
			}
		}
		// The parent ids are loaded into the entity cache as tracker items, and then read back as
		// change sets and mapped for lookup by the parent's id.
		EntityCache.getInstance().load(EntityCache.TRACKER_ITEM_TYPE, parentChangeSetIds);
		Map<Integer, ScmChangeSetDto> parentChangeSets = PersistenceUtils.createLookupMap(EntityCache.getInstance().get(ScmChangeSetDto.class, parentChangeSetIds));
		for (ScmChangeSetDto currentChangeSet : changeSets) {
			if (currentChangeSet.getParentItem() != null && currentChangeSet.getParentItem().getId() != null) {
				ScmChangeSetDto parentChangeSet = parentChangeSets.get(currentChangeSet.getParentItem().getId());
				// Only a non-blank parent tag is copied. A change set whose parent was not found,
				// or has no tag, keeps its own tag.
				if (parentChangeSet != null && StringUtils.isNotBlank(parentChangeSet.getTag())) {
					currentChangeSet.setTag(parentChangeSet.getTag());
				}
			}
		}
	}

	@Override
	public boolean isSupportsBranchesTagsOnFileListing() {
		return false;
	}

}
