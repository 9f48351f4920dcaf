/*
 * Resolves test steps that reuse steps of other test cases, and stores those reuse links as
 * associations between test cases whose attribute holds a JSON map from each referring step to the
 * step it reuses. Reading goes resolve → loadReferencesOf (associations in both directions, from
 * TestStepReferenceResolverCache) → the map writes the references into the steps → the referenced
 * test cases are loaded once per id with a permission check → steps are refreshed from them.
 * Saving runs saveTestStepReferencesToAssociations, which first repairs other test cases that
 * reused now-deleted steps and then diffs outgoing references against existing associations,
 * deleting, updating and creating them in one transaction before expiring the cache. The user and
 * application context are fixed per instance, and one static ObjectMapper handles the JSON.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.testmanagement.TestStepReference.ResolveStatus;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl.Param;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;

/**
 * Each instance is bound to one user, who is the permission context for loading referenced items
 * and is recorded as submitter, owner and last modifier of the associations it writes.
 */
public class TestStepReferenceResolver {

	private static final Logger logger = Logger.getLogger(TestStepReferenceResolver.class);

	private UserDto user;

	private ApplicationContext applicationContext;
	
	@Autowired
	TrackerItemDao trackerItemDao;

	@Autowired
	TrackerItemManager trackerItemManager;
	
	@Autowired
	private TransactionSupport transactionSupport;
	
	@Autowired
	private AssociationDao associationDao;
	
	public TestStepReferenceResolver(UserDto user, ApplicationContext ctx) {
		this.user = user;
		ControllerUtils.autoWire(this, ctx);
		this.applicationContext = ctx;
	}
	
	/**
	 * The association data has to be copied into the steps first, because resolveReferencedSteps
	 * only sees references through getReferredTestStep and getReusingMe on the steps;
	 * resolvedReferencedCasesBySteps is passed down to the step updates.
	 */
	public void resolve(TrackerItemDto testCase, Collection<? extends TestStep> steps, LinkedHashMap<Integer,TestCase> resolvedReferencedCasesBySteps) {
		if (logger.isDebugEnabled()) {
			logger.debug("Resolving referenced/reused Steps in "+testCase);
		}
		TestStepReferenceMap refMap = loadReferencesOf(testCase);
		refMap.saveOutGoingReferencesToSteps(testCase, steps);
		refMap.saveIncomingReferencesToSteps(testCase, steps);
		resolveReferencedSteps(steps, resolvedReferencedCasesBySteps);
	}

	/**
	 * Finds all {@link TestStepReference} in the {@link TestStep}s and resolved it.
	 * The referenced values will be loaded from the persistent database, and they will
	 * update the current Steps by the data and meta data of the referenced TestCase. 
	 */
	public void resolveReferencedSteps(Collection<? extends TestStep> steps, LinkedHashMap<Integer,TestCase> resolvedReferencedCasesBySteps){
		if (logger.isDebugEnabled()){
			logger.debug("Resolving referenced steps, user:<"+user+">, steps:"+steps);
		}

		// References must be resolved before the steps are updated, since
		// updateStepsFromReferencedTestCases only acts on references already marked Resolved and
		// carrying a loaded item.
		List<TestStepReference> refs = getTestStepReferences(steps);
		resolveReferences(refs);
		updateStepsFromReferencedTestCases(steps, resolvedReferencedCasesBySteps);
	}

	/**
	 * Collects both directions: the step's own outgoing reference, if any, and every reference
	 * from other steps that reuse it. A null steps collection yields an empty list.
	 */
	private List<TestStepReference> getTestStepReferences(Collection<? extends TestStep> steps) {
		List<TestStepReference> refs = new ArrayList<TestStepReference>();
		if (steps==null){
			return refs;
		}
		for (TestStep step: steps){
			TestStepReference ref = step.getReferredTestStep();
			if (ref!=null){
				refs.add(ref);
			}
			refs.addAll(step.getReusingMe());
		}
		return refs;
	}

