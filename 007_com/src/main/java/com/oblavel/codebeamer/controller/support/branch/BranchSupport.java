package com.oblavel.codebeamer.controller.support.branch;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.RemoteSynchronizationController;
import com.oblavel.codebeamer.controller.branching.MergeItemInfo;
import com.oblavel.codebeamer.controller.doors.DoorsImportController;
import com.oblavel.codebeamer.controller.jira.JiraImportController;
import com.oblavel.codebeamer.controller.support.TrackerHomePageSupport;
import com.oblavel.codebeamer.manager.AbstractEntityManagerImpl;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerItemCopyOpts;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.testmanagement.TestSet;
import com.oblavel.codebeamer.manager.testmanagement.TestStepReferenceMap;
import com.oblavel.codebeamer.manager.testmanagement.TestStepReferenceResolver;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.manager.util.IncompatibleTargetTrackerException;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.BranchDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPermission;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;

/**
 * Service behind the branching features; it relies on the base class for doInTransaction,
 * findList, getInClause and the licenseCode used by hasBranchingLicense.
 */
public class BranchSupport extends AbstractEntityManagerImpl {

    private static final Logger logger = Logger.getLogger(BranchSupport.class);

    /** Constant that hold the list of the non-branchable tracker types */
    public static final List<TrackerTypeDto> NON_BRANCHABLE_TYPES = Arrays.asList(TrackerTypeDto.TESTRUN, TrackerTypeDto.RELEASE, TrackerTypeDto.TEAM, TrackerTypeDto.PLATFORM, TrackerTypeDto.TESTCONF, TrackerTypeDto.WORKLOG, TrackerTypeDto.ISSUE, TrackerTypeDto.CONTACT, TrackerTypeDto.BUG);

    /**
     * Eagerly created instance handed out by getInstance; it is built with new, not fetched from
     * the application context.
     */
    private static final BranchSupport instance = new BranchSupport();

    /**
     * Shared Jackson mapper that turns the nested merge-information maps into JSON strings;
     * Jackson writes the Integer map keys as JSON object field names.
     */
    private static final ObjectMapper jsonMapper = new ObjectMapper();

    /**
     * Request attribute key that the two copy helpers set to true before copying; isBranchCopy
     * reads it, and nothing here ever clears it, so it stays set for the rest of the request.
     */
    private static final String BRANCH_COPY_REQUEST_ATTR = "BRANCH_COPY_REQUEST_ATTR";

    /**
     * Field ids that merge skips when copying updated values into the target item, and that
     * reference rewriting skips when scanning an item's fields.
     */
    private static final List<Integer> ignoreFields = Collections.unmodifiableList(Arrays.asList(0, 73, 1, 76, 82, 34, 35, 79));

