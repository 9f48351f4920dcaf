/*
 * Base class for persistence tests that need a saved project with its group, two users and two
 * roles holding default permissions. setUpBeforeClass creates the project-admin and customer
 * accounts, then one project through createProjectAndSetupAcl. Each project created is kept in the
 * static map projects, and current points to the last one created or the one picked with
 * setCurrent. The static getters, createRole and createArtifact all work on current.
 * tearDownAfterClass deletes each recorded project and its roles, then resets the shared state.
 * The fields are static, so subclasses share them.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.GroupRolePermissionDto;
import com.oblavel.codebeamer.persistence.dto.GroupUserRoleDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractProjectPersistenceTests extends AbstractUserPersistenceTests {

    /**
     * Bookkeeping for one test project: the project, its group, its roles by name, and the
     * permissions stored for each role. Permissions are keyed by the RoleDto object, so lookups
     * depend on RoleDto's equals and hashCode.
     */
    static public class ProjectData {
        private ProjectDto project = null;
        private GroupDto group = null;
        private HashMap<String, RoleDto> roles = new HashMap<String, RoleDto>();
        private HashMap<RoleDto, List<GroupRolePermissionDto>> rolePerms = new HashMap<RoleDto, List<GroupRolePermissionDto>>();

        public ProjectData(ProjectDto project, GroupDto group) {
            this.project = project;
            this.group = group;
        }

        public ProjectDto getProject() {
            return project;
        }

        public GroupDto getGroup() {
            return group;
        }

        public HashMap<String, RoleDto> getRoles() {
            return roles;
        }

        /**
         * Removes the role from both maps; a null role is ignored.
         */
        public void deleteRole(RoleDto role) {
            if (role != null) {
                roles.remove(role.getName());
                rolePerms.remove(role);
            }
        }

        public RoleDto getRole(String name) {
            return roles.get(name);
        }

        public List<GroupRolePermissionDto> getRolePermissions(RoleDto role) {
            return rolePerms.get(role);
        }

        /**
         * A null list removes the cached entry instead of storing null, and a null role is
         * ignored.
         */
        public void setRolePermissions(RoleDto role, List<GroupRolePermissionDto> permissions) {
            if (role != null) {
                if (permissions == null) {
                    rolePerms.remove(role);
                } else {
                    rolePerms.put(role, permissions);
                }
            }
        }
    }//ProjectData

    /**
     * Shared placeholder user. setUpBeforeClass gives it id -1 before any role is created.
     */
    private static UserDto noUser = new UserDto();

    private static UserDto projectAdmin;
    private static UserDto customer;

    /**
     * Every project created by createProjectAndSetupAcl, keyed by project id; tearDownAfterClass
     * deletes each of them.
     */
    private static HashMap<Integer, ProjectData> projects = new HashMap<Integer, ProjectData>();
    private static ProjectData current = null;

    @Override
    protected void setUpBeforeClass() throws Exception {
        super.setUpBeforeClass();
        //set the id explicitly, so in some tests we can use it in thew places where we'd like to
        //indicate that a role do not refer to a particular user, but to the whole group instead
        noUser.setId(new Integer(-1));

        // Both accounts must exist before createProjectAndSetupAcl, which makes projectAdmin the
        // creator and assigns both users to roles.
        projectAdmin = createAccount();
        customer = createAccount();

        createProjectAndSetupAcl();
    }

    @Override
    protected void tearDownAfterClass() throws Exception {
        for (Map.Entry<Integer, ProjectData> project : projects.entrySet()) {
            Integer projId = project.getKey();
            ProjectData data = project.getValue();

            // The group ids are collected before the project is deleted, so the check below can
            // look them up by id afterwards.
            List<GroupDto> groups = groupDao.findAllByProjectId(projId);

            projectDao.delete(projId);

            // All groups relating to the project should have been deleted automatically by FK constraints
            if (!groups.isEmpty()) {
                // Reloading by id must find none of the collected groups; any group left behind
                // fails the teardown.
                groups = groupDao.findById(groups);
                this.assertEquals(0, groups.size());
            }

            // Roles are deleted explicitly and the map is cleared, so neither role rows nor cached
            // entries remain.
            if (!data.getRoles().isEmpty()) {
                roleDao.delete(data.getRoles().values());
                data.getRoles().clear();
            }
        }
        projects.clear();
        current = null;

        super.tearDownAfterClass();
    }

    /**
     * Creates a project with the project admin as creator and checks that it was saved and can be
     * reloaded. It then attaches a new project group of type 2 and registers the result as
     * current. The project is reloaded after the group is created to confirm that its group id now
     * points at that group. Finally the Project Admin and Customer roles are created and the two
     * accounts assigned to them, so both accounts must already exist.
     */
    protected ProjectData createProjectAndSetupAcl() {
        ProjectDto project = TestObjectFactory.createProject();
        project.setCreatedBy(projectAdmin);
        // The id is cleared before create, and the DAO must then set a positive one on the same
        // object.
        project.setId(null);
        projectDao.create(project);
        this.assertNotNull(project.getId());
        assertTrue(project.getId().intValue() > 0);

        // Reload
        ProjectDto foundProject = projectDao.findById(project.getId());
        this.assertNotNull(foundProject);

        assertNotNull(foundProject.getId());
        assertTrue(foundProject.getId().intValue() > 0);

        GroupDto projectGroup = new GroupDto();
        projectGroup.setProjectId(project.getId());
        projectGroup.setTypeId(new Integer(2));
        groupDao.create(projectGroup);
        this.assertNotNull(projectGroup.getId());
        assertTrue(projectGroup.getId().intValue() > 0);

        foundProject = projectDao.findById(project.getId());
        this.assertNotNull(foundProject);

        this.assertNotNull(foundProject.getGroupId());
        assertEquals(projectGroup.getId(), foundProject.getGroupId());

        // The assignment inside put both registers the project and makes it current, which the
        // createRole calls below rely on.
        projects.put(foundProject.getId(), current = new ProjectData(foundProject, projectGroup));

        // Expected member counts are cumulative for the group: one after the admin joins, two
        // after the customer. They assume the group-wide noUser entry is not returned as a member.
        createRole(projectAdmin, "Project Admin", 1);
        createRole(customer,     "Customer", 2);

        return current;
    }

    /**
     * Returns null and does nothing when there is no current project. Otherwise it reuses a role
     * of the same name from the current project, or creates the role, registers it and links it
     * group-wide through noUser. The first time a role is seen, its default permissions for group
     * type 2 are looked up by role name, so roleName must be a name that has defaults. When usr is
     * given, the user gets the role, and expectedMembers must equal the group's total member count
     * afterwards, not just this role's users.
     */
    protected RoleDto createRole(UserDto usr, String roleName, int expectedMembers) {
        RoleDto role = null;
        if (current != null) {
            role = current.getRole(roleName);
            if ((role == null) && (roleName != null)) {
                role = new RoleDto();
                role.setName(roleName);
                role.setDescription(roleName);
                role.setDetails(roleName);
                roleDao.create(role);
                this.assertNotNull(role.getId());
                assertTrue(role.getId().intValue() > 0);

                current.getRoles().put(roleName, role);

                GroupUserRoleDto projectRole = new GroupUserRoleDto();
                projectRole.setGroup(getProjectGroup());
                projectRole.setRole(role);
                projectRole.setUser(noUser);
                groupUserRoleDao.create(projectRole);
            }

            if (role != null) {
                // Permissions are set up once per role and then cached, so later calls for the
                // same role only add a user.
                if (current.getRolePermissions(role) == null) {
                    GroupDto group = getProjectGroup();
                    List<GroupRolePermissionDto> permissions;
                    permissions = groupRolePermissionDao.findByGroupAndRoleId(group.getId(), role.getId());
                    this.assertTrue(permissions.isEmpty());
                    if (permissions.isEmpty()) {
                        permissions = groupRolePermissionDao.findDefaultsByRoleNameAndTypeId(roleName,
                                                                                             new Integer(2));
                        this.assertFalse("No permissions found for role: " + roleName, permissions.isEmpty());

                        if (!permissions.isEmpty()) {
                            // Each default permission row is rebound to this group and role before
                            // it is created. The rows are then read back so the cache holds stored
                            // rows.
                            for (GroupRolePermissionDto perm : permissions) {
                                perm.setGroup(group);
                                perm.setRole(role);
                            }
                            groupRolePermissionDao.create(permissions);

                            permissions = groupRolePermissionDao.findByGroupAndRoleId(group.getId(), role.getId());
                            this.assertFalse(permissions.isEmpty());
                        }
                    }
                    current.setRolePermissions(role, permissions);
                }

                if (usr != null) {

                    GroupUserRoleDto groupUserRole = new GroupUserRoleDto();
                    groupUserRole.setGroup(getProjectGroup());
                    groupUserRole.setRole(role);
                    groupUserRole.setUser(usr);
                    groupUserRoleDao.create(groupUserRole);

                    List<UserDto> members = userDao.findByGroupId(getProjectGroup().getId());
                    assertEquals(expectedMembers, members.size());

                    List<UserDto> users = userDao.findByRoleId(role.getId());
                    assertTrue(users.contains(usr));

                }
            }
        }

        return role;
    }

    public static UserDto getCustomer() {
        return customer;
    }

    public static UserDto getProjectAdmin() {
        return projectAdmin;
    }

    /**
     * These static lookups read from current and return null until a project has been created.
     */
    public static GroupDto getProjectGroup() {
        return (current != null) ? current.getGroup() : null;
    }

    public static RoleDto getNamedProjectRole(String roleName) {
        return (current != null) ? current.getRole(roleName) : null;
    }

    public static RoleDto getProjectAdminRole() {
        return getNamedProjectRole("Project Admin");
    }

    public static RoleDto getProjectCustomerRole() {
        return getNamedProjectRole("Customer");
    }

    public static ProjectDto getProject() {
        return (current != null) ? current.getProject() : null;
    }

    public static ProjectData getProject(Integer projectId) {
        return projects.get(projectId);
    }

    /**
     * Read-only view over the live key set, so it also shows projects added later.
     */
    public static Set<Integer> getProjectIds() {
        return Collections.unmodifiableSet(projects.keySet());
    }

    /**
     * The result follows HashMap iteration order, not creation order.
     */
    public static List<ProjectDto> getProjectDtos() {
        ArrayList<ProjectDto> result = new ArrayList<ProjectDto>(projects.size());
        for (ProjectData project: projects.values()) {
            result.add(project.getProject());
        }
        return result;
    }

    public static List<GroupDto> getProjectGroups() {
        ArrayList<GroupDto> result = new ArrayList<GroupDto>(projects.size());
        for (ProjectData project: projects.values()) {
            result.add(project.getGroup());
        }
        return result;
    }

    public static ProjectData getCurrent() {
        return current;
    }

    /**
     * An unknown id leaves current unchanged.
     */
    public static void setCurrent(Integer projectId) {
        ProjectData project = getProject(projectId);
        if (project != null) {
            current = project;
        }
    }

    /**
     * The parent must be null or a saved artifact whose type is not 1, the type createFile uses,
     * so files cannot have children. The name must still be free at that location. After the
     * artifact is saved, a type 5 group is created for it, with a null project id when project is
     * null, and artifactManager sets up permissions on that group. The artifact is reloaded before
     * it is returned.
     */
    protected ArtifactDto createArtifact(int type, String name, ArtifactDto parent, ProjectDto project, UserDto owner) {
        this.assertTrue(parent == null || (parent.getId() != null && parent.getTypeId() != null && parent.getTypeId().intValue() != 1));

        ArtifactDto obj = artifactDao.findByScopeAndName(project, parent, name, Boolean.FALSE);
        this.assertNull("An artifact with this name already exists at this location", obj);

        obj = TestObjectFactory.createArtifact();
        obj.setProject(project);
        obj.setOwner(owner);
        obj.setTypeId(new Integer(type));
        obj.setName(name);
        obj.setParent(parent);
        artifactDao.create(obj);

        GroupDto grp = new GroupDto();
        grp.setObjectId(obj.getId());
        grp.setProjectId(project != null ? project.getId() : null);
        grp.setTypeId(new Integer(5));
        groupDao.create(grp);
        this.assertNotNull(grp.getId());
        assertTrue(grp.getId().intValue() > 0);

        artifactManager.setupPermissions(obj, grp);

        return artifactDao.findById(obj.getId());
    }

    /**
     * Uses the current project, with the project admin as owner.
     */
    protected ArtifactDto createArtifact(int type, String name, ArtifactDto parent) {
        return createArtifact(type, name, parent, getProject(), getProjectAdmin());
    }

    protected ArtifactDto createDirectory(String name, ArtifactDto parent, ProjectDto prj, UserDto owner) {
        return createArtifact(2, name, parent, prj, owner);
    }

    protected ArtifactDto createFile(String name, ArtifactDto parent, ProjectDto prj, UserDto owner) {
        return createArtifact(1, name, parent, prj, owner);
    }
}
