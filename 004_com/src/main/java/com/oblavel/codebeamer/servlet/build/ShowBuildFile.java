/*
 * Renders a repository build file as an HTML page with numbered, escaped lines. doExecute reads
 * repositoryId and buildFileName, resolves the file directly, against the web application root, or
 * against the repository source directory, and only shows it if isInside places it under the
 * global repository directory, the web root or this repository's source directory. displayFile
 * then streams the content. The action writes the response itself and always returns null, and any
 * failure is rethrown as CodebeamerRuntimeException.
 */
package com.oblavel.codebeamer.servlet.build;

import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.struts.AutowiringAction;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wicket.layout.SitemeshModuleDefaults;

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

public class ShowBuildFile extends AutowiringAction {
	private static final Logger 			log 			= Logger.getLogger(ShowBuildFile.class);
	
	@Autowired
	private ScmRepositoryManager scmRepositoryManager;

	@Override
	protected ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			 {
        try {
            PrintWriter out = response.getWriter();
            try {
        		// A missing or non-numeric value becomes -1 and is rejected by the check below.
        		Integer repositoryId = NumberUtils.toInt(request.getParameter("repositoryId"), -1);
        		if (repositoryId <= 0) {
		            log.warn("Missing parameter repositoryId");
		            // Returning null leaves the response with no content, and the finally block
		            // still flushes the writer.
		            return null;
        		}
        		
        		String filename = StringUtils.trimToNull(request.getParameter("buildFileName"));
        		if (filename == null) {
		            log.warn("Missing parameter buildFileName!");
		            return null;
        		}
        		log.info("Filename <" + filename + ">");
                
                /* print text/html content */
                out.println(SitemeshModuleDefaults.getModuleDefaultsMetaTags("sources", true, "Build File " + StringEscapeUtils.escapeHtml(filename)));
                
                // The name is first tried as given, relative to the working directory or absolute.
                File bld = new File(filename);
                if (!bld.exists()) {
                    filename = filename.replace('\\', '/');
                    // After backslashes become slashes, a leading slash means a path inside the
                    // web application, mapped to disk by getRealPath; anything else is resolved
                    // against the repository source directory.
                    if (filename.startsWith("/")) {
                        bld = new File(getServlet().getServletContext().getRealPath(filename));
                    } else {
                    	ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
                    	File srcdir = scmRepositoryManager.getRepositorySourceDir(repository);
                        bld = new File(srcdir, filename);                    
                    }
                }

                String webRoot = getServlet().getServletContext().getRealPath("/");
                boolean inAllowedDir = isInside(bld, CBPaths.getInstance().getRepositoryDir())
                		|| (webRoot != null && isInside(bld, new File(webRoot)));
                // The repository is only looked up when neither fixed root contains the file.
                if (!inAllowedDir) {
                	ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
                	inAllowedDir = repository != null && isInside(bld, scmRepositoryManager.getRepositorySourceDir(repository));
                }
                if (!inAllowedDir) {
                	log.warn("Build file is outside of the repository directories: <" + filename + ">");
                	return null;
                }

                // The request principal is expected to be a UserDto, whose date-time format is
                // used for the last-modified time.
                final UserDto user = (UserDto) request.getUserPrincipal();
                final FastDateFormat dateFormat = user.getDateTimeFormat();

                out.println("Filename: <STRONG>" + StringEscapeUtils.escapeHtml(filename) + "</STRONG>" + " Last modification: " + "<STRONG>" + dateFormat.format(new Date(bld.lastModified())) + "</STRONG>");
                out.print("<HR WIDTH=\"100%\" SIZE=\"1\" noshade>");

                // The absolute path is only used for the debug log that follows.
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

            // finished rendering output to client
            return null;
        }
        catch (Throwable th) {
            throw new CodebeamerRuntimeException(th);
        }
	}

	private static boolean isInside(File file, File base) throws IOException {
		if (file == null || base == null) {
			return false;
		}
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Adding the separator keeps sibling directories out: with base "/repo", "/repo2/x.xml"
		// doesn't match the prefix "/repo/".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	private void displayFile(File bld, PrintWriter out) throws IOException {
    	// FileReader decodes with the platform default charset.
    	BufferedReader in = new BufferedReader(new FileReader(bld));
    	try {
    		out.print("<pre style='font-family: \"courier new\", \"courier\"'>");
    		
    		int lineCounter = 1;
    		String line = null;
    		while ((line = in.readLine()) != null) {
    			// Every line is HTML-escaped and prefixed with its 1-based number and a tab, so
    			// the file's markup shows as text inside the pre block.
    			out.println(Common.formatIntegerNumber(lineCounter) + ":\t" + StringEscapeUtils.escapeHtml(line));
    			lineCounter++;
    		}
    		
    		out.print("</pre>");
    	} finally {
    		in.close();
    	}
	}

}
