package com.oblavel.codebeamer.manager.testmanagement;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class to parse and serialize a reference to a step on another item.
 *
 */
public class TestStepReference {
	private static final Logger logger = Logger.getLogger(TestStepReference.class);

	/** The id of the referred TestCase. */
	private Integer testCaseId;

	/**
	 * The id of the referred TestStep. Normally a hash but can be anything. The
	 * id on the wiki is without #TestStep. a TestCase contains tests as:
	 * [#TestStep_f5bd0c811bc2087a51c439814ac33be0]
	 */
	private String testStepId = null;

	/**
	 * Can be null. If set it is the referred TrackerItem.
	 */
	@JsonIgnore
	private transient TrackerItemDto referencedItem;

	/**
	 * Every new or parsed reference starts Unresolved and stays so until an item is set or a
	 * status is given.
	 */
	@JsonIgnore
	private transient ResolveStatus resolveStatus = ResolveStatus.Unresolved;

	/**
	 * Only Resolved is not an error; Unresolved counts as an error as well.
	 */
	public static enum ResolveStatus {
		Unresolved(true),
		Resolved(false),
		FailedBecauseMissingReferencedTestCase(true),
		FailedBecauseMissingReferencedTestStep(true),
		FailedBecauseNoPermissionToReferenced(true),
		FailedOther(true);

		/** Whether this status counts as an error. */
		private boolean error = false;

		private ResolveStatus(boolean error) {
			this.error = error;
		}

		/**
		 * @return the error
		 */
		public boolean isError() {
			return error;
		}

	};

	/** The type in the wiki markup to denote a TestStep. */
	private static final String TESTSTEP_INTERWIKI_TYPE = "ITEM";

	private static final String TESTSTEP_ANCHOR_PREFIX = "#TestStep_";

	public TestStepReference() {
	}

	public TestStepReference(Integer testCaseId, String testStepId) {
		super();
		this.testCaseId = testCaseId;
		this.testStepId = testStepId;
	}

	/**
	 * @return the testCaseId
	 */
	public Integer getTestCaseId() {
		return testCaseId;
	}

	/**
	 * @return the testStepId
	 */
	public String getTestStepId() {
		return testStepId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TestStepReference)) {
			return false;
		}
		TestStepReference other = (TestStepReference) obj;
		return Objects.equals(testCaseId, other.testCaseId)
				&& Objects.equals(testStepId, other.testStepId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(testCaseId, testStepId);
	}

	@Override
	public String toString() {
		return "TestStepRefrence[" + testCaseId + "," + testStepId + "]";
	}

	@JsonIgnore
	public String getAsString() {
		// Example: case 42 and step abc give "[ITEM:42#TestStep_abc]". A null case id is written
		// as "null", which parse reads back as a reference with a null case id.
		return "[" + TESTSTEP_INTERWIKI_TYPE + ":" + testCaseId + TESTSTEP_ANCHOR_PREFIX
				+ testStepId + "]";
	}

	/**
	 * Both groups are lazy so the first "#TestStep_" and the first "]" end them; a step id cannot
	 * hold "]".
	 */
	private static Pattern PARSE_REGEXP = Pattern.compile(Pattern.quote("["
			+ TESTSTEP_INTERWIKI_TYPE + ":") + "(.+?)" + Pattern.quote(TESTSTEP_ANCHOR_PREFIX)
			+ "(.+?)" + Pattern.quote("]"));

	public static TestStepReference parse(String asString) {
		if (logger.isDebugEnabled()) {
			logger.debug("Parsing reference <" + asString + ">");
		}
		if (StringUtils.isBlank(asString)) {
			return null;
		}

		Matcher matcher = PARSE_REGEXP.matcher(asString);

		// Only the first match is used; any text around it is ignored.
		if (matcher.find()) {
			String testCaseId = matcher.group(1);
			String stepId = matcher.group(2);

			Integer _testCaseId = null;
			try {
				// A non-number case id gives a reference with a null testCaseId instead of no
				// reference.
				_testCaseId = Integer.valueOf(testCaseId);
			} catch (Throwable e) {
				// ignore
			}

			TestStepReference ref = new TestStepReference(_testCaseId, stepId);
			if (logger.isDebugEnabled()) {
				logger.debug("Parse result:" + ref);
			}
			return ref;
		}
		return null;
	}

	@JsonIgnore
	public String getOpenURL() {
		TrackerItemDto item = new TrackerItemDto();
		item.setId(testCaseId);
		String url = item.getDetailsUrlLink();
		url += getAnchor(testStepId);
		return url;
	}

	@JsonIgnore
	public String getEditURL() {
		TrackerItemDto item = new TrackerItemDto();
		item.setId(testCaseId);
		String url = item.getUpdateUrlLink();
		url += getAnchor(testStepId);
		return url;
	}

	public static String getAnchor(String testStepId) {
		return TESTSTEP_ANCHOR_PREFIX + testStepId;
	}

	/**
	 * @param referencedItem
	 *            the referencedItem to set
	 */
	public TestStepReference setReferencedItem(TrackerItemDto referencedItem) {
		this.referencedItem = referencedItem;
		// Setting null does not reset the status, so an earlier Resolved stays.
		if (referencedItem != null) {
			resolveStatus = ResolveStatus.Resolved;
		}
		return this;
	}

	/**
	 * @return the referencedItem
	 */
	@JsonIgnore
	public TrackerItemDto getReferencedItem() {
		return referencedItem;
	}

	/**
	 * @return the referenceResolveStatus
	 */
	@JsonIgnore
	public ResolveStatus getResolveStatus() {
		return resolveStatus;
	}

	/**
	 * @param referenceResolveStatus
	 *            the referenceResolveStatus to set
	 * @return the reference for method chaining.
	 */
	public TestStepReference setResolveStatus(ResolveStatus referenceResolveStatus) {
		this.resolveStatus = referenceResolveStatus;
		return this;
	}

}
