/*
 * Serves the mxGraph diagram editor as a Spring MVC controller. It shows the editor and viewer
 * pages, turns diagram XML into images, loads and saves diagram XML as document artifacts, tells
 * the editor what the user may do, and renders state transition markup for a tracker. Stored
 * content is read as a UTF-8 string and URL-decoded when it starts encoded. It is then parsed to a
 * DOM, and its model, width and height are passed with the shared renderer and exporter to
 * MxGraphUtil.generateImage. The constructor registers a bundled font when the host lacks that
 * family.
 */
package com.oblavel.codebeamer.controller.mxgraph;

import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.StateTransitionComponent;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.draw.MxGraphPlugin;
import com.oblavel.codebeamer.wiki.plugins.draw.MxGraphUtil;
import com.oblavel.codebeamer.wiki.plugins.releaseganttchart.ReleaseGanttChartExporter;
import com.mxgraph.util.mxXmlUtils;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@Controller
public class MxGraphController {
	private static final Logger logger = Logger.getLogger(MxGraphController.class);

	/**
	 * A single static renderer that every image generation call in this class receives.
	 */
	protected static TemplateRenderer templateRenderer = TemplateRenderer.getInstance();

	/**
	 * Fallback sizes that export uses when the w or h parameter does not give an integer, so w=abc
	 * renders at 300 by 300.
	 */
	private static final int DEFAULT_WIDTH = 300;
	private static final int DEFAULT_HEIGHT = 300;

	public static final String MX_GRAPH_EDITOR_URL = "/mxGraph/editor.spr";
	public static final String MX_GRAPH_DOCUMENT_EDITOR_URL = "/mxGraph/documentEditor.spr";
	public static final String MX_GRAPH_EXPORT_URL = "/mxGraph/export.spr";
	public static final String MX_GRAPH_EXPORT_BY_ARTIFACT_ID_URL = "/mxGraph/exportById.spr";
	public static final String MX_GRAPH_MODEL_BY_ARTIFACT_ID_URL = "/mxGraph/modelById.spr";
	public static final String MX_GRAPH_SAVE_ARTIFACT_URL = "/mxGraph/saveArtifact.spr";
	public static final String MX_GRAPH_CREATE_ARTIFACT_URL = "/mxGraph/createArtifact.spr";
	public static final String MX_GRAPH_PERMISSION_CHECK_URL = "/mxGraph/artifactPermission.spr";
	public static final String MX_GRAPH_RENDER_GRAPH_URL = "/ajax/mxGraph/renderGraph.spr";

	public static final String MX_GRAPH_EDITOR_JSP = "/mxGraph/mxGraphEditor.jsp";
	public static final String MX_GRAPH_DOCUMENT_EDITOR_JSP = "/mxGraph/mxGraphDocumentEditor.jsp";
	public static final String MX_GRAPH_DOCUMENT_VIEW_JSP = "/mxGraph/mxGraphDocumentView.jsp";

	/**
	 * The font family is checked by name when the controller is built, and the TTF is loaded from
	 * the classpath only when that family is absent.
	 */
	private static final String ARIAL_UNICODE_MS = "Arial Unicode MS";
	private static final String FONT_PATH = "/font/ARIALUNI.TTF";

	/**
	 * Handed to MxGraphUtil.generateImage together with templateRenderer for each export.
	 */
	@Autowired
	private ReleaseGanttChartExporter exporter;

	@Autowired
	private ArtifactDao artifactDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private StateTransitionComponent stateTransitionComponent;

	@Autowired
	private TrackerManager trackerManager;

	/**
	 * Registration is attempted once per instance. Any failure, such as an unreadable resource or
	 * a bad font file, is logged and swallowed, so the controller is still created without the
	 * font.
	 */
	public MxGraphController() {
		try {
			String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			if (!ArrayUtils.contains(fonts, ARIAL_UNICODE_MS)) {
				GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(loadFont(FONT_PATH));
			}
		} catch (Exception ex) {
			logger.error("Error occurred when tried to load and register Arial Unicode MS font!", ex);
		}
	}

