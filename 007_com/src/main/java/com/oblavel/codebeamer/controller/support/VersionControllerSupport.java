/*
 * Serves the release planning and release dashboard views. It loads the items assigned to a
 * release through the per-user EntityCache and orders them by a rank list. That rank list is kept
 * in a rank-holder artifact referenced from the release's issue-order choice field. It also saves
 * reorderings: a release order is written to the rank holder, the release and a history entry in
 * one transaction, while the project backlog order is a list of item ids stored as a project
 * attribute and saved through ProjectManager after an edit-permission check on the project's
 * default release tracker. The move methods read the current order, rearrange it in memory and
 * then call one of those two update methods. The class also fills grouped issue statistics into a
 * Spring Model or servlet request, and reads and writes per-user settings for relation filtering
 * and the burndown chart as strings or JSON.
 */
package com.oblavel.codebeamer.controller.support;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.bugs.VersionStatsCommand;
import com.oblavel.codebeamer.controller.bugs.stats.BranchContextInformationProvider;
import com.oblavel.codebeamer.controller.bugs.stats.BurnDownChartConfiguration;
import com.oblavel.codebeamer.controller.bugs.stats.TrackerItemContextInformationProvider;
import com.oblavel.codebeamer.controller.support.planner.stats.ActionOutcome;
import com.oblavel.codebeamer.controller.support.planner.stats.BacklogItemPosition;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesByAssignee;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesByPriority;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesByProject;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesByStatus;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesByTeam;
import com.oblavel.codebeamer.controller.support.planner.stats.GroupIssuesByType;
import com.oblavel.codebeamer.controller.support.planner.stats.StatisticAspect;
import com.oblavel.codebeamer.controller.support.planner.stats.TrackerItemsFilter;
import com.oblavel.codebeamer.controller.support.relations.RelationItemFilter;
import com.oblavel.codebeamer.controller.support.relations.TrackerItemRelationsControllerSupport;
import com.oblavel.codebeamer.controller.support.shared.AuxiliaryTeamContext;
import com.oblavel.codebeamer.controller.support.shared.AuxiliaryTeamContextBuilder;
import com.oblavel.codebeamer.controller.tracker.RelationDirection;
import com.oblavel.codebeamer.controller.usersettings.UserSetting;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.controller.validators.parameter.TrackerTypeParameterValidator;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TeamManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.EntityResolver;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRankHolderDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.exception.ActionFailedException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.bugs.controller.VersionsViewModel;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.BurnDownDataSource;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.ReleaseFilterByTrackerTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;
import org.springframework.ui.Model;

@Component
public class VersionControllerSupport {

	private static final Logger log = Logger.getLogger( VersionControllerSupport.class );

	/**
	 * Orders items by id ascending, so that lower ids come first. A null item or an item with a
	 * null id takes the position Integer.MAX_VALUE, which puts it after every real id. Used for
	 * the fallback order of releases without a stored rank list and for items that are missing
	 * from the rank list.
	 */
	private static final Comparator<NamedDto> ID_COMPARATOR = new Comparator<NamedDto>() {
		@Override
		public int compare( NamedDto o1, NamedDto o2 ) {
			int firstId = ( o1 == null || o1.getId() == null ) ? Integer.MAX_VALUE : getNonOrderedItemPosition( o1 );
			int secondId = ( o2 == null || o2.getId() == null ) ? Integer.MAX_VALUE : getNonOrderedItemPosition( o2 );
			return firstId - secondId;
		}

		// Items whose tracker is a test case are shifted by 100,000,000 so they sort after
		// ordinary items. For example, test case 5 gets position 100000005 and therefore follows a
		// plain item with id 900.
		private int getNonOrderedItemPosition( NamedDto dto ) {
			int ret = dto.getId();
			if ( dto instanceof TrackerItemDto && ( (TrackerItemDto) dto ).getTracker().isTestCase() ) {
				ret += 100_000_000;
			}
			return ret;
		}
	};

	/**
	 * Key of the project attribute that holds the backlog order as a List<Integer> of item ids. It
	 * is public so that other code reads and writes the same key.
	 */
	public static final String PROJECT_BACKLOG_ORDER = "PROJECT_BACKLOG_ORDER";

	/**
	 * Format for the Validate.notNull messages. The %s is filled with the name of the checked
	 * parameter.
	 */
	private static final String NULL_MESSAGE_FORMAT = "The object %s must not be null.";

	private final TrackerManager trackerManager;
	private final TrackerItemManager trackerItemManager;
	private final TrackerItemHistoryDao trackerItemHistoryDao;
	private final TrackerItemDao trackerItemDao;
	private final TeamManager teamManager;
	private final ProjectManager projectManager;
	private final LocalizedTextRetriever localizedTextRetriever;
	private final AuxiliaryTeamContextBuilder auxiliaryTeamContextBuilder;
	private final UserSettingSupport userSettingSupport;
	private final TrackerItemRelationsControllerSupport trackerItemRelationsControllerSupport;

	private final ArtifactDao artifactDao;

	private final EntityResolver entityResolver;

	/**
	 * Spring injects every collaborator through this constructor, and each one is kept in a final
	 * field. The class holds no other state, so one instance can serve all requests.
	 */
	@Autowired
    public VersionControllerSupport( TrackerItemManager trackerItemManager, TrackerItemHistoryDao trackerItemHistoryDao,
                                     TrackerItemDao trackerItemDao, TeamManager teamManager, ProjectManager projectManager,
                                     LocalizedTextRetriever localizedTextRetriever, AuxiliaryTeamContextBuilder auxiliaryTeamContextBuilder,
                                     UserSettingSupport userSettingSupport, TrackerItemRelationsControllerSupport trackerItemRelationsControllerSupport,
                                     TrackerManager trackerManager, ArtifactDao artifactDao, EntityResolver entityResolver ) {
		this.trackerItemManager = trackerItemManager;
		this.trackerItemHistoryDao = trackerItemHistoryDao;
		this.trackerItemDao = trackerItemDao;
		this.teamManager = teamManager;
		this.projectManager = projectManager;
		this.localizedTextRetriever = localizedTextRetriever;
		this.auxiliaryTeamContextBuilder = auxiliaryTeamContextBuilder;
		this.userSettingSupport = userSettingSupport;
		this.trackerItemRelationsControllerSupport = trackerItemRelationsControllerSupport;
		this.trackerManager = trackerManager;
		this.artifactDao = artifactDao;
		this.entityResolver = entityResolver;
	}

	/**
	 * Following method returns ordered issues assigned to the releaseId
	 *
	 * @param user User.
	 * @param release Release.
	 * @return ordered issues.
	 */
	public List<TrackerItemDto> getIssuesByReleaseOrdered( UserDto user, TrackerItemDto release ) {
		// Uses the full overload with no child releases, unranked items appended after the ranked
		// ones, no excluded types and all columns loaded.
		return getIssuesByReleaseOrdered( user, release, null, true );
	}

	/**
	 * Keeps the defaults of not including child releases and appending unranked items at the end,
	 * but lets the caller pass excluded types and the column flag.
	 */
	public List<TrackerItemDto> getIssuesByReleaseOrdered( UserDto user, TrackerItemDto release, List<TrackerTypeDto> excludedTypes, boolean allColumn ) {
		return getIssuesByReleaseOrdered( user, release, false, false, excludedTypes, allColumn );
	}

