/*
 * Reads layered tracker layout properties and writes a tracker's default status options, field
 * layout, choice options, views and workflow transitions through an iBATIS SqlMapClient. setup and
 * reset load the merged configuration once and run the steps in a fixed order: status options come
 * first because field defaults and permissions name statuses, and views come before transitions
 * because a transition guard names a view. Status-dependent field settings (required, default,
 * filter, permissions) go through parseStatusSetting, which splits each expression into status
 * names and a setting and feeds them to a StatusSettingHandler. The handlers fill lists owned by
 * setupDefaultLayout, which sends them to the database in batches after every field has been read.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Builds the default layout for a {@link TrackerDto}
 *
 * @see /data directory for layout files
 */
public class TrackerLayoutBuilder extends AbstractDao {

	private static final Logger log = Logger.getLogger(TrackerLayoutBuilder.class);

	/**
	 * Order matters: setupDefaultLayout picks the conversion for each property by its index here
	 * (0 inputType, 7-9 booleans, 10-12 references and rules, 1-3 and 13 kept as text, 4-6 and 14
	 * parsed as integers), so inserting or reordering entries changes how values are converted.
	 */
	protected static final String[] FIELD_PROPS = {
		"inputType", "title", "minValue", "maxValue", "rows", "cols", "colspan",
		"breakRow", "multipleSelection", "listable", "references", "distribute", "aggregate", "formula", "offset"
	};

	/**
	 * A field's inputType is stored as the position of its lower-cased name in this array, e.g.
	 * 'Choice' becomes 6 and 'date' becomes 3, so the order fixes the stored codes.
	 */
	protected static final String[] TYPE_NAMES = {
		"string", "integer", "decimal", "date", "boolean",
		"principal", "choice", "reference", "language", "country"
	};

	/**
	 * Used to resolve trackers named in reference filters, to load a tracker type whose name is
	 * not set, and to check for a template id before transition field updates are written.
	 */
	private TrackerDao trackerDao;

