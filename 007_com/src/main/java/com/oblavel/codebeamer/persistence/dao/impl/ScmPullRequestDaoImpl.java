package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.List;

/**
 * Looks up pull requests by id for the entityResolver: entity type id 54 is the navigation history's type of a
 * visited pull request (History.add), listed under the Sources menu's Recent Pull Requests.
 */
public class ScmPullRequestDaoImpl extends AbstractReferableDaoImpl<ScmPullRequestDto> {

    private static final ScmPullRequestDaoImpl instance = new ScmPullRequestDaoImpl();

    public static ScmPullRequestDaoImpl getInstance() {
        return instance;
    }

    protected ScmPullRequestDaoImpl() {
        // 54 is the entity type id this DAO answers for, as the class comment describes.
        super(Integer.valueOf(54), ScmPullRequestDto.class);
    }

    @Override
    protected List<ScmPullRequestDto> findListByIds(UserDto user, Collection<Integer> pullRequestIds) {
        // Pull requests are loaded through the tracker item lookup, with the same user, and then
        // cast with ScmPullRequestDto.cast.
        return ScmPullRequestDto.cast(TrackerItemDaoImpl.getInstance().findById(user, pullRequestIds));
    }
}
