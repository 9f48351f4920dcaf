/*
 * Turns mxGraph XML into wiki HTML, either as a PNG image or as an HTML diagram produced from a
 * Velocity template. execute validates the parameter map and then sends the call to renderImage or
 * renderDiagram based on the format parameter. Both renderers get their XML through obtainXml,
 * which reads it from an artifact's file content when artifactId is set and from the plugin body
 * otherwise. They then parse the XML, pull out the graph model and fill a template or build an
 * image. Validation must come first, because both switch statements depend on it having rejected a
 * missing format or template.
 */
package com.oblavel.codebeamer.wiki.plugins.draw;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ICodebeamerWidget;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractArtifactAwareWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.releaseganttchart.ReleaseGanttChartExporter;
import com.mxgraph.io.mxCodec;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.util.mxXmlUtils;
import com.mxgraph.view.mxGraph;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;

/**
 * Rendering uses the inherited templateRenderer together with the injected exporter. Most
 * rendering failures do not propagate; they are turned into a warning block inside the returned
 * HTML.
 */
public class MxGraphPlugin extends AbstractArtifactAwareWikiPlugin implements ICodebeamerWidget {

    private static final Logger LOGGER = Logger.getLogger(MxGraphPlugin.class);

    /**
     * These message formats are filled with String.format. The permission message receives getId's
     * result, which can be null, and then reads "id=null".
     */
    private static final String REQUIRED_PARAMETER_MISSING_VALIDATION_ERROR_MESSAGE = "Required parameter: %s";
    private static final String INVALID_PARAMETER_VALIDATION_ERROR_MESSAGE = "Invalid parameter: %s=%s";
    private static final String WRONG_FORMAT_ERROR_MESSAGE = "Couldn't render diagram because of wrong format.";
    private static final String PERMISSION_ERROR_MESSAGE = "You don't have permission to see it, id=%s.";
    private static final String XML_PARSE_ERROR_MESSAGE = "Error occurred when tried to parse model xml!";
    private static final String TEMPLATE_PARAMETER_MISSING_ERROR_MESSAGE = "When format parameter is set to diagram then the template parameter can not be empty!";
    private static final String BODY_PARAMETER_MISSING_ERROR_MESSAGE = "When artifactId parameter is not set then the body parameter can not be empty!";
    private static final String PLUGIN_ERROR_MESSAGE = "Error occurred when tried to generate MxGraph image!";

    /**
     * Wraps a message in a warning block. The renderers return this as their whole output when
     * access is denied or the XML cannot be rendered.
     */
    private static final String WARNING_MESSAGE = "<div class='infoMessages'><div title='Warning' class='warning'>%s</div></div>";

    /**
     * Velocity template that renderImage uses for the interactive, non-image branch.
     */
    private static final String DIAGRAM_TEMPLATE = "mx-graph-diagram.vm";

    /**
     * Keys looked up in the plugin parameter map.
     */
    public static final String WIDTH_PARAMETER_NAME = "width";
    public static final String HEIGHT_PARAMETER_NAME = "height";
    public static final String FORMAT_PARAMETER_NAME = "format";
    public static final String ID_PARAMETER_NAME = "artifactId";
    public static final String TEMPLATE_PARAMETER_NAME = "template";

    public static final String MX_GRAPH = "MxGraph";
    /**
     * Rebuilds plugin markup from two parts: the first %s takes the parameter text and the second
     * takes the body after a blank line. renderImage base64-encodes the result into the image's
     * alt text.
     */
    public static final String MX_GRAPH_PLUGIN = "[{MxGraph %s\n\n%s}]";
    /**
     * The arguments are, in order: extra attributes, base64 PNG data, the encoded plugin markup
     * for the alt text, and the hash of the PNG string.
     */
    public static final String MX_GRAPH_IMAGE = "<img %s class='mxGraph' boreder='0' src='data:image/png;base64,%s' alt='ALT_WIKI:MxGraph;%s' data-image-hash='%s'/>";

