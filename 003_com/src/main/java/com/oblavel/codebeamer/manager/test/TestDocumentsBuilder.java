/*
 * Creates a test directory and a document inside it through ArtifactManager, then returns both for
 * cleanup. build must run before the two artifacts are read or deleteGarbage is called, since both
 * fields stay null until then. Each name gets a random five-character suffix, so repeated runs are
 * unlikely to produce the same name.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.servlet.docs.DocumentSccException;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collection;

/**
 * Every artifact it creates uses the project and user given to the constructor; rootDirectory and
 * doc are protected so that code in the same package or in subclasses can read them after build.
 */
class TestDocumentsBuilder implements AbstractPersistenceTests.IGarbageContainer {
	
	private ArtifactManager artifactManager;
	private ProjectDto project;
	private UserDto user;

	protected ArtifactDto rootDirectory;
	protected ArtifactDto doc;
	
	public TestDocumentsBuilder(ArtifactManager artifactManager, ProjectDto project, UserDto user) {
		this.artifactManager = artifactManager;
		this.project = project;
		this.user = user;
	}
	
	/**
	 * The directory is created first because the document is created with it as its parent.
	 */
	public void build() throws AccessRightsException, ArtifactNameConflictException,
			DocumentSccException, ChangeVetoedException {
		rootDirectory = createDirectory();
		doc = createDocument(rootDirectory);
	}

	
	private ArtifactDto createDirectory() throws AccessRightsException, ArtifactNameConflictException,
										DocumentSccException, ChangeVetoedException {
		ArtifactDto newdir = new ArtifactDto();
		newdir.setProject(project);
		// The random suffix makes a clash with an existing artifact name unlikely.
		newdir.setName("testDir" + TestObjectFactory.getRandomString(5));
		newdir.setParent(null);
		// directory artifact type
		newdir.setTypeId(2);
		artifactManager.create(user, newdir, new ActionData("Test directory", "", null));
		return newdir;
	}

	private ArtifactDto createDocument(ArtifactDto parent) throws AccessRightsException, ArtifactNameConflictException,
										DocumentSccException, ChangeVetoedException {
		ArtifactDto newdoc = new ArtifactDto();
		newdoc.setProject(project);
		newdoc.setName("Test document " + TestObjectFactory.getRandomString(5));
		newdoc.setParent(parent);
		// document artifact type
		newdoc.setTypeId(1);
		newdoc.setAdditionalInfo(new ArtifactAdditionalInfoDto());
		// Unlike the directory, the document is created with a content stream made from a fixed
		// string; getBytes uses the platform's default charset.
		artifactManager.create(user, newdoc, new ActionData("Test document", "", new ByteArrayInputStream("Test content".getBytes()), null));
		return newdoc;
	}
	
	/**
	 * Returns the directory and the document for removal; if build has not run, both entries are
	 * null.
	 */
	public Collection deleteGarbage() {
		return Arrays.asList(new ArtifactDto[] {rootDirectory, doc});
	}
}
