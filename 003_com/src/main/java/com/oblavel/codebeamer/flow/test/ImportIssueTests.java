/*
 * Runs the issue import web flow from flows/importIssue.xml against a user, a project and a task
 * tracker that onSetUp stores, using the Task.csv resource as the upload. Each test puts an
 * ImportIssueForm into flow scope as "importForm" and attaches a request carrying the user and a
 * tracker_id parameter. It then fires next and back events and asserts both the state reached and
 * what the flow wrote into the form. Before the upload step is resumed, the tests set the tracker
 * id and a layout looked up through TrackerLayoutDao. onTearDown deletes the user and the project.
 */
package com.oblavel.codebeamer.flow.test;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.AbstractPersistenceXmlFlowExecutionTests;
import com.oblavel.codebeamer.flow.ImportIssueAction;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.Security;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.webflow.config.FlowDefinitionResource;
import org.springframework.webflow.config.FlowDefinitionResourceFactory;
import org.springframework.webflow.test.MockExternalContext;
import org.springframework.webflow.test.MockRequestContext;

public class ImportIssueTests extends AbstractPersistenceXmlFlowExecutionTests {

	private ImportIssueForm form;
	private UserDto user;
	/**
	 * Task tracker created in onSetUp inside the project; its id is given both as request
	 * parameter tracker_id and on the form.
	 */
	private TrackerDto tracker;
	private TrackerDao trackerDao;
	private ProjectDto project;
	private ProjectDao projectDao;
	private TrackerLayoutDao trackerLayoutDao;
	
	/**
	 * CSV file name to upload
	 */
	private final String importFileName = "Task.csv";

	@Override
    protected void onSetUp() throws Exception {
		super.onSetUp();
		
		Security.init(MockObjectFactory.createServletContext());
		user = TestObjectFactory.createUser();
		
		userDao.create(user);
		
		project = TestObjectFactory.createProject();
		// Creation follows the references. The user is stored before the project and tracker that
		// name it as creator, and the project before the tracker placed in it.
		project.setCreatedBy(user);
        projectDao.create(project);
		
		tracker = TestObjectFactory.createTaskTracker();
		tracker.setProject(project);
		tracker.setCreatedBy(user);
		trackerDao.create(tracker);
	}
	
	@Override
	protected void onTearDown() throws Exception {
		super.onTearDown();
		
		userDao.delete(user);
		
		projectDao.delete(project.getId());
	}
	
