/*
 * Tests filter components that write their settings into an ObjectFilterDto. Each test builds one
 * component, gives it the application context and mock request, sets its options, and calls
 * store() on a fresh DTO. It then checks the DTO's type, domain group and qualifier, and that
 * getDescription() contains the expected names. onSetUp picks a random permission and role and a
 * populated project, tracker and forum, so results depend on the test database content. The
 * registry test instead has the registry create its components and checks that each one accepts
 * the DTO it has just stored.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.test;

import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.PermissionDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.ObjectFilterComponent;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.ObjectFilterComponentRegistry;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.components.ForumPostsByForumFilterComponent;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.components.ForumPostsByForumsFilterComponent;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.components.ForumsFilterComponent;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.components.MembersOfGroupFilterComponent;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.components.MembersOfProjectFilterComponent;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.components.ProjectsFilterComponent;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.components.TrackerItemsFromTrackerFilterComponent;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.components.TrackerItemsFromTrackersCategoriesComponent;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.components.TrackerOrCategoryFilterComponent;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.filters.components.UserFilterByPermissionComponent;
import com.oblavel.codebeamer.test.AbstractControllerTests;

import java.util.List;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;

public class ObjectFilterComponentTests extends AbstractControllerTests {

    private static final Logger logger = Logger.getLogger(ObjectFilterComponentTests.class);

    /**
     * Taken from the registry's getInstance() when the test object is constructed, so the registry
     * test exercises the components registered there rather than a hand-built set.
     */
    private ObjectFilterComponentRegistry objectFilterComponentRegistry = ObjectFilterComponentRegistry.getInstance();

    private PermissionDto testPermission;
    private RoleDto testRole;
    private ProjectDto testProject;
    private TrackerDto testTracker;
    private ForumDto testForum;


    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();

        //
        //  Prefetch some entities
        //
        List permissions = permissionDao.findAll();
        // (int)(Math.random()*size) gives an index from 0 to size-1, e.g. size 5 gives 0..4. With
        // an empty list the index is 0 and List.get throws, so setup needs at least one permission
        // in the database.
        testPermission = (PermissionDto)permissions.get((int)(Math.random()*permissions.size()));

        testProject = findPopulatedProject();

        // Roles are looked up by the chosen project's id, so this must run after testProject is
        // set, and testRole always belongs to testProject.
        List roles = roleDao.findByProjectId(testProject.getId());
        testRole = (RoleDto)roles.get((int)(Math.random()*roles.size()));

        testTracker = findPopulatedTracker();

        testForum = findPopulatedForum();
    }


    /**
     *  Tests if all registered ObjectFilterComponent could save its own data and accept its own data.
     */
    public void testAllComponentsStoreAndAcceptContract() {
        // Each component the registry creates is handed to this predicate. The first failing
        // assertion inside it aborts the whole test, naming the component class in its message.
        objectFilterComponentRegistry.createAllObjectFilterComponents(getApplicationContext(), new Predicate() {
            public boolean evaluate(Object object) {
                ObjectFilterComponent comp = (ObjectFilterComponent)object;

                logger.info("Testing component:"+comp);

                // A new, empty DTO ensures everything found in it after store() was written by the
                // component from its default settings.
                ObjectFilterDto dto = new ObjectFilterDto();
                comp.setObjectFilterDto(dto);

                comp.store();

                Assert.assertNotNull("Saved dto must have a type field assigned, type:"+comp.getClass(), dto.getType());
                // The contract is round-trip: whatever store() writes, accepts() must recognise as
                // belonging to the same component.
                Assert.assertTrue("Component must accept its own data has just been saved", comp.accepts(dto));

                //  to store all components
                return false;
            }
        });
    }


    /**
     * The type is boxed so it is compared with equals. Domains are compared only by typeId and
     * objectId, so a separately constructed GroupDto with the same ids passes. A null expected
     * domain or qualifier means the DTO's value must also be null.
     */
    private void assertFilterContent(ObjectFilterDto dto, int type, GroupDto domain, String qualifier) {
        assertEquals(new Integer(type), dto.getType());

        if (domain == null) {
            assertNull(dto.getDomain());
        } else {
            assertEquals(domain.getTypeId(), dto.getDomain().getTypeId());
            assertEquals(domain.getObjectId(), dto.getDomain().getObjectId());
        }

        if (qualifier == null) {
            assertNull(dto.getQualifier());
        } else {
            assertEquals(qualifier, dto.getQualifier());
        }
    }


    /**
     * The description must never be null. Each non-null entry must occur as a substring; a null
     * array or null entries add no check. For example, the part "Edit" passes against the
     * description "Users with Edit".
     */
    private void assertDescriptionContent(ObjectFilterComponent comp, String[] contents) {
        String description = comp.getDescription();

        assertNotNull(description);

        if (contents != null) {
            for (int i=0; i<contents.length; i++) {
                String part = contents[i];

                if (part != null) {
                    assertTrue("The '"+part+"' must be in description '"+description+"' \n\t for: "+comp, description.indexOf(part) != -1);
                }
            }
        }
    }


    /**
     *  A convenience assert method.
     *
     *  @param msg an optional message which is logged only if the assertion fails, null is allowed
     */
    private void testStore(String msg, ObjectFilterComponent component, int type, GroupDto domain, String qualifier) {
        // A new DTO on every call keeps values stored by an earlier call in the same test from
        // leaking into this check.
        component.setObjectFilterDto(new ObjectFilterDto());

        component.store();

        // On failure the optional message is logged and the original AssertionFailedError is
        // rethrown unchanged, so the test still fails with the real assertion text.
        try {
            assertFilterContent(component.getObjectFilterDto(), type, domain, qualifier);
        } catch (AssertionFailedError assertErr) {
            if (msg != null) {
                logger.error(msg);
            }

            throw assertErr;
        }

        // With null contents this only requires that a description exists after storing; callers
        // check the specific text separately.
        assertDescriptionContent(component, null);
    }


    private void testStore(ObjectFilterComponent component, int type, GroupDto domain, String qualifier) {
        testStore(null, component, type, domain, qualifier);
    }


    /**
     * Every test below calls this before store() so the component has the Spring context and the
     * shared mock request from the base class.
     */
    private void setupComponent(ObjectFilterComponent component) {
        component.setApplicationContext(getApplicationContext());
        component.setRequest(_request);
    }


    public void testUserFilterByPermissionComponent_store() {
        UserFilterByPermissionComponent component = new UserFilterByPermissionComponent();
        setupComponent(component);

        // Default settings are expected to give type 1, the account group as domain and no
        // qualifier.
        testStore(component, 1, GroupDto.ACCOUNT_GROUP, null);

        //  permissionid is unset
        component.setOnlyUsersWithPermission(true);
        // The flag alone, without a permission id, must still leave the qualifier null.
        testStore(component, 1, GroupDto.ACCOUNT_GROUP, null);

        //  onlyUsers is unset
        component.setOnlyUsersWithPermission(false);
        component.setPermissionId(testPermission.getId());
        // The inverse case: an id without the flag must also leave the qualifier null, so both are
        // needed to filter.
        testStore(component, 1, GroupDto.ACCOUNT_GROUP, null);

        //  now filter on users with selected permission
        component.setOnlyUsersWithPermission(true);
        component.setPermissionId(testPermission.getId());
        // With both set, the qualifier is exactly the permission name, with nothing else added.
        testStore("qualifier must contain selected permission's name", component, 1, GroupDto.ACCOUNT_GROUP, ""+testPermission.getName());

        assertDescriptionContent(component, new String[] {testPermission.getDescription()});
    }


    public void _testMembersOfGroupFilterComponent_store() {
        MembersOfGroupFilterComponent component = new MembersOfGroupFilterComponent();
        setupComponent(component);

        testStore(component, 1, GroupDto.ACCOUNT_GROUP, null);

        //  filter by role only
        component.setRoleId(testRole.getId());
        // Setting only the role id is expected to make the qualifier the role name alone.
        testStore(component, 1, GroupDto.ACCOUNT_GROUP, ""+testRole.getName());

        assertDescriptionContent(component, new String[] {testRole.getDescription()});
    }


    public void _testMembersOfProjectFilterComponent_store() {
        MembersOfProjectFilterComponent component = new MembersOfProjectFilterComponent();
        setupComponent(component);

        testStore(component, 1, GroupDto.ACCOUNT_GROUP, null);

        //  in project, but reset role and permissions
        component.setProjectId(testProject.getId());
        // The project's id is expected as the domain's object id. Only typeId and objectId are
        // compared, so the first constructor argument plays no part in the check.
        GroupDto projectGroup = new GroupDto(0, 2, testProject.getId().intValue());
        testStore(component, 1, projectGroup, null);

        //   filter on all 3 parameters
        component.setRoleId(testRole.getId());
        component.setOnlyInRole(true);
        component.setPermissionId(testPermission.getId());
        component.setOnlyWithPermission(true);
        // The qualifier joins permission name and role name with a comma in that order, e.g.
        // permission P and role R give "P,R".
        testStore(component, 1, projectGroup, ""+testPermission.getName()+","+testRole.getName());

        assertDescriptionContent(component, new String[] {testProject.getName(), testPermission.getDescription(), testRole.getDescription()});
    }


    public void testProjectsFilterComponent_store() {
        ProjectsFilterComponent component = new ProjectsFilterComponent();
        setupComponent(component);

        testStore(component, 2, GroupDto.ACCOUNT_GROUP, null);

        component.setOnlyUserHasPermission(true);
        component.setPermissionId(testPermission.getId());
        component.setWithTypeOrKeyword(true);
        // A random keyword means the description check cannot pass by matching fixed text.
        String keyword = "keyword"+Math.random();
        component.setTypeOrKeyword(keyword);
        // The permission name comes first, then the keyword, separated by a comma.
        testStore(component, 2, GroupDto.ACCOUNT_GROUP, ""+testPermission.getName()+","+keyword);

        assertDescriptionContent(component, new String[] {testPermission.getDescription(), keyword});
    }


    public void testTrackerOrCategoryFilterComponent_store() {
        TrackerOrCategoryFilterComponent component = new TrackerOrCategoryFilterComponent();
        setupComponent(component);

        // The expected type is passed to the shared helper, which checks both the default and the
        // fully configured store.
        int groupType = 3;

        testTrackerStyleComponents(component, groupType);
    }


    /**
     * Used by four components, so the parameter type requires each of them to be a
     * TrackerOrCategoryFilterComponent. Defaults give the account domain and no qualifier.
     * Enabling project, permission and keyword moves the domain to the project and sets the
     * qualifier to "permission,keyword".
     */
    private void testTrackerStyleComponents(TrackerOrCategoryFilterComponent component, int groupType) {
        testStore(component, groupType, GroupDto.ACCOUNT_GROUP, null);

        GroupDto projectGroup = new GroupDto(0, 2, testProject.getId().intValue());
        component.setOnlyInProject(true);
        component.setProjectId(testProject.getId());
        component.setWhereUserHasPermission(true);
        component.setPermissionId(testPermission.getId());
        component.setWithTypeOrKeyword(true);
        String keyword = "keyword"+Math.random();
        component.setTypeOrKeyword(keyword);
        testStore(component, groupType, projectGroup, ""+testPermission.getName()+","+keyword);

        assertDescriptionContent(component, new String[] {testProject.getName(), testPermission.getDescription(), keyword});
    }


    public void testForumPostsByForumsFilterComponent_store() {
        ForumPostsByForumsFilterComponent component = new ForumPostsByForumsFilterComponent();
        setupComponent(component);

        // The same helper as trackers, differing only in the expected type value.
        int groupType = 11;

        testTrackerStyleComponents(component, groupType);
    }


    public void testTrackerItemsFromTrackersCategoriesComponent_store() {
        TrackerItemsFromTrackersCategoriesComponent component = new TrackerItemsFromTrackersCategoriesComponent();
        setupComponent(component);

        int groupType = 9;

        testTrackerStyleComponents(component, groupType);
    }


    public void testForumsFilterComponent_store() {
        ForumsFilterComponent component = new ForumsFilterComponent();
        setupComponent(component);

        int groupType = 4;

        testTrackerStyleComponents(component, groupType);
    }


    public void testTrackerItemsFromTrackerFilterComponent_store() {
        TrackerItemsFromTrackerFilterComponent component = new TrackerItemsFromTrackerFilterComponent();
        setupComponent(component);

        // The tracker id alone sets the domain; the tracker's id is expected as its object id and
        // no qualifier is written.
        component.setTrackerId(testTracker.getId());
        GroupDto trackerGroup = new GroupDto(0, 3, testTracker.getId().intValue());
        testStore(component, 9, trackerGroup, null);

        assertDescriptionContent(component, new String[] {testTracker.getName()});
    }


    public void testForumPostsByForumFilterComponent_store() {
        ForumPostsByForumFilterComponent component = new ForumPostsByForumFilterComponent();
        setupComponent(component);

        component.setForumId(testForum.getId());
        // As with trackers, the forum id becomes the domain object id, with no qualifier.
        GroupDto group = new GroupDto(0, 4, testForum.getId().intValue());
        testStore(component, 11, group, null);

        assertDescriptionContent(component, new String[] {testForum.getName()});
    }


}
