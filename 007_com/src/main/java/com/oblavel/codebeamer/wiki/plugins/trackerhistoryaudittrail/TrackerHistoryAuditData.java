/*
 * Serializable holder for what is gathered about a tracker's history: tracker, field and workflow
 * change entries, baseline entries, the latest change, per-role permissions, tracker ids, paged
 * permission events, transition diagram data and plain audit events. Besides accessors it has only
 * clone. clone builds a new instance and copies its non-empty lists and maps, except the paged
 * permission entries, into fresh ones while sharing the elements.
 */
package com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.AuditTrailEntryDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Cloneable is declared, but clone uses the constructor rather than super.clone, so a copy is
 * always of this exact class.
 */
public class TrackerHistoryAuditData implements Serializable, Cloneable {
	/**
	 * For serialization.
	 */
	private static final long serialVersionUID = 1L;

	/** If tracker permission changes are enabled or not */
	private Boolean permissionChangesEnabled;
	
	/**
	 * List of the changes of the tracker itself.
	 */
	private List<GeneralChangeAuditEntry> trackerChanges;

	/**
	 * List of the tracker field changes.
	 */
	private List<FieldConfigurationChangeAuditEntry> fieldChanges;

	/**
	 * List of the tracker workflow changes.
	 */
	private List<WorkflowChangeAuditEntry> workflowChanges;

	/**
	 * Baseline entries of any entry subclass; like the other lists, this stays null until set.
	 */
	private List<AbstractAuditEntry> baselineEntries;

	/**
	 * The latest change of the tracker.
	 */
	private AbstractAuditEntry latestChange;

	/**
	 * The tracker permissions per role.
	 */
	private Map<RoleDto, List<TrackerPermission>> permissions;


	/**
	 * Tracker ids; null until set, and clone leaves it null in the copy when empty.
	 */
	private List<Integer> trackerIds;

	/** Used to page the tracker permission related events */
	private PaginatedDtoList<AuditTrailEntryDto> permissionEntries;

	/**
	 * Entry list kept apart from the typed change lists above.
	 */
	private List<AbstractAuditEntry> transitionDiagramsData;

	/**
	 * Map from Integer keys to strings; clone copies it into a new HashMap.
	 */
	private Map<Integer, String> transitionDiagrams;

	/**
	 * Raw audit-trail DTOs, which clone copies like the lists above.
	 */
	private List<AuditTrailEntryDto> events;

	public List<GeneralChangeAuditEntry> getTrackerChanges() {
		return trackerChanges;
	}

	public void setTrackerChanges(List<GeneralChangeAuditEntry> trackerChanges) {
		this.trackerChanges = trackerChanges;
	}

	public List<FieldConfigurationChangeAuditEntry> getFieldChanges() {
		return fieldChanges;
	}

	public void setFieldChanges(List<FieldConfigurationChangeAuditEntry> fieldChanges) {
		this.fieldChanges = fieldChanges;
	}

	public List<WorkflowChangeAuditEntry> getWorkflowChanges() {
		return workflowChanges;
	}

	public void setWorkflowChanges(List<WorkflowChangeAuditEntry> workflowChanges) {
		this.workflowChanges = workflowChanges;
	}

	public List<AbstractAuditEntry> getBaselineEntries() {
		return baselineEntries;
	}

	public void setBaselineEntries(List<AbstractAuditEntry> baselineEntries) {
		this.baselineEntries = baselineEntries;
	}

	public AbstractAuditEntry getLatestChange() {
		return latestChange;
	}

	public void setLatestChange(AbstractAuditEntry latestChange) {
		this.latestChange = latestChange;
	}

	public Map<RoleDto, List<TrackerPermission>> getPermissions() {
		return permissions;
	}

	public void setPermissions(Map<RoleDto, List<TrackerPermission>> permissions) {
		this.permissions = permissions;
	}

	public List<AbstractAuditEntry> getTransitionDiagramsData() {
		return transitionDiagramsData;
	}

	public void setTransitionDiagramsData(List<AbstractAuditEntry> transitionDiagramsData) {
		this.transitionDiagramsData = transitionDiagramsData;
	}

	public Map<Integer, String> getTransitionDiagrams() {
		return transitionDiagrams;
	}

	public void setTransitionDiagrams(Map<Integer, String> transitionDiagrams) {
		this.transitionDiagrams = transitionDiagrams;
	}

	public List<Integer> getTrackerIds() {
		return trackerIds;
	}

	public void setTrackerIds(List<Integer> trackerIds) {
		this.trackerIds = trackerIds;
	}

	@Override
	public Object clone() {
		// Null or empty collections are skipped, so an empty list in the original becomes null in
		// the copy.
		TrackerHistoryAuditData copy = new TrackerHistoryAuditData();
		if (CollectionUtils.isNotEmpty(getTrackerChanges())) {
			// Lists.newArrayList makes a new list holding the same element references, so the
			// entries themselves are shared, not copied.
			copy.setTrackerChanges(Lists.newArrayList(getTrackerChanges()));
		}
		if (CollectionUtils.isNotEmpty(getFieldChanges())) {
			copy.setFieldChanges(Lists.newArrayList(getFieldChanges()));
		}
		if (CollectionUtils.isNotEmpty(getWorkflowChanges())) {
			copy.setWorkflowChanges(Lists.newArrayList(getWorkflowChanges()));
		}
		if (MapUtils.isNotEmpty(getPermissions())) {
			// Only the map is new; the role keys and permission lists are the same objects as in
			// the original.
			copy.setPermissions(Maps.newHashMap(getPermissions()));
		}
		if (CollectionUtils.isNotEmpty(getBaselineEntries())) {
			copy.setBaselineEntries(Lists.newArrayList(getBaselineEntries()));
		}
		if (CollectionUtils.isNotEmpty(getTransitionDiagramsData())) {
			copy.setTransitionDiagramsData(Lists.newArrayList(getTransitionDiagramsData()));
		}
		if (MapUtils.isNotEmpty(getTransitionDiagrams())) {
			copy.setTransitionDiagrams(Maps.newHashMap(getTransitionDiagrams()));
		}
		if (CollectionUtils.isNotEmpty(getTrackerIds())) {
			copy.setTrackerIds(Lists.newArrayList(getTrackerIds()));
		}
		if (CollectionUtils.isNotEmpty(getEvents())) {
			copy.setEvents(Lists.newArrayList(getEvents()));
		}
		// latestChange is shared by reference; permissionChangesEnabled and permissionEntries are
		// not copied and stay null in the copy.
		copy.setLatestChange(getLatestChange());
		return copy;
	}

	public void setEvents(List<AuditTrailEntryDto> events) {
		this.events = events;
	}

	public List<AuditTrailEntryDto> getEvents() {
		return events;
	}

	public PaginatedDtoList<AuditTrailEntryDto> getPermissionEntries() {
		return permissionEntries;
	}

	public void setPermissionEntries(PaginatedDtoList<AuditTrailEntryDto> permissionEntries) {
		this.permissionEntries = permissionEntries;
	}

	/**
	 * The Boolean is null until set, so callers that unbox it must check for null first.
	 */
	public Boolean getPermissionChangesEnabled() {
		return permissionChangesEnabled;
	}

	public void setPermissionChangesEnabled(Boolean permissionChangesEnabled) {
		this.permissionChangesEnabled = permissionChangesEnabled;
	}
}
