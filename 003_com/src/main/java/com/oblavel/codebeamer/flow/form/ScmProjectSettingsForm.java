package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.scm.SupportedScmType;
import com.oblavel.codebeamer.scm.manager.ScmManager;
import com.oblavel.codebeamer.scm.provider.ScmProvider;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.webflow.execution.RequestContext;

/**
 * Form data for flowbuilder input model.
 */
public class ScmProjectSettingsForm extends AbstractProjectForm {
	/** Value for creating a new SVN or CVS repositories. */
	public static final int CREATE_NEW = 1;
	/** Value for linking the project to an existing SVN or CVS repositories. */
	public static final int USE_EXISTING = 2;

	/** The ScmManager sourcing various SCM information. */
	protected transient ScmManager scmManager;

	/**
	 * Shared by every form instance and filled once on the first call to getAvailableScmSystems(),
	 * so provider availability is captured at that moment and never refreshed. The
	 * check-then-assign is not synchronized, so concurrent first calls may each build a map.
	 */
	private static Map<String, Boolean> availableScmSystems = null;

	private String host = "";
	/**
	 * Stays null until setType() or init() runs. setType() turns null into "", and
	 * isManagedRepository() checks for null before asking the manager.
	 */
	private String type = null;
	
	/**
	 * Keeps track of an initial ScmType being loaded from a project 
	 */
	private String originalType = null;
	
	private String port = "";
	private String protocol = "";
	/**
	 * Null or blank means the repository has no path part, and getRepository() then returns only
	 * repositoryName.
	 */
	private String repositoryPath = null;
	private String repositoryName = "";
	private String scmPackage = "";
	private String user = "";
	private String password = "";
	private String tag = "";
	private String syncMode = "";

	/**
	 * Mirrored as an int by getRepositoryState(): true maps to CREATE_NEW and false to
	 * USE_EXISTING.
	 */
	private boolean createNewRepository = true;
	private boolean synchronization = false;
	private boolean commitOnlyWithTaskId = false;
	private boolean commitOnlyWithRole = true;
	private boolean incrementaHistoryImport = false;
	
	/**
	 * These backup flags are plain holders. Nothing in this class copies values into them or back
	 * out of them.
	 */
	private boolean backupCommitOnlyWithTaskId = false;
	private boolean backupCommitOnlyWithRole = false;
	private boolean backupIncrementaHistoryImport = false;

	/**
	 * IF THIS is present, we need to persist this!
	 */
	private MultipartFile multipartFile = null;

	/**
	 * IF THIS is present, we need to persist this!
	 */
	private FlowPersistedMultipartFile uploadFile = null;

	public Map<String, Boolean> getScmCapabilityMap() {
		// findByName() is given the raw type. Its result is dereferenced right away, so a type it
		// does not resolve cannot return a map here.
		SupportedScmType scmType = SupportedScmType.findByName(this.getType());

		return scmType.getCapabilityMap();
	}

	/**
	 * Do not use this method unless you need {@link MultipartFile} interface! Prefer {@link #getUploadFile()} instead!<br/>
	 * <br/>
	 * {@link MultipartFile} are not persisted between flow requests, so this can be null for completed flow requests!
	 *
	 * @return the multipartFile, can be null!
	 */
	public MultipartFile getMultipartFile() {
		return this.multipartFile;
	}

	/**
	 * @return the uploadFile
	 */
	public FlowPersistedMultipartFile getUploadFile() {
		return this.uploadFile;
	}

	/**
	 * @param file the multipartFile to set
	 */
	public void setMultipartFile(MultipartFile file) {
		// set them both!
		this.multipartFile = file;
		// The persisted copy is built before multipartFile is cleared, so the user's selected file
		// survives into later flow requests after the raw upload is dropped.
		this.uploadFile = new FlowPersistedMultipartFile(this.multipartFile);

		// mark the file to be destroyed
		this.destroyMultipartFile();
	}

	/**
	 * Destroy {@link MultipartFile}
	 */
	public void destroyMultipartFile() {
		// do not remove uploadFile, so user is not lost the file selected!
		this.multipartFile = null;
	}

	public String getOriginalType() {
		return originalType;
	}

	public void setOriginalType(String originalType) {
		this.originalType = originalType;
	}

