/*
 * Wicket tests for CustomizeTrackerPage, run as a populated user against a populated tracker
 * loaded in onSetUp. initialPageRender opens the page with the tracker's id as tracker_id and
 * returns it. The tests then read its TrackerCustomizationModel and check that every field label
 * is rendered. They also click a field label through its Ajax onclick and check that the selection
 * reaches the model and that the field editor container comes back in the Ajax response.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.AbstractWicketTests;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.FieldEditor;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.TrackerCustomizationModel;

import org.apache.wicket.Component;
import org.apache.wicket.PageParameters;
import org.apache.wicket.util.tester.TagTester;

public class CustomizeTrackerPageTests extends AbstractWicketTests {

	private TrackerDto tracker;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		tracker = findPopulatedTracker();
		// Login user
		setCurrentUser(findPopulatedUser());
	}

	private CustomizeTrackerPage initialPageRender() {
		// The tracker is passed to the page only as the tracker_id page parameter.
		tester.startPage(CustomizeTrackerPage.class, new PageParameters("tracker_id=" + tracker.getId()));
		tester.assertRenderedPage(CustomizeTrackerPage.class);
		CustomizeTrackerPage page = (CustomizeTrackerPage) tester.getLastRenderedPage();
 		return page;
	}

	
	
	/**
	 * renders the field titles
	 */
	public void testPageRendersFields() {
		CustomizeTrackerPage page = initialPageRender();
		TrackerCustomizationModel model = page.getModel();
		for (TrackerLayoutLabelDto field : model.getFields()) {
			// Each field label must appear somewhere in the rendered markup.
			tester.assertContains(field.getLabel());
		}
		TagTester fieldsTable = tester.getTagByWicketId("fieldsTable");
		assertNotNull(fieldsTable);
	}
	
	/**
	 * selects a field by ajax component, checks that the fieldEditor container was updated by 
	 * ajax and that the field label is part of the ajax response
	 */
	public void testFieldSelection() {
		CustomizeTrackerPage page = initialPageRender();
		TrackerCustomizationModel model = page.getModel();
		// there must be no selected field
		assertNull(model.getSelectedField());
		
		// Both paths are taken before the click, while the editor is hidden, so the same
		// components can be looked up again after the Ajax response.
		String fieldEditorPath = findComponentWithWicketId("fieldEditor").getPageRelativePath();
		String fieldEditorContainerPath = findComponentWithWicketId("fieldEditorContainer").getPageRelativePath();
		// field editor must be not visible if there is nothing selected
		Component fieldEditor = tester.getComponentFromLastRenderedPage(fieldEditorPath);
		assertNull("fieldEditor is not visible", fieldEditor);
		
		
		TrackerLayoutLabelDto field = model.getFields().get(0);
		// The row index is not known in advance, so it is matched by the (.*) group and the field
		// id picks the cell; for example, a field with id 12 in row 3 matches
		// body:fieldsTable:fieldsTableRow:3:fieldsTableCell:field12.
		String fieldWicketPath = findResponsePart(String.format("body:fieldsTable:fieldsTableRow:(.*):fieldsTableCell:field%s", field.getId()));
		assertNotNull(fieldWicketPath);
		tester.executeAjaxEvent(fieldWicketPath, "onclick");
		
		// The model reference taken before the click is read again, so the click must change this
		// same model object.
		TrackerLayoutLabelDto selected = model.getSelectedField();
		assertNotNull(selected);
		assertEquals("The field must be selected", field.getId(), selected.getId());
		
		tester.assertRenderedPage(CustomizeTrackerPage.class);
		
		page = (CustomizeTrackerPage) tester.getLastRenderedPage();
		Component fieldEditorContainer = tester.getComponentFromLastRenderedPage(fieldEditorContainerPath);
		// The container is checked instead of the editor because the editor was hidden before the
		// click.
		tester.assertComponentOnAjaxResponse(fieldEditorContainer);
		
		fieldEditor = tester.getComponentFromLastRenderedPage(fieldEditorPath);
		assertTrue(fieldEditor instanceof FieldEditor);
		assertTrue(fieldEditor.isVisible());
		
		String ajaxContent = tester.getServletResponse().getDocument();
		// The label may come from any component in the Ajax reply, including the re-rendered
		// fields table.
		assertTrue("field label must be part of the ajax resposne", ajaxContent.indexOf(field.getLabel()) != -1);
	}
	
}
