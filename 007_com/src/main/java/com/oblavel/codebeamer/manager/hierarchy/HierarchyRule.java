package com.oblavel.codebeamer.manager.hierarchy;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Defines a hierarchy rule.
 * The hierarchy feature provided by aggregation and distribution fields have three base components:
 * 	<ol>
 *  	<li>An aggregation or distribution rule which describes how the
 *  	value of the hierarchy field is calculated.</li>
 *  	<li>A trigger indicating when the hierarchy field needs to be recalculated or
 *  	the change needs to be propagated down to the hierarchy.</li>
 *  	<li>The communication layer which handles the transport of aggregation field data
 *  	within a given database session and the transport of distribution data among database
 *  	sessions. The communication layer is designed to avoid unnecessary calculation of
 *  	intermediate aggregation or distribution field values.</li>
 *  </ol>
 * The trigger and the transport communication layer is built-in the hierarchy feature.
 * 
 * This class describes the first component, an aggregation or distribution rule.
 * This class is a base class for all hierarchy, aggregation and distribution rules.
 * When instantiating (or subclassing) this class setters should throw
 * {@link UnsupportedOperationException}, because they make no sense in case of
 * hierarchy rules.
 */
public abstract class HierarchyRule extends DescribeableDto implements ReadOnlyDto {
	// data types
	public static final Integer TEXT = Integer.valueOf(0);
	public static final Integer INTEGER = Integer.valueOf(1);
	public static final Integer DECIMAL = Integer.valueOf(2);
	public static final Integer DATE = Integer.valueOf(3);
	public static final Integer BOOLEAN = Integer.valueOf(4);
	public static final Integer PRINCIPAL = Integer.valueOf(5);
	public static final Integer CHOICE = Integer.valueOf(6);
	public static final Integer REFERENCE = Integer.valueOf(7);
	public static final Integer LANGUAGE = Integer.valueOf(8);
	public static final Integer COUNTRY = Integer.valueOf(9);
	public static final Integer WIKITEXT = Integer.valueOf(10);
	public static final Integer DURATION = Integer.valueOf(11);

	/**
	 * TreeSet keeps the ids in ascending order, so iterating these sets always yields types by id,
	 * for example TEXT (0) before DURATION (11).
	 */
	public static final Set<Integer> ALL_TYPES = Collections.unmodifiableSet(
			new TreeSet<Integer>(Arrays.asList(new Integer[] {TEXT, INTEGER, DECIMAL, DATE, BOOLEAN,
					PRINCIPAL, CHOICE, REFERENCE, LANGUAGE, COUNTRY, WIKITEXT, DURATION})));

	/**
	 * Types whose values can be compared for ordering; TEXT, PRINCIPAL, REFERENCE, LANGUAGE,
	 * COUNTRY and WIKITEXT are excluded.
	 */
	public static final Set<Integer> ORDERED_TYPES = Collections.unmodifiableSet(
			new TreeSet<Integer>(Arrays.asList(new Integer[]{INTEGER, DECIMAL, DATE, BOOLEAN, CHOICE, DURATION})));

	public static final Set<Integer> NUMERIC_TYPES = Collections.unmodifiableSet(
			new TreeSet<Integer>(Arrays.asList(new Integer[]{INTEGER, DECIMAL, DURATION})));

	/**
	 * Capacity 8 is below the twelve entries stored, so the map simply grows once; lookups are
	 * unaffected.
	 */
	private static final Map<Integer, String> TypeNames = new HashMap<Integer, String>(8);
    static {
    	TypeNames.put(TEXT, "Text");
    	TypeNames.put(INTEGER, "Integer");
    	TypeNames.put(DECIMAL, "Decimal");
    	TypeNames.put(DATE, "Date");
    	TypeNames.put(BOOLEAN, "Boolean");
    	TypeNames.put(PRINCIPAL, "Principal");
    	TypeNames.put(CHOICE, "Choice");
    	TypeNames.put(REFERENCE, "Reference");
    	TypeNames.put(LANGUAGE, "Language");
    	TypeNames.put(COUNTRY, "Country");
    	TypeNames.put(WIKITEXT, "Wiki");
    	TypeNames.put(DURATION, "Duration");
    }

	/** Specifies which data type is supported by this rule. */
	private Set<Integer> supportedTypes;

	/**
	 * Creates a new hierarchy rule definition.
	 * The supported types must be a subset of {@link #ALL_TYPES}!
	 */
	protected HierarchyRule(Integer id, String name, String description, Set<Integer> supportedTypes) {
		// The fourth argument is fixed to an empty string for every rule; only id, name and
		// description vary.
		super(id, name, description, "");
		this.supportedTypes = supportedTypes;
	}

	/** Creates a cloned hierarchy rule definition. Beware when using it with subclasses! */
	protected HierarchyRule(HierarchyRule base) {
		super(base);
		if (base != null) {
			// Shares the base's set instance rather than copying it, and a null base yields the
			// empty set through the getter.
			this.supportedTypes = base.getSupportedTypes();
		}
	}

