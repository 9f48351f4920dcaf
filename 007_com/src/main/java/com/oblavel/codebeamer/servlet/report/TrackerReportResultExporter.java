/*
 * Serves as the base for exporters of tracker report results. The constructor stores the report,
 * user, locale and decorator, builds GMT parse formats and per-user display formats, and then
 * calls init to turn the reference-export options into filter fields. Subclasses produce the
 * output through getFile and use the protected helpers to turn items, associations, history,
 * comments and referring issues into values and display text. Association types are loaded once on
 * demand and cached until clear drops them and clears the field resolver. getReferringIssues is
 * the only reader of the reference filters that init sets, and it returns an empty map unless
 * references export was switched on.
 */
package com.oblavel.codebeamer.servlet.report;

import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * The base class off all query result exporters off {@link TrackerReportQuery}.
 *
 */
public abstract class TrackerReportResultExporter {

	/**
	 * Orders revisions newest first by swapping the arguments, so a higher version sorts before a
	 * lower one. For example, versions 2, 5 and 3 become 5, 3 and 2. A null revision is compared
	 * as a null version.
	 */
	public static final Comparator<TrackerItemRevisionDto> SORT_DESCENDING_BY_REVISION = new Comparator<TrackerItemRevisionDto>() {
		@Override
		public int compare(final TrackerItemRevisionDto o1, final TrackerItemRevisionDto o2) {
			return IdentifiableDto.compareInteger( o2 != null ? o2.getVersion() : null, o1 != null ? o1.getVersion() : null);
		}
	};

	protected static final String DESCRIPTION = "Description";

	protected static final String ASSOCIATIONS = "Associations";

	protected static final String COMMENT = "Comments";

	protected static final String HISTORY = "History";

	protected static final String CHILDREN = "Children";

	protected static final String CREATED = "Created";

	protected static final int PAGE_SIZE = 500;

	/**
	 * These parse formats belong to each instance and are used by convertStringToDate; the
	 * constructor sets both of them to GMT.
	 */
	protected final DateFormat gmtDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	protected final DateFormat gmtDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	protected ArtifactDto repdoc;

	protected Report report;

	protected UserDto user;

	protected Locale locale;

	protected TrackerSimpleLayoutDecorator decorator;

	protected TrackerItemFieldHandler resolver;

	/**
	 * These display formats use the user's own patterns and time zone, with fixed fallback
	 * patterns when the user gives none.
	 */
	protected FastDateFormat dateFomat;

	protected FastDateFormat dateTimeFomat;

	/**
	 * Only init sets this, and only when the option_references option is Boolean.TRUE;
	 * getReferringIssues checks it before doing any work.
	 */
	protected boolean exportReferences = false;

	/**
	 * Keyed like the per-field maps returned by findReferencingFields. It stays null, meaning no
	 * field restriction, when no field was named or when any reference type leaves its field part
	 * blank.
	 */
	protected Map<Integer, List<Integer>> refFieldsInTrackers = null;

	protected Set<Integer> refIssueTypeIds = null;

	protected Set<TrackerItemDto.Flag> refIssueFlags = null;

	protected Criteria refIssueCriteria = null;

	/**
	 * Taken from the referencesFilter option; it is 0 when the option is missing or is not a
	 * number.
	 */
	protected int refIssueFilter = 0;

	/**
	 * Lookup of association types by id, built on the first call to getAssocTypes and dropped by
	 * clear.
	 */
	private Map<Integer, AssociationTypeDto> assocTypes = null;