    /**
     * The three field ids that createBranch adds as hidden reference fields through
     * generateReferenceField; setBranchPermissions leaves fields with these ids as they are.
     */
    private static final Set<Integer> branchSystemFields = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(34, 35, 36)));

    @Autowired
    TrackerItemManager trackerItemManager;

    @Autowired
    TrackerManager trackerManager;

    @Autowired
    TrackerItemDao trackerItemDao;

    @Autowired
    ArtifactManager artifactManager;

    @Autowired
    BranchDaoImpl branchDao;

    @Autowired
    DoorsImportController doorsImportController;

    @Autowired
    JiraImportController jiraImportController;

    @Autowired
    ProjectManager projectManager;

    @Autowired
    WorkflowTransitionDao workflowTransitionDao;

    @Autowired
    private TrackerHomePageSupport trackerHomerPageSupport;

    @Autowired
    private AssociationDao associationDao;

    @Autowired
    private TrackerLayoutDao trackerLayoutDao;

    @Autowired
    private ApplicationContext applicationContext;

    public static BranchSupport getInstance() {
        return instance;
    }

    /**
     * Fails with AccessRightsException unless hasBranchViewRight passes for the tracker's project;
     * the revision is handed unchanged to the DAO lookup.
     */
    public List<BranchDto> getBranches(UserDto user, TrackerDto tracker, Integer revision) throws AccessRightsException {
        boolean hasBranchRight = hasBranchViewRight(user, tracker);
        if (!hasBranchRight) {
            throw new AccessRightsException();
        }
        return branchDao.findByTracker(user, tracker.getId(), revision);
    }

    /**
     * Both the branch_merge and the issue_add tracker permission are needed; missing either one
     * gives false.
     */
    public boolean hasBranchMergeRight(UserDto user, TrackerDto tracker) {
        return EntityCache.getInstance(user).hasPermission(tracker, TrackerPermission.branch_merge) && EntityCache.getInstance(user).hasPermission(tracker, TrackerPermission.issue_add);
    }

    /**
     * View right is decided per project, so every tracker of one project gives the same answer.
     */
    public boolean hasBranchViewRight(UserDto user, TrackerDto tracker) {
        return hasBranchViewRight(user, tracker.getProject());
    }

    public boolean hasBranchViewRight(UserDto user, ProjectDto project) {
        boolean result = true; // By default user has right if the license is ok!
        // False when the user lacks the project's branch_view permission or when the branching
        // license is off.
        if (!EntityCache.getInstance(user).hasPermission(project, ProjectPermission.branch_view) || !hasBranchingLicense()) {
            result = false;
        }
        return result;
    }

    /**
     * Builds a forest of BranchNode objects. A branch becomes a child only if its parent branch
     * was met earlier in the id-sorted list; otherwise it becomes a root at level 1. Example:
     * branches 5 (no parent), 7 (parent 5) and 9 (parent 7) give 5 at level 1, 7 at level 2 under
     * 5 and 9 at level 3 under 7. A branch 4 whose parent is 9 is processed before 9, so it ends
     * up as a root.
     */
    public List<BranchNode> getBranchHierarchy(UserDto user, TrackerDto tracker, Integer revision) throws AccessRightsException {

        List<BranchDto> branches = getBranches(user, tracker, revision);
        // No branches, or a null list from the DAO, gives an immutable empty list.
        if (CollectionUtils.isEmpty(branches)) {
            return Collections.emptyList();
        }
        // Sorts in place by id in ascending order. A null entry sorts after every non-null entry,
        // and the same reference compares as equal.
        Collections.sort(branches, new Comparator<BranchDto>() {

            @Override
            public int compare(BranchDto left, BranchDto right) {
                int result = -1;
                if (left == right) {
                    result = 0;
                } else if (left != null) {
                    result = (right != null) ? IdentifiableDto.compareInteger(left.getId(), right.getId()) : -1;
                } else if (right != null) {
                    result = 1;
                }
                return result;
            }
        });

        List<BranchNode> result = new ArrayList<BranchNode>();
        Map<Integer, BranchNode> dtoToNode = new HashMap<Integer, BranchNode>();

        for (BranchDto branch : branches) {
            Integer parentBranch = branch.getParentBranch();
            int level = 1;
            // A parent id that is not in the map, for example a parent outside this tracker's list
            // or one with a higher id, falls back to level 1.
            if (parentBranch != null && dtoToNode.get(parentBranch) != null) {
                level = dtoToNode.get(parentBranch).getLevel() + 1;
            }
            BranchNode node = new BranchNode(branch, level);
            if (parentBranch != null && dtoToNode.get(parentBranch) != null) {
                BranchNode parentNode = dtoToNode.get(parentBranch);
                parentNode.addChild(node);
            } else {
                result.add(node);
            }
            // The node is registered only after it is attached, so a branch can never be its own
            // parent node.
            dtoToNode.put(branch.getId(), node);
        }
        return result;
    }

    /**
     * Create a new branch based on the parameter branch by copying issues from source tracker.
     *
     * @param user     The branch creator user.
     * @param branchParam    The body for the new branch.
     * @param source         The source tracker of branch.
     */
    public BranchDto createBranch(
            final HttpServletRequest request, final UserDto user,
            final BranchDto branchParam, final TrackerDto source, final CreateBranchParameters parameters)
            throws IncompatibleTargetTrackerException, TimeoutException, ChangeVetoedException, AccessRightsException, ParseException {

        // While the branch is being built, tracker lookups in the user's EntityCache run with the
        // IgnoreDeletedFlag option, because the branch sits in its removed state between the
        // phases. setOptions returns the previous options, and the finally block puts them back.
        EntityCache userPermissionCache = EntityCache.getInstance(user);
        EnumSet<EntityCache.Option> userPermissionCacheOptions = userPermissionCache.setOptions(EntityCache.TRACKER_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
        EntityCache noPermissionCache = EntityCache.getInstance(user);
        EnumSet<EntityCache.Option> noPermissionCacheOption = noPermissionCache.setOptions(EntityCache.TRACKER_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);

        try {
            // Filled by createBranchNoReferenceUpdate with branch item to original item, and read
            // later to redirect references and associations.
            Map<TrackerItemDto, TrackerItemDto> originalItemsByBranchItem = new HashMap<TrackerItemDto, TrackerItemDto>();
            // Runs outside the transaction below; the branch exists at this point but has been
            // removed, and its items are already copied.
            createBranchNoReferenceUpdate(request, user, branchParam, source, parameters, originalItemsByBranchItem);
            // A null parameters object is treated as an empty CreateBranchParameters, so every
            // flag below is false when no reference model is given.
            final CreateBranchParameters defaultIfEmptyParameters = (parameters == null ? new CreateBranchParameters() : parameters);

            final boolean copyOutgoingAssociations = defaultIfEmptyParameters.getBranchReferenceModel() != null && defaultIfEmptyParameters.getBranchReferenceModel().isCopyOutgoingAssociations();
            final boolean replaceAssociations = defaultIfEmptyParameters.getBranchReferenceModel() != null && defaultIfEmptyParameters.getBranchReferenceModel().isReplaceAssociations();
            final boolean copyIncomingAssociations = defaultIfEmptyParameters.getBranchReferenceModel() != null && defaultIfEmptyParameters.getBranchReferenceModel().isCopyIncomingAssociations();

            doInTransaction(new TransactionCallback<Void>() {

                @Override
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    // Undoes the remove done in the protected createBranch and mirrors it on the
                    // DTO: deleted level back to 0 and the version raised by one.
                    artifactManager.restore(user, Collections.singletonList(branchParam.getId()), request, false);
                    branchParam.setDeletedLevel(0);
                    branchParam.setVersion(branchParam.getVersion() + 1);

                    // Reference filters and values are rewritten before associations are touched,
                    // and all of it happens in the same transaction as the restore.
                    updateIncomingAndOutgoingReferences(user, branchParam, defaultIfEmptyParameters, originalItemsByBranchItem, request);

                    // When outgoing associations are not to be copied, those already on the branch
                    // items are deleted, except test-step ones; otherwise they are re-pointed to
                    // the branch items.
                    updateOutgoingAssociations(user, branchParam, originalItemsByBranchItem, request, transaction, !copyOutgoingAssociations);
                    // Incoming associations are handled only on this single-branch path;
                    // createBranches does not call copyIncomingAssociations.
                    if (copyIncomingAssociations) {
                        copyIncomingAssociations(user, branchParam, originalItemsByBranchItem, request, transaction, replaceAssociations);
                    }
                    // Permissions come last so they act on the restored branch and its final
                    // layout.
                    setBranchPermissions(user, branchParam, defaultIfEmptyParameters);
                    return null;
                }
            });
        } finally {
            noPermissionCache.setOptions(EntityCache.TRACKER_TYPE, noPermissionCacheOption);
            userPermissionCache.setOptions(EntityCache.TRACKER_TYPE, userPermissionCacheOptions);
        }
        return branchParam;
    }

    /**
     * Creates several branches as one group in three steps: create and copy each branch, turn the
     * branch-object reference maps into id maps, then restore all branches and update references
     * in one transaction. A failure in the first loop leaves the branches created so far in their
     * removed state.
     */
    public void createBranches(final HttpServletRequest request, final UserDto user, final List<CreateBranchParameterDto> branchCreateParams) throws AccessRightsException {

        EntityCache userPermissionCache = EntityCache.getInstance(user);
        EnumSet<EntityCache.Option> userPermissionCacheOptions = userPermissionCache.setOptions(EntityCache.TRACKER_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
        EntityCache noPermissionCache = EntityCache.getInstance(user);
        EnumSet<EntityCache.Option> noPermissionCacheOption = noPermissionCache.setOptions(EntityCache.TRACKER_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);


        try {
            // The folder name of the first branch seeds the group id; an empty list gives a null
            // name, and the id then starts with the text null.
            String folderName = branchCreateParams.isEmpty() ? null : branchCreateParams.get(0).getBranchParam().getName();
            // Every branch of this call gets the same group id, which
            // rewriteTestCaseReferencesInTestSet later compares.
            String branchGroupId = generateGroupId(folderName);
            final Set<Integer> newBranchIds = new HashSet<Integer>();
            final Map<CreateBranchParameterDto, Map<TrackerItemDto, TrackerItemDto>> createdItems = new HashMap<CreateBranchParameterDto, Map<TrackerItemDto, TrackerItemDto>>();

            for (CreateBranchParameterDto branchCreateParam : branchCreateParams) {
                branchCreateParam.getBranchParam().setGroupId(branchGroupId);
                Map<TrackerItemDto, TrackerItemDto> originalItemsByBranchItem = new HashMap<TrackerItemDto, TrackerItemDto>();
                // Each branch gets its own branch-to-original map; a branch created earlier in the
                // loop may be the source of a later one.
                createBranchNoReferenceUpdate(request, user, branchCreateParam.getBranchParam(), branchCreateParam.getSource(), branchCreateParam.getParameters(), originalItemsByBranchItem);
                createdItems.put(branchCreateParam, originalItemsByBranchItem);
                newBranchIds.add(branchCreateParam.getBranchParam().getId());
            }


            // The reference models name target branches as BranchDto objects that may be created
            // in this same batch. Their ids are read only after the loop above, and are merged
            // into the plain id maps that updateIncomingAndOutgoingReferences uses.
            for (CreateBranchParameterDto branchCreateParam : branchCreateParams) {
                if (branchCreateParam.getParameters() != null && branchCreateParam.getParameters().getBranchReferenceModel() != null) {
                    if (branchCreateParam.getParameters().getBranchReferenceModel().getOutgoingReferencesToRewriteWithNewBranches() != null) {
                        // For each field, source id to branch becomes source id to branch id in
                        // outgoingReferencesToRewrite, creating the outer and inner maps when
                        // missing. An existing entry for the same key is overwritten.
                        for(Map.Entry<Integer, Map<Integer, BranchDto>> currentFieldEntry : branchCreateParam.getParameters().getBranchReferenceModel().getOutgoingReferencesToRewriteWithNewBranches().entrySet()) {
                            Map<Integer, Map<Integer, Integer>> outgoingRefToRewrite = branchCreateParam.getParameters().getBranchReferenceModel().getOutgoingReferencesToRewrite();
                            if (outgoingRefToRewrite == null) {
                                branchCreateParam.getParameters().getBranchReferenceModel().setOutgoingReferencesToRewrite(outgoingRefToRewrite = new HashMap<Integer, Map<Integer, Integer>>());
                            }
                            Map<Integer, Integer> outgoingRefsForField = outgoingRefToRewrite.get(currentFieldEntry.getKey());
                            if (outgoingRefsForField == null) {
                                outgoingRefToRewrite.put(currentFieldEntry.getKey(), outgoingRefsForField = new HashMap<Integer, Integer>());
                            }
                            for(Map.Entry<Integer, BranchDto> currentRewrite : currentFieldEntry.getValue().entrySet()) {
                                outgoingRefsForField.put(currentRewrite.getKey(), currentRewrite.getValue().getId());
                            }
                        }
                    }
                    if (branchCreateParam.getParameters().getBranchReferenceModel().getIncomingReferencesToRewriteWithNewBranches() != null) {
                        // For each field, the ids of the listed branches are appended to the
                        // field's tracker list in incomingReferencesToRewrite; duplicates are not
                        // removed.
                        for(Map.Entry<Integer, List<BranchDto>> currentFilteBranchRewrite : branchCreateParam.getParameters().getBranchReferenceModel().getIncomingReferencesToRewriteWithNewBranches().entrySet()) {
                            Map<Integer, List<Integer>> incomingReferencesToRewrite = branchCreateParam.getParameters().getBranchReferenceModel().getIncomingReferencesToRewrite();
                            if (incomingReferencesToRewrite == null) {
                                branchCreateParam.getParameters().getBranchReferenceModel().setIncomingReferencesToRewrite(incomingReferencesToRewrite = new HashMap<Integer, List<Integer>>());
                            }
                            List<Integer> existing = incomingReferencesToRewrite.get(currentFilteBranchRewrite.getKey());
                            if (existing == null) {
                                incomingReferencesToRewrite.put(currentFilteBranchRewrite.getKey(), existing = new ArrayList<Integer>());
                            }
                            existing.addAll(PersistenceUtils.grabIds(currentFilteBranchRewrite.getValue()));
                        }
                    }
                }
            }

            // Union of all branches' item maps, used only for outgoing associations so that a link
            // between items of two branches in this batch can be redirected too. Reference
            // rewriting keeps using each branch's own map.
            Map<TrackerItemDto, TrackerItemDto> allCreatedItems = new HashMap<TrackerItemDto, TrackerItemDto>();
            for(Map<TrackerItemDto, TrackerItemDto> currentBranchItems : createdItems.values()) {
                allCreatedItems.putAll(currentBranchItems);
            }

            doInTransaction(new TransactionCallback<Void>() {

                @Override
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    // All new branches are restored together in the same transaction as the
                    // reference and permission updates.
                    artifactManager.restore(user, newBranchIds, request, false);

                    // second run
                    for (CreateBranchParameterDto branchCreateParam : branchCreateParams) {
                        final CreateBranchParameters defaultIfEmptyParameters = (branchCreateParam.getParameters() == null ? new CreateBranchParameters() : branchCreateParam.getParameters());
                        updateIncomingAndOutgoingReferences(user, branchCreateParam.getBranchParam(), defaultIfEmptyParameters, createdItems.get(branchCreateParam), request);
                        // Outgoing associations are removed unless the branch's reference model
                        // asks to copy them; a missing parameters object or model counts as no.
                        updateOutgoingAssociations(user, branchCreateParam.getBranchParam(), allCreatedItems, request, transaction, branchCreateParam.getParameters() == null || branchCreateParam.getParameters().getBranchReferenceModel() == null || !branchCreateParam.getParameters().getBranchReferenceModel().isCopyOutgoingAssociations());
                        setBranchPermissions(user, branchCreateParam.getBranchParam(), defaultIfEmptyParameters);
                    }
                    return null;
                }
            });

        } finally {
            noPermissionCache.setOptions(EntityCache.TRACKER_TYPE, noPermissionCacheOption);
            userPermissionCache.setOptions(EntityCache.TRACKER_TYPE, userPermissionCacheOptions);
        }
    }

    /**
     * Creates the branches, then puts them into a new home-page folder in each project, named
     * after the first branch. An empty list fails on get(0) before anything is created.
     */
    public void createBranchesWithNewFolder(final HttpServletRequest request, final UserDto user, final List<CreateBranchParameterDto> branchCreateParams) throws AccessRightsException, ParseException, JsonProcessingException {
        String folderName = branchCreateParams.get(0).getBranchParam().getName();
        createBranches(request, user, branchCreateParams);
        // Groups the new branches by project so each project gets exactly one folder holding all
        // of its branches from this call.
        Multimap<ProjectDto, TrackerDto> newBranchesPerProject = ArrayListMultimap.create();
        for (CreateBranchParameterDto createBranchParamDto : branchCreateParams) {
            newBranchesPerProject.put(createBranchParamDto.getBranchParam().getProject(), createBranchParamDto.getBranchParam());
        }

        for (Map.Entry<ProjectDto, Collection<TrackerDto>> entry : newBranchesPerProject.asMap().entrySet()) {
            ProjectDto project = entry.getKey();
            Collection<TrackerDto> branches = entry.getValue();
            trackerHomerPageSupport.createNewFolderFromTrackers(request, user, folderName, project, branches);
        }
    }

    /**
     * Concatenates the folder name and the current time in milliseconds, for example R1 and 1234
     * give R11234, so calls at different times get different ids.
     */
    private String generateGroupId(String folderName) {
        return folderName + (new Date()).getTime();
    }

    /**
     * Create a new branch based on the parameter branch by copying issues from source tracker. The references to the data changed by branching
     * won't modify.
     *
     * @param user     The branch creator user.
     * @param branchParam    The body for the new branch.
     * @param source         The source tracker of branch.
     * @param originalItemsByBranchItem receives the original item for each created branch item
     */
    private BranchDto createBranchNoReferenceUpdate(final HttpServletRequest request, final UserDto user, final BranchDto branchParam, final TrackerDto source, final CreateBranchParameters parameters, Map<TrackerItemDto, TrackerItemDto> originalItemsByBranchItem)
            throws AccessRightsException {
        // Creates the branch tracker, copies the source items into it and stores the first merge
        // information. The branch is left removed and hidden; the callers restore it later.
        final CreateBranchParameters defaultIfEmptyParameters = (parameters == null ? new CreateBranchParameters() : parameters);
        // Needs project admin or the branch_admin project permission on the source's project, plus
        // the branching license.
        boolean hasBranchAdminPermission = EntityCache.getInstance(user).isProjectAdmin(source.getProject().getId()) || EntityCache.getInstance(user).hasPermission(source.getProject(), ProjectPermission.branch_admin);

        if (!hasBranchAdminPermission || !hasBranchingLicense()) {
            throw new AccessRightsException();
        }

        final TrackerDto masterTracker;
        // A source of type 36 is treated as a branch: the master is the tracker the source
        // branches from, and the source becomes the parent branch. Any other source is its own
        // master.
        if (source.isA(new int[] {36})) {
            masterTracker = trackerManager.findById(user, BranchDto.narrow(source).getTrackerIdOfBranch());
        } else {
            masterTracker = source;
        }

        // A master that cannot be found, for example one hidden from this user, is reported as
        // missing access rights.
        if (masterTracker == null) {
            throw new AccessRightsException();
        }

        doInTransaction(new TransactionCallback<BranchDto>() {

            @Override
            public BranchDto doInTransaction(TransactionStatus transaction) throws Exception {
                branchParam.setTrackerIdOfBranch(masterTracker.getId());
                branchParam.setParentBranch(source.isA(new int[] {36}) ? source.getId() : null);
                branchParam.setBaselineId(defaultIfEmptyParameters.getBaselineId());
                // Branch-specific data is taken from the source before the name defaults are
                // applied.
                branchParam.copyBranchSpecificData(source);
                branchParam.setCreatedAt(new Date());
                // The branch starts hidden and is not changed to visible anywhere here.
                branchParam.setVisible(Boolean.FALSE);

                // An empty key name is stored as null rather than as an empty string.
                if (StringUtils.isEmpty(branchParam.getKeyName()) == true) {
                    branchParam.setKeyName(null);
                }

                if (StringUtils.isBlank(branchParam.getName())) {
                    // A blank name becomes Branch-, the user id and the creation time in
                    // milliseconds, for example user 12 at 1000 gives Branch-12-1000.
                    branchParam.setName("Branch-" + user.getId() + "-" + branchParam.getCreatedAt().getTime());
                }

                createBranch(user, branchParam, request, source, masterTracker, defaultIfEmptyParameters);
                return branchParam;
            }
        });

        // Field mapping from the source tracker's layout with branchTarget true, so only field 34
        // is left out.
        final Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping = createFieldMapping(source, true);
        final Map<Integer, Integer> lastMergeInformation = new HashMap<Integer, Integer>();

        List<TrackerItemDto> allItems = new ArrayList<TrackerItemDto>();
        List<TrackerItemDto> pageItems = new ArrayList<TrackerItemDto>();
        int page = 0;
        // Reads the source in pages of 500 until a page is empty, collecting every item before any
        // copy starts. Without a baseline only top-level items of the source are read, and
        // children come along because copyItemsToBranch copies children. With a baseline the
        // baseline DAO lookup supplies the items.
        do {
            pageItems.clear();

            if (defaultIfEmptyParameters.getBaselineId() == null) {
                Criteria criteria = new Criteria();
                criteria.add(0, Restrictions.eq("TASK.type_id", source.getId()));
                criteria.add(1, Restrictions.isNull("TASK.parent_id"));
                PaginatedDtoList<TrackerItemDto> currentPage = trackerItemDao.findByCriteria(null, Collections.singletonList(source.getId()), criteria, null, page, 500);
                pageItems.addAll(currentPage.getList());
            } else {
                pageItems.addAll(trackerItemDao.findItemsInBaselineByTracker(defaultIfEmptyParameters.getBaselineId(), source.getId(), page, 500));
            }
            allItems.addAll(pageItems);

            page++;
        } while (!pageItems.isEmpty());

        // Maps each source item to its new branch item; the keys are the source items.
        Map<TrackerItemDto, TrackerItemDto> copyResult = copyItemsToBranch(request, user, branchParam, fieldMapping, allItems, null, true, true, false);
        Map<TrackerItemDto, TrackerItemDto> reverseCopyResult = new HashMap<TrackerItemDto, TrackerItemDto>();
        for (Map.Entry<TrackerItemDto, TrackerItemDto> entry : copyResult.entrySet()) {
            TrackerItemDto branchItem = entry.getValue();
            TrackerItemDto parentBranchItem = entry.getKey();
            // Each branch item gets its source's ordinal, and updateOrdinals stores all of them at
            // once after the loop.
            branchItem.setOrdinal(parentBranchItem.getOrdinal());
            // Remembers the version each branch item had right after copying, keyed by branch item
            // id.
            lastMergeInformation.put(branchItem.getId(), branchItem.getVersion());
            originalItemsByBranchItem.put(branchItem, parentBranchItem);
            reverseCopyResult.put(entry.getValue(), entry.getKey());
        }

        trackerItemDao.updateOrdinals(copyResult.values());

        try {
            // Merge information is a map of source tracker id to a map of branch item id to
            // version. For example source 10 with branch items 101 and 102, both at version 1,
            // gives {"10":{"101":1,"102":1}}.
            Map<Integer, Map<Integer, Integer>> allLastMergeInformation = new HashMap<Integer, Map<Integer, Integer>>();
            allLastMergeInformation.put(source.getId(), lastMergeInformation);
            branchParam.setMergeInformation(jsonMapper.writeValueAsString(allLastMergeInformation));
            ArtifactDaoImpl.getInstance().update(branchParam);
        } catch (JsonProcessingException e) {
            // A serialization failure is only logged; the branch is kept without merge
            // information.
            getLogger().error("error when trying to store last merge information for branch <" + branchParam + ">", e);
        }

        return branchParam;
    }

    /**
     * Tracker layouts get their new reference filters first, then item values are rewritten; each
     * step runs only if its map is present in the reference model.
     */
    private void updateIncomingAndOutgoingReferences(UserDto user, BranchDto branchParam, CreateBranchParameters defaultIfEmptyParameters, Map<TrackerItemDto, TrackerItemDto> originalItemsByBranchItem, HttpServletRequest request) throws ParseException {
        updateIncomingReferenceTrackerLayouts(user, defaultIfEmptyParameters, branchParam);

        updateOutgoingReferenceTrackerLayouts(user, defaultIfEmptyParameters, branchParam);

        if (defaultIfEmptyParameters.getBranchReferenceModel() != null && defaultIfEmptyParameters.getBranchReferenceModel().getIncomingReferencesToRewrite() != null) {
            updateIncomingReferences(user, defaultIfEmptyParameters, originalItemsByBranchItem, request);
        }

        if (defaultIfEmptyParameters.getBranchReferenceModel() != null && defaultIfEmptyParameters.getBranchReferenceModel().getOutgoingReferencesToRewrite() != null) {
            updateOutgoingReferences(user, branchParam, defaultIfEmptyParameters.getBranchReferenceModel().getOutgoingReferencesToRewrite());
        }
    }

    /**
     * Finds associations whose source item is in the branch tracker and whose target type is 9
     * with a target id. Then it either deletes those that are not test-step associations, or
     * clones their reference DTOs and passes them to updateAfterCopying. That call gets a map from
     * original item to branch item, so targets that were copied are redirected.
     */
    private void updateOutgoingAssociations(UserDto user, BranchDto branch, Map<TrackerItemDto, TrackerItemDto> originalItemsByBranchItem, HttpServletRequest request, TransactionStatus transaction, boolean removeBranchAsociations) {
        String trackerIdInClause = getInClause("type_id", Collections.singletonList(branch.getId()));
        String toTypeInClause = getInClause("association.to_type_id", Collections.singletonList(9));
        Map<String, Object> params = new HashMap<String, Object>(4);
        params.put("itemType", EntityCache.TRACKER_ITEM_TYPE);
        params.put("associationFromIdInClause", "association.from_id IN (SELECT id FROM task WHERE " + trackerIdInClause + ") AND " + toTypeInClause + " AND association.to_id IS NOT NULL");
        // findAssociationByItem is a named query; the in-clause strings are joined into the SQL
        // text that the params hand to it.
        List<AssociationDto<?, ?>> associations = findList("findAssociationByItem", params);
        if (associations != null) {
            // Resolves the association ends before isReuseAssociation and the cloning read them.
            EntityCache.getInstance().resolve(associations, true, ReferenceHolderDto.Accessor);

            if (removeBranchAsociations) {
                // simply remove outgoing associations that not belongs into test steps
                for(AssociationDto<?, ?> association : associations) {
                    boolean reuseAssociation = isReuseAssociation(association);
                    if (!reuseAssociation) {
                        associationDao.delete(user, association.getId());
                    }
                }
            } else {
                // do a clone in all associations
                Iterator<AssociationDto<?, ?>> it = associations.iterator();
                while(it.hasNext()) {
                    AssociationDto<?, ?> currentAssociation = it.next();
                    boolean reuseAssociation = isReuseAssociation(currentAssociation);
                    if (reuseAssociation) {
                        it.remove();
                    } else {
                        if (currentAssociation.getReference() != null) {
                            currentAssociation.getReference().setDto(currentAssociation.getReference().getDto().clone());
                        }
                    }
                }
                Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap = new HashMap<Integer, Map<ReferenceDto<?>, ReferableDto>>();
                Map<ReferenceDto<?>, ReferableDto> itemRefMap = new HashMap<ReferenceDto<?>, ReferableDto>();
                // The lookup is keyed by a ReferenceDto of the original item and gives the branch
                // item; it sits under the tracker item type, the only type rewritten here.
                for(Map.Entry<TrackerItemDto, TrackerItemDto> currentOriginalRefEntry : originalItemsByBranchItem.entrySet()) {
                    itemRefMap.put(new ReferenceDto(currentOriginalRefEntry.getValue()), currentOriginalRefEntry.getKey());
                }
                refMap.put(EntityCache.TRACKER_ITEM_TYPE, itemRefMap);

                associationDao.updateAfterCopying(transaction, associations, refMap);
            }
        }
    }

    /**
     * Copies associations that point at an original item from an item in another tracker, so the
     * copy points at the branch item instead. Optionally the original association is deleted.
     */
    private void copyIncomingAssociations(UserDto user, BranchDto branch, Map<TrackerItemDto, TrackerItemDto> originalItemsByBranchItem, HttpServletRequest request, TransactionStatus transaction, boolean replaceOriginalAssociations) {
        // HashBiMap.create throws IllegalArgumentException if two branch items map to the same
        // original item, since a bimap needs unique values.
        Map<TrackerItemDto, TrackerItemDto> branchItemyByOriginalItem = HashBiMap.create(originalItemsByBranchItem).inverse();
        List<AssociationDto<?, ?>> associations = associationDao.findByItems(branchItemyByOriginalItem.keySet(), EntityCache.TRACKER_ITEM_TYPE, true);
        List<AssociationDto> copiedAssociations = new ArrayList<AssociationDto>();
        if (associations != null) {
            EntityCache.getInstance().resolve(associations, true, ReferenceHolderDto.Accessor);
            for (AssociationDto<?, ?> association: associations) {
                boolean reuseAssociation = isReuseAssociation(association);
                // Only associations between two tracker items qualify, and test-step associations
                // are skipped.
                if (!reuseAssociation && association.getTo().getDto() instanceof TrackerItemDto && association.getFrom().getDto() instanceof TrackerItemDto) {
                    TrackerItemDto to = (TrackerItemDto) association.getTo().getDto();
                    TrackerItemDto from = (TrackerItemDto) association.getFrom().getDto();
                    // Associations from items in the target's own tracker are not copied; only
                    // links from other trackers are redirected.
                    if (to != null && branchItemyByOriginalItem.containsKey(to) && from != null && !from.getTracker().equals(to.getTracker())) {
                        AssociationDto<ReferableDto, ReferableDto> updated = new AssociationDto<ReferableDto, ReferableDto>(association);
                        if (updated.getReference() != null) {
                            updated.getReference().setDto(updated.getReference().getDto().clone());
                        }
                        // The copy gets no id, so create inserts a new row; it is also marked not
                        // suspected and points at the branch item with no version.
                        VersionReferenceDto<ReferableDto> redirectTo = new VersionReferenceDto<>(branchItemyByOriginalItem.get(to), null);
                        updated.setTo(redirectTo);
                        updated.setSuspected(false);
                        updated.setId(null);
                        copiedAssociations.add(updated);
                        associationDao.create(updated);
                        if (replaceOriginalAssociations) {
                            associationDao.delete(user, association.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * For each field in the outgoing rewrite map, adds to the new branch's layout one reference
     * filter per mapped branch id, so the field can refer to items of those branches. The layout
     * is saved as the system user after each field entry.
     */
    private void updateOutgoingReferenceTrackerLayouts(final UserDto user, final CreateBranchParameters defaultIfEmptyParameters, final BranchDto branchParam) {
        if (defaultIfEmptyParameters.getBranchReferenceModel() != null && defaultIfEmptyParameters.getBranchReferenceModel().getOutgoingReferencesToRewrite() != null) {
            final UserDto systemUser = UserManager.getInstance().findByName(null, "system");

            final Map<Integer, Map<Integer, Integer>> fieldsToAddNewReferenceFilter = defaultIfEmptyParameters.getBranchReferenceModel().getOutgoingReferencesToRewrite();
            // A clone of the branch's basic layout is edited; the same clone collects the filters
            // of every field and is saved again after each one.
            TrackerLayoutDto trackerLayout = trackerManager.getBasicLayout(branchParam.getId()).clone();

            for(Map.Entry<Integer, Map<Integer, Integer>> currentFieldData : fieldsToAddNewReferenceFilter.entrySet()) {
                TrackerLayoutLabelDto currentField = trackerLayout.getField(currentFieldData.getKey());
                // Only fields with input type 7 get filters; a missing field or one of another
                // type is logged and skipped.
                if (currentField != null && currentField.getInputType() == 7) {
                    for(Map.Entry<Integer, Integer> trackerMapping : currentFieldData.getValue().entrySet()) {
                        Collection<ReferenceFilterDto> existingFilters = (Collection<ReferenceFilterDto>) currentField.getReferenceFilters();
                        if (existingFilters != null) {
                            // The filter collection is copied into a new list before adding, so
                            // the field ends up with a fresh list.
                            existingFilters = new ArrayList<ReferenceFilterDto>(existingFilters);
                        } else {
                            existingFilters = new ArrayList<ReferenceFilterDto>();
                        }
                        // The filter targets tracker items of the tracker looked up by the mapped
                        // id, in the user-independent cache.
                        existingFilters.add(new ReferenceFilterDto(null, null, EntityCache.TRACKER_ITEM_TYPE, ReferenceDto.of(EntityCache.getInstance(null).getTracker(trackerMapping.getValue())), null));
                        currentField.setReferenceFilters(existingFilters);
                    }
                } else {
                    logger.warn("The following field doesn't exist or it is not a reference field, it is not possible to set new branch reference filter! Tracker id: " + branchParam.getId() + " Field id: " + currentFieldData.getKey());
                }
                TrackerManager.getInstance().updateTrackerLayoutWithoutPermissionCheck(null, trackerLayout, trackerLayout.getTracker(), systemUser);
            }
        }
    }

    /**
     * Rewrites stored reference values of the new branch's items per field, using the field's map
     * of old target id to new target id, through branchDao.updateOutgoingReferences.
     */
    private void updateOutgoingReferences(final UserDto user, final BranchDto branchParam, Map<Integer, Map<Integer, Integer>> outgoingReferencesToRewrite) {
        boolean hasTableRef = false;
        final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        BasicLayoutDto branchLayout = fieldHandler.getBasicLayout(branchParam.getId());

        for(Map.Entry<Integer, Map<Integer, Integer>> currentFieldId : outgoingReferencesToRewrite.entrySet()) {
            TrackerLayoutLabelDto currentField = branchLayout.getField(currentFieldId.getKey());
            // Fields whose input type is not 7 are ignored.
            if (currentField.getInputType() == 7) {
                branchDao.updateOutgoingReferences(user, branchParam, currentField.getId(), currentFieldId.getValue());
                if (currentField.isTableColumn()) {
                    hasTableRef = true;
                }
            }
        }
        // When a rewritten field is a table column, every item of the branch is saved again in
        // pages of 500 with suspected-link updating off. The loop ends at the first empty page.
        if (hasTableRef) {
            Map<TrackerItemDaoImpl.Param, Object> updateParam = new HashMap<TrackerItemDaoImpl.Param, Object>();
            updateParam.put(TrackerItemDaoImpl.Param.UPDATE_SUSPECTED, Boolean.FALSE);
            int page = 0;
            List<TrackerItemDto> pageItems = new ArrayList<TrackerItemDto>(500);
            do {
                pageItems.clear();
                Criteria criteria = new Criteria();
                criteria.add(0, Restrictions.eq("TASK.type_id", branchParam.getId()));
                PaginatedDtoList<TrackerItemDto> currentPage = trackerItemDao.findByCriteria(null,
                        Collections.singletonList(branchParam.getId()),
                        criteria, null, page, 500);
                pageItems.addAll(currentPage.getList());

                if (!pageItems.isEmpty()) {
                    trackerItemDao.update(currentPage.getList(), updateParam);
                }
                page++;
            } while (!pageItems.isEmpty());
        }
    }

    /**
     * Adds a reference filter toward the new branch to every listed field of every referring
     * tracker, saving each tracker's layout once.
     */
    private void updateIncomingReferenceTrackerLayouts(final UserDto user, final CreateBranchParameters defaultIfEmptyParameters, final BranchDto branch) {
        if (defaultIfEmptyParameters.getBranchReferenceModel() != null && defaultIfEmptyParameters.getBranchReferenceModel().getIncomingReferencesToRewrite() != null) {
            final UserDto systemUser = UserManager.getInstance().findByName(null, "system");

            final Map<Integer, List<Integer>> fieldsToAddNewReferenceFilter = defaultIfEmptyParameters.getBranchReferenceModel().getIncomingReferencesToRewrite();
            // Inverts field to trackers into tracker to fields. For example {F1:[T1,T2], F2:[T1]}
            // becomes {T1:{F1,F2}, T2:{F1}}, so T1's layout is loaded and saved a single time.
            Map<Integer, Set<Integer>> fieldsByTracker = new HashMap<Integer, Set<Integer>>();
            for (Map.Entry<Integer, List<Integer>> currentField : fieldsToAddNewReferenceFilter.entrySet()) {
                for (Integer trackerId : currentField.getValue()) {
                    Set<Integer> trackerFields = fieldsByTracker.get(trackerId);
                    if (trackerFields == null) {
                        fieldsByTracker.put(trackerId, trackerFields = new HashSet<Integer>());
                    }
                    trackerFields.add(currentField.getKey());
                }
            }

            for (Map.Entry<Integer, Set<Integer>> currentTracker : fieldsByTracker.entrySet()) {
                Integer trackerId = currentTracker.getKey();
                TrackerLayoutDto trackerLayout = trackerManager.getBasicLayout(trackerId).clone();
                Set<Integer> newFiltersIntoFields = new HashSet<Integer>();

                for (Integer currentFieldId : currentTracker.getValue()) {
                    TrackerLayoutLabelDto currentField = trackerLayout.getField(currentFieldId);
                    // Missing fields and fields whose input type is not 7 are logged and skipped
                    // without failing the branch creation.
                    if (currentField != null && currentField.getInputType() == 7) {
                        Collection<ReferenceFilterDto> existingFilters = (Collection<ReferenceFilterDto>) currentField.getReferenceFilters();
                        if (existingFilters != null) {
                            existingFilters = new ArrayList<ReferenceFilterDto>(existingFilters);
                        } else {
                            existingFilters = new ArrayList<ReferenceFilterDto>();
                        }
                        existingFilters.add(new ReferenceFilterDto(null, null, EntityCache.TRACKER_ITEM_TYPE, ReferenceDto.of(branch), null));
                        newFiltersIntoFields.add(currentFieldId);
                        currentField.setReferenceFilters(existingFilters);
                    } else {
                        logger.warn("The following field doesn't exist or it is not a reference field, it is not possible to set new branch reference filter! Tracker id: " + trackerId + " Field id: " + currentFieldId);
                    }
                }
                // The layout is written only when at least one of its fields received the new
                // filter.
                if (!newFiltersIntoFields.isEmpty()) {
                    logger.info("New reference filters will be created into: TrackerId: " + trackerId + " Fields: " + StringUtils.join(newFiltersIntoFields, ",") + " To: " + branch.getId());
                    trackerLayoutDao.update(systemUser, new Date(), trackerLayout);
                }
            }
        }
    }

    /**
     *
     * @requires createBranchParameters.getBranchReferenceModel().getIncomingReferencesToRewrite() != null
     */
    private void updateIncomingReferences(UserDto user, CreateBranchParameters createBranchParameters, Map<TrackerItemDto, TrackerItemDto> originalItemsByBranchItem, HttpServletRequest request) throws ParseException {
        final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        Map<Integer, List<Integer>> refFieldsInTrackers = createBranchParameters.getBranchReferenceModel().getIncomingReferencesToRewrite();
        // Inverted map of tracker id to the field ids to update in that tracker's items.
        Multimap<Integer, Integer> fieldsByTracker = ArrayListMultimap.create();
        for (Map.Entry<Integer, List<Integer>> entry : refFieldsInTrackers.entrySet()) {
            for (Integer trackerId : entry.getValue()) {
                fieldsByTracker.put(trackerId, entry.getKey());
            }
        }

        // For each original item id, the items that refer to it through the chosen fields.
        Map<Integer, List<TrackerItemDto>> incomingReferencesByItem = trackerItemDao
                .getReferringIssues(user, originalItemsByBranchItem.values(), null,
                        refFieldsInTrackers, null, null, null, 0, Boolean.FALSE);

        Set<Integer> preLoadItemIds = new HashSet<Integer>();
        for (List<TrackerItemDto> trackerItemDtos : incomingReferencesByItem.values()) {
            preLoadItemIds.addAll(PersistenceUtils.grabIdSet(trackerItemDtos));
        }
        // Loads all referring items into the cache in one call before the per-item lookups below.
        fieldHandler.getEntityCache().load(EntityCache.TRACKER_ITEM_TYPE, preLoadItemIds);

        // Collects the referred original items per referring item, so each referring item is updated only once.
        Map<TrackerItemDto, Set<TrackerItemDto>> referredItemsByDownstreamItem = new HashMap<TrackerItemDto, Set<TrackerItemDto>>();

        for (Map.Entry<TrackerItemDto, TrackerItemDto> currentBranchItemEntry : originalItemsByBranchItem.entrySet()) {
            List<TrackerItemDto> incomingReferences = incomingReferencesByItem.get(currentBranchItemEntry.getValue().getId());
            if (CollectionUtils.isNotEmpty(incomingReferences)) {
                for (TrackerItemDto revision : incomingReferences) {
                    TrackerItemDto referringItem = fieldHandler.getEntityCache().getTrackerItem(revision.getId());
                    Collection<Integer> fieldIds = fieldsByTracker.get(referringItem.getTracker().getId());
                    // Referring items whose tracker has no chosen fields are skipped.
                    if (CollectionUtils.isEmpty(fieldIds)) {
                        continue;
                    }
                    // Groups the originals per referring item. For example, if R refers to
                    // originals A and B, R maps to {A, B} and is updated once with both branch
                    // items.
                    Set<TrackerItemDto> referredItems = Optional.ofNullable(referredItemsByDownstreamItem.get(referringItem)).orElse(new HashSet<>());
                    referredItems.add(currentBranchItemEntry.getValue());
                    referredItemsByDownstreamItem.put(referringItem, referredItems);
                }
            }
        }

        EntityCache entityCache = EntityCache.getInstance(user);
        for (Map.Entry<TrackerItemDto, Set<TrackerItemDto>> entry : referredItemsByDownstreamItem.entrySet()) {
            // A copy of the cached item is edited, so the cached instance stays unchanged until
            // the update.
            TrackerItemDto referringItem = new TrackerItemDto(entityCache.getTrackerItem(entry.getKey()));
            Collection<Integer> fieldIds = fieldsByTracker.get(referringItem.getTracker().getId());

            Map<TrackerItemDto, TrackerItemDto> branchItemLookup = HashBiMap.create(originalItemsByBranchItem).inverse();

            // Every original in the set is a value of originalItemsByBranchItem, so the inverse
            // lookup finds a branch item for each one.
            Collection<TrackerItemDto> referredItemsOnBranch = entry.getValue().stream()
                    .map(originalItem -> branchItemLookup.get(originalItem)).collect(Collectors.toSet());

            setIncomingReferenceFields(referredItemsOnBranch, entry.getValue(), referringItem, fieldHandler,
                    fieldIds, createBranchParameters.getBranchReferenceModel().isReplaceIncomingReferences());

            try {
                ActionData actionData = new ActionData(request);
                // The update skips permission and reference checks, missing hidden values, email
                // and notifications.
                actionData.setData(EnumSet.of(TrackerItemManager.ActionOptions.NO_PERMISSION_CHECK, TrackerItemManager.ActionOptions.NO_REFERENCE_VALIDATION, TrackerItemManager.ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES, TrackerItemManager.ActionOptions.DONT_SEND_EMAIL, TrackerItemManager.ActionOptions.NO_NOTIFICATION));
                trackerItemManager.update(user, referringItem, actionData);
            } catch (Exception e) {
                // A failing update is logged and the loop moves on to the next referring item; it
                // does not roll back the branch creation.
                logger.warn("It is not possible to update item: " + referringItem + ". " + e.getMessage(), e);
            }
        }
    }

    /**
     * Adds the branch items to each listed field of the referring item and, when replacing,
     * removes the originals. Fields whose value is neither null nor a List are left untouched.
     * Example: value [A, X], branch items [A'] and replace on give [A, X, A'] first and [X, A']
     * after the removal.
     */
    private void setIncomingReferenceFields(final Collection<TrackerItemDto> branchItems, final Collection<TrackerItemDto> originalItems,
                                   final TrackerItemDto referringItem, final TrackerItemFieldHandler fieldHandler,
                                   final Collection<Integer> fieldIds, boolean replaceIncomingReferences) throws ParseException {
        final TrackerLayoutDto itemLayout = fieldHandler.getItemLayout(referringItem);
        for (Integer fieldId : fieldIds) {
            final TrackerLayoutLabelDto field = itemLayout.getField(fieldId);
            if (field != null) {
                // The value is read through the item's own layout; unknown field ids are skipped.
                Object fieldValue = field.getValue(referringItem);
                if (fieldValue == null || fieldValue instanceof List) {
                    List<ReferableDto> references = (fieldValue == null ? new ArrayList<ReferableDto>() : new ArrayList<ReferableDto>((List) fieldValue));
                    references.addAll(branchItems);
                    if (replaceIncomingReferences && originalItems != null) {
                        for(TrackerItemDto item : originalItems) {
                            references.remove(item);
                        }
                    }

                    // The template field is set to the branch items only, dropping whatever it
                    // held before.
                    if (field.getId().equals(TrackerItemFieldHandler.TEMPLATE_LABEL_ID)) {
                        // the template field only gets the branch items
                        field.setValue(referringItem, branchItems);
                    } else {
                        field.setValue(referringItem, references);
                    }
                }
            }
        }

    }

    /**
     * Creates the branch tracker from the parent tracker or branch, links it to its master, and
     * swaps in fresh hidden reference fields 34, 35 and 36 toward the parent, the master and the
     * parent. It then removes the tracker again, so it stays out of view until a caller restores
     * it.
     */
    protected void createBranch(UserDto user, BranchDto branch, HttpServletRequest request, TrackerDto parentTrackerOrBranch, TrackerDto master, CreateBranchParameters defaultIfEmptyParameters) throws AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
        // The parent's id goes into the request as templateTrackerId for the tracker creation,
        // while the branch's own template id is cleared.
        request.setAttribute("templateTrackerId", parentTrackerOrBranch.getId());
        branch.setTemplateId(null);
        trackerManager.create(user, branch, request);

        branchDao.createConnectionBetweenBranchAndMaster(branch);

        // The layout is read through the creator's field handler and cloned before it is edited.
        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(branch.getCreatedBy());
        TrackerLayoutDto trackerLayout = fieldHandler.getBasicLayout(branch.getId()).clone();

        // Branch reference fields inherited from the parent's layout are dropped, so each of the
        // three fields is added once below.
        if (trackerLayout.getField(TrackerLayoutLabelDto.BRANCH_ORIGINAL_ITEM_LABEL_ID) != null) {
            trackerLayout.getFields().remove(trackerLayout.getField(TrackerLayoutLabelDto.BRANCH_ORIGINAL_ITEM_LABEL_ID));
        }
        if (trackerLayout.getField(TrackerLayoutLabelDto.BRANCH_MASTER_ITEM_LABEL_ID) != null) {
            trackerLayout.getFields().remove(trackerLayout.getField(TrackerLayoutLabelDto.BRANCH_MASTER_ITEM_LABEL_ID));
        }
        if (trackerLayout.getField(TrackerLayoutLabelDto.BRANCH_MERGE_CHAIN_LABEL_ID) != null) {
            trackerLayout.getFields().remove(trackerLayout.getField(TrackerLayoutLabelDto.BRANCH_MERGE_CHAIN_LABEL_ID));
        }

        // Fields 34 and 36 are limited to items of the parent tracker or branch, and field 35 to
        // items of the master.
        generateReferenceField(parentTrackerOrBranch, trackerLayout, 34, "Branch Reference field");
        generateReferenceField(master, trackerLayout, 35, "Branch Master Reference field");
        generateReferenceField(parentTrackerOrBranch, trackerLayout, 36, "Branch Merge Chain Reference field");

        trackerLayout.setTracker(branch);

        // The layout is saved as the system user without a permission check.
        TrackerManager.getInstance().updateTrackerLayoutWithoutPermissionCheck(null, trackerLayout, trackerLayout.getTracker(), UserManager.getInstance().findByName(null, "system"));

        // Removes the branch right away and mirrors this on the DTO with deleted level 1 and
        // version plus one; the callers later do the reverse (level 0, version plus one).
        trackerManager.remove(user, branch.getId(), request);
        branch.setDeletedLevel(1);
        branch.setVersion(branch.getVersion() + 1);

    }

    /**
     * Overwrites the branch's tracker, field and transition permissions unless the inheritance is
     * copyParentPermissions. With privateBranch, the creator's project roles get full rights. With
     * readOnly, roles keep only the view rights they already had. Any other role, or any other
     * inheritance value, gets nothing.
     */
    private void setBranchPermissions(UserDto user, BranchDto branch, CreateBranchParameters defaultIfEmptyParameters) {
        if (defaultIfEmptyParameters != null && !TrackerBranchPermissionInheritance.copyParentPermissions.equals(defaultIfEmptyParameters.getInheritance())) {

            Set<RoleDto> creatorRoles = new HashSet<RoleDto>(projectManager.getProjectMemberRoles(user, branch.getProject(), user, false));
            Set<RoleDto> allRoleInProject = projectManager.getRolesInProject(branch.getProject());

            // Current permissions of the branch, keyed by role id, are the base for the readOnly
            // case.
            List<AccessPermissionDto> originalPermissions = artifactManager.getAccessPermissions(branch.getId());
            Map<Integer, AccessPermissionDto> originalByRole = new HashMap<Integer, AccessPermissionDto>();
            for (AccessPermissionDto originalPermission : originalPermissions) {
                originalByRole.put(originalPermission.getRoleId(), originalPermission);
            }
            // The only tracker permissions a role can keep under readOnly.
            EnumSet<TrackerPermission> viewPermissions = EnumSet.of(TrackerPermission.issue_view, TrackerPermission.issue_association_view, TrackerPermission.issue_attachment_view, TrackerPermission.issue_history_view, TrackerPermission.tracker_subscribers_view, TrackerPermission.issue_escalation_view, TrackerPermission.issue_view_not_own);

            List<AccessPermissionDto> newPermissions = new ArrayList<AccessPermissionDto>();
            // Every role of the project gets an entry, even one with an empty permission set.
            for (RoleDto currentRole : allRoleInProject) {
                Set<TrackerPermission> permissions;
                if (creatorRoles.contains(currentRole) && TrackerBranchPermissionInheritance.privateBranch.equals(defaultIfEmptyParameters.getInheritance())) {
                    permissions = EnumSet.allOf(TrackerPermission.class);
                } else {
                    permissions = EnumSet.noneOf(TrackerPermission.class);
                    if (TrackerBranchPermissionInheritance.readOnly.equals(defaultIfEmptyParameters.getInheritance())) {
                        if (originalByRole.containsKey(currentRole.getId())) {
                            AccessPermissionDto originalAccess = originalByRole.get(currentRole.getId());

                            for (TrackerPermission viewPermission : viewPermissions) {
                                if (viewPermission.check(originalAccess.getAccess())) {
                                    permissions.add(viewPermission);
                                }
                            }
                        }
                    }
                }
                // The permission set is stored as its encoded integer form.
                newPermissions.add(new AccessPermissionDto(currentRole, (int) EnumSetHandler.encode(permissions)));
            }
            artifactManager.getArtifactDao().setAccessPermissions(branch.getId(), null, newPermissions);

            UserDto systemUser = UserManager.getInstance().findByName(null, "system");

            TrackerLayoutDto branchLayout = TrackerItemFieldHandler.getInstance().getBasicLayout(branch.getId()).clone();

            List<TrackerLayoutLabelDto> fields = branchLayout.getFields();
            for (TrackerLayoutLabelDto field : fields) {
                 // Fields listed as not editable, the branch system fields and fields with access
                 // control 0 keep their settings. The one exception is a field with access control
                 // 1 that has an entry in the defaults for the null status; it takes those default
                 // permissions instead.
                 if (TrackerLayoutLabelDto.notEditableFields.contains(field.getId()) || branchSystemFields.contains(field.getId()) || Integer.valueOf(0).equals(field.getAccessCtrl())) {
                    Map<Integer, Map<Integer, TrackerLayoutLabelDto>> defaults = branchLayout.getDefaultsPerStatusAndField();
                    if (Integer.valueOf(1).equals(field.getAccessCtrl()) && defaults != null) {
                        Map<Integer, TrackerLayoutLabelDto> nullStatusPermissions = defaults.get(null);
                        if (nullStatusPermissions != null && nullStatusPermissions.containsKey(field.getId())) {
                            field.setAccessPermissions(nullStatusPermissions.get(field.getId()).getAccessPermissions());
                        }
                    }
                     continue;
                }

                Collection<AccessPermissionDto> originalFieldPermissions = (Collection<AccessPermissionDto>) field.getAccessPermissions();
                // With access control 3 the permissions are taken from the null-status defaults of
                // the field named by the first permission entry. They are cloned and moved to this
                // field; without such defaults the original permissions stay.
                if (Integer.valueOf(3).equals(field.getAccessCtrl())) {

                    Integer sourceFieldId = (originalFieldPermissions != null && originalFieldPermissions.size() > 0 ? originalFieldPermissions.iterator().next().getFieldId() : null);

                    if (branchLayout.getDefaultsPerField(null) != null && branchLayout.getDefaultsPerField(null).get(sourceFieldId) != null) {
                        originalFieldPermissions = new ArrayList<AccessPermissionDto>();
                        for (AccessPermissionDto accessPermissionDto: branchLayout.getDefaultsPerField(null).get(sourceFieldId).getAccessPermissions()) {
                            AccessPermissionDto perm = accessPermissionDto.clone();
                            perm.setFieldId(field.getId());
                            originalFieldPermissions.add(perm);
                        }
                    }
                } else if (originalFieldPermissions == null && branchLayout.getDefaultsPerField(null) != null && branchLayout.getDefaultsPerField(null).get(field.getId()) != null) {
                    originalFieldPermissions = (Collection<AccessPermissionDto>) branchLayout.getDefaultsPerField(null).get(field.getId()).getAccessPermissions();
                }

                Map<Integer, AccessPermissionDto> fieldPermissionsByRole = new HashMap<Integer, AccessPermissionDto>();
                if (originalFieldPermissions != null) {
                    for (AccessPermissionDto originalFieldPermission : originalFieldPermissions) {
                        fieldPermissionsByRole.put(originalFieldPermission.getRoleId(), originalFieldPermission);
                    }
                }

                Collection<AccessPermissionDto> fieldPermission = new ArrayList<AccessPermissionDto>();
                for (RoleDto roleDto : allRoleInProject) {
                    int currentFieldAccess = 0;
                    // The creator's roles get field access 3 under privateBranch only if they had
                    // access 1 on the field. Under readOnly a role that had access 1 gets 1, and
                    // everyone else gets 0.
                    if (creatorRoles.contains(roleDto) && TrackerBranchPermissionInheritance.privateBranch.equals(defaultIfEmptyParameters.getInheritance()) && fieldPermissionsByRole.containsKey(roleDto.getId()) && fieldPermissionsByRole.get(roleDto.getId()).hasAccess(1)) {
                        currentFieldAccess = 3;
                    } else if (TrackerBranchPermissionInheritance.readOnly.equals(defaultIfEmptyParameters.getInheritance())) {
                        AccessPermissionDto currentRoleOriginalFieldPermission = fieldPermissionsByRole.get(roleDto.getId());

                        if (currentRoleOriginalFieldPermission != null && currentRoleOriginalFieldPermission.hasAccess(1)) {
                            currentFieldAccess = 1;
                        }
                    }
                    fieldPermission.add(new AccessPermissionDto(roleDto, currentFieldAccess));
                }

                // Every processed field is switched to access control 1 with an explicit entry per
                // role.
                field.setAccessCtrl(1);
                field.setAccessPermissions(fieldPermission);
            }

            branchLayout.setFields(fields);

            trackerManager.updateTrackerLayoutWithoutPermissionCheck(user, branchLayout, branchLayout.getTracker(), systemUser);

            List<WorkflowTransitionDto> branchTransitions = workflowTransitionDao.findByTrackerId(branch.getId());

            Collection<WorkflowTransitionDto> newTransitions = new ArrayList<WorkflowTransitionDto>();
            if (branchTransitions != null) {
                // Transitions are cloned before their permissions are replaced. The creator's
                // roles get 7 under privateBranch, readOnly roles with original access 1 get 1,
                // and roles left at 0 get no entry at all.
                for (WorkflowTransitionDto branchTransition : branchTransitions) {
                    branchTransition = branchTransition.clone();
                    newTransitions.add(branchTransition);
                    Collection<? extends AccessPermissionDto> originalTransitionPermission = branchTransition.getAccessPermissions();
                    Map<Integer, AccessPermissionDto> originalTransitionsByRole = new HashMap<Integer, AccessPermissionDto>();
                    if (originalTransitionPermission != null) {
                        for (AccessPermissionDto accessPermissionDto: originalTransitionPermission) {
                            originalTransitionsByRole.put(accessPermissionDto.getRoleId(), accessPermissionDto);
                        }
                    }

                    List<AccessPermissionDto> newTransitionPermission = new ArrayList<AccessPermissionDto>();
                    for (RoleDto roleDto : allRoleInProject) {
                        int transitionAccess = 0;
                        if (creatorRoles.contains(roleDto) && TrackerBranchPermissionInheritance.privateBranch.equals(defaultIfEmptyParameters.getInheritance())) {
                            transitionAccess = 7;
                        } else if (TrackerBranchPermissionInheritance.readOnly.equals(defaultIfEmptyParameters.getInheritance())) {
                            AccessPermissionDto currentOriginalAccess = originalTransitionsByRole.get(roleDto.getId());
                            if (currentOriginalAccess != null && currentOriginalAccess.hasAccess(1)) {
                                transitionAccess = 1;
                            } else {
                                transitionAccess = 0;
                            }
                        }
                        if (transitionAccess != 0) {
                            newTransitionPermission.add(new AccessPermissionDto(roleDto, transitionAccess));
                        }
                    }
                    branchTransition.setAccessPermissions(newTransitionPermission);
                }
            }

            // Replaces the branch's transitions with the edited clones; when the branch has no
            // transitions an empty collection is stored.
            workflowTransitionDao.setStateTransitions(user, new Date(), branch, newTransitions);
        }
    }

    /**
     * Adds a hidden field with input type 7 whose only reference filter allows items of the given
     * tracker. Its access control is 0, which setBranchPermissions skips.
     */
    private void generateReferenceField(TrackerDto tracker, TrackerLayoutDto trackerLayout, int fieldId, String fieldName) {
        TrackerLayoutLabelDto branchRefField = new TrackerLayoutLabelDto(fieldId);
        branchRefField.setInputType(7);
        branchRefField.setName(fieldName);
        branchRefField.setHidden(Boolean.TRUE);
        Collection<? extends ReferenceFilterDto> refFilter = Collections.singletonList(new ReferenceFilterDto(null, null, EntityCache.TRACKER_ITEM_TYPE, ReferenceDto.of(tracker), null));
        branchRefField.setReferenceFilters(refFilter);
        branchRefField.setAccessCtrl(0);
        trackerLayout.getFields().add(branchRefField);
    }

    /**
     * Maps each field of the tracker's layout to itself, table columns included. Field 34 is
     * always left out, and field 35 is left out unless branchTarget is true. Example: fields 1,
     * 34, 35 and 80 with branchTarget false give 1 and 80.
     */
    protected Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> createFieldMapping(TrackerDto tracker, boolean branchTarget) {
        List<TrackerLayoutLabelDto> fields = trackerManager.getBasicLayout(tracker.getId()).getFields();
        Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping = new HashMap<TrackerLayoutLabelDto, TrackerLayoutLabelDto>(fields.size());

        for (TrackerLayoutLabelDto field : fields) {
            if (field.getId().intValue() != 34 && !(field.getId().intValue() == 35 && !branchTarget)) {
                fieldMapping.put(field, field);
                if (field.isTable()) {
                    List<TrackerLayoutLabelDto> columns = field.getTableColumns();
                    if (columns != null) {
                        for (TrackerLayoutLabelDto column : columns) {
                            fieldMapping.put(column, column);
                        }
                    }
                }
            }
        }
        return fieldMapping;
    }

    /**
     * Copies issues to the branch by the field mapping.
     *
     * @param user the current user
     * @param branch the target branch
     * @param fieldMapping the mapping between a tracker and a branch
     * @param pageItems the source items which are copied to another branch
     * @param parent the parent of the target item
     * @param copyChildren if it is true then copy the children of the source item otherwise not.
     * @param topDownCopy true, if the copy direction is top down.
     * @return mapping between the source and target items.
     */
    protected Map<TrackerItemDto, TrackerItemDto> copyItemsToBranch(final HttpServletRequest request, final UserDto user, final BranchDto branch, final Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, final List<TrackerItemDto> pageItems, final TrackerItemDto parent, final boolean copyChildren, final boolean topDownCopy, final boolean mergeBetweenBranches) {
        // Copies the items, and their children when copyChildren is true, into the branch in one
        // transaction through copyItemsForBranch. The returned map goes from source item to copy.
        return doInTransaction(new TransactionCallback<Map<TrackerItemDto, TrackerItemDto>>() {

            @Override
            public Map<TrackerItemDto, TrackerItemDto> doInTransaction(TransactionStatus transaction) throws Exception {
                //First set the branch copy request attribute, then create the copy opts
                request.setAttribute(BRANCH_COPY_REQUEST_ATTR, true);

                final TrackerItemCopyOpts copyOpts = new TrackerItemCopyOpts();
                Map<TrackerItemDto, TrackerItemDto> copyResult = trackerItemManager.copyItemsForBranch(request, user, pageItems, branch, fieldMapping, parent, copyChildren, copyOpts);
                Map<TrackerItemDto, TrackerItemDto> clonedResult = new HashMap<>();
                for(Map.Entry<TrackerItemDto, TrackerItemDto> entry : copyResult.entrySet()) {
                    clonedResult.put(entry.getKey().clone(), entry.getValue().clone());
                }
                return copyResult;
            }
        });
    }

    /**
     * Copies items out of a branch into the given tracker without children. The returned map holds
     * clones of both the source items and the copies.
     */
    private Map<TrackerItemDto, TrackerItemDto> copyItemsFromBranch(final HttpServletRequest request, final UserDto user, final BranchDto branch,
                                                                    final TrackerDto tracker, final Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, final List<TrackerItemDto> pageItems,
                                                                    final TrackerItemDto parent, final boolean mergeBetweenBranches) {
        return doInTransaction(new TransactionCallback<Map<TrackerItemDto, TrackerItemDto>>() {
            @Override
            public Map<TrackerItemDto, TrackerItemDto> doInTransaction(TransactionStatus transaction) throws Exception {
                //First set the branch copy request attribute, then create the copy opts
                request.setAttribute(BRANCH_COPY_REQUEST_ATTR, true);

                final TrackerItemCopyOpts copyOpts = new TrackerItemCopyOpts();
                Map<TrackerItemDto, TrackerItemDto> copyResult = trackerItemManager.copyItemsForBranch(request, user, pageItems, tracker, fieldMapping, parent, false, copyOpts);
                Map<TrackerItemDto, TrackerItemDto> clonedResult = new HashMap<>();

                for(Map.Entry<TrackerItemDto, TrackerItemDto> entry : copyResult.entrySet()) {
                    clonedResult.put(entry.getKey().clone(), entry.getValue().clone());
                }
                return clonedResult;
            }
        });
    }

    /**
     * Builds the references between the items on a branch and their original items, and sets the missing
     * master item references.
     *
     * @param transaction The transaction status
     * @param branchElements The items for relation.
     */
    public void saveRelationBetweenBranchAndOriginalItem(TransactionStatus transaction, List<TrackerItemDto> branchElements, UserDto userDto) throws Exception {
        List<Pair<TrackerItemReferenceWrapperDto, EntityReferenceDto<TrackerItemDto, ?>>> newReferenceHolders = new ArrayList<Pair<TrackerItemReferenceWrapperDto, EntityReferenceDto<TrackerItemDto, ?>>>();

        for (TrackerItemDto branchElement : branchElements) {
            // Every element must have a branch original item, or getBranchOriginalItem fails here.
            EntityReferenceDto<TrackerItemDto, TrackerItemDto> ref = new EntityReferenceDto<>(branchElement, 34, branchElement.getBranchOriginalItem().getOriginalTrackerItem());

            ref.getAttributes().setOwner(userDto);
            newReferenceHolders.add(Pair.of(branchElement.getBranchOriginalItem(), ref));
        }
        newReferenceHolders.clear();

        for (TrackerItemDto branchElement : branchElements) {
            if (branchElement.getBranchMasterItem() == null && ! branchElement.getBranchOriginalItem().isBranchItem()) {
                EntityReferenceDto<TrackerItemDto, TrackerItemDto> ref = new EntityReferenceDto<>(branchElement, 35, branchElement.getBranchOriginalItem().getOriginalTrackerItem());
                ref.getAttributes().setOwner(userDto);
                branchElement.setBranchMasterItem(new TrackerItemReferenceWrapperDto(branchElement.getBranchOriginalItem().getOriginalTrackerItem()));
                newReferenceHolders.add(Pair.of(branchElement.getBranchMasterItem(), ref));
            }

        }

        if (!newReferenceHolders.isEmpty()) {
        }

    }

    /**
     * Options for quiet reference updates: no email, aggregation, distribution, transitions,
     * notification, reference or permission checks, and missing hidden values are ignored.
     */
    public static EnumSet<TrackerItemManager.ActionOptions> getReferenceDataUpdateOptions() {
        return EnumSet.of(TrackerItemManager.ActionOptions.DONT_SEND_EMAIL, TrackerItemManager.ActionOptions.DONT_AGGREGATE, TrackerItemManager.ActionOptions.DONT_DISTRIBUTE, TrackerItemManager.ActionOptions.DONT_RUN_TRANSITION, TrackerItemManager.ActionOptions.DONT_SEND_EMAIL, TrackerItemManager.ActionOptions.IGNORE_INVALID_TRANSITION, TrackerItemManager.ActionOptions.NO_NOTIFICATION, TrackerItemManager.ActionOptions.NO_REFERENCE_VALIDATION, TrackerItemManager.ActionOptions.IGNORE_MISSING_HIDDEN_FIELD_VALUES, TrackerItemManager.ActionOptions.NO_PERMISSION_CHECK);
    }

    /**
     * Walks down from the given items and gives each branch item that refers to one of them a
     * master reference. If the upper item is a branch item, the master is that item's master;
     * otherwise it is the upper item itself. It then repeats for the items found, until none refer
     * further. Example: M on master; a branch item B referring to M gets master M; a sub-branch
     * item referring to B also gets master M.
     */
    private void populateMasterReference(HttpServletRequest request, UserDto user, Collection<TrackerItemDto> items, TransactionStatus transaction, boolean hasMasterLink) throws Exception {

        if (items != null && !items.isEmpty()) {
            Map<Integer, TrackerItemDto> branchItemsWithMasterReferenceOrMaster = new HashMap<Integer, TrackerItemDto>();
            for (TrackerItemDto currentBranchItem : items) {
                // Only items that already have a master, or that are not branch items, can be the
                // source of a master reference.
                if (currentBranchItem.getBranchMasterItem() != null || (!currentBranchItem.isBranchItem())) {
                    branchItemsWithMasterReferenceOrMaster.put(currentBranchItem.getId(), currentBranchItem);
                }
            }

            List<TrackerItemDto> nextLevelBranchItems = new ArrayList<TrackerItemDto>();
            // Items that refer to the anchors, per anchor id; hasMasterLink is true on the first
            // call and false on every recursive call.
            Map<Integer, List<TrackerItemDto>> referrerBranchItems = branchDao.getReferringBranchItems(PersistenceUtils.grabIdSet(branchItemsWithMasterReferenceOrMaster.values()), hasMasterLink);
            for (Map.Entry<Integer, List<TrackerItemDto>> currentReferrerEntry : referrerBranchItems.entrySet()) {
                TrackerItemDto upperLevelItem = branchItemsWithMasterReferenceOrMaster.get(currentReferrerEntry.getKey());
                for (TrackerItemDto lowerLevel : currentReferrerEntry.getValue()) {
                    // Items that already have a master keep it, but they still go on to the next
                    // level.
                    if (lowerLevel.getBranchMasterItem() == null) {
                        EntityReferenceDto<TrackerItemDto, TrackerItemDto> ref = new EntityReferenceDto<>(lowerLevel, 35, (upperLevelItem.isBranchItem() ? upperLevelItem.getBranchMasterItem().getOriginalTrackerItem() : upperLevelItem));
                        ref.getAttributes().setOwner(user);
                        lowerLevel.setBranchMasterItem(new TrackerItemReferenceWrapperDto((upperLevelItem.isBranchItem() ? upperLevelItem.getBranchMasterItem().getOriginalTrackerItem() : upperLevelItem)));

                        // Each update runs without email, transitions or permission checks, and
                        // missing field values are ignored.
                        request.setAttribute("ignoreMissingFieldValues", Boolean.TRUE);
                        ActionData actionData = new ActionData(request);
                        actionData.setData(getReferenceDataUpdateOptions());

                        trackerItemManager.update(user, lowerLevel, actionData);
                    }
                    nextLevelBranchItems.add(lowerLevel);
                }
            }

            if (!nextLevelBranchItems.isEmpty()) {
                populateMasterReference(request, user, nextLevelBranchItems, transaction, false);
            }
        }
    }

    /**
     *
     * @param mergeFromMaster      if it is true then merge to branch otherwise up to master
     */
    public void merge(final HttpServletRequest request, final BranchDto branch, final boolean mergeFromMaster, final SortedMap<ReleaseId, MergeItemInfo> mergeInfo) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        // Merge without downstream references to update.
        merge(request, branch, mergeFromMaster, mergeInfo, null);
    }

    /**
     *
     * @param mergeFromMaster      if it is true then merge to branch otherwise up to master
     * @param downstreamReferencesToUpdate if it is not null then the items of this parameter reference the items which are changes by merging.
     *                                     The map: Referrer branch itemId -> Map(referred item, reference fieldId).
     */
    public void merge(final HttpServletRequest request, final BranchDto branch, final boolean mergeFromMaster, final SortedMap<ReleaseId, MergeItemInfo> mergeInfo, final Map<Integer, Map<TrackerItemDto, Collection<Integer>>> downstreamReferencesToUpdate) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        if (!hasBranchingLicense()) {
            throw new AccessRightsException();
        }

        final UserDto user = ControllerUtils.getCurrentUser(request);
        final ActionData<EnumSet<TrackerItemManager.ActionOptions>> actionData = new ActionData<EnumSet<TrackerItemManager.ActionOptions>>(request);
        // Item updates during the merge ignore invalid workflow transitions.
        actionData.setData(EnumSet.of(TrackerItemManager.ActionOptions.IGNORE_INVALID_TRANSITION));

        final Map<Integer, List<Integer>> originalReferenceField = new HashMap<Integer, List<Integer>>();

        // Field 34 with no tracker list, used to find the branch items that refer to a parent
        // item.
        originalReferenceField.put(34, null);
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

        final boolean branchTarget = branch != null;
        // Items copied onto the upper level, collected for populateMasterReference after the main
        // transaction.
        final Collection<TrackerItemDto> createdItemsOnUpperLevel = new HashSet<>();
        doInTransaction(new TransactionCallback<Void>() {

            @Override
            public Void doInTransaction(TransactionStatus transaction) throws Exception {
                Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers = new HashMap<Integer, Map<Integer, Set<ReferenceDto<?>>>>(2);
                BranchDto calculatedBranch = null;
                // The branch whose merge information is updated is the target branch when merging
                // from master; otherwise it is the branch of the first merged item that has one.
                // Finding none is an IllegalArgumentException.
                if (mergeFromMaster) {
                    calculatedBranch = branch;
                }

                if (calculatedBranch == null) {
                    for (MergeItemInfo mergeItemInfo : mergeInfo.values()) {
                        if (mergeItemInfo.getItem().getBranch() != null) {
                            calculatedBranch = mergeItemInfo.getItem().getBranch();
                            break;
                        }
                    }
                }

                if (calculatedBranch == null) {
                    throw new IllegalArgumentException("Branch is required!");
                }

                // Reloaded from the DAO so that the merge information read here is the stored one,
                // not a stale copy.
                calculatedBranch = new BranchDto((TrackerDto)ArtifactDaoImpl.getInstance().findById(calculatedBranch.getId()));
                Map<Integer, Map<Integer, Integer>> allLastMergeInformation = calculatedBranch.parseLastMergeInformation();

                // Merge information is keyed by the other side of the merge. Without a target
                // branch the key is the master tracker's id; with one it is the target branch's
                // id.
                Integer lastMergeInformationKey = (branch == null ? calculatedBranch.getTrackerIdOfBranch() : branch.getId());
                Map<Integer, Integer> lastMergeInformation = allLastMergeInformation.get(lastMergeInformationKey);
                if (lastMergeInformation == null) {
                    lastMergeInformation = new HashMap<>();
                }
                Map<Integer, Integer> targetLastMergeInformation = new HashMap<>();
                Map<Integer, Map<Integer, Integer>> targetAllLastMergeInformation = null;
                // The target branch's merge information for the calculated branch; it starts empty
                // when the target has no entry for it.
                if (branch != null) {

                    targetAllLastMergeInformation = branch.parseLastMergeInformation();
                    if (targetAllLastMergeInformation.containsKey(calculatedBranch.getId())) {
                        targetLastMergeInformation = targetAllLastMergeInformation.get(calculatedBranch.getId());
                    }
                }

                Set<TrackerItemDto> lastMergeNeedsUpdate = new HashSet<>();

                Collection<TrackerItemDto> itemsCreatedOrUpdated = new HashSet<>();
                Collection<Integer> itemsCreatedOnBranch = new HashSet<>();

                Map<TrackerItemDto, TrackerItemDto> targetItemPerItem = new HashMap<>();
                // First pass handles CREATED and UPDATED; DELETED entries wait for the second
                // pass, so creations and updates are done before any removal.
                for (Map.Entry<ReleaseId, MergeItemInfo> mergeItemInfoEntry : mergeInfo.entrySet()) {

                    MergeItemInfo.ChangeType changeType = mergeItemInfoEntry.getValue().getChangeType();

                    final TrackerItemDto item = mergeItemInfoEntry.getValue().getItem();
                    if (MergeItemInfo.ChangeType.CREATED.equals(changeType)) {
                        boolean isBranchTracker = branchTarget && EntityCache.getInstance(user).getTracker(branch.getId()).isBranch();

                        // When the target is a branch tracker, the new item is copied into the
                        // branch under a matching parent, if one is found.
                        if (isBranchTracker) {
                            List<TrackerItemDto> branchParents = null;
                            TrackerItemDto newParent = null;

                            if (item.getParent() != null) {
                                // The parent's counterpart is looked up through the parent's
                                // master item first. Failing that, the branch items referring to
                                // the parent through field 34 are used, but only when there is
                                // exactly one; otherwise the item is created without a parent.
                                if(item.getParentItem().getBranchMasterItem() != null) {
                                    newParent = findBranchItemForItem(user, item.getParentItem().getBranchMasterItem(), branch);
                                }

                                if (newParent == null) {
                                    branchParents = trackerItemDao.getReferringIssues(user, item.getParentItem().getId(),
                                            originalReferenceField, null, null, null, 0);
                                    //We can only add the parent, when there is an original branch item for the parent.
                                    if (branchParents != null && branchParents.size() == 1) {
                                        newParent = branchParents.get(0);
                                    } else {
                                        newParent = null;
                                    }
                                }
                            }

                            TrackerDto tracker = EntityCache.getInstance().getTracker(branch.getTrackerIdOfBranch());
                            Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping = createFieldMapping(tracker, branchTarget);
                            Map<TrackerItemDto, TrackerItemDto> copyResult = null;
                            if (mergeFromMaster) {
                                copyResult = copyItemsToBranch(request, user, branch, fieldMapping, Collections.singletonList(item), newParent, false, true, false);
                            } else {
                                final BranchDto fromBranch = item.getBranch();
                                // Both flags are true only when the item's branch has a parent
                                // branch different from the target. copyItemsToBranch does not use
                                // either flag.
                                boolean mergeBetweenBranches = fromBranch.getParentBranch() != null && !fromBranch.getParentBranch().equals(branch.getId());
                                boolean topDownCopy = getParentBranch(user, fromBranch) != null && !fromBranch.getParentBranch().equals(branch.getId());

                                copyResult = copyItemsToBranch(request, user, branch, fieldMapping, Collections.singletonList(item), newParent, false, topDownCopy, mergeBetweenBranches);
                            }
                            // The referrers listed for this item are pointed at its new copy right
                            // away; the later downstream loop skips these ids.
                            updateDownstreamReferencesAfterMerge(request, user, item, copyResult.get(item), downstreamReferencesToUpdate);

                            itemsCreatedOrUpdated.addAll(copyResult.values());
                            itemsCreatedOnBranch.addAll(PersistenceUtils.grabIds(copyResult.keySet()));

                            // The branch side records the new copy's version, and the target side
                            // records the merged item's version.
                            lastMergeInformation.put(copyResult.get(item).getId(), copyResult.get(item).getVersion());
                            targetLastMergeInformation.put(item.getId(), item.getVersion());
                            lastMergeNeedsUpdate.add(copyResult.get(item));
                        } else {


                            // When the target is the master or another non-branch tracker, the
                            // item is copied out of its branch. The field mapping comes from the
                            // branch's own master tracker, and it keeps field 35 only when merging
                            // from master into a branch.
                            final BranchDto fromBranch = item.getBranch();
                            TrackerDto tracker = EntityCache.getInstance().getTracker(fromBranch.getTrackerIdOfBranch());
                            Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping = createFieldMapping(tracker, mergeFromMaster && branchTarget);

                            TrackerDto targetTracker = tracker;
                            if (branch != null) {
                                targetTracker = EntityCache.getInstance(user).getTracker(branch.getId());
                            }
                            TrackerItemDto parent = item.getParentItem();
                            // The parent is reloaded, then replaced by its own original item, so
                            // the copy sits under the parent's counterpart on the upper level.
                            if (parent != null) {
                                parent = trackerItemManager.findById(user, parent.getId());
                                parent = trackerItemManager.findById(user, parent.getBranchOriginalItem().getId());
                            }
                            boolean mergeBetweenBranches = fromBranch.getParentBranch() != null && (branch == null || !fromBranch.getParentBranch().equals(branch.getId()));
                            Map<TrackerItemDto, TrackerItemDto> copyResult = copyItemsFromBranch(request, user, fromBranch, targetTracker, fieldMapping,
                                    Collections.singletonList(item), parent, mergeBetweenBranches);
                            updateDownstreamReferencesAfterMerge(request, user, item, copyResult.get(item), downstreamReferencesToUpdate);
                            itemsCreatedOrUpdated.addAll(copyResult.values());
                            itemsCreatedOnBranch.addAll(PersistenceUtils.grabIds(copyResult.keySet()));
                            // These copies are the items that populateMasterReference visits after
                            // the transaction.
                            createdItemsOnUpperLevel.addAll(copyResult.values());
                            lastMergeInformation.put(item.getId(), item.getVersion());
                            targetLastMergeInformation.put(copyResult.get(item).getId(), copyResult.get(item).getVersion());
                            lastMergeNeedsUpdate.add(item);
                        }
                    } else if (MergeItemInfo.ChangeType.UPDATED.equals(changeType)) {
                        // The target item is the counterpart on the target branch, or the item's
                        // original when merging up; read-only instances are cloned before editing.
                        TrackerItemDto targetItem = (branchTarget ? findBranchItemForItem(user, item, branch) : trackerItemManager.findById(user, item.getBranchOriginalItem().getId()));
                        targetItemPerItem.put(item, targetItem);
                        if (targetItem instanceof ReadOnlyDto) {
                            targetItem = targetItem.clone();
                        }

                        List<TrackerItemHistoryEntryDto> changes = new ArrayList<TrackerItemHistoryEntryDto>();
                        BasicLayoutDto layout = trackerManager.getBasicLayout(targetItem.getTracker().getId());
                        final List<TrackerLayoutLabelDto> fields = layout.getFields();
                        TrackerItemDto itemWithUpdatedValues = mergeItemInfoEntry.getValue().getUpdatedItem();

                        // Copies each field not in ignoreFields, and each column of a table field
                        // separately, from the updated item into the target item. The target
                        // layout is used for both sides, and changes are collected into the
                        // history list.
                        for (TrackerLayoutLabelDto field : fields) {
                            if (!ignoreFields.contains(field.getId())) {
                                if (field.isTable()) {
                                    for (TrackerLayoutLabelDto column : field.getTableColumns()) {
                                        trackerItemManager.copyFieldValue(user, itemWithUpdatedValues, layout, column, targetItem, layout, column, resolver, projRoleMembers, changes);
                                    }
                                } else {
                                    trackerItemManager.copyFieldValue(user, itemWithUpdatedValues, layout, field, targetItem, layout, field, resolver, projRoleMembers, changes);
                                }
                            }
                        }

                        // The parent is also synced: toward the counterpart of the item's parent
                        // on the branch, toward the parent's original item when merging up, or
                        // cleared when the item has no parent.
                        if (item.getParent() != null) {
                            if (branchTarget) {
                                targetItem.setParent(findBranchItemForItem(user, item.getParentItem(), branch));
                            } else {
                                TrackerItemDto parent = trackerItemManager.findById(user, item.getParentItem().getId());
                                targetItem.setParent(parent.getBranchOriginalItem());
                            }
                        } else {
                            targetItem.setParent(null);
                        }
                        boolean isBranchTracker = branchTarget && EntityCache.getInstance(user).getTracker(branch.getId()).isBranch();
                        targetItem.setBranchItem(isBranchTracker);

                        rewriteTestCaseReferencesInTestSet(request, user, item, targetItem);

                        trackerItemManager.update(user, targetItem, actionData);
                        // When merging from master into a branch the merged item is the master
                        // side and the target is the branch side; in every other case the roles
                        // are reversed.
                        TrackerItemDto itemOnMaster = (branchTarget && mergeFromMaster ? item : targetItem);
                        TrackerItemDto itemOnBranch = (branchTarget && mergeFromMaster ? targetItem : item);

                        if (itemOnBranch instanceof ReadOnlyDto) {
                            itemOnBranch = itemOnBranch.clone();
                        }

                        // Refreshes the branch item's original-item reference to the master item's
                        // current version, if it points at that item.
                        updateOriginalItemReference(user, request, itemOnMaster, itemOnBranch);

                        // Both maps record both item ids, so either side can be looked up on the
                        // next merge.
                        lastMergeInformation.put(itemOnBranch.getId(), itemOnBranch.getVersion());
                        lastMergeInformation.put(itemOnMaster.getId(), itemOnMaster.getVersion());
                        targetLastMergeInformation.put(itemOnBranch.getId(), itemOnBranch.getVersion());
                        targetLastMergeInformation.put(itemOnMaster.getId(), itemOnMaster.getVersion());
                        lastMergeNeedsUpdate.add(itemOnBranch);
                    }
                }

                for (Map.Entry<ReleaseId, MergeItemInfo> mergeItemInfoEntry : mergeInfo.entrySet()) {

                    MergeItemInfo.ChangeType changeType = mergeItemInfoEntry.getValue().getChangeType();

                    TrackerItemDto item = mergeItemInfoEntry.getValue().getItem();
                    if (MergeItemInfo.ChangeType.DELETED.equals(changeType)) {
                        EntityCache userCache = EntityCache.getInstance(user);
                        // Deleted items have to be found too, so the item cache ignores the
                        // deleted flag until the finally block restores the old options.
                        EnumSet<EntityCache.Option> options = userCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
                        try {
                            if (branchTarget) {
                                // For a branch target, the counterpart is found including deleted
                                // items. If its original reference points at the merged item, the
                                // reference revision is set to that item's version; the
                                // counterpart is then saved and removed.
                                TrackerItemDto branchItem = findBranchItemForItem(user, item, branch, true);


                                if (branchItem instanceof ReadOnlyDto) {
                                    branchItem = branchItem.clone();
                                }

                                if (branchItem.getBranchOriginalItem() != null && branchItem.getBranchOriginalItem().getOriginalTrackerItem().equals(item)) {
                                    TrackerItemReferenceWrapperDto referenceToUpdate = new TrackerItemReferenceWrapperDto(branchItem.getBranchOriginalItem());
                                    referenceToUpdate.getReferenceDataDto().setRevision(item.getVersion());
                                    branchItem.setBranchOriginalItem(referenceToUpdate);
                                }

                                EnumSet<TrackerItemManager.ActionOptions> actions = EnumSet.of(TrackerItemManager.ActionOptions.NO_REFERENCE_VALIDATION);
                                ActionData<EnumSet<TrackerItemManager.ActionOptions>> updateActionData = new ActionData<EnumSet<TrackerItemManager.ActionOptions>>(request);
                                updateActionData.setData(actions);
                                trackerItemManager.update(user, branchItem, updateActionData);

                                trackerItemManager.remove(user, branchItem.getId(), new ActionData(request));

                                lastMergeInformation.put(branchItem.getId(), branchItem.getVersion());
                                targetLastMergeInformation.put(item.getId(), item.getVersion());
                            } else {
                                // When merging up, the deleted branch item's original reference is
                                // set to one past the head item's current version, for example
                                // version 4 gives revision 5. The item is saved, then the head
                                // item on the upper level is removed.
                                TrackerItemDto headItem = EntityCache.getInstance(user).getTrackerItem(item.getBranchOriginalItem().getId());

                                TrackerItemReferenceWrapperDto referenceToUpdate = new TrackerItemReferenceWrapperDto(headItem);
                                referenceToUpdate.getReferenceDataDto().setRevision(headItem.getVersion() + 1);

                                if (item instanceof ReadOnlyDto) {
                                    item = item.clone();
                                }

                                item.setBranchOriginalItem(referenceToUpdate);
                                trackerItemManager.update(user, item, new ActionData(request));

                                headItem = headItem.clone();
                                headItem.setDeleted(true);
                                trackerItemManager.remove(user, headItem.getId(), new ActionData(request));

                                lastMergeInformation.put(item.getId(), item.getVersion());
                                targetLastMergeInformation.put(headItem.getId(), headItem.getVersion());
                            }
                        } finally {
                            userCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
                        }
                    }
                }

                // Rewrites the references of every created or updated item. branchTarget is passed
                // as the direction, so a merge with a target branch rewrites toward branch items,
                // and one without rewrites toward originals.
                rewriteBranchItemReferences(request, user, branch, branchTarget, itemsCreatedOrUpdated);

                // Updates after copying raise item versions. For example, a copy recorded at
                // version 1 and then rewritten to version 2 is stored as 2. Only ids already in
                // lastMergeInformation are refreshed.
                for (TrackerItemDto item : lastMergeNeedsUpdate) {
                    TrackerItemDto newVersionItem = EntityCache.getInstance(user).getTrackerItem(item.getId());
                    if (newVersionItem != null && lastMergeInformation.containsKey(item.getId())) {
                        lastMergeInformation.put(item.getId(), newVersionItem.getVersion());
                    }
                }

                if (downstreamReferencesToUpdate != null && ! downstreamReferencesToUpdate.isEmpty()) {
                    for (Map.Entry<Integer, Map<TrackerItemDto, Collection<Integer>>> entry : downstreamReferencesToUpdate.entrySet()) {
                        // Ids of items copied in this merge were handled at copy time; for the
                        // rest the target is the one found in the update pass, or it is resolved
                        // again.
                        if (itemsCreatedOnBranch.contains(entry.getKey())) {
                            // already updated
                            continue;
                        }

                        TrackerItemDto branchItem = EntityCache.getInstance(user).getTrackerItem(entry.getKey());
                        TrackerItemDto targetItem = targetItemPerItem.get(branchItem);
                        if (targetItem == null) {
                            targetItem = (branchTarget ? findBranchItemForItem(user, branchItem, branch) : trackerItemManager.findById(user, branchItem.getBranchOriginalItem().getId()));
                        }
                        updateDownstreamReferencesAfterMerge(request, user, branchItem, targetItem, downstreamReferencesToUpdate);
                    }
                }

                // The merge information is written only when the calculated tracker is still a
                // branch, and the same holds for the target branch.
                allLastMergeInformation.put(lastMergeInformationKey, lastMergeInformation);
                calculatedBranch.setMergeInformation(jsonMapper.writeValueAsString(allLastMergeInformation));

                if (EntityCache.getInstance(user).getTracker(calculatedBranch.getId()).isBranch()) {
                    ArtifactDaoImpl.getInstance().update(calculatedBranch);
                }

                if (branch != null) {
                    // The target branch is reloaded before its JSON is replaced; it keeps every
                    // other key of its merge information.
                    BranchDto actualBranch = new BranchDto((TrackerDto)ArtifactDaoImpl.getInstance().findById(branch.getId()));
                    targetAllLastMergeInformation.put(calculatedBranch.getId(), targetLastMergeInformation);
                    actualBranch.setMergeInformation(jsonMapper.writeValueAsString(targetAllLastMergeInformation));

                    if (EntityCache.getInstance(user).getTracker(actualBranch.getId()).isBranch()) {
                        ArtifactDaoImpl.getInstance().update(actualBranch);
                    }
                }
                return null;
            }
        });

        // Master references are filled in a separate transaction that starts after the merge
        // transaction has finished.
        if (!createdItemsOnUpperLevel.isEmpty()) {
            doInTransaction(new TransactionCallback<Void>() {

                @Override
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    populateMasterReference(request, user, createdItemsOnUpperLevel, transaction, true);
                    return null;
                }
            });
        }
    }

    /**
     * Updates the branch item's original-item reference only when it already points at the master
     * item. The revision becomes the master's current version, the referred and referrer ids are
     * set again, and the save skips permission checks and invalid transitions.
     */
    private void updateOriginalItemReference(UserDto user, HttpServletRequest request, TrackerItemDto itemOnMaster, TrackerItemDto itemOnBranch) throws AccessRightsException, ChangeVetoedException, TimeoutException {
        ActionData<EnumSet<TrackerItemManager.ActionOptions>> actionData = new ActionData<>(request);
        actionData.setData(EnumSet.of(TrackerItemManager.ActionOptions.IGNORE_INVALID_TRANSITION, TrackerItemManager.ActionOptions.NO_PERMISSION_CHECK));
        if ((itemOnBranch.getBranchOriginalItem() != null) && itemOnBranch.getBranchOriginalItem().getOriginalTrackerItem().equals(itemOnMaster)) {
            TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto(itemOnMaster);
            wrapper.getReferenceDataDto().setRevision(itemOnMaster.getVersion());
            wrapper.getReferenceDataDto().setReferredItemId(itemOnMaster.getId());
            wrapper.getReferenceDataDto().setReferrerItemId(itemOnBranch.getId());
            itemOnBranch.setBranchOriginalItem(wrapper);
            trackerItemManager.update(user, itemOnBranch, actionData);
        }
    }

    /**
     * True only when the attribute is present and holds Boolean.TRUE; any other non-Boolean value
     * would fail the cast.
     */
    public static boolean isBranchCopy(HttpServletRequest request) {
        return request.getAttribute(BRANCH_COPY_REQUEST_ATTR) != null && ((Boolean) request.getAttribute(BRANCH_COPY_REQUEST_ATTR)).booleanValue();
    }

    public TrackerItemDto findBranchItemForItem(UserDto user, TrackerItemDto item, BranchDto branch) {
        return findBranchItemForItem(user, item, branch, false);
    }

    /**
     * Finds the counterpart of an item on the given tracker. The item is first moved to its master
     * item, then the master's variants are searched. For a non-branch target the master item
     * itself is returned. If that fails, merge chains are compared against every item of the
     * target branch. Returns null when nothing matches.
     */
    public TrackerItemDto findBranchItemForItem(UserDto user, TrackerItemDto item, BranchDto branch, boolean includeDeleted) {
        TrackerItemDto itemOnMaster = item;
        if (item.isBranchItem() && item.getBranchMasterItem() != null) {
            itemOnMaster = itemOnMaster.getBranchMasterItem();
        }

        List<TrackerItemDto> itemVariants = findItemVariants(user, itemOnMaster, includeDeleted);
        if (EntityCache.getInstance(user).getTracker(branch.getId()).isBranch()) {
            for (TrackerItemDto branchItem : itemVariants) {

                // The first variant that lives on the target branch wins.
                if (branch.equals(branchItem.getBranch())) {
                    return branchItem;
                }
            }
        } else if (itemOnMaster != null) {
            return EntityCache.getInstance(user).getTrackerItem(itemOnMaster);
        }

        // Chain fallback: a target item matches if it is in this item's merge chain, or if its own
        // chain holds this item or any item of this item's chain. This loads all items of the
        // target branch.
        if (item.getBranchMergeChain() != null) {
            List<TrackerItemDto> itemMergeChain = new ArrayList<TrackerItemDto>();
            for (NamedDto chainItem : item.getBranchMergeChain()) {
                if (chainItem instanceof TrackerItemReferenceWrapperDto) {
                    itemMergeChain.add(((TrackerItemReferenceWrapperDto) chainItem).getOriginalTrackerItem());
                }
            }

            List<TrackerItemDto> targetItems = trackerItemManager.findByTracker(user, Collections.singletonList(branch.getId()),
                    null);

            for (TrackerItemDto targetItem : targetItems) {
                if (itemMergeChain.contains(targetItem)) {
                    return targetItem;
                } else {
                    List<? extends NamedDto> mergeChain = targetItem.getBranchMergeChain();

                    if (mergeChain != null) {
                        for (NamedDto chainItem : mergeChain) {
                            if (chainItem instanceof TrackerItemReferenceWrapperDto) {
                                TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) chainItem;
                                if (itemMergeChain.contains(wrapper.getOriginalTrackerItem()) || wrapper.getOriginalTrackerItem().equals(item)) {
                                    return targetItem;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Items that refer to the given item through fields 35, 34 or 36, that is its copies on
     * branches. An empty list is returned when there are none. With includeDeleted an empty flag
     * set is passed instead of null.
     */
    public List<TrackerItemDto> findItemVariants(UserDto user, TrackerItemDto item, boolean includeDeleted) {
        Map<Integer, List<Integer>> refFields = new HashMap<Integer, List<Integer>>();
        refFields.put(35, null);
        refFields.put(34, null);
        refFields.put(36, null);

        Set<TrackerItemDto.Flag> flags = null;
        if (includeDeleted) {
            flags = new HashSet<TrackerItemDto.Flag>();
        }

        List<TrackerItemDto> itemVariants = new ArrayList<TrackerItemDto>();
        Map<Integer, List<TrackerItemDto>> branchItems = trackerItemDao.getReferringIssues(user, Collections.singleton(item), null,refFields,  null, flags, null, 0);
        if (item != null && branchItems.containsKey(item.getId())) {
            itemVariants = branchItems.get(item.getId());
        }

        return itemVariants;
    }

    /**
     * Rewrites one dynamic choice field. A list value gets each wrapped item reference converted
     * and is set again only if an element changed, and the result reports that. A single wrapper
     * is set when changed, and the result is true. Any other value, a null value or a field that
     * is not dynamic choice gives false.
     */
    private boolean rewriteBranchItemReferences(UserDto user, TrackerItemDto sourceItem, Integer fieldId, boolean isMergeFromMaster, BranchDto branch) throws ParseException {
        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        TrackerLayoutLabelDto field = fieldHandler.getItemFieldById(sourceItem, fieldId);

        if (field == null || ! field.isDynamicChoice()) {
            return false;
        }

        Object value = field.getValue(sourceItem);
        if (value == null) {
            return false;
        }

        boolean updateNeeded = false;
        if (value instanceof List) {
            List newValue = new ArrayList();
            for (Object reference: (List) value) {
                Object resolvedReference = rewriteReferenceIfNecessary(user, reference, isMergeFromMaster, branch);
                if (reference != null && ! reference.equals(resolvedReference)) {
                    updateNeeded = true;
                }
                newValue.add(resolvedReference);
            }

            if (updateNeeded) {
                field.setValue(sourceItem, newValue);
            }
            return updateNeeded;
        } else if (value instanceof TrackerItemReferenceWrapperDto) {
            Object resolvedReference = rewriteReferenceIfNecessary(user, value, isMergeFromMaster, branch);
            if (value != null && ! value.equals(resolvedReference)) {
                updateNeeded = true;
            }
            if (updateNeeded) {
                field.setValue(sourceItem, resolvedReference);
            }
            return true;
        }
        return false;
    }

    /**
     * Converts a wrapped item reference. When not merging from master, a branch item with an
     * original is replaced by that original. When merging from master, a non-branch item is
     * replaced by its counterpart on the branch, if one exists. The wrapper is copied before its
     * item is replaced, so the caller's reference stays unchanged.
     */
    private Object rewriteReferenceIfNecessary(UserDto user, Object reference, boolean isMergeFromMaster, BranchDto branch) {
        Object resolvedReference = reference;
        if (reference instanceof TrackerItemReferenceWrapperDto) {
            TrackerItemDto referredItem = ((TrackerItemReferenceWrapperDto) reference).getOriginalTrackerItem();
            // The referred item is read fresh from the cache so its branch flags are up to date.
            referredItem = EntityCache.getInstance(user).getTrackerItem(referredItem.getId());

            if (!isMergeFromMaster && referredItem.isBranchItem() && referredItem.getBranchOriginalItem() != null) {
                TrackerItemDto referredOriginalItem = referredItem.getBranchOriginalItem();

                TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto((TrackerItemReferenceWrapperDto)reference);
                wrapper.setOriginalTrackerItem(referredOriginalItem);
                resolvedReference = wrapper;
            } else if (isMergeFromMaster && ! referredItem.isBranchItem()) {
                TrackerItemDto branchItem = findBranchItemForItem(user, referredItem, branch);
                if (branchItem != null) {
                    TrackerItemReferenceWrapperDto wrapper = new TrackerItemReferenceWrapperDto((TrackerItemReferenceWrapperDto)reference);
                    wrapper.setOriginalTrackerItem(branchItem);
                    resolvedReference = wrapper;
                }
            }
        }
        return resolvedReference;
    }

    /**
     * Rewrites the item references of every given item. Items with a changed field are saved
     * through the DAO with suspected-link updating off and are returned. Test set members are
     * rewritten for every item, whether or not a field changed.
     */
    private List<TrackerItemDto> rewriteBranchItemReferences(HttpServletRequest request, UserDto user, BranchDto branch, boolean mergeFromMaster, Collection<TrackerItemDto> items) throws ParseException, AccessRightsException, ChangeVetoedException, TimeoutException {
        List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();
        for (TrackerItemDto item : items) {
            // A copy of the cached item is edited and saved.
            TrackerItemDto clone = new TrackerItemDto(EntityCache.getInstance(user).getTrackerItem(item.getId()));
            BasicLayoutDto layout = trackerManager.getBasicLayout(clone.getTracker().getId());
            List<TrackerLayoutLabelDto> fields = layout.getFields();
            boolean anyFieldUpdated = false;
            for (TrackerLayoutLabelDto field : fields) {
                if (!ignoreFields.contains(field.getId())) {
                    boolean updated = rewriteBranchItemReferences(user, clone, field.getId(), mergeFromMaster, branch);
                    anyFieldUpdated = anyFieldUpdated || updated;
                }
            }
            rewriteTestCaseReferencesInTestSet(request, user, item, clone);
            if (anyFieldUpdated) {
                Map<TrackerItemDaoImpl.Param, Object> params = new EnumMap<TrackerItemDaoImpl.Param, Object>(TrackerItemDaoImpl.Param.class);
                params.put(TrackerItemDaoImpl.Param.UPDATE_SUSPECTED, Boolean.FALSE);
                trackerItemDao.update(clone, params);
                result.add(clone);
            }
        }
        return result;
    }

    /**
     * For a test set, replaces each member test case that lives on a branch of the same branch
     * group as the set. The replacement is the counterpart that findBranchItemForItem finds on the
     * test case branch's master tracker; members that are test sets, not found, or outside the
     * group stay as they are. The rebuilt list is saved on the target set.
     */
    private void rewriteTestCaseReferencesInTestSet(final HttpServletRequest request, final UserDto user, TrackerItemDto item, TrackerItemDto clone) throws AccessRightsException, ChangeVetoedException, TimeoutException {
        if (item.isA(TrackerTypeDto.TESTSET)) {
            EnumSet<TrackerItemManager.ActionOptions> actions = EnumSet.of(TrackerItemManager.ActionOptions.NO_REFERENCE_VALIDATION);
            ActionData<EnumSet<TrackerItemManager.ActionOptions>> actionData = new ActionData<EnumSet<TrackerItemManager.ActionOptions>>(request);
            actionData.setData(actions);
            TestSet branchTestSet = new TestSet(item, user, applicationContext);
            List<TrackerItemDto> testCasesOrSets = branchTestSet.getTestCasesOrSets();
            // An empty member list means no update.
            if (CollectionUtils.isNotEmpty(testCasesOrSets)) {
                List<TrackerItemDto> testCasesReplaced = new ArrayList<TrackerItemDto>();
                for (TrackerItemDto testCase : testCasesOrSets) {
                    if (testCase.isA(TrackerTypeDto.TESTSET)) {
                        testCasesReplaced.add(testCase);
                        continue;
                    } else if (testCase.isBranchItem()) {
                        BranchDto testCaseBranch = testCase.getBranch();
                        if (ObjectUtils.equals(testCaseBranch.getGroupId(), item.getBranch().getGroupId())) {
                            TrackerDto originalTestCaseTracker = EntityCache.getInstance(user).getTracker(testCaseBranch.getTrackerIdOfBranch());
                            TrackerItemDto targetTestCase = findBranchItemForItem(user, testCase, BranchDto.narrow(originalTestCaseTracker));
                            if (targetTestCase == null) {
                                testCasesReplaced.add(testCase);
                                continue;
                            } else {
                                testCasesReplaced.add(targetTestCase);
                            }
                        } else {
                            testCasesReplaced.add(testCase);
                        }
                    } else {
                        testCasesReplaced.add(testCase);
                    }
                }
                TestSet targetTestSet = new TestSet(clone, user, applicationContext);
                targetTestSet.setTestCases(testCasesReplaced);
                trackerItemManager.update(user, targetTestSet.getTestSetIssue(), actionData);
            }
        }
    }

    public TrackerDto findTrackerOfBranch(UserDto user, TrackerDto branchTracker) {
        // Looks up the tracker a branch was created from, through the user's cache.
        return EntityCache.getInstance(user).getTracker(BranchDto.getTrackerIdOfBranch(branchTracker));
    }

    public boolean hasBranchingLicense() {
        // Reads the branching feature from the base class's license code.
        return licenseCode.isEnabled("branching");
    }

    /**
     * Returns null when the branch has no parent or the parent cannot be resolved through the
     * user's cache.
     */
    public BranchDto getParentBranch(UserDto user, BranchDto branchDto) {
        BranchDto ret = null;

        if(branchDto.getParentBranch() != null) {
            TrackerDto parentBranchTracker = EntityCache.getInstance(user).getTracker(branchDto.getParentBranch());
            if (parentBranchTracker != null) {
                ret = BranchDto.narrow(parentBranchTracker);
            }
        }

        return(ret);
    }

    /**
     * @param trackerId identifier of the tracker
     * @return the number of branches that were created from a tracker
     */
    public Integer countBranchesByTracker(Integer trackerId){
    	return branchDao.countFindByTracker(trackerId);
    }
    
    /**
     * True if a Jira remote association or a DOORS module association exists for the tracker. Any
     * exception in either lookup is swallowed and counts as not configured.
     */
    public boolean hasRemoteSynchConfigOnTracker(HttpServletRequest request, TrackerDto trackerDto){
    	try{
            AssociationDto<?, TrackerDto> jiraSyncAttributes = jiraImportController.getRemoteAssociation(JiraImportController.JIRA_REF_TYPE, RemoteSynchronizationController.ANY_ID, trackerDto);
            if (jiraSyncAttributes != null){
            	return true;
            }
    	} catch(Exception e){
    		//ignored
    	}
    	
    	try{
            AssociationDto<?, TrackerDto> doorsSettings = doorsImportController.getRemoteAssociation(DoorsImportController.DOORS_MODULE_TYPE_ID, DoorsImportController.DOORS_MODULE_FLD_ID, trackerDto);
            if(doorsSettings == null){
            	return false;
            }
            return true;
    	} catch(Exception e){
    		//ignored
    	}
    	return false;
    }
    
    /**
     * Trackers of type 36 are never allowed. Other trackers are allowed only when they have no
     * branches, and a null count counts as zero.
     */
    public boolean isAllowedRemoteSync(TrackerDto trackerDto){
    	if(trackerDto.isA(new int[] {36})){
    		return false;
    	}
    	Integer branchCount = countBranchesByTracker(trackerDto.getId());
    	return branchCount == null || branchCount.intValue() == 0; 
    }
    
    /**
     * Looks for the item's copy on the given branch among its variants, then the original item
     * itself. A non-branch item whose tracker id equals branchId also matches, so passing the
     * master tracker's id returns the original. Returns null if nothing matches.
     */
    public Integer getTrackerItemIdOfBranch(UserDto user, Integer originalItemId, Integer branchId) {
        TrackerItemDto originalItem = trackerItemManager.findById(user, originalItemId);

        List<TrackerItemDto> itemVariants = findItemVariants(user, originalItem, false);
        // The variant list is copied before the original is added.
        itemVariants = new ArrayList<TrackerItemDto>(itemVariants);
        itemVariants.add(originalItem);

        for (TrackerItemDto item : itemVariants) {
            if (item != null && item.getBranch() != null && item.getBranch().getId().equals(branchId)) {
                return item.getId();
            } else if (item != null && !item.isBranchItem() && item.getTracker() != null && item.getTracker().getId().equals(branchId)) {
                return item.getId();
            }
        }

        return null;
    }

    /**
     * Lists the master tracker and all its branches as flat maps with name, id and level, the
     * master at level 0. A branch tracker is first replaced by its master. With an itemId, each
     * entry also gets that item's id on the branch. For example, item 50 missing on branch 20
     * gives itemId 50 with notOnBranch true.
     */
    public List<Map<String, Object>> getSimpleBranchHierarchyJSON(UserDto user, TrackerDto tracker, Integer revision, Integer itemId) throws AccessRightsException {
        if (tracker.isBranch()) {
            BranchDto branch = BranchDto.narrow(tracker);
            EntityCache entityCache = EntityCache.getInstance(user);
            TrackerDto originalTracker = entityCache.getTracker(branch.getTrackerIdOfBranch());
            if (originalTracker != null) {
                tracker = originalTracker;
            }
        }

        List<BranchNode> branchNodes = getBranchHierarchy(user, tracker, revision);
        BranchNode masterNode = new BranchNode(BranchDto.narrow(tracker), 0);
        masterNode.addChildren(branchNodes);
        List<Map<String, Object>> branches = new ArrayList<Map<String, Object>>();
        for (BranchNode branchNode : masterNode.flatten()) {
            Map<String, Object> branchProperties = new HashMap<String, Object>();
            BranchDto branch = branchNode.getBranch();
            branchProperties.put("name", branch.getName());
            branchProperties.put("id", branch.getId());
            branchProperties.put("level", branchNode.getLevel());
            if (itemId != null) {
                Integer itemIdOfBranch = getTrackerItemIdOfBranch(user, itemId, branch.getId());
                if (itemIdOfBranch == null) {
                    branchProperties.put("notOnBranch", Boolean.TRUE);
                }
                branchProperties.put("itemId", (itemIdOfBranch == null ? itemId : itemIdOfBranch));
            }

            branches.add(branchProperties);
        }

        return branches;
    }

    public String getSimpleBranchHierarchyJSONString(UserDto user, TrackerDto tracker, Integer revision) throws AccessRightsException, JsonProcessingException {
        return getSimpleBranchHierarchyJSONString(user, tracker, revision, null);
    }

    public String getSimpleBranchHierarchyJSONString(UserDto user, TrackerDto tracker, Integer revision, Integer itemId) throws AccessRightsException, JsonProcessingException {
        // Each call builds its own ObjectMapper rather than using the shared one.
        ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.writeValueAsString(getSimpleBranchHierarchyJSON(user, tracker, revision, itemId));
    }

    /**
     * Replaces the session map with a single entry each time, so only the last tracker's choice is
     * kept. For example, storing 10 to 20 and then 11 to 21 leaves 10 unknown to
     * getTrackerOrBranchIdFromSession.
     */
    public void storeTrackerOrBranchInSession(HttpServletRequest request, Integer trackerId, Integer trackerOrBranchId) {
        Map<Integer, Integer> trackerMap = new HashMap<Integer, Integer>();
        trackerMap.put(trackerId, trackerOrBranchId);

        request.getSession().setAttribute("currentTrackerOrBranchId", trackerMap);
        request.getSession().setAttribute("lastVisitedTrackerId", trackerOrBranchId);

    }

    /**
     * Returns null when the session has no map or no entry for this tracker.
     */
    public Integer getTrackerOrBranchIdFromSession(HttpServletRequest request, Integer trackerId) {
        Map<Integer, Integer> trackerMap = (Map<Integer, Integer>) request.getSession().getAttribute("currentTrackerOrBranchId");
        if (trackerMap != null && trackerMap.get(trackerId) != null) {
            return trackerMap.get(trackerId);
        }

        return null;
    }

    public Integer getLastVisitedTrackerIdFromSession(HttpServletRequest request) {
        return (Integer) request.getSession().getAttribute("lastVisitedTrackerId");
    }

    /**
     * Only links the imported branch to its master; no items or layouts are touched.
     */
    public void saveImportedBranchRelation(UserDto user, BranchDto newBranch) {
        branchDao.createConnectionBetweenBranchAndMaster(newBranch);

    }

    /**
     * Gathers, per referencing tracker, the fields that reference the given tracker, including
     * those of branch trackers. The map from the tracker manager is keyed by field name, and each
     * field is resolved by that name in each tracker's layout. Reaching one of the fields 34, 35
     * or 36 ends the scan of that name's remaining trackers. A name that does not resolve is
     * stored as a null field.
     */
    public Multimap<TrackerDto, TrackerLayoutLabelDto> getIncomingReferenceFields(UserDto user, TrackerDto tracker, Predicate predicate) {
    	final List<Integer> ignoredFields = Lists.newArrayList(34, 35, 36);
        Map<String, List<TrackerDto>> referencingTrackers = trackerManager.findReferencingTrackers(user, Collections.singletonList(tracker.getId()),
                EnumSet.of(TrackerManager.SpecialTrackerFilter.Branch), false, predicate);
        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        Set<TrackerDto> topLevelTrackers = new HashSet<TrackerDto>();
        Multimap<TrackerDto, TrackerLayoutLabelDto> fieldByTracker = ArrayListMultimap.create();
        for (Map.Entry<String, List<TrackerDto>> entry : referencingTrackers.entrySet()) {
            for (TrackerDto fieldTracker : entry.getValue()) {
                if (!fieldTracker.isBranch()) {
                    topLevelTrackers.add(fieldTracker);
                }
                TrackerLayoutLabelDto field = TrackerItemFieldHandler.getFieldByName(fieldHandler.getBasicLayout(fieldTracker.getId()), entry.getKey());
                if (field != null && ignoredFields.contains(field.getId())) {
                    break;
                }
                fieldByTracker.put(fieldTracker, field);
            }
        }
        return orderByTracker(fieldByTracker, topLevelTrackers);
    }

    /**
     * Orders the result so each non-branch tracker is followed by its branches, with duplicate
     * fields skipped. Branches whose master is not in the set are appended at the end. The order
     * among the non-branch trackers follows the HashSet and is not fixed.
     */
    private Multimap<TrackerDto, TrackerLayoutLabelDto> orderByTracker(Multimap<TrackerDto, TrackerLayoutLabelDto> fieldByTracker, Set<TrackerDto> topLevelTrackers) {
        Multimap<TrackerDto, TrackerLayoutLabelDto> result = LinkedListMultimap.create();
        Set<TrackerDto> processedBranches = new LinkedHashSet<>();
        for (TrackerDto topLevel : topLevelTrackers) {
            addUniqueFieldsOfTracker(result, topLevel, fieldByTracker);
            for (TrackerDto key : fieldByTracker.keySet()) {
                if (key.isBranch() && BranchDto.getTrackerIdOfBranch(key).equals(topLevel.getId())) {
                    addUniqueFieldsOfTracker(result, key, fieldByTracker);
                    processedBranches.add(key);
                }
            }
        }

        for (TrackerDto key : fieldByTracker.keySet()) {
            if (key.isBranch() && !processedBranches.contains(key)) {
                result.putAll(key, fieldByTracker.get(key));
            }
        }
        return result;
    }

    private void addUniqueFieldsOfTracker(Multimap<TrackerDto, TrackerLayoutLabelDto> result, TrackerDto tracker,
            Multimap<TrackerDto, TrackerLayoutLabelDto> fieldByTracker) {
        // Multimap.get returns an empty view rather than null, so fields are added one by one,
        // skipping any already present for the tracker.
        Collection<TrackerLayoutLabelDto> fieldsAlreadyAdded = result.get(tracker);
        Collection<TrackerLayoutLabelDto> fieldsToAdd = fieldByTracker.get(tracker);
        if (fieldsAlreadyAdded == null) {
            result.putAll(tracker, fieldsToAdd);
        } else if (fieldsToAdd != null) {
            for (TrackerLayoutLabelDto field : fieldsToAdd) {
                if (!fieldsAlreadyAdded.contains(field)) {
                    result.put(tracker, field);
                }
            }
        }
    }

    /**
     * For the merged item's id, gives every listed referring item an added reference to the merge
     * result in the listed fields, without removing existing values. The save skips reference
     * validation.
     */
    private void updateDownstreamReferencesAfterMerge(HttpServletRequest request, UserDto user, TrackerItemDto branchItem,
            TrackerItemDto targetItem, Map<Integer, Map<TrackerItemDto, Collection<Integer>>> downstreamReferencesToUpdate)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException, ParseException {
        EnumSet<TrackerItemManager.ActionOptions> actions = EnumSet.of(TrackerItemManager.ActionOptions.NO_REFERENCE_VALIDATION);
        ActionData<EnumSet<TrackerItemManager.ActionOptions>> actionData = new ActionData<EnumSet<TrackerItemManager.ActionOptions>>(request);
        actionData.setData(actions);

        if (downstreamReferencesToUpdate != null && downstreamReferencesToUpdate.containsKey(branchItem.getId())) {
            TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
            Map<TrackerItemDto, Collection<Integer>> itemsToUpdate = downstreamReferencesToUpdate.get(branchItem.getId());
            for (Map.Entry<TrackerItemDto, Collection<Integer>> entry : itemsToUpdate.entrySet()) {
                // A copy of the cached referring item is edited and saved.
                TrackerItemDto clone = new TrackerItemDto(EntityCache.getInstance().getTrackerItem(entry.getKey().getId()));
                setIncomingReferenceFields(Collections.singleton(targetItem), null, clone, fieldHandler, entry.getValue(), false);
                trackerItemManager.update(user, clone, actionData);
            }
        }
    }

    /**
     * An association counts as a test-step association when its loaded TestStepReferenceMap is
     * non-empty; such associations are never deleted or redirected above.
     */
    private boolean isReuseAssociation(AssociationDto<?, ?> currentAssociation) {
        TestStepReferenceMap references = TestStepReferenceResolver.loadTestStepReferenceMap(currentAssociation);
        boolean reuseAssociation = false;
        if (references != null && ! references.isEmpty()) {
            reuseAssociation = true;
        }
        return reuseAssociation;
    }

    public void preloadTrackerBranches(UserDto user, List<Integer> trackerIds) {
        branchDao.findByTrackers(user, trackerIds); // this call preload.. in EntityCache of user
    }
}
