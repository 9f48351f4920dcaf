/*
 * Renders one SCM task's details as an HTML fragment. The request's scc_task_id and repositoryId
 * parameters pick the task and its repository. service sets the content type, writes the Sitemesh
 * meta tags with an HTML-escaped page title, then prints the escaped task details inside a pre
 * block. The writer is flushed even when a step throws. A ScmException from the manager is
 * rethrown as an IOException that carries only its message. The manager comes from the setter and
 * must be set before any request is served.
 */
package com.oblavel.codebeamer.scm.servlet;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.ui.SitemeshModuleDefaults;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class ScmDisplayTaskDetails extends AutowiringServlet {
    private ScmRepositoryManager scmRepositoryManager;

    @Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            response.setContentType(Config.getContentType());

            PrintWriter out = response.getWriter();
            try {
                String task_id = request.getParameter("scc_task_id");
                
                // The meta tags are printed before the details so they lead the page output.
                writeHeader(request, out, task_id);
                printInfo(request, out, task_id);
            } finally {
                out.flush();
            }
        } catch (ScmException ex) {
            throw new IOException(ex.getMessage());
        }
    }

	private void writeHeader(HttpServletRequest request, PrintWriter out, String task_id) {
        String pageTitle = "Task: " + StringEscapeUtils.escapeHtml(task_id);
        out.println(SitemeshModuleDefaults.getModuleDefaultsMetaTags("sources", true, pageTitle));
    }
	
    private void printInfo(HttpServletRequest request, PrintWriter out, String task_id) throws ScmException {
        // A missing or non-numeric repositoryId makes Integer.valueOf throw NumberFormatException,
        // which is not caught in this servlet.
        Integer repositoryId = Integer.valueOf(request.getParameter("repositoryId"));
        
        ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
        
        String[] ids = {task_id};
        List tasks = null;
        // An unknown repository id leaves the page with only the header.
        if (repository != null){
        	tasks = scmRepositoryManager.tasks(repository, null, ids);
        		
        	if(tasks != null && !tasks.isEmpty()){
        		// Only the first task the manager returns is shown, even if several match the
        		// single id.
        		Map task = (Map) tasks.get(0);
        		String details = task.get("details").toString();
        		out.print("<pre>");
        		out.write(StringEscapeUtils.escapeHtml(details));
        		out.print("</pre>");
        	}
        }
    }
    
    public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
        this.scmRepositoryManager = scmRepositoryManager;
    }
}
