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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.tags.RequestContextAwareTag;

/**
 * JSP tag that totals document file and directory counts and disk usage over all projects, and can
 * first empty the trash of chosen projects. The result map is published in page scope under the
 * name set by setVar.
 */
public class AllProjectsDocumentSummary extends RequestContextAwareTag {

    private static final Logger log = Logger.getLogger(AllProjectsDocumentSummary.class);

	private ProjectDao projectDao;
	private ArtifactDao artifactDao;
	private ArtifactManager artifactManager;

	private String var = null;
	private boolean emptyTrash = false;
	private List<Integer> projectList = null;


	@Override
	protected int doStartTagInternal() throws Exception {
		WebApplicationContext appCtx = getRequestContext().getWebApplicationContext();
		projectDao = (ProjectDao)appCtx.getBean("projectDao");
		artifactDao = (ArtifactDao)appCtx.getBean("artifactDao");
		artifactManager = (ArtifactManager)appCtx.getBean("artifactManager");

		// Trash is emptied only when it is asked for and at least one project id parsed. It runs
		// before the summary is built, so the listed sizes already leave out the emptied trash.
		if (emptyTrash && projectList != null && !projectList.isEmpty()) {
			emptyTrash();
		}

		getStorageUsage(pageContext.getOut());
		return SKIP_BODY;
	}


	/**
	 * Empties trash bins of specified projects.
	 */
	private void emptyTrash() throws AccessRightsException {
		// The request principal is cast to UserDto. Access checks are left to deleteAllRemoved,
		// whose AccessRightsException propagates out of the tag.
		UserDto user = (UserDto) ((HttpServletRequest)pageContext.getRequest()).getUserPrincipal();
		artifactManager.deleteAllRemoved(user, projectList);
	}

	/**
	 * Lists storage usage of all projects.
	 */
	private void getStorageUsage(JspWriter out) {
		List<ProjectDocumentSummaryDto> data = projectDao.findProjectDocumentSummary();
		Map<Integer, List<ArtifactDto>> projFiles = artifactDao.getOverallListing();
		// The map is stored before it is filled, so the page attribute and this local variable are
		// one object. Every later put shows up in the page attribute.
		Map result = new HashMap();
		pageContext.setAttribute(var, result);

		List projects = new ArrayList();
		result.put("projects", projects);

		long totalFilesInUse = 0;
		long totalFilesInTrash = 0;
		long totalDirsInUse = 0;
		long totalDirsInTrash = 0;
		long totalUsedSize = 0;
		long totalTrashSize = 0;

		for (ProjectDocumentSummaryDto summ : data) {
			// A project may have no artifacts in the listing, and then files is null.
			List<ArtifactDto> files = projFiles.get(summ.getId());
			// If the project has files, the ProjectDto of its first file is reused and overwritten
			// with the summary's id, name and mount point. Otherwise a fresh instance is used.
			ProjectDto project = (files == null || files.isEmpty())
					? new ProjectDto() : files.get(0).getProject();
			project.setId(summ.getId());
			project.setName(summ.getName());
			project.setMountPoint(summ.getMountPoint());

			Map projData = new HashMap();
			projects.add(projData);

			Integer existing_files = summ.getExistingFiles();
			Integer deleted_files = summ.getDeletedFiles();
			Integer existing_dirs = summ.getExistingDirs();
			Integer deleted_dirs = summ.getDeletedDirs();
			ProjectStorageUsage storage = getUsedStorageSize(project, files);

			// intValue throws NullPointerException if the summary has a null count. Totals are
			// long so that summing int counts over many projects cannot overflow.
			totalFilesInUse += existing_files.intValue();
			totalFilesInTrash += deleted_files.intValue();
			totalDirsInUse += existing_dirs.intValue();
			totalDirsInTrash += deleted_dirs.intValue();
			totalUsedSize += storage.usedSize;
			totalTrashSize += storage.trashSize;

			projData.put("project", project);
			projData.put("filesInUse", existing_files);
			projData.put("filesInTrash", deleted_files);
			projData.put("dirsInUse", existing_dirs);
			projData.put("dirsInTrash", deleted_dirs);
			projData.put("trashSize", new Long(storage.trashSize));
			projData.put("usedSize", new Long(storage.usedSize));
		}

		result.put("totalFilesInUse", new Long(totalFilesInUse));
		result.put("totalFilesInTrash", new Long(totalFilesInTrash));
		result.put("totalDirsInUse", new Long(totalDirsInUse));
		result.put("totalDirsInTrash", new Long(totalDirsInTrash));
		result.put("totalUsedSize", new Long(totalUsedSize));
		result.put("totalTrashSize", new Long(totalTrashSize));
	}


	/**
	 * Represents used and trash bin storage size of a project.
	 */
	static class ProjectStorageUsage {
		/**
		 * Both sizes are sums of positive per-file sizes and are never negative.
		 */
		long usedSize;
		long trashSize;

		ProjectStorageUsage(long usedSize, long trashSize) {
			this.usedSize = usedSize;
			this.trashSize = trashSize;
		}
	}


	/**
	 * Returns used and trash bin storage size of a project.
	 *
	 * @param project The project of storage we want to get.
	 * @param files The file list in the repository.
	 * @return used and trash bin storage size of the project, defaults to 0 if the files list is empty.
	 */
	private ProjectStorageUsage getUsedStorageSize(ProjectDto project, List<ArtifactDto> files) {
		long usedSize = 0;
		long trashSize = 0;

		// A null or empty list gives 0 used and 0 trash without touching the repository.
		if (files != null && !files.isEmpty()) {
			DocumentScc documentScc = ArtifactManager.getDocumentScc();
			File projectDir = documentScc.getDocRepository(project);
			for (ArtifactDto doc : files) {
				long size = documentScc.getUsedStorageSize(projectDir, doc);
				// Sizes of 0 or less are skipped, so an unreadable or missing file adds nothing.
				// The isDeleted flag sends the size to trash, for example 3 files of 10, 20 and 5
				// with the last deleted give used 30 and trash 5.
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


	public void setVar(String name) {
		var = name;
	}

	public void setEmptyTrash(boolean value) {
		emptyTrash = value;
	}

	public void setProjectIds(String projectIds) {
		// An empty attribute clears projectList to null, so no trash is
		// emptied.
		if (StringUtils.isEmpty(projectIds)) {
			log.warn("Empty project id list.");
			projectList = null;
			return;
		}

		List<Integer> result = new ArrayList<Integer>();
		// Both comma and semicolon separate ids, so "1, 2;x" gives [1, 2] and logs a warning for
		// "x". isNumeric rejects signs, so negative ids are dropped too. Blank entries and very
		// long digit strings pass isNumeric but are rejected by Integer.valueOf and logged.
		StringTokenizer st = new StringTokenizer(projectIds, ",;", false);
		while (st.hasMoreTokens()) {
			String sId = st.nextToken().trim();
			if (!StringUtils.isNumeric(sId)) {
				log.warn("Wrong project id: " + sId);
			} else {
				try {
					result.add(Integer.valueOf(sId));
				} catch (NumberFormatException e) {
					log.warn("Wrong project id: " + sId);
				}
			}
		}

		projectList = result;
	}

}
