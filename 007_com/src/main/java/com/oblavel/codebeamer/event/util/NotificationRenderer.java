package com.oblavel.codebeamer.event.util;

import com.google.common.base.Function;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.UserSessionLocaleController;
import com.oblavel.codebeamer.inbox.EmailIntegrationManager;
import com.oblavel.codebeamer.mail.ImageHTMLRewriter;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.search.GeoLocation;
import com.oblavel.codebeamer.utils.ScriptExecutor;
import com.oblavel.codebeamer.utils.TemplateRenderer;
import com.oblavel.codebeamer.utils.velocitytool.RowStyleCounter;
import com.oblavel.codebeamer.utils.velocitytool.UiGenerator;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;

import groovy.lang.Binding;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.tools.generic.MathTool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Velocity context and template manager.
 */
public class NotificationRenderer {

    private static final Logger log = Logger.getLogger(NotificationRenderer.class);

    @Autowired
    private TemplateRenderer templateRenderer;

    @Autowired
    private ScriptExecutor scriptExecutor;

    @Autowired
    private EmailIntegrationManager emailIntegrationManager;

    @Autowired
    private UserSessionLocaleController localeResolver;

    @Autowired
    private GeoLocation geoLocation;

    @Autowired
    private ApplicationContext applicationContext;

    public static class NotificationRenderResult {
        public String subject;

