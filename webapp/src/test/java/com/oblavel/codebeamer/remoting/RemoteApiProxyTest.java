package com.oblavel.codebeamer.remoting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.caucho.hessian.server.HessianSkeleton;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The remote API client (RemoteApiFactory's proxy, as 014_examples uses it) against a Hessian servlet in a local
 * Tomcat, which keeps a session per client.
 */
class RemoteApiProxyTest {

	@TempDir
	File dir;

	@Test
	void sessionCookieOfTheLoginGoesBackWithTheNextCall() throws Exception {
		// The service answers "token" to login and null to every other call, which is all the
		// skeleton needs.
		RemoteApi service = (RemoteApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { RemoteApi.class },
				(proxy, method, args) -> "login".equals(method.getName()) ? "token" : null);
		HessianSkeleton skeleton = new HessianSkeleton(service, RemoteApi.class);
		List<String> sent = new ArrayList<>();
		List<String> opened = new ArrayList<>();

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(dir.getPath());
		// Port 0 takes a free port; the port actually used is read from the connector after start.
		tomcat.setPort(0);
		Context context = tomcat.addContext("/cb", null);
		Tomcat.addServlet(context, "remote-api", new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
				// For each call, this records the session id the client sent (null without a
				// cookie) and the one the server uses.
				sent.add(request.getRequestedSessionId());
				opened.add(request.getSession(true).getId());
				try {
					skeleton.invoke(request.getInputStream(), response.getOutputStream());
				} catch (Exception ex) {
					throw new IOException(ex);
				}
			}
		});
		context.addServletMappingDecoded("/remote-api", "remote-api");
		// getConnector() creates the default HTTP connector. Without it, Tomcat starts without
		// one.
		tomcat.getConnector();
		tomcat.start();
		try {
			RemoteApi api = RemoteApiFactory.getInstance().connect("http://localhost:" + tomcat.getConnector().getLocalPort() + "/cb/remote-api");
			String token = api.login("bond", "secret");
			api.findTrackerItemById(token, 1);
		} finally {
			// Stopping in finally keeps a failing call from leaving the server running.
			tomcat.stop();
			tomcat.destroy();
		}

		// The login sends no session. The next call must send back the session the login opened,
		// so the client keeps the cookie.
		assertEquals(Arrays.asList(null, opened.get(0)), sent);
	}
}
