/*
 * Renders a build log as an HTML fragment and writes it straight to the response. The log is
 * looked up by the log_id request parameter for the current user. Its start and end dates are
 * formatted with that user's date-time format, and a header with the escaped build name and dates
 * is written. A stderr section and then a stdout section follow, each passed through
 * Common.copyStreamToHtml and each shown only when its text is not blank. The DAO must be injected
 * through its setter before a request is handled.
 */
package com.oblavel.codebeamer.servlet.build;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dao.BuildLogDao;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.ui.SitemeshModuleDefaults;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Shows Build Messages in html format from a build log's stdOut and stdErr fields
 *
 *
 */
public class ShowBuildMessages extends AutowiringAction {
    private static final Logger logger = Logger.getLogger(ShowBuildMessages.class);

    /**
     * Set only through setBuildLogDao; if it is still null, the lookup in exec fails with a
     * NullPointerException.
     */
    private BuildLogDao buildLogDao;

    /**
     * Returns null because the page is already written to the response, so no forward is needed;
     * an IOException is only logged, while runtime exceptions propagate.
     */
    @Override
    public ActionForward doExecute(ActionMapping mapping, ActionForm frm, HttpServletRequest request, HttpServletResponse response) {
        try {
            exec(request, response);
        } catch (IOException ex) {
            logger.error(ex.toString(), ex);
        }
        return null;
    }

    private void exec(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Assumes an authenticated request whose principal is a UserDto.
        UserDto user = (UserDto) request.getUserPrincipal();

        // Integer.valueOf throws NumberFormatException when log_id is missing or not numeric.
        BuildLogDto buildLog = buildLogDao.findById(user, Integer.valueOf(request.getParameter("log_id")));

        FastDateFormat dateFormat = user.getDateTimeFormat();
        String startDate = dateFormat.format(buildLog.getStartDate());
        String endDate = dateFormat.format(buildLog.getEndDate());

        // The content type must be set before getWriter, or the writer's character encoding is not
        // affected.
        response.setContentType(Config.getContentType());

        PrintWriter out = response.getWriter();

        try {
            // Escaped once and reused in both the meta tags and the body.
            String buildName = StringEscapeUtils.escapeHtml(buildLog.getBuild().getName());
            out.println(SitemeshModuleDefaults.getModuleDefaultsMetaTags("build", true, "Build Messages of build '"+ buildName +  "'"));
            out.print("Build: <STRONG>" + buildName + "</STRONG>");
            out.print("  Started at: <STRONG>" + StringEscapeUtils.escapeHtml(startDate));
            out.println("</STRONG>  Finished at: <STRONG>" + StringEscapeUtils.escapeHtml(endDate) + "</STRONG>");

            // Error output is shown before normal output.
            if (StringUtils.isNotBlank(buildLog.getStdErr())) {
                out.println("<HR WIDTH=\"100%\" SIZE=\"1\" noshade/>");
                out.println("Error:");
                out.println("<pre style=\"background: #f0f0f0; border: 1px dotted #3c78b5;\">");
                StringReader str = new StringReader(buildLog.getStdErr());
                Common.copyStreamToHtml(str, out);
                out.println("</pre>");
            }

            if (StringUtils.isNotBlank(buildLog.getStdOut())) {
                out.println("<HR WIDTH=\"100%\" SIZE=\"1\" noshade/>");
                out.println("Output:");
                out.println("<pre style=\"background: #f0f0f0; border: 1px dotted #3c78b5;\">");
                StringReader str = new StringReader(buildLog.getStdOut());
                Common.copyStreamToHtml(str, out);
                out.println("</pre>");
            }
        } finally {
            // The flush in finally sends any partly written page even when rendering throws.
            out.flush();
        }
    }

    public void setBuildLogDao(BuildLogDao buildLogDao) {
        this.buildLogDao = buildLogDao;
    }
}
