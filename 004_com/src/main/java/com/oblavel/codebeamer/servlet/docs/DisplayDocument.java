/*
 * Streams stored documents, attachments and source files to an authenticated user over HTTP. doGet
 * and doHead first parse the request into a DisplayDocumentCommand and reject it if no user
 * principal is found. They then set that user as the Acl active user for the whole lookup and
 * clear it again in a finally block. A positive doc id is resolved either among the attachments of
 * a tracker item revision or through artifactManager. Any other request goes to exec, which picks
 * a forum, task, comment or source-file download or a project file path. sendDocument converts
 * HTML and wiki content, and transferDocument writes bytes and headers and always closes the
 * stream.
 */
package com.oblavel.codebeamer.servlet.docs;

import static org.apache.commons.lang.StringUtils.defaultIfEmpty;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.trimToNull;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactCommentDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemAttachmentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.security.Security;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.AbstractDownloadServlet;
import com.oblavel.codebeamer.utils.AbstractSimplePageView;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DownloadUtils;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class DisplayDocument extends AbstractDownloadServlet {

    private static final Logger log = Logger.getLogger(DisplayDocument.class);

    private static final String TEXT_HTML = "text/html";

    private ArtifactManager artifactManager;
    private ArtifactDao artifactDao;
    private ForumPostManager forumPostManager;
    private WikiMarkupProcessor wikiMarkupProcessor;
    private SourceFileDao sourceFileDao;
    private TrackerItemDao trackerItemDao;
    private ArtifactCommentDao artifactCommentDao;
    private TrackerItemAttachmentDao trackerItemAttachmentDao;
    private ScmRepositoryManager scmRepositoryManager;
    private TransactionSupport transactionSupport;

    /**
     * Charset used to decode stored text/html documents before they are re-encoded in the
     * configured character encoding; replaceable through setHtmlFileReadingEncoding.
     */
    private String htmlFileReadingEncoding = "ISO-8859-1";

    /**
     * Request parameters parsed once per request; each Integer field is null when its parameter is
     * missing or blank, and NumberUtils.createInteger throws NumberFormatException for a
     * non-numeric value.
     */
    class DisplayDocumentCommand {
        public final UserDto user;
        public final Integer taskId;
        public final Integer docId;
        public final Integer revision;

        public DisplayDocumentCommand(HttpServletRequest request) {
            // doc_id wins over artifact_id unless it is empty: doc_id="" and artifact_id=" 42 "
            // gives defaultIfEmpty -> " 42 ", trimToNull -> "42", docId 42; with both absent docId
            // stays null.
            docId = NumberUtils.createInteger(trimToNull(defaultIfEmpty(request.getParameter("doc_id"), request.getParameter("artifact_id"))));
            taskId = NumberUtils.createInteger(trimToNull(request.getParameter("task_id")));
            revision = NumberUtils.createInteger(trimToNull(request.getParameter("revision")));
            // A null user makes both doHead and doGet stop before any lookup and answer through
            // sendNotAuthorized.
            user = getUserPrincipal(request);
        }

        @Override
        public String toString() {
            return "DisplayDocumentCommand[user = " + user + ", taskId=" + taskId + ", docId=" + docId + ", revision=" + revision + "]";
        }
    }

    /**
     * Answers HEAD for a positive doc id by resolving the document exactly as doGet does, but only
     * sets content type and length headers without reading content; every other HEAD request goes
     * to the superclass.
     */
    @Override
    protected void doHead(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        final DisplayDocumentCommand command = new DisplayDocumentCommand(request);

        if (command.user == null) {
            sendNotAuthorized(command, request, response);
            return;
        }

        // If a document is requested, check only read permissions
        if (command.docId != null && command.docId > 0) {
            // Lookups below evaluate permissions for this user; the finally block resets the
            // active user to null so it does not outlive the request.
            Acl.setActiveUser(command.user);
            try {
                ArtifactDto document = null;

                // With a task_id the document is searched only among the attachments of that
                // tracker item revision; an id that is not among them leaves document null and
                // ends in sendNotAuthorized.
                if (command.taskId != null) {
                    final TrackerItemRevisionDto revision = trackerItemDao.findRevision(command.user, command.taskId, command.revision);
                    if (revision != null && revision.getDto() != null) {
                        final List<? extends ArtifactDto> attachments = revision.getDto().getAttachments();
                        if (attachments != null && attachments.size() > 0) {
                            for (final ArtifactDto attachment : attachments) {
                                if (attachment != null && command.docId.equals(attachment.getId())) {
                                    document = attachment;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // check only read permissions
                    final ArtifactRevision<ArtifactDto> documentInfo = artifactManager.findRevision(command.user, command.docId, command.revision);
                    if (documentInfo != null) {
                        document = documentInfo.getDto();
                    }
                }

                if (document != null && document.isReadable() && document.isFile()) {
                    final Long contentLength = document.getFileSize();
                    // The MIME type comes from the lower-cased file name, and text/wiki is
                    // reported as text/html because doGet renders wiki files to HTML.
                    String contentType = getServletContext().getMimeType(StringUtils.defaultString(document.getName()).toLowerCase());
                    if (contentType != null && contentType.equals("text/wiki")) {
                        contentType = "text/html";
                    }

                    // The Accept-Ranges header field allows the server to indicate its acceptance of range requests for a resource
                    response.setHeader("accept-ranges", "none");
                    response.setContentType(contentType);
                    // A missing file size is sent as 0; intValue keeps only the low 32 bits of
                    // sizes above Integer.MAX_VALUE.
                    response.setContentLength(contentLength != null ? contentLength.intValue() : 0);
                } else {
                    this.sendNotAuthorized(command, request, response);
                }

            } finally {
                Acl.setActiveUser(null);
            }
        } else {
            super.doHead(request, response);
        }
    }

    /**
     * Without a user the response is a bare 401 plus a warning log; with a user the message names
     * the account, id and revision, and a null id or revision is formatted by %d as "null".
     */
    private void sendNotAuthorized(final DisplayDocumentCommand command, final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        if (command.user == null) {
            log.warn("No user is available, document (id: " + command.docId
                    + ", path-info: " + request.getPathInfo() + ") cannot be downloaded");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            final String msg = String.format("Account \"%s\" is not authorized to access document: %d (revision: %d)", command.user.getName(), command.docId, command.revision);
            Security.printErrorMessage(request, response, msg);
        }
    }

    /**
     * Range requests are refused before the command is parsed, so no lookup or download history
     * happens for them.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // Reject range requests
        if (isRangeRequest(request)) {
            rejectRangeRequest(response);
            return;
        }

        final DisplayDocumentCommand command = new DisplayDocumentCommand(request);
        if (command.user == null) {
            sendNotAuthorized(command, request, response);
            return;
        }

        Acl.setActiveUser(command.user);
        try {
            // The whole resolution and streaming, including history and notification side effects,
            // runs inside one TransactionCallback.
            transactionSupport.doInTransaction(new TransactionCallback<Void>() {
                @Override
                public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus)
                        throws Exception {
                    // lock and temp are enabled only by the exact value "1"; notification and
                    // history default to true when absent or not recognised by toBooleanObject, so
                    // history=maybe still records history and only values such as false or no turn
                    // them off.
                    boolean lock = "1".equals(request.getParameter("lock"));
                    boolean tempContent = "1".equals(request.getParameter("temp"));
                    boolean notification = BooleanUtils.toBooleanDefaultIfNull(
                            BooleanUtils.toBooleanObject(request.getParameter("notification")), true);
                    boolean addHistory = BooleanUtils.toBooleanDefaultIfNull(
                            BooleanUtils.toBooleanObject(request.getParameter("history")), true);


                    if (log.isDebugEnabled()) {
                        log.debug(command + ", notification: " + notification + " addHistory: " + addHistory + " lock: " + lock);
                    }

                    if (command.docId != null && command.docId > 0) {
                        ArtifactRevision<ArtifactDto> documentInfo = null;

                        if (command.taskId != null) {
                            final TrackerItemRevisionDto revision = trackerItemDao.findRevision(command.user, command.taskId, command.revision);
                            if (revision != null && revision.getDto() != null) {
                                final List<? extends ArtifactDto> attachments = revision.getDto().getAttachments();
                                if (attachments != null && attachments.size() > 0) {
                                    for (final ArtifactDto attachment : attachments) {
                                        if (attachment != null && command.docId.equals(attachment.getId())) {
                                            // The attachment was reached through a tracker item
                                            // revision returned for this user, and the user's
                                            // EntityCache is told not to check issue-attachment
                                            // permissions on artifacts again.
                                            final EntityCache cache = EntityCache.getInstance(command.user);

                                            cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions));
                                            // The revision wraps the attachment's own version
                                            // together with the tracker revision's baseline, so
                                            // wiki attachments are later rendered in that
                                            // baseline's context.
                                            documentInfo = new ArtifactRevision<ArtifactDto>(attachment, attachment.getVersion(), revision.getBaseline());
                                            // Task-Attachments are readonly
                                            tempContent = false;
                                            // Task attachments are never locked and never served
                                            // from temporary content, whatever the lock and temp
                                            // parameters said.
                                            lock = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Without a task_id the requested revision (possibly null) is resolved
                            // by artifactManager with its own permission check.
                            documentInfo = artifactManager.findRevision(command.user, command.docId, command.revision); // download file with specific permission check
                        }
                        // Missing, unresolved and unreadable documents all get the same
                        // not-authorized answer, so the response does not reveal which case
                        // occurred.
                        if (documentInfo != null && documentInfo.getDto() != null && documentInfo.getDto().isReadable()) {
                            sendDocument(request, response, command.user, documentInfo, notification, lock, addHistory, tempContent);
                        } else {
                            sendNotAuthorized(command, request, response);
                        }
                    } else {
                        try {
                            // Requests without a positive doc id are dispatched by exec; its
                            // AccessRightsException is turned into an error page here instead of
                            // going through sendNotAuthorized.
                            exec(request, response, command.user, command.revision, notification, addHistory);
                        } catch (AccessRightsException e) {
                            Security.printErrorMessage(request, response, e.toString());
                        }
                    }
                    return null;
                }
            });
        } finally {
            Acl.setActiveUser(null);
        }
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        // POST is served exactly like GET, including the range-request rejection.
        doGet(request, response);
    }

    /**
     * Sends one readable file artifact: optional lock, content from temporary storage or the
     * versioned content, HTML re-encoding or wiki rendering, transfer, then an optional opened
     * event. Unreadable and non-file artifacts return without writing anything to the response.
     */
    private void sendDocument(HttpServletRequest request, HttpServletResponse response, UserDto user,
            ArtifactRevision<ArtifactDto> artifactRevision, boolean notification, boolean lock,
            boolean addHistory, boolean tempContent) throws AccessRightsException {

        ArtifactDto document = artifactRevision.getDto();
        if (document == null || !document.isReadable()) {
            return;
        }

        if (!document.isFile()) {
            log.info("Document (id: " + document.getId() + ") is not a file, doing nothing");
            return;
        }

        String fileName = StringUtils.defaultString(document.getName());
        try {
            // Locking happens only when lock=1 was requested and the revision carries no version
            // number.
            if (artifactRevision.getVersion() == null && lock) {
                // lock artifact if has not been locked yet.
                artifactManager.lock(user, artifactRevision.getId(), true);
            }

            String contentType = getServletContext().getMimeType(fileName.toLowerCase());
            // StringUtils.startsWith is false for a null type, so unknown MIME types keep history
            // and notification as requested.
            if (StringUtils.startsWith(contentType, "image/")) {
                // No history or notification for inline presentation of images
                addHistory = false;
                notification = false;
            }

            BinaryStreamDto file = null;

            // An AccessRightsException from the temporary download is only logged; file stays null
            // and nothing is written to the response.
            if (tempContent) {
                try {
                    file = artifactManager.downloadTemporary(user, document);
                } catch (AccessRightsException ex) {
                    log.info(ex.toString());
                }
            } else {
                // SILENTLY is used unless history is wanted; with history the ActionData built
                // from the request carries NO_NOTIFICATION, because the opened event is fired
                // separately after the transfer.
                ActionData actionData = ArtifactManager.SILENTLY;
                if (addHistory) {
                    actionData = new ActionData(request);
                    actionData.setData(EnumSet.of(ArtifactManager.DownloadOptions.NO_NOTIFICATION));
                }
                file = artifactManager.getContent(user, artifactRevision, actionData);
            }

            if (file != null) {

                InputStream inputStream = file.getInputStream();
                // A null length becomes 0, which is later passed on as the download size.
                long downloadSize = file.getLength() != null ? file.getLength() : 0;

                if (log.isDebugEnabled()) {
                    log.debug("send-document id: " + document.getId()
                            + "  name <" + fileName
                            + "> revision <" + artifactRevision.getVersion()
                            + "> mimeType <" + contentType + "> contentLength: " + downloadSize);
                }

                // HTML is read fully into memory with htmlFileReadingEncoding and re-encoded in
                // the configured encoding, so downloadSize must be recomputed: a single ISO-8859-1
                // byte for é becomes two bytes when the configured encoding is UTF-8.
                if (TEXT_HTML.equals(contentType)) {
                    final String fileContent = Common.readFileToString(inputStream, htmlFileReadingEncoding);
                    final byte[] rawData = fileContent.getBytes(Config.getCharaterEncoding());
                    final ByteArrayInputStream byteStream = new ByteArrayInputStream(rawData);
                    downloadSize = rawData.length;
                    inputStream = byteStream;
                } else if ("text/wiki".equals(contentType)) {
                    // wiki markup is rendered to html in the context of the revision's baseline
                    contentType = TEXT_HTML;
                    // The baseline is set as page context only for the duration of rendering and
                    // always reset to null in finally.
                    ProviderUtils.setPageContext(artifactRevision.getBaseline());
                    try {
                        final byte[] rawData = getWikiContent(request, inputStream);
                        final ByteArrayInputStream byteStream = new ByteArrayInputStream(rawData);
                        downloadSize = rawData.length;
                        inputStream = byteStream;
                    } finally {
                        ProviderUtils.setPageContext(null);
                    }
                }
                // The long size is narrowed to int for transferDocument.
                transferDocument(request, response, inputStream, fileName, (int) downloadSize, contentType);

                // The opened event is fired only after the transfer call returns, and never when
                // no content was found.
                if (notification) {
                    artifactManager.firePostArtifactOpened(user, request.getRemoteAddr(), document);
                }
            }
        } catch (IOException ex) {
            // Messages containing "reset by" or "socket" are logged as warnings without a stack
            // trace, and all others as errors with the stack; this catches failures while reading
            // or converting content, since transferDocument handles most of its own IOExceptions.
            final String message = (ex == null ? "" : ex.toString());
            if (StringUtils.containsIgnoreCase(message, "reset by") || StringUtils.containsIgnoreCase(message, "socket")) {
                // SocketException: connection reset by peer
                // Log as WARN
                final String msg = "IOException doc-id: " + document.getId() + " name: " + fileName + "; " + ex;
                log.warn(msg);
            } else {
                final String msg = "IOException doc-id: " + document.getId() + " name: " + fileName;
                log.error(msg, ex); // log stack
            }
        }
    }

    /**
     * Converts wiki markup to html.
     */
    private byte[] getWikiContent(final HttpServletRequest request,
            final InputStream in) throws IOException {
        // Wiki source is always decoded as UTF-8, independent of htmlFileReadingEncoding; the
        // rendered HTML is encoded with the request's character encoding.
        final String fileContent = Common.readFileToString(in, "UTF-8");

        final String formattedText = wikiMarkupProcessor.transformToHtml(request, fileContent, "W", false);

        return formattedText.getBytes(request.getCharacterEncoding());
    }

    /**
     * Dispatches by the first positive id in a fixed order: attachment_id, object_comment_id,
     * msg_id, file_id, then the path info. With attachment_id=5 and file_id=9 only attachment 5 is
     * sent.
     */
    private void exec(HttpServletRequest request, HttpServletResponse response, UserDto user, Integer revision, boolean notification, boolean addHistory)
            throws IOException, AccessRightsException {

        final int attachment_id = getInteger(request, "attachment_id");
        final int object_comment_id = getInteger(request, "object_comment_id");
        final int forum_msg_id = getInteger(request, "msg_id");
        final int file_id = getInteger(request, "file_id");


        if (attachment_id > 0) {
            downloadTaskAttachment(request, response, user, attachment_id);
            return;
        }
        if (object_comment_id > 0) {
            // Comment attachments are sent with the request's revision, without lock or temporary
            // content; a missing or unreadable comment becomes an AccessRightsException.
            final ArtifactDto comment = this.artifactCommentDao.findById(object_comment_id);
            if (comment != null && comment.isReadable()) {
                sendDocument(request, response, user, new ArtifactRevision<ArtifactDto>(comment, revision, null), notification, false, addHistory, false);
                return;
            }
            throw new AccessRightsException("Account \"" + user.getName() + "\" is not authorized to download attachment: " + object_comment_id);
        }
        if (forum_msg_id > 0) {
            downloadForumAttachment(request, response, user, forum_msg_id);
            return;
        }

        if (file_id > 0) {
            downloadSourceDocument(request, response, user, file_id);
            return;
        }

        // With no id parameters the path info names a project file; blank path info returns
        // without writing a response.
        String pathInfo = request.getPathInfo();
        if (isBlank(pathInfo)) {
            return;
        }
        log.debug("pathInfo: <" + pathInfo + ">");

        // Backslashes are normalised and one leading slash dropped, then the path is split at the
        // last slash: "/docs\specs/a.txt" gives dir "docs/specs" and filename "a.txt", while
        // "a.txt" gives dir null.
        pathInfo = pathInfo.replace('\\', '/');
        if (pathInfo.startsWith("/")) {
            pathInfo = pathInfo.substring(1);
        }

        String dir = null;
        String filename = null;
        final int off = pathInfo.lastIndexOf('/');
        if (off != -1) {
            dir = pathInfo.substring(0, off);
            filename = pathInfo.substring(off + 1);
        } else {
            filename = pathInfo;
        }

        // proj_id wins; otherwise the PROJECT_DTO request attribute is used, and if neither exists
        // projectId 0 is passed to findRevision.
        Integer projectId = getInteger(request, "proj_id");
        if (projectId <= 0) {
            final ProjectDto project = (ProjectDto) request.getAttribute("PROJECT_DTO");
            if (project != null) {
                projectId = project.getId();
            }
        }
        ArtifactRevision<ArtifactDto> docReference = artifactDao.findRevision(user, projectId, dir, filename, ArtifactDaoImpl.PROJECT_FILES);
        ArtifactDto document = (docReference != null ? docReference.getDto() : null);
        if (document == null || !document.isReadable() || !document.isFile()) {
            throw new AccessRightsException("Document with path <" + pathInfo + "> not found or not readable");
        }

        // A second lookup happens only when a revision was requested and differs from the version
        // found by path; an equal revision reuses docReference.
        if (revision != null && !revision.equals(docReference.getVersion())) {
            // we have a revision -- let's fetch it
            docReference = (ArtifactRevision<ArtifactDto>)artifactDao.findRevision(user, docReference.getId(), revision);
            if (docReference == null || docReference.getDto() == null) {
                throw new AccessRightsException("Revision <" + revision + "> of Document with path <" + pathInfo + "> not found or not readable");
            }
        }

        // Project files are never locked or served from temporary content here.
        sendDocument(request, response, user, docReference, notification, false, addHistory, false);
    }

    /**
     * Sends a repository source file from disk after checking the scm_repository_browse container
     * role. The history entry is recorded before the file is checked on disk, and a missing
     * database row or disk file only logs a warning and writes no response.
     */
    private void downloadSourceDocument(HttpServletRequest request, HttpServletResponse response, UserDto user, int fileId) throws IOException, AccessRightsException {
        if (!request.isUserInRole("scm_repository_browse")) {
            throw new AccessRightsException("Account \"" + user.getName() + "\" is not authorized to view source code: " + fileId);
        }
        final SourceFileDto file = sourceFileDao.findById(fileId);

        if (file != null) {
            History.add(user, 7, file.getId(), null, (file.getProject() != null ? file.getProject().getId() : null));
        } else {
            log.warn("Source file (id: " + fileId + ") doesn't exist");
            return;
        }

        final java.io.File docfile = new java.io.File(getAbsolutePath(file));
        if (docfile.isFile()) {
            // File length is narrowed to int, and the null content type makes transferDocument
            // derive it from the file name.
            transferDocument(request, response, new FileInputStream(docfile), file.getName(), (int)docfile.length(), null);
        } else {
            log.warn(docfile.getPath() + " (id: " + fileId + ") doesn't exist");
        }
    }

    private void downloadForumAttachment(HttpServletRequest request, HttpServletResponse response, UserDto user, int forum_msg_id)
            throws AccessRightsException, IOException {
        // A null blob is treated as missing permission and reported as an AccessRightsException.
        BinaryStreamDto blob = forumPostManager.getAttachment(user, forum_msg_id);
        if (blob == null) {
            throw new AccessRightsException("Account \"" + user.getName() + "\" is not authorized to download forum-attachment: " + forum_msg_id);
        }

        transferDocument(request, response, blob.getInputStream(), blob.getFileName(), blob.getLength() != null ? blob.getLength().intValue() : 0, null);
    }

    private void downloadTaskAttachment(HttpServletRequest request, HttpServletResponse response, UserDto user, int attachment_id)
            throws AccessRightsException, IOException {
        // Same contract as downloadForumAttachment: null means not authorised, and a null length
        // is sent as 0.
        final BinaryStreamDto blob = trackerItemAttachmentDao.getBlob(user, attachment_id);
        if (blob == null) {
            throw new AccessRightsException("Account \"" + user.getName() + "\" is not authorized to download issue-attachment: " + attachment_id);
        }

        transferDocument(request, response, blob.getInputStream(), blob.getFileName(), blob.getLength() != null ? blob.getLength().intValue() : 0, null);
    }

    /**
     * Writes a stream to the response and always closes it in finally, so callers hand over
     * ownership of the stream. The content type falls back from the argument, to the MIME type of
     * the file name, to text/plain. IOExceptions are logged and not rethrown, except one thrown by
     * close.
     */
    private void transferDocument(HttpServletRequest request, HttpServletResponse response, final InputStream inputStream,
            String filename, int fileSize, String contentType) throws IOException {
        try {
            if (isBlank(contentType)) {
                if (filename != null) {
                    contentType = getServletContext().getMimeType(StringUtils.defaultString(filename).toLowerCase());
                }
                if (isBlank(contentType)) {
                    contentType = "text/plain";
                }
            }
            final String encoding = Config.getCharaterEncoding();
            // Plain text is shown as an HTML page only when the configuration asks for it: an
            // unknown "notes.xyz" becomes text/plain and then "text/html; charset=" plus the
            // configured encoding.
            boolean convertPlainTextToHtml = contentType.equals("text/plain") && Config.isDisplayPlainTextDocumentAsHtml();
            if (convertPlainTextToHtml) {
                contentType = "text/html; charset=" + encoding;
            }

            log.info("Filename <" + filename + "> contentType: <" + contentType + "> size: " + NumberFormat.getInstance().format(fileSize));
            response.setContentType(contentType);

            if (convertPlainTextToHtml) {
                response.setCharacterEncoding(encoding);
                AbstractSimplePageView fileContentRenderer = new AbstractSimplePageView(false) {
                    @Override
                    protected void renderContent(
                            final Map model, PrintWriter out,
                            final HttpServletRequest _request, final HttpServletResponse _response) throws IOException {

                        // The text is decoded with the configured encoding, not with any charset
                        // stored with the file.
                        final InputStreamReader in = new InputStreamReader(inputStream, encoding);

                        Common.copyStreamToHtml(in, out);
                    }

                    @Override
                    protected void renderAfter(HttpServletRequest _request, PrintWriter out) {
                        // Do nothing
                    }
                };

                // The page view is rendered with a null model; renderAfter is overridden to write
                // nothing after the content.
                fileContentRenderer.setPageTitle(filename).setContentType(contentType).render(null, request, response);
            } else {
                DownloadUtils.downloadBinaryContent(request, response, filename, fileSize, contentType, inputStream);
            }
        } catch (IOException ex) {
            final String message = (ex == null ? "" : ex.toString());
            if (StringUtils.containsIgnoreCase(message, "reset by") || StringUtils.containsIgnoreCase(message, "socket")) {
                // user closed the stream and its connection
                //
                // It can happen when user clicks on a link but closes the browser or downloads other attachment at the same time
                // It is not an error
                // Log as WARN
                final String msg = "IOException file-name: " + filename + ";" + ex;
                log.warn(msg);
            } else {
                final String msg = "IOException file-name: " + filename;
                log.error(msg, ex); // log stack
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Resolves the file's path, relative directories are taken from the repository's source directory.
     */
    private String getAbsolutePath(final SourceFileDto file) {
        // A relative directory is resolved under the repository source dir: directory "src/main"
        // under "/data/repo" gives "/data/repo" + separator + "src/main" + "/" + the file name,
        // while absolute directories are used as they are.
        String dirName = StringUtils.defaultString(file.getDirectory().getName());

        final java.io.File df = new java.io.File(dirName);
        if (!df.isAbsolute()) {
            final java.io.File dir = scmRepositoryManager.getRepositorySourceDir(file.getRepository());
            dirName = dir.getAbsolutePath() + java.io.File.separator + dirName;
        }
        return dirName + '/' + file.getName();
    }

    /**
     * Collaborators are injected through these setters and must all be set before requests arrive,
     * since doGet uses transactionSupport and the lookup paths use the DAOs and managers without
     * null checks.
     */
    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }

    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }

    public void setForumPostManager(ForumPostManager forumPostManager) {
        this.forumPostManager = forumPostManager;
    }

    public void setEventMulticaster(EventMulticaster eventMulticaster) {
    }

    public void setWikiMarkupProcessor(WikiMarkupProcessor wiki) {
        this.wikiMarkupProcessor = wiki;
    }

    public void setTrackerItemDao(final TrackerItemDao trackerItemDao) {
        this.trackerItemDao = trackerItemDao;
    }

    public void setTrackerItemAttachmentDao(final TrackerItemAttachmentDao trackerItemAttachmentDao) {
        this.trackerItemAttachmentDao = trackerItemAttachmentDao;
    }

    public void setArtifactCommentDao(final ArtifactCommentDao artifactCommentDao) {
        this.artifactCommentDao = artifactCommentDao;
    }

    /**
     * Sets the SCM source-file DAO.
     *
     * @param sourceFileDao the SCM source-file DAO.
     */
    public void setSourceFileDao(SourceFileDao sourceFileDao) {
        this.sourceFileDao = sourceFileDao;
    }


    /**
     * Sets the encoding used to read html documents.
     *
     * @param htmlFileReadingEncoding the html file reading encoding
     */
    public void setHtmlFileReadingEncoding(String htmlFileReadingEncoding) {
        this.htmlFileReadingEncoding = htmlFileReadingEncoding;
    }

    public void setScmRepositoryManager(final ScmRepositoryManager scmRepositoryManager) {
        this.scmRepositoryManager = scmRepositoryManager;
    }

    public void setTransactionSupport(final TransactionSupport transactionSupport) {
        this.transactionSupport = transactionSupport;
    }

    /**
     * Missing, blank or non-numeric parameters yield 0, so callers test for > 0: " 12 " gives 12,
     * "abc" gives 0.
     */
    protected int getInteger(final HttpServletRequest request, final String parameter) {
        return NumberUtils.toInt(trimToNull(request.getParameter(parameter)));
    }
}
