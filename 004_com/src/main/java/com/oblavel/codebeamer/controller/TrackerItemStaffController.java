/*
 * Handles a request that replaces who staffs a tracker item, per project role. It loads the item
 * for the current user, checks access on the item's staff field, then in one transaction clears or
 * creates the item's group and stores new group-user-role rows built from "role-<id>" request
 * fields. It finally redirects to the item's staff tab. All collaborators arrive through the
 * setters, which must be called before handleRequest runs.
 */
package com.oblavel.codebeamer.controller;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.transaction.TransactionStatus;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class TrackerItemStaffController implements Controller {

	private RoleDao roleDao;
	private GroupDao groupDao;
	private GroupUserRoleDao groupUserRoleDao;
	private TrackerItemManager trackerItemManager;
	private TransactionSupport transactionSupport;

	public void setRoleDao(final RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	public void setGroupDao(final GroupDao groupDao) {
		this.groupDao = groupDao;
	}

	public void setGroupUserRoleDao(final GroupUserRoleDao groupUserRoleDao) {
		this.groupUserRoleDao = groupUserRoleDao;
	}

	public void setTrackerItemManager(final TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setTransactionSupport(final TransactionSupport transactionSupport) {
		this.transactionSupport = transactionSupport;
	}

	@Override
	public ModelAndView handleRequest(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// A missing task_id yields null here, while a non-numeric value makes NumberUtils throw.
		final Integer taskId = NumberUtils.createInteger(request.getParameter("task_id"));
		final TrackerItemDto task = trackerItemManager.findById(user, taskId);

		if (task != null) {
			final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			final TrackerLayoutDto layout = resolver.getItemLayout(task);

			// When this check fails, nothing is changed, but the request still falls through to
			// the same redirect below.
			if (resolver.hasAccess(task, layout, layout.getField(TrackerItemFieldHandler.STAFF_LABEL_ID), 2)) {
				transactionSupport.doInTransaction(new TransactionCallback<List<GroupUserRoleDto>>() {
					@Override
					public List<GroupUserRoleDto> doInTransaction(final SqlMapClient sqlMap, final TransactionStatus transactionStatus) throws Exception {
						final List<GroupUserRoleDto> usersAndRoles = new ArrayList<GroupUserRoleDto>();

						final ReferenceHandlerSupport referenceHandler = new ReferenceHandlerSupport();
						// Parses the submitted reference fields once, so each role in the loop
						// below can read its own entry from the resulting map.
						referenceHandler.processRequest(request);

						GroupDto group = groupDao.findByTypeAndObjectId(EntityCache.TRACKER_ITEM_TYPE, task.getId());

						// An existing group has all its user-role rows deleted, so the submitted
						// set replaces the old staff rather than adding to it. Without a group,
						// one is created and tied to the item and its project.
						if (group != null && group.getId() != null) {
							// delete all the previous data
							groupUserRoleDao.delete(group.getId(), null, null);
						} else {
							groupDao.create(group = new GroupDto(null, EntityCache.TRACKER_ITEM_TYPE, task.getId(), task.getProject().getId()));
						}

						final List<RoleDto> roles = roleDao.findByProjectId(task.getProject().getId());
						for (final RoleDto role : roles) {
							// For a role with id 7, this reads the request field "role-7". A blank
							// value leaves that role with no members after the delete above.
							final String memberIds = (String) referenceHandler.getFieldReferenceData().get("role-" + role.getId());
							if (StringUtils.isNotBlank(memberIds)) {
								final List<NamedDto> memberList = resolver.resolveFieldValues(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, memberIds);

								for (final NamedDto member : memberList) {
									// Only resolved users become role members, and any other kind
									// of resolved value is dropped.
									if (member instanceof UserDto) {
										usersAndRoles.add(new GroupUserRoleDto(group, (UserDto) member, role));
									}
								}
							}
						}

						// Runs even when the list is empty, in which case the item ends up with no
						// staff at all.
						groupUserRoleDao.create(group.getId(), usersAndRoles);

						return usersAndRoles;
					}
				});
			}

			return new ModelAndView("redirect:" + task.getUrlLink() + "?orgDitchnetTabPaneId=task-details-staff");
		}

		// Returning null means no view is rendered when the item is not found for this user.
		return null;
	}
}
