package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Directories;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.QualifiedNames;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.RoleMapper;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.ArtifactConstants;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.GenericCallback;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.util.io.IOUtils;
import org.springframework.transaction.TransactionStatus;

/**
 * Manager for the Artifacts (Wiki and file/directory management).
 */
public class ArtifactManager extends AbstractEntityManagerImpl {

	public static final Logger log = Logger.getLogger(ArtifactManager.class);

	/**
	 * List of attachment types.
	 */
	public static final List<Integer> ATTS = Collections.unmodifiableList(Arrays.asList(new Integer[] {13, 14}));

	/**
	 * The "type_id" of a directory (when the document is of type "File")
	 */
	public static final Integer DIR  = 2;

	/**
	 * The "type_id" of a direcly uploaded file (when the document is of type "File")
	 */
	public static final Integer FILE = 1;

	/**
	 * Options passed to download actions.
	 */
	public static enum DownloadOptions {
		/**
		 * The download operation will not create an entry in the document access log.
		 */
		NO_ACCESS_LOG,
		/**
		 * The download operation will not result in a notification.
		 */
		NO_NOTIFICATION
	}

	/**
	 * Information about the lock (soft-lock or hard-lock) on an artifact.
	 *
	 */
	public static class LockInfo {
		private Integer userId;
		private boolean expires;

		/**
		 * Constructs a new lock info from the given user id and expiry
		 * information.
		 *
		 * @param userId			the user of the lock.
		 * @param temporary	<tt>true</tt> for "soft" or temporary locks and
		 *								<tt>false</tt> for "hard" or permanent locks.
		 */
		public LockInfo(Integer userId, boolean temporary) {
			this.userId  = userId;
			this.expires = temporary;
		}

		/**
		 * Returns the user for the lock.
		 *
		 * @return the user for this lock.
		 */
		public Integer getUserId() {
			return userId;
		}

		/**
		 * Flag to specify if the lock is temporary or not;
		 *
		 * @return <tt>true</tt> for "soft" or temporary locks and
		 * 				 <tt>false</tt> for "hard" or permanent locks.
		 */
		public boolean isTemporary() {
			return expires;
		}
	}

	/**
	 * Event is fired when an Artifact is being created.
	 */
	public static final Event<ArtifactListener,BaseEvent<ArtifactDto,Void,Boolean>> Created = new Event<ArtifactListener,BaseEvent<ArtifactDto,Void,Boolean>>(ArtifactListener.class) {
		public void notify(ArtifactListener listener, BaseEvent<ArtifactDto,Void,Boolean> event) throws VetoException {
			listener.artifactCreated(event);
		}
	};

	/**
	 * Event is fired when an Artifact is being updated.
	 */
	public static final Event<ArtifactListener,BaseEvent<ArtifactDto,ArtifactDto,Boolean>> Updated = new Event<ArtifactListener,BaseEvent<ArtifactDto,ArtifactDto,Boolean>>(ArtifactListener.class) {
		public void notify(ArtifactListener listener, BaseEvent<ArtifactDto,ArtifactDto,Boolean> event) throws VetoException {
			listener.artifactUpdated(event);
		}
	};

	/**
	 * Event is fired when an Artifact is being deleted.
	 */
	public static final Event<ArtifactListener,BaseEvent<ArtifactDto,Void,Void>> Deleted = new Event<ArtifactListener,BaseEvent<ArtifactDto,Void,Void>>(ArtifactListener.class) {
		public void notify(ArtifactListener listener, BaseEvent<ArtifactDto,Void,Void> event) throws VetoException {
			listener.artifactDeleted(event);
		}
	};

	/**
	 * Event is fired when an Artifact is being opened.
	 */
	public static final Event<ArtifactListener,BaseEvent<ArtifactDto,Void,Void>> Opened = new Event<ArtifactListener,BaseEvent<ArtifactDto,Void,Void>>(ArtifactListener.class) {
		public void notify(ArtifactListener listener, BaseEvent<ArtifactDto,Void,Void> event) throws VetoException {
			listener.artifactOpened(event);
		}
	};

	/**
	 * Event is fired when an Artifact approval.
	 */
	public static final Event<ArtifactListener,BaseEvent<ArtifactApprovalHistoryEntryDto,Void,Void>> Approved = new Event<ArtifactListener,BaseEvent<ArtifactApprovalHistoryEntryDto,Void,Void>>(ArtifactListener.class) {
		public void notify(ArtifactListener listener, BaseEvent<ArtifactApprovalHistoryEntryDto,Void,Void> event) throws VetoException {
			listener.artifactApproved(event);
		}
	};

	/**
	 * This is a helper object used to perform an action without triggering
	 * side effects like adding an audit log entry when opening a file
	 */
	public static final ActionData SILENTLY = new ActionData(null);

	static {
		SILENTLY.setData(EnumSet.of(DownloadOptions.NO_ACCESS_LOG, DownloadOptions.NO_NOTIFICATION));
	}

	private static final ArtifactManager instance = new ArtifactManager();

	private Cache artifactSoftLocks;
	private ArtifactDao artifactDao;
	private ArtifactApprovalManager artifactApprovalManager;
	private GroupDao groupDao;
	private GroupRolePermissionDao groupRolePermissionDao;
	private ProjectDao projectDao;
	private UserManager userManager;
	private EntityLabelDao entityLabelDao;
	private EntityReferenceDao entityReferenceDao;
	private DocumentScc documentScc;

	protected ArtifactManager() {
	}

	public static ArtifactManager getInstance() {
		return instance;
	}

	/**
	 * Returns a copy of the given name that is safe to be used as a file name.
	 *
	 * @param name			any name of a Document.
	 *
	 * @return a copy of the original name with all back-slash ('\') and forward
	 *				 slash ('/') characters replaced with dashes ('-').
	 */
	public static String normalizedName(String name) {
		return StringUtils.replaceChars(name, "/\\", "--");
	}

	/**
	 * Check whether the user can edit the revision of the artifact
	 *
	 * @param user
	 * 			the current user
	 * @param revision
	 * 			the artifact revision
	 * @return true if the revision of the artifact is editable
	 */
	public boolean isArtifactVersionEditable(final UserDto user, final ArtifactRevision<?> revision) {
		if (revision == null || revision.getId() == null || revision.getBaseline() != null) {
			return false;
		}
		final Integer version = revision.getVersion() != null ? revision.getVersion() : 
			revision.getDto() != null ? ((ArtifactDto) revision.getDto()).getVersion() : null;
		
		// A baseline (type 12) that has a generic reference and is at head is checked as the head
		// version, not by the stored version number.
		if (revision.getDto() != null && ((ArtifactDto) revision.getDto()).isA(12) && ((ArtifactDto) revision.getDto()).getGenericReferenceId() != null && ((ArtifactDto) revision.getDto()).getHeadRevision() == VersionedReferableDto.HEAD_VERSION) {
			return isArtifactVersionEditable(user, revision.getId(), VersionedReferableDto.HEAD_VERSION);
		}

		return isArtifactVersionEditable(user, revision.getId(), version);
	}

	/**
	 * Check whether the user can edit Artifact with given id and revision
	 *
	 * @param user
	 *          The user whose permissions need to be checked
	 * @param artifactId
	 *          The artifact id
	 * @param revision
	 *          The document revision
	 * @return true if the artifact is editable
	 */
	public boolean isArtifactVersionEditable(final UserDto user, final Integer artifactId, final Integer revision) {
		final ArtifactDto artifact = artifactDao.findById(user, artifactId);
		// Only the head revision can be edited. A revision that is neither HEAD_VERSION nor the
		// current head number is refused, as is an artifact locked by another user.
		if (artifact == null || !artifact.isWritable() || isLockedByAnotherUser(user, artifactId) || !(revision == VersionedReferableDto.HEAD_VERSION || IdentifiableDto.compareInteger(artifact.getHeadRevision(), revision) == 0)) {
			return false;
		}

		if (!artifactApprovalManager.isArtifactEditableInApproval(user, artifact, revision)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns true if user is allowed to remove or edit the specified document's comment
	 *
	 * @param request the current request, used for the role check
	 * @param user the current user
	 * @param artifactComment the comment to check
	 * @return true if the user owns the comment or is project admin
	 */
	public boolean isArtifactCommentEditable(final HttpServletRequest request, final UserDto user, final ArtifactDto artifactComment) {
		if (artifactComment.getOwner().equals(user)) {
			return true;
		}
		if (Acl.isUserInRole(user, "project_admin", request)) {
			return true;
		}

		return false;
	}

	/**
	 * Creates a new Artifact.
	 *
	 * @param user								current user
	 * @param artifact						the new Artifact to store in DB
	 * @param content        			file content
	 * @param request							servlet request object. might be null
	 *
	 * @throws AccessRightsException	if the user does not has rights to create
	 * 																an Artifact
	 */
	public void create(UserDto user, ArtifactDto artifact, BinaryStreamDto content, HttpServletRequest request)
		throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		// Only a system administrator may create an artifact for another owner. Everyone else
		// always becomes the owner.
		if ((artifact.getOwner() == null || artifact.getOwner().getId() == null) || !userManager.isSystemAdministrator(user)) {
			artifact.setOwner(user);
		}

		update(user, artifact, content, request, true);
	}

	/**
	 * Updates the specified Artifact.
	 *
	 * @param user								current user
	 * @param artifact						the document/folder/memo to be updated
	 * @param content        			file content
	 * @param request							servlet request object. might be null
	 *
	 * @throws AccessRightsException	if the user has no rights to modifying an
	 * 																Artifact
	 */
	public void update(UserDto user, ArtifactDto artifact, BinaryStreamDto content, HttpServletRequest request)
																																	throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		update(user, artifact, content, request, true);
	}

	/**
	 * Updates the specified Artifact.
	 *
	 * @param user								current user
	 * @param artifact						the document/folder/memo to be updated
	 * @param content        			file content
	 * @param request							servlet request object. might be null
	 * @param fireEvents					indicates that events must be fired
	 *
	 * @throws AccessRightsException	if the user has no rights to modifying an
	 * 																Artifact
	 */
	public void update(UserDto user, ArtifactDto artifact, BinaryStreamDto content, HttpServletRequest request, boolean fireEvents)
																																	throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		if (!validate(user, artifact)) {
			log.warn("Ignoring update() by anonymous user");
			return;
		}
		if (artifact instanceof ReadOnlyDto) {
			throw new IllegalArgumentException("Cannot update read-only artifact " + artifact);
		}

		artifact.setName(normalizedName(artifact.getName()));

		final boolean artifactNewlyCreated = artifact.getId() == null;
		// Looks the artifact up by id, or by project, scope and name, in any deleted state, so
		// that a new item with an existing name can be matched.
		ArtifactDto oldArtifact            = findByExample(user, artifact, null);
		if (artifact.getId() != null && oldArtifact == null) {
		  throw new IllegalArgumentException("Artifact with id: " + artifact.getId() + " not found");
		}

		if (artifact.getId() == null) {
			// Artifacts without an id, other than types 13 and 15, take over an existing live
			// artifact with the same name. The id and identity fields come from the match, and
			// empty text fields fall back to the stored values.
			if (!(artifact.isA(13) || artifact.isA(15))) {
				if (oldArtifact != null && !oldArtifact.isDeleted()) {
					artifact.setId(oldArtifact.getId());
					artifact.setTypeId(oldArtifact.getTypeId());
					artifact.setProject(oldArtifact.getProject());
					artifact.setParent(oldArtifact.getParent());
					artifact.setOwner(oldArtifact.getOwner());
					artifact.setCreatedAt(oldArtifact.getCreatedAt());
					artifact.setVersion(oldArtifact.getVersion());
					artifact.setName(StringUtils.defaultIfEmpty(artifact.getName(), oldArtifact.getName()));
					artifact.setDescription(StringUtils.defaultIfEmpty(artifact.getDescription(), oldArtifact.getDescription()));
					artifact.setDescriptionFormat(StringUtils.defaultIfEmpty(artifact.getDescriptionFormat(), oldArtifact.getDescriptionFormat()));
					artifact.setComment(StringUtils.defaultIfEmpty(artifact.getComment(), oldArtifact.getComment()));
					artifact.setMimeType(StringUtils.defaultIfEmpty(artifact.getMimeType(), oldArtifact.getMimeType()));
					if (artifact.getStatus() == null || artifact.getStatus().getId() == null) {
						artifact.setStatus(oldArtifact.getStatus());
					}
					if (artifact.getGenericReferenceId() == null) {
						artifact.setGenericReferenceId(oldArtifact.getGenericReferenceId());
					}
					if (artifact.getFileSize() == null) {
						artifact.setFileSize(oldArtifact.getFileSize());
					}
					artifact.setReadable(oldArtifact.isReadable());
					artifact.setWritable(oldArtifact.isWritable());
				} else if (artifact.getParent() != null || StringUtils.isNotBlank(artifact.getScopeName())) {
					Integer parentId = (artifact.getParent() != null ? artifact.getParent().getId() : null);
					if (parentId == null) {
						DirectoryDto parent = artifactDao.resolve(artifact.getProject() != null ? artifact.getProject().getId() : null, StringUtils.trimToNull(artifact.getScopeName()));
						if (parent != null) {
							parentId = parent.getId();
						}
					}
					// check that the parent folder exists
					ArtifactDto parent = artifactDao.findById(parentId);

					if (parent == null) {
						throw new IllegalArgumentException("Invalid parent");
					}
					artifact.setParent(parent);
				}
			}
		} else if (!isArtifactVersionEditable(user, artifact.getId(), artifact.getVersion())) {
			// Gives a lock-specific message when the update is refused because another user holds
			// a lock.
			if (isLockedByAnotherUser(user, artifact.getId())) {
				UserDto locker = getLocker(user, artifact.getId());
				throw new AccessRightsException(getText(request, "document.lockedBy.info", "{0} currently locked by {1}", artifact.getPath(), locker.getName()));
			} else {
				throw new AccessRightsException(artifact.toString());
			}
		} else {
			ArtifactDto parent = artifact.getParent();
			if (parent != null && parent.getId() != null) {
				// reload the parent and take over its project
				parent = artifactDao.findById(parent.getId());
				artifact.setProject(parent.getProject());
				artifact.setParent(parent);
			}
		}

		// The name check runs only for new or renamed artifacts, so saving a page under its
		// unchanged name does not conflict with itself.
		boolean artifactRenamed = oldArtifact != null && !StringUtils.equals(artifact.getName(), oldArtifact.getName());
		if (artifactNewlyCreated || artifactRenamed) {
			validateArtifactName(user, artifact);
		}

		if (oldArtifact != null && artifact instanceof WikiPageDto && ((WikiPageDto) artifact).isUserPage()) {
			// User pages cannot be re-assigned
			artifact.setOwner(oldArtifact.getOwner());
		}

		CodeBeamerWikiContext wikiContext = null;
		if (StringUtils.isNotBlank(artifact.getDescription()) && wikiMarkupProcessor.isWikiFormat(artifact.getDescriptionFormat())) {
			wikiContext = new CodeBeamerWikiContext(request, artifact.getProject(), artifact, user);
			artifact.setDescription(wikiMarkupProcessor.processBeforeSaving(request, artifact.getDescription(), wikiContext));
		}

		if (artifact.getId() == null) {
			checkDestination(user, artifact);
			// remove a previously deleted artifact with the same name before creating the new one
			if (oldArtifact != null && oldArtifact.isDeleted()) {
				delete(user, oldArtifact, request, false);
			}

			createNew(user, artifact, content, request, fireEvents);
		} else {
			// No update is written when Common.isProxyTransaction() is true.
			if (!Common.isProxyTransaction()) {
				updateExisting(user, artifact, oldArtifact, content, request, fireEvents);
			}
		}

