package com.oblavel.codebeamer.test;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.jmock.Expectations;
import org.jmock.Mockery;
import org.jmock.api.MockObjectNamingScheme;
import org.jmock.lib.CamelCaseNamingScheme;
import org.jmock.lib.legacy.ClassImposteriser;
import org.springframework.test.AbstractDependencyInjectionSpringContextTests;

@SuppressWarnings("unchecked")
public abstract class AbstractJMockTestCase extends AbstractDependencyInjectionSpringContextTests {

	/**
	 * Created at construction so the mockery exists before onSetUp runs; onSetUp only recreates it
	 * when a subclass has nulled the field.
	 */
	protected Mockery _mockery = createMockery();

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		if (_mockery == null) {
			_mockery = createMockery();
		}
	}

	@Override
	protected void onTearDown() throws Exception {
		super.onTearDown();
	}

	/**
	 * Appends the creating method and line to each default mock name, so two mocks of the same
	 * type made in different places get distinct names.
	 */
	private static final class UniqueStackTraceMethodNamingScheme implements MockObjectNamingScheme {
		private MockObjectNamingScheme delegate;

		public UniqueStackTraceMethodNamingScheme() {
			this(new CamelCaseNamingScheme());
		}

		public UniqueStackTraceMethodNamingScheme(MockObjectNamingScheme delegate) {
			this.delegate = delegate;
		}

		public String defaultNameFor(Class<?> typeToMock) {
			final String name = this.delegate.defaultNameFor(typeToMock);
			final StackTraceElement st = findCallerStackTraceElement();
			// With no accepted frame the plain delegate name is used, e.g. "userDao" becomes
			// "userDao(testSave:42)" when a caller frame is found.
			final String nameFromStackTrace = st == null ? "" : "(" + st.getMethodName() + ":" + st.getLineNumber() + ")";
			return name + nameFromStackTrace;
		}

		protected StackTraceElement findCallerStackTraceElement() {
			// The first frames belong to this naming scheme and to jMock itself; the loop skips
			// them and takes the first frame outside both.
			StackTraceElement[] stElements = new Exception().getStackTrace();
			StackTraceElement callerStackTraceElem = null;
			for (StackTraceElement ste : stElements) {
				if (acceptStackTrace(ste)) {
					callerStackTraceElem = ste;
					break;
				}
			}
			return callerStackTraceElem;
		}

		/**
		 * check is this stack trace element accepted as the creator of the mock object.
		 * @param element the stack trace element
		 * @return true if it can be accepted.
		 */
		protected boolean acceptStackTrace(StackTraceElement element) {
			// my class is not accepted
			final String StringMyClass = this.getClass().getName();
			// Compared by exact class name, so frames of a subclass of this scheme would still be
			// accepted.
			if (element.getClassName().equals(StringMyClass)) {
				return false;
			}
			// the jmock class itself cannot be accepted
			if (element.getClassName().startsWith("org.jmock")) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Matcher that accepts any argument and keeps the last one it saw, so a test can read back
	 * what was passed to a mock.
	 */
	public static class ObjectCatcherConstraint<T> extends BaseMatcher<T> {
		private T param;
		private String name;

		public ObjectCatcherConstraint() {

		}

		public ObjectCatcherConstraint(String name) {
			this.name = name;
		}

		public T getParam() {
			return this.param;
		}

		public void setParam(T o) {
			this.param = o;
		}

		public boolean matches(Object item) {
			// Overwritten on every match attempt, so after several calls getParam returns only the
			// most recent argument.
			this.param = (T) item;
			return true;
		}

		public void describeTo(Description description) {
			description.appendText("Anything(ObjectCatcher" + (this.name == null ? "" : this.name) + ")");
		}
	}

	/**
	 * creates a dummy object which ignores all of its actions.
	 * @param <T> the type to mock
	 * @param clazz the class to mock
	 * @return the dummy object
	 */
	public <T> T createDummyObject(Class<T> clazz) {
		// The mock is registered on the current mockery, so verify() also checks expectations set
		// around dummy objects.
		final T mock = _mockery.mock(clazz);
		_mockery.checking(new Expectations() {
			{
				ignoring(mock);
			}
		});
		return mock;
	}

	public void verify() {
		this._mockery.assertIsSatisfied();
	}

	/**
	 * creates a mocksource with default naming scheme deriven from camel case.
	 * @return the mock source
	 */
	public static Mockery createMockery() {
		final Mockery mockery = new Mockery();
		// ClassImposteriser lets concrete classes be mocked, not only interfaces.
		mockery.setImposteriser(ClassImposteriser.INSTANCE);
		mockery.setNamingScheme(new UniqueStackTraceMethodNamingScheme());
		return mockery;
	}
}
