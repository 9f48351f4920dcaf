package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

/**
 * The number of existing and deleted documents (files) and directories of a project (id, name, mount point).
 */
public class ProjectDocumentSummaryDto extends NamedDto {

	/**
	 * The project's mount point, held next to the inherited id and name.
	 */
	private String mountPoint;
	/**
	 * The counts are boxed and null until set. Existing and deleted counts are held apart, with no
	 * total.
	 */
	private Integer existingFiles;
	private Integer deletedFiles;
	private Integer existingDirs;
	private Integer deletedDirs;

	public ProjectDocumentSummaryDto() {
	}

	public String getMountPoint() {
		return mountPoint;
	}

	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	public Integer getExistingFiles() {
		return existingFiles;
	}

	public void setExistingFiles(Integer existingFiles) {
		this.existingFiles = existingFiles;
	}

	public Integer getDeletedFiles() {
		return deletedFiles;
	}

	public void setDeletedFiles(Integer deletedFiles) {
		this.deletedFiles = deletedFiles;
	}

	public Integer getExistingDirs() {
		return existingDirs;
	}

	public void setExistingDirs(Integer existingDirs) {
		this.existingDirs = existingDirs;
	}

	public Integer getDeletedDirs() {
		return deletedDirs;
	}

	public void setDeletedDirs(Integer deletedDirs) {
		this.deletedDirs = deletedDirs;
	}
}
