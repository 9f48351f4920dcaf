/*
 * Tests that a PersistentTrackerCustomizationModel keeps its changes after a save and a fresh load
 * of the populated tracker. Most tests call loadModelAndSnapshot first, which loads the shared
 * model and a second, independent snapshot and checks that the two match. The test then changes
 * the model's field properties, permissions, choices, workflow settings, visibility or new custom
 * fields, and saves as the populated user. A model built by createModel is then loaded from the
 * same tracker, and assertModelsEqual compares it with the changed model, or with the snapshot
 * when nothing was changed. Many new values come from Math.random, so each run writes different
 * data.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.model;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.wicket.AbstractWicketTests;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PersistentTrackerCustomizationModelTests extends AbstractWicketTests {

	/**
	 * Used only to log the choice list of field 31, which is exempt from the non-empty choice
	 * check.
	 */
	private static final Logger logger = Logger.getLogger(PersistentTrackerCustomizationModelTests.class);

	/**
	 * Found in the populated data during onSetUp, and loaded again by every reload.
	 */
	private TrackerDto tracker;
	/**
	 * The model that each test changes and saves, built by createModel.
	 */
	private PersistentTrackerCustomizationModel model;

	/**
	 * Populated user passed to every save call.
	 */
	private UserDto user;
	/**
	 * Loaded by loadModelAndSnapshot before any change, so it keeps the pre-change state; only
	 * testImmediateSaveDoesNotChange compares a reload against it.
	 */
	private PersistentTrackerCustomizationModel snapshot;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		clearCachedPopulatedVariables = true;

		populateData();

		tracker = findPopulatedTracker();
		model = createModel();
		
		garbage.add(tracker);
		
		user = findPopulatedUser();
	}
	
	/**
	 * Every model in these tests comes from here, so each gets the same no-op workflow compaction
	 * and has its dependencies filled by inject; a bare constructor call would skip the injection.
	 */
	private PersistentTrackerCustomizationModel createModel() {
		PersistentTrackerCustomizationModel newModel = new PersistentTrackerCustomizationModel() {
			@Override
			public void compactWorkflowSettings() {
				// workflow settings are not compacted in these tests
			}
		};
		inject(newModel);
		return newModel;
	}

	/**
	 * A freshly loaded model has no selected field and meets the general load invariants.
	 */
	public void testLoad() {
		model.load(tracker);
		
		assertNull(model.getSelectedField());
		assertModelInvariantsAfterLoad(model);
	}

	/**
	 * There must be more than 10 fields in total and more than 10 visible, and fields 0, 32, 3 and
	 * 80 must be visible. Each field's default access model, for a null status, must be non-empty
	 * if the field is visible and empty if it is hidden. Choice fields that are not dynamic and
	 * not user references must have at least one choice, except field 31.
	 */
	private void assertModelInvariantsAfterLoad(PersistentTrackerCustomizationModel actual) {
		assertTrue(actual.getAllFields().size() > 10);
		List<TrackerLayoutLabelDto> visibleFields = actual.getFields();
		assertTrue(visibleFields.size() > 10);

		assertFieldVisibility(true, actual, 0);
		assertFieldVisibility(true, actual, 32);
		assertFieldVisibility(true, actual, 3);
		assertFieldVisibility(true, actual, 80);
		
		assertTrue(actual.getAllFields().containsAll(actual.getFields()));
		for(TrackerLayoutLabelDto field : actual.getAllFields()) {
			FieldAccessModel fa = actual.getFieldAccessModel(field, null);
			assertNotNull(fa);
			if(actual.getFields().contains(field)) {
				assertFalse("The visible fields must have some permission assigned", fa.isEmpty());
			} else {
				assertTrue(fa.isEmpty());
			}
			
			if(field.isChoiceField() && !field.isDynamicChoice() && !field.isUserReferenceField()) {
				List<TrackerChoiceOptionDto> choices = actual.getChoices(field);
				if(field.getId() == 31) {
					logger.info("field:" + field);
				} else {
					assertNotNull("Choices must not be empty for field: " + field, choices);
					assertTrue("Choices must not be empty for field:" + field, choices.size() > 0);
				}
			}
		}
	}

	/**
	 * Looks the field up by id and checks that isVisible and membership in getFields both agree
	 * with the expected flag.
	 */
	private void assertFieldVisibility(boolean visible, PersistentTrackerCustomizationModel actual, int id) {
		TrackerLayoutLabelDto field = actual.findField(id);
		assertEquals(visible, actual.isVisible(model.findField(id)));
		assertEquals(visible, actual.getFields().contains(field));
	}
	
	/**
	 * The snapshot is a separate object from createModel, so later changes to model do not reach
	 * it; the equality check makes two loads of the same tracker the baseline for later
	 * comparisons.
	 */
	private void loadModelAndSnapshot() {
		// Loading the model
		model.load(tracker);
		
		// Creating a snapshot of the model (does not change while the other modifies...)
		snapshot = createModel();
		snapshot.load(tracker);
		assertModelsEqual(model, snapshot);
	}

	/**
	 * A save with no changes must leave the stored state as loaded, so a fresh reload matches the
	 * untouched snapshot.
	 */
	public void testImmediateSaveDoesNotChange() {
		loadModelAndSnapshot();
		
		// Immediately saving does not change anything
		model.save(user);
		
		PersistentTrackerCustomizationModel reload = createModel();
		reload.load(tracker);
		assertModelsEqual(snapshot, reload);
	}

	/**
	 * Field lists and workflow statuses are compared as collections, but choices are compared in
	 * iteration order. Permissions are compared for the null status and then for each status of
	 * actual. Workflow settings are checked inside the status loop, so they are only compared when
	 * actual has at least one workflow status.
	 */
	private void assertModelsEqual(PersistentTrackerCustomizationModel expected, PersistentTrackerCustomizationModel actual) {
		assertEqualCollections(expected.getAllFields(), actual.getAllFields());
		assertEqualCollections(expected.getFields(), actual.getFields());

		assertEqualCollections(expected.getWorkflowStatuses(), actual.getWorkflowStatuses());

		for(TrackerLayoutLabelDto field : actual.getAllFields()) {
			// Choices should be equal
			assertEqualIterators(expected.getChoices(field).iterator(), actual.getChoices(field).iterator());

			// Permissions should be equal
			assertEqualPermissions(expected.getRoles(), expected.getFieldAccessModel(field, null), actual.getFieldAccessModel(field, null));
			for(TrackerChoiceOptionDto status : actual.getWorkflowStatuses()) {
				FieldAccessModel faSnapshot = expected.getFieldAccessModel(field, status);
				FieldAccessModel faReload = actual.getFieldAccessModel(field, status);
				assertEqualPermissions(expected.getRoles(), faSnapshot, faReload);

				// Workflow settings
				assertEqualWorkflowSettings(field, expected, actual);
			}
		}
	}

	/**
	 * Both maps are keyed by status; key sets must match, then each expected value must equal the
	 * actual value for the same key.
	 */
	private void assertEqualWorkflowSettings(TrackerLayoutLabelDto field, PersistentTrackerCustomizationModel expectedModel, PersistentTrackerCustomizationModel actualModel) {
		Map<NamedDto, TrackerLayoutLabelDto> expected = expectedModel.getWorkflowSettings(field);
		Map<NamedDto, TrackerLayoutLabelDto> workflowSettings = actualModel.getWorkflowSettings(field);
		assertEqualCollections(expected.keySet(), workflowSettings.keySet());
		for(NamedDto status : expected.keySet()) {
			assertEquals(expected.get(status), workflowSettings.get(status));
		}
	}

	/**
	 * Only READ and EDIT are compared, and only for roles in the given list, which callers always
	 * take from the expected model.
	 */
	private void assertEqualPermissions(List<RoleDto> roles, FieldAccessModel expected, FieldAccessModel other) {
		for(RoleDto role : roles) {
			assertEquals("READ permission should be same for:" + role, expected.hasPermission(role, FieldAccessModel.Permission.READ), other.hasPermission(role, FieldAccessModel.Permission.READ));
			assertEquals("WRITE permission should be same for:" + role, expected.hasPermission(role, FieldAccessModel.Permission.EDIT), other.hasPermission(role, FieldAccessModel.Permission.EDIT));
		}
	}

	/**
	 * The reload is compared with model, not snapshot, because model now holds the changed values
	 * of field 80.
	 */
	public void testSaveFieldProperties() {
		loadModelAndSnapshot();
		
		// Changing properties of a field
		TrackerLayoutLabelDto description = changeAField();
		
		// Saving
		model.save(user);
		
		// Reloading
		PersistentTrackerCustomizationModel reloaded = createModel(); 
		reloaded.load(tracker);
		
		// The field must have the changed properties
		assertChangedField(description, reloaded);

		// Everything must be the same as before (including choices, permissions)
		assertModelsEqual(model,reloaded);
	}

	/**
	 * Permissions of field 80 under the null status are randomised, saved, and must come back
	 * unchanged after a reload.
	 */
	public void testPermissionChanges() {
		loadModelAndSnapshot();
		
		// Changing permissions for a field
		TrackerLayoutLabelDto description = model.findField(80);
		changePermissions(model, description);
		
		// Saving
		model.save(user);
		
		// Reloading
		PersistentTrackerCustomizationModel reloaded = createModel();
		reloaded.load(tracker);
		
		// The model must be the same as before
		assertModelsEqual(model,reloaded);
	}

	private void changePermissions(PersistentTrackerCustomizationModel actual, TrackerLayoutLabelDto field) {
		FieldAccessModel fa = actual.getFieldAccessModel(field, null);
		changePermissionsRandomly(fa);
	}

	/**
	 * Each role's READ and EDIT flags are drawn independently with about even odds, so some may
	 * keep their old values.
	 */
	private void changePermissionsRandomly(FieldAccessModel fa) {
		for(RoleDto role : model.getRoles()) {
			fa.setPermission(role, FieldAccessModel.Permission.READ, Math.random() > 0.5);
			fa.setPermission(role, FieldAccessModel.Permission.EDIT, Math.random() > 0.5);
		}
	}

	/**
	 * A new choice is added to the CATEGORY field; the save must persist it and give it an id.
	 */
	public void testChoiceValuesChange() {
		loadModelAndSnapshot();
		
		// Changing choices for a field
		TrackerLayoutLabelDto choiceField = model.findField(TestFields.CATEGORY);
		changeChoices(model, choiceField);
		
		// Saving
		model.save(user);
		
		// Reloading
		PersistentTrackerCustomizationModel reloaded = createModel();
		reloaded.load(tracker);
		
		// The new choice must appear after the reload
		assertNewChoiceExists(reloaded, choiceField);

		// The model must be the same as before
		assertModelsEqual(model,reloaded);
	}

	/**
	 * The option returned by addNewChoice is named and made visible after it is added, and
	 * assertNewChoiceExists later finds it by that name.
	 */
	private void changeChoices(PersistentTrackerCustomizationModel actual, TrackerLayoutLabelDto field) {
		TrackerChoiceOptionDto newChoice = actual.addNewChoice(field);
		newChoice.setName("newChoice");
		newChoice.setVisible(Boolean.TRUE);
	}

	/**
	 * Searches by the name "newChoice" and stops at the first match. The save must have assigned a
	 * positive id, visible TRUE and an offset; if no choice has that name, the test fails.
	 */
	private void assertNewChoiceExists(PersistentTrackerCustomizationModel actual, TrackerLayoutLabelDto field) {
		List<TrackerChoiceOptionDto> choices = actual.getChoices(field);
		for(TrackerChoiceOptionDto choice : choices) {
			if(choice.getName().equals("newChoice")) {
				assertNotNull(choice.getId());
				assertTrue(choice.getId() > 0);
				assertEquals(Boolean.TRUE, choice.isVisible());
				assertNotNull("New choice must have some offset number assigned", choice.getOffset());
				return;
			}
		}
		fail("New choice field is missing");
	}

	/**
	 * Field 80 gets new workflow-dependent settings for the first status and random permissions
	 * for the second; both must survive the save.
	 */
	public void testWorkflowSettings() {
		loadModelAndSnapshot();
		
		// Changing workflow dependent settings
		TrackerLayoutLabelDto description = model.findField(80);
		TrackerLayoutLabelDto settings = changeWorkflowDependentSettings(model, description);
		
		// Saving
		model.save(user);
		
		// Reloading
		PersistentTrackerCustomizationModel reloaded = createModel();
		reloaded.load(tracker);
		
		// Checking the new workflow dependent settings
		assertWorkflowDependentSettings(model, reloaded, settings);

		// The model must be the same as before
		assertModelsEqual(model,reloaded);
	}

	/**
	 * Needs at least two workflow statuses, since it reads index 1. The settings are a copy of the
	 * field with a random required flag and a default value prefixed "workflow-default-value".
	 * That copy is registered for status 0, and the permissions under status 1 are randomised.
	 */
	private TrackerLayoutLabelDto changeWorkflowDependentSettings(PersistentTrackerCustomizationModel actual, TrackerLayoutLabelDto field) {
		TrackerChoiceOptionDto status = actual.getWorkflowStatuses().get(0);
		TrackerLayoutLabelDto settings = new TrackerLayoutLabelDto(field);
		settings.setRequired(Math.random() > 0.5);
		settings.setDefaultValue("workflow-default-value " + Math.random());
		actual.addWorkflowSettings(field, status, settings);
		
		TrackerChoiceOptionDto status2 = actual.getWorkflowStatuses().get(1);
		FieldAccessModel fa = actual.getFieldAccessModel(field, status2);
		changePermissionsRandomly(fa);
		return settings;
	}

	/**
	 * Looks the settings up through the copy returned by changeWorkflowDependentSettings, reading
	 * status 0 for required and default value and status 1 for permissions, in the same order they
	 * were set.
	 */
	private void assertWorkflowDependentSettings(PersistentTrackerCustomizationModel expected, PersistentTrackerCustomizationModel actual, TrackerLayoutLabelDto expectedValues) {
		TrackerChoiceOptionDto status = actual.getWorkflowStatuses().get(0);
		TrackerLayoutLabelDto wfSettings = actual.getWorkflowSettings(expectedValues).get(status);
		assertEquals(expectedValues.getRequired(), wfSettings.getRequired());
		assertEquals(expectedValues.getDefaultValue(), wfSettings.getDefaultValue());
		assertTrue(wfSettings.getDefaultValue().startsWith("workflow-default-value"));
		
		TrackerChoiceOptionDto status2 = (TrackerChoiceOptionDto) actual.getWorkflowStatuses().get(1);
		FieldAccessModel expectedFa = expected.getFieldAccessModel(expectedValues, status2);
		FieldAccessModel fa = actual.getFieldAccessModel(expectedValues, status2);
		assertEqualPermissions(expected.getRoles(), expectedFa, fa);
	}

	/**
	 * All kinds of change are made before one save: field 80's properties, its default
	 * permissions, then a new CATEGORY choice, then workflow settings on field 80.
	 */
	public void testEverythingOnAFieldChanges() {
		loadModelAndSnapshot();
		
		// Changing everything on a field
		TrackerLayoutLabelDto description = changeAField();
		changePermissions(model, description);
		TrackerLayoutLabelDto choiceField = model.findField(TestFields.CATEGORY);
		changeChoices(model, choiceField);
		TrackerLayoutLabelDto wfsettings = changeWorkflowDependentSettings(model, description);
		
		// Saving
		model.save(user);
		
		// Reloading
		PersistentTrackerCustomizationModel reloaded = createModel();
		reloaded.load(tracker);
		assertChangedField(description, reloaded);
		assertNewChoiceExists(reloaded, choiceField);
		assertWorkflowDependentSettings(model, reloaded, wfsettings);
		assertModelsEqual(model,reloaded);
	}
	
	/**
	 * Finds the reloaded field by the changed field's id; it must exist before its properties are
	 * compared.
	 */
	private void assertChangedField(TrackerLayoutLabelDto description, PersistentTrackerCustomizationModel reloaded) {
		// Checking fields of the Description field
		TrackerLayoutLabelDto reloadedDescription = reloaded.findField(description.getId());
		assertNotNull(reloadedDescription);
		assertChangedFieldsEqual(description, reloadedDescription);
	}

	/**
	 * The tracker object is left out of the bean comparison, so only the tracker id is compared.
	 */
	private void assertChangedFieldsEqual(TrackerLayoutLabelDto description, TrackerLayoutLabelDto reloadedDescription) {
		// Checking properties except for those that mustn't change
		assertBeanEquals(description, reloadedDescription, "tracker", "required", "defaultValue", "listable");
		
		// The tracker field must not change
		assertEquals(description.getTrackerId(), reloadedDescription.getTrackerId());
	}

	/**
	 * Changes field 80 in place inside model. Random ranges: cols and rows fall in 0..49, and
	 * colspan is 1 + (int)(r * 2) with r in [0,1), so it is 1 or 2; for example r = 0.7 gives 1 +
	 * 1 = 2.
	 */
	private TrackerLayoutLabelDto changeAField() {
		TrackerLayoutLabelDto description = model.findField(80);
		description.setRequired(Boolean.TRUE); // <- this must not change
		description.setDefaultValue("default " + Math.random()); // <- this must not change
		description.setListable((Math.random() > 0.5)); // <- this must not change
		description.setTitle("title " + Math.random());
		description.setMinValue("min " + Math.random());
		description.setMaxValue("min " + Math.random());
		description.setMultipleSelection(Math.random() > 0.5);
		description.setCols((int)(Math.random() * 50));
		description.setRows((int)(Math.random() * 50));
		description.setColspan(1 + (int)(Math.random() * 2));
		description.setBreakRow(Math.random() > 0.5);
		return description;
	}
	
	/**
	 * Field 9 is hidden and saved, then shown again with a READ grant; visible fields need a
	 * non-empty access model. The same reloaded object is loaded a second time to read the new
	 * state.
	 */
	public void testFieldVisibility() {
		loadModelAndSnapshot();
		
		// Hiding a field 
		TrackerLayoutLabelDto field = model.findField(9);
		model.setVisible(field, false);
		
		model.save(user);
		
		PersistentTrackerCustomizationModel reloaded = createModel();
		reloaded.load(tracker);
		
		assertFalse(reloaded.isVisible(field));
		
		// Showing a hidden field
		grantSomePermissions(model, field);
		model.save(user);
		reloaded.load(tracker);
		assertTrue(reloaded.isVisible(field));
	}
	
	/**
	 * Makes the field visible and gives READ to the first role in the default access model, enough
	 * to count as visible after a reload.
	 */
	private void grantSomePermissions(PersistentTrackerCustomizationModel actual, TrackerLayoutLabelDto field) {
		RoleDto role = actual.getRoles().get(0);
		model.setVisible(field, true);
		model.getFieldAccessModel(field, null).setPermission(role, FieldAccessModel.Permission.READ, true);
	}

	/**
	 * createNewCustomField gives the field an id before any save, so the reload can find it by
	 * that id and check its type 3 and its other properties.
	 */
	public void testCreatingNewCustomField() {
		loadModelAndSnapshot();
		
		// Creating a new custom field
		int type = 3;
		TrackerLayoutLabelDto field = model.createNewCustomField();
		field.setValueType(3);
		assertNotNull(field);
		assertNotNull(field.getId());
		grantSomePermissions(model, field);
		
		// Saving it
		model.save(user);
		
		// Reloading
		PersistentTrackerCustomizationModel reloaded = createModel();
		reloaded.load(tracker);
		
		// Checking
		TrackerLayoutLabelDto reField = reloaded.findField(field.getId());
		assertCustomFieldProperties(type, reField);
		assertChangedFieldsEqual(field, reField);
	}

	/**
	 * A saved custom field must not be a choice field, must be user-defined, must have a property
	 * starting with "customField", and must keep the given value type.
	 */
	private void assertCustomFieldProperties(int type, TrackerLayoutLabelDto reField) {
		assertNotNull(reField);
		assertNotNull(reField.getId());
		assertFalse(reField.isChoiceField());
		assertTrue(reField.isUserDefined());
		assertTrue(reField.getProperty().startsWith("customField"));
		assertNotNull(reField.getValueType());
		assertEquals(type, reField.getValueType().intValue());
	}

	public void testCreatingNewCustomChoice() {
		loadModelAndSnapshot();
		
		// Creating a new custom choice
		TrackerLayoutLabelDto field = model.createNewCustomChoice();
		assertNotNull(field);
		assertNotNull(field.getId());
		grantSomePermissions(model, field);
		
		// Saving it
		model.save(user);

		// Reloading
		PersistentTrackerCustomizationModel reloaded = createModel();
		reloaded.load(tracker);
		
		// Checking
		TrackerLayoutLabelDto reField = reloaded.findField(field.getId());
		assertCustomChoiceProperties(reField);
		assertChangedFieldsEqual(field, reField);
	}

	/**
	 * A saved custom choice must be a choice field, must not be user-defined, must have a property
	 * starting with "choiceList", and must have a null value type.
	 */
	private void assertCustomChoiceProperties(TrackerLayoutLabelDto reField) {
		assertNotNull(reField);
		assertNotNull(reField.getId());
		assertTrue(reField.isChoiceField());
		assertFalse(reField.isUserDefined());
		assertTrue(reField.getProperty().startsWith("choiceList"));
		assertNull(reField.getValueType());
	}

	/**
	 * The value type changes from 3 to 1005 before the first save, so the saved field must have
	 * the custom choice properties.
	 */
	public void testCustomFieldTypeChanges() {
		loadModelAndSnapshot();
		
		// Creating a new custom field
		int type = 3;
		TrackerLayoutLabelDto field = model.createNewCustomField();
		field.setValueType(3);
		assertNotNull(field);
		assertNotNull(field.getId());
		grantSomePermissions(model, field);
		
		// Changing it into a choice
		field.setValueType(1005);
		
		// Saving it
		model.save(user);
		
		// Reloading
		PersistentTrackerCustomizationModel reloaded = createModel();
		reloaded.load(tracker);
		
		// Checking
		TrackerLayoutLabelDto reField = reloaded.findField(field.getId());
		assertCustomChoiceProperties(reField);
	}

	/**
	 * The reverse of testCustomFieldTypeChanges: a custom choice gets value type 3 before saving
	 * and must reload with the custom field properties.
	 */
	public void testCustomFieldTypeChangesOpposite() {
		loadModelAndSnapshot();

		// Creating a new custom choice
		int type = 3;
		TrackerLayoutLabelDto field = model.createNewCustomChoice();
		assertNotNull(field);
		assertNotNull(field.getId());
		grantSomePermissions(model, field);
		
		// Changing it into a custom field
		field.setValueType(3);
		
		// Saving it
		model.save(user);
		
		// Reloading
		PersistentTrackerCustomizationModel reloaded = createModel();
		reloaded.load(tracker);
		
		// Checking
		TrackerLayoutLabelDto reField = reloaded.findField(field.getId());
		assertCustomFieldProperties(type, reField);
	}

}
