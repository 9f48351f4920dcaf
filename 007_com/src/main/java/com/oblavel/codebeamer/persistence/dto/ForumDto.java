package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AccessControlledDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.WriteControlledDto;
import java.util.Date;

/**
 * A discussion forum of a project.
 */
public class ForumDto extends DescribeableDto implements ProjectAwareDto, ReferableDto, AccessControlledDto, WriteControlledDto {

	private ProjectDto project;
	private ForumTypeDto type;
	private String keyName;
	/**
	 * Boolean so that "not set" (null) stays apart from false.
	 */
	private Boolean visible;
	private String inboxEmail;
	private UserDto createdBy;
	private Date createdAt;
	/**
	 * Both flags only hold what was set; nothing here works them out from the project or type.
	 */
	private boolean readable;
	private boolean writable;

	public ForumDto() {
	}

	@Override
	public ProjectDto getProject() {
		return project;
	}

	public void setProject(ProjectDto project) {
		this.project = project;
	}

	public ForumTypeDto getType() {
		return type;
	}

	public void setType(ForumTypeDto type) {
		this.type = type;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public String getInboxEmail() {
		return inboxEmail;
	}

	public void setInboxEmail(String inboxEmail) {
		this.inboxEmail = inboxEmail;
	}

	public UserDto getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UserDto createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	@Override
	public boolean isReadable() {
		return readable;
	}

	@Override
	public void setReadable(boolean readable) {
		this.readable = readable;
	}

	@Override
	public boolean isWritable() {
		return writable;
	}

	@Override
	public void setWritable(boolean writable) {
		this.writable = writable;
	}
	@Override
	public String getShortDescription() {
		// The forum name serves as its short description.
		return getName();
	}

	@Override
	public String getUrlLink() {
		// Built from the id alone; a forum without an id gives "forum_id=null".
		return "/proj/forum/browseForum.do?forum_id=" + getId();
	}

	@Override
	public String getInterwikiLink() {
		// Same id as the URL link; a null id gives "[FORUM:null]".
		return "[FORUM:" + getId() + "]";
	}

	@Override
	public String getIconUrl() {
		return "/images/entity/forum.gif";
	}
}