	/**
	 * Only outgoing references are applied here. When the referenced test case loaded but no
	 * longer contains the referenced step, updateFromReferencedTestCase returns false and the
	 * reference is downgraded to FailedBecauseMissingReferencedTestStep.
	 */
	private void updateStepsFromReferencedTestCases(Collection<? extends TestStep> steps, LinkedHashMap<Integer, TestCase> resolvedReferencedCasesBySteps) {
		for (TestStep step: steps){
			TestStepReference ref = step.getReferredTestStep();
			if (ref!=null && ref.getResolveStatus()==TestStepReference.ResolveStatus.Resolved){
				TrackerItemDto referenced = ref.getReferencedItem();
				if (referenced!=null){
					boolean referenedStepFound = step.updateFromReferencedTestCase(referenced, user, applicationContext, resolvedReferencedCasesBySteps);
					if (!referenedStepFound){
						ref.setResolveStatus(TestStepReference.ResolveStatus.FailedBecauseMissingReferencedTestStep);
					}
				}
			}
		}
	}

	/**
	 * Sorts every reference into one of three outcomes with at most two batch queries. Ids
	 * returned by trackerItemManager for the user get their item. Ids the DAO finds without a user
	 * are marked no-permission, and the rest are marked missing. Example: refs to cases 5, 7 and
	 * 9, the manager returns 5 and the DAO finds 7, so 5 gets its item, 7
	 * FailedBecauseNoPermissionToReferenced and 9 FailedBecauseMissingReferencedTestCase.
	 */
	private void resolveReferences(List<TestStepReference> refs) {
		if (refs==null || refs.isEmpty()){
			return;
		}
		Map<Integer, TrackerItemDto> issuesToResolve = new HashMap<Integer, TrackerItemDto>();
		for (TestStepReference ref: refs){
			if (ref==null){
				continue;
			}
			// The map keys deduplicate test case ids, so several steps reusing the same case cost
			// one lookup; the null values are placeholders filled after loading.
			issuesToResolve.put(ref.getTestCaseId(), null);
		}
		List<TrackerItemDto> resolved = trackerItemManager.findById(user, issuesToResolve.keySet());
		Set<Integer> issuesMissing = new HashSet<Integer>(issuesToResolve.keySet());
		for (TrackerItemDto item: resolved){
			issuesToResolve.put(item.getId(), item);
			issuesMissing.remove(item.getId());
		}
		// Starts as an empty map so that the second query is skipped when the manager returned
		// every id.
		Map<Integer, TrackerItemDto> existsButNoPermission = new HashMap<Integer, TrackerItemDto>(0);
		if (!issuesMissing.isEmpty()){
			// search for items with no permission
			existsButNoPermission = PersistenceUtils.createLookupMap(trackerItemDao.findById(issuesMissing));
		}
		for (TestStepReference ref: refs){
			if (ref==null){
				continue;
			}
			TrackerItemDto referenced = issuesToResolve.get(ref.getTestCaseId());
			if (referenced!=null){
				ref.setReferencedItem(referenced);
			} else if (existsButNoPermission.get(ref.getTestCaseId()) != null) {
				ref.setResolveStatus(ResolveStatus.FailedBecauseNoPermissionToReferenced);
			} else {
				ref.setResolveStatus(ResolveStatus.FailedBecauseMissingReferencedTestCase);
			}
			if (logger.isDebugEnabled()){
				logger.debug("Resolve status for "+ref+" is "+ref.getResolveStatus());
			}
		}
	}

	/**
	 * Every step-reuse association is written with this type.
	 */
	final static Integer associationType = AssociationTypeDto.DERIVED;

	/**
	 * Attribute key on the association under which the JSON reference map is stored.
	 */
	private static final String TEST_STEP_REFERENCING_ATTRIBUTE = "TestStepReferenceMap";

	/**
	 * Repairing incoming references to deleted steps has to come before the outgoing associations
	 * are rewritten; previousSteps is the step list before the edit and is compared with steps to
	 * find deletions.
	 */
	public void saveTestStepReferencesToAssociations(TrackerItemDto testCase, final Collection<? extends TestStep> steps, Collection<? extends TestStep> previousSteps){
		fixBrokenReferencesForDeletedSteps(testCase, steps, previousSteps);
		saveOutGoingReferencesToAssociations(testCase, steps);
	}

