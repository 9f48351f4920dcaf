/*
 * Restarts a test run and the runs below it by copying the hierarchy and then resetting the copies
 * chosen for a rerun. restartOnCopy runs everything in one transaction callback. First,
 * cloneTestRunHierarchy copies the items through the tracker item manager. Then copies whose
 * originals fail the rerun predicate are deleted, and the rest go to reRun, which clears their
 * results, saves them and clears the child test run cache. The request and message resolver
 * captured by the constructor are used both while copying and while clearing results.
 */
package com.oblavel.codebeamer.controller.testmanagement;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.manager.TrackerItemCopyOpts;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.util.ChildTestRunsCache;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldMapping;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.TransactionStatus;

public class TestRunRestart {

	private static final Logger logger = Logger.getLogger(TestRunRestart.class);

	private ApplicationContext applicationContext;

	@Autowired
	private TrackerItemDao trackerItemDao;

	@Autowired
	private AssociationDao associationDao;

	@Autowired
	private TrackerItemManager trackerItemManager;

	@Autowired
	private TransactionSupport transactionSupport;

	private HttpServletRequest request;

	private SimpleMessageResolver simpleMessageResolver;

	public TestRunRestart(ApplicationContext ctx, HttpServletRequest request) {
		super();
		this.applicationContext = ctx;
		this.request = request;
		// The class has no Spring stereotype, so the @Autowired DAOs and managers are filled from
		// the given context here; every later method relies on them.
		ControllerUtils.autoWire(this, ctx);

		// Resolver tied to this request; it is passed to clearAllRunResults both in reRun and in
		// the pre-copy hook.
		this.simpleMessageResolver = SimpleMessageResolver.getInstance(request);
	}

	/**
	 * Creates a copy of the RestartedParent and restarts its children. In this case the false predicate does not mean to just not restart
	 * the given child and move on to the next child, but to not restart the node and that of its descendants.
	 * @return  mappings from the original items to the restarted copies
	 */
	public Map<TrackerItemDto, TrackerItemDto> restartOnCopy(final UserDto user, final TrackerItemDto trackerItem, final Predicate<TestRun> toRerun, final boolean rerunClearsResults) throws Exception {
		// The copy, the deletion of unwanted copies and the rerun updates all happen inside this
		// single callback, so they share one transaction.
		Map<TrackerItemDto, TrackerItemDto> copied
		= transactionSupport.doInTransaction(new TransactionCallback<Map<TrackerItemDto, TrackerItemDto>>() {
			@Override
			public Map<TrackerItemDto, TrackerItemDto> doInTransaction(TransactionStatus transaction) throws Exception {

				logger.info("Restarting children of " + trackerItem + " first copying it and the restarting the copied items.");

				// Used twice: as the isCopied option during the copy, where a false result also
				// prunes that node's descendants, and again below to choose between rerun and
				// delete. Null gives false, and the root always gives true, so the top copy
				// survives whatever toRerun says.
				Predicate<TrackerItemDto> isReRun = new Predicate<TrackerItemDto>() {

					@Override
					public boolean apply(TrackerItemDto input) {

						boolean reRun = false;

						if (input != null) {
							// Ids are compared rather than instances, so the root still matches
							// when the copy step hands over a different object for it.
							if (input.getId().equals(trackerItem.getId())) {
								reRun = true;
							} else {
								// A fresh TestRun wrapper is built on every call, so toRerun
								// always sees the item's current state.
								TestRun run = new TestRun(input, user, applicationContext);
								reRun = toRerun.apply(run);
							}
						}

						return reRun;
					}
				};

				Map<TrackerItemDto, TrackerItemDto> _copied = cloneTestRunHierarchy(user, trackerItem, isReRun, rerunClearsResults);

				// Keeps the map's iteration order for the delete call and drops any repeated id.
				Set<Integer> copiesToDelete = new LinkedHashSet<Integer>();	// and keep the order
				List<TestRun> testRunsToRerun = new ArrayList<>();

				for (Map.Entry<TrackerItemDto, TrackerItemDto> entry : _copied.entrySet()) {
					TrackerItemDto original = entry.getKey();
					TrackerItemDto copy = entry.getValue();

					boolean reRun = isReRun.apply(original);
					// A copy without versions takes the original's version list.
					if (CollectionUtils.isEmpty(copy.getVersions())) {
						copy.setVersions(original.getVersions());
					}

					if (reRun) {
						TestRun copyRun = new TestRun(copy, user, applicationContext);
						testRunsToRerun.add(copyRun);

					} else {
						// The deleted copy's map value is set to null, so the returned map still
						// holds every original but maps the skipped ones to null.
						copiesToDelete.add(copy.getId());
						// remove this copy from the results
						entry.setValue(null);
					}
				}

				if (!copiesToDelete.isEmpty()) {
					logger.info("Deleting items should not be restarted:" + copiesToDelete);
					trackerItemDao.delete(copiesToDelete, user);
				}

				if (!testRunsToRerun.isEmpty()) {
					reRun(testRunsToRerun, rerunClearsResults);
				}

				// Runs over all map values, including the nulls left for deleted copies.
				ChildTestRunsCache.clearCacheIfNecessary(_copied.values(), true);

				return _copied;
			}
		});
		return copied;
	}

