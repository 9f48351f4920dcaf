/*
 * Tests ActionSelector's key matching and its allow and deny filters against three actions keyed
 * by label in insertion order, two of whose labels differ only in case. The call helper subclasses
 * ActionSelector, collects each action passed to onAction, runs process and returns what it
 * collected, so the asserts see which actions were picked and in what order. The asserts require
 * that a null key string selects every action in map order and an empty one is rejected. Matching
 * is exact and case-sensitive, spaces around commas are ignored, and the key list sets the order.
 */
package com.oblavel.codebeamer.taglib.actionmenu.test;

import com.oblavel.codebeamer.taglib.actionmenu.ActionSelector;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ActionSelectorTest extends AbstractCodeBeamerTests {
	/**
	 * A raw LinkedHashMap, so iteration follows the insertion order in onSetUp: act1, act2, act3.
	 */
	private Map actions = new LinkedHashMap();
	private ActionItem act1;
	private ActionItem act2;
	private ActionItem act3;

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.test.AbstractCodeBeamerTests#onSetUp()
	 */
	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		act1 = new ActionItem("act1",null);
		act2 = new ActionItem("act2 with space in name",null);
		act3 = new ActionItem("ACT1",null);
		actions.put(act1.getLabel(), act1);
		actions.put(act2.getLabel(), act2);
		actions.put(act3.getLabel(), act3);
	}

	private List call(String keys) {
		final List elems = new LinkedList();
		// The anonymous subclass only records the action it is handed; the key argument is
		// ignored.
		final ActionSelector selector = new ActionSelector(actions, keys) {
			@Override
			public void onAction(String key, ActionItem action) {
				elems.add(action);
			}
		};
		selector.process();
		return elems;
	}

	public void testWithoutKeys() {
		List elems = call(null);
		assertEqualCollections(new Object[]{act1, act2,act3}, elems);

		try {
			elems = call(""); //empty string on purpose
			fail("Should throw an exception");
		} catch(IllegalArgumentException illarg) {
			//expected
		}
	}

	public void testWithKeys() {
		//test with not matching keys
		List elems = call("haha");
		assertTrue("no key match, must be empty", elems.isEmpty());

		//test with a matching key
		elems = call("act1, act2");
		assertEqualCollections(new Object[]{act1}, elems);

		//case matters!
		elems = call("ACT1");
		assertEqualCollections(new Object[]{act3}, elems);

		//test with 2 matching keys
		elems = call(act1.getLabel()+"  ,  " + act3.getLabel() );
		assertEqualCollections(new Object[]{act1, act3}, elems);
	}

	public void testKeysDefineOrder() {
		List elems = call(act1.getLabel()+","+act2.getLabel()+","+ act3.getLabel());
		assertEqualIterators(Arrays.asList(new Object[]{act1,act2,act3}).iterator(), elems.iterator());

		elems = call(act3.getLabel()+","+act2.getLabel()+","+act1.getLabel());
		assertEqualIterators(Arrays.asList(new Object[]{act3,act2,act1}).iterator(), elems.iterator());
	}

	public void testAllowedFilter() {
		// A null or empty key list returns the actions unchanged and in order. A real list must
		// produce a separate map holding only the listed keys.
		Map testActions = ActionSelector.filterAllowedKeys(actions, null);
		assertSameActions(actions, testActions);
		testActions = ActionSelector.filterAllowedKeys(actions, "");
		assertSameActions(actions, testActions);

		testActions = ActionSelector.filterAllowedKeys(actions, act1.getLabel()+","+act3.getLabel());
		assertNotSame(actions,testActions);
		assertContainsAction(testActions, act1);
		assertContainsAction(testActions, act3);
		assertNotContainsAction(testActions, act2);
	}

	private void assertNotContainsAction(Map testActions, ActionItem actx) {
		assertFalse(testActions.containsKey(actx.getLabel()));
	}

	private void assertContainsAction(Map testActions, ActionItem actx) {
		// Relies on ActionItem.equals, which compares labels only.
		assertEquals(actx, testActions.get(actx.getLabel()));
	}

	private void assertSameActions(Map expected, Map testActions) {
		assertEqualIterators(expected.values().iterator(), testActions.values().iterator());
	}

	public void testDeniedFilter() {
		Map testActions = ActionSelector.filterDeniedKeys(actions, null);
		assertSameActions(actions, testActions);
		testActions = ActionSelector.filterDeniedKeys(actions, "");
		assertSameActions(actions, testActions);

		// The deny filter works the other way: the listed keys are removed and act2 alone stays.
		testActions = ActionSelector.filterDeniedKeys(actions, act1.getLabel()+","+act3.getLabel());
		assertNotSame(actions,testActions);
		assertNotContainsAction(testActions, act1);
		assertNotContainsAction(testActions, act3);
		assertContainsAction(testActions, act2);
	}
}
