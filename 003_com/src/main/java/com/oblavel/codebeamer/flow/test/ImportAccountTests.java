/*
 * Drives the account import web flow from flows/importAccount.xml through its states, using a
 * stored test user and a one-line CSV built from that user. Each test puts its own
 * ImportAccountForm into flow scope under "importForm" before resuming, so the flow works on the
 * same instance the test later inspects. Tests either start the flow or jump to a state with
 * setCurrentState. They then fire events such as next, back and continue and assert the state
 * reached. onSetUp stores the user and onTearDown deletes it.
 */
package com.oblavel.codebeamer.flow.test;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.flow.AbstractPersistenceXmlFlowExecutionTests;
import com.oblavel.codebeamer.flow.ImportAccountAction;
import com.oblavel.codebeamer.flow.form.ImportAccountForm;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.Security;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Collection;
import java.util.List;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.webflow.config.FlowDefinitionResource;
import org.springframework.webflow.config.FlowDefinitionResourceFactory;
import org.springframework.webflow.test.MockExternalContext;
import org.springframework.webflow.test.MockRequestContext;

public class ImportAccountTests extends AbstractPersistenceXmlFlowExecutionTests {

	/**
	 * Shared between the test and the flow scope; each test replaces it through createFormObject.
	 */
	private ImportAccountForm form;
	private UserDto user;
	
	/**
	 * CSV file name to upload
	 */
	private final String importFileName = "importAccount.csv";

    @Override
    protected void onSetUp() throws Exception {
		super.onSetUp();
		
		Security.init(MockObjectFactory.createServletContext());
		user = TestObjectFactory.createUser();
		
		// Stored here and deleted in onTearDown, so each test works with its own freshly stored
		// user.
		userDao.create(user);
	}
	
    @Override
	protected void onTearDown() throws Exception {
		super.onTearDown();
		
		userDao.delete(user);
	}
	
	/**
     * @see org.springframework.webflow.test.AbstractExternalizedFlowExecutionTests#getResource(org.springframework.webflow.config.FlowDefinitionResourceFactory)
     */
    protected FlowDefinitionResource getResource(final FlowDefinitionResourceFactory resourceFactory) {
    	return resourceFactory.createResource("classpath:flows/importAccount.xml");
    }
    
	/**
	 * Also assigns the field, so the test and the flow scope refer to the same form object.
	 */
	protected ImportAccountForm createFormObject() {
		form = new ImportAccountForm();
		return form;
	}

	public void testUploadImportFile() throws Exception {
		// create form
		form = createFormObject();

		// create external context
		MockExternalContext context = new MockExternalContext();
		// Only this test starts the flow; the others enter a state directly with setCurrentState.
		startFlow(context);
		assertCurrentStateEquals("UploadImportFile");

		// set up form and submit event
		form.setImportFile(MockObjectFactory.createMockMultipartFile(importFileName, createCSVFromUser(user)));
		// The generated CSV is comma separated, so with a tab separator the upload is not accepted
		// and the flow stays in UploadImportFile.
		form.setFieldSeparator("\t");
		form.setRecordSeparator("\n");

		// Placing the form under "importForm" makes the flow use this instance, which is why the
		// test's own reference sees what the flow writes into it.
		getFlowScope().put("importForm", form);

		context.setEventId("next");
		resumeFlow(context);

		assertCurrentStateEquals("UploadImportFile");

		// Switching to the comma that createCSVFromUser writes lets the same file move on to
		// AssignImportColumns.
		form.setFieldSeparator(",");
		form.setRecordSeparator("\n");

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

		// set up form and submit event
		form.setImportFile(MockObjectFactory.createMockMultipartFile(importFileName, createCSVFromUser(user)));
		form.setFieldSeparator(",");
		form.setRecordSeparator("\n");

		// The column mapping only appears once the upload step has processed the file, as the null
		// and non-null checks around the next event show.
		assertNull(form.getImportFieldMap());

		// Enters UploadImportFile directly, without running startFlow.
		setCurrentState("UploadImportFile");

		getFlowScope().put("importForm", form);

		context.setEventId("next");
		resumeFlow(context);

		assertCurrentStateEquals("AssignImportColumns");

		assertNotNull(form.getImportFieldMap());

		context.setEventId("next");
		resumeFlow(context);
		assertCurrentStateEquals("ImportPreview");

		assertNotNull(form.getImportFieldMap());
	}

