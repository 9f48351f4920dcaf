/*
 * Tests the object rating DAO against a prepopulated database. The tests cover creating, updating,
 * reloading and deleting single ratings, summing ratings into per-entity statistics, and querying
 * the highest-rated entities filtered by type, project, tracker and status. onSetUp persists three
 * fresh users for each test, who act as rating submitters, and every persisted object is added to
 * the inherited garbage list. RatingTestsModelBuilder creates two projects full of rated entities
 * and keeps its own list of the ratings, so expected statistics can be recomputed in memory and
 * compared with the DAO's answers. The comparator inner classes define the expected result order,
 * and assertRatingOrder checks it pair by pair.
 */
package com.oblavel.codebeamer.persistence.test;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.test.AbstractPrepopulatedDataTests;
import com.oblavel.codebeamer.test.TestObjectFactory;
import com.oblavel.codebeamer.wiki.InterwikiReferenceTypeDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;

public class ObjectRatingDaoTests extends AbstractPrepopulatedDataTests {
    public static final Logger logger = Logger.getLogger(ObjectRatingDaoTests.class);     
    
    /**
     * Three distinct submitters. testCRUD expects a second save by the same user to update that
     * user's rating. testAverageRatingCalculation expects ratings of one entity by different users
     * to add up in the statistics.
     */
    private UserDto user1;
    private UserDto user2;
    private UserDto user3;
    
    @Override         
    protected void onSetUp() throws Exception {
        // The inherited setup runs first. The users below are then persisted through the inherited
        // userDao and registered in garbage.
        super.onSetUp();
        user1 = TestObjectFactory.createUser();
        userDao.create(user1);
        garbage.add(user1);

        user2 = TestObjectFactory.createUser();
        userDao.create(user2);
        garbage.add(user2);

        user3 = TestObjectFactory.createUser();
        userDao.create(user3);
        garbage.add(user3);
    }
    
    /** Checking CRUD operations */
    public void testCRUD() {
        // This rating has no type id, entity id or submitter, and the DAO is expected to reject it
        // with a PersistenceException. If the call returns normally, fail() stops the test.
        ObjectRatingDto rating = new ObjectRatingDto();
        try {
            objectRatingDao.createOrUpdateRating(rating);
            fail("Must throw an exception because missing entityId, entityTypeId and user1!");
        } catch (PersistenceException ex) {
            //good
        }
        rating = createRandomRating();
        objectRatingDao.createOrUpdateRating(rating);
        // this must be overwritten
        assertNotNull("Submitted-at data must be filled", rating.getSubmittedAt());

        // The lookup key is type id, then entity id, then submitter. This is the same key that
        // createOrUpdateRating is expected to treat as unique.
        ObjectRatingDto reload = objectRatingDao.findRatingForEntityAndUser(rating.getTypeId(), rating.getId(), user1);
        assertNotNull("Load must return no null for existing:", reload);
        assertEqualRatings(rating, reload);
        
        // 5 lies inside the 1..5 range of createRandomRating. The key is unchanged, so the next
        // save must overwrite the stored row rather than add a second one.
        rating.setRate(new Integer(5));
        //this must update the rating
        objectRatingDao.createOrUpdateRating(rating);
        reload = objectRatingDao.findRatingForEntityAndUser(rating.getTypeId(), rating.getId(), user1);
        assertEqualRatings(rating, reload);
        
        // After the delete, the lookup must return null rather than an empty DTO.
        objectRatingDao.deleteRating(rating);
        reload = objectRatingDao.findRatingForEntityAndUser(rating.getTypeId(), rating.getId(), user1);
        assertNull("Ratingm must have gone", reload);
    }
    
    /**
     * Compares bean properties through the inherited assertBeanEquals. Because of this, the
     * submittedAt value the DAO wrote back must match what reloading returns.
     */
    private void assertEqualRatings(ObjectRatingDto expected, ObjectRatingDto reload) {
        assertBeanEquals(expected, reload);
    }

    
    /**
     * Builds an unsaved rating by user1 with type id and entity id each in 0..9999 and a rate in
     * 1..5. Example: Math.random() 0.73 gives 3.65, cast to 3, plus 1 makes a rate of 4.
     */
    private ObjectRatingDto createRandomRating() {
        ObjectRatingDto rating = new ObjectRatingDto();
        rating.setTypeId(new Integer((int)(Math.random()*10000)));
        rating.setId(new Integer((int) (Math.random()*10000)));
        rating.setRate(new Integer((int) (Math.random() * 5) + 1));
        rating.setSubmitter(user1);
        return rating;
    }

