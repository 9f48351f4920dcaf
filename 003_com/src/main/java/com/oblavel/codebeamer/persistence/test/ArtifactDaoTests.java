/*
 * Exercises the artifact persistence layer against a live database through the inherited DAOs:
 * create, update, delete and remove of artifacts, tree queries, path and scope names, indexing
 * flags, status options, notification settings for users and roles, history entries and
 * recent-change lists. Most tests give a factory-made DTO a project and owner through
 * prepareDummy, store it with artifactDao.create and add the top-level objects to the inherited
 * garbage list. One project and its creator are created lazily by createProject, kept in a static
 * field shared by all tests, and deleted again in tearDownAfterClass. Tests whose names end in
 * InClauseLimit only pass large id lists or 300-element lists to DAO methods, and they succeed
 * when no exception is thrown.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactHistoryStatsDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactNotificationConfigDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactsStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.rdbms.AbstractDatabaseProvider;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.Closure;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

/**
 * Test methods follow the public void testXxx() naming with no annotations, and they use members
 * inherited from AbstractPersistenceTests such as artifactDao, userDao, projectDao, roleDao,
 * artifactCommentDao, dataAccessSupport, garbage, assertBeanEquals and assertEqualCollections.
 */
public class ArtifactDaoTests extends AbstractPersistenceTests {
    /**
     * Type id given to every artifact a test wants as a directory. testFinders and testRenaming
     * check through isDirectory() that artifacts stored with this value read back as directories,
     * while createFile uses 1 instead.
     */
    private static final Integer directoryType = 2;

    /**
     * Checks the normalisation done by the DTO alone, without the database. A fresh DTO and null,
     * empty or blank input all read back as an empty string. The inputs "Wiki", "wki" and "W" all
     * read back as "W", and "html" reads back as "H".
     */
    public void testDescriptionFormat() {
        ArtifactDto artifact = new ArtifactDto();
        assertEquals("", artifact.getDescriptionFormat());

        artifact.setDescriptionFormat(null);
        assertEquals("", artifact.getDescriptionFormat());
        artifact.setDescriptionFormat("");
        assertEquals("", artifact.getDescriptionFormat());
        artifact.setDescriptionFormat("  ");
        assertEquals("", artifact.getDescriptionFormat());
        artifact.setDescriptionFormat("Wiki");
        assertEquals("W", artifact.getDescriptionFormat());
        artifact.setDescriptionFormat("wki");
        assertEquals("W", artifact.getDescriptionFormat());
        artifact.setDescriptionFormat("W");
        assertEquals("W", artifact.getDescriptionFormat());
        artifact.setDescriptionFormat("html");
        assertEquals("H", artifact.getDescriptionFormat());
    }

    /**
     * Runs the shared CRUD scenario with project-less artifacts, so the count checks use the
     * global count and, where needed, only lower bounds.
     */
    public void testCrudProjectIndependent() {
        testCrud(null);
    }

    /**
     * Runs the same scenario inside the cached test project, where exact count changes can be
     * asserted.
     */
    public void testCrudProjectDependent() {
        testCrud(createProject());
    }

    /**
     * Creates a directory parent and a child inside it, then checks finders, counts, update and
     * delete. With a project, the project's non-removed file count is initialCount before creation
     * and initialCount + 1 once the child exists, so the directory-typed parent is not counted by
     * findCountAllNonRemovedFiles. Without a project the same one-step rise is checked on the
     * global count taken after prepareDummy.
     */
    protected void testCrud(ProjectDto project) {
	    Integer projectId = (project != null ? project.getId() : null);
        int initialCount = artifactDao.findCountAllNonRemovedFiles(projectId);

        ArtifactDto parent = TestObjectFactory.createArtifact();
        parent.setProject(project);
        parent.setTypeId(directoryType);
        parent.setName("Parent");

        ArtifactDto child = TestObjectFactory.createArtifact();
        child.setProject(project);
        child.setParent(parent);
        child.setName("Child");

        // prepareDummy replaces the project set above with the cached project or null and makes
        // the project creator the owner. In both runs this matches the project passed in, because
        // createProject always returns the same cached object.
        prepareDummy(parent, (project != null));
        prepareDummy(child, (project != null));

        // No artifact is stored yet, so with a project this must still equal initialCount; without
        // one only a non-negative value is required.
        int artifactCountNonRemovedOriginal = artifactDao.findCountAllNonRemovedFiles(projectId);
        if (project != null) {
            assertEquals(initialCount, artifactCountNonRemovedOriginal);
        } else {
            assertTrue(artifactCountNonRemovedOriginal >= 0);
        }

        // CREATE parent
        artifactDao.create(parent);
        // Only the parent is added to garbage; the child is deleted explicitly at the end of this
        // method.
        garbage.add(parent);
        // The lookup by the artifact.id column must return exactly the new parent, which also
        // shows that create wrote the generated id back onto the DTO.
        Criteria criteria = new Criteria();
        criteria.add(Restrictions.eq("artifact.id", parent.getId()));
        List<ArtifactDto> result = artifactDao.findByCriteria(criteria);
        assertEquals(1, result.size());
        assertEquals(parent.getId(), result.get(0).getId());

        // This parent_id criteria is kept and run again after the child is stored, where it must
        // then return exactly the child instead of nothing.
        criteria = new Criteria();
        criteria.add(Restrictions.eq("artifact.parent_id", parent.getId()));
        result = artifactDao.findByCriteria(criteria);
        assertEquals(0, result.size());

        // CREATE child
        artifactDao.create(child);
        // From here the expected counts are one above the values before creation in both branches.
        // The project branch also requires the global count to be at least the project count.
        if (project != null) {
            int projectDocuments = artifactDao.findCountAllNonRemovedFiles(projectId);
            assertEquals(initialCount + 1, projectDocuments);
            assertTrue(projectDocuments > 0);

            int allDocuments = artifactDao.findCountAllNonRemovedFiles(null);
            assertTrue(allDocuments >= projectDocuments);
            assertTrue(allDocuments > 0);
        } else {
            assertEquals(artifactCountNonRemovedOriginal + 1, artifactDao.findCountAllNonRemovedFiles(null));
        }

        result = artifactDao.findByCriteria(criteria);
        assertEquals(1, result.size());
        assertEquals(child.getId(), result.get(0).getId());
        // findById returns a separately loaded DTO. Its parent and project are compared by id
        // only, and for a project-less child the loaded project must be null.
        ArtifactDto child2 = artifactDao.findById(child.getId());
        assertNotNull(parent.getId());
        assertNotNull(child.getId());
        assertEquals(child.getId(), child2.getId());
        assertEquals(child.getParent().getId(), child2.getParent().getId());
        if (project != null) {
            assertEquals(child.getProject().getId(), child2.getProject().getId());
        } else {
            assertNull(child2.getProject());
        }

        // UPDATE child
        ///////////////
        child.setDescription("This is only the second one.");
	    child.setGenericReferenceId(324);

        artifactDao.update(child);
        ArtifactDto child3 = artifactDao.findById(child.getId());
        assertEquals(child.getDescription(), child3.getDescription());
	    // The additional info comment was not touched here, so this checks that update keeps it
	    // while writing the changed fields.
	    assertEquals(child.getAdditionalInfo().getComment(), child3.getAdditionalInfo().getComment());
        // An update must not change the file count: it stays one above the starting value.
        if (project != null) {
            assertEquals(initialCount + 1, artifactDao.findCountAllNonRemovedFiles(child.getProject().getId()));
        } else {
            assertEquals(artifactCountNonRemovedOriginal + 1, artifactDao.findCountAllNonRemovedFiles(null));
        }
        // The owner set by prepareDummy is the stored project creator, so its id is positive. It
        // is then cleared, and after the update the reload must still report an owner, so a null
        // owner is not written.
        assertTrue(parent.getOwner().getId() > 0);
        parent.setOwner(null);

        // UPDATE parent
        ///////////////
        artifactDao.update(parent);
        ArtifactDto parent2 = artifactDao.findById(parent.getId());
        assertEquals(parent.getId(), parent2.getId());
        // assertNotSame confirms that findById builds a new instance instead of handing back the
        // DTO that was passed to update.
        assertNotSame(parent2, parent);
        assertNotNull(parent2.getOwner());

        // DELETE child
        artifactDao.delete(child.getId());
        assertNull(artifactDao.findById(child.getId()));

        if (project != null) {
            assertEquals(initialCount, artifactDao.findCountAllNonRemovedFiles(child.getProject().getId()));
        } else {
            assertEquals(artifactCountNonRemovedOriginal, artifactDao.findCountAllNonRemovedFiles(null));
        }
    }

    /**
     * Builds documents/images/logo.jpg in the test project and runs the SQL expression returned by
     * ArtifactDaoImpl.getOrderByColumn("path") directly through JDBC. The expression must yield
     * the upper-cased, slash-joined path of the row: DOCUMENTS for the top directory and
     * DOCUMENTS/IMAGES/LOGO.JPG for the file.
     */
    public void testArtifactPath() throws SQLException {
        // Create test directory
        ProjectDto project = createProject();
        ArtifactDto topDir = createDirectory("documents", null, project, project.getCreatedBy());
        ArtifactDto subDir = createDirectory("images", topDir, project, project.getCreatedBy());
        ArtifactDto file = createFile("logo.jpg", subDir, project, project.getCreatedBy());

        // The connection, the statement and each result set are closed in their own finally
        // blocks, inner first, so a failing assertion still releases them.
        Connection con = this.dataAccessSupport.getConnection();
        try {
            PreparedStatement stmt = con.prepareStatement("SELECT " + ArtifactDaoImpl.getOrderByColumn("path") + " FROM object artifact WHERE artifact.id = ?");
            try {
                stmt.setInt(1, topDir.getId());
                ResultSet result = stmt.executeQuery();
                try {
                    assertTrue(result.next());
                    String value = result.getString(1);
                    assertEquals(topDir.getName().toUpperCase(), value);
                } finally {
                    result.close();
                }

                // The same prepared statement is reused with a new parameter; the first result set
                // was already closed above.
                stmt.setInt(1, file.getId());
                result = stmt.executeQuery();
                try {
                    assertTrue(result.next());
                    String value = result.getString(1);
                    assertEquals("documents/images/logo.jpg".toUpperCase(), value);
                } finally {
                    result.close();
                }
            } finally {
                stmt.close();
            }
        } finally {
            con.close();
        }
    }

