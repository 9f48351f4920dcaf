package com.oblavel.codebeamer.struts;

import org.apache.struts.validator.DynaValidatorForm;

/**
 * Validator form whose string properties are stored trimmed, so values submitted with
 * leading or trailing white space are validated and used without it.
 */
@SuppressWarnings("serial")
public class DynaTrimValidatorForm extends DynaValidatorForm {

	@Override
	public void set(String name, Object value) {
		// Only String values are trimmed. Arrays and other types are stored unchanged.
		super.set(name, value instanceof String ? ((String) value).trim() : value);
	}
}
