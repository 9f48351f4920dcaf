/*
 * Serializable bean holding the review settings that the create-review form inherits: reviewer and
 * moderator strings, a baseline signature string and three notification flags. Each value is
 * reached through a plain getter and setter that stores it as given, with no checks.
 */
package com.oblavel.codebeamer.controller.review;

import java.io.Serializable;

public class AbstractReviewForm implements Serializable {

	/**
	 * Reviewers and moderators are kept as single strings; nothing here splits or checks them, and
	 * they stay null until set.
	 */
	private String reviewers;

	private String moderators;
	
	private String baselineSignature;

	/**
	 * The three notification flags start as false when a form is created and change only through
	 * their setters.
	 */
	private boolean notifyReviewers;

	private boolean notifyModerators;

	private boolean notifyOnItemUpdate;

    public String getReviewers() {
        return reviewers;
    }
    
    public void setReviewers(String reviewers) {
    	this.reviewers = reviewers;
    }

    public String getModerators() {
        return moderators;
    }
    
    public void setModerators(String moderators) {
    	this.moderators = moderators;
    }

    public String getBaselineSignature() {
        return baselineSignature;
    }
    
    public void setBaselineSignature(String baselineSignature) {
    	this.baselineSignature = baselineSignature;
    }

    public boolean isNotifyReviewers() {
        return notifyReviewers;
    }
    
    public void setNotifyReviewers(boolean notifyReviewers) {
    	this.notifyReviewers = notifyReviewers;
    }

    public boolean isNotifyModerators() {
        return notifyModerators;
    }
    
    public void setNotifyModerators(boolean notifyModerators) {
    	this.notifyModerators = notifyModerators;
    }

    public boolean isNotifyOnItemUpdate() {
        return notifyOnItemUpdate;
    }
    
    public void setNotifyOnItemUpdate(boolean notifyOnItemUpdate) {
    	this.notifyOnItemUpdate = notifyOnItemUpdate;
    }

}