	/**
	 * The stream is closed in finally whether createFont succeeds or throws, and closeQuietly
	 * ignores a null stream.
	 */
	private Font loadFont(String path) throws FontFormatException, IOException {
		Font font = null;
		InputStream is = null;
		try {
			is = MxGraphController.class.getResourceAsStream(path);
			font = Font.createFont(Font.TRUETYPE_FONT, is);
		} finally {
			IOUtils.closeQuietly(is);
		}
		return font;
	}

	/**
	 * Returns only the view name, with no model data, since the editor page loads its content
	 * itself.
	 */
	@RequestMapping(value = MX_GRAPH_EDITOR_URL, method = RequestMethod.GET)
	public String displayGraphEditor() {
		return MX_GRAPH_EDITOR_JSP;
	}

	/**
	 * Picks the viewer when a document id parses and either a revision also parses or viewer=true.
	 * Otherwise it opens the editor page and passes through the raw project, directory and
	 * document parameters.
	 */
	@RequestMapping(value = MX_GRAPH_DOCUMENT_EDITOR_URL, method = RequestMethod.GET)
	public ModelAndView displayDocumentGraphEditor(HttpServletRequest request,
			@RequestParam(value = "proj_id", required = false) String projId,
			@RequestParam(value = "dir_id", required = false) String dirId,
			@RequestParam(value = "doc_id", required = false) String docId,
			@RequestParam(value = "revision", required = false) String revision,
			@RequestParam(value = "viewer", required = false) Boolean viewer) {
		ModelAndView modelAndView = null;
		Integer docIdParam = Common.tryToCreateInteger(docId);
		Integer revisionParam = Common.tryToCreateInteger(revision);
		// Example: doc_id=12 with revision=3 gives the viewer. doc_id=12 with revision=abc and no
		// viewer flag goes to the editor, because both the revision and viewer tests fail.
		if ((revisionParam != null && docIdParam != null) || (docIdParam != null && viewer != null && viewer == true)) {
			modelAndView = new ModelAndView(MX_GRAPH_DOCUMENT_VIEW_JSP);
			String image = "";
			try {
				// Looks up the requested revision for the current user. Its stored content is then
				// read without raising errors (SILENTLY).
				ArtifactRevision<ArtifactDto> artifact = ArtifactManager.getInstance()
						.findRevision(ControllerUtils.getCurrentUser(request), docIdParam, revisionParam);
				BinaryStreamDto content = artifactManager.getContent(ControllerUtils.getCurrentUser(request), artifact,
						ArtifactManager.SILENTLY);

				// Empty or missing content leaves xml empty, so the parse below fails and is
				// caught, and the page gets an empty image.
				String xml = "";
				if (content != null && content.getInputStream() != null) {
					xml = Common.readFileToString(content.getInputStream(), "UTF-8");
				}

				// Stored content may be URL-encoded, so it is decoded first when it starts with an
				// encoded angle bracket.
				Document document = mxXmlUtils.parseXml(
						getRequestXml(xml));
				String model = MxGraphUtil.obtainMxGraphModel(document);
				int width = MxGraphUtil.obtainMxGraphWidth(document);
				int height = MxGraphUtil.obtainMxGraphHeight(document);

				image = MxGraphUtil.generateImage(request, model, width, height, templateRenderer, exporter);
			} catch (Exception ex) {
				// Only the document id is logged, not the exception. The view still renders, with
				// exportedImage set to an empty string.
				logger.warn(String.format("Error occurred when tried to generate image from document, doumentId: %s", docId));
			}
			modelAndView.addObject("exportedImage", image);
		} else {
			modelAndView = new ModelAndView(MX_GRAPH_DOCUMENT_EDITOR_JSP);
			modelAndView.addObject("projId", projId);
			modelAndView.addObject("dirId", dirId);
			modelAndView.addObject("docId", docId);
		}
		// History is recorded on both the viewer and editor paths whenever the document id parses,
		// even if the project id does not.
		Integer projIdParam = Common.tryToCreateInteger(projId);
		if (docIdParam != null) {
			History.add(ControllerUtils.getCurrentUser(request), EntityCache.ARTIFACT_TYPE, docIdParam, null, projIdParam != null ? projIdParam : null);
		}
		return modelAndView;
	}

