/*
 * Handles symbol search requests by binding the request into a SearchAndViewSymbolCommand and
 * running the DAO symbol query for the session's current project. When exactly one symbol matches,
 * it redirects straight to the source view; otherwise it renders the form view with the match
 * list. Every request, including a plain GET, is treated as a submission, so the search also runs
 * on first load. Before the query, the type filter is rewritten into a comma-separated list of
 * quoted values.
 */
package com.oblavel.codebeamer.servlet.sources.searchsymbols;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;

import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.SimpleFormController;

public class SearchAndViewSymbolController extends SimpleFormController {
    /**
     * log4j logger
     */
    private static final Logger log = Logger.getLogger(SearchAndViewSymbolController.class);

    /** model attribute holding the search results */
    private static final String SEARCH_SYMBOL_RESULTS = "searchSymbolResults";

    private SourceFileDao sourceFileDao;

    public SearchAndViewSymbolController() {
        // Binding on a new form, together with isFormSubmission returning true, lets request
        // parameters on a GET fill the command and reach onSubmit.
        setBindOnNewForm(true);
        setCommandClass(SearchAndViewSymbolCommand.class);
    }

    /**
     * Always true, so SimpleFormController never shows an empty form first; each request goes
     * through binding and onSubmit.
     */
    @Override
    protected boolean isFormSubmission(HttpServletRequest request) {
        return true;
    }

    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response,
                                    Object command, BindException errors) throws Exception {

        SearchAndViewSymbolCommand searchCommand = (SearchAndViewSymbolCommand)command;

        ModelAndView mv = new ModelAndView(getFormView());
        // The command is put in the model so the form view can redisplay the entered values
        // alongside the results.
        mv.getModel().put("command", searchCommand);

        ProjectDto project = ControllerUtils.getCurrentProject(request);

        // Without a current project there is nothing to scope the search to, so an empty result
        // list is shown instead of querying.
        if (project == null) {
            log.warn("No project is available in the session");
            mv.getModel().put(SEARCH_SYMBOL_RESULTS, Collections.EMPTY_LIST);
            return mv;
        }

        String type = searchCommand.getType();
        type = calculateSymbolTypes(type);

        String symbolName = searchCommand.getSymbolName();
        String className = searchCommand.getClassName();
        String packageName = searchCommand.getPackageName();
        String arguments = searchCommand.getArguments();

        Integer file_id = searchCommand.getFile_id();

        List<SourceFileSymbolDto> data = sourceFileDao.findSourceFileSymbolsByNameAndClass(project.getId(), file_id, "", symbolName, className, packageName, arguments, type);
        // Exactly one match skips the list. The redirect opens the file with the highlight offset
        // both as a parameter and as the page anchor: file 12 with offset 340 gives
        // /proj/viewSource.do?file_id=12&high_start_offset=340#340. Zero or several matches fall
        // through to the list.
        if (data.size() == 1) {
            SourceFileSymbolDto symbol = data.get(0);

            log.debug("file_id: " + symbol.getFile().getId() + ", high_start_offset: " + symbol.getHighlightStarOffset());

            String url = "/proj/viewSource.do?file_id=" + symbol.getFile().getId() + "&high_start_offset=" + symbol.getHighlightStarOffset() + "#" + symbol.getHighlightStarOffset();
            mv = new ModelAndView("redirect:" + url);

            return mv;
        }

        mv.getModel().put(SEARCH_SYMBOL_RESULTS, data);
        return mv;
    }

    /**
     * A blank input falls back to the configured default list. Otherwise each comma-separated
     * token is trimmed and quoted, and fu, fd, fi each expand to "'fd','fi'" while md, mi expand
     * to "'md','mi'": "fu, md, x" becomes "'fd','fi','md','mi','x'". Duplicates are kept, so
     * "fd,fi" yields "'fd','fi','fd','fi'".
     */
    private String calculateSymbolTypes(String symbolTypes) {
        if (symbolTypes.trim().length() == 0) {
            symbolTypes = Config.getSearchConfig().getSearchForSymbolTypes();
        } else {
            String newType = "";
            StringTokenizer st = new StringTokenizer(symbolTypes, ",", false);
            while (st.hasMoreTokens()) {
                if (newType.length() != 0) {
                    newType += ',';
                }
                String token = st.nextToken().trim();
                if (token.equals("fu") || token.equals("fd") || token.equals("fi")) {
                    newType += "'fd','fi'";
                } else if (token.equals("md") || token.equals("mi")) {
                    newType += "'md','mi'";
                } else {
                    // single quotes are doubled so the value stays inside the SQL literal
                    newType += "'" + token.replace("'", "''") + "'";
                }
            }
            symbolTypes = newType;
        }

        return symbolTypes;
    }

    /**
     * Must be set by configuration before any request, since onSubmit uses the DAO without a null
     * check.
     */
    public void setSourceFileDao(SourceFileDao sourceFileDao) {
        this.sourceFileDao = sourceFileDao;
    }
}
