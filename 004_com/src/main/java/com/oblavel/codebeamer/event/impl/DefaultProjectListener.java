/*
 * Sends templated notification emails for project events: creation, join requests and join
 * accept/reject. Each handler returns at once on a pre-event, picks its recipients, and passes
 * them with a Groovy script name and two Velocity template names to sendNotificationEmail. That
 * method builds the template context and hands off to EmailNotifications. Recipients are the
 * configured or sysadmin set for creation, the project administrators for a join request, and the
 * affected user for accept or reject. Update, delete and daily-statistics events do nothing.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.ProjectListener;
import com.oblavel.codebeamer.event.util.EmailNotifications;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.DailyProjectStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Extends Properties so the listener's own configured entries, such as notification-email-address,
 * can be read with getProperty on this instance.
 */
public class DefaultProjectListener extends Properties implements ProjectListener {

	protected static final Logger log = Logger.getLogger(DefaultProjectListener.class);

	private static final ProjectManager projectManager = ProjectManager.getInstance();

	private static final UserManager userManager = UserManager.getInstance();

	/**
	 * Send notification email when a new Project is created
	 */
	@Override
	public void projectCreated(BaseEvent<ProjectDto, Void, Void> event) {
		if (event.isPreEvent()) {
			return;
		}
        ProjectDto project = event.getSource();
        log.info("Project created..." + project);

        // event properties defines the recipients
        final Set<Object> to = buildNotifees(this);

		sendNotificationEmail(event.getUser(), to, "project_created_notification_script.groovy",
                "project_created_notification_email_subject.vm",
                "project_created_notification_email_body.vm", event);
	}

    /**
     * Returns the configured notifees.
     */
    public static Set<Object> buildNotifees(Properties props) {
        // a Set to avoid duplicates
        Set<Object> to = new HashSet<>();
        // trimToNull treats a blank value as unset; split on ';' drops empty tokens, so "a@x;;b@y"
        // yields two addresses, and the Set removes repeats.
        String email = StringUtils.trimToNull(props.getProperty("notification-email-address"));
        if (email != null) {
            to.addAll(Arrays.asList(StringUtils.split(email, ';')));
        }
        // Falls back to sysadmins only when no address was configured, so the set holds either
        // address strings or the entries findByRole returns; hence Set<Object>.
        if (to.isEmpty()) {
            // default is sysadmin
            to.addAll(userManager.findByRole("sysadmin"));
        }
        return to;
    }

	@Override
	public void projectUpdated(BaseEvent<ProjectDto, ProjectDto, Void> event) {
	}

	@Override
	public void projectDeleted(BaseEvent<ProjectDto, Void, Void> event) {
	}

	@Override
	public void projectDailyStatistics(BaseEvent<ProjectDto, Date, DailyProjectStatsDto> event) throws VetoException {
	}

	@Override
	public void userJoinRequested(BaseEvent<ProjectDto, Void, Void> event) {
		if (event.isPreEvent()) {
			return;
		}

		ProjectDto project = event.getSource();
		log.info("User <" + event.getUser() + "> requested join to project <" + project + ">");

		// to Project Administrators of the target Project
		Set<UserDto> to = getProjectAdmins(project);

		// Recipients are the administrators found for this project, and the requesting user is
		// passed as the originator.
		sendNotificationEmail(event.getUser(), to, "project_join_requested_notification_script.groovy",
				"project_join_requested_notification_email_subject.vm",
				"project_join_requested_notification_email_body.vm", event);
	}

	@Override
	public void userJoinAccepted(BaseEvent<ProjectDto, Void, UserDto> event) {
		if (event.isPreEvent()) {
			return;
		}

		// The event data carries the user being accepted, while event.getUser() is the one who
		// accepted; only the former is notified.
		UserDto acceptedUser = event.getData();

		Set<UserDto> to = new HashSet<UserDto>(2);
		to.add(acceptedUser);

		sendNotificationEmail(event.getUser(), to, "project_join_accepted_notification_script.groovy",
				"project_join_accepted_notification_email_subject.vm",
				"project_join_accepted_notification_email_body.vm", event);
	}

	@Override
	public void userJoinRejected(BaseEvent<ProjectDto, Void, UserDto> event) {
		if (event.isPreEvent()) {
			return;
		}

		UserDto rejectedUser = event.getData();

		Set<UserDto> to = new HashSet<UserDto>(2);
		to.add(rejectedUser);

		sendNotificationEmail(event.getUser(), to, "project_join_rejected_notification_script.groovy",
				"project_join_rejected_notification_email_subject.vm",
				"project_join_rejected_notification_email_body.vm", event);
	}

	/**
	 * An empty recipient set sends nothing. The event source must be a ProjectDto; it goes into
	 * the context and also becomes the reference the emails are attached to.
	 */
	protected void sendNotificationEmail(UserDto originator, Set<?> to, String scriptFilename, String subjectTemplateFilename,
			String bodyTemplateFilename, BaseEvent event) {
		if (!to.isEmpty()) {
			final ProjectDto project = (ProjectDto) event.getSource();

			VelocityContext context = new VelocityContext();
			context.put("user", originator);
			context.put("project", project);
			if (event != null) {
			    if (event.getRemoteAddress() != null) {
			        context.put("remoteAddress", event.getRemoteAddress());
			    }
				if (event.getSecondarySource() != null) {
					// The secondary source, when present, is exposed to the templates as
					// "comment".
					context.put("comment", event.getSecondarySource());
				}
			}
			EmailNotifications.getInstance().sendNotificationEmails(originator, to, scriptFilename, subjectTemplateFilename, bodyTemplateFilename, context, ReferenceDto.of(project), false);
		}
	}

	/**
	 * Wraps the project in a one-element list for the batch lookup, then picks its entry by id;
	 * Map.get returns null when the result holds no entry for that id.
	 */
	protected Set<UserDto> getProjectAdmins(ProjectDto project) {
		List<ProjectDto> projects = PersistenceUtils.createSingleItemList(project);

		Map<Integer, Set<UserDto>> admins = projectManager.findAdministratorUsers(projects);

		return admins.get(project.getId());
	}
}