	/**
	 * Following method returns ordered issues according to the represented releaseId
	 *
	 * @param user User.
	 * @param release Release.
	 * @param includeChildReleases If true then fetches fixed issues from the descendants of the specified release as well.
	 * @param prependNonOrderedItems If true to prepend non-ordered items.
	 * @return ordered issues.
	 */
	public List<TrackerItemDto> getIssuesByReleaseOrdered( UserDto user, TrackerItemDto release, boolean includeChildReleases, boolean prependNonOrderedItems ) {
		return getIssuesByReleaseOrdered( user, release, includeChildReleases, prependNonOrderedItems, null, true );
	}

	/**
	 * A null release yields a new, empty, modifiable list instead of an error. Otherwise the
	 * unordered (possibly cached) items are fetched and passed through sortIssues, which may
	 * reload the release when it has no stored order.
	 */
	public List<TrackerItemDto> getIssuesByReleaseOrdered( UserDto user, TrackerItemDto release, boolean includeChildReleases, boolean prependNonOrderedItems, List<TrackerTypeDto> excludedTypes, boolean allColumn ) {
		if ( release == null ) {
			return new ArrayList<TrackerItemDto>();
		}

		List<TrackerItemDto> allIssuesByVersion = getIssuesByReleaseNotOrdered( user, release, includeChildReleases, excludedTypes, allColumn );
		return sortIssues( release, allIssuesByVersion, prependNonOrderedItems, user );
	}

	/**
	 * Following method returns non-ordered issues that are assigned to the releaseId
	 *
	 * @param user User.
	 * @param release Release.
	 * @param includeChildReleases If true then fetches fixed issues from the descendants of the specified release as well.
	 * @return Issues.
	 */
	public List<TrackerItemDto> getIssuesByReleaseNotOrdered( UserDto user, TrackerItemDto release, boolean includeChildReleases ) {
		return getIssuesByReleaseNotOrdered( user, release, includeChildReleases, null, true );
	}

	public List<TrackerItemDto> getIssuesByReleaseNotOrdered( UserDto user, TrackerItemDto release, boolean includeChildReleases, List<TrackerTypeDto> excludedTypes, boolean allColumn ) {
		EntityCache entityCache = EntityCache.getInstance( user );
		// The key holds only the release id and the two flags. For example, release 42 with
		// includeChildReleases false and allColumn true gives "42releaseIssuesfalsealltrue".
		// Repeated calls within the same user cache therefore reuse one stored list.
		String cacheKey = release.getId() + "releaseIssues" + includeChildReleases + "all" + allColumn;

		List<TrackerItemDto> allIssuesByVersion;
		// On a cache miss the items are loaded, grouping items are dropped, the items are
		// optionally reloaded with a narrower reference set, and the result is stored under the
		// key. On a hit the stored list is returned as is.
		if ( !entityCache.hasResource( cacheKey ) ) {
			allIssuesByVersion = trackerItemManager.findTrackerItemsByRelease( user, release.getId(), includeChildReleases, excludedTypes, allColumn, false );

		    // Collections2.filter gives a live filtered view, so it is copied into an ArrayList.
		    // Grouping items never take part in release ordering or statistics.
		    allIssuesByVersion = new ArrayList<TrackerItemDto>( Collections2.filter( allIssuesByVersion, new Predicate<TrackerItemDto>() {

			@Override
			public boolean apply( TrackerItemDto input ) {
				return !input.isGroupingItem();
			}
		    } ) );

			// When not all columns are wanted, the items are loaded again by id. Only the
			// references needed for permission resolution are resolved, plus the eight extra field
			// ids listed below, which keeps the reload lighter than a full load.
			if ( !allColumn ) {
				List<Integer> referenceFields = new ArrayList<Integer>( TrackerItemRowHandler.RESOLVE_PERMISSION_REFS );
				referenceFields.add( Integer.valueOf( 2 ) );

				referenceFields.add( Integer.valueOf( 14 ) );

				referenceFields.add( Integer.valueOf( 7 ) );
				referenceFields.add( Integer.valueOf( 17 ) );

				referenceFields.add( Integer.valueOf( 21 ) );

				referenceFields.add( Integer.valueOf( 79 ) );

				referenceFields.add( Integer.valueOf( 76 ) );

				referenceFields.add( Integer.valueOf( 31 ) );

				// The reloaded list replaces the filtered one. It is built from the ids of the
				// filtered items, so grouping items stay excluded.
				allIssuesByVersion = TrackerItemDaoImpl.getInstance().findById( user, PersistenceUtils.grabIds( allIssuesByVersion ), false, true, referenceFields );
		    }

			entityCache.addResource( cacheKey, allIssuesByVersion );
		}
		else {
			allIssuesByVersion = entityCache.getResource( cacheKey, List.class );
		}

		return allIssuesByVersion;
	}

	/**
	 * Sort the specified list of trackeritems.
	 *
	 * @param release the release
	 * @param allIssuesOfRelease all issues of release
	 * @param prependNonOrderedItems checks if none ordered items should be added at the beginning of the ordering.
	 * @param userDto logged in user
	 * @return orderedIssues ordered issues
	 */
	public List<TrackerItemDto> sortIssues( TrackerItemDto release, List<TrackerItemDto> allIssuesOfRelease, boolean prependNonOrderedItems, UserDto userDto ) {
		// The default sort removes unranked items that are assigned only through a child release,
		// and it allows the release to be reloaded when it carries no order.
		return sortIssues( release, allIssuesOfRelease, prependNonOrderedItems, userDto, false, true );
	}