    /**
     * Stores one project-less artifact and probes each filter of
     * findByOwnerAndProjectAndNameAndType. The real owner id, project id (null here), name and
     * type, or a type list that contains the real type, give exactly one match. A null owner id
     * still matches, so null turns that filter off. Replacing any one of owner id, project id,
     * name or type with a value no row has, Integer.MAX_VALUE or the name "-- NEVER -- EVER",
     * gives an empty list.
     */
    public void testFindByOwnerAndProjectAndNameAndType() {
        ArtifactDto artifact = TestObjectFactory.createArtifact();
        prepareDummy(artifact, false);
        artifactDao.create(artifact);
        garbage.add(artifact);
        Integer ownerId = artifact.getOwner().getId();
        // prepareDummy was called with false, so this is null and every query below matches
        // project-less artifacts.
        Integer projectId = (artifact.getProject() == null ? null : artifact.getProject().getId());

        // The type list holds the artifact's own type plus 9. The match count stays 1 because only
        // one artifact with that name exists.
        List<Integer> typeIds = new ArrayList<Integer>(2);
        typeIds.add(artifact.getTypeId());
        typeIds.add(9);

        List<ArtifactDto> artifacts = artifactDao.findByOwnerAndProjectAndNameAndType(artifact.getOwner(),
                ownerId, projectId,
                PersistenceUtils.createSingleItemList(artifact.getName()), artifact.getTypeId());
        assertEquals(1, artifacts.size());

        artifacts = artifactDao.findByOwnerAndProjectAndNameAndType(artifact.getOwner(),
                ownerId, projectId,
                PersistenceUtils.createSingleItemList(artifact.getName()), typeIds);
        assertEquals(1, artifacts.size());

        artifacts = artifactDao.findByOwnerAndProjectAndNameAndType(artifact.getOwner(),
                null, projectId,
                PersistenceUtils.createSingleItemList(artifact.getName()), artifact.getTypeId());
        assertEquals(1, artifacts.size());

        artifacts = artifactDao.findByOwnerAndProjectAndNameAndType(artifact.getOwner(),
                Integer.valueOf(Integer.MAX_VALUE), projectId,
                PersistenceUtils.createSingleItemList(artifact.getName()), artifact.getTypeId());
        assertEquals(0, artifacts.size());

        artifacts = artifactDao.findByOwnerAndProjectAndNameAndType(artifact.getOwner(),
                ownerId, Integer.valueOf(Integer.MAX_VALUE),
                PersistenceUtils.createSingleItemList(artifact.getName()), artifact.getTypeId());
        assertEquals(0, artifacts.size());

        artifacts = artifactDao.findByOwnerAndProjectAndNameAndType(artifact.getOwner(),
                ownerId, projectId,
                PersistenceUtils.createSingleItemList("-- NEVER -- EVER"), artifact.getTypeId());
        assertEquals(0, artifacts.size());

        artifacts = artifactDao.findByOwnerAndProjectAndNameAndType(artifact.getOwner(),
                ownerId, projectId,
                PersistenceUtils.createSingleItemList(artifact.getName()), Integer.valueOf(Integer.MAX_VALUE));
        assertEquals(0, artifacts.size());
    }

    /**
     * The parent is never stored; only the cached project id from prepareDummy is used, together
     * with TestObjectFactory's large id list. The test passes when the delete runs without an
     * exception.
     */
    public void testInClauseLimit() {
        ArtifactDto parent = TestObjectFactory.createArtifact();
        parent.setTypeId(directoryType);
        parent.setName("Parent");
        prepareDummy(parent, true);

        // Delete all with an anti-IN requires that the IN clause is split up into multiple parts
        artifactDao.deleteNotificationConfigByProjectIdAndUsersNotIn(parent.getProject().getId(), TestObjectFactory.getLargeIdList());
    }

    /**
     * Only requires the delete by a large id list to complete without an exception; nothing is
     * asserted.
     */
    public void testDeleteInClauseLimit() {
        artifactDao.delete(TestObjectFactory.getLargeIdList());
    }

    /**
     * Stores one project-less and one project-bound artifact, then a directory holding one file
     * and an empty directory, all in the cached project. findByScopeAndName is called in several
     * overloads. The Boolean filter means either kind for null, files only for FALSE and
     * directories only for TRUE. In the list overload, the extra value 1 matches the file and 2
     * does not.
     */
    public void testFinders() {
        ArtifactDto artifactWoProject = TestObjectFactory.createArtifact();
        prepareDummy(artifactWoProject, false);
        artifactDao.create(artifactWoProject);
        garbage.add(artifactWoProject);

        ArtifactDto artifactWProject = TestObjectFactory.createArtifact();
        prepareDummy(artifactWProject, true);
        artifactDao.create(artifactWProject);
        garbage.add(artifactWProject);

        // Find all
        ///////////
        try {
            List<ArtifactDto> artifacts = artifactDao.findAll();
            assertTrue(artifacts.size() > 0);
        } catch (final UnsupportedOperationException ex) {
            // method may not be supported, ignore exceptions here
        }

        // Find by ID
        /////////////
        ArtifactDto artifact2 = artifactDao.findById(artifactWProject.getId());
        assertEquals(artifactWProject.getId(), artifact2.getId());

        // Find by scope and name
        /////////////////////////
        ArtifactDto artifact3 = artifactDao.findByScopeAndName(artifactWProject.getProject(), null, artifactWProject.getName(), Boolean.FALSE);
        assertEquals(artifactWProject, artifact3);

        // Find by parent, name and file/directory mode
        ///////////////////////////////////////////////
        ArtifactDto directory = TestObjectFactory.createArtifact();
        directory.setTypeId(directoryType);
        prepareDummy(directory, true);
        artifactDao.create(directory);
        garbage.add(directory);
        assertTrue(directory.getId() > 0);
        assertTrue(directory.isDirectory());

        ArtifactDto fileInDirectory = TestObjectFactory.createArtifact();
        prepareDummy(fileInDirectory, true);
        // The file is placed inside the directory and gets the directory's owner before create;
        // isFile must then hold for the factory's default type.
        fileInDirectory.setParent(directory);
        fileInDirectory.setOwner(directory.getOwner());
        artifactDao.create(fileInDirectory);
        assertTrue(fileInDirectory.getId() > 0);
        assertTrue(fileInDirectory.isFile());

        // Find without filters
        ArtifactDto artifact4 = artifactDao.findByScopeAndName(null, null, directory, fileInDirectory.getName(), null, true);
        assertEquals(fileInDirectory, artifact4);

        // Find files only
        ArtifactDto artifact5 = artifactDao.findByScopeAndName(null, null, directory, fileInDirectory.getName(), Boolean.FALSE, true);
        assertEquals(fileInDirectory, artifact5);

        // Find directories only
        ArtifactDto artifact6 = artifactDao.findByScopeAndName(null, null, directory, fileInDirectory.getName(), Boolean.TRUE, true);
        assertNull(artifact6);

        // Test overloaded method
        List<ArtifactDto> artifacts = artifactDao.findByScopeAndName(null, null, directory, fileInDirectory.getName(), Boolean.FALSE, true, PersistenceUtils.createList(1));
        assertEquals(1, artifacts.size());
        assertEquals(fileInDirectory, artifacts.get(0));

        // Test overloaded method with a non-matching filter value
        artifacts = artifactDao.findByScopeAndName(null, null, directory, fileInDirectory.getName(), Boolean.FALSE, true, PersistenceUtils.createList(2));
        assertEquals(0, artifacts.size());

        // An empty directory must give null for the same name search, so the lookup is limited to
        // the given parent.
        ArtifactDto emptyDirectory = TestObjectFactory.createArtifact();
        emptyDirectory.setTypeId(directoryType);
        prepareDummy(emptyDirectory, true);
        artifactDao.create(emptyDirectory);
        garbage.add(emptyDirectory);
        assertTrue(emptyDirectory.getId() > 0);
        assertTrue(emptyDirectory.isDirectory());

        assertNull(artifactDao.findByScopeAndName(null, null, emptyDirectory, fileInDirectory.getName(), null, true));

        // Check project filter also applied for loaded parent
        artifacts = artifactDao.findByScopeAndName(null, fileInDirectory.getProject(), null, fileInDirectory.getName(), Boolean.FALSE, true, PersistenceUtils.createList(1));
        assertEquals(0, artifacts.size());

        // Find non-existing ID
        ///////////////////////
        assertNull(artifactDao.findById(Integer.valueOf(-1)));
    }

    /**
     * findById with a null first argument and a large id list only has to complete; its result is
     * not inspected.
     */
    public void testFinderInClauseLimit() {
        artifactDao.findById(null, TestObjectFactory.getLargeIdList());
    }

