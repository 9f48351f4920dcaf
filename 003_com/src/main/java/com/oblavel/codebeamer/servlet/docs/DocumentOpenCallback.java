/*
 * Runs when a WebDAV document resource is opened. It adds a navigation history entry for the user,
 * adds a revision history entry if the document has additional info, and fires the artifact-opened
 * event through ArtifactManager.
 */
package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.security.acl.Acl;

public class DocumentOpenCallback implements Runnable {

	private ArtifactManager manager;
	private ArtifactDto document;
	private Integer userId;
	private String remoteAddress;
	
	public DocumentOpenCallback(ArtifactManager manager, ArtifactDto document, Integer userId, String remoteAddress) {
	    this.manager=manager;
	    this.document=document;
	    this.userId=userId;
	    this.remoteAddress=remoteAddress;		
	}
	
	public void run() {
	    // Taking the document and clearing the field first means a second run finds null and does
	    // nothing.
	    ArtifactDto subject = document;
	    document=null;
	    try {
	    	if (subject!=null) {
	    	    UserDto user = Acl.findUser(userId);
	    	    
	    	    if (user!=null) {    	    	
	    		    // The project id is passed as null when the document has no project.
	    		    History.add(user, 5, subject.getId(), subject.getProject()!=null ? subject.getProject().getId() : null);
	        	    
	    		    if (manager!=null) {    			
	    		        if (subject.getAdditionalInfo()!=null) {
	    		            manager.addHistoryEntry(user, subject, null, subject.getAdditionalInfo().getRevision(), 4);
	    		        }
	    		    	manager.firePostArtifactOpened(user, remoteAddress, subject);		    		    	
	    		    }
	    	    }
	    	}
	    } finally {
	    	// Cleared even if history or event handling throws, so the callback keeps no reference
	    	// to the manager after it has run.
	    	manager = null;
	    }
	}

	@Override
	protected void finalize() throws Throwable {
		manager = null;
		document = null;
		userId = null;
		remoteAddress = null;
		
		super.finalize();
	}
}
