/*
 * Saves managed-repository access URLs for Subversion, Mercurial and Git into the global Config
 * and persists it. Spring first runs onBindAndValidate on the bound MRAccessUrlForm, and only a
 * request without errors reaches onSubmit. onSubmit copies each entry into Config by repository
 * type and direction, then calls Config.save.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.form.MRAccessUrlForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryType;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

public class MRAccessUrlController extends CancellableFormController {
	
	/** The logger */	
	private static final Logger logger = Logger.getLogger(MRAccessUrlController.class);

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		MRAccessUrlForm mrAccessUrl = (MRAccessUrlForm) command;
		for (String key : mrAccessUrl.getAccessUrls().keySet()) {
			// The form's type string must match an enum constant name exactly, or valueOf throws
			// IllegalArgumentException. Types other than svn, hg and git are skipped below.
			ScmRepositoryType scmType = ScmRepositoryType.valueOf(mrAccessUrl.getScmType(key));
			MRAccessUrlForm.Direction direction = mrAccessUrl.getDirection(key);
			String accessUrl = mrAccessUrl.getAccessUrls().get(key);
			if (ScmRepositoryType.svn.equals(scmType)) {
				Config.setSvnMRAccessUrl(accessUrl);
			} else if (ScmRepositoryType.hg.equals(scmType)) {
				// Mercurial and Git accept several URLs in one field, split on commas, so "u1,u2"
				// becomes a two-element push or pull list.
				List<String> urls = Arrays.asList(accessUrl.split(","));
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

		// If saving fails, the in-memory Config already holds the new values; the error is shown
		// and the form is redisplayed instead of the success view.
		try {
			logger.info("Saving managed repository access URL configuration...");
			Config.save();
		} catch (IOException ex) {
			logger.warn("Unable to save managed repository access URL configuration", ex);
			GlobalMessages.getInstance(request).error("error.io.error", ex.getMessage());
			return showForm(request, response, errors);
		}
		return new ModelAndView(getSuccessView());
	}
	
	@Override
	protected void onBindAndValidate(HttpServletRequest request, Object command, BindException errors) throws Exception {
		super.onBindAndValidate(request, command, errors);
		MRAccessUrlForm mrAccessUrl = (MRAccessUrlForm) command;
		// Subversion takes a single URL, so a comma in the entry keyed by the enum name "svn" is
		// rejected before any per-URL check.
		String svnUrl = mrAccessUrl.getAccessUrls().get(ScmRepositoryType.svn.name());
		if (svnUrl != null && svnUrl.contains(",")) {
			errors.reject("sysadmin.setMRAccessUrl.invalid", new Object[] { svnUrl }, "Invalid url: <" + svnUrl + ">");
		}

		// Per-URL validation runs only after the comma check has passed. Each entry that fails
		// adds its own global error carrying the whole entry text.
		if (!errors.hasErrors()) {
			for (String urls : mrAccessUrl.getAccessUrls().values()) {
				List<String> urlList = Arrays.asList(urls.split(","));
				if (!mrAccessUrl.validateUrls(urlList)) {
					errors.reject("sysadmin.setMRAccessUrl.invalid", new Object[] { urls }, "Invalid url: <" + urls + ">");
				}
			}
		}
	}

}
