/*
 * Builds and evaluates Unified EL expressions whose root object is a tracker item, and supplies
 * the fn: function library those expressions can call. Filter text is turned into EL by the nested
 * Converter, which TrackerItemFilterExpression.parse drives as a parse handler, while free EL text
 * first has table and custom field identifiers rewritten to $<id> references. Every compile or
 * evaluate path builds a DefaultELContext from a FieldValueResolver and the shared functionMapper,
 * so names like this, self, orig, user and $12 resolve against the tracker layout and item. The
 * static function table is filled once at class load, and most helper functions look up the acting
 * user through SessionCache.
 */
package com.oblavel.codebeamer.persistence.util;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemUpdateDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.UserPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.utils.AnchoredDate;
import com.oblavel.codebeamer.utils.AnchoredPeriod;
import com.oblavel.codebeamer.utils.DateChoice;
import com.oblavel.codebeamer.utils.MultiValue;
import com.oblavel.codebeamer.utils.RegexpUtils;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.security.Principal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.el.ELContext;
import javax.el.ELException;
import javax.el.ExpressionFactory;
import javax.el.FunctionMapper;
import javax.el.ValueExpression;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.binding.expression.el.DefaultELContext;
import org.springframework.binding.expression.el.DefaultELResolver;

/**
 * Support for merging and evaluating expressions in Unified Expression Language
 * with TrackerItemDto being the root object.
 */
public class TrackerItemFilterEL {

	private static final Logger logger = Logger.getLogger(TrackerItemFilterEL.class);

	/**
	 * Prefix the Converter puts before every function call it emits; functionMapper resolves by
	 * name alone, so the prefix only has to be valid EL syntax.
	 */
	public static final String FUNCTION_PREFIX = "fn:";
	/**
	 * Field references are written as this prefix followed by a numeric field id, e.g. $12;
	 * FieldValueResolver.getField strips it again and parses the id.
	 */
	public static final String FIELD_PREFIX    = "$";

	/**
	 * Appending one of these suffixes to a field reference selects choice metadata instead of the
	 * field value: $12_$option yields the option map of field 12, $12_$options its option list.
	 */
	public static final String OPTION_SUFFIX  = "_" + FIELD_PREFIX + "option";
	public static final String OPTIONS_SUFFIX = "_" + FIELD_PREFIX + "options";

	/**
	 * getField checks the suffixes in this order and stops at the first match; "_$options" does
	 * not end with "_$option", so neither suffix can shadow the other.
	 */
	public static final String[] META_DATA = new String[] { OPTION_SUFFIX, OPTIONS_SUFFIX };

	public static final String NonIdentifierChars = "~+-^*/%'\"#.,;:!?&|=()[]{}<>\\";

	/**
	 * Matches indexed identifiers such as customField[3] or tableColumn[2,1]; compile and evaluate
	 * replace each match through fieldReferenceReplacer before the text is parsed as EL.
	 */
	public static final Pattern IDENTIFIER_PATTERN = Pattern.compile(
			"choiceList\\[\\d+\\]|customField\\[\\d+\\]|table\\[\\d+\\]|tableColumn\\[\\d+\\,\\d+\\]");

	public static final ExpressionFactory expressionFactory = ExpressionFactory.newInstance();

	/**
	 * Maps EL function names to static methods; filled by the static block and read by
	 * functionMapper. Many entries point at library methods such as StringUtils, DateUtils,
	 * MessageFormat.format or String.format rather than at methods of this class.
	 */
	private static final Map<String, Method> functionMap = new HashMap<String, Method>();

	/**
	 * Resolves a function by its name only and ignores the prefix, so any prefix reaches the same
	 * method. Unknown names are logged at warn level and yield null.
	 */
	public static final FunctionMapper functionMapper = new FunctionMapper() {

		public Method resolveFunction(String prefix, String name) {
			Method found = functionMap.get(name);
			if (found == null) {
				logger.warn("Function " + prefix + ":" + name + " not found");
			}
			return found;
		}

	};

	/**
	 * Instance of the IReplacementLogic interface for RegexpUtils to match field references.
	 */
	public static final RegexpUtils.IReplacementLogic fieldReferenceReplacer = new RegexpUtils.IReplacementLogic() {
		@Override
		public String getReplacement(Matcher matcher) {
			String identifier = matcher.group();
			// TrackerItemPropertyLabelIdTranslator maps an identifier like customField[3] to a
			// label id; the replacement is a backslash, FIELD_PREFIX and that id, and null is
			// returned when the translator knows no id for the identifier.
			Integer fieldId = TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(identifier);
			return fieldId != null ? new StringBuilder(12).append("\\").append(FIELD_PREFIX).append(fieldId).toString()
					: null;
		}
	};

	static {
		// All lookups share one try block, so a single method that cannot be found aborts
		// registration of every later entry; the error is only logged and the class still loads
		// with a partial table.
		try {
			functionMap.put("length",       TrackerItemFilterEL.class.getMethod("length",    new Class[] { Object.class }));

			functionMap.put("startsWith",   TrackerItemFilterEL.class.getMethod("startsWith", new Class[] { String.class, String.class }));
			functionMap.put("endsWith",     TrackerItemFilterEL.class.getMethod("endsWith",   new Class[] { String.class, String.class }));
			functionMap.put("contains",     StringUtils.class.getMethod("contains",           new Class[] { String.class, String.class }));
			functionMap.put("containsIgnoreCase",
									      	StringUtils.class.getMethod("containsIgnoreCase", new Class[] { String.class, String.class }));
			functionMap.put("escapeXml",    StringEscapeUtils.class.getMethod("escapeXml",   new Class[] { String.class }));
			functionMap.put("indexOf",      StringUtils.class.getMethod("indexOf",            new Class[] { String.class, String.class }));
			functionMap.put("join",      	StringUtils.class.getMethod("join",               new Class[] { Object[].class, String.class }));
			functionMap.put("split",		StringUtils.class.getMethod("split",              new Class[] { String.class, String.class }));
			functionMap.put("replace",      StringUtils.class.getMethod("replace",            new Class[] { String.class, String.class, String.class }));
			functionMap.put("substring",    StringUtils.class.getMethod("substring",          new Class[] { String.class, int.class, int.class }));
			functionMap.put("substringAfter",
					StringUtils.class.getMethod("substringAfter",   new Class[] { String.class, String.class }));
			functionMap.put("substringBefore",
					StringUtils.class.getMethod("substringBefore",  new Class[] { String.class, String.class }));
			functionMap.put("substringBetween",
					StringUtils.class.getMethod("substringBetween", new Class[] { String.class, String.class, String.class }));
			functionMap.put("toLowerCase", 	StringUtils.class.getMethod("lowerCase",          new Class[] { String.class }));
			functionMap.put("toUpperCase", 	StringUtils.class.getMethod("upperCase",          new Class[] { String.class }));
			functionMap.put("trim",         StringUtils.class.getMethod("trim",               new Class[] { String.class }));

			functionMap.put("distinct",     TrackerItemFilterEL.class.getMethod("distinct",   new Class[] { Iterable.class }));
			functionMap.put("min",          TrackerItemFilterEL.class.getMethod("min",        new Class[] { Iterable.class }));
			functionMap.put("max",   		TrackerItemFilterEL.class.getMethod("max",        new Class[] { Iterable.class }));
			functionMap.put("sum",   		TrackerItemFilterEL.class.getMethod("sum",        new Class[] { Iterable.class }));
			functionMap.put("avg",   		TrackerItemFilterEL.class.getMethod("avg",        new Class[] { Iterable.class }));

			functionMap.put("dflt",         TrackerItemFilterEL.class.getMethod("dflt",       new Class[] { Object[].class }));
			functionMap.put("first",        TrackerItemFilterEL.class.getMethod("first",      new Class[] { int.class, Object.class }));
			functionMap.put("last",         TrackerItemFilterEL.class.getMethod("last",       new Class[] { int.class, Object.class }));
			functionMap.put("reverse",      TrackerItemFilterEL.class.getMethod("reverse",    new Class[] { Object.class }));
			functionMap.put("ascending",    TrackerItemFilterEL.class.getMethod("ascending",  new Class[] { Object.class }));
			functionMap.put("descending",   TrackerItemFilterEL.class.getMethod("descending", new Class[] { Object.class }));
			functionMap.put("union",      	TrackerItemFilterEL.class.getMethod("union",      new Class[] { Object[].class }));
			functionMap.put("intersection", TrackerItemFilterEL.class.getMethod("intersection", new Class[] { Object[].class }));
			functionMap.put("disjunction",  TrackerItemFilterEL.class.getMethod("disjunction", new Class[] { Object[].class }));
			functionMap.put("subtract",     TrackerItemFilterEL.class.getMethod("subtract",   new Class[] { Object[].class }));

			functionMap.put("concat",       TrackerItemFilterEL.class.getMethod("concat",     new Class[] { Object[].class }));
			functionMap.put("format",       MessageFormat.class.getMethod("format",           new Class[] { String.class, Object[].class }));

			functionMap.put("printf",       String.class.getMethod("format",                  new Class[] { String.class, Object[].class }));
			// fn:List exposes Arrays.asList, so the list it returns has a fixed size.
			functionMap.put("List",         Arrays.class.getMethod("asList",                  new Class[] { Object[].class }));

			// Date, User, Group, Role, Project, Tracker and Item are capitalised lookups; Date
			// goes through decodeDate, so it accepts the same named, anchored and plain date forms
			// that filter values use.
			functionMap.put("Date",         TrackerItemFilterEL.class.getMethod("decodeDate", new Class[] { String.class }));
			functionMap.put("round",        TrackerItemFilterEL.class.getMethod("round",      new Class[] { Number.class }));
			functionMap.put("roundDate",    TrackerItemFilterEL.class.getMethod("roundDate",  new Class[] { Date.class, String.class }));
			functionMap.put("truncateDate", TrackerItemFilterEL.class.getMethod("truncateDate",
																				new Class[] { Date.class, String.class }));
			functionMap.put("shiftDate",    TrackerItemFilterEL.class.getMethod("shiftDate",
																				new Class[] { Date.class, int.class, String.class }));
			functionMap.put("isSameDay",    DateUtils.class.getMethod("isSameDay",      new Class[] { Date.class, Date.class }));
			functionMap.put("addYears",     DateUtils.class.getMethod("addYears",       new Class[] { Date.class, int.class }));
			functionMap.put("addMonths",    DateUtils.class.getMethod("addMonths",      new Class[] { Date.class, int.class })); 
			functionMap.put("addWeeks",     DateUtils.class.getMethod("addWeeks",       new Class[] { Date.class, int.class })); 
			functionMap.put("addDays",      DateUtils.class.getMethod("addDays",        new Class[] { Date.class, int.class })); 
			functionMap.put("addHours",     DateUtils.class.getMethod("addHours",       new Class[] { Date.class, int.class })); 
			functionMap.put("addMinutes",   DateUtils.class.getMethod("addMinutes",     new Class[] { Date.class, int.class })); 
			functionMap.put("addSeconds",   DateUtils.class.getMethod("addSeconds",     new Class[] { Date.class, int.class })); 
			functionMap.put("addMilliseconds",
			                                DateUtils.class.getMethod("addMilliseconds", new Class[] { Date.class, int.class }));

			// Each of these accepts an id, a name or an already resolved object, and returns null
			// when nothing matches.
			functionMap.put("User",         TrackerItemFilterEL.class.getMethod("getUser",      new Class[] { Object.class }));
			functionMap.put("Group",        TrackerItemFilterEL.class.getMethod("getGroup",     new Class[] { Object.class }));
			functionMap.put("Role",         TrackerItemFilterEL.class.getMethod("getRole",      new Class[] { Object.class }));
			functionMap.put("Project",      TrackerItemFilterEL.class.getMethod("getProject",   new Class[] { Object.class }));
			functionMap.put("Tracker",      TrackerItemFilterEL.class.getMethod("getTracker",   new Class[] { Object[].class }));
			functionMap.put("Item",         TrackerItemFilterEL.class.getMethod("getTrackerItem",
																				new Class[] { Number.class }));

			functionMap.put("typeOf",       TrackerItemFilterEL.class.getMethod("typeOf",     new Class[] { Object.class }));

			functionMap.put("users",        TrackerItemFilterEL.class.getMethod("users",        new Class[] { Object[].class }));
			functionMap.put("groups",       TrackerItemFilterEL.class.getMethod("groups",       new Class[] { Object[].class }));
			functionMap.put("roles",        TrackerItemFilterEL.class.getMethod("roles",        new Class[] { Object[].class }));
			functionMap.put("members",      TrackerItemFilterEL.class.getMethod("members",      new Class[] { Object[].class }));
			functionMap.put("projects",     TrackerItemFilterEL.class.getMethod("projects",     new Class[] { Object[].class }));
			functionMap.put("trackers",     TrackerItemFilterEL.class.getMethod("trackers",     new Class[] { Object[].class }));
			functionMap.put("userInGroup",  TrackerItemFilterEL.class.getMethod("userInGroup",  new Class[] { UserDto.class,
					                                                                                          String[].class }));
			functionMap.put("userInRole",   TrackerItemFilterEL.class.getMethod("userInRole",   new Class[] { UserDto.class,
					                                                                                          ProjectDto.class,
			                                                                                                  String[].class }));
			functionMap.put("userInList",   TrackerItemFilterEL.class.getMethod("userInList",   new Class[] { UserDto.class,
					 																		  ProjectDto.class, String.class }));
			functionMap.put("principalsInList",
			                                TrackerItemFilterEL.class.getMethod("principalsInList",
			                                                                        new Class[] { List.class, ProjectDto.class,
			                                                                                      String.class }));
			functionMap.put("valueInList",  TrackerItemFilterEL.class.getMethod("valueInList",  new Class[] { Object.class, Object[].class }));
			functionMap.put("valuesInList", TrackerItemFilterEL.class.getMethod("valuesInList",  new Class[] { Iterable.class, Object[].class }));
			functionMap.put("objectInList", TrackerItemFilterEL.class.getMethod("objectInList", new Class[] { NamedDto.class, String.class }));
			functionMap.put("objectsInList",
			                                TrackerItemFilterEL.class.getMethod("objectsInList",
			                                                                        new Class[] { List.class, String.class }));
			functionMap.put("objectIdInList",
			                                TrackerItemFilterEL.class.getMethod("objectIdInList",
			                                                                        new Class[] { IdentifiableDto.class, Integer[].class }));
			functionMap.put("objectIdsInList",
			                                TrackerItemFilterEL.class.getMethod("objectIdsInList",
			                                                                        new Class[] { List.class, Integer[].class }));

			functionMap.put("referringIssues",
					                        TrackerItemFilterEL.class.getMethod("referringIssues",
							                                                        new Class[] {
							                                                        	TrackerItemDto.class,
							                                                        	String.class }));

			functionMap.put("countryCode",  CountryCodes.class.getMethod("getCountryCode", new Class[] { String.class }));

			functionMap.put("userHasPermission",
											TrackerItemFilterEL.class.getMethod("userHasPermission",
																					new Class[] {
																						UserDto.class,
																						String[].class }));
			functionMap.put("userHasProjectPermission",
		            						TrackerItemFilterEL.class.getMethod("userHasProjectPermission",
		            								                                new Class[] {
		            								                                	UserDto.class,
		            								                                	ProjectDto.class,
		            								                                	String[].class }));
			functionMap.put("userHasTrackerPermission",
		            						TrackerItemFilterEL.class.getMethod("userHasTrackerPermission",
		            								                                new Class[] {
		            								                                	UserDto.class,
		            								                                	TrackerDto.class,
		            								                                	String[].class }));
		} catch (Throwable ex) {
			logger.error(ex);
		}
	}