    /**
     * Stores a parent with two children in the cached project. findByParent, given the parent's
     * owner and id, must return exactly those two, and a second parent with no children must give
     * an empty list.
     */
    public void testFindByParent() {
        // Create artifacts
        ArtifactDto parent = TestObjectFactory.createArtifact();
        parent.setName("Parent");

        ArtifactDto child1 = TestObjectFactory.createArtifact();
        child1.setName("Child 1");
        child1.setParent(parent);

        ArtifactDto child2 = TestObjectFactory.createArtifact();
        child2.setName("Child 2");
        child2.setParent(parent);

        prepareDummy(parent, true);
        prepareDummy(child1, true);
        prepareDummy(child2, true);

        // Store them in database
        artifactDao.create(parent);
        garbage.add(parent);
        artifactDao.create(child1);
        artifactDao.create(child2);

        // Get know the children of the parent
        List<ArtifactDto> children = artifactDao.findByParent(parent.getOwner(), parent.getId());

        // Check the number of children
        assertEquals(2, children.size());

        // Get know the children of a parent with no children
        ArtifactDto parentWithNoChildren = TestObjectFactory.createArtifact();
        parentWithNoChildren.setName("Parent with no children");
        prepareDummy(parentWithNoChildren, true);
        artifactDao.create(parentWithNoChildren);
        garbage.add(parentWithNoChildren);

        List<ArtifactDto> children2 = artifactDao.findByParent(parentWithNoChildren.getOwner(), parentWithNoChildren.getId());

        // Check the number of children
        assertEquals(children2.size(), 0);
    }

    /**
     * First marks everything findNotIndexed(false) returns as indexed, so later counts start from
     * a known state. As the asserts read, findNotIndexed(false) still returns the earlier rows
     * plus the new artifact, allArtifacts1.size() + 1 in total. findNotIndexed(true) returns only
     * rows not yet indexed: exactly the new artifact, then none after setIndexed, then some again
     * after setAllUnIndexed.
     */
    public void testIndexing() {
        List<ArtifactDto> allArtifacts1 = artifactDao.findNotIndexed(false);
        artifactDao.setIndexed(allArtifacts1, true);

        ArtifactDto artifact = TestObjectFactory.createArtifact();
        prepareDummy(artifact, true);
        artifactDao.create(artifact);
        garbage.add(artifact);

        List<ArtifactDto> allArtifacts2 = artifactDao.findNotIndexed(false);
        assertFalse(allArtifacts2.isEmpty());
        assertEquals(allArtifacts1.size() + 1, allArtifacts2.size());
        List<ArtifactDto> artifacts = artifactDao.findNotIndexed(true);
        assertEquals(1, artifacts.size());

        artifactDao.setIndexed(artifacts, true);

        artifacts = artifactDao.findNotIndexed(false);
        assertFalse(artifacts.isEmpty());
        artifacts = artifactDao.findNotIndexed(true);
        assertEquals(0, artifacts.size());

        artifactDao.setAllUnIndexed();
        artifacts = artifactDao.findNotIndexed(true);
        assertFalse(artifacts.isEmpty());
    }

    /**
     * setIndexed given TestObjectFactory's large id list instead of DTOs must complete without an
     * exception.
     */
    public void testIndexingInClauseLimit() {
        artifactDao.setIndexed(TestObjectFactory.getLargeIdList(), true);
    }

    /**
     * Checks that additional info survives a round trip in three cases: created with the factory's
     * info, created with none, and added later by update to an artifact that had none.
     */
    public void testAdditionalInfo() {
        ArtifactDto artifact = TestObjectFactory.createArtifact();
        prepareDummy(artifact, true);
        artifactDao.create(artifact);
        garbage.add(artifact);

        // FIND artifact
        ArtifactDto artifact2 = artifactDao.findById(artifact.getId());
        assertBeanEquals(artifact2.getAdditionalInfo(), artifact.getAdditionalInfo(), "id", "status");

        // CREATE artifact
        //////////////////
        artifact = TestObjectFactory.createArtifact();
        artifact.setAdditionalInfo(null);
        prepareDummy(artifact, true);
        artifactDao.create(artifact);
        garbage.add(artifact);

        artifact2 = artifactDao.findById(artifact.getId());
        assertNotNull(artifact2);
        // An artifact stored without additional info reads back with null instead of an empty info
        // object.
        assertNull(artifact2.getAdditionalInfo());

        // UPDATE artifact
        //////////////////
        ArtifactAdditionalInfoDto info = TestObjectFactory.createArtifactAdditionalInfo();
        artifact2.setAdditionalInfo(info);
        artifactDao.update(artifact2);

        artifact2 = artifactDao.findById(artifact2.getId());
        assertNotNull(artifact2.getAdditionalInfo());
        assertBeanEquals(info, artifact2.getAdditionalInfo(), "id", "status");
    }

    /**
     * Creates a status option, which must assign an id, renames it with a random suffix and
     * deletes it by that id. Update and delete only have to run without an exception.
     */
    public void testStatusCrud() {
        ArtifactStatusDto status = TestObjectFactory.createArtifactStatus();

        // CREATE
        /////////
        artifactDao.createArtifactStatusOption(status);
        assertNotNull(status.getId());

        // UPDATE
        /////////
        status.setName("Status " + TestObjectFactory.getRandomString());
        artifactDao.updateArtifactStatusOption(status);

        // DELETE
        /////////
        artifactDao.deleteArtifactStatusOption(status.getId());
    }

    /**
     * Stores an artifact in the cached project and a second project with the same creator. The
     * lookup with null is only executed, and its result is replaced at once. The project's option
     * list must be non-empty, and each option must load by its own id.
     * copyArtifactStatusOptionsFromProject gets the new project's id first and the artifact's
     * project id second, and afterwards both projects must list the same number of options.
     */
    public void testStatusFinders() {
        ArtifactDto artifact = TestObjectFactory.createArtifact();
        prepareDummy(artifact, true);
        artifactDao.create(artifact);
        garbage.add(artifact);

        ProjectDto targetProject = TestObjectFactory.createProject();
        targetProject.setCreatedBy(artifact.getProject().getCreatedBy());
        projectDao.create(targetProject);
        garbage.add(targetProject);

        // Find all master statuses
        List<ArtifactStatusDto> statusOptions = artifactDao.findAllArtifactStatusOptions(null);

        // Find created option
        statusOptions = artifactDao.findAllArtifactStatusOptions(artifact.getProject().getId());
        assertFalse(statusOptions.isEmpty());
        for (ArtifactStatusDto statusOption : statusOptions) {
            assertEquals(statusOption.getId(), artifactDao.findArtifactStatusOptionById(statusOption.getId()).getId());
        }

        artifactDao.copyArtifactStatusOptionsFromProject(targetProject.getId(), artifact.getProject().getId());
        assertEquals(artifactDao.findAllArtifactStatusOptions(artifact.getProject().getId()).size(),
                artifactDao.findAllArtifactStatusOptions(targetProject.getId()).size());
    }

    /**
     * Runs the notification scenario with project-less artifacts; the final delete then gets a
     * null project id.
     */
    public void testNotificationConfigManagementProjectIndependent() {
        testNotificationConfigManagement(null);
    }

    /**
     * Runs the notification scenario with artifacts in the cached project.
     */
    public void testNotificationConfigManagementProjectDependent() {
        testNotificationConfigManagement(createProject());
    }

