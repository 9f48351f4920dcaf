package com.oblavel.codebeamer.dashboard.component.serializer;

/**
 * An object written to JSON together with its type name, so that {@link JacksonDeserializer} can pick the factory that
 * reads it back.
 */
public interface JacksonSerializableObject {

	/**
	 * @return the name of the type, written as the "typeName" property
	 */
	public String getTypeName();

}
