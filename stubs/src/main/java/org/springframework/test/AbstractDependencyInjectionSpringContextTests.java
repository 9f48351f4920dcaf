/*
 * Stand-in for org.springframework.test.AbstractDependencyInjectionSpringContextTests of Spring
 * Framework 2.5 (the JUnit 3 base class removed in Spring 4), with the members the project's test
 * classes use. setUp loads the application context from getConfigLocations() (kept in a cache
 * shared by all tests with the same locations until setDirty() is called), injects the test's
 * dependencies from it (protected fields named after beans if populateProtectedVariables is set,
 * then the setters by the autowire mode) and calls onSetUp; tearDown calls onTearDown.
 */
package org.springframework.test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

public abstract class AbstractDependencyInjectionSpringContextTests extends TestCase {

	public static final int AUTOWIRE_NO = 0;

	public static final int AUTOWIRE_BY_NAME = AutowireCapableBeanFactory.AUTOWIRE_BY_NAME;

	public static final int AUTOWIRE_BY_TYPE = AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE;

	private static final Map<String, ConfigurableApplicationContext> contextCache = new HashMap<String, ConfigurableApplicationContext>();

	/** The application context of this test, set up by setUp. */
	protected ConfigurableApplicationContext applicationContext;

	private int autowireMode = AUTOWIRE_BY_TYPE;

	private boolean populateProtectedVariables = false;

	public AbstractDependencyInjectionSpringContextTests() {
	}

	public AbstractDependencyInjectionSpringContextTests(String name) {
		super(name);
	}

	public final void setAutowireMode(int autowireMode) {
		this.autowireMode = autowireMode;
	}

	public final int getAutowireMode() {
		return autowireMode;
	}

	public final void setPopulateProtectedVariables(boolean populateFields) {
		this.populateProtectedVariables = populateFields;
	}

	public final boolean isPopulateProtectedVariables() {
		return populateProtectedVariables;
	}

	/** The locations the application context is loaded from; subclasses name them. */
	protected String[] getConfigLocations() {
		return new String[0];
	}

	/** Marks the context of this test as changed: the next setUp loads it again. */
	protected void setDirty() {
		String key = contextKey();
		synchronized (contextCache) {
			ConfigurableApplicationContext context = contextCache.remove(key);
			if (context != null) {
				context.close();
			}
		}
	}

	public final ConfigurableApplicationContext getApplicationContext() {
		if (applicationContext == null) {
			String key = contextKey();
			synchronized (contextCache) {
				applicationContext = contextCache.get(key);
				if (applicationContext == null) {
					applicationContext = createApplicationContext(getConfigLocations());
					contextCache.put(key, applicationContext);
				}
			}
		}
		return applicationContext;
	}

	protected ConfigurableApplicationContext createApplicationContext(String[] locations) {
		GenericApplicationContext context = new GenericApplicationContext();
		new XmlBeanDefinitionReader(context).loadBeanDefinitions(locations);
		context.refresh();
		return context;
	}

	@Override
	protected final void setUp() throws Exception {
		applicationContext = null;
		getApplicationContext();
		injectDependencies();
		onSetUp();
	}

	@Override
	protected final void tearDown() throws Exception {
		onTearDown();
	}

	protected void injectDependencies() throws Exception {
		if (populateProtectedVariables) {
			for (Class<?> type = getClass(); type != null && type != TestCase.class; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (Modifier.isProtected(field.getModifiers()) && !Modifier.isStatic(field.getModifiers())
							&& applicationContext.containsBean(field.getName())) {
						field.setAccessible(true);
						field.set(this, applicationContext.getBean(field.getName()));
					}
				}
			}
		}
		if (autowireMode != AUTOWIRE_NO) {
			// Dependency checking is always off here, unlike Spring 2.5's class, which by default
			// failed when a settable bean property found no match.
			applicationContext.getBeanFactory().autowireBeanProperties(this, autowireMode, false);
		}
	}

	/** Runs after the context is loaded and the dependencies are injected. */
	protected void onSetUp() throws Exception {
	}

	/** Runs at tear down. */
	protected void onTearDown() throws Exception {
	}

	private String contextKey() {
		return Arrays.toString(getConfigLocations());
	}
}
