package com.oblavel.codebeamer.scm.handler;

/**
 * This is the interface used to track the ScmUpdater progress 
 */
public interface ScmEventHandler {
    
	/**
	 * 
	 * @param event type of event
	 * @param arg optional parameter value
	 */
	void handleEvent(ScmEvent event, double arg);
	
}
