/*
 * Stores each user's rating or vote on a tracker item or artifact, and mirrors it as a comment
 * named "Rating" on the rated entity. Reads go through getRating and fillRatingComments, which
 * find that comment by name and owner and strip the image markup that setupRatingComment puts in
 * front. Writes go through setRating, which saves the rating and, when addComments is on, creates
 * or updates the comment in the same transaction callback. Several public entry points first call
 * cleanupOrphaned, which deletes orphaned ratings at most once per interval, tracked in an
 * instance field.
 */
package com.oblavel.codebeamer.manager;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterators;
import com.oblavel.codebeamer.controller.support.AddAttachmentSupport;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ObjectRatingDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.TransactionSupport;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.wiki.InterwikiReferenceTypeDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * Handles rating for entities.
 */
public class ObjectRatingManager {
	public static final Logger logger = Logger.getLogger(ObjectRatingManager.class);

	private long lastOrphanedCleanup = 0; // do it immediately
	/**
	 * The interval is in minutes: 60 * 24 gives 1440 minutes, which is one day.
	 */
	private int orphanCleanupFrequency = 60 * 24; // in minutes 
	/**
	 * When false, setRating stores only the rating and never calls saveComment.
	 */
	private boolean addComments = true;

    /**
     * When false, saveComment writes nothing if the comment text is blank.
     */
    private boolean addEmptyComments = true;

	private ObjectRatingDao objectRatingDao;
	
	@Autowired
	private ArtifactManager artifactManager;

	@Autowired 
	private TrackerItemManager trackerItemManager;	

	@Autowired
	private TransactionSupport transactionSupport;

	@Autowired
	private AddAttachmentSupport addAttachmentSupport;

	/**
	 * Every rating comment is saved under this name, and the lookup matches it together with the
	 * owner, so comments under any other name are never found as ratings.
	 */
	private static final String RATING_COMMENT_NAME = "Rating";

	/**
	 * Finds the rating for an entity. If the rating does not exist, then creates one in memory.
	 * 
	 * @param user
	 * @param entityTypeId
	 * @param entityId
	 */
	public ObjectRatingDto getRating(UserDto user, Integer entityTypeId, Integer entityId) {
		cleanupOrphaned();

		ObjectRatingDto rating = objectRatingDao.findRatingForEntityAndUser(entityTypeId, entityId, user);
		NamedDto ratedEntity;

		// An existing rating gets its stored comment text loaded. A new in-memory rating keeps a
		// null comment, so canAddComment checks only the add-comment permission for it.
		if (rating!= null) {
			ratedEntity = findRatedEntity(user, rating);
			findRatingComment(user, rating, ratedEntity);
		}else{
			// Built only in memory; nothing goes to the DAO until setRating is called.
			rating = new ObjectRatingDto(entityTypeId, entityId, user, null);
			ratedEntity = findRatedEntity(user, rating);
		}
		boolean canAddComment = canAddComment(user, rating, ratedEntity);
		rating.setCanAddComment(canAddComment);

		return rating;
	}

	private void findRatingComment(UserDto user, ObjectRatingDto rating, NamedDto ratedEntity) {
		ArtifactDto previousRating;
		// find comment
		previousRating = findPreviousRatingComment(ratedEntity, user, rating);
		writeCommentToRating(rating, previousRating);
	}

	/**
	 * Sets the rating's comment to the found comment's text without its leading image markup, or
	 * to null when no comment was found.
	 */
	private void writeCommentToRating(ObjectRatingDto rating, ArtifactDto ratingComment) {
		String comment = null;
		if (ratingComment!=null) {
			comment = StringUtils.trimToEmpty(ratingComment.getDescription());
			String imagePrefix = getRatingImageAddedToComment(rating);
			// The prefix contains brackets and dots, so it is quoted to match literally. For
			// example, with a rating of 4, "[CB:/images/rating4.png]Good" becomes "Good".
			comment = comment.replaceFirst(Pattern.quote(imagePrefix),  "");
		}
		rating.setComment(comment);
	}

	/**
	 * Anonymous users never get comment rights. A tracker item needs item permissions, an artifact
	 * must be writable, and any other entity type yields false.
	 */
	private boolean canAddComment(UserDto user, ObjectRatingDto rating, NamedDto ratedEntity) {
		if (user==null) return false;

		boolean result = false;
		if (ratedEntity instanceof TrackerItemDto) {
			TrackerItemDto issue = (TrackerItemDto) ratedEntity;
			int access = TrackerItemFieldHandler.getInstance(user).getUserItemAccess(issue);
			result = TrackerPermission.issue_comment_add.check(access);

			// Once a comment exists, saving will change it instead of adding one, so the
			// edit-attachment permission replaces the add-comment one. The item's submitter may
			// instead fall back to the edit-own permission.
			if (rating!=null && rating.getComment()!=null) {
				result = TrackerPermission.issue_attachment_edit.check(access);
				if (!result && user.equals(issue.getSubmitter())) {
					result = TrackerPermission.issue_attachment_edit_own.check(access);
				}
			}
		} else if (ratedEntity instanceof ArtifactDto) {
			ArtifactDto artifact = (ArtifactDto) ratedEntity;
			result = artifact.isWritable();
		}

		return result;
	}