	/**
	 * Answers no-permission, read or read-write. The read check returns early, and each later
	 * check can only lower read-write to read. Example: a visible document the user cannot update
	 * gives read. If none of the three ids is sent, every check is skipped and the result stays
	 * read-write.
	 */
	@RequestMapping(value = MX_GRAPH_PERMISSION_CHECK_URL, method = RequestMethod.POST)
	@ResponseBody
	public String checkUserPermission(HttpServletRequest request,
			@RequestParam(value = "proj_id", required = false) String projId,
			@RequestParam(value = "dir_id", required = false) String dirId,
			@RequestParam(value = "doc_id", required = false) String docId) {
		String response = "read-write";

		// A document id that does not yield an integer reaches isArtifactReadPermission as null
		// and gets no-permission.
		if (StringUtils.isNotEmpty(docId) && !isArtifactReadPermission(ControllerUtils.getCurrentUser(request), Common.tryToCreateInteger(docId))) {
			return "no-permission";
		}

		// Insert rights on the target project or directory decide whether saving a new diagram
		// there is allowed.
		if ((StringUtils.isNotEmpty(projId) || StringUtils.isNotEmpty(dirId))
				&& !isArtifactInsertPermission(ControllerUtils.getCurrentUser(request), Common.tryToCreateInteger(projId), Common.tryToCreateInteger(dirId))) {
			response = "read";
		}

		if (StringUtils.isNotEmpty(docId) && !isArtifactUpdatePermission(ControllerUtils.getCurrentUser(request), Common.tryToCreateInteger(docId))) {
			response = "read";
		}

		return response;
	}

	/**
	 * The xml parameter may arrive URL-encoded and is decoded first. Any exception during
	 * decoding, sizing or rendering is logged, and an empty body is returned with status 200
	 * rather than an error.
	 */
	@RequestMapping(value = MX_GRAPH_EXPORT_URL, method = RequestMethod.POST)
	public HttpEntity<String> export(@RequestParam("xml") String xmlParameter, @RequestParam("w") String width,
			@RequestParam("h") String height, HttpServletRequest request, HttpServletResponse response)
					throws UnsupportedEncodingException, IOException, SAXException, ParserConfigurationException {
		try {
			String model = getRequestXml(xmlParameter);
			int w = getWidthParameter(width);
			int h = getHeightParameter(height);

			String image = MxGraphUtil.generateImage(request, model, w, h, templateRenderer, exporter);
			return new ResponseEntity<String>(image, HttpStatus.OK);
		} catch (Exception ex) {
			logger.warn("Error occured when tried to generate image from xml.", ex);
		}

		return new ResponseEntity<String>("", HttpStatus.OK);
	}

	/**
	 * Reads the artifact's stored XML with the current user's rights and parses it without
	 * URL-decoding. It extracts the model and size, then reuses export by turning the sizes back
	 * into strings. Any failure, including an unparseable id that leaves xml empty, gives an empty
	 * body with status 200.
	 */
	@RequestMapping(value = MX_GRAPH_EXPORT_BY_ARTIFACT_ID_URL, method = RequestMethod.POST)
	public HttpEntity<String> exportByArtifactId(@RequestParam("artifactId") String id, HttpServletRequest request,
			HttpServletResponse response) throws IOException, XPathExpressionException, TransformerException,
			SAXException, ParserConfigurationException {
		try {
			String xml = "";

			Integer artifactId = Common.tryToCreateInteger(id);
			if (artifactId != null) {
				BinaryStreamDto content = artifactDao.getFileContent(ControllerUtils.getCurrentUser(request), artifactId);
				if (content != null && content.getInputStream() != null) {
					xml = Common.readFileToString(content.getInputStream(), "UTF-8");
				}
			}

			Document document = mxXmlUtils.parseXml(xml);

			String model = MxGraphUtil.obtainMxGraphModel(document);
			int width = MxGraphUtil.obtainMxGraphWidth(document);
			int height = MxGraphUtil.obtainMxGraphHeight(document);

			// export runs getRequestXml on the extracted model again and applies the 300 fallbacks
			// only if the strings fail to parse.
			return export(model, String.valueOf(width), String.valueOf(height), request, response);
		} catch (Exception ex) {
			logger.warn("Error occured when tried to generate image from xml.", ex);
		}

		return new ResponseEntity<String>("", HttpStatus.OK);
	}

