/*
 * Integration tests that run the entity indexer against a live persistence layer and a Lucene
 * index, and check that each kind of stored entity becomes exactly one searchable document. Most
 * tests follow one cycle: run the matching index method, clear the index, create a fixture in the
 * database with parent rows first, index again, then query through an IndexSearcher by primary-key
 * term, full-text field, owner id and foreign-key fields. Cleanup in finally closes the searcher
 * and deletes fixture rows child first. The document is then deleted by its key term and the count
 * is checked. Shared helpers check the index directory's state and single-document term lookups,
 * and the boost tests compare hit order with configured field weights.
 */
package com.oblavel.codebeamer.search.test;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.BuildDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ScmChangeSetDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.test.AbstractPersistenceTests;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.EntityIndexer;
import com.oblavel.codebeamer.search.IdentifiableDtoIndexer;
import com.oblavel.codebeamer.search.PropertiesToFieldsCollector;
import com.oblavel.codebeamer.search.PropertyFieldAssignment;
import com.oblavel.codebeamer.search.query.NaturalWordFuzzyLikeThisQuery;
import com.oblavel.codebeamer.servlet.docs.DocumentScc;
import com.oblavel.codebeamer.test.TestObjectFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.LockObtainFailedException;

/**
 * DAOs and the application context come from the persistence base class. The assertions assume the
 * index holds only the current test's fixtures, which is why every test clears it before it counts
 * documents.
 */
public class IndexerTests extends AbstractPersistenceTests {

    private static final Logger logger = Logger.getLogger(IndexerTests.class);

	/**
	 * The same analyzer parses every query here and opens the writer in the consistency check.
	 * Queries are therefore tokenized the way Config's search analyzer tokenizes, and a query
	 * analyzed differently from the indexed text could miss the single expected hit.
	 */
	private static final Analyzer analyzer = Config.getSearchAnalyzer();

	/**
	 * Document store used by testArtifacts to check in the Word resource as artifact content, so
	 * the indexer has a document body to extract the searched words from.
	 */
	private static final DocumentScc documentScc = DocumentScc.getInstance("db");

	/**
	 * Replaced before every test, so settings such as the incremental flag do not carry over
	 * between tests. testFullReIndexing builds its own subclass instance instead of using this
	 * one.
	 */
	private EntityIndexerTester indexer;

    /**
     * Incremental mode is switched on before the index is cleared. The per-entity tests depend on
     * it: a second index run after a preliminary one adds only the rows created since, which is
     * how their counts come out at exactly 1.
     */
    @Override
	protected void onSetUp() throws Exception {
		super.onSetUp();
		//=== use fresh indexer
		indexer = new EntityIndexerTester();
		indexer.setIncrementalIndexing(true);
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
	}

	/**
	 * Full rebuild check. Once every user is flagged unindexed, one incremental run must produce
	 * one document per user row, so the document count must equal the size of findAll.
	 */
	@SuppressWarnings("rawtypes")
    public void testFullUsers() throws Exception {
		//=== prepare database
		userDao.setAllUnIndexed();
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		// Throughout these tests numDocs is expected to report -1 right after deleteAllDocuments,
		// as opposed to 0 after deleteDocuments has removed the last document.
		assertEquals(-1, indexer.numDocs());
		//=== create all indexed docs
		indexer.indexUsers();
		List users = userDao.findAll();
		assertEquals(users.size(), indexer.numDocs());
	}

