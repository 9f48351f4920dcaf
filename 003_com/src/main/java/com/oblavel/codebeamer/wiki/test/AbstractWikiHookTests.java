package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.wiki.hook.AbstractMarkupModifierHook;
import com.oblavel.codebeamer.wiki.hook.MarkupChange;

import java.util.Set;

/**
 * Base class for tests of the wiki markup hooks: assertions on the changes a hook collected.
 */
public abstract class AbstractWikiHookTests extends AbstractWikiTests {

	/**
	 * Asserts that there is exactly one change, compared by its changed string only.
	 */
	protected void assertSingleChange(AbstractMarkupModifierHook hook, String changedString) {
		Set<MarkupChange> changes = hook.getChanges();
		assertEquals("changes: " + changes, 1, changes.size());
		assertEquals(changedString, changes.iterator().next().getChangedString());
	}

	/**
	 * The message lists the changes found when there are any.
	 */
	protected void assertNoChange(AbstractMarkupModifierHook hook) {
		assertTrue("changes: " + hook.getChanges(), hook.getChanges().isEmpty());
	}
}
