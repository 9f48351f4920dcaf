package com.oblavel.codebeamer.persistence.dto;

import java.util.List;
import java.util.Map;

/**
 * SCM Repository.
 */
public class ScmRepositoryDto extends TrackerDto {

	/**
	 * The artifact type id of repositories.
	 */
	public static final Integer REPOSITORY_TYPE_ID = Integer.valueOf(20);

	/**
	 * Synchronization method value: checkout once, update later.
	 */
	public static final String SYNC_CHECKOUT_UPDATE = "checkout_once_update_later";

	/**
	 * Synchronization method value: checkout.
	 */
	public static final String SYNC_CHECKOUT = "checkout";

	/**
	 * Synchronization method value: update.
	 */
	public static final String SYNC_UPDATE = "update";

	private String host;

	private String user;

	private String password;

	private Integer port;

	private String protocol;

	private String repositoryURL;

	private String tag;

	private String synchronizationMethod;

	private String sourcePackage;
		
	private boolean commitNeedsRole = false;
	
	private boolean commitOnlyWithTaskId = false;

	private boolean incrementalHistoryImport = false;

	private boolean publicRead;

	private boolean possibleToManage;

	private int votesRequired;

	private String accessUrl;

	private String encoding;

	private List<String> pullSources;

	private List<String> pushDestinations;

	public ScmRepositoryDto() {
	}

	/**
	 * @return the repository's page, /repository/{id} (not a tracker's)
	 */
	@Override
	public String getUrlLink() {
		return "/repository/" + getId();
	}

	public ScmRepositoryDto(Integer id, String name) {
		super(id, name);
	}

	public ScmRepositoryDto(ScmRepositoryDto repository) {
		this(repository, null, null);
	}

	public ScmRepositoryDto(ScmRepositoryDto repository, ArtifactAdditionalInfoDto additional, Map<String, Object> attributes) {
		super(repository, additional, attributes);
		if (repository != null) {
			this.host = repository.host;
			this.user = repository.user;
			this.password = repository.password;
			this.port = repository.port;
			this.protocol = repository.protocol;
			this.repositoryURL = repository.repositoryURL;
			this.tag = repository.tag;
			this.synchronizationMethod = repository.synchronizationMethod;
			this.sourcePackage = repository.sourcePackage;
			this.commitNeedsRole = repository.commitNeedsRole;
			this.commitOnlyWithTaskId = repository.commitOnlyWithTaskId;
			this.incrementalHistoryImport = repository.incrementalHistoryImport;
			this.publicRead = repository.publicRead;
			this.possibleToManage = repository.possibleToManage;
			this.votesRequired = repository.votesRequired;
			this.accessUrl = repository.accessUrl;
			this.encoding = repository.encoding;
			this.pullSources = repository.pullSources;
			this.pushDestinations = repository.pushDestinations;
		}
	}

	@Override
	public ScmRepositoryDto clone() {
		return (ScmRepositoryDto) super.clone();
	}

	public boolean isPublicRead() {
		return publicRead;
	}

	public void setPublicRead(boolean publicRead) {
		this.publicRead = publicRead;
	}

	public boolean isPossibleToManage() {
		return possibleToManage;
	}

	public void setPossibleToManage(boolean possibleToManage) {
		this.possibleToManage = possibleToManage;
	}

	/**
	 * A repository can be managed (branches, tags, permissions) when it is a managed repository.
	 */
	public void setManagedFlags() {
		setPossibleToManage(isManagedRepository());
	}

	/**
	 * @return the number of approving votes a pull request into this repository needs
	 */
	public int getVotesRequired() {
		return votesRequired;
	}

	public void setVotesRequired(int votesRequired) {
		this.votesRequired = votesRequired;
	}

	/**
	 * @return the id of the repository this one was forked from (its template repository), or null
	 */
	public Integer getParentRepositoryId() {
		return getTemplateId();
	}

	public void setParentRepositoryId(Integer parentRepositoryId) {
		setTemplateId(parentRepositoryId);
	}

	public String getAccessUrl() {
		return accessUrl;
	}

