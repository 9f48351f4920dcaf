/*
 * Unit tests for FieldAccessModel permission bookkeeping and cloning, using two roles created
 * fresh before each test. testFieldAccessModel walks through a sequence of grants and revokes. It
 * checks that granting EDIT also grants READ, that revoking READ leaves EDIT in place, and that
 * the model reports empty again once everything is revoked. testCloning checks that a clone is a
 * distinct object with the same event dispatcher and equal permissions, and that changing the
 * clone leaves the original unchanged.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.model;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.FieldAccessModel.Permission;
import com.oblavel.codebeamer.wicket.utils.events.EventDispatcher;

import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class FieldAccessModelTests extends TestCase {
    private RoleDto roleA;
    private RoleDto roleB;
    private FieldAccessModel model;
    private List<RoleDto> roles;

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        roleA = createRole("A");
        roleB = createRole("B");
        roles = Arrays.asList(roleA, roleB);

        model = new FieldAccessModel();
    }

    /**
     * Static counter, so each created role gets a new id for the whole test run and roleA and
     * roleB never share an id.
     */
    private static int idgen = 0;

    private RoleDto createRole(String roleName) {
        RoleDto role = new RoleDto();
        role.setId(idgen++);
        role.setName(roleName);
        return role;
    }

    public void testFieldAccessModel() {
        assertTrue(model.isEmpty());
        assertPermissions(roleA, false, false);
        assertPermissions(roleB, false, false);

        model.setPermission(roleA, Permission.READ, true);
        assertFalse(model.isEmpty());
        assertPermissions(roleA, true, false);
        assertPermissions(roleB, false, false);

        model.setPermission(roleA, Permission.EDIT, true);
        assertFalse(model.isEmpty());
        assertPermissions(roleA, true, true);
        assertPermissions(roleB, false, false);

        // Granting only EDIT to roleB also grants READ, because setPermissionSilent calls
        // setPermission(role, READ, true) whenever EDIT is allowed.
        model.setPermission(roleB, Permission.EDIT, true);
        assertFalse(model.isEmpty());
        assertPermissions(roleA, true, true);
        assertPermissions(roleB, true, true);

        // Revoking READ does not touch EDIT, so roleB ends with read false and edit true.
        model.setPermission(roleB, Permission.READ, false);
        assertFalse(model.isEmpty());
        assertPermissions(roleA, true, true);
        assertPermissions(roleB, false, true);

        model.setPermission(roleA, Permission.READ, false);
        model.setPermission(roleA, Permission.EDIT, false);
        model.setPermission(roleB, Permission.READ, false);
        model.setPermission(roleB, Permission.EDIT, false);
        // isEmpty looks at set contents, so it is true here although both roles still have empty
        // sets in the map.
        assertTrue(model.isEmpty());
        assertPermissions(roleA, false, false);
        assertPermissions(roleB, false, false);
    }

    private void assertPermissions(RoleDto role, boolean hasReadPermission, boolean hasEditPermission) {
        assertEquals(hasReadPermission, model.hasPermission(role, Permission.READ));
        assertEquals(hasEditPermission, model.hasPermission(role, Permission.EDIT));
    }

    public void testCloning() {
        // Random values mean any mix of granted and missing permissions can occur; the equality
        // check below must hold for every mix.
        model.setPermission(roleA, Permission.READ, Math.random() > 0.5);
        model.setPermission(roleB, Permission.EDIT, Math.random() > 0.5);
        model.setEventDispatcher(new EventDispatcher<TrackerCustomizationModel.PermissionsChangeEvent>());

        FieldAccessModel clone = model.clone();
        assertTrue(model != clone);
        assertSame("Clone uses the same event dispatcher", model.getEventDispatcher(), clone.getEventDispatcher());
        assertTrue("Must contain same set of permissions", model.equalPermissions(roles, clone));

        // Only the clone is flipped; the original keeps its own sets, so equalPermissions must now
        // report a difference on roleA's READ.
        clone.setPermission(roleA, Permission.READ, !clone.hasPermission(roleA, Permission.READ));
        assertFalse(model.equalPermissions(roles, clone));
    }

}
