/*
 * Subclass of EntityIndexer that re-declares its indexing, deletion and index directory methods so
 * that classes in this test package can call them, and that replaces the incremental indexing
 * decision with a settable flag. Each single-type index override runs the superclass method and
 * then closes the indexer, so a test that calls one must not expect the indexer to stay open
 * afterwards. indexAll and the deletion methods add no close of their own. The flag is a plain
 * field that starts false.
 */
package com.oblavel.codebeamer.search.test;

import com.oblavel.codebeamer.search.EntityIndexer;
import com.oblavel.codebeamer.test.MockObjectFactory;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.index.Term;

/**
 * Make sure that the indexing methods are accessible to the tests.
 * The single-type indexing methods close the indexer after they ran.
 */
public class EntityIndexerTester extends EntityIndexer {

	/**
	 * Only setIncrementalIndexing changes it; ExternalIndexTests sets it to true before using the
	 * indexer.
	 */
	private boolean incrementalIndexing = false;
	
	public EntityIndexerTester() {
		// EntityIndexer needs a servlet context, and the one from MockObjectFactory lets this
		// class be built inside a unit test.
		super(MockObjectFactory.createServletContext());
	}

	@Override
	public void deleteAllDocuments() {
		super.deleteAllDocuments();
	}

	@Override
	public int deleteDocuments(Term term) throws IOException {
		return super.deleteDocuments(term);
	}

	@Override
	public void indexAll() throws IOException {
		super.indexAll();
	}

	@Override
	protected void indexUsers() throws IOException {
		super.indexUsers();
		// Closing right after the run follows the class comment; every index override below except
		// indexAll does the same.
		super.close();
	}
	
	@Override
	protected void indexProjects() throws IOException {
		super.indexProjects();
		super.close();
	}
	
	@Override
	protected void indexTrackerItems() throws IOException {
		super.indexTrackerItems();
		super.close();
	}
	
	@Override
	protected void indexTrackerItemComments() throws IOException {
		super.indexTrackerItemComments();
		super.close();
	}

	@Override
	protected void indexTrackerItemAttachments() throws IOException {
		super.indexTrackerItemAttachments();
		super.close();
	}

	@Override
	protected void indexForumPosts() throws IOException {
		super.indexForumPosts();
		super.close();
	}

	@Override
	protected void indexBuilds() throws IOException {
		super.indexBuilds();
		super.close();
	}

	@Override
	protected void indexEntityLabels() throws IOException {
		super.indexEntityLabels();
		super.close();
	}

	@Override
	protected void indexScmCommits() throws IOException {
		super.indexScmCommits();
		super.close();
	}

	/**
	 * Declared public, so unlike its protected siblings it can be called from any package.
	 */
	@Override
	public void indexArtifacts() throws IOException {
		super.indexArtifacts();
		super.close();
	}

	@Override
	protected void indexArtifactComments() throws IOException {
		super.indexArtifactComments();
		super.close();
	}

	@Override
	protected File getIndexDir() {
		return super.getIndexDir();
	}

	/**
	 * Answers from the local flag instead of delegating to the superclass.
	 */
	@Override
	public boolean isIncrementalIndexing() {
		return incrementalIndexing;
	}

	public void setIncrementalIndexing(boolean incrementalIndexing) {
		this.incrementalIndexing = incrementalIndexing;
	}
}
