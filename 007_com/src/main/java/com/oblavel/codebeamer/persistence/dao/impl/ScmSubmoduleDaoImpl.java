/*
 * Stores and reads submodule links between a super repository and a sub repository. create
 * replaces, in one transaction, all links of the super repositories named in its input: it deletes
 * their rows and then batch-inserts the new list. Every read goes through findByParameter, which
 * runs the findScmSubmodule query and then resolveRepositoryDtos. That step swaps the repository
 * references for full ScmRepositoryDto objects taken from the user's EntityCache.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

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
	 * Singleton; the private constructor allows no other instances.
	 */
	private static final ScmSubmoduleDao instance = new ScmSubmoduleDaoImpl();
	
	private ScmSubmoduleDaoImpl() {
		
	}
	
	public static ScmSubmoduleDao getInstance() {
		return instance;
	}
	
	@Override
	public void create(final List<ScmSubmoduleDto> submodules) {
		// A null or empty list does nothing, so no existing links are deleted.
		if (submodules != null && submodules.size() > 0) {
			final Set<Integer> superRepoIds = new HashSet<Integer>(submodules.size());
			for (ScmSubmoduleDto sm : submodules) {
				// Entries without a super repository id add nothing to the delete set but are
				// still passed to the insert. If no entry has one, an IllegalArgumentException is
				// thrown before any write.
				if (sm != null && sm.getSuperRepository() != null && sm.getSuperRepository().getId() != null) {
					superRepoIds.add(sm.getSuperRepository().getId());
				}
			}
			if (superRepoIds.isEmpty()) {
				throw new IllegalArgumentException("No super repository is available");
			}
			
			doInTransaction(new TransactionCallback<Void>() {
				@Override
		        public Void doInTransaction(TransactionStatus transaction) throws Exception {
					// The delete must come first; run after the insert, it would also remove the
					// rows just inserted for those super repositories.
					batch(transaction, 3, superRepoIds.size(), "deleteScmSubmodules", superRepoIds);
					
					batch(transaction, 1, submodules.size(), "createScmSubmodule", submodules);
					
					return null;
		        }
			});
		}
	}

	/**
	 * Returns clones, leaving the query's objects unchanged. It drops null entries and any link
	 * where either repository is not found in the cache. For example, three rows where one sub
	 * repository is missing give two results. It returns an empty list when no repository ids are
	 * present.
	 */
	protected List<ScmSubmoduleDto> resolveRepositoryDtos(UserDto user, List<ScmSubmoduleDto> submodules) {
		List<ScmSubmoduleDto> result = Collections.emptyList();

		// resolve referenced super/sub repositories
		if (submodules != null && submodules.size() > 0) {	
			Set<Integer> repoIds = new HashSet<Integer>(submodules.size() + 2);
			for (ScmSubmoduleDto subm : submodules) {
				if (subm != null) {
					if (subm.getSuperRepository() != null && subm.getSuperRepository().getId() != null) {
						repoIds.add(subm.getSuperRepository().getId());
					}
					if (subm.getSubRepository() != null && subm.getSubRepository().getId() != null) {
						repoIds.add(subm.getSubRepository().getId());
					}
				}
			}
			
			if (repoIds.size() > 0) {
				EntityCache cache = EntityCache.getInstance(user);
				// Loading all referenced repositories in one call lets the lookups below be served
				// from the cache.
				cache.load(EntityCache.REPOSITORY_TYPE, repoIds);
				result = new ArrayList<ScmSubmoduleDto>(submodules.size());
				for (ScmSubmoduleDto subm : submodules) {
					if (subm != null) {
						ScmRepositoryDto superRepo = cache.getRepository(subm.getSuperRepository());
						ScmRepositoryDto subRepo = cache.getRepository(subm.getSubRepository());
						if (superRepo != null && subRepo != null) {
							subm = subm.clone();
							subm.setSuperRepository(superRepo);
							subm.setSubRepository(subRepo);
							result.add(subm);
						}
					}
				}
			}
		}

		return result;
	}
	
	@Override
	public List<ScmSubmoduleDto> findBySuperRepository(UserDto user, Integer repositoryId) {
		// A null id returns an empty list without running a query.
		if (repositoryId == null) {
			return Collections.emptyList();
		}
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("superRepositoryIds", PersistenceUtils.createSingleItemList(repositoryId));
		
		return findByParameter(user, params);
	}

	@Override
	public List<ScmSubmoduleDto> findBySubRepository(UserDto user, Integer repositoryId) {
		if (repositoryId == null) {
			return Collections.emptyList();
		}
		
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("subRepositoryIds", PersistenceUtils.createSingleItemList(repositoryId));

		return findByParameter(user, params);
	}
	
	@Override
	public List<ScmSubmoduleDto> findAll() {
		return null;	// TODO: what should we return here?
	}
	
	@Override
	public List<ScmSubmoduleDto> findAll(UserDto user) {
		// An empty map adds no filter key, so the query is not limited to any repository.
		Map<String, Object> params = new HashMap<String, Object>(2);
		return findByParameter(user, params);
	}
	
	protected List<ScmSubmoduleDto> findByParameter(UserDto user, Map<String, Object> params) {
		List<ScmSubmoduleDto> result = findList("findScmSubmodule", params);
		result = resolveRepositoryDtos(user, result);

		return result;
	}
}
