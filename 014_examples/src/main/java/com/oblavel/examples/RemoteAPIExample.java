/*
 * Connects to a remote API, logs in, loads two tracker items by ID (a test set run and a test
 * case), and creates a test case run result linking them with a wiki-formatted description.
 */
package com.oblavel.examples;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.remoting.RemoteApi;
import com.oblavel.codebeamer.remoting.RemoteApiFactory;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

/**
 * This example creates a TestCaseRunResult
 */
public class RemoteAPIExample {

	public static void main(String[] args) throws MalformedURLException, IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException, ParseException {
		Integer testSetRunId = 1875;
		Integer testCaseId = 1848;

		// A -DserviceUrl system property overrides this default endpoint.
		String serviceUrl = System.getProperty("serviceUrl", "http://203.0.113.10:8080/cb/remote-api");
		String userName = "demo-user";
		String password = "<password>";
		
		RemoteApi api = RemoteApiFactory.getInstance().connect(serviceUrl);
		// The returned session ID is passed to each later call.
		String newSessionId = api.login(userName, password);
		
		TrackerItemDto testsetrun = api.findTrackerItemById(newSessionId, testSetRunId);
	
		TrackerItemDto testcase = api.findTrackerItemById(newSessionId, testCaseId);
		
		// The final argument names the markup of the description text.
		api.createTestCaseRunResult(newSessionId, testsetrun, testcase, false, "Description of test case run result, it can contain wiki", "wiki");
	}

}
