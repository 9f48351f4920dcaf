package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.transaction.TransactionStatus;

/**
 * The implementation of the EntityReferenceDao.
 */
public class EntityReferenceDaoImpl extends AbstractDao implements EntityReferenceDao {

	private static EntityReferenceDao instance = new EntityReferenceDaoImpl();

	public static EntityReferenceDao getInstance() {
		return instance;
	}

	@Override
	public List<EntityReferenceDto<?, ?>> findAll() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<EntityReferenceDto<?, ?>> findAll(UserDto user) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Creates a collection of entity references.
	 *
	 * @param sqlMap usually a transaction bound SqlMapExecutor.
	 * @param references a collection of entity references.
	 * @throws java.sql.SQLException on SQL error.
	 */
	public void create(SqlMapClient sqlMap, Collection<? extends EntityReferenceDto<?, ?>> references)
			throws SQLException {
		// Writes the references as batched inserts; the meaning of the two numeric arguments to
		// batch is defined in AbstractDao, not here.
		batch(sqlMap, 1, 200, "createEntityReferences", references);
	}

	/**
	 * Replaces all references of the given fields from origin: deletes the existing ones, then
	 * inserts the given ones, in one transaction.
	 */
	public <T extends ReferableDto> void setEntityReferences(final ReferenceDto<T> origin,
			final Collection<?> fields, final Collection<? extends EntityReferenceDto<? super T, ?>> references) {
		final List<Integer> fieldIds = PersistenceUtils.grabIds(fields);
		// Without a typed, identified origin and at least one field ID there is nothing to scope
		// the delete to, so the call does nothing rather than deleting too broadly.
		if (origin == null || origin.getTypeId() == null
				|| origin.getId() == null || fieldIds == null || fieldIds.size() <= 0) {
			return;
		}
		doInTransaction(new TransactionCallback<ReferenceDto<T>>() {
			@Override
			public ReferenceDto<T> doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus)
					throws Exception {
				Map<String, Object> parameters = new HashMap<String, Object>(4);
				parameters.put("fromTypeId", origin.getTypeId());
				parameters.put("fromId", origin.getId());
				parameters.put("fieldIds", fieldIds);
				// The delete runs before the inserts so that the new set replaces the old one
				// instead of adding to it; passing an empty or null references collection
				// therefore just clears the fields.
				sqlMap.delete("deleteEntityReferencesBySource", parameters);

				if (references != null && references.size() > 0) {
					for (EntityReferenceDto<? super T, ?> reference : references) {
						// Each reference is mutated in place so its source is the origin, whatever
						// it held before.
						reference.setFrom(origin);
						// The URL is trimmed and cut to at most 255 characters, e.g. a 300
						// character URL keeps its first 255; a null URL stays null.
						reference.setUrl(StringUtils.substring(StringUtils.trim(reference.getUrl()), 0, 255));
					}
					EntityReferenceDaoImpl.this.create(sqlMap, references);
				}
				return origin;
			}
		});
	}

	/**
	 * Retrieves a collection of entity references which the specified (from) tracker item refers to.
	 *
	 * @param from reference to the tracker item, sets the parameter "fromId" and "fromTypeId" for the sql statement.
	 * @param fields the fields whose references are retrieved.
	 * @return the found entity references.
	 */
	public List<EntityReferenceDto<?, ?>> findBySource(ReferenceDto<?> from, Collection<?> fields) {
		// Returns an empty, immutable list when the source is incomplete, so callers never get
		// null.
		List<EntityReferenceDto<?, ?>> found = Collections.emptyList();
		if (from != null && from.getTypeId() != null && from.getId() != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("fromTypeId", from.getTypeId());
			parameters.put("fromId", from.getId());

			// Field IDs may be null or empty here, unlike in setEntityReferences; how that filters
			// is left to the SQL statement.
			parameters.put("fieldIds", PersistenceUtils.grabIds(fields));
			found = findList("findEntityReferencesBySource", parameters);
		}
		return found;
	}

	/**
	 * Retrieves a collection of entity references which refer to the specified (target) item.
	 *
	 * @param to reference to the target, sets the parameter "toId" and "toTypeId" for the sql statement.
	 * @param fields the fields whose references are retrieved.
	 * @return the found entity references.
	 */
	public List<EntityReferenceDto<?, ?>> findByTarget(ReferenceDto<?> to, Collection<?> fields) {
		// Returns an empty, immutable list when the target is incomplete, so callers never get
		// null.
		List<EntityReferenceDto<?, ?>> found = Collections.emptyList();
		if (to != null && to.getTypeId() != null && to.getId() != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("toTypeId", to.getTypeId());
			parameters.put("toId", to.getId());

			// Field IDs may be null or empty here; how that filters is left to the SQL statement.
			parameters.put("fieldIds", PersistenceUtils.grabIds(fields));
			found = findList("findEntityReferencesByTarget", parameters);
		}
		return found;
	}
}
