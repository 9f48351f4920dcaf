package com.oblavel.codebeamer.controller.diffviewer;

import com.oblavel.codebeamer.ajax.JsonView;
import com.oblavel.codebeamer.manager.AccessRightsException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.servlet.ModelAndView;

/**
 * The abstract controller for the diff viewer.
 */
@Controller
public abstract class AbstractDiffViewerController<T extends AbstractDiffViewerCommand> {

    private static final Logger logger = Logger.getLogger(AbstractDiffViewerController.class);

    protected static final String JSP = "/diffviewer/diffViewer.jsp";

    protected ModelAndView showDiffPage(HttpServletRequest request, HttpServletResponse response, T command, BindingResult bindErrors) throws Exception {

        // init must come first: parsing, the message lookups and date formatting all use the
        // request, user and resolver it sets.
        command.init(request);

        parseParameters(command, request);

        // Swapping happens after missing revisions are resolved, so defaults are swapped too. Any
        // non-null swap value triggers it.
        handleActions(command);

        //Standard model And View (MAV) for view controllers
        ModelAndView mav = new ModelAndView(JSP);
        Map<String, Object> model = mav.getModel();

        render(command, model);

        return mav;
    }

    /**
     *
     * @param command the command object holding the parsed params.
     * @param request an HttpServletReqeust instance
     * @throws AccessRightsException if user doesn't have sufficient rights to compare entity revisions.
     */
    protected void parseParameters(T command, HttpServletRequest request) throws AccessRightsException {
        boolean valid = command.parseParameters(request);
        if (!valid) {
            throw new AccessRightsException();
        }

        //the user has rights
        command.resolveMissingRevisionParams();
    }

    private void handleActions(T command) {
        if (command.getSwap() != null) {
            command.swap();
        }
    }

    /**
     * Prepares the Model
     * @param command
     * @param model the map to where model objects are put.
     */
    private void render(T command, Map<String, Object> model) {
        logger.info("Rendering diff of " + command);
        String diff = command.renderDiff();
        model.put("diff", diff);

        String pageTitle = command.getPageTitle();
        model.put("pageTitle", pageTitle);
        model.put("command", command);

        //the URL submitting form's inputs
        model.put("getRevisionsAjaxUrl", getRevisionsAjaxUrl());
    }

    /**
     * @return the URL of exactly one of the getRevisionsXxxxxx methods.
     */
    protected abstract String getRevisionsAjaxUrl();

    /**
     * Controller method to populate the revisions form dropdowns
     *
     * @param command
     * @param bindErrors
     * @return the revisions as JSON
     * @throws Exception
     */
    protected JsonView getRevisions(HttpServletRequest request, HttpServletResponse response, T command, BindingResult bindErrors) throws Exception {
        command.init(request);
        parseParameters(command, request);

        logger.info("Retrieving revisions for " + command);
        // Assumes a non-null list: revs.size() below would fail on null.
        List<? extends RevisionInfo> revs = command.getRevisions();
        if (logger.isDebugEnabled())
            logger.debug("Revisions found:" + revs);

        // Each entry becomes {value, name, title} for a dropdown option. Null revisions are
        // skipped.
        List<Map<String,String>> revisions = new ArrayList<>(revs.size());
        for (RevisionInfo rev : revs) {
            if (rev != null) {
                Map<String,String> props = new LinkedHashMap<>(3);
                revisions.add(props);

                props.put("value", rev.getRevision());//the value

                String name = command.getShortRevisionDisplay(rev);
                props.put("name", name);//the text to displayed

                String title = command.getRevisionTitle(rev);
                props.put("title", title);//the title attribute containing more info'

            }
        }

        return new JsonView().setJsonObject(revisions, true);
    }
}
