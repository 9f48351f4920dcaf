/*
 * Declares storage and lookup of SCM pushes: single and batch creation, deletion by id or ids, and
 * reads of pushes or last push dates by project, repository and date range.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dto.ScmPushDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * {@link ScmPush} manipulation.
 */
public interface ScmPushDao extends ReferableDao<ScmPushDto> {

    public void create(ScmPushDto pushDto);

    public void create(Collection<ScmPushDto> pushDtos);

    public void delete(Integer id);

    public void delete(Collection<?> ids);

    /**
     * Project and repository ids are wildcard collections, and fromDate and toDate bound the time
     * window.
     */
    public List<ScmPushDto> findPushs(UserDto loggedInUser, Collection<?> projectIds, Collection<?> repositoryIds, Date fromDate, Date toDate);

    public List<ScmPushDto> findLastPushs(UserDto loggedInUser, Collection<?> repositoryIds);

    /**
     *
     * @param loggedInUser
     *            can be null
     * @param repositoryIds
     *            not null
     */
    public Map<Integer, Date> findLastPushDateByRepository(UserDto loggedInUser, Collection<?> repositoryIds);
}