	/**
	 * Round trip for one user whose name is made of CJK characters. It shows that the analyzer
	 * turns such text into the same tokens when indexing and when parsing the query.
	 */
	public void testUsers() throws Exception {
		//=== first index all users, so we deleted them on the next step
		indexer.indexUsers();
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
		//=== prepare database
		UserDto user = TestObjectFactory.createUser();
		user.setName(TestObjectFactory.createChineseCharacters());
		userDao.create(user);
		// The key term is built before indexing from the user's identity. It is reused for the
		// primary-key lookup and for the final deleteDocuments call after the database row is
		// gone.
		Term userTerm = IdentifiableDtoIndexer.getTermByIdentifiableDto(user);
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexUsers();
			// The boolean result is discarded here, so only the assertFalse branches inside the
			// helper can fail the test at this point. A leftover write.lock or a missing directory
			// would return false unnoticed.
			testValidClosedState();
			// One document is expected because the preliminary indexUsers call already flagged
			// every existing user as indexed, so the incremental run after the wipe adds only the
			// new fixture.
			assertEquals(1, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, userTerm);
			//=== full text search
			QueryParser qp = new QueryParser("text", analyzer);
			// With the AND operator every token the analyzer derives from the name must occur in
			// the same document, so a match on only some of the characters does not produce the
			// expected hit.
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			Query query = qp.parse(user.getName());
			TopDocs hits = indexSearcher.search(query, 100);
			assertEquals(1, hits.totalHits);

		} finally {
			// The searcher is closed before the database rows are removed. The index document
			// outlives the user row and is only removed after the finally block, by its key term.
			EntityIndexer.closeIndexSearcher(indexSearcher);
			userDao.delete(user);
		}
		//=== remove obsolete indexed doc
		int deleted = indexer.deleteDocuments(userTerm);
		// deleteDocuments returns how many documents the term removed. 1 shows that the key term
		// was unique, and the count of 0 that follows shows that nothing else was indexed.
		assertEquals(1, deleted);
		assertEquals(0, indexer.numDocs());
	}

	/**
	 * Test project index.
	 *
	 * @throws Exception
	 */
	public void testProjects() throws Exception {
		//=== first index all projects, so we deleted them on the next step
		indexer.indexProjects();
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
		//=== prepare database
		ProjectDto project = TestObjectFactory.createProject();
		// The category is a freshly generated pattern that no existing project uses, so the
		// category search can only hit the fixture. Its hit shows that category text goes into the
		// general text field alongside the name.
		String category = TestObjectFactory.createNotExistingPattern("project_category");
		project.setCategory(category);
		project.setName(TestObjectFactory.createChineseCharacters());
		// The creator row must exist before the project row that refers to it. The finally block
		// deletes the project first, then the creator.
		userDao.create(project.getCreatedBy());
		projectDao.create(project);
		Term projectTerm = IdentifiableDtoIndexer.getTermByIdentifiableDto(project);
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexProjects();
			testValidClosedState();
			assertEquals(1, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, projectTerm);
			//=== full text search
			QueryParser qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			Query query = qp.parse(project.getName());
			TopDocs hits = indexSearcher.search(query, 100);
			assertEquals(1, hits.totalHits);
			//=== full text search for category
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(category);
			hits = indexSearcher.search(query, 100);
			assertEquals(1, hits.totalHits);
			//=== search by category again, logging the created at date
			String createdAt = IdentifiableDtoIndexer.dateToString(project.getCreatedAt());
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(category);
			hits = indexSearcher.search(query, 100);
			logger.info("createdAt <" + createdAt + "> hits: " + hits.totalHits);
			assertEquals(1, hits.totalHits);
			//=== check foreign key
			Term term = new Term("project_id", project.getId().toString());
			assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));

		} finally {
			EntityIndexer.closeIndexSearcher(indexSearcher);
			projectDao.delete(project.getId());
			userDao.delete(project.getCreatedBy());
		}
		//=== remove obsolete indexed doc
		int deleted = indexer.deleteDocuments(projectTerm);
		assertEquals(1, deleted);
		assertEquals(0, indexer.numDocs());
	}

	public void testTrackerItemComments() throws Exception {
		//=== first index all tracker item comments, so we deleted them on the next step
		indexer.indexTrackerItemComments();
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
		//=== prepare database
		TrackerItemCommentDto trackerItemComment = TestObjectFactory.createTrackerItemComment();
		trackerItemComment.setDescription(TestObjectFactory.createNotExistingPattern("tracker_comment"));
		// Rows are created down the ownership chain: the submitter, the project, the tracker, the
		// tracker item, then the comment. The finally block deletes them in the opposite order, so
		// no child row is left pointing at a deleted parent.
		userDao.create(trackerItemComment.getTrackerItem().getSubmitter());
		projectDao.create(trackerItemComment.getTrackerItem().getTracker().getProject());
		trackerDao.create(trackerItemComment.getTrackerItem().getTracker());
		trackerItemDao.create(trackerItemComment.getTrackerItem());
		trackerItemCommentDao.create(trackerItemComment);
		Term term = IdentifiableDtoIndexer.getTermByIdentifiableDto(trackerItemComment);
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexTrackerItemComments();
			testValidClosedState();
			assertEquals(1, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, term);
			//=== full text search
			QueryParser qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			Query query = qp.parse(trackerItemComment.getDescription());
			TopDocs hits = indexSearcher.search(query, 100);
			assertEquals(trackerItemComment.getShortDescription(), 1, hits.totalHits);
			//=== search by submitter id
			qp = new QueryParser("owner_id", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(trackerItemComment.getSubmitter().getId().toString());
			hits = indexSearcher.search(query, 100);
			assertEquals(1, hits.totalHits);
			//=== check foreign keys
			term = new Term("issue_id", trackerItemComment.getTrackerItem().getId().toString());
			assertTermSearch(indexSearcher, term);
			term = new Term("tracker_id", trackerItemComment.getTrackerItem().getTracker().getId().toString());
			assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));
			term = new Term("project_id", trackerItemComment.getTrackerItem().getTracker().getProject().getId().toString());
			assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));
			//=== search by date submitted at
			String createdAt = IdentifiableDtoIndexer.dateToString(trackerItemComment.getSubmittedAt());
			logger.info("submittedAt <" + createdAt + "> hits: " + hits.totalHits);
			// created_at is matched as an exact term, so dateToString must format the submission
			// time exactly as the indexer does. The three MUST clauses require owner, date and
			// parent item to hold on the same single document.
			BooleanQuery booleanQuery = new BooleanQuery();
			TermQuery typeQuery = new TermQuery(new Term("owner_id", trackerItemComment.getSubmitter().getId().toString()));
			booleanQuery.add(typeQuery, BooleanClause.Occur.MUST);
			typeQuery = new TermQuery(new Term("created_at", createdAt));
			booleanQuery.add(typeQuery, BooleanClause.Occur.MUST);
			typeQuery = new TermQuery(new Term("issue_id", trackerItemComment.getTrackerItem().getId().toString()));
			booleanQuery.add(typeQuery, BooleanClause.Occur.MUST);
			hits = indexSearcher.search(booleanQuery, 100);
            String errMsg = booleanQuery + " returns " + hits.totalHits + " hits";
            logger.info(errMsg);
			assertEquals(errMsg, 1, hits.totalHits);
		} finally {
			EntityIndexer.closeIndexSearcher(indexSearcher);
			// The comment DAO's delete takes a user as well as the comment id. The submitter of
			// the parent item is passed, which is the user created for this fixture.
			trackerItemCommentDao.delete(trackerItemComment.getTrackerItem().getSubmitter(), trackerItemComment.getId());
			trackerItemDao.delete(trackerItemComment.getTrackerItem().getId());
			trackerDao.delete(trackerItemComment.getTrackerItem().getTracker().getId());
			projectDao.delete(trackerItemComment.getTrackerItem().getTracker().getProject().getId());
			userDao.delete(trackerItemComment.getTrackerItem().getSubmitter());
		}
		//=== remove obsolete indexed doc
		int deleted = indexer.deleteDocuments(term);
		assertEquals(1, deleted);
		assertEquals(0, indexer.numDocs());
	}

	public void testTrackerItemAttachments() throws Exception {
		//=== first index all tracker item attachments, so we deleted them on the next step
		indexer.indexTrackerItemAttachments();
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		// Word expected in the text extracted from the spreadsheet resource. It is searched in the
		// attachment field once the attachment has been indexed.
		final String XLS_ATTACHMENT_PATTERN = "yellow";
		QueryParser qp = new QueryParser("text", analyzer);
		qp.setDefaultOperator(QueryParser.AND_OPERATOR);
		Query query = qp.parse(XLS_ATTACHMENT_PATTERN);
		//=== prepare database
		TrackerItemAttachmentDto trackerItemAttachment = TestObjectFactory.createTrackerItemAttachment();
		trackerItemAttachment.setDescription(TestObjectFactory.createNotExistingPattern("tracker_attch"));
		userDao.create(trackerItemAttachment.getTrackerItem().getSubmitter());
		projectDao.create(trackerItemAttachment.getTrackerItem().getTracker().getProject());
		trackerDao.create(trackerItemAttachment.getTrackerItem().getTracker());
		trackerItemDao.create(trackerItemAttachment.getTrackerItem());
		String attachmentFileName = "testxls.xls";
		String xlsName = "/com/oblavel/codebeamer/test/data/" + attachmentFileName;
        // Loaded from the classpath. A null stream means the resource is missing from the test
        // data package, and the next assertion reports the path it tried.
        InputStream inputStream = getClass().getResourceAsStream(xlsName);
		assertNotNull("Couldn't open resource <" + xlsName + ">", inputStream);
		trackerItemAttachment.setFilename(attachmentFileName);
		trackerItemAttachmentDao.create(trackerItemAttachment);
		// The blob is saved after the attachment row exists, because saveTrackerItemAttachmentBlob
		// stores it against that row. The stream's file name is set to match the row's filename.
		BinaryStreamDto binaryStream = BinaryStreamDtoHelper.createFromStream(inputStream);
		binaryStream.setFileName(attachmentFileName);
		binaryStream.setLength(new Long(inputStream.available()));
		binaryContentDao.saveTrackerItemAttachmentBlob(trackerItemAttachment, binaryStream);
		Term term = IdentifiableDtoIndexer.getTermByIdentifiableDto(trackerItemAttachment);
		//=== read back data from DB
		TrackerItemAttachmentDto attachment2 = trackerItemAttachmentDao.findById(trackerItemAttachment.getId());
		assertEquals(attachmentFileName, attachment2.getFilename());
		assertTrue(attachment2.getLength().intValue() > 0);
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexTrackerItemAttachments();
			testValidClosedState();
			assertEquals(1, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, term);
			//=== full text search
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(trackerItemAttachment.getDescription());
			TopDocs hits = indexSearcher.search(query, 100);
			assertEquals(trackerItemAttachment.getShortDescription(), 1, hits.totalHits);
			//=== search by submitter id
			String createdAt = IdentifiableDtoIndexer.dateToString(trackerItemAttachment.getSubmittedAt());
			qp = new QueryParser("owner_id", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(trackerItemAttachment.getSubmitter().getId().toString());
			hits = indexSearcher.search(query, 100);
			logger.info("submittedAt <" + createdAt + "> hits: " + hits.totalHits);
			assertEquals(1, hits.totalHits);
			//=== full text search for attachments
			qp = new QueryParser("attachment", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(XLS_ATTACHMENT_PATTERN);
			hits = indexSearcher.search(query, 100);
			assertEquals("No match for <" + XLS_ATTACHMENT_PATTERN + ">", 1, hits.totalHits);
			//=== search for german special chars
			query = qp.parse("d\u00fcsseldorf");
			hits = indexSearcher.search(query, 100);
			assertEquals("No match for <d\u00fcsseldorf>", 1, hits.totalHits);
			//=== check foreign keys
			term = new Term("issue_id", trackerItemAttachment.getTrackerItem().getId().toString());
			assertTermSearch(indexSearcher, term);
			term = new Term("tracker_id", trackerItemAttachment.getTrackerItem().getTracker().getId().toString());
			assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));
			term = new Term("project_id", trackerItemAttachment.getTrackerItem().getTracker().getProject().getId().toString());
			assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));

		} finally {
			EntityIndexer.closeIndexSearcher(indexSearcher);
			trackerItemAttachmentDao.delete(trackerItemAttachment.getTrackerItem().getSubmitter(), trackerItemAttachment.getId());
			trackerItemDao.delete(trackerItemAttachment.getTrackerItem().getId());
			trackerDao.delete(trackerItemAttachment.getTrackerItem().getTracker().getId());
			projectDao.delete(trackerItemAttachment.getTrackerItem().getTracker().getProject().getId());
			userDao.delete(trackerItemAttachment.getTrackerItem().getSubmitter());
		}
		//=== remove obsolete indexed doc
		int deleted = indexer.deleteDocuments(term);
		assertEquals(1, deleted);
		assertEquals(0, indexer.numDocs());
	}

	/**
	 * Test items.
	 *
	 * @throws Exception
	 */
	public void testTrackerItems() throws Exception {
		//=== first index all tracker items, so we deleted them on the next step
		indexer.indexTrackerItems();
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
		//=== prepare database
		TrackerItemDto trackerItem = TestObjectFactory.createTrackerItem();
		trackerItem.setName(TestObjectFactory.createNotExistingPattern("tracker_item_sum"));
		trackerItem.setDescription(TestObjectFactory.createNotExistingPattern("tracker_item_desc"));
		// Custom field 0 gets the absolute value of a random int plus 5678 as a string, so it is
		// unlikely to match other text. It is later combined with the description in a single AND
		// query.
		trackerItem.setCustomField(0, Integer.toString(Math.abs(TestObjectFactory.nextRandomInt()) + 5678));
		TrackerDto tracker = trackerItem.getTracker();
		ProjectDto project = tracker.getProject();
		//=== assign the tracker item to a user
		UserDto assignee = TestObjectFactory.createUser();
		// The assignee is a separate user from the submitter. The assignee-name search below can
		// therefore only hit if assigned users are indexed into the item's text.
		trackerItem.setAssignedTo(PersistenceUtils.createSingleItemList(assignee));
		//=== need to modify layout before create tracker
		userDao.create(trackerItem.getSubmitter());
		userDao.create(assignee);
		projectDao.create(project);
		trackerDao.create(tracker);
		//=== update tracker layout (add a user list field to the configuration)
		TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
		ArrayList fields = new ArrayList(layout.getFields());
		TrackerLayoutLabelDto choiceField8 = new TrackerLayoutLabelDto(TrackerLayoutLabelDto.getChoiceFieldId(8));
		choiceField8.setLabel("Managers");
		fields.add(choiceField8);
		trackerLayoutDao.update(new TrackerLayoutDto(tracker, fields));
		//=== add a user list field to the tracker
		TrackerChoiceOptionDto zsolt = new TrackerChoiceOptionDto();
		zsolt.setTracker(tracker);
		zsolt.setLabelId(choiceField8.getId());
		zsolt.setOffset(new Integer(1));
		zsolt.setName("Rowan");
		zsolt.setVisible(true);
		TrackerChoiceOptionDto janos = new TrackerChoiceOptionDto();
		janos.setTracker(tracker);
		janos.setLabelId(choiceField8.getId());
		janos.setOffset(new Integer(2));
		janos.setName("Sable");
		janos.setVisible(true);	
		List<TrackerChoiceOptionDto> trackerItemChoiceOptions = new ArrayList<TrackerChoiceOptionDto>(2);
		trackerItemChoiceOptions.add(zsolt);
		trackerItemChoiceOptions.add(janos);
		trackerLayoutDao.setChoiceOptions(trackerItemChoiceOptions);
		//=== fill the user list custom field of the item
		Map<Object, TrackerChoiceOptionDto> custom8Values = (Map) trackerLayoutDao.getTrackerChoiceOptions(trackerItem.getTracker()).get(choiceField8.getId());
		assertNotNull("Custom choice field 8 values not found", custom8Values);
		TrackerChoiceOptionDto zsolt2 = custom8Values.get("rowan");
		assertNotNull("Custom choice field 8 value 'rowan' not found", zsolt2);		
		// The choice list is set before the item row is created, so the stored item already
		// carries the option when the indexer reads it.
		trackerItem.setChoiceList(8, PersistenceUtils.createSingleItemList(zsolt2));
		trackerItemDao.create(trackerItem);
		Term term = IdentifiableDtoIndexer.getTermByIdentifiableDto(trackerItem);
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexTrackerItems();
			testValidClosedState();
			assertEquals(1, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, term);
			//=== full text search summary
			QueryParser qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			Query query = qp.parse(trackerItem.getName());
			TopDocs hits = indexSearcher.search(query, 100);
			assertEquals(trackerItem.getName(), 1, hits.totalHits);
			//=== full text search description
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(trackerItem.getDescription());
			hits = indexSearcher.search(query, 100);
			assertEquals(trackerItem.getDescription(), 1, hits.totalHits);
			//=== test a query with description + author name
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			// Under AND, the submitter's name must be indexed into the same document as the
			// description for this query to return the item.
			query = qp.parse(trackerItem.getDescription() + " " + trackerItem.getSubmitter().getName());
			hits = indexSearcher.search(query, 100);
			assertEquals(trackerItem.getDescription(), 1, hits.totalHits);
			//=== test a query with description + non existing author name
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			// Negative case: one unknown token under AND must drop the count to 0. This proves
			// that the operator is applied and that the description alone is not enough to match.
			query = qp.parse(trackerItem.getDescription() + " " + TestObjectFactory.createNotExistingPattern("usrx"));
			hits = indexSearcher.search(query, 100);
			assertEquals(0, hits.totalHits);
			//=== full text search description + customField 0
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			// Description and custom field value in one AND query. Both must land in the item's
			// text field for the single hit.
			query = qp.parse(trackerItem.getDescription() + " " + trackerItem.getCustomField(0));
			hits = indexSearcher.search(query, 100);
			assertEquals(trackerItem.getDescription() + " " + trackerItem.getCustomField(0), 1, hits.totalHits);
			//=== full text search by the name of assignee
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(assignee.getName());
			hits = indexSearcher.search(query, 100);
			assertEquals("Item with assignee '" + assignee.getName() + "' not found", 1, hits.totalHits);
			//=== full text search by the name of the Custom choice field 8 value
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(zsolt.getName());
			hits = indexSearcher.search(query, 100);
			assertEquals("Item with Custom choice field 8 value '" + zsolt.getName() + "' not found", 1, hits.totalHits);			
			//=== search by submitter id
			String createdAt = IdentifiableDtoIndexer.dateToString(trackerItem.getSubmittedAt());
			qp = new QueryParser("owner_id", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(trackerItem.getSubmitter().getId().toString());
			hits = indexSearcher.search(query, 100);
			logger.info("submittedAt <" + createdAt + "> hits: " + hits.totalHits);
			assertEquals(1, hits.totalHits);
			//=== check foreign keys
			term = new Term("issue_id", trackerItem.getId().toString());
			assertTermSearch(indexSearcher, term);
			term = new Term("tracker_id", trackerItem.getTracker().getId().toString());
			assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));
			term = new Term("project_id", trackerItem.getTracker().getProject().getId().toString());
			assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));

		} finally {
			EntityIndexer.closeIndexSearcher(indexSearcher);
			// Deletion runs from the item up to the tracker, the project and the submitter, the
			// reverse of creation.
			trackerItemDao.delete(trackerItem.getId());
			trackerDao.delete(tracker.getId());
			projectDao.delete(project.getId());
			userDao.delete(trackerItem.getSubmitter());
		}
		//=== remove obsolete indexed doc
		int deleted = indexer.deleteDocuments(term);
		assertEquals(1, deleted);
		assertEquals(0, indexer.numDocs());
	}

	public void testForumPosts() throws Exception {
		//=== first index all forum posts, so we deleted them on the next step
		indexer.indexForumPosts();
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
		// Word expected in the text extracted from the presentation resource. It is searched in
		// the attachment field further down.
		final String ATTACHMENT_PATTERN = "collaboration";
		QueryParser qp = new QueryParser("text", analyzer);
		qp.setDefaultOperator(QueryParser.AND_OPERATOR);
		Query query = qp.parse(ATTACHMENT_PATTERN);
		//=== prepare database
		ForumPostDto forumPost = TestObjectFactory.createForumPost();
		forumPost.setDescription(TestObjectFactory.createNotExistingPattern("forum_post"));
		userDao.create(forumPost.getSubmitter());
		projectDao.create(forumPost.getForum().getProject());
		forumDao.create(forumPost.getForum());
		String attachmentFileName = "test.ppt";
		String pptName = "/com/oblavel/codebeamer/test/data/" + attachmentFileName;
        InputStream inputStream = getClass().getResourceAsStream(pptName);
		assertNotNull("Couldn't open resource <" + pptName + ">", inputStream);
		// The attachment name and length are set on the post before its row is created. The binary
		// content is saved afterwards, against the created post.
		forumPost.setAttachmentFileName(attachmentFileName);
		forumPost.setAttachmentLength(new Integer(inputStream.available()));
		forumPostDao.create(forumPost);
		BinaryStreamDto binaryStream = BinaryStreamDtoHelper.createFromStream(inputStream);
		binaryContentDao.saveForumPostBlob(forumPost, binaryStream);
		Term term = IdentifiableDtoIndexer.getTermByIdentifiableDto(forumPost);
		//=== read back forumPost data from DB
		ForumPostDto post2 = forumPostDao.findById(forumPost.getId());
		// The read-back confirms that the attachment metadata reached the database before
		// indexing, since the attachment search depends on it.
		assertEquals(attachmentFileName, post2.getAttachmentFileName());
		assertTrue(post2.getAttachmentLength().intValue() > 0);
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexForumPosts();
			testValidClosedState();
			assertEquals(1, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, term);
			//=== full text search
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(forumPost.getDescription());
			TopDocs hits = indexSearcher.search(query, 100);
			assertEquals(forumPost.getShortDescription(), 1, hits.totalHits);
			//=== search by submitter id
			String createdAt = IdentifiableDtoIndexer.dateToString(forumPost.getSubmittedAt());
			qp = new QueryParser("owner_id", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(forumPost.getSubmitter().getId().toString());
			hits = indexSearcher.search(query, 100);
			logger.info("submittedAt <" + createdAt + "> hits: " + hits.totalHits);
			assertEquals(1, hits.totalHits);
			//=== full text search for attachements
			qp = new QueryParser("attachment", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(ATTACHMENT_PATTERN);
			hits = indexSearcher.search(query, 100);
			assertEquals(1, hits.totalHits);
			//=== check foreign key
			term = new Term("forum_id", forumPost.getForum().getId().toString());
			assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));
			term = new Term("project_id", forumPost.getForum().getProject().getId().toString());
			assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));
			//=== full text search for attachments for german "präsentation"
			qp = new QueryParser("attachment", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			// Second check on extracted presentation text, with an umlaut written as a Unicode
			// escape, searched in the attachment field.
			query = qp.parse("pr\u00e4sentation");
			hits = indexSearcher.search(query, 100);
			assertEquals("No hit for <pr\u00e4sentation>", 1, hits.totalHits);

		} finally {
			EntityIndexer.closeIndexSearcher(indexSearcher);
			forumPostDao.delete(forumPost.getId());
			forumDao.delete(forumPost.getForum().getId());
			projectDao.delete(forumPost.getForum().getProject().getId());
			userDao.delete(forumPost.getSubmitter());
		}
		//=== remove obsolete indexed doc
		int deleted = indexer.deleteDocuments(term);
		assertEquals(1, deleted);
		assertEquals(0, indexer.numDocs());
	}

	public void testBuilds() throws Exception {
		//=== first index all builds, so we deleted them on the next step
		indexer.indexBuilds();
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		int numDocs = indexer.numDocs();
		assertEquals(-1, numDocs);
		//=== prepare database
		BuildDto build = TestObjectFactory.createBuild();
		build.setName(TestObjectFactory.createNotExistingPattern("bld_name"));
		build.setDescription(TestObjectFactory.createNotExistingPattern("bld_desc"));
		// The creator and the project must exist before the build row that refers to both.
		userDao.create(build.getCreatedBy());
		projectDao.create(build.getProject());
		buildDao.create(build);
		Term term = IdentifiableDtoIndexer.getTermByIdentifiableDto(build);
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexBuilds();
			testValidClosedState();
			assertEquals(1, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, term);
			//=== full text search for build name
			QueryParser qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			Query query = qp.parse(build.getName());
			TopDocs hits = indexSearcher.search(query, 100);
			assertEquals(build.getName(), 1, hits.totalHits);
			//=== full text search for build description
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(build.getDescription());
			hits = indexSearcher.search(query, 100);
			assertEquals(build.getDescription(), 1, hits.totalHits);
			//=== search by creator id
			String createdAt = IdentifiableDtoIndexer.dateToString(build.getCreatedAt());
			qp = new QueryParser("owner_id", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			// For a build, owner_id is filled from the creator, the same field that submitters
			// fill for the other entity types.
			query = qp.parse(build.getCreatedBy().getId().toString());
			hits = indexSearcher.search(query, 100);
			logger.info("submittedAt <" + createdAt + "> hits: " + hits.totalHits);
			assertEquals(1, hits.totalHits);
			//=== check foreign keys
			term = new Term("project_id", build.getProject().getId().toString());
			assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));

		} finally {
			EntityIndexer.closeIndexSearcher(indexSearcher);
			buildDao.delete(build.getId());
			projectDao.delete(build.getProject().getId());
			userDao.delete(build.getCreatedBy());
		}
		//=== remove obsolete indexed doc
		int deleted = indexer.deleteDocuments(term);
		assertEquals(1, deleted);
		assertEquals(0, indexer.numDocs());

	}

	public void testLabels() throws Exception {
		//=== first index all labels, so we deleted them on the next step
		indexer.indexEntityLabels();
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
		//=== prepare database
		LabelDto label = TestObjectFactory.createLabel();
		label.setName(TestObjectFactory.createNotExistingPattern("lbl_name"));
		label.setDisplayName(TestObjectFactory.createNotExistingPattern("lbl_disp"));
		userDao.create(label.getCreatedBy());
		entityLabelDao.createLabel(label);
		// Labels have no parent row besides their creator, so only the user is created first and
		// only a name search and an owner search are checked.
		Term term = IdentifiableDtoIndexer.getTermByIdentifiableDto(label);
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexEntityLabels();
			testValidClosedState();
			assertEquals(1, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, term);
			//=== full text search for label name
			QueryParser qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			Query query = qp.parse(label.getName());
			TopDocs hits = indexSearcher.search(query, 100);
			assertEquals(label.getName(), 1, hits.totalHits);
			//=== search by creator id
			String createdAt = IdentifiableDtoIndexer.dateToString(label.getCreatedAt());
			qp = new QueryParser("owner_id", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			// The creator's id must be the owner_id value on the label document.
			query = qp.parse(label.getCreatedBy().getId().toString());
			hits = indexSearcher.search(query, 100);
			logger.info("submittedAt <" + createdAt + "> hits: " + hits.totalHits);
			assertEquals(1, hits.totalHits);

		} finally {
			EntityIndexer.closeIndexSearcher(indexSearcher);
			entityLabelDao.deleteLabel(label.getId());
			userDao.delete(label.getCreatedBy());
		}
		//=== remove obsolete indexed doc
		int deleted = indexer.deleteDocuments(term);
		assertEquals(1, deleted);
		assertEquals(0, indexer.numDocs());
	}

	public void testScmCommits() throws Exception {
		//=== first index all SCM commits, so we deleted them on the next step
		indexer.indexScmCommits();
		// Indexing twice with no database change must leave the count unchanged, which shows that
		// a repeated run neither duplicates nor drops documents.
		int docs = indexer.numDocs();
		indexer.indexScmCommits();
		assertEquals(docs, indexer.numDocs());
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
		//=== prepare database
		ScmChangeSetDto changeSet = TestObjectFactory.createScmChangeSet();
		// prepareDummy inserts the project's creator, the project and every linked tracker item
		// before the change-set row that refers to them.
		prepareDummy(changeSet);
		changeSet.setDescription(TestObjectFactory.createNotExistingPattern("scm_cmt"));
		scmChangeSetDao.create(changeSet);
		Term term = IdentifiableDtoIndexer.getTermByIdentifiableDto(changeSet);
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexScmCommits();
			testValidClosedState();
			assertEquals(1, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, term);
			//=== full text search for change set message
			QueryParser qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			Query query = qp.parse(changeSet.getDescription());
			TopDocs hits = indexSearcher.search(query, 100);
			assertEquals(changeSet.getDescription(), 1, hits.totalHits);
			//=== search by submitter id
			String createdAt = IdentifiableDtoIndexer.dateToString(changeSet.getSubmittedAt());
			qp = new QueryParser("owner_id", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(changeSet.getSubmitter().getId().toString());
			hits = indexSearcher.search(query, 100);
			logger.info("submittedAt <" + createdAt + "> hits: " + hits.totalHits);
			assertEquals(1, hits.totalHits);
			//=== check foreign keys
			term = new Term("project_id", changeSet.getProject().getId().toString());
			assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));

		} finally {
			EntityIndexer.closeIndexSearcher(indexSearcher);
			scmChangeSetDao.delete(changeSet.getId());
			projectDao.delete(changeSet.getProject().getId());
			userDao.delete(changeSet.getSubmitter());
		}
		//=== remove obsolete indexed doc
		int deleted = indexer.deleteDocuments(term);
		assertEquals(1, deleted);
		assertEquals(0, indexer.numDocs());
	}

	@SuppressWarnings("deprecation")
    public void testArtifacts() throws Exception {
		//=== first index all artifacts, so we deleted them on the next step
		indexer.indexArtifacts();
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
		//=== prepare database
		ArtifactDto artifact = TestObjectFactory.createArtifact();
		// A fresh pattern plus a .doc extension gives an artifact name that only this fixture
		// carries.
		artifact.setName(TestObjectFactory.createNotExistingPattern("test") + ".doc");
		userDao.create(artifact.getOwner());
		projectDao.create(artifact.getProject());
		artifactDao.create(artifact);
		String fileName = "testdata.doc";
		String docName = "/com/oblavel/codebeamer/test/data/" + fileName;
        InputStream inputStream = getClass().getResourceAsStream(docName);
		assertNotNull("Couldn't open resource <" + docName + ">", inputStream);
		// The resource stream is checked in through the document store, and the artifact row is
		// then updated. The content search below depends on the checked-in body being readable
		// when indexArtifacts runs.
		ActionData actionData = new ActionData(TestObjectFactory.createNotExistingPattern("docbody"), null , inputStream, null);
        documentScc.checkin(artifact, actionData);
		artifactDao.update(artifact);
		Term term = IdentifiableDtoIndexer.getTermByIdentifiableDto(artifact);
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexArtifacts();
			testValidClosedState();
			assertEquals(1, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, term);
			//=== full text search for artifact name
			QueryParser qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			Query query = qp.parse(artifact.getName());
			TopDocs hits = indexSearcher.search(query, 100);
			assertEquals(artifact.getName(), 1, hits.totalHits);
			//=== full text search for artifact owner by id
			qp = new QueryParser("owner_id", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(artifact.getOwner().getId().toString());
			hits = indexSearcher.search(query, 100);
			assertEquals(artifact.getName(), 1, hits.totalHits);
			//=== full text search for artifact owner by name
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(artifact.getOwner().getName());
			hits = indexSearcher.search(query, 100);
			assertEquals(artifact.getName(), 1, hits.totalHits);
			//=== full text search for artifact owner name and email
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			// Owner name and email under AND. Both must be indexed into the artifact's own text
			// for the single hit.
			String pattern = artifact.getOwner().getName() + " " + artifact.getOwner().getEmail();
			query = qp.parse(pattern);
			hits = indexSearcher.search(query, 100);
			assertEquals(pattern, 1, hits.totalHits);
			//=== test a query with artifact name + non existing author name
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse(artifact.getName() + " " + TestObjectFactory.createNotExistingPattern("usrx"));
			hits = indexSearcher.search(query, 100);
			assertEquals(0, hits.totalHits);
			//=== search for artifact content
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			// Token expected inside the checked-in Word document. A hit proves that the document
			// body, not only the metadata, is indexed.
			String simplePattern = "myword";
			query = qp.parse(simplePattern);
			hits = indexSearcher.search(query, 100);
			assertEquals("No hit for <" + simplePattern + ">", 1, hits.totalHits);
			//=== search for german special chars
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse("m\u00fcnchen");
			hits = indexSearcher.search(query, 100);
			assertEquals("No hit for <m\u00fcnchen>", 1, hits.totalHits);
			//=== check foreign keys
			term = new Term("artifact_id", artifact.getId().toString());
			assertTermSearch(indexSearcher, term);
			term = new Term("project_id", artifact.getProject().getId().toString());
			assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));
		} finally {
			EntityIndexer.closeIndexSearcher(indexSearcher);
			artifactDao.delete(artifact.getId());
			projectDao.delete(artifact.getProject().getId());
			userDao.delete(artifact.getOwner());

		}
		//=== remove obsolete indexed doc
		int deleted = indexer.deleteDocuments(term);
		assertEquals(1, deleted);
		assertEquals(0, indexer.numDocs());
	}

	public void testArtifactComments() throws Exception {
		//=== first index all artifact comments, so we deleted them on the next step
		indexer.indexArtifactComments();
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
		//=== prepare database
		ArtifactDto artifact = TestObjectFactory.createArtifact();
		artifact.setName(TestObjectFactory.createNotExistingPattern("test") + ".doc");
		userDao.create(artifact.getOwner());
		projectDao.create(artifact.getProject());
		artifactDao.create(artifact);
		//=== load a document containing the pattern "myword"
		String fileName = "testdata.doc";
		String docName = "/com/oblavel/codebeamer/test/data/" + fileName;
        InputStream inputStream = getClass().getResourceAsStream(docName);
		assertNotNull("Couldn't open resource <" + docName + ">", inputStream);
		//=== now create a comment for this artifact
		ArtifactCommentDto comment = TestObjectFactory.createArtifactComment();
		comment.setArtifact(artifact);
		// The comment reuses the artifact owner as its submitter, so no extra user row is needed.
		// Its filename names the same Word resource whose bytes are saved as the comment's blob.
		comment.setSubmitter(artifact.getOwner());
		comment.setFilename(fileName);
		comment.setDescription(TestObjectFactory.createNotExistingPattern("art_cmt"));
		artifactCommentDao.create(comment);
		BinaryStreamDto binaryStream = BinaryStreamDtoHelper.createFromStream(inputStream);
		binaryStream.setFileName(fileName);
		binaryStream.setLength(new Long(inputStream.available()));
		// The blob is saved after the comment row exists, since saveArtifactCommentBlob stores it
		// against the comment.
		binaryContentDao.saveArtifactCommentBlob(comment, binaryStream);
		Term term = IdentifiableDtoIndexer.getTermByIdentifiableDto(comment);
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexArtifactComments();
			testValidClosedState();
			assertEquals(1, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, term);
			//=== search by comment owner id
			QueryParser qp = new QueryParser("owner_id", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			Query query = qp.parse(artifact.getOwner().getId().toString());
			TopDocs hits = indexSearcher.search(query, 100);
			//=== search for comment content
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			String simplePattern = "myword";
			query = qp.parse(simplePattern);
			hits = indexSearcher.search(query, 100);
			assertEquals("No hit for <" + simplePattern + ">", 1, hits.totalHits);
			//=== search for comment description
			qp = new QueryParser("text", analyzer);
			// No default operator is set on this parser, so Lucene's default OR applies and any
			// single token of the description is enough for the hit.
			String pattern = comment.getDescription();
			query = qp.parse(pattern);
			hits = indexSearcher.search(query, 100);
			assertEquals("No hit for <" + pattern + ">", 1, hits.totalHits);
			//=== search for German special chars
			qp = new QueryParser("text", analyzer);
			qp.setDefaultOperator(QueryParser.AND_OPERATOR);
			query = qp.parse("m\u00fcnchen");
			hits = indexSearcher.search(query, 100);
			assertEquals("No hit for <m\u00fcnchen>", 1, hits.totalHits);
			//=== check foreign keys
			term = new Term("artifact_id", comment.getArtifact().getId().toString());
			assertTermSearch(indexSearcher, term);
			term = new Term("project_id", comment.getArtifact().getProject().getId().toString());
			assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));

		} finally {
			EntityIndexer.closeIndexSearcher(indexSearcher);
			artifactCommentDao.delete(comment.getSubmitter(), comment.getId());
			artifactDao.delete(artifact.getId());
			projectDao.delete(artifact.getProject().getId());
			userDao.delete(artifact.getOwner());
		}
		//=== remove obsolete indexed doc
		int deleted = indexer.deleteDocuments(term);
		assertEquals(1, deleted);
		assertEquals(0, indexer.numDocs());
	}

	public void testAll() throws Exception {
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
		//=== indexAll
		indexer.indexAll();
		assertTrue(testValidClosedState());
	}

	/**
	 * Check if full ReIndexing occurs as expected.
	 *
	 * @throws Exception
	 */
    public void testFullReIndexing() throws Exception {
		final int DELAY = 10;
		// indexingDate lies 10 ms after the current time. The subclass writes it into the calendar
		// passed to setIndexingCalendarFields while its counter is 0.
		final Date indexingDate = new Date(new Date().getTime() + DELAY);
		EntityIndexerTester idx = new EntityIndexerTester() {
			private int counter = 0;
			@Override
			public void checkForReIndexing(File indexDir) {
				super.checkForReIndexing(indexDir);
			}
			@Override
			public void setIndexingCalendarFields(Calendar cal) {
				if (counter == 0) {
					cal.setTime(indexingDate);
				}
			}
		};
		//=== remove all indexed docs
		idx.deleteAllDocuments();
		// After the wipe no full indexing date is recorded. A single indexProjects call must
		// record one.
		assertNull(idx.getLastFullIndexingAt());
		idx.indexProjects();
		Date lastFullIndexing = idx.getLastFullIndexingAt();
		assertNotNull(lastFullIndexing);
		assertTrue(testValidClosedState());
	}

	/**
	 * Test boost weight of the project.
	 *
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
    public void testBoostOrderingProject() throws Exception {
		//=== first index all projects, so we deleted them on the next step
		indexer.indexProjects();
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
		//=== prepare database
		List<ProjectDto> projects = new ArrayList<ProjectDto>(3);
		// Three projects share one creator, and each carries the first project's id in a different
		// place: the first as its own id, the second in its name, the third in its description.
		ProjectDto project = TestObjectFactory.createProject();
		project.setName(TestObjectFactory.createNotExistingPattern("name"));
		project.setDescription(TestObjectFactory.createNotExistingPattern("description"));
		userDao.create(project.getCreatedBy());
		projectDao.create(project);
		projects.add(project);
		//=== add 2nd project to test boost weight
		project = TestObjectFactory.createProject();
		project.setCreatedBy(projects.get(0).getCreatedBy());
		//=== project name boost weight > description boost weight
		project.setName(projects.get(0).getId() + " " + TestObjectFactory.createNotExistingPattern("name"));
		project.setDescription(TestObjectFactory.createNotExistingPattern("description"));
		projectDao.create(project);
		projects.add(project);
		//=== add 3rd project to test boost weight
		project = TestObjectFactory.createProject();
		project.setCreatedBy(projects.get(0).getCreatedBy());
		//=== project name boost weight > description boost weight
		project.setName(TestObjectFactory.createNotExistingPattern("name"));
		project.setDescription(projects.get(0).getId() + " " + TestObjectFactory.createNotExistingPattern("description"));
		projectDao.create(project);
		projects.add(project);
		Term projectTerm = IdentifiableDtoIndexer.getTermByIdentifiableDto(projects.get(0));
		//=== initialize boost weight configuration
		PropertiesToFieldsCollector collector = (PropertiesToFieldsCollector)this.applicationContext.getBean("propertiesToFieldsCollector");
		//=== load project ID boost weights
		Map<Integer, Float> idToBoost = new TreeMap<Integer, Float>();
		if (collector != null) {
			collector.updatePropertiesToFields();
			List<PropertyFieldAssignment> assignments = collector.getPropertiesToFieldsForDto(ProjectDto.class);
			for (PropertyFieldAssignment pfa : assignments) {
				if (pfa.getProperty().equals("id")) {
					idToBoost.put(projects.get(0).getId(), pfa.getBoost());
				} else if (pfa.getProperty().equals("name")) {
					idToBoost.put(projects.get(1).getId(), pfa.getBoost());
				} else if (pfa.getProperty().equals("description")) {
					idToBoost.put(projects.get(2).getId(), pfa.getBoost());
				}
			}
		}
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexProjects();
			testValidClosedState();
			assertEquals(3, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, projectTerm);
			//=== find by project ID, name and description
			BooleanQuery query = new BooleanQuery();
			//=== 1st query: by ID
			TermQuery subQuery = new TermQuery(new Term("project_id", projects.get(0).getId().toString()));
			// project_id matches the first project, and the two identical text clauses match the
			// id as a token in the second project's name and the third project's description. All
			// clauses are SHOULD, so any one is enough for a hit.
			query.add(subQuery, BooleanClause.Occur.SHOULD);
			//=== 2nd query: by name
			subQuery = new TermQuery(new Term("text", projects.get(0).getId().toString()));
			query.add(subQuery, BooleanClause.Occur.SHOULD);
			//=== 3rd query: by description
			subQuery = new TermQuery(new Term("text", projects.get(0).getId().toString()));
			query.add(subQuery, BooleanClause.Occur.SHOULD);			
			TopDocs hits = indexSearcher.search(query, 100);
			assertEquals(3, hits.totalHits);
			//=== assert hits (retrieved document should be sorted by their boost weight
			Float lastBoost = Float.MAX_VALUE;
			for (ScoreDoc scoreDoc : hits.scoreDocs) {
				Document doc = indexSearcher.doc(scoreDoc.doc);
				// projectTerm.field() is the primary-key field, so doc.get returns the hit's
				// project id as a string, which is then parsed to look up its boost.
				String projectId = doc.get(projectTerm.field());
				assertNotNull(projectId);
				Float boost = idToBoost.get(Integer.valueOf(projectId));
				assertTrue("Wrong project match order: boost " + String.valueOf(boost) + " > "
						+ String.valueOf(lastBoost), boost.compareTo(lastBoost) < 0);
				assertEquals(projectTerm.toString(), projectId.toString(), doc.get(projectTerm.field()));
				lastBoost = idToBoost.get(Integer.valueOf(projectId));
			}

		} finally {
			EntityIndexer.closeIndexSearcher(indexSearcher);
			for (ProjectDto delProject : projects) {
				projectDao.delete(delProject.getId());
			}
			userDao.delete(projects.get(0).getCreatedBy());
		}
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
	}

	/**
	 * Test boost weight of the issues.
	 *
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
    public void testBoostOrderingIssues() throws Exception {
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
		//=== prepare database
		List<TrackerItemDto> issues = new ArrayList<TrackerItemDto>(2);
		TrackerItemDto trackerItem = TestObjectFactory.createTrackerItem();
		trackerItem.setName(TestObjectFactory.createNotExistingPattern("tracker_item_sum"));
		// The first issue carries test_pattern in its description and the second in its summary,
		// so their ranking reflects the description and summary boosts.
		trackerItem.setDescription("test_pattern " + TestObjectFactory.createNotExistingPattern("tracker_item_desc"));
		TrackerDto tracker = trackerItem.getTracker();
		ProjectDto project = tracker.getProject();
		//=== assign the tracker item to a user
		UserDto assignee = TestObjectFactory.createUser();
		trackerItem.setAssignedTo(PersistenceUtils.createSingleItemList(assignee));
		//=== need to modify layout before create tracker
		userDao.create(trackerItem.getSubmitter());
		userDao.create(assignee);
		projectDao.create(project);
		trackerDao.create(tracker);
		trackerItemDao.create(trackerItem);
		issues.add(trackerItem);
		//=== add 2nd issue to test boost weight > trackerIem
		trackerItem = TestObjectFactory.createTrackerItem();
		//=== name boost weight > description boost weight
		trackerItem.setName("test_pattern " + TestObjectFactory.createNotExistingPattern("tracker_item_sum"));
		trackerItem.setDescription(TestObjectFactory.createNotExistingPattern("tracker_item_desc"));
		trackerItem.setAssignedTo(PersistenceUtils.createSingleItemList(assignee));
		//=== same tracker and assignee as above
		trackerItem.setTracker(tracker);
		// The second issue uses the assignee as its submitter, which reuses a user row that
		// already exists.
		trackerItem.setSubmitter(assignee);
		trackerItemDao.create(trackerItem);
		issues.add(trackerItem);
		Term issueTerm = IdentifiableDtoIndexer.getTermByIdentifiableDto(issues.get(0));
		//=== initialize boost weight configuration
		PropertiesToFieldsCollector collector = (PropertiesToFieldsCollector)this.applicationContext.getBean("propertiesToFieldsCollector");
		//=== load issue ID boost weights
		Map<Integer, Float> idToBoost = new TreeMap<Integer, Float>();
		if (collector != null) {
			collector.updatePropertiesToFields();
			List<PropertyFieldAssignment> assignments = collector.getPropertiesToFieldsForDto(TrackerItemDto.class);
			for (PropertyFieldAssignment pfa : assignments) {
				if (pfa.getProperty().equals("summary")) {
					idToBoost.put(issues.get(1).getId(), pfa.getBoost());
				} else if (pfa.getProperty().equals("description")) {
					idToBoost.put(issues.get(0).getId(), pfa.getBoost());
				}
			}
		}
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexTrackerItems();
			testValidClosedState();
			assertEquals(2, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, issueTerm);
			//=== find by issue name and description
			TermQuery query = new TermQuery(new Term("text", "test_pattern"));
			TopDocs hits = indexSearcher.search(query, 100);
			assertEquals(2, hits.totalHits);
			//=== assert hits (the order is not checked in this pass)
			Float lastBoost = Float.MAX_VALUE;
			for (ScoreDoc scoreDoc : hits.scoreDocs) {
				Document doc = indexSearcher.doc(scoreDoc.doc);
				String value = doc.get(issueTerm.field());
				assertNotNull(value);
				Float boost = idToBoost.get(Integer.valueOf(value));
				assertEquals(issueTerm.toString(), value.toString(), doc.get(issueTerm.field()));
				lastBoost = idToBoost.get(Integer.valueOf(value));
			}
			//=== delete first issue and then index database
			EntityIndexer.closeIndexSearcher(indexSearcher);
			trackerItemDao.delete(issues.get(0).getId());
			indexer.deleteAllDocuments();
			//=== add 3rd issue to test boost weight
			//    (new created issue should be more recent than the second
			trackerItem = TestObjectFactory.createTrackerItem();
			trackerItem.setName(TestObjectFactory.createNotExistingPattern("tracker_item_sum"));
			trackerItem.setDescription("test_pattern " + TestObjectFactory.createNotExistingPattern("tracker_item_desc"));
			//=== assign the tracker item to a user
			trackerItem.setAssignedTo(PersistenceUtils.createSingleItemList(assignee));
			//=== same tracker and assignee as above
			trackerItem.setTracker(tracker);
			trackerItem.setSubmitter(assignee);
			trackerItemDao.create(trackerItem);
			// The replacement issue takes slot 0, so the description boost is mapped to its id in
			// the refresh below.
			issues.set(0, trackerItem);
			//=== update the second issue because we deleted the first
			issues.get(1).setIndexed(false);
			trackerItemDao.update(issues.get(1));
			//
			//=== update boost weights
			//
			List<PropertyFieldAssignment> assignments = collector.getPropertiesToFieldsForDto(TrackerItemDto.class);
			for (PropertyFieldAssignment pfa : assignments) {
				if (pfa.getProperty().equals("summary")) {
					idToBoost.put(issues.get(1).getId(), pfa.getBoost());
				} else if (pfa.getProperty().equals("description")) {
					idToBoost.put(issues.get(0).getId(), pfa.getBoost());
				}
			}
			//=== recreate indexed docs
			indexer.indexTrackerItems();
			testValidClosedState();
			assertEquals(2, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			// The key term is rebuilt for the replacement issue, because the one it replaced no
			// longer exists in the database or the index.
			issueTerm = IdentifiableDtoIndexer.getTermByIdentifiableDto(issues.get(0));
			assertTermSearch(indexSearcher, issueTerm);
			//=== find by issue name and description
			query = new TermQuery(new Term("text", "test_pattern"));
			hits = indexSearcher.search(query, 100);
			assertEquals(2, hits.totalHits);
			//=== assert hits and compare this with order stored in idToBoost
			lastBoost = Float.MAX_VALUE;
			// Same strict descending-boost check as in the project test, now applied to the
			// summary and description boosts of the two remaining issues.
			for (ScoreDoc scoreDoc : hits.scoreDocs) {
				Document doc = indexSearcher.doc(scoreDoc.doc);
				String value = doc.get(issueTerm.field());
				assertNotNull(value);
				Float boost = idToBoost.get(Integer.valueOf(value));
				assertTrue("Wrong issue match order: boost " + String.valueOf(boost) + " > "
						+ String.valueOf(lastBoost), boost.compareTo(lastBoost) < 0);
				assertEquals(issueTerm.toString(), value.toString(), doc.get(issueTerm.field()));
				lastBoost = idToBoost.get(Integer.valueOf(value));
			}

		} finally {
			EntityIndexer.closeIndexSearcher(indexSearcher);
			for (TrackerItemDto delIssue : issues) {
				trackerItemDao.delete(delIssue.getId());
			}
			trackerDao.delete(tracker.getId());
			projectDao.delete(project.getId());
			userDao.delete(assignee);
		}
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
	}

	/**
	 * Test fuzzy like this AND prefix query.
	 *
	 * @throws Exception
	 */
	public void testNaturalWordFuzzyLikeThisQuery() throws Exception {
		//=== first index all labels, so we deleted them on the next step
		indexer.indexEntityLabels();
		//=== remove all indexed docs
		indexer.deleteAllDocuments();
		assertEquals(-1, indexer.numDocs());
		//=== prepare database
		LabelDto label1 = TestObjectFactory.createLabel();
		LabelDto label2 = TestObjectFactory.createLabel();
		// Two labels with similar names: the first appends a plus sign and a suffix to the token,
		// and the second adds a trailing s.
		label1.setName("MyApprovalsPlugin+My");
		label1.setDisplayName("MyApprovalsPlugin+My");
		label2.setName("MyApprovalsPlugins");
		label2.setDisplayName("MyApprovalsPlugins");
		userDao.create(label1.getCreatedBy());
		userDao.create(label2.getCreatedBy());
		entityLabelDao.createLabel(label1);
		entityLabelDao.createLabel(label2);
		Term term1 = IdentifiableDtoIndexer.getTermByIdentifiableDto(label1);
		Term term2 = IdentifiableDtoIndexer.getTermByIdentifiableDto(label2);
		IndexSearcher indexSearcher = null;
		try {
			//=== create indexed docs
			indexer.indexEntityLabels();
			testValidClosedState();
			assertEquals(2, indexer.numDocs());
			//=== find by primary key
			indexSearcher = indexer.getIndexSearcher();
			assertTermSearch(indexSearcher, term1);
			assertTermSearch(indexSearcher, term2);
			//=== FuzzyLikeThisQuery query
			final String token = "MyApprovalsPlugin";
			// For the 17-character token, 17 / 2 gives 8 and the cap reduces it to 4, so candidate
			// terms must share the token's first four characters.
			int prefixLength = Math.min(token.length() / 2, 4); // arbitrary 4 at most
            NaturalWordFuzzyLikeThisQuery query = new NaturalWordFuzzyLikeThisQuery(10, analyzer);
			// The token is analyzed into the text field with a minimum similarity of 0.6 and the
			// computed prefix length.
			query.addTerms(token, "text", 0.6f, prefixLength);
			//
			//=== assert hits: one match should be returned and it's should be label2
			//
			TopDocs hits = indexSearcher.search(query, 100);
			// The test expects the fuzzy match to accept exactly one document, and the next lines
			// require it to be the second label.
			assertEquals(token, 1, hits.totalHits);
			Document doc = indexSearcher.doc(hits.scoreDocs[0].doc);
			Term labelTerm = IdentifiableDtoIndexer.getTermByClass(LabelDto.class);
			// The stored id is read from the field named by the text of the label class term and
			// compared with the second label's id.
			assertEquals(String.valueOf(label2.getId()), doc.get(labelTerm.text()));
		} finally {
			EntityIndexer.closeIndexSearcher(indexSearcher);
			entityLabelDao.deleteLabel(label1.getId());
			entityLabelDao.deleteLabel(label2.getId());
			userDao.delete(label1.getCreatedBy());
			userDao.delete(label2.getCreatedBy());
			// The index is cleared inside finally here, so a failed assertion still leaves no
			// label documents behind for later tests.
			indexer.deleteAllDocuments();
		}
	}

    /**
     * Checks a key term three ways: docFreq must be 1, a TermQuery must return exactly one hit,
     * and that hit's field with the term's name must hold the term text. The last step requires
     * the field to be stored in the document, not only indexed.
     */
    protected void assertTermSearch(IndexSearcher indexSearcher, Term term) throws Exception {
		//=== test number of occurrences
		assertEquals(term.toString(), 1, indexSearcher.getIndexReader().docFreq(term));
		//=== find by primary key
		TermQuery termQuery = new TermQuery(term);
		TopDocs hits = indexSearcher.search(termQuery, 100);
		assertEquals(term.toString(), 1, hits.totalHits);
		Document foundDoc = indexSearcher.doc(hits.scoreDocs[0].doc);
		Field field = foundDoc.getField(term.field());
		assertEquals(term.text(), field.stringValue());
	}

	/**
	 * Inserts the parents of a change set in dependency order: the project creator, the project,
	 * then, for each linked tracker item, its tracker followed by the item itself.
	 */
	protected void prepareDummy(ScmChangeSetDto changeSet) {
		userDao.create(changeSet.getProject().getCreatedBy());
		projectDao.create(changeSet.getProject());
		Iterator it = changeSet.getTrackerItems().iterator();
		while(it.hasNext()) {
			TrackerItemDto trackerItem = (TrackerItemDto)it.next();
			trackerDao.create(trackerItem.getTracker());
			trackerItemDao.create(trackerItem);
		}
	}

	/**
	 * Return <code>true</code> if the index is in a valid consistent state.
	 */
	private boolean testValidClosedState() {
		// Returns false, without failing, for a path that is not a directory, an empty listing or
		// a leftover write.lock. Only the final writer open can fail the test directly.
		File indexDir = indexer.getIndexDir();
		//=== does the directory exist?
		if (!indexDir.isDirectory()) {
			return false;
		}
		//=== is the lucene index directory empty?
		File[] files = indexDir.listFiles();
		// listFiles returns null when the path cannot be listed, and that is treated like an empty
		// directory.
		if (files == null || files.length == 0) {
			return false;
		}
		//=== does a write.lock exist?
		for (File file : files) {
			// A write.lock left in the directory means a writer was not closed after indexing.
			if (file.isFile() && file.getName().equals("write.lock")) {
				return false;
			}
		}
		try {
			// Opening a writer with create set to false fails on a missing or corrupt index and
			// has to take the write lock. A successful open and close therefore shows that the
			// index is complete and unlocked. Nothing is written, so the 10000 field-length limit
			// plays no part.
			IndexWriter temp = new IndexWriter(indexDir, Config.getSearchAnalyzer(), false, new IndexWriter.MaxFieldLength(10000));
			temp.close();
		} catch (CorruptIndexException ex) {
        	// assertFalse(true) fails the test with the exception's message, so each failure kind
        	// is reported separately rather than turned into a false return.
        	assertFalse("Generated index is corrupt. <" + ex.getMessage() + ">", true);
		} catch (LockObtainFailedException ex) {
        	assertFalse("Unable to lock index. <" + ex.getMessage() + ">", true);
		} catch (IOException ex) {
			assertFalse("Low level IO problem. <" + ex.getMessage() + ">", true);
		}
		return true;
	}
}
