/*
 * Exercises the hierarchy rules that RuleEngine hands out, checking how each one moves a field
 * value between a parent tracker item and its children. Each test looks rules up by class and
 * name, builds in-memory TrackerItemDto objects, calls isApplicable with a TrackerLayoutLabelDto,
 * and then runs aggregate (children into the first item) or distribute (first item into the
 * children), asserting the resulting field values. Items are reused within a test, so each step
 * starts from the values the previous step left behind. Status tests read their choice options
 * from a populated tracker reached through members inherited from AbstractManagerTests.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.hierarchy.AverageRule;
import com.oblavel.codebeamer.manager.hierarchy.CloseChildrenOnParentCloseRule;
import com.oblavel.codebeamer.manager.hierarchy.CloseOnlyIfAllChildrenClosedRule;
import com.oblavel.codebeamer.manager.hierarchy.CloseParentAfterLastChildCloseRule;
import com.oblavel.codebeamer.manager.hierarchy.DefaultRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.FractionRule;
import com.oblavel.codebeamer.manager.hierarchy.GreatestRule;
import com.oblavel.codebeamer.manager.hierarchy.HierarchyRule;
import com.oblavel.codebeamer.manager.hierarchy.IntersectionRule;
import com.oblavel.codebeamer.manager.hierarchy.LeastRule;
import com.oblavel.codebeamer.manager.hierarchy.MaximumRule;
import com.oblavel.codebeamer.manager.hierarchy.MeanStatusRule;
import com.oblavel.codebeamer.manager.hierarchy.MergeRule;
import com.oblavel.codebeamer.manager.hierarchy.MinimumRule;
import com.oblavel.codebeamer.manager.hierarchy.RetainRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.hierarchy.SummationRule;
import com.oblavel.codebeamer.manager.hierarchy.UnionRule;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The test methods share the engine held in the static field below, so any rule one test adds
 * stays registered for every later test that uses it.
 */
public class RuleEngineTests extends AbstractManagerTests {

	/** Grab the RuleEngine instance. */
	public static final RuleEngine ruleEngine = RuleEngine.getInstance();
	
	/**
	 * Alternative DateRule.
	 */
	class XXDateRule extends DistributionRule {

		/**
		 * A distribution rule bound to the DATE constant; it is used to check that a rule
		 * registered at run time is returned next to the built-in ones for the date label.
		 */
		public XXDateRule(Integer id, String name, String description) {
			super(id, name, description, Collections.singleton(DATE));
		}
		
	}
	
