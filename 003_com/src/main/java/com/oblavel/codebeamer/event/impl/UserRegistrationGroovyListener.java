/*
 * Reacts to newly created user accounts by filing one tracker item per configured archive tracker,
 * on behalf of a configured submitter account. Its settings come from the Properties this listener
 * itself extends. For each tracker, a Groovy script is run with the new user and the unsaved item
 * bound to it, so the script can edit the item before it is created. The script is the content of
 * a document found by name and scope in that tracker's project. Optionally, the submitter's
 * notification setting for each new item is then deleted.
 */
package com.oblavel.codebeamer.event.impl;

import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.UserListener;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.ScriptExecutor;

import groovy.lang.Binding;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Script based registration tool.
 *
 * How to setup:
 * 1. Create custom settings like shown below:
 * <pre>
 *    listener-class=com.oblavel.codebeamer.event.impl.UserRegistrationGroovyListener
 *    submitter-id=10
 *    remove-submitter-notification=true
 *    archive-tracker-ids=1000102
 *    template-name=Tracker Item Description
 *    template-dir=Submit Script
 * </pre>
 * <ul>
 * <li><i>submitter-id</i>: The account ID of the submitter</li>
 * <li><i>remove-submitter-notification</i>: Whether the notification should be removed for this account</li>
 * <li><i>archive-tracker-ids</i>: A comma separated list of the archive trackers' ID</li>
 * <li><i>template-name</i>: The name of the template document</li>
 * <li><i>template-dir</i>: The scope name of the template document</li>
 * </ul>
 *
 * 2. Copy the source code of @see getGroovyScript to <i>template-name</i>
 */
public class UserRegistrationGroovyListener extends Properties implements UserListener {
	protected static final Logger log = Logger.getLogger(UserRegistrationGroovyListener.class);

	private static final UserDao userDao = UserDaoImpl.getInstance();

	private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();

	/** The tracker manager instance */
	private static final TrackerManager trackerManager = TrackerManager.getInstance();

	/** The tracker item manager instance */
	private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

	private static final ScriptExecutor scriptExecutor = ScriptExecutor.getInstance();

	@Override
	public void identifiableUpdated(BaseEvent event) {
		log.info("identifiableUpdated");
	}

	@Override
	public void identifiableCreated(BaseEvent event) {
		log.info("identifiableCreated");

		// Only post-creation events are handled; a pre-event returns without creating anything.
		if (event.isPreEvent()) {
			return;
		}

		UserDto user = (UserDto)event.getSource();

		try {
			Integer id = null;
			try {
				// A missing property gives a null string, which also throws NumberFormatException
				// here, so an absent or non-numeric submitter-id ends handling of this event.
				id = new Integer(StringUtils.trim(getProperty("submitter-id")));
			} catch (NumberFormatException e) {
				log.error("Invalid 'submitter-id' specified", e);
				return;
			}

			// Boolean(String) is true only for "true" in any letter case, so a missing or other
			// value gives false and notifications are kept.
			Boolean removeSubmitterNotification = new Boolean(StringUtils.trim(getProperty("remove-submitter-notification")));

			UserDto submitter = userDao.findById(id);
			if (submitter==null) {
				log.error("Submitter <" + id + "> not found");
				return;
			}

			// split returns null for a null property and skips empty tokens, so "5,,7" yields two
			// IDs; each entry is trimmed later.
			String[] archiveTrackerIds = StringUtils.split(getProperty("archive-tracker-ids"), ',');
			if (archiveTrackerIds == null || archiveTrackerIds.length==0) {
				log.warn("'archive-tracker-ids' should be specified");
				return;
			}

			// Missing template settings don't abort; isOk only makes every item use a fallback
			// script that appends a warning to the description.
			boolean isOk = true;
			String itemName = StringUtils.trim(getProperty("template-name"));
			if (itemName==null || itemName.length()==0) {
				log.error("'template-name' must be defined");
				isOk = false;
			}

			String itemScope = StringUtils.trim(getProperty("template-dir"));
			if (itemScope==null || itemScope.length()==0) {
				log.error("'template-dir' must be defined");
				isOk = false;
			}

			// For example, template-dir "Submit Script" and template-name "Tracker Item
			// Description" give "Submit Script/Tracker Item Description".
			String itemNameInfo = isOk ? itemScope + "/" + itemName : "TEMPLATE IS NOT DEFINED";

			for (int ii = 0; ii < archiveTrackerIds.length; ++ii) {

				Integer trackerId = null;
				try {
					// A bad ID skips only that tracker; the rest of the list is still processed.
					trackerId = new Integer(StringUtils.trim(archiveTrackerIds[ii]));
				} catch (NumberFormatException e) {
					log.error("Invalid archive tracker ID specified", e);
					continue;
				}

				// The lookup runs with the submitter's rights; a null result skips the tracker.
				TrackerDto archiveTracker = trackerManager.findById(submitter, trackerId);
				if (archiveTracker == null) {
					log.error("Tracker #" + trackerId + " not found");
					continue;
				}

				String code = "item.description += 'ATTENTION! Template " + itemNameInfo + " not found!'";
				if (isOk) {
					// The template is looked up again for each tracker, in that tracker's project,
					// so trackers in different projects can use different scripts; a null result
					// keeps the fallback.
					String itemCode = getDocumentContentByScopeAndName(submitter, archiveTracker.getProject(), itemName, itemScope);
					if (itemCode!=null) {
						code = itemCode;
					}
				}

				TrackerItemDto trackerItemDto = new TrackerItemDto();
				trackerItemDto.setTracker(archiveTracker);
				// Name and description are set before the script runs so the script can read or
				// extend them, as the fallback does with the description.
				trackerItemDto.setName(user.getCompany() + " / " + user.getName() + " (" + user.getRealName() + ")");
				trackerItemDto.setDescription("!Account activated:\n\r[{UserProfile id='" + user.getId() + "'}]");
				trackerItemDto.setDescriptionFormat("W");

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("user", user);
				params.put("item", trackerItemDto);
				// The script runs before create, so its changes to the item are saved; an
				// exception from it reaches the outer catch and stops the remaining trackers.
				executeScript(code, params);

				try {
					// An AccessRightsException is logged and the loop goes on; the notification
					// removal below still runs for this item.
					trackerItemManager.create(submitter, trackerItemDto, null);
				} catch (AccessRightsException e) {
					log.error("Unable to create tracker item for the new account", e);
				}

				if (Boolean.TRUE.equals(removeSubmitterNotification)) {
					TrackerNotificationDto notConfig = new TrackerNotificationDto();
					notConfig.setNotified(Boolean.FALSE);
					notConfig.setUser(submitter);
					notConfig.setTrackerItem(trackerItemDto);
					// Passes a one-element list pairing the submitter with this item, with
					// notified set to false.
					trackerDao.deleteNotificationConfig(PersistenceUtils.createSingleItemList(notConfig));
				}

			}
		} catch(Exception e) {
			// Any other Exception is logged and swallowed here, so none propagates from this
			// handler.
			log.error("Catched: ", e);
		}
	}

