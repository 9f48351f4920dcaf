/*
 * Models a workflow action as a named artifact with a fixed type ID. It carries an ordinal, an
 * optional condition, named parameters, field updates, a foreign item filter, a run-as user,
 * reference settings and tag data. Typed accessors read the generic attribute map and turn either
 * a single value or a collection into projects, roles, groups, trackers, fields or choice options.
 * Static helpers hash, index and compare field updates and parameters by ID or name plus offset,
 * so the order inside each list does not affect equality. AlternateKey and
 * createLookupMapByAlternateKey let callers pair up actions from two sets by name, reference ID
 * and filter.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.manager.workflow.WorkFlowActionReferenceSettings;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class WorkflowActionDto extends ArtifactDto {

	/**
	 * The only type ID a workflow action may have; every constructor passes it to the superclass,
	 * and setTypeId rejects any other value.
	 */
	public static final Integer ACTION_TYPE_ID = Integer.valueOf(28);

	/**
	 * Default name that the five-argument constructor gives an action whose name is null and which
	 * has no foreign item filter.
	 */
	public static final String SELF_UPDATES = "selfUpdates";

	/**
	 * Default name that the five-argument constructor uses when the name is null and a foreign
	 * item filter is given.
	 */
	public static final String REF_ITEM_UPDATES = "referringItemUpdater";

	public static final String REF_ITEM_CREATES = "referringItemCreator";

	public static final String ADD_TAGS_ACTION = "addTagsAction";

	public static final String REMOVE_TAGS_ACTION = "removeTagsAction";


	/**
	 * Parameter type: field.
	 */
	public static final int PARAM_TYPE_FIELD = 92;

	/**
	 * Parameter type: association.
	 */
	public static final int PARAM_TYPE_ASSOCIATION = 93;

	/**
	 * Parameter type: workflow review.
	 */
	public static final int PARAM_TYPE_REVIEW = 94;

	/**
	 * Offset for "ROLE_STAFF_MEMBERS".
	 */
	public static final int ROLE_STAFF_OFFSET = 900000;

	/**
	 * Orders actions by ordinal through IdentifiableDto.compareInteger. A null action is handled
	 * as if it had a null ordinal, so nulls fall wherever compareInteger puts null values.
	 */
	public static final Comparator<WorkflowActionDto> OrdinalComparator = new Comparator<WorkflowActionDto>() {

		public Integer getOrdinal(WorkflowActionDto wfa) {
			return wfa != null ? wfa.getOrdinal() : null;
		}

		@Override
		public int compare(WorkflowActionDto o1, WorkflowActionDto o2) {
			return IdentifiableDto.compareInteger(getOrdinal(o1), getOrdinal(o2));
		}
	};

	/**
	 * Key for matching an action in one set against an action in another. It combines the action's
	 * name, either its generic reference ID or its parameters and field updates, and its foreign
	 * item filter. It is used as the HashMap key in createLookupMapByAlternateKey.
	 */
	public static class AlternateKey extends AttributedDto implements ReadOnlyDto {

		private ForeignTrackerItemFilterDto foreignItemFilter;

		private List<TrackerLayoutLabelDto> parameters;

		private List<TrackerLayoutLabelDto> fieldUpdates;

		/**
		 * With inclParameters false, the key keeps the generic reference ID and uses empty lists.
		 * With it true, the reference ID is left out and the action's parameters and field updates
		 * are kept, with null lists replaced by empty ones. The action's lists are stored by
		 * reference, not copied.
		 */
		public AlternateKey(WorkflowActionDto wfa, boolean inclParameters) {
			super(inclParameters ? null : wfa.getGenericReferenceId(), wfa.getName(), null, null, null);
			this.foreignItemFilter = wfa.getForeignItemFilter();
			this.parameters = wfa.getParameters() != null && inclParameters ? wfa.getParameters() : Collections.<TrackerLayoutLabelDto>emptyList();
			this.fieldUpdates = wfa.getFieldUpdates() != null && inclParameters ? wfa.getFieldUpdates() : Collections.<TrackerLayoutLabelDto>emptyList();
		}

		public AlternateKey(WorkflowActionDto source) {
			this(source, false);
		}

		/**
		 * Copies src's filter and lists, then overrides the filter when a non-null one is given.
		 * If src is null, the lists stay null.
		 */
		public AlternateKey(AlternateKey src, ForeignTrackerItemFilterDto foreignFilet) {
			super(src);
			if (src != null) {
				this.foreignItemFilter = src.getForeignItemFilter();
				this.parameters = src.parameters;
				this.fieldUpdates = src.fieldUpdates;
			}
			if (foreignFilet != null) {
				this.foreignItemFilter = foreignFilet;
			}
		}

		public ForeignTrackerItemFilterDto getForeignItemFilter() {
			return foreignItemFilter;
		}

		@Override
		public int hashCode() {
			// XORs the name-based hash with the filter hash and the order-dependent list hashes
			// from WorkflowActionDto.hashCode(Collection). A null filter adds 0.
			return NamedDto.hashCode(this) ^
				(foreignItemFilter != null ? foreignItemFilter.hashCode() : 0) ^
				WorkflowActionDto.hashCode(parameters) ^
				WorkflowActionDto.hashCode(fieldUpdates);
		}

		/**
		 * Filters match when both are the same reference, including both null, or when equals
		 * holds. The parameter and field-update lists are compared with equalFieldUpdates, which
		 * pairs entries by field-update ID and offset rather than by position.
		 */
		public boolean equals(Object obj) {
			if (obj == this)
				return true;

			if (obj instanceof AlternateKey) {
				AlternateKey that = (AlternateKey) obj;
				return
					super.equals(that) &&
					(this.foreignItemFilter == that.getForeignItemFilter() ||
						this.foreignItemFilter != null && this.foreignItemFilter.equals(that.getForeignItemFilter())) &&
					equalFieldUpdates(this.parameters,  that.parameters) &&
					equalFieldUpdates(this.fieldUpdates,  that.fieldUpdates);
			}

			return false;
		}

		/**
		 * Produces the name, then "#id" when an ID is set, the filter's text, and the parameters
		 * in parentheses when there are any. For example, "setStatus#7(...)".
		 */
		public String toString() {
			StringBuilder buf = new StringBuilder(128);
			buf.append(getName());
			if (getId() != null) {
				buf.append("#").append(getId());
			}
			if (this.foreignItemFilter != null) {
				buf.append(this.foreignItemFilter.toString());
			}
			if (this.parameters.size() > 0) {
				buf.append("(").append(this.parameters).append(")");
			}

			return buf.toString();
		}
	}

	/**
	 * Position of the action among its siblings, read by OrdinalComparator and compared in
	 * equalAction. The alternate-key constructors set it to 0.
	 */
	private Integer ordinal;

	/** Optional; if present then this action is conditional. */
	private NamedDto condition;

	/**
	 * Named parameter entries. Several entries may share a name and are then told apart by offset,
	 * as in getParameter and parameterLookupMap.
	 */
	private List<TrackerLayoutLabelDto> parameters;

	/**
	 * When present, the five-argument constructor's default name becomes REF_ITEM_UPDATES instead
	 * of SELF_UPDATES.
	 */
	private ForeignTrackerItemFilterDto foreignItemFilter;

	/**
	 * Field updates. In comparisons and lookups they are keyed by fieldUpdateId plus offset, with
	 * a null offset treated as 0.
	 */
	private List<TrackerLayoutLabelDto> fieldUpdates;

	private UserDto executeAs;

	private WorkFlowActionReferenceSettings referenceSettings;

	/**
	 * Compared as a multiset in equalAction, which checks statusForTaggedSprints only when tags is
	 * non-null.
	 */
	private List<LabelDto> tags;

	private String statusForTaggedSprints;

	/**
	 * Not read by equalAction, toString or either alternate key.
	 */
	private TrackerItemDto initiator;

	public WorkflowActionDto() {
		super(ACTION_TYPE_ID);
	}

	public WorkflowActionDto(Integer id, String name) {
		super(ACTION_TYPE_ID, id, name);
	}

	/**
	 * The alternate key is stored as the generic reference ID, and the ordinal starts at 0.
	 */
	public WorkflowActionDto(String name, int alternateKey, Map<String, Object> attrs) {
		super(ACTION_TYPE_ID, null, name, attrs);
		setGenericReferenceId(alternateKey);
		this.ordinal = Integer.valueOf(0);
	}

	/**
	 * StringUtils.defaultString replaces only a null name, so an empty name is kept. The given
	 * lists are stored by reference.
	 */
	public WorkflowActionDto(String name, int alternateKey, ForeignTrackerItemFilterDto filter,
		List<TrackerLayoutLabelDto> parameters, List<TrackerLayoutLabelDto> updates) {
		super(ACTION_TYPE_ID, null, StringUtils.defaultString(name,
			(filter != null ? REF_ITEM_UPDATES : SELF_UPDATES)
		));
		setGenericReferenceId(alternateKey);
		this.ordinal = Integer.valueOf(0);
		this.foreignItemFilter = filter;
		this.parameters = parameters;
		this.fieldUpdates = updates;
	}

	/**
	 * Delegates with null overrides, so every field is taken from src.
	 */
	public WorkflowActionDto(WorkflowActionDto src) {
		this(src, null, null, null);
	}

	/**
	 * Copies src's fields by reference first. Then any non-null parameters or updates argument
	 * replaces the copied list, while null keeps src's list. For example, passing null parameters
	 * and a new updates list keeps src's parameters but uses the new updates.
	 */
	public WorkflowActionDto(WorkflowActionDto src, Map<String, Object> attrs,
		List<TrackerLayoutLabelDto> parameters, List<TrackerLayoutLabelDto> updates) {
		super(src, null, attrs);
		if (src != null) {
			this.ordinal = src.getOrdinal();
			this.condition = src.getCondition();
			this.parameters = src.getParameters();
			this.foreignItemFilter = src.getForeignItemFilter();
			this.fieldUpdates = src.getFieldUpdates();
			this.executeAs = src.getExecuteAs();
			this.referenceSettings = src.getReferenceSettings();

			this.tags = src.getTags();
			this.statusForTaggedSprints = src.getStatusForTaggedSprints();
		}
		if (parameters != null) {
			this.parameters = parameters;
		}
		if (updates != null) {
			this.fieldUpdates = updates;
		}
	}

	public WorkflowActionDto clone() {
		return (WorkflowActionDto) super.clone();
	}

	/**
	 * Returns the event of the parent transition. It returns null when the parent is missing or is
	 * not a WorkflowTransitionDto.
	 */
	public WorkflowTransitionDto.Event getTrigger() {
		return (getParent() instanceof WorkflowTransitionDto ? ((WorkflowTransitionDto) getParent()).getEvent() : null);
	}

	/**
	 * Uses the one-argument AlternateKey constructor, so the key carries the generic reference ID
	 * and empty parameter and update lists.
	 */
	public AlternateKey alternateKey() {
		return new AlternateKey(this);
	}

	/**
	 * Throws for any value other than ACTION_TYPE_ID, including null, so the type can never change
	 * after construction.
	 */
	public void setTypeId(Integer typeId) {
		if (!ACTION_TYPE_ID.equals(typeId))
			throw new IllegalArgumentException("WorkflowActionDto.typeId must be " + ACTION_TYPE_ID);

		super.setTypeId(ACTION_TYPE_ID);
	}

	public Integer getGenericReferenceId() {
		return super.getGenericReferenceId();
	}

	public void setGenericReferenceId(Integer referenceId) {
		super.setGenericReferenceId(referenceId);
	}

	public Integer getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(Integer ordinal) {
		this.ordinal = ordinal;
	}

	public NamedDto getCondition() {
		return condition;
	}

	public void setCondition(NamedDto condition) {
		this.condition = condition;
	}

	public ForeignTrackerItemFilterDto getForeignItemFilter() {
		return foreignItemFilter;
	}

	public void setForeignItemFilter(ForeignTrackerItemFilterDto foreignItemFilter) {
		this.foreignItemFilter = foreignItemFilter;
	}

	public List<TrackerLayoutLabelDto> getFieldUpdates() {
		return fieldUpdates;
	}

	public void setFieldUpdates(List<TrackerLayoutLabelDto> fieldUpdates) {
		this.fieldUpdates = fieldUpdates;
	}

	/**
	 * Returns false at once for a null update, an update without an ID, or when there are no
	 * updates. Otherwise it scans linearly for a match using equalFieldUpdate.
	 */
	public boolean hasFieldUpdate(TrackerLayoutLabelDto update) {
		if (update != null && update.getId() != null && this.fieldUpdates != null && this.fieldUpdates.size() > 0) {
			for (TrackerLayoutLabelDto candi : this.fieldUpdates) {
				if (equalFieldUpdate(candi, update)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Collects every parameter whose name equals the given name. The list is created only on the
	 * first match, so a miss returns the shared immutable empty list, which callers must not
	 * modify. With two or more matches the list is sorted with OffsetComparator.
	 */
	public List<TrackerLayoutLabelDto> getParameter(String name) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();
		if (name != null && this.parameters != null && this.parameters.size() > 0) {
			for (TrackerLayoutLabelDto parameter : this.parameters) {
				if (parameter != null && name.equals(parameter.getName())) {
					if (result.isEmpty()) {
						result = new ArrayList<TrackerLayoutLabelDto>(4);
					}
					result.add(parameter);
				}
			}
			if (result.size() > 1) {
				Collections.sort(result, new TrackerLayoutLabelDto.OffsetComparator());
			}
		}
		return result;
	}

	public List<TrackerLayoutLabelDto> getParameters() {
		return parameters;
	}

	public void setParameters(List<TrackerLayoutLabelDto> parameters) {
		this.parameters = parameters;
	}

	/**
	 * For a collection value, takes the first element of the name set from
	 * PersistenceUtils.grabNames, so which name wins depends on that set's iteration order. Any
	 * other value goes through PersistenceUtils.getName.
	 */
	public String getString(String param) {
		String result = null;
		Object val = getAttribute(param);
		if (val instanceof Collection<?>) {
			Set<String> strs = PersistenceUtils.grabNames((Collection<?>) val);
			if (strs != null && strs.size() > 0) {
				result = strs.iterator().next();
			}
		}
		else {
			result = PersistenceUtils.getName(val);
		}

		return result;
	}

	/**
	 * Returns an immutable empty set when the attribute is neither a collection nor something
	 * PersistenceUtils.getName can name, and a singleton set for a single named value.
	 */
	public Set<String> getStrings(String param) {
		Set<String> result = Collections.emptySet();
		Object val = getAttribute(param);
		if (val instanceof Collection<?>) {
			result = PersistenceUtils.grabNames((Collection<?>) val);
		}
		else {
			String valStr = PersistenceUtils.getName(val);
			if (valStr != null) {
				result = Collections.singleton(valStr);
			}
		}

		return result;
	}

	/**
	 * Accepts a project itself, the project of a ProjectAwareDto, or the first project in a
	 * collection as filtered by ProjectPredicate. Any other value, null included, gives null.
	 */
	public ProjectDto getProject(String param) {
		ProjectDto result = null;
		Object val = getAttribute(param);
		if (val instanceof ProjectDto) {
			result = (ProjectDto) val;
		}
		else if (val instanceof ProjectAwareDto) {
			result = ((ProjectAwareDto) val).getProject();
		}
		else if (val instanceof Collection<?>) {
			// The cast relies on CollectionUtils.select returning a List. The result keeps the
			// source collection's iteration order, so "first" means first in that order.
			List<ProjectDto> prjs = (List<ProjectDto>) CollectionUtils.select((Collection<?>) val, TrackerItemFieldHandler.ProjectPredicate);
			if (prjs != null && prjs.size() > 0) {
				result = prjs.get(0);
			}
		}
		return result;
	}

	/**
	 * Mirrors getProject but returns every matching project. A value of any other type gives an
	 * immutable empty list.
	 */
	public List<ProjectDto> getProjects(String param) {
		List<ProjectDto> result = Collections.emptyList();
		Object val = getAttribute(param);
		if (val instanceof ProjectDto) {
			result = Collections.singletonList((ProjectDto) val);
		}
		else if (val instanceof ProjectAwareDto) {
			result = Collections.singletonList(((ProjectAwareDto) val).getProject());
		}
		else if (val instanceof Collection<?>) {
			result = (List<ProjectDto>) CollectionUtils.select((Collection<?>) val, TrackerItemFieldHandler.ProjectPredicate);
		}
		return result;
	}

	/**
	 * Returns the first role in getRoles order, which is the attribute collection's order, or null
	 * when there is none.
	 */
	public RoleDto getRole(String param) {
		Set<RoleDto> roles = getRoles(param);
		return roles != null && roles.size() > 0 ? roles.iterator().next() : null;
	}

	public Set<RoleDto> getRoles(String param) {
		Set<RoleDto> result = Collections.emptySet();
		Object val = getAttribute(param);
		if (val instanceof RoleDto) {
			result = Collections.singleton((RoleDto) val);
		}
		else if (val instanceof Collection<?>) {
			// The LinkedHashSet drops duplicate roles but keeps first-seen order, which getRole
			// relies on.
			result = new LinkedHashSet<RoleDto>((List<RoleDto>)
				CollectionUtils.select((Collection<?>) val, TrackerItemFieldHandler.RolePredicate));
		}
		return result;
	}

	/**
	 * Returns the first group in getGroups order, or null.
	 */
	public ArtifactDto getGroup(String param) {
		Set<ArtifactDto> groups = getGroups(param);
		return groups != null && groups.size() > 0 ? groups.iterator().next() : null;
	}

	public Set<ArtifactDto> getGroups(String param) {
		Set<ArtifactDto> result = Collections.emptySet();
		Object val = getAttribute(param);
		// The predicate is applied to the raw value first, so a single group object gives a
		// singleton set. Only non-group collections are filtered element by element.
		if (TrackerItemFieldHandler.GroupPredicate.evaluate(val)) {
			result = Collections.singleton((ArtifactDto) val);
		}
		else if (val instanceof Collection<?>) {
			result = new LinkedHashSet<ArtifactDto>((List<ArtifactDto>)
				CollectionUtils.select((Collection<?>) val, TrackerItemFieldHandler.GroupPredicate));
		}
		return result;
	}

	public UserDto getUser(String param) {
		Set<UserDto> users = getUsers(param);
		return users != null && users.size() > 0 ? users.iterator().next() : null;
	}

	public Set<UserDto> getUsers(String param) {
		throw new UnsupportedOperationException("WorkflowActionDto.getUsers()");
	}

	/**
	 * Keeps only values accepted by PrincipalPredicate. A single principal becomes a singleton
	 * list. For a collection, the ArrayList is sized to the whole collection even when some
	 * elements are filtered out, and an empty collection returns the immutable empty list.
	 */
	public List<? extends NamedDto> getMembers(String param) {
		List<NamedDto> result = Collections.emptyList();
		Object members = getAttribute(param);
		if (TrackerItemFieldHandler.PrincipalPredicate.evaluate(members)) {
			result = Collections.singletonList((NamedDto) members);
		}
		else if (members instanceof Collection<?>) {
			Collection<?> memberCollection = (Collection<?>) members;
			if (memberCollection.size() > 0) {
				result = new ArrayList<NamedDto>(memberCollection.size());
				for (Object member : memberCollection) {
					if (TrackerItemFieldHandler.PrincipalPredicate.evaluate(member)) {
						result.add((NamedDto) member);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Besides a tracker itself or the first tracker in a collection, it also accepts a
	 * WorkflowActionHolder and returns that holder's tracker.
	 */
	public TrackerDto getTracker(String param) {
		TrackerDto result = null;
		Object val = getAttribute(param);
		if (val instanceof TrackerDto) {
			result = (TrackerDto) val;
		}
		else if (val instanceof WorkflowActionHolder) {
			result = ((WorkflowActionHolder) val).getTracker();
		}
		else if (val instanceof Collection<?>) {
			List<TrackerDto> trackers = (List<TrackerDto>) CollectionUtils.select((Collection<?>) val, TrackerItemFieldHandler.TrackerPredicate);
			if (trackers != null && trackers.size() > 0) {
				result = trackers.get(0);
			}
		}
		return result;
	}

	/**
	 * A WorkflowActionHolder yields a singleton list holding its tracker, even when that tracker
	 * is null.
	 */
	public List<TrackerDto> getTrackers(String param) {
		List<TrackerDto> result = Collections.emptyList();
		Object val = getAttribute(param);
		if (val instanceof TrackerDto) {
			result = Collections.singletonList((TrackerDto) val);
		}
		else if (val instanceof WorkflowActionHolder) {
			result = Collections.singletonList(((WorkflowActionHolder) val).getTracker());
		}
		else if (val instanceof Collection<?>) {
			result = (List<TrackerDto>) CollectionUtils.select((Collection<?>) val, TrackerItemFieldHandler.TrackerPredicate);
		}
		return result;
	}

	/**
	 * Returns the value when it is already a field, otherwise the first FieldPredicate match in a
	 * collection. Anything else gives null.
	 */
	public TrackerLayoutLabelDto getField(String param) {
		TrackerLayoutLabelDto result = null;
		Object val = getAttribute(param);
		if (val instanceof TrackerLayoutLabelDto) {
			result = (TrackerLayoutLabelDto) val;
		}
		else if (val instanceof Collection<?>) {
			List<TrackerLayoutLabelDto> fields = (List<TrackerLayoutLabelDto>)
				CollectionUtils.select((Collection<?>) val, TrackerItemFieldHandler.FieldPredicate);

			if (fields != null && fields.size() > 0) {
				result = fields.get(0);
			}
		}
		return result;
	}

	public List<TrackerLayoutLabelDto> getFields(String param) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();
		Object val = getAttribute(param);
		if (val instanceof TrackerLayoutLabelDto) {
			result = Collections.singletonList((TrackerLayoutLabelDto) val);
		}
		else if (val instanceof Collection<?>) {
			result = (List<TrackerLayoutLabelDto>) CollectionUtils.select((Collection<?>) val, TrackerItemFieldHandler.FieldPredicate);
		}
		return result;
	}

	/**
	 * Same pattern as getField, using ChoiceOptionPredicate to select options from a collection.
	 */
	public TrackerChoiceOptionDto getChoiceOption(String param) {
		TrackerChoiceOptionDto result = null;
		Object val = getAttribute(param);
		if (val instanceof TrackerChoiceOptionDto) {
			result = (TrackerChoiceOptionDto) val;
		}
		else if (val instanceof Collection<?>) {
			List<TrackerChoiceOptionDto> options = (List<TrackerChoiceOptionDto>)
				CollectionUtils.select((Collection<?>) val, TrackerItemFieldHandler.ChoiceOptionPredicate);

			if (options != null && options.size() > 0) {
				result = options.get(0);
			}
		}
		return result;
	}

	public List<TrackerChoiceOptionDto> getChoiceOptions(String param) {
		List<TrackerChoiceOptionDto> result = Collections.emptyList();
		Object val = getAttribute(param);
		if (val instanceof TrackerChoiceOptionDto) {
			result = Collections.singletonList((TrackerChoiceOptionDto) val);
		}
		else if (val instanceof Collection<?>) {
			result = (List<TrackerChoiceOptionDto>) CollectionUtils.select((Collection<?>) val, TrackerItemFieldHandler.ChoiceOptionPredicate);
		}
		return result;
	}

	public AssociationDto<TrackerItemDto, TrackerItemDto> getAssociation(String param) {
		return null;
	}

	public TrackerItemReviewConfig getReviewConfig(String param) {
		return null;
	}

	/**
	 * Defines in which user context the Workflow Action will be executed.
	 * @return user the execute as user
	 */
	public UserDto getExecuteAs() {
		return executeAs;
	}

	/**
	 * Defines in which user context the Workflow Action will be executed.
	 * @param executeAs user the execute as user
	 */
	public void setExecuteAs(UserDto executeAs) {
		this.executeAs = executeAs;
	}

	public WorkFlowActionReferenceSettings getReferenceSettings() {
		return this.referenceSettings;
	}

	public void setReferenceSettings(WorkFlowActionReferenceSettings referenceSettings) {
		this.referenceSettings = referenceSettings;
	}

	public List<LabelDto> getTags() {
		return tags;
	}

	public void setTags(List<LabelDto> tags) {
		this.tags = tags;
	}

	public String getStatusForTaggedSprints() {
		return statusForTaggedSprints;
	}

	public void setStatusForTaggedSprints(String statusForTaggedSprints) {
		this.statusForTaggedSprints = statusForTaggedSprints;
	}

	/**
	 * Always appends "#" followed by the generic reference ID, even when it is null, for example
	 * "selfUpdates#null". It then adds the filter and the condition in brackets.
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder(128);
		buf.append(getName()).append("#").append(getGenericReferenceId());
		if (this.foreignItemFilter != null) {
			buf.append(this.foreignItemFilter);
		}
		if (this.condition != null) {
			buf.append(" [").append(this.condition).append("]");
		}
		return buf.toString();
	}

	/**
	 * Chooses ID-based hashing when the update has an ID and name-based hashing otherwise,
	 * matching equalFieldUpdate. A null offset hashes to 0, just like Integer 0, and a null
	 * required flag adds 0 just like false, so values that equalFieldUpdate treats as equal hash
	 * the same.
	 */
	public static int hashCode(TrackerLayoutLabelDto update) {
		int result = 0;
		if (update != null) {
			result =
				(update.getId() != null ? IdentifiableDto.hashCode(update) : NamedDto.hashCode(update)) ^
				(update.getCols() != null ? update.getCols().hashCode() : 0) ^
				(update.getOffset() != null ? update.getOffset().hashCode() : 0) ^
				(update.getFlags() != null ? update.getFlags().hashCode() : 0) ^
				(update.getRows() != null ? update.getRows().hashCode() : 0) ^
				(update.getDefaultValue() != null ? update.getDefaultValue().hashCode() : 0) ^
				(update.getFormula() != null ? update.getFormula().hashCode() : 0) ^
				(update.getFilter() != null ? update.getFilter().hashCode() : 0) ^
				(Boolean.TRUE.equals(update.getRequired()) ? 1 : 0);
		}
		return result;
	}

	/**
	 * Only ID 83 is remapped, and only when cols lies strictly between 0 and 100000. For example,
	 * cols 12 gives 900012, while cols 0 or null keeps 83. A null update or ID gives null.
	 */
	public static Integer fieldUpdateId(TrackerLayoutLabelDto update) {
		Integer result = (update != null ? update.getId() : null);
		if (result != null && result.intValue() == 83) {
			if (update.getCols() != null && update.getCols().intValue() > 0 &&
				update.getCols().intValue() < 100000) {
				// "Field per role" updates keep the role ID in cols; it is mapped to a fake ID
				// above ROLE_STAFF_OFFSET to avoid conflicts with real field IDs.
				result = Integer.valueOf(ROLE_STAFF_OFFSET + update.getCols().intValue());
			}
		}
		return result;
	}

	/**
	 * Reverses fieldUpdateId for the range 900001 to 999999, which covers every value that
	 * fieldUpdateId can produce. For example, 900012 gives back 83, but the role number (12) is
	 * not returned. Other IDs pass through unchanged from PersistenceUtils.getId.
	 */
	public static Integer updateFieldId(Object id) {
		Integer result = PersistenceUtils.getId(id);
		if (result != null && result.intValue() > ROLE_STAFF_OFFSET && result.intValue() < 1000000) {
			result = Integer.valueOf(83);
		}
		return result;
	}

	/**
	 * Identity short-circuits, including two nulls. IDs are checked through
	 * IdentifiableDto.equals. Names are compared only when src has no ID. Null offsets count as 0
	 * and a null required flag counts as false, so offset null versus 0, or required null versus
	 * FALSE, still match.
	 */
	public static boolean equalFieldUpdate(TrackerLayoutLabelDto src, TrackerLayoutLabelDto trg) {
		if (src == trg)
			return true;

		if (src == null || trg == null)
			return false;

		return
			IdentifiableDto.equals(src, trg) &&
			(src.getId() != null || NamedDto.compareNames(src, trg) == 0) &&
			IdentifiableDto.compareInteger(src.getCols(), trg.getCols()) == 0 &&
			(src.getOffset() != null ? src.getOffset().intValue() : 0) ==
			(trg.getOffset() != null ? trg.getOffset().intValue() : 0) &&
			IdentifiableDto.compareInteger(src.getFlags(), trg.getFlags()) == 0 &&
			IdentifiableDto.compareInteger(src.getRows(), trg.getRows()) == 0 &&
			NamedDto.compareString(src.getDefaultValue(), trg.getDefaultValue()) == 0 &&
			NamedDto.compareString(src.getFormula(), trg.getFormula()) == 0 &&
			NamedDto.compareString(src.getFilter(), trg.getFilter()) == 0 &&
			Boolean.TRUE.equals(src.getRequired()) == Boolean.TRUE.equals(trg.getRequired());
	}

	/**
	 * Order-dependent, like List.hashCode. A null or empty collection gives 0; otherwise the
	 * result starts at 1 and each element folds in. For example, a single update with hash h gives
	 * 31 + h.
	 */
	public static int hashCode(Collection<TrackerLayoutLabelDto> updates) {
		int result = 0;
		if (updates != null && updates.size() > 0) {
			result = 1;
			for (TrackerLayoutLabelDto update : updates) {
				result = 31 * result + hashCode(update);
			}
		}
		return result;
	}

	/**
	 * The TreeSet returns the distinct IDs in ascending order, with role-based updates already
	 * mapped above ROLE_STAFF_OFFSET. Null entries are skipped.
	 */
	public static Set<Integer> fieldUpdateIds(Collection<TrackerLayoutLabelDto> updates) {
		Set<Integer> result = Collections.emptySet();
		if (updates != null && updates.size() > 0) {
			result = new TreeSet<Integer>();
			for (TrackerLayoutLabelDto update : updates) {
				if (update != null) {
					result.add(fieldUpdateId(update));
				}
			}
		}
		return result;
	}

	/**
	 * Groups updates by fieldUpdateId in a HashMap, then by offset in a TreeMap, with a null
	 * offset stored under 0. A later update with the same ID and offset replaces the earlier one.
	 * The inner maps iterate in ascending offset order.
	 */
	public static Map<Integer, Map<Integer, TrackerLayoutLabelDto>> fieldUpdateLookupMap(Collection<TrackerLayoutLabelDto> updates) {
		Map<Integer, Map<Integer, TrackerLayoutLabelDto>> result = Collections.emptyMap();
		if (updates != null && updates.size() > 0) {
			result = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>(updates.size());
			for (TrackerLayoutLabelDto update : updates) {
				if (update != null) {
					Integer updateId = fieldUpdateId(update);
					Map<Integer, TrackerLayoutLabelDto> updatesPerField = result.get(updateId);
					if (updatesPerField == null) {
						result.put(updateId, updatesPerField = new TreeMap<Integer, TrackerLayoutLabelDto>());
					}
					updatesPerField.put(update.getOffset() != null ? update.getOffset() : Integer.valueOf(0), update);
				}
			}
		}
		return result;
	}

	/**
	 * Same grouping as fieldUpdateLookupMap but keyed by parameter name. Entries with a null name
	 * are skipped, and a later entry with the same name and offset replaces the earlier one.
	 */
	public static Map<String, Map<Integer, TrackerLayoutLabelDto>> parameterLookupMap(Collection<TrackerLayoutLabelDto> parameters) {
		Map<String, Map<Integer, TrackerLayoutLabelDto>> result = Collections.emptyMap();
		if (parameters != null && parameters.size() > 0) {
			result = new HashMap<String, Map<Integer, TrackerLayoutLabelDto>>(parameters.size());
			for (TrackerLayoutLabelDto parameter : parameters) {
				if (parameter != null && parameter.getName() != null) {
					Map<Integer, TrackerLayoutLabelDto> valuesPerParam = result.get(parameter.getName());
					if (valuesPerParam == null) {
						result.put(parameter.getName(), valuesPerParam = new TreeMap<Integer, TrackerLayoutLabelDto>());
					}
					valuesPerParam.put(parameter.getOffset() != null ? parameter.getOffset() : Integer.valueOf(0), parameter);
				}
			}
		}
		return result;
	}

	/**
	 * Flattens the grouped maps back into one list: groups in the collection's iteration order,
	 * each group's values in its own map order. For TreeMap groups that means ascending offset.
	 * Null or empty groups contribute nothing.
	 */
	public static List<TrackerLayoutLabelDto> fieldList(Collection<Map<Integer, TrackerLayoutLabelDto>> fields) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();
		if (fields != null && fields.size() > 0) {
			result = new ArrayList<TrackerLayoutLabelDto>(fields.size() + 4);
			for (Map<Integer, TrackerLayoutLabelDto> values : fields) {
				if (values != null && values.size() > 0) {
					for (TrackerLayoutLabelDto value : values.values()) {
						result.add(value);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Workflow action parameters do not have discrete IDs so the comparison
	 * is performed using parameter names.
	 */
	public static boolean equalParameters(Collection<TrackerLayoutLabelDto> params1, Collection<TrackerLayoutLabelDto> params2) {
		// A null or empty first list equals only a null or empty second list. After the size
		// check, each named param1 removes its name and offset partner from the lookup, and any
		// leftover entry means a mismatch. For example, [a@0, a@1] against [a@1, a@0] empties the
		// lookup and returns true if every pair matches.
		if (params1 == null || params1.size() <= 0) {
			return (params2 == null || params2.isEmpty());
		}

		if (params2 == null || params2.size() != params1.size()) {
			return false;
		}

		Map<String, Map<Integer, TrackerLayoutLabelDto>> lookup2 = parameterLookupMap(params2);
		for (TrackerLayoutLabelDto param1 : params1) {
			if (param1 != null && param1.getName() != null) {
				Map<Integer, TrackerLayoutLabelDto> valuesPerParam = lookup2.get(param1.getName());
				if (valuesPerParam != null) {
					// Removing the matched entry stops one param2 from answering two params1
					// entries. If nothing sits at that offset, param2 is null and equalFieldUpdate
					// returns false.
					TrackerLayoutLabelDto param2 = valuesPerParam.remove(param1.getOffset() != null ? param1.getOffset() : Integer.valueOf(0));
					if (valuesPerParam.isEmpty()) {
						lookup2.remove(param1.getName());
					}
					if (!equalFieldUpdate(param1, param2)) {
						return false;
					}
				}
				else {
					return false;
				}
			}
		}

		return lookup2.isEmpty();
	}

	/**
	 * Same matching as equalParameters but keyed by fieldUpdateId instead of name. Two role-based
	 * updates for different roles therefore fall into different groups. Null entries in updates1
	 * are skipped.
	 */
	public static boolean equalFieldUpdates(Collection<TrackerLayoutLabelDto> updates1, Collection<TrackerLayoutLabelDto> updates2) {
		if (updates1 == null || updates1.size() <= 0) {
			return (updates2 == null || updates2.isEmpty());
		}

		if (updates2 == null || updates2.size() != updates1.size()) {
			return false;
		}

		Map<Integer, Map<Integer, TrackerLayoutLabelDto>> lookup2 = fieldUpdateLookupMap(updates2);
		for (TrackerLayoutLabelDto update1 : updates1) {
			if (update1 != null) {
				Integer updateId = fieldUpdateId(update1);
				Map<Integer, TrackerLayoutLabelDto> updatesPerField = lookup2.get(updateId);
				if (updatesPerField != null) {
					TrackerLayoutLabelDto update2 = updatesPerField.remove(update1.getOffset() != null ? update1.getOffset() : Integer.valueOf(0));
					if (updatesPerField.isEmpty()) {
						lookup2.remove(updateId);
					}
					if (!equalFieldUpdate(update1, update2)) {
						return false;
					}
				}
				else {
					return false;
				}
			}
		}

		return lookup2.isEmpty();
	}

	/**
	 * Compares name, reference ID, ordinal, attribute maps, condition by ID and name, filter,
	 * parameters and field updates regardless of their order, run-as user by ID, and reference
	 * settings by identity. Tags are compared as collections regardless of order but counting
	 * duplicates. statusForTaggedSprints is compared ignoring case, and only when src has tags.
	 */
	public static boolean equalAction(WorkflowActionDto src, WorkflowActionDto trg) {
		if (src == trg)
			return true;

		if (src == null || trg == null)
			return false;

		return
			NamedDto.compareNames(src, trg) == 0 &&
			IdentifiableDto.compareInteger(src.getGenericReferenceId(), trg.getGenericReferenceId()) == 0 &&
			IdentifiableDto.compareInteger(src.getOrdinal(), trg.getOrdinal()) == 0 &&
			src.getAttributes().equals(trg.getAttributes()) &&
			IdentifiableDto.equals(src.getCondition(), trg.getCondition()) &&
			NamedDto.compareNames(src.getCondition(), trg.getCondition()) == 0 &&
			(src.getForeignItemFilter() == trg.getForeignItemFilter() ||
				src.getForeignItemFilter() != null && src.getForeignItemFilter().equals(trg.getForeignItemFilter())) &&
			equalParameters(src.getParameters(), trg.getParameters()) &&
			equalFieldUpdates(src.getFieldUpdates(), trg.getFieldUpdates()) &&
			IdentifiableDto.equals(src.getExecuteAs(), trg.getExecuteAs()) &&
			src.getReferenceSettings() == trg.getReferenceSettings() &&
			(src.getTags() == null ?
				trg.getTags() == null :
				trg.getTags() != null &&
				CollectionUtils.isEqualCollection(src.getTags(), trg.getTags()) &&
				StringUtils.equalsIgnoreCase(src.getStatusForTaggedSprints(), trg.getStatusForTaggedSprints()));
	}

	/**
	 * Compares position by position, so the same actions in another order are not equal. A null
	 * list and an empty list count as equal.
	 */
	public static boolean equalActions(List<WorkflowActionDto> src, List<WorkflowActionDto> trg) {
		if (src == null || src.size() <= 0) {
			return (trg == null || trg.size() <= 0);
		}

		if (trg == null || trg.size() != src.size()) {
			return false;
		}

		for (int ind = 0; ind < src.size(); ind++) {
			if (!equalAction(src.get(ind), trg.get(ind))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Actions with a null name are skipped. Because alternateKey() leaves out parameters, two
	 * actions with the same name, reference ID and filter collide, and the later one replaces the
	 * earlier. With no actions, the result is an immutable empty map.
	 */
	public static Map<AlternateKey, WorkflowActionDto> createLookupMapByAlternateKey(Collection<WorkflowActionDto> actions) {
		Map<AlternateKey, WorkflowActionDto> result = Collections.emptyMap();
		if (actions != null && actions.size() > 0) {
			result = new HashMap<AlternateKey, WorkflowActionDto>(actions.size());
			for (WorkflowActionDto action : actions) {
				if (action != null && action.getName() != null) {
					result.put(action.alternateKey(), action);
				}
			}
		}
		return result;
	}

	public TrackerItemDto getInitiator() {
		return initiator;
	}

	public void setInitiator(TrackerItemDto initiator) {
		this.initiator = initiator;
	}
}
