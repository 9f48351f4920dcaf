/*
 * Runs a fixed full-text search against the Lucene index that EntityIndexerTester opens, then
 * checks how the hits are capped and ordered. onSetUp creates the indexer with incremental
 * indexing on but indexes nothing, so the index must already hold documents, and runQuery asserts
 * that it does. runQuery builds the type terms and field names, then calls SearchManager's
 * protected getLuceneDocuments through a nested subclass. The test then opens a second searcher to
 * load each hit's stored fields and walks the hits in rank order. It checks that scores descend,
 * where user documents sit, and that dates run in order among equal scores.
 */
package com.oblavel.codebeamer.search.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.search.SearchManager;
import com.oblavel.codebeamer.manager.search.SearchResults;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.search.ArtifactIndexer;
import com.oblavel.codebeamer.search.BuildIndexer;
import com.oblavel.codebeamer.search.EntityIndexer;
import com.oblavel.codebeamer.search.EntityLabelIndexer;
import com.oblavel.codebeamer.search.ForumPostIndexer;
import com.oblavel.codebeamer.search.IdentifiableDtoIndexer;
import com.oblavel.codebeamer.search.ProjectIndexer;
import com.oblavel.codebeamer.search.PropertiesToFieldsCollector;
import com.oblavel.codebeamer.search.PropertyFieldAssignment;
import com.oblavel.codebeamer.search.ScmChangeSetIndexer;
import com.oblavel.codebeamer.search.TrackerItemAttachmentIndexer;
import com.oblavel.codebeamer.search.TrackerItemCommentIndexer;
import com.oblavel.codebeamer.search.TrackerItemIndexer;
import com.oblavel.codebeamer.search.UserIndexer;
import com.oblavel.codebeamer.struts.DateRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TopDocs;

/**
 * Test permission filtering against an external index.
 */
public class ExternalIndexTests extends AbstractPersistenceTests {
	/**
	 * Taken from the application configuration, so the query is analysed the same way Config
	 * specifies for searching.
	 */
	private static final Analyzer analyzer = Config.getSearchAnalyzer();

    /**
     * Recreated in every onSetUp; used for the document count check and for opening searchers.
     */
    private EntityIndexerTester indexer;
    
    /**
     * Only widens access: the override calls straight through to the superclass with the same
     * arguments, which lets runQuery invoke it.
     */
    private class PublicSeachManager extends SearchManager {

		@Override
		protected TopDocs getLuceneDocuments(Analyzer searchAnalyzer,
				IndexSearcher searcher, SearchResults result,
				Set<Integer> projIds, String searchPattern,
				boolean isLuceneQuery, List<Term> typeTermProjectAware,
				List<Term> typeTermGeneral, List<String> fields,
				List<Integer> owners, DateRange created, DateRange modified)
				throws IOException, ParseException {
			return super.getLuceneDocuments(searchAnalyzer, searcher, result,
					projIds, searchPattern, isLuceneQuery, typeTermProjectAware,
					typeTermGeneral, fields, owners, created, modified);
		}
    }
	
	@Override
    protected void onSetUp() throws Exception {
    	super.onSetUp();
    	
    	indexer = new EntityIndexerTester();
    	// Set before any other use of the indexer; EntityIndexerTester only stores this value and
    	// returns it from isIncrementalIndexing.
    	indexer.setIncrementalIndexing(true);
    }
        
