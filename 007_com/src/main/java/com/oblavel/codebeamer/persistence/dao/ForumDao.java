package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumNotificationDto;
import com.oblavel.codebeamer.persistence.dto.ForumStatsDto;
import com.oblavel.codebeamer.persistence.dto.ForumTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Data access object for the forums of projects.
 */
public interface ForumDao extends BaseDao<ForumDto>, ReferableDao<ForumDto> {

	void create(ForumDto forum);

	void delete(Integer forumId);

	void update(ForumDto forum);

	ForumDto findByThreadId(Integer threadId);

	List<ForumDto> findByProjectId(Integer projectId);

	List<ForumDto> findByProjectIds(Collection<?> projectIds);

	ForumDto findByNameAndProjectId(String name, Integer projectId);

	List<ForumTypeDto> findAllTypes();

	List<ForumDto> findSubscribedForumsByUserId(UserDto user, Integer userId, Collection<?> projects);

	List<ForumDto> findSubscribedForumsByIds(UserDto user, Collection<?> forumIds);

	void deleteNotificationConfigByProjectIdAndUsersNotIn(Integer projectId, Collection<?> userIds);

	List<ForumStatsDto> getItemStats(UserDto user, Collection<?> forumIds, Collection<?> restrictedForumIds);

	int setNotificationConfig(Collection<ForumNotificationDto> notifications);

	int deleteNotificationConfigs(Collection<ForumNotificationDto> notifications);

	Map<Integer, List<ForumNotificationDto>> findForumNotifications(Collection<?> forums, Collection<?> users, Collection<?> roles);

	List<ForumNotificationDto> findNotificationConfig(Integer forumId, boolean onlySubscribed, Collection<?> userIds);

	List<ForumNotificationDto> findNotificationRoleConfig(Integer forumId, Collection<?> roleIds);

	List<ForumNotificationDto> findNotificationConfig(Integer forumId);
}
