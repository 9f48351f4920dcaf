/*
 * Shared helpers for report exporters that turn the results of a report's tracker queries into a
 * file returned by getFile. Subclasses run each query and, per item and field, call
 * getQueryItemFieldValue to decode the raw value, then format it with getNamedDtoValue and
 * convertListToString, which they may override. The association type map and the field resolver
 * are cached per instance and released by clear, which finalize also calls; getAssocTypes rebuilds
 * the map on its next call after clear. Comments and associations for a batch of items are fetched
 * in one DAO call and grouped by item id.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemCommentDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Base class for tracker report results exporter implementations.
 *
 */
public abstract class TrackerReportResultExporter {


	protected static final String DESCRIPTION = "Description";

	protected static final String ASSOCIATIONS = "Associations";

	protected static final String COMMENT = "Comments";
	
	protected static final String HISTORY = "History";

	protected static final String CHILDREN = "Children";

	protected static final String CREATED = "Created";

	/**
	 * Number of items per page that subclasses request when they set up a query's paging.
	 */
	protected static final int PAGE_SIZE = 500;

	/**
	 * The FastDateFormat instances format output in the JVM default time zone, while the two
	 * SimpleDateFormat instances are switched to GMT in the constructor and are only used for
	 * parsing in convertStringToDate.
	 */
	protected final FastDateFormat dateFomat = FastDateFormat.getInstance("yyyy.MM.dd");
	protected final DateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	protected final FastDateFormat dateTimeFomat = FastDateFormat.getInstance("yyyy.MM.dd HH:mm");
	protected final DateFormat gmtDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	protected ArtifactDto repdoc;

	protected Report report;

	protected UserDto user;

	protected TrackerItemFieldHandler resolver;

	/**
	 * Requested association types.
	 */
	private Map<Integer, AssociationTypeDto> assocTypes = null;

	public TrackerReportResultExporter(final Report report, final UserDto user, final ArtifactDto doc) {
		super();
		this.repdoc = doc;
		this.report = report;
		this.user = user;
		// Both parsing formats use the same GMT zone, so date-only and date-time strings are read
		// in one zone; the date-time format takes the zone object from the date format.
		gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT0"));
		gmtDateTimeFormat.setTimeZone(gmtDateFormat.getTimeZone());
		// The resolver is obtained for the exporting user and is used by getHistoryValue to turn
		// stored field values into entities.
		resolver = TrackerItemFieldHandler.getInstance(user);


	}

	public abstract File getFile() throws IOException;

	@Override
	protected void finalize() throws Throwable {
		// Releases the cached data before collection; clear checks each field for null, so it can
		// also have run earlier.
		clear();
		super.finalize();
	}

	public void clear() {
		if (assocTypes != null) {
			assocTypes.clear();
			// Setting the field to null rather than only emptying the map makes getAssocTypes
			// reload the types from the DAO on the next call.
			assocTypes = null;
		}
		if (resolver != null) {
			resolver.clear();
		}
	}

	protected List<TrackerItemDto> applyPropertyLevelSecurity(final UserDto usr, final List<TrackerItemDto> items) {
		return TrackerItemManager.getInstance().applyPropertyLevelSecurity(usr, items);
	}

	/**
	 * Lazily builds a lookup map of all association types keyed by type id on first call and
	 * returns the same map until clear runs.
	 */
	public Map<Integer, AssociationTypeDto> getAssocTypes() {
		if (assocTypes == null) {
			assocTypes = PersistenceUtils.createLookupMap(AssociationDaoImpl.getInstance().findTypes());
		}
		return assocTypes;
	}

	/**
	 * Returns null for a null id or for an id absent from the lookup map; only a non-null id
	 * triggers the lazy load.
	 */
	public AssociationTypeDto getAssocType(final Integer typeId) {
		AssociationTypeDto assocType = null;
		if (typeId != null) {
			assocType = getAssocTypes().get(typeId);
		}
		return assocType;
	}

