/*
 * Starts an embedded Jetty server on port 8081 that serves the Jersey controller under
 * /cb-word-export. Before that, it builds the Spring context and keeps three of its beans in
 * static fields. The static getters return null until main has fetched the beans.
 */
package com.oblavel.codebeamer.export.msword.application;

import com.oblavel.codebeamer.export.msword.application.context.VelocityContextDi;
import com.oblavel.codebeamer.export.msword.application.controller.WordExportController;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class WordExportRestApp {

	private static DefaultExportService ASYNC_EXPORT_SERVICE;
	private static HttpComponentsClientHttpRequestFactory REQUEST_FACTORY;
	private static UploadExportDocumentService UPLOAD_EXPORT_DOCUMENT_SERVICE;

	public static DefaultExportService getAsyncExportService() {
		return ASYNC_EXPORT_SERVICE;
	}

	public static HttpComponentsClientHttpRequestFactory getRequestFactory() {
		return REQUEST_FACTORY;
	}

	public static UploadExportDocumentService getUploadExportDocumentService() {
		return UPLOAD_EXPORT_DOCUMENT_SERVICE;
	}

	public static void main(String[] args) throws Exception {
		// args[0]: the Velocity library folder (holding mergefields.vm), set before the context is built
		VelocityContextDi.setVelocityLibPath(args[0]);

		// Spring context
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext("com.oblavel.codebeamer.export.msword.application.context");
		// Jersey, not the Spring context, creates the controller class registered below. The
		// static getters give access to these beans without going through the context.
		ASYNC_EXPORT_SERVICE = ctx.getBean("asyncExportService", DefaultExportService.class);
		REQUEST_FACTORY = ctx.getBean("requestFactoryHttp", HttpComponentsClientHttpRequestFactory.class);
		UPLOAD_EXPORT_DOCUMENT_SERVICE = ctx.getBean("uploadExportDocumentService", UploadExportDocumentService.class);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/cb-word-export");

		// Requests reach the controller at /cb-word-export followed by the controller's own paths
		// on this port.
		Server jettyServer = new Server(8081);
		jettyServer.setHandler(context);

		ServletHolder jerseyServlet = context.addServlet(ServletContainer.class, "/*");
		// An init order of 0 loads the Jersey servlet when the server starts rather than on the
		// first request.
		jerseyServlet.setInitOrder(0);

		// Tells the Jersey Servlet which REST service/class to load.
		jerseyServlet.setInitParameter("jersey.config.server.provider.classnames", WordExportController.class.getCanonicalName());

		try {
			jettyServer.start();
			// join blocks the main thread until the server stops. The finally block then calls
			// destroy, even if start or join throws.
			jettyServer.join();
		} finally {
			jettyServer.destroy();
		}
	}
}
