package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.hierarchy.RuleEngine;
import com.oblavel.codebeamer.manager.util.TrackerItemInitializer;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.manager.workflow.WorkflowActionPluginManager;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.EntityReferenceDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemReviewDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowActionDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.rdbms.DataAccessSupport;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.sf.ehcache.Cache;

@WorkflowAction(
		value = "selfUpdates",
		iconUrl = "/images/Editor.gif",
		helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {
	/**
	 * A negative id cannot clash with real field ids. It marks the last escalation date inside the
	 * anchor maps.
	 */
	protected static final Integer LAST_ESCALATION_DATE_ID = -1;

	protected UserManager userManager;
	protected ProjectManager projectManager;
	protected UserDao userDao;
	protected ArtifactDaoImpl artifactDao;
	protected ArtifactManager artifactManager;
	protected TrackerManager trackerManager;
	protected TrackerViewManager trackerViewManager;
	protected WorkflowActionPluginManager workflowActionPluginManager;

	protected TrackerLayoutDao trackerLayoutDao;
	protected TrackerItemDaoImpl trackerItemDao;
	protected TrackerViewDao trackerViewDao;
	protected TrackerFieldDao trackerFieldDao;
	protected TrackerDao trackerDao;
	protected RoleDao roleDao;
	protected ProjectDao projectDao;
	protected AssociationDaoImpl associationDao;
	protected WorkflowActionDao workflowActionDao;
	protected WorkflowTransitionDao workflowTransitionDao;
	protected TrackerItemReviewDao trackerItemReviewDao;
	protected TrackerItemHistoryDao trackerItemHistoryDao;
	protected TrackerItemEscalationDao trackerItemEscalationDao;
	protected TrackerItemStatisticsDao trackerItemStatisticsDao;
	protected TrackerItemInitializer trackerItemInitializer;
	protected TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator;

	protected EntityReferenceDao entityReferenceDao;
	protected EntityLabelManager entityLabelManager;
	protected EntityLabelDao entityLabelDao;
	protected DataAccessSupport dataAccessSupport;
	protected RuleEngine ruleEngine;

	private Cache itemSoftLocks;

	private int periodInSeconds = 60;

	/**
	 * Return TrackerItems connected to Release - excluded child types for example Milestones, Build, etc.
	 *
	 * @param releaseId        - the parent
	 * @param includeChildReleases - if <code>true</code>, it returns all descended Releases, otherwise only the given Release
	 * @param excludedTypes    - the types to exclude
	 * @return the TrackerItems in the Release (and it's descendants)
	 */
	public List<TrackerItemDto> findTrackerItemsByRelease(
			UserDto user,
			Integer releaseId,
			boolean includeChildReleases,
			List<TrackerTypeDto> excludedTypes,
			boolean allColumn,
			boolean fetch) {
		Collection<TrackerTypeDto> types = null;
		if (excludedTypes != null) {
			// Starts from every known type and removes the excluded ones. Null excludedTypes
			// leaves types null, which is passed on unchanged rather than as an empty set, so an
			// empty excludedTypes list means all of TrackerTypeDto.TYPES.
			types = new HashSet<>(TrackerTypeDto.TYPES);
			types.removeAll(excludedTypes);
		}

		return findTrackerItemsByReleaseAndType(user, releaseId, types, includeChildReleases, allColumn, fetch);
	}

	/**
	 * Return TrackerItems connected to Release - included types for example Milestones, Build, etc.
	 *
	 * @param user the logged in user
	 * @param releaseId        - the parent
	 * @param types            - the types include in result
	 * @param includeChildReleases - if <code>true</code>, it returns all descended Releases, otherwise only the given Release
	 * @return the TrackerItems in the Release (and it's descendants)
	 */
	public List<TrackerItemDto> findTrackerItemsByReleaseAndType(
			UserDto user, Integer releaseId, Collection<TrackerTypeDto> types, boolean includeChildReleases, boolean allColumn, boolean fetch) {
		List<Integer> releaseIdList = new ArrayList<>();
		if (includeChildReleases) {

			// collectReleaseIds adds the given release itself first, so the result always contains
			// releaseId, followed by all of its descendants.
			releaseIdList = collectReleaseIds(user, releaseId, releaseIdList);
		} else {
			releaseIdList.add(releaseId);
		}

		return findTrackerItemsByReleaseAndType(user, releaseIdList, types, allColumn, fetch);
	}

	/**
	 * Depth-first walk that appends releaseId and then every descendant id to releaseIdList, which
	 * is also returned. The list passed in is mutated. A missing id makes findById return nothing
	 * usable, and the getChildren call then fails. Nothing guards against cycles in the children
	 * graph.
	 */
	public List<Integer> collectReleaseIds(
			UserDto user, Integer releaseId, List<Integer> releaseIdList) {

		releaseIdList.add(releaseId);

		TrackerItemDto release = trackerItemDao.findById(releaseId);
		List<TrackerItemDto> children = release.getChildren();
		if (children != null) {
			for (TrackerItemDto child : children) {
				collectReleaseIds(user, child.getId(), releaseIdList);
			}
		}

		return releaseIdList;
	}

	/**
	 * Same walk as collectReleaseIds, but over already loaded DTOs and their children, with no DAO
	 * lookups.
	 */
	public List<TrackerItemDto> collectReleases(
			UserDto user, TrackerItemDto release, List<TrackerItemDto> releaseList) {

		releaseList.add(release);

		List<TrackerItemDto> children = release.getChildren();

		if (children != null) {
			for (TrackerItemDto child : children) {
				collectReleases(user, child, releaseList);
			}
		}

		return releaseList;
	}

	public List<TrackerItemDto> findTrackerItemsByReleaseAndType(UserDto user,
			List<Integer> releaseIdList, TrackerTypeDto type) {
		// A null type means no type filter at all, not an empty one.
		return findTrackerItemsByReleaseAndType(user, releaseIdList, type != null ? Collections.singletonList(type) : null, true);
	}

	public List<TrackerItemDto> findTrackerItemsByReleaseAndType(UserDto user,
			List<Integer> releaseIdList, Collection<TrackerTypeDto> types, boolean allColumn) {
		return findTrackerItemsByReleaseAndType(user, releaseIdList, types, allColumn, true);
	}

	/**
	 * allColumn picks between the two getReferringIssues overloads. The results from each
	 * referring field are flattened into a single list, so an item reached through more than one
	 * entry can show up more than once.
	 */
	public List<TrackerItemDto> findTrackerItemsByReleaseAndType(UserDto user,
			List<Integer> releaseIdList, Collection<TrackerTypeDto> types, boolean allColumn, boolean fetch) {
		Map<Integer, List<TrackerItemDto>> resultMap;
		if (!allColumn) {
			resultMap = trackerItemDao.getReferringIssues(user, releaseIdList, null,
					Collections.singletonMap(TrackerItemFieldHandler.VERSION_LABEL_ID, (List) null),
					types, null, null, 0, allColumn, fetch);
		} else {
			resultMap = trackerItemDao
					.getReferringIssues(user, releaseIdList, Collections.singletonMap(
							TrackerItemFieldHandler.VERSION_LABEL_ID, (List) null), types, null, null,
							0);
		}

		List<TrackerItemDto> result = new ArrayList<>();
		for (List<TrackerItemDto> issueList : resultMap.values()) {
			result.addAll(issueList);
		}

		// The result is sorted only when fetch is true. Otherwise it keeps the DAO map's iteration
		// order.
		if (fetch) {
			Collections.sort(result, new MultiTrackerItemDtoComparator(1));
		}
		return result;
	}

	/**
	 * Collects the date anchors of all escalation rule steps related to a TrackerItem, prior to calculating the scheduled/due date.
	 * The returned collection is a {@link Map} keyed by {@link com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto.Anchor} elements.
	 * The values are maps of field ids to {@link Date} values related to the specified tracker item. If the update switch is <b>TRUE</b>, the
	 * last modification and last escalation dates are also read from the history and escalation records.
	 *
	 * @param item       a TrackerItem
	 * @param rules      the list of rules triggered by the TrackerItem
	 * @param update     a <b>boolean</b> switch, if <b>TRUE</b> then fill in the last modification and last escalation dates
	 * @return a Collection of all anchors related to the TrackerItem
	 */
	public Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> getAnchors(
			TrackerItemDto item, TrackerLayoutDto layout, Collection<List<TrackerItemEscalationRuleDto>> rules, boolean update) {
		Map<TrackerItemEscalationRuleDto.Anchor, Map<Integer, Date>> result = new HashMap<>(4);
		if (item != null && rules != null && rules.size() > 0) {
			for (List<TrackerItemEscalationRuleDto> steps: rules) { // for each rule
				if (steps != null) {
					for (TrackerItemEscalationRuleDto step: steps) { // for each step
						if (step != null) {
							// A step without an anchor is treated as AFTER, both for grouping here
							// and for the lookup below.
							TrackerItemEscalationRuleDto.Anchor anchor = (step.getAnchor() != null ? step.getAnchor() : TrackerItemEscalationRuleDto.Anchor.AFTER);
							Map<Integer, Date> fieldValues = result.get(anchor);
							if (fieldValues == null) {
								// A TreeMap keeps field ids sorted, so LAST_ESCALATION_DATE_ID
								// (-1) comes before any real field id.
								result.put(anchor, fieldValues = new TreeMap<Integer, Date>());
							}

							// The last escalation date does not depend on a field, so it is kept
							// under the pseudo field id LAST_ESCALATION_DATE_ID with a null value
							// until the update pass fills it in.
							if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(anchor)) {
								fieldValues.put(LAST_ESCALATION_DATE_ID, null);
							} else if (step.getFieldId() != null) { // try to get the anchor value
								if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION.equals(anchor)) {
									// The submitted date is only a placeholder here. With update
									// true it is overwritten by the last modification dates read
									// from history, but only for fields that history returns.
									fieldValues.put(step.getFieldId(), item.getSubmittedAt());
								} else if (!fieldValues.containsKey(step.getFieldId())) { // skip if we have this anchor already
									// The basic layout is loaded at most once per call and then
									// reused for all later steps, because the parameter variable
									// itself is reassigned.
									if (layout == null && item.getTracker() != null) {
										layout = trackerManager.getBasicLayout(item.getTracker().getId());
									}

									fieldValues.put(step.getFieldId(), getAnchor(item, layout, step));
								}
							}
						}
					}
				}
			}

			// History and escalation lookups run once per anchor group after all steps are
			// collected, rather than once per step.
			if (update) {
				Map<Integer, Date> fieldValues = result.get(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION);
				if (fieldValues != null && fieldValues.size() > 0) {
					// retrieve only the field values, that we need
					fieldValues.putAll(trackerItemHistoryDao.findLastFieldModification(item.getId(), fieldValues.keySet()));
				}

				if ((fieldValues = result.get(TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION)) != null && fieldValues.size() > 0) {
					fieldValues.put(LAST_ESCALATION_DATE_ID, trackerItemEscalationDao.getDateOfLastFiredEscalation(item.getId()));
				}
			}
		}

		return result;
	}

	/**
	 * Collects and return the {@link java.util.Date} anchor related to an
	 * escalation step. Or, if no anchor date can be determined, return <b>null</b>
	 * value.
	 *
	 * @param item a TrackerItem
	 * @return the anchor {@link Date} of the step, or <b>null</b>
	 */
	public Date getAnchor(TrackerItemDto item, TrackerLayoutDto layout, TrackerItemEscalationRuleDto rule) {
		Date result = null;

		if (item != null && rule != null) {
			// This method handles a single step and queries the history and escalation DAOs
			// directly, unlike getAnchors, which batches those reads. Steps with a null anchor
			// fall through to the field value branch, so they behave like AFTER.
			if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_ESCALATION.equals(rule.getAnchor())) { // get the last escalation date
				result = trackerItemEscalationDao.getDateOfLastFiredEscalation(item.getId());
			} else if (rule.getFieldId() != null) { // try to get the anchor value
				if (TrackerItemEscalationRuleDto.Anchor.AFTER_LAST_MODIFICATION.equals(rule.getAnchor())) {
					result = trackerItemHistoryDao.findLastFieldModification(item.getId(), Collections.singleton(rule.getFieldId())).get(rule.getFieldId());
					if (result == null) {
						// A field that has never been modified counts as modified at submission
						// time.
						result = item.getSubmittedAt();  // if the field was not modified, set as default the submitted date of the item
					}
				} else {
					if (layout == null && item.getTracker() != null) {
						layout = trackerManager.getBasicLayout(item.getTracker().getId());
					}

					if (layout != null) {
						TrackerLayoutLabelDto field = layout.getField(rule.getFieldId());
						if (field != null) {
							Object value = field.getValue(item);
							// A field whose value is not a Date, or is absent from the layout,
							// gives no anchor and returns null.
							if (value instanceof Date) {
								result = (Date) value;
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Create a Wiki document listing the tracker items contained in it.
	 * @param trackerId to create the document for.
	 * @throws Exception
	 */
	public void createTrackerDocument(UserDto user, Integer trackerId, ArtifactDto baseline) throws Exception {
		TrackerDto tracker = trackerManager.findById(null, trackerId);

		final boolean outline = trackerManager.hasOutline(trackerId);

		// A revision is written only when the tracker has an outline, or when a baseline with a
		// configDate is given. In the baseline-only case the revision has null content.
		if (tracker != null && (outline || (baseline != null && baseline.getDate("configDate") != null))) {
			final BinaryStreamDto content;
			Date at = null;

			//create wiki markup
			if (outline) {
				// Categories link their paragraphs as ITEM, other trackers as ISSUE. Each line has
				// the form "[<paragraph>|ISSUE:<id>]".
				final String itemType = tracker.isCategory() ? "ITEM" : "ISSUE";

				final Map<Integer, ReleaseId> paragraphs = trackerItemDao.getTrackerItemParagraphs(trackerId);

				// The initial capacity is only an estimate of about 28 characters per line. For
				// example, 10 paragraphs reserve 280 chars, and the builder grows if that is not
				// enough.
				final StringBuilder wikiBuilder = new StringBuilder( paragraphs.size() * 28 );

				for (Map.Entry<Integer, ReleaseId> paragraph : paragraphs.entrySet()) {
					wikiBuilder
					.append("[")
					.append( paragraph.getValue() )
					.append("|")
					.append(itemType)
					.append(":")
					.append(paragraph.getKey())
					.append("]\n");
				}

				final String wikiMarkup = wikiBuilder.toString();

				content = BinaryStreamDtoHelper.createFromBytes(wikiMarkup.getBytes("UTF-8"));
			} else {
				content = null;
			}

			// The tracker is cloned before lastModifiedBy, comment and configDate are changed, so
			// the instance returned by findById is not touched.
			tracker = (TrackerDto) tracker.clone();
			tracker.setLastModifiedBy(user);
			tracker.setComment(null);

			if (baseline != null) {
				tracker.setDate( "configDate", baseline.getDate("configDate") );
				// With a baseline, the revision is dated at the baseline's creation time. Without
				// one, at stays null.
				at = baseline.getCreatedAt();
			}

			artifactDao.createRevisionAt(tracker, content, at);
		}
	}

	/**
	 * Create a Wiki document listing the tracker items contained in it.
	 * @param trackerId to create the document for.
	 * @throws Exception
	 */
	public void createTrackerDocument(UserDto user, Integer trackerId) throws Exception {
		createTrackerDocument(user, trackerId, null);
	}

	/**
	 * Sets the TrackerItemDao to use with this manager.
	 */
	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		// The field has the implementation type, so any TrackerItemDao that is not a
		// TrackerItemDaoImpl fails here with ClassCastException.
		this.trackerItemDao = (TrackerItemDaoImpl) trackerItemDao;
	}

	/**
	 * Returns the TrackerItemDao to use with this manager.
	 */
	public TrackerItemDao getTrackerItemDao() {
		return trackerItemDao;
	}

	/**
	 * Sets the TrackerDao to use with this manager.
	 */
	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	/**
	 * Returns the TrackerDao used.
	 * @return the TrackerDao
	 */
	public TrackerDao getTrackerDao() {
		return trackerDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public TrackerLayoutDao getTrackerLayoutDao() {
		return trackerLayoutDao;
	}

	/**
	 * @param trackerViewDao the trackerViewDao to set
	 */
	public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
		this.trackerViewDao = trackerViewDao;
	}

	/**
	 * @param trackerFieldDao the trackerFieldDao to set
	 */
	public void setTrackerFieldDao( TrackerFieldDao trackerFieldDao ) {
		this.trackerFieldDao = trackerFieldDao;
	}

	/**
	 * @param trackerViewManager the trackerViewManager to set
	 */
	public void setTrackerViewManager(TrackerViewManager trackerViewManager) {
		this.trackerViewManager = trackerViewManager;
	}

	/**
	 * @param trackerItemReviewDao the trackerItemReviewDao to set
	 */
	public void setTrackerItemReviewDao(TrackerItemReviewDao trackerItemReviewDao) {
		this.trackerItemReviewDao = trackerItemReviewDao;
	}

	/**
	 * Set the tracker item history DAO to use.
	 *
	 * @param trackerItemHistoryDao
	 */
	public void setTrackerItemHistoryDao(TrackerItemHistoryDao trackerItemHistoryDao) {
		this.trackerItemHistoryDao = trackerItemHistoryDao;
	}

	/**
	 * Return the tracker item history DAO to use.
	 *
	 * @return
	 */
	public TrackerItemHistoryDao getTrackerItemHistoryDao() {
		return trackerItemHistoryDao;
	}

	public void setTrackerItemEscalationDao(TrackerItemEscalationDao trackerItemEscalationDao) {
		this.trackerItemEscalationDao = trackerItemEscalationDao;
	}

	/**
	 * Return the tracker item statistics DAO used.
	 *
	 * @return
	 */
	public TrackerItemStatisticsDao getTrackerItemStatisticsDao() {
		return trackerItemStatisticsDao;
	}

	/**
	 * Sets the tracker item statistics DAO to use.
	 * @param trackerItemStatisticsDao the DAO to set
	 */
	public void setTrackerItemStatisticsDao(TrackerItemStatisticsDao trackerItemStatisticsDao) {
		this.trackerItemStatisticsDao = trackerItemStatisticsDao;
	}

	/**
	 * @param trackerItemInitializer the trackerItemInitializer to set
	 */
	public void setTrackerItemInitializer(TrackerItemInitializer trackerItemInitializer) {
		this.trackerItemInitializer = trackerItemInitializer;
	}

	/**
	 * @param trackerItemPropertyLabelIdTranslator the trackerItemPropertyLabelIdTranslator to set
	 */
	public void setTrackerItemPropertyLabelIdTranslator(TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator) {
		this.trackerItemPropertyLabelIdTranslator = trackerItemPropertyLabelIdTranslator;
	}

	/**
	 * Sets the {@link com.oblavel.codebeamer.manager.TrackerManager} to used by the
	 * TrackerItemManager.
	 */
	public void setTrackerManager(TrackerManager trackerManager) {
		this.trackerManager = trackerManager;
	}

	/**
	 * Get the TrackerManager used by the TrackerItemManager.
	 *
	 * @return
	 */
	public TrackerManager getTrackerManager() {
		return trackerManager;
	}

	/**
	 * Injects the userManager.
	 * @param userManager
	 */
	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public void setArtifactDao(ArtifactDaoImpl artifactDao) {
		this.artifactDao = artifactDao;
	}

	public void setEntityReferenceDao(EntityReferenceDao entityReferenceDao) {
		this.entityReferenceDao = entityReferenceDao;
	}

	/**
	 * @param entityLabelManager the entityLabelManager to set
	 */
	public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
		this.entityLabelManager = entityLabelManager;
	}

	/**
	 * @param workflowActionPluginManager the workflowActionPluginManager to set
	 */
	public void setWorkflowActionPluginManager(WorkflowActionPluginManager workflowActionPluginManager) {
		this.workflowActionPluginManager = workflowActionPluginManager;
	}

	/**
	 * @param entityLabelDao the entityLabelDao to set
	 */
	public void setEntityLabelDao(EntityLabelDao entityLabelDao) {
		this.entityLabelDao = entityLabelDao;
	}

	/**
	 *	Sets the workflowActionDao used by the manager
	 *
	 * @param workflowActionDao
	 */
	public void setWorkflowActionDao( WorkflowActionDao workflowActionDao ) {
		this.workflowActionDao = workflowActionDao;
	}

	/**
	 *	Sets the workflowTransitionDao used by the manager
	 * @param workflowTransitionDao
	 */
	public void setWorkflowTransitionDao( WorkflowTransitionDao workflowTransitionDao ) {
		this.workflowTransitionDao = workflowTransitionDao;
	}

	/**
	 * @param roleDao the roleDao to set
	 */
	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}

	/**
	 * @param projectDao the projectDao to set
	 */
	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}

	/**
	 * @param userDao the userDao to set
	 */
	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	/**
	 * @param projectManager the projectManager to set
	 */
	public void setProjectManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	/**
	 * @param associationDao the associationDao to set
	 */
	public void setAssociationDao(AssociationDaoImpl associationDao) {
		this.associationDao = associationDao;
	}

	/**
	 * @param dataAccessSupport the dataAccessSupport to set
	 */
	public void setDataAccessSupport(DataAccessSupport dataAccessSupport) {
		this.dataAccessSupport = dataAccessSupport;
	}

	/**
	 * @param ruleEngine the ruleEngine to set
	 */
	public void setRuleEngine(RuleEngine ruleEngine) {
		this.ruleEngine = ruleEngine;
	}

	@Override
	public void setLicenseCode(LicenseCode licenseCode) {
		// The listener is moved from the old license code to the new one, so this manager never
		// stays registered on a replaced instance and is never registered twice.
		if (this.licenseCode != null) {
			this.licenseCode.removePropertyChangeListener("productLicenses", this);
		}
		this.licenseCode = licenseCode;
		if (licenseCode != null) {
			licenseCode.addPropertyChangeListener("productLicenses", this);
		}
	}

	public void setPeriodInSeconds(int periodInSeconds) {
		// Values below 60 seconds are raised to 60. For example, 10 becomes 60 and 300 stays 300.
		this.periodInSeconds = Math.max(60, periodInSeconds);
	}

	public void setItemSoftLocks(Cache itemSoftLocks) {
		this.itemSoftLocks = itemSoftLocks;
	}

	@Override
	public void propertyChange(PropertyChangeEvent change) {
		// Events are handled only when they come from the license code currently set, which
		// ignores any late event from a replaced instance. A change to productLicenses re-runs
		// setupEscalationProcessing.
		if (change != null && this.licenseCode == change.getSource()) {
			if ("productLicenses".equals(change.getPropertyName())) {
				setupEscalationProcessing();
			}
		}
	}

}
