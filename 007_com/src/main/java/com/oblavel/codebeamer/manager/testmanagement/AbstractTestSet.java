/*
 * Base for test-set wrappers that may hold a test-set tracker item or none, in which case the set
 * is virtual. createTestSet picks the concrete type from the given items. The layout of the
 * test-set item is loaded once on demand and used to read the Allow Duplicates field, falling back
 * to the configured default. Release and test-configuration options come from loading a tracker's
 * layout, taking the field with the given id and evaluating that field's reference filters.
 */
package com.oblavel.codebeamer.manager.testmanagement;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

/**
 * Common behavior for {@link TestSet} and {@link VirtualTestSet}.
 */
public abstract class AbstractTestSet extends TestCasesTableAccessor {
	
	private static final Logger logger = Logger.getLogger(AbstractTestSet.class);

	@Autowired
	private transient TrackerManager trackerManager;
	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Cache for getLayout; stays null until the first call, and the lookup is repeated on each
	 * call while it yields null.
	 */
	private TrackerLayoutDto _layout;

	/**
	 * Assigned only through setTestSetIssue; null marks the set as virtual (see isVirtual).
	 */
	private TrackerItemDto testSetIssue;

	public static final String ALLOW_DUPLICATES_FIELD_NAME = "Allow Duplicates";
	
	/**
	 * Returns the layout of test-set {@link #getTestSetIssue()}, loaded lazily.
	 * 
	 * @return
	 */
	protected TrackerLayoutDto getLayout() {
		if (_layout == null) {
			_layout = TrackerItemFieldHandler.getInstance(user).getItemLayout(getTestSetIssue());
		}
		return _layout;
	}

	public static AbstractTestSet createTestSet(List<TrackerItemDto> issues, UserDto user, ApplicationContext ctx) {
		// A null or empty list yields a virtual set holding that same list.
		if (CollectionUtils.isEmpty(issues)) {
			return new VirtualTestSet(issues, user, ctx);
		}
		
		// Only the first item is inspected: if it belongs to a test-case tracker, all items are
		// wrapped as test cases in a virtual set.
		if (issues.get(0).getTracker().isTestCase()) {
			return new VirtualTestSet(issues, user, ctx);
		}

		// Otherwise the first item is taken as the test-set and any further items are not passed
		// on, e.g. [setA, setB] gives a TestSet for setA alone.
		return new TestSet(issues.get(0), user, ctx);
	}

	public AbstractTestSet(TrackerItemDto issue, UserDto user, ApplicationContext ctx) {
		super(issue, user, ctx);
	}

	public TrackerItemDto getTestSetIssue() {
		return testSetIssue;
	}

	public AbstractTestSet setTestSetIssue(TrackerItemDto testSetIssue) {
		if (testSetIssue instanceof ReadOnlyDto) {
			// If we modify the dto underneath the other TestSet instance will be also modified.
			testSetIssue = testSetIssue.clone();
		}
		this.testSetIssue = testSetIssue;
		return this;
	}

	public final boolean isVirtual() {
		return testSetIssue == null;
	}

	/**
	 * Is sequential or parallel execution of sub-testcases?
	 * 
	 */
	public abstract Boolean isSequential();

	public abstract long getAverageRuntime();

	/**
	 * Returns the test configurations that can be selected for this test-set.
	 */
	public abstract List<TrackerItemDto> getPossibleTestConfigurations();

	/**
	 * @see AbstractTestSet#getPossibleTestConfigurations()
	 */
	public abstract List<TrackerItemDto> getPossibleReleases();

	
	public TrackerLayoutLabelDto getAllowDuplicatesField() {
		final TrackerLayoutDto layout = getLayout();

		return layout.getFieldByName(ALLOW_DUPLICATES_FIELD_NAME);
	}
	
	public boolean isAllowDuplicates() {
		// Starts from the config.xml default, which is returned when the field is absent, its
		// value is null, or reading fails.
		boolean allowDuplicates = getAllowDuplicatesDefault();
		try {
			final TrackerLayoutLabelDto allowDuplicatesField = getAllowDuplicatesField();
			if (allowDuplicatesField == null) {
				return allowDuplicates;
			}

			final Object value = allowDuplicatesField.getValue(getIssue());

			if (value == null) {
				return allowDuplicates;
			}

			// Only a Boolean TRUE value enables duplicates; any other non-null value, including
			// the string "true", gives false.
			allowDuplicates = Boolean.TRUE.equals(value);
		} catch (Throwable th) {
			logger.warn("Can not read " + ALLOW_DUPLICATES_FIELD_NAME + " from Test-Set " + this, th);
		}		
		return allowDuplicates;
	}
	
	/**
	 * Global constant in config.xml.
	 * @return
	 */
	public static boolean getAllowDuplicatesDefault() {
		return Config.getTestManagementConfig().isTestSetAllowDuplicates();
	}

	// 31: release field id
	public List<TrackerItemDto> findAllReleaseOptionsByTracker(TrackerDto tracker) {
		return findOptionsByTracker(tracker, 31);
	}

	// 16: test configuration field id
	public List<TrackerItemDto> findAllTestConfigurationOptionsByTracker(TrackerDto tracker) {
		return findOptionsByTracker(tracker, 16);
	}
	
	//~ Private methods

	private List<TrackerItemDto> findOptionsByTracker(TrackerDto tracker, int fieldId) {
		// The layout is loaded from trackerManager for the given tracker, not taken from the
		// cached layout of the test-set issue.
		TrackerLayoutDto layout = trackerManager.findTrackerLayoutByTracker(user, tracker.getId());

		TrackerLayoutLabelDto field = layout.getField(fieldId);
		if (field == null) {
			// A tracker without the requested field gives an empty, unmodifiable list.
			return Collections.emptyList();
		}

		// The options are the items that the field's reference filters select for this user.
		return trackerItemManager.evaluate(user, field.getReferenceFilters(), null);
	}

	
}