	/**
	 * Checks the registry: at least 17 rules come preregistered, a rule with no id, name or
	 * description is ignored by addRule, and a newly added XXDateRule is returned by findRules for
	 * the label with id 8.
	 */
	public void testFinders() {
		Collection<HierarchyRule> allRules = ruleEngine.getRules();
		assertNotNull(allRules);
		assertTrue(allRules.size() >= 17);
		
		// handle invalid rules well
		int count = allRules.size();
		// The count taken just before must be unchanged afterwards, so addRule must not store a
		// rule whose id, name and description are all null.
		ruleEngine.addRule(new DistributionRule(null, null, null));
		assertEquals(count, ruleEngine.getRules().size());
		
		// check rule override
		XXDateRule xxxRule = new XXDateRule(123, "XXX", "BlaBla");
		// Added to the shared engine, so it remains registered for any test that runs after this
		// one.
		ruleEngine.addRule(xxxRule);

		TrackerLayoutLabelDto startDate = new TrackerLayoutLabelDto(8);
		// Only membership is asserted, not order or size, so other distribution rules for this
		// label may be in the list as well.
		List<DistributionRule> startDateDistributionRules = ruleEngine.findRules(DistributionRule.class, startDate);
		assertNotNull(startDateDistributionRules);
		assertTrue(startDateDistributionRules.contains(xxxRule));
	}
	
	
	/**
	 * Checks that Minimum, Maximum, Sum/Total and Average combine child values into one result
	 * item, first on the label with id 11 and then on the status label, where only Minimum and
	 * Maximum apply.
	 */
	public void testBasicAggregation() {
		// grab basic Rules
		MinimumRule minimum = ruleEngine.getRule(MinimumRule.class, "Minimum", null);
		assertNotNull("No MinimumRule found", minimum);
		MaximumRule maximum = ruleEngine.getRule(MaximumRule.class, "Maximum", null);
		assertNotNull("No MaximumRule found", maximum);
		AverageRule average = ruleEngine.getRule(AverageRule.class, "Average", null);
		assertNotNull("No AverageRule found", average);
		SummationRule summation = ruleEngine.getRule(SummationRule.class, "Sum/Total", null);
		assertNotNull("No SummationRule found", summation);

		// prepare fields & items for testing
		TrackerLayoutLabelDto spentHours = new TrackerLayoutLabelDto(11);
		// Three children with 1.75, 49.5 and 0.5 hours; result is reused by every aggregate call
		// below, and each call overwrites the field it writes.
		TrackerItemDto item1 = new TrackerItemDto(), item2 = new TrackerItemDto(), item3 = new TrackerItemDto();
		item1.setSpentHours(new Double(1.75));
		item2.setSpentHours(new Double(49.5));
		item3.setSpentHours(new Double(0.5));
		
		TrackerItemDto result = new TrackerItemDto();
		
		// test basic numeric aggregation 
		assertTrue(minimum.isApplicable(spentHours));
		minimum.aggregate(result, spentHours, Arrays.asList(item1, item2, item3));
		assertEquals(item3.getSpentHours(), result.getSpentHours());
		
		assertTrue(maximum.isApplicable(spentHours));
		maximum.aggregate(result, spentHours, Arrays.asList(item1, item2, item3));
		assertEquals(item2.getSpentHours(), result.getSpentHours());
		
		assertTrue(summation.isApplicable(spentHours));
		summation.aggregate(result, spentHours, Arrays.asList(item1, item2, item3));
		// 1.75 + 49.5 + 0.5 = 51.75; all three values are exact in binary, so Double equality
		// holds.
		assertEquals(new Double(51.75), result.getSpentHours());

		assertTrue(average.isApplicable(spentHours));
		// Only two children here: (49.5 + 0.5) / 2 = 25.0.
		average.aggregate(result, spentHours, Arrays.asList(item2, item3));
		assertEquals(new Double(25), result.getSpentHours());
		
		// prepare single select fields
		TrackerDto tracker = findPopulatedTracker();
		// Choice options are keyed first by label id and then by an option key, and the status map
		// is later read with string keys.
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> choices = trackerManager.getTrackerChoiceOptions(tracker);
		TrackerLayoutLabelDto status = new TrackerLayoutLabelDto(7);
		Map<Object, TrackerChoiceOptionDto> statusChoices = choices.get(status.getId());
		
		// check options
		item1.setStatus(statusChoices.get("verified"));
		item2.setStatus(statusChoices.get("new"));
		item3.setStatus(statusChoices.get("resolved"));

		// test basic single select aggregation 
		assertTrue(minimum.isApplicable(status));
		// The smallest of verified, new and resolved is new, and the largest, asserted next, is
		// resolved.
		minimum.aggregate(result, status, Arrays.asList(item1, item2, item3));
		assertEquals(item2.getStatus(), result.getStatus());
		
		assertTrue(maximum.isApplicable(status));
		maximum.aggregate(result, status, Arrays.asList(item1, item2, item3));
		assertEquals(item3.getStatus(), result.getStatus());

		// Cleared first so the null checks below show that a rule not applicable to status writes
		// nothing into result.
		result.setStatus(null);
		assertFalse(average.isApplicable(status));
		average.aggregate(result, status, Arrays.asList(item1, item2, item3));
		assertNull(result.getStatus());

		assertFalse(summation.isApplicable(status));
		summation.aggregate(result, status, Arrays.asList(item1, item2, item3));
		assertNull(result.getStatus());
	}

	
	/**
	 * Checks the distribution rules on the label with id 11, then Fraction on custom field 0 with
	 * input type 1, then Least on custom field 1 with input type 3; each child carries the value
	 * the previous step left it.
	 */
	public void testBasicDistribution() throws ChangeVetoedException {
		// grab basic Rules
		DistributionRule setter = ruleEngine.getRule(DistributionRule.class, "Set", null);
		assertNotNull("No SetRule found", setter);
		DefaultRule dflt = ruleEngine.getRule(DefaultRule.class, "Default", null);
		assertNotNull("No DefaultRule found", dflt);
		LeastRule least = ruleEngine.getRule(LeastRule.class, "Least", null);
		assertNotNull("No LeastRule found", least);
		GreatestRule greatest = ruleEngine.getRule(GreatestRule.class, "Greatest", null);
		assertNotNull("No GreatestRule found", greatest);
		FractionRule fraction = ruleEngine.getRule(FractionRule.class, "Fraction", null);
		assertNotNull("No FractionRule found", fraction);
		
		// prepare fields & items for testing
		TrackerLayoutLabelDto spentHours = new TrackerLayoutLabelDto(11);
		TrackerItemDto parent = new TrackerItemDto();
		TrackerItemDto item1 = new TrackerItemDto(), item2 = new TrackerItemDto(), item3 = new TrackerItemDto();
		
		// check distribution
		parent.setSpentHours(new Double(4.5));
		// Only item1 has a value; item2 and item3 start with none.
		item1.setSpentHours(new Double(5));

		assertTrue(setter.isApplicable(spentHours));
		// Set overwrites every child with the parent's 4.5, including item1's 5 and the two empty
		// values.
		setter.distribute(parent, spentHours, Arrays.asList(item1, item2, item3));
		assertEquals(parent.getSpentHours(), item1.getSpentHours());
		assertEquals(parent.getSpentHours(), item2.getSpentHours());
		assertEquals(parent.getSpentHours(), item3.getSpentHours());
		
		assertTrue(dflt.isApplicable(spentHours));
		item1.setSpentHours(new Double(2));
		item2.setSpentHours(null);
		// Default fills only missing values: item1 keeps 2, item2 goes from null to 4.5, and item3
		// already holds 4.5 from Set.
		dflt.distribute(parent, spentHours, Arrays.asList(item1, item2, item3));
		assertEquals(new Double(2), item1.getSpentHours());
		assertEquals(parent.getSpentHours(), item2.getSpentHours());
		
		assertTrue(least.isApplicable(spentHours));
		parent.setSpentHours(new Double(2.5));
		item3.setSpentHours(new Double(3.75));
		// Least keeps the smaller of child and parent 2.5: item1's 2.0 stays, item2's 4.5 becomes
		// 2.5, and item3's 3.75 becomes 2.5.
		least.distribute(parent, spentHours, Arrays.asList(item1, item2, item3));
		assertEquals(new Double(2.0), item1.getSpentHours());
		assertEquals(new Double(2.5), item2.getSpentHours());
		assertEquals(new Double(2.5), item3.getSpentHours());
		
		assertTrue(greatest.isApplicable(spentHours));
		parent.setSpentHours(new Double(2.25));
		item3.setSpentHours(new Double(3.00));
		// Greatest keeps the larger of child and parent 2.25: item1's 2.0 becomes 2.25, while
		// item2's 2.5 and item3's 3.0 stay.
		greatest.distribute(parent, spentHours, Arrays.asList(item1, item2, item3));
		assertEquals(new Double(2.25), item1.getSpentHours());
		assertEquals(new Double(2.5), item2.getSpentHours());
		assertEquals(new Double(3.0), item3.getSpentHours());
		
		assertTrue(fraction.isApplicable(spentHours));
		parent.setSpentHours(new Double(4.5));
		// Fraction splits the parent evenly: 4.5 over 3 children gives 1.5 each, replacing the
		// previous child values.
		fraction.distribute(parent, spentHours, Arrays.asList(item1, item2, item3));
		assertEquals(new Double(1.50), item1.getSpentHours());
		assertEquals(new Double(1.50), item2.getSpentHours());
		assertEquals(new Double(1.50), item3.getSpentHours());
		
		// test fraction even more
		TrackerLayoutLabelDto custom0 = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(0));
		// Fraction must accept this custom field once its input type is 1; the values are stored
		// as strings through get/setCustomField with the field index.
		custom0.setInputType(1);
		assertTrue(fraction.isApplicable(custom0));
		parent.setCustomField(0, "5");
		// Splitting 5 over 3 children gives 2, 2 and 1: the total is kept, and 5 / 3 = 1 with
		// remainder 2 puts one extra on each of the first two children.
		fraction.distribute(parent, custom0, Arrays.asList(item1, item2, item3));
		assertEquals("2", item1.getCustomField(0));
		assertEquals("2", item2.getCustomField(0));
		assertEquals("1", item3.getCustomField(0));
		
