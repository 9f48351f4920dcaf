/*
 * Data-access contract for BranchDto records that inherits the BaseDao, ReferableDao and
 * tracker-typed EntityPermissionHandler contracts and adds one lookup by tracker ids.
 */
package com.oblavel.codebeamer.persistence.dao;

import com.oblavel.codebeamer.persistence.dao.impl.EntityPermissionHandler;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

public interface BranchDao extends BaseDao<BranchDto>, ReferableDao<BranchDto>, EntityPermissionHandler<TrackerDto> {

	List<BranchDto> findByTrackers(UserDto user, List<Integer> trackerIds);

}
