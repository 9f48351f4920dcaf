/*
 * Exports one or more wiki pages as a single PDF or RTF document, either streamed to the browser
 * as a download or stored as a document artifact in the current project. handle parses the
 * comma-separated page IDs and loads the pages the user may read, keeping the requested order.
 * export then renders each page to HTML, joins them, and passes the result to the HTML-to-XSL-FO
 * converter, which writes into a temporary file. That file is then either sent on the response or
 * passed to storeToFile, and it is deleted afterwards on every path.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.ExportWikiPageForm;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.Utils;
import com.oblavel.codebeamer.utils.DownloadUtils;
import com.oblavel.codebeamer.utils.htmltoxslfoconverter.HtmlToXslFoConverter;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

public class ExportWikiPageController extends AbstractCommandController {

	/** Logger instance. */
	private static Logger log = Logger.getLogger(ExportWikiPageController.class);

	/**
	 * Set only through the setters at the end of the class; the request-handling methods only read
	 * these collaborators.
	 */
	private WikiPageManager		wikiPageManager;
	private ArtifactDao			artifactDao;
	private ArtifactManager		artifactManager;
	private HtmlToXslFoConverter	htmlToXslFoConverter;
	private ProjectManager			projectManager;
	private WikiMarkupProcessor		wikiMarkupProcessor;

	@Override
	protected ModelAndView handle(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) {
		UserDto user = ControllerUtils.getCurrentUser(request);

		ExportWikiPageForm form = (ExportWikiPageForm) command;

		String wikiPageIds = form.getWikiPageId();
		log.info("Exporting wiki page(s) #" + wikiPageIds + " as '" + form.getFormat() + "'");

		List<Integer> pageIdList = new ArrayList<Integer>();

		// Bad entries are logged and skipped rather than failing the request, so "12, 7,abc"
		// yields IDs 12 and 7; a duplicated ID stays in the list twice.
		String[] wikiPageIdArray = wikiPageIds.split(",");
		for (int i = 0; i < wikiPageIdArray.length; i++) {
			try {
				pageIdList.add(Integer.valueOf(wikiPageIdArray[i].trim()));
			} catch (NumberFormatException ex) {
				log.warn("Error parsing wiki page ID <" + wikiPageIdArray[i] + ">");
			}
		}

		// The lookup is done as the current user, so pages the user cannot read are absent from
		// the result rather than causing an error.
		List<WikiPageDto> pageList = this.wikiPageManager.findByIds(user, pageIdList);
		if (pageList.isEmpty()) {
			log.warn(user + " has no access to pages <" + wikiPageIds + ">");
			// Returning null tells Spring that no view is rendered, so the client gets an empty
			// response.
			return null;
		}

		// findByIds gives no order guarantee, so the pages are put back into the order of the
		// request IDs; a size mismatch afterwards means some IDs were unreadable or unparseable.
		pageList = sortPagesById(pageIdList, pageList);
		if (pageList.size() != pageIdList.size()) {
			log.warn(user + " has access only to " + pageList.size() + " pages instead of " + pageIdList.size() + "<" + wikiPageIds + ">");
		}

		return export(request, response, user, form, pageList);
	}

	/**
	 * Builds the export from pages that are already access-checked and ordered; pageList must not
	 * be empty because its first page supplies the default title and file name.
	 */
	protected ModelAndView export(HttpServletRequest request, HttpServletResponse response, UserDto user, ExportWikiPageForm form, List<WikiPageDto> pageList) {
		StringBuilder buffer = new StringBuilder();

		for (WikiPageDto wikiPage : pageList) {
			// A page that fails to render adds only a line break, so one broken page does not stop
			// the rest of the export.
			buffer.append(downloadWikiPageHtmlContent(user, wikiPage, request));
		}

		String htmlContent = buffer.toString();
		String header = Utils.decodeParameterString(form.getHeader());
		String footer = Utils.decodeParameterString(form.getFooter());
		// With a custom header the title is left empty and the header names the file instead; with
		// no header, both the title and the file name come from the first page.
		String title = StringUtils.isBlank(header) ? pageList.get(0).getName() : "";
		String fileNameWithoutExtension = (StringUtils.isBlank(header)) ? pageList.get(0).getName() : header;
		String outputPath = Utils.decodeParameterString(form.getPath());

		String contentType = null;
		String extension = null;

		// A missing or blank format falls back to "pdf"; any value other than "pdf" or "rtf" is
		// rejected.
		String format = StringUtils.defaultString(StringUtils.trimToNull(Utils.decodeParameterString(form.getFormat())), "pdf");

		if ("pdf".equals(format)) {
			contentType = "application/pdf";
			extension = ".pdf";
		} else if ("rtf".equals(format)) {
			contentType = "application/rtf";
			extension = ".rtf";
		} else {
			log.error("Unsupported format: " + form.getFormat());
			return null;
		}

		// These values reach the converter as stylesheet parameters for the running page header
		// and footer text.
		Map<String, String> transformerParameters = new HashMap<String, String>();
		transformerParameters.put("page-header-text", header);
		transformerParameters.put("page-footer-text", footer);

		File tempFile = null;
		OutputStream out = null;
		InputStream in = null;

		try {
			// The converter writes into a temporary file rather than straight to the response, so
			// the final length is known before the download headers are sent.
			tempFile = File.createTempFile("pdf-download", "bin");
			out = new BufferedOutputStream(new FileOutputStream(tempFile));

			this.htmlToXslFoConverter.export(request, out, user, contentType, title, htmlContent, transformerParameters, form.getDpi());

			// The stream is flushed and closed before the same file is reopened for reading, so
			// every converted byte is on disk; the later closeQuietly call on it then has no
			// effect.
			out.flush();
			out.close();

			in = new FileInputStream(tempFile);

			// Not requesting storing the exported doc to a location: Download it over the http response
			if (outputPath == null) {
				// The response has already been written at this point, so null is returned instead
				// of a view.
				DownloadUtils.downloadBinaryContent(request, response, fileNameWithoutExtension + extension, tempFile.length(), contentType, in, true);
				return null;
			}

			// Store the exported doc to a location specified by outputPath
			ProjectDto project = ControllerUtils.getCurrentProject(request);

			// Storing the file needs a project to resolve outputPath against; without one, nothing
			// is stored and no error is sent to the client.
			if (project == null) {
				log.error("Can not discover the project Id");
				return null;
			}

			// The description records the exported name in quotes and is stored with format "W";
			// storeToFile returns false both when the target folder is missing and when the upload
			// fails.
			if (!storeToFile(user, project, outputPath, "''" + fileNameWithoutExtension + "'' (wiki export)", in, tempFile.length())) {
				log.error("Unable to store exported file to <" + outputPath + ">");
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to store exported file");
				return null;
			}

			in.close();
			// After a successful store, the browser is redirected to the document listing that
			// contains the new file.
			return createViewForStoredExport(outputPath, project);
		} catch (IOException ex) {
			// Any IO failure is only logged and the method falls through to return null, so the
			// client receives no file.
			log.error("Unable to download temporary file exported from PDF", ex);
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);

			// The temporary file is deleted on every path, including download, store, early return
			// and exception.
			if (tempFile != null) {
				tempFile.delete();
			}
		}

		return null;
	}

	/**
	 * For example, "/Docs/Sub/report.pdf" redirects to the directory resolved from "/Docs/Sub",
	 * while "/report.pdf" gives an empty path and falls back to the project's top level.
	 */
	private ModelAndView createViewForStoredExport(String outputPath, ProjectDto project) {

		String viewName = "redirect:/proj/doc.do";
		String path = StringUtils.substringBeforeLast(outputPath, "/");

		DirectoryDto targetParent = this.artifactDao.resolve(project.getId(), path);
		if (path.length() == 0 || targetParent == null) {
			viewName += "?proj_id=" + project.getId();
		} else {
			viewName += "?doc_id=" + targetParent.getId();
		}

		return new ModelAndView(viewName);
	}

	/**
	 * Fetches the page markup as the user, converts it to HTML in "W" mode, and always ends the
	 * result with a line break to separate it from the next page.
	 */
	protected String downloadWikiPageHtmlContent(UserDto user, WikiPageDto wikiPage, HttpServletRequest request) {
		String htmlContent = "";

		try {
			String content = wikiPageManager.download(user, wikiPage, new ActionData(request));

			htmlContent = wikiMarkupProcessor.transformToHtml(request, content, "W", false, wikiPage, user);
		} catch (Exception ex) {
			log.error("Unable to download wiki page HTML content", ex);
		}

		return htmlContent + "<br/>";
	}

	/**
	 * Walks the requested IDs and looks up each loaded page by ID; unreadable IDs are dropped, and
	 * a repeated ID adds the same page again.
	 */
	private List<WikiPageDto> sortPagesById(List<Integer> pageIdList, List<WikiPageDto> pageList) {
		Map<Integer, WikiPageDto> lookup = PersistenceUtils.createLookupMap(pageList);

		ArrayList<WikiPageDto> pageListSorted = new ArrayList<WikiPageDto>(pageList.size());
		for (Integer id : pageIdList) {
			WikiPageDto wiki = lookup.get(id);

			if (wiki != null) {
				pageListSorted.add(wiki);
			} else {
				log.debug("User does not have access to wiki page with id:" + id);
			}
		}

		return pageListSorted;
	}

	/**
	 * Stores the exported content as a document at the given path of the project.
	 */
	private boolean storeToFile(UserDto user, ProjectDto project, String outputPath, String decription, InputStream in, long fileSize) {
		boolean result = false;

		// Get the fileName and its dir path
		if (!outputPath.startsWith("/")) {
			// A leading slash is added so that the split below always works; "Docs/a.pdf" becomes
			// "/Docs/a.pdf", giving the file name "a.pdf" and the directory "/Docs".
			outputPath = "/" + outputPath;
		}
		String fileName = StringUtils.substringAfterLast(outputPath, "/");
		String directoryPath = StringUtils.substringBeforeLast(outputPath, "/");
		ArtifactDto dto = null;

		// resolve the dir
		if (StringUtils.isBlank(directoryPath)) {
			// An empty directory part means the file sits at the project top level, so the lookup
			// is by project with no parent.
			dto = this.artifactDao.findByScopeAndName(user, project, null, fileName, Boolean.valueOf(false));
		} else {
			DirectoryDto targetParent = this.artifactDao.resolve(project.getId(), directoryPath);

			// If the dir does not exist: return
			if (targetParent == null)
				return result;

			// The resolved directory is reloaded as an artifact so the name lookup can be scoped
			// to that parent.
			ArtifactDto par = this.artifactDao.findById(targetParent.getId());
			dto = this.artifactDao.findByScopeAndName(user, null, par, fileName, Boolean.valueOf(false));
		}

		if (dto == null) {
			// If no artifact with this name exists, a new one is created; otherwise the existing
			// artifact is updated with the new content.
			dto = new ArtifactDto();
		}
		// Set the ArtifactDto fields

		// project - needed if the file found by null parent: It can be even a neighboring file next to
		// a template!
		if (dto.getProject() == null) {
			ProjectDto prj = this.projectManager.findById(user, project.getId());
			dto.setProject(prj);
		}
		// AdditionalInfo (and revision & status inside it)
		ArtifactAdditionalInfoDto info = dto.getAdditionalInfo();
		if (info == null) {
			info = new ArtifactAdditionalInfoDto();
			// Only a brand-new artifact gets revision "1"; an existing one keeps its own
			// additional info.
			info.setRevision("1");
			dto.setAdditionalInfo(info);
		}
		if (info.getStatus() == null) {
			info.setStatus(new ArtifactStatusDto());
		}
		// The stored length comes from the temporary file's size, which the caller passes in
		// together with the stream over that same file.
		info.setObjectLength(Long.valueOf(fileSize));

		// The directory is resolved again here because the earlier lookup result is local to the
		// branch above; this attaches the parent by ID only.
		if (!directoryPath.equals("")) {
			DirectoryDto parentDir = this.artifactDao.resolve(project.getId(), directoryPath);
			ArtifactDto parent = new ArtifactDto();
			parent.setId(parentDir.getId());
			dto.setParent(parent);
		}

		// type
		dto.setTypeId(Integer.valueOf(1)); // File
		// owner
		dto.setOwner(user);

		// fileName
		if (dto.getName() == null) {
			dto.setName(fileName);
		}

		// description
		dto.setDescription(decription);
		dto.setDescriptionFormat("W");

		// store the file
		try {
			// The content is read from in during this call, so the caller must keep the stream
			// open until storeToFile returns.
			artifactManager.update(user, dto, new ActionData(decription/* changeDescription */,
					"W"/* changeDescriptionFormat */, in, null/* binaryData */));

			result = true;
		} catch (Exception ex) {
			// The exception itself is not logged, and result stays false so the caller sends a
			// bad-request error.
			log.error("Unable to upload exported file.");
		}

		return result;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}

	public void setHtmlToXslFoConverter(HtmlToXslFoConverter converter) {
		this.htmlToXslFoConverter = converter;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}
}
