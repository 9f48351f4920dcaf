package com.oblavel.codebeamer.controller.testmanagement;

import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestSet;
import com.oblavel.codebeamer.manager.testmanagement.parameters.DefaultParameterResolutionScopes;
import com.oblavel.codebeamer.manager.testmanagement.parameters.ICompositeParametersResolver;
import com.oblavel.codebeamer.manager.testmanagement.parameters.IParameterResolver;
import com.oblavel.codebeamer.manager.testmanagement.parameters.OwnTestParametersResolver;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParameters;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParametersManager;
import com.oblavel.codebeamer.manager.testmanagement.parameters.TestParametersResolver;
import com.oblavel.codebeamer.manager.testmanagement.parameters.storage.IParameterStorage;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Store everything in this class what you want to show up on the Test Parameters
 * Overview jsp page. Works for both TestCase and TestSet.
 * 
 * Testset:
 * - Own Parameters: Parameters associated with the testset itself.
 * - Inherited Parameters: Parameters inherited from elsewhere.
 * - Used Parameters: Parameters of all testcases (or of child TestSets)
 * - Parameters defined in testcases: Parameters defined on the testcases (or child testsets)
 * 
 * Testcase:
 * - Own Parameters: Parameters associated with the testcase.
 * - Inherited Parameters: Parameters associated with the testcase's parents.
 * - Used Parameters: the parameters used by the testcase.
 * - Parameters defined in testcases: N/A empty.
 */
public class TestParametersOverviewModel {
	/** These are the parameters that this Test or TestSet uses,ACROSS ALL TESTCASES!!! */
	private Map<String, List<TrackerItemDto>> usedParameters = new TreeMap<String, List<TrackerItemDto>>();

	private TestParameters ownParameters = null;

	private TestParameters inheritedParameters = null;
	
	private Map<String, List<TrackerItemDto>> parametersDefinedInTestCases = new TreeMap<String, List<TrackerItemDto>>();

	@Autowired
	private transient ICompositeParametersResolver parametersResolver;

	@Autowired
	private transient TrackerItemManager trackerItemManager;

	@Autowired
	private transient TestParametersManager testParametersManager;

	@Autowired
	private transient ApplicationContext ctx;
	
	private boolean singleTestCase = true;

	private String ownParametersDescriptionAsWiki = null;

	private TrackerItemDto item;

	public String getOwnParametersDescriptionAsWiki() {
		return ownParametersDescriptionAsWiki;
	}

	/**
	 * This constructor is for testcases.
	 * 
	 * @param testCase
	 */
	public TestParametersOverviewModel(TestCase testCase, UserDto user, List<TrackerItemDto> parentsToRoot, ApplicationContext ctx) {
		// A null test case leaves the model unwired with empty defaults; nothing is resolved.
		if (testCase == null) {
			return;
		}
		
		// Must run before any resolving, because the resolver and managers used below are injected
		// here.
		ControllerUtils.autoWire(this, ctx);
		
		this.usedParameters = TestSet.collectUsedParameters(Lists.newArrayList(testCase), ctx);

		// let's resolve parameters that belong to the testcase issue itself
		resolveOwnParameters(user, testCase.getIssue());

		// and those that get inherited from the parents
		DefaultParameterResolutionScopes inherited = new DefaultParameterResolutionScopes<TrackerItemDto>(testCase,
				(TrackerItemDto) null, parentsToRoot, null, ctx);
		// Resolution for a test case stops as soon as all its test parameters are found, whereas
		// the test-set and own-parameter resolutions pass alwaysFalse and so never stop early.
		setInheritedParameters(resolveParameters(user, inherited.getSubParameterResolvers(),
				new TestParametersResolver.CompleteWhenAllTestParametersFound(testCase)));
	}

	/**
	 * This constructor is for testsets.
	 * 
	 * @param testSet
	 */
	public TestParametersOverviewModel(TestSet testSet, UserDto user, ApplicationContext ctx) {
		// Set before the null check so even an empty test set model reports itself as not a single
		// test case.
		singleTestCase = false;
		if (testSet == null) {
			return;
		}
		
		ControllerUtils.autoWire(this, ctx);
		
		this.usedParameters = testSet.getUsedParameterNames();
		
		// resolve parameters that belong to the testset issue itself
		resolveOwnParameters(user, testSet.getIssue());
		
		DefaultParameterResolutionScopes inherited = new DefaultParameterResolutionScopes<TrackerItemDto>(null,
				testSet.getIssue(), null, null, ctx);
		setInheritedParameters(resolveParameters(user, inherited.getSubParameterResolvers(),
				Predicates.alwaysFalse()));
		
		computeParametersDefinedOnTestCases(testSet, user);

	}

