package com.oblavel.codebeamer.wiki.plugins.base;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeEditTarget;
import com.oblavel.codebeamer.servlet.webdav.officeedit.OfficeUtils;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

/**
 * Base of the plugins that show a document: the document is given by its artifact id ("id") or
 * by the name of an attachment of the page ("src"). Subclasses call execute first, then read the
 * document with getInputStream and put an office edit control (with their icon) above it.
 */
public abstract class AbstractArtifactAwareWikiPlugin extends AbstractCodeBeamerWikiPlugin {

	/**
	 * Set by each execute call. Both stay null when their parameter is missing or blank, so a
	 * plugin instance keeps the values of its last call.
	 */
	protected String src;
	protected Integer id;

	/**
	 * @return the name of the plugin's icon (in /images), null for none
	 */
	protected abstract String getIconName();

	/**
	 * @return the icon of the office edit control (in /images): the plugin's icon unless overridden
	 */
	protected String getOfficeEditIcon() {
		return getIconName();
	}

	/**
	 * Injects the dependencies and reads the "src" and "id" parameters.
	 * @return an empty string: the subclass renders the document
	 */
	@Override
	public String execute(WikiContext context, Map params) throws PluginException {
		if (context.getHttpRequest() != null) {
			// the plugin engine makes plugins with new: inject their dependencies
			ControllerUtils.autoWire(this, context.getHttpRequest());
		}
		src = getParameter(params, "src");
		String docId = getParameter(params, "id");
		// Only an all-digit id is kept. Anything else, e.g. "12a", leaves id null, so the document
		// is then looked up by src. A digit string beyond the int range makes Integer.valueOf
		// throw NumberFormatException.
		id = StringUtils.isNumeric(docId) ? Integer.valueOf(docId) : null;
		return "";
	}

	public Integer getArtifactId() {
		return id;
	}

	public String getSrc() {
		return src;
	}

	/**
	 * @return the document: the artifact with the id, else the attachment named src of the page (or other owner)
	 */
	protected ArtifactDto getArtifact(CodeBeamerWikiContext context) {
		Integer artifactId = getArtifactId();
		// The id takes precedence. When it is set, src is never consulted, even if no artifact has
		// that id.
		if (artifactId != null) {
			return ArtifactDaoImpl.getInstance().findById(context.getUser(), artifactId);
		}
		IdentifiableDto owner = context.getOwner();
		// Without src, or without an owner to scope the name to, there is nothing to look up.
		if (getSrc() == null || owner == null) {
			return null;
		}
		ProjectDto project = context.getProject();
		// The name is looked up among the attachments of the owner, within the owner's project
		// when there is one.
		return ArtifactDaoImpl.getInstance().findByScopeAndName(context.getUser(), owner.getId(), project != null ? project.getId() : null, getSrc(), Boolean.FALSE);
	}

	/**
	 * @return the content of the document; the caller closes it
	 * @throws FileNotFoundException if there is no such document or the user may not read it
	 */
	protected InputStream getInputStream(CodeBeamerWikiContext context) throws IOException {
		ArtifactDto artifact = getArtifact(context);
		BinaryStreamDto content = artifact != null ? ArtifactDaoImpl.getInstance().getFileContent(artifact) : null;
		// A missing artifact and an artifact without content both end up as FileNotFoundException.
		// The message names whichever parameter was used for the lookup.
		if (content == null || content.getInputStream() == null) {
			throw new FileNotFoundException("Document not found: " + (getArtifactId() != null ? "id=" + getArtifactId() : "src=" + getSrc()));
		}
		return content.getInputStream();
	}

	/**
	 * @return the HTML of the icon that opens the document in its office application, or "" if office
	 * editing is off, the page is exported or there is no icon or document
	 */
	protected String writeOfficeEditControl(CodeBeamerWikiContext context) {
		String icon = getOfficeEditIcon();
		// These checks come before the lookup, so exported pages and calls without a request do no
		// database work.
		if (icon == null || context.isExportMode() || context.getHttpRequest() == null || !Config.getOfficeEditConfig().isEnabled()) {
			return "";
		}
		ArtifactDto artifact = getArtifact(context);
		if (artifact == null) {
			return "";
		}
		String contextPath = getApplicationContextPath(context);
		String fullpath = OfficeUtils.createLiveEditURI(OfficeEditTarget.EditDocument, artifact.getName(), context.getUser(), artifact.getId());
		return "<a href=\"#\" title=\"" + StringEscapeUtils.escapeHtml(artifact.getName()) + "\" onclick=\"OfficeEdit.doOfficeEditing(" + artifact.getId() + ",'"
				+ fullpath + "', '" + contextPath + "'); return false;\"><img src=\"" + contextPath + "/images/" + icon + "\" border=\"0\"/></a>";
	}
}
