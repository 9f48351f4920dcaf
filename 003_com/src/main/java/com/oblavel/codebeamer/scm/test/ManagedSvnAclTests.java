/*
 * Exercises ManagedSvnAcl, which reads a Subversion authz-style file of a [groups] section plus
 * [repo:/path] permission sections, along with its helper types SvnAclPermission, SvnAclName,
 * SvnAclDirectory and SvnAclRepository. Most tests write sample text to a temp file, load it with
 * the ManagedSvnAcl constructor, then check group permissions, directory renames, repair against
 * project-to-role maps and dirty tracking. getAuthFile builds the shared sample and persists three
 * users through the user DAO, createTempFile supplies the file, and write puts raw text on a
 * stream. Roles passed to addRepository and repair are maps holding a "members" list and a
 * "permissions" value, and the assertions expect the resulting groups to be named "role" plus the
 * role id.
 */
package com.oblavel.codebeamer.scm.test;

import com.oblavel.codebeamer.persistence.dao.impl.RoleDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.UserDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.scm.ManagedSvnAcl;
import com.oblavel.codebeamer.scm.provider.support.SvnAclDirectory;
import com.oblavel.codebeamer.scm.provider.support.SvnAclGroup;
import com.oblavel.codebeamer.scm.provider.support.SvnAclName;
import com.oblavel.codebeamer.scm.provider.support.SvnAclPermission;
import com.oblavel.codebeamer.scm.provider.support.SvnAclRepository;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;

/**
 * Tests the ManagedSvnAcl implementation.
 */
public class ManagedSvnAclTests extends AbstractCodeBeamerTests {
	
