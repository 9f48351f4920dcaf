/*
 * Struts form bean that holds the state of an artifact listing page: the project and document ids,
 * the current directory, one page of artifacts, trash and search settings and the set of checked
 * artifact ids. Struts calls reset before it fills the bean from request parameters. Reset clears
 * the action, doc_id, content and search pattern, but the selection, directory, trash mode and
 * object type carry over. Selected ids are stored by parsed integer, so isSelected can test
 * membership, and the submitted strings can be sent back to the page.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.DocumentSelection;
import com.oblavel.codebeamer.datatransfer.Transferable;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ListDocumentForm extends ActionForm {
	private String doc_id, proj_id;

	private ArtifactDto currentDirectory;

	/**
	 * Transient, so the page is not serialized with the form, and reset clears it, so it must be
	 * set again on each request.
	 */
	private transient PaginatedDtoList<ArtifactDto> content;

	private boolean trashMode;
	/**
	 * isListingDocuments is true only for 1 and isListingReports only for 5, so any other value
	 * matches neither.
	 */
	private int objectType = 1;
	private String action = "";
	private String searchPattern;
	/**
	 * Keyed by the parsed id, with the submitted string as the value.
	 */
	private Map<Integer, String> selectedArtifactIds = new HashMap<Integer, String>();

	/**
	 * @return the doc_id
	 */
	public String getDoc_id() {
		return doc_id;
	}

	/**
	 * @param resId the resId to set
	 */
	public void setDoc_id(String resId) {
		doc_id = resId;
	}

	public void setContent(PaginatedDtoList<ArtifactDto> content) {
		this.content = content;
	}

	public PaginatedDtoList<ArtifactDto> getContent() {
		return content;
	}

	public List<ArtifactDto> getAllFileAttributes() {
		// Falls back to an empty list when there is no page or the page has no list, so views can
		// iterate without null checks.
		return content != null && content.getList() != null ? content.getList() : Collections.EMPTY_LIST;
	}

	public boolean isSelected(Integer id) {
		return id != null && selectedArtifactIds != null && selectedArtifactIds.containsKey(id);
	}

	/**
	 * True only for a cut, not a copy, whose contents are a DocumentSelection holding this
	 * artifact's id.
	 */
	public static boolean isCutToClipboard(Clipboard clipboard, ArtifactDto artifact) {
		if (clipboard != null && artifact != null && clipboard.isCut()) {
			Transferable content = clipboard.getContents();
			if (content instanceof DocumentSelection) {
				DocumentSelection selection = (DocumentSelection) clipboard.getContents();
				return selection != null && selection.contains(artifact.getId());
			}
			return false;
		}
		return false;
	}

	/**
	 * Reset bean properties to their default state, as needed.
	 * This method is called before the properties are repopulated by mapping form parameters.
	 *
	 * @param mapping The mapping used to select this instance
	 * @param request The servlet request we are processing
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		setAction("");

		doc_id = null;
		content = null;
		searchPattern = null;
	}

	public ArtifactDto getCurrentDirectory() {
		return currentDirectory;
	}

	public void setCurrentDirectory(ArtifactDto currentDirectory) {
		this.currentDirectory = currentDirectory;
	}

	public String getAction() {
		// Reads a null action as an empty string.
		return action == null ? "" : action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public boolean isListingDocuments() {
		return (objectType == 1);
	}

	public boolean isListingReports() {
		return objectType == 5;
	}

	public boolean isTrashMode() {
		return trashMode;
	}

	public void setTrashMode(boolean trashMode) {
		this.trashMode = trashMode;
	}

	public String getSearchPattern() {
		return searchPattern;
	}

	public void setSearchPattern(String searchPattern) {
		this.searchPattern = searchPattern;
	}

	public Set<Integer> getArtifactIds() {
		return selectedArtifactIds != null ? selectedArtifactIds.keySet() : Collections.EMPTY_SET;
	}

	public String[] getSelectedArtifactIds() {
		if (selectedArtifactIds == null || selectedArtifactIds.isEmpty()) {
			return new String[0];
		}
		// Order follows HashMap iteration, not the order in which the ids were submitted.
		return selectedArtifactIds.values().toArray(new String[selectedArtifactIds.size()]);
	}

	public void setSelectedArtifactIds(String[] artifactIds) {
		// Clearing first drops boxes that were checked before but are unchecked now.
		selectedArtifactIds.clear();

		if (artifactIds != null) {
			for (String id : artifactIds) {
				try {
					// Strings that do not parse, such as "abc", are skipped silently. "007" and
					// "7" share key 7, and the later string wins.
					selectedArtifactIds.put(Integer.valueOf(id), id);
				} catch (Throwable ex) {
				}
			}
		}
	}

	public String getProj_id() {
		return proj_id;
	}

	public void setProj_id(String proj_id) {
		this.proj_id = proj_id;
	}
}