	public void setAccessUrl(String accessUrl) {
		this.accessUrl = accessUrl;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public List<String> getPullSources() {
		return pullSources;
	}

	public void setPullSources(List<String> pullSources) {
		this.pullSources = pullSources;
	}

	public List<String> getPushDestinations() {
		return pushDestinations;
	}

	public void setPushDestinations(List<String> pushDestinations) {
		this.pushDestinations = pushDestinations;
	}

	public String getChangeSetsUrlLink() {
		return "/repository/" + getId() + "/changesets";
	}

	public String getFilesUrlLink() {
		return "/repository/" + getId() + "/files";
	}

	/**
	 * Returns the host name or IP address of the scm repository.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Sets the host name or IP address of the scm repository.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Returns the user name of the scm repository.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Sets the user name of the scm repository.
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Returns the password of the scm repository.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password of the scm repository.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Returns the port of the scm repository.
	 */
	public Integer getPort() {
		return port;
	}

	/**
	 * Sets the port of the scm repository.
	 */
	public void setPort(Integer port) {
		this.port = port;
	}

	/**
	 * Returns the protocol used to access the scm repository.
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * Sets the protocol used to access the scm repository.
	 */
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/**
	 * Returns the full URL of the repository.
	 */
	public String getRepositoryURL() {
		return repositoryURL;
	}

	/**
	 * Sets the full URL of the repository.
	 */
	public void setRepositoryURL(String repository) {
		this.repositoryURL = repository;
	}

	/**
	 * Returns the specific tag of the repository.
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * Sets the specific tag of the repository.
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Returns the synchronization method of the repository. Possible values:
	 * <ul>
	 * <li>{@link #SYNC_CHECKOUT}
	 * <li>{@link #SYNC_UPDATE}
	 * <li>{@link #SYNC_CHECKOUT_UPDATE}
	 * </ul>
	 */
	public String getSynchronizationMethod() {
		return synchronizationMethod;
	}

	/**
	 * Sets the synchronization method of the repository. Possible values:
	 * <ul>
	 * <li>{@link #SYNC_CHECKOUT}
	 * <li>{@link #SYNC_UPDATE}
	 * <li>{@link #SYNC_CHECKOUT_UPDATE}
	 * </ul>
	 */
	public void setSynchronizationMethod(String synchronizationWithCheckout) {
		this.synchronizationMethod = synchronizationWithCheckout;
	}

	public String getSourcePackage() {
		return sourcePackage;
	}

	public void setSourcePackage(String sourcePackage) {
		this.sourcePackage = sourcePackage;
	}

	public boolean isCommitNeedsRole() {
		return commitNeedsRole;
	}

	public void setCommitNeedsRole(boolean commitNeedsRole) {
		this.commitNeedsRole = commitNeedsRole;
	}

	public boolean isCommitOnlyWithTaskId() {
		return commitOnlyWithTaskId;
	}

	public void setCommitOnlyWithTaskId(boolean commitOnlyWithTaskId) {
		this.commitOnlyWithTaskId = commitOnlyWithTaskId;
	}
	
	public boolean isIncrementalHistoryImport() {
		return incrementalHistoryImport;
	}

	public void setIncrementalHistoryImport(boolean incrementalHistoryImport) {
		this.incrementalHistoryImport = incrementalHistoryImport;
	}

	/**
	 * The file:// URL prefix indicates the local repository, managed inside the codeBeamer server.
	 */
	public static final String FILE_PREFIX = "file://";

	/**
	 * A repository is managed if its user is a positive numeric id with "#" as password,
	 * or if it is a local managed repository.
	 */
	public boolean isManagedRepository() {
		// A user that is not a number, or is null, makes parsing throw; the throwable is swallowed
		// so such repositories count as unmanaged unless the URL test below matches.
		boolean managed = false;
		try {
			// Both checks must hold: a user "7" with password "#" is managed, a user "0" or "-3"
			// is not.
			managed = Integer.parseInt(getUser()) > 0 && "#".equals(getPassword());
		} catch (Throwable e) {
			// no matter
		}
		return managed || isLocalManagedRepository();
	}

	public boolean isLocalManagedRepository() {
		return (repositoryURL != null && repositoryURL.matches(FILE_PREFIX + ".+/repository/.+"));
	}

	@Override
	public String toString() {
		// Returns null when no URL has been set.
		return repositoryURL;
	}
}
