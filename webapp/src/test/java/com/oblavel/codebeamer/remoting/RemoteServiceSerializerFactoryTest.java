package com.oblavel.codebeamer.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class RemoteServiceSerializerFactoryTest {

	/** like the transferred DTOs, not Serializable */
	public static class Item {
		public Integer id;
		public String name;
	}

	/**
	 * Writes with the given factory; the bytes are taken only after close(), which flushes the
	 * output's buffer into the array.
	 */
	private static byte[] write(SerializerFactory factory, Object value) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Hessian2Output out = new Hessian2Output(bytes);
		out.setSerializerFactory(factory);
		out.writeObject(value);
		out.close();
		return bytes.toByteArray();
	}

	@Test
	void transfersObjectsThatAreNotSerializable() throws IOException {
		Item item = new Item();
		item.id = 42;
		item.name = "Bug";
		SerializerFactory factory = new RemoteServiceSerializerFactory(new SerializerFactory());

		Hessian2Input in = new Hessian2Input(new ByteArrayInputStream(write(factory, item)));
		// Reads with the same factory that wrote, as both ends of the remoting use it.
		in.setSerializerFactory(factory);
		Item read = (Item) in.readObject();
		assertEquals(42, read.id.intValue());
		assertEquals("Bug", read.name);

		// Hessian's own factory refuses them
		assertThrows(IllegalStateException.class, () -> write(new SerializerFactory(), item));
	}
}
