/*
 * Creates, updates, deletes and reads source directories through named statements. Reads replace
 * each directory's repository reference with the repository from the user's EntityCache; a
 * directory whose repository can't be resolved is not returned. delete removes the directory rows
 * and then their source files in one transaction callback. When any files were deleted, it evicts
 * every cached source entry from the current thread's SessionCache.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.SourceDirectoryDao;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.SourceDirectoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class SourceDirectoryDaoImpl extends AbstractDao implements SourceDirectoryDao {

	private static final Logger logger = Logger.getLogger(SourceFileDaoImpl.class);
	/**
	 * Shared singleton returned by getInstance.
	 */
	private static SourceDirectoryDao instance = new SourceDirectoryDaoImpl();
	
	public static SourceDirectoryDao getInstance() {
		return instance;
	}
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.SourceDirectoryDao#create(com.oblavel.codebeamer.persistence.dto.SourceDirectoryDto)
	 */
	@Override
	public void create(SourceDirectoryDto sourceDir) {
		create("createSourceDirectory", sourceDir);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.SourceDirectoryDao#update(com.oblavel.codebeamer.persistence.dto.SourceDirectoryDto)
	 */
	@Override
	public void update(SourceDirectoryDto sourceDir) {
		update("updateSourceDirectory", sourceDir);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.SourceDirectoryDao#delete(java.util.Collection)
	 */
	@Override
	public void delete(Collection<?> dirs) {
		// Ids are taken from the given collection by PersistenceUtils.grabIds; a null or empty id
		// list means no transaction and no cache eviction.
		final List<Integer> dirIds = PersistenceUtils.grabIds(dirs);

		if (dirIds != null && dirIds.size() > 0) {
			int deletedFileCount = doInTransaction(new TransactionCallback<Integer>() {

				@Override
				public Integer doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus)
						throws Exception {
					// Directory rows go first. The second batch's return value is used as the
					// number of deleted source files.
					batch(sqlMap, 3, dirIds.size(), "deleteSourceDirectory", dirIds);
					return (Integer) batch(sqlMap, 3, dirIds.size(), "deleteDirectorySourceFiles", dirIds);
				}

			});
			// Only the count of deleted files is known here, not their ids, so the whole source
			// type is dropped from the cache rather than single entries.
			if (deletedFileCount > 0) {
				SessionCache cache = SessionCache.getInstance();
				// With no SessionCache bound to this thread there is nothing to evict.
				if (cache != null) {
					cache.removeAll(EntityCache.SOURCE_TYPE);
				}
			}
		}
	}

	@Override
	public void delete(Integer id) {
		// Wraps the single id in a one-element list and goes through the bulk delete.
		delete(PersistenceUtils.createSingleItemList(id));
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.SourceDirectoryDao#findById(java.lang.Integer)
	 */
	@Override
	public SourceDirectoryDto findById(Integer dirId) {
		// Looks up the directory with a null user.
		return findById(null, dirId);
	}

	@Override
	public SourceDirectoryDto findById(UserDto user, Integer dirId) {
		SourceDirectoryDto result = null;
		// Yields null for a null id or a missing row. A directory that has a repository reference
		// is returned only if the cache resolves that repository, and then with the resolved
		// object; one without a reference is returned unchanged.
		if (dirId != null && (result = (SourceDirectoryDto) findObject("findSourceDirectory", dirId)) != null && result.getRepository() != null) {
			ScmRepositoryDto repository = null;
			if ((repository = EntityCache.getInstance(user).getRepository(result.getRepository())) == null) {
				result = null;
			} else {
				result.setRepository(repository);
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.SourceDirectoryDao#findByRepository(java.lang.Integer)
	 */
	@Override
	public List<SourceDirectoryDto> findByRepository(Integer repositoryId) {
		return findByRepository(null, repositoryId);
	}

	@Override
	public List<SourceDirectoryDto> findByRepository(UserDto user, Integer repositoryId) {
		List<SourceDirectoryDto> result = Collections.emptyList();
		ScmRepositoryDto repository = null;
		// The repository is checked first. When it can't be resolved the query is skipped and the
		// result is an empty immutable list; otherwise every directory gets the same repository
		// instance.
		if ((repository = EntityCache.getInstance(user).getRepository(repositoryId)) != null) {
			result = findListById("findRepositorySourceDirs", repositoryId);
			if (result != null && result.size() > 0) {
				for (SourceDirectoryDto dir : result) {
					dir.setRepository(repository);
				}
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.SourceDirectoryDao#findAll()
	 */
	@Override
	public List<SourceDirectoryDto> findAll() {
		// Both findAll variants refuse to run instead of loading every directory.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<SourceDirectoryDto> findAll(UserDto user) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
