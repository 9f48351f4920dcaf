package com.oblavel.codebeamer.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.TestSuite;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Base class of the tests: loads the test application context (the application's beans plus the
 * test beans), runs {@link #setUpBeforeClass()} before the first and {@link #tearDownAfterClass()}
 * after the last test method of a test class, and offers the assertions the tests share.
 */
public abstract class AbstractCodeBeamerTests extends AbstractJMockTestCase {

	/** The test beans are loaded after the application's, so they can override them. */
	private static final String[] CONFIG_LOCATIONS = new String[] {
		"classpath:applicationContext.xml",
		"classpath:testContext.xml" };

	/** Test methods still to run, per test class that has been set up. */
	private static final Map<Class<?>, Integer> testsLeft = new HashMap<Class<?>, Integer>();

	@Override
	protected String[] getConfigLocations() {
		return CONFIG_LOCATIONS;
	}

	@Override
	protected void onSetUp() throws Exception {
		// The context and injected beans are set up by super first, so setUpBeforeClass can use
		// them.
		super.onSetUp();
		boolean first;
		// The map is shared by all test classes, so reading and updating it is one locked step.
		synchronized (testsLeft) {
			first = !testsLeft.containsKey(getClass());
			if (first) {
				// The count is the test methods JUnit finds on the concrete class; if a runner
				// runs only some of them, the count never reaches 1 and tearDownAfterClass does
				// not run.
				testsLeft.put(getClass(), Integer.valueOf(new TestSuite(getClass()).countTestCases()));
			}
		}
		if (first) {
			// Runs outside the lock; if it throws, the class is already counted, so it is not
			// tried again for the next test method.
			setUpBeforeClass();
		}
	}

	@Override
	protected void onTearDown() throws Exception {
		// super tears down first, so tearDownAfterClass runs last, with the test's own tear-down
		// done.
		super.onTearDown();
		boolean last;
		synchronized (testsLeft) {
			Integer left = testsLeft.get(getClass());
			// left is null for a class never set up here; then nothing is counted or torn down.
			last = left != null && left.intValue() <= 1;
			if (last) {
				testsLeft.remove(getClass());
			} else if (left != null) {
				testsLeft.put(getClass(), Integer.valueOf(left.intValue() - 1));
			}
		}
		if (last) {
			tearDownAfterClass();
		}
	}

	/** Runs once before the first test method of the test class. */
	protected void setUpBeforeClass() throws Exception {
	}

	/** Runs once after the last test method of the test class. */
	protected void tearDownAfterClass() throws Exception {
	}

	protected static void assertContains(String text, String part) {
		assertContains(null, text, part);
	}

	protected static void assertContains(String message, String text, String part) {
		// A null text fails the assertion instead of throwing a NullPointerException.
		assertTrue((message != null ? message + ": " : "") + "<" + text + "> does not contain <" + part + ">",
				text != null && text.contains(part));
	}

	protected static void assertEqualCollections(Object[] expected, Collection<?> actual) {
		assertEqualCollections(Arrays.asList(expected), actual);
	}

	/**
	 * Asserts that both collections hold the same elements, as many times each, in any order.
	 */
	protected static void assertEqualCollections(Collection<?> expected, Collection<?> actual) {
		// Sizes are checked first, so it is enough that each actual element uses up one expected
		// count: expected [a, a, b] against actual [a, b, b] fails at the second b, whose count is
		// already 0.
		assertNotNull("collection is null", actual);
		assertEquals("size of " + actual + " differs from " + expected, expected.size(), actual.size());
		Map<Object, Integer> counts = new HashMap<Object, Integer>();
		for (Object o : expected) {
			Integer n = counts.get(o);
			counts.put(o, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
		}
		for (Object o : actual) {
			Integer n = counts.get(o);
			// Elements are matched by equals and hashCode; an unknown element fails here before
			// the count is read below.
			assertTrue("unexpected element " + o + " in " + actual + ", expected " + expected, n != null && n.intValue() > 0);
			counts.put(o, Integer.valueOf(n.intValue() - 1));
		}
	}

	/**
	 * Asserts that both collections hold the same elements in any order: both are sorted by the
	 * comparator, and elements are equal when it compares them as 0.
	 */
	protected static <T> void assertEqualCollections(Collection<? extends T> expected, Collection<? extends T> actual, Comparator<? super T> comparator) {
		assertNotNull("collection is null", actual);
		assertEquals("size of " + actual + " differs from " + expected, expected.size(), actual.size());
		// Copies, so the callers' collections are not reordered; the comparator must give a total
		// order for the sorted lists to line up.
		List<T> sortedExpected = new ArrayList<T>(expected);
		List<T> sortedActual = new ArrayList<T>(actual);
		Collections.sort(sortedExpected, comparator);
		Collections.sort(sortedActual, comparator);
		assertEqualIterators(sortedExpected.iterator(), sortedActual.iterator(), comparator);
	}

	protected static void assertEqualIterators(Iterator<?> expected, Iterator<?> actual) {
		assertEqualIterators(expected, actual, null);
	}

	/**
	 * Asserts that both iterators give equal elements in the same order; with a comparator, elements
	 * are equal when it compares them as 0.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected static void assertEqualIterators(Iterator<?> expected, Iterator<?> actual, Comparator comparator) {
		int i = 0;
		while (expected.hasNext()) {
			assertTrue("fewer elements than expected: " + i, actual.hasNext());
			Object e = expected.next();
			Object a = actual.next();
			if (comparator != null) {
				assertTrue("element " + i + ": expected <" + e + "> but was <" + a + ">", comparator.compare(e, a) == 0);
			} else {
				assertEquals("element " + i, e, a);
			}
			i++;
		}
		// The actual iterator must be used up too, so a longer actual fails.
		assertFalse("more elements than expected: " + i, actual.hasNext());
	}

	public void assertEqualMaps(Map<?, ?> expected, Map<?, ?> actual) {
		assertNotNull("map is null", actual);
		// Equal sizes and every expected key present mean both maps have the same keys;
		// containsKey tells a missing key from one mapped to null.
		assertEquals("size of " + actual + " differs from " + expected, expected.size(), actual.size());
		for (Map.Entry<?, ?> entry : expected.entrySet()) {
			assertTrue("missing key " + entry.getKey(), actual.containsKey(entry.getKey()));
			assertEquals("value of " + entry.getKey(), entry.getValue(), actual.get(entry.getKey()));
		}
	}

	/**
	 * Asserts that the readable properties of both beans are equal, except the named ones.
	 */
	protected static void assertBeanEquals(Object expected, Object actual, String... ignoredProperties) {
		assertNotNull("bean is null", actual);
		Map<?, ?> expectedProperties;
		Map<?, ?> actualProperties;
		try {
			expectedProperties = PropertyUtils.describe(expected);
			actualProperties = PropertyUtils.describe(actual);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("Can not read the properties of " + expected, ex);
		}
		// Names that are not properties are ignored.
		for (String ignored : ignoredProperties) {
			expectedProperties.remove(ignored);
			actualProperties.remove(ignored);
		}
		assertEquals(expectedProperties, actualProperties);
	}

	protected static void assertStreamsEqual(byte[] expected, InputStream actual) {
		try {
			// The inner finally closes the stream even when the contents differ; an IOException
			// from reading or closing becomes unchecked.
			try {
				// Reads the whole stream into memory before comparing.
				assertTrue("stream content differs", Arrays.equals(expected, IOUtils.toByteArray(actual)));
			} finally {
				actual.close();
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}

	protected static void assertValidPdf(byte[] pdf) {
		// A PDF that loads but has no pages fails as well; the document is always closed.
		try (PDDocument document = PDDocument.load(pdf)) {
			assertTrue("the PDF has no pages", document.getNumberOfPages() > 0);
		} catch (IOException ex) {
			throw new UncheckedIOException("not a valid PDF", ex);
		}
	}

	protected static String extractTextFromPdf(byte[] pdf) {
		try (PDDocument document = PDDocument.load(pdf)) {
			// The text of all pages, in one string.
			return new PDFTextStripper().getText(document);
		} catch (IOException ex) {
			throw new UncheckedIOException("not a valid PDF", ex);
		}
	}
}