	/**
	 * Replaces the content of an existing artifact with the posted XML and keeps the artifact's
	 * name as the file name. An unparseable id or an artifact the user cannot find still answers
	 * Ok without saving anything.
	 */
	@RequestMapping(value = MX_GRAPH_SAVE_ARTIFACT_URL, method = RequestMethod.POST)
	public HttpEntity<String> saveArtifact(@RequestParam("artifactId") String id, @RequestParam("cbXml") String cbXml,
			HttpServletRequest request, HttpServletResponse response)
					throws ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		Integer artifactId = Common.tryToCreateInteger(id);
		if (artifactId != null) {
			ArtifactDto dto = artifactManager.findById(ControllerUtils.getCurrentUser(request), artifactId);
			if (dto != null) {
				InputStream stream = null;
				try {
					// The XML is encoded to UTF-8 twice, once for the stream and once for its
					// length, so the declared size matches the stream's byte count.
					stream = new ByteArrayInputStream(cbXml.getBytes(StandardCharsets.UTF_8));

					BinaryStreamDto content = BinaryStreamDtoHelper.createFromStream(stream,
							cbXml.getBytes(StandardCharsets.UTF_8).length);
					content.setFileName(dto.getName());

					// The update receives a clone of the found dto, not the instance that findById
					// returned.
					artifactManager.update(ControllerUtils.getCurrentUser(request), dto.clone(), content, request);
				} finally {
					IOUtils.closeQuietly(stream);
				}
			}
		}

