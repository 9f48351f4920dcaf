package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumThreadsStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Data access object for the posts of forums.
 */
public interface ForumPostDao extends BaseDao<ForumPostDto>, ReferableDao<ForumPostDto> {

	void create(ForumPostDto forumPost);

	void deleteByThreadId(Integer forumThreadId);

	void delete(Integer forumPostId);

	void update(ForumPostDto forumPost);

	List<ForumPostDto> findAllByThread(UserDto user, Integer threadId);

	List<ForumPostDto> findAllByForum(UserDto user, Integer forumId);

	List<ForumPostDto> findRecentPosted(UserDto user, Collection<?> forumIds, Collection<?> forumTypeIds, int limit);

	List<ForumPostDto> findNotIndexed(boolean onlyNotIndexed);

	void setIndexed(List<?> ids, boolean indexed);

	void setAllUnIndexed();

	ForumPostDto findByForumIdAndSubject(Integer forumId, String subject);

	List<ForumThreadsStatsDto> findThreadsStatsBy(Collection<?> threadIds);

	List<ForumPostDto> findBy(UserDto user, Integer forumId, Collection<?> threadIds, boolean onlySubmittedByUser, boolean onlyWatchedThreads, boolean onlyThreads, String orderBy, int page, int pageSize);

	Integer findCountByProjectId(Integer projectId);

	int findCountBy(UserDto user, Integer forumId, Collection<?> threadIds, boolean onlySubmittedByUser, boolean onlyWatchedThreads, boolean onlyThreads);

	void setThreadWatching(UserDto user, Integer forumId, Integer threadId, boolean isWatch);

	void copyAttachmentById(Integer forumPostId, File outputFile) throws IOException;
}
