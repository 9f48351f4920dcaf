/*
 * Exports selected wiki pages as PDF, RTF or DOCX, either streaming the result to the browser or
 * storing it as a file artifact in the current project's document tree. A request resolves each
 * selected page id at one revision, keeps the pages the user may read, and renders them into a
 * temporary file. PDF and RTF concatenate each page's HTML and pass it to the XSL-FO converter,
 * while DOCX goes through a template-driven exporter. Any temporary file a renderer returns is
 * deleted in the finally block, however the request ends. A second endpoint prepares the export
 * form for a single page.
 */
package com.oblavel.codebeamer.controller.importexport.wiki;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.importexport.DocxRoundtripExporter;
import com.oblavel.codebeamer.controller.importexport.RoundtripExportCommand;
import com.oblavel.codebeamer.controller.importexport.issue.ImportExportRequirementController;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.utils.DownloadUtils;
import com.oblavel.codebeamer.utils.htmltoxslfoconverter.HtmlToXslFoConverter;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller to export wiki pages
 */
@Controller
public class ExportWikiPageController {

	private static Logger log = Logger.getLogger(ExportWikiPageController.class);

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
    private ArtifactDao artifactDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private HtmlToXslFoConverter htmlToXslFoConverter;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	/**
	 * The list of supported formats. Some of the formats are disabled for the moment.
	 * To disable a format - change the boolean value of the format option (see
	 * 'enabled' field)
	 *
	 */
	public enum ExportFormat {

		/**
		 * Only pdf and docx are enabled; rtf stays in the enum and is still handled by the
		 * controller if a form selects it.
		 */
		pdf(true), // Portable Document Format
		rtf(false),// Rich Text Format
		docx(true);// MS Word DOCX

		/**
		 * true - if the format is supported.
		 */
		private boolean enabled;

		private ExportFormat(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * @return the list of enabled formats
		 */
		public static List<ExportFormat> getEnabledFormats() {
			// Walks values() in declaration order, so with the current flags the result is [pdf,
			// docx].
			List<ExportFormat> enabledFormats = new ArrayList<ExportFormat>();

			for( ExportFormat f : values() ) {
				if( f.isEnabled() )
					enabledFormats.add( f );
			}

			return enabledFormats;
		}
	}