    /** Checking the calculation of ratings */
    public void testAverageRatingCalculation() throws Exception {
        ObjectRatingDto rating1 = createRandomRating();
        // cloneBean copies the properties into a new object, so rating2 rates the same type id and
        // entity id as rating1. Only the rate and submitter are changed below.
        ObjectRatingDto rating2 = (ObjectRatingDto)BeanUtils.cloneBean(rating1);
        // Unlike createRandomRating, these two rates fall in 0..4, because no 1 is added.
        rating1.setRate(new Integer((int) (Math.random() * 5)));
        rating1.setSubmitter(user1);
        rating2.setRate(new Integer((int) (Math.random() * 5)));
        rating2.setSubmitter(user2);

        objectRatingDao.createOrUpdateRating(rating1);
        garbage.add(rating1);
        objectRatingDao.createOrUpdateRating(rating2);
        garbage.add(rating2);
        
        // rating3 shares only the type id. Its own random entity id makes it a different entity,
        // so the statistics for rating1's entity should still count 2 ratings.
        ObjectRatingDto rating3 = createRandomRating();
        rating3.setTypeId(rating1.getTypeId());
        objectRatingDao.createOrUpdateRating(rating3);
        garbage.add(rating3);
        
        assertEqualRatings(rating1, objectRatingDao.findRatingForEntityAndUser(rating1.getTypeId(), rating1.getId(), user1));
        assertEqualRatings(rating2, objectRatingDao.findRatingForEntityAndUser(rating2.getTypeId(), rating2.getId(), user2));
        
        ObjectRatingStatsDto stats = objectRatingDao.findRatingStatsForEntity(rating1.getTypeId(), rating1.getId());
        assertNotNull(stats);
        assertEquals(rating1.getTypeId(), stats.getTypeId());
        assertEquals(rating1.getId(), stats.getId());
        assertEquals(2, stats.getNumberOfRatings());
        // Example: rates 3 and 4 give a total of 7 and an expected average of 3.5, which is
        // checked with a tolerance of 0.1.
        long expectedTotal = rating1.getRate() + rating2.getRate();
        assertEquals(expectedTotal, stats.getRatingTotal());
        double expectedAverage = (double)expectedTotal/2;
        assertEquals(expectedAverage, stats.getAverageRating(), 0.1);
    }
    

    /**
     * Shared tie-breaker. More ratings sort first, because the count difference is negated; then
     * lower type id, then lower entity id. Example: counts 2 and 1 give -(2-1) = -1, so the entry
     * with 2 ratings sorts earlier. The type id and entity id are unboxed, so they must be set
     * whenever the earlier keys tie.
     */
    abstract class ObjectRatingStatsBaseComparator implements Comparator<ObjectRatingStatsDto> {
        public int compare(ObjectRatingStatsDto stats0,
                ObjectRatingStatsDto stats1) {
                int c = -(int)(stats0.getNumberOfRatings() - stats1.getNumberOfRatings());
                if (c != 0)
                    return c;
                c = stats0.getTypeId() - stats1.getTypeId();
                if (c != 0)
                    return c;
                c = stats0.getId() - stats1.getId();
                return c;
        }
    }
    
    /**
     * Orders by average rating, highest first, and falls back to the base ordering when averages
     * are equal. Example: averages 3.0 and 5.0 give a delta of -2.0, signum -1, negated to 1, so
     * the first entry sorts after the second.
     */
    class ObjectRatingStatsByAverageNumOfRatingsComparator extends ObjectRatingStatsBaseComparator {

        public int compare(ObjectRatingStatsDto stats0,
                ObjectRatingStatsDto stats1) {
            double delta = stats0.getAverageRating() - stats1.getAverageRating();
            // signum keeps small differences. A plain int cast of a 0.4 delta would give 0 and
            // treat unequal averages as a tie.
            int c = (int)-Math.signum(delta);
            if (c != 0) 
                return c;
            return super.compare(stats0, stats1);
        }
    }
    
    /**
     * Orders by rating total, highest first, and then uses the base ordering. The tracker item
     * tests pick this order, and their votes are +1 or -1, so the total works as a net score.
     */
    class ObjectRatingStatsByVotingComparator extends ObjectRatingStatsBaseComparator {
        public int compare(ObjectRatingStatsDto stats0,
                ObjectRatingStatsDto stats1) {
            int c = -(int)(stats0.getRatingTotal() - stats1.getRatingTotal());
            if (c != 0)
                return c;
            return super.compare(stats0, stats1);
        }
    }
    
    /**
     * Comparator for sorting out better entries in front of the list.
     */
    public void testComparator() {
        ObjectRatingStatsByAverageNumOfRatingsComparator comp = new ObjectRatingStatsByAverageNumOfRatingsComparator();

        ObjectRatingStatsDto stats0 = new ObjectRatingStatsDto();
        ObjectRatingStatsDto stats1 = new ObjectRatingStatsDto();
        
        ObjectRatingStatsDto[] arr = new ObjectRatingStatsDto[] { stats0, stats1 };
        
        // With one rating each, the averages are 3.0 and 5.0. testAverageRatingCalculation asserts
        // that the average the DTO reports is the total divided by the count.
        stats0.setRatingTotal(3);
        stats0.setNumberOfRatings(1);
        
        stats1.setRatingTotal(5);
        stats1.setNumberOfRatings(1);
        
        // stats1 has the higher average, so comparing stats0 with stats1 must be positive, and
        // sorting puts stats1 first.
        assertTrue(comp.compare(stats0, stats1) > 0);
        Arrays.sort(arr, comp);
        assertTrue(arr[0] == stats1);
        assertTrue(arr[1] == stats0);

        //equal averages: the entry with more ratings comes first
        stats0.setRatingTotal(10);
        // 10 / 2 = 5.0 equals stats1's 5 / 1. The base comparator then decides, and 2 ratings beat
        // 1.
        stats0.setNumberOfRatings(2);
        
        assertEquals(stats0.getAverageRating(), stats1.getAverageRating(), 0.001);
        
        assertTrue(comp.compare(stats0, stats1) < 0);
        
        Arrays.sort(arr, comp);
        assertTrue(arr[0] == stats0);
        assertTrue(arr[1] == stats1);
        
        // The ids differ now, but the counts still differ, so the ids are never reached and the
        // order stays the same.
        stats0.setTypeId(new Integer(0));
        stats0.setId(new Integer(10));
        stats1.setTypeId(new Integer(1));
        stats1.setId(new Integer(10));
        Arrays.sort(arr, comp);
        assertTrue(arr[0] == stats0);
        assertTrue(arr[1] == stats1);
        
        //equalize entries: they must be sorted by typeId then by itemId
        stats0.setRatingTotal(stats1.getRatingTotal());
        stats0.setNumberOfRatings(stats1.getNumberOfRatings());
        stats0.setTypeId(1);
        stats0.setId(10);
        stats1.setTypeId(1);
        stats1.setId(100);
        assertTrue(comp.compare(stats0, stats1) < 0);
        Arrays.sort(arr, comp);
        assertTrue(arr[0] == stats0);
        assertTrue(arr[1] == stats1);        
    }
    
