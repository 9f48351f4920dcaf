/*
 * A Struts form that carries one paste request: the source and target tracker ids, an optional
 * target item id, a position, and a table from target field id to source field id.
 * createDefaultFieldMapping fills that table from both trackers' basic layouts. It also collects
 * the target fields that still need the user to pick a source (fieldsToAssign) and the source
 * fields that have nowhere to go (fieldsGettingLost). isFieldsAssignable is true only when both
 * collections are empty. createAssignFieldsForm sets the ids first, because the mapping reads
 * them, and loads the tracker objects last.
 */
package com.oblavel.codebeamer.servlet.bugs;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.utils.CompareToIgnoreCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.util.LabelValueBean;

public class PasteAssignFieldsForm extends ActionForm {
	
	private final static Logger log = Logger.getLogger(PasteAssignFieldsForm.class);
	
	private Integer sourceTrackerId = null;
	private Integer targetTrackerId = null;
	private String targetTrackerItemId = null;
	private String position;
	/**
	 * Keys are target field ids and values are source field ids as strings; a value of "-1" reads
	 * back as unmapped.
	 */
	private Map<Integer, String> fieldIdMappingTable = new HashMap<Integer, String>();
	private List<Map<String, Object>> fieldsToAssign = new ArrayList<Map<String, Object>>();
	/**
	 * Starts as the shared immutable empty list and is swapped for an ArrayList before the first
	 * add, so adding to it directly while empty would throw UnsupportedOperationException.
	 */
	private List<TrackerLayoutLabelDto> fieldsGettingLost = Collections.emptyList();
	
	protected TrackerDao trackerDao = TrackerDaoImpl.getInstance();
	protected TrackerManager trackerManager = TrackerManager.getInstance();
	
	private TrackerDto sourceTracker;
	private TrackerDto targetTracker;
	
	public List<Map<String, Object>> getFieldsToAssign() {
		return this.fieldsToAssign;
	}
	
	public List<TrackerLayoutLabelDto> getFieldsGettingLost() {
		return this.fieldsGettingLost;
	}
	
	public Integer getTargetTrackerId() {
		return this.targetTrackerId;
	}
	public void setTargetTrackerId(Integer trackerId) {
		this.targetTrackerId = trackerId;
	}
	
	public Integer getSourceTrackerId() {
		return this.sourceTrackerId;
	}
	public void setSourceTrackerId(Integer trackerId) {
		this.sourceTrackerId = trackerId;
	}
	
	public String getTargetTrackerItemId() {
		return this.targetTrackerItemId;
	}
	public void setTargetTrackerItemId(String pastedBuilderBugId) {
		// Blank or whitespace-only input is stored as null, so callers only need to test for null.
		this.targetTrackerItemId = StringUtils.trimToNull(pastedBuilderBugId);
	}
	
	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public Map<Integer, String> getFieldMapping() {
		return this.fieldIdMappingTable;
	}
	
	public void setFieldIdMapping(int targetLabelId, String sourceLabelId) {
		this.fieldIdMappingTable.put(targetLabelId, sourceLabelId);
	}
	public String getFieldIdMapping(int targetLabelId) {
		final String sourceLabelId = this.fieldIdMappingTable.get(targetLabelId);
		// Both a missing key and "-1" give null; for example, after put(5, "-1"),
		// getFieldIdMapping(5) returns null.
		return ((sourceLabelId != null) && !sourceLabelId.equals("-1")) ? sourceLabelId : null;
	}
	
	public void setFieldMapping(TrackerLayoutLabelDto field, String sourceField) {
		this.setFieldIdMapping(field.getId(), sourceField);
	}
	public String getFieldMapping(TrackerLayoutLabelDto field) {
		return this.getFieldIdMapping(field.getId());
	}

	/**
	 * This is the map's live key view, so removing from it removes the entries themselves.
	 */
	public Set<Integer> getMappedTargetFieldIds() {
		return this.fieldIdMappingTable.keySet();
	}
	
