/*
 * Finds the parameter values for a test case by asking a sequence of sub-resolvers one at a time.
 * Each answer is merged into the result through the injected merge strategy until a completion
 * predicate holds. For a test case, the sub-resolvers come from DefaultParameterResolutionScopes,
 * followed by one resolver per declared default value, and the predicate holds once every
 * parameter name the test case uses is present. Each answer is first cut down to the used names
 * and, by default, stripped of empty rows and columns. Blank cells still left after resolution are
 * then filled with the declared defaults.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Resolves test-parameters by asking the sub-resolvers in order and merging their results,
 * until the parameters are complete.
 * 
 */
public class TestParametersResolver<T> implements ICompositeParametersResolver<T>, ITestParametersResolver<T> {
	private static final Logger logger = Logger.getLogger(TestParametersResolver.class);

	@Autowired
	protected TestParametersManager testParametersManager;

	@Autowired
	private ITestParameterMergeStrategy<T> mergeStrategy;
	@Autowired
	private ApplicationContext ctx;

	@Override
	public TestParameters<T> resolveTestParametersForTestCase(UserDto user, TestRun testSetRun, final TestCase testCase, final List<TrackerItemDto> containerTestSets) {
		// Passes the given list through an anonymous scope whose getContainerTestSets returns it.
		return resolveTestParametersForTestCase(user, testSetRun, testCase, new LazyParameterResolutionScopes(){
			@Override
			public List<TrackerItemDto> getContainerTestSets() {
				return containerTestSets;
			}
		});
	}

	private TestParameters<T> resolveTestParametersForTestCase(UserDto user, TestRun testSetRun, final TestCase testCase, IParameterResolutionScopes containerTestSets) {
		// Returns null when there is no test case or when it has no issue.
		if (testCase == null || testCase.getIssue() == null) {
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Resolving test-parameters for <" + testCase + ">");
		}

		ParametersScanner.ReferencedVariables referencedVariables = testCase.getUsedParameterNames();

		if (logger.isDebugEnabled()) {
			logger.info("Test parameters used in test-case:" + referencedVariables);
		}

		DefaultParameterResolutionScopes<T> scopes = new DefaultParameterResolutionScopes<T>(
				testCase, testSetRun, containerTestSets, ctx
		);

		Predicate<TestParameters> completeWhenAllParametersFound = new CompleteWhenAllTestParametersFound(
				referencedVariables
		);

		// Default-value resolvers are appended after the scope resolvers, so they are reached only
		// if the scopes leave the parameters incomplete.
		Iterator<IParameterResolver<T>> resolvers = scopes.getSubParameterResolvers();

		Map<String, String> defaultValues = referencedVariables.getParameterDefaultValues();
		if (!defaultValues.isEmpty()) {
			resolvers = Iterators.concat(resolvers, createDefaultParameterValueResolvers(defaultValues));
		}

		// Only names the test case references survive in each sub-resolver's answer.
		TestParameters<T> params = resolveTestParameters(user, Predicates.in(referencedVariables), resolvers, completeWhenAllParametersFound);
		if (!defaultValues.isEmpty()) {
			// Defaults also cover cells left blank inside columns that a scope did supply.
			fillWithDefaultValues(params, defaultValues);
		}

		return params;
	}

	private void fillWithDefaultValues(TestParameters<T> params, Map<String, String> defaultValues) {
		// A blank default is skipped, so it never overwrites anything.
		if ( params.isEmpty() || defaultValues==null || defaultValues.isEmpty()) {
			return;
		}
		for (String param : defaultValues.keySet()) {
			String defaultVal = defaultValues.get(param);
			if (StringUtils.isBlank(defaultVal)) {
				continue;
			}
			params.replaceEmptyValuesWith(param, defaultVal);
		}

	}

	private Iterator<IParameterResolver<T>> createDefaultParameterValueResolvers(final Map<String, String> defaultParameterValues) {
		return new AbstractIterator<IParameterResolver<T>>(){
			// Hands out one resolver per default entry; each resolver builds its one-row table
			// when created and returns that same object on every call.
			private Iterator<Map.Entry<String, String>> defaultValuesIterator = defaultParameterValues.entrySet().iterator();
			@Override
			protected IParameterResolver<T> computeNext() {
				if (defaultValuesIterator != null && defaultValuesIterator.hasNext()) {
					final Map.Entry<String, String> defaultValue = defaultValuesIterator.next();
					final TestParameters tp = new TestParameters(defaultValue.getKey(), defaultValue.getValue());
					return new IParameterResolver<T>(){
						@Override
						public TestParameters<T> resolveTestParameters(UserDto user) {
							return tp;
						}
						@Override
						public String toString() {
							return "Parameter resolver for default value:" + defaultValue;
						}
					};
				}
				return endOfData();
			}
		};
	}

	
	/**
	 * Complete once the parameters are non-empty and their names include every used name; with an
	 * empty set of used names, any non-empty parameters count as complete.
	 */
	public static class CompleteWhenAllTestParametersFound implements Predicate<TestParameters> {