    public void testCBWithGeneralQuery() throws Exception {
        // TreeSet keeps the project IDs sorted and ignores duplicates; the set is passed unchanged
        // as the project filter to runQuery.
        Set<Integer> projIds = new TreeSet<Integer>();
        
        // fill the list with real project ID-s 
        projIds.add(37);
        projIds.add(254);
        projIds.add(420);
        projIds.add(265);
        projIds.add(360);
        projIds.add(346);
        projIds.add(413);
        projIds.add(391);
        projIds.add(408);
        projIds.add(425);
        projIds.add(424);
        projIds.add(428);
        projIds.add(405);
        
        // run query
        final TopDocs hits = runQuery("jdoe", projIds);
        
        // some naive simple testing
        assertNotNull(hits);
        // The query must match more documents than the configured hit limit, while scoreDocs is
        // cut to exactly that limit, so the test only passes on an index with enough matching
        // content.
        assertTrue(hits.totalHits > Config.getMaxSearchHits() && hits.scoreDocs.length == Config.getMaxSearchHits());
        
        // make sure that items are sorted
        final Term userTerm = IdentifiableDtoIndexer.getTermByClass(UserDto.class);
        // A different searcher from the one runQuery opened and closed; it resolves each hit's
        // document number to stored fields and is closed at the end of the test.
        final IndexSearcher indexSearcher = indexer.getIndexSearcher();
        int userCount = 0;
        final Set<Integer> userPos = new TreeSet<Integer>();
        
        // Starting at the largest float makes the first hit open a new score level. For example,
        // scores 2.0, 2.0, 1.5 count as two levels: 2.0 is below the start, the second 2.0 is
        // equal, and 1.5 is lower again.
        float lastScore = Float.MAX_VALUE;
        // These hold the previous hit's dates within the current score level and are reset in the
        // else branch whenever the score changes.
        Integer lastModified = Integer.MAX_VALUE;
        Integer lastCreated = Integer.MAX_VALUE;
        int scoreLevelCount = 0;
        final int len = hits.scoreDocs.length;
        for(int i = 0; i < len; i++) {
        	// The user check below looks for a stored field whose name is the text of the user
        	// type term.
        	final Document doc = indexSearcher.doc(hits.scoreDocs[i].doc);
        	
        	// check if score is in descending order
        	assertTrue(hits.scoreDocs[i].score <= lastScore);
        	
        	//  count score levels
        	if (hits.scoreDocs[i].score < lastScore) {
        		scoreLevelCount++;
        	}
        	
        	//  find user documents and store indices
        	if (doc.get(userTerm.text()) != null) {
        		final int offsetPos = i;
        		// The message carries the rank so a failure shows where the user document
        		// appeared.
        		assertTrue("User document found at position " + offsetPos, offsetPos < Config.getMaxSearchHits());
        		userPos.add(offsetPos);
        		userCount++;
        	}

        	// within the same score level the modification and creation dates must not decrease
        	if (hits.scoreDocs[i].score == lastScore) {
				// Among equal scores the dates may only stay equal or grow, so tied hits are
				// expected in ascending modified and created order. A hit without the field is
				// skipped and keeps the previous value for the next comparison.
				if (doc.get("modified_at") != null) {
					// Stored dates are parsed as decimal int strings; any other value makes
					// Integer.valueOf throw and the test error out.
					Integer modified = Integer.valueOf(doc.get("modified_at"));
					assertTrue(lastModified <= modified);
	        		lastModified = modified;
				}
				
				if (doc.get("created_at") != null) {
					Integer created = Integer.valueOf(doc.get("created_at"));
					assertTrue(lastCreated <= created);
	        		lastCreated = created;
				}
        	} else {
        		// reset modified-at and created-at on score change to the first hit of the new level.
        		lastModified = doc.get("modified_at") != null ? Integer.valueOf(doc.get("modified_at")) : Integer.MIN_VALUE;
        		// Each tracker restarts from the first hit of the new level, or from
        		// Integer.MIN_VALUE when the field is missing, so any later date in that level
        		// passes.
        		lastCreated = doc.get("created_at") != null ? Integer.valueOf(doc.get("created_at")) : Integer.MIN_VALUE;
        	}
        	
        	// Updated last so that the comparisons above always see the previous hit's score.
        	lastScore = hits.scoreDocs[i].score;
        }
        
        // check if score grouping is correct
        assertEquals(17, userCount);
        // Both counts, 17 user hits and 30 distinct score levels, are tied to one particular
        // index, analyzer and hit limit; changing any of them changes the expected numbers.
        assertEquals(30, scoreLevelCount);
        
        EntityIndexer.closeIndexSearcher(indexSearcher);
    }

