/*
 * Turns tracker item filter conditions and user-written formulas into Unified EL value
 * expressions, then evaluates them against tracker items. The static initializer fills a function
 * table that functionMapper serves to every ELContext built here. FieldValueResolver makes
 * top-level identifiers such as "$17", or a field's name, read and write that field on the bound
 * item. Converter receives parsed conditions and builds one "${...}" boolean expression for parse,
 * which evaluate then runs with a fresh context for each item. compile rewrites quoted field names
 * and choiceList[n]/customField[n] into "$<id>" references, test-runs the result against an item,
 * and execute evaluates it later.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.impl.AclCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.utils.RegexpUtils;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.el.ELContext;
import javax.el.ELException;
import javax.el.ExpressionFactory;
import javax.el.FunctionMapper;
import javax.el.ValueExpression;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.binding.expression.el.DefaultELContext;
import org.springframework.binding.expression.el.DefaultELResolver;
import org.springframework.binding.expression.el.DefaultExpressionFactoryUtils;

/**
 * All members are static or nested classes; per-call state lives only in the ELContext and
 * Converter instances created by the methods below.
 */
public class TrackerItemFilterEL {

	private static final Logger logger = Logger.getLogger(TrackerItemFilterEL.class);

	/**
	 * Converter puts this in front of every function call it emits; functionMapper ignores the
	 * prefix, so only the name after it selects the function.
	 */
	public static final String FUNCTION_PREFIX = "fn:";

	/**
	 * A field reference is this sign followed by the numeric field id, e.g. "$17";
	 * FieldValueResolver.getField parses the digits after it.
	 */
	public static final String FIELD_PREFIX = "$";

	public static final String NonIdentifierChars = "~+-^*/%'\"#.,;:!?&|=()[]{}<>\\";

	/**
	 * Matches text in single or double quotes (at least one character), or choiceList[n] /
	 * customField[n]; compile passes every match to FieldReferenceReplacer, so a quoted literal
	 * whose content equals a field name becomes a field reference too.
	 */
	public static final Pattern IDENTIFIER_PATTERN = Pattern.compile("'[^']+'|\"[^\"]+\"|choiceList\\[\\d+\\]|customField\\[\\d+\\]");

	/**
	 * Shared by parse and compile to create every expression.
	 */
	public static final ExpressionFactory expressionFactory = DefaultExpressionFactoryUtils.createExpressionFactory();

	/**
	 * Keys are the EL-visible names, which may differ from the Java method behind them, e.g.
	 * toLowerCase maps to StringUtils.lowerCase, List to Arrays.asList and Date to decodeDate.
	 */
	private static final Map<String, Method> functionMap = new HashMap<String, Method>();

