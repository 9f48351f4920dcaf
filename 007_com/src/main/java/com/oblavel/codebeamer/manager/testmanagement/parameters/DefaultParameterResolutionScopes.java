/*
 * Produces, per user, the ordered sequence of tracker items searched for test parameters: the test
 * case and its parents, or an explicit parent list, then the container scopes, then the test set
 * and its parents. The walk is lazy, and parent-walking reloads items that have neither a
 * description nor custom fields through TestingManager. getSubParameterResolvers turns that
 * sequence into resolvers that each take the next scope when called. Injection runs inside the
 * constructor using the given context.
 */
package com.oblavel.codebeamer.manager.testmanagement.parameters;

import com.google.common.base.MoreObjects;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.testmanagement.TestCase;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestingManager;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Default implementation of the parameter resolution scopes: the test case and its parents,
 * then the container test sets, then the test set and its parents.
 * 
 */
public class DefaultParameterResolutionScopes<T> implements IParameterResolutionScopes {
	/**
	 * Both transient fields are filled by the autoWire call in the constructor, not by container
	 * creation.
	 */
	@Autowired
	private transient TestingManager testingManager;
	@Autowired
	private transient ApplicationContext ctx;

	private TestCase testCase;
	private TrackerItemDto testSet;

	private IParameterResolutionScopes containerTestSets = null;

	/**
	 * When set, this list is used as is instead of walking parents from the test case.
	 */
	private List<TrackerItemDto> testCaseParentsToRoot;

	public DefaultParameterResolutionScopes(TestCase testCase, TestRun testSetRun, IParameterResolutionScopes containerTestSets, ApplicationContext ctx) {
		// A null test set run gives a null test set, so the test-set part of the scopes is empty.
		this(testCase, testSetRun == null ? null : testSetRun.getTestSet(), null, containerTestSets, ctx);
	}

	public DefaultParameterResolutionScopes(TestCase testCase, TrackerItemDto testSet, List<TrackerItemDto> testCaseParentsToRoot,
			IParameterResolutionScopes containerTestSets, ApplicationContext ctx) {
		// Runs first so testingManager is set before getScopes walks parents.
		ControllerUtils.autoWire(this, ctx);
		this.testSet = testSet;
		this.testCase = testCase;
		this.containerTestSets = containerTestSets;
		this.testCaseParentsToRoot = testCaseParentsToRoot;
	}

	@Override
	public Iterator<TrackerItemDto> getScopes(UserDto user) {
		Iterator<TrackerItemDto> testCases = null;
		if (testCaseParentsToRoot != null) {
			testCases = testCaseParentsToRoot.iterator();
		} else {
			// A null test case yields an iterator that ends at once.
			testCases = new IteratorTowardsParents(user, testCase == null ? null : testCase.getIssue(), this.testingManager);
		}

		Iterator<TrackerItemDto> _containerTestSetsIterator = getContainerTestSetsIterator(user);

		Iterator<TrackerItemDto> testSets = new IteratorTowardsParents(user, testSet == null ? null : testSet, this.testingManager);

		// Iterators.concat visits all test-case scopes, then container scopes, then test-set
		// scopes, and pulls from each only when asked.
		return Iterators.concat(testCases, _containerTestSetsIterator, testSets);
	}

	private Iterator<TrackerItemDto> getContainerTestSetsIterator(UserDto user) {
		Iterator<TrackerItemDto> _containerTestSetsIterator = null;
		if (containerTestSets != null) {
			_containerTestSetsIterator = containerTestSets.getScopes(user);
		}

		if (_containerTestSetsIterator == null) {
			// A container that is missing or returns null contributes nothing.
			_containerTestSetsIterator = Collections.EMPTY_LIST.iterator();
		}
		return _containerTestSetsIterator;
	}

	/**
	 * Walks from an item up through getParentItem until a null parent or a failed reload ends the
	 * data.
	 */
	private static class IteratorTowardsParents extends AbstractIterator<TrackerItemDto> {
		private UserDto user;
		private TrackerItemDto nextIssue;
		private TestingManager testingManager;

		public IteratorTowardsParents(UserDto user, TrackerItemDto issue, TestingManager testingManager) {
			this.user = user;
			this.nextIssue = issue;
			this.testingManager = testingManager;
		}

		@Override
		protected TrackerItemDto computeNext() {
			if (nextIssue != null) {
				// An item with a blank description and no custom fields is reloaded; an item that
				// has data but is a reference wrapper is unwrapped instead.
				if (!StringUtils.isNotBlank(nextIssue.getDescription()) && !(nextIssue.getCustomFields() != null && nextIssue.getCustomFields().size() > 0)) {
					nextIssue = testingManager.reload(user, nextIssue, false);
				} else if (nextIssue instanceof TrackerItemReferenceWrapperDto) {
					nextIssue = ((TrackerItemReferenceWrapperDto) nextIssue).getOriginalTrackerItem();
				}

				// A reload that returns null ends iteration here.
				if (nextIssue != null) {
					// release current issue
					TrackerItemDto current = nextIssue;

					// shift to it's parent
					nextIssue = current.getParentItem();
					// The parent is taken from the reloaded or unwrapped item, so the next call
					// starts one level up.
					return current;
				}
			}
			return endOfData();
		}
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("testCase", testCase).add("testSet", testSet).toString();
	}

	public Iterator<IParameterResolver<T>> getSubParameterResolvers() {
		// All resolvers from this iterator share myScopes, and it is filled only when a resolver
		// first runs, with that resolver's user.
		return new AbstractIterator<IParameterResolver<T>>() {
			private Iterator<TrackerItemDto> myScopes;

			@Override
			protected IParameterResolver<T> computeNext() {
				// End is detected only after scopes were fetched and used up; before any resolver
				// has run, another resolver is always produced.
				if (myScopes != null && !myScopes.hasNext()) {
					return endOfData();
				}

				// Created with a null scope; each call sets the scope to the next item before
				// resolving.
				return new OwnTestParametersResolver(null, DefaultParameterResolutionScopes.this.ctx) {
					@Override
					public TestParameters resolveTestParameters(UserDto user) {
						if (myScopes == null) {
							myScopes = DefaultParameterResolutionScopes.this.getScopes(user);
						}

						if (myScopes.hasNext()) {
							scope = myScopes.next();
							return super.resolveTestParameters(user);
						}

						// A resolver called after the scopes are used up returns null instead of
						// parameters.
						return null;
					}

				};
			}

			@Override
			public String toString() {
				return DefaultParameterResolutionScopes.this.toString();
			}
		};
	}

}
