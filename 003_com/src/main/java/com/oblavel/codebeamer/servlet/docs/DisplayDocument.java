/*
 * Serves stored content over HTTP: file documents, tracker item attachments, artifact comment
 * attachments, forum post attachments and source code files. GET and POST first try the 'doc_id'
 * parameter. Without it, exec picks a source from the other id parameters or, failing those, from
 * the request path. Every body goes through transferDocument, which settles the content type,
 * wraps plain text into HTML when configured, otherwise streams the bytes, and always closes the
 * input stream. HEAD answers only with type and length, range requests are refused, and every
 * collaborator comes from a setter, so all setters must run before the first request.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.ScmProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemAttachmentManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactCommentDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.Security;
import com.oblavel.codebeamer.servlet.AbstractDownloadServlet;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.taglib.UrlVersioned;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DownloadUtils;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.NumberFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Servlet to display documents
 */
public class DisplayDocument extends AbstractDownloadServlet {

	/**
	 * Used for the missing-user warnings, debug traces of each request, and the I/O failure
	 * reports whose level depends on the exception message.
	 */
	private static final Logger log = Logger.getLogger(DisplayDocument.class);
	/**
	 * Compared by exact equality, so a type with parameters such as a charset does not match; also
	 * the type that rendered wiki files are sent as.
	 */
	private static final String TEXT_HTML = "text/html";
	
	
	/**
	 * None of these collaborators is set inside this class; each stays null until its setter runs,
	 * and the request methods dereference them without checks.
	 */
	private DocumentManager documentManager;
	private ArtifactManager artifactManager;
	private ArtifactDao artifactDao;
	private ForumPostManager forumPostManager;
	private WikiMarkupProcessor wikiMarkupProcessor;
	private SourceFileDao sourceFileDao;
	private BinaryContentDao binaryContentDao;
	private TrackerItemAttachmentManager trackerItemAttachmentManager;
	private ArtifactCommentDao artifactCommentDao;
	private ScmProjectManager scmProjectManager;
	/**
	 * Charset used to decode .html documents before they are re-encoded with
	 * Config.getCharaterEncoding(). With UTF-8 configured, one Latin-1 byte above 127 becomes two
	 * bytes, which is why sendDocument recomputes the download size.
	 */
	private String htmlFileReadingEncoding = "ISO-8859-1";
	
