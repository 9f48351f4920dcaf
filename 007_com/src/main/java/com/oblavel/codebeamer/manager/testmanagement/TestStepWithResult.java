/*
 * Extends a test step definition with an actual-result text and a run result, so that the steps of
 * a test case can be copied into an executable form whose outcomes are filled in later through
 * chained setters. Equality, hashing and attachment-link rewriting extend the parent's versions to
 * cover the two added fields.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.wiki.AttachmentsRelinkingWikiMarkupRewriter;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Value object that binds together test step definition and execution result
 *
 */
public class TestStepWithResult extends TestStep
{
	/**
	 * Both fields stay null until set, which equals, hashCode and isPassed all handle.
	 */
	protected String actualResult;
	protected TestRun.TestRunResult result;

	public TestStepWithResult(TestStep step)
	{
		// Copies action, expected result, critical flag and the referred step from the definition;
		// the result fields start empty.
		super(step.getAction(), step.getExpectedResult(), step.isCritical());
		this.setReferredTestStep(step.getReferredTestStep());
	}

	public TestStepWithResult(String action, String expectedResult, boolean critical)
	{
		super(action, expectedResult, critical);

	}

	public String getActualResult()
	{
		return actualResult;
	}

	public TestStepWithResult setActualResult(String actualResult)
	{
		this.actualResult = actualResult;
		return this;
	}

	public TestRun.TestRunResult getResult()
	{
		return result;
	}

	public TestStepWithResult setResult(TestRun.TestRunResult result)
	{
		this.result = result;
		return this;
	}

	@Deprecated
	public boolean isPassed()
	{
		// A step with no result yet counts as not passed instead of throwing.
		return result != null && result.hasMeaning(TestRun.TestRunResult.PASSED);
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int hash = super.hashCode();
		// Each null field contributes 0, so a step with neither field set still hashes differently
		// from its parent only through the extra multiplications by 31.
		hash = prime * hash + ((actualResult == null) ? 0 : actualResult.hashCode());
		hash = prime * hash + ((result == null) ? 0 : result.hashCode());
		return hash;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// The parent check runs first; the class check below then keeps a plain TestStep from ever
		// equalling a TestStepWithResult.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		TestStepWithResult other = (TestStepWithResult) obj;
		if (actualResult == null)
		{
			if (other.actualResult != null)
				return false;
		}
		else if (!actualResult.equals(other.actualResult))
			return false;
		// The run result is compared by reference, not with equals.
		if (result != other.result)
			return false;
		return true;
	}

	@Override
	public AttachmentsRelinkingWikiMarkupRewriter rewriteAttachmentLinks(HttpServletRequest request, final TrackerItemDto original, final Predicate<String> excludeFileFromRewriting)
	{
		// Reuses the parent's rewriter so the actual-result text gets the same link rewriting as
		// the definition fields; if the parent returns null, the actual result is left as it was.
		AttachmentsRelinkingWikiMarkupRewriter rewriter = super.rewriteAttachmentLinks(request, original, excludeFileFromRewriting);
		if (rewriter != null)
		{
			this.setActualResult(rewriter.rewrite(this.getActualResult()));
		}
		return rewriter;
	}

	/**
	 * Extracts the steps from a test case and creates the executable form.
	 * Preserves the ordering of the test steps.
	 */
	public static List<TestStepWithResult> createStepsFromTestCase(final TestCase tc)
	{
		final List<TestStep> steps = tc.getTestSteps();
		// Pre-sized to the step count; one wrapper is added per step in list order, with its
		// result fields still empty.
		final List<TestStepWithResult> results = new ArrayList<TestStepWithResult>(steps.size());

		for (TestStep step : steps)
		{
			TestStepWithResult result = new TestStepWithResult(step);
			results.add(result);
		}

		return results;
	}
}
