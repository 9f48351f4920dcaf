/*
 * Base class for persistence tests that holds DAOs, managers and support services, each stored in
 * a protected field through its setter so subclasses can call them directly. A test registers
 * every object it creates in the shared garbage set, either itself or through the inner builder.
 * Tear-down then deletes each entry with the DAO that matches its runtime type. Each test runs
 * with a fresh SessionCache installed before the parent set-up, and the cache is cleared again
 * before the garbage is deleted. The first non-null DataAccessSupport passed to its setter also
 * registers a JVM shutdown hook that shuts it down, once per JVM.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactApprovalManager;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.BuildManager;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.EntityMetadataManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ForumPostManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemCommentManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerItemNotificationManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.WikiPageManager;
import com.oblavel.codebeamer.manager.WorkingSetManager;
import com.oblavel.codebeamer.manager.support.Crypter;
import com.oblavel.codebeamer.manager.support.EntityMetadataRegistry;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactCommentDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.BuildDao;
import com.oblavel.codebeamer.persistence.dao.BuildLogDao;
import com.oblavel.codebeamer.persistence.dao.ChartDao;
import com.oblavel.codebeamer.persistence.dao.ChatMessageDao;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.EntityMetadataDao;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dao.GroupDao;
import com.oblavel.codebeamer.persistence.dao.GroupRolePermissionDao;
import com.oblavel.codebeamer.persistence.dao.GroupUserRoleDao;
import com.oblavel.codebeamer.persistence.dao.InboxDao;
import com.oblavel.codebeamer.persistence.dao.LinkedRoleDao;
import com.oblavel.codebeamer.persistence.dao.MiscellaneousDao;
import com.oblavel.codebeamer.persistence.dao.NavigationHistoryDao;
import com.oblavel.codebeamer.persistence.dao.ObjectRatingDao;
import com.oblavel.codebeamer.persistence.dao.PermissionDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectPreferencesDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.ScmChangeSetDao;
import com.oblavel.codebeamer.persistence.dao.SourceDirectoryDao;
import com.oblavel.codebeamer.persistence.dao.SourceFileDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemAttachmentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemCommentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.UserKeyDao;
import com.oblavel.codebeamer.persistence.dao.UserSessionDao;
import com.oblavel.codebeamer.persistence.dao.WikiPageCommentDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.WorkingSetDao;
import com.oblavel.codebeamer.persistence.dao.WorkingSetItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.CalendarDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.InboxDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.NavigationHistoryDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.docs.DocumentManager;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.apache.log4j.Logger;

/**
 * This abstract class provides the Dao and manager services for tests which use Daos.
 * It uses the following mechanisms:
 * - Puts newly created objects to garbage objects. The object will be deleted automatically from the garbage after the tests.
 * - Holds direct references of Dao implementations.
 */
public abstract class AbstractPersistenceTests extends AbstractCodeBeamerTests {
	
	/**
	 * Used only to log, at debug level, exceptions that garbage deletion swallows.
	 */
	private static final Logger logger = Logger.getLogger(AbstractPersistenceTests.class);
	
	/**
	 * The DAO fields are filled only through the setters below. Several of them are used by
	 * deleteGarbage(Object), so a missing DAO for a type in the garbage set throws
	 * NullPointerException during tear-down; that exception is logged and the entry is counted as
	 * deleted.
	 */
	protected ArtifactApprovalDao artifactApprovalDao;
	protected ArtifactCommentDao artifactCommentDao;
	protected ArtifactDao artifactDao;
	protected AssociationDao associationDao;
	protected BinaryContentDao binaryContentDao;
	protected BuildDao buildDao;
	protected BuildLogDao buildLogDao;
	/**
	 * Typed as the concrete CalendarDaoImpl rather than an interface, so its setter accepts only
	 * that implementation or a subclass of it.
	 */
	protected CalendarDaoImpl calendarDao;
	protected ChartDao chartDao;
	protected ChatMessageDao chatMessageDao;
	protected EntityLabelDao entityLabelDao;
	protected EntityMetadataDao entityMetadataDao;
	protected EntityReferenceDao entityReferenceDao;
	protected ForumDao forumDao;
	protected ForumPostDao forumPostDao;
	protected GroupDao groupDao;
	protected GroupRolePermissionDao groupRolePermissionDao;
	protected GroupUserRoleDao groupUserRoleDao;
	protected InboxDao inboxDao;
	protected LinkedRoleDao linkedRoleDao;
	protected MiscellaneousDao miscellaneousDao;
	protected NavigationHistoryDao navigationHistoryDao;
	protected ObjectRatingDao objectRatingDao;
	protected PermissionDao permissionDao;
	protected ProjectDao projectDao;
	protected ProjectPreferencesDao projectPreferencesDao;
	protected RoleDao roleDao;
	protected ScmChangeSetDao scmChangeSetDao;
	protected SourceDirectoryDao sourceDirectoryDao;
	protected SourceFileDao sourceFileDao;