	/**
	 * Sort the specified list of trackeritems.
	 *
	 * @param release the release
	 * @param allIssuesOfRelease all issues of release
	 * @param prependNonOrderedItems checks if none ordered items should be added at the beginning of the ordering.
	 * @param userDto logged in user
	 * @param skipIndirectIssuesRemoval skip removing fix issues of subversions where both subversions and release is assigned to the issue.
	 * @param allowToReloadRelease allow to reload release if the release does not contain order information.
	 * @return orderedIssues ordered issues
	 */
	public List<TrackerItemDto> sortIssues( TrackerItemDto release, List<TrackerItemDto> allIssuesOfRelease, boolean prependNonOrderedItems, UserDto userDto, boolean skipIndirectIssuesRemoval, boolean allowToReloadRelease ) {
		// Works on a copy so the caller's list, which may be the cached one, is never reordered or
		// shrunk.
		allIssuesOfRelease = new ArrayList<TrackerItemDto>( allIssuesOfRelease );

		// Maps each id to the item instance from the input. The final result is rebuilt through
		// this map, and the resolved or closed test reads from it.
		final Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap( allIssuesOfRelease );

		// The stored order lives in the release's issue-order choice field. Its first element is
		// expected to be a rank-holder artifact.
		List<ArtifactDto> issuesByVersionChoiceList = (List<ArtifactDto>) release.getChoiceList( TrackerItemFieldHandler.ISSUE_ORDER_CHOICE_FIELD_INDEX );

		// An empty or missing field may only mean that the loaded release lacks the field. So the
		// release is evicted from the cache and loaded fresh before the code concludes that no
		// order exists.
		if ( issuesByVersionChoiceList == null || issuesByVersionChoiceList.isEmpty() ) {
			if ( allowToReloadRelease ) {
				EntityCache.getInstance( userDto ).remove( release );
				release = trackerItemManager.findById( userDto, release.getId() );
			}

			issuesByVersionChoiceList = (List<ArtifactDto>) release.getChoiceList( TrackerItemFieldHandler.ISSUE_ORDER_CHOICE_FIELD_INDEX );

			// Still no stored order: open items come first and resolved or closed items last, each
			// group in ID_COMPARATOR order. For example, items 7 (closed), 3 (open) and 5 (open)
			// give 3, 5, 7. This branch neither removes indirect items nor honours
			// prependNonOrderedItems.
			if ( issuesByVersionChoiceList == null || issuesByVersionChoiceList.isEmpty() ) {
				log.info( "no order is stored for release <" + release + ">" );

				Collections.sort( allIssuesOfRelease, new Comparator<TrackerItemDto>() {
					@Override
					public int compare( TrackerItemDto o1, TrackerItemDto o2 ) {
						boolean o1ResolvedClosed = o1.isResolvedOrClosed();
						boolean o2ResolvedClosed = o2.isResolvedOrClosed();

						return ( o1ResolvedClosed == o2ResolvedClosed ) ? ID_COMPARATOR.compare( o1, o2 ) : ( ( o1ResolvedClosed ) ? 1 : -1 );
					}
				} );

				return allIssuesOfRelease;
			}
		}

		// Only the first entry of the choice list is read as the rank holder.
		TrackerItemRankHolderDto itemRankHolderDto = TrackerItemRankHolderDto.narrow( issuesByVersionChoiceList.get( 0 ) );

		// The rank list may name items that are no longer in the release; those entries are
		// skipped when the order is rebuilt.
		final List<IdentifiableDto> rankList = itemRankHolderDto.getOrderOfTrackerItems();

		log.info( "stored order of issues for release <" + release + ">: " + StringUtils.join( PersistenceUtils.grabIds( true, itemRankHolderDto.getOrderOfTrackerItems() ), "," ) );

		// itemsInOrder keeps only the input items whose ids appear in the rank list. Because it is
		// keyed by id, a duplicate in the input collapses to one entry.
		final Map<Integer, TrackerItemDto> itemsInOrder = PersistenceUtils.createLookupMap( allIssuesOfRelease );
		itemsInOrder.keySet().retainAll( PersistenceUtils.grabIds( rankList ) );

		// tmpMap holds the remaining, unranked items and becomes the working list for the
		// indirect-item filter.
		final Map<Integer, TrackerItemDto> tmpMap = PersistenceUtils.createLookupMap( allIssuesOfRelease );
		tmpMap.keySet().removeAll( itemsInOrder.keySet() );

		allIssuesOfRelease = new ArrayList<TrackerItemDto>( tmpMap.values() );

		// An unranked item survives only if its own versions list contains this release. Items
		// that reach the release only through a child release are dropped. Ranked items never go
		// through this filter.
		if ( !skipIndirectIssuesRemoval ) {
			Iterator<TrackerItemDto> iterator = allIssuesOfRelease.iterator();

			while ( iterator.hasNext() ) {
				TrackerItemDto next = iterator.next();
				if ( next == null || next.getVersions() == null || !next.getVersions().contains( release ) ) {
					iterator.remove();
				}
			}
		}

		List<TrackerItemDto> orderedIssues = new ArrayList<>();

		// Walks the stored rank list so that ranked items keep their saved relative order.
		for ( IdentifiableDto currentItem : rankList ) {
			if ( itemsInOrder.containsKey( currentItem.getId() ) )
				orderedIssues.add( itemsInOrder.get( currentItem.getId() ) );
		}

		List<TrackerItemDto> nonOrderedIssues = new ArrayList<TrackerItemDto>( allIssuesOfRelease );

		// Unranked items are ordered by id, with test cases last, and then placed before or after
		// the ranked block depending on prependNonOrderedItems.
		Collections.sort( nonOrderedIssues, ID_COMPARATOR );

		if ( prependNonOrderedItems ) {
			orderedIssues.addAll( 0, nonOrderedIssues );
		} else {
			orderedIssues.addAll( nonOrderedIssues );
		}

		// Resolved or closed items are pulled out in their current relative order and appended at
		// the end. For example, [A open, B closed, C open] followed by an unranked [D closed]
		// becomes A, C, B, D.
		LinkedHashMap<Integer, TrackerItemDto> resolvedOrClosed = new LinkedHashMap<Integer, TrackerItemDto>();
		for ( TrackerItemDto issue : orderedIssues ) {
			if ( lookup.get( issue.getId() ).isResolvedOrClosed() ) {
				resolvedOrClosed.put( issue.getId(), issue );
			}
		}

		ListIterator<TrackerItemDto> it = orderedIssues.listIterator();
		while ( it.hasNext() ) {
			TrackerItemDto currentOrdered = it.next();

			if ( resolvedOrClosed.containsKey( currentOrdered.getId() ) ) {
				it.remove();
			}
		}

		for ( Map.Entry<Integer, TrackerItemDto> currentResolvedOrClosed: resolvedOrClosed.entrySet() ) {
			orderedIssues.add( currentResolvedOrClosed.getValue() );
		}

		// Each entry is mapped back through the lookup, so the result holds the instances from the
		// caller's input list.
		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>();

		for ( TrackerItemDto item : orderedIssues ) {
			result.add( lookup.get( item.getId() ) );
		}

		return result;
	}

	/**
	 * Sort the specified list of trackeritems.
	 *
	 * @param project the project.
	 * @param currentIssues list of issues to be sorted.
	 * @param rankedIssues list of manually ranked issues.
	 * @return orderedIssues ordered issues
	 */
	public List<TrackerItemDto> sortIssues( ProjectDto project, List<TrackerItemDto> currentIssues, List<TrackerItemDto> rankedIssues ) {
		// Backlog variant: rankedIssues come first exactly as given. The remaining items of
		// currentIssues follow, sorted by plain integer id without the test-case shift, with
		// resolved or closed ones last. For example, currentIssues 4, 9, 2, 6 (6 closed) with
		// ranked [9] gives 9, 2, 4, 6. rankedIssues must not be null, and its items are added even
		// when they are absent from currentIssues.
		final Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap( currentIssues );

		List<Integer> currentIssueIds = PersistenceUtils.grabIds( currentIssues );

		List<Integer> rankedIssueIds;
		if ( rankedIssues.isEmpty() ) {
			rankedIssueIds = new ArrayList<Integer>( 0 );
		} else {
			rankedIssueIds = PersistenceUtils.grabIds( rankedIssues );
		}

		List<Integer> resultIds = new ArrayList<>();

		// Ranked ids are removed from the id list so that no item appears twice in the result.
		currentIssueIds.removeAll( rankedIssueIds );

		List<Integer> nonOrderedIssues = new ArrayList<Integer>( currentIssueIds );

		Collections.sort( nonOrderedIssues );

		resultIds.addAll( nonOrderedIssues );

		List<Integer> resolvedOrClosed = new ArrayList<Integer>();
		for ( Integer id : resultIds ) {
			// Each id here comes from currentIssues, so the lookup finds an item for it.
			if ( lookup.get( id ).isResolvedOrClosed() ) {
				resolvedOrClosed.add( id );
			}
		}

		resultIds.removeAll( resolvedOrClosed );
		resultIds.addAll( resolvedOrClosed );

		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>( resultIds.size() );

		for ( Integer id : resultIds ) {
			result.add( lookup.get( id ) );
		}

		result.addAll( 0, rankedIssues );

		return result;
	}


