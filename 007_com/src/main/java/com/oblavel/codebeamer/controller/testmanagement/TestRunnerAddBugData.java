/*
 * Carries what the add-bug form needs from a test run: the test case, an upload conversation id
 * and an optional function that prefills the new bug. The constructor clones the caller's upload
 * conversation, so the form works on its own copy of the uploaded files. applyBugTemplate applies
 * the function to an item when one is set. The setter returns this so calls can be chained.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.google.common.base.Function;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.IOException;
import java.io.Serializable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class TestRunnerAddBugData implements Serializable {

	private static final Logger logger = Logger.getLogger(TestRunnerAddBugData.class);

	private Function<TrackerItemDto, TrackerItemDto> prepareBugFunction = null;

	public TrackerItemDto testCase;

	public String uploadConversationId = null;

	public TestRunnerAddBugData(TrackerItemDto testCase, String uploadConversationId, UserDto user) throws IOException {
		super();
		this.testCase = testCase;

		UploadStorage uploadStorage = UploadStorage.getInstance();
		// The stored id is the clone's id, not the one passed in.
		this.uploadConversationId = uploadStorage.cloneConversation(user, uploadConversationId, null);
	}

	public TestRunnerAddBugData setPrepareBugFunction(Function<TrackerItemDto, TrackerItemDto> prepareBug) {
		this.prepareBugFunction = prepareBug;
		return this;
	}

	public Function<TrackerItemDto, TrackerItemDto> getPrepareBugFunction() {
		return prepareBugFunction;
	}

	/**
	 * Without a function the item comes back unchanged; otherwise the function's result is
	 * returned, which may be a different object than the one given.
	 */
	public TrackerItemDto applyBugTemplate(TrackerItemDto item) {
		TrackerItemDto prepared = item;

		if (getPrepareBugFunction() != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Applying changes <" + getPrepareBugFunction() + "> on " + item);
			}

			prepared = getPrepareBugFunction().apply(item);

			if (logger.isDebugEnabled()) {
				logger.debug("Changes applied:" + prepared);
			}
		}

		return prepared;
	}

	/**
	 * @return the testCase
	 */
	public TrackerItemDto getTestCase() {
		return testCase;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