    /**
     * Stores two users and two artifacts and takes notification settings through three stages.
     * First, four user settings, one per user and artifact pair with read/write levels 1 to 8, are
     * saved together and read back per artifact. Then four role settings with levels 10 to 15 are
     * added, while the earlier user settings are saved again with null levels. Finally
     * deleteNotificationConfigByProjectIdAndUsersNotIn is called with the two user ids.
     */
    protected void testNotificationConfigManagement(ProjectDto project) {
        // Create dependent objects
        UserDto user1 = TestObjectFactory.createUser();
        userDao.create(user1);
        garbage.add(user1);

        UserDto user2 = TestObjectFactory.createUser();
        userDao.create(user2);
        garbage.add(user2);

        ArtifactDto artifact1 = TestObjectFactory.createArtifact();
        ArtifactDto artifact2 = TestObjectFactory.createArtifact();

        prepareDummy(artifact1, (project != null));
        prepareDummy(artifact2, (project != null));

        artifactDao.create(artifact1);
        artifactDao.create(artifact2);
        garbage.add(artifact1);
        garbage.add(artifact2);

        List<Integer> userIds = new ArrayList<Integer>();
        userIds.add(user1.getId());
        userIds.add(user2.getId());

        // Check that there are no notifications models
        List<ArtifactNotificationConfigDto> configs = artifactDao.findNotificationConfigByArtifact(artifact1, userIds);
        assertEquals(0, configs.size());

        // Create notification models
        ArtifactNotificationConfigDto config11 = new ArtifactNotificationConfigDto();
        config11.setUser(user1);
        config11.setArtifact(artifact1);
        config11.setReadNotification(1);
        config11.setWriteNotification(2);

        ArtifactNotificationConfigDto config12 = new ArtifactNotificationConfigDto();
        config12.setUser(user1);
        config12.setArtifact(artifact2);
        config12.setReadNotification(3);
        config12.setWriteNotification(4);

        ArtifactNotificationConfigDto config21 = new ArtifactNotificationConfigDto();
        config21.setUser(user2);
        config21.setArtifact(artifact1);
        config21.setReadNotification(5);
        config21.setWriteNotification(6);

        ArtifactNotificationConfigDto config22 = new ArtifactNotificationConfigDto();
        config22.setUser(user2);
        config22.setArtifact(artifact2);
        config22.setReadNotification(7);
        config22.setWriteNotification(8);

        // Store notification models
        List<ArtifactNotificationConfigDto> notifications = new ArrayList<ArtifactNotificationConfigDto>();
        notifications.add(config11);
        notifications.add(config12);
        notifications.add(config21);
        notifications.add(config22);
        // All four settings are written in one call; each artifact must then return two rows, one
        // per user.
        artifactDao.setNotificationConfig(notifications);

        // Retrieve notification models
        List<ArtifactNotificationConfigDto> configs1 = artifactDao.findNotificationConfigByArtifact(artifact1, userIds);
        List<ArtifactNotificationConfigDto> configs2 = artifactDao.findNotificationConfigByArtifact(artifact2, userIds);
        assertEquals(2, configs1.size());
        assertEquals(2, configs2.size());

        // Test findSubscribedBy
        List<ArtifactDto> subscribed = artifactDao.findSubscribedBy(user1, artifact1.getTypeId());
        assertEquals(2, subscribed.size());

        // Compare notification models
        configs = new ArrayList<ArtifactNotificationConfigDto>(4);
        configs.addAll(configs1);
        configs.addAll(configs2);

        // Rows are matched by artifact id and then by user id. A row whose artifact is not
        // artifact1 must be artifact2, and a row whose user is not user1 must be user2, so any
        // stray row fails.
        for (ArtifactNotificationConfigDto config : configs) {
            if (config.getArtifact().getId().equals(artifact1.getId())) {
                if (config.getUser().getId().equals(user1.getId())) {
                    assertEquals(config11.getReadNotification().intValue(), config.getReadNotification().intValue());
                    assertEquals(config11.getWriteNotification().intValue(), config.getWriteNotification().intValue());
                } else {
                    assertEquals(user2.getId(), config.getUser().getId());
                    assertEquals(config21.getReadNotification().intValue(), config.getReadNotification().intValue());
                    assertEquals(config21.getWriteNotification().intValue(), config.getWriteNotification().intValue());
                }
            } else {
                assertEquals(artifact2.getId(), config.getArtifact().getId());
                if (config.getUser().getId().equals(user1.getId())) {
                    assertEquals(config12.getReadNotification().intValue(), config.getReadNotification().intValue());
                    assertEquals(config12.getWriteNotification().intValue(), config.getWriteNotification().intValue());
                } else {
                    assertEquals(user2.getId(), config.getUser().getId());
                    assertEquals(config22.getReadNotification().intValue(), config.getReadNotification().intValue());
                    assertEquals(config22.getWriteNotification().intValue(), config.getWriteNotification().intValue());
                }
            }
        }

        // Create roles
        RoleDto role1 = TestObjectFactory.createRole();
        roleDao.create(role1);
        garbage.add(role1);

        RoleDto role2 = TestObjectFactory.createRole();
        roleDao.create(role2);
        garbage.add(role2);

        List<Integer> roleIds = new ArrayList<Integer>();
        roleIds.add(role1.getId());
        roleIds.add(role2.getId());

        // Check that there are no notifications for roles
        configs = artifactDao.findNotificationRoleConfigByArtifact(artifact1, roleIds);
        assertEquals(0, configs.size());
        configs = artifactDao.findNotificationRoleConfigByArtifact(artifact2, roleIds);
        assertEquals(0, configs.size());

        // Create notifications
        config11 = new ArtifactNotificationConfigDto();
        config11.setUser(null);
        config11.setRole(role1);
        config11.setArtifact(artifact1);
        config11.setReadNotification(10);
        config11.setWriteNotification(11);

        config12 = new ArtifactNotificationConfigDto();
        config12.setUser(null);
        config12.setRole(role1);
        config12.setArtifact(artifact2);
        config12.setReadNotification(12);
        config12.setWriteNotification(13);

        config21 = new ArtifactNotificationConfigDto();
        config21.setUser(null);
        config21.setRole(role2);
        config21.setArtifact(artifact1);
        config21.setReadNotification(14);
        config21.setWriteNotification(15);

        config22 = new ArtifactNotificationConfigDto();
        config22.setUser(null);
        config22.setRole(role2);
        config22.setArtifact(artifact2);
        config22.setReadNotification(14);
        config22.setWriteNotification(15);

        // Nullify the notification levels for the notification objects for users
        CollectionUtils.forAllDo(notifications, new Closure() {
            public void execute(Object obj) {
                ArtifactNotificationConfigDto cfg = (ArtifactNotificationConfigDto) obj;
                cfg.setReadNotification(null);
                cfg.setWriteNotification(null);
            }
        });
        notifications.add(config11);
        notifications.add(config12);
        notifications.add(config21);
        notifications.add(config22);

        // Store notifications
        artifactDao.setNotificationConfig(notifications);

        // Retrieve configs
        configs1 = artifactDao.findNotificationRoleConfigByArtifact(artifact1, null);
        configs2 = artifactDao.findNotificationRoleConfigByArtifact(artifact2, null);
        assertEquals(2, configs1.size());
        assertEquals(2, configs2.size());

        // Compare configs
        configs = new ArrayList<ArtifactNotificationConfigDto>(4);
        configs.addAll(configs1);
        configs.addAll(configs2);
        for (ArtifactNotificationConfigDto config : configs) {
            if (config.getArtifact().getId().equals(artifact1.getId())) {
                if (config.getRole().getId().equals(role1.getId())) {
                    assertEquals(config11.getReadNotification().intValue(), config.getReadNotification().intValue());
                    assertEquals(config11.getWriteNotification().intValue(), config.getWriteNotification().intValue());
                } else {
                    assertEquals(role2.getId(), config.getRole().getId());
                    assertEquals(config21.getReadNotification().intValue(), config.getReadNotification().intValue());
                    assertEquals(config21.getWriteNotification().intValue(), config.getWriteNotification().intValue());
                }
            } else {
                assertEquals(artifact2.getId(), config.getArtifact().getId());
                if (config.getRole().getId().equals(role1.getId())) {
                    assertEquals(config12.getReadNotification().intValue(), config.getReadNotification().intValue());
                    assertEquals(config12.getWriteNotification().intValue(), config.getWriteNotification().intValue());
                } else {
                    assertEquals(role2.getId(), config.getRole().getId());
                    assertEquals(config22.getReadNotification().intValue(), config.getReadNotification().intValue());
                    assertEquals(config22.getWriteNotification().intValue(), config.getWriteNotification().intValue());
                }
            }
        }

        // TEST findNotificationConfigByArtifact only returns config for users
        configs = artifactDao.findNotificationConfigByArtifact(artifact1, false);

        List<UserDto> users = new ArrayList<UserDto>();
        for (ArtifactNotificationConfigDto config : configs) {
            if (config.getRole() != null || config.getUser() == null) {
                fail("findNotificationConfigByArtifact should always return only user configuration");
            }

            if (users.contains(config.getUser())) {
                fail("no duplicate users allowed");
            }

            users.add(config.getUser());
        }

        // Delete notifications
        artifactDao.deleteNotificationConfigByProjectIdAndUsersNotIn(project != null ? artifact1.getProject().getId() : null, userIds);
        assertTrue(artifactDao.findNotificationConfigByArtifact(artifact1, userIds).isEmpty());
    }

    /**
     * Stores a directory in the cached project and looks up its notification settings for a large
     * user id list; the call only has to complete.
     */
    public void testFindNotificationInClauseLimit() {
        ArtifactDto parent = TestObjectFactory.createArtifact();
        parent.setTypeId(directoryType);
        parent.setName("Parent");
        prepareDummy(parent, true);
        artifactDao.create(parent);
        garbage.add(parent);

        artifactDao.findNotificationConfigByArtifact(parent, TestObjectFactory.getLargeIdList());
    }

    /**
     * With no project, findTopByProjectAndType must return only project-less artifacts whose
     * parents, if any, are also project-less; with the cached project it must return something.
     * The same DTO is then passed to create five more times with type ids 6, 7, 11, 5 and 3. The
     * project's list without a type filter is expected to keep its earlier size. Filtering by type
     * 3, the last one set, must be non-empty, while type 9999 must give an empty list.
     */
    public void testFindTop() {
        ArtifactDto independentArtifact = TestObjectFactory.createArtifact();
        prepareDummy(independentArtifact, false);
        artifactDao.create(independentArtifact);
        garbage.add(independentArtifact);
	    List<ArtifactDto> independentArtifacts = artifactDao.findTopByProjectAndType(null, null, null);
	    assertFalse(independentArtifacts.isEmpty());
	    assertProjectIndependentArtifacts(independentArtifacts);

        ArtifactDto artifact = TestObjectFactory.createArtifact();
        prepareDummy(artifact, true);
        artifactDao.create(artifact);
        garbage.add(artifact);
	    List<ArtifactDto> artifacts = artifactDao.findTopByProjectAndType(null, artifact.getProject().getId(), null);
        assertFalse(artifacts.isEmpty());

	    artifact.setTypeId(6);
	    artifactDao.create(artifact);
	    garbage.add(artifact);

	    artifact.setTypeId(7);
	    artifactDao.create(artifact);
	    garbage.add(artifact);

	    artifact.setTypeId(11);
	    artifactDao.create(artifact);
	    garbage.add(artifact);

	    artifact.setTypeId(5);
	    artifactDao.create(artifact);
	    garbage.add(artifact);

	    artifact.setTypeId(3);
	    artifactDao.create(artifact);
	    garbage.add(artifact);

	    // artifacts still holds the list read before the five extra creates, and that earlier list
	    // is the one checked for project-bound entries.
	    List<ArtifactDto> artifacts2 = artifactDao.findTopByProjectAndType(null, artifact.getProject().getId(), null);
        assertEquals(artifacts.size(), artifacts2.size());
	    assertProjectDependentArtifacts(artifacts);

	    List<ArtifactDto> artifacts3 = artifactDao.findTopByProjectAndType(null, artifact.getProject().getId(), artifact.getTypeId());
        assertNotNull(artifacts3);
        assertFalse(artifacts3.isEmpty());

	    List<ArtifactDto> artifacts4 = artifactDao.findTopByProjectAndType(null, artifact.getProject().getId(), 9999);
	    assertTrue(artifacts4.isEmpty());
    }

