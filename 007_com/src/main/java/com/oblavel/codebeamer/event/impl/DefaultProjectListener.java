/*
 * Sends email notifications for project creation and for user join requests, acceptances and
 * rejections; the update, delete and daily-statistics callbacks have empty bodies. Each active
 * handler returns during the pre-event phase, chooses a recipient set, and passes it to
 * sendNotificationEmail, which builds a Velocity context and hands it to EmailNotifications.
 * Recipients for a new project come from this listener's own properties, with system
 * administrators used when none are configured. Join requests go to the project's administrators,
 * and accept or reject messages go to the user carried in the event data.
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
 * Extends Properties so its settings, such as the notification address that buildNotifees reads,
 * live on the listener instance itself.
 */
public class DefaultProjectListener extends Properties implements ProjectListener {

    protected static final Logger log = Logger.getLogger(DefaultProjectListener.class);

    private static final ProjectManager projectManager = ProjectManager.getInstance();

    private static final UserManager userManager = UserManager.getInstance();

	@Override
	public void projectCreated(BaseEvent<ProjectDto, Void, Void> event) {
		// Only the post-event phase sends mail; the pre-event call returns without doing anything.
		if (event.isPreEvent()) {
			return;
		}

		ProjectDto project = event.getSource();

		log.info("Project created..." + project);

		// The listener passes itself as the Properties source for the recipient lookup.
		Set<Object> to = buildNotifees(this);

		sendNotificationEmail(event.getUser(), to, "project_created_notification_script.groovy",
				"project_created_notification_email_subject.vm", "project_created_notification_email_body.vm", event);
	}


    public static Set<Object> buildNotifees(Properties props) {
        Set<Object> to = new HashSet<Object>();
        String email = StringUtils.trimToNull(props.getProperty("notification-email-address"));
        if (email != null) {
            to.addAll(Arrays.asList(StringUtils.split(email, ';')));
        }
        if (to.isEmpty()) {
            // notification email address is not set, so we send to sysadmins
            to.addAll(userManager.findSysAdmins());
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
	public void userJoinRequested(BaseEvent<ProjectDto, String, Void> event) {
		if (event.isPreEvent()) {
			return;
		}

		ProjectDto project = event.getSource();

		log.info("User <" + event.getUser() + "> requested join to project <" + project + ">");

		// Administrators are looked up for this one project through getProjectAdmins.
		Set<UserDto> to = getProjectAdmins(project);

		sendNotificationEmail(event.getUser(), to, "project_join_requested_notification_script.groovy",
				"project_join_requested_notification_email_subject.vm", "project_join_requested_notification_email_body.vm", event);
	}

	@Override
	public void userJoinAccepted(BaseEvent<ProjectDto, String, UserDto> event) {
		if (event.isPreEvent()) {
			return;
		}
		// The accepted user comes from the event data, not the event source, and is the only
		// recipient; the rejection handler below works the same way.
		UserDto acceptedUser = event.getData();
		Set<UserDto> to = new HashSet<UserDto>(2);
		to.add(acceptedUser);

		sendNotificationEmail(event.getUser(), to, "project_join_accepted_notification_script.groovy",
				"project_join_accepted_notification_email_subject.vm", "project_join_accepted_notification_email_body.vm", event);
	}

	@Override
	public void userJoinRejected(BaseEvent<ProjectDto, String, UserDto> event){
		if (event.isPreEvent()) {
			return;
		}
		UserDto rejectedUser = event.getData();
		Set<UserDto> to = new HashSet<UserDto>(2);
		to.add(rejectedUser);

		sendNotificationEmail(event.getUser(), to, "project_join_rejected_notification_script.groovy",
				"project_join_rejected_notification_email_subject.vm", "project_join_rejected_notification_email_body.vm", event);

	}

	/**
	 * Sends nothing when the recipient set is empty. Otherwise the context carries the originator
	 * as "user" and the project. It also carries the remote address and the event's secondary
	 * source as "comment" when each is present. The project is passed as the notification's
	 * reference.
	 */
	protected void sendNotificationEmail(UserDto originator, Set<?> to, String scriptFilename, String subjectTemplateFilename,
			String bodyTemplateFilename, BaseEvent<ProjectDto, ?, ?> event) {

		if (!to.isEmpty()) {
			ProjectDto project = event.getSource();
			VelocityContext context = new VelocityContext();
    		context.put("user", originator);
    		context.put("project", project);

    		if (event != null) {
    			if (event.getRemoteAddress() != null) {
        			context.put("remoteAddress", event.getRemoteAddress());
        		}
    			if (event.getSecondarySource() != null) {
    				context.put("comment", event.getSecondarySource());
    			}
    		}

    		EmailNotifications.getInstance().sendNotificationEmails(originator, to, scriptFilename,
    				subjectTemplateFilename, bodyTemplateFilename, context, ReferenceDto.of(project), false);
		}
	}

	/**
	 * Wraps the project in a one-item list for the batch lookup and returns the admin set keyed by
	 * this project's id, or null if the map has no entry for that id.
	 */
	protected Set<UserDto> getProjectAdmins(ProjectDto project) {
    	List<ProjectDto> projects = PersistenceUtils.createSingleItemList(project);
    	Map<Integer, Set<UserDto>> admins = projectManager.findAdministratorUsers(projects);
    	return admins.get(project.getId());
	}

}