	/**
	 * Following method updates the order of issue if there is any changes (change of assignments too)
	 *
	 * @param user User.
	 * @param release Release or Subversion.
	 * @param oldOrder Old order.
	 * @param newOrder New order.
	 */
	public void updateIssueOrderInRelease( final UserDto user, final TrackerItemDto release, final List<TrackerItemDto> oldOrder, final List<TrackerItemDto> newOrder ) {
		// Saves newOrder as the release's rank list inside one transaction. It creates or updates
		// the rank-holder artifact, writes a copy of the release pointing to it and records a
		// history entry with the old and new field text. These steps commit or roll back together.
		trackerItemManager.doInTransaction( new TransactionCallback<Void>() {

			@Override
			public Void doInTransaction( TransactionStatus transaction ) throws Exception {
				// Identifies the issue-order choice field. It is used both to render the old and
				// new values and as the field of the history entry.
				TrackerLayoutLabelDto rankField = new TrackerLayoutLabelDto( TrackerLayoutLabelDto.getChoiceFieldId( TrackerItemFieldHandler.ISSUE_ORDER_CHOICE_FIELD_INDEX ) );

				// The choice field, modifier and modification time are set on this copy, which is
				// what gets saved, rather than on the passed release.
				TrackerItemDto copy = release.clone();

				List<ArtifactDto> issuesByVersionChoiceList = (List<ArtifactDto>) release.getChoiceList( TrackerItemFieldHandler.ISSUE_ORDER_CHOICE_FIELD_INDEX );

				TrackerItemRankHolderDto itemRankHolderDto;
				// No rank holder exists yet, so a new one is built, owned by the user and placed
				// in the release's project. Its null id later selects create over update and
				// leaves the old history value null.
				if ( issuesByVersionChoiceList == null || issuesByVersionChoiceList.isEmpty() ) {
					itemRankHolderDto = new TrackerItemRankHolderDto();
					itemRankHolderDto.setOwner( user );
					itemRankHolderDto.setName( "Release Order Holder" );
					itemRankHolderDto.setProject( release.getProject() );
				} else {
					itemRankHolderDto = TrackerItemRankHolderDto.narrow( issuesByVersionChoiceList.get( 0 ) );
				}

				// The old value must be rendered before setOrderOfTrackerItems overwrites the
				// holder's list. Otherwise the history entry would show the new order twice.
				String oldFieldValue = null;
				if ( itemRankHolderDto.getId() != null ) {
					oldFieldValue = TrackerItemPropertyComparator.toString( rankField, itemRankHolderDto );
				}

				// Only the identities of the items are stored, in newOrder sequence. Items left
				// out of newOrder lose their rank and later sort among the unranked items.
				List<IdentifiableDto> newOrderIds = new ArrayList<IdentifiableDto>( newOrder.size() );

				for ( TrackerItemDto trackerItemDto : newOrder )
					newOrderIds.add( new IdentifiableDto( trackerItemDto ) );

				itemRankHolderDto.setOrderOfTrackerItems( newOrderIds );

				if ( itemRankHolderDto.getId() != null ) {
					artifactDao.update( itemRankHolderDto );
				} else {
					artifactDao.create( itemRankHolderDto );
				}

				// The release copy must reference the holder, which by now is saved, before the
				// release itself is updated.
				copy.setChoiceList( TrackerItemFieldHandler.ISSUE_ORDER_CHOICE_FIELD_INDEX, Arrays.asList( itemRankHolderDto ) );
				copy.setModifier( user );
				copy.setModifiedAt( new Date() );

				trackerItemDao.update( copy );

				String newFieldValue = TrackerItemPropertyComparator.toString( rankField, itemRankHolderDto );

				// The history entry takes the version of the updated copy and the rendered rank
				// list before and after the change.
				trackerItemHistoryDao.create( new TrackerItemHistoryEntryDto( copy, copy.getVersion(), rankField, oldFieldValue, newFieldValue ) );

				return null;
			}
		} );
	}

	/**
	 * Following method returns the order of issues from the backlog.
	 *
	 * @param project Project.
	 * @return List of issue ids in backlog order.
	 */
	public List<Integer> getProjectBacklogOrder( ProjectDto project ) {
		// Returns a fresh copy of the stored id list, or an empty list when the project has none.
		// Callers can modify the result without touching the project attribute.
		List<Integer> result = new ArrayList<Integer>();
		List<Integer> storedIssueIds = (List<Integer>) project.getAttribute( PROJECT_BACKLOG_ORDER );

		if ( storedIssueIds != null ) {
			result.addAll( storedIssueIds );
		}

		return result;
	}

	/**
	 * Following method updates the order of issue if there is any changes (change of assignments too)
	 *
	 * @param user User.
	 * @param request Http servlet request object.
	 * @param project Project.
	 * @param newOrder New order.
	 */
	public void updateIssueOrderInProjectBacklog( final UserDto user, final HttpServletRequest request, final ProjectDto project, final List<Integer> newOrder ) {
		// Validation failures throw before the try block and are not wrapped. Inside the block,
		// argument, permission and veto failures are rethrown as ActionFailedException, which the
		// move methods catch and log.
		Validate.notNull( user, NULL_MESSAGE_FORMAT, "user" );
		Validate.notNull( request, NULL_MESSAGE_FORMAT, "request" );
		Validate.notNull( project, NULL_MESSAGE_FORMAT, "project" );
		Validate.notNull( newOrder, NULL_MESSAGE_FORMAT, "newOrder" );

		try {
			// Permission is checked here against the project's default release tracker. That is
			// why the update below runs with NO_PERMISSION_CHECK; it also sends no notification.
			checkEditPermissionInDefaultReleaseTracker( user, project );

			// The new order is stored on a clone, and the clone is passed to
			// projectManager.update.
			ProjectDto clone = project.clone();
			clone.setAttribute( PROJECT_BACKLOG_ORDER, newOrder );

			ActionData<EnumSet<ProjectManager.ActionOptions>> actionData = new ActionData<EnumSet<ProjectManager.ActionOptions>>( request );
			EnumSet<ProjectManager.ActionOptions> options = EnumSet.of( ProjectManager.ActionOptions.NO_PERMISSION_CHECK, ProjectManager.ActionOptions.NO_NOTIFICATION );

			actionData.setData( options );

			projectManager.update( user, clone, actionData );
		} catch ( IllegalArgumentException e ) {
			throw new ActionFailedException( e );
		} catch ( AccessRightsException e ) {
			throw new ActionFailedException( e );
		} catch ( ChangeVetoedException e ) {
			throw new ActionFailedException( e );
		}
	}

	/**
	 * Following method checks if the passed tracker item that represents a release is editable or not.
	 *
	 * @param user User.
	 * @param release Release.
	 * @return true if the specified release is editable, false otherwise
	 */
	public boolean canUpdateIssueOrder( UserDto user, TrackerItemDto release ) {
		// The order of a release can change only while the release is editable for the user and
		// not yet resolved or closed.
		TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance( user );

		boolean alreadyRelased = release.isResolvedOrClosed();
		return handler.isEditable( release ) && !alreadyRelased;
	}

