/*
 * Stores approval workflows, their steps, step approvers and approval history through named
 * statements, and serves workflow and step reads from a cache of read-only definitions. Writes go
 * straight to the statements, except that creating or updating a step also replaces that step's
 * approver rows in the same transaction. Workflow and step reads go through getApprovalWorkflow,
 * which loads a workflow, its steps and its approvers once, groups the approvers by step and
 * caches a WorkflowCacheEntry. Callers get clones whose project and creator are resolved through
 * the user's EntityCache, and anything whose project cannot be resolved is left out. History reads
 * pass through filterHistory, which resolves artifacts, steps and approvers and drops entries
 * whose artifact cannot be resolved.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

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
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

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

import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Implementation of the <code>ArtifactApprovalDao</code>.
 * <p/>
 * The DAO stores approval workflows, their steps, approvers and approval history.
 */
public class ArtifactApprovalDaoImpl extends AbstractDao implements ArtifactApprovalDao {
    private static final Logger log = Logger.getLogger(ArtifactApprovalDaoImpl.class);

    /**
     * Sentinel approver meaning "the current user". setArtifactApprovers saves it as a row with
     * neither user nor role, getApprovalWorkflow turns such a row back into this object, and
     * mapApprovers leaves it unresolved. Matches are found with equals, not by identity.
     */
    private static final UserDto CURRENT_USER = new UserDto(Integer.valueOf(-1), null);

    /**
     * Created when the class loads and handed out by getInstance.
     */
    private static final ArtifactApprovalDaoImpl instance = new ArtifactApprovalDaoImpl();

    /**
     * Cache items for stored definitions.
     */
    public static class WorkflowCacheEntry extends ReadOnlyApprovalWorkflowDto {
        /**
         * Read-only list of steps.
         */
        private List<ArtifactApprovalStepDto> steps = Collections.emptyList();

        /**
         * Creates a new definition cache entry.
         */
        public WorkflowCacheEntry(ArtifactApprovalWorkflowDto workflow, List<ArtifactApprovalStepDto> steps) {
            // With null or empty steps the entry keeps the empty list, so getSteps never returns
            // null.
            super(workflow);
            if ((steps != null) && (steps.size() > 0)) {
                // A list iterator is used so that each step can be swapped in place for its
                // read-only wrapper through it.set.
                ListIterator<ArtifactApprovalStepDto> it = steps.listIterator();
                while (it.hasNext()) {
                    ArtifactApprovalStepDto step = it.next();
                    // Points every step back to this cache entry, so the steps refer to the cached
                    // workflow and not to the DTO that was loaded.
                    step.setApprovalWorkflow(this);
                    // Only the last step in list order is marked final, so the list must already
                    // be in step order; for three steps only the third gets true.
                    step.setFinalStep(!it.hasNext());
                    if ((step.getApprovers() != null) && (step.getApprovers().size() > 0)) {
                    	// A step with no approvers gets an empty list instead of null, so the loop
                    	// below and later readers never need a null check.
                    	step.setApprovers(Collections.unmodifiableList(step.getApprovers()));
                    }
                    else {
                    	step.setApprovers(Collections.<ArtifactApproverDto>emptyList());
                    }
                    // The approvers are pointed at the read-only wrapper rather than at the
                    // mutable step they were loaded with.
                    step = new ReadOnlyApprovalStepDto(step);
                    for (ArtifactApproverDto approver : step.getApprovers()) {
                    	approver.setStep(step);
                    }
                    // This replaces the element in the caller's list, so the list passed in is
                    // changed and must support set.
                    it.set(step);
                }

                this.steps = Collections.unmodifiableList(steps);
            }
        }

        public List<ArtifactApprovalStepDto> getSteps() {
            return this.steps;
        }

