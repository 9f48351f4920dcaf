/*
 * Acts as a Digester rule that copies an XML element's attributes onto the bean at the top of the
 * digester stack and then saves that bean through a manager or DAO, picking a handler by its
 * runtime type. Handlers take their context from objects deeper on the stack: the nearest project,
 * the parent artifact, or the enclosing tracker, tracker item or forum. When a user, project,
 * tracker or forum with the same name already exists, the stored object replaces the parsed one on
 * the stack, so nested elements attach to it. Artifacts, wiki pages, attachments and forum posts
 * get their content from a "contentFile" or "contentBytes" attribute. Some save failures are
 * logged and swallowed unless throwException is set.
 */
package com.oblavel.codebeamer.test.data;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ForumManager;
import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.EnDecrypt;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.utils.Common;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.digester.SetPropertiesRule;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.xml.sax.Attributes;

public class SetPropertiesAndPersistRule extends SetPropertiesRule {

	private static final Logger log = Logger.getLogger(SetPropertiesAndPersistRule.class);

	public SetPropertiesAndPersistRule() {
		super();
	}

	@Autowired
	private WikiPageManager wikiPageManager;

	@Autowired
	private UserDao userDao;

	@Autowired
	private ProjectDao projectDao;

	@Autowired
	private ProjectManager projectManager;

	@Autowired
	private GroupDao groupDao;

	@Autowired
	private RoleDao roleDao;

	@Autowired
	private GroupUserRoleDao groupUserRoleDao;

	@Autowired
	private ArtifactManager artifactManager;

	@Autowired
	private TrackerDao trackerDao;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private ForumDao forumDao;

	@Autowired
	private ForumManager forumManager;

	@Autowired
	private ForumPostDao forumPostDao;

	@Autowired
	private ForumPostManager forumPostManager;

	/**
	 * False by default, so a failure caught by a handler's catch block is logged and parsing goes
	 * on with the next element.
	 */
	private boolean throwException = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void begin(Attributes attributes) throws Exception {
		// Properties must be set first, because the handlers look records up by name, subject or
		// other attributes just copied onto the bean.
		super.begin(attributes);
		// The bean for the element being parsed is expected at stack top, pushed by an
		// object-create rule that runs before this one.
		Object obj = digester.peek();
		if (obj instanceof UserDto) {
			persistUser((UserDto) obj);
		} else if (obj instanceof ProjectDto) {
			persistProject((ProjectDto) obj, attributes);
		} else if (obj instanceof GroupUserRoleDto) {
			persistMember((GroupUserRoleDto) obj);
		} else if (obj instanceof ArtifactDto && !(obj instanceof WikiPageDto)) {
			// peek(1) is the bean of the enclosing element, so an artifact nested inside a tracker
			// item is saved as that item's attachment.
			Object parent = digester.peek(1);
			if (parent instanceof TrackerItemDto) {
				persistTrackerItemAttachment((TrackerItemDto) parent, (ArtifactDto) obj, attributes);
			} else {
				persistArtifact((ArtifactDto) obj, attributes);
			}
		} else if (obj instanceof WikiPageDto) {
			persistWikiPage((WikiPageDto) obj, attributes);
		} else if (obj instanceof TrackerDto) {
			persistTracker((TrackerDto) obj, attributes);
		} else if (obj instanceof TrackerItemDto) {
			persistTrackerItem((TrackerItemDto) obj);
		} else if (obj instanceof ForumDto) {
			persistForum((ForumDto) obj);
		} else if (obj instanceof ForumPostDto) {
			persistForumPost((ForumPostDto) obj, attributes);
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
			// Swapping in the stored user hands the persisted record, not the parsed copy, to the
			// rules that follow for this element and its children.
			replaceOnStackTop(existingUser);
		}
	}

