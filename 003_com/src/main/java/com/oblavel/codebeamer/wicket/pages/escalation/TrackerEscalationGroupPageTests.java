/*
 * Tests the tracker escalation group page. Before each test, onSetUp populates data, creates a
 * tracker view on the populated tracker, and builds the page from that view's id and tracker id.
 * PageTester opens the page, forces the first rule's anchor to BEFORE, and fills that rule's row
 * with the values from createFormData. The tests then submit with "addEdit" or "addMore" and check
 * the rules in the model, the feedback messages and the redirect. testValidation overrides
 * createFormData to supply an offset that cannot compile.
 */
package com.oblavel.codebeamer.wicket.pages.escalation;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wicket.AbstractWicketTests;
import com.oblavel.codebeamer.wicket.pages.escalation.model.TrackerEscalationEditModel;

import java.io.Serializable;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.collections.Predicate;
import org.apache.wicket.Component;
import org.apache.wicket.PageParameters;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.util.tester.FormTester;

public class TrackerEscalationGroupPageTests extends AbstractWicketTests {

	/**
	 * The three fields are rebuilt in onSetUp for every test, so no test sees another test's page
	 * or view.
	 */
	private TrackerDto tracker;
	private TrackerEscalationGroupPage page;
	private TrackerViewDto trackerView;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		clearCachedPopulatedVariables = true;
		populateData();
		tracker = findPopulatedTracker();
		
		// This must come after findPopulatedTracker, because createTrackerView reads the tracker's
		// id.
		trackerView = createTrackerView();
		
		PageParameters params = new PageParameters();
		params.add("viewId", String.valueOf(trackerView.getId()));
		params.add("tracker_id", String.valueOf(trackerView.getEntityId()));

