package com.oblavel.codebeamer.scm.provider;

import com.oblavel.codebeamer.persistence.dto.ScmChangeFileDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Extended ScmRepositoryAccessController with SCM repositories maintaining
 * file/directory security.
 *
 */
public interface ScmRepositoryAccessControllerWithDirectoryPermissions extends ScmRepositoryAccessController {
	/**
	 * Returns security permission settings for a path.
	 *
	 * @param repository the SCM repository containing the path
	 * @param path the path to use for lookup (file or directory to inspect)
	 * @param roleIds the roles for which to get the permissions
	 * @return the mapping between role IDs and assigned permissions, never <code>null</code>, can be empty
	 */
	Map<Integer, String> getPermissions(ScmRepositoryDto repository, String path, Collection<?> roleIds);

	/**
	 * Sets roles/path security permissions.
	 *
	 * @param repository the SCM repository containing the path
	 * @param path to set the permission for
	 * @param idPermissions the mapping between role IDs and assigned permissions, can be <code>null</code>
	 * @param recursive <code>true</code> if call is initiated from the top level directory and permissions has to be set for
	 *        all sub directories and subsequent files
	 */
	void setPermissions(ScmRepositoryDto repository, String path, Map<?, String> idPermissions, boolean recursive);


	/**
	 *
	 * @param user the user to get permission for
	 * @param repository the SCM repository containing the path
	 * @param pathToCheck the path to check the user's permission on
	 * @return permission on the path
	 */
	String getUserPermission(UserDto user, ScmRepositoryDto repository, String pathToCheck);

	/**
	 * Returns the changed files in the set that the user may see in the repository, as ruled by
	 * the per-path permissions above.
	 */
	Set<ScmChangeFileDto> filter(UserDto user, ScmRepositoryDto repository, Set<ScmChangeFileDto> scfs);
}