	protected void persistProject(ProjectDto project, Attributes attributes) throws Exception {
		ProjectDto existingProject = projectDao.findByName(project.getName());
		if (existingProject == null) {
			log.info("Creating project " + project);
			try {
				// When a template is named, that project must already exist; otherwise the
				// IllegalArgumentException is not caught by the AccessRightsException handler and
				// stops parsing.
				String templateName = attributes.getValue("template");
				if (templateName == null) {
					// The manager calls take an ActionData, which is built here from a mock HTTP
					// request.
					projectManager.create(project.getCreatedBy(), project, new ActionData(MockObjectFactory.createHttpServletRequest()));
				} else {
					ProjectDto templateProject = projectDao.findByName(templateName);
					if (templateProject == null) {
						throw new IllegalArgumentException("Couldn't find template project " + templateName);
					}
					projectManager.create(project.getCreatedBy(), project, new ActionData(MockObjectFactory.createHttpServletRequest()),
							templateProject.getId(), null);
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

	protected void persistMember(GroupUserRoleDto groupUserRole) {
		// Membership goes to the group of the nearest enclosing project; with no project on the
		// stack the helper returns null and getId() throws a NullPointerException.
		GroupDto projectGroup = groupDao.findByTypeAndObjectId(new Integer(2), peekProjectFirstBelowTopmost().getId());
		groupUserRole.setGroup(projectGroup);
		// The parsed role carries only a name, and it is swapped for the stored role of that name
		// in this group.
		RoleDto role = roleDao.findByNameAndGroupId(groupUserRole.getRole().getName(), groupUserRole.getGroup().getId());
		groupUserRole.setRole(role);
		Set<UserDto> existingUsersInRole = groupUserRoleDao.findUsersByGroupAndRoles(groupUserRole.getGroup().getId(), PersistenceUtils.createSingleItemList(role), false);
		// Duplicates are skipped: the membership is created only if the set of users already in
		// this role does not contain the user, judged by UserDto equality.
		if (!existingUsersInRole.contains(groupUserRole.getUser())) {
			log.info("Creating project member " + groupUserRole);
			groupUserRoleDao.create(groupUserRole);
		} else {
			log.info("Skipping existing project member " + groupUserRole);
		}
	}

	protected void persistArtifact(ArtifactDto artifact, Attributes attributes) throws Exception {
		// The parent is null when the element below is not an artifact, so only artifacts nested
		// in artifacts get a parent.
		artifact.setProject(peekProjectFirstBelowTopmost());
		artifact.setParent(peekArtifactBelowTopmostOrNull());
		log.info("Creating artifact " + artifact);
		try {
			// No existence check is made here, and every run passes the artifact to update(); this
			// catch takes any Exception, not just access errors.
			artifactManager.update(artifact.getOwner(), artifact, getContentBinaryStream(attributes), null, false);
		} catch (Exception ex) {
			log.error("Unable to create artifact", ex);
			if (isThrowException()) {
				throw ex;
			}
		}
	}

	protected void persistWikiPage(WikiPageDto wikiPage, Attributes attributes) throws Exception {
		wikiPage.setTypeId(new Integer(6));
		wikiPage.setProject(peekProjectFirstBelowTopmost());
		wikiPage.setParent(peekArtifactBelowTopmostOrNull());
		log.info("Creating wiki page " + wikiPage);
		try {
			String wikiMarkup = null;
			BinaryStreamDto binaryStream = getContentBinaryStream(attributes);
			// The markup stays null when the element has neither content attribute.
			if (binaryStream != null && binaryStream.getInputStream() != null) {
				wikiMarkup = Common.readFileToString(binaryStream.getInputStream(), "UTF-8");
			}
			// Pages are matched by project and name, so a rerun updates the existing page instead
			// of creating a second one.
			WikiPageDto projectWikiPage = wikiPageManager.findByProjectAndName(wikiPage.getOwner(), wikiPage.getProject().getId(), wikiPage.getName());
			if (projectWikiPage == null) {
				wikiPageManager.create(wikiPage.getOwner(), wikiPage, wikiMarkup, null);
			} else {
				// Copying the stored id and version onto the parsed page points the update at the
				// existing record.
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
		// Tracker names are looked up within the enclosing project only, so equal names in
		// different projects do not clash.
		TrackerDto existingTracker = trackerDao.findByNameAndProjectId(tracker.getName(), tracker.getProject().getId());
		if (existingTracker == null) {
			log.info("Creating tracker " + tracker);
			try {
				String templateName = attributes.getValue("template");
				if (templateName == null) {
					trackerManager.create(tracker.getCreatedBy(), tracker, new ActionData(MockObjectFactory.createHttpServletRequest()));
				} else {
					// The template tracker is searched for in the same project as the new tracker.
					TrackerDto templateTracker = trackerDao.findByNameAndProjectId(templateName, tracker.getProject().getId());
					if (templateTracker == null) {
						throw new IllegalArgumentException("Couldn't find template tracker " + templateName);
					}
					trackerManager.create(tracker.getCreatedBy(), tracker, new ActionData(MockObjectFactory.createHttpServletRequest()), templateTracker.getId());
				}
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
		// The tracker item must sit directly inside a tracker element; any other bean below it
		// makes the cast throw a ClassCastException.
		trackerItem.setTracker(peekTrackerBelowTopmost());
		log.info("Creating tracker item " + trackerItem);
		try {
			trackerItemManager.create(trackerItem.getSubmitter(), trackerItem, new ActionData(MockObjectFactory.createHttpServletRequest()));
		} catch (AccessRightsException ex) {
			// Unlike the other handlers, this one logs the error only when it swallows the
			// exception.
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
			// The single attachment is paired with its content stream, which is null when neither
			// content attribute is present.
			trackerItemManager.addAttachments(attachment.getOwner(), trackerItem.getId(), Collections.singletonList(new ArtifactPlusContent(attachment, binaryStream)),
					null, new ActionData(MockObjectFactory.createHttpServletRequest()));
		} catch (Exception ex) {
			if (isThrowException()) {
				throw ex;
			} else {
				log.error("Unable to create tracker item attachment", ex);
			}
		}
	}

	protected void persistForum(ForumDto forum) throws Exception {
		forum.setProject(peekProjectFirstBelowTopmost());
		ForumDto existingForum = forumDao.findByNameAndProjectId(forum.getName(), forum.getProject().getId());
		if (existingForum == null) {
			log.info("Creating forum " + forum);
			try {
				forumManager.create(forum.getCreatedBy(), forum, new ActionData(MockObjectFactory.createHttpServletRequest()));
			} catch (AccessRightsException ex) {
				log.error("Unable to create forum", ex);
				if (isThrowException()) {
					throw ex;
				}
			}
		} else {
			log.info("Skipping existing forum " + existingForum);
			replaceOnStackTop(existingForum);
		}
	}

	protected void persistForumPost(ForumPostDto forumPost, Attributes attributes) throws Exception {
		forumPost.setForum(peekForumBelowTopmost());
		// A post whose subject matches an existing post in the same forum takes that post's thread
		// id, so it joins that thread; a new post is created either way.
		ForumPostDto existingForumPost = forumPostDao.findByForumIdAndSubject(forumPost.getForum().getId(), forumPost.getSubject());
		if (existingForumPost != null) {
			forumPost.setThreadId(existingForumPost.getThreadId());
		}
		log.info("Creating forum post " + forumPost);
		try {
			forumPostManager.create(forumPost.getSubmitter(), forumPost, new ActionData(MockObjectFactory.createHttpServletRequest()),
					getContentBinaryStream(attributes));
		} catch (AccessRightsException ex) {
			log.error("Unable to create forum post", ex);
			if (isThrowException()) {
				throw ex;
			}
		}
	}

	/**
	 * Popping then pushing keeps the stack depth unchanged, so later rules and child elements see
	 * the stored object at this position.
	 */
	protected void replaceOnStackTop(Object obj) {
		digester.pop();
		digester.push(obj);
	}

	protected ProjectDto peekProjectFirstBelowTopmost() {
		// Index 0 is the element's own bean, so the walk starts at 1 and goes down. For a stack of
		// project, tracker, tracker item with the item on top, peek(1) is the tracker and peek(2)
		// returns the project; null comes back if no project is found.
		for (int i = 1; i < digester.getCount(); i++) {
			Object obj = digester.peek(i);
			if (obj instanceof ProjectDto) {
				return (ProjectDto) obj;
			}
		}
		return null;
	}

	protected ArtifactDto peekArtifactBelowTopmostOrNull() {
		// Unlike the strict peek helpers below, this one returns null rather than failing when the
		// bean below is of another type.
		Object obj = digester.peek(1);
		return (obj instanceof ArtifactDto) ? (ArtifactDto) obj : null;
	}

	protected ArtifactDto peekArtifactBelowTopmost() {
		// Each strict helper casts the bean just below the top and throws a ClassCastException if
		// it has a different type.
		return (ArtifactDto) digester.peek(1);
	}

	protected TrackerDto peekTrackerBelowTopmost() {
		return (TrackerDto) digester.peek(1);
	}

	protected TrackerItemDto peekTrackerItemBelowTopmost() {
		return (TrackerItemDto) digester.peek(1);
	}

	protected ForumDto peekForumBelowTopmost() {
		return (ForumDto) digester.peek(1);
	}

	protected static boolean hasContent(Attributes attributes) {
		// True when either content attribute holds any non-whitespace text.
		return StringUtils.isNotBlank(attributes.getValue("contentFile")) || StringUtils.isNotBlank(attributes.getValue("contentBytes"));
	}

	protected static BinaryStreamDto getContentBinaryStream(Attributes attributes) throws IOException {
		String contentFile = attributes.getValue("contentFile");
		String contentBytes = attributes.getValue("contentBytes");
		// When both attributes are given, contentFile wins; when neither is given, the result is
		// null, which callers pass on as "no content".
		if (contentFile != null || contentBytes != null) {
			if (contentFile != null) {
				// A relative path resolves against the process working directory, as java.io.File
				// does.
				return BinaryStreamDtoHelper.createFromFile(new File(contentFile), false, null);
			} else {
				// strip whitespaces and new lines
				contentBytes = StringUtils.deleteWhitespace(contentBytes);
				// decrypt previously encrypted string
				byte[] data = EnDecrypt.decryptIntoBytes(contentBytes);
				return BinaryStreamDtoHelper.createFromBytes(data);
			}
		}
		return null;
	}

	public boolean isThrowException() {
		return throwException;
	}

	/**
	 * Set this before parsing so handled failures stop the parse instead of only being logged.
	 */
	public void setThrowException(boolean throwException) {
		this.throwException = throwException;
	}
}