	public Map<Integer, List<TrackerItemCommentDto>> getItemsComments(final UserDto usr, final List<TrackerItemDto> items) {
		Map<Integer, List<TrackerItemCommentDto>> comments = Collections.emptyMap();
		if (items != null && !items.isEmpty()) {
			comments = new HashMap<Integer, List<TrackerItemCommentDto>>(items.size());
			// All comments of all items come back in one list and are bucketed by their item's id,
			// keeping the DAO order within each bucket; items without comments get no key, so
			// callers receive null for them.
			List<TrackerItemCommentDto> allComments = TrackerItemCommentDaoImpl.getInstance().findByItems(usr, items);
			for (TrackerItemCommentDto comment : allComments) {
				Integer trackerItemId = comment.getTrackerItem().getId();
				List<TrackerItemCommentDto> itemComments = comments.get(trackerItemId);
				if (itemComments == null) {
					comments.put(trackerItemId, itemComments = new ArrayList<TrackerItemCommentDto>());
				}
				itemComments.add(comment);
			}
		}
		return comments;
	}

	/**
	 * Gives each tracker item the associations seen from its own side: the stored association goes
	 * under its from-end item and an inverted clone goes under its to-end item, so one association
	 * between two tracker items is listed twice. Ends that are not tracker items or have no id get
	 * no entry.
	 */
	public Map<Integer, List<AssociationDto>> getItemsAssociations(final Collection<TrackerItemDto> items) {
		Map<Integer, List<AssociationDto>> associations = Collections.emptyMap();
		if (items != null && !items.isEmpty()) {
			associations = new HashMap<Integer, List<AssociationDto>>(items.size());
			List<AssociationDto> allAssocs = AssociationDaoImpl.getInstance().findByTrackerItems(items, true);
			if (allAssocs != null && !allAssocs.isEmpty()) {
				for (AssociationDto assoc : allAssocs) {
					ReferenceDto from = assoc.getFrom();
					if (from != null && from.getId() != null && EntityCache.TRACKER_ITEM_TYPE.equals(from.getTypeId())) {
						List<AssociationDto> itemAssocs;
						if ((itemAssocs = associations.get(from.getId())) == null) {
							associations.put(from.getId(), itemAssocs = new ArrayList<AssociationDto>());
						}
						itemAssocs.add(assoc);
					}
					ReferenceDto to = assoc.getTo();
					if (to != null && to.getId() != null && EntityCache.TRACKER_ITEM_TYPE.equals(to.getTypeId())) {
						List<AssociationDto> itemAssocs;
						if ((itemAssocs = associations.get(to.getId())) == null) {
							associations.put(to.getId(), itemAssocs = new ArrayList<AssociationDto>());
						}
						// The clone keeps the stored association unchanged in the from-end list.
						// For example a PARENT association from item 5 to item 9 is listed under 5
						// as 5 to 9 PARENT and under 9 as 9 to 5 CHILD.
						assoc = (AssociationDto)assoc.clone();
						assoc.setFrom(to);
						assoc.setTo(from);
						// PARENT and CHILD swap to match the reversed direction; DEPENDS becomes
						// RELATED, and every other type keeps its id.
						if (AssociationTypeDto.PARENT.equals(assoc.getTypeId())) {
							assoc.setTypeId(AssociationTypeDto.CHILD);
						} else if (AssociationTypeDto.CHILD.equals(assoc.getTypeId())) {
							assoc.setTypeId(AssociationTypeDto.PARENT);
						} else if (AssociationTypeDto.DEPENDS.equals(assoc.getTypeId())) {
							assoc.setTypeId(AssociationTypeDto.RELATED);
						}
						itemAssocs.add(assoc);
					}
				}
			}
		}
		return associations;
	}

	/**
	 * Joins the display values of the elements with commas and no spaces, skipping elements whose
	 * value is null; a null or empty collection gives an empty string. The buffer is sized at 50
	 * characters per element.
	 */
	protected String convertListToString(final Collection<?> data) {
		if (data != null && !data.isEmpty()) {
			StringBuffer buf = new StringBuffer(50 * data.size());
			for(Object obj : data) {
				String value = getNamedDtoValue(obj);
				if (value != null) {
					if (buf.length() != 0) {
						buf.append(',');
					}
					buf.append(value);
				}
			}
			return buf.toString();
		}
		return "";
	}


