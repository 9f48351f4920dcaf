/*
 * After a workflow transition, copies role-based staff from the project named in the item's
 * "Project" field onto the item itself as access permissions. The field is resolved through the
 * tracker's basic layout. The method then loads the users per role of that project and of the
 * project containing the item, and keeps only users who hold the same role in both. The resulting
 * role/user pairs are written with ArtifactDao.setAccessPermissions. Errors inside the try block
 * are logged, not rethrown.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class StaffFromTargetProject extends DefaultWorkflowListener {

	private static final Logger log = Logger.getLogger(StaffFromTargetProject.class);
	
	private @Autowired ProjectDao projectDao;
	private @Autowired ArtifactDao artifactDao;
	
	@Override
	protected Logger getLogger() {
		return log;
	}

	@Override
	public void afterTransition(BaseEvent<WorkflowTransitionDto, TrackerItemDto, ActionData> event, WorkflowTransitionDto transition, TrackerItemDto trackerItem) {				
		super.afterTransition(event, transition, trackerItem);

		try {
			// Retrieve the value of the "Project" field in the tracker item
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(event.getUser());
			TrackerLayoutDto layout = resolver.getBasicLayout(trackerItem.getTracker().getId());
			// When the tracker has no field named "Project", nothing is done.
			TrackerLayoutLabelDto projRefFld = layout.getFieldByName("Project");
			
			if (projRefFld != null) {
				ProjectDto project = null;
				// The field value may be a single project or a list of references; only the first
				// list element is used, and only when it is a ProjectDto.
				Object projRef = projRefFld.getValue(trackerItem);
				
				if (projRef instanceof ProjectDto) {
					project = (ProjectDto)projRef;
				} else if (projRef instanceof List) {
					List<?> refList = (List<?>)projRef;
					if (refList.size() > 0 && refList.get(0) instanceof ProjectDto) {
						project = (ProjectDto)refList.get(0);
					}
				}
				
				if (project != null) {
					// Find the user members per role of the target Project
					List<AccessPermissionDto> roleStaff = new ArrayList<AccessPermissionDto>();
					
					Map<Integer, Set<ReferenceDto<?>>> roleMembers = projectDao.getProjectMembers(project.getId(), null, new ReferenceDto<>(EntityCache.USER_TYPE, null));
					if (roleMembers != null && roleMembers.size() > 0) {
						// Looked up with the same role ids as the keys of roleMembers, but holds
						// plain user ids for the item's own project, so the two maps can be
						// matched role by role.
						Map<Integer, Set<Integer>> projMembers = projectDao.getUsersPerRole(trackerItem.getProject().getId(), null);
						if (projMembers != null && projMembers.size() > 0) {
							for (Map.Entry<Integer, Set<ReferenceDto<?>>> check : roleMembers.entrySet()) {
								Set<Integer> users = projMembers.get(check.getKey());										
								Set<ReferenceDto<?>> members = check.getValue();
								
								// Intersect role members of the target Project and the containing Project
								if (users != null && users.size() > 0 && members != null && members.size() > 0) {
									for (ReferenceDto<?> member : members) {
										// Example: if role 3 has users 5 and 7 in the referenced
										// project and users 7 and 9 in the item's project, only a
										// permission for role 3 and user 7 is added.
										if (member != null && EntityCache.USER_TYPE.equals(member.getTypeId()) && users.contains(member.getId())) {
											roleStaff.add(new AccessPermissionDto(check.getKey(), member.getId(), 0));
										}
									}
								}
							}
						}
					}
					
					// Reached whenever a project was resolved, so an empty list is passed when no
					// user shares a role in both projects.
					artifactDao.setAccessPermissions(trackerItem.getTracker().getId(), trackerItem.getId(), roleStaff);
				}				
			}															
		} catch (Throwable t) {
			getLogger().error("afterTransition(" + transition + ", " + trackerItem + ") failed", t);
		}
	}
	
}
