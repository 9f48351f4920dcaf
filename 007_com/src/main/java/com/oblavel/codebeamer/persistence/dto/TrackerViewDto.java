package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;

/**
 * A saved tracker view stored as an artifact; it also acts as a predicate that tests items against
 * its raw criteria.
 */
public class TrackerViewDto extends ArtifactDto implements Predicate {

	static public interface PredicateFactory {
		Predicate createPredicate(TrackerViewDto view);
	}

	public static final Integer ARTIFACT_TYPE_ID = 24;

	public static final Integer TRACKER_VIEW_TYPE = 1;
	public static final Integer USER_ISSUE_VIEW_TYPE = 2;
	public static final Integer REFERENCE_VIEW_TYPE = 3;
	public static final Integer ISSUE_CHANGES_FILTER = 4;
	/**
	 * Lists the view types bound to a tracker; USER_ISSUE_VIEW_TYPE is not one of them.
	 */
	public static final List<Integer> TRACKER_VIEW_TYPES = Collections.unmodifiableList(
			Arrays.asList(TRACKER_VIEW_TYPE, REFERENCE_VIEW_TYPE, ISSUE_CHANGES_FILTER));
	
	/**
	 * Layout ids are stored in the artifact status; id 3 is not used by any layout here.
	 */
	public static final NamedDto TABLE_LAYOUT = new ReadOnlyNamedDto(0, "table");
	public static final NamedDto DOCUMENT_LAYOUT = new ReadOnlyNamedDto(1, "document");
	/**
	 * Kept only so stored id 2 still resolves; it is excluded from LAYOUTS, so lookup by name
	 * never finds it.
	 */
	@Deprecated
	public static final NamedDto DASHBOARD_LAYOUT = new ReadOnlyNamedDto(2, "dashboard");
	public static final NamedDto CARDBOARD_LAYOUT = new ReadOnlyNamedDto(4, "cardboard");
	
	public static final NamedDto DOCUMENT_EDIT_LAYOUT = new ReadOnlyNamedDto(5, "documentEdit");
	public static final List<NamedDto> LAYOUTS = Collections.unmodifiableList(
		Arrays.asList(TABLE_LAYOUT, DOCUMENT_LAYOUT, DOCUMENT_EDIT_LAYOUT, CARDBOARD_LAYOUT));

	public static final List<NamedDto> LAYOUTS_THAT_CAN_BE_SET_AS_DEFAULT = Collections.unmodifiableList(
			Arrays.asList(TABLE_LAYOUT, DOCUMENT_LAYOUT, DOCUMENT_EDIT_LAYOUT, CARDBOARD_LAYOUT));

	public static final List<Integer> FILTERS = Collections.unmodifiableList(
		Arrays.asList(TABLE_LAYOUT.getId(), DOCUMENT_LAYOUT.getId()));

	public static final String ASCENDING = "A";
	public static final String DESCENDING = "D";

	private boolean publicView;

	/**
	 * The legacy criteria, superseded by rawCriteria and advancedCriteria.
	 */
	private String criteria;

	/*
	 * The "Raw" criteria is what you would see in the text area of the criteria manager,
	 * in its original raw representation.
	 */
	private String rawCriteria;

	/*
	 * The "Advanced" criteria is a processed but not flattened
	 * internal model which maintains the structure for example of nested brackets
	 */
	private String advancedCriteria;

	private String sorting;

	private String fieldLayout;

	/**
	 * Cached predicate built lazily from the raw criteria; transient, so it is rebuilt after
	 * deserialization.
	 */
	private transient Predicate predicate;
	/**
	 * Shared by all views; while it is unset no predicate can be created.
	 */
	private static PredicateFactory predicateFactory;

	public TrackerViewDto() {
		super(ARTIFACT_TYPE_ID);
	}

	public TrackerViewDto(Integer id) {
		super(ARTIFACT_TYPE_ID);
		setId(id);
	}

	public TrackerViewDto(NamedDto named) {
		super(named.getId(), named.getName());
		super.setTypeId(TrackerViewDto.ARTIFACT_TYPE_ID);
	}

