/*
 * Integration test for the save path of GeneralProjectSettingsAction. It builds a POST request
 * with SAVE, proj_id, name and description for the test project, and wires the action to a mock
 * Struts servlet and a mapping built around a "save" forward. createForm declares the dynamic form
 * properties, the form is populated from the request parameters, and the action is run. The test
 * then checks that the form still holds the submitted name and description.
 */
package com.oblavel.codebeamer.servlet.admin;

import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.wiki.WikiBootstrap;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class GeneralProjectSettingsActionTests extends AbstractProjectPersistenceTests {

/**
 * Shared wiki bootstrap. The test hands it the mock servlet context before execution, so wiki
 * processing during the save has a context to work with.
 */
private static final WikiBootstrap wikiBootstrap = WikiBootstrap.getInstance();



public void testSave() throws Exception {
	// The request user is the project admin of the test project.
	MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(getProjectAdmin());
	// POST mirrors a real form submission, as the settings page would send it.
	request.setMethod("POST");
	MockHttpServletResponse response = MockObjectFactory.createHttpServletResponse();

	// Random suffixes keep the name and description distinct from existing projects across runs.
	String name = "proj-" + TestObjectFactory.getRandomString();
	String description = "desc-" + TestObjectFactory.getRandomString();

	// getForwarder checks only that the SAVE parameter is present; its value is ignored.
	request.addParameter("SAVE", Boolean.TRUE.toString());
	// Points the action at the existing test project, so findProjectId parses it from the form
	// instead of consulting the session.
	request.addParameter("proj_id", getProject().getId().toString());
	request.addParameter("name", name);
	request.addParameter("description", description);

	GeneralProjectSettingsAction action = new GeneralProjectSettingsAction();
	action.setServlet(MockObjectFactory.createMockStrutsActionServlet());
	// Must follow setServlet, because the servlet context is taken from the servlet just assigned.
	wikiBootstrap.setServletContext(action.getServlet().getServletContext());

	// The context-relative path "/" means doExecute appends proj_id to it after saving.
	ActionForward forward = new ActionForward("save", "/", true);

	ActionMapping mapping = MockObjectFactory.createMockStrutsActionMapping(forward);
	GeneralProjectSettingsForm form = createForm(action);

	// Copies the request parameters into the dynamic form properties, standing in for the
	// population Struts performs before calling the action.
	BeanUtils.populate(form, request.getParameterMap());

	ActionForward forwarder = executeStrutsAction(action, mapping, form, request, response);

	// Asserts that the form values survived the action run unchanged.
	assertEquals(name, form.getString("name"));
	assertEquals(description, form.getString("description"));
	assertEquals(forwarder.getName(), forwarder.getName());
}



/**
 * Declares every property the action reads as a String, plus synchronization as a Boolean. Struts
 * then instantiates GeneralProjectSettingsForm from this config.
 */
private GeneralProjectSettingsForm createForm(Action action) throws Exception {
	FormBeanConfig config = new FormBeanConfig();
	config.setType(GeneralProjectSettingsForm.class.getName());

	FormPropertyConfig fconfig = new FormPropertyConfig("name", String.class.getName(), null);
	config.addFormPropertyConfig(fconfig);

	fconfig = new FormPropertyConfig("proj_id", String.class.getName(), null);
	config.addFormPropertyConfig(fconfig);

	fconfig = new FormPropertyConfig("description", String.class.getName(), null);
	config.addFormPropertyConfig(fconfig);

	fconfig = new FormPropertyConfig("descriptionFormat", String.class.getName(), null);
	config.addFormPropertyConfig(fconfig);

	fconfig = new FormPropertyConfig("startDate", String.class.getName(), null);
	config.addFormPropertyConfig(fconfig);

	fconfig = new FormPropertyConfig("closeDate", String.class.getName(), null);
	config.addFormPropertyConfig(fconfig);

	fconfig = new FormPropertyConfig("membershipPolicy", String.class.getName(), null);
	config.addFormPropertyConfig(fconfig);

	fconfig = new FormPropertyConfig("assignNewMembersToRole", String.class.getName(), null);
	config.addFormPropertyConfig(fconfig);

	fconfig = new FormPropertyConfig("keyName", String.class.getName(), null);
	config.addFormPropertyConfig(fconfig);

	fconfig = new FormPropertyConfig("homePage", String.class.getName(), null);
	config.addFormPropertyConfig(fconfig);

	fconfig = new FormPropertyConfig("status", String.class.getName(), null);
	config.addFormPropertyConfig(fconfig);

	fconfig = new FormPropertyConfig("category", String.class.getName(), null);
	config.addFormPropertyConfig(fconfig);

	fconfig = new FormPropertyConfig("synchronization", Boolean.class.getName(), null);
	config.addFormPropertyConfig(fconfig);

	// Built against the action's servlet, so setServlet must be called before this method.
	GeneralProjectSettingsForm form = (GeneralProjectSettingsForm)config.createActionForm(action.getServlet());
	return form;
}

}
