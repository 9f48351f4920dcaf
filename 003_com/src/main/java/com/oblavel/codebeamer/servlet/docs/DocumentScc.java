package com.oblavel.codebeamer.servlet.docs;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.CBPaths;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract class to implement SCC functionality
 */
public abstract class DocumentScc implements Serializable {

	/**
	 * Name of the document folder inside the system repository directory
	 */
	public static final String DOCS="docs";
	
	/**
	 * Flag name for content held in the temporary location instead of in the repository.
	 */
	public static final String TEMP_CONTENT_FLAG = "tempContent";
	
    /**
     * The system-wide document folder root, used when the project has no own mount point
     */
    private File systemDocRepositoryDir = null;
    
	/**
	 * The abstract init, which do the necessary SCC initialization for the given project
	 * @param project
	 * @throws DocumentSccException
	 */
	public abstract void init(ProjectDto project) throws DocumentSccException;

	/**
	 * Get document root directory
	 * @param projectId
	 * @return
	 */
	public abstract File getDocumentRootDir(Integer projectId);
	
    /**
     * Check if the document exists on the given path
     * 
     * @param user
     * @param originalArtifact - the current document record coming from the database
     * @param path
     * @return true if the document exists
     * @throws DocumentSccException 
     */
	public abstract boolean exists(UserDto user, ArtifactDto originalArtifact, String path) throws DocumentSccException;
	
	
	/**
	 * Check in the given document to the system
	 * @param doc
	 * @param actionData
	 * @throws DocumentSccException
	 */
	public abstract void checkin(ArtifactDto doc, ActionData actionData) throws DocumentSccException;
	
	/**
	 * Get the resource is stored in a file, this is the representation of the resource
	 * @param user
	 * @param doc
	 * @return
	 * @throws DocumentSccException 
	 */
	public abstract File checkout(UserDto user, ArtifactDto doc) throws DocumentSccException;
	
    /**
     * Get the resource for the given version
     * @param doc 
     * @param version - the version what we want to get
     * @return
     * @throws DocumentSccException 
     */
	public abstract File checkout(UserDto user, ArtifactDto doc, String version) throws DocumentSccException;

    /**
     * Get the resource into the given file
     * @param doc 
     * @param destinationFile - the target file on the user's file system
     * @throws DocumentSccException 
     */
    public abstract void checkout(UserDto user, ArtifactDto doc, File destinationFile) throws DocumentSccException;
	
    /**
     * Get the resource for the given version
     * @param doc 
     * @param version - the version what we want to get
     * @param destinationFile - the target file on the user's file system
     * @throws DocumentSccException 
     */
    public abstract void checkout(UserDto user, ArtifactDto doc, String version, File destinationFile) throws DocumentSccException;
    
    /**
     * Save the given content to the temp location,
     * it used to preview the modified content before checkin into repository
     * @param doc
     * @param actionData 
     * @throws DocumentSccException 
     */
    public abstract void checkinTemp(UserDto user, ArtifactDto doc, ActionData actionData) throws DocumentSccException;

    /**
     * Get the temp file of the given document
     * @param doc
     * @return
     * @throws DocumentSccException 
     */
    public abstract File checkoutTemp(UserDto user, ArtifactDto doc) throws DocumentSccException;
    
    /**
     * Delete the temp files
     * @param doc
     */
    public abstract void deleteTemp(UserDto user, ArtifactDto doc) throws DocumentSccException;
    
    /**
     * Delete the given resource
     * @param doc
     * @throws DocumentSccException 
     */
    public abstract void delete(ArtifactDto doc) throws DocumentSccException;
    
    /**
     * Remove the whole directory of the document manager for a project
     * @param projectDto 
     */
	public abstract void deleteAll(ProjectDto projectDto);

	/**
	 * Move the given object with the whole directory to the new location
	 * - all resources inside the directory should be affected too
	 * @param doc
	 * @param destinationDoc
	 * @throws DocumentSccException
	 */
	public abstract void rename(ArtifactDto doc, ArtifactDto destinationDoc) throws DocumentSccException;

	public abstract long getUsedStorageSize(ArtifactDto doc);
	
	public abstract long getUsedStorageSize(File theRootRepDir, ArtifactDto doc);
	
	/**
	 * Return the file system SCC; the type is ignored
	 * @return
	 */
	public static DocumentScc getInstance(String type) {
	        // The type argument is never read; every call builds a new file-system instance.
	        return new DocumentSccFS();
	}
	
    public File getDocRepository(ProjectDto project) {
        File docRepositoryDir = null;

        // A project's own mount point takes precedence over the system-wide document folder; a
        // null project or a blank mount point falls back to the system folder.
        if (project != null && StringUtils.isNotBlank(project.getMountPoint())) {
            docRepositoryDir = new File(project.getMountPoint());
        }
        else {
            docRepositoryDir = getDocRepository(null, null);
        }

        return docRepositoryDir;
    }

    protected File getDocRepository(Integer projectId, String forcedDocRepositoryDir) {
        File docRepositoryDir = null;

        // A non-blank forced directory overrides both the project mount point and the system
        // default.
        if (!StringUtils.isBlank(forcedDocRepositoryDir)) {
            docRepositoryDir = new File(forcedDocRepositoryDir);
        }
        else {
            if (projectId != null) {
                final ProjectDto project = ProjectDaoImpl.getInstance().findById(projectId);
                if (project != null && !StringUtils.isBlank(project.getMountPoint())) {
                    final File projectDocRepositoryDir = new File(project.getMountPoint());
                    docRepositoryDir = projectDocRepositoryDir;
                }
            }

            if (docRepositoryDir == null) {
                // The system folder is resolved lazily once per instance and then reused. It is
                // the configured document storage, or else the repository dir, with "docs"
                // appended in both cases.
                if (systemDocRepositoryDir == null) {
                    File systemRepositoryDir = Config.getDocumentStorageFile();
                    if (systemRepositoryDir == null) {
                    	systemRepositoryDir = CBPaths.getInstance().getRepositoryDir();
                    }                     
                    systemDocRepositoryDir = new File( systemRepositoryDir, DOCS );
                }
                docRepositoryDir = systemDocRepositoryDir;
            }
        }

        // Only the last level is created, so the folder is not made when its parent is missing,
        // and the result of mkdir is ignored.
        if (!docRepositoryDir.exists()) {
            docRepositoryDir.mkdir();
        }

        return docRepositoryDir;
    }
}
