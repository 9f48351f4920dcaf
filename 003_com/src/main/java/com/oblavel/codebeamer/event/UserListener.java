package com.oblavel.codebeamer.event;

/**
 * Event listener interface for user status changes.
 * 
 */
public interface UserListener extends IdentifiableListener {

}