		return new ResponseEntity<String>("Ok", HttpStatus.OK);
	}

	/**
	 * Stores the posted XML as a document named fileName in the given project and directory. If a
	 * document with that name already exists there, uploadFile updates it. Non-numeric projId or
	 * dirId makes Integer.valueOf throw NumberFormatException, while an empty value becomes null.
	 */
	@RequestMapping(value = MX_GRAPH_CREATE_ARTIFACT_URL, method = RequestMethod.POST)
	public HttpEntity<String> createArtifact(@RequestParam("fileName") String fileName,
			@RequestParam("cbXml") String cbXml, @RequestParam("dirId") String dirId,
			@RequestParam("projId") String projId, HttpServletRequest request, HttpServletResponse response)
					throws NumberFormatException, ArtifactNameConflictException, AccessRightsException,
					ChangeVetoedException {
		InputStream stream = new ByteArrayInputStream(cbXml.getBytes(StandardCharsets.UTF_8));
		ArtifactDto newFile = uploadFile(request, ControllerUtils.getCurrentUser(request), fileName, stream,
				cbXml.getBytes(StandardCharsets.UTF_8).length, StringUtils.isNoneEmpty(projId) ? Integer.valueOf(projId) : null, StringUtils.isNotEmpty(dirId) ? Integer.valueOf(dirId) : null);
		// History is added only when the stored document came back with an id. Its project is
		// taken from the dto and may be null.
		if (newFile != null && newFile.getId() != null) {
			History.add(ControllerUtils.getCurrentUser(request), EntityCache.ARTIFACT_TYPE, newFile.getId(), null,
					newFile.getProject() != null ? newFile.getProject().getId() : null);
		}

		return new ResponseEntity<String>("Ok", HttpStatus.OK);
	}

	/**
	 * Returns the stored diagram XML only to users with update rights, not just read rights,
	 * because it feeds the editor. Otherwise it throws a RuntimeException instead of returning a
	 * body.
	 */
	@RequestMapping(value = MX_GRAPH_MODEL_BY_ARTIFACT_ID_URL, method = RequestMethod.POST)
	public HttpEntity<String> obtainModelByArtifactId(@RequestParam("artifactId") String id, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		String xml = "";

		Integer artifactId = Common.tryToCreateInteger(id);
		if (artifactId != null && isArtifactUpdatePermission(ControllerUtils.getCurrentUser(request), artifactId)) {
			BinaryStreamDto content = ArtifactDaoImpl.getInstance().getFileContent(ControllerUtils.getCurrentUser(request),
					artifactId);
			if (content != null && content.getInputStream() != null) {
				xml = Common.readFileToString(content.getInputStream(), "UTF-8");
			}

			// Sent as text/plain with nosniff so the browser does not treat the raw XML as HTML.
			HttpHeaders headers = new HttpHeaders();
			headers.add("Content-Type", "text/plain; charset=utf-8");
			headers.add("X-Content-Type-Options", "nosniff");
			return new ResponseEntity<String>(xml, headers, HttpStatus.OK);
		} else {
			throw new RuntimeException("no permission");
		}
	}

	/**
	 * Builds a wiki context for the current user and renders the tracker's state transition
	 * diagram with the state-transition template.
	 */
	@RequestMapping(value = MX_GRAPH_RENDER_GRAPH_URL, method = RequestMethod.GET, produces = "text/html; charset=utf-8")
	@ResponseBody
	public String renderGraph(@RequestParam(value = "trackerId", required = true) Integer trackerId,
			@RequestParam(value = "revision", required = false) Integer revision,
			@RequestParam(value = "distance", required = false) Integer distance, HttpServletRequest request) {

		UserDto user = ControllerUtils.getCurrentUser(request);
		CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, null, null, user);
		String templateName = MxGraphPlugin.TemplateType.STATE_TRANSITION.getTemplateName();
		TrackerDto tracker = trackerManager.findById(user, trackerId);

		// A revision of -1 is treated the same as no revision. null is then passed to both the
		// revision lookup and the diagram generator.
		if (revision != null && revision == -1) {
			revision = null;
		}
		ArtifactRevision<TrackerDto> trackerRevision = this.trackerManager.findArtifactRevision(user, trackerId, revision);

		String result = "";
		try {
			// A missing distance becomes 0. A PluginException is logged and yields empty markup
			// with a normal response.
			result = stateTransitionComponent.generateStateTransitionDiagram(wikiContext, request, user, tracker,
					distance == null ? 0 : distance, templateName, true, trackerRevision, revision, true);
		} catch (PluginException e) {
			logger.warn("Failed to generate diagram markup", e);
		}

		return result;
	}

	/**
	 * Parses width, falling back to DEFAULT_WIDTH when the string does not give an integer.
	 * Negative or zero values pass through unchanged.
	 */
	private int getWidthParameter(String width) {
		Integer tmpWidth = Common.tryToCreateInteger(width);
		int w;
		if (tmpWidth == null) {
			w = DEFAULT_WIDTH;
		} else {
			w = tmpWidth;
		}
		return w;
	}

	/**
	 * Parses height with the same rule as width, falling back to DEFAULT_HEIGHT.
	 */
	private int getHeightParameter(String height) {
		Integer tmpHeight = Common.tryToCreateInteger(height);
		int h;
		if (tmpHeight == null) {
			h = DEFAULT_HEIGHT;
		} else {
			h = tmpHeight;
		}
		return h;
	}

	/**
	 * Decodes only when the text starts with the upper-case %3C of an encoded angle bracket. Plain
	 * XML, a lower-case %3c prefix and null are returned unchanged.
	 */
	private String getRequestXml(String xml) throws IOException, UnsupportedEncodingException {
		if (xml != null && xml.startsWith("%3C")) {
			xml = URLDecoder.decode(xml, "UTF-8");
		}
		return xml;
	}

	/**
	 * Creates a new document, or updates the existing document with the same name in the target directory,
	 * using the uploaded content.
	 */
	private ArtifactDto uploadFile(HttpServletRequest request, UserDto user, String fileName,
			InputStream uploadedFileInputStream, long size, Integer projId, Integer dirId)
					throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {

		// A document of type 1 with the same parent, project and name is looked up. A match is
		// updated, otherwise a new type 1 document owned by the user is built.
		ArtifactDto document = getDocument(user, projId, dirId, fileName);
		if (document == null) {
			document = new ArtifactDto();

			document.setOwner(user);
			document.setTypeId(1);

			if (projId != null) {
				document.setProject(new ProjectDto(projId, null));
			}

			// A directory id of 0 leaves the parent unset on a new document.
			if (dirId != null && !dirId.equals(0)) {
				document.setParent(new ArtifactDto(dirId, null));
			}

			document.setDescription(null);
			document.setDescriptionFormat("M");
			document.setStatus(null);

			if (logger.isDebugEnabled()) {
				logger.debug("uploading new document <" + fileName + "> into directory " + dirId);
			}
		} else {
			// The found document is cloned before its fields are overwritten below.
			document = document.clone();
			if (logger.isDebugEnabled()) {
				logger.debug("updating existing document <" + document.getId() + "> in directory " + dirId);
			}
		}

		// These fields are set on both the new and the existing path. Name and size always reflect
		// the latest upload.
		document.setName(fileName);
		document.setFileSize(size);
		document.setLastModifiedBy(user);
		document.setComment(null);

		// The caller's stream is closed here even when update throws, so callers must not reuse it
		// afterwards.
		try {
			BinaryStreamDto attachment = BinaryStreamDtoHelper.createFromStream(uploadedFileInputStream, size);
			attachment.setFileName(fileName);

			artifactManager.update(user, document, attachment, request);
		} finally {
			IOUtils.closeQuietly(uploadedFileInputStream);
		}

		return document;
	}

	/**
	 * Builds an example dto from type 1 and the given parent, project and name. uploadFile treats
	 * a null result as meaning that no document matches.
	 */
	private ArtifactDto getDocument(UserDto user, Integer projId, Integer dirId, String fileName) {
		ArtifactDto document = new ArtifactDto();
		document.setTypeId(1);
		document.setParent(dirId != null ? new ArtifactDto(dirId, null) : null);
		document.setProject(projId != null ? new ProjectDto(projId, null) : null);
		document.setName(fileName);
		document = artifactManager.findByExample(user, document);
		return document;
	}

	/**
	 * Read access means only that findById with the user returns the artifact. A null id is always
	 * denied.
	 */
	private boolean isArtifactReadPermission(UserDto user, Integer artifactId) {
		if (artifactId == null) {
			return false;
		}
		boolean isPermission = true;
		ArtifactDto dto = artifactDao.findById(user, artifactId);
		if (dto == null) {
			isPermission = false;
		}
		return isPermission;
	}

	/**
	 * Needs the artifact to be found for the user and checkPermission with the code 2 not to
	 * throw. A null id, a missing artifact or an AccessRightsException gives false.
	 */
	private boolean isArtifactUpdatePermission(UserDto user, Integer artifactId) {
		if (artifactId == null) {
			return false;
		}
		boolean isPermission = true;
		ArtifactDto dto = artifactDao.findById(user, artifactId);
		if (dto != null) {
			try {
				artifactManager.checkPermission(user, dto,
						2);
			} catch (AccessRightsException e) {
				isPermission = false;
			}
		} else {
			isPermission = false;
		}
		return isPermission;
	}

	/**
	 * With both ids null the answer is false. When a directory id is given it takes priority over
	 * the project, and is looked up without the user and then checked with checkPermission code 1.
	 */
	private boolean isArtifactInsertPermission(UserDto user, Integer projId, Integer dirId) {
		if (projId == null && dirId == null) {
			return false;
		}
		boolean isPermission = true;
		ArtifactDto dto = null;
		if (dirId != null) {
			dto = artifactDao.findById(dirId);
			try {
				artifactManager.checkPermission(user, dto, 1);
			} catch (AccessRightsException e) {
				isPermission = false;
			}
		} else {
			// Without a directory, the project's document_add permission is read from the user's
			// EntityCache.
			if (!EntityCache.getInstance(user).hasPermission(projectDao.findById(projId),
					ProjectPermission.document_add)) {
				isPermission = false;
			}
		}

		return isPermission;
	}
}
