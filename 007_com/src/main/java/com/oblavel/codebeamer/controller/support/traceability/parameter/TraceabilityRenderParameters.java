/*
 * Immutable options for rendering a traceability view. Callers start from create(), where every
 * flag is off and the test-case tracker ID set is null, then chain withX calls. Each withX call
 * returns a new instance that copies all other fields and replaces one, so a shared instance is
 * never changed. The getters only return the stored fields.
 */
package com.oblavel.codebeamer.controller.support.traceability.parameter;

import java.util.Set;

public class TraceabilityRenderParameters {

	/**
	 * Show Associations.
	 */
	private final boolean showAssociations;

	/**
	 * Show Relations.
	 */
	private final boolean showRelations;

	/**
	 * Tracker IDs for test cases, which should be treated as test cases.
	 */
	private final Set<Integer> testCaseTrackerIds;


    /**
     * Direction and folder options. They have no documentation, and create() sets all three to
     * false.
     */
    private final boolean showOutgoingRelations;
    private final boolean showOutgoingAssociations;
    private final boolean excludeFolders;

	/**
	 * Private, so instances come only from create() and the withX methods. Every withX method
	 * passes all six values by position, so adding a field means changing each of those calls in
	 * the same argument order.
	 */
	private TraceabilityRenderParameters(boolean showAssociations, boolean showRelations, Set<Integer> testCaseTrackerIds, boolean showOutgoingRelations, boolean showOutgoingAssociations, boolean excludeFolders) {
		this.showAssociations = showAssociations;
		this.showRelations = showRelations;
		this.testCaseTrackerIds = testCaseTrackerIds;
        this.showOutgoingRelations = showOutgoingRelations;
        this.showOutgoingAssociations = showOutgoingAssociations;
        this.excludeFolders = excludeFolders;
	}

	/**
	 * Returns the all-off defaults. The tracker ID set stays null until withTrackerIds is called,
	 * so readers of getTestCaseTrackerIds must handle null.
	 */
	public static TraceabilityRenderParameters create() {
		return new TraceabilityRenderParameters(false, false, null, false, false, false);
	}

	/**
	 * Stores the caller's set reference without copying it, so later changes the caller makes to
	 * that set are visible through this instance. Passing null is accepted.
	 */
	public TraceabilityRenderParameters withTrackerIds(Set<Integer> newTestCaseTrackerIds) {
		return new TraceabilityRenderParameters(showAssociations, showRelations,
				newTestCaseTrackerIds, showOutgoingRelations, showOutgoingAssociations, excludeFolders);
	}

	public TraceabilityRenderParameters withShowAssociations(boolean newShowAssociations) {
		return new TraceabilityRenderParameters(newShowAssociations, showRelations,
				testCaseTrackerIds, showOutgoingRelations, showOutgoingAssociations, excludeFolders);
	}

	public TraceabilityRenderParameters withShowRelations(boolean newShowRelations) {
		return new TraceabilityRenderParameters(showAssociations, newShowRelations,
				testCaseTrackerIds, showOutgoingRelations, showOutgoingAssociations, excludeFolders);
	}

    /**
     * No check links the outgoing flags to showRelations or showAssociations, so each flag can be
     * set on its own.
     */
    public TraceabilityRenderParameters withShowOutgoingRelations(boolean newShowOutgoingRelations) {
        return new TraceabilityRenderParameters(showAssociations, showRelations,
                testCaseTrackerIds, newShowOutgoingRelations, showOutgoingAssociations, excludeFolders);
    }

    public TraceabilityRenderParameters withShowOutgoingAssociations(boolean newShowOutgoingAssociations) {
        return new TraceabilityRenderParameters(showAssociations, showRelations,
                testCaseTrackerIds, showOutgoingRelations, newShowOutgoingAssociations, excludeFolders);
    }

    public TraceabilityRenderParameters withExcludeFolders(boolean newExcludeFolders) {
        return new TraceabilityRenderParameters(showAssociations, showRelations,
                testCaseTrackerIds, showOutgoingRelations, showOutgoingAssociations, newExcludeFolders);
    }

    public boolean isShowAssociations() {
		return showAssociations;
	}

	public boolean isShowRelations() {
		return showRelations;
	}

	/**
	 * Returns the stored reference itself, which is null when built only from create().
	 */
	public Set<Integer> getTestCaseTrackerIds() {
		return testCaseTrackerIds;
	}

    public boolean isShowOutgoingRelations() {
        return showOutgoingRelations;
    }

    public boolean isShowOutgoingAssociations() {
        return showOutgoingAssociations;
    }

    public boolean isExcludeFolders() {
        return excludeFolders;
    }
}
