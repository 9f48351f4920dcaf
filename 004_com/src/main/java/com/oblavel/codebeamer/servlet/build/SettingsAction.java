/*
 * Struts action that creates, updates or deletes a build configuration from a submitted
 * DynaValidatorForm. execute defaults to the "success" forward, replaces it with the form's
 * "forward" field when that is non-empty, and runs exec only when the request was not cancelled.
 * exec reads and normalises the form fields, converting the interval from hours and the commit
 * delay from minutes into seconds. It then loads or creates the BuildDto, copies the values onto
 * it and hands it to BuildManager. After a create, the new id is written back into the form so the
 * forwarded page can use it.
 */
package com.oblavel.codebeamer.servlet.build;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.BuildManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.validator.DynaValidatorForm;

public class SettingsAction extends Action {

	private static final Logger log = Logger.getLogger(SettingsAction.class);
	private static final BuildManager buildManager = BuildManager.getInstance();

	public ActionForward execute(ActionMapping mapping, ActionForm frm, HttpServletRequest request, HttpServletResponse response)
		throws Exception {

		ActionForward forw = mapping.findForward("success");

		if (!this.isCancelled(request)) {

			DynaValidatorForm form = (DynaValidatorForm) (Object) frm;

			String forward = (String) form.get("forward");
			if (forward == null || forward.length() == 0) {
			}
			else {
				forw = mapping.findForward(forward);
				log.debug("New Forward: <" + forward + ">" + " " + forw);
			}

			exec(request, response, form);
		}

		log.debug("Forward - name: " + forw.getName() + " path: <" + forw.getPath() + ">");

		return forw;
	}

	protected void exec(HttpServletRequest request, HttpServletResponse response, DynaActionForm form) throws Exception {
		final UserDto user = ControllerUtils.getCurrentUser(request);
		final boolean isDelete = (request.getParameter("DELETE") != null);
		final String name = form.getString("name");
		final String description = form.getString("description");
		String descriptionFormat = form.getString("descriptionFormat");
		descriptionFormat = StringUtils.trimToNull(descriptionFormat);
		Boolean status_value = (Boolean) form.get("status");
		final String targets = form.getString("targets");
		final String properties = form.getString("properties");
		final String build_filename = form.getString("build_filename");
		final String classpath = form.getString("classpath");
		final String level = form.getString("level");
		final Boolean metrics_run_value = (Boolean) form.get("metrics_run");
		final Boolean server_run_after_commit = (Boolean) form.get("server_run_after_commit");
		// Non-numeric input gives 0 and negatives are clamped to 0. The hour count is then turned
		// into seconds, so 2 becomes 7200.
		long build_interval = NumberUtils.toInt(form.getString("build_interval"), 0);
		if (build_interval < 0)
			build_interval = 0;
		build_interval *= 3600; // interval in seconds
		String server_run_value = form.getString("server_run");
		
		// An unchecked status blanks the run mode, which leaves server_run null. This test uses
		// the submitted status, before a new build's status is forced to TRUE further down.
		if (!Boolean.TRUE.equals(status_value)) {
			server_run_value = "";
		}		
		String server_run = null;
		// "period" maps to Y, and "every" maps to N only when the interval is positive. Any other
		// value leaves server_run null.
		if (server_run_value.equalsIgnoreCase("period")) {
			server_run = "Y";
		} else if (build_interval > 0 && server_run_value.equalsIgnoreCase("every")) {
			server_run = "N";
		}		
		
		int delay_after_commit = NumberUtils.toInt(form.getString("delay_after_commit"), 0);
		if (delay_after_commit < 0)
			delay_after_commit = 0;
		// Minutes to seconds, for example 5 becomes 300.
		delay_after_commit *= 60; // must be given in seconds
		final Boolean synchronization = (Boolean) form.get("synchronization");
		Integer successNotifForumId = null;
		String forum_id = form.getString("success_notif_forum_id");
		// Blank text, or the literal NULL in any case, means no forum. Any other non-numeric text
		// throws NumberFormatException.
		if (!StringUtils.isBlank(forum_id) && !forum_id.equalsIgnoreCase("NULL")) {
			successNotifForumId = new Integer(forum_id);
		}
		Integer failedNotifForumId = null;
		forum_id = form.getString("failed_notif_forum_id");
		if (!StringUtils.isBlank(forum_id) && !forum_id.equalsIgnoreCase("NULL")) {
			failedNotifForumId = new Integer(forum_id);
		}

		BuildDto build = null;
		// A missing or non-numeric id gives -1. Any id of zero or below starts a fresh DTO, whose
		// repository comes from the repositoryId request parameter.
		int build_id = NumberUtils.toInt(form.getString("build_id"), -1);
		if (build_id <= 0) {
			build = new BuildDto();
			status_value = Boolean.TRUE;
			
			ScmRepositoryDto repository = EntityCache.getInstance(user).getRepository(Integer.valueOf(request.getParameter("repositoryId")));
			build.setRepository(repository);
		} else {
			build = buildManager.findById(user, new Integer(build_id));
			// The edits below go onto the clone, not onto the object findById returned.
			build = (BuildDto)build.clone();
		}

		build.setName(name);
		build.setDescription(description);
		build.setDescriptionFormat(descriptionFormat);
		build.setSynchronization(synchronization);
		build.setServerRun(server_run);
		build.setStatus(status_value);
		// Level falls back to 2 when the field is not a number.
		int lvl = NumberUtils.toInt(level, 2);
		build.setLevel(new Integer(lvl));
		build.setBuildFileName(build_filename);
		build.setTargets(targets);
		build.setProperties(properties);
		build.setClassPath(classpath);
		// The current user is recorded as creator on every save, updates included.
		build.setCreatedBy(user);
		build.setRunStats(metrics_run_value);
		build.setDelayAfterCommit(new Integer(delay_after_commit));
		build.setBuildInterval(new Long(build_interval));
		build.setBuildAfterCommit(server_run_after_commit);
		build.setSuccessNotificationForumId(successNotifForumId);
		build.setFailureNotificationForumId(failedNotifForumId);

		// Only -1 leads to create. Otherwise, the presence of a DELETE request parameter, whatever
		// its value, chooses delete over update.
		if (build_id == -1) {
			build_id = buildManager.create(build, request, user);
			form.set("build_id", Integer.toString(build_id));
		} else if (!isDelete) {
			buildManager.update(build, request, user);
		} else {
			buildManager.delete(build, request, user);
		}
	}
}
