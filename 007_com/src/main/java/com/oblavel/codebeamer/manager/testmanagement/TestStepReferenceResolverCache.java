package com.oblavel.codebeamer.manager.testmanagement;

import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Collections2;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.utils.SafeStopWatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Caching of test step reuse {@link AssociationDto}s of test cases one item at a time,
 * but optimized to fetch them in big batches.
 *
 */
public class TestStepReferenceResolverCache
{
	private static final Logger logger = Logger.getLogger(TestStepReferenceResolverCache.class);

	/**
	 * Created lazily on the first getInstance call and reused for the life of the class loader;
	 * later calls ignore the context they are given.
	 */
	private static TestStepReferenceResolverCache singleton;

	/**
	 * Synchronized so two concurrent first calls cannot build and autowire two instances.
	 */
	public static synchronized TestStepReferenceResolverCache getInstance(ApplicationContext ctx)
	{
		if (singleton != null)
		{
			return singleton;
		}

		singleton = new TestStepReferenceResolverCache();
		// Autowiring must finish before the instance is returned, because the association DAO is
		// only set here.
		ControllerUtils.autoWire(singleton, ctx);

		return singleton;
	}

	@Autowired
	private AssociationDao associationDao;

	/** A cache for all reusing associations related to a particular test case */
	private Cache<String, Collection<AssociationDto<?, ?>>> reuseAssociationsCache = CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.MINUTES).softValues().build();

	/**
	 * When false, every lookup goes to the database and warmupCache does nothing.
	 */
	private boolean enableCache = true;

	/**
	 * @return the enableCache
	 */
	public boolean isEnableCache()
	{
		return enableCache;
	}

	/**
	 * @param enableCache
	 *            the enableCache to set
	 */
	public TestStepReferenceResolverCache setEnableCache(boolean enableCache)
	{
		this.enableCache = enableCache;
		return this;
	}

	/**
	 * The key built out of the test case id and the flag telling whether only outgoing
	 * associations are loaded or every incoming and outgoing association of the test case.
	 *
	 */
	private static String getReuseAssociationsCacheKey(TrackerItemDto testCase, boolean outgoingOnly)
	{
		// For example test case 42 gives "42-true" or "42-false", so outgoing-only and full
		// results are cached separately.
		return testCase.getId() + "-" + outgoingOnly;
	}

	/**
	 * Get from Cache
	 *
	 * @param testCase
	 *            must not be null
	 */
	public Collection<AssociationDto<?, ?>> findTestStepReuseAssociations(final TrackerItemDto testCase, final boolean outgoingOnly)
	{
		// Stays empty when loading fails, so callers get an empty collection instead of an
		// exception.
		Collection<AssociationDto<?, ?>> result = Collections.emptyList();

		try
		{
			final Callable<Collection<AssociationDto<?, ?>>> valueLoader = new Callable<Collection<AssociationDto<?, ?>>>()
			{

				@Override
				public Collection<AssociationDto<?, ?>> call() throws Exception
				{
					// Loads a single test case; warmupCache is the batched path.
					return findTestStepReuseAssociationsNoCache(Arrays.asList(testCase), outgoingOnly);
				}

			};

			if (!enableCache)
			{
				result = valueLoader.call();
			}
			else
			{
				final String cacheKey = getReuseAssociationsCacheKey(testCase, outgoingOnly);

				// The loader runs only on a miss, and entries expire two minutes after being
				// written or earlier under memory pressure (soft values).
				result = reuseAssociationsCache.get(cacheKey, valueLoader);
			}
		}
		catch (Exception ex)
		{
			// Any loader failure, including one wrapped by the cache, is logged and swallowed.
			logger.warn("Could not load associations for " + testCase, ex);
		}

		return result;
	}

	/**
	 * Load all associations for a bunch of test Cases from the DB, then fill the cache, so
	 * that the individual calls later needn't access the db.
	 */
	public void warmupCache(final Collection<TrackerItemDto> items)
	{
		if (!enableCache)
			return;

		logger.info("Warming up TestStepReference cache for " + items);

		if (items == null || items.isEmpty())
			return;

		final SafeStopWatch sw = new SafeStopWatch();
		sw.start();

		// Only the incoming-and-outgoing variant is warmed, so outgoing-only lookups still hit the
		// database.
		final boolean outgoingOnly = false;
		final Collection<AssociationDto<?, ?>> associations = findTestStepReuseAssociationsNoCache(items, outgoingOnly);

		for (final TrackerItemDto item : items)
		{
			final String cacheKey = getReuseAssociationsCacheKey(item, false);
			// The filtered view is computed lazily from the shared batch list each time it is
			// iterated; an association linking two warmed items appears under both keys.
			final Collection<AssociationDto<?, ?>> associationsForItem = Collections2.filter(associations, new Predicate<AssociationDto<?, ?>>()
			{
				private boolean isSameRef(final VersionReferenceDto<?> ref)
				{
					// Matches by item id only, ignoring the version of the reference.
					return ref != null && item.getId().equals(ref.getId());
				}

				@Override
				public boolean apply(final AssociationDto<?, ?> input)
				{
					if (input == null)
					{
						return false;
					}

					return isSameRef(input.getFrom()) || isSameRef(input.getTo());
				}
			});

			// Overwrites any existing entry for this key.
			reuseAssociationsCache.put(cacheKey, associationsForItem);
		}

		sw.stop();
		logger.info("Warmup of cache took " + sw.getLastTaskTimeMillis() + "ms");
	}

	private Collection<AssociationDto<?, ?>> findTestStepReuseAssociationsNoCache(final Collection<TrackerItemDto> testCases, boolean outgoingOnly)
	{
		if (logger.isDebugEnabled())
			logger.debug("Fetching TestStepReference-associations for " + testCases);

		final List<ReferenceDto> refs = new ArrayList<>();
		for (final TrackerItemDto testCase : testCases)
		{
			refs.add(ReferenceDto.of(testCase));
		}

		// The last flag asks for incoming associations too, unless only outgoing ones are
		// requested.
		final List<AssociationDto<?, ?>> allAssociations = associationDao.findByItems(null, refs, 9, null, Arrays.asList(TestStepReferenceResolver.associationType), null, null, true, !outgoingOnly);
		final List<AssociationDto<?, ?>> result = new ArrayList<>();

		for (final AssociationDto assoc : allAssociations)
		{
			// Keep only the associations whose description marks them as test step reuse
			if (assoc.getTypeId().equals(TestStepReferenceResolver.associationType))
			{
				final String desc = assoc.getDescription();
				// Only associations whose description contains this marker text count as test step
				// reuse; a null description is skipped.
				if (desc != null && desc.contains("Reusing Test Step(s)"))
					result.add(assoc);
			}
		}

		return result;
	}

	public void expireCache()
	{
		// Drops every cached entry for all test cases at once.
		reuseAssociationsCache.invalidateAll();
	}
}
