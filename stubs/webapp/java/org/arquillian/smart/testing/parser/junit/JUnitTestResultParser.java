/*
 * Stand-in for org.arquillian.smart.testing.parser.junit.JUnitTestResultParser of the Arquillian Smart Testing
 * module "junit-test-result-parser", which Maven Central does not serve (only its "core" with the SPI).
 * It reads the test cases of a JUnit XML report (surefire format) as TestResults.
 */
package org.arquillian.smart.testing.parser.junit;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.arquillian.smart.testing.spi.TestResult;
import org.arquillian.smart.testing.spi.TestResultParser;

public class JUnitTestResultParser implements TestResultParser {

	@Override
	public Set<TestResult> parse(InputStream junitInputStream) {
		Set<TestResult> results = new LinkedHashSet<TestResult>();
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader reader = factory.createXMLStreamReader(junitInputStream);
			TestResult current = null;
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					String name = reader.getLocalName();
					if ("testcase".equals(name)) {
						String time = reader.getAttributeValue(null, "time");
						current = new TestResult(reader.getAttributeValue(null, "classname"), reader.getAttributeValue(null, "name"),
								time != null ? Float.valueOf(time) : null, TestResult.Result.PASSED);
					} else if (current != null && "failure".equals(name)) {
						current.setResult(TestResult.Result.FAILURE);
					} else if (current != null && "rerunFailure".equals(name)) {
						current.setResult(TestResult.Result.RE_RUN_FAILURE);
					} else if (current != null && "error".equals(name)) {
						current.setResult(TestResult.Result.ERROR);
					} else if (current != null && "skipped".equals(name)) {
						current.setResult(TestResult.Result.SKIPPED);
					}
				} else if (event == XMLStreamConstants.END_ELEMENT && "testcase".equals(reader.getLocalName()) && current != null) {
					results.add(current);
					current = null;
				}
			}
			reader.close();
		} catch (XMLStreamException e) {
			throw new IllegalStateException("Error parsing JUnit Test Result", e);
		}
		return results;
	}

	@Override
	public String type() {
		return "junit";
	}
}
