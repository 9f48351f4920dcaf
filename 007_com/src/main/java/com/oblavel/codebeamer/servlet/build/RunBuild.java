package com.oblavel.codebeamer.servlet.build;

import com.oblavel.codebeamer.manager.BuildManager;
import com.oblavel.codebeamer.persistence.dto.BuildLogDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.struts.AutowiringAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs a build (the builds list's "Run", /runBuild?build_id=...) and then shows its build messages.
 *
 */
public class RunBuild extends AutowiringAction {
    private static final Logger log = Logger.getLogger(RunBuild.class);

    @Autowired
    private BuildManager buildManager;

    @Override
    protected ActionForward doExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        UserDto user = (UserDto) request.getUserPrincipal();
        // A missing or non-numeric build_id becomes -1 and is still passed to the manager.
        BuildLogDto buildLog = buildManager.executeSyncBuild(user, Integer.valueOf(NumberUtils.toInt(request.getParameter("build_id"), -1)), request, response, null);
        // A null log means no build ran. A null forward tells Struts to add nothing to the
        // response.
        if (buildLog == null) {
            log.warn("No build run for build_id <" + request.getParameter("build_id") + ">");
            return null;
        }
        // This is a redirect, so reloading the page in the browser requests the messages page and
        // not /runBuild again.
        return new ActionForward("/proj/build/showMessages.do?log_id=" + buildLog.getId(), true);
    }
}