	/**
	 * Answers HEAD requests for documents given by 'doc_id' with their content type and length;
	 * other requests are handled by the superclass.
	 * <p>{@inheritDoc}
	 */
	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Missing, blank or non-numeric values become -1, and surrounding blanks are trimmed: " 42
		// " gives 42 and "abc" gives -1. Only positive ids reach the document lookup.
		int doc_id = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("doc_id")), -1);
		UserDto user = getUserPrincipal(request);
		
		// Checked before doc_id is looked at, so even HEAD requests handled by the superclass need
		// a logged-in user.
		if (user == null) {
			log.warn("No user is available, document (id: " + doc_id + ", path-info: " + request.getPathInfo() + ") cannot be downloaded");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		if (doc_id > 0) {
			ArtifactDto doc = artifactManager.findById(user, doc_id);
			// A readable document that is not a file, such as a folder, gets the same
			// authorization error as a missing one.
			if (doc != null && doc.isReadable() && doc.isFile()) {
				Long contentLength = doc.getAdditionalInfo().getObjectLength();
				// The container maps the lowercased name to a MIME type; a null name becomes ""
				// and will usually map to null.
				String contentType = getServletContext().getMimeType(StringUtils.defaultString(doc.getName()).toLowerCase());
				// Reported as HTML because GET sends wiki files rendered into HTML.
				if (contentType != null && contentType.equals("text/wiki")) {
					contentType = TEXT_HTML;	
				}
				// Matches doGet, which rejects range requests outright.
				response.setHeader("accept-ranges", "none");
				
				response.setContentType(contentType);
				// The stored object length is used; when it is absent the length is sent as 0.
				response.setContentLength(contentLength != null ? contentLength.intValue() : 0);
			} else {
				Security.printErrorMessage(request, response, "Account \"" + user.getName() + "\" is not authorized to access document: " + doc_id);
			}
		} else {
			// Without a positive doc_id the superclass decides how to answer.
			super.doHead(request, response);
		}		
	}
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Parsed the same way as in doHead: anything that is not a positive number leads to exec
		// instead of the document lookup.
		int doc_id = NumberUtils.toInt(StringUtils.trimToNull(request.getParameter("doc_id")), -1);

		// Passed unchanged to the checkout; only the doc_id branch uses it for file documents,
		// while path lookups pass it on too.
		String revision = request.getParameter("revision");
		// Only the exact value "1" enables locking or temporary content; "true" or "yes" leave
		// both off.
		boolean lock = "1".equals(request.getParameter("lock"));
		boolean tempContent = "1".equals(request.getParameter("temp"));
		
        // Both flags default to true. A recognised false value such as "false" or "no" turns them
        // off, while an unrecognised value leaves the default.
        boolean notification = BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBooleanObject(request.getParameter("notification")), true);
        boolean addHistory = BooleanUtils.toBooleanDefaultIfNull(BooleanUtils.toBooleanObject(request.getParameter("history")), true);

		/* don't support ranges at this moment */
		if (isRangeRequest(request)) {
			// Rejected before the user check, so unauthenticated range requests never reach the
			// 401 branch.
			rejectRangeRequest(response);
			return;
		}
		UserDto user = getUserPrincipal(request);
		
		if (user == null) {
			log.warn("No user is available, document (id: " + doc_id + ", path-info: " + request.getPathInfo() + ") cannot be downloaded");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("doc_id: " + doc_id + " user: " + user + " notification: " + notification + " addHistory: " + addHistory + " lock: " + lock);
		}
		// A positive doc_id takes priority over every other id parameter and over the path info.
		if (doc_id > 0) {
			/* we have an doc_id, let's use it */
			ArtifactDto doc = artifactManager.findById(user, doc_id);
			// sendDocument repeats this check and also skips non-file documents silently, so a
			// readable folder produces an empty response rather than an error.
			if (doc != null && doc.isReadable()) {
				sendDocument(request, response, user, doc, revision, notification, lock, addHistory, tempContent);
			} else {
				Security.printErrorMessage(request, response, "Account \"" + user.getName() + "\" is not authorized to access document: " + doc_id);
			}
		} else {
			/* check other options */
			try {
				// exec signals denied or missing targets with AccessRightsException, which is
				// turned into the error page here; other exceptions such as NumberFormatException
				// are not caught.
				exec(request, response, user, revision, notification, addHistory);
			} catch (AccessRightsException e) {
				Security.printErrorMessage(request, response, e.toString());
			}
		}
	}
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// POST is treated exactly like GET, including parameter parsing and range rejection.
		doGet(request, response);
	}
	/**
	 * Sends the content of the given file document (the given or the temporary revision) to the requester.
	 * Optionally locks the document, adds it to the history and fires the document opened event.
	 * @param request
	 * @param response
	 * @param user
	 * @param doc
	 * @param revision
	 * @param notification
	 * @param lock
	 * @param addHistory
	 * @param tempContent
	 */
	private void sendDocument(HttpServletRequest request, HttpServletResponse response, UserDto user,
    							ArtifactDto doc, String revision, boolean notification,
								boolean lock, boolean addHistory, boolean tempContent) {
		// Silent return keeps the method usable from both doGet and exec without relying on the
		// caller's own check.
		if (doc == null || !doc.isReadable()) {
			return;
		}
		if (!doc.isFile()) {
			/* document is not a file document; do nothing, maybe we should give a warning message */
			log.info("Document (id: " + doc.getId() + ") is not a file, doing nothing");
			return;
		}
		
		// Declared outside the try so the catch blocks can log it; it is still null if locking
		// fails before the name is read.
		String fileName = null;

		try {
			// A lock is taken only on writable documents that have additional info and no current
			// holder, so an existing lock is never overwritten. It is saved before checkout, so it
			// stays even if the download then fails.
			if (lock && doc.isWritable() && doc.getAdditionalInfo() != null && doc.getAdditionalInfo().getLockedBy() == null) {
				doc.getAdditionalInfo().setLockedBy(user);
				this.artifactDao.update(doc);
			}
			
			fileName = StringUtils.defaultString(doc.getName());
			File file = null;
			
			// A temp request reads the temporary content and ignores revision; otherwise the
			// requested revision is checked out as a file.
			DocumentScc scc = DocumentManager.getDocumentScc();
			
			if (tempContent) {
				file = scc.checkoutTemp(user, doc);
			} else {
				file = scc.checkout(user, doc, revision);
			}
			
			// The size starts as the checked-out file length and is replaced whenever the content
			// is transformed below, so the sent length matches the bytes actually sent.
			InputStream inputStream = new FileInputStream(file);
			long downloadSize = file.length();
			
			String contentType = getServletContext().getMimeType(fileName.toLowerCase());
			
			if (log.isDebugEnabled()) {
				log.debug("send-document id: " + doc.getId() + "  name <" + fileName + "> revision <" + StringUtils.defaultString(revision) + "> mimeType <" + contentType + "> contentLength: " + downloadSize);
			}
			
			// HTML files are decoded with htmlFileReadingEncoding and re-encoded in the configured
			// encoding, and the whole file is held in memory.
			if (TEXT_HTML.equals(contentType)) {
				String fileContent = Common.readFileToString(inputStream, htmlFileReadingEncoding);
				byte[] rawData = fileContent.getBytes(Config.getCharaterEncoding());

				ByteArrayInputStream byteStream = new ByteArrayInputStream(rawData);

				downloadSize = rawData.length;
				inputStream = byteStream;
			} else if ("text/wiki".equals(contentType)) {
				contentType = TEXT_HTML;
				byte[] rawData = getWikiContent(request, inputStream);
				
				ByteArrayInputStream byteStream = new ByteArrayInputStream(rawData);
				
				downloadSize = rawData.length;
				inputStream = byteStream;
			}
			
			// Images are kept out of the history, while an unknown (null) type counts as a
			// non-image and is recorded.
			if (addHistory && (contentType == null || !contentType.startsWith("image/"))) {
				History.add(user, 5, doc.getId(), doc.getProject() != null ? 
						doc.getProject().getId() : null);
			}
			// contentType may still be null here; transferDocument then derives it from the name
			// again or falls back to text/plain, and it closes the stream.
			transferDocument(request, response, inputStream, fileName, (int) downloadSize, contentType);
			
			// Fires only after transferDocument returns. Because transferDocument logs its own
			// write failures, an interrupted download still reaches here unless closing the stream
			// throws.
			if (notification) {
	            /* send notification about document opened */
	            artifactManager.firePostArtifactOpened(user, request.getRemoteAddr(), doc);
			}
		} catch (DocumentSccException ex) {
			// Checkout failures are only logged; nothing is written to the response here.
			String msg = "Download error. Can't send document id: " + doc.getId()
						+ " name: " + fileName
						+ "; " + ex;
			log.error(msg, ex);
		} catch (IOException ex) {
			String message = (ex == null) ? "" : ex.toString();
			// Messages mentioning "reset by" or "socket" usually mean the client went away, so
			// they get a one-line warning. Other failures are logged as errors, with a stack trace
			// only when debug logging is on.
			if (StringUtils.containsIgnoreCase(message, "reset by") || StringUtils.containsIgnoreCase(message, "socket")) {
				/* Stack-trace suppressed, only a warning is logged */
				String msg = "IOException. doc-id: " + doc.getId()
						+ " name: " + fileName
						+ "; " + ex;
				log.warn(msg);
			} else {
				String msg = "IOException. doc-id: " + doc.getId()
						+ " name: " + fileName;
				if (log.isDebugEnabled()) {
					log.error(msg, ex);
				} else {
					log.error(msg);
				}
			}
		}
	}

	/**
	 * Reads the whole stream as text, renders it to HTML with the wiki processor, and returns it
	 * encoded in the configured character encoding, so the caller can take the array length as the
	 * download size.
	 */
	private byte[] getWikiContent(HttpServletRequest request, InputStream inputStream) throws IOException {
		String fileContent = Common.readFileToString(inputStream, null);

		String formattedText = wikiMarkupProcessor.transformToHtml(request, fileContent, "W", false);
		byte[] rawData = formattedText.getBytes(Config.getCharaterEncoding());
		return rawData;
	}

	/**
	 * Calculates correct document to be retrieved from DB and passes to the <em>sendDocument()</em> method.
	 * Only executed if parameter 'doc_id' is missing.
	 * 
	 * @param request
	 * @param response
	 * @throws IOException 
	 */
	private void exec(HttpServletRequest request, HttpServletResponse response, UserDto users, String revision, boolean notification, boolean addHistory)
	throws IOException, NumberFormatException, AccessRightsException {
		// The first non-blank parameter in this order wins: attachment_id, object_comment_id,
		// msg_id, file_id. With both msg_id and file_id present, the forum attachment is sent.
		String attachmentId = StringUtils.trimToNull(request.getParameter("attachment_id"));
		String object_comment_id = StringUtils.trimToNull(request.getParameter("object_comment_id"));
		String forum_msg_id = StringUtils.trimToNull(request.getParameter("msg_id"));
		String file_id = StringUtils.trimToNull(request.getParameter("file_id"));
		
		if (attachmentId != null) {
			downloadTaskAttachment(request, response, users, attachmentId);
			return;
		} else if (object_comment_id != null) {
			// Non-numeric ids become -1 here, unlike attachment_id, which is passed on as a string
			// and parsed with Integer.valueOf.
			downloadObjectAttachment(request, response, users, NumberUtils.toInt(object_comment_id, -1));
			return;
		} else if (forum_msg_id != null) {
			downloadForumAttachment(request, response, users, NumberUtils.toInt(forum_msg_id, -1));
			return;
		} else if (file_id != null) {
			downloadSourceDocument(request, response, users, NumberUtils.toInt(file_id, -1));
			return;
		}

		// Without any id parameter and with no path info, the request ends with an empty response.
		String pathInfo = request.getPathInfo();
		if (StringUtils.isBlank(pathInfo)) {
			return;
		}
		log.debug("pathInfo: <" + pathInfo + ">");
		
		/* replace all backslashes */
		pathInfo = pathInfo.replace('\\','/');

		if (pathInfo.startsWith("/")) {
			pathInfo = pathInfo.substring(1);
		}
		String dir = null;
		String filename = null;

		// Splits at the last slash: "docs/specs/a.pdf" gives dir "docs/specs" and filename
		// "a.pdf", while "a.pdf" alone leaves dir null.
		int off = pathInfo.lastIndexOf('/');
		if (off != -1) {
			dir = pathInfo.substring(0, off);
			filename = pathInfo.substring(off + 1);
		} else {
			filename = pathInfo;
		}
		// The project comes from the proj_id parameter, otherwise from the PROJECT_DTO request
		// attribute, otherwise it stays -1.
		int proj_id = NumberUtils.toInt(request.getParameter("proj_id"), -1);

		/* if there is no project in parameter, take the project from the request attribute */
		if (proj_id <= 0) {
			ProjectDto projectDto = (ProjectDto)request.getAttribute("PROJECT_DTO");
			if (projectDto != null && projectDto.getId() != null) {
				proj_id = projectDto.getId().intValue();
			}
		}

		// A missing document and an unreadable one both raise the same AccessRightsException, so
		// the caller cannot tell them apart.
		ArtifactDto doc = documentManager.getObjectStatusByPath(proj_id, dir, filename, users.getId());
		if (doc != null && doc.isReadable()) {
			// Path-based downloads never lock and never use temporary content.
			sendDocument(request, response, users, doc, revision, notification, false, addHistory, false);
		} else {
			/* user has choosen an <path-info> but the user is not authorized to access the path */
			throw new AccessRightsException("Document with path <" + pathInfo + "> not found or not readable");
		}
		return;
	}
	/**
	 * Sends a source code file to the requester.
	 * @param request
	 * @param response
	 * @param users
	 * @param file_id
	 * @throws IOException
	 * @throws AccessRightsException 
	 */
	private void downloadSourceDocument(HttpServletRequest request, HttpServletResponse response, UserDto users, int file_id)
			throws IOException, AccessRightsException {
		// The role check comes before any database access, so ids of unauthorized users are never
		// looked up.
		if (!request.isUserInRole("source_view")) {
			throw new AccessRightsException("Account \"" + users.getName() + "\" is not authorized to view source code: " + file_id);
		}
		SourceFileDto file = sourceFileDao.findById(file_id);
		if (file != null) {
			// History is recorded as soon as the database row exists, even if the file turns out
			// to be missing on disk below.
			History.add(users, 7, file.getId(), file.getProject() != null ? 
					file.getProject().getId() : null);
		} else {
			log.warn("Source file (id: " + file_id + ") doesn't exist");
			return;
		}
		// A missing file on disk is only logged, and the response stays empty.
		File docfile = new File(getAbsolutePath(file));
		if (docfile.isFile()) {	
			// A null content type makes transferDocument derive it from the file name.
			transferDocument(request, response, new FileInputStream(docfile), file.getName(), (int)docfile.length(), null);
		} else {
			log.warn(docfile.getPath() + " (id: " + file_id + ") doesn't exist");
		}
	}
	/**
	 * Sends the attachment of a forum post to the requester.
	 * @param request
	 * @param response
	 * @param users
	 * @param msg_id
	 * @throws AccessRightsException 
	 */
	private void downloadForumAttachment(HttpServletRequest request, HttpServletResponse response, UserDto users, int msg_id) throws AccessRightsException {
		// A null result counts as an authorization failure, whether the post does not exist or is
		// hidden from this user.
		ForumPostDto post = forumPostManager.findById(users, msg_id);
		if (post == null) {
			throw new AccessRightsException("Account \"" + users.getName() + "\" is not authorized to download forum-attachment: " + msg_id);
		}
		BinaryStreamDto blob = binaryContentDao.loadForumPostBlob(post);
		try {
			InputStream content = blob.getInputStream();
			// A missing attachment length is passed as 0.
			int length = post.getAttachmentLength() == null ? 0 : post.getAttachmentLength().intValue();
			transferDocument(request, response, content, post.getAttachmentFileName(), length, null);
		} catch (Throwable ex) {
			log.warn("Cannot get the forum post attachment content: " + ex, ex);
		}
	}

	/**
	 * Sends a tracker item attachment to the requester.
	 * @param request
	 * @param response
	 * @param users
	 * @param attachment_id
	 * @throws AccessRightsException 
	 */
	private void downloadTaskAttachment(HttpServletRequest request, HttpServletResponse response, UserDto users, String attachment_id) 
			throws AccessRightsException {
		// Integer.valueOf throws NumberFormatException for a non-numeric id; doGet does not catch
		// it.
		TrackerItemAttachmentDto item = trackerItemAttachmentManager.findById(users, Integer.valueOf(attachment_id));
		if (item == null) {
			throw new AccessRightsException("Account \"" + users.getName() + "\" is not authorized to download issue-attachment: " + attachment_id);
		} 
		BinaryStreamDto blob = binaryContentDao.loadTrackerItemAttachmentBlob(item);
		try {
			InputStream content = blob.getInputStream();
			int length = item.getLength() == null ? 0 : item.getLength().intValue();
			transferDocument(request, response, content, item.getFilename(), length, null);
		} catch (Throwable ex) {
			log.warn("Cannot get the tracker item attachment content; " + ex);
		}
	}
	
	/**
	 * Display an artifact comment attachment
	 * 
	 * @param request
	 * @param response
	 * @param users
	 * @param object_comment_id
	 * @throws AccessRightsException 
	 */
	private void downloadObjectAttachment(HttpServletRequest request, HttpServletResponse response, UserDto users, int object_comment_id)
			throws AccessRightsException {
		// Looked up without user rights; if no comment exists the method returns without sending
		// anything or throwing.
		ArtifactCommentDto comment = artifactCommentDao.findById(Integer.valueOf(object_comment_id));
		
		if (comment != null) {
			/* get artifact and check read rights */
			ArtifactDto artifact = artifactManager.findById(users, comment.getArtifact().getId());
			
			if (artifact == null || !artifact.isReadable()) {
				throw new AccessRightsException("Account \"" + users.getName() + "\" is not authorized to download attachment: " + object_comment_id);
			} 
			BinaryStreamDto blob = binaryContentDao.loadArtifactCommentBlob(comment);
			try {
				InputStream content = blob.getInputStream();
				// A null stream means there is no stored content, so only a warning is logged and
				// the response stays empty.
				if (content != null) {
					transferDocument(request, response, content, comment.getFilename(), comment.getDataLength().intValue(), null);
				} else {
					log.warn("Input-stream is null for attachment: " + object_comment_id);
				}
			} catch (Exception ex) {
				log.warn("Cannot get artifact attachment content; " + ex);
			}
		}
	}

	/**
	 * Writes the stream to the response, plain text optionally wrapped into HTML; closes the stream.
	 * @param request
	 * @param response
	 * @param inputStream
	 * @param filename
	 * @param fileSize
	 * @param contentType
	 * @throws IOException
	 */
	private void transferDocument(HttpServletRequest request, HttpServletResponse response, InputStream inputStream,
			String filename, int fileSize, String contentType) throws IOException {
		try {
			// Order of choice: the given type, then the container mapping of the file name, then
			// text/plain.
			if (StringUtils.isBlank(contentType)) {
				if (filename != null) {
					contentType = getServletContext().getMimeType(StringUtils.defaultString(filename).toLowerCase());
				}
				if (StringUtils.isBlank(contentType)) {
					contentType = "text/plain";
				}
			}
			String encoding = Config.getCharaterEncoding();
			// Only an exact "text/plain" is converted, and only when the configuration asks for
			// it; "text/plain; charset=..." is streamed unchanged.
			boolean convertPlainTextToHtml = (contentType.equals("text/plain") && Config.isDisplayPlainTextDocumentAsHtml());
	        
			if (convertPlainTextToHtml) {
		        contentType = "text/html; charset=" + encoding;
			}

			log.info("Filename <" + filename
					+ "> contentType: <" + contentType + "> size: " + NumberFormat.getInstance().format(fileSize));
			
			response.setContentType(contentType);
			
			// Builds a small HTML page around the text: the site stylesheet, the escaped file name
			// as title, then the body.
			if (convertPlainTextToHtml) {
				response.setCharacterEncoding(encoding);
				PrintWriter out = response.getWriter();
		        InputStreamReader in = null;

		        try {
		        	out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n");
				    out.println("<HTML>");
				    out.println("<HEAD>");
				    out.println("<LINK REL=\"stylesheet\" HREF=\"" + UrlVersioned.buildUrl(request, "/stylesheet/CB-Style.css") + "\" TYPE=\"text/css\">");
				    out.print("<TITLE>");
				    out.print(StringEscapeUtils.escapeHtml(filename));
				    out.println("</TITLE>");
				    out.println("</HEAD>");
				    out.println("<BODY>");
		            
		            /*
		             * to handle internationalized data best fill in encoding as parameter
		             * rather than using InputStream, because it is character based and not byte
		             */
		            in = new InputStreamReader(inputStream, encoding);
		            Common.copyStreamToHtml(in, out);
		            out.println("</BODY>");
		            out.println("</HTML>");
				} finally {
		            if (in != null) {
		                try { in.close(); } catch (IOException e) { /*ignore*/ }
		            }
		            // The writer is closed even when copying fails, which ends the response.
		            out.close();
				}
			} else {
				// All other types are streamed as binary with the given name, size and type.
				DownloadUtils.downloadBinaryContent(request, response, filename, fileSize, contentType, inputStream);
			} 
		} catch (IOException ex) {
			// Write failures are sorted by message the same way as in sendDocument and are not
			// rethrown.
			String message = (ex == null) ? "" : ex.toString();
			if (StringUtils.containsIgnoreCase(message, "reset by") || StringUtils.containsIgnoreCase(message, "socket")) {
				/* Stack-trace suppressed, only a warning is logged */
				String msg = "IOException file-name: " + filename + ";" + ex;
				log.warn(msg);
			} else {
				String msg = "IOException file-name: " + filename;
				if (log.isDebugEnabled()) {
					log.error(msg, ex);
				} else {
					log.error(msg);
				}
			}
		} finally {
			// Closes the stream on every path, including streams from the blob DAO, so callers
			// must not use them afterwards. A failure here propagates as IOException.
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
	/**
	 * Evaluates the absolute path for the given source code file.
	 * @param file the file to be retrieved.
	 * @return the absolute path for the given file.
	 */
	private String getAbsolutePath(SourceFileDto file) {
		// An absolute directory is used as is. A relative one is resolved against the project
		// source directory, with projectsDir/<projectId>/src as the default: projects dir
		// "/data/p", project 12 and dir "lib" give the default "/data/p/12/src", and, if the
		// manager returns it, the result "/data/p/12/src/lib/Foo.java".
		String dirName = StringUtils.defaultString(file.getDirectory().getName());
		File df = new File(dirName);
		if (!df.isAbsolute()) {
			// use project directroy as base directory.
			Integer projectId = file.getProject().getId();
			String defaultDir = CBPaths.getInstance().getProjectsDir() + File.separator + projectId + File.separator + "src";
			File dir = scmProjectManager.getProjectSourceDir(projectId, new File(defaultDir));

			dirName = dir.getAbsolutePath() + File.separator + dirName;
		}
		return dirName + '/' + file.getName();
	}
	/**
	 * @param documentManager the documentManager to set
	 */
	public void setDocumentManager(DocumentManager documentManager) {
		this.documentManager = documentManager;
	}
	/**
	 * @param artifactManager the artifactManager to set
	 */
	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}
	/**
	 * @param artifactDao the artifactDao to set
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}
	/**
	 * @param forumPostManager the forumPostManager to set
	 */
	public void setForumPostManager(ForumPostManager forumPostManager) {
		this.forumPostManager = forumPostManager;
	}
	/**
	 * The eventMulticaster is not used.
	 * @param eventMulticaster ignored
	 */
	public void setEventMulticaster(EventMulticaster eventMulticaster) {
	}
	/**
	 * @param wikiMarkupProcessor the wikiMarkupProcessor to set
	 */
	public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
		this.wikiMarkupProcessor = wikiMarkupProcessor;
	}
	/**
	 * @param binaryContentDao the binaryContentDao to set
	 */
	public void setBinaryContentDao(BinaryContentDao binaryContentDao) {
		this.binaryContentDao = binaryContentDao;
	}
	/**
	 * @param trackerItemAttachmentManager the trackerItemAttachmentManager to set
	 */
	public void setTrackerItemAttachmentManager(TrackerItemAttachmentManager trackerItemAttachmentManager) {
		this.trackerItemAttachmentManager = trackerItemAttachmentManager;
	}
	/**
	 * @param artifactCommentDao the artifactCommentDao to set
	 */
	public void setArtifactCommentDao(ArtifactCommentDao artifactCommentDao) {
		this.artifactCommentDao = artifactCommentDao;
	}
	/**
	 * @param sourceFileDao the sourceFileDao to set
	 */
	public void setSourceFileDao(SourceFileDao sourceFileDao) {
		this.sourceFileDao = sourceFileDao;
	}
	/**
	 * @param htmlFileReadingEncoding the htmlFileReadingEncoding to set
	 */
	public void setHtmlFileReadingEncoding(String htmlFileReadingEncoding) {
		this.htmlFileReadingEncoding = htmlFileReadingEncoding;
	}
	/**
	 * @param scmProjectManager the scmProjectManager to set
	 */
	public void setScmProjectManager(ScmProjectManager scmProjectManager) {
		this.scmProjectManager = scmProjectManager;
	}
}
