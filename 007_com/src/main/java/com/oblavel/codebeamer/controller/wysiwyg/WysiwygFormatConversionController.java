/*
 * Converts text between wiki markup and HTML and escapes plugin source for the editor. It also
 * lists and serves images and stores the preferred editor mode. Requests that carry an entity
 * reference resolve it through EntityReferenceResolver to an IdentifiableDto scope, and the wiki
 * rendering runs within that scope. Wiki-to-HTML and HTML-to-wiki failures are logged, then
 * rethrown as CodebeamerRuntimeException. Image serving tries the files uploaded in the current
 * conversation first. Next it renders an image link in the entity's scope and forwards to its src;
 * if neither works it answers 404.
 */
package com.oblavel.codebeamer.controller.wysiwyg;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.dndupload.DndUploadController;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.text.html.ConversionContext;
import com.oblavel.codebeamer.text.html.HtmlToWikiConverter;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.PluginRenderingInterceptorForEditing;
import com.oblavel.codebeamer.wiki.WikiMarkupProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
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
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Controller to handle conversions between HTML and WIKI markups and
 * serving images for the WYSIWYG editor.
 */
@Controller
public class WysiwygFormatConversionController {

	/**
	 * Class logger instance.
	 */
	private static final Logger logger = Logger.getLogger(WysiwygFormatConversionController.class);

	/**
	 * View listing the image attachments for the Froala image plugin.
	 */
	private static final String IMAGE_ATTACHMENT_VIEW = "/js/wysiwyg/froala_plugins/cbimage/image.jsp";

	@Autowired
	private WikiMarkupProcessor wikiMarkupProcessor;

	@Autowired
	private UserDao userDao;

	/**
	 * Checked first when serving an image, before any attached image is looked up.
	 */
	@Autowired
	private DndUploadController dndUploadController;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Wiki preview html generation url.
	 */
	@RequestMapping(value = "/wysiwyg/wikipreview", method = RequestMethod.POST)
	public View generateWIKIPreview(
			@RequestParam(value = "entityRef", required = false) String entityRef,
			@RequestParam("content") String content,
			HttpServletRequest request
			) throws Exception {

		// Passing true keeps the default rendering mode and leaves carriage returns in the output.
		return handleConvertWikiToHtmlRequest(entityRef, content, request, true);
	}

	/**
	 * Wiki html conversion url.
	 */
	@RequestMapping(value = "/wysiwyg/convertWikiToHTML", method = RequestMethod.POST)
	public View convertWikiToHtml(
			@RequestParam(value = "entityRef", required = false) String entityRef,
			@RequestParam("content") String content,
			HttpServletRequest request
			) {

		// Passing false switches the wiki context to WYSIWYG rendering and strips carriage
		// returns.
		return handleConvertWikiToHtmlRequest(entityRef, content, request, false);
	}

	/**
	 * Handles a conversion from WIKI to HTML.
	 *
	 * @param entityRef The referred artefact or type reference.
	 * @param content The WIKI content
	 * @param request Servlet request.
	 * @param isPreview If the result is used for preview or editing.
	 * @return JSON view containing the converted HTML.
	 */
	private View handleConvertWikiToHtmlRequest(String entityRef, String content,
			HttpServletRequest request, boolean isPreview) {
		// Any Throwable, Errors included, goes to handleErrorDuringConversion, which always
		// throws, so a failed call never returns a JsonView.
		try {
			if (logger.isDebugEnabled())
				logger.debug("Generating wiki preview for entity <" + entityRef + ">");

			String pageContent = convertWikiToHtml(entityRef, content, request, isPreview);

			// The client reads the HTML from the "content" key of the JSON.
			return new JsonView().setJsonObject("content", pageContent);
		} catch (Throwable th) {
			return handleErrorDuringConversion("wiki->html", entityRef, content, request, th);
		}
	}