	public void testImportPreview() throws Exception {
		form = createFormObject();

		// Unlike the earlier tests, this one attaches a servlet request built from the test user
		// to the external context.
		MockHttpServletRequest request = MockObjectFactory.createHttpServletRequest(user);
		MockExternalContext context = new MockExternalContext();
		context.setNativeRequest(request);
		
		// set up form and submit event
		form.setImportFile(MockObjectFactory.createMockMultipartFile(importFileName, createCSVFromUser(user)));
		form.setFieldSeparator(",");
		form.setRecordSeparator("\n");

		setCurrentState("UploadImportFile");
		getFlowScope().put("importForm", form);

		context.setEventId("next");
		resumeFlow(context);
		assertCurrentStateEquals("AssignImportColumns");

		context.setEventId("next");
		resumeFlow(context);
		assertCurrentStateEquals("ImportPreview");
		
		// The back and next round trip returns to AssignImportColumns and then advances again
		// before the import settings are filled in.
		context.setEventId("back");
		resumeFlow(context);
		assertCurrentStateEquals("AssignImportColumns");
		
		context.setEventId("next");
		resumeFlow(context);
		
		// The id of the first role found for GroupDto.ACCOUNT_GROUP becomes the form's roleId; the
		// size check guards iterator().next() against an empty collection.
		Collection<RoleDto> groupRoles = Acl.getGroupRoles(GroupDto.ACCOUNT_GROUP);
		assertTrue("No roles defined", groupRoles.size() > 0);
		
		form.setRoleId(groupRoles.iterator().next().getId().toString());
		
		// The action is built and autowired by hand, outside the flow execution, only to get the
		// available user types. It writes its form to the MockRequestContext's flow scope under
		// "formObject", not to the running flow's scope.
		ImportAccountAction action = new ImportAccountAction();
		
		ControllerUtils.autoWire(action, applicationContext);
		MockRequestContext requestContext = new MockRequestContext(getFlow());
		requestContext.setExternalContext(context);
		
		action.createPreviewParameterList(requestContext);
		ImportAccountForm tempForm = (ImportAccountForm)requestContext.getFlowScope().get("formObject");
		
		form.setAvailableUserTypes(tempForm.getAvailableUserTypes());
		
		List<LabelValueBean> userTypes = form.getAvailableUserTypes();
		
		assertTrue("No user type defined", userTypes != null && userTypes.size() > 0);
		
		// Every column order from 1 up to the number of fields that has no mapping is set to "0".
		// For example, with three fields and only key "2" mapped, keys "1" and "3" are added with
		// value "0".
		for (int order = 1; order <= form.getFieldList().size(); order++) {
			if (form.getImportFieldMap().get(String.valueOf(order)) == null) {
				form.getImportFieldMap().put(String.valueOf(order), String.valueOf(0));
			}
		}

		form.setDefaultUserType(userTypes.get(0).getValue());
		form.setDefaultStatus("activated");
		
		// The CSV holds a single record, which matches the expected one imported account with no
		// updated or failed ones.
		context.setEventId("next");
		resumeFlow(context);
		assertCurrentStateEquals("ImportResult");
		
		assertEquals(1, form.getImportedAccounts());
		assertEquals(0, form.getUpdatedAccounts());
		assertEquals(0, form.getErrorAccounts());
	}
	
	public void testImportResult() throws Exception {
		form = createFormObject();
		MockExternalContext context = new MockExternalContext();
				
		// Starting in ImportResult, the continue event must end the flow execution.
		setCurrentState("ImportResult");
		getFlowScope().put("importForm", form);

		context.setEventId("continue");
		resumeFlow(context);
		
		assertFlowExecutionEnded();
	}
	
	/**
	 * Builds one CSV record of 15 comma-separated user properties, ending in a newline. Values are
	 * not quoted, so a comma inside a value would add a column. A null property is written as the
	 * text null.
	 */
	private String createCSVFromUser(final UserDto userDto) throws Exception {
		StringBuffer outputLine = new StringBuffer();
		
		outputLine.append(userDto.getRealName());   outputLine.append(",");
		outputLine.append(userDto.getLastName());   outputLine.append(",");
		outputLine.append(userDto.getFirstName());  outputLine.append(",");
		outputLine.append(userDto.getEmail());      outputLine.append(",");
		outputLine.append(userDto.getTitle());      outputLine.append(",");
		outputLine.append(userDto.getPhone());      outputLine.append(",");
		outputLine.append(userDto.getMobile());     outputLine.append(",");
		outputLine.append(userDto.getCompany());    outputLine.append(",");
		outputLine.append(userDto.getAddress());    outputLine.append(",");
		outputLine.append(userDto.getCity());       outputLine.append(",");
		outputLine.append(userDto.getZip());        outputLine.append(",");
		outputLine.append(userDto.getState());      outputLine.append(",");
		outputLine.append(userDto.getCountry());    outputLine.append(",");
		outputLine.append(userDto.getSkills());     outputLine.append(",");
		outputLine.append(userDto.getType());       outputLine.append("\n");		

		return outputLine.toString();
	}
}
