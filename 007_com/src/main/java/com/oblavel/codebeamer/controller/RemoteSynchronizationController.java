package com.oblavel.codebeamer.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Predicate;
import com.google.common.collect.MapMaker;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.ScheduledJobManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.reqif.SpecTypeExportModel;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.Failure;
import com.oblavel.codebeamer.manager.util.GroupConfiguration;
import com.oblavel.codebeamer.manager.util.ImportStatistics;
import com.oblavel.codebeamer.manager.util.ImporterSupport;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.manager.util.SyncStatistics;
import com.oblavel.codebeamer.manager.util.TrackerItemHistoryConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerItemLogFilter;
import com.oblavel.codebeamer.manager.util.TrackerItemNumbers;
import com.oblavel.codebeamer.manager.util.TrackerSyncConfigurationDto;
import com.oblavel.codebeamer.manager.util.UserConfiguration;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutBuilder;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AttributedDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAdapter;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.util.RemoteConnection;
import com.oblavel.codebeamer.utils.FancyDateFormat;

import java.io.Closeable;
import java.text.ParseException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.client.RestClientException;

/**
 * Base of the remote synchronization (import/export) controllers: a subclass connects to one kind of
 * remote system (type {@code R}), maps it onto trackers via a {@link TrackerSyncConfigurationDto} (type
 * {@code C}), and implements the hooks that read and write remote objects. The association between a
 * remote source (from) and a tracker or project (to) carries the synchronization settings.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class RemoteSynchronizationController<C extends TrackerSyncConfigurationDto<TrackerLayoutLabelDto, ?>, R> extends AbstractJsonController
		implements ScheduledJobManager.JobHandler<TrackerDto>, TrackerItemLogFilter {

	// Static and public, so every subclass logs under this class, and getLogger returns it as
	// well.
	public static final Logger logger = Logger.getLogger(RemoteSynchronizationController.class);

	/** Field id that matches any field id of a remote association. */
	public static final Integer ANY_ID = null;

	/** The remote ids of items in an import run, by item identity (not persisted). */
	private static final Map<TrackerItemDto, Integer> remoteIds = new MapMaker().weakKeys().makeMap();

	/** An item is new, if it has no id yet or its id is still its remote id. */
	public static final Predicate<TrackerItemDto> newItem = new Predicate<TrackerItemDto>() {
		@Override
		public boolean apply(TrackerItemDto item) {
			// Example: an item with id 42 and remote id 42 is still new. An item with id 1007 and
			// remote id 42 is not. An item with no remote id is new only while its id is null.
			return item != null && (item.getId() == null || item.getId().equals(getRemoteId(item)));
		}
	};

	/** An object is new, if it has no id yet. */
	public static final Predicate<ArtifactDto> newObject = new Predicate<ArtifactDto>() {
		@Override
		public boolean apply(ArtifactDto object) {
			// Artifacts have no remote id in this map, so only a null id makes them new.
			return object != null && object.getId() == null;
		}
	};

	/** The remote id of an item as text, else its own id. */
	public static final Function<TrackerItemDto, String> RemoteIdAccessor = new Function<TrackerItemDto, String>() {
		@Override
		public String apply(TrackerItemDto item) {
			Integer id = (item != null ? getRemoteId(item) : null);
			if (id == null && item != null) {
				id = item.getId();
			}
			// Example: remote id 42 gives "42". A stored item 1007 without a remote id gives
			// "1007". With both missing the result is null.
			return id != null ? id.toString() : null;
		}
	};

	/** The fields of associations that remote link attributes can be mapped to. */
	public static final List<TrackerLayoutLabelDto> ASSOC_FIELDS = Collections.unmodifiableList(new ArrayList<TrackerLayoutLabelDto>(SpecTypeExportModel.ASSOC_FIELDS.values()));

	/** The flags of the work items to read for a work log export. */
	public static final Set<TrackerItemDto.Flag> WORKLOG_FLAGS = Collections.unmodifiableSet(EnumSet.of(TrackerItemDto.Flag.Deleted));

	/**
	 * Runs against a connected remote system.
	 */
	public static interface RemoteAction<R, T> {
		/**
		 * The remote handle is open only during this call. doRemote disconnects it afterwards.
		 */
		T call(R remote) throws Exception;
	}

	/**
	 * Describes the remote source of an association, as listed by {@link RemoteSynchronizationControllers}.
	 */
	public static class RemoteDataSource {
		private String name;
		private String icon;
		private String server;
		private String path;
		private String action;
		private Throwable error;

		public RemoteDataSource(String name, String icon, String server, String path, String action, Throwable error) {
			this.name = name;
			this.icon = icon;
			this.server = server;
			this.path = path;
			this.action = action;
			this.error = error;
		}

		public String getName() {
			return name;
		}

		public String getIcon() {
			return icon;
		}

		public String getServer() {
			return server;
		}

		public String getPath() {
			return path;
		}

		public String getAction() {
			return action;
		}

		public Throwable getError() {
			return error;
		}

		@Override
		public String toString() {
			// Example: name N, server S and path P give "N @ S: P".
			return name + " @ " + server + ": " + path;
		}
	}

	/**
	 * Sets the ids of new items created in bulk: before the insert the name of each new item is replaced by
	 * a unique key made of its remote id, after the insert the ids are read back by these keys and the names
	 * are restored.
	 */
	public static class ImportedItemIdSetter implements TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> {
		/**
		 * Maps each temporary key to the real name it replaced. setIds removes the entries it
		 * maps, so no key is mapped twice.
		 */
		private final Map<String, String> namePerKey = new HashMap<String, String>();
		/**
		 * The highest item id mapped so far. It only grows and is passed to the next name lookup.
		 */
		private Integer lastMappedItemId;

		public ImportedItemIdSetter(Collection<? extends TrackerConfigurationDto> trackers, Predicate<TrackerItemDto> newItem) {
			if (trackers != null) {
				for (TrackerConfigurationDto tracker : trackers) {
					// Only trackers whose items are a Collection are prepared. Items held in any
					// other form keep their names.
					if (tracker != null && tracker.getTrackerItems() instanceof Collection) {
						prepare((Collection<TrackerItemDto>) tracker.getTrackerItems(), newItem);
					}
				}
			}
		}

		/**
		 * The tracker is not used. Only the given items are prepared.
		 */
		public ImportedItemIdSetter(TrackerDto tracker, Collection<TrackerItemDto> items, Predicate<TrackerItemDto> newItem) {
			prepare(items, newItem);
		}

		protected void prepare(Collection<TrackerItemDto> items, Predicate<TrackerItemDto> newItem) {
			if (items != null) {
				for (TrackerItemDto item : items) {
					if (item != null) {
						if (newItem.apply(item)) {
							// Example: remote id 42 as the third new item gives "#remote:42:3".
							// The counter keeps keys unique even when remote ids repeat or are
							// null.
							String key = "#remote:" + getRemoteId(item) + ":" + (namePerKey.size() + 1);
							namePerKey.put(key, item.getName());
							item.setName(key);
						}
						// Children are prepared whether or not their parent is new.
						prepare(item.getChildren(), newItem);
					}
				}
			}
		}

		@Override
		public void setIds(TransactionStatus transaction, TrackerDto tracker, Collection<TrackerItemDto> items) throws Exception {
			// Nothing happens without a stored tracker or without items.
			if (tracker != null && tracker.getId() != null && items != null && items.size() > 0) {
				List<NamedDto> found = TrackerItemDaoImpl.getInstance().getTrackerItemNames(tracker.getId(), null, lastMappedItemId);
				Map<String, NamedDto> idsPerName = NamedDto.createLookupMap(found, false);
				for (TrackerItemDto item : items) {
					NamedDto ident = (item != null && item.getName() != null ? idsPerName.get(item.getName()) : null);
					// Every item passed in must carry a key made by prepare and must be found in
					// the tracker. Otherwise the whole call fails with an
					// IllegalArgumentException.
					if (ident == null || !namePerKey.containsKey(item.getName())) {
						throw new IllegalArgumentException(tracker + " - " + item + ": \"" + (item != null ? item.getName() : null) + "\" is not an imported item key");
					}
					item.setId(ident.getId());
					// Restores the real name and drops the key.
					item.setName(namePerKey.remove(item.getName()));
					if (lastMappedItemId == null || lastMappedItemId.compareTo(ident.getId()) < 0) {
						lastMappedItemId = ident.getId();
					}
				}
				// Writes the restored names back, because the rows were inserted with the keys as
				// names.
				TrackerItemDaoImpl.getInstance().updateTrackerItemName(items);
			}
		}
	}

	/**
	 * The comments and attachments an item had before an import, looked up by their remote ids, so that the
	 * import can tell new, updated and obsolete ones apart.
	 */
	public static class CommentsAndAttachments {
		private final String commentIdName;
		private final String fileIdName;
		private final Map<Object, ArtifactDto> comments = new LinkedHashMap<Object, ArtifactDto>();
		private final Map<Object, ArtifactDto> attachments = new LinkedHashMap<Object, ArtifactDto>();
		private final Set<ArtifactDto> kept = new LinkedHashSet<ArtifactDto>();

		public CommentsAndAttachments(TrackerItemDto item, String commentIdName, String fileIdName, ImporterSupport importer) {
			this.commentIdName = commentIdName;
			this.fileIdName = fileIdName;
			List<? extends ArtifactDto> existing = (item != null ? item.getAttachments() : null);
			if (existing != null) {
				for (ArtifactDto artifact : existing) {
					if (artifact != null) {
						// An artifact with a remote file id counts as an attachment even if it
						// also has a comment id. Artifacts with neither id are not tracked and are
						// never reported as obsolete.
						Object fileId = artifact.getInteger(fileIdName);
						Object commentId = artifact.getInteger(commentIdName);
						if (fileId != null) {
							attachments.put(fileId, artifact);
						} else if (commentId != null) {
							comments.put(commentId, artifact);
						}
					}
				}
			}
		}

		public String getCommentIdName() {
			return commentIdName;
		}

		public String getFileIdName() {
			return fileIdName;
		}

		/** The existing comment with the remote id, now marked as still there. */
		public ArtifactDto getComment(Object remoteId) {
			// A remote id with no existing comment returns null and marks nothing.
			return keep(comments.get(remoteId));
		}

		/** The existing attachment with the remote id, now marked as still there. */
		public ArtifactDto getAttachment(Object remoteId) {
			return keep(attachments.get(remoteId));
		}

		protected ArtifactDto keep(ArtifactDto artifact) {
			if (artifact != null) {
				kept.add(artifact);
			}
			return artifact;
		}

		/** Comments are not imported: the existing ones stay. */
		public void skipComments(TrackerItemDto item) {
			// Marks every existing comment as kept, so finish reports none of them.
			kept.addAll(comments.values());
		}

		/** Attachments are not imported: the existing ones stay. */
		public void skipAttachments() {
			kept.addAll(attachments.values());
		}

		/**
		 * @return the existing comments and attachments that are no longer at the remote side; they are also
		 * removed from the item and counted as deleted.
		 */
		public Set<ArtifactDto> finish(TrackerItemDto item, ProjectConfiguration project, ImportStatistics statistics) {
			// Comments come first, then attachments, each in the order the item held them.
			Set<ArtifactDto> obsolete = new LinkedHashSet<ArtifactDto>();
			for (ArtifactDto artifact : comments.values()) {
				if (!kept.contains(artifact)) {
					obsolete.add(artifact);
				}
			}
			for (ArtifactDto artifact : attachments.values()) {
				if (!kept.contains(artifact)) {
					obsolete.add(artifact);
				}
			}
			if (obsolete.size() > 0) {
				if (item != null && item.getAttachments() != null) {
					List<ArtifactDto> remaining = new ArrayList<ArtifactDto>(item.getAttachments());
					// removeAll uses the artifacts' equals. The item gets a new list and the old
					// list is not modified.
					remaining.removeAll(obsolete);
					item.setAttachments(remaining);
				}
				if (statistics != null) {
					// All obsolete artifacts, comments included, are counted under "attachments".
					statistics.numbers("attachments").addDeleted(obsolete.size());
				}
			}
			return obsolete;
		}
	}

	@Autowired
	protected TrackerManager trackerManager;

	@Autowired
	protected ProjectManager projectManager;

	@Autowired
	protected UserManager userManager;

	@Autowired
	protected TrackerDao trackerDao;

	@Autowired
	protected TrackerItemDao trackerItemDao;

	@Autowired
	protected TrackerItemHistoryDao trackerItemHistoryDao;

	@Autowired
	protected TrackerLayoutDao trackerLayoutDao;

	@Autowired
	protected TrackerLayoutBuilder trackerLayoutBuilder;

	@Autowired
	protected AssociationDao associationDao;

	@Autowired
	protected ArtifactDao artifactDao;

	@Autowired
	protected RoleDao roleDao;

	@Autowired
	protected UserDao userDao;

	@Autowired
	protected EventMulticaster eventMulticaster;

	@Autowired
	protected LicenseCode licenseCode;

	@Autowired
	protected Crypter crypter;

	protected ScheduledJobManager scheduledJobManager;

	/** The user setting that holds the default connection of a user to the remote system. */
	private final UserSetting loginSetting;

	/** The configuration of this remote synchronization. */
	private final Properties configuration;

	protected RemoteSynchronizationController(UserSetting loginSetting, Properties configuration) {
		this.loginSetting = loginSetting;
		// Never null from here on, so getProperty needs no null check.
		this.configuration = (configuration != null ? configuration : new Properties());
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Autowired
	public void setScheduledJobManager(ScheduledJobManager scheduledJobManager) {
		this.scheduledJobManager = scheduledJobManager;
	}

	/** @return the id of the remote reference type of this synchronization */
	public abstract Integer getRemoteTypeId();

	/** @return the display name of the remote system */
	public abstract String getRemoteName();

	/** @return the icon URL (relative to the context path) of the remote system */
	public abstract String getIconUrl();

	/** @return the remote source of the specified association, or null if it is not one of ours */
	public abstract RemoteDataSource getRemoteSource(HttpServletRequest request, AssociationDto<?, ?> association, boolean validate);

	/** @return the fields that hold the synchronization data of items (remote ids, revisions) */
	public abstract Collection<? extends NamedDto> getSynchronizationFields();

	// Must return the handle for one remote call. doRemote disconnects it afterwards.
	protected abstract R connect(HttpServletRequest request, RemoteConnection connection) throws Exception;

	// Reads the remote reference from a JSON body or from a settings map. Its version is used as
	// the field id of the association.
	protected abstract VersionReferenceDto<?> getRemoteReference(Object settings);

	protected abstract void setRemoteReference(Object settings, VersionReferenceDto<?> reference);

	protected abstract C getTrackerConfiguration(TrackerDto tracker, JsonNode settings, TrackerItemFieldHandler resolver);

	/**
	 * Adds remote information about the last import to the import info.
	 * @return the date from which the next incremental synchronization starts
	 */
	protected abstract Date addRemoteInformation(HttpServletRequest request, UserDto user, boolean isAdmin, Map<String, Object> importInfo, Map<String, Object> lastImport,
			Date lastImportAt, RemoteConnection connection, VersionReferenceDto<?> remote) throws Exception;

	// Runs inside the transaction of synchronize. Entries added to syncInfo are stored with the
	// run as lastImport and in the history.
	protected abstract SyncStatistics doSynchronization(HttpServletRequest request, TransactionStatus transaction, UserDto user, TrackerDto tracker, Date date,
			Map<String, Object> syncInfo, R remote, Map<String, Object> settings, int direction, Date newerThan, Map<String, Object> params) throws Exception;

	public Properties getConfiguration() {
		return configuration;
	}

	public String getProperty(String key, String defaultValue) {
		// Blank values count as missing: the default is used for null, empty and whitespace-only
		// values.
		String value = StringUtils.trimToNull(configuration.getProperty(key));
		return value != null ? value : defaultValue;
	}

	/** @return the comma separated values of the specified property (or default) as a set */
	public Set<String> getCSVSet(String key, String defaultValue) {
		// Keeps each value once, at its first position.
		Set<String> result = new LinkedHashSet<String>();
		String value = getProperty(key, defaultValue);
		if (value != null) {
			// Example: " a, ,b,a " gives [a, b].
			for (StringTokenizer parser = new StringTokenizer(value, ","); parser.hasMoreTokens();) {
				String token = StringUtils.trimToNull(parser.nextToken());
				if (token != null) {
					result.add(token);
				}
			}
		}
		return result;
	}

	public static boolean isApplicable(TrackerTypeDto type) {
		// Repository trackers never take part in a synchronization.
		return type != null && !type.isA(TrackerTypeDto.Kind.Repository);
	}

	/*
	 * Scheduled synchronization jobs of trackers
	 */

	@Override
	public int getArtifactType() {
		// Jobs of this handler run on trackers.
		return EntityCache.TRACKER_TYPE.intValue();
	}

	@Override
	public Object execute(HttpServletRequest request, UserDto user, TrackerDto tracker, String job, Map<String, Object> params) throws Exception {
		// Uses the association of this remote type with the tracker, whatever its field. Without
		// one the job does nothing and returns null.
		AssociationDto<?, TrackerDto> association = getRemoteAssociation(getRemoteTypeId(), ANY_ID, tracker);
		if (association != null) {
			Map<String, Object> settings = getRemoteSettings(association.getAttributes());
			RemoteConnection connection = RemoteConnection.valueOf(params);
			// The connection comes from the job parameters, then from the stored settings, then
			// from the user's default login.
			if (connection == null && (connection = RemoteConnection.valueOf(settings)) == null) {
				connection = getDefaultConnection(user);
			}
			// Any of these sources may hold an encrypted password, so decryption happens after the
			// choice is made.
			return synchronize(request, user, tracker, association, decryptConnection(connection), settings, params != null ? params : Collections.<String, Object>emptyMap());
		}
		return null;
	}

	/*
	 * Connections
	 */

	/** @return the connection with a decrypted password */
	public RemoteConnection decryptConnection(RemoteConnection connection) {
		if (connection != null && connection.getPassword() != null && crypter.isEncrypted(connection.getPassword())) {
			// Decrypts into a copy, so the connection passed in keeps its encrypted password.
			connection = new RemoteConnection(connection);
			connection.setPassword(crypter.decrypt(connection.getPassword(), Config.getCryptographyKey()));
		}
		return connection;
	}

	/** @return the connection with an encrypted password */
	protected RemoteConnection encryptConnection(RemoteConnection connection) {
		// A password that is already encrypted is left alone, so saving settings twice does not
		// encrypt twice.
		if (connection != null && connection.getPassword() != null && !crypter.isEncrypted(connection.getPassword())) {
			connection = new RemoteConnection(connection);
			connection.setPassword(crypter.encrypt(connection.getPassword(), Config.getCryptographyKey()));
		}
		return connection;
	}

	/** @return the connection stored in the login setting of the user */
	public RemoteConnection getDefaultConnection(UserDto user) {
		// Without a login setting or a user, the value is null.
		String login = (loginSetting != null && user != null ? loginSetting.getValue(user) : null);
		return decryptConnection(RemoteConnection.valueOf(login));
	}

	protected void disconnect(R remote) throws Exception {
		// Only Closeable handles are closed. Any other handle is left as it is.
		if (remote instanceof Closeable) {
			((Closeable) remote).close();
		}
	}

	/**
	 * Handles an error of a REST call to the remote system. The default does nothing, so the caller rethrows.
	 */
	protected void handle(HttpServletRequest request, RemoteConnection connection, RestClientException ex) throws Exception {
		// Subclasses may throw a more specific exception here. If handle returns, secure rethrows
		// the original.
		logger.debug("Remote call to " + (connection != null ? connection.getServer() : null) + " failed", ex);
	}

	/**
	 * Runs the call, turning REST client errors into the errors of the remote system.
	 */
	public <T> T secure(HttpServletRequest request, RemoteConnection connection, Callable<T> call) throws Exception {
		try {
			return call.call();
		} catch (RestClientException ex) {
			handle(request, connection, ex);
			throw ex;
		}
	}

	/**
	 * Connects to the remote system, runs the action and disconnects.
	 */
	public <T> T doRemote(final HttpServletRequest request, RemoteConnection connection, final RemoteAction<R, T> action) throws Exception {
		// Decrypted once and used both for connecting and for error handling.
		final RemoteConnection decrypted = decryptConnection(connection);
		return secure(request, decrypted, new Callable<T>() {
			@Override
			public T call() throws Exception {
				// connect runs inside secure, so REST errors while connecting also reach handle.
				R remote = connect(request, decrypted);
				try {
					return action.call(remote);
				} finally {
					// The handle is disconnected even when the action throws. If connect itself
					// throws, there is nothing to disconnect.
					disconnect(remote);
				}
			}
		});
	}

	/*
	 * Remote associations and settings
	 */

	/** @return the settings stored in the attributes of a remote association */
	public Map<String, Object> getRemoteSettings(ArtifactDto attributes) {
		// A copy, so changes to the map do not reach the association. Null attributes give an
		// empty map.
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (attributes != null && attributes.getAttributes() != null) {
			result.putAll(attributes.getAttributes());
		}
		return result;
	}

	protected static boolean matches(ReferenceDto<?> ref, Integer typeId, Integer id) {
		// A null id matches a reference of the type with any id.
		return ref != null && IdentifiableDto.compareInteger(ref.getTypeId(), typeId) == 0 && (id == null || id.equals(ref.getId()));
	}

	/**
	 * @return the association of the remote type (and field, unless {@link #ANY_ID}) with the tracker or project
	 */
	public <T extends NamedDto & ReferableDto> AssociationDto<?, T> getRemoteAssociation(Integer typeId, Integer fieldId, T target) {
		if (target != null && target.getId() != null) {
			// A target that is neither a tracker nor a project is looked up as an artifact.
			Integer targetType = (target instanceof TrackerDto ? EntityCache.TRACKER_TYPE : target instanceof ProjectDto ? EntityCache.PROJECT_TYPE : EntityCache.ARTIFACT_TYPE);
			// Reads all associations touching the target. The first one from the remote type to
			// this target wins.
			List<AssociationDto<?, ?>> found = associationDao.findByItem(new ReferenceDto<ReferableDto>(targetType, target.getId()), false);
			if (found != null) {
				for (AssociationDto<?, ?> assoc : found) {
					if (matches(assoc.getFrom(), typeId, null) && matches(assoc.getTo(), targetType, target.getId())
							&& (fieldId == ANY_ID || fieldId.equals(assoc.getFieldId()))) {
						return (AssociationDto<?, T>) assoc;
					}
				}
			}
		}
		return null;
	}

	/** @return the association of the remote source with a tracker or project */
	protected AssociationDto<?, ?> findRemoteAssociation(ReferenceDto<?> remote, Integer fieldId, Integer targetType) {
		if (remote != null && remote.getId() != null) {
			List<AssociationDto<?, ?>> found = associationDao.findByItem(new ReferenceDto<ReferableDto>(remote.getTypeId(), remote.getId()), false);
			if (found != null) {
				for (AssociationDto<?, ?> assoc : found) {
					// The source must match both type and id. The target must match only the type.
					if (matches(assoc.getFrom(), remote.getTypeId(), remote.getId()) && assoc.getTo() != null && targetType.equals(assoc.getTo().getTypeId())
							&& (fieldId == ANY_ID || fieldId.equals(assoc.getFieldId()))) {
						return assoc;
					}
				}
			}
		}
		return null;
	}

	/** @return the tracker associated with the remote source, or null */
	public TrackerDto getRemoteTracker(ReferenceDto<?> remote, Integer fieldId) {
		AssociationDto<?, ?> assoc = findRemoteAssociation(remote, fieldId, EntityCache.TRACKER_TYPE);
		// Looks the tracker up directly, without regard to the current user.
		return assoc != null ? trackerDao.findById(assoc.getTo().getId()) : null;
	}

	/** @return the tracker associated with the remote source, if the current user may see it */
	public TrackerDto getRemoteTracker(HttpServletRequest request, ReferenceDto<?> remote, Integer fieldId) {
		TrackerDto tracker = getRemoteTracker(remote, fieldId);
		// The second lookup goes through the tracker manager as the current user.
		return tracker != null ? trackerManager.findById(ControllerUtils.getCurrentUser(request), tracker.getId()) : null;
	}

	/** @return the project associated with the remote source, or null */
	public ProjectDto getTargetProject(ReferenceDto<?> remote, Integer fieldId) {
		AssociationDto<?, ?> assoc = findRemoteAssociation(remote, fieldId, EntityCache.PROJECT_TYPE);
		return assoc != null ? projectManager.findById(null, assoc.getTo().getId()) : null;
	}

	/**
	 * Checks that the remote source of a target is not changed, once data was imported from the current one.
	 */
	protected void checkRemoteAssociation(ReferenceDto<?> remote, Integer fieldId, NamedDto target, AssociationDto<?, ?> existing, String message) throws IllegalArgumentException {
		// A source can be changed freely until an import has been recorded in lastImport.
		if (existing != null && existing.getFrom() != null && existing.getAttributes() != null && existing.getAttributes().getAttribute("lastImport") != null) {
			if (remote == null || !matches(existing.getFrom(), remote.getTypeId(), remote.getId())
					|| (fieldId != ANY_ID && existing.getFieldId() != null && !existing.getFieldId().equals(fieldId))) {
				throw new IllegalArgumentException(message);
			}
		}
	}

	/**
	 * @return the remote associations of this synchronization type visible to the user (all if user is null)
	 */
	public List<AssociationDto<?, ?>> getRemoteAssociations(HttpServletRequest request, UserDto user, boolean validate) {
		return getRemoteAssociations(request, user, getRemoteTypeId(), ANY_ID, validate);
	}

	public List<AssociationDto<?, ?>> getRemoteAssociations(HttpServletRequest request, UserDto user, Integer typeId, Integer fieldId, boolean validate) {
		List<AssociationDto<?, ?>> result = new ArrayList<AssociationDto<?, ?>>();
		// Reads every association and filters them in memory. The cast requires the DAO
		// implementation class.
		List<AssociationDto<?, ?>> all = ((AssociationDaoImpl) associationDao).findAll();
		if (all != null) {
			for (AssociationDto<?, ?> assoc : all) {
				if (assoc != null && matches(assoc.getFrom(), typeId, null) && (fieldId == ANY_ID || fieldId.equals(assoc.getFieldId()))
						&& (user == null || associationDao.hasAccess(user, assoc, false))) {
					result.add(assoc);
				}
			}
		}
		// Without a request, the associations keep their stored source references.
		return request != null ? validateRemoteDataSources(request, result) : result;
	}

	/**
	 * Replaces the remote source of the associations by their validated remote data source.
	 */
	protected List<AssociationDto<?, ?>> validateRemoteDataSources(HttpServletRequest request, List<AssociationDto<?, ?>> assocs) {
		if (assocs != null) {
			for (AssociationDto assoc : assocs) {
				VersionReferenceDto<?> source = getRemoteSourceRef(request, assoc, true);
				if (source != null) {
					// Changes the association objects in place. A source is replaced only where a
					// data source was found.
					assoc.setFrom(source);
				}
			}
		}
		return assocs;
	}

	/**
	 * @return the source reference of the association, named after its remote data source
	 */
	protected VersionReferenceDto<?> getRemoteSourceRef(HttpServletRequest request, AssociationDto<?, ?> association, boolean validate) {
		VersionReferenceDto<?> result = null;
		RemoteDataSource source = getRemoteSource(request, association, validate);
		if (source != null && association.getFrom() != null) {
			result = new VersionReferenceDto(association.getFrom());
			// Example: name N, path P and server S give "N: P @ S". Without a server the " @ "
			// part is left out.
			result.setName(source.getName() + ": " + source.getPath() + (source.getServer() != null ? " @ " + source.getServer() : ""));
		}
		return result;
	}

	/**
	 * @return the tracker the current user administers, else an AccessRightsException
	 */
	protected TrackerDto getAdministeredTracker(HttpServletRequest request, Integer trackerId) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Null from either lookup is reported as a missing tracker.
		TrackerDto tracker = trackerManager.isUserAdministrator(user, trackerManager.findById(user, trackerId));
		if (tracker == null) {
			throw new IllegalArgumentException("No tracker #" + trackerId);
		}
		return tracker;
	}

	/**
	 * @return the remote settings of the tracker (without password), with the tracker fields that can be targets
	 */
	public Map<String, Object> getRemoteSettings(HttpServletRequest request, Integer trackerId, Integer version, Integer typeId, Integer fieldId,
			FilterPredicate<TrackerLayoutLabelDto> targetFields, Map<String, TrackerLayoutLabelDto> designatedFields, Map<Object, List<String>> dedicatedFields) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = getAdministeredTracker(request, trackerId);
		AssociationDto<?, TrackerDto> association = getRemoteAssociation(typeId, fieldId, tracker);
		Map<String, Object> result = (association != null ? getRemoteSettings(association.getAttributes()) : new LinkedHashMap<String, Object>());
		// Removes the password and the run records (lastImport, history) from the copy before it
		// is returned.
		result.remove("password");
		result.remove("lastImport");
		result.remove("history");
		List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>();
		// Offers the fields of the basic layout. A null filter offers all of them.
		TrackerLayoutDto layout = trackerManager.getBasicLayout(tracker.getId());
		if (layout != null && layout.getFields() != null) {
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				if (targetFields == null || targetFields.apply(field)) {
					fields.add(field);
				}
			}
		}
		result.put("targetFields", fields);
		if (designatedFields != null) {
			result.put("designatedFields", designatedFields);
		}
		if (dedicatedFields != null) {
			result.put("dedicatedFields", dedicatedFields);
		}
		result.put("tracker", tracker);
		return result;
	}

	/**
	 * Stores the remote settings of a tracker (in a transaction), after checking the tracker administration
	 * permission and that the remote source is neither changed after an import nor associated with another tracker.
	 */
	public void setRemoteSettings(final HttpServletRequest request, Integer trackerId, final Integer typeId, final Integer fieldId, final String jobName,
			final JsonNode body, String immutableKey, String associatedWithKey, String missingKey) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerDto tracker = getAdministeredTracker(request, trackerId);
		final VersionReferenceDto<?> remote = getRemoteReference(body);
		if (remote == null) {
			throw new IllegalArgumentException(trackerManager.getText(request, missingKey, "The remote source is missing"));
		}
		final AssociationDto<?, TrackerDto> existing = getRemoteAssociation(typeId, fieldId, tracker);
		// First checks that the source is not being changed after an import, then that no other
		// tracker holds it.
		checkRemoteAssociation(remote, remote.getVersion(), tracker, existing, trackerManager.getText(request, immutableKey, "The remote source cannot be changed after an import"));
		TrackerDto other = getRemoteTracker(remote, remote.getVersion());
		// The same tracker may keep its own source.
		if (other != null && !other.getId().equals(tracker.getId())) {
			throw new IllegalArgumentException(trackerManager.getText(request, associatedWithKey, "The remote source is already associated with {0}", other.getName()));
		}
		trackerManager.doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				// A body that is not a JSON object is saved as empty settings.
				setRemoteSettings(request, user, transaction, tracker, remote, existing, jobName, body instanceof ObjectNode ? (ObjectNode) body : jsonMapper.createObjectNode());
				return null;
			}
		});
	}

	/**
	 * Creates or updates the association of the remote source with the target, holding the settings (with an encrypted password).
	 */
	protected void setRemoteSettings(HttpServletRequest request, UserDto user, TransactionStatus transaction, NamedDto target, VersionReferenceDto<?> remote,
			AssociationDto<?, ?> existing, String jobName, ObjectNode settings) throws Exception {
		Map<String, Object> values = (settings != null ? jsonMapper.convertValue(settings, Map.class) : new LinkedHashMap<String, Object>());
		// The connection is read from the new values and put back into them with its password
		// encrypted.
		RemoteConnection connection = encryptConnection(RemoteConnection.valueOf(values));
		if (connection != null) {
			connection.addTo(values);
		}
		AssociationDto association = (existing != null ? existing : new AssociationDto());
		Map<String, Object> previous = (existing != null ? getRemoteSettings(existing.getAttributes()) : Collections.<String, Object>emptyMap());
		// Run records and baseline sets survive a settings change unless the new settings carry
		// those keys.
		for (String kept : new String[] { "lastImport", "history", "baselineSets" }) {
			if (previous.get(kept) != null && !values.containsKey(kept)) {
				values.put(kept, previous.get(kept));
			}
		}
		// Attributes are set key by key over the existing ones, so keys missing from the new
		// settings keep their old values.
		saveProjectSettings(user, association.getAttributes(), values);
		association.setFrom(new VersionReferenceDto(remote));
		// The version of the remote reference becomes the field id, which getRemoteAssociation
		// matches on.
		association.setFieldId(remote.getVersion());
		// The target is referenced without a version.
		association.setTo(new VersionReferenceDto((ReferableDto) target, null));
		association.setSubmitter(user);
		association.setSubmittedAt(new Date());
		if (existing != null) {
			associationDao.update(association);
		} else {
			associationDao.create(association);
		}
	}

	/** Stores the settings as the attributes of the association. */
	protected void saveProjectSettings(UserDto user, AttributedDto attributes, Map<String, Object> settings) {
		if (attributes != null && settings != null) {
			for (Map.Entry<String, Object> setting : settings.entrySet()) {
				attributes.setAttribute(setting.getKey(), setting.getValue());
			}
		}
	}

	/** Removes the remote association (with its settings) of the tracker. */
	public void deleteRemoteSettings(HttpServletRequest request, Integer trackerId, Integer typeId, Integer fieldId, String jobName) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = getAdministeredTracker(request, trackerId);
		AssociationDto<?, TrackerDto> association = getRemoteAssociation(typeId, fieldId, tracker);
		if (association != null) {
			// With no association, nothing happens and no error is raised.
			associationDao.delete(user, association.getId());
		}
	}

	/** @return the remote settings of the project (without password) */
	public Map<String, Object> getProjectSettings(HttpServletRequest request, Integer projectId, Integer typeId, Integer fieldId) throws Exception {
		ProjectDto project = projectManager.findById(ControllerUtils.getCurrentUser(request), projectId);
		AssociationDto<?, ProjectDto> association = getRemoteAssociation(typeId, fieldId, project);
		Map<String, Object> result = (association != null ? getRemoteSettings(association.getAttributes()) : new LinkedHashMap<String, Object>());
		// Unlike the tracker settings, lastImport and history are returned here.
		result.remove("password");
		return result;
	}

	/** Stores the remote settings of the project. */
	public void setProjectSettings(final HttpServletRequest request, Integer projectId, final Integer typeId, final Integer fieldId, final JsonNode body,
			String immutableKey, String associatedWithKey) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final ProjectDto project = projectManager.findById(user, projectId);
		if (project == null) {
			throw new IllegalArgumentException("No project #" + projectId);
		}
		final VersionReferenceDto<?> remote = getRemoteReference(body);
		final AssociationDto<?, ProjectDto> existing = getRemoteAssociation(typeId, fieldId, project);
		checkRemoteAssociation(remote, fieldId, project, existing, trackerManager.getText(request, immutableKey, "The remote source cannot be changed after an import"));
		ProjectDto other = (remote != null ? getTargetProject(remote, fieldId) : null);
		if (other != null && !other.getId().equals(project.getId())) {
			throw new IllegalArgumentException(trackerManager.getText(request, associatedWithKey, "The remote source is already associated with {0}", other.getName()));
		}
		// A missing remote reference saves nothing and raises no error.
		if (remote != null) {
			trackerManager.doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					setRemoteSettings(request, user, transaction, project, remote, existing, null, body instanceof ObjectNode ? (ObjectNode) body : jsonMapper.createObjectNode());
					return null;
				}
			});
		}
	}

	/** @return the info about new trackers: the trackers of the project that can serve as template */
	public Map<String, Object> getNewTrackerInfo(HttpServletRequest request, Integer projectId) throws AccessRightsException {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectManager.findById(user, projectId);
		if (project == null) {
			throw new IllegalArgumentException("No project #" + projectId);
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>(4);
		result.put("project", project);
		List<TrackerDto> templates = new ArrayList<TrackerDto>();
		List<TrackerDto> trackers = trackerManager.findByProject(user, project);
		if (trackers != null) {
			for (TrackerDto tracker : trackers) {
				// Repository trackers cannot serve as templates.
				if (isApplicable(tracker.getType())) {
					templates.add(tracker);
				}
			}
		}
		result.put("templates", templates);
		return result;
	}

	/** @return the template tracker for a new tracker: the tracker with the id given in the template, else null */
	protected TrackerDto getNewTrackerTemplate(HttpServletRequest request, UserDto user, ProjectDto project, JsonNode template) {
		// The template may be an object with an id or a plain number: {"id": 12} and 12 both give
		// 12.
		Integer templateId = (template != null && template.isObject() ? getInteger(template, "id") : template != null && template.isNumber() ? template.asInt() : null);
		return templateId != null ? trackerManager.findById(user, templateId) : null;
	}

	/**
	 * @return the configuration of a new tracker made from the template, with the target fields
	 */
	public Map<String, Object> getTemplateConfig(HttpServletRequest request, Integer projectId, JsonNode template, FilterPredicate<TrackerLayoutLabelDto> targetFields,
			Map<String, TrackerLayoutLabelDto> designatedFields, Map<Object, List<String>> dedicatedFields) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ProjectDto project = projectManager.findById(user, projectId);
		TrackerDto tracker = getNewTrackerTemplate(request, user, project, template);
		Map<String, Object> result = new LinkedHashMap<String, Object>(8);
		if (tracker != null) {
			C config = getTrackerConfiguration(tracker, template, TrackerItemFieldHandler.getInstance(user));
			List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>();
			if (config != null && config.getFields() != null) {
				for (TrackerLayoutLabelDto field : config.getFields()) {
					if (targetFields == null || targetFields.apply(field)) {
						fields.add(field);
					}
				}
			}
			result.put("tracker", tracker);
			result.put("targetFields", fields);
		}
		if (designatedFields != null) {
			result.put("designatedFields", designatedFields);
		}
		if (dedicatedFields != null) {
			result.put("dedicatedFields", dedicatedFields);
		}
		return result;
	}

	/*
	 * Synchronization runs
	 */

	/** Renders the user and date of a last synchronization info for display. */
	protected void renderLastSync(HttpServletRequest request, UserDto user, JsonNode lastSync, FancyDateFormat dateFormat) {
		if (lastSync instanceof ObjectNode) {
			ObjectNode info = (ObjectNode) lastSync;
			Integer userId = getInteger(info, "user");
			if (userId != null) {
				UserDto by = userDao.findById(userId);
				// Replaces the user id with id and name. A user that can no longer be found keeps
				// the id without a name.
				info.set("user", jsonMapper.valueToTree(by != null ? new NamedDto(by.getId(), by.getName()) : new NamedDto(userId, null)));
			}
			Long date = getLong(info, "date");
			if (date != null && dateFormat != null) {
				// The epoch milliseconds become formatted text, so the node is fit for display
				// only.
				info.put("date", dateFormat.format(new Date(date.longValue())));
			}
		}
	}

	/**
	 * @return the info about the synchronization of the tracker: settings (without password), last import and remote information
	 */
	public Map<String, Object> getSynchronization(HttpServletRequest request, Integer typeId, Integer fieldId, String jobName, Integer trackerId) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		if (tracker == null) {
			throw new IllegalArgumentException("No tracker #" + trackerId);
		}
		boolean isAdmin;
		try {
			// Users without admin rights still see the synchronization info, with isAdmin false.
			isAdmin = trackerManager.isUserAdministrator(user, tracker) != null;
		} catch (AccessRightsException ex) {
			isAdmin = false;
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>(8);
		result.put("tracker", tracker);
		AssociationDto<?, TrackerDto> association = getRemoteAssociation(typeId, fieldId, tracker);
		if (association != null) {
			Map<String, Object> settings = getRemoteSettings(association.getAttributes());
			// A copy, so the info returned cannot change the stored attributes.
			Map<String, Object> lastImport = (settings.get("lastImport") instanceof Map ? new LinkedHashMap<String, Object>((Map) settings.get("lastImport")) : new LinkedHashMap<String, Object>());
			Date lastImportAt = toDate(lastImport.get("date"));
			RemoteConnection connection = decryptConnection(RemoteConnection.valueOf(settings));
			if (connection == null) {
				connection = getDefaultConnection(user);
			}
			// Only the server is returned, never the connection itself.
			result.put("server", connection != null ? connection.getServer() : null);
			result.put("job", ScheduledJobManager.hasJob(tracker, jobName));
			// Also called when no import has happened yet, in which case lastImportAt is null.
			Date newerThan = addRemoteInformation(request, user, isAdmin, result, lastImport, lastImportAt, connection, getRemoteReference(settings));
			// lastImport is returned only when it holds a readable date.
			if (lastImportAt != null) {
				result.put("lastImport", lastImport);
			}
			result.put("newerThan", newerThan);
		}
		return result;
	}

	protected static Date toDate(Object value) {
		try {
			// Any failure, not only a bad format, is logged and read as no date.
			return AttributedDto.toDate(value);
		} catch (Throwable ex) {
			logger.warn("Invalid date: " + value, ex);
			return null;
		}
	}

	/**
	 * @return the date from which an incremental synchronization starts: the "newerThan" parameter, else the date of the last synchronization,
	 * unless a full synchronization is requested
	 */
	protected Date getNewerThan(HttpServletRequest request, Map<String, Object> lastSync, Map<String, Object> params) throws Exception {
		// full must be a Boolean true. The string "true" does not count.
		if (params != null && Boolean.TRUE.equals(params.get("full"))) {
			return null;
		}
		// An explicit newerThan parameter takes precedence over the date of the last
		// synchronization.
		Date result = (params != null ? toDate(params.get("newerThan")) : null);
		if (result == null && lastSync != null) {
			result = toDate(lastSync.get("date"));
		}
		return result;
	}

	/**
	 * Starts a new synchronization of the tracker with its remote source.
	 */
	public SyncStatistics newSynchronization(HttpServletRequest request, Integer typeId, Integer fieldId, String jobName, Integer trackerId, Map<String, Object> params,
			String noneKey) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		AssociationDto<?, TrackerDto> association = (tracker != null ? getRemoteAssociation(typeId, fieldId, tracker) : null);
		if (association == null) {
			throw new IllegalArgumentException(trackerManager.getText(request, noneKey, "This tracker has not been configured for a synchronization yet!"));
		}
		Map<String, Object> settings = getRemoteSettings(association.getAttributes());
		RemoteConnection connection = RemoteConnection.valueOf(settings);
		if (connection == null) {
			connection = getDefaultConnection(user);
		}
		return synchronize(request, user, tracker, association, decryptConnection(connection), settings, params != null ? params : Collections.<String, Object>emptyMap());
	}

	/**
	 * Runs the synchronization in a transaction and records it as the last import in the association, and in its history.
	 */
	protected SyncStatistics synchronize(final HttpServletRequest request, final UserDto user, final TrackerDto tracker, final AssociationDto<?, ?> association,
			final RemoteConnection connection, final Map<String, Object> settings, final Map<String, Object> params) throws Exception {
		final Map<String, Object> lastSync = (settings.get("lastImport") instanceof Map ? (Map<String, Object>) settings.get("lastImport") : null);
		final Date newerThan = getNewerThan(request, lastSync, params);
		final Object dir = (params.get("direction") != null ? params.get("direction") : settings.get("direction"));
		// The direction comes from params, then from the settings, and defaults to 1. Text such as
		// "2" is parsed. Other text throws a NumberFormatException before anything runs.
		final int direction = (dir instanceof Number ? ((Number) dir).intValue() : dir != null ? Integer.parseInt(dir.toString()) : 1);
		// One timestamp serves the whole run and is also passed to doSynchronization.
		final Date date = new Date();
		final Map<String, Object> syncInfo = new LinkedHashMap<String, Object>(8);
		// user must not be null.
		syncInfo.put("user", user.getId());
		syncInfo.put("date", Long.valueOf(date.getTime()));
		syncInfo.put("direction", Integer.valueOf(direction));
		if (newerThan != null) {
			syncInfo.put("newerThan", Long.valueOf(newerThan.getTime()));
		}
		// If doSynchronization throws, lastImport and the history are not touched, because they
		// are set only after it returns.
		return trackerManager.doInTransaction(new TransactionCallback<SyncStatistics>() {
			@Override
			public SyncStatistics doInTransaction(final TransactionStatus transaction) throws Exception {
				SyncStatistics result = doRemote(request, connection, new RemoteAction<R, SyncStatistics>() {
					@Override
					public SyncStatistics call(R remote) throws Exception {
						return doSynchronization(request, transaction, user, tracker, date, syncInfo, remote, settings, direction, newerThan, params);
					}
				});
				ArtifactDto attributes = association.getAttributes();
				attributes.setAttribute("lastImport", syncInfo);
				List<Object> history = new ArrayList<Object>();
				if (attributes.getAttribute("history") instanceof List) {
					history.addAll((List<Object>) attributes.getAttribute("history"));
				}
				// Newest first, so entry 0 of the history is this run.
				history.add(0, syncInfo);
				attributes.setAttribute("history", history);
				associationDao.update(association);
				return result;
			}
		});
	}

	/** @return the synchronizations of the tracker so far, the last first */
	public PaginatedDtoList<Map<String, Object>> getSynchronizationHistory(HttpServletRequest request, Integer typeId, Integer fieldId, Integer trackerId) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerDto tracker = trackerManager.findById(user, trackerId);
		AssociationDto<?, TrackerDto> association = (tracker != null ? getRemoteAssociation(typeId, fieldId, tracker) : null);
		List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
		if (association != null && association.getAttributes().getAttribute("history") instanceof List) {
			FancyDateFormat dateFormat = FancyDateFormat.getInstance(user, request.getLocale(), trackerManager.getMessageSource());
			for (Object entry : (List<Object>) association.getAttributes().getAttribute("history")) {
				if (entry instanceof Map) {
					ObjectNode info = jsonMapper.valueToTree(entry);
					renderLastSync(request, user, info, dateFormat);
					history.add(jsonMapper.convertValue(info, Map.class));
				}
			}
		}
		// Returns a single page holding every entry.
		return new PaginatedDtoList<Map<String, Object>>(1, history.size(), history, history.size());
	}

	/*
	 * Remote ids of items
	 */

	/** @return the remote id of an item in the current import run, or null */
	public static Integer getRemoteId(TrackerItemDto item) {
		// The map has weak keys compared by identity, so a clone or an equal copy of the item has
		// no remote id. An entry disappears once its item is no longer referenced.
		return item != null ? remoteIds.get(item) : null;
	}

	/** Sets the remote id of an item in the current import run. */
	public static void setRemoteId(TrackerItemDto item, Integer remoteId) {
		if (item != null) {
			// A null remote id removes the entry.
			if (remoteId != null) {
				remoteIds.put(item, remoteId);
			} else {
				remoteIds.remove(item);
			}
		}
	}

	/** @return the remote id stored in the specified field of the item */
	protected Integer getRemoteId(TrackerItemDto item, TrackerLayoutLabelDto field) {
		Object value = (item != null && field != null ? field.getValue(item) : null);
		if (value instanceof Number) {
			// Fractions are cut off: 42.9 gives 42.
			return Integer.valueOf(((Number) value).intValue());
		}
		String text = (value != null ? StringUtils.trimToNull(value.toString()) : null);
		try {
			// Non-numeric text such as "ABC-1" gives null rather than an exception.
			return text != null ? Integer.valueOf(text) : null;
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/** Stores the remote id (or key) in the specified field of the item. */
	protected void setRemoteId(TrackerItemDto item, TrackerLayoutLabelDto field, Object remoteId) {
		if (item != null && field != null) {
			try {
				field.setValue(item, remoteId);
			} catch (ParseException ex) {
				// Wrapped so that callers need not declare ParseException.
				throw new IllegalArgumentException("Invalid remote id " + remoteId + " for " + field.getName(), ex);
			}
		}
	}

	/**
	 * @return the local item ids by remote id (the value of the field mapped to the key) of the tracker; built once per configuration
	 */
	protected Map<Object, Integer> getExternalIds(C tracker, String key) {
		// Cached on the configuration. The map is built once from the stored items, and items
		// created later are not in it.
		Map<Object, Integer> result = tracker.getExternalKeys();
		if (result == null) {
			result = new HashMap<Object, Integer>();
			// Without a mapped field or a stored tracker, an empty map is cached.
			TrackerLayoutLabelDto field = tracker.getMappedField(key);
			if (field != null && tracker.getTracker() != null && tracker.getTracker().getId() != null) {
				List<TrackerItemDto> items = trackerItemDao.findByTracker(tracker.getTracker().getId());
				if (items != null) {
					for (TrackerItemDto item : items) {
						Integer remoteId = getRemoteId(item, field);
						if (remoteId != null) {
							// If two items share a remote id, the later one in findByTracker order
							// wins.
							result.put(remoteId, item.getId());
						}
					}
				}
			}
			tracker.setExternalKeys(result);
		}
		return result;
	}

	/**
	 * Prepares the import of a page of remote objects: loads the existing items and their associations.
	 * @return the associations of the existing items, by item id
	 */
	protected Map<Integer, List<AssociationDto<?, ?>>> prepareItemImport(C tracker, JsonNode objects, String idKey, TrackerItemFieldHandler resolver) {
		// Immutable when there is nothing to load, so callers must not add to it.
		Map<Integer, List<AssociationDto<?, ?>>> result = Collections.emptyMap();
		if (objects != null && objects.size() > 0) {
			Map<Object, Integer> externalIds = getExternalIds(tracker, idKey);
			Set<Integer> itemIds = new LinkedHashSet<Integer>();
			for (JsonNode object : objects) {
				// The map keys are Integers, so the id read from the object must also be an
				// Integer to match.
				Integer itemId = externalIds.get(getInteger(object, idKey));
				if (itemId != null) {
					itemIds.add(itemId);
				}
			}
			if (itemIds.size() > 0) {
				// Preloads the items into the entity cache, so later lookups by id do not query
				// again.
				resolver.getEntityCache().load(EntityCache.TRACKER_ITEM_TYPE, itemIds);
				// Reads only associations that have these items as their source, grouped by source
				// item id.
				result = AssociationDaoImpl.groupByFromId(associationDao.findByItems(itemIds, EntityCache.TRACKER_ITEM_TYPE, false));
			}
		}
		return result;
	}

	/*
	 * Imported item references: associations from remote items to the local items made of them
	 */

	/** @return the reference of the local item imported from the remote item, or null */
	protected VersionReferenceDto<TrackerItemDto> getImportedItemReference(VersionReferenceDto<?> remote) {
		if (remote != null && remote.getId() != null) {
			List<AssociationDto<?, ?>> found = associationDao.findByItem(new ReferenceDto<ReferableDto>(remote.getTypeId(), remote.getId()), false);
			if (found != null) {
				for (AssociationDto<?, ?> assoc : found) {
					VersionReferenceDto<?> from = assoc.getFrom();
					// A null version matches any field id.
					if (matches(from, remote.getTypeId(), remote.getId()) && (remote.getVersion() == null || remote.getVersion().equals(assoc.getFieldId()))
							&& assoc.getTo() != null && EntityCache.TRACKER_ITEM_TYPE.equals(assoc.getTo().getTypeId())) {
						// Returns the local item by id only, without a version.
						return new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, assoc.getTo().getId(), null);
					}
				}
			}
		}
		return null;
	}

	/** Records which local items were imported from which remote items. */
	protected void addRemoteToImportedItemReferences(TransactionStatus transaction, Map<ReferenceDto<ReferableDto>, ReferenceDto<TrackerItemDto>> importedItems) {
		if (importedItems != null) {
			for (Map.Entry<ReferenceDto<ReferableDto>, ReferenceDto<TrackerItemDto>> imported : importedItems.entrySet()) {
				ReferenceDto<ReferableDto> remote = imported.getKey();
				ReferenceDto<TrackerItemDto> local = imported.getValue();
				// Items that are still new, whose id is at most a copy of their remote id, get no
				// association. A null dto does not count as new.
				if (remote != null && local != null && local.getId() != null && !newItem.apply(local.getDto())) {
					AssociationDto association = new AssociationDto();
					association.setFrom(new VersionReferenceDto<ReferableDto>(remote.getTypeId(), remote.getId(), null));
					// The remote version goes into the field id, where getImportedItemReference
					// compares it.
					association.setFieldId(remote instanceof VersionReferenceDto ? ((VersionReferenceDto<?>) remote).getVersion() : null);
					association.setTo(new VersionReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, local.getId(), null));
					associationDao.create(association);
				}
			}
		}
	}

	/** Replaces the references to remote items in the associations by the references to the local items imported from them. */
	protected void rewriteRemoteItemReferences(List<AssociationDto<?, ?>> associations, Integer remoteTypeId, Map<ReferenceDto<ReferableDto>, ReferenceDto<TrackerItemDto>> importedItems) {
		if (associations != null && importedItems != null && importedItems.size() > 0) {
			for (AssociationDto assoc : associations) {
				if (assoc != null) {
					// Looks up by the reference's equals, and the type check limits replacement to
					// references of the remote type.
					ReferenceDto<TrackerItemDto> to = importedItems.get(assoc.getTo());
					if (to != null && assoc.getTo() != null && remoteTypeId.equals(assoc.getTo().getTypeId())) {
						// Wrapped with a null version when the imported reference is not a
						// VersionReferenceDto.
						assoc.setTo(to instanceof VersionReferenceDto ? (VersionReferenceDto) to : new VersionReferenceDto(to, null));
					}
					ReferenceDto<TrackerItemDto> from = importedItems.get(assoc.getFrom());
					if (from != null && assoc.getFrom() != null && remoteTypeId.equals(assoc.getFrom().getTypeId())) {
						assoc.setFrom(from instanceof VersionReferenceDto ? (VersionReferenceDto) from : new VersionReferenceDto(from, null));
					}
				}
			}
		}
	}

	/**
	 * Points the associations to remote items that were not imported when they were created, to the local items imported from them meanwhile.
	 */
	protected void remapUnresolvedReferences(TransactionStatus transaction, Set<VersionReferenceDto<?>> unresolved) {
		if (unresolved != null) {
			for (VersionReferenceDto<?> remote : unresolved) {
				VersionReferenceDto<TrackerItemDto> local = getImportedItemReference(remote);
				if (local != null) {
					// Reads the associations touching the remote item. Only those pointing to it
					// are retargeted.
					List<AssociationDto<?, ?>> found = associationDao.findByItem(new ReferenceDto<ReferableDto>(remote.getTypeId(), remote.getId()), false);
					if (found != null) {
						for (AssociationDto assoc : found) {
							if (matches(assoc.getTo(), remote.getTypeId(), remote.getId())
									&& (remote.getVersion() == null || remote.getVersion().equals(assoc.getTo().getVersion()))) {
								assoc.setTo(local);
								associationDao.update(assoc);
							}
						}
					}
				}
			}
		}
	}

	/** @return the associations by the value of their attribute (remote id) of the specified type */
	protected <K> Map<K, AssociationDto<?, ?>> createLookupMap(List<AssociationDto<?, ?>> associations, String idName, Class<K> idType) {
		Map<K, AssociationDto<?, ?>> result = new HashMap<K, AssociationDto<?, ?>>();
		if (associations != null) {
			for (AssociationDto<?, ?> assoc : associations) {
				Object id = (assoc != null && assoc.getAttributes() != null ? assoc.getAttributes().getAttribute(idName) : null);
				if (id != null) {
					// Example: "17" with Integer becomes 17, and "x" is skipped. For types other
					// than Integer and String the stored value is cast as it is, and a mismatch
					// throws a ClassCastException.
					if (Integer.class.equals(idType) && !(id instanceof Integer)) {
						try {
							id = Integer.valueOf(id.toString());
						} catch (NumberFormatException ex) {
							continue;
						}
					} else if (String.class.equals(idType)) {
						id = id.toString();
					}
					// When two associations share an id, the later one wins.
					result.put(idType.cast(id), assoc);
				}
			}
		}
		return result;
	}

	/*
	 * Logging of remote requests
	 */

	/** Logs a request to the remote system. @return the request as text */
	protected String logRequest(String request, Object params) {
		// The body is formatted only when debug logging is on.
		if (logger.isDebugEnabled()) {
			logger.debug(request + (params != null ? ", body: " + (params instanceof String ? params : toPrettyJSONString(params)) : ""));
		}
		return request;
	}

	protected Failure logFailure(String request, Object params, Throwable ex) {
		return logFailure(request, params, ex, null, Level.WARN);
	}

	/** Logs a failed request to the remote system. @return the failure */
	protected Failure logFailure(String request, Object params, Throwable ex, String response, Level level) {
		String body = (params == null ? null : params instanceof String ? (String) params : toPrettyJSONString(params));
		String error = (response != null ? response : ex != null ? ex.getMessage() : null);
		// The stack trace is logged only at WARN or above.
		logger.log(level, request + (body != null ? ", body: " + body : "") + (error != null ? ", error: " + error : ""), level.isGreaterOrEqual(Level.WARN) ? ex : null);
		return new Failure(request, body, error);
	}

	/*
	 * Users and groups
	 */

	protected abstract UserDto getUser(JsonNode user);

	protected abstract UserGroup getGroup(JsonNode group);

	protected boolean isImportingGroupMembers() {
		// Off unless the property is "true", in any case.
		return Boolean.parseBoolean(getProperty("import.group.members", "false"));
	}

	protected boolean isImportingUserAvatar() {
		return Boolean.parseBoolean(getProperty("import.user.avatar", "false"));
	}

	/** @return the configuration of a remote user to import: the user with its groups */
	protected UserConfiguration getUserConfiguration(UserDto user, R remote, ImporterSupport importer, ImportStatistics statistics) {
		// Default: no extra user data and no groups.
		return new UserConfiguration(user, null, new ArrayList<UserGroup>());
	}

	/** @return the configuration of a remote group to import: the group without members */
	protected GroupConfiguration getGroupConfiguration(UserGroup group, R remote, ImporterSupport importer, ImportStatistics statistics) {
		return new GroupConfiguration(group.getAttributes(), new ArrayList<UserDto>());
	}

	/**
	 * Imports a remote user once per import run.
	 * @return the local user (reference) for the remote user
	 */
	protected UserDto importUser(UserDto user, R remote, ImporterSupport importer, ImportStatistics statistics) {
		UserDto result = null;
		if (user != null && user.getName() != null) {
			// Users are known by name within a run, so each remote user is looked up and counted
			// once.
			if (importer.hasUserReference(user.getName())) {
				result = importer.getUserReference(null, user.getName());
			} else {
				UserConfiguration config = getUserConfiguration(user, remote, importer, statistics);
				UserDto existing = userDao.findByName(user.getName());
				// The name is the only link to a local user. An existing user with that name is
				// taken as it is.
				result = (existing != null ? existing : config.getUser());
				importer.addUserReference(result);
				if (statistics != null) {
					if (existing != null) {
						statistics.users().addUpdated();
					} else {
						statistics.users().addImported();
					}
				}
			}
		}
		return result;
	}

	/**
	 * Imports a remote group once per import run.
	 * @return the local group (reference) for the remote group
	 */
	protected UserGroup importGroup(UserGroup group, R remote, ImporterSupport importer, ImportStatistics statistics) {
		UserGroup result = null;
		String name = (group != null && group.getAttributes() != null ? group.getAttributes().getName() : null);
		if (name != null) {
			// A group already known to the importer by name is reused and not counted again.
			result = importer.getGroupReference(null, name);
			if (result == null) {
				GroupConfiguration config = getGroupConfiguration(group, remote, importer, statistics);
				importer.addGroupReference(result = group);
				// Members are imported only when import.group.members is true.
				if (config != null && config.getMembers() != null && isImportingGroupMembers()) {
					for (UserDto member : config.getMembers()) {
						importUser(member, remote, importer, statistics);
					}
				}
				if (statistics != null) {
					statistics.groups().addImported();
				}
			}
		}
		return result;
	}

	/** Imports the remote users (a JSON array); each user is also known by its remote id. */
	protected void importUsers(JsonNode users, R remote, ImporterSupport importer, ImportStatistics statistics) {
		if (users != null && users.isArray()) {
			for (JsonNode node : users) {
				UserDto user = importUser(getUser(node), remote, importer, statistics);
				String remoteId = getString(node, "id");
				if (user != null && remoteId != null) {
					// Lets later values that carry the remote id find the same user.
					importer.addUserAlias(remoteId, user);
				}
			}
		}
	}

	/** @return the local user for the remote user value */
	protected UserDto resolveUser(C tracker, JsonNode value, R remote, ImporterSupport importer, ImportStatistics statistics) {
		return importUser(getUser(value), remote, importer, statistics);
	}

	/** @return the local group for the remote group value */
	protected UserGroup resolveGroup(C tracker, JsonNode value, R remote, ImporterSupport importer, ImportStatistics statistics) {
		return importGroup(getGroup(value), remote, importer, statistics);
	}

	/** @return the user or group of a remote actor */
	protected Principal getMember(JsonNode actor) {
		if (actor == null || !actor.isObject()) {
			return null;
		}
		String type = StringUtils.defaultString(getString(actor, "type"));
		// Actors whose type contains "group" in any case, such as "Group" or "usergroup", are
		// groups. All others are users.
		return (Principal) (StringUtils.containsIgnoreCase(type, "group") ? getGroup(actor) : getUser(actor));
	}

	/*
	 * Tracker configurations
	 */

	/** @return the type (role) of each role of the project with its attributes */
	protected Map<RoleDto, ArtifactDto> getRoles(ProjectConfiguration project) {
		Map<RoleDto, ArtifactDto> result = new LinkedHashMap<RoleDto, ArtifactDto>();
		if (project != null && project.getRoles() != null) {
			for (ProjectRole role : project.getRoles()) {
				if (role != null && role.getType() != null) {
					// Roles without a type are skipped. If a type repeats, the attributes of the
					// last role win.
					result.put(role.getType(), role.getAttributes());
				}
			}
		}
		return result;
	}

	/** @return the items by their remote id in the field */
	protected Map<Integer, TrackerItemDto> buildLookupMap(TrackerLayoutLabelDto remoteIdField, List<TrackerItemDto> items) {
		Map<Integer, TrackerItemDto> result = new HashMap<Integer, TrackerItemDto>();
		if (items != null) {
			for (TrackerItemDto item : items) {
				Integer remoteId = getRemoteId(item, remoteIdField);
				if (remoteId != null) {
					// If two items share a remote id, the later one wins.
					result.put(remoteId, item);
				}
			}
		}
		return result;
	}

	/** @return the tracker of the specified type and name in the project, else the first of the type, else null */
	protected TrackerDto getProjectTracker(UserDto user, ProjectDto project, TrackerTypeDto type, String name) {
		TrackerDto result = null;
		if (project instanceof ProjectConfiguration && ((ProjectConfiguration) project).getTrackers() != null) {
			for (TrackerConfigurationDto config : ((ProjectConfiguration) project).getTrackers()) {
				TrackerDto tracker = config.getTracker();
				// Example: trackers A, B and C of the type with name "B" give B, while name "X"
				// gives A. Among several trackers with the same name, the last one wins.
				if (tracker != null && type.isInstance(tracker) && (result == null || StringUtils.equals(name, tracker.getName()))) {
					result = tracker;
				}
			}
		}
		// The trackers of the configuration come first. The database is asked only when none of
		// them matched.
		if (result == null && project != null && project.getId() != null) {
			List<TrackerDto> trackers = trackerDao.findByProjectAndTypes(user, project.getId(), Collections.singletonList(type));
			if (trackers != null) {
				for (TrackerDto tracker : trackers) {
					if (result == null || StringUtils.equals(name, tracker.getName())) {
						result = tracker;
					}
				}
			}
		}
		return result;
	}

	/** @return the work log tracker of the project of the tracker */
	protected TrackerDto getWorkLogTracker(TrackerDto tracker) {
		// Looked up without a user and without a name, so the first work log tracker is taken.
		return tracker != null ? getProjectTracker(null, tracker.getProject(), TrackerTypeDto.WORKLOG, null) : null;
	}

	/**
	 * Adds the items of the configuration (if any) to the trackers to render and to persist, under the name.
	 */
	protected void importTrackerItems(String name, C tracker, Map<String, C> trackers, List<C> toPersist) {
		if (tracker != null) {
			// Only configurations that hold items are rendered. Every configuration is persisted,
			// each once.
			if (tracker.getTrackerItems() instanceof Collection && !((Collection<?>) tracker.getTrackerItems()).isEmpty()) {
				trackers.put(name, tracker);
			}
			if (!toPersist.contains(tracker)) {
				toPersist.add(tracker);
			}
		}
	}

	/** Adds the configuration to the trackers to render, under the name, if it exported items. */
	protected void exportTrackerItems(String name, C tracker, Map<String, C> trackers) {
		// The first configuration added under a name stays.
		if (tracker != null && !trackers.containsKey(name)) {
			trackers.put(name, tracker);
		}
	}

	/** @return the numbers of the imported work items */
	protected TrackerItemNumbers getWorklogNumbers(ImportStatistics statistics, boolean incremental) {
		return statistics != null ? statistics.items("worklog", incremental) : null;
	}

	/** @return the item with the remote id or name in the lookup map */
	protected <T> T lookupValue(Integer id, String name, Map<Object, T> lookup) {
		T result = null;
		if (lookup != null) {
			if (id != null) {
				// The id is tried first, then the name. The lookup map may hold keys of both
				// kinds.
				result = lookup.get(id);
			}
			if (result == null && name != null) {
				result = lookup.get(name);
			}
		}
		return result;
	}

	/** @return the item with the remote id or name of the JSON object in the lookup map */
	protected <T> T lookupValue(JsonNode value, Map<Object, T> lookup) {
		return value != null ? lookupValue(getInteger(value, "id"), getString(value, "name"), lookup) : null;
	}

	/**
	 * @return the existing item, updated with the imported one, if they differ, else the existing one; or the imported one if there is no existing one
	 */
	protected TrackerItemDto checkItemUpdate(UserDto user, Date date, C tracker, TrackerItemDto imported, TrackerItemDto existing, TrackerItemNumbers numbers) {
		if (existing == null) {
			if (numbers != null) {
				numbers.addImported(imported);
			}
			return imported;
		}
		if (needsUpdate(imported, existing)) {
			// Works on a clone, so the existing item stays unchanged for the comparison and the
			// statistics.
			TrackerItemDto result = existing.clone();
			result.setName(imported.getName());
			// Only the name, description, description format and dates are taken from the import
			// here.
			result.setDescription(imported.getDescription());
			result.setDescriptionFormat(imported.getDescriptionFormat());
			result.setStartDate(imported.getStartDate());
			result.setEndDate(imported.getEndDate());
			result.setModifier(user);
			result.setModifiedAt(date);
			if (numbers != null) {
				numbers.addUpdated(existing, result);
			}
			return result;
		}
		return existing;
	}

	/** @return whether the item differs from the original in its name, description or dates */
	protected boolean needsUpdate(TrackerItemDto item, TrackerItemDto orig) {
		// The description format is not compared, so a change of format alone does not cause an
		// update.
		return orig == null || !StringUtils.equals(item.getName(), orig.getName()) || !StringUtils.equals(item.getDescription(), orig.getDescription())
				|| !Objects.equals(item.getStartDate(), orig.getStartDate()) || !Objects.equals(item.getEndDate(), orig.getEndDate());
	}

	/*
	 * Hooks reading remote objects
	 */

	/** @return the reference of a remote item (type, id, version) */
	protected abstract VersionReferenceDto<TrackerItemDto> getRemoteItemReference(JsonNode object);

	/** @return the query parameters that select the imported item references of the remote source into the tracker */
	protected abstract Map<String, Object> getRemoteItemReferences(ReferenceDto<?> remote, TrackerDto tracker);

	/** @return the association made of a remote link, or null */
	protected abstract AssociationDto<TrackerItemDto, TrackerItemDto> getAssociation(ProjectConfiguration project, C tracker, JsonNode link, R remote, ImporterSupport importer);

	/** @return the work item made of a remote work log entry, or null */
	protected abstract TrackerItemDto getWorkItem(JsonNode item);

	protected abstract Date getDate(JsonNode node, R remote);

	protected abstract Object exportDate(Date date, R remote, TrackerLayoutLabelDto remoteField);

	/** @return the item revision made of a remote revision, or null */
	protected abstract TrackerItemRevisionDto importItemRevision(ProjectConfiguration project, C tracker, TrackerItemDto item, int version, JsonNode revision, R remote,
			ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver);

	protected Object exportDuration(long ms, R remote, TrackerLayoutLabelDto remoteField) {
		// Default: plain milliseconds.
		return Long.valueOf(ms);
	}

	protected String getWikiText(JsonNode node, R remote) {
		return getString(node, null);
	}

	protected String exportWikiText(String wikiText, R remote) {
		return wikiText;
	}

	/** @return the remote value as array of values */
	protected JsonNode getFieldValueArray(TrackerLayoutLabelDto field, JsonNode value) {
		return value;
	}

	/**
	 * Adjusts the tracker fields to the field mapping of the settings.
	 * @return whether the tracker layout was changed
	 */
	protected boolean adjustFields(UserDto user, Date date, TransactionStatus transaction, C tracker, ArrayNode fields, ObjectNode settings) {
		return tracker.adjustFields(settings.get(TrackerSyncConfigurationDto.ATTRIBUTES), fields);
	}

	/** @return the mapping of the remote fields to the tracker fields */
	protected Map<Object, TrackerLayoutLabelDto> importFields(C tracker, Set<Integer> customStatus, JsonNode node, boolean bidirect, Properties config) {
		return tracker.getFieldMapping();
	}

	/*
	 * Field values
	 */

	/** @return the local value of a remote field value */
	protected Object importFieldValue(ProjectConfiguration project, C tracker, TrackerItemDto item, TrackerLayoutLabelDto field, JsonNode value, R remote,
			ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		// JSON null and missing values import as null.
		if (field == null || value == null || value.isNull()) {
			return null;
		}
		try {
			// Subclasses can turn a single value into an array here. By default only JSON arrays
			// are split.
			JsonNode values = getFieldValueArray(field, value);
			// Each element goes through this method again. Elements that fail convert to null and
			// are dropped.
			if (values != null && values.isArray()) {
				List<Object> result = new ArrayList<Object>(values.size());
				for (JsonNode element : values) {
					Object converted = importFieldValue(project, tracker, item, field, element, remote, importer, statistics, resolver);
					if (converted != null) {
						result.add(converted);
					}
				}
				return result;
			} else if (value.isObject()) {
				return resolveNamedDto(project, tracker, item, field, value, remote, importer, statistics, resolver);
			} else if (field.isDateField()) {
				return getDate(value, remote);
			} else if (field.isWikiTextField()) {
				return getWikiText(value, remote);
			} else if (field.isBooleanField()) {
				// true, "true" and non-zero numbers are read as true. Everything else is false.
				return Boolean.valueOf(value.asBoolean());
			} else if (field.isIntegerField()) {
				// Text is trimmed and parsed: " 12 " gives 12. "12.5" fails, so the value becomes
				// null.
				return value.isNumber() ? Integer.valueOf(value.asInt()) : Integer.valueOf(value.asText().trim());
			} else if (field.isDecimalField()) {
				return value.isNumber() ? Double.valueOf(value.asDouble()) : Double.valueOf(value.asText().trim());
			} else if (field.isChoiceField() || field.getReferenceType() != null) {
				return resolveNamedDto(project, tracker, item, field, value, remote, importer, statistics, resolver);
			}
			// Any other value is kept as text.
			return value.asText();
		} catch (Exception ex) {
			// A failure is logged and read as no value, so one bad value does not stop the item.
			logger.warn("Could not import value " + value + " of " + field.getName() + " into " + item, ex);
			return null;
		}
	}

	/** Imports the remote value into the item field. */
	protected void importItemFieldValue(ProjectConfiguration project, C tracker, TrackerItemDto item, TrackerLayoutLabelDto field, JsonNode value, R remote,
			ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		Object imported = importFieldValue(project, tracker, item, field, value, remote, importer, statistics, resolver);
		try {
			resolver.setItemFieldValue(null, item, tracker, field, imported);
		} catch (Exception ex) {
			// Setting errors are logged and skipped, like conversion errors.
			logger.warn("Could not set " + field.getName() + " of " + item + " to " + imported, ex);
		}
	}

	/** Imports the values of the mapped remote fields into the item. */
	protected void importItemFieldValues(ProjectConfiguration project, C tracker, TrackerItemDto item, JsonNode fields, R remote, ImporterSupport importer,
			ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		Map<Object, TrackerLayoutLabelDto> mapping = tracker.getFieldMapping();
		if (mapping != null && fields != null && fields.isObject()) {
			for (Iterator<Map.Entry<String, JsonNode>> it = fields.fields(); it.hasNext();) {
				Map.Entry<String, JsonNode> entry = it.next();
				// Mapping keys must be the remote field names as strings. Unmapped remote fields
				// are ignored.
				TrackerLayoutLabelDto field = mapping.get(entry.getKey());
				if (field != null) {
					importItemFieldValue(project, tracker, item, field, entry.getValue(), remote, importer, statistics, resolver);
				}
			}
		}
	}

	/** @return the local user, item or choice option for a remote object value of the field */
	protected NamedDto resolveNamedDto(ProjectConfiguration project, C tracker, TrackerItemDto item, TrackerLayoutLabelDto field, JsonNode value, R remote,
			ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver) throws Exception {
		if (field.isUserReferenceField()) {
			return resolveUser(tracker, value, remote, importer, statistics);
		} else if (EntityCache.TRACKER_ITEM_TYPE.equals(field.getReferenceType())) {
			// Item references resolve to the local item imported earlier. Otherwise they stay
			// remote references, recorded as unresolved.
			return resolveTrackerItem(tracker, getRemoteItemReference(value), importer);
		}
		// Every other field is treated as a choice field.
		return resolveChoiceOption(tracker, field, value);
	}

	/** @return the choice option of the field mapped to the remote option (by id or name) */
	protected NamedDto resolveChoiceOption(C tracker, TrackerLayoutLabelDto field, JsonNode value) {
		if (tracker == null || field == null || value == null) {
			return null;
		}
		Integer id = (value.isObject() ? getInteger(value, "id") : value.isNumber() ? Integer.valueOf(value.asInt()) : null);
		// The name is used first, then value, so {"value": "High"} matches by "High".
		String name = (value.isObject() ? StringUtils.defaultString(getString(value, "name"), getString(value, "value")) : value.isTextual() ? value.asText() : null);
		// Example: {"id": 3, "name": "High"} tries option 3 first, then an option named High.
		return (NamedDto) lookupValue(id, name, (Map) tracker.getChoiceValueMapping(field.getId()));
	}

	/** @return the local item for the remote item reference: one imported before, else the reference itself */
	protected VersionReferenceDto<TrackerItemDto> resolveTrackerItem(C tracker, VersionReferenceDto<TrackerItemDto> object, ImporterSupport importer) {
		if (object == null) {
			return null;
		}
		VersionReferenceDto<TrackerItemDto> result = getImportedItemReference(object);
		if (result == null) {
			// Recorded with the importer as unresolved, and the remote reference is returned as it
			// is.
			importer.addUnresolvedReference(object);
			result = object;
		}
		return result;
	}

	protected VersionReferenceDto<TrackerItemDto> resolveTrackerItem(C tracker, JsonNode value, ImporterSupport importer) {
		return resolveTrackerItem(tracker, getRemoteItemReference(value), importer);
	}

	/** @return the remote value of a local field value */
	protected Object exportFieldValue(ProjectConfiguration project, C tracker, TrackerItemDto item, TrackerLayoutLabelDto field, Object value, R remote,
			TrackerLayoutLabelDto remoteField, ImporterSupport importer, TrackerItemFieldHandler resolver) {
		if (value == null) {
			return null;
		} else if (value instanceof Collection) {
			// Elements that export to null are dropped.
			List<Object> result = new ArrayList<Object>(((Collection<?>) value).size());
			for (Object element : (Collection<?>) value) {
				Object exported = exportFieldValue(project, tracker, item, field, element, remote, remoteField, importer, resolver);
				if (exported != null) {
					result.add(exported);
				}
			}
			return result;
		} else if (value instanceof NamedDto) {
			return exportNamedDto(project, tracker, item, field, (NamedDto) value, remote, remoteField, importer, resolver);
		} else if (value instanceof Date) {
			return exportDate((Date) value, remote, remoteField);
		} else if (value instanceof Number && field != null && field.isDurationField()) {
			return exportDuration(((Number) value).longValue(), remote, remoteField);
		} else if (value instanceof String && field != null && field.isWikiTextField()) {
			return exportWikiText((String) value, remote);
		}
		return value;
	}

	/** @return the remote value of a local user, item or option: its name */
	protected Object exportNamedDto(ProjectConfiguration project, C tracker, TrackerItemDto item, TrackerLayoutLabelDto field, NamedDto value, R remote,
			TrackerLayoutLabelDto remoteField, ImporterSupport importer, TrackerItemFieldHandler resolver) {
		if (value instanceof TrackerItemDto && getRemoteId((TrackerItemDto) value) != null) {
			// An item of this run that has a remote id exports as that id.
			return getRemoteId((TrackerItemDto) value);
		}
		return value != null ? exportNamedDto(tracker, field, value.getName()) : null;
	}

	/** @return the remote value for the option name */
	protected Object exportNamedDto(C tracker, TrackerLayoutLabelDto field, String name) {
		// Default: {"name": name}.
		return name != null ? Collections.singletonMap("name", name) : null;
	}

	/*
	 * Field updates
	 */

	/** @return the updates that set the field of the item to the value (one per element, if it is a collection) */
	protected List<IdentifiableFieldValueDto> getFieldUpdates(C tracker, TrackerItemDto item, TrackerLayoutLabelDto field, Object value) {
		List<IdentifiableFieldValueDto> result = new ArrayList<IdentifiableFieldValueDto>();
		if (value instanceof Collection) {
			for (Object element : (Collection<?>) value) {
				// A collection gives one Add per element and a single value one Set, so an empty
				// collection gives no update. Values must be Comparable.
				result.add(new IdentifiableFieldValueDto(item, field.getId(), (Comparable) element, Integer.valueOf(FieldUpdateOp.Add.ordinal())));
			}
		} else {
			result.add(new IdentifiableFieldValueDto(item, field.getId(), (Comparable) value, Integer.valueOf(FieldUpdateOp.Set.ordinal())));
		}
		return result;
	}

	/** @return the status updates of the item, one per recorded status change */
	protected List<IdentifiableFieldValueDto> getStatusUpdates(C tracker, TrackerItemDto item, List<TrackerItemHistoryEntryDto> statusChanges, TrackerItemFieldHandler resolver) {
		List<IdentifiableFieldValueDto> result = new ArrayList<IdentifiableFieldValueDto>();
		TrackerLayoutLabelDto statusField = tracker.getField(TrackerItemFieldHandler.STATUS_LABEL_ID);
		if (statusChanges != null && statusField != null) {
			Map<Object, ?> options = tracker.getChoiceValueMapping(statusField.getId());
			for (TrackerItemHistoryEntryDto change : statusChanges) {
				String newValue = StringUtils.trimToNull(change.getNewValue());
				// History values may read "id,name". The leading id selects the option, so
				// "3,Closed" gives option 3.
				Object status = (newValue != null && options != null ? options.get(parseInteger(newValue)) : null);
				if (status == null && newValue != null) {
					// An unknown status id is kept as a bare reference without a name.
					status = new NamedDto(parseInteger(newValue), null);
				}
				// A change with an empty new value gives no update.
				if (status instanceof Comparable) {
					result.add(new IdentifiableFieldValueDto(item, statusField.getId(), (Comparable) status, Integer.valueOf(FieldUpdateOp.Set.ordinal())));
				}
			}
		}
		return result;
	}

	/** @return the leading integer of the text (before a comma), or null if there is none */
	private static Integer parseInteger(String value) {
		String number = StringUtils.trimToNull(StringUtils.substringBefore(value, ","));
		// Example: " 12 ,Open" gives 12, while "Open" or an empty value gives null.
		return NumberUtils.isCreatable(number) ? NumberUtils.createInteger(number) : null;
	}

	protected boolean doApplyFieldUpdate(C tracker, TrackerItemDto item, TrackerLayoutLabelDto field, IdentifiableFieldValueDto update) {
		// Hook: by default every non-null update is applied.
		return update != null;
	}

	@Override
	public boolean doLogFieldUpdate(TrackerLayoutDto tracker, TrackerItemDto item, TrackerLayoutLabelDto field, IdentifiableFieldValueDto update, Failure failure) {
		// Hook: by default every non-null update is logged.
		return update != null;
	}

	/** Logs the exported updates of the item as updated, and applies them to the target. */
	protected void applyFieldUpdates(C tracker, TrackerItemDto item, TrackerItemDto target, Map<Integer, List<IdentifiableFieldValueDto>> updates, ImportStatistics statistics,
			TrackerItemFieldHandler resolver) {
		if (updates != null && updates.size() > 0) {
			if (statistics != null) {
				// Counted before the updates are applied, so the statistics include updates whose
				// application fails.
				statistics.items("issues", true).updateOf(item).updated(tracker, updates, this);
			}
			applyFieldUpdates(tracker, target, updates, resolver);
		}
	}

	protected void applyFieldUpdates(C tracker, TrackerItemDto target, Map<Integer, List<IdentifiableFieldValueDto>> updates, TrackerItemFieldHandler resolver) {
		if (target != null && updates != null) {
			for (Map.Entry<Integer, List<IdentifiableFieldValueDto>> update : updates.entrySet()) {
				applyFieldUpdates(tracker, target, tracker.getField(update.getKey()), update.getValue(), resolver);
			}
		}
	}

	/** Applies the updates (set, add, remove) of the field to the target item. */
	protected void applyFieldUpdates(C tracker, TrackerItemDto target, TrackerLayoutLabelDto field, List<IdentifiableFieldValueDto> updates, TrackerItemFieldHandler resolver) {
		if (target == null || field == null || updates == null) {
			return;
		}
		for (IdentifiableFieldValueDto update : updates) {
			// Lets subclasses reject single updates.
			if (!doApplyFieldUpdate(tracker, target, field, update)) {
				continue;
			}
			// The type id holds the FieldUpdateOp ordinal, as getFieldUpdates stores it.
			com.oblavel.codebeamer.persistence.dto.FieldUpdateOp op = FieldUpdateOp.valueOf(update.getTypeId());
			try {
				Object current = resolver.getItemFieldValue(null, target, tracker, field);
				// Add and Remove work on a copy of the current values. A single value counts as a
				// one-element list.
				if (op == FieldUpdateOp.Add || op == FieldUpdateOp.Remove) {
					List<Object> values = new ArrayList<Object>();
					if (current instanceof Collection) {
						values.addAll((Collection<?>) current);
					} else if (current != null) {
						values.add(current);
					}
					if (op == FieldUpdateOp.Add) {
						// Add keeps values unique. Remove drops only the first equal value.
						if (!values.contains(update.getValue())) {
							values.add(update.getValue());
						}
					} else {
						values.remove(update.getValue());
					}
					resolver.setItemFieldValue(null, target, tracker, field, values);
				} else if (op == FieldUpdateOp.Clear) {
					resolver.setItemFieldValue(null, target, tracker, field, null);
				} else {
					// Set, and any other operation, replaces the value.
					resolver.setItemFieldValue(null, target, tracker, field, update.getValue());
				}
			} catch (Exception ex) {
				// A failed update is logged and the remaining updates still run.
				logger.warn("Could not apply " + op + " " + update.getValue() + " to " + field.getName() + " of " + target, ex);
			}
		}
	}

	/** Removes the updates of the field whose value is one of the removed objects. */
	protected <T> void removeFieldUpdates(TrackerLayoutLabelDto field, Class<T> type, Collection<? extends T> removed, Map<Integer, List<IdentifiableFieldValueDto>> updates) {
		if (field != null && removed != null && removed.size() > 0 && updates != null) {
			List<IdentifiableFieldValueDto> fieldUpdates = updates.get(field.getId());
			if (fieldUpdates != null) {
				// Removes in place through the iterator, so the list held in the map changes.
				for (Iterator<IdentifiableFieldValueDto> it = fieldUpdates.iterator(); it.hasNext();) {
					Object value = it.next().getValue();
					if (type.isInstance(value) && removed.contains(value)) {
						it.remove();
					}
				}
				// An emptied list is removed from the map, so callers can test for the key.
				if (fieldUpdates.isEmpty()) {
					updates.remove(field.getId());
				}
			}
		}
	}

	/*
	 * Local changes and conflicts
	 */

	/**
	 * @return the local changes of the item since its last synchronization (the fields changed in the local revisions, with their current value)
	 */
	protected Map<Integer, List<IdentifiableFieldValueDto>> getLocalChanges(C tracker, TrackerItemDto item, C worklogTracker, boolean exportedOnly,
			Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> itemRevisions, TrackerItemFieldHandler resolver) {
		Map<Integer, List<IdentifiableFieldValueDto>> result = new LinkedHashMap<Integer, List<IdentifiableFieldValueDto>>();
		// The map is sorted, so revisions are read in version order.
		SortedMap<Integer, TrackerItemRevisionDto> revisions = (item != null && itemRevisions != null ? itemRevisions.get(item.getId()) : null);
		if (revisions != null) {
			for (TrackerItemRevisionDto revision : revisions.values()) {
				if (revision != null && revision.getChanges() != null) {
					for (TrackerItemHistoryEntryDto change : revision.getChanges()) {
						TrackerLayoutLabelDto field = (change.getField() != null ? tracker.getField(change.getField().getId()) : null);
						// Each field is taken once, at its first changed revision. With
						// exportedOnly, fields the tracker does not export are skipped.
						if (field == null || result.containsKey(field.getId()) || (exportedOnly && !tracker.isExporting(field))) {
							continue;
						}
						// The current value is exported, not the value recorded in the revision.
						Object value = resolver.getItemFieldValue(null, item, tracker, field);
						List<IdentifiableFieldValueDto> updates = getFieldUpdates(tracker, item, field, value);
						// A null value becomes a single Clear update.
						if (value == null) {
							updates = Collections.singletonList(new IdentifiableFieldValueDto(item, field.getId(), null, Integer.valueOf(FieldUpdateOp.Clear.ordinal())));
						}
						// Copied into an ArrayList, because the singleton list is immutable and
						// removeFieldUpdates changes these lists.
						result.put(field.getId(), new ArrayList<IdentifiableFieldValueDto>(updates));
					}
				}
			}
		}
		return result;
	}

	/** @return whether remote updates of the field are checked against local ones */
	protected boolean checkRemoteFieldUpdate(C tracker, TrackerLayoutLabelDto field) {
		// Fields without an id are not checked.
		return field != null && field.getId() != null;
	}

	/** @return whether the field of the item was changed remotely: in one of the imported revisions, or its value differs from the original */
	protected boolean wasChangedRemotely(C tracker, TrackerItemDto item, TrackerLayoutLabelDto field, TrackerItemDto orig, List<TrackerItemRevisionDto> imported) {
		if (imported != null) {
			for (TrackerItemRevisionDto revision : imported) {
				if (revision != null && revision.getChanges() != null) {
					for (TrackerItemHistoryEntryDto change : revision.getChanges()) {
						// Any imported revision that touches the field counts, whatever the value.
						if (change.getField() != null && field.getId().equals(change.getField().getId())) {
							return true;
						}
					}
				}
			}
		}
		// Without such a revision, a value that differs from the original counts as a remote
		// change.
		return orig != null && !Objects.equals(field.getValue(item), field.getValue(orig));
	}

	/**
	 * Resolves conflicts between remote and local changes of an item: fields changed remotely take the remote value (and their local change is
	 * dropped), fields changed only locally keep the local value.
	 */
	protected void resolveConflicts(ProjectConfiguration project, C tracker, TrackerItemDto item, TrackerItemDto existing, Map<Integer, List<IdentifiableFieldValueDto>> localChanges,
			List<TrackerItemRevisionDto> imported, R remote, ImporterSupport importer, TrackerItemFieldHandler resolver) {
		if (item != null && existing != null && localChanges != null) {
			for (Iterator<Map.Entry<Integer, List<IdentifiableFieldValueDto>>> it = localChanges.entrySet().iterator(); it.hasNext();) {
				TrackerLayoutLabelDto field = tracker.getField(it.next().getKey());
				if (field == null || !checkRemoteFieldUpdate(tracker, field)) {
					continue;
				}
				if (wasChangedRemotely(tracker, item, field, existing, imported)) {
					// The remote change wins, and the local change is dropped from the updates to
					// export.
					it.remove();
				} else {
					try {
						// A change made only locally is copied from the existing item into the
						// imported one, so the import does not overwrite it.
						resolver.setItemFieldValue(null, item, tracker, field, resolver.getItemFieldValue(null, existing, tracker, field));
					} catch (Exception ex) {
						logger.warn("Could not keep the local value of " + field.getName() + " of " + item, ex);
					}
				}
			}
		}
	}

	/** @return whether a new history delta is needed for the field value */
	protected boolean addNewDelta(TrackerItemDto item, TrackerLayoutLabelDto field, Object result, TrackerItemHistoryConfiguration conf) {
		// A delta is needed unless the configured new value already equals the result.
		return conf == null || !Objects.equals(conf.getNewValueObject(), result);
	}

	/**
	 * Drops the imported changes that change nothing, and the imported revisions left without changes, and sets the item version to the last revision.
	 */
	protected void cleanupItemHistory(C tracker, TrackerItemDto item, TrackerItemDto existing, List<TrackerItemRevisionDto> imported, ImporterSupport importer,
			TrackerItemFieldHandler resolver) {
		if (imported != null && imported.size() > 0) {
			List<TrackerItemRevisionDto> empty = new ArrayList<TrackerItemRevisionDto>();
			for (TrackerItemRevisionDto revision : imported) {
				List<TrackerItemHistoryEntryDto> changes = revision.getChanges();
				if (changes != null) {
					for (Iterator<TrackerItemHistoryEntryDto> it = changes.iterator(); it.hasNext();) {
						TrackerItemHistoryEntryDto change = it.next();
						// Only changes marked obsolete are dropped. Other change types stay.
						if (change instanceof TrackerItemHistoryConfiguration && ((TrackerItemHistoryConfiguration) change).isObsolete()) {
							it.remove();
						}
					}
				}
				if (changes == null || changes.isEmpty()) {
					empty.add(revision);
				}
			}
			// Empty revisions are also removed from the tracker's revisions, so they are not
			// saved.
			if (empty.size() > 0 && tracker.getTrackerItemRevisions() != null) {
				tracker.getTrackerItemRevisions().removeAll(empty);
				imported.removeAll(empty);
			}
			if (imported.size() > 0) {
				// The item version follows the last imported revision. With none left, it returns
				// to the existing version.
				item.setVersion(imported.get(imported.size() - 1).getVersion());
			} else if (existing != null) {
				item.setVersion(existing.getVersion());
			}
		}
	}

	/**
	 * Removes the existing items that neither changed nor got new revisions from the items to save; their children take their place.
	 */
	protected void removeUnnecessaryUpdates(List<TrackerItemDto> items, List<TrackerItemRevisionDto> revisions, TrackerItemFieldHandler resolver) {
		if (items != null && items.size() > 0) {
			Set<Integer> revised = new HashSet<Integer>();
			if (revisions != null) {
				for (TrackerItemRevisionDto revision : revisions) {
					if (revision != null && revision.getDto() != null) {
						revised.add(revision.getDto().getId());
					}
				}
			}
			removeUnnecessaryUpdates(items, revised, resolver);
		}
	}

	private void removeUnnecessaryUpdates(List<TrackerItemDto> items, Set<Integer> revised, TrackerItemFieldHandler resolver) {
		// An index loop: a removed item is replaced in place by its children, and i-- then
		// rechecks the first child at that index. Children are cleaned before their parent.
		for (int i = 0; i < items.size(); i++) {
			TrackerItemDto item = items.get(i);
			if (item == null) {
				continue;
			}
			if (item.getChildren() != null && item.getChildren().size() > 0) {
				removeUnnecessaryUpdates(item.getChildren(), revised, resolver);
			}
			// Only stored items without a new revision and without a change of name, description
			// or dates are dropped.
			if (!newItem.apply(item) && !revised.contains(item.getId())) {
				TrackerItemDto existing = resolver.getEntityCache().getTrackerItem(item.getId());
				if (existing != null && !needsUpdate(item, existing)) {
					items.remove(i);
					if (item.getChildren() != null) {
						items.addAll(i, item.getChildren());
					}
					i--;
				}
			}
		}
	}

	/**
	 * Imports the remote revisions of the item (newer than the last one imported, whose id is in the custom field) into the revisions of the tracker.
	 */
	protected void importItemHistory(ProjectConfiguration project, C tracker, TrackerItemDto item, int revisionIdField, JsonNode revisions, R remote, ImporterSupport importer,
			ImportStatistics statistics, TrackerItemFieldHandler resolver) {
		if (item != null && revisions != null && revisions.isArray()) {
			// The custom field holds the id of the newest remote revision imported so far. "17,x"
			// reads as 17.
			Integer lastImported = parseInteger(item.getCustomField(revisionIdField));
			// An item without a version counts as version 1, so its first imported revision
			// becomes version 2.
			int version = (item.getVersion() != null ? item.getVersion().intValue() : 1);
			Integer newest = lastImported;
			for (JsonNode node : revisions) {
				Integer revisionId = getInteger(node, "id");
				// Revisions at or below the last imported id are skipped. Revisions without an id
				// are always imported.
				if (revisionId != null && lastImported != null && revisionId.intValue() <= lastImported.intValue()) {
					continue;
				}
				TrackerItemRevisionDto revision = importItemRevision(project, tracker, item, version + 1, node, remote, importer, statistics, resolver);
				if (revision != null) {
					List<TrackerItemRevisionDto> all = tracker.getTrackerItemRevisions();
					if (all == null) {
						tracker.setTrackerItemRevisions(all = new ArrayList<TrackerItemRevisionDto>());
					}
					all.add(revision);
					// The version advances only when a revision object was produced.
					item.setVersion(Integer.valueOf(++version));
				}
				// Example: last 17 and revisions 16, 18 and 20 import 18 and 20 and store 20. The
				// newest id is kept even when no revision was made from it.
				if (revisionId != null && (newest == null || revisionId.intValue() > newest.intValue())) {
					newest = revisionId;
				}
			}
			if (newest != null) {
				item.setCustomField(revisionIdField, newest.toString());
			}
		}
	}

	/*
	 * Work log
	 */

	/** @return the existing work items of the item, by their remote id (empty for new items) */
	protected Map<Integer, TrackerItemDto> prepareWorklogImport(TrackerItemDto item, C worklogTracker) {
		Map<Integer, TrackerItemDto> result = new LinkedHashMap<Integer, TrackerItemDto>();
		if (item != null && item.getId() != null && worklogTracker != null && worklogTracker.getTracker() != null && worklogTracker.getTracker().getId() != null) {
			TrackerLayoutLabelDto idField = worklogTracker.getMappedField("id");
			List<TrackerItemDto> workItems = trackerItemDao.getWorkLog(null, item, Collections.singletonList(worklogTracker.getTracker().getId()), null, null, WORKLOG_FLAGS, null);
			if (workItems != null) {
				for (TrackerItemDto workItem : workItems) {
					Integer remoteId = getRemoteId(workItem, idField);
					if (remoteId != null) {
						// If two work items share a remote id, the later one wins.
						result.put(remoteId, workItem);
					}
				}
			}
		}
		return result;
	}

	/** Imports the remote work log entries of the item into the work log tracker; matched existing work items are removed from existing. */
	protected void importWorkLog(TrackerItemDto item, Map<Integer, TrackerItemDto> existing, JsonNode worklog, C worklogTracker, R remote, ImporterSupport importer, ImportStatistics statistics) {
		if (item == null || worklog == null || !worklog.isArray() || worklogTracker == null) {
			return;
		}
		TrackerLayoutLabelDto idField = worklogTracker.getMappedField("id");
		List<TrackerItemDto> items = (List<TrackerItemDto>) worklogTracker.getTrackerItems();
		if (items == null) {
			worklogTracker.setTrackerItems(items = new ArrayList<TrackerItemDto>());
		}
		for (JsonNode node : worklog) {
			TrackerItemDto workItem = getWorkItem(node);
			// The remote id of a work item arrives in its id. Work items without an id are
			// skipped.
			if (workItem == null || workItem.getId() == null) {
				continue;
			}
			Integer remoteId = workItem.getId();
			// Matched entries are removed, so existing ends up holding the work items that are
			// gone remotely.
			TrackerItemDto local = (existing != null ? existing.remove(remoteId) : null);
			if (local != null) {
				// Besides name, description and dates, the spent time is compared.
				if (needsUpdate(workItem, local) || !Objects.equals(workItem.getSpentMillis(), local.getSpentMillis())) {
					// Updated on a clone, taking over only the name, start date and spent time.
					TrackerItemDto updated = local.clone();
					updated.setName(workItem.getName());
					updated.setStartDate(workItem.getStartDate());
					updated.setSpentMillis(workItem.getSpentMillis());
					items.add(updated);
					if (getWorklogNumbers(statistics, true) != null) {
						getWorklogNumbers(statistics, true).addUpdated(local, updated);
					}
				}
			} else {
				// A new work item belongs to the work log tracker and is a child of the item.
				workItem.setTracker(worklogTracker.getTracker());
				workItem.setParent(item);
				// The remote id is kept both for this run and in the id field, so later runs find
				// the work item.
				setRemoteId(workItem, remoteId);
				setRemoteId(workItem, idField, remoteId);
				if (workItem.getSubmitter() == null) {
					// Without a remote submitter, the importing user becomes the submitter.
					workItem.setSubmitter(importer.getUser());
				}
				items.add(workItem);
				if (getWorklogNumbers(statistics, true) != null) {
					getWorklogNumbers(statistics, true).addImported(workItem);
				}
			}
		}
	}

	/** Deletes the work items that are no longer at the remote side. */
	protected void cleanupWorklog(TrackerItemDto item, Collection<TrackerItemDto> obsolete, Map<Integer, List<IdentifiableFieldValueDto>> fieldUpdates, ImporterSupport importer,
			TrackerItemNumbers itemNumbers, ImportStatistics statistics) {
		if (obsolete != null && obsolete.size() > 0) {
			// First removes the updates that would export the deleted work items.
			removeFieldUpdates(TrackerSyncConfigurationDto.WORKLOG, TrackerItemDto.class, obsolete, fieldUpdates);
			trackerItemDao.remove(importer.getUser(), new ArrayList<TrackerItemDto>(obsolete), importer.getUser());
			if (getWorklogNumbers(statistics, true) != null) {
				for (TrackerItemDto workItem : obsolete) {
					getWorklogNumbers(statistics, true).addDeleted(workItem);
				}
			}
		}
	}

	/** @return the remote id of the exported work item (null if it was not exported) */
	protected Integer exportWorkItem(C tracker, TrackerItemDto item, C worklogTracker, TrackerItemDto workItem, Integer remoteId, Integer remoteIssueId, R remote, ImportStatistics statistics) {
		logger.debug(getRemoteName() + " does not take work items");
		// Default: nothing is exported and the old remote id is returned, so no foreign key is
		// written.
		return remoteId;
	}

	/** @return whether the remote work item was deleted */
	protected boolean deleteWorkItem(C tracker, TrackerItemDto item, C worklogTracker, TrackerItemDto workItem, Integer remoteId, Integer remoteIssueId, R remote, ImportStatistics statistics) {
		return false;
	}

	/** Exports the work items of the item; the remote ids of new ones are added to the foreign keys. */
	protected void exportWorkLog(C tracker, TrackerItemDto item, C worklogTracker, List<TrackerItemDto> workItems, String remoteIdName, Integer remoteIssueId, R remote,
			ImportStatistics statistics, List<IdentifiableFieldValueDto> foreignKeys) {
		if (workItems != null && worklogTracker != null) {
			TrackerLayoutLabelDto idField = worklogTracker.getFieldByName(remoteIdName);
			for (TrackerItemDto workItem : workItems) {
				Integer remoteId = getRemoteId(workItem, idField);
				Integer exported = exportWorkItem(tracker, item, worklogTracker, workItem, remoteId, remoteIssueId, remote, statistics);
				// A foreign key is written only when the remote id is new or changed and the id
				// field exists.
				if (exported != null && !exported.equals(remoteId) && idField != null) {
					foreignKeys.add(new IdentifiableFieldValueDto(workItem, idField.getId(), exported.toString(), null));
				}
			}
		}
	}

	/** Exports the work item updates (added, changed or removed work items) of the item. */
	protected void exportWorkItemUpdates(C tracker, TrackerItemDto item, C worklogTracker, List<IdentifiableFieldValueDto> updates, String remoteIdName, Integer remoteIssueId,
			R remote, ImportStatistics statistics, List<IdentifiableFieldValueDto> foreignKeys) {
		if (updates != null && worklogTracker != null) {
			TrackerLayoutLabelDto idField = worklogTracker.getFieldByName(remoteIdName);
			List<TrackerItemDto> toExport = new ArrayList<TrackerItemDto>();
			for (IdentifiableFieldValueDto update : updates) {
				if (update != null && update.getValue() instanceof TrackerItemDto) {
					TrackerItemDto workItem = (TrackerItemDto) update.getValue();
					// Removed work items are deleted remotely only if they carry a remote id.
					if (FieldUpdateOp.valueOf(update.getTypeId()) == FieldUpdateOp.Remove) {
						Integer remoteId = getRemoteId(workItem, idField);
						if (remoteId != null) {
							deleteWorkItem(tracker, item, worklogTracker, workItem, remoteId, remoteIssueId, remote, statistics);
						}
					} else {
						toExport.add(workItem);
					}
				}
			}
			// All the other work items are exported together at the end.
			exportWorkLog(tracker, item, worklogTracker, toExport, remoteIdName, remoteIssueId, remote, statistics, foreignKeys);
		}
	}

	/*
	 * Comments and attachments
	 */

	/** @return the comment made of a remote comment, or null */
	protected ArtifactConfiguration getComment(ProjectConfiguration project, C tracker, TrackerItemDto item, JsonNode comment) {
		return null;
	}

	/** @return the attachment made of a remote attachment, or null */
	protected ArtifactConfiguration getAttachment(ProjectConfiguration project, C tracker, TrackerItemDto item, JsonNode attachment, R remote) {
		return null;
	}

	/** @return the remote id of the exported comment, or null if it was not exported */
	protected Integer exportComment(ProjectConfiguration project, C tracker, ArtifactConfiguration comment, Integer remoteIssueId, R remote, ImportStatistics statistics) {
		return null;
	}

	protected boolean deleteComment(ProjectConfiguration project, C tracker, ArtifactConfiguration comment, Integer commentId, Integer remoteIssueId, R remote, ImportStatistics statistics) {
		return false;
	}

	/** @return the remote id of the exported attachment, or null if it was not exported */
	protected Integer exportAttachment(ProjectConfiguration project, C tracker, ArtifactConfiguration attachment, Integer remoteIssueId, R remote, ImportStatistics statistics) {
		return null;
	}

	protected boolean deleteAttachment(ProjectConfiguration project, C tracker, ArtifactConfiguration attachment, Integer attachId, Integer remoteIssueId, R remote, ImportStatistics statistics) {
		return false;
	}

	/** Imports the remote comments of the item: new ones are added to the project artifacts, existing ones are kept. */
	protected void importComments(ProjectConfiguration project, C tracker, TrackerItemDto item, CommentsAndAttachments existing, JsonNode comments, R remote, ImporterSupport importer,
			ImportStatistics statistics) {
		if (comments != null && comments.isArray()) {
			for (JsonNode node : comments) {
				ArtifactConfiguration comment = getComment(project, tracker, item, node);
				ArtifactDto artifact = (comment != null ? comment.getArtifact() : null);
				// Remote comments without an id cannot be matched and are skipped.
				if (artifact == null || artifact.getId() == null) {
					continue;
				}
				Integer remoteId = artifact.getId();
				ArtifactDto local = existing.getComment(remoteId);
				if (local != null) {
					// Only a change of text makes an update. The artifact takes the local id, so
					// it replaces the existing comment.
					if (!StringUtils.equals(local.getDescription(), artifact.getDescription())) {
						artifact.setId(local.getId());
						addArtifact(project, comment.setItem(item));
						if (statistics != null) {
							statistics.numbers("comments").addUpdated();
						}
					}
				} else {
					// New comment: the remote id moves from the artifact id into the comment id
					// attribute, and the artifact id is cleared.
					artifact.setId(null);
					artifact.setInteger(existing.getCommentIdName(), remoteId);
					addArtifact(project, comment.setItem(item));
					if (statistics != null) {
						statistics.numbers("comments").addImported();
					}
				}
			}
		}
	}

	/** Imports the remote attachments of the item: new ones are added to the project artifacts (once), existing ones are kept. */
	protected void importAttachments(ProjectConfiguration project, C tracker, TrackerItemDto item, CommentsAndAttachments existing, int firstNewArtifact, JsonNode attachments,
			R remote, ImporterSupport importer, ImportStatistics statistics) {
		if (attachments != null && attachments.isArray()) {
			for (JsonNode node : attachments) {
				ArtifactConfiguration attachment = getAttachment(project, tracker, item, node, remote);
				ArtifactDto artifact = (attachment != null ? attachment.getArtifact() : null);
				if (artifact == null || artifact.getId() == null) {
					continue;
				}
				Integer remoteId = artifact.getId();
				// An attachment is added only when it is neither on the item nor among the
				// artifacts added since firstNewArtifact. Changed attachments are not updated.
				if (existing.getAttachment(remoteId) == null && !isImported(project, firstNewArtifact, existing.getFileIdName(), remoteId)) {
					artifact.setId(null);
					artifact.setInteger(existing.getFileIdName(), remoteId);
					addArtifact(project, attachment.setItem(item));
					if (statistics != null) {
						statistics.numbers("attachments").addImported();
					}
				}
			}
		}
	}

	/** @return whether an artifact with the remote id was already added to the project since the index */
	private static boolean isImported(ProjectConfiguration project, int from, String idName, Integer remoteId) {
		List<ArtifactConfiguration> artifacts = project.getArtifacts();
		// Searches from index from on. A negative index counts as 0.
		for (int i = Math.max(0, from); artifacts != null && i < artifacts.size(); i++) {
			// Every artifact configuration must hold an artifact.
			if (remoteId.equals(artifacts.get(i).getArtifact().getInteger(idName))) {
				return true;
			}
		}
		return false;
	}

	private static void addArtifact(ProjectConfiguration project, ArtifactConfiguration artifact) {
		if (project.getArtifacts() == null) {
			project.setArtifacts(new ArrayList<ArtifactConfiguration>());
		}
		project.getArtifacts().add(artifact);
	}

	/**
	 * Exports the comments and attachments of the item that have no remote id yet.
	 * @return the number of exported comments and attachments
	 */
	protected int exportCommentsAndAttachments(ProjectConfiguration project, C tracker, TrackerItemDto item, List<? extends ArtifactDto> artifacts, String commentIdName,
			String fileIdName, Integer remoteIssueId, R remote, ImporterSupport importer, ImportStatistics statistics) {
		int result = 0;
		if (artifacts != null) {
			for (ArtifactDto artifact : artifacts) {
				// Artifacts that already have a remote comment or file id are skipped.
				if (artifact != null && artifact.getInteger(commentIdName) == null && artifact.getInteger(fileIdName) == null
						&& exportArtifact(project, tracker, item, artifact, commentIdName, fileIdName, remoteIssueId, remote, statistics)) {
					result++;
				}
			}
		}
		return result;
	}

	/** Exports a comment or attachment; the remote id is stored in the artifact. @return whether it was exported */
	protected boolean exportArtifact(ProjectConfiguration project, C tracker, TrackerItemDto item, ArtifactDto artifact, String commentIdName, String fileIdName,
			Integer remoteIssueId, R remote, ImportStatistics statistics) {
		// A file size above zero makes the artifact an attachment. A zero or missing size makes it
		// a comment.
		boolean isFile = (artifact.getFileSize() != null && artifact.getFileSize().longValue() > 0);
		String idName = (isFile ? fileIdName : commentIdName);
		ArtifactConfiguration config = new ArtifactConfiguration(artifact).setItem(item);
		Integer remoteId = (isFile ? exportAttachment(project, tracker, config, remoteIssueId, remote, statistics) : exportComment(project, tracker, config, remoteIssueId, remote, statistics));
		// The artifact is saved only when its remote id changed.
		if (remoteId != null && !remoteId.equals(artifact.getInteger(idName))) {
			artifact.setInteger(idName, remoteId);
			artifactDao.update(artifact);
		}
		return remoteId != null;
	}

	/**
	 * Exports the comment and attachment updates (added, changed or removed) of the item.
	 * @return the number of exported updates
	 */
	protected int exportCommentAndAttachmentUpdates(ProjectConfiguration project, C tracker, TrackerItemDto item, List<IdentifiableFieldValueDto> updates, String commentIdName,
			String fileIdName, Integer remoteIssueId, R remote, ImporterSupport importer, ImportStatistics statistics) {
		int result = 0;
		if (updates != null) {
			for (IdentifiableFieldValueDto update : updates) {
				if (update == null || !(update.getValue() instanceof ArtifactDto)) {
					continue;
				}
				ArtifactDto artifact = (ArtifactDto) update.getValue();
				if (FieldUpdateOp.valueOf(update.getTypeId()) == FieldUpdateOp.Remove) {
					ArtifactConfiguration config = new ArtifactConfiguration(artifact).setItem(item);
					Integer fileId = artifact.getInteger(fileIdName);
					Integer commentId = artifact.getInteger(commentIdName);
					// The attachment is tried first. The comment is deleted only when no
					// attachment delete succeeded.
					if ((fileId != null && deleteAttachment(project, tracker, config, fileId, remoteIssueId, remote, statistics))
							|| (commentId != null && deleteComment(project, tracker, config, commentId, remoteIssueId, remote, statistics))) {
						result++;
					}
				} else if (exportArtifact(project, tracker, item, artifact, commentIdName, fileIdName, remoteIssueId, remote, statistics)) {
					result++;
				}
			}
		}
		return result;
	}

	/*
	 * Associations
	 */

	/**
	 * Imports the remote links of the item as associations; matched existing associations are removed from existing.
	 * @return the imported associations
	 */
	protected <K> List<AssociationDto<?, ?>> importAssociations(ProjectConfiguration project, C tracker, TrackerItemDto item, Map<K, AssociationDto<?, ?>> existing, String idName,
			JsonNode links, R remote, ImporterSupport importer, ImportStatistics statistics) {
		List<AssociationDto<?, ?>> result = new ArrayList<AssociationDto<?, ?>>();
		if (links != null && links.isArray()) {
			for (JsonNode link : links) {
				AssociationDto association = getAssociation(project, tracker, link, remote, importer);
				if (association == null) {
					continue;
				}
				// The link id is tried as it is and then as text, because the existing map may be
				// keyed by Integer or String.
				Object id = association.getAttributes().getAttribute(idName);
				AssociationDto<?, ?> old = null;
				if (id != null && existing != null) {
					old = existing.remove(id);
					if (old == null) {
						old = existing.remove(id.toString());
					}
				}
				// The source is always the imported item, whatever getAssociation set.
				association.setFrom(new ReferenceAdapter<TrackerItemDto>(item, null));
				if (old != null) {
					// Reusing the old id turns the save into an update of the existing
					// association.
					association.setId(old.getId());
					if (statistics != null) {
						statistics.numbers("links").addUpdated();
					}
				} else {
					association.setId(null);
					if (statistics != null) {
						statistics.numbers("links").addImported();
					}
				}
				if (project.getAssociations() == null) {
					project.setAssociations(new ArrayList<AssociationDto<?, ?>>());
				}
				// Added to the project for saving, and the same objects are returned.
				project.getAssociations().add(association);
				result.add(association);
			}
		}
		return result;
	}

	/**
	 * Sets the association (field) values from the mapped attributes of the remote link.
	 */
	protected void setAssociationFieldValues(ProjectConfiguration project, C tracker, AssociationDto<TrackerItemDto, TrackerItemDto> association, ArtifactDto attributes,
			JsonNode link, Map<Object, TrackerLayoutLabelDto> attribs, R remote, ImporterSupport importer) {
		if (association == null || attributes == null || link == null || attribs == null) {
			return;
		}
		JsonNode linkAttributes = link.get("attributes");
		for (Map.Entry<Object, TrackerLayoutLabelDto> attrib : attribs.entrySet()) {
			TrackerLayoutLabelDto field = attrib.getValue();
			String key = String.valueOf(attrib.getKey());
			// Top-level keys of the link take precedence over keys in its attributes object.
			JsonNode value = link.has(key) ? link.get(key) : linkAttributes != null ? linkAttributes.get(key) : null;
			if (field == null || value == null || value.isNull()) {
				continue;
			}
			Integer fieldId = field.getId();
			if (SpecTypeExportModel.SPEC_DESCRIPTION.getId().equals(fieldId)) {
				attributes.setDescription(getWikiText(value, remote));
				// "W" marks the description as wiki text.
				attributes.setDescriptionFormat("W");
			} else if (SpecTypeExportModel.ASSOC_PROPAGATION.getId().equals(fieldId)) {
				association.setPropagatingSuspects(value.asBoolean());
			} else if (SpecTypeExportModel.ASSOC_SUSPECTED.getId().equals(fieldId)) {
				association.setSuspected(value.asBoolean());
			} else if (SpecTypeExportModel.SPEC_DELETED.getId().equals(fieldId)) {
				// true gives deleted level 1, false gives 0.
				attributes.setDeletedLevel(value.asBoolean() ? 1 : 0);
			} else if (SpecTypeExportModel.SPEC_CREATED_AT.getId().equals(fieldId)) {
				attributes.setCreatedAt(getDate(value, remote));
			} else if (SpecTypeExportModel.SPEC_MODIFIED_AT.getId().equals(fieldId)) {
				attributes.setLastModifiedAt(getDate(value, remote));
			} else if (SpecTypeExportModel.SPEC_CREATED_BY.getId().equals(fieldId)) {
				// No statistics are passed, so users found here are not counted.
				attributes.setOwner(resolveUser(tracker, value, remote, importer, null));
			} else if (SpecTypeExportModel.SPEC_MODIFIED_BY.getId().equals(fieldId)) {
				attributes.setLastModifiedBy(resolveUser(tracker, value, remote, importer, null));
			} else if (field.getName() != null) {
				// Other fields are stored as attributes named after the field. Conversion errors
				// store null.
				attributes.setAttribute(field.getName(), importFieldValue(project, tracker, null, field, value, remote, importer, null, null));
			}
		}
	}

	/*
	 * Export of local changes
	 */

	/**
	 * @return the items of the exporting trackers that were not exported yet (no remote id in the field with the name)
	 */
	protected List<TrackerItemDto> getItemsToExport(Collection<C> trackers, String remoteIdName) {
		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
		if (trackers != null) {
			for (C tracker : trackers) {
				// Only exporting configurations with a stored tracker are read.
				if (tracker != null && tracker.isExport() && tracker.getTracker() != null && tracker.getTracker().getId() != null) {
					TrackerLayoutLabelDto idField = tracker.getFieldByName(remoteIdName);
					List<TrackerItemDto> items = trackerItemDao.findByTracker(tracker.getTracker().getId());
					// A tracker without the id field exports nothing.
					if (items != null && idField != null) {
						for (TrackerItemDto item : items) {
							// Deleted items and items that already have a remote id are not
							// exported.
							if (!item.isDeleted() && getRemoteId(item, idField) == null) {
								result.add(item);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Exports the local changes of the already exported items of the trackers, that were not updated by this import, and records their
	 * synchronized revision.
	 */
	protected void exportLocalChanges(ProjectConfiguration project, Map<Integer, C> trackers, C worklogTracker, Integer syncRevisionField,
			Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> itemRevisions, R remote, ImporterSupport importer, ImportStatistics statistics,
			TrackerItemFieldHandler resolver) {
		if (trackers == null || trackers.isEmpty() || itemRevisions == null || itemRevisions.isEmpty()) {
			return;
		}
		List<IdentifiableFieldValueDto> foreignKeys = new ArrayList<IdentifiableFieldValueDto>();
		for (Integer itemId : itemRevisions.keySet()) {
			TrackerItemDto item = resolver.getEntityCache().getTrackerItem(itemId);
			C tracker = (item != null && item.getTracker() != null ? trackers.get(item.getTracker().getId()) : null);
			if (tracker == null || !tracker.isExport()) {
				continue;
			}
			Integer remoteId = getRemoteId(item, tracker.getMappedField("id"));
			// Skips items never exported and items with a reference recorded for their remote id
			// in this run.
			if (remoteId == null || importer.getTrackerItemReference(remoteId) != null) {
				continue;
			}
			Map<Integer, List<IdentifiableFieldValueDto>> changes = getLocalChanges(tracker, item, worklogTracker, true, itemRevisions, resolver);
			if (changes.size() > 0) {
				// Only exported fields count, since exportedOnly is true.
				updateRemoteIssue(project, tracker, item, null, changes, worklogTracker, remoteId, remote, importer, statistics, resolver, foreignKeys);
			}
			// The synced revision is recorded even when nothing changed. The item version must not
			// be null.
			foreignKeys.add(new IdentifiableFieldValueDto(item, syncRevisionField, item.getVersion().toString(), null));
		}
		if (foreignKeys.size() > 0) {
			// All the revisions are written in one call.
			trackerItemHistoryDao.setCustomFieldValues(foreignKeys);
		}
	}

	/** Adds the remote updates of the field changes to the remote updates, under the key of the remote field. */
	protected void addRemoteFieldUpdates(ProjectConfiguration project, C tracker, TrackerItemDto item, TrackerLayoutLabelDto field, List<IdentifiableFieldValueDto> changes,
			TrackerLayoutLabelDto remoteField, Map<String, Object> remoteUpdates, R remote, ImporterSupport importer, TrackerItemFieldHandler resolver) {
		// Fields without an attribute key in the remote mapping are not sent.
		Object key = tracker.getAttributeKey(remoteField);
		if (key != null && changes != null) {
			Object value = resolver.getItemFieldValue(null, item, tracker, field);
			// The current value is sent. The changes only decide whether it is sent.
			remoteUpdates.put(key.toString(), exportFieldValue(project, tracker, item, field, value, remote, remoteField, importer, resolver));
		}
	}

	/**
	 * Exports the updates of an item to its remote counterpart: the status field, comment/attachment and work log updates are passed apart from the
	 * field updates.
	 * @return whether the remote item was updated
	 */
	protected boolean updateRemoteIssue(ProjectConfiguration project, C tracker, TrackerItemDto item, TrackerItemDto target, Map<Integer, List<IdentifiableFieldValueDto>> updates,
			C worklog, Integer remoteId, R remote, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver,
			List<IdentifiableFieldValueDto> foreignKeys) {
		Map<String, Object> fieldUpdates = new LinkedHashMap<String, Object>();
		List<IdentifiableFieldValueDto> attachmentUpdates = new ArrayList<IdentifiableFieldValueDto>();
		List<IdentifiableFieldValueDto> workItemUpdates = new ArrayList<IdentifiableFieldValueDto>();
		if (updates != null) {
			for (Map.Entry<Integer, List<IdentifiableFieldValueDto>> update : new ArrayList<Map.Entry<Integer, List<IdentifiableFieldValueDto>>>(updates.entrySet())) {
				Integer fieldId = update.getKey();
				if (TrackerSyncConfigurationDto.ATTACHMENTS.getId().equals(fieldId) || TrackerSyncConfigurationDto.COMMENTS.getId().equals(fieldId)) {
					attachmentUpdates.addAll(update.getValue());
				} else if (TrackerSyncConfigurationDto.WORKLOG.getId().equals(fieldId)) {
					workItemUpdates.addAll(update.getValue());
				} else if (TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId)) {
					// For status, the local status field itself is put under "status", not an
					// exported value.
					fieldUpdates.put("status", tracker.getField(fieldId));
				} else {
					// Other fields are sent only when they have an export mapping.
					TrackerLayoutLabelDto remoteField = tracker.getExportField(fieldId);
					TrackerLayoutLabelDto field = tracker.getField(fieldId);
					if (remoteField != null && field != null) {
						addRemoteFieldUpdates(project, tracker, item, field, update.getValue(), remoteField, fieldUpdates, remote, importer, resolver);
					}
				}
			}
		}
		return updateRemoteIssue(project, tracker, item, target, updates, remoteId, fieldUpdates, attachmentUpdates, worklog, workItemUpdates, remote, importer, statistics,
				resolver, foreignKeys);
	}

	/**
	 * Sends the updates to the remote item. The default is a remote system that takes no updates: nothing is sent.
	 * @return whether the remote item was updated
	 */
	protected boolean updateRemoteIssue(ProjectConfiguration project, C tracker, TrackerItemDto item, TrackerItemDto target, Map<Integer, List<IdentifiableFieldValueDto>> updates,
			Integer remoteId, Map<String, Object> fieldUpdates, List<IdentifiableFieldValueDto> attachmentUpdates, C worklog, List<IdentifiableFieldValueDto> workItemUpdates,
			R remote, ImporterSupport importer, ImportStatistics statistics, TrackerItemFieldHandler resolver, List<IdentifiableFieldValueDto> foreignKeys) {
		// Default: logged at info level, nothing is sent, and false is returned.
		logger.info(getRemoteName() + " takes no updates: " + item + " not exported");
		return false;
	}

	/** Clears the synchronization fields (remote ids and revisions) of the items, so they are no longer linked to remote items. */
	protected void clearSynchronizationFields(TrackerDto tracker, List<TrackerItemDto> items) {
		if (items != null && items.size() > 0) {
			List<IdentifiableFieldValueDto> cleared = new ArrayList<IdentifiableFieldValueDto>();
			for (TrackerItemDto item : items) {
				// The cast selects the static overload, which drops the remote id of this run.
				setRemoteId(item, (Integer) null);
				for (NamedDto field : getSynchronizationFields()) {
					// A null value with no operation clears each synchronization field.
					cleared.add(new IdentifiableFieldValueDto(item, field.getId(), null, null));
				}
			}
			trackerItemHistoryDao.setCustomFieldValues(cleared);
		}
	}

}
