/*
 * Backs a form that collects the settings of a source code repository for a project and copies
 * them onto a repository record. Choosing a type through setType asks the repository manager for
 * that type's controller, whose attribute names decide which of host, port, protocol, package and
 * tag the getters expose; the others read as null. init prepares a fresh record for the current
 * project with a generated name, initAvailableScmSystems fills the list of type choices, and
 * saveToRepository writes the form values into a record. Uploaded files are kept in an upload
 * conversation keyed by this form's own conversation id.
 */
package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.config.ScmEncodingsConfig;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.controller.validators.scm.IRepositoryPropertiesForm;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.provider.ScmRepositoryController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageResolver;
import org.springframework.context.MessageSource;
import org.springframework.webflow.execution.RequestContext;

public class ScmProjectSettingsForm extends AbstractProjectForm implements IRepositoryPropertiesForm {

	private static final Logger logger = Logger.getLogger(ScmProjectSettingsForm.class);

	/**
	 * Produces the timestamp appended to generated repository names: year, month and day, a dash,
	 * then hours and minutes.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmm");

	/**
	 * Values of the repository state: CREATE_NEW maps to createNewRepository true, and
	 * USE_EXISTING to false.
	 */
	public static final int CREATE_NEW = 1;

	public static final int USE_EXISTING = 2;

	/**
	 * Matches the characters that are not allowed in a repository name.
	 */
	public static final String REPLACE_EXPRESSION = "[^a-zA-Z0-9\\-]";

	/**
	 * Type returned by getType while the type field is null or empty.
	 */
	protected String defaultScmType = ScmRepositoryType.git.name();

	private String host = "";

	/**
	 * Trimmed type as last given to setType, or as picked by initAvailableScmSystems; may be null
	 * or empty, which getType hides behind the default.
	 */
	private String type;

	/**
	 * Type recorded by init before the user edits the form.
	 */
	private String originalType = null;

	private String port = "";

	private String protocol = "";

	/**
	 * Normalised repository URL or path; stays null until setRepository gets a non-blank value.
	 */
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

	/**
	 * Attribute names of the selected type's controller; while the set is empty, getHost, getPort,
	 * getProtocol, getScmPackage and getTag all return null.
	 */
	private Set<String> attributeNames = Collections.emptySet();

	/**
	 * Maps each type name to "true" when it can be used, otherwise to the resolved error message;
	 * null until initAvailableScmSystems runs.
	 */
	private Map<String, String> availableScmSystems;

	private String repositoryDescription;

	private String encoding = ScmEncodingsConfig.getSCCCharaterEncoding("");

	/**
	 * Transient, so it is not serialised with the form; determineIfScmTypeManageable does nothing
	 * while it is null.
	 */
	@Autowired
	private transient ScmRepositoryManager scmRepositoryManager = ScmRepositoryManager.getInstance();

	private boolean manageable;

	private String descriptionFormat = "W";

	private UserDto userDto;

	private ScmRepositoryDto repositoryDto;

	/**
	 * Id of the upload conversation this form's files are stored under, created when the form is
	 * built.
	 */
	protected String uploadConversationId = UploadStorage.newConversationId();


	/**
	 * Returns the file uploaded for the import. In case of multiple files it is the first one only.
	 */
	@Override
	public File getUploadFile(UserDto _user) {
		return getUploadFile(_user, uploadConversationId);
	}

	protected File getUploadFile(UserDto _user, String _conversationId) {
		// Returns null both when the user has no such conversation and when it holds no files;
		// otherwise it returns the first entry the files map yields, so with several uploads the
		// rest are ignored.
		UploadStorage.UploadConversation conv = UploadStorage.getInstance().getConversation(_user, _conversationId, null);
		if (conv == null) {
			return null;
		}
		if (conv.getFileNames().size() < 1) {
			return null;
		}
		return conv.getFilesMap().values().iterator().next();
	}

	/**
	 * Whether the uploaded file is valid; always true.
	 */
    public boolean isUploadFileValid() {
    	return true;
    }

	/**
	 * Removes the uploaded items from the conversation.
	 */
    public void destroyUploadedFile(UserDto _user) {
    	// Drops the whole conversation, so a later getUploadFile for this form returns null.
    	UploadStorage.getInstance().removeConversation(_user, uploadConversationId);
    }

	/**
	 * @return the originalType
	 */
	public String getOriginalType() {
		return originalType;
	}

	/**
	 * @param originalType the originalType to set
	 */
	public void setOriginalType(String originalType) {
		this.originalType = originalType;
	}

	public boolean isSynchronization() {
		return synchronization;
	}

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

	@Override
	public boolean isCreateNewRepository() {
		return createNewRepository;
	}

	public void setCreateNewRepository(boolean create) {
		this.createNewRepository = create;
	}

	/**
	 * Any state other than CREATE_NEW, not only USE_EXISTING, selects an existing repository.
	 */
	public void setRepositoryState(int state) {
		setCreateNewRepository(state == CREATE_NEW);
	}

