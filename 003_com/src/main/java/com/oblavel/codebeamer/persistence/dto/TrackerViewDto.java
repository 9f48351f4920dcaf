package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Date;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Tracker filter (saved search) DTO class. It is used on lists to save filter
 * criteria and sorting of lists. <br>
 * For example it saves if somebody wants to see all open low priority tasks or
 * all bugs assigned to him etc.
 */
public class TrackerViewDto extends NamedDto implements ReferableDto, Predicate {

	public static final Integer TRACKER_VIEW_TYPE = Integer.valueOf(1);

	public static final String ASCENDING = "A";

	public static final String DESCENDING = "D";

	/**
	 * Together with entityId this says which kind of object the view belongs to; TRACKER_VIEW_TYPE
	 * is the value 1.
	 */
	private Integer typeId;
	private Integer entityId;
	private UserDto user;

	// The saved search criteria - this string can be turned into predicates to
	// select the appropriate tracker items
	private String criteria;
	private String rawCriteria;
	private String advancedCriteria;

	private String sorting;

	private Date createdAt;

	private Integer offset;
	
	/**
	 * The predicate object used to find related tracker items
	 */
	private transient Predicate predicate;

	/**
	 * The factory to create new predicate from the raw creteria.
	 */
	private static PredicateFactory predicateFactory;

	public TrackerViewDto() {
		// Empty constructor
	}

	public TrackerViewDto(Integer trackerViewId) {
		super(trackerViewId);
	}

