/*
 * Serves stored documents to logged-in users: HEAD reports the type and length of a document, and
 * GET or POST streams its bytes. Each request is parsed into a DisplayDocumentCommand. The
 * document is then found in one of four ways: as an attachment inside a tracker item revision, as
 * an artifact revision by id, as an issue attachment or comment by id, or by a path within a
 * project. While a document is looked up and sent, a per-user SessionCache and the user's licenses
 * are bound to the thread, and both are always reset in a finally block. sendDocument checks
 * locking and image caching and turns HTML or wiki markup into browser-ready bytes, then hands the
 * stream to transferDocument, which may render plain text as an HTML page.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.google.common.base.Throwables;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.UserAgent;
import com.oblavel.codebeamer.license.LicenseCodeImpl;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactCommentDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemAttachmentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.BinaryContentDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentRevision;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.Security;
import com.oblavel.codebeamer.servlet.AbstractDownloadServlet;
import com.oblavel.codebeamer.servlet.perffilters.CacheControlFilter;
import com.oblavel.codebeamer.utils.AbstractSimplePageView;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DownloadUtils;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Download documents from the server.
 */
public class DisplayDocument extends AbstractDownloadServlet {
    private static final Logger log = Logger.getLogger(DisplayDocument.class);

    /**
     * Target type for wiki markup, which is converted to HTML on the fly; both doHead and
     * sendDocument swap text/wiki for this value, so HEAD and GET report the same type.
     */
    private static final String TEXT_HTML = "text/html";

    /**
     * These collaborators are set only through the public setters at the end of the class and are
     * used without null checks, so each must be set before a request reaches the path that needs
     * it.
     */
    private ArtifactManager artifactManager;

    private ArtifactDao artifactDao;

    private WikiMarkupProcessor wikiMarkupProcessor;

    private TrackerItemDao trackerItemDao;

    private ArtifactCommentDao artifactCommentDao;

    private TrackerItemAttachmentDao trackerItemAttachmentDao;

    /**
     * Charset used to decode stored HTML files before sendDocument re-encodes them with the
     * configured character encoding; setHtmlFileReadingEncoding can replace it.
     */
    private String htmlFileReadingEncoding = "ISO-8859-1";

    /** The URI of the DisplayDocument servlet, i.e. {@value} */
	public static final String URI = "/displayDocument/";

	/** If true, avoids any client-side transforms like PDF conversion, auto-converting <cmb:...> to <wiki:...> etc. */
    public static final String PARAM_RAW = "raw";

    /** If true, the document is sent as a download instead of being displayed. */
    public static final String PARAM_DOWNLOAD = "download";

    /**
     * Read-only snapshot of the request parameters that select a document, built once per request
     * by doHead and doGet. Callers treat a null docId as "no document id" and a null user as "not
     * logged in".
     */
    class DisplayDocumentCommand {
		public final Integer docId;
        public final Integer taskId;
		public final Integer revision;
		public final UserDto user;

		public DisplayDocumentCommand(final HttpServletRequest request) {
			// A non-empty doc_id wins, and artifact_id is read only when doc_id is missing or
			// empty.
			this.docId = Common.tryToCreateInteger(StringUtils.defaultIfEmpty(request.getParameter("doc_id"), request.getParameter("artifact_id")));
			this.taskId = Common.tryToCreateInteger(request.getParameter("task_id"));
			// With a task id, only "revision" is read, and it selects the tracker item revision.
			// Without one, "revision" takes precedence over "version": revision=3&version=5 gives
			// 3, and version=5 alone gives 5.
			if(this.taskId != null) {
				this.revision = Common.tryToCreateInteger(request.getParameter("revision"));
			} else {
				final Integer requestRevision = Common.tryToCreateInteger(request.getParameter("revision"));
				final Integer version = Common.tryToCreateInteger(request.getParameter("version"));
				if(requestRevision != null) {
					this.revision = requestRevision;
				} else if(version != null) {
					this.revision = version;
				} else {
					this.revision = null;
				}
			}
	    	// A null user here makes doHead and doGet answer with 401 before any lookup.
	    	this.user = ControllerUtils.getCurrentUser(request);
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return ("DisplayDocumentCommand[user = " + user + ", taskId=" + taskId + ", docId=" + docId + ", revision=" + revision + "]");
		}
	}