    /**
     * Stores one project-less and one project-bound artifact, then queries recent artifacts for
     * the owner. With -1 as both project id and last argument, and again with the real project id
     * but -1 as last argument, the result must be empty.
     */
    public void testFindRecent() {
        ArtifactDto artifact1 = TestObjectFactory.createArtifact();
        ArtifactDto artifact2 = TestObjectFactory.createArtifact();

        prepareDummy(artifact1, false);
        prepareDummy(artifact2, true);

        artifactDao.create(artifact1);
        garbage.add(artifact1);
        artifactDao.create(artifact2);
        garbage.add(artifact2);

        assertEquals(0, artifactDao.findRecentArtifacts(artifact2.getOwner(), Integer.valueOf(-1), Integer.valueOf(-1)).size());
        assertEquals(0, artifactDao.findRecentArtifacts(artifact2.getOwner(), artifact2.getProject().getId(), Integer.valueOf(-1)).size());
    }

    /**
     * Will create a three level directory structure and a file at it's base and List and verify the presence of the lower elements.
     * <p/>
     * acoustic/ acoustic/kind_of_blue/ acoustic/kind_of_blue/so_what.mp3
     */
    public void testRenaming() {
        ArtifactDto acousticAlbums = TestObjectFactory.createArtifact();
        acousticAlbums.setName("acoustic");
        acousticAlbums.setTypeId(directoryType);

        ArtifactDto kindOfBlueAlbum = TestObjectFactory.createArtifact();
        kindOfBlueAlbum.setName("kind_of_blue");
        kindOfBlueAlbum.setParent(acousticAlbums);
        kindOfBlueAlbum.setTypeId(directoryType);

        ArtifactDto soWhatTrack = TestObjectFactory.createArtifact();
        soWhatTrack.setName("so_what.mp3");
        soWhatTrack.setParent(kindOfBlueAlbum);

        prepareDummy(acousticAlbums, true);
        prepareDummy(kindOfBlueAlbum, true);
        prepareDummy(soWhatTrack, true);
        // prepareDummy already gave all three the cached project; these lines set it again from
        // the top directory.
        kindOfBlueAlbum.setProject(acousticAlbums.getProject());
        soWhatTrack.setProject(acousticAlbums.getProject());

        // The three are stored top-down, so each child's parent already has an id when the child
        // is created; only the top directory is added to garbage.
        artifactDao.create(acousticAlbums);
        assertTrue(acousticAlbums.getId() > 0);
        garbage.add(acousticAlbums);
        artifactDao.create(kindOfBlueAlbum);
        assertTrue(acousticAlbums.getId() > 0);
        artifactDao.create(soWhatTrack);
        assertTrue(acousticAlbums.getId() > 0);

        ArtifactDto acousticAlbumsDto = artifactDao.findById(acousticAlbums.getId());
        assertTrue(acousticAlbumsDto.isDirectory());

        //
        // now try to rename the second level
        //
        String newName = "black_beauty";
        // The path is read before the rename so the reloaded path can be compared against it.
        String oldKindOfBlueAlbumPath = kindOfBlueAlbum.getPath();

        kindOfBlueAlbum.setName(newName);
        // The parent is set to the freshly loaded copy of the same directory, so the update keeps
        // the parent id and changes only the name.
        kindOfBlueAlbum.setParent(acousticAlbumsDto);
        artifactDao.update(kindOfBlueAlbum);

        final ArtifactDto kindOfBlueAlbum2 = artifactDao.findById(kindOfBlueAlbum.getId());
        assertEquals(acousticAlbums.getId(), kindOfBlueAlbum2.getParent().getId());
        assertEquals(newName, kindOfBlueAlbum2.getName());
        // check that path is changed
        assertFalse(oldKindOfBlueAlbumPath.equals(kindOfBlueAlbum2.getPath()));
        // The renamed directory must report that it is not indexed, and its scope name must equal
        // the in-memory one, since its parent did not change.
        assertFalse(kindOfBlueAlbum2.isIndexed());
        assertEquals(kindOfBlueAlbum.getScopeName(), kindOfBlueAlbum2.getScopeName());

        // check the child
        final ArtifactDto soWhatTrack2 = artifactDao.findById(soWhatTrack.getId());
        assertEquals(kindOfBlueAlbum2.getId(), soWhatTrack2.getParent().getId());
        assertEquals(soWhatTrack.getName(), soWhatTrack2.getName());
        // The child's stored scope name is rebuilt from the renamed parent. For example, if the
        // directory's scope name is acoustic, the track's must now be acoustic/black_beauty.
        assertEquals(kindOfBlueAlbum2.getScopeName() + "/" + kindOfBlueAlbum2.getName(), soWhatTrack2.getScopeName());

        //
        // Drag to top level
        //
        newName = "In a Silent Way";
        // Renaming the directory and clearing its parent moves it to the top level; the reload
        // must show no parent, the new name and a cleared indexed flag.
        kindOfBlueAlbum2.setName(newName);
        kindOfBlueAlbum2.setParent(null);
        artifactDao.update(kindOfBlueAlbum2);

        final ArtifactDto artifact3 = artifactDao.findById(kindOfBlueAlbum2.getId());
        assertNull(artifact3.getParent());
        assertEquals(newName, artifact3.getName());
        assertFalse(artifact3.isIndexed());

        //
        // Now test renaming a parent
        //
        final String oldsoWhatTrackPath = soWhatTrack.getPath();

        // A random suffix makes the new top directory name differ from the old one; the track is
        // then reloaded to check that its path no longer equals the value read before.
        final String newAcousticAlbumsName = acousticAlbums.getName() + TestObjectFactory.getRandomString();
        acousticAlbums.setName(newAcousticAlbumsName);
        artifactDao.update(acousticAlbums);

        final ArtifactDto soWhatTrack3 = artifactDao.findById(soWhatTrack.getId());
        assertNotNull(soWhatTrack3);
        assertEquals(soWhatTrack.getId(), soWhatTrack3.getId());
        assertFalse(oldsoWhatTrackPath.equals(soWhatTrack3.getPath()));
        assertEquals(soWhatTrack.getName(), soWhatTrack3.getName());
    }

    /**
     * Stores two artifacts and gives one of them two history entries by its owner: one now and one
     * two days earlier, 1000 * 60 * 60 * 24 * 2 = 172,800,000 ms before the current time. The
     * other artifact has no entries, so it must list none and report all-zero statistics.
     */
    public void testHistoryEntries() {
        ArtifactDto artifactWithNoHistory = TestObjectFactory.createArtifact();
        ArtifactDto artifact = TestObjectFactory.createArtifact();
        prepareDummy(artifactWithNoHistory, true);
        prepareDummy(artifact, true);
        artifactDao.create(artifactWithNoHistory);
        artifactDao.create(artifact);
        garbage.add(artifactWithNoHistory);
        garbage.add(artifact);

        ArtifactHistoryEntryDto historyEntryNow = TestObjectFactory.createArtifactHistoryEntry();
        historyEntryNow.setArtifact(artifact);
        historyEntryNow.setUser(artifact.getOwner());

        ArtifactHistoryEntryDto historyEntry2DaysBefore = TestObjectFactory.createArtifactHistoryEntry();
        historyEntry2DaysBefore.setArtifact(artifact);
        historyEntry2DaysBefore.setUser(artifact.getOwner());
        historyEntry2DaysBefore.setExecutedAt(new Date(System.currentTimeMillis() - (1000l * 60l * 60l * 24l * 2l)));

        artifactDao.createHistoryEntry(historyEntryNow);
        artifactDao.createHistoryEntry(historyEntry2DaysBefore);

        // Finder test
        List<ArtifactHistoryEntryDto> history = artifactDao.findHistoryEntriesByArtifact(null, artifactWithNoHistory, null, null, null);
        assertEquals(0, history.size());
	    history = artifactDao.findHistoryEntriesByArtifact(null, artifact, null, null, null);
        assertEquals(2, history.size());

	    // Finder test
        ArtifactHistoryEntryDto historyEntry = history.get(0);
        List<Integer> operationIds = PersistenceUtils.createSingleItemList(historyEntry.getOperationId());
	    ArtifactHistoryEntryDto historyEntry2 = artifactDao.findLastHistoryEntryByArtifactOperationAndRevision(null, artifact, operationIds, historyEntry.getRevision());
        assertEquals(historyEntry.getId(), historyEntry2.getId());

	    // Two more operation ids, -55 and 2, are inserted at the front and the result is still the
	    // same entry, so extra ids only widen the match. createSingleItemList must therefore
	    // return a list that accepts inserts.
	    operationIds.add(0, Integer.valueOf(-55));
	    operationIds.add(0, Integer.valueOf(2));
	    ArtifactHistoryEntryDto historyEntry3 = artifactDao.findLastHistoryEntryByArtifactOperationAndRevision(null, artifact, operationIds, historyEntry.getRevision());
	    assertEquals(historyEntry.getId(), historyEntry3.getId());

	    // Finder test
        operationIds = PersistenceUtils.createSingleItemList(0);
	    ArtifactHistoryEntryDto historyEntry4 = artifactDao.findLastHistoryEntryByArtifactOperationAndRevision(null, artifact, operationIds, historyEntry.getRevision());
        assertNull(historyEntry4);

	    // Finder test
        ArtifactHistoryStatsDto statsWithNoHistory = artifactDao.findHistoryStatsByArtifact(artifactWithNoHistory);
	    assertEquals(0, statsWithNoHistory.getTodayAccesses());
	    assertEquals(0, statsWithNoHistory.getWeekAccesses());
	    assertEquals(0, statsWithNoHistory.getMonthAccesses());
	    assertEquals(0, statsWithNoHistory.getTotalAccesses());

	    // Finder test
        ArtifactHistoryStatsDto stats = artifactDao.findHistoryStatsByArtifact(artifact);
        assertEquals(1, stats.getTodayAccesses());
        assertEquals(2, stats.getWeekAccesses());
        assertEquals(2, stats.getMonthAccesses());
        assertEquals(2, stats.getTotalAccesses());
    }

