package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Objects;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * A structure with information about a TestCase within a TestRun.
 * This is also a cursor pointing to the given TestCase at a given TestRun.
 */
public class Cursor {
	protected Integer testCaseId;
	private Integer testCaseVersion = null;
	/**
	 * Test case index inside the test run.
	 */
	protected Integer testCaseIndex = 0;
	
	private String parametersHash;
	
	/**
	 * Default constructor.
	 */
	public Cursor() {
		super();
	}
	
	public Cursor(Cursor cursor) {
		copyFrom(cursor);
	}
	
	public Cursor(Integer testCaseId, Integer testCaseIndex) {
		super();
		this.testCaseId = testCaseId;
		this.testCaseIndex = testCaseIndex;
	}

	protected Cursor(TrackerItemDto testCaseIssue, Integer testCaseIndex) {
		// A null issue gives a cursor with a null id and a null version.
		this(testCaseIssue == null ? null : testCaseIssue.getId(), testCaseIndex);
		if (testCaseIssue != null) {
			this.testCaseVersion = testCaseIssue.getVersion();
		}
	}
	
	public Integer getTestCaseIndex() {
		return testCaseIndex;
	}

	public Cursor setTestCaseId(Integer testCaseId) {
		this.testCaseId = testCaseId;
		return this;
	}

	public Cursor setTestCaseIndex(Integer testCaseIndex) {
		this.testCaseIndex = testCaseIndex;
		return this;
	}
	
	public Integer getTestCaseId() {
		return testCaseId;
	}
	
	/**
	 * Duplicated TestCases in a test run
	 * might have the same {@link IssueDto}. To be able to differentiate it, this method returns
	 * an unique hash-string for the defined parameters.
	 * 
	 * @see TestStep#getParametersHash()
	 * @return
	 */
	public final String getParametersHash() {
		return parametersHash;
	}
	
	/**
	 * We need a kind of placeholder to be able to identify the single {@link ITrackerItem} within a {@link ITestRun}.
	 * A simple {@link IssueDto} is not enough as duplicates are allowed and the same {@link IssueDto} might be present
	 * multiple times in on {@link ITestRun}. 
	 * @param parametersHash
	 * @return
	 */
	public final Cursor setParametersHash(String parametersHash) {
		this.parametersHash = parametersHash;
		return this;
	}

	/**
	 * Get's the version of this TestCase when the TestRun was created.
	 * @return may be null if the cursor is not initialized properly
	 */
	public Integer getTestCaseVersion() {
		return testCaseVersion;
	}
	
	/**
	 * Sets the version of this TestCase when the TestRun was created.
	 * @return
	 */
	public Cursor setTestCaseVersion(Integer testCaseVersion) {
		this.testCaseVersion = testCaseVersion;
		return this;
	}
	
	 
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	/**
	 * A null source leaves this cursor unchanged.
	 */
	public void copyFrom(Cursor cursor) {
		if (cursor != null) {
			cursor.copyTo(this);
		}
	}

	/**
	 * Copies all four fields, so any field added later must also be copied here.
	 */
	public void copyTo(Cursor cursor) {
		if (cursor != null) {
			cursor.testCaseId = this.testCaseId;
			cursor.testCaseVersion = this.testCaseVersion; 
			cursor.testCaseIndex = this.testCaseIndex;
			cursor.parametersHash = this.parametersHash;
		}
	}

	/**
	 * Because a null version matches any version, this equality is not transitive. hashCode uses
	 * only testCaseId, which keeps it consistent with this relaxed match.
	 */
	@Override
	public boolean equals(Object obj) {
		// A missing version on either side matches any version
		if (!(obj instanceof Cursor)) { return false; }
		Cursor b = (Cursor)obj;
		return Objects.equal(testCaseId, b.testCaseId)
				&& (testCaseVersion == null || b.testCaseVersion == null || Objects.equal(testCaseVersion, b.testCaseVersion))
				&& Objects.equal(testCaseIndex, b.testCaseIndex)
				&& Objects.equal(parametersHash, b.parametersHash);
	}
	
	@Override
	public int hashCode() {
		// Cursors that differ only in index, version or hash share a bucket. Equality then depends
		// on equals.
		return Objects.hashCode(this.testCaseId);
	}
	
}
