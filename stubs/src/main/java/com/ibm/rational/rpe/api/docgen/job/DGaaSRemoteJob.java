/*
 * Stand-in for the document generation engine's client API (com.ibm.rational.rpe), which no registry
 * serves: a plain stand-in that lets manager/rpe and controller/support/rpe run. Written from those
 * callers only; it generates no documents and reaches no document generation service.
 */
package com.ibm.rational.rpe.api.docgen.job;

import com.ibm.rational.rpe.api.docgen.IRemoteJobHandler;
import com.ibm.rational.rpe.api.docspec.RPEResult;
import com.ibm.rational.rpe.common.utils.Credential;
import com.ibm.rational.rpe.common.utils.RPEException;

import java.util.List;

/** A job of the remote document generation service; that service cannot be reached from this build. */
public class DGaaSRemoteJob implements IRemoteJobHandler {
	private final String serviceUrl;
	private final Credential credential;
	private String jobId;
	private String jobUrl;
	private String secret;

	public DGaaSRemoteJob(String serviceUrl, Credential credential) {
		this.serviceUrl = serviceUrl;
		this.credential = credential;
	}

	public void createJob(String documentSpecification, int priority) throws RPEException {
		throw unavailable();
	}

	public String getJobStatus(String url, String secret, Credential credential) throws RPEException {
		throw unavailable();
	}

	public List<RPEResult> getJobResults() throws RPEException {
		throw unavailable();
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getJobUrl() {
		return jobUrl;
	}

	public String getSecret() {
		return secret;
	}

	private RPEException unavailable() {
		return new RPEException("The document generation service at " + serviceUrl + " is not available in this build");
	}
}