	/**
	 * @return synchronization
	 */
	public boolean isSynchronization() {
		return synchronization;
	}

	/**
	 * @param synchronization the synchronization to set
	 */
	public void setSynchronization(boolean synchronization) {
		this.synchronization = synchronization;
	}

	public boolean isCommitOnlyWithTaskId() {
		return commitOnlyWithTaskId;
	}

	public void setCommitOnlyWithTaskId(boolean commitOnlyWithTaskId) {
		this.commitOnlyWithTaskId = commitOnlyWithTaskId;
	}

	public boolean isCommitOnlyWithRole() {
		return commitOnlyWithRole;
	}

	public void setCommitOnlyWithRole(boolean commitOnlyWithRole) {
		this.commitOnlyWithRole = commitOnlyWithRole;
	}

	public boolean isIncrementaHistoryImport() {
		return incrementaHistoryImport;
	}

	public void setIncrementaHistoryImport(boolean incrementaHistoryImport) {
		this.incrementaHistoryImport = incrementaHistoryImport;
	}

	public boolean isBackupCommitOnlyWithTaskId() {
		return backupCommitOnlyWithTaskId;
	}

	public void setBackupCommitOnlyWithTaskId(boolean backupCommitOnlyWithTaskId) {
		this.backupCommitOnlyWithTaskId = backupCommitOnlyWithTaskId;
	}

	public boolean isBackupCommitOnlyWithRole() {
		return backupCommitOnlyWithRole;
	}

	public void setBackupCommitOnlyWithRole(boolean backupCommitOnlyWithRole) {
		this.backupCommitOnlyWithRole = backupCommitOnlyWithRole;
	}

	public boolean isBackupIncrementaHistoryImport() {
		return backupIncrementaHistoryImport;
	}

	public void setBackupIncrementaHistoryImport(boolean backupIncrementaHistoryImport) {
		this.backupIncrementaHistoryImport = backupIncrementaHistoryImport;
	}

	/**
	 * @return <code>true</code> if a new repository should be created.
	 */
	public boolean isCreateNewRepository() {
		return createNewRepository;
	}

	/**
	 * Set the flag.
	 * @param create if <code>true</code> a new repository will be created.
	 */
	public void setCreateNewRepository(boolean create) {
		this.createNewRepository = create;
	}

	/**
	 * Sets {@link #isCreateNewRepository() createNewRepository} flag to one of the values: {@link #CREATE_NEW}, or
	 * {@link #USE_EXISTING}.
	 * @param state the new value for the flag.
	 * @see #getRepositoryState()
	 */
	public void setRepositoryState(int state) {
		// Any value other than CREATE_NEW, including 0 or negative values, counts as USE_EXISTING.
		this.createNewRepository = (state == CREATE_NEW);
	}

	/**
	 * @return a value based on {@link #isCreateNewRepository() createNewRepository} flag: {@link #CREATE_NEW}, or
	 *         {@link #USE_EXISTING}.
	 * @see #setRepositoryState(int)
	 */
	public int getRepositoryState() {
		return isCreateNewRepository() ? CREATE_NEW : USE_EXISTING;
	}

	/**
	 * @return the host name or IP address of the repository server without the protocol part.
	 */
	public String getHost() {
		return host;
	}

	/**
	 * @param host the host to set should be a name or IP address without the protocol part.
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return type of the repository, a value from {@link SupportedScmType}. e.g. SVN, CVS, GIT, MCVS etc.
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type of the repository to set type (should be an element of {@link SupportedScmType})
	 */
	public void setType(String type) {
		// Null or padded input is stored as a trimmed string, never null. For example, " svn "
		// becomes "svn".
		this.type = StringUtils.trimToEmpty(type);
	}

	/**
	 * @return Port number the network connection to host.
	 */
	public String getPort() {
		return port;
	}

	/**
	 * @param port the port number in form of string.
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * @return the protocol the protocol for the communication. e.g. http, https, ext, svn, local, ssh.
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * @param protocol to set.
	 */
	public void setProtocol(String protocol) {
		this.protocol = StringUtils.trimToEmpty(protocol);
	}