	/**
	 * @see org.apache.commons.collections.CollectionUtils#size(Object)
	 */
	public static int length(Object obj) {
		// Returns the size of a collection, array or string; null and every other type give 0, so
		// e.g. a Date yields 0 rather than an error.
		if (obj instanceof Collection) {
			return ((Collection<?>)obj).size();
		} else if (obj instanceof Object[]) {
			return ((Object[])obj).length;
		} else if (obj instanceof String) {
			return ((String)obj).length();
		}
		return 0;
	}

	/**
	 * Check if a string begins with the specified prefix.
	 */
	public static boolean startsWith(String str, String substr) {
		// Null on either side yields false instead of throwing, so a condition on an unset field
		// simply does not match.
		if (str == null || substr == null) {
			return false;
		} else {
			return str.startsWith(substr);
		}
	}

	/**
	 * Check if a string ends with the specified suffix.
	 */
	public static boolean endsWith(String str, String substr) {
		if (str == null || substr == null) {
			return false;
		} else {
			return str.endsWith(substr);
		}
	}

	/**
	 *	Concatenates the string representations of each argument.
	 */
	public static String concat(Object... args) {
		// StringUtils.join with no separator, which writes null arguments as empty text, so
		// concat("a", null, 1) gives "a1".
		return StringUtils.join(args);
	}

	/**
	 * Return the EL identifier for the data type of the given object.
	 */
	public static String typeOf(final Object obj) {
		// The checks run in a fixed order and the first match wins, so an ArtifactDto that passes
		// GroupPredicate is reported as Group and only other ArtifactDtos fall through to Object.
		// Lists and arrays are told apart, and anything unrecognised, including null, is
		// undefined.
		String result;
		if (obj instanceof UserDto) {
			result = "User";
		} else if (obj instanceof UserGroup || TrackerItemFieldHandler.GroupPredicate.evaluate(obj)) {
			result = "Group";
		} else if (obj instanceof ProjectRole || TrackerItemFieldHandler.RolePredicate.evaluate(obj)) {
			result = "Role";
		} else if (obj instanceof ProjectDto) {
			result = "Project";
		} else if (obj instanceof TrackerDto) {
			result = "Tracker";
		} else if (obj instanceof TrackerItemDto) {
			result = "Item";
		} else if (obj instanceof TrackerChoiceOptionDto) {
			result = "Option";
		} else if (obj instanceof ArtifactDto) {
			result = "Object";
		} else if (obj instanceof Collection) {
			result = "List";
		} else if (obj instanceof Object[]) {
			result = "Array";
		} else if (obj instanceof Date) {
			result = "Date";
		} else if (obj instanceof Number) {
			result = "number";
		} else if (obj instanceof Boolean) {
			result = "boolean";
		} else {
			result = obj instanceof String ? "string" : "undefined";
		}
		return result;
	}



	public static UserDto getUser() {
		// The acting user comes from SessionCache.getInstance(); with no session every lookup that
		// depends on it receives a null user.
		SessionCache session = SessionCache.getInstance();
		return session != null ? session.getUser() : null;
	}

	public static UserDto getUser(Object idOrName) {
		// Numbers are treated as user ids and strings as user names, both looked up through
		// UserManager on behalf of the session user; a UserDto passes through and any other type,
		// including null, gives null.
		UserDto result = null;
		if (idOrName instanceof Number) {
			result = UserManager.getInstance().findById(getUser(), ((Number)idOrName).intValue());
		} else if (idOrName instanceof String) {
			result = UserManager.getInstance().findByName(getUser(), (String)idOrName);
		} else if (idOrName instanceof UserDto) {
			result = (UserDto)idOrName;
		}
		return result;
	}



	public static ArtifactDto getGroup(Object idOrName) {
		// Resolves by id, by name, from a UserGroup or from a group artifact accepted by
		// GroupPredicate, and returns the group's attribute artifact rather than the UserGroup,
		// which is the shape the group functions collect.
		UserGroup group = null;
		if (idOrName instanceof Number) {
			group = UserManager.getInstance().getUserGroup(((Number)idOrName).intValue());
		} else if (idOrName instanceof String) {
			group = UserManager.getInstance().getUserGroup((String)idOrName);
		} else if (idOrName instanceof UserGroup) {
			group = (UserGroup)idOrName;
		} else if (TrackerItemFieldHandler.GroupPredicate.evaluate(idOrName)) {
			group = UserManager.getInstance().getUserGroup((ArtifactDto)idOrName);
		}
		return  group != null ? group.getAttributes() : null;
	}



	public static RoleDto getRole(Object idOrName) {
		// Roles are looked up by id or by name through RoleDaoImpl without any user context; other
		// types give null.
		RoleDto role = null;
		if (idOrName instanceof Number) {
			role = RoleDaoImpl.getInstance().findById(((Number)idOrName).intValue());
		} else if (idOrName instanceof String) {
			role = RoleDaoImpl.getInstance().findByName((String)idOrName);
		} else if (idOrName instanceof RoleDto) {
			role = (RoleDto)idOrName;
		}
		return role;
	}

	public static ProjectDto getProject(Object idOrName) {
		// Ids and names are looked up as the session user; for a project-aware object its owning
		// project is returned, so Project(item) yields the item's project.
		ProjectDto project = null;
		if (idOrName instanceof Number) {
			project = ProjectDaoImpl.getInstance().findById(getUser(), ((Number)idOrName).intValue());
		} else if (idOrName instanceof String) {
			project = ProjectDaoImpl.getInstance().findByName(getUser(), (String)idOrName);
		} else if (idOrName instanceof ProjectAwareDto) {
			project = ((ProjectAwareDto)idOrName).getProject();
		} else if (idOrName instanceof ProjectDto) {
			project = (ProjectDto)idOrName;
		}
		return project;
	}

	public static TrackerDto getTracker(Object... criteria) {
		// Scans the arguments left to right until a tracker is found: a number is a tracker id, a
		// TrackerDto is returned as is, the first other value is resolved as the project, and a
		// later string is a tracker name within it. Example: Tracker("Demo", "Bugs") resolves
		// project Demo, then tracker Bugs in it. A project that cannot be resolved stays null, so
		// the next value is again tried as a project.
		TrackerDto tracker = null;
		if (criteria != null && criteria.length > 0) {
			ProjectDto project = null;
			for (Object identifier : criteria) {
				if (identifier != null) {
					if (identifier instanceof Number) {
						tracker = TrackerDaoImpl.getInstance().findById(getUser(), ((Number)identifier).intValue());
					} else if (identifier instanceof TrackerDto) {
						tracker = (TrackerDto)identifier;
					} else if (project == null) {
						project = getProject(identifier);
					} else if (identifier instanceof String) {
						tracker = TrackerDaoImpl.getInstance().findByNameAndProjectId((String)identifier, project.getId());
					}
					if (tracker != null) {
						break;
					}
				}
			}
		}
		return tracker;
	}

	public static TrackerItemDto getTrackerItem(Number id) {
		// Null gives null; otherwise the item is loaded as the session user.
		return id != null ? TrackerItemDaoImpl.getInstance().findById(getUser(), id.intValue()) : null;
	}



	public static UserDto replaceCurrentUser(UserDto user) {
		// A user whose id is -1 is swapped for the session user; every other user, and null, is
		// returned unchanged.
		return user != null && Integer.valueOf(-1).equals(user.getId()) ? getUser() : user;
	}

	public static String replaceCurrentUserRef(String ref) {
		// Each occurrence of the text 1--1 is replaced by 1- followed by the session user's id,
		// e.g. "1--1" becomes "1-42" for user 42; without a session user the text is left
		// unchanged.
		if (StringUtils.contains(ref, "1--1")) {
			UserDto user = getUser();
			if (user != null) {
				ref = StringUtils.replace(ref, "1--1", "1-" + user.getId());
			}
		}
		return ref;
	}

	public static TimeZone getTimeZone() {
		UserDto user = getUser();
		return user != null ? user.getTimeZone() : null;
	}

	public static Date decodeDate(String date) throws ParseException {
		// Three formats are tried in turn: a named DateChoice definition, an AnchoredDate
		// expression, whose failures are swallowed, and finally the generic label decoder with
		// input type 3. The first two are evaluated in the session user's time zone, or with null
		// when there is no user.
		UserDto user = getUser();

		DateChoice choice = DateChoice.findDefinition(date);
		if (choice != null) {
			return choice.getDate(user != null ? user.getTimeZone() : null);
		} else {
			try {
				AnchoredDate anchored = AnchoredDate.decode(date);
				if (anchored != null) {
					return anchored.getDate(null, user != null ? user.getTimeZone() : null);
				}
			} catch (Throwable ignore) {
			}
		}
		return (Date)TrackerLayoutLabelDto.decodeString(user, date, 3);
	}

	public static Long round(Number number) {
		// Math.round rounds half up on the double value, so 2.5 gives 3 and -2.5 gives -2; null
		// stays null.
		return number != null ? new Long(Math.round(number.doubleValue())) : null;
	}

	public static int getCalendarField(String name) {
		// Only the first character of the trimmed name counts. Case separates month from minute: M
		// means MONTH and m means MINUTE, while Y, W, D, H and S accept either case. Blank or
		// unrecognised names default to Calendar.DATE, so e.g. "quarter" acts as days.
		int field = Calendar.DATE;

		if ((name = StringUtils.trimToNull(name)) != null) {
			if (name.startsWith("Y") || name.startsWith("y")) {
				field = Calendar.YEAR;
			} else if (name.startsWith("M")) {
				field = Calendar.MONTH;
			} else if (name.startsWith("W") || name.startsWith("w")) {
				field = Calendar.WEEK_OF_MONTH;
			} else if (name.startsWith("D") || name.startsWith("d")) {
				field = Calendar.DAY_OF_MONTH;
			} else if (name.startsWith("h") || name.startsWith("H")) {
				field = Calendar.HOUR_OF_DAY;
			} else if (name.startsWith("m")) {
				field = Calendar.MINUTE;
			} else if (name.startsWith("s") || name.startsWith("S")) {
				field = Calendar.SECOND;
			}
		}
		return field;
	}

