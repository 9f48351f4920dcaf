package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

/**
 * Simple dto with dynamic attributes nested in a single Map.
 *
 */

public class AttributedDto extends DescribeableDto {

	private Map<String, Object> attributes;

	public AttributedDto() {
	}

	public AttributedDto(Integer id, String name, String description, String format, Map<String, Object> attributes) {
		super(id, name, description, format);
		this.attributes = attributes;
	}

	public AttributedDto(final Integer id, final String name, final String description, final String format) {
		super(id, name, description, format);
	}

	public AttributedDto(final NamedDto named, final String description, final String format) {
		super(named, description, format);
	}

	public AttributedDto(DescribeableDto describeable, Map<String, Object> attributes) {
		super(describeable);
		if (attributes != null) {
			this.attributes = attributes;
		} else if (describeable instanceof AttributedDto) {
			Map<String, Object> attrs = ((AttributedDto)describeable).getAttributes();
			if (attrs != null && attrs.size() > 0) {
				this.attributes = new TreeMap<String, Object>(attrs);
			}
		}
	}

	public AttributedDto(DescribeableDto describeable) {
		this(describeable, null);
	}

	/**
	 * Gives the clone its own attribute map, so setting an attribute on one object does not change
	 * the other.
	 */
	@Override
	public AttributedDto clone() {
		AttributedDto cloned = (AttributedDto)super.clone();
		Map<String, Object> map = getAttributes();

		if (attributes != null) {
			cloned.attributes = new TreeMap<String, Object>(map);
		}

		return cloned;
	}

	/** @return the (name, value) pairs as an unmodifiable map */
	public Map<String, Object> getAttributes() {
		// Callers cannot change the map; every change has to go through setAttribute.
		return attributes != null ? Collections.unmodifiableMap(attributes) : Collections.EMPTY_MAP;
	}

	/**
	 * @return a non-null value if this object has an attribute with the given name;
	 * else null - which means either the attribute is not set, or it has explicitely been cleared.
	 */
	public Object getAttribute(String name) {
		return attributes != null ? attributes.get(name) : null;
	}

	/**
	 * An attribute is really set if its name is non-blank and its value is non-null.
	 * @return the old value of the attribute
	 */
	public Object setAttribute(String name, Object value) {
		Object oldValue = null;

		name = StringUtils.trimToNull(name);
		if (name != null) {
			if (value != null) {
				if (attributes == null) {
					attributes = new TreeMap<String, Object>();
				}

				// Dates are stored encoded as strings; getDate decodes them again through toDate.
				if (value instanceof Date) {
					value = TrackerLayoutLabelDto.encodeString(value);
				}

				oldValue = attributes.put(name, value);
			} else if (attributes != null && attributes.size() > 0) {
				oldValue = attributes.remove(name);
			}
		}

		return oldValue;
	}

	/** Removes the given attribute if it was present.
	 * @return the previous value associated with this attribute, or null if there was no mapping for the attribute.
	 */
	public Object clearAttribute(String name) {
		return setAttribute(name, null);
	}

	public static String toString(Object value) {
		return value != null ? String.valueOf(value) : null;
	}

	/** @return the value of the attribute */
	public String getString(String name) {
		return toString(getAttribute(name));
	}

	/** @return the old value of the attribute */
	public String setString(String name, String value) {
		return toString(setAttribute(name, StringUtils.trimToNull(value)));
	}

	public static Boolean toBoolean(Object value) {
		return value != null ? (value instanceof Boolean ? (Boolean)value : Boolean.valueOf(value.toString())) : null;
	}

	/** @return the value of the attribute */
	public Boolean getBoolean(String name) {
		return toBoolean(getAttribute(name));
	}

	/** @return the old value of the attribute */
	public Boolean setBoolean(String name, Boolean value) {
		return toBoolean(setAttribute(name, value));
	}

