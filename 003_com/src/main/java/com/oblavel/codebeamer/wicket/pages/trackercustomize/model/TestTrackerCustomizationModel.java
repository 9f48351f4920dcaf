/*
 * Builds an in-memory TrackerCustomizationModel with a fixed layout for tests. The constructor
 * adds eight visible fields, two hidden ones, and optionally a reference field and a custom field,
 * each with six fake choices. It then replaces the workflow statuses with six named states and
 * creates four roles, which getRoles returns. The required and listable flags of each field are
 * random.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.model;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.ArrayList;
import java.util.List;

public class TestTrackerCustomizationModel extends TrackerCustomizationModel implements TestFields {

	/**
	 * Filled at the end of the constructor with four roles whose ids run 0 to 3.
	 */
	private List<RoleDto> roles;
	
	public TestTrackerCustomizationModel(TrackerDto tracker) {
		this(tracker, true);
	}

	/**
	 * Instance field initialisers run before this body, so the id counters below already hold
	 * their start values when the helpers use them.
	 */
	public TestTrackerCustomizationModel(TrackerDto tracker, boolean withReferenceField) {
		
		createFieldWithLayout(tracker, PRIORITY, 1005, "Priority", 1, false);
		createFieldWithLayout(tracker, STATUS, 1005, "Status", 1, false);
		
		createFieldWithLayout(tracker, ASSIGNED_TO, null, "Assigned to", 1, false);
		createFieldWithLayout(tracker, CATEGORY, null, "Category", 2, false);
		createFieldWithLayout(tracker, SEVERITY, null, "Severity", 1, false);
		createFieldWithLayout(tracker, RESOLUTION, null, "Resolution", 1, false);

		createFieldWithLayout(tracker, START_DATE, null, "Start date", 1, true);
		createFieldWithLayout(tracker, END_DATE, null, "End date", 1, false);

		createInvisibleFieldWithLayout(tracker, 4, null, "Submitted At", 1, false);
		createInvisibleFieldWithLayout(tracker, 6, null, "Submitted By", 1, false);
		
		// With false, the model has no reference field (id 1000, type 1006, association type 5)
		// and no custom field (id 10000, type 0).
		if(withReferenceField) {
			createReferenceField(tracker);
			createCustomField(tracker);
		}
		
		// The inherited status list is cleared first so it ends with exactly these six states,
		// with ids 0 to 5 in order.
		getWorkflowStatuses().clear();
		addWorkflowState("New");
		addWorkflowState("Unconfirmed");
		addWorkflowState("Verified");
		addWorkflowState("Resolved");
		addWorkflowState("Reopened");
		addWorkflowState("Closed");
		
		roles = new ArrayList<RoleDto>();
		roles.add(createRole("Customer"));
		roles.add(createRole("Project Admin"));	
		roles.add(createRole("Developer Intern"));
		roles.add(createRole("Developer Extern"));
	}

	/**
	 * Counter for role ids; each constructor run starts it at 0.
	 */
	int roleIdgen = 0;
	private RoleDto createRole(String roleName) {
		RoleDto role = new RoleDto();
		role.setId(roleIdgen++);
		role.setName(roleName);
		return role;
	}

	int wfIdgen = 0;
	private void addWorkflowState(String name) {
		TrackerChoiceOptionDto state = new TrackerChoiceOptionDto();
		state.setId(wfIdgen++);
		state.setName(name);
		getWorkflowStatuses().add(state);
	}

	/**
	 * Starts at 1000, so the single reference field created by the constructor gets id 1000.
	 */
	int referenceIds = 1000;
	private void createReferenceField(TrackerDto tracker) {
		Integer id = referenceIds++;
		TrackerLayoutLabelDto field = createFieldWithLayout(tracker, id, 1006, "Reference field #" + id, 1, false);
		field.setAssocTypeId(5);
	}
	
	/**
	 * Starts at 10000, giving the one custom field id 10000.
	 */
	int customFieldIds = 10000;
	private void createCustomField(TrackerDto tracker) {
		Integer id = customFieldIds++;
		createFieldWithLayout(tracker, id, 0, "Custom field #" + id, 1, false);
	}
	
	/**
	 * The field is added to the model before initChoices, which fills the choice list the model
	 * returns for that field.
	 */
	private TrackerLayoutLabelDto createFieldWithLayout(TrackerDto tracker, Integer id, Integer type, String label, int colspan, boolean breakrow) {
		TrackerLayoutLabelDto field = new TrackerLayoutLabelDto(id);
		field.setTracker(tracker);
		field.setValueType(type);
		field.setRequired(Math.random() > 0.5);
		field.setLabel(label);
		field.setColspan(colspan);
		field.setBreakRow(breakrow);
		field.setListable((Math.random()> 0.5));

		addNewField(field);
		
		initChoices(field);
		return field;
	}

	/**
	 * Visibility is turned off only after the field has been added to the model.
	 */
	private TrackerLayoutLabelDto createInvisibleFieldWithLayout(TrackerDto tracker, Integer id, Integer type, String label, int colspan, boolean breakrow) {
		TrackerLayoutLabelDto field = createFieldWithLayout(tracker, id, type, label, colspan, breakrow);
		setVisible(field, false);
		return field;
	}

	/**
	 * Adds six choices, the last named after the field's label, to the list the model keeps for
	 * the field.
	 */
	private void initChoices(TrackerLayoutLabelDto field) {
		List<TrackerChoiceOptionDto> list = new ArrayList<TrackerChoiceOptionDto>();
		addFakeChoice(list, "Lowest");
		addFakeChoice(list, "Low");
		addFakeChoice(list, "Normal");
		addFakeChoice(list, "High");
		addFakeChoice(list, "Highest");
		addFakeChoice(list, "Choice for " + field.getLabel());
		getChoices(field).addAll(list);
		
	}

	/**
	 * The id is the list size before adding, so the choices get ids 0 to 5; the label id and
	 * offset copy that id.
	 */
	private void addFakeChoice(List<TrackerChoiceOptionDto> list, String choiceName) {
		TrackerChoiceOptionDto choice = new TrackerChoiceOptionDto();
		choice.setId(list.size());
		choice.setLabelId(choice.getId());
		choice.setName(choiceName);
		choice.setVisible(Boolean.TRUE);
		choice.setOffset(choice.getId());
		list.add(choice);
	}

	@Override
	protected List<RoleDto> getRoles() {
		return roles;
	}

}
