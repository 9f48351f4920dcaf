package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.utils.GenericCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.SortedSet;

/**
 * Interface to implement SCC functionality
 */
public interface DocumentScc extends Serializable {

	/**
	 * Name of the document folder inside the system repository directory
	 */
	public static final String DOCS="docs";
	
	/**
	 * Flag name for content held in the temporary location instead of in the repository.
	 */
	public static final String TEMP_CONTENT_FLAG = "tempContent";
	
	/**
	 * Get the document root directory of the given project
	 * @param project
	 * @return
	 */
	public File getDocRepository(ProjectDto project);
	
    /**
     * Check if the given revision of the document exists
     * 
     * @param doc
     * @param revision
     * @return true if the document exists
     * @throws IOException 
     */
	public boolean exists(ArtifactDto doc, Integer revision) throws IOException;
	
	/**
	 * Get the resource is stored in a file, this is the representation of the resource
	 * @param doc
	 * @return
	 * @throws IOException 
	 */
	public File checkout(ArtifactDto doc) throws IOException;
	
    /**
     * Get the resource for the given version
     * @param doc 
     * @param revision - the version what we want to get
     * @return
     * @throws IOException 
     */
	public File checkout(ArtifactDto doc, Integer revision) throws IOException;

	/**
	 * Get the stored revisions of the given document
	 * @param doc
	 * @return
	 */
	public SortedSet<Integer> listRevisions(ArtifactDto doc);
    
    /**
     * Save the given content to the temp location,
     * it used to preview the modified content before checkin into repository
     * @param doc
     * @param data 
     * @throws IOException 
     */
    public File checkinTemp(UserDto user, ArtifactDto doc, InputStream data) throws AccessRightsException, IOException;

    /**
     * Get the temp file of the given document
     * @param doc
     * @return
     * @throws IOException 
     */
    public File checkoutTemp(UserDto user, ArtifactDto doc) throws AccessRightsException, IOException;
    
    /**
     * Delete the temp files
     * @param doc
     */
    public void deleteTemp(UserDto user, ArtifactDto doc) throws AccessRightsException, IOException;

	/**
	 * Move the documents with the given ids with their whole directories to the new location
	 * - all resources inside the directories should be affected too
	 * @param project
	 * @param docIds
	 * @param newLocation
	 * @param callback
	 * @return true if all documents were moved
	 * @throws IOException
	 */
	public boolean relocate(ProjectDto project, Collection<Integer> docIds, String newLocation, GenericCallback callback) throws IOException;

	public long getUsedStorageSize(ArtifactDto doc);
	
	public long getUsedStorageSize(File theRootRepDir, ArtifactDto doc);
}
