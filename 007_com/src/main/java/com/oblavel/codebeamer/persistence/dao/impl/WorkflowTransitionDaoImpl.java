package com.oblavel.codebeamer.persistence.dao.impl;

import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.emptySet;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.workflow.PredicateApplicable;
import com.oblavel.codebeamer.manager.workflow.TransitionApplicable;
import com.oblavel.codebeamer.manager.workflow.TransitionPredicate;
import com.oblavel.codebeamer.manager.workflow.TransitionPredicatePlugin;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowActionDaoImpl.WorkflowActionChange;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTransitionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto.AlternateKey;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto.Event;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy.Node;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.wiki.plugins.trackerhistoryaudittrail.TrackerHistoryAuditService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.transaction.TransactionStatus;

/**
 * DAO for workflow transitions. It is also an ArtifactDao extension: setArtifactDao registers it,
 * so artifactDao can call the Extension methods below for this artifact type.
 */
public class WorkflowTransitionDaoImpl extends AbstractReferableDaoImpl<WorkflowTransitionDto> implements
		ApplicationContextAware, WorkflowTransitionDao, ArtifactDao.Extension<WorkflowTransitionDto> {

	private static final Logger logger = Logger.getLogger(WorkflowTransitionDaoImpl.class);

	/**
	 * Shared instance returned by getInstance, built with the protected constructor; its
	 * collaborator fields stay null until the setters are called on it.
	 */
	private static final WorkflowTransitionDaoImpl instance = new WorkflowTransitionDaoImpl();

	/**
	 * Groups the boolean methods of one plugin bean that belong to one predicate annotation:
	 * applicable holds the PredicateApplicable methods, filters the TransitionApplicable ones.
	 * addPlugin builds one group for the bean itself and one per distinct embedded predicate name.
	 */
	static class TransitionPredicateInfo {
		TransitionPredicate predicate;
		List<Method> applicable;
		List<Method> filters;

		public TransitionPredicateInfo(TransitionPredicate predicate) {
			this.predicate = predicate;
			this.applicable = new LinkedList<Method>();
			this.filters = new LinkedList<Method>();
		}
	}

	/**
	 * Registers the ARTIFACT_TYPE cache type and the writable and read-only DTO classes with the
	 * base DAO.
	 */
	protected WorkflowTransitionDaoImpl() {
		super(EntityCache.ARTIFACT_TYPE, WorkflowTransitionDto.class, ReadOnlyTransitionDto.class);
	}

	public static WorkflowTransitionDao getInstance() {
		return instance;
	}

	/**
	 * JSON attributes used for state transition properties
	 *
	 * {@link WorkflowTransitionDto.Event}
	 */
	public static final String ATTR_EVENT = "event";
	/**
	 * validation (predicate) Id attribute
	 */
	public static final String ATTR_PREDICATE = "predicate";
	/**
	 * validation (guard) Id attribute
	 */
	public static final String ATTR_GUARD = "guard";
	/**
	 * action Id attribute
	 */
	public static final String ATTR_ACTION = "action";
	/**
	 * action list attribute
	 */
	public static final String ATTR_ACTIONS = "actions";
	/**
	 * hidden transition flag
	 */
	public static final String ATTR_HIDDEN = "hidden";
	/**
	 * entry action list attribute
	 */
	public static final String ENTRY_ACTIONS = "entryActions";
	/**
	 * exit action list attribute
	 */
	public static final String EXIT_ACTIONS = "exitActions";
	/**
	 * removed transition flag
	 */
	public static final String TRANS_REMOVED = "removed";

	/**
	 * Plugins keyed by predicate name. The TreeMap keeps getTransitionPredicates in name order,
	 * and because both addPlugin variants check containsKey first, the first plugin registered
	 * under a name keeps it. Filled only through loadPlugins.
	 */
	private final Map<String, TransitionPredicatePlugin> predicatePlugins = new TreeMap<String, TransitionPredicatePlugin>();

	private ArtifactDaoImpl artifactDao;
	private TrackerDao trackerDao;
	private TrackerViewDao trackerViewDao;
	private TrackerLayoutDaoImpl trackerLayoutDao;
	private WorkflowActionDaoImpl workflowActionDao;
	private ApplicationContext applicationContext;
	/**
	 * Set once by loadPlugins so the bean scan runs at most once; it is read outside the lock as a
	 * fast check and read again inside the lock.
	 */
	private boolean loaded;

	private TrackerHistoryAuditService trackerHistoryAuditService;

	/**
	 * Fixed artifact type code, the same code the batch create passes to artifactDao.create.
	 */
	@Override
	public int getArtifactType() {
		return 23;
	}

	/**
	 * No parent extension: transitions are not handled as a subtype of another artifact extension.
	 */
	@Override
	public ArtifactDao.Extension<? super WorkflowTransitionDto> getSuperExtension() {
		return null;
	}

	/**
	 * Registration happens together with the assignment, so artifactDao knows this extension as
	 * soon as it is injected; a null argument clears the field and registers nothing.
	 */
	public void setArtifactDao(ArtifactDaoImpl artifactDao) {
		this.artifactDao = artifactDao;
		if (artifactDao != null) {
			artifactDao.registerExtension(this);
		}
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDaoImpl trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public void setWorkflowActionDao(WorkflowActionDaoImpl workflowActionDao) {
		this.workflowActionDao = workflowActionDao;
	}

	public void setTrackerHistoryAuditService(TrackerHistoryAuditService trackerHistoryAuditService) {
		this.trackerHistoryAuditService = trackerHistoryAuditService;
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void setTrackerViewDao(TrackerViewDao trackerViewDao) {
		this.trackerViewDao = trackerViewDao;
	}

	protected void initDao() throws Exception {
		super.initDao();
	}

	/**
	 * Builds predicate plugins from the annotated boolean methods of one bean. A method carrying
	 * its own TransitionPredicate with a non-blank value goes into an embedded group under that
	 * value; any other method goes into the root group. Example: bean "x" with an unannotated
	 * filter method f1 and a filter method f2 annotated with value "y" registers "x" with filter
	 * f1 and "y" with filter f2. Returns the root plugin, or null when the root group has no
	 * filter methods.
	 */
	protected TransitionPredicatePlugin addPlugin(String name, TransitionPredicate annotation, Object plugin) {
		TransitionPredicateInfo root = new TransitionPredicateInfo(annotation);
		Map<String, TransitionPredicateInfo> embedded = new TreeMap<String, TransitionPredicateInfo>();
		TransitionPredicateInfo predicate = null;
		TransitionPredicatePlugin result = null;

		List<Method> predicates = MethodUtils.getMethodsListWithAnnotation(plugin.getClass(), PredicateApplicable.class);
		if (predicates != null && predicates.size() > 0) {
			for (Method method : predicates) {
				// Boolean.TYPE is the primitive boolean class, so methods that return void, the
				// Boolean wrapper or any other type are skipped.
				if (Boolean.TYPE.equals(method.getReturnType())) {
					TransitionPredicate target = AnnotationUtils.findAnnotation(method, TransitionPredicate.class);
					if (target != null && !StringUtils.isBlank(target.value())) {
						predicate = embedded.get(target.value());
						if (predicate == null) {
							embedded.put(target.value(), predicate = new TransitionPredicateInfo(target));
						}
					} else {
						predicate = root;
					}
					predicate.applicable.add(method);
				}
			}
		}

		// Same grouping as above for filter methods; a method annotated with both annotations
		// lands in both lists of its group.
		List<Method> filters = MethodUtils.getMethodsListWithAnnotation(plugin.getClass(), TransitionApplicable.class);
		if (filters != null && filters.size() > 0) {
			for (Method filter : filters) {
				if (Boolean.TYPE.equals(filter.getReturnType())) {
					TransitionPredicate target = AnnotationUtils.findAnnotation(filter, TransitionPredicate.class);
					if (target != null && !StringUtils.isBlank(target.value())) {
						predicate = embedded.get(target.value());
						if (predicate == null) {
							embedded.put(target.value(), predicate = new TransitionPredicateInfo(target));
						}
					} else {
						predicate = root;
					}
					predicate.filters.add(filter);
				}
			}
		}

		// A group is only usable with at least one filter method, so a bean with only
		// applicability methods at top level is not registered and yields null.
		if (root.filters.size() > 0) {
			predicatePlugins.put(name,
				result = new TransitionPredicatePlugin(name, plugin, root.applicable, root.filters));
		}
		// Embedded groups are registered in name order, and one whose name is already taken,
		// including by the root just added, is dropped.
		for (TransitionPredicateInfo additional : embedded.values()) {
			if (additional.filters.size() > 0 && StringUtils.isNotBlank(additional.predicate.value()) &&
				!predicatePlugins.containsKey(additional.predicate.value())) {
				predicatePlugins.put(additional.predicate.value(),
					new TransitionPredicatePlugin(additional.predicate.value(), plugin,
						additional.applicable, additional.filters));
			}
		}

		return result;
	}

	/**
	 * Requires a class-level TransitionPredicate annotation on the bean; a non-empty annotation
	 * value replaces the bean name. Blank or already registered names return null without scanning
	 * methods.
	 */
	protected TransitionPredicatePlugin addPlugin(String name, Object plugin) {
		if (plugin != null) {
			TransitionPredicate predicate = AnnotationUtils.findAnnotation(plugin.getClass(), TransitionPredicate.class);
			if (predicate != null) {
				name = StringUtils.defaultIfEmpty(predicate.value(), name);
				if (StringUtils.isNotBlank(name) && !predicatePlugins.containsKey(name)) {
					return addPlugin(name, predicate, plugin);
				}
			}
		}
		return null;
	}

	/**
	 * Lazily scans the Spring context for beans annotated with TransitionPredicate and registers
	 * each under its bean name or annotation value. Before setApplicationContext has been called
	 * it returns the still empty map, and a later call can still scan. The returned map is the
	 * live field, not a copy.
	 */
	protected Map<String, TransitionPredicatePlugin> loadPlugins() {
		if (!loaded && applicationContext != null) {
			synchronized (this) {
				if (!loaded) {
					// The flag is set before the scan, so an exception thrown while registering a
					// bean is not followed by a retry on the next call.
					loaded = true;

					Map<String, Object> beans = applicationContext.getBeansWithAnnotation(TransitionPredicate.class);
					if (beans != null && beans.size() > 0) {
						for (Entry<String, Object> bean : beans.entrySet()) {
							addPlugin(bean.getKey(), bean.getValue());
						}
					}
				}
			}
		}
		return predicatePlugins;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<TransitionPredicatePlugin> getTransitionPredicates() {
		// A read-only view over the live map values, so plugins registered later show up in it.
		return Collections.unmodifiableCollection(loadPlugins().values());
	}

	@Override
	public TransitionPredicatePlugin getTransitionPredicate(String id) {
		// A null id returns null without triggering the plugin scan.
		return id != null ? loadPlugins().get(id) : null;
	}

	/**
	 * Writes the transition's event, hidden flag, predicate id and guard into a legacy attribute
	 * map. Keys for absent values are removed, and the action, entry action and exit action keys
	 * are always removed, so actions never travel through these attributes.
	 */
	@Override
	@Deprecated
	public void addAttributes(WorkflowTransitionDto transition, Map<String, Object> attributes) {
		if (transition != null && attributes != null) {

			Event event = transition.getEvent();
			// The event is written as its ordinal and only for events other than StateTransition.
			if (event != null && event != Event.StateTransition) {
				attributes.put(ATTR_EVENT, event.ordinal());
			}

			Boolean hidden = transition.getHidden();
			if (hidden != null) {
				attributes.put(ATTR_HIDDEN, hidden);
			} else {
				attributes.remove(ATTR_HIDDEN);
			}

			// Blank predicate ids are trimmed to null and so remove the key instead of storing an
			// empty string.
			String predicate = StringUtils.trimToNull(transition.getPredicateId());
			if (predicate != null) {
				attributes.put(ATTR_PREDICATE, predicate);
			} else {
				attributes.remove(ATTR_PREDICATE);
			}

			NamedDto guard = transition.getGuard();
			if (guard != null && guard.getId() != null) {
				// Only a guard with an id is stored, as a fresh NamedDto copy of it.
				attributes.put(ATTR_GUARD, new NamedDto(guard));
			} else {
				attributes.remove(ATTR_GUARD);
			}

			attributes.remove(ATTR_ACTION);
			attributes.remove(ENTRY_ACTIONS);
			attributes.remove(EXIT_ACTIONS);
		}
	}

	/**
	 * Reverse of addAttributes: each known key is removed from the JSON node while its value is
	 * bound to the DTO, so later binding does not see these keys. Only values of the expected JSON
	 * type are applied; anything else leaves the DTO field unchanged.
	 */
	@Override
	@Deprecated
	public void bind(WorkflowTransitionDto transition, ObjectNode attributes) {
		if (transition != null && attributes != null) {

			JsonNode event = attributes.remove(ATTR_EVENT);
			if (event != null) {
				// An integer is looked up with Event.byId; text must exactly match an Event
				// constant name, otherwise Enum.valueOf throws; any other JSON type sets the event
				// to null.
				transition.setEvent(event.isInt() ? Event.byId(event.asInt())
						: event.isTextual() ? Event.valueOf(event.asText()) : null);
			}

			JsonNode hidden = attributes.remove(ATTR_HIDDEN);
			if (hidden != null && hidden.isBoolean()) {
				transition.setHidden(hidden.asBoolean());
			}

			JsonNode predicate = attributes.remove(ATTR_PREDICATE);
			if (predicate != null && predicate.isTextual()) {
				transition.setPredicateId(StringUtils.trimToNull(predicate.asText()));
			}

			JsonNode guard = attributes.remove(ATTR_GUARD);
			if (guard != null) {
				// An object guard is deserialized with the shared jsonMapper, and failures are
				// logged and skipped; an integer guard is resolved as a tracker view id through
				// trackerViewDao.
				if (guard.isObject()) {
					try {
						transition.setGuard(ArtifactDaoImpl.jsonMapper.treeToValue(guard, NamedDto.class));
					} catch (Throwable ex) {
						logger.warn("Could not read transition " + transition + " guard " + guard, ex);
					}
				} else if (guard.isInt()) {
					transition.setGuard(trackerViewDao.findById(guard.asInt()));
				}
			}

			JsonNode actionClass = attributes.remove(ATTR_ACTION);
			if (actionClass != null && actionClass.isTextual()) {
			}

			// Entry and exit action lists are dropped from the node and are not bound here.
			attributes.remove(ENTRY_ACTIONS);
			attributes.remove(EXIT_ACTIONS);
		}
	}

	/**
	 * Validates tracker and owner, fills missing audit fields (modifier defaults to the owner,
	 * modification time to now, creation time to the modification time), then saves the transition
	 * as a one-item, non-replacing workflow change, so the tracker's other transitions stay
	 * untouched. setStateTransitions does nothing when the owner has no id.
	 */
	@Override
	public void create(WorkflowTransitionDto transition) {
		if (transition != null) {
			if (transition.getTracker() == null) {
				throw new IllegalArgumentException("Transition.tracker is null");
			}

			if (transition.getOwner() == null) {
				throw new IllegalArgumentException("Transition.owner is null");
			}

			if (transition.getLastModifiedBy() == null) {
				transition.setLastModifiedBy(transition.getOwner());
			}

			if (transition.getLastModifiedAt() == null) {
				transition.setLastModifiedAt(new Date());
			}

			if (transition.getCreatedAt() == null) {
				transition.setCreatedAt(transition.getLastModifiedAt());
			}

			setStateTransitions(transition.getLastModifiedBy(), transition.getLastModifiedAt(), transition.getTracker(),
					PersistenceUtils.createSingleItemList(transition), false);
		}
	}

	/**
	 * Batch insert: the rows are created first because the generic reference update,
	 * setTransitionPermissions and the action setter all need the ids created here. The tracker
	 * argument is dereferenced unconditionally.
	 */
	@Override
	public void create(
			TransactionStatus transaction,
			UserDto user, TrackerDto tracker, Collection<WorkflowTransitionDto> transitions) throws Exception {
		artifactDao.create(transaction, 23, transitions);
		if (transitions != null && transitions.size() > 0) {
			for (WorkflowTransitionDto transition : transitions) {
				// The generic reference column carries the from status; prepareTransition reads it
				// back as fromStatus.
				transition.setGenericReferenceId(transition.getFromStatusId());
			}
		}
		artifactDao.updateGenericReferenceIds(transitions);
		setTransitionPermissions(transaction, transitions);
		workflowActionDao.setTransitionActions(transaction, user, tracker.getId(), transitions);

	}

	/**
	 * Like create, but the modifier is mandatory and ownership is not touched; it is also saved as
	 * a one-item, non-replacing change.
	 */
	@Override
	public void update(WorkflowTransitionDto transition) {
		if (transition != null) {
			if (transition.getTracker() == null) {
				throw new IllegalArgumentException("Transition.tracker is null");
			}

			if (transition.getLastModifiedBy() == null) {
				throw new IllegalArgumentException("Transition.lastModifiedBy is null");
			}

			if (transition.getLastModifiedAt() == null) {
				transition.setLastModifiedAt(new Date());
			}

			setStateTransitions(transition.getLastModifiedBy(), transition.getLastModifiedAt(), transition.getTracker(),
					PersistenceUtils.createSingleItemList(transition), false);
		}
	}

	/**
	 * Replacing variant: the given collection becomes the whole workflow of the tracker, so stored
	 * transitions missing from it are deleted.
	 */
	@Override
	public void setStateTransitions(final UserDto user, final Date date, final TrackerDto tracker, Collection<WorkflowTransitionDto> transitions) {
		setStateTransitions(user, date, tracker, transitions, true);
	}

	/**
	 * Requires a user and a tracker with ids. Without replace an empty or null collection is a
	 * no-op; with replace it still runs and removes every own transition. When the tracker has
	 * derived trackers in the hierarchy, the previous workflow with its actions is captured before
	 * writing, so the propagator can diff old and new actions and push the changes down. The
	 * layout and history caches are cleared after the transaction callback has returned.
	 */
	public void setStateTransitions(final UserDto user, final Date date, final TrackerDto tracker, final Collection<WorkflowTransitionDto> transitions, final boolean replace) {
		if (user != null && user.getId() != null && tracker != null && tracker.getId() != null &&
				(replace || (transitions != null && transitions.size() > 0))) {
			doInTransaction(new TransactionCallback<Void>() {
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					NodeHierarchy.Node trackerNode = trackerDao.getTrackerInHierarchy(tracker.getId());
					if (trackerNode != null && trackerNode.hasChildren()) {
						// Must be read before setTransitions runs, or the propagator would compare
						// the new workflow with itself.
						List<WorkflowTransitionDto> oldTransitions = findByTrackerIdAndEvent(tracker.getId(), null, true);
						// A partial update only compares the transitions being written, so the old
						// list is cut down to the stored transitions that match them by alternate
						// key; unmatched new ones count as additions.
						if (!replace) {
							List<WorkflowTransitionDto> oldTransSubSet = new ArrayList<WorkflowTransitionDto>(transitions.size());
							for (WorkflowTransitionDto transition : transitions) {
								final WorkflowTransitionDto oldTrans = findTransitionByAK(oldTransitions, transition);
								if (oldTrans != null) {
									oldTransSubSet.add(oldTrans);
								}
							}
							oldTransitions = oldTransSubSet;
						}
						setTransitions(transaction, user, date, tracker, transitions, replace);
						trackerNode.traverseDown(new CrossTrackerWorkflowChangesPropagator(
								user,
								trackerNode, oldTransitions, transitions), false);
					} else {
						setTransitions(transaction, user, date, tracker, transitions, replace);
					}
					return null;
				}
			});
			// The trackerHistoryAuditService must be injected, since it is used on every
			// successful call.
			trackerLayoutDao.clearLayoutCaches(tracker.getId());
			trackerHistoryAuditService.clearCache(tracker.getId());
		}
	}

	/**
	 * Writes a tracker's workflow as overrides of its parent's workflow. The tracker's own stored
	 * rows are indexed by id, and checkOverloaded turns the input into deltas (transitions that
	 * differ from the parent), obsolete ones (equal to the parent, so an own row is no longer
	 * needed) and, when replacing, deleted parent transitions expressed as removal markers. Deltas
	 * update a matching stored row or are created; leftover stored rows are deleted as described
	 * below.
	 */
	protected void setTransitions(
			TransactionStatus transaction,
			UserDto user, Date date, TrackerDto tracker, Collection<WorkflowTransitionDto> transitions, boolean replace) throws AccessRightsException {
		if (tracker != null && tracker.getId() != null
				&& (replace || (transitions != null && transitions.size() > 0))) {
			NodeHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			NodeHierarchy.Node node = hierarchy.getNode(tracker.getId());

			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", tracker.getId());
			// Only this tracker's own rows, not merged with ancestors, prepared without resolving
			// status names.
			List<WorkflowTransitionDto> existing = findList("findStateTransitionsByTrackerId", params);

			// obsolete exists only when there is input to classify; deleted exists only in replace
			// mode, which is also what lets checkOverloaded emit removal markers.
			List<WorkflowTransitionDto> obsolete = transitions != null && transitions.size() > 0 ?
					new ArrayList<WorkflowTransitionDto>(transitions.size()) : null;
			List<WorkflowTransitionDto> deleted = replace ? new ArrayList<WorkflowTransitionDto>() : null;
			Map<Integer, WorkflowTransitionDto> existById = PersistenceUtils.createLookupMap(prepareTransitions(
					tracker, existing, TrackerItemFieldHandler.getInstance(), false));
			List<WorkflowTransitionDto> deltas = checkOverloaded(user, date, tracker, node, transitions, obsolete, deleted);

			if (deltas.size() > 0) {
				// Unmodifiable snapshot taken before existById is consumed below, so
				// artifactDao.update still receives every stored row by id.
				final Map<Integer, WorkflowTransitionDto> headsById = existById.isEmpty() ? Collections.<Integer, WorkflowTransitionDto>emptyMap() :
						Collections.unmodifiableMap(new HashMap<Integer, WorkflowTransitionDto>(existById));

				Map<Integer, WorkflowTransitionDto> toUpdate = new HashMap<Integer, WorkflowTransitionDto>(deltas.size());
				// First pass claims stored rows by id. An id that is not one of this tracker's own
				// rows is cleared so the transition is later matched by alternate key or created.
				// Example: a transition read from the template tracker carries the template's id
				// 40; 40 is not in existById, so its id becomes null.
				for (WorkflowTransitionDto transition : deltas) {
					if (transition.getId() != null) {
						WorkflowTransitionDto exists = !existById.isEmpty() ? existById.remove(transition.getId()) : null;
						if (exists != null) {
							toUpdate.put(transition.getId(), exists);
							continue;
						}

						transition.setId(null);
					}
				}

				// Second pass stamps every delta: the from status as generic reference, the
				// tracker's deleted level, the modification data and an empty comment.
				for (WorkflowTransitionDto transition : deltas) {
					transition.setGenericReferenceId(transition.getFromStatusId());

					transition.setDeletedLevel(tracker.getDeletedLevel());
					transition.setLastModifiedAt(date);
					transition.setLastModifiedBy(user);
					transition.setComment(null);

					// Deltas with an id were matched in the first pass; the others are matched by
					// alternate key among the stored rows still unclaimed.
					WorkflowTransitionDto exists = transition.getId() != null ? toUpdate.get(transition.getId()) :
							findTransitionByAK(existById.values(), transition);

					if (exists != null) {
						// Taking over id, version, owner and creation time makes the delta
						// overwrite the stored row instead of adding a second one with the same
						// key.
						transition.setId(exists.getId());
						transition.setVersion(exists.getVersion());
						transition.setOwner(exists.getOwner());
						transition.setCreatedAt(exists.getCreatedAt());

						toUpdate.put(transition.getId(), transition);
						// Removing the claimed row keeps it out of the deletion phase below.
						if (existById.containsKey(exists.getId())) {
							existById.remove(exists.getId());
						}

						continue;
					}

					// No stored counterpart: a new row owned by the writing user.
					transition.setOwner(user);
					transition.setCreatedAt(date);
					artifactDao.create(transition);
				}

				// Permissions and actions are written only after every delta has an id, since
				// setTransitionPermissions skips transitions without one.
				artifactDao.update(toUpdate.values(), headsById);
				setTransitionPermissions(transaction, deltas);
				workflowActionDao.setTransitionActions(transaction, user, tracker.getId(), deltas);
			}

			List<IdentifiableDto> toDelete = emptyList();
			if (existById.size() > 0) {
				toDelete = new ArrayList<IdentifiableDto>(existById.size());
				// An obsolete transition now equals the parent's, so its stored override row is
				// deleted and the inherited transition shows through.
				if (obsolete != null && obsolete.size() > 0) {
					for (WorkflowTransitionDto transition : obsolete) {
						WorkflowTransitionDto exists = findTransitionByAK(existById.values(), transition);
						if (exists != null) {
							toDelete.add(exists);
							existById.remove(exists.getId());
						}
					}
					obsolete.clear();
				}

				// In replace mode every own row not in the new workflow is deleted and also
				// recorded in deleted, so overrides of it in derived trackers are removed too.
				if (replace && existById.size() > 0) {
					toDelete.addAll(existById.values());
					deleted.addAll(existById.values());
				}

				existById.clear();
			}

			// Transitions removed from this tracker, whether inherited ones dropped in
			// checkOverloaded or own rows dropped above, are also deleted by alternate key from
			// every derived tracker.
			if (deleted != null && deleted.size() > 0 && node != null && node.hasChildren()) {
				NodeHierarchy.NodeIdCollector derivedTrackerIds = new NodeHierarchy.NodeIdCollector();
				node.traverseDown(derivedTrackerIds, false);

				params.clear();
				params.put("trackerIds", derivedTrackerIds);
				params.put("transitions", deleted);
				params.put("deleted", Boolean.FALSE);

				List<IdentifiableFieldValueDto> overloads = findList("findTrackerStateTransitionsByAKs", params);
				if (overloads != null && overloads.size() > 0) {
					if (toDelete.isEmpty()) {
						// The query result list is reused directly when nothing else is queued for
						// deletion.
						toDelete = (List<IdentifiableDto>) (List<?>) overloads;
					} else {
						toDelete.addAll(overloads);
					}
				}
			}

			artifactDao.delete(user, toDelete);
		}
	}

	/**
	 * Copies the merged workflow of one tracker onto a different tracker within one transaction.
	 * Each transition is cloned with a null id, a new owner, creation time and comment, then
	 * written with replace, so the target's previous transitions are removed. An empty source
	 * workflow deletes all transitions of the target and its derived trackers instead. Returns the
	 * copies, or an empty list when the source is empty or the arguments are invalid.
	 */
	@Override
	public List<WorkflowTransitionDto> copyTransitions(final UserDto user, final TrackerDto fromTracker,
			final TrackerDto toTracker) {
		List<WorkflowTransitionDto> result = emptyList();
		if (fromTracker != null && fromTracker.getId() != null &&
				toTracker != null && toTracker.getId() != null && !fromTracker.getId().equals(toTracker.getId())) {
			result = doInTransaction(new TransactionCallback<List<WorkflowTransitionDto>>() {
				public List<WorkflowTransitionDto> doInTransaction(TransactionStatus transaction) throws Exception {
					List<WorkflowTransitionDto> copies = emptyList();
					List<WorkflowTransitionDto> transitions = findByTrackerIdAndEvent(fromTracker.getId(), null, true);
					if (transitions != null && transitions.size() > 0) {
						Date copiedAt = new Date();
						copies = new ArrayList<WorkflowTransitionDto>(transitions.size());
						for (WorkflowTransitionDto transition : transitions) {
							transition = transition.clone();
							transition.setId(null);
							transition.setCreatedAt(copiedAt);
							transition.setOwner(user);
							transition.setComment("Copied from tracker " + fromTracker);

							copies.add(transition);
						}

						setTransitions(transaction, user, copiedAt, toTracker, copies, true);
					} else {
						deleteByTrackerId(user, toTracker.getId());
					}
					return copies;
				}
			});

			trackerLayoutDao.clearLayoutCaches(toTracker.getId());
		}

		return result;
	}

	/**
	 * Deletes transitions by alternate key from a tracker and its derived trackers. A null
	 * collection means all of them; an empty collection is a no-op. When the tracker has derived
	 * trackers the id set is gathered by traverseDown, otherwise it is the tracker alone. Runs
	 * without its own transaction callback.
	 */
	public void deleteTransitions(final UserDto user, final Integer trackerId,
			Collection<WorkflowTransitionDto> transitions) {
		if (user != null && trackerId != null &&
				(transitions == null || transitions.size() > 0)) {
			NodeHierarchy.NodeIdCollector collector = new NodeHierarchy.NodeIdCollector();
			NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(trackerId);
			if (node != null && node.hasChildren()) {
				node.traverseDown(collector, true);
			} else {
				collector.add(trackerId);
			}

			if (collector.size() > 0) {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("trackerIds", collector);
				params.put("deleted", Boolean.FALSE);
				if (transitions != null) {
					params.put("transitions", transitions);
				}

				List<IdentifiableFieldValueDto> obsolete = findList("findTrackerStateTransitionsByAKs", params);
				if (obsolete != null && obsolete.size() > 0) {
					artifactDao.delete(user, obsolete);
				}

				trackerLayoutDao.clearLayoutCaches(trackerId);
			}
		}
	}

	@Override
	public void deleteByTrackerId(final UserDto user, final Integer trackerId) {
		deleteTransitions(user, trackerId, null);
	}

	/**
	 * Stores the destination status in the generic status field, which prepareTransition reads
	 * back as toStatus; a transition without a tracker id is rejected.
	 */
	@Override
	@Deprecated
	public void prepare(WorkflowTransitionDto transition, BinaryStreamDto content, boolean existing) {
		TrackerDto tracker = transition.getTracker();
		if (tracker == null || tracker.getId() == null) {
			throw new IllegalArgumentException("State transitions must be a child of a tracker");
		}

		if (transition.getToStatusId() != null) {
			transition.setStatus(new ArtifactStatusDto(transition.getToStatus()));
		} else {
			transition.setStatus(null);
		}
	}

	/**
	 * Intentionally empty: transition rows are written through setTransitions and artifactDao, not
	 * through this hook.
	 */
	@Override
	@Deprecated
	public void create(TransactionStatus transaction, WorkflowTransitionDto transition, BinaryStreamDto content) throws Exception {
	}

	@Override
	@Deprecated
	public void copy(TransactionStatus transaction,
			VersionReferenceDto<? extends WorkflowTransitionDto> source,
			WorkflowTransitionDto target) throws Exception {
	}

	/**
	 * Replaces the generic "status" difference with transition-specific names. Hidden treats null
	 * and false as equal, the guard differs on id or name, and permissions are compared against
	 * those stored for the head's id, so the diff can trigger a new revision for any of these
	 * fields.
	 */
	@Override
	@Deprecated
	public void needsNewRevision(WorkflowTransitionDto head,
			WorkflowTransitionDto transition, List<String> diff) {

		diff.remove("status");

		if (IdentifiableDto.compare(head.getFromStatus(), transition.getFromStatus()) != 0) {
			diff.add("from");
		}

		if (IdentifiableDto.compare(head.getToStatus(), transition.getToStatus()) != 0) {
			diff.add("to");
		}

		if (Boolean.TRUE.equals(head.getHidden()) != Boolean.TRUE.equals(transition.getHidden())) {
			diff.add("hidden");
		}

		if (NamedDto.compareString(head.getPredicateId(), transition.getPredicateId()) != 0) {
			diff.add("predicate");
		}


		if (IdentifiableDto.compare(head.getGuard(), transition.getGuard()) != 0 ||
			NamedDto.compareNames(head.getGuard(), transition.getGuard()) != 0) {
			diff.add("guard");
		}

		if (!WorkflowActionDto.equalActions(head.getActions(), transition.getActions())) {
			diff.add("actions");
		}

		List<AccessPermissionDto> oldPermissions = artifactDao.getAccessPermissions(head.getId(), null);
		Collection<? extends AccessPermissionDto> newPermissions = transition.getAccessPermissions();
		if (!AccessPermissionDto.equalSets(oldPermissions, newPermissions)) {
			diff.add("permissions");
		}
	}

	@Override
	@Deprecated
	public void update(TransactionStatus transaction,
			WorkflowTransitionDto head, WorkflowTransitionDto transition,
			BinaryStreamDto content) throws Exception {
	}

	/**
	 * Sends the permissions of all transitions that have an id in one artifactDao call, each under
	 * a single null scope key. A transition without permissions still gets an empty list, so its
	 * stored permissions are replaced by nothing; transitions without an id are skipped.
	 */
	protected void setTransitionPermissions(TransactionStatus transaction, Collection<WorkflowTransitionDto> transitions) {
		if (transitions != null && transitions.size() > 0) {
			Integer scopeId = null;

			Map<Integer, Map<Integer, List<AccessPermissionDto>>> transitionPermissions =
					new HashMap<Integer, Map<Integer, List<AccessPermissionDto>>>(transitions.size());

			for (WorkflowTransitionDto transition : transitions) {
				if (transition != null && transition.getId() != null) {
					List<AccessPermissionDto> permissions = emptyList();
					Collection<? extends AccessPermissionDto> accessPermissions = transition.getAccessPermissions();
					if (accessPermissions != null && accessPermissions.size() > 0) {
						permissions = new ArrayList<AccessPermissionDto>(accessPermissions);
					}

					transitionPermissions.put(transition.getId(), Collections.singletonMap(scopeId, permissions));
				}
			}

			artifactDao.setAccessPermissions(transaction, transitionPermissions, null);
		}
	}

	/**
	 * Returns the permissions unchanged.
	 */
	@Override
	@Deprecated
	public List<AccessPermissionDto> prepareAccessPermissions(Integer artifactId, List<AccessPermissionDto> accessPermissions,
			Set<Integer> objectIds) {
		return accessPermissions;
	}

	@Override
	@Deprecated
	public void getAccessPermissions(Set<Integer> artifactIds, Map<Integer, Map<Integer, List<AccessPermissionDto>>> result) {
	}

	@Override
	@Deprecated
	public void remove(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
	}

	@Override
	@Deprecated
	public void restore(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
	}

	@Override
	@Deprecated
	public void delete(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
	}

	@Override
	@Deprecated
	public void removeFromCache(Integer artifactId) {
	}

	/**
	 * Deletes only when the transition really belongs to the given tracker; the deletion goes by
	 * alternate key, so the matching overrides in derived trackers are removed as well.
	 */
	@Override
	public void delete(UserDto user, Integer trackerId, Integer transitionId) {
		WorkflowTransitionDto transition = findById(transitionId);
		if (trackerId != null && transition != null && transition.getTracker() != null &&
				trackerId.equals(transition.getTracker().getId())) {
			deleteTransitions(user, trackerId, Collections.singletonList(transition));
		}
	}

	/**
	 * Id lookups go through artifactDao in the findById methods below, so this base class hook
	 * returns nothing and logs.
	 */
	@Override
	protected List<WorkflowTransitionDto> findListByIds(UserDto user,
			Collection<Integer> transitionIds) {
		logger.warn("findListByIds() should not be called");
		return emptyList();
	}

	/**
	 * Any artifact of another type with that id yields null.
	 */
	@Override
	public WorkflowTransitionDto findById(UserDto user, Integer transitionId) {
		ArtifactDto found = artifactDao.findById(user, transitionId);
		return found instanceof WorkflowTransitionDto ? (WorkflowTransitionDto) found : null;
	}

	/**
	 * Keeps only transition artifacts, in the order artifactDao returned them.
	 */
	@Override
	public List<WorkflowTransitionDto> findById(UserDto user, Collection<?> transitionIds) {
		List<WorkflowTransitionDto> result = emptyList();
		List<ArtifactDto> found = artifactDao.findById(user, transitionIds);
		if (found != null && found.size() > 0) {
			result = new ArrayList<WorkflowTransitionDto>(found.size());
			for (ArtifactDto artifact : found) {
				if (artifact instanceof WorkflowTransitionDto) {
					result.add((WorkflowTransitionDto) artifact);
				}
			}
		}
		return result;
	}

	/**
	 * When the stored transition belongs to another tracker, or the requested tracker is a derived
	 * one (level above 1), it is resolved again by event, from and to status within the requested
	 * tracker, so the caller gets that tracker's merged view. Example: a template transition id
	 * with a derived tracker id returns the derived tracker's transition with the same key. The
	 * transition's tracker is dereferenced without a null check.
	 */
	@Override
	public WorkflowTransitionDto findById(Integer trackerId, Integer transitionId) {
		WorkflowTransitionDto transition = null;
		if (trackerId != null && transitionId != null && (transition = findById(transitionId)) != null) {
			NodeHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			NodeHierarchy.Node node = hierarchy.getNode(trackerId);
			if (!trackerId.equals(transition.getTracker().getId()) || (node != null && node.getLevel() > 1)) {
				transition = findByAlternateKey(trackerId, transition.getEvent(), transition.getFromStatusId(),
						transition.getToStatusId());
			}
		}
		return transition;
	}

	@Override
	public WorkflowTransitionDto findByAlternateKey(WorkflowTransitionDto transition) {
		return transition != null && transition.getTracker() != null ? findByAlternateKey(
				transition.getTracker().getId(),
				transition.getEvent(),
				transition.getFromStatusId(),
				transition.getToStatusId()) : null;
	}

	/**
	 * Exact match on the key: wildcards are excluded, actions are not loaded, and only the first
	 * hit is returned.
	 */
	@Override
	public WorkflowTransitionDto findByAlternateKey(Integer trackerId, Event event, Integer fromStatusId,
			Integer toStatusId) {
		List<WorkflowTransitionDto> found = findByEventSourceAndDestination(trackerId,
				event, fromStatusId, toStatusId, false, false);
		return found != null && found.size() > 0 ? found.get(0) : null;
	}

	@Override
	public List<WorkflowTransitionDto> findByTrackerId(Integer trackerId) {
		// State transitions only, without actions.
		return findByTrackerIdAndEvent(trackerId, Event.StateTransition, false);
	}

	@Override
	public List<WorkflowTransitionDto> findByTrackerId(Integer trackerId, boolean includingActions) {
		return includingActions ? findTrackerTransitionsAt(trackerId, null) :
				findByTrackerIdAndEvent(trackerId, Event.StateTransition, false);
	}

	/**
	 * Wildcard transitions are only included when a concrete from status is given.
	 */
	@Override
	public List<WorkflowTransitionDto> findByTrackerIdAndFromStatusId(Integer trackerId, Integer fromStatusId) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("eventId", Event.StateTransition.ordinal());
		params.put("fromStatusId", fromStatusId);
		params.put("includingWildcards", fromStatusId != null);
		return findByTrackerIdAndParams(trackerId, params, false);
	}

	@Override
	public List<WorkflowTransitionDto> findBySourceAndDestination(Integer trackerId, Integer fromStatusId,
			Integer toStatusId, boolean includingWildcards) {
		return findByEventSourceAndDestination(trackerId, Event.StateTransition,
				fromStatusId, toStatusId, includingWildcards, false);
	}

	@Override
	public List<WorkflowTransitionDto> findByTrackerIdAndEvent(Integer trackerId, Event event,
			boolean includingActions) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		if (event != null) {
			params.put("eventId", event.ordinal());
		}
		return findByTrackerIdAndParams(trackerId, params, includingActions);
	}

	/**
	 * FieldUpdate transitions are keyed by a single status, so fromStatusId is passed as statusId
	 * and toStatusId is ignored. A null event queries all events.
	 */
	@Override
	public List<WorkflowTransitionDto> findByEventSourceAndDestination(Integer trackerId,
			Event event, Integer fromStatusId, Integer toStatusId, boolean includingWildcards, boolean includingActions) {
		Map<String, Object> params = new HashMap<String, Object>(4);

		if (event == Event.FieldUpdate) {
			params.put("statusId", fromStatusId);
		} else {
			params.put("fromStatusId", fromStatusId);
			params.put("toStatusId", toStatusId);
		}

		params.put("includingWildcards", includingWildcards);
		if (event != null) {
			params.put("eventId", event.ordinal());
		}

		return findByTrackerIdAndParams(trackerId, params, includingActions);
	}

	/**
	 * For a derived tracker the query covers every tracker on its hierarchy path, so inherited
	 * rows are loaded together with the overrides; otherwise it covers the tracker alone. Status
	 * names are resolved against the requested tracker before merging. The given params map is
	 * modified, since trackerId is added to it.
	 */
	protected List<WorkflowTransitionDto> findByTrackerIdAndParams(Integer trackerId,
			Map<String, Object> params, boolean includingActions) {
		List<WorkflowTransitionDto> result = emptyList();
		if (trackerId != null && params != null) {
			NodeHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
			NodeHierarchy.Node node = hierarchy.getNode(trackerId);

			if (node != null && node.getLevel() > 1) {
				params.put("trackerId", new NodeHierarchy.NodeIdCollector(node.getPath()));
			} else {
				params.put("trackerId", PersistenceUtils.createSingleItemList(trackerId));
			}

			List<WorkflowTransitionDto> found = findList("findTrackerStateTransitions", params);
			if (found != null && found.size() > 0) {
				TrackerDto tracker = new TrackerDto(trackerId, null);
				TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance();
				result = prepareTransitions(tracker, found, handler, true);
				result = mergeTransitions(hierarchy, node, result, includingActions, handler);
			}
		}

		return result;
	}

	/**
	 * For a date in the past the workflow is rebuilt from the tracker layout history: the tracker
	 * revision and configuration date at that time, the status options valid then, and recursively
	 * the template's workflow at that same date. A null or future date returns the current
	 * workflow with actions. When no revision exists at the date the result stays empty.
	 */
	@Override
	public List<WorkflowTransitionDto> findByTrackerDateAndEvent(
			Integer trackerId, Date date, Event event) {
		List<WorkflowTransitionDto> result = emptyList();
		if (trackerId != null) {
			if (date != null && date.before(new Date())) {
				TrackerLayoutHistory history = trackerLayoutDao.getTrackerLayoutHistory(trackerId);
				TrackerDto tracker = history.getTrackerRevisionAt(date);
				// The date is narrowed to the configuration date, so the status options and the
				// template lookup use the same moment.
				if (tracker != null && (date = history.getTrackerConfigDate(tracker, date)) != null) {
					Map<Object, TrackerChoiceOptionDto> states = trackerLayoutDao.getFieldChoiceOptionsAt(tracker,
							TrackerItemFieldHandler.STATUS_LABEL_ID, date);

					List<WorkflowTransitionDto> template = tracker.getTemplateId() != null ?
							findByTrackerDateAndEvent(tracker.getTemplateId(), date, null) : null;

					result = history.getWorkflowAt(date, states, template, workflowActionDao);

					// The history returns all events, so other events are filtered out here, in
					// place.
					if (event != null && result != null && result.size() > 0) {
						Iterator<WorkflowTransitionDto> it = result.iterator();
						while (it.hasNext()) {
							if (!it.next().isA(event)) {
								it.remove();
							}
						}
					}
				}
			} else {
				result = findByTrackerIdAndEvent(trackerId, event, true);
			}
		}

		return result;
	}

	/**
	 * A baseline is a point in time, so its creation date selects the historic workflow.
	 */
	@Override
	public List<WorkflowTransitionDto> findByTrackerBaselineAndEvent(Integer trackerId,
			Baseline baseline, Event event) {
		return baseline != null ? findByTrackerDateAndEvent(trackerId, baseline.getCreatedAt(), event) :
				findByTrackerIdAndEvent(trackerId, event, true);
	}

	/**
	 * Chooses the source of a tracker revision: a baseline first, then a versioned DTO by its last
	 * modification date, otherwise the current workflow.
	 */
	@Override
	public List<WorkflowTransitionDto> findByTrackerRevisionAndEvent(
			ArtifactRevision<TrackerDto> tracker, Event event) {
		List<WorkflowTransitionDto> result = emptyList();
		if (tracker != null && tracker.getId() != null) {
			if (tracker.getBaseline() != null) {
				result = findByTrackerBaselineAndEvent(tracker.getId(), tracker.getBaseline(), event);
			} else if (tracker.getVersion() != null && tracker.getDto() != null) {
				result = findByTrackerDateAndEvent(tracker.getDto().getId(),
						tracker.getDto().getLastModifiedAt(), event);
			} else {
				result = findByTrackerIdAndEvent(tracker.getId(), event, true);
			}
		}
		return result;
	}

	/**
	 * Returns only the state transitions, each carrying exit actions of its source state and entry
	 * actions of its target state as attributes. Entry actions are keyed by to status, exit
	 * actions by from status. Example: a StateExit row for status 5 and a StateEntry row for
	 * status 7 give transition 5→7 both lists; a state without such rows gets an empty list.
	 * FieldUpdate rows are dropped, and a duplicate key keeps the later list.
	 */
	@Override
	public List<WorkflowTransitionDto> findTrackerTransitionsAt(Integer trackerId, Date date) {
		List<WorkflowTransitionDto> found = findByTrackerDateAndEvent(trackerId, date, null);
		if (found != null && found.size() > 0) {
			List<WorkflowTransitionDto> stateTransitions = new ArrayList<WorkflowTransitionDto>(found.size());
			Map<Integer, List<WorkflowActionDto>> stateExitActions = new HashMap<Integer, List<WorkflowActionDto>>(found.size());
			Map<Integer, List<WorkflowActionDto>> stateEntryActions = new HashMap<Integer, List<WorkflowActionDto>>(found.size());
			for (WorkflowTransitionDto transition : found) {
				switch (transition.getEvent()) {
				case StateTransition:
					stateTransitions.add(transition);
					break;
				case StateEntry:
					stateEntryActions.put(transition.getToStatusId(), transition.getActions());
					break;
				case StateExit:
					stateExitActions.put(transition.getFromStatusId(), transition.getActions());
					break;
				}
			}

			for (WorkflowTransitionDto transition : stateTransitions) {
				List<WorkflowActionDto> exitActions = stateExitActions.get(transition.getFromStatusId());
				List<WorkflowActionDto> entryActions = stateEntryActions.get(transition.getToStatusId());
				transition.setAttribute(EXIT_ACTIONS, exitActions != null ? exitActions : Collections.emptyList());
				transition.setAttribute(ENTRY_ACTIONS, entryActions != null ? entryActions : Collections.emptyList());
			}
			found = stateTransitions;
		}
		return found;
	}

	/**
	 * Returns the actions of a transition, optionally surrounded by the exit actions of its source
	 * state and the entry actions of its target state, in the order exit, transition, entry.
	 * Actions already present on the DTO are used directly; otherwise they are queried and stored
	 * on the transition for later calls. Indirect actions are only considered for state
	 * transitions.
	 */
	@Override
	public List<WorkflowActionDto> getTransitionActions(
			UserDto user, TrackerDto tracker,
			WorkflowTransitionDto transition, boolean includingIndirect) {
		List<WorkflowActionDto> result = emptyList();
		List<WorkflowActionDto> onExit = null;
		List<WorkflowActionDto> onTrans = null;
		List<WorkflowActionDto> onEntry = null;

		if (transition != null && transition.getTracker() != null &&
				transition.getTracker().getId() != null) {
			boolean isTransition = transition.isA(Event.StateTransition);
			if (!isTransition) {
				includingIndirect = false;
			}

			// try fast path first:

			if ((onTrans = transition.getActions()) == null
					|| (includingIndirect && transition.getAttribute(ENTRY_ACTIONS) == null)) {
				// no TransitionDto.actions set

				TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(user);
				// The hierarchy node comes from the tracker argument, not from the transition's
				// own tracker.
				NodeHierarchy hierarchy = trackerDao.getTrackerTemplateHierarchy();
				NodeHierarchy.Node node = hierarchy.getNode(tracker != null ? tracker.getId() : null);

				List<WorkflowTransitionDto> transitions = null;
				// A new transition, any state transition, or any transition of a derived tracker
				// is queried along the tracker path, where includeEdges with the old and new
				// status ids also brings the matching entry and exit rows; any other event of a
				// top-level tracker is used as it is.
				if (transition.getId() == null || (isTransition || (node != null && node.getLevel() > 1))) {
					Map<String, Object> params = new HashMap<String, Object>(8);
					params.put("trackerId", node != null ? new NodeHierarchy.NodeIdCollector(node.getPath())
							: Collections.singletonList(tracker.getId()));
					// A wildcard transition is looked up under the ANY_STATUS id instead of its
					// concrete from status.
					params.put("fromStatusId", transition.isWildcard() ? WorkflowTransitionDto.ANY_STATUS.getId()
							: transition.getFromStatusId());
					params.put("toStatusId", transition.getToStatusId());
					params.put("eventId", transition.getEventId());
					params.put("includeEdges", isTransition);
					if (isTransition) {
						// matched IDs
						params.put("oldStatusId", transition.getFromStatusId());
						params.put("newStatusId", transition.getToStatusId());
					}
					if ((transitions = findList("findTrackerStateTransitions", params)) != null && transitions.size() > 0) {
						transitions = prepareTransitions(tracker, transitions, handler, false);
					}
				} else {
					transitions = Collections.singletonList(transition);
				}

				onExit = emptyList();
				onTrans = emptyList();
				onEntry = emptyList();

				Map<ReferenceDto<WorkflowTransitionDto>, List<WorkflowActionDto>> found =
						workflowActionDao.findByTransitions(hierarchy, node, transitions, handler.getEntityCache());

				if (found != null && found.size() > 0) {
					for (Entry<ReferenceDto<WorkflowTransitionDto>, List<WorkflowActionDto>> entry : found.entrySet()) {
						WorkflowTransitionDto phase = entry.getKey().getDto();
						List<WorkflowActionDto> actions = entry.getValue();
						if (actions != null && actions.size() > 0) {
							// Each action list is assigned by the event of the transition owning
							// it; a missing owner counts as a state transition. Lists of other
							// events are logged and ignored.
							Event event = phase != null ? phase.getEvent() : Event.StateTransition;
							if (event == transition.getEvent()) {
								onTrans = actions;
							} else if (isTransition && event == Event.StateEntry) {
								onEntry = actions;
							} else if (isTransition && event == Event.StateExit) {
								onExit = actions;
							} else {
								logger.warn("Unexpected " + event + " actions found");
							}
						}
					}
				}

				// Caching the lists on the transition lets later calls take the fast path; any
				// failure while setting them is swallowed and the computed result is still
				// returned.
				try {
					transition.setActions(onTrans);
					if (isTransition) {
						transition.setAttribute(ENTRY_ACTIONS, onEntry);
						transition.setAttribute(EXIT_ACTIONS, onExit);
					}
				} catch (Throwable ex) {
					// ignore
				}
			} else if (includingIndirect) {
				onEntry = (List<WorkflowActionDto>) transition.getAttribute(ENTRY_ACTIONS);
				onExit = (List<WorkflowActionDto>) transition.getAttribute(EXIT_ACTIONS);
			}

			// The combined list is built only when there are indirect actions; otherwise the
			// transition's own list is returned as it is, which can be an empty list.
			if (includingIndirect &&
					(isNotEmpty(onExit) || isNotEmpty(onEntry))) {
				result = new ArrayList<WorkflowActionDto>(
						(onExit != null ? onExit.size() : 0) +
								(onTrans != null ? onTrans.size() : 0) +
								(onEntry != null ? onEntry.size() : 0));
				if (isNotEmpty(onExit)) {
					result.addAll(onExit);
				}
				if (isNotEmpty(onTrans)) {
					result.addAll(onTrans);
				}
				if (isNotEmpty(onEntry)) {
					result.addAll(onEntry);
				}
			} else {
				result = onTrans;
			}

			return result;
		}

		return result;
	}

	/**
	 * Loads the own transitions of one tracker, not merged, with their actions keyed by action
	 * alternate key, limited to the given transition keys (null means all). Each selected
	 * transition gets an entry, an immutable empty map when it has no actions, and the result is
	 * an immutable empty map when nothing is selected; callers must copy before adding.
	 */
	public Map<ReferenceDto<WorkflowTransitionDto>,
			Map<AlternateKey, WorkflowActionDto>> getOverloadedTransitionActions(Integer trackerId,
					Set<ReferenceDto<WorkflowTransitionDto>> transitions) {
		Map<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionDto>> result = emptyMap();
		if (trackerId != null) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("trackerId", trackerId);
			List<WorkflowTransitionDto> found = findList("findStateTransitionsByTrackerId", params);
			if (found != null && found.size() > 0) {
				found = prepareTransitions(null, found, TrackerItemFieldHandler.getInstance(), false);

				Map<Integer, ReferenceDto<WorkflowTransitionDto>> transAltKeyById =
						new HashMap<Integer, ReferenceDto<WorkflowTransitionDto>>(found.size());

				for (WorkflowTransitionDto transition : found) {
					ReferenceDto<WorkflowTransitionDto> transAltKey = transition.alternateKey();
					if (transitions == null || transitions.contains(transAltKey)) {
						transAltKeyById.put(transition.getId(), transAltKey);
					}
				}

				if (transAltKeyById.size() > 0) {
					if ((result = workflowActionDao.findByTransitions(null, null, transAltKeyById)) == null ||
							result.isEmpty()) {
						result = new HashMap<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionDto>>(transAltKeyById.size());
					}
					for (ReferenceDto<WorkflowTransitionDto> transAltKey : transAltKeyById.values()) {
						if (!result.containsKey(transAltKey)) {
							result.put(transAltKey, Collections.<AlternateKey, WorkflowActionDto>emptyMap());
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only derived trackers (level above 1) have overriding permissions. Rows are grouped by
	 * transition id in id order, each permission keyed by itself so an equal one can be found; a
	 * null value is taken as 0.
	 */
	@Override
	public Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> getOverloadedTransitionPermissions(
			Integer trackerId) {
		Map<Integer, Map<AccessPermissionDto, AccessPermissionDto>> result = emptyMap();
		if (trackerId != null) {
			NodeHierarchy.Node node = trackerDao.getTrackerInHierarchy(trackerId);
			if (node != null && node.getLevel() > 1) {
				List<IdentifiableFieldValueDto> found = findListById("findOverloadedTransitionPermissions", trackerId);
				if (found != null && found.size() > 0) {
					result = new TreeMap<Integer, Map<AccessPermissionDto, AccessPermissionDto>>();
					for (IdentifiableFieldValueDto transPerm : found) {
						Map<AccessPermissionDto, AccessPermissionDto> accessPerms = result.get(transPerm.getId());
						if (accessPerms == null) {
							result.put(transPerm.getId(), accessPerms = new HashMap<AccessPermissionDto, AccessPermissionDto>());
						}

						AccessPermissionDto accessPerm = new ReadOnlyAccessPermissionDto(transPerm.getTypeId(),
								transPerm.getFieldId(), transPerm.getIntValue() != null ? transPerm.getIntValue() : 0);
						accessPerms.put(accessPerm, accessPerm);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Re-targets action references of every transition of a tracker using the replacement mapping.
	 * Each transition whose actions were redirected is cloned with the new actions and put back
	 * into the list in place; the whole list is then written with replace only if at least one
	 * transition changed.
	 */
	@Override
	public void redirectCrossTrackerWorkflow(
			TransactionStatus transaction,
			UserDto user, TrackerDto tracker, ReferenceReplacements mapping)
			throws AccessRightsException {
		if (tracker != null && tracker.getId() != null && mapping != null && mapping.hasReplacements()) {
			List<WorkflowTransitionDto> transitions = findByTrackerIdAndEvent(tracker.getId(), null, true);
			if (transitions != null && transitions.size() > 0) {
				WorkflowTransitionDto transition;
				boolean redirected = false;

				ListIterator<WorkflowTransitionDto> it = transitions.listIterator();
				while (it.hasNext()) {
					transition = it.next();

					List<WorkflowActionDto> actions = workflowActionDao.redirectWorkflowActions(user,
							transition.getActions(), mapping);
					if (actions != null && actions.size() > 0) {
						transition = transition.clone();
						transition.setActions(actions);
						it.set(transition);
						redirected = true;
					}
				}

				if (redirected) {
					setTransitions(transaction, user, new Date(), tracker, transitions, true);
				}
			}
		}
	}

	/**
	 * Folds one transition into the merged view. Called in hierarchy order, a later transition
	 * with the same alternate key replaces an earlier one but inherits each field it leaves null;
	 * the "null" string or the NULL_RULE guard clears the field explicitly. Example: template
	 * guard G and override guard null give G; override guard NULL_RULE gives none. A TRANS_REMOVED
	 * marker drops the key and its permissions. Returns the key, or null when removed.
	 */
	protected static ReferenceDto<WorkflowTransitionDto> mergeTransition(WorkflowTransitionDto transition,
			Map<ReferenceDto<WorkflowTransitionDto>, WorkflowTransitionDto> mergedTransitions,
			Map<ReferenceDto<WorkflowTransitionDto>, Set<AccessPermissionDto>> mergedPermissions) {
		if (transition != null) {
			ReferenceDto<WorkflowTransitionDto> key = transition.alternateKey();
			if (!Boolean.TRUE.equals(transition.getBoolean(TRANS_REMOVED))) {
				// Clones so the merge never modifies the loaded, possibly read-only, row.
				WorkflowTransitionDto overwritten = mergedTransitions.put(key, transition = transition.clone());
				if (overwritten != null) {
					if (transition.getHidden() == null) {
						transition.setHidden(overwritten.getHidden());
					}

					if (transition.getGuard() == null) {
						transition.setGuard(overwritten.getGuard());
					} else if (LinkedLayoutLabelDto.NULL_RULE.equals(transition.getGuard().getId())) {
						// set to null explicitely
						transition.setGuard(null);
					}

					if (transition.getPredicateId() == null) {
						transition.setPredicateId(overwritten.getPredicateId());
					} else if ("null".equals(transition.getPredicateId())) {
						// set to null explicitely
						transition.setPredicateId(null);
					}

					// The expression attribute is only inherited or cleared when the resulting
					// predicate is the expression predicate.
					if ("predicateExpression".equals(transition.getPredicateId())) {
						if (transition.getString("predicateExpression") == null) {
							transition.setString("predicateExpression",
									overwritten.getString("predicateExpression"));
						} else if ("null".equals(transition.getString("predicateExpression"))) {
							// reset shortcut
							transition.clearAttribute("predicateExpression");
						}
					}

					if (transition.getDescription() == null) {
						transition.setDescription(overwritten.getDescription());
					} else if ("null".equals(transition.getDescription())) {
						// set to null explicitely
						transition.setDescription(null);
					}

					if (transition.getDescriptionFormat() == null) {
						transition.setDescriptionFormat(overwritten.getDescriptionFormat());
					} else if ("null".equals(transition.getDescriptionFormat())) {
						// set to null explicitely
						transition.setDescriptionFormat(null);
					}
				}

				// Permissions accumulate across levels: entries for which hasAccess(1) holds are
				// added as read-only copies, other entries remove an equal one inherited from
				// above.
				Collection<? extends AccessPermissionDto> accessPermissions = transition.getAccessPermissions();
				if (accessPermissions != null && accessPermissions.size() > 0) {
					for (AccessPermissionDto accessPerm : accessPermissions) {
						Set<AccessPermissionDto> transPerms = mergedPermissions.get(key);
						if (accessPerm.hasAccess(1)) {
							if (transPerms == null) {
								mergedPermissions.put(key, transPerms = new HashSet<AccessPermissionDto>());
							}

							transPerms.add(new ReadOnlyAccessPermissionDto(accessPerm));
						} else if (transPerms != null) {
							transPerms.remove(accessPerm);
						}
					}
				}

				return key;
			} else {
				mergedTransitions.remove(key);
				mergedPermissions.remove(key);
			}
		}
		return null;
	}

	/**
	 * Turns the merge maps into the result list, attaching actions and permissions by alternate
	 * key. With includingActions a transition without actions gets an empty list, otherwise null.
	 * The list order follows the iteration of mergedTransitions, and all three maps are cleared
	 * afterwards.
	 */
	protected static List<WorkflowTransitionDto> finishMerge(
			Map<ReferenceDto<WorkflowTransitionDto>, WorkflowTransitionDto> mergedTransitions,
			Map<ReferenceDto<WorkflowTransitionDto>, Set<AccessPermissionDto>> mergedPermissions,
			Map<ReferenceDto<WorkflowTransitionDto>, List<WorkflowActionDto>> mergedActions, boolean includingActions) {
		List<WorkflowTransitionDto> result = emptyList();
		if (mergedTransitions != null && mergedTransitions.size() > 0) {
			result = new ArrayList<WorkflowTransitionDto>(mergedTransitions.size());
			for (Entry<ReferenceDto<WorkflowTransitionDto>, WorkflowTransitionDto> entry : mergedTransitions.entrySet()) {
				WorkflowTransitionDto transition = entry.getValue();
				List<WorkflowActionDto> actions = mergedActions.get(entry.getKey());
				if (actions == null && includingActions) {
					actions = emptyList();
				}
				transition.setActions(actions);

				Set<AccessPermissionDto> transPerms = mergedPermissions.get(entry.getKey());
				if (transPerms != null && transPerms.size() > 0) {
					transPerms = Collections.unmodifiableSet(transPerms);
				} else {
					transPerms = emptySet();
				}
				transition.setAccessPermissions(transPerms);

				result.add(transition);
			}

			mergedTransitions.clear();
			mergedPermissions.clear();
			mergedActions.clear();
		}
		return result;
	}

	/**
	 * Derived trackers (level above 1) are merged across their hierarchy path; top-level trackers
	 * only get actions attached when includingActions is set, as clones; otherwise the input list
	 * is returned unchanged. A null list becomes an empty one.
	 */
	protected List<WorkflowTransitionDto> mergeTransitions(NodeHierarchy hierarchy, Node node,
			List<WorkflowTransitionDto> transitions, boolean includingActions, TrackerItemFieldHandler handler) {
		List<WorkflowTransitionDto> result = transitions;

		if (transitions != null && transitions.size() > 0) {
			if (node != null && node.getLevel() > 1) {
				// The sort puts the transitions in the order of their trackers' hierarchy levels,
				// which decides which rows mergeTransition lets override which.
				sortTransitionsByTrackerLevel(hierarchy, transitions);

				Map<ReferenceDto<WorkflowTransitionDto>, WorkflowTransitionDto> mergedTransitions =
						new HashMap<ReferenceDto<WorkflowTransitionDto>, WorkflowTransitionDto>(transitions.size());
				Map<ReferenceDto<WorkflowTransitionDto>, Set<AccessPermissionDto>> mergedPermissions =
						new HashMap<ReferenceDto<WorkflowTransitionDto>, Set<AccessPermissionDto>>(transitions.size());

				for (WorkflowTransitionDto transition : transitions) {
					mergeTransition(transition, mergedTransitions, mergedPermissions);
				}

				Map<ReferenceDto<WorkflowTransitionDto>, List<WorkflowActionDto>> mergedActions = emptyMap();
				if (includingActions) {
					mergedActions = workflowActionDao.findByTransitions(hierarchy, node, transitions, handler.getEntityCache());
				}

				result = finishMerge(mergedTransitions, mergedPermissions, mergedActions, includingActions);
			} else if (includingActions) {
				Map<ReferenceDto<WorkflowTransitionDto>, List<WorkflowActionDto>> transActions =
						workflowActionDao.findByTransitions(hierarchy, node, transitions, handler.getEntityCache());
				result = new ArrayList<WorkflowTransitionDto>(transitions.size());
				for (WorkflowTransitionDto transition : transitions) {
					List<WorkflowActionDto> actions = transActions.get(transition.alternateKey());
					if (actions == null && includingActions) {
						actions = emptyList();
					}
					if (actions != null) {
						transition = transition.clone();
						transition.setActions(actions);
					}
					result.add(transition);
				}
				transActions.clear();
			}
		}

		return result != null ? result : Collections.<WorkflowTransitionDto>emptyList();
	}

	/**
	 * Splits the input against the parent tracker's merged workflow: transitions that diff reports
	 * as different go into the result with this tracker set, equal ones into obsolete. For a
	 * top-level tracker there is no parent workflow, so every input goes into the result. Parent
	 * transitions missing from the input become removal markers only when deleted is given.
	 */
	protected List<WorkflowTransitionDto> checkOverloaded(UserDto user, Date date, TrackerDto tracker, Node node,
			Collection<WorkflowTransitionDto> transitions, List<WorkflowTransitionDto> obsolete,
			List<WorkflowTransitionDto> deleted) {
		List<WorkflowTransitionDto> result = emptyList();
		Map<WorkflowTransitionDto.AlternateKey, WorkflowTransitionDto> templates = emptyMap();
		if (node != null && node.getLevel() > 1) {
			templates = WorkflowTransitionDto.AlternateKey.createLookupMapByAlternateKey(
					findByTrackerIdAndEvent(node.getParent().getId(), null, true));
		}

		if (transitions != null && transitions.size() > 0) {
			result = new ArrayList<WorkflowTransitionDto>(transitions.size());
			for (WorkflowTransitionDto transition : transitions) {
				if (transition != null) {
					// Read-only cached DTOs are cloned before diff modifies them, and the clone
					// gets this write's modifier and time.
					if (transition instanceof ReadOnlyDto) {
						transition = transition.clone();
						transition.setLastModifiedBy(user);
						transition.setLastModifiedAt(date);
						transition.setComment(null);
					}

					// Removing the matched parent transition leaves only the parent transitions
					// that the input dropped.
					if (diff(transition, templates.remove(transition.alternateKey()))) {
						transition.setTracker(tracker);
						result.add(transition);
					} else if (obsolete != null) {
						obsolete.add(transition);
					}
				}
			}
		}

		if (templates.size() > 0 && deleted != null) {
			if (result.isEmpty()) {
				result = new ArrayList<WorkflowTransitionDto>(templates.size());
			}

			// Each dropped parent transition becomes a new row flagged TRANS_REMOVED, which
			// mergeTransition uses to hide the inherited transition.
			for (WorkflowTransitionDto template : templates.values()) {
				WorkflowTransitionDto removed = template.clone();
				removed.setActions(null);

				// Run for its side effect: fields equal to the parent are nulled on the clone; the
				// returned flag is not needed.
				diff(removed, template);
				removed.setId(null);
				removed.setTracker(tracker);
				removed.setOwner(user);
				removed.setCreatedAt(date);
				removed.setLastModifiedBy(user);
				removed.setLastModifiedAt(date);
				removed.setAttribute(TRANS_REMOVED, Boolean.TRUE);
				removed.setComment(null);

				result.add(removed);
				deleted.add(template);
			}
		}

		return result;
	}

	/**
	 * Reduces a transition to its differences from the parent transition and reports whether any
	 * remain. Fields equal to the parent are nulled so they are inherited; differing blank fields
	 * become explicit clears ("null" text, the NULL_RULE guard, hidden FALSE) so mergeTransition
	 * resets them. Without a parent the transition is its own, with only granted permissions kept
	 * and hidden false turned into null, and it always counts as different.
	 */
	protected boolean diff(WorkflowTransitionDto transition, WorkflowTransitionDto parentTrans) {
		boolean different = false;

		if (transition != null) {
			if (parentTrans == null) {
				checkAccessPermissions(transition);

				if (transition.getHidden() != null && !transition.getHidden()) {
					transition.setHidden(null);
				}

				different = true;
			} else {
				// Names are compared but never nulled, since they are not inherited.
				if (NamedDto.compareNames(transition, parentTrans) != 0) {
					different = true;
				}

				if (NamedDto.compareString(transition.getDescription(), parentTrans.getDescription()) == 0) {
					transition.setDescription(null);
				} else {
					if (StringUtils.isBlank(transition.getDescription())) {
						// reset shortcut
						transition.setDescription("null");
					}
					different = true;
				}

				if (NamedDto.compareString(transition.getDescriptionFormat(), parentTrans.getDescriptionFormat()) != 0) {
					different = true;
				}

				// Example: parent hidden true, child hidden null; the two differ, so the child
				// gets explicit FALSE and counts as different.
				if (Boolean.TRUE.equals(transition.getHidden()) == Boolean.TRUE.equals(parentTrans.getHidden())) {
					transition.setHidden(null);
				} else {
					if (transition.getHidden() == null) {
						// reset hidden
						transition.setHidden(Boolean.FALSE);
					}
					different = true;
				}

				if (IdentifiableDto.equals(transition.getGuard(), parentTrans.getGuard())) {
					// FieldUpdate transitions keep their guard even when it equals the parent's.
					if (transition.getEvent() != Event.FieldUpdate) {
						transition.setGuard(null);
					}
				} else {
					if (transition.getGuard() == null || transition.getGuard().getId() == null) {
						// set to null explicitely
						transition.setGuard(new NamedDto(LinkedLayoutLabelDto.NULL_RULE, null));
					}
					different = true;
				}

				if ("predicateExpression".equals(transition.getPredicateId())) {
					if (NamedDto.compareString(transition.getString("predicateExpression"),
						parentTrans.getString("predicateExpression")) == 0) {
						transition.clearAttribute("predicateExpression");
					} else {
						if (StringUtils.isBlank(transition.getString("predicateExpression"))) {
							// reset shortcut
							transition.setString("predicateExpression", "null");
						}
						different = true;
					}
				}

				if (NamedDto.compareString(transition.getPredicateId(), parentTrans.getPredicateId()) == 0) {
					transition.setPredicateId(null);
				} else {
					if (StringUtils.isBlank(transition.getPredicateId())) {
						// reset shortcut
						transition.setPredicateId("null");
					}
					different = true;
				}

				// A null permission collection leaves permissions inherited. Grants are entries
				// whose access differs from the parent's entry; revokes are parent entries absent
				// from the new list, written with access 0. An empty list revokes every parent
				// permission.
				Collection<? extends AccessPermissionDto> accessPerms = transition.getAccessPermissions();
				if (accessPerms != null) {
					Map<AccessPermissionDto, AccessPermissionDto> parentPerms = mapPermissions(parentTrans.getAccessPermissions());
					Set<AccessPermissionDto> revokes = parentPerms.keySet();
					Set<AccessPermissionDto> grants = emptySet();

					if (accessPerms.size() > 0) {
						grants = new HashSet<AccessPermissionDto>(accessPerms.size());
						revokes = new HashSet<AccessPermissionDto>(parentPerms.keySet());
						revokes.removeAll(accessPerms);

						for (AccessPermissionDto accessPerm : accessPerms) {
							// Only entries bound to a field or a role count as grants.
							if (accessPerm != null && (accessPerm.getFieldId() != null || accessPerm.getRoleId() != null)) {
								AccessPermissionDto parentPerm = parentPerms.get(accessPerm);
								if (accessPerm.hasAccess(1) !=
										(parentPerm != null ? parentPerm.hasAccess(1) : false)) {
									grants.add(accessPerm);
								}
							}
						}
					}

					if (grants.isEmpty() && revokes.isEmpty()) {
						transition.setAccessPermissions(null);
					} else {
						List<AccessPermissionDto> override = new ArrayList<AccessPermissionDto>(grants.size() + revokes.size());
						override.addAll(grants);
						for (AccessPermissionDto revokePerm : revokes) {
							override.add(new AccessPermissionDto(revokePerm.getRoleId(), revokePerm.getFieldId(), 0));
						}

						transition.setAccessPermissions(override);
						different = true;
					}
				}

				// Equal actions are nulled so only differing actions are stored with the override.
				if (workflowActionDao.actionsDiff(transition, parentTrans)) {
					different = true;
				} else {
					transition.setActions(null);
				}

			}
		}

		return different;
	}

	/**
	 * Keeps only non-null granted entries bound to a field or role; equal entries collapse in the
	 * set.
	 */
	protected void checkAccessPermissions(WorkflowTransitionDto transition) {
		Collection<? extends AccessPermissionDto> accessPerms = transition.getAccessPermissions();
		if (accessPerms != null && accessPerms.size() > 0) {
			Set<AccessPermissionDto> checked = new HashSet<AccessPermissionDto>(accessPerms.size());
			for (AccessPermissionDto accessPerm : accessPerms) {
				if (accessPerm != null && accessPerm.hasAccess(1)
						&& (accessPerm.getFieldId() != null || accessPerm.getRoleId() != null)) {
					checked.add(accessPerm);
				}
			}
			transition.setAccessPermissions(checked);
		}
	}

	/**
	 * Keys each permission by itself so an equal permission can be looked up to find the stored
	 * instance; null entries are skipped.
	 */
	protected Map<AccessPermissionDto, AccessPermissionDto> mapPermissions(
			Collection<? extends AccessPermissionDto> accessPerms) {
		Map<AccessPermissionDto, AccessPermissionDto> result = emptyMap();
		if (accessPerms != null && accessPerms.size() > 0) {
			result = new HashMap<AccessPermissionDto, AccessPermissionDto>(accessPerms.size());
			for (AccessPermissionDto accessPerm : accessPerms) {
				if (accessPerm != null) {
					result.put(accessPerm, accessPerm);
				}
			}
		}
		return result;
	}

	/**
	 * Fills a loaded transition in place from the EntityCache: project, owner, modifier and
	 * tracker are replaced only when the cache has them. The from status comes from the generic
	 * reference id and the to status from the status field; the ANY_STATUS id maps to the
	 * wildcard, and with fully the option name is looked up on the target or own tracker,
	 * otherwise an id-only NamedDto is used. Permissions come from the ACL cache's null scope, or
	 * an empty set.
	 */
	protected WorkflowTransitionDto prepareTransition(
			TrackerItemFieldHandler handler, WorkflowTransitionDto transition, TrackerDto target, boolean fully) {
		if (transition != null) {
			EntityCache cache = handler.getEntityCache();

			ProjectDto project = cache.getProject(transition.getProject());
			if (project != null) {
				transition.setProject(project);
			}

			UserDto owner = cache.getUser(transition.getOwner());
			if (owner != null) {
				transition.setOwner(owner);
			}

			UserDto modifier = cache.getUser(transition.getLastModifiedBy());
			if (modifier != null) {
				transition.setLastModifiedBy(modifier);
			}

			ArtifactDto parent = transition.getParent();
			TrackerDto tracker = parent != null ? cache.getTracker(parent.getId()) : null;
			if (tracker != null) {
				transition.setTracker(tracker);
			}

			Integer fromStatusId = transition.getGenericReferenceId();
			if (fromStatusId != null) {
				if (WorkflowTransitionDto.ANY_STATUS.getId().equals(fromStatusId)) {
					transition.setFromStatus(WorkflowTransitionDto.ANY_STATUS);
				} else {
					NamedDto fromStatus = fully ? handler.getFieldChoiceOption(target != null ? target : tracker,
							TrackerItemFieldHandler.STATUS_LABEL_ID, fromStatusId) : null;
					transition.setFromStatus(fromStatus != null ? fromStatus : new NamedDto(
							fromStatusId, null));
				}
			}

			if (transition.getStatus() != null) {
				if (IdentifiableDto.equals(transition.getStatus(), WorkflowTransitionDto.ANY_STATUS)) {
					transition.setToStatus(WorkflowTransitionDto.ANY_STATUS);
				} else {
					NamedDto toStatus = fully ? handler.getFieldChoiceOption(target != null ? target : tracker,
							TrackerItemFieldHandler.STATUS_LABEL_ID, transition.getStatus().getId()) : null;
					transition.setToStatus(toStatus != null ? toStatus : new NamedDto(
							transition.getStatus()));
				}
			}

			List<AccessPermissionDto> permissions = (List) handler.getEntityCache().getAclCache()
					.getObjectAccessPermissions(transition.getId()).get(null);
			transition.setAccessPermissions(permissions != null ? permissions : Collections.EMPTY_SET);
		}

		return transition;
	}

	/**
	 * Bulk-loads trackers and permissions for all transitions first, so the per-item lookups in
	 * prepareTransition are served by the cache.
	 */
	protected List<WorkflowTransitionDto> prepareTransitions(
			TrackerDto tracker, List<WorkflowTransitionDto> transitions,
			TrackerItemFieldHandler handler, boolean fully) {
		if (transitions != null && transitions.size() > 0) {
			preparePermissionCheck(handler.getEntityCache(), transitions);
			for (WorkflowTransitionDto transition : transitions) {
				prepareTransition(handler, transition, tracker, fully);
			}
		}
		return transitions;
	}

	/**
	 * Attributes are bound even without a cache; the tracker ids of the parents and the transition
	 * ids are then loaded into the cache in two bulk calls.
	 */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<WorkflowTransitionDto> transitions) {
		artifactDao.bindAttributes(transitions);

		if (cache != null && transitions != null && transitions.size() > 0) {
			Set<Integer> trackerIds = new HashSet<Integer>(8);
			Set<Integer> transitionIds = new HashSet<Integer>(transitions.size());

			for (WorkflowTransitionDto transition : transitions) {
				if (transition != null && transition.getId() != null) {
					ArtifactDto parent = transition.getParent();
					if (parent != null && parent.getId() != null) {
						trackerIds.add(parent.getId());
					}
					transitionIds.add(transition.getId());
				}
			}

			cache.load(EntityCache.TRACKER_TYPE, trackerIds);

			cache.getAclCache().getObjectAccessPermissions(transitionIds);
		}
	}

	/**
	 * With a user in the cache, a stored transition whose parent tracker the cache does not return
	 * yields null. Deleted transitions are only returned without a user or when the cache has the
	 * IgnoreDeletedFlag option.
	 */
	@Override
	public WorkflowTransitionDto checkPermissions(EntityCache cache, WorkflowTransitionDto transition) {
		if (cache != null && cache.getUser() != null && transition != null && transition.getId() != null) {
			ArtifactDto parent = transition.getParent();
			TrackerDto tracker = parent != null ? cache.getTracker(parent.getId()) : null;
			if (tracker == null) {
				return null;
			}
		}

		return transition != null && (cache == null || cache.getUser() == null
				|| !transition.isDeleted()
				|| cache.hasOption(EntityCache.ARTIFACT_TYPE, EntityCache.Option.IgnoreDeletedFlag)) ? transition : null;
	}

	/**
	 * Cached entries are fully prepared and wrapped read-only, which is why checkOverloaded clones
	 * ReadOnlyDto inputs before changing them.
	 */
	@Override
	public WorkflowTransitionDto createCacheEntry(EntityCache cache, WorkflowTransitionDto transition) {
		if (cache != null && transition != null && (transition = prepareTransition(
					TrackerItemFieldHandler.getInstance(cache), transition, null, true)) != null) {
			transition = new ReadOnlyTransitionDto(transition);
		}
		return transition;
	}

	public static WorkflowTransitionDto findTransitionByAK(Collection<WorkflowTransitionDto> transitions,
			WorkflowTransitionDto transition) {
		return WorkflowTransitionDto.AlternateKey.find(transitions, transition);
	}

	protected void sortTransitionsByTrackerLevel(NodeHierarchy hierarchy, List<WorkflowTransitionDto> transitions) {
		if (hierarchy != null && transitions != null && transitions.size() > 1) {
			Collections.sort(transitions, new TransitionLevelComparator(hierarchy));
		}
	}

	/**
	 * Orders transitions by the hierarchy level of their parent tracker instead of their own.
	 */
	public static class TransitionLevelComparator extends NodeHierarchy.NodeLevelComparator {

		public TransitionLevelComparator(NodeHierarchy hierarchy) {
			super(hierarchy);
		}

		@Override
		protected int getLevel(Object obj) {
			if (obj instanceof WorkflowTransitionDto) {
				obj = ((WorkflowTransitionDto) obj).getParent();
			}
			return super.getLevel(obj);
		}
	}

	/**
	 * Carries action changes of a tracker's workflow into its derived trackers. The constructor
	 * records, per transition and action alternate key, what changed between the old and new
	 * workflow; visit then reads each derived tracker's own overrides, derives the adjustments
	 * with getChanges and writes them with persist.
	 */
	protected class CrossTrackerWorkflowChangesPropagator implements NodeHierarchy.Visitor {

		private UserDto user;
		private TrackerDao.TrackerReferenceMapper mapper;
		private Map<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionChange>> changes;

		public CrossTrackerWorkflowChangesPropagator(UserDto user,
				NodeHierarchy.Node tracker,
				Collection<WorkflowTransitionDto> oldTransitions,
				Collection<WorkflowTransitionDto> newTransitions) {
			this.user = user;
			// The mapper belongs to the changed tracker and supplies the reference maps used to
			// re-target actions per derived node.
			this.mapper = trackerDao.getTrackerReferenceMapper(tracker.getId());
			this.changes = new HashMap<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionChange>>();

			initChanges(oldTransitions, newTransitions);
		}

		/**
		 * Pairs old and new actions by transition key and action key; old actions no longer
		 * present, including all actions of transitions that disappeared, are recorded as
		 * deletions.
		 */
		protected void initChanges(Collection<WorkflowTransitionDto> oldTransitions,
				Collection<WorkflowTransitionDto> newTransitions) {
			Map<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionDto>> lookupOld =
					lookupMap(oldTransitions);
			Map<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionDto>> lookupNew =
					lookupMap(newTransitions);

			for (Entry<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionDto>> transition : lookupNew.entrySet()) {

				Map<AlternateKey, WorkflowActionDto> newActions = transition.getValue();
				Map<AlternateKey, WorkflowActionDto> oldActions = lookupOld.remove(transition.getKey());

				for (Entry<AlternateKey, WorkflowActionDto> action : newActions.entrySet()) {
					WorkflowActionDto newAction = action.getValue();
					// Removing matched old actions leaves only the deleted ones for the loop
					// below.
					WorkflowActionDto oldAction = oldActions != null ? oldActions.remove(action.getKey()) : null;
					getActionDiff(transition.getKey(), action.getKey(), oldAction, newAction);
				}

				if (oldActions != null && oldActions.size() > 0) {
					for (Entry<AlternateKey, WorkflowActionDto> action : oldActions.entrySet()) {
						getActionDiff(transition.getKey(), action.getKey(), action.getValue(), null);
					}
				}
			}

			for (Entry<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionDto>> transition : lookupOld.entrySet()) {
				for (Entry<AlternateKey, WorkflowActionDto> action : transition.getValue().entrySet()) {
					getActionDiff(transition.getKey(), action.getKey(), action.getValue(), null);
				}
			}
		}

		protected Map<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionDto>>
				lookupMap(Collection<WorkflowTransitionDto> transitions) {
			Map<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionDto>> result = emptyMap();
			if (transitions != null && transitions.size() > 0) {
				result = new HashMap<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionDto>>(transitions.size());
				for (WorkflowTransitionDto transition : transitions) {
					if (transition != null) {
						result.put(transition.alternateKey(),
								WorkflowActionDto.createLookupMapByAlternateKey(transition.getActions()));
					}
				}
			}

			return result;
		}

		/**
		 * Records a change only for a deleted action or for an action with a foreign item filter
		 * that was added or changed. Example: a new action without a foreign filter and no old
		 * action records nothing. Returns the recorded change or null.
		 */
		protected WorkflowActionChange getActionDiff(ReferenceDto<WorkflowTransitionDto> transition,
				AlternateKey actionKey, WorkflowActionDto oldAction, WorkflowActionDto newAction) {
			WorkflowActionChange result = null;
			if ((oldAction != null && newAction == null) || (actionKey.getForeignItemFilter() != null &&
					!WorkflowActionDto.equalAction(oldAction, newAction))) {
				Map<AlternateKey, WorkflowActionChange> actionChanges = changes.get(transition);
				if (actionChanges == null) {
					changes.put(transition, actionChanges = new HashMap<AlternateKey, WorkflowActionChange>(8));
				}
				actionChanges.put(actionKey, result = new WorkflowActionChange(oldAction, newAction));
			}

			return result;
		}

		/**
		 * Computes the changes for one derived tracker, modifying its override map and obsolete
		 * list. A foreign-filtered action is only handled when this tracker's mapping of the
		 * filter differs from the parent's: added actions create or update the mapped action plus
		 * an override of the inherited key with the NULL_ACTION condition; updates update the
		 * mapped action; deletions remove both. A deleted action without a foreign filter removes
		 * its own override. Returns the action keys to persist per transition key.
		 */
		protected Map<ReferenceDto<WorkflowTransitionDto>, Set<AlternateKey>> getChanges(
				Node node,
				Map<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionDto>> existing,
				List<WorkflowActionDto> obsolete) {
			ReferenceReplacements parentRefMap = mapper.getReferenceMap(node.getParent());
			ReferenceReplacements referenceMap = mapper.getReferenceMap(node);

			Map<ReferenceDto<WorkflowTransitionDto>, Set<AlternateKey>> result =
					new HashMap<ReferenceDto<WorkflowTransitionDto>, Set<AlternateKey>>(changes.size());

			Map<ReferenceDto<WorkflowTransitionDto>, ReferenceDto<WorkflowTransitionDto>> transKeyMap = emptyMap();
			if (existing.size() > 0) {
				transKeyMap = new HashMap<ReferenceDto<WorkflowTransitionDto>, ReferenceDto<WorkflowTransitionDto>>(existing.size());
				for (ReferenceDto<WorkflowTransitionDto> transKey : existing.keySet()) {
					transKeyMap.put(transKey, transKey);
				}
			}

			for (Entry<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionChange>> transition : changes.entrySet()) {
				ReferenceDto<WorkflowTransitionDto> transitionKey = transition.getKey();
				Map<AlternateKey, WorkflowActionChange> actionDiffs = transition.getValue();
				Map<AlternateKey, WorkflowActionDto> transActions = existing.get(transitionKey);
				// Without an own row for the transition, a clone with a null id becomes the key,
				// so persist creates the transition for this tracker; otherwise the stored key
				// instance is used.
				if (transActions == null) {
					WorkflowTransitionDto dto = transitionKey.getDto().clone();
					dto.setId(null);
					transitionKey = dto.alternateKey();
				} else {
					transitionKey = transKeyMap.get(transitionKey);
				}
				// Empty maps are replaced because getOverloadedTransitionActions hands out
				// immutable empty maps.
				if (transActions == null || transActions.isEmpty()) {
					existing.put(transitionKey,
							transActions = new HashMap<AlternateKey, WorkflowActionDto>(actionDiffs.size()));
				}

				Set<AlternateKey> changed;
				result.put(transitionKey, changed = new HashSet<AlternateKey>(actionDiffs.size()));
				for (Entry<AlternateKey, WorkflowActionChange> action : actionDiffs.entrySet()) {
					AlternateKey actionKey = action.getKey();
					WorkflowActionChange change = action.getValue();
					if (actionKey.getForeignItemFilter() != null) {
						AlternateKey inherited = WorkflowActionDaoImpl.redirect(actionKey, parentRefMap);
						AlternateKey mappedKey = WorkflowActionDaoImpl.redirect(actionKey, referenceMap);
						if (inherited != null && mappedKey != null && !mappedKey.getForeignItemFilter().getId().equals(
								inherited.getForeignItemFilter().getId())) {
							WorkflowActionDto mapped = transActions.get(mappedKey);

							if (change.getOldAction() == null) {
								if (mapped == null) {
									mapped = change.create(referenceMap);
								} else {
									mapped = change.update(mapped, referenceMap);
								}
								if (mapped != null) {
									transActions.put(mappedKey, mapped);
									changed.add(mappedKey);

									WorkflowActionDto override = new WorkflowActionDto(change.getNewAction(),
											Collections.emptyMap(),
											Collections.emptyList(),
											Collections.emptyList());
									override.setId(null);
									override.setForeignItemFilter(inherited.getForeignItemFilter());
									override.setCondition(WorkflowActionDaoImpl.NULL_ACTION);
									override.setExecuteAs(null);
									transActions.put(inherited, override);
									changed.add(inherited);
								}
							} else if (change.getNewAction() != null) {
								if ((mapped = change.update(mapped, referenceMap)) != null) {
									transActions.put(mappedKey, mapped);
									changed.add(mappedKey);
								}
							} else {
								if (change.delete(mapped, referenceMap)) {
									transActions.remove(mappedKey);
									obsolete.add(mapped);
								}

								WorkflowActionDto override = transActions.remove(inherited);
								if (override != null) {
									obsolete.add(override);
								}
							}
						}
					} else if (change.getOldAction() != null && change.getNewAction() == null) {
						WorkflowActionDto override = transActions.remove(actionKey);
						if (override != null) {
							obsolete.add(override);
						}
					}
				}
			}

			return result;
		}

		/**
		 * Writes the changed actions of one derived tracker. New actions are created under their
		 * transition; a transition without an id is first created for this node's tracker, with
		 * description, predicate and, except for FieldUpdate, guard cleared so they are inherited.
		 * Existing actions are updated in one batch and obsolete ones deleted afterwards, sharing
		 * one timestamp.
		 */
		protected void persist(Node node,
				Map<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionDto>> existing,
				Map<ReferenceDto<WorkflowTransitionDto>, Set<AlternateKey>> changed,
				List<WorkflowActionDto> obsolete) {
			Date now = null;

			ProjectDto project = null;
			TrackerDto tracker = null;

			List<WorkflowActionDto> toUpdate = emptyList();

			for (Entry<ReferenceDto<WorkflowTransitionDto>, Set<AlternateKey>> entry : changed.entrySet()) {
				WorkflowTransitionDto transition = entry.getKey().getDto();

				Map<AlternateKey, WorkflowActionDto> actions = existing.get(entry.getKey());
				Set<AlternateKey> actionKeys = entry.getValue();
				if (actionKeys != null && actionKeys.size() > 0) {
					for (AlternateKey actionKey : actionKeys) {
						WorkflowActionDto action = actions.get(actionKey);
						if (action != null) {
							if (now == null) {
								now = new Date();
							}

							action.setLastModifiedBy(user);
							action.setLastModifiedAt(now);
							action.setComment(null);

							// New actions need a parent transition, so the transition row is
							// created before its first new action.
							if (action.getId() == null) {
								if (transition.getId() == null) {
									// One tracker and project reference is built per node and
									// shared by all transitions created for it.
									if (tracker == null) {
										project = new ProjectDto(node.getProjectId(), null);

										tracker = new TrackerDto(node.getId(), null);
										tracker.setProject(project);
									}

									transition.setTracker(tracker);
									transition.setOwner(user);
									transition.setCreatedAt(now);

									transition.setDescription(null);
									if (transition.getEvent() != Event.FieldUpdate) {
										transition.setGuard(null);
									}
									transition.setPredicateId(null);
									transition.setDeletedLevel(0);
									transition.setComment(null);
									transition.setLastModifiedBy(user);
									transition.setLastModifiedAt(now);
									artifactDao.create(transition);
								}

								action.setOwner(user);
								action.setCreatedAt(now);
								action.setParent(transition);
								action.setProject(transition.getProject());
								artifactDao.create(action);
							} else {
								if (toUpdate.isEmpty()) {
									toUpdate = new ArrayList<WorkflowActionDto>();
								}
								toUpdate.add(action);
							}
						}
					}
				}
			}

			artifactDao.update(toUpdate);
			artifactDao.delete(user, obsolete);
		}

		/**
		 * Returns 1 without touching the tracker when no changes were recorded; otherwise reads
		 * the node's own overrides for the changed transitions, applies and persists the changes,
		 * and returns 0.
		 */
		@Override
		public int visit(Node node) {
			if (changes.size() > 0) {
				Map<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionDto>> existing =
						getOverloadedTransitionActions(node.getId(), changes.keySet());
				if (existing == null || existing.isEmpty()) {
					existing = new HashMap<ReferenceDto<WorkflowTransitionDto>, Map<AlternateKey, WorkflowActionDto>>(changes.size());
				}

				List<WorkflowActionDto> obsolete = new ArrayList<WorkflowActionDto>();
				Map<ReferenceDto<WorkflowTransitionDto>, Set<AlternateKey>> modifications = getChanges(node, existing, obsolete);
				persist(node, existing, modifications, obsolete);
			} else {
				return 1;
			}
			return 0;
		}
	}
}
