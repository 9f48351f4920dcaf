package com.oblavel.codebeamer.dashboard.component.widgets.common.attribute;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.ClassNameIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.Validate;

/**
 * The generic class for the widget attributes.
 *
 * @param <T> type of the value held by this attribute
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.CLASS,
        include = JsonTypeInfo.As.PROPERTY,
        property = "typeName")
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonPropertyOrder(alphabetic=true)
public abstract class WidgetAttribute<T> {

	/**
	 * Message format used when a value is null.
	 */
	protected static final String NULL_MESSAGE_FORMAT = "The value %s must not be null.";

	/**
	 * The attribute value held as a property of this object. A class name stored with it is read only for the
	 * dashboard's own types, see {@link ValueTypeIdResolver}.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.WRAPPER_OBJECT, property = "valueTypeName")
	@JsonTypeIdResolver(WidgetAttribute.ValueTypeIdResolver.class)
	T value;

	/**
	 * It is required if the property is non-null (mandatory) for this widget attribute.
	 */
	protected final boolean required;

	/**
	 * The <code>true</code> mandates attribute validation when the displayed value is changed by the end user.
	 */
	protected final boolean validationRequired;

	/**
	 * Creates an new instance of this class.<br>
	 * Null values are not allowed.
	 *
	 * @param newValue
	 * the value property held in this object
	 * @param required
	 * <code>true</code> if valid value for this property is mandatory and should be non-null
	 * @param validationRequired
	 * <code>true</code> if needs an acknowledge via button, <code>false</code> for instant action when user inputs text
	 */
	public WidgetAttribute(final T newValue, final boolean required, final boolean validationRequired) {
		Validate.notNull(newValue, NULL_MESSAGE_FORMAT, "value");
		value = newValue;
		this.required = required;
		this.validationRequired = validationRequired;
	}

	/**
	 * Return the property value.
	 *
	 * @return the property value
	 */
	public T getValue() {
		return value;
	}

	/**
	 * Informs if this property is mandatory (required).
	 *
	 * @return <code>true</code> if this property is mandatory (required), <code>false</code> otherwise.
	 */
	public boolean isRequired() {
		return required;
	}

	public boolean isValidationRequired() {
		return validationRequired;
	}

	/**
	 * Converts the input string <i>newValue</i> to the value of the right type.
	 *
	 * @param newValue
	 * the raw string value to convert
	 * @return widgets attribute with converted new value
	 */
	public abstract WidgetAttribute<T> convert(final String newValue);

	/**
	 * Replace the ids of entities after import.
	 *
	 * @param ids
	 * the ids of entities identified by their type
	 * @param request
	 * the current context <code>HttpServletRequest</code>
	 *
	 */
	public void replaceIdsAfterImport(final Map<Integer, Map<Integer, Integer>> ids, final HttpServletRequest request) {
	}

	/**
	 * Sets the property value container held in this object.<br>
	 * Use only to set the final value.
	 *
	 * @param newValue the value of type T to set
	 */
	protected void setValue(final T newValue) {
		value = newValue;
	}

	@Override
	public int hashCode() {
		final int prime = 1783;
		int result = 1;
		result = prime * result + (required ? 1231 : 1237);
		result = prime * result + (validationRequired ? 1231 : 1237);
		result = prime * result + (value == null ? 0 : value.hashCode());
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (getClass() != obj.getClass()) {
			return false;
		}

		final WidgetAttribute<T> other = (WidgetAttribute<T>) obj;
		if (required != other.required) {
			return false;
		}

		if (validationRequired != other.validationRequired) {
			return false;
		}

		if (value == null) {
			if (other.value != null) {
				return false;
			}
		} else if (!value.equals(other.value)) {
			return false;
		}

		return true;
	}

	/**
	 * Writes and reads the class name of an attribute value as {@link ClassNameIdResolver} does, but reads only the class
	 * names of the dashboard's own types (the choices and values the attributes hold); other class names are unknown type
	 * ids. Text, numbers, booleans and lists are written without a class name.
	 */
	public static class ValueTypeIdResolver extends TypeIdResolverBase {

		private static final String DASHBOARD_PACKAGE_PREFIX = "com.oblavel.codebeamer.dashboard.";

		private ClassNameIdResolver classNames;

		@Override
		public void init(final JavaType baseType) {
			classNames = new ClassNameIdResolver(baseType, TypeFactory.defaultInstance());
		}

		@Override
		public String idFromValue(final Object value) {
			return classNames.idFromValue(value);
		}

		@Override
		public String idFromValueAndType(final Object value, final Class<?> suggestedType) {
			return classNames.idFromValueAndType(value, suggestedType);
		}

		@Override
		public String idFromBaseType() {
			return classNames.idFromBaseType();
		}

		@Override
		public JavaType typeFromId(final DatabindContext context, final String id) throws IOException {
			return (id != null && id.startsWith(DASHBOARD_PACKAGE_PREFIX)) ? classNames.typeFromId(context, id) : null;
		}

		@Override
		public JsonTypeInfo.Id getMechanism() {
			return JsonTypeInfo.Id.CLASS;
		}
	}
}
