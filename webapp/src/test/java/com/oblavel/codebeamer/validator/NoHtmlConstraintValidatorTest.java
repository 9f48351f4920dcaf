package com.oblavel.codebeamer.validator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NoHtmlConstraintValidatorTest {

	@Test
	void plainTextIsValidMarkupIsNot() {
		NoHtmlConstraintValidator validator = new NoHtmlConstraintValidator();
		// Null counts as valid, and a null context is accepted.
		assertTrue(validator.isValid(null, null));
		// A lone < or & that opens no tag is not markup.
		assertTrue(validator.isValid("To do < 3 & done", null));
		assertFalse(validator.isValid("To <b>do</b>", null));
		assertFalse(validator.isValid("<img src=x onerror=alert(1)>", null));
	}
}
