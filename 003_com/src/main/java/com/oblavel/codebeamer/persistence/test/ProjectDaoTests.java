/*
 * Runs projectDao through create, read, update and delete, lookups by id, name, key name and
 * Criteria, join-project requests, daily statistics and index flags, using projectDao, userDao and
 * the garbage list inherited from AbstractPersistenceTests. prepareDummy is the shared setup step:
 * it stores a project's creator before the project and puts both into garbage. Several tests read
 * or change table-wide state, such as clearing all join requests or marking every project as
 * indexed, so that their exact counts hold. The assertSame/assertNotSame checks also fix a rule
 * for findById: it hands back the same instance until an update happens.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.DailyProjectSourceCodeStatsDto;
import com.oblavel.codebeamer.persistence.dto.DailyProjectStatsDto;
import com.oblavel.codebeamer.persistence.dto.JoinProjectRequestDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDocumentSummaryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProjectDaoTests extends AbstractPersistenceTests {
    public void testCrud() {
        List<ProjectDto> allProjects = projectDao.findAll();
        assertNotNull(allProjects);
        ProjectDto firstProject = TestObjectFactory.createProject();
        prepareDummy(firstProject);
        // The project count must grow by exactly one, and create must set a positive id on the dto
        // passed in.
        assertEquals(allProjects.size() + 1, projectDao.findAll().size());
        assertNotNull(firstProject.getId());
        assertTrue(firstProject.getId().intValue() > 0);

        ProjectDto project = TestObjectFactory.createProject();
        prepareDummy(project);
        // Ids must be consecutive: if the first project got id 41, the next one created must get
        // 42.
        assertEquals(firstProject.getId().intValue() + 1, project.getId().intValue());
        
        Date oldestCreatedAt = projectDao.findOldestCreatedAt();
        assertNotNull(oldestCreatedAt);
        
        //null and negative id test cases
        assertNull(projectDao.findById((Integer)null));
        // Null and negative ids give null. A null or empty id list gives an empty list, not null.
        assertNull(projectDao.findById(new Integer(-1)));
        List<ProjectDto> projects = projectDao.findById((List)null);
        assertNotNull(projects);
        assertEquals(0, projects.size());
        //empty parameter
        projects = projectDao.findById(new ArrayList());
        assertNotNull(projects);
        assertEquals(0, projects.size());

        ProjectDto project2 = projectDao.findById(project.getId());
        assertNotNull(project2);
        assertNotNull(project2.getId());
        // Every bean property except 'class' must survive the round trip through the database.
        assertBeanEquals(project, project2, "class");

        ProjectDto project3 = projectDao.findById(project.getId());
        // A second findById for the same id returns the very same instance, so results are held
        // and reused.
        assertSame(project2, project3);
        project.setDescription("This is only the second one.");
        projectDao.update(project);

        ProjectDto project4 = projectDao.findById(project.getId());
        // project3 is the instance read before the update and still holds the old description, so
        // the comparison leaves description out. assertNotSame then shows that update made
        // findById build a new instance.
        assertBeanEquals(project, project3, "class", "description");
        assertNotSame(project3, project4);

        projectDao.delete(project.getId());
        assertNull(projectDao.findById(project.getId()));

        projectDao.delete(firstProject.getId());
        assertNull(projectDao.findById(firstProject.getId()));

        //also test something null...
        projectDao.delete(null);
    }
    
    
    public void testEmptyTopDirectory() {
        ProjectDto firstProject = TestObjectFactory.createProject();
        // An empty top directory string must be storable without an error.
        firstProject.setTopDirectory("");
        prepareDummy(firstProject);
    }
    
    
    public void testKeyName() {
        ProjectDto newProject = TestObjectFactory.createProject();
        newProject.setKeyName(TestObjectFactory.getRandomString());
        prepareDummy(newProject);
        
        ProjectDto project = projectDao.findById(newProject.getId());
        assertEquals(newProject, project);
        assertEquals(newProject.getKeyName(), project.getKeyName());
        
        // findByKeyName is called with null as its first argument and must find the project by key
        // name alone.
        project = projectDao.findByKeyName(null, newProject.getKeyName());
        assertEquals(newProject, project);
        assertEquals(newProject.getKeyName(), project.getKeyName());
        
        newProject.setKeyName(TestObjectFactory.getRandomString());
        projectDao.update(newProject);
        // After the key name changes, the old key must find nothing and the new key must find the
        // same project.
        assertNull(projectDao.findByKeyName(null, project.getKeyName()));
        ProjectDto project2 = projectDao.findByKeyName(null, newProject.getKeyName());
        assertEquals(project, project2);
        assertEquals(newProject.getKeyName(), project2.getKeyName());

        projectDao.delete(project.getId());
        assertNull(projectDao.findByKeyName(null, project.getKeyName()));
    }
    
    
    public void testFinders() {
        List<ProjectDto> projects = projectDao.findAll();
        assertNotNull(projects);
        // This test needs at least one project, so it creates one only when the table is empty.
        if (projects.isEmpty()) {
            ProjectDto newProject = TestObjectFactory.createProject();
            prepareDummy(newProject);
            projects = projectDao.findAll();
        }
        assertFalse(projects.isEmpty());

        ProjectDto firstProject = projects.get(0);
        ProjectDto project = projectDao.findById(firstProject.getId());
        assertNotNull(project);
        assertEquals(firstProject, project);

        ProjectDto project2 = projectDao.findById(project.getId());
        assertSame(project, project2);

        project = projectDao.findByName(firstProject.getName());
        assertEquals(firstProject, project);
        project = projectDao.findByName(null, firstProject.getName());
        assertEquals(firstProject, project);

        // The ids are passed in shuffled order, and the lookup must still return as many projects
        // as there are ids.
        List ids = TestObjectFactory.shuffleIdSet(projects);
        List<ProjectDto> projects2 = projectDao.findById(ids);
        assertEquals(projects2.size(), projects.size());

        // A null name or an unknown random name must give null, not an exception.
        assertNull(projectDao.findByName(null));
        assertNull(projectDao.findByName(TestObjectFactory.getRandomString()));
        
        
        project = projectDao.findByName(firstProject.getName());
        assertEquals(firstProject, project);
        
        List<ProjectDocumentSummaryDto> documentSummaries = projectDao.findProjectDocumentSummary();
        for (ProjectDocumentSummaryDto summary: documentSummaries) {
            assertTrue(summary.getId().intValue() > 0);
            assertNotNull(summary.getDeletedDirs());
            assertNotNull(summary.getDeletedFiles());
            assertNotNull(summary.getExistingDirs());
            assertNotNull(summary.getExistingFiles());
        }
       
        
        //we can find projects by some strange characters
        Criteria criteria = new Criteria();
        // A value with a leading space and a ')' goes into an eq restriction; the only check is
        // that the query runs and returns a list.
        criteria.add(Restrictions.eq("project.topic", " hello )xy123"));
        List<ProjectDto> projectsByCriteria = projectDao.findByCriteria(null, criteria);
        assertNotNull(projectsByCriteria);
        
        criteria = new Criteria();
        criteria.add(Restrictions.eq("project.proj_id", project.getId()));
        projectsByCriteria = projectDao.findByCriteria(null, criteria);
        assertEquals(1, projectsByCriteria.size());
        assertEquals(project.getId(), projectsByCriteria.get(0).getId());

        // This criteria object is never run, so these lines only check that building an IN
        // restriction from an empty list does not throw.
        criteria = new Criteria();
        List<Integer> emptyProjectIds = new ArrayList<Integer>();
        criteria.add(Restrictions.in("project.proj_id", emptyProjectIds));

        criteria = new Criteria();
        emptyProjectIds = new ArrayList<Integer>();
        criteria.add(Restrictions.eq("project.topic", project.getCategory()));
        // An empty NOT IN list must filter nothing out, so the topic restriction alone decides the
        // result, and it must not be empty.
        criteria.add(Restrictions.isNotIn("project.proj_id", emptyProjectIds));
        projectsByCriteria = projectDao.findByCriteria(null, criteria);
        assertFalse(projectsByCriteria.isEmpty());
    }


    /**
     * Tests storing join-project requests, and its reading and removing.
     */
    public void testJoinRequests() {
        ProjectDto project = TestObjectFactory.createProject();
        prepareDummy(project);

        UserDto user = TestObjectFactory.createUser();
        userDao.create(user);
        garbage.add(user);

        //first clean requests table
        List<JoinProjectRequestDto> requests = projectDao.findRequestsAwaitingForApproval(null, null);
        // Every stored request is deleted first, so the exact counts below depend only on what
        // this test creates.
        projectDao.deleteRequests(requests);
        requests = projectDao.findRequestsAwaitingForApproval(null, null);
        assertEquals(0, requests.size());
        
        //then we should have no requests
        JoinProjectRequestDto joinProjectRequest = TestObjectFactory.createJoinProjectRequestDto();
        joinProjectRequest.setProject(project);
        joinProjectRequest.setUser(user);

        // Before any request exists, the lookups by user and by project list must both give empty
        // lists.
        List<Integer> projectIds = PersistenceUtils.createSingleItemList(project.getId());
        requests = projectDao.findRequestsAwaitingForApproval(user, projectIds);
        assertEquals(0, requests.size());
        requests = projectDao.findRequestsAwaitingForApproval(null, projectIds);
        assertEquals(0, requests.size());
        
        //test null parameters
        requests = projectDao.findRequestsById(null);
        assertEquals(0, requests.size());
        requests = projectDao.findRequestsPending(null);
        assertEquals(0, requests.size());
        
        //now create a request
        projectDao.createJoinRequest(joinProjectRequest);
        // createJoinRequest must set a positive id on the dto passed in.
        assertTrue(joinProjectRequest.getId().intValue() > 0);

        //then we should have only one request
        requests = projectDao.findRequestsById(PersistenceUtils.createSingleItemList(joinProjectRequest.getId()));
        JoinProjectRequestDto request = requests.get(0);
        assertEquals(1, requests.size());
        assertEquals(project, request.getProject());
        assertEquals(user, request.getUser());
        assertEquals(joinProjectRequest.getComment(), request.getComment());

        requests = projectDao.findRequestsAwaitingForApproval(user, projectIds);
        request = requests.get(0);
        assertEquals(1, requests.size());
        assertEquals(project, request.getProject());
        assertEquals(user, request.getUser());
        
        //also tests with null projectIds
        requests = projectDao.findRequestsAwaitingForApproval(user, null);
        assertEquals(1, requests.size());
        assertEquals(project, request.getProject());
        assertEquals(user, request.getUser());
        
        requests = projectDao.findRequestsAwaitingForApproval(user, new ArrayList<Integer>());
        assertEquals(0, requests.size());

        requests = projectDao.findRequestsPending(user);
        request = requests.get(0);
        assertEquals(1, requests.size());
        assertEquals(project, request.getProject());
        assertEquals(user, request.getUser());
        
        //we can delete the only one request, and then we should have no request...
        projectDao.deleteRequests(requests);
        requests = projectDao.findRequestsAwaitingForApproval(user, projectIds);
        assertEquals(0, requests.size());
        requests = projectDao.findRequestsPending(user);
        assertEquals(0, requests.size());

        requests = projectDao.findRequestsById(PersistenceUtils.createSingleItemList(joinProjectRequest.getId()));
        assertEquals(0, requests.size());
    }
    
    
    public void testCreateDailyStats() {
        ProjectDto project = TestObjectFactory.createProject();
        prepareDummy(project);
        
        DailyProjectSourceCodeStatsDto sourceStats = new DailyProjectSourceCodeStatsDto();
        sourceStats.setProject(project);
        sourceStats.setSimianFileDuplicationsRatio(new Float(1.0));
        sourceStats.setPmdFileViolationRatio(new Float(1.0));
        sourceStats.setJdependPackClassratio(new Float(1.0));
        // Ratio fields must accept a value far above 1, such as 1000.999.
        sourceStats.setJdependInstabilityRatio(new Float(1000.999));
        sourceStats.setCheckstyleFileErrorRatio(new Float(1.0));
        projectDao.createDailyProjectSourceCodeStats(sourceStats);
        
        DailyProjectStatsDto stats = new DailyProjectStatsDto();
        stats.setProject(project);
        projectDao.createDailyProjectStats(stats);
        
        // The project is deleted while its stats rows exist; the test passes as long as no call
        // throws.
        projectDao.delete(project.getId());
    }
    
    
    public void testIndexing() {
        // Every project not yet indexed is first marked indexed, so the next findNotIndexed(true)
        // sees only the project created below.
        List projects = projectDao.findNotIndexed(false);
        projectDao.setIndexed(projects, true);
        
        ProjectDto project = TestObjectFactory.createProject();
        prepareDummy(project);
        
        projects = projectDao.findNotIndexed(false);
        assertFalse(projects.isEmpty());
        
        projects = projectDao.findNotIndexed(true);
        // With true, only the new project is returned. With false, the list is expected to be
        // non-empty even after everything has been marked indexed.
        assertEquals(1, projects.size());
        
        projectDao.setIndexed(projects, true);
        
        projects = projectDao.findNotIndexed(false);
        assertFalse(projects.isEmpty());
        
        projects = projectDao.findNotIndexed(true);
        assertEquals(0, projects.size());
        
        // setAllUnIndexed must reset the flag, so findNotIndexed(true) returns projects again.
        projectDao.setAllUnIndexed();
        
        projects = projectDao.findNotIndexed(true);
        assertFalse(projects.isEmpty());
    }
    
    /**
     * Test IN clause with a large id list (ORACLE limits IN lists to 1000 elements).
     */
    public void testIndexedInClauseLimit() {
        // There is no assertion here: the call passes as long as the DAO handles the long id list
        // without an exception.
        projectDao.setIndexed(TestObjectFactory.getLargeIdList(), true);
    }
    
    /**
     * Test IN clause with a large id list (ORACLE limits IN lists to 1000 elements).
     */
    public void testFindRequestInClauseLimit() {
        projectDao.findRequestsById(TestObjectFactory.getLargeIdList());
    }
    
    /**
     * Test IN clause with a large id list (ORACLE limits IN lists to 1000 elements).
     */
    public void testFindRequestAwaitingInClauseLimit() {
        projectDao.findRequestsAwaitingForApproval(null, TestObjectFactory.getLargeIdList());
    }
    
    /**
     * The creator is stored before the project because the project points to that user. Both go
     * into garbage, and the caller must not delete them a second time.
     */
    protected void prepareDummy(ProjectDto project) {
        //store the creator first
        userDao.create(project.getCreatedBy());
        garbage.add(project.getCreatedBy());
        projectDao.create(project);
        garbage.add(project);
    }
}
