/*
 * Form controller for the managed repository access URLs of SVN, Mercurial and Git.
 * onBindAndValidate runs before onSubmit and rejects an SVN entry that holds a comma, then checks
 * each comma-separated list with the form's validateUrls. onSubmit writes each entry into the
 * global Config according to its SCM type and push or pull direction, then saves the configuration
 * as the current user. If the save fails, it shows the form again with a global error.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.form.MRAccessUrlForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class MRAccessUrlController extends CancellableFormController {
    private static final Logger logger = Logger.getLogger(MRAccessUrlController.class);

    @Override
    protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
        MRAccessUrlForm mrAccessUrl = (MRAccessUrlForm)command;

        for (String key : mrAccessUrl.getAccessUrls().keySet()) {
            // valueOf throws IllegalArgumentException when the stored type string is not exactly
            // the name of a ScmRepositoryType constant.
            ScmRepositoryType scmType = ScmRepositoryType.valueOf(mrAccessUrl.getScmType(key));
            MRAccessUrlForm.Direction direction = mrAccessUrl.getDirection(key);
            String accessUrl = mrAccessUrl.getAccessUrls().get(key);
            // SVN takes a single URL and has no direction; validation has already rejected commas
            // in it.
            if (ScmRepositoryType.svn.equals(scmType)) {
                Config.setSvnMRAccessUrl(accessUrl);

            } else if (ScmRepositoryType.hg.equals(scmType)) {
                // Splits on commas without trimming, so "a,b" gives [a, b] and "a, b" gives [a, "
                // b"].
                List<String> urls = Arrays.asList(accessUrl.split(","));
                // Any direction other than PUSH, including null, is stored as the pull URL list.
                if (MRAccessUrlForm.Direction.PUSH.equals(direction)) {
                    Config.getHgConfig().setMrPushUrl(urls);
                } else {
                    Config.getHgConfig().setMrPullUrl(urls);

                }
            } else if (ScmRepositoryType.git.equals(scmType)) {
                List<String> urls = Arrays.asList(accessUrl.split(","));
                if (MRAccessUrlForm.Direction.PUSH.equals(direction)) {
                    Config.getGitConfig().setMrPushUrl(urls);
                } else {
                    Config.getGitConfig().setMrPullUrl(urls);
                }
            }
        }
        try {
            logger.info("Saving managed repository access URL configuration...");
            // Runs only after every entry has been written into Config, so those setters have
            // already been applied when the save fails.
            Config.save(ControllerUtils.getCurrentUser(request));
        }  catch (ConfigurationException ex) {
            logger.warn("Unable to save managed repository access URL configuration", ex);
            GlobalMessages.getInstance(request).error("error.configuration.error", GlobalMessages.getMessage(ex, false));
            // Re-renders the form with the global error message instead of going to the success
            // view.
            return showForm(request, response, errors);
        }

        return new ModelAndView(getSuccessView());
    }

    @Override
    protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors)
            throws Exception {
        super.onBindAndValidate(request, command, errors);
        MRAccessUrlForm mrAccessUrl = (MRAccessUrlForm)command;
        // The SVN entry is found under the enum constant's name as its map key.
        String svnUrl = mrAccessUrl.getAccessUrls().get(ScmRepositoryType.svn.name());
        if (svnUrl != null && svnUrl.contains(",")) {
            errors.reject("sysadmin.setMRAccessUrl.invalid", new Object[] {svnUrl}, "Invalid url: <" + svnUrl + ">");
        }
        // URL syntax is checked only when the SVN check passed, and each invalid value adds its
        // own global error.
        if (!errors.hasErrors()) {
            for (String urls : mrAccessUrl.getAccessUrls().values()) {
                List<String> urlList = Arrays.asList(urls.split(","));
                if (!mrAccessUrl.validateUrls(urlList)) {
                    errors.reject("sysadmin.setMRAccessUrl.invalid", new Object[] {urls}, "Invalid url: <" + urls + ">");
                }
            }
        }
    }
}
