package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.oblavel.codebeamer.controller.form.UserForm;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * The rules of the account form (registration, new account, account editing) as
 * WEB-INF/applicationContext-screens-accounts.xml gives them to CreateUpdateUserController.
 */
class AccountFormValidationTest {

	/**
	 * Loaded once from the webapp's own XML, so these tests check the rules as that file
	 * configures them, not a validator built by hand.
	 */
	private static Validator validator;

	@BeforeAll
	static void loadValidator() throws Exception {
		File testClasses = new File(AccountFormValidationTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The code source is the test classes' directory (as target/test-classes); two levels up
		// is the module's folder, which holds src/main/webapp.
		File config = new File(testClasses.getParentFile().getParentFile(), "src/main/webapp/WEB-INF/applicationContext-screens-accounts.xml");
		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		// A plain bean factory reads only this file's definitions; no web context is started.
		new XmlBeanDefinitionReader(beans).loadBeanDefinitions(new FileSystemResource(config));
		validator = beans.getBean("userFormValidator", Validator.class);
	}

	@Test
	void newAccountNeedsNameAndPassword() {
		UserForm form = complete(new UserForm());
		form.getUser().setName(" ");
		form.getUser().setPassword("");
		form.setPassword2("");

		Errors errors = validate(form);

		assertEquals("user.name.required", errors.getFieldError("user.name").getCode());
		assertEquals("user.password.required", errors.getFieldError("user.password").getCode());
	}

	@Test
	void existingAccountKeepsItsNameAndPassword() {
		UserForm form = complete(new UserForm());
		// An id makes this an existing account, which then passes with no name and a reset
		// password.
		form.getUser().setId(Integer.valueOf(7));
		form.getUser().setName(null);
		form.resetPassword();

		assertFalse(validate(form).hasErrors());
	}

	@Test
	void repeatedPasswordMustMatch() {
		UserForm form = complete(new UserForm());
		form.setPassword2("other");

		assertEquals("user.password.mismatch", validate(form).getFieldError("password2").getCode());
	}

	@Test
	void emptyPersonalDataIsReported() {
		UserForm form = complete(new UserForm());
		form.getUser().setFirstName("");
		form.getUser().setEmail(null);

		Errors errors = validate(form);

		assertEquals("user.firstName.required", errors.getFieldError("user.firstName").getCode());
		assertEquals("error.email.address.required", errors.getFieldError("user.email").getCode());
		// complete() set the last name, so only the two emptied fields are reported.
		assertNull(errors.getFieldError("user.lastName"));
	}

	@Test
	void fieldsTheConfigurationMakesMandatory() {
		UserForm form = complete(new UserForm());
		form.setPhoneMandatory(false);
		assertNull(validate(form).getFieldError("user.phone"));

		form.setPhoneMandatory(true);
		assertEquals("user.phone.required", validate(form).getFieldError("user.phone").getCode());
	}

	/**
	 * Fills every field the validator requires and turns the configurable fields off, so each test
	 * breaks only what it checks.
	 */
	private static UserForm complete(UserForm form) {
		form.setPhoneMandatory(false);
		form.setCompanyMandatory(false);
		form.setCountryMandatory(false);
		form.setPostalAddressMandatory(false);
		form.setIndustryMandatory(false);
		UserDto user = form.getUser();
		user.setName("jdoe");
		user.setPassword("secret");
		form.setPassword2("secret");
		user.setFirstName("John");
		user.setLastName("Doe");
		user.setEmail("jdoe@example.org");
		return form;
	}

	private static Errors validate(UserForm form) {
		// The field errors are looked up by their path under the form, such as "user.name".
		Errors errors = new BeanPropertyBindingResult(form, "command");
		validator.validate(form, errors);
		return errors;
	}
}
