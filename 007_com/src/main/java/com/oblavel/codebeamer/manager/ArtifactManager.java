package com.oblavel.codebeamer.manager;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.event.ArtifactListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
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
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Directories;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.QualifiedNames;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.servlet.docs.ArtifactConstants;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.GenericCallback;
import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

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
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * Manager Class to access {@link ArtifactDto} objects in Database.<br>
 * Provides convenient cached access methods for {@link ArtifactDto} objects.
 */
public class ArtifactManager extends AbstractEntityManagerImpl {

	/** Logger instance. */
	public static final Logger log = Logger.getLogger(ArtifactManager.class);

	public static final Cleaner cleaner = new Cleaner(Whitelist.none());
	/**
	 * Child type used in setAccessPermissions to include children of type 13 in a non-recursive
	 * change.
	 */
	public static final List<Integer> ATTS = Collections.unmodifiableList(Arrays.asList(new Integer[] {Integer.valueOf(13)}));
	public static final Integer DIR = Integer.valueOf(2);
	public static final Integer FILE = Integer.valueOf(1);

	public static final String COPY_ARTIFACT_PERMISSIONS = "copyArtifactPermissions";

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	public enum DownloadOptions {
		NO_ACCESS_LOG,
		NO_NOTIFICATION
	}
	public static final ActionData SILENTLY = new ActionData(null);
	static {
		// Callers pass SILENTLY to getContent to skip both the access log entry and the Opened
		// event.
		SILENTLY.setData(EnumSet.of(
				DownloadOptions.NO_ACCESS_LOG,
				DownloadOptions.NO_NOTIFICATION));
	}

	public enum ArtifactConflictResolutionStrategy {
		/** An existing artifact with the same path is not overwritten */
		NONE,

		/** Uploading new artifact with same path overrides the old file */
		OVERWRITE,

		/** Uploading new artifact with same path will be renamed automatically */
		RENAME
	}

	// lock information: lock expiration
	public static class LockInfo {
		private Integer userId;
		private boolean expires;

		public LockInfo(Integer userId, boolean expires) {
			this.userId = userId;
			this.expires = expires;
		}

		public Integer getUserId() {
			return userId;
		}

		public boolean isTemporary() {
			return expires;
		}
	}

	public interface Extension<T extends ArtifactDto> {
		ArtifactDao.Extension<T> getDaoExtension();
		void checkPermission(UserDto currentUser, T artifact, int operation) throws AccessRightsException;
		boolean overwrite(HttpServletRequest request, UserDto user, T artifact, T existing) throws ArtifactNameConflictException;
		void create(HttpServletRequest request, TransactionStatus transaction, UserDto user, T artifact, BinaryStreamDto file, boolean fireEvents) throws Exception;
		void update(HttpServletRequest request, TransactionStatus transaction, UserDto user, T artifact, T original, BinaryStreamDto file, boolean fireEvents) throws Exception;
		boolean overwriteAllowed(HttpServletRequest request, UserDto user, T target, ArtifactRevision<T> revision);
		Map<? extends ReferableDto, ? extends ReferableDto> overwrite(HttpServletRequest request, TransactionStatus transaction, UserDto user, T target, ArtifactRevision<T> source, BinaryStreamDto file, boolean fireEvents) throws Exception;
		Map<? extends ReferableDto, ? extends ReferableDto> copy(HttpServletRequest request, TransactionStatus transaction, UserDto user, T target, ArtifactRevision<T> source, BinaryStreamDto file, boolean fireEvents) throws Exception;
		void rewriteReferences(HttpServletRequest request, TransactionStatus transaction, UserDto user, Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap, Map<Pattern, ? extends RegexpUtils.IReplacementLogic> replacements, List<EntityReferenceDto<ReferableDto, ReferableDto>> references) throws Exception;
		void remove(HttpServletRequest request, TransactionStatus transaction, UserDto user, T obj, boolean fireEvents) throws Exception;
		void restore(HttpServletRequest request, TransactionStatus transaction, UserDto user, T obj, boolean fireEvents) throws Exception;
		void delete(HttpServletRequest request, TransactionStatus transaction, UserDto user, T obj, boolean fireEvents) throws Exception;
		void delete(HttpServletRequest request, TransactionStatus transaction, UserDto currentUser, Collection<Integer> artifactIds) throws Exception;
	}

	/**
	 * Extension to check if artifacts of a certain type can be locked.
	 */
	public interface LockExtension {
		/**
		 * Use the passed userId, id to lock an artifact. This id can be used to unlock the artifact later
		 *
		 * @param lockInfo the information about the attempted business transaction.
		 * @return true if there is no other lock, otherwise false
		 */
		boolean tryToLock(LockExtensionInfo lockInfo) throws ChangeVetoedException;

		/**
		 * Calling this method will reset the lock information.
		 *
		 * @param lockInfo
		 */
		void unlock(LockExtensionInfo lockInfo);

		class LockExtensionInfo {
			private Integer userId;
			private UUID uuid;
			private Locale locale;

			public LockExtensionInfo(Integer userId, UUID uuid, Locale locale) {
				this.userId = userId;
				this.uuid = uuid;
				this.locale = locale;
			}

			public Integer getUserId() {
				return userId;
			}

			public UUID getUuid() {
				return uuid;
			}

			public Locale getLocale() {
				return locale;
			}

			/**
			 * Returns true if the passed lock information has the same uuid as this one.
			 *
			 * @return true if both belong to the same lock
			 */
			public boolean isSame(LockExtensionInfo lockExtensionInfo) {
				return getUuid().equals(lockExtensionInfo.getUuid());
			}
		}
	}

	public static final Event<ArtifactListener, BaseEvent<ArtifactDto, Void, Boolean>> Created = new Event<ArtifactListener, BaseEvent<ArtifactDto, Void, Boolean>>(ArtifactListener.class) {
		@Override public void notify(ArtifactListener listener, BaseEvent<ArtifactDto, Void, Boolean> event) throws VetoException {
			listener.artifactCreated(event);
		}
	};

	public static final Event<ArtifactListener, BaseEvent<ArtifactDto, ArtifactDto, Boolean>> Updated = new Event<ArtifactListener, BaseEvent<ArtifactDto, ArtifactDto, Boolean>>(ArtifactListener.class) {
		@Override public void notify(ArtifactListener listener, BaseEvent<ArtifactDto, ArtifactDto, Boolean> event) throws VetoException {
			listener.artifactUpdated(event);
		}
	};

	public static final Event<ArtifactListener, BaseEvent<ArtifactDto, Void, Void>> Deleted = new Event<ArtifactListener, BaseEvent<ArtifactDto, Void, Void>>(ArtifactListener.class) {
		@Override public void notify(ArtifactListener listener, BaseEvent<ArtifactDto, Void, Void> event) throws VetoException {
			listener.artifactDeleted(event);
		}
	};

	public static final Event<ArtifactListener, BaseEvent<ArtifactDto, Void, Void>> Opened = new Event<ArtifactListener, BaseEvent<ArtifactDto, Void, Void>>(ArtifactListener.class) {
		@Override public void notify(ArtifactListener listener, BaseEvent<ArtifactDto, Void, Void> event) throws VetoException {
			listener.artifactOpened(event);
		}
	};

	public static final Event<ArtifactListener, BaseEvent<ArtifactApprovalHistoryEntryDto, Void, Void>> Approved = new Event<ArtifactListener, BaseEvent<ArtifactApprovalHistoryEntryDto, Void, Void>>(ArtifactListener.class) {
		@Override public void notify(ArtifactListener listener, BaseEvent<ArtifactApprovalHistoryEntryDto, Void, Void> event) throws VetoException {
			listener.artifactApproved(event);
		}
	};

	private static final ArtifactManager instance = new ArtifactManager();
	private static final Object trashLock = new Object();

	private Cache artifactSoftLocks;
	private UserDao userDao;
	private ProjectDao projectDao;
	private ArtifactDaoImpl artifactDao;
	private ArtifactApprovalManager artifactApprovalManager;
	private UserManager userManager;
	private EntityLabelDao entityLabelDao;
	private EntityReferenceDao entityReferenceDao;
	private DocumentScc documentScc;
	private SearchManager searchManager;

	/**
	 * Keyed by artifact type id. A later registration for the same type replaces the earlier one.
	 */
	private Map<Integer, Extension> extensions = new HashMap<Integer, Extension>(4);
	private Map<Integer, LockExtension> lockExtensions = new HashMap<Integer, LockExtension>();

	protected ArtifactManager() {
	}

	public static ArtifactManager getInstance() {
		return instance;
	}

	public static String normalizedName(String name) {
		// Path separators become dashes, so "a/b\c" is stored as "a-b-c" and cannot create nested
		// paths.
		return StringUtils.replaceChars(cleanName(name), "/\\", "--");
	}

	public static String cleanName(String name) {
		// Jsoup cleaning runs only when the name has '<' or '>'. Blank input and markup with no
		// text give null.
		if ((name = StringUtils.trimToNull(name)) != null && (name.indexOf('<') > -1 || name.indexOf('>') > -1)) {
			Document dirty = Jsoup.parseBodyFragment(name);
			Document clean = cleaner.clean(dirty);
			clean.outputSettings().charset("UTF-8");
			clean.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
			clean.outputSettings().prettyPrint(false);
			name = StringUtils.trimToNull(clean.body().text());
		}
		return name;
	}

	public void registerExtension(final Extension<? extends ArtifactDto> extension) {
		if (extension != null) {
			final ArtifactDao.Extension<? extends ArtifactDto> daoExtension = extension.getDaoExtension();
			if (daoExtension != null) {
				final Class<? extends ArtifactDto> typeClass = daoExtension.getEntityClass();
				// Extensions whose entity class is ArtifactDto itself, or unknown, are ignored, so
				// plain artifacts never get an extension.
				if (typeClass != null && !ArtifactDto.class.equals(typeClass)) {
					extensions.put(daoExtension.getArtifactType(), extension);
				}
			}
		}
	}

	public void registerExtension(LockExtension extension, Integer type) {
		if (extension != null && type != null) {
			lockExtensions.put(type, extension);
		}
	}

	public boolean isArtifactVersionEditable(UserDto user, ArtifactRevision<?> revision) {
		// Revisions inside a baseline are never editable.
		if (revision != null && revision.getId() != null && revision.getBaseline() == null) {
			Integer version = revision.getVersion() != null ? revision.getVersion() :
				revision.getDto() != null ? revision.getDto().getVersion() : null;
			// Type 12 artifacts that point at head are checked as the head version, whatever
			// revision was asked for.
			if (revision.getDto() != null && revision.getDto().isA(12) && revision.getDto().getGenericReferenceId() != null &&
				revision.getDto().getHeadRevision() == VersionedReferableDto.HEAD_VERSION) {
				version = VersionedReferableDto.HEAD_VERSION;
			}
			return isArtifactVersionEditable(user, revision.getId(), version, revision.getTypeId());
		}
		return false;
	}

	public boolean isArtifactVersionEditable(UserDto user, Integer artifactId, Integer revision, Integer artifactType) {
		// Editing needs type 15, or a license other than those two product codes. Writable alone
		// is not enough.
		if (Integer.valueOf(15).equals(artifactType) || licenseCode.hasProductLicenseOtherThan("RH", "SD")) {
			final ArtifactDto artifact = artifactDao.findById(user, artifactId);
			// Only the head revision is editable. A requested revision must equal the stored head,
			// or be HEAD_VERSION.
			if (artifact != null && artifact.isWritable() && !isLockedByAnotherUser(user, artifactId) &&
					(revision == VersionedReferableDto.HEAD_VERSION || IdentifiableDto.compareInteger(artifact.getHeadRevision(), revision) == 0)) {
				if (!artifactApprovalManager.isArtifactEditableInApproval(user, artifact, revision)) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	public boolean isArtifactCommentEditable(HttpServletRequest request, UserDto user, ArtifactDto artifactComment) {
		// The comment owner may always edit it. Otherwise project admins may for project comments,
		// and system admins for global ones.
		if (artifactComment.getOwner().equals(user)) {
			return true;
		} else if (artifactComment.getProject() != null && artifactComment.getProject().getId() != null) {
			return EntityCache.getInstance(user).isProjectAdmin(artifactComment.getProject().getId());
		}
		return EntityCache.getInstance(user).isSystemAdmin();
	}

	public Map<ReferenceDto<ArtifactDto>, ArtifactDto> create(TransactionStatus transaction, UserDto user, boolean resetOwner, List<ArtifactConfiguration> artifactConfigs, ArtifactDto navigationBar) {
		return createOrUpdate(transaction, user, resetOwner, artifactConfigs, navigationBar, Predicates.<ArtifactDto>alwaysTrue());
	}

	public Map<ReferenceDto<ArtifactDto>, ArtifactDto> createOrUpdate(TransactionStatus transaction, UserDto user, boolean resetOwner, List<ArtifactConfiguration> artifactConfigs, ArtifactDto navigationBar, Predicate<? super ArtifactDto> newArtifact) {
		Map<ReferenceDto<ArtifactDto>, ArtifactDto> result = Collections.emptyMap();
		// Each config is handled on its own: a failure is logged and the loop goes on. The batched
		// steps below still run for the rest.
		if (artifactConfigs != null && artifactConfigs.size() > 0) {
			Date now = new Date();
			Set<Integer> artifactIds = new TreeSet<Integer>();
			List<ArtifactDto> artifacts = new LinkedList<ArtifactDto>();
			List<TrackerFieldAccessPermissionDto> permissions = new LinkedList<TrackerFieldAccessPermissionDto>();
			result = new HashMap<ReferenceDto<ArtifactDto>, ArtifactDto>(artifactConfigs.size());
			for (ArtifactConfiguration artifactConfig : artifactConfigs) {
				ArtifactDto artifact = artifactConfig != null ? artifactConfig.getArtifact() : null;
				if (artifact != null) {
					try {
						BinaryStreamDto content = artifactConfig.getContent();
						if (artifact.isA(6) && navigationBar != null) {
							artifact.setGenericReferenceId(navigationBar.getId());
						}
						// newArtifact decides create or update. create() passes alwaysTrue, so
						// everything is inserted.
						if (newArtifact.apply(artifact)) {
							Integer oldId = artifact.getId();
							artifact.setId(null);
							if (resetOwner || artifact.getOwner() == null) {
								artifact.setCreatedAt(now);
								artifact.setOwner(user);
							}
							artifactDao.create(artifact, content);
							// Maps the id the artifact had before insert to its new row, so
							// callers can remap references.
							if (oldId != null) {
								result.put(new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, oldId), artifact);
							}
						} else {
							if (resetOwner || artifact.getLastModifiedBy() == null) {
								artifact.setLastModifiedBy(user);
							}
							if (content != null) {
								artifactDao.update(artifact, content);
							} else {
								// Updates without content are collected and written in one call
								// after the loop.
								artifacts.add(artifact);
							}
						}
						List<AccessPermissionDto> accessPerms = artifactConfig.getPermissions();
						if (accessPerms != null) {
							// A non-null permission list, even an empty one, marks the artifact to
							// have its old permissions wiped.
							artifactIds.add(artifact.getId());
							// Permissions of artifacts bound to an item are left to
							// setItemAttachmentPermissions.
							if (artifactConfig.getItem() == null && accessPerms.size() > 0) {
								for (AccessPermissionDto accessPerm : accessPerms) {
									if (accessPerm != null && (accessPerm.getRoleId() != null || accessPerm.getFieldId() != null)) {
										permissions.add(new TrackerFieldAccessPermissionDto(artifact.getId(), null, accessPerm));
									}
								}
							}
						}
					} catch (Throwable ex) {
						log.error("Could not create or update predefined artifact " + artifact, ex);
					}
				}
			}
			artifactDao.update(artifacts);
			// Old permissions are deleted before new ones are inserted, so a list replaces the
			// previous set.
			batch(transaction, 3, artifactIds.size(), "deleteArtifactAccessPermissions", artifactIds);
			batch(transaction, 1, permissions.size(), "createArtifactAccessPermissions", permissions);
			auditTrailSupport.logPermissionCreateOrUpdate(user, permissions);
		}
		return result;
	}

	public void setItemAttachmentPermissions(TransactionStatus transaction, UserDto user, List<ArtifactConfiguration> artifactConfigs) {
		if (artifactConfigs != null && artifactConfigs.size() > 0) {
			List<TrackerFieldAccessPermissionDto> permissions = new ArrayList<TrackerFieldAccessPermissionDto>();
			for (ArtifactConfiguration artifactConfig : artifactConfigs) {
				TrackerItemDto item = null;
				ArtifactDto attachment = null;
				if (artifactConfig != null &&
						(item = artifactConfig.getItem()) != null && item.getId() != null &&
						(attachment = artifactConfig.getArtifact()) != null && attachment.getId() != null) {
					List<AccessPermissionDto> accessPerms = artifactConfig.getPermissions();
					if (accessPerms != null && accessPerms.size() > 0) {
						for (AccessPermissionDto accessPerm : accessPerms) {
							if (accessPerm != null && accessPerm != null && (accessPerm.getRoleId() != null || accessPerm.getFieldId() != null)) {
								permissions.add(new TrackerFieldAccessPermissionDto(attachment.getId(), item.getId(), accessPerm));
							}
						}
					}
				}
			}
			batch(transaction, 1, permissions.size(), "createArtifactAccessPermissions", permissions);
			auditTrailSupport.logPermissionCreateOrUpdate(user, permissions);
		}
	}

	public void create(UserDto currentUser, ArtifactDto artifact, BinaryStreamDto file, HttpServletRequest request) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		// set owner to current user unless a system administrator has passed an owner
		if (artifact.getOwner() == null || artifact.getOwner().getId() == null || !userManager.isSystemAdministrator(currentUser)) {
			artifact.setOwner(currentUser);
		}
		update(currentUser, artifact, file, request, true);
	}

	public void update(UserDto currentUser, ArtifactDto artifact, BinaryStreamDto file, HttpServletRequest request) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		update(currentUser, artifact, file, request, true);
	}

	/**
	 * Inserts or updates the specified {@link ArtifactDto} object into cache and database.<br>
	 * If the passed object has an id, then it is presumed to be an update, otherwise
	 * a new entry in the Database will be created.
	 *
	 * @param user (required) fully configured {@link UserDto} object that holds session
	 *        information of the user performing this action
	 * @param artifact (required)
	 * @param file (optional) content of the artifact
	 * @param request (optional)
	 * @param fireEvents true if events should be propagated around
	 * @throws IllegalArgumentException if any of the arguments are null
	 * @throws ChangeVetoedException
	 */
	public void update(UserDto user, ArtifactDto artifact, BinaryStreamDto file, HttpServletRequest request, boolean fireEvents) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		if (!validate(user, artifact)) {
			log.warn("Ignoring update() by anonymous user");
			return;
		}