    /**
     * Clean-up stored ratings for the given object.
     */
    void cleanupStats(IdentifiableDto dto) {
        // The probe rating carries only the entity key, with the type id derived from the DTO by
        // GroupTypeClassUtils. It has no submitter or rate, so deleteEntityRatings is asked to
        // clear ratings for the entity as a whole.
        ObjectRatingDto rating = new ObjectRatingDto();
        rating.setTypeId(GroupTypeClassUtils.objectToGroupType(dto));
        rating.setId(dto.getId());
        objectRatingDao.deleteEntityRatings(rating);
    }
    
    /**
     * Assert that both rating statistics are equal.
     */
    private void assertEqualStats(ObjectRatingStatsDto expected, ObjectRatingStatsDto data) {
        // assertBeanEquals compares every property, so the type id, entity id, total and count
        // must all match.
        assertBeanEquals(expected, data);
    }
    
    /**
     * Hakk to make builder objects for creating test data easily.
     */
    class RatingTestsModelBuilder {
        /**
         * The entities created by create(). Each field name says which project the entity belongs
         * to, and the tests use these fields to list which entities a query must return.
         */
        ProjectDto project1;
        ProjectDto project2;
        WikiPageDto wikiPage1_in_project1;
        WikiPageDto wikiPage2_in_project1;
        WikiPageDto wikiPage3_in_project2;
        WikiPageDto wikiPage4_in_project2;
        ArtifactDto doc1_in_project1;
        ArtifactDto doc2_in_project2;
        
        ForumPostDto forum1_project1;
        ForumPostDto forum2_project1;
        ForumPostDto forum3_project2;
        ForumPostDto forum4_project2;
        
        TrackerItemDto issue1_project1;
        TrackerItemDto issue2_project2;
        
        /**
         * One entry for every rating create() persisted. calculateAverageRatingForEntity rebuilds
         * the expected statistics from this list alone.
         */
        List ratings = new ArrayList();
        
        /** list of object that have ratings */
        List entities;
        
        /**
         * Create data objects that are to be rated.
         */
        public void create() {
            // Projects come first because every other entity is created inside one of them.
            project1 = createProject();
            project2 = createProject();
            
            wikiPage1_in_project1 = createWikiPage(project1);
            wikiPage2_in_project1 = createWikiPage(project1);
            wikiPage3_in_project2 = createWikiPage(project2);
            wikiPage4_in_project2 = createWikiPage(project2);
            
            doc1_in_project1 = createDocument(project1);
            doc2_in_project2 = createDocument(project2);
            
            forum1_project1 = createForumPost(project1);
            forum2_project1 = createForumPost(project1);
            forum3_project2 = createForumPost(project2);
            forum4_project2 = createForumPost(project2);
            
            issue1_project1 = createTrackerItem(project1);
            issue2_project2 = createTrackerItem(project2);
            
            // Statuses are set before any rating exists. The status filter test may later redraw
            // issue2's status.
            setRandomStatus(issue1_project1);
            setRandomStatus(issue2_project2);
            
            // A fixed-size list of the 12 rated entities: 4 wiki pages, 2 documents, 4 forum posts
            // and 2 tracker items. assertRatingsContent walks it in this order.
            entities = Arrays.asList(new IdentifiableDto[] { 
                    wikiPage1_in_project1, wikiPage2_in_project1, wikiPage3_in_project2, wikiPage4_in_project2, 
                    doc1_in_project1, doc2_in_project2, 
                    forum1_project1, forum2_project1, forum3_project2, forum4_project2, 
                    issue1_project1, issue2_project2 } );
            
            //delete all rating for these test entities.
            for (Iterator entityIterator = entities.iterator(); entityIterator.hasNext();) {
                IdentifiableDto ent = (IdentifiableDto) entityIterator.next();
                // Clears stored ratings for each new entity, so the DAO's statistics depend only
                // on the ratings made below. This keeps them in line with the in-memory ratings
                // list.
                cleanupStats(ent);
            }

            UserDto[] users = new UserDto[] { user1, user2, user3 };

            // random votings for each user.
            for (int i = 0; i < users.length; i++) {
                UserDto user = users[i];
                //the iterator only advances when a rating is created, so every entity gets rated
                for (Iterator userEntityIterator = entities.iterator(); userEntityIterator.hasNext();) {
                    // Each draw succeeds about 70% of the time. A failed draw only repeats the
                    // loop check, so every user still rates all 12 entities and create() persists
                    // 3 × 12 = 36 ratings.
                    boolean createRating = Math.random() > 0.3;
                    if (createRating) {
                        IdentifiableDto ent = (IdentifiableDto) userEntityIterator.next();
                        
                        ObjectRatingDto rating = new ObjectRatingDto();
                        rating.setTypeId(GroupTypeClassUtils.objectToGroupType(ent));
                        rating.setId(ent.getId());
                        
                        //thumbs up or down votes for bugs
                        if (ent instanceof TrackerItemDto) {
                            // Tracker items get votes of +1 or -1. All other entities get a rate
                            // from 0 to 99.
                            rating.setRate(Math.random() > 0.5 ? 1 : -1);
                        } else {
                            rating.setRate((int) (Math.random() * 100));
                        }
                        rating.setSubmitter(user);
                        // Each user and entity pair is visited once, so each save adds one rating
                        // and the ratings list holds exactly one entry per pair.
                        objectRatingDao.createOrUpdateRating(rating);
                        ratings.add(rating);
                        garbage.add(rating);
                    }
                }
            }
            
            logger.info("Number of ratings created:"+ratings.size());
        }
        
