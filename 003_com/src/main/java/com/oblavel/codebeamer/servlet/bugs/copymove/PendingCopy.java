package com.oblavel.codebeamer.servlet.bugs.copymove;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.servlet.bugs.PasteAssignFieldsForm;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds a pending copy/move in order if the user has to manually assign some fields before
 * executing the copy/move operation.
 * 
 * It wraps the original {@link CopyMoveCommand} and contains a {@code Map<TrackerDto(tracker id), PasteAssignFieldsForm>}
 * with incomplete PasteAssignFieldsForm objects that needs to be manually completed by the user.
 * 
 */
public class PendingCopy implements Serializable {

	/**
	 * The command to replay once every form in copyMoveResult has been completed.
	 */
	private CopyMoveCommand copyMoveCommand;
	private Map copyMoveResult;

	public PendingCopy(CopyMoveCommand copyMoveCommand, Map copyMoveResult) {
		this.copyMoveCommand = copyMoveCommand;
		this.copyMoveResult = copyMoveResult;
	}

	public CopyMoveCommand getCopyMoveCommand() {
		return copyMoveCommand;
	}

	public Map getCopyMoveResult() {
		return copyMoveResult;
	}

	/**
	 * Searches and returns the {@link PasteAssignFieldsForm} associated to the specified {@code trackerId}.
	 * 
	 * @param trackerId
	 * @param remove if {@code true} then removes the {@link PasteAssignFieldsForm} from the
	 * {@code Map<TrackerDto, PasteAssignFieldsForm>} and replaces with {@code null}
	 * 
	 * @return the {@link PasteAssignFieldsForm} or {@code null}  
	 */
	public PasteAssignFieldsForm findPasteAssignFieldsForm(Integer trackerId, boolean remove) {
		// Linear scan over all keys. A null trackerId throws NullPointerException on the first
		// entry.
		for (Iterator iTargetTrackers = copyMoveResult.entrySet().iterator(); iTargetTrackers
				.hasNext();) {
			Map.Entry entry = (Map.Entry) iTargetTrackers.next();
			TrackerDto tracker = (TrackerDto)entry.getKey();
			if (trackerId.equals(tracker.getId())) {
				PasteAssignFieldsForm form = (PasteAssignFieldsForm)entry.getValue();
				if (remove) {
					// The entry stays in the map with a null value, so a second lookup for the
					// same tracker returns null.
					entry.setValue(null);
				}
				return form;
			}
		}
		return null;
	}

}
