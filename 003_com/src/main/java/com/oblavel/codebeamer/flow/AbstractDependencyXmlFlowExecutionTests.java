package com.oblavel.codebeamer.flow;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.webflow.test.MockFlowBuilderContext;
import org.springframework.webflow.test.execution.AbstractXmlFlowExecutionTests;

/**
 * Extends {@link AbstractXmlFlowExecutionTests} with the setdependency injection in the application and test context with the autowiring of the test instance.
 *
 */
public abstract class AbstractDependencyXmlFlowExecutionTests extends AbstractXmlFlowExecutionTests {
	/**
	 * Both files load into one context, so beans in the test file can override or add to
	 * application beans.
	 */
	private static final String[] DEFAULT_CONFIGLOCATIONS = new String[] {
		"classpath:applicationContext.xml",
		"classpath:testContext.xml" };

	/** The application context holding the beans. */
	protected ApplicationContext applicationContext;

	/** {@inheritDoc} */
	protected final void setUp() throws Exception {

		//(re)create context only if does not exist yet
		if (applicationContext == null) {
			// The context is kept in an instance field, so it is built again for each new test
			// instance and reused only within one.
			applicationContext = createApplicationContext();
		}
		
		// The "#" host and foreground sending make mail go through synchronously during flow
		// tests.
		Config.getMailServerConfig().setHost("#");
		Config.getMailServerConfig().setSendingEmailsInBackground(false);

		// onSetUp runs after the context exists and mail is configured, so subclasses can use
		// injected beans.
		onSetUp();
	}

	/**
	 * Can override to run custom setup behaviour after applicationContext is created.
	 * 
	 * @throws Exception an exception during setup
	 */
	protected void onSetUp() throws Exception {
	}

	/** {@inheritDoc} */
	protected final void tearDown() throws Exception {
		onTearDown();
	}

	/**
	 * Can override to run custom tear down behaviour.
	 * 
	 * @throws Exception an exception during tearDown
	 */
	protected void onTearDown() throws Exception {
	}

	/**
	 * Template method for creating the application context.
	 */
	protected ApplicationContext createApplicationContext() {
		GenericApplicationContext context = new GenericApplicationContext();
		new XmlBeanDefinitionReader(context).loadBeanDefinitions(DEFAULT_CONFIGLOCATIONS);
		context.refresh();
		// Autowiring this test from the new context fills its injected fields before onSetUp runs.
		ControllerUtils.autoWire(this, context);
		return context;
	}

	/**
	 * Creates and refreshes an application context from the given config locations.
	 * @param locations the bean definition locations
	 * @return the refreshed context
	 */
	protected ConfigurableApplicationContext createApplicationContext(String[] locations) {
		GenericApplicationContext context = new GenericApplicationContext();
		new XmlBeanDefinitionReader(context).loadBeanDefinitions(locations);
		context.refresh();
		// Unlike the no-argument version, this one does not autowire the test instance.
		return context;
	}

	/** Set applicationContext in the prepared bulder context (the builder services need it to reference flows and to lookup beans by id). */
	protected void configureFlowBuilderContext(MockFlowBuilderContext builderContext) {
		builderContext.getFlowBuilderServices().setApplicationContext(applicationContext);

		// The context must be set before the superclass call so flows built from it can find beans
		// by id.
		super.configureFlowBuilderContext(builderContext);
	}

	protected File getResourceFileToUpload(String fileName) throws IOException {
		assertTrue(StringUtils.isNotBlank(fileName));
		URL url = this.getClass().getResource(fileName);
		assertNotNull("Didn't find file to upload: " + fileName, url);
		InputStream stream = url.openStream();
		assertNotNull("Couldn't open file to upload: " + fileName + " URL: " + url, stream);

		// The resource is copied to a temporary file because uploads need a real file, not a
		// classpath URL; it is deleted when the JVM exits.
		File resFile = File.createTempFile("dump", null);
		resFile.deleteOnExit();
		// Common.copyStream is given a new output stream; this method does not close it or the
		// input.
		Common.copyStream(stream, new FileOutputStream(resFile));
		return resFile;
	}
}