		// test datetime rules
		TrackerLayoutLabelDto custom1 = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getCustomFieldId(1));
		custom1.setInputType(3);
		assertTrue(least.isApplicable(custom1));
		// Date-time custom values are written as text in year-month-day hour:minute form.
		parent.setCustomField(1, "2008-12-24 18:00");
		item1.setCustomField(1, "2008-12-24 12:00");
		item3.setCustomField(1, "2008-12-25 00:00");
		// Least keeps the earlier value: item1, earlier than the parent, stays; item2 has no value
		// and takes the parent's; item3, later than the parent, takes the parent's.
		least.distribute(parent, custom1, Arrays.asList(item1, item2, item3));
		assertEquals("2008-12-24 12:00", item1.getCustomField(1));
		assertEquals(parent.getCustomField(1), item2.getCustomField(1));
		assertEquals(parent.getCustomField(1), item3.getCustomField(1));
	}
	
	
	/**
	 * Checks set-style rules on a multiple-selection user list: Union and Intersection aggregate
	 * the children's lists into the parent, the superset rule adds the parent's users to each
	 * child, and the Subset rule keeps only users the parent has.
	 */
	public void testMultipleChoiceRules() throws ChangeVetoedException {
		// grab basic Rules
		UnionRule union = ruleEngine.getRule(UnionRule.class, "Union", null);
		assertNotNull("No UnionRule found", union);
		IntersectionRule intersection = ruleEngine.getRule(IntersectionRule.class, "Intersection", null);
		assertNotNull("No IntersectionRule found", intersection);
		RetainRule subset = ruleEngine.getRule(RetainRule.class, "Subset", null);
		assertNotNull("No RetainRule found", subset);
		MergeRule superset = ruleEngine.getRule(MergeRule.class, "superset", null);
		assertNotNull("No MergeRule found", superset);
		
		// prepare fields & items for testing
		TrackerLayoutLabelDto assignedTo = new TrackerLayoutLabelDto(5);
		// Three users with distinct ids and names; each child gets exactly one, so the children's
		// lists share no user.
		UserDto alice = new UserDto(new Integer(111));
		UserDto bob = new UserDto(new Integer(147));
		UserDto carol = new UserDto(new Integer(724));
		alice.setName("Alice");
		bob.setName("Bob");
		carol.setName("Carol");
		
		TrackerItemDto parent = new TrackerItemDto();
		TrackerItemDto item1 = new TrackerItemDto(), item2 = new TrackerItemDto(), item3 = new TrackerItemDto();
		item1.setAssignedTo(Collections.singletonList(alice));
		item2.setAssignedTo(Collections.singletonList(bob));
		item3.setAssignedTo(Collections.singletonList(carol));
		
		// test basic aggregation 
		assertFalse(union.isApplicable(assignedTo));
		// The rules apply only once the label is marked as multiple selection, as the assertFalse
		// just before shows.
		assignedTo.setMultipleSelection(Boolean.TRUE);
		assertTrue(union.isApplicable(assignedTo));

		// Union collects all three users; list equality is order-sensitive, so the result must
		// come back in the children's order.
		union.aggregate(parent, assignedTo, Arrays.asList(item1, item2, item3));
		assertEquals(Arrays.asList(alice, bob, carol), parent.getAssignedTo());

		assertTrue(intersection.isApplicable(assignedTo));
		// No user appears in all three children, so the result is an empty list rather than null.
		intersection.aggregate(parent, assignedTo, Arrays.asList(item1, item2, item3));
		assertEquals(Collections.EMPTY_LIST, parent.getAssignedTo());

		// check superset rule
		parent.setAssignedTo(Arrays.asList(bob));
		assertTrue(superset.isApplicable(assignedTo));
		// Each child gains the parent's user: item1 and item3 end with two entries, and item2,
		// which already had that user, gets no duplicate.
		superset.distribute(parent, assignedTo, Arrays.asList(item1, item2, item3));
		assertEquals(Arrays.asList(alice, bob), item1.getAssignedTo());
		assertEquals(Arrays.asList(bob), item2.getAssignedTo());
		assertEquals(Arrays.asList(bob, carol), item3.getAssignedTo());

		// check intersection again
		intersection.aggregate(parent, assignedTo, Arrays.asList(item1, item2, item3));
		// After the merge every child holds the parent's user, so that user is now the only common
		// one.
		assertEquals(Arrays.asList(bob), parent.getAssignedTo());

		
		// subset then
		item1.setAssignedTo(Collections.singletonList(alice));
		// Children are reset to one user each; the parent still holds the single user it was given
		// before the merge.
		item2.setAssignedTo(Collections.singletonList(bob));
		item3.setAssignedTo(Collections.singletonList(carol));
		assertTrue(subset.isApplicable(assignedTo));
		// Only item2's user is in the parent's list, so item1 and item3 are left with empty lists.
		subset.distribute(parent, assignedTo, Arrays.asList(item1, item2, item3));
		assertEquals(Collections.EMPTY_LIST, item1.getAssignedTo());
		assertEquals(Arrays.asList(bob), item2.getAssignedTo());
		assertEquals(Collections.EMPTY_LIST, item3.getAssignedTo());
	}
	
	
	/**
	 * Checks the status rules: the mean-status aggregate, Greatest on status, the closing rules
	 * that veto or cascade a parent's close, and closing the parent once its last child closes.
	 */
	public void testStatusRules() throws ChangeVetoedException {
		// grab basic rules
		MeanStatusRule meanStatus = ruleEngine.getRule(MeanStatusRule.class, "Mean status", null);
		assertNotNull("No MeanStatusRule found", meanStatus);
		CloseParentAfterLastChildCloseRule closeParentAfterLastChild = ruleEngine.getRule(CloseParentAfterLastChildCloseRule.class, "Close upwards", null);
		assertNotNull("No CloseParentAfterLastChildCloseRule found", closeParentAfterLastChild);
		CloseChildrenOnParentCloseRule closeChildrenOnParentClose = ruleEngine.getRule(CloseChildrenOnParentCloseRule.class, "Close recursively", null);
		assertNotNull("No CloseChildrenOnParentCloseRule found", closeChildrenOnParentClose);
		CloseOnlyIfAllChildrenClosedRule closeOnlyIfAllChildrenClosed = ruleEngine.getRule(CloseOnlyIfAllChildrenClosedRule.class, "Close restricted", null);
		assertNotNull("No CloseOnlyIfAllChildrenClosedRule found", closeOnlyIfAllChildrenClosed);

		// prepare single select fields
		TrackerDto tracker = findPopulatedTracker();
		TrackerLayoutLabelDto status = new TrackerLayoutLabelDto(7);
		// The status options come from a populated tracker, so this test depends on such a tracker
		// existing in the test data.
		Map<Object, TrackerChoiceOptionDto> statusChoices = trackerManager.getTrackerChoiceOptions(tracker).get(status.getId());

		// prepare fields & items for testing
		TrackerItemDto parent = new TrackerItemDto();
		TrackerItemDto item1 = new TrackerItemDto(), item2 = new TrackerItemDto(), item3 = new TrackerItemDto();
		item1.setStatus(statusChoices.get("verified"));
		item2.setStatus(statusChoices.get("new"));
		item3.setStatus(statusChoices.get("resolved"));
		
		// check meanstatus (aggr & dist)
		assertFalse(meanStatus.isApplicable(new TrackerLayoutLabelDto(2)));
		// The label with id 2 is rejected while the status label is accepted.
		assertTrue(meanStatus.isApplicable(status));
		// For verified, new and resolved, the mean status is new.
		meanStatus.aggregate(parent, status, Arrays.asList(item1, item2, item3));
		assertEquals(statusChoices.get("new"), parent.getStatus());
		// Fetched as a plain DistributionRule with the status label passed in, unlike the null
		// used by the other lookups.
		DistributionRule greatest = ruleEngine.getRule(DistributionRule.class, "Greatest", status);
		assertNotNull(greatest);
		parent.setStatus(statusChoices.get("verified"));
		// With the parent at verified, Greatest raises item2 from new to verified, leaves item1 at
		// verified and keeps item3 at resolved, so resolved ranks above verified here.
		greatest.distribute(parent, status, Arrays.asList(item1, item2, item3));
		assertEquals(statusChoices.get("verified"), item1.getStatus());
		assertEquals(statusChoices.get("verified"), item2.getStatus());
		assertEquals(statusChoices.get("resolved"), item3.getStatus());
		
		// check close restriction & recursion
		parent.setStatus(statusChoices.get("closed"));
		assertTrue(closeOnlyIfAllChildrenClosed.isApplicable(status));
		try {
			// The parent is closed while no child is, so the rule must throw
			// ChangeVetoedException.
			closeOnlyIfAllChildrenClosed.distribute(parent, status, Arrays.asList(item1, item2, item3));
			fail("Expected a ChangeVetoedException, because not all children are closed");
		} catch (ChangeVetoedException ex) {
			// expected here
		}
		// The veto must leave every child status as it was.
		assertEquals(statusChoices.get("verified"), item1.getStatus());
		assertEquals(statusChoices.get("verified"), item2.getStatus());
		assertEquals(statusChoices.get("resolved"), item3.getStatus());
		
		assertTrue(closeChildrenOnParentClose.isApplicable(status));
		// Cascades the parent's closed status to all three children.
		closeChildrenOnParentClose.distribute(parent, status, Arrays.asList(item1, item2, item3));
		assertEquals(statusChoices.get("closed"), item1.getStatus());
		assertEquals(statusChoices.get("closed"), item2.getStatus());
		assertEquals(statusChoices.get("closed"), item3.getStatus());
		
		// check close after last child's close
		item1.setStatus(statusChoices.get("reopened"));
		// With one child reopened and two closed, the mean status is reopened.
		meanStatus.aggregate(parent, status, Arrays.asList(item1, item2, item3));
		assertEquals(statusChoices.get("reopened"), parent.getStatus());
		assertTrue(closeParentAfterLastChild.isApplicable(status));
		// One child is still open, so the parent must stay reopened.
		closeParentAfterLastChild.aggregate(parent, status, Arrays.asList(item1, item2, item3));
		assertEquals(statusChoices.get("reopened"), parent.getStatus());
		item1.setStatus(statusChoices.get("closed"));
		// Now every child is closed, so the parent becomes closed.
		closeParentAfterLastChild.aggregate(parent, status, Arrays.asList(item1, item2, item3));
		assertEquals(statusChoices.get("closed"), parent.getStatus());
	}
	
}