	private void setInheritedParameters(TestParameters resolvedParameters) {
		if (resolvedParameters != null) {
			if (ownParameters != null) {
				List<String> ownParamNames = ownParameters.getParameterNames();

				// sanitize the resolvedParameters by making it exclude all parameter names which we already have
				resolvedParameters = resolvedParameters.keepOnlyParameters(Predicates.not(Predicates
						.in(ownParamNames)));
			}
			
			inheritedParameters = resolvedParameters;
		}
	}
	
	public TrackerItemDto getItem() {
		return item;
	}

	/**
	 * Note: only one subresolver is given, the OwnTestParametersResolver, so only
	 * the parameters owned by the issue itself are found.
	 * @param user
	 * @param issue
	 */
	private void resolveOwnParameters(UserDto user, TrackerItemDto issue) {
		item = issue;
		// Own parameters must be resolved before inherited ones, since setInheritedParameters
		// filters by ownParameters.
		ownParameters = resolveParameters(user, Arrays.asList(new OwnTestParametersResolver<TrackerItemDto>(issue, ctx))
				.iterator(), Predicates.alwaysFalse());

		// The wiki description is only fetched when the item actually owns parameters; otherwise
		// it stays null.
		if (ownParameters != null && !ownParameters.isEmpty()) {
			Pair<TestParameters, IParameterStorage> paramsWithStorage = testParametersManager
					.findOwnTestParametersWithStorage(user, issue);
			if (paramsWithStorage != null && paramsWithStorage.getRight() != null) {
				IParameterStorage storage = paramsWithStorage.getRight();
				ownParametersDescriptionAsWiki = storage.describeTestParametersAsWiki(user, issue);
			}
		}
	}
	
	private void computeParametersDefinedOnTestCases(TestSet testSet, UserDto user) {
		List<TrackerItemDto> tests = testSet.getTestCases();
		// Test cases are reloaded by id so their parent items are available for the
		// parents-to-root lookup below.
		tests = trackerItemManager.findById(user, PersistenceUtils.grabIds(tests));
		TrackerItemParentsLoader parentsToRootLoader = new TrackerItemParentsLoader();
		parentsToRootLoader.loadParentsToRoot(user, tests);
		
		//
		// 1: build a model for each testcase, using its parents
		//
		Map<TrackerItemDto, TestParametersOverviewModel> modelsForTestCases = new HashMap<TrackerItemDto, TestParametersOverviewModel>();
		for (TrackerItemDto testCaseIssue : tests) {
			TestCase testCase = new TestCase(testCaseIssue, user, ctx);
			List<TrackerItemDto> parentsToRoot = parentsToRootLoader.getParentsToRoot(user, testCaseIssue);
			// Each test case gets its own nested model so its own and inherited parameters can be
			// checked per parameter in step 2.
			TestParametersOverviewModel testCaseModel = new TestParametersOverviewModel(testCase, user, parentsToRoot, ctx);
		
			modelsForTestCases.put(testCaseIssue, testCaseModel);
		}
		
		//
		// 2: collect parameters defined on testcases
		//
		for (Map.Entry<String, List<TrackerItemDto>> entry : usedParameters.entrySet()) {
			String param = entry.getKey();
			List<TrackerItemDto> definedOnTestCase = new ArrayList<TrackerItemDto>();
			// Every used parameter gets an entry, possibly an empty list, so lookups for used
			// names never return null.
			parametersDefinedInTestCases.put (param, definedOnTestCase);
			
			List<TrackerItemDto> testCasesWithParam = entry.getValue();
			if (CollectionUtils.isEmpty(testCasesWithParam)) {
				// no tests in the set
				continue;
			}
			
			for (TrackerItemDto testCaseIssue : testCasesWithParam) {
				TestParametersOverviewModel testCaseModel = modelsForTestCases.get(testCaseIssue);
				// Test cases listed as users but not among this set's test cases are skipped.
				if (testCaseModel == null) {
					continue;
				}
				// Both getters create empty TestParameters when null, so a test case without own
				// or inherited parameters is simply not counted rather than failing.
				if (testCaseModel.getOwnParameters().getParameterNames().contains(param)
						|| testCaseModel.getInheritedParameters().getParameterNames().contains(param)) {
					definedOnTestCase.add(testCaseIssue);
				}
			}
		}
		
	}
	
