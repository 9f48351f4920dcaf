/*
 * Stores inbox records on top of the artifact layer: create, update and delete first call the
 * ArtifactDao for the artifact part and then run the matching inbox statement, all between one
 * startTransaction and commitTransaction on the SqlMapClient. Every finder goes through the single
 * "findInbox" statement, and the parameter map alone decides the filter. Each write forces the
 * type id to 3 before saving. When an update marks an inbox as default, the inbox that findDefault
 * returns is demoted in the same transaction. Callers reach the shared instance through
 * getInstance.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * DAO for handling Inbox specific problems
 * 
 */
public class InboxDaoImpl extends AbstractDao implements InboxDao {

	private static final Logger log = Logger.getLogger(InboxDaoImpl.class);

	/**
	 * Statement id shared by all finders; the keys put into the parameter map (none, onlyEnabled,
	 * forumId, inboxId, defaultInbox, unused) select which rows it returns.
	 */
	private static final String FIND_INBOX = "findInbox";

	private ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

	private static final InboxDaoImpl instance = new InboxDaoImpl();

	public static InboxDao getInstance() {
		return instance;
	}

	/**
	 * A null item is ignored. An SQLException is logged and rethrown as PersistenceException, and
	 * the finally block always ends the transaction, so an uncommitted iBATIS transaction is
	 * rolled back.
	 */
	public void create(InboxDto inboxItem) {
		if (inboxItem == null) {
			return;
		}

		// The timestamp is filled in only when the caller left it empty, so an explicit creation
		// date is kept.
		if (inboxItem.getCreatedAt() == null) {
			inboxItem.setCreatedAt(new Date());
		}
		
		// Any type id set by the caller is overwritten with the fixed value 3.
		inboxItem.setTypeId(new Integer(3));
		
		SqlMapClient sqlMap = getSqlMapInstance();

		try {
			sqlMap.startTransaction();

			// The artifact is written before the inbox row and inside the same startTransaction
			// and commit pair.
			artifactDao.create(inboxItem);

			String sqlId = "createInbox";
			log.info(sqlId + " name: " + inboxItem.getName() + " forum-id: " + inboxItem.getForum());
			sqlMap.insert(sqlId, inboxItem);
			
			sqlMap.commitTransaction();
		} catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			// A failure while ending the transaction is only logged, so it never hides the
			// exception thrown from the try block.
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	public void delete(Integer inboxItemId) {
		delete(PersistenceUtils.createSingleItemList(inboxItemId));
	}

	/**
	 * The ids are normalised by grabIds, and a null or empty result returns before any transaction
	 * starts. Artifact rows are deleted first, then inbox rows through an IN clause on "id" built
	 * by the current database provider.
	 */
	public void delete(List inboxItemIds) {
		inboxItemIds = PersistenceUtils.grabIds(inboxItemIds);
		if (inboxItemIds == null || inboxItemIds.isEmpty()) {
			return;
		}

		SqlMapClient sqlMap = getSqlMapInstance();

		try {
			sqlMap.startTransaction();

			artifactDao.delete(inboxItemIds);
			sqlMap.delete("deleteInbox", DatabaseProviderFactory.getProvider().getInClause("id", inboxItemIds));

			sqlMap.commitTransaction();
		} catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * An empty parameter map applies no filter.
	 */
	public List<InboxDto> findAll() {
		Map params = new HashMap();
		return (List<InboxDto>) super.findList(FIND_INBOX, params);
	}
	
	public List<InboxDto> findAllEnabled() {
		Map params = new HashMap();
		params.put("onlyEnabled", Boolean.TRUE);
		
		return (List<InboxDto>)super.findList(FIND_INBOX, params);
	}

	/**
	 * A null forum id returns null without querying; otherwise findObject expects at most one
	 * matching inbox.
	 */
	public InboxDto findByForumId(Integer forumId) {
		if (forumId == null) {
			return null;
		}

		Map params = new HashMap();
		params.put("forumId", forumId);

		return (InboxDto) super.findObject(FIND_INBOX, params);
	}

	/**
	 * Wraps the id in a one-element list and returns the first match, or null when none is found.
	 */
	public InboxDto findById(Integer inboxItemId) {
		List inboxItemIds = PersistenceUtils.createSingleItemList(inboxItemId);
		List result = findById(inboxItemIds);
		if (result == null || result.isEmpty()) {
			return null;
		}

		return (InboxDto) result.get(0);
	}

	public List<InboxDto> findById(List inboxItemIds) {
		inboxItemIds = PersistenceUtils.grabIds(inboxItemIds);
		if (inboxItemIds == null || inboxItemIds.isEmpty()) {
			// This empty list is immutable, so callers must not add to it.
			return Collections.EMPTY_LIST;
		}

		Map params = new HashMap();
		params.put("inboxId", inboxItemIds);

		return super.findList(FIND_INBOX, params);
	}

	/**
	 * A null item is ignored, but a missing id throws IllegalArgumentException before any
	 * transaction is opened.
	 */
	public void update(InboxDto inboxItem) {
		if (inboxItem == null) {
			return;
		}

		if (inboxItem.getId() == null) {
			throw new IllegalArgumentException("Id musn't be empty");
		}

		inboxItem.setTypeId(new Integer(3));
		
		SqlMapClient sqlMap = getSqlMapInstance();

		try {
			sqlMap.startTransaction();
			
			String sqlId = "updateInbox";
			
			// Example: inbox 7 is the default and inbox 9 is saved as default. Inbox 7 is written
			// back with defaultInbox and enabled both false, and inbox 9 has its forum cleared. If
			// findDefault returns inbox 9 itself, no other inbox is touched.
			if (inboxItem.isDefaultInbox()) {
				InboxDto previousDefaultInbox = findDefault();
				
				if (previousDefaultInbox != null && !previousDefaultInbox.getId().equals(inboxItem.getId())) {
					log.debug("Disabling previous default inbox:"+previousDefaultInbox);
					
					previousDefaultInbox.setDefaultInbox(false);
					previousDefaultInbox.setEnabled(false);
					
					sqlMap.update(sqlId, previousDefaultInbox);
				} 
				
				inboxItem.setForum(null);
			}
			
			// The artifact update comes before the inbox update, so both are committed together
			// with any demotion above.
			artifactDao.update(inboxItem);
			log.info(sqlId + " id: " + inboxItem.getId() + " name: " + inboxItem.getName());
			sqlMap.update(sqlId, inboxItem);

			sqlMap.commitTransaction();
		} catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	@Override
	protected Logger getLogger() {
		return log;
	}

	/**
	 * Expects at most one inbox flagged as default, because findObject returns a single row.
	 */
	public InboxDto findDefault() {
		Map params = new HashMap();
		params.put("defaultInbox", Boolean.TRUE);

		return (InboxDto) super.findObject(FIND_INBOX, params);
	}

	public List<InboxDto> findAllUnused() {
		Map params = new HashMap();
		params.put("unused", Boolean.TRUE);

		return (List<InboxDto>) super.findList(FIND_INBOX, params);
	}
}
