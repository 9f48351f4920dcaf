/*
 * Reads and writes the field layout of trackers: field configuration, reference filters, choice
 * options, default values and field access permissions, including what each tracker inherits along
 * the tracker template hierarchy. Reads build one BasicLayoutDto per tracker from the DAO cache,
 * filling gaps parent-first so each layout can take its template's layout as a base; reads for
 * past dates go through a cached TrackerLayoutHistory instead. Writes run inside doInTransaction
 * callbacks that delegate to the field, choice option and workflow transition DAOs and store only
 * what differs from the template. After each write, clearLayoutCaches evicts the tracker and every
 * tracker derived from it from all caches. The collaborating DAOs and caches arrive through
 * setters and are registered in initDao, so they must be set before initialization.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.MultiTrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.rdbms.derby.CompatibilityFunctions;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemCompiledExpressionDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterEL;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.ibatis.EhCacheWrapper;
import com.oblavel.codebeamer.persistence.util.ibatis.TransactionalCacheController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.sf.ehcache.Ehcache;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

public class TrackerLayoutDaoImpl extends AbstractDao implements TrackerLayoutDao {

	private static final Logger log = Logger.getLogger(TrackerLayoutDaoImpl.class);

	/**
	 * Created when the class loads and returned by getInstance; its DAO and cache fields stay null
	 * until the setters are called on this same object.
	 */
	private static final TrackerLayoutDao instance = new TrackerLayoutDaoImpl();

	/**
	 * Returned instead of null by the getters below whenever a tracker id is null or no historic
	 * revision exists, so callers can iterate the result without a null check.
	 */
	public static final BasicLayoutDto EMPTY_LAYOUT = BasicLayoutBuilder.EMPTY_LAYOUT;

	/**
	 * Shared unmodifiable one-element sets holding a permission with no role, no field and access
	 * value 1 (and 3 for EDIT_PERMISSION); getMultiLayout assigns READ_PERMISSION to its three
	 * fixed fields, so nothing may be added to these sets.
	 */
	public static final Set<ReadOnlyAccessPermissionDto> READ_PERMISSION = Collections.singleton(new ReadOnlyAccessPermissionDto(null, null, 1));
	public static final Set<ReadOnlyAccessPermissionDto> EDIT_PERMISSION = Collections.singleton(new ReadOnlyAccessPermissionDto(null, null, 3));

	public static TrackerLayoutDao getInstance() {
		return instance;
	}

	/**
	 * Holds the referencingFields maps and the referringIssuesLayout entries; clearLayoutCaches
	 * empties it completely, because an entry for one tracker is derived from the fields of other
	 * trackers.
	 */
	private Cache referencesCache;
	/**
	 * Holds one TrackerLayoutHistory per tracker, keyed by the class simple name plus the tracker
	 * id.
	 */
	private Cache layoutHistoryCache;

	private ArtifactDao artifactDao;
	private TrackerDao trackerDao;
	private TrackerFieldDaoImpl trackerFieldDao;
	private ChoiceOptionDaoImpl choiceOptionDao;
	private WorkflowTransitionDaoImpl workflowTransitionDao;

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	public Cache getReferencesCache() {
		// Callers get the cache through TransactionalCacheController.getController with the flag
		// true, never the raw cache; null means no cache was configured, and clearCache and
		// clearLayoutCaches check for that.
		return referencesCache != null ? TransactionalCacheController.getController(referencesCache, true) : null;
	}

	/**
	 * Cache for tracker field records referencing any tracker.
	 * 
	 * @param referencesCache
	 *            the references cache to set
	 */

	public void setReferencesCache(Cache referencesCache) {
		this.referencesCache = referencesCache;
	}

	public void setReferencesEhcache(Ehcache referencesEhcache) {
		// Wraps the Ehcache in an EhCacheWrapper so the rest of the class only deals with the
		// iBatis Cache interface; passing null removes the cache.
		this.referencesCache = referencesEhcache != null ? new EhCacheWrapper(referencesEhcache) : null;
	}

	public Ehcache getReferencesEhcache() {
		// Only returns an Ehcache when the current cache is an EhCacheWrapper, for example one set
		// through setReferencesEhcache; any other Cache implementation yields null.
		return (referencesCache instanceof EhCacheWrapper) ? ((EhCacheWrapper) referencesCache).getEhcache() : null;
	}

	public org.apache.ibatis.cache.Cache getLayoutHistoryCache() {
		return layoutHistoryCache != null ? TransactionalCacheController.getController(layoutHistoryCache, true) : null;
	}

	public void setLayoutHistoryCache(Cache layoutHistoryCache) {
		this.layoutHistoryCache = layoutHistoryCache;
	}

	public void setLayoutHistoryEhcache(Ehcache layoutHistoryEhcache) {
		// Same wrapping as setReferencesEhcache, for the layout history cache.
		this.layoutHistoryCache = layoutHistoryEhcache != null ? new EhCacheWrapper(layoutHistoryEhcache) : null;
	}

	public Ehcache getLayoutHistoryEhcache() {
		return (layoutHistoryCache instanceof EhCacheWrapper) ? ((EhCacheWrapper) layoutHistoryCache).getEhcache() : null;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public TrackerDao getTrackerDao() {
		return trackerDao;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerFieldDao(TrackerFieldDaoImpl trackerFieldDao) {
		this.trackerFieldDao = trackerFieldDao;
	}

	public void setChoiceOptionDao(ChoiceOptionDaoImpl choiceOptionDao) {
		this.choiceOptionDao = choiceOptionDao;
	}

	public void setWorkflowTransitionDao(WorkflowTransitionDaoImpl workflowTransitionDao) {
		this.workflowTransitionDao = workflowTransitionDao;
	}

	@Override
	protected void initDao() throws Exception {
		// Both extra caches are registered only here, after the base initialization, so a cache
		// set through a setter after initDao ran would not be registered with the DAO cache
		// support.
		super.initDao();
		getDaoCacheSupport().register(referencesCache);
		getDaoCacheSupport().register(layoutHistoryCache);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao#create(com.oblavel.codebeamer.persistence.dto.UserDto, com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto)
	 */
	@Override
	public void create(UserDto user, TrackerLayoutDto layout) {
		// Create and update both go through setFieldLayout, which writes the whole field list; a
		// null date is passed on unchanged to TrackerFieldDaoImpl.setTrackerFields.
		setFieldLayout(user, null, layout);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao#create(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Date, com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto)
	 */
	@Override
	public void create(UserDto user, Date date, TrackerLayoutDto layout) {
		setFieldLayout(user, date, layout);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao#update(com.oblavel.codebeamer.persistence.dto.UserDto, com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto)
	 */
	@Override
	public void update(UserDto user, TrackerLayoutDto layout) {
		setFieldLayout(user, null, layout);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao#update(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Date, com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto)
	 */
	@Override
	public void update(UserDto user, Date date, TrackerLayoutDto layout) {
		setFieldLayout(user, date, layout);
	}

	/**
	 * Checks if the formula of the given tracker field can be compiled without errors, and executed for a test item with empty field values.
	 * 
	 * @param layout
	 *            the tracker layout for which to check the field formula
	 * @param field
	 *            the tracker field for which to check the formula
	 * @throws IllegalArgumentException
	 *             when the formula can not compiled or executed without errors
	 */

	public static Object checkFieldFormula(TrackerLayoutDto layout, TrackerLayoutLabelDto field) throws IllegalArgumentException {
		// Returns null without compiling anything for a blank formula. Otherwise the formula is
		// compiled as a ValueExpressionFormula bound to the layout, evaluated on a test item built
		// from the layout, and, for fields that are neither a table nor a table column, the result
		// is written back to the test item so the setter path runs as well. Any Throwable,
		// including errors, becomes an IllegalArgumentException. For a field that is not a
		// ReadOnlyDto, the compiled formula stays set on the passed field.
		Object result = null;
		if (StringUtils.isNotBlank(field.getFormula())) {
			try {
				// Read-only fields are cloned first so that setCompiledFormula changes a private
				// copy, not a shared instance.
				if (field instanceof ReadOnlyDto) {
					field = field.clone();
				}
				field.setCompiledFormula(new ValueExpressionFormula(layout, field.getFormula(), field.getValueClass()) {
					@Override
					public Object getValue(TrackerItemDto item) {
						// Evaluation goes through TrackerItemFilterEL.execute with the layout held
						// by the formula, rather than through the inherited getValue(layout, item)
						// used by ValueExpressionFormula itself.
						return TrackerItemFilterEL.execute(tracker, item, getCompiled());
					}
				});
				TrackerItemDto subject = TrackerItemFilterEL.createTestItem(layout);
				result = field.getValue(subject);
				if (!field.isTable() && !field.isTableColumn()) {
					field.setValue(subject, result);
				}
			} catch (Throwable ex) {
				// The message names the tracker, the field and the formula text, followed by the
				// cause's message on a new line, so callers can show which formula of which
				// tracker failed.
				throw new IllegalArgumentException("Compiling " + layout.getTracker().toString() + " field " + field + " = '" + field.getFormula() + "' failed\n" + ex.getMessage(), ex);
			}
		}
		return result;
	}

	/**
	 * Set the field layout for a tracker.
	 * 
	 * @param user
	 *            the user to set the field layout
	 * @param date
	 *            the date when to set the field layout, or null
	 * @param layout
	 *            the field layout to set
	 */

	private void setFieldLayout(final UserDto user, final Date date, final TrackerLayoutDto layout) throws IllegalArgumentException {
		// Does nothing for a null layout, a tracker without id or an empty field list, so an empty
		// list never removes the fields of a tracker.
		if (layout != null && layout.getTracker() != null && layout.getTracker().getId() != null && layout.getFields() != null && !layout.getFields().isEmpty()) {
			// Every formula, including those of table columns, is checked before the transaction
			// is opened, so an invalid formula throws before anything is written.
			for (TrackerLayoutLabelDto field : layout.getFields()) {
				checkFieldFormula(layout, field);
				List<TrackerLayoutLabelDto> columns = field.getTableColumns();
				if (columns != null && columns.size() > 0) {
					for (TrackerLayoutLabelDto column : columns) {
						checkFieldFormula(layout, column);
					}
				}
			}
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					// The template is the basic layout of the next template id; getBasicLayout
					// yields EMPTY_LAYOUT for a null id, so a tracker without template is compared
					// against an empty layout.
					TrackerLayoutDto template = getBasicLayout(trackerDao.getNextTemplateId(layout.getTracker().getId()));
					List<TrackerLayoutLabelDto> fields = layout.getFlatFieldList();
					// Fields are written first, then reference filters against the same template,
					// and finally the field value combinations that no longer fit the layout are
					// deleted.
					trackerFieldDao.setTrackerFields(transaction, user, date, layout.getTracker(), fields, template);
					trackerFieldDao.setReferenceFilters(transaction, user, layout.getTracker(), fields, template);
					trackerFieldDao.deleteObsoleteFieldValueCombinations(transaction, layout);
					return null;
				}
			});
			// Runs after doInTransaction has returned, outside the callback, so the evicted
			// entries are rebuilt from the committed data on the next read.
			clearLayoutCaches(layout.getTracker().getId());
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao#copyLayoutData(com.oblavel.codebeamer.persistence.dto.UserDto, com.oblavel.codebeamer.persistence.dto.TrackerDto, com.oblavel.codebeamer.persistence.dto.TrackerDto, com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto, java.util.Map, java.util.Map)
	 */
	@Override
	public void copyLayoutData(final UserDto user, final TrackerDto tracker, final TrackerDto source, final TrackerLayoutDto special,
			final Map<Integer, Map<Object, TrackerChoiceOptionDto>> choicesParam, final Map<List<Integer>, Set<Map<Integer, String>>> specialCombis) {
		// Copies the layout of source into tracker in one transaction. Each of special,
		// choicesParam and specialCombis is optional and, when given, replaces the layout, choice
		// options or field value combinations read from source. Fields, reference filters and
		// value combinations are written against the basic layout of the tracker's next template,
		// then the choice options of each choice field, and last the status-specific defaults and
		// permissions.
		if (tracker != null && tracker.getId() != null && source != null && source.getId() != null) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					Integer templateId = trackerDao.getNextTemplateId(tracker.getId());
					TrackerLayoutDto template = getBasicLayout(templateId);
					TrackerLayoutDto layout = special != null ? special : getBasicLayout(source.getId());
					Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceOptions =
							choicesParam != null ? choicesParam : getTrackerChoiceOptions(source);
					Map<List<Integer>, Set<Map<Integer, String>>> valueCombis = specialCombis != null ? specialCombis
							: trackerFieldDao.getFieldValueCombinations(getBasicLayout(source.getId()));
					List<TrackerLayoutLabelDto> fields = layout.getFlatFieldList();
					// Collects every field entry of defaultsPerStatusAndField across all statuses;
					// the same list feeds setDefaultValues and setPermissions below, so
					// status-specific defaults and permissions are copied together.
					List<TrackerLayoutLabelDto> statusSpecific = new ArrayList<TrackerLayoutLabelDto>(100);
					trackerFieldDao.setTrackerFields(transaction, user, null, tracker, fields, template);
					trackerFieldDao.setReferenceFilters(transaction, user, tracker, fields, template);
					trackerFieldDao.setFieldValueCombinations(transaction, user, tracker, templateId, valueCombis);
					if (layout.getDefaultsPerStatusAndField() != null) {
						for (Map<Integer, TrackerLayoutLabelDto> fieldDefaults : layout.getDefaultsPerStatusAndField().values()) {
							statusSpecific.addAll(fieldDefaults.values());
						}
					}
					if (fields != null) {
						for (TrackerLayoutLabelDto field : fields) {
							if (field.isChoiceField()) {
								// A choice field without options in the source still gets an empty
								// list passed on to setTrackerFieldChoiceOptions.
								List<TrackerChoiceOptionDto> options = Collections.emptyList();
								Map<Object, TrackerChoiceOptionDto> fieldOptions = choiceOptions != null ? choiceOptions.get(field.getId()) : null;
								if (fieldOptions != null && fieldOptions.size() > 0) {
									options = new ArrayList<TrackerChoiceOptionDto>(fieldOptions.size());
									for (Map.Entry<Object, TrackerChoiceOptionDto> entry : fieldOptions.entrySet()) {
										// The option maps also hold entries under keys that are
										// not Integer (getChoiceValueMapping looks options up by
										// lower-cased name), so only Integer keys are taken to add
										// each option once.
										if (entry.getKey() instanceof Integer && entry.getValue() != null) {
											options.add(entry.getValue());
										}
									}
								}

								// The field is cloned before setTracker, so the field objects of
								// the source layout, which may come from the cache, keep pointing
								// at the source tracker.
								field = field.clone();
								field.setTracker(tracker);
								choiceOptionDao.setTrackerFieldChoiceOptions(user, null, field, options);
							}
						}
					}
					setDefaultValues(transaction, user, tracker, layout, statusSpecific);
					setPermissions(transaction, user, tracker, statusSpecific);
					return null;
				}
			});
			clearLayoutCaches(tracker.getId());
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao#remove(com.oblavel.codebeamer.persistence.dto.UserDto, com.oblavel.codebeamer.persistence.dto.TrackerDto)
	 */
	@Override
	public void remove(UserDto user, TrackerDto tracker) {
		if (tracker != null && tracker.getId() != null) {
			// Unlike delete, passes false as the last argument to removeTrackerFields and leaves
			// the field value combinations in place; it runs without its own transaction.
			trackerFieldDao.removeTrackerFields(user, Collections.singletonList(tracker.getId()), null, false);
			clearLayoutCaches(tracker.getId());
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao#delete(java.lang.Integer)
	 */
	@Override
	@Deprecated
	public void delete(Integer trackerId) {
		if (trackerId != null) {
			// Routes through the collection variant, which opens its own transaction and passes a
			// null user.
			delete(Collections.singleton(trackerId));
		}
	}

	public void delete(TransactionStatus transaction, UserDto user, Integer trackerId) {
		if (trackerId != null) {
			delete(transaction, user, Collections.singleton(trackerId));
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao#delete(java.util.Collection)
	 */
	@Override
	@Deprecated
	public void delete(final Collection<Integer> trackerIds) {
		if (trackerIds != null && trackerIds.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					delete(transaction, null, trackerIds);
					return null;
				}
			});
		}
	}

	public void delete(TransactionStatus transaction, UserDto user, Collection<Integer> trackerIds) {
		if (trackerIds != null && trackerIds.size() > 0) {
			// Fields are removed first, then the deleteAllTrackerFieldCombinations statement runs
			// over the same ids, and finally the caches of these trackers and every tracker
			// derived from them are cleared.
			trackerFieldDao.removeTrackerFields(user, trackerIds, null, true);
			batch(transaction, 3, trackerIds.size(), "deleteAllTrackerFieldCombinations", trackerIds);
			clearLayoutCaches(trackerIds);
		}
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao#clearCache()
	 */
	@Override
	public void clearCache() {
		// Clears the DAO cache, both extra caches and the caches of the field and choice option
		// DAOs, then lets a TrackerLayoutCacheCleaner without ids clear every TrackerLayoutCache
		// held in the session cache.
		Cache cache = getCache();
		if (cache != null) {
			cache.clear();
		}
		if ((cache = getReferencesCache()) != null) {
			cache.clear();
		}
		if ((cache = getLayoutHistoryCache()) != null) {
			cache.clear();
		}
		trackerFieldDao.clearCache();
		choiceOptionDao.clearCache();
		SessionCache session = SessionCache.getInstance();
		if (session != null) {
			session.removeResources(new TrackerLayoutCacheCleaner());
		}
	}

	/**
	 * Get the basic layout for a tracker, including the settings inherited from its template trackers,
	 * with current tracker settings taking precedence.
	 * 
	 * @param trackerId
	 *            the id of the tracker for which to get the basic layout
	 * @return the basic layout for the tracker
	 */

	@Override
	public BasicLayoutDto getBasicLayout(Integer trackerId) {
		// A null id yields EMPTY_LAYOUT; any other id goes through getBasicLayouts with a
		// one-element set, so single and batch lookups share the same cache entries and build
		// path.
		BasicLayoutDto result = BasicLayoutBuilder.EMPTY_LAYOUT;
		if (trackerId != null) {
			result = getBasicLayouts(Collections.singleton(trackerId)).get(trackerId);
		}
		return result;
	}

	/**
	 * Get the basic layouts for a set of trackers, including the settings inherited from their template trackers.
	 * 
	 * @param trackerIds
	 *            the ids of the trackers for which to get the basic layout
	 */

	@Override
	public Map<Integer, BasicLayoutDto> getBasicLayouts(Collection<Integer> trackerIds) {
		// Collects cached layouts first. For each miss it also walks the path of the tracker's
		// template node, queueing each uncached template as missing until it meets one that is
		// cached or already collected, because a layout can only be built on top of its template's
		// layout. The returned map can therefore hold template trackers that were not asked for.
		// With one missing entry its template must already be in result, so it is built on its
		// own; several missing entries are built in hierarchy order, in chunks.
		Map<Integer, BasicLayoutDto> result = Collections.emptyMap();
		if (trackerIds != null && trackerIds.size() > 0) {
			Cache cache = getCache();
			NodeHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			BasicLayoutDto existing = null;
			Map<Integer, CacheKey> missing = new HashMap<Integer, CacheKey>(trackerIds.size());
			result = new HashMap<Integer, BasicLayoutDto>(trackerIds.size());
			for (Integer trackerId : trackerIds) {
				// Null ids and ids already handled are skipped, so duplicates in the input cost
				// nothing.
				if (trackerId != null && !result.containsKey(trackerId) && !missing.containsKey(trackerId)) {
					CacheKey cacheKey = getCacheKey("basicLayout", trackerId);
					if ((existing = (BasicLayoutDto) cache.getObject(cacheKey)) != null) {
						result.put(trackerId, existing);
					} else {
						NodeHierarchy.Node node = hierarchy.getNode(trackerId);
						if (node != null && node.getParent() != null) {
							for (NodeHierarchy.Node template : node.getParent().getPath()) {
								if (!result.containsKey(template.getId()) && !missing.containsKey(template.getId())) {
									CacheKey templateKey = getCacheKey("basicLayout", template.getId());
									if ((existing = (BasicLayoutDto) cache.getObject(templateKey)) == null) {
										// An uncached template is queued and the walk continues to
										// the next node of the path; a cached template is added to
										// result and, like an already known one, ends the walk.
										missing.put(template.getId(), templateKey);
										continue;
									}
									result.put(template.getId(), existing);
								}
								break;
							}
						}
						missing.put(trackerId, cacheKey);
					}
				}
			}
			if (missing.size() > 0) {
				// With exactly one missing tracker, its template was either cached or does not
				// exist, because an uncached template would have been queued as a second entry.
				if (missing.size() == 1) {
					for (Map.Entry<Integer, CacheKey> entry : missing.entrySet()) {
						Integer trackerId = entry.getKey();
						CacheKey cacheKey = entry.getValue();
						BasicLayoutDto template = null;
						NodeHierarchy.Node node = hierarchy.getNode(trackerId);
						if (node != null && node.getParent() != null) {
							template = result.get(node.getParentId());
						}
						// BasicLayoutBuilder loads the tracker's data by itself through
						// trackerFieldDao, which avoids the four batch queries of addBasicLayouts
						// for a single tracker.
						existing = getOrBuildCacheEntry(cache, cacheKey, new BasicLayoutBuilder(new TrackerDto(trackerId, null), template, trackerFieldDao));
						result.put(trackerId, existing);
					}
				} else {
					List<Integer> buildOrder = new ArrayList<Integer>(missing.keySet());
					if (buildOrder.size() > 1) {
						// The order matters: addBasicLayouts looks each tracker's template up in
						// result, so a template must be built before the trackers derived from it.
						Collections.sort(buildOrder, new NodeHierarchy.NodeLevelComparator(hierarchy));
					}
					final int chunkSize = 512;
					// Chunks are sub-list views processed in order, so templates built in an
					// earlier chunk are already in result; for example 1200 missing ids give
					// chunks of 512, 512 and 176.
					if (buildOrder.size() > chunkSize) {
						for (int i = 0; i < buildOrder.size(); i += chunkSize) {
							List<Integer> chunk = buildOrder.subList(i, Math.min(i + chunkSize, buildOrder.size()));
							addBasicLayouts(chunk, hierarchy, cache, missing, result);
						}
					} else {
						addBasicLayouts(buildOrder, hierarchy, cache, missing, result);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Build the basic layouts for a given number of trackers without a cache entry,
	 * preloading the necessary data for all of them, and add them to the result map.
	 * 
	 * @param trackerIds
	 *            the tracker ids for which to get the basic layouts
	 * @param hierarchy
	 *            the tracker hierarchy
	 * @param cache
	 *            the cache to store the built layouts in
	 * @param missing
	 *            the cache keys for all trackers without a cache entry
	 * @param result
	 *            the map to add the layouts to
	 */

	protected void addBasicLayouts(List<Integer> trackerIds, NodeHierarchy hierarchy, Cache cache, Map<Integer, CacheKey> missing, Map<Integer, BasicLayoutDto> result) {
		// Loads field configurations, reference filters, field defaults and field permissions for
		// all given trackers with one query each, then builds each layout from these maps. The
		// cache key comes from missing, and the template layout from result, so every template
		// must have been added earlier; a tracker absent from a map gets null for that part.
		Map<Integer, List<TrackerLayoutLabelDto>> fieldsPerTracker = trackerFieldDao.getFieldConfigurationsPerTracker(null, trackerIds);
		Map<Integer, Map<Integer, List<ReferenceFilterDto>>> refFltrPerTrackerAndField = trackerFieldDao.getReferenceFiltersPerTrackerAndField(trackerIds);
		Map<Integer, List<TrackerLayoutLabelDto>> fieldDfltsPerTracker = trackerFieldDao.getFieldDefaultsPerTracker(trackerIds);
		Map<Integer, List<TrackerFieldAccessPermissionDto>> fieldPermsPerTracker = trackerFieldDao.getFieldAccessPermissionsPerTracker(trackerIds);
		for (Integer trackerId : trackerIds) {
			CacheKey cacheKey = missing.get(trackerId);
			BasicLayoutDto template = null;
			NodeHierarchy.Node node = hierarchy.getNode(trackerId);
			if (node != null && node.getParent() != null) {
				template = result.get(node.getParentId());
			}
			BasicLayoutDto cacheEntry = getOrBuildCacheEntry(cache, cacheKey, new PreloadedBasicLayoutBuilder(new TrackerDto(trackerId, null), template, trackerFieldDao,
					fieldsPerTracker.get(trackerId), refFltrPerTrackerAndField.get(trackerId), fieldDfltsPerTracker.get(trackerId), fieldPermsPerTracker.get(trackerId)));
			result.put(trackerId, cacheEntry);
		}
	}

	@Override
	public BasicLayoutDto getBasicLayoutAt(Integer trackerId, Date date) {
		BasicLayoutDto result = BasicLayoutBuilder.EMPTY_LAYOUT;
		if (trackerId != null) {
			if (date != null && date.before(new Date())) {
				TrackerLayoutHistory history = getTrackerLayoutHistory(trackerId);
				TrackerDto tracker = history.getTrackerRevisionAt(date);
				if (tracker != null && (date = history.getTrackerConfigDate(tracker, date)) != null) {
					BasicLayoutDto template = tracker.getTemplateId() != null ? getBasicLayoutAt(tracker.getTemplateId(), date) : null;
					result = history.getBasicLayoutAt(date, template, trackerFieldDao);
				}
			} else {
				result = getBasicLayout(trackerId);
			}
		}
		return result;
	}

	@Override
	public BasicLayoutDto getBasicLayoutInBaseline(Integer trackerId, Baseline baseline) {
		// A baseline stands for its creation date; without one the current layout is returned.
		return baseline != null ? getBasicLayoutAt(trackerId, baseline.getCreatedAt()) : getBasicLayout(trackerId);
	}

	@Override
	public BasicLayoutDto getBasicLayout(ArtifactRevision<TrackerDto> tracker) {
		BasicLayoutDto result = BasicLayoutBuilder.EMPTY_LAYOUT;
		if (tracker != null && tracker.getId() != null) {
			if (tracker.getBaseline() != null) {
				result = getBasicLayoutInBaseline(tracker.getId(), tracker.getBaseline());
			} else if (tracker.getVersion() != null && tracker.getDto() != null) {
				result = getBasicLayoutAt(tracker.getDto().getId(), tracker.getDto().getLastModifiedAt());
			} else {
				result = getBasicLayout(tracker.getId());
			}
		}
		return result;
	}

	/**
	 * Get a tracker layout history.
	 * 
	 * @param trackerId
	 *            the tracker id for which to a tracker layout history
	 * @return the tracker layout history
	 */

	@Override
	public TrackerLayoutHistory getTrackerLayoutHistory(final Integer trackerId) {
		// With a history cache configured the history is built once per tracker and reused until
		// clearLayoutCaches evicts it; without one it is rebuilt on every call.
		TrackerLayoutHistory history = null;
		if (trackerId != null) {
			Cache cache = getLayoutHistoryCache();
			if (cache != null) {
				CacheKey cacheKey = getCacheKey(TrackerLayoutHistory.class.getSimpleName(), trackerId);
				history = getOrBuildCacheEntry(cache, cacheKey, new CacheEntryBuilder<TrackerLayoutHistory>() {
					@Override
					public TrackerLayoutHistory build() {
						return buildTrackerLayoutHistory(trackerId);
					}
				});
			} else {
				history = buildTrackerLayoutHistory(trackerId);
			}
		}
		return history;
	}

	protected TrackerLayoutHistory buildTrackerLayoutHistory(Integer trackerId) {
		// a historic item field resolver is hidden temporarily while the history is built
		EntityCache cache = EntityCache.getInstance(null);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.hasInstance(cache);
		// Only a HistoricItemFieldResolver is removed while building; any other handler stays
		// installed, and the finally block puts the removed one back even when a query throws.
		boolean resetHandler = resolver instanceof HistoricItemFieldResolver;
		if (resetHandler) {
			TrackerItemFieldHandler.setInstance(cache, null);
		}
		try {
			List<Integer> componentIds = findListById("findTrackerLayoutHistoryComponentIds", trackerId);
			if (componentIds != null && !componentIds.isEmpty()) {
				// The tracker's own id is appended to the component ids found for it, so the
				// revision history covers the tracker and its components; without components a
				// one-element list is used.
				componentIds.add(trackerId);
			} else {
				componentIds = Collections.singletonList(trackerId);
			}
			TrackerLayoutHistory result = new TrackerLayoutHistory(trackerId, artifactDao.findRevisionHistory(componentIds));
			Set<Integer> trackerFieldIds = result.getTrackerFieldIds();
			// Field permissions are loaded only for the field ids the history contains and
			// attached to it, so a history without fields carries no permissions.
			if (trackerFieldIds != null && trackerFieldIds.size() > 0) {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("fieldIds", trackerFieldIds);
				List<TrackerFieldAccessPermissionDto> fieldPermissions = findList("findFieldPermissions", params);
				result.setTrackerFieldPermissions(fieldPermissions);
			}
			return result;
		} finally {
			if (resetHandler) {
				TrackerItemFieldHandler.setInstance(cache, resolver);
			}
		}
	}

	/**
	 * Set reference filters for a list of tracker fields.
	 * 
	 * @param user
	 *            the user to set the tracker fields
	 * @param tracker
	 *            the tracker for which to set the fields
	 * @param fields
	 *            the fields to set
	 */

	@Override
	public void setReferenceFilters(final UserDto user, final TrackerDto tracker, final Collection<TrackerLayoutLabelDto> fields) {
		// Rewrites only the reference filters, against the basic layout of the next template, and
		// then clears the caches of the tracker and its derived trackers.
		if (tracker != null && tracker.getId() != null && fields != null && fields.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					TrackerLayoutDto template = getBasicLayout(trackerDao.getNextTemplateId(tracker.getId()));
					trackerFieldDao.setReferenceFilters(transaction, user, tracker, fields, template);
					return null;
				}
			});
			clearLayoutCaches(tracker.getId());
		}
	}

	/**
	 * Get information about fields from other trackers where this tracker is used as the target.
	 * 
	 * @param trackerId
	 *            the id of the tracker to find fields for
	 * @param fieldId
	 *            the target tracker field in the tracker to find fields for or null for all the fields of the tracker
	 * @return information about fields from other trackers where this tracker is used as the target
	 */

	@Override
	public List<TrackerFieldReferenceFilterDto> findReferringTrackerFields(Integer trackerId, Integer fieldId) {
		// Returns an empty list when the tracker is not found. The type id is passed as a string
		// and the type name as well, so the statement can match filters that name the type either
		// way, as ReferenceFieldPropagator.matches does; a null fieldId asks for all fields.
		List<TrackerFieldReferenceFilterDto> result = Collections.emptyList();
		TrackerDto tracker = trackerDao.findById(trackerId);
		if (tracker != null) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("trackerId", tracker.getId());
			params.put("projectId", tracker.getProject().getId());
			params.put("trackerTypeId", tracker.getType().getId().toString());
			params.put("trackerTypeName", tracker.getType().getName());
			params.put("fieldId", fieldId);
			result = findList("findReferringTrackerFields", params);
		}
		return result;
	}

	/**
	 * Build the fields from other trackers where this tracker is used as the target,
	 * grouped by field label and field id, with the ids of the referring trackers.
	 * 
	 * @param trackerId
	 *            the id of the referenced tracker to find fields for
	 * @return information about fields from other trackers where this tracker is used as the target tracker
	 */

	public Map<String, Map<Integer, List<Integer>>> buildReferencingFields(Integer trackerId) {
		// Finds the fields of other trackers whose reference filters point to this tracker, then
		// checks each such field again in the referring tracker and in all trackers derived from
		// it, using layouts loaded in one batch. The result groups tracker ids by field label and
		// field id, for example {"Parent": {10001: [5, 8]}} when trackers 5 and 8 both hold field
		// 10001 labelled Parent. Both map levels are sorted, and everything is made unmodifiable
		// because the result is cached and shared.
		Map<String, Map<Integer, List<Integer>>> result = Collections.emptyMap();
		if (trackerId != null) {
			List<TrackerFieldReferenceFilterDto> refFields = findReferringTrackerFields(trackerId, null);
			if (refFields != null && refFields.size() > 0) {
				ReferenceDto<TrackerDto> tracker = ReferenceDto.of(trackerDao.findById(trackerId));
				ReferenceDto<ProjectDto> project = ReferenceDto.of(tracker.getDto().getProject());
				NodeHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
				// Gathers the ids of the referring trackers and their derived trackers so that
				// getBasicLayouts can load all needed layouts in one call; trackers outside the
				// template hierarchy are added alone.
				NodeHierarchy.NodeIdCollector collector = new NodeHierarchy.NodeIdCollector(refFields.size());
				for (TrackerFieldReferenceFilterDto refField : refFields) {
					NodeHierarchy.Node node = hierarchy.getNode(refField.getId());
					if (node != null) {
						node.traverseDown(collector, true);
					} else {
						collector.add(refField.getId());
					}
				}
				Map<Integer, BasicLayoutDto> trackerLayouts = getBasicLayouts(collector);
				result = new TreeMap<String, Map<Integer, List<Integer>>>();
				for (TrackerFieldReferenceFilterDto refField : refFields) {
					// A new propagator per referring field, all writing into the same result map;
					// a derived tracker is registered only if its own layout still has a matching
					// filter on that field.
					ReferenceFieldPropagator propagator = new ReferenceFieldPropagator(project, tracker, trackerLayouts, refField.getFieldId(), result);
					NodeHierarchy.Node node = hierarchy.getNode(refField.getId());
					if (node != null) {
						node.traverseDown(propagator, true);
					} else {
						propagator.check(refField.getId());
					}
				}
				// Replaces each inner list and map with an unmodifiable or empty view before the
				// outer map is wrapped as well.
				for (Map.Entry<String, Map<Integer, List<Integer>>> entry : result.entrySet()) {
					Map<Integer, List<Integer>> trackerFields = entry.getValue();
					if (trackerFields != null && !trackerFields.isEmpty()) {
						for (Map.Entry<Integer, List<Integer>> field : trackerFields.entrySet()) {
							List<Integer> trackerIds = field.getValue();
							if (trackerIds != null && !trackerIds.isEmpty()) {
								trackerIds = Collections.unmodifiableList(trackerIds);
							} else {
								trackerIds = Collections.emptyList();
							}
							field.setValue(trackerIds);
						}
						trackerFields = Collections.unmodifiableMap(trackerFields);
					} else {
						trackerFields = Collections.emptyMap();
					}
					entry.setValue(trackerFields);
				}
				result = Collections.unmodifiableMap(result);
			} else {
				result = Collections.emptyMap();
			}
		}
		return result;
	}

	/**
	 * Returns all the tracker fields (and their tracker) in the database that have constraints (project_id, tracker_id, tracker_type) about
	 * limiting possible references to the specified tracker. The result is cached.
	 * 
	 * @param trackerId
	 *            the id of the tracker where the referencing fields to return
	 * @return the tracker fields constraining references to the specified tracker
	 */

	@Override
	public Map<String, Map<Integer, List<Integer>>> findReferencingFields(Integer trackerId) {
		// Cached in the references cache under "referencingFields" and the tracker id; the map
		// returned is the shared unmodifiable one built by buildReferencingFields.
		Map<String, Map<Integer, List<Integer>>> result = Collections.emptyMap();
		if (trackerId != null) {
			result = getOrBuildCacheEntry(getReferencesCache(), getCacheKey("referencingFields", trackerId),
					new CacheEntryBuilder<Map<String, Map<Integer, List<Integer>>>>() {
						@Override
						public Map<String, Map<Integer, List<Integer>>> build() {
							return buildReferencingFields(trackerId);
						}
					});
		}
		return result;
	}

	/**
	 * Returns all the tracker fields (and their tracker) in the database
	 * that have constraints (project_id, tracker_id, tracker_type) about limiting possible references to the specified trackers.
	 * 
	 * @param trackers
	 *            the tracker where the referencing fields to return
	 * @return the tracker fields constraining the references to any of the specified trackers
	 * @see #findReferencingFields(Integer)
	 */

	@Override
	public Map<String, Map<Integer, List<Integer>>> findReferencingFields(Collection<?> trackers) {
		// A single tracker returns its cached, unmodifiable map directly. Several trackers are
		// merged per label and field id into TreeSets, so tracker ids are de-duplicated and
		// sorted; for example {"Parent": {10: [3, 5]}} and {"Parent": {10: [5, 7]}} merge to
		// {"Parent": {10: [3, 5, 7]}}. The merged result uses plain HashMaps and ArrayLists
		// instead of unmodifiable ones.
		Map<String, Map<Integer, List<Integer>>> result = Collections.emptyMap();
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds != null && trackerIds.size() > 0) {
			if (trackerIds.size() > 1) {
				Map<String, Map<Integer, Set<Integer>>> mergedRefFields = new HashMap<String, Map<Integer, Set<Integer>>>();
				for (Integer trackerId : trackerIds) {
					Map<String, Map<Integer, List<Integer>>> refFieldsPerTracker = findReferencingFields(trackerId);
					if (refFieldsPerTracker != null && refFieldsPerTracker.size() > 0) {
						for (Map.Entry<String, Map<Integer, List<Integer>>> refFieldPerTracker : refFieldsPerTracker.entrySet()) {
							Map<Integer, Set<Integer>> trackersPerFieldId = mergedRefFields.get(refFieldPerTracker.getKey());
							if (trackersPerFieldId == null) {
								mergedRefFields.put(refFieldPerTracker.getKey(), trackersPerFieldId = new HashMap<Integer, Set<Integer>>());
							}
							if (refFieldPerTracker.getValue() != null) {
								for (Map.Entry<Integer, List<Integer>> trackerGroup : refFieldPerTracker.getValue().entrySet()) {
									Set<Integer> mergedTrackers = trackersPerFieldId.get(trackerGroup.getKey());
									if (mergedTrackers == null) {
										trackersPerFieldId.put(trackerGroup.getKey(), mergedTrackers = new TreeSet<Integer>());
									}
									mergedTrackers.addAll(trackerGroup.getValue());
								}
							}
						}
					}
				}
				if (mergedRefFields.size() > 0) {
					result = new HashMap<String, Map<Integer, List<Integer>>>(mergedRefFields.size());
					for (Map.Entry<String, Map<Integer, Set<Integer>>> mergedRefField : mergedRefFields.entrySet()) {
						Map<Integer, List<Integer>> trackerGroups = new HashMap<Integer, List<Integer>>(mergedRefField.getValue().size());
						for (Map.Entry<Integer, Set<Integer>> trackerGroup : mergedRefField.getValue().entrySet()) {
							trackerGroups.put(trackerGroup.getKey(), new ArrayList<Integer>(trackerGroup.getValue()));
						}
						result.put(mergedRefField.getKey(), trackerGroups);
					}
				}
			} else {
				result = findReferencingFields(trackerIds.get(0));
			}
		}
		return result;
	}

	/**
	 * Make an aggregated layout of the trackers having fields that refer to the given tracker.
	 * 
	 * @param user
	 *            the user for which to create the layout
	 * @param trackerId
	 *            the tracker id for which to create the layout
	 * @param references
	 *            the field label to which the tracker has references
	 * @return field layout for an aggregated table of trackers
	 */

	@Override
	public TrackerLayoutDto getReferringIssuesLayout(final UserDto user, Integer trackerId, final Set<String> references) {
		// A null references set selects every label, while an empty set returns EMPTY_LAYOUT at
		// once. The cache key combines the tracker id, the user id (0 without user) and the
		// references set, so users and label selections get separate entries. The build collects
		// the referring tracker ids of the selected labels into a sorted set and merges their
		// layouts with getMultiLayout.
		TrackerLayoutDto result = EMPTY_LAYOUT;
		if (trackerId != null && (references == null || references.size() > 0)) {
			final Map<String, Map<Integer, List<Integer>>> referenceFields = findReferencingFields(trackerId);
			if (referenceFields != null && referenceFields.size() > 0) {
				CacheKey cacheKey = getCacheKey("referringIssuesLayout", trackerId);
				cacheKey.update(user != null ? user.getId() : 0);
				cacheKey.update(references != null ? references : Collections.emptySet());
				result = getOrBuildCacheEntry(getReferencesCache(), cacheKey, new CacheEntryBuilder<TrackerLayoutDto>() {
					@Override
					public TrackerLayoutDto build() {
						Set<Integer> trackerIds = new TreeSet<Integer>();
						for (Map.Entry<String, Map<Integer, List<Integer>>> referenceField : referenceFields.entrySet()) {
							if (references != null && !references.contains(referenceField.getKey())) {
								continue;
							}
							for (List<Integer> trackerIdsPerField : referenceField.getValue().values()) {
								trackerIds.addAll(trackerIdsPerField);
							}
						}
						return getMultiLayout(user, trackerIds);
					}
				});
			}
		}
		return result;
	}

	protected ReadOnlyLayoutDto getStatusLayout(Integer trackerId, Integer status) {
		// Returns the basic layout's status layout for the given status, or EMPTY_LAYOUT when no
		// basic layout is found.
		BasicLayoutDto basic = getBasicLayout(trackerId);
		return (basic != null) ? basic.getStatusLayout(status) : EMPTY_LAYOUT;
	}

	@Override
	public TrackerLayoutDto getMultiLayout(UserDto user, Collection<?> trackers) {
		TrackerLayoutDto result = EMPTY_LAYOUT;
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds != null && trackerIds.size() > 0) {
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> fieldMap = new HashMap<Integer, Map<Integer, TrackerLayoutLabelDto>>(64);
			Map<String, Integer> customMap = new HashMap<String, Integer>();
			// These three ids are put in with a null value so they always appear in the merged
			// layout; the first tracker having one of them replaces the null with a real map.
			int[] locationFields = { 72, 73, 78 };
			for (int fieldId : locationFields) {
				fieldMap.put(fieldId, null);
			}
			EntityCache cache = EntityCache.getInstance(user);
			// Preloads the tracker type entities of all trackers into the user's entity cache in
			// one call before the layouts are processed.
			cache.load(EntityCache.TRACKER_TYPE, trackerIds);
			Map<Integer, BasicLayoutDto> trackerLayouts = getBasicLayouts(trackerIds);
			for (Integer trackerId : trackerIds) {
				BasicLayoutDto basic = trackerLayouts.get(trackerId);
				ReadOnlyLayoutDto layout = (basic != null) ? basic.getStatusLayout(null) : EMPTY_LAYOUT;
				for (TrackerLayoutLabelDto field : layout.getFields()) {
					Integer fieldId = field.getId();
					if (!TrackerLayoutLabelDto.pseudoFields.contains(fieldId)) {
						// mapable fields of different trackers are merged by their label
						if (!TrackerLayoutLabelDto.notMapableFields.contains(fieldId)) {
							// Labels are compared with HashMap lookups, so labels differing only
							// in case are not merged.
							if ((fieldId = customMap.get(field.getLabel())) == null) {
								customMap.put(field.getLabel(), fieldId = field.getId());
							}
						}
						Map<Integer, TrackerLayoutLabelDto> trackerFields = fieldMap.get(fieldId);
						if (trackerFields == null) {
							fieldMap.put(fieldId, trackerFields = new LinkedHashMap<Integer, TrackerLayoutLabelDto>(trackerIds.size()));
						}
						trackerFields.put(trackerId, field);
					}
				}
			}
			List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(fieldMap.size());
			for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> entry : fieldMap.entrySet()) {
				// The merged field starts from its id only; the fixed ids get their offset,
				// read-only permission and listable flag here, other ids keep the defaults of the
				// new label.
				TrackerLayoutLabelDto field = new TrackerLayoutLabelDto(entry.getKey());
				switch (field.getId()) {
					case 72:
						field.setOffset(0);
						field.setAccessPermissions(READ_PERMISSION); /* forced read only */
						field.setListable(Boolean.TRUE); /* forced visible */
						break;
					case 73:
						field.setOffset(0);
						field.setAccessPermissions(READ_PERMISSION); /* forced read only */
						field.setListable(Boolean.TRUE); /* forced visible */
						break;
					case 78:
						field.setLabel("Reference");
						field.setOffset(500);
						field.setAccessPermissions(READ_PERMISSION); /* forced read only */
						field.setListable(Boolean.TRUE); /* forced visible */
						break;
					default:
						break;
				}
				// A fixed id that no tracker has keeps a null value and stays a plain
				// TrackerLayoutLabelDto instead of a MultiTrackerFieldDto.
				if (entry.getValue() != null) {
					field = new MultiTrackerFieldDto(field, entry.getValue());
				}
				fields.add(field);
			}
			Collections.sort(fields, new TrackerLayoutLabelDto.OffsetComparator());
			result = new ReadOnlyLayoutDto(null, fields, null);
		}
		return result;
	}

	@Override
	public void setTrackerFieldChoices(UserDto user, TrackerLayoutLabelDto field, Collection<? extends TrackerChoiceOptionDto> choices) {
		// Uses the current time as change date.
		setTrackerFieldChoices(user, new Date(), field, choices);
	}

	@Override
	public void setTrackerFieldChoices(UserDto user, Date date, TrackerLayoutLabelDto field, Collection<? extends TrackerChoiceOptionDto> choices) {
		choiceOptionDao.setTrackerFieldChoiceOptions(user, date, field, choices);
		// Caches are cleared only when the field carries a tracker id; otherwise the new options
		// are stored but cached layouts are left as they are.
		if (field != null && field.getTrackerId() != null) {
			clearLayoutCaches(field.getTrackerId());
		}
	}

	@Override
	public void setChoiceOptions(UserDto user, Date date, Collection<? extends TrackerChoiceOptionDto> trackerItemChoiceOptions) {
		// changeChoiceOptions returns the ids of the trackers whose options changed, and exactly
		// those trackers, with their derived trackers, lose their cached layouts.
		clearLayoutCaches(choiceOptionDao.changeChoiceOptions(user, date, trackerItemChoiceOptions));
	}

	@Override
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptions(TrackerDto tracker) {
		return choiceOptionDao.getTrackerChoiceOptions(tracker);
	}

	@Override
	public Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> getTrackersChoiceOptions(Set<Integer> trackerIds) {
		return choiceOptionDao.getTrackersChoiceOptions(trackerIds);
	}

	@Override
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptionsAt(TrackerDto tracker, Date date) {
		// Same resolution as getBasicLayoutAt: a past date is mapped to the tracker revision and
		// configuration date valid then, the template's options at that date are resolved first by
		// recursion, and the history combines both. A null or future date returns the current
		// options; a date before the tracker existed returns an empty map.
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> result = Collections.emptyMap();

		if (tracker != null && tracker.getId() != null) {
			if (date != null && date.before(new Date())) {
				TrackerLayoutHistory history = getTrackerLayoutHistory(tracker.getId());
				if ((tracker = history.getTrackerRevisionAt(date)) != null && (date = history.getTrackerConfigDate(tracker, date)) != null) {
					Map<Integer, Map<Object, TrackerChoiceOptionDto>> template = null;
					if (tracker.getTemplateId() != null) {
						template = getTrackerChoiceOptionsAt(new TrackerDto(tracker.getTemplateId(), null), date);
					}
					result = history.getTrackerChoiceOptionsAt(date, template);
				}
			} else {
				result = getTrackerChoiceOptions(tracker);
			}
		}
		return result;
	}

	@Override
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptionsInBaseline(TrackerDto tracker, Baseline baseline) {
		return baseline != null ? getTrackerChoiceOptionsAt(tracker, baseline.getCreatedAt()) : getTrackerChoiceOptions(tracker);
	}

	@Override
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerRevisionChoiceOptions(ArtifactRevision<TrackerDto> tracker) {
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> result = Collections.emptyMap();
		if (tracker != null && tracker.getDto() != null) {
			if (tracker.getBaseline() != null) {
				result = getTrackerChoiceOptionsInBaseline(tracker.getDto(), tracker.getBaseline());
			} else if (tracker.getVersion() != null) {
				result = getTrackerChoiceOptionsAt(tracker.getDto(), tracker.getDto().getLastModifiedAt());
			} else {
				result = getTrackerChoiceOptions(tracker.getDto());
			}
		}
		return result;
	}

	@Override
	public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptionsAt(TrackerDto tracker, Integer fieldId, Date date) {
		// Resolves one field's options the same way as getTrackerChoiceOptionsAt, and never
		// returns null: a missing tracker id, field id or field entry all yield an empty map.
		Map<Object, TrackerChoiceOptionDto> result = Collections.emptyMap();
		if (tracker != null && tracker.getId() != null && fieldId != null) {
			if (date != null && date.before(new Date())) {
				TrackerLayoutHistory history = getTrackerLayoutHistory(tracker.getId());
				if ((tracker = history.getTrackerRevisionAt(date)) != null && (date = history.getTrackerConfigDate(tracker, date)) != null) {
					Map<Object, TrackerChoiceOptionDto> template = null;
					if (tracker.getTemplateId() != null) {
						template = getFieldChoiceOptionsAt(new TrackerDto(tracker.getTemplateId(), null), fieldId, date);
					}
					result = history.getFieldChoiceOptionsAt(fieldId, date, template);
				}
			} else {
				result = getTrackerChoiceOptions(tracker).get(fieldId);
			}
		}
		return result != null ? result : Collections.emptyMap();
	}

	@Override
	public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptions(ArtifactRevision<TrackerDto> tracker, Integer fieldId) {
		Map<Object, TrackerChoiceOptionDto> result = Collections.emptyMap();
		if (tracker != null && tracker.getDto() != null) {
			Date date = null;
			if (tracker.getBaseline() != null) {
				date = tracker.getBaseline().getCreatedAt();
			} else if (tracker.getVersion() != null) {
				date = tracker.getDto().getLastModifiedAt();
			}
			result = getFieldChoiceOptionsAt(tracker.getDto(), fieldId, date);
		}
		return result;
	}

	@Override
	public List<TrackerChoiceOptionDto> findStatusOptionsByTracker(Integer trackerId) {
		// Passes the fixed label id 7, so the result is the sorted option list of that single
		// field.
		return findChoiceOptionsByTrackerAndLabel(trackerId, Integer.valueOf(7));
	}

	@Override
	public List<TrackerChoiceOptionDto> findChoiceOptionsByTracker(Integer trackerId) {
		return findChoiceOptionsByTrackerAndLabel(trackerId, null);
	}

	@Override
	public List<TrackerChoiceOptionDto> findChoiceOptionsByTrackerAndLabel(Integer trackerId, Integer labelId) {
		// With a label id, the Integer-keyed options of that one field are returned sorted by
		// their natural order; with a null label id, the options of every field are returned
		// unsorted, in map iteration order. An unknown tracker or field yields an empty list.
		List<TrackerChoiceOptionDto> result = Collections.emptyList();
		if (trackerId != null) {
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> allChoices = this.getTrackerChoiceOptions(new TrackerDto(trackerId, null));
			if (allChoices != null && !allChoices.isEmpty()) {
				if (labelId != null) {
					Map<Object, TrackerChoiceOptionDto> labelChoices = allChoices.get(labelId);
					if (labelChoices != null && !labelChoices.isEmpty()) {
						result = new ArrayList<TrackerChoiceOptionDto>(labelChoices.size() / 2);
						for (Map.Entry<Object, TrackerChoiceOptionDto> entry : labelChoices.entrySet()) {
							if (entry.getKey() instanceof Integer) {
								result.add(entry.getValue());
							}
						}
						if (result.size() > 1) {
							Collections.sort(result);
						}
					}
				} else {
					result = new ArrayList<TrackerChoiceOptionDto>(allChoices.size() * 10);
					for (Map<Object, TrackerChoiceOptionDto> labelChoices : allChoices.values()) {
						if (labelChoices != null && !labelChoices.isEmpty()) {
							for (Map.Entry<Object, TrackerChoiceOptionDto> entry : labelChoices.entrySet()) {
								if (entry.getKey() instanceof Integer) {
									result.add(entry.getValue());
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public List<TrackerChoiceOptionDto> findChoiceOptionsByTrackerAndLabel(ArtifactRevision<TrackerDto> tracker, Integer labelId) {
		List<TrackerChoiceOptionDto> result = Collections.emptyList();
		Map<Object, TrackerChoiceOptionDto> fieldOptionMap = getFieldChoiceOptions(tracker, labelId);
		if (fieldOptionMap != null && fieldOptionMap.size() > 0) {
			result = new ArrayList<TrackerChoiceOptionDto>(fieldOptionMap.size() / 2);
			for (Map.Entry<Object, TrackerChoiceOptionDto> option : fieldOptionMap.entrySet()) {
				if (option.getKey() instanceof Integer) {
					result.add(option.getValue());
				}
			}
			if (result.size() > 1) {
				Collections.sort(result);
			}
		}
		return result;
	}

	public static boolean isMapableChoiceField(TrackerLayoutLabelDto field) {
		// Choice fields that reference users are excluded, so their values are never remapped by
		// id or name.
		return field != null && field.isChoiceField() && !field.isUserReferenceField();
	}

	@Override
	public Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> getFieldMapping(Integer trackerId, TrackerLayoutDto oldLayout) {
		TrackerLayoutDto newLayout = getBasicLayout(trackerId);
		Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping = Collections.emptyMap();
		if (oldLayout != null && newLayout != null) {
			List<TrackerLayoutLabelDto> newFields = newLayout.getFlatFieldList();
			fieldMapping = new HashMap<TrackerLayoutLabelDto, TrackerLayoutLabelDto>();
			for (TrackerLayoutLabelDto field : oldLayout.getFlatFieldList()) {
				if (isMapableChoiceField(field)) {

					// Try to find the field based on id and label, non-tracker specific fields must have the same label.
					TrackerLayoutLabelDto newField = newLayout.getField(field.getId());
					if (newField != null && (field.isForeignKey() || NamedDto.compareStringIgnoreCase(field.getLabel(), newField.getLabel()) == 0)) {
						fieldMapping.put(field, newField);
					} else {
						// The null entry stays when no field with the same label is found; the
						// final loop below may still fill it.
						fieldMapping.put(field, null);
						for (TrackerLayoutLabelDto check : newFields) {
							if (isMapableChoiceField(check) && check.isTableColumn() == field.isTableColumn() &&
									NamedDto.compareStringIgnoreCase(field.getLabel(), check.getLabel()) == 0) {
								fieldMapping.put(field, check);
								break;
							}
						}
					}
				} else if (field.isUserDefined() || field.isTableColumn()) {
					TrackerLayoutLabelDto newField = newLayout.getMatchingField(field);

					/* intentionally map to null for no match (vs. no record) */
					if (newField == null || !newField.getId().equals(field.getId())) {
						fieldMapping.put(field, newField);
					}
				}
			}
			// A field left unmapped falls back to the new field with its own id (possibly null)
			// unless the old field itself appears as another field's target, by equals; for
			// example choice field 1000 relabelled from "Priority" to "Urgency" with no other
			// match is mapped back to field 1000.
			for (Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> mapping : fieldMapping.entrySet()) {
				TrackerLayoutLabelDto field = mapping.getKey();
				if (mapping.getValue() == null && !fieldMapping.containsValue(field)) {
					mapping.setValue(newLayout.getField(field.getId()));
				}
			}
		}
		return fieldMapping;
	}

	@Override
	public Map<Integer, Map<Integer, Integer>> getChoiceValueMapping(UserDto user,
			TrackerDto tracker,
			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping,
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices) {
		// For each mapped pair of non-user choice fields, maps old option ids to new option ids,
		// keyed by the new field id. An old option is matched by its lower-cased name in the new
		// field's option map, and failing that by its id; only matches with a different id are
		// recorded, for example old option 3 "High" and new option 5 "high" give {3: 5}. Options
		// with no match are copied into the new field and stored at the end through
		// setChoiceOptions, which also clears the caches; these copies do not appear in the
		// returned mapping.
		Map<Integer, Map<Integer, Integer>> valueMapping = Collections.emptyMap();
		if (tracker != null && fieldMapping != null && fieldMapping.size() > 0 && oldChoices != null && oldChoices.size() > 0) {
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> newChoices = getTrackerChoiceOptions(tracker);
			List<TrackerChoiceOptionDto> missingChoiceValues = new ArrayList<TrackerChoiceOptionDto>();
			for (Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fldMapping : fieldMapping.entrySet()) {
				TrackerLayoutLabelDto oldField = fldMapping.getKey();
				TrackerLayoutLabelDto newField = fldMapping.getValue();
				if (oldField != null && oldField.isChoiceField() && !TrackerLayoutLabelDto.isUserReferenceField(oldField.getId()) &&
						newField != null && newField.isChoiceField() && !TrackerLayoutLabelDto.isUserReferenceField(newField.getId())) {
					Map<Object, TrackerChoiceOptionDto> oldValues = oldChoices.get(oldField.getId());
					if (oldValues != null && oldValues.size() > 0) {
						Map<Object, TrackerChoiceOptionDto> newValues = newChoices.get(newField.getId());
						Map<Integer, Integer> optionMapping = new HashMap<Integer, Integer>(oldValues.size() / 2);
						for (Map.Entry<Object, TrackerChoiceOptionDto> value : oldValues.entrySet()) {
							if (value.getKey() instanceof Integer) {
								TrackerChoiceOptionDto oldval = value.getValue();
								TrackerChoiceOptionDto newval = null;
								if (newValues == null || (newval = newValues.get(oldval.getName().toLowerCase())) == null) {
									if (newValues != null) {
										newval = newValues.get(oldval.getId());
									}
								}
								if (newval == null) {
									newval = new TrackerChoiceOptionDto(oldval);
									newval.setTracker(tracker);
									newval.setLabelId(newField.getId());
									missingChoiceValues.add(newval);
								} else if (!newval.getId().equals(oldval.getId())) {
									optionMapping.put(oldval.getId(), newval.getId());
								}
							}
						}
						if (optionMapping.size() > 0) {
							// The result stays the shared empty map until the first field with a
							// changed option id, so callers get an empty map when nothing moved.
							if (valueMapping.isEmpty()) {
								valueMapping = new HashMap<Integer, Map<Integer, Integer>>(fieldMapping.size());
							}
							valueMapping.put(newField.getId(), optionMapping);
						}
					}
				}
			}
			setChoiceOptions(user, new Date(), missingChoiceValues);
		}
		return valueMapping;
	}

	public Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> groupFieldAccessPermissions(Collection<TrackerFieldAccessPermissionDto> perms) {
		// Groups permission rows by type id, then field id, then the permission itself, where each
		// map doubles as a set with key equal to value. Rows are applied in list order, so later
		// rows win: granting DEFAULT_PERMS drops everything collected for that field before,
		// granting anything else drops DEFAULT_PERMS, and a row with access 0 or less removes an
		// equal permission. Rows without field id or granted permission are ignored.
		Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> result = Collections.emptyMap();
		if (perms != null && perms.size() > 0) {
			result = new HashMap<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>>();
			for (TrackerFieldAccessPermissionDto perm : perms) {
				AccessPermissionDto granted;
				if (perm != null && perm.getFieldId() != null && (granted = perm.getGranted()) != null) {
					Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> status = result.get(perm.getTypeId());
					if (status == null) {
						result.put(perm.getTypeId(), status = new HashMap<Integer, Map<AccessPermissionDto, AccessPermissionDto>>());
					}
					Map<AccessPermissionDto, AccessPermissionDto> field = status.get(perm.getFieldId());
					if (field == null) {
						status.put(perm.getFieldId(), field = new HashMap<AccessPermissionDto, AccessPermissionDto>());
					}
					if (granted.getAccess() > 0) {
						if (TrackerLayoutLabelDto.DEFAULT_PERMS.equals(granted)) {
							field.clear();
						} else {
							field.remove(TrackerLayoutLabelDto.DEFAULT_PERMS);
						}
						field.put(granted, granted);
					} else {
						field.remove(granted);
					}
				}
			}
		}
		return result;
	}

	protected Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> mergeFieldPermissions(Integer trackerId, NodeHierarchy hierarchy, NodeHierarchy.Node node,
			List<TrackerFieldAccessPermissionDto> permissions) {
		Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> result = Collections.emptyMap();
		if (permissions != null && permissions.size() > 0) {
			// Sorting by tracker level happens only when the tracker's node reports a level above
			// 1; the sorted order then decides which rows win in groupFieldAccessPermissions.
			if (node != null && node.getLevel() > 1) {
				sortFieldPermissionsByTrackerLevel(hierarchy, permissions);
			}
			result = groupFieldAccessPermissions(permissions);
		}
		return result;
	}

	@Override
	public Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> getFieldPermissions(Integer trackerId) {
		Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> result = null;
		if (trackerId != null) {
			NodeHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			NodeHierarchy.Node node = hierarchy.getNode(trackerId);
			Map<String, Object> params = new HashMap<String, Object>(2);
			if (node != null) {
				params.put("trackerId", new NodeHierarchy.NodeIdCollector(node.getPath()));
			} else {
				params.put("trackerId", PersistenceUtils.createSingleItemList(trackerId));
			}
			List<TrackerFieldAccessPermissionDto> found = findList("findTrackerLayoutPermissions", params);
			result = mergeFieldPermissions(trackerId, hierarchy, node, found);
		}
		return result != null ? result : Collections.emptyMap();
	}

	@Override
	public Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> getFieldPermissions(Integer trackerId, Integer statusId, Collection<RoleDto> roles) {
		Set<String> roleNames = null;
		Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> result = null;
		if (trackerId != null && ((roleNames = PersistenceUtils.grabNames(roles)) == null || !roleNames.isEmpty())) {
			NodeHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			NodeHierarchy.Node node = hierarchy.getNode(trackerId);
			Map<String, Object> params = new HashMap<String, Object>(4);
			if (node != null) {
				params.put("trackerId", new NodeHierarchy.NodeIdCollector(node.getPath()));
			} else {
				params.put("trackerId", PersistenceUtils.createSingleItemList(trackerId));
			}
			params.put("statusId", statusId);
			if (roleNames != null) {
				params.put("roles", new ArrayList<String>(roleNames));
			}
			List<TrackerFieldAccessPermissionDto> found = findList("findTrackerLayoutPermissions", params);
			result = mergeFieldPermissions(trackerId, hierarchy, node, found);
		}
		return result != null ? result : Collections.emptyMap();
	}

	@Override
	public Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> getParentPermissions(Integer trackerId) {
		// Returns the effective permissions of the direct template, which already include that
		// template's own ancestors, or an empty map for a tracker without template.
		NodeHierarchy.Node tracker = trackerDao.getTrackerInHierarchy(trackerId);
		if (tracker != null && tracker.getParentId() != null) {
			return getFieldPermissions(tracker.getParentId());
		}
		return Collections.emptyMap();
	}

	@Override
	public Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> getParentPermissions(Integer trackerId, Integer statusId) {
		NodeHierarchy.Node tracker = trackerDao.getTrackerInHierarchy(trackerId);
		if (tracker != null && tracker.getParentId() != null) {
			return getFieldPermissions(tracker.getParentId(), statusId, null);
		}
		return Collections.emptyMap();
	}

	@Override
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(Integer trackerId) {
		return groupTrackerAccessPermissionsByField(new TrackerDto(trackerId, null), getFieldPermissions(trackerId));
	}

	@Override
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(Integer trackerId, Integer statusId) {
		return findPermissionsByTracker(trackerId, statusId, null);
	}

	@Override
	public Collection<TrackerLayoutLabelDto> findPermissionsByTracker(Integer trackerId, Integer statusId, Collection<RoleDto> roles) {
		return groupTrackerAccessPermissionsByField(new TrackerDto(trackerId, null), getFieldPermissions(trackerId, statusId, roles));
	}

	@Override
	public Collection<TrackerLayoutLabelDto> groupTrackerAccessPermissionsByField(TrackerDto tracker, Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> perms) {
		List<TrackerLayoutLabelDto> fields = Collections.emptyList();
		if (perms != null && perms.size() > 0) {
			fields = new ArrayList<TrackerLayoutLabelDto>(perms.size() * 8);
			for (Map.Entry<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> status : perms.entrySet()) {
				Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> fieldsPerms = status.getValue();
				if (fieldsPerms != null && fieldsPerms.size() > 0) {
					for (Map.Entry<Integer, Map<AccessPermissionDto, AccessPermissionDto>> fieldPerms : fieldsPerms.entrySet()) {
						TrackerLayoutLabelDto field = new TrackerLayoutLabelDto(tracker, fieldPerms.getKey());
						field.setStatusId(status.getKey());
						field.setAccessPermissions(fieldPerms.getValue() == null ? null : fieldPerms.getValue().keySet());
						fields.add(field);
					}
				}
			}
		}
		return fields;
	}

	public Set<Integer> grabFieldIds(Collection<TrackerFieldAccessPermissionDto> perms) {
		Set<Integer> result = Collections.emptySet();
		if (perms != null && perms.size() > 0) {
			result = new HashSet<Integer>();
			for (TrackerFieldAccessPermissionDto perm : perms) {
				if (perm != null && perm.getFieldId() != null) {
					result.add(perm.getFieldId());
				}
			}
		}
		return result;
	}

	protected Map<AccessPermissionDto, AccessPermissionDto> getTemplatePermissions(Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> templatePerms, Integer statusId,
			Integer fieldId) {
		Map<AccessPermissionDto, AccessPermissionDto> result = null;
		if (templatePerms != null) {
			Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> status = templatePerms.get(statusId);
			if (status != null) {
				if (statusId != null) {
					result = status.remove(fieldId);
				} else {
					if ((result = status.get(fieldId)) != null) {
						result = new HashMap<AccessPermissionDto, AccessPermissionDto>(result);
					}
				}
			}
		}
		return result;
	}

	protected IdentifiableFieldValueDto getKey(TrackerFieldAccessPermissionDto permission) {
		return getKey(permission.getFieldId(), permission.getTypeId(), permission.getGranted());
	}

	protected IdentifiableFieldValueDto getKey(Integer fieldId, Integer statusId, AccessPermissionDto permission) {
		// A permission is identified by field id, status id and either the field id it grants to
		// or, failing that, its role id; a permission with neither yields null and is skipped by
		// the callers.
		IdentifiableFieldValueDto key = null;
		if (fieldId != null && permission != null) {
			if (permission.getFieldId() != null) {
				key = new IdentifiableFieldValueDto(fieldId, permission.getFieldId(), null, statusId);
			} else if (permission.getRoleId() != null) {
				key = new IdentifiableFieldValueDto(fieldId, null, permission.getRoleId(), statusId);
			}
		}
		return key;
	}

	protected TrackerFieldAccessPermissionDto check(Integer trackerId, Integer fieldId, Integer statusId, AccessPermissionDto permission) {
		// When the permission has access 2 but TrackerLayoutLabelDto.isEditableAtAll rejects the
		// field, that access is revoked on a clone, so the caller's permission object stays
		// unchanged.
		TrackerFieldAccessPermissionDto result = new TrackerFieldAccessPermissionDto(trackerId, fieldId, statusId, permission);
		if (permission.hasAccess(2) && !TrackerLayoutLabelDto.isEditableAtAll(fieldId)) {
			permission = permission.clone();
			permission.revoke(2);
			result.setGranted(permission);
		}
		return result;
	}

	@Override
	public void setPermissions(final UserDto user, final TrackerDto tracker, final TrackerLayoutDto layout, final Collection<TrackerLayoutLabelDto> fields) {
		if (tracker != null && tracker.getId() != null && fields != null && fields.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					setDefaultValues(transaction, user, tracker, layout, fields);
					setPermissions(transaction, user, tracker, fields);
					return null;
				}
			});
			clearLayoutCaches(tracker.getId());
		}
	}

	/**
	 * Deletes all layout permission rows of the tracker, then stores only what differs from the
	 * template's effective permissions. Fields that share the access of another field are skipped;
	 * duplicate permissions for one key keep the first. A permission equal to a template
	 * permission is stored only when its access differs, one without template only when its access
	 * is above 0, and template permissions the field no longer lists are stored with access 0 so
	 * they stop being inherited.
	 */
	public void setPermissions(final TransactionStatus transaction, final UserDto user, final TrackerDto tracker, final Collection<TrackerLayoutLabelDto> fields) {
		if (tracker != null && tracker.getId() != null) {
			Map<String, Object> params = new HashMap<String, Object>(1);
			params.put("id", tracker.getId());
			delete("deleteTrackerLayoutPermissions", tracker.getId());
			if (fields != null && fields.size() > 0) {
				Set<IdentifiableFieldValueDto> keySet = new HashSet<IdentifiableFieldValueDto>(fields.size() * 4);
				List<TrackerFieldAccessPermissionDto> trackerPermissions = new ArrayList<TrackerFieldAccessPermissionDto>(fields.size() * 4);
				// Loaded once; getTemplatePermissions removes status-specific entries from it as
				// fields are processed, so each is compared only once.
				Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> templatePermissions = getParentPermissions(tracker.getId());
				for (TrackerLayoutLabelDto field : fields) {
					if (field != null && field.getId() != null && field.getSameAccessAsField() == null) {
						Map<AccessPermissionDto, AccessPermissionDto> templates = getTemplatePermissions(templatePermissions, field.getStatusId(), field.getId());
						Collection<? extends AccessPermissionDto> perms = field.getAccessPermissions();
						if (perms != null && perms.size() > 0) {
							// DEFAULT_PERMS replaces the field's whole permission list; a
							// status-specific row is written only when the template does not
							// already say the same, and the template's other permissions are then
							// left alone instead of being neutralized.
							if (perms.contains(TrackerLayoutLabelDto.DEFAULT_PERMS)) {
								IdentifiableFieldValueDto key = getKey(field.getId(), field.getStatusId(), TrackerLayoutLabelDto.DEFAULT_PERMS);
								if (key != null && keySet.add(key)) {
									if (field.getStatusId() != null && (templates == null || !templates.containsKey(TrackerLayoutLabelDto.DEFAULT_PERMS))) {
										trackerPermissions.add(new TrackerFieldAccessPermissionDto(tracker.getId(), field.getId(), field.getStatusId(), TrackerLayoutLabelDto.DEFAULT_PERMS));
									}
									templates = null;
								}
							} else {
								// When the template's status entry only says DEFAULT_PERMS, the
								// field is compared with the template's status-independent
								// permissions instead, since those are what that entry stands for.
								if (field.getStatusId() != null && templates != null && templates.containsKey(TrackerLayoutLabelDto.DEFAULT_PERMS)) {
									templates = getTemplatePermissions(templatePermissions, null, field.getId());
								}
								for (AccessPermissionDto perm : perms) {
									IdentifiableFieldValueDto key = getKey(field.getId(), field.getStatusId(), perm);
									if (key != null && keySet.add(key)) {
										TrackerFieldAccessPermissionDto entry = check(tracker.getId(), field.getId(), field.getStatusId(), perm);
										AccessPermissionDto template = templates != null ? templates.remove(perm) : null;
										if (template != null) {
											// For example a template granting role 4 access 1 and
											// a field granting role 4 access 3 stores the access 3
											// row; if the field also lists role 5 with access 0
											// and the template has no role 5, nothing is stored
											// for it.
											if (entry.getGranted().getAccess() != template.getAccess()) {
												trackerPermissions.add(entry);
											}
										} else if (perm.getAccess() > 0) {
											trackerPermissions.add(entry);
										}
									}
								}
							}
						}
						if (templates != null && templates.size() > 0) {
							for (AccessPermissionDto obsolete : templates.keySet()) {
								obsolete = obsolete.clone();
								obsolete.setAccess(0);
								/* neutralize the remaining inherited template permissions */
								trackerPermissions.add(new TrackerFieldAccessPermissionDto(tracker.getId(), field.getId(), field.getStatusId(), obsolete));
							}
							templates.clear();
						}
					}
				}
				if (trackerPermissions.size() > 0) {
					// Permission rows point to a field configuration record;
					// assureFieldConfigStubs supplies or creates one per field id, and rows for
					// fields without such a record are dropped before the insert.
					Map<Integer, Integer> declaredFieldIds = trackerFieldDao.assureFieldConfigStubs(user, tracker, grabFieldIds(trackerPermissions));
					Iterator<TrackerFieldAccessPermissionDto> it = trackerPermissions.iterator();
					while (it.hasNext()) {
						TrackerFieldAccessPermissionDto fieldPermission = it.next();
						Integer fieldObjectId = declaredFieldIds.get(fieldPermission.getFieldId());
						if (fieldObjectId != null) {
							fieldPermission.setId(fieldObjectId);
						} else {
							it.remove();
						}
					}
					batch(transaction, 1, 100, "insertTrackerLayoutPermission", trackerPermissions);
					// The audit entry is written only when at least one row was left after
					// dropping unresolved fields.
					if (CollectionUtils.isNotEmpty(trackerPermissions)) {
						auditTrailSupport.logTrackerLayoutChanges(user, Collections.singletonList(tracker.getId()));
					}
				}
			}
		}
	}

	@Override
	public void setPermissions(final UserDto user, final TrackerDto tracker, final Integer statusId, final Collection<TrackerLayoutLabelDto> fields) {
		if (tracker != null && tracker.getId() != null) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					Integer templateId = trackerDao.getNextTemplateId(tracker.getId());
					setStatusPermissions(transaction, user, tracker, templateId, statusId, fields);
					return null;
				}
			});
			clearLayoutCaches(tracker.getId());
		}
	}

	/**
	 * Works like the tracker-wide setPermissions but deletes only the rows of this tracker and
	 * status and compares only with the template's permissions for this status, loaded just when
	 * the tracker has a template. A field with null permissions is treated as having none, so
	 * every inherited permission for it is neutralized with access 0.
	 */
	protected void setStatusPermissions(final TransactionStatus transaction, final UserDto user, final TrackerDto tracker, final Integer templateId, Integer statusId,
			final Collection<TrackerLayoutLabelDto> fields) {
		if (tracker != null && tracker.getId() != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", tracker.getId());
			params.put("statusId", statusId);
			delete("deleteTrackerStatusPermissions", params);
			if (fields != null && fields.size() > 0) {
				List<Integer> statusList = Collections.singletonList(statusId);
				Set<IdentifiableFieldValueDto> keySet = new HashSet<IdentifiableFieldValueDto>(80);
				List<TrackerFieldAccessPermissionDto> statusPermissions = new ArrayList<TrackerFieldAccessPermissionDto>(fields.size() * 8);
				Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> templatePermissions = Collections.emptyMap();
				if (templateId != null) {
					templatePermissions = getParentPermissions(tracker.getId(), statusId);
				}
				for (TrackerLayoutLabelDto field : fields) {
					if (field != null && field.getId() != null && field.getSameAccessAsField() == null) {
						Collection<? extends AccessPermissionDto> perms = field.getAccessPermissions();
						if (perms == null) {
							perms = Collections.<AccessPermissionDto>emptyList();
						}
							// The list holds only the given status, so this loop runs once.
							for (Integer status : statusList) {
								Map<AccessPermissionDto, AccessPermissionDto> templates = getTemplatePermissions(templatePermissions, status, field.getId());
								if (perms.contains(TrackerLayoutLabelDto.DEFAULT_PERMS)) {
									IdentifiableFieldValueDto key = getKey(field.getId(), status, TrackerLayoutLabelDto.DEFAULT_PERMS);
									if (key != null && keySet.add(key)) {
										if (status != null && (templates == null || !templates.containsKey(TrackerLayoutLabelDto.DEFAULT_PERMS))) {
											statusPermissions.add(new TrackerFieldAccessPermissionDto(tracker.getId(), field.getId(), status, TrackerLayoutLabelDto.DEFAULT_PERMS));
										}
										templates = null;
									}
								} else if (perms.size() > 0) {
									if (status != null && templates != null && templates.containsKey(TrackerLayoutLabelDto.DEFAULT_PERMS)) {
										templates = getTemplatePermissions(templatePermissions, null, field.getId());
									}
									for (AccessPermissionDto perm : perms) {
										IdentifiableFieldValueDto key = getKey(field.getId(), status, perm);
										if (key != null && keySet.add(key)) {
											TrackerFieldAccessPermissionDto entry = check(tracker.getId(), field.getId(), status, perm);
											AccessPermissionDto template = templates != null ? templates.remove(perm) : null;
											if (template != null) {
												if (entry.getGranted().getAccess() != template.getAccess()) {
													statusPermissions.add(entry);
												}
											} else if (perm.getAccess() > 0) {
												statusPermissions.add(entry);
											}
										}
									}
								}
								if (templates != null && templates.size() > 0) {
									for (AccessPermissionDto obsolete : templates.keySet()) {
										obsolete = obsolete.clone();
										obsolete.setAccess(0);
										/* neutralize the remaining inherited template permissions */
										statusPermissions.add(new TrackerFieldAccessPermissionDto(tracker.getId(), field.getId(), status, obsolete));
									}
									templates.clear();
								}
							}
					}
				}
				if (statusPermissions.size() > 0) {
					Map<Integer, Integer> declaredFieldIds = trackerFieldDao.assureFieldConfigStubs(user, tracker, grabFieldIds(statusPermissions));
					Iterator<TrackerFieldAccessPermissionDto> it = statusPermissions.iterator();
					while (it.hasNext()) {
						TrackerFieldAccessPermissionDto fieldPermission = it.next();
						Integer fieldObjectId = declaredFieldIds.get(fieldPermission.getFieldId());
						if (fieldObjectId != null) {
							fieldPermission.setId(fieldObjectId);
						} else {
							it.remove();
						}
					}
					batch(transaction, 1, 100, "insertTrackerLayoutPermission", statusPermissions);
					if (CollectionUtils.isNotEmpty(statusPermissions)) {
						// Status changes are audited as a field permission change of the tracker,
						// unlike the tracker-wide variant, which logs a layout change.
						auditTrailSupport.logTrackerFieldPermissionCreateOrUpdate(user, tracker);
					}
				}
			}
		}
	}

	@Override
	public void setDefaultValues(final UserDto user, final TrackerDto tracker, final TrackerLayoutDto fields, final Collection<TrackerLayoutLabelDto> defaults) {
		if (tracker != null && tracker.getId() != null) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					setDefaultValues(transaction, user, tracker, fields, defaults);
					return null;
				}
			});
			clearLayoutCaches(tracker.getId());
		}
	}

	/**
	 * Deletes all default rows of the tracker and stores only overrides of the template's
	 * defaults. Each default is cloned, applied only to fields present in the given layout, and
	 * taken once per status and field. differentDefaults strips the parts equal to the matching
	 * template default, which is removed from the cloned template map. Template defaults left over
	 * are turned into explicit cancelling rows by nullifyDefaults, so a default the tracker no
	 * longer has is not inherited either.
	 */
	public void setDefaultValues(TransactionStatus transaction, UserDto user, final TrackerDto tracker, final TrackerLayoutDto fields, final Collection<TrackerLayoutLabelDto> defaults) {
		if (tracker != null && tracker.getId() != null && fields != null) {
			Integer templateId = trackerDao.getNextTemplateId(tracker.getId());
			BasicLayoutDto templateLayout = getBasicLayout(templateId);
			// A cloned map is used because matched entries are removed from it and the leftover
			// entries are changed and stored.
			Map<Integer, Map<Integer, TrackerLayoutLabelDto>> templateDefaultsPerStatusAndField = templateLayout.cloneDefaultsPerStatusAndField();
			List<TrackerLayoutLabelDto> defaultValues = new ArrayList<TrackerLayoutLabelDto>(40);
			delete("deleteTrackerFieldDefaults", tracker.getId());
			if (defaults != null && defaults.size() > 0) {
				Set<ReferenceDto> keySet = new HashSet<ReferenceDto>(40);
				for (TrackerLayoutLabelDto dflt : defaults) {
					if (dflt != null && dflt.getId() != null) {
						TrackerLayoutLabelDto field = fields.getField(dflt.getId());
						if (field != null && keySet.add(new ReferenceDto(dflt.getStatusId(), dflt.getId()))) {
							TrackerLayoutLabelDto template = null;
							Map<Integer, TrackerLayoutLabelDto> templateDefaultsPerField = templateDefaultsPerStatusAndField.get(dflt.getStatusId());
							if (templateDefaultsPerField != null) {
								template = templateDefaultsPerField.remove(dflt.getId());
							}
							if (differentDefaults(field, dflt = dflt.clone(), template)) {
								dflt.setTracker(tracker);
								defaultValues.add(dflt);
							}
						}
					}
				}
			}
			// For example a template default "Open" for field 20 in status 2 with no default given
			// for that pair is stored with its default value set to the literal string "null".
			if (templateDefaultsPerStatusAndField.size() > 0) {
				for (Map.Entry<Integer, Map<Integer, TrackerLayoutLabelDto>> entry : templateDefaultsPerStatusAndField.entrySet()) {
					if (entry.getValue() != null && entry.getValue().size() > 0) {
						for (Map.Entry<Integer, TrackerLayoutLabelDto> dflt : entry.getValue().entrySet()) {
							TrackerLayoutLabelDto dfltValue = dflt.getValue();
							if (dfltValue != null && nullifyDefaults(fields.getField(dfltValue.getId()), dfltValue)) {
								dfltValue.setTracker(tracker);
								defaultValues.add(dfltValue);
							}
						}
					}
				}
			}
			if (defaultValues.size() > 0) {
				Map<Integer, Integer> declaredFieldIds = trackerFieldDao.assureFieldConfigStubs(user, tracker,
						PersistenceUtils.grabIds(defaultValues));
				Iterator<TrackerLayoutLabelDto> it = defaultValues.iterator();
				while (it.hasNext()) {
					TrackerLayoutLabelDto defaultValue = it.next();
					Integer fieldObjectId = declaredFieldIds.get(defaultValue.getId());
					if (fieldObjectId != null) {
						// The offset carries the database id of the field configuration record
						// into the insert statement.
						defaultValue.setOffset(fieldObjectId); /* use offset to keep database field id */
						trackerFieldDao.encodeFieldDefaults(defaultValue);
					} else {
						it.remove();
					}
				}
				batch(transaction, 1, 100, "insertTrackerFieldDefaults", defaultValues);
			}
		}
	}

	@Override
	public void setDefaultValues(final UserDto user, final TrackerDto tracker, final TrackerLayoutDto fields, Integer statusId, final Collection<TrackerLayoutLabelDto> defaults) {
		if (tracker != null && tracker.getId() != null && fields != null) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					Integer templateId = trackerDao.getNextTemplateId(tracker.getId());
					setStatusDefaults(transaction, user, tracker, fields, templateId, statusId, defaults);
					return null;
				}
			});
			clearLayoutCaches(tracker.getId());
		}
	}

	/**
	 * Same approach as setDefaultValues, limited to one status: only that status's rows are
	 * deleted, defaults are de-duplicated by field id alone, compared with the template's defaults
	 * for this status, and every stored row gets the status id set.
	 */
	protected void setStatusDefaults(TransactionStatus transaction, UserDto user, final TrackerDto tracker, final TrackerLayoutDto fields,
			final Integer templateId, final Integer statusId, final Collection<TrackerLayoutLabelDto> defaults) {
		if (tracker != null && tracker.getId() != null && fields != null) {
			BasicLayoutDto templateLayout = getBasicLayout(templateId);
			Map<Integer, TrackerLayoutLabelDto> templateDefaultsPerField = templateLayout.cloneDefaultsPerField(statusId);
			List<TrackerLayoutLabelDto> statusDflts = new ArrayList<TrackerLayoutLabelDto>();
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", tracker.getId());
			params.put("statusId", statusId);
			delete("deleteTrackerStatusDefaults", params);
			if (defaults != null && defaults.size() > 0) {
				Set<Integer> keySet = new HashSet<Integer>(defaults.size());
				for (TrackerLayoutLabelDto dflt : defaults) {
					if (dflt != null && dflt.getId() != null && keySet.add(dflt.getId())) {
						TrackerLayoutLabelDto field = fields.getField(dflt.getId());
						TrackerLayoutLabelDto template = templateDefaultsPerField.remove(dflt.getId());
						if (field != null && differentDefaults(field, dflt = dflt.clone(), template)) {
							dflt.setTracker(tracker);
							dflt.setStatusId(statusId);
							statusDflts.add(dflt);
						}
					}
				}
			}
			if (templateDefaultsPerField.size() > 0) {
				for (Map.Entry<Integer, TrackerLayoutLabelDto> dflt : templateDefaultsPerField.entrySet()) {
					TrackerLayoutLabelDto dfltValue = dflt.getValue();
					if (dfltValue != null && nullifyDefaults(fields.getField(dfltValue.getId()), dfltValue)) {
						dfltValue.setTracker(tracker);
						dfltValue.setStatusId(statusId);
						statusDflts.add(dfltValue);
					}
				}
			}
			if (statusDflts.size() > 0) {
				Map<Integer, Integer> declaredFieldIds = trackerFieldDao.assureFieldConfigStubs(user, tracker,
						PersistenceUtils.grabIds(statusDflts));
				Iterator<TrackerLayoutLabelDto> it = statusDflts.iterator();
				while (it.hasNext()) {
					TrackerLayoutLabelDto defaultValue = it.next();
					Integer fieldObjectId = declaredFieldIds.get(defaultValue.getId());
					if (fieldObjectId != null) {
						defaultValue.setOffset(fieldObjectId); /* use offset to keep database field id */
						trackerFieldDao.encodeFieldDefaults(defaultValue);
					} else {
						it.remove();
					}
				}
				batch(transaction, 1, 100, "insertTrackerFieldDefaults", statusDflts);
			}
		}
	}

	@Override
	public void setStatusConfig(final UserDto user, final TrackerDto tracker, final TrackerLayoutDto layout, final Integer statusId, final Collection<TrackerLayoutLabelDto> fields) {
		if (tracker != null && tracker.getId() != null && fields != null) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					Integer templateId = trackerDao.getNextTemplateId(tracker.getId());
					setStatusDefaults(transaction, user, tracker, layout, templateId, statusId, fields);
					setStatusPermissions(transaction, user, tracker, templateId, statusId, fields);
					return null;
				}
			});
			clearLayoutCaches(tracker.getId());
		}
	}

	@Override
	public void copyRoleTrackerPermissions(final UserDto user, final TransactionStatus transaction, final Integer projectId, final Integer newRoleId, Integer oldRoleId) throws AccessRightsException {
		if (projectId != null && newRoleId != null && oldRoleId != null && !newRoleId.equals(oldRoleId)) {
			List<TrackerDto> trackers = trackerDao.findByProjectId(projectId);
			if (trackers != null && trackers.size() > 0) {
				Integer scopeId = null;
				// Probe used to find the old role's permission in each field permission map by
				// equals lookup; only its role takes part in building the copy.
				AccessPermissionDto templatePerm = new ReadOnlyAccessPermissionDto(oldRoleId, null, 0);
				Map<Integer, Map<Integer, List<AccessPermissionDto>>> derivedTrackerPerms = new HashMap<Integer, Map<Integer, List<AccessPermissionDto>>>(trackers.size());
				for (TrackerDto tracker : trackers) {
					if (tracker.getTemplateId() != null) {
						List<AccessPermissionDto> accessPerms = copyAccessPermission(artifactDao.getAccessPermissions(tracker.getId(), null), newRoleId, oldRoleId);
						if (accessPerms != null && accessPerms.size() > 0) {
							derivedTrackerPerms.put(tracker.getId(), Collections.singletonMap(scopeId, accessPerms));
						}
						Map<Integer, Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>>> fieldPerms = getFieldPermissions(tracker.getId());
						if (fieldPerms != null && fieldPerms.size() > 0) {
							boolean extended = false;
							for (Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> status : fieldPerms.values()) {
								if (status != null && status.size() > 0) {
									for (Map<AccessPermissionDto, AccessPermissionDto> perms : status.values()) {
										if (perms != null && perms.size() > 0) {
											AccessPermissionDto perm = perms.get(templatePerm);
											if (perm != null) {
												// The copy keeps the old role's access value and is
												// added to the same map, which is then flattened
												// again by groupTrackerAccessPermissionsByField.
												perm = new AccessPermissionDto(newRoleId, null, perm.getAccess());
												perms.put(perm, perm);
												extended = true;
											}
										}
									}
								}
							}
							if (extended) {
								setPermissions(transaction, user, tracker, groupTrackerAccessPermissionsByField(tracker, fieldPerms));
							}
						}
						List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndEvent(tracker.getId(), null, true);
						if (transitions != null && transitions.size() > 0) {
							Date now = new Date();
							boolean extended = false;
							ListIterator<WorkflowTransitionDto> it = transitions.listIterator();
							while (it.hasNext()) {
								WorkflowTransitionDto transition = it.next();
								if ((accessPerms = copyAccessPermission(transition.getAccessPermissions(), newRoleId, oldRoleId)) != null && accessPerms.size() > 0) {
									// Changed transitions are cloned, stamped with the same time
									// and user, and replaced in the list, so the list saved below
									// holds both changed and unchanged transitions.
									transition = transition.clone();
									transition.setLastModifiedAt(now);
									transition.setLastModifiedBy(user);
									transition.setAccessPermissions(accessPerms);
									it.set(transition);
									extended = true;
								}
							}
							if (extended) {
								workflowTransitionDao.setTransitions(transaction, user, now, tracker, transitions, true);
							}
						}
					}
				}
				artifactDao.setAccessPermissions(derivedTrackerPerms);
				clearLayoutCaches(PersistenceUtils.grabIds(trackers));
			}
		}
	}

	/**
	 * Returns a new list with every original permission, each old-role permission followed by a
	 * copy for the new role with the same access; for example [role 4 access 3, role 6 access 1]
	 * with old role 4 and new role 9 gives [role 4 access 3, role 9 access 3, role 6 access 1].
	 * Returns null when no permission belonged to the old role, so callers can skip the write.
	 */
	protected List<AccessPermissionDto> copyAccessPermission(Collection<? extends AccessPermissionDto> accessPerms, Integer newRoleId, Integer oldRoleId) {
		List<AccessPermissionDto> result = null;
		boolean extended = false;
		if (accessPerms != null && accessPerms.size() > 0) {
			result = new ArrayList<AccessPermissionDto>(accessPerms.size() + 1);
			for (AccessPermissionDto accessPerm : accessPerms) {
				result.add(accessPerm);
				if (oldRoleId.equals(accessPerm.getRoleId())) {
					if (result.add(new AccessPermissionDto(newRoleId, null, accessPerm.getAccess()))) {
						extended = true;
					}
				}
			}
		}
		return extended ? result : null;
	}

	@Override
	public Set<Integer> findTrackerIdsWhereUserHasFieldPermission(UserDto user, Integer projectId, Integer fieldId, Integer statusId, Boolean visible, Boolean editable) {
		Set<Integer> trackerIds = Collections.emptySet();
		if (user != null && user.getId() != null && fieldId != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("fieldId", fieldId);
			params.put("statusId", statusId);
			List<TrackerLayoutLabelDto> permissions = findList("findTrackerFieldRolePermissions", params);
			if (permissions != null && permissions.size() > 0) {
				NodeHierarchy.ProjectIdPredicate projectFilter = null;
				// A project filter is only applied for a positive project id; otherwise trackers
				// of all projects are kept.
				if (projectId != null && projectId.intValue() > 0) {
					projectFilter = new NodeHierarchy.ProjectIdPredicate(PersistenceUtils.createSingleItemList(projectId));
				}
				PermissionPropagator propagator = new PermissionPropagator(permissions, projectFilter, user.getId(), true);
				NodeHierarchy templateHierarchy = trackerDao.getTrackerTemplateHierarchy();
				for (TrackerLayoutLabelDto permission : permissions) {
					NodeHierarchy.Node node = templateHierarchy.getNode(permission.getId());
					// Trackers with no derived trackers already have all their rows from the
					// query, so only nodes with children are traversed.
					if (node != null && node.hasChildren()) {
						/* only derived trackers need expensive processing. */
						propagator.setPermission(permission);
						node.traverseDown(propagator, false);
					}
				}
				EntityCache cache = EntityCache.getInstance(user);
				if (projectFilter != null) {
					// Preloads the user's project roles for the filtered project or for every
					// project seen, so the per-permission role check below reads from the entity
					// cache.
					cache.getUserProjectRoles(projectId);
				} else {
					cache.getUserProjectRoles(propagator.getProjectIds());
				}
				Map<Integer, Integer> trackerAccessCtrl = Collections.emptyMap();
				if (statusId != null) {
					/* find status related field permissions */
					params.clear();
					params.put("trackerIdClause", getInClause("TRK.id", propagator.getTrackerIds()));
					params.put("fieldId", fieldId);
					List<ReferenceDto<?>> found = findList("findTrackerFieldAccessCtrl", params);
					if (found != null && found.size() > 0) {
						trackerAccessCtrl = new HashMap<Integer, Integer>(found.size());
						for (ReferenceDto<?> tracker : found) {
							trackerAccessCtrl.put(tracker.getId(), tracker.getTypeId());
						}
					}
				}
				Iterator<Map.Entry<Integer, Map<Integer, List<AccessPermissionDto>>>> it = propagator.getResult().entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, Map<Integer, List<AccessPermissionDto>>> tracker = it.next();
					Integer trackerProjId = propagator.getProjectId(tracker.getKey());
					if (projectFilter == null || projectFilter.evaluate(trackerProjId)) {
						List<AccessPermissionDto> perms = tracker.getValue().get(null);
						if (statusId != null) {
							Integer accessCtrl = trackerAccessCtrl.get(tracker.getKey());
							if (accessCtrl == null) {
								NodeHierarchy.Node node = templateHierarchy.getNode(tracker.getKey());
								// A tracker without its own value takes the value of the nearest
								// template on its chain that has one.
								while (node != null && (accessCtrl = trackerAccessCtrl.get(node.getId())) == null) {
									node = node.getParent();
								}
							}
							List<AccessPermissionDto> statusPerms = tracker.getValue().get(statusId);
							if ((accessCtrl == null || accessCtrl.intValue() != 1) &&
									(statusPerms == null || !statusPerms.contains(TrackerLayoutLabelDto.DEFAULT_PERMS))) {
								perms = statusPerms;
							}
						}
						if (perms != null && perms.size() > 0) {
							Iterator<AccessPermissionDto> pit = perms.iterator();
							while (pit.hasNext()) {
								AccessPermissionDto perm = pit.next();
								if ((visible != null && visible.booleanValue() != perm.hasAccess(1))
										|| (editable != null && editable.booleanValue() != perm.hasAccess(2))
										|| !cache.getUserProjectRoles(trackerProjId).contains(perm.getRoleId())) {
									// Removes permissions whose access 1 differs from visible,
									// whose access 2 differs from editable, or whose role the user
									// does not hold in the tracker's project; a tracker with no
									// permission left is dropped.
									pit.remove();
								}
							}
						}
						if (perms == null || perms.isEmpty()) {
							it.remove();
						}
					} else {
						it.remove();
					}
				}
				// Returns the key set view of the propagator's result, holding only the trackers
				// that survived the filtering.
				trackerIds = propagator.getResult().keySet();
			}
		}
		return trackerIds;
	}

	/**
	 * Compares a default with the template default part by part (filter, flags, default value,
	 * required), clears every part equal to the template and returns whether any part still
	 * differs. When the template has a value but the default is blank, the literal string "null"
	 * or flags 0 is stored so the template value is overridden; for example template flags 4 and
	 * default flags null give flags 0 and true. A required flag equal to the field's own setting,
	 * null counting as false, is dropped. The passed default is changed, so callers pass a clone.
	 */
	protected boolean differentDefaults(TrackerLayoutLabelDto field, TrackerLayoutLabelDto defaults, TrackerLayoutLabelDto template) {
		boolean different = false;
		if (NamedDto.compareString(defaults.getFilter(), (template != null ? template.getFilter() : null)) != 0) {
			if (template != null && StringUtils.isBlank(defaults.getFilter())) {
				defaults.setFilter("null");
			}
			different = true;
		} else {
			defaults.setFilter(null);
		}
		if ((defaults.getFlags() != null ? defaults.getFlags().intValue() : 0) != (template != null && template.getFlags() != null ? template.getFlags().intValue() : 0)) {
			if (template != null && defaults.getFlags() == null) {
				defaults.setFlags(0);
			}
			different = true;
		} else {
			defaults.setFlags(null);
		}
		if (NamedDto.compareString(defaults.getDefaultValue(), (template != null ? template.getDefaultValue() : null)) != 0) {
			if (template != null && StringUtils.isBlank(defaults.getDefaultValue())) {
				defaults.setDefaultValue("null");
			}
			different = true;
		} else {
			defaults.setDefaultValue(null);
		}
		Boolean fieldRequired = field == null || field.getRequired() == null ? Boolean.FALSE : field.getRequired();
		if (fieldRequired.equals(defaults.getRequired())) {
			defaults.setRequired(null);
		}
		if (template == null) {
			if (defaults.getRequired() != null) {
				different = true;
			}
		} else if (defaults.getRequired() != template.getRequired() && (defaults.getRequired() == null || !defaults.getRequired().equals(template.getRequired()))) {
			if (defaults.getRequired() == null) {
				defaults.setRequired(fieldRequired);
			}
			different = true;
		}
		return different;
	}

	/**
	 * Turns a leftover template default into a row that cancels each part it sets: filter and
	 * default value become the literal string "null", non-zero flags become 0, and required falls
	 * back to the field's own setting. Returns false when the template default sets nothing, so no
	 * row is stored for it.
	 */
	protected boolean nullifyDefaults(TrackerLayoutLabelDto field, TrackerLayoutLabelDto defaults) {
		boolean result = false;
		if (defaults.getFilter() != null) {
			defaults.setFilter("null");
			result = true;
		}
		if (defaults.getFlags() != null && defaults.getFlags().intValue() != 0) {
			defaults.setFlags(0);
			result = true;
		}
		if (defaults.getDefaultValue() != null) {
			defaults.setDefaultValue("null");
			result = true;
		}
		if (defaults.getRequired() != null) {
			defaults.setRequired(field == null || field.getRequired() == null ? Boolean.FALSE : field.getRequired());
			result = true;
		}
		return result;
	}

	/**
	 * Lets NodeLevelComparator order layout labels by their offset and field permissions by their
	 * ordinal; any other object is passed to the base getLevel unchanged.
	 */
	public static class TrackerFieldLevelComparator extends NodeHierarchy.NodeLevelComparator {

		public TrackerFieldLevelComparator(NodeHierarchy hierarchy) {
			super(hierarchy);
		}

		@Override
		protected int getLevel(Object obj) {
			if (obj instanceof TrackerLayoutLabelDto) {
				obj = ((TrackerLayoutLabelDto) obj).getOffset();
			} else if (obj instanceof TrackerFieldAccessPermissionDto) {
				obj = ((TrackerFieldAccessPermissionDto) obj).getOrdinal();
			}
			return super.getLevel(obj);
		}

	}

	protected void sortFieldPermissionsByTrackerLevel(NodeHierarchy hierarchy, List<TrackerFieldAccessPermissionDto> fieldPermissions) {
		// Lists with fewer than two entries are left as they are.
		if (hierarchy != null && fieldPermissions != null && fieldPermissions.size() > 1) {
			Collections.sort(fieldPermissions, new TrackerFieldLevelComparator(hierarchy));
		}
	}

	protected void clearLayoutCaches(Integer trackerId) {
		if (trackerId != null) {
			clearLayoutCaches(Collections.singleton(trackerId));
		}
	}

	/**
	 * Expands the given ids to every tracker derived from them, because derived layouts are built
	 * on top of their templates' layouts. For all of them it drops cached field value
	 * combinations, choice options, basic layouts and session layout caches, while the references
	 * cache is cleared completely. History entries are removed only for the given ids. Every call
	 * also writes a layout change to the audit trail for the session user.
	 */
	protected void clearLayoutCaches(Collection<Integer> trackerIds) {
		if (trackerIds != null && trackerIds.size() > 0) {
			NodeHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			NodeHierarchy.NodeIdCollector collector = new NodeHierarchy.NodeIdCollector();
			for (Integer trackerId : trackerIds) {
				NodeHierarchy.Node node = hierarchy.getNode(trackerId);
				if (node != null) {
					node.traverseDown(collector, true);
				} else {
					collector.add(trackerId);
				}
			}
			trackerFieldDao.removeCachedFieldValueCombinations(collector);
			choiceOptionDao.removeCachedChoiceOptions(collector);
			Cache cache = getCache();
			for (Integer trackerId : collector) {
				cache.removeObject(getCacheKey("basicLayout", trackerId));
			}
			if ((cache = getReferencesCache()) != null) {
				cache.clear();
			}
			if ((cache = getLayoutHistoryCache()) != null) {
				for (Integer trackerId : trackerIds) {
					cache.removeObject(getCacheKey(TrackerLayoutHistory.class.getSimpleName(), trackerId));
				}
			}
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.removeResources(new TrackerLayoutCacheCleaner(collector));
			}
			auditTrailSupport.logTrackerLayoutChanges(EntityCache.getInstance().getSessionUser(), trackerIds);
		}
	}

	/**
	 * Spreads role permission rows from template trackers to their derived trackers during a
	 * hierarchy traversal, and filters the trackers it adds by project. The query rows carry the
	 * tracker id as label id, the project id as offset, the role id as access control and the
	 * access value as flags; groupByTracker groups them by tracker and status. setPermission must
	 * be called before each traversal.
	 */
	public static class PermissionPropagator implements org.apache.commons.collections.Predicate, NodeHierarchy.Visitor {

		private org.apache.commons.collections.Predicate filter;
		private TrackerLayoutLabelDto permission;
		private Map<Integer, Integer> trackerProjects = Collections.emptyMap();
		private Map<Integer, Map<Integer, List<AccessPermissionDto>>> trackerPermissions = Collections.emptyMap();

		public PermissionPropagator(Collection<TrackerLayoutLabelDto> permissions,
				org.apache.commons.collections.Predicate filter, Integer userId, boolean includeLinkedRoles) {
			this.filter = filter;
			this.groupByTracker(permissions);
		}

		protected void groupByTracker(Collection<TrackerLayoutLabelDto> permissions) {
			if (permissions != null && permissions.size() > 0) {
				trackerProjects = new HashMap<Integer, Integer>((permissions.size() / 4) + 1);
				trackerPermissions = new HashMap<Integer, Map<Integer, List<AccessPermissionDto>>>((permissions.size() / 2) + 1);
				for (TrackerLayoutLabelDto perm : permissions) {
					List<AccessPermissionDto> statusPerm = null;
					Map<Integer, List<AccessPermissionDto>> trackerPerm = trackerPermissions.get(perm.getId());
					if (trackerPerm == null) {
						trackerProjects.put(perm.getId(), perm.getOffset());
						trackerPermissions.put(perm.getId(), trackerPerm = new HashMap<Integer, List<AccessPermissionDto>>(4));
					} else {
						statusPerm = trackerPerm.get(perm.getStatusId());
					}
					if (statusPerm == null) {
						trackerPerm.put(perm.getStatusId(), statusPerm = new ArrayList<AccessPermissionDto>());
					}
					// A row without flags is stored with access 0.
					statusPerm.add(new AccessPermissionDto(perm.getAccessCtrl(), null, perm.getFlags() != null ? perm.getFlags().intValue() : 0));
				}
			}
		}

		public void setPermission(TrackerLayoutLabelDto permission) {
			this.permission = permission;
		}

		@Override
		public boolean evaluate(Object object) {
			return filter == null || filter.evaluate(object);
		}

		@Override
		public int visit(NodeHierarchy.Node node) {
			// Returns 1 when no permission was set. A tracker with its own row for the same status
			// and role returns 2; otherwise the permission is added to the tracker when the
			// project filter accepts it, and 0 is returned even when it was rejected.
			if (permission != null && trackerPermissions != null) {
				List<AccessPermissionDto> accessPerms = null;
				Map<Integer, List<AccessPermissionDto>> trackerPerms = trackerPermissions.get(node.getId());
				if (trackerPerms != null && (accessPerms = trackerPerms.get(permission.getStatusId())) != null) {
					for (AccessPermissionDto accessPerm : accessPerms) {
						if (IdentifiableDto.compareInteger(permission.getAccessCtrl(), accessPerm.getRoleId()) == 0) {
							return 2;
						}
					}
				}
				if (evaluate(node)) {
					AccessPermissionDto accessPerm = new AccessPermissionDto(permission.getAccessCtrl(), null,
							permission.getFlags() != null ? permission.getFlags().intValue() : 0);
					if (accessPerms == null) {
						if (trackerPerms == null) {
							trackerProjects.put(node.getId(), node.getProjectId());
							trackerPermissions.put(node.getId(), trackerPerms = new HashMap<Integer, List<AccessPermissionDto>>(4));
						}
						trackerPerms.put(permission.getStatusId(), accessPerms = new ArrayList<AccessPermissionDto>(4));
					}
					accessPerms.add(accessPerm);
				}
				return 0;
			}
			return 1;
		}

		public Map<Integer, Map<Integer, List<AccessPermissionDto>>> getResult() {
			return trackerPermissions;
		}

		public Set<Integer> getTrackerIds() {
			// Covers both trackers from the query and trackers added during traversal, since each
			// new tracker's project is recorded when it is first added.
			return trackerProjects.keySet();
		}

		public Integer getProjectId(Integer trackerId) {
			return trackerProjects.get(trackerId);
		}

		public Collection<Integer> getProjectIds() {
			return trackerProjects.values();
		}

	}

	/**
	 * Non-static so getLayout can fall back to the outer class's getBasicLayout for a tracker
	 * missing from the preloaded layouts. check registers a tracker under the field's label and id
	 * at the first reference filter that matches and returns 0; it returns 2 when the tracker is
	 * already listed, the field is missing or unlabelled, or no filter matches.
	 */
	public class ReferenceFieldPropagator implements NodeHierarchy.Visitor {

		private ReferenceDto<ProjectDto> project;
		private ReferenceDto<TrackerDto> tracker;
		private Integer fieldId;
		private Map<Integer, BasicLayoutDto> trackerLayouts;
		private Map<String, Map<Integer, List<Integer>>> result;

		public ReferenceFieldPropagator(ReferenceDto<ProjectDto> project, ReferenceDto<TrackerDto> tracker, Map<Integer, BasicLayoutDto> trackerLayouts,
				Integer fieldId, Map<String, Map<Integer, List<Integer>>> result) {
			this.project = project;
			this.tracker = tracker;
			this.fieldId = fieldId;
			this.trackerLayouts = trackerLayouts;
			this.result = result;
		}

		public int check(Integer trackerId) {
			TrackerLayoutDto layout = getLayout(trackerId);
			TrackerLayoutLabelDto field = (layout != null ? layout.getField(fieldId) : null);
			if (field != null && field.getLabel() != null && field.getReferenceFilters() != null) {
				for (ReferenceFilterDto filter : field.getReferenceFilters()) {
					if (matches(filter)) {
						Map<Integer, List<Integer>> trackerFields = result.get(field.getLabel());
						if (trackerFields == null) {
							result.put(field.getLabel(), trackerFields = new TreeMap<Integer, List<Integer>>());
						}
						List<Integer> trackerIds = trackerFields.get(field.getId());
						if (trackerIds == null) {
							trackerFields.put(field.getId(), trackerIds = new ArrayList<Integer>());
						} else if (trackerIds.contains(trackerId)) {
							return 2;
						}
						trackerIds.add(trackerId);
						return 0;
					}
				}
			}
			return 2;
		}

		@Override
		public int visit(NodeHierarchy.Node node) {
			return check(node.getId());
		}

		protected BasicLayoutDto getLayout(Integer trackerId) {
			BasicLayoutDto layout = trackerLayouts.get(trackerId);
			if (layout == null) {
				layout = getBasicLayout(trackerId);
			}
			return layout;
		}

		/**
		 * A filter matches when its type is EntityCache.TRACKER_ITEM_TYPE and it references either
		 * the tracker itself, or the tracker's project with a blank name or a name that includes
		 * the tracker type's id or name according to CompatibilityFunctions.findInSet.
		 */
		protected boolean matches(ReferenceFilterDto filter) {
			return filter != null && EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId())
					&& (this.tracker.equals(filter.getReference())
							|| (this.project.equals(filter.getReference())
									&& (StringUtils.isBlank(filter.getName())
											|| CompatibilityFunctions.findInSet(tracker.getDto().getType().getId().toString(), filter.getName()) > 0
											|| CompatibilityFunctions.findInSet(tracker.getDto().getType().getName(), filter.getName()) > 0)));
		}

	}

	/**
	 * Expression for the formula field value.
	 */
	public static class ValueExpressionFormula extends TrackerItemCompiledExpressionDto<Object> implements TrackerLayoutLabelDto.CompiledFormula {

		/**
		 * The layout the expression is evaluated against; the expression-only constructor leaves
		 * it null until compile sets one.
		 */
		protected TrackerLayoutDto tracker;

		protected ValueExpressionFormula(TrackerLayoutDto tracker, String expression, Class<? extends Object> expectedType) {
			super(tracker, expression, expectedType);
			this.tracker = tracker;
		}

		protected ValueExpressionFormula(String expression) {
			super(null, expression, Object.class);
		}

		/**
		 * Recompiles the expression against a new layout; a failure is logged as a warning and the
		 * object is returned with whatever state setExpression left, instead of throwing.
		 */
		protected ValueExpressionFormula compile(TrackerLayoutDto layout) {
			this.tracker = layout;
			try {
				/* (re)compile the tracker item expression. */
				setExpression(layout, getExpression(), Object.class);
			} catch (Throwable ex) {
				log.warn("Compiling formula ${" + getExpression() + "} for " + layout.getTracker() + " failed", ex);
			}
			return this;
		}

		/**
		 * Returns with the result of the {@link TrackerItemCompiledExpressionDto}.
		 * 
		 * @param item
		 *            the tracker item to execute this expression
		 * @return the value of this expression
		 */
		@Override
		public Object getValue(TrackerItemDto item) {
			return getValue(this.tracker, item);
		}

		@Override
		public Logger getLogger() {
			return log;
		}

	}

	/**
	 * Passed to SessionCache.removeResources; apply returns false for every entry and does its
	 * work as a side effect, deleting the given tracker ids from each TrackerLayoutCache, or
	 * clearing it completely when built without ids.
	 */
	public static class TrackerLayoutCacheCleaner implements Predicate<Map.Entry<String, Object>> {

		private Collection<Integer> trackerIds;

		public TrackerLayoutCacheCleaner() {
			super();
		}

		public TrackerLayoutCacheCleaner(Collection<Integer> trackerIds) {
			this.trackerIds = trackerIds;
		}

		@Override
		public boolean apply(Map.Entry<String, Object> entry) {
			if (entry != null && (entry.getValue() instanceof TrackerLayoutCache)) {
				TrackerLayoutCache cache = (TrackerLayoutCache) entry.getValue();
				if (trackerIds != null) {
					cache.delete(trackerIds);
				} else {
					cache.clearCache();
				}
			}
			return false;
		}
	}

	@Override
	public void clearLayoutCacheByNewTracker(Integer trackerId) {
		// A new tracker may inherit from a template, so clearing its caches also clears those of
		// any trackers already derived from it.
		clearLayoutCaches(trackerId);
	}

	@Override
	public List<TrackerFieldAccessPermissionDto> findTrackerLayoutPermissionsForDelete(Map<String, Object> params) {
		// Both finders only run their named statement with the caller's parameter map and return
		// the rows unchanged.
		return findList("findTrackerLayoutPermissionsForDelete", params);
	}

	@Override
	public List<TrackerFieldAccessPermissionDto> findTrackerStatusPermissionsForDelete(Map<String, Object> params) {
		return findList("findTrackerStatusPermissionsForDelete", params);
	}
}
