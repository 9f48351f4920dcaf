/*
 * Reacts to a newly created user account by filing a tracker item about it in each configured
 * archive tracker. All settings come from this object's own property entries. For each tracker, a
 * Groovy template script is loaded from a document artifact in that tracker's project and run
 * against the new user and the draft item, so it can adjust the item. The item is then created as
 * the configured submitter, and the submitter's notification config for the item can optionally be
 * removed.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.ScriptExecutor;

import groovy.lang.Binding;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Configuration keys are submitter-id, remove-submitter-notification, archive-tracker-ids,
 * template-name and template-dir.
 */
public class UserRegistrationGroovyListener extends Properties implements UserListener<BaseEvent<UserDto, UserDto, Void>> {

	/**
	 * common logger
	 */
	protected static final Logger log = Logger.getLogger(UserRegistrationGroovyListener.class);

	private static final UserDao userDao = UserDaoImpl.getInstance();

	private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();

	private static final TrackerManager trackerManager = TrackerManager.getInstance();

	private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

	private static final ScriptExecutor scriptExecutor = ScriptExecutor.getInstance();


	public void userCreated(BaseEvent<UserDto, UserDto, Void> event) throws VetoException {

		log.info("identifiableCreated");
		// Pre-events are ignored, so work happens only after the account exists.
		if (event.isPreEvent()) {
			return;
		}

		UserDto user = event.getSource();

		try {
			Integer submitterId = null;
			try {
				// A missing key trims to null, and new Integer(null) throws NumberFormatException,
				// so a missing or non-numeric ID aborts the whole handler.
				submitterId = new Integer(StringUtils.trim(this.getProperty("submitter-id")));
			} catch (NumberFormatException ex) {
				log.error("Invalid 'submitter-id' specified", ex);
				return;
			}
			// new Boolean(String) is true only for "true" in any case; a missing or other value
			// gives false.
			Boolean removeNotification = new Boolean(StringUtils.trim(this.getProperty("remove-submitter-notification")));

			UserDto submitter = userDao.findById(submitterId);
			if (submitter == null) {
				log.error("Submitter <" + submitterId + "> not found");
				return;
			}

			// For example "12, 34" splits into "12" and " 34", which are trimmed when parsed
			// below; an empty value gives an empty array and stops here.
			String[] archiveTrackerIds = StringUtils.split(this.getProperty("archive-tracker-ids"), ',');
			if (archiveTrackerIds.length == 0) {
				log.warn("'archive-tracker-ids' should be specified");
				return;
			}


			// A missing template name or directory does not abort; items are still created, but
			// with a fallback script instead of a template.
			boolean templateDefined = true;

			String templateName = StringUtils.trim(this.getProperty("template-name"));
			if (templateName == null || templateName.length() == 0) {
				log.error("'template-name' must be defined");
				templateDefined = false;
			}

			String scopeName = StringUtils.trim(this.getProperty("template-dir"));
			if (scopeName == null || scopeName.length() == 0) {
				log.error("'template-dir' must be defined");
				templateDefined = false;
			}

			// Used only in the fallback script's warning text.
			final String templateFQName = templateDefined ? scopeName  + "/" + templateName : "TEMPLATE IS NOT DEFINED";

			// Each entry is handled on its own: a bad ID or unknown tracker skips just that entry.
			for (int i = 0; i < archiveTrackerIds.length; ++i) {
				Integer trackerId = null;
				try {
					trackerId = new Integer(StringUtils.trim(archiveTrackerIds[i]));
				} catch (NumberFormatException ex) {
					log.error("Invalid archive tracker ID specified", ex);
					continue;
				}

				// Looked up as the submitter, so the submitter's access rights apply.
				TrackerDto tracker = trackerManager.findById(submitter, trackerId);
				if (tracker == null) {
					log.error("Tracker #" + trackerId + " not found");
					continue;
				}

				String templateAsString = "item.description += 'ATTENTION! Template " + templateFQName + " not found!'";
				if (templateDefined) {
				    // The template is searched in each tracker's own project, so it can differ per
				    // tracker; null content keeps the fallback script.
				    String content = getDocumentContentByScopeAndName(submitter, tracker.getProject(), templateName, scopeName);
				    templateAsString = content != null ? content : templateAsString;
				}

				TrackerItemDto trackerItem = new TrackerItemDto();
				trackerItem.setTracker(tracker);
				// Yields a name of the form "company / login (real name)".
				trackerItem.setName(user.getCompany() + " / " + user.getName() + " (" + user.getRealName() + ")");
				trackerItem.setDescription("!Account activated:\n\r[{UserProfile id='" + user.getId() + "'}]");
				trackerItem.setDescriptionFormat("W");

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("user", user);
				params.put("item", trackerItem);

				// Runs before the item is created, so the script, bound as "item" and "user", can
				// overwrite the name, description and other fields set above.
				executeScript(templateAsString, params);


				try {
					// An access failure is only logged; the loop goes on to the next tracker.
					trackerItemManager.create(submitter, trackerItem, null);
				} catch (AccessRightsException ex) {
					log.error("Unable to create tracker item for the new account", ex);
				}

				if (Boolean.TRUE.equals(removeNotification)) {
					TrackerNotificationDto notification = new TrackerNotificationDto();
					notification.setNotified(Boolean.FALSE);
					notification.setUser(submitter);
					notification.setTrackerItem(trackerItem);

					// Deletes the submitter's notification config for the item that was just
					// created.
					trackerDao.deleteNotificationConfig(PersistenceUtils.createSingleItemList(notification));
				}
			}
		} catch (Exception e) {
			// Any other failure stops the remaining trackers and is only logged, so no veto
			// reaches the caller.
			log.error("Catched: ", e);
		}
	}