        /**
         * Change status of a test-bug to a random status.
         * @param issue
         */
        public void setRandomStatus(TrackerItemDto issue) {
            // Picks uniformly among the choice options the tracker manager returns for the issue's
            // tracker with label 7. The index (int)(random × size) falls in 0..size-1; an empty
            // list would make get throw. The new status is then persisted with
            // trackerItemDao.update.
            List possibleStatuses = trackerManager.findTrackerChoiceOptionsByTrackerAndLabel(issue.getTracker(), new Integer(7));
            TrackerChoiceOptionDto randomStatus = (TrackerChoiceOptionDto) possibleStatuses.get((int)(Math.random() * possibleStatuses.size())); 
            logger.info("Changing status from: "+issue.getStatus()+" to "+randomStatus);
            issue.setStatus(randomStatus);
            trackerItemDao.update(issue);
        }

        private TrackerItemDto createTrackerItem(ProjectDto project) {
            TrackerDto tracker = TestObjectFactory.createTracker();
            // Each call creates its own tracker in the given project. Because of this, the two
            // issues have different tracker ids, which
            // testFindMostHighlyRatedTrackerItemsByTracker relies on.
            tracker.setId(null);
            tracker.setProject(project);
            tracker.setCreatedBy(findPopulatedUser());
            trackerDao.create(tracker);
            garbage.add(tracker);
            
            TrackerItemDto issue = TestObjectFactory.createTrackerItem();
            issue.setTracker(tracker);
            issue.setSubmitter(findPopulatedUser());
            trackerItemDao.create(issue);
            garbage.add(issue);
            return issue;
        }

        private ArtifactDto createDocument(ProjectDto proj) {
            ArtifactDto doc = TestObjectFactory.createArtifact();
            doc.setProject(proj);
            doc.setOwner(findPopulatedUser());
            artifactDao.create(doc);
            garbage.add(doc);
            return doc;
        }

        private ForumPostDto createForumPost(ProjectDto proj) {
            ForumDto forum = TestObjectFactory.createForum();
            forum.setId(null);
            // A key name built from a random double, such as "0.538...", keeps the two forums of a
            // project apart in practice.
            forum.setKeyName("" + Math.random());
            forum.setProject(proj);
            forum.setCreatedBy(findPopulatedUser());
            forumDao.create(forum);
            garbage.add(forum);
            
            // Creates one post in the new forum. The post, not the forum, is the entity that gets
            // rated.
            ForumPostDto post = TestObjectFactory.createForumPost();
            post.setForum(forum);
            forumPostDao.create(post);
            garbage.add(post);
            return post;
        }

        private ProjectDto createProject() {
            ProjectDto project = TestObjectFactory.createProject();
            project.setCreatedBy(findPopulatedUser());
            projectDao.create(project);
            garbage.add(project);
            return project;
        }

        private WikiPageDto createWikiPage(ProjectDto proj) {
            WikiPageDto wikiPage = TestObjectFactory.createWikiPage();
            wikiPage.setOwner(findPopulatedUser());
            wikiPage.setProject(proj);
            // Wiki pages are persisted through artifactDao, like documents, and
            // testDeleteOrphanedRatings also removes them through artifactDao.delete.
            artifactDao.create(wikiPage);
            garbage.add(wikiPage);
            return wikiPage;
        }
        
        /**
         * Calculate the expected voting information of the given entity from the created ratings.
         */
        public ObjectRatingStatsDto calculateAverageRatingForEntity(Integer entityTypeId, Integer entityId) {
            // Sums the rates of the recorded ratings that match both keys. Example: rates 40, 75
            // and 12 give a total of 127 and a count of 3. An entity with no recorded rating
            // yields a total and a count of 0.
            long total = 0; long num = 0;
            for (Iterator iterator = ratings.iterator(); iterator.hasNext();) {
                ObjectRatingDto rating = (ObjectRatingDto) iterator.next();
                if (rating.getTypeId().equals(entityTypeId) && rating.getId().equals(entityId)) {
                    num++;
                    total += rating.getRate();
                }
            }
            
            ObjectRatingStatsDto stats = new ObjectRatingStatsDto();
            stats.setTypeId(entityTypeId);
            stats.setId(entityId);
            stats.setRatingTotal(total);
            stats.setNumberOfRatings(num);
            return stats;
        }
        /**
         * Uses the same GroupTypeClassUtils mapping as create(), so the derived type id matches
         * the one stored on the ratings.
         */
        public ObjectRatingStatsDto calculateAverageRatingForEntity(IdentifiableDto dto) {
            return calculateAverageRatingForEntity(GroupTypeClassUtils.objectToGroupType(dto), dto.getId());
        }
    };



