package com.oblavel.codebeamer.persistence.dao.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.ProjectMemberChangeListener;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatusBasedReferenceDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.NodeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyBranchDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * Implementation of tracker DAO object.
 */
public class TrackerDaoImpl extends AbstractReferableDaoImpl<TrackerDto>
		                    implements TrackerDao, LicenseAware, ArtifactDao.Extension<TrackerDto>, ProjectMemberChangeListener {

	/**
	 * A template id marker. It is checked before insert or update and never stored.
	 */
	public static final Integer NO_DEFAULT_LAYOUT = Integer.MIN_VALUE;

	public	static final String STEREOTYPE = "issueTypeId";
	public	static final String SUPERTYPE = "templateId";
	public	static final String KEY_NAME = "keyName";
	public	static final String WORKFLOW = "workflow";
	public	static final String VISIBLE = "visible";
	public	static final String TEMPLATE = "template";

	/**
	 * Artifacts of these type ids are handled by this extension, except SCM repositories, which
	 * use their own alias set.
	 */
	public	static final Set<Integer> TRACKER_TYPE_ALIAS =
					Collections.unmodifiableSet(new HashSet<Integer>(
									Arrays.asList(new Integer[] { EntityCache.ARTIFACT_TYPE, EntityCache.TRACKER_TYPE }) ));

	private static final int[] volatileTypes = new int[] { 0, 1, 2, 4, 7, 8, 9 };

	private RoleDao roleDao;
	private ProjectDao projectDao;
	private ArtifactDaoImpl artifactDao;
	private TrackerLayoutBuilder layoutBuilder;
	private LicenseCode licenseCode;
	private volatile Map<Integer, Integer> oldToNewIds = null;
	private TrackerLayoutDao trackerLayoutDao;

	@Autowired
	private TrackerItemStatusBasedReferenceDao trackerItemStatusBasedReferenceDao;

	/**
	 * The hierarchy is built from all template-linked trackers. setup() must run after every node
	 * is registered, so parent links can resolve to nodes already in the map.
	 */
	public static class TrackerTemplateHierarchy extends NodeHierarchy {
		public TrackerTemplateHierarchy(Collection<NodeDto> trackers) {
			super(trackers.size(), null);
			for (NodeDto tracker : trackers) {
				put(tracker.getId(), new NodeHierarchy.Node(tracker));
			}
			setup();
		}
	}

	public class TrackerReferenceMapperImpl implements TrackerDao.TrackerReferenceMapper {
		private Integer rootNodeId;
		private NodeHierarchy hierarchy;
		private Map<Integer, Map<Integer, String>> projectTrackers;

		private Map<Integer, ReferenceReplacements> trackerReferenceMapping;

		protected TrackerReferenceMapperImpl(Integer rootNodeId) {
			this.rootNodeId = rootNodeId;
		}

		/**
		 * @see TrackerDao.TrackerReferenceMapper#getRoot()
		 */
		@Override
		public NodeHierarchy.Node getRoot() {
			return getNode(rootNodeId);
		}

		/**
		 * The template hierarchy is loaded lazily on first use and kept until close().
		 */
		public NodeHierarchy.Node getNode(final Integer id) {
			if (hierarchy == null) {
				hierarchy = getTrackerTemplateHierarchy();
			}
			return hierarchy.getNode(id);
		}

		/**
		 * Project trackers are cached per project id, including empty results, so a project
		 * without trackers is queried only once. A null project id yields an empty map and nothing
		 * is cached.
		 */
		public Map<Integer, String> getProjectTrackers(final Integer projectId) {
			Map<Integer, String> result = null;
			if (projectId != null) {
				if (projectTrackers == null) {
					projectTrackers = new HashMap<Integer, Map<Integer, String>>();
				} else {
					result = projectTrackers.get(projectId);
				}
				if (result == null) {
					List<TrackerDto> trackers = TrackerDaoImpl.this.findByProjectId(projectId);
					if (trackers != null && trackers.size() > 0) {
						result = new HashMap<Integer, String>(trackers.size());
						for (TrackerDto tracker : trackers) {
							result.put(tracker.getId(), artifactDao.getPath(tracker));
						}
					} else {
						result = Collections.emptyMap();
					}
					projectTrackers.put(projectId, result);
				}
			}

			return result != null ? result : Collections.<Integer, String> emptyMap();
		}

		/**
		 * Inverts id-to-path into path-to-id. If two trackers share a path, the later one in
		 * iteration order wins.
		 */
		protected Map<String, Integer> getTrackerIdsPerPath(Integer projectId) {
			Map<String, Integer> result = Collections.emptyMap();
			Map<Integer, String> found = getProjectTrackers(projectId);
			if (found != null && found.size() > 0) {
				result = new HashMap<String, Integer>(found.size());
				for (Map.Entry<Integer, String> tracker : found.entrySet()) {
					result.put(tracker.getValue(), tracker.getKey());
				}
			}

			return result;
		}

		/**
		 * @see TrackerDao.TrackerReferenceMapper#getReferenceMap(com.oblavel.codebeamer.persistence.util.NodeHierarchy.Node)
		 */
		@Override
		public ReferenceReplacements getReferenceMap(final NodeHierarchy.Node node) {
			// Results are memoised per node id for the life of this mapper, so a node's mapping is
			// built once and reused until close() drops it.
			ReferenceReplacements result = null;
			if (trackerReferenceMapping == null) {
				trackerReferenceMapping = new HashMap<Integer, ReferenceReplacements>();
			} else {
				result = trackerReferenceMapping.get(node.getId());
			}
			if (result == null) {
				NodeHierarchy.Node root = getRoot();
				Map<Integer, String> rootTrackers = getProjectTrackers(root.getProjectId());
				Map<Integer, Integer> trackerMapping = new HashMap<Integer, Integer>(rootTrackers.size());
				// Same project as the root: every root-project tracker maps to itself. Only the
				// trackers on the node's own template path are redirected to the node, so
				// references to its ancestors land on the node.
				if (IdentifiableDto.compareInteger(node.getProjectId(), root.getProjectId()) == 0) {
					for (Integer rootId : rootTrackers.keySet()) {
						trackerMapping.put(rootId, rootId);
					}
					for (NodeHierarchy.Node parent : node.getPath()) {
						if (rootTrackers.containsKey(parent.getId())) {
							trackerMapping.put(parent.getId(), node.getId());
						}
					}
				} else {
					// Other project: for each tracker of the root project, collect the candidate
					// trackers of the node's project that derive from it. Candidates are keyed by
					// path and valued by their distance in levels below that root tracker.
					Map<Integer, TreeMap<String, Integer>> rootMapping =
													new HashMap<Integer, TreeMap<String, Integer>>(rootTrackers.size());
					for (Integer rootId : rootTrackers.keySet()) {
						rootMapping.put(rootId, new TreeMap<String, Integer>());
					}
					Map<String, Integer> projTrackers = getTrackerIdsPerPath(node.getProjectId());
					// Each tracker of the target project registers itself with every ancestor that
					// is also a root-project tracker. Example: a tracker at level 3 under a root
					// tracker at level 1 is recorded with distance 2.
					for (Map.Entry<String, Integer> projTracker : projTrackers.entrySet()) {
						NodeHierarchy.Node tracker = getNode(projTracker.getValue());
						if (tracker != null) {
							for (NodeHierarchy.Node parent : tracker.getPath()) {
								Map<String, Integer> derived = rootMapping.get(parent.getId());
								if (derived != null) {
									derived.put(projTracker.getKey(), (tracker.getLevel() - parent.getLevel()));
								}
							}
						}
					}
					// If the node is itself one of its project's trackers, it overrides all other
					// candidates for each ancestor on its path. The candidate list is cleared, so
					// the node alone maps those ancestors.
					String nodeName = getProjectTrackers(node.getProjectId()).get(node.getId());
					if (nodeName != null) {
						for (NodeHierarchy.Node parent : node.getPath()) {
							Map<String, Integer> derived = rootMapping.get(parent.getId());
							if (derived != null) {
								derived.clear();
								derived.put(nodeName, (node.getLevel() - parent.getLevel()));
							}
						}
					}

					// Resolve each root tracker to a target tracker. The default is a tracker with
					// the same path in the target project. When derived candidates exist, only
					// those at the minimum distance are kept. The same-path tracker wins if it is
					// among them; otherwise the alphabetically first path (TreeMap order) wins.
					for (Map.Entry<Integer, String> rootTracker : rootTrackers.entrySet()) {
						String projTrackerPath = rootTracker.getValue();
						TreeMap<String, Integer> derived = rootMapping.get(rootTracker.getKey());
						if (derived != null && derived.size() > 0) {
							Integer minDistance = null;
							for (Integer distance : derived.values()) {
								if (minDistance == null || distance.compareTo(minDistance) < 0) {
									minDistance = distance;
								}
							}
							// Entries with distance {2, 3, 2} keep only the two at distance 2. The
							// tie is then broken by path.
							Iterator<Map.Entry<String, Integer>> it = derived.entrySet().iterator();
							while (it.hasNext()) {
								Map.Entry<String, Integer> entry = it.next();
								if (entry.getValue().compareTo(minDistance) > 0) {
									it.remove();
								}
							}
							if (!derived.containsKey(projTrackerPath)) {
								projTrackerPath = derived.firstKey();
							}
						}
						// Root trackers with no match in the target project are left out of the
						// mapping, so their references are not replaced.
						Integer projTrackerId = projTrackers.get(projTrackerPath);
						if (projTrackerId != null) {
							trackerMapping.put(rootTracker.getKey(), projTrackerId);
						}
					}
				}

				// The replacement map holds two entries: the root project becomes the node's
				// project, and tracker ids follow trackerMapping.
				Map<Integer, Map<Integer, Integer>> referenceMap = new HashMap<Integer, Map<Integer, Integer>>(4);
				referenceMap.put(EntityCache.PROJECT_TYPE,
								 Collections.singletonMap(root.getProjectId(), node.getProjectId()));
				referenceMap.put(EntityCache.TRACKER_TYPE, trackerMapping);
				trackerReferenceMapping.put(node.getId(), result = ReferenceReplacements.byIds(referenceMap));
			}

			return result;
		}

		/**
		 * Drops all memoised state. The mapper can still be used afterwards; each lookup reloads
		 * lazily.
		 */
		@Override
		public void close() {
			hierarchy = null;
			if (projectTrackers != null) {
				projectTrackers.clear();
				projectTrackers = null;
			}

			if (trackerReferenceMapping != null) {
				trackerReferenceMapping.clear();
				trackerReferenceMapping = null;
			}
		}

		@Override
		protected void finalize() throws Throwable {
			close();

			super.finalize();
		}
	}

	/*
	 * Default implementation of raw trackers DAO object.
	 */
	private static final TrackerDaoImpl instance = new TrackerDaoImpl();

	/*
	 * Hidden constructor to prevent auto instatiantion.
	 */
	protected TrackerDaoImpl() {
		super(EntityCache.TRACKER_TYPE, TrackerDto.class, ReadOnlyTrackerDto.class);
	}

	protected TrackerDaoImpl(Integer entityType, Class entityClass, Class cacheEntryClass) {
		super(entityType, entityClass, cacheEntryClass);
	}

	/**
	 * Returns the singleton instance of the tracker DAO.
	 */
	public static TrackerDao getInstance() {
		return instance;
	}

	@Override
	public int getArtifactType() {
		return 16;
	}

	@Override
	public Set<Integer> getTypeAlias(TrackerDto tracker) {
		return tracker instanceof ScmRepositoryDto ? ScmRepositoryDaoImpl.REPOSITORY_TYPE_ALIAS : TRACKER_TYPE_ALIAS;
	}

	@Override
	public ArtifactDao.Extension<? super TrackerDto> getSuperExtension() {
		return null;
	}

	/**
	 * Injects role DAO object to access role informations.
	 *
	 * @param roleDao is the role DAO object.
	 */
    public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	/**
	 * Injects project DAO object to access project informations.
	 *
	 * @param projectDao is the project DAO object.
	 */
    public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/**
	 * Injects artifact DAO object to access artifact data.
	 *
	 * @param artifactDao is the artifact DAO object.
	 */
	public void setArtifactDao(ArtifactDaoImpl artifactDao) {
		this.artifactDao  = artifactDao;
		// Registering as an extension lets the artifact DAO dispatch tracker artifacts to this
		// class.
		if (artifactDao != null) {
			artifactDao.registerExtension(this);
		}
	}

	/**
	 * Injects tracker layout builder to construct default layout.
	 *
	 * @param layoutBuilder is the tracker layout builder.
	 */
    public void setTrackerLayoutBuilder(TrackerLayoutBuilder layoutBuilder) {
		this.layoutBuilder = layoutBuilder;
	}

	public TrackerLayoutDao getTrackerLayoutDao() {
		return trackerLayoutDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	/**
	 * Sets the license code to check feature availability.
	 *
	 * @param licenseCode is the license code to check.
	 */
	@Override
	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}

	/**
	 * @return the license code to check feature availability.
	 */
	@Override
	public LicenseCode getLicenseCode() {
		return licenseCode;
	}

	/**
	 * Tests the specified tracker type for identifying tables with volatile content.
	 *
	 * @param type is the tracker type to test.
	 * @return TRUE if the specified tracker type identifies a table with volatile content.
	 */
	private boolean isVolatile(Integer type) {
		// A null type counts as volatile. So does any type from 900 up to but not including the
		// REVIEW type id, and any id in volatileTypes.
		return (type == null) ||
			   ((type.intValue() >= 900) && (type.intValue() < TrackerTypeDto.REVIEW.getId().intValue())) ||
			   ArrayUtils.contains(volatileTypes, type.intValue());
	}

	/**
	 * @see GenericDao#create(com.oblavel.codebeamer.persistence.dto.NamedDto)
	 */
	@Override
	public void create(TrackerDto item) {
		artifactDao.create(item, null);
	}

	/**
	 * @see AbstractReferableDaoImpl#addAttributes(com.oblavel.codebeamer.persistence.dto.ReferableDto, java.util.Map)
	 */
	@Override
	@Deprecated
	public void addAttributes(TrackerDto tracker, Map<String, Object> attributes) {
		// Null or blank values remove the attribute, so stale values are not kept. The template
		// and workflow flags are always written.
		if ((tracker != null) && (attributes != null)) {
			Integer stereotype = tracker.getIssueTypeId();
			if (stereotype != null) {
				attributes.put(STEREOTYPE, stereotype);
			} else {
				attributes.remove(STEREOTYPE);
			}

			Integer supertype = tracker.getTemplateId();
			if (supertype != null) {
				attributes.put(SUPERTYPE, supertype);
			} else {
				attributes.remove(SUPERTYPE);
			}

			String keyName = StringUtils.trimToNull(tracker.getKeyName());
			if (keyName != null) {
				attributes.put(KEY_NAME, keyName);
			} else {
				attributes.remove(KEY_NAME);
			}

			attributes.put(TEMPLATE, tracker.isTemplate());

			attributes.put(WORKFLOW, tracker.isUsingWorkflow());

			Boolean visible = tracker.getVisible();
			if (visible != null) {
				attributes.put(VISIBLE, visible);
			} else {
				attributes.remove(VISIBLE);
			}
		}
	}

	/**
	 * @see AbstractReferableDaoImpl#bind(com.oblavel.codebeamer.persistence.dto.ReferableDto, com.fasterxml.jackson.databind.node.ObjectNode)
	 */
	@Override
	@Deprecated
	public void bind(TrackerDto tracker, ObjectNode attributes) {
		if ((tracker != null) && (attributes != null)) {
			// Each known attribute is removed from the JSON whether or not its type matches, so it
			// never remains as a generic attribute. Values of the wrong JSON type are ignored.
			JsonNode stereotype = attributes.remove(STEREOTYPE);
			if ((stereotype != null) && stereotype.isInt()) {
				tracker.setIssueTypeId(Integer.valueOf(stereotype.asInt()));
			}

			JsonNode supertype = attributes.remove(SUPERTYPE);
			if ((supertype != null) && supertype.isInt()) {
				tracker.setTemplateId(Integer.valueOf(supertype.asInt()));
			}

			JsonNode keyName = attributes.remove(KEY_NAME);
			if ((keyName != null) && keyName.isTextual()) {
				tracker.setKeyName(StringUtils.trimToNull(keyName.asText()));
			}

			JsonNode template = attributes.remove(TEMPLATE);
			if ((template != null) && template.isBoolean()) {
				tracker.setTemplate(template.asBoolean());
			}

			JsonNode workflow = attributes.remove(WORKFLOW);
			if ((workflow != null) && workflow.isBoolean()) {
				tracker.setUsingWorkflow(workflow.asBoolean());
			}

			JsonNode visible = attributes.remove(VISIBLE);
			if ((visible != null) && visible.isBoolean()) {
				tracker.setVisible(visible.asBoolean());
			}
		}
	}

	/**
	 * @see AbstractReferableDaoImpl#prepare(com.oblavel.codebeamer.persistence.dto.ReferableDto, com.oblavel.codebeamer.persistence.dto.BinaryStreamDto, boolean)
	 */
	@Override
	@Deprecated
	public void prepare(TrackerDto tracker, BinaryStreamDto content, boolean existing) {
		// by default trackers are visible on UI
		if (tracker.getVisible() == null) {
			tracker.setVisible(Boolean.TRUE);
		}
		// A tracker without a stereotype is given the ISSUE type.
		if (tracker.getIssueTypeId() == null) {
			tracker.setType(TrackerTypeDto.ISSUE);
		}
		// Key names are cut to at most 20 characters before storing.
		tracker.setKeyName(PersistenceUtils.truncateString(tracker.getKeyName(), 20));
	}

	/**
	 * @see GenericDaoImpl#create(org.springframework.transaction.TransactionStatus, Identifiable, BinaryStreamDto)
	 */
	@Override
	@Deprecated
	public void create(TransactionStatus trans, TrackerDto tracker, BinaryStreamDto content) throws Exception {
		// The default layout is set up only when no template is given. The NO_DEFAULT_LAYOUT
		// marker suppresses it and is cleared before insert, so it is never persisted.
		boolean setupDefaultLayout = tracker.getTemplateId() == null;
		// NO_DEFAULT_LAYOUT suppresses the default layout setup and is not stored as template
		if (NO_DEFAULT_LAYOUT.equals(tracker.getTemplateId())) {
			tracker.setTemplateId(null);
		}

		create("createTracker", tracker);
		if (setupDefaultLayout) {
			// Layout setup needs the generated tracker id, so it must follow the insert.
			layoutBuilder.setup(trans, tracker, getProjectRoles(tracker.getProject(), null));
		}
		// The layout cache is cleared for the new id after any layout setup.
		trackerLayoutDao.clearLayoutCacheByNewTracker(tracker.getId());
	}

	/**
	 * @see GenericDaoImpl#copy(org.springframework.transaction.TransactionStatus, com.oblavel.codebeamer.persistence.dto.base.Identifiable, Identifiable)
	 */
	@Override
	@Deprecated
	public void copy(TransactionStatus trans, VersionReferenceDto<? extends TrackerDto> source, TrackerDto target) throws Exception {
		// A copy becomes a non-template, visible tracker derived from the source id, with the
		// source's type and workflow flag. No layout is built here.
		target.setType(source.getDto().getType());
		target.setUsingWorkflow(source.getDto().isUsingWorkflow());
		target.setTemplateId(source.getId());
		target.setTemplate(false);
		target.setVisible(Boolean.TRUE);
		create("createTracker", target);
	}

	/**
	 * Collects the names of the tracker attributes that differ between the head and the specified tracker.
	 *
	 * @param head is the persistent head revision of the tracker.
	 * @param tracker is the actual state of the tracker.
	 * @param diff will complete the list of modified fields in source element.
	 */
	 @Override
	 @Deprecated
	public void needsNewRevision(TrackerDto head, TrackerDto tracker, List<String> diff) {
		if (NamedDto.compareString(head.getKeyName(), tracker.getKeyName()) != 0) {
			diff.add(KEY_NAME);
		}
		// A stereotype change is accepted only when the old and new types are compatible;
		// otherwise it throws.
		if (IdentifiableDto.compareInteger(tracker.getIssueTypeId(), head.getIssueTypeId()) != 0) {
			if (!TrackerTypeDto.isCompatible(head.getType(), tracker.getType())) {
				throw new IllegalArgumentException("The new tracker stereotype is incompatible with the current type of this tracker");
			}
			diff.add(STEREOTYPE);
		}
		if (IdentifiableDto.compareInteger(tracker.getTemplateId(), head.getTemplateId()) != 0) {
			diff.add(SUPERTYPE);
		}
		if (tracker.isTemplate() != head.isTemplate()) {
			diff.add(TEMPLATE);
		}
		if (tracker.isUsingWorkflow() != head.isUsingWorkflow()) {
			diff.add("usingWorkflow");
		}
		// A null visibility is treated as false when comparing.
		if (Boolean.TRUE.equals(tracker.getVisible()) != Boolean.TRUE.equals(head.getVisible())) {
			diff.add(VISIBLE);
		}
	 }

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.VersionedDao#update(com.oblavel.codebeamer.persistence.dto.base.Versioned)
	 */
	@Override
	public void update(TrackerDto tracker) {
		artifactDao.update(tracker);
	}


	/**
	 * @see GenericDaoImpl#update(org.springframework.transaction.TransactionStatus, com.oblavel.codebeamer.persistence.dto.base.Versioned, Identifiable, com.oblavel.codebeamer.persistence.dto.BinaryStreamDto)
	 */
	@Override
	@Deprecated
	public void update(TransactionStatus trans, TrackerDto head, TrackerDto tracker, BinaryStreamDto content) throws Exception {
		String sqlId = "updateTracker";

		if (NO_DEFAULT_LAYOUT.equals(tracker.getTemplateId())) {
			tracker.setTemplateId(null);
		}
		// A change of project or template switches to the hierarchy update statement.
		if (!IdentifiableDto.equals(head.getProject(), tracker.getProject()) ||
			(IdentifiableDto.compareInteger(head.getTemplateId(), tracker.getTemplateId()) != 0)) {
			sqlId = "updateTrackerHierarchy";
		}
		// Caches are evicted only when a row changed, and under the generic reference id as well.
		if (update(sqlId, tracker) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.TRACKER_TYPE, tracker.getId());
				if (head.getGenericReferenceId() != null) {
					session.remove(EntityCache.TRACKER_TYPE, head.getGenericReferenceId());
				}
				session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
			}
		}
	}

	/**
	 * Resets layout, status, and choices settings of the specified artifact within its effective project scope.
	 *
	 * @param tracker is the tracker to be reseted.
	 * @param resetLayout TRUE if the layout needs to be reseted.
	 * @param resetStatus TRUE if the status labels needs to be reseted.
	 * @param resetChoices TRUE if the selection labels needs to be reseted.
	 * @param resetWorkflow TRUE if the workflow rules need to be reseted.
	 */
	@Override
	public void reset(final TrackerDto tracker, final boolean resetLayout, final boolean resetStatus,
							final boolean resetChoices, final boolean resetWorkflow) throws IOException {
		// A tracker needs an id and a type to be reset; otherwise the call is a no-op.
		if ((tracker != null) && (tracker.getId() != null) && (tracker.getType() != null)) {
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(TransactionStatus trans) throws Exception {
					layoutBuilder.reset(trans, tracker, getProjectRoles(tracker.getProject(), null),
									  resetLayout, resetStatus, resetChoices, resetWorkflow);
					return null;
				}
			});
		}
	}

	/**
	 * Marks the tracker and all its owned data as deleted.
	 *
	 * @param trans is the database transaction instance.
	 * @param trackerIds is the list of tracker identifiers to mark as deleted.
	 */
	@Override
	@Deprecated
	public void remove(TransactionStatus trans, Collection<Integer> trackerIds) throws Exception {
		remove(trans, trackerIds, false);
	}

	/**
	 * Restores the tracker and all its owned data from deleted state.
	 *
	 * @param trans is the database transaction instance.
	 * @param trackerIds is the list of tracker identifiers to restore.
	 */
	@Override
	@Deprecated
	public void restore(TransactionStatus trans, Collection<Integer> trackerIds) throws Exception {
		remove(trans, trackerIds, true);
	}

	/**
	 * Marks the trackers and all their owned data as deleted to prevent any operation on the trackers.
	 *
	 * @param trans is the database transaction.
	 * @param objectIds is the list of tracker identifiers.
	 * @param restore TRUE to undelete trackers
	 */
	private void remove(TransactionStatus trans, Collection<Integer> objectIds, boolean restore) throws Exception {
		// Only ids that validate as trackers are processed. The reference ids of those trackers
		// are appended so that history, item flags and caches are handled under both ids.
		List<Integer> trackerIds = getSqlSession().selectList("validateTrackerIds", getInClause("id", objectIds));
		if ((trackerIds != null) && (trackerIds.size() > 0)) {
			List<Integer> oldIds = getSqlSession().selectList("selectArtifactReferenceIds", getInClause("id", trackerIds));
			trackerIds.addAll(oldIds);
			// remove tracker series from history entries
			batch(trans, 3, 200, "deleteTrackerNavigationHistory", trackerIds);
			if (restore) {
				trackerItemStatusBasedReferenceDao.restoreItemsByTracker(trackerIds);
			} else {
				trackerItemStatusBasedReferenceDao.removeItemsByTracker(trackerIds);
			}
			Cache cache = getCache();
			if (cache != null) {
				// The cache key is built with a null user, matching the user-independent key used
				// for tracker entries.
				UserDto user = null;
				for (Integer trackerId : trackerIds) {
					cache.removeObject(getCacheKey(user, trackerId));
				}
			}
			// The whole item cache is cleared because items of the affected trackers cannot be
			// singled out.
			cache = getDaoCacheSupport().getCache("item-cache");
			if (cache != null) {
				cache.clear();
			}
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.TRACKER_TYPE, trackerIds);
				session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
			}
		}
	}

	/**
	 * Removes only the specified objects from persitent storage.
	 *
	 * @param objectId is the unique identifier of the object to delete.
	 */
	@Override
	public void delete(UserDto user, Integer objectId) {
		artifactDao.delete(user, objectId);
	}

	/**
	 * Removes only the specified objects from persitent storage.
	 *
	 * @param objectIds is a list of object unique identifiers to delete.
	 * @param listeners are the listeners notified about the deletion.
	 */
	public void delete(UserDto user, Collection<?> objectIds, ArtifactDao.DeleteListener... listeners) {
		artifactDao.delete(user, objectIds, listeners);
	}

	/**
	 * Deletes the tracker and all its owned data according unregistered content.
	 *
	 * @param trans is the database transaction instance.
	 * @param objectIds is the list of tracker identifiers.
	 */
	@Override
	@Deprecated
	public void delete(TransactionStatus trans, Collection<Integer> objectIds) throws Exception {
		// Dependent rows are deleted before the tracker row in batches of 200. Item-level links,
		// history, activities, labels and the items themselves go first; tracker-level rows are
		// deleted after the tracker row.
		List<Integer> trackerIds = getSqlSession().selectList("validateTrackerIds", getInClause("id", objectIds));
		if ((trackerIds != null) && (trackerIds.size() > 0)) {
			List<Integer> oldIds = getSqlSession().selectList("selectArtifactReferenceIds", getInClause("id", trackerIds));
			// remove the linked items from trackers
			batch(trans, 3, 200, "deleteTrackerItemsNavigationHistory", trackerIds);
			batch(trans, 3, 200, "deleteTrackerItemsAssociations", trackerIds);
			batch(trans, 3, 200, "deleteAssociationsToTrackerItems", trackerIds);
			batch(trans, 3, 200, "deleteTrackerItemsReferences", trackerIds);
			batch(trans, 3, 200, "deleteReferencesToTrackerItems", trackerIds);
			batch(trans, 3, 200, "deleteTrackerItemsActivities", trackerIds);
			batch(trans, 3, 200, "deleteTrackerItemsRatings", trackerIds);
			batch(trans, 3, 200, "deleteTrackerItemsLabels", trackerIds);
			batch(trans, 3, 200, "deleteTrackerItemsByTracker", trackerIds);
			batch(trans, 3, 200, "deleteOrphanedTrackerItemAttachments", trackerIds);
			batch(trans, 3, 200, "deleteTracker", trackerIds);

			// remove the linked items from tracker
			batch(trans, 3, 200, "deleteTrackerLabels", trackerIds);
			batch(trans, 3, 200, "deleteTrackerReferences", trackerIds);
			batch(trans, 3, 200, "deleteReferencesToTracker", trackerIds);
			batch(trans, 3, 200, "deleteTrackerAssociations", trackerIds);
			batch(trans, 3, 200, "deleteAssociationsToTracker", trackerIds);
			batch(trans, 3, 200, "deleteTrackerReferenceFilters", trackerIds);
			batch(trans, 3, 200, "deleteTrackerNavigationHistory", trackerIds);
			batch(trans, 3, 200, "deleteTrackerStatsByTracker", trackerIds);

			// remove data from session cache
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.TRACKER_TYPE, trackerIds);
				// Session entries are evicted under both the current and the old reference ids.
				session.remove(EntityCache.TRACKER_TYPE, oldIds);
				session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
			}
		}
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerDao#removeFromCache(java.lang.Integer)
	 */
	@Override
	public void removeFromCache(Integer trackerId) {
		Cache cache = getCache();
		if ((trackerId != null) && (cache != null)) {
			TrackerDto tracker = getFromIbatisCache(cache, null, trackerId);
			if (tracker != null) {
				cache.removeObject(getCacheKey((UserDto) null, tracker.getId()));
				if (tracker.getGenericReferenceId() != null) {
					cache.removeObject(getCacheKey((UserDto) null, tracker.getGenericReferenceId()));
				}
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.remove(EntityCache.TRACKER_TYPE, tracker.getId());
					if (tracker.getGenericReferenceId() != null) {
						session.remove(EntityCache.TRACKER_TYPE, tracker.getGenericReferenceId());
					}
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
				}
			}
		}
	}

	/**
	 * Creates the read-only cache entry of the specified tracker.
	 */
	@Override
	public TrackerDto createIbatisCacheEntry(TrackerDto object) {
		if (object instanceof ScmRepositoryDto) {
			return new ReadOnlyScmRepositoryDto((ScmRepositoryDto) object);
		}
		if (object instanceof BranchDto) {
			return new ReadOnlyBranchDto((BranchDto) object);
		}
		return super.createIbatisCacheEntry(object);
	}

	/**
	 * Returns a set of permissions, which should be granted to all users who belongs to the same project
	 * where this role belong to but not addressed explicitly in the list of revoked permissions.
	 *
	 * @param tracker is the tracker to filter permissions of the speciried role.
	 * @param role is the role to filter tracker permissions.
	 * @param projectPermissions specifies the project permissions of the specified role.
	 * @param changes are optional user changes of default permissions.
	 * @return all default permissions of the specified role.
	 */
	@Override
	public int getDefaultPermissions(TrackerDto tracker, RoleDto role, int projectPermissions, String changes) {
		// Defaults start from every tracker permission. Without the admin project permission
		// matching the tracker kind (CMDB admin for categories, tracker admin otherwise), the
		// edit-others, mass, close, delete and subscription permissions are removed before the
		// user changes are applied.
		EnumSet<TrackerPermission> trackerPermissions = EnumSet.allOf(TrackerPermission.class);

		ProjectPermission adminPermission = tracker.isCategory() ? ProjectPermission.cmdb_admin : ProjectPermission.tracker_admin;
		if (!adminPermission.check(projectPermissions)) {
			trackerPermissions.remove(TrackerPermission.issue_edit_not_own);
			trackerPermissions.remove(TrackerPermission.issue_mass_edit);
			trackerPermissions.remove(TrackerPermission.issue_attachment_edit);
			trackerPermissions.remove(TrackerPermission.issue_close);
			trackerPermissions.remove(TrackerPermission.issue_delete);
			trackerPermissions.remove(TrackerPermission.issue_subscribe_others);
			trackerPermissions.remove(TrackerPermission.tracker_subscribe_others);
			trackerPermissions.remove(TrackerPermission.tracker_subscribers_view);
		}
		trackerPermissions = EnumSetHandler.applyChanges(TrackerPermission.class, trackerPermissions, changes);

		// The encoded enum set is narrowed to int, so only permission ordinals that fit in 32 bits
		// survive.
		int bitmask = (int) EnumSetHandler.encode(trackerPermissions);
		// The Project Admin role, or any role holding project_admin, additionally receives the
		// project admin set. checkDependencies runs last in both branches so that the bitmask
		// stays consistent.
		if (!"Project Admin".equals(role.getName()) &&
							!ProjectPermission.project_admin.check(projectPermissions)) {
			return TrackerPermission.checkDependencies(bitmask);
		}

		return TrackerPermission.checkDependencies(bitmask | getProjectAdminPermissions());
	}

	/**
	 * Returns the permission set of the project and tracker administrators.
	 *
	 * @return permission set of the built-in role "Project Admin".
	 */
	@Override
	public int getProjectAdminPermissions() {
		return TrackerPermission.getProjectAdminAccess();
	}

	@Override
	public int checkPermissions(int bitmask) {
		return TrackerPermission.checkDependencies(bitmask);
	}


	/**
	 * @see ArtifactDaoImpl#decode(String)
	 */
	@Override
	public Set<? extends EntityPermission<TrackerDto>> decode(int bitmask) {
		return EnumSetHandler.decode(TrackerPermission.class, bitmask);
	}

	/**
	 * @see ArtifactDaoImpl#decode(String)
	 */
	@Override
	public TrackerPermission decode(String name) {
		return TrackerPermission.valueOf(name);
	}

	/**
	 * Returns the list of project roles with their granted permissions.
	 *
	 * @param project is the project to list project roles of its members.
	 * @param roleIds are the optional list of role identifiers to filter project roles.
	 * @return the list of configured project roles and their project permissions.
	 */
	public Map<RoleDto, ArtifactDto> getProjectRoles(ProjectDto project, Collection<?> roleIds) {
		Map<RoleDto, ArtifactDto> result = Collections.emptyMap();
		Set<Integer> filter = PersistenceUtils.grabIdSet(roleIds);

		// A non-null but empty role filter returns no roles, unlike a null filter, which returns
		// all roles of the project.
		if ((project != null) && (project.getId() != null) && ((filter == null) || (filter.size() > 0))) {
			List<ArtifactDto> projectRoleDefs = artifactDao.findByScopeAndName(null, project.getId(), null, null, Boolean.FALSE, false, Collections.singletonList(Integer.valueOf(19)));
			if ((projectRoleDefs != null) && (projectRoleDefs.size() > 0)) {
				result = new HashMap<RoleDto, ArtifactDto>(projectRoleDefs.size());
				for (ArtifactDto projectRoleDef : projectRoleDefs) {
					// Role definitions are artifacts whose generic reference id is the role id.
					// The filter and the role lookup both use it, and definitions whose role
					// cannot be found are skipped.
					if ((filter == null) || filter.contains(projectRoleDef.getGenericReferenceId())) {
						RoleDto role = roleDao.findById(projectRoleDef.getGenericReferenceId());
						if (role != null) {
							result.put(role, projectRoleDef);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Assigns the initial access permission set of the specified tracker for its authorized members.
	 * Granted permissions will be calculated according to the permissions of the project roles and configured overrides.
	 *
	 * @param tracker is the tracker.
	 */
	@Override
	public void setDefaultPermissions(TrackerDto tracker, String changes) {
		setDefaultPermissions(tracker, this, 0, null, changes);
	}

	/**
	 * Assigns the initial access permission set of the specified tracker for its authorized members.
	 * Granted permissions will be calculated according to the permissions of the project roles and configured overrides.
	 *
	 * @param tracker is the tracker.
	 * @param projectRoleIds are the optional list of project roles whose permissions are used to grant access permissions (by default all project roles are used).
	 */
	@Override
	public void setDefaultPermissions(TrackerDto tracker, Collection<?> projectRoleIds, String changes) {
		setDefaultPermissions(tracker, this, 0, projectRoleIds, changes);
	}

	/**
	 * Assigns the initial access permission set of the specified tracker for its authorized members.
	 * Granted permissions will be calculated according to the permissions of the project roles and configured overrides.
	 *
	 * @param tracker is the tracker.
	 * @param projectRoles are the optional list of project roles whose permissions are used to grant access permissions (by default all project roles are used).
	 */
	public <T extends TrackerDto> void setDefaultPermissions(T tracker,
														EntityPermissionHandler<T> permissionHandler, int ownerPermissions,
														Collection<?> projectRoles	   /* All project roles if not specified */,
														String changes) {
		if ((tracker != null) && (tracker.getId() != null) && (tracker.getProject() != null) && (permissionHandler != null)) {
			Map<RoleDto, ArtifactDto> projectRoleDefs = getProjectRoles(tracker.getProject(), projectRoles);
			if ((projectRoleDefs != null) && (projectRoleDefs.size() > 0)) {
				Map<RoleDto, Integer> trackerPermissions = Collections.emptyMap();
				if (StringUtils.isNotBlank(changes)) {
					trackerPermissions = new HashMap<RoleDto, Integer>(projectRoleDefs.size());

					// changes has the form "Role A:perm changes;Role B:perm changes". Tokens
					// without a role name or without text after ':' are skipped, as are unknown
					// role names. Each role's defaults are computed from its project permission (0
					// when missing) plus its change string.
					StringTokenizer parser = new StringTokenizer(changes, ";");
					while (parser.hasMoreTokens()) {
						String roleChanges = StringUtils.trimToNull(parser.nextToken());
						if (roleChanges != null) {
							String roleName = StringUtils.trimToNull(StringUtils.substringBefore(roleChanges, ":"));
							if (roleName != null) {
								roleChanges = StringUtils.trimToNull(StringUtils.substringAfter(roleChanges, ":"));
								if (roleChanges != null) {
									RoleDto role = roleDao.findByName(roleName);
									if (role != null) {
										ArtifactDto projectRole = projectRoleDefs.get(role);
										Integer projectPermission = ((projectRole != null) && (projectRole.getStatus() != null)) ? projectRole.getStatus().getId() : null;

										trackerPermissions.put(role, permissionHandler.getDefaultPermissions(tracker, role, ((projectPermission != null) ? projectPermission.intValue() : 0), roleChanges));
									}
								}
							}
						}
					}
				}

				List<AccessPermissionDto> defaultPermissions = new ArrayList<AccessPermissionDto>(1 + projectRoleDefs.size());
				// The owner entry is added only for a positive ownerPermissions. When the project
				// has no matching roles, the owner entry alone is stored.
				if (ownerPermissions > 0) {
					defaultPermissions.add(new AccessPermissionDto(null, AclCache.OBJECT_OWNER, ownerPermissions));
				}

				for (Map.Entry<RoleDto, ArtifactDto> projectRole : projectRoleDefs.entrySet()) {
					Integer trackerPermission = trackerPermissions.get(projectRole.getKey());
					// A role without its own change entry may inherit one from a template role.
					// Template role names are read from the comma-separated description of its
					// project role definition, and the first name that has a change entry wins.
					// This happens only when some changes were given.
					if ((trackerPermission == null) && (trackerPermissions.size() > 0) && (projectRole.getValue().getDescription() != null)) {
						// look for overrides in the template roles
						StringTokenizer parser = new StringTokenizer(projectRole.getValue().getDescription(), ",");
						while ((trackerPermission == null) && parser.hasMoreTokens()) {
							RoleDto template = roleDao.findByName(StringUtils.trimToNull(parser.nextToken()));
							if (template != null) {
								trackerPermission = trackerPermissions.get(template);
							}
						}
					}
					// Roles left without a value get plain defaults, computed from their project
					// permission with no changes.
					if (trackerPermission == null) {
						Integer projectPermission = (projectRole.getValue().getStatus() != null) ? projectRole.getValue().getStatus().getId() : null;

						trackerPermission = permissionHandler.getDefaultPermissions(tracker, projectRole.getKey(), ((projectPermission != null) ? projectPermission.intValue() : 0), null);
					}

					defaultPermissions.add(new AccessPermissionDto(projectRole.getKey(), trackerPermission.intValue()));
				}

				artifactDao.setAccessPermissions(tracker.getId(), null, defaultPermissions);
			} else if (ownerPermissions > 0) {
				artifactDao.setAccessPermissions(tracker.getId(), null,
														Collections.singletonList
															(new AccessPermissionDto(new AccessPermissionDto
																				   (null, AclCache.OBJECT_OWNER,
																					ownerPermissions))));
			}
		}
	}

	/**
	 * Normalizes the proposed access permission set of the specified object.
	 *
	 * @param artifactId is the unique identifier of the object to set access permissions.
	 * @param permissions is the collection of proposed access permission items to this object.
	 * @param objectIds will be completed with obsolete access permission objects (usually the direct children) to be refresh in cache.
	 * @return the reduced (minimized) or normalized list of access permissions proposed according to the configurable permission overrides.
	 */
	@Override
	@Deprecated
	public List<AccessPermissionDto> prepareAccessPermissions(final Integer artifactId, final List<AccessPermissionDto> permissions, Set<Integer> objectIds) {
		List<AccessPermissionDto> result = permissions;
		TrackerDto tracker = findById(artifactId);
		if (tracker != null) {
			result = prepareAccessPermissions(tracker, this, permissions, objectIds);
		}

		return result;
	}

	/**
	 * Normalizes the proposed access permission set of the specified object.
	 *
	 * @param tracker is the object to set access permissions.
	 * @param permissions is the collection of proposed access permission items to this object.
	 * @param objectIds will be completed with obsolete access permission objects (usually the direct children) to be refresh in cache.
	 * @return the reduced (minimized) or normalized list of access permissions proposed according to the configurable permission overrides.
	 */
	public <T extends TrackerDto> List<AccessPermissionDto> prepareAccessPermissions(T tracker, EntityPermissionHandler<T> permissionHandler, final List<AccessPermissionDto> permissions, Set<Integer> objectIds) {
		List<AccessPermissionDto> result = permissions;
		if ((tracker != null) && (permissionHandler != null)) {
			// Proposed entries are split into role-keyed and field-keyed maps. A later duplicate
			// for the same key replaces an earlier one. Entries with neither role nor field are
			// ignored, and access is normalised through checkPermissions.
			Map<Integer, AccessPermissionDto> accessPerField = new HashMap<Integer, AccessPermissionDto>(4);
			Map<Integer, AccessPermissionDto> accessPerRole = new HashMap<Integer, AccessPermissionDto>((permissions != null) ? (permissions.size() + 1) : 1);
			if ((permissions != null) && (permissions.size() > 0)) {
				for (AccessPermissionDto permission : permissions) {
					if ((permission != null) && ((permission.getRoleId() != null) || (permission.getFieldId() != null))) {
						int access = permissionHandler.checkPermissions(permission.getAccess());
						if (permission.getRoleId() != null) {
							accessPerRole.put(permission.getRoleId(), new AccessPermissionDto(permission.getRoleId(), null, access));
						} else {
							accessPerField.put(permission.getFieldId(), new AccessPermissionDto(null, permission.getFieldId(), access));
						}
					}
				}
			}

			// append the project admin default permissions
			RoleDto projAdminRole = roleDao.findByName("Project Admin");
			if (projAdminRole != null) {
				AccessPermissionDto projAdminPerm = accessPerRole.get(projAdminRole.getId());
				if (projAdminPerm != null) {
					projAdminPerm.grant(permissionHandler.getProjectAdminPermissions());
				} else {
					accessPerRole.put(projAdminRole.getId(),
									  new AccessPermissionDto(projAdminRole, permissionHandler.getProjectAdminPermissions()));
				}
			}

			// Repository-type trackers skip template reduction and descendant refresh.
			if (!TrackerTypeDto.isRepositoryType(tracker.getType())) {
				// reduce by the configured permission overrides
				NodeHierarchy.Node template = null;
				NodeHierarchy.Node node = getTrackerInHierarchy(tracker.getId());
				if ((node != null) && ((template = node.getParent()) != null)) {
					// reduce the changes by template permissions
					List<AccessPermissionDto> templatePermissions = null;
					// Template permissions come from the session cache when one is bound to the
					// thread. Otherwise they are read from the artifact DAO, using the null scope
					// key.
					SessionCache session = SessionCache.getInstance();
					if (session != null) {
						templatePermissions = session.getObjectAccessPermissions(template.getId(), null);
					} else {
						Map<Integer, Map<Integer, List<AccessPermissionDto>>> templateMap = artifactDao.getAccessPermissions(Collections.singleton(template.getId()));
						Map<Integer, List<AccessPermissionDto>> defaultScope = (templateMap != null) ? templateMap.get(template.getId()) : null;
						templatePermissions = (defaultScope != null) ? defaultScope.get(null) : null;
					}

					if ((templatePermissions != null) && (templatePermissions.size() > 0)) {
						Integer keyId = null;
						Map<Integer, AccessPermissionDto> accessMap = null;
						for (AccessPermissionDto templatePermission : templatePermissions) {
							if ((templatePermission != null) && ((templatePermission.getRoleId() != null) || (templatePermission.getFieldId() != null))) {
								if (templatePermission.getRoleId() != null) {
									keyId = templatePermission.getRoleId();
									accessMap = accessPerRole;
								} else {
									keyId = templatePermission.getFieldId();
									accessMap = accessPerField;
								}
								// Only the difference from the template is stored. The mask holds
								// the bits that differ, and the access keeps only the granted bits
								// among them. An entry equal to its template is dropped, because
								// it inherits unchanged.
								AccessPermissionDto overloaded = accessMap.get(keyId);
								if (overloaded != null) {
									// Example: proposed 0b1100 against template 0b1010 gives mask
									// 0b0110. After revoking the unmasked bits, access is 0b0100.
									int different = (overloaded.getAccess() ^ templatePermission.getAccess());
									if (different != 0) {
										overloaded.setMask(different);
										overloaded.revoke(~different);
									} else {
										accessMap.remove(keyId);
									}
								} else if (templatePermission.getAccess() != 0) {
									AccessPermissionDto overload = templatePermission.clone();
									overload.setMask(templatePermission.getAccess());
									overload.setAccess(0);
									accessMap.put(keyId, overload);
								}
							}
						}
					}
				}

				// append children to refresh data in cache
				if ((node != null) && node.hasChildren()) {
					NodeHierarchy.Enumerator it = node.descendantEnumerator();
					while (it.hasMoreElements()) {
						objectIds.add(it.nextElement().getId());
					}
				}
			}

			result = new ArrayList<AccessPermissionDto>(accessPerField.size() + accessPerRole.size());
			result.addAll(accessPerField.values());
			result.addAll(accessPerRole.values());
			// Item entries are evicted from the session cache because their readable and writable
			// state may depend on the changed tracker permissions.
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
			}
		}

		return result;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.AclCacheDao#getAccessPermissions(java.util.Collection)
	 */
	@Override
	@Deprecated
	public void getAccessPermissions(Set<Integer> artifactIds, Map<Integer, Map<Integer, List<AccessPermissionDto>>> result) {
		// Computes the effective permissions of derived trackers by layering template permissions
		// from the root template down to the tracker. The caller's result map is rewritten in
		// place.
		if ((artifactIds != null) && (artifactIds.size() > 0) && (result != null)) {
			Set<Integer> templateIds = null;
			NodeHierarchy templateHierarchy = getTrackerTemplateHierarchy();
			Set<Integer> trackerIds = new HashSet<Integer>(artifactIds);
			// Only trackers below level 1, and with a type id below the changeset type, take part.
			// All others are dropped from the working set, and their entries in the result are
			// left untouched.
			for (Iterator<Integer> it = trackerIds.iterator(); it.hasNext(); ) {
				NodeHierarchy.Node tracker = templateHierarchy.getNode(it.next());
				if ((tracker != null) && (tracker.getLevel() > 1) &&
					(tracker.getTypeId() < TrackerTypeDto.CHANGESET.getId().intValue())) {
					if (templateIds == null) {
						templateIds = new HashSet<Integer>();
					}
					// All ancestors are collected, not just the direct parent, because every level
					// can contribute overrides.
					for (NodeHierarchy.Node template = tracker.getParent(); template != null; template = template.getParent()) {
						templateIds.add(template.getId());
					}
				} else {
					it.remove();
				}
			}

			if (trackerIds.size() > 0) {
				Map<Integer, List<AccessPermissionDto>> templatePermissions = Collections.emptyMap();
				if ((templateIds != null) && (templateIds.size() > 0)) {
					Map<String, Object> params = new HashMap<String, Object>(4);
					// Query shape depends on the id count: one id by equality, fewer than 500 as a
					// list parameter, and 500 or more as a pre-built IN clause.
					if (templateIds.size() == 1) {
						params.put("objectId", templateIds.iterator().next());
					} else if (templateIds.size() < 500) {
						params.put("objectIds", new ArrayList<Integer>(templateIds));
					} else {
						params.put("objectIdInClause", getInClause("object_id", templateIds));
					}
					params.put("taskId", null);
					List<TrackerFieldAccessPermissionDto> found = findList("findArtifactAccessPermissions", params);
					if ((found != null) && (found.size() > 0)) {
						templatePermissions = new HashMap<Integer, List<AccessPermissionDto>>(templateIds.size());
						for (TrackerFieldAccessPermissionDto trackerPermission : found) {
							List<AccessPermissionDto> trackerPermissions = templatePermissions.get(trackerPermission.getId());
							if (trackerPermissions == null) {
								templatePermissions.put(trackerPermission.getId(), trackerPermissions = new ArrayList<AccessPermissionDto>());
							}
							trackerPermissions.add(trackerPermission.getGranted());
						}
					}
				}
				for (Integer trackerId : trackerIds) {
					NodeHierarchy.Node tracker = templateHierarchy.getNode(trackerId);
					List<NodeHierarchy.Node> path = tracker.getPath();
					Map<Integer, List<AccessPermissionDto>> resultMap = result.get(trackerId);
					Map<Integer, AccessPermissionDto> rolePermissions = new HashMap<Integer, AccessPermissionDto>();
					Map<Integer, AccessPermissionDto> fieldPermissions = new HashMap<Integer, AccessPermissionDto>(4);
					// The path is walked in reverse. The result therefore depends on the order
					// NodeHierarchy.getPath() returns, so that later nodes refine earlier ones.
					// The tracker's own entry comes from the result map's null-scope list;
					// ancestors come from the template query.
					for (ListIterator<NodeHierarchy.Node> it = path.listIterator(path.size()); it.hasPrevious(); ) {
						NodeHierarchy.Node node = it.previous();
						List<AccessPermissionDto> permissions = null;
						if (node == tracker) {
							permissions = (resultMap != null) ? resultMap.get(null) : null;
						} else {
							permissions = templatePermissions.get(node.getId());
						}
						if ((permissions != null) && (permissions.size() > 0)) {
							for (AccessPermissionDto permission : permissions) {
								if ((permission != null) && ((permission.getRoleId() != null) || (permission.getFieldId() != null))) {
									Integer keyId = null;
									Map<Integer, AccessPermissionDto> accessMap = null;
									if (permission.getRoleId() != null) {
										keyId = permission.getRoleId();
										accessMap = rolePermissions;
									} else {
										keyId = permission.getFieldId();
										accessMap = fieldPermissions;
									}
									AccessPermissionDto merged = accessMap.get(keyId);
									// The first level that mentions a role or field sets its
									// access outright. A later entry with a mask revokes only the
									// masked bits and then grants its own bits; an entry without a
									// mask replaces the access entirely.
									if (merged == null) {
										merged = new AccessPermissionDto(permission.getRoleId(), permission.getFieldId(), permission.getAccess());
										accessMap.put(keyId, merged);
									} else {
										// Example: merged access 0b1011, mask 0b0011, access
										// 0b0001. Revoke gives 0b1000, and grant gives 0b1001.
										if (permission.getMask() != null) {
											merged.revoke(permission.getMask().intValue());
											merged.grant(permission.getAccess());
										} else {
											merged.setAccess(permission.getAccess());
										}
									}
									// A merged access of 0 stays in the list. An explicit
									// all-revoked override is distinct from having no entry.
									if (merged.getAccess() == 0) {
										// empty permission overrides are kept as valid overrides
									}
								}
							}
						}
					}

					// Merged entries replace the tracker's null-scope list, wrapped read-only so
					// cached results cannot be altered. Field entries come before role entries.
					if ((fieldPermissions.size() > 0) || (rolePermissions.size() > 0)) {
						List<AccessPermissionDto> resultList = null;
						if ((resultMap != null) && !resultMap.isEmpty()) {
							resultList = resultMap.get(null);
						} else {
							result.put(trackerId, resultMap = new HashMap<Integer, List<AccessPermissionDto>>(2));
						}
						if (resultList == null) {
							resultMap.put(null, resultList = new ArrayList<AccessPermissionDto>(fieldPermissions.size() + rolePermissions.size()));
						} else {
							resultList.clear();
						}
						for (AccessPermissionDto merged : fieldPermissions.values()) {
							resultList.add(new ReadOnlyAccessPermissionDto(merged));
						}
						for (AccessPermissionDto merged : rolePermissions.values()) {
							resultList.add(new ReadOnlyAccessPermissionDto(merged));
						}
					} else if (resultMap != null) {
						resultMap.remove(null);
						if (resultMap.isEmpty()) {
							result.remove(trackerId);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the access permissions overloaded by the specified derived tracker.
	 *
	 * @param trackerId is the (derived) tracker to find its overloaded permissions.
	 * @return the overloaded permission masks per role identifier or negated field identifier.
	 */
	@Override
	public Map<Integer, Integer> getOverloadedAccessPermissions(Integer trackerId) {
		Map<Integer, Integer> result = Collections.emptyMap();
		NodeHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
		// Only trackers below level 1 carry overrides; others return an empty map.
		if ((tracker != null) && (tracker.getLevel() > 1)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("objectId", trackerId);
			params.put("taskId", null);

			List<TrackerFieldAccessPermissionDto> overloaded = findList("findArtifactAccessPermissions", params);
			if ((overloaded != null) && (overloaded.size() > 0)) {
				result = new HashMap<Integer, Integer>(overloaded.size());
				for (TrackerFieldAccessPermissionDto permission : overloaded) {
					AccessPermissionDto overload = permission.getGranted();
					if ((overload != null) && ((overload.getRoleId() != null) || (overload.getFieldId() != null))) {
						// Role overrides are keyed by role id and field overrides by the negated
						// field id, so both share one map. Example: field 12 becomes key -12. The
						// value is the mask when present, else the access.
						result.put((overload.getRoleId() != null) ? overload.getRoleId() : Integer.valueOf(-1 * overload.getFieldId()),
												  ((overload.getMask() != null) ? overload.getMask() : overload.getAccess()));
					}
				}
			}
		}

		return result;
	}

	public Map<Integer, Integer> getOldToNewIds() {
		// The map is built lazily once under the instance lock and published unmodifiable.
		// resetOldToNewIds() clears it so that the next call reloads.
		Map<Integer, Integer> result = oldToNewIds;
		if (result == null) {
			synchronized (this) {
				result = oldToNewIds;
				if (result == null) {
					List<ReferenceDto<?>> found = findList("findTrackerReferenceIds");
					if ((found != null) && (found.size() > 0)) {
						Map<Integer, Integer> loaded = new HashMap<Integer, Integer>(found.size());
						for (ReferenceDto<?> oldToNew : found) {
							// Each reference row maps its type id (the old id) to its id (the new
							// id).
							loaded.put(oldToNew.getTypeId(), oldToNew.getId());
						}
						result = Collections.unmodifiableMap(loaded);
					} else {
						result = Collections.emptyMap();
					}
					oldToNewIds = result;
				}
			}
		}

		return result;
	}

	/**
	 * This locks the singleton instance, the same monitor that getOldToNewIds uses on that
	 * instance. Only the singleton's map is cleared.
	 */
	public static void resetOldToNewIds() {
		synchronized (instance) {
			instance.oldToNewIds = null;
		}
	}


	public Integer getIdByOldId(Integer oldId) {
		return (oldId != null) ? getOldToNewIds().get(oldId) : null;
	}


	/**
	 * @see com.oblavel.codebeamer.persistence.dao.DirectDao#findById(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Integer)
	 */
	@Override
	public TrackerDto findById(UserDto user, Integer objId) {
		// Old ids are translated to new ids before lookup. Whichever id was found is also cached
		// under the generic reference id, so both ids resolve to the same object.
		Integer newId = getIdByOldId(objId);
		TrackerDto found = super.findById(user, ((newId != null) ? newId : objId));
		if (found == null) {
			// A translated id that finds nothing is cached as null under the old id, so the miss
			// is remembered.
			if (newId != null) {
				EntityCache.getInstance(user).getCachedReferences(EntityCache.TRACKER_TYPE, true).put(objId, found);
			}
		} else if (found.getGenericReferenceId() != null) {
			EntityCache.getInstance(user).getCachedReferences(EntityCache.TRACKER_TYPE, true).put(found.getGenericReferenceId(), found);
		}

		return found;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.DirectDao#findById(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Collection)
	 */
	@Override
	public List<TrackerDto> findById(UserDto user, Collection<?> objIds) {
		List<TrackerDto> found = Collections.emptyList();
		Set<Integer> trackerIds = PersistenceUtils.grabIdSet(objIds);
		if (trackerIds != null && trackerIds.size() > 0) {
			// newIds maps new id to old id. Old ids are swapped for their new ids before the
			// query, and entries are removed as trackers are found.
			Map<Integer, Integer> newIds = new HashMap<Integer, Integer>(trackerIds.size());
			for (Integer trackerId : trackerIds) {
				Integer newId = getIdByOldId(trackerId);
				if (newId != null) {
					newIds.put(newId, trackerId);
				}
			}

			trackerIds.removeAll(newIds.values());
			trackerIds.addAll(newIds.keySet());
			if (((found = super.findById(user, trackerIds)) != null) && (found.size() > 0)) {
				Map<Integer, NamedDto> cached = EntityCache.getInstance(user).getCachedReferences(EntityCache.TRACKER_TYPE, true);
				for (TrackerDto tracker : found) {
					if (tracker != null) {
						newIds.remove(tracker.getId());
						if (tracker.getGenericReferenceId() != null) {
							cached.put(tracker.getGenericReferenceId(), tracker);
						}
					}
				}
			}

			// Any old ids still left did not resolve and are cached as null.
			if (newIds.size() > 0) {
				Map<Integer, NamedDto> cached = EntityCache.getInstance(user).getCachedReferences(EntityCache.TRACKER_TYPE, true);
				for (Integer oldId : newIds.values()) {
					cached.put(oldId, null);
				}
			}
		}

		return found;
	}

	/**
	 * @see AbstractDao#add(NamedDto, Map)
	 */
	@Override
	public void add(TrackerDto tracker, Map<Integer, ? super TrackerDto> lookupMap) {
		// A tracker is registered under both its id and its generic reference id.
		if ((tracker != null) && (tracker.getId() != null) && (lookupMap != null)) {
			lookupMap.put(tracker.getId(), tracker);
			if (tracker.getGenericReferenceId() != null) {
				lookupMap.put(tracker.getGenericReferenceId(), tracker);
			}
		}
	}

	/**
	 * @see AbstractDaoImpl#findObjectById(com.oblavel.codebeamer.persistence.dto.UserDto, Integer)
	 */
	@Override
	protected TrackerDto findObjectById(UserDto user, Integer trackerId) {
		TrackerDto found = null;

		if (trackerId != null) {
			try {
				// Any failure during lookup is swallowed and reported as not found.
				found = (TrackerDto) findObject("findTrackerById", Collections.singletonMap("trackerId", trackerId));
			} catch (Throwable e) {
				// any lookup failure is reported as not found
			}
		}


		return found;
	}

	/**
	 * @see AbstractDaoImpl#findListByIds(java.util.Collection)
	 */
	@Override
	protected List<TrackerDto> findListByIds(UserDto user, Collection<Integer> trackerIds) {
		List<TrackerDto> found = Collections.emptyList();

		if ((trackerIds != null) && (trackerIds.size() > 0)) {
			// A single id takes the single-object path. Fewer than 500 ids use a list parameter;
			// more use a pre-built IN clause.
			if (trackerIds.size() == 1) {
				Integer trackerId = trackerIds.iterator().next();
				TrackerDto tracker = findObjectById(user, trackerId);
				if (tracker != null) {
					found = Collections.singletonList(tracker);
				}
			} else {
				Map<String, Object> params = new HashMap<String, Object>(2);
				if (trackerIds.size() < 500) {
					params.put("trackerIds", new ArrayList<Integer>(trackerIds));
				} else {

					params.put("trackerIdInClause", getInClause("task_type.id", trackerIds));
				}
				found = findList("findTrackerById", params);
			}
		}

		return found;
	}

	/**
	 * @see TrackerDao#findByProjectId(java.lang.Integer)
	 */
	@Override
	public List<TrackerDto> findByProjectId(Integer projectId) {
		return findByProjects(null, PersistenceUtils.createSingleItemList(projectId), (Collection)null, null, false);
	}

	/**
	 * @see TrackerDao#findByProjectId(java.lang.Integer)
	 */
	@Override
	public List<TrackerDto> findByProjectIds(Collection<?> projectIds) {
		return findByProjects(null, projectIds, (Collection)null, null, false);
	}

	/**
	 * @see TrackerDao#findByProjectId(java.lang.Integer)
	 */
	@Override
	public List<TrackerDto> findByProjectIds(UserDto user, Collection<?> projectIds) {
		return findByProjects(user, projectIds, (Collection)null, null, false);
	}

	/**
	 * This method query the trackers in the specified project hierarchy.
	 *
	 * @param kind is the kind of trackers to search depending on the filter parameter:
	 *							TRUE: search CMDB folders (category kind)
	 *							FALSE: search list of trackers (tracker kind)
	 *							NULL: mixed list of CMDB folders and trackers (all kind)
	 */
	@Override
	public List<TrackerDto> findByProjects(UserDto user, Collection<?> projects, Boolean kind) {
		return findByProjects(user, projects, kind, null, false);
	}

	/**
	 * This method query the trackers in the specified project hierarchy.
	 *
	 * @param kind is the kind of trackers to search depending on the filter parameter:
	 *							TRUE: search CMDB folders (category kind)
	 *							FALSE: search list of trackers (tracker kind)
	 *							NULL: mixed list of CMDB folders and trackers (all kind)
	 * @param visible TRUE for user accessible tracker series
	 */
	@Override
	public List<TrackerDto> findByProjects(UserDto user, Collection<?> projects, Boolean kind, Boolean visible) {
		return findByProjects(user, projects, kind, visible, false);
	}

	/**
	 * This method query the trackers in the specified project hierarchy.
	 *
	 * @param kind is the kind of trackers to search depending on the filter parameter:
	 *							TRUE: search CMDB folders (category kind)
	 *							FALSE: search list of trackers (tracker kind)
	 *							NULL: mixed list of CMDB folders and trackers (all kind)
	 * @param visible TRUE for user accessible tracker series
	 * @param onlyTopLevel TRUE if needs to search only in the specified project
	 */
	@Override
	public List<TrackerDto> findByProjects(UserDto user, Collection<?> projects, Boolean kind,
										   Boolean visible, boolean onlyTopLevel) {
		return findByProjects(user, projects, kind, visible, onlyTopLevel, false);
	}

	/**
	 * This method query the trackers in the specified project hierarchy.
	 *
	 * @param kind is the kind of trackers to search depending on the filter parameter:
	 *							TRUE: search CMDB folders (category kind)
	 *							FALSE: search list of trackers (tracker kind)
	 *							NULL: mixed list of CMDB folders and trackers (all kind)
	 * @param visible TRUE for user accessible tracker series
	 * @param onlyTopLevel TRUE if needs to search only in the specified project
	 * @param  showBranches  TRUE - if you want to show branches
	 */
	@Override
	public List<TrackerDto> findByProjects(UserDto user, Collection<?> projects, Boolean kind,
			Boolean visible, boolean onlyTopLevel, boolean showBranches) {
		// A null kind selects both trackers and categories, true selects categories only, and
		// false selects trackers only.
		final Set<TrackerTypeDto.Kind> type = kind == null ? EnumSet.of(TrackerTypeDto.Kind.Tracker, TrackerTypeDto.Kind.Category) : kind.booleanValue() ? EnumSet.of(TrackerTypeDto.Kind.Category) : EnumSet.of(TrackerTypeDto.Kind.Tracker);
		return findByProjects(user, projects, type, visible, onlyTopLevel, showBranches);
	}

	/**
	 * This method query the trackers in the specified project hierarchy.
	 *
	 * @param types are the list of kind/type of trackers to search depending on the filter parameter:
	 * @param onlyTopLevel TRUE if needs to search only in the specified project
	 */
	@Override
	public List<TrackerDto> findByProjects(UserDto user, Collection<?> projects,
							Collection<?> types, Boolean visible, boolean onlyTopLevel) {
		return findByProjects(user, projects, types, visible, onlyTopLevel, false);
	}

	/**
	 * This method query the trackers in the specified project hierarchy.
	 *
	 * @param types are the list of kind/type of trackers to search depending on the filter parameter:
	 * @param onlyTopLevel TRUE if needs to search only in the specified project
	 * @param showBranches show branches in the result
	 */
	@Override
	public List<TrackerDto> findByProjects(UserDto user, Collection<?> projects,
								Collection<?> types, Boolean visible, boolean onlyTopLevel, boolean showBranches) {
		List<TrackerDto> result = Collections.emptyList();
		Set<Integer> projectIds = PersistenceUtils.grabIdSet(projects);
		Set<Integer> typeIds = TrackerTypeDto.grabIds(types);
		// An empty type filter means that no type can match, so the method returns empty. A null
		// filter means all types.
		if ((projectIds != null) && (projectIds.size() > 0) && ((typeIds == null) || (typeIds.size() > 0))) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			// At 1000 or more project ids the query takes a pre-built IN clause instead of a list
			// parameter.
			if (projectIds.size() >= 1000) {
				parameters.put("projectIdInClause", getInClause("task_type.proj_id", projectIds));
			} else {
				parameters.put("projectIds", projectIds);
			}
			parameters.put("typeIds", typeIds);
			parameters.put("visible", visible);
			parameters.put("onlyTopLevel", onlyTopLevel);
			// Deleted trackers are excluded unless the entity cache ignores the deleted flag for
			// trackers.
			if (!EntityCache.getInstance(user).hasOption(EntityCache.TRACKER_TYPE, EntityCache.Option.IgnoreDeletedFlag)) {
				// by default report only non deleted elements
				parameters.put("deleted", 0);
			}

			if (showBranches) {
				parameters.put("showBranches", showBranches);
			}

			result = findList("findTracker", parameters);
			result = cacheTrackers(user, result);
		}
		return result;
	}

	/**
	 * This method query the trackers in the specified project and return with a
	 * list of trackers. Does not take into account sub folders/projects!
	 *
	 * @param user is the person whose permissions are applied on the result
	 * @param projectId is the id of the project with the trackers
	 * @param types is the list of tracker types
	 */
	@Override
	public List<TrackerDto> findByProjectAndTypes(UserDto user, Integer projectId, Collection<?> types) {
		List<TrackerDto> result = Collections.emptyList();

		if (projectId != null) {
			result = findByProjectsAndTypes(user, Collections.singletonList(projectId), types);
		}
		return result;
	}

	/**
	 * This method query the trackers in the specified project and return with a
	 * list of trackers of the specified types.
	 * Does not take into account sub folders/projects!
	 *
	 * @param user is the person whose permissions are applied on the result
	 * @param projects is a list containing the projects with the trackers
	 * @param types is the list of tracker types
	 */
	@Override
	public List<TrackerDto> findByProjectsAndTypes(UserDto user, Collection<?> projects, Collection<?> types) {
		//do not filter on visible if we are filtering on specific types either
		Boolean showOnlyVisible = (types == null || types.isEmpty()) ? Boolean.TRUE :  null;
		return findByProjectsAndTypes(user, projects, types, showOnlyVisible);
	}

	/**
	 * This method query the trackers in the specified project and return with a
	 * list of trackers of the specified types.
	 * Does not take into account sub folders/projects!
	 *
	 * @param user is the person whose permissions are applied on the result
	 * @param projects is a list containing the projects with the trackers
	 * @param types is the list of tracker types
	 * @param showOnlyVisible is a flag that controls whether to show
	 * only of visible types. Will not be used if is null
	 */
	@Override
	public List<TrackerDto> findByProjectsAndTypes(UserDto user, Collection<?> projects, Collection<?> types, Boolean showOnlyVisible) {
		List<TrackerDto> result = Collections.emptyList();
		List<Integer> projectIds = new	NodeHierarchy.ProjectIdCollector(projects);
		Set<Integer> typeIds = TrackerTypeDto.grabIds(types);
		if ((projectIds != null) && (projectIds.size() > 0) && ((typeIds == null) || (typeIds.size() > 0))) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			if (projectIds.size() >= 1000) {
				parameters.put("projectIdInClause", getInClause("task_type.proj_id", projectIds));
			} else {
				parameters.put("projectIds", projectIds);
			}
			if (!EntityCache.getInstance(user).hasOption(EntityCache.TRACKER_TYPE, EntityCache.Option.IgnoreDeletedFlag)) {
				// by default report only non deleted elements
				parameters.put("deleted", 0);
			}
			if (typeIds != null) {
				parameters.put("typeIds", typeIds);
			}
			if (showOnlyVisible != null) {
				parameters.put("visible", showOnlyVisible);
			}

			result = findList("findTracker", parameters);
			result = cacheTrackers(user, result);
		}
		return result;
	}

	/**
	 * Searches a tracker of the specified project
	 * whose name matches to the specified name.
	 *
	 * @param name is the tracker name to find.
	 * @param projectId is the unique identifier of the project in which context the name must match.
	 * @return the tracker or <NULL> if tracker name does not match.
	 */
	@Override
	public TrackerDto findByNameAndProjectId(String name, Integer projectId) {
		TrackerDto tracker = null;

		if ((projectId != null) && StringUtils.isNotBlank(name)) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("name", name);
			parameters.put("projectId", projectId);

			tracker = (TrackerDto) findObject("findTracker", parameters);
			tracker = EntityCache.getInstance(null).put(EntityCache.TRACKER_TYPE, tracker);	// put into cache for later use
		}

		return tracker;
	}

	/**
	 * Finds the tracker item's tracker by its item identifier.
	 * This method does not check permissions to the tracker yet.
	 *
	 * @param itemId is the unique identifier of an item whose tracker we try to find.
	 * @return the tracker of the specified item or NULL if not found.
	 */
	@Override
	public TrackerDto findByItemId(final Integer itemId) {
		return findByItemId(null, itemId);
	}

	/**
	 * Finds the tracker item's tracker by its item identifier.
	 * This method does not check permissions to the tracker yet.
	 *
	 * @param user is the user to whom the tracker must be readable.
	 * @param itemId is the unique identifier of an item whose tracker we try to find.
	 * @return the tracker of the specified item or NULL if not found.
	 */
	@Override
	public TrackerDto findByItemId(final UserDto user, final Integer itemId) {
		TrackerDto tracker = null;

		if (itemId != null) {
			List<TrackerDto> result = findListById("findTrackerByItemId", itemId);
			result = cacheTrackers(user, result);
			if (!result.isEmpty()) {
				tracker = result.get(0);
			}
		}

		return tracker;
	}

	/**
	 * Finds the list of trackers that may be referenced by the specified tracker items.
	 * This method does not check permissions to the tracker and items.
	 *
	 * @param user is the user to whom the trackers and items must be readable.
	 * @param fieldId is the identifier of field through which the items mey reference the trackers.
	 * @param itemIds is the list of item identifiers whose tracker references must be read.
	 * @return the list of trackers linked from the specified items.
	 */
	@Override
	public List<TrackerDto> findReferredTrackersByItemIds(UserDto user, final Integer fieldId, final Collection<Integer> itemIds) {

		if (itemIds != null) {
			Set<Integer> trackers = new HashSet<Integer>();
			Map<String,Object> params = new HashMap<String,Object>();

			params.put("fieldId",fieldId);
			params.put("taskIds", getInClause("REF.to_id", itemIds));

			trackers.addAll(this.<Integer>findList("findReferredTrackersByItemIds", params));

			EntityCache cache = EntityCache.getInstance(user);
			cache.load(EntityCache.TRACKER_TYPE, trackers);
			return cache.get(TrackerDto.class, EntityCache.TRACKER_TYPE, trackers);
		}

		return Collections.emptyList();
	}

	/**
	 * Returns with the trackers: in which the specified project member is subscribed.
	 *
	 * @param user is the user whose permissions are applied on the returning trackers.
	 * @param userId is the user in our interest
	 * @param projects is the selected projects to filter trackers
	 * @return the list of trackers in which the specified user
	 */
	@Override
	public List<TrackerDto> findSubscribedTrackersByUserId(UserDto user, Integer userId, Collection<?> projects) {
		if (userId == null) {
			return Collections.emptyList();
		}

		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("cmdb", Boolean.FALSE);
		parameters.put("subscribedByUserId", userId);
		parameters.put("showBranches", Boolean.TRUE);

		projects = PersistenceUtils.grabIds(projects);
		if (projects != null && !projects.isEmpty()) {
			parameters.put("projectIdInClause", getInClause("task_type.proj_id", projects));
		}

		List<TrackerDto> result = findList("findTracker", parameters);
		result = cacheTrackers(user, result);

		return result;
	}

	/**
	 * Returns with the trackers: in which the specified users are subscribed.
	 *
	 * @param user is the user whose permissions are applied on the returning trackers.
	 * @param trackerIds are the identifiers of the subscribed trackers
	 * @return the list of trackers in which the specified user
	 */
	@Override
	public List<TrackerDto> findSubscribedTrackersByIds(UserDto user, Collection<?> trackerIds) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("subscribedByUserId", user.getId());
		parameters.put("cmdb", Boolean.FALSE);

		trackerIds = PersistenceUtils.grabIds(trackerIds);
		if (trackerIds != null) {
			parameters.put("trackerIdInClause", getInClause("task_type.id", trackerIds));
		}

		List<TrackerDto> result = findList("findTracker", parameters);
		result = cacheTrackers(user, result);

		return result;
	}

	/**
	 * Finds and returns with the list of tracker identifiers under the specified project where
	 * the specified user has the specified access permission.
	 *
	 * @param user is the user whose permissions are applied.
	 * @param projectId is the unique identifier of an optional project to filter trackers.
	 * @param types are the optional tracker types to filter trackers.
	 * @param visible may be NULL, TRUE for visible trackers only or FALSE for invisible trackers only.
	 * @param template may be NULL, TRUE for template trackers only or FALSE for user generated trackers only.
	 * @param permissions the permission of user to trackers.
	 * @return the set of tracker identifiers, which meet to the specified filter criteria.
	 */
	@Override
	public Set<Integer> findTrackerIdsWhereUserHasAccess(UserDto user, Integer projectId, Collection<?> types,
														Boolean visible, Boolean template, int permissions) {
		return findTrackerIdsWhereUserHasAccess(user, projectId, types, visible, template, permissions, false);
	}

	/**
	 * Finds and returns with the list of tracker identifiers under the specified project where
	 * the specified user has the specified access permission.
	 *
	 * @param user is the user whose permissions are applied.
	 * @param projectId is the unique identifier of an optional project to filter trackers.
	 * @param types are the optional tracker types to filter trackers.
	 * @param visible may be NULL, TRUE for visible trackers only or FALSE for invisible trackers only.
	 * @param template may be NULL, TRUE for template trackers only or FALSE for user generated trackers only.
	 * @param permission the permission of user to trackers.
	 * @param showBranches show branches
	 * @return the set of tracker identifiers, which meet to the specified filter criteria.
	 */
	@Override
	public Set<Integer> findTrackerIdsWhereUserHasAccess(UserDto user, Integer projectId, Collection<?> types,
														Boolean visible, Boolean template, int permission, boolean showBranches) {
		Set<Integer> result = Collections.emptySet();
		Set<Integer> typeIds = TrackerTypeDto.grabIds(types);
		// A non-positive permission or an empty type set returns an empty set without querying.
		if ((user != null) && (user.getId() != null) &&
			((typeIds == null) || (typeIds.size() > 0)) && (permission > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("projectId", projectId);
			params.put("indirect", Boolean.TRUE);
			params.put("typeIds", typeIds);
			params.put("visible", visible);
			params.put("template", template);
			params.put("userId", user.getId());
			params.put("access", permission);
			params.put("showBranches", showBranches);

			List<Integer> found = findList("findTrackerIdsWhereUserHasAccess", params);
			if ((found != null) && (found.size() > 0)) {
				result = new HashSet<Integer>(found);
			}
		}

		return result;
	}

	/**
	 * Finds and returns with the list of tracker identifiers under the specified project where
	 * the specified user has the specified access permission.
	 *
	 * @param user is the user whose permissions are applied.
	 * @param projectId is the unique identifier of an optional project to filter trackers.
	 * @param types are the optional tracker types to filter trackers.
	 * @param visible may be NULL, TRUE for visible trackers only or FALSE for invisible trackers only.
	 * @param template may be NULL, TRUE for template trackers only or FALSE for user generated trackers only.
	 * @param perm the permissions of user to trackers.
	 * @return the set of tracker identifiers, which meet to the specified filter criteria.
	 */
	@Override
	public Set<Integer> findTrackerIdsWhereUserHasPermission(UserDto user, Integer projectId, Collection<?> types,
													 Boolean visible, Boolean template, TrackerPermission... perm) {
		Set<Integer> result = Collections.emptySet();
		if ((user != null) && (user.getId() != null) && ((types == null) || (types.size() > 0)) &&
			(perm != null) && (perm.length > 0)) {
			EnumSet<TrackerPermission> permissions = EnumSet.noneOf(TrackerPermission.class);
			for (TrackerPermission required : perm) {
				if (required != null) {
					permissions.add(required);
				}
			}
			// If every requested permission was null, nothing is queried.
			if (permissions.size() > 0) {
				result = findTrackerIdsWhereUserHasAccess(user, projectId, types, visible, template, (int) EnumSetHandler.encode(permissions));
			}
		}

		return result;
	}

	/**
	 * Checks if the specified tracker contains outline feature for managing document (hierarchy).
	 *
	 * @param tracker is the tracker to check.
	 * @return TRUE if the specified tracker or template can contain document outline.
	 */
	@Override
	public boolean hasOutline(final TrackerDto tracker) {
		// Outline requires a non-volatile stereotype and an outline-capable type. getType() must
		// not be null here.
		return (tracker != null) && !isVolatile(tracker.getIssueTypeId()) && tracker.getType().isOutline();
	}

	/**
	 * Returns the tracker hierarchy of all trackers in the system.
	 *
	 * @return the hierarchy of all trackers in the system.
	 */
	@Override
	public NodeHierarchy getTrackerTemplateHierarchy() {
		Cache cache = getCache();
		// The hierarchy is cached under a fixed key and rebuilt when the entry is absent.
		CacheKey cacheKey = getCacheKey("trackerTemplateHierarchy", null);
		TrackerTemplateHierarchy result =
								getOrBuildCacheEntry(cache, cacheKey, new AbstractDao.CacheEntryBuilder<TrackerTemplateHierarchy>() {

			@Override
			public TrackerTemplateHierarchy build() {
				List<NodeDto> found = findList("findTrackerTemplates", null);

				return new TrackerTemplateHierarchy(found);
			}
		});

		return result;
	}

	/**
	 * Returns the node associated with the specified tracker identifier
	 * by its hierarchical position.
	 *
	 * @param trackerId is the tracker identifier whose hierarchical position is requested.
	 * @return the node that contains the hierarchy information of the specified tracker.
	 */
	@Override
	public NodeHierarchy.Node getTrackerInHierarchy(final Integer trackerId) {
		return (trackerId != null) ? getTrackerTemplateHierarchy().getNode(trackerId) : null;
	}

	/**
	 * Returns the identifier of the next (super) tracker in the template hierarchy.
	 *
	 * @param trackerId is the identifier of the tracker in question.
	 * @see NodeDto#templateId
	 */
	@Override
	public Integer getNextTemplateId(Integer trackerId) {
		NodeHierarchy.Node tracker = getTrackerInHierarchy(trackerId);

		return (tracker != null) ? tracker.getParentId() : null;
	}

	/**
	 * Collects the identifiers of trackers referred in the template hierarchy.
	 * Returns the original identifier if it is not in a template hierarchy.
	 *
	 * @return the unique identifiers of all trackers in the same hierarchy.
	 */
	@Override
	public List<Integer> getTemplateTrackerIds(Integer trackerId) {
		NodeHierarchy.Node tracker = getTrackerInHierarchy(trackerId);

		// Outside the hierarchy, the single given id is returned.
		return (tracker != null) ? new NodeHierarchy.NodeIdCollector(tracker.getPath())
						         : PersistenceUtils.createSingleItemList(trackerId);
	}

	/**
	 * Collects the identifiers of all projects where the trackers in the hierarchy reside.
	 *
	 * @return the collection of projects within the specified tracker hierarchy.
	 */
	@Override
	public Collection<Integer> getTemplateProjectIds(Integer trackerId) {
		Collection<Integer> projectIds = Collections.emptySet();
		NodeHierarchy.Node tracker = getTrackerInHierarchy(trackerId);

		if (tracker != null) {
			NodeHierarchy.ProjectIdCollector collector = new NodeHierarchy.ProjectIdCollector();
			tracker.traverseUp(collector);
			projectIds = collector;

		}

		return projectIds;
	}

	/**
	 * Locates the root template of the specified tracker.
	 *
	 * @see NodeDao#getRootTemplateId(Integer)
	 */
	@Override
	public Integer getRootTemplateId(Integer trackerId) {
		NodeHierarchy.Node tracker = getTrackerInHierarchy(trackerId);

		// Outside the hierarchy, the tracker is its own root.
		return (tracker != null) ? tracker.getRoot().getId() : trackerId;
	}

	/**
	 * Checks whether the specified tracker is based on the specified template identifier.
	 *
	 * @param templateId is the template identifier to search.
	 * @param trackerId identifies the tracker whose parent references need to be checked.
	 * @return TRUE if the tracker derived from template directly or indirectly.
	 */
	@Override
	public boolean isTemplateOfTracker(Integer templateId, Integer trackerId) {
		if ((trackerId != null) && (templateId != null)) {
			// A tracker counts as its own template.
			if (templateId.equals(trackerId)) {
				return true;
			}
			NodeHierarchy.Node tracker = getTrackerInHierarchy(trackerId);
			if (tracker != null) {
				for (NodeHierarchy.Node template : tracker.getPath()) {
					if (templateId.equals(template.getId())) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Collects the identifiers of all trackers derived from the specified tracker.
	 *
	 * @return the list of unique identifiers of derived trackers.
	 */
	@Override
	public List<Integer> getTrackersUsingTemplate(final Integer templateId) {
		List<Integer> trackerIds = Collections.emptyList();
		NodeHierarchy.Node template = getTrackerInHierarchy(templateId);

		// Only direct children are returned, not deeper descendants.
		if ((template != null) && template.hasChildren()) {
			trackerIds = new NodeHierarchy.NodeIdCollector(template.getChildren());
		}

		return trackerIds;
	}

	/**
	 * Creates a tracker reference mapper to remap direct trackers in the document content.
	 *
	 * @param trackerId is the identifier of the reference document's revision tracker.
	 * @return the tracker reference mapping to construct reference replacements in the content.
	 */
	@Override
	public TrackerDao.TrackerReferenceMapper getTrackerReferenceMapper(Integer trackerId) {
		return new TrackerReferenceMapperImpl(trackerId);
	}

	/**
	 * Adds the specified tracker notification to the list of
	 * persisted notification items, which trigger mail notifications
	 * via direct object level subscription.
	 *
	 * @param notification is the tracker notification to store.
	 */
	@Override
	public void addNotification(final TrackerNotificationDto notification) {
		if ((notification != null) &&
			(notification.getTrackerItem() != null) &&
			(notification.getTrackerItem().getTracker() != null) &&
			(notification.getTrackerItem().getTracker().getId() != null)) {
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(TransactionStatus trans) throws Exception {
					// Update-then-insert: a row is created only when no existing row was updated.
					if (update("updateTrackerNotification", notification) == 0) {
						create("createTrackerNotification", notification);
					}
					return null;
				}
			});
		}
	}

	/**
	 * Returns with the list of project members or roles which must be notified about the change of an issue or a tracker.
	 *
	 * @param trackerId is the tracker associated with the requested data.
	 * @param itemId is the unique identifier of an optional item within the specified tracker.
	 * @param user is the user whose accessible roles are taken into account.
	 * @param event is the optional notification event mask of interest, NULL means any event.
	 * @return the list notification configuration items.
	 */
	protected Collection<TrackerNotificationDto> getNotificationConfig(Integer trackerId, Integer itemId,
										UserDto user, Integer event) {
		Collection<TrackerNotificationDto> result = Collections.emptyList();
		TrackerDto tracker = findById(user, trackerId);
		if (tracker != null) {
			Map<Integer, Integer> trackerProjectId = Collections.singletonMap(tracker.getId(), tracker.getProject().getId());
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("trackerId", trackerId);
			params.put("itemId", itemId);
			params.put("eventMask", event);
			NodeHierarchy.Node node = null;
			NodeHierarchy hierarchy = null;
			if (!TrackerTypeDto.isRepositoryType(tracker.getType())) {
				hierarchy = getTrackerTemplateHierarchy();
				// For derived trackers, the notifications of all templates are fetched too, and
				// the tracker-to-project map is widened to every node on the path, so role
				// filtering uses each template's own project.
				if (((node = hierarchy.getNode(tracker)) != null) && (node.getLevel() > 1)) {
					params.put("templateIds", new NodeHierarchy.NodeIdCollector(node.getParent().getPath()));
					trackerProjectId = new HashMap<Integer, Integer>(node.getLevel());
					for (NodeHierarchy.Node template : node.getPath()) {
						trackerProjectId.put(template.getId(), template.getProjectId());
					}
				}
			}
			if ((user != null) && (user.getId() != null)) {
				params.put("userId", user.getId());
				Set<Integer> roleIds = EntityCache.getInstance(user).getUserProjectRoles(tracker.getProject().getId());
				if ((roleIds != null) && (roleIds.size() > 0)) {
					params.put("roleIds", new ArrayList<Integer>(roleIds));
				}
			}
			List<TrackerNotificationDto> found = findList("findTrackerNotification", params);
			found = prepareNotifications(user, trackerProjectId, found);

			// With an event given, only notified entries are returned; without one, every
			// non-deleted entry is returned.
			result = mergeNotifications(hierarchy, node, found, (event != null));
		}

		return result;
	}

	/**
	 * Returns the project members or roles which are subscribed to the specified tracker upon it's creation.
	 *
	 * @param tracker the tracker to return the default tracker notification for itself
	 * @return the list of project members or roles which must be notified upon tracker creation
	 */
	@Override
	public Collection<TrackerNotificationDto> getDefaultTrackerNotifications(final TrackerDto tracker) {
		Collection<TrackerNotificationDto> result = Collections.emptyList();

		// Default subscriptions (assignee and supervisor fields) are created only for plain
		// tracker types that are neither worklog nor obsolete.
		if ((tracker != null) && (tracker.getId() != null) &&
			TrackerTypeDto.isTrackerType(tracker.getType()) && !tracker.isA(TrackerTypeDto.WORKLOG) &&
			!TrackerTypeDto.OBSOLETE.contains(tracker.getType())) {
			TrackerItemDto trackerItem = new TrackerItemDto();
			trackerItem.setTracker(tracker);

			TrackerNotificationDto notifyAssignees = new TrackerNotificationDto();
			notifyAssignees.setTrackerItem(trackerItem);
			notifyAssignees.setFieldId(TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID);

			TrackerNotificationDto notifySupervisors = new TrackerNotificationDto();
			notifySupervisors.setTrackerItem(trackerItem);
			notifySupervisors.setFieldId(TrackerItemFieldHandler.SUPERVISOR_LABEL_ID);

			result = Arrays.asList(notifyAssignees, notifySupervisors);

		}

		return result;
	}

	/**
	 * Set up the default tracker notifications to whom the specified tracker is subscribed upon creation
	 *
	 * @param tracker the tracker to set the default tracker notification for itself
	 * @param trans is the transaction context of update.
	*/
	public void setDefaultTrackerNotifications(final TrackerDto tracker, final TransactionStatus trans) {

		//Store the default notifications to the tracker
		final Collection<TrackerNotificationDto> defaultNotifications = getDefaultTrackerNotifications(tracker);
		if ((defaultNotifications != null) && (defaultNotifications.size() > 0)) {
			// All defaults go in one batch.
			batch(trans, 1, defaultNotifications.size(),"createTrackerNotification", defaultNotifications);
		}
	}


	/**
	 * Stores the project members or roles which must be notified about the change in tracker or tracker items.
	 *
	 * @param trackerId is the tracker associated with the requested data.
	 * @param user is the user whose accessible roles are taken into account.
	 */
	@Override
	public void setTrackerNotificationConfig(final Integer trackerId, final UserDto user,
											 final Collection<TrackerNotificationDto> notifications) {
		TrackerDto tracker = findById(user, trackerId);
		if ((tracker != null) && (tracker.getId() != null)) {
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(TransactionStatus trans) throws Exception {

					Map<String, Object> params = new HashMap<String, Object>(4);
					params.put("trackerId", tracker.getId());
					params.put("userId", (user != null) ? user.getId() : null);
					// Existing rows of this tracker level (for this user, or shared when user is
					// null) are deleted first, so the batch below fully replaces them.
					delete("deleteNotificationsOnTrackerLevel", params);

					// remove tracker identifier, from local notification configuration, of which settings
					// are already propagated from the template hierarchy.
					NodeHierarchy.Node node = null;
					NodeHierarchy hierarchy = null;
					Map<TrackerNotificationKey, TrackerNotificationDto> inherited = null;
					// Inheritance is resolved only for the shared configuration (user == null) of
					// non-repository trackers below level 1. Per-user settings are stored as
					// given.
					if ((user == null) && !TrackerTypeDto.isRepositoryType(tracker.getType())) {
						hierarchy = getTrackerTemplateHierarchy();
						if (((node = hierarchy.getNode(tracker)) != null) && (node.getLevel() > 1)) {
							Map<Integer, Integer> templates = new HashMap<Integer, Integer>(node.getLevel());
							for (NodeHierarchy.Node template : node.getParent().getPath()) {
								templates.put(template.getId(), template.getProjectId());
							}
							params.clear();
							params.put("templateIds", templates.keySet());
							List<TrackerNotificationDto> found = findList("findTemplateNotification", params);
							Collection<TrackerNotificationDto> superConf =
								mergeNotifications(hierarchy, node.getParent(), prepareNotifications(user, templates, found), false);
							if ((superConf != null) && (superConf.size() > 0)) {
								inherited = new HashMap<TrackerNotificationKey, TrackerNotificationDto>(superConf.size());
								for (TrackerNotificationDto notification : superConf) {
									inherited.put(new TrackerNotificationKey(notification), notification);
								}
							}
						}
					}

					TrackerItemDto trackerItem = new TrackerItemDto();
					trackerItem.setTracker(tracker);
					List<TrackerNotificationDto> checked = null;
					if ((notifications != null) && (notifications.size() > 0)) {
						checked = new ArrayList<TrackerNotificationDto>(notifications.size());
						for (TrackerNotificationDto notification : notifications) {
							if ((notification != null) &&
								((notification.getNotified() == null) || notification.getNotified())) {
								// Settings identical to an inherited one are not stored again; the
								// match is consumed from the inherited map. Settings explicitly
								// marked as not notified are skipped.
								if ((inherited == null) || (inherited.remove(new TrackerNotificationKey(notification)) == null)) {
									notification = notification.clone();
									notification.setTrackerItem(trackerItem);
									// Per-user configuration is always stored for that user, with
									// role and field cleared, whatever the input holds.
									if (user != null) {
										notification.setUser(user);
										notification.setRole(null);
										notification.setFieldId(null);
									}
									checked.add(notification);
								}
							}
						}
					}
					// Inherited settings that were not re-submitted are stored as deleted rows.
					// When merged, such a row cancels the template setting for this tracker.
					if ((inherited != null) && (inherited.size() > 0)) {
						if (checked == null) {
							checked = new ArrayList<TrackerNotificationDto>(inherited.size());
						}
						for (TrackerNotificationDto notification : inherited.values()) {
							notification = notification.clone();
							notification.setTrackerItem(trackerItem);
							notification.setDeleted(true);
							checked.add(notification);
						}
					}
					batch(trans, 1, 100, "createTrackerNotification", checked);

					return null;
				}
			});
		}
	}

	/**
	 * Collects the identifiers of the project members or roles of the specified tracker, which must be informed via E-mail
	 * about the change in tracker.
	 *
	 * @param trackerId is the tracker associated with the requested data.
	 * @param user is the user whose accessible roles are taken into account.
	 * @return the list notification configuration items.
	 */
	@Override
	public Collection<TrackerNotificationDto> getTrackerNotificationConfig(Integer trackerId, UserDto user) {
		return getNotificationConfig(trackerId, null, user, null);
	}

	/**
	 * Updates the project members or roles which must be notified about the specified item.
	 *
	 * @param item is the tracker item, whose change notification configuration is updated
	 * @param user is the user whose accessible roles are taken into account.
	 * @param notifications is the notification configuration.
	 */
	@Override
	public void setItemNotificationConfig(final TrackerItemDto item, final UserDto user,
										  final Collection<TrackerNotificationDto> notifications) {
		if ((item != null) && (item.getId() != null) && (item.getTracker() != null) && (item.getTracker().getId() != null)) {
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(TransactionStatus trans) throws Exception {
					// remove the previous item level configuration
					Map<String, Object> params = new HashMap<String, Object>(4);
					params.put("taskId", item.getId());
					params.put("userId", (user != null) ? user.getId() : null);
					delete("deleteTrackerItemNotifications", params);
					if ((notifications != null) && (notifications.size() > 0)) {
						List<TrackerNotificationDto> checked = new ArrayList<TrackerNotificationDto>(notifications.size());
						for (TrackerNotificationDto notification : notifications) {
							if (notification != null) {
								notification = notification.clone();
								notification.setTrackerItem(item);
								if (user != null) {
									notification.setUser(user);
									notification.setRole(null);
									notification.setFieldId(null);
								}
								checked.add(notification);
							}
						}
						batch(trans, 1, 100, "createTrackerNotification", checked);
					}

					return null;
				}
			});
		}
	}

	/**
	 * Collects the identifiers of the project members or roles of the specified tracker item, which must be informed via E-mail
	 * about the change in the item.
	 *
	 * @param item is the tracker item associated with the requested data.
	 * @param user is the user whose accessible roles are taken into account.
	 * @param event is the optional notification event mask of interest, NULL means any event.
	 * @return the list notification configuration items.
	 */
	@Override
	public Collection<TrackerNotificationDto> getItemNotificationConfig(TrackerItemDto item, UserDto user, Integer event) {
		return getItemNotificationConfig(item, user, event, true);
	}

	/**
	 * Collects the identifiers of the project members or roles of the specified tracker item, which must be informed via E-mail
	 * about the change in the item.
	 *
	 * @param item is the tracker item associated with the requested data.
	 * @param user is the user whose accessible roles are taken into account.
	 * @param event is the optional notification event mask of interest, NULL means any event.
	 * @param includeTracker TRUE for tracker level notifications.
	 * @return the list notification configuration items.
	 */
	@Override
	public Collection<TrackerNotificationDto> getItemNotificationConfig(TrackerItemDto item, UserDto user, Integer event,
																		boolean includeTracker) {
		Collection<TrackerNotificationDto> result = Collections.emptyList();

		EntityCache cache = EntityCache.getInstance(user);
		if (((item = cache.getTrackerItem(item)) != null) && (item.getId() != null)) {
			if (includeTracker) {
				TrackerDto tracker = item.getTracker();
				if (tracker != null) {
					result = getNotificationConfig(tracker.getId(), item.getId(), user, event);
				}
			} else {
				// list item level configuration only
				Map<Integer, Integer> trackerProjectId = null;
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("itemId", item.getId());
				params.put("eventMask", event);
				if ((user != null) && (user.getId() != null)) {
					params.put("userId", user.getId());
					if (item.getProject() != null) {
						Set<Integer> roleIds = cache.getUserProjectRoles(item.getProject().getId());
						if ((roleIds != null) && (roleIds.size() > 0)) {
							params.put("roleIds", new ArrayList<Integer>(roleIds));
						}
					}
				} else if (item.getProject() != null) {
					// The project map is used only for shared configuration. With a user, roles
					// come from the user's project roles instead.
					trackerProjectId = Collections.singletonMap(item.getTracker().getId(), item.getProject().getId());
				}
				List<TrackerNotificationDto> found = findList("findTrackerNotification", params);
				result = prepareNotifications(null, trackerProjectId, found);
			}
		}
		return result;
	}

	/**
	 * Loads the tracker notification configurations of the specified trackers and all their owned items.
	 *
	 * @param trackers is the collection of tracker objects or their identifiers.
	 * @param users filter users list to return notification configurations of only.
	 * @param roles is the optional list of project roles to filter notifications for.
	 * @return the map of list notification configuration items per trackers or their items.
	 */
	@Override
	public Map<Integer, List<TrackerNotificationDto>> findTrackerNotifications(Collection<?> trackers,
																			   Collection<?> users, Collection<?> roles) {
		return findTrackerNotifications("trackers", trackers, users, roles);
	}

	/**
	 * Loads the tracker notification configurations of the specified items.
	 *
	 * @param items is the collection of item objects or their identifiers.
	 * @param users filter users list to return notification configurations of only.
	 * @param roles is the optional list of project roles to filter notifications for.
	 * @return the map of list notification configuration items per trackers or their items.
	 */
	@Override
	public Map<Integer, List<TrackerNotificationDto>> findTrackerItemNotifications(Collection<?> items,
																				   Collection<?> users, Collection<?> roles) {
		return findTrackerNotifications("items", items, users, roles);
	}

	/**
	 * Loads the tracker notification configurations of the specified trackers or items.
	 *
	 * @param type may be "trackers" or "items", depending on the preceiding notification parameter list.
	 * @param ids is the collection of tracker or item objects or their identifiers.
	 * @param users filter users list to return notification configurations of only.
	 * @param roles is the optional list of project roles to filter notifications for.
	 * @return the map of list notification configuration items per trackers or their items.
	 */
	@Override
	public Map<Integer, List<TrackerNotificationDto>> findTrackerNotifications(String type, Collection<?> ids,
																   Collection<?> users, Collection<?> roles) {
		Map<Integer, List<TrackerNotificationDto>> result = Collections.emptyMap();

		ids = PersistenceUtils.grabIds(ids);
		if ((ids != null) && !ids.isEmpty()) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put(type, ids);
			users = PersistenceUtils.grabIds(users);
			if ((users != null) && !users.isEmpty()) {
				parameters.put("users", users);
			}
			roles = PersistenceUtils.grabIds(roles);
			if ((roles != null) && !roles.isEmpty()) {
				parameters.put("roles", roles);
			}

			List<TrackerNotificationDto> found = findList("findTrackerNotifications", parameters);
			found = prepareNotifications(null, null, found);
			if (!found.isEmpty()) {
				result = new HashMap<Integer, List<TrackerNotificationDto>>(ids.size());
				for (TrackerNotificationDto notification : found) {
					// a stored setting is a subscription (setNotificationConfig keeps no unsubscribed ones), as findTrackerItemNotifications reads it
					notification.setNotified(Boolean.TRUE);
					TrackerItemDto item = notification.getTrackerItem();
					TrackerDto tracker = item.getTracker();
					Integer id = (item.getId() != null) ? item.getId() : ((tracker != null) ? tracker.getId() : null);
					if (id != null) {
						List<TrackerNotificationDto> trackerNotifications = result.get(id);
						if (trackerNotifications == null) {
							result.put(id, trackerNotifications = new ArrayList<TrackerNotificationDto>(4));
						}
						trackerNotifications.add(notification);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Returns with the list of item notifications of the specified tracker
	 * for the specified user and its project roles.
	 *
	 * @param tracker is the tracker whose item notifications are queried.
	 * @param user is the user whose accessible roles are taken into account.
	 * @return the collection of generated notification configuration items.
	 */
	@Override
	public List<TrackerNotificationDto> findTrackerItemNotifications(TrackerDto tracker, UserDto user) {
		List<TrackerNotificationDto> notifications = Collections.emptyList();
		if ((tracker != null) && (tracker.getId() != null)) {
			Map<Integer, Integer> trackerProjectId = null;
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", tracker.getId());
			if ((user != null) && (user.getId() != null)) {
				params.put("userIds", Collections.singletonList(user.getId()));
				if (tracker.getProject() != null) {
					Set<Integer> roleIds = EntityCache.getInstance(user).getUserProjectRoles(tracker.getProject().getId());
					if ((roleIds != null) && (roleIds.size() > 0)) {
						params.put("roleIds", new ArrayList<Integer>(roleIds));
					}
				}
			} else if (tracker.getProject() != null) {
				trackerProjectId = Collections.singletonMap(tracker.getId(), tracker.getProject().getId());
			}

			notifications = findList("findTrackerItemNotifications", params);
			notifications = prepareNotifications(null, trackerProjectId, notifications);
			if ((notifications != null) && (notifications.size() > 0)) {
				for (TrackerNotificationDto notification : notifications) {
					notification.setNotified(Boolean.TRUE);
				}
			}
		}

		return notifications;
	}

	/**
	 * Stores the specified list of project members or roles which must be notified
	 * about the change in the tracker or tracker items.
	 *
	 * @param notificationList is the list of notification configuration.
	 */
	@Override
	@Deprecated
	public void setNotificationConfig(final Collection<TrackerNotificationDto> notificationList) {
		if ((notificationList != null) && (notificationList.size() > 0)) {
			doInTransaction(new TransactionCallback<Void>() {

				@Override
				public Void doInTransaction(TransactionStatus trans) throws Exception {
					// remove the existing configuration of the specified notifications
					batch(trans, 3, 100, "deleteTrackerNotification", notificationList);

					// notifications explicitly marked as not notified are only removed, not recreated
					for (Iterator<TrackerNotificationDto> it = notificationList.iterator(); it.hasNext(); ) {
						TrackerNotificationDto notification = it.next();
						if (Boolean.FALSE.equals(notification.getNotified())) {
							it.remove();
						}
					}

					// insert the recreated notification configuration
					batch(trans, 1, 100, "createTrackerNotification", notificationList);

					return null;
				}
			});
		}
	}

	/**
	 * Removes the notification elements from the user configuration.
	 *
	 * @param notificationList is the list of notification objects to remove.
	 * @return the number of deleted notification objects.
	 */
	@Override
	public int deleteNotificationConfig(Collection<TrackerNotificationDto> notificationList) {
		return batch(3, "deleteTrackerNotification", notificationList);
	}

	/**
	 * @see TrackerDao#findTrackerStatsLastDays(Collection)
	 */
	@Override
	public List<Map<String, Object>> findTrackerStatsLastDays(Collection<?> trackerIds) {
		trackerIds = PersistenceUtils.grabIds(trackerIds);
        if (trackerIds != null && !trackerIds.isEmpty()) {
            final Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("trackerIdInClause", getInClause("TREND.type_id",trackerIds));
            // Statistics cover the last 7 days, counted back from today. A null or empty id list
            // returns null rather than an empty list.
            params.put("last7Days", PersistenceUtils.getToday(-7));
            return super.findList( "findTrackerStatsLastDays", params );
        }

        return null;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectMemberChangeListener#projectMembersChanged(com.oblavel.codebeamer.persistence.dto.ProjectDto,
	 *      java.util.Collection)
	 */
	@Override
	public void projectMembersChanged(ProjectDto project, Collection<UserDto> members) throws Exception {
		deleteNotificationConfigByProjectIdAndUsersNotIn(project.getId(), members);
	}

	/**
	 * @see TrackerDao#deleteNotificationConfigByProjectIdAndUsersNotIn(Integer, Collection)
	 */
    @Override
    public void deleteNotificationConfigByProjectIdAndUsersNotIn(Integer projectId, Collection<?> userIds) {
		userIds = PersistenceUtils.grabIds(userIds);
        // An empty member list deletes nothing, which keeps notifications when the member list is
        // empty.
        if (projectId != null	 && userIds != null && !userIds.isEmpty()) {
            final Map<String, Object> parameters = new HashMap<String, Object>(4);
            parameters.put("projectId", projectId);
            parameters.put("userIdNotInClause", getInClause("user_id NOT", userIds));
            delete( "deleteTrackerNotificationsByProjectIdOfUsersNotIn", parameters );
        }
    }

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerDao#deleteNotificationsByProjectId(java.lang.Integer)
	 */
	@Override
	public void deleteNotificationsByProjectId(Integer projectId) {
		delete("deleteTrackerNotificationsByProjectId", projectId);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerDao#deleteNotificationsByTrackerId(java.lang.Integer)
	 */
	@Override
	public void deleteNotificationsByTrackerId(Integer trackerId) {
		if (trackerId != null) {
			delete("deleteTrackerNotificationsByTrackerId", trackerId);
		}
	}

	/**
	 * Relocates the specified trackers into the entity collection cache.
	 *
	 * @param user is the user who requested the objects.
	 * @param trackers is the list of entities to relocate into the cache.
	 * @return the list of objects whose elements are moved into the cache.
	 */
	protected List<TrackerDto> cacheTrackers(UserDto user, List<TrackerDto> trackers) {
		if ((trackers != null) && !trackers.isEmpty()) {
			trackers = EntityCache.getInstance(user).put(EntityCache.TRACKER_TYPE, trackers);
		}

		return trackers;
	}

	/**
	 * Enforces the loading of all indirect entities necessary for permission checks of tracker objects.
	 *
	 * @param cache is the entity cache session.
	 * @param trackers are the trackers to check.
	 */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<TrackerDto> trackers) {
		artifactDao.bindAttributes(trackers);
		cache.load(EntityCache.PROJECT_TYPE, new NodeHierarchy.ProjectIdCollector(trackers));

		cache.getAclCache().getObjectAccessPermissions(PersistenceUtils.grabIds(trackers));
	}

	/**
	 * Checks whether the user assigned to the specified entity cache has at least read permissions to
	 * the specified tracker.
	 *
	 * In addition to the checking role permissions, this method also updates
	 * the readable and writable flags of the specified tracker.
	 *
	 * If check does not pass, this function returns <NULL>.
	 *
	 * @param cache is the cache session which maintains the user and the loaded entities.
	 * @param tracker is the tracker to check.
	 * @return the tracker if permissions are valid or <NULL> if permissions are not sufficient.
	 */
	@SuppressWarnings("incomplete-switch")
	@Override
	public TrackerDto checkPermissions(EntityCache cache, TrackerDto tracker) {
		// typeIds stays null for trackers that are not deleted. It is filled only when the tracker
		// is deleted, and the final check then asks whether the deleted flag is ignored for those
		// types.
		List<Integer> typeIds = null;

		if ((cache != null) && (cache.getUser() != null) && (tracker != null) && (tracker.getId() != null)) {
			boolean readable  = false, writable = false;

			ProjectDto project = cache.getProject(tracker.getProject());
			// Access requires a resolvable project and, when a parent is set, a parent that the
			// cache can return for this user.
			if ((project != null) && ((tracker.getParent() == null) ||
			 						  (tracker.getParent().getId() == null) ||
									  ((cache.getArtifact(tracker.getParent())) != null))) {

				EnumSet<ProjectPermission> view = EnumSet.noneOf(ProjectPermission.class);
				ProjectPermission admin = null;

				// deleted trackers are only returned if the deleted flag is ignored for these types
				if (tracker.isDeleted())
				{
					typeIds	 = new ArrayList<Integer>(4);
					typeIds.add( EntityCache.ARTIFACT_TYPE );
					typeIds.add( EntityCache.TRACKER_TYPE );
				}

				// checking type dependent permissions
				if (TrackerTypeDto.isRepositoryType(tracker.getType())) {
					// check scm tracker permissions
					if (typeIds != null)
						typeIds.add( EntityCache.REPOSITORY_TYPE );
 					// the creator of a derived repository needs view permission only
					view = EnumSet.of(ProjectPermission.scm_view, ProjectPermission.scm_admin);
					// For a derived repository, the user who created it counts as admin with just
					// scm_view. Any other user needs scm_admin.
					admin = ((tracker.getTemplateId() != null) && IdentifiableDto.equals(cache.getUser(), tracker.getCreatedBy())) ?
							ProjectPermission.scm_view : ProjectPermission.scm_admin;
				} else if (TrackerTypeDto.isCategoryType(tracker.getType())) {
					// check CMDB folder permissions
					view = EnumSet.of(ProjectPermission.cmdb_view, ProjectPermission.cmdb_admin);
					admin = ProjectPermission.cmdb_admin;
				} else {
					// check tracker permissions
					view = EnumSet.of(ProjectPermission.tracker_view, ProjectPermission.tracker_admin);
					admin = ProjectPermission.tracker_admin;
				}
				// Readable needs a view permission of the kind and either the admin permission or
				// an item view permission on the tracker itself.
				readable = cache.hasPermission(project, view) &&
						   (cache.hasPermission(project, admin) || cache.hasPermission(tracker, TrackerPermission.issue_view, TrackerPermission.issue_view_not_own));

				 // Trackers of this type additionally need branch_view and an origin tracker that
				 // is still readable and not deleted. Otherwise read access is denied even when
				 // the other checks pass.
				 if (tracker.isA(36)) {
					 readable = readable && cache.hasPermission(project, ProjectPermission.branch_view);

					 BranchDto branch = (BranchDto) tracker;
					 if (readable) {
						 readable = false;
						 // if we dont have a reference to the origin tracker or if it is deleted deny read access
						 if (branch.getTrackerIdOfBranch() != null) {
							 TrackerDto originTracker = cache.getTracker(branch.getTrackerIdOfBranch());
							 if (originTracker != null && !originTracker.isDeleted()) {
								 readable = true;
							 }
						 }
					 }
				}

				// disabled, closed and/or deleted projects only permit read access to their target objects
				writable = !Boolean.TRUE.equals(project.isDisabled()) &&
							!project.isClosed() &&
							!project.isDeleted() &&
							cache.hasPermission(tracker, TrackerPermission.issue_add);
				if (tracker.isA(36)) {
					writable = writable && cache.hasPermission(project, ProjectPermission.branch_admin);
				}
			}
			tracker.setReadable(readable);
			tracker.setWritable(readable && writable);

			if (!readable) {
				return null;
			}
		}

		// Without a user (or without a cache) the tracker is returned as is. A deleted tracker
		// passes only when the deleted flag is ignored for the collected types.
		return ((tracker != null)	&&	(cache == null					 ||
										 cache.getUser() == null			 ||
										 !tracker.isDeleted()				 ||
										 cache.hasOption(typeIds, EntityCache.Option.IgnoreDeletedFlag))) ? tracker : null;
	}

	/**
	 * @see iBatisDaoImpl#createCacheEntry(DtoCache, NamedDto)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public TrackerDto createCacheEntry(EntityCache cache, TrackerDto tracker) {
		if (tracker != null) {
			ProjectDto project = cache.getProject(tracker.getProject());
			if (project != null) {
				tracker.setProject(project);
			}

			tracker.setCreatedBy(cache.getUser(tracker.getCreatedBy()));
			tracker.setLastModifiedBy(cache.getUser(tracker.getLastModifiedBy()));
			if (tracker.getAdditionalInfo() != null) {
				tracker.getAdditionalInfo().setLockedBy(cache.getUser(tracker.getAdditionalInfo().getLockedBy()));
			}

			// Cache entries are read-only wrappers of the matching subtype, created after project
			// and users have been swapped for their cached instances.
			if (tracker instanceof ScmRepositoryDto) {
				tracker = (TrackerDto) new ReadOnlyScmRepositoryDto((ScmRepositoryDto) tracker);
			} else if (tracker instanceof BranchDto) {
				tracker = (TrackerDto) new ReadOnlyBranchDto((BranchDto) tracker);
			} else {
				tracker = new ReadOnlyTrackerDto(tracker);
			}
		}

		return tracker;
	}

	/**
	 * Prepares the specified notifications of the tracker items, replaces their
	 * user, role and tracker elements by their corresponding instances stored in entity cache
	 * and drops role notifications whose role is not a role of the tracker's project.
	 *
	 * @param user is the user to whom the cache of users is assigned to.
	 * @param trackerProjects is the map of project identifiers per tracker identifier.
	 * @param notifications is the notification list.
	 * @return the prepared notification list.
	 */
	protected <T extends Collection<TrackerNotificationDto>> T	prepareNotifications(UserDto user, Map<Integer, Integer> trackerProjects, T notifications) {
		// Trackers, users and roles are replaced by their cached instances. A role notification is
		// dropped when the role is not a role of the tracker's project, which is checked only when
		// a project id is known for the tracker.
		if ((notifications != null) && (notifications.size() > 0)) {
			Map<Integer, Map<Integer, Integer>> projectRoles = null;
			EntityCache cache = EntityCache.getInstance(user);
			if (trackerProjects != null) {
				cache.load(EntityCache.TRACKER_TYPE, trackerProjects.keySet());
			}

			for (Iterator<TrackerNotificationDto> it = notifications.iterator(); it.hasNext(); ) {
				TrackerNotificationDto notification = it.next();
				Integer projectId = null;
				TrackerItemDto target = notification.getTrackerItem();
				if ((target != null) && (target.getTracker() != null)) {
					TrackerDto tracker = cache.getTracker(target.getTracker());
					if (tracker != null) {
						target.setTracker(tracker);
					}
					if (trackerProjects != null) {
						projectId = trackerProjects.get(target.getTracker().getId());
					}
				}
				notification.setUser(cache.getUser(notification.getUser()));
				notification.setRole(cache.getRole(notification.getRole()));
				if ((notification.getRole() != null) && (projectId != null)) {
					if (projectRoles == null) {
						// Project roles are loaded lazily, once per call, for all projects in
						// trackerProjects.
						projectRoles = projectDao.getProjectsRoles(trackerProjects.values());
					}
					Map<Integer, Integer> roles = projectRoles.get(projectId);
					if ((roles == null) || !roles.containsKey(notification.getRole().getId())) {
						it.remove();
					}
				}
			}
		}

		return notifications;
	}

	/**
	 * Merges notifications collected from the template hierarchy.
	 *
	 * @param hierarchy is the tracker hierarchy context.
	 * @param node is the node whose tracker hierarchy must be used to filter the notification objects.
	 * @param notifications is the list of collected notifications whose order does not matter.
	 * @param onlyNotified TRUE to return notified objects only.
	 * @return the merged configuration (i.e. inherited and overloaded settings) of the tracker series.
	 */
	protected Collection<TrackerNotificationDto> mergeNotifications(NodeHierarchy hierarchy, NodeHierarchy.Node node,
											List<TrackerNotificationDto> notifications, boolean onlyNotified) {
		Collection<TrackerNotificationDto> result = notifications;

		if ((notifications != null) && (notifications.size() > 0)) {
			if ((node != null) && (node.getLevel() > 1)) {
				// Notifications are ordered from the higher template levels down to this tracker,
				// so that lower levels override. A deleted row removes the inherited setting with
				// the same key.
				sortNotificationsByTrackerLevel(hierarchy, notifications);
				Map<TrackerNotificationKey, TrackerNotificationDto> merged =
									new HashMap<TrackerNotificationKey, TrackerNotificationDto>(notifications.size());
				for (TrackerNotificationDto notification : notifications) {
					TrackerNotificationKey key = new TrackerNotificationKey(notification);
					if (notification.isDeleted()) {
						merged.remove(key);
					} else {
						merged.put(key, notification);
					}
				}
				result = merged.values();
			}
			// This also filters the list passed in when no merge happened, so callers' lists may
			// be modified. Null and deleted entries always go, and non-notified entries go when
			// onlyNotified is set.
			for (Iterator<TrackerNotificationDto> it = result.iterator(); it.hasNext(); ) {
				TrackerNotificationDto notification = it.next();
				if ((notification == null) || notification.isDeleted() ||
					(onlyNotified && !Boolean.TRUE.equals(notification.getNotified()))) {
					it.remove();
				}
			}
		}

		return (result != null) ? result : Collections.<TrackerNotificationDto> emptyList();
	}

	/**
	 * Sorts the notification list according to the tracker hierarchy.
	 *
	 * @param hierarchy provides the node for the specified objects.
	 * @param notifications is the list to sort.
	 */
	protected void sortNotificationsByTrackerLevel(NodeHierarchy hierarchy, List<TrackerNotificationDto> notifications) {
		if ((hierarchy != null) && (notifications != null) && (notifications.size() > 1)) {
			Collections.sort(notifications, new TrackerNotificationLevelComparator(hierarchy));
		}
	}

	/**
	 * Comparator to sort notifications according to the hierarchy level of their trackers.
	 */
	public static class TrackerNotificationLevelComparator extends NodeHierarchy.NodeLevelComparator {

		/**
		 * Creates a level comparator.
		 *
		 * @param hierarchy is the node hierarchy context to read the objects.
		 */
		public TrackerNotificationLevelComparator(NodeHierarchy hierarchy) {
			super(hierarchy);
		}

		/**
		 * @see com.oblavel.codebeamer.persistence.util.NodeHierarchy.NodeLevelComparator#getLevel(java.lang.Object)
		 */
		@Override
		protected int getLevel(Object obj) {
			if (obj instanceof TrackerNotificationDto) {
				TrackerNotificationDto notification = (TrackerNotificationDto) obj;
				if ((notification.getTrackerItem() != null) && (notification.getTrackerItem().getTracker() != null)) {
					obj = notification.getTrackerItem().getTracker().getId();
				} else {
					obj = null;
				}
			}

			return super.getLevel(obj);
		}
	}

	/**
	 * Key of notification settings, compared by event mask, status, field, role, user and members flag.
	 */
	public static class TrackerNotificationKey extends TrackerNotificationDto {

		/**
		 * Creates a key object from the specified notification settings.
		 *
		 * @param notification is the source object whose settings are copied into the key
		 */
		public TrackerNotificationKey(TrackerNotificationDto notification) {
			super(notification);
		}

		/**
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// The hash uses exactly the fields that equals compares, keeping it consistent with
			// equals.
			return (getEventMask() != null		? getEventMask().hashCode()			  : 0) ^
				   (getStatusId()  != null		? getStatusId().hashCode()			  : 0) ^
				   (getFieldId()   != null		? getFieldId().hashCode()			  : 0) ^
				   (getRole()	      != null		? getRole().hashCode()			  	  : 0) ^
				   (getUser()      != null		? getUser().hashCode()				  : 0) ^
				   Boolean.valueOf(isOnlyMembers()).hashCode();
		}

		/**
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj instanceof TrackerNotificationDto) {
				TrackerNotificationDto other = (TrackerNotificationDto) obj;

				return (IdentifiableDto.compareInteger(getEventMask(), 		other.getEventMask())  == 0) &&
					   (IdentifiableDto.compareInteger(getStatusId(),  		other.getStatusId())   == 0) &&
					   (IdentifiableDto.compareInteger(getFieldId(),   		other.getFieldId())    == 0) &&
					   (IdentifiableDto.equals		  (getRole(),	     		other.getRole())		 	)  &&
					   (IdentifiableDto.equals		  (getUser(),	     		other.getUser())		 	)  &&
					   (isOnlyMembers() 	 		  	   == other.isOnlyMembers());
			}

			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerDao#findByAttribute(java.lang.String, java.lang.String)
	 */
	@Override
	public List<TrackerDto> findByAttribute(UserDto user, String attribute, String value) {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("trackerAttribute", attribute);
		parameters.put("trackerAttributeValue", value);
		List<TrackerDto> result = findList("findTracker", parameters);
		result = cacheTrackers(user, result);
		return result;
	}

	/**
	 * @see TrackerDao#findByLabel(String)
	 */
	@Override
	public List<TrackerDto> findByLabel(UserDto userDto, String labelNameExpression) {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("labelNameExpression", labelNameExpression);
		List<Integer> resultIds = findList("findTrackerByLabel", parameters);

		EntityCache cache = EntityCache.getInstance(userDto);
		cache.load(EntityCache.TRACKER_TYPE, resultIds);

		return cache.get(TrackerDto.class, EntityCache.TRACKER_TYPE, resultIds);
	}
}
