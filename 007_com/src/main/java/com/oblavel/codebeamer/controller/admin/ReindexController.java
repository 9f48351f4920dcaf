/*
 * Serves the system administration indexing page and starts a full search reindex. A GET shows the
 * indexing page. A POST calls the Indexer singleton's reindex unless the form was cancelled, and
 * in both cases it redirects to the main system administration page.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.search.Indexer;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for system administration pages
 */
@Controller
public class ReindexController {

    @RequestMapping(value = "/sysadmin/indexing", method = RequestMethod.GET)
    public ModelAndView indexing(HttpServletRequest request) {
        return new ModelAndView("/sysadmin/indexing.jsp");
    }

    /**
     * Start reindex the entities
     * @throws IOException
     */
    @RequestMapping(value = "/sysadmin/reindex", method = RequestMethod.POST)
    public String reindex(HttpServletRequest request) throws IOException {
        // A _cancel parameter means the cancel button was used, so no reindex runs and only the
        // redirect happens.
        if (request.getParameter("_cancel")==null){
            Indexer.getInstance().reindex();
        }
        return "redirect:/sysadmin.do";
    }
}
