package com.oblavel.codebeamer.event;

/**
 * Event listener interface for tracker status changes.
 * 
 */
public interface TrackerListener extends IdentifiableListener {

}