	/**
	 * Resolves the entity through the per-user entity cache, using the rating's type id and entity
	 * id.
	 */
	private NamedDto findRatedEntity(UserDto user, ObjectRatingDto rating) {
		if (rating==null) return null;

		EntityCache cache = EntityCache.getInstance(user);
		return cache.get(rating.getTypeId(), rating.getId());
	}


	/**
	 * Fills {@link ObjectRatingDto#getComment()} of ratings
	 * 
	 * @param user
	 * @param ratings not null
	 */
	public void fillRatingComments(NamedDto ratedEntity, UserDto user, Collection<ObjectRatingDto> ratings) {
		// Ratings without a matching comment are absent from the map, so they get a null comment.
		Map<ObjectRatingDto, ArtifactDto> comments = findPreviousRatingComments(ratedEntity, user, ratings);
		for (ObjectRatingDto rating : ratings) {
			ArtifactDto comment = comments.get(rating);
			writeCommentToRating(rating, comment);
		}
	}

	private ArtifactDto findPreviousRatingComment(NamedDto ratedEntity, UserDto user, ObjectRatingDto rating) {
		ArtifactDto comment = null;
		if (rating!=null) {
			Map<ObjectRatingDto, ArtifactDto> comments = findPreviousRatingComments(ratedEntity, user, Arrays.asList(rating));
			comment = comments.get(rating);
		}
		return comment;

	}

