/*
 * Tests that tracker view search criteria survive a round trip between form and view. Setup builds
 * a layout with four plain labels and four user-typed fields, then a form that lists them as
 * choice, reference and simple fields. Most tests fill the form, save it into a view's raw
 * criteria string, load that view into a fresh form and compare the two forms. Other tests write
 * raw criteria by hand, in a colon-separated old format or a bracketed new one, and check how user
 * fields load. The layout, form, labels and tracker id live in fields that are set in onSetUp and
 * shared by the helpers.
 */
package com.oblavel.codebeamer.servlet.view.test;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.servlet.view.TrackerViewForm;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.struts.util.LabelValueBean;
import org.springframework.mock.web.MockHttpServletRequest;

public class TrackerViewActionTests extends AbstractCodeBeamerTests {
	
	/**
	 * One action instance serves every test; it carries a fixed user and locale.
	 */
	private TestTrackerViewAction testAction = new TestTrackerViewAction();
	private TrackerLayoutDto trackerLayout;
	private TrackerViewForm form;
	private TrackerLayoutLabelDto label1;
	private TrackerLayoutLabelDto label2;
	private TrackerLayoutLabelDto label3;
	private TrackerLayoutLabelDto label4;
	/**
	 * A random id, used with a label id as the key for reference values in the form's reference
	 * handler.
	 */
	private Integer trackerId;
	/**
	 * User-typed fields, created with ids 5, 6, 75 and 32 in onSetUp.
	 */
	private TrackerLayoutLabelDto assignedToField;
	private TrackerLayoutLabelDto submittedByField;
	private TrackerLayoutLabelDto modifiedByField;
	private TrackerLayoutLabelDto supervisorField;
	
	
	@Override
	protected void onSetUp() throws Exception {
		// The labels and trackerId must be assigned before createFormBean runs, because it reads
		// them to fill the form's field lists.
		trackerLayout = TestObjectFactory.createTrackerLayout();
		trackerId = randomId();
		
		List fields = new LinkedList();
		label1 = TestObjectFactory.createTrackerLayoutLabel();
		// Label id 0 becomes the single simple field, keyed in the form by the string "0".
		label1.setId(new Integer(0));
		label1.setDefaultValue("default-value" + Math.random());
		fields.add(label1);
		
		label2 = TestObjectFactory.createTrackerLayoutLabel();
		label2.setId(new Integer(13));
		label2.setDefaultValue("default-value" + Math.random());
		fields.add(label2);
		
		label3 = TestObjectFactory.createTrackerLayoutLabel();
		label3.setId(new Integer(TrackerLayoutLabelDto.getChoiceFieldId(0)));
		label3.setDefaultValue("default-value" + Math.random());
		fields.add(label3);
		
		label4 = TestObjectFactory.createTrackerLayoutLabel();
		label4.setId(new Integer(16));
		label4.setDefaultValue("default-value" + Math.random());
		fields.add(label4);
		
		assignedToField = createUserField(5);
		submittedByField = createUserField(6);
		modifiedByField = createUserField(75);
		supervisorField = createUserField(32);
		
		fields.add(assignedToField);
		fields.add(submittedByField);
		fields.add(modifiedByField);
		fields.add(supervisorField);
		
		trackerLayout.setFields(fields);
		// Only label2 and label3 get an association type id; the form lists both among its
		// reference fields.
		makeDynamicChoice(label2, true);
		makeDynamicChoice(label3, true);
		// The form is built last, from the labels and tracker id set above.
		form = createFormBean();
	}
	
	private TrackerLayoutLabelDto createUserField(int type) {
		TrackerLayoutLabelDto label = TestObjectFactory.createTrackerLayoutLabel();
		label.setId(new Integer(type));
		label.setDefaultValue("default-value" + Math.random());
		return label;
	}

	/**
	 * True gives the label a random association type id; false clears it to null.
	 */
	private void makeDynamicChoice(TrackerLayoutLabelDto label, boolean dynamicChoice) {
		if (dynamicChoice) {
			label.setAssocTypeId(randomId());
		} 
		else {
			label.setAssocTypeId(null);
		}
	}
	