	/**
	 * Handles the export form: robots are denied, unreadable or empty selections return null, and
	 * otherwise the rendered file is downloaded, handed to the DOCX download dialog, or stored at
	 * the form's path.
	 */
	@RequestMapping("/proj/wiki/exportWikiPage.spr")
	public ModelAndView exportWikiPages(HttpServletRequest request, HttpServletResponse response, @ModelAttribute("command") @Valid ExportWikiPageForm form) {
		if (ControllerUtils.denyIfRobot(request, response, true)) {
			return null;
		}

		UserDto user = ControllerUtils.getCurrentUser(request);

		List<ArtifactRevision<WikiPageDto>> pageRevisions = collectPagesToExport(form, user);
		// The handler returns null without writing anything if the user can read none of the
		// selected pages.
		if (pageRevisions == null || pageRevisions.isEmpty()) {
			return null;
		}

        String header = form.getHeader();
        String footer = form.getFooter();
		WikiPageDto firstPage = pageRevisions.get(0).getDto();
		// The page name becomes the document title only when no header is given. For example,
		// header "Spec" with first page "Intro" gives title "" and file name "Spec"; a blank
		// header gives title "Intro" and file name "Intro".
		String title = StringUtils.isBlank(header) ? firstPage.getName() : "";
        String fileNameWithoutExtension = StringUtils.defaultIfBlank(form.getHeader(), firstPage.getName());
        String outputPath = form.getPath();

		String contentType = null;
        String extension = null;
		ExportFormat format = form.getFormat();
		File tempFile = null;
        InputStream in = null;
        try {
            if (ExportFormat.pdf.equals(format)) {
                // PDF and RTF drop dashboard pages, and the handler returns null if nothing else
                // was selected; DOCX keeps them.
                pageRevisions = filterDashboards(pageRevisions);
                if (CollectionUtils.isEmpty(pageRevisions)) {
                    return null;
                }

                contentType = "application/pdf";
                extension = ".pdf";
                // The content type decides which output the converter produces, so the same
                // renderer serves both PDF and RTF.
                tempFile = renderAsPDForRTF( request, form, user, pageRevisions, header, footer, title, contentType );
            } else if (ExportFormat.rtf.equals(format)) {
                pageRevisions = filterDashboards(pageRevisions);
                if (CollectionUtils.isEmpty(pageRevisions)) {
                    return null;
                }

                contentType = "application/rtf";
                extension = ".rtf";
                tempFile = renderAsPDForRTF( request, form, user, pageRevisions, header, footer, title, contentType );
            } else if (ExportFormat.docx.equals(format)) {
                contentType = "application/msword";
                extension = ".docx";
                Pair<File, WikiToDocxExporter> result = renderAsDocx(request, form, user, pageRevisions, title);
                tempFile = result.getLeft();
                // A multi-page DOCX export goes to the shared download dialog together with its
                // exporter. A single-page export falls through to the streaming or storing code
                // below.
                if (!form.isSinglePageExport()) {
                    return ImportExportRequirementController.showExportFileDownloadDialog(
                            request,
                            (DocxRoundtripExporter)result.getRight(),
                            tempFile,
                            fileNameWithoutExtension + extension );
                }
            } else {

                // A null format also lands here, because each equals check above fails for null.
                log.error("Unsupported format: " + form.getFormat());
                return null;
            }

			in = new FileInputStream(tempFile);

            // With no output path the file goes to the browser as a download; otherwise it is
            // stored as an artifact and the user is redirected to its folder.
            if (outputPath == null) {
                DownloadUtils.downloadBinaryContent(request, response, fileNameWithoutExtension + extension, tempFile.length(), contentType, in, /*useGzip*/ true);
            } else {
                ProjectDto project = ControllerUtils.getCurrentProject(request);
                if (project == null) {
                    log.error("Can not discover the project Id");
                    return null;
                }
                // The description wraps the file name in double single quotes. If storing fails,
                // the client gets 400 instead of a redirect.
                if (!storeToFile(user, project, outputPath, "''" + fileNameWithoutExtension + "'' (wiki export)", BinaryStreamDtoHelper.createFromStream(in, tempFile.length()))) {
                    log.error("Unable to store exported file to <" + outputPath + ">");
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to store exported file");
                    return null;
                }
                in.close();
                return createViewForStoredExport(outputPath, project);
            }
        } catch (IOException ex) {
            // Rendering failures (including DOCX errors wrapped as IOException) and stream errors
            // are only logged here, and the handler then returns null.
            log.error("Unable to download temporary file exported from <" + form.getFormat() +">", ex);
        } finally {
		    IOUtils.closeQuietly(in);
            // The temporary file is removed on every exit path, including the returns inside the
            // try block.
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return null;
    }

    /**
     * Looks up revision info for every selected id at the form's single revision, then lets the
     * wiki page manager keep only the revisions this user may read, in the order the manager
     * returns them.
     */
    private List<ArtifactRevision<WikiPageDto>> collectPagesToExport(ExportWikiPageForm form, UserDto user) {
        List<Integer> wikiIds = form.getSelectedWikiPageIds();

        List<ArtifactRevision<ArtifactDto>> pageIds = new ArrayList<ArtifactRevision<ArtifactDto>>();
        Integer revision = form.getRevision();

        for (Integer wikiId : wikiIds) {
            ArtifactRevision<ArtifactDto> rev = artifactDao.getRevisionInfo(wikiId, revision);
            pageIds.add(rev);
        }

        log.info("Exporting wiki page(s) #" + pageIds + " as '" + form.getFormat() + "'");

        List<ArtifactRevision<WikiPageDto>> pageRevisions = wikiPageManager.findRevisions(user, pageIds);
        // If no page is readable, an empty list is returned so the caller stops.
        if (pageRevisions.isEmpty()) {
            log.warn(user + " has no access to pages <" + pageIds + ">");
            return Collections.emptyList();
        }
        // Partial access is logged only; the export continues with the readable subset.
        if (pageRevisions.size() != pageIds.size()) {
            log.warn(user + " has access only to " + pageRevisions.size() + " pages instead of " + pageIds.size() + "<" + wikiIds + ">");
        }
        return pageRevisions;
    }

    /**
     * Builds a DOCX exporter with a Velocity context carrying the title, applies the selected
     * template for single- or multi-page export, and returns both the file and the exporter for
     * the download dialog.
     */
    private Pair<File,WikiToDocxExporter> renderAsDocx(HttpServletRequest request, ExportWikiPageForm form, UserDto user, List<ArtifactRevision<WikiPageDto>> pageRevisions, String title) throws IOException {
        VelocityContext ctx = new VelocityContext();
        ctx.put("Title", title);
        WikiToDocxExporter exporter = new WikiToDocxExporter(request, ctx);
        form.getTemplateSelection().useTemplate( request, exporter, form.isSinglePageExport(), RoundtripExportCommand.ExportKind.simpleWordExport );
        try {
            File exportFile = exporter.export(null, pageRevisions);
            return Pair.of(exportFile, exporter);
        } catch (Throwable th) {
            throw new IOException(th.getMessage(), th);
        }
    }

    /**
     * Writes the concatenated HTML of all pages through the XSL-FO converter into a fresh
     * temporary file and returns that file; the caller owns it and must delete it.
     */
    private File renderAsPDForRTF(HttpServletRequest request, ExportWikiPageForm form, UserDto user, List<ArtifactRevision<WikiPageDto>> pageRevisions, String header, String footer, String title, String contentType) throws IOException, FileNotFoundException {
        OutputStream out = null;
        File tempFile;
        try {
            // The suffix has no dot, so the file name simply ends in "bin"; the download name is
            // built separately from the header or page name.
            tempFile = File.createTempFile("pdf-download", "bin");
            out = new BufferedOutputStream(new FileOutputStream(tempFile));
            String htmlContent = compileHtmlPageContent(request, user, pageRevisions);

            Map<String, String> transformerParameters = new HashMap<String, String>();
            // The header and footer are passed as they come from the form and may be null or
            // blank.
            transformerParameters.put("page-header-text", header);
            transformerParameters.put("page-footer-text", footer);

            htmlToXslFoConverter.export(request, out, user, contentType, title, htmlContent, transformerParameters, form.getDpi());
            out.flush();
        } finally {
            // The stream is closed even when conversion throws, so the file handle is released
            // before the caller deletes the file.
            IOUtils.closeQuietly(out);
        }
        return tempFile;
    }

    /**
     * All pages share one ActionData marked SILENT_DOWNLOAD, and their HTML is joined in list
     * order into a single document.
     */
    private String compileHtmlPageContent(HttpServletRequest request, UserDto user, List<ArtifactRevision<WikiPageDto>> pageRevisions) {
        StringBuilder buffer = new StringBuilder();
        ActionData info = new ActionData(request);
        info.setData(WikiPageManager.SILENT_DOWNLOAD);
        for (ArtifactRevision<WikiPageDto> pageRevision : pageRevisions) {
            appendWikiPageHtmlContent(user, info, pageRevision, buffer);
        }
        return buffer.toString();
    }

    private ModelAndView createViewForStoredExport(String outputPath, ProjectDto project) {
        String viewName = "redirect:/proj/doc.do";
        // For "/docs/out.pdf" the path is "/docs" and the redirect targets that folder's doc_id.
        // For "/out.pdf" the path is empty and the redirect falls back to the project root via
        // proj_id.
        String path = StringUtils.substringBeforeLast(outputPath, "/");
        DirectoryDto targetParent = artifactDao.resolve(project.getId(), path);
        if (path.length() == 0 || targetParent == null) {
            viewName += "?proj_id=" + project.getId();
        } else {
            viewName += "?doc_id=" + targetParent.getId();
        }
        return new ModelAndView(viewName);
    }

	/**
	 * Appends the specified <code>page</code> HTML content
	 * to the specified <code>buffer</code>.
	 * so that all the links ad images preserve the relative path needed
	 * when converting the wiki page to PDF, PNG, DOCX or HTML.
	 *
	 * @param user A type of UserDto class
	 * @param info A type of ActionData<Object> class
	 * @param page A type of ArtifactRevision<WikiPageDto> class
	 * @param buffer A type of StringBuilder class
	 */
	protected void appendWikiPageHtmlContent( final UserDto user, final ActionData info, final ArtifactRevision<WikiPageDto> page,
			final StringBuilder buffer )	{

		// Downloads and renders the page inside the page context of its baseline, so the content
		// and its links resolve against that baseline.
		ProviderUtils.withPageContext( page.getBaseline(), new Function<Void,Void>() {

			@Override
			public Void apply(Void input) {
				try {
					String content = wikiPageManager.download(user, page.getDto(), page.getVersion() , info );

					// Blank pages add nothing. Each rendered page is followed by a line break that
					// separates it from the next.
					if( StringUtils.isNotBlank(content) ) {
						buffer.append( wikiMarkupProcessor.transformToHtml( info.getRequest(), content, "W", false, page.getDto(), user ) );
						buffer.append("<br/>");
					}
				}
				catch (Exception ex) {
					log.error("Unable to download " + page + " HTML content", ex );
				}
				return null;
			}});

	}

    /**
     * Returns false when the target directory does not exist or the upload fails; the caller
     * then answers with an error instead of redirecting.
     */
    private boolean storeToFile(UserDto user, ProjectDto project, String outputPath, String decription, BinaryStreamDto content) {

        boolean result = false;
        // A path without a leading slash is treated as project-root relative. For example,
        // "docs/out.pdf" becomes "/docs/out.pdf", giving file "out.pdf" and directory "/docs".
        if (!outputPath.startsWith("/")) {
            outputPath = "/" + outputPath;
        }
        String fileName = StringUtils.substringAfterLast(outputPath, "/");
        String directoryPath = StringUtils.substringBeforeLast(outputPath, "/");

        ArtifactDto dto = null;

        // An empty directory part means the file sits at the project root, so the lookup is scoped
        // by project rather than by parent folder.
        if (StringUtils.isBlank(directoryPath)) {
            dto = artifactDao.findByScopeAndName(user, project != null ? project.getId() : null, null , fileName, Boolean.FALSE);
        } else {
            // If a named directory does not exist, the method returns false and nothing is
            // uploaded.
            DirectoryDto targetParent = artifactDao.resolve(project.getId(), directoryPath);
            if (targetParent == null) {
                return result;
            }
            dto = artifactDao.findByScopeAndName(user, null, targetParent.getId(), fileName, Boolean.FALSE);
        }

        // An existing artifact with the same name is reused, so the upload updates it; otherwise a
        // new artifact is created.
        if (dto == null) {
            dto = new ArtifactDto();
        }

        //this is a fix for ReadOnlyDto/FrozenDto instances
        if (dto instanceof ReadOnlyDto) {
            // A found artifact may be read-only, so the setters below work on a clone.
            dto = dto.clone();
        }

        if (dto.getProject() == null) {
            ProjectDto prj = projectManager.findById(user, project.getId());
            dto.setProject(prj);
        }
        if (!directoryPath.equals("")) {
            // The directory was resolved successfully above, so the parent is set with just its
            // id.
            DirectoryDto parentDir = artifactDao.resolve(project.getId(), directoryPath);
            ArtifactDto parent = new ArtifactDto();
            parent.setId(parentDir.getId());
            dto.setParent(parent);
        }
        dto.setTypeId(new Integer(1)); // 1 is ArtifactType.File
        dto.setOwner(user);

        // A reused artifact keeps its stored name; only a new one takes the file name from the
        // path.
        if (dto.getName() == null) {
            dto.setName(fileName);
        }
        dto.setDescription(decription);
        dto.setDescriptionFormat("W"); // 'W' is WikiMarkup.
        try {
            // Any exception from the update leaves the result false, so the caller reports the
            // failure.
            artifactManager.update(user, dto, content, null);
            result = true;
        } catch (Exception ex) {
            log.error("Unable to upload exported file.", ex);
        }
        return result;
    }

    /**
     * Prepares the export form for one page from the document tree, presetting the page id and
     * optional revision and filling the model with the page and template choices before forwarding
     * to the export JSP.
     */
    @RequestMapping("/proj/wiki/exportWikiPageFromTree.spr")
    public String exportWikiPageFromTree(HttpServletRequest request, HttpServletResponse response, @RequestParam("doc_id") Integer wikiPageId, @RequestParam(value = "revision", required = false) Integer revision, Model model) {
        UserDto user = ControllerUtils.getCurrentUser(request);
        WikiPageDto wikiPage = wikiPageManager.findById(user, wikiPageId);
        ExportWikiPageForm form = new ExportWikiPageForm();
        form.setRevision(revision);
        form.setWikiPageId(wikiPageId.toString());
        model.addAttribute("wikiPage", wikiPage);
        model.addAttribute("command", form);
        form.getTemplateSelection().initModel( request, WikiPageDto.class, model.asMap() );

        return "forward:/wikispace/exportWikipages.jsp";
    }

    /**
     * Remove all <code>WikiPageDto</code>s from given list of wiki-pages, that return true for <code>dto.isDashboard()</code>.
     *
     * @param pageRevisions List to be filtered.
     * @return A new list containing the wiki-pages which has {@code false} for <code>dto.isDashboard()</code>.
     */
    private List<ArtifactRevision<WikiPageDto>> filterDashboards(List<ArtifactRevision<WikiPageDto>> pageRevisions) {
        // Copies into a new ArrayList because Collections2.filter returns a live filtered view.
        // Entries with a null page are dropped along with dashboards.
        List<ArtifactRevision<WikiPageDto>> pageRevisionsWithoutDashboard = new ArrayList<>(Collections2.filter(pageRevisions, new Predicate<ArtifactRevision<WikiPageDto>>() {

            @Override
            public boolean apply(ArtifactRevision<WikiPageDto> rev) {
                return rev.getDto() != null && !rev.getDto().isDashboard();
            }
        }));
        return pageRevisionsWithoutDashboard;
    }

}
