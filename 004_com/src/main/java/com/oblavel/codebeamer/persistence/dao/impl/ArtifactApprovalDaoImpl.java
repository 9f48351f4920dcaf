/*
 * Persists approval workflows, their ordered steps, the approvers of each step and the approval
 * history through named SQL map statements, and serves workflow and step reads from one shared
 * cache model. getApprovalWorkflow loads a workflow, its steps and all of its approvers in three
 * queries, wraps them into a read-only WorkflowCacheEntry, and caches that entry and each of its
 * steps under separate keys. The workflow and step finders clone the cached entry or step before
 * attaching the project and creator resolved through EntityCache for the requesting user, and they
 * drop results whose project cannot be resolved. Step writes go through doInTransaction callbacks
 * that also rewrite the step's approver rows, and history lookups reuse findApprovalStepById to
 * replace each entry's step.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactApproverDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyApprovalStepDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyApprovalWorkflowDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.SqlMapClientWrapper;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * DAO for ArtifactApprovals and related DTOs;
 */
public class ArtifactApprovalDaoImpl extends AbstractDao implements ArtifactApprovalDao {
	private static final Logger log = Logger.getLogger(ArtifactApprovalDaoImpl.class);

	/**
	 * Created at class load and handed out by getInstance.
	 */
	private static final ArtifactApprovalDaoImpl instance = new ArtifactApprovalDaoImpl();

	public static ArtifactApprovalDao getInstance() {
		return instance;
	}

	@Override
	public void createArtifactApprovalWorfklow(ArtifactApprovalWorkflowDto artifactApprovalWorkflow) {
		super.create("createArtifactApprovalWorkflow", artifactApprovalWorkflow);
	}

	@Override
	public void updateArtifactApprovalWorkflow(ArtifactApprovalWorkflowDto artifactApprovalWorkflow) {
		super.update("updateArtifactApprovalWorkflow", artifactApprovalWorkflow);
	}

	@Override
	public void deleteArtifactApprovalWorkflow(Integer artifactApprovalWorkflowId) {
		super.delete("deleteArtifactApprovalWorkflow", artifactApprovalWorkflowId);
	}

