package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * Where the results of an uploaded test report (e.g. xUnit) go: the test run and test case trackers, the release, the test configuration, the build and the default package prefix of the test cases.
 */
public class TestResultContextDto implements BaseDto {

	/**
	 * All ids are boxed, so a target that is not set stays null rather than 0.
	 */
	private Integer testRunTrackerId;
	private Integer testCaseTrackerId;
	private Integer testCaseId;
	private Integer releaseId;
	private Integer testConfigurationId;
	/**
	 * build and buildIdentifier are two separate strings; neither is derived from the other here.
	 */
	private String build;
	private String buildIdentifier;
	/**
	 * Null until set; this class applies no default prefix of its own.
	 */
	private String defaultPackagePrefix;

	public TestResultContextDto() {
	}

	public Integer getTestRunTrackerId() {
		return testRunTrackerId;
	}

	public void setTestRunTrackerId(Integer testRunTrackerId) {
		this.testRunTrackerId = testRunTrackerId;
	}

	public Integer getTestCaseTrackerId() {
		return testCaseTrackerId;
	}

	public void setTestCaseTrackerId(Integer testCaseTrackerId) {
		this.testCaseTrackerId = testCaseTrackerId;
	}

	public Integer getTestCaseId() {
		return testCaseId;
	}

	public void setTestCaseId(Integer testCaseId) {
		this.testCaseId = testCaseId;
	}

	public Integer getReleaseId() {
		return releaseId;
	}

	public void setReleaseId(Integer releaseId) {
		this.releaseId = releaseId;
	}

	public Integer getTestConfigurationId() {
		return testConfigurationId;
	}

	public void setTestConfigurationId(Integer testConfigurationId) {
		this.testConfigurationId = testConfigurationId;
	}

	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}

	public String getBuildIdentifier() {
		return buildIdentifier;
	}

	public void setBuildIdentifier(String buildIdentifier) {
		this.buildIdentifier = buildIdentifier;
	}

	public String getDefaultPackagePrefix() {
		return defaultPackagePrefix;
	}

	public void setDefaultPackagePrefix(String defaultPackagePrefix) {
		this.defaultPackagePrefix = defaultPackagePrefix;
	}
}
