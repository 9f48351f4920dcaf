package com.oblavel.codebeamer.persistence.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layout holder for a tracker.
 * This helper can find and provide field map of a tracker
 * for a specific status as well.
 * 
 */
public class BasicLayoutDto extends ReadOnlyLayoutDto {

	/** Map of generated status layouts. */
	private transient Map<Integer, ReadOnlyLayoutDto> statusLayouts;
	
	/**
	 * Creates a layout object according to the given taxonomy items and default layouts.
	 * 
	 * @param tracker	the tracker to which the layout belongs
	 * @param fields	list of tracker layout labels
	 * @param defaultsPerStatusAndField	default labels per status and field id
	 */
	public BasicLayoutDto (
			TrackerDto tracker,
			List<TrackerLayoutLabelDto> fields,
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField) {
		
		this(tracker, fields, buildFieldMap(fields), defaultsPerStatusAndField);
	}
	
	/**
	 * Creates a layout object according to the given taxonomy items and default layouts.
	 * 
	 * @param tracker	the tracker to which the layout belongs
	 * @param fields	list of tracker layout labels
	 * @param fldmap	mapping of the layout labels by field ids
	 * @param defaultsPerStatusAndField	default labels per status and field id
	 */
	public BasicLayoutDto (
			TrackerDto tracker,
			List<TrackerLayoutLabelDto> fields,
			Map<Integer, TrackerLayoutLabelDto> fldmap,
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaultsPerStatusAndField) {
			
		// The lists and maps are wrapped read-only, so later changes must go to the sources passed
		// in, which the wrappers still see.
		super(tracker, Collections.unmodifiableList(fields),
				Collections.unmodifiableMap(fldmap),
				getUnmodifiable(defaultsPerStatusAndField));
		
		// statusLayouts is filled on demand
	}
	
	/**
	 * Find the appropriate tracker layout for given status ID. The layout
	 * is built on first request and cached. If there are no status specific
	 * defaults, the layout contains the plain fields of this layout.
	 * 
	 * @param statusId		the status id.
	 * @return the layout-fields object.
	 */
	public ReadOnlyLayoutDto getStatusLayout(Integer statusId) {
		// The cache is created lazily and is transient, so a deserialized layout starts with no
		// cached status layouts.
		ReadOnlyLayoutDto layout = this.statusLayouts != null ? this.statusLayouts.get(statusId) : null;
		
		if (layout == null) {
			Map<Integer, TrackerLayoutLabelDto> status = getDefaultsPerField(statusId);
			// Without status defaults, or with no fields, the status layout reuses the plain field
			// list unchanged.
			if (status != null && status.size() > 0 && getFields() != null) {
				List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(getFields().size());
				for (TrackerLayoutLabelDto field : getFields()) {
					TrackerLayoutLabelDto dflt = status.get(field.getId());
					if (dflt != null) {
						// Only fields that have a status default are wrapped; the others are kept
						// as they are, in their original order.
						field = new LinkedLayoutLabelDto(dflt, field);
					}
					fields.add(field);
				}
				layout = new ReadOnlyLayoutDto(getTracker(), fields, null);
			} else {
				layout = new ReadOnlyLayoutDto(getTracker(), getFields(), null);
			}
			
			if (this.statusLayouts == null) {
				this.statusLayouts = new HashMap<Integer, ReadOnlyLayoutDto>(8);
			}
			// A null status id is cached like any other key, because HashMap accepts null keys.
			this.statusLayouts.put(statusId, layout);
		}
		
		return layout;
	}
}