	/**
	 * Keeps the stored orders in line after an issue moves between releases. The issue is appended
	 * to the end of the target release's order if it is not already there, and removed from the
	 * source release's order. When there is no source release, the issue is instead removed from
	 * the backlog order of the target release's project.
	 */
	public void refreshIssueOrder( UserDto user, HttpServletRequest request, TrackerItemDto issue, TrackerItemDto targetRelease, TrackerItemDto sourceRelease ) {
		if ( targetRelease != null ) {
			List<TrackerItemDto> oldOrderInTargetRelease = getIssuesByReleaseOrdered( user, targetRelease );
			List<TrackerItemDto> newOrderInTargetRelease = new ArrayList<TrackerItemDto>( oldOrderInTargetRelease );

			if ( !oldOrderInTargetRelease.contains( issue ) ) {
				newOrderInTargetRelease.add( issue );
			}

			updateIssueOrderInRelease( user, targetRelease, oldOrderInTargetRelease, newOrderInTargetRelease );
		}

		if ( sourceRelease != null ) {
			List<TrackerItemDto> oldOrderInSourceRelease = getIssuesByReleaseOrdered( user, sourceRelease );
			List<TrackerItemDto> newOrderInSourceRelease = new ArrayList<TrackerItemDto>( oldOrderInSourceRelease );

			newOrderInSourceRelease.remove( issue );

			updateIssueOrderInRelease( user, sourceRelease, oldOrderInSourceRelease, newOrderInSourceRelease );
		} else {
			List<Integer> oldBacklogOrder = getProjectBacklogOrder( targetRelease.getProject() );
			List<Integer> newBacklogOrder = new ArrayList<Integer>( oldBacklogOrder );

			// getId() returns an Integer, so remove(Object) deletes the matching id by value and
			// not by index.
			newBacklogOrder.remove( issue.getId() );

			updateIssueOrderInProjectBacklog( user, request, targetRelease.getProject(), newBacklogOrder );
		}
	}

	/**
	 * Change the order the list of issues by moving the given toMove elements. If the reference element is missing
	 * then put elements at the beginning.
	 *
	 * @param user User.
	 * @param release Release or subversion.
	 * @param toMove elements to move.
	 * @param referenceId reference element.
	 * @param position the place where those elements should be located compared to the reference.
	 * @return The result of the operation.
	 */
	public ActionOutcome moveIssue( UserDto user, TrackerItemDto release, List<Integer> toMove, Integer referenceId, String position ) {
		// Returns an unsuccessful outcome without changes when any argument is missing or toMove
		// is empty. The saved order is built from getIssuesByReleaseOrdered, so every current item
		// of the release, including unranked ones, becomes ranked once a move succeeds.
		if ( toMove == null || toMove.isEmpty() || referenceId == null || release == null || position == null ) {
			return new ActionOutcome( false );
		}

		List<TrackerItemDto> oldOrder = getIssuesByReleaseOrdered( user, release );

		List<TrackerItemDto> issues = new ArrayList<TrackerItemDto>( oldOrder );
		List<TrackerItemDto> target = (List<TrackerItemDto>) entityResolver.resolve( user, EntityCache.TRACKER_ITEM_TYPE, toMove );
		TrackerItemDto reference = trackerItemDao.findById( user, referenceId );

		// A single-item move requires both the moved item and the reference to be in the current
		// order. Multi-item moves skip this check, and an empty resolution fails.
		if ( target != null && ( target.isEmpty() || ( target.size() == 1 && !issues.containsAll( Lists.newArrayList( target.get( 0 ), reference ) ) ) ) ) {
			return new ActionOutcome( false );
		}

		// Moved items are removed first so the reference index is measured in the list without
		// them.
		issues.removeAll( target );

		try {
			// Any position other than "before" is treated as after. If the reference is absent,
			// indexOf gives -1: "before" throws and the catch inserts at the beginning, while
			// "after" inserts at index 0, which is also the beginning.
			int index = issues.indexOf( reference );
			if ( position.equals( "before" ) ) {
				issues.addAll( index, target );
			} else {
				issues.addAll( index + 1, target );
			}
		} catch ( IndexOutOfBoundsException e ) {
			log.warn( "Could not find reference element, add item(s) in the beginning of the list.", e );
			issues.addAll( 0, target );
		}

		try {
			// Only IllegalArgumentException is turned into an unsuccessful outcome here; other
			// failures from the transaction propagate.
			updateIssueOrderInRelease( user, release, oldOrder, new ArrayList<TrackerItemDto>( issues ) );
			return new ActionOutcome( true );
		} catch ( IllegalArgumentException ex ) {
			log.warn( "Could not change issue order in version because an exception occurred: " + ex.getMessage() );
			return new ActionOutcome( false );
		}
	}

	/**
	 * Change the order the list of issues by moving the given toMove elements.
	 *
	 * @param user User.
	 * @param request Http servlet request.
	 * @param projectId Project id.
	 * @param toMove elements to move.
	 * @param referenceId reference element.
	 * @param position the place where those elements should be located compared to the reference.
	 * @return The result of the operation.
	 */
	public ActionOutcome moveIssueInProjectBacklog( UserDto user, HttpServletRequest request, Integer projectId, List<Integer> toMove, Integer referenceId, String position, Integer releaseTrackerId ) {
		Validate.notNull( user, NULL_MESSAGE_FORMAT, "user" );

		ActionOutcome result = new ActionOutcome( false );
		ProjectDto project = projectManager.findById( user, projectId );

		if ( toMove == null || referenceId == null || project == null || position == null ) {
			return result;
		}

		if ( releaseTrackerId != null ) {
			if ( !hasIssueEditPermissionInReleaseTracker( user, releaseTrackerId ) ) {
				return new ActionOutcome( false, localizedTextRetriever.getText( user.getLocale(), "planner.backlog.rank.permission.error", "" ) );
			}
		}

		// The list read from the project attribute is rearranged in place before being saved
		// through a project clone.
		List<Integer> storedOrder = (List<Integer>)project.getAttribute( PROJECT_BACKLOG_ORDER );
		storedOrder = ( storedOrder == null ) ? new ArrayList<Integer>() : storedOrder;

		// The reference must already be ranked. A single moved id must also be ranked, while
		// several moved ids may include unranked ones, which thereby become ranked. For example,
		// [1,2,3,4] with 4 moved before 2: removing gives [1,2,3], 2 is at index 1, and the result
		// is [1,4,2,3].
		if ( ( ( toMove.size() == 1 && storedOrder.contains( toMove.get( 0 ) ) ) || toMove.size() > 1 ) && storedOrder.contains( referenceId ) ) {
			storedOrder.removeAll( toMove );
			int index = storedOrder.indexOf( referenceId );
			if ( position.equals( "before" ) ) {
				storedOrder.addAll( index, toMove );
			} else {
				storedOrder.addAll( index + 1, toMove );
			}

			try {
				updateIssueOrderInProjectBacklog( user, request, project, storedOrder );

				result = new ActionOutcome( true );
			} catch ( ActionFailedException ex ) {
				// A failed save is only logged, and the outcome stays unsuccessful with no
				// message.
				log.warn( "Could not change issue order in backlog because an exception occurred: " + ex.getMessage() );
			}
		} else {
			// The move was not allowed by the rule above, so the outcome carries the localized
			// text explaining why reordering is disabled.
			result = new ActionOutcome( false, localizedTextRetriever.getText( user.getLocale(), "planner.reorder.disabled.tooltip", "" ) );
		}

		return result;
	}

	/**
	 * Place element at the given position of the list.
	 *
	 * @param user User.
	 * @param request Http servlet request.
	 * @param projectId Project id.
	 * @param toMove element to move.
	 * @param position the place where elements should be located.
	 * @return The reference element.
	 */
	public Integer moveIssueToPositionInProjectBacklog( UserDto user, HttpServletRequest request, Integer projectId, Integer toMove, String position ) {
		// Delegates with no release tracker, so the project is always looked up by projectId.
		return moveIssueToPositionInProjectBacklog( user, request, projectId, null, toMove, position );
	}

