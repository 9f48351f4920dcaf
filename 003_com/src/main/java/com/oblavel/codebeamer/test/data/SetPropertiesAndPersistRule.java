package com.oblavel.codebeamer.test.data;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactCommentManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ForumManager;
import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemAttachmentManager;
import com.oblavel.codebeamer.manager.TrackerItemCommentManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.BinaryContentDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ForumDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ForumPostDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.GroupDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.GroupUserRoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.EnDecrypt;
import com.oblavel.codebeamer.test.MockObjectFactory;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.digester.SetPropertiesRule;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * A {@link SetPropertiesRule} extension which persists the created
 * DTO objects and updates the link to the parent object on the
 * stack.
 *
 */
public class SetPropertiesAndPersistRule extends SetPropertiesRule {

	private static final Logger log = Logger.getLogger(SetPropertiesAndPersistRule.class);

	private static final WikiPageManager wikiPageManager = WikiPageManager.getInstance();

	private static final UserDao userDao = UserDaoImpl.getInstance();

	private static final ProjectDao projectDao = ProjectDaoImpl.getInstance();

	private static final ProjectManager projectManager = ProjectManager.getInstance();

	private static final GroupDao groupDao = GroupDaoImpl.getInstance();

	private static final RoleDao roleDao = RoleDaoImpl.getInstance();

	private static final GroupUserRoleDao groupUserRoleDao = GroupUserRoleDaoImpl.getInstance();

	private static final ArtifactManager artifactManager = ArtifactManager.getInstance();

	private static final ArtifactCommentManager artifactCommentManager = ArtifactCommentManager.getInstance();

	private static final BinaryContentDao binaryContentDao = BinaryContentDaoImpl.getInstance();

    private static final TrackerDao trackerDao = TrackerDaoImpl.getInstance();

    private static final TrackerManager trackerManager = TrackerManager.getInstance();

    private static final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();

    private static final TrackerItemCommentManager trackerItemCommentManager = TrackerItemCommentManager.getInstance();

    private static final TrackerItemAttachmentManager trackerItemAttachmentManager = TrackerItemAttachmentManager.getInstance();

    private static final ForumDao forumDao = ForumDaoImpl.getInstance();

    private static final ForumManager forumManager = ForumManager.getInstance();

    private static final ForumPostDao forumPostDao = ForumPostDaoImpl.getInstance();

    private static final ForumPostManager forumPostManager = ForumPostManager.getInstance();

    private boolean throwException = false;

	@Override
	public void begin(Attributes attributes) throws Exception {
		super.begin(attributes);

		// super.begin has already set the element's attributes as properties on the new object at
		// the stack top, so each persist method sees a filled DTO and may swap it for a stored
		// one.
		Object obj = digester.peek();
		if (obj instanceof UserDto) {
			persistUser((UserDto) obj);
		} else if (obj instanceof ProjectDto) {
			persistProject((ProjectDto) obj, attributes);
		} else if (obj instanceof GroupUserRoleDto) {
			persistMember((GroupUserRoleDto) obj);
		} else if (obj instanceof ArtifactDto && !(obj instanceof WikiPageDto)) { // WikiPageDto is also an ArtifactDto
			persistArtifact((ArtifactDto)obj, attributes);
		} else if (obj instanceof ArtifactCommentDto) {
			persistArtifactComment((ArtifactCommentDto) obj, attributes);
		} else if (obj instanceof WikiPageDto) {
			persistWikiPage((WikiPageDto)obj, attributes);
        } else if (obj instanceof TrackerDto) {
            persistTracker((TrackerDto) obj, attributes);
        } else if (obj instanceof TrackerItemDto) {
            persistTrackerItem((TrackerItemDto) obj);
        } else if (obj instanceof TrackerItemCommentDto && !(obj instanceof TrackerItemAttachmentDto)) {
            persistTrackerItemComment((TrackerItemCommentDto) obj);
		} else if (obj instanceof TrackerItemAttachmentDto) {
            persistTrackerItemAttachment((TrackerItemAttachmentDto) obj, attributes);
        } else if (obj instanceof ForumDto) {
            persistForum((ForumDto) obj);
        } else if (obj instanceof ForumPostDto) {
            persistForumPost((ForumPostDto) obj, attributes);
        }


	}

