package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.diffgenerator.ArtifactDiffGenerator;
import com.oblavel.codebeamer.manager.diffgenerator.EntityMetadataDiffGenerator;
import com.oblavel.codebeamer.manager.diffgenerator.EntityPropertyDifference;
import com.oblavel.codebeamer.manager.lock.SoftLockerInfo;
import com.oblavel.codebeamer.manager.support.EntityMetadataRegistry;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.ManagerUtils;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactCommentDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.EntityMetadataDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionMapping;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Directories;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.QualifiedNames;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.search.Indexer;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.ArtifactConstants;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.servlet.docs.DocumentSccFS;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.GenericCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * The manager of {@link ArtifactDto} objects.
 * Singleton.
 */
public class ArtifactManager extends AbstractEntityManagerImpl implements LicenseAware {

	/**
	 * An enum indicates the download options.
	 */
	public static enum DownloadOptions {
		/**
		 * Indicates that no action should be performed on download regarding read history (i.e. it is not written).
		 */
		NO_READ_HISTORY,

		/**
		 * Indicates that no action should be performed on download regarding notifications
		 * (i.e. notifying that document is downloaded will not be sent).
		 */
		NO_NOTIFICATION
	}
    
	/**
	 * Class that encapsulates the {@link ArtifactListener} events like 
	 * {@code artifactOpened} 
	 */
	public static class ArtifactEvent extends EventMulticaster.Event<ArtifactListener> {
		public static final int OPENED = 4;
		public static final int APPROVED = 5;		
		
		public ArtifactEvent(int eventCode) {
			super(eventCode, ArtifactListener.class);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void notify(final ArtifactListener listener, final BaseEvent event) throws VetoException {
			switch (getEventCode()) {
			case OPENED:
				listener.artifactOpened(event);
				break;
			case APPROVED:
				listener.artifactApproved(event);
				break;
			default:
			}
		}		
	}
		
    private static final Logger log = Logger.getLogger(ArtifactManager.class);
    
    public static PermissionDto ADD_PERMISSION;
    public static PermissionDto VIEW_PERMISSION;
    public static PermissionDto READ_PERMISSION;
    public static PermissionDto WRITE_PERMISSION;
    public static PermissionDto[] ALL_PERMISSIONS;
    public static PermissionDto[] PROJ_PERMISSIONS;
    public static List<PermissionDto> ReadOnly;
    public static List<PermissionDto> ReadWrite;
    public static List<PermissionDto> ViewAdd;
    public static List<PermissionMapping> ProjectMapping;

    public static final Integer ARTIFACT = 5;
    public static final Integer PROJECT = 2;
    public static final Integer NO_PROJ_ID = 0;

    public static final Integer DIR = 2;
    public static final Integer FILE = 1;
    public static final Integer REPORT = 5;
    public static Map<Integer,Integer> DOCUMENTS;
    
    private static final ArtifactEvent ArtifactOpened = new ArtifactEvent(ArtifactEvent.OPENED);

    private final static ArtifactManager instance = new ArtifactManager();
    
    protected ArtifactManager() {}
   
    public static ArtifactManager getInstance() {
    	return instance;
    }
    
    private static final DocumentScc documentScc = DocumentScc.getInstance("db");
    
    public static DocumentScc getDocumentScc() {
    	return documentScc;
    }
    
    static {
		final Map<Integer,Integer> idmap = new HashMap<Integer,Integer>(4);
		idmap.put(DIR, DIR);
		idmap.put(FILE, FILE);
		idmap.put(REPORT, REPORT);
		DOCUMENTS = Collections.unmodifiableMap(idmap);
    }
 
    private ArtifactDao artifactDao;
    private ArtifactCommentDao artifactCommentDao;
    private ArtifactApprovalManager	artifactApprovalManager;
    private ArtifactHardLockManager artifactHardLockManager;
    private EntityLabelManager entityLabelManager;
    private EntityMetadataManager entityMetadataManager;
    private EventMulticaster eventMulticaster;
    private EntityLabelDao entityLabelDao;
    private GroupDao groupDao;
    private GroupRolePermissionDao groupRolePermissionDao;
    private Indexer indexer;
    private LicenseCode license;
    private ProjectDao projectDao;
    private UserManager userManager;
    private TransactionSupport transactionSupport;
    
    public void init() {
		ADD_PERMISSION = Acl.findPermission("document_add");
		VIEW_PERMISSION = Acl.findPermission("document_view");
		READ_PERMISSION = Acl.findPermission("document_open");
		WRITE_PERMISSION = Acl.findPermission("document_edit");
		ALL_PERMISSIONS = new PermissionDto[] {READ_PERMISSION, WRITE_PERMISSION};
		PROJ_PERMISSIONS = new PermissionDto[] {VIEW_PERMISSION, ADD_PERMISSION};
        
        ReadOnly = Collections.unmodifiableList(PersistenceUtils.createSingleItemList(READ_PERMISSION));
		ReadWrite = Collections.unmodifiableList(Arrays.asList(ALL_PERMISSIONS));
		ViewAdd = Collections.unmodifiableList(Arrays.asList(PROJ_PERMISSIONS));
		ProjectMapping = Collections.unmodifiableList(Arrays.asList(
			new PermissionMapping[] {
				new PermissionMapping(VIEW_PERMISSION, READ_PERMISSION),
				new PermissionMapping(ADD_PERMISSION, WRITE_PERMISSION)
			}
		));
    }

    /**
     * Creates the artifact.
     */
    public void create(final UserDto originator, final ArtifactDto artifact, final ActionData actiondata)
		    throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {

	    // ensure the owner be set
	    if (artifact.getOwner() == null
			    || artifact.getOwner().getId() == null
			    || !userManager.isSystemAdministrator(originator)) {
		    artifact.setOwner(originator);			
	    }
	    update(originator, artifact, actiondata);
    }
    
    /**
     * Updates the artifact.
     */
    public void update(final UserDto originator, final ArtifactDto artifact, final ActionData actionData)
		    throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
    	update(originator, artifact, null /* newEntityMetadatas */, actionData);
    }
    

	/**
	 * Updates the document using the whole document content.
	 * Actually calls {@link #update(UserDto,ArtifactDto,List,ActionData,boolean)}.
	 */
	public void update(final UserDto originator, final ArtifactDto artifact, final List<EntityMetadataDto> newEntityMetadatas,
			final ActionData actionData) throws AccessRightsException, ArtifactNameConflictException, DocumentSccException,
			ChangeVetoedException {

		update(originator, artifact, newEntityMetadatas, actionData, true /* notify */);
	}

	/**
	 * Updates the document using the whole document content.
	 */
    public void update(final UserDto originator, final ArtifactDto artifact, final List<EntityMetadataDto> newEntityMetadatas,
		    final ActionData actionData, final boolean notify) throws AccessRightsException,
		    ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {

	    validate(originator, artifact);

	    final boolean artifactNewlyCreated = artifact.getId() == null;
	    // A lookup by example runs even for new artifacts (null id): it matches on parent/scope
	    // and name, so an existing artifact with the same name is found and either merged into or
	    // replaced below.
	    ArtifactDto oldArtifact = findByExample(originator, artifact, null);
	    // An id that is set but not visible to the originator is treated as missing, because
	    // findByExample reads with the originator's permissions.
	    if (artifact.getId() != null && oldArtifact == null) {
		    throw new IllegalArgumentException("Artifact with id: " + artifact.getId() + " not found");
	    }

		if (artifact.getId() == null) {
			// A new artifact that collides with a live one takes over that artifact's stored
			// values for every property it leaves null; its own deleted flag is kept and
			// readable/writable come from the stored row, so the id copied in turns this call into
			// an update.
			if (oldArtifact != null && !oldArtifact.isDeleted()) {
				final boolean deleted = artifact.isDeleted();
				ManagerUtils.copyNotNullProperties(artifact, oldArtifact);
				artifact.setDeleted(deleted);
				artifact.setReadable(oldArtifact.isReadable());
				artifact.setWritable(oldArtifact.isWritable());				
			} else if (artifact.getParent() != null || StringUtils.isNotBlank(artifact.getScopeName())) {
				Integer parentId = artifact.getParent() != null ? artifact.getParent().getId() : null;
				if (parentId == null)  {
					final DirectoryDto parent = artifactDao.resolve((artifact.getProject() != null ? artifact.getProject().getId() : null), StringUtils.trimToNull(artifact.getScopeName()));
					if (parent != null) parentId = parent.getId();
				}
				final ArtifactDto parent = artifactDao.findById(parentId);
				if (parent == null) throw new IllegalArgumentException("Invalid parent");
				artifact.setParent(parent);
			}
		} else // artifact already exists ...
		{ // ensure you have the right parent, eventually from db
			// For an existing artifact the parent is reloaded from the database and the project is
			// taken from that parent, so a caller cannot move an artifact into a project different
			// from its parent's.
			ArtifactDto parent = artifact.getParent();
			if (parent != null && parent.getId() != null) {
				parent = artifactDao.findById(parent.getId());
				artifact.setProject(parent.getProject());
				artifact.setParent(parent);
			}
		}
	    
	    // Name uniqueness is checked only when the name can have changed (new or renamed), so
	    // updating an artifact whose name already conflicts still succeeds.
	    final boolean artifactRenamed = (oldArtifact != null) && (artifact.getName() != null) && !artifact.getName().equals(oldArtifact.getName());
	    if (artifactNewlyCreated || artifactRenamed) {
		    validateArtifactName(originator, artifact);
	    }
		// A user's own wiki page keeps its stored owner whatever owner the caller passed.
		if ((oldArtifact != null) && (artifact instanceof WikiPageDto) && ((WikiPageDto) artifact).isUserPage()) {
			artifact.setOwner(oldArtifact.getOwner());
		}
		if (artifact.getOwner() != null) {
			// The owner is replaced by the full user record looked up by id, so later code and
			// history entries see a loaded user rather than the caller's partial object.
			artifact.setOwner(Acl.findUser(artifact.getOwner().getId()));
		}

	    try {
		    if (artifact.getId() == null) { // new artifact ...
			    checkDestination(originator, artifact);
			    // A removed (trashed) artifact at the same place is deleted for good before the
			    // new one is created, so the new one does not clash with it.
			    if (oldArtifact != null && oldArtifact.isDeleted()) {
				    delete(originator, oldArtifact, actionData, false);
			    }
			    createNew(originator, artifact, actionData, notify);
		    } else { // existing artifact, update it
			    List<EntityMetadataDto> oldEntityMetadatas = findExistingMetadata(originator, artifact, newEntityMetadatas);
			    // the update is skipped while running inside a proxy transaction
			    if (!Common.isProxyTransaction()) {
				    updateExisting(originator, artifact, oldArtifact, newEntityMetadatas, oldEntityMetadatas, actionData, notify);
			    }
		    }
	    } catch (final Throwable ex) {

		    if (ex instanceof AccessRightsException) {
			    throw (AccessRightsException) ex;
		    }

		    log.error("Create/update failed", ex);

		    if (ex instanceof DocumentSccException) {
			    throw (DocumentSccException) ex;
		    } else if (ex instanceof ChangeVetoedException) {
			    throw (ChangeVetoedException) ex;
		    }

		    throw new PersistenceException(ex);
	    }
    }
    