        public String body;

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }
    }

    /**
     * Renders the notification.
     *
     * @param ctx the notification context
     * @param renderFor receiver
     */
    public NotificationRenderResult render(NotificationContext<IdentifiableDto> ctx, UserDto renderFor) {
        // English is used when there is no recipient or the recipient's locale is not available.
        Locale locale = renderFor != null && localeResolver.isAvailable(renderFor.getLocale()) ? renderFor.getLocale() : Locale.ENGLISH;

        // Override values defined earlier
        ctx.context.put("recipient", renderFor);

        NotificationRenderResult result = new NotificationRenderResult();
        // The originator and target are read once here; the Groovy script can change context
        // values but not these.
        UserDto originator = ctx.getActivity().getMadeBy();
        IdentifiableDto target = ctx.getActivity().getTarget();

        if (log.isDebugEnabled()) {
            log.debug("Subject template <" + ctx.subjectTemplateFilename + "> body template <" + ctx.bodyTemplateFilename + ">");
        }

        // read the groovy script to be executed early
        String groovyScript = templateRenderer.readTemplateFile("email/" + ctx.scriptFilename);

        // initialize geo tool context
        ctx.context.put("geoLocationResolver", new GeoLocationResolver(ctx.context, geoLocation));
        // initialize Velocity Global Library context
        ctx.context = populateBeansForVmGlobalLibrary(ctx.context, originator, applicationContext);

        // initialize other context parameters
        if (target != null && target instanceof ProjectAwareDto) {
            ctx.context.put("project", ((ProjectAwareDto) target).getProject());
        }
        ctx.context.put("showProjectNameInSubjects", isShowProjectNameInSubjects());

        boolean canReply = emailIntegrationManager.canReply(target);
        ctx.context.put("canReply", canReply);

        CodeBeamerWikiContext wikiContext = createWikiContext(renderFor, target);
        if (ctx.getImageReferenceResolver() != null) {
            wikiContext.setReferenceNotFoundRenderer(ctx.getImageReferenceResolver());
        }
        ctx.context.put("wikiContext", wikiContext);

        // execute the Groovy script. The script must return a Boolean which indicates if the mail shall be sent
        boolean send = true;
        // Any failure in the script, including Errors, is only logged and leaves send true, so the
        // mail still goes out.
        try {
            send = evaluateNotificationScript(ctx.context, groovyScript);
        } catch (Throwable ex) {
            log.warn("Notification script \"" + ctx.scriptFilename + "\" evaluated to FALSE, skipping email sending...", ex);
        }

        if (!send) {
            log .info("Notification script \"" + ctx.scriptFilename + "\" evaluated to FALSE, skipping email sending...");
            // Null rather than an empty result marks a notification that must not be sent.
            return null;
        }

        // OK, lets render the subject and the body by using the context filled by the groovy script
        String subjectFileName = "email/" + ctx.subjectTemplateFilename;
        // Whitespace in the subject is collapsed to single spaces so template line breaks do not
        // reach the mail header.
        String subject = joinBlanks(templateRenderer.renderTemplateOnPath(subjectFileName, ctx.context, new TemplateRenderer.Parameters(locale, true)));
        String bodyFileName = "email/" + ctx.bodyTemplateFilename;
        String body = templateRenderer.renderTemplateOnPath(bodyFileName, ctx.context, new TemplateRenderer.Parameters(locale, true));

        // finally call the subject post-processor (if set)
        subject = applyPostProcessor(subject, ctx.getSubjectPostProcessor());

        // Subject and body are never null in the result; missing output becomes "".
        if (subject == null) {
        	log .warn("No subject is available from <" + subjectFileName + ">");
        	subject = "";
        }
        if (body == null) {
        	log .warn("No body is available from <" + bodyFileName + ">");
        	body = "";
        }

        // Image rewriting runs after the null checks so the rewriter always receives a string.
        if (!ctx.isAllowImages()) {
        	body = ImageHTMLRewriter.getInstance().rewriteImgs(body);
        }

        if (log.isTraceEnabled()) {
            log.trace("Subject <" + subject + ">");
            log.trace("Body <" + body + ">");
        }

        result.subject = subject;
        result.body = body;

        return result;
    }

    /**
     * A failing post-processor never stops rendering; the unprocessed text is returned instead.
     */
    private String applyPostProcessor(String text, Function<String, String> postProcessor) {
        try {
            if (postProcessor == null) {
                return text;
            }

            return postProcessor.apply(text);
        } catch (Throwable th) {
            log.warn("Ignored post-processor error:", th);
            return text;
        }
    }

    private CodeBeamerWikiContext createWikiContext(UserDto renderFor, IdentifiableDto target) {
        // Artifacts for which isA(13) holds are rendered with their parent as the wiki target.
        if (target instanceof ArtifactDto) {
            ArtifactDto art = (ArtifactDto) target;
            // artifacts of type 13 are rendered in the context of their parent
            if (art.isA(13)) {
                target = art.getParent();
            }
        }
        // A mock request stands in for an HTTP request, since rendering happens outside a web
        // request.
        MockHttpServletRequest req = ControllerUtils.createMockRequestWithSpringContext(applicationContext);
        return new CodeBeamerWikiContext(req, target, renderFor);
    }

    /**
     * Puts the beans used by the Velocity global library into the given context.
     *
     * @param context the velocity context to fill
     * @param originator the user, triggered the event (the creator of the new artifact, the author of the comment, etc)
     * @param ctx the spring application context
     * @return the filled velocity context
     */
    public static VelocityContext populateBeansForVmGlobalLibrary(VelocityContext context, UserDto originator, ApplicationContext ctx) {
        // Public and static so other renderers can fill a Velocity context with the same beans; it
        // mutates and returns the same context object.
        context.put("originator", originator);

        // provide a shared counter for velocity template, which is actually a template method to alternate two CSS style
        // for odd/even table rows...
        context.put("rowCounter", new RowStyleCounter());
        // make available some UI-related helper functions
        context.put("uiGenerator", new UiGenerator(ctx));
        // make available some common math functions
        context.put("math", new MathTool());
        // notification author helper class
        context.put("notificationAuthorHelper", new NotificationAuthorHelper());
        return context;
    }

    private boolean evaluateNotificationScript(VelocityContext context, String groovyScript) {
        // A blank or missing script means send without evaluating anything.
        if (StringUtils.isBlank(groovyScript)) {
            return true;
        }

        //put the application context of the current Spring container to the bindings, something like; "applicationContext"
        context.put("applicationContext", applicationContext);
        // The binding is made after the application context is added, so the script can see it.
        Binding binding = scriptExecutor.velocityContextToGroovyBinding(context);
        boolean send = scriptExecutor.evaluateAsBoolean(groovyScript, binding);

        return send;
    }

    public boolean isShowProjectNameInSubjects() {
        return Config.getMailServerConfig().isShowProjectNameInSubjects();
    }

    /**
     * Collapses whitespace runs into single spaces and trims the result.
     */
    protected static String joinBlanks(String str) {
        // Null passes through unchanged; the render method then replaces it with "".
        if (str == null) {
            return str;
        }
        return str.replaceAll("\\s+", " ").trim();
    }
}