		if (artifact instanceof ReadOnlyDto) {
			throw new IllegalArgumentException("Cannot update read-only artifact " + artifact);
		}

		// The name is normalized before any checks, so length and conflicts are judged on the
		// stored form.
		String normalized = normalizedName(artifact.getName());
		if (StringUtils.isBlank(normalized)) {
			throw new ArtifactNameConflictException("Invalid artifact name: " + artifact.getName());
		}

		// The 255-character limit applies to the normalized name, after cleanup and slash
		// replacement.
		if (StringUtils.length(normalized) > 255) {
			throw new IllegalArgumentException("Artifact name: " + artifact.getName() + " is too long (Max. " + 255 + ")");
		}

		artifact.setName(normalized);

		boolean artifactNewlyCreated = artifact.getId() == null;
		// Looked up before any id is assigned: with an id it finds by id, otherwise by parent or
		// scope and name.
		ArtifactDto oldArtifact = findByExample(user, artifact, null);
		if (artifact.getId() != null && oldArtifact == null) {
			// id is set but cannot be found in the DB
			throw new IllegalArgumentException("Artifact with id: " + artifact.getId() + " not found");
		}

		final Extension extension = extensions.get(artifact.getTypeId());
		// An artifact whose type has a registered extension must be an instance of that
		// extension's entity class; otherwise its create and update calls would get the wrong DTO
		// type.
		if (extension != null && !extension.getDaoExtension().getEntityClass().isInstance(artifact)) {
			throw new IllegalArgumentException("Artifacts with typeId=" + artifact.getTypeId() + " must be instances of " + extension.getDaoExtension().getEntityClass());
		}

		if (artifact.getId() == null) {
			// Types 13, 15, 36 and 35 are always created new, even if an artifact with the same
			// name exists at the same place.
			if (artifact.isA(13, 15, 36, 35)) {
				// no name conflict check for these types
			} else if (oldArtifact != null &&
					(!oldArtifact.isDeleted() || !oldArtifact.isA(37)) &&
					(!oldArtifact.isDeleted() || handleAsUpdate(user, oldArtifact, artifact)) &&
					(extension == null || extension.overwrite(request, user, artifact, oldArtifact))) {
				// set the ID of the object to overwrite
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
				// Access flags come from the stored artifact, so the overwritten artifact's
				// permissions stay in effect.
				artifact.setReadable(oldArtifact.isReadable());
				artifact.setWritable(oldArtifact.isWritable());
			} else if ((oldArtifact == null || oldArtifact.isDeleted() && oldArtifact.isA(37)) &&
					(artifact.getParent() != null || StringUtils.isNotBlank(artifact.getScopeName()))) {
				// it is a new object
				Integer parentId = artifact.getParent() != null ? artifact.getParent().getId() : null;
				if (parentId == null) {
					// we have the path only
					DirectoryDto parent = artifactDao.resolve(artifact.getProject() != null ? artifact.getProject().getId() : null, StringUtils.trimToNull(artifact.getScopeName()));
					if (parent != null) {
						parentId = parent.getId();
					}
				}
				ArtifactDto parent = artifactDao.findById(parentId);
				if (parent == null) {
					throw new IllegalArgumentException("Invalid parent");
				}
				artifact.setParent(parent);
				artifact.setProject(parent.getProject());
			}
		} else {
			if (!(artifact.isA(16) || artifact.isA(36))) {
				// The edit check can be skipped by setting SKIP_APPROVAL_WORKFLOW_CHECK on the
				// request; types 16 and 36 are never checked here.
				if (request == null || request.getAttribute("SKIP_APPROVAL_WORKFLOW_CHECK") == null) {
					if (!isArtifactVersionEditable(user, artifact.getId(), artifact.getVersion(), artifact.getTypeId())) {
						if (isLockedByAnotherUser(user, artifact.getId())) {
							UserDto locker = getLocker(user, artifact.getId());
							throw new AccessRightsException(getText(request, "document.lockedBy.info", "{0} currently locked by {1}", getPath(artifact), locker.getName()));
						} else {
							throw new AccessRightsException(artifact.toString());
						}
					}
				}
			}

			ArtifactDto parent = artifact.getParent();
			if (parent != null && parent.getId() != null) {
				parent = artifactDao.findById(parent.getId());
				// silently fix the project + parent references in case these are changed
				artifact.setProject(parent.getProject());
				artifact.setParent(parent);
			}
		}

		// A rename is only detected for existing artifacts; new ones are covered by the creation
		// checks above.
		boolean artifactRenamed = artifact.getId() != null && oldArtifact != null && !StringUtils.equals(artifact.getName(), oldArtifact.getName());
		if (artifact instanceof WikiPageDto && (artifactNewlyCreated || artifactRenamed)) {
			// when a Wikipage is created or renamed, then make sure the name is unique in the given scope
			validateWikiPageName(user, (WikiPageDto)artifact);
		} else if (artifactRenamed &&
				!artifact.isA(13, 15, 29, 36, 35)) {
			// check and verify that the document scope does contain
			// no different document with the same name
			ArtifactDto example = artifact.clone();
			example.setId(null); // let's make sure we get all artifacts found or the input, otherwise it is excluded!
			// A null user is passed so the duplicate search is not limited by the caller's read
			// rights.
			List<ArtifactDto> duplicates = findAllByExample(null, example, null);
			if (duplicates != null && duplicates.size() > 0) {
				for (ArtifactDto duplicate : duplicates) {
					if (!duplicate.isDeleted() && !IdentifiableDto.equals(artifact, duplicate)) {
						if (extension != null) {
							// With an extension, the extension decides what a same-named duplicate
							// means. It may throw, or let the rename go ahead.
							extension.overwrite(request, user, artifact, duplicate);
						} else {
							throw new ArtifactNameConflictException(getText(request, "document.name.conflict", "A document with the name \"{1}\" already exists in {2}",
									getText(request, duplicate.isDirectory() ? "document.directory.label" : "document.label", "Document"),
									artifact.getName(), StringUtils.defaultIfEmpty(artifact.getScopeName(), "/")));
						}
					}
				}
			}
		}

		if (oldArtifact != null && artifact instanceof WikiPageDto && ((WikiPageDto)artifact).isUserPage()) {
			// ensure the original owner of a user page is not altered
			artifact.setOwner(oldArtifact.getOwner());
		}

