/*
 * Builds a DocumentTreeBuilder for each request under the type name "Documents", binding it to the
 * requesting user, the request's project id and the DAO set through setArtifactDao.
 */
package com.oblavel.codebeamer.ajax.tree.documenttree;

import com.oblavel.codebeamer.ajax.tree.AbstractTreeBuilderFactory;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilder;
import com.oblavel.codebeamer.ajax.tree.ITreeBuilderFactory;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.servlet.http.HttpServletRequest;

public class DocumentTreeBuilderFactory extends AbstractTreeBuilderFactory implements ITreeBuilderFactory {

	private ArtifactDao artifactDao;
	
	public String getType() {
		return "Documents";
	}

	public ITreeBuilder createTreeBuilder(HttpServletRequest request) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		Integer projectId = this.getProjectId(request);
		// The project id is checked before the builder is made, since the builder uses it to load
		// the project directory.
		this.checkRequiredProjectId(projectId);

		DocumentTreeBuilder builder = new DocumentTreeBuilder(user, projectId, request, artifactDao);
		return builder;
	}
	
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}
}
