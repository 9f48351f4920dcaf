package com.oblavel.codebeamer.test.data;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.security.EnDecrypt;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.digester.SetPropertiesRule;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.xml.sax.Attributes;

/**
 * This is a Digester rule that tries to extract values from an XML node and then inserts the extracted object to the database.
 *
 */
public class SetPropertiesAndPersistRule extends SetPropertiesRule {
	/** The log for this class. */
	private static final Logger log = Logger.getLogger(SetPropertiesAndPersistRule.class);

	/** The wiki page manager to persist wiki pages. */
	@Autowired
	private WikiPageManager wikiPageManager;

	/** The user DAO to persist user data. */
	@Autowired
	private UserDao userDao;

	/** The project DAO to look up project data. */
	@Autowired
	private ProjectDao projectDao;

	/** The project manager to persist projects. */
	@Autowired
	private ProjectManager projectManager;

	/** The artifact manager to persist artifacts with their content. */
	@Autowired
	private ArtifactManager artifactManager;

	/** The tracker DAO to look up trackers. */
	@Autowired
	private TrackerDao trackerDao;

	/** The tracker manager for persisting trackers. */
	@Autowired
	private TrackerManager trackerManager;
	
	/** The tracker item manager to persist tracker items. */
	@Autowired
	private TrackerItemManager trackerItemManager;

	/** Whether to throw an exception in case of any internal errors. */
	private boolean throwException = false;

	/**
	 * Called at the start of processing a particular element in the input XML data. It is notified of the start
	 * of the XML tag. It inspects it and decides what to do with the populated data.
	 *
	 * @param attributes the attributes associated with the element (XML tag)
	 */
	@Override
	public void begin(Attributes attributes) throws Exception {
		// Properties are copied from the attributes before persisting, so the object is complete
		// at the start tag, before any child element.
		super.begin(attributes);

		Object obj = digester.peek();

		if (obj instanceof UserDto) {
			persistUser((UserDto) obj);

		} else if (obj instanceof ProjectDto) {
			persistProject((ProjectDto) obj, attributes);

		} else if (obj instanceof GroupUserRoleDto) {
			persistMember((GroupUserRoleDto) obj);

		} else if (obj instanceof WikiPageDto) {
			persistWikiPage((WikiPageDto) obj, attributes);

		} else if (obj instanceof TrackerDto) {
			persistTracker((TrackerDto) obj, attributes);

		} else if (obj instanceof ArtifactDto) {
			// The element just below the top tells a tracker item attachment from a standalone
			// artifact.
			Object parent = digester.peek(1);
			if (parent instanceof TrackerItemDto) {
				persistTrackerItemAttachment((TrackerItemDto) parent, (ArtifactDto)obj, attributes);
			} else {
				persistArtifact((ArtifactDto) obj, attributes);
			}

		} else if (obj instanceof TrackerItemDto) {
			persistTrackerItem((TrackerItemDto) obj);

		}
	}

	protected void persistUser(UserDto user) {
		UserDto existingUser = userDao.findByName(user.getName());

		if (existingUser == null) {
			log.info("Creating user " + user);
			userDao.create(user);

		} else {
			if (StringUtils.isBlank(user.getEmail())) {
				user.setEmail(System.currentTimeMillis() + "@localhost.com");
				userDao.update(user);
			}

			log.info("Skipping existing user " + existingUser);
			// The stored user replaces the parsed one so child elements refer to the existing
			// record.
			replaceOnStackTop(existingUser);
		}
	}

	protected void persistProject(ProjectDto project, Attributes attributes) throws Exception {
		ProjectDto existingProject = projectDao.findByName(project.getName());

		if (existingProject == null) {
			log.info("Creating project " + project);

			try {
				String templateName = attributes.getValue("template");

				// Without a template attribute the project is created empty; a named template must
				// already exist.
				if (templateName == null) {
					projectManager.create(project.getCreatedBy(), project, new ActionData(MockObjectFactory.createHttpServletRequest()));
				} else {
					ProjectDto templateProject = projectDao.findByName(templateName);

					if (templateProject == null) {
						throw new IllegalArgumentException("Couldn't find template project " + templateName);
					}

					projectManager.create(project.getCreatedBy(), project, new ActionData(MockObjectFactory.createHttpServletRequest()), templateProject.getId(), null);
				}
			} catch (AccessRightsException ex) {
				log.error("Unable to create project", ex);

				if (isThrowException()) {
					throw ex;
				}
			}
		} else {
			log.info("Skipping existing project " + existingProject);
			replaceOnStackTop(existingProject);
		}
	}