	/**
	 * Persists the user, but only if user with same name does not exist yet.
	 *
	 * @param user
	 */
	protected void persistUser(UserDto user) {
		UserDto existingUser = userDao.findByName(user.getName());
		if (existingUser == null) {
			log.info("Creating user " + user);
			userDao.create(user);
		} else {
            if (StringUtils.isBlank(user.getEmail())) {
                user.setEmail(System.currentTimeMillis()+"@localhost.com");
                // This updates the parsed object, not existingUser, so it runs before that object
                // is swapped off the stack.
                userDao.update(user);
            }

			// The name lookup found a stored user, so the parsed object is dropped from the stack
			// in favour of it. Nested elements then link to the stored id, not to an unsaved
			// object.
			log.info("Skipping existing user " + existingUser);
			// replace user with the existing one on the stack, so subsequent elements can use the proper id
			replaceOnStackTop(existingUser);
		}
	}

	/**
	 * Persists the project, but only if project with the same name does not exist yet.
	 *
	 * @param project
	 */
	protected void persistProject(ProjectDto project, Attributes attributes) throws Exception {
		ProjectDto existingProject = projectDao.findByName(project.getName());
		if (existingProject == null) {
			log.info("Creating project " + project);
			try {
				String templateName = attributes.getValue("template");
				// Without a "template" attribute the project is created empty. With one, the named
				// project must already exist, or creation stops with IllegalArgumentException,
				// which the AccessRightsException handler does not catch.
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
			// replace project with the existing one on the stack, so subsequent elements can use the proper id
			replaceOnStackTop(existingProject);
		}
	}

	/**
	 * Persists the project user.
	 *
	 * Sadly, we can't check whether the userrole already exists for only a pair of userId, groupId, since we can have
	 * multiple pairs.
	 *
	 * @param groupUserRole
	 */
	protected void persistMember(GroupUserRoleDto groupUserRole) {
		// The project group is looked up by type 2 and the id of the nearest enclosing project.
		// This requires a ProjectDto somewhere below the member on the stack, or the getId call on
		// null fails.
		GroupDto projectGroup = groupDao.findByTypeAndObjectId(new Integer(2),
				peekProjectFirstBelowTopmost().getId());
		groupUserRole.setGroup(projectGroup);
		// The parsed role carries only a name. It is replaced by the stored role of that name
		// within the project group, so the membership links to a persisted role id.
		RoleDto role = roleDao.findByNameAndGroupId(groupUserRole.getRole().getName(), groupUserRole.getGroup().getId());
		groupUserRole.setRole(role);
		Set<UserDto> existingUsersInRole = groupUserRoleDao.findUsersByGroupAndRoles(groupUserRole.getGroup().getId(),
				PersistenceUtils.createSingleItemList(role), false);
		// The membership is skipped only when the user already holds this same role in the group.
		// The same user can still be added again under a different role.
		if (!existingUsersInRole.contains(groupUserRole.getUser())) {
			log.info("Creating project member " + groupUserRole);
			groupUserRoleDao
					.create(groupUserRole);
		} else {
			log.info("Skipping existing project member " + groupUserRole);
		}
	}

	/**
	 * Persists the artifact.
	 *
	 * @param artifact
	 */
	protected void persistArtifact(ArtifactDto artifact, Attributes attributes) throws Exception {
		// The parent is set only when the element directly below is an artifact, so nested
		// artifact elements form a folder or file tree. Otherwise the parent stays null.
		artifact.setProject(peekProjectFirstBelowTopmost());
		artifact.setParent(peekArtifactBelowTopmostOrNull());
		log.info("Creating artifact " + artifact);
		try {
		    ActionData actionData = null;
			// A file artifact must carry exactly one of contentFile or contentBytes. The
			// IllegalArgumentException this throws otherwise is caught by the broad handler below.
			if (artifact.isFile()) {
                String contentComment = attributes.getValue("contentComment");
                String contentCommentFormat = attributes.getValue("contentCommentFormat");
                BinaryStreamDto binaryStream = getContentBinaryStream(attributes);
                actionData = new ActionData(contentComment, contentCommentFormat, binaryStream.getInputStream(), MockObjectFactory.createHttpServletRequest());
			} else {
			    actionData = new ActionData(MockObjectFactory.createHttpServletRequest());
			}

            artifactManager.create(artifact.getOwner(), artifact, actionData);
		} catch (Exception ex) {
            log.error("Unable to create artifact", ex);
            if (isThrowException()) {
                throw ex;
            }
		}
	}

	/**
	 * Persists an artifact comment.
	 *
	 * @param artifactComment
	 * @param attributes
	 */
	 protected void persistArtifactComment(ArtifactCommentDto artifactComment, Attributes attributes) throws Exception {
		artifactComment.setArtifact(peekArtifactBelowTopmost());
		log.info("Creating artifact comment " + artifactComment);
	    ActionData actionData = new ActionData(MockObjectFactory.createHttpServletRequest());
	    artifactCommentManager.create(artifactComment.getSubmitter(), artifactComment, actionData);
	    // The comment is created first and its blob is saved afterwards. The content attributes
	    // are optional here, and hasContent guards against the exception getContentBinaryStream
	    // would throw.
	    if (hasContent(attributes)) {
    		BinaryStreamDto binaryStream = getContentBinaryStream(attributes);
    		binaryContentDao.saveArtifactCommentBlob(artifactComment, binaryStream);
	    }
	}

	/**
	 * Persists the wiki page, or updates it if a page with the same name already exists in the project.
	 *
	 * @param wikiPage
	 */
	protected void persistWikiPage(WikiPageDto wikiPage, Attributes attributes) throws Exception {
		// The type id is forced to 6 before saving, whatever the XML set.
		wikiPage.setTypeId(new Integer(6));
		wikiPage.setProject(peekProjectFirstBelowTopmost());
		wikiPage.setParent(peekArtifactBelowTopmostOrNull());
		log.info("Creating wiki page " + wikiPage);
		try {
		    String contentComment = attributes.getValue("contentComment");
	        String contentCommentFormat = attributes.getValue("contentCommentFormat");
		    // Wiki pages always need exactly one content attribute. Without one, the page is
		    // neither created nor updated, and the failure is only logged unless throwException is
		    // set.
		    BinaryStreamDto binaryStream = getContentBinaryStream(attributes);
	        ActionData actionData = new ActionData(contentComment, contentCommentFormat, binaryStream.getInputStream(), MockObjectFactory.createHttpServletRequest());

			WikiPageDto projectWikiPage = wikiPageManager
						.findByProjectAndName(wikiPage.getOwner(), wikiPage.getProject().getId(), wikiPage.getName());
			// The lookup is by owner, project and name. A page that already matches gets the
			// parsed content written over it under the stored id, so loading the same data again
			// does not duplicate pages.
			if (projectWikiPage == null) {
			    wikiPageManager.create(wikiPage.getOwner(), wikiPage, actionData);
			} else {
			    wikiPage.setId(projectWikiPage.getId());
			    wikiPageManager.update(wikiPage.getOwner(), wikiPage, actionData);
			}
		} catch (Exception ex) {
            log.error("Unable to create wiki page", ex);
            if (isThrowException()) {
                throw ex;
            }
		}
	}

	 /**
	 * Persists the tracker, but only if this name is unique in the project
	 *
	 * @param tracker
	 */
    protected void persistTracker(TrackerDto tracker, Attributes attributes) throws Exception {
        tracker.setProject(peekProjectFirstBelowTopmost());
        TrackerDto existingTracker = trackerDao.findByNameAndProjectId(tracker.getName(), tracker.getProject().getId());
        if (existingTracker == null) {
            log.info("Creating tracker " + tracker);
            try {
                String templateName = attributes.getValue("template");
                if (templateName == null) {
                    trackerManager.create(tracker.getCreatedBy(), tracker, new ActionData(MockObjectFactory.createHttpServletRequest()));
                } else {
                    // The template tracker is looked up only within the same project, so it must
                    // appear earlier in the data than the tracker that uses it.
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
            // replace tracker with the existing one on the stack, so subsequent elements can use the proper id
            replaceOnStackTop(existingTracker);
        }
    }

    /**
     * Persists the tracker item
     *
     * @param trackerItem
     */
    protected void persistTrackerItem(TrackerItemDto trackerItem) throws Exception {
        trackerItem.setTracker(peekTrackerBelowTopmost());
        log.info("Creating tracker item " + trackerItem);
        try {
           trackerItemManager.create(trackerItem.getSubmitter(), trackerItem, new ActionData(MockObjectFactory.createHttpServletRequest()));
        } catch (AccessRightsException ex) {
            // This throws before logging, so with throwException set the error is not logged here.
            // The comment handler logs first.
            if (isThrowException()) {
                throw ex;
            }
            log.error("Unable to create tracker item", ex);
        }
    }

    /**
     * Persists an tracker item comment.
     *
     * @param trackerItemComment
     */
    protected void persistTrackerItemComment(TrackerItemCommentDto trackerItemComment) throws Exception {
        trackerItemComment.setTrackerItem(peekTrackerItemBelowTopmost());
        log.info("Creating tracker item comment " + trackerItemComment);
        try {
            trackerItemCommentManager.create(trackerItemComment.getSubmitter(), trackerItemComment, new ActionData(
                    MockObjectFactory.createHttpServletRequest()));
        } catch (AccessRightsException ex) {
            log.error("Unable to create tracker item comment", ex);
            if (isThrowException()) {
                throw ex;
            }
        }
    }

    /**
     * Persists an tracker item attachment.
     *
     * @param trackerItemAttachment
     */
    protected void persistTrackerItemAttachment(TrackerItemAttachmentDto trackerItemAttachment, Attributes attributes) throws Exception {
        trackerItemAttachment.setTrackerItem(peekTrackerItemBelowTopmost());
        // The content is read before the try block, so missing or doubled content attributes
        // always propagate as IllegalArgumentException, even when throwException is false.
        BinaryStreamDto binaryStream = getContentBinaryStream(attributes);
        log.info("Creating tracker item attachment " + trackerItemAttachment);
        try {
            trackerItemAttachmentManager.create(trackerItemAttachment.getSubmitter(), trackerItemAttachment, new ActionData(MockObjectFactory
                    .createHttpServletRequest()), binaryStream);
        } catch (AccessRightsException ex) {
            if (isThrowException()) {
                throw ex;
            }
            log.error("Unable to create tracker item attachment", ex);
        }
    }

    /**
     * Persists the forum, but only if this name is unique in the project
     *
     * @param forum
     */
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
             // replace forum with the existing one on the stack, so subsequent elements can use the proper id
             replaceOnStackTop(existingForum);
         }
    }

    /**
     * Persists the forum post and its content, if any.
     *
     * @param forumPost
     */
    protected void persistForumPost(ForumPostDto forumPost, Attributes attributes) throws Exception {
        forumPost.setForum(peekForumBelowTopmost());

        //reply for an existing post?

        ForumPostDto existingForumPost = forumPostDao.findByForumIdAndSubject(forumPost.getForum().getId(), forumPost.getSubject());
        // A post whose subject matches an existing post in the forum joins that post's thread as a
        // reply. Otherwise it starts a new thread.
        if (existingForumPost != null) {
            forumPost.setThreadId(existingForumPost.getThreadId());
        }

        log.info("Creating forum post " + forumPost);
        try {
            forumPostManager.create(forumPost.getSubmitter(), forumPost, new ActionData(MockObjectFactory.createHttpServletRequest()));
            try {
                // A post may have no content. The IllegalArgumentException for missing or doubled
                // content attributes is swallowed, so in both cases the post is kept without a
                // blob.
                BinaryStreamDto binaryStream = getContentBinaryStream(attributes);
                log.info("Creating forum post (id: "+forumPost.getId()+") attachment length: "+binaryStream.getLength());
                // The blob is keyed by forumPost.getId(), so it relies on create having assigned
                // the id to this object.
                binaryContentDao.saveForumPostBlob(forumPost.getId(), binaryStream);
            } catch (IllegalArgumentException ex) {
                //we just ignore it,
                //just no attachment associated with the post
            }

        } catch (AccessRightsException ex) {
           log.error("Unable to create forum post", ex);
           if (isThrowException()) {
               throw ex;
           }
        }
   }


	/**
	 * Replaces the top of the stack with the specified object.
	 *
	 * @param obj
	 */
	protected void replaceOnStackTop(Object obj) {
		// The top object is popped and the replacement pushed, so the stack depth does not change.
		// The matching end() then pops the replacement.
		digester.pop();
		digester.push(obj);
	}

	/**
	 * Returns the project orbject first found below (i.e. in the ancestor hierarchy) the topmost element on the stack.
	 *
	 * @return ProjectDto object or null if not found
	 */
	protected ProjectDto peekProjectFirstBelowTopmost() {
		// The search starts at index 1, skipping the element being handled, and walks down to the
		// stack bottom. The nearest enclosing project wins, at any depth.
		for (int i = 1; i < digester.getCount(); ++i) {
			Object obj = digester.peek(i);
			if (obj instanceof ProjectDto) {
				return (ProjectDto)obj;
			}
		}
		return null;
	}

	/**
	 * Returns the object directly below the topmost object if it is an {@link ArtifactDto}.
	 *
	 * @return ArtifactDto object or null if the object directly below is not an ArtifactDto
	 */
	protected ArtifactDto peekArtifactBelowTopmostOrNull() {
		// Only the element directly below is checked. A project or other element in between yields
		// null, meaning a top-level artifact.
		Object obj = digester.peek(1);
		return obj instanceof ArtifactDto ? (ArtifactDto) obj : null;
	}

    /**
     * Returns the object directly below the topmost object.
     *
     * @return ArtifactDto object
     */
	protected ArtifactDto peekArtifactBelowTopmost() {
		// The cast fails with ClassCastException unless the comment element is nested directly
		// inside an artifact element. The tracker, tracker item and forum variants below rely on
		// the same nesting rule.
		return (ArtifactDto)digester.peek(1);
	}

    /**
     * Returns the object directly below the topmost object.
     *
     * @return TrackerDto object
     */
    protected TrackerDto peekTrackerBelowTopmost() {
        return (TrackerDto)digester.peek(1);
    }

    /**
     * Returns the object directly below the topmost object.
     *
     * @return TrackerItemDto object
     */
    protected TrackerItemDto peekTrackerItemBelowTopmost() {
        return (TrackerItemDto)digester.peek(1);
    }

    /**
     * Returns the object directly below the topmost object.
     *
     * @return ForumDto object
     */
    protected ForumDto peekForumBelowTopmost() {
        return (ForumDto)digester.peek(1);
    }

	/**
	 * Returns true if either of "contentFile" or "contentBytes" attributes exists and are not blank.
	 *
	 * @param attributes
	 * @return true if content exists
	 */
	protected static boolean hasContent( Attributes attributes) {
		// Blank counts as absent here. getContentBinaryStream treats any non-null value as
		// present, so an empty attribute passes there and fails here.
		return StringUtils.isNotBlank(attributes.getValue("contentFile")) || StringUtils.isNotBlank(attributes.getValue("contentBytes"));
	}

	/**
	 * Get the content as a BinaryStreamDto
	 *
	 * @param attributes
	 * @return the content stream
	 * @throws IOException
	 */
	protected static BinaryStreamDto getContentBinaryStream(Attributes attributes) throws IOException {
		String contentFile = attributes.getValue("contentFile");
		String contentBytes = attributes.getValue("contentBytes");

		// Exactly one content attribute is required. Both absent or both present are rejected
		// alike.
		if ((contentFile == null && contentBytes == null) || (contentFile != null && contentBytes != null)) {
			throw new IllegalArgumentException("One of " + "contentFile or contentBytes attributes must be defined");
		}

		if (contentFile != null) {
			return BinaryStreamDtoHelper.createFromFile(new File(contentFile), false, null);
		}

		// decode the inline content bytes
		contentBytes = StringUtils.deleteWhitespace(contentBytes);
		byte[] data;
        data = EnDecrypt.decryptIntoBytes(contentBytes);
		return BinaryStreamDtoHelper.createFromBytes(data);
	}

    public boolean isThrowException() {
        return throwException;
    }

    public void setThrowException(boolean throwException) {
        this.throwException = throwException;
    }
}