	@Override
	public void createArtifactApprovalStep(final ArtifactApprovalStepDto artifactApprovalStep) {
		// The ordinal lookup, the step insert and the approver rewrite all run inside one
		// doInTransaction callback, so they share the transaction it provides.
		doInTransaction(new TransactionCallback() {
			@Override
			public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				// Only a step without an ordinal is placed by the findNextOrdinal query, which
				// requires the step's approval workflow to be set. An ordinal supplied by the
				// caller is kept as it is.
				if (artifactApprovalStep.getOrdinal() == null) {
					artifactApprovalStep.setOrdinal(findNextOrdinal(artifactApprovalStep.getApprovalWorkflow().getId()));
				}
				create("createArtifactApprovalStep", artifactApprovalStep);
				// Approvers are written after the insert because they are keyed by the id read
				// back from the step DTO.
				saveArtifactApprovers(artifactApprovalStep);
				return null;
			}
		});
	}

	/**
	 * Asks the findNextOrdinal statement which ordinal a new step of the given workflow should
	 * get. The value is returned unchanged, so a null from the query stays null.
	 */
	protected Integer findNextOrdinal(Integer approval_workflow_id) {
		Integer nextOrdinal = (Integer) findObject("findNextOrdinal", approval_workflow_id);
		return nextOrdinal;
	}

	@Override
	public void updateArtifactApprovalStep(final ArtifactApprovalStepDto artifactApprovalStep) {
		doInTransaction(new TransactionCallback() {
			@Override
			public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) {
				// Unlike create, no ordinal is computed here, so the step keeps whatever ordinal
				// the DTO carries. The approver list is still fully replaced.
				update("updateArtifactApprovalStep", artifactApprovalStep);
				saveArtifactApprovers(artifactApprovalStep);
				return null;
			}
		});
	}

	@Override
	public void deleteArtifactApprovalStep(Integer artifactApprovalStepId) {
		super.delete("deleteArtifactApprovalStep", artifactApprovalStepId);
	}

	@Override
	public void createApprovalHistoryEntry(ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry) {
		super.create("createArtifactApprovalHistoryEntry", artifactApprovalHistoryEntry);
	}

	@Override
	public void deleteHistoryEntries(ArtifactDto artifact, ArtifactApprovalWorkflowDto approvalWorkflow) {
		// Both DTOs are passed whole, and the statement reads from them the fields it needs.
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("artifact", artifact);
		params.put("approvalWorkflow", approvalWorkflow);
		super.delete("deleteArtifactApprovalHistoryEntries", params);
	}

	/**
	 * Save the approvers belonging to this step.
	 * 
	 * @param artifactApprovalStep
	 */
	private void saveArtifactApprovers(ArtifactApprovalStepDto artifactApprovalStep) {
		setArtifactApprovers(artifactApprovalStep.getId(), artifactApprovalStep.getApprovers());
	}

	/**
	 * Save/replace the approver users for the given approval step.
	 */
	private void setArtifactApprovers(final Integer artfactApprovalStepId, final List<ArtifactApproverDto> artifactApprovers) {
		// Replace semantics: all approver rows of the step are deleted first, then the given list
		// is inserted. A null or empty list therefore leaves the step with no approvers.
		doInTransaction(new TransactionCallback() {
			@Override
			public Object doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) {
				if (log.isDebugEnabled()) {
					log.debug("Saving approvers for " + artfactApprovalStepId + " as:" + artifactApprovers);
				}
				delete("deleteApproversByApprovalStepId", artfactApprovalStepId);
				if (artifactApprovers != null && artifactApprovers.size() > 0) {
					// A bare step holding only the id serves as the back reference of every new
					// approver, so the inserted rows do not carry the caller's full step graph.
					ArtifactApprovalStepDto step = new ArtifactApprovalStepDto();
					List<ArtifactApproverDto> approvers = new ArrayList<ArtifactApproverDto>(artifactApprovers.size());
					step.setId(artfactApprovalStepId);
					for (ArtifactApproverDto approver : artifactApprovers) {
						// The CURRENT_USER placeholder is stored as an approver with neither user
						// nor role, and getApprovalWorkflow turns such a row back into the
						// placeholder. For example, [CURRENT_USER, user 7 with role r] becomes the
						// rows (step, null, null) and (step, user 7, r).
						if (approver.getApproverUser() != null && UserSelectorController.CURRENT_USER.equals(approver.getApproverUser())) {
							approver = new ArtifactApproverDto(step, null, null);
						} else {
							approver = new ArtifactApproverDto(step, approver.getApproverUser(), approver.getApproverRole());
						}
						approvers.add(approver);
					}
					// All rebuilt approvers are inserted in one batch call using the
					// createArtifactApprover statement.
					batch(1, "createArtifactApprover", approvers);
				}
				return null;
			}
		});
	}

	/**
	 * Cached, read-only form of a workflow together with its steps. getApprovalWorkflow builds it
	 * once per load, and readers that hand data out clone the parts they return.
	 */
	public static class WorkflowCacheEntry extends ReadOnlyApprovalWorkflowDto {
		/**
		 * Stays the empty list when no steps are given, so getSteps never returns null.
		 */
		private List<ArtifactApprovalStepDto> steps = Collections.emptyList();

		public WorkflowCacheEntry(ArtifactApprovalWorkflowDto workflow, List<ArtifactApprovalStepDto> steps) {
			super(workflow);
			if (steps != null && steps.size() > 0) {
				// A ListIterator lets each step be replaced in place by its read-only wrapper
				// through it.set, keeping the query order.
				ListIterator<ArtifactApprovalStepDto> it = steps.listIterator();
				while (it.hasNext()) {
					ArtifactApprovalStepDto step = it.next();
					step.setApprovalWorkflow(this);
					// The last step in list order is flagged final. With three steps, the third
					// gets true and the first two get false.
					step.setFinalStep(!it.hasNext());
					if (step.getApprovers() != null && step.getApprovers().size() > 0) {
						// Non-empty approver lists become unmodifiable, and null or empty ones
						// become the shared empty list. As a result, every cached step has a
						// non-null approver list.
						step.setApprovers(Collections.unmodifiableList(step.getApprovers()));
					} else {
						step.setApprovers(Collections.EMPTY_LIST);
					}
					// The wrapper is built only after the workflow, the final flag and the
					// approvers are set on the step. The approvers are then re-pointed at the
					// wrapper so their back references lead to the cached copy.
					step = new ReadOnlyApprovalStepDto(step);
					for (ArtifactApproverDto approver : step.getApprovers()) {
						approver.setStep(step);
					}
					it.set(step);
				}
				// The caller's list has been modified in place, so it now holds the read-only
				// steps before being wrapped.
				this.steps = Collections.unmodifiableList(steps);
			}
		}

		public List<ArtifactApprovalStepDto> getSteps() {
			return steps;
		}

		/**
		 * Linear search by id. Returns null for a null id, a workflow without steps, or no
		 * matching step.
		 */
		public ArtifactApprovalStepDto getStep(Integer id) {
			if (id != null && this.steps.size() > 0) {
				for (ArtifactApprovalStepDto step : this.steps) {
					if (id.equals(step.getId())) {
						return step;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Returns the cached definition of a workflow, loading and caching it on a miss. Returns null
	 * for a null id or an unknown workflow, and because nothing is cached for an unknown id, each
	 * later request for it queries again.
	 */
	protected WorkflowCacheEntry getApprovalWorkflow(Integer id) {
		WorkflowCacheEntry result = null;

		if (id != null) {
			SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();
			CacheModel cacheModel = sqlMap.getCacheModel("ArtifactApproval.approval-workflow-cache");

			// Workflows and steps share one cache model but use the distinct key names
			// "approvalWorkflow" and "approvalStep", so a workflow and a step with the same
			// numeric id get separate keys.
			CacheKey cacheKey = getCacheKey("approvalWorkflow", id);
			result = (WorkflowCacheEntry) cacheModel.getObject(cacheKey);

			if (result == null) {
				ArtifactApprovalWorkflowDto workflow = (ArtifactApprovalWorkflowDto) findDtoById("findArtifactApprovalById", id);
				if (workflow != null) {
					//Workflow found. We populate the steps with the approvers.
					List<ArtifactApprovalStepDto> steps = findListById("findArtifactApprovalStepsByApproval", id);
					if (steps != null && steps.size() > 0) {
						//Load all approvers for all the approval steps, not just for one.
						List<ArtifactApproverDto> approvers = findListById("findArtifactApproversByApproval", id);
						if (approvers != null && approvers.size() > 0) {
							//Distribute the Approvers amongst the steps.
							Map<Integer, List<ArtifactApproverDto>> approversPerStep = new HashMap<Integer, List<ArtifactApproverDto>>(steps.size());

							for (ArtifactApproverDto approver : approvers) {
								// Approvers are grouped by the id of the step they reference, so
								// the query must fill that step reference.
								Integer stepId = approver.getStep().getId();
								List<ArtifactApproverDto> stepApprovers = approversPerStep.get(stepId);
								if (stepApprovers == null) {
									approversPerStep.put(stepId, (stepApprovers = new ArrayList<ArtifactApproverDto>()));
								}
								if ((approver.getApproverUser() == null) && (approver.getApproverRole() == null)) {
									//An approver without user and role stands for the current user.
									approver.setApproverUser(UserSelectorController.CURRENT_USER);
								}
								stepApprovers.add(approver);
							}

							// Example: approvers a and b on step 4 and c on step 5 give {4:[a,b],
							// 5:[c]}. A step 6 with no approvers gets null here, which
							// WorkflowCacheEntry later turns into the empty list.
							for (ArtifactApprovalStepDto step : steps) {
								step.setApprovers(approversPerStep.get(step.getId()));
							}

							// Only the temporary map is emptied; the per-step lists have already
							// been handed to the steps.
							approversPerStep.clear();
						}
					}

					//Put the workflow and its steps into the cache as well.
					cacheModel.putObject(cacheKey, result = new WorkflowCacheEntry(workflow, steps));
					// Each read-only step is also cached under its own key, so
					// findApprovalStepById can find it without knowing the workflow id. Its
					// getApprovalWorkflow then returns this cache entry.
					for (ArtifactApprovalStepDto step : result.getSteps()) {
						cacheModel.putObject(getCacheKey("approvalStep", step.getId()), step);
					}
				}
			}
		}

		return result;
	}

	@Override
	public ArtifactApprovalWorkflowDto findApprovalWorkflowById(Integer id) {
		// Delegates with a null user, leaving EntityCache.getInstance to decide which cache serves
		// that case.
		return findApprovalWorkflowById(null, id);
	}

	@Override
	public ArtifactApprovalWorkflowDto findApprovalWorkflowById(UserDto user, Integer id) {
		ArtifactApprovalWorkflowDto result = null;
		// Only the clone below receives the resolved project and creator, so the cached definition
		// keeps its unresolved references.
		WorkflowCacheEntry definition = getApprovalWorkflow(id);
		if (definition != null) {
			EntityCache cache = EntityCache.getInstance(user);
			ProjectDto project = cache.getProject(definition.getProject());
			if (project != null) { // Don't show workflows that has disappeared forever.
				// Cloning keeps the setProject and setCreatedBy calls off the shared cached entry.
				result = definition.clone();
				result.setProject(project);
				result.setCreatedBy(cache.getUser(definition.getCreatedBy()));
			}
		}
		return result;
	}

	@Override
	public List<ArtifactApprovalWorkflowDto> findAllApprovalWorkflows(UserDto user, final Integer projectId) {
		//We do not use the cache to load the WorkflowCacheEntry DTOs here, only the ArtifactApprovalWorkflowDto is loaded.
		List<ArtifactApprovalWorkflowDto> workflows = findListById("findArtifactApprovals", projectId);
		if (workflows != null && workflows.size() > 0) {
			//Use EntityCache to get the Project and User info.
			EntityCache cache = EntityCache.getInstance(user);
			//Precache the projects of all workflows.
			cache.load(EntityCache.PROJECT_TYPE, new GroupHierarchy.ProjectIdCollector(workflows));

			// Workflows whose project cannot be resolved for this user are removed through the
			// iterator, and the rest get full project and creator DTOs. The list from the query is
			// modified and returned itself.
			for (Iterator<ArtifactApprovalWorkflowDto> it = workflows.iterator(); it.hasNext();) {
				ArtifactApprovalWorkflowDto wf = it.next();
				ProjectDto project = cache.getProject(wf.getProject());
				if (project != null) {
					wf.setProject(project);
					wf.setCreatedBy(cache.getUser(wf.getCreatedBy()));
				} else {
					it.remove();
				}
			}
		}
		return workflows;
	}

	/**
	 * Resolving the user references inside the list of approvers.
	 * 
	 * @param step
	 * @param cache
	 */
	protected void mapApprovers(ArtifactApprovalStepDto step, EntityCache cache) {
		// Each approver is cloned and pointed at the given step, so the approvers inside the
		// cached definition are not changed. The CURRENT_USER placeholder is kept as it is, while
		// real users are replaced by their EntityCache entry. A step with no approvers is left
		// untouched.
		if (step.getApprovers() != null && step.getApprovers().size() > 0) {
			List<ArtifactApproverDto> approvers = new ArrayList<ArtifactApproverDto>(step.getApprovers().size());
			for (ArtifactApproverDto approver : step.getApprovers()) {
				approver = (ArtifactApproverDto) approver.clone();
				approver.setStep(step);
				if (approver.getApproverUser() != null && !UserSelectorController.CURRENT_USER.equals(approver.getApproverUser())) {
					approver.setApproverUser(cache.getUser(approver.getApproverUser()));
				}
				approvers.add(approver);
			}
			step.setApprovers(approvers);
		}
	}

	@Override
	public List<ArtifactApprovalStepDto> findApprovalStepsByApprovalWorkflow(UserDto user, Integer artifactApprovalWorkflowId) {
		List<ArtifactApprovalStepDto> steps = Collections.emptyList();
		WorkflowCacheEntry definition = getApprovalWorkflow(artifactApprovalWorkflowId);
		// Returns the empty list for an unknown workflow, a workflow without steps, or a project
		// that cannot be resolved.
		if (definition != null && !definition.getSteps().isEmpty()) {
			EntityCache cache = EntityCache.getInstance(user);
			ProjectDto project = cache.getProject(definition.getProject());
			if (project != null) { // Don't show workflows that has disappeared forever.
				ArtifactApprovalWorkflowDto workflow = definition.clone();
				workflow.setProject(project);
				workflow.setCreatedBy(cache.getUser(definition.getCreatedBy()));

				// Every returned step clone points at the same per-call workflow clone, so all
				// steps of one result share one workflow object.
				steps = new ArrayList<ArtifactApprovalStepDto>(definition.getSteps().size());
				for (ArtifactApprovalStepDto step : definition.getSteps()) {
					step = (ArtifactApprovalStepDto) step.clone();
					step.setApprovalWorkflow(workflow);
					mapApprovers(step, cache);
					steps.add(step);
				}
			}
		}
		return steps;
	}

	@Override
	public ArtifactApprovalStepDto findApprovalStepById(UserDto user, Integer artifactApprovalStepId) {
		ArtifactApprovalStepDto result = null;

		if (artifactApprovalStepId != null) {
			WorkflowCacheEntry definition = null;

			SqlMapClientWrapper sqlMap = (SqlMapClientWrapper) getSqlMapInstance();
			CacheModel cacheModel = sqlMap.getCacheModel("ArtifactApproval.approval-workflow-cache");
			CacheKey cacheKey = getCacheKey("approvalStep", artifactApprovalStepId);

			// On a hit, the workflow comes from the step's back reference, which is the
			// WorkflowCacheEntry that cached it. On a miss, the whole workflow is loaded, which
			// also caches all of its steps for later calls.
			ArtifactApprovalStepDto step = (ArtifactApprovalStepDto) cacheModel.getObject(cacheKey);
			if (step == null) {
				// If the id lookup gives null, getApprovalWorkflow returns null and the result
				// stays null.
				Integer approvalWorkflowId = (Integer) findObject("findArtifactApprovalIdByStepId", artifactApprovalStepId);
				definition = getApprovalWorkflow(approvalWorkflowId);
				if (definition != null) {
					step = definition.getStep(artifactApprovalStepId);
				}
			} else {
				definition = (WorkflowCacheEntry) step.getApprovalWorkflow();
			}

			// Here definition is set whenever step is, either from the cached step's back
			// reference or from the workflow load.
			if (step != null) {
				EntityCache cache = EntityCache.getInstance(user);
				ProjectDto project = cache.getProject(definition.getProject());
				if (project != null) { // Don't show workflows that has disappeared forever.
					result = (ArtifactApprovalStepDto) step.clone();
					ArtifactApprovalWorkflowDto workflow = definition.clone();
					workflow.setProject(project);
					workflow.setCreatedBy(cache.getUser(definition.getCreatedBy()));
					result.setApprovalWorkflow(workflow);
					// The approvers are copied last, so they point at the returned step clone
					// rather than the cached step.
					mapApprovers(result, cache);
				}
			}
		}

		return result;
	}

	@Override
	public List<ArtifactApprovalHistoryEntryDto> findApprovalHistoryEntriesByArtifact(UserDto user, Integer artifactId) {
		// filterHistory resolves the entries in place and returns the same list.
		List<ArtifactApprovalHistoryEntryDto> result = filterHistory(user, findListById("findApprovalHistoryEntriesByArtifact", artifactId));
		return result;
	}

	@Override
	public List<ArtifactApprovalHistoryEntryDto> findApprovalHistoryEntriesByArtifactAndRevision(UserDto user, Integer artifactId, Integer revision) {
		// Without both an artifact id and a revision, the empty list is returned and no query
		// runs.
		List<ArtifactApprovalHistoryEntryDto> result = Collections.emptyList();
		if (artifactId != null && revision != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("artifactId", artifactId);
			params.put("revision", revision);

			result = filterHistory(user, findList("findApprovalHistoryEntriesByArtifactAndRevision", params));
		}
		return result;
	}

	@Override
	public List<ArtifactApprovalHistoryEntryDto> findApprovalStateByArtifact(UserDto user, ArtifactDto artifact) {
		// Returns null rather than an empty list when the artifact, its id, its additional info or
		// its approval workflow is missing.
		List<ArtifactApprovalHistoryEntryDto> result = null;
		if (artifact != null && artifact.getId() != null && artifact.getAdditionalInfo() != null && artifact.getAdditionalInfo().getApprovalWorkflow() != null) {
			result = filterHistory(user, findListById("findApprovalStateByArtifact", artifact.getId()));
		}
		return result;
	}

	@Override
	public List<ArtifactApprovalHistoryEntryDto> findApprovalHistoryEntriesOnlyLatest(UserDto user, Set<ArtifactApprovalStepDto> steps, boolean includeApproved, boolean includeRejected, Integer numEntities, boolean ascending) {
		List<ArtifactApprovalHistoryEntryDto> result = Collections.emptyList();
		if (steps != null && steps.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			// The step set is passed as an array, and a null numEntities is passed on as 0.
			params.put("steps", steps.toArray());
			params.put("includeApproved", includeApproved);
			params.put("includeRejected", includeRejected);
			// Only the two literals "ASC" and "DESC" can reach the ORDER parameter.
			params.put("ORDER", ascending ? "ASC" : "DESC");

			result = filterHistory(user, findList("findApprovalHistoryEntriesOnlyLatest", params, 0, numEntities == null ? 0 : numEntities.intValue()));
		}
		return result;
	}

	@Override
	public List<ArtifactApprovalHistoryEntryDto> findPendingApprovals(UserDto user, UserDto approver, Integer projectId, boolean ascending, Integer limit) {
		List<ArtifactApprovalHistoryEntryDto> result = Collections.emptyList();
		if (approver != null && approver.getId() != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("approverId", approver.getId());
			params.put("projectId", projectId);
			params.put("ORDER", ascending ? "ASC" : "DESC");
			result = filterHistory(user, findList("findPendingApprovals", params, 0, limit != null ? limit.intValue() : 0));

			// Example: entries for artifacts 10, 12 and 10 keep the first two and drop the third,
			// so the query order decides which entry survives. Deduplication runs after the limit
			// is applied, so fewer than limit entries may be returned.
			if (result != null && result.size() > 1) {
				//The query may return the same pending entry for an artifact several times.
				//Keep only the first entry per artifact id and remove the later ones.
				Set<Integer> artifactIds = new HashSet<Integer>(result.size());
				for (Iterator<ArtifactApprovalHistoryEntryDto> it = result.iterator(); it.hasNext();) {
					ArtifactApprovalHistoryEntryDto entry = (ArtifactApprovalHistoryEntryDto) it.next();
					if (!artifactIds.add(entry.getArtifact().getId())) {
						it.remove();
					}
				}
				artifactIds.clear();
			}
		}
		return result;
	}

	/**
	 * Filter out heavy references in the DTOs, resolving them from the cache or trimming them.
	 * 
	 * @param history
	 * @return
	 */
	protected List<ArtifactApprovalHistoryEntryDto> filterHistory(UserDto user, List<ArtifactApprovalHistoryEntryDto> history) {
		// Entries are changed in place and the same list is returned; a null or empty list is
		// returned as it is.
		if (history != null && history.size() > 0) {
			EntityCache cache = EntityCache.getInstance(user);
			//Resolve the references of the history entries.
			cache.resolve(history, true);

			// Per-call map from step id to filtered step. Null results are stored too, and
			// containsKey keeps an unresolvable step from being looked up again. For steps 3, 3
			// and 9, findApprovalStepById runs twice.
			Map<Integer, ArtifactApprovalStepDto> stepCache = new HashMap<Integer, ArtifactApprovalStepDto>();

			for (Iterator<ArtifactApprovalHistoryEntryDto> it = history.iterator(); it.hasNext();) {
				ArtifactApprovalHistoryEntryDto entry = it.next();
				Integer stepId = (entry.getStep() != null) ? entry.getStep().getId() : null;
				if (stepId != null) {
					ArtifactApprovalStepDto step = stepCache.get(stepId);
					if (step == null && !stepCache.containsKey(stepId)) {
						stepCache.put(stepId, (step = findApprovalStepById(user, stepId)));
					}
					//Reset with the one that is filtered.
					entry.setStep(step);
				}

				// The approver reference is replaced by the user held in EntityCache.
				entry.setApprover(cache.getUser(entry.getApprover()));
			}
		}
		return history;
	}

	@Override
	public List<ArtifactDto> findArtifactsByApprovalWorkflow(UserDto user, Integer artifactApprovalWorkflowId, boolean ascending) {
		// The single id is wrapped in a list, with no pending-revision filter and a null
		// hasApprovalHistory.
		return findArtifactsByApprovalWorkflows(user, Arrays.asList(artifactApprovalWorkflowId), false, null, ascending);
	}

	@Override
	public List<ArtifactDto> findArtifactsByApprovalWorkflows(UserDto user, List<Integer> artifactApprovalWorkflowIds, boolean onlyHasRevisionPendingApprovals, Boolean hasApprovalHistory, boolean ascending) {
		// A null or empty id list returns the empty list without querying.
		if (artifactApprovalWorkflowIds != null && !artifactApprovalWorkflowIds.isEmpty()) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("artifactApprovalWorkflowIds", artifactApprovalWorkflowIds);
			params.put("onlyHasRevisionPendingApprovals", new Boolean(onlyHasRevisionPendingApprovals));
			params.put("hasApprovalHistory", hasApprovalHistory);

			params.put("ORDER", ascending ? "ASC" : "DESC");
			List<Integer> artifactIds = findList("findArtifactsByApprovalWorkflows", params);
			// The query yields only artifact ids, and EntityCache supplies the artifact DTOs for
			// them.
			return EntityCache.getInstance(user).get(ArtifactDto.class, artifactIds);
		}
		return Collections.emptyList();
	}

	@Override
	public List<ArtifactDto> findArtifactsWithApprovalWorkflowByModifier(UserDto user, UserDto modifier, Integer projectId, boolean onlyHasRevisionPendingApprovals, Integer numEntities, boolean ascending) {
		Map<String, Object> params = new HashMap<String, Object>(8);
		params.put("modifier", modifier);
		params.put("projectId", projectId);
		params.put("onlyHasRevisionPendingApprovals", new Boolean(onlyHasRevisionPendingApprovals));

		params.put("ORDER", ascending ? "ASC" : "DESC");
		// A null numEntities becomes Integer.MAX_VALUE here, whereas the history finders pass 0.
		// The modifier DTO is passed whole instead of just its id.
		List<Integer> artifactIds = findList("findArtifactsWithApprovalWorkflowByModifier", params, 0, numEntities == null ? Integer.MAX_VALUE : numEntities.intValue());
		return EntityCache.getInstance(user).get(ArtifactDto.class, artifactIds);

	}
}