	/**
	 * Used only by testLargeAuthFile, to log the generated file size and the parse time.
	 */
	private static final Logger log = Logger.getLogger(ManagedSvnAclTests.class);
	/**
	 * Platform line ending used by the large-file generator, while getAuthFile uses "\r\n" and
	 * testAclConsistency rewrites with "\n", so the parser is fed several ending styles.
	 */
	final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * Tests a simple ACL file.
	 * 
	 * @throws IOException
	 */
	public void testSimple() throws IOException {
		// Writes the getAuthFile sample to disk so the constructor parses it as a real file.
		File tmpFile = createTempFile();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
		out.write(getAuthFile().getBytes());
		out.close();
		
		ManagedSvnAcl acl = new ManagedSvnAcl(tmpFile);
		SvnAclGroup cbGroup = acl.getGroup("CB");
		assertNotNull(cbGroup);
		// The sample lists three users under CB and two (user1 and user3) under CBdev.
		assertEquals(3, cbGroup.getMembers().size());
		SvnAclGroup cbDevGroup = acl.getGroup("CBdev");
		assertNotNull(cbDevGroup);
		assertEquals(2, cbDevGroup.getMembers().size());
		
		// test permissions
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  "CB", "/"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  "CBdev", "/"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  "CB", "/trunk"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  "CBdev", "/trunk"));
		// [cb:/trunk/cb] gives CB only "r", and /trunk/cb/zk has no section of its own, so the
		// lookup is expected to fall back to the nearest ancestor, /trunk/cb, and give READ.
		assertEquals(SvnAclPermission.READ, acl.findGroupPermission("cb",  "CB", "/trunk/cb"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  "CBdev", "/trunk/cb"));
		assertEquals(SvnAclPermission.READ, acl.findGroupPermission("cb",  "CB", "/trunk/cb/zk"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  "CBdev", "/trunk/cb/zk"));
		// In [wiki:/] the line "@CB = " has an empty right side, which is expected to parse as
		// NONE.
		assertEquals(SvnAclPermission.NONE, acl.findGroupPermission("wiki",  "CB", "/trunk/cb/zk"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("wiki",  "CBdev", "/trunk/cb/zk"));
		
		// After the rename /trunk/cb has no section left and inherits rw from [cb:/], while the
		// old /trunk/cb entry is expected under /trunk_new/cb with CB still at READ.
		acl.renameDirectory("cb",  "/trunk", "/trunk_new");
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  "CB", "/trunk/cb"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  "CBdev", "/trunk/cb"));
		assertEquals(SvnAclPermission.READ, acl.findGroupPermission("cb",  "CB", "/trunk_new/cb"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  "CBdev", "/trunk_new/cb"));
		
		// Renaming the deeper section makes /trunk_new/cb inherit rw from [cb:/trunk_new], and the
		// READ entry moves to /trunk_new/cb_new.
		acl.renameDirectory("cb",  "/trunk_new/cb", "/trunk_new/cb_new");
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  "CB", "/trunk_new/cb"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  "CBdev", "/trunk_new/cb"));
		assertEquals(SvnAclPermission.READ, acl.findGroupPermission("cb",  "CB", "/trunk_new/cb_new"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  "CBdev", "/trunk_new/cb_new"));
		
		
		// The random suffix keeps the new repository name apart from the sample's cb and wiki
		// sections.
		ProjectDto project = TestObjectFactory.createProject();
		String repoName = "cbaclsimpl" + TestObjectFactory.getRandomString();
		// Each role key maps to a settings map whose "members" list and "permissions" value become
		// the group and its access.
		Map authorizedRoles = new HashMap();
		List members = cbGroup.getMembers();
		List devMembers = cbDevGroup.getMembers();
		Map roleMap;
		
		RoleDto role = TestObjectFactory.createRole();
		// Roles are persisted so they receive ids, which form the group names checked below.
		RoleDaoImpl.getInstance().create(role);
		RoleDto role1 = TestObjectFactory.createRole();
		RoleDaoImpl.getInstance().create(role1);
		
		roleMap = new HashMap();
		roleMap.put("members", members);
		roleMap.put("permissions", SvnAclPermission.WRITE);
		authorizedRoles.put(role, roleMap);
		
		roleMap = new HashMap();
		roleMap.put("members", devMembers);
		roleMap.put("permissions", SvnAclPermission.READ);
		authorizedRoles.put(role1, roleMap);
		
		acl.addRepository(project, repoName, authorizedRoles, null, null);
		// The user count equals CB's three members because CBdev's two members are a subset of CB,
		// and the two role groups carry WRITE and READ at "/".
		assertTrue(acl.repositoryExists(repoName));
		// names of all users
		assertEquals(members.size(), acl.getUserNames(repoName).size());
		
		// role has the members of the "CB" group
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission(repoName, "role" + role.getId(), "/"));
		// role1 has the members of the "CBdev" group
		assertEquals(SvnAclPermission.READ, acl.findGroupPermission(repoName, "role" + role1.getId(), "/"));
		
		// Explicit cleanup; createTempFile also registers deleteOnExit as a fallback.
		tmpFile.delete();
	}
	
	/**
	 * Tests the repair feature of {@link ManagedSvnAcl#repair(java.util.Map)}
	 * 
	 * @throws IOException
	 */
	public void testAclConsistency() throws IOException {
		File tmpFile = createTempFile();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
		out.write(getAuthFile().getBytes());
		out.close();
		
		ManagedSvnAcl acl = new ManagedSvnAcl(tmpFile);
		
		// The sample holds two repositories (cb and wiki) and two groups (CB and CBdev).
		assertEquals(2, acl.getRepositoryNames().size());
		assertEquals(2, acl.getGroupNames().size());
		
		ProjectDto project = TestObjectFactory.createProject();
		// Mount point "cb" matches the existing [cb:...] sections, so repair can keep that
		// repository.
		project.setId(new Integer(1));
		project.setName("cb");
		project.setMountPoint("cb");
		
		Map roles = new HashMap();
		
		Map roleMap;
		
		// repair ACL consistency
		RoleDto role = TestObjectFactory.createRole();
		RoleDaoImpl.getInstance().create(role);
		roleMap = new HashMap();
		SvnAclGroup cbGroup = acl.getGroup("CB");
		roleMap.put("members", cbGroup.getMembers());
		roleMap.put("permissions", SvnAclPermission.WRITE);
		Map authorizedRoles = new HashMap();
		authorizedRoles.put(role, roleMap);
		roles.put(project, authorizedRoles);
		
		// The assertions expect repair to keep only repositories for the mapped projects, dropping
		// wiki, and to leave a single group for the single role.
		acl.repair(roles);
		assertEquals(1, acl.getRepositoryNames().size());
		assertEquals(1, acl.getGroupNames().size());
		
		ProjectDto project2 = TestObjectFactory.createProject();
		String repoName = "cbaclcons" + TestObjectFactory.getRandomString();
		project2.setId(new Integer(2));
		project2.setName("cb2");
		project2.setMountPoint(repoName);
		
		role = TestObjectFactory.createRole();
		RoleDaoImpl.getInstance().create(role);
		roleMap = new HashMap();
		// A role with no members still counts as a group after repair.
		roleMap.put("members", Collections.EMPTY_LIST);
		roleMap.put("permissions", SvnAclPermission.WRITE);
		authorizedRoles = new HashMap();
		authorizedRoles.put(role, roleMap);
		roles.put(project2, authorizedRoles);
		
		// The new repository is absent until repair creates it, which raises both counts to two.
		assertFalse(acl.repositoryExists(repoName));
		acl.repair(roles);
		assertEquals(2, acl.getRepositoryNames().size());
		assertEquals(2, acl.getGroupNames().size());
		
		// Removing project2 from the map and repairing again is expected to drop its repository
		// and group.
		roles.remove(project2);
		acl.repair(roles);
		assertEquals(1, acl.getRepositoryNames().size());
		assertEquals(1, acl.getGroupNames().size());
		
		// remove some groups from [groups] to check if they are resurrected again
		BufferedReader in = new BufferedReader(new FileReader(tmpFile));
		// True while the loop is inside the [groups] section, whose member lines are discarded.
		boolean flag = false;
		StringBuffer updatedAclSvn = new StringBuffer();
		while (in.ready()) {
			String line = StringUtils.chomp(in.readLine());
			if ("[groups]".equals(line)) {
				flag = true;
				updatedAclSvn.append(line + "\n");
				continue;
			}
			
			// Every line after [groups] is skipped until a line starting with "[", blank lines
			// included; for "[groups]", "CB = a,b", "", "[cb:/]" only "[groups]" and "[cb:/]" are
			// kept.
			if (flag && !line.startsWith("[")) // the group list starts below [groups] and ends at the next [ line
				continue;
			else
				flag = false;
			
			updatedAclSvn.append(line + "\n");
		}
		in.close();
		
		// Overwrites the temp file with the stripped text, so the next load sees an empty group
		// list.
		out = new BufferedOutputStream(new FileOutputStream(tmpFile));
		out.write(updatedAclSvn.toString().getBytes());
		out.close();
		
		// The reload is expected to show two repositories and no groups, and a further repair
		// restores one of each.
		acl = new ManagedSvnAcl(tmpFile);
		assertEquals(2, acl.getRepositoryNames().size());
		assertEquals(0, acl.getGroupNames().size());
		
		acl.repair(roles);
		assertEquals(1, acl.getRepositoryNames().size());
		assertEquals(1, acl.getGroupNames().size());
		
		tmpFile.delete();
	}
	
	/**
	 * Builds two role groups mirroring CB and CBdev for project cb, repairs, then narrows one role
	 * to read on /trunk/cb and repeats the inheritance and rename checks from testSimple using the
	 * role group names.
	 */
	public void testOptimization() throws IOException {
		File tmpFile = createTempFile();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
		out.write(getAuthFile().getBytes());
		out.close();
		
		ManagedSvnAcl acl = new ManagedSvnAcl(tmpFile);
		
		Map roles = new HashMap();
		
		Map roleMap;
		ProjectDto project = TestObjectFactory.createProject();
		project.setId(new Integer(1));
		project.setName("cb");
		project.setMountPoint("cb");
		RoleDto role = TestObjectFactory.createRole();
		RoleDaoImpl.getInstance().create(role);
		roleMap = new HashMap();
		SvnAclGroup cbGroup = acl.getGroup("CB");
		roleMap.put("members", cbGroup.getMembers());
		roleMap.put("permissions", SvnAclPermission.WRITE);
		Map authorizedRoles = new HashMap();
		authorizedRoles.put(role, roleMap);
		// Captured before the variable is reused for the second role, since the group name derives
		// from this role's id.
		String newCbRoleName = "role" + role.getId();
		
		role = TestObjectFactory.createRole();
		RoleDaoImpl.getInstance().create(role);
		roleMap = new HashMap();
		SvnAclGroup cbDevGroup = acl.getGroup("CBdev");
		roleMap.put("members", cbDevGroup.getMembers());
		roleMap.put("permissions", SvnAclPermission.WRITE);
		authorizedRoles.put(role, roleMap);
		String newCbDevRoleName = "role" + role.getId();
		
		roles.put(project, authorizedRoles);
		
		// Only cb is mapped, so wiki is expected to go, while both role groups remain.
		acl.repair(roles);
		
		assertEquals(1, acl.getRepositoryNames().size());
		assertEquals(2, acl.getGroupNames().size());
		
		// Here the map reuses the variable as group name to permission string, the form
		// setGroupPermission takes.
		roleMap = new HashMap();
		roleMap.put(newCbRoleName, "r");
		acl.setGroupPermission("cb", "/trunk/cb", roleMap, false);
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  newCbRoleName, "/"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  newCbDevRoleName, "/"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  newCbRoleName, "/trunk"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  newCbDevRoleName, "/trunk"));
		assertEquals(SvnAclPermission.READ, acl.findGroupPermission("cb",  newCbRoleName, "/trunk/cb"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  newCbDevRoleName, "/trunk/cb"));
		assertEquals(SvnAclPermission.READ, acl.findGroupPermission("cb",  newCbRoleName, "/trunk/cb/zk"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  newCbDevRoleName, "/trunk/cb/zk"));
		
		acl.renameDirectory("cb",  "/trunk", "/trunk_new");
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  newCbRoleName, "/trunk/cb"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  newCbDevRoleName, "/trunk/cb"));
		assertEquals(SvnAclPermission.READ, acl.findGroupPermission("cb",  newCbRoleName, "/trunk_new/cb"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  newCbDevRoleName, "/trunk_new/cb"));
		
		acl.renameDirectory("cb",  "/trunk_new/cb", "/trunk_new/cb_new");
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  newCbRoleName, "/trunk_new/cb"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  newCbDevRoleName, "/trunk_new/cb"));
		assertEquals(SvnAclPermission.READ, acl.findGroupPermission("cb",  newCbRoleName, "/trunk_new/cb_new"));
		assertEquals(SvnAclPermission.WRITE, acl.findGroupPermission("cb",  newCbDevRoleName, "/trunk_new/cb_new"));
		
		tmpFile.delete();
	}
	
	/**
	 * Tests dirty, clean and clone behaviour.
	 * 
	 * @throws Exception
	 */
	public void testDirtyRepositories() throws Exception {
		File tmpFile = createTempFile();
		// The temp file is empty, so the ACL starts with no repositories or groups.
		ManagedSvnAcl acl = new ManagedSvnAcl(tmpFile);
		
		ProjectDto project = TestObjectFactory.createProject();
		project.setId(new Integer(1));
		project.setName("cb");
		project.setMountPoint("cb");
		
		UserDto bond = new UserDto();
		bond.setId(1);
		bond.setName("bond");
		bond.setActivated(true);
		RoleDto systemAdmin = TestObjectFactory.createRole();
		// Ids are set directly, not through the role DAO, so the group names are fixed: role1 and
		// role5.
		systemAdmin.setId(1); // role 1 is system admins
		systemAdmin.setName("System Admin");
		
		RoleDto projectAdmin = TestObjectFactory.createRole();
		projectAdmin.setId(5);
		projectAdmin.setName("Project Admin");
		
		// Adds a group for the system admin role whose only member is bond.
		acl.addGroup(null, null, systemAdmin, Collections.<UserDto>singletonList(bond), null);
		Map<String, Object> projectAdminSettings = new HashMap<String, Object>(4);
		// The member "@role1" refers to the system admin group by name rather than listing users.
		projectAdminSettings.put("members", Arrays.asList("@role1"));
		projectAdminSettings.put("permissions", SvnAclPermission.WRITE);
		acl.addRepository(project, "cb", Collections.singletonMap(projectAdmin, projectAdminSettings), null, null);
		
		// A newly added repository is dirty; writeTo of the whole file keeps the flag, while write
		// of that one repository is expected to clear it.
		assertTrue(acl.isDirty("cb"));
		acl.writeTo(tmpFile);
		assertTrue(acl.isDirty("cb"));
		acl.write(acl.getRepository("cb"), new FileWriter(tmpFile));
		assertFalse(acl.isDirty("cb"));
		
		UserDto klaus = new UserDto();
		klaus.setId(2);
		klaus.setName("klaus");
		klaus.setActivated(true);
		
		ProjectDto otherProject = TestObjectFactory.createProject();
		otherProject.setId(new Integer(3));
		otherProject.setName("other");
		otherProject.setMountPoint("other");
		
		RoleDto otherAdmin = TestObjectFactory.createRole();
		otherAdmin.setId(11);
		otherAdmin.setName("Other Admin");
		
		Map<String, Object> otherAdminSettings = new HashMap<String, Object>(4);
		otherAdminSettings.put("members", Arrays.asList(klaus));
		otherAdminSettings.put("permissions", SvnAclPermission.WRITE);
		
		acl.addRepository(otherProject, "other", Collections.singletonMap(otherAdmin, otherAdminSettings), null, null);
		
		// Adding the second repository leaves cb clean and marks only "other" dirty.
		assertFalse(acl.isDirty("cb"));
		assertTrue(acl.isDirty("other"));
		acl.write(acl.getRepository("other"), new FileWriter(tmpFile));
		assertFalse(acl.isDirty("other"));
		
		// Changing role1's members is expected to dirty cb, which references @role1, but not
		// other, whose member is klaus directly.
		acl.updateGroupMembers(null, null, systemAdmin, Arrays.asList(bond, klaus));
		
		assertTrue(acl.isDirty("cb"));
		assertFalse(acl.isDirty("other"));
		
		// clone(false) is expected to contain only the one dirty repository, and afterwards the
		// original no longer reports cb as dirty.
		ManagedSvnAcl dirty = acl.clone(false);
		assertEquals(1, dirty.getRepositories().size());
		assertNotNull(dirty.getRepository("cb", true));
		assertFalse(acl.isDirty("cb"));
	}
	
	/**
	 * Tests loading a large file to test parsing performance
	 * @throws IOException 
	 * 
	 */
	public void testLargeAuthFile() throws IOException {
		// Sizes the generated file: 300 groups of 100 users, and 100 repositories with 5 nested
		// sections each.
		final int NUMBER_OF_USERS = 100;
		final int NUMBER_OF_REPOS = 100;
		final int NUMBER_OF_GROUPS = 300;
		final int NUMBER_OF_DIRS = 5;
		
		List users = new ArrayList();
		for (int i = 0; i < NUMBER_OF_USERS; i++) {
			String name = "user" + i;
			users.add(name);
		}
		
		List groups = new ArrayList();
		for (int i = 0; i < NUMBER_OF_GROUPS; i++) {
			String name = "group" + i;
			groups.add(name);
		}
		
		List repos = new ArrayList();
		for (int i = 0; i < NUMBER_OF_REPOS; i++) {
			String name = "repo" + i;
			repos.add(name);
		}
		
		List dirs = new ArrayList();
		for (int i = 0; i < NUMBER_OF_DIRS; i++) {
			String name = "dir" + i;
			dirs.add(name);
		}
		
		File tmpFile = createTempFile();
		OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
		
		// Each group line lists all users, for example "group0 = user0,user1,...,user99".
		write(out, "[groups]" + LINE_SEPARATOR);
		for (Iterator i = groups.iterator(); i.hasNext();) {
			String group = (String)i.next();
			write(out, group+" = ");
			
			for (Iterator j = users.iterator(); j.hasNext();) {
				String user = (String)j.next();
				write(out, user);
				if (j.hasNext()) {
					write(out, ",");
				}
			}
			write(out, LINE_SEPARATOR);
		}
		write(out, LINE_SEPARATOR);
		
		// dir permission table
		for (Iterator i = repos.iterator(); i.hasNext();) {
			String repo = (String)i.next();
			String fullPath = "";
			for (Iterator j = dirs.iterator(); j.hasNext();) {
				String dir = (String)j.next();
				// The path grows with each step, so dir index 2 yields "/dir0/dir1/dir2"; 100
				// repositories times 5 gives 500 sections, each with 300 "@group = rw" lines.
				fullPath += "/" + dir;
				write(out, "[" + repo + ":"+ fullPath + "]"+LINE_SEPARATOR);
				
				for (Iterator k = groups.iterator(); k.hasNext();) {
					String group = (String)k.next();
					write(out, "@" + group + " = rw" + LINE_SEPARATOR);
				}
				write(out, LINE_SEPARATOR);
			}
		}
		
		out.close();
		
		log.info("File size: " + tmpFile.length() + " bytes");
		// Times only the constructor, which holds the parse.
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		ManagedSvnAcl acl = new ManagedSvnAcl(tmpFile);
		stopWatch.stop();
		log.info("Parsing took: " + stopWatch + " sec.");
		assertNotNull(acl);
		assertEquals(repos.size(), acl.getRepositoryNames().size());
		
		// Every group lists the same 100 users, so each repository is expected to report exactly
		// 100 distinct user names.
		for (Iterator i = repos.iterator(); i.hasNext();) {
			String repo = (String)i.next();
			assertEquals(users.size(), acl.getUserNames(repo).size());
		}
		
		tmpFile.delete();
	}
	
	/**
	 * Test for {@link SvnAclPermission}.
	 */
	public void testSvnAclPermissions() {
		// getInstance normalizes input: "w" and "wr" are both expected to print as "rw".
		SvnAclPermission r = SvnAclPermission.getInstance("r");
		assertNotNull(r);
		assertEquals("r", r.toString());
		
		SvnAclPermission w = SvnAclPermission.getInstance("w");
		assertNotNull(w);
		assertEquals("rw", w.toString());
		
		SvnAclPermission rw = SvnAclPermission.getInstance("rw");
		assertNotNull(rw);
		assertEquals("rw", rw.toString());
		
		rw = SvnAclPermission.getInstance("wr");
		assertNotNull(rw);
		assertEquals("rw", rw.toString());
	}
	
	/**
	 * Test for {@link SvnAclName}
	 */
	public void testSvnAclName() {
		// A null name is expected to become "" and not count as a group.
		SvnAclName name = new SvnAclName((String)null);
		assertEquals("", name.getName());
		assertFalse(name.isGroup());
		
		// Input is trimmed; a lone "@" still marks a group, whose group part is empty.
		name = new SvnAclName(" @ ");
		assertEquals("@", name.getName());
		assertTrue(name.isGroup());
		assertEquals("", name.getGroup());
		
		name = new SvnAclName(" hansi ");
		assertEquals("hansi", name.getName());
		assertFalse(name.isGroup());
		
		// The leading "@" marks a group, and getGroup returns the name without it.
		name = new SvnAclName(" @users ");
		assertEquals("@users", name.getName());
		assertTrue(name.isGroup());
		assertEquals("users", name.getGroup());
	}
	
	/**
	 * Test for {@link SvnAclDirectory}
	 */
	public void testSvnAclDirectory() {
		// A path without a "repo:" prefix is expected to give an empty repository name.
		SvnAclDirectory dir = new SvnAclDirectory("/path");
		assertEquals("", dir.getRepo());
		assertEquals("/path", dir.getPath());
		
		SvnAclName grp1 = new SvnAclName("@group1");
		// Permissions can be set by SvnAclName or by raw string, and both forms count toward
		// getPermittedGroups.
		dir.setPermission(grp1, SvnAclPermission.READ);
		dir.setPermission("@group2", SvnAclPermission.WRITE);
		assertEquals(2, dir.getPermittedGroups().size());
		
		SvnAclName grp3 = new SvnAclName("@group3");
		dir.setPermission(grp3, SvnAclPermission.WRITE);
		assertEquals(3, dir.getPermittedGroups().size());
		
		// findGroupPermission takes the bare group name, while getPermission takes the
		// "@"-prefixed form or an SvnAclName.
		assertEquals(SvnAclPermission.READ, dir.findGroupPermission("group1"));
		assertEquals(SvnAclPermission.WRITE, dir.getPermission("@group2"));
		assertEquals(SvnAclPermission.WRITE, dir.getPermission(grp3));
		
		dir.removePermission(grp3);
		assertEquals(2, dir.getPermittedGroups().size());
		dir.removePermission("@group1");
		assertEquals(1, dir.getPermittedGroups().size());
	}
	
	/**
	 * Test for {@link SvnAclRepository}
	 */
	public void testSvnAclRepository() {
		SvnAclRepository repo = new SvnAclRepository("repo");
		SvnAclDirectory dir1 = new SvnAclDirectory("/");
		SvnAclDirectory dir2 = new SvnAclDirectory("/path");
		SvnAclDirectory dir3 = new SvnAclDirectory("/path/to");
		
		repo.addDirectory(dir1);
		repo.addDirectory(dir2);
		repo.addDirectory(dir3);
		
		// Directories added with no entries give an empty getPermitted result.
		assertEquals(0, repo.getPermitted().size());
		
		// READ at "/" is expected to reach every descendant, including dir4, which was never added
		// to the repository.
		repo.setGroupPermission("group1", "/", SvnAclPermission.READ, false);
		SvnAclDirectory dir4 = new SvnAclDirectory("/path/to/something");
		assertEquals(1, repo.getPermittedGroups().size());
		assertEquals(SvnAclPermission.READ, repo.findGroupPermission("group1", dir1.getPath()));
		assertEquals(SvnAclPermission.READ, repo.findGroupPermission("group1", dir2.getPath()));
		assertEquals(SvnAclPermission.READ, repo.findGroupPermission("group1", dir3.getPath()));
		assertEquals(SvnAclPermission.READ, repo.findGroupPermission("group1", dir4.getPath()));
		
		// The WRITE on dir4's path must not leak upward to its parent /path/to.
		repo.setGroupPermission("group1", dir4.getPath(), SvnAclPermission.WRITE, false);
		assertEquals(SvnAclPermission.READ, repo.findGroupPermission("group1", dir3.getPath()));
		assertEquals(SvnAclPermission.WRITE, repo.findGroupPermission("group1", dir4.getPath()));
		// Once dir4 is removed its path falls back to /path/to, which still inherits READ from
		// "/".
		repo.removeDirectory(dir4);
		assertEquals(SvnAclPermission.READ, repo.findGroupPermission("group1", dir3.getPath()));
		assertEquals(SvnAclPermission.READ, repo.findGroupPermission("group1", dir4.getPath()));
		
		// The new name lies under the old path; the assertions expect dir3's path to report WRITE
		// and dir4's to report READ after the rename.
		repo.setGroupPermission("group1", dir3.getPath(), SvnAclPermission.WRITE, false);
		repo.renameDirectory(dir2.getPath(), dir2.getPath() + "/path_new");
		assertEquals(SvnAclPermission.WRITE, repo.findGroupPermission("group1", dir3.getPath()));
		assertEquals(SvnAclPermission.READ, repo.findGroupPermission("group1", dir4.getPath()));
	}
	
	/**
	 * Writes the string to the stream.
	 * 
	 * @param out
	 * @param text
	 * 
	 * @throws IOException
	 */
	private void write(OutputStream out, String text) throws IOException {
		// getBytes uses the platform default charset.
		out.write(text.getBytes());
	}
	
	/**
	 * Returns a sample ACL file content
	 * @return
	 */
	private String getAuthFile() {
		// Every call persists three new users through the DAO, so each test using the sample gets
		// fresh user names from the factory.
		UserDto user1 = TestObjectFactory.createUser();
		UserDto user2 = TestObjectFactory.createUser();
		UserDto user3 = TestObjectFactory.createUser();
		UserDaoImpl.getInstance().create(user1);
		UserDaoImpl.getInstance().create(user2);
		UserDaoImpl.getInstance().create(user3);
		
		StringBuilder acl = new StringBuilder();
		// Builds two groups, cb sections for /, /trunk and /trunk/cb where only CB drops to "r" on
		// /trunk/cb, and a wiki root where CB has an empty permission and CBdev has rw.
		acl.append("[groups]\r\n").append("CB = ").append(user1.getName()).append(",").append(user2.getName()).append(",").append(user3.getName()).append("\r\n")
		.append("CBdev = ").append(user1.getName()).append(",").append(user3.getName()).append("\r\n").append("\r\n")
		
		.append("[cb:/]\r\n").append("@CB = rw\r\n").append("@CBdev = rw\r\n").append("\r\n")
		
		.append("[cb:/trunk]\r\n").append("@CB = rw\r\n").append("@CBdev = rw\r\n").append("\r\n")
		
		.append("[cb:/trunk/cb]\r\n").append("@CB = r\r\n").append("@CBdev = rw\r\n").append("\r\n")
		
		.append("[wiki:/]\r\n").append("@CB = \r\n").append("@CBdev = rw\r\n");
		
		return acl.toString();
	}
	
	protected File createTempFile() throws IOException {
		// The "cbsvnacl" prefix with an empty suffix names the file; deleteOnExit removes it if a
		// test fails before its own delete.
		File tmpFile = File.createTempFile("cbsvnacl", "");
		tmpFile.deleteOnExit();
		return tmpFile;
	}
}
