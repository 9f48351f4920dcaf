package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.webflow.execution.RequestContext;

public class ScmProjectSettingsForm extends AbstractProjectForm {

	/**
	 * This SimpleDateFormat is shared by every instance, and SimpleDateFormat is not thread-safe.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");

	public static final int CREATE_NEW = 1;
	public static final int USE_EXISTING = 2;

	/**
	 * strip the name of non english alphanumeric character by this regex for default repository name
	 */
	public static final String REPLACE_EXPRESSION = "[^a-zA-Z0-9\\-]";

	/**
	 * git will be the default selected repository type
	 */
	public static final String DEFAULT_SCM_TYPE = ScmRepositoryType.git.name();

	// define the default values for the fields to avoid NullPointerException later
	private String host = "";
	private String type;
	private String originalType = null;
	private String port = "";
	private String protocol = "";
	private String repositoryPath = null;
	private String repositoryName = "";
	private String scmPackage = "";
	private String user = "";
	private String password = "";
	private String tag = "";
	private String syncMode = null;
	private String accessUrl = null;
	private List<String> pullSources = null;
	private List<String> pushDestinations = null;

	private boolean createNewRepository = true;
	private boolean synchronization = false;
	private boolean commitOnlyWithTaskId = false;
	private boolean commitOnlyWithRole = true;
	private boolean incrementaHistoryImport = false;
	private boolean backupCommitOnlyWithTaskId = false;
	private boolean backupCommitOnlyWithRole = false;
	private boolean backupIncrementaHistoryImport = false;
	private boolean publicRead = false;
	private boolean localManagedRepository = false;

	private MultipartFile multipartFile = null;

	private FlowPersistedMultipartFile uploadFile = null;

	private transient ScmRepositoryManager scmRepositoryManager;

	private Set<String> attributeNames = Collections.emptySet();
	private Map<String, String> availableScmSystems;
	private String repositoryDescription;
	private boolean manageable;
	private String descriptionFormat = "W";
	private UserDto userDto;

	private ScmRepositoryDto repositoryDto;

	public MultipartFile getMultipartFile() {
		return multipartFile;
	}

	/**
	 * Get the uploadFile for binding to the view.
	 *
	 * @return the uploadFile.
	 */
	public FlowPersistedMultipartFile getUploadFile() {
		return uploadFile;
	}

	/**
	 * Keeps a persisted copy of the given multipart file as upload file, then drops the multipart file.
	 *
	 * @param multipartFile the multipart file to set.
	 */
	public void setMultipartFile(MultipartFile multipartFile) {
		this.multipartFile = multipartFile;
		// The upload is kept as a persisted copy and the raw multipart reference is dropped, so
		// only uploadFile outlives the request.
		this.uploadFile = new FlowPersistedMultipartFile(this.multipartFile);
		destroyMultipartFile();
	}

	/**
	 * @return true if the uploaded file is valid in terms of the size, false if not
	 */
	public boolean isUploadFileValid() {
		// No upload counts as valid.
		return uploadFile == null || uploadFile.isValid();
	}

	public void destroyMultipartFile() {
		multipartFile = null;
	}

	/**
	 * @return the original type of the repository
	 */
	public String getOriginalType() {
		return originalType;
	}

	/**
	 * set the original type of the repository
	 *
	 * @param originalType
	 */
	public void setOriginalType(String originalType) {
		this.originalType = originalType;
	}

	/**
	 * does this repository configuration use synchronization?
	 *
	 * @return true if synchronization is used
	 */
	public boolean isSynchronization() {
		return synchronization;
	}

	/**
	 * set to true if this repository configuration is using synchronization.
	 *
	 * @param synchronization
	 */
	public void setSynchronization(boolean synchronization) {
		this.synchronization = synchronization;
	}

	/**
	 * @return true if commit messages have to have a task reference
	 */
	public boolean isCommitOnlyWithTaskId() {
		return commitOnlyWithTaskId;
	}

	/**
	 * @param commitOnlyWithTaskId
	 *            true if commit messages needs task references
	 */
	public void setCommitOnlyWithTaskId(boolean commitOnlyWithTaskId) {
		this.commitOnlyWithTaskId = commitOnlyWithTaskId;
	}

	/**
	 * @return true if the commit has to contain a role
	 */
	public boolean isCommitOnlyWithRole() {
		return commitOnlyWithRole;
	}

	/**
	 * @param commitOnlyWithRole
	 *            true if the commit has to contain a role
	 */
	public void setCommitOnlyWithRole(boolean commitOnlyWithRole) {
		this.commitOnlyWithRole = commitOnlyWithRole;
	}