	public static Date roundDate(Date date, String field) {
		// Weeks are rounded by hand from the start given by truncateWeek: a date earlier than 84
		// hours, half a week, after that start rounds down to it, and later dates round up to the
		// next week. With weeks starting Monday 00:00, Thursday 11:00 is 83 hours in and rounds to
		// that Monday, while Thursday 13:00 rounds to the following Monday.
		if (date != null && getCalendarField(field) == Calendar.WEEK_OF_MONTH) {
			Date start = truncateWeek(date);
			return date.before(DateUtils.addHours(start, 84)) ? start : DateUtils.addWeeks(start, 1);
		}
		return date != null ? DateUtils.round(date, getCalendarField(field)) : date;
	}

	public static Date truncateDate(Date date, String field) {
		// Week truncation goes through truncateWeek; other units use DateUtils.truncate, and null
		// in gives null out.
		if (date != null && getCalendarField(field) == Calendar.WEEK_OF_MONTH) {
			return truncateWeek(date);
		}
		return date != null ? DateUtils.truncate(date, getCalendarField(field)) : date;
	}

	private static Date truncateWeek(Date date) {
		// Cuts the date to midnight, then steps back to the calendar's first day of the week.
		// Calendar.getInstance uses the default time zone and locale, not the session user's.
		// Example: with Monday (2) as first day and a Sunday (1), diff is (1 - 2 + 7) % 7 = 6, so
		// six days are subtracted.
		Calendar cal = Calendar.getInstance();
		cal.setTime(DateUtils.truncate(date, Calendar.DAY_OF_MONTH));
		int diff = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
		cal.add(Calendar.DAY_OF_MONTH, -diff);
		return cal.getTime();
	}

	public static Date shiftDate(Date date, int distance, String unit) {
		// The unit is read by getCalendarField and the distance may be negative, e.g. shiftDate(d,
		// -2, "weeks") moves back two weeks.
		return date != null ? DateUtils.add(date, getCalendarField(unit), distance) : date;
	}







	public static <T> List<T> distinct(Iterable<T> collection) {
		// Unwraps reference wrappers, drops nulls and keeps the first occurrence of each equal
		// element in input order. Membership is checked with List.contains, so the cost grows
		// quadratically with the input size. A null input returns the immutable empty list.
		List<T> result = Collections.emptyList();
		if (collection != null) {
			result = new ArrayList<T>();
			Iterator<T> it = collection.iterator();
			while (it.hasNext()) {
				T elem = TrackerItemReferenceWrapperDto.unwrap(it.next());
				if (elem != null) {
					if (!result.contains(elem)) {
						result.add(elem);
					}
				}
			}
		}
		return result;
	}

	public static <T> T min(Iterable<T> collection) {
		// Numbers are compared as BigDecimal, so an Integer and a Double compare by value, while
		// other Comparables are compared among themselves on a separate track. The result is
		// whichever element last set a new minimum on either track. Special numbers are skipped
		// except negative infinity, which ends the scan since nothing is smaller, and numbers that
		// fail conversion are ignored.
		T result = null;
		if (collection != null) {
			BigDecimal minNum = null;
			Comparable minObj = null;
			Iterator<T> it = collection.iterator();
			while (it.hasNext()) {
				T elem = TrackerItemReferenceWrapperDto.unwrap(it.next());
				if (elem instanceof Number) {
					Number number = (Number)elem;
					if (!DtoComparator.isSpecial(number)) {
						try {
							BigDecimal numVal = DtoComparator.toBigDecimal(number);
							if (numVal != null) {
								if (minNum == null || numVal.compareTo(minNum) < 0) {
									minNum = numVal;
									result = elem;
								}
							}
						} catch (NumberFormatException ignore) {
						}
					} else {
						if (number.doubleValue() == Double.NEGATIVE_INFINITY) {
							result = elem;
							break;
						}
					}
				} else if (elem instanceof Comparable) {
					@SuppressWarnings("unchecked")
					Comparable object = (Comparable)elem;
					if (minObj == null || object.compareTo(minObj) < 0) {
						minObj = object;
						result = elem;
					}
				}
			}
		}
		return result;
	}

	public static <T> T max(Iterable<T> collection) {
		// Mirrors min: positive infinity ends the scan at once, other special numbers are skipped,
		// and numbers and other Comparables are tracked apart.
		T result = null;
		if (collection != null) {
			BigDecimal maxNum = null;
			Comparable maxObj = null;
			Iterator<T> it = collection.iterator();
			while (it.hasNext()) {
				T elem = TrackerItemReferenceWrapperDto.unwrap(it.next());
				if (elem instanceof Number) {
					Number number = (Number)elem;
					if (!DtoComparator.isSpecial(number)) {
						try {
							BigDecimal numVal = DtoComparator.toBigDecimal(number);
							if (numVal != null) {
								if (maxNum == null || numVal.compareTo(maxNum) > 0) {
									maxNum = numVal;
									result = elem;
								}
							}
						} catch (NumberFormatException ignore) {
						}
					} else {
						if (number.doubleValue() == Double.POSITIVE_INFINITY) {
							result = elem;
							break;
						}
					}
				} else if (elem instanceof Comparable) {
					@SuppressWarnings("unchecked")
					Comparable object = (Comparable)elem;
					if (maxObj == null || object.compareTo(maxObj) > 0) {
						maxObj = object;
						result = elem;
					}
				}
			}
		}
		return result;
	}

	public static Number sum(Iterable<?> collection) {
		// Adds every Number as BigDecimal, skipping non-numbers and numbers that fail conversion,
		// then picks the result type. One number is returned unchanged, a zero total gives Integer
		// 0, a total with a real fraction becomes a Double when within Double.MIN_VALUE to
		// Double.MAX_VALUE or else a BigDecimal, and whole totals become Integer, Long or
		// BigInteger by range. Example: 1 + 2.5 gives Double 3.5.
		Number result = null;
		if (collection != null) {
			BigDecimal total = null;
			Number last = null;
			long count = 0L;

			Iterator<?> it = collection.iterator();
			while (it.hasNext()) {
				Object elem = it.next();
				if (elem instanceof Number) {
					last = (Number)elem;
					try {
						BigDecimal numVal = DtoComparator.toBigDecimal(last);
						if (total == null) {
							total = numVal;
						} else {
							total = total.add(numVal);
						}
						count++;
					} catch (NumberFormatException ignore) {
					}
				}
			}
			// total stays null when no number was added, so an empty or number-free input gives
			// null rather than 0.
			if (total != null) {
				if (count == 1) {
					result = last;
				} else if (total.signum() == 0) {
					result = 0;
				} else if (total.scale() > 0 && total.stripTrailingZeros().scale() > 0) {
					if (total.compareTo(BigDecimal.valueOf(Double.MIN_VALUE)) >= 0 &&
						total.compareTo(BigDecimal.valueOf(Double.MAX_VALUE)) <= 0) {
						result = total.doubleValue();
					} else {
						result = total;
					}
				} else {
					if (total.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0 &&
						total.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
						result = total.intValue();
					} else if (total.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0 &&
							   total.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
						result = total.longValue();
					} else {
						result = total.toBigInteger();
					}
				}
			}
		}
		return result;
	}

	public static Double avg(Iterable<?> collection) {
		// Averages only the Number elements, each taken as BigDecimal, and returns a Double, or
		// null when there are none. Example: 1, 2, 3, 4 and a string give 10 / 4 = 2.5; a single
		// number is returned as its double value without dividing.
		Double result = null;
		if (collection != null) {
			BigDecimal total = null;
			long count = 0L;

			Iterator<?> it = collection.iterator();
			while (it.hasNext()) {
				Object elem = it.next();
				if (elem instanceof Number) {
					try {
						BigDecimal numVal = DtoComparator.toBigDecimal((Number)elem);
						if (total == null) {
							total = numVal;
						} else {
							total = total.add(numVal);
						}
						count++;
					} catch (NumberFormatException ignore) {
					}
				}
			}
			if (total != null) {
				double average;
				if (count > 1) {
					average = total.divide(BigDecimal.valueOf(count)).doubleValue();
				} else {
					average = total.doubleValue();
				}
				result = new Double(average);
			}
		}
		return result;
	}

	public static Object dflt(Object... values) {
		// Returns the first non-null argument, e.g. dflt(null, 0) gives 0; null when every
		// argument is null or none is given.
		if (values != null && values.length > 0) {
			for (Object value : values) {
				if (value != null) {
					return value;
				}
			}
		}
		return null;
	}

	public static Object reverse(Object obj) {
		// Reverses a copy, so the input is never reordered; a collection or array with fewer than
		// two elements is returned as the same object, and any other type, including null, gives
		// null.
		Object result = null;
		if (obj instanceof Collection) {
			Collection<?> collection = (Collection<?>)obj;
			if (collection.size() > 1) {
				List<Object> list = new ArrayList<Object>(collection);
				Collections.reverse(list);
				result = list;
			} else {
				result = obj;
			}
		} else if (obj instanceof Object[]) {
			if (ArrayUtils.getLength(obj) > 1) {
				Object[] array = ((Object[])obj).clone();
				CollectionUtils.reverseArray(array);
				result = array;
			} else {
				result = obj;
			}
		}
		return result;
	}

