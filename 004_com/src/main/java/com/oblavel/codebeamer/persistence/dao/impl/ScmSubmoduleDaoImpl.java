/*
 * Persists and reads SCM submodule links, each joining a super repository to a sub repository.
 * create replaces all stored links of the super repositories named in a batch: inside one
 * transaction callback it first deletes the links for those super-repository ids, then inserts the
 * given list. Every finder fills a parameter map for the "findScmSubmodule" query and sends the
 * rows through resolveRepositoryDtos. That method loads all referenced repositories into the
 * user's EntityCache and keeps only the submodules whose super and sub repositories both resolve.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ScmSubmoduleDao;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ScmSubmoduleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.TransactionStatus;

public class ScmSubmoduleDaoImpl extends AbstractDao implements ScmSubmoduleDao {

	/**
	 * Shared singleton returned by getInstance; the class keeps no per-call state, so one instance
	 * serves all callers.
	 */
	private static final ScmSubmoduleDao instance = new ScmSubmoduleDaoImpl();

	public static ScmSubmoduleDao getInstance() {
		return instance;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.ScmSubmoduleDao#create(java.util.List)
	 */
	@Override
	public void create(final List<ScmSubmoduleDto> submodules) {
		// A null or empty list is a no-op, so no transaction is opened.
		if (submodules == null || submodules.size() <= 0) {
			return;
		}

		// Distinct super-repository ids to clear. Entries without a super repository id add
		// nothing here, but they are still passed to the insert batch below.
		final Set<Integer> superRepoIds = new HashSet<Integer>(submodules.size());
		for (ScmSubmoduleDto sm : submodules) {
			if (sm != null && sm.getSuperRepository() != null && sm.getSuperRepository().getId() != null) {
				superRepoIds.add(sm.getSuperRepository().getId());
			}
		}

		// Fails before any database work when no entry names a super repository with an id, so a
		// batch can't insert links without first clearing old ones.
		if (superRepoIds.isEmpty()) {
			throw new IllegalArgumentException("No super repository is available");
		}

		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				// The delete must run before the insert; in the other order the delete would also
				// remove the rows just inserted.
				batch(sqlMap, 3, superRepoIds.size(), "deleteScmSubmodules", superRepoIds);
				batch(sqlMap, 1, submodules.size(), "createScmSubmodule", submodules);
				return null;
			}

		});
	}

	/**
	 * Returns fresh copies whose repository fields are the cached repository objects. Null entries
	 * are dropped, and so are entries whose super or sub repository the cache can't resolve: with
	 * three rows where one points at an unresolvable repository, two come back. Null, empty or
	 * id-less input gives an empty immutable list.
	 */
	protected List<ScmSubmoduleDto> resolveRepositoryDtos(UserDto user, List<ScmSubmoduleDto> submodules) {
		List<ScmSubmoduleDto> result = Collections.emptyList();
		if (submodules == null || submodules.size() <= 0) {
			return result;
		}
		// Super and sub ids share one set so a single cache load covers both ends of every link.
		Set<Integer> repoIds = new HashSet<Integer>(submodules.size() + 2);
		for (ScmSubmoduleDto subm : submodules) {
			if (subm == null) {
				continue;
			}
			if (subm.getSuperRepository() != null && subm.getSuperRepository().getId() != null) {
				repoIds.add(subm.getSuperRepository().getId());
			}
			if (subm.getSubRepository() != null && subm.getSubRepository().getId() != null) {
				repoIds.add(subm.getSubRepository().getId());
			}
		}
		if (repoIds.size() > 0) {
			// One bulk load before the per-row lookups, so the loop below only reads from the
			// cache.
			EntityCache cache = EntityCache.getInstance(user);
			cache.load(EntityCache.REPOSITORY_TYPE, repoIds);
			result = new ArrayList<ScmSubmoduleDto>(submodules.size());
			for (ScmSubmoduleDto subm : submodules) {
				if (subm == null) {
					continue;
				}
				ScmRepositoryDto superRepo = cache.getRepository(subm.getSuperRepository());
				ScmRepositoryDto subRepo = cache.getRepository(subm.getSubRepository());
				if (superRepo != null && subRepo != null) {
					// The repositories are set on a clone, not on the object the query returned.
					subm = subm.clone();
					subm.setSuperRepository(superRepo);
					subm.setSubRepository(subRepo);
					result.add(subm);
				}
			}
		}
		return result;
	}

	@Override
	public List<ScmSubmoduleDto> findBySuperRepository(UserDto user, Integer repositoryId) {
		// A null id returns an empty list without running the query.
		if (repositoryId == null) {
			return Collections.emptyList();
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
	    // The query receives the id as a one-element list under the key superRepositoryIds.
	    params.put("superRepositoryIds", PersistenceUtils.createSingleItemList(repositoryId));
	    return findByParameter(user, params);
	}

	@Override
	public List<ScmSubmoduleDto> findBySubRepository(UserDto user, Integer repositoryId) {
		if (repositoryId == null) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(4);
	    // Same as findBySuperRepository, but the filter key is subRepositoryIds.
	    params.put("subRepositoryIds", PersistenceUtils.createSingleItemList(repositoryId));
	    return findByParameter(user, params);
	}

	@Override
	public List<ScmSubmoduleDto> findAll() {
		return null;
	}

	@Override
	public List<ScmSubmoduleDto> findAll(UserDto user) {
		// An empty parameter map sets no filter, so every row is read; rows with unresolvable
		// repositories are still dropped.
		Map<String, Object> params = new HashMap<String, Object>(2);
		List<ScmSubmoduleDto> result = findByParameter(user, params);
		return result;
	}

	/**
	 * Shared path for all finders: query first, then repository resolution and filtering.
	 */
	protected List<ScmSubmoduleDto> findByParameter(UserDto user, Map<String, Object> params) {
		List<ScmSubmoduleDto> result = findList("findScmSubmodule", params);
		result = resolveRepositoryDtos(user, result);
		return result;
	}
}
