package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ScmSubmoduleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

/**
 * {@link ScmSubmodule} Data access object.
 */
public interface ScmSubmoduleDao extends BaseDao<ScmSubmoduleDto> {

	/**
	 * Only a list form of create is declared; a single submodule goes in as a one-element list.
	 */
	public void create(List<ScmSubmoduleDto> scmSubmoduleDto);

	/**
	 * A submodule links a super repository to a sub repository, and each side has its own finder.
	 */
	public List<ScmSubmoduleDto> findBySuperRepository(UserDto loggedInUser, Integer superRepositoryId);

	public List<ScmSubmoduleDto> findBySubRepository(UserDto loggedInUser, Integer subRepositoryId);

	/**
	 * Find all Submodule entries in the DB.
	 *
	 * @return a list with all value
	 */
	List<ScmSubmoduleDto> findAll(UserDto loggedInUser);

}