	public static Object first(int items, Object obj) {
		// Returns at most items leading elements. For a List the result is a subList view backed
		// by the input; other collections are copied first. A count of 0 or less gives an empty
		// list or array, an input no longer than the count is returned itself, and other types
		// give null. Example: first(2, [a, b, c]) gives [a, b].
		Object result = null;
		if (obj instanceof Collection) {
			if (items > 0) {
				Collection<?> collection = (Collection<?>)obj;
				if (collection.size() > items) {
					List<Object> list = collection instanceof List ?
							                (List<Object>)collection : new ArrayList<Object>(collection);
					result = list.subList(0, items);
				} else {
					result = obj;
				}
			} else {
				result = Collections.EMPTY_LIST;
			}
		} else if (obj instanceof Object[]) {
			if (items > 0) {
				if (ArrayUtils.getLength(obj) > items) {
					result = ArrayUtils.subarray((Object[])obj, 0, items);
				} else {
					result = obj;
				}
			} else {
				result = ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
		}
		return result;
	}

	public static Object last(int items, Object obj) {
		// Same rules as first but taken from the end: for length 3 and items 2 the range is
		// subList(1, 3), so last(2, [a, b, c]) gives [b, c].
		Object result = null;
		if (obj instanceof Collection) {
			if (items > 0) {
				Collection<?> collection = (Collection<?>)obj;
				int length = collection.size();
				if (length > items) {
					List<Object> list = collection instanceof List ?
							                (List<Object>)collection : new ArrayList<Object>(collection);
					result = list.subList(length - items, length);
				} else {
					result = obj;
				}
			} else {
				result = Collections.EMPTY_LIST;
			}
		} else if (obj instanceof Object[]) {
			if (items > 0) {
				int length = ArrayUtils.getLength(obj);
				if (length > items) {
					result = ArrayUtils.subarray((Object[])obj, length - items, length);
				} else {
					result = obj;
				}
			} else {
				result = ArrayUtils.EMPTY_OBJECT_ARRAY;
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	public static Object sort(Object obj, boolean descending) {
		Object result = null;
		if (obj instanceof Collection) {
			Collection<?> collection = (Collection<?>)obj;
			if (collection.size() > 1) {
				List<Object> list = new ArrayList<Object>(collection);
				Collections.sort(list, DtoComparator.CaseSensitive);
				if (descending) {
					Collections.reverse(list);
				}
				result = list;
			} else {
				result = obj;
			}
		} else if (obj instanceof Object[]) {
			int length = ArrayUtils.getLength(obj);
			if (length > 1) {
				Object[] array = ((Object[])obj).clone();
				Arrays.sort(array, DtoComparator.CaseSensitive);
				if (descending) {
					CollectionUtils.reverseArray(array);
				}
				result = array;
			} else {
				result = obj;
			}
		}
		return result;
	}

	public static Object ascending(Object obj) {
		return sort(obj, false);
	}

	public static Object descending(Object obj) {
		return sort(obj, true);
	}



	public static List<Object> union(Object... values) {
		// Flattens collections and arrays by one level, unwraps reference wrappers, drops nulls
		// and keeps the first occurrence of each element in argument order. Example: union([a, b],
		// c, [b, d]) gives [a, b, c, d]. With no elements the immutable empty list is returned, so
		// callers must not modify it.
		List<Object> result = Collections.emptyList();
		if (values != null && values.length > 0) {
			Set<Object> uniqueSet = new LinkedHashSet<Object>();

			for (Object value : values) {
				if (value != null) {
					if (value instanceof Collection) {
						Collection<?> collection = (Collection<?>)value;
						if (collection.size() > 0) {
							for (Object item : collection) {
								item = TrackerItemReferenceWrapperDto.unwrap(item);
								if (item != null) {
									uniqueSet.add(item);
								}
							}
						}
					} else if (value instanceof Object[]) {
						Object[] array = (Object[])value;
						if (array.length > 0) {
							for (Object item : array) {
								item = TrackerItemReferenceWrapperDto.unwrap(item);
								if (item != null) {
									uniqueSet.add(item);
								}
							}
						}
					} else {
						value = TrackerItemReferenceWrapperDto.unwrap(value);
						if (value != null) {
							uniqueSet.add(value);
						}
					}
				}
			}
			if (uniqueSet.size() > 0) {
				result = new ArrayList<Object>(uniqueSet);
			}
		}
		return result;
	}

	public static List<Object> intersection(Object... values) {
		// Each argument is flattened into valueSet as in union; the first argument seeds resultSet
		// and each later one is intersected into it with retainAll. A null or empty argument
		// counts as an empty set, which empties the result and ends the loop. Example:
		// intersection([a, b, c], [b, c, d], c) gives [c], in the first argument's order.
		List<Object>  result = Collections.emptyList();
		if (values != null && values.length > 0) {
			Set<Object>	  valueSet  = new LinkedHashSet<Object>();
			Set<Object>   resultSet = null;
			for (Object value : values) {
				if (value != null) {
					if (value instanceof Collection) {
						Collection<?> collection = (Collection<?>)value;
						if (collection.size() > 0) {
							for (Object item : collection) {
								item = TrackerItemReferenceWrapperDto.unwrap(item);
								if (item != null) {
									valueSet.add(item);
								}
							}
						}
					} else if (value instanceof Object[]) {
						Object[] array = (Object[])value;
						if (array.length > 0) {
							for (Object item : array) {
								item = TrackerItemReferenceWrapperDto.unwrap(item);
								if (item != null) {
									valueSet.add(item);
								}
							}
						}
					} else {
						value = TrackerItemReferenceWrapperDto.unwrap(value);
						if (value != null) {
							valueSet.add(value);
						}
					}
				}
				if (resultSet == null) {
					// Collections.emptySet() is immutable, but once resultSet is empty the loop
					// breaks before retainAll could be called on it.
					resultSet = valueSet.size() > 0 ? new LinkedHashSet<Object>(valueSet) : Collections.emptySet();
				} else {
					resultSet.retainAll(valueSet);
				}
				// valueSet is reused for the next argument, so it has to be cleared after each
				// step.
				valueSet.clear();
				if (resultSet.isEmpty()) {
					break;
				}
			}
			if (resultSet.size() > 0) {
				result = new ArrayList<Object>(resultSet);
			}
		}
		return result;
	}

	public static List<Object> disjunction(Object... values) {
		// Keeps the elements found in some but not all arguments, i.e. the union minus the
		// intersection; disjunction([a, b], [b, c]) gives [a, c]. removeAll runs only on a
		// non-empty union, which is a freshly built ArrayList.
		List<Object> result = union(values);
		if (result.size() > 0) {
			result.removeAll(intersection(values));
		}
		return result;
	}

	public static List<Object> subtract(Object... values) {
		// The first argument, flattened as in union, is the base set, and the elements of every
		// later argument are removed from it. baseSet switches off after the first argument even
		// when that argument is null, so a null first argument yields an empty result. Example:
		// subtract([a, b, c], b, [c]) gives [a].
		List<Object> result = Collections.emptyList();
		if (values != null && values.length > 0) {
			Set<Object> resultSet = new LinkedHashSet<Object>();
			boolean baseSet = true;
			for (Object value : values) {
				if (value != null) {
					if (value instanceof Collection) {
						Collection<?> collection = (Collection<?>)value;
						if (collection.size() > 0) {
							for (Object item : collection) {
								item = TrackerItemReferenceWrapperDto.unwrap(item);
								if (item != null) {
									if (baseSet) {
										resultSet.add(item);
									} else {
										resultSet.remove(item);
									}
								}
							}
						}
					} else if (value instanceof Object[]) {
						Object[] array = (Object[])value;
						if (array.length > 0) {
							for (Object item : array) {
								item = TrackerItemReferenceWrapperDto.unwrap(item);
								if (item != null) {
									if (baseSet) {
										resultSet.add(item);
									} else {
										resultSet.remove(item);
									}
								}
							}
						}
					} else {
						value = TrackerItemReferenceWrapperDto.unwrap(value);
						if (value != null) {
							if (baseSet) {
								resultSet.add(value);
							} else {
								resultSet.remove(value);
							}
						}
					}
				}
				baseSet = false;
				if (resultSet.isEmpty()) {
					break;
				}
			}
			if (resultSet.size() > 0) {
				result = new ArrayList<Object>(resultSet);
			}
		}
		return result;
	}



	public static List<NamedDto> members(Object... values) {
		// Walks the arguments as a small state machine. Groups and roles add their members
		// directly; an item, project or project-aware value sets the context; collections add
		// users, groups and roles as they are. Any other value is a role id or name within the
		// current context, or a group when there is none. Example: members(item, "Developer",
		// "Tester") adds the members of both roles on that item, because the context stays set
		// between role lookups.
		List<NamedDto> result = Collections.emptyList();
		if (values != null && values.length > 0) {
			UserDto user = getUser();

			NamedDto				 context	 = null;
			Set<NamedDto>            resultSet   = new LinkedHashSet<NamedDto>();

			for (Object value : values) {
				if (value != null) {
					Collection<? extends Principal> members = null;
					if (TrackerItemFieldHandler.GroupPredicate.evaluate(value)) {
						// Group members are read as the session user; clearing the context makes a
						// following plain value resolve as a group again.
						members = UserManager.getInstance().getGroupMembers(user, ((IdentifiableDto)value).getId());
						context = null;
					} else if (value instanceof UserGroup) {
						members = ((UserGroup)value).getMembers();
						context = null;
					} else if (value instanceof ProjectRole) {
						members = ((ProjectRole)value).getMembers();
						context = null;
					} else if (value instanceof TrackerItemDto) {
						context = (TrackerItemDto)value;
					} else if (value instanceof ProjectDto) {
						context = (ProjectDto)value;
					} else if (value instanceof ProjectAwareDto) {
						context = ((ProjectAwareDto)value).getProject();
					} else if (value instanceof Collection) {
						for (Object item : (Collection<?>)value) {
							if (item instanceof UserDto) {
								resultSet.add((UserDto)item);
							} else if (TrackerItemFieldHandler.GroupPredicate.evaluate(item)) {
								resultSet.add((ArtifactDto)item);
							} else if (item instanceof UserGroup) {
								resultSet.add(((UserGroup)item).getAttributes());
							} else if (item instanceof ProjectRole) {
								resultSet.add(((ProjectRole)item).getType());
							} else if (item instanceof RoleDto) {
								resultSet.add((RoleDto)item);
							}
						}
					} else {
						// A context without an id cannot be asked for role members, so the value
						// falls through to the group branch instead.
						if (context != null && context.getId() != null) {
							RoleDto role = getRole(value);
							if (role != null) {
								if (context instanceof TrackerItemDto) {
									members = TrackerItemFieldHandler.getInstance(user)
											.getItemRoleMembers((TrackerItemDto)context, role, true);
								} else if (context instanceof ProjectDto) {
									// getProjectMembers returns member references keyed by role
									// id; only the entry of the requested role is resolved into
									// principals.
									Set<ReferenceDto<?>> memberRefs =
											(Set)ProjectDaoImpl.getInstance()
											.getProjectMembers(context.getId(), role.getId(), null).get(role.getId());
									if (memberRefs != null) {
										members = UserManager.getInstance().resolvePrincipals(user, memberRefs, null, null);
									}
								}
							}
						} else {
							ArtifactDto group = getGroup(value);
							if (group != null) {
								members = UserManager.getInstance().getGroupMembers(getUser(), group.getId());
							}
							context = null;
						}
					}
					// UserGroup members are stored as their attribute artifacts so every result
					// entry is a NamedDto; principals of other kinds are dropped.
					if (members != null && members.size() > 0) {
						for (Principal member : members) {
							if (member instanceof NamedDto) {
								resultSet.add((NamedDto)member);
							} else if (member instanceof UserGroup) {
								resultSet.add(((UserGroup)member).getAttributes());
							}
						}
					}
				}
			}
			if (resultSet.size() > 0) {
				result = new ArrayList<NamedDto>(resultSet);
			}
		}
		return result;
	}

	public static List<UserDto> users(Object... values) {
		// Works like members but collects only users, expanding groups and roles into their users.
		// A Boolean argument sets indirect mode for all following values, and inside a collection
		// non-user items are expanded only while indirect is true. Without a context a plain value
		// is tried first as a user id or name and then as a group whose members are added.
		List<UserDto> result = Collections.emptyList();
		if (values != null && values.length > 0) {
			UserDto user = getUser();

			NamedDto context = null;
			boolean indirect = false;
			Set<UserDto> resultSet = new LinkedHashSet<UserDto>();

			for (Object value : values) {
				if (value != null) {
					if (value instanceof Boolean) {
						indirect = Boolean.TRUE.equals(value);
					} else if (value instanceof UserDto) {
						resultSet.add((UserDto)value);
					} else if (TrackerItemFieldHandler.GroupPredicate.evaluate(value)) {
						resultSet.addAll(UserManager.getInstance().getGroupMembers(user, ((IdentifiableDto)value).getId()));
						context = null;
					} else if (value instanceof UserGroup) {
						resultSet.addAll(((UserGroup)value).getMembers());
						context = null;
					} else if (value instanceof ProjectRole) {
						resultSet.addAll(((ProjectRole)value).getUsers());
						context = null;
					} else if (value instanceof TrackerItemDto) {
						context = (TrackerItemDto)value;
					} else if (value instanceof ProjectDto) {
						context = (ProjectDto)value;
					} else if (value instanceof ProjectAwareDto) {
						context = ((ProjectAwareDto)value).getProject();
					} else if (value instanceof Collection) {
						for (Object item : (Collection<?>)value) {
							if (item instanceof UserDto) {
								resultSet.add((UserDto)item);
							} else if (item != null && indirect) {
								if (TrackerItemFieldHandler.GroupPredicate.evaluate(item)) {
									resultSet.addAll(UserManager.getInstance().getGroupMembers(user, ((IdentifiableDto)item).getId()));
								} else if (item instanceof UserGroup) {
									resultSet.addAll(((UserGroup)item).getMembers());
								} else if (item instanceof ProjectRole) {
									resultSet.addAll(((ProjectRole)item).getUsers());
								} else if (item instanceof RoleDto) {
									if (context instanceof TrackerItemDto) {
										// getItemRoleMembers receives !indirect while
										// findByProjectIdAndRoles receives indirect itself, so the
										// same flag reaches the two lookups inverted.
										resultSet.addAll(TrackerItemFieldHandler.getInstance(user)
												.getItemRoleMembers((TrackerItemDto)context, (RoleDto)item, !indirect));
									} else if (context instanceof ProjectDto) {
										resultSet.addAll(UserDaoImpl.getInstance()
												.findByProjectIdAndRoles(user, context.getId(),
														Collections.singleton(((RoleDto)item).getId()), indirect));
									}
								}
							}
						}
					} else {
						if (context != null && context.getId() != null) {
							RoleDto role = getRole(value);
							if (role != null) {
								if (context instanceof TrackerItemDto) {
									resultSet.addAll(TrackerItemFieldHandler.getInstance(user)
											.getItemRoleMembers((TrackerItemDto)context, role, !indirect));
								} else if (context instanceof ProjectDto) {
									resultSet.addAll(UserDaoImpl.getInstance()
											.findByProjectIdAndRoles(user, context.getId(),
													Collections.singleton(role.getId()), indirect));
								}
							}
						} else {
							UserDto found = getUser(value);
							if (found != null) {
								resultSet.add(found);
							} else {
								ArtifactDto group = getGroup(value);
								if (group != null) {
									resultSet.addAll(UserManager.getInstance().getGroupMembers(user, group.getId()));
								}
							}
							context = null;
						}
					}
				}
			}
			if (resultSet.size() > 0) {
				result = new ArrayList<UserDto>(resultSet);
			}
		}
		return result;
	}

	public static List<ArtifactDto> groups(Object... values) {
		// Collects group artifacts. Groups are added directly, project roles contribute only their
		// group members, and a project or project-aware value sets the project used for later role
		// names. Inside a collection, role items are expanded only after a true argument set
		// indirect, and a RoleDto item also needs a project. Without a project a plain value is
		// resolved as a group.
		List<ArtifactDto> result = Collections.emptyList();
		if (values != null && values.length > 0) {

			ProjectDto                   project     = null;
			boolean                      indirect    = false;
			Set<ArtifactDto>             resultSet   = new LinkedHashSet<ArtifactDto>();

			for (Object value : values) {
				if (value != null) {
					if (value instanceof Boolean) {
						indirect = Boolean.TRUE.equals(value);
					} else if (TrackerItemFieldHandler.GroupPredicate.evaluate(value)) {
						resultSet.add((ArtifactDto)value);
					} else if (value instanceof UserGroup) {
						resultSet.add(((UserGroup)value).getAttributes());
					} else if (value instanceof ProjectRole) {
						List<? extends Principal> members = ((ProjectRole)value).getMembers();
						if (members != null && members.size() > 0) {
							for (Principal member : members) {
								if (member instanceof UserGroup) {
									resultSet.add(((UserGroup)member).getAttributes());
								}
							}
						}
					} else if (value instanceof ProjectDto) {
						project = (ProjectDto)value;
					} else if (value instanceof ProjectAwareDto) {
						project = ((ProjectAwareDto)value).getProject();
					} else if (value instanceof Collection) {
						for (Object item : (Collection<?>)value) {
							if (TrackerItemFieldHandler.GroupPredicate.evaluate(item)) {
								resultSet.add((ArtifactDto)item);
							} else if (item instanceof UserGroup) {
								resultSet.add(((UserGroup)item).getAttributes());
							} else if (item != null && indirect) {
								if (item instanceof ProjectRole) {
									List<? extends Principal> members = ((ProjectRole)item).getMembers();
									if (members != null && members.size() > 0) {
										for (Principal member : members) {
											if (member instanceof UserGroup) {
												resultSet.add(((UserGroup)member).getAttributes());
											}
										}
									}
								} else if (item instanceof RoleDto && project != null) {
									RoleDto role = (RoleDto)item;
									// An artifact-typed reference without an id is passed as the
									// member filter; the entry for the role id is then turned into
									// groups by getUserGroups.
									@SuppressWarnings("unchecked")
									Set<ReferenceDto<?>> groupRefs = (Set)ProjectDaoImpl.getInstance()
											.getProjectMembers(project.getId(), role.getId(),
													new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, null))
											.get(role.getId());
									for (UserGroup group : UserManager.getInstance().getUserGroups(groupRefs)) {
										resultSet.add(group.getAttributes());
									}
								}
							}
						}
					} else {
						if (project != null && project.getId() != null) {
							RoleDto role = getRole(value);
							if (role != null) {
								@SuppressWarnings("unchecked")
								Set<ReferenceDto<?>> groupRefs = (Set)ProjectDaoImpl.getInstance()
										.getProjectMembers(project.getId(), role.getId(),
												new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, null))
										.get(role.getId());
								for (UserGroup group : UserManager.getInstance().getUserGroups(groupRefs)) {
									resultSet.add(group.getAttributes());
								}
							}
						} else {
							ArtifactDto group = getGroup(value);
							if (group != null) {
								resultSet.add(group);
							}
						}
					}
				}
			}
			if (resultSet.size() > 0) {
				result = new ArrayList<ArtifactDto>(resultSet);
			}
		}
		return result;
	}

	public static List<RoleDto> roles(Object... values) {
		// Collection items are each resolved by getRole; a project, or the project of a
		// project-aware value, contributes every role it has, taken from the keys of
		// getProjectRoles; other values are looked up as a role id or name. Duplicates collapse,
		// first occurrence first.
		List<RoleDto> result = Collections.emptyList();
		if (values != null && values.length > 0) {
			Set<RoleDto> resultSet = new LinkedHashSet<RoleDto>();

			for (Object value : values) {
				if (value != null) {
					RoleDto role;
					if (value instanceof Collection) {
						for (Object item : ((Collection<?>)value)) {
							if ((role = getRole(item)) != null) {
								resultSet.add(role);
							}
						}
					} else if (value instanceof ProjectDto) {
						resultSet.addAll(RoleDaoImpl.getInstance().findById(
								         ProjectDaoImpl.getInstance().getProjectRoles(((ProjectDto)value).getId()).keySet()));
					} else if (value instanceof ProjectAwareDto) {
						ProjectDto project = ((ProjectAwareDto)value).getProject();
						if (project != null) {
							resultSet.addAll(RoleDaoImpl.getInstance().findById(
									         ProjectDaoImpl.getInstance().getProjectRoles(project.getId()).keySet()));
						}
					} else if ((role = getRole(value)) != null) {
						resultSet.add(role);
					}
				}
			}
			if (resultSet.size() > 0) {
				result = new ArrayList<RoleDto>(resultSet);
			}
		}
		return result;
	}

	public static List<ProjectDto> projects(Object... values) {
		// Collection items are taken only when they already are ProjectDto, without lookup; single
		// values go through getProject, so ids, names and project-aware objects all work.
		List<ProjectDto> result = Collections.emptyList();
		if (values != null && values.length > 0) {
			Set<ProjectDto> resultSet = new LinkedHashSet<ProjectDto>();

			for (Object value : values) {
				if (value != null) {
					ProjectDto project;
					if (value instanceof Collection) {
						for (Object item : ((Collection<?>)value)) {
							if (item instanceof ProjectDto) {
								resultSet.add((ProjectDto)item);
							}
						}
					} else if ((project = getProject(value)) != null) {
						resultSet.add(project);
					}
				}
			}
			if (resultSet.size() > 0) {
				result = new ArrayList<ProjectDto>(resultSet);
			}
		}
		return result;
	}

	public static List<TrackerDto> findByProjectAndTypes(ProjectDto project, Set<TrackerTypeDto> types) {
		// A null type set means no type filter and returns all trackers of the project, while an
		// empty set returns nothing; a null project or one without an id also gives the immutable
		// empty list.
		List<TrackerDto> result = Collections.emptyList();
		if (project != null && project.getId() != null) {
			if (types == null) {
				result = TrackerDaoImpl.getInstance().findByProjectId(project.getId());
			} else if (types.size() > 0) {
				result = TrackerDaoImpl.getInstance().findByProjectAndTypes(getUser(), project.getId(), types);
			}
		}
		return result;
	}

	public static List<TrackerDto> trackers(Object... values) {
		// Reads the arguments as project groups: a project, or a value resolved as a project,
		// opens a group; numbers below 1000 and strings for which TrackerTypeDto.valueOf returns a
		// type add type filters; other strings name a tracker of that project. Numbers of 1000 or
		// more are always tracker ids. When a group closes without a named tracker having marked
		// it used, its trackers matching the collected types are added. Example: trackers(p1, p2)
		// adds every tracker of both projects.
		List<TrackerDto> result = Collections.emptyList();
		if (values != null && values.length > 0) {
			Set<TrackerDto>       resultSet   = new LinkedHashSet<TrackerDto>();

			TrackerDto            tracker     = null;
			ProjectDto            project     = null;
			Set<TrackerTypeDto>   types       = null;
			// used is true while the current project group has produced a named tracker with no
			// type filter, which stops all of that project's trackers from being added when the
			// group closes.
			boolean               used        = false;

			for (Object value : values) {
				if (value != null) {
					if (value instanceof TrackerDto) {
						resultSet.add((TrackerDto)value);
					} else if (value instanceof Collection) {
						for (Object item : (Collection<?>)value) {
							if (item instanceof TrackerDto) {
								resultSet.add((TrackerDto)item);
							}
						}
					} else if (value instanceof Number && ((Number)value).intValue() >= 1000) {
						if ((tracker = getTracker(value)) != null) {
							resultSet.add(tracker);
						}
					} else if (value instanceof ProjectDto) {
						if (project != null && !used) {
							resultSet.addAll(findByProjectAndTypes(project, types));
						}
						project = (ProjectDto)value;
						used    = false;
						types   = null;
					} else if (value instanceof ProjectAwareDto) {
						if (project != null && !used) {
							resultSet.addAll(findByProjectAndTypes(project, types));
						}
						project = ((ProjectAwareDto)value).getProject();
						used    = false;
						types   = null;
					} else if (project != null) {
						TrackerTypeDto type = null;
						if (value instanceof Number) {
							type = TrackerTypeDto.getInstance(((Number)value).intValue());
						} else if (value instanceof String) {
							type = TrackerTypeDto.valueOf((String)value);
						} else if (value instanceof TrackerTypeDto) {
							type = (TrackerTypeDto)value;
						}
						if (type != null) {
							if (types == null) {
								types = new HashSet<TrackerTypeDto>();
							}
							types.add(type);
							used = false;
						} else if (value instanceof String && (tracker = getTracker(project, value)) != null) {
							resultSet.add(tracker);
							// If types were collected before the name, used stays false, so the
							// type-filtered trackers are still added alongside the named one.
							used = types == null;
						}
					} else {
						project = getProject(value);
						used    = false;
						types   = null;
					}
				}
			}
			// Closes the last group; with no project findByProjectAndTypes returns an empty list,
			// so e.g. trackers(someTracker) adds nothing else.
			if (!used) {
				resultSet.addAll(findByProjectAndTypes(project, types));
			}
			if (resultSet.size() > 0) {
				result = new ArrayList<TrackerDto>(resultSet);
			}
		}
		return result;
	}

	public static boolean userHasPermission(UserDto user, String... permissions) {
		// True when the user holds any of the named UserPermission values. The SessionCache serves
		// as the AclCache when there is one, otherwise a new AclCache is used. Names that are not
		// enum constants throw from valueOf and are skipped, so an unknown name gives false rather
		// than an error. A user without an id never matches.
		if (user != null && user.getId() != null && permissions != null && permissions.length > 0) {
			SessionCache session = SessionCache.getInstance();
			AclCache     acl     = session != null ? session : new AclCache();

			for (String name : permissions) {
				try {
					if (acl.hasPermission(user, UserPermission.valueOf(name))) {
						return true;
					}
				} catch (Throwable ignore) {
				}
			}
		}
		return false;
	}

	public static boolean userInGroup(UserDto user, String... groups) {
		// Compares the names of the groups the ACL cache reports for the user exactly and
		// case-sensitively against the given names; the first hit returns true.
		if (user != null && user.getId() != null && groups != null && groups.length > 0) {
			SessionCache session = SessionCache.getInstance();
			AclCache     acl     = session != null ? session : new AclCache();

			List<UserGroup> memberIn = UserManager.getInstance().getUserGroups(acl.getUserGroups(user));
			if (memberIn != null && memberIn.size() > 0) {
				for (UserGroup group : memberIn) {
					if (group != null && ArrayUtils.contains(groups, group.getName())) {
						return true;
					}
				}
			}

		}
		return false;
	}

	public static boolean userInRole(UserDto user, ProjectDto project, String... roles) {
		// Asks the ACL cache for each role name within the project and stops at the first hit;
		// user and project both need ids.
		if (user != null && user.getId() != null &&
			project != null && project.getId() != null && roles != null && roles.length > 0) {
			SessionCache session = SessionCache.getInstance();
			AclCache     acl     = session != null ? session : new AclCache();

			for (String role : roles) {
				if (acl.isUserInRole(user, project.getId(), role)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean userInList(UserDto user, ProjectDto project, String csv) {
		// The reference text is resolved after the 1--1 substitution and a user with id -1 becomes
		// the session user, so both sides may refer to the current user. An empty or unresolvable
		// list gives false; the project id, or null, goes on to the membership check.
		if (user != null && user.getId() != null) {
			List references = EntityReferenceResolver.getInstance()
                    .resolveList(null, replaceCurrentUserRef(csv));
			if (references != null && !references.isEmpty()) {
				SessionCache session = SessionCache.getInstance();
				AclCache     acl     = session != null ? session : new AclCache();

				return acl.isUserInList(replaceCurrentUser(user), references,
							                project != null ? project.getId() : null);
			}
		}
		return false;
	}

	public static boolean userHasProjectPermission(UserDto user, ProjectDto project, String... permissions) {
		// Follows the userHasPermission pattern with ProjectPermission names checked in the given
		// project.
		if (user != null && user.getId() != null &&
			    project != null && project.getId() != null && permissions != null && permissions.length > 0) {
			SessionCache session = SessionCache.getInstance();
			AclCache     acl     = session != null ? session : new AclCache();

			for (String name : permissions) {
				try {
					if (acl.hasPermission(user, project.getId(), ProjectPermission.valueOf(name))) {
						return true;
					}
				} catch (Throwable ignore) {
				}
			}
		}
		return false;
	}

	public static boolean userHasTrackerPermission(UserDto user, TrackerDto tracker, String... permissions) {
		// Follows the userHasPermission pattern with TrackerPermission names checked on the given
		// tracker.
		if (user != null && user.getId() != null &&
			    tracker != null && tracker.getId() != null && permissions != null && permissions.length > 0) {
			SessionCache session = SessionCache.getInstance();
			AclCache     acl     = session != null ? session : new AclCache();

			for (String name : permissions) {
				try {
					if (acl.hasPermission(user, tracker, TrackerPermission.valueOf(name))) {
						return true;
					}
				} catch (Throwable ignore) {
				}
			}
		}
		return false;
	}

	public static boolean principalsInList(List<? extends NamedDto> principals, ProjectDto project, String csv) {
		// Delegates to arePrincipalsInList with the references resolved from csv after the 1--1
		// substitution; an empty principal list or an empty reference list gives false.
		if (principals != null && principals.size() > 0) {
			List references = EntityReferenceResolver.getInstance()
                    .resolveList(null, replaceCurrentUserRef(csv));
			if (references != null && references.size() > 0) {
				SessionCache session = SessionCache.getInstance();
				AclCache     acl     = session != null ? session : new AclCache();

				return acl.arePrincipalsInList(principals, references, project != null ? project.getId() : null);
			}
		}
		return false;
	}



	public static boolean valueInList(Object value, Object... values) {
		// A match is identity or equals, or a numeric comparison between numbers. The tested value
		// decides the comparison: Float or Double compare as double, all other numbers by
		// longValue, which drops fractions. Example: Integer 3 matches 3.7 because both longValues
		// are 3, while Double 3.0 matches Integer 3 as doubles. A null value matches a null entry.
		if (values != null && values.length > 0) {
			Number  numval = null;
			boolean dblval = false;
			if (value instanceof Number) {
				numval = (Number)value;
				dblval = (value instanceof Float || value instanceof Double);
			}
			for (Object check : values) {
				if (value == check || value != null && value.equals(check)) {
					return true;
				} else if (numval != null && check instanceof Number) {
					if (dblval) {
						if (numval.doubleValue() == ((Number)check).doubleValue()) {
							return true;
						}
					} else {
						if (numval.longValue() == ((Number)check).longValue()) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static boolean valuesInList(Iterable<?> list, Object... values) {
		// True as soon as any element passes valueInList against the same candidates; a null list
		// gives false.
		if (list != null) {
			for (Object value : list) {
				if (valueInList(value, values)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean objectInList(NamedDto object, String csv) {
		// Objects without an id never match; otherwise the check is objectsInList on a one-element
		// list.
		return object != null && object.getId() != null ? objectsInList(Collections.singletonList(object), csv) : false;
	}

	public static boolean objectsInList(List<? extends NamedDto> objects, String csv) {
		// Resolves csv to referable objects and returns true at the first NamedDto reference equal
		// to one of the objects; unlike userInList, no current-user substitution is applied.
		if (objects != null && !objects.isEmpty()) {
			List<ReferableDto> references = EntityReferenceResolver.getInstance().resolveList(null, csv);
			if (references != null && !references.isEmpty()) {
				for (ReferableDto reference : references) {
					if (reference instanceof NamedDto && objects.contains(reference)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static boolean objectIdInList(IdentifiableDto object, Integer... ids) {
		// Compares the object's id with each given id by Integer.equals, so null entries in ids
		// never match.
		if (object != null && object.getId() != null && ids != null && ids.length > 0) {
			for (Integer id : ids) {
				if (object.getId().equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean objectIdsInList(List<? extends IdentifiableDto> objects, Integer... ids) {
		// Collects the ids of all objects once, then checks each given id against them.
		if (objects != null && !objects.isEmpty() && ids != null && ids.length > 0) {
			List<Integer> objIds = PersistenceUtils.grabIds(objects);
			for (Integer id : ids) {
				if (objIds.contains(id)) {
					return true;
				}
			}
		}
		return false;
	}

	public static List<TrackerItemDto> referringIssues(TrackerItemDto item, String which) {
		// A leading #...# prefix is removed before the filter is built, so "#x#rest" filters by
		// "rest"; the closing # must follow at least one character, so "##rest" is passed
		// unchanged. Referring items are fetched as the session user, or with null when there is
		// no session.
		List<TrackerItemDto> result = Collections.emptyList();
		if (item != null && which != null) {
			int sepIdx = -1;
			if (which.startsWith("#") && (sepIdx = which.indexOf('#', 1)) > 1) {
				which = which.substring(sepIdx + 1);
			}
			SessionCache session = SessionCache.getInstance();
			result = TrackerItemDaoImpl.getInstance()
					.getReferringIssues(session != null ? session.getUser() : null,
							item, new TrackerItemReferenceFilterDto(which));
		}
		return result;
	}

	/**
	 * Create a test item with arbitrary field values.
	 *
	 * @param tracker a TrackerLayoutDto
	 * @return the new TrackerItemDto
	 */
	public static TrackerItemDto createTestItem(TrackerLayoutDto tracker) {
		// Fills the standard fields with fixed sample values so compile can run an expression once
		// and check its result type. The end date is one hour (3600000 ms) after the start, the
		// estimate 2.5 hours (9000000 ms), and the spent and accrued time half an hour (1800000
		// ms). compile calls it only with a non-null layout, which it needs for getTracker.
		TrackerItemDto item = new TrackerItemDto();

		item.setTracker(tracker.getTracker());
		item.setSubmittedAt(new Date());
		item.setSubmitter(new UserDto(Integer.valueOf(1), "bond"));
		item.setModifier(item.getSubmitter());
		item.setModifiedAt(item.getSubmittedAt());
		item.setStartDate(item.getSubmittedAt());
		item.setEndDate(new Date(item.getStartDate().getTime() + 3600000L));
		item.setEstimatedMillis(new Long(9000000L));
		item.setSpentMillis(new Long(1800000L));
		item.setAccruedMillis(item.getSpentMillis());
		item.setName("Test");
		item.setDescription("Test description");
		item.setStatus(new NamedDto(Integer.valueOf(1), "New"));
		item.setNamedPriority(new NamedDto(Integer.valueOf(3), "Normal"));
		item.setSeverities(Collections.singletonList(new NamedDto(Integer.valueOf(3), "Normal")));
		item.setAssignedTo(Collections.singletonList(item.getSubmitter()));
		item.setStoryPoints(11);

		return item;
	}

	/**
	 * Convert a filter expression into a boolean EL value expression.
	 *
	 * @param tracker the standard layout
	 * @param filterExpression the filter expression
	 *
	 * @return the new ValueExpression
	 */
	public static ValueExpression parse(TrackerLayoutDto tracker, String filterExpression) {
		// The context holds no item because the expression is only compiled here; evaluate
		// supplies the item later. The Converter receives the parse callbacks and builds the
		// ${...} text, which is compiled with Boolean as the expected type.
		ELContext context = new DefaultELContext(new FieldValueResolver(tracker, null), null, functionMapper);

		Converter converter = new Converter();

		TrackerItemFilterExpression.parse(tracker, filterExpression, converter);

		return expressionFactory.createValueExpression(context, converter.getExpression(), Boolean.class);
	}

	/**
	 * Evaluate an EL expression.
	 *
	 * @param tracker the standard layout
	 * @param item the item to evaluate against
	 * @param expression the EL expression
	 * @return true if the filter expression and item matches otherwise false
	 */
	public static boolean evaluate(TrackerLayoutDto tracker, TrackerItemDto item, ValueExpression expression) {
		// Only Boolean TRUE counts as a match; null or any other result means no match.
		ELContext context = new DefaultELContext(new FieldValueResolver(tracker, item), null, functionMapper);

		Object result = expression.getValue(context);
		return Boolean.TRUE.equals(result);
	}

	/**
	 * Compile an EL expression and check it against a test item.
	 *
	 * @param tracker the standard layout
	 * @param expression the EL expression
	 * @param valueType the expected result type
	 * @return the compiled expression
	 */
	public static ValueExpression compile(TrackerLayoutDto tracker, String expression, Class<?> valueType) throws ELException {
		ValueExpression result = null;
		if (tracker != null && StringUtils.isNotBlank(expression)) {
			// The synthetic test item means the type check only sees its sample values.
			result = compile(tracker, createTestItem(tracker), expression, valueType);
		}
		return result;
	}

	/**
	 * Compile an EL expression and, if an item is given, check its result type against that item.
	 *
	 * @param tracker the standard layout
	 * @param item the item to evaluate against
	 * @param expression the EL expression
	 * @param valueType the expected result type
	 * @return the compiled expression
	 */
	public static ValueExpression compile(TrackerLayoutDto tracker, TrackerItemDto item,
			String expression, Class<?> valueType) throws ELException {
		ValueExpression result = null;
		// Identifiers like customField[3] are rewritten and the text is wrapped in ${...} here, so
		// callers pass bare EL. With an item the expression runs once, and a non-null result of
		// the wrong type, e.g. a String when valueType is Boolean, raises ClassCastException; a
		// null result passes.
		if (tracker != null && StringUtils.isNotBlank(expression)) {
			ELContext context = new DefaultELContext(new FieldValueResolver(tracker, item), null, functionMapper);
			expression = RegexpUtils.replaceAllRegexpMatches(expression, IDENTIFIER_PATTERN, fieldReferenceReplacer);
			result = expressionFactory.createValueExpression(context, "${" + expression + "}", valueType);
			if (item != null) {
				Object test = result.getValue(context);
				if (test != null && !valueType.isInstance(test)) {
					throw new ClassCastException("Result of expression ${"+ expression +"} is not a " + valueType.getSimpleName());
				}
			}
		}
		return result;
	}

	/**
	 * Execute a compiled EL expression.
	 *
	 * @param tracker the standard layout
	 * @param item the item to evaluate against. It can be null
	 * @param expression the compiled EL expression
	 * @return the result of the evaluation
	 */
	public static Object execute(TrackerLayoutDto tracker, TrackerItemDto item, ValueExpression expression) {
		Object result = null;
		if (expression != null) {
			// A new context is built for each call, so one compiled expression can be executed
			// against many items.
			ELContext context = new DefaultELContext(new FieldValueResolver(tracker, item), null, functionMapper);
			result = expression.getValue(context);
		}
		return result;
	}

	/**
	 * Evaluate an EL expression.
	 *
	 * @param tracker the standard layout
	 * @param item the item to evaluate against
	 * @param expression the EL expression
	 * @return the result of the evaluation
	 */
	public static Object evaluate(TrackerLayoutDto tracker, TrackerItemDto item, String expression) {
		return evaluate(tracker, item, null, expression);
	}

	/**
	 * Evaluate an EL expression.
	 *
	 * @param tracker the standard layout
	 * @param item the item to evaluate against
	 * @param target the item referred to as "self", defaults to item
	 * @param expression the EL expression
	 * @return the result of the evaluation
	 */
	public static Object evaluate(TrackerLayoutDto tracker, TrackerItemDto item, TrackerItemDto target, String expression) {
		Object result = null;
		if (tracker != null && StringUtils.isNotBlank(expression)) {
			// The third resolver argument makes target the object returned for self, while item
			// stays the root and the value of this.
			ELContext context = new DefaultELContext(new FieldValueResolver(tracker, item, target), null, functionMapper);
			expression = RegexpUtils.replaceAllRegexpMatches(expression, IDENTIFIER_PATTERN, fieldReferenceReplacer);
			ValueExpression compiled = expressionFactory.createValueExpression(context, "${" + expression + "}", Object.class);
			result = compiled.getValue(context);
		}
		return result;
	}

	/**
	 * Evaluate an EL expression.
	 *
	 * @param context EL context
	 * @param expression EL expression
	 * @return result of expression
	 */
	public static Object evaluate(ELContext context,
			String expression) {
		Object result = null;
		if (context != null && StringUtils.isNotBlank(expression)) {
			// No identifier rewriting happens here, so the text must already use $<id> references
			// or names the context can resolve.
			ValueExpression compiled = expressionFactory.createValueExpression(context, "${" + expression + "}", Object.class);
			result = compiled.getValue(context);
		}
		return result;
	}

	/**
	 * Create an EL context with the given tracker item
	 * @param tracker the standard layout
	 * @param item the item to evaluate against
	 * @return the new context
	 */
	public static ELContext getELContext(TrackerLayoutDto tracker, TrackerItemDto item) {
		// Builds the same kind of context the evaluate methods use, for callers that evaluate
		// several expressions against one item.
		return new DefaultELContext(new FieldValueResolver(tracker, item), null, functionMapper);
	}



	/**
	 * Convert from abbreviated wiki-syntax to the UEL.
	 */
	public static class Converter implements TrackerItemFilterExpression.ParseHandler {
		/**
		 * Stack of open blocks: the root is an AND block whose builder already starts with ${,
		 * nested blocks start empty, and conditions are always written into the top block.
		 */
		private LinkedList<TrackerItemFilterExpression.Block<StringBuilder>> stack = new LinkedList<TrackerItemFilterExpression.Block<StringBuilder>>();
		/**
		 * Set by encodeToCSV when a value list contained NULL or empty entries, and read right
		 * after that call to add an empty test.
		 */
		private boolean unset;

		public Converter() {
			this.stack.push(new TrackerItemFilterExpression.Block<StringBuilder>("AND", new StringBuilder(128).append("${")));
		}

		@Override
		public void pushNested(String logicalOp) {
			// Opens a block that joins its own conditions with logicalOp; popNested later moves
			// its text into the parent.
			this.stack.push(new TrackerItemFilterExpression.Block<StringBuilder>(logicalOp, new StringBuilder()));
		}

		@Override
		public void popNested() {
			// Closes the top block and appends it to the parent as one parenthesised term,
			// prefixed with ! for a NOT block; a block that collected nothing leaves no trace.
			TrackerItemFilterExpression.Block<StringBuilder> nestedBlock = this.stack.pop();
			if (nestedBlock != null && nestedBlock.getCriteria().length() > 0) {
				StringBuilder builder = next();
				if (nestedBlock.isNot()) {
					builder.append("!");
				}
				builder.append("(").append(nestedBlock.getCriteria()).append(")");
			}
		}

		/**
		 * Returns the top block's builder without writing a connector; the nested handlers use it
		 * to continue a term that next() already started.
		 */
		protected StringBuilder current() {
			TrackerItemFilterExpression.Block<StringBuilder> block = this.stack.peek();
			if (block == null) {
				throw new IllegalStateException("popNested() called on root");
			}
			return block.getCriteria();
		}

		protected StringBuilder next() {
			TrackerItemFilterExpression.Block<StringBuilder> block = this.stack.peek();
			if (block == null) {
				throw new IllegalStateException("popNested() called on root");
			}

			StringBuilder builder = block.getCriteria();
			// A length of 2 or less means nothing was written yet, since the root builder holds
			// just ${; later terms are joined with || in OR blocks and && otherwise, giving e.g.
			// ${a && b.
			if (builder.length() > 2) {
				builder.append(block.isOr() ? " || " : " && ");
			}
			return builder;
		}

		@Override
		public void add(TrackerItemFieldValueExpression expression) {
			// Only conditions on the filtered item itself, with no variable or with this or self,
			// are converted; conditions on other variables are dropped.
			if (expression != null && (expression.getVariable() == null ||
					                   "this".equals(expression.getVariable()) ||
					                   "self".equals(expression.getVariable()))) {
				addCondition(expression.getVariable(), expression.getField(),
						expression.isNot(), expression.getOperator(), expression.getValue());
			}
		}

		/**
		 * Add a field condition to this expression.
		 *
		 * @param variable the item variable, or null for the target item
		 * @param field the field to test
		 * @param isNot whether the condition is negated
		 * @param operator the comparison operator
		 * @param value the value to compare with
		 */
		protected void addCondition(String variable, TrackerLayoutLabelDto field, boolean isNot, String operator, String value) {
			if (field == null || field.getId() == null) {
				return;
			}
			// The emitted empty test is inverted: a plain condition writes !empty, requiring at
			// least one matching referring item, and a negated one writes empty, requiring none;
			// the variable defaults to this.
			if (field.getId().intValue() == 86) {
				// Referring issues: test whether matching referring items exist
				StringBuilder builder = next();
				if (!isNot) {
					builder.append("!");
				}
				builder.append("empty ").append(FUNCTION_PREFIX).append("referringIssues(")
					   .append(StringUtils.defaultIfEmpty(variable, "this"))
					   .append(", ").append(quote(String.valueOf(value))).append(")");
			} else if (TrackerItemFieldHandler.fieldIsReference(field)) {
				// Reference values are split on commas and semicolons. User reference fields use
				// userInList when single-valued (foreign key) and principalsInList otherwise, both
				// given the EL name project as second argument; other reference fields use
				// objectInList or objectsInList.
				addComplexCondition(variable, field, isNot, value, ",;",
						new NestedHandler() {
					@Override
					public void addCondition(TrackerLayoutLabelDto targetField, boolean negated,
							String property, String values) {
						if (targetField.isUserReferenceField()) {
							if (targetField.isForeignKey()) {
								current().append(FUNCTION_PREFIX).append("userInList(");
							} else {
								current().append(FUNCTION_PREFIX).append("principalsInList(");
							}
							current().append(property).append(", project, ").append(quote(values)).append(")");
						} else {
							if (targetField.isForeignKey()) {
								current().append(FUNCTION_PREFIX).append("objectInList(");
							} else {
								current().append(FUNCTION_PREFIX).append("objectsInList(");
							}
							current().append(property).append(", ").append(quote(values)).append(")");
						}
					}
				});
			} else if (field.isChoiceField()) {
				// Choice values are split on colons by encodeToCSV and on commas here, and each id
				// goes through literal so numbers stay numeric. Example: value 1,2 on field 7
				// becomes fn:objectIdsInList($7, 1,2), or objectIdInList for a single-valued
				// field.
				addComplexCondition(variable, field, isNot, value, ":",
						new NestedHandler() {
					@Override
					public void addCondition(TrackerLayoutLabelDto targetField, boolean negated,
							String property, String values) {
						if (targetField.isForeignKey()) {
							current().append(FUNCTION_PREFIX).append("objectIdInList(");
						} else {
							current().append(FUNCTION_PREFIX).append("objectIdsInList(");
						}
						current().append(property).append(", ");
						String[] ids = StringUtils.split(values, ',');
						for (int i = 0; i < ids.length; i++) {
							if (i > 0) {
								current().append(",");
							}
							current().append(literal(ids[i]));
						}
						current().append(")");
					}
				});
			} else {
				addFieldCondition(variable, field, isNot, operator, value);
			}
		}

		protected void addComplexCondition(String variable, TrackerLayoutLabelDto field,
				boolean isNot, String value, String sep, NestedHandler inner) {
			// Writes one negatable term for a list-valued condition. When the list also contained
			// NULL, the term becomes (empty prop || inner) so unset fields match too, and a list
			// of only NULL entries yields just empty prop. Example: value A;NULL on a multi-valued
			// reference field 5 gives (empty $5 || fn:objectsInList($5, "A")). A blank value
			// writes nothing.
			if ((value = encodeToCSV(field, value, sep, false)) != null) {
				StringBuilder builder  = next();
				String        property = FIELD_PREFIX + field.getId();
				if (variable != null) {
					// With a variable the property becomes e.g. self.$5, which reads the field
					// from that object instead of the root item.
					property = variable + '.' + property;
				}
				if (isNot) {
					builder.append("!");
				}
				if (StringUtils.isNotBlank(value)) {
					if (unset) {
						builder.append("(empty ").append(property).append(" || ");
					}
					inner.addCondition(field, isNot, property, value);
					if (unset) {
						builder.append(")");
					}
				} else if (unset) {
					builder.append("empty ").append(property);
				}
			}
		}

		protected void addFieldCondition(String variable, TrackerLayoutLabelDto field, boolean isNot, String operator, String value) {
			// Skips unsupported field and operator pairs, and blank values unless the operator
			// accepts null. Negated comparisons are written as the opposite operator instead of a
			// leading !, e.g. g with isNot writes <= and h writes <.
			if (TrackerItemFieldValueExpression.isSupported(field, operator) &&
					(StringUtils.isNotBlank(value) || TrackerItemFieldValueExpression.allowsNullValue(operator))) {
				StringBuilder builder  = next();
				String        property = FIELD_PREFIX + field.getId();
				if (variable != null) {
					property = variable + '.' + property;
				}
				// Only the first character of the operator counts: c contains, e equals, g
				// greater, h greater or equal, i in list, l less, m less or equal, s starts with,
				// u unset, x ends with.
				switch (operator.charAt(0)) {
					case 'c':
						builder.append(isNot ? "!" : "").append(FUNCTION_PREFIX).append("contains(").append(property).append(", ");
						encodeValue(field, value, builder); builder.append(")");
						break;
					case 'e':
						// With no value, or the text NULL in any case, e becomes an empty test
						// instead of a comparison.
						if (value == null || "NULL".equalsIgnoreCase(value)) {
							builder.append(isNot ? "!" : "").append("empty ").append(property);
						} else {
							builder.append(property).append(isNot ? " != " : " == ");
							encodeValue(field, value, builder);
						}
						break;
					case 'g':
						builder.append(property).append(isNot ? " <= " : " > ");
						encodeValue(field, value, builder);
						break;
					case 'h':
						builder.append(property).append(isNot ? " < " : " >= ");
						encodeValue(field, value, builder);
						break;
					case 'i':
						// For date fields a single period becomes a range check; otherwise the
						// value list is written as comma-separated EL literals.
						if (addPeriodCondition(field, property, isNot, value, builder)) {
							break;
						}
						value = encodeToCSV(field, value, ",", true);
						builder.append(isNot ? "!" : "").append(FUNCTION_PREFIX).append("valueInList(").append(property);
						// A NULL entry adds null as a candidate, and valueInList matches null
						// against null, so unset fields are included.
						if (unset) {
							builder.append(", null");
						}
						if (StringUtils.isNotBlank(value)) {
							builder.append(", ").append(value);
						}
						builder.append(")");
						break;
					case 'l':
						builder.append(property).append(isNot ? " >= " : " < ");
						encodeValue(field, value, builder);
						break;
					case 'm':
						builder.append(property).append(isNot ? " > " : " <= ");
						encodeValue(field, value, builder);
						break;
					case 's':
						builder.append(isNot ? "!" : "").append(FUNCTION_PREFIX).append("startsWith(").append(property).append(", ");
						encodeValue(field, value, builder); builder.append(")");
						break;
					case 'u':
						builder.append(isNot ? "!" : "").append("empty ").append(property);
						break;
					case 'x':
						builder.append(isNot ? "!" : "").append(FUNCTION_PREFIX).append("endsWith(").append(property).append(", ");
						encodeValue(field, value, builder); builder.append(")");
						break;
				}
			}
		}

		protected boolean addPeriodCondition(TrackerLayoutLabelDto field, String property, boolean isNot, String value, StringBuilder builder) {
			// Applies only to input type 3 and a value without commas. The period comes from a
			// DateChoice anchor or an AnchoredPeriod decode, a failed decode meaning no period. It
			// writes the half-open range prop >= begin && prop < end with both edges passed
			// through fn:Date, and returns true so the caller skips the list form.
			if (field.getInputType() == 3 && !StringUtils.contains(value, ',')) {
				AnchoredPeriod period = null;
				DateChoice choice = DateChoice.findDefinition(value);
				if (choice != null) {
					period = choice.getAnchor() != null ? choice.getAnchor().getPeriod() : null;
				} else {
					try {
						period = AnchoredPeriod.decode(value);
					} catch (Throwable ignore) {
						period = null;
					}
				}
				if (period != null) {
					builder.append(isNot ? "!(" : "(").append(property).append(" >= ");
						encodeValue(field, new AnchoredDate(AnchoredPeriod.Edge.Begin, period).toString(), builder);
						builder.append(" && ").append(property).append(" < ");
						encodeValue(field, new AnchoredDate(AnchoredPeriod.Edge.End, period).toString(), builder);
					builder.append(")");
					return true;
				}
			}
			return false;
		}

		protected String encodeToCSV(TrackerLayoutLabelDto field, String value, String sep, boolean encode) {
			// Reset on every call, so unset always describes the last encoded value.
			unset = false;
			// Splits value on any character of sep, trims the tokens and rejoins the kept ones
			// with commas, optionally encoding each as an EL literal. Empty tokens and NULL in any
			// case are dropped and set unset. Example: " a ; NULL ;b" with sep ";" gives a,b and
			// unset true. A blank value returns null.
			if (StringUtils.isNotBlank(value)) {
				StringBuilder csv    = new StringBuilder(value.length());
				StringTokenizer parser = new StringTokenizer(value, sep);
				while (parser.hasMoreTokens()) {
					String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null && !"NULL".equalsIgnoreCase(token)) {
						if (csv.length() > 0) {
							csv.append(",");
						}
						if (encode) {
							encodeValue(field, token, csv);
						} else {
							csv.append(token);
						}
					} else {
						unset = true;
					}
				}
				return csv.toString();
			}
			return null;
		}

		protected void encodeValue(TrackerLayoutLabelDto field, String value, StringBuilder buffer) {
			// Input types 0, 8, 9 and 10 are written as EL strings after one pair of surrounding
			// double or single quotes is removed, so 'abc' and abc both become "abc". Type 3 goes
			// through fn:Date, so the date is decoded when the expression runs. All other types go
			// through literal.
			switch (field.getInputType()) {
			case 0:
			case 8:
			case 9:
			case 10:
				if (value.length() > 1 && (value.startsWith("\"") && value.endsWith("\"") ||
					value.startsWith("'") && value.endsWith("'"))) {
					buffer.append(quote(value.substring(1, value.length() - 1)));
				} else {
					buffer.append(quote(value));
				}
				break;
			case 3:
				buffer.append(FUNCTION_PREFIX).append("Date(").append(quote(value)).append(")");
				break;
			default:
				buffer.append(literal(value));
			}
		}

		private static String quote(String value) {
			// Backslashes are escaped first so that the backslashes added in front of quotes are
			// not escaped again; a"b becomes "a\"b".
			return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}

		private static String literal(String value) {
			// true, false, null and any text BigDecimal can parse, e.g. 12 or -3.5, are written
			// trimmed as bare EL literals; other text is quoted without trimming, and a null value
			// becomes the null literal.
			if (value == null) {
				return "null";
			}
			String trimmed = value.trim();
			if ("true".equals(trimmed) || "false".equals(trimmed) || "null".equals(trimmed)) {
				return trimmed;
			}
			try {
				new BigDecimal(trimmed);
				return trimmed;
			} catch (NumberFormatException ex) {
				return quote(value);
			}
		}

		public String getExpression() {
			// Closes the root ${ by appending } to the top block's builder itself, so each call
			// adds another brace; call it once, after parsing has popped every nested block.
			return current().append("}").toString();
		}

		/**
		 * Callback through which the reference and choice branches write the inner function call
		 * of a term addComplexCondition has already opened.
		 */
		interface NestedHandler {
			public void addCondition(TrackerLayoutLabelDto targetField, boolean negated, String property, String values);
		}
	}



	/**
	 * EL expression resolver for tracker items.
	 */
	public static class FieldValueResolver extends DefaultELResolver {
		/**
		 * Reserved names checked before any field lookup: this is the root target, self the self
		 * item, user the session user and orig the thread's origItem.
		 */
		public static final String THIS = "this";
		public static final String SELF = "self";
		public static final String USER = "user";
		public static final String ORIG = "orig";

		/**
		 * Per-thread item returned for orig when base is null; this class only reads it and falls
		 * back to the target when it is unset, so whoever sets it is responsible for clearing it
		 * on that thread.
		 */
		public static final ThreadLocal<TrackerItemDto> origItem = new ThreadLocal<TrackerItemDto>();

		private TrackerLayoutDto  tracker;
		private TrackerItemDto    self;

		public FieldValueResolver(TrackerLayoutDto tracker, Object target, TrackerItemDto self) {
			// The target becomes the root of the DefaultELResolver; self defaults to the target
			// when no self is given and the target is a tracker item.
			super(target, null);
			this.tracker = tracker;
			this.self    = self != null ? self : (target instanceof TrackerItemDto ? (TrackerItemDto)target : null);
		}

		public FieldValueResolver(TrackerLayoutDto tracker, Object target) {
			this(tracker, target, null);
		}

		public TrackerItemDto getSelf() {
			return self;
		}

		public TrackerItemUpdateDto getTargetUpdate() {
			Object _target = getTarget();
			return _target instanceof TrackerItemUpdateDto ? (TrackerItemUpdateDto)_target : null;
		}

		public boolean isTargetUpdateItem(TrackerItemDto item) {
			// True for the objects this evaluation is about: both sides of an update target, self,
			// the target and orig. getValue reads fields of these directly instead of reloading
			// them. Only identity counts, not equals.
			if (item != null) {
				TrackerItemUpdateDto update = getTargetUpdate();
				if (update != null && (item == update.getAfter() || item == update.getBefore())) {
					return true;
				}
				if (item == self || item == getTarget() || item == origItem.get()) {
					return true;
				}
			}
			return false;
		}

		public MultiValue<TrackerLayoutLabelDto, Object> getField(ELContext context, Object base, Object property) {
			// Resolves a property of a tracker item base, or of the target when base is null, into
			// its layout field plus optional choice metadata; other bases give null. A trailing
			// _$option or _$options is cut off first; $12 is parsed as field id 12, while other
			// names, and a $ followed by non-digits, are looked up by name. Items of another
			// tracker use that tracker's basic layout.
			MultiValue<TrackerLayoutLabelDto, Object> result = null;
			if (base == null) {
				base = getTarget();
			}
			if ((base == null || base instanceof TrackerItemDto) && tracker != null && property != null) {
				String identifier = property.toString();
				Object metaData   = null;
				TrackerLayoutDto        layout = tracker;
				TrackerItemDto          item   = (TrackerItemDto)base;

				for (String suffix : META_DATA) {
					if (StringUtils.endsWith(identifier, suffix)) {
						identifier = identifier.substring(0, identifier.length() -  suffix.length());
						metaData   = suffix;
						break;
					}
				}
				if (item != null && item.getTracker() != null && item.getTracker().getId() != null &&
				    !IdentifiableDto.equals(item.getTracker(), layout.getTracker())) {
					layout = TrackerItemFieldHandler.getInstance().getBasicLayout(item.getTracker().getId());
				}

				TrackerLayoutLabelDto field = null;
				if (identifier.startsWith(FIELD_PREFIX)) {
					try {
						field = layout.getField(Integer.parseInt(identifier.substring(FIELD_PREFIX.length())));
					} catch (NumberFormatException ex) {
						field = TrackerItemFieldHandler.getFieldByName(layout, identifier);
					}
				} else {
					field = TrackerItemFieldHandler.getFieldByName(layout, identifier);
				}
				if (field != null) {
					// Marks the property as resolved, telling the EL caller that this resolver
					// handled it.
					context.setPropertyResolved(true);
					if (OPTIONS_SUFFIX.equals(metaData)) {
						List<TrackerChoiceOptionDto> optionList = Collections.emptyList();
						// Options are offered only for static choice fields; user reference and
						// dynamic choice fields get an empty list or map.
						if (field.isChoiceField() && !field.isUserReferenceField() && !field.isDynamicChoice()) {
							Map<Object, TrackerChoiceOptionDto> options =TrackerItemFieldHandler.getInstance()
                                                                                                .getFieldChoiceOptions(item != null ? item.getTracker() : tracker.getTracker(),
                                                                                                                       field.getId());
							if (options != null && options.size() > 0) {
								optionList = new ArrayList<TrackerChoiceOptionDto>(options.size() / 2);
								for (Map.Entry<Object, TrackerChoiceOptionDto> option : options.entrySet()) {
									// Only Integer-keyed entries of the options map become list
									// elements, in the map's iteration order.
									if (option.getKey() instanceof Integer) {
										optionList.add(option.getValue());
									}
								}
							}
						}
						metaData = optionList;
					} else if (OPTION_SUFFIX.equals(metaData)) {
						Map<Object, TrackerChoiceOptionDto> optionMap = Collections.emptyMap();
						if (field.isChoiceField() && !field.isUserReferenceField() && !field.isDynamicChoice()) {
							optionMap = TrackerItemFieldHandler.getInstance().getFieldChoiceOptions(item != null ? item.getTracker() : tracker.getTracker(), field.getId());
						}
						metaData = (optionMap != null ? optionMap : Collections.EMPTY_MAP);
					}
					// Right is null for a plain field, a List for _$options and a Map for
					// _$option; getValue returns a non-null right side instead of the field value.
					result = new MultiValue<TrackerLayoutLabelDto, Object>(field, metaData);
				}
				return result;
			}
			return result;
		}


		@Override
		public Class<?> getCommonPropertyType(ELContext context, Object base) {
			return String.class;
		}

		@Override
		public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
			// Lists one descriptor per layout field, named $<id> with the label as display name
			// and the field's value class as type; non-item bases or a missing layout fall back to
			// the default resolver.
			if (base == null) {
				base = getTarget();
			}
			if (base != null && !(base instanceof TrackerItemDto) || tracker == null) {
				return super.getFeatureDescriptors(context, base);
			}

			TrackerItemDto   item   = (TrackerItemDto)base;
			TrackerLayoutDto layout = tracker;
			if (item != null && !IdentifiableDto.equals(item.getTracker(), layout.getTracker())) {
				layout = TrackerItemFieldHandler.getInstance().getBasicLayout(item.getTracker().getId());
			}
			List<FeatureDescriptor> features = new ArrayList<FeatureDescriptor>(layout.getFields().size());
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				FeatureDescriptor feature = new FeatureDescriptor();
			    feature.setName(FIELD_PREFIX + field.getId());
				feature.setDisplayName(field.getLabelWithoutBR());
				feature.setValue("type", field.getValueClass());
				feature.setValue("resolvableAtDesignTime", Boolean.FALSE);
				features.add(feature);
			}
			context.setPropertyResolved(true);
			return features.iterator();
		}

		@Override
		public Class<?> getType(ELContext context, Object base, Object property) {
			// Reserved names report the class of the object they would return, defaulting to
			// TrackerItemDto when nothing is bound; table fields report Object[][], metadata
			// properties the class of the option list or map, and other fields their value class.
			if (THIS.equals(property)) {
				return base != null ? base.getClass() : (getTarget() != null ? getTarget().getClass() : TrackerItemDto.class);
			} else if (SELF.equals(property)) {
				return base != null ? base.getClass() : (self != null ? self.getClass() :
							(getTarget() != null ? getTarget().getClass() : TrackerItemDto.class));
				
			} else if (base == null && ORIG.equals(property)) {
				TrackerItemDto orig = origItem.get();
				return orig != null ? orig.getClass() : TrackerItemDto.class;
			} else if (base == null && USER.equals(property)) {
				return UserDto.class;
			}
			MultiValue<TrackerLayoutLabelDto, Object> field = getField(context, base, property);
			if (field != null) {
				if (field.getLeft().isTable()) {
					return Object[][].class;
				}
				return field.getRight() != null ? field.getRight().getClass() : field.getLeft().getValueClass();
			}
			return super.getType(context, base, property);
		}

		@Override
		public Object getValue(ELContext context, Object base, Object property) {
			// Reserved names come first; orig and user are only reserved when base is null, so in
			// a path like x.user the name goes to field lookup instead.
			if (THIS.equals(property)) {
				return base != null ? base : getTarget();
			} else if (SELF.equals(property)) {
				return base != null ? base : (self != null ? self : getTarget());
			} else if (base == null && ORIG.equals(property)) {
				TrackerItemDto orig = origItem.get();
				return orig != null ? orig : getTarget();
			} else if (base == null && USER.equals(property)) {
				return TrackerItemFilterEL.getUser();
			}
			MultiValue<TrackerLayoutLabelDto,Object> field = getField(context, base, property);
			if (field != null) {
				SessionCache session = SessionCache.getInstance();
				UserDto      user    = session != null ? session.getUser() : null;
				TrackerItemDto     item    = null;
				// Items reached through another object, e.g. a referenced item, are reloaded: as
				// the revision in the baseline when the page context is a Baseline, otherwise from
				// the EntityCache as the session user. The evaluation's own items are used as they
				// are, and the base item is kept when nothing is found.
				if (base instanceof TrackerItemDto) {
					TrackerItemDto baseItem = (TrackerItemDto)base;
					if (isTargetUpdateItem(baseItem)) {
						item = baseItem;
					} else {
						Directory baseline = ProviderUtils.getPageContext();
						if (baseline instanceof Baseline) {
							ReferenceDto<TrackerItemDto> revision = TrackerItemDaoImpl.getInstance()
									.findRevision(user, baseItem.getId(), ((Baseline)baseline).getId());
							if (revision != null) {
								item = revision.getDto();
							}
						} else {
							item = EntityCache.getInstance(user).getTrackerItem(baseItem.getId());
						}
						if (item == null) {
							item = baseItem;
						}				
					}
				} else {
					// Without a base the root target is the item, which is null while parse
					// compiles a filter.
					item = (TrackerItemDto)getTarget();
				}
				// Table fields return the rows of the table built from the item's own layout
				// rather than the raw field value.
				if (field.getLeft().isTable()) {
					TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
					TrackerLayoutDto        layout   = resolver.getItemLayout(item);
					TrackerItemFieldHandler.Table table = resolver.getTable(user, item, layout, layout.getField(field.getLeft().getId()), false);
					if (table != null) {
						return table.getRows();
					}
				}
				// Metadata takes precedence over the field value, so $12_$option yields the option
				// map.
				return field.getRight() != null ? field.getRight() : field.getLeft().getValue(item);
			} else {
				// EL evaluates integer literals as Long, so a Number property on a Map base
				// becomes an Integer to match Integer keys such as those of an option map;
				// $7_$option[2] looks up Integer 2.
				return super.getValue(context, base,
						base instanceof Map && property instanceof Number ? Integer.valueOf(((Number)property).intValue()) : property);
			}
		}

		@Override
		public boolean isReadOnly(ELContext context, Object base, Object property) {
			// this, self and user are always read-only; field properties are read-only when they
			// carry metadata or the base is a ReadOnlyDto.
			if (!THIS.equals(property) && !SELF.equals(property) && !USER.equals(property)) {
				MultiValue<TrackerLayoutLabelDto,Object> field = getField(context, base, property);
				if (field != null) {
					return field.getRight() != null || base instanceof ReadOnlyDto;
				}
				return super.isReadOnly(context, base, property);
			}
			return true;
		}

		@Override
		public void setValue(ELContext context, Object base, Object property, Object value) {
			// Writes go to the base item, or to the target when base is null. Metadata properties
			// are skipped without error, and a failing field setter is rethrown as ELException
			// naming the property and value.
			MultiValue<TrackerLayoutLabelDto,Object> field = getField(context, base, property);
			if (field != null) {
				if (field.getRight() != null) {
					// cannot write to OPTION/OPTIONS property
					return;
				}
				try {
					field.getLeft().setValue((TrackerItemDto)(base != null ? base : getTarget()), value);
				} catch (Exception ex) {
					throw new ELException("Setting " + field.getLeft().getProperty() + " to " + value + " failed", ex);
				}
			} else {
				super.setValue(context, base, property, value);
			}
		}
	}
}