    /**
     * Sleeps until about 100 ms past the start of the next second, so timestamps written before
     * and after the call fall in different seconds. Calendar's maximum MILLISECOND value is 999:
     * at 250 ms, diff is 749 and the sleep lasts 849 ms, ending near 99 ms into the next second.
     * An interrupt ends the sleep early and is ignored.
     */
    private void waitUntilNextSecondBegins() {
        //wait a while to make sure the creation/modification sorting can find objects in correct order
        Calendar cal = Calendar.getInstance();
        int diff = cal.getMaximum(Calendar.MILLISECOND) - cal.get(Calendar.MILLISECOND);
        try {
            Thread.sleep(diff + 100);
        } catch (InterruptedException e) {
            //ignore
        }
    }

    /**
     * Waits between steps so each change gets a later second than the previous one, then checks
     * the order of findRecentlyModifiedArtifacts for the cached project and the artifacts' type,
     * newest first, with limits 5, 2 and 1. Creating artifact2 puts it above artifact1. A comment
     * on artifact1 lifts artifact1 to the top, and an update of artifact2 moves it back in front.
     */
    public void testRecentlyModifiedArtifacts() {
        // wait until the second elapses to include it here
        waitUntilNextSecondBegins();

        //
        // create one artifact and verify it shows up
        //
        ArtifactDto artifact1 = TestObjectFactory.createArtifact();
        prepareDummy(artifact1, true);
        artifactDao.create(artifact1);
        garbage.add(artifact1);
        // With a limit of 5, other artifacts of the project may follow this one, so only the head
        // of the list and an upper bound on its size are checked.
        List<ArtifactDto> recentlyModifiedArtifacts = artifactDao.findRecentlyModifiedArtifacts(null, artifact1.getProject(), artifact1.getTypeId(), null, 5);
	    assertEquals(artifact1.getId(), recentlyModifiedArtifacts.get(0).getId());
	    assertTrue(recentlyModifiedArtifacts.size() <= 5);

	    //check it works with one limit
	    recentlyModifiedArtifacts = artifactDao.findRecentlyModifiedArtifacts(null, artifact1.getProject(), artifact1.getTypeId(), null, 1);
	    assertEquals(artifact1.getId(), recentlyModifiedArtifacts.get(0).getId());
	    assertEquals(1, recentlyModifiedArtifacts.size());

	    //
        // Create a second artifact and verify both elements show up in correct order.
        //
        waitUntilNextSecondBegins();
        final ArtifactDto artifact2 = TestObjectFactory.createArtifact();
        prepareDummy(artifact2, true);
        artifactDao.create(artifact2);
        garbage.add(artifact2);
	    recentlyModifiedArtifacts = artifactDao.findRecentlyModifiedArtifacts(null, artifact1.getProject(), artifact1.getTypeId(), null, 5);
	    assertEquals(artifact2.getId(), recentlyModifiedArtifacts.get(0).getId());
	    assertEquals(artifact1.getId(), recentlyModifiedArtifacts.get(1).getId());
	    assertTrue(recentlyModifiedArtifacts.size() <= 5);

	    //check it works with one limit
	    recentlyModifiedArtifacts = artifactDao.findRecentlyModifiedArtifacts(null, artifact1.getProject(), artifact1.getTypeId(), null, 1);
	    assertEquals(artifact2.getId(), recentlyModifiedArtifacts.get(0).getId());
	    assertEquals(1, recentlyModifiedArtifacts.size());

	    //
	    // Create a comment on the first artifact and verify first element is on top
	    //
	    waitUntilNextSecondBegins();
	    final ArtifactCommentDto comment = TestObjectFactory.createArtifactComment();
	    comment.setArtifact(artifact1);
	    comment.setSubmitter(artifact1.getOwner());
	    // A comment stored through the comment DAO counts as a change of artifact1 for this
	    // ordering, as the next asserts require.
	    artifactCommentDao.create(comment);
	    recentlyModifiedArtifacts = artifactDao.findRecentlyModifiedArtifacts(null, artifact1.getProject(), artifact1.getTypeId(), null, 5);
	    assertEquals(artifact1.getId(), recentlyModifiedArtifacts.get(0).getId());
	    assertEquals(artifact2.getId(), recentlyModifiedArtifacts.get(1).getId());
	    assertTrue(recentlyModifiedArtifacts.size() <= 5);

	    //check it works with one limit
	    recentlyModifiedArtifacts = artifactDao.findRecentlyModifiedArtifacts(null, artifact1.getProject(), artifact1.getTypeId(), null, 1);
	    assertEquals(artifact1.getId(), recentlyModifiedArtifacts.get(0).getId());
	    assertEquals(1, recentlyModifiedArtifacts.size());

        // Update the second artifact and verify that the first is at end.
        //
        waitUntilNextSecondBegins();
        artifactDao.update(artifact2);
	    // With a limit of 2 the result is exactly the two artifacts, and this list is passed to
	    // findByArtifactAndDate below.
	    recentlyModifiedArtifacts = artifactDao.findRecentlyModifiedArtifacts(null, artifact1.getProject(), artifact1.getTypeId(), null, 2);
	    assertEquals(artifact2.getId(), recentlyModifiedArtifacts.get(0).getId());
	    assertEquals(artifact1.getId(), recentlyModifiedArtifacts.get(1).getId());
	    assertEquals(2, recentlyModifiedArtifacts.size());

	    // finally check that comments can be matched up with the artifacts
	    final List<ArtifactCommentDto> comments = artifactCommentDao.findByArtifactAndDate(null, recentlyModifiedArtifacts);
	    assertNotNull(comments);
	    assertTrue(comments.size() <= recentlyModifiedArtifacts.size());
	    assertTrue(comments.contains(comment));

        //check two identical elements can't relate to more than one comment
	    recentlyModifiedArtifacts.add(recentlyModifiedArtifacts.get(0));
	    final List<ArtifactCommentDto> comments2 = artifactCommentDao.findByArtifactAndDate(null, recentlyModifiedArtifacts);
	    assertEqualCollections(comments, comments2);
    }

    /**
     * Reports whether any element equals the given DTO according to the static
     * IdentifiableDto.equals; a null or empty collection returns false before any comparison.
     */
    public static boolean contains(Collection<? extends IdentifiableDto> collection, IdentifiableDto object) {
	    if (collection == null || collection.isEmpty()) {
		    return false;
	    }

	    for (IdentifiableDto dto : collection) {
		    if (IdentifiableDto.equals(dto, object)) {
			    return true;
		    }
	    }

	    return false;
    }

    /**
     * The directory is never stored. It is passed to purgeHistoryToRevision with 300 revision
     * strings, "0" to "299", and the call only has to complete.
     */
    public void testPurgeHistoryInClauseLimit() {
        ArtifactDto parent = TestObjectFactory.createArtifact();
        parent.setTypeId(directoryType);
        parent.setName("Parent");
        prepareDummy(parent, true);

        List revisionStrings = new ArrayList<String>(300);
        for (int i = 0; i < 300; i++) {
            revisionStrings.add(Integer.toString(i));
        }

        artifactDao.purgeHistoryToRevision(parent, revisionStrings);
    }

    /**
     * Builds 300 settings in memory only, with user and artifact ids 0 to 299 and levels 1 and 2,
     * none of them stored, and passes them to deleteNotificationConfigs, which only has to
     * complete.
     */
    public void testNotificationConfigInClauseLimit() {
        List notifications = new ArrayList(300);
        for (int i = 0; i < 300; i++) {
            ArtifactNotificationConfigDto notificationConfig = new ArtifactNotificationConfigDto();
            UserDto user = new UserDto();
            user.setId(i);
            ArtifactDto artifact = new ArtifactDto();
            artifact.setId(i);
            notificationConfig.setUser(user);
            notificationConfig.setArtifact(artifact);
            notificationConfig.setReadNotification(1);
            notificationConfig.setWriteNotification(2);

            notifications.add(notificationConfig);
        }

        artifactDao.deleteNotificationConfigs(notifications);
    }

