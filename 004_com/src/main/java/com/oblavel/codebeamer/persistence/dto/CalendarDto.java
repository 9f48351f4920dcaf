package com.oblavel.codebeamer.persistence.dto;

/**
 * Transfer object for a full calendar element.
 * 
 */
public class CalendarDto extends ArtifactDto {
	/** default type for a calendar */
	public static final int TYPE = 9;
	
	/**
	 * Creates new instance with default values.
	 */
	public CalendarDto() {
		super();
		// The calendar type is set after the super constructor, so anything read during super
		// construction still sees the old type.
		setTypeId(TYPE);
	}
	
	/**
	 * Calendar instance with given record ID.
	 * 
	 * @param id the record's unique identifier.
	 */
	public CalendarDto(Integer id) {
		this();
		setId(id);
	}
	
	/**
	 * Helper function, which shows, if this type of object may contain
	 * inbound links or/and child elements.
	 * 
	 * @return <code>true</code> if this element may act as a parent
	 * to other elements.
	 */
	@Override
	public boolean isDirectory() {
		return true;
	}
	
	/**
	 * Get an interwiki link string to calendar.
	 * 
	 * @return link to this object. Never null.
	 */
	@Override
	public String getInterwikiLink() {
		// Calendars share the directory interwiki prefix and document URL because they act as
		// directories.
		return "[DIR:" + getId() + "]";
	}
	
	/**
	 * Get a standardized URL reference to this entity.
	 * 
	 * @return reference to the calendar entry. 
	 */
	@Override
	public String getUrlLink() {
		return "/proj/doc.do?doc_id=" + getId();
	}
	
	/**
	 * Get the appropriate icon URL.
	 * 
	 * @return string pointing to the icon.
	 */
	@Override
	public String getIconUrl() {
		return "/images/entity/calendar.gif";
	}
}
