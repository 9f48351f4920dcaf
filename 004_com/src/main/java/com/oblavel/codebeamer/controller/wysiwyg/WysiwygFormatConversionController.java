/*
 * Serves the WYSIWYG editor's server side: a JSON preview that renders wiki markup to HTML, an
 * image endpoint, a helper that builds URLs for that endpoint, and saving the user's preferred
 * editor mode. The preview and the attachment lookup share convertWikiToHtml, which resolves the
 * entity reference to a scope, picks a project, and runs the markup processor in two steps. The
 * image endpoint first looks in the user's upload conversation and streams a match directly.
 * Otherwise it renders a one-image wiki snippet, extracts the img src from the HTML and forwards
 * there, and sends 404 when both lookups fail.
 */
package com.oblavel.codebeamer.controller.wysiwyg;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.UploadStorage;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.utils.DownloadUtils;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.View;
import org.springframework.web.util.UriUtils;

@Controller
public class WysiwygFormatConversionController {

	private static final Logger logger = Logger.getLogger(WysiwygFormatConversionController.class);

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	@Autowired
	private UploadStorage uploadStorage;

	@Autowired
	private UserDao userDao;

	/**
	 * E.g. Produces:
	 *
	 * <pre>
	 {"content":"<span class=\"nofloat\"><h1> Big heading<h1></span><span class=\"nofloat\"></span><span class=\"nofloat\"><small>small text</small></span>"}
	 * </pre>
	 */
	@RequestMapping(value = "/wysiwyg/wikipreview", method = RequestMethod.POST)
	public View generateWIKIPreview(
			@RequestParam(value = "entityRef", required = false) String entityRef,
			@RequestParam("content") String content,
			HttpServletRequest request) throws Exception {

		// The guard skips building the message string when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Generating wiki preview for entity <" + entityRef + ">");
		}

		final String pageContent = convertWikiToHtml(entityRef, content, request);

