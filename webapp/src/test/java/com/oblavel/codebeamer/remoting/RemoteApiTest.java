package com.oblavel.codebeamer.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.DispatcherTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.AccessControlException;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The remote API (Hessian, /remote-api: RemoteApiImpl behind RemoteApiServiceExporter) through the dispatcher on
 * MariaDB. No licence type is defined, so a login gets the licence answer.
 */
class RemoteApiTest extends DispatcherTestBase {

	/** @return the reply of the Hessian call (written and read as RemoteApiFactory's proxy does), thrown if it is a fault */
	private static Object invoke(String method, Object... args) throws Throwable {
		ByteArrayOutputStream call = new ByteArrayOutputStream();
		HessianOutput out = new HessianOutput(call);
		out.call(method, args);
		out.flush();
		MockHttpServletResponse response = call(null, "POST", "/remote-api", "x-application/hessian", call.toByteArray());
		assertEquals(200, response.getStatus());
		HessianInput in = new HessianInput(new ByteArrayInputStream(response.getContentAsByteArray()));
		in.setSerializerFactory(new RemoteServiceSerializerFactory(in.getSerializerFactory()));
		return in.readReply(Object.class);
	}

	@Test
	void loginTakesALicence() throws Throwable {
		UserDto admin = admin();
		json(admin, "POST", "/rest/user", Map.of("name", "remote", "password", "remote-pass", "email", "remote@example.com"));

		assertEquals("Invalid username, password or host", assertThrows(AccessControlException.class, () -> invoke("login", "remote", "wrong")).getMessage());
		assertEquals("No floating license is available.", assertThrows(AccessControlException.class, () -> invoke("login", "remote", "remote-pass")).getMessage());
	}
}