	/**
	 * Build and run some pre-determined queries for testing purposes
	 * @param pattern the pattern to search for.
	 * @param projIds the projects to search in.
	 * @return the TopDocs returned by the query to be able to test the results.
	 * @throws Exception thrown in some cases...
	 */
	private TopDocs runQuery(final String pattern, final Set<Integer> projIds) throws Exception {
		// Declared before the try so finally can reach it; it is still null if the document count
		// assertion fails.
		IndexSearcher indexSearcher = null;
		try {
			// Fails early on an empty index, since nothing in this class builds one.
			assertTrue(indexer.numDocs() > 0);
	        
	        // prepare base data
			indexSearcher = indexer.getIndexSearcher();
	        PublicSeachManager manager = new PublicSeachManager();
	        // Result holder created with the same hit limit the test later compares against.
	        SearchResults result = new SearchResults(Config.getMaxSearchHits()); 
	                
	        List<Term> typesGeneral = new LinkedList<Term>();
	        List<Term> typesProjectAware = new LinkedList<Term>();
	        List<String> fields = new LinkedList<String>();
	        // Collects field assignments from every searched indexer; only their field names are
	        // used, in collection order, with no duplicate removal.
	        List<PropertyFieldAssignment> searchPfaList = new ArrayList<PropertyFieldAssignment>();
	        PropertiesToFieldsCollector collector = new PropertiesToFieldsCollector();
	        
	        typesGeneral.add(IdentifiableDtoIndexer.getTermByClass(UserDto.class));
	        searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(UserIndexer.class));
	
	        // Artifacts go into both type lists, but their fields are collected only once,
	        // together with the project-aware types below.
	        typesGeneral.add(IdentifiableDtoIndexer.getTermByClass(ArtifactDto.class));
	
	        typesGeneral.add(IdentifiableDtoIndexer.getTermByClass(LabelDto.class));
	        searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(EntityLabelIndexer.class));
	
	        typesGeneral.add(IdentifiableDtoIndexer.getTermByClass(ProjectDto.class));
	        searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(ProjectIndexer.class));
	
	        typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ArtifactDto.class));
	        searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(ArtifactIndexer.class));
	
	        typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ForumPostDto.class));
	        searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(ForumPostIndexer.class));
	
	        typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(BuildDto.class));
	        searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(BuildIndexer.class));
	
	        typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(ScmChangeSetDto.class));
	        searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(ScmChangeSetIndexer.class));
	
	        typesProjectAware.add(IdentifiableDtoIndexer.getTermByClass(TrackerItemDto.class));
	        searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(TrackerItemIndexer.class));
	        // Tracker items contribute fields from three indexers, for items, comments and
	        // attachments, under a single type term.
	        searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(TrackerItemCommentIndexer.class));
	        searchPfaList.addAll(collector.getPropertiesToFieldsForIndexer(TrackerItemAttachmentIndexer.class));
	        // Reduces the assignments to the plain field names that getLuceneDocuments takes.
	        for (PropertyFieldAssignment pfa : searchPfaList) {
	        	fields.add(pfa.getField());
	        }
	        
	        // last pieces: get and return result
	        final TopDocs hits = manager.getLuceneDocuments(analyzer, indexSearcher, result, projIds, pattern, false, typesProjectAware, typesGeneral, fields, null, null, null);
			// The call passes false for isLuceneQuery and null for owners and both date ranges.
			// The returned TopDocs holds only document numbers and scores, so callers that need
			// stored fields open their own searcher, since finally closes this one.
			return hits;
		} finally {
            // Runs on success and on failure, so the searcher is released either way.
            EntityIndexer.closeIndexSearcher(indexSearcher);
		}
	}
}
