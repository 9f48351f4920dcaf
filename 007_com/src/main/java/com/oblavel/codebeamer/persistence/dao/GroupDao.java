package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;

/**
 * Data access object for the groups that hold the roles, members and permissions of projects and other objects.
 */
public interface GroupDao {

	Integer PROJECT_TYPE = Integer.valueOf(2);

	List<GroupDto> findAll();

	List<GroupDto> findAll(UserDto user);

	void create(GroupDto group);

	void update(GroupDto group);

	void deleteByProjectId(Integer projectId);

	void delete(Integer id);

	void deleteByObjectId(Integer typeId, Collection<?> objectIds);

	void delete(Collection<?> ids);

	List<GroupDto> findById(Collection<?> ids);

	GroupDto findById(Integer id);

	GroupDto findByTypeAndObjectId(Integer typeId, Integer objectId);

	List<GroupDto> findByTypeAndObjectId(Integer typeId, Collection<?> objectIds);

	List<GroupDto> findByTypeAndProjectId(Integer typeId, Integer projectId);

	List<GroupDto> findAllByProjectId(Integer projectId);

	GroupDto findByProjectId(Integer projectId);

	List<GroupDto> findByProjectId(Collection<?> projectIds);

	GroupDto findByRoleId(Integer roleId);

	List<GroupDto> findByRoleId(Collection roleIds);

	GroupDto findByRoleId(Integer roleId, Integer typeId);

	List<GroupDto> findByRoleId(Collection<?> roleIds, Integer typeId);

	GroupDto findProjectGroupById(Integer groupId);

	List<GroupDto> findProjectGroupById(Collection groupIds);

	List<GroupDto> findObjectGroups(List<GroupDto> groups);
}
