/*
 * The links from one entity to others are kept here, each with a URL, and can be looked up by
 * source or by target through named mapped statements of the base DAO. One shared instance is
 * handed out by getInstance. setEntityReferences replaces the whole reference set of a source: it
 * deletes every existing reference of that source and then inserts the given list as a batch. A
 * null or empty list therefore just removes them all. URLs are trimmed and shortened to 255
 * characters before they are inserted. The findAll variants are not supported and throw.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class EntityReferenceDaoImpl extends AbstractDao implements EntityReferenceDao {

	private static final Logger log = Logger.getLogger(EntityReferenceDaoImpl.class);
	private static EntityReferenceDao instance = new EntityReferenceDaoImpl();

	public EntityReferenceDaoImpl() {
	}

	public static EntityReferenceDao getInstance() {
		return instance;
	}

	@Override
	public List<EntityReferenceDto> findAll() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<EntityReferenceDto> findAll(UserDto user) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setEntityReferences(Integer fromTypeId, Integer fromId, List<EntityReferenceDto> entityReferences) {

		SqlMapClient sqlMap = getSqlMapInstance();

		try {
			// The delete runs inside this transaction, which is committed only after every step up
			// to commitTransaction has succeeded.
			sqlMap.startTransaction();

			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("fromTypeId", fromTypeId);
			parameters.put("fromId", fromId);
			// The old references are removed first, so the call replaces the source's references
			// instead of adding to them.
			sqlMap.delete("deleteEntityReferencesBySource", parameters);

			if (entityReferences != null && !entityReferences.isEmpty()) {
				for (EntityReferenceDto reference : entityReferences) {
					// Trim comes before the cut, so surrounding spaces do not use up length. For
					// example, a URL of 300 characters after trimming keeps its first 255. A null
					// URL stays null.
					reference.setUrl(StringUtils.substring(StringUtils.trim(reference.getUrl()), 0, 255));
				}

				batch(1, "createEntityReferences", entityReferences);
			}

			sqlMap.commitTransaction();
		} catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			// SQL failures are logged and rethrown unchecked as PersistenceException.
			throw new PersistenceException(ex);
		} finally {
			try {
				// This runs on both success and failure. An error while ending the transaction is
				// only logged, so it cannot replace an exception already being thrown.
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * Return outgoing references
	 *
	 * @param fromTypeId the source entity type
	 * @param fromId the source entity id
	 * @return the references from the given entity
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<EntityReferenceDto> findBySource(Integer fromTypeId, Integer fromId) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("fromTypeId", fromTypeId);
		parameters.put("fromId", fromId);
		return super.findList("findEntityReferencesBySource", parameters);
	}

	/**
	 * Return incoming references
	 *
	 * @param toTypeId the target entity type
	 * @param toId the target entity id
	 * @return the references to the given entity
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<EntityReferenceDto> findByTarget(Integer toTypeId, Integer toId) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("toTypeId", toTypeId);
		parameters.put("toId", toId);
		return super.findList("findEntityReferencesByTarget", parameters);
	}
}