	/**
	 * Needs both tracker ids set, and appends to fieldsToAssign without clearing it, so a second
	 * call adds duplicate entries.
	 */
	public void createDefaultFieldMapping(UserDto user) {
		// Mapping each fixed field to itself first makes the later passes see it as already mapped
		// and skip it.
		for (Integer notMappableField : TrackerLayoutLabelDto.notMapableFields) {
			this.setFieldIdMapping(notMappableField, notMappableField.toString());
		}
		
		final TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		final TrackerLayoutDto sourceTrackerlayout = resolver.getBasicLayout(this.getSourceTrackerId());
		final TrackerLayoutDto targetTrackerlayout = resolver.getBasicLayout(this.getTargetTrackerId());
		for (TrackerLayoutLabelDto targetField : targetTrackerlayout.getFields()) {
			// Unlike the next pass, this one does not check whether the matching source is already
			// used, so one source id can be assigned to several targets here.
			if (this.getFieldMapping(targetField) == null) {
				final TrackerLayoutLabelDto sourceField = sourceTrackerlayout.getMatchingField(targetField);
				if (sourceField != null) {
					this.setFieldMapping(targetField, sourceField.getId().toString());
				}
			}
		}
		
		/** create target tracker field -> source tracker eligible fields map
		 */
		for (TrackerLayoutLabelDto targetField : targetTrackerlayout.getFields()) {
			if (this.getFieldMapping(targetField) == null) {
				final List<LabelValueBean> possibleMapping = new ArrayList<LabelValueBean>();
				for (TrackerLayoutLabelDto sourceField : sourceTrackerlayout.getFields()) {
					// A source field is offered only if it is compatible and is not yet a value
					// anywhere in the table; a source with the same id is mapped at once but is
					// still listed as a choice.
					if (targetField.isCompatible(sourceField) && !this.fieldIdMappingTable.containsValue(sourceField.getId().toString())) {
						if (targetField.getId().equals(sourceField.getId())) {
							this.setFieldMapping(targetField, sourceField.getId().toString());
						}
						possibleMapping.add(new LabelValueBean(sourceField.getLabelWithoutBR(), sourceField.getId().toString()));
					}
				} // for sourceField
				if (!possibleMapping.isEmpty()) {
					Collections.sort(possibleMapping, new CompareToIgnoreCase());
					// Each entry holds "label", "value" (the target id) and "possibleFields"; the
					// lost-field pass below reads "possibleFields" back by that key.
					final Map<String, Object> field = new HashMap<String, Object>(4);
					field.put("label", targetField.getLabelWithoutBR());
					field.put("value", targetField.getId());
					field.put("possibleFields", possibleMapping);
					this.fieldsToAssign.add(field);
				}
			}
		}
		
		/** find source tracker fields which will get lost */
		for (TrackerLayoutLabelDto sourceField : sourceTrackerlayout.getFields()) {
			final String sourceFieldId = sourceField.getId().toString();
			// A source field counts as lost only if it is neither a mapped value nor offered as a
			// choice to any pending target.
			if (!this.fieldIdMappingTable.containsValue(sourceFieldId)) {
				boolean found = false;
				for (Map<String, Object> assign : this.fieldsToAssign) {
					@SuppressWarnings("unchecked")
					final List<LabelValueBean> fields = (List<LabelValueBean>) assign.get("possibleFields");
					for (LabelValueBean field : fields) {
						if (sourceFieldId.equals(field.getValue())) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					// Source ids 8 to 11 are mapped to themselves when no target entry with that
					// id exists, and continue keeps them off the lost list; if the key is already
					// taken, control falls through and the field is reported lost.
					switch (sourceField.getId()) {
						case 8:
						case 9:
						case 10:
						case 11:
							if (!this.fieldIdMappingTable.containsKey(sourceField.getId())) {
								this.setFieldMapping(sourceField, sourceField.getId().toString());
								continue;
							}
					}
					// Replaces the immutable empty list on first use so the add below succeeds.
					if (this.fieldsGettingLost.isEmpty()) {
						this.fieldsGettingLost = new ArrayList<TrackerLayoutLabelDto>();
					}
					this.fieldsGettingLost.add(sourceField);
					log.warn("Source field <" + sourceField.getLabel() + "> (id: " + sourceField.getId() + ") content will get lost upon paste");
				}
			}
		}
		
		/** field 72 and the pseudo fields are never mapped */
		this.fieldIdMappingTable.remove(Integer.valueOf(72));
		// Runs after every pass, so the earlier containsValue checks still counted the values held
		// under these removed keys.
		this.fieldIdMappingTable.keySet().removeAll(TrackerLayoutLabelDto.pseudoFields);
	}
	public boolean isFieldsAssignable() {
		// For example, with no pending choices and no lost source fields this returns true.
		return (this.getFieldsToAssign().isEmpty() && this.getFieldsGettingLost().isEmpty());
	}
	
	/**
	 * Extra mappings share the same table and key space as the regular ones.
	 */
	public void setExtraFieldIdMapping(int targetLabelId, String sourceLabelId) {
		this.setFieldIdMapping(targetLabelId, sourceLabelId);
	}
	public String getExtraFieldIdMapping(int targetLabelId) {
		return this.getFieldIdMapping(targetLabelId);
	}
	
	public TrackerDto getSourceTracker() {
		return this.sourceTracker;
	}
	public TrackerDto getTargetTracker() {
		return this.targetTracker;
	}
	
	/**
	 * Needs the ids set beforehand; each tracker is fetched by its id alone.
	 */
	protected void loadTrackers() {
		this.sourceTracker = this.trackerDao.findById(this.sourceTrackerId);
		this.targetTracker = this.trackerDao.findById(this.targetTrackerId);
	}
	
	/**
	 * The target item id is turned into a string so the setter's trimming applies, and the mapping
	 * runs before loadTrackers.
	 */
	public static PasteAssignFieldsForm createAssignFieldsForm(UserDto user, Integer target_tracker_id, int source_tracker_id, Integer targetTrackerItemId, String position) {
		final PasteAssignFieldsForm form = new PasteAssignFieldsForm();
		form.setSourceTrackerId(Integer.valueOf(source_tracker_id	));
		form.setTargetTrackerId(target_tracker_id);
		form.setTargetTrackerItemId(targetTrackerItemId == null ? null : targetTrackerItemId.toString());
		form.setPosition(position);
		form.createDefaultFieldMapping(user);
		form.loadTrackers();
		return form;
	}
	
	@Override
	public String toString() {
		return new ReflectionToStringBuilder(this).toString();
	}
}