    /**
     * Removes the artifact.
     * Removal means that artifact is marked as deleted but not deleted from database.
     * By user it allows to restore deleted artifacts.
     */
    public void remove(final UserDto originator, final Integer artifactId, final ActionData actiondata)
		    throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
	    final ArtifactDto artifact = (ArtifactDto) findById(originator, artifactId);
	    remove(originator, artifact, actiondata, true);
    }

	/**
	 * Returns all removed documents and folders beneath a given project.
	 * @param originator the {@link UserDto user} who originated the request
	 * @param projectId the id of the relevant {@link ProjectDto project}
	 * @return list of objects
	 */
	public List<ArtifactDto> findAllRemoved(final UserDto originator, final Integer projectId) {
		return artifactDao.findAllRemoved(originator, PersistenceUtils.createSingleItemList(projectId),
				ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE);
	}

	/**
	 * Finds all removed documents and folders beneath the given project matching the filter criteria.
	 * @param originator the {@link UserDto user} who originated the request
	 * @param projectId the relevant {@link Artifact#getProject() project}
	 * @param onlyTypes retrieve only the given {@link Artifact} types (optional)
	 * @param excludeNames exclude {@link Artifact} objects with given {@link Artifact#getName() names} (optional)
	 * @param page pagination data
	 * @return list of objects
	 */
	public PaginatedDtoList<ArtifactDto> findRemoved(final UserDto originator, final Integer projectId, final List<Integer> onlyTypes,
			final List<String> excludeNames, final PaginatedDtoList<?> page) {
		final Criteria criteria = new Criteria();
		if (onlyTypes != null && !onlyTypes.isEmpty()) {
			criteria.add(Restrictions.in("artifact.type_id", onlyTypes));
		}
		if (excludeNames != null && !excludeNames.isEmpty()) {
			criteria.add(Restrictions.isNotIn("artifact.name", excludeNames));
		}
		criteria.add(Restrictions.eq("artifact.deleted", 1));
		final PaginatedDtoList<?> param;
		if (page == null) {
			param = new PaginatedDtoList<Object>(/*pageNum*/1, /*pageSize*/25, Collections.emptyList(), /*totalNumberOfPages*/0);
		} else {
			param = page;
		}
		if (param.getSortCriterion() == null) {
			param.setSortCriterion("path");
		}
		return artifactDao.findByCriteria(originator, projectId, criteria, param);
	}

	/**
     * Restores a set of removed artifacts.
     * @param originator the author of the operation. Mustn't be <code>null</code>.
     * @param artifactIds the list of identifier of removed artifacts to restore. An empty <code>collection</code> is acceptable
     * @param actionData the action details.
     */
    public void restore(final UserDto originator, final Collection<?> artifactIds, final ActionData actionData) {
    	if (originator == null || originator.getId() == null) {
    		throw new IllegalArgumentException("Unknown user cannot restore documents");
    	}
    	// Only artifacts that are still marked deleted and that the originator may write are
    	// restored; the rest are dropped silently.
    	List<ArtifactDto> artifacts = artifactDao.findRemovedById(originator, artifactIds);
    	CollectionUtils.filter(artifacts, new Predicate() {
			public boolean evaluate(final Object object) {
				ArtifactDto artifact = (ArtifactDto) object;
				return artifact.isDeleted() && artifact.isWritable();
			}
		});
    	if ((artifacts != null) && !artifacts.isEmpty()) {
    		// The ancestors are restored as well, so a restored item never stays under a removed
    		// folder.
    		artifacts.addAll(artifactDao.findAllAncestors(artifacts));
    		if (artifactDao.restore(artifacts) > 0) {
	    		// History is written only for the ids that were asked for, not for the ancestors
	    		// pulled in above; operation 3 is the code this class passes for a restore entry.
	    		artifacts = artifactDao.findById(originator, artifactIds);
	    		for (final ArtifactDto artifact : artifacts) {
		    		addHistoryEntry(originator, artifact, actionData, artifact.getAdditionalInfo() != null ? artifact.getAdditionalInfo().getRevision() : null,
		    				3);
	    		}
	    		indexer.indexArtifacts(ArtifactDto.class);
    		}
    	}
    }

	/**
	 * Empties the trash in some projects or the trash of all projects (recursively).
	 * @param originator the author of the operation. Mustn't be <code>null</code>.
	 * @param projects a list of projects (items are {@link Identifiable id containers} or {@link Integer id}s).
	 * 		In case <code>null</code> (without any object), trash in all projects are emptied, too.
	 * 		Because the author would empty the trash in all projects, they should be a system administrator.
	 * @throws AccessRightsException when the author isn't an administrator of any projects to be handled during the emptying
	 */
	public void deleteAllRemoved(final UserDto originator, final Collection<?> projects) throws AccessRightsException {
		final EntityCache session = EntityCache.getInstance(originator);
		final List<Integer> projIds = PersistenceUtils.grabIds(projects);

		// A null project list means "all projects" and needs a system administrator; an empty list
		// does nothing.
		if ((projIds == null) || !projIds.isEmpty()) {
			if (projIds == null) {
				if (!session.isSystemAdmin()) {
					throw new AccessRightsException("Only system administrators are allowed to empty trash in all projects");
				}
			} else {
				if (!session.isSystemAdmin()) {
					// This first call loads the permissions of all listed projects in one go, so
					// the per-project checks in the loop read from the cache.
					session.getUserPermissions(EntityCache.PROJECT_TYPE, projIds); // ensure all projects will be initialized for permission checking
					for (final Integer projId : projIds) {
						// One project without "project_admin" rejects the whole request before
						// anything is deleted.
						if (!session.getUserPermissions(EntityCache.PROJECT_TYPE, projId).contains("project_admin")) {
							throw new AccessRightsException("Only projects administrators are allowed to empty trash");
						}
					}
				}
			}
			final List<ArtifactDto> artifacts = artifactDao.findAllRemoved(originator, projIds, null);
			if ((artifacts != null) && !artifacts.isEmpty()) {
				// Database rows are deleted first; content-store failures for single artifacts are
				// only logged, so one bad file does not stop the rest of the emptying.
				artifactDao.delete(artifacts);
				for (final ArtifactDto artifact : artifacts) {
					try {
						getDocumentScc().delete(artifact);
					} catch (final DocumentSccException ex) {
						log.error("DocumentSccException", ex);
					}
				}
			}
		}
	}

    /**
	 * Completely removes an artifact from the database.
	 */
	public void delete(final UserDto originator, final Integer artifactId, final ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {

		final ArtifactDto artifact = findById(originator, artifactId);
		delete(originator, artifact, actionData, true);
	}

	/**
	 * Creates the new artifact.
	 */
    protected void createNew(final UserDto originator, final ArtifactDto artifact, ActionData actionData, final boolean fireEvents)
		    throws AccessRightsException, DocumentSccException, ChangeVetoedException {
	    final String remoteAddr = (actionData != null) && (actionData.getRequest() != null) ? actionData.getRequest().getRemoteAddr() : null;
	    String revision = "";

	    // Without the "documents" module, files and directories cannot be created; other types
	    // such as wiki pages and reports still can.
	    if (license != null && !license.isEnabled("documents")
			    && (FILE.equals(artifact.getTypeId()) || DIR.equals(artifact.getTypeId()))) {
		    throw new AccessRightsException("Module 'Documents' is not enabled in " + license.getType());
	    }

	    checkWritePermission(originator, artifact);
	    // Assign creating user as owner
	    artifact.setOwner(originator);
	    artifact.setCreatedAt(new Date());
	    // A new artifact has no modifier yet; only the creation time is set.
	    artifact.setLastModifiedAt(null);
	    artifact.setLastModifiedBy(null);
	    if (log.isInfoEnabled())
		    log.info("Creating artifact name <" + artifact.getName() + "> project-id: "
				    + (artifact.getProject() != null ? artifact.getProject().getId().toString() : "#") + " parent-id: "
				    + (artifact.getParent() == null ? "#" : artifact.getParent().getId().toString()));

	    if (artifact.isFile()) {
		    Number limit = null;
		    // The file limit counts non-removed files only, and the check is ">=": with a limit of
		    // 100 and 100 files already stored, the 101st file is refused.
		    if ((license != null) && ((limit = license.getNumber("maxNumberOfFiles")) != null)) {
			    final int noOfFiles = artifactDao.findCountAllNonRemovedFiles(null);
			    if (noOfFiles >= limit.intValue()) {
				    throw new AccessRightsException("The limit of " + limit + " files for CodeBeamer " + license.getType() + " is exceeded");
			    }
		    }
		    if (artifact.getAdditionalInfo() == null) {
			    artifact.setAdditionalInfo(new ArtifactAdditionalInfoDto());
		    }
		    artifact.getAdditionalInfo().setContentLastModifiedAt(null);
		    artifact.getAdditionalInfo().setContentLastModifiedBy(null);
		    revision = artifact.getAdditionalInfo().getRevision();
		    // A new file without a revision starts at "1"; a revision the caller passes in, for
		    // example from copy, is kept.
		    if (StringUtils.isBlank(revision)) {
			    revision = "1";
			    artifact.getAdditionalInfo().setRevision(revision);
			    artifact.getAdditionalInfo().setPublishedRevision(null);
		    }
	    }

	    if (fireEvents) {
		    final String message = eventMulticaster.firePreIdentifiableCreated(originator, remoteAddr, artifact);
		    if (message != null) {
			    if (log.isWarnEnabled()) {
				    log.warn("Create of artifact [" + artifact + "] denied: " + message);
			    }
			    throw new ChangeVetoedException(message);
		    }
	    }

	    // The row must exist before the upload so that the content store and the history entry get
	    // the generated id.
	    artifactDao.create(artifact);

	    boolean contentUpdated = false;

	    if (artifact.isFile()) {

		    Long contentLength = artifact.getAdditionalInfo().getObjectLength();
		    // A length of -1 stands in for null so the comparison below still sees a change when
		    // the upload sets a real length.
		    if (contentLength == null) {
			    contentLength = Long.valueOf(-1);
		    }

			contentUpdated=upload(originator,null /* oldArtifact */,artifact,null,null /* new entityMetadatas */,actionData);
			// If either objectLength or revision changed, we must also update the artifact...
		    if (!contentLength.equals(artifact.getAdditionalInfo().getObjectLength()) || !revision.equals(artifact.getAdditionalInfo().getRevision())) {
		        artifactDao.update(artifact);
		    }
	    }

	    log.info("New artifact id: " + artifact.getId());
	    // The permission group is created after the row exists, and from its parent or project.
	    initializePermissions(artifact);

	    if (fireEvents) {
		    eventMulticaster.firePostIdentifiableCreated(originator, remoteAddr, artifact, Boolean.valueOf(contentUpdated));
	    }
	    indexer.indexArtifacts(artifact.getClass());
    }

    /**
     * Updates an existing artifact.
	 * @param originator the author of the operation. Mustn't be <code>null</code>.
     * @param artifact the artifact itself containing all changes.
     * @param original the artifact containing old values (used for event processing) or <code>null</code>
     * @param newEntityMetadatas the possible modified {@link EntityMetadataDto EntityMetadata}s.
     * @param oldEntityMetadatas the current values of all possible modified {@link EntityMetadataDto EntityMetadata}s.
     * @param actionData the actual action's details.
	 * @throws AccessRightsException if the {@code originator} is not allowed to view/update the {@code artifact},
	 * 			or the content of the document is frozen.
	 * @throws DocumentSccException
	 * @throws ChangeVetoedException
     */
	protected void updateExisting(final UserDto originator, final ArtifactDto artifact, final ArtifactDto original,
			final List<EntityMetadataDto> newEntityMetadatas, final List<EntityMetadataDto> oldEntityMetadatas,
			final ActionData actionData, final boolean fireEvents) throws AccessRightsException, DocumentSccException,
			ChangeVetoedException {

		// Preparation: find the authentic values ...
		final String remoteAddr = (actionData != null) && (actionData.getRequest() != null) ? actionData.getRequest().getRemoteAddr() : null;
		ArtifactDto original_ = original;
		// The stored state is reloaded when no original was given or when it belongs to another
		// artifact, so permission checks and events never use values supplied by the caller.
		if ((original_ == null) || (original_.getId() == null) || !original_.getId().equals(artifact.getId())) {
			original_ = artifactDao.findById(originator, artifact.getId());
		}

		// checkWritePermission ...
		checkWritePermission(originator, original_);

		// Check, if artifact's content is frozen
		if ((original_.getAdditionalInfo() != null) && Boolean.TRUE.equals(original_.getAdditionalInfo().isContentFrozen())
				&& (actionData != null) && ((actionData.getInput() != null) || (actionData.getData() != null))) {
			final String msg = "Content of document '" + artifact.getPath() + "' (id: " + artifact.getId() + ") is frozen: No update allowed";
			log.warn(msg);
			throw new AccessRightsException(msg);
		}
		if (log.isInfoEnabled()) {
			log.info("Updating artifact name <" + artifact.getName() + "> (id: " + artifact.getId() + ") project-id: "
					+ (artifact.getProject() != null ? artifact.getProject().getId().toString() : "#") + " parent-id: "
					+ (artifact.getParent() == null ? "#" : artifact.getParent().getId().toString()));
		}

		if (artifact.getAdditionalInfo() != null) {
			ArtifactStatusDto status = artifact.getAdditionalInfo().getStatus();
			if (status != null) {
				// The status is replaced by its stored option, so only the id supplied by the
				// caller is used.
				status = artifactDao.findArtifactStatusOptionById(status.getId());
				artifact.getAdditionalInfo().setStatus(status);
			}
		}
		artifact.setLastModifiedBy(originator);
		artifact.setLastModifiedAt(new Date());

		if (fireEvents) {
			final String vetoMsg = eventMulticaster.firePreIdentifiableUpdated(originator, remoteAddr, artifact, original_);
			if (vetoMsg != null) {
				if (log.isWarnEnabled()) {
					log.warn("Update ofartifact [" + original_ + "] denied: " + vetoMsg);
				}
				throw new ChangeVetoedException(vetoMsg);
			}
		}

		// The content is checked in before the row is updated, so the revision and content dates
		// set by the upload are saved in the same write.
		final boolean contentUpdated = upload(originator, original_, artifact, oldEntityMetadatas,
				newEntityMetadatas, actionData);
		if (contentUpdated  && (artifact.getAdditionalInfo() != null)) {
			artifact.getAdditionalInfo().setContentLastModifiedAt(new Date());
			artifact.getAdditionalInfo().setContentLastModifiedBy(originator);
		}

		artifactDao.update(artifact);

		// New metadata entries have their ids filled in by findExistingMetadata; entries without
		// an id are created, the others updated.
		if (newEntityMetadatas != null) {
			for (final EntityMetadataDto entityMetadata : newEntityMetadatas) {
				if (entityMetadata.getId() == null) {
					entityMetadataManager.create(originator, entityMetadata);
				} else {
					entityMetadataManager.update(originator, entityMetadata);
				}
			}
		}

		if (fireEvents) {
			eventMulticaster.firePostIdentifiableUpdated(originator, remoteAddr, artifact, original_, contentUpdated);
		}

		indexer.indexArtifacts(artifact.getClass());
	}

    /**
     * Creates a copy of the given source artifact and sets all its properties to the target artifact
     * (or creates a new artifact when the target is new).
     * @param originator the author of the operation. Mustn't be <code>null</code>.
     * @param target the target artifact object. It may been already saved or not ({@link ArtifactDto#getId()} returns <code>null</code> when not).
     * @param source the artifact to copy.
     * @param revision the revision of the source content to copy
     * @return the copied artifact
     * @throws AccessRightsException if the {@code originator} is not allowed to create the {@code target}.
	 * @throws ChangeVetoedException if the changes are vetoed
     * @throws DocumentSccException
     */
    protected ArtifactDto copy(final UserDto originator, final ArtifactDto target, final ArtifactDto source, final String revision)
    	    throws AccessRightsException, DocumentSccException, ChangeVetoedException {
    	ArtifactDto copied = target;
    	FileInputStream input = null;

    	try {
	    	ActionData actionData = null;
	    	final ArtifactAdditionalInfoDto info = copied.getAdditionalInfo();

	    	if (source != null) {
	    		// The source is cloned, but identity, location, type, owner, creation time and
	    		// access flags are taken from the target, so only content and descriptive fields
	    		// are copied.
	    		copied = (ArtifactDto) source.clone();
	    		copied.setId(target.getId());
	    		copied.setProject(target.getProject());
	    		copied.setParent(target.getParent());
	    		copied.setScopeName(target.getScopeName());
	    		copied.setTypeId(target.getTypeId());
	    		copied.setOwner(target.getOwner());
	    		copied.setCreatedAt(target.getCreatedAt());
	    		copied.setReadable(target.isReadable());
	    		copied.setWritable(target.isWritable());
	    		copied.setIndexed(false);
	    		if (info != null) {
	    			// Writing through info changes the additional info that the target held before
	    			// the clone; the clone carries its own additional info from the source.
	    			info.setLockedBy(target.getAdditionalInfo() != null ? target.getAdditionalInfo().getLockedBy() : null);
	    		}
	    		if (source.isFile()) {
	    			try {
	    				final File file = getDocumentFile(null /* originator */, source, revision);
	    				input = new FileInputStream(file);
	    				actionData = new ActionData(null, null, input, null);
	    			} catch (final Throwable ex) {
	    				log.warn("Opening document file [" + source + "] failed", ex);
	    			}
	    		}
	    	}

	    	final ArtifactAdditionalInfoDto copiedInfo = copied.getAdditionalInfo();
	    	if (copiedInfo != null) {
	    		// The revision is cleared so the copy's content is checked in as a new revision
	    		// history.
	    		copiedInfo.setRevision(null);
	    		copiedInfo.setPublishedRevision(null);
	    	}

			removeApprovalWorkflowOnCopyMoveToDifferentProject(copied, source);

	    	if (copied.getId() == null) {
	    		createNew(originator, copied, actionData, false);
	    	} else {
	    		updateExisting(originator, copied, target, null, null, actionData, false);
	    	}

	    	// Comments are copied after the target has an id; source must not be null here, even
	    	// though the branch above allows it.
	    	artifactCommentDao.copyAll(source.getId(), copied.getId());
    	} finally {
    		// The stream is closed only after createNew/updateExisting have read it.
    		if (input != null) try { input.close(); } catch (final IOException ioex) {}
    	}
    	return copied;
    }

	private void removeApprovalWorkflowOnCopyMoveToDifferentProject(ArtifactDto target, final ArtifactDto source) {
		final ArtifactAdditionalInfoDto info = target.getAdditionalInfo();

		// if copied or moved to a different project, the approval workflow is reset
		if (info != null && !IdentifiableDto.equals(target.getProject(), source.getProject())) {
			info.setApprovalWorkflow(null);
			info.setPublishedRevision(null);
		}
	}

	protected void remove(final UserDto originator, final ArtifactDto artifact, final ActionData actionData, final boolean fireEvents)
		    throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
	    final String remoteAddress = (actionData != null) && (actionData.getRequest() != null) ? actionData.getRequest().getRemoteAddr() : null;

	    checkWritePermission(originator, artifact);

	    if (fireEvents) {
		    final String message = eventMulticaster.firePreIdentifiableDeleted(originator, remoteAddress, artifact);
		    if (message != null) {
			    if (log.isInfoEnabled()) {
				    log.info("Remove of artifact [" + artifact + "] denied: " + message);
			    }
			    throw new ChangeVetoedException(message);
		    }
	    }

	    // Remove only marks the artifact as deleted; the content stays so it can be restored.
	    // Operation 2 is the code this class passes for a removal history entry.
	    artifactDao.remove(artifact);
	    addHistoryEntry(originator, artifact, actionData, artifact.getAdditionalInfo() != null ? artifact.getAdditionalInfo().getRevision() : null,
	    				2);

	    // Remove all related entity labels
	    entityLabelManager.deleteEntityLabelsByEntity(originator, new Integer(5), artifact.getId());

	    // Remove from history
	    History.delete(5, artifact.getId().toString());

	    indexer.delete(artifact);

	    if (fireEvents) {
		    eventMulticaster.firePostIdentifiableDeleted(originator, remoteAddress, artifact);
	    }
    }

	protected void delete(final UserDto originator, final ArtifactDto artifact, final ActionData actionData, final boolean fireEvents)
		    throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
    	
	    final String remoteAddres = (actionData != null) && (actionData.getRequest() != null) ? actionData.getRequest().getRemoteAddr() : null;

	    // already removed artifacts skip the write permission check
	    if (artifact == null || !artifact.isDeleted()) {
		    checkWritePermission(originator, artifact);
	    }

	    if (fireEvents) {
		    final String message = eventMulticaster.firePreIdentifiableDeleted(originator, remoteAddres, artifact);
		    if (message != null) {
			    if (log.isWarnEnabled()) {
				    log.warn("Delete of artifact [" + artifact + "] denied: " + message);
			    }
			    throw new ChangeVetoedException(message);
		    }
	    }

	    try {
		    // Content-store failures are only logged, so the database row is deleted even if the
		    // file remains.
		    documentScc.delete(artifact);
	    } catch (DocumentSccException e) {
		    log.error("DocumentSccException", e);
	    }
	    artifactDao.delete(artifact.getId());
	    indexer.delete(artifact);

	    if (fireEvents) {
		    eventMulticaster.firePostIdentifiableDeleted(originator, remoteAddres, artifact);
	    }
    }

	/**
	 * Fills in each new metadata entry with the id and definition of the stored entry that has the
	 * same key, and returns the stored entries as the "before" values used for the history
	 * comment.
	 */
	protected List<EntityMetadataDto> findExistingMetadata(UserDto originator, ArtifactDto artifact, List<EntityMetadataDto> newEntityMetadatas) {
		List<EntityMetadataDto> oldEntityMetadatas = new ArrayList<EntityMetadataDto>();

		if (newEntityMetadatas != null) {
			List<String> keys = new ArrayList<String>();
			for (final EntityMetadataDto entityMetadata : newEntityMetadatas) {
				keys.add(entityMetadata.getDefinition().getKey());
			}
			if (!keys.isEmpty()) {
				oldEntityMetadatas = entityMetadataManager.findByEntityAndKeys(originator, new Integer(5), artifact.getId(), keys);
			}

			for (final EntityMetadataDto entityMetadata : newEntityMetadatas) {
				EntityMetadataDto oldEntityMetadata = (EntityMetadataDto) CollectionUtils.find(oldEntityMetadatas, new Predicate() {
					public boolean evaluate(Object object) {
						return ((EntityMetadataDto) object).getDefinition().getKey().equals(entityMetadata.getDefinition().getKey());
					}
				});
				if (oldEntityMetadata != null) {
					entityMetadata.setId(oldEntityMetadata.getId());
					entityMetadata.setDefinition(oldEntityMetadata.getDefinition());
				} else {
					// Keys with no stored value get their definition from the registry, and an id
					// stays unset, so updateExisting will create them.
					entityMetadata.setDefinition(EntityMetadataRegistry.getInstance().findMetadataDefinitionByKey(entityMetadata.getDefinition().getKey()));
				}
			}
		}
		return oldEntityMetadatas;
	}

	/**
     * Creates normalized list of source artifacts and finds existing target artifacts to check whether the given ones can copy or move to.
     * Furthermore, validates the authority of the given user and returns the qualified names for the successive processes.
     * @param originator the author of the operation. Mustn't be <code>null</code>.
     * @param artifacts the source artifacts (may be {@link Identifiable}s) collection.
     * @param category the artifact types to consider (optional).
     * @param targetProject the target {@link ProjectDto project}
     * @param targetParent the target {@link ArtifactDto parent} or <code>null</code>
     * @param isCopy {@link Boolean#TRUE} when should copy instead of move, otherwise moving. If the user has no right for move (or delete during), an exception is thrown.
     * @param existingArtifacts <b><i>out:</i></b> the qualified name {@link Map} of existing destinations. May be <code>null</code>.
     * @return the normalized list of source artifacts
     * @throws CopyToSubdirectoryException when moving into its subdirectory
     * @throws AccessRightsException if the {@code originator} is not allowed to view/update the {@code artifacts} or to create the {@code targets}.
     */
    public List<ArtifactDto> getAllArtifactsToCopyOrMove(final UserDto originator, final Collection<? extends ArtifactDto> artifacts,
    		final Collection<Integer> category, final ProjectDto targetProject, final ArtifactDto targetParent, final boolean isCopy,
    		final Map<String,ArtifactDto> existingArtifacts) throws AccessRightsException {

    	// The trailing '/' stops prefix matches between sibling names: "/a/bc/" does not start
    	// with "/a/b/".
    	final String targetDirName = (targetParent != null) ? targetParent.getPath() + '/' : null;
    	List<ArtifactDto> sourceArtifacts = Collections.emptyList();

    	if (existingArtifacts != null) {
    		existingArtifacts.clear();
    	}
    	if ((artifacts != null) && !artifacts.isEmpty()) {
    		final boolean isMove = !isCopy;
			final Set<IdentifiableDto> dirIds = new HashSet<IdentifiableDto>();
			final Set<Integer> docIds = new TreeSet<Integer>();
			final Directories dirs = new Directories(artifactDao);
			for (final ArtifactDto artifact : artifacts) {
				docIds.add(artifact.getId());
				if (artifact.isDirectory() || artifact.isWikiPage()) {
					if (isMove && (targetDirName != null)) {
						final String dirName = artifact.getPath() + '/';
						log.debug("targetDir: <" + targetDirName +
								"> dirName: <" + dirName + ">");
						// Moving a folder into itself or into one of its descendants is refused,
						// but only within the same project.
						if (targetDirName.startsWith(dirName) &&
								IdentifiableDto.equals(targetProject, artifact.getProject())) {
							log.warn("Cannot move to subdirectory: " + dirName);
							throw new CopyToSubdirectoryException(dirName);
						}
					}
    				final Directory.Node dir = dirs.getNode(artifact);
					if (dir != null) {
						// Selecting a directory pulls in all its descendants; if it is not in the
						// tree, only its direct children are matched.
						dirIds.addAll(dir.getDescendants());
					} else {
						dirIds.add(artifact);
					}    				
				}
			}
    		final Criteria criteria = new Criteria();
			if (!dirIds.isEmpty()) {
				final List<Criterion> dirCriterias = new ArrayList<Criterion>(2);
				dirCriterias.add(Restrictions.in("artifact.id", docIds));
				dirCriterias.add(Restrictions.in("artifact.parent_id", PersistenceUtils.grabIds(dirIds)));
				criteria.addDisjunction(dirCriterias);
			} else {
				criteria.add(Restrictions.in("artifact.id", docIds));
			}
    		if (isCopy && (category != null) && !category.isEmpty()) {
    			criteria.add(Restrictions.in("artifact.type_id", category));
    		}
    		// Sorting by type id descending puts directories (type 2) before files (type 1), so
    		// parents are handled before their children.
    		criteria.addOrder(Order.desc("artifact.type_id"));
    		sourceArtifacts = artifactDao.findByCriteria(originator, criteria, true, true);

			final Directory targetTree = dirs.get(targetProject);
			Directory.Node targetRoot = targetTree.getNode(targetParent);
			final QualifiedNames qNames = new QualifiedNames(targetTree);
			if (targetRoot == null) {
				targetRoot = targetTree.getRoot();
			}
    		for (final Iterator<ArtifactDto> it = sourceArtifacts.iterator(); it.hasNext(); ) {
    			final ArtifactDto obj = it.next();

    			// When copying, unreadable items that were only pulled in as descendants are
    			// skipped; an unreadable item that was selected directly, or any unreadable item
    			// when moving, fails the whole call.
    			if (!obj.isReadable()) {
					if (!isMove && !artifacts.contains(obj)) { // skip unreadable descendants not selected explicitly
						it.remove();
						continue;
					}

	    			log.info("Artifact is not readable. User: " + originator + ", Artifact: " + obj);
    				throw new AccessRightsException(obj.getPath());
    			}

				if (obj.isDeleted() && isCopy) { // ignore removed artifacts when copying
					it.remove();
					continue;
				}

				if (isMove && !obj.isWritable()) {
	    			log.info("Artifact is not writable. User: " + originator + ", Artifact: " + obj);
    				throw new NoEditPermissionsException(originator, obj);
    			}

    			// setRelative rewrites each source's scope and path relative to the selection, so
    			// the paths can be matched against target paths.
    			dirs.get(obj.getProject()).setRelative(obj, docIds, true /* set name */);
                if (obj.getScopeName() != null) {
                	Directory.Node targetLoc;
                    if ((targetLoc = targetRoot.resolve(obj.getScopeName())) != null) {
                    	qNames.add(targetLoc.getId(), obj.getName());
                    }
                } else {
                    qNames.add((targetParent != null) ? targetParent.getId() : null, obj.getName());
                }
			}

    		if (!qNames.isEmpty()) {
    			criteria.clear();
    			// Targets the originator cannot read are included so that hidden conflicts are
    			// found and cause a failure instead of a duplicate.
    			criteria.setOnlyReadAble(false); // also find targets not readable by the originator
    			if ((category != null) && !category.isEmpty()) {
    				criteria.add(Restrictions.in("artifact.type_id", category));
    			}
				criteria.add(qNames);

    			final List<ArtifactDto> existingTargetArtifacts = artifactDao.findByCriteria(originator, criteria, true, true);
    			if (!(existingTargetArtifacts.isEmpty())) {
					final List<Integer> rootIds = new ArrayList<Integer>(1);
					if (targetParent != null) {
						rootIds.add(targetParent.getId());
					}
    				for (final ArtifactDto obj : existingTargetArtifacts) {
    					if (log.isTraceEnabled()) {
    						log.trace("Found file: <" + obj.getPath() + ">");
    					}
    					// An existing target that cannot be written fails the whole call before
    					// anything is changed.
    					if (obj.isExists() && !obj.isWritable()) {
			    			log.info("Artifact is not writable. User: " + originator + ", Obj: " + obj);
		    				throw new NoEditPermissionsException(originator, obj);
	    				}

    					if (existingArtifacts != null) {
	    					final String abscope = obj.getScopeName();

		    				// The target's path is made relative to the target parent so it can be
		    				// looked up by the relative source path; its absolute scope is put
		    				// back afterwards.
		    				targetTree.setRelative(obj, rootIds, false /* set name */);
		    				existingArtifacts.put(obj.getPath(), obj);
		    				obj.setScopeName(abscope);
    					}
    				}
        			if ((existingArtifacts != null) && !(existingArtifacts.isEmpty())) {
        				for (final ArtifactDto source : sourceArtifacts) {
        					final ArtifactDto target = existingArtifacts.get(source.getPath());
        					// A source may replace a live target only if both have the same type,
        					// for example a file cannot overwrite a folder.
        					if (source.isExists() && (target != null) && target.isExists() && !source.getTypeId().equals(target.getTypeId())) {
        						final String message = source.getPath() + " cannot replace " + target.getPath()
        								+ " because they have different types" + " (" + source.getTypeId() + "," + target.getTypeId() + ")";
            					log.warn(message);
                				throw new AccessRightsException(message);
        					}
        				}
        			}
    			}
    		}

    		if (sourceArtifacts.size() > 1) {
		    	// The final order is type, then scope, then name, so parents come before their
		    	// contents in the loops of copy and move.
		    	Collections.sort(sourceArtifacts, new Comparator<ArtifactDto>() {
					public int compare(final ArtifactDto first, final ArtifactDto second) {
						int res = ArtifactDto.compareType(first.getTypeId(), second.getTypeId());
						if ((res == 0) && ((res = ArtifactDto.compareScope(first.getScopeName(), second.getScopeName())) == 0)) {
							res = NamedDto.compareString(first.getName(), second.getName());
						}
						return res;
					}
				});
    		}
    	}    	
    	return sourceArtifacts;
    }
    
    /**
     * Returns the mapped type, or typeId itself when there is no mapping entry: with a mapping {1:
     * 5}, type 1 becomes 5 and type 2 stays 2.
     */
    protected Integer getMappedType(final Integer typeId, final Map<Integer,Integer> mapping) {
		final Integer mappedTypeId = (typeId != null) && (mapping != null) ? mapping.get(typeId) : null;
    	return mappedTypeId != null ? mappedTypeId : typeId;
    }
    
    /**
     * A null destination means the project-less top level; an existing one is reloaded with the
     * originator's permissions, and a null result then fails the write check.
     */
    public ArtifactDto checkDestination(final UserDto originator, ArtifactDto destination) throws AccessRightsException {
    	
		if (destination == null) {
			destination = new ArtifactDto();
		} else if (destination.isExists()) {
			destination = findById(originator, destination.getId());
		}

		checkWritePermission(originator, destination);

		// check if user has the privilege to add document to the new place
		if (!destination.isA(8) || !IdentifiableDto.equals(originator, destination.getOwner())) {
			final ProjectDto project = destination.getProject();
			String msg = null;
			if (project != null) {
				if (!Acl.hasUserPermission(originator, "document_add", new GroupDto(project.getGroupId(), 2, project.getId()))) {
					msg = "User '" + originator + "' has no permission to add documents to project " + project;
				}
			} else {
				if (!Acl.hasUserPermission(originator, "document_add_global", GroupDto.ACCOUNT_GROUP)) {
					msg = "User '" + originator + "' has no permission to add global documents";
				}
			}
			if (msg != null) {
				log.warn(msg);
				throw new AccessRightsException(msg);
			}
		}
		return destination;
    }
    
    /**
     * Creates a copy of all source artifacts into the possible target.
     * @param originator the author of the operation. Mustn't be <code>null</code>.
     * @param artifacts the source artifacts (maybe {@link Identifiable}s) collection
     * @param destination the destination of the copied objects
     * @param mapping the optional mapping of source types to target types
     * @return the mapping of original source and its copy
     * @throws AccessRightsException if the {@code originator} is not allowed to view/update the {@code artifacts} or to create the {@code targets}.
     * @throws DocumentSccException
     */
    public Map<ArtifactDto,ArtifactDto> copy(final UserDto originator, final Collection<? extends ArtifactDto> artifacts,
    		ArtifactDto destination, final Map<Integer,Integer> mapping) throws AccessRightsException, DocumentSccException {
       	destination = checkDestination(originator, destination);

       	final ProjectDto targetProject = destination.getProject();
       	final ArtifactDto targetParent = destination.isExists() ? destination : null;
		final HashMap<String,ArtifactDto> targetArtifacts = new HashMap<String,ArtifactDto>();
		final List<ArtifactDto> sourceArtifacts = getAllArtifactsToCopyOrMove(originator, artifacts,
				mapping != null ? mapping.keySet() : null, targetProject, targetParent, true /* isCopy */, targetArtifacts);
		final HashMap<ArtifactDto, ArtifactDto> copiedArtifacts = new HashMap<ArtifactDto,ArtifactDto>(sourceArtifacts.size());
		final List<ArtifactDto> obsoleteArtifacts = new ArrayList<ArtifactDto>();

    	try {
			// All copies, permission and label copies and replacement deletes run in one
			// transaction, so a failure rolls them all back.
			transactionSupport.doInTransaction(new TransactionCallback() {
				public Object doInTransaction(final SqlMapClient sqlMap, final TransactionStatus transactionStatus) throws Exception {
					int copiedDirectories = 0;
					int copiedFiles = 0;

					for (final ArtifactDto source : sourceArtifacts) {
						// remove() makes sure each target path is used by one source only.
						ArtifactDto target = targetArtifacts.remove(source.getPath());
						Directory targetTree = artifactDao.getDirectory(targetProject);

						// A target that is in the trash is replaced by a new artifact and deleted
						// for good after the loop; a live target is overwritten in place.
						if ((target == null) || target.isDeleted()) {
							if (target != null) {
								obsoleteArtifacts.add(target);
							}
							target = new ArtifactDto();
							target.setProject(targetProject);
							target.setParent(targetParent);
							target.setTypeId(getMappedType(source.getTypeId(), mapping));
							target.setName(source.getName());
							target.setDescription(source.getDescription());
							target.setDescriptionFormat(source.getDescriptionFormat());
							if (source.getScopeName() != null) {
								final Directory.Node root = targetParent != null ? targetTree.getNode(targetParent) : targetTree.getRoot();
								final Directory.Node node = root.resolve(source.getScopeName());
								if (node != null) {
									ArtifactDto parent = (ArtifactDto) artifactDao.findById(node.getId());
									if (parent == null) {
										// A parent that exists in the directory tree but cannot be
										// loaded is stood in for by an id-only object, enough for
										// setting the parent id.
										parent = new ArtifactDto();
										parent.setId(node.getId());
									}
									target.setParent(parent);
								}
							}
							targetTree.setScope(target);
						}

						copiedArtifacts.put(source, copy(originator, target, source, null /* revision */));
						if (target.isDirectory()) {
							++copiedDirectories;
						} else {
							++copiedFiles;
						}
					}

					copyPermissions(copiedArtifacts);
					entityLabelDao.copyEntityLabels(originator, copiedArtifacts);

			    	for (final ArtifactDto artifact : obsoleteArtifacts) {
			    		delete(originator, artifact, null /* actionData */, true /* fireEvents */);
			    	}
					log.info("Copied " + copiedDirectories + " directories and " + copiedFiles + " files");
					return null;
				}
			});
    	} catch (final Throwable th) {
    		TransactionSupport.throwIfCheckedException(th, AccessRightsException.class);
    		TransactionSupport.throwIfCheckedException(th, DocumentSccException.class);
    		TransactionSupport.reThrow(th);
    	}
    	return copiedArtifacts;
    }

	/**
	 * Moves the given objects into their target location.
	 * @param originator the author of the operation. Mustn't be <code>null</code>.
	 * @param artifacts the source artifacts (maybe {@link Identifiable}s) collection
	 * @param destination the destination of the moved objects
	 * @param mapping the optional mapping of source types to target types
	 * @return the mapping of original source and its move
	 * @throws AccessRightsException if the {@code originator} is not allowed to view/update the {@code artifacts} or to create the {@code targets}.
	 * @throws DocumentSccException
	 */
    public Map<ArtifactDto,ArtifactDto> move(final UserDto originator, final Collection<? extends ArtifactDto> artifacts,
    		ArtifactDto destination, final Map<Integer,Integer> mapping) throws AccessRightsException, DocumentSccException {
       	destination = checkDestination(originator, destination);

       	final ProjectDto targetProject = destination.getProject();
       	final ArtifactDto targetParent = destination.isExists() ? destination : null;
    	final Map<String,ArtifactDto> targetArtifacts = new HashMap<String,ArtifactDto>();
    	final List<ArtifactDto> sourceArtifacts = getAllArtifactsToCopyOrMove(originator, artifacts,
    			mapping != null ? mapping.keySet() : null, targetProject, targetParent, false /* isCopy */, targetArtifacts);
    	final Map<ArtifactDto,ArtifactDto> movedArtifacts = new HashMap<ArtifactDto,ArtifactDto>(sourceArtifacts.size());
    	final Map<ArtifactDto,ArtifactDto> toSccUpdate = new HashMap<ArtifactDto,ArtifactDto>();
    	final Map<ArtifactDto,ArtifactDto> toResolve = new HashMap<ArtifactDto,ArtifactDto>();
    	final List<ArtifactDto> toDelete = new ArrayList<ArtifactDto>();

    	try {
	    	transactionSupport.doInTransaction(new TransactionCallback() {
				public Object doInTransaction(final SqlMapClient sqlMap, final TransactionStatus transactionStatus) throws Exception {
					for (final ArtifactDto source : sourceArtifacts) {
						ArtifactDto target = targetArtifacts.remove(source.getPath());
						ArtifactDto result = null;
						Directory targetTree = artifactDao.getDirectory(targetProject);

						// Live files and unoccupied paths are moved in place by updating the row;
						// directories that meet an existing target are merged instead: the source
						// is copied over the target and then deleted.
						if ((target == null) || target.isDeleted() || (source.isFile() && !source.isDeleted())) {
							if (target != null) {
								toDelete.add(target);
							}
							result = (ArtifactDto) source.clone();
							result.setProject(targetProject);
							result.setParent(targetParent);
							result.setTypeId(getMappedType(source.getTypeId(), mapping));
							if (source.getScopeName() != null) {
								final Directory.Node root = targetParent != null ? targetTree.getNode(targetParent) : targetTree.getRoot();
								final Directory.Node node = root.resolve(source.getScopeName());
								if (node != null) {
									ArtifactDto parent = (ArtifactDto) artifactDao.findById(node.getId());
									if (parent == null) {
										parent = new ArtifactDto();
										parent.setId(node.getId());
									}
									result.setParent(parent);
								}
							}
					    	removeApprovalWorkflowOnCopyMoveToDifferentProject(result, source);
							artifactDao.update(result);
							toSccUpdate.put(source, result);
							if (!IdentifiableDto.equals(targetProject, source.getProject())) {
								// move to new project, handle permission and groups ...
								final GroupDto group = groupDao.findByTypeAndObjectId(ARTIFACT, source.getId());
								group.setProjectId(targetProject != null ?  targetProject.getId() : null);
								groupDao.update(group);
								toResolve.put(source, result);
							}
						} else {
							if (!source.isDeleted()) {
								result = copy(originator, target, source, null /* revision */);
								toResolve.put(source, result);
							}
							toDelete.add(source);
						}
				    	movedArtifacts.put(source, result);
					}

					// Resolving permissions and subscriptions ...
					copyPermissions(toResolve);
					mapSubscriptions(toResolve.keySet(), targetProject);
					// Removing copied old...
			    	for (final ArtifactDto artifact : toDelete) {
			    		delete(originator, artifact, null /* actionData */, true /* fireEvents */);
			    	}
			    	// Content is renamed only after all database changes, still inside the
			    	// transaction.
			    	for (final Map.Entry<ArtifactDto,ArtifactDto> updateScc : toSccUpdate.entrySet()) {
			    		documentScc.rename(updateScc.getKey(), updateScc.getValue());
			    	}

					return null;
				}
			});
    	} catch (final Throwable th) {
    		TransactionSupport.throwIfCheckedException(th, DocumentSccException.class);
    		TransactionSupport.throwIfCheckedException(th, AccessRightsException.class);
    		TransactionSupport.reThrow(th);
    	}
    	return movedArtifacts;
    }	
    
    /**
     * Validates the given artifact.
     */
    protected void validate(final UserDto originator, final ArtifactDto artifact) throws IllegalArgumentException { 

        if (artifact == null) {
            throw new IllegalArgumentException("ArtifactDto must be passed");
        }

        if ((originator == null) || (originator.getId() == null)) {
            throw new IllegalArgumentException("Unknown user cannot save documents");
        }
        
        // Name and type are required only for new artifacts; an update may leave them null.
        if (artifact.getId() == null) {
            if (StringUtils.isBlank(artifact.getName())) throw new IllegalArgumentException("Artifact name must not be empty");
            if (artifact.getTypeId() == null) throw new IllegalArgumentException("Artifact type must be set");
        }

    }
    
    // Check that wiki page under given scope (project/me) does not have same same name under the same scope 
    // Throws ArtifactNameConflictException if it does
    protected void validateArtifactName(final UserDto originator, final ArtifactDto artifact)
			throws ArtifactNameConflictException {

		if (artifact instanceof WikiPageDto) {
			final WikiPageDto wikiPage = (WikiPageDto) artifact;
			List<ArtifactDto> wikiPagesWithIdenticalNames = null;

			if (wikiPage.isUserPage()) {
				// User pages must be unique per owner, other wiki pages per project among types 6,
				// 7 and 11.
				wikiPagesWithIdenticalNames = artifactDao.findByOwnerAndProjectAndNameAndType(null,
						originator.getId(), null,
						PersistenceUtils.createSingleItemList(artifact.getName()), Integer.valueOf(8));
			} else {
				final List<Integer> typeIds = new ArrayList<Integer>(3);
				typeIds.add(Integer.valueOf(6));
				typeIds.add(Integer.valueOf(7));
				typeIds.add(Integer.valueOf(11));

				wikiPagesWithIdenticalNames = artifactDao.findByProjectAndNameAndType(null,
						wikiPage.getProject().getId(),
						PersistenceUtils.createSingleItemList(artifact.getName()), typeIds);
			}

			if (!wikiPagesWithIdenticalNames.isEmpty()) {
				throw new ArtifactNameConflictException("A page with the name " + artifact.getName() + " in that scope already exists.");
			}
		}
	}

    /**
     * @param artifactId
     * @return the artifact from DB with given ID, or null if it doesn't exist or isn't readable
     */
    public ArtifactDto findById(final UserDto user, final Integer artifactId) {
    	ArtifactDto artifact = null;
		validateUser(user);
    	artifact = artifactDao.findById(user, artifactId);
   		if (artifact == null) {
       		log.warn("Artifact-id: " + artifactId + " doesn't exist or isn't readable by user (id: " + user.getId() + ")");
        	artifact = null;
        }
    	return artifact;
    }

	/**
	 * Finds the given artifacts by ID with read permission on the documents.
	 */
	public List<ArtifactDto> findById(final UserDto user, final Collection<?> artifactIds) {
		validateUser(user);
		return artifactDao.findById(user, artifactIds);
	}

    
    public List<ArtifactDto> findByProjectAndType(UserDto user, Integer projectId, Integer type) {
    	validateUser(user);
    	return artifactDao.findByProjectAndType(user, projectId, type);
    }

	public List<ArtifactDto> findTopByProjectAndType(UserDto user, Integer projectId, Integer type) {
		validateUser(user);
		if (projectId == null) {
			throw new IllegalArgumentException("Project ID must be specified");
		}
		
		return artifactDao.findTopByProjectAndType(user, projectId, type);
	}	
	
    public List<ArtifactDto> findMostRecentByProjectAndType(UserDto user, Integer projectId, Integer type, int limit) {
    	validateUser(user);
    	if (projectId == null) {
    		throw new IllegalArgumentException("Project ID must be specified");
    	}
  
    	// limit is not used; the DAO decides how many results to return.
    	return artifactDao.findRecentArtifacts(user, projectId,type);
    }
    
    
   public List<ArtifactDto> findByProjectAndNameAndType(final UserDto user, final Integer projectId, final Collection<String> names, final Integer typeId) {

    	return artifactDao.findByProjectAndNameAndType(user, projectId, names, typeId);
    }
   
   public List<ArtifactDto> findByOwnerAndProjectAndNameAndType(final UserDto user, final Integer ownerId, final Integer projectId, final Collection<String> names, final Integer typeId) {
	    	return artifactDao.findByOwnerAndProjectAndNameAndType(user, ownerId, projectId, names, typeId);
	    }
       
    public List<ArtifactDto> findByParent(UserDto user, Integer parentArtifactId) {
    	validateUser(user);
    	if (parentArtifactId == null) {
    		throw new IllegalArgumentException("Parent ID must be specified");
    	}
    	return artifactDao.findByParent(user, parentArtifactId);
    }

	public List<ArtifactDto> findNonRemovedByParent(UserDto user, Integer parentArtifactId) {
		validateUser(user);
		if (parentArtifactId == null) {
			throw new IllegalArgumentException("Parent ID must be specified");
		}
		return artifactDao.findNonRemovedByParent(user, parentArtifactId);
	}

    /**
     * Searches for Artifacts by criteria.
     * @param originator the {@link UserDto user} who originated the request
     * @param projectId the relevant {@link Artifact#getProject() project}
     * @param parentId the parent of the {@link Artifact} object to be retrieved
     * @param onlyTypes retrieve only the given {@link Artifact} types (optional)
     * @param excludeNames exclude {@link Artifact} objects with given {@link Artifact#getName() names} (optional)
     * @param deleted whether {@code true} means only {@link Artifact#getDeleted() deleted},
     * 			{@code false} means only non deleted, {@code null} means all objects
     * @param page pagination data
     * @return list of objects
     */
    public PaginatedDtoList<ArtifactDto> findByParent(final UserDto originator, final Integer projectId, final Integer parentId,
    		final List<Integer> onlyTypes, final List<String> excludeNames,
    		final Boolean deleted, final PaginatedDtoList<?> page)
    {
    	final Criteria criteria = new Criteria();
    	if (parentId != null) {
    		criteria.add(Restrictions.eq("artifact.parent_id", parentId));
    	} else {
    		criteria.add(Restrictions.isNull("artifact.parent_id"));
    	}
		if (onlyTypes != null && !onlyTypes.isEmpty()) {
			criteria.add(Restrictions.in("artifact.type_id", onlyTypes));
		}
		if (excludeNames != null && !excludeNames.isEmpty()) {
			criteria.add(Restrictions.isNotIn("artifact.name", excludeNames));
		}
		if (deleted != null) {
			criteria.add(Restrictions.eq("artifact.deleted", deleted ? 1 : 0));
		}
		final PaginatedDtoList<?> param;
		if (page == null) {
			param = new PaginatedDtoList<Object>(/*pageNum*/1, /*pageSize*/25, Collections.emptyList(), /*totalNumberOfPages*/0);
		} else {
			param = page;
		}
		return artifactDao.findByCriteria(originator, projectId, criteria, param);
    }

	public ObjectFilterDto describeFilter(final UserDto user, final GroupDto domain, final String qualifier) {
		ObjectFilterDto result = null;
		if (domain != null && domain.getTypeId() != null) {
			final StringBuffer artifacts = new StringBuffer(100);
			switch (domain.getTypeId()) {
			case 2:
				artifacts.append("Top level documents in project {0}");
				break;
			case 5:
				artifacts.append("Documents in directory {0}");
				break;
			default:
			}
			if (StringUtils.isNotBlank(qualifier)) {
				artifacts.append(" matching \"").append(qualifier).append("\"");
			}
			result = new ObjectFilterDto(null, null, domain, artifacts.toString());
		}
		return result;
	}

	public List<ArtifactDto> findArtifacts(final UserDto user, final GroupDto domain, final String qualifier) {
		List<ArtifactDto> result = Collections.emptyList();
		if (user != null && user.getId() != null && domain != null && domain.getTypeId() != null) {
			switch (domain.getTypeId()) {
			case 2:
				result = findTopByProjectAndType(user, domain.getProjectId(), null);
				break;
			case 5:
				result = findNonRemovedByParent(user, domain.getObjectId());
				break;
			default:
			}
			if (result != null && !result.isEmpty() && StringUtils.isNotBlank(qualifier)) {
				// The qualifier is a Java regular expression that must match the whole name; an
				// invalid pattern throws PatternSyntaxException.
				final Pattern regexp = Pattern.compile(qualifier);
				// The list is copied because the DAO result may not allow removal.
				result = new ArrayList<ArtifactDto>(result);
				for (final Iterator<ArtifactDto> it = result.iterator(); it.hasNext();) {
					final ArtifactDto artifact = it.next();
					if (!regexp.matcher(artifact.getName()).matches()) {
						it.remove();
					}
				}
			}
		}
		return result;
	}

	public void moveChildren(UserDto user, Integer newParentId, Integer oldParentId) {
		ArtifactDto newParent = (ArtifactDto)artifactDao.findById(newParentId);
		ArtifactDto oldParent = (ArtifactDto)artifactDao.findById(oldParentId);
		List<ArtifactDto> children = artifactDao.findByParent(user, oldParent.getId());
		for (ArtifactDto childArtifact:children) {
			childArtifact.setParent(newParent);
			artifactDao.update(childArtifact);
		}
	}


    public void lock(final UserDto originator, final ArtifactDto artifact) {

    	artifactHardLockManager.lock(artifact, new SoftLockerInfo(originator));
    }   
    
    public void unlock(final UserDto originator, final ArtifactDto artifact) {
		artifactHardLockManager.unlock(artifact, new SoftLockerInfo(originator));
	}    

	public byte[] download(final UserDto originator, final ArtifactDto document, final ActionData actionData) throws DocumentSccException {
    	return download(originator, document, null /* revision */, actionData);
    }

    /**
     * Downloads the document.
     * @param originator the author of the download operation. Mustn't be <code>null</code>.
     * @param document the document itself
     * @param revision the revision to download or <code>null</code>
     * @throws DocumentSccException when the content of the document couldn't be read
     * @return the content of the document
     */
	public byte[] download(final UserDto originator, final ArtifactDto document, final String revision, final ActionData actionData) throws DocumentSccException {
		String remoteAddr = null;
		boolean addHistoryEntry = true;
		boolean sendNotification = true;

		if (actionData != null) {
			if (actionData.getRequest() != null) {
				remoteAddr = actionData.getRequest().getRemoteAddr();
			}

			// Download options are read only when the action data is an EnumSet; any other data
			// leaves history and notification on.
			if (actionData.getData() instanceof EnumSet<?>) {
				@SuppressWarnings("unchecked")
				final EnumSet<DownloadOptions> options = (EnumSet<DownloadOptions>) actionData.getData();

				addHistoryEntry = !options.contains(DownloadOptions.NO_READ_HISTORY);
				sendNotification = !options.contains(DownloadOptions.NO_NOTIFICATION);
			}
		}

		// A null originator makes the checkout write no read-history entry.
		final File file = getDocumentFile(addHistoryEntry ? originator : null, document, revision);

		byte[] result = null;
		try {
			result = Common.readFileToByteArray(file);
		} catch (final Throwable ex) {
			log.warn("Failed to read file: " + file.getAbsolutePath() + " length: " + NumberFormat.getInstance().format(file.length()), ex);
			// A read failure returns null and sends no "opened" notification.
			return null;
		}
		if (sendNotification) {
			firePostArtifactOpened(originator, remoteAddr, document);
		}
		return result;
	}

	public void setNotifications(final UserDto originator, final ArtifactDto artifact, final Integer readNotification,
			final Integer writeNotification) {

		if (artifact == null || artifact.getTypeId() == null) {
			log.warn("Artifact is not provided.");
			return;
		}

		if (artifact.getTypeId() == null) {
			log.warn("Unknown artifact type.");
		}

		final int type_id = artifact.getTypeId();
		// Only types 1, 2, 6, 7 and 8 accept notification settings.
		if (type_id != 2 && type_id != 1 && type_id != 7
				&& type_id != 8 && type_id != 6) {
			log.warn("Wrong artifact type: " + type_id);
			return;
		}

		final ArtifactNotificationConfigDto notificationConfig = new ArtifactNotificationConfigDto();
		notificationConfig.setArtifact(artifact);
		notificationConfig.setUser(originator);
		notificationConfig.setReadNotification(readNotification);
		notificationConfig.setWriteNotification(writeNotification);

		final List<ArtifactNotificationConfigDto> list = PersistenceUtils.createSingleItemList(notificationConfig);

		artifactDao.setNotificationConfig(list);
	}

	/**
	 * Non-numeric input is logged and treated as 0, so the result is null: "3" gives "2", while
	 * "1", "0" or "x" give null.
	 */
	public String getPreviousRevisionString(String revision) {
		int newRevision = 0;
		try {
			newRevision = Integer.parseInt(revision);
		} catch (final NumberFormatException ex) {
			log.error("Invalid revision" + revision);
		}
		return newRevision > 1 ? Integer.toString(newRevision - 1) : null;
	}

	public boolean moveProjectArtifacts(final UserDto originator, final Integer projectId, final String mountPoint, final ActionData actionData, final GenericCallback callback) {
		final ProjectDto project = projectDao.findById(projectId);
		boolean succeeded = false;
		if (project != null) {
			succeeded = ((DocumentSccFS) DocumentScc.getInstance(null)).moveProjectDocs(originator, projectId, mountPoint, callback);
			if (succeeded) {
				project.setMountPoint(mountPoint);
				projectDao.update(project);
			}
		}
		return succeeded;
	}

	public ArtifactDto findByExample(UserDto originator, ArtifactDto example) {
		return findByExample(originator, example, Boolean.FALSE /* non-deleted */);
	}

	/**
	 * Selects artifact by examples. Either based on id or parent and name.
	 * Permission is checked (returns null if originator has no permission to see the object).
	 * @param example the example fields for selection.
	 * @param deleted where null ignores {@link ArtifactDto#isDeleted()}, otherwise accepted the given value
	 * @return a single exact matching artifact or null if no artifact matches the <code>example</code>
	 */
	public ArtifactDto findByExample(final UserDto originator, final ArtifactDto example, final Boolean deleted) {
		ArtifactDto artifact = null;
		if (example.getId() != null) {
			artifact = (ArtifactDto) artifactDao.findById(originator, example.getId());
		} else {
			ArtifactDto parent = example.getParent();
			if (parent == null) {
				final String scopename = StringUtils.trimToNull(example.getScopeName());
				if (scopename != null) {
					final Integer projectId = example.getProject() != null ? example.getProject().getId() : null;
					final DirectoryDto parentDir = artifactDao.resolve(projectId, scopename);
					if (parentDir == null) {
						return null;
					} else {
						parent = new ArtifactDto();
						parent.setProject(example.getProject());
						parent.setId(parentDir.getId());
						parent.setName(parentDir.getName());
						example.setParent(parent);
					}
				}
			}
			final Collection<Integer> types = (example.getTypeId() == null) ? null : PersistenceUtils.createSingleItemList(example.getTypeId());
			List<ArtifactDto> artifacts = artifactDao.findByScopeAndName(originator, example.getProject(), example.getParent(), example.getName(), deleted, true, types);
			if ((artifacts != null) && !artifacts.isEmpty()) {
				artifact = artifacts.get(0);
			}
		}

		if (log.isDebugEnabled()) {
			if (artifact != null) {
				log.debug("Found existing artifact with id: " + artifact.getId());
			} else {
				log.debug("No artifact found");
			}
		}
		return artifact;
	}

	/**
	 * Finds all visible artifacts having names like a pattern.
	 * @param originator the {@link UserDto user} who originated the request
	 * @param projectId the relevant {@link Artifact#getProject() project}
	 * @param parentId the parent of the {@link Artifact} objects
	 * @param searchPattern the name pattern
	 * @param onlyTypes retrieve only the given types (optional)
	 * @param excludeNames exclude objects with given names (optional)
	 * @param deleted whether {@code true} means only {@link Artifact#getDeleted() deleted},
	 * 			{@code false} means only non deleted, {@code null} means all objects
	 * @param page pagination data
	 * @return list of Artifacts visible for originator
	 */
	public PaginatedDtoList<ArtifactDto> findByPattern(final UserDto originator, final Integer projectId, final Integer parentId,
			String searchPattern, final List<Integer> onlyTypes,
			final List<String> excludeNames, final Boolean deleted, final PaginatedDtoList<?> page) {
		searchPattern = StringUtils.trimToNull(searchPattern);
		final Criteria criteria = new Criteria();
		if (parentId != null) {
			final Directory.Node parent = artifactDao.getDirectory(projectId).getNode(parentId);
			if (parent != null) {
				final List<Directory.Node> subtree = parent.getDescendants();
				criteria.add(Restrictions.in("artifact.parent_id", PersistenceUtils.grabIds(subtree)));
			} else {
				criteria.add(Restrictions.eq("artifact.parent_id", parentId));
			}
		}
		if (onlyTypes != null && !onlyTypes.isEmpty()) {
			criteria.add(Restrictions.in("artifact.type_id", onlyTypes));
		}
		if (searchPattern != null) {
			// The SQL wildcards '_' and '%' are escaped first, so only '*' and '?' supplied by the
			// user act as wildcards.
			searchPattern = searchPattern.replaceAll("_", "\\\\_");
			searchPattern = searchPattern.replaceAll("%", "\\\\%");
			if (StringUtils.containsNone(searchPattern, "*?")) {
				criteria.add(Restrictions.ilike("artifact.name", searchPattern,1));
			} else {
				searchPattern = searchPattern.replaceAll("\\*", "%");
				searchPattern = searchPattern.replaceAll("\\?", "_");
				criteria.add(Restrictions.like("artifact.name", searchPattern,3));
			}
		}
		if (excludeNames != null && !excludeNames.isEmpty()) {
			criteria.add(Restrictions.isNotIn("artifact.name", excludeNames));
		}
		if (deleted != null) {
			criteria.add(Restrictions.eq("artifact.deleted", deleted ? 1 : 0));
		}
		final PaginatedDtoList<?> param;
		if (page == null) {
			param = new PaginatedDtoList<Object>(/*pageNum*/1, /*pageSize*/25, Collections.emptyList(), /*totalNumberOfPages*/0);
		} else {
			param = page;
		}
		if (param.getSortCriterion() == null) {
			param.setSortCriterion("path");
		}
		return artifactDao.findByCriteria(originator, projectId, criteria, param);
	}

	/**
	 * Checks in the content given by the action data and adds the history entry.
	 * @param originator
	 * @param oldArtifact original artifact before the update
	 * @param artifact the current artifact
	 * @param oldEntityMetadatas the original metadata before update
	 * @param newEntityMetadatas the new metadata
	 * @return whether the revision of the content changed
	 */
	private boolean upload(final UserDto originator, final ArtifactDto oldArtifact, final ArtifactDto artifact, final List<EntityMetadataDto> oldEntityMetadatas,
			final List<EntityMetadataDto> newEntityMetadatas, ActionData actionData) throws DocumentSccException {
		String oldRevision = null;

		if (oldArtifact != null && oldArtifact.getAdditionalInfo() != null) {
			oldRevision = oldArtifact.getAdditionalInfo().getRevision();
		}

		final boolean versioning = isVersioningEnabled(artifact);
		if (!versioning) {
			if (artifact.getAdditionalInfo() == null) {
				artifact.setAdditionalInfo(new ArtifactAdditionalInfoDto());
			}
			// Without versioning only one history entry is kept, and no history entries are
			// written below.
			artifact.getAdditionalInfo().setKeptHistoryEntries(new Integer(1));
		}

		if (actionData != null && (actionData.getInput() != null || actionData.getData() != null)) {
			documentScc.checkin(artifact, actionData);
		}

		String newRevision = null;
		if (artifact.getAdditionalInfo() != null) {
			newRevision = artifact.getAdditionalInfo().getRevision();
		}

		if (versioning) {
			if (!StringUtils.equals(oldRevision, newRevision)) {
				// Operation 1 is used when there was no previous revision, 3 for a new revision; a
				// save without a content change is recorded as 5, with a comment that lists the
				// changed properties.
				final int operation_id = StringUtils.isBlank(oldRevision) ? 1 : 3;
				addHistoryEntry(originator, artifact, actionData, newRevision, operation_id);
			} else if (oldArtifact != null) {
				if (actionData == null) {
					actionData = new ActionData(null, null, null);
				}

				final String comment = generateHistoryCommentByArtifactModifications(artifact, oldArtifact, newEntityMetadatas, oldEntityMetadatas);
				actionData.setComment(comment);
				addHistoryEntry(originator, artifact, actionData, newRevision, 5);
			}
		}

		final boolean newlyCreated = (oldRevision == null);
		final boolean contentUpdated = !StringUtils.equals(oldRevision, newRevision);
		// A new revision of an existing artifact resets its approval state; the first upload does
		// not.
		if (!newlyCreated && contentUpdated) {
			artifactApprovalManager.resetApprovalStateByArtifact(originator, artifact);
		}
		return contentUpdated;
	}

	/**
	 * Generates comment text by artifact modifications.
	 */
	protected String generateHistoryCommentByArtifactModifications(ArtifactDto artifact, ArtifactDto oldArtifact,
			final List<EntityMetadataDto> newEntityMetadatas, final List<EntityMetadataDto> oldEntityMetadatas) {
		final List<EntityPropertyDifference> modifications = new ArrayList<EntityPropertyDifference>();
		modifications.addAll(ArtifactDiffGenerator.diff(artifact, oldArtifact));
		modifications.addAll(EntityMetadataDiffGenerator.diff(newEntityMetadatas, oldEntityMetadatas));

		String comment = !modifications.isEmpty() ? "Modifications:\n" : "";
		for (final EntityPropertyDifference modification : modifications) {
			log.debug("Property modification, property <" + modification.getPropertyName() + "> from <" + modification.getOldValue() + "> to <"
					+ modification.getNewValue() + ">");
			if (StringUtils.isBlank(modification.getOldValue())) {
				comment += "* Property __" + modification.getPropertyName() + "__ is set to __" + modification.getNewValue() + "__.\n";
			} else if (StringUtils.isBlank(modification.getNewValue())) {
				comment += "* Property __" + modification.getPropertyName() + "__ is changed from __" + modification.getOldValue()
						+ "__ to blank.\n";
			} else {
				comment += "* Property __" + modification.getPropertyName() + "__ is changed from __" + modification.getOldValue() + "__ to __"
						+ modification.getNewValue() + "__.\n";
			}
		}

		return comment;
	}

	/**
	 * Checks if the user has the necessary permission to create/edit this artifact
	 * Public, so that plugins can call it
	 */
	public void checkWritePermission(final UserDto originator, final ArtifactDto artifact) throws AccessRightsException {

		if (artifact == null) {
			final String msg = "User '" + originator + "' is not authorized to edit document: " + artifact;
			log.warn(msg);
			throw new AccessRightsException(msg);
		}

		// Existing artifacts are checked on their writable flag; new ones on the parent artifact,
		// or on the project's add permission, or on the global add permission.
		if (artifact.isExists()) { // exists, test permission set
			if (!artifact.isWritable()) {
				final String msg = "User '" + originator + "' is not authorized to edit document: " + artifact;
				log.warn(msg);
				throw new AccessRightsException(msg);
			}
		} else { // setting parent
			if (artifact.getParent() != null && artifact.getParent().getId() != null) {
				final ArtifactDto parent = (ArtifactDto) artifactDao.findById(originator, artifact.getParent().getId());
				if (parent == null || !parent.isWritable()) {
					final String msg = "User '" + originator + "' is not authorized to add children to : "
							+ (parent != null ? parent : artifact.getParent());
					log.warn(msg);
					throw new AccessRightsException(msg);
				}
			} else {
				GroupDto parent = null;
				PermissionDto permission = null;
				if (artifact.getProject() != null && artifact.getProject().getId() != null) {
					parent = new GroupDto();
					parent.setTypeId(PROJECT);
					parent.setObjectId(artifact.getProject().getId());
					parent.setProjectId(artifact.getProject().getId());
					permission = ADD_PERMISSION;
				} else {
					// A user may create their own personal wiki page (type 8) with no global
					// permission while they have no wiki homepage yet.
					if (artifact.getTypeId() != null && artifact.getTypeId().intValue() == 8 && originator.equals(artifact.getOwner())
							&& originator.getWikiHomepageId() == null) {
						// skip check in this case, it's allowed to create personal wiki pages in user's home page
						// if wiki is not defined yet 
						return;
					}
					parent = GroupDto.ACCOUNT_GROUP;
					permission = Acl.findPermission("document_add_global");
				}
				if (!Acl.hasUserPermission(originator, permission, parent)) {
					final String msg = "User '" + originator + "' is not authorized to add/edit documents in group-id: " + parent.getId();
					log.warn(msg);
					throw new AccessRightsException(msg);
				}
			}
		}
	}

	/**
	 * Inherits or sets permissions. Assumes existing artifact.
	 */
	public void setupPermissions(final ArtifactDto artifact, GroupDto group) {
		if (artifact != null && artifact.getId() != null) {
			final Integer projectId = artifact.getProject() != null ? artifact.getProject().getId() : null;
			final Integer parentId = artifact.getParent() != null ? artifact.getParent().getId() : null;
			GroupDto source = new GroupDto();

			if (group == null || group.getId() == null || group.getObjectId() == null || !artifact.getId().equals(group.getObjectId())) {
				group = new GroupDto();
				group.setTypeId(ARTIFACT);
				group.setObjectId(artifact.getId());
			}

			// Permissions are taken from the parent artifact if there is one, otherwise mapped
			// from the project (view→read, add→write; reports use tracker_report for read);
			// project-less user pages (type 8) get none.
			if (parentId != null) {
				source.setTypeId(ARTIFACT);
				source.setObjectId(parentId);
				groupRolePermissionDao.copy(source, group, null);
			} else if (projectId != null) {
				source.setTypeId(PROJECT);
				source.setObjectId(projectId);
				if (artifact.isA(5)) {
					PermissionDto VIEW_REPORTS_PERMISSION = Acl.findPermission("tracker_report");
					groupRolePermissionDao.copy(source, group, 
							Arrays.asList(new PermissionDto[] {VIEW_REPORTS_PERMISSION, ADD_PERMISSION}),
							Arrays.asList(
									new PermissionMapping[] {
											new PermissionMapping(VIEW_REPORTS_PERMISSION, READ_PERMISSION),
											new PermissionMapping(ADD_PERMISSION, WRITE_PERMISSION)
									}
							)
					);
				} 
				else groupRolePermissionDao.copy(source, group, ViewAdd, ProjectMapping);
			} else if (!artifact.isA(8)) {
				source = GroupDto.ACCOUNT_GROUP;
				groupRolePermissionDao.init(source, group, ReadWrite);
			}
		}
	}

	/**
	 * Creates the permission group of a new artifact and sets up its permissions.
	 */
	private void initializePermissions(final ArtifactDto artifact) {
		GroupDto group = groupDao.findByTypeAndObjectId(ARTIFACT, artifact.getId());
		if (group == null) {
			final Integer projectId = artifact.getProject() != null ? artifact.getProject().getId() : null;
			group = Acl.createGroup(projectId, 5, artifact.getId(), null);
			setupPermissions(artifact, group);
		} else {
			log.warn("Document group (" + group.getId() + ") already exists");
		}
	}

	/**
	 * Copies permissions from the source to target artifacts.
	 */
	public void copyPermissions(final Map<ArtifactDto,ArtifactDto> mappings) {
		if ((mappings != null) && !mappings.isEmpty()) {
			final Map<Integer,Map<RoleDto,List<PermissionDto>>> sourcePerms = getRolePermissions(mappings.keySet());
			final Map<Integer,Map<Object,RoleDto>> roleMaps = new HashMap<Integer,Map<Object,RoleDto>>(4);

			for (final Map.Entry<ArtifactDto,ArtifactDto> mapping : mappings.entrySet()) {
				final ArtifactDto source = mapping.getKey();
				final ArtifactDto target = mapping.getValue();
				final Map<RoleDto,List<PermissionDto>> perms = sourcePerms.get(source.getId());
				final Integer srcPrj = source.getProject() != null ? source.getProject().getId() : null;

				if (target != null && perms != null) {
					final Integer newPrj = target.getProject() != null ? target.getProject().getId() : null;

					for (final Map.Entry<RoleDto,List<PermissionDto>> entry : perms.entrySet()) {
						RoleDto role = entry.getKey();
						final List<PermissionDto> perm = entry.getValue();

						// Roles are mapped only across projects; the != check first handles both
						// being null. Role maps are cached per source project, so all mappings are
						// expected to share one target project.
						if ((newPrj != srcPrj) && ((newPrj == null) || !newPrj.equals(srcPrj))) {
							final Integer key = srcPrj != null ? srcPrj : NO_PROJ_ID;
							Map<Object,RoleDto> roleMap = roleMaps.get(key);
							if (roleMap == null) {
								roleMaps.put(key, roleMap = Acl.resolveRolesToMap(srcPrj, newPrj));
							}
							// A role with no equivalent in the target project maps to null and its
							// permissions are dropped.
							role = roleMap.get(role);
						}
						if (role != null) {
							setPermissions(target, role, perm, false /* recursive */);
						}
					}
				}
			}
		}
	}

	/**
	 * Maps all subscriptions of the list of artifacts to the given project.
	 */
	protected void mapSubscriptions(final Collection<?> artifacts, final ProjectDto project) {
		final Map<Integer,List<ArtifactNotificationConfigDto>> notifications = artifactDao.findArtifactNotificationConfig(artifacts, null, null);

		if ((notifications != null) && !notifications.isEmpty()) {
			final Set<UserDto> userSet = project != null ? Acl.findUsersByGroupAndRoles(new GroupDto(project.getGroupId(), 2, project.getId()), null, false) : Collections.<UserDto>emptySet();
			final RoleMapper roleMapper = project != null ? new RoleMapper(project.getId()) : null;
			final List<ArtifactNotificationConfigDto> subscriptions = new ArrayList<ArtifactNotificationConfigDto>();

			for (final Map.Entry<Integer,List<ArtifactNotificationConfigDto>> artifact : notifications.entrySet()) {
				for (final ArtifactNotificationConfigDto subscription : artifact.getValue()) {
					// Role subscriptions are cleared at the old role, then re-added under the
					// mapped role if there is one; user subscriptions are kept, but their
					// notifications are switched off for users who are not in the target project.
					if (subscription.getRole() != null) {
						final ArtifactNotificationConfigDto obsolete = new ArtifactNotificationConfigDto();
						obsolete.setArtifact(subscription.getArtifact());
						obsolete.setRole(subscription.getRole());
						subscriptions.add(obsolete);

				    	if (roleMapper != null) {
				    		final RoleDto mappedRole = roleMapper.getRole(subscription.getRole());
				    		if (mappedRole != null) {
				    			subscription.setRole(mappedRole);
				    			subscriptions.add(subscription);
				    		}
				    	}
				    } else {
				    	if (!userSet.contains(subscription.getUser())) {
				    		subscription.setReadNotification(null);
				    		subscription.setWriteNotification(null);
				    	}
				    	subscriptions.add(subscription);
				    }
				}
			}
			artifactDao.setNotificationConfig(subscriptions);
		}
	}

	/**
	 * Changes the current permissions of the artifact to given role.
	 * @param artifact the modifying {@link ArtifactDto artifact}
	 * @param role the {@link RoleDto role} of the change
	 * @param permissions the assigned {@link PermissionDto permission}s to the artifact based on the role
	 * @param recursive whether {@code true} means sets given permissions to descendants of the artifact else leaves as is
	 */
	public void setPermissions(final ArtifactDto artifact, final RoleDto role, final List<PermissionDto> permissions, final boolean recursive) {
		if ((artifact != null) && (role != null) && (role.getId() != null)) {
			List<ArtifactDto> artifacts = PersistenceUtils.createSingleItemList(artifact);
			if (recursive) {
				artifacts = artifactDao.findAllRecursively(artifacts);
			}
			final List<GroupDto> groups = groupDao.findByTypeAndObjectId(ARTIFACT, artifacts);
			groupRolePermissionDao.update(groups, PersistenceUtils.createSingleItemList(role), permissions);
		}
	}

	/**
	 * Sets all permissions to artifacts from a set of permission maps.
	 * @param artifacts the changing {@link ArtifactDto artifact}s
	 * @param permissions the list of sets of permissions of a target role to set
	 */
	public void setPermissions(final List<? extends ArtifactDto> artifacts, final Map<String,List<PermissionDto>> permissions) {
		setPermissions(artifacts, permissions, false /* recursive */);
	}

	/**
     * Sets all permissions to artifacts from a set of permission maps.
     * @param artifacts the changing {@link ArtifactDto artifact}s
     * @param permissions the list of sets of permissions of a target role to set
	 * @param recursive whether {@code true} means sets given permissions to descendants of the artifacts else leaves as is
     */
    public void setPermissions(final List<? extends ArtifactDto> artifacts, final Map<String,List<PermissionDto>> permissions,
    		final boolean recursive) {

		final List<? extends ArtifactDto> artifactsToProcess;
		if (recursive) {
			artifactsToProcess = artifactDao.findAllRecursively(artifacts);
		} else {
			artifactsToProcess = artifacts;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Change artifact permissions. Artifacts: " + artifactsToProcess + " Permissions: " + permissions);
		}

		transactionSupport.doInTransaction(new TransactionCallback() {
			public Object doInTransaction(final SqlMapClient sqlMap, final TransactionStatus transactionStatus) throws Exception {
				final List<GroupDto> groups = groupDao.findByTypeAndObjectId(ARTIFACT, artifactsToProcess);
				// All existing permissions of the groups are removed before the new ones are set,
				// so roles not in the map lose their access.
				Acl.removeGroupPermissions(groups);

				for (final Map.Entry<String,List<PermissionDto>> entry : permissions.entrySet()) {
					// Map keys must be numeric role ids; any other key throws
					// NumberFormatException and rolls back the transaction.
					final RoleDto role = Acl.findRole(Integer.parseInt(entry.getKey()));
					if (role != null) {
						Acl.setGroupRolePermission(groups, PersistenceUtils.createSingleItemList(role), entry.getValue(), false /* replaceAll */);
					}
				}
				return null;
			}
		});
    }

	/**
	 * Finds the assigned permissions of the artifact.
	 * @return list of permissions not <code>null</code>
	 */
	public List<GroupRolePermissionDto> getRolePermissions(final RoleDto role, final ArtifactDto artifact) {
		List<GroupRolePermissionDto> result = Collections.emptyList();

		if ((role != null) && (artifact != null)) {
			final GroupDto group = new GroupDto();
			group.setTypeId(ARTIFACT);
			group.setObjectId(artifact.getId());
			result = Acl.getGroupRolePermissions(group, role);
		}
		return result;
	}

	/**
	 * Finds all {@link RoleDto roles} and their assigned {@link PermissionDto permission}
	 * for all {@link ArtifactDto artifacts}. Returns a map of {@link ArtifactDto#getId() identifiers} of artifacts
	 * to the permissions per role.
	 */
	public Map<Integer,Map<RoleDto,List<PermissionDto>>> getRolePermissions(final Collection<? extends ArtifactDto> artifacts) {
		final Map<GroupDto,Map<RoleDto,List<PermissionDto>>> groupPerms = Acl.getGroupRolePermissions(ARTIFACT, artifacts);
		Map<Integer,Map<RoleDto,List<PermissionDto>>> result = Collections.emptyMap();
		if (!(groupPerms.isEmpty())) {
			result = new HashMap<Integer,Map<RoleDto,List<PermissionDto>>>(groupPerms.size());
			for (final Map.Entry<GroupDto,Map<RoleDto,List<PermissionDto>>> groupPerm : groupPerms.entrySet()) {
				result.put(groupPerm.getKey().getObjectId(), groupPerm.getValue());
			}
		}
		return result;
	}

    /**
     * Adds a new entry to the history of the artifact. Nothing is done when the user or the artifact is <code>null</code>.
     * @param originator the {@link UserDto author} of the history entry
     * @param artifact the relevant {@link ArtifactDto artifact}
     * @param actionData the handler of the actual action (may be <code>null</code>)
     * @param revision the relevant revision (may be empty or <code>null</code>)
     * @param operation the id of the assigned operation
     */
    public void addHistoryEntry(final UserDto originator, final ArtifactDto artifact, final ActionData actionData, final String revision, final int operation) {

		if ((originator != null) && (artifact != null)) {
			final ArtifactHistoryEntryDto history = new ArtifactHistoryEntryDto();
			history.setUser(originator);
			history.setArtifact(artifact);
			if (actionData != null) {
				history.setComment(actionData.getComment());
				history.setCommentFormat(actionData.getCommentFormat());
			}
			history.setName(artifact.getName());
			history.setDescription(artifact.getDescription());
			history.setDescriptionFormat(artifact.getDescriptionFormat());
			history.setOperationId(new Integer(operation));
			history.setOwner(artifact.getOwner());
			history.setRevision(revision);
			if (artifact.getAdditionalInfo() != null) {
				history.setObjectLength(artifact.getAdditionalInfo().getObjectLength());
				history.setStatus(artifact.getAdditionalInfo().getStatus());
				history.setLockedByUser(artifact.getAdditionalInfo().getLockedBy());
			}
			artifactDao.createHistoryEntry(history);
    	}
    }

	/**
	 * Overwrites the temporary content of the document.
	 * @param originator the {@link UserDto user}
	 * @param document the document to be persisted in the meantime
	 * @param actionData the {@link ActionData action} of the (updating) operation
	 */
	public void uploadTemporary(final UserDto originator, final ArtifactDto document, final ActionData actionData) throws DocumentSccException, AccessRightsException {
		if (!userManager.isSystemAdministrator(originator)) {
			// Non-administrators check out first so that the current temp owner is loaded; only
			// the temp owner, or anyone while there is none, may overwrite.
			documentScc.checkoutTemp(originator, document);
			final UserDto owner = document.getAdditionalInfo().getTempOwner();
			if (owner != null && !originator.equals(owner)) {
				throw new AccessRightsException("User doesn't have access rights to upload temporary content.");
			}
		}
		documentScc.checkinTemp(originator, document, actionData);
	}

	/**
	 * Downloads the temporary content of the document.
	 * @param originator the {@link UserDto user}
	 * @param document relevant document
	 * @return {@code null} on failure otherwise a non-{@code null} array
	 */
	public byte[] downloadTemporary(final UserDto originator, final ArtifactDto document) throws AccessRightsException, DocumentSccException {
		final File file = documentScc.checkoutTemp(originator, document);
		if (!userManager.isSystemAdministrator(originator)) {
			final UserDto owner = document.getAdditionalInfo().getTempOwner();
			if (owner != null && !originator.equals(owner)) {
				throw new AccessRightsException("User doesn't have access rights to download temporary content.");
			}
		}
		if (file == null) return null;
	
		byte[] result = null;
		try {
			result = Common.readFileToByteArray(file);
		} catch (final Throwable ex) {
			log.error("Error reading file: " + file.getAbsolutePath() + " length: " + NumberFormat.getInstance().format(file.length()), ex);
		}
		return result;
	}

	/**
	 * Removes or publishes the temporary content.
	 * @param originator the {@link UserDto user}
	 * @param document the document to be persisted in the meantime
	 * @param actionData the {@link ActionData details} of the (publishing) operation
	 * @param publish whether {@code true} means publishing the temporary content as new version of the document, {@code false} means removing
	 */
	public void releaseTemporary(final UserDto originator, final ArtifactDto document, final ActionData actionData, final boolean publish) throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, ChangeVetoedException {
		documentScc.checkoutTemp(originator, document);
		if (!userManager.isSystemAdministrator(originator)) {
			final UserDto owner = document.getAdditionalInfo().getTempOwner();
			if (owner != null && !originator.equals(owner)) {
				throw new AccessRightsException("User doesn't have access rights to release temporary content.");
			}
		}
		if (publish) {
			// The "tempContent" flag makes update() publish the temporary content; any data
			// already in actionData is replaced, and actionData must not be null.
			actionData.setData(new HashMap<String,Object>());
			((Map<String,Object>) actionData.getData()).put("tempContent", Boolean.TRUE);
			update(originator, document, actionData);
		} else {
			documentScc.deleteTemp(originator, document);
		}
	}

    /**
	 * Returns a file with the content of the artifact.
	 */
	protected File getDocumentFile(final UserDto originator, final ArtifactDto document, final String revision) throws DocumentSccException {
		final File file = documentScc.checkout(originator, document, revision);
		log.debug("Opening <" + file.getAbsolutePath() + "> revision: <" + revision + ">");
		return file;
	}

	public String firePreArtifactOpened(final UserDto user, final String remoteAddress, final ArtifactDto artifact) {
		return eventMulticaster.fireEvent(ArtifactOpened, 0, user, remoteAddress, artifact);
	}

	public void firePostArtifactOpened(final UserDto user, final String remoteAddress, final ArtifactDto artifact) {
		eventMulticaster.fireEvent(ArtifactOpened, 1, user, remoteAddress, artifact);
	}
    
    //--- spring setter ---------------------------------------------------------------------------
    
	public void setArtifactHardLockManager(final ArtifactHardLockManager artifactHardLockManager) {
		this.artifactHardLockManager = artifactHardLockManager;
	}

	public void setArtifactDao(final ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public void setArtifactCommentDao(final ArtifactCommentDao artifactCommentDao) {
		this.artifactCommentDao = artifactCommentDao;
	}

	public void setArtifactApprovalManager(ArtifactApprovalManager	artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}

	public void setGroupDao(final GroupDao grpDao) {
		this.groupDao = grpDao;
	}

	public void setGroupRolePermissionDao(final GroupRolePermissionDao grpDao) {
		this.groupRolePermissionDao = grpDao;
	}

	public void setEventMulticaster(final EventMulticaster eventMulticaster) {
		this.eventMulticaster = eventMulticaster;
	}
	
	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}
	
    public void setUserManager(UserManager userManager) {
    	this.userManager = userManager;
    }    
    
    public void setEntityLabelManager(final EntityLabelManager entityLabelManager) {
        this.entityLabelManager = entityLabelManager;
    }

	public void setEntityMetadataManager(EntityMetadataManager entityMetadataManager) {
		this.entityMetadataManager = entityMetadataManager;
	}

	public void setIndexer(Indexer indexer) {
		this.indexer = indexer;
	}

	public void setLicenseCode(final LicenseCode license) {
		this.license = license;
	}

	public LicenseCode getLicenseCode() {		
		return this.license;
	}

	public void setEntityLabelDao(EntityLabelDao entityLabelDao) {
		this.entityLabelDao = entityLabelDao;
	}

	public void setTransactionSupport(TransactionSupport transactionSupport) {
		this.transactionSupport = transactionSupport;
	}
	
	/**
	 * Checks whether versioning is enabled for this artifact.
	 */
	public boolean isVersioningEnabled(final ArtifactDto artifact) {
		// Without a license everything is versioned; wiki pages are always versioned.
		return (license == null) || license.isEnabled("fileVersioning") || (artifact instanceof WikiPageDto);
	}

	/* Function to decide whether to allow a user to edit this version of the artifact: If a revision is already approved, it cannot be edited anymore
	 * 
	 * @param originator the user
	 * @param artifact
	 * @param revisionRequested the revision, may be null
	 * @return true if it's editable, false otherwise
	*/
	public boolean isArtifactVersionEditable(UserDto originator, ArtifactDto artifact, String revisionRequested) {
		if (artifact.isDirectory()) return false;  // directories can be only managed

		final ArtifactAdditionalInfoDto info = artifact.getAdditionalInfo();
		if (info == null) {
			log.error("Additional info is not availabe for " + artifact + " can't decide about approvals");
			return false;
		}

		if (info.getRevision() == null) {
			return true;
		}

		// Decide if the use is editing the latest (head) revision
		final String revisionViewed = revisionRequested != null ? revisionRequested : info.getDefaultViewableRevision();
		final boolean isViewingLatestVersion = info.getRevision().equals(revisionViewed);

		if (!isViewingLatestVersion) return false;  // User is editing not the latest revision

		if (!info.hasRevisionPendingApprovals()) return true; // no approval waiting for the document
		
		final ArtifactApprovalManager.ArtifactApprovalState artifactApprovalState = artifactApprovalManager.findArtifactApprovalState(originator, artifact);
		if (artifactApprovalState == ArtifactApprovalManager.ArtifactApprovalState.NOT_IN_WORKFLOW
		 || artifactApprovalState == ArtifactApprovalManager.ArtifactApprovalState.INACTIVE_IN_WORKFLOW
		 || artifactApprovalState == ArtifactApprovalManager.ArtifactApprovalState.REJECTED_IN_WORKFLOW) {
			return true;
		}

		final ArtifactApprovalHistoryEntryDto pendingApprovalHistoryEntry = artifactApprovalManager.findPendingApprovalStepByArtifact(originator, artifact.getId());
		if (pendingApprovalHistoryEntry == null) return true;     // no pending approval step
		
		if (pendingApprovalHistoryEntry.getStep().isInitialStep()) return true; // initial step is always editable
		
		// The last modifier may always edit; getLastModifiedBy must not be null here.
		if (originator.getId().equals(artifact.getLastModifiedBy().getId())) return true; // User was the modifier of this document, so it's editable anyway

		final boolean isRevisionEditable = artifactApprovalManager.canApproveWorkflow(originator, info.getApprovalWorkflow().getId());	// Version is editable if the user can approve the workflow of the document

		return isRevisionEditable;
	}

    /** Restore a previous revision content as the current revision content, that becomes the latest revision.
     * 
     * @param request the HttpServletRequest
     * @param artifact
     * @param revision the revision to restore
     * @throws AccessRightsException if the user has no right to modify the artifact
     * @throws ArtifactNameConflictException if the name of the artifact clashes in the scope
     * @throws DocumentSccException 
     * @throws IOException 
     * @throws ChangeVetoedException 
     */
	public void restoreRevisionContent(final UserDto originator, final ArtifactDto artifact, final String revision, final HttpServletRequest request)
				throws AccessRightsException, ArtifactNameConflictException, DocumentSccException, IOException, ChangeVetoedException {
		
		File oldRevisionContent = getDocumentFile(originator, artifact, revision);

		if (oldRevisionContent != null) {
		    if (!oldRevisionContent.isFile()) {
		        String msg = "File " + oldRevisionContent.getAbsolutePath() + " doesn't exist";
		        log.error(msg);
		        throw new IOException(msg);
		    }
		
			InputStream input = new FileInputStream(oldRevisionContent);
			ActionData actionData  = new ActionData("Restored from version " + revision, "W", input, request);
			
			try {
				update(originator, artifact, actionData);
			} catch (AccessRightsException ex) {
				log.error("Unable to check-in old revision", ex);
				throw ex;
			} finally {
				try { input.close(); } catch (final IOException ioex) {}
			}
	    }
	}   
}