	/**
	 * @return the name of the repository part of the full URL. (e.g. host/path/repository, repository is returned here.), must longer than zero length!
	 * @see #setRepositoryName(String)
	 */
	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * @param repositoryName the name of the repository part of the full URL. (e.g. host/path/repository, repository should be here.)
	 * @see #setRepository(String)
	 */
	public void setRepositoryName(String repositoryName) {
		// repositories are always case-sensitive!
		this.repositoryName = repositoryName;
	}

	/**
	 * @return the repository part of the full URL.
	 * @see #setRepository(String)
	 */
	public String getRepository() {
		// A whitespace-only path counts as no path. Example: path "/var/svn" with name "repo"
		// gives "/var/svn/repo", while path "" with name "repo" gives "repo".
		if (StringUtils.trimToNull(repositoryPath) == null) {
			return repositoryName;
		} else {
			return repositoryPath + "/" + repositoryName;
		}
	}

	/**
	 * @param repository the full repository part of the URL (e.g. host/path/repository, '/path/repository' should be here.)
	 * @see #getRepository()
	 */
	public void setRepository(String repository) {
		// repositories are always case-sensitive!
		repository = StringUtils.trimToEmpty(repository);
		// Backslashes are converted first, so "C:\svn\repo" is split just like "C:/svn/repo".
		repository = StringUtils.replace(repository, "\\", "/"); // convert windows-like pathes

		if (repository.contains("/")) {
			// Only one "/" must be at the beginning for local repositories, if repositories is on server... (http, https, ext) then not
			if (repository.startsWith("/")) {
				// A run of leading slashes collapses to exactly one, so "//svn/repo" becomes
				// "/svn/repo". A relative path keeps no leading slash.
				repository = StringUtils.stripStart(repository, "/");
				repository = "/" + repository;
			}

			// no more cruft behind
			repository = StringUtils.stripEnd(repository, "/");
			// Trailing slashes are stripped before splitting, so "/svn/repo/" gives path "/svn"
			// and name "repo", not an empty name. "/repo" gives an empty path and name "repo".
			repository = StringUtils.trimToEmpty(repository);

			repositoryPath = StringUtils.substringBeforeLast(repository, "/");
			repositoryName = StringUtils.substringAfterLast(repository, "/");
		} else {
			// no cruft in any case...
			repositoryPath = "";
			// With no slash at all, the whole trimmed input becomes the name. Empty or null input
			// gives an empty name.
			repositoryName = repository;
		}
	}

	public String getScmPackage() {
		return scmPackage;
	}

	/**
	 * Alias of getScmPackage(), so the property can be bound as either "package" or "scmPackage".
	 */
	public String getPackage() {
		return getScmPackage();
	}

	public void setScmPackage(String packageName) {
		// repositories are always case-sensitive!
		// we don't care about the starting or ending "/" since trunk/ = repository/trunk/ and branches/ = /repository/branches/
		this.scmPackage = StringUtils.trimToEmpty(packageName);
	}

	public void setPackage(String packageName) {
		this.setScmPackage(packageName);
	}

	/**
	 * @return the user the user id for the repository (not project user ids)
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user the user id for the repository (not project user ids) to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the password password for the user at the repository
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password for the user at the repository to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the tag or branch to checkout, can be empty.
	 * @see #setTag(String)
	 */
	public String getTag() {
		return tag;
	}
	/**
	 * @param tag the tag or branch to checkout, empty value and "trunk" means the main
	 * CVS: [empty]: trunk, SVN: [empty]: trunk, dxsvn: [empty]: Default, GIT/(M)CVS: [empty]: Default
	 * @see #getTag()
	 */
	public void setTag(String tag) {
		this.tag = StringUtils.trimToEmpty(tag);
	}

	/**
	 * @return The repository sync mode.
	 */
	public String getSyncMode() {
		return syncMode;
	}

	/**
	 * @param syncMode The repository sync mode
	 */
	public void setSyncMode(String syncMode) {
		this.syncMode = syncMode;
	}

	/**
	 * @return true if the server is available for particular type.
	 */
	public boolean isTypeAvailable() {
		try {
			// A provider lookup failure, an unknown type, or an unavailable provider all report
			// false.
			final ScmProvider provider = scmManager.getProviderByType(getType());

			return provider != null && provider.isAvailable();
		} catch (ScmRepositoryException e) {
			return false;
		}
	}

