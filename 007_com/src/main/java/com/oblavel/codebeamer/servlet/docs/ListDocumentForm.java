package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.datatransfer.Clipboard;
import com.oblavel.codebeamer.datatransfer.DocumentSelection;
import com.oblavel.codebeamer.datatransfer.Transferable;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ListDocumentForm extends ActionForm {

	private String doc_id;
	private String proj_id;
	private Integer revision;
	private ArtifactDto currentDirectory;
	/** Baseline object */
	private transient Baseline baseline;
	/** Directory contents */
	private transient PaginatedDtoList<?> content;
	private int objectType = 1;
	private String action = "";
	private String searchPattern;
	private String mimeTypeFilter;

	private Set<String> mimeTypeFilterValues = ArtifactConstants.FILTER_FILE_EXTENSIONS.keySet();
	
	private Map<VersionReferenceDto<ArtifactDto>, String> selectedArtifactIds = new HashMap<VersionReferenceDto<ArtifactDto>, String>();

	public String getDoc_id() {
		return doc_id;
	}

	public void setDoc_id(String resId) {
		this.doc_id = resId;
	}

	public Integer getRevision() {
		return revision;
	}

	/**
	 * sets the revision.
	 * if the revision is 0 or less the revision is set to null (current).
	 */
	public void setRevision(Integer revision) {
		// Values of 0 or less become null, which means the current revision.
		this.revision = (revision != null && revision > 0) ? revision : null;
	}

	public Baseline getBaseline() {
		return baseline;
	}
	
	public void setBaseline(Baseline baseline) {
		this.baseline = baseline;
	}

	public ArtifactDto getCurrentDirectory() {
		return currentDirectory;
	}

	public void setCurrentDirectory(ArtifactDto currentDirectory) {
		this.currentDirectory = currentDirectory;
	}

	public String getDirectoryType() {
		// A current directory of type 12 is labelled as a baseline; without a current directory
		// the listing is the document root.
		return currentDirectory != null ? (currentDirectory.isA(12) ? "Baseline" : "Directory") : "Documents";
	}

	/**
	 * Returns the directory type of the document root node.
	 * Thus if the project has a baseline root document node tree the directory root type will be baseline
	 * instead of directory.
	 */
	public String getDirectoryRootType() {
		return (getRoot() != null && getRoot().getBaseline() != null || getDirectoryType().equals("Baseline")) ? "Baseline" : "Directory";
	}
	
	/**
	 * Returns the name of the baseline of the document root node.
	 */
	public String getRootBaselineName() {
		if (getDirectoryRootType().equals("Baseline")) {
			// The root's baseline name wins; otherwise this is the current directory's name, which
			// is non-null here because the root type can only be "Baseline" when a current
			// directory exists.
			return getRoot() != null && getRoot().getBaseline() != null ? getRoot().getBaseline().getName() : currentDirectory.getName();
		} else {
			return null;
		}
	}
	
	public ArtifactRevision<ArtifactDto> getRoot() {
		// Built anew on each call from the current directory, revision and baseline; null when no
		// directory is set.
		return currentDirectory != null ? new ArtifactRevision<ArtifactDto>(currentDirectory, revision, baseline) : null;
	}
	
	public void setContent(PaginatedDtoList<?> content) {
		this.content = content;
	}

	public PaginatedDtoList<?> getContent() {
		return content;
	}

	/**
	 * Returns the directory contents.<br/>
	 * Returns an empty collection instead of {@code null}, so methods
	 * of the returned collection can be called safely on the returned
	 * value of {@code getAllFileAttributes()} on the JSP page.
	 * @return the directory contents.
	 */
	public List<?> getAllFileAttributes() {
		return content != null && content.getList() != null ? content.getList() : Collections.EMPTY_LIST;
	}

	/**
	 * Checks whether the artifact is part of a document selection cut to the clipboard.
	 */
	public static boolean isCutToClipboard(Clipboard clipboard, IdentifiableDto artifact) {
		if (clipboard == null || artifact == null || !clipboard.isCut()) {
			return false;
		}

		Transferable content = clipboard.getContents();
		if (content instanceof DocumentSelection) {
			// The clipboard contents are read a second time here, so the null check is kept.
			DocumentSelection selection = (DocumentSelection) clipboard.getContents();
			return selection != null && selection.contains(artifact);
		} else {
			return false;
		}
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		this.setAction("");
		this.doc_id = null;
		this.revision = null;
		this.baseline = null;
		this.content = null;
		this.searchPattern = null;
	}

	public String getAction() {
		return (this.action == null) ? "" : this.action;
	}
	
	public void setAction(String actionName) {
		this.action = actionName;
	}
	
	public int getObjectType() {
		return objectType;
	}

	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public boolean isListingDocuments() {
		return this.objectType == 1;
	}

	public boolean isListingReports() {
		return this.objectType == 5;
	}

	public String getSearchPattern() {
		return searchPattern;
	}

	public void setSearchPattern(String searchPattern) {
		this.searchPattern = searchPattern;
	}

	/**
	 * Returns a string representation of an artifact
	 * that contains the artifacts ID and version seperated by '/'
	 * @see #getSelectedArtifactIds()
	 */
	public String getItemId(IdentifiableDto item) {
		if (item == null || item.getId() == null) {
			return "";
		}

		Integer version = null;
		if (item instanceof ArtifactRevision) {
			 ArtifactRevision artifactRevision = (ArtifactRevision)item;
			 // In a baseline the baseline root's id stands in for the version; for example, item
			 // 42 in a baseline rooted at 7 gives "42/7".
			 version = artifactRevision.getBaseline() != null ? artifactRevision.getBaseline().getRoot().getId() : artifactRevision.getVersion();
		} else if (item instanceof VersionReferenceDto) {
			version = ((VersionReferenceDto)item).getVersion();
		}

		// A missing or non-positive version gives the bare id, for example "42".
		return version != null && version > 0 ? item.getId().toString() + "/" + version : item.getId().toString();
	}

	public Set<VersionReferenceDto<ArtifactDto>> getArtifactIds() {
		return selectedArtifactIds != null ? selectedArtifactIds.keySet() : Collections.<VersionReferenceDto<ArtifactDto>> emptySet();
	}

	/**
	 * Get all the selected artifact ids encoded.
	 * This is the string representation of an artifact using its ID and version separated by '/'.
	 */
	public String[] getSelectedArtifactIds() {
		if (this.selectedArtifactIds == null || this.selectedArtifactIds.isEmpty()) {
			return new String[] {};
		} else {
			return this.selectedArtifactIds.values().toArray(new String[this.selectedArtifactIds.size()]);
		}
	}

	public void setSelectedArtifactIds(String[] artifactIds) {
		// Each call replaces the whole selection.
		this.selectedArtifactIds.clear();

		if (artifactIds != null) {
			for (String id : artifactIds) {
				try {
					Integer objId = null;
					Integer version = null;

					// Accepts "id" or "id/version", for example "42/3"; a blank part becomes null,
					// and a non-numeric entry throws and is skipped by the empty catch.
					int sepIdx = StringUtils.indexOf(id, "/");
					if (sepIdx < 0) {
						objId = NumberUtils.createInteger(StringUtils.trimToNull(id));
					} else {
						objId = NumberUtils.createInteger(StringUtils.trimToNull(id.substring(0, sepIdx)));
						version = NumberUtils.createInteger(StringUtils.trimToNull(id.substring(sepIdx + 1)));
					}

					// put an id AND an encoded version
					if (objId != null) {
						this.selectedArtifactIds.put(new VersionReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, objId, version), id);
					}
				} catch(Throwable e) {
				}
			}
		}
	}

	public boolean isSelected(IdentifiableDto artifact) {	
		// The artifact is cast to the same key type used when storing, so lookups match by id and
		// version.
		return this.selectedArtifactIds != null && this.selectedArtifactIds.containsKey(DocumentSelection.cast(artifact));
	}

	/** @see ListDocumentForm#proj_id */
	public String getProj_id() {
		return proj_id;
	}
	
	/** @see ListDocumentForm#proj_id */
	public void setProj_id(String proj_id) {
		this.proj_id = proj_id;
	}

	/**
	 * Returns the filter for artifact types.<br>
	 * @see ArtifactConstants#FILTER_FILE_EXTENSIONS
	 */
	public String getMimeTypeFilter() {
		return mimeTypeFilter;
	}

	/**
	 * Sets the filter for artifact types.<br>
	 * @see ArtifactConstants#FILTER_FILE_EXTENSIONS
	 */
	public void setMimeTypeFilter(String mimeTypeFilter) {
		this.mimeTypeFilter = mimeTypeFilter;
	}

	public Set<String> getMimeTypeFilterValues() {
		return mimeTypeFilterValues;
	}

	public void setMimeTypeFilterValues(Set<String> mimeTypeFilterValues) {
		this.mimeTypeFilterValues = mimeTypeFilterValues;
	}

}
