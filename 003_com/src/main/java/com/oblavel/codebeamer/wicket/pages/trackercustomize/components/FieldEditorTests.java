/*
 * Wicket tests for the FieldEditor panel. FieldEditorTester builds a TestTrackerCustomizationModel
 * for the tracker loaded in onSetUp and selects field 10000. It lets a subclass adjust that field
 * through initField, starts a FieldEditor panel on the selected field's editor model and prepares
 * a FormTester on its fieldEditorForm. The tests check what the editor shows, submit changed
 * values and then check either the field DTO or the error messages.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.AbstractWicketTests;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.FieldEditor;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.IFieldEditorModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.TestTrackerCustomizationModel;

import java.io.Serializable;
import java.util.List;

import junit.framework.Assert;

import org.apache.wicket.Component;
import org.apache.wicket.feedback.FeedbackMessage;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.TestPanelSource;

/**
 * test case for the FieldEditor panel
 * 
 */
public class FieldEditorTests extends AbstractWicketTests {

	private TrackerDto tracker;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		tracker = findPopulatedTracker();
		// Login user
		setCurrentUser(findPopulatedUser());
	}

	class FieldEditorTester {
	
		protected TestTrackerCustomizationModel model;
		protected Form fieldEditorForm;
		protected FormTester formTester;

		public FieldEditorTester() {
			model = new TestTrackerCustomizationModel(tracker, true);
			// choose the field
			model.setSelectedFieldId(10000);
			TrackerLayoutLabelDto selectedField = model.getSelectedField();
			// initField runs inside this constructor, before the editor model and panel are built,
			// so its changes are what the editor renders; an overriding subclass cannot rely on
			// its own instance fields, which are not yet initialized.
			initField(selectedField);
			Assert.assertNotNull(selectedField);
			
			final IFieldEditorModel fieldEditorModel = model.getFieldEditorModelForSelectedField();
			tester.startPanel(new TestPanelSource() {
				
				public Panel getTestPanel(String panelId) {
					return new FieldEditor(panelId, new Model(fieldEditorModel), Model.of(6) );
				}
			});

			// setup form tester
			fieldEditorForm = (Form) findComponentWithWicketId("fieldEditorForm");
			// The form tester needs the page-relative path, which exists only after the panel has
			// been started.
			formTester = tester.newFormTester(fieldEditorForm.getPageRelativePath());
		}

		TrackerLayoutLabelDto getSelectdField() {
			return model.getSelectedField();
		}

		/**
		 * 
		 * @param field initialize the field (setting input type or something else) 
		 */
		protected void initField(TrackerLayoutLabelDto field) {
			
		}
		
	}

	/**
	 * tests submitting the field editor form and the form result
	 */
	public void testFormSubmit() {
		FieldEditorTester tst = new FieldEditorTester();
		
		// check the property name and the label field
		TrackerLayoutLabelDto selectedField = tst.getSelectdField();
		Component propertyNameLabel = findComponentWithWicketId("propertyName");
		// The property name is shown by a Label, while the label is read back as a text component
		// value.
		tester.assertLabel(propertyNameLabel.getPageRelativePath(), selectedField.getProperty());

		Component label = findComponentWithWicketId(tst.fieldEditorForm, "label");
		String labelPath = getRelativePath(tst.fieldEditorForm, label);
		Assert.assertEquals(selectedField.getLabel(), tst.formTester.getTextComponentValue(labelPath));
		
		// check the field type
		Component fieldType = findComponentWithWicketId("fieldType");
		tester.assertModelValue(fieldType.getPageRelativePath(), selectedField.getInputType());
		
		// The random suffix keeps the submitted label from matching the current one.
		String newLabelValue = "new-label" + Math.random();
		
		tst.formTester.setValue(labelPath, newLabelValue);
		
		tst.formTester.submit();
		
		// The DTO obtained before the submit is checked, so the form must write the label into the
		// selected field object itself.
		assertEquals(newLabelValue, selectedField.getLabel());

	}
	
	/**
	 * checks that invalid values in the range field produce error messages
	 */
	public void testRangeField() {
		FieldEditorTester tst = new FieldEditorTester (){ 
			@Override
			protected void initField(TrackerLayoutLabelDto field) {
				// Input type 1 is set before the editor is built; the test then expects minValue
				// components to be present and visible.
				field.setInputType(1);
			}
		};
		
		Component minValue = findComponentWithWicketId("minValue");
		Component maxValue = findComponentWithWicketId("minValue");
		assertNotNull(minValue);
		assertNotNull(maxValue);
		
		assertTrue(minValue.isVisible());
		assertTrue(maxValue.isVisible());
		
		// set invalid infos to the range field
		tst.formTester.setValue(getRelativePath(tst.fieldEditorForm, minValue) + ":input", "invalid");
		tst.formTester.setValue(getRelativePath(tst.fieldEditorForm, maxValue) + ":input", "invalid2");
		
		tst.formTester.submit();
		
		// there must be error messages
		List<Serializable> messages = tester.getMessages(FeedbackMessage.ERROR);
		// At least one ERROR level message must be recorded after the submit.
		assertFalse(messages.isEmpty());
	}

}