	private TrackerViewForm createFormBean() {
		TrackerViewForm _form = new TrackerViewForm();
		_form.setTracker_id("" + trackerId);
		MockHttpServletRequest mockrequest = MockObjectFactory.createHttpServletRequest();
		// The form is reset with a null mapping and a mock request before any field list is
		// assigned.
		_form.reset(null, mockrequest);
		
		LinkedList choiceFields = new LinkedList();
		choiceFields.add(label4);
		_form.setChoiceFields(choiceFields);
		
		LinkedList referenceFields = new LinkedList();
		referenceFields.add(label2);
		referenceFields.add(label3);
		referenceFields.add(assignedToField);
		referenceFields.add(submittedByField);
		referenceFields.add(modifiedByField);
		referenceFields.add(supervisorField);
		_form.setReferenceFields(referenceFields);
		
		LinkedList simpleFields = new LinkedList();
		// The simple field is keyed by the label id as a string, with the label text as its
		// display name.
		simpleFields.add(new LabelValueBean("" + label1.getId(), label1.getLabelWithoutBR()));
		_form.setSimpleFields(simpleFields);
		
		return _form;
	}
	
	/**
	 * Loading an empty view must leave both dynamic-choice fields at the empty string, which
	 * stands for 'any'.
	 */
	public void testLoadTrackerViewFromToForm_FromEmptyView() {
		TrackerViewDto view = new TrackerViewDto();
		
		testAction.loadTrackerViewToForm(form, trackerLayout, view);
		
		assertEquals("Dynamic choice has 'any' value", "", form.getReferenceHandlerSupport().getCurrentValue(trackerId, label2.getId()));
		assertEquals("Dynamic choice has 'any' value", "", form.getReferenceHandlerSupport().getCurrentValue(trackerId, label3.getId()));		
	}
	
	public void testSaveAndLoadTrackerViewForm() {
		String simpleValue1 = fillSimpleValueField(label1.getId(), "e");
		// Entity type 5 makes each stored value look like "5-4211"; the returned numeric id is
		// then searched for in the saved criteria.
		int refId1 = fillDynamicChoiceValue(5, label2);
		int refId2 = fillDynamicChoiceValue(5, label3);
		fillChoiceFieldValue(label4);
		
		// Only label2 gets a 'not' flag; the check on reload covers every field in the layout.
		form.setNotCriteriaChoiceValues("" + label2.getId(), "true");
		
		TrackerViewDto view = new TrackerViewDto();
		testAction.saveCriteraToDto(form, view, trackerLayout);
		
		// Only checks that each value appears somewhere in the raw string, not where it sits or
		// how it is formatted.
		assertCriterasContain(view, new String[] { simpleValue1, "" + refId1, "" + refId2});
		
		// A fresh form ensures that every value found after loading came from the saved view.
		TrackerViewForm nextForm = createFormBean();
		testAction.loadTrackerViewToForm(nextForm, trackerLayout, view);
		assertContainsSameSimpleField("" + label1.getId(), form, nextForm);
		assertContainsSameReferencetype(form, nextForm, label2);
		assertContainsSameReferencetype(form, nextForm, label3);
		assertEqualNotCriterias(form, nextForm);
		assertSameChoiceField(label4, form, nextForm);
	}

	private Integer randomId() {
		// Yields 0 to 99999, because the cast truncates the fraction.
		return new Integer((int)( Math.random() * 100000 ));
	}

	private String[] fillChoiceFieldValue(TrackerLayoutLabelDto label) {
		// Two random values are stored under the label id key; the same array is returned.
		String[] choiceValues1 = {"choice_1_" + Math.random(), "choice_2_" + Math.random()};
		form.setCriteriaChoiceValues("" + label.getId(), choiceValues1);
		return choiceValues1;
	}

	private int fillDynamicChoiceValue(int entityType, TrackerLayoutLabelDto label) {
		int refId1 = randomId();
		// For example, entity type 5 and id 4211 give "5-4211", stored under trackerId and the
		// label id.
		String refValue1 = entityType + "-" + refId1;
		
		form.getReferenceHandlerSupport().setCurrentValue(trackerId, label.getId(), refValue1);
		return refId1;
	}

