/*
 * Reads and maintains branches, which are trackers linked to the tracker they branch off, through
 * MyBatis statement ids run via findList, findObject, create and batch. Branch lists are cached
 * per user, tracker and revision in EntityCache under the string form of a CacheKey. Most
 * permission and artifact lifecycle callbacks forward to the injected TrackerDaoImpl, so branches
 * are stored and checked like trackers. setTrackerDao and setArtifactDao must run before use, and
 * setArtifactDao must run before afterInit. updateOutgoingReferences repoints item references
 * after trackers are swapped, using findPathBetweenBranches to walk the branch tree.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.controller.support.branch.BranchNode;
import com.oblavel.codebeamer.license.LicenseAware;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.BranchDao;
import com.oblavel.codebeamer.persistence.dao.ProjectMemberChangeListener;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.BranchReferenceDto;
import com.oblavel.codebeamer.persistence.dto.BranchReferenceUpdateDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyBranchDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.EntityPermission;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.ibatis.cache.CacheKey;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Serves as the branch DAO and also as the extension ArtifactDao calls for branch artifacts and
 * for dependent deletes; the extension side adds almost no logic of its own.
 */
public class BranchDaoImpl extends AbstractReferableDaoImpl<BranchDto> implements BranchDao, LicenseAware,
	ArtifactDao.Extension<BranchDto>, ProjectMemberChangeListener, ArtifactDao.DependencyDeleteExtension {
	
	private static final Logger logger = Logger.getLogger(BranchDaoImpl.class);
	
	/**
	 * The constructor sets no collaborators, so this shared instance only works after the setters
	 * have injected the tracker and artifact DAOs.
	 */
	private static final BranchDaoImpl instance = new BranchDaoImpl();
	
	/**
	 * Target of nearly every delegating method below; until setTrackerDao runs, those calls throw
	 * NullPointerException.
	 */
	private TrackerDaoImpl trackerDao;

	private LicenseCode licenseCode;

	/**
	 * Declared as the interface but injected through setArtifactDao, which takes the
	 * implementation class and registers this object with it.
	 */
	private ArtifactDao artifactDao;
	
	public static BranchDaoImpl getInstance() {
		return instance;
	}
	
	protected BranchDaoImpl() {
		// Branches use the tracker entity type rather than one of their own, matching the
		// TRACKER_TYPE cache lookups in the find methods.
		super(EntityCache.TRACKER_TYPE, BranchDto.class, ReadOnlyBranchDto.class);
	}
	
	@PostConstruct
	public void afterInit() {
		// Uses the same artifact type value that getArtifactType returns; it needs artifactDao to
		// be injected already, which holds because @PostConstruct runs after setter injection.
		this.artifactDao.addDependencyDeleteExtension(36, this);
	}
	
	public void createConnectionBetweenBranchAndMaster(BranchDto branch) {
		// Stores a reference from the branch artifact to the tracker it branches off;
		// findBranchesByTracker later finds branches through the to_id side of such references.
		AbstractReferenceDto ref = new AbstractReferenceDto<>();
		
		ref.setFrom(new ReferenceDto<>(EntityCache.ARTIFACT_TYPE, branch.getId()));
		ref.setTo(new ReferenceDto<>(EntityCache.ARTIFACT_TYPE, branch.getTrackerIdOfBranch()));
		
		create("createBranchTrackerReference", ref);
	}
	
	public List<TrackerDto> findByTracker(Integer trackerId) {
		return findByTracker(Collections.singletonList(trackerId));
	}
	
	/**
	 * The IN clause is built on REF.to_id, so each row is a branch whose reference points at one
	 * of the given trackers; rows come back typed as TrackerDto.
	 */
	public List<TrackerDto> findByTracker(Collection<Integer> trackerIds) {
		Map<String, Object> param = new HashMap<>();
		param.put("trackerIds", getInClause("REF.to_id", trackerIds));
		
		return findList("findBranchesByTracker", param);
	}
	
	public Integer countFindByTracker(Integer trackerId) {
		Map<String, Object> param = new HashMap<>();
		param.put("trackerId", trackerId);
		
		// Returns the count row of countBranchesByTracker cast to Integer, with no use of the
		// cache.
		return (Integer) findObject("countBranchesByTracker", param);
	}

	/**
	 * Key parts are a fixed prefix, the user, the tracker id and the revision; findByTrackers
	 * always passes a null revision, so it shares entries with findByTracker(user, trackerId,
	 * null).
	 */
	private CacheKey getBranchesOfTrackerCacheKey(UserDto user, Integer trackerId, Integer revision) {
		CacheKey cacheKey = new CacheKey();
		cacheKey.update("branch-findByTracker");
		cacheKey.update(user);
		cacheKey.update(trackerId);
		cacheKey.update(revision);
		return cacheKey;
	}

	@Override
	public List<BranchDto> findByTrackers(UserDto user, List<Integer> trackerIds) {
		if(trackerIds.size() == 0) {
			return new ArrayList<>();
		}

		EntityCache entityCache = EntityCache.getInstance(user);
		List<BranchDto> result = new ArrayList<>();
		Set<Integer> missingTrackerIds = new HashSet<>();
		for(Integer trackerId: trackerIds) {
			List<BranchDto> currentBranches = (List<BranchDto>)entityCache.getResource(getBranchesOfTrackerCacheKey(user, trackerId, null).toString());
			if(currentBranches == null) {
				missingTrackerIds.add(trackerId);
				continue;
			}

			result.addAll(currentBranches);
		}

		// On a cache miss, branches are reloaded only for the missing trackers and added to the
		// branches already found in the cache.
		if(!missingTrackerIds.isEmpty()) {
			result = new ArrayList<>(result);

			List<TrackerDto> allBranches = findByTracker(missingTrackerIds);
			// Bulk-loads every found branch into the user's cache so the get calls below hit it; a
			// branch the cache then returns as null is skipped and left out of both the result and
			// the per-tracker entries.
			entityCache.load(EntityCache.TRACKER_TYPE, PersistenceUtils.grabIds(allBranches));

			for(TrackerDto currentBranch: allBranches) {
				TrackerDto currentCacheEntry = (TrackerDto) entityCache.get(EntityCache.TRACKER_TYPE, currentBranch.getId());
				if(currentCacheEntry == null) {
					continue;
				}

				BranchDto branch = BranchDto.narrow(currentCacheEntry);
				result.add(branch);

				// Appends each branch to the cached list of its origin tracker, creating the list
				// when absent; a tracker with three branches ends with a three-element entry, and
				// an existing list is changed in place.
				CacheKey key = getBranchesOfTrackerCacheKey(user, branch.getTrackerIdOfBranch(), null);
				Collection<BranchDto> currentTrackerBranches = entityCache.getResource(key.toString(), Collection.class);
				if(currentTrackerBranches == null) {
					currentTrackerBranches = new ArrayList<>();
				}
				currentTrackerBranches.add(branch);

				entityCache.addResource(key.toString(), currentTrackerBranches);
			}

			// Trackers for which no branch was added get an empty list cached, so the next call
			// treats them as a hit and does not query them again.
			for (Integer missingTrackerId : missingTrackerIds) {
				List<BranchDto> currentBranches = (List<BranchDto>) entityCache.getResource(getBranchesOfTrackerCacheKey(user, missingTrackerId, null).toString());
				if (currentBranches == null) {
					entityCache.addResource(getBranchesOfTrackerCacheKey(user, missingTrackerId, null).toString(), new ArrayList<>());
				}
			}
		}

		return result;

	}

	/**
	 * Returns the branches of one tracker for a user, cached under a key that includes the
	 * revision; with a revision, each branch is replaced by its state at that revision.
	 */
	public List<BranchDto> findByTracker(UserDto user, Integer trackerId, Integer revision) {
		EntityCache entityCache = EntityCache.getInstance(user);
		CacheKey cacheKey = getBranchesOfTrackerCacheKey(user, trackerId, revision);
		List<BranchDto> result = (List<BranchDto>) entityCache.getResource(cacheKey.toString());

		if(result == null) {
			result = new ArrayList<>();
			List<TrackerDto> allBranches = findByTracker(trackerId);
			entityCache.load(EntityCache.TRACKER_TYPE, PersistenceUtils.grabIds(allBranches));

			for(TrackerDto currentBranch: allBranches) {
				TrackerDto currentCacheEntry = (TrackerDto) entityCache.get(EntityCache.TRACKER_TYPE, currentBranch.getId());
				if(currentCacheEntry == null) {
					continue;
				}

				result.add(BranchDto.narrow(currentCacheEntry));
			}

			// With revision 3 and branches 5 and 7, two references (5, rev 3) and (7, rev 3) are
			// resolved; if the result for 7 has a null version or dto, only branch 5 is returned.
			if(revision != null) {
				List<VersionReferenceDto<BranchDto>> branchRevisionRefs = new ArrayList<>();
				for(BranchDto branchDto: result) {
					branchRevisionRefs.add(new VersionReferenceDto(EntityCache.ARTIFACT_TYPE, branchDto.getId(), revision));
				}

				List<ArtifactRevision<ArtifactDto>> branchInBaseline = artifactDao.findRevisions(user, branchRevisionRefs);
				result.clear();
				for (ArtifactRevision<ArtifactDto> artifactRevision : branchInBaseline) {
					if (artifactRevision.getVersion() == null || artifactRevision.getDto() == null) {
						continue;
					}

					result.add(BranchDto.narrow((TrackerDto) artifactRevision.getDto()));
				}
			}

			// The list is cached even when empty, so a tracker without branches is not queried
			// again under the same key.
			entityCache.addResource(cacheKey.toString(), result);
		}

		return result;
	}

	/**
	 * Maps each original item id, taken from getBranchOriginalItem, to the branch items that refer
	 * to the given items; null or empty input returns an empty map without a query.
	 */
	public Map<Integer, List<TrackerItemDto>> getReferringBranchItems(Set<Integer> referredItemIds, boolean hasMasterLink) {
		Map<Integer, List<TrackerItemDto>> result = new HashMap<>();

		if(referredItemIds == null || referredItemIds.isEmpty()) {
			return result;
		}

		Map<String, Object> param = new HashMap<>();
		param.put("referenceField", 34);
		// The flag is inverted because the statement parameter expresses the absence of a master
		// link.
		param.put("noMasterLink", !hasMasterLink);
		param.put("targetIdClause", getInClause("TARGET.id", referredItemIds));

		List<Integer> itemIds = findList("getReferringBranchItems", param);
		if(itemIds == null) {
			return result;
		}

		// Items are loaded through the cache instance obtained without a user, so visibility here
		// does not depend on the caller.
		EntityCache norPermissionCache = EntityCache.getInstance();
		norPermissionCache.load(EntityCache.TRACKER_ITEM_TYPE, itemIds);

		for(Integer currentItemId: itemIds) {
			TrackerItemDto referrer = norPermissionCache.getTrackerItem(currentItemId);
			if(referrer == null) {
				continue;
			}

			// Works on a clone rather than the cached instance, so the returned lists hold their
			// own objects.
			referrer = referrer.clone();

			// Groups referrers by original item; two branch items of the same original end up in
			// one list under that original's id.
			List<TrackerItemDto> currentReferrers = result.get(referrer.getBranchOriginalItem().getId());
			if(currentReferrers == null) {
				result.put(referrer.getBranchOriginalItem().getId(), currentReferrers = new ArrayList<>());
			}

			currentReferrers.add(referrer);
		}

		return result;
	}
	
	@Override
	public BranchDto checkPermissions(EntityCache cache, BranchDto branch) {
		BranchDto result = null;
		if (branch.getTrackerIdOfBranch() != null) {
			TrackerDto originTracker = cache.getTracker(branch.getTrackerIdOfBranch());
			if (originTracker != null && !originTracker.isDeleted()) {
				result = (BranchDto) trackerDao.checkPermissions(cache, branch);
			}
		}
		
		return result;
	}
	
	/**
	 * Besides storing the DAO, registers this object as an extension with it, which is how
	 * ArtifactDao finds the branch callbacks.
	 */
	public void setArtifactDao(ArtifactDaoImpl artifactDao) {
		this.artifactDao = artifactDao;
		this.artifactDao.registerExtension(this);
	}

	/**
	 * Permission bitmasks and names are decoded with the tracker rules, so branches share the
	 * tracker permission model.
	 */
	@Override
	public Set<? extends EntityPermission<TrackerDto>> decode(int bitmask) {
		return trackerDao.decode(bitmask);
	}

	@Override
	public EntityPermission<TrackerDto> decode(String name) {
		return trackerDao.decode(name);
	}

	@Override
	public LicenseCode getLicenseCode() {
		return licenseCode;
	}

	@Override
	public void setLicenseCode(LicenseCode licenseCode) {
		this.licenseCode = licenseCode;
	}
	
	@Override
	public int getDefaultPermissions(TrackerDto entity, RoleDto role, int projectPermissions, String changes) {
		return trackerDao.getDefaultPermissions(entity, role, projectPermissions, changes);
	}

	@Override
	public int getProjectAdminPermissions() {
		return trackerDao.getProjectAdminPermissions();
	}

	@Override
	public int checkPermissions(int bitmask) {
		return trackerDao.checkPermissions(bitmask);
	}
	
	@Override
	public void projectMembersChanged(ProjectDto project, Collection<UserDto> members) throws Exception {
		trackerDao.projectMembersChanged(project, members);
	}
	
	/**
	 * Loads through the tracker DAO and casts the list unchecked, so callers must pass branch ids
	 * for the elements to really be branches.
	 */
	@Override
	protected List<BranchDto> findListByIds(UserDto user, Collection<Integer> objIds) {
		List<? extends TrackerDto> result = trackerDao.findListByIds(user, objIds);
		return (List<BranchDto>) result;
	}

	@Override
	public int getArtifactType() {
		return 36;
	}

	/**
	 * Declares the tracker DAO as parent extension, matching the delegation of the callbacks
	 * below.
	 */
	@Override
	public ArtifactDao.Extension<? super BranchDto> getSuperExtension() {
		return trackerDao;
	}

	/**
	 * This and each callback down to getAccessPermissions forward unchanged to the tracker DAO, so
	 * branch prepare, create, copy, update, remove, restore, delete and access permission handling
	 * run the tracker logic.
	 */
	@Override
	public void prepare(BranchDto artifact, BinaryStreamDto content, boolean existing) {
		trackerDao.prepare(artifact, content, existing);
	}

	@Override
	public void bind(BranchDto artifact, ObjectNode attributes) {
		trackerDao.bind(artifact, attributes);
	}

	@Override
	public void addAttributes(BranchDto artifact, Map<String, Object> attributes) {
		trackerDao.addAttributes(artifact, attributes);
	}

	@Override
	public void create(TransactionStatus transaction, BranchDto artifact, BinaryStreamDto content) throws Exception {
		trackerDao.create(transaction, artifact, content);
	}

	@Override
	public void copy(TransactionStatus transaction, VersionReferenceDto<? extends BranchDto> source, BranchDto target) throws Exception {
		trackerDao.copy(transaction, source, target);
	}

	@Override
	public void needsNewRevision(BranchDto head, BranchDto artifact, List<String> diff) {
		trackerDao.needsNewRevision(head, artifact, diff);
	}

	@Override
	public void update(TransactionStatus transaction, BranchDto head, BranchDto artifact, BinaryStreamDto content) throws Exception {
		trackerDao.update(transaction, head, artifact, content);
	}

	@Override
	public void remove(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
		trackerDao.remove(transaction, objectIds);
	}

	@Override
	public void restore(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
		trackerDao.restore(transaction, objectIds);
	}

	@Override
	public void delete(TransactionStatus transaction, Collection<Integer> objectIds) throws Exception {
		trackerDao.delete(transaction, objectIds);
	}

	@Override
	public void removeFromCache(Integer artifactId) {
		trackerDao.removeFromCache(artifactId);
	}

	@Override
	public List<AccessPermissionDto> prepareAccessPermissions(Integer artifactId, List<AccessPermissionDto> accessPermissions, Set<Integer> objectIds) {
		return trackerDao.prepareAccessPermissions(artifactId, accessPermissions, objectIds);
	}

	@Override
	public void getAccessPermissions(Set<Integer> artifactIds, Map<Integer, Map<Integer, List<AccessPermissionDto>>> result) {
		trackerDao.getAccessPermissions(artifactIds, result);
	}

	public void setTrackerDao(TrackerDaoImpl trackerDao) {
		this.trackerDao = trackerDao;
	}

	/**
	 * Repoints outgoing references of the branch's items in field fieldId after referenced
	 * trackers are swapped per trackerMap (old tracker id to new tracker id): conflicting
	 * references are deleted, references with a known master item are matched in the new tracker,
	 * and the rest are translated step by step along the branch tree.
	 */
	public void updateOutgoingReferences(UserDto user, BranchDto branch, Integer fieldId, Map<Integer, Integer> trackerMap) {
		// Copies the map so that removing entries below leaves the caller's map unchanged.
		trackerMap = new HashMap<>(trackerMap);

		Iterator<Map.Entry<Integer, Integer>> it = trackerMap.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<Integer, Integer> currentRow = it.next();
			// A tracker mapped to itself needs no change; for {10 to 10, 11 to 20} only 11 to 20
			// stays.
			if(currentRow.getKey().equals(currentRow.getValue())) {
				it.remove();
			}
		}

		EntityCache noPermissionCheckCache = EntityCache.getInstance(null);

		branch.getParentBranch();

		Map<String, Object> params = new HashMap<>();
		params.put("branchId", branch.getId());
		params.put("fieldId", fieldId);
		params.put("trackerIds", new ArrayList<>(trackerMap.keySet()));

		// When this query returns null the method does nothing more; rows whose tracker is not a
		// key of the map are dropped in the loop below.
		List<BranchReferenceUpdateDto> existingReferences = findList("findOutgoingReferencesToUpdate", params);
		if(existingReferences != null) {
			Set<Integer> outgoingRefTrackerIds = new HashSet<>();

			Iterator<BranchReferenceUpdateDto> existingReferenceIterator = existingReferences.iterator();
			while(existingReferenceIterator.hasNext()) {
				BranchReferenceUpdateDto existingReference = existingReferenceIterator.next();
				if(trackerMap.containsKey(existingReference.getTrackerId())) {
					outgoingRefTrackerIds.add(existingReference.getTrackerId());
				} else {
					existingReferenceIterator.remove();
				}
			}

			Map<Integer, BranchReferenceUpdateDto> referencesToDelete = new HashMap<>();
			Map<Integer, BranchReferenceUpdateDto> referencesByAssocId = new HashMap<>();
			Map<Integer, List<BranchReferenceUpdateDto>> referencesPerItems = new HashMap<>();

			//collect existing outgoing references during merge with tracker-item filtering
			for(BranchReferenceUpdateDto existingReference: existingReferences) {
				// Each reference is indexed by association id for later removal and by source item
				// id for the conflict check.
				referencesByAssocId.put(existingReference.getAssocId(), existingReference);

				List<BranchReferenceUpdateDto> currentItemReferences = referencesPerItems.get(existingReference.getItemId());
				if(currentItemReferences == null) {
					referencesPerItems.put(existingReference.getItemId(), currentItemReferences = new ArrayList<>());
				}

				currentItemReferences.add(existingReference);
			}

			//find reference-conflict based on item and tracker
			params.put("trackerIds", new ArrayList<>(trackerMap.values()));

			List<BranchReferenceUpdateDto> existingTargetReferences = findList("findOutgoingReferencesToUpdate", params);
			for(BranchReferenceUpdateDto existingTargetReference: existingTargetReferences) {
				List<BranchReferenceUpdateDto> referencesOfItem = referencesPerItems.get(existingTargetReference.getItemId());
				if(referencesOfItem == null) {
					continue;
				}

				for(BranchReferenceUpdateDto branchReferenceUpdateDto: referencesOfItem) {
					// Conflict example: item 100 refers into tracker 11 (mapped to 20) and already
					// refers into 20; the reference into 11 is deleted instead of repointed and
					// dropped from the update set.
					Integer targetTracker = trackerMap.get(branchReferenceUpdateDto.getTrackerId());
					if(targetTracker == null || !targetTracker.equals(existingTargetReference.getTrackerId())) {
						continue;
					}

					referencesToDelete.put(branchReferenceUpdateDto.getAssocId(), branchReferenceUpdateDto);
					referencesByAssocId.remove(branchReferenceUpdateDto.getAssocId());
				}
			}

			if(!referencesToDelete.isEmpty()) {
				// Deletes the conflicting references by association id through the artifact DAO
				// before the remaining ones are updated.
				this.artifactDao.remove(user, referencesToDelete.keySet());
			}

			//update references which are not any conflict
			existingReferences = new ArrayList<>(referencesByAssocId.values());

			// Loads the source trackers so getTracker below is served from the cache; a tracker
			// missing there would make isBranch throw.
			noPermissionCheckCache.load(EntityCache.TRACKER_TYPE, outgoingRefTrackerIds);

			Map<Integer, List<BranchReferenceUpdateDto>> branchItemsForMasterIdSearch = new HashMap<>();

			for(BranchReferenceUpdateDto existingReference: existingReferences) {
				TrackerDto currentTracker = noPermissionCheckCache.getTracker(existingReference.getTrackerId());

				// A target inside a branch tracker needs its master item looked up; a target in a
				// non-branch tracker is its own master item.
				if(currentTracker.isBranch()) {
					List<BranchReferenceUpdateDto> refs = branchItemsForMasterIdSearch.get(existingReference.getTargetId());
					if(refs == null) {
						branchItemsForMasterIdSearch.put(existingReference.getTargetId(), refs = new ArrayList<>());
					}

					refs.add(existingReference);
				} else {
					existingReference.setMasterItemId(existingReference.getTargetId());
				}
			}

			if(!branchItemsForMasterIdSearch.isEmpty()) {
				params.clear();
				// The IN clause is on the target item ids, and each result row's item id is used
				// to find the references that point to it.
				params.put("itemIds", getInClause("t.id", branchItemsForMasterIdSearch.keySet()));
				List<BranchReferenceUpdateDto> branchItemMasterRefResult = findList("findBranchItemMasterReference", params);

				if(branchItemMasterRefResult != null) {
					for(BranchReferenceUpdateDto branchReferenceUpdateDto: branchItemMasterRefResult) {
						List<BranchReferenceUpdateDto> refs = branchItemsForMasterIdSearch.get(branchReferenceUpdateDto.getItemId());
						for(BranchReferenceUpdateDto ref: refs) {
							ref.setMasterItemId(branchReferenceUpdateDto.getMasterItemId());
						}
					}
				}
			}

			Set<Integer> masterIds = new HashSet<>();
			List<BranchReferenceUpdateDto> referencesWithMasterRef = new ArrayList<>();
			List<BranchReferenceUpdateDto> referencesWithoutMasterRef = new ArrayList<>();

			for(BranchReferenceUpdateDto existingReference: existingReferences) {
				if(existingReference.getMasterItemId() != null) {
					masterIds.add(existingReference.getMasterItemId());
					referencesWithMasterRef.add(existingReference);
				} else {
					referencesWithoutMasterRef.add(existingReference);
				}
			}

			// For references with a master item, finds items in the new trackers that stem from
			// that master item.
			if(!referencesWithMasterRef.isEmpty()) {
				params.clear();
				params.put("trackerIds", new ArrayList<>(trackerMap.values()));
				params.put("masterItemIds", getInClause("t.id", masterIds));

				List<BranchReferenceUpdateDto> referencesFromTargetBranchToMasterItem = findList("findBranchItemByMasterReference", params);
				if(referencesFromTargetBranchToMasterItem != null) {
					Map<Integer, Map<Integer, List<BranchReferenceUpdateDto>>> referencesWithMasterRefGroup = new HashMap<>();

					for(BranchReferenceUpdateDto currentRef: referencesWithMasterRef) {
						Map<Integer, List<BranchReferenceUpdateDto>> currentMasterRefs = referencesWithMasterRefGroup.get(currentRef.getMasterItemId());
						if(currentMasterRefs == null) {
							referencesWithMasterRefGroup.put(currentRef.getMasterItemId(), currentMasterRefs = new HashMap<>());
						}

						// Groups by master item, then by new tracker id; references 1 and 2 to
						// master 500 from tracker 11 (mapped to 20) land under 500, 20, and a row
						// for master 500 in tracker 20 with item 900 sets both targets to 900.
						List<BranchReferenceUpdateDto> currentTrackerRefs = currentMasterRefs.get(trackerMap.get(currentRef.getTrackerId()));
						if(currentTrackerRefs == null) {
							currentMasterRefs.put(trackerMap.get(currentRef.getTrackerId()), currentTrackerRefs = new ArrayList<>());
						}

						currentTrackerRefs.add(currentRef);
					}

					for(BranchReferenceUpdateDto branchReferenceUpdateDto: referencesFromTargetBranchToMasterItem) {
						Map<Integer, List<BranchReferenceUpdateDto>> masterRefs = referencesWithMasterRefGroup.get(branchReferenceUpdateDto.getMasterItemId());
						if(masterRefs == null) {
							continue;
						}

						List<BranchReferenceUpdateDto> masterTrackerRefs = masterRefs.get(branchReferenceUpdateDto.getTrackerId());
						if(masterTrackerRefs == null) {
							continue;
						}

						for(BranchReferenceUpdateDto masterTrackerRef: masterTrackerRefs) {
							masterTrackerRef.setTargetId(branchReferenceUpdateDto.getItemId());
						}
					}
				}

				// References with no counterpart keep their old target id and still go to the
				// update; only those whose target id became null are dropped.
				Iterator<BranchReferenceUpdateDto> masterRefIterator = referencesWithMasterRef.iterator();
				while(masterRefIterator.hasNext()) {
					if(masterRefIterator.next().getTargetId() == null) {
						masterRefIterator.remove();
					}
				}

				batch(2, "updateBranchItemOutgoingRef", referencesWithMasterRef);
			}

			// References whose target has no master item are translated by walking from the old
			// tracker to the new one through the branch tree.
			if(!referencesWithoutMasterRef.isEmpty()) {
				//group references by tracker -> branch -> resolve path between branches
				Map<Integer, List<BranchReferenceUpdateDto>> itemsByOriginalTracker = new HashMap<>();
				for(BranchReferenceUpdateDto branchReferenceUpdateDto: referencesWithoutMasterRef) {
					List<BranchReferenceUpdateDto> sameTrackerRefs = itemsByOriginalTracker.get(branchReferenceUpdateDto.getTrackerId());
					if(sameTrackerRefs == null) {
						itemsByOriginalTracker.put(branchReferenceUpdateDto.getTrackerId(), sameTrackerRefs = new ArrayList<>());
					}

					sameTrackerRefs.add(branchReferenceUpdateDto);
				}

				for(Map.Entry<Integer, List<BranchReferenceUpdateDto>> currentOriginalTrackerEntry: itemsByOriginalTracker.entrySet()) {
					TrackerDto originalTracker = noPermissionCheckCache.getTracker(currentOriginalTrackerEntry.getKey());
					TrackerDto targetTracker = noPermissionCheckCache.getTracker(trackerMap.get(originalTracker.getId()));
					TrackerDto masterTracker = null;

					//load branches and make tree from them
					if(originalTracker.isBranch()) {
						// The master tracker is found so all branches of the same family can be
						// loaded into one tree.
						masterTracker = noPermissionCheckCache.getTracker(((BranchDto)originalTracker).getTrackerIdOfBranch());
					} else {
						masterTracker = originalTracker;
					}

					// Uses the branch list cached under a null user for the master tracker.
					List<BranchDto> branches = findByTracker(null, masterTracker.getId(), null);
					Map<Integer, BranchNode> branchNodes = new HashMap<>();

					for(BranchDto branchDto: branches) {
						branchNodes.put(branchDto.getId(), new BranchNode(branchDto, 0));
					}

					// The master tracker is wrapped as a branch node so it can act as root and
					// path endpoint in the same tree.
					BranchNode masterNode = new BranchNode(new BranchDto(masterTracker), 0);

					for(BranchNode currentNode: branchNodes.values()) {
						if(currentNode.getBranch().getParentBranch() != null) {
							// Assumes every parent branch id is among the loaded branches of this
							// master; a missing parent would throw NullPointerException.
							branchNodes.get(currentNode.getBranch().getParentBranch()).addChild(currentNode);
						} else {
							masterNode.addChild(currentNode);
						}
					}

					// The master node is added only after linking, so the loop above does not
					// treat it as a child.
					branchNodes.put(masterTracker.getId(), masterNode);

					//resolve path between source tracker and target tracker
					LinkedList<BranchNode> path = new LinkedList<>();

					// With master M, branch A without parent and branch B with parent A, searching
					// from B to M yields the path B, A, M.
					boolean found = findPathBetweenBranches(path, branchNodes.get(originalTracker.getId()), branchNodes, targetTracker, new HashSet<>());
					if(!found) {
						logger.warn("Not found path between: " + originalTracker.getId() + " -> " + targetTracker.getId());
						continue;
					}

					//map old original to new one. Start by tracker 1 and go to tracker2 -> down to tracker3
					Map<Integer, List<BranchReferenceUpdateDto>> originalReferenceMapping = new HashMap<>();
					// Groups the references by their current target item, so one lookup per target
					// can carry all its references along.
					for(BranchReferenceUpdateDto branchReferenceUpdateDto: currentOriginalTrackerEntry.getValue()) {
						List<BranchReferenceUpdateDto> sameTargetRefs = originalReferenceMapping.get(branchReferenceUpdateDto.getTargetId());
						if(sameTargetRefs == null) {
							originalReferenceMapping.put(branchReferenceUpdateDto.getTargetId(), sameTargetRefs = new ArrayList<>());
						}

						sameTargetRefs.add(branchReferenceUpdateDto);
					}

					TrackerDto source = null;
					TrackerDto target = null;
					Iterator<BranchNode> branchNodeIterator = path.iterator();

					//rename original references until we reach the end of resolve path
					while(branchNodeIterator.hasNext() && !originalReferenceMapping.isEmpty()) {
						if(source == null) {
							source = branchNodeIterator.next().getBranch();
							target = branchNodeIterator.next().getBranch();
						} else {
							source = target;
							target = branchNodeIterator.next().getBranch();
						}

						params.clear();
						params.put("sourceTracker", source.getId());
						params.put("targetTracker", target.getId());
						params.put("sourceIds", getInClause("t.id", originalReferenceMapping.keySet()));

						List<BranchReferenceUpdateDto> currentStepResult = findList("findBranchItemByOriginalTwoWay", params);

						Map<Integer, List<BranchReferenceUpdateDto>> currentStepOriginalReferenceMapping = new HashMap<>();
						// Items without a counterpart drop out at that step, and the walk stops
						// early once no item is left; when two rows share a target id, the later
						// one wins.
						for(BranchReferenceUpdateDto branchReferenceUpdate: currentStepResult) {
							List<BranchReferenceUpdateDto> originalReferences = originalReferenceMapping.get(branchReferenceUpdate.getItemId());
							currentStepOriginalReferenceMapping.put(branchReferenceUpdate.getTargetId(), originalReferences);
						}

						originalReferenceMapping = currentStepOriginalReferenceMapping;
					}

					//remap references in the target tracker
					if(!originalReferenceMapping.isEmpty()) {
						List<BranchReferenceUpdateDto> remappedReferences = new ArrayList<>();
						for(Map.Entry<Integer, List<BranchReferenceUpdateDto>> endOfResolvePath: originalReferenceMapping.entrySet()) {
							for(BranchReferenceUpdateDto remappedReference: endOfResolvePath.getValue()) {
								remappedReference.setTargetId(endOfResolvePath.getKey());
								remappedReferences.add(remappedReference);
							}
						}

						batch(2, "updateBranchItemOutgoingRef", remappedReferences);
					}
				}
			}
		}
	}

	/**
	 * Depth-first search that appends the current node to path and returns true once it matches
	 * the target tracker id; it tries children first, then the parent branch, or the master
	 * tracker for a branch without parent. Each call appends exactly one node, and the caller
	 * removes it after a false result, so on success path holds just the route.
	 */
	public boolean findPathBetweenBranches(LinkedList<BranchNode> path, BranchNode currentNode, Map<Integer, BranchNode> branchNodes, TrackerDto target, Set<Integer> checkedBranches) {
		path.add(currentNode);

		// A node already visited returns false but was already appended, which the caller's
		// removeLast undoes; this check also stops the search from looping between parent and
		// child.
		if(checkedBranches.contains(currentNode.getBranch().getId())) {
			return false;
		} else {
			checkedBranches.add(currentNode.getBranch().getId());
		}

		if(path.getLast().getBranch().getId().equals(target.getId())) {
			return true;
		}

		if(currentNode.getChildren() != null) {
			for(BranchNode branchNode: currentNode.getChildren()) {
				boolean found = findPathBetweenBranches(path, branchNode, branchNodes, target, checkedBranches);
				if(found) {
					return true;
				} else {
					path.removeLast();
				}
			}
		}

		if(currentNode.getBranch().getParentBranch() != null && !checkedBranches.contains(currentNode.getBranch().getParentBranch())) {
			boolean found = findPathBetweenBranches(path, branchNodes.get(currentNode.getBranch().getParentBranch()), branchNodes, target, checkedBranches);
			if(found) {
				return true;
			} else {
				path.removeLast();
			}
		} else if(currentNode.getBranch().getParentBranch() == null && currentNode.getBranch().getTrackerIdOfBranch() != null
				&& branchNodes.containsKey(currentNode.getBranch().getTrackerIdOfBranch()) && !checkedBranches.contains(currentNode.getBranch().getTrackerIdOfBranch())) {
			boolean found = findPathBetweenBranches(path, branchNodes.get(currentNode.getBranch().getTrackerIdOfBranch()), branchNodes, target, checkedBranches);
			if(found) {
				return true;
			} else {
				path.removeLast();
			}
		}

		return false;
	}

	public List<BranchReferenceDto> getIncomingReferences(Integer trackerId){
		Map<String, Object> param = new HashMap<>();
		param.put("trackerId", trackerId);
		// Returns the rows of findMergeIncomingReferences for the tracker, uncached.
		return findList("findMergeIncomingReferences", param);
	}

	public List<BranchReferenceDto> getBranchMasterAndOriginReferences(Set<Integer> referrerIds) {
		// Sized for two references per referrer; the ids are split into the clauses returned by
		// getInClauses, with one query per clause and the rows concatenated.
		List<BranchReferenceDto> result = new ArrayList<>(referrerIds.size() * 2);

		Map<String, Object> param = new HashMap<>();
		for(String currentInClause : getInClauses("r.from_id", referrerIds)) {
			param.put("referrerIds", currentInClause);
			List<BranchReferenceDto> found = findList("findBranchMasterAndOriginReferences", param);

			if(found != null) {
				result.addAll(found);
			}
		}

		return result;
	}

	@Override
	public List<Integer> getDependentIds(List<Integer> rootIds) {
		List<Integer> resultBranchIds = new ArrayList<>();

		List<Integer> trackerIds = getSqlSession().selectList("validateTrackerIds", getInClause("id", rootIds));

		if (trackerIds != null && trackerIds.size() > 0) {
			List<TrackerDto> allBranches = findByTracker(trackerIds);

			if (allBranches != null) {
				resultBranchIds.addAll(PersistenceUtils.grabIds(allBranches));
			}
		}

		return resultBranchIds;
	}
}