	public TrackerViewDto(TrackerViewDto trackerView) {
		super(trackerView);
		if (trackerView != null) {
			this.typeId = trackerView.getTypeId();
			this.entityId = trackerView.getEntityId();
			this.user = trackerView.getUser();
			this.createdAt = trackerView.getCreatedAt();
			this.offset = trackerView.getOffset();
			this.criteria = trackerView.getCriteria();
			this.rawCriteria = trackerView.getRawCriteria();
			this.advancedCriteria = trackerView.getAdvancedCriteria();
			this.sorting = trackerView.getSorting();
			// Copies the cached predicate reference, so the copy shares it until its raw criteria
			// are changed through setRawCriteria.
			this.predicate = trackerView.getPredicate();
		}
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	public Integer getEntityId() {
		return entityId;
	}

	public void setEntityId(Integer entityId) {
		this.entityId = entityId;
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public boolean isPublic() {
		// A view with no owner, or an owner without an id, counts as public.
		return (user == null || user.getId() == null);
	}

	public Integer getTypeId() {
		return typeId;
	}

	public void setTypeId(Integer typeId) {
		this.typeId = typeId;
	}

	public String getSorting() {
		return sorting;
	}

	public void setSorting(String sorting) {
		this.sorting = sorting;
	}

	public String getAdvancedCriteria() {
		return advancedCriteria;
	}

	public void setAdvancedCriteria(String advancedCriteria) {
		this.advancedCriteria = advancedCriteria;
	}

	public String getRawCriteria() {
		return rawCriteria;
	}

	/**
	 * Sets up the rawCriteria fields and nulls the predicate
	 * 
	 * @param rawCriteria the raw criteria
	 */
	public void setRawCriteria(String rawCriteria) {
		this.rawCriteria = rawCriteria;
		// Clears the cached predicate so the next getPredicate call rebuilds it from the new
		// criteria; assigning the raw criteria field any other way would leave a stale predicate.
		this.predicate = null;
	}

	/**
	 * Returns the predicate belonging to this tracker view
	 * 
	 * @return the predicate belonging to this tracker view
	 */
	public Predicate getPredicate() {
		if ((predicate == null) && (predicateFactory != null)) {
			// The result is cached even when it is null? No: a null result stays null and the
			// factory is asked again on the next call.
			predicate = predicateFactory.createPredicate(this);
		}
		return predicate;
	}

	/**
	 * Sets up the predicate explicitly
	 * 
	 * @param predicate the predicate beloning to this tracker view
	 */
	public void setPredicate(Predicate predicate) {
		this.predicate = predicate;
	}

	/**
	 * Evaluates wether the supplied Object match the criteria of this tracker view
	 * 
	 * @param entity a tracker item or its DTO class
	 * @return true if the object matches the current predicate
	 */
	public boolean evaluate(Object entity) {
		if (entity == null) {
			return false;
		}
		
		// Blank raw criteria match every non-null entity without consulting the predicate or the
		// factory.
		if (StringUtils.isBlank(rawCriteria)) {
			return true;
		}
		
		// With no factory registered, or a factory returning null, every entity fails to match.
		return getPredicate() != null ? predicate.evaluate(entity) : false;
	}

	public Integer getOffset() {
		return offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	/**
	 * Get the default sorting column name.
	 *
	 * @return the default sorting column name, or {@code null} when there's no
	 *         default sorting column. It's possible when no view selected
	 *         in a workspace, the we've no proper default sorting column name.
	 */
	public String getDefaultSort() {
		// Sorting is read as "column-order" with optional ";" separated further entries, e.g.
		// "name-A;id-D" gives default column "name"; without a '-' there is no default column.
		if (sorting == null || "".equals(sorting.trim()) || sorting.indexOf('-') == -1) {
			return null;
		}

		return sorting.substring(0, sorting.indexOf('-'));
	}

	/**
	 * Get the default sorting way. It could be 'A' => Ascending (default), or
	 * 'D' => Descending.
	 *
	 * @return the default sorting way.
	 */
	public String getDefaultOrder() {
		if (sorting == null || "".equals(sorting.trim()) || sorting.indexOf('-') == -1) {
			return ASCENDING;
		}

		String order = "";
		if (sorting.indexOf(';') != -1) {
			// Only the first entry is read: for "name-D;id-A" the order text is "D", so the result
			// is DESCENDING.
			order = sorting.substring(sorting.indexOf('-') + 1, sorting.indexOf(';'));
		} else {
			order = sorting.substring(sorting.indexOf('-') + 1);
		}

		// Anything that does not begin with "A", including an empty order after the '-', is
		// treated as descending.
		if (order.startsWith(ASCENDING)) {
			return ASCENDING;
		}

		return DESCENDING;
	}

	/**
	 *
	 * @return true, if the view is editable; false otherwise.
	 */
	public boolean isEditable() {
		// Only views with a positive id are editable; unsaved views (null id) and ids of zero or
		// below are not.
		if (this.getId() != null && this.getId() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof TrackerViewDto)) {
			return false;
		}
		TrackerViewDto trackerView = (TrackerViewDto) other;
		// Equality uses only id and name, so two views with different criteria but the same id and
		// name are equal; hashCode uses the same two fields to stay consistent.
		return new EqualsBuilder()
				.append(getId(), trackerView.getId()).append(getName(), trackerView.getName()).isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(13, 97).appendSuper(45)
				.append(getId()).append(getName()).toHashCode();
	}

	@Override
	public String toString() {
		return "TrackerViewDto[id=<" + getId() + ">, type=<" + typeId + ">, entity=<" + entityId + ">, name=<" + getName() + ">, criteria=<" + criteria + ">]";
	}

	@Override
	public String getIconUrl() {
		return null;
	}

	@Override
	public String getInterwikiLink() {
		return null;
	}

	@Override
	public String getShortDescription() {
		return getName();
	}

	@Override
	public String getUrlLink() {
		return null;
	}

	/**
	 * Returns the predicate factory
	 * 
	 * @return the predicate factory instance
	 */
	public static PredicateFactory getPredicateFactory() {
		return predicateFactory;
	}

	/**
	 * Sets up the predicate factory. To use the evaluate method of the TrackerView you must set up a predicateFactory beforehand.
	 * 
	 * @param factory the predicate factory object
	 */
	public static void setPredicateFactory(PredicateFactory factory) {
		predicateFactory = factory;
	}

	/**
	 * Interface for the predicate creating factory
	 */
	public interface PredicateFactory {
		
		/**
		 * Creates the current predicate belonging to a tracker view instance
		 * 
		 * @param tv the TrackerViewDto instance based on which the predicate will be created
		 * @return the new Predicate
		 */
		Predicate createPredicate(TrackerViewDto tv);
	}
}