    /**
     * With a null project, the stats carry no project and at least one artifact, and the added,
     * read and updated counters are non-negative. The second call adds
     * PersistenceUtils.getToday(1) and is checked only for the null project. For artifact2's
     * project, the stats must name the cached project, which createProject returns because
     * prepareDummy used it.
     */
    public void testFindStats() {
        ArtifactDto artifact1 = TestObjectFactory.createArtifact();
        ArtifactDto artifact2 = TestObjectFactory.createArtifact();
        prepareDummy(artifact1, false);
        prepareDummy(artifact2, true);
        artifactDao.create(artifact1);
        artifactDao.create(artifact2);
        garbage.add(artifact1);
        garbage.add(artifact2);

        ArtifactsStatsDto stats = artifactDao.findStatsByProject(null, null);
        assertNull(stats.getProject());
        assertTrue(stats.getArtifacts() >= 1);
        assertTrue(stats.getAdded() >= 0);
        assertTrue(stats.getRead() >= 0);
        assertTrue(stats.getUpdated() >= 0);

        stats = artifactDao.findStatsByProject(null, PersistenceUtils.getToday(1));
        assertNull(stats.getProject());

        ArtifactsStatsDto stats2 = artifactDao.findStatsByProject(artifact2.getProject().getId(), null);
        assertEquals(createProject(), stats2.getProject());
        assertTrue(stats2.getArtifacts() >= 1);
        assertTrue(stats2.getAdded() >= 0);
        assertTrue(stats2.getRead() >= 0);
        assertTrue(stats2.getUpdated() >= 0);
    }

    /**
     * Runs the tree test inside the cached project, where exact counts are asserted.
     */
    public void testRecursiveProjectIndependent() {
        testRecursive(createProject(), createProject().getCreatedBy());
    }

    /**
     * Runs the tree test without a project, owned by the cached project's creator; the counts
     * there are lower bounds only.
     */
    public void testRecursiveProjectDependent() {
        testRecursive(null, createProject().getCreatedBy());
    }

    /**
     * Builds dir1 holding dir2 (with file1), dir3 (with dir4 holding file2 and file3, plus file4)
     * and file5, and also file6 at the top level. findAllRecursively on [dir1] must return dir1
     * itself plus all eight descendants: 4 directories and 5 files, 9 items in all. These are
     * lower bounds without a project. file6 lies outside dir1 and must be absent.
     */
    protected void testRecursive(ProjectDto project, UserDto owner) {
        ArtifactDto dir1 = createDirectory("dir1", null, project, owner);
            ArtifactDto dir2 = createDirectory("dir2", dir1, project, owner);
            ArtifactDto dir3 = createDirectory("dir3", dir1, project, owner);
                ArtifactDto dir4 = createDirectory("dir4", dir3, project, owner);
                    createFile("file1", dir2, project, owner);
                    createFile("file2", dir4, project, owner);
                    createFile("file3", dir4, project, owner);
                    ArtifactDto file4 = createFile("file4", dir3, project, owner);
            createFile("file5", dir1, project, owner);

        ArtifactDto file6 = createFile("file6", null, project, owner);
        garbage.add(dir1);
        garbage.add(file6);

        // Create whole tree
        List<ArtifactDto> root = new ArrayList<ArtifactDto>();
        root.add(dir1);
        List<ArtifactDto> tree = artifactDao.findAllRecursively(root);
        assertNotNull(tree);
        if (project != null) {
            assertEquals(9, tree.size());
        } else {
            assertTrue(tree.size() >= 9);
        }
        int files = CollectionUtils.countMatches(tree, new Predicate() {
            public boolean evaluate(Object obj) {
                return ((ArtifactDto) obj).isFile();
            }
        });
        if (project != null) {
            assertEquals(5, files);
        } else {
            assertTrue(files >= 5);
        }
        int directories = CollectionUtils.countMatches(tree, new Predicate() {
            public boolean evaluate(Object obj) {
                return ((ArtifactDto) obj).isDirectory();
            }
        });
        if (project != null) {
            assertEquals(4, directories);
        } else {
            assertTrue(directories >= 4);
        }
        assertFalse(tree.contains(file6));

        // Create part of the tree
        root.clear();
        root.add(dir2);
        root.add(dir4);
        root.add(file6);
        tree = artifactDao.findAllRecursively(root);
        assertNotNull(tree);
        assertEquals(6, tree.size());
        assertFalse(tree.contains(file4));
    }

    public void testAncestorsProjectDependent() {
        ProjectDto project = createProject();
        testAncestors(project, project.getCreatedBy());
    }

    public void testAncestorsProjectIndependent() {
        testAncestors(null, createProject().getCreatedBy());
    }

    /**
     * First loads every artifact matching a proj_id restriction on the project id (null in the
     * project-less run) and deletes them, then builds the same tree as testRecursive.
     * findAllAncestors returns the enclosing directories of an artifact without the artifact
     * itself. The result is empty for top-level dir1 and file6, [dir1] for dir2, dir3 and file5,
     * and up to [dir1, dir3, dir4] for file2 and file3. Membership is checked with contains, so
     * the test fixes no order.
     */
    protected void testAncestors(ProjectDto project, UserDto user) {
        // cleanup database
        Criteria crit = new Criteria();
        crit.add(Restrictions.eq("artifact.proj_id", (project != null ? project.getId() : null)));
        artifactDao.delete(artifactDao.findByCriteria(crit));

        ArtifactDto dir1 = createDirectory("dir1", null, project, user);
            ArtifactDto dir2 = createDirectory("dir2", dir1, project, user);
            ArtifactDto dir3 = createDirectory("dir3", dir1, project, user);
                ArtifactDto dir4 = createDirectory("dir4", dir3, project, user);
                    ArtifactDto file1 = createFile("file1", dir2, project, user);
                    ArtifactDto file2 = createFile("file2", dir4, project, user);
                    ArtifactDto file3 = createFile("file3", dir4, project, user);
                    ArtifactDto file4 = createFile("file4", dir3, project, user);
            ArtifactDto file5 = createFile("file5", dir1, project, user);

        ArtifactDto file6 = createFile("file6", null, project, user);
        garbage.add(dir1);
        garbage.add(file6);

        // Tests in outside test folder
        assertTrue(artifactDao.findAllAncestors(file6).isEmpty());
        assertTrue(artifactDao.findAllAncestors(dir1).isEmpty());

        // Tests in dir1
        List<ArtifactDto> inDir1 = artifactDao.findAllAncestors(dir2);
        assertTrue(inDir1.size() == 1);
        assertTrue(inDir1.contains(dir1));
        inDir1 = artifactDao.findAllAncestors(dir3);
        assertTrue(inDir1.size() == 1);
        assertTrue(inDir1.contains(dir1));
        inDir1 = artifactDao.findAllAncestors(file5);
        assertTrue(inDir1.size() == 1);
        assertTrue(inDir1.contains(dir1));

        // Tests in dir2
        List<ArtifactDto> inDir2 = artifactDao.findAllAncestors(file1);
        assertTrue(inDir2.size() == 2);
        assertTrue(inDir2.contains(dir1));
        assertTrue(inDir2.contains(dir2));

        // Tests in dir3
        List<ArtifactDto> inDir3 = artifactDao.findAllAncestors(dir4);
        assertTrue(inDir3.size() == 2);
        assertTrue(inDir3.contains(dir1));
        assertTrue(inDir3.contains(dir3));
        inDir3 = artifactDao.findAllAncestors(file4);
        assertTrue(inDir3.size() == 2);
        assertTrue(inDir3.contains(dir1));
        assertTrue(inDir3.contains(dir3));

        // Tests in dir4
        List<ArtifactDto> inDir4 = artifactDao.findAllAncestors(file2);
        assertTrue(inDir4.size() == 3);
        assertTrue(inDir4.contains(dir1));
        assertTrue(inDir4.contains(dir3));
        assertTrue(inDir4.contains(dir4));
        inDir4 = artifactDao.findAllAncestors(file3);
        assertTrue(inDir4.size() == 3);
        assertTrue(inDir4.contains(dir1));
        assertTrue(inDir4.contains(dir3));
        assertTrue(inDir4.contains(dir4));

        // Tests collection
        List<ArtifactDto> list = new ArrayList<ArtifactDto>();
        list.add(file2);
        list.add(file4);
        List<ArtifactDto> multi = artifactDao.findAllAncestors(list);
        assertTrue(multi.size() == 3);
        assertTrue(multi.contains(dir1));
        assertTrue(multi.contains(dir3));
        assertTrue(multi.contains(dir4));
    }

    /**
     * createFile and createDirectory already store each artifact and return a reloaded copy.
     * prepareDummy then gives each copy the cached project and its creator as owner, and create is
     * called on both. Afterwards artifact2's id must be exactly one above artifact1's, and neither
     * may be below AbstractDatabaseProvider.FIELD_MIN_ID.
     */
    public void testIdGeneration() {
        UserDto owner = TestObjectFactory.createUser();
        userDao.create(owner);
        garbage.add(owner);

        ArtifactDto artifact1 = createFile("id_test_file", null, createProject(), owner);
        prepareDummy(artifact1, true);
        ArtifactDto artifact2 = createDirectory("id_test_dir", null, createProject(), owner);
        prepareDummy(artifact2, true);
        artifactDao.create(artifact1);
        artifactDao.create(artifact2);
        garbage.add(artifact1);
        garbage.add(artifact2);

        assertEquals(artifact1.getId() + 1, artifact2.getId().intValue());
        assertTrue(artifact1.getId() >= AbstractDatabaseProvider.FIELD_MIN_ID);
        assertTrue(artifact2.getId() >= AbstractDatabaseProvider.FIELD_MIN_ID);
    }

