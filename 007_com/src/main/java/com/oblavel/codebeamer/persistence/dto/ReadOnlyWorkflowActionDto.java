/*
 * Makes workflow actions read-only. The constructor gives WorkflowActionDto unmodifiable versions
 * of the source action's attributes, parameters and field updates, and each setter shown throws
 * UnsupportedOperationException. The static unmodifiableList helper turns a collection of actions
 * into an unmodifiable list of read-only actions, dropping null or unnamed entries. clone() goes
 * back to a plain WorkflowActionDto.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReadOnlyWorkflowActionDto extends WorkflowActionDto implements ReadOnlyDto {

	/**
	 * The three collections follow the same rule: a null action or null collection gives null, an
	 * empty one gives a shared immutable empty map or list, and a non-empty one is wrapped. The
	 * attribute map is first copied into a new HashMap, so later changes to the source map do not
	 * show here. The parameter and field-update lists are wrapped without a copy, so
	 * Collections.unmodifiableList gives a live view in which changes to the source lists stay
	 * visible.
	 */
	public ReadOnlyWorkflowActionDto(WorkflowActionDto action) {
		super(action,
				(action != null && action.getAttributes() != null ? (action.getAttributes().isEmpty() ? Collections.<String, Object>emptyMap()
						: Collections.<String, Object>unmodifiableMap(new HashMap<String, Object>(action.getAttributes()))) : null),
				(action != null && action.getParameters() != null ? (action.getParameters().isEmpty() ? Collections.<TrackerLayoutLabelDto>emptyList()
						: Collections.<TrackerLayoutLabelDto>unmodifiableList(action.getParameters())) : null),
				(action != null && action.getFieldUpdates() != null ? (action.getFieldUpdates().isEmpty() ? Collections.<TrackerLayoutLabelDto>emptyList()
						: Collections.<TrackerLayoutLabelDto>unmodifiableList(action.getFieldUpdates())) : null)
				);
	}

	/**
	 * Returns a WorkflowActionDto built by the base copy constructor from this instance, not a
	 * read-only instance, so the copy lacks the throwing overrides below.
	 */
	@Override
	public WorkflowActionDto clone() {
		return new WorkflowActionDto(this);
	}

	/**
	 * Each setter override throws UnsupportedOperationException with the class and method in its
	 * message, so writes fail at the call.
	 */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setId()");
	}
	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setName()");
	}
	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setDescription()");
	}
	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setDescriptionFormat()");
	}
	@Override
	public void setTypeId(Integer typeId) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setTypeId()");
	}
	@Override
	public void setVersion(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setVersion()");
	}
	@Override
	@Deprecated
	public void setHeadRevision(Integer revision) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setHeadRevision()");
	}
	@Override
	@Deprecated
	public void setHeadProjectId(Integer headProjectId) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setHeadProjectId()");
	}
	@Override
	@Deprecated
	public void setHeadParentId(Integer headParentId) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setHeadParentId()");
	}
	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setCreatedAt()");
	}
	@Override
	public void setParent(ArtifactDto parent) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setParent()");
	}
	@Override
	public void setProject(ProjectDto project) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setProject()");
	}
	@Override
	public void setOwner(UserDto owner) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setOwner()");
	}
	@Override
	public void setLastModifiedAt(Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setLastModifiedAt()");
	}
	@Override
	public void setLastModifiedBy(UserDto lastModifiedByUser) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setLastModifiedBy()");
	}
	@Override
	public void setStatus(ArtifactStatusDto status) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setStatus()");
	}
	@Override
	public void setFileSize(Long size) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setFileSize()");
	}
	@Override
	public void setGenericReferenceId(Integer genericReferenceId) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setGenericReferenceId()");
	}
	@Override
	public void setComment(String comment) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setComment()");
	}
	@Override
	public void setAdditionalInfo(ArtifactAdditionalInfoDto additionalInfo) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setAdditionalInfo()");
	}
	@Override
	public void setDeletedLevel(int deleted) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setDeleted()");
	}
	@Override
	public void setReadable(boolean readable) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setReadable()");
	}
	@Override
	public void setWritable(boolean writable) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setWritable()");
	}
	@Override
	public Object setAttribute(String name, Object value) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setAttribute()");
	}
	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.clearAttribute()");
	}
	/**
	 * The action-specific setters (ordinal, condition, foreign item filter, field updates,
	 * parameters and run-as user) are locked the same way as the inherited artifact fields.
	 */
	@Override
	public void setOrdinal(Integer ordinal) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setOrdinal()");
	}
	@Override
	public void setCondition(NamedDto condition) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setCondition()");
	}
	@Override
	public void setForeignItemFilter(ForeignTrackerItemFilterDto foreignItemFilter) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setForeignItemFilter()");
	}
	@Override
	public void setFieldUpdates(List<TrackerLayoutLabelDto> fieldUpdates) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setFieldUpdates()");
	}
	@Override
	public void setParameters(List<TrackerLayoutLabelDto> parameters) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setParameters()");
	}
	@Override
	public void setExecuteAs(UserDto user) {
		throw new UnsupportedOperationException("ReadOnlyWorkflowActionDto.setExecuteAs()");
	}

	/**
	 * Returns null for a null input and an immutable empty list for an empty input. Otherwise it
	 * keeps only non-null actions whose name is not blank and wraps those that are not already a
	 * ReadOnlyDto. It returns them in iteration order as an unmodifiable list, or as an empty list
	 * if all were dropped. Example: [action "Close", null, action named "  ", read-only action
	 * "Reopen"] gives a list of two: a new ReadOnlyWorkflowActionDto for Close and the same Reopen
	 * object.
	 */
	public static List<WorkflowActionDto> unmodifiableList(Collection<? extends WorkflowActionDto> actions) {
		List<WorkflowActionDto> result = null;
		if (actions != null) {
			if (actions.size() > 0) {
				result = new ArrayList<WorkflowActionDto>(actions.size());
				for (WorkflowActionDto action : actions) {
					// StringUtils.isNotBlank rejects null, empty and whitespace-only names, so
					// such actions are skipped rather than wrapped.
					if (action != null && StringUtils.isNotBlank(action.getName())) {
						// Any ReadOnlyDto is kept as the same object, which avoids wrapping a
						// read-only action twice.
						if (!(action instanceof ReadOnlyDto)) {
							action = new ReadOnlyWorkflowActionDto(action);
						}
						result.add(action);
					}
				}
				if (result.size() > 0) {
					result = Collections.<WorkflowActionDto>unmodifiableList(result);
				}
				else {
					result = Collections.<WorkflowActionDto>emptyList();
				}
			}
			else {
				result = Collections.<WorkflowActionDto>emptyList();
			}
		}
		return result;
	}
}
