/*
 * Renders a Hangouts invite widget in a wiki page. The trimmed plugin body is placed,
 * HTML-escaped, in a textarea, followed by the Google platform script, a placeholder div and a
 * button whose click calls hangoutsButton with the same numeric id. processParameters must run
 * before the markup is built, because it fills the body field.
 */
package com.oblavel.codebeamer.wiki.plugins;

import com.calsanix.jspwiki.WikiContext;
import com.calsanix.jspwiki.plugin.PluginException;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCodeBeamerWikiPlugin;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.HtmlUtils;

public class HangoutsPlugin  extends AbstractCodeBeamerWikiPlugin {
    private String body;

    @Override
    public String execute(WikiContext wcontext, Map params) throws PluginException {
        processParameters(params);

       final StringBuilder html = new StringBuilder();

        // The current time in milliseconds is the shared suffix that links the textarea,
        // placeholder div and button of one rendering.
        final long id = System.currentTimeMillis();

        html.append("<textarea id='invites_" + id + "'>");
        html.append(HtmlUtils.htmlEscape(StringUtils.trimToEmpty(body)));
        html.append("</textarea>");
        
        
        html.append("<script type='text/javascript' src='https://apis.google.com/js/platform.js' ></script>");
        html.append("<div style='display:block'><div id=\"placeholder-div"+ id + "\" ></div></div>");
        html.append("<input type='button' id='startHangouts_" + id + "' onclick='hangoutsButton(" + id +  ");' value='start hangouts!'></input>");        
        
        return html.toString();
    }

    protected void processParameters(final Map params) {
        // A missing _body parameter becomes an empty string, so an empty textarea is rendered.
        this.body = StringUtils.trimToEmpty((String)params.get("_body"));
    }
}
