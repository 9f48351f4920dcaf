package com.oblavel.codebeamer.manager.testmanagement;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Charsets;
import com.google.common.base.Predicate;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.testmanagement.parameters.ParameterizedProperty;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.HashUtil;
import com.oblavel.codebeamer.wiki.AttachmentsRelinkingWikiMarkupRewriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Holds the test steps. A test step has an id (if the action contains the
 * referencing info then it is extracted from there and removed from the
 * action) and an action and expected result text.
 *
 */
public class TestStep {
	private static final Logger logger = Logger.getLogger(TestStep.class);

	private String action, expectedResult;

	private boolean critical;

	/**
	 * Can be null. If null or blank when read, then a hash will be generated.
	 */
	private String id;

	/**
	 * The id of the owning TestCase, used when building the self reference.
	 */
	private Integer testCaseId = null;

	/**
	 * If the TestStep refers to another TestStep then the reference is stored
	 * here.
	 */
	private TestStepReference referredTestStep;


	/**
	 * The list of TestStepReference's that refer to us.
	 */
	private List<TestStepReference> reusingMe = new ArrayList<>();

	public TestStep() {
		this("", "", false);
	}

	/**
	 * Both strings are kept as given, so null is allowed; generateHash then treats null as "" and
	 * equals() compares null to null as equal.
	 */
	public TestStep(final String action, final String expectedResult, final boolean critical) {
		this.action = action;
		this.expectedResult = expectedResult;
		this.critical = critical;

		// extract the id from action if it contains it.
		Pair<TestStepReferencingInfo, String> parsed = TestStepReferencingInfo
				.parseFromWiki(action);
		// A parsed reference id replaces the generated one, and the markup holding it is removed
		// from the action so it is not shown as text.
		if (parsed.getLeft() != null) {
			TestStepReferencingInfo refInfo = parsed.getLeft();
			this.id = refInfo.getMyId();
			this.action = parsed.getRight();
		}

		// if no id was parsed generate one.
		if (id == null) {
			id = generateHash();
		}
	}

	/**
	 * Copies only the content fields; id, testCaseId and the reference lists stay as they were, so
	 * the step keeps its place in its own TestCase.
	 */
	public TestStep copyDataFrom(TestStep other) {
		action = other.action;
		expectedResult = other.expectedResult;
		critical = other.critical;
		return this;
	}

	public String getGeneratedId() {
		return generateHash();
	}

	public String getId() {
		// A blank id is not stored back, so the returned hash follows later changes to action,
		// expected result or critical.
		if (StringUtils.isBlank(this.id)) {
			return generateHash();
		} else {
			return this.id;
		}
	}

	public TestStep setId(String id) {
		this.id = id;
		return this;
	}

	private static Hasher createHasher() {
		return HashUtil.md5().newHasher();
	}

	/**
	 * Not tied to content: two calls on the same step give different ids.
	 */
	public String generateRandomId() {
		HashCode hc = createHasher()
				.putDouble(Math.random()) // random stuff
				.putDouble(Math.random()).hash();
		return hc.toString();
	}

	/**
	 * The hash covers critical, but equals() and hashCode() do not, so two equal steps can still
	 * have different generated ids.
	 */
	private String generateHash() {
		HashCode hc = createHasher()
				.putString((action == null) ? "" : action, Charsets.UTF_8)
				.putString((expectedResult == null) ? "" : expectedResult, Charsets.UTF_8)
				.putBoolean(critical).hash();
		return hc.toString();
	}

	@ParameterizedProperty
	public String getAction() {
		return action;
	}

	public TestStep setAction(String action) {
		this.action = action;
		return this;
	}

	@ParameterizedProperty
	public String getExpectedResult() {
		return expectedResult;
	}

	public TestStep setExpectedResult(String expectedResult) {
		this.expectedResult = expectedResult;
		return this;
	}

	public boolean isCritical() {
		return critical;
	}

