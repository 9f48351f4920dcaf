package com.oblavel.codebeamer.dashboard.component.serializer;

import com.fasterxml.jackson.databind.InjectableValues;

/**
 * What {@link JacksonDeserializer} needs to read one type of object: the class, its type name and the values injected
 * into its constructor.
 *
 * @param <T> the type read
 */
public interface JacksonObjectDeserializeContext<T> {

	public Class<T> getType();

	/**
	 * The name matched against the "typeName" property when reading.
	 */
	public String getTypeName();

	public InjectableValues getInjectableValues();

}
