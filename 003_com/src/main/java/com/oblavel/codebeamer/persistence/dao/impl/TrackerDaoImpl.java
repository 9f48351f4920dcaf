/*
 * Persists trackers through iBATIS SQL maps and keeps the entity session cache and a cached
 * template hierarchy in step with these writes. Creating or resetting a tracker reads layered
 * properties resources and turns them into layout, status, choice and workflow rows in the same
 * transaction as the tracker change. The layers are a general file, a category file and one named
 * after the tracker type. Finder methods build parameter maps, often with database-specific IN
 * clauses, run named statements and pass the results through the entity cache. Template lookups
 * all go through one TrackerTemplateHierarchy that is built lazily and stored in the cache model,
 * and notification methods read, group and rewrite per-user and per-role notification rows.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.manager.hierarchy.AggregationRule;
import com.oblavel.codebeamer.manager.hierarchy.DistributionRule;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.security.acl.Acl;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Tracker iBATIS persistence implementation class.
 */
public class TrackerDaoImpl extends AbstractReferableDaoImpl<TrackerDto> implements TrackerDao {

	/**
	 * Class logger
	 */
    private static final Logger log = Logger.getLogger(TrackerDaoImpl.class);
    
    /**
	 * Item field configuration keys (Datamodel)
	 */
	protected static final String[] FIELD_PROPS = {
		"inputType", "title", "minValue", "maxValue", "rows", "cols", "colspan", "breakRow", 
		"multipleSelection", "listable", "assocTypeId", "distribute", "aggregate" };

	/** 
	 * Input type names
	 */
	protected static final String[] TYPE_NAMES = {"string", "integer", "decimal", "date"};
	
	/**
	 * Singleton instance
	 */
	private static TrackerDao instance = new TrackerDaoImpl();
	
	/**
	 * Template hierarchy data
	 */
	public static class TrackerTemplateHierarchy extends GroupHierarchy {

		/**
		 * Creates a new template hierarchy instance. 
		 * The given template DTO-s are used as they are, and their TypeID is set to TRACKER_TYPE.
		 * 
		 * @param trackers initial set of templates
		 */
		public TrackerTemplateHierarchy(Collection<GroupDto> trackers) {
			// Sized for the template count and keyed by object id, so each node is found by the
			// tracker's own id rather than by its group id.
			super(trackers.size(), new GroupHierarchy.ObjectIdMapper());
			for (GroupDto tracker : trackers) {
				// Each template is stamped with the tracker type before insertion. getNode and the
				// group-id view test this type to choose between object-id and group-id lookup.
				tracker.setTypeId(EntityCache.TRACKER_TYPE);
				put(tracker.getObjectId(), new Node(tracker));
			}
			setup();
		}

		/**
		 * Returns a Node from the Group perspective
		 */
		@Override
		public Node getNode(GroupDto group) {
			if (group != null) {
				// A tracker-typed group with an object id is resolved directly by object id. Any
				// other group that has a group id goes through the group-id view. A null group, or
				// one with neither id, yields null.
				if (EntityCache.TRACKER_TYPE.equals(group.getTypeId()) && (group.getObjectId() != null)) {
					return getNode(group.getObjectId());
				} else if (group.getId() != null) {
					return getGroupIdToNodeView().getNode(group.getId());
				}
			}
			return null;
		}
		
		/**
		 * Returns a GroupHierarchy view of the inner structure.
		 */
		public GroupHierarchy getGroupIdToNodeView() {
			// Built on first use and then reused; this hierarchy is handed to the new view
			// together with a group-id mapper.
			if (groupIdToNodeView == null) {
				groupIdToNodeView = new GroupHierarchy(this, new GroupHierarchy.GroupIdMapper()) {
					/**
					 * Returns custom Node if needed.
					 */
					@Override
					public Node getNode(GroupDto group) {
						// The reverse fallback: a tracker-typed group that has no group id but has
						// an object id is looked up in the outer object-id map, because the
						// group-id map has no key for it.
						if ((group.getId() == null) && 
							EntityCache.TRACKER_TYPE.equals(group.getTypeId()) && 
							(group.getObjectId() != null)) {
							return TrackerTemplateHierarchy.this.getNode(group.getObjectId());
						}
						return super.getNode(group);
					}
				};
			}
			return groupIdToNodeView;
		}
		
		/** 
		 * Supplemental GroupHierarchy used to provide groupId based view-access.
		 */
		private GroupHierarchy groupIdToNodeView = null;
			
	}
	
	/**
	 * @return the single instance of the tracker DAO
	 */
	public static TrackerDao getInstance() {
        // Returns the instance created when the class is initialised; no new object is made here.
        return instance;
    }
	
    /**
     * Creates a new <code>TrackerDaoImpl</code> instance.
     */
    protected TrackerDaoImpl() {
    	super(TrackerDto.class, "Tracker.project-tracker", ReadOnlyTrackerDto.class);
    }

    /**
     * Creates a new tracker and the default initial records if necessary.
     * 
     * @param tracker tracker DTO
     */
    public void create(TrackerDto tracker) {
    	// Fills in defaults only for missing values and keeps anything the caller set. The
    	// defaults are the current time as creation date, visible TRUE, and type id 2 when there
    	// is no type or no type id.
    	if (tracker.getCreatedAt() == null) {
    		tracker.setCreatedAt(new Date());
    	}
    	if (tracker.getVisible() == null) {
    		tracker.setVisible(Boolean.TRUE);
    	}
    	if ((tracker.getType() == null) || (tracker.getType().getId() == null)) {
    		TrackerTypeDto type = new TrackerTypeDto();
    		type.setId(new Integer(2));
    		tracker.setType(type);
    	}
    	SqlMapClient sqlMap = getSqlMapInstance();
		try {
			// The tracker insert and every default record share one transaction, so a failure in
			// any setup step leaves no partly configured tracker.
			sqlMap.startTransaction();
			sqlMap.insert("createTracker", tracker);
			// Default layout, status and choices are seeded only for trackers without a template
			// id. The workflow is seeded only when the tracker also reports isUsingWorkflow.
			if (tracker.getTemplateId() == null) {
				Properties config = getTrackerConfiguration(tracker);
				if (config != null) {
					setupDefaultLayout(sqlMap, tracker, config);
					setupDefaultStatus(sqlMap, tracker, config);
					setupDefaultChoices(sqlMap, tracker, config);
					if (tracker.isUsingWorkflow()) {
						setupDefaultWorkflow(sqlMap, tracker, config);
					}
				}
			}
			sqlMap.commitTransaction();
		} catch (Throwable ex) {
			// Any throwable is logged and rethrown as PersistenceException, including runtime
			// errors from converting configuration values. Commit is then skipped, and
			// endTransaction in the finally block ends the uncommitted transaction.
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				// Runs after both commit and failure. An error here is only logged, so it cannot
				// replace the exception already being thrown.
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
    }

    /**
     * Updates tracker properties and evicts the cached tracker data.
     * 
     * @param tracker tracker DTO
     */
    public void update(TrackerDto tracker) {
    	// A null tracker, or one without an id, is ignored and nothing is written.
    	if ((tracker != null) && (tracker.getId() != null)) {
			String sqlId = "updateTracker";
			// The stored state is read first to find out whether the project or the template id
			// changed; if either did, 'updateTrackerHierarchy' is used instead of 'updateTracker'.
			// Example: stored template 5 and new template 7 give compareInteger != 0, so the
			// hierarchy statement runs.
			TrackerDto oldValue = findById(tracker.getId());
			if (oldValue != null) {
				if (!IdentifiableDto.equals(oldValue.getProject(), tracker.getProject()) ||
					(IdentifiableDto.compareInteger(oldValue.getTemplateId(), tracker.getTemplateId()) != 0)) {
					sqlId = "updateTrackerHierarchy";
				}
			}
			// Cache entries are dropped only when at least one row was updated. The tracker is
			// removed by id, while cached items, item comments and item attachments are cleared
			// for all trackers, not just this one.
			if (update(sqlId, tracker) > 0) {
	    		SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.remove(EntityCache.TRACKER_TYPE, tracker.getId());
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
					session.removeAll(EntityCache.TRACKER_ITEM_COMMENT_TYPE);
					session.removeAll(EntityCache.TRACKER_ITEM_ATTACHMENT_TYPE);
				}
	    	}
		}
    }
    
