package com.oblavel.codebeamer.event.impl.tordevel.controller;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.config.Installation;
import com.oblavel.codebeamer.controller.support.i18n.MessageSource;
import com.oblavel.codebeamer.controller.ui.CodebeamerUIController;
import com.oblavel.codebeamer.event.impl.tordevel.listener.ConfigChangeListener;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * Rewrites the string body of the UI index page so the configured bootstrap script is loaded, and
 * also places the script in the footer when the configuration changes.
 */
@ControllerAdvice
@Component
public class FrontendBootstrapInjector implements ResponseBodyAdvice<String> {

    /**
     * Marks the script tag so an existing footer that already holds it can be recognised.
     */
    private final String FOOTER_ID = "TORDEVEL BOOTSTRAP";

    @Autowired
    MessageSource messageSource;

    private static final Logger log = LogManager.getLogger(FrontendBootstrapInjector.class);

    @Override
    public boolean supports(MethodParameter returnType, Class converterType) {
        Method method = returnType.getMethod();
        if (method == null) {
            return false;
        }
        // Only the index page handler of the UI controller is rewritten; every other string
        // response passes through untouched.
        return method.getName().equals("serverIndexPage") && method.getDeclaringClass().equals(CodebeamerUIController.class);
    }

    /**
     * Reads the URL on every call, so a config change takes effect on the next page load without
     * restart.
     */
    public String serverIndexPage(final String original) throws IOException {
        String bootstrapUrl = Config.getConfiguration().getString("iqnox.tordevel[@uiBootstrapUrl]");

        if (bootstrapUrl == null || bootstrapUrl.isEmpty()) {
            // no url configured, return the original index page
            return original;
        }

        // The last closing tag is used so an earlier "</html>" inside scripts or comments is not
        // chosen.
        int closingTagIndex = original.lastIndexOf("</html>");

        if (closingTagIndex == -1) {
            // no closing html tag, just return the original html
            return original;
        }

        //inject the bootstrap url in a .js tag, before the last </html> tag
        String footer = MessageFormat.format("<script data-id=\"{0}\" src=\"{1}\"></script>", FOOTER_ID, bootstrapUrl);

        // Example: "<html>x</html>" becomes "<html>x<script ...></script></html>".
        return original.substring(0, closingTagIndex) + footer + original.substring(closingTagIndex);
    }

    @Override
    public String beforeBodyWrite(
            String body,
            MethodParameter returnType,
            MediaType selectedContentType,
            Class selectedConverterType,
            ServerHttpRequest request,
            ServerHttpResponse response
    ) {
        try {
            // this just postfix-adds the uiBootstrapUrl in a script tag
            return serverIndexPage(body);
        } catch (IOException e) {
            log.error("TORDEVEL: Could not modify index page to include TORDEVEL bootstrap script. Returning original", e);
            return body;
        }
    }

    /**
     * Runs on each config change, so the footer is rebuilt with the current URL.
     */
    @EventListener(ConfigChangeListener.ConfigChangedEvent.class)
    public void configChanged(final ConfigChangeListener.ConfigChangedEvent event) {
        log.info("TORDEVEL: Application context refreshed, adding frontend bootstrap script...");

        //add the dynamic bootstrap
        initializeUiBootstrap();
    }

    private void initializeUiBootstrap() {
        //load the uiBootstrapUrl from the config, init the library script if it's needed
        String bootstrapUrl = Config.getConfiguration().getString("iqnox.tordevel[@uiBootstrapUrl]");

        if (bootstrapUrl == null || bootstrapUrl.isEmpty()) {
            return;
        }

        Installation.RemoteIssueReportConfig remoteIssueReportConfig = Config.getInstallation().getRemoteIssueReportConfig();

        //save old value, because we'll have to turn this on to show a footer
        boolean oldShowInFooter = remoteIssueReportConfig.isShowInFooter();
        // Enabled unconditionally, since the script is delivered through the footer.
        remoteIssueReportConfig.setShowInFooter(true);

        //find if there is a previous footer value, if we're working with a system that already had that turned on
        String existingFooter = remoteIssueReportConfig.getFooterLabel();

        String footerScript = MessageFormat.format("<script data-id=\"{0}\" src=\"{1}\"></script>", FOOTER_ID, bootstrapUrl);

        //append footer if there is something and we do not have the script tag in here yet.
        if (existingFooter != null && existingFooter.contains(FOOTER_ID) && oldShowInFooter) {
            //the script tag is already in here, swap only that tag so the rest of the footer stays
            remoteIssueReportConfig.setFooterLabel(existingFooter.replaceAll(Pattern.quote("<script data-id=\"" + FOOTER_ID + "\"") + "[^>]*></script>", Matcher.quoteReplacement(footerScript)));
            log.info("TORDEVEL: Updated script tag in footer label.");
        } else if (existingFooter == null || !oldShowInFooter) {
            //otherwise replace the footer with the script
            remoteIssueReportConfig.setFooterLabel(footerScript);
            log.info("TORDEVEL: Set footer label.");
        } else {
            //non-empty, so add this line below the old
            remoteIssueReportConfig.setFooterLabel(messageSource.getMessage(existingFooter, null, Locale.getDefault()) + "\n" + footerScript);
            log.info("TORDEVEL: Appended footer label to existing footer.");
        }
    }
}