	protected FlowDefinitionResource getResource(final FlowDefinitionResourceFactory resourceFactory) {
		return resourceFactory.createResource("classpath:flows/importIssue.xml");
	}
	
	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}
	
	/**
	 * Overrides the base class setter so the injected DAO is kept in this class's own projectDao
	 * field, which onSetUp and onTearDown use.
	 */
	@Override
	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}
	
	/**
	 * Used by the tests to look up the tracker layout that is set on the form.
	 */
	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	protected ImportIssueForm createFormObject() {
		form = new ImportIssueForm();
		return form;
	}

	public void testUploadImportFile() throws Exception {
		// create form
		form = createFormObject();
		
		// create external context
		MockExternalContext context = new MockExternalContext();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		request.addParameter("tracker_id", tracker.getId().toString());
		context.setNativeRequest(request);
				
		startFlow(context);
		assertCurrentStateEquals("UploadImportFile");
		
		// set up form and submit event
		form.setImportFile(MockObjectFactory.createMockMultipartFile(importFileName, getCSV()));
		// With a tab separator the flow does not accept Task.csv: it stays in UploadImportFile and
		// builds no column mapping.
		form.setFieldSeparator("\t");
		form.setRecordSeparator("\n");
		
		getFlowScope().put("importForm", form);

		context.setEventId("next");
		resumeFlow(context);
		assertCurrentStateEquals("UploadImportFile");
		assertNull(form.getImportFieldMap());		
		
		// With ";" as field separator, plus the tracker id and its layout on the form, the same
		// file moves the flow on to AssignImportColumns.
		form.setFieldSeparator(";");
		form.setRecordSeparator("\n");
		form.setTrackerId(tracker.getId());
		form.setLayout(trackerLayoutDao.getTrackerLayout(form.getUser(), new Integer(form.getTrackerId()), new Boolean(false)));
				
		getFlowScope().put("importForm", form);

		context.setEventId("next");
		resumeFlow(context);
		
		assertCurrentStateEquals("AssignImportColumns");		
	}

	public void testAssignImportColumns() throws Exception {
		// create form
		form = createFormObject();

		// create external context
		MockExternalContext context = new MockExternalContext();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		request.addParameter("tracker_id", tracker.getId().toString());

		context.setNativeRequest(request);
		
		// set up form and submit event
		form.setTrackerId(tracker.getId());
		form.setImportFile(MockObjectFactory.createMockMultipartFile(importFileName, getCSV()));
		form.setFieldSeparator(";");
		form.setRecordSeparator("\n");
		// Set before the layout lookup below, which passes form.getUser().
		form.setUser(user);
		
		setCurrentState("UploadImportFile");
		
		form.setLayout(trackerLayoutDao.getTrackerLayout(form.getUser(), new Integer(form.getTrackerId()), new Boolean(false)));
			
		getFlowScope().put("importForm", form);

		context.setEventId("next");
		resumeFlow(context);
		
		assertCurrentStateEquals("AssignImportColumns");	
		assertNotNull(form.getImportFieldMap());
		
		form.setUser(user);
		context.setEventId("next");
		resumeFlow(context);		
		assertCurrentStateEquals("ImportPreview");
		
		// modFieldMap is the form's own map, so this edit changes the form's mapping in place. The
		// first key gets the third optional option, which requires at least three options.
		Map<String, String> modFieldMap = form.getImportFieldMap(); 
		modFieldMap.put(modFieldMap.keySet().iterator().next(), form.getImportOptionalOptions().get(2));
		
		// After back, the form's mapping must still match the edited one key for key, so the back
		// step keeps the chosen column assignments.
		context.setEventId("back");
		resumeFlow(context);		
		assertCurrentStateEquals("AssignImportColumns");	
		assertNotNull(form.getImportFieldMap());
		assertTrue(isEqualImportFieldMaps(form.getImportFieldMap(), modFieldMap));
	}
	
	/**
	 * Walks fieldMap1's keys and returns false at the first key once a size difference, a missing
	 * key or an unequal value has been flagged; otherwise it returns true. For {"1":"a"} against
	 * {"1":"b"}, the first key sets the flag and false is returned.
	 */
	private boolean isEqualImportFieldMaps(final Map<String, String> fieldMap1, final Map<String, String> fieldMap2) {
		boolean foundDiff = false;
		
		if (!(fieldMap1.size() == fieldMap2.size())) {
			foundDiff = true;
		}
		
		for (String key : fieldMap1.keySet()) {
			if (!fieldMap2.containsKey(key)) {
				foundDiff = true;
			} else {
				if (!fieldMap2.get(key).equals(fieldMap1.get(key))) {
					foundDiff = true;
				}
			}
			
			if (foundDiff) {
				return false;
			}
		}
		
		return true;
	}
	
	public void testImportPreview() throws Exception {
		form = createFormObject();
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		
		MockExternalContext context = new MockExternalContext();
		request.addParameter("tracker_id", tracker.getId().toString());
		context.setNativeRequest(request);
		
		// set up form and submit event
		form.setImportFile(MockObjectFactory.createMockMultipartFile(importFileName, getCSV()));
		form.setFieldSeparator(";");
		form.setRecordSeparator("\n");
		form.setTrackerId(tracker.getId());
		
		form.setLayout(trackerLayoutDao.getTrackerLayout(form.getUser(), new Integer(form.getTrackerId()), new Boolean(false)));
		
		setCurrentState("UploadImportFile");
		getFlowScope().put("importForm", form);

		context.setEventId("next");
		resumeFlow(context);
		
		assertCurrentStateEquals("AssignImportColumns");	
		
		form.setUser(user);
		context.setEventId("next");
		resumeFlow(context);		
		assertCurrentStateEquals("ImportPreview");
		
		context.setEventId("back");
		resumeFlow(context);
		assertCurrentStateEquals("AssignImportColumns");		
		 
		context.setEventId("next");
		resumeFlow(context);

		// The action is wired and run by hand on a separate MockRequestContext to get the status
		// list. setupForm is called before createPreviewParameterList, and the result is read from
		// that context's flow scope under "formObject".
		ImportIssueAction action = new ImportIssueAction();
		ControllerUtils.autoWire(action, applicationContext);
		MockRequestContext requestContext = new MockRequestContext(getFlow());
		context.setNativeRequest(request);
		requestContext.setExternalContext(context);
		action.setupForm(requestContext);	
		action.createPreviewParameterList(requestContext);
		
		ImportIssueForm tempForm = (ImportIssueForm)requestContext.getFlowScope().get("formObject");
		
		form.setStatusList(tempForm.getStatusList());
		
		List<LabelValueBean> statusList = form.getStatusList();
		
		assertTrue("No status defined", statusList != null && statusList.size() > 0);
		
		// Every column order from 1 to the number of fields that has no mapping is set to "0". For
		// example, with two fields and only key "1" mapped, key "2" is added with "0".
		for (int order = 1; order <= form.getFieldList().size(); order++) {
			if (form.getImportFieldMap().get(String.valueOf(order)) == null) {
				form.getImportFieldMap().put(String.valueOf(order), String.valueOf(0));
			}
		}
		
		// The second listed status becomes the default status id, the test user's id becomes the
		// default user id, and startImportAtRow is set to 2.
		form.setDefaultStatusId(NumberUtils.createInteger(statusList.get(1).getValue()));
		form.setDefaultUserId(user.getId());
		form.setStartImportAtRow(2);

		context.setEventId("next");
		resumeFlow(context);
		assertCurrentStateEquals("ImportResult");
		
		// The expected count of 19 is tied to the contents of Task.csv together with the start row
		// set above.
		assertEquals(19, form.getImportedIssues());
	}
	
	public void testImportResult() throws Exception {
		form = createFormObject();
		MockExternalContext context = new MockExternalContext();
				
		// Entering ImportResult directly, the continue event must end the flow execution.
		setCurrentState("ImportResult");
		getFlowScope().put("importForm", form);

		context.setEventId("continue");
		resumeFlow(context);
		
		assertFlowExecutionEnded();
	}
	
	/**
	 * Loads Task.csv through the base class's getResourceFileToUpload.
	 */
	private File getCSV() throws Exception {
		return getResourceFileToUpload(importFileName);
	}
}