		if (wikiContext != null) {
			// Runs after saving because a new artifact has an id only from this point.
			wikiMarkupProcessor.processAfterSaving(request, 80, artifact.getDescription(), wikiContext);
		}
	}


	/**
	 * Remove the given Artifacts, their descendants and all of their Attachments from
	 * the Store.
	 *
	 * <p>
	 * <b>NOTE:</b> The caller must have edit rights to only to the selected
	 * Artifacts; the Attachments will be removed as they are always dependent
	 * from their "containing" Artifacts. The Descendants however must be
	 * writable (same rights as the selected objects).
	 *
	 * @param user	the user whose permissions define what the nodes
	 *						 can be accessed.
	 * @param ids		 the ids of Artifact to delete. The descendants are
	 *						 computed and deleted automatically.
	 * @param request servlet request object. might be null
	 *
	 * @return the list of the removed Artifacts. Note that this is only for the selected
	 * Artifacts and not for their (recursive) children.
	 *
	 * @throws IllegalArgumentException
	 * 				<tt>user</tt> is <tt>null</tt>, has no ID or is otherwise
	 * 				different from the current user. This implies that the
	 * 				<tt>nodes</tt> must be from the tree for which the current user
	 * 				had rights in the first place.
	 * @throws IllegalArgumentException
	 * 				One of the selected objects was not read by the user.
	 * @throws AccessRightsException	if the user has no rights to delete the
	 * 				selected nodes, their Attachments or their descendents.
	 */
	public List<ArtifactDto> remove(UserDto user, Collection<?> ids, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		List<ArtifactDto> nodes = findById(user, ids);
		delete(user, nodes, request, false, true);
		return nodes;
	}


	/**
	 * Find all removed Artifacts in a Project.
	 *
	 * <p>
	 * <b>NOTE:</b> All removed Artifacts defined or inherited in the given
	 * Project, that are readable by the given User.
	 *
	 * @param user				the user whose permissions define what the nodes
	 *										can be accessed.
	 * @param projectId	the ID of the Project for which all removed
	 *										Artifacts must be returned.
	 *
	 * @return the list of removed "root" Artifacts.
	 */
	public List<ArtifactDto> findAllRemoved(UserDto user, Integer projectId) {
		return artifactDao.findAllRemoved(user, projectId, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE);
	}

	/**
	 * Find all Removed Artifacts in the given Project, with pagination.
	 *
	 * <p>
	 * <b>NOTE:</b> if the given page is NULL a default first page is used.
	 *
	 * @param user				the user whose permissions define what the nodes
	 *										an be accessed.
	 * @param projectId	the ID of the Project in which to search for
	 *										Artifacts.
	 * @param onlyTypes 		the array of types to select. If <tt>null</tt>
	 *												  then all types are considered.
	 * @param excludeNames specifies the names to be excluded from the
	 *										 result (e.g for hidden directories).
	 * @param list					the desired page.
	 *
	 * @return the list of "removed" Artifacts.
	 */
	public PaginatedDtoList<ArtifactDto> findRemoved(UserDto user, Integer projectId, List<Integer> onlyTypes, List<String> excludeNames, PaginatedDtoList<?> list) {
		Criteria criteria = new Criteria();

		if (onlyTypes != null && !onlyTypes.isEmpty()) {
			criteria.add(Restrictions.in("OBJ.type_id", onlyTypes));
		}
		if (excludeNames != null && excludeNames.size() > 0) {
			criteria.addDisjunction(Arrays.asList(
				Restrictions.isNull("REV.name"),
				Restrictions.isNotIn("REV.name", excludeNames)
			));
		}
		criteria.add(Restrictions.eq("OBJ.deleted", 1));

		if (list == null) {
			list = new PaginatedDtoList<ArtifactDto>(1, 25, Collections.EMPTY_LIST, 0);
		}
		if (list.getSortCriterion() == null) {
			list.setSortCriterion("path");
		}

		return artifactDao.findByCriteria(user, projectId, criteria, list);
	}

	/**
	 * Restore the removed Artifacts which are specified by their IDs.
	 *
	 * <p>
	 * <b>NOTE:</b> Only documents which are REMOVED and WRITABLE by the user
	 * will be restored and indexed
	 *
	 * @param user				the user whose permissions define what the nodes
	 *										can be restored.
	 * @param artifactIds 	the IDs of Artifact to restore.
	 * @param request			servlet request object. might be null.
	 */
	public void restore(final UserDto user, Collection<?> artifactIds, HttpServletRequest request) {
		if (user == null || user.getId() == null) {
			throw new IllegalArgumentException("Unknown user cannot restore documents");
		}

		List<ArtifactDto> artifacts = artifactDao.findRemovedById(user, artifactIds);

		CollectionUtils.filter(artifacts, new Predicate() {
			public boolean evaluate(Object object) {
				ArtifactDto artifact = (ArtifactDto)object;
				return artifact.isDeleted() && artifact.isWritable();
			}
		});

		if (!artifactDao.restore(user, artifacts).isEmpty()) {
			indexer.indexArtifacts(ArtifactDto.class);
		}
	}

	/**
	 * Delete the specified Artifact.
	 *
	 * @param user		current user
	 * @param id			Id of the node to delete. The Attachments of the selected Artifact will be
	 *								removed as well. The descendants will be computed by the DAO.
	 * @param request	servlet request object. might be null
	 *
	 * @throws IllegalArgumentException
	 * <tt>user</tt> is <tt>null</tt>, has no ID or is otherwise
	 * different from the current user. This implies that the
	 * <tt>nodes</tt> must be from the tree for which the current user
	 * had rights in the first place.
	 * @throws IllegalArgumentException
	 * One of the selected objects was not read by the user.
	 * @throws AccessRightsException	if the user has no rights to delete the
	 *								selected nodes, their Attachments or their descendents.
	 */
	public void delete(UserDto user, Integer id, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		delete(user, findById(user, id), request, true);
	}

	/**
	 * Delete the specified Artifact.
	 *
	 * @param user		current user
	 * @param ids			ids of the nodes to delete or collection of IDs (can contain
	 *								Integers or Dtos). The Attachments of the selected Artifacts will be
	 *								removed as well. The descendants will be computed by the DAO.
	 * @param request	servlet request object. might be null
	 *
	 * @throws IllegalArgumentException
	 * <tt>user</tt> is <tt>null</tt>, has no ID or is otherwise
	 * different from the current user. This implies that the
	 * <tt>nodes</tt> must be from the tree for which the current user
	 * had rights in the first place.
	 * @throws IllegalArgumentException
	 * One of the selected objects was not read by the user.
	 * @throws AccessRightsException	if the user has no rights to delete the
	 *								selected nodes, their Attachments or their descendents.
	 */
	public void delete(UserDto user, final Collection<?> ids, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		delete(user, findById(user, ids), request, true, true);
	}

	/**
	 * Irreversibly delete the specified Artifact.
	 *
	 * @param user		current user
	 * @param node		the nodes to delete. The Attachments of the selected Artifact
	 *								will be removed as well. The descendants will be computed by the DAO.
	 * @param request	servlet request object. might be null
	 * @param fireEvents	indicates that events must be fired or not
	 *
	 * @throws IllegalArgumentException
	 * <tt>user</tt> is <tt>null</tt>, has no ID or is otherwise
	 * different from the current user. This implies that the
	 * <tt>nodes</tt> must be from the tree for which the current user
	 * had rights in the first place.
	 * @throws IllegalArgumentException
	 * One of the selected objects was not read by the user.
	 * @throws AccessRightsException	if the user has no rights to delete the
	 *								selected nodes, their Attachments or their descendents.
	 */
	protected void delete(UserDto user, ArtifactDto nodes, HttpServletRequest request, boolean fireEvents) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		delete(user, PersistenceUtils.createSingleItemList(nodes), request, true, fireEvents);
	}

	/**
	 * Delete the specified Artifacts.
	 *
	 * @param user				current user
	 * @param nodes				the Artifacts to delete. The Attachments of the selected Artifacts
	 *						 		will be removed as well. The descendants will be computed by the DAO.
	 * @param request			servlet request object. might be null
	 * @param irreversibly	if <tt>true</tt> the Artifacts will be deleted from DB. If
	 *						 		<tt>false</tt> the Artifacts will only be marked as removed.
	 * @param fireEvents	indicates that events must be fired or not
	 *
	 * @throws IllegalArgumentException
	 * 				<tt>user</tt> is <tt>null</tt>, has no ID or is otherwise
	 * 				different from the current user. This implies that the
	 * 				<tt>nodes</tt> must be from the tree for which the current user
	 * 				had rights in the first place.
	 * @throws IllegalArgumentException
	 * 				One of the selected objects was not read by the user.
	 * @throws AccessRightsException	if the user has no rights to delete the
	 * 				selected nodes, their Attachments or their descendents.
	 */
	protected void delete(UserDto user, List<? extends ArtifactDto> nodes, HttpServletRequest request, boolean irreversibly, boolean fireEvents)
																																throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			log.warn("Ignoring delete() by anonymous user");
			return;
		}
		
		if (nodes != null && nodes.size() > 0) {
			final String logn = request == null ? null : request.getRemoteAddr();
			final EntityCache cache = EntityCache.getInstance(null);
			final List<String> locks = new ArrayList<String>();

			// Checks every descendant for a lock held by another user, soft or hard, and reports
			// all of them together before anything is deleted.
			for (final ArtifactDto node : artifactDao.findAllRecursively(null, nodes, false, Boolean.FALSE)) {
				LockInfo lock = getLock(null, node.getId());
				if (lock != null && lock.getUserId() != null && (user == null || !lock.getUserId().equals(user.getId()))) {
					UserDto locker = cache.getUser(lock.getUserId());
					locks.add(getText(request, "document.lockedBy.info", "{0} currently locked by {1}", node.getPath(), locker.getName()));
				}
			}

			if (locks.size() > 0) {
				throw new ChangeVetoedException(StringUtils.join(locks, ",\n"));
			}

			// Permissions and the pre-delete veto are checked for every node before any node is
			// deleted, so a refusal leaves all nodes untouched.
			for (ArtifactDto node : nodes) {
				checkWritePermission(user, node);
				if (fireEvents) {
					String message = eventMulticaster.fire(Deleted, new BaseEvent<ArtifactDto,Void,Void>(true, node, user, logn));
					if (message != null) {
						log.info("Remove of artifact ["+node+"] denied: " + message);
						throw new ChangeVetoedException(message);
					}
				}
			}

			// irreversibly deletes the rows, otherwise they are only marked removed. Either way,
			// the returned ids are removed from the index.
			Set<Integer> removedIds = irreversibly ? artifactDao.delete(nodes) : artifactDao.remove(user, nodes);
			indexer.delete(5, removedIds);

			if (fireEvents) {
				for (ArtifactDto node : nodes) {
					try {
						// Post-delete events cannot undo the delete, so a failing listener is
						// ignored.
						eventMulticaster.fire(Deleted, new BaseEvent<ArtifactDto,Void,Void>(false, node, user, logn));
					} catch (Throwable t) {
						//ignore any errors
					}
				}
			}
		}
	}

	/**
	 * Deletes all documents of the specified project.
	 *
	 * @param user			current user
	 * @param project		Project for which all Artifacts have to be deleted from
	 * 										DB.
	 * @throws IllegalArgumentException
	 * 				If the given project is <tt>null</tt>.
	 * @throws AccessRightsException	Throw in the user lacks permissions to
	 * 																delete all Artifacts.
	 */
	public void deleteAll(UserDto user, ProjectDto project) throws AccessRightsException {
		if (project == null || project.getId() == null) {
			throw new IllegalArgumentException("project must not be null");
		}
		AccessRightsException ex = new AccessRightsException("User '" + user + "' has no permission to delete all documents of project " + project);
		if (user != null && !IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			EntityCache cache = EntityCache.getInstance(user);
			if (cache.isSystemAdmin() || cache.isProjectAdmin(project.getId())) {
				Set<Integer> removedIds = artifactDao.deleteByProject(project != null ? project.getId() : null);
				indexer.delete(5, removedIds);
			} else {
				throw ex;
			}
		} else {
			throw ex;
		}
	}

	/**
	 * Deletes all removed documents from the specified project.
	 *
	 * @param user				current user
	 * @param projectIds	IDs of the project for which all removed Artifacts have
	 *										to be deleted from DB.
	 */
	public void deleteAllRemoved(UserDto user, Collection<?> projectIds) throws AccessRightsException {
		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			log.warn("Ignoring deleteAllRemoved() by anonymous user");
		} else {
			List<Integer> projIds = PersistenceUtils.grabIds(projectIds);

			// A null id list means all projects and is allowed only for system admins. An empty
			// list does nothing.
			if (projIds == null || projIds.size() > 0) {
				// test if current user is allowed to delete all removed documents for all projects
				EntityCache session = EntityCache.getInstance(user);
				List<ProjectDto> projects;

				if (projIds == null) {
					if (!session.isSystemAdmin()) {
						throw new AccessRightsException("Only system administrators are allowed to empty trash in all projects");
					}
					projects = projectDao.findAll();
				} else {
					projects = projectDao.findById(projIds);
				}
				if (!session.isSystemAdmin()) {
					// Called for its side effect of loading permissions for all the given projects
					// at once, before the per-project checks below.
					session.getUserPermissions(EntityCache.PROJECT_TYPE, projIds);
				}

				for (ProjectDto project : projects) {
					if (session.isSystemAdmin() || session.getUserPermissions(EntityCache.PROJECT_TYPE, project.getId()).contains("project_admin")) {
						Set<Integer> removedIds = artifactDao.deleteRemovedByProject(project.getId());
						indexer.delete(5, removedIds);
					} else {
						// The first project without admin rights stops the loop. Trash that was
						// already emptied in earlier projects stays purged.
						throw new AccessRightsException("Only projects administrators are allowed to empty trash");
					}
				}
			}
		}
	}

	/**
	 * Creates a new Artifact.
	 *
	 * @param user			current user
	 * @param artifact	artifact to create in the Store
	 */
	protected void createNew(UserDto user, ArtifactDto artifact, BinaryStreamDto content, HttpServletRequest request, boolean fireEvents)
			throws AccessRightsException, ChangeVetoedException {
		final String remoteAddr = request == null ? null : request.getRemoteAddr();

		// Files and directories cannot be created while the license has the documents module
		// switched off.
		if ((licenseCode != null && !licenseCode.isEnabled("documents")) && (FILE.equals(artifact.getTypeId()) || DIR.equals(artifact.getTypeId()))) {
			throw new AccessRightsException("Module 'Documents' is not enabled in " + licenseCode.getType());
		}

		if (artifact.isA(12)) {
			checkNewBaseline(artifact);
		}

		// check that the user may write at the destination
		checkWritePermission(user, artifact);
		
		if (log.isDebugEnabled()) {
			log.debug("Creating artifact name <"+artifact.getName()+"> project-id: "+(artifact.getProject() != null ? artifact.getProject().getId().toString() : "#")+" parent-id: "+(artifact.getParent() == null ? "#" : artifact.getParent().getId().toString()));
		}

		//Check the allowed amount of files
		if (artifact.isFile()) {
			Number limit = null;
			if (licenseCode != null && (limit = licenseCode.getNumber("maxNumberOfFiles")) != null) {
				// The file limit applies to non-removed files across all projects. Example: with a
				// limit of 100 and 100 files present, creating one more is refused.
				int noOfFiles = artifactDao.findCountAllNonRemovedFiles(null);
				if (noOfFiles >= limit.intValue()) {
					throw new AccessRightsException("The limit of " + limit + " files for CodeBeamer " + licenseCode.getType() + " is exceeded");
				}
			}
		}

		// Only a system administrator may keep another owner. Everyone else becomes the owner.
		if ((artifact.getOwner() == null || artifact.getOwner().getId() == null) || !userManager.isSystemAdministrator(user)) {
			artifact.setOwner(user);
		}

		if (fireEvents) {
			final String message = eventMulticaster.fire(Created, new BaseEvent<ArtifactDto,Void,Boolean>(true, artifact, user, remoteAddr));
			if (message != null) {
				log.warn("Create of artifact ["+artifact+"] denied: " + message);
				throw new ChangeVetoedException(message);
			}
		}

		// Pre-event vetoes are checked before writing, so a veto never leaves a partly created
		// artifact.
		artifactDao.create(artifact, content);

		if (fireEvents) {
			eventMulticaster.fire(Created, new BaseEvent<ArtifactDto,Void,Boolean>(false, artifact, null, user, remoteAddr, content != null));
		}

		indexer.indexArtifacts(artifact.getClass());
	}

	/**
	 * Updates an existing Artifact.
	 *
	 * @param user        current user
	 * @param artifact        Artifact to update DB
	 * @param original		 Original of the Artifact to update DB
	 * @param request        servlet request object. might be null
	 * @param fireEvents        indicates that events must be fired or not
	 */

	protected void updateExisting(UserDto user, ArtifactDto artifact, ArtifactDto original, BinaryStreamDto content, HttpServletRequest request, boolean fireEvents)
			throws AccessRightsException, ChangeVetoedException {
		final String logn = request == null ? null : request.getRemoteAddr();
		// Reloads the original when the given one is for another id, so the permission and
		// frozen-content checks use the stored state.
		if (!IdentifiableDto.equals(original, artifact)) {
			original = artifactDao.findById(user, artifact.getId());
		}
		checkWritePermission(user, original);
		if (log.isDebugEnabled()) {
			log.debug("Updating artifact name <"+artifact.getName()+"> (id: "+artifact.getId()+") project-id: "+(artifact.getProject() != null ? artifact.getProject().getId().toString() : "#")+" parent-id: "+(artifact.getParent() == null ? "#" : artifact.getParent().getId().toString())+" fireEvents: "+ fireEvents);
		}

		if (artifact.isFile() && content != null) {
			ArtifactAdditionalInfoDto settings = original.getAdditionalInfo();
			if (settings != null && Boolean.TRUE.equals(settings.isContentFrozen())) {

				String msg = "Content of document '"+artifact.getPath()+"' (id: "+artifact.getId()+") is frozen: No update allowed";
				log.warn(msg);
				throw new AccessRightsException(msg);

			}

			// New content under an approval workflow keeps the workflow. The published revision
			// defaults to the current version, so the revision before this upload stays the
			// published one.
			if (settings != null && settings.getApprovalWorkflow() != null) {

				ArtifactAdditionalInfoDto newSettings = artifact.getAdditionalInfo();

				if (newSettings != null) {

					newSettings.setApprovalWorkflow(settings.getApprovalWorkflow());
					newSettings.setPublishedRevision(settings.getPublishedRevision() != null ? settings.getPublishedRevision() : original.getVersion());

				} else if (settings.getPublishedRevision() == null) {

					// No new settings were supplied: the stored settings are cloned so the
					// published revision can be set without changing the cached original.
					newSettings = (ArtifactAdditionalInfoDto) original.getAdditionalInfo().clone();
					newSettings.setPublishedRevision(original.getVersion());
					artifact.setAdditionalInfo(newSettings);
				}
			}

		}
		artifact.setLastModifiedBy(user);
		artifact.setLastModifiedAt(new Date());

		if (fireEvents) {
			final String message = eventMulticaster.fire(Updated, new BaseEvent<ArtifactDto,ArtifactDto,Boolean>(true, artifact, original, user, logn));
			if (message != null) {
				log.warn("Update ofartifact ["+original+"] denied: " + message);
				throw new ChangeVetoedException(message);
			}
		}
		artifactDao.update(artifact, content);
		try {
			// After a successful update the stored temporary checkout is stale, so it is
			// discarded. Failure to delete it is ignored.
			documentScc.deleteTemp(null, artifact);
		} catch (IOException ex) {
			// ignore error if the temporary file cannot be deleted
		}

		if (fireEvents) {
			eventMulticaster.fire(Updated, new BaseEvent<ArtifactDto,ArtifactDto,Boolean>(false, artifact, original, user, logn, content != null));
		}
		indexer.indexArtifacts(artifact.getClass());
	}

	public void checkNewBaseline(final ArtifactDto baseline) throws ChangeVetoedException {
		// Without the documentBaselines license, a project may hold at most 2 baselines. A
		// baseline without a project is always refused in that case.
		if (
			baseline != null
			&& baseline.getTypeId() != null
			&&  baseline.getTypeId().intValue() == 12
			&& licenseCode != null
			&& !licenseCode.isEnabled("documentBaselines")
			&& (baseline.getProject() == null || artifactDao.findCountAllNonRemovedFiles(baseline.getProject().getId(),
				Collections.singletonList(baseline.getTypeId())) >= 2)
		) {
			throw new ChangeVetoedException("Only 2 baselines per project are allowed, because option 'documentBaselines' is not enabled in " + licenseCode.getType());
		}
	}

	/**
	 * Check whether the proposed destination is valid for an Artifact to be created there.
	 *
	 * @param user			 current user
	 * @param destination where the new document should be stored
	 *
	 * @return the actual destination
	 *
	 * @throws AccessRightsException if the user is not allowed to create a new Artifact
	 *																 in the given destination.
	 */
	public ArtifactDto checkDestination(final UserDto user, ArtifactDto destination) throws AccessRightsException {
		if (destination == null) {
			destination = new ArtifactDto();
		} else if (destination.getId() != null) {
			destination = findById(user, destination.getId());
		}

		// check that the user may write at the destination
		checkWritePermission(user, destination);

		// Attachments with a parent, and the user's own type 8 page, skip the project or global
		// document_add check. Only the write check above applies to them.
		if (!((destination.isA(13) || destination.isA(14)) && destination.getParent() != null && destination.getParent().getId() != null) &&

			!(destination.isA(8) && IdentifiableDto.equals(user, destination.getOwner()))) {
			ProjectDto project = destination.getProject();
			String msg = null;
			if (project != null) {
				if (!Acl.hasUserPermission(user, "document_add", new GroupDto(project.getGroupId(), 2, project.getId()))) {
					msg = "User '"+user+"' has no permission to add documents to project "+project;
				}
			} else {
				if (!Acl.hasUserPermission(user, "document_add_global", GroupDto.ACCOUNT_GROUP)) {
					msg = "User '"+user+"' has no permission to add global documents";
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
	 * Internal helper method to do a mapping between a type id and the new type after copying or moving a file
	 *
	 * @param typeId the source type id
	 * @param mapping the type mapping for the copy or move operation
	 *
	 * @return the mapped type id if any or else the input type id if no mapping is given
	 */
	protected Integer getMappedType(Integer typeId, Map<Integer, Integer> mapping) {
		// Example: with mapping {1→3}, type 1 maps to 3; type 2 has no entry and stays 2.
		Integer mappedTypeId = typeId != null && mapping != null ? mapping.get(typeId) : null;

		return mappedTypeId != null ? mappedTypeId : typeId;
	}

	/**
	 * Internal helper method for {@link #copy(UserDto, HttpServletRequest, Collection, ArtifactDto, boolean, Map, Map)}
	 * and {@link #getAllArtifactsToCopyOrMove(UserDto, Collection, Map, ProjectDto, ArtifactDto, boolean, Map)}.
	 *
	 * Adds all artifacts under the baselines among rootArtifacts to sourceArtifacts.
	 *
	 * @param user the user requesting the operation, never null
	 * @param rootArtifacts list of documents where baselines should be added, never null
	 * @param filter the filter of document types for the sources, may be null
	 * @param sourceArtifacts the list of documents to copy, will be updated with root baselines, never null
	 */
	protected void addBaselineSources(UserDto user, List<ArtifactRevision<ArtifactDto>> rootArtifacts, Set<Integer> filter, List<ArtifactRevision<ArtifactDto>> sourceArtifacts) {
		for (ArtifactRevision<ArtifactDto> rootReference : rootArtifacts) {
			ArtifactDto artifact = rootReference.getDto();

			if (artifact == null || artifact.isDeleted()) {
				// all deleted or no access documents ignored
			} else {
				Directory baseline = rootReference.getBaseline();
				String prefix = null;

				if (artifact.isA(12)) {
					baseline = artifactDao.getBaseline(artifact.getId());
					// Only a top-level baseline gets a directory copy of itself. Its name then
					// becomes the scope prefix of every item below it.
					if (baseline.getRoot().getParentId() == null) {
						// create and add a copy of the root baseline node as a directory
						artifact = artifact.clone();
						// The clone becomes a plain directory (type 2) without a reference or
						// scope, so it is created as a folder under the target.
						artifact.setTypeId(2);
						artifact.setGenericReferenceId(null);
						artifact.setScopeName(null);
						sourceArtifacts.add(new ArtifactRevision<ArtifactDto>(artifact, null, null));
						prefix = artifact.getName();
					}
				}

				if (baseline != null) {
					List<ArtifactRevision<ArtifactDto>> items = artifactDao.findAllRecursively(user, rootReference, filter);
					if (items != null && items.size() > 0) {
						Set<Integer> root = Collections.singleton(rootReference.getId());
						for (ArtifactRevision<ArtifactDto> item : items) {
							ArtifactDto dto = item.getDto().clone();
							// Makes each item's path relative to the baseline root before the
							// prefix is added. Example: scope "x" with prefix "B" becomes "B/x".
							baseline.setRelative(dto, root, true);
							if (prefix != null) {
								if (dto.getScopeName() == null) {
									dto.setScopeName(prefix);
								} else {
									dto.setScopeName(prefix + "/" + dto.getScopeName());
								}
							}
							EntityResolver.setReferableDto(item, dto);
							sourceArtifacts.add(item);
						}
					}
				}
			}
		}
	}

	/**
	 * Helper method for {@link #copy(UserDto, HttpServletRequest, Collection, ArtifactDto, boolean, Map, Map)} and
	 * {@link #move(UserDto, Collection, ArtifactDto, boolean, Map)} to return a list of all artifacts in an artifact tree
	 *
	 * @param user the current user
	 * @param documents the list of artifacts where to get the tree
	 * @param mapping the type mapping for the copy or move operation (might be null)
	 * @param targetProject as the new project, never null
	 * @param targetParent the new parent or null if in the project root
	 * @param isCopy <tt>true</tt> for a copy and <tt>false</tt> for a move operation
	 * @param targetFiles the map of full path to a document to return any already existing files in the target folder grouped by type
	 * @return the flattened artifact list for the copy or move operation
	 */
	public List<ArtifactRevision<ArtifactDto>> getAllArtifactsToCopyOrMove(UserDto user, Collection<?> documents, Map<Integer, Integer> mapping,
			ProjectDto targetProject, ArtifactDto targetParent, boolean isCopy, Map<NamedDto, ArtifactDto> targetFiles) throws AccessRightsException {
		boolean isMove = ! isCopy;
		// An anonymous user gets an empty immutable list. A copy replaces it with a mutable list
		// before adding baseline items.
		List<ArtifactRevision<ArtifactDto>> sourceArtifacts = Collections.emptyList();

		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			log.warn("Ignoring copy() or move() by anonymous user");
		} else {
			if (targetFiles != null) {
				// The map is cleared so that its content always reflects only this call.
				targetFiles.clear();
			}

			if (documents != null && !documents.isEmpty()) {
				String targetDirName = targetParent != null ? targetParent.getPath()+'/' : null;
				Set<IdentifiableDto> dirIds = new HashSet<IdentifiableDto>();
				Set<Integer> docIds = new TreeSet<Integer>();
				Directories dirs = new Directories(artifactDao);

				if (mapping != null && mapping.size() > 0) {
					// copy the mapping and remove baselines from it
					mapping = new HashMap<Integer, Integer>(mapping);
					// Baselines are removed from the type mapping because their content is copied
					// as folders by addBaselineSources. Types 13 and 14 map to themselves so that
					// attachments pass the type filter.
					mapping.remove(Integer.valueOf(12));
					mapping.put(13, 13); // Add mapping ensure that the attachments will be copied properly
					mapping.put(14, 14); // Add mapping ensure that the attachments will be copied properly
				} else {
					mapping = null;
				}

				List<ArtifactRevision<ArtifactDto>> rootArtifacts = artifactDao.findRevisions(user, documents);
				for (ArtifactRevision<ArtifactDto> rootReference : rootArtifacts) {

					if (rootReference.getBaseline() == null) {
						ArtifactDto artifact = rootReference.getDto();

						// Baselines (type 12) are skipped for copy; addBaselineSources expands
						// them later. Move keeps them as whole documents.
						if (artifact != null && artifact.getId() != null && !artifact.isDeleted() && (isMove || !artifact.isA(12))) {
							docIds.add(artifact.getId());

							if (isMove && targetDirName != null && IdentifiableDto.equals(targetProject, artifact.getProject())) {
								String dirName = artifact.getPath()+'/';
								// Stops a folder being moved into its own subtree. Example: moving
								// "a" when the target is "a/b/" matches the prefix "a/".
								if (targetDirName.startsWith(dirName)) {
									log.warn("Cannot move to subdirectory: " + dirName);
									throw new CopyToSubdirectoryException(dirName);
								}
							}

							Directory.Node dir = dirs.getNode(artifact);
							if (dir != null) {
								// For a copy, only non-deleted descendants are collected
								// (Boolean.FALSE). For a move, deleted ones are included too
								// (null), so trashed children move with their folder.
								dirIds.addAll(dir.getDescendants(isCopy ? Boolean.FALSE : null, mapping != null ? mapping.keySet() : null));
							} else {
								dirIds.add(artifact);
							}
						}
					}
				}

				// Selects the chosen documents plus the direct children of every collected folder.
				// For a copy it keeps only mapped (or non-baseline) types and non-deleted rows.
				if(docIds.size() > 0){
					Criteria criteria = new Criteria();
					if(!dirIds.isEmpty()) {
						List<Criterion> dirCriterias = new ArrayList<Criterion>(2);
						dirCriterias.add(Restrictions.in("OBJ.id", docIds));
						dirCriterias.add(Restrictions.in("OBJ.parent_id", PersistenceUtils.grabIds(dirIds)));
						criteria.addDisjunction(dirCriterias);
					} else {
						criteria.add(Restrictions.in("OBJ.id", docIds));
					}

					if (isCopy) {
						if (mapping != null && mapping.size() > 0) {
							criteria.add(Restrictions.in("OBJ.type_id", mapping.keySet()));
						} else {
							criteria.add(Restrictions.ne("OBJ.type_id", Integer.valueOf(12)));
						}

						criteria.add(Restrictions.eq("OBJ.deleted", 0));
					}
					sourceArtifacts = ArtifactRevision.wrap(artifactDao.findByCriteria(user, criteria, true, true));
				}

				if (isCopy) {
					if (sourceArtifacts.isEmpty()) {
						sourceArtifacts = new ArrayList<ArtifactRevision<ArtifactDto>>();
					}
					addBaselineSources(user, rootArtifacts, mapping != null ? mapping.keySet() : null, sourceArtifacts);
				}

				Directory targetTree = dirs.get(targetProject);
				Directory.Node targetRoot = targetTree.getNode(targetParent);
				QualifiedNames qNames = new QualifiedNames(targetTree);
				int copyFiles = 0;

				// default to the project root
				if (targetRoot == null) {
					targetRoot = targetTree.getRoot();
				}

				for (Iterator<ArtifactRevision<ArtifactDto>> it = sourceArtifacts.iterator();it.hasNext();) {
					ArtifactRevision<ArtifactDto> ref = it.next();
					ArtifactDto obj = ref.getDto();

					// Deleted items are dropped from a copy but kept for a move, so trash moves
					// along.
					if (obj.isDeleted()) {

						if (isCopy) {
							it.remove();
							continue;
						}

					} else if (!obj.isReadable()) {

						// An unreadable item that was selected directly, or any unreadable item in
						// a move, aborts the whole operation. An unreadable descendant in a copy
						// is just skipped.
						if (isMove || documents.contains(obj)) {

							log.info("Artifact is not readable. User: " + user + ", Artifact: " + obj);
							throw new AccessRightsException(obj.getPath());

						} else {

							it.remove();
							continue;
						}
					} else if (isMove && !isArtifactVersionEditable(user, ref)) {
						log.info("Artifact is not writable. User: " + user + ", Artifact: " + obj);
						throw new NoEditPermissionsException(user, obj);
					}

					if (ref.getBaseline() == null) {
						if (obj instanceof ReadOnlyDto) {
							// ReadOnlyDto instances are cloned before setRelative changes their
							// scope and path.
							ref.setDto(obj = obj.clone());
						}

						// Rewrites the scope and path relative to the selected roots, so they can
						// be matched against the target tree.
						dirs.get(obj.getProject()).setRelative(obj, docIds, true);
					}

					// Optimize for finding direct existing target locations
					if (obj.getScopeName() != null) {
						Directory.Node targetLoc;
						if ((targetLoc = targetRoot.resolve(obj.getScopeName())) != null) {
							qNames.add(targetLoc.getId(), getMappedType(obj.getTypeId(), mapping), obj.getName());
						}
					} else {
						qNames.add(targetParent != null ? targetParent.getId() : null, getMappedType(obj.getTypeId(), mapping), obj.getName());
					}

					if (isCopy && obj.isFile()) {
						copyFiles++;
					}
				}

				// Check if copying is possible from the license
				if (copyFiles > 0) {
					Number limit = null;
					if (licenseCode != null && (limit = licenseCode.getNumber("maxNumberOfFiles")) != null) {
						int noOfFiles = artifactDao.findCountAllNonRemovedFiles(null);
						// Counts the files this copy would add. Example: 95 existing + 6 copied >
						// limit 100 is refused, while 95 + 5 is allowed.
						if (noOfFiles + copyFiles > limit.intValue()) {
							throw new AccessRightsException("The limit of " + limit + " files for CodeBeamer " + licenseCode.getType() + " would be exceeded by the copy operation");
						}
					}
				}

				if (!qNames.isEmpty()) {
					Criteria criteria = new Criteria();
					// Includes trashed documents (deleted below 5000) so that deleted targets can
					// be reused or replaced.
					criteria.add(Restrictions.lt("OBJ.deleted", Integer.valueOf(5000)));

					// This also gets the deleted documents in the target
					List<ArtifactDto> existingTargetArtifacts = artifactDao.findByCriteria(user, qNames, criteria, true, true);
					if (existingTargetArtifacts != null && existingTargetArtifacts.size() > 0 ) {
						ArtifactDto helper = new ArtifactDto();
						Set<Integer> rootIds = targetParent != null ? Collections.singleton(targetParent.getId()) : Collections.<Integer>emptySet();

						for (ArtifactDto obj : existingTargetArtifacts) {
							// Any live conflicting target must be editable by the user, even when
							// overwrite will not touch it.
							if (!obj.isDeleted() && !isArtifactVersionEditable(user, obj.getId(), VersionedReferableDto.HEAD_VERSION)) {
								log.info("Artifact is not writable. User: " + user + ", Obj: "+ obj);
								throw new NoEditPermissionsException(user, obj);
							} else if (targetFiles != null) {
								helper.setId(obj.getId());
								helper.setParent(obj.getParent());
								helper.setScopeName(obj.getScopeName());
								helper.setName(obj.getName());
								targetTree.setRelative(helper, rootIds, false);
								// Keys the existing targets by type and path relative to the
								// target parent, matching the qPath keys that copy and move build.
								targetFiles.put(new ReadOnlyNamedDto(obj.getTypeId(), helper.getPath()), obj);
							}
						}
					}
				}

				if (sourceArtifacts.size() > 1) {
					Collections.sort(sourceArtifacts, new Comparator<ReferenceDto<ArtifactDto>>() {
						public int compare(ReferenceDto<ArtifactDto> r1, ReferenceDto<ArtifactDto> r2) {
							int res;
							ArtifactDto a1 = r1.getDto();
							ArtifactDto a2 = r2.getDto();
							// Sorts by type, then scope, then name. Copy depends on this order:
							// when a child is copied, its parent must already have been copied and
							// put into targetArtifacts, or the parent lookup fails.
							return ((((res = ArtifactDto.compareType(a1.getTypeId(), a2.getTypeId())) == 0) && (res = ArtifactDto.compareScope(a1.getScopeName(), a2.getScopeName())) == 0) && (res = NamedDto.compareString(a1.getName(), a2.getName())) == 0) ? 0 : res;
						}
					});
				}
			}
		}

		return sourceArtifacts;
	}

	/**
	 * Helper method to remove a document and all its children from the given map of paths
	 *
	 * @param pathMap the map of document paths to remove the artifact from
	 * @param path the path to remove
	 */
	protected void removePath(Map<? extends NamedDto, ? extends ArtifactDto> pathMap, NamedDto path) {
		// Removes the key and every key whose name starts with "path/". Example: removing "a" also
		// removes "a/b", but not "ab".
		pathMap.remove(path);
		// remove children
		String prefix = path.getName() + "/";
		for (Iterator<? extends NamedDto> it = pathMap.keySet().iterator();it.hasNext();) {
			if (StringUtils.startsWith(it.next().getName(), prefix)) {
				it.remove();
			}
		}
	}

	/**
	 * Copies the given Artifacts to the prescribed destination.
	 *
	 * @param user					current user
	 * @param request       servlet request object, could be null
	 * @param sources				the source Artifacts to copy.
	 * @param destination 	the node where the copy must be done, or <tt>null</tt>
	 *											for the project root.
	 * @param overwrite 		if <tt>true</tt> existing documents in the
	 * 											target folder with the same path will be updated.
	 * 											Otherwise, they are left in the original
	 * 											state and references are redirected to them.
	 * @param mapping		if not null, mapping which target document
	 *                  type the source types should use
	 *
	 * @return mapping of the copied source documents to their newly created or overwritten targets
	 *
	 * @throws AccessRightsException	If any of the IDs were invalid or user
	 * does not have access to any of the Artifacts.
	 */
	public Map<ArtifactDto, ArtifactDto> copy(UserDto user, HttpServletRequest request, Collection<?> sources, ArtifactDto destination, boolean overwrite, Map<Integer, Integer> mapping)
			throws AccessRightsException {
		return copy(user, request, sources, destination, overwrite, mapping, null);
	}

	/**
	 * Copies the given Artifacts to the prescribed destination.
	 *
	 * @param user					current user
	 * @param request       servlet request object, could be null
	 * @param artifacts			the source Artifacts to copy.
	 * @param destination 	the node where the copy must be done, or <tt>null</tt>
	 *											for the project root.
	 * @param overwrite 		if <tt>true</tt> existing documents in the
	 * 											target folder with the same path will be updated.
	 * 											Otherwise, they are left in the original
	 * 											state and references are redirected to them.
	 * @param mapping   if not null, mapping which target document
	 *                  type the source types should use
	 * @param redirect  map containing document redirects, might be NULL
	 *
	 * @return 							mapping of the copied source documents to their newly created or overwritten targets
	 *
	 * @throws AccessRightsException	If any of the IDs were invalid or user
	 * does not have access to any of the Artifacts.
	 */
	public Map<ArtifactDto, ArtifactDto> copy(final UserDto user, final HttpServletRequest request, Collection<?> artifacts, ArtifactDto destination,
			final boolean overwrite, final Map<Integer,Integer> mapping, final Map<? extends ArtifactDto, ? extends ArtifactDto> redirect) throws AccessRightsException {
		final ProjectDto targetProject = (destination = checkDestination(user, destination)).getProject();
		final ArtifactDto targetParent = destination.getId() != null ? destination : null;
		Map<NamedDto, ArtifactDto> targetArtifacts = new HashMap<NamedDto, ArtifactDto>();
		final List<ArtifactRevision<ArtifactDto>> sourceArtifacts = getAllArtifactsToCopyOrMove(user, artifacts, mapping, targetProject, targetParent, true, targetArtifacts);
		// Everything that writes (copies, labels, reference rewrites, indexing) runs in one
		// transaction, so an InternalError for a missing parent rolls back the copies already made
		// in this call.
		return (Map<ArtifactDto, ArtifactDto>)doInTransaction(new TransactionCallback<Map<ArtifactDto, ArtifactDto>>() {
			public Map<ArtifactDto, ArtifactDto> doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				final NamedDto qPath = new NamedDto();
				final NamedDto qScope = new NamedDto();
				Map<ArtifactDto, ArtifactDto> redir2 = null;
				Map<ArtifactDto, ArtifactDto> result = new HashMap<ArtifactDto, ArtifactDto>(sourceArtifacts.size());
				// copy all artifacts
				for (ArtifactRevision<ArtifactDto> sourceReference : sourceArtifacts) {
					ArtifactDto source = sourceReference.getDto();
					qPath.setId(getMappedType(source.getTypeId(), mapping));
					qPath.setName(source.getPath());
					ArtifactDto target = targetArtifacts.get(qPath);
					// A target that is missing or deleted is always (re)created or updated. A live
					// target is only replaced when overwrite is set; otherwise the source is
					// redirected to the existing target and no copy is made.
					if (target == null || target.isDeleted() || overwrite) {
						if (target != null) {
							target = target.clone();
							target.setLastModifiedBy(user);
							target.setProject(targetProject);
							target.setGenericReferenceId(source.getGenericReferenceId());
							target.setDescription(StringUtils.defaultIfEmpty(source.getDescription(), target.getDescription()));
							target.setDescriptionFormat(StringUtils.defaultIfEmpty(source.getDescriptionFormat(), target.getDescriptionFormat()));
							target.setComment(StringUtils.defaultIfEmpty(source.getComment(), target.getComment()));
							target.setStatus(source.getStatus());
							target.setDeleted(source.getDeleted());

							artifactDao.update(target, artifactDao.getFileContent(user, sourceReference));
						} else {
							target = (ArtifactDto)source.clone();
							target.setId(null);
							target.setOwner(user);
							target.setProject(targetProject);
							target.setTypeId(qPath.getId());

							ArtifactAdditionalInfoDto settings = target.getAdditionalInfo();
							if (settings != null) {
								settings.setLockedBy(null);
								settings.setContentFrozen(null);
								settings.setPublishedRevision(null);
								if (!IdentifiableDto.equals(targetProject, source.getProject())) {
									settings.setApprovalWorkflow(null);
								}
							}

							// A scoped source gets as its parent the copy of its source parent,
							// looked up by mapped type and scope path. That copy exists only if
							// the sort order put the parent before this item.
							if (source.getScopeName() != null && source.getParent() != null) {
								qScope.setId(getMappedType(source.getParent().getTypeId(), mapping));
								qScope.setName(source.getScopeName());
								ArtifactDto parent = targetArtifacts.get(qScope);
								if (parent != null) {
									target.setParent(parent);
								} else {
									String errmsg = "Could not find target parent " + qScope + " for copying " + source;
									log.error(errmsg);
									// Reaching here means the target parent was neither an
									// existing target nor copied earlier in this loop. The
									// transaction is rolled back.
									throw new InternalError(errmsg);
								}
							} else {
								target.setParent(targetParent);
							}

							artifactDao.copy(sourceReference, target);
							// Records the new copy under its path so later children in the loop
							// can find it as their parent.
							targetArtifacts.put(new ReadOnlyNamedDto(qPath), target);
						}
						result.put(source, target);
					} else {
						// The redirect map is created lazily and starts from the caller's
						// redirects, so caller entries are kept and can be overridden per source.
						if(redir2 == null) {
							if(redirect != null) {
								redir2 = new HashMap<ArtifactDto, ArtifactDto>(redirect);
							} else {
								redir2 = new HashMap<ArtifactDto, ArtifactDto>();
							}
						}
						redir2.put(source, target);
					}
				}

				entityLabelDao.copyEntityLabels(user, result);
				// When any sources were redirected, redir2 already holds the caller's redirects as
				// well, so it replaces them here rather than being merged with them.
				rewriteInterwikiReferences(sqlMap, user, request, result, redir2 != null ? redir2 : redirect);
				indexer.indexArtifacts(ArtifactDto.class);

				return result;
			}
		});
	}

	/**
	 * Move the given Artifacts to the prescribed destination.
	 *
	 * @param user					current user
	 * @param artifacts			the collection of nodes to be moved
	 * @param destination 	the node where the artifacts must be moved to, or <tt>null</tt>
	 *											for the project root.
	 * @param overwrite 		if <tt>true</tt> conflicting documents in the
	 * 											target folder with the same path will be replaced.
	 * 											Otherwise, the conflicting sources are not moved.
	 * @param mapping 			if not null, mapping which target document type the source types should use
	 *
	 * @return mapping of the moved source documents to their targets
	 *
	 * @throws AccessRightsException If an invalid source, project or directory ID was specified.
	 */
	public Map<ArtifactDto, ArtifactDto> move(UserDto user, Collection<?> artifacts, ArtifactDto destination, boolean overwrite, Map<Integer, Integer> mapping) throws AccessRightsException {
		final ProjectDto targetProject = (destination = checkDestination(user, destination)).getProject();
		final ArtifactDto targetParent = destination.getId() != null ? destination : null;
		Map<NamedDto, ArtifactDto> targetArtifacts = new HashMap<NamedDto, ArtifactDto>(); 
		final List<ArtifactRevision<ArtifactDto>> sourceArtifacts = getAllArtifactsToCopyOrMove(user, artifacts, mapping, targetProject, targetParent, false, targetArtifacts);

		return (Map<ArtifactDto, ArtifactDto>)doInTransaction(new TransactionCallback<Map<ArtifactDto, ArtifactDto>>() {
			public Map<ArtifactDto, ArtifactDto> doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				final NamedDto qPath = new NamedDto();
				List<ArtifactDto> toResolve = new ArrayList<ArtifactDto>();
				List<ArtifactDto> toUpdate = new ArrayList<ArtifactDto>();
				List<ArtifactDto> toDelete = new ArrayList<ArtifactDto>();
				Map<ArtifactDto, ArtifactDto> result = new HashMap<ArtifactDto, ArtifactDto>(sourceArtifacts.size());

				// move all artifacts
				for (ArtifactRevision<ArtifactDto> sourceReference : sourceArtifacts) {
					ArtifactDto source = sourceReference.getDto();
					qPath.setId(getMappedType(source.getTypeId(), mapping));
					qPath.setName(source.getPath());
					ArtifactDto target = targetArtifacts.get(qPath);
					// Existing folders (type 2) are never replaced by overwrite, and a deleted
					// source never replaces a live target. A conflicting live target, or a deleted
					// one, is removed from the DB and dropped from the path map together with its
					// subtree.
					if (target == null || target.isDeleted() || (overwrite && !target.isA(2) && !source.isDeleted())) {
						if (target != null) {
							// delete the conflicting document from the DB
							removePath(targetArtifacts, qPath);
							toDelete.add(target);
						}

						target = source.clone();
						target.setProject(targetProject);
						target.setTypeId(qPath.getId());
						target.setLastModifiedBy(user);

						// qPath is reused here for the parent lookup. It is set again at the start
						// of the next iteration, so the reuse is harmless.
						if (source.getScopeName() != null && source.getParent() != null) {
							qPath.setId(getMappedType(source.getParent().getTypeId(), mapping));
							qPath.setName(source.getScopeName());
							ArtifactDto parent = targetArtifacts.get(qPath);
							// If the parent is not found the clone keeps the source parent, so a
							// scoped item whose folder did not move stays where it was.
							if (parent != null) {
								target.setParent(parent);
							}
						} else {
							target.setParent(targetParent);
						}

						// Only update artifacts whose project, parent or type has changed
						if (
							!IdentifiableDto.equals(source.getProject(), target.getProject())
							|| !IdentifiableDto.equals(source.getParent(), target.getParent())
							|| IdentifiableDto.compareInteger(source.getTypeId(), target.getTypeId()) != 0
						) {
							// Approval state is not carried across projects. Only artifacts that
							// leave their project have their subscriptions remapped.
							if (!IdentifiableDto.equals(targetProject, source.getProject())) {
								ArtifactAdditionalInfoDto info = target.getAdditionalInfo();
								if (info != null) {
									info.setPublishedRevision(null);
									info.setApprovalWorkflow(null);
								}
								toResolve.add(source);
							}
							toUpdate.add(target);
						}

						result.put(source, target);
					}
				}
				// modify data in DB:
				artifactDao.update(toUpdate);

				// map top-level subscriptions
				mapSubscriptions(toResolve, targetProject);
				Set<Integer> removedIds = artifactDao.delete(toDelete);
				indexer.delete(5, removedIds);
				indexer.indexArtifacts(ArtifactDto.class);

				return result;
			}
		});
	}

	/**
	 * Update subscriptions after a move operation to a new project, new parent or type.
	 *
	 * @param artifacts        the modified and moved artifacts, never null
	 * @param targetProject    the new project or null if the artifacts are sub-artifacts
	 */
	protected void mapSubscriptions(Collection<?> artifacts, ProjectDto targetProject) {
		// map top-level subscriptions
		Map<Integer, List<ArtifactNotificationConfigDto>> notifications = artifactDao.findArtifactNotificationConfig(artifacts, null, null);
		if (!(notifications == null || notifications.isEmpty())) {
			// update subscriptions and delete obsolete subscriptions
			Set<UserDto> userSet = targetProject != null ? Acl.findUsersByGroupAndRoles(new GroupDto<>(targetProject.getGroupId(), 2, targetProject.getId()), null, false) : Collections.<UserDto>emptySet();
			RoleMapper roleMapper = (targetProject != null ? new RoleMapper(targetProject.getId()) : null);
			List<ArtifactNotificationConfigDto> subscriptions = new ArrayList<ArtifactNotificationConfigDto>();

			for (Map.Entry<Integer, List<ArtifactNotificationConfigDto>> artifact : notifications.entrySet()) {
				for (ArtifactNotificationConfigDto subscription : artifact.getValue()) {
					if (subscription.getRole() != null) {
						// delete old role subscription:
						ArtifactNotificationConfigDto obsolete = new ArtifactNotificationConfigDto();
						obsolete.setArtifact(subscription.getArtifact());
						obsolete.setRole(subscription.getRole());
						subscriptions.add(obsolete);

						// add new role subscription if role exists in target project
						if (roleMapper != null) {
							RoleDto mappedRole = roleMapper.getRole(subscription.getRole());
							if (mappedRole != null) {
								subscription.setRole(mappedRole);
								subscriptions.add(subscription);
							}
						}
					} else {
						// check if user subscription is valid in the target project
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
	 * Rewrites the inter-document references in the descriptions and wiki contents of the copied artifacts.
	 *
	 * @param sqlMap 						persistence connection with open multi statement transaction
	 * @param user      				passed to DAO
	 * @param request						client request
	 * @param copiedArtifacts		map containing the original document as key and the new copy as value
	 * @param otherReferences   other references (e.g. redirects) if any
	 *
	 * @throws Exception
	 */
	protected void rewriteInterwikiReferences(SqlMapClient sqlMap, UserDto user, HttpServletRequest request, Map<ArtifactDto, ArtifactDto> copiedArtifacts, Map<? extends ArtifactDto, ? extends ArtifactDto> otherReferences)
			throws Exception {
		// wiki pages might contain inter-document references so fix them

		Map<ArtifactDto, ArtifactDto> refMap = copiedArtifacts;

		// performs any document redirections:
		if (otherReferences != null && otherReferences.size() > 0) {
			// Copied artifacts are added last, so they win over redirects for the same source.
			refMap = new HashMap<ArtifactDto, ArtifactDto>(copiedArtifacts.size() + otherReferences.size());
			refMap.putAll(otherReferences);
			refMap.putAll(copiedArtifacts);
		}

		CodeBeamerWikiContext wikiContext = null;
		Map<Integer, ArtifactDto> lookupMap = PersistenceUtils.createLookupMap(refMap.keySet());

		Map<ArtifactDto, BinaryStreamDto> modified = new HashMap<ArtifactDto, BinaryStreamDto>(refMap.size());

		List<EntityReferenceDto<ReferableDto, ReferableDto>> references = new ArrayList<EntityReferenceDto<ReferableDto, ReferableDto>>(refMap.size());

		for (ArtifactDto copy : copiedArtifacts.values()) {

			if (copy == null) continue;

			wikiContext = null;

			if ("W".equalsIgnoreCase(copy.getDescriptionFormat()) && StringUtils.isNotBlank(copy.getDescription())) {

				wikiContext = new CodeBeamerWikiContext(request, copy.getProject(), copy, user);
				String processed = wikiMarkupProcessor.processAfterCopying(wikiContext, 80, copy.getDescription(), lookupMap, refMap, references);

				// A reference comparison is intended: the processor returns the same instance when
				// nothing changed, so only real changes are written.
				if (processed != copy.getDescription()) {

					copy.setDescription(processed);
					modified.put(copy, null);
				}
			}

			if (copy.isWikiPage()) {

				try {

					BinaryStreamDto content = artifactDao.getFileContent(null, copy.getId());

					if (content != null && content.getInputStream() != null) {

						String markup = Common.readFileToString(content.getInputStream(), "UTF-8");

						if (StringUtils.isNotBlank(markup)) {

							if (wikiContext == null) {
								wikiContext = new CodeBeamerWikiContext(request, copy.getProject(), copy, user);
							}

							String processed = wikiMarkupProcessor.processAfterCopying(wikiContext, 99, markup, lookupMap, refMap, references);

							if (processed != markup) {

								byte[] encoded = processed.getBytes("UTF-8");
								// The rewritten wiki markup is stored as UTF-8 bytes. Descriptions
								// are recorded with null content, which changes only the metadata.
								modified.put(copy, new BinaryStreamDto(copy.getName(), new Long(encoded.length), new ByteArrayInputStream(encoded)));
							}
						}
					}
				} catch (IOException ex) {
					log.error("processAfterCopying(" + copy + ") failed", ex);
				}
			}
		}

		// modify data in DB:
		artifactDao.updateAfterCopying(sqlMap, modified);
		entityReferenceDao.create(sqlMap, references);
	}

	/**
	 * Validate the given DTO for persistence.
	 *
	 * @param user the current user
	 * @param artifact the persisted Artifact to validate.
	 *
	 * @return <tt>false</tt> if the user is the anonymous user
	 *
	 * @throws IllegalArgumentException to indicate that the Dto has
	 * invalid values (e.g. Dto type is unknown).
	 */
	protected boolean validate(UserDto user, ArtifactDto artifact) throws IllegalArgumentException {
		if (artifact == null) {
			throw new IllegalArgumentException("ArtifactDto must be passed");
		}

		if (user == null || user.getId() == null) {
			throw new IllegalArgumentException("Unknown user cannot save documents");
		}
		if (artifact.getId() == null) {
			if (StringUtils.isBlank(artifact.getName())) {
				throw new IllegalArgumentException("Artifact name must not be empty");
			}
			if (artifact.getTypeId() == null) {
				throw new IllegalArgumentException("Artifact type must be set");
			}
		}

		// Anonymous users pass validation but get false, so update ignores them instead of
		// failing.
		return ! IdentifiableDto.equals(user, Config.getAnonymousUser());
	}

	/**
	 * Validates the given Artifact name.
	 *
	 * @param artifact the persisted Artifact name to validate
	 * @throws ArtifactNameConflictException to indicate that the name is not valid (i.e. a page already has this name)
	 */
	protected void validateArtifactName(UserDto user, ArtifactDto artifact) throws ArtifactNameConflictException {
		if (artifact instanceof WikiPageDto) {
			WikiPageDto wikiPage = (WikiPageDto) artifact;
			List<ArtifactDto> wikiPagesWithIdenticalNames = null;

			if (wikiPage.isUserPage()) {
				// User pages (type 8) must have a unique name per owner. Other wiki types 6, 7 and
				// 11 must have a unique name per project.
				wikiPagesWithIdenticalNames = artifactDao.findByOwnerAndProjectAndNameAndType(null, user.getId(), null, PersistenceUtils.createSingleItemList(artifact.getName()), Integer.valueOf(8));
			} else {
				List<Integer> typeIds = new ArrayList<Integer>(3);
				typeIds.add(Integer.valueOf(6));
				typeIds.add(Integer.valueOf(7));
				typeIds.add(Integer.valueOf(11));
				wikiPagesWithIdenticalNames = artifactDao.findByProjectAndNameAndType(null, wikiPage.getProject().getId(), PersistenceUtils.createSingleItemList(artifact.getName()), typeIds);
			}

			if (!wikiPagesWithIdenticalNames.isEmpty()) {
				throw new ArtifactNameConflictException("A page with the name " + artifact.getName() + " in that scope already exists.");
			}
		}
	}

	/**
	 * Find the ArtifactDto for a given Artifact-id.
	 *
	 * @param user					the user whose permissions define which nodes
	 *										can be accessed, never null
	 * @param artifactId		the ID of the Artifact.
	 *
	 * @return the Artifact as read by the current user or <tt>null</tt> if
	 * 				 the ID is invalid or the user has no rights to read the
	 * 				 Artifact.
	 */
	public ArtifactDto findById(UserDto user, Integer artifactId) {
		validateUser(user);
		ArtifactDto artifact = artifactDao.findById(user, artifactId);
		if (artifact == null) {
			log.warn("Artifact-id: "+ artifactId +" doesn't exist or isn't readable by user (id: "+ user.getId() +")");
			artifact = null;
		}
		return artifact;
	}

	/**
	 * Find the list version of a given set of document ids.
	 *
	 * @param user					the user whose permissions define which nodes
	 *										can be accessed, never null.
	 * @param artifactIds		the collection of document ids, never null
	 *
	 * @return the list of the readable Artifacts. Non readable and non-existing documents are both reported the same way.
	 */
	@SuppressWarnings("unchecked")
	public List<ArtifactDto> findById(UserDto user, Collection<?> artifactIds) {
		validateUser(user);
		return artifactDao.findById(user, artifactIds);
	}

	/**
	 * Find the revision of the given Artifact-id.
	 *
	 * @param user					the user whose permissions define which nodes
	 *										can be accessed, never null.
	 * @param artifactId		the ID of the Artifact.
	 * @param revision			the artifact's version to resolve.
	 *
	 * @return the Artifact revision as read by the current user
	 */
	public ArtifactRevision<ArtifactDto> findRevision(UserDto user, Integer artifactId, Integer revision) {
		return (ArtifactRevision)artifactDao.findRevision(user, artifactId, revision);
	}

	/**
	 * Find all revision of the given Artifact ids.
	 *
	 * @param user					the user whose permissions define which nodes
	 *										can be accessed, never null
	 * @param artifactIds			the list of Artifact ids to retrieve.
	 *
	 * @return the Artifacts as read by the current user
	 */
	public List<ArtifactRevision<ArtifactDto>> findRevisions(UserDto user, Collection<?> artifactIds) {
		return artifactDao.findRevisions(user, artifactIds);
	}

	/**
	 * Find all Artifacts in the given project with the desired type.
	 *
	 * @param user					the user whose permissions define which nodes
	 *										can be accessed, never null
	 * @param projectId			the ID of the project. If NULL global Artifacts
	 *										will be found (directly belonging to an user).
	 * @param typeId				the type of object to find. (If <tt>null</tt>
	 *										any type is matched).
	 *
	 * @return the list of Artifacts which are in the hierarchy of the given
	 * 				 Project and have the same type as <tt>typeId</tt> if it is
	 * 				 not <tt>null</tt>.
	 */
	public List<ArtifactDto> findByProjectAndType(UserDto user, Integer projectId, Integer typeId) {
		validateUser(user);
		return artifactDao.findByProjectAndType(user, projectId, typeId);
	}

	/**
	 * Find all top-level Artifacts in a particular Project with the specified type.
	 *
	 * @param user				the user whose permissions define which nodes
	 *										can be accessed.
	 * @param projectId	the ID of the project, must not be <tt>null</tt>.
	 * @param typeId			the type of object to find.
	 *
	 * @return the list of matching top-level Artifacts in
	 * 				 the specified Project.
	 */
	public List<ArtifactDto> findTopByProjectAndType(UserDto user, Integer projectId, Integer typeId) {
		validateUser(user);
		
		if (projectId == null) {
			throw new IllegalArgumentException("Project ID must be specified");
		}

		return artifactDao.findTopByProjectAndType(user, projectId, typeId);
	}

	/**
	 * Finds the recently modified Artifacts of a particular Project with
	 * the specified type.
	 *
	 * @param user				the user whose permissions define which nodes
	 *										can be accessed.
	 * @param projectId	ID of the Project containing the Artifacts.
	 * @param typeId		the type of object to find. If <tt>null</tt> then all are included
	 * @param limit 		not used.
	 *
	 * @return the list of recently modified elements.
	 */
	public List<ArtifactDto> findMostRecentByProjectAndType(UserDto user, Integer projectId, Integer typeId, int limit) {
		validateUser(user);
		
		if (projectId == null) {
			throw new IllegalArgumentException("Project ID must be specified");
		}

		return artifactDao.findRecentArtifacts(user, projectId, typeId);
	}

	/**
	 * Finds all Artifacts in the given project with the specified names. Only the
	 * Artifacts directly belonging to the given project are found.
	 *
	 * @param user					current user
	 * @param projectId			ID of the Project containing the Artifacts.
	 * @param names					collection of the Artifact's names to find. Wildcards are not allowed in this method.
	 * @param typeId				the type of object to find.
	 *
	 * @return a list with all Artifacts in the given project with the specified name.
	 */
	public List<ArtifactDto> findByProjectAndNameAndType(UserDto user, Integer projectId, Collection<String> names, Integer typeId) {
		return artifactDao.findByProjectAndNameAndType(user, projectId, names, typeId);
	}

	/**
	 * Finds all Artifacts the given user owns, in the given project with the specified names.
	 * Only the Artifacts directly belonging to the given user and the given project are found.
	 *
	 * @param user					current user
	 * @param userId				ID of the owner of the user wiki artifact
	 * @param projectId			ID of the Project containing the Artifacts.
	 * @param names					collection of the Artifact's names to find. Wildcards are not allowed in this method.
	 * @param typeId				the type of object to find.
	 *
	 * @return a list with all Artifacts in the given project with the specified name.
	 */
	public List<ArtifactDto> findByOwnerAndProjectAndNameAndType(UserDto user, Integer userId, Integer projectId, Collection<String> names, Integer typeId) {
		return artifactDao.findByOwnerAndProjectAndNameAndType(user, userId, projectId, names, typeId);
	}

	/**
	 * Find all visible children of the given Artifact.
	 *
	 * @param user               the user whose permissions define which nodes
	 *                           can be accessed.
	 * @param parentArtifactId   the ID of the parent Artifact
	 * @return the list of matching (direct) children artifacts
	 */
	public List<ArtifactDto> findByParent(UserDto user, Integer parentArtifactId) {
		validateUser(user);
		if (parentArtifactId == null) {
			throw new IllegalArgumentException("Parent ID must be specified");
		}
		return artifactDao.findByParent(user, parentArtifactId);
	}

	/**
	 * Find all visible and non-deleted children of the given Artifact.
	 *
	 * @param user         the user whose permissions define which nodes
	 *                     can be accessed.
	 * @param parentArtifactId the ID of the parent Artifact
	 * @return the list of matching (direct) children artifacts
	 */
	@SuppressWarnings("deprecation")
	public List<ArtifactDto> findNonRemovedByParent(UserDto user, Integer parentArtifactId) {
		validateUser(user);
		if (parentArtifactId == null) {
			throw new IllegalArgumentException("Parent ID must be specified");
		}
		return artifactDao.findNonRemovedByParent(user, parentArtifactId);
	}

	/**
	 * Find all children of the parent Artifact (identified by its ID) with
	 * pagination.
	 *
	 * @param user						the user whose permissions define which nodes
	 *												can be accessed.
	 * @param projectId				ID of the Project to which the
	 *												parent belongs.
	 * @param parentId				ID of the parent Document to search
	 *												for, or <tt>null</tt> for top-level Artifacts.
	 * @param onlyTypes				the array of types to select from direct children. If
	 *														 <tt>null</tt> any type is considered.
	 * @param excludeNames
	 *												specifies the names to exclude (e.g.
	 *												attachments with this names should not be
	 *												returned)
	 * @param deleted					if set to true, only deleted artifacts are found,
	 * 												if set to false only non-deleted ones, if set to null,
	 * 												all artifacts are found.
	 * @param list     				select and sort criteria as well
	 * 												as the state for the returned Artifacts.
	 *
	 * @return all children of the parent Artifact.
	 */
	public PaginatedDtoList<ArtifactDto> findByParent(UserDto user, Integer projectId, Integer parentId, List<Integer> onlyTypes, List<String> excludeNames, Boolean deleted, PaginatedDtoList<?> list) {
		Criteria criteria = new Criteria();

		if (parentId != null) {
			criteria.add(Restrictions.eq("OBJ.parent_id", parentId));
		} else {
			criteria.add(Restrictions.isNull("OBJ.parent_id"));
		}

		if (onlyTypes != null && onlyTypes.size() > 0){
			criteria.add(Restrictions.in("OBJ.type_id", onlyTypes));
		}

		if (excludeNames != null && excludeNames.size() > 0) {
			criteria.addDisjunction(Arrays.asList(
				Restrictions.isNull("REV.name"),
				Restrictions.isNotIn("REV.name", excludeNames)
			));
		}

		if (deleted != null) {
			if (deleted) {
				criteria.add(Restrictions.gt("OBJ.deleted", Integer.valueOf(0)));
			} else {
				criteria.add(Restrictions.eq("OBJ.deleted", Integer.valueOf(0)));
			}
		}

		if (list == null) {
			list = new PaginatedDtoList<ArtifactDto>(1, 25, Collections.EMPTY_LIST, 0);
		}

		return artifactDao.findByCriteria(user, projectId, criteria, list);
	}

	/**
	 * Find all children of the given parent Entity.
	 *
	 * @param user						the user whose permissions define which nodes can be accessed.
	 * @param projectId				ID of the Project to which the parent belongs(only used for Project roots).
	 * @param parent				  the parent Document to search for or null to get all top-level artifacts.
	 * @param onlyTypes				the array of types to select from direct children.
	 * @param excludeNames specifies the names to exclude (e.g. attachments with this name should not be returned)
	 * @return all children of the parent entity.
	 */
	public List<ArtifactRevision<ArtifactDto>> findChildRevisions(final UserDto user, final Integer projectId, final Object parent, final List<Integer> onlyTypes, final List<String> excludeNames) {
		validateUser(user);
		return artifactDao.findChildRevisions(user, projectId, parent, onlyTypes, excludeNames);
	}

	/**
	 * Find all children of the given parent Entity and return the results in a paginated list.
	 *
	 * @param user						the user whose permissions define which nodes can be accessed.
	 * @param projectId				ID of the Project to which the parent belongs(only used for Project roots).
	 * @param parent				  the parent Document to search for or null to get all top-level artifacts.
	 * @param onlyTypes				the array of types to select from direct children.
	 * @param excludeNames specifies the names to exclude (e.g. attachments with this name should not be returned)
	 * @param list     				select and sort criteria as well
	 * 												as the state for the returned Artifacts.
	 * @return all children of the parent entity sorted and paginated.
	 */
	public PaginatedDtoList<ArtifactRevision<ArtifactDto>> findChildRevisions(final UserDto user, final Integer projectId, final Object parent, final List<Integer> onlyTypes, final List<String> excludeNames, PaginatedDtoList<?> list) {
		if (list == null) {
			list = new PaginatedDtoList<ArtifactDto>(1, 25, Collections.EMPTY_LIST, 0);
		}
		return artifactDao.findChildRevisions(user, projectId, parent, onlyTypes, excludeNames, list);
	}

	/**
	 * Find all documents for the given selection domain.
	 *
	 * @param user				
	 *      the user whose permissions define which documents can be accessed, never null
	 * @param domain      
	 *      the selection domain to find the positioned artifacts, never null
	 * @param qualifier   
	 *      RegExp to be matched against document names, if <tt>null</tt> or empty no filter is done
	 *
	 * @return always a non null list of documents.
	 */
	public List<ArtifactDto> findArtifacts(final UserDto user, final GroupDto domain, final String qualifier) {
		List<ArtifactDto> result = Collections.emptyList();

		if (user != null && user.getId() != null && domain != null && domain.getTypeId() != null) {
			switch(domain.getTypeId()) {

				case 2:
					result = findTopByProjectAndType(user, domain.getProjectId(), null);
					break;

				case 5:
					result = findNonRemovedByParent(user, domain.getObjectId());
					break;
			}

			// Apply Regular Expression on the resulting artifacts if we have a qualifier
			if(result != null && !result.isEmpty() && StringUtils.isNotBlank(qualifier)) {

				Pattern regexp = Pattern.compile(qualifier);
				result = new ArrayList<ArtifactDto>(result);

				for (Iterator<ArtifactDto> it = result.iterator();it.hasNext();) {

					ArtifactDto artifact = it.next();
					// matches() needs the whole name to match the pattern, not just a part of it.
					if (!regexp.matcher(artifact.getName()).matches()) {
						it.remove();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Move all children of an Artifact to another Artifact.
	 *
	 * @param user					current user
	 * @param newParentId		new parent for the children (or <tt>null</tt> to
	 * 											place the nodes at the top-most level.
	 * @param oldParentId		the Old parent (cannot be <tt>null</tt>)
	 */
	public void moveChildren(UserDto user, Integer newParentId, Integer oldParentId) {
		ArtifactDto newParent = artifactDao.findById(newParentId);
		List<ArtifactDto> children = artifactDao.findByParent(user, oldParentId);

		for (ListIterator<ArtifactDto> it = children.listIterator();it.hasNext();) {
			ArtifactDto child = it.next().clone();
			child.setParent(newParent);
			child.setLastModifiedBy(user);
			it.set(child);
		}

		artifactDao.update(children);
	}

	/**
	 * Check if Artifact can be locked (or if it's already locked) by the specified user.
	 *
	 * @param user        current user
	 * @param artifactId        the ID of Artifact
	 * @return <code>true</code> if the specified user can lock the Artifact; <code>false</code> otherwise
	 */
	public boolean canLock(UserDto user, Integer artifactId) {
		boolean result = false;
		if (user != null && user.getId() != null && !IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			ArtifactDto artifact = artifactDao.findById(user, artifactId);

			if (
				artifact != null
				&& artifact.isWritable()
				&& !artifact.isDeleted()
			) {
				// A hard lock by this user wins. Otherwise a soft lock may only be held by this
				// user.
				UserDto lockedBy = artifact.getAdditionalInfo() != null ? artifact.getAdditionalInfo().getLockedBy() : null;
				if (IdentifiableDto.equals(user, lockedBy)) {
					result = true;
				} else if (lockedBy == null) {
					LockInfo softlock = getArtifactSoftLock(artifactId);
					result = softlock == null || user.getId().equals(softlock.getUserId());
				}
			}
		}
		return result;
	}

	/**
	 * Returns any soft-lock.
	 *
	 * @param artifactId	the id of the artifact.
	 *
	 * @return the soft-lock or <tt>null</tt> if no soft-lock is active.
	 */
	private LockInfo getArtifactSoftLock(Integer artifactId) {
		Element element = artifactSoftLocks.get(artifactId);
		LockInfo lock = (element == null) ? null : (LockInfo)element.getObjectValue();
		return lock;
	}

	/**
	 * Sets a temporary (soft) lock on the given document valid for a limited
	 * time; the lock will be automatically removed after the time expires.
	 *
	 * @param artifactId	the id of the Artifact to lock.
	 * @param lock				the soft lock use to set.
	 * @param time        the amount of time.
	 * @param unit        the unit of the time.
	 *
	 * @return <tt>true</tt> if the soft-lock was set (or updated) and <tt>false</tt> otherwise.
	 */
	private boolean setArtifactSoftLock(Integer artifactId, LockInfo lock, long time, TimeUnit unit) {
		// Example: 30 minutes become 1800 seconds. A non-positive result removes any soft lock
		// instead of setting one.
		int expiresInSeconds = (int)TimeUnit.SECONDS.convert(time, (unit != null) ? unit : TimeUnit.SECONDS);
		if (expiresInSeconds > 0) {
			Element element = new Element(artifactId, lock);
			element.setTimeToLive(expiresInSeconds);
			// Time-to-idle equals time-to-live, so the cache entry expires after that time whether
			// or not it is read.
			element.setTimeToIdle(expiresInSeconds);
			artifactSoftLocks.put(element);
			return true;
		} else {
			removeArtifactSoftLock(artifactId);
			return false;
		}
	}

	/**
	 * Removes any soft-lock on the given artifact.
	 *
	 * @param artifactId	the id of the artifact.
	 */
	private void removeArtifactSoftLock(Integer artifactId) {
		artifactSoftLocks.remove(artifactId);
	}

	/**
	 * Locks the Artifact so on other User will be allowed to change this
	 * Artifact.
	 *
	 * @param user        current user
	 * @param artifactId        the ID of Artifact
	 * @param time 				the amount of time for which the lock expires or zero if the lock does not expire. 
	 * @param unit				the unit of the time.
	 *
	 * @return <code>true</code> if the Artifact was locked; <code>false</code> otherwise
	 */
	public boolean lock(UserDto user, Integer artifactId, long time, TimeUnit unit) {
		boolean result = false;
		if (user != null && user.getId() != null && !IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			ArtifactDto artifact = artifactDao.findById(user, artifactId);
			if (
				artifact != null
				&& artifact.isWritable()
				&& !artifact.isDeleted()
			) {
				ArtifactAdditionalInfoDto info = artifact.getAdditionalInfo();
				UserDto lockedBy = (info != null) ? info.getLockedBy() : null;
				if (IdentifiableDto.equals(user, lockedBy)) {
					// already hard locked by current user
					result = true;
				} else if (lockedBy == null) {
					LockInfo softlock = getArtifactSoftLock(artifactId);
					// Hard locks are stored in the DB as additional info. Soft locks live only in
					// the cache and expire on their own.
					if (softlock == null || user.getId().equals(softlock.getUserId())) {
						// A positive time makes a soft lock. Zero or a negative time makes a hard
						// lock.
						if (time > 0) {
							// do only soft lock
							softlock = new LockInfo(user.getId(), true);
							result = setArtifactSoftLock(artifactId, softlock, time, unit);
						} else {
							// do hard and store to DB
							if (info == null) {
								info = new ArtifactAdditionalInfoDto();
							} else {
								// The info is cloned before it is changed, so the DTO returned by
								// the DAO is not modified.
								info = (ArtifactAdditionalInfoDto)info.clone();
							}
							info.setId(artifactId);
							info.setLockedBy(user);
							result = artifactDao.updateAdditionalInfo(info);
						}
					} // else cannot lock
				}
			}
		}
		return result;
	}

	/**
	 * Locks the Artifact so on other User will be allowed to change this
	 * Artifact.
	 *
	 * @param user        the user whose permissions define which nodes
	 *                    can be accessed.
	 * @param artifactId  the ID of the Artifact to lock.
	 * @param hard        <tt>true</tt> for a permanent lock, <tt>false</tt> for a 30 minute soft lock.
	 *
	 * @return <code>true</code> if the Artifact was locked; <code>false</code> otherwise
	 */
	public boolean lock(UserDto user, Integer artifactId, boolean hard) {
		// 1800 seconds gives a 30 minute soft lock. 0 makes a hard lock.
		return lock(user, artifactId, hard ? 0L : 1800L, TimeUnit.SECONDS);
	}

	/**
	 * Find all information about the lock of an artifact (soft or hard).
	 *
	 * @param user        the user whose permissions define which nodes
	 *                    can be accessed.
	 * @param artifactId  the id of the artifact to check.
	 *
	 * @return the lock information if the artifact is locked, <tt>null</tt> otherwise.
	 */
	public LockInfo getLock(UserDto user, Integer artifactId) {
		LockInfo result = null;
		ArtifactDto artifact = artifactDao.findById(user, artifactId);
		if (artifact != null) {
			UserDto lockedBy = (artifact.getAdditionalInfo() != null) ? artifact.getAdditionalInfo().getLockedBy() : null;
			// A hard lock hides any soft lock: only one of the two is reported.
			if (lockedBy != null) {
				// return hard lock
				result = new LockInfo(lockedBy.getId(), false);
			} else {
				// try get soft lock (might return NULL)
				result = getArtifactSoftLock(artifactId);
			}
		}
		return result;
	}

	/**
	 * Find the user information of the locker of a document.
	 *
	 * @param user
	 *   the user whose permissions define which nodes can be accessed.
	 * @param artifactId
	 *   the id of the document to find the locker for.
	 *
	 * @return the locker used if the document is locked, <tt>null</tt> otherwise.
	 */
	public UserDto getLocker(UserDto user, Integer artifactId) {
		LockInfo lock = getLock(user, artifactId);
		return (lock != null) ? EntityCache.getInstance(user).getUser(lock.getUserId()) : null;
	}

	/**
	 * Check whenther an artifact is locked by an user other than the
	 * current one.
	 *
	 * @param user
	 *   the user whose permissions define which nodes can be accessed.
	 * @param artifactId
	 *   the id of the document to find the locker for.
	 *
	 * @return <tt>true</tt> if the document is locked by another user and
	 *         <tt>false</tt> otherwise.
	 */
	public boolean isLockedByAnotherUser(UserDto user, Integer artifactId) {
		LockInfo lock = getLock(user, artifactId);
		// Locks without a user id never count. A null user sees every lock with a user as held by
		// someone else.
		return (lock != null && lock.getUserId() != null) && ((user == null) || !lock.getUserId().equals(user.getId()));
	}

	/**
	 * Check whether the given user is project admin of a project.
	 *
	 *
	 * @param user
	 *   the user whose permissions define which nodes can be accessed.
	 * @param project
	 *   the project to check for project admin rights.
	 *
	 * @return <tt>true</tt> if the user is project admin <tt>false</tt> otherwise.
	 */
	public boolean isProjectAdmin(UserDto user, ProjectDto project) {
		boolean result = false;

		if (user != null && user.getId() != null) {
			EntityCache cache = EntityCache.getInstance(user);
			if (project != null && project.getId() != null) {
				result = cache.isProjectAdmin(project.getId());
			} else {
				result = cache.isSystemAdmin();
			}
		}

		return result;
	}

	/**
	 * Checks whether the specified Artifact can be unlocked by the specified
	 * user.
	 *
	 * @param user        current user
	 * @param artifactId        the ID of Artifact
	 * @return <code>true</code> if the specified user can remove soft or hard lock from the artifact; <code>false</code> otherwise
	 */
	public boolean canUnlock(UserDto user, Integer artifactId) {
		boolean result = false;
		if (user != null && user.getId() != null && !IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			ArtifactDto artifact = artifactDao.findById(user, artifactId);
			if (artifact != null) {
				UserDto lockedBy = (artifact.getAdditionalInfo() != null) ? artifact.getAdditionalInfo().getLockedBy() : null;
				if (lockedBy != null) {
					result = (IdentifiableDto.equals(user, lockedBy) || isProjectAdmin(user, artifact.getProject()));
				} else {
					// Probably soft-locked
					LockInfo softlock = getArtifactSoftLock(artifactId);
					if (softlock != null) {
						result = ((user.getId().equals(softlock.getUserId())) || isProjectAdmin(user, artifact.getProject()));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Unlocks the artifact, even if another user obtained the lock. Only the
	 * lock owner and project administrators are allowed to do this operation.
	 *
	 * @param user        current user
	 * @param artifactId        the Artifact to unlock
	 * @param hard
	 *                    If <code>true</code> a hard lock is removed as well
	 * @return <code>true</code> if the Artifact has been unlocked;
	 *         <code>false</code> otherwise
	 */
	public boolean unlock(UserDto user, Integer artifactId, boolean hard) {
		boolean result = false;
		if (user != null && user.getId() != null && !IdentifiableDto.equals(user, Config.getAnonymousUser()) && artifactId != null) {
			ArtifactDto artifact = artifactDao.findById(user, artifactId);
			if (artifact != null) {
				ArtifactAdditionalInfoDto info = artifact.getAdditionalInfo();
				UserDto lockedBy = (info != null) ? info.getLockedBy() : null;

				if (lockedBy != null) {
					// Unlock hard-lock
					if (hard && (IdentifiableDto.equals(user, lockedBy) || isProjectAdmin(user, artifact.getProject()))) {
						info = (ArtifactAdditionalInfoDto)info.clone();
						info.setId(artifact.getId());
						info.setLockedBy(null);
						result = artifactDao.updateAdditionalInfo(info);
					}
				} else {
					// Unlock soft lock
					LockInfo softlock = getArtifactSoftLock(artifactId);
					if (softlock != null) {
						// Only the lock owner (or project admin) can remove the soft lock
						if ((user.getId().equals(softlock.getUserId())) || isProjectAdmin(user, artifact.getProject())) {
							removeArtifactSoftLock(artifactId);
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Download content of a document and add an access log entry.
	 *
	 * @param user     current user
	 * @param object
	 *                 the document to download
	 * @param actionData
	 *                 the information about the download
	 *
	 * @return a BinaryStreamDto of the content of the document or NULL if the user has
	 *         no read access to the document or if the document does not
	 *         contain a File.
	 */
	public BinaryStreamDto getContent(UserDto user, ArtifactDto object, ActionData actionData) {
		return getContent(user, object, object != null ? object.getVersion() : null, actionData);
	}

	/**
	 * Download content of a document and add an access log entry.
	 *
	 * @param user     current user
	 * @param object
	 *                 the document to download
	 * @param revision
	 *                 the document revision
	 * @param actionData
	 *                 the information about the download
	 *
	 * @return a BinaryStreamDto of the content of the document or NULL if the user has
	 *         no read access to the document or if the document does not
	 *         contain a File.
	 */
	public BinaryStreamDto getContent(UserDto user, ArtifactDto object, Integer revision, ActionData actionData) {
		return getContent(user, new VersionReferenceDto<ArtifactDto>(object, revision), actionData);
	}

	/**
	 * Download content of a document and add an access log entry.
	 *
	 * @param user     current user
	 * @param revision
	 *                 the document revision to download
	 * @param actionData
	 *                 the information about the download
	 *
	 * @return a BinaryStreamDto of the content of the document or NULL if the user has
	 *         no read access to the document or if the document does not
	 *         contain a File.
	 */
	public BinaryStreamDto getContent(UserDto user, VersionReferenceDto<? extends ArtifactDto> revision, ActionData actionData) {
		// First get the file content
		BinaryStreamDto content = artifactDao.getFileContent(user, revision);
		if (content != null) {
			try {
				String remoteAddr = null;
				boolean addLogEntry = true;
				boolean sendNotification = true;

				// find out if we need to add a log entry and send a notification
				if (actionData != null) {
					if (actionData.getRequest() != null) {
						remoteAddr = actionData.getRequest().getRemoteAddr();
					}
					// Options are taken only from an EnumSet. Without one, both the access log
					// entry and the notification happen.
					if (actionData.getData() instanceof EnumSet) {
						@SuppressWarnings("unchecked")
						EnumSet<DownloadOptions> options = (EnumSet<DownloadOptions>)actionData.getData();
						addLogEntry      = !options.contains(DownloadOptions.NO_ACCESS_LOG);
						sendNotification = !options.contains(DownloadOptions.NO_NOTIFICATION);
					}
				}

				if (addLogEntry && Config.isDocumentAccessLogEnabled()) {
					artifactDao.createAccessLogEntry(new ArtifactAccessLogEntryDto(content, user, new Date()));
				}
				if (sendNotification) {
					firePostArtifactOpened(user, remoteAddr, revision.getDto());
				}
			} catch (Throwable t) {
				// Logging and notification errors are swallowed, so the content is still returned.
				log.debug("Exception in getContent()", t);
			}
		}

		return content;
	}

	/**
	 * Sets artifact specific notification settings.
	 *
	 * @param user              the current user
	 * @param artifact          the artifact
	 * @param readNotification  the read notification setting
	 * @param writeNotification the write notification setting
	 */
	public void setNotifications(final UserDto user, final ArtifactDto artifact, final Integer readNotification, final Integer writeNotification) {
		if (artifact != null && artifact.getId() != null) {
			ArtifactNotificationConfigDto notificationConfig = new ArtifactNotificationConfigDto();
			notificationConfig.setArtifact(artifact);
			notificationConfig.setUser(user);
			notificationConfig.setReadNotification(readNotification);
			notificationConfig.setWriteNotification(writeNotification);
			artifactDao.setNotificationConfig(PersistenceUtils.createSingleItemList(notificationConfig));
		} else {
			log.warn("Artifact is not provided.");
		}
	}

	/**
	 * Loads the persisted non-deleted document version for the given one found by the example object or id.
	 *
	 * @param user     current user
	 * @param example
	 *                 the example document, which might contain the id, project and scope or a parent
	 *
	 * @return the persisted document or null if no matching document was found
	 */
	public ArtifactDto findByExample(UserDto user, ArtifactDto example) {
		return findByExample(user, example, Boolean.FALSE);
	}

	/**
	 * Loads the persisted document version for the given one found by the example object or id.
	 *
	 * @param user     current user
	 * @param example
	 *                 the example document, which might contain the id, project and scope or a parent
	 * @param deleted  specifies if a non-deleted object (<tt>false</tt>), deleted objects (<tt>true</tt>) or
	 *                 any object (<tt>null</tt>) should be found
	 *
	 * @return the persisted document or null if no matching document was found
	 */
	public ArtifactDto findByExample(UserDto user, ArtifactDto example, Boolean deleted) {
		ArtifactDto artifact = null;
		List<ArtifactDto> artifactList = findAllByExample(user, example, deleted);

		if(artifactList != null && !artifactList.isEmpty()){
			artifact = artifactList.get(0);
		}
		if (log.isDebugEnabled()) {
			if (artifact != null) {
				log.debug("Found existing artifact with id: "+ artifact.getId());
			} else {
				log.debug("No artifact found");
			}
		}

		return artifact;
	}

	/**
	 * Returns a list with all persistent document versions that are equal to the given one found by
	 * the example object or id.
	 *
	 * @param user     current user
	 * @param example
	 *                 the example document, which might contain the id, project and scope or a parent
	 * @param deleted  specifies if a non-deleted object (<tt>false</tt>), deleted objects (<tt>true</tt>) or
	 *                 any object (<tt>null</tt>) should be found
	 *
	 * @return a list with all persisted documents that are equal to the given example, or null if
	 *         the scope name of the example cannot be resolved.
	 */
	public List<ArtifactDto> findAllByExample(UserDto user, ArtifactDto example, Boolean deleted) {
		List<ArtifactDto> artifactList = new ArrayList<ArtifactDto>();
		if (example.getId() != null) {
			ArtifactDto artifact = artifactDao.findById(user, example.getId());
			if (artifact != null) {
				artifactList.add(artifact);
			}
		} else {
			Integer projectId         = example.getProject() != null ? example.getProject().getId() : null;
			Integer parentId          = example.getParent() != null ? example.getParent().getId() : null;
			if (parentId == null) {
				String scopename = StringUtils.trimToNull(example.getScopeName());
				if (scopename != null) {
					DirectoryDto parentDir = artifactDao.resolve(projectId, scopename);
					if (parentDir == null) {
						// Don't return any object if we have a scope name but we cannot resolve it to a directory
						return null;
					}
					parentId = parentDir.getId();
				}
			}
			Collection<Integer> types = example.getTypeId() == null ? null : PersistenceUtils.createSingleItemList(example.getTypeId());
			// The name is normalized the same way as on save, so lookups match the stored names.
			artifactList = artifactDao.findByScopeAndName(user, projectId, parentId, ArtifactManager.normalizedName(example.getName()), deleted, true, types);
		}
		if (log.isDebugEnabled()) {
			if (artifactList != null && !artifactList.isEmpty()) {
				log.debug("Found " + artifactList.size() + " existing artifact(s)");
			} else {
				log.debug("No artifact found");
			}
		}
		return artifactList;
	}

	/**
	 * Find all descendants of the parent Artifact (identified by its ID) with
	 * pagination where the name matches the given pattern.
	 *
	 * @param user             current user
	 * @param projectId        ID of the Project to which the parent belongs
	 * @param parentId         ID of the parent Document to search for or NULL to search everywhere
	 * @param searchPattern    pattern of the document's name to search for
	 * @param onlyTypes        the array of types to select. If <tt>null</tt> any type is considered
	 * @param excludeNames     specifies the list of names to exclude (e.g. no attachments allowed)
	 * @param deleted          if <tt>true</tt> only deleted artifacts are found, if <tt>false</tt>,
	 *                         only non-deleted ones. If <tt>null</tt> all artifacts are found
	 * @param list             select and sort criteria as well as the state for the returned Artifacts
	 *
	 * @return all matching Artifacts.
	 */
	public PaginatedDtoList<ArtifactDto> findByPattern(UserDto user, Integer projectId, Integer parentId, String searchPattern, List<Integer> onlyTypes, List<String> excludeNames, Boolean deleted, PaginatedDtoList<?> list) {
		searchPattern = StringUtils.trimToNull(searchPattern);
		Criteria criteria = new Criteria();

		if (parentId != null) {
			Directory.Node parent = artifactDao.getDirectory(projectId).getNode(parentId);
			if (parent != null) {
				List<Directory.Node> subtree = parent.getDescendants();
				criteria.add(Restrictions.in("OBJ.parent_id", PersistenceUtils.grabIds(subtree)));
			} else {
				criteria.add(Restrictions.eq("OBJ.parent_id", parentId));
			}
		}

		if (onlyTypes != null && !onlyTypes.isEmpty()) {
			criteria.add(Restrictions.in("OBJ.type_id", onlyTypes));
		}

		if (searchPattern != null) {
			// SQL wildcard characters in the input are escaped first. After that, * and ? become %
			// and _.
			searchPattern = searchPattern.replaceAll("_", "\\\\_");
			searchPattern = searchPattern.replaceAll("%", "\\\\%");
			if (StringUtils.containsNone(searchPattern, "*?")) {
				criteria.add(Restrictions.ilike("REV.name", searchPattern, 1));
			} else {
				searchPattern = searchPattern.replaceAll("\\*", "%");
				searchPattern = searchPattern.replaceAll("\\?", "_");
				criteria.add(Restrictions.like("REV.name", searchPattern, 3));
			}
		}

		if (excludeNames != null && excludeNames.size() > 0) {
			criteria.addDisjunction(Arrays.asList(
				Restrictions.isNull("REV.name"),
				Restrictions.isNotIn("REV.name", excludeNames)
			));
		}

		if (deleted != null) {
			if (deleted) {
				criteria.add(Restrictions.gt("OBJ.deleted", Integer.valueOf(0)));
			} else {
				criteria.add(Restrictions.eq("OBJ.deleted", Integer.valueOf(0)));
			}
		}

		if (list == null) {
			list = new PaginatedDtoList<ArtifactDto>(1, 25, Collections.EMPTY_LIST, 0);
		}
		if (list.getSortCriterion() == null) {
			list.setSortCriterion("path");
		}

		return artifactDao.findByCriteria(user, projectId, criteria, list);
	}

	/**
	 * Check whether the user can modify the contents of the document.
	 *
	 * The method will either return silently or it will throw an AccessRightsException if the user
	 * has no right to modify the document. For a new document with a parent, the user must be able
	 * to write the parent.
	 *
	 * @param user
	 *               the user whose permissions define what the nodes can be accessed
	 * @param artifact
	 *               the artifact to check, can be a new document or an existing artifact with parent set
	 *
	 * @throws AccessRightsException if the user has no rights to update the selected artifact.
	 */
	public void checkWritePermission(UserDto user, ArtifactDto artifact) throws AccessRightsException {
		if (artifact == null) {

			String msg = "User '" + user + "' is not authorized to edit document: " + artifact;
			log.warn(msg);
			throw new AccessRightsException(msg);

		} else if (artifact.getId() != null) {

			if (artifact.isReadable() && artifact.isWritable()) {

				// document exists and the user can edit this document

			} else {

				String msg = "User '" + user + "' is not authorized to edit document: " + artifact;
				log.warn(msg);
				throw new AccessRightsException(msg);
			}


		} else if (artifact.getParent() != null && artifact.getParent().getId() != null) {

			// this is a new document, but it has a parent - the user must be able to edit this parent

			ArtifactDto parent = artifactDao.findById(user, artifact.getParent().getId());
			if (parent == null || !parent.isWritable()) {

				String msg = "User '" + user + "' is not authorized to add children to : " + (parent != null ? parent : artifact.getParent());
				log.warn(msg);
				throw new AccessRightsException(msg);
			}

		} else {
			GroupDto parent = null;
			PermissionDto permission = null;

			if (artifact.getProject() != null && artifact.getProject().getId() != null) {
				parent = new GroupDto();
				parent.setTypeId(EntityCache.PROJECT_TYPE);
				parent.setObjectId(artifact.getProject().getId());
				parent.setProjectId(artifact.getProject().getId());
				permission = Acl.findPermission("document_add");
			} else {
				// Lets a user create their own type 8 home page without global add rights, but
				// only while they have no home page yet.
				if (artifact.getTypeId() != null && artifact.getTypeId().intValue() == 8 && user.equals(artifact.getOwner()) && user.getWikiHomepageId() == null) {
					// the user's own wiki home page may be created without further access check
					return;
				}
				parent = GroupDto.ACCOUNT_GROUP;
				permission = Acl.findPermission("document_add_global");
			}

			if (!Acl.hasUserPermission(user, permission, parent)) {
				String msg = "User '"+user+"' is not authorized to add/edit documents in group-id: "+parent.getId();
				log.warn(msg);
				throw new AccessRightsException(msg);
			}
		}
	}

	/**
	 * Sets the permissions for the specified Artifact (and optionally all of
	 * its descendant nodes) for the specified role. If the given role had
	 * permissions on the said nodes they will be completely replaced.
	 *
	 * @param artifact					the Artifact whose permissions need
	 *													to be changed. Null ids are ignored (no
	 *													exception is thrown).
	 * @param role            	the role whose permissions need to be set
	 * @param permissions      	the list of permissions to set on the
	 *													selected <tt>nodes</tt> for the given
	 *													<tt>role</tt>.
	 * @param recursive					<code>true</code> if permissions must be
	 * 													applied to children as well; <code>false</code>
	 * 													otherwise
	 */
	public void setPermissions(ArtifactDto artifact, RoleDto role, List<PermissionDto> permissions, boolean recursive) {
		if (artifact != null && artifact.getId() != null && role != null && role.getId() != null) {
			Collection<Integer> artifactIds = java.util.Collections.singleton(artifact.getId());
			if (recursive) {
				artifactIds = artifactDao.getObjectIds(artifactIds);
			}
			List<GroupDto> groups = groupDao.findByTypeAndObjectId(EntityCache.ARTIFACT_TYPE, artifactIds);
			groupRolePermissionDao.update(groups, PersistenceUtils.createSingleItemList(role), permissions);
		}
	}

	/**
	 * Assign different permissions to different roles. For each role the previously assigned
	 * permissions are replaced.
	 *
	 * @param artifacts
	 * @param permissions
	 *
	 * @see #setPermissions(ArtifactDto, RoleDto, List, boolean)
	 */
	public void setPermissions(List<? extends ArtifactDto> artifacts, Map<String, List<PermissionDto>> permissions) {

		setPermissions(artifacts, permissions, false);
	}

	/**
	 * Assign different permissions to different roles. For each role the previously assigned
	 * permissions are replaced.
	 *
	 * @param artifacts
	 * @param permissions
	 * @param recursive   if <tt>true</tt> permissions will be set for the complete folder tree
	 */
	public void setPermissions(List<? extends ArtifactDto> artifacts, Map<String, List<PermissionDto>> permissions, boolean recursive) {
		// non recursive changes also include the attachments of the artifacts
		final List<GroupDto> groups = groupDao.findByTypeAndObjectId(EntityCache.ARTIFACT_TYPE,
			recursive ? artifactDao.getObjectIds(artifacts) : PersistenceUtils.grabIds(artifacts, artifactDao.findChildIds(artifacts, ATTS))
		);

		if (groups != null && groups.size() > 0 && permissions != null && permissions.size() > 0) {
			doInTransaction(new TransactionCallback<Object>() {
				public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// All existing role permissions of the groups are dropped. Roles that are not
					// in the map lose their access.
					groupRolePermissionDao.deleteByGroupId(groups);
					for (Map.Entry<String, List<PermissionDto>> entry : permissions.entrySet()) {
						// The map keys are role ids as strings. A non-numeric key throws, and the
						// transaction rolls back.
						RoleDto role = Acl.findRole(Integer.parseInt(entry.getKey()));
						if (role != null) {
							groupRolePermissionDao.update(groups, PersistenceUtils.createSingleItemList(role), entry.getValue());
						}
					}
					return null;
				}
			});
		}
	}

	/**
	 * Queries for group role permissions for the requested role and Artifact
	 *
	 * @param role the requested role, maybe <tt>null</tt> if not specified
	 * @param artifact the requested artifact, maybe <tt>null</tt> if not specified
	 *
	 * @return the GroupRolePermissions for the specified Artifact and role,
	 * 				 or an empty list if role or artifact is missing
	 */
	public List<GroupRolePermissionDto> getRolePermissions(RoleDto role, ArtifactDto artifact) {
		List<GroupRolePermissionDto> result = Collections.emptyList();

		if (role != null && artifact != null) {
			GroupDto group = new GroupDto();
			group.setTypeId(EntityCache.ARTIFACT_TYPE);
			group.setObjectId(artifact.getId());
			result = Acl.getGroupRolePermissions(group, role);
		}
		return result;
	}

	/**
	 * Returns all Role-Permissions for the specified Artifact ids
	 *
	 * @param artifacts			  list of Artifacts to be found.
	 *
	 * @return never null, a Permission mapping of the specified Artifact groups
	 */
	public Map<Integer, Map<RoleDto, List<PermissionDto>>> getRolePermissions(Collection<? extends ArtifactDto> artifacts) {
		Map<GroupDto,Map<RoleDto, List<PermissionDto>>> groupPerms = Acl.getGroupRolePermissions(Integer.valueOf(5), artifacts);
		Map<Integer, Map<RoleDto, List<PermissionDto>>> result = Collections.emptyMap();
		if (!groupPerms.isEmpty()) {
			// reorganize by id
			result = new HashMap<Integer, Map<RoleDto, List<PermissionDto>>>(groupPerms.size());
			for (Map.Entry<GroupDto,Map<RoleDto, List<PermissionDto>>> groupPerm : groupPerms.entrySet()) {
				result.put(groupPerm.getKey().getObjectId(), groupPerm.getValue());
			}
		}
		return result;
	}

	/**
	 * Restores the content of the given (old) version without changing the
	 * name and add a new revision to the history.
	 *
	 * @param user						current user
	 * @param revision        the revision to restore
	 * @param request
	 * @param commentTemplate
	 *                  comment format for the new revision
	 *
	 * @throws AccessRightsException if the user does not have rights to view the revisions or to update the document
	 * @throws ArtifactNameConflictException when the name collides with an already existing document
	 * @throws ChangeVetoedException if a listener is vetoing the update
	 */
	public void restoreRevisionContent(UserDto user, VersionReferenceDto<? extends ArtifactDto> revision, HttpServletRequest request, String commentTemplate) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		BinaryStreamDto oldRevisionContent = artifactDao.getFileContent(user, revision);
		if (oldRevisionContent != null) {
			try {
				ArtifactDto artifact = findById(user, revision.getId());
				if (artifact != null) {
					artifact = (ArtifactDto)artifact.clone();

					if (commentTemplate == null) {
						commentTemplate = "Restored from version %d";
					}

					// Example: version 4 with the default template gives "Restored from version
					// 4".
					String comment = String.format(commentTemplate, revision.getVersion());
					artifact.setComment(comment);

					update(user, artifact, oldRevisionContent, request, true);
					return;
				}
				// otherwise the document does not exist or read permission is missing
			} finally {
				// The content stream is always closed, even when update fails.
				IOUtils.closeQuietly(oldRevisionContent.getInputStream());
			}
		}
		// Reached when the old content or the artifact is not visible to the user.
		throw new AccessRightsException("User '" + user + "' has no access to (head) revision of " + revision);
	}

	/**
	 * Restores the content of the given (old) version without changing the
	 * name and add a new revision to the history.
	 *
	 * @param user						current user
	 * @param artifact				current version of the artifact
	 * @param revision        the revision to restore
	 * @param request
	 * @param commentTemplate
	 *                  comment format for the new revision
	 *
	 * @throws AccessRightsException if the user does not have rights to view the revisions or to update the document
	 * @throws ArtifactNameConflictException when the name collides with an already existing document
	 * @throws ChangeVetoedException if a listener is vetoing the update
	 */
	public void restoreRevisionContent (
		UserDto user,
		ArtifactDto artifact,
		Integer revision,
		HttpServletRequest request,
		String commentTemplate
	) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		restoreRevisionContent(user, new VersionReferenceDto<ArtifactDto>(artifact, revision), request, commentTemplate);
	}

	/**
	 * Move all files of a project to another mount point.
	 *
	 * @param user			current user
	 * @param projectId	The id of the project for which the files are to be
	 *									moved to the new mount point.
	 * @param mountPoint	the mount point to transfer the files to. Cannot be
	 *									<tt>null</tt>.
	 * @param request   servlet request object. might be null
	 * @param callback	the object tracking the progress of the entire process.
	 * 									This argument may be <tt>null</tt>.
	 * @return <code>true</code> if the project's mount point changed;
	 *         <code>false</code> otherwise
	 *
	 * @throws AccessRightsException	Throw in the user lacks sufficient rights.
	 * @throws IOException				Thrown if any file or folder access error
	 * 														occurs.
	 */
	public boolean moveProjectArtifacts(UserDto user, Integer projectId, String mountPoint, HttpServletRequest request, GenericCallback callback)
																											throws AccessRightsException, IOException {
		ProjectDto project = projectDao.findById(projectId);
		if (
			user == null
			|| project == null
			|| !EntityCache.getInstance(user).getUserPermissions(EntityCache.PROJECT_TYPE, project.getId()).contains("project_admin")
		) {
			throw new AccessRightsException("User '" + user + "' has no permission to move all documents of project " + project);
		}

		List<Integer> artifactIds = artifactDao.findIdsByProjectAndType(projectId, null);
		boolean succeeded = documentScc.relocate(project, artifactIds, mountPoint, callback);
		if (succeeded) {
			project = (ProjectDto) project.clone();
			project.setMountPoint(mountPoint);
			projectDao.update(project);
		}
		return succeeded;
	}

	/**
	 * Save a temporary file version of the document that can be restored by the same user.
	 *
	 * @param user            the user who creates the checkout
	 * @param artifact        the document to add a new version for
	 * @param content
	 *                        the content to save as a new version
	 *
	 * @throws IOException
	 *             is thrown if the checkin fails
	 * @throws AccessRightsException
	 *             if the file does not exists, the permissions are not set
	 *             correctly in the project's mount point or the directory was
	 *             deleted for that project
	 */
	public void uploadTemporary(UserDto user, ArtifactDto artifact,
			BinaryStreamDto content) throws IOException, AccessRightsException {
		// System admins check temporary files in under a null user.
		documentScc.checkinTemp(userManager.isSystemAdministrator(user) ? null : user, artifact,
				content.getInputStream());
	}

	/**
	 * Download the temporary file of a checked out document for the given user.
	 *
	 * @param user           the user who wants to resotre the checkout
	 * @param artifact       the document to download a temporary version of
	 *
	 * @return the content of the temporary file or null if there is none
	 * @throws AccessRightsException
	 *             if the file does not exists, the permissions are not set
	 *             correctly in the project's mount point or the directory was
	 *             deleted for that project
	 * @throws IOException
	 *             is thrown if the checkout fails
	 */
	public BinaryStreamDto downloadTemporary(UserDto user, ArtifactDto artifact)
		throws AccessRightsException, IOException {
		File tempFile = documentScc.checkoutTemp(userManager.isSystemAdministrator(user) ? null : user, artifact);
		return tempFile != null
			 ? new BinaryStreamDto(tempFile.getAbsolutePath(), new Long(tempFile.length()), new FileInputStream(tempFile))
			 : null;
	}

	/**
	 * Deletes the temporary file version of the document for the given user and downloads the temporary version
	 * into the document if it is specified.
	 *
	 * @param user           the user who wants to delete the checkout
	 * @param artifact       the document to release
	 * @param request        the current request
	 * @param publish        specifies if the temporary version is downloaded into the document
	 *
	 * @return the artifact updated with the temporary file
	 * @throws AccessRightsException
	 *             if a directory is written without permissions to the wrong location, the permissions in the mount point
	 *             are changed or the upload is not permitted for the given document
	 * @throws IOException
	 *             is thrown if the checkin fails
	 */
	public ArtifactDto releaseTemporary(UserDto user, ArtifactDto artifact, HttpServletRequest request, boolean publish)
										throws AccessRightsException, ArtifactNameConflictException, IOException, ChangeVetoedException {
		if (publish) {
			BinaryStreamDto content = downloadTemporary(user, artifact);
			if (content != null) {
				// ReadOnlyDto instances are cloned because update writes into the artifact.
				if (artifact instanceof ReadOnlyDto) {
					artifact = (ArtifactDto)artifact.clone();
				}
				update(user, artifact, content, request, true);
			}
		}
		// delete the temporary file
		documentScc.deleteTemp(user, artifact);

		return artifact;
	}

	/**
	 * Find all attachments of a document or wiki page and organize them in attachment groups
	 * (attachments with the same owner, creation time and description).
	 *
	 * @param user    the current user
	 * @param object  the document or wiki page to find attachments for
	 *
	 * @return the attachment groups, newest first
	 */
	public List<ArtifactAttachmentGroup> getArtifactAttachmentGroups(UserDto user, Object object) {
		List<ArtifactAttachmentGroup> result = Collections.emptyList();
		List<ArtifactRevision<ArtifactDto>> comments = findChildRevisions(user, null, object, Collections.singletonList(Integer.valueOf(13)), null);

		if (comments != null && comments.size() > 0) {
			result = new ArrayList<ArtifactAttachmentGroup>(comments.size());
			if (comments.size() > 1) {
				Collections.sort(comments, new Comparator<ArtifactRevision<ArtifactDto>>() {
					public int compare(ArtifactRevision<ArtifactDto> att1, ArtifactRevision<ArtifactDto> att2) {
						ArtifactDto art1 = att1.getDto();
						ArtifactDto art2 = att2.getDto();
						// Newest first, then by owner, then by id in descending order, so
						// attachments uploaded together end up next to each other.
						int diff = art2.getCreatedAt().compareTo(art1.getCreatedAt());
						if (diff == 0 && (diff = IdentifiableDto.compare(art1.getOwner(), art2.getOwner())) == 0) {
							diff = IdentifiableDto.compare(att2, att1);
						}
						return diff;
					}
				});
			}

			NamedDto.NameComparator sorter = new NamedDto.NameComparator();
			ArtifactRevision<ArtifactDto> group = null;
			List<ArtifactRevision<ArtifactDto>> members = null;

			for (ArtifactRevision<ArtifactDto> comment : comments) {
				if (group == null) {
					group = comment;
					members = new ArrayList<ArtifactRevision<ArtifactDto>>();
					// Entries without a file size still start a group but are not listed as
					// members.
					if (comment.getDto().getFileSize() != null) {
						members.add(comment);
					}
				} else if (
					IdentifiableDto.equals(group.getDto().getOwner(), comment.getDto().getOwner())
					&& group.getDto().getCreatedAt().equals(comment.getDto().getCreatedAt())
					&& StringUtils.equals(group.getDto().getDescription(), comment.getDto().getDescription())
				) {
					if (comment.getDto().getFileSize() != null) {
						members.add(comment);
					}
				} else {
					if (members.size() > 1) {
						Collections.sort(members, sorter);
					}
					result.add(new ArtifactAttachmentGroup(group, members));

					group = comment;
					members = new ArrayList<ArtifactRevision<ArtifactDto>>();
					if (comment.getDto().getFileSize() != null) {
						members.add(comment);
					}
				}
			}

			if (members.size() > 1) {
				Collections.sort(members, sorter);
			}
			result.add(new ArtifactAttachmentGroup(group, members));
		}

		return result;
	}

	/**
	 * Begins firing the {@link #Opened} event for the given document.
	 *
	 * @param user           the user who triggered the event, never null
	 * @param remoteAddress  the address of the client
	 * @param artifact       the document which is opened
	 *
	 * @return if the listener has vetoed the change the error message is returned
	 *         otherwise null.
	 */
	public String firePreArtifactOpened(UserDto user, String remoteAddress, ArtifactDto artifact) {
		return eventMulticaster.fire(Opened, new BaseEvent<ArtifactDto,Void,Void>(true, artifact, user, remoteAddress));
	}

	/**
	 * Finishes firing the {@link #Opened} event for the given document.
	 *
	 * @param user           the user who triggered the event , never null
	 * @param remoteAddress  the address of the client
	 * @param artifact       the document which is opened
	 */
	public void firePostArtifactOpened(UserDto user, String remoteAddress, ArtifactDto artifact) {
		eventMulticaster.fire(Opened, new BaseEvent<ArtifactDto,Void,Void>(false, artifact, user, remoteAddress));
	}

	/**
	 * Sets the artifact DAO object.
	 *
	 * @param artifactDao				the artifact DAO object to set.
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}


	/**
	 * Getter for the ArtifactDao.
	 *
	 * @return the artifact DAO object.
	 */
	public ArtifactDao getArtifactDao() {
		return artifactDao;
	}

	/**
	 * Sets the artifact approval manager object.
	 *
	 * @param artifactApprovalManager the artifact approval manager object to set.
	 */
	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}

	/**
	 * Sets the group DAO object.
	 *
	 * @param grpDao the group DAO object to set.
	 */
	public void setGroupDao(GroupDao grpDao) {
		groupDao = grpDao;
	}

   /**
    * Sets the group role permission DAO object.
    *
    * @param grpDao the group role permission DAO object to set.
    */
	public void setGroupRolePermissionDao(GroupRolePermissionDao grpDao) {
		groupRolePermissionDao = grpDao;
	}

	/**
	 * Sets the project DAO object.
	 *
	 * @param projectDao the project DAO object to set
	 */
	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/**
	 * Sets the user manager object.
	 *
	 * @param userManager the user manager object to set
	 */
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	/**
	 * Sets the entity label DAO object.
	 *
	 * @param entityLabelDao the entity label DAO object to set
	 */
	public void setEntityLabelDao(EntityLabelDao entityLabelDao) {
		this.entityLabelDao = entityLabelDao;
	}

	/**
	 * Sets the entity reference DAO object.
	 *
	 * @param entityReferenceDao the entity reference DAO object to set
	 */
	public void setEntityReferenceDao(EntityReferenceDao entityReferenceDao) {
		this.entityReferenceDao = entityReferenceDao;
	}

	/**
	 * Sets the SCC object.
	 *
	 * @param scc
	 *                the SCC object for files and directories to set
	 */
	public void setDocumentScc(DocumentScc scc) {
		documentScc = scc;
	}

	/**
	 * Gets the {@link DocumentScc} used by this manager.
	 *
	 * @return the {@link DocumentScc} used by this manager.
	 */
	public DocumentScc getDocumentScc() {
		return documentScc;
	}

	/**
	 * Helper to store all files and folders extracted from an compressed-archive.
	 */
	public static class CompressedArtifactExtractor {
		private ArtifactManager artifactManager;

		/**
		 * Extracts the files in a compressed-archive and stores each extracted file as an artifact.
		 *
		 * @param compressedFileName filename of the compressed-file, used to determine the archive type
		 * @param inputStream        used to read the data from
		 * @param artifactExtracted  artifact entity with all necessary properties set that will be used
		 *                           to store the extracted files. Other properties will be copied to a
		 *                           new artifact object (owner, created, modified, status,...)
		 * @param servletContext     used to determine the mime type of the archive
		 * @return true if the extraction was successful otherwise false
		 */
		public boolean extractAndStoreFiles(String compressedFileName, InputStream inputStream, ArtifactDto artifactExtracted, String remoteAddress, String charset, ServletContext servletContext)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
			log.debug("Extracting file '" + compressedFileName + "' and storing as artifact");
			try {
				// A temp file is created to get a unique name, then replaced by a directory of
				// that name.
				File tempDirectory = File.createTempFile("cbun", null);
				tempDirectory.delete(); // delete the file
				tempDirectory.mkdir(); // create a directory with the same name

				// Here tempDirectory actually holds the temporary
				// directory into which the content of the archive is exported
				// and from which the artifacts are later loaded
				try {
					String fileName = compressedFileName.toLowerCase();
					String mimeType = servletContext.getMimeType(fileName);
					InputStream bis = inputStream;
					// gzip content is unwrapped first. A name containing ".tar" selects tar
					// expansion.
					if (StringUtils.contains(mimeType, "gzip")) {
						bis = new GZIPInputStream(bis);
					}
					Common.expandStream(tempDirectory, bis, charset, StringUtils.contains(fileName, ".tar"));

					storeFiles(tempDirectory, artifactExtracted, artifactExtracted.getParent(), remoteAddress);
				} finally {
					// The extracted tree is always removed, even when storing fails.
					FileUtils.deleteQuietly(tempDirectory);
				}

				return true;
			} catch (IOException e) {
				log.error("IOException", e);
				return false;
			}
		}

		private ArtifactDto createDirectory(String dirName, ProjectDto project, ArtifactDto parent, UserDto user)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
			ArtifactDto dir = new ArtifactDto();
			dir.setName(dirName);
			dir.setTypeId(2);
			dir.setProject(project);
			dir.setLastModifiedBy(user);
			dir.setParent(parent);

			artifactManager.update(user, dir, null, null);

			return dir;
		}

		/**
		 * Creates an artifact for each of the extracted files.
		 *
		 * @param sourceDir          directory containing the extracted files
		 * @param artifactExtracted  parent artifact from which we take the project,
		 *                           owner, description etc.
		 * @param parent             the parent where the file should be stored as an
		 *                           artifact
		 * @param remoteAddress      reported host address, can be null
		 * @throws AccessRightsException if dir/file can't be saved at that location
		 * @throws IOException           if storing file into SCC fails
		 */
		private void storeFiles(File sourceDir, ArtifactDto artifactExtracted, ArtifactDto parent, String remoteAddress)
			throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException, IOException {
			File[] files = sourceDir.listFiles();
			for (int i = 0, len = (files == null ? 0 : files.length); i < len; ++i) {
				final File fileToStore = files[i];
				try {
					if (fileToStore.isDirectory()) {
						ArtifactDto subParent = createDirectory(fileToStore.getName(), artifactExtracted.getProject(), parent, artifactExtracted.getOwner());
						storeFiles(fileToStore, artifactExtracted, subParent, remoteAddress);
					} else {
						ArtifactDto file = new ArtifactDto();
						try {
							// assign all properties from parent
							BeanUtils.copyProperties(file, artifactExtracted);
							// except the following ones,
							file.setId(null);
							file.setParent(parent);
							file.setName(fileToStore.getName());
						} catch (Throwable t) {
							log.error(t.getMessage(), t);
						}
						UserDto user = artifactExtracted.getOwner();
						artifactManager.update(
							user,
							file,
							BinaryStreamDtoHelper.createFromFile(fileToStore, false, null),
							null
						);
					}
				} catch (FileNotFoundException e) {
					log.error("storeFile; can't get input stream for file: " + fileToStore.getAbsolutePath(), e);
				}
			}
		}

		/**
		 * Sets the custom manager.
		 *
		 * @param artifactManager the artifactManager to set
		 */
		public void setArtifactManager(ArtifactManager artifactManager) {
			this.artifactManager = artifactManager;
		}
	}

	public void setArtifactSoftLocks(Cache artifactSoftLocks){
		this.artifactSoftLocks = artifactSoftLocks;
	}
}
