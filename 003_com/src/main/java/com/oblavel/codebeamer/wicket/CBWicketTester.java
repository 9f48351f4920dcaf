package com.oblavel.codebeamer.wicket;

import com.oblavel.codebeamer.test.MockObjectFactory;

import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.wicket.protocol.http.MockServletContext;
import org.apache.wicket.util.tester.WicketTester;
import org.springframework.context.ApplicationContext;

/**
 * An instance of WicketTester that works together with the Spring environment
 *
 */
public abstract class CBWicketTester extends WicketTester {
	public CBWicketTester(ApplicationContext ctx) {
		super(new CBWicketApplication(ctx), MockObjectFactory.getResourceBasePath());
		
		CBWicketApplication app = (CBWicketApplication)getApplication();
		app.getMarkupSettings().setStripWicketTags(false);
		MockObjectFactory.registerMockSessionScope(ctx);
	}

	/** Overridden to bind the Spring ApplicationContext to the MockServletContext */
	@Override
	public ServletContext newServletContext(String contextPath)
	{
		MockServletContext servletContext = (MockServletContext) super.newServletContext(contextPath);
		
		// register the default mime-types
		for (Map.Entry<String, String> mimeEntry : MockObjectFactory.MIME_TYPES.entrySet()) {
			servletContext.addMimeType(mimeEntry.getKey(), mimeEntry.getValue());
		}

		MockObjectFactory.bindContextToServletContext(servletContext, getApplicationContext());
		return servletContext;
	}
	
	/** Returns the Spring context. Implemented by the sub-class */
	public abstract ApplicationContext getApplicationContext();

	/**
	 * Convenience factory for testers whose context is fixed at construction time.
	 */
	public static CBWicketTester create(final ApplicationContext ctx) {
		return new CBWicketTester(ctx) {
			@Override
			public ApplicationContext getApplicationContext() {
				return ctx;
			}
		};
	}
}
