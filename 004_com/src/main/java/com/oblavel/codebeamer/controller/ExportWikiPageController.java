/*
 * Exports one or more wiki pages, at a requested revision, to PDF or RTF. The file is either
 * streamed as a download or stored as a document in the current project. handle parses the
 * comma-separated page ids into revision infos and keeps only the revisions the user may access.
 * It concatenates the HTML rendering of each page and passes it, with the header and footer text,
 * to HtmlToXslFoConverter, which writes to a temporary file. The file is then streamed, or stored
 * through storeToFile followed by a redirect to the target folder. The temporary file is deleted
 * in every case, and all collaborators are set through the setters.
 */
package com.oblavel.codebeamer.controller;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.controller.form.ExportWikiPageForm;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

public class ExportWikiPageController extends AbstractCommandController {

    private static Logger log = Logger.getLogger(ExportWikiPageController.class);

    private WikiPageManager wikiPageManager;

    private ArtifactDao artifactDao;

    private ArtifactManager artifactManager;

    private HtmlToXslFoConverter htmlToXslFoConverter;

    private ProjectManager projectManager;

    private WikiMarkupProcessor wikiMarkupProcessor;

    public ExportWikiPageController() {
    }

    @Override
    protected ModelAndView handle(final HttpServletRequest request, final HttpServletResponse response, final Object command, final BindException errors) {
        // When denyIfRobot returns true, the handler returns null and renders no view.
        if ( ControllerUtils.denyIfRobot( request, response, true ) ) {
            return null;
        }

        final UserDto user = ControllerUtils.getCurrentUser(request);

        ExportWikiPageForm form = (ExportWikiPageForm)command;

        String wikiPageIds = form.getWikiPageId();
        log.info("Exporting wiki page(s) #" + wikiPageIds + " as '" + form.getFormat() + "'");

        List<ArtifactRevision<ArtifactDto>> pageIds = new ArrayList<ArtifactRevision<ArtifactDto>>();
        // Example: "12, x, ,15" yields tokens 12 and 15. "x" is logged and skipped, and the
        // whitespace-only token is ignored. The same form revision is applied to every id.
        if ((wikiPageIds = StringUtils.trimToNull(wikiPageIds)) != null) {
            StringTokenizer parser = new StringTokenizer(wikiPageIds, ",");
            while (parser.hasMoreTokens()) {
                String wikiPageId = StringUtils.trimToNull(parser.nextToken());

                if (wikiPageId != null) {
                    try {
                        pageIds.add(artifactDao.getRevisionInfo(Integer.valueOf(wikiPageId), form.getRevision()));
                    } catch (NumberFormatException ex) {
                        log.warn("Error parsing wiki page ID <" + wikiPageId + ">");
                    }
                }
            }
        }

        // findRevisions returns only the revisions the user can access. If none remain, nothing is
        // exported. If only some remain, a warning is logged and the export continues with that
        // subset.
        List<ArtifactRevision<WikiPageDto>> pageRevisions = wikiPageManager.findRevisions(user, pageIds);
        if (pageRevisions.isEmpty()) {
            log.warn(user + " has no access to pages <" + wikiPageIds + ">");
            return null;
        } else if (pageRevisions.size() != pageIds.size()) {
            log.warn(user + " has access only to " + pageRevisions.size() + " pages instead of " + pageIds.size() + "<" + wikiPageIds + ">");
        }

        StringBuilder buffer = new StringBuilder();
        // One ActionData marked SILENT_DOWNLOAD is reused for every page download.
        ActionData info = new ActionData(request);
        info.setData(WikiPageManager.SILENT_DOWNLOAD); // silent download
        // Pages are concatenated in the order findRevisions returns them. A page that fails or has
        // blank content adds nothing.
        for (ArtifactRevision<WikiPageDto> pageRevision : pageRevisions) {
            appendWikiPageHtmlContent(user, info, pageRevision, buffer);
        }
        String htmlContent = buffer.toString();

        String header = form.getHeader();
        String footer = form.getFooter();
        // A title is set only when no header is given, and the file name is the header or else the
        // first page's name. Example: a blank header with first page "Spec" gives title "Spec" and
        // file "Spec.pdf". Header "Q3" gives an empty title and "Q3.pdf".
        String title = StringUtils.isBlank(header) ? pageRevisions.get(0).getDto().getName() : "";
        String fileNameWithoutExtension = StringUtils.isBlank(header) ? pageRevisions.get(0).getDto().getName() : header;

        // A null path streams the result to the browser. Any other value stores it as a project
        // document at that path.
        String outputPath = form.getPath();

        String contentType = null;
        String extension = null;

        // A blank format defaults to pdf. Any value other than pdf or rtf is logged, and null is
        // returned before anything is rendered.
        String format = StringUtils.defaultString(StringUtils.trimToNull(form.getFormat()), "pdf");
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

        // Header and footer reach the transformer as parameters named page-header-text and
        // page-footer-text, even when they are null.
        Map<String, String> transformerParameters = new HashMap<String, String>();
        transformerParameters.put("page-header-text", header);
        transformerParameters.put("page-footer-text", footer);

        File tempFile = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            // The output is written to a temporary file first, because its length is needed both
            // for the download and for the stored stream.
            tempFile = File.createTempFile("pdf-download", "bin");

            out = new BufferedOutputStream(new FileOutputStream(tempFile));
            htmlToXslFoConverter.export(request, out, user, contentType, title, htmlContent, transformerParameters, form.getDpi());
            // The stream is closed before the file is reopened for reading, so all buffered bytes
            // are on disk. The later closeQuietly on out then has nothing left to do.
            out.flush();
            out.close();

            in = new FileInputStream(tempFile);
            if (outputPath == null) {
                DownloadUtils.downloadBinaryContent(request, response, fileNameWithoutExtension + extension, tempFile.length(), contentType, in, true);
            }
            else {
                // Storing needs the current project. Without one, nothing is stored and null is
                // returned.
                ProjectDto project = ControllerUtils.getCurrentProject( request );
                if ( project == null ) {
                    log.error( "Can not discover the project Id" );
                    return null;
                }

                // Stores the file with a wiki-format description built from the file name. The
                // input stream is closed right after storing, and closed again quietly in finally.
                boolean stored = storeToFile(user, project, outputPath, "''" + fileNameWithoutExtension + "'' (wiki export)", BinaryStreamDtoHelper.createFromStream(in, tempFile.length()));
                in.close();
                if (!stored) {
                    // A failed store is reported to the client as 400 Bad Request.
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unable to store exported file");
                    return null;
                }

                return createViewForStoredExport(outputPath, project);
            }
        } catch (IOException ex) {
            log.error("Unable to download temporary file exported from PDF", ex);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
            if (tempFile != null) {
                tempFile.delete();
            }
        }