		try {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					CodeBeamerWikiContext wikiContext = null;
					// Wiki markup is processed before saving, and processAfterSaving runs only
					// once the artifact has an id.
					if (StringUtils.isNotBlank(artifact.getDescription()) && WikiMarkupProcessor.isWikiFormat(artifact.getDescriptionFormat())) {
						wikiContext = new CodeBeamerWikiContext(request, artifact.getProject(), artifact, user);
						artifact.setDescription(wikiMarkupProcessor.processBeforeSaving(request, artifact.getDescription(), wikiContext));
					}

					if (artifact.getId() == null) {
						checkDestination(user, artifact);
						if (extension != null) {
							extension.create(request, transaction, user, artifact, file, fireEvents);
						} else {
							createNew(user, artifact, file, request, fireEvents);
						}
					} else if (!Common.isProxyTransaction()) {
						if (extension != null) {
							extension.update(request, transaction, user, artifact, oldArtifact, file, fireEvents);
						} else {
							updateExisting(user, artifact, oldArtifact, file, request, fireEvents);
						}
					}

					if (wikiContext != null) {
						wikiMarkupProcessor.processAfterSaving(request, 80, artifact.getDescription(), wikiContext);
					}
					return null;
				}
			});

		} catch (Exception ex) {
			// Known checked exceptions are rethrown unwrapped, in this order. Anything else goes
			// through reThrow.
			TransactionSupport.throwIfCheckedException(ex, IllegalArgumentException.class);
			TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
			TransactionSupport.throwIfCheckedException(ex, ArtifactNameConflictException.class);
			TransactionSupport.throwIfCheckedException(ex, ChangeVetoedException.class);

			// now an unknown exception were thrown
			TransactionSupport.reThrow(ex);
		}
	}

	/**
	 * Only the user who trashed the artifact, within the configured window, may have it revived by
	 * a same-named upload. For example with a 600000 ms window and removal at 10:00:00, uploads
	 * until 10:10:00 reuse the old id. Without a removal time this is always false.
	 */
	protected boolean handleAsUpdate(UserDto user, ArtifactDto oldArtifact, ArtifactDto newArtifact) {
		Date removedAt = oldArtifact.getLastModifiedAt();
		UserDto removedBy = oldArtifact.getLastModifiedBy();
		long restorePeriodMs = Config.getDocumentAutoRestoreFromTrashMs();
		return IdentifiableDto.equals(user, removedBy) && removedAt != null && (removedAt.getTime() + restorePeriodMs) >= System.currentTimeMillis();
	}

	public List<ArtifactDto> remove(UserDto user, Collection<?> artifactIds, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		List<ArtifactDto> artifacts = findById(user, artifactIds);
		// A reversible delete: artifacts go to the trash (irreversibly=false) and events are
		// fired.
		delete(user, artifacts, request, false, true);
		return artifacts;
	}

	public List<ArtifactDto> findAllRemoved(UserDto user, Integer projectId) {
		return artifactDao.findAllRemoved(user, projectId, ArtifactConstants.DOCUMENT_NAMES_TO_IGNORE);
	}

	public PaginatedDtoList<ArtifactDto> findRemoved(UserDto user, Integer projectId, String searchPattern, List<Integer> onlyTypes, List<String> excludeNames, PaginatedDtoList<?> page) {
		searchPattern = StringUtils.trimToNull(searchPattern);
		Criteria criteria = new Criteria();
		if (onlyTypes != null && !onlyTypes.isEmpty()) {
			criteria.add(Restrictions.in("OBJ.type_id", onlyTypes));
		}
		if (excludeNames != null && excludeNames.size() > 0) {
			criteria.addDisjunction(Arrays.asList(Restrictions.isNull("REV.name"), Restrictions.isNotIn("REV.name", excludeNames)));
		}
		criteria.add(Restrictions.eq("OBJ.deleted", Integer.valueOf(1)));
		if (page == null) {
			page = new PaginatedDtoList<ArtifactDto>(1, 25, Collections.<ArtifactDto>emptyList(), 0);
		}
		if (page.getSortCriterion() == null) {
			page.setSortCriterion("path");
		}
		if (searchPattern != null) {
			// _ and % are escaped first, so they match literally. Then * and ? become SQL
			// wildcards. For example "a_b*" becomes "a\_b%".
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
		return artifactDao.findByCriteria(user, projectId, criteria, page);
	}

	public void restore(UserDto user, Collection<?> artifactIds, HttpServletRequest request) {
		restore(user, artifactIds, request, true);
	}

	public void restore(UserDto user, Collection<?> artifactIds, final HttpServletRequest request, boolean checkWritePermission) {
		if (user == null || user.getId() == null) {
			throw new IllegalArgumentException("Unknown user cannot restore documents");
		}
		// Only trashed artifacts are loaded; with checkWritePermission, any the user cannot write
		// are dropped quietly.
		final List<ArtifactDto> artifacts = artifactDao.findRemovedById(user, artifactIds);
		if (checkWritePermission) {
			CollectionUtils.filter(artifacts, new org.apache.commons.collections.Predicate() {
				@Override
				public boolean evaluate(Object object) {
					ArtifactDto artifact = (ArtifactDto)object;
					return artifact.isDeleted() && artifact.isWritable();
				}
			});
		}
		synchronized (trashLock) {
			doInTransaction(new TransactionCallback<Set<Integer>>() {
				@Override
				public Set<Integer> doInTransaction(TransactionStatus transaction) throws Exception {
					Set<Integer> result = ArtifactManager.this.artifactDao.restore(user, artifacts);
					// Extensions are told only about the artifacts the DAO actually restored, with
					// events off.
					for (ArtifactDto artifact : artifactDao.findById(result)) {
						Extension extension = ArtifactManager.this.extensions.get(artifact.getTypeId());
						if (extension != null) {
							extension.restore(request, transaction, user, artifact, false);
						}
					}
					return result;
				}
			});
		}
	}

	public void delete(UserDto user, Integer artifactId, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		delete(user, Collections.singletonList(artifactId), request);
	}

	/**
	 * Deletes the specified {@link ArtifactDto} objects from cache and database.<br>
	 *
	 * @param user the {@link UserDto} object that holds session
	 *        information of the user performing this action
	 * @param artifacts ids of the {@link ArtifactDto} objects to delete
	 * @throws AccessRightsException if user cannot delete this artifact
	 * @throws ChangeVetoedException if some entity is locked or some operation vetoed by a listener
	 */
	public void delete(UserDto user, Collection<?> artifacts, HttpServletRequest request) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		EntityCache cache = EntityCache.getInstance(user);
		// IgnoreDeletedFlag lets ids of trashed artifacts resolve too; the previous options are
		// restored in finally.
		EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
		try {
			List<ArtifactDto> artifactDtos = findById(user, artifacts);
			delete(user, artifactDtos, request, true, true);
		} finally {
			cache.setOptions(EntityCache.ARTIFACT_TYPE, options);
		}
	}

	protected void delete(UserDto user, ArtifactDto artifact, HttpServletRequest request, boolean fireEvents) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		delete(user, PersistenceUtils.createSingleItemList(artifact), request, true, fireEvents);
	}

	/**
	 * Deletes the specified {@link ArtifactDto} objects from cache and database.<br>
	 *
	 * @param user the {@link UserDto} object that holds session
	 *        information of the user performing this action
	 * @param artifacts {@link ArtifactDto} objects to delete
	 * @param request the HTTP request object that has invoked the delete or null if not invoked from the Web UI
	 * @param irreversibly when false the documents are only moved to the trash
	 * @param fireEvents when true listeners are notified about deletion
	 * @throws AccessRightsException if user cannot delete this artifact
	 * @throws ChangeVetoedException if some entity is locked or some operation vetoed by a listener
	 */
	protected void delete(UserDto user, List<? extends ArtifactDto> artifacts, HttpServletRequest request, boolean irreversibly, boolean fireEvents) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
		if (Config.isAnonymousUser(user)) {
			log.warn("Ignoring delete() by anonymous user");
			return;
		}

		if (artifacts != null && artifacts.size() > 0) {
			Map<Integer, List<ArtifactDto>> extended = new HashMap<Integer, List<ArtifactDto>>(extensions.size());
			EntityCache cache = EntityCache.getInstance(null);
			List<String> locks = new ArrayList<String>();
			Set<Integer> specialIds = new HashSet<Integer>();
			// Lock checks cover the whole subtree. A reversible delete looks only at non-deleted
			// items (Boolean.FALSE); an irreversible one looks at all of them.
			for (ArtifactDto artifact : artifactDao.findAllRecursively(null, artifacts, null, false, irreversibly ? null : Boolean.FALSE)) {
				final Extension extension = extensions.get(artifact.getTypeId());
				if (extension != null) {
					List<ArtifactDto> special = extended.get(artifact.getTypeId());
					if (special == null) {
						extended.put(artifact.getTypeId(), special = new ArrayList<ArtifactDto>());
					}
					special.add(artifact);
					specialIds.add(artifact.getId());
				}
				// Locks on items already in the trash are ignored.
				if (!artifact.isDeleted()) {
					LockInfo lock = getLock(null, artifact.getId());
					if (lock != null && lock.getUserId() != null && (user == null || !lock.getUserId().equals(user.getId()))) {
						UserDto locker = cache.getUser(lock.getUserId());
						locks.add(getText(request, "document.lockedBy.info", "{0} currently locked by {1}", getPath(artifact), locker.getName()));
					}
				}
			}
			// All conflicting locks are gathered first, so the message lists every locked path,
			// one per line.
			if (locks.size() > 0) {
				throw new ChangeVetoedException(StringUtils.join(locks, ",\n"));
			}
			for (ArtifactDto artifact : artifacts) {
				if (!artifact.isDeleted()) {
					// Permission and vetoes are checked for every root before anything is written.
					// A single refusal stops the whole batch.
					checkPermission(user, artifact, 3);
					// Artifacts handled by an extension get no Deleted events from here; their
					// extension receives fireEvents instead.
					if (fireEvents && !specialIds.contains(artifact.getId())) {
						String message = eventMulticaster.fire(Deleted, new BaseEvent<ArtifactDto, Void, Void>(true, artifact, user, request));
						if (message != null) {
							log.info("Remove of artifact [" + artifact + "] denied: " + message);
							throw new ChangeVetoedException(message);
						}
					}
				}
			}
			// trashLock serializes deleting, restoring and emptying the trash across threads.
			synchronized (trashLock) {
				Set<Integer> removedIds = doInTransaction(new TransactionCallback<Set<Integer>>() {
					@Override
					public Set<Integer> doInTransaction(TransactionStatus transaction) throws Exception {
						for (Map.Entry<Integer, List<ArtifactDto>> special : extended.entrySet()) {
							Extension extension = extensions.get(special.getKey());
							for (ArtifactDto artifact : special.getValue()) {
								// Irreversible deletion hands every extension artifact over, even
								// trashed ones; moving to trash only hands over live ones.
								if (irreversibly) {
									extension.delete(request, transaction, user, artifact, fireEvents);
								} else if (!artifact.isDeleted()) {
									extension.remove(request, transaction, user, artifact, fireEvents);
								}
							}
						}
						return irreversibly ?
								ArtifactManager.this.artifactDao.delete(user, artifacts) :
								ArtifactManager.this.artifactDao.remove(user, artifacts);
					}
				});

				indexer.delete(EntityCache.ARTIFACT_TYPE, removedIds);
			}
			// Post-delete events are sent after the transaction, and listener errors are only
			// logged.
			if (fireEvents) {
				for (ArtifactDto artifact : artifacts) {
					if (!artifact.isDeleted() && !specialIds.contains(artifact.getId())) {
						try {
							eventMulticaster.fire(Deleted, new BaseEvent<ArtifactDto, Void, Void>(false, artifact, user, request));
						} catch (Throwable ex) {
							log.info("Exception during Deleted notification for " + artifact, ex);
						}
					}
				}
			}
		}
	}

	public void deleteAll(UserDto user, ProjectDto project, final HttpServletRequest request) throws AccessRightsException {
		if (project == null || project.getId() == null) {
			throw new IllegalArgumentException("project must not be null");
		}
		AccessRightsException ex = new AccessRightsException("User '" + user + "' has no permission to delete all documents of project " + project);
		if (user == null || Config.isAnonymousUser(user)) {
			throw ex;
		}
		EntityCache cache = EntityCache.getInstance(user);
		if (!cache.isSystemAdmin() && !cache.isProjectAdmin(project.getId())) {
			throw ex;
		}
		synchronized (trashLock) {
			// An admin check was already made above, so the project is never null here.
			Set<Integer> removedIds = artifactDao.deleteByProject(user, project != null ? project.getId() : null, new ArtifactDao.DeleteListener() {
				@Override
				public void delete(TransactionStatus transaction, Collection<Integer> artifactIds) throws Exception {
					for (Extension extension : extensions.values()) {
						extension.delete(request, transaction, user, artifactIds);
					}
				}
			});
			indexer.delete(EntityCache.ARTIFACT_TYPE, removedIds);
		}
	}

	public void deleteAllRemoved(final UserDto user, Collection<?> projectIds, final HttpServletRequest request) throws AccessRightsException {
		if (Config.isAnonymousUser(user)) {
			log.warn("Ignoring deleteAllRemoved() by anonymous user");
			return;
		}
		List<Integer> projIds = PersistenceUtils.grabIds(projectIds);
		// A null project list means all projects, and only a system administrator may ask for
		// that. An empty list does nothing.
		if (projIds == null || projIds.size() > 0) {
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
				session.getAclCache().getUserProjectPermissions(user, projIds);
			}
			synchronized (trashLock) {
				for (ProjectDto project : projects) {
					// Processing stops at the first project the user does not administer. Projects
					// handled before it have already been emptied.
					if (session.isSystemAdmin() || session.isProjectAdmin(project.getId())) {
						Set<Integer> removedIds = artifactDao.deleteRemovedByProject(user, project.getId(), new ArtifactDao.DeleteListener() {
							@Override
							public void delete(TransactionStatus transaction, Collection<Integer> artifactIds) throws Exception {
								for (Extension extension : extensions.values()) {
									extension.delete(request, transaction, user, artifactIds);
								}
							}
						});
						indexer.delete(EntityCache.ARTIFACT_TYPE, removedIds);
					} else {
						throw new AccessRightsException("Only projects administrators are allowed to empty trash");
					}
				}
			}
		}
	}

	/**
	 * @param user
	 * @param artifact
	 * @param file to create the artifact with the associated content (File, SCC version etc.)
	 * @param request
	 * @param fireEvents
	 */
	protected void createNew(UserDto user, ArtifactDto artifact, BinaryStreamDto file, HttpServletRequest request, boolean fireEvents) throws AccessRightsException, ChangeVetoedException {
		// The lock extension is looked up by type; artifacts of other types are created without
		// it.
		LockExtension lockExtension = lockExtensions.get(artifact.getTypeId());
		boolean isLocked = false;
		LockExtension.LockExtensionInfo lockInfo = new LockExtension.LockExtensionInfo(user.getId(), UUID.randomUUID(),
				request != null && request.getLocale() != null ? request.getLocale() : user.getLocale());
		if (lockExtension != null) {
			isLocked = lockExtension.tryToLock(lockInfo);
		}

		try {
			// Plain files and directories (FILE and DIR) cannot be created when the 'documents'
			// module is disabled. Other types are not affected.
			if (licenseCode != null && !licenseCode.isEnabled("documents") && (FILE.equals(artifact.getTypeId()) || DIR.equals(artifact.getTypeId()))) {
				// files and directories require the 'documents' module
				throw new AccessRightsException("Module 'Documents' is not enabled in " + licenseCode.getType());
			}

			if (artifact.isA(12)) {
				checkNewBaseline(artifact);
			}

			checkPermission(user, artifact, 1);

			if (log.isDebugEnabled()) {
				log.debug("Creating artifact name <" + artifact.getName() + "> project-id: " + (artifact.getProject() != null ? artifact.getProject().getId().toString() : "#") + " parent-id: " + (artifact.getParent() == null ? "#" : artifact.getParent().getId().toString()));
			}

			// set owner to current user unless a system administrator has passed an owner
			if (artifact.getOwner() == null || artifact.getOwner().getId() == null || !userManager.isSystemAdministrator(user)) {
				artifact.setOwner(user);
			}

			if (fireEvents) {
				// Listeners are first called with true, before the write, and can veto the
				// creation. They are called again with false after the write, with a flag that
				// says whether content was given.
				String message = eventMulticaster.fire(Created, new BaseEvent<ArtifactDto, Void, Boolean>(true, artifact, user, request));
				if (message != null) {
					log.warn("Create of artifact [" + artifact + "] denied: " + message);
					throw new ChangeVetoedException(message);
				}
			}

			// create artifact
			artifactDao.create(artifact, file);

			// fire event
			if (fireEvents) {
				eventMulticaster.fire(Created, new BaseEvent<ArtifactDto, Void, Boolean>(false, artifact, null, user, request, Boolean.valueOf(file != null)));
			}
		} catch (Exception e) {
			// The lock is released only if this call took it and creation failed. On success the
			// lock stays held for the caller to release later.
			if (isLocked) {
				lockExtension.unlock(lockInfo);
			}
			throw e;
		}
	}

	/**
	 * @param user
	 * @param artifact
	 * @param original
	 * @param file parameter is used to update the artifact with the associated content (File, SCC version etc.).
	 * @param request
	 * @param fireEvents
	 * @throws ChangeVetoedException
	 */
	protected void updateExisting(UserDto user, ArtifactDto artifact, ArtifactDto original, BinaryStreamDto file, HttpServletRequest request, boolean fireEvents) throws AccessRightsException, ChangeVetoedException {
		// get original object from DB, so this *MUST* exist
		if (!IdentifiableDto.equals(original, artifact)) {
			original = artifactDao.findById(user, artifact.getId());
		}

		// check rights
		checkPermission(user, artifact, 2);

		if (log.isDebugEnabled()) {
			log.debug("Updating artifact name <" + artifact.getName() + "> (id: " + artifact.getId() + ") project-id: " + (artifact.getProject() != null ? artifact.getProject().getId().toString() : "#") + " parent-id: " + (artifact.getParent() == null ? "#" : artifact.getParent().getId().toString()) + " fireEvents: " + fireEvents);
		}

		// The frozen check applies only when new file content is supplied; metadata of a frozen
		// file can still change.
		if (artifact.isFile() && file != null) {
			ArtifactAdditionalInfoDto settings = original.getAdditionalInfo();
			if (settings != null && Boolean.TRUE.equals(settings.isContentFrozen())) {
				String msg = "Content of document '" + getPath(artifact) + "' (id: " + artifact.getId() + ") is frozen: No update allowed";
				log.warn(msg);
				throw new AccessRightsException(msg);
			}
			if (settings != null && settings.getApprovalWorkflow() != null) {
				// keep the approval workflow settings of the original artifact
				ArtifactAdditionalInfoDto newSettings = artifact.getAdditionalInfo();
				if (newSettings != null) {
					newSettings.setApprovalWorkflow(settings.getApprovalWorkflow());
					// Without a published revision, the original's current version becomes the
					// published one.
					newSettings.setPublishedRevision(settings.getPublishedRevision() != null ? settings.getPublishedRevision() : original.getVersion());
				} else if (settings.getPublishedRevision() == null) {
					newSettings = (ArtifactAdditionalInfoDto)original.getAdditionalInfo().clone();
					newSettings.setPublishedRevision(original.getVersion());
					artifact.setAdditionalInfo(newSettings);
				}
			}
		}

		artifact.setLastModifiedBy(user);
		artifact.setLastModifiedAt(new Date());

		if (fireEvents) {
			String message = eventMulticaster.fire(Updated, new BaseEvent<ArtifactDto, ArtifactDto, Boolean>(true, artifact, original, user, request));
			if (message != null) {
				log.warn("Update of" + "artifact [" + original + "] denied: " + message);
				throw new ChangeVetoedException(message);
			}
		}

		artifactDao.update(artifact, file);
		// Temp copies are removed after every update; an I/O failure here does not fail the
		// update.
		try {
			documentScc.deleteTemp(null, artifact);
		} catch (IOException ex) {
			// ignored
		}
		if (fireEvents) {
			eventMulticaster.fire(Updated, new BaseEvent<ArtifactDto, ArtifactDto, Boolean>(false, artifact, original, user, request, Boolean.valueOf(file != null)));
		}
	}

	public void checkNewBaseline(ArtifactDto baseline) throws ChangeVetoedException {
		// only 2 baselines per project unless the 'baselines' option is enabled
		if (baseline != null && baseline.getTypeId() != null && baseline.getTypeId().intValue() == 12) {
			// This if has no braces, so the count check below is its whole body. The
			// two-per-project limit applies only when the 'baselines' option is disabled. With two
			// non-removed type-12 artifacts already in the project, a third is vetoed. A baseline
			// with no project is always vetoed.
			if (licenseCode != null && !licenseCode.isEnabled("baselines"))
			// count baselines and check
			if (baseline.getProject() == null || artifactDao.findCountAllNonRemovedFiles(baseline.getProject().getId(), Collections.singletonList(baseline.getTypeId())) >= 2) {
				throw new ChangeVetoedException("Only 2 baselines per project are allowed, because option 'baselines' is not enabled in " + licenseCode.getType());
			}
		}
	}

	/**
	 * With no destination, a blank artifact is checked, meaning the global top level. With an id
	 * it is reloaded so stale DTO data cannot widen rights.
	 */
	public ArtifactDto checkDestination(UserDto user, ArtifactDto destination) throws AccessRightsException {
		// get actual destination from DB (if exists by id)
		if (destination == null) {
			destination = new ArtifactDto();
		} else if (destination.getId() != null) {
			destination = findById(user, destination.getId());
		}

		// check rights
		checkWritePermission(user, destination);

		// Type 37 needs only write access, not the project add rights.
		if (destination.isA(37)) {
			return destination;
		}

		// check add rights for the corresponding project
		if ((!destination.isA(13) || destination.getParent() == null || destination.getParent().getId() == null) &&
				!(destination.isA(8, 32) && IdentifiableDto.equals(user, destination.getOwner()))) {
			ProjectDto project = destination.getProject();
			String msg = null;
			if (project != null) {
				if (!EntityCache.getInstance(user).hasPermission(project, ProjectPermission.document_add) ||
						(destination.isA(29) && !EntityCache.getInstance(user).hasPermission(UserPermission.queries_view))) {
					msg = "User '" + user + "' has no permission to add documents to project " + project;
				}
			} else if (!EntityCache.getInstance(user).hasPermission(UserPermission.document_add_global)) {
				// Type 29 needs only queries_view at the global level.
				if (destination.isA(29) && EntityCache.getInstance(user).hasPermission(UserPermission.queries_view)) {
					return destination;
				}
				msg = "User '" + user + "' has no permission to add global documents";
			}
			if (msg != null) {
				log.warn(msg);
				throw new AccessRightsException(msg);
			}
		}

		return destination;
	}

	protected Integer getMappedType(Integer typeId, Map<Integer, Integer> mapping) {
		Integer mappedTypeId = typeId != null && mapping != null ? mapping.get(typeId) : null;
		return mappedTypeId != null ? mappedTypeId : typeId;
	}

	protected void addBaselineSources(UserDto user, List<ArtifactRevision<ArtifactDto>> rootArtifacts, Set<Integer> filter, List<ArtifactRevision<ArtifactDto>> sourceArtifacts) {
		for (ArtifactRevision<ArtifactDto> rootReference : rootArtifacts) {
			ArtifactDto artifact = rootReference.getDto();
			if (artifact != null && !artifact.isDeleted()) {
				Directory baseline = rootReference.getBaseline();
				String prefix = null;
				if (artifact.isA(12)) {
					baseline = artifactDao.getBaseline(artifact.getId());
					// A top-level type-12 artifact is turned into a type-2 folder copy. Its items
					// are placed under its name, so the copy becomes a plain directory tree.
					if (baseline.getRoot().getParentId() == null) {
						// this is a top-level baseline
						artifact = artifactDao.setScope(artifact.clone());
						artifact.setTypeId(DIR); // convert to a directory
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
							@SuppressWarnings("unchecked")
							ArtifactDto dto = artifactDao.setScope(item).getDto().clone();
							baseline.setRelative(dto, root, true);
							if (prefix != null) {
								if (dto.getScopeName() == null) {
									dto.setScopeName(prefix);
								} else {
									// For example prefix "B1" and scope "docs" give "B1/docs"; a
									// null scope gives just "B1".
									dto.setScopeName(prefix + '/' + dto.getScopeName());
								}
							}
							// Replaces the revision's DTO with the adjusted clone, so later steps
							// see the relative scope.
							EntityResolver.setReferableDto(item, dto);
							sourceArtifacts.add(item);
						}
					}
				}
			}
		}
	}

	/**
	 * Retrieves all artifacts to be copied or moved from the given source project to the specified destination
	 */
	public List<ArtifactRevision<ArtifactDto>> getAllArtifactsToCopyOrMove(HttpServletRequest request, UserDto user, Collection<?> artifacts, Map<Integer, Integer> mapping, ProjectDto targetProject, ArtifactDto targetParent, boolean isCopy, Map<NamedDto, ArtifactDto> existingArtifacts)
			throws AccessRightsException, ArtifactNameConflictException {
		boolean isMove = !isCopy;
		List<ArtifactRevision<ArtifactDto>> sourceArtifacts = Collections.emptyList();
		if (Config.isAnonymousUser(user)) {
			log.warn("Ignoring copy() or move() by anonymous user");
			return Collections.emptyList();
		}
		if (existingArtifacts != null) {
			existingArtifacts.clear();
		}
		if (artifacts != null && artifacts.size() > 0) {
			Directories dirs = new Directories(artifactDao);
			Set<IdentifiableDto> dirIds = new HashSet<IdentifiableDto>();
			Set<Integer> docIds = new TreeSet<Integer>();

			// The caller's mapping is copied so that removing 12 and forcing 13 do not change it.
			if (mapping != null && mapping.size() > 0) {
				// there is a non-empty type mapping
				mapping = new HashMap<Integer, Integer>(mapping);
				mapping.remove(Integer.valueOf(12)); // we cannot convert to a baseline while copying/moving
				mapping.put(13, 13); // type 13 is always kept
			} else {
				// there is an empty type mapping
				mapping = null;
			}

			String targetDirName = targetParent != null ? dirs.get(targetParent.getProject()).getPath(targetParent) + '/' : null;
			List<ArtifactRevision<ArtifactDto>> rootArtifacts = artifactDao.findRevisions(user, artifacts);
			for (ArtifactRevision<ArtifactDto> rootReference : rootArtifacts) {
				if (rootReference.getBaseline() == null) {
					ArtifactDto artifact = rootReference.getDto();
					if (artifact != null && artifact.getId() != null && !artifact.isDeleted() &&
							(isMove || !artifact.isA(12))) {
						docIds.add(artifact.getId());
						if (isMove && targetDirName != null && IdentifiableDto.equals(targetProject, artifact.getProject())) {
							String dirName = dirs.get(artifact.getProject()).getPath(artifact) + '/';
							// Both paths end in '/', so "/a/" blocks moving "/a" into "/a/b/", but
							// not into "/ab/".
							if (targetDirName.startsWith(dirName)) {
								log.warn("Cannot move to subdirectory: " + dirName);
								throw new CopyToSubdirectoryException(dirName);
							}
						}
						Directory.Node dir = dirs.getNode(artifact);
						if (dir != null) {
							// For copy only non-deleted descendants are taken (Boolean.FALSE); for
							// move, deleted ones come too. A non-null mapping also limits
							// descendants to the mapped source types.
							dirIds.addAll(dir.getDescendants(isCopy ? Boolean.FALSE : null, mapping != null ? mapping.keySet() : null));
						} else {
							dirIds.add(artifact);
						}
					}
				}
			}
			if (docIds.size() > 0) {
				Criteria criteria = new Criteria();
				// Selects the chosen roots plus the direct children of every collected directory.
				if (!dirIds.isEmpty()) {
					List<Criterion> dirCriterias = new ArrayList<Criterion>(2);
					dirCriterias.add(Restrictions.in("OBJ.id", docIds));
					dirCriterias.add(Restrictions.in("OBJ.parent_id", PersistenceUtils.grabIds(dirIds)));
					criteria.addDisjunction(dirCriterias);
				} else {
					criteria.add(Restrictions.in("OBJ.id", docIds));
				}
				if (isCopy) {
					if (mapping != null && mapping.size() > 0) {
						// only files with a known mapped type
						criteria.add(Restrictions.in("OBJ.type_id", mapping.keySet()));
					} else {
						criteria.add(Restrictions.ne("OBJ.type_id", Integer.valueOf(12)));
					}
					criteria.add(Restrictions.eq("OBJ.deleted", Integer.valueOf(0)));
				}
				sourceArtifacts = ArtifactRevision.wrap(artifactDao.findByCriteria(user, criteria, true, true));
			}

			if (isCopy) {
				// emptyList() is immutable, so it is replaced before addBaselineSources appends to
				// it.
				if (sourceArtifacts.isEmpty()) {
					sourceArtifacts = new ArrayList<ArtifactRevision<ArtifactDto>>();
				}
				addBaselineSources(user, rootArtifacts, mapping != null ? mapping.keySet() : null, sourceArtifacts);
			}

			Directory targetTree = dirs.get(targetProject);
			Directory.Node targetRoot = targetTree.getNode(targetParent);
			QualifiedNames qNames = new QualifiedNames(targetTree);
			if (targetRoot == null) {
				targetRoot = targetTree.getRoot();
			}
			Queue<ArtifactDto> removeSubTree = new LinkedList<ArtifactDto>();

			// check for each source file if the target exists
			// and the user has sufficient rights
			Iterator<ArtifactRevision<ArtifactDto>> it = sourceArtifacts.iterator();
			while (it.hasNext()) {
				final ArtifactRevision<ArtifactDto> ref = it.next();
				ArtifactDto obj = ref.getDto();
				// For a move, trashed sources stay in the list and are handled by the move loop.
				// For a copy they are dropped together with their whole subtree.
				if (obj.isDeleted()) {
					if (isCopy) {
						// it is completely ignored for copy
						removeSubTree.add(obj);
						it.remove(); // ignore deleted file
						continue;
					}
				} else if (!obj.isReadable()) {
					// An unreadable artifact the user picked explicitly, or any unreadable one
					// during a move, stops the operation. An unreadable descendant is silently
					// left out of a copy with its subtree.
					if (isMove || artifacts.contains(obj)) {
						log.info("Artifact is not readable. User: " + user + ", Artifact: " + obj);
						throw new AccessRightsException(getPath(obj));
					}
					// it is completely ignored for copy
					removeSubTree.add(obj);
					it.remove(); // ignore unreadable file
					continue;
				} else if (isMove && !isArtifactVersionEditable(user, ref)) {
					// source file should be writable
					log.info("Artifact is not writable. User: " + user + ", Artifact: " + obj);
					throw new NoEditPermissionsException(user, artifactDao.setScope(obj));
				}
				if (ref.getBaseline() == null) {
					if (obj instanceof ReadOnlyDto) {
						// Read-only DTOs are cloned because setScope and setRelative below change
						// them.
						ref.setDto(obj = obj.clone());
					} else {
						if (ref.getVersion() == null) {
							ref.setVersion(obj.getVersion());
						}
					}
					Directory dir = dirs.get(obj.getProject());
					dir.setScope(obj);
					// Makes scope names relative to the selected roots, so "proj/a/b/x" under root
					// "a" becomes "b/x" and can be resolved under the target parent.
					dir.setRelative(obj, docIds, true);
				}
				if (obj.getScopeName() != null) {
					Directory.Node targetLoc;
					if ((targetLoc = targetRoot.resolve(obj.getScopeName())) != null) {
						qNames.add(targetLoc.getId(), getMappedType(obj.getTypeId(), mapping), obj.getName());
					}
				} else {
					qNames.add(targetParent != null ? targetParent.getId() : null, getMappedType(obj.getTypeId(), mapping), obj.getName());
				}
			}
			// Breadth-first removal: every child of a skipped artifact is queued in turn, so whole
			// skipped subtrees leave sourceArtifacts.
			while (removeSubTree.size() > 0) {
				ArtifactDto parent = removeSubTree.poll();
				if (sourceArtifacts.size() > 0) {
					Iterator<ArtifactRevision<ArtifactDto>> it1 = sourceArtifacts.iterator();
					while (it1.hasNext()) {
						final ArtifactRevision<ArtifactDto> ref = it1.next();
						ArtifactDto obj = ref.getDto();
						if (IdentifiableDto.equals(parent, obj.getParent())) {
							removeSubTree.add(obj);
							it1.remove();
						}
					}
				}
			}
			if (!qNames.isEmpty()) {
				Criteria criteria = new Criteria();
				// Existing targets are looked up with a cap on the deleted level, so some trashed
				// artifacts still count as conflicts.
				criteria.add(Restrictions.lt("OBJ.deleted", Integer.valueOf(5000)));
				List<ArtifactDto> existingTargetArtifacts = artifactDao.findByCriteria(user, qNames, criteria, true, true);
				if (existingTargetArtifacts != null && existingTargetArtifacts.size() > 0) {
					ArtifactDto helper = new ArtifactDto();
					Set<Integer> rootIds = targetParent != null ? Collections.singleton(targetParent.getId()) : Collections.<Integer>emptySet();
					for (ArtifactDto obj : existingTargetArtifacts) {
						Extension extension = extensions.get(obj.getTypeId());
						// The extension is asked with a null request artifact; a refusal blocks
						// the whole copy or move.
						if (extension != null && !extension.overwrite(request, user, null, obj)) {
							log.info("Overwriting artifact denied. User: " + user + ", Obj: " + obj);
							throw new NoEditPermissionsException(user, artifactDao.setScope(obj));
						}
						if (!obj.isDeleted() && !isArtifactVersionEditable(user, obj.getId(), VersionedReferableDto.HEAD_VERSION, obj.getTypeId())) {
							// target (existing) file should be writable
							log.info("Artifact is not writable. User: " + user + ", Obj: " + obj);
							throw new NoEditPermissionsException(user, artifactDao.setScope(obj));
						}
						if (existingArtifacts != null) {
							helper.setId(obj.getId());
							helper.setParent(obj.getParent());
							helper.setName(obj.getName());
							targetTree.setRelative(helper, rootIds, false);
							// Keys are type plus path relative to targetParent, so the copy and
							// move loops can match them against the source's getPath().
							existingArtifacts.put(new ReadOnlyNamedDto(obj.getTypeId(), helper.getPath()), obj);
						}
					}
				}
			}
			// Sorted by type, then scope, then name, which is the order the copy and move loops
			// walk and register parents in.
			if (sourceArtifacts.size() > 1) {
				Collections.sort(sourceArtifacts, new Comparator<ReferenceDto<ArtifactDto>>() {
					@Override
					public int compare(ReferenceDto<ArtifactDto> r1, ReferenceDto<ArtifactDto> r2) {
						final ArtifactDto a1 = r1.getDto();
						final ArtifactDto a2 = r2.getDto();
						int res = ArtifactDto.compareType(a1.getTypeId(), a2.getTypeId());
						if (res == 0 && (res = ArtifactDto.compareScope(a1.getScopeName(), a2.getScopeName())) == 0) {
							res = NamedDto.compareString(a1.getName(), a2.getName());
						}
						return res;
					}
				});
			}
		}
		return sourceArtifacts;
	}

	protected void removePath(Map<? extends NamedDto, ? extends ArtifactDto> pathMap, NamedDto path) {
		pathMap.remove(path);
		// The '/' suffix keeps "docs" from also removing the sibling "docs2". Only real
		// descendants like "docs/a" are removed.
		String prefix = path.getName() + '/';
		Iterator<? extends NamedDto> it = pathMap.keySet().iterator();
		while (it.hasNext()) {
			if (StringUtils.startsWith(it.next().getName(), prefix)) {
				it.remove();
			}
		}
	}

	protected void addReference(Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap, ReferenceDto<?> source, ReferableDto target) {
		if (source != null && source.getTypeId() != null && source.getId() != null && target != null) {
			Map<ReferenceDto<?>, ReferableDto> typeMap = refMap.get(source.getTypeId());
			if (typeMap == null) {
				refMap.put(source.getTypeId(), typeMap = new HashMap<ReferenceDto<?>, ReferableDto>(128));
			}
			typeMap.put(source, target);
		}
	}

	protected void addReferences(Map<ArtifactDto, ArtifactDto> result, Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap, Map<? extends ReferableDto, ? extends ReferableDto> refs) {
		if (refs != null && refs.size() > 0) {
			for (final Map.Entry<? extends ReferableDto, ? extends ReferableDto> ref : refs.entrySet()) {
				if (ref.getKey() != null && ref.getValue() != null) {
					addReference(refMap, new ReferenceDto<ReferableDto>(ref.getKey()), ref.getValue());
					if (ref.getKey() instanceof ArtifactDto && ref.getValue() instanceof ArtifactDto) {
						result.put((ArtifactDto)ref.getKey(), (ArtifactDto)ref.getValue());
					}
				}
			}
		}
	}

	public Map<ArtifactDto, ArtifactDto> copy(HttpServletRequest request, final UserDto user, Collection<?> artifacts, ArtifactDto destination, boolean overwrite, Map<Integer, Integer> mapping) throws AccessRightsException, ArtifactNameConflictException {
		return copy(request, user, artifacts, destination, overwrite ? ArtifactConflictResolutionStrategy.OVERWRITE : ArtifactConflictResolutionStrategy.NONE, mapping, null);
	}

	public Map<ArtifactDto, ArtifactDto> copy(HttpServletRequest request, final UserDto user, Collection<?> artifacts, ArtifactDto destination,
			final ArtifactConflictResolutionStrategy artifactConflictResolutionStrategy, final Map<Integer, Integer> mapping, final Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMapParam) throws AccessRightsException, ArtifactNameConflictException {
		// Permissions are copied only when the request carries the attribute as Boolean.TRUE;
		// without a request they never are.
		final boolean copyPerms = request != null && Boolean.TRUE.equals(request.getAttribute(COPY_ARTIFACT_PERMISSIONS));
		destination = checkDestination(user, destination);
		final ProjectDto targetProject = destination.getProject();
		// A destination with no id means copying to the project root (or the global area).
		final ArtifactDto targetParent = destination.getId() != null ? destination : null;
		Map<NamedDto, ArtifactDto> targetArtifacts = new HashMap<NamedDto, ArtifactDto>();
		final List<ArtifactRevision<ArtifactDto>> sourceArtifacts = getAllArtifactsToCopyOrMove(
				request, user, artifacts, mapping, targetProject, targetParent, true, targetArtifacts);
		return doInTransaction(new TransactionCallback<Map<ArtifactDto, ArtifactDto>>() {
			@Override
			public Map<ArtifactDto, ArtifactDto> doInTransaction(TransactionStatus transaction) throws Exception {
				Date now = new Date();
				// qPath and qScope are reused as mutable lookup keys for every source. Never store
				// them in a map directly; store a ReadOnlyNamedDto snapshot instead (see below).
				NamedDto qPath = new NamedDto();
				NamedDto qScope = new NamedDto();
				Map<ArtifactDto, ArtifactDto> result = new HashMap<ArtifactDto, ArtifactDto>(sourceArtifacts.size());
				Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap = refMapParam;
				if (refMap == null) {
					refMap = new HashMap<Integer, Map<ReferenceDto<?>,ReferableDto>>();
				}
				for (ArtifactRevision<ArtifactDto> sourceReference : sourceArtifacts) {
					ArtifactDto source = sourceReference.getDto();
					Extension extension = extensions.get(source.getTypeId());
					qPath.setId(getMappedType(source.getTypeId(), mapping));
					qPath.setName(source.getPath());
					ArtifactDto target = targetArtifacts.get(qPath);
					// Dashboards and wiki pages may exist at the target under the paired type from
					// overrideCopyTypeId, so a second lookup with that type is tried.
					if (target == null && (source.isDashboard() || source.isWikiPage())) {
						target = targetArtifacts.get(new NamedDto(overrideCopyTypeId(source.getTypeId(), qPath.getId()), source.getPath()));
					}
					// && binds tighter than ||. The branch runs when there is no live target, or
					// OVERWRITE is chosen and the extension (if any) allows it, or RENAME is
					// chosen whatever the extension says. With NONE and a live target nothing is
					// copied, but the source is still recorded in refMap below.
					if (target == null || target.isDeleted() ||
							artifactConflictResolutionStrategy == ArtifactConflictResolutionStrategy.OVERWRITE && (extension == null || extension.overwriteAllowed(request, user, target, sourceReference)) ||
									artifactConflictResolutionStrategy == ArtifactConflictResolutionStrategy.RENAME) {
						// copy or overwrite AND ignore restoring a deleted artifact by copy
						if (target != null && target.isDeleted() && extension != null && !extension.overwriteAllowed(request, user, target, sourceReference)) {
							target = null;
						}
						// Under RENAME an existing target is never overwritten. It falls through
						// to the new-copy branch, where the copy gets a numbered name.
						if (target != null && artifactConflictResolutionStrategy != ArtifactConflictResolutionStrategy.RENAME) {
							// overwrite target document
							target = target.clone();
							target.setLastModifiedBy(user);
							target.setProject(targetProject);
							target.setGenericReferenceId(source.getGenericReferenceId());
							target.setDescription(StringUtils.defaultIfEmpty(source.getDescription(), target.getDescription()));
							target.setDescriptionFormat(StringUtils.defaultIfEmpty(source.getDescriptionFormat(), target.getDescriptionFormat()));
							target.setStatus(source.getStatus());
							target.setDeletedLevel(source.getDeletedLevel());
							target.setComment(null);
							if (extension != null) {
								Map<? extends ReferableDto, ? extends ReferableDto> copied = extension.overwrite(request, transaction, user, target, sourceReference, artifactDao.getFileContent(user, sourceReference), false);
								addReferences(result, refMap, copied);
							} else {
								artifactDao.update(target, artifactDao.getFileContent(user, sourceReference));
							}
						} else {
							boolean shouldRename = false;
							// Type 13 is never renamed under RENAME. It is copied under its
							// original name next to the existing one.
							if (target != null && artifactConflictResolutionStrategy == ArtifactConflictResolutionStrategy.RENAME && 13 != source.getTypeId().intValue()) {
								// rename destination documents (except attachments) with 'Copy' word and some counter
								shouldRename = true;
							}
							target = source.clone();
							target.setId(null);
							target.setOwner(user);
							target.setCreatedAt(now);
							target.setLastModifiedAt(null);
							target.setProject(targetProject);
							target.setTypeId(overrideCopyTypeId(target.getTypeId(), qPath.getId()));
							target.setComment(null);
							ArtifactAdditionalInfoDto settings = target.getAdditionalInfo();
							if (settings != null) {
								settings.setLockedBy(null);
								settings.setContentFrozen(null);
								settings.setPublishedRevision(null);
								// The approval workflow is kept only when copying within the same
								// project. Lock, freeze and published revision are always cleared
								// on the copy.
								if (!IdentifiableDto.equals(targetProject, source.getProject())) {
									settings.setApprovalWorkflow(null);
								}
							}
							if (source.getScopeName() != null && source.getParent() != null) {
								qScope.setId(getMappedType(source.getParent().getTypeId(), mapping));
								qScope.setName(source.getScopeName());
								ArtifactDto parent = targetArtifacts.get(qScope);
								// A child whose parent was not copied (skipped, unreadable or
								// vetoed) is skipped with a warning rather than failing the whole
								// copy. Note that it is also left out of result.
								if (parent == null) {
									String errmsg = "Could not find target parent " + qScope + " for copying " + source;
									log.warn(errmsg);
									continue;
								}
								target.setParent(parent);
							} else {
								target.setParent(targetParent);
							}
							if (shouldRename) {
								// rename destination documents (except attachments) with 'Copy' word and some counter
								int counter = 0;
								// The counter starts at 0, and buildNewName adds one. "plan.doc"
								// becomes "plan.doc - Copy (1)", then "plan.doc - Copy (2)" and so
								// on until no artifact with that name exists at the same place.
								String newName = buildNewName(source.getName(), counter);
								target.setName(newName);
								ArtifactDto existingArtifact = findByExample(user, target);
								while (existingArtifact != null) {
									counter++;
									newName = buildNewName(source.getName(), counter);
									target.setName(newName);
									existingArtifact = findByExample(user, target);
								}
							}
							if (extension != null) {
								Map<? extends ReferableDto, ? extends ReferableDto> copied = extension.copy(request, transaction, user, target, sourceReference, artifactDao.getFileContent(user, sourceReference), false);
								addReferences(result, refMap, copied);
							} else {
								artifactDao.copy(sourceReference, target, copyPerms);
							}
							// Snapshots the key because qPath is changed on the next iteration.
							// Registering the new target lets later children in this loop find it
							// as their parent through qScope.
							targetArtifacts.put(new ReadOnlyNamedDto(qPath), target);
						}
						result.put(source, target);
					}
					// keep for referential integrity
					ReferenceDto<?> sourceRef = new ReferenceDto<ReferableDto>(source);
					addReference(refMap, sourceRef, target);
					// add references to parent class
					if (!EntityCache.ARTIFACT_TYPE.equals(sourceRef.getTypeId())) {
						// Also registers the mapping under each ArtifactDto superclass's group
						// type. That way references stored under a more general type still
						// resolve. sourceTypeId tracks the last type added so consecutive equal
						// group types are not added twice.
						Integer sourceTypeId = sourceRef.getTypeId();
						// iterate through all parent classes
						for (Class<?> superClass = source.getClass().getSuperclass();
								superClass != null && ArtifactDto.class.isAssignableFrom(superClass);
								superClass = superClass.getSuperclass()) {
							// translate superclass to group type
							Integer superTypeId = GroupTypeClassUtils.classToGroupType(superClass.asSubclass(ArtifactDto.class));
							if (superTypeId != null && !superTypeId.equals(sourceTypeId)) {
								sourceRef = new ReferenceDto<ReferableDto>(sourceRef);
								sourceRef.setTypeId(superTypeId);
								addReference(refMap, sourceRef, target);
								sourceTypeId = superTypeId;
							}
						}
					}
				}
				// Labels and interwiki references are handled after all copies exist, so
				// cross-references between copied artifacts can point at the new ids.
				entityLabelDao.copyEntityLabels(user, result);
				rewriteInterwikiReferences(request, transaction, user, result.values(), false, refMap);
				return result;
			}
		});
	}

	private String buildNewName(final String name, final int iteration) {
		final StringBuilder builder = new StringBuilder(name);
		builder.append(" - Copy");
		builder.append(' ');
		builder.append('(');
		// Shown as one-based, so iteration 0 yields " - Copy (1)".
		builder.append(iteration + 1);
		builder.append(')');
		return builder.toString();
	}

	/**
	 * Maps a type pair when the copy target type is in the same family as the source. For example
	 * source 30 with mapped type 6 gives 31, and source 6 with mapped type 30 gives 11. If the
	 * original type is already the mapped type's counterpart it is kept. Any pair not listed falls
	 * back to newTypeId.
	 */
	private Integer overrideCopyTypeId(final Integer originalTypeId, final Integer newTypeId) {
		Integer ret = null;
		if (31 == originalTypeId.intValue()) {
			if (6 == newTypeId.intValue()) {
				ret = originalTypeId;
			} else if (11 == newTypeId.intValue()) {
				ret = 30;
			} else if (8 == newTypeId.intValue()) {
				ret = 32;
			}
		} else if (30 == originalTypeId.intValue()) {
			if (11 == newTypeId.intValue()) {
				ret = originalTypeId;
			} else if (6 == newTypeId.intValue()) {
				ret = 31;
			} else if (8 == newTypeId.intValue()) {
				ret = 32;
			}
		} else if (32 == originalTypeId.intValue()) {
			if (8 == newTypeId.intValue()) {
				ret = originalTypeId;
			} else if (6 == newTypeId.intValue()) {
				ret = 31;
			} else if (11 == newTypeId.intValue()) {
				ret = 30;
			}
		} else if (6 == originalTypeId.intValue()) {
			if (31 == newTypeId.intValue()) {
				ret = originalTypeId;
			} else if (30 == newTypeId.intValue()) {
				ret = 11;
			} else if (32 == newTypeId.intValue()) {
				ret = 8;
			}
		} else if (11 == originalTypeId.intValue()) {
			if (30 == newTypeId.intValue()) {
				ret = originalTypeId;
			} else if (31 == newTypeId.intValue()) {
				ret = 6;
			} else if (32 == newTypeId.intValue()) {
				ret = 8;
			}
		} else if (8 == originalTypeId.intValue()) {
			if (32 == newTypeId.intValue()) {
				ret = originalTypeId;
			} else if (31 == newTypeId.intValue()) {
				ret = 6;
			} else if (30 == newTypeId.intValue()) {
				ret = 11;
			}
		}
		// Falls back to the mapped type when no pair above matched.
		if (ret == null) {
			ret = newTypeId;
		}
		return ret;
	}

	public Map<ArtifactDto, ArtifactDto> move(HttpServletRequest request, final UserDto user, Collection<?> artifacts, ArtifactDto destination, boolean overwrite, final Map<Integer, Integer> mapping) throws AccessRightsException, ArtifactNameConflictException {
		destination = checkDestination(user, destination);
		final ProjectDto targetProject = destination.getProject();
		final ArtifactDto targetParent = destination.getId() != null ? destination : null;
		Map<NamedDto, ArtifactDto> targetArtifacts = new HashMap<NamedDto, ArtifactDto>();
		final List<ArtifactRevision<ArtifactDto>> sourceArtifacts = getAllArtifactsToCopyOrMove(
				request, user, artifacts, mapping, targetProject, targetParent, false, targetArtifacts);
		try {
			return doInTransaction(new TransactionCallback<Map<ArtifactDto, ArtifactDto>>() {
				@Override
				public Map<ArtifactDto, ArtifactDto> doInTransaction(TransactionStatus transaction) throws Exception {
					NamedDto qPath = new NamedDto();
					List<ArtifactDto> toResolve = new ArrayList<ArtifactDto>();
					List<ArtifactDto> toUpdate = new ArrayList<ArtifactDto>();
					List<ArtifactDto> toDelete = new ArrayList<ArtifactDto>();
					Map<ArtifactDto, ArtifactDto> toNotify = new HashMap<ArtifactDto, ArtifactDto>();
					Map<ArtifactDto, ArtifactDto> result = new HashMap<ArtifactDto, ArtifactDto>(sourceArtifacts.size());
					for (ArtifactRevision<ArtifactDto> sourceReference : sourceArtifacts) {
						ArtifactDto source = sourceReference.getDto();
						Extension extension = extensions.get(source.getTypeId());
						qPath.setId(getMappedType(source.getTypeId(), mapping));
						qPath.setName(source.getPath());
						ArtifactDto target = targetArtifacts.get(qPath);
						// A live target blocks the move when overwriting is off, when the target
						// is a type-2 directory, when the source is trashed, or when the extension
						// refuses overwriting. Blocking a plain file raises a name conflict.
						// Blocking on a directory or a trashed source instead deletes the source,
						// so its contents merge into the existing directory.
						if (target != null && !target.isDeleted() &&
								(!overwrite || target.isA(DIR) || source.isDeleted() ||
								extension != null && !extension.overwriteAllowed(request, user, target, sourceReference))) {
							// target exists and must not be overwritten
							if (!target.isA(DIR) && !source.isDeleted()) {
								throw new ArtifactNameConflictException(getText(request, "document.name.conflict", "A {0} with the name \"{1}\" already exists in {2}",
										getText(request, target.isDirectory() ? "document.directory.label" : "document.label", "Document"),
										target.getName(),
										StringUtils.defaultString(targetParent != null ? targetParent.getName() : null) + "/" + StringUtils.defaultString(target.getScopeName())));
							}
							toDelete.add(source);
							continue;
						}
						// move or overwrite
						if (target != null) {
							// delete target if exists
							removePath(targetArtifacts, qPath);
							// Moving an artifact onto itself changes nothing, and it must not land
							// in toDelete.
							if (IdentifiableDto.equals(source, target)) {
								continue;
							}
							toDelete.add(target);
						}
						target = source.clone();
						target.setProject(targetProject);
						// qPath still holds the mapped type of this source here. The lines below
						// reuse qPath for the parent lookup, so this read must come first.
						target.setTypeId(qPath.getId());
						target.setLastModifiedBy(user);
						target.setComment(null);
						if (source.getScopeName() != null && source.getParent() != null) {
							qPath.setId(getMappedType(source.getParent().getTypeId(), mapping));
							qPath.setName(source.getScopeName());
							ArtifactDto parent = targetArtifacts.get(qPath);
							// If the parent was not found in the target map, the clone keeps the
							// source's parent.
							if (parent != null) {
								target.setParent(parent);
							}
						} else {
							target.setParent(targetParent);
						}
						// Only artifacts whose project, parent or type actually changed are
						// written. An unchanged artifact still appears in result.
						if (!IdentifiableDto.equals(source.getProject(), target.getProject()) ||
								!IdentifiableDto.equals(source.getParent(), target.getParent()) ||
								IdentifiableDto.compareInteger(source.getTypeId(), target.getTypeId()) != 0) {
							// moved to a different folder, project or type
							if (!IdentifiableDto.equals(targetProject, source.getProject())) {
								ArtifactAdditionalInfoDto info = target.getAdditionalInfo();
								if (info != null) {
									info.setPublishedRevision(null);
									info.setApprovalWorkflow(null);
								}
								toResolve.add(source);
							}
							if (extension != null) {
								extension.update(request, transaction, user, target, source, null, false);
							} else {
								toUpdate.add(target);
								// Only top-level moved artifacts get an Updated event; descendants
								// move with them silently.
								if (source.getScopeName() == null) {
									toNotify.put(source, target); // top-level document
								}
							}
						}
						result.put(source, target);
					}
					// Order matters: moved artifacts are written before the overwritten targets
					// are deleted, so toDelete never contains anything still being moved.
					artifactDao.update(toUpdate);
					mapSubscriptions(toResolve, targetProject);
					Set<Integer> removedIds = artifactDao.delete(user, toDelete);
					indexer.delete(EntityCache.ARTIFACT_TYPE, removedIds);
					if (toNotify.size() > 0) {
						for (Map.Entry<ArtifactDto, ArtifactDto> updated : toNotify.entrySet()) {
							try {
								// Events fire inside the transaction and only after the data is
								// written. A listener failure is logged and does not roll back the
								// move.
								eventMulticaster.fire(Updated, new BaseEvent<ArtifactDto, ArtifactDto, Boolean>(false, updated.getValue(), updated.getKey(), user, request, Boolean.FALSE));
							} catch (Throwable ex) {
								log.info("Exception during Updated notification for " + updated.getValue(), ex);
							}
						}
					}
					return result;
				}
			});
		} catch (Exception ex) {
			TransactionSupport.throwIfCheckedException(ex, AccessRightsException.class);
			TransactionSupport.throwIfCheckedException(ex, ArtifactNameConflictException.class);
			// now an unknown exception were thrown
			TransactionSupport.reThrow(ex);
		}
		// TransactionSupport.reThrow always throws, so this line is only there to satisfy the
		// compiler.
		return null; // dummy return, this is not reachable
	}

	/**
	 * Fix notification on moving artifacts
	 * @param artifacts
	 * @param project
	 */
	protected void mapSubscriptions(Collection<?> artifacts, ProjectDto project) {
		Map<Integer, List<ArtifactNotificationConfigDto>> notifications =
				artifactDao.findArtifactNotificationConfig(artifacts, null, null);
		if ((notifications != null) && !notifications.isEmpty()) {
			List<ArtifactNotificationConfigDto> subscriptions = new ArrayList<ArtifactNotificationConfigDto>();
			List<UserDto> users = null;
			Set<Integer> roles = null;
			if (project != null) {
				users = userDao.findByProjectId(null, project.getId());
				roles = projectDao.getProjectRoles(project.getId()).keySet();
			}
			for (Map.Entry<Integer,List<ArtifactNotificationConfigDto>> artifact : notifications.entrySet()) {
				for (ArtifactNotificationConfigDto subscription : artifact.getValue()) {
					if (subscription.getRole() != null) {
						// Subscriptions whose role or user does not belong to the new project stay
						// stored but get mask 0, so they receive nothing.
						if ((roles != null) && !roles.contains(subscription.getRole().getId())) {
							subscription.setEventMask(0);
						}
					} else if ((users != null) && !users.contains(subscription.getUser())) {
						subscription.setEventMask(0);
					}
					subscriptions.add(subscription);
				}
			}
			artifactDao.setNotificationConfig(subscriptions);
		}
	}

	/**
	 * Converts the reference map into a map of source id to target id per type.
	 */
	public Map<Integer, Map<Integer, Integer>> convertReferenceMapToLookupMap(Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap) {
		Map<Integer, Map<Integer, Integer>> lookupMap = new HashMap<Integer, Map<Integer, Integer>>(refMap != null ? refMap.size() : 0);
		if (refMap != null) {
			for (Map.Entry<Integer, Map<ReferenceDto<?>, ReferableDto>> byType : refMap.entrySet()) {
				Map<ReferenceDto<?>, ReferableDto> references = byType.getValue();
				if (references != null) {
					Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
					for (Map.Entry<ReferenceDto<?>, ReferableDto> reference : references.entrySet()) {
						if (reference.getValue() instanceof IdentifiableDto) {
							// Keeps only targets with an id. For example a reference (type 1, id
							// 5) copied to id 9 yields {1: {5: 9}}.
							ids.put(reference.getKey().getId(), ((IdentifiableDto)reference.getValue()).getId());
						}
					}
					if (!ids.isEmpty()) {
						lookupMap.put(byType.getKey(), ids);
					}
				}
			}
		}
		return lookupMap;
	}

	protected void rewriteInterwikiReferences(HttpServletRequest request, TransactionStatus transaction, UserDto user, Collection<? extends ArtifactDto> artifacts, boolean clearRefs, Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap) throws Exception {
		Map<Pattern, WikiMarkupProcessor.ReferencesReplacementLogic> replacements = wikiMarkupProcessor.getReplacements(refMap);

		if (artifacts != null && artifacts.size() > 0 && replacements != null && replacements.size() > 0) {
			List<EntityReferenceDto<ReferableDto, ReferableDto>> references =
					new ArrayList<EntityReferenceDto<ReferableDto, ReferableDto>>(refMap.size());
			rewriteInterwikiReferences(request, transaction, user, artifacts, refMap, replacements, references);
			for (Extension extension : extensions.values()) {
				extension.rewriteReferences(request, transaction, user, refMap, replacements, references);
			}
			// With clearRefs the old outgoing references of these artifacts are deleted before the
			// rewritten ones are inserted.
			if (clearRefs) {
				List<ReferenceDto<ArtifactDto>> origins = new ArrayList<ReferenceDto<ArtifactDto>>(artifacts.size());
				for (ArtifactDto artifact : artifacts) {
					if (artifact != null && artifact.getId() != null) {
						origins.add(new ReferenceDto<ArtifactDto>(artifact));
					}
				}
				entityReferenceDao.deleteEntityReferences(transaction, origins);
			}
			entityReferenceDao.create(transaction, references);
		}
	}

	protected void rewriteInterwikiReferences(HttpServletRequest request, TransactionStatus transaction, UserDto user, Collection<? extends ArtifactDto> artifacts, Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap, Map<Pattern, WikiMarkupProcessor.ReferencesReplacementLogic> replacements, List<EntityReferenceDto<ReferableDto, ReferableDto>> references) throws Exception {
		if (artifacts != null && artifacts.size() > 0 && replacements != null && replacements.size() > 0) {
			Map<Integer, Map<Integer, Integer>> refLookupMap = convertReferenceMapToLookupMap(refMap);
			Map<ArtifactDto, BinaryStreamDto> modified = new HashMap<ArtifactDto, BinaryStreamDto>(artifacts.size());
			for (ArtifactDto artifact : artifacts) {
				if (artifact != null && !(artifact instanceof ReadOnlyDto)) {
					CodeBeamerWikiContext wikiContext = null;
					if ("W".equalsIgnoreCase(artifact.getDescriptionFormat()) &&
							StringUtils.isNotBlank(artifact.getDescription())) {
						wikiContext = new CodeBeamerWikiContext(request, artifact.getProject(), artifact, user);
						String processed = wikiMarkupProcessor.processAfterCopying(wikiContext, 80, artifact.getDescription(), replacements, references, refLookupMap);
						// The same instance back means nothing was replaced, so reference equality
						// is intended here.
						if (processed != artifact.getDescription()) {
							artifact.setDescription(processed);
							modified.put(artifact, null);
						}
					}
					if (!artifact.isWikiPage() && !artifact.isDashboard()) {
						// no content to process
						continue; // next artifact
					}
					try {
						// Only wiki pages and dashboards reach here; their stored content is
						// rewritten as UTF-8 markup.
						BinaryStreamDto content = artifactDao.getFileContent(artifact);
						if (content != null && content.getInputStream() != null) {
							String markup = Common.readFileToString(content.getInputStream(), "UTF-8");
							if (StringUtils.isNotBlank(markup)) {
								if (wikiContext == null) {
									wikiContext = new CodeBeamerWikiContext(request, artifact.getProject(), artifact, user);
								}
								String processed = wikiMarkupProcessor.processAfterCopying(wikiContext, 99, markup, replacements, references, refLookupMap);
								if (processed != markup) {
									content = new BinaryStreamDto();
									content.setId(artifact.getId());
									content.setFileName(artifact.getName());
									content.setBytes(processed.getBytes("UTF-8"));
									modified.put(artifact, content);
								}
							}
						}
					} catch (IOException ex) {
						log.error("processAfterCopying(" + artifact + ") failed", ex);
					}
				}
			}
			// All changed descriptions and contents are written in one call; a null stream means
			// only the description changed.
			artifactDao.updateAfterCopying(transaction, modified);
		}
	}

	protected boolean validate(UserDto user, ArtifactDto artifact) throws IllegalArgumentException {
		if (artifact == null) {
			throw new IllegalArgumentException("ArtifactDto must be passed");
		}

		if (user == null || user.getId() == null) {
			throw new IllegalArgumentException("Unknown user cannot save documents");
		}

		// Name and type are required only for new artifacts.
		if (artifact.getId() == null) {
			if (StringUtils.isBlank(artifact.getName())) {
				throw new IllegalArgumentException("Artifact name must not be empty");
			}
			if (artifact.getTypeId() == null) {
				throw new IllegalArgumentException("Artifact type must be set");
			}
		}

		// Anonymous users pass validation but get false, and callers then ignore the request.
		return !Config.isAnonymousUser(user);
	}

	/**
	 * Validates that no other Wiki page with the same name exists in the scope of the passed page
	 */
	protected void validateWikiPageName(UserDto user, WikiPageDto wikiPage) throws ArtifactNameConflictException {
		List<ArtifactDto> wikiPagesWithIdenticalNames;
		if (wikiPage.isUserPage()) {
			// User pages and user dashboards must be unique per owner across types 8 and 32; other
			// pages per project across five page types.
			wikiPagesWithIdenticalNames = artifactDao.findByOwnerAndProjectAndNameAndType(null, user.getId(), null, PersistenceUtils.createSingleItemList(wikiPage.getName()), Arrays.asList(Integer.valueOf(8), Integer.valueOf(32)));
		} else if (wikiPage.isUserDashboard()) {
			wikiPagesWithIdenticalNames = artifactDao.findByOwnerAndProjectAndNameAndType(null, user.getId(), null, PersistenceUtils.createSingleItemList(wikiPage.getName()), Arrays.asList(Integer.valueOf(8), Integer.valueOf(32)));
		} else {
			List<Integer> typeIds = new ArrayList<Integer>(3);
			typeIds.add(Integer.valueOf(6));
			typeIds.add(Integer.valueOf(7));
			typeIds.add(Integer.valueOf(11));
			typeIds.add(Integer.valueOf(31));
			typeIds.add(Integer.valueOf(30));
			wikiPagesWithIdenticalNames = artifactDao.findByProjectAndNameAndType(null, wikiPage.getProject().getId(), PersistenceUtils.createSingleItemList(wikiPage.getName()), typeIds);
		}
		if (!wikiPagesWithIdenticalNames.isEmpty()) {
			throw new ArtifactNameConflictException("A page with the name " + wikiPage.getName() + " in that scope already exists.");
		}
	}

	/**
	 * Finds {@link ArtifactDto} object for given id.
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param artifactId id of a {@link ArtifactDto} object
	 * @return {@link ArtifactDto} object with the specified id or {@code null} in case
	 *         of a not existing id
	 */
	public ArtifactDto findById(UserDto user, Integer artifactId) {
		validateUser(user);
		return artifactDao.findById(user, artifactId);
	}

	public List<ArtifactDto> findById(UserDto user, Collection<?> artifactIds) {
		validateUser(user);
		return artifactDao.findById(user, artifactIds);
	}

	public ArtifactRevision<ArtifactDto> findRevision(UserDto user, Integer artifactId, Integer revision) {
		return artifactDao.findRevision(user, artifactId, revision);
	}

	public List<ArtifactRevision<ArtifactDto>> findRevisions(UserDto user, Collection<?> ids) {
		return artifactDao.findRevisions(user, ids);
	}

	public String getScope(ArtifactDto artifact) {
		return artifactDao.getScope(artifact);
	}

	public String getScope(ArtifactRevision<? extends ArtifactDto> artifact) {
		return artifactDao.getScope(artifact);
	}

	public ArtifactDto setScope(ArtifactDto artifact) {
		return artifactDao.setScope(artifact);
	}

	@SuppressWarnings("unchecked")
	public <T extends ArtifactDto> ArtifactRevision<T> setScope(ArtifactRevision<T> artifact) {
		return artifactDao.setScope(artifact);
	}

	public String getPath(ArtifactDto artifact) {
		return artifactDao.getPath(artifact);
	}

	public String getPath(ArtifactRevision<? extends ArtifactDto> artifact) {
		return artifactDao.getPath(artifact);
	}

	/**
	 * Finds all {@link ArtifactDto} objects of the given type for the specified project.
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param projectId id of the parent {@link ProjectDto} object
	 * @param type the artifact type
	 * @return the list of {@link ArtifactDto} objects
	 */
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

	/**
	 * Return the most recent artifacts for a project and a given type.
	 *
	 * @param user
	 * 		Filter artifacts based on the user permission
	 * @param projectId
	 * 		Filter artifacts based on the project (must not be null)
	 * @param type
	 * 		Filter artifacts based on the type (optional)
	 * @param limit
	 * 		not used
	 * @return
	 */
	public List<ArtifactDto> findMostRecentByProjectAndType(UserDto user, Integer projectId, Integer type, int limit) {
		validateUser(user);
		if (projectId == null) {
			throw new IllegalArgumentException("Project ID must be specified");
		}
		return artifactDao.findRecentArtifacts(user, projectId, type);
	}

	/**
	 * Finds all {@link ArtifactDto} objects for the specified names and project.
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param projectId id of the parent {@link ProjectDto} object
	 * @param names the searched names
	 * @return the list of {@link ArtifactDto} objects
	 */
	public List<ArtifactDto> findByProjectAndNameAndType(UserDto user, Integer projectId, Collection<String> names, Integer typeId) {
		return artifactDao.findByProjectAndNameAndType(user, projectId, names, typeId);
	}

	public List<ArtifactDto> findByProjectAndNameAndType(UserDto user, Integer projectId, Collection<String> names, List<Integer> typeId) {
		return artifactDao.findByProjectAndNameAndType(user, projectId, names, typeId);
	}

	public List<ArtifactDto> findByOwnerAndProjectAndNameAndType(UserDto user, Integer ownerId, Integer projectId, Collection<String> names, List<Integer> typeId) {
		return artifactDao.findByOwnerAndProjectAndNameAndType(user, ownerId, projectId, names, typeId);
	}

	/**
	 * Find children of the given parent {@link ArtifactDto} object.
	 * @param user
	 * 		User asking for permission
	 * @param parentArtifactId
	 * 		Id of the parent artifact
	 * @return
	 * 		Returns the list of child artifacts of the given parent {@link ArtifactDto} object.
	 * @throws IllegalArgumentException if the parent id is null
	 */
	public List<ArtifactDto> findByParent(UserDto user, Integer parentArtifactId) {
		return findByParentAndType(user, parentArtifactId, null);
	}

	/**
	 * Find all artifacts of a given type in a given parent {@link ArtifactDto} object.
	 * @param user
	 * 		User asking for permission
	 * @param parentArtifactId
	 * 		Id of the parent artifact
	 * @param types
	 * 		Artifact types to select
	 * @return
	 * 		Returns the list of child artifacts of the given parent {@link ArtifactDto} object.
	 * @throws IllegalArgumentException if the parent id is null
	 */
	public List<ArtifactDto> findByParentAndType(UserDto user, Integer parentArtifactId, Collection<Integer> types) {
		validateUser(user);
		if (parentArtifactId == null) {
			throw new IllegalArgumentException("Parent ID must be specified");
		}
		return artifactDao.findByParentAndType(user, parentArtifactId, types);
	}

	/**
	 * Find all non-deleted artifacts in a given parent {@link ArtifactDto} object.
	 * @param user
	 * 		User asking for permission
	 * @param parentArtifactId
	 * 		Id of the parent artifact
	 * @return
	 * 		Returns the list of child artifacts of the given parent {@link ArtifactDto} object.
	 * @throws IllegalArgumentException if the parent id is null
	 */
	public List<ArtifactDto> findNonRemovedByParent(UserDto user, Integer parentArtifactId) {
		validateUser(user);
		if (parentArtifactId == null) {
			throw new IllegalArgumentException("Parent ID must be specified");
		}
		return artifactDao.findNonRemovedByParent(user, parentArtifactId);
	}

	/**
	 * Find children of the given parent {@link ArtifactDto} object excluding children with the specified names.
	 * @param user
	 * 		User asking for permission
	 * @param parentId
	 * 		Id of the parent artifact (or null for top-level artifacts)
	 * @param excludeNames
	 * 		Name of artifacts to excluded
	 * @return
	 * 		Returns a page of child artifacts of the given parent {@link ArtifactDto} object.
	 */
	public PaginatedDtoList<ArtifactDto> findByParent(UserDto user, Integer projectId, Integer parentId, List<Integer> onlyTypes, List<String> excludeNames, Boolean deleted, PaginatedDtoList<?> page) {
		Criteria criteria = new Criteria();
		if (parentId != null) {
			criteria.add(Restrictions.eq("OBJ.parent_id", parentId));
		} else {
			criteria.add(Restrictions.isNull("OBJ.parent_id"));
		}
		if (onlyTypes != null && onlyTypes.size() > 0) {
			criteria.add(Restrictions.in("OBJ.type_id", onlyTypes));
		}
		if (excludeNames != null && excludeNames.size() > 0) {
			criteria.addDisjunction(Arrays.asList(Restrictions.isNull("REV.name"), Restrictions.isNotIn("REV.name", excludeNames)));
		}
		if (deleted != null) {
			if (deleted.booleanValue()) {
				criteria.add(Restrictions.gt("OBJ.deleted", Integer.valueOf(0)));
			} else {
				criteria.add(Restrictions.eq("OBJ.deleted", Integer.valueOf(0)));
			}
		}
		if (page == null) {
			page = new PaginatedDtoList<ArtifactDto>(1, 25, Collections.<ArtifactDto>emptyList(), 0);
		}
		return artifactDao.findByCriteria(user, projectId, criteria, page);
	}

	/**
	 * Find children, descendants of the given {@link ArtifactDto} parent.
	 * @param user
	 * 		User asking for permission
	 * @param projectId
	 * 		Project id is optional
	 * @param parent
	 * 		Parent artifact, sequence of folders separated by '/' or null
	 * @param onlyTypes
	 * 		Filter artifacts based on the list of artifact types
	 * @param excludeNames
	 * 		Names of the children to exclude from the list
	 * @return
	 */
	public List<ArtifactRevision<ArtifactDto>> findChildRevisions(UserDto user, Integer projectId, Object parent, List<Integer> onlyTypes, List<String> excludeNames) {
		validateUser(user);
		return artifactDao.findChildRevisions(user, projectId, parent, onlyTypes, excludeNames);
	}

	/**
	 * Find children, descendants of the given {@link ArtifactDto} parent.
	 * @param user
	 * 		User asking for permission
	 * @param projectId
	 * 		Project id is optional
	 * @param parent
	 * 		Parent artifact, sequence of folders separated by '/' or null
	 * @param onlyTypes
	 * 		Filter artifacts based on the list of artifact types
	 * @param excludeNames
	 * 		Names of the children to exclude from the list
	 * @return
	 */
	public PaginatedDtoList<ArtifactRevision<ArtifactDto>> findChildRevisions(UserDto user, Integer projectId, Object parent, List<Integer> onlyTypes, List<String> excludeNames, PaginatedDtoList<?> page) {
		if (page == null) {
			page = new PaginatedDtoList<ArtifactDto>(1, 25, Collections.<ArtifactDto>emptyList(), 0);
		}
		return artifactDao.findChildRevisions(user, projectId, parent, onlyTypes, excludeNames, page);
	}

	/**
	 * Moves all direct children of an artifact to a different parent
	 * @param user
	 * 		Current user
	 * @param newParentId
	 * 		Id of the new parent artifact
	 * @param oldParentId
	 * 		Id of the artifact with children to move
	 */
	public void moveChildren(UserDto user, Integer newParentId, Integer oldParentId) {
		ArtifactDto newParent = artifactDao.findById(newParentId);
		List<ArtifactDto> children = artifactDao.findByParent(user, oldParentId);
		ListIterator<ArtifactDto> it = children.listIterator();
		while (it.hasNext()) {
			// Children are cloned before being changed, so cached DTOs stay untouched until the
			// update.
			ArtifactDto child = it.next().clone();
			child.setParent(newParent);
			child.setLastModifiedBy(user);
			it.set(child);
		}
		artifactDao.update(children);
	}

	/**
	 * Returns true if the specified artifact can be locked for the current user.
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param artifactId id of the {@link ArtifactDto} object
	 * @return true if the artifact can be locked for the current user otherwise false
	 */
	public boolean canLock(UserDto user, Integer artifactId) {
		boolean result = false;
		if (user != null && user.getId() != null && !Config.isAnonymousUser(user)) {
			final ArtifactDto artifact = artifactDao.findById(user, artifactId);
			if (artifact != null && artifact.isWritable() && !artifact.isDeleted()) {
				UserDto lockedBy = (artifact.getAdditionalInfo() != null ? artifact.getAdditionalInfo().getLockedBy() : null);
				if (IdentifiableDto.equals(user, lockedBy)) {
					result = true;
				} else if (lockedBy == null) {
					LockInfo softlock = getArtifactSoftLock(artifactId);
					// The caller may lock if there is no soft lock or it is their own.
					result = softlock == null || user.getId().equals(softlock.getUserId());
				}
			}
		}
		return result;
	}

	/** Gets the <u>temporal</u> lock object for an Artifact or null if none exists, or expired.*/
	private LockInfo getArtifactSoftLock(Integer artifactId) {
		Element element = artifactSoftLocks.get(artifactId);
		LockInfo lock = (element == null ? null : (LockInfo)element.getObjectValue());
		if (lock != null) {
			UserDto user = userDao.findById(lock.getUserId());
			// A soft lock left by a user who is gone or logged out is dropped on read.
			if (user == null || !user.isLoggedIn()) {
				// remove the lock of a user who is no longer logged in
				artifactSoftLocks.remove(artifactId);
				lock = null;
			}
		}
		return lock;
	}

	/** Sets the specified <u>temporal</u> lock for the Artifact.*/
	@SuppressWarnings("boxing")
	private boolean setArtifactSoftLock(Integer artifactId, LockInfo lock, long time, TimeUnit unit) {
		// The time is converted to whole seconds; a null unit means seconds. For example 30
		// minutes gives 1800. Anything under a second gives 0 and removes the lock instead.
		final int expiresInSeconds = (int)TimeUnit.SECONDS.convert(time, unit != null ? unit : TimeUnit.SECONDS);
		if (expiresInSeconds > 0) {
			Element element = new Element(artifactId, lock);
			element.setTimeToLive(expiresInSeconds);
			// TTL and idle time are equal, so the lock lasts at most this long whether used or
			// not.
			element.setTimeToIdle(expiresInSeconds);
			artifactSoftLocks.put(element);
			return true;
		}
		removeArtifactSoftLock(artifactId);
		return false;
	}

	/**
	 * Removes the <u>temporal</u> lock from the passed Artifact.
	 */
	private void removeArtifactSoftLock(Integer artifactId) {
		artifactSoftLocks.remove(artifactId);
	}

	/**
	 * Locks the specified artifact id for the specified user.
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param artifactId id of the {@link ArtifactDto} object
	 * @param time if greater than 0 a temporal lock is created that expires after this time, otherwise a hard lock is created
	 * @param unit the unit of the time (seconds if null)
	 * @return true if the artifact has been locked otherwise false
	 */
	public boolean lock(UserDto user, Integer artifactId, long time, TimeUnit unit) {
		boolean result = false;
		if (user != null && user.getId() != null && !Config.isAnonymousUser(user)) {
			final ArtifactDto artifact = artifactDao.findById(user, artifactId);
			if (artifact != null && artifact.isWritable() && !artifact.isDeleted()) {
				ArtifactAdditionalInfoDto info = artifact.getAdditionalInfo();
				final UserDto lockedBy = (info != null ? info.getLockedBy() : null);
				if (IdentifiableDto.equals(user, lockedBy)) {
					result = true;
				} else if (lockedBy == null) {
					LockInfo softlock = getArtifactSoftLock(artifactId);
					if (softlock == null || user.getId().equals(softlock.getUserId())) {
						// A positive time sets an expiring soft lock in the cache. Zero or less
						// writes a hard lock to the artifact's stored info and drops any soft lock
						// the user held.
						if (time > 0L) {
							softlock = new LockInfo(user.getId(), true);
							result = setArtifactSoftLock(artifactId, softlock, time, unit);
						} else {
							if (info == null) {
								info = new ArtifactAdditionalInfoDto();
							} else {
								// Info is cloned so the cached artifact is not changed before the
								// DAO update succeeds.
								info = (ArtifactAdditionalInfoDto)info.clone();
							}
							info.setId(artifactId);
							info.setLockedBy(user);
							result = artifactDao.updateAdditionalInfo(info);
							if (softlock != null) {
								removeArtifactSoftLock(artifactId);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Locks the specified artifact id for the specified user.
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param artifactId id of the {@link ArtifactDto} object
	 * @param hard if true a hard long lock is created otherwise the lock expires in 30 mins after the last update
	 * @return true if the artifact has been locked otherwise false
	 */
	public boolean lock(UserDto user, Integer artifactId, boolean hard) {
		// 30*60 = 1800 seconds, a 30-minute soft lock.
		return lock(user, artifactId, hard ? 0L : 30*60L, TimeUnit.SECONDS);
	}

	/**
	 * Provides information about the locked status of the Artifact: if the artifact exists and is locked, then returns
	 * the id of the user who has put the lock on the artifact, otherwise null.
	 *
	 * @param user (optional)
	 */
	public LockInfo getLock(UserDto user, Integer artifactId) {
		LockInfo result = null;
		final ArtifactDto artifact = artifactDao.findById(user, artifactId);
		if (artifact != null) {
			final UserDto lockedBy = (artifact.getAdditionalInfo() != null ? artifact.getAdditionalInfo().getLockedBy() : null);
			// A hard lock wins over any soft lock.
			if (lockedBy != null) {
				result = new LockInfo(lockedBy.getId(), false);
			} else {
				result = getArtifactSoftLock(artifactId);
			}
		}
		return result;
	}

	/**
	 * @return the user who has put the lock (or null if none)
	 * @see #getLock(UserDto, Integer)
	 */
	public UserDto getLocker(UserDto user, Integer artifactId) {
		LockInfo lock = getLock(user, artifactId);
		return (lock != null ? EntityCache.getInstance(user).getUser(lock.getUserId()) : null);
	}

	/**
	 * Indicates whether the given entity is locked by another user than the specified one
	 *
	 * @param user (optional) the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param artifactId id of the {@link ArtifactDto} object
	 *
	 * @see #getLock(UserDto, Integer)
	 */
	public boolean isLockedByAnotherUser(UserDto user, Integer artifactId) {
		LockInfo lock = getLock(user, artifactId);
		// With a null user, any lock owned by someone counts as another user's.
		return lock != null && lock.getUserId() != null && (user == null || !lock.getUserId().equals(user.getId()));
	}

	/**
	 * Evaluates if given the user is project administrator of the specified project or
	 * has system administrator privileges.
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param project the {@link ProjectDto} object to be checked
	 * @return true if the specified user is an administrator of the specified project
	 *         otherwise false
	 */
	public boolean isProjectAdmin(UserDto user, ProjectDto project) {
		boolean result = false;
		if (user != null && user.getId() != null) {
			final EntityCache cache = EntityCache.getInstance(user);
			if (project != null && project.getId() != null) {
				result = cache.isProjectAdmin(project.getId());
			} else {
				result = cache.isSystemAdmin();
			}
		}
		return result;
	}

	/**
	 * Evaluates whether the specific {@link ArtifactDto} object can be unlocked by the
	 * specified {@link UserDto} object.<br>
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param artifactId id of the {@link ArtifactDto} object to be checked
	 * @return true if the specified {@link ArtifactDto} can be unlocked by the specified user
	 */
	public boolean canUnlock(UserDto user, Integer artifactId) {
		boolean result = false;
		if (user != null && user.getId() != null && !Config.isAnonymousUser(user)) {
			ArtifactDto artifact = artifactDao.findById(user, artifactId);
			if (artifact != null) {
				UserDto lockedBy = (artifact.getAdditionalInfo() != null ? artifact.getAdditionalInfo().getLockedBy() : null);
				if (lockedBy != null) {
					result = IdentifiableDto.equals(user, lockedBy) ||
							isProjectAdmin(user, artifact.getProject());
				} else {
					LockInfo softlock = getArtifactSoftLock(artifactId);
					if (softlock != null) {
						result = user.getId().equals(softlock.getUserId()) ||
								isProjectAdmin(user, artifact.getProject());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Unlocks the specified {@link ArtifactDto} id if the user has sufficient rights to
	 * remove the lock.
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param artifactId id of the {@link ArtifactDto} object
	 * @param hard true to erase hard lock info
	 * @return true if a lock has been successfully removed, otherwise false
	 */
	public boolean unlock(UserDto user, Integer artifactId, boolean hard) {
		boolean result = false;
		if (user != null && user.getId() != null && !Config.isAnonymousUser(user) && artifactId != null) {
			ArtifactDto artifact = artifactDao.findById(user, artifactId);
			if (artifact  != null) {
				ArtifactAdditionalInfoDto info = artifact.getAdditionalInfo();
				UserDto lockedBy = (info != null ? info.getLockedBy() : null);
				if (lockedBy != null) {
					// Hard locks are removed only when hard is true; soft locks are removed
					// whatever hard is.
					if (hard && (IdentifiableDto.equals(user, lockedBy) ||
							isProjectAdmin(user, artifact.getProject()))) {
						info = (ArtifactAdditionalInfoDto)info.clone();
						info.setId(artifact.getId());
						info.setLockedBy(null);
						result = artifactDao.updateAdditionalInfo(info);
					}
				} else {
					// unlock the soft-lock
					LockInfo softlock = getArtifactSoftLock(artifactId);
					if (softlock != null) {
						// the current user can remove locks from him-/her-self or if'she is a project admin
						if (user.getId().equals(softlock.getUserId()) ||
								isProjectAdmin(user, artifact.getProject())) {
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
	 * This is wrapper method around the overloaded method. For when you want to get
	 * the actual Artifact (head revision).
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param document artifact to have the associated content (File, SCC version etc.)
	 * @param actionData optional request and download options
	 * @return
	 */
	public BinaryStreamDto getContent(UserDto user, ArtifactDto document, ActionData actionData) {
		return getContent(user, document, document != null ? document.getVersion() : null, actionData);
	}

	/**
	 * This is wrapper method around the overloaded method.
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param document artifact to have the associated content (File, SCC version etc.)
	 * @param revision the version number or Version to lookup
	 * @param actionData optional request and download options
	 * @return
	 */
	public BinaryStreamDto getContent(UserDto user, ArtifactDto document, Integer revision, ActionData actionData) {
		return getContent(user, new VersionReferenceDto<ArtifactDto>(document, revision), actionData);
	}

	public BinaryStreamDto getContent(UserDto user, VersionReferenceDto<? extends ArtifactDto> revision, ActionData actionData) {
		BinaryStreamDto content = artifactDao.getFileContent(user, revision);
		if (content != null) {
			try {
				HttpServletRequest request = null;
				boolean addLogEntry = true;
				boolean sendNotification = true;
				if (actionData != null) {
					if (actionData.getRequest() != null) {
						request = actionData.getRequest();
					}
					// Options are read only when the data is an EnumSet; any other data keeps
					// logging and events on.
					if (actionData.getData() instanceof EnumSet) {
						@SuppressWarnings("unchecked")
						EnumSet<DownloadOptions> options = (EnumSet<DownloadOptions>)actionData.getData();
						addLogEntry = !options.contains(DownloadOptions.NO_ACCESS_LOG);
						sendNotification = !options.contains(DownloadOptions.NO_NOTIFICATION);
					}
				}
				if (addLogEntry && Config.isDocumentAccessLogEnabled()) {
					ArtifactDto dto = revision.getDto();
					// Access log entries are not written for types 7, 6 and 11, and failures in
					// logging or events never fail the download.
					if (dto != null && !dto.isA(7) && !dto.isA(6) && !dto.isA(11)) {
						artifactDao.createAccessLogEntry(new ArtifactAccessLogEntryDto(content, user, new Date()));
					}
				}
				if (sendNotification) {
					firePostArtifactOpened(user, request, revision.getDto());
				}
			} catch (Throwable ex) {
				log.debug("Exception in getContent()", ex);
			}
		}
		return content;
	}

	/**
	 * Finds {@link ArtifactDto} object for the specified scope (path), name and projectId.<br>
	 * In case the specified projectId is null, then the "global" repository is searched
	 * otherwise a repository of a specific project is searched.<br>
	 * In case the scope (path) is specified as null then items from the top level of the
	 * repository node are searched.
	 *
	 * @param user (required) the {@link UserDto} object that holds session information
	 * 		of the user performing this action
	 * @param artifact (required, at least the name and the project or the id must be set)
	 * @return {@link ArtifactDto} object with the specified scope (path), name and projectId
	 *         or {@code null} in case of a not existing {@link ArtifactDto} object
	 */
	public ArtifactDto findByExample(UserDto user, ArtifactDto artifact) {
		return findByExample(user, artifact, Boolean.FALSE);
	}

	/**
	 * Finds {@link ArtifactDto} object for the specified scope (path), name and projectId.<br>
	 * In case the specified projectId is null, then the "global" repository is searched
	 * otherwise a repository of a specific project is searched.<br>
	 * In case the scope (path) is specified as null then items from the top level of the
	 * repository node are searched.
	 *
	 * @param user (required) the {@link UserDto} object that holds session information
	 * 		of the user performing this action
	 * @param artifact (required, at least the name and the project or the id must be set)
	 * @param deleted (optional, looks for deleted or non-deleted artifacts only)
	 * @return {@link ArtifactDto} object with the specified scope (path), name and projectId
	 *         or {@code null} in case of a not existing {@link ArtifactDto} object
	 */
	public ArtifactDto findByExample(UserDto user, ArtifactDto artifact, Boolean deleted) {
		List<ArtifactDto> found = findAllByExample(user, artifact, deleted);
		// Only the first match is returned when several share the name.
		return found != null && found.size() > 0 ? found.get(0) : null;
	}

	/**
	 * Finds all {@link ArtifactDto} objects for the specified scope (path), name and projectId.<br>
	 * In case the specified projectId is null, then the "global" repository is searched
	 * otherwise a repository of a specific project is searched.<br>
	 * In case the scope (path) is specified as null then items from the top level of the
	 * repository node are searched.
	 *
	 * @param user (required) the {@link UserDto} object that holds session information
	 * 		of the user performing this action
	 * @param artifact (required, at least the name and the project or the id must be set)
	 * @param deleted (optional, looks for deleted or non-deleted artifacts only)
	 * @return the list of {@link ArtifactDto} objects with the specified scope (path), name and projectId,
	 *         or null if the scope cannot be resolved.
	 */
	public List<ArtifactDto> findAllByExample(UserDto user, ArtifactDto artifact, Boolean deleted) {
		List<ArtifactDto> result = Collections.<ArtifactDto>emptyList();
		if (artifact.getId() != null) {
			final ArtifactDto stored = artifactDao.findById(user, artifact.getId());
			if (stored != null) {
				result = PersistenceUtils.createSingleItemList(stored);
			}
		} else {
			Integer projectId = artifact.getProject() != null ? artifact.getProject().getId() : null;
			Integer parentId = artifact.getParent() != null ? artifact.getParent().getId() : null;
			if (parentId == null) {
				String scopename = StringUtils.trimToNull(artifact.getScopeName());
				if (scopename != null) {
					DirectoryDto parentDir = artifactDao.resolve(projectId, scopename);
					if (parentDir == null) {
						// Returns null, not an empty list, when the scope path cannot be resolved.
						return null;
					}
					parentId = parentDir.getId();
				}
			}
			Collection<Integer> types = artifact.getTypeId() == null ? null : PersistenceUtils.createSingleItemList(artifact.getTypeId());
			result = artifactDao.findByScopeAndName(user, projectId, parentId, normalizedName(artifact.getName()), deleted, true, types);
		}
		if (log.isDebugEnabled()) {
			if (result != null && result.size() > 0) {
				log.debug("Found " + result.size() + " existing artifact(s)");
			} else {
				log.debug("No artifact found");
			}
		}
		return result;
	}

	/**
	 * Finds all {@link ArtifactDto} objects based on the specified search pattern within the given parent project.
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param projectId id of the parent {@link ProjectDto} object
	 * @param parentId artifact paths are relative to this parent (or null to find artifacts recursively)
	 * @param searchPattern optional search pattern to search for name (empty means everything)
	 * @param onlyTypes list of artifact types to include
	 * @param excludeNames array of strings to exclude e.g. "_trash"
	 * @param deleted true for deleted artifacts only, false for non-deleted artifacts only, null for both
	 * @param page the pagination object
	 * @return the page of {@link ArtifactDto} objects
	 */
	public PaginatedDtoList<ArtifactDto> findByPattern(UserDto user, Integer projectId, Integer parentId, String searchPattern, List<Integer> onlyTypes, List<String> excludeNames, Boolean deleted, PaginatedDtoList<?> page) {
		return findByPattern(user, projectId, parentId, searchPattern, null, onlyTypes, excludeNames, deleted, page);
	}

	/**
	 * Finds all {@link ArtifactDto} objects based on the specified file extensions within the given parent project.
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param projectId id of the parent {@link ProjectDto} object
	 * @param parentId only direct children of this parent are returned (or null for all)
	 * @param searchPattern optional search pattern to search for name
	 * @param fileExtensions you can filter artifacts by their file extension.
	 * @param deleted true for deleted artifacts only, false for non-deleted artifacts only, null for both
	 * @param page the pagination object
	 * @return the page of {@link ArtifactDto} objects
	 */
	public PaginatedDtoList<ArtifactDto> findDocumentsByPattern(UserDto user, Integer projectId, final Integer parentId, String searchPattern, final List<String> fileExtensions, final Boolean deleted, PaginatedDtoList<?> page) {
		searchPattern = StringUtils.trimToNull(searchPattern);
		if (page == null) {
			page = new PaginatedDtoList<ArtifactDto>(1, 25, Collections.<ArtifactDto>emptyList(), 0);
		}
		if (page.getSortCriterion() == null) {
			page.setSortCriterion("path");
		}
		if (user == null) {
			log.warn("User required to execute query!");
			return new PaginatedDtoList<ArtifactDto>(1, 25, Collections.<ArtifactDto>emptyList(), 0);
		} else if (projectId == null) {
			log.warn("Project required to execute query!");
			return new PaginatedDtoList<ArtifactDto>(1, 25, Collections.<ArtifactDto>emptyList(), 0);
		}

		try {
			log.info("Execute query for documents." + " Call user: <" + user.getName() + ">" + " Project id: <" + projectId + ">" + " Search pattern: <" + searchPattern + ">" + " File extension: <" + (fileExtensions != null ? StringUtils.join(fileExtensions.toArray(), ";") : "") + ">" + " Deleted: <" + deleted + ">");
			List<Integer> artifactIds = null;
			// With a blank pattern, each extension is used as its own search pattern and the
			// results are joined; duplicates are possible.
			if (StringUtils.isBlank(searchPattern) && fileExtensions.size() > 0) {
				artifactIds = new ArrayList<Integer>();
				for (String fileExtension : fileExtensions) {
					artifactIds.addAll(searchManager.getArtifactsWithPattern(fileExtension, projectId));
				}
			} else {
				artifactIds = searchManager.getArtifactsWithPattern(searchPattern, projectId);
			}
			List<ArtifactDto> artifacts = artifactDao.findById(user, artifactIds);

			CollectionUtils.filter(artifacts, new org.apache.commons.collections.Predicate() {
				@Override
				public boolean evaluate(Object object) {
					if (object instanceof ArtifactDto) {
						ArtifactDto artifact = (ArtifactDto)object;

						if (!ArtifactConstants.DOCUMENT_TYPES_TO_LIST.contains(artifact.getTypeId())) {
							return false;
						}
						if (deleted != null) {
							if (deleted && !artifact.isDeleted()) {
								return false;
							}

							if (!deleted && artifact.isDeleted()) {
								return false;
							}
						}
						if (parentId != null && (artifact.getParent() == null || !parentId.equals(artifact.getParent().getId()))) {
							return false;
						}
						if (fileExtensions != null && fileExtensions.size() > 0) {
							for (String fileExtension : fileExtensions) {
								if (StringUtils.endsWithIgnoreCase(artifact.getName(), fileExtension)) {
									return true;
								}
							}
							return false;
						}
						return true;
					}
					return false;
				}
			});

			BeanComparator comparator = new BeanComparator(page.getSortCriterion());
			Collections.sort(artifacts, comparator);

			// Page numbers are one-based: page 2 with 25 per page takes indices 25 to 49. The last
			// page runs to the end of the list. A start past the end makes subList throw, and the
			// catch below then returns an empty first page.
			int startPage = page.getPageNumber() - 1;
			int startIndex = startPage * page.getObjectsPerPage();
			int endIndex = startIndex + page.getObjectsPerPage();
			List<ArtifactDto> currentPage = null;
			if (endIndex < artifacts.size()) {
				currentPage = artifacts.subList(startIndex, endIndex);
			} else if (startIndex > 0) {
				currentPage = artifacts.subList(startIndex, artifacts.size());
			} else {
				currentPage = artifacts;
			}
			page = new PaginatedDtoList<ArtifactDto>(page.getPageNumber(), page.getObjectsPerPage(), currentPage, artifacts.size());
			page.setSortCriterion(page.getSortCriterion());
			page.setSortDirection(page.getSortDirection());
			return (PaginatedDtoList<ArtifactDto>)page;
		} catch (Exception e) {
			log.warn("Error during document query!", e);
			return new PaginatedDtoList<ArtifactDto>(1, 25, Collections.<ArtifactDto>emptyList(), 0);
		}
	}

	/**
	 * Finds all {@link ArtifactDto} objects based on the specified search pattern within the given parent project.
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param projectId id of the parent {@link ProjectDto} object
	 * @param parentId artifact paths are relative to this parent (or null to find artifacts recursively)
	 * @param searchPattern optional search pattern to search for name (empty means everything)
	 * @param fileExtensions optional file extensions to filter by
	 * @param onlyTypes list of artifact types to include
	 * @param excludeNames array of strings to exclude e.g. "_trash"
	 * @param deleted true for deleted artifacts only, false for non-deleted artifacts only, null for both
	 * @param page the pagination object
	 * @return the page of {@link ArtifactDto} objects
	 */
	public PaginatedDtoList<ArtifactDto> findByPattern(UserDto user, Integer projectId, Integer parentId, String searchPattern, List<String> fileExtensions, List<Integer> onlyTypes, List<String> excludeNames, Boolean deleted, PaginatedDtoList<?> page) {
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
		if (fileExtensions != null && fileExtensions.size() > 0) {
			List<Criterion> criterion = new ArrayList<Criterion>();
			for (String fileExtension : fileExtensions) {
				StringBuffer buffer = new StringBuffer();
				buffer.append("%");
				// A leading dot is added when missing: "pdf" and ".pdf" both give "%.pdf".
				if (!StringUtils.startsWith(fileExtension, ".")) {
					buffer.append(".");
				}
				buffer.append(fileExtension);
				criterion.add(Restrictions.ilike("REV.name", buffer.toString(), 3));
			}
			criteria.addDisjunction(criterion);
		}
		if (searchPattern != null) {
			// Same escaping as in findRemoved: "rep?rt_*" becomes "rep_rt\_%".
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
			criteria.addDisjunction(Arrays.asList(Restrictions.isNull("REV.name"), Restrictions.isNotIn("REV.name", excludeNames)));
		}
		if (deleted != null) {
			if (deleted.booleanValue()) {
				criteria.add(Restrictions.gt("OBJ.deleted", Integer.valueOf(0)));
			} else {
				criteria.add(Restrictions.eq("OBJ.deleted", Integer.valueOf(0)));
			}
		}
		if (page == null) {
			page = new PaginatedDtoList<ArtifactDto>(1, 25, Collections.<ArtifactDto>emptyList(), 0);
		}
		if (page.getSortCriterion() == null) {
			page.setSortCriterion("path");
		}
		return artifactDao.findByCriteria(user, projectId, criteria, page);
	}

	/**
	 * Evaluates whether the specific {@link ArtifactDto} object can be accessed by
	 * the specified {@link UserDto} object.<br>
	 *
	 * @param currentUser the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param artifact the {@link ArtifactDto} object to be checked
	 * @param operation the requested operation
	 * @throws IllegalArgumentException if the artifact is null
	 * @throws AccessRightsException if the user has no rights for the operation on the specified artifact
	 */
	public void checkPermission(UserDto currentUser, ArtifactDto artifact, int operation) throws AccessRightsException {
		if (artifact == null) {
			throw new IllegalArgumentException("Illegal artifact (null)");
		}
		final Extension extension = extensions.get(artifact.getTypeId());
		if (extension != null) {
			extension.checkPermission(currentUser, artifact, operation);
		} else {
			checkWritePermission(currentUser, artifact);
		}
	}

	/**
	 * Evaluates whether the specific {@link ArtifactDto} object can be written by
	 * the specified {@link UserDto} object.<br>
	 *
	 * @param user the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param artifact the {@link ArtifactDto} object to be checked
	 * @throws AccessRightsException if the artifact is null or the user has no rights
	 *         to write the specified artifact
	 */
	public void checkWritePermission(UserDto user, ArtifactDto artifact) throws AccessRightsException {
		if (artifact == null) {
			String msg = "User '" + user + "' is not authorized to edit document: " + artifact;
			log.warn(msg);
			throw new AccessRightsException(msg);
		}

		if (artifact.getId() != null) {
			EntityCache cache = EntityCache.getInstance(user);
			EnumSet<EntityCache.Option> options =
					cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
			try {
				// Evicted and reloaded with IgnoreDeletedFlag, so the write check uses current
				// data even for trashed artifacts.
				cache.remove(EntityCache.ARTIFACT_TYPE, artifact.getId());
				ArtifactDto subject = artifactDao.findById(user, artifact.getId());
				if (subject == null || !subject.isWritable()) {
					// artifact is write protected
					String msg = "User '" + user + "' is not authorized to edit document: " + artifact;
					log.warn(msg);
					throw new AccessRightsException(msg);
				}
			} finally {
				cache.setOptions(EntityCache.ARTIFACT_TYPE, options);
			}
		} else if (artifact.getParent() != null && artifact.getParent().getId() != null) {
			if (artifact.isA(36)) {
				ProjectDto project = artifact.getProject();
				if (!EntityCache.getInstance(user).hasPermission(project, ProjectPermission.branch_admin)) {
					String msg = "User '" + user + "' is not authorized to create branch in project # " + project.getId();
					log.warn(msg);
					throw new AccessRightsException(msg);
				}
			} else {
				ArtifactDto parent = artifactDao.findById(user, artifact.getParent().getId());
				// A type-29 artifact may be added under a readable type-16 parent even when that
				// parent is not writable.
				if (parent == null || (!parent.isWritable() &&
						!(artifact.isA(29) && parent.isA(16) && parent.isReadable()))) {
					// parent is not writable to current user, so we cannot create child
					String msg = "User '" + user + "' is not authorized to add children to : " + (parent != null ? parent : artifact.getParent());
					log.warn(msg);
					throw new AccessRightsException(msg);
				}
			}
		} else if (artifact.isA(37)) {
			return;
		} else {
			ProjectDto project = artifact.getProject();
			if (project != null && project.getId() != null) {
				if (!EntityCache.getInstance(user).hasPermission(project, ProjectPermission.document_add) ||
						(artifact.isA(29) && !EntityCache.getInstance(user).hasPermission(UserPermission.queries_view))) {
					String msg = "User '" + user + "' is not authorized to add/edit documents in project # " + project.getId();
					log.warn(msg);
					throw new AccessRightsException(msg);
				}
			} else if (artifact.isA(8, 32) &&
					user.equals(artifact.getOwner()) && user.getWikiHomepageId() == null) {
				// the owner creates a user page while having no wiki homepage yet
				return;
			} else if (artifact.isA(29) && EntityCache.getInstance(user).hasPermission(UserPermission.queries_view)) {
				return;
			} else if (!EntityCache.getInstance(user).hasPermission(UserPermission.document_add_global)) {
				String msg = "User '" + user + "' is not authorized to add global/system documents";
				log.warn(msg);
				throw new AccessRightsException(msg);
			}
		}
		// Type 12 also needs baseline_admin, on top of the checks above.
		if (artifact.isA(12)) {
			if (!EntityCache.getInstance(user).hasPermission(artifact.getProject(), ProjectPermission.baseline_admin)) {
				throw new AccessRightsException(getText((HttpServletRequest)null, "baseline.create.denied", "The user {0} has no permission to create, update or delete baselines.", user.getName()));
			}
		}
	}

	public List<AccessPermissionDto> getAccessPermissions(Integer artifactId) {
		return artifactDao.getAccessPermissions(artifactId, null);
	}

	/**
	 * Retrieves and returns a list of access permissions for each specified artifact.
	 * If there are multiple artifacts, then these are merged in a special way: it
	 * is assumed that the artifacts belong to a common (virtual) parent.
	 *
	 * @param artifacts set of artifacts
	 * @return list of access permissions for the artifacts
	 */
	public List<AccessPermissionDto> getArtifactPermissions(Collection<? extends ArtifactDto> artifacts) {
		List<AccessPermissionDto> result = Collections.<AccessPermissionDto>emptyList();
		Map<Integer, Map<Integer, List<AccessPermissionDto>>> permissionsPerArtifactAndScope =
				artifactDao.getAccessPermissions(artifacts);
		if (permissionsPerArtifactAndScope != null && permissionsPerArtifactAndScope.size() > 0) {
			// A single artifact's list is returned as stored. Several artifacts are merged per
			// permission key with their access rights combined, and returned read-only.
			if (permissionsPerArtifactAndScope.size() <= 1) {
				for (Map<Integer, List<AccessPermissionDto>> artifact : permissionsPerArtifactAndScope.values()) {
					List<AccessPermissionDto> permissions = artifact.get(null);
					if (permissions != null && permissions.size() > 0) {
						result = permissions;
						break;
					}
				}
			} else {
				Map<AccessPermissionDto, AccessPermissionDto> mergedPermissions = new HashMap<AccessPermissionDto, AccessPermissionDto>();
				for (Map.Entry<Integer, Map<Integer, List<AccessPermissionDto>>> artifact : permissionsPerArtifactAndScope.entrySet()) {
					List<AccessPermissionDto> permissions = artifact.getValue() != null ? artifact.getValue().get(null) : null;
					if (permissions != null && permissions.size() > 0) {
						for (AccessPermissionDto permission : permissions) {
							AccessPermissionDto merged = mergedPermissions.get(permission);
							if (merged == null) {
								mergedPermissions.put(permission, new AccessPermissionDto(permission));
							} else {
								merged.grant(permission.getAccess());
							}
						}
					}
				}
				if (mergedPermissions.size() > 0) {
					result = new ArrayList<AccessPermissionDto>(mergedPermissions.size());
					for (AccessPermissionDto merged : mergedPermissions.values()) {
						result.add(new ReadOnlyAccessPermissionDto(merged));
					}
					result = Collections.unmodifiableList(result);
				}
			}
		}
		return result;
	}

	/**
	 * Sets permissions for each specified artifact,
	 * replacing the old artifact permissions with the new ones.
	 *
	 * @param artifacts set of artifacts
	 * @param accessPermissions list of access permissions assigned to the artifacts
	 * @see #setAccessPermissions(Collection, List, boolean)
	 */
	public void setAccessPermissions(Collection<? extends ArtifactDto> artifacts, List<AccessPermissionDto> accessPermissions) {
		setAccessPermissions(artifacts, accessPermissions, false);
	}
	/**
	 * Sets permissions for each specified artifact,
	 * replacing the old artifact permissions with the new ones.
	 * Permissions for all descendant artifacts can also be set from their parent(s).
	 *
	 * @param artifacts set of artifacts
	 * @param accessPermissions list of access permissions assigned to the artifacts
	 * @param recursive {@code true} means that the permissions will be set for the descendant artifacts too
	 * @see #setAccessPermissions(Collection, List)
	 */
	public void setAccessPermissions(Collection<? extends ArtifactDto> artifacts, List<AccessPermissionDto> accessPermissions, boolean recursive) {
		// Non-recursive changes still include direct children of type 13.
		Set<Integer> artifactIds = recursive ? artifactDao.getObjectIds(artifacts) : PersistenceUtils.grabIdSet(artifacts, artifactDao.findChildIds(artifacts, ATTS));
		if (artifactIds != null && artifactIds.size() > 0) {
			Integer scopeId = null;
			Map<Integer, Map<Integer, List<AccessPermissionDto>>> artifactAccessPermissions = new HashMap<Integer, Map<Integer, List<AccessPermissionDto>>>(artifactIds.size());
			for (Integer artifactId : artifactIds) {
				artifactAccessPermissions.put(artifactId, Collections.singletonMap(scopeId, accessPermissions));
			}
			artifactDao.setAccessPermissions(artifactAccessPermissions);
		}
	}

	public void restoreRevisionContent(UserDto user, VersionReferenceDto<? extends ArtifactDto> revision, HttpServletRequest request, String commentTemplate) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		// The head already holds this content, so nothing is written.
		if (revision.getVersion() == VersionedReferableDto.HEAD_VERSION) {
			return;
		}
		BinaryStreamDto oldRevisionContent = artifactDao.getFileContent(user, revision);
		if (oldRevisionContent != null) {
			try {
				ArtifactDto artifact = findById(user, revision.getId());
				if (artifact == null) {
					throw new AccessRightsException("User '" + user + "' has no access to (head) revision of " + revision);
				}
				artifact = artifact.clone();
				if (commentTemplate == null) {
					commentTemplate = "Restored from version %d";
				}
				// The template gets the version number, for example version 3 gives "Restored from
				// version 3".
				String comment = String.format(commentTemplate, revision.getVersion());
				artifact.setComment(comment);
				update(user, artifact, oldRevisionContent, request, true);
			} finally {
				// The old content stream is closed even if the update fails.
				IOUtils.closeQuietly(oldRevisionContent.getInputStream());
			}
		} else {
			throw new AccessRightsException("User '" + user + "' has no access to (head) revision of " + revision);
		}
	}

	/**
	 * Restores the artifact content to a certain version.
	 *
	 * @param user (required) the {@link UserDto} object that holds session information of the user
	 * 		performing this action
	 * @param artifact (required) the artifact to edit
	 * @param revision the version to restore
	 * @param request (optional)
	 * @param commentTemplate (optional) a placehoder for the version, like 'Restored from version %d'
	 */
	public void restoreRevisionContent(UserDto user, ArtifactDto artifact, Integer revision, HttpServletRequest request, String commentTemplate) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		restoreRevisionContent(user, new VersionReferenceDto<ArtifactDto>(artifact, revision), request, commentTemplate);
	}

	public boolean moveProjectArtifacts(UserDto user, Integer projectId, String mountPoint, HttpServletRequest request, GenericCallback callback) throws AccessRightsException, IOException {
		ProjectDto project = projectDao.findById(projectId);
		if (user == null || project == null || !EntityCache.getInstance(user).hasPermission(project, ProjectPermission.project_admin)) {
			throw new AccessRightsException("User '" + user + "' has no permission to move all documents of project " + project);
		}
		List<Integer> artifactIds = artifactDao.findIdsByProjectAndType(projectId, null);
		boolean succeeded = documentScc.relocate(project, artifactIds, mountPoint, callback);
		// The stored mount point changes only after all files were relocated.
		if (succeeded) {
			// update mount point in DB
			project = project.clone();
			project.setMountPoint(mountPoint);
			projectDao.update(project);
		}
		return succeeded;
	}

	public void uploadTemporary(UserDto user, ArtifactDto artifact, BinaryStreamDto tempFile) throws IOException, AccessRightsException {
		// System administrators pass a null user here.
		documentScc.checkinTemp(userManager.isSystemAdministrator(user) ? null : user, artifact, tempFile.getInputStream());
	}

	public BinaryStreamDto downloadTemporary(UserDto user, ArtifactDto artifact) throws AccessRightsException, IOException {
		File tempFile = documentScc.checkoutTemp(userManager.isSystemAdministrator(user) ? null : user, artifact);
		return tempFile != null ? new BinaryStreamDto(tempFile.getAbsolutePath(), Long.valueOf(tempFile.length()), new FileInputStream(tempFile)) : null;
	}

	public ArtifactDto releaseTemporary(UserDto user, ArtifactDto artifact, HttpServletRequest request, final boolean publish) throws AccessRightsException, ArtifactNameConflictException, IOException, ChangeVetoedException {
		if (publish) {
			BinaryStreamDto content = downloadTemporary(user, artifact);
			if (content != null) {
				try {
					if (artifact instanceof ReadOnlyDto) {
						artifact = artifact.clone();
					}
					this.update(user, artifact, content, request, true);
				} finally {
					IOUtils.closeQuietly(content.getInputStream());
				}
			}
		}
		documentScc.deleteTemp(user, artifact);
		return artifact;
	}

	public List<ArtifactAttachmentGroup> getArtifactAttachmentGroups(UserDto user, Object artifact) {
		List<ArtifactAttachmentGroup> result = Collections.emptyList();
		List<ArtifactRevision<ArtifactDto>> comments = findChildRevisions(user, null, artifact, Collections.singletonList(Integer.valueOf(13)), null);
		if (comments != null && comments.size() > 0) {
			result = new ArrayList<ArtifactAttachmentGroup>(comments.size());
			if (comments.size() > 1) {
				Collections.sort(comments, new Comparator<ArtifactRevision<ArtifactDto>>() {
					@Override public int compare(ArtifactRevision<ArtifactDto> att1, ArtifactRevision<ArtifactDto> att2) {
						ArtifactDto art1 = att1.getDto();
						ArtifactDto art2 = att2.getDto();
						// Newest first, then by owner, then by id descending. Comments with the
						// same owner, time and description end up next to each other for grouping.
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
					// Only members with a file size are attachments; the group head itself may be
					// text only.
					if (comment.getDto().getFileSize() != null) {
						members.add(comment);
					}
				} else if (IdentifiableDto.equals(group.getDto().getOwner(), comment.getDto().getOwner()) &&
						group.getDto().getCreatedAt().equals(comment.getDto().getCreatedAt()) &&
						StringUtils.equals(group.getDto().getDescription(), comment.getDto().getDescription())) {
					// the same group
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

	public ArtifactDto getHeadTag(HttpServletRequest request, UserDto user, NamedDto scope) {
		ArtifactDto head = artifactDao.getHeadTag(scope);
		try {
			head.setOwner(user);
			head.setName(getText(request, "document.baselines.head.label", "Head revision"));
			head.setDescription(getText(request, "document.baselines.head.tooltip", "The current head revision"));
		} catch (Throwable ex) {
			log.warn("Could not localize head tag", ex);
		}
		return head;
	}

	public Baseline getHeadBaseline(HttpServletRequest request, NamedDto scope) {
		Baseline baseline = artifactDao.getHeadBaseline(scope);
		if (baseline != null && request != null) {
			try {
				baseline.getRoot().setName(getText(request, "document.baselines.head.label", "Head revision"));
			} catch (Throwable ex) {
				log.warn("Could not localize head baseline name", ex);
			}
		}
		return baseline;
	}

	@SuppressWarnings("unchecked")
	public <T extends ArtifactDto> List<ArtifactRevision<T>> findArtifactBaselines(HttpServletRequest request, UserDto user, T artifact) {
		List<ArtifactRevision<T>> baselines = artifactDao.findArtifactBaselines(user, artifact);
		if (baselines != null && baselines.size() > 0) {
			ArtifactDto headTag = getHeadTag(request, user, artifact);
			// A pseudo-revision for the head, not editable, is put first in the list.
			artifact = (T)artifact.clone();
			artifact.setName(headTag.getName());
			artifact.setDescription(headTag.getDescription());
			artifact.setDescriptionFormat("");
			artifact.setOwner(user);
			artifact.setCreatedAt(headTag.getCreatedAt());
			artifact.setStatus(null);
			artifact.setComment(null);
			artifact.setDeletedLevel(0);
			artifact.setReadable(true);
			artifact.setWritable(false);
			baselines.add(0, new ArtifactRevision<T>(artifact, null, new Baseline(headTag,
					Collections.EMPTY_LIST,
					Collections.EMPTY_LIST,
					TrackerItemDaoImpl.getInstance(), artifactDao)));
		}
		return baselines;
	}

	public List<ArtifactDto> findBaselineTags(HttpServletRequest request, UserDto user, ProjectDto project, ArtifactDto artifact) {
		List<ArtifactDto> baselines = artifactDao.findBaselineTags(user, project, artifact);
		if (baselines != null && baselines.size() > 0) {
			for (ArtifactDto baseline : baselines) {
				// the finder reads the project's id alone; a tag's link opens the project's wiki home page at the tag
				baseline.setProject(project != null ? project : baseline.getProject());
			}
			baselines.add(0, getHeadTag(request, user, artifact != null ? artifact : project));
		}
		return baselines;
	}

	public List<ArtifactDto> findBaselineTagsByTypeId(HttpServletRequest request, UserDto user, ProjectDto project, Integer artifactTypeId) {
		List<ArtifactDto> baselines = new ArrayList<ArtifactDto>(findBaselineTags(request, user, project, null));
		if (artifactTypeId != null) {
			Iterator<ArtifactDto> it = baselines.iterator();
			while (it.hasNext()) {
				ArtifactDto baseline = it.next();
				if (baseline.getParent() != null) {
					ArtifactDto parent = artifactDao.findById(baseline.getParent().getId());
					// Keeps only tags whose parent has the given type; top-level tags are removed
					// when a type is given.
					if (!parent.getTypeId().equals(artifactTypeId)) {
						it.remove();
					}
				} else {
					it.remove();
				}
			}
		}
		return baselines;
	}

	public List<ArtifactDto> findProjectBaselineTags(HttpServletRequest request, UserDto user, ProjectDto project) {
		List<ArtifactDto> baselines = findBaselineTags(request, user, project, null);
		Iterator<ArtifactDto> it = baselines.iterator();
		while (it.hasNext()) {
			ArtifactDto baseline = it.next();
			// Keeps only project-level tags (those without a parent).
			if (baseline.getParent() != null) {
				it.remove();
			}
		}
		return baselines;
	}


	public String firePreArtifactOpened(UserDto user, HttpServletRequest request, ArtifactDto artifact) {
		return eventMulticaster.fire(Opened, new BaseEvent<ArtifactDto, Void, Void>(true, artifact, user, request));
	}

	public void firePostArtifactOpened(UserDto user, HttpServletRequest request, ArtifactDto artifact) {
		eventMulticaster.fire(Opened, new BaseEvent<ArtifactDto, Void, Void>(false, artifact, user, request));
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setArtifactDao(ArtifactDaoImpl artifactDao) {
		this.artifactDao = artifactDao;
	}

	public ArtifactDaoImpl getArtifactDao() {
		return artifactDao;
	}

	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setEntityLabelDao(EntityLabelDao entityLabelDao) {
		this.entityLabelDao = entityLabelDao;
	}

	public void setEntityReferenceDao(EntityReferenceDao entityReferenceDao) {
		this.entityReferenceDao = entityReferenceDao;
	}

	public void setDocumentScc(DocumentScc documentScc) {
		this.documentScc = documentScc;
	}

	public void setSearchManager(SearchManager searchManager) {
		this.searchManager = searchManager;
	}

	public DocumentScc getDocumentScc() {
		return documentScc;
	}

	public static class CompressedArtifactExtractor {
		private ArtifactManager artifactManager;
		public List<ArtifactDto> extractAndStoreFiles(String originalFilename, InputStream data, final ArtifactDto artifactExtracted, final String remoteAddr, String charset, ServletContext servletContext) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
			log.debug("Extracting file '" + originalFilename + "' and storing as artifact");
			try {
				return Common.expandStreamAndProcess(servletContext, originalFilename, data, charset, new Function<File, List<ArtifactDto>>() {
					@Override
					@Nullable
					public List<ArtifactDto> apply(@Nullable File tempDirectory) {
						try {
							return storeFiles(tempDirectory, artifactExtracted, artifactExtracted.getParent(), remoteAddr);
						} catch (Exception ex) {
							throw new CodebeamerRuntimeException(ex);
						}
					}
				});
			} catch (Exception ex) {
				Throwable cause = Throwables.getRootCause(ex);
				Throwables.propagateIfInstanceOf(cause, AccessRightsException.class);
				Throwables.propagateIfInstanceOf(cause, ArtifactNameConflictException.class);
				Throwables.propagateIfInstanceOf(cause, ChangeVetoedException.class);
				log.error("IOException", ex);
				Throwables.propagate(ex);
				// Throwables.propagate always throws, so this is never reached.
				return null;
			}
		}

		private ArtifactDto createDirectory(String dirName, ProjectDto project, ArtifactDto parent, UserDto user) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
			ArtifactDto dir = new ArtifactDto();
			dir.setName(dirName);
			dir.setTypeId(DIR);
			dir.setProject(project);
			dir.setLastModifiedBy(user);
			dir.setParent(parent);
			artifactManager.update(user, dir, null, null);
			return dir;
		}

		private List<ArtifactDto> storeFiles(File sourceDir, ArtifactDto artifactExtracted, ArtifactDto parent, String remoteAddress) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException, IOException {
			List<ArtifactDto> artifactsAdded = new ArrayList<ArtifactDto>();
			File[] files = sourceDir.listFiles();
			// listFiles returns null for a non-directory or on I/O error, and that is treated as
			// empty.
			int len = files == null ? 0 : files.length;
			for (int i = 0; i < len; i++) {
				File fileToStore = files[i];
				try {
					if (fileToStore.isDirectory()) {
						ArtifactDto subParent = createDirectory(fileToStore.getName(),
								artifactExtracted.getProject(), parent,
								artifactExtracted.getOwner());
						List<ArtifactDto> children = storeFiles(fileToStore, artifactExtracted, subParent, remoteAddress);
						artifactsAdded.addAll(children);
					} else {
						ArtifactDto file = createFileArtifact(artifactExtracted, parent, fileToStore);
						artifactsAdded.add(file);
					}
				} catch (FileNotFoundException e) {
					log.error("storeFile; can't get input stream for file: " + fileToStore.getAbsolutePath(), e);
				}
			}
			return artifactsAdded;
		}

		private ArtifactDto createFileArtifact(final ArtifactDto artifactExtracted, ArtifactDto parent, File fileToStore) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException, IOException {
			ArtifactDto file = new ArtifactDto();
			try {
				// Copies all properties from the template and then clears the id, so each file
				// becomes a new artifact.
				BeanUtils.copyProperties(file, artifactExtracted);
				file.setId(null);
				file.setParent(parent);
				file.setName(fileToStore.getName());
			} catch (Throwable ex) {
				log.error(ex.getMessage(), ex);
			}

			UserDto user = artifactExtracted.getOwner();
			artifactManager.update(user, file, BinaryStreamDtoHelper.createFromFile(fileToStore, false, null), null);
			return file;
		}

		public void setArtifactManager(ArtifactManager artifactManager) {
			this.artifactManager = artifactManager;
		}
	}

	public void setArtifactSoftLocks(Cache artifactSoftLocks) {
		this.artifactSoftLocks = artifactSoftLocks;
	}

	public List<ArtifactDto> findOrCreateDirectories(UserDto user, List<String> path, ProjectDto project, ArtifactDto parent, Function<ArtifactDto, Void> setupCallback, HttpServletRequest request) throws ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		List<ArtifactDto> dirs = new ArrayList<ArtifactDto>();
		Integer projectId = project == null ? null : project.getId();
		for (String name : path) {
			ArtifactDto dir = artifactDao.findByScopeAndName(user, projectId, parent == null ? null : parent.getId(), name, Boolean.FALSE);
			if (dir == null) {
				dir = new ArtifactDto();
				dir.setName(name);
				dir.setParent(parent);
				dir.setProject(project);
				dir.setTypeId(DIR);
				if (setupCallback != null) {
					// The scope is set before the callback so it can see the full path.
					artifactDao.setScope(dir);
					setupCallback.apply(dir);
				}
				create(user, dir, null, request);
			} else if (!dir.isA(DIR)) {
				throw new ArtifactNameConflictException("Can not create directory <" + dir + ">, because such non-directory file already exists!");
			}
			dirs.add(dir);
			// Each name is looked up or created under the previous one, so ["a","b"] gives a/b.
			parent = dir;
		}
		return dirs;
	}

	public String updateNonImageLinksWithIDs(IdentifiableDto entity, List<ArtifactDto> attachments, String markup, String replacementUrlFormat) {
		if (markup == null) {
			return markup;
		}
		for (ArtifactDto attachment : attachments) {
			if (attachment != null) {
				// URL-encodes the name and then undoes form-style escapes: "+" becomes "%20", and
				// ! ' ( ) ~ stay literal. For example "my file (1).txt" becomes
				// "my%20file%20(1).txt".
				String encodedAttachmentName = URLCoder.encode(attachment.getName()).replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
				String docIdString = "?doc_id=" + encodedAttachmentName + "]";
				String replacementUrl = String.format(replacementUrlFormat, entity.getId(), attachment.getId());
				// The link text is quoted so it matches literally. The replacement URL is used as
				// a regex replacement, so '$' or '\' in it would be read specially.
				markup = markup.replaceAll(Pattern.quote(docIdString), replacementUrl);
			}
		}
		return markup;
	}
}
