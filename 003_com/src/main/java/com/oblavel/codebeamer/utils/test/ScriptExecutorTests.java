/*
 * Runs Groovy scripts through the shared ScriptExecutor singleton against a Binding of variables.
 * Each test checks a valid script's value, then a broken script, whose result must be a fallback
 * rather than an exception: null for plain and string results, false for boolean, 0 for integer.
 */
package com.oblavel.codebeamer.utils.test;

import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.utils.ScriptExecutor;

import groovy.lang.Binding;

/**
 * Tests the ScriptExecutor utility class.
 */
public class ScriptExecutorTests extends AbstractCodeBeamerTests {

	ScriptExecutor executor = ScriptExecutor.getInstance();
	
	public void testEvaluator() {
		final Binding binding = new Binding();
		binding.setProperty("x", new Integer(37));
		final Object result = executor.evaluate("return x*2", binding, false);
		assertTrue(result instanceof Integer);
		assertEquals(74, ((Integer)result).intValue());
		// The string literal is never closed and names an unbound variable, and evaluate must
		// return null instead of throwing.
		assertNull(executor.evaluate("return \"${nosuchvar}", binding, false));
	}
	
	public void testBooleanEvaluator() {
		final Binding binding = new Binding();
		binding.setProperty("x", new Integer(2));
		binding.setProperty("y", new Double(3.5));
		// Here x*y is 2 * 3.5 = 7.0, which is below 9, so the result is true.
		assertEquals(true, executor.evaluateAsBoolean("return (x*y < 9)", binding));
		assertEquals(false, executor.evaluateAsBoolean("return (x*y <", binding));
	}

	public void testIntEvaluator() {
		final Binding binding = new Binding();
		binding.setProperty("text", "Cypress Hill");
		// "Cypress Hill" has 12 characters, so the script gives 12 + 5*123 = 627; the expected
		// side builds the same value as length + 615.
		assertEquals(((String)binding.getProperty("text")).length() + 615,
				executor.evaluateAsInteger("x = 123; return text.length() + 5*x", binding));
		// A truncated expression cannot compile, so evaluateAsInteger falls back to 0.
		assertEquals(0, executor.evaluateAsInteger("x = 123; return text.length() +", binding));
	}

	public void testStringEvaluator() {
		final Binding binding = new Binding();
		binding.setProperty("name", "DJ Mugg");
		assertEquals("Hello DJ Mugg!", executor.evaluateAsString("return 'Hello ' + name + '!'", binding));
		assertNull(executor.evaluateAsString("return 'Hello ' +", binding));
	}

}
