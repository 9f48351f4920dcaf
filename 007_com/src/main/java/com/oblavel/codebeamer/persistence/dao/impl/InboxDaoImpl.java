/*
 * Stores and looks up mail inbox artifacts, passing most persistence to a shared artifact DAO,
 * which receives this object as an extension when setArtifactDao is called. That call must come
 * before create, update, delete or any find, since they all use the artifactDao field. Inbox
 * settings travel as a flat attribute map: addAttributes writes them, bind reads them back from
 * JSON, and needsNewRevision names the ones that changed. A single default inbox is tracked in
 * defaultInboxId: makeDefault disables every other default, the remove and delete hooks reset the
 * cached id, and findDefault queries again when needed. The last access time is kept in an access
 * log that setLastAccess rewrites and getLastAccess reads.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactAccessLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyInboxDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class InboxDaoImpl extends AbstractReferableDaoImpl<InboxDto> implements InboxDao, ArtifactDao.Extension<InboxDto> {

	private static final Logger log = Logger.getLogger(InboxDaoImpl.class);

	/**
	 * Eagerly built singleton; the constructor is protected, so callers outside subclasses and the
	 * package reach it through getInstance.
	 */
	private static final InboxDaoImpl instance = new InboxDaoImpl();

	/**
	 * Each key is used by addAttributes to write a setting, by bind to read it, and by
	 * needsNewRevision to report it as changed, so all three stay consistent.
	 */
	public static final String EMAIL = "email";
	public static final String SERVER = "server";
	public static final String ACCOUNT = "account";
	public static final String PASSWD = "passwd";
	public static final String PROTOCOL = "protocol";
	public static final String SECURE = "secure";
	public static final String DELETE_READ = "delete";

	public static final String ALLOWED = "allowed";
	public static final String EXTRA = "extra";
	public static final String DFLT_UID = "default_user_id";

	private ArtifactDaoImpl artifactDao;
	/**
	 * Three states: null means unknown and findDefault must query; a positive value is the cached
	 * default id; a negative value records that there is no default inbox.
	 */
	private Integer defaultInboxId;

	protected InboxDaoImpl() {
		// The read-only class given here is the one createCacheEntry wraps cached inboxes in.
		super(EntityCache.ARTIFACT_TYPE, InboxDto.class, ReadOnlyInboxDto.class);
	}

	public static InboxDao getInstance() {
		return instance;
	}

	@Override
	public int getArtifactType() {
		return 3;
	}

	@Override
	public ArtifactDao.Extension<? super InboxDto> getSuperExtension() {
		return null;
	}

	/**
	 * Registering makes this object receive the artifact DAO's extension callbacks for inboxes;
	 * passing null only clears the field.
	 */
	public void setArtifactDao(ArtifactDaoImpl artifactDao) {
		this.artifactDao = artifactDao;
		if (artifactDao != null) {
			artifactDao.registerExtension(this);
		}
	}

	@Override
	@Deprecated
	public void addAttributes(InboxDto inbox, Map<String, Object> attributes) {
		// String settings are trimmed, and a blank or null value removes the key instead of
		// storing an empty string, so an older value already in the map does not survive. For
		// example, an email of "  " trims to null and EMAIL is removed.
		if (inbox != null && attributes != null) {
			String email = StringUtils.trimToNull(inbox.getEmail());
			if (email != null) {
				attributes.put(EMAIL, email);
			} else {
				attributes.remove(EMAIL);
			}
			String server = StringUtils.trimToNull(inbox.getServer());
			if (server != null) {
				attributes.put(SERVER, server);
			} else {
				attributes.remove(SERVER);
			}
			String account = StringUtils.trimToNull(inbox.getAccount());
			if (account != null) {
				attributes.put(ACCOUNT, account);
			} else {
				attributes.remove(ACCOUNT);
			}
			String passwd = StringUtils.trimToNull(inbox.getPasswd());
			if (passwd != null) {
				attributes.put(PASSWD, passwd);
			} else {
				attributes.remove(PASSWD);
			}
			String protocol = StringUtils.trimToNull(inbox.getProtocol());
			if (protocol != null) {
				attributes.put(PROTOCOL, protocol);
			} else {
				attributes.remove(PROTOCOL);
			}
            // Flags are stored only when true; false removes the key, which bind reads back as
            // false.
            if (inbox.isUseSsl()) {
				attributes.put(SECURE, Boolean.TRUE);
			} else {
				attributes.remove(SECURE);
			}
            if (inbox.isDeleteFromServer()) {
				attributes.put(DELETE_READ, Boolean.TRUE);
			} else {
				attributes.remove(DELETE_READ);
			}
            String allowed = StringUtils.trimToNull(inbox.getAllowedEmails());
            if (allowed != null) {
				attributes.put(ALLOWED, allowed);
			} else {
				attributes.remove(ALLOWED);
			}
            String extra = StringUtils.trimToNull(inbox.getExtraAllowedEmails());
            if (extra != null) {
				attributes.put(EXTRA, extra);
			} else {
				attributes.remove(EXTRA);
			}
            // The default user id is stored as an Integer, not trimmed text, so bind expects an
            // int node for it.
            Integer defaultUserId = inbox.getDefaultUserId();
        	if (defaultUserId != null) {
				attributes.put(DFLT_UID, defaultUserId);
			} else {
				attributes.remove(DFLT_UID);
			}
		}
	}

	@Override
	@Deprecated
	public void bind(InboxDto inbox, ObjectNode attributes) {
		if (inbox != null && attributes != null) {
			// Each key is removed from the node as it is read, so afterwards the node no longer
			// holds any inbox setting. A text setting whose node is missing or not textual leaves
			// the DTO field unchanged.
			JsonNode email = attributes.remove(EMAIL);
	        if (email != null && email.isTextual()) {
	        	inbox.setEmail(StringUtils.trimToNull(email.asText()));
	        }
			JsonNode server = attributes.remove(SERVER);
	        if (server != null && server.isTextual()) {
	        	inbox.setServer(StringUtils.trimToNull(server.asText()));
	        }
			JsonNode account = attributes.remove(ACCOUNT);
	        if (account != null && account.isTextual()) {
	        	inbox.setAccount(StringUtils.trimToNull(account.asText()));
	        }
			JsonNode passwd = attributes.remove(PASSWD);
	        if (passwd != null && passwd.isTextual()) {
	        	inbox.setPasswd(StringUtils.trimToNull(passwd.asText()));
	        }
			JsonNode protocol = attributes.remove(PROTOCOL);
	        if (protocol != null && protocol.isTextual()) {
	        	inbox.setProtocol(StringUtils.trimToNull(protocol.asText()));
	        }
			JsonNode secure = attributes.remove(SECURE);
	        // Unlike the text fields, a missing or non-boolean flag resets the field to false,
	        // which mirrors addAttributes dropping false flags.
	        if (secure != null && secure.isBoolean()) {
	        	inbox.setUseSsl(secure.asBoolean());
	        } else {
	        	inbox.setUseSsl(false);
	        }
			JsonNode delete = attributes.remove(DELETE_READ);
	        if (delete != null && delete.isBoolean()) {
	        	inbox.setDeleteFromServer(delete.asBoolean());
	        } else {
	        	inbox.setDeleteFromServer(false);
	        }
	        JsonNode allowed = attributes.remove(ALLOWED);
	        if (allowed != null && allowed.isTextual()) {
	        	inbox.setAllowedEmails(StringUtils.trimToNull(allowed.asText()));
	        }
	        JsonNode extra = attributes.remove(EXTRA);
	        if (extra != null && extra.isTextual()) {
	        	inbox.setExtraAllowedEmails(StringUtils.trimToNull(extra.asText()));
	        }
	        JsonNode defaultUserId = attributes.remove(DFLT_UID);
	        // Only an int node is accepted; a textual number such as "5" is ignored and the
	        // current value stays.
	        if (defaultUserId != null && defaultUserId.isInt()) {
	        	inbox.setDefaultUserId(defaultUserId.asInt());
	        }
		}
	}

	@Override
	@Deprecated
	public void prepare(InboxDto inbox, BinaryStreamDto content, boolean existing) {
		// The default inbox is detached from parent and project first, so the tracker check below
		// never rejects it.
		if (inbox.isDefaultInbox()) {
			inbox.setParent(null);
			inbox.setProject(null);
		}
		// A parent without an id is not checked.
		ArtifactDto parent = inbox.getParent();
		// 16 is the tracker artifact type
		if (parent != null && parent.getId() != null && !parent.isA(16)) {
			throw new IllegalArgumentException("An inbox can only by child or (assigned to) a tracker");
		}
	}

    @Override
    public void create(InboxDto inbox) {
    	// The inbox type id is set before delegating, so the generic artifact create stores the
    	// record as an inbox.
    	inbox.setTypeId(Integer.valueOf(com.oblavel.codebeamer.remoting.ArtifactType.INBOX));
    	artifactDao.create(inbox);
    }

    @Override
    @Deprecated
	public void create(TransactionStatus transaction, InboxDto inbox, BinaryStreamDto content) throws Exception {
    	// The create hook only handles the default flag; content is not used.
    	makeDefault(transaction, inbox);
	}

	/**
	 * Ensures at most one default inbox. If this inbox is the default, every other default is
	 * cloned, stamped with this inbox's modification time and user, and saved as neither default
	 * nor enabled; then this id is cached. Example: inbox 4 is default and inbox 9 is saved as
	 * default, so 4 is updated to default=false, enabled=false and defaultInboxId becomes 9. A
	 * non-default inbox changes nothing.
	 */
	protected void makeDefault(TransactionStatus transaction, InboxDto inbox) throws Exception {
		if (inbox.isDefaultInbox()) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("defaultInbox", Boolean.TRUE);
			params.put("excludeId", inbox.getId());
			List<InboxDto> found = this.findInboxes(params);
			if (found != null && found.size() > 0) {
				for (InboxDto obsolete : found) {
					// Second guard beside excludeId, so the inbox being saved is never disabled
					// even if the query returns it.
					if (!IdentifiableDto.equals(obsolete, inbox)) {
						log.debug("Disabling previous default inbox:" + obsolete);
						obsolete = obsolete.clone();
						obsolete.setLastModifiedAt(inbox.getLastModifiedAt());
						obsolete.setLastModifiedBy(inbox.getLastModifiedBy());
						obsolete.setDefaultInbox(false);
						obsolete.setEnabled(false);
						artifactDao.update(obsolete);
					}
				}
			}
			defaultInboxId = inbox.getId();
		}
	}

    @Override
    @Deprecated
	public void copy(TransactionStatus transaction, VersionReferenceDto<? extends InboxDto> source, InboxDto target) throws Exception {
		// A copied inbox that is marked default takes over the default role like a new one.
		makeDefault(transaction, target);
	}

	@Override
	public void update(InboxDto inbox) {
		// Only delegates; default handling happens in the update hook below, run by the artifact
		// DAO.
		artifactDao.update(inbox);
	}

	@Override
	@Deprecated
	public void removeFromCache(Integer artifactId) {
	}

	@Override
	@Deprecated
	public void needsNewRevision(InboxDto head, InboxDto inbox, List<String> diff) {
		// Adds the key of each setting that differs between the stored head and the new inbox; for
		// example, when only the password changed, diff receives just PASSWD.
		if (NamedDto.compareString(head.getEmail(), inbox.getEmail()) != 0) {
			diff.add(EMAIL);
		}
		if (NamedDto.compareString(head.getServer(), inbox.getServer()) != 0) {
			diff.add(SERVER);
		}
		if (NamedDto.compareString(head.getAccount(), inbox.getAccount()) != 0) {
			diff.add(ACCOUNT);
		}
		if (NamedDto.compareString(head.getPasswd(), inbox.getPasswd()) != 0) {
			diff.add(PASSWD);
		}
		if (NamedDto.compareString(head.getProtocol(), inbox.getProtocol()) != 0) {
			diff.add(PROTOCOL);
		}
        if (head.isUseSsl() != inbox.isUseSsl()) {
        	diff.add(SECURE);
        }
        if (head.isDeleteFromServer() != inbox.isDeleteFromServer()) {
        	diff.add(DELETE_READ);
        }
		if (NamedDto.compareString(head.getAllowedEmails(), inbox.getAllowedEmails()) != 0) {
			diff.add(ALLOWED);
		}
		if (NamedDto.compareString(head.getExtraAllowedEmails(), inbox.getExtraAllowedEmails()) != 0) {
			diff.add(EXTRA);
		}
		if (IdentifiableDto.compareInteger(head.getDefaultUserId(), inbox.getDefaultUserId()) != 0) {
			diff.add(DFLT_UID);
		}
	}

	@Override
	@Deprecated
	public void update(TransactionStatus transaction, InboxDto head, InboxDto lastRev, BinaryStreamDto content) throws Exception {
		// The new revision, not the head, decides whether the inbox becomes the default.
		makeDefault(transaction, lastRev);
	}

	@Override
	@Deprecated
	public void remove(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
		// Removing the default inbox resets the cache to null, so the next findDefault queries
		// again.
		if (defaultInboxId != null && defaultInboxId.intValue() > 0) {
			if (objectIds != null && objectIds.contains(defaultInboxId)) {
				defaultInboxId = null;
			}
		}
	}

	@Override
	@Deprecated
	public void restore(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
	}

	@Override
	public void delete(UserDto user, Integer artifactId) {
		artifactDao.delete(user, artifactId);
	}

	@Override
	public void delete(UserDto user, Collection<?> inboxes) {
		artifactDao.delete(user, inboxes);
	}

	@Override
	@Deprecated
	public void delete(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
		// Deleting the default inbox sets the cache to -1, so findDefault returns null without
		// querying until a default is saved again.
		if (defaultInboxId != null && defaultInboxId.intValue() > 0) {
			if (objectIds != null && objectIds.contains(defaultInboxId)) {
				defaultInboxId = -1;
			}
		}
	}

	@Override
	@Deprecated
	public List<AccessPermissionDto> prepareAccessPermissions(Integer projectId, List<AccessPermissionDto> permissions, Set<Integer> roleIds) {
		// Inboxes add no permissions of their own; the list is returned unchanged.
		return permissions;
	}

	@Override
	@Deprecated
	public void getAccessPermissions(Set<Integer> roleIds, Map<Integer, Map<Integer, List<AccessPermissionDto>>> result) {
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<InboxDto> inboxes) {
		// The raw cast lets the inbox collection be passed where artifacts are expected.
		artifactDao.preparePermissionCheck(cache, (Collection)inboxes);
	}

	@Override
	public InboxDto checkPermissions(EntityCache cache, InboxDto inbox) {
		// Read and write access are granted only to system administrators; without a user or an id
		// the inbox flags are left as they are.
		if (cache != null && cache.getUser() != null && inbox != null && inbox.getId() != null) {
			inbox.setReadable(cache.isSystemAdmin());
			inbox.setWritable(cache.isSystemAdmin());
		}
		// With a user in the cache, a deleted inbox yields null unless the IgnoreDeletedFlag
		// option is set for artifacts; a null inbox stays null.
		return inbox == null ? null : cache != null && cache.getUser() != null && inbox.isDeleted() && !cache.hasOption(EntityCache.ARTIFACT_TYPE, EntityCache.Option.IgnoreDeletedFlag) ? null : inbox;
	}

	@Override
	public InboxDto createCacheEntry(EntityCache cache, InboxDto inbox) {
		// References are replaced by the cache's instances only when the cache has them, then the
		// inbox is wrapped read-only; with a null cache the inbox is returned unwrapped.
		if (cache != null && inbox != null) {
			ProjectDto project = cache.getProject(inbox.getProject());
			if (project != null) {
				inbox.setProject(project);
			}
			ArtifactDto parent = cache.getArtifact(inbox.getParent());
			if (parent != null) {
				inbox.setParent(parent);
			}
			UserDto owner = cache.getUser(inbox.getOwner());
			if (owner != null) {
				inbox.setOwner(owner);
			}
			UserDto modifier = cache.getUser(inbox.getLastModifiedBy());
			if (modifier != null) {
				inbox.setLastModifiedBy(modifier);
			}
			inbox = new ReadOnlyInboxDto(inbox);
		}
		return inbox;
	}

	@Override
	protected List<InboxDto> findListByIds(UserDto user, Collection<Integer> fieldIds) {
		// Lookups by id go through findById and the artifact DAO instead; this returns an empty
		// list.
		log.warn("findListByIds() should not be called");
		return Collections.emptyList();
	}

	@Override
	public InboxDto findById(UserDto user, Integer optionId) {
		ArtifactDto found = artifactDao.findById(user, optionId);
		// An artifact of another type gives null, as a missing one does.
		return found instanceof InboxDto ? (InboxDto)found : null;
	}

	@Override
	public List<InboxDto> findById(UserDto user, Collection<?> objIds) {
		// Artifacts that are not inboxes are dropped, so the result can be shorter than objIds;
		// with nothing found the shared empty list is returned.
		List<InboxDto> result = Collections.emptyList();
		List<ArtifactDto> found = artifactDao.findById(user, objIds);
		if (found != null && found.size() > 0) {
			result = new ArrayList<InboxDto>(found.size());
			for (ArtifactDto artifact : found) {
				if (artifact instanceof InboxDto) {
					result.add((InboxDto)artifact);
				}
			}
		}
		return result;
	}

	@Override
	public List<InboxDto> findAll() {
		// No filter parameters are set.
		Map<String, Object> params = new HashMap<String, Object>(2);
		return findInboxes(params);
	}

	@Override
	public List<InboxDto> findAllEnabled() {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyEnabled", Boolean.TRUE);
		return findInboxes(params);
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

	@Override
	public InboxDto findDefault() {
		InboxDto defaultInbox = null;
		// Lookup order: a negative cached id returns null at once; a positive one is loaded by id;
		// if that gives nothing, or nothing was cached, the default flag is queried. The first
		// match is cached, and no match caches -1.
		if (defaultInboxId != null) {
			// a negative id marks that there is no default inbox
			if (defaultInboxId.intValue() < 0) {
				return defaultInbox;
			}
			defaultInbox = this.findById(defaultInboxId);
		}
		if (defaultInbox == null) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("defaultInbox", Boolean.TRUE);
			List<InboxDto> found = this.findInboxes(params);
			if (found != null && found.size() > 0) {
				defaultInbox = found.get(0);
				defaultInboxId = defaultInbox.getId();
			} else {
				defaultInboxId = -1;
			}
		}
		return defaultInbox;
	}

	@Override
	public List<InboxDto> findAllUnused() {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("unused", Boolean.TRUE);
		return findInboxes(params);
	}

	@Override
	public InboxDto findByTracker(TrackerDto tracker) {
		if (tracker != null && tracker.getId() != null) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("parentId", tracker.getId());
			List<InboxDto> found = this.findInboxes(params);
			if (found != null && found.size() > 0) {
				return found.get(0);
			}
		}
		return null;
	}

	protected List<InboxDto> findInboxes(Map<String, Object> parameters) {
		// Attributes are bound before caching, and the list returned by the cache put replaces the
		// query result.
		List<InboxDto> found = this.findList("findInbox", parameters);
		if (found != null && found.size() > 0) {
			artifactDao.bindAttributes(found);
			found = EntityCache.getInstance(null).put(EntityCache.ARTIFACT_TYPE, found);
		}
		return found;
	}

	@Override
	public void setLastAccess(InboxDto inbox) {
		if (inbox != null && inbox.getId() != null) {
			// Deleting the old log entry and inserting the new one run in the same transaction
			// callback.
			this.doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					InboxDaoImpl.this.delete("deleteArtifactAccessLog", inbox.getId());
					InboxDaoImpl.this.create("createArtifactAccessLogEntry", new ArtifactAccessLogEntryDto(inbox, new UserDto(Integer.valueOf(1), "bond"), new Date()));
					return null;
				}
			});
		}
	}

	@Override
	public Date getLastAccess(InboxDto inbox) {
		Date result = null;
		if (inbox != null && inbox.getId() != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("object_id", inbox.getId());
			// Newest first with offset 0 and at most one row, so only the latest entry's date is
			// read; null when there is none.
			parameters.put("sort_order", "DESC");
			List<ArtifactAccessLogEntryDto> entries = this.findList("findArtifactAccessLogEntries", parameters, 0, 1);
			if (entries != null && entries.size() > 0) {
				result = entries.get(0).getDate();
			}
		}
		return result;
	}

}