	/**
	 * For each rating that has a submitter, maps it to the entity's first comment named "Rating"
	 * and owned by that submitter. Ratings with no match are left out, and a null entity or an
	 * empty rating list gives an empty map.
	 */
	private Map<ObjectRatingDto, ArtifactDto> findPreviousRatingComments(NamedDto ratedEntity, UserDto user, Collection<ObjectRatingDto> ratings) {
		List<? extends ArtifactDto> comments;

		if (ratedEntity == null || ratings == null || ratings.isEmpty()) {
			return Collections.emptyMap();
		}

		Map<ObjectRatingDto, ArtifactDto> result = new HashMap<ObjectRatingDto, ArtifactDto>();
		comments = null;
		if (ratedEntity instanceof TrackerItemDto) 
		{
			TrackerItemDto issue = (TrackerItemDto) ratedEntity;
			issue = trackerItemManager.findById(user, issue.getId());
			comments = issue.getAttachments();
		} else if (ratedEntity instanceof ArtifactDto) {
			ArtifactDto ratedArtifact = (ArtifactDto) ratedEntity;
			Integer  projectId = ratedArtifact.getProject()==null ? null : ratedArtifact.getProject().getId();
			// Lists the artifact's children of type id 13, the same type id that saveComment gives
			// to new artifact comments, so created comments are found again.
			comments = artifactManager.findByParent(user, projectId, ratedArtifact.getId(),  Collections.singletonList(Integer.valueOf(13)), null, Boolean.FALSE, null).getList();
		}

		if (comments != null && !comments.isEmpty()) {
			for (ObjectRatingDto rating : ratings) {
				UserDto commenter = rating.getSubmitter();
				if (commenter != null) {
					// Iterators.find returns the first match or the given null default, so when
					// several comments match only the first in list order is used.
					ArtifactDto commentFound = Iterators.find(comments.iterator(), new Predicate<ArtifactDto>() {
						@Override
						public boolean apply(ArtifactDto comment) {
							if (RATING_COMMENT_NAME.equals(comment.getName()) && commenter.equals(comment.getOwner())) {
								return true;
							} else {
								return false;
							}
						}
					}, null);

					if (commentFound != null) {
						result.put(rating, commentFound);
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Saves/updates the given rating. Create a new comment to the entity if the user has permissions, and
	 * the system is configured to create comments for ratings.
	 * 
	 * 
	 * @param rating
	 */
	public void setRating(final ObjectRatingDto rating) {
		// The rating write and the comment write run in the one transaction callback. An exception
		// from saveComment leaves the callback after the rating has been written.
		cleanupOrphaned();
		this.transactionSupport.doInTransaction(new TransactionCallback<Void>() {
			public Void doInTransaction(TransactionStatus transaction) throws Exception
			{
				objectRatingDao.createOrUpdateRating(rating);
				if (addComments) {
					saveComment(rating);
				}
				return null;
			}
		});
	}

	/**
	 * Creates the comment when none exists, or always on pull-request trackers, and updates it
	 * otherwise. Nothing is written when the entity is missing, when the user lacks add-comment
	 * permission on an item, or when the comment is blank and addEmptyComments is off.
	 */
	private void saveComment(ObjectRatingDto rating) throws ArtifactNameConflictException, AccessRightsException, ChangeVetoedException {
		UserDto user = rating.getSubmitter();
		
		NamedDto ratedEntity = findRatedEntity(user, rating);
		
		if (ratedEntity==null) return;
		if (ratedEntity instanceof TrackerItemDto) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			boolean canAddComment = resolver.checkUserItemPermission((TrackerItemDto) ratedEntity, TrackerPermission.issue_comment_add);
			if (!canAddComment) {
				logger.debug("user " + user + " has no permission to add commen to " + ratedEntity);
				return;
			}

		}
        // Computed before the try block because the catch decides from it whether a failure is
        // only logged or rethrown.
        final boolean emptyComment = StringUtils.isBlank(rating.getComment());

        try {
            if (addEmptyComments || !emptyComment) {

                ArtifactDto comment = new ArtifactDto();
                // On pull-request trackers the earlier comment is never looked up, so every vote
                // adds a new attachment instead of replacing the last one.
                boolean alwaysAdd = false;
                //new vote must be created for pull-requests
                if (ratedEntity instanceof TrackerItemDto) {
                    TrackerItemDto issue = (TrackerItemDto) ratedEntity;
                    if (issue.getTracker().isPullRequest()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Always adding the new vote for pull-requests: " + ratedEntity + ", rating:" + rating);
                        }
                        alwaysAdd = true;
                    }
                }
                if (!alwaysAdd) {
                    ArtifactDto previousRatingComment = findPreviousRatingComment(ratedEntity, user, rating);
                    if (previousRatingComment != null) {
                        // The clone keeps the found comment's id, which sends the code below into
                        // the update branches.
                        comment = previousRatingComment.clone();
                    }
                }
                ActionData actionData = new ActionData<>(null);

                // A null id means there was no earlier comment, or this is a pull-request vote. A
                // new comment is then created: type 13 as a child of an artifact, or type 15 as an
                // item attachment.
                if (comment.getId() == null) { // new comment
                    setupRatingComment(rating, user, comment);

                    if (ratedEntity instanceof ArtifactDto) {
                        ArtifactDto artifact = (ArtifactDto) ratedEntity;

                        comment.setTypeId(13);
                        comment.setParent(artifact);
                        artifactManager.create(user, comment, null, null);
                    } else if (ratedEntity instanceof TrackerItemDto) {
                        TrackerItemDto issue = (TrackerItemDto) ratedEntity;

                        comment.setTypeId(15);

                        List<ArtifactPlusContent> arts = Arrays.asList(new ArtifactPlusContent(comment, null));
                        trackerItemManager.addAttachments(user, issue.getId(), arts, null, actionData);
                    }
                } else if (ratedEntity instanceof ArtifactDto) { // update comment
                    setupRatingComment(rating, user, comment);
                    artifactManager.update(user, comment, null, null);
                } else if (ratedEntity instanceof TrackerItemDto) {
                    TrackerItemDto issue = (TrackerItemDto) ratedEntity;

                    TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
                    boolean canEditComment = resolver.checkUserItemPermission(issue, TrackerPermission.issue_attachment_edit);
                    // Without edit rights the existing item comment is left unchanged without any
                    // error. The item's submitter may use the edit-own permission instead.
                    if (!canEditComment && user.equals(issue.getSubmitter())) {
                        canEditComment = resolver.checkUserItemPermission(issue, TrackerPermission.issue_attachment_edit_own);
                    }
                    if (canEditComment) {

                        // The callback fills each artifact in the prepared group with the rating's
                        // owner, text, name and timestamps before the group is added.
                        List<ArtifactPlusContent> group = addAttachmentSupport.preapareIssueAttachmentGroup(issue, comment, null, new Function<ArtifactDto, Void>() {
                            @Override
                            public Void apply(ArtifactDto input) {
                                setupRatingComment(rating, user, input);
                                return null;
                            }
                        });

                        trackerItemManager.addAttachments(user, issue.getId(), group, null, actionData);
                    }
                }
            }
        } catch (Throwable th) {

            // A failure while saving a blank comment is only logged, so the saved rating still
            // stands. Otherwise the three declared exception types are rethrown unchanged, and any
            // other throwable is wrapped in AccessRightsException.
            if (emptyComment) {
                logger.warn("Can not save empty comment, skipping it", th);
			} else {

                Throwables.propagateIfInstanceOf(th, ArtifactNameConflictException.class);
                Throwables.propagateIfInstanceOf(th, AccessRightsException.class);
                Throwables.propagateIfInstanceOf(th, ChangeVetoedException.class);
                throw new AccessRightsException(th.getMessage(), th);
            }
		}
	}

	/**
	 * Sets the name and owner that findPreviousRatingComments later matches on. The text is the
	 * image markup followed by the trimmed comment, the description format is "W", and both
	 * timestamps take the rating's submission time.
	 */
	private void setupRatingComment(ObjectRatingDto rating, UserDto user, ArtifactDto comment) {
		comment.setOwner(user);
		comment.setDescriptionFormat("W");
		String commentText = getRatingImageAddedToComment(rating) + StringUtils.trimToEmpty(rating.getComment());
		comment.setDescription(commentText);
		comment.setName(RATING_COMMENT_NAME);
		Date date = rating.getSubmittedAt();
		comment.setCreatedAt(date);
		comment.setLastModifiedAt(date);
	}

	/**
	 * Returns a string to insert the image of the rating as an image to the comment.
	 * @param rating
	 */
	private String getRatingImageAddedToComment(ObjectRatingDto rating) {
		// Star ratings embed the number, so a rate of 3 gives "[CB:/images/rating3.png]". Votes
		// use "down" for a rate of 0 or below and "up" for a positive or null rate, so -1 gives
		// "[CB:/images/vote_down.png]".
		if (rating.isRatingType()) {
			return String.format("[CB:/images/rating%d.png]", rating.getRate());
		} else {
			return String.format("[CB:/images/vote_%s.png]", rating.getRate()!=null && rating.getRate() <= 0 ? "down" : "up");
		}
	}


	/**
	 * Finds aggregated rating for an entity.
	 * 
	 * @param entityTypeId
	 * @param entityId
	 */
	public ObjectRatingStatsDto findRatingStatsForEntity(Integer entityTypeId, Integer entityId) {
		cleanupOrphaned();
  
        ObjectRatingStatsDto stats = objectRatingDao.findRatingStatsForEntity(entityTypeId, entityId);
        // With no stored stats, an empty object carrying the entity id and type id is returned, so
        // callers never receive null.
        if (stats == null) {
        	stats = new ObjectRatingStatsDto();
        	stats.setId(entityId);
        	stats.setTypeId(entityTypeId);
            return stats;
		} else {
            return stats;
		}
	}

	/**
	 * Finds aggregated rating for an entity.
	 * 
	 * @param entity
	 */
	public ObjectRatingStatsDto findRatingStatsForEntity(IdentifiableDto entity) {
		// A null entity yields empty stats with no id or type set. Otherwise GroupTypeClassUtils
		// maps the entity to its type id.
		if (entity==null) {
			return new ObjectRatingStatsDto();
		}
		return findRatingStatsForEntity(GroupTypeClassUtils.objectToGroupType(entity), entity.getId());
	}

	/**
	 * Finds the most highly rated items of an entity type.
	 * 
	 * @param descriptor
	 * @param projectId
	 * @param numEntities
	 */
	public List<ObjectRatingStatsDto> findMostHighlyRatedEntities(InterwikiReferenceTypeDescriptor descriptor, Integer projectId, int numEntities) {
		cleanupOrphaned();
		
		return objectRatingDao.findMostHighlyRatedEntities(descriptor, projectId, numEntities);
	}
	
	/**
	 * Delegates straight to the DAO without calling cleanupOrphaned.
	 */
	public List<ObjectRatingStatsDto> findMostHighlyRatedTrackerItems(Integer projectId, Integer trackerId, int numEntities, String[] allowedStatusNames, String[] deniedStatusNames)
	{
		return objectRatingDao.findMostHighlyRatedTrackerItems(projectId, trackerId, numEntities, allowedStatusNames, deniedStatusNames);
	}

	private void cleanupOrphaned() {
		// Runs on the first call, and after that only once more than 1440 * 60000 = 86,400,000 ms
		// have passed. The timestamp is set before the delete, so calls made during it skip the
		// cleanup.
		if (lastOrphanedCleanup == 0 || (System.currentTimeMillis() - lastOrphanedCleanup) > orphanCleanupFrequency * 60000) {
			lastOrphanedCleanup = System.currentTimeMillis();
			int numberOfRecordsCleaned;
			numberOfRecordsCleaned = objectRatingDao.deleteOrphanedRatings();
			logger.info("Deleted orphaned object-ratings: #" + numberOfRecordsCleaned + " rows.");
		}
	}
	
	public void setObjectRatingDao(ObjectRatingDao objectRatingDao) {
		this.objectRatingDao = objectRatingDao;
	}

	public boolean isAddComments() {
		return addComments;
	}

	public void setAddComments(boolean addComments) {
		this.addComments = addComments;
	}

    public boolean isAddEmptyComments() {
        return addEmptyComments;
    }

    public void setAddEmptyComments(boolean addEmptyComments) {
        this.addEmptyComments = addEmptyComments;
    }
}
