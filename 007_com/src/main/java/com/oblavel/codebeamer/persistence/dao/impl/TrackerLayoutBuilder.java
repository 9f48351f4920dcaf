/*
 * Builds a tracker's fields, choice options, views and workflow transitions from layered
 * properties files loaded by getTrackerConfiguration. The work can go two ways. setup and reset
 * persist the results through the injected DAOs inside a given transaction. build fills a
 * TrackerConfigurationDto in memory and passes no transaction, so no DAO writes happen. Within
 * each path the order matters: status options come first, then the field layout, then choices
 * (which need the field map), then views, then transitions (which need the status map and resolve
 * guards by view name). The shared singleton needs its DAO setters called before any of these run.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.ProjectConfiguration;
import com.oblavel.codebeamer.persistence.dao.ChoiceOptionDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerStatusOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAdapter;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import org.springframework.transaction.TransactionStatus;

/**
 * A class using for building a {@link TrackerDto Tracker} and all of its configurations based on a properties
 * files.
 */
public class TrackerLayoutBuilder {

	private static final Logger log = Logger.getLogger(TrackerLayoutBuilder.class);

	/**
	 * The single shared builder returned by getInstance. Its DAO fields are set once through the
	 * setters and then used by every caller, since the constructor is protected.
	 */
	private static final TrackerLayoutBuilder instance = new TrackerLayoutBuilder();

	/**
	 * The position of each name matters. setupDefaultLayout picks a conversion by index: 0 maps to
	 * an input type, 7, 8, 9 and 15 become Booleans, 10, 11 and 12 are resolved to other objects,
	 * 1, 2, 3 and 13 stay strings, and the rest (4, 5, 6, 14) are parsed as Integers. Reordering
	 * this array changes how every value is converted.
	 */
	protected static final String[] FIELD_PROPS = {"inputType", "title", "minValue", "maxValue", "rows", "cols", "colspan",
		"breakRow", "multipleSelection", "listable", "references", "distribute", "aggregate", "formula", "offset", "hidden"};

	/**
	 * A field's input type is the position of its lowercased name in this array, so "Date" becomes
	 * 3. A name not found here yields -1 from ArrayUtils.indexOf.
	 */
	protected static final String[] TYPE_NAMES = {"string", "integer", "decimal", "date", "boolean", "principal", "choice",
		"reference", "language", "country", "wiki", "duration", "table", "color", "url"};

	/**
	 * Callback protocol driven by parseStatusSetting. before is called once per definition, handle
	 * once per ';'-separated segment, and after once at the end. A null statusNames in handle
	 * means the segment named no statuses or named "*".
	 */
	protected interface StatusSettingHandler {

		void before(TrackerLayoutLabelDto field);

		void handle(TrackerLayoutLabelDto field, Set<String> statusNames, String setting);

		void after(TrackerLayoutLabelDto field);

	}

	/**
	 * Shared logic for settings that hold one value per status. The value is written into a
	 * per-status copy of the field kept in the dflts map under the status name. The three
	 * subclasses receive the same dflts map from FieldDefaultsHandler, so the required, default
	 * and filter values for one status all end up in one object.
	 */
	protected abstract static class FieldValueHandler implements StatusSettingHandler {

		private Map<String, TrackerChoiceOptionDto> statusMap;
		private Map<String, RoleDto> roles;
		private Map<String, TrackerLayoutLabelDto> dflts;

		public FieldValueHandler(Map<String, TrackerChoiceOptionDto> statusMap, Map<String, RoleDto> roles,
			Map<String, TrackerLayoutLabelDto> dflts) {
			this.statusMap = statusMap;
			this.roles = roles;
			this.dflts = dflts;
		}

		protected Set<String> getAllStatusNames() {
			// With no status map this yields an empty set, so handle loops over nothing and sets
			// no value at all, not even on the field itself.
			return statusMap != null ? statusMap.keySet() : Collections.<String>emptySet();
		}

		@Override
		public void before(TrackerLayoutLabelDto field) {
		}

		@Override
		public void handle(TrackerLayoutLabelDto field, Set<String> statusNames, String value) {
			value = prepare(field, value);
			if (statusNames == null) {
				statusNames = getAllStatusNames();
			}
			// The else branch is reached only when getAllStatusNames returns null, as
			// FieldRequiredHandler does, so a status-less setting then goes onto the field itself.
			if (statusNames != null) {
				for (String statusName : statusNames) {
					TrackerLayoutLabelDto dflt = dflts.get(statusName);
					if (dflt != null) {
						setValue(dflt, value);
					} else if (value != null) {
						TrackerChoiceOptionDto status = statusMap.get(statusName);
						if (status != null) {
							// The per-status copy carries the tracker, the field id and the status
							// id, so it can later be grouped by status and field.
							dflt = new TrackerLayoutLabelDto();
							dflt.setTracker(field.getTracker());
							dflt.setId(field.getId());
							dflt.setStatusId(status.getId());
							dflts.put(statusName, dflt);
							setValue(dflt, value);
						}
					}
				}
			} else {
				setValue(field, value);
			}
		}

		@Override
		public void after(TrackerLayoutLabelDto field) {
		}