	protected void persistMember(GroupUserRoleDto groupUserRole) throws Exception {
		// Returns null when no project encloses the member element.
		ProjectDto project = peekProjectFirstBelowTopmost();
		UserDto user = groupUserRole.getUser();
		RoleDto role = groupUserRole.getRole();

		try {
			ActionData options = new ActionData(null);
			options.setData(EnumSet.of(ProjectManager.ActionOptions.NO_PERMISSION_CHECK, ProjectManager.ActionOptions.NO_NOTIFICATION));
			projectManager.setProjectMemberRoles(project.getCreatedBy(), project, user, Collections.singletonList(role), options);
		} catch (Exception ex) {
			log.error("Unable to create member", ex);

			if (isThrowException()) {
				throw ex;
			}
		}
	}

	protected void persistArtifact(ArtifactDto artifact, Attributes attributes) throws Exception {
		// Artifacts take the nearest enclosing project and, if the element directly above is an
		// artifact, use it as their parent.
		artifact.setProject(peekProjectFirstBelowTopmost());
		artifact.setParent(peekArtifactBelowTopmostOrNull());

		log.info("Creating artifact " + artifact);

		try {
			artifactManager.update(artifact.getOwner(), artifact, getContentBinaryStream(attributes), null, false);
		} catch (Exception ex) {
			log.error("Unable to create artifact", ex);

			if (isThrowException()) {
				throw ex;
			}
		}
	}

	protected void persistWikiPage(WikiPageDto wikiPage, Attributes attributes) throws Exception {
		// required to be the type of wiki page
		wikiPage.setTypeId(new Integer(6));
		wikiPage.setProject(peekProjectFirstBelowTopmost());
		wikiPage.setParent(peekArtifactBelowTopmostOrNull());

		log.info("Creating wiki page " + wikiPage);

		try {
			String wikiMarkup = null;
			BinaryStreamDto binaryStream = getContentBinaryStream(attributes);

			if (binaryStream != null && binaryStream.getInputStream() != null) {
				// use the external content as the wiki markup
				wikiMarkup = Common.readFileToString(binaryStream.getInputStream(), "UTF-8");
			}

			// An existing page with the same name in the project is updated in place, taking its
			// id and version.
			WikiPageDto projectWikiPage = wikiPageManager.findByProjectAndName(wikiPage.getOwner(), wikiPage.getProject().getId(), wikiPage.getName());

			if (projectWikiPage == null) {
				wikiPageManager.create(wikiPage.getOwner(), wikiPage, wikiMarkup, null);
			} else {
				wikiPage.setId(projectWikiPage.getId());
				wikiPage.setVersion(projectWikiPage.getVersion());
				wikiPageManager.update(wikiPage.getOwner(), wikiPage, wikiMarkup, null);
			}
		} catch (Exception ex) {
			log.error("Unable to create wiki page", ex);

			if (isThrowException()) {
				throw ex;
			}
		}
	}

	protected void persistTracker(TrackerDto tracker, Attributes attributes) throws Exception {
		tracker.setProject(peekProjectFirstBelowTopmost());

		// Trackers are unique by name within their project; an existing one is reused instead of
		// created.
		TrackerDto existingTracker = trackerDao.findByNameAndProjectId(tracker.getName(), tracker.getProject().getId());

		if (existingTracker == null) {
			log.info("Creating tracker " + tracker);

			try {
				HttpServletRequest request = MockObjectFactory.createHttpServletRequest(tracker.getCreatedBy());
				String templateName = attributes.getValue("template");

				if (templateName != null) {
					// The template tracker must already exist in the same project.
					TrackerDto templateTracker = trackerDao.findByNameAndProjectId(templateName, tracker.getProject().getId());

					if (templateTracker == null) {
						throw new IllegalArgumentException("Couldn't find template tracker " + templateName);
					}

					request.setAttribute("templateTrackerId", templateTracker.getId());
				}

				trackerManager.create(tracker.getCreatedBy(), tracker, request);
			} catch (AccessRightsException ex) {
				log.error("Unable to create tracker", ex);

				if (isThrowException()) {
					throw ex;
				}
			}
		} else {
			log.info("Skipping existing tracker " + existingTracker);
			replaceOnStackTop(existingTracker);
		}
	}

	protected void persistTrackerItem(TrackerItemDto trackerItem) throws Exception {
		// The element directly above a tracker item must be a tracker, otherwise the cast fails.
		trackerItem.setTracker(peekTrackerBelowTopmost());

		log.info("Creating tracker item " + trackerItem);

		try {
			// FIXME: add some options to the ActionData to do different things
			trackerItemManager.create(trackerItem.getSubmitter(), trackerItem, new ActionData(MockObjectFactory.createHttpServletRequest()));
		} catch (AccessRightsException ex) {
			if (isThrowException()) {
				throw ex;
			} else {
				log.error("Unable to create tracker item", ex);
			}
		}
	}