	/**
	 * @return true if only the commits that happened afterwards we should only import the changes to the backup
	 *         repository
	 */
	public boolean isIncrementaHistoryImport() {
		return incrementaHistoryImport;
	}

	/**
	 * Only the commits that happened afterwards we should only import the changes to the backup repository
	 *
	 * @param incrementaHistoryImport
	 */
	public void setIncrementaHistoryImport(boolean incrementaHistoryImport) {
		this.incrementaHistoryImport = incrementaHistoryImport;
	}

	/**
	 * @return true if only commits with task reference should be backed up
	 */
	public boolean isBackupCommitOnlyWithTaskId() {
		return backupCommitOnlyWithTaskId;
	}

	/**
	 * @param backupCommitOnlyWithTaskId
	 *            only commits with task reference should be backed up (or not - ignored if backup is not enabled)
	 */
	public void setBackupCommitOnlyWithTaskId(boolean backupCommitOnlyWithTaskId) {
		this.backupCommitOnlyWithTaskId = backupCommitOnlyWithTaskId;
	}

	/**
	 * @return true if the backup commit has to contain a role
	 */
	public boolean isBackupCommitOnlyWithRole() {
		return backupCommitOnlyWithRole;
	}

	/**
	 * @param backupCommitOnlyWithRole
	 *            true if the backup commit has to contain a role
	 */
	public void setBackupCommitOnlyWithRole(boolean backupCommitOnlyWithRole) {
		this.backupCommitOnlyWithRole = backupCommitOnlyWithRole;
	}

	/**
	 * @return true if only the commits that happened afterwards we should only backup the changes to the repository
	 */
	public boolean isBackupIncrementaHistoryImport() {
		return backupIncrementaHistoryImport;
	}

	/**
	 * Only the commits that happened afterwards we should only import the changes to the backup repository
	 *
	 * @param backupIncrementaHistoryImport
	 */
	public void setBackupIncrementaHistoryImport(boolean backupIncrementaHistoryImport) {
		this.backupIncrementaHistoryImport = backupIncrementaHistoryImport;
	}

	/**
	 * @return true if user wants to create a new repository, false if they use an existing one
	 */
	public boolean isCreateNewRepository() {
		return createNewRepository;
	}

	/**
	 * @param create
	 *            true if user wants to create a new repository, false if they use an existing one
	 */
	public void setCreateNewRepository(boolean create) {
		this.createNewRepository = create;
	}

	/**
	 * @param state
	 *            the state which should be either {@link #CREATE_NEW} or {@link #USE_EXISTING}.
	 */
	public void setRepositoryState(int state) {
		// Any value other than CREATE_NEW means use existing.
		this.createNewRepository = (state == CREATE_NEW);
	}

	/**
	 * @return {@link #CREATE_NEW} if a new repository should be created, or {@link #USE_EXISTING} if an existing
	 * repository must be used.
	 */
	public int getRepositoryState() {
		return isCreateNewRepository() ? CREATE_NEW : USE_EXISTING;
	}

	/**
	 * @return the host, or null if the repository type has no host attribute
	 */
	public String getHost() {
		// Values for attributes the current type does not declare are hidden as null, and
		// saveToRepository stores that null.
		return attributeNames.contains("host") ? host : null;
	}

	/**
	 * @param host
	 *            the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return the repository type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the repository type to set
	 */
	public void setType(String type) {
		// The stored type is trimmed, but the controller lookup below uses the untrimmed argument.
		// Changing the type always switches the form back to creating a new repository.
		this.type = StringUtils.trimToEmpty(type);

		// Without a manager, the attribute names and manageability stay as they were. Attribute
		// names default to empty, so host, port, protocol, package and tag then read as null.
		if (scmRepositoryManager != null) {
			// take the attribute names and manageability from the controller of this type
			ScmRepositoryController controller = scmRepositoryManager.getController(type);
			if (controller != null) {
				setAttributeNames(controller.getAttributeNames());
				setManageable(controller.isManageable());
			}
		}
		createNewRepository = true;
	}