	private String fillSimpleValueField(Integer labelId, String condition) {
		// Label, condition and value are all keyed by the label id string; the label value is that
		// id itself.
		form.setCriteriaLabel("" + labelId, "" + labelId);
		form.setCriteriaCondition("" + labelId, condition);
		String simpleValue1 = "simple-value-" + Math.random();
		form.setCriteriaValue("" + labelId, simpleValue1);
		return simpleValue1;
	}

	private void assertCriterasContain(TrackerViewDto view, String[] expectedValues) {
		String rawCriteria = view.getRawCriteria();
		for (int i = 0; i < expectedValues.length; i++) {
			String expectedValue = expectedValues[i];
			// Substring search via indexOf.
			assertTrue("raw-criteria must contain " + expectedValue, rawCriteria.indexOf(expectedValue) != -1);
		}
	}

	private void assertSameChoiceField(TrackerLayoutLabelDto label, TrackerViewForm originalForm, TrackerViewForm nextForm) {
		String key = ""+ label.getId();
		String[] expected = originalForm.getCriteriaChoiceValues(key);
		String[] value = nextForm.getCriteriaChoiceValues(key);
		assertEqualCollections(expected, Arrays.asList(value));
	}
	
	/**
	 * Walks every layout field, so fields with no 'not' flag must also match between the two
	 * forms.
	 */
	private void assertEqualNotCriterias(TrackerViewForm originalForm, TrackerViewForm nextForm) {
		Iterator iFields = trackerLayout.getFields().iterator();
		while (iFields.hasNext()) {
			TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) iFields.next();
			String key = ""+ field.getId();
			Object expected = originalForm.getNotCriteriaChoiceValues(key);
			Object value = nextForm.getNotCriteriaChoiceValues(key);
			assertEquals("'not' value for label " + field + " should equal", expected, value );
		}
	}

	private void assertContainsSameSimpleField(String index, TrackerViewForm originalForm, TrackerViewForm nextForm) {
		assertEquals(originalForm.getCriteriaLabel(index), nextForm.getCriteriaLabel(index));
		assertEquals(originalForm.getCriteriaCondition(index), nextForm.getCriteriaCondition(index));
		assertEquals(originalForm.getCriteriaValue(index), nextForm.getCriteriaValue(index));
	}
	
	private void assertContainsSameReferencetype(TrackerViewForm originalForm, TrackerViewForm nextForm, TrackerLayoutLabelDto label) {
		assertEquals("The original form must contain same dynamic-choice/reference value for label:" + label, 
				originalForm.getReferenceHandlerSupport().getCurrentValue(trackerId, label.getId()), 
				nextForm.getReferenceHandlerSupport().getCurrentValue(trackerId, label.getId()));
	}	
	
	/**
	 * Old format is "<labelId>,e,<user1>:<user2>". For example, "5,e,101:202" must load as
	 * "1-101,1-202". A second pass uses the literal NULL, so "5,e,NULL:202" must load as
	 * "NULL,1-202". Both passes load into the same form, and the second load is read after it.
	 */
	private void testLoadingAnUserFieldFromOldFormat(TrackerLayoutLabelDto label) {
		TrackerViewDto view = new TrackerViewDto();
		view.setId(randomId());
		Integer userId1 = randomId();
		Integer userId2 = randomId();
		String rawCrit = new StringBuilder()
				.append(label.getId()).append(",")
				.append('e').append(",")
				.append(userId1).append(":").append(userId2)
				.toString();
		view.setRawCriteria(rawCrit);
		testAction.loadTrackerViewToForm(form, trackerLayout, view);
		String loadReferenceValue = form.getReferenceHandlerSupport().getCurrentValue(trackerId, label.getId());
		assertEquals("old format of rawcriteria for user-typed field must be load properly", 
				convertUserIdsToReferences(new Object[] { userId1, userId2 }), loadReferenceValue);
		
		rawCrit = new StringBuilder()
				.append(label.getId()).append(",")
				.append('e').append(",")
				.append("NULL").append(":").append(userId2)
				.toString();
		view.setRawCriteria(rawCrit);
		testAction.loadTrackerViewToForm(form, trackerLayout, view);
		loadReferenceValue = form.getReferenceHandlerSupport().getCurrentValue(trackerId, label.getId());
		assertEquals("old format of rawcriteria for user-typed field must be load properly", 
				convertUserIdsToReferences(new Object[] { "NULL", userId2 }), loadReferenceValue);
	}
	
	/**
	 * Joins the ids with commas, prefixing each with "1-" except the literal "NULL". For example,
	 * {7, "NULL", 9} gives "1-7,NULL,1-9".
	 */
	private String convertUserIdsToReferences(Object[] ids) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < ids.length; i++) {
			Object id = ids[i];
			if (buf.length() > 0) {
				buf.append(",");
			}
			if ("NULL".equals(id)) {
				buf.append(id);
			}
			else {
				buf.append("1-" + id); // user references use entity type 1
			}
		}
		return buf.toString();
	}
	
	public void testLoadingUserFieldsFromOldFormat () {
		testLoadingAnUserFieldFromOldFormat(assignedToField);
		testLoadingAnUserFieldFromOldFormat(submittedByField);
		testLoadingAnUserFieldFromOldFormat(modifiedByField);
		testLoadingAnUserFieldFromOldFormat(supervisorField);
	}
	
	/**
	 * New format wraps the comma-joined references in brackets with pipes. Two users 101 and 202
	 * give "5,e,[1-101|1-202]" for label 5, which must load back as "1-101,1-202".
	 */
	private void testLoadingAnUserFieldFromNewFormat(TrackerLayoutLabelDto label) {
		TrackerViewDto view = new TrackerViewDto();
		view.setId(randomId());
		Integer userId1 = randomId();
		Integer userId2 = randomId();
		// Array covariance lets the Integer array pass as Object[].
		String referencesToUsers = convertUserIdsToReferences(new Integer[] {userId1, userId2});
		String rawCrit = new StringBuilder()
				.append(label.getId()).append(",")
				.append('e').append(",")
				.append(saveDynamicChoiceValue(referencesToUsers)) /* new format */ 
				.toString();
		view.setRawCriteria(rawCrit);
		testAction.loadTrackerViewToForm(form, trackerLayout, view);
		String loadReferenceValue = form.getReferenceHandlerSupport().getCurrentValue(trackerId, label.getId());
		assertEquals("old format of rawcriteria for user-typed field must be load properly", 
				referencesToUsers, loadReferenceValue);
	}

	public void testLoadingUserFieldsFromNewFormat() {
		testLoadingAnUserFieldFromNewFormat(assignedToField);
		testLoadingAnUserFieldFromNewFormat(submittedByField);
		testLoadingAnUserFieldFromNewFormat(modifiedByField);
		testLoadingAnUserFieldFromNewFormat(supervisorField);
	}
	
	private void testSavingUserField(TrackerLayoutLabelDto label) {
		// Entity type 1 makes the filled value "1-<id>", the same shape that
		// convertUserIdsToReferences builds for the expected reload value.
		int referencedUserId = fillDynamicChoiceValue(1, label);
		String referencesToUsers = convertUserIdsToReferences(new Integer[] { new Integer(referencedUserId) });
		
		TrackerViewDto view = new TrackerViewDto();
		// The saved view must contain the user id, and loading it into a fresh form must give back
		// the same reference string.
		testAction.saveCriteraToDto(form, view, trackerLayout);
		assertCriterasContain(view, new String[] { "" + referencedUserId });
		
		TrackerViewForm nextForm = createFormBean();
		testAction.loadTrackerViewToForm(nextForm, trackerLayout, view);
		
		String referenceValue = nextForm.getReferenceHandlerSupport().getCurrentValue(trackerId, label.getId());
		assertEquals("Saved user value reload properly", referencesToUsers, referenceValue);
	}
	
	public void testSavingUserFields() {
		// The same shared form receives each user field's value in turn.
		testSavingUserField(assignedToField);
		testSavingUserField(submittedByField);
		testSavingUserField(modifiedByField);
		testSavingUserField(supervisorField);
	}
	
	protected String saveDynamicChoiceValue(String dynamicChoiceValue) {
		// Replaces each comma with a pipe and adds brackets, so "1-7,1-9" becomes "[1-7|1-9]"; the
		// regex "\\," matches a literal comma.
		return "[" + dynamicChoiceValue.replaceAll("\\,", "|") + "]";
	}
}