	protected TrackerDao trackerDao;
	protected TrackerItemDao trackerItemDao;
	protected TrackerItemAttachmentDao trackerItemAttachmentDao;
	protected TrackerItemCommentDao trackerItemCommentDao;
	protected TrackerItemEscalationDao trackerItemEscalationDao;
	protected TrackerItemHistoryDao trackerItemHistoryDao;
	protected TrackerLayoutDao trackerLayoutDao;
	protected TrackerViewDao trackerViewDao;

	protected UserDao userDao;
	protected UserKeyDao userKeyDao;
	protected UserSessionDao userSessionDao;
	protected WikiPageCommentDao wikiPageCommentDao;
	protected WorkflowTransitionDao workflowTransitionDao;
	protected WorkingSetDao workingSetDao;
	protected WorkingSetItemDao workingSetItemDao;
	
	/**
	 * Manager fields are set the same way; projectManager is the one the inner builder needs, for
	 * creating projects and adding members.
	 */
	protected ArtifactManager artifactManager;
	protected ArtifactApprovalManager artifactApprovalManager;	
	protected BuildManager buildManager;
	protected DocumentManager documentManager;
	protected EntityLabelManager entityLabelManager;
	protected EntityMetadataManager entityMetadataManager;
	protected ForumPostManager forumPostManager;
	protected ProjectManager projectManager;		
	protected SubscriptionManager subscriptionManager;	
	protected TrackerItemManager trackerItemManager;
	protected TrackerItemNotificationManager trackerItemNotificationManager;
	protected TrackerManager trackerManager;
	protected TrackerItemCommentManager trackerItemCommentManager;	
	protected TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator;	
	protected UserManager userManager;	
	protected WikiPageManager wikiPageManager;
	protected WorkingSetManager workingSetManager;
	protected EntityReferenceManager entityReferenceManager;

	/**
	 * Support services kept for subclasses; dataAccessSupport is also what the shutdown hook shuts
	 * down when the JVM exits.
	 */
	protected EntityMetadataRegistry entityMetadataRegistry;
	protected EntityReferenceResolver entityReferenceResolver;
	protected DataAccessSupport dataAccessSupport;

	protected Crypter crypter;
	protected TransactionSupport transactionSupport;
	
	/**
	 * Each setter only stores its argument, with no null check. A field that is never set stays
	 * null until a test or the deletion code touches it.
	 */
	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setTrackerItemNotificationManager(TrackerItemNotificationManager trackerItemNotificationManager) {
		this.trackerItemNotificationManager = trackerItemNotificationManager;
	}
	
	public void setTrackerItemCommentManager(TrackerItemCommentManager trackerItemCommentManager) {
		this.trackerItemCommentManager = trackerItemCommentManager;
	}
	
	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	public void setWikiPageManager(WikiPageManager wikiPageManager) {
		this.wikiPageManager = wikiPageManager;
	}
	
	public void setWorkingSetManager(WorkingSetManager workingSetManager) {
		this.workingSetManager = workingSetManager;
	}
	