	/**
	 * Works out the scope and the project before delegating to the public overload. The project
	 * comes from the scope when the scope is project-aware and has one. Otherwise it is the
	 * request's current project, for example when entityRef resolves to nothing.
	 */
	private String convertWikiToHtml(String entityRef, String content, HttpServletRequest request, boolean isPreview) {
		// Empty or null content returns "" before the principal or the entity reference is
		// touched.
		if (StringUtils.isEmpty(content))
			return "";

		// The request principal must be a UserDto, or this cast throws.
		UserDto user = (UserDto) request.getUserPrincipal();
		IdentifiableDto scope = findWikiScope(user, entityRef);

		ProjectDto project = null;

		if (scope instanceof ProjectAwareDto) {
			project = ((ProjectAwareDto) scope).getProject();
		}

		if (project == null) {
			project = ControllerUtils.getCurrentProject(request);
		}

		return convertWikiToHtml(content, request, isPreview, user, scope, project);
	}

	/**
	 * Public entry point for callers that already know the user, scope and project.
	 */
	public String convertWikiToHtml(String content, HttpServletRequest request, boolean isPreview, UserDto user, IdentifiableDto scope, ProjectDto project) {
		if (StringUtils.isEmpty(content)) {
			return "";
		}

		// A fresh context is built for each conversion, so the WYSIWYG flag set below never leaks
		// into another request.
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, project, scope, user);

		// When rendering for the editor, switch the context to WYSIWYG rendering
		if (!isPreview)
			wikiContext.setRenderForWysiwyg(true);

		String pageContent = content;
		// The preview preprocessing runs on the raw markup, and its output is what gets
		// transformed to HTML.
		pageContent = wikiMarkupProcessor.processBeforePreviewing(request, pageContent, wikiContext);

		// Convert to HTML
		pageContent = wikiMarkupProcessor
				.transformToHtml(pageContent, "W", false, false, wikiContext);

		// Only editor output drops "\r", so "a\r\nb" becomes "a\nb"; preview output keeps it.
		if (!isPreview) {
			pageContent = pageContent.replaceAll("\r", "");
		}

