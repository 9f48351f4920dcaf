package com.oblavel.codebeamer.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Documents: files uploaded into a folder, downloaded and deleted; and the rules they rest on.
 */
class FilesAndFoldersTest extends ArtifactsTestBase {

	/**
	 * Sorted, so the assertions below do not depend on the order in which the manager returns the
	 * children.
	 */
	private static List<String> names(List<? extends NamedDto> artifacts) {
		return artifacts.stream().map(NamedDto::getName).sorted().collect(Collectors.toList());
	}

	@Test
	void uploadDownloadAndDeleteFilesInFolder() throws Exception {
		ArtifactManager artifactManager = (ArtifactManager) getBean("artifactManager");
		UserDto admin = admin();
		ProjectDto project = createProject("Files and folders");

		// A DIR artifact with no parent sits at the top of the project; create sets the id that
		// the files below are filed under.
		ArtifactDto folder = new ArtifactDto(ArtifactManager.DIR, null, "Specifications");
		folder.setProject(project);
		artifactManager.create(admin, folder, null, null);
		ArtifactDto first = createFile(project, folder, "first.txt", "first content");
		ArtifactDto second = createFile(project, folder, "second.txt", "second content");
		assertEquals(Arrays.asList("first.txt", "second.txt"), names(artifactManager.findNonRemovedByParent(admin, folder.getId())));

		assertEquals("first content", text(artifactManager.getContent(admin, artifactManager.findById(admin, first.getId()), null)));
		// the size of the content is kept with the revision (the search indexes documents with a size only)
		assertEquals(Long.valueOf("first content".length()), artifactManager.findById(admin, first.getId()).getFileSize());

		// delete removes the file outright, not into the trash: findById then returns null, and
		// the sibling stays listed.
		artifactManager.delete(admin, second.getId(), null);
		assertEquals(Arrays.asList("first.txt"), names(artifactManager.findNonRemovedByParent(admin, folder.getId())));
		assertNull(artifactManager.findById(admin, second.getId()));
	}

	@Test
	void renamingToTheNameOfASiblingIsRefused() throws Exception {
		ArtifactManager artifactManager = (ArtifactManager) getBean("artifactManager");
		ProjectDto project = createProject("Name conflicts");
		createFile(project, null, "plan.txt", "plan");
		ArtifactDto other = createFile(project, null, "draft.txt", "draft");

		ArtifactDto renamed = artifactManager.findById(admin(), other.getId());
		renamed.setName("plan.txt");
		// The update is refused because "plan.txt" already exists in the same parent, the project
		// root.
		assertThrows(ArtifactNameConflictException.class, () -> artifactManager.update(admin(), renamed, null, null));
	}

	@Test
	void removedFolderTakesItsContentToTheTrashAndBack() throws Exception {
		ArtifactManager artifactManager = (ArtifactManager) getBean("artifactManager");
		UserDto admin = admin();
		ProjectDto project = createProject("Trash");
		ArtifactDto folder = new ArtifactDto(ArtifactManager.DIR, null, "Old");
		folder.setProject(project);
		artifactManager.create(admin, folder, null, null);
		ArtifactDto file = createFile(project, folder, "old.txt", "old");

		// Only the folder id is passed. Its file is taken along at deleted level 2 but is not
		// listed among the removed artifacts; only "Old" is.
		artifactManager.remove(admin, Arrays.asList(folder.getId()), null);
		assertEquals(Arrays.asList("Old"), names(artifactManager.findAllRemoved(admin, project.getId())));
		assertEquals(2, artifactManager.findById(admin, file.getId()).getDeletedLevel());

		// Restoring the folder puts the file back to level 0 and back into the folder's listing.
		artifactManager.restore(admin, Arrays.asList(folder.getId()), null);
		assertEquals(0, artifactManager.findById(admin, file.getId()).getDeletedLevel());
		assertEquals(Arrays.asList("old.txt"), names(artifactManager.findNonRemovedByParent(admin, folder.getId())));
	}

	@Test
	void namesAreRefusedOrStoredFlat() throws Exception {
		ArtifactManager artifactManager = (ArtifactManager) getBean("artifactManager");
		ProjectDto project = createProject("Names");

		// a name of markup only is refused, nothing is stored
		assertThrows(ArtifactNameConflictException.class, () -> createFile(project, null, "<b></b>", "none"));
		// No FILE artifact exists in the project, so the refused upload left nothing behind.
		assertEquals(0, artifactManager.findByProjectAndType(admin(), project.getId(), ArtifactManager.FILE).size());

		// path separators cannot make nested paths: they become dashes
		ArtifactDto flat = createFile(project, null, "specs/v1\\draft.txt", "flat");
		// Both "/" and "\" are replaced, so "specs/v1\draft.txt" is stored as
		// "specs-v1-draft.txt".
		assertEquals("specs-v1-draft.txt", artifactManager.findById(admin(), flat.getId()).getName());
	}
}