    /**
     * Rebuilds the chosen default parts of an existing tracker from its configuration in one
     * transaction. Each flag deletes that part's rows before seeding them again, so nothing is
     * merged with existing rows. It needs a tracker with an id and a type and does nothing
     * otherwise. Workflow rows are deleted whenever resetWorkflow is set but recreated only when
     * the tracker uses a workflow. Example: resetStatus alone deletes the status options and
     * inserts the 'status.options' list again, leaving layout, choices and workflow untouched.
     */
    public void reset(TrackerDto tracker, boolean resetLayout, boolean resetStatus, boolean resetChoices, boolean resetWorkflow)
		throws IOException {
    	if ((tracker != null) && (tracker.getId() != null) && (tracker.getType() != null)) {
			Properties config = getTrackerConfiguration(tracker);
			if (config != null) {
				SqlMapClient sqlMap = getSqlMapInstance();
				try {
					sqlMap.startTransaction();
					if (resetLayout) {
						// A layout reset clears both the layout rows and their config values, the
						// same two tables setupDefaultLayout fills.
						sqlMap.delete("deleteTrackerLayout", tracker.getId());
						sqlMap.delete("deleteTrackerLayoutConfigValues", tracker.getId());
						setupDefaultLayout(sqlMap, tracker, config);
					}
					if (resetStatus) {
						sqlMap.delete("deleteTrackerStatusOptions", tracker.getId());
						setupDefaultStatus(sqlMap, tracker, config);
					}
					if (resetChoices) {
						sqlMap.delete("deleteTrackerChoiceOptions", tracker.getId());
						setupDefaultChoices(sqlMap, tracker, config);
					}
					if (resetWorkflow) {
						sqlMap.delete("deleteWorkflowTransitionByTrackerId", tracker.getId());
						if (tracker.isUsingWorkflow()) {
							setupDefaultWorkflow(sqlMap, tracker, config);
						}
					}
					sqlMap.commitTransaction();
				} catch (Throwable ex) {
					log.error("iBATIS exception", ex);
					throw new PersistenceException(ex);
				} finally {
					try {
						sqlMap.endTransaction();
					} catch (SQLException ex) {
						log.fatal("iBATIS exception", ex);
					}
				}
			}
		}
	}

