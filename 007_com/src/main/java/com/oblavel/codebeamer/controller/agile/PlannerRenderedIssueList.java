package com.oblavel.codebeamer.controller.agile;

/**
 * Holds one version's name, link, id and its already rendered issue table HTML.
 */
public class PlannerRenderedIssueList {
	private String versionName;
	private String versionNameUrl;
	private String issueListHtml;
	private Integer versionId;

	/**
	 * Creates the rendered issue list of a version.
	 * @param versionName
	 * @param versionNameUrl
	 * @param versionId
	 * @param issueListHtml
	 */
	public PlannerRenderedIssueList(String versionName, String versionNameUrl, Integer versionId, String issueListHtml) {
		// Only the name and issue list HTML appear in toString; the url and id do not.
		super();
		this.versionName = versionName;
		this.versionNameUrl = versionNameUrl;
		this.versionId = versionId;
		this.issueListHtml = issueListHtml;
	}

	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getVersionNameUrl() {
		return versionNameUrl;
	}
	public void setVersionNameUrl(String versionNameUrl) {
		this.versionNameUrl = versionNameUrl;
	}

	/**
	 * @return the versionId
	 */
	public final Integer getVersionId() {
		return versionId;
	}

	/**
	 * @param versionId the versionId to set
	 */
	public final void setVersionId(Integer versionId) {
		this.versionId = versionId;
	}

	/**
	 * @return the issueListHtml
	 */
	public String getIssueListHtml() {
		return issueListHtml;
	}

	/**
	 * @param issueListHtml the issueListHtml to set
	 */
	public void setIssueListHtml(String issueListHtml) {
		this.issueListHtml = issueListHtml;
	}

	@Override
	public String toString() {
		// 40 is just the builder's initial capacity; it grows as needed for long HTML.
		return new StringBuilder(40)
			.append("PlannerRenderedIssueList")
                        .append("{versionName='").append(versionName).append('\'')
                        .append(", issueListHtml='").append(issueListHtml).append('\'')
                        .append('}')
                        .toString();
	}
}