	protected void persistTrackerItemAttachment(TrackerItemDto trackerItem, ArtifactDto attachment, Attributes attributes) throws Exception {
		log.info("Creating tracker item attachment " + attachment);

		try {
			BinaryStreamDto binaryStream = getContentBinaryStream(attributes);
			trackerItemManager.addAttachments(attachment.getOwner(), trackerItem.getId(), Collections.singletonList(new ArtifactPlusContent(attachment, binaryStream)), null, new ActionData(MockObjectFactory.createHttpServletRequest()));
		} catch (Exception ex) {
			if (isThrowException()) {
				throw ex;
			} else {
				log.error("Unable to create tracker item attachment", ex);
			}
		}
	}

	protected void replaceOnStackTop(Object obj) {
		digester.pop();
		digester.push(obj);
	}

	protected ProjectDto peekProjectFirstBelowTopmost() {
		// The search starts at index 1, skipping the object being processed, and walks toward the
		// root.
		for (int i = 1; i < digester.getCount(); i++) {
			Object obj = digester.peek(i);

			if (obj instanceof ProjectDto) {
				return (ProjectDto) obj;
			}
		}

		return null;
	}

	/**
	 * Gets an artifact below the top most element on the stack.
	 *
	 * @return the artifact, or <code>null</code> if it is not found
	 */
	protected ArtifactDto peekArtifactBelowTopmostOrNull() {
		Object obj = digester.peek(1);

		return (obj instanceof ArtifactDto) ? (ArtifactDto) obj : null;
	}

	/**
	 * Gets an artifact below the top most element on the stack.
	 *
	 * @return the artifact
	 */
	protected ArtifactDto peekArtifactBelowTopmost() {
		return (ArtifactDto) digester.peek(1);

	}

	/**
	 * Gets a tracker below the topmost element on the stack.
	 *
	 * @return the tracker
	 */
	protected TrackerDto peekTrackerBelowTopmost() {
		return (TrackerDto) digester.peek(1);
	}

	/**
	 * Gets a tracker item below the topmost element on the stack.
	 *
	 * @return the tracker item
	 */
	protected TrackerItemDto peekTrackerItemBelowTopmost() {
		return (TrackerItemDto) digester.peek(1);
	}

	/**
	 * Gets whether the attributes contain an artifact content to attach to the newly created one.
	 *
	 * @param attributes the XML attributes used for extracting the content
	 *
	 * @return <code>true</code> if the XML content contains a content to use as the artifact one,
	 * 	otherwise <code>false</code>
	 */
	protected static boolean hasContent(Attributes attributes) {
		return (StringUtils.isNotBlank(attributes.getValue("contentFile")) || StringUtils.isNotBlank(attributes.getValue("contentBytes")));
	}

	/**
	 * Gets a stream with the content referenced by the XML attributes, either from a file or
	 * from encoded binary bytes.
	 *
	 * @param attributes the XML attributes to get the content from
	 *
	 * @return the stream, or <code>null</code> if there is no content
	 *
	 * @throws IOException if an I/O error occurs
	 */
	protected static BinaryStreamDto getContentBinaryStream(Attributes attributes) throws IOException {
		String contentFile = attributes.getValue("contentFile");
		String contentBytes = attributes.getValue("contentBytes");

		// contentFile wins when both attributes are present.
		if (contentFile == null && contentBytes == null) {
			return null;
		}

		if (contentFile != null) {
			return BinaryStreamDtoHelper.createFromFile(new File(contentFile), false, null);

		} else {
			// Whitespace is removed so the encoded bytes may be wrapped across lines in the XML.
			contentBytes = StringUtils.deleteWhitespace(contentBytes);

			byte[] data = EnDecrypt.decryptIntoBytes(contentBytes);

			return BinaryStreamDtoHelper.createFromBytes(data);
		}
	}

	/**
	 * Gets whether to throw an exception in case of any internal errors.
	 *
	 * @return <code>true</code> to throw an exception if any errors occur, otherwise <code>false</code>
	 */
	public boolean isThrowException() {
		return throwException;
	}

	/**
	 * Sets whether to throw an exception in case of any internal errors.
	 *
	 * @param throwException <code>true</code> to throw an exception if any errors occur, otherwise <code>false</code>
	 */
	public void setThrowException(boolean throwException) {
		this.throwException = throwException;
	}
}
