/*
 * Builds fixed artifact trees in the current project for document tests and returns them as
 * TreeMaps keyed by each artifact's path, so iteration runs in ascending path order. Only the
 * top-level nodes of each tree are added to the inherited garbage list. lookupArtifact re-reads
 * one node of a returned map through artifactDao and checks its path, and deleteTree removes each
 * node of such a map by id. A map must therefore come from one of the create methods before it is
 * passed to either of the other two.
 */
package com.oblavel.codebeamer.manager.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.test.AbstractProjectPersistenceTests;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public abstract class AbstractDocumentTreeTests extends AbstractProjectPersistenceTests {

	private static final Logger logger = Logger.getLogger(AbstractDocumentTreeTests.class);

	/**
	 * Creates the following tree
	 * 
	 * <pre>
	 *  Introduction.wki
	 *  images/
	 *    duke.gif
	 *    logos/
	 *      acme.gif
	 *      sun.gif
	 *    people/
	 *      alice.jpg
	 *      bob.jpg
	 * examples/
	 *   tutorial.doc
	 *   README.txt
	 * examples/pictures/
	 *   duke.gif
	 * </pre>
	 * 
	 * @return the created artifacts keyed by their path
	 */
	protected TreeMap<String, ArtifactDto> createTree1() {
		TreeMap<String, ArtifactDto> tree = new TreeMap<String, ArtifactDto>();

		// Type 2 is used for directories and 1 for documents throughout, and a null parent places
		// the node at the project root, as the tree in the comment above shows.
		ArtifactDto wiki = createArtifact(1, "Introduction.wki", null);
		ArtifactDto images = createArtifact(2, "images", null);
		ArtifactDto examples = createArtifact(2, "examples", null);
		ArtifactDto pictures = createArtifact(2, "pictures", examples);

		// Only the three root nodes are registered as garbage; pictures and all deeper nodes are
		// not added one by one.
		this.garbage.add(wiki);
		this.garbage.add(images);
		this.garbage.add(examples);

		tree.put(wiki.getPath(), wiki);
		tree.put(images.getPath(), images);
		tree.put(examples.getPath(), examples);
		tree.put(pictures.getPath(), pictures);

		ArtifactDto duke = createArtifact(1, "duke.gif", images);
		tree.put(duke.getPath(), duke);

		ArtifactDto logos = createArtifact(2, "logos", images);
		tree.put(logos.getPath(), logos);
		ArtifactDto intl = createArtifact(1, "acme.gif", logos);
		tree.put(intl.getPath(), intl);
		ArtifactDto sun = createArtifact(1, "sun.gif", logos);
		tree.put(sun.getPath(), sun);

		ArtifactDto people = createArtifact(2, "people", images);
		tree.put(people.getPath(), people);
		ArtifactDto alice = createArtifact(1, "alice.jpg", people);
		tree.put(alice.getPath(), alice);
		ArtifactDto bob = createArtifact(1, "bob.jpg", people);
		tree.put(bob.getPath(), bob);

		ArtifactDto tutorial = createArtifact(1, "tutorial.doc", examples);
		tree.put(tutorial.getPath(), tutorial);
		ArtifactDto readme = createArtifact(1, "README.txt", examples);
		tree.put(readme.getPath(), readme);

		// The second duke.gif differs from the first only in its parent; it is keyed by its own
		// getPath, so if both paths were equal this put would replace the earlier entry.
		ArtifactDto duke2 = createArtifact(1, "duke.gif", pictures);
		tree.put(duke2.getPath(), duke2);

		logger.debug(tree.keySet());

		return tree;
	}

	/**
	 * <pre>
	 *  images/
	 *    logos/
	 *      acme.gif
	 *  releases/
	 *    release1/
	 *      Introduction.wki
	 *      examples/
	 *        tutorial.doc
	 *        README.txt
	 *    release2/
	 * </pre>
	 * 
	 */
	protected TreeMap<String, ArtifactDto> createTree2() {
		// Reuses names from createTree1 (images, logos, acme.gif, Introduction.wki, examples)
		// under different parents, and release2 is left as an empty directory.
		TreeMap<String, ArtifactDto> tree = new TreeMap<String, ArtifactDto>();

		ArtifactDto images = createArtifact(2, "images", null);
		ArtifactDto logos = createArtifact(2, "logos", images);
		ArtifactDto intl = createArtifact(1, "acme.gif", logos);

		ArtifactDto releases = createArtifact(2, "releases", null);
		ArtifactDto release1 = createArtifact(2, "release1", releases);
		ArtifactDto wiki = createArtifact(1, "Introduction.wki", release1);
		ArtifactDto examples = createArtifact(2, "examples", release1);
		ArtifactDto tutorial = createArtifact(1, "tutorial.doc", examples);
		ArtifactDto readme = createArtifact(1, "README.txt", examples);
		ArtifactDto release2 = createArtifact(2, "release2", releases);

		// As in createTree1, only the two root nodes, images and releases, go into garbage.
		this.garbage.add(images);
		this.garbage.add(releases);

		tree.put(images.getPath(), images);
		tree.put(logos.getPath(), logos);
		tree.put(intl.getPath(), intl);

		tree.put(releases.getPath(), releases);
		tree.put(release1.getPath(), release1);
		tree.put(wiki.getPath(), wiki);
		tree.put(examples.getPath(), examples);
		tree.put(tutorial.getPath(), tutorial);
		tree.put(readme.getPath(), readme);
		tree.put(release2.getPath(), release2);

		logger.debug(tree.keySet());

		return tree;
	}

	/**
	 * Finds the given Document and checks document id and path.
	 * 
	 * @param tree
	 *            the tree of the referenced document.
	 * @param path
	 *            the path
	 */
	protected ArtifactDto lookupArtifact(Map<String, ArtifactDto> tree, String path) {
		assertNotNull(tree);
		assertNotNull(path);
		ArtifactDto obj = null;

		if ((tree != null) && (path != null)) {
			obj = tree.get(path);
			assertNotNull(obj);
			if (obj != null) {
				// Returns the copy loaded by the map entry's id rather than the map's own DTO, and
				// the path assertion below checks that the stored path still equals the key the
				// entry was found under.
				obj = this.artifactDao.findById(obj.getId());
				assertNotNull(obj);
				assertEquals(path, obj.getPath());
			}
		}

		return obj;
	}

	/**
	 * Deletes the given Document tree.
	 * 
	 * @param tree
	 *            the tree
	 */
	public void deleteTree(TreeMap<String, ArtifactDto> tree) {
		// Deletes in the map's ascending path order, one artifactDao.delete call per node, using
		// the id each DTO received when it was created.
		for (ArtifactDto node : tree.values()) {
			this.artifactDao.delete(node.getId());
		}
	}

}
