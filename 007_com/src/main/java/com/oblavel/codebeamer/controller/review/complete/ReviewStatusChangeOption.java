/*
 * Enumerates three status-change choices: leave unchanged, set approved, or set rejected.
 */
package com.oblavel.codebeamer.controller.review.complete;

public enum ReviewStatusChangeOption {
		DoNotChange,
		SetToApproved,
		SetToRejected;
}