		page = new TrackerEscalationGroupPage(params);
		inject(page);
	}


	private TrackerViewDto createTrackerView() {
		TrackerViewDto view = TestObjectFactory.createTrackerView();
		view.setUser(null);
		view.setEntityId(tracker.getId());
		view.setTypeId(TrackerViewDto.TRACKER_VIEW_TYPE);
		trackerViewDao.create(view);
		garbage.add(view);
		return view;
	}

	/**
	 * Opens the page and fills the form fields of the first rule
	 */
	class PageTester {
		/**
		 * Both fields are filled by execute: rule is the model's first rule, and formData holds
		 * the values typed into the form, which the tests later compare with the stored rule.
		 */
		TrackerItemEscalationRuleDto rule;
		TrackerItemEscalationRuleDto formData;
		
		public FormTester execute() {
			TrackerEscalationEditModel model = page.getEscalationEditModel();
			
			// The page must start with exactly three rules. testAddMorebutton relies on this when
			// it expects five rules after "addMore".
			Assert.assertEquals(3, model.getRules().size());
			rule = model.getRules().get(0);

			//make sure, that the the test works in case of existing ".after" rules
			rule.setAnchor(TrackerItemEscalationRuleDto.Anchor.BEFORE);

			// The anchor is changed on the model before the page renders, so the row shows BEFORE.
			tester.startPage(page);
			// Rows are looked up by the rule object, and only after startPage has rendered the
			// list.
			ListItem rule0listView = page.findListItemForRule(rule);
			Assert.assertNotNull(rule0listView);

			// The form is used only to turn each row component into a path relative to it, which
			// is what FormTester.setValue expects.
			Form form = (Form) (findRequiredComponentWithWicketId(page, "form"));
			FormTester formTester = tester.newFormTester("body:form");
			
			formData = createFormData();
			setFormData(rule0listView, form, formTester, formData);
			return formTester;
		}

		protected TrackerItemEscalationRuleDto createFormData() {
			final TrackerItemEscalationRuleDto _formData = new TrackerItemEscalationRuleDto();
			// The predicate is the view created in onSetUp. The offset is the text "99", read in
			// the HOURS unit.
			_formData.setPredicate(trackerView);
			_formData.setOffset("99");
			_formData.setUnit(TrackerItemEscalationRuleDto.HOURS);
			_formData.setAnchor(TrackerItemEscalationRuleDto.Anchor.BEFORE);
			_formData.setFieldId(9);
			_formData.setStatusId(5);
			_formData.setAudience(2);
			_formData.setOnlyMembers(Boolean.FALSE);
			return _formData;
		}
	}
	
	public void testEditRule() {
		PageTester pageTester = new PageTester();
		FormTester formTester = pageTester.execute();

		formTester.submit("addEdit");
		
		TrackerItemEscalationRuleDto rule = page.getEscalationEditModel().getRules().get(0);
		// Generated or derived properties are left out of the comparison, and every other property
		// must match what was typed.
		assertBeanEquals(pageTester.formData, rule, "listeners", "compiledOffset", "id", "level");
		assertTrue(rule.getListeners() == null || rule.getListeners().isEmpty());

		tester.hasNoErrorMessage();
		// A successful save redirects, and the target must contain the URL-encoded customize path.
		String redirected = tester.getServletResponse().getRedirectLocation();
		assertNotNull(redirected);
		assertTrue("must be redirected back to customize page!", 
				redirected.indexOf(URLCoder.encode("/proj/tracker/customize.do")) != -1);
	}

	private void setFormData(ListItem row, Form form, FormTester formTester, TrackerItemEscalationRuleDto formData) {
		Component offset = findComponentWithWicketId(row, "offset");
		// Each value is set as its form text: the unit and ids go through String.valueOf, and the
		// anchor uses its enum name.
		formTester.setValue(getRelativePath(form, offset), formData.getOffset());

		Component units = findComponentWithWicketId(row, "units");
		formTester.setValue(getRelativePath(form, units), String.valueOf(formData.getUnit()));

		Component anchors = findComponentWithWicketId(row, "anchors");
		formTester.setValue(getRelativePath(form, anchors), formData.getAnchor().name());

		Component fields = findComponentWithWicketId(row, "fields");
		formTester.setValue(getRelativePath(form, fields), String.valueOf(formData.getFieldId()));

		Component statuses = findComponentWithWicketId(row, "statuses");
		formTester.setValue(getRelativePath(form, statuses), String.valueOf(formData.getStatusId()));

		// The three checkboxes use flags 2, 4 and 8. Each one is ticked when formData.isAudience
		// returns true for its flag.
		setAudienceCheckbox(row, form, formTester, formData, "notifySubmitter", 2);
		setAudienceCheckbox(row, form, formTester, formData, "notifyAssignees", 4);
		setAudienceCheckbox(row, form, formTester, formData, "notifySupervisors", 8);
	}

	private void setAudienceCheckbox(ListItem row, Form form, FormTester formTester, TrackerItemEscalationRuleDto formData, String checkboxName, int audience) {
		Component notifyCheckbox = findComponentWithWicketId(row, checkboxName);
		String relativePath = getRelativePath(form, notifyCheckbox);
		// A null audience leaves the checkbox unticked without calling isAudience.
		boolean value = formData.getAudience() != null && formData.isAudience(audience);
		formTester.setValue(relativePath, value);
	}

	/**
	 * Tests if validation failure is handled correctly
	 */
	public void testValidation() {
		PageTester pageTester = new PageTester() {
			@Override
			protected TrackerItemEscalationRuleDto createFormData() {
				TrackerItemEscalationRuleDto _formData = super.createFormData();
				// Math.random makes the invalid offset text differ on every run. Its compilation
				// must fail with the "Limit" message asserted below.
				_formData.setOffset("invalid-data" + Math.random());
				return _formData;
			}
		};
		FormTester formTester = pageTester.execute();

		formTester.submit("addEdit");

		TrackerItemEscalationRuleDto rule = page.getEscalationEditModel().getRules().get(0);
		// The predicate is also excluded here, unlike testEditRule.
		assertBeanEquals(pageTester.formData, rule, "listeners", "compiledOffset", "id", "level", "predicate");
		assertTrue(rule.getListeners() == null || rule.getListeners().isEmpty());
		
		// 400 is Wicket's FeedbackMessage.ERROR level, so only error messages are collected.
		List<Serializable> validationMessages = tester.getMessages(400);
		assertFalse("must be at least one validation error", validationMessages.isEmpty());
		assertHasErrorMessage(new Predicate() {
			public boolean evaluate(Object object) {
				return object.toString().indexOf("Compiling the 'Limit' expression failed") != -1;
			}
		});
		assertStaysOnPage();
	}
	
	/**
	 * A null redirect location means the submit re-rendered the same page instead of navigating
	 * away.
	 */
	private void assertStaysOnPage() {
		String redirected = tester.getServletResponse().getRedirectLocation();
		assertNull(redirected);
	}


	/**
	 * Tests if more rules are added when the user clicks the 'Add more' button
	 */
	public void testAddMorebutton() {
		PageTester pageTester = new PageTester();
		FormTester formTester = pageTester.execute();
		// "addMore" must keep the user on the page and grow the list from three rules to five.
		formTester.submit("addMore");
		assertStaysOnPage();
		assertEquals("Added more rules", 5, page.getEscalationEditModel().getRules().size());
	}

}
