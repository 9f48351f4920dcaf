/*
 * Exercises temporary content uploads in a project's document tree. testTemporaryContent first
 * calls createTestDocuments for a fresh root directory holding one document and adds ten more
 * documents to it. It then uploads temporary content to one listed child and checks that exactly
 * that child reports the admin as temp owner.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactAdditionalInfoDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.log4j.Logger;

public class DocumentManagerTests extends AbstractDocumentTreeTests {
	
	public static final Logger logger = Logger.getLogger(DocumentManagerTests.class);

	public void testTemporaryContent() throws Exception {
        ProjectDto project = getProject();
        UserDto admin = getProjectAdmin();
	    ArtifactDto rootDir = createTestDocuments();

        // Finds the new directory among the project's root objects by its randomly suffixed name,
        // as seen by the admin.
        ArtifactDto testRoot = documentManager.getRootObjectStatusByProjectId(project.getId(), rootDir.getName(), admin.getId());
        assertNotNull(testRoot);
        assertEquals(rootDir, testRoot);
	    
        //create 10 artifacts in the root dir
        for (int i = 0; i < 10; i++) {
            final ArtifactDto doc = TestObjectFactory.createArtifact();
            doc.setProject(project);
            doc.setParent(rootDir);
            String content = TestObjectFactory.getRandomString();
            ActionData actionData = new ActionData(null, null, new ByteArrayInputStream(content.getBytes()), null);
            artifactManager.create(getProjectAdmin(), doc, actionData);
        }

        List<ArtifactDto> rootContent = documentManager.getDocumentAttributesByParentId(project.getId(), rootDir.getId(), admin.getId(), false);
        // Eleven children: the document made by createTestDocuments plus the ten created in the
        // loop.
        assertEquals(11, rootContent.size());
        
        //select one and set temporary content
        ArtifactDto doc = rootContent.get(0);
        String tempContent = TestObjectFactory.getRandomString();
        ActionData actionData = new ActionData(null, null, new ByteArrayInputStream(tempContent.getBytes()), null);
        artifactManager.uploadTemporary(admin, doc, actionData);
        
        //verify that it was modified
        ArtifactDto testDoc = documentManager.getDocumentById(doc.getId(), admin.getId());
        assertNotNull(testDoc.getAdditionalInfo().getTempOwner());
        assertEquals(admin, testDoc.getAdditionalInfo().getTempOwner());
        
        //verify that the tempowner field is set on one document
        rootContent = documentManager.getDocumentAttributesByParentId(project.getId(), rootDir.getId(), admin.getId(), false);
        int tempCnt = 0;
        for (ArtifactDto nextDoc : rootContent) {
            // getAdditionalInfo is called on every listed child, so the test needs each document
            // in the listing to carry non-null additional info.
            if (nextDoc.getAdditionalInfo().getTempOwner() != null) {
                assertEquals(admin, nextDoc.getAdditionalInfo().getTempOwner());
                tempCnt++;
            }
        }
        
        // Exactly one, so the temporary upload must not mark any sibling.
        assertEquals(1, tempCnt);
	}
	
    /**
    * Creates some test documents and directories.
    * 
    * @return ArtifactDto the root directory of the directory tree created for the tests
    * @throws Exception
    */
    private ArtifactDto createTestDocuments() throws Exception {
        ArtifactDto rootDirectory = null;

        // create an empty directory
        ArtifactDto doc = new ArtifactDto();
        doc.setProject(getProject());

        // A five-character random suffix makes a clash with directories from earlier runs
        // unlikely, which the by-name root lookup in testTemporaryContent depends on.
        doc.setName("testDir" + TestObjectFactory.getRandomString(5));
        doc.setParent(null);
        doc.setTypeId(2);

        artifactManager.create(getProjectAdmin(), doc, new ActionData("Test directory", "".toString(), null));
        rootDirectory = doc;
        
        // create a document which has content too
        doc = new ArtifactDto();
        doc.setProject(getProject());

        doc.setName("Test document " + TestObjectFactory.getRandomString(5));
        doc.setParent(rootDirectory);
        // Type 1 with a new ArtifactAdditionalInfoDto, unlike the type 2 directory above, which
        // gets none set.
        doc.setTypeId(1);
        doc.setAdditionalInfo(new ArtifactAdditionalInfoDto());

        artifactManager.create(getProjectAdmin(), doc, new ActionData("Test document", "".toString(), new ByteArrayInputStream("Test content".getBytes()), null));

        // Only the root directory is added to garbage; the document created inside it is not
        // registered separately.
        garbage.add(rootDirectory);

        return rootDirectory;
    }
}
