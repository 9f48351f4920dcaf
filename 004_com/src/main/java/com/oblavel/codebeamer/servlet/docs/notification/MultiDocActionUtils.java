/*
 * Static request helpers for the document notification pages: one marks what kind of artifact is
 * selected and puts an artifact to show into the request, one reads the list form from the
 * session, and one picks the document id to go back to.
 */
package com.oblavel.codebeamer.servlet.docs.notification;

import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.servlet.docs.ListDocumentForm;
import com.oblavel.codebeamer.servlet.docs.permission.DocumentPermissionForm;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class MultiDocActionUtils {

	/**
	 * Sets at most one kind flag, checked in the order document, report, wiki page. For a document
	 * its parent is shown instead, or an empty artifact when it has no parent, and an artifact
	 * with an id but no name is reloaded through the DAO.
	 */
	public static void putSelectedArtifactToRequest(HttpServletRequest request, ArtifactDto artifact, boolean isDocument, boolean isReport, boolean isWikiPage) {
    	if (isDocument) {
    		request.setAttribute("isDocument", "true");
    	} else if (isReport) {
    		request.setAttribute("isReport", "true");
    	} else if (isWikiPage) {
    		request.setAttribute("isWikiPage", "true");
    	}

    	if (artifact != null) {
    		if(isDocument) {    
	            artifact = artifact.getParent() != null ? artifact.getParent() : new ArtifactDto();        
    		}
        
    		if(artifact.getName() == null && artifact.getId() != null) {
    			artifact = ArtifactDaoImpl.getInstance().findById(artifact.getId());
    		}        	        	
    		request.setAttribute("artifact", artifact);        
    	}
    }	
	
    /** Get the active session-level inner form */
    public static ListDocumentForm getListDocumentForm(HttpServletRequest request) {
    	// Returns null when the session holds no listDocumentForm attribute.
    	ListDocumentForm form = (ListDocumentForm) request.getSession().getAttribute("listDocumentForm");
    	return form;
    }
    
    /** Get the document id to go back to, or null if it is not set */
    public static String getBackDocId(DocumentPermissionForm permissionForm, HttpServletRequest request) {
    	String doc_id = permissionForm.getDoc_id();

        // Returns doc_id only when it is neither "-1" nor null or blank, e.g. " 12 " is returned
        // untrimmed and "  " gives null.
        if(!"-1".equals(doc_id) && StringUtils.trimToNull( doc_id ) != null ) {
	    	return doc_id;
        }
        
        return null;
    }
    
}
