/*
 * Holds the project id, the base directory, the selected directory names, the recursive flag and a
 * map from role id strings to permission strings. The read and write setters add letters to a
 * role's string, and the getters answer "true" or "false" by looking for those letters. reset runs
 * before Struts fills the properties: it notes whether the request is a POST, takes proj_id and
 * dirname when present, clears the map and sets recursive to true.
 */
package com.oblavel.codebeamer.servlet.sources;

import com.oblavel.codebeamer.servlet.Utils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.ValidatorActionForm;

public class PermissionsForm extends ValidatorActionForm {
	private boolean formSubmission;

	private Map permissions = new HashMap();
	private String projId;
	private String basedir;
	private String[] dirname;
	private boolean recursive;

	@Override
	public void reset(final ActionMapping mapping, final HttpServletRequest request) {
		super.reset(mapping, request);
		// setBasedir reads this flag, so it must be set before the properties are populated.
		this.formSubmission = "POST".equalsIgnoreCase(request.getMethod());
		// A parameter that is absent leaves the earlier value in place.
		if (request.getParameter("proj_id") != null) {
			this.projId = request.getParameter("proj_id");
		}
		if (request.getParameter("dirname") != null) {
			this.dirname = request.getParameterValues("dirname");
		}
		// After this, only roles whose setters are called during population have an entry.
		this.permissions.clear();
		this.recursive = true;
	}

	//Set permissions (format: rwx etc)
	@SuppressWarnings( { "unchecked" })
	public void setPermissions(String roleId, String perm) {
		permissions.put(roleId, perm);
	}

	//Get permission (format: rwx etc)
	public Map getPermissions() {
		return permissions;
	}

	//Set if can read
	@SuppressWarnings( { "unchecked" })
	public void setReadPermission(String roleId, String value) {
		// Null or empty becomes "r", a string that already holds "r" is left unchanged, and
		// otherwise "r" is put in front, so "w" becomes "rw".
		String perm = (String)permissions.get(roleId);
		if (StringUtils.isEmpty(perm)) {
			perm = "r";
		} else {
			if (perm.indexOf("r") != -1) {
				return;
			}
			perm = "r" + perm;
		}
		permissions.put(roleId, perm);
	}

	//Set if can write to repo
	@SuppressWarnings( { "unchecked" })
	public void setWritePermission(String roleId, String value) {
		// This mirrors the read setter, so "r" becomes "wr". The order of the letters depends on
		// the call order, and the getters only test whether a letter is present.
		String perm = (String)permissions.get(roleId);
		if (StringUtils.isEmpty(perm)) {
			perm = "w";
		} else {
			if (perm.indexOf("w") != -1) {
				return;
			}
			perm = "w" + perm;
		}
		permissions.put(roleId, perm);
	}

	//Get if can read
	public String getReadPermission(String roleId) {
		String perm = (String)permissions.get(roleId);
		return (StringUtils.isNotEmpty(perm) && perm.indexOf("r") != -1) ? "true" : "false";
	}

	//Get if can write
	public String getWritePermission(String roleId) {
		String perm = (String)permissions.get(roleId);
		return (StringUtils.isNotEmpty(perm) && perm.indexOf("w") != -1) ? "true" : "false";
	}

	public String getProjId() {
		return projId;
	}

	public void setProjId(String projId) {
		this.projId = projId;
	}

	public String[] getDirname() {
		return dirname;
	}

	public void setDirname(String[] dirname) {
		this.dirname = dirname;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public String getBasedir() {
		return basedir;
	}

	public void setBasedir(String basedir) {
		// A POST keeps the value as sent. Otherwise backslashes become forward slashes before
		// decoding, so "a\b" turns into "a/b".
		this.basedir = isFormSubmission() ? basedir : Utils.decodeParameterString(StringUtils.replace(basedir, "\\", "/"));
	}

	public boolean isFormSubmission() {
		return formSubmission;
	}

	public void setFormSubmission(boolean formSubmission) {
		this.formSubmission = formSubmission;
	}
}