	/**
	 * Collects the deleted step which was reused by other test-steps. Also
	 * breaks the reference, and copy data from deleted Step to the steps
	 * which reused it. After this database will not contain reference to a
	 * deleted Step, and it will not include orphan Steps.
	 */
	private void fixBrokenReferencesForDeletedSteps(TrackerItemDto targetTestCase, final Collection<? extends TestStep> steps,
			Collection<? extends TestStep> previousSteps) {
		final Map<String, ? extends TestStep> deletedTestSteps = computeDeletedTestSteps(steps, previousSteps);
		if (logger.isDebugEnabled()) {
			logger.debug("The deleted test steps: " + deletedTestSteps);
		}
		// No deleted steps means no other test case can hold a reference that has just been
		// broken, so the association lookup is skipped.
		if (deletedTestSteps.isEmpty()) {
			return;
		}
		breakIncomingReferences(targetTestCase, new Predicate<Map.Entry<TestStepReference, TestStepReference>>() {

			@Override
			public boolean apply(Entry<TestStepReference, TestStepReference> entry) {
				// Selects association entries whose target is a step of this test case that has
				// just been deleted.
				TestStepReference target = entry.getValue();
				if (target.getTestCaseId().equals(targetTestCase.getId())
						&& deletedTestSteps.containsKey(target.getTestStepId())) {
					return true;
				}
				return false;
			}
		}, new Predicate<TestStep>() {

			@Override
			public boolean apply(TestStep input) {
				// Runs on referrer steps that point at this test case. It returns false when the
				// referenced step still exists, so that referrer is not saved. For a deleted step
				// it copies the step's content into the reusing step and drops the reference,
				// turning it into a standalone step.
				TestStep deletedStep = deletedTestSteps.get(input.getReferredTestStep().getTestStepId());
				if (deletedStep==null){
					return false;
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Copy data from deleted TestStep " + deletedStep + " to TestStep which was reusing this:" + input);
				}
				input.copyDataFrom(deletedStep);
				input.setReferredTestStep(null);
				return true;
			}
		});
	}


	/**
	 * Groups the references to break by the referring test case and, in one transaction, loads
	 * each referrer through the DAO and rewrites its steps. Referrers that can no longer be loaded
	 * are logged and skipped.
	 */
	private void breakIncomingReferences(TrackerItemDto targetTestCase, Predicate<Entry<TestStepReference, TestStepReference>> shouldBreakReference,
			Predicate<TestStep> updateDuringBrake) {

		final TestStepReferenceMap referencesToBreak = computeReferencesToBreak(targetTestCase, shouldBreakReference);
		if (referencesToBreak.isEmpty()){
			if (logger.isDebugEnabled()){
				logger.debug("No references found to break...");
			}
			return;
		}
		final Map<Integer, TestStepReferenceMap> brokenGroupedByTestCases = referencesToBreak.groupBySourceItems();

		transactionSupport.doInTransaction(new TransactionCallback<Void>(){

			public Void doInTransaction(TransactionStatus transactionStatus) throws Exception{
				Map<Integer, TrackerItemDto> referrersLoaded = PersistenceUtils.createLookupMap(trackerItemDao.findById(brokenGroupedByTestCases.keySet()));
				for (Integer referrerTestCaseId: brokenGroupedByTestCases.keySet()) {
					TrackerItemDto referrer = referrersLoaded.get(referrerTestCaseId);
					TestStepReferenceMap brokenRefs = brokenGroupedByTestCases.get(referrerTestCaseId);
					if (referrer==null){
						logger.warn("Can not find referrer Test Case to fix broken reference, testCaseId:"+referrerTestCaseId+", refs:"+brokenRefs);
						continue;
					}
					// Each referrer is rebuilt from its stored steps, not from the reference map,
					// and the map only decides which referrers are visited.
					TestStepReferenceResolver.this.breakRefrenceBetween(targetTestCase, referrer, updateDuringBrake);
				}
				return null;
			}
		});
	}

	/**
	 * Loads the associations of the target in both directions and keeps the entries the predicate
	 * accepts, so the result can also hold references among the target's own steps when source and
	 * target are the same case.
	 */
	private TestStepReferenceMap computeReferencesToBreak(TrackerItemDto targetTestCase,
			Predicate<Entry<TestStepReference, TestStepReference>> shouldBreakReference) {
		TestStepReferenceMap refs = loadReferencesOf(targetTestCase);
		TestStepReferenceMap referencesToBreak = new TestStepReferenceMap();
		for (Entry<TestStepReference, TestStepReference> entry : refs.entrySet()) {
			TestStepReference source = entry.getKey();
			TestStepReference target = entry.getValue();
			boolean breakRef = shouldBreakReference.apply(entry);
			if (breakRef){
				referencesToBreak.put(source, target);
			}
		}
		return referencesToBreak;
	}