		/**
		 * "--" means no value. For user reference fields, each comma token that names a role is
		 * replaced by "13-" plus the role id, other tokens are kept trimmed, and empty tokens are
		 * dropped. For example, "Tester, x" with Tester having id 5 becomes "13-5,x".
		 */
		protected String prepare(TrackerLayoutLabelDto field, String value) {
			if (StringUtils.equals(value, "--")) {
				value = null;
			}
			if (value != null && field.isUserReferenceField()) {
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

	/**
	 * Stores the prepared value as the field's default value.
	 */
	protected static class FieldDefaultValueHandler extends FieldValueHandler {

		public FieldDefaultValueHandler(Map<String, TrackerChoiceOptionDto> statusMap, Map<String, RoleDto> roles,
			Map<String, TrackerLayoutLabelDto> dflts) {
			super(statusMap, roles, dflts);
		}

		@Override
		protected void setValue(TrackerLayoutLabelDto field, String value) {
			field.setDefaultValue(value);
		}

	}

	/**
	 * Makes a required flag apply to the field itself when no statuses are named. Per-status
	 * copies are used only for explicitly listed statuses.
	 */
	protected static class FieldRequiredHandler extends FieldValueHandler {

		public FieldRequiredHandler(Map<String, TrackerChoiceOptionDto> statusMap, Map<String, RoleDto> roles,
			Map<String, TrackerLayoutLabelDto> dflts) {
			super(statusMap, roles, dflts);
		}

		@Override
		protected String prepare(TrackerLayoutLabelDto field, String value) {
			// Anything other than a case-insensitive "true" becomes null. This also bypasses the
			// role rewriting done by the base prepare.
			return Boolean.parseBoolean(value) ? Boolean.toString(true) : null;
		}

		@Override
		protected Set<String> getAllStatusNames() {
			// Returning null instead of a set sends status-less settings to the else branch of
			// handle, which sets them on the field itself.
			return null;
		}

		@Override
		protected void setValue(TrackerLayoutLabelDto field, String value) {
			// Only TRUE or null is stored, never FALSE, so the later "is required" check in
			// FieldDefaultsHandler sees only set flags.
			field.setRequired(Boolean.parseBoolean(value) ? Boolean.TRUE : null);
		}

	}

	/**
	 * Stores the prepared value as the field's value filter.
	 */
	protected static class FieldValueFilterHandler extends FieldValueHandler {

		public FieldValueFilterHandler(Map<String, TrackerChoiceOptionDto> statusMap, Map<String, RoleDto> roles,
			Map<String, TrackerLayoutLabelDto> dflts) {
			super(statusMap, roles, dflts);
		}

		@Override
		protected void setValue(TrackerLayoutLabelDto field, String value) {
			field.setFilter(value);
		}

	}

	/**
	 * Runs the required, default and filter settings of one field through three handlers that
	 * share statusDflts. The map is cleared at the end of each parseSettings call, so fields must
	 * be handled one after another.
	 */
	protected static class FieldDefaultsHandler {

		private FieldRequiredHandler requiredHandler;
		private FieldValueFilterHandler filterHandler;
		private FieldDefaultValueHandler defaultsHandler;
		private List<TrackerLayoutLabelDto> defaults;
		private Map<String, TrackerChoiceOptionDto> statusMap;
		/**
		 * Per-status copies of the field currently being parsed, keyed by status name. They are
		 * shared by all three handlers and emptied after each field.
		 */
		private Map<String, TrackerLayoutLabelDto> statusDflts = new HashMap<String, TrackerLayoutLabelDto>();

		public FieldDefaultsHandler(Map<String, TrackerChoiceOptionDto> statusMap, Map<String, RoleDto> roles,
			List<TrackerLayoutLabelDto> defaults) {
			this.requiredHandler = new FieldRequiredHandler(statusMap, roles, statusDflts);
			this.filterHandler = new FieldValueFilterHandler(statusMap, roles, statusDflts);
			this.defaultsHandler = new FieldDefaultValueHandler(statusMap, roles, statusDflts);
			this.statusMap = statusMap;
			this.defaults = defaults;
		}

		/**
		 * Reads "<property>.required", ".default" and ".filter" in that order; all three write
		 * into the same per-status copies. After parsing, only copies that still carry a non-blank
		 * default or filter, a TRUE required flag or positive flags are added to the shared
		 * defaults list. Copies whose values were all cleared with "--" are dropped.
		 */
		public void parseSettings(TrackerLayoutLabelDto field, Properties layout, String property) {
			parseStatusSetting(field, StringUtils.trimToNull(layout.getProperty(property + ".required")), statusMap, requiredHandler);
			parseStatusSetting(field, StringUtils.trimToNull(layout.getProperty(property + ".default")), statusMap, defaultsHandler);
			parseStatusSetting(field, StringUtils.trimToNull(layout.getProperty(property + ".filter")), statusMap, filterHandler);
			if (statusDflts.size() > 0) {
				for (TrackerLayoutLabelDto dflt : statusDflts.values()) {
					if (StringUtils.isNotBlank(dflt.getDefaultValue()) || StringUtils.isNotBlank(dflt.getFilter())
						|| Boolean.TRUE.equals(dflt.getRequired()) || (dflt.getFlags() != null && dflt.getFlags().intValue() > 0)) {
						defaults.add(dflt);
					}
				}
				// Clearing here keeps one field's per-status copies from leaking into the next
				// field.
				statusDflts.clear();
			}
		}

	}

	/**
	 * Collects, per status name, a role-or-field to permission-string map from a field's
	 * ".permissions" setting. after turns it into AccessPermissionDto maps and merges them into
	 * the shared permissions map, keyed by status id and then by field id.
	 */
	protected static class FieldPermissionHandler implements StatusSettingHandler {

		private Map<String, TrackerChoiceOptionDto> statusMap;
		private Map<String, RoleDto> roleMap;
		private Map<RoleDto, ArtifactDto> roleDefs;
		private Map<String, Map<String, String>> statusRolePerms;
		private Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> permissions;

		public FieldPermissionHandler(Map<String, TrackerChoiceOptionDto> statusMap, Map<String, RoleDto> roleMap,
			Map<RoleDto, ArtifactDto> roleDefs, Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> permissions) {
			this.statusMap = statusMap;
			this.roleMap = roleMap;
			this.roleDefs = roleDefs;
			this.permissions = permissions;
			this.statusRolePerms = new HashMap<String, Map<String, String>>();
		}

		/**
		 * "unrestricted" turns access control off with 0. "Same as: X" copies the label id of X;
		 * substring(8) drops the 8-character prefix "Same as:". Any other value, including null,
		 * goes through parseStatusSetting, which does nothing on null.
		 */
		public void parseSettings(TrackerLayoutLabelDto field, Properties layout, String property,
			TrackerItemPropertyLabelIdTranslator translator) {
			String definitions = StringUtils.trimToNull(layout.getProperty(property + ".permissions"));
			if (StringUtils.equalsIgnoreCase(definitions, "unrestricted")) {
				field.setAccessCtrl(0);
			} else if (StringUtils.startsWithIgnoreCase(definitions, "Same as:")) {
				field.setSameAccessAsField(translator.getLabelId(definitions.substring(8).trim()));
			} else {
				parseStatusSetting(field, definitions, statusMap, this);
			}
		}

		@Override
		public void before(TrackerLayoutLabelDto field) {
			// Starts each field with an empty collection, so permissions never carry over between
			// fields.
			statusRolePerms.clear();
		}

		@Override
		public void handle(TrackerLayoutLabelDto field, Set<String> statusNames, String setting) {
			if (statusNames == null) {
				// No statuses named means every key in statusMap, including any placeholder
				// entries the caller added to it.
				statusNames = statusMap.keySet();
			}
			if (setting != null && !setting.equals("--")) {
				StringTokenizer parser = new StringTokenizer(setting, ",");
				while (parser.hasMoreTokens()) {
					String rolePerm = StringUtils.trimToNull(parser.nextToken());
					if (rolePerm != null) {
						String role = null;
						String permission = rolePerm;
						int sepIdx = rolePerm.indexOf('=');
						if (sepIdx >= 0) {
							role = StringUtils.trimToNull(rolePerm.substring(0, sepIdx));
							permission = StringUtils.trimToNull(rolePerm.substring(sepIdx + 1));
						}
						if (StringUtils.equals(permission, "--")) {
							permission = null;
						}
						for (String statusName : statusNames) {
							Map<String, String> rolePerms = statusRolePerms.get(statusName);
							if (rolePerms == null) {
								statusRolePerms.put(statusName, rolePerms = new TreeMap<String, String>());
							}
							if (role != null && !role.equals("*")) {
								rolePerms.put(role, permission);
							} else {
								for (String roleName : roleMap.keySet()) {
									rolePerms.put(roleName, permission);
								}
							}
						}
					}
				}
			} else {
				// A null or "--" setting removes everything collected so far for those statuses.
				for (String statusName : statusNames) {
					statusRolePerms.remove(statusName);
				}
			}
		}

		/**
		 * Works in four steps. First, roles not mentioned inherit from their definition's
		 * comma-separated "template" of other names, taking the first one with a non-null
		 * permission. Second, each entry is converted to an AccessPermissionDto. Third, statuses
		 * equal to the null-id default are collapsed. Fourth, the results are merged into the
		 * shared permissions map.
		 */
		@Override
		public void after(TrackerLayoutLabelDto field) {
			TrackerItemPropertyLabelIdTranslator translator = TrackerItemPropertyLabelIdTranslator.getInstance();
			Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> accessPermsPerStatus = new HashMap<Integer, Map<AccessPermissionDto, AccessPermissionDto>>(
				statusRolePerms.size());
			for (Map.Entry<String, Map<String, String>> statusPerms : statusRolePerms.entrySet()) {
				TrackerChoiceOptionDto status = statusMap.get(statusPerms.getKey());
				Map<String, String> rolePerms = statusPerms.getValue();
				if (status != null && rolePerms != null && rolePerms.size() > 0) {
					Map<AccessPermissionDto, AccessPermissionDto> accessPerms = new HashMap<AccessPermissionDto, AccessPermissionDto>();
					accessPermsPerStatus.put(status.getId(), accessPerms);
					for (Map.Entry<RoleDto, ArtifactDto> roleDef : roleDefs.entrySet()) {
						RoleDto role = roleDef.getKey();
						String template = roleDef.getValue() != null ? roleDef.getValue().getString("template") : null;
						// A role already present, even with a null permission, keeps it; the
						// template only fills roles that were never mentioned.
						if (!rolePerms.containsKey(role.getName()) && template != null) {
							StringTokenizer parser = new StringTokenizer(template, ",");
							while (parser.hasMoreTokens()) {
								String perm = rolePerms.get(StringUtils.trimToNull(parser.nextToken()));
								if (perm != null) {
									rolePerms.put(role.getName(), perm);
									break;
								}
							}
						}
					}
					for (Map.Entry<String, String> rolePerm : rolePerms.entrySet()) {
						Integer fldId = null;
						RoleDto role = roleMap.get(rolePerm.getKey());
						String perm = rolePerm.getValue();
						// A key that is not a role name is tried as a field label through the
						// translator; a key matching neither is dropped.
						if (role == null) {
							fldId = translator.getLabelId(rolePerm.getKey());
						}
						// A permission must start with r or R. It is stored with access 3 when the
						// field can be edited at all and a w or W appears after the first
						// character, otherwise with access 1. So "rw" gives 3 and "r" gives 1,
						// while "wr" is dropped.
						if ((role != null || fldId != null) && perm != null && (perm.indexOf('r') == 0 || perm.indexOf('R') == 0)) {
							boolean editable = TrackerLayoutLabelDto.isEditableAtAll(field.getId())
								&& (perm.indexOf('w') > 0 || perm.indexOf('W') > 0);
							AccessPermissionDto accessPerm = new AccessPermissionDto((role != null ? role.getId() : null), fldId,
								(editable ? 3 : 1));
							accessPerms.put(accessPerm, accessPerm);
						}
					}
				}
			}
			// Collapsing applies only when the status with a null id is present as a default
			// alongside at least one other status.
			if (accessPermsPerStatus.size() > 1) {
				Map<AccessPermissionDto, AccessPermissionDto> defaultPerms = accessPermsPerStatus.get(null);
				if (defaultPerms != null) {
					int duplicates = 1;
					for (Map.Entry<Integer, Map<AccessPermissionDto, AccessPermissionDto>> status : accessPermsPerStatus.entrySet()) {
						if (status.getKey() != null) {
							// Works on a copy so the defaults can be removed one by one. A status
							// matches only when it holds every default with equal access and
							// nothing else.
							Map<AccessPermissionDto, AccessPermissionDto> statusPerms = new HashMap<AccessPermissionDto, AccessPermissionDto>(
								status.getValue());
							boolean containsAllDefaults = true;
							for (AccessPermissionDto defaultPerm : defaultPerms.keySet()) {
								AccessPermissionDto statusPerm = statusPerms.remove(defaultPerm);
								if (statusPerm == null || statusPerm.getAccess() != defaultPerm.getAccess()) {
									containsAllDefaults = false;
									break;
								}
							}
							if (containsAllDefaults && statusPerms.isEmpty()) {
								// A matching status is replaced by a single DEFAULT_PERMS marker.
								// For example, with {null: {A:1}, 5: {A:1}, 6: {A:3}}, status 5
								// becomes the marker and the count reaches 2, while 6 stays as it
								// is.
								statusPerms.put(TrackerLayoutLabelDto.DEFAULT_PERMS, TrackerLayoutLabelDto.DEFAULT_PERMS);
								status.setValue(statusPerms);
								duplicates++;
							}
						}
					}
					// When every status matched (for example if 6 were also {A:1}, the count 3
					// equals the size 3), access control becomes 1 and only the default entry is
					// kept.
					if (duplicates == accessPermsPerStatus.size()) {
						field.setAccessCtrl(1);
						accessPermsPerStatus.clear();
						accessPermsPerStatus.put(null, defaultPerms);
					}
				}
			}
			if (accessPermsPerStatus.size() > 0) {
				for (Map.Entry<Integer, Map<AccessPermissionDto, AccessPermissionDto>> status : accessPermsPerStatus.entrySet()) {
					Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> permsPerField = permissions.get(status.getKey());
					if (permsPerField == null) {
						permissions.put(status.getKey(), permsPerField = new HashMap<Integer, Map<AccessPermissionDto, AccessPermissionDto>>());
					}
					permsPerField.put(field.getId(), status.getValue());
				}
				accessPermsPerStatus.clear();
			}
			statusRolePerms.clear();
		}

	}

	/**
	 * DAOs used only on the persisting paths. The one exception is trackerDao, which
	 * setupReferenceFilters also uses when the project is not a ProjectConfiguration.
	 */
	private TrackerDao trackerDao;

	private TrackerFieldDao trackerFieldDao;

	private ChoiceOptionDao choiceOptionDao;

	/**
	 * Typed as the implementation because reset needs its findStatusOptionsByTracker to reuse the
	 * stored status options.
	 */
	private TrackerLayoutDaoImpl trackerLayoutDao;

	private TrackerViewDao trackerViewDao;

	private WorkflowTransitionDao workflowTransitionDao;

	protected TrackerLayoutBuilder() {
	}

	public static TrackerLayoutBuilder getInstance() {
		return instance;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerFieldDao(TrackerFieldDao trackerFieldDao) {
		this.trackerFieldDao = trackerFieldDao;
	}

	public void setChoiceOptionDao(ChoiceOptionDao choiceOptionDao) {
		this.choiceOptionDao = choiceOptionDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDaoImpl trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
		this.trackerViewDao = trackerViewDao;
	}

	public void setWorkflowTransitionDao(WorkflowTransitionDao workflowTransitionDao) {
		this.workflowTransitionDao = workflowTransitionDao;
	}

	/**
	 * Builds an unsaved TrackerDto from keys prefixed by the tracker name, with spaces replaced by
	 * underscores, so "Bug Reports" reads "Bug_Reports.type". It returns null when the project or
	 * config is null or the name is blank. The ".config" value goes into the comment, which
	 * getTrackerConfiguration later uses to choose extra property files.
	 */
	public TrackerDto configure(ProjectDto project, String module, String trackerName, Properties config) {
		TrackerDto tracker = null;
		if (project != null && (trackerName = StringUtils.trimToNull(trackerName)) != null && config != null) {
			String trackerProp = trackerName.replaceAll(" ", "_");
			String typeName = StringUtils.trimToNull(config.getProperty(trackerProp + ".type"));
			TrackerTypeDto type = TrackerTypeDto.valueOf(typeName);
			// When the type lookup yields null, module "CMDB" gets CONFIG_ITEM and every other
			// module gets ISSUE.
			if (type == null) {
				type = (StringUtils.equals(module, "CMDB") ? TrackerTypeDto.CONFIG_ITEM : TrackerTypeDto.ISSUE);
			}
			tracker = new TrackerDto();
			tracker.setType(type);
			tracker.setProject(project);
			tracker.setName(trackerName);
			tracker.setKeyName(StringUtils.defaultIfEmpty(StringUtils.trimToNull(config.getProperty(trackerProp + ".keyName")), trackerName));
			tracker.setUsingWorkflow(Boolean.parseBoolean(StringUtils.trimToNull(config.getProperty(trackerProp + ".workflow"))));
			tracker.setDescriptionFormat(StringUtils.defaultIfEmpty(
				StringUtils.trimToNull(config.getProperty(trackerProp + ".descriptionFormat")), "W"));
			String visibility = StringUtils.trimToNull(config.getProperty(trackerProp + ".visible"));
			// A tracker is visible unless ".visible" is given and does not parse as true.
			tracker.setVisible((visibility != null ? Boolean.valueOf(visibility) : Boolean.TRUE));
			tracker.setString("permissions", StringUtils.trimToNull(config.getProperty(trackerProp + ".permissions")));
			tracker.setComment(StringUtils.trimToNull(config.getProperty(trackerProp + ".config")));
		}
		return tracker;
	}

	/**
	 * Runs the persisting sequence in its required order. The field map returned by the layout
	 * step feeds the choices step, and the views map lets transition guards be resolved by view
	 * name. The roles map must not be null, since its keys are read directly.
	 */
	public void setup(TransactionStatus transaction, TrackerDto tracker, Map<RoleDto, ArtifactDto> roles) throws Exception {
		Properties config = getTrackerConfiguration(tracker);
		if (config != null) {
			List<TrackerChoiceOptionDto> status = getDefaultStatus(tracker, config);
			Map<Integer, TrackerFieldDto> fields = setupDefaultLayout(transaction, tracker, status, roles, config);
			setupDefaultChoices(transaction, tracker, fields, status, config);
			Map<String, TrackerViewDto> views = setupDefaultViews(transaction, tracker, config);
			setupDefaultWorkflow(transaction, tracker, config, PersistenceUtils.createLookupMap(status),
				roles, views);
		}
	}

	/**
	 * Resets the current configuration of a tracker.
	 * 
	 * @param tracker
	 *        has to be set up with its ID and last modification info
	 * @param roles
	 *        The roles of the project associated with the tracker
	 * @throws Exception
	 *         in case of an error
	 */
	public void reset(TransactionStatus transaction, TrackerDto tracker, Map<RoleDto, ArtifactDto> roles, boolean resetLayout,
		boolean resetStatus, boolean resetChoices, boolean resetWorkflow) throws Exception {
		Properties config = getTrackerConfiguration(tracker);
		if (config != null) {
			List<TrackerChoiceOptionDto> status = null;
			if (resetStatus) {
				status = getDefaultStatus(tracker, config);
			} else {
				// Without a status reset, the stored status options drive the layout, the choices
				// and the workflow instead of the file's defaults.
				status = trackerLayoutDao.findStatusOptionsByTracker(tracker.getId());
			}
			Map<Integer, TrackerFieldDto> fields = null;
			if (resetLayout) {
				fields = setupDefaultLayout(transaction, tracker, status, roles, config);
			} else {
				// With an empty field map, setupDefaultChoices finds no field to attach options
				// to, so no choice options are built.
				fields = Collections.<Integer, TrackerFieldDto>emptyMap();
			}
			if (resetChoices) {
				setupDefaultChoices(transaction, tracker, fields, status, config);
			}
			if (resetWorkflow) {
				if (tracker.isUsingWorkflow()) {
					// An empty views map makes every transition guard resolve to null.
					setupDefaultWorkflow(transaction, tracker, config,
						PersistenceUtils.createLookupMap(status), roles,
						Collections.EMPTY_MAP);
				} else {
					// A tracker without workflow gets its transitions deleted instead of rebuilt.
					workflowTransitionDao.deleteByTrackerId(tracker.getLastModifiedBy(), tracker.getId());
				}
			}
		}
	}

	/**
	 * Initializes a {@link TrackerConfigurationDto tracker configuration object} with all the data from a
	 * properties file.
	 * 
	 * @param tracker
	 *        is the tracker to be configured
	 * @param roles
	 *        The roles of the project associated with the tracker
	 * @throws Exception
	 *         in case of an error
	 */
	public void build(TrackerConfigurationDto tracker, Map<RoleDto, ArtifactDto> roles) throws Exception {
		Properties config = getTrackerConfiguration(tracker.getTracker());
		if (config != null) {
			// Status options already present in the configuration win; the file's defaults are
			// used only when none exist.
			List<TrackerChoiceOptionDto> status = getOptionsList(tracker.getChoiceFieldValues(), TrackerItemFieldHandler.STATUS_LABEL_ID);
			if (status == null || status.isEmpty()) {
				status = getDefaultStatus(tracker.getTracker(), config);
			}
			// The configuration object itself is passed as context, which selects the in-memory
			// branch of setupDefaultLayout instead of persisting.
			setupDefaultLayout(tracker, tracker.getTracker(), status, roles, config);
			tracker.setChoiceFieldValues(getChoiceFieldValues(tracker, status, config));
			Map<String, TrackerViewDto> views = setupDefaultViews(null, tracker.getTracker(), config);
			// Existing views are replaced only when the file defines at least one view.
			if (views != null && views.size() > 0) {
				tracker.setTrackerViews(new ArrayList<TrackerViewDto>(views.values()));
			}
			tracker.setTransitions(setupDefaultWorkflow(null, tracker.getTracker(), config,
				PersistenceUtils.createLookupMap(status), roles, views));
		}
	}

	/**
	 * Grammar: segments are separated by ';' and each is "statuses: setting" or just "setting".
	 * statuses is "*" or a comma list of names or "{flags}" groups, and a flag group expands to
	 * every status whose flags share a bit with the decoded mask. For example, "New,Open: true;
	 * Closed: --" calls handle with {New, Open} and "true", then with {Closed} and "--". A null
	 * definition calls nothing, not even before or after.
	 */
	protected static void parseStatusSetting(TrackerLayoutLabelDto field, String definition,
		Map<String, TrackerChoiceOptionDto> statusMap, StatusSettingHandler handler) {
		if (definition != null) {
			handler.before(field);
			StringTokenizer parser = new StringTokenizer(definition, ";");
			while (parser.hasMoreTokens()) {
				String statusSetting = StringUtils.trimToNull(parser.nextToken());
				if (statusSetting != null) {
					String status = null;
					String setting = statusSetting;
					int sepIdx = statusSetting.indexOf(':');
					if (sepIdx >= 0) {
						status = StringUtils.trimToNull(statusSetting.substring(0, sepIdx));
						setting = StringUtils.trimToNull(statusSetting.substring(sepIdx + 1));
					}
					Set<String> statusNames = null;
					if (status == null || status.equals("*")) {
						statusNames = null;
					} else {
						// A sorted set, so repeated names collapse. A flag group that matches
						// nothing leaves the set empty, and an empty set makes handlers skip that
						// segment instead of applying it to all statuses.
						statusNames = new TreeSet<String>();
						StringTokenizer parser2 = new StringTokenizer(status, ",");
						while (parser2.hasMoreTokens()) {
							if ((status = StringUtils.trimToNull(parser2.nextToken())) != null) {
								if (status.startsWith("{") && status.endsWith("}")) {
									EnumSet<TrackerItemDto.Flag> flags = TrackerItemFlagHandler.decodeFlags(StringUtils.trimToNull(status.substring(1,
										status.length() - 1)));
									if (flags != null && !flags.isEmpty()) {
										int bitmask = TrackerItemFlagHandler.encodeFlags(flags);
										for (TrackerChoiceOptionDto option : statusMap.values()) {
											if ((option.getFlags() & bitmask) != 0) {
												statusNames.add(option.getName());
											}
										}
									}
								} else {
									statusNames.add(status);
								}
							}
						}
					}
					handler.handle(field, statusNames, setting);
				}
			}
			handler.after(field);
		}
	}

	/**
	 * Parses the comma list in "status.options". Each option's offset is its 1-based position,
	 * counting tokens that fail to decode, and the offset doubles as the id when decoding gives
	 * none. Each style comes from "status.<name with underscores>.style". Without definitions an
	 * immutable empty list is returned.
	 */
	protected List<TrackerChoiceOptionDto> getDefaultStatus(TrackerDto tracker, Properties layout) {
		List<TrackerChoiceOptionDto> result = Collections.emptyList();
		if (layout != null) {
			String statusDef = layout.getProperty("status.options");
			if (StringUtils.isNotBlank(statusDef)) {
				StringTokenizer parser = new StringTokenizer(statusDef, ",");
				result = new ArrayList<TrackerChoiceOptionDto>();
				for (int i = 1; parser.hasMoreTokens(); ++i) {
					TrackerStatusOptionDto status = TrackerStatusOptionDto.decode(parser.nextToken());
					if (status != null && status.getName() != null) {
						status.setTracker(tracker);
						status.setOffset(i);
						if (status.getId() == null) {
							status.setId(status.getOffset());
						}
						status.setStyle(layout.getProperty("status." + status.getName().replaceAll(" ", "_") + ".style"));
						result.add(status);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same parsing as status options but tagged with the field id. The list is created only on the
	 * first decoded option, so the result is an immutable empty list when nothing decodes.
	 */
	protected List<TrackerChoiceOptionDto> parseChoiceOptions(TrackerDto tracker, Integer fieldId, String optionsDef) {
		List<TrackerChoiceOptionDto> result = Collections.emptyList();
		if ((optionsDef = StringUtils.trimToNull(optionsDef)) != null) {
			StringTokenizer parser = new StringTokenizer(optionsDef, ",");
			for (int i = 1; parser.hasMoreTokens(); ++i) {
				TrackerChoiceOptionDto option = TrackerChoiceOptionDto.decode(parser.nextToken());
				if (option != null) {
					option.setTracker(tracker);
					option.setLabelId(fieldId);
					option.setOffset(i);
					if (option.getId() == null) {
						option.setId(option.getOffset());
					}
					if (result.isEmpty()) {
						result = new ArrayList<TrackerChoiceOptionDto>(32);
					}
					result.add(option);
				}
			}
		}
		return result;
	}

	/**
	 * Wraps each option that has an id as a ChoiceOptionDto child of the field, copying the
	 * field's project, owner and creation time. Nothing is added for a null field.
	 */
	protected void addChoiceOptions(List<ChoiceOptionDto> choiceOptions, TrackerFieldDto field, List<TrackerChoiceOptionDto> options) {
		if (field != null && options != null && options.size() > 0) {
			for (TrackerChoiceOptionDto option : options) {
				if (option != null && option.getId() != null) {
					ChoiceOptionDto choiceOption = new ChoiceOptionDto();
					choiceOption.setParent(field);
					choiceOption.setProject(field.getProject());
					choiceOption.setOwner(field.getOwner());
					choiceOption.setCreatedAt(field.getCreatedAt());
					choiceOption.setGenericReferenceId(option.getId());
					choiceOption.setConfiguration(option);
					choiceOptions.add(choiceOption);
				}
			}
		}
	}

	/**
	 * Status options always go to the status field. Other fields come from the "choices" list and
	 * need an entry in fields; field id 7 is skipped. All options are created in one DAO call, and
	 * the returned map holds the parsed options by field id.
	 */
	protected Map<Integer, List<TrackerChoiceOptionDto>> setupDefaultChoices(TransactionStatus transaction, TrackerDto tracker,
		Map<Integer, TrackerFieldDto> fields, List<TrackerChoiceOptionDto> status, Properties layout) throws Exception {
		TrackerFieldDto field = fields.get(TrackerItemFieldHandler.STATUS_LABEL_ID);
		List<ChoiceOptionDto> options = new ArrayList<ChoiceOptionDto>(40);
		Map<Integer, List<TrackerChoiceOptionDto>> result = new HashMap<Integer, List<TrackerChoiceOptionDto>>();
		result.put(TrackerItemFieldHandler.STATUS_LABEL_ID, status);
		addChoiceOptions(options, field, status);
		if (layout != null) {
			String choices = layout.getProperty("choices");
			if (StringUtils.isNotBlank(choices)) {
				TrackerItemPropertyLabelIdTranslator translator = TrackerItemPropertyLabelIdTranslator.getInstance();
				StringTokenizer parser = new StringTokenizer(choices, ", \t\r\n");
				while (parser.hasMoreTokens()) {
					String property = parser.nextToken();
					if (StringUtils.startsWith(property, "tableColumn[")) {
						// A "tableColumn[" name contains a comma that the tokenizer split on, so
						// the next token is rejoined. If no token follows, nextToken throws.
						property += "," + parser.nextToken();
					}
					Integer fieldId = translator.getLabelId(property);
					if (fieldId != null && fieldId.intValue() != 7
						&& (field = fields.get(fieldId)) != null) {
						List<TrackerChoiceOptionDto> values = parseChoiceOptions(tracker, fieldId,
							layout.getProperty(property + ".options"));
						result.put(fieldId, values);
						addChoiceOptions(options, field, values);
					}
				}
			}
		}
		choiceOptionDao.create(transaction, options);
		return result;
	}

	/**
	 * Indexes each option twice, by its Integer id and by its lowercased name, so later lookups
	 * can use either. An option with id 3 named "Open" is stored under 3 and "open". The map is
	 * stored only when at least one option qualifies.
	 */
	protected void addChoiceOptionsMap(Map<Integer, Map<Object, TrackerChoiceOptionDto>> result, Integer fieldId,
		List<TrackerChoiceOptionDto> options) {
		if (fieldId != null && options != null && options.size() > 0) {
			Map<Object, TrackerChoiceOptionDto> optionMap = new HashMap<Object, TrackerChoiceOptionDto>(2 * options.size());
			for (TrackerChoiceOptionDto option : options) {
				if (option != null && option.getId() != null && option.getName() != null) {
					optionMap.put(option.getId(), option);
					optionMap.put(option.getName().toLowerCase(), option);
				}
			}
			if (optionMap.size() > 0) {
				result.put(fieldId, optionMap);
			}
		}
	}

	protected List<TrackerChoiceOptionDto> getOptionsList(Map<Integer, Map<Object, TrackerChoiceOptionDto>> fieldOptions,
		Integer fieldId) {
		List<TrackerChoiceOptionDto> result = Collections.emptyList();
		if (fieldOptions != null && fieldId != null) {
			Map<Object, TrackerChoiceOptionDto> optionMap = fieldOptions.get(fieldId);
			if (optionMap != null && optionMap.size() > 0) {
				// Each option appears under two keys, so about half the map size is enough.
				// Keeping only Integer keys lists each option once, in hash order rather than by
				// offset.
				result = new ArrayList<TrackerChoiceOptionDto>(1 + optionMap.size() / 2);
				for (Map.Entry<Object, TrackerChoiceOptionDto> option : optionMap.entrySet()) {
					if (option.getKey() instanceof Integer) {
						result.add(option.getValue());
					}
				}
			}
		}
		return result;
	}

	/**
	 * In-memory counterpart of setupDefaultChoices. Field existence is checked against the
	 * configuration's own fields instead of a persisted field map.
	 */
	protected Map<Integer, Map<Object, TrackerChoiceOptionDto>> getChoiceFieldValues(TrackerLayoutDto tracker,
		List<TrackerChoiceOptionDto> status, Properties layout) throws Exception {
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> result = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>();
		addChoiceOptionsMap(result, TrackerItemFieldHandler.STATUS_LABEL_ID, status);
		if (layout != null) {
			String choices = layout.getProperty("choices");
			if (StringUtils.isNotBlank(choices)) {
				TrackerItemPropertyLabelIdTranslator translator = TrackerItemPropertyLabelIdTranslator.getInstance();
				StringTokenizer parser = new StringTokenizer(choices, ", \t\r\n");
				while (parser.hasMoreTokens()) {
					String property = parser.nextToken();
					if (StringUtils.startsWith(property, "tableColumn[")) {
						property += "," + parser.nextToken();
					}
					Integer fieldId = translator.getLabelId(property);
					if (fieldId != null && fieldId.intValue() != 7
						&& tracker.getField(fieldId) != null) {
						addChoiceOptionsMap(result, fieldId,
							parseChoiceOptions(tracker.getTracker(), fieldId, layout.getProperty(property + ".options")));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Parses ';'-separated entries of "typeId: name" or just "name", where the type defaults to
	 * tracker items. A leading ':' does not count as a separator, and a non-numeric type makes
	 * createInteger throw, which the caller logs. An empty result returns null so no empty filter
	 * list is set.
	 */
	protected List<ReferenceFilterDto> setupReferenceFilters(TrackerLayoutLabelDto field, String definition) {
		List<ReferenceFilterDto> result = new ArrayList<ReferenceFilterDto>();
		StringTokenizer parser = new StringTokenizer(definition, ";");
		while (parser.hasMoreTokens()) {
			String ref = StringUtils.trimToNull(parser.nextToken());
			if (ref != null && !ref.equals("--")) {
				Integer refTypeId = EntityCache.TRACKER_ITEM_TYPE;
				int sepIdx = ref.indexOf(':');
				if (sepIdx > 0) {
					refTypeId = NumberUtils.createInteger(StringUtils.trimToNull(ref.substring(0, sepIdx)));
					ref = StringUtils.trimToNull(ref.substring(sepIdx + 1));
				}

				if (refTypeId != null && ref != null) {
					String name = ref;
					ReferenceDto<?> domain = null;
					if (EntityCache.TRACKER_ITEM_TYPE.equals(refTypeId)) {
						// A tracker-item name starting with a digit is kept as a name filtered
						// within the tracker's project.
						if (Character.isDigit(name.charAt(0))) { // it is a project reference?
							domain = new ReferenceAdapter<>(field.getTracker().getProject(), null);
						} else {
							TrackerDto tracker = null;
							// Other names resolve to a tracker in three ways: the field's own
							// tracker, then the in-memory project configuration, then a database
							// lookup. When resolved, the tracker becomes the domain and the name
							// is dropped; an unresolved name adds no filter.
							if (name.equals(field.getTracker().getName())) { // it is itself?
								tracker = field.getTracker();
							} else if (field.getTracker().getProject() instanceof ProjectConfiguration) {
								TrackerConfigurationDto trackerConfig = ((ProjectConfiguration)field.getTracker().getProject()).getTracker(name);
								tracker = (trackerConfig != null ? trackerConfig.getTracker() : null);
							} else {
								tracker = trackerDao.findByNameAndProjectId(name, field.getTracker().getProject().getId());
							}
							if (tracker != null) {
								domain = new ReferenceAdapter<>(tracker, null);
								name = null;
							}
						}
					} else {
						domain = new ReferenceAdapter<>(field.getTracker().getProject(), null);
					}
					if (domain != null) {
						ReferenceFilterDto filter = new ReferenceFilterDto(null, name, refTypeId, domain, null);
						result.add(filter);
					}
				} else if (EntityCache.USER_TYPE.equals(refTypeId)) {
					ReferenceFilterDto filter = new ReferenceFilterDto(null, null, refTypeId, null, null);
					result.add(filter);
				}
			}
		}
		return (result.isEmpty() ? null : result);
	}

	/**
	 * Builds one TrackerLayoutLabelDto per property listed in "properties", then either persists
	 * them through trackerFieldDao when context is a TransactionStatus, or stores them sorted on a
	 * TrackerLayoutDto context. Only the persisting branch fills the returned map; other contexts
	 * get an empty one.
	 */
	protected Map<Integer, TrackerFieldDto> setupDefaultLayout(Object context, TrackerDto tracker, List<TrackerChoiceOptionDto> status,
		Map<RoleDto, ArtifactDto> roles, Properties layout) throws Exception {
		Map<Integer, TrackerFieldDto> result = Collections.emptyMap();
		if (layout != null) {
			String properties = layout.getProperty("properties");
			if (StringUtils.isNotBlank(properties)) {
				RuleEngine ruleEngine = RuleEngine.getInstance();
				TrackerItemPropertyLabelIdTranslator translator = TrackerItemPropertyLabelIdTranslator.getInstance();
				// Both lookup maps are used by the handlers through their names. roles must not be
				// null.
				Map<String, TrackerChoiceOptionDto> statusMap = NamedDto.createLookupMap(status);
				Map<String, RoleDto> roleMap = NamedDto.createLookupMap(roles.keySet());
				Map<String, TrackerLayoutLabelDto> fields = new HashMap<String, TrackerLayoutLabelDto>();
				List<TrackerLayoutLabelDto> defaults = new ArrayList<TrackerLayoutLabelDto>();
				Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> permissions = new HashMap<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>>();
				FieldDefaultsHandler defaultsHandler = new FieldDefaultsHandler(statusMap, roleMap, defaults);
				FieldPermissionHandler permissionHandler = new FieldPermissionHandler(statusMap, roleMap, roles, permissions);
				// Fields without an explicit offset get 10, 20, 30 and so on, in listing order.
				int offset = 10;
				// Puts a placeholder status under "--" into the map the handlers already hold.
				// Because they share this map, status-less permission settings in
				// FieldPermissionHandler.handle also reach the placeholder.
				statusMap.put("--", new TrackerStatusOptionDto());
				StringTokenizer parser = new StringTokenizer(properties, ", \t\r\n");
				while (parser.hasMoreTokens()) {
					String property = parser.nextToken();
					if (StringUtils.startsWith(property, "tableColumn[")) {
						property += "," + parser.nextToken();
					}
					Integer labelId = translator.getLabelId(property);
					// Unknown properties and repeated names are only logged; the first definition
					// of a name wins.
					if (labelId != null && !fields.containsKey(property)) {
						TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
						field.setTracker(tracker);
						field.setId(labelId);
						// Without a label entry the property name itself is the label; every field
						// starts as listable unless ".listable" says otherwise.
						field.setLabel(layout.getProperty(property, property));
						field.setListable(Boolean.TRUE);
						fields.put(property, field);
						for (int i = 0; i < FIELD_PROPS.length; ++i) {
							String propName = FIELD_PROPS[i];
							String fieldProp = property + "." + propName;
							String propVal = StringUtils.trimToNull(layout.getProperty(fieldProp));
							if (propVal != null) {
								try {
									if (i == 0) {
										field.setInputType(ArrayUtils.indexOf(TYPE_NAMES, propVal.toLowerCase(), 0));
									} else {
										Object value = propVal;
										// Indexes follow FIELD_PROPS. For references, distribute
										// and aggregate, the bean property name is also changed,
										// so the parsed value lands in "referenceFilters",
										// "distributionRuleId" or "aggregationRuleId".
										switch (i) {
										case 1:
										case 2:
										case 3:
										case 13:
											break;
										case 9: // listable
										case 8: // multipleSelection
										case 7: // breakRow
										case 15: // hidden
											value = Boolean.valueOf(propVal);
											break;
										case 10: // references
											propName = "referenceFilters";
											value = setupReferenceFilters(field, propVal);
											break;
										case 11:
											DistributionRule drule = ruleEngine.getRule(DistributionRule.class, propVal, field);
											propName = "distributionRuleId";
											value = (drule != null ? drule.getId() : null);
											break;
										case 12:
											AggregationRule arule = ruleEngine.getRule(AggregationRule.class, propVal, field);
											propName = "aggregationRuleId";
											value = (arule != null ? arule.getId() : null);
											break;
										default:
											value = Integer.valueOf(propVal);
											break;
										}
										// Sets the bean property by name through reflection, so
										// each name in FIELD_PROPS, or its replacement, must match
										// a property of TrackerLayoutLabelDto.
										PropertyUtils.setProperty(field, propName, value);
									}
								} catch (Throwable ex) {
									log.warn("Could not set '" + fieldProp + "' value: " + propVal, ex);
								}
							}
						}
						if (field.getOffset() == null) {
							field.setOffset(offset);
							offset += 10;
						}
						// Runs after the field's own properties are set, since
						// FieldValueHandler.prepare checks whether it is a user reference field
						// and the permission step checks whether it is editable.
						defaultsHandler.parseSettings(field, layout, property);
						permissionHandler.parseSettings(field, layout, property, translator);
					} else {
						log.warn("Duplicate or Invalid property '" + property + "' (labelId=" + labelId + ")");
					}
				}
				if (context instanceof TransactionStatus) {
					// The last modifier owns the persisted fields; the creator is used when no
					// modifier is set.
					UserDto user = (tracker.getLastModifiedBy() != null ? tracker.getLastModifiedBy() : tracker.getCreatedBy());
					Date now = new Date();
					List<TrackerFieldDto> trackerFields = new ArrayList<TrackerFieldDto>(fields.size());
					for (TrackerLayoutLabelDto field : fields.values()) {
						TrackerFieldDto trackerField = new TrackerFieldDto();
						trackerField.setParent(tracker);
						trackerField.setProject(tracker.getProject());
						trackerField.setOwner(user);
						trackerField.setCreatedAt(now);
						trackerField.setGenericReferenceId(field.getId());
						trackerField.setConfiguration(field);
						trackerFields.add(trackerField);
					}
					result = trackerFieldDao.create((TransactionStatus)context, user, tracker, trackerFields, defaults, permissions);
				} else if (context instanceof TrackerLayoutDto) {
					// Groups the per-status copies by status id and then by field id, and merges
					// the permission maps into the same objects, creating bare copies for fields
					// that have only permissions.
					Map<Integer, Map<Integer, TrackerLayoutLabelDto>> statusSpecific = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>(
						status.size());
					for (TrackerLayoutLabelDto dflt : defaults) {
						if (dflt != null && dflt.getId() != null) {
							Map<Integer, TrackerLayoutLabelDto> perStatus = statusSpecific.get(dflt.getStatusId());
							if (perStatus == null) {
								statusSpecific.put(dflt.getStatusId(), perStatus = new HashMap<>());
							}
							perStatus.put(dflt.getId(), dflt);
						}
					}
					for (Map.Entry<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> entry : permissions.entrySet()) {
						if (entry.getValue() != null && entry.getValue().size() > 0) {
							Map<Integer, TrackerLayoutLabelDto> perStatus = statusSpecific.get(entry.getKey());
							if (perStatus == null) {
								statusSpecific.put(entry.getKey(), perStatus = new HashMap<>(entry.getValue().size()));
							}
							for (Map.Entry<Integer, Map<AccessPermissionDto, AccessPermissionDto>> fieldPerms : entry.getValue().entrySet()) {
								if (fieldPerms.getKey() != null && fieldPerms.getValue() != null && fieldPerms.getValue().size() > 0) {
									TrackerLayoutLabelDto field = perStatus.get(fieldPerms.getKey());
									if (field == null) {
										field = new TrackerLayoutLabelDto();
										field.setId(fieldPerms.getKey());
										field.setStatusId(entry.getKey());
										perStatus.put(field.getId(), field);
									}
									field.setAccessPermissions(new HashSet<AccessPermissionDto>(fieldPerms.getValue().keySet()));
								}
							}
						}
					}
					List<TrackerLayoutLabelDto> fieldList = new ArrayList<TrackerLayoutLabelDto>(fields.values());
					// Fields are ordered by offset before the table columns are split off, so each
					// table's columns keep their offset order.
					Collections.sort(fieldList, new TrackerLayoutLabelDto.OffsetComparator());
					Map<Integer, List<TrackerLayoutLabelDto>> tableColumns = new HashMap<Integer, List<TrackerLayoutLabelDto>>(8);
					for (Iterator<TrackerLayoutLabelDto> it = fieldList.iterator(); it.hasNext();) {
						TrackerLayoutLabelDto field = it.next();
						if (field.isTableColumn()) {
							// Groups each column under the table id computed from its own field id
							// and removes it from the top-level list. Tables then receive their
							// columns, or null when none matched.
							Integer tableId = TrackerLayoutLabelDto.getTableId(TrackerLayoutLabelDto.getTableIndex(field.getId().intValue()));
							List<TrackerLayoutLabelDto> columns = tableColumns.get(tableId);
							if (columns == null) {
								tableColumns.put(tableId, columns = new ArrayList<TrackerLayoutLabelDto>());
							}
							columns.add(field);
							it.remove();
						}
					}
					for (TrackerLayoutLabelDto field : fieldList) {
						if (field.isTable()) {
							field.setTableColumns(tableColumns.get(field.getId()));
						}
					}
					TrackerLayoutDto config = (TrackerLayoutDto)context;
					config.setFields(fieldList);
					config.setDefaultsPerStatusAndField(statusSpecific);
				}
			}
		}
		return result;
	}

	/**
	 * Builds a public table-layout view for each name in "views" that has ".criteria" or
	 * ".advanced"; other names are skipped and repeated names keep the first. Views are persisted
	 * only when a transaction is given. The map returned by view name is what resolves transition
	 * guards.
	 */
	protected Map<String, TrackerViewDto> setupDefaultViews(TransactionStatus transaction, TrackerDto tracker, Properties config) {
		Map<String, TrackerViewDto> result = Collections.emptyMap();
		if (config != null) {
			String views = config.getProperty("views");
			if (StringUtils.isNotBlank(views)) {
				result = new HashMap<>(8);
				StringTokenizer parser = new StringTokenizer(views, ",");
				while (parser.hasMoreTokens()) {
					String name = StringUtils.trimToNull(parser.nextToken());
					if (name != null && !result.containsKey(name)) {
						String prop = name.replaceAll(" ", "_");
						String criteria = StringUtils.trimToNull(config.getProperty(prop + ".criteria"));
						String advanced = StringUtils.trimToNull(config.getProperty(prop + ".advanced"));
						if (criteria != null || advanced != null) {
							TrackerViewDto view = new TrackerViewDto();
							view.setViewTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
							view.setParent(tracker);
							view.setOwner(tracker.getLastModifiedBy());
							view.setCreatedAt(tracker.getLastModifiedAt());
							view.setName(name);
							view.setPublic(true);
							view.setLayoutId(TrackerViewDto.TABLE_LAYOUT.getId());
							if (criteria != null) {
								// "##" becomes the tracker id wrapped in '#', so with tracker id
								// 42, "a##b" becomes "a#42#b".
								view.setRawCriteria(criteria.replace("##", "#" + tracker.getId() + "#"));
							}
							view.setAdvancedCriteria(advanced);
							String layout = StringUtils.trimToNull(config.getProperty(prop + ".layout"));
							if (layout != null) {
								// ".layout" may be a numeric id or a layout name matched
								// case-insensitively; an unmatched name keeps the table layout.
								try {
									view.setLayoutId(Integer.valueOf(layout));
								} catch (Throwable ex) {
									for (NamedDto check : TrackerViewDto.LAYOUTS) {
										if (StringUtils.equalsIgnoreCase(check.getName(), layout)) {
											view.setLayoutId(check.getId());
											break;
										}
									}
								}
							}
							if (transaction != null) {
								trackerViewDao.create(view);
							}
							result.put(name, view);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Each name in "transitions" yields one WorkflowTransitionDto per status in ".from", all
	 * leading to the ".to" status. Reference numbers run from 1 across every transition built in
	 * the call. The status map is looked up by Integer id. Everything is persisted in one call
	 * only when a transaction is given.
	 */
	protected List<WorkflowTransitionDto> setupDefaultWorkflow(TransactionStatus transaction, TrackerDto tracker, Properties config,
		Map<Integer, TrackerChoiceOptionDto> status, Map<RoleDto, ArtifactDto> roles, Map<String, TrackerViewDto> views)
		throws Exception {
		List<WorkflowTransitionDto> stateTransitions = Collections.emptyList();
		if (config != null) {
			String transitions = config.getProperty("transitions");
			if (StringUtils.isNotBlank(transitions)) {
				int referenceNo = 1;
				TrackerItemPropertyLabelIdTranslator translator = TrackerItemPropertyLabelIdTranslator.getInstance();
				// Used when ".permissions" is absent: the submitter plus every project role, each
				// with access 1.
				Set<AccessPermissionDto> defaultPermissions = new HashSet<AccessPermissionDto>(1 + roles.size());
				defaultPermissions.add(WorkflowTransitionDto.GRANTED_TO_SUBMITTER);
				for (RoleDto role : roles.keySet()) {
					defaultPermissions.add(new AccessPermissionDto(role, 1));
				}
				stateTransitions = new ArrayList<WorkflowTransitionDto>();
				StringTokenizer parser = new StringTokenizer(transitions, ",");
				while (parser.hasMoreTokens()) {
					String name = StringUtils.trimToNull(parser.nextToken());
					if (name != null) {
						String prop = name.replaceAll(" ", "_");
						String from = config.getProperty(prop + ".from");
						String to = config.getProperty(prop + ".to");
						String descr = StringUtils.trimToNull(config.getProperty(prop + ".description"));
						String access = StringUtils.trimToNull(config.getProperty(prop + ".permissions"));
						String clear = StringUtils.trimToNull(config.getProperty(prop + ".clear"));
						String guard = StringUtils.trimToNull(config.getProperty(prop + ".guard"));
						try {
							// A null ".to" gives a null key and skips the transition without
							// logging. A non-numeric value throws, and the whole transition is
							// logged and skipped.
							TrackerChoiceOptionDto toStatus = status.get(NumberUtils.createInteger(to));
							if (toStatus != null && StringUtils.isNotBlank(from)) {
								Set<AccessPermissionDto> accessPermissions = defaultPermissions;
								List<TrackerLayoutLabelDto> fieldUpdates = Collections.emptyList();
								if (access != null) {
									accessPermissions = new HashSet<>();
									StringTokenizer parser3 = new StringTokenizer(access, ",");
									while (parser3.hasMoreTokens()) {
										// Grantees are "submitter", "assignedTo", "supervisors" or
										// a role name, matched case-insensitively; unknown names
										// are ignored, which can leave the set empty.
										String grantee = StringUtils.trimToNull(parser3.nextToken());
										if (grantee != null) {
											AccessPermissionDto permission = null;
											if ("submitter".equalsIgnoreCase(grantee)) {
												permission = WorkflowTransitionDto.GRANTED_TO_SUBMITTER;
											} else if ("assignedTo".equalsIgnoreCase(grantee)) {
												permission = WorkflowTransitionDto.GRANTED_TO_ASSIGNEE;
											} else if ("supervisors".equalsIgnoreCase(grantee)) {
												permission = WorkflowTransitionDto.GRANTED_TO_SUPERVISOR;
											} else if (roles != null && roles.size() > 0) {
												for (RoleDto role : roles.keySet()) {
													if (StringUtils.equalsIgnoreCase(grantee, role.getName())) {
														permission = new AccessPermissionDto(role, 1);
														break;
													}
												}
											}
											if (permission != null) {
												accessPermissions.add(permission);
											}
										}
									}
								}
								if (clear != null) {
									// Each field named in ".clear" becomes an update marked
									// required, sorted by id, and attached as one "selfUpdates"
									// action to every transition of this definition.
									Map<Integer, TrackerLayoutLabelDto> fieldsToClear = new TreeMap<Integer, TrackerLayoutLabelDto>();
									StringTokenizer fields = new StringTokenizer(clear, ", \t\r\n");
									while (fields.hasMoreTokens()) {
										String field = StringUtils.trimToNull(fields.nextToken());
										if (field != null) {
											Integer fieldId = translator.getLabelId(field);
											if (fieldId != null) {
												TrackerLayoutLabelDto fieldToClear = new TrackerLayoutLabelDto();
												fieldToClear.setId(fieldId);
												fieldToClear.setRequired(Boolean.TRUE);
												fieldsToClear.put(fieldId, fieldToClear);
											}
										}
									}
									if (fieldsToClear.size() > 0) {
										fieldUpdates = new ArrayList<>(fieldsToClear.values());
									}
								}
								StringTokenizer parser2 = new StringTokenizer(from, ", \t\r\n");
								while (parser2.hasMoreTokens()) {
									String fromStr = parser2.nextToken();
									try {
										// "null" gives a transition with no from-status. An id
										// absent from the map also gives a null from-status, while
										// a non-numeric value skips only that one from-status.
										TrackerChoiceOptionDto fromStatus = ("null".equalsIgnoreCase(fromStr) ? null
											: status.get(Integer.decode(fromStr)));
										WorkflowTransitionDto transition = new WorkflowTransitionDto();
										transition.setTracker(tracker);
										transition.setOwner(tracker.getCreatedBy());
										transition.setCreatedAt(tracker.getCreatedAt());
										transition.setLastModifiedAt(tracker.getLastModifiedAt());
										transition.setLastModifiedBy(tracker.getLastModifiedBy());
										transition.setFromStatus(fromStatus);
										transition.setToStatus(toStatus);
										transition.setName(name);
										transition.setDescription(descr);
										transition.setDescriptionFormat(descr != null ? "W" : null);
										transition.setGuard(guard != null ? views.get(guard) : null);
										// All transitions from one definition share the same
										// permission set instance.
										transition.setAccessPermissions(accessPermissions);
										transition.setGenericReferenceId(referenceNo++);
										if (fieldUpdates != null && fieldUpdates.size() > 0) {
											transition.setActions(Collections.singletonList(
												new WorkflowActionDto("selfUpdates", 0, null, null, fieldUpdates)));
										}
										stateTransitions.add(transition);
									} catch (NumberFormatException ex) {
										log.error("Invalid '" + name + ".from' status: " + fromStr, ex);
									}
								}
							}
						} catch (NumberFormatException ex) {
							log.error("Invalid '" + name + ".to' status: " + to, ex);
						}
					}
				}
				if (transaction != null && stateTransitions.size() > 0) {
					workflowTransitionDao.create(transaction, tracker.getOwner(), tracker, stateTransitions);
				}
			}
		}
		return stateTransitions;
	}

	/**
	 * Opens and loads the tracker configuration properties for the given {@link TrackerDto tracker}, based on its
	 * type and configuration comment.
	 * 
	 * @param tracker
	 *        is the tracker, which configuration data is loaded
	 * @return the tracker configuration data
	 * @throws IOException
	 *         in case of an error
	 */
	public Properties getTrackerConfiguration(TrackerDto tracker) throws IOException {
		Set<String> types = new LinkedHashSet<String>(4);
		types.add("TrackerItem");
		if (tracker != null) {
			TrackerTypeDto type = tracker.getType();
			if (tracker.isCategory()) {
				types.add("ConfigItem");
			} else if (TrackerTypeDto.isRepositoryType(type)) {
				types.add("Change Set");
			}
			String extraConfig = StringUtils.defaultIfEmpty(tracker.getComment(), type.getName());
			if (StringUtils.isNotBlank(extraConfig)) {
				StringTokenizer parser = new StringTokenizer(extraConfig, ",:+");
				while (parser.hasMoreTokens()) {
					String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null) {
						types.add(token);
					}
				}
			}
		}

		Properties config = null;
		for (String type : types) {
			config = getProperties("data/" + type + ".properties", config);
		}
		return config;
	}

	/**
	 * The resource is resolved relative to the given class. When it is missing, the base is
	 * returned unchanged, or an empty Properties when there is no base. Loaded files keep the base
	 * only as defaults, so getProperty falls back to it but the file's own entries take
	 * precedence.
	 */
	public static Properties getProperties(Class<?> loader, String filename, Properties base) throws IOException {
		Properties props = base;
		InputStream data = loader.getResourceAsStream(filename);
		if (data != null) {
			props = (base != null ? new Properties(base) : new Properties());
			try {
				props.load(data);
			} finally {
				data.close();
			}
		} else if (props == null) {
			props = new Properties();
		}
		return props;
	}

	public static Properties getProperties(String filename, Properties base) throws IOException {
		// Anchors resource lookup on TrackerDao, so "data/..." paths resolve relative to that
		// class's package.
		return getProperties(TrackerDao.class, filename, base);
	}

}
