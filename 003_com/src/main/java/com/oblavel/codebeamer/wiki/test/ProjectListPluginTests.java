/*
 * Tests the project list plugin by calling populateContext directly and reading the "projects"
 * list it puts into a VelocityContext. Without parameters, the list must be non-empty and sorted
 * by name ignoring case. The name, id and category parameters are each checked twice. A value from
 * a populated project must yield that project as the first entry. A value matching no project must
 * yield an empty list.
 */
package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.utils.CompareToIgnoreCase;
import com.oblavel.codebeamer.wiki.plugins.ProjectListPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.velocity.VelocityContext;

public class ProjectListPluginTests extends AbstractWikiPluginTests {

	private VelocityContext velocityContext;

	private ProjectListPlugin plugin;

	@Override
	protected void onSetUp() throws Exception {
		super.onSetUp();

		// The plugin is wired from the application context and then autowiring is switched off.
		// The wiki context is set here because populateContext runs without execute.
		plugin = new ProjectListPlugin();
		ControllerUtils.autoWire(plugin, getApplicationContext());
		plugin.setAutowire(false);
		plugin.setWikiContext(wikiContext);

		// Each call gets a fresh VelocityContext so a previous call's "projects" entry cannot be
		// read back by mistake.
		velocityContext = new VelocityContext();
	}

	public void testWithNoParameter() throws Exception {
		plugin.populateContext(velocityContext, params);

		@SuppressWarnings("unchecked")
		List<ProjectListPlugin.ProjectEntry> projects = (List<ProjectListPlugin.ProjectEntry>) velocityContext.get("projects");
		assertFalse(projects.isEmpty());

		List<String> projectNames = new ArrayList<String>();
		for (ProjectListPlugin.ProjectEntry projectEntry : projects) {
			projectNames.add(projectEntry.getProject().getName());
		}

		List<String> sortedProjectNames = new ArrayList<String>();
		sortedProjectNames.addAll(projectNames);
		// Sorts a copy with CompareToIgnoreCase and compares the string forms, so ["alpha",
		// "Beta"] passes while ["Beta", "alpha"] fails.
		Collections.sort(sortedProjectNames, new CompareToIgnoreCase());

		assertEquals(sortedProjectNames.toString(), projectNames.toString());
	}

	public void testParameterName() throws Exception {
		plugin.populateContext(velocityContext, params);

		@SuppressWarnings("unchecked")
		List<ProjectListPlugin.ProjectEntry> projects = (List<ProjectListPlugin.ProjectEntry>) velocityContext.get("projects");
		assertFalse(projects.isEmpty());

		// Cleared so only the name parameter applies to the next call.
		params.clear();
		// A name no project is expected to have, so the list must come back empty.
		params.put("name", "NEVER-EVER");

		velocityContext = new VelocityContext();
		plugin.populateContext(velocityContext, params);

		projects = (List<ProjectListPlugin.ProjectEntry>) velocityContext.get("projects");
		assertTrue(projects.isEmpty());

		ProjectDto project = findPopulatedProject();
		params.clear();
		params.put("name", project.getName());

		velocityContext = new VelocityContext();
		plugin.populateContext(velocityContext, params);

		projects = (List<ProjectListPlugin.ProjectEntry>) velocityContext.get("projects");
		// Only the first entry is checked, so other projects matching the name may follow it.
		assertEquals(project, projects.get(0).getProject());
	}

	public void testParameterId() throws Exception {
		ProjectDto project = findPopulatedProject();
		params.put("id", project.getId().toString());

		velocityContext = new VelocityContext();
		plugin.populateContext(velocityContext, params);

		@SuppressWarnings("unchecked")
		List<ProjectListPlugin.ProjectEntry> projects = (List<ProjectListPlugin.ProjectEntry>) velocityContext.get("projects");
		assertEquals(project, projects.get(0).getProject());

		params.clear();
		// Integer.MAX_VALUE serves as an id that no populated project has.
		params.put("id", Integer.toString(Integer.MAX_VALUE));

		velocityContext = new VelocityContext();
		plugin.populateContext(velocityContext, params);

		projects = (List<ProjectListPlugin.ProjectEntry>) velocityContext.get("projects");
		assertTrue(projects.isEmpty());
	}

	public void testParameterCategory() throws Exception {
		ProjectDto project = findPopulatedProject();

		params.clear();
		// Integer.MAX_VALUE serves as a category that no populated project has.
		params.put("category", Integer.toString(Integer.MAX_VALUE));

		velocityContext = new VelocityContext();
		plugin.populateContext(velocityContext, params);

		@SuppressWarnings("unchecked")
		List<ProjectListPlugin.ProjectEntry> projects = (List<ProjectListPlugin.ProjectEntry>) velocityContext.get("projects");
		assertTrue(projects.isEmpty());

		params.clear();
		// The category goes in as the project's own category value rather than as a string, unlike
		// the other parameters.
		params.put("category", project.getCategory());

		velocityContext = new VelocityContext();
		plugin.populateContext(velocityContext, params);

		projects = (List<ProjectListPlugin.ProjectEntry>) velocityContext.get("projects");
		assertEquals(project, projects.get(0).getProject());
	}
}
