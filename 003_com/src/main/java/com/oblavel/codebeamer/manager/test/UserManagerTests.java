/*
 * Integration tests for the user manager against the populated test database. They cover create,
 * update and delete round trips, case-sensitive name lookup, finder methods with their caching
 * behaviour, and the Apache authentication file that is rewritten as users change. The two writers
 * are injected through the setters. onSetUp points the SSH key writer at the repository directory
 * and installs it in userManager. Every manager call uses a populated user as the acting user and
 * the shared mock actionData.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.support.ApacheAuthenticationWriter;
import com.oblavel.codebeamer.manager.support.SshAuthorizedKeyWriter;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.servlet.CBPaths;
import com.oblavel.codebeamer.test.MockObjectFactory;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserManagerTests extends AbstractManagerTests {
    private ApacheAuthenticationWriter apacheAuthenticationWriter;
    private SshAuthorizedKeyWriter sshAuthorizedKeyWriter;

    /**
     * One mock action context, shared by every manager call in a test instance.
     */
    protected ActionData actionData = MockObjectFactory.createActionData();

    @Override
    protected void onSetUp() throws Exception {
        super.onSetUp();
        // Sets the writer's authorized-keys path to the repository directory's absolute path
        // before installing the writer in userManager. This needs the setter below to have run
        // first.
        sshAuthorizedKeyWriter.setAuthorizedKeysPath(CBPaths.getInstance().getRepositoryDir().getAbsolutePath());
        userManager.setSshAuthorizedKeyWriter(sshAuthorizedKeyWriter);
    }

    public void testCrud() throws ChangeVetoedException {
        UserDto signedInUser = findPopulatedUser();

        // create user
        UserDto user = TestObjectFactory.createUser();

        userManager.create(signedInUser, user, null, actionData);
        // create stores a positive id on the very object passed in.
        assertTrue(user.getId().intValue() > 0);

        // The DAO returns a different instance from the one created, with the same name and the
        // stored geo location fields.
        UserDto user2 = userDao.findById(user.getId());
        assertNotSame(user, user2);
        assertEquals(user.getName(), user2.getName());
        assertEquals("Germany", user2.getGeoLocation().getCountry());
        assertEquals("Sindelfingen", user2.getGeoLocation().getCity());
        assertEquals("http://maps.google.com?q=" + "48.700001,9.016700", user2.getGeoLocation().getMapUrl());

        // Two DAO lookups return the same cached instance, while the manager's findById returns a
        // different object.
        UserDto user3 = userDao.findById(user.getId());
        assertSame(user2, user3);

        user3 = userManager.findById(signedInUser, user.getId());
        assertNotSame(user2, user3);

        // update user
        user.setFirstName("Rick");
        user.setCompany("Example Corp");
        user.setTitle("Developer");
        user.setPassword("abcdef");
        user.setLastLogin(new Date());
        user.setActivated(true);
        user.setRegistryDate(new Date());
        user.setTimeZonePattern("EST");
        user.setDateFormatPattern("MM dd yy");
        user.setDateTimeFormatPattern("MM dd yy HH:mm");

        userManager.update(signedInUser, user, null, actionData);

        user3 = userManager.findById(signedInUser, user.getId());
        // The result is cloned so that setRegistryDate changes only the copy. The copied date
        // keeps that field from failing the bean comparison, which skips the class, both password
        // properties and unused1.
        user3 = (UserDto) user3.clone();
        user3.setRegistryDate(user.getRegistryDate());
        assertBeanEquals(user, user3, "class", "passwd", "password", "unused1");

        // Updates again with an unchanged title, then checks that a fresh lookup equals the user
        // and keeps the title.
        user.setTitle("Developer");
        userManager.update(signedInUser, user, null, actionData);

        UserDto user4 = userManager.findById(signedInUser, user.getId());
        assertEquals(user, user4);
        assertEquals(user.getTitle(), user4.getTitle());

        // delete user
        userManager.delete(signedInUser, user.getId(), actionData);
        // After delete, the manager's findById returns null for the old id.
        assertNull(userManager.findById(signedInUser, user.getId()));
    }

    public void testCaseSensitivity() throws ChangeVetoedException {
        String userName = "Shelley";
        UserDto signedInUser = findPopulatedUser();

        // Any existing user with this name is deleted first, so create does not meet a user of the
        // same name on a rerun.
        UserDto user = userDao.findByName(userName);
        if (user!=null) {
            userManager.delete(signedInUser, user.getId(), actionData);
        }

        // create user
        user = TestObjectFactory.createUser();
        user.setName(userName);

        userManager.create(signedInUser, user, null, actionData);
        assertTrue(user.getId().intValue() > 0);

        // The lookup by name must find the user with the same id.
        UserDto user2 = userDao.findByName(user.getName());
        assertEquals(user.getId(), user2.getId());
        assertEquals(user.getName(), user2.getName());

        // delete user
        userManager.delete(signedInUser, user.getId(), actionData);
        assertNull(userManager.findById(signedInUser, user.getId()));
    }

    public void testFinders() {
        UserDto signedInUser = findPopulatedUser();
        ProjectDto project = findPopulatedProject();

        List<UserDto> users = userManager.findAll(signedInUser);
        // The counts below depend on the populated data: at least four users, two project admins,
        // one or two sysadmins, and four project members.
        assertTrue(users.size() >= 4);

        UserDto user = userManager.findById(signedInUser, signedInUser.getId());
        assertEquals(signedInUser.getId(), user.getId());

        UserDto cached = userDao.findById(signedInUser.getId());
        UserDto cached2 = userManager.findById(signedInUser, signedInUser.getId());
        // For the populated user, which the findByRole check below shows is the first sysadmin,
        // the manager hands back the DAO's cached instance. With the customer as acting user it
        // returns an equal but distinct object.
        assertSame("Expected to receive same cached user", cached, cached2);

        UserDto cloned = userManager.findById(findPopulatedCustomer(), signedInUser.getId());
        assertNotSame("Expected user clone, but received cached user", cached, cloned);
        assertEquals("Clone has not cached user id", cached, cloned);

        users = userManager.findById(user, PersistenceUtils.createSingleItemList(signedInUser.getId()));
        assertEquals(1, users.size());
        assertEquals(signedInUser.getId(), users.get(0).getId());

        users = userManager.findByRole("sysadmin");
        assertFalse(users.isEmpty());
        assertEquals(signedInUser.getId(), users.get(0).getId());

        users = userManager.findByProjectAndRole(signedInUser, project.getId(), "Project Admin");
        assertEquals(2, users.size());

        users = userManager.findSysAdmins();
        assertTrue("found sysadmins: " + users.size(), users.size() == 1 || users.size() == 2);

        users = userManager.findProjectAdminsByProjectId(project.getId());
        assertEquals(2, users.size());

        users = userManager.findByProject(signedInUser, project.getId(), false);
        assertEquals(4, users.size());
        // Every project member except the one named in the comment must have a non-blank e-mail.
        for (UserDto usr : users) {
            // the "bond" user is left out of the e-mail check
            if (!"bond".equals(usr.getName()))
            {
                assertFalse(StringUtils.isBlank(usr.getEmail()));
            }
        }
        String aliasName = userManager.getAliasName(signedInUser);
        assertFalse(StringUtils.isBlank(aliasName));
    }

    public void testApacheAuthentication() throws Exception {
        // The file is deleted first, so its existence afterwards shows that create wrote it.
        apacheAuthenticationWriter.getFile().delete();
        assertFalse(apacheAuthenticationWriter.getFile().exists());

        UserDto user = TestObjectFactory.createUser();
        UserDto signedInUser = findPopulatedUser();

        userManager.create(signedInUser, user, null, actionData);
        assertTrue(apacheAuthenticationWriter.getFile().exists());
        // The written file knows both the acting user and the new user.
        assertTrue(apacheAuthenticationWriter.isUserNameKnown(signedInUser.getName()));
        assertTrue(apacheAuthenticationWriter.isUserNameKnown(user.getName()));

        // disabled user must be removed
        user.setActivated(false);
        // The file is deleted again before the update, so the file checked afterwards is the one
        // written during the update. That file keeps the acting user and drops the deactivated
        // one.
        apacheAuthenticationWriter.getFile().delete();
        assertFalse(apacheAuthenticationWriter.getFile().exists());

        userManager.update(signedInUser, user, null, actionData);
        assertTrue(apacheAuthenticationWriter.isUserNameKnown(signedInUser.getName()));
        assertFalse(apacheAuthenticationWriter.isUserNameKnown(user.getName()));
    }

    /**
     * Injection setter; the writer's file is deleted and checked by testApacheAuthentication.
     */
    public void setApacheAuthenticationWriter(ApacheAuthenticationWriter apacheAuthenticationWriter) {
        this.apacheAuthenticationWriter = apacheAuthenticationWriter;
    }

    /**
     * Injection setter; onSetUp dereferences this writer, so it must be set before setup runs.
     */
    public void setSshAuthorizedKeyWriter(SshAuthorizedKeyWriter sshAuthorizedKeyWriter) {
        this.sshAuthorizedKeyWriter = sshAuthorizedKeyWriter;
    }
}