	/**
	 * Clears each run's results, collects the underlying items, saves them in a single update call
	 * and then clears the child test run cache for them. An empty list still reaches the DAO;
	 * restartOnCopy avoids this by checking first.
	 */
	public void reRun(List<TestRun> runs, boolean rerunClearsResults) {
		if (logger.isDebugEnabled()) {
			logger.debug("Restarting " + runs);
		}

		List<TrackerItemDto> toUpdate = new ArrayList<TrackerItemDto>();
		for (TestRun run : runs) {
			run.clearAllRunResults(rerunClearsResults, simpleMessageResolver);
			toUpdate.add(run.getDelegate());
		}

		trackerItemDao.update(toUpdate);
		ChildTestRunsCache.clearCacheIfNecessary(toUpdate, true);
	}

	private Map<TrackerItemDto, TrackerItemDto> cloneTestRunHierarchy(final UserDto user, TrackerItemDto trackerItem, final Predicate<TrackerItemDto> isCopied, final boolean rerunClearsResults) throws Exception {
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);

		TrackerDto tracker = trackerItem.getTracker();
		// The mapping goes from the tracker to itself, so the copies keep the same field layout.
		final TrackerItemFieldMapping fieldMapping = resolver.getDefaultFieldMapping(tracker.getId(), tracker.getId());
		// The destination clone with a null id becomes a new entity that the copied items are
		// attached under.
		final TrackerItemDto destination = trackerItem.clone();
		// create a new entity, use the new hierarchy to connect the copied items only.
		destination.setId(null);

		// If the COPY_OF type is missing, association stays null and the copies are made without a
		// link to their originals.
		AssociationTypeDto assoctype = associationDao.getTypeById(AssociationTypeDto.COPY_OF);
		AssociationDto association = null;
		if (assoctype != null) {
			association = new AssociationDto();
			association.setType(assoctype);
			association.setDescription("Restart of TestRun");
		}

		// Clearing restarts copy no attachments. Retries, which keep results, copy only those
		// attachments that pass the configured test management predicate.
		final Predicate<ArtifactDto> isAttachmentCopy =
				/* Copy attachments, only if the results should not be cleared,
				   i.e. it is retry.
				*/
				(rerunClearsResults) ? Predicates.<ArtifactDto>alwaysFalse() :
					Config.getTestManagementConfig().createTestRunAttachmentToCopyPredicate();

		TrackerItemCopyOpts copyOpts = new TrackerItemCopyOpts()
			// based on the isAttachmentCopy Predicate, copy only the allowed attachments
			.setCopyAttachmentsPredicate(new Predicate<Pair<TrackerItemDto, ArtifactDto>>() {
				@Override public boolean apply(Pair<TrackerItemDto, ArtifactDto> pair) {
					return isAttachmentCopy.apply(pair.getRight());
				}
			})
			// delegate what should be copied
			.setIsCopied(isCopied)
			// properly link with associations
			.setLinkCopiedItems(association);

		// Each item handed over before copying has its results cleared first, so the copies do not
		// carry the old outcomes.
		copyOpts.setModifyItemBeforeCopy(new Function<TrackerItemDto, Void>() {
			@Override public Void apply(TrackerItemDto itemBeforeCopy) {
				TestRun tr = TestRun.cast(itemBeforeCopy, user, applicationContext);
				// cleanup the results before the copy starts
				tr.clearAllRunResults(rerunClearsResults, simpleMessageResolver);
				return null;
			}
		});

		copyOpts.setAggregate(Boolean.FALSE);

		// the parent check is switched off during the copy and restored afterwards
		EntityCache entityCache = EntityCache.getInstance();
		// setOptions returns the previous options for the tracker item type; they are put back in
		// the finally block, even if the copy throws.
		EnumSet<EntityCache.Option> options = entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueParent), true);
		try {
			// Only the root id is passed; the manager walks the hierarchy, filtered by isCopied.
			// The result maps each original to its copy.
			Map<TrackerItemDto, TrackerItemDto> copied = trackerItemManager.copy(request, user, Arrays.asList(trackerItem.getId()), destination, /*target baseline*/(Baseline) null, fieldMapping.getMapping(), /*options*/copyOpts);

			return copied;
		} finally {
			entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
		}
	}
}