	@SuppressWarnings("unchecked")
	public TrackerReportResultExporter(final Report report, final UserDto user, final Locale locale, final TrackerSimpleLayoutDecorator decorator, final ArtifactDto doc, final Map<String, Object> options) {
		this.repdoc = doc;
		this.report = report;
		this.user = user;
		this.locale = locale;
		this.decorator = decorator;
		// Both parsers share the GMT zone, so stored history values are read without the user's
		// time zone offset.
		this.gmtDateFormat.setTimeZone (TimeZone.getTimeZone("GMT0"));
		this.gmtDateTimeFormat.setTimeZone(this.gmtDateFormat.getTimeZone());

		this.resolver = TrackerItemFieldHandler.getInstance(user);

		// A missing or empty user pattern falls back to "MMM dd yyyy"; with no user at all, the
		// JVM default time zone is used.
		this.dateFomat = FastDateFormat.getInstance(StringUtils.defaultIfEmpty(user != null ? user.getDateFormatPattern() : null, "MMM dd yyyy"), user != null ? user.getTimeZone() : TimeZone.getDefault(), locale);
		this.dateTimeFomat = FastDateFormat.getInstance(StringUtils.defaultIfEmpty(user != null ? user.getDateTimeFormatPattern() : null, "MMM dd HH:mm yyyy"), user != null ? user.getTimeZone() : TimeZone.getDefault() , locale);

		// Runs last, after the fields it reads are set. Because it is called from this
		// constructor, an overriding init runs before the subclass's own field initializers.
		init(options);
	}

	/**
	 * @return the exported file.
	 */
	public abstract File getFile() throws IOException;