	public int getRepositoryState() {
		return isCreateNewRepository() ? CREATE_NEW : USE_EXISTING;
	}

	public String getHost() {
		// Hidden whenever the selected type's controller does not list host, even if a value was
		// entered.
		return attributeNames.contains("host") ? host : null;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@Override
	public String getType() {
		if (StringUtils.isEmpty(type)) {
			return defaultScmType;
		}
		return type;
	}

	public void setType(String type) {
		// type is trimmed
		this.type = StringUtils.trimToEmpty(type);
		determineIfScmTypeManageable();

		// The field was trimmed before determineIfScmTypeManageable read it, but the create flag
		// is chosen from the raw argument: any non-empty argument, even one of only spaces,
		// selects creating a new repository and overrides an earlier setRepositoryState.
		if (StringUtils.isEmpty(type)) {
			setCreateNewRepository(false);
		}
		else {
			setCreateNewRepository(true);
		}
	}

	public void determineIfScmTypeManageable() {
		// Without a manager or a type, and also when the manager has no controller for the type,
		// attributeNames and manageable keep their previous values.
		if (scmRepositoryManager == null || StringUtils.isEmpty(this.type)) {
			logger.debug("Can not determine if SCM type " + this.type + " is manageable because ScmRepositoryManger is null");
			return;
		}

		ScmRepositoryController controller = scmRepositoryManager.getController(this.type);
		if (controller != null) {
			// These names decide which getters return values and so which fields saveToRepository
			// writes.
			setAttributeNames(controller.getAttributeNames());
			setManageable(controller.isManageable());
		}
	}

	public String getPort() {
		return attributeNames.contains("port") ? port : null;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProtocol() {
		return attributeNames.contains("protocol") ? protocol : null;
	}

	public void setProtocol(String protocol) {
		this.protocol = StringUtils.trimToEmpty(protocol);
	}

	@Override
	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	@Override
	public String getRepositoryUrl() {
		return getRepository();
	}

	@Override
	public void setRepositoryUrl(String url) {
		setRepository(url);
	}

	public String getRepository() {
		return repositoryPath;
	}

	public void setRepository(String repository) {
		// trimToEmpty turns null into an empty string, so null and blank input both take the early
		// return below and the previous path is kept rather than cleared.
		repository = StringUtils.trimToEmpty(repository);

		// ignore empty value of repository
		if (StringUtils.isBlank(repository)) {
			return;
		}

		// replace Windows style directory delimiters by Unix-style
		repository = StringUtils.replace(repository, "\\", "/");

		// Values containing a slash are treated as URLs or paths, e.g. the Windows path
		// \\srv\repo\ becomes //srv/repo/ and is stored as /srv/repo: leading slashes collapse to
		// one and trailing ones are dropped.
		if (repository.contains("/")) {
			// URL or path -> remove slashes from ends
			if (repository.startsWith("/")) {
				// Only the leading run is collapsed; slashes inside the value, such as those after
				// a URL scheme, are left as they are.
				repository = StringUtils.stripStart(repository, "/");
				repository = "/" + repository;
			}
			repository = StringUtils.stripEnd(repository, "/");
			repository = StringUtils.trimToEmpty(repository); // handle the situation wo. repository is set only with separator
			this.repositoryPath = repository;

			// for non-git repositories move the user part of the URL into the user field
			if (repository != null && StringUtils.contains(repository, '@') && !ScmRepositoryType.git.name().equals(type)) {
				// Without "://" before the '@' there is no user part, and the user field stays.
				String urlUser = StringUtils.substringBetween(repository, "://", "@");
				if (urlUser != null) {
					user = urlUser;
					// Removes every occurrence of the user followed by @ from the path, not only
					// the first.
					repositoryPath = StringUtils.remove(repositoryPath, user + "@");
				}
			}
		} else {
			// repository name -> leave case as-is
			this.repositoryPath = repository;
		}
	}

	public String getScmPackage() {
		return attributeNames.contains("package") ? scmPackage : null;
	}

	public void setScmPackage(String pcgk) {
		// package is trimmed
		this.scmPackage = StringUtils.trimToEmpty(pcgk);
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	public String getTag() {
		return attributeNames.contains("tag") ? tag : null;
	}

	public void setTag(String tag) {
		this.tag = StringUtils.trimToEmpty(tag);
	}

	public String getSyncMode() {
		return syncMode;
	}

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

	public boolean isLocalManagedRepository() {
		return localManagedRepository;
	}

	public void setLocalManagedRepository(boolean localManagedRepository) {
		this.localManagedRepository = localManagedRepository;
	}

	/**
	 * Needs a current project on the request; the new repository record is bound to that project
	 * as reloaded through projectDao.
	 */
	public void init(RequestContext context, ProjectDao projectDao) {
		ProjectDto currentProj = ControllerUtils.getCurrentProject(getRequest(context));
		ProjectDto projectFound = projectDao.findById(currentProj.getId());
		ScmRepositoryDto repo = new ScmRepositoryDto();
		repo.setProject(projectFound);
		setRepositoryDto(repo);
		setProjectId(projectFound.getId());
		setSyncMode(null);
		// Taken through getType, so it holds the default type when none was chosen yet.
		setOriginalType(getType());
		setCommitOnlyWithTaskId(false);
		// Replaces the field initialiser, so commitOnlyWithRole starts true but is false after
		// init, while incremental history import becomes true.
		setCommitOnlyWithRole(false);
		setIncrementaHistoryImport(true);
		setRepositoryState(CREATE_NEW);
		// The generated name is the project name plus a timestamp, sanitised by
		// getDefaultRepositoryName.
		setRepositoryName(getDefaultRepositoryName(projectFound == null ? null : projectFound.getName(), true));
	}

	private HttpServletRequest getRequest(RequestContext context) {
		// Works only when the flow runs in a servlet container, where the native request is an
		// HttpServletRequest.
		return (HttpServletRequest) context.getExternalContext().getNativeRequest();
	}

	@Override
	public final void saveToRepository(ScmRepositoryDto repository) {
		repository.setUser(getUser());
		repository.setCreatedBy(userDto);
		repository.setPassword(getPassword());
		repository.setHost(getHost());
		repository.setProtocol(getProtocol());
		try {
			// A hidden, empty or non-numeric port makes Integer.valueOf throw
			// NumberFormatException, which is swallowed, leaving the record's port as it was.
			repository.setPort(Integer.valueOf(getPort()));
		} catch (Exception e) {
			// ok, empty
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
		repository.setType(TrackerTypeDto.valueOf(getType()));
		repository.setName(getRepositoryName());
		repository.setDescriptionFormat(getDescriptionFormat());
		repository.setDescription(getRepositoryDescription());
		repository.setSynchronizationMethod(getSyncMode());
		repository.setEncoding(getEncoding());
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

	public Map<String, String> initAvailableScmSystems(ScmRepositoryManager _scmRepositoryManager, HttpServletRequest request, MessageSource messageSource) {
		// Rebuilt on each call; the LinkedHashMap keeps the order in which the manager returns the
		// types.
		availableScmSystems = new LinkedHashMap<String, String>();
		Map<ScmRepositoryType, MessageResolver> available = _scmRepositoryManager.getAvailableRepositoryTypes();
		for (ScmRepositoryType repoType : available.keySet()) {
			MessageResolver err = available.get(repoType);
			// A null resolver means the type can be used.
			if (err == null) {
				availableScmSystems.put(repoType.name(), "true");
				if (type == null) {
					// The first usable type becomes the selection when none was set; it is
					// assigned directly, so unlike setType it does not refresh attributeNames,
					// manageability or the create flag.
					type = repoType.name();
				}
			} else {
				Locale locale = request.getLocale();
				// Unusable types map to their error text in the request's locale.
				String errmsg = err.resolveMessage(messageSource, locale).getText();
				availableScmSystems.put(repoType.name(), errmsg);
			}
		}

		return availableScmSystems;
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

	private void setManageable(boolean manageable) {
		this.manageable = manageable;
	}

	public boolean isManageable() {
		return manageable;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getDescriptionFormat() {
		return descriptionFormat;
	}

	public void setDescriptionFormat(String f) {
		this.descriptionFormat = f;
	}

	public UserDto getUserDto() {
		return userDto;
	}

	public void setUserDto(UserDto userDto) {
		// Null is ignored. A non-null user also overwrites the form's user name, including one
		// taken earlier from a repository URL.
		if (userDto != null) {
			this.userDto = userDto;
			setUser(userDto.getName());
		}
	}

	/**
	 * Example: project name My Project with includeDate gives My Project- followed by the
	 * timestamp; every character other than a letter, digit or hyphen becomes an underscore and
	 * the result is lowercased, so my_project- plus the digits. A null name yields just the hyphen
	 * and timestamp, or the empty string without the date.
	 */
	public String getDefaultRepositoryName(String projectName, boolean includeDate) {
		String newName = projectName;
		if (newName == null) {
			newName = "";
		}
		if (includeDate) {
			newName = newName + "-" + dateFormat.format(new Date());
		}

		// replace the characters not allowed in a repository name
		newName = newName.replaceAll(REPLACE_EXPRESSION, "_").toLowerCase();

		return newName;
	}

	public void setRepositoryDto(ScmRepositoryDto repositoryDto) {
		this.repositoryDto = repositoryDto;
	}

	public ScmRepositoryDto getRepositoryDto() {
		return repositoryDto;
	}

	public String getUploadConversationId() {
		return uploadConversationId;
	}

	@Override
	public String toString() {
		// The password is left out of the string form.
		return new ToStringBuilder(this)
				.append("type", type)
				.append("repositoryName", repositoryName)
				.append("repositoryPath", repositoryPath)
				.append("scmPackage", scmPackage)
				.append("user", user)
				.build();
	}

}