		// The JSON reply has a single "content" key holding the rendered HTML.
		return new JsonView().setJsonObject("content", pageContent);
	}

	private String convertWikiToHtml(String entityRef, String content, HttpServletRequest request) {

		// The request principal is cast straight to UserDto, so any other principal type makes
		// this throw ClassCastException.
		final UserDto user = (UserDto) request.getUserPrincipal();

		IdentifiableDto scope = findWikiScope(user, entityRef);

		ProjectDto project = null;
		// instanceof is false for null, so an unresolved reference or a scope without a project
		// falls through to the request's current project.
		if (scope instanceof ProjectAwareDto) {
			project = ((ProjectAwareDto) scope).getProject();
		}
		if (project == null) {
			project = ControllerUtils.getCurrentProject(request);
		}

		final CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, scope, user);

		// Preprocessing must run first; its output, not the raw content, is what the HTML
		// transform receives.
		String pageContent = wikiMarkupProcessor.processBeforePreviewing(request, content, wikiContext);

		pageContent = wikiMarkupProcessor.transformToHtml(pageContent, "W", false, false, wikiContext);
		return pageContent;
	}

	private IdentifiableDto findWikiScope(final UserDto user, String entityRef) {
		// Whatever the resolver returns must be an IdentifiableDto or null, or this cast throws.
		IdentifiableDto entity = (IdentifiableDto) EntityReferenceResolver.getInstance().resolve(user, entityRef);
		return entity;
	}

	/**
	 * resolve urls of attached images from text-based formats (just uploaded, commented image, revision image)
	 */
	@RequestMapping(value = "/wysiwyg/image", method = RequestMethod.GET)
	public String serveWysiwygUploadedOrAttachmentImage(
			@RequestParam("fileName") String fileName,
			@RequestParam(value = "entityRef", required = false) String entityRef,
			@RequestParam(value = "conversationId", required = false) String conversationId,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// The user comes from ControllerUtils here, not from the principal cast used by the
		// preview path.
		final UserDto user = ControllerUtils.getCurrentUser(request);

		// The upload lookup runs first, so a just-uploaded file wins over an attachment with the
		// same name.
		File file = findJustUploadedImage(user, fileName, conversationId);

		// just uploaded file (inside the comment) in DND
		if (file != null) {
			DownloadUtils.downloadBinaryContentFile(request, response, fileName, file);
			// return without view, as we serve content `manually`
			return null;
		}

		// `attached` file (inside the description) in DND
		String fileUrl = findAttachedImageUrl(request, user, entityRef, fileName);
		// The URL is already context-relative, since findAttachedImageUrl strips the context path,
		// so it can be used directly as a server-side forward.
		if (fileUrl != null) {
			return "forward:" + fileUrl;
		}

		logger.info("Can not find uploaded or attached file <" + fileName + "> for entityRef=<" + entityRef + ">, conversationId=<" + conversationId + ">");
		try {
			// A failure to send the 404 is only logged and the method still returns null.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch (IOException ignored) {
			logger.info("Ignored", ignored);
		}

		return null;
	}

	/**
	 * The lazy group stops at the first closing quote: in src="/cb/a.png" alt="x" it captures
	 * /cb/a.png. Only double-quoted src values match.
	 */
	private final Pattern extractImageSrc = Pattern.compile("src\\s*=\\s*\"(.*?)\"");

	/**
	 * "src" attribute of the image with fileName is only accepted
	 */
	private String findAttachedImageUrl(HttpServletRequest request, final UserDto user, String entityRef, String fileName) {
		// Without an entity there is no scope to resolve the attachment against, so the caller
		// goes on to the 404.
		if (StringUtils.isEmpty(entityRef)) {
			return null;
		}

		// [!file.png!]
		String wiki = "[!" + fileName + "!]";

		// <img class="..." src="/contextPath/attachment/2915224/tests/220px-Super_lemon_haze_bud.jpg" alt="220px-Super lemon haze bud.jpg" style="max-width:100%" />
		// <img class="..." src="/cb/file/6812/229/attachment/3724721/Screen_%25232_848x480.png" alt="Screen #2 848x480.png" style="max-width:100%" />
		String html = convertWikiToHtml(entityRef, wiki, request);

		if (html == null) {
			return null;
		}

		Matcher matcher = extractImageSrc.matcher(html);

		// Only the first src in the rendered HTML is used; the snippet holds one image.
		if (matcher.find()) {
			String url = matcher.group(1);

			if (url != null) {
				String contextPath = request.getContextPath();
				// With context path "/cb", the URL "/cb/file/6812/a.png" becomes
				// "/file/6812/a.png", which is what a "forward:" view expects.
				if (url.startsWith(contextPath)) {
					url = url.substring(contextPath.length());
				}
			}

			return url;
		}

		return null;
	}

	/**
	 * Any Throwable from the storage lookup is caught and logged at debug level with the cause.
	 * Null is returned so the caller moves on to the attachment lookup instead of failing.
	 */
	private File findJustUploadedImage(final UserDto user, String fileName, String conversationId) {
		Throwable error = null;

		try {
			File uploadFile = null;
			UploadStorage.UploadConversation conversation = uploadStorage.getConversation(user, conversationId);
			if (conversation != null) {
				uploadFile = conversation.getTempFile(fileName);
			}
			if (uploadFile != null && fileName != null) {
				return uploadFile;
			}
		} catch (Throwable th) {
			error = th;
		}

		logger.debug("Can not find uploaded file <" + fileName + ">, conversationId <" + conversationId + ">", error);
		return null;
	}

	/**
	 * Url with served file like FileReference. Can be used as `src` in img.
	 */
	public static String buildJustUploadedFileUrl(HttpServletRequest request, String conversationId, String fileName, String extraParams) {
		// With context path "/cb", conversationId "c1", extraParams "x=1" and fileName "a.png",
		// this yields "/cb/wysiwyg/image.spr?conversationId=c1&x=1&fileName=a.png". The file name
		// is always appended last, prefixed with "&".
		String fileNameEncoded;
		try {
			fileNameEncoded = UriUtils.encodeQueryParam(fileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CodebeamerRuntimeException(e);
		}
		String url = request.getContextPath() + "/wysiwyg/image.spr?";
		if (conversationId != null) { // conversationId may be null
			url += "conversationId=" + conversationId;
		}
		extraParams = org.apache.commons.lang.StringUtils.trimToNull(extraParams);
		if (extraParams != null) {
			// A separator is added only when a parameter already follows the "?".
			if (!url.endsWith("?")) {
				url += "&";
			}
			url += extraParams;
		}
		url += "&fileName=" + fileNameEncoded;
		return url;
	}

	/**
	 * Sets the default editing mode for the current user.
	 */
	@RequestMapping(value = "/wysiwyg/setDefaultEditingMode.spr", method = RequestMethod.POST)
	@ResponseBody
	public String saveDefaultEditingMode(HttpServletRequest request, @RequestParam("mode") String mode) {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		// Only the exact values "wysiwyg" and "markup" are stored; anything else changes nothing
		// and reports failure.
		if (!StringUtils.isEmpty(mode) && (mode.equals("wysiwyg") || mode.equals("markup"))) {
			// The stored preferences are copied into a new map and the whole map is written back,
			// so the other preferences are saved unchanged alongside the new mode.
			Map<Integer, String> preferences = new HashMap<>(userDao.getUserPreferences(user.getId(), null));
			preferences.put(ControllerUtils.UserSetting.PREFERRED_EDITOR_MODE.getId(), mode);
			userDao.setUserPreferences(user.getId(), preferences);

			return "{\"success\":true}";
		}

		return "{\"success\":false}";
	}

}
