/*
 * Keeps an ordered list of parameter storages and queries them for callers. One method filters the
 * storages by availability for a request, user and test case. Another walks the list in order and
 * returns the first non-null parameters together with the storage that supplied them. A Throwable
 * from a storage is logged as a warning and that storage is skipped, so one failing storage
 * doesn't stop the rest.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.oblavel.codebeamer.manager.testmanagement.parameters.storage.IParameterStorage;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Business-logic for test-parameters.
 * 
 */
public class TestParametersManager {

	private static final Logger logger = Logger.getLogger(TestParametersManager.class);

	/**
	 * Order matters: lookups take the answer from the first storage that returns parameters.
	 */
	private List<IParameterStorage> parameterStorages = new ArrayList<IParameterStorage>();

	public List<IParameterStorage> getParameterStorages() {
		return parameterStorages;
	}

	/**
	 * Keeps the given list itself rather than a copy.
	 */
	public void setParameterStorages(List<IParameterStorage> parameterStorages) {
		this.parameterStorages = parameterStorages;
		logger.info("Using storages: <" + parameterStorages + ">");
	}

	/** @return the storages which are available for this request, user and test-case.
	 */
	public List<IParameterStorage> getAvailableParameterStorages(HttpServletRequest request, UserDto user, TrackerItemDto testCase) {
		List<IParameterStorage> result = new ArrayList<IParameterStorage>();
		for (IParameterStorage storage : parameterStorages) {
			try {
				if (storage.isAvailable(request, user, testCase)) {
					result.add(storage);
				}
			} catch (Throwable th) {
				logger.warn("Failed to use storage <" + storage + ">", th);
			}
		}
		return result;
	}

	/** @return the test-parameters of this user for this test-case or test-set, from the first storage which has any.
	 */
	public TestParameters getOwnTestParameters(UserDto user, TrackerItemDto testCaseOrTestSetIssue) {
		Pair<TestParameters, IParameterStorage> found = findOwnTestParametersWithStorage(user, testCaseOrTestSetIssue);
		// Null when no storage returned parameters.
		return found == null ? null : found.getLeft();
	}

	public Pair<TestParameters, IParameterStorage> findOwnTestParametersWithStorage(UserDto user, TrackerItemDto testCaseOrTestSetIssue) {
		for (IParameterStorage storage : parameterStorages) {
			try {
				TestParameters params = storage.getTestParameters(user, testCaseOrTestSetIssue);
				// A null answer means this storage has nothing, and the next one is tried.
				if (params == null) {
					continue;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Found test-parameters using <" + storage + "> on <" + testCaseOrTestSetIssue + ">:" + params);
				}
				return Pair.of(params, storage);
			} catch (Throwable th) {
				logger.warn("Failed to get parameters using <" + storage + ">", th);
			}
		}
		// Reached when every storage returned null or failed.
		return null;
	}



}