	static {
		// register language functions
		try {
			functionMap.put("length", TrackerItemFilterEL.class.getMethod("length", Object.class));

			functionMap.put("startsWith", TrackerItemFilterEL.class.getMethod("startsWith", String.class, String.class));
			functionMap.put("endsWith", TrackerItemFilterEL.class.getMethod("endsWith", String.class, String.class));

			functionMap.put("contains", StringUtils.class.getMethod("contains", String.class, String.class));
			functionMap.put("containsIgnoreCase", StringUtils.class.getMethod("containsIgnoreCase", String.class, String.class));

			functionMap.put("escapeXml", StringEscapeUtils.class.getMethod("escapeXml", String.class));
			functionMap.put("indexOf", StringUtils.class.getMethod("indexOf", String.class, String.class));
			functionMap.put("join", StringUtils.class.getMethod("join", Object[].class, String.class));
			functionMap.put("split", StringUtils.class.getMethod("split", String.class, String.class));
			functionMap.put("replace", StringUtils.class.getMethod("replace", String.class, String.class, String.class));
			functionMap.put("substring", StringUtils.class.getMethod("substring", String.class, int.class, int.class));
			functionMap.put("substringAfter", StringUtils.class.getMethod("substringAfter", String.class, String.class));
			functionMap.put("substringBefore", StringUtils.class.getMethod("substringBefore", String.class, String.class));
			functionMap.put("substringBetween", StringUtils.class.getMethod("substringBetween", String.class, String.class, String.class));
			functionMap.put("toLowerCase", StringUtils.class.getMethod("lowerCase", String.class));
			functionMap.put("toUpperCase", StringUtils.class.getMethod("upperCase", String.class));
			functionMap.put("trim", StringUtils.class.getMethod("trim", String.class));

			functionMap.put("concat", TrackerItemFilterEL.class.getMethod("concat", Object[].class));
			// format uses MessageFormat placeholders such as {0}, while printf uses String.format
			// specifiers such as %s.
			functionMap.put("format", MessageFormat.class.getMethod("format", String.class, Object[].class));
			functionMap.put("printf", String.class.getMethod("format", String.class, Object[].class));

			functionMap.put("List", Arrays.class.getMethod("asList", Object[].class));
			functionMap.put("Date", TrackerItemFilterEL.class.getMethod("decodeDate", String.class));

			functionMap.put("round", TrackerItemFilterEL.class.getMethod("round", Number.class));
			functionMap.put("roundDate", TrackerItemFilterEL.class.getMethod("roundDate", Date.class, String.class));
			functionMap.put("truncateDate", TrackerItemFilterEL.class.getMethod("truncateDate", Date.class, String.class));
			functionMap.put("shiftDate", TrackerItemFilterEL.class.getMethod("shiftDate", Date.class, int.class, String.class));

			functionMap.put("isSameDay", DateUtils.class.getMethod("isSameDay", Date.class, Date.class));
			functionMap.put("addYears", DateUtils.class.getMethod("addYears", Date.class, int.class));
			functionMap.put("addMonths", DateUtils.class.getMethod("addMonths", Date.class, int.class));
			functionMap.put("addWeeks", DateUtils.class.getMethod("addWeeks", Date.class, int.class));
			functionMap.put("addDays", DateUtils.class.getMethod("addDays", Date.class, int.class));
			functionMap.put("addHours", DateUtils.class.getMethod("addHours", Date.class, int.class));
			functionMap.put("addMinutes", DateUtils.class.getMethod("addMinutes", Date.class, int.class));
			functionMap.put("addSeconds", DateUtils.class.getMethod("addSeconds", Date.class, int.class));
			functionMap.put("addMilliseconds", DateUtils.class.getMethod("addMilliseconds", Date.class, int.class));

			functionMap.put("userInList", TrackerItemFilterEL.class.getMethod("userInList", UserDto.class, ProjectDto.class, String.class));
			functionMap.put("principalsInList", TrackerItemFilterEL.class.getMethod("principalsInList", List.class, ProjectDto.class,	String.class));
			functionMap.put("valueInList", TrackerItemFilterEL.class.getMethod("valueInList", Object.class, Object[].class));
			functionMap.put("valuesInList", TrackerItemFilterEL.class.getMethod("valuesInList", Iterable.class, Object[].class));
			functionMap.put("objectInList", TrackerItemFilterEL.class.getMethod("objectInList", NamedDto.class, String.class));
			functionMap.put("objectsInList", TrackerItemFilterEL.class.getMethod("objectsInList", List.class, String.class));
			functionMap.put("objectIdInList", TrackerItemFilterEL.class.getMethod("objectIdInList", IdentifiableDto.class, Integer[].class));
			functionMap.put("objectIdsInList", TrackerItemFilterEL.class.getMethod("objectIdsInList", List.class, Integer[].class));

			functionMap.put("referringIssues", TrackerItemFilterEL.class.getMethod("referringIssues", TrackerItemDto.class,	String.class));

		} catch (Throwable ex) {
			logger.error(ex);
		}
	}

	/**
	 * Looks up by name alone; the prefix appears only in the warning, and a null result leaves the
	 * EL implementation to reject the unknown function.
	 */
	public static final FunctionMapper functionMapper = new FunctionMapper() {
		@Override
		public Method resolveFunction(String prefix, String name) {
			Method found = functionMap.get(name);
			if (found == null) {
				logger.warn("Function " + prefix + ":" + name + " not found");
	    	}
	    	return found;
		}
	};

	/* Implementation of functions */

	public static int length(Object obj) {
		if (obj instanceof Collection<?>) {
			return ((Collection<?>) obj).size();
		}
		if (obj instanceof Object[]) {
			return ArrayUtils.getLength(obj);
		}
		if (obj instanceof String) {
			return ((String) obj).length();
		}
		return 0;
	}

	/**
	 * Returns false rather than throwing when either argument is null; an empty prefix matches any
	 * non-null string.
	 */
	public static boolean startsWith(String string, String prefix) {
		if (string == null || prefix == null) {
			return false;
		}
		return string.startsWith(prefix);
	}

	public static boolean endsWith(String string, String suffix) {
		if (string == null || suffix == null) {
			return false;
		}
		return string.endsWith(suffix);
	}

	/**
	 * StringUtils.join with no separator treats null elements as empty, so concat("a", 1, null)
	 * gives "a1".
	 */
	public static String concat(Object... args) {
		return StringUtils.join(args);
	}

