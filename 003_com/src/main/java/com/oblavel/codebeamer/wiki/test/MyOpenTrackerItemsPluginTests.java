/*
 * Runs the open tracker items plugin, first plainly and then under two working-set configurations.
 * The plain run checks that the output never contains "failed" in any letter case. For the
 * configurations, renderPluginTemplate is overridden to check the Velocity context instead of
 * rendering. The working-set test creates a set holding one project, selects it for the user and
 * adds cleanup that clears the selection. Its steps must run in order: create, select, set the
 * configuration, then execute.
 */
package com.oblavel.codebeamer.wiki.test;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.wiki.plugins.MyOpenTrackerItemsPlugin;

import java.util.Collection;
import java.util.List;

import junit.framework.Assert;

import org.apache.velocity.VelocityContext;

/**
 * Tests the [{MyOpenTrackerItems}] plugin. 
 */
public class MyOpenTrackerItemsPluginTests extends AbstractWikiPluginTests {
	/**
	 * Tests basic functionality.
	 */
	public void testBasic() throws Exception {
		MyOpenTrackerItemsPlugin plugin = new MyOpenTrackerItemsPlugin();
		
		String result = (String)plugin.execute(wikiContext, params);
		
		// Lower-casing catches "failed" in any letter case.
		assertTrue(result.toLowerCase().indexOf("failed") == -1);
	}
	
	/**
	 * Tests configurations.
	 */
	public void testWorkingSet() throws Exception {
		final UserDto user = findPopulatedUser();
		final ProjectDto project = findPopulatedProject();
		
		final WorkingSetDto ws = TestObjectFactory.createWorkingSet();
		
		ws.setUser(user);
		
		// The working set holds only the populated project, which the configuration-2 checks
		// expect as the second entry.
		this.workingSetManager.create(user, ws, PersistenceUtils.createSingleItemList(project));
		this.garbage.add(ws);
		
		// Extra cleanup clears the user's selected working set, and returns null since it deletes
		// nothing itself.
		this.garbage.add(new AbstractPersistenceTests.IGarbageContainer() {
			public Collection deleteGarbage() {
				workingSetManager.setSelected(user, null);
				
				return null;
			}
		});
		
		// The set must be selected before configuration 2 is applied, because that configuration
		// reads the selected working set.
		this.workingSetManager.setSelected(user, PersistenceUtils.createSingleItemList(ws));
		// configuration 2: use the selected working set
		this.workingSetManager.setConfiguration(user, 2);
		
		MyOpenTrackerItemsPlugin plugin = new MyOpenTrackerItemsPlugin() {
			/**
			 * Override to grab the values
			 */
			protected String renderPluginTemplate(String templateFilename, VelocityContext context) {
				@SuppressWarnings("unchecked")
				List<ProjectEntry> projectsList = (List<ProjectEntry>)context.get("projectsList");
				
				Assert.assertNotNull(projectsList);
				// Configuration 2 yields exactly two entries: first one with no project and the
				// selected set, then the set's single project with no set.
				Assert.assertEquals(2, projectsList.size());
				
				ProjectEntry allProjects = projectsList.get(0);
				Assert.assertNull(allProjects.getProject());
				Assert.assertEquals(ws, allProjects.getWorkingSet());
				
				ProjectEntry wsProject = projectsList.get(1);
				Assert.assertEquals(project, wsProject.getProject());
				Assert.assertNull(wsProject.getWorkingSet());
				
				Assert.assertEquals(ws.getName(), context.get("selectedWorkingSetName"));
				
				// The rendered text is unused, so null is returned and the assertions above are
				// the whole check.
				return null;
			}
		};
		
		plugin.execute(wikiContext, params);
		
		// check with the other working set configuration
		this.workingSetManager.setConfiguration(user, 1);
		plugin = new MyOpenTrackerItemsPlugin() {
			/**
			 * Override to grab the values
			 */
			protected String renderPluginTemplate(String templateFilename, VelocityContext context) {
				@SuppressWarnings("unchecked")
				List<ProjectEntry> projectsList = (List<ProjectEntry>)context.get("projectsList");
				
				Assert.assertNotNull(projectsList);
				// Configuration 1 only needs a non-empty list whose first entry has neither a
				// project nor a working set.
				Assert.assertFalse(projectsList.isEmpty());
				
				ProjectEntry allProjects = projectsList.get(0);
				Assert.assertNull(allProjects.getProject());
				Assert.assertNull(allProjects.getWorkingSet());
				
				// Under this configuration the selected name is the fixed label and not the
				// working set's name.
				Assert.assertEquals("I'm a member", context.get("selectedWorkingSetName"));
				
				return null;
			}
		};
		
		plugin.execute(wikiContext, params);		
	}
}