	/**
	 * Applies updateDuringBrake to every step of the referrer that points at the target case. The
	 * |= still calls apply for each step after one has already changed. The referrer is saved only
	 * if some step changed: the steps are stored, the item is updated with UPDATE_SUSPECTED off,
	 * and its outgoing associations are rewritten.
	 */
	private void breakRefrenceBetween(TrackerItemDto target, TrackerItemDto referrer, Predicate<TestStep> updateDuringBrake) {
		TestCase<TestStep> refTestCase = new TestCase<TestStep>(referrer, user, applicationContext);
		List<TestStep> steps = refTestCase.getTestSteps();
		boolean changed = false;
		for (TestStep step: steps){
			TestStepReference ref = step.getReferredTestStep();
			if (ref!=null && ref.getTestCaseId().equals(target.getId())){
				changed |= updateDuringBrake.apply(step);
			}
		}
		if (changed){
			logger.info("Saving broken/cleared references to "+referrer+", steps:"+steps);
			refTestCase.setTestSteps(steps);
			Map<Param, Object> params = new EnumMap<Param, Object>(Param.class);
			params.put(Param.UPDATE_SUSPECTED, Boolean.FALSE);
			trackerItemDao.update(referrer, params);
			// Passing an empty previous-step list means no steps count as deleted, so this save
			// does not start a further round of breaking references.
			refTestCase.saveTestStepReferencesToAssociations(steps, Collections.EMPTY_LIST);
		}
	}

	private void saveOutGoingReferencesToAssociations(TrackerItemDto testCase, Collection<? extends TestStep> steps) {
		TestStepReferenceMap refMap = getOutgoingReferences(testCase, steps);
		saveOutGoingReferencesToAssociations(testCase, refMap);
	}

	/**
	 * Indexes the old steps by id and removes the ids still present. Example: previous {a, b, c}
	 * and current {a, c} leave {b}. With no previous steps the result is empty.
	 */
	private Map<String, ? extends TestStep> computeDeletedTestSteps(Collection<? extends TestStep> steps,
			Collection<? extends TestStep> previousSteps) {
		if (previousSteps==null || previousSteps.isEmpty()){
			return new LinkedHashMap<String, TestStep>(0);
		}
		Map<String, ? extends TestStep> deletedTestSteps = TestStep.indexById(previousSteps);
		for (TestStep step: steps){
			deletedTestSteps.remove(step.getId());
		}
		return deletedTestSteps;
	}

	/**
	 * Each entry maps this case's id plus the step id to the reference that step holds; steps
	 * without a reference are left out.
	 */
	private TestStepReferenceMap getOutgoingReferences(TrackerItemDto testCase, Collection<? extends TestStep> steps) {
		TestStepReferenceMap refMap = new TestStepReferenceMap();
		for (TestStep step: steps){
			if (step.getReferredTestStep()!=null){
				TestStepReference source = new TestStepReference(testCase.getId(), step.getId());
				TestStepReference target = step.getReferredTestStep();
				refMap.put(source, target);
			}
		}
		return refMap;
	}

