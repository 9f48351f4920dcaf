/*
 * Stand-in for the document generation engine's client API (com.ibm.rational.rpe), which no registry
 * serves: a plain stand-in that lets manager/rpe and controller/support/rpe run. Written from those
 * callers only; it generates no documents and reaches no document generation service.
 */
package com.ibm.rational.rpe.api.docgen;

import com.ibm.rational.rpe.api.docgen.job.DGaaSRemoteJob;
import com.ibm.rational.rpe.common.utils.ConnectionArguments;
import com.ibm.rational.rpe.common.utils.Credential;

public class RemoteJobFactory {

	public static IRemoteJobHandler getRemoteJobHandler(String serviceUrl, Credential credential, ConnectionArguments arguments) {
		return new DGaaSRemoteJob(serviceUrl, credential);
	}
}
