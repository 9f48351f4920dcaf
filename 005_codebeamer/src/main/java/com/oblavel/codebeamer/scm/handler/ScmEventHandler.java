package com.oblavel.codebeamer.scm.handler;

/**
 * This is the interface used to track the ScmUpdater progress 
 */
public interface ScmEventHandler {
    
	/**
	 * 
	 * @param event type of event
	 * @param progress the progress value
	 */
	void handleEvent(ScmEvent event, double progress);
	
}