	@Override
	public void userUpdated(BaseEvent<UserDto, UserDto, Void> event) throws VetoException {
	}

	@Override
	public void userDeleted(BaseEvent<UserDto, UserDto, Void> event) throws VetoException {
	}


	/**
	 * Reads a Groovy script resource bundled on the classpath into a string.
	 */
	protected String getGroovyScript() throws IOException {
		InputStream in = this.getClass().getResourceAsStream("/com/oblavel/codebeamer/event/test/user_registration_example.groovy");
		return Common.readFileToString(in, null);
	}

	/**
	 * Executes the specified script with the specifed set of parameters.
	 */
	protected static void executeScript(String script, Map<String, Object> params) {
		// A null map is replaced so that the System entry can still be set.
		if (params == null) {
			params = new HashMap<String, Object>();
		}


        // Must run before the Binding is built, since the Binding takes its variables from this
        // map.
        secureParameters(params);

		Binding binding = new Binding(params);
		scriptExecutor.evaluate(script, binding, true);
	}

	/**
	 * Replaces any caller-supplied "System" entry, so the binding always holds an empty string
	 * under that name.
	 */
	private static void secureParameters(Map params) {
        // deny access to the System class
        params.remove("System");
        params.put("System", "");
	}

	/**
	 * get document content by name and scope it is located
	 */
	protected String getDocumentContentByScopeAndName(UserDto user, ProjectDto project, String documentName, String scopeName) {
		String templateFQName = scopeName + "/" + documentName;
		String templateAsString = null;
		// Query by example: the artifact must match this type, project, name and scope.
		final ArtifactDto wanted = new ArtifactDto();
		wanted.setTypeId(new Integer(1));
		wanted.setProject(project);
		wanted.setName(documentName);
		wanted.setScopeName(scopeName);

		ArtifactManager artifactMgr = ArtifactManager.getInstance();
		ArtifactDto tmpl = artifactMgr.findByExample(user, wanted);
		if (tmpl != null) {
			// The description is the fallback when the artifact has no content or its content
			// cannot be read.
			templateAsString = tmpl.getDescription();

			try {
				BinaryStreamDto content = artifactMgr.getContent(user, tmpl, null);
				if (content != null) {
					// Stored content, read as UTF-8, takes precedence over the description.
					templateAsString = Common.readFileToString(content.getInputStream(), "UTF-8");
				}
			} catch (Exception e) {
				log.error("Unable to decode content of template '" + templateFQName + "'", e);
			}
		} else {
			log.error("Can not find template '" + templateFQName + "'");
		}
		// Null only when no matching artifact was found.
		return templateAsString;
	}
}