    /**
     * Passed to MxGraphUtil.generateImage in renderImage, and used by renderDiagram in export mode
     * to turn the rendered HTML into an image URL.
     */
    @Autowired
    private ReleaseGanttChartExporter exporter;

    /** Required parameter names */
    private static Set<String> requiredParameters = new HashSet<String>() {
        {
            addAll(Arrays.asList(FORMAT_PARAMETER_NAME));
        }
    };

    /** Integer parameter names */
    private static Set<String> integerParameters = new HashSet<String>() {
        {
            addAll(Arrays.asList(ID_PARAMETER_NAME));
        }
    };

    /**
     * Maps the format parameter to one of the two rendering paths used by execute.
     */
    public enum FormatType {
        IMAGE("image"),
        DIAGRAM("diagram");

        private String format;

        private FormatType(final String formatParam) {
            this.format = formatParam;
        }

        public String getFormat() {
            return format;
        }

        /**
         * Compares the names case-insensitively and returns the first match. For example, "IMAGE"
         * gives IMAGE, while "png", null or "" give null.
         */
        public static FormatType getInstance(final String format) {
            FormatType instance = null;

            if (StringUtils.isEmpty(format)) {
                return instance;
            }

            for (final FormatType formatType : FormatType.values()) {
                if (formatType.getFormat().equalsIgnoreCase(format)) {
                    instance = formatType;
                    break;
                }
            }

            return instance;
        }
    };

    /**
     * Maps the template parameter value to the Velocity file that renderDiagram fills.
     */
    public enum TemplateType {
        TRACKER_CONFIGURATION("trackerConfiguration", "mx-graph-tracker-configuration.vm"),
        STATE_TRANSITION("stateTransition", "mx-graph-state-transition.vm");

        private String template;
        private String templateName;

        /**
         * The first argument is the parameter value and the second is the .vm file name.
         */
        private TemplateType(final String templateNameParam, final String templateParam) {
            this.templateName = templateNameParam;
            this.template = templateParam;
        }

        public String getTemplate() {
            return template;
        }

        public String getTemplateName() {
            return templateName;
        }

        /**
         * Matches the parameter value case-insensitively, so "statetransition" gives
         * STATE_TRANSITION. Null, empty or unknown values give null.
         */
        public static TemplateType getInstance(final String templateName) {
            TemplateType instance = null;

            if (StringUtils.isEmpty(templateName)) {
                return instance;
            }

            for (final TemplateType templateType : TemplateType.values()) {
                if (templateType.getTemplateName().equalsIgnoreCase(templateName)) {
                    instance = templateType;
                    break;
                }
            }

            return instance;
        }
    };

    @Override
    protected String getIconName() {
        return null;
    }

    /**
     * Render the plugin.
     */
    @Override
    public String execute(WikiContext wcontext, Map params) throws PluginException {
        // Guarded by isDebugEnabled so that the reflective dump of the context is only built when
        // debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            if (params != null) {
                LOGGER.debug(String.format("MxGraph plugin parameters: %s", params));
            }

