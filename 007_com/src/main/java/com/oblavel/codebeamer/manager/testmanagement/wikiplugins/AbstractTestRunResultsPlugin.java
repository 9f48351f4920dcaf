/*
 * Shared base for the wiki plugins that show the results of one test run. populateModel finds the
 * run from the command's ID or from the wiki page's owner, then scans its hierarchy. The scan
 * keeps leaf runs that match the result filter and the text filter, counts all leaves, and records
 * the direct child each match falls under. The matches are paged, their reported bugs are loaded,
 * and these, the stats and the rendering helpers are put into the view model. Without a run, the
 * model holds only a null testRun and the plugin entries.
 */
package com.oblavel.codebeamer.manager.testmanagement.wikiplugins;

import com.calsanix.jspwiki.plugin.PluginException;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.controller.usersettings.UserSettingSupport;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.testmanagement.TestRun;
import com.oblavel.codebeamer.manager.testmanagement.TestRunFilter;
import com.oblavel.codebeamer.manager.testmanagement.util.TestCaseRunStatsBuilder;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.search.IndexSearcherFactory;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;
import com.oblavel.codebeamer.ui.view.table.renderer.CommonDtoFieldRenderers;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.index.Term;
import org.displaytag.properties.MediaTypeEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.validation.DataBinder;

/**
 * Common parent class for *TestRunResultsPlugin
 */
public abstract class AbstractTestRunResultsPlugin extends AbstractCommandWikiPlugin<AbstractTestRunResultsCommand> {

	private static final Logger logger = Logger.getLogger(AbstractTestRunResultsPlugin.class);

	@Autowired
	protected TrackerItemManager trackerItemManager;

	@Autowired
	protected ApplicationContext applicationContext;

	@Autowired
	protected CommonDtoFieldRenderers commonDtoFieldRenderers;

	@Autowired
	protected TestCaseRunStatsBuilder testCaseRunStatsBuilder;

	@Autowired
	private SearchManager searchManager;

