package com.oblavel.codebeamer.ajax.tree.documenttree;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilderFactory;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

/**
 * Factory for creating a document tree for the specified user in the specified project.
 */
public class DocumentTreeBuilderFactory extends AbstractTreeBuilderFactory implements ITreeBuilderFactory {

	/**
	 * The DAO for extracting artifact data from database.
	 */
	private ArtifactDao artifactDao;

	@Override 
	public String getType() {
		// Type key under which this factory's trees are identified.
		return "Documents";
	}
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.ajax.tree.ITreeBuilderFactory#createTreeBuilder(javax.servlet.http.HttpServletRequest)
	 */
	@Override
	public ITreeBuilder createTreeBuilder(HttpServletRequest request) {
    	UserDto user = ControllerUtils.getCurrentUser(request);
		Integer projectId = getProjectId(request);
		// Checked before building so a document tree is never created without a project.
		checkRequiredProjectId(projectId);

		return new DocumentTreeBuilder(user, projectId, request, artifactDao);
	}
	
	/**
	 * Sets the Artifact DAO used for getting the document tree structure from the database.
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		// Must be set before createTreeBuilder, since the builder keeps this DAO reference for all
		// its queries.
		this.artifactDao = artifactDao;
	}
	
}
