/*
 * Serves a page showing the details of one SCM task, named by the scc_task_id parameter, in the
 * repository named by repositoryId. service() writes Sitemesh meta tags with the escaped task id
 * as title. It then looks up the repository through the injected ScmRepositoryManager and prints
 * the first matching task's details HTML-escaped inside a pre block. A ScmException from the
 * lookup is rethrown as an IOException carrying only its message.
 */
package com.oblavel.codebeamer.scm.servlet;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.scm.ScmException;
import com.oblavel.codebeamer.servlet.AutowiringServlet;
import com.oblavel.codebeamer.wicket.layout.SitemeshModuleDefaults;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Servlet to display the details of a task 
 * 
 */
public class ScmDisplayTaskDetails extends AutowiringServlet {

    private ScmRepositoryManager scmRepositoryManager;

    /**
     * Display the details of a task
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            response.setContentType(Config.getContentType());
            PrintWriter out = response.getWriter();
            try {
                // output header
                String task_id = request.getParameter("scc_task_id");
                writeHeader(request, out, task_id);

                // output info
                printInfo(request, out, task_id);
            } finally {
                // Flushing in finally sends the header already written even when printInfo throws.
                out.flush();
            }
        } catch (ScmException ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Writes out the header
     */
    private void writeHeader(HttpServletRequest request, PrintWriter out, String task_id) {
        String pageTitle = "Task: " + StringEscapeUtils.escapeHtml(task_id);
        out.println(SitemeshModuleDefaults.getModuleDefaultsMetaTags("sources", true, pageTitle));
    }

    /**
     * Prints the information about the task
     * 
     */
    private void printInfo(HttpServletRequest request, PrintWriter out, String task_id) throws ScmException {
        // A missing or non-numeric repositoryId makes Integer.valueOf throw NumberFormatException,
        // which is not caught in this servlet.
        Integer repositoryId = Integer.valueOf(request.getParameter("repositoryId"));
        ScmRepositoryDto repository = scmRepositoryManager.findById(repositoryId);
        String[] ids = { task_id };
        List tasks = null;
        // An unknown repository or no matching task leaves a page with only the header.
        if (repository != null) {
            tasks = scmRepositoryManager.tasks(repository, null, ids);
            if (tasks != null && !tasks.isEmpty()) {
                Map task = (Map) tasks.get(0);
                // Each task is read as a Map whose details entry must be non-null; only the first
                // task is printed when several match.
                String details = task.get("details").toString();
                out.print("<pre>");
                out.write(StringEscapeUtils.escapeHtml(details));
                out.print("</pre>");
            }
        }
    }

    /**
     * The manager has to be set before service() runs, since printInfo calls it without a null
     * check.
     */
    public void setScmRepositoryManager(ScmRepositoryManager scmRepositoryManager) {
        this.scmRepositoryManager = scmRepositoryManager;
    }

}