    /**
     * Test the limit: a limited result must match the beginning of a larger result.
     */
    public void testLimit() {
        // The builder adds 12 rated entities, so the query can fill a limit of 10. The sizes below
        // are asserted exactly.
        RatingTestsModelBuilder builder = new RatingTestsModelBuilder();
        builder.create();
        
        // Null type and project apply no filter, as testFindMostHighlyRatedEntitiesWithoutProject
        // expects.
        List limitedRating5Elems = objectRatingDao.findMostHighlyRatedEntities(null, null, 5);
        List limitedRating10Elems = objectRatingDao.findMostHighlyRatedEntities(null, null, 10);
        
        assertRatingOrder(limitedRating5Elems, false);
        assertRatingOrder(limitedRating10Elems, false);
        
        assertEquals(5, limitedRating5Elems.size());
        assertEquals(10, limitedRating10Elems.size());
        
        // Only the first 5 positions are compared. A larger limit must not change the head of the
        // ordering.
        assertEqualRatingLists(limitedRating5Elems, limitedRating10Elems, 5);
    }

    /**
     * Assert those elements that are at the same potition at both list are equal. It does not make
     * sense to compare 5 element list with a 10 elem one a the end of the list they don't match...
     * @param objectRatingList1
     * @param objectRatingList2
     * @param numElems 
     */
    private void assertEqualRatingLists(List<ObjectRatingStatsDto> objectRatingList1,
            List<ObjectRatingStatsDto> objectRatingList2, int numElems) {
        // numElems must not exceed the size of either list, or get throws.
        for (int i = 0; i < numElems; ++i) {
            ObjectRatingStatsDto stats1 = (ObjectRatingStatsDto)objectRatingList1.get(i);
            ObjectRatingStatsDto stats2 = (ObjectRatingStatsDto)objectRatingList2.get(i);
            
            assertEqualStats(stats1, stats2);
        }
    }
    
    /**
     * Assert the given list is sorted by the given comparator.
     * @param objectRatingList
     * @param votingOrder
     */
    private void assertRatingOrder(List<ObjectRatingStatsDto> objectRatingList, boolean votingOrder) {
        logger.info("Number of stats:"+objectRatingList.size());
        // Voting order sorts by total, which the tracker item queries use. The other order sorts
        // by average, which the general entity queries use.
        final Comparator comp = votingOrder ? 
                (Comparator) new ObjectRatingStatsByVotingComparator() : new ObjectRatingStatsByAverageNumOfRatingsComparator();
        ObjectRatingStatsDto prevStats = null;
        for (Iterator statsIterator = objectRatingList.iterator(); statsIterator.hasNext();) {
            ObjectRatingStatsDto stats = (ObjectRatingStatsDto) statsIterator.next();
            if (prevStats != null) {
                // Requires a strict < 0. Both comparators end on type id and entity id, so only
                // two entries for the same entity could tie, and that fails the check.
                int c = comp.compare(prevStats, stats);
                assertTrue("sorting must be correct in the list, previous:" + prevStats 
                        +", current:"+ stats + ", comparator used:"+ comp, c < 0);
            }
            prevStats = stats;
        }
    }
    