	public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
		this.entityReferenceManager = entityReferenceManager;
	}

	/**
	 * @return the sourceFileDao
	 */
	public SourceFileDao getSourceFileDao() {
		// The only getter in the class; every other collaborator is reachable only through its
		// protected field.
		return sourceFileDao;
	}

	/**
	 * @param sourceFileDao the sourceFileDao to set
	 */
	public void setSourceFileDao(SourceFileDao sourceFileDao) {
		this.sourceFileDao = sourceFileDao;
	}

	public void setArtifactApprovalDao(ArtifactApprovalDao artifactApprovalDao) {
		this.artifactApprovalDao = artifactApprovalDao;
	}

	public void setArtifactCommentDao(ArtifactCommentDao artifactCommentDao) {
		this.artifactCommentDao = artifactCommentDao;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}
	
	public void setAssociationDao(AssociationDao associationDao) {
		this.associationDao = associationDao;
	}

	public void setBinaryContentDao(BinaryContentDao binaryContentDao) {
		this.binaryContentDao = binaryContentDao;
	}

	public void setBuildDao(BuildDao buildDao) {
		this.buildDao = buildDao;
	}

	public void setBuildLogDao(BuildLogDao buildLogDao) {
		this.buildLogDao = buildLogDao;
	}

	public void setCalendarDao(CalendarDaoImpl calendarDao) {
		this.calendarDao = calendarDao;
	}

	public void setChartDao(ChartDao chartDao) {
		this.chartDao = chartDao;
	}

	public void setChatMessageDao(ChatMessageDao chatMessageDao) {
		this.chatMessageDao = chatMessageDao;
	}

	public void setEntityLabelDao(EntityLabelDao entityLabelDao) {
		this.entityLabelDao = entityLabelDao;
	}

	public void setEntityMetadataDao(EntityMetadataDao entityMetadataDao) {
		this.entityMetadataDao = entityMetadataDao;
	}

	public void setEntityReferenceDao(EntityReferenceDao entityReferenceDao) {
		this.entityReferenceDao = entityReferenceDao;
	}

	public void setForumDao(ForumDao forumDao) {
		this.forumDao = forumDao;
	}

	public void setForumPostDao(ForumPostDao forumPostDao) {
		this.forumPostDao = forumPostDao;
	}

	public void setGroupDao(GroupDao groupDao) {
		this.groupDao = groupDao;
	}

	public void setGroupRolePermissionDao(GroupRolePermissionDao groupRolePermissionDao) {
		this.groupRolePermissionDao = groupRolePermissionDao;
	}

	public void setGroupUserRoleDao(GroupUserRoleDao groupUserRoleDao) {
		this.groupUserRoleDao = groupUserRoleDao;
	}

	public void setInboxDao(InboxDao inboxDao) {
		this.inboxDao = inboxDao;
	}

	public void setLinkedRoleDao(LinkedRoleDao linkedRoleDao) {
		this.linkedRoleDao = linkedRoleDao;
	}

	public void setMiscellaneousDao(MiscellaneousDao miscellaneousDao) {
		this.miscellaneousDao = miscellaneousDao;
	}

	public void setNavigationHistoryDao(NavigationHistoryDao navigationHistoryDao) {
		this.navigationHistoryDao = navigationHistoryDao;
	}

	public void setPermissionDao(PermissionDao permissionDao) {
		this.permissionDao = permissionDao;
	}

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	public void setProjectPreferencesDao(ProjectPreferencesDao projectPreferencesDao) {
		this.projectPreferencesDao = projectPreferencesDao;
	}

	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	public void setScmChangeSetDao(ScmChangeSetDao scmChangeSetDao) {
		this.scmChangeSetDao = scmChangeSetDao;
	}

	public void setSourceDirectoryDao(SourceDirectoryDao sourceDirectoryDao) {
		this.sourceDirectoryDao = sourceDirectoryDao;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public void setTrackerItemAttachmentDao(TrackerItemAttachmentDao trackerItemAttachmentDao) {
		this.trackerItemAttachmentDao = trackerItemAttachmentDao;
	}
	
	public void setTrackerItemEscalationDao(TrackerItemEscalationDao trackerItemEscalationDao) {
		this.trackerItemEscalationDao = trackerItemEscalationDao;
	}

	public void setTrackerItemCommentDao(TrackerItemCommentDao trackerItemCommentDao) {
		this.trackerItemCommentDao = trackerItemCommentDao;
	}

	public void setTrackerItemHistoryDao(TrackerItemHistoryDao trackerItemHistoryDao) {
		this.trackerItemHistoryDao = trackerItemHistoryDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
		this.trackerViewDao = trackerViewDao;
	}
	
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	public void setUserKeyDao(UserKeyDao userKeyDao) {
		this.userKeyDao = userKeyDao;
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setUserSessionDao(UserSessionDao userSessionDao) {
		this.userSessionDao = userSessionDao;
	}

	public void setWikiPageCommentDao(WikiPageCommentDao wikiPageCommentDao) {
		this.wikiPageCommentDao = wikiPageCommentDao;
	}

	public void setWorkflowTransitionDao(WorkflowTransitionDao workflowTransitionDao) {
		this.workflowTransitionDao = workflowTransitionDao;
	}

	public void setWorkingSetDao(WorkingSetDao workingSetDao) {
		this.workingSetDao = workingSetDao;
	}

	public void setWorkingSetItemDao(WorkingSetItemDao workingSetItemDao) {
		this.workingSetItemDao = workingSetItemDao;
	}

	public void setObjectRatingDao(ObjectRatingDao objectRatingDao) {
		this.objectRatingDao = objectRatingDao;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setArtifactApprovalManager(ArtifactApprovalManager artifactApprovalManager) {
		this.artifactApprovalManager = artifactApprovalManager;
	}
	public void setDocumentManager(DocumentManager documentManager) {
		this.documentManager = documentManager;
	}

	public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
		this.entityLabelManager = entityLabelManager;
	}

	public void setEntityMetadataManager(EntityMetadataManager entityMetadataManager) {
		this.entityMetadataManager = entityMetadataManager;
	}

	public void setForumPostManager(ForumPostManager forumPostManager) {
		this.forumPostManager = forumPostManager;
	}

	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public void setSubscriptionManager(SubscriptionManager subscriptionManager) {
		this.subscriptionManager = subscriptionManager;
	}

	public void setCrypter(Crypter crypter) {
		this.crypter = crypter;
	}

	public void setTransactionSupport(TransactionSupport transactionSupport) {
		this.transactionSupport = transactionSupport;
	}

	public void setBuildManager(BuildManager buildManager) {
		this.buildManager = buildManager;
	}

	public void setEntityMetadataRegistry(EntityMetadataRegistry entityMetadataRegistry) {
		this.entityMetadataRegistry = entityMetadataRegistry;
	}

	public void setEntityReferenceResolver(EntityReferenceResolver entityReferenceResolver) {
		this.entityReferenceResolver = entityReferenceResolver;
	}

	/** Shuts down the data access support when the JVM exits. */
	protected static Thread shutdownHook = null;
	
	/**
	 * Sets the data access support and registers the shutdown hook once.
	 * @param dataAccess
	 */
	public void setDataAccessSupport(DataAccessSupport dataAccess) {
		// The field is assigned on every call, including with null, but the hook is registered at
		// most once because shutdownHook is static and shared by all test instances in the JVM.
		this.dataAccessSupport = dataAccess;
		if (shutdownHook == null && dataAccessSupport != null) {
			// The anonymous Thread is an inner class, so at JVM exit it reads dataAccessSupport
			// from the instance that registered it. It does not read from later test instances
			// that were given another support object.
			shutdownHook = new Thread() {
				@Override
				public void run() {
					// Passes true to shutdown; its meaning is defined by DataAccessSupport, which
					// is not part of this class.
					dataAccessSupport.shutdown(true);
				}
			};
			// Registration happens only when the support is non-null, so calling this setter with
			// null first leaves the hook unset until a later non-null call.
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		}
	}
	
	public void setTrackerItemPropertyLabelIdTranslator(TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator) {
		this.trackerItemPropertyLabelIdTranslator = trackerItemPropertyLabelIdTranslator;
	}

	/**
	 * A HashSet, so an object added twice, or two objects that are equal by equals/hashCode, are
	 * deleted once. Iteration order is unspecified, so deletion does not follow insertion order.
	 */
	protected Set garbage = new HashSet();
	
	@Override
	protected void onSetUp() throws Exception {
		// Installed before super.onSetUp() so that any set-up work done by the parent already runs
		// against this test's own cache instance.
		SessionCache.setInstance(new SessionCache());
		super.onSetUp();
	}
	
	@Override
	protected void onTearDown() throws Exception {
		// The cache is cleared before deleteGarbage() runs, so every deletion in tear-down runs
		// with the static instance set to null.
		SessionCache.setInstance(null);
		
		// Garbage is deleted before the parent tear-down, while the DAOs and managers set on this
		// instance are still in their fields.
		deleteGarbage();
		super.onTearDown();
	}
	
	/**
	 * Deletes the objects put into the garbage.
	 */
	protected void deleteGarbage() {
		// Empties the instance's garbage set, because each element is removed from the set as it
		// is processed.
		deleteGarbage(garbage);
	}
	/**
	 * Deletes the given collection.
	 */
	protected void deleteGarbage(Collection collection) {
		// A null collection, for example one returned by an IGarbageContainer, is silently
		// ignored.
		if (collection == null) {
			return;
		}

		for (Iterator iGarbage = collection.iterator(); iGarbage.hasNext();) {
			Object obj = iGarbage.next();
			// The element is removed before deletion is attempted, so each entry is tried at most
			// once even when its deletion throws. The collection must therefore support
			// Iterator.remove.
			iGarbage.remove();
			// Null entries are dropped without any attempt to delete them.
			if (obj == null) {
				continue;
			}
			
			boolean deleted = false;
			// Any Throwable, including assertion errors and NullPointerException from an unset
			// DAO, is logged and treated as a successful deletion. One failing entry therefore
			// does not stop the rest of the cleanup.
			try {
				deleted = deleteGarbage(obj);
			} catch (Throwable th) {
				logger.debug("Ignoring exception on deletion of " + obj + ", " + th.getMessage());
				deleted = true;
			}
			// Only an unrecognised type, where deleteGarbage(Object) returns false, aborts the
			// loop. The entries not yet visited stay in the collection and the exception
			// propagates out of tear-down.
			if (!deleted) {
				throw new UnsupportedOperationException(
						"Could not delete garbage object of the class: " 
						+ obj.getClass() + ", please improve deleteGarbage() method!"
				);
			}
		}
	}

	/**
	 * Chooses a deletion by the first instanceof test that matches, returning true when a branch
	 * ran and false when no type matched. A subclass of a listed DTO is handled by whichever of
	 * its supertypes appears first. To support a new garbage type, add a branch before the final
	 * else.
	 */
	protected boolean deleteGarbage(Object obj) {
		if (obj instanceof TrackerItemDto) {
			// Most branches delete by the DTO's id, so the object only needs a populated id, not
			// its other fields.
			trackerItemDao.delete(((TrackerItemDto)obj).getId());
		} else
		if (obj instanceof TrackerItemCommentDto) {
			// The comment, attachment and artifact-comment DAOs take an extra first argument,
			// which is passed as null here, and then the id.
			trackerItemCommentDao.delete(null, ((TrackerItemCommentDto)obj).getId());
		} else
		if (obj instanceof TrackerItemAttachmentDto) {
			trackerItemAttachmentDao.delete(null, ((TrackerItemAttachmentDto)obj).getId());
		} else
		if (obj instanceof TrackerDto) {
			trackerDao.delete(((TrackerDto)obj).getId());
		} else 
		if (obj instanceof UserDto) {
			// User, object rating and association type deletions pass the whole DTO rather than
			// its id.
			userDao.delete((UserDto)obj);
		} else 
		if (obj instanceof WorkingSetDto) {
			workingSetDao.delete(((WorkingSetDto)obj).getId());
		} else 
		if (obj instanceof ObjectRatingDto) {
			objectRatingDao.deleteRating((ObjectRatingDto)obj);
		} else 
		if (obj instanceof ProjectDto) {
			projectDao.delete(((ProjectDto)obj).getId());
		} else 
		if (obj instanceof ForumDto) {
			forumDao.delete(((ForumDto)obj).getId());
		} else
		if (obj instanceof ForumPostDto) {
			forumPostDao.delete(((ForumPostDto)obj).getId());
		} else
		if (obj instanceof WikiPageDto) {
			// WikiPageDto is tested before ArtifactDto, and both branches delete by id through
			// artifactDao.
			artifactDao.delete(((WikiPageDto)obj).getId());
		} else
		if (obj instanceof ArtifactDto) {
			artifactDao.delete(((ArtifactDto)obj).getId());
		} else
		if (obj instanceof ArtifactCommentDto) {
			artifactCommentDao.delete(null, ((ArtifactCommentDto)obj).getId());
		} else
		if (obj instanceof ArtifactApprovalWorkflowDto) {
			artifactApprovalDao.deleteArtifactApprovalWorkflow(((ArtifactApprovalWorkflowDto)obj).getId());
		} else
		if (obj instanceof ArtifactApprovalStepDto) {
			artifactApprovalDao.deleteArtifactApprovalStep(((ArtifactApprovalStepDto)obj).getId());
		} else
		if (obj instanceof RoleDto) {
			roleDao.delete(((RoleDto)obj).getId());
		} else
		if (obj instanceof GroupDto) {
			groupDao.delete(((GroupDto)obj).getId());
		} else
		if (obj instanceof AssociationDto) {
			associationDao.delete(((AssociationDto)obj).getId());
		} else
		if (obj instanceof ScmChangeSetDto) {
			scmChangeSetDao.delete(((ScmChangeSetDto)obj).getId());
		} else
		if (obj instanceof InboxDto) {
			inboxDao.delete(((InboxDto)obj).getId());
		} else
		if (obj instanceof File) {
			((File)obj).delete();
		} else
		if (obj instanceof IGarbageContainer) {
			// A container supplies its own list of objects when asked. That collection is cleaned
			// with the same rules, recursively, so it may contain further containers, and the
			// recursive call empties it.
			Collection garbageOfContainer = ((IGarbageContainer)obj).deleteGarbage();
			deleteGarbage(garbageOfContainer);
		} else 
		if (obj instanceof NavigationHistoryDto) {
			NavigationHistoryDto hist = (NavigationHistoryDto)obj;
			// Navigation history has no single id. Its entity type id and entity id are each
			// wrapped in a one-element list, which is the form the DAO's bulk delete takes.
			navigationHistoryDao.delete(Arrays.asList(new Integer[] {hist.getEntityTypeId()}), Arrays.asList(new Integer[] {hist.getEntityId()}));
		} else 
		if (obj instanceof TrackerViewDto) {
			trackerViewDao.delete(((TrackerViewDto)obj).getId());
		} else 
		if (obj instanceof AssociationTypeDto) {
			associationDao.deleteType((AssociationTypeDto)obj);
		} else 
		if (obj instanceof LabelDto) {
			entityLabelDao.deleteLabel(((LabelDto)obj).getId());
		} else {
			// Returning false makes the calling loop throw UnsupportedOperationException naming
			// the unhandled class.
			return false;
		}
		return true;
	}

	/**
	 * This class is used for creating security objects, such as Users, Roles, ...
	 */
	public class SecurityPersistentObjectsBuilder {
		
		/**
		 * An inner, non-static class, so it works only with an enclosing test instance and uses
		 * that instance's DAOs, managers and garbage set. This method builds a user with
		 * TestObjectFactory, persists it through userDao and queues it for deletion at tear-down.
		 */
		public UserDto createUser() {
			UserDto user = TestObjectFactory.createUser();			
			userDao.create(user);
			garbage.add(user);			
			return user;
		}
		
		
		public RoleDto createRole(ProjectDto project, List<PermissionDto> permissions) {
			// The role is created inside the group that Acl returns for the project's id. It is
			// queued as garbage, so roleDao deletes it by id at tear-down.
			GroupDto projectGroup = Acl.findGroup(project.getId().intValue(), 2);
			RoleDto role = TestObjectFactory.createRole();					
			Acl.createRole(projectGroup, role , permissions);
			
			garbage.add(role);			
			return role;
		}
			
		/**
		 * Adds the user to the project through projectManager, acting as the project's creator. A
		 * null role becomes an empty role list, so the user is added with no role. The role passed
		 * in, possibly null, is returned unchanged. The membership itself is not put into the
		 * garbage set.
		 */
		public RoleDto assignUserToRole(ProjectDto project, RoleDto role, UserDto user) {
			
			projectManager.addUser(
					project.getCreatedBy(), 
					project.getId(), 
					PersistenceUtils.createSingleItemList(user),
					(role == null ? new ArrayList<RoleDto>() : PersistenceUtils.<RoleDto>createSingleItemList(role)));
					
			return role;
		}
		
		/**
		 * Looks up a role by name in the same project group that createRole uses. A missing name
		 * fails the test with a message that includes the name, instead of passing null on to the
		 * manager.
		 */
		public RoleDto assignUserToRole(ProjectDto project, String roleName, UserDto user) {

			GroupDto projectGroup = Acl.findGroup(project.getId().intValue(), 2);
			RoleDto role = Acl.findRole(roleName, projectGroup);	
			
			Assert.assertNotNull("Role is not found, name=" + roleName, role);
			
			return assignUserToRole(project, role, user);
		}

		/**
		 * The creator is both the project's createdBy and the acting user for
		 * projectManager.create, and the action data comes from MockObjectFactory. The id
		 * assertion confirms that create assigned a key before the project is queued for deletion
		 * through projectDao. Access and veto exceptions propagate to the test.
		 */
		public ProjectDto createProject(UserDto creator) throws AccessRightsException, ChangeVetoedException{
			ProjectDto project =TestObjectFactory.createProject();
			project.setCreatedBy(creator);			
			projectManager.create(creator, project, MockObjectFactory.createActionData());
			Assert.assertNotNull(project.getId());
			
			garbage.add(project);			
			return project;
		}
		
	}//end of inner class SecurityPersistentObjectsBuilder
	
	/**
	 * Object implementing this interface should return the garbage to be deleted at garbage cleanup phase.
	 */
	public interface IGarbageContainer {
		/**
		 * Called during tear-down when the container itself is found in a garbage collection. The
		 * returned collection, which may be null, is then deleted element by element, so it must
		 * allow Iterator.remove.
		 */
		public Collection deleteGarbage();
	}
	
}