	public boolean isLoadDumpAvailable() {
		try {
			final ScmProvider provider = this.scmManager.getProviderByType(getType());
			// Any failure, including a null provider or unset manager, is treated as "cannot
			// import dump".
			return provider.canImportDump();
		} catch (Throwable ex) {
			return false;
		}
	}

	/**
	 * @return true if repositories of the current type are manageable.
	 */
	public boolean isManagedRepository() {
		if (getType() != null && scmManager.isManageable(getType())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Fills up and gets the map with all the available scm systems and whether they are disabled (not available).
	 * @return the available scm contains things like "CVS", "GIT" etc.
	 */
	public Map<String, Boolean> getAvailableScmSystems() {
		// initialize
		if (availableScmSystems == null) {
			// Every type starts out disabled, so a type whose provider lookup throws ScmException
			// stays listed but marked unavailable.
			Boolean disabled = Boolean.TRUE;
			availableScmSystems = new LinkedHashMap<String, Boolean>();

			Collection<String> supportedTypes = SupportedScmType.getTypeNames();
			for (String name: supportedTypes) {
				// Blank names are skipped so the dropdown has no empty entry. The LinkedHashMap
				// keeps the order of getTypeNames().
				if (!StringUtils.isEmpty(name)) {
					// Here we list everything, even if the container does not support that particular SCM
					// model from dropdown works well in the JSP contexts
					availableScmSystems.put(name, disabled);
				}
			}

			// now check the scm capabilities
			for (String scm: availableScmSystems.keySet()) {
				try {
					ScmProvider provider = scmManager.getProviderByType(scm);
					boolean isAvailable = provider != null && provider.isAvailable();

					// The value means "disabled", so it is the inverse of availability.
					availableScmSystems.put(scm, !isAvailable);
				} catch (ScmException ex) {
					// nothing to do here
					// it can happen that not all SCM providers are available at this time
				}
			}
		}

		// load lazily when needed
		return availableScmSystems;
	}

	public void init(final RequestContext context, final ProjectPreferencesDao projectPreferencesDao, final ProjectDao projectDao) {
		// Assumes a servlet environment. The cast fails under any other external context.
		HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getNativeRequest();
		final ProjectDto currentProject = ControllerUtils.getCurrentProject(request);
		// The project is reloaded from the DAO by the id of the session's current project, so
		// fields come from stored data.
		ProjectDto project = projectDao.findById(currentProject.getId());

		setProjectId(project.getId());

		//default sync options
		setSyncMode("checkout");
		String scmType = project.getSyncOptions();
		// The original type is recorded after normalisation, so it compares directly against later
		// setType() values.
		setType(scmType != null && scmType.length() != 0 ? scmType : "");
		setOriginalType(getType());
		//default incremental history setting checkboxes
		setCommitOnlyWithTaskId(false);
		// These defaults apply only when there is no stored repository. Stored values below
		// override them.
		setCommitOnlyWithRole(false);
		setIncrementaHistoryImport(true);

		// The form always starts in create mode, even when an existing repository is loaded below.
		setRepositoryState(CREATE_NEW);

		ProjectPreferencesDto preferences = projectPreferencesDao.findByProjectId(project.getId());

		if (preferences != null) {
			ScmRepositoryDto repositoryDto = preferences.getRepository();

			if (repositoryDto != null) {
				setSyncMode(repositoryDto.getSynchronizationMethod());
				setHost(repositoryDto.getHost());
				setProtocol(repositoryDto.getProtocol());

				if (repositoryDto.getPort() != null) {
					// The port is left as "" when none is stored.
					setPort(repositoryDto.getPort().toString());
				}

				setUser(repositoryDto.getUser());
				setPassword(repositoryDto.getPassword());
				setRepository(repositoryDto.getRepositoryURL());
				setScmPackage(repositoryDto.getSourcePackage());
				setTag(repositoryDto.getTag());
				setCommitOnlyWithRole(repositoryDto.isCommitNeedsRole());
				setCommitOnlyWithTaskId(repositoryDto.isCommitOnlyWithTaskId());
				setIncrementaHistoryImport(repositoryDto.isIncrementalHistoryImport());
			}
		}
	}

	/**
	 * @param scmManager The scmManager to use in repository connection validation.
	 * @see #isTypeAvailable()
	 * @see #isManagedRepository()
	 */
	public void setScmManager(ScmManager scmManager) {
		this.scmManager = scmManager;
	}
}