	/**
	 * Passes the text, the active user and input type 3 (the type for which encodeValue emits
	 * fn:Date) to decodeString and casts the result; a ParseException propagates to the EL caller.
	 */
	public static Date decodeDate(String date) throws ParseException {
		return (Date) TrackerLayoutLabelDto.decodeString(Acl.getActiveUser(), date, 3);
	}

	/**
	 * Math.round rounds halves upward, so 2.5 gives 3 and -2.5 gives -2; null stays null.
	 */
	public static Long round(Number number) {
		return number != null ? new Long(Math.round(number.doubleValue())) : null;
	}

	/**
	 * Only the first character of the trimmed name counts, and null, blank or unknown names give
	 * DAY_OF_MONTH. Case separates month from minute: "Months" gives MONTH but "minutes" gives
	 * MINUTE. WEEK_OF_MONTH also serves as the marker roundDate and truncateDate test for their
	 * week handling.
	 */
	public static int getCalendarField(String name) {
		int field = Calendar.DAY_OF_MONTH;
		if ((name = StringUtils.trimToNull(name)) != null) {
			if (name.startsWith("Y") || name.startsWith("y")) {
				// year
				field = Calendar.YEAR;
			} else if (name.startsWith("M")) {
				// month
				field = Calendar.MONTH;
			} else if (name.startsWith("W") || name.startsWith("w")) {
				// week
				field = Calendar.WEEK_OF_MONTH;
			} else if (name.startsWith("D") || name.startsWith("d")) {
				// day
				field = Calendar.DAY_OF_MONTH;
			} else if (name.startsWith("h") || name.startsWith("H")) {
				// hour
				field = Calendar.HOUR_OF_DAY;
			} else if (name.startsWith("m")) {
				// minute
				field = Calendar.MINUTE;
			} else if (name.startsWith("s") || name.startsWith("S")) {
				// second
				field = Calendar.SECOND;
			}
		}
		return field;
	}

	/**
	 * Weeks get their own path: 84 hours is half a week, so with Monday first, Thursday 11:00 (83
	 * hours in) rounds to that Monday and Thursday 13:00 (85 hours in) rounds to the next one.
	 * Other units go to DateUtils.round; a null date returns null.
	 */
	public static Date roundDate(Date date, String field) {
		if (date != null && getCalendarField(field) == Calendar.WEEK_OF_MONTH) {
			Date start = truncateWeek(date);
			return date.before(DateUtils.addHours(start, 84)) ? start : DateUtils.addWeeks(start, 1);
		}
		return date != null ? DateUtils.round(date, getCalendarField(field)) : date;
	}

	/**
	 * Weeks go to truncateWeek; other units use DateUtils.truncate, and a null date returns null.
	 */
	public static Date truncateDate(Date date, String field) {
		if (date != null && getCalendarField(field) == Calendar.WEEK_OF_MONTH) {
			return truncateWeek(date);
		}
		return date != null ? DateUtils.truncate(date, getCalendarField(field)) : date;
	}

	/**
	 * Uses the default Calendar's time zone and first day of week.
	 */
	private static Date truncateWeek(Date date) {
		Calendar cal = Calendar.getInstance();
		// Truncating to midnight first makes the result the very start of the week's first day.
		cal.setTime(DateUtils.truncate(date, Calendar.DAY_OF_MONTH));
		// Adding 7 before the modulo keeps the difference non-negative: with Monday (2) as first
		// day, a Sunday (1) gives (1-2+7)%7 = 6, going back six days to Monday.
		int diff = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
		cal.add(Calendar.DAY_OF_MONTH, -diff);
		return cal.getTime();
	}

	/**
	 * A negative distance moves backwards, e.g. shiftDate(d, -2, "M") is two months earlier; "w"
	 * adds whole weeks through WEEK_OF_MONTH.
	 */
	public static Date shiftDate(Date date, int distance, String unit) {
		return date != null ? DateUtils.add(date, getCalendarField(unit), distance) : date;
	}

	/**
	 * Needs a user with an id and a csv that resolves to at least one reference; otherwise false.
	 */
	public static boolean userInList(UserDto user, ProjectDto project, String csv) {
		if (user != null && user.getId() != null) {
			List references = EntityReferenceResolver.getInstance().resolveList(null, csv);
			if (references != null && !references.isEmpty()) {
				SessionCache session = SessionCache.getInstance();
				// The session cache is used as an AclCache when one exists; otherwise a new
				// AclCache answers the membership question.
				AclCache acl = session != null ? session : new AclCache();
				return acl.isUserInList(user, references, project != null ? project.getId() : null);
			}
		}
		return false;
	}