	/**
	 * @return the {@link #type type}. If type is {@code null} or empty, then a default is used.
	 */
	public String getTypeOrDefault() {
		if (StringUtils.isEmpty(type)) {
			return DEFAULT_SCM_TYPE;
		} else {
			return type;
		}
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setTypeOrDefault(String type) {
		setType(type);
	}

	/**
	 * @return the port, or null if the repository type has no port attribute
	 */
	public String getPort() {
		return attributeNames.contains("port") ? port : null;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * @return the protocol, or null if the repository type has no protocol attribute
	 */
	public String getProtocol() {
		return attributeNames.contains("protocol") ? protocol : null;
	}

	/**
	 * @param protocol
	 *            the protocol to set
	 */
	public void setProtocol(String protocol) {
		this.protocol = StringUtils.trimToEmpty(protocol);
	}

	/**
	 * @return the repository name
	 */
	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * @param repositoryName
	 *            the repository name to set
	 */
	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	/**
	 * @return the repository path
	 */
	public String getRepository() {
		return repositoryPath;
	}

	/**
	 * @param repository
	 *            the repository path or name to set
	 */
	public void setRepository(String repository) {
		// remove the ending slash here
		repository = StringUtils.trimToEmpty(repository);
		// Backslashes are turned into forward slashes before the slash test below, so "a\b" counts
		// as a path.
		repository = StringUtils.replace(repository, "\\", "/");// just in case the user typed the URL wrong

		// Input with no slash is treated as a repository name. It clears the path and overwrites
		// the name field.
		if (repository.contains("/")) {
			if (repository.startsWith("/")) {// we got a relative path (and not URL)
				// Leading slashes collapse to one, so "///x/" becomes "/x" after the end strip
				// below.
				repository = StringUtils.stripStart(repository, "/");		// prevent it to be more than 1 slash
				repository = "/" + repository;
			}
			repository = StringUtils.stripEnd(repository, "/");
			repository = StringUtils.trimToEmpty(repository);
			this.repositoryPath = repository;

			if (repository != null && StringUtils.contains(repository, '@')) {//user typed username into the URL itself
				String urlUser = StringUtils.substringBetween(repository, "://", "@");
				if (urlUser != null) {
					user = urlUser;
					repositoryPath = StringUtils.remove(repositoryPath, user + "@"); //removing the user from the repositoryPath
				}
			}
		} else {
			// no path in the URL so the user potentially typed repository name
			this.repositoryPath = "";
			this.repositoryName = repository;
		}
	}

	/**
	 * @return the package, or null if the repository type has no package attribute
	 */
	public String getScmPackage() {
		return attributeNames.contains("package") ? scmPackage : null;
	}

	/**
	 * Same as {@link #getScmPackage()}.
	 */
	public String getPackage() {
		return getScmPackage();
	}

	/**
	 * @param scmPackage
	 *            the package to set
	 */
	public void setScmPackage(String scmPackage) {
		this.scmPackage = StringUtils.trimToEmpty(scmPackage);
	}

	/**
	 * Same as {@link #setScmPackage(String)}.
	 *
	 * @param scmPackage
	 *            the package to set
	 */
	public void setPackage(String scmPackage) {
		setScmPackage(scmPackage);
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the tag, or null if the repository type has no tag attribute
	 */
	public String getTag() {
		return attributeNames.contains("tag") ? tag : null;
	}

	/**
	 * @param tag
	 *            the tag to set
	 */
	public void setTag(String tag) {
		this.tag = StringUtils.trimToEmpty(tag);
	}

	/**
	 * get synchronization mode (push or pull?)
	 *
	 * @return push or pull
	 */
	public String getSyncMode() {
		return syncMode;
	}

	/**
	 * set synchronization mode (push or pull?)
	 *
	 * @param syncMode
	 */
	public void setSyncMode(String syncMode) {
		this.syncMode = syncMode;
	}

	public String getAccessUrl() {
		return accessUrl;
	}

	public void setAccessUrl(String accessUrl) {
		this.accessUrl = accessUrl;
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

	@Override
	public boolean isPublicRead() {
		return publicRead;
	}

	@Override
	public void setPublicRead(boolean publicRead) {
		this.publicRead = publicRead;
	}

	/**
	 * @return the localManagedRepository
	 */
	public boolean isLocalManagedRepository() {
		return localManagedRepository;
	}

	/**
	 * @param localManagedRepository the localManagedRepository to set
	 */
	public void setLocalManagedRepository(boolean localManagedRepository) {
		this.localManagedRepository = localManagedRepository;

	}

	/**
	 * Initialize the form with initial values
	 */
	public void init(RequestContext context, ProjectPreferencesDao projectPreferencesDao, ProjectDao projectDao) {
		// The project is reloaded by id from the current request's project. A missing current
		// project throws before the null check below is reached.
		HttpServletRequest request = (HttpServletRequest)context.getExternalContext().getNativeRequest();

		ProjectDto currentProject = ControllerUtils.getCurrentProject(request);
		ProjectDto project = projectDao.findById(currentProject.getId());
		setProjectId(project.getId());
		setSyncMode(null);
		// Records the type that was selected before init, so a later type change can be compared
		// against it.
		setOriginalType(getType());
		setCommitOnlyWithTaskId(false);
		setCommitOnlyWithRole(false);
		setIncrementaHistoryImport(true);
		setRepositoryState(CREATE_NEW);

		// default repository name for non existing repository
		setRepositoryName(getDefaultRepositoryName(project == null ? null : project.getName(), true));

	}

	/**
	 * Copies every form value into the given repository. Values gated by attribute names are
	 * copied as null when the type lacks them.
	 */
	public final void saveToRepository(ScmRepositoryDto repository) {
		repository.setUser(getUser());
		repository.setCreatedBy(userDto);
		repository.setPassword(getPassword());
		repository.setHost(getHost());
		repository.setProtocol(getProtocol());
		try {
			// A null or non-numeric port throws and is swallowed, which leaves the repository's
			// existing port unchanged.
			repository.setPort(Integer.valueOf(getPort()));
		} catch (Exception e) {// might be null as well
		}
		repository.setRepositoryURL(getRepository());
		repository.setSourcePackage(getScmPackage());
		repository.setTag(getTag());
		repository.setCommitNeedsRole(isCommitOnlyWithRole());
		repository.setCommitOnlyWithTaskId(isCommitOnlyWithTaskId());
		repository.setIncrementalHistoryImport(isIncrementaHistoryImport());
		repository.setAccessUrl(getAccessUrl());
		repository.setPublicRead(isPublicRead());
		repository.setPullSources(getPullSources());
		repository.setPushDestinations(getPushDestinations());
		repository.setType(getType());
		repository.setName(getRepositoryName());
		repository.setDescriptionFormat(getDescriptionFormat());
		repository.setDescription(getRepositoryDescription());
		repository.setSynchronizationMethod(getSyncMode());
	}

	public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
		this.scmRepositoryManager = scmRepositoryManager;
	}

	public ScmRepositoryManager getScmRepositoryManager() {
		return scmRepositoryManager;
	}

	public void setAttributeNames(Set<String> attributeNames) {
		this.attributeNames = attributeNames;
	}

	public Set<String> getAttributeNames() {
		return attributeNames;
	}

	public void setAvailableScmSystems(Map<String, String> availableScmSystems) {
		this.availableScmSystems = availableScmSystems;
	}

	public Map<String, String> getAvailableScmSystems() {
		return availableScmSystems;
	}

	public void setRepositoryDescription(String repositoryDescription) {
		this.repositoryDescription = repositoryDescription;
	}

	public String getRepositoryDescription() {
		return repositoryDescription;
	}

	public void setManageable(boolean manageable) {
		this.manageable = manageable;
	}

	public boolean isManageable() {
		return manageable;
	}

	public String getDescriptionFormat() {
		return descriptionFormat;
	}

	public void setDescriptionFormat(String format) {
		this.descriptionFormat = format;
	}

	public UserDto getUserDto() {
		return userDto;
	}

	public void setUserDto(UserDto userDto) {
		// A null user is ignored, and when set, the SCM user name is overwritten with this user's
		// name.
		if (userDto != null) {
			this.userDto = userDto;
			setUser(userDto.getName());
		}
	}

	/**
	 * Makes a default name for repository from given project name (strip all special characters)
	 *
	 * @param projectName
	 *            name of related project
	 * @return default name for related repository
	 */
	public String getDefaultRepositoryName(String projectName, boolean includeDate) {
		String newName = projectName;
		if (newName == null) {
			newName = "";
		}

		if (includeDate) {
			// For "My Proj", the result is "my_proj-20240131-0945"-style output: the date stamp is
			// appended first, then every character outside a-z, A-Z, 0-9 and '-' becomes '_'. A
			// null name yields only "-" and the stamp.
			newName = newName + "-" + dateFormat.format(new Date());
		}

		newName = newName.replaceAll(REPLACE_EXPRESSION, "_").toLowerCase(); // name standardization
		return newName;
	}

	public void setRepositoryDto(ScmRepositoryDto repositoryDto) {
		this.repositoryDto = repositoryDto;
	}

	public ScmRepositoryDto getRepositoryDto() {
		return repositoryDto;
	}
}
