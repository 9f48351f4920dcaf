package com.oblavel.codebeamer.controller.form;

import com.oblavel.codebeamer.controller.support.ArtifactApprovalStepReorderingModel;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Editor form of an approval workflow. It is kept in the session while the workflow and its steps
 * are edited, and collects the pending (not yet saved) changes: steps to create or update, steps
 * to delete and the new order of the steps. A step to create gets a temporary negative id, so it
 * can be edited, ordered and deleted like a stored step before it is saved.
 */
public class CreateUpdateArtifactApprovalForm implements Serializable {

	/**
	 * Kept fixed so a form held in the session can still be deserialized after compatible class
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private Integer approvalworkflow_id;

	private ArtifactApprovalWorkflowDto artifactApproval = new ArtifactApprovalWorkflowDto();

	// The step selected in the editor (for editing or deleting)
	private Integer selectedStep;

	// The submit buttons of the editor: set (to the button's value) only when that button was pressed
	private String editStepSubmit;
	private String deleteStepSubmit;
	private String addNewStepSubmit;

	private ArtifactApprovalStepReorderingModel approvalStepOrdering = new ArtifactApprovalStepReorderingModel();

	/**
	 * Keyed by step id, temporary negative ids included; the LinkedHashMap keeps the order in
	 * which steps were first recorded, and re-putting an id keeps its place.
	 */
	private Map<Integer, ArtifactApprovalStepDto> stepsToCreateOrUpdate = new LinkedHashMap<Integer, ArtifactApprovalStepDto>();

	/**
	 * A list, so markStepForDeletion checks contains before adding to keep each id once.
	 */
	private List<Integer> stepsMarkedForDeletion = new ArrayList<Integer>();

	/**
	 * Holds only temporary negative ids of steps not saved yet.
	 */
	private Set<Integer> stepsToCreate = new HashSet<Integer>();

	/**
	 * Counts down from 0: the first new step gets -1, the next -2, so temporary ids never repeat
	 * within this form.
	 */
	private int lastGeneratedStepId = 0;

	/**
	 * Clears what belongs to a single request (the selected step and the pressed button); the
	 * pending changes are kept.
	 */
	public void reset() {
		selectedStep = null;
		editStepSubmit = null;
		deleteStepSubmit = null;
		addNewStepSubmit = null;
	}

	public boolean isNewArtifactApproval() {
		// A workflow without an id has not been stored yet.
		return artifactApproval.getId() == null;
	}

	public boolean hasPendingChanges() {
		// Reordering alone also counts as a pending change.
		return !stepsToCreateOrUpdate.isEmpty() || !stepsMarkedForDeletion.isEmpty() || approvalStepOrdering.hasChanges();
	}

	/**
	 * Records a created or edited step. A new step (without id) gets a temporary negative id.
	 */
	public void markStepToBeSaved(ArtifactApprovalStepDto step) {
		if (step.getId() == null) {
			// Pre-decrement, so the first id is -1 and never 0.
			step.setId(Integer.valueOf(--lastGeneratedStepId));
			stepsToCreate.add(step.getId());
		}
		// An edited step replaces the earlier entry under the same id.
		stepsToCreateOrUpdate.put(step.getId(), step);
	}

	/**
	 * Records that a step is to be deleted. A step that is not saved yet is simply dropped.
	 */
	public void markStepForDeletion(Integer stepId) {
		// A null id changes nothing.
		if (stepId == null) {
			return;
		}
		stepsToCreateOrUpdate.remove(stepId);
		// The ordering is keyed by the id as text, e.g. "-1" for the first new step.
		approvalStepOrdering.remove(stepId.toString());
		// remove returns true for a step not saved yet, which then just disappears; a stored step
		// is marked only once, even if it is deleted twice.
		if (!stepsToCreate.remove(stepId) && !stepsMarkedForDeletion.contains(stepId)) {
			stepsMarkedForDeletion.add(stepId);
		}
	}

	/**
	 * @return true if the step is a new one, not saved yet
	 */
	public boolean isStepToCreate(ArtifactApprovalStepDto step) {
		// A null step is never new, and a stored step's id is never in stepsToCreate.
		return step != null && stepsToCreate.contains(step.getId());
	}

	/**
	 * The leading underscore keeps these from being read as JavaBeans properties.
	 */
	public boolean _isEditStepSubmit() {
		return editStepSubmit != null;
	}

	public boolean _isDeleteStepSubmit() {
		return deleteStepSubmit != null;
	}

	public boolean _isAddNewStepSubmit() {
		return addNewStepSubmit != null;
	}

	public Integer getApprovalworkflow_id() {
		return approvalworkflow_id;
	}

	public void setApprovalworkflow_id(Integer approvalworkflow_id) {
		this.approvalworkflow_id = approvalworkflow_id;
	}

	public ArtifactApprovalWorkflowDto getArtifactApproval() {
		return artifactApproval;
	}

	public void setArtifactApproval(ArtifactApprovalWorkflowDto artifactApproval) {
		this.artifactApproval = artifactApproval;
	}

	public Integer getSelectedStep() {
		return selectedStep;
	}

	public void setSelectedStep(Integer selectedStep) {
		this.selectedStep = selectedStep;
	}

	public String getEditStepSubmit() {
		return editStepSubmit;
	}

	public void setEditStepSubmit(String editStepSubmit) {
		this.editStepSubmit = editStepSubmit;
	}

	public String getDeleteStepSubmit() {
		return deleteStepSubmit;
	}

	public void setDeleteStepSubmit(String deleteStepSubmit) {
		this.deleteStepSubmit = deleteStepSubmit;
	}

	public String getAddNewStepSubmit() {
		return addNewStepSubmit;
	}

	public void setAddNewStepSubmit(String addNewStepSubmit) {
		this.addNewStepSubmit = addNewStepSubmit;
	}

	public ArtifactApprovalStepReorderingModel getApprovalStepOrdering() {
		return approvalStepOrdering;
	}

	/**
	 * Returns the live map; changes made through it change the pending steps.
	 */
	public Map<Integer, ArtifactApprovalStepDto> getStepsToCreateOrUpdate() {
		return stepsToCreateOrUpdate;
	}

	public List<Integer> getStepsMarkedForDeletion() {
		return stepsMarkedForDeletion;
	}
}