	/**
	 * Non-numeric values are parsed through Double, so "3.9" becomes 3 and "abc" throws
	 * NumberFormatException.
	 */
	public static Long toLong(Object value) throws NumberFormatException {
		return value != null ? (value instanceof Long ? (Long)value :
			(value instanceof Number ? Long.valueOf(((Number)value).longValue()) : Long.valueOf(Double.valueOf(value.toString()).longValue()))) : null;
	}

	/** @return the value of the attribute */
	public Long getLong(String name) throws NumberFormatException {
		return toLong(getAttribute(name));
	}

	/** @return the old value of the attribute */
	public Long setLong(String name, Long value) {
		return toLong(setAttribute(name, value));
	}

	/**
	 * Like toLong, fractions are truncated; e.g. "7.8" becomes 7.
	 */
	public static Integer toInteger(Object value) throws NumberFormatException {
		return value != null ? (value instanceof Integer ? (Integer)value :
			(value instanceof Number ? Integer.valueOf(((Number)value).intValue()) : Integer.valueOf(Double.valueOf(value.toString()).intValue()))) : null;
	}

	/** @return the value of the attribute */
	public Integer getInteger(String name) throws NumberFormatException {
		return toInteger(getAttribute(name));
	}

	/** @return the old value of the attribute */
	public Integer setInteger(String name, Integer value) {
		return toInteger(setAttribute(name, value));
	}

	public static Double toDouble(Object value) throws NumberFormatException {
		return value != null ? (value instanceof Double ? (Double)value :
			(value instanceof Number ? Double.valueOf(((Number)value).doubleValue()) : Double.valueOf(value.toString()))) : null;
	}

	/** @return the value of the attribute */
	public Double getDouble(String name) throws NumberFormatException {
		return toDouble(getAttribute(name));
	}

	/** @return the old value of the attribute */
	public Double setDouble(String name, Double value) {
		return toDouble(setAttribute(name, value));
	}

	/**
	 * Numbers are read as epoch milliseconds, and strings are decoded as frame type 3.
	 */
	public static Date toDate(Object value) throws ParseException {
		return value != null ? (value instanceof Date ? (Date)value :
			(value instanceof Number ? new Date(((Number)value).longValue()) :
				(Date)TrackerLayoutLabelDto.decodeString(null, value.toString(), 3))) : null;
	}

	/** @return the value of the attribute */
	public Date getDate(String name) throws ParseException {
		return toDate(getAttribute(name));
	}

	/** @return the old value of the attribute */
	public Date setDate(String name, Date value) throws ParseException {
		return toDate(setAttribute(name, value));
	}

	/**
	 * An unlisted frameType returns the value unchanged.
	 */
	public static Object toType(Object value, int frameType) throws NumberFormatException, ParseException {
		if (value != null) {
			switch (frameType) {
			case 0:
				value = toString(value);
				break;

			case 1:
				value = toInteger(value);
				break;

			case 2:
				value = toDouble(value);
				break;

			case 4:
				value = toBoolean(value);
				break;

			case 3:
				value = toDate(value);
				break;

			case 11:
				value = toLong(value);
				break;
			}
		}

		return value;
	}

	/** @return the value of the attribute */
	public Object getAttributeAs(String name, int frameType) throws NumberFormatException, ParseException {
		return toType(getAttribute(name), frameType);
	}

	/** @return the old value of the attribute */
	public Object setAttributeAs(String name, Object value, int frameType) throws NumberFormatException, ParseException {
		return toType(setAttribute(name, value), frameType);
	}

	/**
	 * @return a non-null value if a non-null attribute with the given name is present and is compatible with the given type;
	 * else null - which means either the attribute is not set, or it has explicitely been cleared.
	 * @throws ClassCastException If the attribute is present but cannot be cast to the given type.
	 */
	public <T> T getAttributeAs(String name, Class<T> type) throws ClassCastException {
		final Object value = getAttribute(name);
		return (value != null && type != null) ? (type.cast(value)) : null;
	}

}
