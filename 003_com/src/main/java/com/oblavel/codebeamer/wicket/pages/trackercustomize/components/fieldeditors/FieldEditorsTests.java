/*
 * Drives each field editor through a test form: every test sets the field's input type, asks
 * FieldEditorFactory for a default-value editor, types into content:input, submits, and checks
 * both the error messages and what landed in the field's default value. A fresh form tester is
 * created before each submit, and all tests share one field whose bounds and default are reset in
 * onSetUp, so a rejected submit must leave the previous default untouched.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.AbstractWicketTests;
import com.oblavel.codebeamer.wicket.TestFormPanel;

import junit.framework.Assert;

import org.apache.wicket.Component;
import org.apache.wicket.util.tester.FormTester;

public class FieldEditorsTests extends AbstractWicketTests {

	private FormTester formTester;
	private TrackerLayoutLabelDto field;
	protected IChoiceValuesProvider choiceValuesProvider;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		// Bounds of 5 and 10 and a null default are the baseline every test starts from; the null
		// default is what the first assertNull in each invalid-input check relies on.
		field = new TrackerLayoutLabelDto();
		field.setMinValue("5");
		field.setMaxValue("10");
		field.setDefaultValue(null);
	}

	/**
	 * Wraps the factory call in a component source and asserts the editor type, so a factory
	 * choosing a different editor fails here before any input is typed.
	 */
	private FormTester createTextFormTester(final TrackerLayoutLabelDto _field) {
		return TestFormPanel.createFormTester(tester, new TestFormPanel.IComponentSource() {

			public Component createComponent(String id) {
				Component comp = FieldEditorFactory.createEditorForDefaultValue(_field, id, choiceValuesProvider);
				Assert.assertTrue(comp instanceof TextFieldEditor);
				return comp;
			}
		});
	}

	public void testTextFieldEditor() {
		field.setInputType( 0 );
		formTester = createTextFormTester(field);
		// The random suffix makes the value unique, so the equality check shows it was written by
		// this submit.
		String value = "anything will do! " + Math.random();
		formTester.setValue("content:input", value);
		formTester.submit();
		tester.assertNoErrorMessage();
		assertEquals(value, field.getDefaultValue());
	}


	private FormTester createTextAreaFormTester(final TrackerLayoutLabelDto _field) {
		return TestFormPanel.createFormTester(tester, new TestFormPanel.IComponentSource() {

			public Component createComponent(String id) {
				Component comp = FieldEditorFactory.createEditorForDefaultValue(_field, id, choiceValuesProvider);
				Assert.assertTrue(comp instanceof TextAreaFieldEditor);
				return comp;
			}
		});
	}

	public void testTextAreaFieldEditor() {
		field.setInputType( 0 );
		// Giving the field rows is what this test relies on to get a TextAreaFieldEditor rather
		// than a plain text field for the same input type.
		field.setRows(5);
		formTester = createTextAreaFormTester(field);
		String value = "anything will do! " + Math.random();
		formTester.setValue("content:input", value);
		formTester.submit();
		tester.assertNoErrorMessage();
		assertEquals(value, field.getDefaultValue());
	}


	private FormTester createIntegerFormTester(final TrackerLayoutLabelDto _field) {
		return TestFormPanel.createFormTester(tester, new TestFormPanel.IComponentSource() {

			public Component createComponent(String id) {
				// Reads the test's field directly instead of the _field argument; both are the
				// same object in every call here.
				Component comp = FieldEditorFactory.createEditorForDefaultValue(field, id, choiceValuesProvider);
				Assert.assertTrue(comp instanceof IntegerFieldEditor);
				return comp;
			}
		});
	}

	public void testIntegerFieldEditor() {
		field.setInputType( 1 );
		field.setMinValue("5");
		field.setMaxValue("10");
		formTester = createIntegerFormTester(field);
		// 3 is below the minimum of 5, so validation fails with the range message and the model is
		// not updated.
		formTester.setValue("content:input", "3");
		formTester.submit();
		tester.assertErrorMessages(new String[] {"3 is not between 5 and 10."});
		assertNull("Default value must not change when the value is invalid", field.getDefaultValue());

		formTester = createIntegerFormTester(field);
		formTester.setValue("content:input", "7");
		formTester.submit();
		tester.assertNoErrorMessage();
		assertEquals("7", field.getDefaultValue());

		formTester = createIntegerFormTester(field);
		formTester.setValue("content:input", "11");
		formTester.submit();
		tester.assertErrorMessages(new String[] {"11 is not between 5 and 10."});
		assertEquals("7", field.getDefaultValue());

		formTester = createIntegerFormTester(field);
		formTester.setValue("content:input", "not-an-integer-value");
		formTester.submit();
		// Conversion to Integer fails before any validator runs, so the message is a type error
		// rather than a range one.
		tester.assertErrorMessages(new String[] {"'not-an-integer-value' is not a valid Integer."});
		assertEquals("7", field.getDefaultValue());
	}



	private FormTester createDecimalFormTester(final TrackerLayoutLabelDto _field) {
		return TestFormPanel.createFormTester(tester, new TestFormPanel.IComponentSource() {

			public Component createComponent(String id) {
				Component comp = FieldEditorFactory.createEditorForDefaultValue(_field, id, choiceValuesProvider);
				Assert.assertTrue(comp instanceof DecimalFieldEditor);
				return comp;
			}
		});
	}

	public void testDecimalFieldEditor() {
		field.setInputType( 2 );
		field.setMinValue("5.0");
		field.setMaxValue("10.5");
		formTester = createDecimalFormTester(field);
		formTester.setValue("content:input", "3");
		formTester.submit();
		tester.assertErrorMessages(new String[] {"3 is not between 5.0 and 10.5."});
		assertNull("Default value must not change when the value is invalid", field.getDefaultValue());

		formTester = createDecimalFormTester(field);
		formTester.setValue("content:input", "7");
		formTester.submit();
		tester.assertNoErrorMessage();
		// The Double is converted back into the string model, so input 7 is stored as 7.0.
		assertEquals("7.0", field.getDefaultValue());

		
		formTester = createDecimalFormTester(field);
		formTester.setValue("content:input", "7.33");
		formTester.submit();
		tester.assertNoErrorMessage();
		assertEquals("7.33", field.getDefaultValue());

		formTester = createDecimalFormTester(field);
		formTester.setValue("content:input", "11");
		formTester.submit();
		tester.assertErrorMessages(new String[] {"11 is not between 5.0 and 10.5."});
		// After the rejected 11, the default still holds 7.33 from the last valid submit.
		assertEquals("7.33", field.getDefaultValue());

		formTester = createDecimalFormTester(field);
		formTester.setValue("content:input", "not-a-valid-value");
		formTester.submit();
		tester.assertErrorMessages(new String[] {"'not-a-valid-value' is not a valid Double."});
		assertEquals("7.33", field.getDefaultValue());
	}

	private FormTester createDateFormTester(final TrackerLayoutLabelDto _field) {
		return TestFormPanel.createFormTester(tester, new TestFormPanel.IComponentSource() {

			public Component createComponent(String id) {
				Component comp = FieldEditorFactory.createEditorForDefaultValue(_field, id, choiceValuesProvider);
				Assert.assertTrue(comp instanceof DateFieldEditor);
				return comp;
			}
		});
	}

	public void testDateFieldEditor() {
		field.setInputType( 3 );
		formTester = createDateFormTester(field);
		// A bare number is not a date, and the converter's exception turns it into a type error.
		formTester.setValue("content:input", "3");
		formTester.submit();
		tester.assertErrorMessages(new String[] {"'3' is not a valid Date."});
		assertNull("Default value must not change when the value is invalid", field.getDefaultValue());

		// test valid date w/o time
		testValidDate("2009-05-22", "2009-05-22 00:00");
		
		// test with time too
		testValidDate("2009-07-01 06:23", "2009-07-01 06:23");
	}

	/**
	 * Submits one date string and checks the stored text; a date without time, such as 2009-05-22,
	 * comes back with 00:00 appended.
	 */
	private void testValidDate(String inputValue, String expectedValue) {
		formTester = createDateFormTester(field);
		formTester.setValue("content:input", inputValue);
		formTester.submit();
		tester.assertNoErrorMessage();
		assertEquals(expectedValue, field.getDefaultValue());
	}
	
}
