/*
 * Runs a symbol search for the project held in the session and shows the results. Every request is
 * handled as a form submission, so request parameters are bound into the command and then reach
 * onSubmit. The requested type codes are rewritten into a comma-separated list of quoted literals
 * and passed to the DAO with the other filters. A single match redirects to the source view, and
 * any other count renders the form view with the list. The DAO must be injected through
 * setSourceFileDao before a request arrives.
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

public class SearchAndViewSymbolController extends SimpleFormController
{
    private static final Logger log = Logger.getLogger(SearchAndViewSymbolController.class);
    private static final String SEARCH_SYMBOL_RESULTS = "searchSymbolResults";
    private SourceFileDao sourceFileDao;

    public SearchAndViewSymbolController()
    {
        // Request parameters are bound into the command even when the form is first shown.
        setBindOnNewForm(true);
        setCommandClass(SearchAndViewSymbolCommand.class);
    }

    @Override
    protected boolean isFormSubmission(HttpServletRequest request)
    {
        // Returning true sends plain GET links through binding and onSubmit rather than an empty
        // form.
        return true; // always submitted
    }

    protected ModelAndView onSubmit(final HttpServletRequest request, final HttpServletResponse response, final Object command, final BindException errors) throws Exception
    {
        SearchAndViewSymbolCommand searchCommand = (SearchAndViewSymbolCommand)command;
        ModelAndView mv = new ModelAndView(getFormView());
        mv.getModel().put("command", searchCommand);

        ProjectDto project = ControllerUtils.getCurrentProject(request);
        // Without a session project no query is run, and the view gets an empty result list.
        if (project == null)
        {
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

        List<SourceFileSymbolDto> data = sourceFileDao.findSourceFileSymbolsByNameAndClass(project.getId(), file_id, "", symbolName, className, packageName,
                                                                                            arguments, type);

        // With exactly one hit, for example file 7 at offset 120, the user is redirected to
        // /proj/viewSource.do?file_id=7&high_start_offset=120#120, so the page scrolls to that
        // offset.
        if (data.size() == 1)
        {
            SourceFileSymbolDto fld = data.get(0);
            log.debug("file_id: " + fld.getFile().getId() + ", high_start_offset: " + fld.getHighlightStarOffset());
            String url = "/proj/viewSource.do?file_id=" + fld.getFile().getId() + "&high_start_offset=" + fld.getHighlightStarOffset()
                                                         + "#" + fld.getHighlightStarOffset();
            mv = new ModelAndView("redirect:" + url);
            return mv;
        }

        mv.getModel().put(SEARCH_SYMBOL_RESULTS, data);
        return mv;
    }

    /**
     * A blank type falls back to the configured symbol types. Otherwise each comma token is
     * trimmed and mapped, so " fu, md ,x'y" becomes 'fd','fi','md','mi','x''y'. A comma is added
     * before every token except the first.
     */
    private String calculateSymbolTypes(String _type)
    {
        if (_type.trim().length() == 0)
        {
            _type = Config.getSearchForSymbolTypes();
        }
        else
        {
            String newType = "";
            StringTokenizer st = new StringTokenizer(_type, ",", false);
            while (st.hasMoreTokens())
            {
                if (newType.length() != 0)
                {
                    newType += ',';
                }

                String t = st.nextToken().trim();

                if (t.equals("fu") || t.equals("fd") || t.equals("fi"))
                {
                    newType += "'fd','fi'";
                }
                else if (t.equals("md") || t.equals("mi"))
                {
                    newType += "'md','mi'";
                }
                else
                {
                    newType += ("'" + quoteLiteral(t) + "'");
                }
            }

            _type = newType;
        }

        return _type;
    }

    /**
     * Doubles backslashes and single quotes so the value stays inside one quoted literal. For
     * example, a'b\c becomes a''b\\c.
     */
    private static String quoteLiteral(String value)
    {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public void setSourceFileDao(final SourceFileDao sourceFileDao)
    {
        this.sourceFileDao = sourceFileDao;
    }

}
