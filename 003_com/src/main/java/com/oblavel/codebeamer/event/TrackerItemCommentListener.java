package com.oblavel.codebeamer.event;

/**
 * Event listener interface for tracker item comment item status changes.
 * 
 */
public interface TrackerItemCommentListener extends IdentifiableListener {

}
