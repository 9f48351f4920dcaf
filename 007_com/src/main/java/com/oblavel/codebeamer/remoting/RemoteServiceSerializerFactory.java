package com.oblavel.codebeamer.remoting;

import com.caucho.hessian.io.SerializerFactory;

/**
 * Hessian serializer factory of the remote API. The transferred DTOs do not implement
 * {@link java.io.Serializable}, so it serializes any class, using the class loader of the factory
 * it replaces.
 */
public class RemoteServiceSerializerFactory extends SerializerFactory {

	public RemoteServiceSerializerFactory(SerializerFactory factory) {
		super(factory.getClassLoader());
		setAllowNonSerializable(true);
	}
}