	/**
	 * Builds one association per referenced target case. An existing association from this case to
	 * the same target is reused and taken out of oldAssociations, so whatever remains there after
	 * the loop points to targets no longer referenced and is deleted.
	 */
	private void saveOutGoingReferencesToAssociations(final TrackerItemDto testCase, TestStepReferenceMap refMap) {
		if (logger.isDebugEnabled()){
			logger.debug("Saving outgoing references of "+testCase+", refMap:"+refMap);
		}
		final Collection<AssociationDto<?, ?>> oldAssociations = findTestStepReuseAssociations(testCase, true);
		final List<AssociationDto<?, ?>> toCreate = new ArrayList<AssociationDto<?, ?>>();
		final List<AssociationDto<?, ?>> toUpdate = new ArrayList<AssociationDto<?, ?>>();
		final Integer sourceId = testCase.getId();

		// Only references whose source is this test case are kept, and they are split by target
		// test case because each association links exactly one source and one target case.
		TestStepReferenceMap outgoing = refMap.filterByOutgoingFrom(testCase);
		Map<Integer, TestStepReferenceMap> outgoingGroupByTargets = outgoing.groupByTargetItems(); 

		for (Entry<Integer, TestStepReferenceMap>entry: outgoingGroupByTargets.entrySet()){
			final Integer targetId = entry.getKey();
			TestStepReferenceMap refsBetweenTwo = entry.getValue(); 

			if (logger.isDebugEnabled()){
				logger.debug("Saving outgoing references between <"+sourceId+"->"+targetId+">, are:"+refsBetweenTwo);
			}

			// Iterables.find with a null default returns null instead of throwing when no
			// association links this source and target.
			AssociationDto assoc = Iterables.find(oldAssociations, new Predicate<AssociationDto<?, ?>>() {

				@Override
				public boolean apply(AssociationDto<?, ?> input) {
					if (sourceId.equals(input.getFrom().getId()) && targetId.equals(input.getTo().getId())) {
						return true;
					}
					return false;
				}
			}, null);

			AssociationDto origAssoc = null;
			if (assoc!=null){
				oldAssociations.remove(assoc);
				origAssoc = assoc;
				// The clone is changed and saved while the untouched original stays available for
				// the equality check below.
				assoc = assoc.clone();
				toUpdate.add(assoc);
				TestStepReferenceMap oldRefMap = loadTestStepReferenceMap(assoc);
				// If the stored map is unreadable or differs from the new one, the original is
				// dropped as a comparison base, so the association is always updated.
				if (oldRefMap==null || !oldRefMap.equals(refsBetweenTwo)) {
					if (logger.isDebugEnabled()){
						logger.debug("There was a change in the references, must save this. old="+oldRefMap+", new refs:"+refsBetweenTwo);
					}
					origAssoc = null;
				}
			} else {
				assoc = new AssociationDto();
				toCreate.add(assoc);
			}
			setupAssociation(assoc, sourceId, targetId, refsBetweenTwo);
			// An association whose map is unchanged is removed from the update list only when
			// equals reports the rebuilt clone the same as the original.
			if (origAssoc!=null && assoc!=null && origAssoc.equals(assoc)) {
				if (logger.isDebugEnabled()) {
					logger.debug("The references in " + assoc + " is same as the before, so not saving it, refmap:" + refMap);
				}
				toUpdate.remove(assoc);
			}
		}

		if (logger.isDebugEnabled()){
			logger.debug("Associations to create:<"+toCreate+">, update:<"+toUpdate+">, delete:<"+oldAssociations+">");
		}

		// Deletions, updates and creations happen in one transaction. The cache is expired inside
		// it so later lookups reload the associations instead of reusing the old set.
		transactionSupport.doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus transaction) throws Exception {
				// Delete the associations that no longer carry any reference
				for (AssociationDto old: oldAssociations) {
					associationDao.delete(user, old.getId());
				}

				for (AssociationDto update: toUpdate) {
					associationDao.update(update);
				}
				for (AssociationDto create: toCreate) {
					associationDao.create(create);
				}

				TestStepReferenceResolverCache.getInstance(applicationContext).expireCache();
				return null;
			}
		});

	}

	/**
	 * outgoingOnly is true when saving, where only this case's own associations are diffed, and
	 * false when loading, where references from other cases to this case are needed as well.
	 */
	protected Collection<AssociationDto<?, ?>> findTestStepReuseAssociations(TrackerItemDto testCase, boolean outgoingOnly) {
		return TestStepReferenceResolverCache.getInstance(applicationContext).findTestStepReuseAssociations(testCase, outgoingOnly);
	}

	/**
	 * @param refsBetweenTwo refs between test cases
	 */
	private void setupAssociation(AssociationDto<TrackerItemDto, TrackerItemDto> assoc, Integer sourceId, Integer targetId, TestStepReferenceMap refsBetweenTwo) {
		// Submitter and owner are set only when absent, so an updated association keeps its
		// original ones, while the last-modified time and user are refreshed on every call.
		if (assoc==null){
			return;
		}
		assoc.setTypeId(associationType);
		if (assoc.getSubmitter()==null){
			assoc.setSubmitter(user);
		}
		ArtifactDto attrs = assoc.getAttributes();
		attrs.setLastModifiedAt(new Date());
		attrs.setLastModifiedBy(user);
		if (attrs.getOwner()==null){
			attrs.setOwner(user);
		}
		assoc.setFrom(createRefToHead(sourceId));
		assoc.setTo(createRefToHead(targetId));
		saveTestStepReferenceMap(assoc, refsBetweenTwo);
	}

	/**
	 * Builds a reference that carries only the item id and has its version set to null.
	 */
	public VersionReferenceDto<TrackerItemDto> createRefToHead(Integer id) {
		TrackerItemDto dto = new TrackerItemDto();
		dto.setId(id);
		VersionReferenceDto<TrackerItemDto> ref = VersionReferenceDto.of(dto);
		ref.setVersion(null);
		return ref;
	}

	/**
	 * Merges the maps of all associations into one. When two associations contain the same source
	 * key, the one read later replaces the earlier entry.
	 */
	private TestStepReferenceMap loadReferencesOf(TrackerItemDto testCase) {
		Collection<AssociationDto<?, ?>> assocs = findTestStepReuseAssociations(testCase, false);
		TestStepReferenceMap result = new TestStepReferenceMap();
		for (AssociationDto assoc: assocs){
			TestStepReferenceMap part = loadTestStepReferenceMap(assoc);
			result.putAll(part);
		}
		return result;
	}

	private final static ObjectMapper objectMapper = new ObjectMapper();
	
	/**
	 * Never returns null: a missing attribute gives an empty map, and a value that cannot be
	 * parsed is logged and also gives an empty map.
	 */
	public static TestStepReferenceMap loadTestStepReferenceMap(AssociationDto assoc){
		String value=null;
		TestStepReferenceMap refMap = new TestStepReferenceMap();
		try {
			value = (String) assoc.getAttributes().getAttribute(TEST_STEP_REFERENCING_ATTRIBUTE);
			if (value!=null){
				refMap = objectMapper.readValue(value, TestStepReferenceMap.class);
			}
			return refMap;
		} catch (Throwable th) {
			logger.warn("Can not read reference-map from "+assoc +" value<"+value+">", th);
			return refMap;
		}
	}

	/**
	 * If the map is null or cannot be serialized, the attribute is set to null. The description is
	 * always set to the fixed step-reuse text.
	 */
	private static void saveTestStepReferenceMap(AssociationDto assoc, TestStepReferenceMap refMap){
		String json = null;

		if(refMap != null){
			try {
				json = objectMapper.writeValueAsString(refMap);
			} catch (Throwable th){
				logger.warn("Can not save reference-map to "+assoc+", refmap:"+refMap);
			}
		}
		assoc.getAttributes().setAttribute(TEST_STEP_REFERENCING_ATTRIBUTE, json );
		if (logger.isDebugEnabled()){
			logger.debug("JSON of references for "+assoc+" is <"+json+">");
		}
		assoc.setDescription(TEST_STEP_ASSOCIATION_COMMENT);
	}

	/**
	 * Re-keys every source reference to newItemId and keeps each step id and target unchanged.
	 * Example: an entry with source (12, s1) and target (30, t4) becomes source (99, s1) with the
	 * same target when newItemId is 99. Returns false and leaves the association untouched when it
	 * holds no references.
	 */
	public static boolean rewriteTestStepReferences(AssociationDto association, final Integer newItemId) {
		final TestStepReferenceMap references = loadTestStepReferenceMap(association);
		if ((references == null) || references.isEmpty()) {
			return false;
		}

		final TestStepReferenceMap newReferences = new TestStepReferenceMap();
		for (final Entry<TestStepReference, TestStepReference> testStepReferenceTestStepReferenceEntry : references.entrySet()) {
			final TestStepReference newKey = new TestStepReference(newItemId, testStepReferenceTestStepReferenceEntry.getKey().getTestStepId());
			newReferences.put(newKey, testStepReferenceTestStepReferenceEntry.getValue());
		}
		saveTestStepReferenceMap(association, newReferences);
		return true;
	}

	/**
	 * JSON object keys must be strings, so each key reference is serialized to a JSON string and
	 * written as the field name; TestStepReferenceKeyDeserializer parses that string back. Both
	 * create a fresh ObjectMapper per call.
	 */
	public static class TestStepReferenceKeySerializer extends JsonSerializer<TestStepReference> {

		@Override
		public void serialize(TestStepReference value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
			String json = new ObjectMapper().writeValueAsString(value);
			jgen.writeFieldName(json);
		}
	}

	public static class TestStepReferenceKeyDeserializer extends KeyDeserializer {
		@Override
		public Object deserializeKey(String key, DeserializationContext ctxt) throws IOException, JsonProcessingException {
			TestStepReference ref = new ObjectMapper().readValue(key, TestStepReference.class);
			return ref;
		}
	}

	static final String TEST_STEP_ASSOCIATION_COMMENT = "Reusing Test Step(s)";


	/**
	 * Returns true on the first step whose status is Unresolved; steps whose resolution failed do
	 * not count. A null or empty list gives false.
	 */
	public static boolean hasUnresolvedStep(List<TestStep> steps) {
		if ((steps == null) || steps.isEmpty()) {
			return false;
		}

		for (TestStep step : steps) {
			if (step.getReferenceResolveStatus() == ResolveStatus.Unresolved) {
				return true;
			}
		}
		return false;
	}

}