            if (wcontext != null) {
                LOGGER.debug(String.format("MxGraph plugin context: %s", ToStringBuilder.reflectionToString(wcontext)));
            }

        }

        // Runs before validation, so base-class processing happens even for parameters that will
        // be rejected.
        super.execute(wcontext, params);

        LOGGER.debug("Validate parameters.");
        // A PluginException thrown here escapes directly, not through the catch below. Once this
        // passes, format is non-null and the switch cannot receive null.
        validateParameters(params);

        try {
            String html = "";
            final FormatType format = FormatType.getInstance((String) params.get(FORMAT_PARAMETER_NAME));
            LOGGER.debug(String.format("format: %s", format));

            // The default branch is unreachable: getInstance returns either an enum constant or
            // null, and null has already been rejected.
            switch (format) {
            case IMAGE:
                LOGGER.debug("Rendering image.");
                html = renderImage(wcontext, params);
                break;
            case DIAGRAM:
                LOGGER.debug("Rendering diagram.");
                html = renderDiagram(wcontext, params);
                break;
            default:
                break;
            }

            return html;
        } catch (final Exception ex) {
            final String errorMsg = PLUGIN_ERROR_MESSAGE;
            LOGGER.warn(errorMsg, ex);
            throw new PluginException(errorMsg, ex);
        }
    }

    /**
     * A set artifactId takes precedence over the body. With diagram=true the body is returned as
     * it is. Otherwise the body must contain "mxdata:", and everything after the first occurrence
     * is base64-decoded as UTF-8 XML.
     */
    private String obtainXml(final WikiContext wcontext, final Map params, final boolean diagram) throws IOException, AccessRightsException {
        String xml = "";
        final Integer artifactId = getId(params);


        if (artifactId != null) {
            // Passes the current user with the artifact id. A null result or a null stream is
            // treated as denied access, which the callers turn into a permission warning.
            final BinaryStreamDto content = ArtifactDaoImpl.getInstance().getFileContent(ControllerUtils.getCurrentUser(wcontext.getHttpRequest()), artifactId);

            if (content == null || content.getInputStream() == null) {
                throw new AccessRightsException("You dont have permission to see it!");
            }

            xml = Common.readFileToString(content.getInputStream(), "UTF-8");
        } else {
            // validateParameters guarantees a non-empty body whenever artifactId is empty.
            xml = params.get("_body").toString();

            if (!diagram) {
                final int start = xml.indexOf("mxdata:");

                // A missing marker throws a RuntimeException, which renderImage's outer catch
                // turns into the wrong-format warning.
                if (start == -1) {
                    throw new RuntimeException("Wrong xml format!");
                }

                xml = xml.substring(start + "mxdata:".length());
                xml = new String(DatatypeConverter.parseBase64Binary(xml), "UTF-8");
            }
        }

        return xml;
    }

    private String renderImage(final WikiContext wcontext, final Map params) {
        String html = "";

        try {
            String xml = "";

            try {
                LOGGER.debug("Read xml string.");
                xml = obtainXml(wcontext, params, false);

                LOGGER.debug(String.format("Xml string: %s", xml));
            } catch (final AccessRightsException are) {
                LOGGER.warn("Error occurred when tried to obtain xml, xml is null or empty.", are);
                return String.format(WARNING_MESSAGE, String.format(PERMISSION_ERROR_MESSAGE, getId(params)));
            }

            final Document document = mxXmlUtils.parseXml(xml);

            String model = null;
            try {
                // XPath or transform errors are rethrown as a PluginException, which the outer
                // catch also turns into the wrong-format warning. The parse message therefore
                // appears only in the log.
                model = MxGraphUtil.obtainMxGraphModel(document).trim();
            } catch (XPathExpressionException | TransformerException ex) {
                final String errorMsg = XML_PARSE_ERROR_MESSAGE;
                LOGGER.warn(errorMsg, ex);
                throw new PluginException(errorMsg);
            }

            // Width and height come from the parsed document and are used by both output branches
            // below.
            final int width = MxGraphUtil.obtainMxGraphWidth(document);

            final int height = MxGraphUtil.obtainMxGraphHeight(document);

            LOGGER.debug(String.format("model: %s", model));
            LOGGER.debug(String.format("width: %s", String.valueOf(width)));
            LOGGER.debug(String.format("height: %s", String.valueOf(height)));

            final Integer artifactId = getId(params);
            LOGGER.debug(String.format("artifact id: %s", artifactId));

            LOGGER.debug("Start Base64 encoding.");
            // Rebuilds the plugin markup and base64-encodes it for the alt text. With
            // artifactId=42 the encoded text is "[{MxGraph format='image' artifactId='42'\n\n}]".
            // Without an id, the body is "mxdata:" followed by the base64 of the trimmed XML, so
            // the XML ends up encoded twice.
            final String alt = DatatypeConverter.printBase64Binary(String.format(MX_GRAPH_PLUGIN,
                    String.format("format='image' %s", artifactId != null ? String.format("%s='%s'", ID_PARAMETER_NAME, String.valueOf(artifactId)) : ""),
                    artifactId != null ? "" : "mxdata:" + DatatypeConverter.printBase64Binary(xml.trim().getBytes("UTF-8"))).getBytes("UTF-8"));

            // The format attribute plus the escaped width and height from getDimension. These
            // become the leading attributes of the img tag.
            final String parameters = String.format("format='image' %s", getDimension(params));

            // A static PNG is produced for any context that is not a CodeBeamerWikiContext, and
            // for export or WYSIWYG rendering. Normal page views get the interactive template
            // instead.
            if (!(wcontext instanceof CodeBeamerWikiContext) || ((CodeBeamerWikiContext) wcontext).isExportMode() || ((CodeBeamerWikiContext) wcontext).isRenderForWysiwyg()) {
                final String image = MxGraphUtil.generateImage(wcontext.getHttpRequest(), model, width, height, templateRenderer, exporter);
                // The hash attribute is String.hashCode of the base64 image data.
                html = String.format(MX_GRAPH_IMAGE, parameters, image, alt, String.valueOf(image.hashCode()));
            } else {
                final VelocityContext context = new VelocityContext();
                context.put("xml", MxGraphUtil.linearizeXml(model));
                // A fresh UUID keeps the ids distinct when one page holds several diagrams.
                context.put("mxGraphId", UUID.randomUUID().toString());
                context.put("contextpath", wcontext.getHttpRequest().getContextPath());
                context.put("width", width);
                context.put("height", height);

                html = templateRenderer.renderTemplateOnPath(DIAGRAM_TEMPLATE, context, null);
            }

        } catch (final Exception ex) {
            LOGGER.warn("Error occurred when tried to generate image.", ex);
            html = String.format(WARNING_MESSAGE, WRONG_FORMAT_ERROR_MESSAGE);
        }

        LOGGER.debug(String.format("Generated html: %s", html));
        return html;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private String renderDiagram(final WikiContext wcontext, final Map params) {
        String html = "";

        try {
            final VelocityContext context = new VelocityContext();

            String xml = "";

            try {
                LOGGER.debug("Read xml string.");
                xml = obtainXml(wcontext, params, true);

                LOGGER.debug(String.format("Xml string: %s", xml));
            } catch (final AccessRightsException are) {
                LOGGER.warn("Error occurred when tried to obtain xml, xml is null or empty.", are);
                return String.format(WARNING_MESSAGE, String.format(PERMISSION_ERROR_MESSAGE, getId(params)));
            }

            LOGGER.debug("Parse xml.");
            final Document document = mxXmlUtils.parseXml(xml);

            String model = null;
            try {
                LOGGER.debug("Read model from xml document.");
                model = MxGraphUtil.obtainMxGraphModel(document).trim();
            } catch (final XPathExpressionException | TransformerException ex) {
                final String errorMsg = XML_PARSE_ERROR_MESSAGE;
                LOGGER.warn(errorMsg, ex);
                throw new PluginException(errorMsg);
            }

            // The linearized model is used both as the template's xml value and as the input for
            // the tracker-configuration decode.
            model = MxGraphUtil.linearizeXml(model);

            // Stays false for contexts that are not a CodeBeamerWikiContext.
            Boolean exportMode = Boolean.FALSE;
            if (wcontext instanceof CodeBeamerWikiContext) {
                exportMode = ((CodeBeamerWikiContext) wcontext).isExportMode();
            }

            LOGGER.debug(String.format("export mode: %s", exportMode));

            // Cannot be null here, because validateParameters rejects a diagram format without a
            // recognised template.
            final TemplateType template = TemplateType.getInstance((String) params.get(TEMPLATE_PARAMETER_NAME));
            LOGGER.debug(String.format("Using template: %s", template));

            switch (template) {
            case STATE_TRANSITION:
                LOGGER.debug("Rendering state transition.");
                context.put("xml", model);
                context.put("mxGraphId", UUID.randomUUID().toString());

                if (exportMode) {
                    // In export mode the template gets the value from MxGraphUtil.obtainServerPath
                    // in place of the request's context path.
                    context.put("contextpath", MxGraphUtil.obtainServerPath(wcontext.getHttpRequest()));
                } else {
                    context.put("contextpath", wcontext.getHttpRequest().getContextPath());
                }

                context.put("exportMode", exportMode);
                break;
            case TRACKER_CONFIGURATION:
                LOGGER.debug("Rendering tracker configuration.");
                // Decodes the model into an mxGraph with mxCodec and then collects the direct
                // children of the default parent. The flags true,false select vertices only, so
                // edges are left out of items.
                final Document modelDocument = mxXmlUtils.parseXml(model);

                final mxGraph graph = new mxGraph();
                final mxCodec codec = new mxCodec(modelDocument);
                codec.decode(modelDocument.getDocumentElement(), graph.getModel());

                final Object[] items = mxGraphModel.getChildCells(graph.getModel(), graph.getDefaultParent(), true, false);

                context.put("xml", model);
                context.put("mxGraphId", UUID.randomUUID().toString());
                context.put("items", items);

                if (exportMode) {
                    context.put("contextpath", MxGraphUtil.obtainServerPath(wcontext.getHttpRequest()));
                } else {
                    context.put("contextpath", wcontext.getHttpRequest().getContextPath());
                }

                context.put("exportMode", exportMode);

                // Passes the raw plugin parameter straight through to the template.
                context.put("plugin", params.get("plugin"));

                // An explicit projectId parameter wins. Otherwise the current project's id is
                // used, and if there is no current project the key is left unset.
                if (params.containsKey("projectId")) {
                    context.put("projectId", params.get("projectId"));
                } else {
                    final ProjectDto project = ControllerUtils.getCurrentProject(wcontext.getHttpRequest());
                    if (project != null) {
                        context.put("projectId", project.getId());
                    }
                }
                break;
            default:
                break;
            }

            LOGGER.debug(String.format("Rendering, context: %s", context));
            // The file name comes from the enum constant, so each template value renders its own
            // .vm file.
            html = templateRenderer.renderTemplateOnPath(template.getTemplate(), context, null);

            // In export mode the rendered HTML is handed to the exporter. The returned path,
            // prefixed with the context path, replaces the HTML with a plain img tag.
            if (exportMode) {
                final String imageURL = exporter.exportAsImage(wcontext.getHttpRequest(), html);
                html = String.format("<img alt='Chart' border='0' src='%s'></img>", wcontext.getHttpRequest().getContextPath() + imageURL);
            }

        } catch (final Exception ex) {
            LOGGER.warn("Error occurred when tried to generate diagram.", ex);
            html = String.format(WARNING_MESSAGE, WRONG_FORMAT_ERROR_MESSAGE);
        }

        LOGGER.debug(String.format("Generated html: %s", html));
        return html;
    }

    /**
     * Validate the plugin parameters.
     */
    private void validateParameters(final Map params) throws PluginException {
        // The checks run in this order: required, integer, format, template, then body. The first
        // failure throws a PluginException.
        validateRequiredParameters(params, requiredParameters);
        validateIntegerParameters(params, integerParameters);

        final FormatType format = FormatType.getInstance((String) params.get(FORMAT_PARAMETER_NAME));
        if (format == null) {
            throw new PluginException(String.format(INVALID_PARAMETER_VALIDATION_ERROR_MESSAGE, FORMAT_PARAMETER_NAME, format));
        }

        final TemplateType template = TemplateType.getInstance((String) params.get(TEMPLATE_PARAMETER_NAME));
        // A template value that is present but unknown is rejected even when format is image,
        // although the image path never uses it.
        if (params.containsKey(TEMPLATE_PARAMETER_NAME) && template == null) {
            throw new PluginException(String.format(INVALID_PARAMETER_VALIDATION_ERROR_MESSAGE, TEMPLATE_PARAMETER_NAME, template));
        }

        // A diagram needs a known template; an image does not.
        if (format == FormatType.DIAGRAM && template == null) {
            throw new PluginException(TEMPLATE_PARAMETER_MISSING_ERROR_MESSAGE);
        }

        // The body is required only when artifactId is missing or empty. A non-empty artifactId
        // has already been checked as an integer above.
        final String artifactId = (String) params.get(ID_PARAMETER_NAME);
        if (StringUtils.isEmpty(artifactId)) {
            final String body = (String) params.get("_body");

            if (StringUtils.isEmpty(body)) {
                throw new PluginException(BODY_PARAMETER_MISSING_ERROR_MESSAGE);
            }
        }
    }

    /**
     * Validate the integer parameters of the plugin.
     */
    private void validateIntegerParameters(final Map params, final Set<String> integerParameterNames) throws PluginException {
        // Empty values pass and only non-empty unparseable ones fail: artifactId="abc" is
        // rejected, while artifactId="" is allowed and falls back to the body.
        for (final String parameterName : integerParameterNames) {
            final String integerParameter = (String) params.get(parameterName);
            if (params.containsKey(parameterName) && StringUtils.isNotEmpty(integerParameter) && Common.tryToCreateInteger(integerParameter) == null) {
                throw new PluginException(String.format(INVALID_PARAMETER_VALIDATION_ERROR_MESSAGE, parameterName, integerParameter));
            }
        }
    }

    /**
     * Validate the required parameters of the plugin.
     */
    private void validateRequiredParameters(final Map params, final Set<String> requiredParameterNames) throws PluginException {
        // Fails if the key is absent or its value is empty, so format='' is treated the same as a
        // missing format.
        for (final String parameterName : requiredParameterNames) {
            if (!params.containsKey(parameterName) || StringUtils.isEmpty((String) params.get(parameterName))) {
                throw new PluginException(String.format(REQUIRED_PARAMETER_MISSING_VALIDATION_ERROR_MESSAGE, parameterName));
            }
        }
    }

    /**
     * Returns null when the key is missing, the value is empty, or Common.tryToCreateInteger
     * cannot parse it. Callers treat null as "use the body".
     */
    private Integer getId(final Map params) {
        Integer artifactId = null;
        if (params.containsKey(ID_PARAMETER_NAME)) {
            final String idString = (String) params.get(ID_PARAMETER_NAME);

            if (StringUtils.isNotEmpty(idString)) {
                artifactId = Common.tryToCreateInteger(idString);
            }
        }

        return artifactId;
    }

    @Override
    public String getWidgetName() {
        return MX_GRAPH;
    }

    /**
     * Builds XML-escaped width and height attributes, accepting values of any type through
     * String.valueOf. For example, width=300 and height=200 give "width='300' height='200'". Only
     * height gets a leading space, so a height on its own gives " height='200'".
     */
    private String getDimension(final Map params) {
        final StringBuilder dimension = new StringBuilder();

        if (params.get(WIDTH_PARAMETER_NAME) != null && StringUtils.isNotEmpty(String.valueOf(params.get(WIDTH_PARAMETER_NAME)))) {
            dimension.append(String.format("%s='%s'", WIDTH_PARAMETER_NAME, StringEscapeUtils.escapeXml(String.valueOf(params.get(WIDTH_PARAMETER_NAME)))));
        }

        if (params.get(HEIGHT_PARAMETER_NAME) != null && StringUtils.isNotEmpty(String.valueOf(params.get(HEIGHT_PARAMETER_NAME)))) {
            dimension.append(String.format(" %s='%s'", HEIGHT_PARAMETER_NAME, StringEscapeUtils.escapeXml(String.valueOf(params.get(HEIGHT_PARAMETER_NAME)))));
        }

        return dimension.toString();
    }
}