        /**
         * Finds a step with the specified Id in the settings.
         * 
         * @param id
         *        Id of the step.
         * @return Step or <code>null</code> if not found.
         */
        public ArtifactApprovalStepDto getStep(Integer id) {
            // Linear search over the cached steps; a null id or an entry with no steps gives null
            // at once.
            if ((id != null) && (this.steps.size() > 0)) {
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
     * Gets the global instance.
     * 
     * @return Singleton.
     */
    public static ArtifactApprovalDao getInstance() {
        return ArtifactApprovalDaoImpl.instance;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao#createArtifactApprovalWorfklow(com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto)
     */
    @Override
    public void createArtifactApprovalWorfklow(ArtifactApprovalWorkflowDto artifactApprovalWorkflow) {
        super.create("createArtifactApprovalWorkflow", artifactApprovalWorkflow);
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao#updateArtifactApprovalWorkflow(com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto)
     */
    @Override
    public void updateArtifactApprovalWorkflow(ArtifactApprovalWorkflowDto artifactApprovalWorkflow) {
        super.update("updateArtifactApprovalWorkflow", artifactApprovalWorkflow);
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao#deleteArtifactApprovalWorkflow(java.lang.Integer)
     */
    @Override
    public void deleteArtifactApprovalWorkflow(Integer artifactApprovalWorkflowId) {
        super.delete("deleteArtifactApprovalWorkflow", artifactApprovalWorkflowId);
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao#createArtifactApprovalStep(com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto)
     */
    @Override
    public void createArtifactApprovalStep(final ArtifactApprovalStepDto artifactApprovalStep) {
        // Ordinal assignment, the step insert and the approver rewrite run in one transaction, so
        // a failure in any of them rolls back all three.
        doInTransaction(new TransactionCallback() {
                @Override
				public Object doInTransaction(TransactionStatus transactionStatus) throws Exception {
                    // A null ordinal is filled from findNextOrdinal for the step's workflow, so
                    // the step must already carry a workflow with an id.
                    if (artifactApprovalStep.getOrdinal() == null) {
                        artifactApprovalStep.setOrdinal(findNextOrdinal(artifactApprovalStep.getApprovalWorkflow().getId()));
                    }

                    // saveArtifactApprovers reads the step's id, so the insert has to come before
                    // it.
                    create("createArtifactApprovalStep", artifactApprovalStep);
                    saveArtifactApprovers(artifactApprovalStep);
                    return null;
                }
            });
    }

    /**
     * Finds next available ordinal index.
     */
    protected Integer findNextOrdinal(Integer approval_workflow_id) {
        // Returns whatever the findNextOrdinal statement yields for the workflow, without any
        // checks.
        Integer nextOrdinal = (Integer)findObject("findNextOrdinal",
                                                  approval_workflow_id);

        return nextOrdinal;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao#updateArtifactApprovalStep(com.oblavel.codebeamer.persistence.dto.ArtifactApprovalStepDto)
     */
    @Override
    public void updateArtifactApprovalStep(final ArtifactApprovalStepDto artifactApprovalStep) {
        doInTransaction(new TransactionCallback() {
                @Override
				public Object doInTransaction(TransactionStatus transactionStatus) {
                    // The approver rows are rewritten after the step row, in the same transaction,
                    // so both change together or not at all.
                    update("updateArtifactApprovalStep", artifactApprovalStep);
                    saveArtifactApprovers(artifactApprovalStep);
                    return null;
                }
            });
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao#deleteArtifactApprovalStep(java.lang.Integer)
     */
    @Override
    public void deleteArtifactApprovalStep(Integer artifactApprovalStepId) {
        super.delete("deleteArtifactApprovalStep", artifactApprovalStepId);
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao#createApprovalHistoryEntry(com.oblavel.codebeamer.persistence.dto.ArtifactApprovalHistoryEntryDto)
     */
    @Override
    public void createApprovalHistoryEntry(ArtifactApprovalHistoryEntryDto artifactApprovalHistoryEntry) {
        super.create("createArtifactApprovalHistoryEntry",
                     artifactApprovalHistoryEntry);
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao#deleteHistoryEntries(com.oblavel.codebeamer.persistence.dto.ArtifactDto, com.oblavel.codebeamer.persistence.dto.ArtifactApprovalWorkflowDto)
     */
    @Override
    public void deleteHistoryEntries(ArtifactDto artifact, ArtifactApprovalWorkflowDto approvalWorkflow) {
        // The statement receives both DTOs under the keys artifact and approvalWorkflow.
        Map<String, Object> params = new HashMap<String, Object>(4);

        params.put("artifact", artifact);
        params.put("approvalWorkflow", approvalWorkflow);

        super.delete("deleteArtifactApprovalHistoryEntries", params);
    }

    /**
     * Saves list of <code>Approver</code> items.
     */
    private void saveArtifactApprovers(ArtifactApprovalStepDto artifactApprovalStep) {
        // Passes only the step id and its approver list; the rest of the step is not used.
        setArtifactApprovers(artifactApprovalStep.getId(),
                             artifactApprovalStep.getApprovers());
    }

    /**
     * Sets the list of approver users and roles for the Artifact approval step.
     * 
     * @param artfactApprovalStepId The step Id.
     * @param artifactApprovers Approver users and group-roles.
     */
    private void setArtifactApprovers(final Integer artfactApprovalStepId,
                                      final List<ArtifactApproverDto> artifactApprovers) {
        // Saving is a full replacement: every approver row of the step is deleted, then the given
        // list is inserted. A null or empty list leaves the step with no approvers.
        doInTransaction(new TransactionCallback() {
                @Override
				public Object doInTransaction(TransactionStatus transactionStatus) {
                    if (log.isDebugEnabled()) {
                        log.debug("Saving approvers for " + artfactApprovalStepId + " as:" + artifactApprovers);
                    }

                    delete("deleteApproversByApprovalStepId", artfactApprovalStepId);
                    
                    if (artifactApprovers!=null && artifactApprovers.size()>0) {
                    	// A bare step holding only the id is shared by all the new approver
                    	// objects, so the caller's DTOs are not changed.
                    	ArtifactApprovalStepDto step = new ArtifactApprovalStepDto();
                    	List<ArtifactApproverDto> approvers = new ArrayList<ArtifactApproverDto>(artifactApprovers.size());
                    	step.setId(artfactApprovalStepId);
                    	for (ArtifactApproverDto approver : artifactApprovers) {
                    		// The current-user sentinel is stored with no user and no role;
                    		// getApprovalWorkflow maps such a row back to the sentinel when it
                    		// loads.
                    		if (approver.getApproverUser()!=null && CURRENT_USER.equals(approver.getApproverUser())) {
                    			approver = new ArtifactApproverDto(step, null, null);
                    		} else {
                    			// Other approvers are copied with only their user and role,
                    			// attached to the bare step.
                    			approver = new ArtifactApproverDto(step, approver.getApproverUser(), approver.getApproverRole());
                    		}
                    		approvers.add(approver);
                    	}

                        // Inserts all the copies in a single batch call.
                        batch(1, "createArtifactApprover", approvers);
                    }

                    return null;
                }
            });
    }

    /**
     * Gets the cached definition of an approval workflow with the specified Id.
     * <p/>
     * All the returned definitions are read/only.
     * 
     * @param id The definition Id to get the value for.
     * @return The cached definition or <code>null</code> if not found.
     */
    protected WorkflowCacheEntry getApprovalWorkflow(Integer id) {
        // A null id gives null without touching the cache.
        WorkflowCacheEntry result = null;
        if (id != null) {
            Cache cache = getCache();
            CacheKey cacheKey = getCacheKey("approvalWorkflow", id);

            // A cache hit returns the shared entry as it is; only a miss queries the database.
            if ((result = (WorkflowCacheEntry)cache.getObject(cacheKey)) == null) {
                ArtifactApprovalWorkflowDto workflow = (ArtifactApprovalWorkflowDto)findDtoById("findArtifactApprovalById", id);
                // An unknown id is not cached, so each later call for it queries again.
                if (workflow != null) {
                	List<ArtifactApprovalStepDto> steps = findListById("findArtifactApprovalStepsByApproval", id);
                	if (steps!=null && steps.size()>0) {
                		// Approvers of every step are fetched in one query by workflow id and then
                		// grouped by the id of their step.
                		List<ArtifactApproverDto> approvers = findListById("findArtifactApproversByApproval", id);
                		if (approvers!=null && approvers.size()>0) {
                			Map<Integer, List<ArtifactApproverDto>> approversPerStep = new HashMap<Integer, List<ArtifactApproverDto>>(steps.size());
                			for (ArtifactApproverDto approver : approvers) {
                				Integer stepId = approver.getStep().getId();
                				List<ArtifactApproverDto> stepApprovers = approversPerStep.get(stepId);
                				if (stepApprovers==null) {
                					approversPerStep.put(stepId, (stepApprovers = new ArrayList<ArtifactApproverDto>()));
                				}
                				
                				// A row with neither user nor role is the stored form of the
                				// current-user approver, so it is restored as the sentinel.
                				if (approver.getApproverUser()==null && approver.getApproverRole()==null) {
                					approver.setApproverUser(CURRENT_USER);
                				}
                				
                				stepApprovers.add(approver);
                			}
                			
                			for (ArtifactApprovalStepDto step : steps) {
                				// Steps with no approver rows get null from the map; the
                				// WorkflowCacheEntry constructor then gives them an empty list.
                				step.setApprovers(approversPerStep.get(step.getId()));
                			}
                			
                			approversPerStep.clear();
                		}
                	}
                	// The constructor wraps the steps as read-only and links them back to the
                	// entry before it is cached and returned.
                	cache.putObject(cacheKey, (result = new WorkflowCacheEntry(workflow, steps)));
                }
            }
        }

        return result;
    }

    /**
     * Finds approval definition by Id.
     * 
     * @param id Definition Id.
     * @return Read/only details of the definition.
     */
	@Override
	public ArtifactApprovalWorkflowDto findApprovalWorkflowById(Integer id) {
    	// Delegates with a null user, which is passed on to EntityCache.getInstance.
    	return findApprovalWorkflowById(null, id);
    }

    /**
     * Finds approval definition by Id.
     * <p/>
     * All the returned items are read-only.
     * 
     * @param user The logged in user.
     * @param id Definition Id.
     * @return Details of the definition.
     */
	@Override
	public ArtifactApprovalWorkflowDto findApprovalWorkflowById(UserDto user, Integer id) {
        ArtifactApprovalWorkflowDto result = null;

        WorkflowCacheEntry definition = getApprovalWorkflow(id);
        if (definition != null) {
            EntityCache cache = EntityCache.getInstance(user);
            ProjectDto project = cache.getProject(definition.getProject());
            // If the user's cache cannot resolve the project, the workflow is reported as not
            // found.
            if (project != null) {
                // The cached entry is cloned so that the project and creator set below do not
                // reach the shared cache.
                result = definition.clone();
                result.setProject(project);
                result.setCreatedBy(cache.getUser(definition.getCreatedBy()));
            }
        }

        return result;
    }

    /**
     * Finds all approval settings of a project.
     * 
     * @param user The logged in user.
     * @param projectId Id of the project.
     * @return The settings.
     */
	@Override
	public List<ArtifactApprovalWorkflowDto> findAllApprovalWorkflows(UserDto user, Integer projectId) {
        // Reads straight from the database, not from the definition cache.
        List<ArtifactApprovalWorkflowDto> workflows = findListById("findArtifactApprovals",
                                                             projectId);
        if ((workflows != null) && (workflows.size() > 0)) {
            EntityCache cache = EntityCache.getInstance(user);
            // Loads the projects of all returned workflows in one call before they are looked up
            // one by one below.
            cache.load(EntityCache.PROJECT_TYPE,
                       new NodeHierarchy.ProjectIdCollector(workflows));

            for (Iterator<ArtifactApprovalWorkflowDto> it = workflows.iterator(); it.hasNext();) {
                ArtifactApprovalWorkflowDto wf = it.next();
                ProjectDto project = cache.getProject(wf.getProject());

                if (project != null) {
                    wf.setProject(project);
                    wf.setCreatedBy(cache.getUser(wf.getCreatedBy()));
                } else {
                    // Workflows whose project cannot be resolved are removed, so the list can be
                    // shorter than the query result.
                    it.remove();
                }
            }
        }

        return workflows;
    }

    /**
     * Maps user references of an approval step.
     * 
     * @param step Step.
     * @param cache Cache to use.
     */
    protected void mapApprovers(ArtifactApprovalStepDto step, EntityCache cache) {
    	// Null or empty approver lists are left as they are.
    	if (step.getApprovers()!=null && step.getApprovers().size()>0) {
    		List<ArtifactApproverDto> approvers = new ArrayList<ArtifactApproverDto>(step.getApprovers().size());
    		for (ArtifactApproverDto approver : step.getApprovers()) {
    			// Each approver is cloned and pointed at the given step, so the read-only cached
    			// approvers stay unchanged.
    			approver = (ArtifactApproverDto) approver.clone();
    			approver.setStep(step);
    			// The sentinel is kept as it is so that callers can still see the current-user
    			// marker.
    			if (approver.getApproverUser() != null && !CURRENT_USER.equals(approver.getApproverUser())) {
    				approver.setApproverUser(cache.getUser(approver.getApproverUser()));
    			}
    			
    			approvers.add(approver);
    		}
    		step.setApprovers(approvers);
    	}
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao#findApprovalStepsByApprovalWorkflow(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Integer)
     */
    @Override
	public List<ArtifactApprovalStepDto> findApprovalStepsByApprovalWorkflow(UserDto user, Integer artifactApprovalWorkflowId) {
        // Stays empty if the workflow is unknown, has no steps, or its project cannot be resolved.
        List<ArtifactApprovalStepDto> steps = Collections.emptyList();

        WorkflowCacheEntry definition = getApprovalWorkflow(artifactApprovalWorkflowId);
        
        if ((definition != null) && (!definition.getSteps().isEmpty())) {
            EntityCache cache = EntityCache.getInstance(user);
            ProjectDto project = cache.getProject(definition.getProject());
            if (project != null) {
                // One resolved workflow clone is shared by all the step clones returned.
                ArtifactApprovalWorkflowDto workflow = definition.clone();

                workflow.setProject(project);
                workflow.setCreatedBy(cache.getUser(definition.getCreatedBy()));

                steps = new ArrayList<ArtifactApprovalStepDto>(definition.getSteps().size());
                for (ArtifactApprovalStepDto step : definition.getSteps()) {
                    // Each cached step is cloned before the workflow and approvers are replaced,
                    // which leaves the cache entry unchanged.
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
            // Find related definition Id.
            WorkflowCacheEntry definition = getApprovalWorkflow((Integer)findObject("findArtifactApprovalIdByStepId",
                                                                artifactApprovalStepId));
            // The step is taken from the cached definition of its workflow; if either is missing
            // the result stays null.
            ArtifactApprovalStepDto step = (definition != null)
                ? definition.getStep(artifactApprovalStepId) : null;
            if (step != null) {
                EntityCache cache = EntityCache.getInstance(user);
                ProjectDto project = cache.getProject(definition.getProject());
                if (project != null) {
                    // Builds a separate workflow clone for this step, then clones its approvers
                    // through mapApprovers.
                    result = (ArtifactApprovalStepDto) step.clone();

                    ArtifactApprovalWorkflowDto workflow = definition.clone();
                    workflow.setProject(project);
                    workflow.setCreatedBy(cache.getUser(definition.getCreatedBy()));

                    result.setApprovalWorkflow(workflow);
                    
                    mapApprovers(result, cache);
                }
            }
        }

        return result;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao#findApprovalHistoryEntriesByArtifact(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Integer)
     */
	@Override
	public List<ArtifactApprovalHistoryEntryDto> findApprovalHistoryEntriesByArtifact(UserDto user, Integer artifactId) {
        List<ArtifactApprovalHistoryEntryDto> result = findListById("findApprovalHistoryEntriesByArtifact",
                                                                    artifactId);

        result = filterHistory(user, result);

        return result;
    }

	@Override
	public List<ArtifactApprovalHistoryEntryDto> findApprovalHistoryEntriesByArtifactAndRevision(UserDto user, Integer artifactId, Integer revision) {
        // With a null artifact id or revision, returns an empty list without running a query.
        List<ArtifactApprovalHistoryEntryDto> result = Collections.emptyList();

        if ((artifactId != null) && (revision != null)) {
            Map<String, Object> params = new HashMap<String, Object>(4);

            params.put("artifactId", artifactId);
            params.put("revision", revision);

            result = findList("findApprovalHistoryEntriesByArtifactAndRevision",
                              params);

            result = filterHistory(user, result);
        }
        return result;
    }

    /**
     * Gets the approval state of an artifact.
     * 
     * @param user The logged in user.
     * @param artifact The artifact.
     * @return History of fine-grained approvals or <code>null</code> is no
     *         workflow is associated to it.
     */
	@Override
	public List<ArtifactApprovalHistoryEntryDto> findApprovalStateByArtifact(UserDto user, ArtifactDto artifact) {
        List<ArtifactApprovalHistoryEntryDto> result = null;

        // Returns null, not an empty list, when the artifact, its id, its additional info or its
        // approval workflow is missing.
        if ((artifact != null) && (artifact.getId() != null) && (artifact.getAdditionalInfo() != null) &&
            (artifact.getAdditionalInfo().getApprovalWorkflow() != null)) {
            result = findListById("findApprovalStateByArtifact",
                                  artifact.getId());
            result = filterHistory(user, result);
        }

        return result;
    }

    /**
     * Finds all entries that require action by a particular approver.
     * 
     * @param user The logged in user.
     * @param approver The approver.
     * @param projectId Project to find the items in.
     * @param ascending Sort order.
     * @param limit Maximum number of items to return ot <code>null</code> to
     *        return all.
     * @return List of artifacts which require action by <code>approver</code>.
     */
	@Override
	public List<ArtifactApprovalHistoryEntryDto> findPendingApprovals(UserDto user, UserDto approver, Integer projectId, boolean ascending, Integer limit) {
        // With no approver id, returns an empty list without running a query.
        List<ArtifactApprovalHistoryEntryDto> result = Collections.emptyList();

        if ((approver != null) && (approver.getId() != null)) {
            Map<String, Object> params = new HashMap<String, Object>(4);

            params.put("approverId", approver.getId());
            params.put("projectId", projectId);
            params.put("ORDER", ascending ? "ASC" : "DESC");

            // A null limit is passed as 0. The limit applies in the query, before filtering and
            // the duplicate pass, so fewer entries than the limit can come back.
            result = findList("findPendingApprovals", params, 0,
                              (limit != null) ? limit : 0);
            // Filtering runs before the duplicate check, so entries dropped for unresolved
            // artifacts do not hide later entries for other artifacts.
            result = filterHistory(user, result);

            // filter duplicates of the artifact
            if (result != null && result.size() > 1) {
                Set<Integer> artifactIds = new HashSet<Integer>(result.size());
                for (Iterator<ArtifactApprovalHistoryEntryDto> it = result.iterator(); it.hasNext();) {
                    ArtifactApprovalHistoryEntryDto entry = it.next();
                    // Keeps only the first entry for each artifact in query order; for entries of
                    // artifacts 5, 7, 5 the result holds the entries for 5 and 7.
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
     * Resolves persistent references of the approval history.
     * 
     * @param user The logged in user.
     * @param history List of references <code>ArtifactApprovalHistoryEntry</code> objects.
     * @return The resolved list.
     */
    protected List<ArtifactApprovalHistoryEntryDto> filterHistory(UserDto user, List<ArtifactApprovalHistoryEntryDto> history) {
        // A null or empty list is returned unchanged. Otherwise the list is changed in place, so
        // it must support remove.
        if ((history != null) && (history.size() > 0)) {
            EntityCache cache = EntityCache.getInstance(user);

            // Resolve the artifacts with the user's cache first; entries of artifacts not found are dropped.
            // (The entries are not references themselves: resolve(history, true) failed with a ClassCastException.)
            EntityCache shared = cache;
            // First pass: replaces each artifact reference with the resolved artifact, removing
            // entries whose artifact the cache cannot find.
            for (Iterator<ArtifactApprovalHistoryEntryDto> it = history.iterator(); it.hasNext();) {
                ArtifactApprovalHistoryEntryDto entry = it.next();
                ArtifactDto artifact = shared.getArtifact(entry.getArtifact());
                if (artifact != null) {
                    entry.setArtifact(artifact);
                } else {
                    it.remove();
                }
            }

            // Cache of steps.
            Map<Integer, ArtifactApprovalStepDto> stepCache = new HashMap<Integer, ArtifactApprovalStepDto>();

            for (Iterator<ArtifactApprovalHistoryEntryDto> it = history.iterator(); it.hasNext();) {
                ArtifactApprovalHistoryEntryDto entry = it.next();

                // Load step and approval definition.
                Integer stepId  = (entry.getStep() != null) ? entry.getStep()
                                                                   .getId() : null;
                if (stepId != null) {
                    ArtifactApprovalStepDto step = stepCache.get(stepId);
                    // containsKey tells a step already looked up and found missing (stored as
                    // null) from one not yet looked up, so each step id is queried at most once
                    // per call.
                    if ((step == null) && !stepCache.containsKey(stepId)) {
                        stepCache.put(stepId,
                                      (step = findApprovalStepById(user, stepId)));
                    }
                    // The entry's step becomes null when findApprovalStepById finds no step or
                    // cannot resolve its project.
                    entry.setStep(step);
                }

                // Load approver.
                entry.setApprover(cache.getUser(entry.getApprover()));
            }
        }

        // The same list that was passed in, after its entries have been changed or removed.
        return history;
    }

    /**
     * Gets all the artifacts which had requested for approval.
     * 
     * @param user The logged in user.
     * @param artifactApprovalWorkflowId Approval definition Id.
     * @param ascending Sort order on results.
     * @return List of artifacts which had requested for approval.
     */
	@Override
	public List<ArtifactDto> findArtifactsByApprovalWorkflow(UserDto user, Integer artifactApprovalWorkflowId, boolean ascending) {
        // Wraps the single id in a list and passes false for onlyHasRevisionPendingApprovals and
        // null for hasApprovalHistory.
        return findArtifactsByApprovalWorkflows(user,
                                   Arrays.asList(new Integer[] { artifactApprovalWorkflowId }),
                                   false, null, ascending);
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao#findArtifactsByApprovalWorkflows(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.List, boolean, java.lang.Boolean, boolean)
     */
	@Override
	public List<ArtifactDto> findArtifactsByApprovalWorkflows(UserDto user, List<Integer> artifactApprovalWorkflowIds,
            boolean onlyHasRevisionPendingApprovals, Boolean hasApprovalHistory, boolean ascending) {
        // A null or empty id list gives an empty list without running a query.
        if ((artifactApprovalWorkflowIds != null) && !artifactApprovalWorkflowIds.isEmpty()) {
            Map<String, Object> params = new HashMap<String, Object>(8);
        
            params.put("artifactApprovalWorkflowIds", artifactApprovalWorkflowIds);
            params.put("onlyHasRevisionPendingApprovals", new Boolean(onlyHasRevisionPendingApprovals));
            params.put("hasApprovalHistory", hasApprovalHistory);
            params.put("ORDER", ascending ? "ASC" : "DESC");
            
            // The query returns only artifact ids; the user's EntityCache turns them into
            // artifacts.
            List<Integer> artifactIds = findList("findArtifactsByApprovalWorkflows", params);
            return EntityCache.getInstance(user).get(ArtifactDto.class, artifactIds);
        }
        
        return Collections.emptyList();
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.ArtifactApprovalDao#findArtifactsWithApprovalWorkflowByModifier(com.oblavel.codebeamer.persistence.dto.UserDto, com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Integer, boolean, java.lang.Integer, boolean)
     */
	@Override
	public List<ArtifactDto> findArtifactsWithApprovalWorkflowByModifier(UserDto user, UserDto modifier, Integer projectId,
            boolean onlyHasRevisionPendingApprovals, Integer numEntities, boolean ascending) {
        Map<String, Object> params = new HashMap<String, Object>(8);
        params.put("modifier", modifier);
        params.put("projectId", projectId);
        params.put("onlyHasRevisionPendingApprovals", new Boolean(onlyHasRevisionPendingApprovals));
        params.put("ORDER", ascending ? "ASC" : "DESC");

        // A null numEntities becomes Integer.MAX_VALUE as the maximum row count.
        List<Integer> artifactIds = findList("findArtifactsWithApprovalWorkflowByModifier", params, 0, (numEntities == null) ? Integer.MAX_VALUE : numEntities.intValue());

        return EntityCache.getInstance(user).get(ArtifactDto.class, artifactIds);
    }
}