	protected Date convertStringToDate(final String string) {
		Date date = null;
		if(StringUtils.isNotBlank(string)) {

			try {
				// A date-only string in yyyy-MM-dd form has 10 characters and uses the date
				// format; anything longer, such as yyyy-MM-dd HH:mm with 16, uses the date-time
				// format. Parse failures leave the result null.
				final DateFormat df = (string.length() > 10) ? gmtDateTimeFormat : gmtDateFormat;
				date = df.parse(string);
			} catch (Exception ex) {
				//do nothing, leave the date = null
			}
		}
		return date;
	}

	/**
	 * Produces the text shown for a value: users by alias name, tracker items as their bracketed
	 * key and id, other referables by interwiki link, with a short description appended for both
	 * referable kinds; named objects by name and anything else by toString. Null input gives null.
	 */
	protected String getNamedDtoValue(final Object dto) {
		String value = null;

		// UserDto is tested before ReferableDto, so users always get the alias name.
		if (dto instanceof UserDto) {
			value = UserManager.getInstance().getAliasName((UserDto)dto);
		} else if (dto instanceof ReferableDto) {
			ReferableDto ref = (ReferableDto)dto;
			StringBuffer buf = new StringBuffer(50);
			if (dto instanceof TrackerItemDto) {
				buf.append("[").append(((TrackerItemDto)dto).getKeyAndId()).append("]");
			} else {
				buf.append(ref.getInterwikiLink());
			}
			if (StringUtils.isNotBlank(ref.getShortDescription())) {
				// abbreviate keeps the result within 25 characters including the ellipsis, so a
				// 40-character description becomes its first 22 characters followed by "...".
				buf.append(" - ").append(StringUtils.abbreviate(ref.getShortDescription(), 25));
			}
			value = buf.toString();
		} else if (dto instanceof NamedDto) {
			value = ((NamedDto)dto).getName();
		} else if (dto != null) {
			value = dto.toString();
		}
		return value;
	}


	/**
	 * Turns a stored history value into display text; null fields or blank values are returned
	 * unchanged, as is a value the resolver cannot map.
	 */
	protected String getHistoryValue(final TrackerLayoutLabelDto field, String value) {
		if (field != null && StringUtils.isNotBlank(value)) {
			switch(field.getId()) {
			// fields whose history value resolves to a single referenced entity
			case 1:
			case 6:
			case 72:
			case 76: {
				NamedDto dto = resolver.resolveFieldValue(field.getId(), value);
				if (dto != null) {
					value = getNamedDtoValue(dto);
				}
				break;
			}
			default :
				// Other reference fields may hold several values, which are resolved and joined
				// with ", "; non-reference fields and empty resolutions keep the raw string.
				if (TrackerItemFieldHandler.fieldIsReference(field)) {
					List<NamedDto> dtos = resolver.resolveFieldValues(field.getId(), value);
					if (dtos != null && !dtos.isEmpty()) {
						StringBuffer buf = new StringBuffer(dtos.size() * 50);
						for(Iterator<NamedDto> it = dtos.iterator(); it.hasNext();) {
							buf.append(getNamedDtoValue(it.next()));
							if (it.hasNext()) {
								buf.append(", ");
							}
						}
						value = buf.toString();
					}
				}
			}
		}
		return value;
	}


	/**
	 * Reads the item's raw value for the field and, for strings, decodes it according to the input
	 * type of the query's merged field for the item's tracker. Any failure while decoding,
	 * including a lookup error, leaves the raw string as the result.
	 */
	protected Object getQueryItemFieldValue(final TrackerReportQuery query, final TrackerItemDto item, final TrackerLayoutLabelDto field) {
		Object value = TrackerLayoutLabelDto.getValue(item, field.getId());
		if (value instanceof String) {
			try {
				//decode field value
				TrackerLayoutLabelDto source = query.getMergedField(item.getTracker(), field);
				value = TrackerLayoutLabelDto.decodeString((String)value, source.getInputType());
			} catch(Throwable ex) {
				//ignore
			}
		}
		return value;
	}
}
