/*
 * Stores and loads inboxes, which are artifacts whose own row sits beside a generic artifact
 * record. Writes go through the artifact DAO first and then the inbox SQL map statements, inside
 * one transaction callback. Every lookup builds a small parameter map for the single "findInbox"
 * query and passes it through findInboxes, which swaps owner and last-modifier references for
 * cached user objects. Making an inbox the default demotes the previous default in the same
 * callback. The class is used as a shared singleton through getInstance.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class InboxDaoImpl extends AbstractDao implements InboxDao {

	private static final Logger log = Logger.getLogger(InboxDaoImpl.class);

	private static final String FIND_INBOX = "findInbox";

	/**
	 * Handles the generic artifact part of each inbox, and create, update and delete all call it
	 * next to the inbox statements.
	 */
	private ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

	private static final InboxDaoImpl instance = new InboxDaoImpl();

	public static InboxDao getInstance() {
		return instance;
	}

	@Override
	public void create(final InboxDto inbox) {
		if (inbox == null) {
			return;
		}
		// artifact type of inboxes
		inbox.setTypeId(3);

		// The artifact record is written before the inbox row, and both run in the same callback
		// so they share one transaction.
		doInTransaction(new TransactionCallback<InboxDto>() {

			public InboxDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				artifactDao.create(inbox);
				sqlMap.insert("createInbox", inbox);
				return inbox;
			}
		});

	}


	@Override
	public void update(final InboxDto inbox) {
		if (inbox == null) {
			return;
		}

		if (inbox.getId() == null) {
			throw new IllegalArgumentException("Id musn't be empty");
		}
		// artifact type of inboxes
		inbox.setTypeId(3);

		this.doInTransaction(new TransactionCallback<InboxDto>() {
			public InboxDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				String sqlId = "updateInbox";
				// Only an inbox being saved as default triggers the demotion step, so updating a
				// non-default inbox leaves the current default untouched.
				if (inbox.isDefaultInbox()) {
					InboxDto previousDefaultInbox = findDefault();
					// The id check keeps an inbox from demoting itself. Saving inbox 9 as default
					// while inbox 7 is the stored default disables 7, but re-saving 9 as default
					// changes nothing else.
					if (previousDefaultInbox != null && !previousDefaultInbox.getId().equals(inbox.getId())) {
						log.debug("Disabling previous default inbox:" + previousDefaultInbox);
						previousDefaultInbox.setDefaultInbox(false);
						previousDefaultInbox.setEnabled(false);
						// The demoted inbox is written only through the inbox statement, and its
						// artifact record is not updated here.
						sqlMap.update(sqlId, previousDefaultInbox);
					}
					// A default inbox is saved without a target reference.
					inbox.setReference(null);
				}

				artifactDao.update(inbox);
				sqlMap.update(sqlId, inbox);
				return inbox;
			}
		});
	}


	@Override
	public void delete(Integer inboxId) {

		this.delete(PersistenceUtils.createSingleItemList(inboxId));
	}


	@Override
	public void delete(Collection<?> inboxIds) {
		// The result of deleting the artifact records becomes the batch input for the inbox delete
		// statement.
		batch(3, "deleteInbox", artifactDao.delete(inboxIds));
	}


	@Override
	public List<InboxDto> findAll() {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("defaultInbox", Boolean.FALSE);
		return findInboxes(parameters);
	}


	@Override
	public List<InboxDto> findAllEnabled() {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("onlyEnabled", Boolean.TRUE);
		return findInboxes(parameters);
	}


    /**
     * Returns the inbox which belongs to the specified forumId, or null if there is none
     */
	@Override
	public InboxDto findByForumId(Integer forumId) {
		return findByTarget(new ReferenceDto<>(EntityCache.FORUM_TYPE, forumId));
	}

    @Override
    public InboxDto findById(Integer inboxId) {
        // Reuses the collection lookup with a one-element list and returns its first hit, or null
        // when nothing matches.
        List<InboxDto> result = findById( PersistenceUtils.createSingleItemList( inboxId ) );
        if ( result != null && !result.isEmpty() ) {
            return result.get( 0 );
        }
        return null;
    }

    @Override
    public List<InboxDto> findById(Collection<?> inboxIds) {
        // grabIds turns the input into ids, and null or empty input returns an empty list without
        // querying.
        inboxIds = PersistenceUtils.grabIds( inboxIds );
        if ( inboxIds == null || inboxIds.isEmpty() ) {
            return Collections.emptyList();
        }

        Map<String,Object> parameters = new HashMap<String,Object>(2);
        parameters.put("inboxId", inboxIds);

        return findInboxes(parameters);
    }

	@Override
	protected org.apache.log4j.Logger getLogger() {
		return log;
	}


	@Override
	public InboxDto findDefault() {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("defaultInbox", Boolean.TRUE);
		List<InboxDto> foundInboxes = findInboxes(parameters);
		if (foundInboxes != null && foundInboxes.size() > 0) {
			return foundInboxes.get(0);
		}
		return null;
	}


	@Override
	public List<InboxDto> findAllUnused() {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("unused", Boolean.TRUE);
		return findInboxes(parameters);
	}

	@Override
	public List<InboxDto> findAllWithTargetType(int targetTypeId) {
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		// A reference with a null id serves as a filter on target type alone.
		parameters.put("reference", new ReferenceDto<ReferableDto>(targetTypeId, null));
		return findInboxes(parameters);
	}


	@Override
	public InboxDto findByTarget(ReferenceDto<? extends ReferableDto> reference) {
		// Only a reference with both type and id set is queried, and anything else yields null.
		// With several matches the first one wins.
		if (reference != null && reference.getTypeId() != null && reference.getId() != null) {
            Map<String, Object> parameters = new HashMap<String, Object>(2);
            parameters.put("reference", reference);
            List<InboxDto> foundInboxes = findInboxes(parameters);
            if (foundInboxes != null && foundInboxes.size() > 0) {
                return foundInboxes.get(0);
            }
		}
		return null;
	}


	@SuppressWarnings("unchecked")
	protected List<InboxDto> findInboxes(Map parameters) {
		List<InboxDto> inboxes = findList(FIND_INBOX, parameters);
		if (inboxes != null && inboxes.size() > 0) {
			// Entries are enriched in place, and an owner or modifier with no cached user keeps
			// the reference it was loaded with.
			EntityCache cache = EntityCache.getInstance(null);
	 		cache.resolveHolderRefs(inboxes, false);
			for (InboxDto inbox : inboxes) {
				UserDto user = cache.getUser(inbox.getOwner());
				if (user != null) {
					inbox.setOwner(user);
				}
				user = cache.getUser(inbox.getLastModifiedBy());
				if (user != null) {
					inbox.setLastModifiedBy(user);
				}
			}
		}
		return inboxes;
	}

}
