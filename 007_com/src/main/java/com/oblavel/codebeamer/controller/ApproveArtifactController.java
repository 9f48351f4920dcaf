/*
 * Handles a submitted approve-or-reject decision on one artifact revision, then redirects the
 * browser. handle passes the bound form's artifact, approval step, revision and comment to the
 * approval manager, and reports a veto as a page message instead of failing the request. The
 * redirect target comes from the form but goes through isLocalUrl first, so a target on another
 * host or an odd value becomes "/".
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.form.ApproveArtifactForm;
import com.oblavel.codebeamer.controller.support.GlobalMessages;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractCommandController;

public class ApproveArtifactController extends AbstractCommandController {
	
	private ArtifactApprovalManager artifactApprovalManager;

	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}

	@Override
	protected ModelAndView handle(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		UserDto user = ControllerUtils.getCurrentUser(request);
		ApproveArtifactForm approveArtifactForm = (ApproveArtifactForm) command;
		// Any non-empty "approved" value counts as approval; a missing or empty value is passed on
		// as a rejection.
		boolean approved = StringUtils.isNotEmpty(approveArtifactForm.getApproved());
		
		try {
			artifactApprovalManager.approveArtifactRevision(request, user, approveArtifactForm.getArtifactId(), approveArtifactForm.getApprovalStepId(), approveArtifactForm.getRevision(), approveArtifactForm.getComment(), approved);
		} catch (ChangeVetoedException ex) {
			// A vetoed change is shown as a global error, and the redirect below still happens.
			GlobalMessages.getInstance(request).error(ex);
		}
		
		String forwardUrl = approveArtifactForm.getForwardUrl();
		if (!isLocalUrl(request, forwardUrl)) {
			forwardUrl = "/";
		}
		return new ModelAndView("redirect:" + forwardUrl);
	}

	private static boolean isLocalUrl(HttpServletRequest request, String url) {
		if (StringUtils.isEmpty(url)) {
			return false;
		}
		for (int i = 0; i < url.length(); i++) {
			if (Character.isISOControl(url.charAt(i))) {
				return false;
			}
		}
		if (url.startsWith("/")) {
			// A second "/" or "\" would be read as a host name ("//host/path"), so only a single
			// leading slash passes.
			return url.length() == 1 || (url.charAt(1) != '/' && url.charAt(1) != '\\');
		}
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			if (scheme == null) {
				// Without a scheme, the URL is local only if it also has no "//authority" part,
				// i.e. it is a relative path.
				return uri.getRawAuthority() == null;
			}
			// Absolute URLs must use http or https and name exactly the host this request was sent
			// to, ignoring case.
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

}