	protected String getGroovyScript() throws IOException {
		// Reads an example script from the classpath into a string.
		InputStream in = getClass().getResourceAsStream("/com/oblavel/codebeamer/event/test/user_registration_example.groovy");
		String content = Common.readFileToString(in, null);
		return content;
	}

	/**
	 * Executes a Groovy script.
	 *
	 * @param script
	 * @param params
	 */
	protected static void executeScript(String script, Map<String, Object> params) {
		// A null map is replaced, so the script still gets a binding holding the System entry.
		if (null == params) {
			params = new HashMap<String, Object>();
		}
		secureParameters(params);

		Binding binding = new Binding(params);

		scriptExecutor.evaluate(script, binding, true);
	}

	/**
	 * Sanitize parameters passed into Groovy script.
	 *
	 * @param params
	 */
	private static void secureParameters(Map params) {
		// This changes the caller's map: whatever was under "System" is replaced by an empty
		// string, so the binding always holds that value under this key.
		params.remove("System");
		params.put("System", "");
	}

	protected String getDocumentContentByScopeAndName(UserDto user, ProjectDto project, String documentName, String scopeName) {
		String itemNameInfo = scopeName + "/" + documentName;
		String itemCode = null;

		ArtifactDto wanted = new ArtifactDto();
		wanted.setTypeId(new Integer(1));
		wanted.setProject(project);
		wanted.setName(documentName);
		wanted.setScopeName(scopeName);

		ArtifactManager artifactMgr = ArtifactManager.getInstance();
		ArtifactDto tmpl = artifactMgr.findByExample(user, wanted);

		if (tmpl != null) {
			// The artifact description is kept if the download fails; on success it is replaced by
			// the downloaded bytes decoded as UTF-8.
			itemCode = tmpl.getDescription();
			try {
				byte[] content = artifactMgr.download(user, tmpl, null);
				itemCode = new String(content, "UTF-8");
			} catch (DocumentSccException e) {
				log.error("Unable to get content of template '" + itemNameInfo + "'", e);
			} catch (UnsupportedEncodingException e) {
				log.error("Unable to decode content of template '" + itemNameInfo + "'", e);
			}
		} else {
			// Returns null in this case, which makes the caller keep its fallback script.
			log.error("Can not find template '" + itemNameInfo + "'");
		}

		return itemCode;
	}

	/**
	 * Deletions are ignored.
	 */
	@Override
	public void identifiableDeleted(BaseEvent event) {
	}

}