	/**
	 * Users are checked with isUserInList against the resolved references, while roles need an
	 * equal entry among the references; other principal types are skipped.
	 */
	public static boolean principalsInList(List<? extends NamedDto> principals, ProjectDto project, String csv) {
		if (principals != null && !principals.isEmpty()) {
			List references = EntityReferenceResolver.getInstance().resolveList(null, csv);
			if (references != null && !references.isEmpty()) {
				Integer projId = project != null ? project.getId() : null;
				SessionCache session = SessionCache.getInstance();
				AclCache acl = session != null ? session : new AclCache();
				boolean reverse = false;

				for (NamedDto principal : principals) {

					if (principal instanceof UserDto) {
						if (acl.isUserInList((UserDto) principal, references, projId))
							return true;

					} else if (principal instanceof RoleDto) {
						// Once any role is seen, the second pass below asks, for each referenced
						// user, whether isUserInList finds that user among the principals.
						reverse = true;
						if (references.contains(principal))
							return true;
					}
				}

				if (reverse) {
					for (Object ref : references) {
						if (ref instanceof UserDto && acl.isUserInList((UserDto) ref, principals, projId))
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A match is identity, equals, or numeric equality across Number types, so valueInList(5, 5L)
	 * is true although Integer.equals(Long) is false. When the tested value is a Float or Double
	 * both sides compare as doubles, otherwise as longs. No candidates give false.
	 */
	public static boolean valueInList(Object value, Object... values) {
		if (values != null && values.length > 0) {
			Number numval = null;
			boolean dblval = false;
			if (value instanceof Number) {
				numval = (Number) value;
				dblval = (value instanceof Float || value instanceof Double);
			}

			for (Object check : values) {
				if (value == check || (value != null && value.equals(check)))
					return true;
				if (numval != null && check instanceof Number) {
					if (dblval) {
						if (numval.doubleValue() == ((Number) check).doubleValue())
							return true;
					} else {
						if (numval.longValue() == ((Number) check).longValue())
							return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True when any element of the iterable matches any candidate; a null iterable gives false.
	 */
	public static boolean valuesInList(Iterable<?> list, Object... values) {
		if (list != null) {
			for (Object value : list) {
				if (valueInList(value, values))
					return true;
			}
		}
		return false;
	}

	/**
	 * A null object or one without an id never matches; otherwise the single-object case reuses
	 * objectsInList.
	 */
	public static boolean objectInList(NamedDto object, String csv) {
		return object == null || object.getId() == null ? false : objectsInList(Collections.singletonList(object), csv);
	}

	/**
	 * Matching relies on List.contains, i.e. equals between the given DTOs and the resolved
	 * references.
	 */
	public static boolean objectsInList(List<? extends NamedDto> objects, String csv) {
		if (objects != null && !objects.isEmpty()) {
			List<ReferableDto> references = EntityReferenceResolver.getInstance().resolveList(null, csv);
			if (references != null && !references.isEmpty()) {
				for (ReferableDto reference : references) {
					if (objects.contains(reference))
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares the object's id with each candidate by Integer.equals, so null candidates never
	 * match.
	 */
	public static boolean objectIdInList(IdentifiableDto object, Integer... ids) {
		if (object != null && object.getId() != null && ids != null && ids.length > 0) {
			for (Integer id : ids) {
				if (object.getId().equals(id))
					return true;
			}
		}
		return false;
	}

	public static boolean objectIdsInList(List<? extends IdentifiableDto> objects, Integer... ids) {
		if (objects != null && !objects.isEmpty() && ids != null && ids.length > 0) {
			// The ids gathered by PersistenceUtils.grabIds are searched for each candidate in
			// turn.
			List<Integer> objIds = PersistenceUtils.grabIds(objects);
			for (Integer id : ids) {
				if (objIds.contains(id))
					return true;
			}
		}
		return false;
	}

	/**
	 * Returns an empty immutable list for a null item or selector. A selector of the form
	 * "#head#rest" is cut to "rest", but only when the second '#' is at index 2 or later, so
	 * "##rest" is passed on unchanged.
	 */
	public static List<TrackerItemDto> referringIssues(TrackerItemDto item, String which) {
		List<TrackerItemDto> result = Collections.emptyList();
		if (item != null && which != null) {
			int sepIdx = -1;
			if (which.startsWith("#") && (sepIdx = which.indexOf('#', 1)) > 1) {
				which = which.substring(sepIdx + 1);
			}
			result = TrackerItemDaoImpl.getInstance().getReferringIssues(Acl.getActiveUser(), item, new TrackerItemReferenceFilterDto(which));
		}
		return result;
	}

	/**
	 * Maps a quoted field name, or a choiceList[n]/customField[n] token, to the text "\$" plus the
	 * field id. Lookup is by name first, then by the label id from
	 * TrackerItemPropertyLabelIdTranslator. Returns null without a tracker or a field that has an
	 * id.
	 */
	public static class FieldReferenceReplacer implements RegexpUtils.IReplacementLogic {

		private TrackerLayoutDto tracker;

		public FieldReferenceReplacer(TrackerLayoutDto tracker) {
			this.tracker = tracker;
		}

		public String getReplacement(Matcher matcher) {
			if (tracker != null) {
				String identifier = matcher.group();
				// Quoted matches lose their surrounding quotes before lookup; the pattern
				// guarantees at least one character between them.
				if (identifier.charAt(0) == '\'' || identifier.charAt(0) == '"') {
					identifier = identifier.substring(1, identifier.length() - 1);
				}

				TrackerLayoutLabelDto field = tracker.getFieldByName(identifier);
				if (field == null) {
					field = tracker.getField(TrackerItemPropertyLabelIdTranslator.getInstance().getLabelId(identifier));
				}
				if (field != null && field.getId() != null) {
					StringBuilder buf = new StringBuilder(12);
					buf.append("\\").append(FIELD_PREFIX).append(field.getId());
					return buf.toString();
				}
			}
			return null;
		}
	}

	/**
	 * Bound to one item, which becomes the resolver target, and to a tracker layout. Top-level
	 * identifiers that name a field read or write that field on the target; "this" yields the base
	 * or the target item; anything else goes to DefaultELResolver.
	 */
	public static class FieldValueResolver extends DefaultELResolver {

		private TrackerLayoutDto tracker;

		public FieldValueResolver(TrackerLayoutDto tracker, TrackerItemDto item) {
			super(item, null);

			this.tracker = tracker;
		}

		/**
		 * Only top-level properties (null base) are considered. "$" plus a number looks up by id,
		 * while "$" plus non-digits throws NumberFormatException, is ignored, and falls back to
		 * the parent resolver. Marking the context resolved tells the EL chain this resolver
		 * handled the property.
		 */
		public TrackerLayoutLabelDto getField(ELContext context, Object base, Object property) {
			TrackerLayoutLabelDto field = null;

			if (base == null && tracker != null && property != null) {
				String identifier = property.toString();
				if (identifier.startsWith(FIELD_PREFIX)) {
					try {
						field = tracker.getField(Integer.parseInt(identifier.substring(FIELD_PREFIX.length())));
					} catch (NumberFormatException ex) {
						// pass through
					}
				} else {
					field = tracker.getFieldByName(identifier);
				}

				if (field != null) {
					context.setPropertyResolved(true);
				}
			}
			return field;
		}

		@Override
		public Class<?> getCommonPropertyType(ELContext context, Object base) {
			return String.class;
		}

		/**
		 * At top level every layout field is advertised as "$<id>" with its label as display name
		 * and its value class as type.
		 */
		@Override
		public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
			if (base == null && tracker != null) {
				List<FeatureDescriptor> features = new ArrayList<FeatureDescriptor>(tracker.getFields().size());
				for (TrackerLayoutLabelDto field : tracker.getFields()) {
					FeatureDescriptor feature = new FeatureDescriptor();
					feature.setName(FIELD_PREFIX + field.getId());
					feature.setDisplayName(field.getLabelWithoutBR());
					feature.setValue("type", field.getValueClass());
					feature.setValue("resolvableAtDesignTime", Boolean.FALSE);
					features.add(feature);
				}

				context.setPropertyResolved(true);
				return features.iterator();
			} else {
				return super.getFeatureDescriptors(context, base);
			}
		}

		@Override
		public Class<?> getType(ELContext context, Object base, Object property) {
			if ("this".equals(property)) {
				// When parse builds the resolver without an item, "this" still reports
				// TrackerItemDto as its type.
				return (base != null) ? base.getClass() : (getTarget() != null) ? getTarget().getClass() : TrackerItemDto.class;
			}

			TrackerLayoutLabelDto field = getField(context, base, property);
			if (field != null) {
				return field.getValueClass();
			} else {
				return super.getType(context, base, property);
			}
		}

		@Override
		public Object getValue(ELContext context, Object base, Object property) {
			if ("this".equals(property)) {
				return (base != null) ? base : getTarget();
			}

			TrackerLayoutLabelDto field = getField(context, base, property);
			if (field != null) {
				// The field reads its value from the bound item; reading needs an item bound to
				// the resolver.
				return field.getValue((TrackerItemDto) getTarget());
			} else {
				return super.getValue(context, base, property);
			}
		}

		@Override
		public boolean isReadOnly(ELContext context, Object base, Object property) {
			// Fields are writable through setValue, but "this" cannot be assigned.
			if ("this".equals(property))
				return true;
			TrackerLayoutLabelDto field = getField(context, base, property);
			if (field != null) {
				return false;
			} else {
				return super.isReadOnly(context, base, property);
			}
		}

		@Override
		public void setValue(ELContext context, Object base, Object property, Object value) {
			TrackerLayoutLabelDto field = getField(context, base, property);
			if (field != null) {
				try {
					field.setValue((TrackerItemDto) getTarget(), value);
				} catch (ParseException ex) {
					// A value the field cannot parse becomes an ELException naming the property
					// and the value.
					throw new ELException("Setting " + field.getProperty() + " to " + value + " failed", ex);
				}
			} else {
				super.setValue(context, base, property, value);
			}
		}
	}

	/**
	 * Single-use: the buffer starts with "${", every condition after the first is joined with " &&
	 * ", and getExpression closes it. The unset flag is reset by each encodeToCSV call and records
	 * whether that list held a blank or NULL token.
	 */
	public static class Converter implements TrackerItemFilterExpression.ParseHandler {

		private StringBuilder builder = new StringBuilder(128).append("${");
		private boolean unset;

		@Override
		public void addCondition(TrackerLayoutLabelDto field, boolean isNot, String operator, String value) {
			// field 86 is the entity reference field
			if (field.getId().intValue() == 86) {
				// A length above 2 means something besides the opening "${" has been written, so a
				// separator is needed.
				if (builder.length() > 2) {
					builder.append(" && ");
				}
				// The negation is inverted here: a plain condition becomes "!empty
				// fn:referringIssues(this, ...)", requiring referring issues, and a negated one
				// requires none.
				if (!isNot) {
					builder.append("!");
				}
				builder.append("empty ").append(FUNCTION_PREFIX).append("referringIssues(this, \"").append(escapeString(value)).append("\")");

			} else if (TrackerItemFieldHandler.fieldIsReference(field)) {
				// Reference values split on ',' or ';' and go in unencoded. Foreign-key fields
				// hold one object and use the single-object functions; other fields use the list
				// forms.
				addComplexCondition(field, isNot, value, ",;", new TrackerItemFilterExpression.ParseHandler() {
					@Override
					public void addCondition(TrackerLayoutLabelDto fld, boolean not, String property, String values) {
						if (fld.isUserReferenceField()) {
							if (fld.isForeignKey()) {
								builder.append(FUNCTION_PREFIX).append("userInList(");
							} else {
								builder.append(FUNCTION_PREFIX).append("principalsInList(");
							}
							builder.append(property).append(", project, \"").append(escapeString(values)).append("\")");
						} else {
							if (fld.isForeignKey()) {
								builder.append(FUNCTION_PREFIX).append("objectInList(");
							} else {
								builder.append(FUNCTION_PREFIX).append("objectsInList(");
							}
							builder.append(property).append(", \"").append(escapeString(values)).append("\")");
						}
					}
				});

			} else if (field.isChoiceField()) {
				// Choice values split on ':' and are written raw as the integer arguments, so
				// "1:2" on field 12 yields fn:objectIdInList($12, 1,2) for a foreign-key field.
				addComplexCondition(field, isNot, value, ":", new TrackerItemFilterExpression.ParseHandler() {
					@Override
					public void addCondition(TrackerLayoutLabelDto fld, boolean not, String property, String values) {
						if (fld.isForeignKey()) {
							builder.append(FUNCTION_PREFIX).append("objectIdInList(");
						} else {
							builder.append(FUNCTION_PREFIX).append("objectIdsInList(");
						}
						builder.append(property).append(", ").append(values).append(")");
					}
				});

			} else {
				addFieldCondition(field, isNot, operator, value);
			}
		}

		/**
		 * Nothing is written when the value is blank, because encodeToCSV then returns null. A
		 * list with a NULL or blank entry also accepts an empty field, e.g. "a;NULL" on
		 * foreign-key user field 5 gives (empty $5 || fn:userInList($5, project, "a")). A list of
		 * NULL entries alone gives just "empty $5". The negation covers the whole group.
		 */
		protected void addComplexCondition(TrackerLayoutLabelDto field, boolean isNot, String value, String sep, TrackerItemFilterExpression.ParseHandler inner) {
			if ((value = encodeToCSV(field, value, sep, false)) != null) {
				String property = FIELD_PREFIX + field.getId();

				if (builder.length() > 2) {
					builder.append(" && ");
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

		/**
		 * Applies only to supported operators that have a non-blank value or accept none. Only the
		 * operator's first character picks the case, and a negated comparison becomes its
		 * complement, e.g. negated 'h' writes "$7 < value".
		 */
		protected void addFieldCondition(TrackerLayoutLabelDto field, boolean isNot, String operator, String value) {
			if (TrackerItemFilterExpression.isSupported(field, operator)
					&& (StringUtils.isNotBlank(value) || TrackerItemFilterExpression.allowsNullValue(operator))) {

				String property = FIELD_PREFIX + field.getId();
				if (builder.length() > 2) {
					builder.append(" && ");
				}

				switch (operator.charAt(0)) {
				case 'c':
					// contains
					builder.append(isNot ? "!" : "").append(FUNCTION_PREFIX).append("contains(").append(property).append(", ");
					encodeValue(field, value, builder);
					builder.append(")");
					break;
				case 's':
					// starts with
					builder.append(isNot ? "!" : "").append(FUNCTION_PREFIX).append("startsWith(").append(property).append(", ");
					encodeValue(field, value, builder);
					builder.append(")");
					break;
				case 'x':
					// ends with
					builder.append(isNot ? "!" : "").append(FUNCTION_PREFIX).append("endsWith(").append(property).append(", ");
					encodeValue(field, value, builder);
					builder.append(")");
					break;
				case 'i':
					// in list
					value = encodeToCSV(field, value, ",", true);
					builder.append(isNot ? "!" : "").append(FUNCTION_PREFIX).append("valueInList(").append(property);
					if (unset) {
						builder.append(", null");
					}
					if (StringUtils.isNotBlank(value)) {
						builder.append(", ").append(value);
					}
					builder.append(")");
					break;
				case 'h':
					// greater or equal
					builder.append(property).append(isNot ? " < " : " >= ");
					encodeValue(field, value, builder);
					break;
				case 'm':
					// less or equal
					builder.append(property).append(isNot ? " > " : " <= ");
					encodeValue(field, value, builder);
					break;
				case 'g':
					// greater than
					builder.append(property).append(isNot ? " <= " : " > ");
					encodeValue(field, value, builder);
					break;
				case 'l':
					// less than
					builder.append(property).append(isNot ? " >= " : " < ");
					encodeValue(field, value, builder);
					break;
				case 'e':
					// A missing value or "NULL" in any case turns equality into an emptiness test.
					if (value == null || "NULL".equalsIgnoreCase(value)) {
						// is empty
						builder.append(isNot ? "!" : "").append("empty ").append(property);
					} else {
						// equals
						builder.append(property).append(isNot ? " != " : " == ");
						encodeValue(field, value, builder);
					}
					break;
				case 'u':
					// is empty
					builder.append(isNot ? "!" : "").append("empty ").append(property);
					break;
				}
			}
		}

		/**
		 * StringTokenizer never yields empty tokens between adjacent separators, so a null token
		 * here comes only from whitespace. Blank and NULL tokens are dropped and set unset; the
		 * rest are trimmed and joined with ','. Blank input returns null with unset false, while
		 * input made only of NULL entries returns "".
		 */
		protected String encodeToCSV(TrackerLayoutLabelDto field, String value, String sep, boolean encode) {
			unset = false;

			if (StringUtils.isNotBlank(value)) {
				StringBuilder csv = new StringBuilder(value.length());
				StringTokenizer parser = new StringTokenizer(value, sep);
				while (parser.hasMoreTokens()) {
					String token = StringUtils.trimToNull(parser.nextToken());
					if (token == null || "NULL".equalsIgnoreCase(token)) {
						unset = true;
						continue;
					}

					if (csv.length() > 0) {
						csv.append(",");
					}
					if (encode) {
						encodeValue(field, token, csv);
					} else {
						csv.append(token);
					}
				}
				return csv.toString();
			}
			return null;
		}

		/**
		 * Input type 3 becomes an fn:Date call on the escaped text. Type 0 keeps a well-formed
		 * quoted literal as written and otherwise quotes and escapes the value. Every other type
		 * is inserted raw, e.g. as a number.
		 */
		protected void encodeValue(TrackerLayoutLabelDto field, String value, StringBuilder buffer) {
			switch (field.getInputType()) {
			case 3:
				// date field
				buffer.append(FUNCTION_PREFIX).append("Date(").append("\"").append(escapeString(value)).append("\")");
				break;
			case 0:
				// simple text input
				if (isStringLiteral(value)) {
					buffer.append(value);
				} else {
					buffer.append("\"").append(escapeString(value)).append("\"");
				}
				break;
			default:
				buffer.append(value);
			}
		}

		/**
		 * Backslashes must be doubled before quotes are escaped, or the backslash added for each
		 * quote would be doubled too; a"b\ becomes a\"b\\.
		 */
		private static String escapeString(String value) {
			return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
		}

		/**
		 * True only for text wrapped in matching quotes with every inner quote escaped. 'it\'s'
		 * passes, while 'a'b' fails, and so does 'ab\' because its closing quote is escaped. ''
		 * counts as an empty literal.
		 */
		private static boolean isStringLiteral(String value) {
			if (value == null || value.length() < 2) {
				return false;
			}
			char quote = value.charAt(0);
			int last = value.length() - 1;
			if ((quote != '"' && quote != '\'') || value.charAt(last) != quote) {
				return false;
			}
			for (int i = 1; i < last; i++) {
				char c = value.charAt(i);
				if (c == '\\') {
					if (++i >= last) {
						return false;
					}
				} else if (c == quote) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Appends the closing brace on every call, so calling twice leaves "}}" at the end; call
		 * it once after all conditions.
		 */
		public String getExpression() {
			return builder.append("}").toString();
		}
	}

	/**
	 * The context has no item bound, and the filter parser feeds its conditions into the
	 * converter. Boolean as expected type makes EL coerce the result.
	 */
	public static ValueExpression parse(TrackerLayoutDto tracker, String filterExpression) {
		ELContext context = new DefaultELContext(new FieldValueResolver(tracker, null), null, functionMapper);

		Converter converter = new Converter();
		TrackerItemFilterExpression.parse(tracker, filterExpression, converter);

		ValueExpression result = expressionFactory.createValueExpression(context, converter.getExpression(), Boolean.class);
		return result;
	}

	/**
	 * Each call binds the item through a fresh resolver, so one parsed expression can be reused
	 * across items; only Boolean.TRUE counts as a match, and null gives false.
	 */
	public static boolean evaluate(TrackerLayoutDto tracker, TrackerItemDto item, ValueExpression expression) {
		ELContext context = new DefaultELContext(new FieldValueResolver(tracker, item), null, functionMapper);

		Object result = expression.getValue(context);
		return Boolean.TRUE.equals(result);
	}

	/**
	 * Builds a sample item with a few fixed fields (tracker, dates, submitter, hours, name,
	 * description, priority) so compile can test-run a formula; all other fields stay unset.
	 */
	public static TrackerItemDto createTestItem(TrackerLayoutDto tracker) {
		final TrackerItemDto item = new TrackerItemDto();
		item.setTracker(tracker.getTracker());
		item.setSubmittedAt(new Date());
		item.setSubmitter(new UserDto(Integer.valueOf(1), "bond"));
		item.setStartDate(item.getSubmittedAt());
		item.setEstimatedHours(new Double(2.5));
		item.setName("Test");
		item.setDescription("Test description");
		item.setNamedPriority(new NamedDto(Integer.valueOf(3), "Normal"));
		return item;
	}

	/**
	 * Returns null for a missing tracker or a blank expression; otherwise compiles against a
	 * sample item so type errors show up at once.
	 */
	public static ValueExpression compile(TrackerLayoutDto tracker, String expression, Class<?> valueType) throws ELException {
		ValueExpression result = null;
		if (tracker != null && StringUtils.isNotBlank(expression)) {
			result = compile(tracker, createTestItem(tracker), expression, valueType);
		}
		return result;
	}

	public static ValueExpression compile(TrackerLayoutDto tracker, TrackerItemDto item, String expression, Class<?> valueType) throws ELException {
		ValueExpression result = null;
		if (tracker != null && StringUtils.isNotBlank(expression)) {

			// The resolver is bound to the given item, which the test evaluation below uses.
			ELContext context = new DefaultELContext(new FieldValueResolver(tracker, item), null, functionMapper);
			expression = RegexpUtils.replaceAllRegexpMatches(expression, IDENTIFIER_PATTERN, new FieldReferenceReplacer(tracker));
			result = expressionFactory.createValueExpression(context, "${" + expression + "}", valueType);

			if (item != null) {
				// test expression
				Object test = result.getValue(context);
				// A null result passes the test; a non-null result of another type raises
				// ClassCastException quoting the rewritten expression, and EL errors during the
				// test propagate.
				if (test != null && !valueType.isInstance(test)) {
					throw new ClassCastException("Result of expression ${" + expression + "} is not a " + valueType.getSimpleName());
				}
			}
		}
		return result;
	}

	/**
	 * Returns null for a null expression; unlike compile, nothing checks the result's type here.
	 */
	public static Object execute(TrackerLayoutDto tracker, TrackerItemDto item, ValueExpression expression) {
		Object result = null;
		if (expression != null) {
			ELContext context = new DefaultELContext(new FieldValueResolver(tracker, item), null, functionMapper);
			result = expression.getValue(context);
		}
		return result;
	}

}