		private Set<String> usedParameterNames;

		public CompleteWhenAllTestParametersFound(TestCase testCase) {
			this(testCase.getUsedParameterNames());
		}

		public CompleteWhenAllTestParametersFound(Set<String> usedParameterNames) {
			this.usedParameterNames = usedParameterNames;
		}

		@Override
		public boolean apply(TestParameters input) {
			if (input == null || input.isEmpty()) {
				return false;
			}
			return input.getParameterNames().containsAll(usedParameterNames);
		}
		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this);
		}
	}


	/**
	 * The fallback when no completion predicate is given: resolution stops after the first
	 * non-empty result.
	 */
	public static final Predicate<TestParameters> STOP_WHEN_FIRST_PARAMETERS_FOUND = new Predicate<TestParameters>() {
		@Override
		public boolean apply(TestParameters input) {
			return input != null && !input.isEmpty();
		}
		@Override
		public String toString() {
			return "STOP_WHEN_FIRST_PARAMETERS_FOUND";
		}
	};


	/**
	 * When true, each sub-resolver's answer is compacted, dropping all-empty rows and columns
	 * before merging.
	 */
	private boolean removeEmptyParameters = true;

	public boolean isRemoveEmptyParameters() {
		return removeEmptyParameters;
	}

	public TestParametersResolver<T> setRemoveEmptyParameters(boolean removeEmptyParameters) {
		this.removeEmptyParameters = removeEmptyParameters;
		return this;
	}

	/**
	 * A null filter keeps every name, a null predicate becomes STOP_WHEN_FIRST_PARAMETERS_FOUND,
	 * and a null iterator gives null. Completion is checked before each resolver is asked, and the
	 * result stays null if no resolver supplies usable parameters. Example: with used names {a,b},
	 * scope 1 gives {a}, which is incomplete, so scope 2 is asked and gives {b}. If the merge
	 * keeps both columns, the loop ends and later resolvers are never called.
	 */
	@Override
	public TestParameters<T> resolveTestParameters(
			UserDto user
			, Predicate<String> usedParameterNamesFilter
			, Iterator<IParameterResolver<T>> subResolvers
			, Predicate<TestParameters> isParametersComplete
			)
	{
		
		if (logger.isDebugEnabled()) {
			logger.debug("Resolving test-parameters for <" +usedParameterNamesFilter + ">" 
					+ " on scopes:<" + subResolvers  + ">"
				);
		}
		if (usedParameterNamesFilter == null) {
			usedParameterNamesFilter = Predicates.alwaysTrue();
		}

		if (isParametersComplete == null) {
			isParametersComplete = STOP_WHEN_FIRST_PARAMETERS_FOUND;
		}
		
		if (subResolvers == null) {
			return null;
		}

		TestParameters parameters = null;
		
		while ((subResolvers.hasNext()) && !isParametersComplete.apply(parameters)) {
			IParameterResolver subResolver = subResolvers.next();
			if (subResolver == null) { //skip missing resolvers
				continue;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Trying to resolve parameters from resolver: <" + subResolver + ">"
						);
			}

			TestParameters scopeParameters = subResolver.resolveTestParameters(user);

			if (scopeParameters == null) {
				continue;
			}
			// keepOnlyParameters returns a copy, so the compaction below leaves the sub-resolver's
			// own object unchanged.
			scopeParameters = scopeParameters.keepOnlyParameters(usedParameterNamesFilter);

			if (logger.isDebugEnabled()) {
				logger.debug("Resolved parameter values for <" + subResolver + "> are:" + scopeParameters);
			}

			// An answer holding none of the used names is skipped and never reaches the merge.
			if (scopeParameters.isEmpty()) {
				logger.debug("No satisfying parameters found in <" + subResolver + ">");
				continue;
			}
			
			if (isRemoveEmptyParameters()) { //drop the empty rows and columns
				scopeParameters.compact(null, null, /*delete empty columns*/true);
			}

			// The first merge receives null as the accumulated parameters.
			TestParameters merged = mergeStrategy.mergeTestParameters(parameters, scopeParameters);
			parameters = merged;
		}
		
		return parameters;
	}
	
	public void setMergeStrategy(ITestParameterMergeStrategy<T> mergeStrategy) {
		this.mergeStrategy = mergeStrategy;
	}
}