	public TrackerLayoutBuilder(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	/**
	 * Creates everything in dependency order: the status list returned first is what the layout
	 * step uses to turn status names into ids, and the views map lets transitions resolve their
	 * guard view by name. Nothing is deleted here; reset does the deleting.
	 */
	public void setup(SqlMapClient sqlMap, TrackerDto tracker, List<RoleDto> roles) throws Exception {

		Properties config = getTrackerConfiguration(tracker);
		// getTrackerConfiguration always returns a Properties object, even when no layout file
		// exists, so this check passes whenever loading did not throw.
		if (config != null) {
			List<TrackerChoiceOptionDto> status = setupDefaultStatus(sqlMap, tracker, config);
			setupDefaultLayout(sqlMap, tracker, status, roles, config);
			setupDefaultChoices(sqlMap, tracker, config);
			Map<String, TrackerViewDto> views = setupDefaultViews(sqlMap, tracker, config);
			if (tracker.isUsingWorkflow()) {
				setupDefaultWorkflow(sqlMap, tracker, config, views);
			}
		}
	}

	/**
	 * Reset the selected status options, layout, choices and transitions of the <code>tracker</code>
	 * to the settings of its layout configuration.
	 */
	public void reset(SqlMapClient sqlMap, TrackerDto tracker, List<RoleDto> roles,
			boolean resetLayout, boolean resetStatus, boolean resetChoices, boolean resetWorkflow) throws Exception {
		Properties config = getTrackerConfiguration(tracker);
		if (config != null) {
			// Each flag deletes the tracker's rows for that part before rebuilding it, while parts
			// whose flag is false are left as they are.
			List<TrackerChoiceOptionDto> status = null;

			/* status options */
			if (resetStatus) {
				sqlMap.delete("deleteTrackerStatusOptions", tracker.getId());
				status = setupDefaultStatus(sqlMap, tracker, config);
			}
			else {
				// When status options are kept, the existing ones are loaded instead, because the
				// layout step below still needs them to map status names in required, default,
				// filter and permission expressions.
				status = TrackerLayoutDaoImpl.getInstance().findStatusOptionsByTracker(tracker.getId());
			}

			/* layout, defaults, permissions */
			if (resetLayout) {
				// Layout rows, config values, field defaults and permissions are removed together
				// because setupDefaultLayout writes all four in one pass.
				sqlMap.delete("deleteTrackerLayout", tracker.getId());
				sqlMap.delete("deleteTrackerLayoutConfigValues", tracker.getId());
				sqlMap.delete("deleteTrackerFieldDefaults", tracker.getId());
				sqlMap.delete("deleteTrackerLayoutPermissions", tracker.getId());
				setupDefaultLayout(sqlMap, tracker, status, roles, config);
			}

			/* selection field choices */
			if (resetChoices) {
				sqlMap.delete("deleteTrackerChoiceOptions", tracker.getId());
				setupDefaultChoices(sqlMap, tracker, config);
			}

			/* transitions */
			if (resetWorkflow) {
				sqlMap.delete("deleteWorkflowTransitionByTrackerId", tracker.getId());
				if (tracker.isUsingWorkflow()) {
					// No views are recreated here, so with an empty map every '.guard' lookup
					// resolves to null and the rebuilt transitions have no guard view.
					setupDefaultWorkflow(sqlMap, tracker, config, Collections.emptyMap());
				}
			}
		}
	}

	/**
	 * Defines a common handler for various status settings of {@link TrackerLayoutLabelDto}s.
	 * A configuration value can look like this:
	 *
	 * <pre>
	 * key = [expression1][;expression2]
	 * expression1 := [status1][,status2][,{flag set}... ][:][setting]
	 * flag set := a set of {@link TrackerItemDto.Flag} flags
	 *
	 * Examples:
	 *  required=*:false
	 *  default=--:myDefaultValue
	 * </pre>
	 *
	 * @param field {@link TrackerLayoutLabelDto} whose status based settings should be set
	 * @param definition String configuration expression
	 * @param statusMap String to {@link TrackerChoiceOptionDto} map for easier name to {@link TrackerChoiceOptionDto} lookups
	 * @param handler {@link TrackerLayoutBuilder.StatusSettingHandler} that will actually take
	 * 				   the <code>setting</code> into consideration
	 */
	protected static void parseStatusSetting(TrackerLayoutLabelDto field, String definition,
			Map<String, TrackerChoiceOptionDto> statusMap, StatusSettingHandler handler) {

		// A null definition skips the handler entirely, including before and after.
		if (definition != null) {
			handler.before(field);

			// Expressions are separated by ';' and applied left to right, so a later expression
			// can override an earlier one for the same status.
			StringTokenizer parser = new StringTokenizer(definition, ";");
			while (parser.hasMoreTokens()) {
				String statusSetting = StringUtils.trimToNull(parser.nextToken());
				if (statusSetting != null) {
					/* status and field setting */
				    String status = null;
					String setting = statusSetting;

					// Text before the first ':' is the status part and the rest is the setting;
					// without ':' the whole expression is the setting and the status part stays
					// null, which below means every status (workflow or category tracker) or the
					// '--' entry (other trackers).
					int sepIdx = statusSetting.indexOf(':');
					if (sepIdx >= 0) {
						status = StringUtils.trimToNull(statusSetting.substring(0, sepIdx));
						setting = StringUtils.trimToNull(statusSetting.substring(sepIdx + 1));
					}

					Set<String> statusNames = null;
					// Only workflow or category trackers distinguish statuses, and for them null
					// or '*' takes the whole key set of statusMap, which includes the '--'
					// placeholder added in setupDefaultLayout. For other trackers only null, '*'
					// or '--' yield the single '--' key; a named status leaves statusNames null
					// and the expression is ignored.
					if (field.getTracker().isUsingWorkflow() || field.getTracker().isCategory()) {
						if (status != null && !status.equals("*")) {
							/* explicit comma separated list of status names */
							statusNames = new TreeSet<String>();
							// E.g. 'New, Closed' gives {Closed, New}; the TreeSet sorts and drops
							// duplicates. Names are not checked against statusMap here; the
							// handlers skip names they cannot find.
							StringTokenizer parser2 = new StringTokenizer(status, ",");
							while (parser2.hasMoreTokens()) {
								if ((status = StringUtils.trimToNull(parser2.nextToken())) != null) {
									// A token in braces is a flag set: it is encoded to a bitmask
									// and every status option sharing at least one bit with it is
									// added by name, so one token can expand to several statuses
									// or to none.
									if (status.startsWith("{") && status.endsWith("}")) {
										/* TrackerItemDto.Flag set, could match multiple status ids */
										EnumSet<TrackerItemDto.Flag> flags = TrackerItemFlagHandler.decode(
												StringUtils.trimToNull(status.substring(1, status.length()-1)));
										if (flags != null && !flags.isEmpty()) {
											int bitmask = TrackerItemFlagHandler.encode(flags);
											for (TrackerChoiceOptionDto option : statusMap.values()) {
												if ((option.getFlags() & bitmask) != 0) {
													statusNames.add(option.getName());
												}
											}
										}
									}
									else {
										/* a valid status name */
										statusNames.add(status);
									}
								}
							}
						}
						else {
							/* every status */
							statusNames = statusMap.keySet();
						}
					}
					else if (status == null || status.equals("*") || status.equals("--")) {
						statusNames = Collections.singleton("--");
					}

					// An empty set, e.g. from a flag set that matched no status, does not reach
					// the handler.
					if (statusNames != null && statusNames.size() > 0) {
						/* the 'setting' and its 'statusNames' here */
						handler.handle(field, statusNames, setting);
					}
				}
			}

			// after runs once per definition, letting a handler turn what it collected for this
			// field into rows.
			handler.after(field);
		}
	}

	/**
	 * Setup the default status options for the givent <code>tracker</code>.
	 * @return Default status options, but never <code>null</code>
	 */
	protected List<TrackerChoiceOptionDto> setupDefaultStatus(SqlMapClient sqlMap,
			TrackerDto tracker, Properties layout) throws SQLException {

		// Starts as an immutable empty list so callers get a non-null result when no
		// 'status.options' is configured; a fresh list is made only when there is text to parse.
		List<TrackerChoiceOptionDto> values = Collections.emptyList();
		if (layout != null) {
			String stati = layout.getProperty("status.options");
			if (StringUtils.isNotBlank(stati)) {
				StringTokenizer parser = new StringTokenizer(stati, ",");
				values = new ArrayList<TrackerChoiceOptionDto>();

				// i counts every token, including ones that decode to null or without a name, so
				// offsets follow the position in the list: in a three-token list whose middle
				// token is dropped, the others get offsets 1 and 3.
				for (int i = 1; parser.hasMoreTokens(); ++i) {
					TrackerStatusOptionDto status = TrackerStatusOptionDto.decode(parser.nextToken());
					if (status != null && status.getName() != null) {
						status.setTracker(tracker);
						status.setOffset(i);

						// An option without an explicit id takes its offset as id, e.g. the second
						// listed option gets id 2.
						if (status.getId() == null) {
							status.setId(status.getOffset());
						}
						values.add(status);
					}
				}

				if (values.size() > 0) {
					// Only a non-empty list is handed to the inherited batch helper.
					batch(sqlMap, 1, 100, "createTrackerStatusChoiceOption", values);
				}
			}
		}

		return values;
	}

	/**
	 * Setup default choices for a fields that have limited set of possible values.
	 */
	protected void setupDefaultChoices(SqlMapClient sqlMap, TrackerDto tracker, Properties layout) throws SQLException {
		if (layout != null) {
			// 'choices' names the fields that have option lists; each field's options are read
			// from '<field>.options', and names the translator does not know are skipped.
			String choices = layout.getProperty("choices");
			if (StringUtils.isNotBlank(choices)) {
				TrackerItemPropertyLabelIdTranslator translator = TrackerItemPropertyLabelIdTranslator.getInstance();
				List<TrackerChoiceOptionDto> values = new ArrayList<TrackerChoiceOptionDto>(32);
				// Splitting on spaces, tabs and line breaks as well as commas lets the field list
				// span several lines of the properties file.
				StringTokenizer parser = new StringTokenizer(choices, ", \t\r\n");
				while (parser.hasMoreTokens()) {
					String property = parser.nextToken();
					Integer labelId = translator.getLabelId(property);
					if (labelId != null) {
						String options = layout.getProperty(property + ".options");
						if (StringUtils.isNotBlank(options)) {
							StringTokenizer parser2 = new StringTokenizer(options, ",");
							// Offsets restart at 1 for each field and advance on every token, so
							// option ids taken from offsets also restart at 1 per field.
							int i = 1;
							while (parser2.hasMoreTokens()) {
								TrackerChoiceOptionDto option = TrackerChoiceOptionDto.decode(
									parser2.nextToken());
								if (option != null) {
									option.setTracker(tracker);
									option.setLabelId(labelId);
									option.setOffset(i);

									if (option.getId() == null) {
										option.setId(option.getOffset());
									}
									values.add(option);
								}
								++i;
							}
						}
					}
				}

				if (!values.isEmpty()) {
					batch(sqlMap, 1, 100, "createTrackerChoiceOptions", values);
				}
			}
		}
	}

	/**
	 * Setup {@link ReferenceFilterDto}s from the <code>definition</code> string.
	 * @return List of the created filter objects, <code>null</code> when there is no such
	 * 			reference filters in the<code>definition</code>
	 */
	protected List<ReferenceFilterDto> setupReferenceFilters(TrackerLayoutLabelDto field,
			String definition, List<TrackerFieldReferenceFilterDto> filters) {

		// Each ';'-separated entry is '[typeId:]name'; without a type prefix it refers to tracker
		// items, e.g. 'Bugs' looks up a tracker called Bugs in the field's project. Every created
		// filter is appended to the shared filters list, paired with the field, and also returned
		// for the field's own property.
		List<ReferenceFilterDto> result = new ArrayList<ReferenceFilterDto>();
		StringTokenizer parser = new StringTokenizer(definition, ";");
		while (parser.hasMoreTokens()) {
			String ref = StringUtils.trimToNull(parser.nextToken());
			if (ref != null) {
				Integer refTypeId;
				int sepIdx = ref.indexOf(':');

				// sepIdx > 0 rather than >= 0, so an entry starting with ':' is kept whole and
				// treated as a tracker item name. A non-numeric prefix makes createInteger throw
				// NumberFormatException, which setupDefaultLayout catches and logs for the whole
				// references property.
				if (sepIdx > 0) {
					refTypeId = NumberUtils.createInteger(StringUtils.trimToNull(ref.substring(0, sepIdx)));
					ref = StringUtils.trimToNull(ref.substring(sepIdx + 1));
				}
				else {
					refTypeId = EntityCache.TRACKER_ITEM_TYPE;
				}

				if (refTypeId != null && ref != null) {
					String name = ref;
					ReferenceDto<?> domain;
					// The field's own tracker matches by name without a lookup; otherwise the
					// project is searched. When a tracker is found, the filter's domain is that
					// tracker and its name is cleared; when not, the domain falls back to the
					// project and the name is kept as given.
					if (EntityCache.TRACKER_ITEM_TYPE.equals(refTypeId)) {
						TrackerDto tracker = null;
						if (name.equals(field.getTracker().getName())) {
							tracker = field.getTracker();
						}
						else {
							tracker = trackerDao.findByNameAndProjectId(name, field.getTracker().getProject().getId());
						}

						if (tracker != null) {
							domain = ReferenceDto.of(tracker);
							name = null;
						}
						else {
							domain = ReferenceDto.of(field.getTracker().getProject());
						}
					}
					else {
						// Other reference types always use the project as domain and keep the
						// name.
						domain = ReferenceDto.of(field.getTracker().getProject());
					}

					if (domain != null) {
						ReferenceFilterDto filter = new ReferenceFilterDto(null, name, refTypeId, domain, null);
						filters.add(new TrackerFieldReferenceFilterDto(field, filter));
						result.add(filter);
					}
				}
				else if (EntityCache.USER_TYPE.equals(refTypeId)) {
					/* no domain concept */
					ReferenceFilterDto filter = new ReferenceFilterDto(null, null, refTypeId, null, null);
					filters.add(new TrackerFieldReferenceFilterDto(field, filter));
					result.add(filter);
				}
			}
		}

		// Returns null instead of an empty list, so the referenceFilters property is set to null
		// when no entry produced a filter.
		return result.isEmpty() ? null : result;
	}

	/**
	 * Setup the fields of the <code>tracker</code> with their configuration, defaults,
	 * reference filters and permissions from the <code>layout</code>.
	 */
	@SuppressWarnings("unchecked")
	protected void setupDefaultLayout(
			SqlMapClient sqlMap, TrackerDto tracker, List<TrackerChoiceOptionDto> status,
			List<RoleDto> roles, Properties layout) throws SQLException {

		if (layout != null) {
			String properties = layout.getProperty("properties");
			if (StringUtils.isNotBlank(properties)) {
				RuleEngine ruleEngine = RuleEngine.getInstance();
				TrackerItemPropertyLabelIdTranslator translator = TrackerItemPropertyLabelIdTranslator.getInstance();
				// These maps are looked up by the status and role names written in the layout
				// file.
				Map<String, TrackerChoiceOptionDto> statusMap = NamedDto.createLookupMap(status);
				Map<String, RoleDto> roleMap = NamedDto.createLookupMap(roles);
				Map<String, TrackerLayoutLabelDto> fields = new HashMap<String, TrackerLayoutLabelDto>();

				List<TrackerLayoutLabelDto> config = new ArrayList<TrackerLayoutLabelDto>();
				List<TrackerLayoutLabelDto> defaults = new ArrayList<TrackerLayoutLabelDto>();
				List<TrackerFieldAccessPermissionDto> permissions = new ArrayList<TrackerFieldAccessPermissionDto>();
				List<TrackerFieldReferenceFilterDto> filters = new ArrayList<TrackerFieldReferenceFilterDto>();

				// Both handlers hold the same statusMap, so the '--' placeholder added below is
				// visible to them even though they are created first.
				FieldDefaultsHandler defaultsHandler = new FieldDefaultsHandler(statusMap, roleMap, defaults);
				FieldPermissionHandler permissionHandler = new FieldPermissionHandler(statusMap, roleMap, permissions);

				// Fields without an explicit offset get 10, 20, 30 and so on in listed order; the
				// counter only advances when used, so a field with its own offset does not consume
				// a step.
				int offset = 10;
				// Placeholder for trackers without workflow: parseStatusSetting maps their
				// settings to the key '--', and the handlers only create rows for keys found in
				// statusMap.
				statusMap.put("--", new TrackerStatusOptionDto());
				StringTokenizer parser = new StringTokenizer(properties, ", \t\r\n");
				while (parser.hasMoreTokens()) {
					String property = parser.nextToken();
					Integer labelId = translator.getLabelId(property);
					// Unknown property names and repeats are logged and skipped, so only the first
					// occurrence of a property defines the field.
					if (labelId == null || fields.containsKey(property)) {
						log.warn("Duplicate or Invalid property '" + property + "' (labelId=" + labelId + ")");
						continue;
					}

					TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
					field.setTracker(tracker);
					field.setId(labelId);
					// The label defaults to the property name when the file has no key of that
					// same name, and every field starts listable unless '.listable' says
					// otherwise.
					field.setLabel(layout.getProperty(property, property));
					field.setListable(Boolean.TRUE);
					fields.put(property, field);

					boolean hasProps = false;
					for (int i = 0; i < FIELD_PROPS.length; ++i) {
						String propName = FIELD_PROPS[i];
						String fieldProp = property + "." + propName;
						String propVal = StringUtils.trimToNull(layout.getProperty(fieldProp));
						if (propVal != null) {
							try {
								if (i == 0) { // inputType
									field.setInputType(ArrayUtils.indexOf(TYPE_NAMES, propVal.toLowerCase(), 0));
								}
								else {
									Object value = propVal;
									switch (i) {
										case 7: // breakRow
										case 8: // multipleSelection
										case 9: // listable
											value = Boolean.valueOf(propVal);
											break;

										case 10: // references
											// references, distribute and aggregate are stored
											// under other bean property names; the rule names for
											// distribute and aggregate are turned into rule ids,
											// and a rule that is not found yields null.
											propName = "referenceFilters";
											value = setupReferenceFilters(field, propVal, filters);
											break;

										case 11: // distribute='RULE'
											DistributionRule drule = ruleEngine.getRule(
												DistributionRule.class, propVal, field);
											propName = "distributionRuleId";
											value = (drule != null ? drule.getId() : null);
											break;

										case 12: // aggregate='RULE'
											AggregationRule arule = ruleEngine.getRule(
												AggregationRule.class, propVal, field);
											propName = "aggregationRuleId";
											value = (arule != null ? arule.getId() : null);
											break;

										case 1: // title
										case 2: // minValue
										case 3: // maxValue
										case 13: // formula
											break;

										default:
											value = Integer.valueOf(propVal);
											break;
									};

									// PropertyUtils sets the bean property reflectively by name,
									// so the names in FIELD_PROPS, or the replacements above, must
									// match the field's properties; a mismatch or a bad number
									// throws and is caught below.
									PropertyUtils.setProperty(field, propName, value);
								}

								// Setting only title, listable, references or offset does not mark
								// the field for insertTrackerLayoutConfigValue; any other property
								// that was set without error does.
								if (i != 1 && i != 9 && i != 10 && i != 14) {
									hasProps = true;
								}
							}
							catch (Throwable ex) {
								log.warn("Could not set '" + fieldProp + "' value: " + propVal, ex);
							}
						}
					} // for.. props

					if (field.getOffset() == null) {
						field.setOffset(offset);
						offset += 10;
					}

					if (hasProps) {
						config.add(field);
					}

					// Status-dependent settings are parsed after the plain properties have been
					// applied to the field.
					defaultsHandler.parseSettings(field, layout, property);
					permissionHandler.parseSettings(field, layout, property);
				}

				// Rows are written only after every property has been parsed; fields is a HashMap,
				// so layout rows are not inserted in listed order.
				if (fields.size() > 0) {
					batch(sqlMap, 1, 100, "insertTrackerLayout", fields.values());
					batch(sqlMap, 1, 100, "insertTrackerLayoutConfigValue", config);
					batch(sqlMap, 1, 100, "insertTrackerFieldReferenceFilter", filters);
					batch(sqlMap, 1, 100, "insertTrackerFieldDefaults", defaults);
					batch(sqlMap, 1, 100, "insertTrackerLayoutPermission", permissions);
				}
			}
		}
	}

	/**
	 * @return Map of the views by name that were created based on the <code>config</code>
	 */
	protected Map<String, TrackerViewDto> setupDefaultViews(
			SqlMapClient sqlMap, TrackerDto tracker, Properties config) throws SQLException {

		// Immutable empty map when no views are configured, so setupDefaultWorkflow always gets a
		// map to look guards up in.
		Map<String, TrackerViewDto> result = Collections.emptyMap();
		if (config != null) {
			String views = config.getProperty("views");
			if (StringUtils.isNotBlank(views)) {
				result = new HashMap<String, TrackerViewDto>(8);

				StringTokenizer parser = new StringTokenizer(views, ",");
				while (parser.hasMoreTokens()) {
					String name = StringUtils.trimToNull(parser.nextToken());
					// A view name listed twice is created once; spaces in the name become
					// underscores for key lookups, e.g. 'My Open Items' reads
					// 'My_Open_Items.criteria'.
					if (name != null && !result.containsKey(name)) {
						String prop = name.replaceAll(" ", "_");
						String criteria = StringUtils.trimToNull(config.getProperty(prop + ".criteria"));
						String advanced = StringUtils.trimToNull(config.getProperty(prop + ".advanced"));

						// A view is created only when it has criteria or advanced criteria.
						if (criteria != null || advanced != null) {
							TrackerViewDto view = new TrackerViewDto();
							view.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
							view.setEntityId(tracker.getId());
							view.setLayoutId(TrackerViewDto.TABLE_LAYOUT.getId());
							view.setName(name);
							view.setCreatedAt(tracker.getCreatedAt());

							// '##' in the criteria is replaced by the tracker id wrapped in '#',
							// e.g. for tracker 1234 '##' becomes '#1234#'.
							if (criteria != null) {
								/* set the '#' reference to the 'tracker' that
								 * the view is created for */
								view.setRawCriteria(criteria.replace("##", "#" + tracker.getId() + "#"));
							}
							view.setAdvancedCriteria(advanced);

							String layout = StringUtils.trimToNull(config.getProperty(prop + ".layout"));
							if (layout != null) {
								// The layout may be given as a number or as a layout name; a name
								// is matched case-insensitively against TrackerViewDto.LAYOUTS,
								// and an unmatched name keeps the table layout set above.
								try {
									view.setLayoutId(Integer.valueOf(layout));
								}
								catch (Throwable ex) {
									for (NamedDto check : TrackerViewDto.LAYOUTS) {
										if (StringUtils.equalsIgnoreCase(check.getName(), layout)) {
											view.setLayoutId(check.getId());
											break;
										}
									}
								}
							}

							// Views are inserted one at a time, and only created views enter the
							// map used later to resolve transition guards.
							sqlMap.insert("createView", view);
							result.put(name, view);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Add default {@link WorkflowTransitionDto}s to the system that its layout is already
	 * setup - actually updates the definitions created by
	 * {@link #setupDefaultLayout(SqlMapClient, TrackerDto, List, List, Properties)}.
	 */
	protected void setupDefaultWorkflow(SqlMapClient sqlMap, TrackerDto tracker,
			Properties config, Map<String, TrackerViewDto> views) throws SQLException {

		if (config != null) {
			String transitions = config.getProperty("transitions");
			if (StringUtils.isNotBlank(transitions)) {
				// Every transition gets the same single permission granting it to the submitter.
				List<AccessPermissionDto> defaultPermissions = Collections.singletonList(
						WorkflowTransitionDto.GRANTED_TO_SUBMITTER);

				TrackerItemPropertyLabelIdTranslator translator = TrackerItemPropertyLabelIdTranslator.getInstance();
				List<WorkflowTransitionDto> workflow = new ArrayList<WorkflowTransitionDto>();
				// Maps a transition name to the field ids its '.clear' lists; keyed by name
				// because transition ids are only read back after the insert.
				Map<String, Set<Integer>> fieldsToClear = new TreeMap<String, Set<Integer>>();
				StringTokenizer parser = new StringTokenizer(transitions, ",");

				while (parser.hasMoreTokens()) {
					String name = StringUtils.trimToNull(parser.nextToken());
					if (name != null) {
						String prop = name.replaceAll(" ", "_");
						String from = config.getProperty(prop + ".from");
						String to = config.getProperty(prop + ".to");
						String descr = StringUtils.trimToNull(config.getProperty(prop + ".description"));
						String action = StringUtils.trimToNull(config.getProperty(prop + ".actionClass"));
						String clear = StringUtils.trimToNull(config.getProperty(prop + ".clear"));
						String guard = StringUtils.trimToNull(config.getProperty(prop + ".guard"));

						try {
							// '.to' must be a number: an unparsable value throws, is logged below
							// and also skips this transition's '.clear' list, while a missing
							// '.to' gives null, which creates no transitions but still records
							// '.clear'.
							Integer toStatus = NumberUtils.createInteger(to);
							if (toStatus != null && StringUtils.isNotBlank(from)) {
								/* add transitions */
								StringTokenizer parser2 = new StringTokenizer(from, ", \t\r\n");
								while (parser2.hasMoreTokens()) {
									String fromStr = parser2.nextToken();
									try {
										// 'null' in any case means no source status; other tokens
										// go through Integer.decode, so hex such as 0x10 is also
										// accepted, and a bad token skips only that one
										// transition.
										Integer fromStatus = "null".equalsIgnoreCase(fromStr) ? null : Integer.decode(fromStr);
										WorkflowTransitionDto transition = new WorkflowTransitionDto();
										transition.setTracker(tracker);
										transition.setFromStatus(new NamedDto(fromStatus, null));
										transition.setToStatus(new NamedDto(toStatus, null));
										transition.setName(name);
										transition.setDescription(descr);
										transition.setDescriptionFormat(descr != null ? "W" : null);
										// The guard names a view created by setupDefaultViews; an
										// unknown name gives null.
										transition.setGuard(guard != null ? views.get(guard) : null);
										transition.setActionClass(action);
										transition.setAccessPermissions(defaultPermissions);
										workflow.add(transition);
									}
									catch (NumberFormatException ex) {
										log.error("Invalid '" + name + ".from' status: " + fromStr, ex);
									}
								}
							}

							/* required fields that needs to be reset */
							if (clear != null) {
								// Names the translator does not know are dropped, and a list with
								// no known names records nothing.
								Set<Integer> fieldIdsToClear = new TreeSet<Integer>();
								StringTokenizer fields = new StringTokenizer(clear, ", \t\r\n");
								while (fields.hasMoreTokens()) {
									String field = StringUtils.trimToNull(fields.nextToken());
									if (field != null) {
										Integer fieldId = translator.getLabelId(field);
										if (fieldId != null) {
											fieldIdsToClear.add(fieldId);
										}
									}
								}

								if (fieldIdsToClear.size() > 0) {
									fieldsToClear.put(name, fieldIdsToClear);
								}
							}
						}
						catch (NumberFormatException ex) {
							log.error("Invalid '" + name + ".to' status: " + to, ex);
						}
					}
				}

				if (workflow.size() > 0) {
					batch(sqlMap, 1, workflow.size(), "createWorkflowTransitions", workflow);

					// Field updates need the new transition ids, so the tracker's transitions are
					// read back and matched to the '.clear' lists by name.
					if (fieldsToClear.size() > 0) {
						List<TrackerLayoutLabelDto> fieldUpdates = new ArrayList<TrackerLayoutLabelDto>(fieldsToClear.size());
						workflow = (List<WorkflowTransitionDto>)
								findListById("findStateTransitionsByTrackerId", tracker.getId());

						for (WorkflowTransitionDto transition : workflow) {
							Set<Integer> fieldIdsToClear = fieldsToClear.get(transition.getName());
							if (fieldIdsToClear != null && fieldIdsToClear.size() > 0) {
								for (Integer fieldId : fieldIdsToClear) {
									TrackerLayoutLabelDto fieldUpdate = new TrackerLayoutLabelDto();
									fieldUpdate.setTracker(tracker);
									fieldUpdate.setId(fieldId);
									// statusId holds the transition id here, with required set to
									// true: one row per cleared field and transition.
									fieldUpdate.setStatusId(transition.getId());
									fieldUpdate.setRequired(Boolean.TRUE);
									fieldUpdates.add(fieldUpdate);
								}
							}
						}

						// Missing field config stubs are created first, for the ids of the fields
						// being updated, only when trackerDao reports a next template id.
						if (trackerDao.getNextTemplateId(tracker.getId()) != null) {
							/* assure that there are no missing field config stubs */
							((TrackerLayoutDaoImpl) TrackerLayoutDaoImpl.getInstance()).assureFieldConfigStubs(
									sqlMap, tracker.getId(), PersistenceUtils.grabIds(new Collection[] {fieldUpdates}));
						}

						batch(sqlMap, 1, fieldUpdates.size(), "createTransitionFieldUpdates", fieldUpdates);
					}
				}
			}
		}
	}

	/**
	 * Load the merged "TrackerItem", "ConfigItem" (when needed
	 * by <code>tracker</code>) and {@link TrackerTypeDto} (when set)
	 * level properties, so they can be handled in a uniform way.
	 * @return Merged tracker layout configuration
	 */
	public Properties getTrackerConfiguration(TrackerDto tracker) throws IOException {
		// Insertion-ordered set: 'TrackerItem' is always first, 'ConfigItem' follows for category
		// trackers, then the tracker type name split on ',', ':' or '+', e.g. 'Bug+Task' adds Bug
		// and Task; repeats are dropped.
		Set<String> types = new LinkedHashSet<String>(4);
		types.add("TrackerItem");

		if (tracker != null) {
			if (tracker.isCategory()) {
				types.add("ConfigItem");
			}

			TrackerTypeDto type = tracker.getType();
			if (type != null && type.getId() != null) {
				// A type that carries only an id is loaded through trackerDao to get its name.
				if (type.getName() == null) {
					type = trackerDao.findTypeById(type.getId());
				}

				if (type != null && StringUtils.isNotBlank(type.getName())) {
					StringTokenizer parser = new StringTokenizer(type.getName(), ",:+");
					while (parser.hasMoreTokens()) {
						String token = StringUtils.trimToNull(parser.nextToken());
						if (token != null) {
							types.add(token);
						}
					}
				}
			}
		}

		Properties config = null;
		// Each file is layered over the previous result, so later types override earlier ones key
		// by key and missing files are skipped; 'TrackerItem' is always in the set, so the result
		// is never null.
		for (String type : types) {
			config = getProperties("data/" + type + ".properties", config);
		}

		return config;
	}

	/**
	 * Load <code>Properties</code> from the resource identified by the given <code>filename</code>.
	 * @return Merged properties
	 */
	public static Properties getProperties(String filename, Properties base) throws IOException {
		Properties props = base;

		// Without a leading '/', Class.getResourceAsStream resolves 'data/...' relative to
		// TrackerDao's package.
		InputStream data  = TrackerDao.class.getResourceAsStream(filename);
		if (data != null) {
			// new Properties(base) keeps base as defaults: getProperty falls back to it for keys
			// this file lacks, without copying them into the new object.
			props = base != null ? new Properties(base) : new Properties();
			try {
				props.load(data);
			}
			finally {
				data.close();
			}
		}
		else if (props == null) {
			props = new Properties();
		}

		return props;
	}

	/**
	 * Base for handlers that keep one row per field and status in the dflts map keyed by status
	 * name; a FieldDefaultsHandler passes the same map to all three of its handlers, so required,
	 * default and filter settings for one status end up on a single TrackerLayoutLabelDto.
	 */
	protected abstract static class FieldValueHandler implements StatusSettingHandler {
		private Map<String, TrackerChoiceOptionDto> statusMap;
		private Map<String, RoleDto> roles;
		private Map<String, TrackerLayoutLabelDto> dflts;

		public FieldValueHandler(Map<String, TrackerChoiceOptionDto> statusMap,
				Map<String, RoleDto> roles, Map<String, TrackerLayoutLabelDto> dflts) {
			this.statusMap = statusMap;
			this.roles = roles;
			this.dflts = dflts;
		}

		public void before(TrackerLayoutLabelDto field) {
		}

		/**
		 * A status that already has a row gets the value even when it is null, which clears it; a
		 * new row is created only for a non-null value and a status found in statusMap. E.g.
		 * required '*:true;Closed:false' creates rows for every status, then resets Closed's
		 * required to null.
		 */
		public void handle(TrackerLayoutLabelDto field,	Set<String> statusNames, String value) {
			value = prepare(field, value);
			for (String statusName : statusNames) {
				TrackerLayoutLabelDto dflt = dflts.get(statusName);
				if (dflt != null) {
					setValue(dflt, value);
				}
				else if (value != null) {
					TrackerChoiceOptionDto status = statusMap.get(statusName);
					if (status != null) {
						dflt = new TrackerLayoutLabelDto();
						dflt.setTracker(field.getTracker());
						dflt.setId(field.getId());
						dflt.setStatusId(status.getId());
						dflts.put(statusName, dflt);
						setValue(dflt, value);
					}
				}
			}
		}

		public void after(TrackerLayoutLabelDto field) {
		}

		/** Prepare the <code>value</code> before using it */
		protected String prepare(TrackerLayoutLabelDto field, String value) {
			// '--' stands for an explicitly empty value.
			if (StringUtils.equals(value, "--")) {
				value = null;
			}

			// For user reference fields, role names become '13-' followed by the role id and other
			// tokens are kept as written; e.g. with a role Developer of id 5, 'Developer, 42'
			// becomes '13-5,42'.
			if (value != null && field.isUserReferenceField()) {
				/* role names to role ids */
				StringBuilder buf = new StringBuilder(value.length());
				StringTokenizer parser = new StringTokenizer(value, ",");
				while (parser.hasMoreTokens()) {
					String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null) {
						RoleDto role = roles.get(token);
						if (role != null) {
							token = "13-" + role.getId();
						}

						if (buf.length() > 0) {
							buf.append(",");
						}
						buf.append(token);
					}
				}

				value = buf.toString();
			}

			return value;
		}

		protected abstract void setValue(TrackerLayoutLabelDto field, String value);
	}

	protected static class FieldDefaultValueHandler extends FieldValueHandler {
		public FieldDefaultValueHandler(Map<String, TrackerChoiceOptionDto> statusMap,
				Map<String, RoleDto> roles, Map<String, TrackerLayoutLabelDto> dflts) {
			super(statusMap, roles, dflts);
		}

		protected void setValue(TrackerLayoutLabelDto field, String value) {
			field.setDefaultValue(value);
		}
	}

	protected static class FieldRequiredHandler extends FieldValueHandler {
		public FieldRequiredHandler(Map<String, TrackerChoiceOptionDto> statusMap,
				Map<String, RoleDto> roles, Map<String, TrackerLayoutLabelDto> dflts) {
			super(statusMap, roles, dflts);
		}

		protected String prepare(TrackerLayoutLabelDto field, String value) {
			// Anything other than 'true' in any case becomes null, so 'false' clears an existing
			// required flag and never creates a row.
			return Boolean.parseBoolean(value) ? Boolean.toString(true) : null;
		}

		protected void setValue(TrackerLayoutLabelDto field, String value) {
			field.setRequired(Boolean.parseBoolean(value) ? Boolean.TRUE : null);
		}
	}


	protected static class FieldValueFilterHandler extends FieldValueHandler {
		public FieldValueFilterHandler(Map<String, TrackerChoiceOptionDto> statusMap,
				Map<String, RoleDto> roles, Map<String, TrackerLayoutLabelDto> dflts) {
			super(statusMap, roles, dflts);
		}

		protected void setValue(TrackerLayoutLabelDto field, String value) {
			field.setFilter(value);
		}
	}

	/**
	 * Runs the required, default and filter handlers over one shared per-status map for each field
	 * and moves the rows that carry anything into the caller's defaults list.
	 */
	protected static class FieldDefaultsHandler {
		private FieldRequiredHandler requiredHandler;
		private FieldValueFilterHandler filterHandler;
		private FieldDefaultValueHandler defaultsHandler;
		private List<TrackerLayoutLabelDto> defaults;
		private Map<String, TrackerChoiceOptionDto> statusMap;
		private Map<String, TrackerLayoutLabelDto> statusDflts = new HashMap<String, TrackerLayoutLabelDto>();

		public FieldDefaultsHandler(
			Map<String, TrackerChoiceOptionDto> statusMap, Map<String, RoleDto> roles, List<TrackerLayoutLabelDto> defaults) {
			this.requiredHandler = new FieldRequiredHandler(statusMap, roles, statusDflts);
			this.filterHandler = new FieldValueFilterHandler(statusMap, roles, statusDflts);
			this.defaultsHandler = new FieldDefaultValueHandler(statusMap, roles, statusDflts);
			this.statusMap = statusMap;
			this.defaults = defaults;
		}

		public void parseSettings(TrackerLayoutLabelDto field, Properties layout, String property) {
			// All three handlers write onto the same row per status, so the order only decides
			// which handler creates that row.
			parseStatusSetting(field, StringUtils.trimToNull(layout.getProperty(property + ".required")),
				statusMap, requiredHandler);
			parseStatusSetting(field, StringUtils.trimToNull(layout.getProperty(property + ".default")),
				statusMap, defaultsHandler);
			parseStatusSetting(field, StringUtils.trimToNull(layout.getProperty(property + ".filter")),
					statusMap, filterHandler);

			// Rows whose values were all cleared are dropped, and the map is emptied after each
			// field so rows never carry over to the next one.
			if (statusDflts.size() > 0) {
				for (TrackerLayoutLabelDto dflt : statusDflts.values()) {
					if (StringUtils.isNotBlank(dflt.getDefaultValue()) || StringUtils.isNotBlank(dflt.getFilter())
							|| Boolean.TRUE.equals(dflt.getRequired())
							|| (dflt.getFlags() != null && dflt.getFlags().intValue() > 0)) {
						defaults.add(dflt);
					}
				}
				statusDflts.clear();
			}
		}
	}

	/**
	 * Collects, per status name, a role-to-permission map while one field's expressions are
	 * parsed, and turns it into TrackerFieldAccessPermissionDto rows in after.
	 */
	protected static class FieldPermissionHandler implements StatusSettingHandler {
		private Map<String, TrackerChoiceOptionDto> statusMap;
		private Map<String, RoleDto> roleMap;
		private Map<String, Map<String, String>> statusRolePerms;
		private List<TrackerFieldAccessPermissionDto> permissions;

		public FieldPermissionHandler(Map<String, TrackerChoiceOptionDto> statusMap, Map<String, RoleDto> roleMap,
				List<TrackerFieldAccessPermissionDto> permissions) {
			this.statusMap = statusMap;
			this.roleMap = roleMap;
			this.permissions = permissions;
			statusRolePerms = new HashMap<String, Map<String,String>>();
		}

		public void parseSettings(TrackerLayoutLabelDto field, Properties layout, String property) {
			parseStatusSetting(field, StringUtils.trimToNull(layout.getProperty(property + ".permissions")),
				statusMap, this);
		}

		public void before(TrackerLayoutLabelDto field) {
			// Starting each definition with an empty map keeps a previous field's permissions from
			// leaking in.
			statusRolePerms.clear();
		}

		@SuppressWarnings("unchecked")
		public void handle(TrackerLayoutLabelDto field, Set<String> statusNames, String setting) {
			// A null or '--' setting removes what earlier expressions set for these statuses;
			// otherwise it is a ','-separated list of 'role=perm' or bare 'perm'. E.g.
			// 'Closed:*=r,Developer=rw' gives every role 'r' on Closed, then Developer 'rw'.
			if (setting != null && !setting.equals("--")) {
				StringTokenizer parser = new StringTokenizer(setting, ",");
				while (parser.hasMoreTokens()) {
					String rolePerm = StringUtils.trimToNull(parser.nextToken());
					if (rolePerm != null) {
						String role = null, permission = rolePerm;

						int sepIdx = rolePerm.indexOf('=');
						if (sepIdx >= 0) {
							role = StringUtils.trimToNull(rolePerm.substring(0, sepIdx));
							permission = StringUtils.trimToNull(rolePerm.substring(sepIdx + 1));
						}

						// '--' stores a null permission: the role is present but grants nothing,
						// which also stops it from inheriting its template's permission in after.
						if (StringUtils.equals(permission, "--")) {
							permission = null;
						}

						for (String statusName : statusNames) {
							Map<String, String> rolePerms = statusRolePerms.get(statusName);
							if (rolePerms == null) {
								statusRolePerms.put(statusName, rolePerms = new TreeMap<String, String>());
							}

							// A missing role or '*' applies the permission to every known role.
							if (role != null && !role.equals("*")) {
								rolePerms.put(role, permission);
							}
							else {
								for (String roleName : (Collection<String>) roleMap.keySet()) {
									rolePerms.put(roleName, permission);
								}
							}
						}
					}
				}
			}
			else {
				/* clear permissions */
				for (String statusName : statusNames) {
					statusRolePerms.remove(statusName);
				}
			}
		}

		public void after(TrackerLayoutLabelDto field) {
			TrackerItemPropertyLabelIdTranslator translator = TrackerItemPropertyLabelIdTranslator.getInstance();
			for (Map.Entry<String, Map<String, String>> statusPerms : statusRolePerms.entrySet()) {
				TrackerChoiceOptionDto status = statusMap.get(statusPerms.getKey());
				Map<String, String> rolePerms = statusPerms.getValue();
				if (status != null && rolePerms != null && rolePerms.size() > 0) {
					/*
					 * Roles without an explicit permission inherit the
					 * permission defined for their template role
					 */
					for (RoleDto role : roleMap.values()) {
						// Only roles with no key at all inherit; a role whose template has no
						// entry stays without permission.
						if (!rolePerms.containsKey(role.getName())) {
							String perm = rolePerms.get(role.getTemplate());
							if (perm != null) {
								rolePerms.put(role.getName(), perm);
							}
						}
					}

					for (Map.Entry<String, String> rolePerm : rolePerms.entrySet()) {
						Integer fldId = null;
						RoleDto role = roleMap.get(rolePerm.getKey());
						String perm = rolePerm.getValue();

						// A key that is not a role name is tried as a field name, giving a
						// permission keyed by that field's id instead of a role id.
						if (role == null) {
							fldId = translator.getLabelId(rolePerm.getKey());
						}

						// Only permissions starting with 'r' or 'R' create rows; write access also
						// needs a 'w' or 'W' after the first character and a field that is
						// editable at all. E.g. 'rw' gives 3, 'r' gives 1, and 'w' alone creates
						// nothing.
						if ((role != null || fldId != null) && perm != null && (perm.indexOf('r') == 0 || perm.indexOf('R') == 0)) {
							boolean editable = TrackerLayoutLabelDto.isEditableAtAll(field.getId())
								&& (perm.indexOf('w') > 0 || perm.indexOf('W') > 0);

							permissions.add(new TrackerFieldAccessPermissionDto(
								field.getTracker().getId(), field.getId(), status.getId(),
								new AccessPermissionDto(role != null ? role.getId() : null,
								fldId, editable ? 3 : 1)));
						}
					}
				}
			}

			// Cleared after building the rows so the next field starts empty even if its before is
			// skipped for a null definition.
			statusRolePerms.clear();
		}
	}

	/**
	 * Callbacks driven by parseStatusSetting: before once per non-null definition, handle once per
	 * expression with a non-empty status set, after once at the end.
	 */
	protected interface StatusSettingHandler {
		void before(TrackerLayoutLabelDto field);
		void handle(TrackerLayoutLabelDto field, Set<String> statusNames, String setting);
		void after(TrackerLayoutLabelDto field);
	}

}
