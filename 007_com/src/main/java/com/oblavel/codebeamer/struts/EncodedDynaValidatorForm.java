package com.oblavel.codebeamer.struts;

import org.apache.struts.validator.DynaValidatorForm;

/**
 * Base of the date selector forms: a validator form whose properties are declared in the
 * Struts configuration.
 */
@SuppressWarnings("serial")
public class EncodedDynaValidatorForm extends DynaValidatorForm {
}
