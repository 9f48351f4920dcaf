/*
 * As a JSP tag it renders no body. It looks up the project and artifact DAOs and the artifact
 * manager from the Spring web context. It can first purge deleted documents of selected projects,
 * then builds a per-project document and storage summary and publishes it as a page attribute
 * named by var. File and directory counts per project come from the project summary rows. Byte
 * sizes are summed from the artifact listing through the document repository and split into live
 * and trash. The purge runs before the summary is read.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDocumentSummaryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

public class AllProjectsDocumentSummary extends RequestContextAwareTag {
	private static final Logger log = Logger.getLogger(AllProjectsDocumentSummary.class);
    private ProjectDao projectDao;
    private ArtifactDao artifactDao;
    private ArtifactManager artifactManager;
    
    /**
     * Name of the page attribute that receives the result map; setVar fills it from the tag
     * attribute.
     */
    private String var = null;
    private boolean emptyTrash = false;
    
    /** List of projectIds, only these trash directories will be emptied (if {@link #emptyTrash} is true) */
    private List<Integer> projectList = null;
    
    protected int doStartTagInternal() throws Exception {
        WebApplicationContext appCtx = getRequestContext().getWebApplicationContext();
        projectDao = (ProjectDao)appCtx.getBean("projectDao");
        artifactDao = (ArtifactDao)appCtx.getBean("artifactDao");
        artifactManager = (ArtifactManager)appCtx.getBean("artifactManager");
        
        // Purges only when requested and setProjectIds kept at least one valid id; a blank or
        // fully invalid id string leaves the list null or empty, and the purge is skipped.
        if (emptyTrash && (projectList != null) && !projectList.isEmpty()) {
        	emptyTrash();
        }
        
        // The timing covers only the summary build, not the purge; the count logged is the number
        // of live files across all projects.
        long begin = System.currentTimeMillis();
        long totalFilesInUse = getStorageUsage();
        long end = System.currentTimeMillis();
        
        NumberFormat fmt = NumberFormat.getIntegerInstance(Locale.US);
        logger.info("Found " + fmt.format(totalFilesInUse) + " files elapsed: " + fmt.format(end-begin) + " ms.");

    	return SKIP_BODY;
    }
    
    private void emptyTrash() throws AccessRightsException {
    	HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
    	UserDto user = (UserDto)request.getUserPrincipal();
    	
    	// The request's principal is used as the acting user; an AccessRightsException propagates
    	// out of doStartTagInternal.
    	artifactManager.deleteAllRemoved(user, projectList, request);
	}

	private long getStorageUsage() {

    	List<ProjectDocumentSummaryDto> data = projectDao.findProjectDocumentSummary();
    	Map<Integer, List<ArtifactDto>> projFiles = artifactDao.getOverallListing();
    	
    	Map<String, Object> result = new HashMap<String, Object>();
    	// The map is published before it is filled; because the attribute holds the same object,
    	// entries added below are still visible to the page.
    	pageContext.setAttribute(var, result);
    	
    	List<Map<String, Object>> projects = new ArrayList<Map<String, Object>>();
    	result.put("projects", projects);
    	
    	long totalFilesInUse = 0;
    	long totalFilesInTrash = 0;
    	long totalDirsInUse = 0;
    	long totalDirsInTrash = 0;
    	long totalUsedSize = 0;
    	long totalTrashSize = 0;
    	
    	for (ProjectDocumentSummaryDto summ : data) {
    		List<ArtifactDto> files = projFiles.get(summ.getId());
    		
    		// Uses the project object of the first listed artifact when there is one, otherwise a
    		// fresh one. Its id, name and mount point are then overwritten from the summary row
    		// before it is used to locate the document repository.
    		ProjectDto project = ((files != null) && !files.isEmpty() ? files.get(0).getProject() : new ProjectDto());
    		project.setId(summ.getId());
    		project.setName(summ.getName());
    		project.setMountPoint(summ.getMountPoint());

    		Map<String, Object> projData = new HashMap<String, Object>();
    		projects.add(projData);
    		
    		Integer existing_files = summ.getExistingFiles();
    		Integer deleted_files = summ.getDeletedFiles();

    		Integer existing_dirs = summ.getExistingDirs();
    		Integer deleted_dirs = summ.getDeletedDirs();
    		
    		ProjectStorageUsage storage = getUsedStorageSize(project, files);
    		
    		// Each total adds up the per-project values; for example, two projects with 3 and 5
    		// live files give totalFilesInUse 8.
    		totalFilesInUse += existing_files;
    		totalFilesInTrash += deleted_files;
    		totalDirsInUse += existing_dirs;
    		totalDirsInTrash += deleted_dirs;
    		totalUsedSize += storage.usedSize;
    		totalTrashSize += storage.trashSize;

    		projData.put("project", project);
    		projData.put("filesInUse", existing_files);
    		projData.put("filesInTrash", deleted_files);
    		projData.put("dirsInUse", existing_dirs);
    		projData.put("dirsInTrash", deleted_dirs);
    		
    		// put storage usage info:
    		projData.put("trashSize", new Long(storage.trashSize)); // in trash
    		projData.put("usedSize", new Long(storage.usedSize)); // in use
    	}
    	
		// Totals are stored as Long next to the per-project list under "projects"; the returned
		// totalFilesInUse is used only for the timing log.
		result.put("totalFilesInUse", new Long(totalFilesInUse));
		result.put("totalFilesInTrash", new Long(totalFilesInTrash));
		result.put("totalDirsInUse", new Long(totalDirsInUse));
		result.put("totalDirsInTrash", new Long(totalDirsInTrash));
		// put storage usage info:
		result.put("totalUsedSize", new Long(totalUsedSize));
		result.put("totalTrashSize", new Long(totalTrashSize));

        return totalFilesInUse;
	}

	/**
	 * An internal struct.
	 */
	static class ProjectStorageUsage {
		/**
		 * Bytes of live documents; trashSize holds bytes of documents marked deleted.
		 */
		long usedSize;
		long trashSize;
		
		ProjectStorageUsage(long us, long ts) {
			this.usedSize = us;
			this.trashSize = ts;
		}
	}

	/**
	 * Get the storage usage for the project.
	 * 
	 * @param project the project to handle
	 * @param files the list of files to process
	 * @return the {@link ProjectStorageUsage} struct containing the storage usage for the project (in bytes)
	 */
	private ProjectStorageUsage getUsedStorageSize(ProjectDto project, List<ArtifactDto> files) {
		long usedSize = 0; // in use
		long trashSize = 0; // in trash

		// Projects with no listed artifacts report zero for both sizes without touching the
		// repository.
		if ((files != null) && !files.isEmpty()) {
			DocumentScc documentScc = artifactManager.getDocumentScc();
			final File projectDir = documentScc.getDocRepository(project);

			for (ArtifactDto doc : files) {
				long size = documentScc.getUsedStorageSize(projectDir, doc);
				// Sizes of zero or less are ignored; for example, live 100, deleted 40 and live 0
				// bytes give usedSize 100 and trashSize 40.
				if (size > 0) {
					if (doc.isDeleted()) {
						trashSize += size;
					} else {
						usedSize += size;
					}
				}
			}
		}

		return new ProjectStorageUsage(usedSize, trashSize);
	}

	// setters ===============================================================================================================================!
    
    public void setVar(String nm) {
        this.var = nm;
    }
    
    public void setEmptyTrash(boolean value) {
    	this.emptyTrash = value;
    }
    
    /**
     * Splits on commas and semicolons and trims each token; for example, "12, 7;x" yields [12, 7],
     * and "x" is logged and skipped. A null or empty string sets the list to null, so no trash is
     * emptied.
     */
    public void setProjectIds(String projectIds) {
    	if (StringUtils.isEmpty(projectIds)) {
    		log.warn("Empty project id list.");
    		this.projectList = null;
    		return;
    	}
    	
    	List<Integer> result = new ArrayList<Integer>();
    	for (StringTokenizer st = new StringTokenizer(projectIds, ",;", false); st.hasMoreTokens();) {
    		String sId = st.nextToken().trim();
    		// isNumeric accepts only digits, so negative ids are rejected. Blank entries and very
    		// long digit strings pass it but are rejected by Integer.valueOf and logged.
    		if (!StringUtils.isNumeric(sId)) {
    			log.warn("Wrong project id: " + sId);
    			continue;
    		}
    		try {
    			result.add(Integer.valueOf(sId));
    		} catch (NumberFormatException e) {
    			log.warn("Wrong project id: " + sId);
    		}
    	}
    	
    	// Replaces any earlier list; the list may be empty when every token was rejected.
    	this.projectList = result;
    }

}
