/*
 * Tests an error-handling servlet filter. When the downstream chain throws, the filter must answer
 * 500, redirect to /errorHandler.spr and put into the session a context holding the throwable, the
 * log events written during the request, and formatted copies of the request attributes and
 * parameters; when nothing is thrown, no context is found. TestFilterChain plays the downstream
 * chain: it logs one message, sets a random attribute and parameter, optionally sleeps, and then
 * throws the given throwable wrapped in a RuntimeException. Further tests run two failing requests
 * in parallel, cause a failure on the error page itself, repeat requests twenty times to check
 * that memory is released, and check the value formatter and the context constructor.
 */
package com.oblavel.codebeamer.controller.admin.test;

import com.oblavel.codebeamer.controller.admin.ErrorHandlerFilter;
import com.oblavel.codebeamer.controller.admin.ErrorHandlerFilterContext;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Tests for the error handler filter
 */
public class ErrorHandlerFilterTests extends AbstractCodeBeamerTests {

	private static final Logger logger = Logger.getLogger(ErrorHandlerFilterTests.class);
	
	/**
	 * Replaced with fresh mocks and a fresh filter in onSetUp before each test.
	 */
	private MockHttpServletRequest request;
	private MockHttpServletResponse response;
	private ErrorHandlerFilter filter;
	
	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		request = new MockHttpServletRequest();
		response = new MockHttpServletResponse();
		filter = new ErrorHandlerFilter();
	}

	/**
	 * TestFilterChain class. 
	 *   - simulates that the request processing failed with an exception
	 *   - also makes log messages, alters request attributes and request parameters 
	 *     to make sure that all information is captured by the error-handler-filter
	 */
	class TestFilterChain extends MockFilterChain {
		/**
		 * The random number and thread name make each chain's message unique, so a context that
		 * captured another thread's message fails assertLogMessages.
		 */
		private String logmsg;
		private Throwable throwableToThrow;
		private boolean wait;
		private Logger testLogger = Logger.getLogger(TestCase.class);
		public final Level LOG_LEVEL = Level.INFO;

		private Map<String, String[]> testRequestParams = new HashMap<String, String[]>();
		private Map<String, Object> testRequestAttributes = new HashMap<String, Object>();

		public TestFilterChain(Throwable throwableToThrow, boolean wait) {
			this.throwableToThrow = throwableToThrow;
			this.wait = wait;
			this.logmsg = "Test log message" + Math.random() + " - thread:" + Thread.currentThread().getName();

			final String msg = "Changing root logger's log level from " + Logger.getRootLogger().getLevel() + " to " + LOG_LEVEL;
			logger.info(msg);
			// The root logger is set to INFO so the chain's INFO message passes the level check
			// and reaches the filter's capture.
			Logger.getRootLogger().setLevel(LOG_LEVEL);

			// doFilter is called later, these variables will be collected
			testRequestParams.put("testKey", new String[] { "testValue" + Math.random(), "testValue" + Math.random() });
			testRequestAttributes.put("testAttr", "testAttribute" + Math.random());
		}

		public void setLogmsg(String logmsg) {
			this.logmsg = logmsg;
		}

		public void doFilter(ServletRequest _request, ServletResponse _response) {
			// catch log entry as well
			testLogger.log(LOG_LEVEL, logmsg);

			// set attributes and request params
			for (Map.Entry<String, Object> attribute : testRequestAttributes.entrySet()) {
				_request.setAttribute(attribute.getKey(), attribute.getValue());
			}

			// Cast to the mock type because ServletRequest offers no parameter setter, so this
			// chain only works with a MockHttpServletRequest.
			for (Map.Entry<String, String[]> param : testRequestParams.entrySet()) {
				((MockHttpServletRequest)_request).setParameter(param.getKey(), param.getValue());
			}

			waitABit();

			// simulate an exception thrown by the processing of request
			if (throwableToThrow != null) {
				// Wrapping makes the given throwable the cause, which is why the assertions
				// compare against getThrowable().getCause().
				throw new RuntimeException(this.throwableToThrow);
			}
		}

		private void waitABit() {
			if (wait) {
				try {
					// Sleeps 100 to 109 ms so that requests in parallel threads overlap.
					Thread.sleep(100 + (int)(Math.random() * 10));
				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
				}
			}
		}

		/**
		 * @param errorHandlerContext captured error-handler context to assert
		 * 
		 * assert that the TestFilterChain's log message is found in captured errorHandlerContext
		 */
		public void assertLogMessages(ErrorHandlerFilterContext errorHandlerContext) {
			assertNotNull(errorHandlerContext);
			// Exactly one event is expected: the one message logged in doFilter.
			assertEquals(1, errorHandlerContext.getLoggingEvents().size());
			assertEquals(this.logmsg, errorHandlerContext.getLoggingEvents().get(0).getMessage());
			assertEquals(LOG_LEVEL, errorHandlerContext.getLoggingEvents().get(0).getLevel());
		}

		public Map<String, String[]> getTestRequestParams() {
			return testRequestParams;
		}

		public Map<String, Object> getTestRequestAttributes() {
			return testRequestAttributes;
		}
	}

	/**
	 * Test ErrorHandlerFilter when everything works as expected
	 */
	public void testErrorHandlerFilterWhenOK() throws ServletException, IOException {
		// test for correct behavior when no exception is thrown
		filter.doFilter(request, response, new TestFilterChain(null, false));
		assertsWhenNoException();
	}

	private void assertsWhenNoException() {
		// No context may be left in the session after a request that completed without an
		// exception.
		ErrorHandlerFilterContext errCtx = ErrorHandlerFilter.getLastError(request.getSession());
		assertNull("Error-handler context must have gone", errCtx);
		assertEquals("Response status must be OK", 200, response.getStatus());
	}

	/**
	 * Test the error handler filter when an exception happened.
	 */
	public void testErrorHandlerFilterWithException() throws ServletException, IOException {
		testErrorHandlerFilterWithException(request, response, false);
	}

	private void testErrorHandlerFilterWithException(HttpServletRequest _request, MockHttpServletResponse _response, boolean wait) throws ServletException, IOException {
		Exception exception = new Exception("Testing exception " + Math.random());
		TestFilterChain testFilterChain = new TestFilterChain(exception, wait);
		filter.doFilter(_request, _response, testFilterChain);
		assertsWhenExceptionHappened(_request, _response, exception, testFilterChain);
	}

	private void assertsWhenExceptionHappened(HttpServletRequest _request, MockHttpServletResponse _response, Exception exception, TestFilterChain testFilterChain) {
		ErrorHandlerFilterContext errCtx = ErrorHandlerFilter.getLastError(_request.getSession());
		assertEquals("Response status must be ERROR", 500, _response.getStatus());
		assertNotNull("Error-handler context must be there", errCtx);
		assertEquals("/errorHandler.spr", _response.getRedirectedUrl());
		// The stored throwable's cause must be the test's own exception, one level down because of
		// the chain's RuntimeException wrapper.
		assertEquals("Correct exception must be caught", exception, errCtx.getThrowable().getCause());
		testFilterChain.assertLogMessages(errCtx);

		// Assert that the captured values are correct
		// 1. Request attributes
		assertCapturedAttributeOrParam(errCtx.getRequestAttributes(), testFilterChain.getTestRequestAttributes());

		// 2. Request params
		assertCapturedAttributeOrParam(errCtx.getRequestParameters(), new HashMap<String, Object>(testFilterChain.getTestRequestParams()));
	}

	/**
	 * Expected values are run through the same format method the context uses, so the check is
	 * that every key is captured and its text matches. Parameters are passed in as a copied Map of
	 * Object values to fit this signature.
	 */
	private void assertCapturedAttributeOrParam(Map<String, String> capturedValues, Map<String, Object> testValues) {
		for (Map.Entry<String, Object> testValue : testValues.entrySet()) {
			String key = testValue.getKey();
			String expectedFormattedValue = ErrorHandlerFilterContext.format(testValue.getValue());
			assertTrue("Key must be captured:" + key, capturedValues.containsKey(key));
			String capturedValue = capturedValues.get(key);
			assertEquals("Captured value must be correct", capturedValue, expectedFormattedValue);
		}
	}

	/**
	 * Written by either worker thread when its run fails; only one failure is kept if both fail.
	 */
	private Throwable caughtException = null;

	/**
	 * Test the error-handler filter working in a multithreaded way
	 */
	public void testErrorHandlerFilterMultiThreaded() throws InterruptedException {
		// Each thread uses its own request and response but shares the one filter, so its captured
		// data must not mix with the other's.
		final Runnable runnable = new Runnable() {
			public void run() {
				MockHttpServletRequest _request = new MockHttpServletRequest();
				MockHttpServletResponse _response = new MockHttpServletResponse();
				try {
					testErrorHandlerFilterWithException(_request, _response, true);
				} catch (Throwable th) {
					caughtException = th;
				}
			}
		};

		Thread first = new Thread(runnable);
		first.setName("first-thread");
		Thread second = new Thread(runnable);
		second.setName("second-thread");

		// run 2 threads
		first.start();
		second.start();

		first.join();
		second.join();

		// An AssertionError is rethrown so it is reported as a test failure; any other throwable
		// is printed and turned into a failure.
		if (caughtException != null) {
			if (caughtException instanceof AssertionError) {
				throw (AssertionError) caughtException;
			} else {
				caughtException.printStackTrace();
				fail("Exception in multi-threaded test:" + caughtException.getMessage());
			}
		}
	}

	/**
	 * Test the error-handler's behavior when an error happened inside the error page (loop)
	 */
	public void testWhenErrorInsideTheErrorPage() {
		// With the request aimed at the error page, the filter must let the failure propagate
		// instead of redirecting again; the test's exception is found two causes deep, under the
		// chain's RuntimeException.
		request.setRequestURI("/errorHandler.spr");
		Exception exception = new Exception("Testing exception " + Math.random());
		TestFilterChain testFilterChain = new TestFilterChain(exception, false);
		try {
			filter.doFilter(request, response, testFilterChain);
			fail("An exception must be thrown");
		} catch (Throwable th) {
			Throwable cause = th.getCause().getCause();
			assertNotNull(cause);
			assertEquals("The causing exception must be ours", exception, cause);
		}
	}

	/**
	 * Five collection requests with 100 ms pauses give the collector time before memory is
	 * measured.
	 */
	private void gc() {
		for (int i = 0; i < 5; i++) {
			System.gc();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Carries a large byte array so a retained exception shows up in the memory check.
	 */
	class ExceptionWithByteArray extends Exception {
		byte[] bytearr;

		public ExceptionWithByteArray(String msg, byte[] bytearr) {
			super(msg);
			this.bytearr = bytearr;
		}
	}

	private long getUsedMemory() {
		// Heap in use is the total heap minus its free part.
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

	}
	/**
	 * Test whether memory used by the {@link ErrorHandlerFilter} is returned after each run
	 */
	public void testMemoryUsage() throws ServletException, IOException {
		gc();

		long startMemory = getUsedMemory();

		int cycles = 20;
		final int BIG = 1000000;
		// Keys of a WeakHashMap disappear once their objects are collected, so an empty map at the
		// end means every large object was freed.
		WeakHashMap allocatedObjects = new WeakHashMap();
		HttpSession session = request.getSession();

		long maxMemory = 0;
		for (int i = 0; i < cycles; i++) {
			response = new MockHttpServletResponse();
			// Clearing the previous cycle's context lets a cycle without an exception find none.
			ErrorHandlerFilter.removeLastError(session);

			Exception exception = null;

			// Let's have random cycles: first go with no exception, then
			// with an one, etc.
			if (Math.random() > 0.5) {
				exception = new ExceptionWithByteArray("Testing exception in cycle:" + i, TestObjectFactory.createBigData(BIG));
				allocatedObjects.put(exception, null);
			}

			byte[] bigbuf = TestObjectFactory.createBigData(BIG);
			allocatedObjects.put(bigbuf, null);
			request.setAttribute("bigbuf", bigbuf);

			TestFilterChain testFilterChain = new TestFilterChain(exception, false);
			filter.doFilter(request, response, testFilterChain);

			if (exception == null) {
				assertsWhenNoException();
			} else {
				assertsWhenExceptionHappened(request, response, exception, testFilterChain);

				// There must a reference (clone) in the error-handler-context
				Object capturedBigBuf = ErrorHandlerFilter.getLastError(session).getRequestAttributes().get("bigbuf");
				assertNotNull("big buffer is captured in the ErrorHandlerFilterContext", capturedBigBuf);
				// The captured attribute must be a different object from the request's buffer.
				assertNotSame(capturedBigBuf, bigbuf); // copy, not a reference
			}

			maxMemory = Math.max(maxMemory, getUsedMemory());
		}

		// Removing the last context and clearing the attribute drops the test's own references
		// before the final measurement.
		ErrorHandlerFilter.removeLastError(session);
		request.setAttribute("bigbuf", null);

		gc();

		long deltaMemory = getUsedMemory() - startMemory;
		long maxAllocatedMemory = maxMemory - startMemory;
		logger.info("Maximum memory used during test run:" + (maxAllocatedMemory / 1024) + "k, after gc():" + (deltaMemory / 1024) + "k");

		if (!allocatedObjects.isEmpty()) {
			Set keys = allocatedObjects.keySet();
			for (Object key : keys) {
				logger.info("Memory is not freed:" + key);
			}
			fail("All allocated object must be freed up");
		}

		// Remaining growth must stay under BIG, 1,000,000 bytes.
		assertTrue("All memory must be freed up:" + deltaMemory, deltaMemory < BIG);
	}

	/**
	 * Tests the formatter method: format an object to a string.
	 */
	public void testFormatter() {
		// A null value must still produce text containing "null".
		String str = ErrorHandlerFilterContext.format(null);
		assertNotNull(str);
		assertContains(str, "null");

		// test with a string
		assertEquals("alma", ErrorHandlerFilterContext.format("alma"));

		// test with  int[]{42,33}
		int[] intarr = new int[]{42,33};
		str = ErrorHandlerFilterContext.format(intarr);
		logger.debug("str:" + str);
		assertNotNull(str);
		assertContains(str, "42");
		assertContains(str, "33");

		// with string[]{"alma", "korte"}
		String[] strarr = new String[]{"alma","korte"};
		str = ErrorHandlerFilterContext.format(strarr);
		logger.debug("str:" + str);
		assertNotNull(str);
		// A String array is formatted as braces around quoted, comma-separated elements, with no
		// spaces.
		assertEquals("{\"alma\",\"korte\"}", str);

		// with some-array{"level1", new string[]{"1.1", "1.2}, "egyeb"}
		Object[] nestedarr = new Object[]{"level1", new String[]{"1.1", "1.2"}, "egyeb"};
		str = ErrorHandlerFilterContext.format(nestedarr);
		logger.debug("str:" + str);
		assertNotNull(str);
		assertContains(str, "level1");
		assertContains(str, "1.1");
		assertContains(str, "1.2");
		assertContains(str, "egyeb");

		// with some bean
		UserDto objWithToString = new UserDto();
		objWithToString.setId(42);
		objWithToString.setName("nobody");
		objWithToString.setPassword("titok!");
		str = ErrorHandlerFilterContext.format(objWithToString);
		logger.debug("str:" + str);
		assertNotNull(str);
		assertContains(str, objWithToString.toString());
		// The formatted bean must contain its toString text but not the password value.
		assertTrue("Password field must be excluded, but:" + str, str.indexOf("titok!") == -1);
	}
	
	/**
	 * Tests basic functionality of the error handler context
	 *  - setting properties
	 */
	public void testErrorHandlerFilterContextProperties() {
		// A parameter with a null value is added, and no attributes are set, so the context
		// captures zero attributes.
		request.addParameter("xy", (String)null);
		ErrorHandlerFilterContext efc = new ErrorHandlerFilterContext(request, new RuntimeException("hello"), null);
		assertEquals(0, efc.getRequestAttributes().keySet().size());
		assertTrue(efc.getStackTrace().length() > 0);
		// Without a throwable, the stack trace text is empty, and no logging events are captured.
		efc = new ErrorHandlerFilterContext(request, null, null);
		assertEquals(0, efc.getStackTrace().length());
		assertEquals(0, efc.getLoggingEvents().size());
	}
}