	@Override
	public AbstractTestRunResultsCommand createCommand() throws PluginException {
		this.setIgnoreUnknownFields(true);
		return new AbstractTestRunResultsCommand();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map populateModel(DataBinder binder, AbstractTestRunResultsCommand command, Map params) throws PluginException {
		Map model = new LinkedHashMap();
		TestRun testRun = discoverTestRun(getUser(), command);
		logger.info("Discovered TestRun of <"+testRun+"> for "+command);
		model.put("testRun", testRun);
		// With no run found, only the common plugin entries at the end are added.
		if (testRun == null) {
			// nothing to do
		} else {
			model.put("testRunFilters", TestRunFilter.values());
			final Map<TestRun, TestRun> childTestCaseRunsMap = new LinkedHashMap<TestRun, TestRun>();
			// A run is kept only if it is a leaf, matches the result filter built from the
			// command's result string, and passes the text filter.
			final Predicate<TestRun> filter = Predicates.and(TestRun.LeafTestRunsPredicate, TestRunFilter.createFilter(command.getTestRunResult()), createTextFilter(command.getFilterText(), testRun));

			// Reset to zero because the finder increments it once per leaf it visits.
			command.setTotalNumOfTestCases(0);// counted while scanning the hierarchy
			// currentChild carries over between calls, so each match is attributed to the most
			// recent direct child seen before it.
			Predicate<TestRun.ScanStatus> finder = new Predicate<TestRun.ScanStatus>() {
				TestRun currentChild = null;

				@Override
				public boolean apply(TestRun.ScanStatus status) {
					TestRun tr = status.testRun;
					if (TestRun.LeafTestRunsPredicate.apply(tr)) {
						command.setTotalNumOfTestCases(command.getTotalNumOfTestCases()+1);
					}
					boolean matches = filter.apply(tr);
					if (status.parents.size() == 1) {
						currentChild = tr;// direct child of the test run, the deeper ones belong to it
					}
					if (matches && (currentChild != null)) {
						childTestCaseRunsMap.put(tr, currentChild);
					}
					return matches;
				}
			};
			// The returned matches are counted into numTestCases before paging, so the page count
			// covers every match.
			List<TestRun> leafTestCaseRuns = testRun.scanTestRunHierarchyWithParents(finder, true, true);
			int numTestCases = leafTestCaseRuns.size();
			command.setNumTestCases(numTestCases);
			model.put("leafTestCaseCount", leafTestCaseRuns);
			// Paging may rewrite the command's page when it lies past the end.
			leafTestCaseRuns = paging(leafTestCaseRuns, command);
			// Bugs are loaded only for the runs on the shown page.
			TestRun.loadReportedBugs(getUser(), leafTestCaseRuns);
			model.put("testCaseRuns", leafTestCaseRuns);

			// collect the direct children containing the shown test-case runs
			Set<TestRun> childTestCaseRuns = new LinkedHashSet<TestRun>();
			for (TestRun leaf : leafTestCaseRuns) {
				TestRun child = childTestCaseRunsMap.get(leaf);
				if (child != null) {
					childTestCaseRuns.add(child);
				}
			}
			model.put("childTestCaseRuns", childTestCaseRuns);
			if (command.getTestRunResult() != null) {
				model.put("testRunResultFilter", command.getTestRunResult().toUpperCase());
			}
			// Stats come from all leaf children of the run, not from the filtered or paged list,
			// so the summary ignores the filters.
			Map<String, Integer> testCaseRunStats = testCaseRunStatsBuilder.buildTestCaseRunStats(testRun.getLeafChildTestRuns());
			model.put("testCaseRunStats", testCaseRunStats);

			SimpleMessageResolver simpleMessageResolver = getSimpleMessageResolver();
			model.put("simpleMessageResolver", simpleMessageResolver);
			model.put("dtoFieldRenderers", commonDtoFieldRenderers);
			TrackerSimpleLayoutDecorator decorator = new TrackerSimpleLayoutDecorator(this.getHttpRequest());
			// Export switches the table decorator to CSV output.
			if (command.isExport()) {
				decorator.init(getHttpRequest(), MediaTypeEnum.CSV);
			}
			model.put("decorator", decorator);
			model.put("newBrowserWindowTarget", UserSettingSupport.getNewBrowserWindowTarget(ControllerUtils.getCurrentUser(this.wikiContext.getHttpRequest())));
		}
		model.put("plugin", this);
		model.put("pluginId", getPluginId());
		model.put("freshColor", ColoredEntityIconProvider.freshColor);
		return model;
	}

    /**
     * After trimming, a blank text or one of at most two characters disables filtering: "ab" is
     * ignored, "abc" is searched. Each of the three fields is searched on its own and the artifact
     * IDs are merged. A field whose search is unavailable adds nothing, so if every search fails
     * the filter rejects every run.
     */
    private Predicate<TestRun> createTextFilter(String filterText, TestRun testRun) {
        filterText = StringUtils.trimToEmpty(filterText);
        if (StringUtils.isBlank(filterText)) {
            return Predicates.alwaysTrue();
        }
        if (filterText.length() <= 2) {
            logger.info("Text filter is too short:<" + filterText + "> ignoring it");
            return Predicates.alwaysTrue();
        }
        SafeStopWatch sw = new SafeStopWatch();
        sw.start();
        Term trackerTerm = null; // no restriction to a tracker
        // the fields searched one by one
        List<String> searchIn = Arrays.asList("title", "description", "issue_id");
        final Set<Integer> matchingIds = new HashSet<Integer>();
        for (String field : searchIn) {
            try {
                List<Integer> fieldResults = searchManager.search(filterText, TrackerItemDto.class, new String[] { field }, trackerTerm, "artifact_id");
                matchingIds.addAll(fieldResults);
            } catch (IndexSearcherFactory.SearchNotAvailableException ex) {
                logger.warn(ex.getMessage(), ex);
            }
        }
        sw.stop();
        logger.info("Search for <" + filterText + "> in " + testRun + " took " + sw.getLastTaskTimeMillis() + "ms");
        // A run passes when its own ID or the ID of any referenced test case was found; references
        // without an ID are skipped.
        return new Predicate<TestRun>() {
            @Override
            public boolean apply(TestRun tr) {
                Integer testRunId = tr.getDelegate().getId();
                if (matchingIds.contains(testRunId)) {
                    return true;
                }
                List<ReferenceDto<TrackerItemDto>> refs = tr.getTestCaseReferences();
                for (ReferenceDto<TrackerItemDto> ref : refs) {
                    if (ref.getId() == null) {
                        continue;
                    }
                    if (matchingIds.contains(ref.getId())) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * A negative page returns the whole list, and page 0 is treated as page 1. With 250 runs and a
     * page size of 100, page 3 covers indexes 200 to 249. Page 5 starts at 400, past 250, so the
     * page is set to 3 and paging recurses. A start equal to the size gives an empty page. The
     * result is a subList view of the input list.
     */
    private List<TestRun> paging(List<TestRun> leafTestCaseRuns, AbstractTestRunResultsCommand command) {
        if (command.getPage() < 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Showing all because page is negative:" + command);
            }
            return leafTestCaseRuns;
        }
        int page = Math.max(command.getPage() - 1, 0);
        int pageSize = command.getPageSize();
        int start = page * pageSize;
        if (start > leafTestCaseRuns.size()) {
            page = (leafTestCaseRuns.size() / pageSize);
            command.setPage(page + 1);
            return paging(leafTestCaseRuns, command);
        }
        int end = Math.min(start + pageSize, leafTestCaseRuns.size());
        List<TestRun> pagePart = leafTestCaseRuns.subList(start, end);
        return pagePart;
    }

    /**
     * The MIME type is guessed by the servlet context from the artifact name; a null artifact or a
     * missing icon gives an empty string.
     */
    public String renderMimeIcon(ArtifactDto art, HttpServletRequest request) {
        if (art == null) {
            return "";
        }
        String name = art.getName();
        String mimeType = request.getServletContext().getMimeType(name);
        String icon = ColoredEntityIconProvider.getVisualsForMimeType(mimeType).getLeft();
        return (icon == null ? "" : icon);
    }

    /**
     * An explicit test run ID in the command wins over the page owner; with neither, the plugin
     * renders with a null run.
     */
    protected TestRun discoverTestRun(UserDto user, AbstractTestRunResultsCommand command) {
        Integer testRunId = command.getTestRunId();
        if (testRunId != null) {
            return loadTestRun(user, testRunId);
        }
        IdentifiableDto owner = ((CodeBeamerWikiContext) this.getWikiContext()).getOwner();
        if (owner != null) {
            return loadTestRun(user, owner.getId());
        }
        return null;
    }

    private TestRun loadTestRun(UserDto user, Integer testRunId) {
        return TestRun.findById(testRunId, user, applicationContext);
    }
}