	class TrackerItemParentsLoader extends ParentsToRootLoader<TrackerItemDto> {

		@Override
		protected TrackerItemDto getParent(TrackerItemDto it) {
			return it != null ? it.getParentItem() : null;
		}

		@Override
		protected Collection<TrackerItemDto> load(UserDto user, Collection<TrackerItemDto> items) {
			return trackerItemManager.findById(user, items);
		}
	}
	
	public enum ParameterValueStatus {
		// The value of the parameters is missing.
		missing,
		// The parameter has a value provided by this test set.
		own,
		// The parameter has a value inherited from anywhere else.
		inherited,
		// The value of the parameter will be missing on some TestCases.
		missingOnSomeTestCases,
		// The parameter has a value defined on all the test cases belonging to this TestSet
		definedOnAllTestCases
	}

	/**
	 * Returns where the value of the given parameter comes from, or whether it is missing.
	 * @param parameterName
	 * @return the status of the parameter's value
	 */
	public ParameterValueStatus getValueStatus(String parameterName) {
		// Order matters: own wins over inherited, which wins over test-case definitions, so a
		// parameter defined in several places reports its nearest source.
		if (ownParameters != null && ownParameters.getParameterNames().contains(parameterName)) {
			return ParameterValueStatus.own;
		}
		if (inheritedParameters != null && inheritedParameters.getParameterNames().contains(parameterName)) {
			return ParameterValueStatus.inherited;
		}
		
		List<TrackerItemDto> definedIn = parametersDefinedInTestCases.get(parameterName);
		if (!CollectionUtils.isEmpty(definedIn)) {
			List<TrackerItemDto> usedBy = usedParameters.get(parameterName);
			// List equality is order-sensitive: definedIn is built by walking usedBy in order, so
			// it equals usedBy only when every test case using the parameter also defines it, e.g.
			// used by [A, B], defined on [A, B] gives definedOnAllTestCases, defined on [A] gives
			// missingOnSomeTestCases.
			if (definedIn.equals(usedBy)) {
				return ParameterValueStatus.definedOnAllTestCases;
			}
			
			return ParameterValueStatus.missingOnSomeTestCases;
		}
			
		return ParameterValueStatus.missing;
	}

	public Map<String, List<TrackerItemDto>> getParametersDefinedInTestCases() {
		return parametersDefinedInTestCases;
	}

	private TestParameters resolveParameters(UserDto user, Iterator<? extends IParameterResolver<?>> subresolvers,
			Predicate<TestParameters> isParametersComplete) {
		
		final TestParameters params = parametersResolver.resolveTestParameters(user, null, subresolvers,
				isParametersComplete);
		return params;
	}

	public Set<String> getUsedParameters() {
		return usedParameters.keySet();
	}
	
	public Map<String, List<TrackerItemDto>> getParameterUsage() {
		return usedParameters;
	}

	public TestParameters getOwnParameters() {
		if (ownParameters == null) {
			ownParameters = new TestParameters();
		}

		return ownParameters;
	}

	public boolean isNothingInhertied() {
		// True when both are null or equal; note both start null, so a model that resolved nothing
		// also counts as nothing inherited.
		return Objects.equal(ownParameters, inheritedParameters);
	}

	public TestParameters getInheritedParameters() {
		if (inheritedParameters == null) {
			inheritedParameters = new TestParameters();
		}

		return inheritedParameters;
	}

	/**
	 * @return false if the model is built from a testset that may contain multiple
	 *         testcases. this is needed for the parameter overview to render
	 *         nicely the parameter merges in testsets that hold multiple
	 *         testcases
	 */
	public boolean isSingleTestCase() {
		return singleTestCase;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
