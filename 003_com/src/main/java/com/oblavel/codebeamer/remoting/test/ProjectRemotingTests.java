/*
 * Tests the project remote API on a live server. It runs a create, read, update, delete cycle that
 * also builds a second project from the first as a template, and it tests finders by id and by
 * name, including misses. It also round-trips project preferences. Lookups of absent projects are
 * expected to return null, not throw.
 */
package com.oblavel.codebeamer.remoting.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

/**
 * Remote API tests for projects
 */
public class ProjectRemotingTests extends AbstractRemotingTests {

	public void testCrud() throws AccessRightsException, ChangeVetoedException {
		ProjectDto project = TestObjectFactory.createProject();
		// The description mixes a random number with Chinese characters, so the equality check
		// below also shows that non-ASCII text survives the remote round trip.
		project.setDescription("desc-" + TestObjectFactory.nextRandomInt() + "-" + TestObjectFactory.createChineseCharacters());
		project = api.createProject(token, project);

		ProjectDto project2 = api.findProjectById(token, project.getId());
		assertNotNull(project2);
		assertNotNull(project2.getId());
		assertEquals(project.getName(), project2.getName());
		assertEquals(project.getDescription(), project2.getDescription());

		// make sure createProjectFromTemplate works
		{
			String name = "Copy of " + project.getName();

			// NB: Template project has different description!
			ProjectDto templatedProject = TestObjectFactory.createProject();

			templatedProject.setName(name);
			templatedProject = api.createProjectFromTemplate(token, templatedProject, project.getId());

			templatedProject = api.findProjectById(token, templatedProject.getId());

			assertNotNull(templatedProject);
			assertNotNull(templatedProject.getId());
			// The copy must get its own id rather than reuse the template's.
			assertFalse(project.getId().equals(templatedProject.getId()));
			assertEquals(templatedProject.getName(), name);

			String oldName = templatedProject.getName();
			String newName = oldName + " updated";

			Integer id = templatedProject.getId();
			templatedProject.setName(newName);
			
			// The rename is checked by reloading with the id saved before the update, since the
			// return value of updateProject is not used.
			api.updateProject(token, templatedProject);
			templatedProject = api.findProjectById(token, id);
			
			assertEquals(templatedProject.getName(), newName);

			// no need to drop the template-project as it will be regularly dropped below
			
			id = project.getId();
			// Both projects are removed by id, and each lookup afterwards must return null.
			api.deleteProject(token, id);
			assertNull(api.findProjectById(token, id));
			
			id = templatedProject.getId();
			api.deleteProject(token, id);
			assertNull(api.findProjectById(token, id));
		}
		
	}
	
	public void testFinders() throws AccessRightsException {
		findRandomProject();
		
		ProjectDto[] projects = api.findAllProjects(token);
		assertTrue(projects.length > 0);
		
		ProjectDto project = projects[0];
		
		ProjectDto project2 = api.findProjectById(token, project.getId());
		assertEquals(project.getId(), project2.getId());
		
		// An id 9999 above an existing one is assumed unused; the test fails if the server has a
		// project with that id.
		Integer notExistingId = new Integer(project.getId() + 9999);
		ProjectDto project3 = api.findProjectById(token, notExistingId);
		assertNull(project3);
		
		// A name that matches nothing returns null, while the existing project's name must resolve
		// back to the same id.
		project3 = api.findProjectByName(token, "NEVER - EVER");
		assertNull(project3);
		
		project3 = api.findProjectByName(token, project.getName());
		assertEquals(project.getId(), project3.getId());
	}
	
	public void testProjectPreferences() throws AccessRightsException {
		ProjectPreferencesDto projectPreferences = TestObjectFactory.createProjectPreferences();
		projectPreferences.setProject(findRandomProject());

		api.setProjectPreferences(token, projectPreferences);
		
		ProjectPreferencesDto projectPreferences2 = api.getProjectPreferences(token, projectPreferences.getProject().getId());

		// Only the project link, package URL and ignored source directories are compared after the
		// round trip.
		assertEquals(projectPreferences.getProject().getId(), projectPreferences2.getProject().getId());
		assertEquals(projectPreferences.getPackageURL(), projectPreferences2.getPackageURL());
		assertEquals(projectPreferences.getIgnoredSourceDirs(), projectPreferences2.getIgnoredSourceDirs());
	}
}