	/**
	 * The copy shares the cached predicate with the source view.
	 */
	public TrackerViewDto(TrackerViewDto view, ArtifactAdditionalInfoDto additional, Map<String, Object> attributes) {
		super(view, additional, attributes);
		if (view != null) {
			publicView = view.isPublic();
			fieldLayout = view.getFieldLayout();
			criteria = view.getCriteria();
			rawCriteria = view.getRawCriteria();
			advancedCriteria = view.getAdvancedCriteria();
			sorting = view.getSorting();
			predicate = view.predicate;
		}
	}

	public TrackerViewDto(TrackerViewDto view) {
		this(view, null, null);
	}

	@Override
	public TrackerViewDto clone() {
		return (TrackerViewDto) super.clone();
	}


	@Deprecated
	public String getCriteria() {
		return criteria;
	}

	@Deprecated
	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	/**
	 * The entity id is stored as the id of the parent artifact.
	 */
	@Deprecated
	public Integer getEntityId() {
		ArtifactDto parent = getParent();
		return parent != null ? parent.getId() : null;
	}

	@Deprecated
	public void setEntityId(Integer entityId) {
		// The parent artifact is created with only an id and no name.
		setParent(entityId != null ? new ArtifactDto(entityId, null) : null);
	}

	@Deprecated
	public UserDto getUser() {
		return getOwner();
	}

	@Deprecated
	public void setUser(UserDto user) {
		setOwner(user);
	}

	@Override
	@Deprecated
	public Integer getTypeId() {
		return super.getTypeId();
	}
	@Override
	@Deprecated
	public void setTypeId(Integer typeId) {
		// Rejects any other type id, including null, so the artifact type can never change.
		if (!ARTIFACT_TYPE_ID.equals(typeId)) {
			throw new IllegalArgumentException("TrackerViewDto.typeId must be " + ARTIFACT_TYPE_ID);
		}
		super.setTypeId(ARTIFACT_TYPE_ID);
	}

	/**
	 * The view type is stored as the generic reference id
	 */
	public Integer getViewTypeId() {
		return getGenericReferenceId();
	}
	public void setViewTypeId(Integer typeId) {
		setGenericReferenceId(typeId);
	}

	public boolean isPublic() {
		return publicView;
	}

	public void setPublic(boolean publicView) {
		this.publicView = publicView;
	}

	public String getSorting() {
		return sorting;
	}

	public void setSorting(String sorting) {
		this.sorting = sorting;
	}

	/** @return a processed but not flattened criteria representation: Honors nesting of brackets etc. */
	public String getAdvancedCriteria() {
		return advancedCriteria;
	}

	/** @param criteria a processed but not flattened criteria representation: Honors nesting of brackets etc. */
	public void setAdvancedCriteria(String criteria) {
		advancedCriteria = criteria;
	}

	/** @return the criteria exactly as the end user entered it in the criteria manager */
	public String getRawCriteria() {
		return rawCriteria;
	}

	/** @param criteria the criteria exactly as the end user entered it in the criteria manager */
	public void setRawCriteria(String criteria) {
		rawCriteria = criteria;
		// Clears the cached predicate so it is rebuilt from the new criteria on next use.
		predicate = null;
	}

	public Predicate getPredicate() {
		if (predicate == null && predicateFactory != null) {
			// Built once and cached; a null factory leaves the predicate null.
			predicate = predicateFactory.createPredicate(this);
		}
		return predicate;
	}

	public void setPredicate(Predicate predicate) {
		this.predicate = predicate;
	}

	@Override
	public boolean evaluate(Object item) {
		// Null items never match, even when the criteria are blank.
		if (item == null) return false;

		// Blank criteria match every non-null item.
		if (StringUtils.isBlank(rawCriteria)) return true;

		// Items never match when no predicate can be built for non-blank criteria.
		return getPredicate() != null ? predicate.evaluate(item) : false;
	}


	@Deprecated
	public Integer getOffset() {return null;}
	@Deprecated
	public void setOffset(Integer offset) {}

	public Integer getLayoutId() {
		ArtifactStatusDto layout = getStatus();
		return layout != null ? layout.getId() : null;
	}

	public void setLayoutId(Integer layoutId) {
		setLayout(getLayout(layoutId));
	}

	public NamedDto getLayout() {
		return getLayout(getLayoutId());
	}