	/** Is not supported, throws exception! */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("HierarchyRule.setId()");
	}

	/** Is not supported, throws exception! */
	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("HierarchyRule.setName()");
	}

	/** Is not supported, throws exception! */
	@Override
	public void setDescription(String description) {
		throw new UnsupportedOperationException("HierarchyRule.setDescription()");
	}

	/** The item types supported by this rule*/
	public Set<Integer> getSupportedTypes() {
		// Never returns null; a rule built with a null set reports no supported types.
		return (supportedTypes != null) ? supportedTypes : Collections.emptySet();
	}

	/** Checks whether the type with the specified id is supported by this rule. */
	public boolean supports(Integer dataType) {
		return supportedTypes != null && dataType != null && supportedTypes.contains(dataType);
	}

	/**
	 * Determines whether this rule can be used for the given tracker layout label.
	 * @param field an tracker layout label for which we would like to use this rule.
	 * @return true if this rule can be used for the field, false otherwise.
	 */
	public boolean isApplicable(TrackerLayoutLabelDto field) {
		// A null field is never applicable; otherwise the field's input type id is matched against
		// the supported types.
		return (field != null) ? supports(Integer.valueOf(field.getInputType())) : false;
	}

	/** Sets the value for the specified field in the target TrackerItem. */
	protected void setFieldValue(TrackerItemDto item, TrackerLayoutLabelDto field, Object value) {
		Object unwrapped;
		// Reference wrappers are replaced by their original tracker item before storing, both for
		// a single value and for each element of a list.
		if (value instanceof TrackerItemReferenceWrapperDto) {
			unwrapped = (( TrackerItemReferenceWrapperDto ) value).getOriginalTrackerItem();
		}else if(value instanceof List) {
			// A new list is built so the caller's list is left unmodified; non-wrapper elements
			// and their order are kept as they are.
			final List<Object> newList = new ArrayList<Object>();
			final ListIterator<Object> valueIt = ((List<Object>) value).listIterator();
			while(valueIt.hasNext()) {
				final Object currentValue = valueIt.next();
				if(currentValue instanceof TrackerItemReferenceWrapperDto) {
					newList.add(((TrackerItemReferenceWrapperDto) currentValue).getOriginalTrackerItem());
				}else {
					newList.add(currentValue); 
				}
			}
			unwrapped = newList;
		}else {
			unwrapped = value;
		}
		TrackerLayoutLabelDto.setValue(item, field.getId(), unwrapped);
		// Flags are refreshed only for fields with non-zero choice flags, and only after the value
		// has been written, so they see the new value.
		if (field.getChoiceFieldFlags() != 0) {
			TrackerItemFlagHandler.setFlags(item);
		}
	}

	public static String getTypeName(Integer typeId) {
		String typeName = TypeNames.get(typeId);
		// An id without a name, including null, yields "Unknown" rather than null.
		return (typeName != null) ? typeName : "Unknown";
	}

	/**
	 * Parses a free-form type list such as "int, dec; wiki" into {INTEGER, DECIMAL, WIKITEXT};
	 * tokens are split on comma, semicolon, colon, plus, ampersand and space, and matched by
	 * prefix without regard to case.
	 */
	public static Set<Integer> parseTypes(String types) {
		// A blank or null input returns the immutable empty set, so callers must not add to the
		// result.
		Set<Integer> typeIds = Collections.emptySet();
		if (StringUtils.isNotBlank(types)) {
			typeIds = new TreeSet<Integer>();
			StringTokenizer parser = new StringTokenizer(types, ",;:+& ");
			while (parser.hasMoreTokens()) {
				String type = parser.nextToken().toLowerCase().trim();
				// Branch order matters: "num" expands to every numeric type, and a token is tested
				// against "int" only after failing "num", so "number" never maps to INTEGER alone.
				if (     type.startsWith("text")  || type.startsWith("str")   || type.startsWith("char")
						|| type.startsWith("alpha") ) {
					typeIds.add(TEXT);
				} else if (type.startsWith("num")) {
					typeIds.addAll(NUMERIC_TYPES);
				} else if (type.startsWith("int")) {
					typeIds.add(INTEGER);
				} else if (type.startsWith("dec") || type.startsWith("float") || type.equals("real")) {
					typeIds.add(DECIMAL);
				} else if (type.startsWith("date") || type.startsWith("time")) {
					typeIds.add(DATE);
				} else if (type.startsWith("principal") || type.startsWith("user") || type.startsWith("role")) {
					typeIds.add(PRINCIPAL);
				} else if (type.startsWith("choice")) {
					typeIds.add(CHOICE);
				} else if (type.startsWith("ref")) {
					typeIds.add(REFERENCE);
				} else if (type.startsWith("lang")) {
					typeIds.add(LANGUAGE);
				} else if (type.startsWith("countr")) {
					typeIds.add(COUNTRY);
				} else if (type.startsWith("wiki")) {
					typeIds.add(WIKITEXT);
				} else if (type.startsWith("bool")) {
					typeIds.add(BOOLEAN);
				} else if (type.startsWith("dur")) {
					// Unrecognised tokens are silently ignored, so a string
					// made only of unknown names yields an empty but mutable set.
					typeIds.add(DURATION);
				}											
			}
		}

		return typeIds;
	}
}