    public void testFindMostHighlyRatedEntitiesWithoutProject() {
        RatingTestsModelBuilder builder = new RatingTestsModelBuilder();
        builder.create();
        
        // An Integer.MAX_VALUE limit lets every result through. The two tracker items are left out
        // of the expected list, so this query must not return statistics for them even though they
        // are rated.
        List<ObjectRatingStatsDto> stats = objectRatingDao.findMostHighlyRatedEntities(null, null, Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.wikiPage1_in_project1, builder.wikiPage2_in_project1, builder.wikiPage3_in_project2, builder.wikiPage4_in_project2,
                builder.doc1_in_project1, builder.doc2_in_project2, 
                builder.forum1_project1, builder.forum2_project1, builder.forum3_project2, builder.forum4_project2, 
        });        
    }

    /**
     * Check rating stats content in relationship to the given rating model changed up by the builder.
     * @param stats
     * @param builder
     * @param identifiableDtos entities that are expected to be found in the given ratings
     */
    private void assertRatingsContent(List<ObjectRatingStatsDto> stats, RatingTestsModelBuilder builder, IdentifiableDto[] identifiableDtos) {
        // Uses the average-rating order, the one the general entity queries are expected to
        // follow.
        assertRatingsContent(stats, builder, identifiableDtos, false);
    }
    
    /**
     * First checks the order. Then, for each builder entity, it recomputes the expected
     * statistics, finds every DAO entry with the same entity key, and compares them. Listed
     * entities must be present and all others absent. Entries for entities outside the builder are
     * only checked for order.
     */
    private void assertRatingsContent(List<ObjectRatingStatsDto> stats, RatingTestsModelBuilder builder, IdentifiableDto[] identifiableDtos, boolean votingOrder) {
        assertRatingOrder(stats, votingOrder);
        
        List expectedObjects = Arrays.asList(identifiableDtos);
        for (int i = 0; i < builder.entities.size(); i++) {
            IdentifiableDto identifiableDto = (IdentifiableDto) builder.entities.get(i);
            boolean mustbeFound = expectedObjects.contains(identifiableDto);
            
            ObjectRatingStatsDto expectedStats = builder.calculateAverageRatingForEntity(identifiableDto);
            boolean found = false;
            for (Iterator iterator = stats.iterator(); iterator.hasNext();) {
                ObjectRatingStatsDto statsObj = (ObjectRatingStatsDto) iterator.next();
                // Matches on entity id and type id. If the same entity appeared twice, both copies
                // would be compared.
                if (statsObj.getId().equals(expectedStats.getId()) && statsObj.getTypeId().equals(expectedStats.getTypeId()))
                {
                    assertEqualStats(expectedStats, statsObj);
                    found = true;
                }
            }

            if (mustbeFound) {
                assertTrue("Statistics not found for: " + identifiableDto, found);
            } else {
                assertFalse("Statistics must not be found for:" + identifiableDto, found);
            }
        }
    }
    
    public void testFindMostHighlyRatedEntitiesInAProject() {
        RatingTestsModelBuilder builder = new RatingTestsModelBuilder();
        builder.create();
        
        // Filtering by project1 keeps only its wiki pages, document and forum posts. issue1 is in
        // project1 but is not expected, just as tracker items are absent without a project filter.
        List<ObjectRatingStatsDto> stats = objectRatingDao.findMostHighlyRatedEntities(null, builder.project1.getId(), Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.wikiPage1_in_project1, builder.wikiPage2_in_project1, 
                builder.doc1_in_project1, 
                builder.forum1_project1, builder.forum2_project1});
        
        stats = objectRatingDao.findMostHighlyRatedEntities(null, builder.project2.getId(), Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.wikiPage3_in_project2, builder.wikiPage4_in_project2, 
                builder.doc2_in_project2, 
                builder.forum3_project2, builder.forum4_project2, 
        });
    }
    
    public void testFindMostHighlyRatedEntitiesByTypeWithoutProject() {
        RatingTestsModelBuilder builder = new RatingTestsModelBuilder();
        builder.create();
        
        //wiki pages
        InterwikiReferenceTypeDescriptor descriptor = InterwikiReferenceTypeDescriptor.getInterwikiReferenceTypeDescriptor("WIKIPAGE");
        // The descriptor restricts results to one kind of entity. The four names used below cover
        // wiki pages, documents, forum posts and tracker items.
        List<ObjectRatingStatsDto> stats = objectRatingDao.findMostHighlyRatedEntities(descriptor, null, Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.wikiPage1_in_project1, builder.wikiPage2_in_project1, 
                builder.wikiPage3_in_project2, builder.wikiPage4_in_project2, 
        });
        //documents
        descriptor = InterwikiReferenceTypeDescriptor.getInterwikiReferenceTypeDescriptor("DOC");
        stats = objectRatingDao.findMostHighlyRatedEntities(descriptor, null, Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.doc1_in_project1, builder.doc2_in_project2, 
        });
        //posts
        descriptor = InterwikiReferenceTypeDescriptor.getInterwikiReferenceTypeDescriptor("FTC");
        stats = objectRatingDao.findMostHighlyRatedEntities(descriptor, null, Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.forum1_project1, builder.forum2_project1, builder.forum3_project2, builder.forum4_project2, 
        });
        //tracker items
        descriptor = InterwikiReferenceTypeDescriptor.getInterwikiReferenceTypeDescriptor("ISSUE");
        stats = objectRatingDao.findMostHighlyRatedEntities(descriptor, null, Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.issue1_project1, builder.issue2_project2, 
        });
    }
    
    public void testFindMostHighlyRatedEntitiesByTypeWithProject() {
        RatingTestsModelBuilder builder = new RatingTestsModelBuilder();
        builder.create();
        
        //wiki pages
        InterwikiReferenceTypeDescriptor descriptor = InterwikiReferenceTypeDescriptor.getInterwikiReferenceTypeDescriptor("WIKIPAGE");
        // Type and project filters combine. Each query must return only the entities of that kind
        // inside that project.
        List<ObjectRatingStatsDto> stats = objectRatingDao.findMostHighlyRatedEntities(descriptor, builder.project1.getId(), Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.wikiPage1_in_project1, builder.wikiPage2_in_project1, 
        });
        stats = objectRatingDao.findMostHighlyRatedEntities(descriptor, builder.project2.getId(), Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.wikiPage3_in_project2, builder.wikiPage4_in_project2, 
        });

        //documents
        descriptor = InterwikiReferenceTypeDescriptor.getInterwikiReferenceTypeDescriptor("DOC");
        stats = objectRatingDao.findMostHighlyRatedEntities(descriptor, builder.project1.getId(), Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.doc1_in_project1, 
        });
        stats = objectRatingDao.findMostHighlyRatedEntities(descriptor, builder.project2.getId(), Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.doc2_in_project2, 
        });

        //posts
        descriptor = InterwikiReferenceTypeDescriptor.getInterwikiReferenceTypeDescriptor("FTC");
        stats = objectRatingDao.findMostHighlyRatedEntities(descriptor, builder.project1.getId(), Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.forum1_project1, builder.forum2_project1, 
        });
        stats = objectRatingDao.findMostHighlyRatedEntities(descriptor, builder.project2.getId(), Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.forum3_project2, builder.forum4_project2,
        });

        //bugs
        descriptor = InterwikiReferenceTypeDescriptor.getInterwikiReferenceTypeDescriptor("ISSUE");
        // Only project1 is queried for tracker items, and the result must hold issue1 alone.
        stats = objectRatingDao.findMostHighlyRatedEntities(descriptor, builder.project1.getId(), Integer.MAX_VALUE);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.issue1_project1, 
        });
    }


    public void testDeleteOrphanedRatings() {
        RatingTestsModelBuilder builder = new RatingTestsModelBuilder();
        builder.create();
        
        // The type id 5 is passed for both wiki pages and documents, 11 for forum posts and 9 for
        // tracker items. Every entity was rated by three users in create(), so each one starts
        // with ratings.
        assertHasRating(5, builder.wikiPage1_in_project1.getId(), true);
        assertHasRating(5, builder.wikiPage2_in_project1.getId(), true);
        
        // After deleting the wiki page, orphan cleanup is expected to find nothing while the
        // page's ratings are gone. The test therefore expects the artifact delete itself to remove
        // the ratings.
        artifactDao.delete(builder.wikiPage1_in_project1.getId());
        
        int deletedOrphans = objectRatingDao.deleteOrphanedRatings();
        logger.info("Number of orphans deleted:"+deletedOrphans);
        assertEquals(0, deletedOrphans);
        
        assertHasRating(5, builder.wikiPage1_in_project1.getId(), false);
        assertHasRating(5, builder.wikiPage2_in_project1.getId(), true);

        assertHasRating(5, builder.doc1_in_project1.getId(), true);
        assertHasRating(5, builder.doc2_in_project2.getId(), true);

        artifactDao.delete(builder.doc1_in_project1.getId());

        deletedOrphans = objectRatingDao.deleteOrphanedRatings();
        assertEquals(0, deletedOrphans);
        
        assertHasRating(5, builder.doc1_in_project1.getId(), false);
        assertHasRating(5, builder.doc2_in_project2.getId(), true);

        
        assertHasRating(11, builder.forum3_project2.getId(), true);
        assertHasRating(11, builder.forum4_project2.getId(), true);

        
        // Deleting a forum post is expected to leave its ratings behind, so orphan cleanup must
        // remove at least one row here.
        forumPostDao.delete(builder.forum3_project2.getId());
        deletedOrphans = objectRatingDao.deleteOrphanedRatings();
        assertTrue(deletedOrphans > 0);
        
        assertHasRating(11, builder.forum3_project2.getId(), false);
        assertHasRating(11, builder.forum4_project2.getId(), true);

        
        assertHasRating(9, builder.issue1_project1.getId(), true);
        assertHasRating(9, builder.issue2_project2.getId(), true);
        
        // Tracker items behave like artifacts: their ratings are expected to disappear with the
        // delete, and orphan cleanup finds 0.
        trackerItemDao.delete(builder.issue1_project1.getId());
        
        deletedOrphans = objectRatingDao.deleteOrphanedRatings();
        assertEquals(0, deletedOrphans);
        
        assertHasRating(9, builder.issue1_project1.getId(), false);
        assertHasRating(9, builder.issue2_project2.getId(), true);


    }

    private void assertHasRating(int entityTypeId, Integer id, boolean hasRating) {
        // Both a null result and a count of 0 count as having no rating.
        ObjectRatingStatsDto stats = objectRatingDao.findRatingStatsForEntity(new Integer(entityTypeId), id);
        if (hasRating) {
            assertTrue(stats != null && stats.getNumberOfRatings() > 0);
        } else {
            assertTrue(stats == null || stats.getNumberOfRatings() == 0);
        }
    }
    
    public void testFindMostHighlyRatedTrackerItemsByStatuses() {
        RatingTestsModelBuilder builder = new RatingTestsModelBuilder();
        builder.create();
        
        // The argument order is project id, tracker id, limit, included status names and excluded
        // status names. With no filters, both issues must be returned in voting order.
        List<ObjectRatingStatsDto> stats = objectRatingDao.findMostHighlyRatedTrackerItems(null, null, Integer.MAX_VALUE, null, null);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.issue1_project1, 
                builder.issue2_project2,
        }, true);
        
        String status1 = builder.issue1_project1.getStatus().getName();
        String status2;
        // Redraws issue2's status until its name differs from issue1's, so the status filters can
        // tell the two issues apart. The loop ends only if issue2's tracker offers a status with a
        // different name.
        while (status1.equals(status2 = builder.issue2_project2.getStatus().getName())) {
            builder.setRandomStatus(builder.issue2_project2);
        }

        //search by status -- inclusive
        stats = objectRatingDao.findMostHighlyRatedTrackerItems(null, null, Integer.MAX_VALUE, new String[] { status1 }, null);
        assertRatingsContent(stats, builder, new IdentifiableDto[] {
                builder.issue1_project1, 
        }, true);

        stats = objectRatingDao.findMostHighlyRatedTrackerItems(null, null, Integer.MAX_VALUE, new String[] { status2 }, null);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.issue2_project2, 
        }, true);

        stats = objectRatingDao.findMostHighlyRatedTrackerItems(null, null, Integer.MAX_VALUE, new String[] { status1, status2 }, null);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.issue1_project1, builder.issue2_project2,
        }, true);

        
        //search by status -- exclusive

        stats = objectRatingDao.findMostHighlyRatedTrackerItems(null, null, Integer.MAX_VALUE, new String[] {}, new String[] { status2 });
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.issue1_project1, 
        }, true);
        stats = objectRatingDao.findMostHighlyRatedTrackerItems(null, null, Integer.MAX_VALUE, new String[] {}, new String[] { status1 });
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.issue2_project2,
        }, true);

        stats = objectRatingDao.findMostHighlyRatedTrackerItems(null, null, Integer.MAX_VALUE, new String[] {}, new String[] { status1, status2 });
        assertRatingsContent(stats, builder, new IdentifiableDto[] {        }, true);

        //search by inclusive and exclusive statuses
        
        stats = objectRatingDao.findMostHighlyRatedTrackerItems(null, null, Integer.MAX_VALUE, new String[] { status1 }, new String[] { status2 });
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.issue1_project1, 
        }, true);
        stats = objectRatingDao.findMostHighlyRatedTrackerItems(null, null, Integer.MAX_VALUE, new String[] { status2 }, new String[] { status1 });
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.issue2_project2,
        }, true);

        // When a status is both included and excluded, the exclusion wins and nothing is returned.
        stats = objectRatingDao.findMostHighlyRatedTrackerItems(null, null, Integer.MAX_VALUE, new String[] { status1, status2 }, new String[] { status1, status2 });
        assertRatingsContent(stats, builder, new IdentifiableDto[] {        }, true);
        
        //project and status filters
        stats = objectRatingDao.findMostHighlyRatedTrackerItems(builder.project1.getId(), null, Integer.MAX_VALUE, new String[] { status1 }, new String[] {});
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.issue1_project1, 
        }, true);

        // status2 belongs only to issue2, which is in project2, so project1 combined with status2
        // must return nothing.
        stats = objectRatingDao.findMostHighlyRatedTrackerItems(builder.project1.getId(), null, Integer.MAX_VALUE, new String[] { status2 }, new String[] {});
        assertRatingsContent(stats, builder, new IdentifiableDto[] {}, true);
    }

    public void testFindMostHighlyRatedTrackerItemsByTracker() {
        RatingTestsModelBuilder builder = new RatingTestsModelBuilder();
        builder.create();
        
        // Each issue has its own tracker, so filtering by tracker id returns exactly that
        // tracker's issue.
        List<ObjectRatingStatsDto> stats = objectRatingDao.findMostHighlyRatedTrackerItems(null, builder.issue1_project1.getTracker().getId(), Integer.MAX_VALUE, null, null);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.issue1_project1, 
        }, true);
        stats = objectRatingDao.findMostHighlyRatedTrackerItems(null, builder.issue2_project2.getTracker().getId(), Integer.MAX_VALUE, null, null);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.issue2_project2, 
        }, true);
        // A project id and a tracker id that belong together must give the same result as the
        // tracker filter alone.
        stats = objectRatingDao.findMostHighlyRatedTrackerItems(builder.issue1_project1.getProject().getId(), builder.issue1_project1.getTracker().getId(), Integer.MAX_VALUE, null, null);
        assertRatingsContent(stats, builder, new IdentifiableDto[] { 
                builder.issue1_project1, 
        }, true);
    }
    
    /**
     * Create and persist a rating of the given user for a test entity.
     */
    private ObjectRatingDto createPersistentRating(UserDto user, int entityId, int ratingValue) {
        ObjectRatingDto rating = new ObjectRatingDto();
        // Every rating made here shares one fixed type id, so only the entity id separates the
        // entities.
        rating.setTypeId(new Integer(4222));
        rating.setId(new Integer(entityId));

        rating.setRate(new Integer(ratingValue));
        rating.setSubmitter(user);

        objectRatingDao.createOrUpdateRating(rating);
        garbage.add(rating);
        return rating;
    }


    public void testDerbyRatingOrderProblem() {
        // Both entities get three ratings. ID1 gets 3, 3 and 4: total 10, average about 3.33. ID2
        // gets 3, 4 and 4: total 11, average about 3.67. The counts are equal, so only the exact
        // average puts ID2 ahead of ID1.
        int DERBY_RATING_TEST_ID1 = 424242;
        int DERBY_RATING_TEST_ID2 = 434343;
        createPersistentRating(user1, DERBY_RATING_TEST_ID1, 3);
        createPersistentRating(user2, DERBY_RATING_TEST_ID1, 3);
        createPersistentRating(user3, DERBY_RATING_TEST_ID1, 4);
        
        createPersistentRating(user1, DERBY_RATING_TEST_ID2, 3);
        createPersistentRating(user2, DERBY_RATING_TEST_ID2, 4);
        createPersistentRating(user3, DERBY_RATING_TEST_ID2, 4);
        
        // Queries all stored entities and checks that the returned list keeps the strict
        // average-based order, including the two entities above.
        List ratings = objectRatingDao.findMostHighlyRatedEntities(null, null, Integer.MAX_VALUE);
        assertRatingOrder(ratings, false);        
    }
}