	/**
	 * Place element at the given position of the list.
	 *
	 * @param user User.
	 * @param request Http servlet request.
	 * @param projectId Project id.
	 * @param toMove element to move.
	 * @param position the place where elements should be located.
	 * @return The reference element.
	 */
	public Integer moveIssueToPositionInProjectBacklog( UserDto user, HttpServletRequest request, Integer projectId, Integer releaseTrackerId, Integer toMove, String position ) {
		Validate.notNull( user, NULL_MESSAGE_FORMAT, "user" );

		Integer referenceId = -1;

		ProjectDto project;
		if ( releaseTrackerId != null ) {
			TrackerDto releaseTracker = trackerManager.findById( user, releaseTrackerId );
			if ( releaseTracker != null ) {
				project = releaseTracker.getProject();
			} else {
				project = projectManager.findById( user, projectId );
			}
		} else {
			project = projectManager.findById( user, projectId );
		}

		BacklogItemPosition backlogItemPosition = BacklogItemPosition.lookup( position );

		if ( toMove == null || backlogItemPosition == null || project == null ) {
			return referenceId;
		}

		List<Integer> storedOrder = (List<Integer>)project.getAttribute( PROJECT_BACKLOG_ORDER );
		storedOrder = (storedOrder == null) ? new ArrayList<Integer>() : storedOrder;

		try {
			// With an empty order the item simply becomes the only ranked entry, and it is
			// returned as its own reference.
			if ( storedOrder.isEmpty() ) {
				storedOrder.add( toMove );
				updateIssueOrderInProjectBacklog( user, request, project, storedOrder );
				referenceId = toMove;
			} else {
				switch ( backlogItemPosition ) {
				case TOP:
					referenceId = storedOrder.get( 0 );
					break;
				case MIDDLE:
					// size / 2 is integer division, so rounding leaves it unchanged. A list of 5
					// gives index 2, and a list of 4 also gives index 2.
					int pointer = Math.round( storedOrder.size() / 2 );
					referenceId = storedOrder.get( pointer );
					break;
				case BOTTOM:
					pointer = storedOrder.size() - 1;
					referenceId = storedOrder.get( pointer );
					break;
				default:
					break;
				}

				// If the chosen reference is the item itself, it is already at the requested
				// place, so nothing is saved and -1 is returned.
				if ( !referenceId.equals( toMove ) ) {
					if ( storedOrder.contains( toMove ) && storedOrder.contains( referenceId ) ) {
						// toMove is an Integer, so remove(Object) deletes it by value. The index
						// of the reference is taken after the removal. For example,
						// [10,20,30,40,50] with 50 moved to the middle: the reference is 30,
						// removing 50 gives [10,20,30,40], and inserting at index 2 gives
						// [10,20,50,30,40].
						storedOrder.remove( toMove );
						if ( backlogItemPosition == BacklogItemPosition.BOTTOM ) {
							storedOrder.add( toMove );
						} else {
							int index = storedOrder.indexOf( referenceId );
							storedOrder.add( index, toMove );
						}
						updateIssueOrderInProjectBacklog( user, request, project, storedOrder );
					} else if ( storedOrder.contains( referenceId ) && !storedOrder.contains( toMove ) ) {
						if ( backlogItemPosition == BacklogItemPosition.BOTTOM ) {
							storedOrder.add( toMove );
						}  else {
							int index = storedOrder.indexOf( referenceId );
							storedOrder.add( index, toMove );
						}

						updateIssueOrderInProjectBacklog( user, request, project, storedOrder );
					}

				} else {
					referenceId = -1;
				}
			}
		} catch ( ActionFailedException ex ) {
			// When saving fails, the exception is logged and the computed reference id is still
			// returned.
			log.warn( "Could not change issue order in backlog because an exception occurred: " + ex.getMessage() );
		}

		return referenceId;
	}

	/**
	 * Remove the passed element from the stored order.
	 *
	 * @param user User.
	 * @param request Http servlet request.
	 * @param projectId Project id.
	 * @param toMove element to reset.
	 * @return The reference element.
	 */
	public Integer resetRankInProjectBacklog( UserDto user, HttpServletRequest request, Integer projectId, Integer toMove ) {
		Validate.notNull( user, NULL_MESSAGE_FORMAT, "user" );

		Integer referenceId = -1;
		ProjectDto project = projectManager.findById( user, projectId );

		if ( toMove == null || project == null ) {
			return referenceId;
		}

		List<Integer> storedOrder = (List<Integer>)project.getAttribute( PROJECT_BACKLOG_ORDER );
		storedOrder = ( storedOrder == null ) ? new ArrayList<Integer>() : storedOrder;

		try {
			if ( !storedOrder.isEmpty() ) {
				if ( storedOrder.contains( toMove ) ) {
					storedOrder.remove( toMove );
					if ( storedOrder.size() > 0 ) {
						referenceId = storedOrder.get( storedOrder.size() - 1 );
					} else {
						referenceId = toMove;
					}

					updateIssueOrderInProjectBacklog( user, request, project, storedOrder );
				}
			}
		} catch ( ActionFailedException ex ) {
			log.warn( "Could not change issue order in backlog because an exception occurred: " + ex.getMessage() );
		}

		return referenceId;
	}

	public void computeStatisticsForIssues( Object target, UserDto user, List<TrackerItemDto> trackerItems ) {
		// Runs every statistic aspect with no assignees forced into the assignee grouping.
		computeStatisticsForIssues( target, user, trackerItems, new ArrayList<StatisticAspect>(), Collections.<NamedDto> emptySet() );
	}

	/**
	 * Each grouping object is always created and published, but it is filled only when its aspect
	 * is not excluded, so views always find every attribute. The results go to a Spring Model or
	 * to request attributes. Any other target type is ignored after the computation.
	 */
	public void computeStatisticsForIssues( Object target, UserDto user, List<TrackerItemDto> trackerItems, List<StatisticAspect> excludeAspects, Collection<NamedDto> forceIncludeAssignees ) {
		GroupIssuesByAssignee issueStatsByAssignee = new GroupIssuesByAssignee( user );
		if ( !excludeAspects.contains( StatisticAspect.ASSIGNEE ) ) {
			// Only the assignee grouping receives forceIncludeAssignees, so it can list assignees
			// who may have no items in trackerItems.
			issueStatsByAssignee.group( trackerItems, forceIncludeAssignees );
		}

		GroupIssuesByPriority issueStatsByPriority = new GroupIssuesByPriority( user );
		if ( !excludeAspects.contains( StatisticAspect.PRIORITY ) ) {
			issueStatsByPriority.group( trackerItems );
		}

		GroupIssuesByType issueStatsByType = new GroupIssuesByType( user );
		if ( !excludeAspects.contains( StatisticAspect.TYPE ) ) {
			issueStatsByType.group( trackerItems );
		}

		GroupIssuesByProject issueStatsByProject = new GroupIssuesByProject( user );
		if ( !excludeAspects.contains( StatisticAspect.PROJECT ) ) {
			issueStatsByProject.group( trackerItems );
		}

		GroupIssuesByStatus issueStatsByStatus = new GroupIssuesByStatus( user );
		if ( !excludeAspects.contains( StatisticAspect.STATUS ) ) {
			issueStatsByStatus.group( trackerItems );
		}

		// TeamsForIssues
		GroupIssuesByTeam issueStatsByTeam = new GroupIssuesByTeam( user, teamManager, localizedTextRetriever, auxiliaryTeamContextBuilder );
		if ( !excludeAspects.contains( StatisticAspect.TEAM ) ) {
			issueStatsByTeam.group( trackerItems );
		}

		// The team context is built for every call, whatever aspects are excluded.
		AuxiliaryTeamContext auxiliaryTeamContext = auxiliaryTeamContextBuilder.build( user, trackerItems );

		if ( target instanceof Model ) {
			Model model = (Model)target;
			model.addAttribute( "issueStatsByAssignee", issueStatsByAssignee );
			model.addAttribute( "issueStatsByPriority", issueStatsByPriority );
			model.addAttribute( "issueStatsByType", issueStatsByType );
			model.addAttribute( "issueStatsByProject", issueStatsByProject );
			model.addAttribute( "issueStatsByStatus", issueStatsByStatus );
			model.addAttribute("issueStatsByTeam", issueStatsByTeam);
			model.addAttribute("auxiliaryTeamContext", auxiliaryTeamContext);
		} else if ( target instanceof HttpServletRequest ) {
			HttpServletRequest model = (HttpServletRequest)target;
			model.setAttribute( "issueStatsByAssignee", issueStatsByAssignee );
			model.setAttribute( "issueStatsByPriority", issueStatsByPriority );
			model.setAttribute( "issueStatsByType", issueStatsByType );
			model.setAttribute( "issueStatsByProject", issueStatsByProject );
			model.setAttribute( "issueStatsByStatus", issueStatsByStatus );
			model.setAttribute("issueStatsByTeam", issueStatsByTeam);
			model.setAttribute("auxiliaryTeamContext", auxiliaryTeamContext);
		}
	}

