package com.oblavel.codebeamer.controller.rest.v2.converter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A single bean that exposes every REST v2 converter, so callers need one dependency instead of
 * many.
 */
@Component
public class ConverterStore {

	@Autowired
	private UserGroupConverter userGroupConverter;

	@Autowired
	private RoleConverter roleConverter;
	
	@Autowired
	private AssigneeConverter assigneeConverter;

	/**
	 * The field holding the TrackerItemFieldConverter is named priorityConverter, and its getter
	 * and setter follow that name.
	 */
	@Autowired
	private TrackerItemFieldConverter priorityConverter;

	@Autowired
	private UserConverter userConverter;

	@Autowired
	private ProjectConverter projectConverter;

	@Autowired
	private TrackerConverter trackerConverter;

	@Autowired
	private TrackerItemConverter trackerItemConverter;

	@Autowired
	private AttachmentConverter attachmentConverter;
	
	/**
	 * CommentConverter gets its own dependencies through constructor injection. This store
	 * receives it by field injection.
	 */
	@Autowired
	private CommentConverter commentConverter;

	
	/**
	 * @return the userGroupConverter
	 */
	public UserGroupConverter getUserGroupConverter() {
		return userGroupConverter;
	}

	/**
	 * @param userGroupConverter the userGroupConverter to set
	 */
	public void setUserGroupConverter(UserGroupConverter userGroupConverter) {
		this.userGroupConverter = userGroupConverter;
	}

	/**
	 * @return the roleConverter
	 */
	public RoleConverter getRoleConverter() {
		return roleConverter;
	}

	/**
	 * @param roleConverter the roleConverter to set
	 */
	public void setRoleConverter(RoleConverter roleConverter) {
		this.roleConverter = roleConverter;
	}

	/**
	 * @return the assigneeConverter
	 */
	public AssigneeConverter getAssigneeConverter() {
		return assigneeConverter;
	}

	/**
	 * @param assigneeConverter the assigneeConverter to set
	 */
	public void setAssigneeConverter(AssigneeConverter assigneeConverter) {
		this.assigneeConverter = assigneeConverter;
	}

	/**
	 * @return the priorityConverter
	 */
	public TrackerItemFieldConverter getPriorityConverter() {
		return priorityConverter;
	}

	/**
	 * @param priorityConverter the priorityConverter to set
	 */
	public void setPriorityConverter(TrackerItemFieldConverter priorityConverter) {
		this.priorityConverter = priorityConverter;
	}

	/**
	 * @return the userConverter
	 */
	public UserConverter getUserConverter() {
		return userConverter;
	}

	/**
	 * @param userConverter the userConverter to set
	 */
	public void setUserConverter(UserConverter userConverter) {
		this.userConverter = userConverter;
	}

	/**
	 * @return the projectConverter
	 */
	public ProjectConverter getProjectConverter() {
		return projectConverter;
	}

	/**
	 * @param projectConverter the projectConverter to set
	 */
	public void setProjectConverter(ProjectConverter projectConverter) {
		this.projectConverter = projectConverter;
	}

	/**
	 * @return the trackerConverter
	 */
	public TrackerConverter getTrackerConverter() {
		return trackerConverter;
	}

	/**
	 * @param trackerConverter the trackerConverter to set
	 */
	public void setTrackerConverter(TrackerConverter trackerConverter) {
		this.trackerConverter = trackerConverter;
	}

	/**
	 * @return the trackerItemConverter
	 */
	public TrackerItemConverter getTrackerItemConverter() {
		return trackerItemConverter;
	}

	/**
	 * @param trackerItemConverter the trackerItemConverter to set
	 */
	public void setTrackerItemConverter(TrackerItemConverter trackerItemConverter) {
		this.trackerItemConverter = trackerItemConverter;
	}

	/**
	 * @return the attachmentConverter
	 */
	public AttachmentConverter getAttachmentConverter() {
		return attachmentConverter;
	}

	/**
	 * @param attachmentConverter the attachmentConverter to set
	 */
	public void setAttachmentConverter(AttachmentConverter attachmentConverter) {
		this.attachmentConverter = attachmentConverter;
	}

	/**
	 * @return the commentConverter
	 */
	public CommentConverter getCommentConverter() {
		return commentConverter;
	}

	/**
	 * @param commentConverter the commentConverter to set
	 */
	public void setCommentConverter(CommentConverter commentConverter) {
		this.commentConverter = commentConverter;
	}
	
	
}
