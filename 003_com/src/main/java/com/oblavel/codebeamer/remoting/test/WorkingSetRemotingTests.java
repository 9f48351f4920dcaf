/*
 * Exercises the remote API's working set operations end to end with a live token: creating,
 * listing, updating, selecting and deleting working sets, and looking up the projects attached to
 * each. Every test builds a working set from TestObjectFactory and attaches project ids when it is
 * created. It then checks the results through separate finder calls, so a passing create also
 * depends on the finders. Membership checks use ArrayUtils.contains, which compares with equals,
 * so they rely on how the DTOs define equality.
 */
package com.oblavel.codebeamer.remoting.test;

import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkingSetDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class WorkingSetRemotingTests extends AbstractRemotingTests {

    /**
     * Walks one working set through create, read, update and delete; each later block reads back
     * state written by the earlier ones, so the order of the blocks matters.
     */
    public void testCrud() throws AccessRightsException, ChangeVetoedException {
        UserDto user = getSysadmin();
        WorkingSetDto workingSet = TestObjectFactory.createWorkingSet();
        workingSet.setUser(user);
        ProjectDto project = findRandomProject();
        Integer[] projectIds = new Integer[] {project.getId()};

        WorkingSetDto workingSet1 = api.createWorkingSet(token, workingSet, projectIds);
        assertNotNull(workingSet1);
        assertEquals(workingSet.getName(), workingSet1.getName());

        WorkingSetDto[] wsArray = api.findAllWorkingSets(token);
        assertNotNull(wsArray);
        assertTrue(wsArray.length > 0);
        assertTrue(ArrayUtils.contains(wsArray, workingSet1));

        // The set was created with exactly one project id, so exactly that project must come back.
        ProjectDto[] projects = api.findProjectsByWorkingSet(token, workingSet1.getId());
        assertNotNull(projects);
        assertEquals(1, projects.length);
        assertEquals(project.getId(), projects[0].getId());

        WorkingSetDto workingSet2 = TestObjectFactory.createWorkingSet();
        // Only the generated name of workingSet2 is used; that object is never saved and just
        // gives the update a different name.
        workingSet1.setName(workingSet2.getName());

        ProjectDto project1 = TestObjectFactory.createProject();
        project1.setCreatedBy(user);
        project1 = api.createProject(token, project1);
        // The update passes the original project plus the newly created one, so two projects are
        // expected afterwards.
        projectIds = new Integer[] {project.getId(), project1.getId()};
        api.updateWorkingSet(token, workingSet1, projectIds);
        projects = api.findProjectsByWorkingSet(token, workingSet1.getId());
        assertNotNull(projects);
        assertEquals(2, projects.length);
        assertTrue(ArrayUtils.contains(projects, project));
        assertTrue(ArrayUtils.contains(projects, project1));

        // The project created in this test is removed before the working set; the random project
        // found earlier is left in place.
        api.deleteProject(token, project1.getId());
        api.deleteWorkingSet(token, workingSet1.getId());
        wsArray = api.findAllWorkingSets(token);
        assertNotNull(wsArray);
        assertFalse(ArrayUtils.contains(wsArray, workingSet1));
    }

    /**
     * Checks lookup by id and in the full list, then the two ways a projects lookup can miss, and
     * finally the real membership.
     */
    public void testFinders() throws AccessRightsException {
        UserDto user = getSysadmin();
        WorkingSetDto workingSet = TestObjectFactory.createWorkingSet();
        workingSet.setUser(user);
        ProjectDto project = findRandomProject();
        Integer[] projectIds = new Integer[] {project.getId()};
        workingSet = api.createWorkingSet(token, workingSet, projectIds);

        WorkingSetDto workingSet1 = api.findWorkingSetById(token, workingSet.getId());
        assertNotNull(workingSet1);
        assertEquals(workingSet.getName(), workingSet1.getName());

        WorkingSetDto[] workingSets = api.findAllWorkingSets(token);
        assertTrue(workingSets.length > 0);
        assertTrue(ArrayUtils.contains(workingSets, workingSet));

        // test the imposibility of finding the projects of an nonexistent working set
        assertErrorHappened(new RemoteOperation() {
            @Override
            public void execute() {
                api.findProjectsByWorkingSet(token, new Integer(-1));
            }
        });

        // an unknown working set id yields no projects
        ProjectDto[] projects = api.findProjectsByWorkingSet(token, Integer.MAX_VALUE);
        assertEquals(0, projects.length);

        projects = api.findProjectsByWorkingSet(token, workingSet.getId());
        assertEquals(1, projects.length);
        assertEquals(project.getId(), projects[0].getId());

        api.deleteWorkingSet(token, workingSet.getId());
    }

    /**
     * Selecting a working set makes its projects the ones returned by
     * getSelectedWorkingSetProjects; with one project attached, the list must hold exactly that
     * project.
     */
    public void testSelectionOfWorkingSet() throws AccessRightsException {
        WorkingSetDto workingSet = TestObjectFactory.createWorkingSet();
        ProjectDto proj = createNewProject();
        workingSet = api.createWorkingSet(token, workingSet, new Integer[] {proj.getId()});
        api.selectWorkingSet(token, workingSet.getId());

        List<ProjectDto> wsProjects = api.getSelectedWorkingSetProjects(token);
        assertEquals(1, wsProjects.size());
        assertEquals(proj.getId(), wsProjects.get(0).getId());
    }
}