	/**
	 * Retrieve tracker types which exist in the system. There is no need to take into account if user has necessary
	 * permission to see items belonging to those trackers.
	 *
	 * @return Tracker types found
	 */
	public List<TrackerTypeDto> findTrackerTypes() {
		// Returns the shared static list of accepted tracker types itself. Callers in this class
		// only read it.
		return TrackerTypeParameterValidator.ACCEPTED_TYPES;
	}

	/**
	 * The setting is a comma-separated list of tracker type ids. The commons-lang split drops
	 * empty tokens, so "5,,7" gives ["5","7"], and a missing setting gives an empty list.
	 */
	public List<String> getExcludedTrackerTypes( UserDto user ) {
		Validate.notNull( user, NULL_MESSAGE_FORMAT, "user" );

		String trackerTypeIdsSetting = userSettingSupport.getUserSetting( user, UserSetting.TRACKER_ITEM_RELATIONS_EXCLUDED_TRACKER_TYPE_IDS );
		List<String> excludedTrackerTypeIds = new ArrayList<String>();
		if ( trackerTypeIdsSetting != null ) {
			excludedTrackerTypeIds.addAll( Arrays.asList( StringUtils.split( trackerTypeIdsSetting, ",") ) );
		}

		return excludedTrackerTypeIds;
	}

	/**
	 * Keeps the accepted tracker types whose id, compared as a string, appears in the given list.
	 */
	public List<TrackerTypeDto> getExcludedTrackerTypes( List<String> excludedTrackerTypes ) {
		List<TrackerTypeDto> availableTrackerTypes = findTrackerTypes();

		List<TrackerTypeDto> result = new ArrayList<TrackerTypeDto>();
		for ( TrackerTypeDto trackerTypeDto: availableTrackerTypes ) {
			if ( excludedTrackerTypes.contains( trackerTypeDto.getId().toString() ) ) {
				result.add( trackerTypeDto );
			}
		}

		return result;
	}

	/**
	 * The complement of the user's excluded types within the accepted types.
	 */
	public List<TrackerTypeDto> getActiveTrackerTypes( UserDto user ) {
		Validate.notNull( user, NULL_MESSAGE_FORMAT, "user" );

		List<TrackerTypeDto> availableTrackerTypes = findTrackerTypes();
		List<String> excludedTrackerTypes = getExcludedTrackerTypes( user );

		List<TrackerTypeDto> result = new ArrayList<TrackerTypeDto>();
		for ( TrackerTypeDto trackerTypeDto: availableTrackerTypes ) {
			if ( !excludedTrackerTypes.contains( trackerTypeDto.getId().toString() ) ) {
				result.add( trackerTypeDto );
			}
		}

		return result;
	}

	/**
	 * A missing or unrecognised setting falls back to BOTH_WAY.
	 */
	public RelationDirection getRelationDirection( UserDto user ) {
		Validate.notNull( user, NULL_MESSAGE_FORMAT, "user" );

		String relationDirectionSetting = userSettingSupport.getUserSetting( user, UserSetting.TRACKER_ITEM_RELATIONS_DIRECTION );
		RelationDirection relationDirection = RelationDirection.lookup( relationDirectionSetting );

		return ( relationDirection == null ) ? RelationDirection.BOTH_WAY : relationDirection;
	}

	/**
	 * An empty value clears the setting instead of storing an empty string. A null value throws.
	 */
	public void saveExcludedTrackerTypesSettings( UserDto user, String value ) {
		Validate.notNull( user, NULL_MESSAGE_FORMAT, "user" );
		Validate.notNull( value, NULL_MESSAGE_FORMAT, "value" );

		if ( value.isEmpty() ) {
			userSettingSupport.clearUserSetting( user, UserSetting.TRACKER_ITEM_RELATIONS_EXCLUDED_TRACKER_TYPE_IDS );
		} else {
			userSettingSupport.setUserSetting( user, UserSetting.TRACKER_ITEM_RELATIONS_EXCLUDED_TRACKER_TYPE_IDS, value );
		}
	}

	/**
	 * Stores the direction by its name, which getRelationDirection looks up again.
	 */
	public void saveRelationDirectionSettings( UserDto user, RelationDirection value ) {
		Validate.notNull( user, NULL_MESSAGE_FORMAT, "user" );
		Validate.notNull( value, NULL_MESSAGE_FORMAT, "value" );

		userSettingSupport.setUserSetting( user, UserSetting.TRACKER_ITEM_RELATIONS_DIRECTION, value.getName() );
	}

