package com.oblavel.codebeamer.event;

/**
 * Event listener interface for tracker item attachment status changes.
 * 
 */
public interface TrackerItemAttachmentListener extends IdentifiableListener {

}