	public TestStep setCritical(boolean critical) {
		this.critical = critical;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != this.getClass()) {
			return false;
		}
		TestStep other = (TestStep) o;
		// Compares action and expected result only; id and critical are ignored, and hashCode()
		// uses the same two fields.
		return (action == other.action || action != null && action.equals(other.action)) &&
				(expectedResult == other.expectedResult || expectedResult != null && expectedResult.equals(other.expectedResult));
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + (action == null ? 0 : action.hashCode());
		hash = 31 * hash + (expectedResult == null ? 0 : expectedResult.hashCode());
		return hash;
	}

	@Override
	public String toString() {
		return "[" + action + ", " + expectedResult + ", " + critical + "]";
	}

	/**
	 * @return the referredTestStep
	 */
	@JsonIgnore
	public TestStepReference getReferredTestStep() {
		return referredTestStep;
	}


	/**
	 * @param referredTestStep
	 *            the referredTestStep to set
	 */
	public void setReferredTestStep(TestStepReference referredTestStep) {
		this.referredTestStep = referredTestStep;
	}

	/**
	 * @return true if there is a referredTestStep
	 */
	public boolean isReferrencing() {
		return referredTestStep != null;
	}

	/**
	 * Returns the referenced TrackerItem if available.
	 */
	@JsonIgnore
	public TrackerItemDto getReferencedItem() {
		return (referredTestStep == null) ? null : referredTestStep.getReferencedItem();
	}

	public TrackerItemDto getEffectiveWikiOwner(TrackerItemDto owner) {
		TrackerItemDto referenced = getReferencedItem();
		// Wiki content of a reusing step belongs to the referenced item, so attachments and links
		// are resolved against it rather than against the current owner.
		TrackerItemDto effectiveOwner = (referenced != null) ? referenced : owner;
		return effectiveOwner;
	}

	/**
	 * @return the testCaseId
	 */
	@JsonIgnore
	public Integer getTestCaseId() {
		return testCaseId;
	}

	/**
	 * @param testCaseId
	 *            the testCaseId to set
	 */
	public TestStep setTestCaseId(Integer testCaseId) {
		this.testCaseId = testCaseId;
		return this;
	}

	public String getMyReference() {
		// A reusing step reports the reference it points to, not one built from its own TestCase,
		// so a chain always names the source step.
		if (referredTestStep != null) {
			return referredTestStep.getAsString();
		} else {
			// Without the owning TestCase id no reference string can be built.
			if (testCaseId == null) {
				return null;
			}
			TestStepReference myRef = new TestStepReference(testCaseId, getId());
			return myRef.getAsString();
		}
	}

	public String getAnchorName() {
		return TestStepReference.getAnchor(getId()).replaceFirst(Pattern.quote("#"), "");
	}

	@JsonIgnore
	public TestStepReference.ResolveStatus getReferenceResolveStatus() {
		// A step that reuses nothing has nothing to resolve, so it counts as Resolved.
		if (getReferredTestStep() == null) {
			return TestStepReference.ResolveStatus.Resolved;
		}
		return getReferredTestStep().getResolveStatus();
	}


	/**
	 * Set only after a successful copy, so a failed lookup is tried again on the next call.
	 */
	private boolean updatedFromRefrenced = false;
	/**
	 * Update the content of the state with the values from the specified
	 * referencedTestCase. The TestCase will be wrapped in a TestCase class and
	 * the referred step is looked up among its steps.
	 *
	 * @return true if the step was updated now or earlier, false if the
	 *         referred step was not found
	 */
	public boolean updateFromReferencedTestCase(TrackerItemDto referenced, UserDto user, ApplicationContext applicationContext,
			LinkedHashMap<Integer, TestCase> resolvedReferencedCasesBySteps) {
		if (updatedFromRefrenced) {
			if (logger.isDebugEnabled()) {
				logger.debug("This step was already updated from the refenced TestCase, step:"
						+ this + ", refrenced TestCase:" + referenced);
			}
			return true;
		}
		// Needs referredTestStep to be set; with none this throws a NullPointerException below.
		TestCase reffed = new TestCase(referenced, user, applicationContext);
		// Steps are taken through the shared map so a referenced case that itself reuses steps is
		// resolved with the results already gathered.
		List<TestStep> reffedSteps = reffed.getTestSteps(resolvedReferencedCasesBySteps);

		String testStepId = referredTestStep.getTestStepId();
		TestStep testStep = TestCase.findTestStepById(reffedSteps, testStepId);
		if (testStep != null) {
			copyDataFrom(testStep);
			updatedFromRefrenced = true;
			return true;
		}

		return false;
	}

	@JsonIgnore
	public List<TestStepReference> getReusingMe() {
		return reusingMe;
	}

	public void setReusingMe(List<TestStepReference> reusingMe) {
		this.reusingMe = reusingMe;
	}

	@JsonIgnore
	public List<TestStepReference> getReusingMeAndExists() {
		List<TestStepReference> reusingAndExists = new ArrayList<TestStepReference>();
		for (TestStepReference ref : reusingMe) {
			// References whose source item was never resolved are left out.
			if (ref.getReferencedItem() != null) {
				reusingAndExists.add(ref);
			}
		}
		return reusingAndExists;
	}

	public boolean getAutoCopyExpectedResultsSetting() {
		return Config.getTestManagementConfig().isAutoCopyExpectedResults();
	}

	@JsonIgnore
	public Collection<TrackerItemDto> getTestCasesReusingMe() {
		// A TreeSet needs TrackerItemDto to be Comparable and also drops duplicates, so a test
		// case reusing several of our steps appears once.
		Set<TrackerItemDto> testCases = new TreeSet<>();
		for (TestStepReference ref : reusingMe) {
			TrackerItemDto testCase = ref.getReferencedItem();
			if (testCase != null) {
				testCases.add(testCase);
			}
		}
		return testCases;
	}

	/**
	 * Make a map of TestStep-s indexed by getId(). A LinkedHashMap is used to
	 * keep a stable iteration order.
	 *
	 * @param steps
	 *            the Collection or List of TestSteps
	 * @return the new Map.
	 */
	public static Map<String, ? extends TestStep> indexById(
			Collection<? extends TestStep> steps) {
		Map<String, TestStep> indexMap = new LinkedHashMap<>();
		if (steps != null) {
			for (TestStep step : steps) {
				if (step != null) {
					// Steps with the same id overwrite each other; the last one wins but keeps the
					// first one's place in the order.
					indexMap.put(step.getId(), step);
				}
			}
		}
		return indexMap;
	}

	
	public AttachmentsRelinkingWikiMarkupRewriter rewriteAttachmentLinks(HttpServletRequest request, TrackerItemDto original, Predicate<String> rewritePredicate) {
		// Wiki owner is the referenced item when this step reuses one, so links point to that
		// item's attachments.
		AttachmentsRelinkingWikiMarkupRewriter rewriter = new AttachmentsRelinkingWikiMarkupRewriter(request, getEffectiveWikiOwner(original));
		rewriter.getConfig().setRewritePredicate(rewritePredicate);

		// Both texts are rewritten in place by the same rewriter, which is returned so the caller
		// can read what it gathered.
		setAction(rewriter.rewrite(getAction()));
		setExpectedResult(rewriter.rewrite(getExpectedResult()));
		
		return rewriter;
	}

}
