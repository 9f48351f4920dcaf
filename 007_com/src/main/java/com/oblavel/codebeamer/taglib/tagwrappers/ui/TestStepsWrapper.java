/*
 * Holds the inputs for a test steps table: the owning entity, the steps and table id, the upload
 * conversation id and display flags. getJSPWrapper returns the constant wrapper JSP path.
 */
package com.oblavel.codebeamer.taglib.tagwrappers.ui;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapper;
import com.oblavel.codebeamer.taglib.tagfilewrapper.TagFileWrapperBean;

import java.util.List;

public class TestStepsWrapper extends TagFileWrapperBean implements TagFileWrapper {

	public IdentifiableDto	owner;
	/**
	 * The raw List carries no element type, so the type of the test steps is not fixed in this
	 * class.
	 */
	public List				testSteps;
	public String			tableId;
	public String			uploadConversationId;
	public String			droppable;
	public Boolean			export;
	public Boolean			readOnly;
	public String			onlyTable;
	public String			showReferences;

	@Override
	public String getJSPWrapper() {
		return "/gen/tagwrappers/ui/testSteps_wrapper.jsp";
	}
}
