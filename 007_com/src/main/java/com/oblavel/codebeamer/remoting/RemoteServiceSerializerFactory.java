package com.oblavel.codebeamer.remoting;

import com.caucho.hessian.io.Serializer;
import com.caucho.hessian.io.SerializerFactory;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;

/**
 * Hessian serializer factory of the remote API. The transferred DTOs do not implement
 * {@link java.io.Serializable}, so it serializes any class, using the class loader of the factory
 * it replaces.
 */
public class RemoteServiceSerializerFactory extends SerializerFactory {

	public RemoteServiceSerializerFactory(SerializerFactory factory) {
		// Only the class loader of the given factory is taken over. Its other settings are not
		// carried over.
		super(factory.getClassLoader());
		setAllowNonSerializable(true);
	}

	@Override
	protected Serializer getDefaultSerializer(Class cl) {
		Serializer serializer = super.getDefaultSerializer(cl);
		// Only BinaryStreamDto and its subclasses get the wrapping serializer. Every other class
		// keeps the default one.
		if (!BinaryStreamDto.class.isAssignableFrom(cl)) {
			return serializer;
		}
		// Hessian writes the fields, not the stream: the content is loaded into memory first, as BinaryStreamDto.writeObject does
		return (obj, out) -> serializer.writeObject(BinaryStreamDtoHelper.loadToMemory((BinaryStreamDto) obj), out);
	}
}
