/*
 * Struts form bean behind adding or editing a document: it carries the target project, directory
 * and document ids, a new name, description, owner, status and custom attributes. reset pre-fills
 * the fields from the request and, when a document id resolves to a stored document, from that
 * document, which takes precedence. validate first requires either a document id with a non-blank
 * name or at least one upload, then checkPermission finds the target document by id or by the
 * uploaded file's name and reports naming conflicts, write denial, foreign locks or missing add
 * permission. The remaining getters feed the page's owner and status select lists.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.struts.UploadFileForm;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class DocumentAttributesForm extends UploadFileForm {

	private static final Logger logger = Logger.getLogger(DocumentAttributesForm.class);

	/**
	 * Manager singletons are fetched once at class load and shared by every form instance.
	 */
	private static final UserManager userManager = UserManager.getInstance();
	private static final ProjectManager projectManager = ProjectManager.getInstance();
	private static final ArtifactManager artifactManager = ArtifactManager.getInstance();

	private static final int PERMISSION_MEMBERS_CAN_READ_MODIFY = 2;

	/**
	 * The default permission value comes from the constant; this class only stores it through the
	 * getter and setter.
	 */
	private int permission = PERMISSION_MEMBERS_CAN_READ_MODIFY;
	/**
	 * The id setters store zero or negative ids as null. proj_id is also assigned directly in
	 * reset from the current project, which bypasses that rule.
	 */
	private Integer proj_id;
	private Integer dir_id;
	private Integer doc_id;
	private Integer revision;
	private String newName;
	private String description;
	private String description_format;

	private String comment;

	private Integer selectedOwnerId;
	/**
	 * -1 means no status. It matches the "--" entry that getStatusOptions puts first and the
	 * fallback reset uses for documents without a status.
	 */
	private int status_id = -1;
	private boolean extract; // extract uploaded files?
	private boolean directory;

	/**
	 * When uploading a new file, set this if you want to create a new version if the document already exists.
	 */
	private boolean uploadNewVersion;
	
	protected String keptHistoryEntries;
	
	/**
	 * Created lazily by setAttribute and null until a first non-blank value arrives.
	 */
	private Map<String, String> attributes;

	public boolean getExtract() {
		return extract;
	}

	public void setExtract(boolean value) {
		extract = value;
	}

	/**
	 * Adds at most one global error and then returns, so the order of checks decides which message
	 * wins. A found document is checked for an id mismatch, then a rename collision, then
	 * writability, then a lock. With no document, a given doc_id is reported as not found, and a
	 * new upload at project root needs the project's document_add permission. A new upload into a
	 * directory gets no check here.
	 */
	private void checkPermission(final ActionErrors errors, final HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ArtifactDto document = getDocument(user, request);

		if (document != null) {
			// The document matched a different id than the one being edited, so a same-named
			// document already occupies the target.
			if (doc_id != null && !doc_id.equals(document.getId())) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("docs.exists", document.getName()));
				return;
			}
			// Runs only when the name actually changes. For example, renaming "a.txt" to "b.txt"
			// searches the same project and directory for "b.txt" and fails if anything, file or
			// directory, already has that name.
			if (newName != null && !StringUtils.equals(document.getName(), newName)) {
				ArtifactDto example = new ArtifactDto();
				example.setProject(proj_id != null ? new ProjectDto(proj_id, null) : null);
				example.setParent(dir_id != null ? new ArtifactDto(dir_id, null) : null);
				example.setName(newName);
				ArtifactDto existing = artifactManager.findByExample(null, example);
				if (existing != null) {
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(existing.isDirectory() ? "docs.add.document.isdirectory" : "docs.exists", newName));
					return;
				}
			}
			if (!document.isWritable()) {
				logger.info("Document is not writable: " + document.toString());
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("docs.edit.doc.permission.denied", user.getName(), document.getName()));
				return;
			}
			ArtifactAdditionalInfoDto info = document.getAdditionalInfo();
			// A lock held by the current user does not block the edit; only another user's lock
			// does.
			UserDto lockedBy = info == null ? null : info.getLockedBy();
			if (lockedBy != null && !IdentifiableDto.equals(lockedBy, user)) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("docs.locked", document.getName()));
				return;
			}
		} else {
			if (doc_id != null) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("docs.not.found", doc_id));
				return;
			}
			if (dir_id == null) {
				// Permission is evaluated through the user's entity cache against the project
				// named by proj_id.
				EntityCache cache = EntityCache.getInstance(user);
				ProjectDto project = cache.getProject(proj_id);
				if (!cache.hasPermission(project, ProjectPermission.document_add)) {
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("docs.add.permission.denied", user.getName()));
					return;
				}
			}
		}
	}

	/**
	 * Get existing document based on the doc_id or based on the uploaded file's name and parent directory.
	 * @return a document
	 */
	private ArtifactDto getDocument(UserDto user, HttpServletRequest request) {
		// Only the first key of the uploaded files map is used as the name; further uploads don't
		// affect the lookup. With no upload the name stays null, so the search depends on the id,
		// parent and project.
		Map<String, File> uploadedFiles = getUploadedFiles(user, request);
		String fileName = null;
		if (!uploadedFiles.isEmpty()) {
			fileName = uploadedFiles.keySet().iterator().next();
		}
		ArtifactDto document;
		ArtifactDto example = new ArtifactDto();
		example.setId(doc_id);
		example.setParent(dir_id != null ? new ArtifactDto(dir_id, null) : null);
		example.setProject(proj_id != null ? new ProjectDto(proj_id, null) : null);
		example.setName(fileName);
		example.setTypeId(1);

		//do the search which would find by id or parent,name,project
		document = artifactManager.findByExample(user, example);
		return document;
	}

	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// A project from the current request context takes precedence over the proj_id parameter.
		// Blank parameters become null through trimToNull, while non-numeric text makes
		// createInteger throw NumberFormatException.
		ProjectDto project = ControllerUtils.getCurrentProject(request);
		if (project != null) {
			proj_id = project.getId();
		} else {
			setProjId(NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("proj_id"))));
		}
		setDir_id(NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("dir_id"))));
		setDoc_id(NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("doc_id"))));
		setRevision(NumberUtils.createInteger(StringUtils.trimToNull(request.getParameter("revision"))));

		// When the document exists, its stored project, parent and fields overwrite what was just
		// read from the request.
		if (doc_id != null) {
			UserDto user = ControllerUtils.getCurrentUser(request);
			ArtifactDto doc = artifactManager.findById(user, doc_id);

			if (null != doc) {
				setProjId(doc.getProject() != null ? doc.getProject().getId() : null);
				setDir_id(doc.getParent() != null ? doc.getParent().getId() : null);
				setDirectory(doc.isDirectory());
				setNewName(doc.getName());
				setDescription(doc.getDescription());
				setDescriptionFormat(doc.getDescriptionFormat());
				setSelectedOwnerId(doc.getOwner() != null ? doc.getOwner().getId() : null);
				setStatusId(doc.getStatus() != null ? doc.getStatus().getId() : -1);
				// The comment is cleared so every edit starts without one.
				setComment(null);
				ArtifactAdditionalInfoDto info = doc.getAdditionalInfo();
				if (info != null) {
					// Updated only when additional info exists; otherwise keptHistoryEntries keeps
					// its earlier value.
					Number kept_history_entries =  info.getKeptHistoryEntries();
					setKeptHistoryEntries(kept_history_entries == null ? null : kept_history_entries.toString());
				}

				// expose the document's custom attributes to the page on GET requests
				if("GET".equalsIgnoreCase(request.getMethod())) {
					try {
						TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(request);
						Map<TrackerLayoutLabelDto, String> attributes = decorator.getAttributes(doc);
						request.setAttribute("attributes" , attributes.entrySet());
					} catch (Throwable error) {
						// attributes are optional, ignore failures
					}
				}
				
			}
		}
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		// Starts from the superclass errors. The early returns skip checkPermission, so permission
		// errors appear only after the required input is present.
		ActionErrors errors = super.validate(mapping, request);
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Either the doc_id or the uploaded file(s) is required for validation.
		if (getDoc_id() == null) {
			if (!hasUploads(user, request)) {
				errors.add("projId", new ActionMessage("docs.add.document.name.required"));
				return errors;
			}
		} else {
			// Exposes the id in request scope for the page.
			request.setAttribute("doc_id", getDoc_id());
			if (StringUtils.isBlank(newName)) {
				errors.add("projId", new ActionMessage("docs.document.name.required"));
				return errors;
			}
		}
		checkPermission(errors, request);
		return errors;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}

	public Integer getDoc_id() {
		return doc_id;
	}

	public void setDoc_id(Integer id) {
		// For example, a request doc_id of "0" parses to 0 and is stored as null, so the form is
		// then treated as a new upload.
		this.doc_id = id != null && id.intValue() > 0 ? id : null;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @param value
	 *            the comment to set
	 */
	public void setComment(String value) {
		comment = StringUtils.trimToNull(value);
	}

	public String getNewName() {
		return newName;
	}

	public void setNewName(String value) {
		// Trims first, so a blank name becomes null before normalizedName is applied.
		newName = ArtifactManager.normalizedName(StringUtils.trimToNull(value));
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = StringUtils.trimToNull(value);
	}

	public void setSelectedOwnerId(Integer ownerId) {
		this.selectedOwnerId = ownerId;
	}

	public Integer getSelectedOwnerId() {
		return selectedOwnerId;
	}

	/**
	 * Returns all project members, plus currently selected owner. Used to populate select list.
	 * @return all project members, plus currently selected owner.
	 */
	public Set<NamedDto> getUsers() {
		// The TreeSet orders entries by NamedDto's natural order and collapses entries it compares
		// as equal. The selected owner is added even when not a project member, so the current
		// owner stays selectable.
		Set<NamedDto> result = new TreeSet<NamedDto>();
		if (proj_id != null) {
			ProjectDto project = projectManager.findById(null, proj_id);
			Map<UserDto, Set<RoleDto>> userRoles = projectManager.findMembersAndRoles(project, null, null, false);
			for (UserDto user : userRoles.keySet()) {
				result.add(new NamedDto(user.getId(), userManager.getAliasName(user)));
			}
		}
		if (selectedOwnerId != null) {
			UserDto owner = userManager.findById(null, selectedOwnerId);
			if (owner != null) {
				result.add(new NamedDto(owner.getId(), userManager.getAliasName(owner)));
			}
		}
		return result;
	}

	public List<ArtifactStatusDto> getStatusOptions() {
		UserDto user = null;
		// Options are loaded with no user for the form's project. The list gets a leading "--"
		// entry with id -1; for example, three stored options produce a list of four.
		List<ArtifactStatusDto> opts = artifactManager.getArtifactDao().getArtifactStatusOptions(user,
				new ProjectDto(proj_id, null));
		List<ArtifactStatusDto> result = new ArrayList<ArtifactStatusDto>(1 + (opts != null ? opts.size() : 0));
		ArtifactStatusDto unsetStatus = new ArtifactStatusDto();
		unsetStatus.setId(-1);
		unsetStatus.setName("--");
		result.add(unsetStatus);
		if (opts != null) {
			result.addAll(opts);
		}
		return result;
	}

	public void setStatusId(int id) {
		this.status_id = id;
	}

	public int getStatusId() {
		return status_id;
	}

	public String getDescriptionFormat() {
		return description_format;
	}

	public void setDescriptionFormat(String format) {
		this.description_format = format;
	}

	public Integer getDir_id() {
		return dir_id;
	}

	public void setDir_id(Integer dir_id) {
		this.dir_id = dir_id != null && dir_id.intValue() > 0 ? dir_id : null;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public Integer getProjId() {
		return proj_id;
	}

	public void setProjId(Integer proj_id) {
		this.proj_id = proj_id != null && proj_id.intValue() > 0 ? proj_id : null;
	}
	
	public String getKeptHistoryEntries() {
		// Reports "-1" when no value has been set.
		return keptHistoryEntries == null ? "-1" : keptHistoryEntries;
	}

	public void setKeptHistoryEntries(String keptHistoryEntries) {
		this.keptHistoryEntries = keptHistoryEntries;
	}

	/**
	 * When uploading a new file, set this if you want to create a new version if the document already exists.
	 */
	public boolean isUploadNewVersion() {
		return uploadNewVersion;
	}

	public void setUploadNewVersion(boolean uploadNewVersion) {
		this.uploadNewVersion = uploadNewVersion;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, String> attr) {
		this.attributes = attr;
	}

	public String getAttribute(String key) {
		return this.attributes != null ? this.attributes.get(key) : null;
	}

	/**
	 * A null key is ignored. A blank value or the "--" placeholder removes the key instead of
	 * storing it, so choosing "--" clears the attribute. For example, " 5 " is stored as "5".
	 */
	public void setAttribute(String key, String value) {
		if (key != null) {
			value = StringUtils.trimToNull(value);
			if(value == null || StringUtils.equals(value, "--")) {
				if(this.attributes != null && this.attributes.size() > 0) {
					this.attributes.remove(key);
				}
				return;
			}
			
			// A null or empty map is replaced by a fresh HashMap before the first put.
			if (this.attributes == null || this.attributes.isEmpty()) {
				this.attributes = new HashMap<String, String>();
	    	}

			this.attributes.put(key, value);
		}
	}

	public Integer getRevision() {
		return revision;
	}

	public void setRevision(Integer revision) {
		// Zero or negative revisions are stored as null, like the id setters.
		this.revision = revision != null && revision.intValue() > 0 ? revision : null;
	}
	
	@Override
	public String toString() {
		// Lists every field of the form by reflection, including the upload state inherited from
		// the superclass.
		return ReflectionToStringBuilder.toString(this);
	}

}
