/*
 * Renders a Velocity template into HTML for Word export and then post-processes it. Relative URLs
 * are made absolute, the registered post-processors run in order (PreformattedPostprocessor
 * first), and images are resolved and loaded. The result is packaged as MHTML along with the
 * loaded images and any added CSS. The instance holds state: renderHtmlTemplate sets html and
 * imagesLoaded, and convertToMhtml reads them. So post-processors and CSS must be added before the
 * matching call. Render and post-processing failures do not throw; they replace html with an error
 * page.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.importexport.export.HtmlImagesToWordConverter;
import com.oblavel.codebeamer.controller.importexport.export.PreformattedPostprocessor;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.text.mhtml.MhtmlBuilder;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.exception.ParseErrorException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class MhtmlExporter {

    private static final Logger logger = Logger.getLogger(MhtmlExporter.class);

    /**
     * generated html
     */
    public String html;

    /**
     * Supplies the context path used for URL rewriting and is passed to image resolution.
     */
    private HttpServletRequest request;

    private UserDto user;

    @Autowired
    private TemplateRenderer templateRenderer;

    @Autowired
    protected HtmlImagesToWordConverter htmlImagesToWordConverter;

    public static final Level ROUNDTRIP_TEMPLATE_ERROR_LOG_LEVEL = Level.WARN;

    /**
     * Starts with PreformattedPostprocessor; later post-processors are appended and run after it.
     */
    private List<Function<String, String>> htmlPostProcessors = Lists.<Function<String, String>>newArrayList(new PreformattedPostprocessor());

    /**
     * Null until resolveImages has run; getImagesLoaded turns that into an empty map.
     */
    private Map<String, byte[]> imagesLoaded;

    public MhtmlExporter(HttpServletRequest request, UserDto user) {
        this.request = request;
        this.user = user;
        ControllerUtils.autoWire(this, request);
    }

    /**
     * Renders the given Velocity template into HTML and does post-processing on it
     */
    public MhtmlExporter renderHtmlTemplate(final String template, final VelocityContext context) {
        try {
            // Without a user the template is rendered in the JVM default locale.
            Locale locale = (user == null) ? Locale.getDefault() : user.getLocale();
            TemplateRenderer.Parameters params = new TemplateRenderer.Parameters(locale, true) {
                @Override
                protected String onError(Throwable th) {
                    // Errors the renderer reports through this callback become error HTML by the
                    // same path as thrown exceptions.
                    return MhtmlExporter.this.renderError(th, context, template);
                }
            };
            params.setErrorLogLevel(ROUNDTRIP_TEMPLATE_ERROR_LOG_LEVEL);
            // The template is cleaned before rendering, and post-processing runs only after a
            // successful render.
            html = this.templateRenderer.render(new StringReader(SdtTextContentExtractorHelper.cleanText(template)), context, params);
            postProcessHtml();
        } catch (Throwable ex) {
            // Anything thrown while rendering or post-processing, image resolution included,
            // leaves the error page in html. That page gets no post-processing.
            html = renderError(ex, context, template);
        }
        return this;
    }

    protected String renderError(Throwable ex, VelocityContext context, String template) {
        // Finds the first ParseErrorException anywhere in the cause chain, or null if there is
        // none.
        ParseErrorException parserError = (ParseErrorException) Iterables.<Throwable>find(Throwables.getCausalChain(ex), Predicates.instanceOf(ParseErrorException.class), null);
        if (parserError != null) {
            Pair<String, String> errorHappenedHere = TemplateRenderer.getWhereErrorHappened(template, parserError);
            if (errorHappenedHere != null) {
                String msg = "--- Error happened in this line: ---\n" + errorHappenedHere.getLeft()
                        + "\n---  Near this---\n"
                        + errorHappenedHere.getRight() + "\n";
                logger.warn(msg);
                // The wrapping exception carries the parser message and the text near the error,
                // so the error page shows where the template broke.
                ex = new CodebeamerRuntimeException(parserError.getMessage() + "\n" + msg, ex);
            }
        }
        logger.warn("Failed to render to mhtml on " + context, ex);
        // Also stores the error page in html, so a later convertToMhtml packages the error page.
        this.html = TemplateRenderer.Parameters.renderErrorAsHtml(ex);
        return this.html;
    }

    public static class ConvertRelativeUrlsToAbsoluteUrls implements Function<String, String> {
        private HttpServletRequest request;

        public ConvertRelativeUrlsToAbsoluteUrls(HttpServletRequest request) {
            this.request = request;
        }

        @Override
        public String apply(String html) {
            // Matches only href or src values that start with the context path plus a slash, in
            // double or single quotes. For example, with context path /cb, href="/cb/x" becomes
            // href=" plus the base URL plus /x". An empty context path gives the prefix "/", so
            // every root-relative URL is rewritten.
            final String relativeUrlPrefix = this.request.getContextPath() + "/";
            final String absoluteUrlPrefix = Config.getCodeBeamerBaseUrl(true) + "/";
            html = StringUtils.replace(html, "href=\"" + relativeUrlPrefix, "href=\"" + absoluteUrlPrefix);
            html = StringUtils.replace(html, "href='" + relativeUrlPrefix, "href='" + absoluteUrlPrefix);
            html = StringUtils.replace(html, "src=\"" + relativeUrlPrefix, "src=\"" + absoluteUrlPrefix);
            html = StringUtils.replace(html, "src='" + relativeUrlPrefix, "src='" + absoluteUrlPrefix);
            return html;
        }
    }

    /**
     * Post-processing HTML for Word export. Mainly:
     * <ul>
     * <li>converting relative URLs to absolute ones</li>
     * <li>running the registered HTML post-processors</li>
     * <li>loading images</li>
     * </ul>
     */
    protected void postProcessHtml() throws XPathExpressionException {
        // URLs are made absolute before the other steps run, so the post-processors and image
        // resolution see absolute URLs.
        this.html = new ConvertRelativeUrlsToAbsoluteUrls(request).apply(this.html);
        for (Function<String, String> postProcessor : this.htmlPostProcessors) {
            try {
                // A failing post-processor is logged and skipped. html keeps the value from the
                // previous step, and the rest still run.
                this.html = postProcessor.apply(this.html);
            } catch (Throwable th) {
                logger.warn("Postprocessor " + postProcessor + " has failed to process html, it is ignored <" + html + ">, this processor is skipped.", th);
            }
        }
        resolveImages();
    }

    protected void resolveImages() {
        // The converter returns the rewritten HTML together with the image bytes it loaded. Both
        // replace the current state.
        HtmlImagesToWordConverter.Result result = this.htmlImagesToWordConverter.resolveImages(this.request, this.user, this.html);
        this.html = result.html;
        this.imagesLoaded = result.imagesLoaded;
    }

    // ACCESSORS
    public HtmlImagesToWordConverter getHtmlImagesToWordConverter() {
        return this.htmlImagesToWordConverter;
    }

    public Map<String, byte[]> getImagesLoaded() {
        return this.imagesLoaded == null ? Collections.<String, byte[]>emptyMap() : this.imagesLoaded;
    }

    /**
     * Keyed by CSS name; adding the same name again overwrites the earlier CSS.
     */
    private Map<String, String> CSSAttachments = new HashMap<String, String>();

    public void addCSS(String cssName, String css) {
        CSSAttachments.put(cssName, css);
    }

    public Map<String, String> getCSSAttachments() {
        return CSSAttachments;
    }

    public String convertToMhtml() throws MessagingException, IOException {
        // Null until renderHtmlTemplate has run, so nothing is built before rendering.
        if (this.html == null) {
            return null;
        }
        MhtmlBuilder builder = new MhtmlBuilder(this.html, getImagesLoaded());
        for (Map.Entry<String, String> cssEntry : this.CSSAttachments.entrySet()) {
            builder.addCss(cssEntry.getKey(), cssEntry.getValue());
        }
        return builder.createMHTML();
    }

    /**
     * Only affects renders that come after this call; HTML already rendered is not processed
     * again.
     */
    public void addHtmlPostProcessor(Function<String, String> postProcessor) {
        this.htmlPostProcessors.add(postProcessor);
    }

    public void addHtmlPostProcessors(Collection<? extends Function<String, String>> postProcessors) {
        if (!CollectionUtils.isEmpty(postProcessors)) {
            this.htmlPostProcessors.addAll(postProcessors);
        }
    }
}