	public void setLayout(NamedDto layout) {
		// A layout without an id clears the status, and getLayoutId then returns null.
		setStatus(layout != null && layout.getId() != null ? new ArtifactStatusDto(layout) : null);
	}

	/**
	 * Unknown or null ids fall back to TABLE_LAYOUT rather than null.
	 */
	public static NamedDto getLayout(Integer layoutId) {
		if (layoutId != null) {
			for (NamedDto l : LAYOUTS) {
				if (l.getId().equals(layoutId)) {
					return l;
				}
			}
			if (DASHBOARD_LAYOUT.getId().equals(layoutId)) {
				return DASHBOARD_LAYOUT;
			}
		}

		return TABLE_LAYOUT;
	}

	/**
	 * Searches after layout with given name.
	 */
	public static NamedDto getLayoutByName(String name) {
		// Returns null for an unknown name; the dashboard layout is never found here.
		for (NamedDto layout: LAYOUTS) {
			if (layout.getName().equals(name)) {
				return layout;
			}
		}

		return null;
	}

	/**
	 * Validates the given layout.
	 * @return if the layout is valid or not.
	 */
	public static boolean isValidLayout(NamedDto layout) {
		return layout != null && getLayoutByName(layout.getName()) != null;
	}


	public String getFieldLayout() {
		return fieldLayout;
	}

	public void setFieldLayout(String fieldLayout) {
		this.fieldLayout = fieldLayout;
	}

	/**
	 * Sets the field layout to a comma separated list of the ids of the given labels.
	 * WARNING: this will be empty string when there's no fields in
	 * the parameter list.
	 * @param trackerViewFields A list of <code>TrackerLayoutLabelDto</code>
	 */
	public void setFieldLayoutFromLabels(List<TrackerLayoutLabelDto> trackerViewFields) {
		// The capacity guess is only a hint; the buffer grows as needed.
		StringBuffer buffer = new StringBuffer(trackerViewFields.size() * 2);
		for (TrackerLayoutLabelDto f : trackerViewFields) {
			if(buffer.length() > 0)
				buffer.append(",");
			buffer.append(f.getId());
		}
		// set value
		this.setFieldLayout(buffer.toString());
	}

	/**
	 * Retrieves/Extracts the field name of the default sort filed from sorting criteria
	 * Example: sort by "name" need to return null; sort by "name-A" returns "name"
	 * @return null if default sort field is missing from sorting criteria;
	 * otherwise returns the sort field name exactly as it was set in sorting
	 */
	public String getDefaultSort() {
		// there should be at lease one sorting, the first one
		// Example sorting=name-D;topic-A -> returns "name"
		if (sorting == null || "".equals(sorting.trim()) || sorting.indexOf('-') == -1) {
			return null;
		}
		// For "name-D;topic-A" this is "name"; a sort with no dash anywhere returns null.
		return sorting.substring(0, sorting.indexOf('-'));
	}

	/**
	 * Returns "A" (for ASC) or "D" (DESC) or "A" (default one)
	 */
	public String getDefaultOrder() {
		String order;
		if (sorting == null || "".equals(sorting.trim()) || sorting.indexOf('-') == -1) {
			// default is ascending order
			return ASCENDING;
		}
		// For "name-D;topic-A" the order is "D"; without ';' everything after the first dash is
		// used.
		if (sorting.indexOf(';') != -1 && sorting.indexOf(';') < sorting.indexOf('-')) {
			// the first field has no direction, so the default order applies
			return ASCENDING;
		}
		if (sorting.indexOf(';') != -1) {
			order = sorting.substring(sorting.indexOf('-')+1, sorting.indexOf(';'));
		} else {
			order = sorting.substring(sorting.indexOf('-')+1);
		}
		// Any order text not starting with "A" is treated as descending.
		if (order.startsWith(ASCENDING)) {
			return ASCENDING;
		} else {
			return DESCENDING;
		}
	}

	/** @return true if the view has already been saved in the database */
	public boolean isEditable() {
		// Ids of zero, negative or null mean the view has not been saved yet.
		if (getId() != null && getId() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static PredicateFactory getPredicateFactory() {
		return predicateFactory;
	}

	public static void setPredicateFactory(PredicateFactory factory) {
		TrackerViewDto.predicateFactory = factory;
	}
}