    /**
     * Sets up two users, one project for each, and three artifacts: docA in projectA and docC with
     * no project, both owned by userA, and docB in projectB owned by userB. After remove,
     * findAllRemoved still lists them. Queried with a user and a one-project list, the result is
     * just that project's document. With userB and a null project list, the result holds only
     * project-less artifacts and includes docC, although docC belongs to userA.
     */
    public void testDelete() {
        UserDto userA = TestObjectFactory.createUser();
        UserDto userB = TestObjectFactory.createUser();
        userDao.create(userA);
        userDao.create(userB);
        garbage.add(userA);
        garbage.add(userB);

        ProjectDto projectA = TestObjectFactory.createProject();
        ProjectDto projectB = TestObjectFactory.createProject();
        projectA.setCreatedBy(userA);
        projectB.setCreatedBy(userB);
        projectDao.create(projectA);
        projectDao.create(projectB);
        garbage.add(projectA);
        garbage.add(projectB);

        ArtifactDto docA = TestObjectFactory.createArtifact();
        ArtifactDto docB = TestObjectFactory.createArtifact();
        ArtifactDto docC = TestObjectFactory.createArtifact();
        docA.setOwner(userA);
        docB.setOwner(userB);
        docC.setOwner(userA);
        docA.setProject(projectA);
        docB.setProject(projectB);
        docC.setProject(null);
        artifactDao.create(docA);
        artifactDao.create(docB);
        artifactDao.create(docC);
        garbage.add(docC);

        artifactDao.remove(docA);
        artifactDao.remove(docB);
        artifactDao.remove(docC);

        List<ArtifactDto> removedArtifacts = artifactDao.findAllRemoved(userA,
                PersistenceUtils.createSingleItemList(projectA.getId()), null);
	    assertEquals(1, removedArtifacts.size());
	    assertProjectDependentArtifacts(removedArtifacts);
        assertTrue(removedArtifacts.contains(docA));
        assertFalse(removedArtifacts.contains(docB));
        assertFalse(removedArtifacts.contains(docC));

        removedArtifacts = artifactDao.findAllRemoved(userB, PersistenceUtils.createSingleItemList(projectB.getId()), null);
	    assertEquals(1, removedArtifacts.size());
	    assertProjectDependentArtifacts(removedArtifacts);
        assertFalse(removedArtifacts.contains(docA));
        assertTrue(removedArtifacts.contains(docB));
        assertFalse(removedArtifacts.contains(docC));

        removedArtifacts = artifactDao.findAllRemoved(userB, null, null);
        assertTrue(removedArtifacts.size() > 0);
	    assertProjectIndependentArtifacts(removedArtifacts);
        assertFalse(removedArtifacts.contains(docA));
        assertFalse(removedArtifacts.contains(docB));
        assertTrue(removedArtifacts.contains(docC));
    }

    /**
     * Uses a project-less directory and child. After create, the parent's scope name is null and
     * the child's is the parent's name. After the parent is renamed, the reloaded child's scope
     * name must differ from the in-memory value and equal the reloaded parent's new name, so the
     * rename rewrites the child's stored scope name.
     */
    public void testScopeName() {
	    ProjectDto project = null;
        ArtifactDto parent = TestObjectFactory.createArtifact();
        parent.setProject(project);
        parent.setTypeId(directoryType);
        parent.setName("Parent");

        ArtifactDto child = TestObjectFactory.createArtifact();
        child.setProject(project);
        child.setParent(parent);
        child.setName("Child");

        // project is null here, so prepareDummy receives false and both artifacts stay
        // project-less.
        prepareDummy(parent, (project != null));
        prepareDummy(child, (project != null));
        artifactDao.create(parent);
        artifactDao.create(child);
        garbage.add(parent);

        // Check scope name
        assertNull(parent.getScopeName());
        assertEquals(parent.getName(), child.getScopeName());

        // Rename parent
        parent.setName(TestObjectFactory.getRandomString());
        artifactDao.update(parent);

        // Check scope name of child
        ArtifactDto child2 = artifactDao.findById(null, child.getId());
        assertFalse(child.getScopeName().equals(child2.getScopeName()));

        ArtifactDto parent2 = artifactDao.findById(null, parent.getId());
        assertEquals(parent2.getName(), child2.getScopeName());
    }

    public void testOwner() {
        UserDto user = TestObjectFactory.createUser();
        userDao.create(user);
        garbage.add(user);

        ArtifactDto artifact = TestObjectFactory.createArtifact();
	    artifact.setProject(null);
        artifact.setOwner(user);
        artifactDao.create(artifact);
        garbage.add(artifact);

        // CREATE and FIND
        /////////////////
        ArtifactDto artifact2 = artifactDao.findById(artifact.getId());
        assertEquals(user, artifact2.getOwner());

        // UPDATE with null - owner cannot be set to null
        /////////////////////////////////////////////////
        artifact2.setOwner(null);
        artifactDao.update(artifact2);

        artifact2 = artifactDao.findById(artifact.getId());
        assertEquals(user, artifact2.getOwner());

        // UPDATE with invalid user - owner cannot be set to invalid value
        //////////////////////////////////////////////////////////////////
        final UserDto invalidUser = new UserDto(Integer.valueOf(-1));
        artifact2.setOwner(invalidUser);
        artifactDao.update(artifact2);

        artifact2 = artifactDao.findById(artifact.getId());
        assertEquals(user, artifact2.getOwner());

        // UPDATE with other user
        /////////////////////////
        UserDto user2 = TestObjectFactory.createUser();
        userDao.create(user2);

        // must set content_last_modified_by as well to trigger update of owner
        if (artifact2.getAdditionalInfo() == null) {
            artifact2.setAdditionalInfo(new ArtifactAdditionalInfoDto());
        }
        artifact2.getAdditionalInfo().setContentLastModifiedBy(user);

        // update owner
        artifact2.setOwner(user2);
        artifactDao.update(artifact2);

        artifact2 = artifactDao.findById(artifact.getId());
        // After this update, content_last_modified_by reads back as the first user and the owner
        // as user2.
        assertEquals(user, artifact2.getAdditionalInfo().getContentLastModifiedBy());
        assertEquals(user2, artifact2.getOwner());
    }

    /**
     * Always calls createProject, so the shared project and its creator exist even for
     * project-less artifacts, and always makes that creator the owner. projectDependent only
     * decides whether the artifact gets the project or null; any project set on the artifact
     * before the call is overwritten.
     */
    protected void prepareDummy(ArtifactDto artifact, boolean projectDependent) {
        ProjectDto project = createProject();
	    if (projectDependent) {
		    artifact.setProject(project);
	    } else {
		    artifact.setProject(null);
	    }
        artifact.setOwner(project.getCreatedBy());
    }

    /**
     * Static, so one project serves every test in the class until tearDownAfterClass clears it.
     */
    private static ProjectDto testProject = null;

    /**
     * On first use, stores the factory project's creator through userDao and then the project
     * itself. Every later call returns that same object without touching the database.
     */
    protected ProjectDto createProject() {
        if (testProject == null) {
            testProject = TestObjectFactory.createProject();
            userDao.create(testProject.getCreatedBy());
            projectDao.create(testProject);
        }
        return testProject;
    }

    /**
     * Deletes the shared creator and project and resets the field, so a later run creates a fresh
     * project; the superclass teardown runs last.
     */
    @Override
    protected void tearDownAfterClass() throws Exception {
        if (testProject != null) {
            userDao.delete(testProject.getCreatedBy());
            projectDao.delete(testProject.getId());
            testProject = null;
        }
        super.tearDownAfterClass();
    }

    /**
     * Stores a directory-typed artifact with the given name, parent, project and owner, then
     * returns a fresh copy loaded by id instead of the DTO passed to create, so callers see stored
     * values.
     */
    protected ArtifactDto createDirectory(String name, ArtifactDto parent, ProjectDto project, UserDto owner) {
        ArtifactDto dir = TestObjectFactory.createArtifact();
        dir.setProject(project);
        dir.setOwner(owner);
        dir.setTypeId(directoryType);
        dir.setName(name);
        dir.setParent(parent);
        artifactDao.create(dir);
        return artifactDao.findById(dir.getId());
    }

    /**
     * Same as createDirectory but with type id 1; testRecursive counts artifacts created here as
     * files through isFile.
     */
    protected ArtifactDto createFile(String name, ArtifactDto parent, ProjectDto project, UserDto owner) {
        ArtifactDto file = TestObjectFactory.createArtifact();
        file.setProject(project);
        file.setOwner(owner);
        file.setTypeId(1);
        file.setName(name);
        file.setParent(parent);
        artifactDao.create(file);
        return artifactDao.findById(file.getId());
    }

    /**
     * Fails if the artifact, or its parent when one is set, carries a project.
     */
    protected void assertProjectIndependentArtifact(ArtifactDto artifact) {
        assertNull(artifact.getProject());
        if (artifact.getParent() != null) {
            assertNull(artifact.getParent().getProject());
        }
    }

    /**
     * Requires a project with a non-null id. A null project ends the test with a
     * NullPointerException instead of an assertion failure.
     */
    protected void assertProjectDependentArtifact(ArtifactDto artifact) {
        assertNotNull(artifact.getProject().getId());
    }

	/**
	 * Applies the single-artifact check to each element. The raw list is cast element by element,
	 * so an element that is not an ArtifactDto raises ClassCastException.
	 */
	protected void assertProjectIndependentArtifacts(List artifacts) {
		for (final Iterator it=artifacts.iterator(); it.hasNext(); ) {
			assertProjectIndependentArtifact((ArtifactDto)it.next());
		}
	}

	/**
	 * The project-bound counterpart, applied to each element in turn.
	 */
	protected void assertProjectDependentArtifacts(List artifacts) {
		for (final Iterator it=artifacts.iterator(); it.hasNext(); ) {
			assertProjectDependentArtifact((ArtifactDto)it.next());
		}
	}
}
