/*
 * Integration tests for the managed Subversion repository configuration of projects. Class setup
 * creates a developer account, looks up the scm view and commit permissions, lets the parent class
 * build the project, then creates a repository and preferences for the current project. Static
 * maps keyed by project id hold repository names and cached managers, and the static helpers and
 * the class teardown read them. The tests change roles, members and group role permissions through
 * the DAOs, push the change to the manager with editRole, updateMembers or deleteRole, and read
 * back per-path permission strings with findGroupPermission. Other tests read the static svn.acl
 * write counter to check when the file is written and whether concurrent updates are merged.
 */
package com.oblavel.codebeamer.scm.test;

import com.oblavel.codebeamer.flow.form.ScmProjectSettingsForm;
import com.oblavel.codebeamer.persistence.dao.impl.LinkedRoleDaoImpl;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.LinkedRoleDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ProjectPreferencesDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.scm.ManagedRespositoryConfiguration;
import com.oblavel.codebeamer.scm.ManagedSvnConfiguration;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ManagedSvnConfigurationTests extends AbstractProjectPersistenceTests {

    /**
     * Name of the extra project role that createProjectAndSetupAcl fills with the developer
     * account; getDeveloperInternRole looks it up again by this name.
     */
    public static final String DEVELOPER_INTERN = "Developer - Intern";

    /**
     * Maps a project id to the random repository name created for it. Being static, it is shared
     * by all test instances and tells tearDownAfterClass which repositories to delete.
     */
    private static HashMap<Integer, String> repositories = new HashMap<Integer, String>();
    /**
     * Managers cached per project id. getManager fills it lazily, and tearDownAfterClass clears it
     * after the repositories are deleted.
     */
    private static HashMap<Integer, ManagedRespositoryConfiguration> managers = new HashMap<Integer, ManagedRespositoryConfiguration>();

    /**
     * Resolved by name in setUpBeforeClass; the tests use their ids to look up group role
     * permission rows.
     */
    private static PermissionDto readPermission;
    private static PermissionDto writePermission;
    private static UserDto developer;

    @Override
	public void setUpBeforeClass() throws Exception {
        // make the developer user first as createProjectAndSetupAcl() will assign it to the roles of the newly created project
        developer = createAccount();
        readPermission = Acl.findPermission("scm_view");
        writePermission = Acl.findPermission("scm_commit");
        super.setUpBeforeClass();
        // Runs after the parent setup because setupManagedRepository returns at once when
        // getProject() is still null.
        setupManagedRepository();
    }

    @Override
	protected void tearDownAfterClass() throws Exception {
        ManagedSvnConfiguration.shutdown();

        // For each recorded project, the repository is deleted through its cached manager and must
        // no longer exist. The existence check is repeated once after a 500 ms pause before the
        // assertion fails.
        for (Map.Entry<Integer, String> repository : repositories.entrySet()) {
            ManagedRespositoryConfiguration svnMgr = getManager(repository.getKey());
            svnMgr.deleteProject();
            boolean exists = svnMgr.exists(repository.getValue());
            if (exists) {
                // Give it a second chance...?!
                Thread.sleep(500);
                exists = svnMgr.exists(repository.getValue());
            }
            assertFalse(exists);
        }

        // Emptied so that a later class setup fetches new managers instead of reusing ones whose
        // repositories are gone.
        managers.clear();
        super.tearDownAfterClass();
    }

    /**
     * Does nothing when there is no current project or when it already has a recorded repository,
     * so a second call for the same project creates nothing.
     */
    protected void setupManagedRepository() throws Exception {
        ProjectDto project = getProject();
        if (project == null || getRepositoryName(project.getId()) != null) {
            return;
        }

        UserDto user = getProjectAdmin();

        ScmProjectSettingsForm scmBean = new ScmProjectSettingsForm();

        // Random suffix, so repeated runs get distinct repository names.
        String repName = "test" + TestObjectFactory.getRandomString();
        scmBean.setUser(user.getId().toString());
        scmBean.setPassword("#");
        scmBean.setRepository(repName);
        // The preferences that point at the repository are stored before the manager creates the
        // repository itself.
        setPreferences(scmBean);

        ManagedRespositoryConfiguration svnMgr = getRepository();
        svnMgr.createProject(scmBean, null);
        assertTrue(svnMgr.exists(repName));
        // Recorded only after the existence check succeeds, so teardown deletes only repositories
        // that were created.
        repositories.put(project.getId(), repName);

        // Finally also switch to SVN
        project.setSyncOptions("svn");
        projectDao.update(project);

        boolean ok = false;
        // Confirms that the project now appears among the preferences with a managed repository;
        // ok stays false and the assertion fails if it is missing.
        List<ProjectPreferencesDto> check = projectPreferencesDao.findAllWithManagedRepository(false);
        for (ProjectPreferencesDto pref : check) {
            if (project.getId().equals(pref.getProject().getId())) {
                ok = true;
                break;
            }
        }

        assertTrue(ok);
    }

    protected void setPreferences(ScmProjectSettingsForm scmBean) {
        ProjectPreferencesDto preferences = new ProjectPreferencesDto();
        preferences.setProject(getProject());

        ScmRepositoryDto repository = new ScmRepositoryDto();
        preferences.setRepository(repository);
        repository.setUser(scmBean.getUser());
        repository.setPassword(scmBean.getPassword());
        repository.setRepositoryURL("file:///CB/repository/svn/"+ scmBean.getRepository());
        repository.setSourcePackage(scmBean.getPackage());
        repository.setTag(scmBean.getTag());
        repository.setSynchronizationMethod("update");
        repository.setCommitNeedsRole(true);
        repository.setCommitOnlyWithTaskId(false);
        repository.setIncrementalHistoryImport(true);

        projectPreferencesDao.create(preferences);
    }

    /**
     * Returns null when no repository was recorded for the id.
     */
    public static String getRepositoryName(Integer projectId) {
        return repositories.get(projectId);
    }

    /**
     * Returns null when there is no current project.
     */
    public static String getRepositoryName() {
        return getProject() != null
                ? getRepositoryName(getProject().getId())
                : null;
    }

    /**
     * Returns the first name in HashMap iteration order, so with several repositories the one
     * returned is unspecified; returns null when there are none.
     */
    public static String getAnyRepositoryName() {
        for (String rep : repositories.values()) {
            return rep;
        }
        return null;
    }

    /**
     * Same iteration-order rule as getAnyRepositoryName; the project is resolved from the parent's
     * project data for that id.
     */
    public static ProjectDto getProjectWithManagedRepository() {
        for (Integer projectId : repositories.keySet()) {
            return getProject(projectId).getProject();
        }
        return null;
    }

    /**
     * Order follows HashMap iteration, not creation order.
     */
    public static List<ProjectDto> getProjectsWithManagedRepository() {
        List<ProjectDto> result = new ArrayList<ProjectDto>(repositories.size());
        for (Integer projectId : repositories.keySet()) {
            result.add(getProject(projectId).getProject());
        }
        return result;
    }

    /**
     * Gets the manager from ManagedRespositoryConfiguration.getInstance on first use, caches it,
     * and asserts it is the Subversion implementation. A null id returns null and caches nothing.
     */
    protected static ManagedRespositoryConfiguration getManager(Integer projectId) {
        ManagedRespositoryConfiguration manager = managers.get(projectId);
        if (manager == null && projectId != null) {
            managers.put(projectId, manager = ManagedRespositoryConfiguration.getInstance(projectId));
            assertTrue(manager instanceof ManagedSvnConfiguration);
        }
        return manager;
    }

    /**
     * Manager of the current project, or null when there is none.
     */
    protected static ManagedRespositoryConfiguration getRepository() {
        return getProject() != null
                ? getManager(getProject().getId())
                : null;
    }

    protected static UserDto getDeveloper() {
        return developer;
    }

    @Override
    protected ProjectData createProjectAndSetupAcl() {
        ProjectData result = super.createProjectAndSetupAcl();

        // Create a special role for developers
        createRole(developer, DEVELOPER_INTERN, 3);

        return result;
    }

    /**
     * Registers the new role with the manager only when the current project already has a recorded
     * repository. Roles created before setupManagedRepository has run exist only in the database.
     */
    @Override
    protected RoleDto createRole(UserDto usr, String roleName, int expectedMembers) {
        RoleDto role = super.createRole(usr, roleName, expectedMembers);
        if (getRepositoryName() != null) {
            getRepository().addRole(role);
        }
        return role;
    }

    /**
     * Looks the role up by name in the current project through the parent helper.
     */
    protected static RoleDto getDeveloperInternRole() {
        return getNamedProjectRole(DEVELOPER_INTERN);
    }
    // END: helper methods and members

    /**
     * Verify if the project group permission list is properly synchronized with the svn.acl when updating
     * the access of a role.
     */
    public void testAclSynchronization() {

        ManagedRespositoryConfiguration repository = getRepository();
        GroupDto prjgrp = getProjectGroup();

        RoleDto admin       = getProjectAdminRole();
        assertNotNull(admin);
        RoleDto customer    = getProjectCustomerRole();
        assertNotNull(customer);
        RoleDto devIntern   = getDeveloperInternRole();
        assertNotNull(devIntern);

        // Add a user to the developer intern role
        UserDto testUser = createAccount();
        // Same role name, now expecting 4 members after the test user joins.
        createRole(testUser, DEVELOPER_INTERN, 4);

        // The three roles whose permissions are queried below; 4 is only the initial capacity.
        List<RoleDto> roles = new ArrayList<RoleDto>(4);
        roles.add(admin);
        roles.add(customer);
        roles.add(devIntern);

        // Link the system admin role to the developer intern role
        LinkedRoleDto grant = new LinkedRoleDto();
        // The sysadmin role becomes a child of the developer intern role through a LinkedRoleDto.
        grant.setChildRole(Acl.findRole("sysadmin"));
        grant.setParentRole(devIntern);
        LinkedRoleDaoImpl.getInstance().create(grant);

        repository.editRole(devIntern);

        // the customer role has no read permission yet
        List<GroupRolePermissionDto> check = groupRolePermissionDao.findByGroupAndRolePermissionId(prjgrp.getId(), customer.getId(), readPermission.getId());
        assertTrue(check.isEmpty());

        // Permission strings used throughout: "rw" for read-write, "r" for read-only, "" for no
        // access.
        Map<Integer, String> perm = repository.findGroupPermission(roles, "/");
        assertEquals("rw", perm.get(admin.getId()));
        assertEquals("", perm.get(customer.getId()));
        assertEquals("rw", perm.get(devIntern.getId()));

        // Grant read permission to the customer role
        GroupRolePermissionDto readPerm = new GroupRolePermissionDto();
        readPerm.setGroup(prjgrp);
        readPerm.setRole(customer);
        readPerm.setPermission(readPermission);
        List<GroupRolePermissionDto> rolePerms = new ArrayList<GroupRolePermissionDto>();
        rolePerms.add(readPerm);
        // The same rolePerms list is changed and sent again in the later steps, so each update
        // carries every grant made so far.
        groupRolePermissionDao.update(prjgrp.getId(), rolePerms );
        check = groupRolePermissionDao.findByGroupAndRolePermissionId(prjgrp.getId(), customer.getId(), readPermission.getId());
        assertFalse(check.isEmpty());
        // Simulate event listener
        repository.editRole(customer);
        perm = repository.findGroupPermission(roles, "/");
        assertEquals("rw", perm.get(admin.getId()));
        assertEquals("r", perm.get(customer.getId()));
        assertEquals("rw", perm.get(devIntern.getId()));

        // Override the customer permission by opening a path for the developer intern
        perm.clear();
        perm.put(customer.getId(), "");
        perm.put(devIntern.getId(), "rw");
        repository.setGroupPermission(perm, "/tests", false);
        perm = repository.findGroupPermission(roles, "/tests/extern");
        assertEquals("rw", perm.get(admin.getId()));
        assertEquals("", perm.get(customer.getId()));
        assertEquals("rw", perm.get(devIntern.getId()));

        // Move the read permission to the developer intern role
        readPerm.setRole(devIntern);
        groupRolePermissionDao.update(prjgrp.getId(), rolePerms);
        // Checks the write permission, not the read one: the developer intern role must not have
        // write access yet.
        check = groupRolePermissionDao.findByGroupAndRolePermissionId(prjgrp.getId(), devIntern.getId(), writePermission.getId());
        assertTrue(check.isEmpty());
        // Simulate event listener
        repository.editRole(devIntern);
        perm = repository.findGroupPermission(roles, "/");
        assertEquals("rw", perm.get(admin.getId()));
        assertEquals("r", perm.get(customer.getId()));
        assertEquals("r", perm.get(devIntern.getId()));
        // While root drops to "r" for developer intern, the explicit "/tests" entry still gives it
        // "rw" below that path.
        perm = repository.findGroupPermission(roles, "/tests/intern");
        assertEquals("rw", perm.get(admin.getId()));
        assertEquals("", perm.get(customer.getId()));
        assertEquals("rw", perm.get(devIntern.getId()));

        // OK, this is development intern, so give it a write permission
        GroupRolePermissionDto writePerm = new GroupRolePermissionDto();
        writePerm.setGroup(prjgrp);
        writePerm.setRole(devIntern);
        writePerm.setPermission(writePermission);
        rolePerms.add(writePerm);
        groupRolePermissionDao.update(prjgrp.getId(), rolePerms);
        check = groupRolePermissionDao.findByGroupAndRolePermissionId(prjgrp.getId(), devIntern.getId(), writePermission.getId());
        assertFalse(check.isEmpty());

        // Simulate event listener
        repository.editRole(devIntern);
        perm = repository.findGroupPermission(roles, "/");
        assertEquals("rw", perm.get(admin.getId()));
        assertEquals("r", perm.get(customer.getId()));
        assertEquals("rw", perm.get(devIntern.getId()));
        perm = repository.findGroupPermission(roles, "/tests/intern");
        assertEquals("rw", perm.get(admin.getId()));
        assertEquals("", perm.get(customer.getId()));
        assertEquals("rw", perm.get(devIntern.getId()));

        // Finally, test also removal of the user
        userDao.delete(testUser);
        roles.clear();
        roles.add(devIntern);

        Map<Integer, Collection<RoleDto>> projRoles = new HashMap<Integer, Collection<RoleDto>>(2);
        projRoles.put(getProject().getId(), roles);
        repository.updateMembers(projRoles);
        perm = repository.findGroupPermission(roles, "/");
        assertEquals("rw", perm.get(devIntern.getId()));
        perm = repository.findGroupPermission(roles, "/tests");
        assertEquals("rw", perm.get(devIntern.getId()));

        // Now remove the role from the project
        roleDao.delete(devIntern.getId());
        getCurrent().deleteRole(devIntern);
        repository.deleteRole(devIntern);
        perm = repository.findGroupPermission(roles, "/");
        assertEquals("", perm.get(devIntern.getId()));
        perm = repository.findGroupPermission(roles, "/tests");
        assertEquals("", perm.get(devIntern.getId()));

        // Restore the original project setup
        createRole(developer, DEVELOPER_INTERN, 3);
    }

    /**
     * Verify that adding a role to a project without a managed repository does not write the svn.acl,
     * but updating the members does.
     */
    public void testUnmanagedRepository() {
        // A new project is created; its id has no entry in repositories, which is the unmanaged
        // case this test depends on.
        createProjectAndSetupAcl();
        ManagedRespositoryConfiguration repository = getRepository();
        // Baseline of the static write counter that the later assertions compare against.
        long writeCount = ManagedSvnConfiguration.getSvnAclWriteCounter();

        RoleDto admin = getProjectAdminRole();
        assertNotNull(admin);
        repository.addRole(admin);
        // addRole gives no root permission entry for the admin role.
        assertTrue(repository.findGroupPermission(PersistenceUtils.createSingleItemList(admin), "/").isEmpty());
        // But the svn.acl should not have been changed
        assertEquals(writeCount, ManagedSvnConfiguration.getSvnAclWriteCounter());

        // Now verify that updating the members writes the acl
        UserDto user = getProjectAdmin();
        // A new name for the admin user, saved before the members are pushed to the repository.
        user.setName("admin" + TestObjectFactory.getRandomString());
        userDao.update(user);

        Map<Integer, Collection<RoleDto>> projRoles = new HashMap<Integer, Collection<RoleDto>>(4);
        Collection<GroupDto> projects = getProjectGroups();
        // Two project groups are expected, and the user must hold at least one role in each.
        assertEquals(2, projects.size());
        for (GroupDto prj : projects) {
            List<RoleDto> roles = Acl.getUserGroupRoles(user, prj);
            assertFalse(roles.isEmpty());
            projRoles.put(prj.getObjectId(), roles);
        }
        repository.updateMembers(projRoles);
        // The counter must have grown strictly, meaning at least one write happened.
        assertTrue(writeCount < ManagedSvnConfiguration.getSvnAclWriteCounter());
    }

    /**
     * Detect custom roles written into the svn.acl. Check that they are removed by resetAccessControl,
     * while the path access set for an existing role survives it.
     */
    public void testResetAccessControl() {
        // Switches to a project that has a managed repository.
        setCurrent(getProjectWithManagedRepository().getId());
        RoleDto role = getDeveloperInternRole();
        assertNotNull(role);

        ManagedRespositoryConfiguration svn = getRepository();
        File acl = svn.getAclFile();

        try {
            try {
                Thread.sleep(1100); // wait, so that the modification of the svn.acl file can be detected
            } catch (InterruptedException e1) {
                // ignore
            }

            // FileWriter in append mode keeps the existing content and adds a section for this
            // repository's /examples path. For a repository "testXY" the lines read
            // "[testXY:/examples]" and "@role4711 = rw".
            PrintWriter out = new PrintWriter(new FileWriter(acl, true));
            try {
                out.println();
                out.write("[");
                out.write(getRepositoryName());
                out.println(":/examples]");
                out.println("@role4711 = rw"); // role does not exist, but still should be seen by cb
            } finally {
                out.close();
            }

            // A permission for an existing role at /images that is expected to survive
            // resetAccessControl.
            svn.setGroupPermission(Collections.singletonMap(role, "rw"), "/images", false);

            // 4711 is the number in the group name written above, so this lookup reads the
            // appended section.
            Integer roleId = new Integer(4711);
            Map<Integer, String> perm = svn.findGroupPermission(Collections.singletonList(roleId), "/examples");
            assertEquals("rw", perm.get(roleId));

            // After the reset the hand-written section gives no access, while /images/gif still
            // gets "rw" for the real role from the /images entry.
            svn.resetAccessControl();

            perm = svn.findGroupPermission(Collections.singletonList(roleId), "/examples");
            assertEquals("", perm.get(roleId));

            perm = svn.findGroupPermission(Collections.singletonList(role), "/images/gif");
            assertEquals("rw", perm.get(role.getId()));
        } catch (IOException ex) {
            // ignore
        }
    }

    /**
     * Verify that concurrent permission updates from several threads result in only a few writes
     * of the svn.acl file.
     */
    public void testManagedSvnAclWriter() throws Exception {
        setCurrent(getProjectWithManagedRepository().getId());
        final RoleDto role = getDeveloperInternRole();
        assertNotNull(role);

        // Write counter before any thread runs.
        long startCounter = ManagedSvnConfiguration.getSvnAclWriteCounter();

        // startSignal holds all ten threads until it is released once; doneSignal is counted down
        // once by each thread that finishes its update.
        final CountDownLatch startSignal = new CountDownLatch(1);
        final CountDownLatch doneSignal = new CountDownLatch(10);
        for (int i = 0; i < 10; i++) {
            Thread updater = new Thread("Updater"+i) {
                public void run() {
                    try {
                        startSignal.await();
                        // Every thread sets the same "rw" value on root for the same role, so the
                        // requests overlap fully.
                        getRepository().setGroupPermission(Collections.singletonMap(role, "rw"), "/", false);
                        doneSignal.countDown();
                    } catch (InterruptedException ex) {
                        // ignore
                    }
                }
            };
            updater.start();
        }

        // let's start the 10 threads at the same time
        startSignal.countDown();

        // wait for them to finish
        doneSignal.await();
        // Compared with the start value: ten concurrent updates may raise the counter by at most
        // 2.
        long endCount = ManagedSvnConfiguration.getSvnAclWriteCounter();

        // the concurrent updates should have been merged into at most 2 writes
		assertTrue("The svn.acl file should have been written at most 2 times", endCount <= startCounter + 2);
    }
}