		return pageContent;
	}

	/**
	 * A resolved object that is not an IdentifiableDto makes the cast throw; a null result passes
	 * through as null.
	 */
	private IdentifiableDto findWikiScope(UserDto user, String entityRef) {
		return (IdentifiableDto) EntityReferenceResolver.getInstance().resolve(user, entityRef);
	}

	/**
	 * Always renders the image picker view with an "images" list, which is empty when nothing can
	 * be found.
	 */
	@RequestMapping(value = "/wysiwyg/getImageAttachments", method = RequestMethod.GET)
	public ModelAndView getImageAttachments(
			@RequestParam("entityRef") String entityRef,
			HttpServletRequest request, HttpServletResponse response) {

		UserDto user = ControllerUtils.getCurrentUser(request);

		Map<String,Object> model = new HashMap<String, Object>();
		List<ArtifactDto> images = new ArrayList<ArtifactDto>();

		// Without a reference the view gets an empty list.
		if (entityRef != null) {
			try {
				List<ArtifactDto> attachments = new ArrayList<ArtifactDto>();

				IdentifiableDto entity = findWikiScope(user, entityRef);

				// For wiki pages, children are fetched through findByParent. The page's project id
				// is passed, or null when the page has no project.
				if (entity instanceof WikiPageDto) {
					WikiPageDto wikiPage = (WikiPageDto)entity;
					Integer projectId = wikiPage.getProject() != null ? wikiPage.getProject().getId() : null;
					PaginatedDtoList<ArtifactDto> wikiAttachments = artifactManager.findByParent(user, projectId, entity.getId(),
							Collections.singletonList(Integer.valueOf(13)), null, Boolean.FALSE, new PaginatedDtoList<ArtifactDto>(1,100, Collections.EMPTY_LIST, 0));

					// Only the list held by the returned page of results is used.
					if ( wikiAttachments != null && wikiAttachments.getList() != null )
						attachments.addAll(wikiAttachments.getList());
				}
				else if (entity instanceof TrackerItemDto) {
					// Tracker items are loaded again by id for the current user, and their
					// attachment list is copied when non-null. Any other entity type adds nothing.
					TrackerItemDto item = trackerItemManager.findById(user, entity.getId());
					if (item.getAttachments() != null)
						attachments.addAll(item.getAttachments());
				}

				if ( !attachments.isEmpty() ) {
					// The servlet context supplies the MIME type for a file name's extension.
					ServletContext context = request.getSession().getServletContext();

					for (ArtifactDto attachment : attachments) {
						// Entries with a null file size are skipped.
						if (attachment.getFileSize() != null) {
							// Lowercasing makes the extension match case-insensitive: "Photo.PNG"
							// is looked up as "photo.png".
							String mimeType = context.getMimeType(attachment.getName().toLowerCase());
							// Any MIME type containing "image", such as image/png, counts as an
							// image.
							if (mimeType != null && mimeType.indexOf("image") != -1) {
								images.add(attachment);
							}
						}
					}
				}

			} catch (Throwable th) {
				// Failures are only logged, so images collected before the failure still reach the
				// view.
				logger.warn("Can not get image attachments for " + entityRef, th);
			}
		}

		model.put("images", images);

		return new ModelAndView(IMAGE_ATTACHMENT_VIEW, model);
	}
	/**
	 * The same constant maps the handler below and roots the links built by
	 * buildJustUploadedFileUrl, so those links come back here.
	 */
	public static final String URL_WYSIWYG_IMAGE_UPLOAD = "/wysiwyg/image.spr";
	/**
	 * Same name as the request parameter that serveWysiwygUploadedOrAttachmentImage binds to
	 * fileName.
	 */
	public static final String PARAM_FILENAME = "fileName";

	/**
	 * Order of lookup: a file just uploaded in the conversation, then an image attached to the
	 * entity, then 404.
	 */
	@RequestMapping(value = URL_WYSIWYG_IMAGE_UPLOAD, method = RequestMethod.GET)
	public String serveWysiwygUploadedOrAttachmentImage(
			@RequestParam("fileName") String fileName,
			@RequestParam(value = "entityRef", required = false) String entityRef,
			@RequestParam(value="conversationId", required = false) String conversationId,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		UserDto user = ControllerUtils.getCurrentUser(request);

		// When the upload controller reports a hit, null is returned, so Spring resolves no view.
		boolean justUploadedFound = dndUploadController.downloadUploadedFile(fileName, conversationId, request, response);
		if (justUploadedFound) return null;

		// Falls back to an attachment when no uploaded file matched.
		String url = findAttachedImageUrl(request, user, entityRef, fileName);
		if (url != null) {
			// Spring's "forward:" prefix forwards on the server side, which is why the context
			// path is removed from the URL first.
			return "forward:" + url;
		}

		logger.info("Can not find uploaded or attached file <" + fileName + "> for entityRef=<" + entityRef + ">, conversationId=<" + conversationId + ">");

		try {
			// An IOException here, for example on a response that is already committed, is only
			// logged at info level.
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} catch(IOException ignored) {
			logger.info("Ignored", ignored);
		}

		return null;
	}

    /**
     * Captures the first double-quoted src value without greed, so <img class="x"
     * src="/ctx/a.png"> yields /ctx/a.png.
     */
    private final Pattern extractImageSrc = Pattern.compile("src\\s*=\\s*\"(.*?)\"");

	/**
	 * Finds an attached image's URL by rendering the wiki image link for fileName in the entity's
	 * scope and taking the first src. For fileName "diagram.png" the markup is "[!diagram.png!]".
	 */
	private String findAttachedImageUrl(HttpServletRequest request, UserDto user, String entityRef, String fileName) {
		// No entity reference means no scope, so null is returned and the caller sends 404.
		if (StringUtils.isEmpty(entityRef)) return null;

		// requested uploaded image may not been found because the image was attached
		// to the page

		String wiki = "[!" + fileName + "!]";
		// Preview mode is used, so the output is plain rendered HTML rather than editor HTML.
		String html = convertWikiToHtml(entityRef, wiki, request, true);
		if (html == null) return null;

		Matcher matcher = extractImageSrc.matcher(html);
		if (matcher.find()) {
			String url = matcher.group(1);
			if (url != null) {
				String contextPath = request.getContextPath();
				// With context path "/cb", "/cb/img/a.png" becomes "/img/a.png". A root context ""
				// matches every URL and leaves it unchanged.
				if (url.startsWith(contextPath)) {
					url = url.substring(contextPath.length());
				}
			}
			// A match with an empty src returns "".
			return url;
		}
		return null;
	}

	/**
	 * Prefixes the context path, so the link is absolute within the server and routes back to the
	 * image handler above.
	 */
	public static String buildJustUploadedFileUrl(HttpServletRequest request, String conversationId, String fileName, String extraParams) {
		String rootUrl = URL_WYSIWYG_IMAGE_UPLOAD;
		return request.getContextPath() + DndUploadController.buildJustUploadedFileUrl(conversationId, fileName, extraParams, rootUrl);
	}

	/**
	 * Stores the preferred editor mode among the user's preferences and answers with a JSON
	 * success flag.
	 */
	@RequestMapping(value = "/wysiwyg/setDefaultEditingMode.spr", method = RequestMethod.POST)
	@ResponseBody
	public String saveDefaultEditingMode(HttpServletRequest request, @RequestParam(value = "mode") String mode) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		// Only "wysiwyg" and "markup" are accepted; any other value returns success false without
		// writing anything.
		if (StringUtils.isEmpty(mode) || (!mode.equals("wysiwyg") && !mode.equals("markup"))) {
			return "{\"success\":false}";
		}
		// The existing preferences are copied into a new HashMap, so writing the whole map back
		// keeps every other setting.
		Map<Integer, String> preferences = new HashMap<Integer, String>(userDao.getUserPreferences(user.getId(), null));
		preferences.put(UserSetting.PREFERRED_EDITOR_MODE.getId(), mode);
		userDao.setUserPreferences(user.getId(), preferences);
		return "{\"success\":true}";
	}

	@RequestMapping(value = "/wysiwyg/convertHTMLToWiki", method = RequestMethod.POST)
	public View convertHTMLToWiki(
			@RequestParam(value = "entityRef", required = false) String entityRef,
			@RequestParam("content") String content, HttpServletRequest request
			) throws Exception {
		try {
			if (logger.isDebugEnabled())
				logger.debug("Converting html to wiki for entity <" + entityRef + ">");

			UserDto user = ControllerUtils.getCurrentUser(request);
			IdentifiableDto scope = findWikiScope(user, entityRef);

			// A new converter is used for each request, and the ConversionContext carries the
			// request, the user and the resolved scope.
			String wiki = new HtmlToWikiConverter().convertHtmlToWiki(content, new ConversionContext(request, user, scope));
			return new JsonView().setJsonObject("content", wiki);
		} catch (Throwable th) {
			return handleErrorDuringConversion("html->wiki", entityRef, content, request, th);
		}
	}

	/**
	 * Logs the user, the entity and the full input text at warn level, then always throws. The
	 * View return type only lets callers write it as a return statement.
	 */
	private View handleErrorDuringConversion(String conversionDescription,
			String entityRef, String content, HttpServletRequest request,
			Throwable th) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		logger.warn("Failed to do " + conversionDescription + " conversion for user <" + user +
				"> on entity <" + entityRef + "> the following text:\n<" + content + ">", th);

		throw new CodebeamerRuntimeException("Failure in conversion " + conversionDescription +
				" see logs for details.", th);
	}

	/**
	 * Escapes plugin source for the editor: the source is turned into HTML, wrapped in a "pre"
	 * plugin-source wrapper and returned under the "html" key. No user or scope is involved.
	 */
	@RequestMapping(value = "/wysiwyg/escapeWikiToHtml", method = RequestMethod.POST)
	public View escapeWikiToHtml(
			@RequestParam("wiki") String wiki,
			HttpServletRequest request) throws Exception {

		String html = PluginRenderingInterceptorForEditing.convertPluginSourceToHtml(wiki, true);
		html = PluginRenderingInterceptorForEditing.addPluginSourceWrapper(html, "pre");

		return new JsonView().setJsonObject("html", html);
	}

}