    /**
     * Handles HEAD requests: sends the mime-type and the content length of the document without its content.
     */
    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        final DisplayDocumentCommand command = new DisplayDocumentCommand(request);
        if(command.user == null) {
        	sendNotAuthorized(command, request, response);
        	return;
        }

        // Only a positive id is looked up here; a missing, zero or negative id falls back to the
        // superclass HEAD handling.
        final boolean useDocIdParameter = command.docId != null
            && command.docId.intValue() > 0;

        if (useDocIdParameter) {
            // Binds the user's session cache and licenses to this thread for the lookups below;
            // the finally block resets both, so the next request on this thread starts without
            // them.
            SessionCache.setInstance(new SessionCache(command.user));
            LicenseCodeImpl.activate(ControllerUtils.getCurrentUserLicenses(request).keySet());
            try {
            	ArtifactDto document = null;
            	if(command.taskId != null) {
            		// For an issue attachment, the tracker item revision is loaded for this user,
            		// and its attachment list is scanned for an entry whose id equals docId; the
            		// first match wins.
            		final TrackerItemRevisionDto itemRevision = trackerItemDao.findRevision(command.user, command.taskId, command.revision);
            		if(itemRevision != null && itemRevision.getDto() != null) {
                		@SuppressWarnings("unchecked")
    					final List<? extends ArtifactDto> attachments = itemRevision.getDto().getAttachments();
                		if(attachments != null && attachments.size() > 0) {
                			for (ArtifactDto attachment : attachments) {
								if(attachment != null && command.docId.equals(attachment.getId())) {
	                				document = attachment;
	                				break;
	                			}
							}
                		}
                	}
            	} else {
    				// Without a task id, the revision number refers to the artifact itself; a null
    				// revision is passed through unchanged.
    				final ArtifactRevision<ArtifactDto> revisionInfo = artifactManager.findRevision(command.user, command.docId, command.revision);
    				if (revisionInfo != null) {
    					document = revisionInfo.getDto();
    				}
            	}
    			// A missing, unreadable or non-file document all get the same not-authorized
    			// answer, and no headers are set.
    			if (document != null && document.isReadable() && document.isFile()) {
        			Long contentLength = document.getFileSize();
        			// The type comes from the servlet context's mapping of the lower-cased file
        			// name; a null name is looked up as an empty string.
        			String contentType = getServletContext().getMimeType(StringUtils.defaultString(document.getName()).toLowerCase());

        			// special case wiki markup: wiki mark up is converted into HTML on the fly,
        			// so we must pretend to be HTML when handling the HEAD request
        			if (contentType != null && contentType.equals("text/wiki")) {
                        contentType = TEXT_HTML;
                    }

        			// Range support is advertised as absent, which matches doGet rejecting real
        			// range requests.
        			response.setHeader("accept-ranges", "none");
        			response.setContentType(contentType);
                    // An unknown file size is sent as a length of 0.
                    response.setContentLength(contentLength != null ? contentLength.intValue() : 0);
        		} else {
        			sendNotAuthorized(command, request, response);
                }
            } finally {
            	SessionCache.setInstance(null);
            	LicenseCodeImpl.activate(null);
            }
        } else {
        	super.doHead(request, response);
        }
    }

	/**
	 * With no user, a 401 status is sent and a warning is logged. With a user, an error message
	 * naming the account, document id and revision is printed through Security; a null id or
	 * revision is formatted as "null".
	 */
	private void sendNotAuthorized(final DisplayDocumentCommand command, final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		if(command.user == null) {
	        log.warn("No user is available, document (id: " + command.docId + ", path-info: " + request.getPathInfo() + ") cannot be downloaded");
			 response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		} else {
			final String msg = String.format("Account \"%s\" is not authorized to access document: %d (revision: %d)", command.user.getName(), command.docId, command.revision);
        	Security.printErrorMessage(request, response, msg);
		}
	}

    /**
     * Only the word "true", in any case and after trimming, counts; values such as "1" or "yes"
     * leave the transforms on.
     */
    public boolean isRaw(HttpServletRequest request) {
        return "true".equalsIgnoreCase(StringUtils.trimToEmpty(request.getParameter(PARAM_RAW)));
    }

    /**
     * Boolean.parseBoolean accepts only "true" in any case; a missing parameter trims to empty and
     * gives false.
     */
    public static boolean isDownload(HttpServletRequest request) {
    	return Boolean.parseBoolean(StringUtils.trimToEmpty(request.getParameter(PARAM_DOWNLOAD)));
    }

    /**
     * Defaults to true. init changes it only when the "rejectRobotDownloads" init parameter is
     * present, and any value other than "true" turns it off.
     */
    private boolean rejectRobotDownloadsForAnonymous = true;

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);

        String reject = config.getInitParameter("rejectRobotDownloads");
        if (reject != null) {
            rejectRobotDownloadsForAnonymous = Boolean.parseBoolean(reject);
        }
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    	//doGet means real download
        if (isRealRangeRequest(request)) {
            rejectRangeRequest(response);
            return;
        }

        final DisplayDocumentCommand command = new DisplayDocumentCommand(request);
        if(command.user == null) {
        	sendNotAuthorized(command, request, response);
        	return;
        }

        // This check runs before the session cache is bound, so a rejected robot request leaves no
        // per-thread state to reset.
        if (rejectDownloadsForRobotAndAnonymousUser(command.user, request, response)) {
            return;
        }

        SessionCache.setInstance(new SessionCache(command.user));
        LicenseCodeImpl.activate(ControllerUtils.getCurrentUserLicenses(request).keySet());
        try {
			// Locking and temporary content are requested only with the exact value "1".
			// Notification and history default to true when their parameter is missing or not
			// recognised by BooleanUtils; for example "no" or "off" disables them, while "0"
			// leaves them on.
			boolean lock = "1".equals(request.getParameter("lock"));
			boolean tempContent = "1".equals(request.getParameter("temp"));
	        boolean notification = BooleanUtils.toBooleanDefaultIfNull(
	                BooleanUtils.toBooleanObject(request.getParameter("notification")), true);
	        boolean addHistory = BooleanUtils.toBooleanDefaultIfNull(
	                BooleanUtils.toBooleanObject(request.getParameter("history")), true);

	        if(log.isDebugEnabled()) {
	        	log.debug(command + ", notification: " + notification + " addHistory: " + addHistory + " lock: " + lock);
	        }

    		if (command.docId != null && command.docId.intValue() > 0) {
    			ArtifactRevision<ArtifactDto> revisionInfo = null;
    			if(command.taskId != null) {
    				final TrackerItemRevisionDto itemRevision = trackerItemDao.findRevision(command.user, command.taskId, command.revision);
    				if(itemRevision != null && itemRevision.getDto() != null) {
                		@SuppressWarnings("unchecked")
    					final List<? extends ArtifactDto> attachments = itemRevision.getDto().getAttachments();
                		if(attachments != null && attachments.size() > 0) {
                			for (ArtifactDto attachment : attachments) {
    							if(attachment != null && command.docId.equals(attachment.getId())) {
    								// The attachment was reached through an item revision this
    								// user could load. So for artifacts, the entity cache is told
    								// to skip issue-attachment permission checks and to ignore the
    								// deleted flag, letting older or removed attachments still be
    								// served.
    								EntityCache.getInstance(command.user).setOptions(EntityCache.ARTIFACT_TYPE,
    										EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions, EntityCache.Option.IgnoreDeletedFlag));
                					// The revision is built from the attachment's own version and
                					// the item revision's baseline. Locking and temporary content
                					// are forced off for attachments, whatever the request asked
                					// for.
                					revisionInfo = new ArtifactRevision<ArtifactDto>(attachment, attachment.getVersion(), itemRevision.getBaseline());
                					tempContent = false;
                					lock = false;
                					break;
                				}
    						}
                		}
                	}
    			} else {
    				revisionInfo = artifactManager.findRevision(command.user, command.docId, command.revision);
    			}
                // A revision that resolves to nothing or to an unreadable document gets the
                // not-authorized answer rather than an empty body.
                if (revisionInfo != null && revisionInfo.getDto() != null && revisionInfo.getDto().isReadable()) {
                	sendDocument(request, response, command.user, revisionInfo, notification, lock, addHistory, tempContent);
                } else {
                	sendNotAuthorized(command, request, response);
                }
	        } else {
	            // Without a usable document id, exec selects the document by attachment_id,
	            // object_comment_id or request path, in that order.
	            exec(request, response, command.user, command.revision, notification, addHistory);
	        }
		} catch (AccessRightsException e) {
			// An AccessRightsException from any lookup, including those thrown inside exec,
			// becomes the same not-authorized response.
			sendNotAuthorized(command, request, response);
        } catch (Throwable e) {
            // A download aborted by the client is only logged. Any other failure leaves as an
            // IOException: an IOException is rethrown as it is, and anything else is wrapped.
            if (DownloadUtils.isDownloadStoppedException(e)) {
                log.warn("User stopped downloading? " + e.getMessage(), e);
            } else {
            	Throwables.propagateIfInstanceOf(e, IOException.class);
            	throw new IOException(e);
            }
        } finally {
        	SessionCache.setInstance(null);
        	LicenseCodeImpl.activate(null);
        }
    }

	/**
	 * Returns true once a 403 has been sent, and the caller must then stop. Only the anonymous
	 * user with a robot user agent is rejected, and only while rejectRobotDownloadsForAnonymous is
	 * set.
	 */
	private boolean rejectDownloadsForRobotAndAnonymousUser(final UserDto user, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (Config.isAnonymousUser(user) && rejectRobotDownloadsForAnonymous) {
			final UserAgent ua = UserAgent.get(request);
			if (ua.isRobot()) {
				String msg = "Download is not allowed for robot requests and anonymous user";
				log.info(msg + ":" + ua);
				response.sendError(HttpServletResponse.SC_FORBIDDEN, msg);
				return true;
			}
		}
		return false;
	}

	/**
	 * Any non-blank If-Modified-Since header counts as cached; the date is never compared with the
	 * document. sendDocument relies on this only for images requested with an explicit version or
	 * revision.
	 */
	private boolean isCachedOnClient(HttpServletRequest request)
	{
	    String modifiedSinceHeader = request.getHeader("if-modified-since");
	    if (StringUtils.isNotBlank(modifiedSinceHeader)) {
	        return true;
	    }
	    return false;
	}

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    	// POST is handled exactly like GET, including the range-request and robot checks.
    	doGet(request, response);
    }

    /**
     * Callers check readability first, so the early returns below are a second guard; a non-file
     * document is logged and nothing is written. I/O failures are logged here rather than thrown,
     * while AccessRightsException from locking or content access reaches the caller.
     */
    private void sendDocument(final HttpServletRequest request, final HttpServletResponse response, final UserDto user, final ArtifactRevision<ArtifactDto> revisionInfo, boolean notification, boolean lock, boolean addHistory, boolean tempContent) throws AccessRightsException
	{
    	final ArtifactDto document = revisionInfo.getDto();
        if (document == null || !document.isReadable()) {
            return;
        }
        if(!document.isFile()) {
        	log.info("Document (id: " + document.getId() + ") is not a file, doing nothing");
        	return;
        }
        String fileName = StringUtils.defaultString(document.getName());

        try {
            // A lock is taken only for the current document (null version) and only when the
            // caller allows it; the attachment and comment paths always pass false.
            if (revisionInfo.getVersion() == null && lock) {
                artifactManager.lock(user, revisionInfo.getId(), true);
            }
            String contentType = getServletContext().getMimeType(fileName.toLowerCase());

            // When a versioned image is requested and the client sends If-Modified-Since, the
            // answer is 304 with caching enabled, and no content is read. Every other image
            // download records no history and fires no notification.
            if (StringUtils.startsWith(contentType, "image/")) {
                // Handle client-side image caching only if the've got a specific version of an image.
                final boolean cache = request.getParameter("version") != null || request.getParameter("revision") != null;
                if(cache && isCachedOnClient(request)) {
                	response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    CacheControlFilter.enableCaching(response);
                    return;
                }

                addHistory = false;
                notification = false;
            }

            BinaryStreamDto file = null;
            // Temporary content is fetched directly, without the transaction or the action data
            // used for history.
            if(tempContent) {
            	file = artifactManager.downloadTemporary(user, document);
            } else {
        		// When history is recorded, the action data comes from the request and carries
        		// NO_NOTIFICATION; the opened notification is fired on its own after the transfer
        		// when notification is true.
        		final ActionData actionData = addHistory ? new ActionData<ArtifactDto>(request) : ArtifactManager.SILENTLY;
            	if(addHistory) {
            		actionData.setData(EnumSet.of(ArtifactManager.DownloadOptions.NO_NOTIFICATION));
            	}
            	// the binary content may live in the session cache, so it is swapped to a temp file
            	// inside the transaction
            	file = artifactManager.doInTransaction(new TransactionCallback<BinaryStreamDto>() {
					@Override
					public BinaryStreamDto doInTransaction(final TransactionStatus transaction) throws Exception {
						final BinaryStreamDto content = artifactManager.getContent(user, revisionInfo, actionData);
						return BinaryContentDaoImpl.swapToTempFileIfNecessary(content);
					}
            	});
            }

            if(file != null) {
            	InputStream inputStream = file.getInputStream();
            	// An unknown length becomes 0, and each conversion below replaces it with the
            	// length of the converted bytes.
            	long downloadSize = file.getLength()!=null ? file.getLength().longValue() : 0L;

	            if (log.isDebugEnabled()) {
	            	log.debug("send-document id: "+document.getId()+"  name <" + fileName + "> revision <"+revisionInfo.getVersion()+"> mimeType <"+contentType+"> contentLength: " + downloadSize);
	            }

	            final boolean raw = isRaw(request);
	            if (!raw) {
	                // HTML is decoded with htmlFileReadingEncoding and re-encoded with the
	                // configured encoding, so the byte count can change. For example, one stored
	                // byte that decodes to a non-ASCII character becomes two bytes under a
	                // two-byte encoding, which is why downloadSize is recomputed.
	                if (TEXT_HTML.equals(contentType)) {
	                	String fileContent = Common.readFileToString(inputStream, htmlFileReadingEncoding);
	                	byte[] rawData = fileContent.getBytes(Config.getCharaterEncoding());
	                	downloadSize = rawData.length;
	                	inputStream = new ByteArrayInputStream(rawData);
	                } else if ("text/wiki".equals(contentType)) {
	                    // Wiki markup is rendered to HTML within the page context of the
	                    // revision's baseline; the push and pop are paired in finally, so a failed
	                    // render still pops the context.
	                    contentType = TEXT_HTML;
	                    ProviderUtils.pushPageContext(revisionInfo.getBaseline());
	                    try {
	                        byte[] rawData = getWikiContent(request, inputStream);
	                        downloadSize = rawData.length;
	                        inputStream = new ByteArrayInputStream(rawData);
	                    } finally {
	                        ProviderUtils.popPageContext(revisionInfo.getBaseline());
	                    }
	                }
	            }
	            // Sizes are passed on as int.
	            transferDocument(request, response, inputStream, fileName, (int)downloadSize, contentType);

	            // transferDocument catches and logs I/O errors raised while writing, so this
	            // notification can fire even after a transfer the client aborted.
	            if (notification) {
	                artifactManager.firePostArtifactOpened(user, request, document);
	            }
            }
        } catch (IOException ex) {
            // A client that stops the download gets a one-line warning; any other I/O error is
            // logged with its stack trace.
            if (DownloadUtils.isDownloadStoppedException(ex)) {
            	String msg = "IOException doc-id: "+document.getId()+" name: " + fileName + "; " + ex;
            	log.warn(msg);
            } else {
            	String msg = "IOException doc-id: "+document.getId()+" name: " + fileName;
            	log.error(msg, ex);
            }
        }
    }

    /**
     * Wiki sources are always decoded as UTF-8, and the rendered HTML is encoded with the
     * request's character encoding.
     */
    private byte[] getWikiContent(HttpServletRequest request, InputStream in) throws IOException {
    	String fileContent = Common.readFileToString(in, "UTF-8");
    	String formattedText = wikiMarkupProcessor.transformToHtml(request, fileContent, "W", false);
        return formattedText.getBytes(request.getCharacterEncoding());
    }

    /**
     * Selection order is attachment_id, then object_comment_id, then the request path. getInteger
     * turns a missing or unparsable value into 0, which skips that option.
     */
    private void exec(final HttpServletRequest request, final HttpServletResponse response, final UserDto user, final Integer revision, final boolean notification, final boolean addHistory) throws IOException, AccessRightsException
	{

        int attachment_id = getInteger(request, "attachment_id");
        int object_comment_id = getInteger(request, "object_comment_id");
        if (attachment_id > 0) {
        	downloadTaskAttachment(request, response, user, attachment_id);
        	return;
        } else if (object_comment_id > 0) {
    		ArtifactDto comment = artifactCommentDao.findById(Integer.valueOf(object_comment_id));
    		if(comment != null && comment.isReadable()) {
    			// A comment is sent with the requested revision and no baseline, and is never
    			// locked or read as temporary content.
    			sendDocument(request, response, user, new ArtifactRevision<ArtifactDto>(comment, revision, null), notification, false, addHistory, false);
    			return;
    		}
    		// A comment that is missing or unreadable raises AccessRightsException, which doGet
    		// turns into the not-authorized response.
    		throw new AccessRightsException("Account \"" + user.getName() + "\" is not authorized to download attachment: " + object_comment_id);
    	}

        String pathInfo = request.getPathInfo();

        // A blank path with no ids ends the request without writing anything.
        if (StringUtils.isBlank(pathInfo)) {
            return;
        }

        log.debug("pathInfo: <" + pathInfo + ">");

        // The path is normalised and split at its last slash. For example, "/docs\spec/a.txt"
        // becomes "docs/spec/a.txt", giving dir "docs/spec" and filename "a.txt"; a plain "a.txt"
        // leaves dir null.
        pathInfo = pathInfo.replace('\\', '/'); //replace ALL backslashes by normal slashes
        if (pathInfo.startsWith("/")) {
            pathInfo = pathInfo.substring(1);
        }

        String dir = null;
        String filename = null;

        int off = pathInfo.lastIndexOf('/');
        if (off != -1) {
            dir = pathInfo.substring(0, off);
            filename = pathInfo.substring(off + 1);
        } else {
            filename = pathInfo;
        }

        // proj_id is used when it is positive; otherwise the PROJECT_DTO request attribute
        // supplies the project, and if that is absent too, the non-positive value is passed on.
        Integer projectId = getInteger(request, "proj_id");
        if (projectId.intValue() <= 0) {
            ProjectDto project = (ProjectDto) request.getAttribute("PROJECT_DTO");
            if (project != null) {
                projectId = project.getId();
            }
        }

        // The path is resolved among the project files of that project, giving the current
        // revision.
        ArtifactRevision<ArtifactDto> docReference = artifactDao.findRevision(user, projectId, dir, filename, ArtifactDaoImpl.PROJECT_FILES);
        ArtifactDto document = docReference != null ? docReference.getDto() : null;
        if (document == null || !document.isReadable() || !document.isFile()) {
            throw new AccessRightsException("Document with path <" + pathInfo + "> not found or not readable");
        }

        // When a different revision is requested, it is loaded again by document id; its
        // readability is then checked by sendDocument, which skips unreadable revisions silently.
        if (revision != null && !revision.equals(docReference.getVersion())) {
            docReference = artifactDao.findRevision(user, docReference.getId(), revision);

            if (docReference == null || docReference.getDto() == null) {
                throw new AccessRightsException("Revision <" + revision + "> of Document with path <" + pathInfo + "> not found or not readable");
            }
        }

        sendDocument(request, response, user, docReference, notification, false, addHistory, false);
    }

    /**
     * The issue attachment is fetched and copied to a temporary file inside one transaction. A
     * null result is reported as missing rights. A null content type is passed, so
     * transferDocument derives the type from the attachment's file name.
     */
    private void downloadTaskAttachment(final HttpServletRequest request, final HttpServletResponse response, final UserDto user, final int attachment_id) throws AccessRightsException, IOException {
		BinaryStreamDto blob = artifactManager.doInTransaction(new TransactionCallback<BinaryStreamDto>() {
			@Override
			public BinaryStreamDto doInTransaction(final TransactionStatus transaction) throws Exception {
				final BinaryStreamDto content = trackerItemAttachmentDao.getBlob(user, attachment_id);
				return BinaryContentDaoImpl.swapToTempFileIfNecessary(content);
			}
		});
		if (blob == null) {
			throw new AccessRightsException("Account \"" + user.getName() + "\" is not authorized to download issue-attachment: " + attachment_id);
		}
		transferDocument(request, response, blob.getInputStream(), blob.getFileName(), blob.getLength() != null ? blob.getLength().intValue() : 0, null);
	}

	/**
	 * Always closes inputStream, even on failure, so callers must not reuse it; I/O errors during
	 * writing are logged rather than thrown.
	 */
	private void transferDocument(final HttpServletRequest request, final HttpServletResponse response,
			final InputStream inputStream, final String filename, final int fileSize, String contentType) throws IOException {
    	try {
	        if (StringUtils.isBlank(contentType) && filename != null) {
	            contentType = getServletContext().getMimeType(StringUtils.defaultString(filename).toLowerCase());
	        }

	        final String encoding = Config.getCharaterEncoding();

	        //if content-type missing, we can not help anyway - download (the client will choose viewer)
	        final boolean download = StringUtils.isBlank(contentType) || isDownload(request);
	        final boolean raw = download || isRaw(request);

	        // Plain text becomes an HTML page only when it is not raw, its type is exactly
	        // text/plain, and the configuration enables it; the charset is then added to the
	        // declared type.
	        final boolean convertPlainTextToHtml = !raw && StringUtils.equals(contentType, "text/plain") && Config.isDisplayPlainTextDocumentAsHtml();
	        if(convertPlainTextToHtml) {
	            contentType = TEXT_HTML + "; charset=" + encoding;
	        }

            log.info("Filename <" + filename + "> contentType: <"+StringUtils.defaultIfBlank(contentType, "unknown")+"> size: " + NumberFormat.getInstance().format(fileSize));

            // Requests that name a fixed version or revision get caching headers; the
            // task-attachment URLs built by getDownloadUrl always include artifact_id and often
            // include version or revision.
            final boolean cache = request.getParameter("version") != null || request.getParameter("revision") != null;
            if(cache) {
            	ControllerUtils.setCache(response);
            }

            if (convertPlainTextToHtml) {
            	response.setContentType(contentType);
            	response.setCharacterEncoding(encoding);
            	// The page view writes the text, decoded with the configured encoding, into a page
            	// titled with the file name; renderAfter adds nothing after the content.
            	AbstractSimplePageView fileContentRenderer = new AbstractSimplePageView(false){
					@Override
					protected void renderAfter(final HttpServletRequest _request, final PrintWriter out) {
					}

					@Override
					@SuppressWarnings("rawtypes")
					protected void renderContent(final Map model, final PrintWriter out, final HttpServletRequest _request, final HttpServletResponse _response) throws IOException {
						InputStreamReader in = new InputStreamReader(inputStream, encoding);
						Common.copyStreamToHtml(in, out);
					}
            	};
            	fileContentRenderer.setPageTitle(filename).setContentType(contentType).render(null, request, response);
            } else {
            	// All other content is streamed as binary, with the download flag passed through.
            	DownloadUtils.downloadBinaryContent(request, response, filename, fileSize, contentType, inputStream, download);
            }
        } catch (IOException ex) {
            if (DownloadUtils.isDownloadStoppedException(ex)) {
            	String msg = "IOException file-name: " + filename + ";" + ex;
        		log.warn(msg);
        	} else {
            	String msg = "IOException file-name: " + filename;
        		log.error(msg, ex);
        	}
        } finally {
            // Closing happens here rather than in the callers, so every path through sendDocument
            // and downloadTaskAttachment releases the stream.
            if (inputStream != null) {
            	inputStream.close();
            }
        }
    }

    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }

    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }

    public void setWikiMarkupProcessor(WikiMarkupProcessor wikiMarkupProcessor) {
        this.wikiMarkupProcessor = wikiMarkupProcessor;
    }

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public void setTrackerItemAttachmentDao(TrackerItemAttachmentDao trackerItemAttachmentDao) {
		this.trackerItemAttachmentDao = trackerItemAttachmentDao;
	}

	public void setArtifactCommentDao(ArtifactCommentDao artifactCommentDao) {
		this.artifactCommentDao = artifactCommentDao;
	}
	public void setHtmlFileReadingEncoding(String htmlFileReadingEncoding) {
		this.htmlFileReadingEncoding = htmlFileReadingEncoding;
	}

	/**
	 * A missing, blank or unparsable parameter yields 0, which the callers treat as "not given".
	 */
	protected int getInteger(final HttpServletRequest request, final String parameter) {
		return NumberUtils.toInt(StringUtils.trimToNull(request.getParameter(parameter)));
	}

    /**
     * Builds the servlet URI followed by the URL-encoded file name; a blank name gives just the
     * URI.
     */
    public static String buildUrl(String fileName)
    {
        StringBuilder url = new StringBuilder(100);
        url.append(URI);
        if (!StringUtils.isBlank(fileName)) {
            url.append(URLCoder.encode(fileName));
        }

        return url.toString();
    }

    public static String buildUrl(String fileName, Integer artifactId)
    {
        // The artifact id is appended as a query parameter; a null id is appended as the text
        // "null".
        return new StringBuilder(buildUrl(fileName)).append("?artifact_id=").append(artifactId).toString();
    }

    /**
     * Builds a task-attachment URL that doGet resolves through the item revision. When no revision
     * is given, the baseline id is preferred, and otherwise the item version is used if the item
     * was restored. For example, item 12 with baseline 7, and attachment 34 at version 2, gives
     * URI + encoded name + "?task_id=12&revision=7&artifact_id=34&version=2". With task_id
     * present, DisplayDocumentCommand ignores version, which then only triggers caching.
     */
    public static String getDownloadUrl(TrackerItemAttachmentRevision artifact, String revision)
    {
        TrackerItemDto item = artifact.getTrackerItem();

        StringBuilder url = new StringBuilder(128).
            append(buildUrl(artifact.getName())).
            append("?task_id=").
            append(item.getId());

        if (StringUtils.isEmpty(revision)) {
            if(artifact.getBaseline() != null && artifact.getBaseline().getId() != null) {
                revision = String.valueOf(artifact.getBaseline().getId());
            } else if (TrackerItemFieldHandler.isRestored(item)) {
                revision = String.valueOf(item.getVersion());
            }
        }
        if (!StringUtils.isEmpty(revision)) {
            url.append("&revision=").
                append(revision);
        }

        url.append("&artifact_id=").append(artifact.getId());
        if(artifact.getVersion() != null) {
        	url.append("&version=").append(artifact.getVersion());
        }

        return url.toString();
    }
}
