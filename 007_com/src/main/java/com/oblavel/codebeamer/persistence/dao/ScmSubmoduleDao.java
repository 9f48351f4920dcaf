package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ScmSubmoduleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * Submodule relation data access object.
 *
 */
public interface ScmSubmoduleDao extends BaseDao<ScmSubmoduleDto>
{
	/**
	 * Store list of submodules on the persistence.
	 *
	 * @param submodules the submodule relations to store
	 */
	void create(List<ScmSubmoduleDto> submodules);

	/**
	 * List submodules where the super repository ID is set
	 *
	 * @param superRepositoryId
	 */
	List<ScmSubmoduleDto> findBySuperRepository(UserDto currentUser, Integer superRepositoryId);

	/**
	 * List submodule relations by the submodule list
	 *
	 * @param subRepositoryId
	 */
	List<ScmSubmoduleDto> findBySubRepository(UserDto currentUser, Integer subRepositoryId);

	/**
	 * List all submodules
	 *
	 * @return the list of all submodules
	 */
	@Override
	List<ScmSubmoduleDto> findAll(UserDto currentUser);
}
