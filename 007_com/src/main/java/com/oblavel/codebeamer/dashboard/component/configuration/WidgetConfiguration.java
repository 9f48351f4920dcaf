/*
 * Registers dashboard wiki-plugin widgets as prototype-scoped Spring beans, so each injection or
 * lookup builds a fresh instance instead of sharing one. Most factory methods construct the plugin
 * and then pass it the application context through its autowire method before returning it. A few
 * return the bare constructed object instead. The injected context field is the state these
 * methods share.
 */
package com.oblavel.codebeamer.dashboard.component.configuration;

import com.oblavel.codebeamer.wiki.plugins.CurrentVelocityPlugin;
import com.oblavel.codebeamer.wiki.plugins.IssueCountByFieldPlugin;
import com.oblavel.codebeamer.wiki.plugins.MyIssueSummaryPlugin;
import com.oblavel.codebeamer.wiki.plugins.MyOpenTrackerItemsPlugin;
import com.oblavel.codebeamer.wiki.plugins.MySubscriptionsPlugin;
import com.oblavel.codebeamer.wiki.plugins.ProjectListPlugin;
import com.oblavel.codebeamer.wiki.plugins.QueryPlugin;
import com.oblavel.codebeamer.wiki.plugins.ReleaseStatsPlugin;
import com.oblavel.codebeamer.wiki.plugins.RemainingTimePlugin;
import com.oblavel.codebeamer.wiki.plugins.RequirementCoveragePlugin;
import com.oblavel.codebeamer.wiki.plugins.SprintBreakDownPlugin;
import com.oblavel.codebeamer.wiki.plugins.TestCasesByLastRunResultPlugin;
import com.oblavel.codebeamer.wiki.plugins.TestRunsByAssigneePlugin;
import com.oblavel.codebeamer.wiki.plugins.TestRunsByConfigurationPlugin;
import com.oblavel.codebeamer.wiki.plugins.TestRunsByTestSetPlugin;
import com.oblavel.codebeamer.wiki.plugins.TrackerClassDiagramPlugin;
import com.oblavel.codebeamer.wiki.plugins.TrackerListPlugin;
import com.oblavel.codebeamer.wiki.plugins.TrackerStateTransitionChartPlugin;
import com.oblavel.codebeamer.wiki.plugins.UserProfilePlugin;
import com.oblavel.codebeamer.wiki.plugins.burnup.BurnUpChartPlugin;
import com.oblavel.codebeamer.wiki.plugins.issuecounttrends.IssueCountTrendsPlugin;
import com.oblavel.codebeamer.wiki.plugins.mycurrentissues.MyCurrentIssuesPlugin;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.ActivityStreamPlugin;
import com.oblavel.codebeamer.wiki.plugins.recentactivities.ProjectActivityTrendsPlugin;
import com.oblavel.codebeamer.wiki.plugins.releaseactivitytrends.ReleaseActivityTrendsPlugin;
import com.oblavel.codebeamer.wiki.plugins.resourcingextraction.ResourcingExtractionPlugin;
import com.oblavel.codebeamer.wiki.plugins.riskmatrixdiagram.RiskMatrixDiagramPlugin;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnDownChartPlugin;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.VelocityTrendsPlugin;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class WidgetConfiguration {

	/**
	 * Read by every factory method below that calls autowire.
	 */
	@Autowired private ApplicationContext context;

	/**
	 * With prototype scope this body runs on every request for the bean, so the autowire step
	 * repeats for each new instance; the bean name comes from the method name.
	 */
	@Bean
	@Scope("prototype")
	public ProjectActivityTrendsPlugin projectActivityTrendsPlugin() {
		ProjectActivityTrendsPlugin instance = new ProjectActivityTrendsPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Returned without the autowire(context) call that most methods here make.
	 */
	@Bean
	@Scope("prototype")
	public UserProfilePlugin userProfilePlugin() {
		return new UserProfilePlugin();
	}

	/**
	 * The qualifier lets an injection point select this bean as myIssueSummaryPlugin; like the
	 * user profile bean, it skips autowire.
	 */
	@Bean
	@Scope("prototype")
	@Qualifier("myIssueSummaryPlugin")
	public MyIssueSummaryPlugin myIssueSummaryPlugin() {
		return new MyIssueSummaryPlugin();
	}

	/**
	 * Same construct-then-autowire sequence; the instance must receive the context before it is
	 * handed out.
	 */
	@Bean
	@Scope("prototype")
	public MyCurrentIssuesPlugin myCurrentIssuesPlugin() {
		MyCurrentIssuesPlugin instance = new MyCurrentIssuesPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Autowire runs before the return, so a caller never receives an instance that has not yet
	 * been given the context.
	 */
	@Bean
	@Scope("prototype")
	public MySubscriptionsPlugin mySubscriptionsPlugin() {
		MySubscriptionsPlugin instance = new MySubscriptionsPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Every request gets a new activity stream instance, each given the same shared context.
	 */
	@Bean
	@Scope("prototype")
	public ActivityStreamPlugin activityStreamPlugin() {
		ActivityStreamPlugin instance = new ActivityStreamPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Same construct-then-autowire sequence with a fresh instance per request.
	 */
	@Bean
	@Scope("prototype")
	public ResourcingExtractionPlugin resourcingExtractionPlugin() {
		ResourcingExtractionPlugin instance = new ResourcingExtractionPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Same construct-then-autowire sequence with a fresh instance per request.
	 */
	@Bean
	@Scope("prototype")
	public IssueCountTrendsPlugin issueCountTrendsPlugin() {
		IssueCountTrendsPlugin instance = new IssueCountTrendsPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Same construct-then-autowire sequence with a fresh instance per request.
	 */
	@Bean
	@Scope("prototype")
	public TrackerListPlugin trackerListPlugin() {
		TrackerListPlugin instance = new TrackerListPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Same construct-then-autowire sequence with a fresh instance per request.
	 */
	@Bean
	@Scope("prototype")
	public IssueCountByFieldPlugin issueCountByFieldPlugin() {
		IssueCountByFieldPlugin instance = new IssueCountByFieldPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Same construct-then-autowire sequence with a fresh instance per request.
	 */
	@Bean
	@Scope("prototype")
	public ReleaseActivityTrendsPlugin releaseActivityTrendsPlugin() {
		ReleaseActivityTrendsPlugin instance = new ReleaseActivityTrendsPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Same construct-then-autowire sequence with a fresh instance per request.
	 */
	@Bean
	@Scope("prototype")
	public ProjectListPlugin projectListPlugin() {
		ProjectListPlugin instance = new ProjectListPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Qualified as burnDownChartPlugin so injection points can pick it by that name; it is still
	 * autowired before being returned.
	 */
	@Bean
	@Scope("prototype")
	@Qualifier("burnDownChartPlugin")
	public BurnDownChartPlugin burnDownChartPlugin() {
		BurnDownChartPlugin instance = new BurnDownChartPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Qualified as burnUpChartPlugin and autowired like the burn-down bean.
	 */
	@Bean
	@Scope("prototype")
	@Qualifier("burnUpChartPlugin")
	public BurnUpChartPlugin burnUpChartPlugin() {
		BurnUpChartPlugin instance = new BurnUpChartPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Qualified as velocityTrendsPlugin; it comes from the same package as the burn-down plugin
	 * and is also autowired.
	 */
	@Bean
	@Scope("prototype")
	@Qualifier("velocityTrendsPlugin")
	public VelocityTrendsPlugin velocityTrendsPlugin() {
		VelocityTrendsPlugin instance = new VelocityTrendsPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Same construct-then-autowire sequence with a fresh instance per request.
	 */
	@Bean
	@Scope("prototype")
	public SprintBreakDownPlugin sprintBreakDownPlugin() {
		SprintBreakDownPlugin instance = new SprintBreakDownPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Same construct-then-autowire sequence with a fresh instance per request.
	 */
	@Bean
	@Scope("prototype")
	public RiskMatrixDiagramPlugin riskMatrixDiagramPlugin() {
		RiskMatrixDiagramPlugin instance = new RiskMatrixDiagramPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Same construct-then-autowire sequence with a fresh instance per request.
	 */
	@Bean
	@Scope("prototype")
	public CurrentVelocityPlugin currentVelocityPlugin() {
		CurrentVelocityPlugin instance = new CurrentVelocityPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Same construct-then-autowire sequence with a fresh instance per request.
	 */
	@Bean
	@Scope("prototype")
	public RemainingTimePlugin remainingTimePlugin() {
		RemainingTimePlugin instance = new RemainingTimePlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Same construct-then-autowire sequence with a fresh instance per request.
	 */
	@Bean
	@Scope("prototype")
	public ReleaseStatsPlugin releaseStatsPlugin() {
		ReleaseStatsPlugin instance = new ReleaseStatsPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Qualified as myOpenTrackerItemsPlugin, but unlike the other qualified beans it is returned
	 * without an autowire call.
	 */
	@Bean
	@Scope("prototype")
	@Qualifier("myOpenTrackerItemsPlugin")
	public MyOpenTrackerItemsPlugin myOpenTrackerItemsPlugin() {
		return new MyOpenTrackerItemsPlugin();
	}

	/**
	 * The test-run and test-case plugins that follow each receive the context through autowire
	 * before they are returned.
	 */
	@Bean
	@Scope("prototype")
	public TestCasesByLastRunResultPlugin testCasesByLastRunResultPlugin() {
		TestCasesByLastRunResultPlugin instance = new TestCasesByLastRunResultPlugin();
		instance.autowire(context);
		return instance;
	}

	@Bean
	@Scope("prototype")
	public TestRunsByConfigurationPlugin testRunsByConfigurationPlugin() {
		TestRunsByConfigurationPlugin instance = new TestRunsByConfigurationPlugin();
		instance.autowire(context);
		return instance;
	}

	@Bean
	@Scope("prototype")
	public TestRunsByTestSetPlugin testRunsByTestSetPlugin() {
		TestRunsByTestSetPlugin instance = new TestRunsByTestSetPlugin();
		instance.autowire(context);
		return instance;
	}

	@Bean
	@Scope("prototype")
	public TestRunsByAssigneePlugin testRunsByAssigneePlugin() {
		TestRunsByAssigneePlugin instance = new TestRunsByAssigneePlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Same construct-then-autowire sequence with a fresh instance per request.
	 */
	@Bean
	@Scope("prototype")
	public RequirementCoveragePlugin requirementCoveragePlugin() {
		RequirementCoveragePlugin instance = new RequirementCoveragePlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * Same construct-then-autowire sequence with a fresh instance per request.
	 */
	@Bean
	@Scope("prototype")
	public QueryPlugin queryPlugin() {
		QueryPlugin instance = new QueryPlugin();
		instance.autowire(context);
		return instance;
	}

	/**
	 * The bean is named after the method, trackerStateTransitionPlugin, not after the class, so
	 * lookups by name must use that spelling; no autowire call is made.
	 */
	@Bean
	@Scope("prototype")
	public TrackerStateTransitionChartPlugin trackerStateTransitionPlugin() {
		return new TrackerStateTransitionChartPlugin();
	}

	/**
	 * Returned as constructed, without the autowire call, with a new instance on each request.
	 */
	@Bean
	@Scope("prototype")
	public TrackerClassDiagramPlugin trackerClassDiagramPlugin() {
		return new TrackerClassDiagramPlugin();
	}

}
