/*
 * Writes a build file straight to the response as HTML, with line numbers. The file is located
 * from the buildFileName and repositoryId parameters. A name that does not exist as given is
 * resolved either against the servlet context root (when it starts with "/") or against the
 * repository's source directory. Output only happens when the resolved file lies inside the
 * matching base directory. Returning null tells Struts that no forward follows.
 */
package com.oblavel.codebeamer.servlet.build;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.ui.SitemeshModuleDefaults;
import com.oblavel.codebeamer.utils.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shows an Ant build file with line numbers.
 *
 */
public class ShowBuildFile extends AutowiringAction {
    private static final Logger log = Logger.getLogger(ShowBuildFile.class);

    @Autowired
    private ScmRepositoryManager scmRepositoryManager;


    @Override
    protected ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            PrintWriter out = response.getWriter();

            try {
                // A missing or non-numeric id becomes -1 and is rejected below.
                Integer repositoryId = NumberUtils.toInt(request.getParameter("repositoryId"), -1);
                if (repositoryId <= 0) {
                    log.warn("Missing parameter repositoryId");
                    return null;
                }

                String filename = StringUtils.trimToNull(request.getParameter("buildFileName"));
                if (filename == null) {
                    log.warn("Missing parameter buildFileName!");
                    return null;
                }
                log.info("Filename <" + filename + ">");

                // The file name is HTML-escaped before it appears in the page title metadata.
                out.println(SitemeshModuleDefaults.getModuleDefaultsMetaTags("sources", true, "Build File " + StringEscapeUtils.escapeHtml(filename)));

                File bld = new File(filename);
                // A path that exists as given must lie under the repository directory.
                File baseDir = CBPaths.getInstance().getRepositoryDir();
                if (!bld.exists()) {
                    // replace windows backslashes
                    filename = filename.replace('\\', '/');

                    // File depends on servlet context
                    if (filename.startsWith("/")) {
                        // getRealPath can return null. A null base then makes the containment
                        // check fail and nothing is shown.
                        String contextRoot = getServlet().getServletContext().getRealPath("/");
                        baseDir = contextRoot != null ? new File(contextRoot) : null;
                        bld = new File(getServlet().getServletContext().getRealPath(filename));
                    } else {
                        ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
                        File srcdir = scmRepositoryManager.getRepositorySourceDir(repository);
                        baseDir = srcdir;
                        bld = new File(srcdir, filename);
                    }
                }

                // Runs for every resolution path, so a name that climbs out of its base with ".."
                // or a link is refused after the title metadata has been written.
                if (!isInsideDirectory(baseDir, bld)) {
                    log.warn("Build file <" + filename + "> is outside of its base directory");
                    return null;
                }

                UserDto user = (UserDto) request.getUserPrincipal();
                FastDateFormat dateFormat = user.getDateTimeFormat();

                // The modification time is formatted with the current user's own date and time
                // format.
                out.println("Filename: <STRONG>" + StringEscapeUtils.escapeHtml(filename) + "</STRONG> Last modification: <STRONG>"
                        + dateFormat.format(new Date(bld.lastModified())) + "</STRONG>");
                out.print("<HR WIDTH=\"100%\" SIZE=\"1\" noshade>");

                filename = bld.getAbsolutePath();

                log.debug("info: <" + filename + ">");

                try {
                    displayFile(bld, out);
                } catch (IOException ex) {
                    log.error("copyFileToHtml", ex);
                }

                out.println("<HR WIDTH=\"100%\" SIZE=\"1\" noshade>");
            } finally {
                out.flush();
            }

            // The response has already been written, so no forward is returned. Any failure,
            // including I/O, is wrapped in CodebeamerRuntimeException.
            return null;
        } catch (Throwable th) {
            throw new CodebeamerRuntimeException(th);
        }
    }

    /**
     * Compares canonical paths. The separator is appended only when missing, so a base such as "/"
     * is not turned into "//". A null base always fails.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        if (baseDir == null) {
            return false;
        }
        String base = baseDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Numbers lines from 1 and HTML-escapes each line inside a pre block. The reader is closed
     * even when reading fails partway.
     */
    private void displayFile(File bld, PrintWriter out) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(bld));

        try {
            out.print("<pre style='font-family: \"courier new\", \"courier\"'>");

            int lineCounter = 1;

            String line = null;
            while ((line = in.readLine()) != null) {
                out.println(Common.formatIntegerNumber(lineCounter) + ":\t" + StringEscapeUtils.escapeHtml(line));
                lineCounter++;
            }
            out.print("</pre>");
        } finally {
            in.close();
        }
    }

}
