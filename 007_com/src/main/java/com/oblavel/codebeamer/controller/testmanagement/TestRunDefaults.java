package com.oblavel.codebeamer.controller.testmanagement;

import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.testmanagement.AbstractTestSet;
import com.oblavel.codebeamer.manager.testmanagement.RunOnlyAcceptedTestCasesField;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

/**
 * Helper class for generating the defaults for new TestRuns or TestSetRuns
 */
public class TestRunDefaults {
	
	/** The runOnlyAcceptedTestCases setting; if null, the tracker's default value is used */
	public Boolean runOnlyAcceptedTestCases = null;
	
	private SimpleMessageResolver resolver;

	private ApplicationContext applicationContext;

	public TestRunDefaults(SimpleMessageResolver resolver, ApplicationContext applicationContext) {
		this.resolver = resolver;
		this.applicationContext = applicationContext;
	}

	public TestRunDefaults setup(TestRun testSetRun, UserDto user, List<TrackerItemDto> testSetOrTestCases) {
		AbstractTestSet smartTestSet = AbstractTestSet.createTestSet(testSetOrTestCases, user, applicationContext);
		return setup(testSetRun, user, smartTestSet);
	}

	/**
	 * Generates the default settings where applicable.
	 * 
	 * @param testSetRun
	 * @param user
	 * @param smartTestSet the test set or the test cases to run
	 */
	public TestRunDefaults setup(TestRun testSetRun, UserDto user, AbstractTestSet smartTestSet) {
		testSetRun.setSequential(smartTestSet.isSequential());

		List<TrackerItemDto> items = smartTestSet.getTestCasesOrSets();

		// A virtual set holding exactly one item means one test case run directly, which always
		// overrides any caller-supplied setting.
		if (smartTestSet.isVirtual() && items != null && items.size() == 1) {
			// a single TestCase run directly: don't restrict the run to accepted TestCases
			runOnlyAcceptedTestCases = false;
		}

		TrackerDto testRunTracker = testSetRun.getDelegate().getTracker();
		// Only fills the value when neither the caller nor the single-test-case rule set it.
		if (runOnlyAcceptedTestCases == null) {
			// set it to the default setting of the field configured in the tracker
			runOnlyAcceptedTestCases = new RunOnlyAcceptedTestCasesField(user, testRunTracker, applicationContext)
					.getTrackerDefaultValue();
		}
		
		// The run's current name serves as the prefix; if blank, a default prefix message is used
		// instead.
		String name = generateTestSetRunDefaultName(user, smartTestSet, items, testSetRun.getDelegate().getName(), false);
		testSetRun.getDelegate().setName(name);
		
		// Applies to one test set as well as one test case; the description is copied only when
		// the source has one.
		if (items != null && items.size() == 1) {
			// copy the description of the single source item to the Test Run
			TrackerItemDto sourceItem = items.get(0);

			if (sourceItem.getDescription() != null) {
				testSetRun.getDelegate().setDescription(sourceItem.getDescription());
				testSetRun.getDelegate().setDescriptionFormat(sourceItem.getDescriptionFormat());
			}
		}

		return this;
	}

	public String generateTestSetRunDefaultName(UserDto user, AbstractTestSet smartTestSet, List<TrackerItemDto> testCasesOrSets,
			String prefix, boolean isCreateTestRunForEachTestCase) {
		String name = null;
		String defaultPrefixCode = "";
		if (smartTestSet.isVirtual()) {
			defaultPrefixCode = "tracker.type.Testcase.create.test.run.quick.default.prefix";
			String date = user.getDateFormat().format(new Date());
			// Assumes testCasesOrSets is non-null for virtual sets; the single-item name includes
			// the case name and the current date in the user's format.
			if (testCasesOrSets.size() == 1) {
				name = resolver.getMessage("tracker.type.Testcase.create.test.run.single", testCasesOrSets.get(0)
						.getName(), date);
			} else {
				if (isCreateTestRunForEachTestCase) {
					name = resolver.getMessage("tracker.type.Testcase.create.test.run.multiple.separate",
							testCasesOrSets.size());
				} else {
					name = resolver.getMessage("tracker.type.Testcase.create.test.run.multiple", testCasesOrSets.size(),
							date);
				}
			}
		} else {
			defaultPrefixCode = "tracker.type.Testcase.create.test.run.name.default.prefix";
			// derives name from the test set
			TrackerItemDto testSet = smartTestSet.getTestSetIssue();
			name = resolver.getMessage("tracker.type.Testcase.create.test.run.name", testSet.getName());
		}
		
		if (StringUtils.isBlank(prefix)) {
			prefix = resolver.getMessage(defaultPrefixCode);
		}
		
		name = addPrefix(prefix, name);
		return name;
	}

	private String addPrefix(String prefix, String name) {
		if (prefix == null) {
			prefix="";
		}
		if (name == null) {
			name="";
		}
		prefix = prefix.trim();
		name = name.trim();
		
		// Avoids doubling text: prefix "Run X" with name "X" returns "Run X", and name "Run X"
		// with prefix "Run" returns "Run X"; otherwise both are joined with one space, and an
		// empty prefix and name yields the empty string.
		if (prefix.endsWith(name)) {
			return prefix;
		}
		
		if (name.startsWith(prefix)) {
			return name;
		}

		return prefix + " " + name;
	}

}