        return null;
    }

    /**
     * Redirects to the folder that now holds the export. Example: "/docs/out.pdf" resolves
     * "/docs", and its id becomes doc_id. For "/out.pdf" the path is empty, so the project's
     * document list is shown with proj_id. Any path that does not resolve also falls back to
     * proj_id.
     */
    private ModelAndView createViewForStoredExport(String outputPath, ProjectDto project) {
        String viewName = "redirect:/proj/doc.do";

        String path = StringUtils.substringBeforeLast(outputPath, "/");
        DirectoryDto targetParent = artifactDao.resolve(project.getId(), path);
        if (path.length() == 0 || targetParent == null) {
            viewName +=  "?proj_id=" + project.getId();
        } else {
            viewName +=  "?doc_id=" + targetParent.getId();
        }

        return new ModelAndView(viewName);
    }

    /**
     * Renders one page revision as HTML and appends it to buffer, followed by "<br/>". The page
     * context is set to the revision's baseline during the download and is reset to null in
     * finally, even after a failure. Errors are logged so the other pages still get exported.
     */
    protected void appendWikiPageHtmlContent(final UserDto user, final ActionData info, final ArtifactRevision<WikiPageDto> page, final StringBuilder buffer) {
        try {
            ProviderUtils.setPageContext(page.getBaseline());

            final String content = wikiPageManager.download(user, page.getDto(), page.getVersion(), info);
            if (StringUtils.isNotBlank(content)) {
                String markup = content;

                buffer.append(wikiMarkupProcessor.transformToHtml(info.getRequest(),
                        markup, "W", false, page.getDto(), user));
                buffer.append("<br/>");
            }
        } catch (Exception ex) {
            log.error("Unable to download " + page + " HTML content", ex);
        } finally {
            ProviderUtils.setPageContext(null);
        }
    }

    /**
     * Writes content as a document at outputPath and returns true only when the artifact update
     * succeeds. Example: "docs/out.pdf" becomes "/docs/out.pdf", giving directory "/docs" and name
     * "out.pdf". "/out.pdf" gives directory "" and is looked up at the project root. A directory
     * that does not resolve returns false before anything is written.
     */
    private boolean storeToFile(UserDto user, ProjectDto project, String outputPath, String decription, BinaryStreamDto content) {
        boolean result = false;

        if ( ! outputPath.startsWith( "/" ) ) {
            outputPath = "/" + outputPath;
        }
        String fileName = StringUtils.substringAfterLast(outputPath, "/");
        String directoryPath = StringUtils.substringBeforeLast(outputPath, "/");

        ArtifactDto dto = null;
        if (StringUtils.isBlank(directoryPath)) {
            // With no directory, the file is looked up by name directly under the project.
            // Otherwise it is looked up under the resolved folder. Either way, an existing
            // document of that name is reused and receives the new content.
            dto = artifactDao.findByScopeAndName(user, project != null ? project.getId() : null, null, fileName, Boolean.FALSE);
        } else {
            DirectoryDto targetParent = artifactDao.resolve(project.getId(), directoryPath);
            if (targetParent == null) {
                return result;
            }
            dto = artifactDao.findByScopeAndName(user, null, targetParent.getId(), fileName, Boolean.FALSE);
        }

        if (dto == null) {
            dto = new ArtifactDto();
        }
        // A read-only result is cloned before it is changed.
        if (dto instanceof ReadOnlyDto) {
            dto = dto.clone();
        }
        // A new artifact has no project yet, so the project is loaded and attached.
        if (dto.getProject()==null) {
            ProjectDto prj = projectManager.findById(user, project.getId());
            dto.setProject(prj);
        }
        // The directory is resolved again here to attach the parent by id alone. It resolved
        // already above, because otherwise the method would have returned false.
        if (!directoryPath.equals(""))   {
            DirectoryDto parentDir = artifactDao.resolve(project.getId(), directoryPath);
            ArtifactDto parent = new ArtifactDto();
            parent.setId(parentDir.getId());
            dto.setParent(parent);
        }
        dto.setTypeId(new Integer(1));
        dto.setOwner(user);

        // Only a new artifact takes the file name, so an existing document keeps its stored name.
        if (dto.getName() == null) {
            dto.setName(fileName); // only set if not yet saved !
        }

        dto.setDescription(decription);
        dto.setDescriptionFormat("W");

        try {
            // Any exception from the update is logged and leaves the result false.
            artifactManager.update(user, dto, content, null);
            result = true;
        } catch (Exception ex) {
            log.error("Unable to upload exported file.", ex);
        }

        return result;
    }

    //
    // Dependency Injection
    //

    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }

    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }

    public void setWikiPageManager(WikiPageManager wikiPageManager) {
        this.wikiPageManager = wikiPageManager;
    }

    public void setHtmlToXslFoConverter(HtmlToXslFoConverter htmlToXslFoConverter) {
        this.htmlToXslFoConverter = htmlToXslFoConverter;
    }

    public void setProjectManager(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
        this.wikiMarkupProcessor = wikiMarkupProcessor;
    }
}