	/**
	 * The built-in default is used when the setting is blank or when the stored JSON cannot be
	 * read into BurnDownChartConfiguration.
	 */
	public BurnDownChartConfiguration getBurnDownChartConfigurations( UserDto user ) {
		String json = userSettingSupport.getUserSetting( user, UserSetting.RELEASE_DASHBOARD_BURNDOWN_CONFIGURATION );
		BurnDownChartConfiguration result = new BurnDownChartConfiguration( BurnDownDataSource.ITEMS.getName(), true, false, false, true, false );

		if ( StringUtils.isNotBlank( json ) ) {
			ObjectMapper mapper = new ObjectMapper();

			try {
				result = mapper.readValue( json, BurnDownChartConfiguration.class );
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Serializes the configuration with Jackson. A serialization failure is rethrown unchecked and
	 * nothing is saved.
	 */
	public void saveBurnDownChartConfiguration( UserDto user, BurnDownChartConfiguration value ) {
		Validate.notNull( user, NULL_MESSAGE_FORMAT, "user" );
		Validate.notNull( value, NULL_MESSAGE_FORMAT, "value" );

		ObjectMapper mapper = new ObjectMapper();
		try {
			String json = mapper.writeValueAsString( value );
			userSettingSupport.setUserSetting( user, UserSetting.RELEASE_DASHBOARD_BURNDOWN_CONFIGURATION, json );
		} catch ( JsonProcessingException e ) {
			throw new CodebeamerRuntimeException( e );
		}
	}

	/**
	 * Produces a JSON object with a "direction" text field holding the direction name and a
	 * "trackerTypes" array of the active tracker types' name() values.
	 */
	public String renderUserSettingsAsJsons( UserDto user ) {
		Validate.notNull( user, NULL_MESSAGE_FORMAT, "user" );

		List<TrackerTypeDto> activeTrackerTypes = getActiveTrackerTypes( user );
		RelationDirection relationDirection = getRelationDirection( user );

		JsonNodeFactory nodeFactory = JsonNodeFactory.instance;
		ObjectMapper jsonMapper = new ObjectMapper();

		JsonNode directionNode = nodeFactory.textNode( relationDirection.getName() );
		ArrayNode trackerTypes = nodeFactory.arrayNode();
		for ( TrackerTypeDto trackerTypeDto: activeTrackerTypes ) {
			trackerTypes.add( trackerTypeDto.name() );
		}

		ObjectNode result = jsonMapper.createObjectNode();
		result.set( "direction", directionNode );
		result.set( "trackerTypes", trackerTypes );

		return result.toString();
	}

	/**
	 * Combines the active tracker types and the direction into a relation filter, leaving its
	 * third argument null.
	 */
	public RelationItemFilter getCurrentUserSettingsAsRelationFilter( UserDto user ) {
		Validate.notNull( user, NULL_MESSAGE_FORMAT, "user" );

		List<TrackerTypeDto> activeTrackerTypes = getActiveTrackerTypes( user );
		RelationDirection relationDirection = getRelationDirection( user );

		return new RelationItemFilter( relationDirection, activeTrackerTypes, null );
	}

	/**
	 * Finds which of the given items have branch indicators under the user's current relation
	 * filter and wraps their ids in a context provider for rendering.
	 */
	public TrackerItemContextInformationProvider getAdditionalRenderingContext( UserDto user, List<TrackerItemDto> trackerItems, Locale locale ) {
		Validate.notNull( user, NULL_MESSAGE_FORMAT, "user" );
		Validate.notNull( trackerItems, NULL_MESSAGE_FORMAT, "trackerItems" );
		Validate.notNull( locale, NULL_MESSAGE_FORMAT, "locale" );

		RelationItemFilter relationItemFilter = getCurrentUserSettingsAsRelationFilter( user );
		Set<Integer> trackerItemsWithBranch = trackerItemRelationsControllerSupport.determineBranchIndicators( user, trackerItems, relationItemFilter, locale );

		return new BranchContextInformationProvider( trackerItemsWithBranch );
	}

	/**
	 * Return list of filtered tracker items which match the filter
	 *
	 * @param command the version command object which provides data
	 * @param trackerItems the list of tracker items which would like to filter
	 * @return resultList the list of tracker items which are solved by the filters
	 */
	public List<TrackerItemDto> filterTrackerItemsByPrimaryFilters( VersionStatsCommand command, List<TrackerItemDto> trackerItems ) {
		Validate.notNull( command, NULL_MESSAGE_FORMAT, "command" );
		Validate.notNull( trackerItems, NULL_MESSAGE_FORMAT, "trackerItems" );

		List<TrackerItemDto> results = trackerItems;

		if ( command.getMainTypeFilter() != null ) {
			ReleaseFilterByTrackerTypes trackerType = ReleaseFilterByTrackerTypes.lookup( command.getMainTypeFilter() );
			if ( trackerType != null ) {
				results = new ArrayList<TrackerItemDto>();
				TrackerItemsFilter trackerItemsFilter = new TrackerItemsFilter( trackerType, command.getMainStatusFilter() );
				results = trackerItemsFilter.filter( trackerItems );
			}
		}

		return results;
	}

	/**
	 * Reads the same two filter values as filterTrackerItemsByPrimaryFilters, so the excluded
	 * types stay consistent with that filtering.
	 */
	public Set<TrackerTypeDto> calculateExcludedTypes( VersionStatsCommand command ) {
		Validate.notNull( command, NULL_MESSAGE_FORMAT, "command" );

		return calculateExcludedTypes( command.getMainTypeFilter(), command.getMainStatusFilter() );
	}

	/**
	 * Uses filter parameters to calculate about which tracker types would like to exclude
	 *
	 * @param releaseFilterByTypes type parameter which look for type keywords, it may be null
	 * @param mainStatusFilter state parameter which look for state keywords
	 * @return the list of excluded tracker types depending on filter parameters
	 */
	public Set<TrackerTypeDto> calculateExcludedTypes( String releaseFilterByTypes, String mainStatusFilter ) {
		Set<TrackerTypeDto> results = new HashSet<TrackerTypeDto>();
		if ( releaseFilterByTypes != null ) {
			ReleaseFilterByTrackerTypes trackerType = ReleaseFilterByTrackerTypes.lookup( releaseFilterByTypes );
			if ( trackerType != null ) {
				TrackerItemsFilter trackerItemsFilter = new TrackerItemsFilter( trackerType, mainStatusFilter );
				results.addAll( trackerItemsFilter.getExcludedTrackerTypes() );
			}
		}

		return results;
	}

	/**
	 * Find release and its descendants
	 */
	public List<TrackerItemDto> findReleaseAndAllDescendants( UserDto user, TrackerItemDto version ) {
		// Loads the tracker's items with full references before collecting descendants.
		return findReleaseAndAllDescendants( user, version, true );
	}

	/**
	 * Find release and its descendants
	 */
	public List<TrackerItemDto> findReleaseAndAllDescendants(UserDto user, TrackerItemDto version, boolean loadReferences) {
		if (version == null) {
			return Collections.emptyList();
		}

		List<TrackerItemDto> releases;
		if (loadReferences) {
			releases = trackerItemManager.findByTracker(user, Arrays.asList(version.getTracker().getId()), null);
		} else {
			releases = trackerItemDao.findByTrackers(user, Arrays.asList(version.getTracker().getId()), null, -1, true, true,
					TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		}
		List<TrackerItemDto> result = new ArrayList<>();
		result.add(version);
		result.addAll(VersionsViewModel.collectChildren(releases, version, true));
		return result;
	}

	/**
	 * Checks whether the user has the permission to edit in the specified tracker
	 */
	public boolean hasIssueEditPermissionInReleaseTracker( UserDto user, Integer trackerId ) {
		EntityCache cache = EntityCache.getInstance( user );
		TrackerDto tracker = cache.getTracker( trackerId );
		int access = cache.getAccess( tracker );
		return TrackerPermission.issue_edit_not_own.check( access );
	}

	/**
	 * Checks the same permission against the project's default release tracker, which gates every
	 * save of the backlog order.
	 */
	public boolean hasEditPermissionInDefaultReleaseTracker( UserDto user, ProjectDto project ) {
		EntityCache cache = EntityCache.getInstance( user );
		TrackerDto defaultReleaseTracker = trackerManager.findDefaultTrackerOfType( user, project.getId(), TrackerTypeDto.RELEASE );
		int access = cache.getAccess( defaultReleaseTracker );
		return TrackerPermission.issue_edit_not_own.check( access );
	}

	/**
	 * Turns a failed check into AccessRightsException, which updateIssueOrderInProjectBacklog
	 * rethrows as ActionFailedException.
	 */
	private void checkEditPermissionInDefaultReleaseTracker( UserDto user, ProjectDto project ) throws AccessRightsException {
		boolean hasAccess = hasEditPermissionInDefaultReleaseTracker( user, project );
		if ( !hasAccess ) {
			throw new AccessRightsException( "User does not have sufficient permission to edit the project backlog." );
		}
	}

}
