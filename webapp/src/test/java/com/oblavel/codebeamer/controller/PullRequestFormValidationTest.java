package com.oblavel.codebeamer.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.oblavel.codebeamer.controller.form.SendPullRequestForm;
import com.oblavel.codebeamer.controller.support.i18n.MessageSource;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.bind.WebDataBinder;

/**
 * The @Valid pull request form of ScmPullRequestController.send, checked by the binder the controller's initBinder sets
 * up with the globalValidator of WEB-INF/applicationContext-web.xml (Bean Validation under Spring's adapter).
 */
class PullRequestFormValidationTest {

	@Test
	void emptyDescriptionIsAFieldError() throws Exception {
		// The folder of the test classes, such as webapp/target/test-classes. Two levels up is
		// webapp, from where the path below reaches WEB-INF.
		File testClasses = new File(PullRequestFormValidationTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		MessageSource messages = new MessageSource();
		messages.setBasename("classpath:ApplicationResources");
		messages.setDefaultEncoding("UTF-8");
		// A plain bean factory, not the application context, so the message source is registered
		// by hand before globalValidator is built by getBean.
		beans.registerSingleton("messageSource", messages);
		new XmlBeanDefinitionReader(beans).loadBeanDefinitions(new FileSystemResource(
				new File(testClasses.getParentFile().getParentFile(), "src/main/webapp/WEB-INF/applicationContext-web.xml")));
		ScmPullRequestController controller = new ScmPullRequestController();
		// globalValidator is set by reflection, as there is no context to inject it. The name must
		// match the controller's field.
		Field validator = ScmPullRequestController.class.getDeclaredField("globalValidator");
		validator.setAccessible(true);
		validator.set(controller, beans.getBean("globalValidator", LocalValidatorFactoryBean.class));

		SendPullRequestForm form = new SendPullRequestForm();
		form.getPullRequest().setName("Fix the login page");
		// A single blank, not an empty string, so whitespace alone must count as no description.
		form.getPullRequest().setDescription(" ");
		WebDataBinder binder = new WebDataBinder(form, "sendPullRequestForm");
		controller.initBinder(binder);
		binder.validate();

		BindingResult result = binder.getBindingResult();
		// Exactly one error: the name given above passes.
		assertEquals(1, result.getErrorCount(), result.toString());
		// The error sits on the descriptionValid property, an @AssertTrue check, not on the
		// description itself.
		FieldError description = result.getFieldError("descriptionValid");
		assertEquals("AssertTrue", description.getCode());
		assertEquals("The description is required.", description.getDefaultMessage());
		assertNull(result.getFieldError("nameValid"));
	}
}