	/**
	 * Initialize the exporter.
	 *
	 * @param options the {@link Map} of export options.
	 */
	@SuppressWarnings("unchecked")
	protected void init(final Map<String, Object> options) {
		// The assignment inside the condition records whether references export was requested. All
		// the parsing below runs only when it is true, and a null report or null options leave it
		// false.
		if (report != null && options != null && (exportReferences = Boolean.TRUE.equals(options.get("option_references")))) {
			final String[] refTypes = (String[])options.get("referenceTypes");
			if (refTypes != null && refTypes.length > 0) {
				// Each reference type has the form "field|types": the part before the bar picks
				// referencing fields, and the part after lists type ids separated by colons.
				// Entries without a bar are ignored.
				final Map<String, Map<Integer, List<Integer>>> referencingFields = TrackerLayoutDaoImpl.getInstance().findReferencingFields(report.getTrackerIds());

				boolean allFields = false;
				for (String refType :  refTypes) {
					if (StringUtils.isNotBlank(refType) && refType.contains("|")) {
						// Once one entry has a blank field part, the field parts of all later
						// entries are skipped, so a single "all fields" entry removes the field
						// restriction for the whole list. Type parts are still collected.
						if (!allFields) {
							final String refField = StringUtils.trimToNull(StringUtils.substringBefore(refType, "|"));
							if (refField != null) {
								Map<Integer, List<Integer>> fieldsInTrackers = referencingFields.get(refField);
								if (fieldsInTrackers != null && fieldsInTrackers.size() > 0) {
									if (this.refFieldsInTrackers == null) {
										this.refFieldsInTrackers = new HashMap<Integer, List<Integer>>();
									}

									for (Map.Entry<Integer, List<Integer>> fieldInTrackers : fieldsInTrackers.entrySet()) {
										List<Integer> trackerIds;
										// If an earlier entry already stored this key, grabIds
										// combines the stored list with the new one; otherwise the
										// list from the lookup is stored as it is.
										if ((trackerIds = this.refFieldsInTrackers.get(fieldInTrackers.getKey())) == null) {
											trackerIds = fieldInTrackers.getValue();
										} else {
											trackerIds = PersistenceUtils.grabIds(trackerIds, fieldInTrackers.getValue());
										}
										this.refFieldsInTrackers.put(fieldInTrackers.getKey(), trackerIds);
									}
								}
							} else {
								// No field given: references via all fields
								allFields = true;

								// Setting this to null means no field restriction, and it also
								// discards any fields merged from earlier entries.
								this.refFieldsInTrackers = null;
							}
						}

						String typeList = StringUtils.trimToNull(StringUtils.substringAfter(refType, "|"));
						if (typeList != null) {
							if (this.refIssueTypeIds == null) {
								this.refIssueTypeIds = new TreeSet<Integer>();
							}
							// The type part is split on colons, so "3:7" gives the pieces "3" and
							// "7", and their ids are added to a sorted set.
							this.refIssueTypeIds.addAll(PersistenceUtils.grabIds(Arrays.asList(typeList.split(":"))));
						}
					}
				}
			}

			TrackerItemFlagsOption flagsOption = null;
			// Excluded flags are kept as a set for the DAO query. Included flags become a
			// criterion only when there is at least one, with isAll passed through.
			if ((flagsOption = TrackerItemFlagsOption.decode((String)options.get("referencesFlags"))) != null) {
				this.refIssueFlags = flagsOption.getExcludes();

				if (flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
					this.refIssueCriteria = new Criteria();
					this.refIssueCriteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
				}
			}

			this.refIssueFilter = NumberUtils.toInt(((String)options.get("referencesFilter")), 0);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		// Releases the cached lookups when the exporter is garbage-collected; callers can also
		// call clear directly once the export is done.
		clear();
		super.finalize();
	}

	/**
	 * Clear the objects used for the export.
	 */
	public void clear() {
		// After this, the next call to getAssocTypes reloads the types from the DAO.
		if (assocTypes != null) {
			assocTypes.clear();
			assocTypes = null;
		}

		if (resolver != null) {
			resolver.clear();
		}
	}

	/**
	 * Without a decorator, the default text is returned as it is and args are not applied.
	 */
	public String getText(final String key, final String text, final Object... args) {
		if (decorator != null) {
			return decorator.getText(key, text, args);
		}
		return text;
	}

	/**
	 * @param usr
	 * @param items
	 * @return the sanitized list of items based on the system and tracker properties.
	 */
	protected List<TrackerItemDto> applyPropertyLevelSecurity(final UserDto usr, final List<TrackerItemDto> items) {
		return TrackerItemManager.getInstance().applyPropertyLevelSecurity(usr, items);
	}

	public Map<Integer, AssociationTypeDto> getAssocTypes() {
		// The first call loads all association types and maps them by id; later calls reuse that
		// map until clear runs.
		if (assocTypes == null) {
			assocTypes = PersistenceUtils.createLookupMap(AssociationDaoImpl.getInstance().findTypes());
		}
		return assocTypes;
	}

	/**
	 * A null id returns null without loading any types.
	 */
	public AssociationTypeDto getAssocType(final Integer typeId) {
		AssociationTypeDto assocType = null;
		if (typeId != null) {
			assocType = getAssocTypes().get(typeId);
		}
		return assocType;
	}

	@SuppressWarnings("unchecked")
	public Map<Integer, List<AssociationDto<?, ?>>> getItemsAssociations(final Collection<TrackerItemDto> items) {
		Map<Integer, List<AssociationDto<?, ?>>> associations = Collections.emptyMap();
		if (items != null &&  !items.isEmpty()) {
			associations = new HashMap<Integer, List<AssociationDto<?, ?>>>(items.size());
			List<AssociationDto<?, ?>> allAssocs = AssociationDaoImpl.getInstance().findByItems(items, EntityCache.TRACKER_ITEM_TYPE, true);
			if (allAssocs != null && !allAssocs.isEmpty()) {
				for (AssociationDto<?, ?> assoc : allAssocs) {
					VersionReferenceDto<?> from = assoc.getFrom();
					VersionReferenceDto<?> to = assoc.getTo();
					List<AssociationDto<?, ?>> itemAssocs;
					// The source item keeps the association only when it is a URL reference or its
					// target object was loaded.
					if (from != null && from.getId() != null && EntityCache.TRACKER_ITEM_TYPE.equals(from.getTypeId()) && (assoc.isUrlReference() || (to != null && to.getDto() != null))) {
						if ((itemAssocs = associations.get(from.getId())) == null) {
							associations.put(from.getId(), itemAssocs = new ArrayList<AssociationDto<?, ?>>());
						}
						itemAssocs.add(assoc);
					}

					if (to != null && to.getId() != null && EntityCache.TRACKER_ITEM_TYPE.equals(to.getTypeId()) && (from != null && from.getDto() != null)) {
						if ((itemAssocs = associations.get(to.getId())) == null) {
							associations.put(to.getId(), itemAssocs = new ArrayList<AssociationDto<?, ?>>());
						}

						// The target item also gets the association, seen from its side
						final AssociationDto<ReferableDto, ReferableDto> reverse = (AssociationDto<ReferableDto, ReferableDto>)assoc.clone();

						// The copy swaps its ends: PARENT and CHILD trade places, DEPENDS becomes
						// RELATED, and other types stay as they are. For example, if A is PARENT
						// of B, B's list gets a CHILD association pointing back at A.
						reverse.setFrom((VersionReferenceDto)to);
						reverse.setTo(new VersionReferenceDto<ReferableDto>(from, null));
						if (AssociationTypeDto.PARENT.equals(assoc.getTypeId())) {
							reverse.setTypeId(AssociationTypeDto.CHILD);
						} else if (AssociationTypeDto.CHILD.equals(assoc.getTypeId())) {
							reverse.setTypeId(AssociationTypeDto.PARENT);
						} else if (AssociationTypeDto.DEPENDS.equals(assoc.getTypeId())) {
							reverse.setTypeId(AssociationTypeDto.RELATED);
						}
						itemAssocs.add(reverse);
					}
				}
			}
		}
		return associations;
	}

	/**
	 * Joins the display values with bare commas, skipping elements whose value is null. A null or
	 * empty collection gives "".
	 */
	protected String convertListToString(final Collection<?> data) {
		if (data != null && !data.isEmpty()) {
			final StringBuffer buf = new StringBuffer(128 * data.size());
			for (Object obj : data) {
				final String value = getNamedDtoValue(obj);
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

	/**
	 * Convert a value to java {@link Date}
	 *
	 * @param string
	 * @return java {@link Date} object.
	 */
	protected Date convertStringToDate(final String string) {
		Date date = null;
		if (StringUtils.isNotBlank(string)) {
			try {
				// Values longer than a plain date carry a time part
				final DateFormat df = (string.length() > 10 ? gmtDateTimeFormat : gmtDateFormat);
				// Any parse failure is caught and leaves date null, so the caller gets null rather
				// than an exception.
				date = df.parse(string);
			} catch (Exception ex ) {}
		}
		return date;
	}

	protected String getNamedDtoValue( final Object dto) {
		return getNamedDtoValue(dto, true);
	}

	/**
	 * Picks display text by runtime type, and the first matching branch wins, so branches listed
	 * earlier take precedence over the ReferableDto and NamedDto branches. Any other non-null
	 * object uses toString, and null gives null.
	 */
	protected String getNamedDtoValue( final Object dto, final boolean showInterwikiLink) {
		String value = null;
		if (dto instanceof UserDto) {
			value = UserManager.getInstance().getAliasName((UserDto)dto);
		} else if (dto instanceof ReferableDto) {
			final ReferableDto ref = (ReferableDto)dto;

			String name = ref.getShortDescription();
			// Role and tracker names are looked up as message keys, with the raw name as the
			// default.
			if (dto instanceof RoleDto) {
				name = getText("role." + name + ".label", name);
			} else if (dto instanceof TrackerDto) {
				name = getText("tracker." + name + ".label", name);
			}

			// With the link, tracker items show "[key and id]" and other referables show their
			// interwiki link. Either is followed by " - " and the name cut to 80 characters when
			// the name is not blank; without the link, only the name is returned.
			if (showInterwikiLink) {
				final StringBuilder buf = new StringBuilder(128);

				if (dto instanceof TrackerItemDto) {
					buf.append("[").append( ((TrackerItemDto)dto).getKeyAndId() ).append("]");
				} else {
					buf.append(ref.getInterwikiLink());
				}
				if (StringUtils.isNotBlank(name)) {
					buf.append(" - " ).append(StringUtils.abbreviate(name, 80));
				}
				value = buf.toString();
			} else {
				value = name;
			}
		} else if (dto instanceof TrackerLayoutLabelDto) {
			final TrackerLayoutLabelDto fld = (TrackerLayoutLabelDto)dto;
			value = getText("tracker.field."+ fld.getLabel() + ".label", fld.getLabel());
		} else if (dto instanceof TrackerChoiceOptionDto) {
			final TrackerChoiceOptionDto option = (TrackerChoiceOptionDto)dto;
			value = getText("tracker.choice."+ option.getName() + ".label", option.getName());
		} else if (dto instanceof AssociationTypeDto) {
			final AssociationTypeDto type = (AssociationTypeDto)dto;
			value = getText("association.typeId."+ type.getName(), type.getName());
		} else if (dto instanceof NamedDto) {
			value = ((NamedDto)dto).getName();
		} else if (dto != null) {
			value = dto.toString();
		}
		return value;
	}

	/**
	 * Converts a raw stored history value into display text. A null field or a blank value is
	 * returned unchanged.
	 */
	protected String getHistoryValue(final TrackerLayoutLabelDto field, String value) {
		if (field != null && StringUtils.isNotBlank(value)) {
			switch (field.getId()) {
				case 1 :
				case 6 :
				case 72 :
				case 76 :
					// For these field ids the value resolves to one object; when resolution gives
					// null, the raw value is kept.
					final NamedDto dto = resolver.resolveFieldValue(field.getId(), value);
					if (dto != null) {
						value = getNamedDtoValue(dto);
					}
					break;
				default:
					// Reference fields can hold several values, whose display texts are joined
					// with ", "; choice fields instead get their value looked up as a message key.
					if (TrackerItemFieldHandler.fieldIsReference(field)) {
						final List<NamedDto> dtos = resolver.resolveFieldValues(field.getId(), value);
						if (dtos != null && !dtos.isEmpty()) {
							final StringBuilder buf = new StringBuilder(dtos.size() * 128);
							for (Iterator<NamedDto> it = dtos.iterator(); it.hasNext();) {
								buf.append(getNamedDtoValue(it.next()));
								if (it.hasNext()) {
									buf.append(", ");
								}
							}
							value = buf.toString();
						}
					} else if (field.isChoiceField()){
						value = getText("tracker.choice." + value + ".label", value);
					}
			}
		}

		return value;
	}

	/**
	 * @param query
	 * @param item
	 * @param field
	 * @return the field value.
	 */
	protected Object getQueryItemFieldValue(final TrackerReportQuery query, final TrackerItemDto item, final TrackerLayoutLabelDto field) {
		Object value = null;
		// For statistics columns, the decorator is first set to this item's row so that
		// getReferringIssueStats counts references for it.
		if (field instanceof TrackerReportQuery.ReferenceStatisticsField) {
			decorator.initRow(item, 0, 0);
			value = decorator.getReferringIssueStats(((TrackerReportQuery.ReferenceStatisticsField)field).getRefField());
		} else {
			value = TrackerLayoutLabelDto.getValue(item, field.getId());
			if (value instanceof String) {
				try {
					// String values are decoded using the input type of the matching field in the
					// item's tracker; if anything fails, the raw string is kept.
					final TrackerLayoutLabelDto source = query.getMergedField(item.getTracker(), field);
					value = TrackerLayoutLabelDto.decodeString(user, (String)value, source.getInputType());
				} catch (Throwable ex) {
				}
			}

			// Language and country values are rendered by the decorator after decoding.
			if (field.isLanguageField() || field.isCountryField()) {
				value = decorator.renderFieldValue(field, value);
			}
		}

		return value;
	}

	/**
	 * Builds each field's list of revisions, newest first, in TreeMap key order of the fields. A
	 * null query or item, or an item without history, gives an empty map.
	 */
	protected Map<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> getHistoryPerField(final TrackerReportQuery query, final TrackerItemDto item) {
		Map<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> result = Collections.emptyMap();
		if (query != null && item != null) {
			final List<TrackerItemRevisionDto> revisions = query.getItemHistory(item.getId());
			if (revisions != null && revisions.size() > 0) {
				result = new TreeMap<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>>();

				for (TrackerItemRevisionDto revision : revisions) {
					if (revision != null && revision.getChanges() != null && revision.getChanges().size() > 0) {
						for (TrackerItemHistoryEntryDto change : revision.getChanges()) {
							if (change != null && change.getField() != null) {
								List<TrackerItemRevisionDto> fieldHistory = result.get(change.getField());
								 // A revision that changes several fields is added to the list of
								 // each of those fields.
								 if (fieldHistory == null) {
									result.put(change.getField(), fieldHistory = new ArrayList<TrackerItemRevisionDto>());
								}
								fieldHistory.add(revision);
							}
						}
					}
				}

				for (Map.Entry<TrackerLayoutLabelDto, List<TrackerItemRevisionDto>> entry : result.entrySet()) {
					final List<TrackerItemRevisionDto> revs = entry.getValue();
					if (revs.size() > 1) {
						Collections.sort(revs, SORT_DESCENDING_BY_REVISION);
					}

					// If the oldest change had a previous value, add a synthetic initial revision holding it
					TrackerItemRevisionDto rev = revs.get(revs.size() - 1);
					// After sorting, the last revision is the oldest change to this field. If that
					// change had an old value, a copy marked version 1, with the item's submitter
					// and submission time, is appended holding the old value as its new value. For
					// example, a change from "A" to "B" in version 4 gives the list [v4 A→B, v1
					// →A].
					TrackerItemHistoryEntryDto first = TrackerReportResultExporter.getChange(entry.getKey(),  rev.getChanges());
					if (StringUtils.isNotBlank(first.getOldValue())) {
						TrackerItemRevisionDto initial = (TrackerItemRevisionDto)rev.clone();
						initial.setVersion(1);
						initial.setSubmitter(item.getSubmitter());
						initial.setSubmittedAt(item.getSubmittedAt());

						first = first.clone();
						first.setVersion( initial.getVersion());
						first.setNewValue(first.getOldValue());
						first.setOldValue(null);

						initial.setChanges(Collections.singletonList(first));

						revs.add(initial);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first change whose field matches by IdentifiableDto.equals, or null when none
	 * matches or the input is empty.
	 */
	public static TrackerItemHistoryEntryDto getChange(final TrackerLayoutLabelDto field, final Collection<? extends TrackerItemHistoryEntryDto> changes) {
		if (field != null && changes != null && (changes.size() > 0)) {
			for (TrackerItemHistoryEntryDto change : changes) {
				if (IdentifiableDto.equals(change.getField(), field)) {
					return change;
				}
			}
		}
		return null;
	}

	/**
	 * @return the exportReferences
	 */
	public boolean isExportReferences() {
		return exportReferences;
	}

	/**
	 * @param items the {@link List} of items.
	 * @return the referring issues for each item.
	 */
	public Map<Integer, List<TrackerItemDto>> getReferringIssues(final Collection<TrackerItemDto> items) {
		Map<Integer, List<TrackerItemDto>> result = Collections.emptyMap();
		// Runs one DAO query per item with the filters built by init; items without an id are
		// skipped.
		if (exportReferences && items != null && items.size() > 0) {
			result = new HashMap<Integer, List<TrackerItemDto>>(items.size());
			for (TrackerItemDto item : items) {
				if (item != null && item.getId() != null) {
					result.put(item.getId(), TrackerItemDaoImpl.getInstance().getReferringIssues(user, item.getId(), this.refFieldsInTrackers, this.refIssueTypeIds, this.refIssueFlags, this.refIssueCriteria, this.refIssueFilter));
				}
			}
		}
		return result;
	}

	/**
	 *
	 * @param layout
	 * @param field
	 * @return the related field in the given layout.
	 */
	protected TrackerLayoutLabelDto getRefField(final TrackerLayoutDto layout, final TrackerLayoutLabelDto field) {
		// Fields in notMapableFields are looked up by the same id in the target layout; all others
		// are matched through getMatchingField.
		return TrackerLayoutLabelDto.notMapableFields.contains(field.getId()) ? layout.getField(field.getId()) : layout.getMatchingField(field);
	}

    protected Object getFieldValue(final TrackerItemDto item, final TrackerLayoutDto layout, final TrackerLayoutLabelDto field) {
    	// Gives null when the field is null or when resolver.hasAccess, called with 1, refuses
    	// access.
    	return (field != null && resolver.hasAccess(item, layout, field, 1)) ? field.getValue(item) : null;
    }

	/**
	 * Comments are the attachments with a non-blank description, sorted oldest first by creation
	 * time. With no attachments, the result is an empty list.
	 */
	protected List<? extends ArtifactDto> getItemComments(final TrackerItemDto item) {
		List<ArtifactDto> comments = Collections.emptyList();
		final List<? extends ArtifactDto> attachments = item.getAttachments();
		if (attachments != null && attachments.size() > 0) {
			comments = new ArrayList<ArtifactDto>(attachments.size());
			for (ArtifactDto attachment : attachments) {
				if (StringUtils.isNotBlank(attachment.getDescription())) {
					comments.add(attachment);
				}
			}
			if (comments.size() > 1) {
				Collections.sort(comments, new Comparator<ArtifactDto>() {

					@Override
					public int compare(final ArtifactDto comment1, final ArtifactDto comment2) {
						return comment1.getCreatedAt().compareTo(comment2.getCreatedAt());
					}
				});
			}
		}
		return comments;
	}

}