    /**
     * Deletes the given tracker.
     * 
     * @param trackerId the ID of the tracker to be deleted 
     */
    public void delete(Integer trackerId) {
    	SqlMapClient sqlMap = getSqlMapInstance();
		try {
			// Dependent rows are removed before the tracker row, all in one transaction. The order
			// is item history, ratings and links, then the items, then tracker-level data, then
			// the tracker, and last its group.
			sqlMap.startTransaction();
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("trackerId", trackerId);
			
			sqlMap.delete("deleteTrackerItemNavigationHistory", parameters);
			sqlMap.delete("deleteTrackerItemRatings", parameters);
			// The same statement runs twice with a different 'table' parameter, so item links are
			// cleared from both the association table and the reference table.
			parameters.put("table", "object_association");
			sqlMap.delete("deleteTrackerItemAssociations", parameters);
			parameters.put("table", "object_reference");
			sqlMap.delete("deleteTrackerItemAssociations", parameters);
			sqlMap.delete("deleteTrackerItemsByTracker", trackerId);

			sqlMap.delete("deleteTrackerAssociationTypes", trackerId);
			
			// Entity type 3 and this tracker id are added to the shared map as single-item lists;
			// trackerId and table stay in the map as well.
			parameters.put("entityTypeId", PersistenceUtils.createSingleItemList(3));
			parameters.put("entityId", PersistenceUtils.createSingleItemList(trackerId));
			sqlMap.delete("deleteNavigationHistory", parameters);
			
			sqlMap.delete("deleteTrackerViews", trackerId);
			sqlMap.delete("deleteTrackerReferences", trackerId);
			sqlMap.delete("deleteTrackerAssociations", trackerId);
			sqlMap.delete("deleteTrackerStatsByTracker", trackerId);
			sqlMap.delete("deleteTracker", trackerId);

			// The map is cleared, so the group delete receives only the object type and the object
			// id clause built from the tracker id.
			parameters.clear();
			parameters.put("objectTypeId", 3);
			parameters.put("objectIdInClause", "object_id = " + trackerId);
			sqlMap.delete("deleteGroup", parameters);

			sqlMap.commitTransaction();
			
    		// The session cache is cleared only after a successful commit, with the same entries
    		// as in update.
    		SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.TRACKER_TYPE, trackerId);
				session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
				session.removeAll(EntityCache.TRACKER_ITEM_COMMENT_TYPE);
				session.removeAll(EntityCache.TRACKER_ITEM_ATTACHMENT_TYPE);
			}
		} catch (SQLException ex) {
			// Only SQLException is wrapped here. Runtime exceptions pass through unchanged, but
			// the finally block still ends the transaction.
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
    }

    
    /**
     * Finds the tracker with the given ID.
     * 
     * @param user the session cache user 
     * @param trackerId tracker ID
     * @return the tracker DTO with the given ID or null if not found
     */
	@Override
	protected TrackerDto findObjectById(UserDto user, Integer trackerId) {
    	// The user is not used; the lookup runs by id alone.
    	return (TrackerDto) findDtoById("findTrackerById", trackerId);
    }

    /**
     * Finds the trackers with the given ID-s.
     * 
     * @param trackerIds collection of tracker IDs 
     * @return a list of tracker DTO-s with the given IDs. 
     * Non existing or inaccessible IDs are ignored. May return an empty list.
     */
    @Override
    public List<TrackerDto> findById(Collection<?> trackerIds) {
    	// Delegates with a null user, so the inherited lookup runs without a session user.
    	return findById(null, trackerIds);
    }
    
    /**
     * @see #findById(Collection)
     */
    @Override
    protected List<TrackerDto> findListByIds(UserDto user, Collection<Integer> trackerIds) {
		// Builds an IN clause on task_type.id from the ids, using the database provider's syntax.
		Map<String, Object> params = new HashMap<>(2);
		params.put("trackerIdInClause", 
				DatabaseProviderFactory.getProvider().getInClause("task_type.id", trackerIds));
        return findList("findTracker", params);
    }
	
	/**
	 * {@inheritDoc}
	 */
	public List<TrackerDto> findByProjectId(Integer projectId) {
		// Wraps the single project id in a list and reuses the multi-project query.
		return findByProjectIds(PersistenceUtils.createSingleItemList(projectId));
	}

    public List<TrackerDto> findByProjectIds(Collection<?> projectIds) {
        return findByProjectIds(null, projectIds);
    }

    /**
     * Ids are normalised through grabIds. Null or empty input returns an immutable empty list
     * without running a query.
     */
    public List<TrackerDto> findByProjectIds(UserDto user, Collection<?> projectIds) {
    	projectIds = PersistenceUtils.grabIds(projectIds);
    	if ((projectIds == null) || projectIds.isEmpty()) {
    		return Collections.emptyList();
    	}
		Map<String, Object> parameters = new HashMap<>(2);
		parameters.put("projectIdInClause", 
			DatabaseProviderFactory.getProvider().getInClause("task_type.proj_id", projectIds));
        List<TrackerDto> result = findList("findTracker", parameters);
        // Results go through the entity cache for the given user, and the list the cache returns
        // is what the caller gets.
        return cacheTrackers(user, result);
    }
    
    /**
     * {@inheritDoc}
     */
    public TrackerDto findByNameAndProjectId(String name, Integer projectId) {
        TrackerDto tracker = null;
        // Both a project id and a non-blank name are required, otherwise null is returned without
        // a query. A found tracker is put into the entity cache with no user, and the object the
        // cache returns is handed back.
        if (projectId != null && StringUtils.isNotBlank(name)) {
        	Map<String, Object> parameters = new HashMap<>(4);
        	parameters.put("name", name);
        	parameters.put("projectId", projectId);
        	tracker = (TrackerDto) findObject("findTracker", parameters);
        	tracker = EntityCache.getInstance(null).put(EntityCache.TRACKER_TYPE, tracker); 
        }
        return tracker;
    }
    
    /**
     * {@inheritDoc}
     */
    public TrackerDto findByItemId(Integer itemId) {
    	return findByItemId(null, itemId);
    }

    /**
     * {@inheritDoc}
     */
    public TrackerDto findByItemId(UserDto user, Integer itemId) {
        TrackerDto tracker = null;
        if (itemId != null) {
        	// Queries by item id, caches the list for the user and returns its first element, or
        	// null when that list is empty.
        	List<TrackerDto> result = findListById("findTrackerByItemId", itemId);
        	result = cacheTrackers(user, result);
        	if (!result.isEmpty()) {
        		tracker = (TrackerDto) result.get(0);
        	}
        }
        return tracker;
    }

    /**
     * Finds the trackers subscribed by the given user id, limited to the given projects only when
     * that collection yields at least one id. A null user id gives an empty list.
     */
    public List<TrackerDto> findSubscribedTrackersByUserId(UserDto user, Integer userId, Collection<?> projects) {
    	if (userId == null) {
    		return Collections.emptyList();
    	}
        Map<String, Object> parameters = new HashMap<>(4);
        parameters.put("subscribedByUserId", userId);
        projects = PersistenceUtils.grabIds(projects);
		if ((projects != null) && !projects.isEmpty()) {
            parameters.put("projectIdInClause", 
                DatabaseProviderFactory.getProvider().getInClause("task_type.proj_id", projects));
        }
        List<TrackerDto> result = findList("findTracker", parameters);
        result = cacheTrackers(user, result);
        return result;
    }
    
    
    
    /**
     * {@inheritDoc}
     */
    public List<TrackerDto> findSubscribedTrackersByIds(UserDto user, Collection<?> trackerIds) {
        Map<String, Object> parameters = new HashMap<>(4);
        // The user must not be null, because its id is read for the subscription filter. A null id
        // collection leaves the tracker filter off, so all trackers subscribed by the user are
        // found.
        parameters.put("subscribedByUserId", user.getId());
		trackerIds = PersistenceUtils.grabIds(trackerIds);
        if (trackerIds != null) {
        	parameters.put("trackerIdInClause",
        			DatabaseProviderFactory.getProvider().getInClause("task_type.id", trackerIds));
        }
        List<TrackerDto> result = findList("findTracker", parameters);
        result = cacheTrackers(user, result);
        return result;
    }

    /**
	 * {@inheritDoc}
	 */
	public GroupHierarchy getTrackerTemplateHierarchy() {
	    // The hierarchy is kept in this DAO's cache model under a fixed key. On a miss it is built
	    // from all templates and stored, so later calls share that one instance until the cache
	    // model drops it.
	    CacheModel cacheModel = getCacheModel();
	    CacheKey cacheKey = getCacheKey("trackerTemplateHierarchy", null);
	    TrackerTemplateHierarchy result = (TrackerTemplateHierarchy) cacheModel.getObject(cacheKey);
	    if (result == null) {
	    	List<GroupDto> found = findList("findTrackerTemplates", null);
	    	cacheModel.putObject(cacheKey, result = new TrackerTemplateHierarchy(found));
	    }
	    return result;
	}
    
	/**
	 * {@inheritDoc}
	 */
	public GroupHierarchy getGroupHierarchy() {
		// Returns the group-id view of the cached hierarchy, not the hierarchy keyed by object id.
		return ((TrackerTemplateHierarchy) getTrackerTemplateHierarchy()).getGroupIdToNodeView();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public GroupHierarchy.Node getTrackerInHierarchy(Integer trackerId) {
		// A null id returns null without touching the cache, and a tracker that is not in the
		// template hierarchy also yields null.
		return (trackerId != null) ? getTrackerTemplateHierarchy().getNode(trackerId) : null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Integer getNextTemplateId(Integer trackerId) {
		// Gives the parent id of the tracker's node, or null when the tracker is not in the
		// hierarchy.
		GroupHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
		return (tracker != null) ? tracker.getParentId() : null; 
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<Integer> getTemplateTrackerIds(Integer trackerId) {
		// Collects the object ids along the node's path. A tracker outside the hierarchy yields a
		// list holding only its own id.
		GroupHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
		return (tracker != null) ? 
			new GroupHierarchy.ObjectIdCollector(tracker.getPath()) : 
			PersistenceUtils.createSingleItemList(trackerId);
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<Integer> getTemplateProjectIds(Integer trackerId) {
		// Starts with an immutable empty set for trackers outside the hierarchy. Otherwise a
		// project id collector visits the node and its ancestors through traverseUp.
		Collection<Integer> projectIds = Collections.emptySet();
		GroupHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
		if (tracker != null) {
			projectIds = new GroupHierarchy.ProjectIdCollector();;
			tracker.traverseUp((GroupHierarchy.Visitor) projectIds);
		}
		return projectIds;
	}

	/**
	 * {@inheritDoc}
	 */
	public Integer getRootTemplateId(Integer trackerId) {
		GroupHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
		// Falls back to the tracker's own id, so a tracker without templates is its own root.
		return (tracker != null) ? tracker.getRoot().getObjectId() : trackerId; 
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isTemplateOfTracker(Integer templateId, Integer trackerId) {
		// Null ids are never related, and equal ids count as a template of itself. Otherwise the
		// tracker's path is scanned for the template's object id: for a path holding nodes 3, 8
		// and 12, template 8 returns true.
		if ((trackerId == null) || (templateId == null)) {
			return false;
		} else if (templateId.equals(trackerId)) {
			return true;
		} else {
			GroupHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
			if (tracker != null) {
				for (GroupHierarchy.Node template : tracker.getPath()) {
					if (templateId.equals(template.getObjectId())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<Integer> getTrackersUsingTemplate(Integer templateId) {
		// Only direct children are collected, not deeper descendants. With no such template, or
		// one without children, an immutable empty list is returned.
		List<Integer> trackerIds = Collections.emptyList();
		GroupHierarchy.Node template = getTrackerInHierarchy(templateId);
		if (template != null && template.hasChildren()) {
			trackerIds = new GroupHierarchy.ObjectIdCollector(template.getChildren());
		}
		return trackerIds;
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<RoleDto> mapRolesToTemplateRoles(Integer trackerId, Collection<RoleDto> roles) {
		// Roles are remapped only when the tracker's root template belongs to another project. In
		// that case roles with the same names are looked up in that project; in every other case
		// the input collection is returned unchanged.
		if ((trackerId != null) && (roles != null) && !roles.isEmpty()) {
			GroupHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
			if (tracker != null) {
				GroupHierarchy.Node template = tracker.getRoot();
				if (IdentifiableDto.compareInteger(tracker.getProjectId(), template.getProjectId()) != 0) {
					roles = RoleDaoImpl.getInstance().findByProjectIdAndNames(template.getProjectId(), roles); 
				}
			}
		}
		return roles;
	}

  	/**
  	 * Reads all notification rows of a tracker without a user filter and links them to cache
  	 * entries with no session user.
  	 */
  	public List<TrackerNotificationDto> findNotificationConfig(Integer trackerId) {
		Map<String, Object> parameters = new HashMap<>(2);
		parameters.put("trackerId", trackerId);
		return prepareNotifications(null, 
			findList("findTrackerNotification", parameters));
    }

    /**
     * Per-user variant. The tracker must first be found for this user, otherwise an empty list is
     * returned, and the user must not be null. The user's role ids in the tracker's project group
     * are added to the filter only when there are any.
     */
    public List<TrackerNotificationDto> findNotificationConfig(UserDto user, Integer trackerId) {
    	List<TrackerNotificationDto> result = Collections.emptyList();
    	TrackerDto tracker = (TrackerDto) findById(user, trackerId);
    	if (tracker != null) {
    		Map<String, Object> parameters = new HashMap<>(4);
    		parameters.put("trackerId", trackerId);
    		parameters.put("userId", user.getId());
    		
    		List<RoleDto> roles = Acl.getUserGroupRoles(user, new GroupDto(null, 2, tracker.getProject().getId()));
    		if ((roles != null) && !roles.isEmpty()) {
    			parameters.put("roleIds", PersistenceUtils.grabIds(roles));
    		}
    		result = findList("findTrackerNotification", parameters);
    		result = prepareNotifications(user, result);
    	}
		return result;
    }

    /**
     * Includes tracker-level rows by default.
     */
    public List<TrackerNotificationDto> findItemNotificationConfig(TrackerItemDto item) {
    	return findItemNotificationConfig(item, true);
	}

    /**
     * With includeTracker, the tracker id is added to the filter. It is taken from the item, or
     * else looked up by item id, and if no tracker is found the result is an empty list. Without
     * includeTracker only the item id is used. A null item or item id gives an empty list.
     */
    public List<TrackerNotificationDto> findItemNotificationConfig(TrackerItemDto item, boolean includeTracker) {
    	List<TrackerNotificationDto> result = Collections.emptyList();
    	if ((item != null) && (item.getId() != null)) {
	    	Map<String, Object> parameters = new HashMap<>(2);
	    	parameters.put("itemId", item.getId());
			if (includeTracker) {
				TrackerDto tracker = item.getTracker();
				if ((tracker == null) || (tracker.getId() == null)) {
					tracker = findByItemId(item.getId());
				}
				if (tracker == null) {
					// not allowed to find out (user-unaware query)
					return Collections.emptyList();
				}
				parameters.put("trackerId", tracker.getId());
			}
			result = findList("findTrackerNotification", parameters);
			result = prepareNotifications(null, result);
    	}
    	return result;
	}
    
    /**
     * Returns the first notification row of the user for the given item, or null when there is
     * none. The item's tracker must be found and the user must not be null, because both ids are
     * read directly.
     */
    public TrackerNotificationDto findItemNotificationConfig(UserDto user, Integer itemId) {
		TrackerDto tracker = findByItemId(itemId);
        Map<String, Object> parameters = new HashMap<>(4);
        parameters.put("trackerId", tracker.getId());
        parameters.put("itemId", itemId);
        parameters.put("userId", user.getId());
        List<TrackerNotificationDto> data = prepareNotifications(user, 
			findList("findTrackerNotification", parameters));
        return (data.isEmpty() ? null : data.get(0));
    }

    /**
     * Filters by tracker ids through the shared method below.
     */
    public Map<Integer, List<TrackerNotificationDto>> findTrackerNotifications(
			Collection<?> trackers, Collection<?> users, Collection<?> roles) {
		return findTrackerNotifications("trackers", trackers, users, roles); 
    }

    /**
     * Filters by item ids through the shared method below.
     */
    public Map<Integer, List<TrackerNotificationDto>> findTrackerItemNotifications(
			Collection<?> items, Collection<?> users, Collection<?> roles) {
		return findTrackerNotifications("items", items, users, roles); 
    }
    
    /**
     * Puts the ids under the parameter name given by type ('trackers' or 'items' from the two
     * callers) and adds user and role filters only when they yield ids. Each row is keyed by its
     * item id, or by its tracker id when the item id is null, and rows with neither are dropped.
     * Example: rows for item 7, item 7 and tracker 3 give {7: two rows, 3: one row}. Without ids,
     * or with no rows, an immutable empty map is returned.
     */
    public Map<Integer, List<TrackerNotificationDto>> findTrackerNotifications(
			String type, Collection<?> ids, Collection<?> users, Collection<?> roles) {
    	Map<Integer, List<TrackerNotificationDto>> result = Collections.emptyMap(); 
    	ids = PersistenceUtils.grabIds(ids);
		if ((ids != null) && !ids.isEmpty()) {
	    	Map<String, Object> parameters = new HashMap<>(4);
    		parameters.put(type, ids);
    		users = PersistenceUtils.grabIds(users);
	    	if ((users != null) && !users.isEmpty()) {
	    		parameters.put("users", users);
	    	}
    		roles = PersistenceUtils.grabIds(roles);
	    	if ((roles != null) && !roles.isEmpty()) {
	    		parameters.put("roles", roles);
	    	}
	    	List<TrackerNotificationDto> found = prepareNotifications(null, 
				findList("findTrackerNotifications", parameters));
	    	if (!found.isEmpty()) {
		    	result = new HashMap<>(ids.size());
		    	for (TrackerNotificationDto notification : found) {
		    		TrackerItemDto item = notification.getTrackerItem();
		    		TrackerDto tracker = item.getTracker();
		    		Integer id = (item.getId() != null) ? item.getId() : 
		    			((tracker != null) ? tracker.getId() : null);
		    		if (id != null) {
		    			List<TrackerNotificationDto> trackerNotifications = result.get(id);
		    			if (trackerNotifications == null) {
		    				result.put(id, (trackerNotifications = new ArrayList<>(4)));
		    			}
		    			trackerNotifications.add(notification);
		    		}
		    	}
	    	}
		}
    	return result;
    }

    public List<TrackerNotificationDto> findTrackerItemNotifications(TrackerDto tracker, Collection<?> users, Collection<?> roles) {
    	List<TrackerNotificationDto> notifications = Collections.emptyList();
    	if ((tracker != null) && (tracker.getId() != null)) {
    		// When grabIds yields null, that filter is left off. When it yields an empty
    		// collection, no query runs and the empty list is returned. The same rule applies to
    		// roles below.
    		if (((users = PersistenceUtils.grabIds(users)) == null) || !users.isEmpty()) {
	    		if (((roles = PersistenceUtils.grabIds(roles)) == null) || !roles.isEmpty()) {
		    		Map params = new HashMap<>(4);
		    		params.put("trackerId", tracker.getId());
		    		if (users != null) {
		    			params.put("userIds", users);
		    		}
		    		if (roles != null) {
		    			params.put("roleIds", roles);
		    		}
		    		notifications = prepareNotifications(null, 
		    			findList("findTrackerItemNotifications", params));
		    		if ((notifications != null) && !notifications.isEmpty()) {
		    			for (TrackerNotificationDto notification : notifications) {
		    				// Every returned row is marked as notified, and its item is pointed at
		    				// the tracker DTO passed in.
		    				notification.setNotified(Boolean.TRUE);
		    				notification.getTrackerItem().setTracker(tracker);
		    			}
		    		}
	    		}
    		}
    	}
    	return notifications;
    }

    /**
     * Replaces the stored configuration for the given rows in one transaction. All of them are
     * deleted first, then only rows that are still notified and carry a user id or role id are
     * inserted again. The filtering removes entries from the caller's collection in place, so the
     * collection must be modifiable and afterwards holds only the inserted rows. Example: a row
     * with notified FALSE is deleted from the table and from the collection.
     */
    public void setNotificationConfig(Collection<TrackerNotificationDto> notificationList) {
		if ((notificationList != null) && !notificationList.isEmpty()) {
	    	SqlMapClient sqlMap = getSqlMapInstance();
			try {
				sqlMap.startTransaction();
				batch(sqlMap, 3, 100, "deleteTrackerNotification", notificationList);
				for (Iterator<TrackerNotificationDto> it = notificationList.iterator(); it.hasNext();) {
					TrackerNotificationDto notification = it.next();
					if (Boolean.FALSE.equals(notification.getNotified()) || (
							(notification.getUser() == null || notification.getUser().getId() == null) &&
							(notification.getRole() == null || notification.getRole().getId() == null)))
					{
						it.remove();
					}
				}
				batch(sqlMap, 1, 100, "createTrackerNotification", notificationList);
				sqlMap.commitTransaction();
			} catch (SQLException ex) {
				log.error("iBATIS exception", ex);
				throw new PersistenceException(ex);
			} finally {
				try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					log.fatal("iBATIS exception", ex);
				}
			}
    	}
    }

    public int deleteNotificationConfig(Collection<TrackerNotificationDto> notificationList) {
    	// Returns the count reported by the batch helper.
    	return batch(3, "deleteTrackerNotification", notificationList);
    }

    public List<Map<String, Object>> findTrackerStatsLastDays(Collection<?> trackerIds) {
    	// Returns null, not an empty list, when no tracker ids are given. The date bound comes
    	// from PersistenceUtils.getToday(-7).
    	trackerIds = PersistenceUtils.grabIds(trackerIds);
    	if ((trackerIds == null) || trackerIds.isEmpty()) {
    		return null;
    	}
    	Map<String, Object> params = new HashMap<>(4);
    	params.put("trackerIdInClause", 
    		DatabaseProviderFactory.getProvider().getInClause("TREND.type_id", trackerIds));
    	params.put("last7Days", PersistenceUtils.getToday(-7));
    	return super.findList("findTrackerStatsLastDays", params); 
	}

    /**
     * A null tracker id yields an immutable empty list without running a query.
     */
    public List<AssociationTypeDto> findTrackerReferenceTypes(Integer trackerId) {
    	if (trackerId != null) {
	    	Map<String, Object> params = new HashMap<>(2);
	    	params.put("trackerId", trackerId);
    		return findList("findAssociationTypes", params);
    	} else {
    		return Collections.emptyList();
    	}
	}

    public void createType(TrackerTypeDto type) {
		// Delegates to the inherited create with the 'createTrackerType' statement.
		create("createTrackerType", type);
    }
    
	public int updateType(TrackerTypeDto type) {
		// Returns the number of rows updated.
		return update("updateTrackerType", type);
	}

	public int deleteType(TrackerTypeDto type) {
		// Returns the number of rows deleted.
		return delete("deleteTrackerType", type);
	}
	
	public List<TrackerTypeDto> findAllTypes() {
		// Runs 'findAvailableTrackerTypes' with no parameters.
		return findList("findAvailableTrackerTypes");
	}
	
	public TrackerTypeDto findTypeById(Integer id) {
		// A null id returns null without a query.
		return (id != null) ? 
			(TrackerTypeDto) findDtoById("findTrackerTypeById", id) : null;
	}
	
    public void deleteNotificationConfigByProjectIdAndUsersNotIn(Integer projectId, Collection<?> userIds) {
		userIds = PersistenceUtils.grabIds(userIds);
		// Needs a project id and at least one user id; otherwise nothing is deleted. The clause is
		// built by passing the column text 'user_id NOT' to getInClause.
		if ((projectId != null) && (userIds != null) && !userIds.isEmpty()) {
	        Map<String, Object> parameters = new HashMap<>(4);
	        parameters.put("projectId", projectId);
	        parameters.put("userIdNotInClause", 
	        	DatabaseProviderFactory.getProvider().getInClause("user_id NOT", userIds));
	        delete("deleteTrackerNotificationsByProjectIdOfUsersNotIn", parameters);
	    }
    }
    
    public void deleteNotificationsByProjectId(Integer projectId) {
        delete("deleteTrackerNotificationsByProjectId", projectId);
    }
    
    public void deleteNotificationsByTrackerId(Integer trackerId) {
   	  // A null tracker id is ignored.
   	  if (trackerId != null) {
        delete("deleteTrackerNotificationsByTrackerId", trackerId);
      }
    }

	/**
	 * Reads and sets up the default tracker layout records.
	 *  
	 * @param sqlMap session
	 * @param tracker new tracker
	 * @param layout layout configuration 
	 * @throws SQLException
	 */
	protected void setupDefaultLayout(SqlMapClient sqlMap, TrackerDto tracker, Properties layout) throws SQLException {
		if (layout != null) {
			// The 'properties' key lists property names separated by commas or whitespace, and
			// their order sets the field offsets.
			String properties = layout.getProperty("properties");
			if (StringUtils.isNotBlank(properties)) {
				RuleEngine ruleEngine = RuleEngine.getInstance();
				TrackerItemPropertyLabelIdTranslator translator = TrackerItemPropertyLabelIdTranslator.getInstance();
				Map<String, TrackerLayoutLabelDto> fields = new HashMap<>();
				List<TrackerLayoutLabelDto> config = new ArrayList<>();
				StringTokenizer parser = new StringTokenizer(properties, ", \t\r\n");
				while (parser.hasMoreTokens()) {
					String property = parser.nextToken();
					Integer labelId = translator.getLabelId(property);
					// Names without a label id, and names seen before, are logged and skipped, so
					// offsets stay consecutive. Example: if the second of three names has no label
					// id, the other two get offsets 0 and 10.
					if (labelId == null || fields.containsKey(property)) {
						log.warn("Duplicate or Invalid property '" + property + "' (labelId=" + labelId + ")");
						continue;
					}
					TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
					field.setTracker(tracker);
					field.setId(labelId);
					// Offsets step by ten in accepted order: 0, 10, 20 and so on.
					field.setOffset(fields.size() *10);
					// The label defaults to the property name when the configuration has no text
					// for it. Every field starts hidden and listable.
					field.setLabel(layout.getProperty(property, property));
					field.setVisible(Boolean.FALSE);
					field.setListable(Boolean.TRUE);
					fields.put(property, field);
					boolean hasProps = false;
					// Reads each per-field key '<property>.<name>' from FIELD_PROPS, and the array
					// index i selects the conversion. Reordering FIELD_PROPS therefore changes the
					// conversions below.
					for (int i = 0; i < FIELD_PROPS.length; i++) {
						String propName = FIELD_PROPS[i];
						String fieldProp = property + '.' + propName;
						String propVal = StringUtils.trimToNull(layout.getProperty(fieldProp));
						if (propVal == null) {
							continue;
						}
						try {
							// Index 0 is the input type: the position of the lower-cased value in
							// TYPE_NAMES, so 'Decimal' becomes 2, and an unknown name gives the
							// ArrayUtils not-found value -1.
							if (i == 0) {
								//inputType
								field.setInputType(ArrayUtils.indexOf(TYPE_NAMES, propVal.toLowerCase(), 0));
							} else {
								Object value = propVal;
								// Indexes 7 to 9 (breakRow, multipleSelection, listable) become
								// Booleans. Indexes 11 and 12 are resolved to rule ids through the
								// rule engine and stored under another property name. Indexes 1 to
								// 3 (title, minValue, maxValue) stay strings. The rest (rows,
								// cols, colspan, assocTypeId) are parsed as Integer.
								switch (i) {
								case 7: 
								case 8: 
								case 9:
									value = Boolean.valueOf(propVal);
									break;
								case 11: {
										// An unknown rule name gives a null id rather than an
										// error.
										DistributionRule drule = ruleEngine.getRule(DistributionRule.class, propVal, field);
										propName = "distributionRuleId";
										value = (drule != null) ? drule.getId() : null;
									}
									break;
								case 12: {
										AggregationRule arule = ruleEngine.getRule(AggregationRule.class, propVal, field);
										propName = "aggregationRuleId";
										value = (arule != null) ? arule.getId() : null;
									}
									break;
								case 1: case 2: case 3: 
									break;
								default:
									value = Integer.valueOf(propVal);
								}
								// Sets the converted value by bean property name. A missing
								// property or a type mismatch throws and is caught below.
								PropertyUtils.setProperty(field, propName, value);
							}
							// Title and listable on their own do not give the field a config value
							// row; any other key that is set does.
							if (i != 1 && i != 9) {
								hasProps = true;
							}
						} catch (Throwable ex) {
							// A bad value skips only that one key: rows=abc logs a warning while
							// the field's other keys are still applied.
							log.warn("Could not set '" + fieldProp + "' value: " + propVal, ex);
						}
					}
					// Only fields with at least one qualifying key are written as config values,
					// but every accepted field gets a layout row.
					if (hasProps) {
						config.add(field);
					}
				}
				if (!fields.isEmpty()) {
					// Fields named under 'visible' are switched on, and names not among the
					// accepted fields are ignored.
					String visibleProps = layout.getProperty("visible");
					if (StringUtils.isNotBlank(visibleProps)) {
						parser = new StringTokenizer(visibleProps, ", \t\r\n");
						while (parser.hasMoreTokens()) {
							TrackerLayoutLabelDto field = fields.get(parser.nextToken());
							if (field != null) {
								field.setVisible(Boolean.TRUE);	
							}
						}
					}
					log.info("insertTrackerLayout");
					// Layout rows are inserted before their config values.
					batch(sqlMap, 1, 100, "insertTrackerLayout", fields.values());
					batch(sqlMap, 1, 100, "insertTrackerLayoutConfigValue", config);
				}
			}
		}
	}

	/**
	 * Reads and sets up the default tracker status option records.
	 *  
	 * @param sqlMap session
	 * @param tracker new tracker
	 * @param layout layout configuration 
	 * @throws SQLException
	 */
	protected void setupDefaultStatus(SqlMapClient sqlMap, TrackerDto tracker, Properties layout) throws SQLException {
		if (layout != null) {
			// 'status.options' is a comma-separated list of 'id#name' entries.
			String stati = layout.getProperty("status.options");
			if (StringUtils.isNotBlank(stati)) {
				List<TrackerChoiceOptionDto> values = new ArrayList<>();
				StringTokenizer parser = new StringTokenizer(stati, ",");
				// i counts every token, including malformed ones, so offsets keep the token's
				// position. Example: for '1#New, x ,2#Done' the entry x is skipped and the offsets
				// are 1 and 3.
				for (int i = 1, splitIdx = 0; parser.hasMoreTokens(); i++) {
					String status = StringUtils.trimToNull(parser.nextToken());
					// An entry needs a '#' after at least one character, so '#Open' and 'Open' are
					// skipped. The part before '#' must be an integer, otherwise Integer.valueOf
					// throws NumberFormatException out of this method.
					if (status != null && (splitIdx = status.indexOf('#')) > 0) {
						TrackerChoiceOptionDto value = new TrackerChoiceOptionDto();
						value.setTracker(tracker);
						value.setId(Integer.valueOf(status.substring(0, splitIdx)));
						value.setName(status.substring(splitIdx + 1));
						value.setOffset(i);
						value.setVisible(Boolean.TRUE);
						values.add(value);
					}
				}
				if (!values.isEmpty()) {
					log.info("createTrackerStatusChoiceOption");
					batch(sqlMap, 1, 100, "createTrackerStatusChoiceOption", values);
				}
			}
		}
	}

	/**
	 * Reads and sets up the default tracker choice option records.
	 *  
	 * @param sqlMap session
	 * @param tracker new tracker
	 * @param layout layout configuration 
	 * @throws SQLException
	 */
	protected void setupDefaultChoices(SqlMapClient sqlMap, TrackerDto tracker, Properties layout) throws SQLException {
		if (layout != null) {
			// 'choices' lists property names, and each one with a label id contributes the entries
			// of its '<property>.options' key. Names without a label id are skipped without a log
			// entry.
			String choices = layout.getProperty("choices");
			if (StringUtils.isNotBlank(choices)) {
				TrackerItemPropertyLabelIdTranslator translator = TrackerItemPropertyLabelIdTranslator.getInstance();
				List<TrackerChoiceOptionDto> values = new ArrayList<>(32);
				StringTokenizer parser = new StringTokenizer(choices, ", \t\r\n");
				while (parser.hasMoreTokens()) {
					String property = parser.nextToken();
					Integer labelId = translator.getLabelId(property);
					if (labelId != null) {
						String options = layout.getProperty(property + ".options");
						if (StringUtils.isNotBlank(options)) {
							StringTokenizer parser2 = new StringTokenizer(options, ",");
							for (int i = 1; parser2.hasMoreTokens(); i++) {
								String option = StringUtils.trimToNull(parser2.nextToken());
								if (option != null) {
									TrackerChoiceOptionDto value = new TrackerChoiceOptionDto();
									int splitIdx = option.indexOf('#');
									// An 'id#name' option keeps its explicit id, and a plain
									// option takes its 1-based position as id. Example: 'Low,
									// 5#High, Medium' gives ids 1, 5 and 3 with offsets 1, 2 and
									// 3.
									if (splitIdx > 0) {
										value.setId(Integer.valueOf(option.substring(0, splitIdx)));
										value.setName(option.substring(splitIdx + 1));
									} else {
										value.setId(i);
										value.setName(option);
									}
									value.setTracker(tracker);
									value.setLabelId(labelId);
									value.setOffset(i);
									value.setVisible(Boolean.TRUE);
									values.add(value);
								}
							}
						}
					}
				}
				if (!values.isEmpty()) {
					log.info("createTrackerChoiceOptions");
					batch(sqlMap, 1, 100, "createTrackerChoiceOptions", values);
				}
			}
		}
	}

	/**
	 * Reads and sets up the default workflow transition configuration.
	 *  
	 * @param sqlMap session
	 * @param tracker new tracker
	 * @param config tracker configuration 
	 * @throws SQLException
	 */
	protected void setupDefaultWorkflow(SqlMapClient sqlMap, TrackerDto tracker, Properties config) throws SQLException {
		if (config != null) {
			// 'transitions' names the transitions. Each name's '.to' key holds one target status
			// and its '.from' key one or more source statuses, and every source yields its own row
			// with that name. Example: start.from=null 1 and start.to=2 give the rows null to 2
			// and 1 to 2.
			String transitions = config.getProperty("transitions");
			if (StringUtils.isNotBlank(transitions)) {
				List<WorkflowTransitionDto> workflow = new ArrayList<>();
				StringTokenizer parser = new StringTokenizer(transitions, ", \t\r\n");
				while (parser.hasMoreTokens()) {
					String name = parser.nextToken();
					String from = config.getProperty(name + ".from");
					String to = config.getProperty(name + ".to");
					try {
						// createInteger returns null for a missing '.to', which skips the
						// transition. A non-numeric value throws and is logged below, dropping the
						// whole transition.
						Integer toStatus = NumberUtils.createInteger(to); 
						if (toStatus != null && StringUtils.isNotBlank(from)) {
							StringTokenizer parser2 = new StringTokenizer(from, ", \t\r\n");
							while (parser2.hasMoreTokens()) {
								String fromStr = parser2.nextToken();
								try {
									// 'null' in any case stands for a transition without a source
									// status. Other values go through Integer.decode, which also
									// accepts hex such as 0x10. A bad source is logged and only
									// that source is dropped.
									Integer fromStatus = "null".equalsIgnoreCase(fromStr) ? 
										null : Integer.decode(fromStr);
									WorkflowTransitionDto transition = new WorkflowTransitionDto();
									transition.setTracker(tracker);
									transition.setFromStatus(new NamedDto(fromStatus, null));
									transition.setToStatus(new NamedDto(toStatus, null));
									transition.setName(name);
									// By default the transition is granted to the submitter and
									// not to the assignee.
									transition.setGrantedToSubmitter(Boolean.TRUE);
									transition.setGrantedToAssignee(Boolean.FALSE);
									workflow.add(transition);
								} catch (NumberFormatException ex) {
									log.error("Invalid '" + name + ".from' status: " + fromStr, ex);
								}
							}
						}
					} catch (NumberFormatException ex) {
						log.error("Invalid '" + name + ".to' status: " + to, ex);
					}
				}
				if (!workflow.isEmpty()) {
					log.info("createWorkflowTransitions");
					batch(sqlMap, 1, 100, "createWorkflowTransitions", workflow);
				}
			}
		}
	}

	/**
	 * Returns the default tracker options read from the resource properties files.
	 * For Categories the category-specific options are also loaded, then the tracker type specific ones.
	 *  
	 * @param tracker the tracker to get the configuration for
	 * @throws IOException
	 */
	protected Properties getTrackerConfiguration(TrackerDto tracker) throws IOException {
		// Layers go from general to specific. Each later file becomes the front layer and its keys
		// win, while keys it lacks fall back to the earlier layers.
		Properties config = getProperties("data/Tracker.properties", null);
		if (tracker != null) {
			if (tracker.isCategory()) {
				config = getProperties("data/Category.properties", config);
			}
			TrackerTypeDto type = tracker.getType();
			if ((type != null) && (type.getId() != null)) {
				// A type that carries only an id is loaded to get its name, which selects the
				// 'data/<name>.properties' resource. A type that cannot be found keeps just the
				// earlier layers.
				if (type.getName() == null) {
					type = findTypeById(type.getId());
				}
				if (type != null && StringUtils.isNotBlank(type.getName())) {
					config = getProperties("data/" + type.getName() + ".properties", config);
				}
			}
		}
		return config;
	}
	
	/**
	 * Reads tracker property values from the resource properties file.
	 *  
	 * @param filename properties file name
	 * @param base base properties (if any)
	 * @return read properties (merged with base properties, if any)
	 * @throws IOException
	 */
	public static Properties getProperties(String filename, Properties base) throws IOException {
		Properties props = base;
		// The relative name is resolved against the package of TrackerDao, following
		// Class.getResourceAsStream.
		InputStream data = TrackerDao.class.getResourceAsStream(filename);
		if (data != null) {
			// A new Properties with base as its defaults is created, and base itself is left
			// unchanged. A missing resource returns base itself, or an empty Properties when there
			// is no base, so the result is never null.
			props = (base != null) ? new Properties(base) : new Properties();
			try {
				props.load(data);
			} finally {
				// The stream is closed even when loading fails, and a load error propagates as
				// IOException.
				data.close();
			}
		} else if (props == null) {
			props = new Properties();
		}
		return props;
	}	

	/**
	 * Adds the given tracker list to the entity session cache.
	 * 
	 * @param user session user
	 * @param trackers list of tracker DTO-s
	 * @return trackers with cached associated DTO-s
	 */
	protected List<TrackerDto> cacheTrackers(UserDto user, List<TrackerDto> trackers) {
		// Null or empty lists are returned as they are; otherwise the list the entity cache
		// returns replaces the input.
		if (trackers != null && !trackers.isEmpty()) {
			trackers = EntityCache.getInstance(user).put(EntityCache.TRACKER_TYPE, trackers);
		}
		return trackers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<TrackerDto> trackers) {
		// Loads the projects of all given trackers and the user's tracker permissions for their
		// ids into the cache, one call each.
		cache.load(EntityCache.PROJECT_TYPE, 
			new GroupHierarchy.ProjectIdCollector(trackers));
		cache.getUserPermissions(EntityCache.TRACKER_TYPE, PersistenceUtils.grabIds(trackers));
	}

	@Override
	public TrackerDto checkPermissions(EntityCache cache, TrackerDto tracker) {
		// Without cache, user, tracker or tracker id, null is returned. Readable needs
		// 'issue_view' or 'issue_view_not_own', and writable needs readable plus 'issue_add'.
		// Example: {issue_view} gives a readable but not writable tracker, while {issue_add} alone
		// gives null.
		if ((cache != null) && (cache.getUser() != null) && (tracker != null) && (tracker.getId() != null)) {
			Set<String> permissions = cache.getUserPermissions(EntityCache.TRACKER_TYPE, tracker.getId());
			tracker.setReadable(permissions.contains("issue_view_not_own") || permissions.contains("issue_view"));
			tracker.setWritable(tracker.isReadable() && permissions.contains("issue_add"));
			return (tracker.isReadable() ? tracker : null);
		}
		return null;
	}

	/**
	 * Loads and sets the parent project moving tracker DTO-s to entity cache.
	 * 
	 * @param cache session cache containing the data
	 * @return a read-only DTO with the additionally loaded project reference
	 */
	@Override
	public TrackerDto createCacheEntry(EntityCache cache, TrackerDto tracker) {
		if (tracker != null) {
			// The project is swapped for the cached one only when the cache has it, while the
			// creator is always replaced by the cache's result. The tracker is then wrapped in a
			// ReadOnlyTrackerDto, which the caller receives instead of the argument.
			ProjectDto project = cache.getProject(tracker.getProject());
			if (project != null) {
				tracker.setProject(project);
			}
			tracker.setCreatedBy(cache.getUser(tracker.getCreatedBy()));
			tracker = new ReadOnlyTrackerDto(tracker);
		}
		return tracker;
	}

	/**
	 * Prepares the tracker notification configuration after loading from DB.
	 * Links tracker members to cached entity objects..
	 * 
	 * @param user the target user
	 * @param notifications list of tracker notifications
	 * @return the tracker notifications with their data connected to session cache entries
	 */
	protected List<TrackerNotificationDto> prepareNotifications(UserDto user, List<TrackerNotificationDto> notifications) {
		// Null or empty lists pass through. User and role references are replaced by cache entries
		// for the given user, and a filter is replaced by the cached view with the same id.
		if ((notifications != null) && !notifications.isEmpty()) {
			EntityCache cache = EntityCache.getInstance(user);
			for (TrackerNotificationDto notification : notifications) {
				notification.setUser(cache.getUser(notification.getUser()));
				notification.setRole(cache.getRole(notification.getRole()));
				if (notification.getFilter() != null) {
					notification.setFilter((TrackerViewDto) cache.get(TrackerViewDaoImpl.VIEW_TYPE, 
						notification.getFilter().getId()));
				}
			}
		}
		return notifications;
	}

}
