/*
 * Stores labels and their links to entities by running named statements through the create,
 * update, delete, batch and findList helpers inherited from the referable DAO base. A label is
 * either public or private to its creator. Name lookups lowercase the name so matching ignores
 * case, and createLabel reuses an existing label with the same access and name instead of
 * inserting a second one. Label writes evict the label from the SessionCache, and name lookups
 * pass their results through the EntityCache. Entity-label rows come back holding only label ids
 * and are then filled with full LabelDto objects. setEntityLabels and mergeEntityLabels run their
 * statements inside one transaction.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.predicate.LabelNameAndAccessEqualsPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * The base class is typed to LabelDto, and its getEntityTypeId() is the key used here for every
 * SessionCache eviction and EntityCache put.
 */
public class EntityLabelDaoImpl extends AbstractReferableDaoImpl<LabelDto> implements EntityLabelDao {
    private static final Logger log = Logger.getLogger(EntityLabelDaoImpl.class);
    /**
     * Built eagerly when the class loads, so getInstance returns the same shared object on every
     * call.
     */
    private static final EntityLabelDao instance = new EntityLabelDaoImpl();

    public static EntityLabelDao getInstance() {
        return instance;
    }

    /**
     * Protected, so outside code gets the shared instance through getInstance; the base receives a
     * fixed type id and the DTO class.
     */
    protected EntityLabelDaoImpl() {
        super(Integer.valueOf(17), LabelDto.class);
    }

    /**
     * @see com.oblavel.codebeamer.persistence.dao.EntityLabelDao#createLabel(com.oblavel.codebeamer.persistence.dto.LabelDto)
     */
    @Override
    public void createLabel(final LabelDto label) {
        // Nothing happens unless the label, its creator and its name are all set; in that case the
        // caller's id is left untouched.
        if (label != null && label.getCreatedBy() != null && label.getName() != null) {
            // The name may be in display form. When parsing marks it private, the stored name
            // becomes the parsed plain name and the private flag is set. When parsing finds it
            // public, the name and the flag stay as the caller gave them.
            final LabelDto lb = LabelDto.parseLabelDisplayName(label.getName());
            if (lb.isPrivateLabel()) {
            	label.setName(lb.getName());
                label.setPrivateLabel(true);
            }

            LabelDto existingLabel = null;
            // Private labels are looked up only among the creator's own labels, public ones among
            // all public labels; both lookups lowercase the name, so "Foo" finds an existing
            // "foo".
            if (label.isPrivateLabel()) {
                existingLabel = findPrivateLabelByCaseInsensitiveName(label.getName(), label.getCreatedBy().getId());
            } else {
                existingLabel = findPublicLabelByCaseInsensitiveName(label.getName());
            }

            if (existingLabel != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Label \"" + label.getDisplayName() + "\" is already existing, skipping it...");
                }
                // Copying the existing id into the caller's object lets callers such as
                // addEntityLabel and setEntityLabels link the label whether it was found or newly
                // inserted.
                label.setId(existingLabel.getId());
            } else {
                // The creation time is set only for a new row; a reused label keeps its original
                // one.
                label.setCreatedAt(new Date());
                create("createLabel", label);
            }
        }
    }

    /**
     * @see com.oblavel.codebeamer.persistence.dao.EntityLabelDao#deleteLabel(java.lang.Integer)
     */
    @Override
    public void deleteLabel(final Integer labelId) {
        // Link rows are removed only when the label delete reports at least one row, so an unknown
        // id leaves the tables and the cache as they were.
        if (labelId != null && delete("deleteLabel", labelId) > 0) {
            delete("deleteLabelItems", labelId);

            // getInstance can return null when no session cache is active, so the eviction is
            // skipped then.
            SessionCache session = SessionCache.getInstance();
            if (session != null) {
                session.remove(getEntityTypeId(), labelId);
            }
        }
    }

    /**
     * @see com.oblavel.codebeamer.persistence.dao.EntityLabelDao#deleteLabel(java.util.Collection)
     */
    @Override
    public void deleteLabel(final Collection<?> labelIds) {
        // The ids are pulled out of the given collection first; with no ids, neither the batch nor
        // the eviction runs.
        final List<Integer> ids = PersistenceUtils.grabIds(labelIds);
        // The cache eviction depends on the batch reporting a positive count.
        if (ids != null && !ids.isEmpty() && batch(3, "deleteLabel", ids) > 0) {

            SessionCache session = SessionCache.getInstance();
            if (session != null) {
                session.remove(getEntityTypeId(), ids);
            }
        }
    }

    /**
     * @see com.oblavel.codebeamer.persistence.dao.EntityLabelDao#updateLabel(com.oblavel.codebeamer.persistence.dto.LabelDto)
     */
    @Override
    public void updateLabel(final LabelDto label) {
        // Requires an id. The cached copy is dropped only when the update touched a row, so the
        // next read of a changed label reloads it.
        if (label != null && label.getId() != null && update("updateLabel", label) > 0) {
            SessionCache session = SessionCache.getInstance();
            if (session != null) {
                session.remove(getEntityTypeId(), label.getId());
            }
        }
    }

    /**
     * @see com.oblavel.codebeamer.persistence.dao.EntityLabelDao#addEntityLabel(UserDto, com.oblavel.codebeamer.persistence.dto.base.ReferenceDto, com.oblavel.codebeamer.persistence.dto.LabelDto)
     */
    @Override
    public void addEntityLabel(final UserDto user, final ReferenceDto<?> entity, final LabelDto tag) {
        // Every argument is required here, including the user id, because the user becomes the
        // link's creator and may become the label's creator too.
        if (user != null && user.getId() != null
                && tag != null
                && entity != null && entity.getTypeId() != null && entity.getId() != null) {

            // A tag without an id is treated as a name. The user is set as creator, and
            // createLabel either inserts it or adopts the id of a matching label.
            if (tag.getId() == null) {
                tag.setCreatedBy(user);
                createLabel(tag);
            }
            // The id is checked again because createLabel returns without setting one when the tag
            // has no name; in that case no link row is written.
            if (tag.getId() != null) {
                create("createEntityLabel", new EntityLabelDto(user, new Date(), tag, entity));
            }
        }
    }

    /**
     * @see EntityLabelDao#removeEntityLabel(UserDto, com.oblavel.codebeamer.persistence.dto.base.ReferenceDto, com.oblavel.codebeamer.persistence.dto.LabelDto)
     */
    @Override
    public void removeEntityLabel(final UserDto user, final ReferenceDto<?> entity, LabelDto tag) {
        // The user may be null here, unlike in addEntityLabel; it is still passed into the link
        // parameter for the delete.
        if (tag != null
                && entity != null && entity.getTypeId() != null && entity.getId() != null) {

            // Without an id, the tag is resolved by name. A private tag is searched among the
            // user's labels only when a user is given; otherwise, even when flagged private, it is
            // searched among public labels.
            if (tag.getId() == null) {
                if (user != null && tag.isPrivateLabel()) {
                    tag = findPrivateLabelByCaseInsensitiveName(tag.getName(), user.getId());
                } else {
                    tag = findPublicLabelByCaseInsensitiveName(tag.getName());
                }
            }

            // The lookup returns null when no label matches, and then nothing is deleted.
            if (tag != null) {
                delete("deleteEntityLabel", new EntityLabelDto(user, null, tag, entity));
            }
        }

    }

    /**
     * @see EntityLabelDao#setEntityLabels(UserDto, ReferenceDto, java.util.List)
     */
    @Override
    public void setEntityLabels(final UserDto user, final ReferenceDto<?> entity, final List<LabelDto> tags) {
        // Makes the entity's labels equal to the given list. The reads, deletes, label inserts and
        // link inserts all run in one transaction.
        if (entity != null && entity.getTypeId() != null && entity.getId() != null) {

            doInTransaction(new TransactionCallback<Void>() {

                @Override
                public Void doInTransaction(final TransactionStatus transaction) throws Exception {
                    // Shared by both branches: the full-delete branch uses only the entity keys,
                    // and the partial delete adds an IN clause.
                    final Map<String, Object> parameters = new HashMap<String, Object>(4);
                    parameters.put("entityTypeId", entity.getTypeId());
                    parameters.put("entityId", entity.getId());

                    // A null or empty list removes every label link of the entity.
                    if (tags != null && !tags.isEmpty()) {
                        // The current links are read with the same user, so the comparison works
                        // on whatever that query returns for this user.
                        List<EntityLabelDto> existingEntityTags = findEntityLabels(user, entity);
                        Set<LabelDto> existingTags = new HashSet<LabelDto>();
                        for (EntityLabelDto entityTag : existingEntityTags) {
                            existingTags.add(entityTag.getLabel());
                        }

                        Set<LabelDto> tagsToKeep = new HashSet<LabelDto>();
                        Set<LabelDto> tagsToAdd = new HashSet<LabelDto>();

                        for (LabelDto tag : tags) {
                            // Requested tags are matched to current ones with
                            // LabelNameAndAccessEqualsPredicate, not by id, so a requested tag
                            // without an id can still match a linked label.
                            LabelDto existing = (LabelDto) CollectionUtils.find(existingTags, new LabelNameAndAccessEqualsPredicate(tag));
                            if (existing != null) {
                                tagsToKeep.add(existing);
                            } else {
                                tagsToAdd.add(tag);
                            }
                        }
                        // After this, existingTags holds only links to drop. For example, current
                        // {a, b} and requested {b, c} give keep {b}, add {c} and delete {a}.
                        existingTags.removeAll(tagsToKeep);

                        if (existingTags.size() > 0) {
                            // The provider builds the IN clause over label_id from the ids of the
                            // labels being unlinked.
                            parameters.put("labelIdInClause", DatabaseProviderFactory.getProvider().getInClause("label_id", PersistenceUtils.grabIds(existingTags)));
                            delete("deleteEntityLabels", parameters);
                        }
                        if (tagsToAdd.size() > 0) {
                            final Date now = new Date();
                            List<EntityLabelDto> newEntityTags = new ArrayList<EntityLabelDto>(tagsToAdd.size());
                            for (LabelDto tag : tagsToAdd) {
                                // New labels get their ids inside the same transaction before
                                // their link rows are built, so an unmatched name is created or
                                // resolved to an existing label first.
                                if (tag.getId() == null) {
                                    tag.setCreatedBy(user);
                                    createLabel(tag);
                                }
                                newEntityTags.add(new EntityLabelDto(user, now, tag, entity));
                            }
                            // All new links share one timestamp and are inserted in a single batch
                            // bound to this transaction.
                            batch(transaction, 1, newEntityTags.size(), "createEntityLabel", newEntityTags);
                        }
                    } else {
                        delete("deleteEntityLabels", parameters);
                    }

                    return null;
                }

            });

        }
    }

    @Override
    public void copyEntityLabels(final UserDto user, final Map<? extends IdentifiableDto, ? extends IdentifiableDto> mapping) {
        // Needs a user with an id and a non-empty mapping; otherwise no statement runs.
        if (user != null && user.getId() != null && mapping != null && mapping.size() > 0) {
            // One timestamp is shared by every row copied in this call.
            final Date createdAt = new Date();

            final List<EntityLabelDto> labels = new ArrayList<EntityLabelDto>(mapping.size());

            for (Map.Entry<? extends IdentifiableDto, ? extends IdentifiableDto> entry : mapping.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null
                        && !IdentifiableDto.equals(entry.getKey(), entry.getValue())) {
                    final EntityLabelDto label = new EntityLabelDto();
                    // The key must be a ReferableDto, or the cast throws ClassCastException. It
                    // becomes the row's entity, while the value supplies only an id carried on a
                    // bare LabelDto.
                    label.setDto((ReferableDto) entry.getKey());
                    label.setLabel(new LabelDto());
                    label.getLabel().setId(entry.getValue().getId());
                    label.setCreatedBy(user);
                    label.setCreatedAt(createdAt);
                    labels.add(label);
                }
            }

            // One batch covers every entry that was kept; if all entries were skipped, the batch
            // gets an empty list.
            batch(1, "copyEntityLabels", labels);
        }
    }

    /**
     * @see EntityLabelDao#mergeEntityLabels(Integer, java.lang.Integer)
     */
    @Override
    public void mergeEntityLabels(final Integer labelIdTarget, final Integer labelIdSource) {
        // Null ids or a label merged into itself are ignored.
        if (labelIdTarget != null && labelIdSource != null && !labelIdTarget.equals(labelIdSource)) {
            doInTransaction(new TransactionCallback<Void>() {

                @Override
                public Void doInTransaction(final TransactionStatus transaction) throws Exception {
                    final Map<String, Object> params = new HashMap<String, Object>(4);
                    params.put("labelIdSource", labelIdSource);
                    params.put("labelIdTarget", labelIdTarget);

                    // The merge statement runs before the source label row is deleted, and both
                    // happen in one transaction, so a failure in either step rolls back both.
                    create("mergeEntityLabels", params);

                    delete("deleteLabel", labelIdSource);

                    return null;
                }

            });
        }
    }

    /**
     * @see EntityLabelDao#deleteEntityLabels(com.oblavel.codebeamer.persistence.dto.base.ReferenceDto)
     */
    @Override
    public void deleteEntityLabels(final ReferenceDto<?> entity) {
        // A null entity is ignored; a null type id or entity id is ignored by the delegate.
        if (entity != null) {
            deleteEntityLabelsByEntityTypeIdAndEntityId(entity.getTypeId(), entity.getId());
        }
    }

    /**
     * @see EntityLabelDao#deleteEntityLabelsByEntityTypeIdAndEntityId(java.lang.Integer, java.lang.Integer)
     */
    @Override
    public void deleteEntityLabelsByEntityTypeIdAndEntityId(final Integer entityTypeId, final Integer entityId) {
        if (entityTypeId != null && entityId != null) {
            final Map<String, Object> parameters = new HashMap<String, Object>(4);
            parameters.put("entityTypeId", entityTypeId);
            parameters.put("entityId", entityId);
            // Removes every label link of the entity, with no user filter.
            delete("deleteEntityLabels", parameters);
        }
    }

    /**
     * @see EntityLabelDao#deleteEntityLabelsByEntityTypeIdAndEntityIds(java.lang.Integer, java.util.Collection)
     */
    @Override
    public void deleteEntityLabelsByEntityTypeIdAndEntityIds(final Integer entityTypeId, final Collection<Integer> entityIds) {
        // Null entity ids are dropped while building the references, and all remaining ones are
        // handled in one batch.
        if (entityTypeId != null && entityIds != null && entityIds.size() > 0) {
            final List<ReferenceDto<ReferableDto>> entities = new ArrayList<ReferenceDto<ReferableDto>>(entityIds.size());
            for (final Integer entityId : entityIds) {
                if (entityId != null) {
                    entities.add(new ReferenceDto<ReferableDto>(entityTypeId, entityId));
                }
            }

            batch(3, "deleteAllEntityLabels", entities);
        }
    }

    /**
     * @see EntityLabelDao#findAll()
     */
    @Override
    public List<LabelDto> findAll() {
        // Reads the plain label list without the per-user statistics used by the other finders.
        return findList("findAllLabels");
    }

    /**
     * @see EntityLabelDao#findAll(com.oblavel.codebeamer.persistence.dto.UserDto)
     */
    @Override
    public List<LabelDto> findAll(final UserDto user) {
        // Stats for public labels plus this user's labels, including hidden ones, with no limit.
        return findLabelStats(user, true, true, null);
    }

    /**
     * @see EntityLabelDao#findAllPublicLabels()
     */
    @Override
    public List<LabelDto> findAllPublicLabels() {
        // With no user, findLabelStats can return only public labels.
        return findLabelStats(null, true, true, null);
    }

    /**
     * @see EntityLabelDao#findPrivateLabelsByUser(com.oblavel.codebeamer.persistence.dto.UserDto)
     */
    @Override
    public List<LabelDto> findPrivateLabelsByUser(final UserDto user) {
        // Public labels are excluded, so a null user or a user without an id gives an empty list.
        return findLabelStats(user, false, true, null);
    }

    /**
     * Loads labels whose label.id is in the given ids, using an IN clause built by the current
     * database provider.
     */
    @Override
    protected List<LabelDto> findListByIds(final UserDto user, final Collection<Integer> objIds) {
        final Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("labelIdInClause", DatabaseProviderFactory.getProvider().getInClause("label.id", objIds));
        return findList("findLabelById", params);
    }

    /**
     * @see EntityLabelDao#findPublicLabelByCaseInsensitiveName(java.lang.String)
     */
    @Override
    public LabelDto findPublicLabelByCaseInsensitiveName(final String name) {
        LabelDto found = null;
        if (name != null) {
            // The name is lowercased before it is passed, so the match ignores case; a null name
            // returns null without a query.
            found = findObject("findPublicLabelByCaseInsensitiveName", name.toLowerCase());
        }
        return found;
    }

    /**
     * @see EntityLabelDao#findPrivateLabelByCaseInsensitiveName(java.lang.String, java.lang.Integer)
     */
    @Override
    public LabelDto findPrivateLabelByCaseInsensitiveName(final String name, final Integer userId) {
        LabelDto found = null;
        // Both the name and the owner are needed, since private names are unique only per user.
        if (userId != null && name != null) {
            Map<String, Object> parameters = new HashMap<String, Object>(4);
            parameters.put("labelName", name.toLowerCase());
            parameters.put("userId", userId);
            found = findObject("findPrivateLabelByCaseInsensitiveName", parameters);
        }

        return found;
    }

    /**
     * Accepts Strings and LabelDtos and skips every other element type. Strings are trimmed and
     * parsed, so a private display form is recognized. A LabelDto keeps its own name and flag
     * without parsing. For example, " Foo " becomes "foo" in publicTags when parsing does not mark
     * it private.
     */
    protected void splitNamesToPrivateAndPublic(final Collection<?> names, final Collection<String> privateTags, final Collection<String> publicTags) {
        for (final Object tag : names) {
            LabelDto lb;
            if (tag instanceof String) {
                final String tagName = ((String)tag).trim();
                lb = LabelDto.parseLabelDisplayName(tagName);
                if (lb.getName() != null) {
                    final String lowerCaseame = lb.getName().toLowerCase();
                    if (lb.isPrivateLabel()) {
                        privateTags.add(lowerCaseame);
                    } else {
                        publicTags.add(lowerCaseame);
                    }
                }
            } else if (tag instanceof LabelDto) {
                lb = (LabelDto)tag;
                if (lb.getName() != null) {
                    final String lowerCaseame = lb.getName().toLowerCase();
                    if (lb.isPrivateLabel()) {
                        privateTags.add(lowerCaseame);
                    } else {
                        publicTags.add(lowerCaseame);
                    }
                }
            }
        }
    }

    /**
     * @see EntityLabelDao#findTagByName(UserDto, java.lang.String)
     */
    @Override
    public LabelDto findTagByName(UserDto user, java.lang.String name) {
        // The first of the deduplicated matches is returned, or null when none match.
        final List<LabelDto> labels = findTagsByName(user, PersistenceUtils.createSingleItemList(name));
        if (labels.isEmpty()) {
            return null;
        }
        return labels.get(0);
    }

    /**
     * @see EntityLabelDao#findTagsByName(UserDto, java.util.Collection)
     */
    @Override
    public List<LabelDto> findTagsByName(UserDto user, final Collection<?> names) {
        // The empty default is returned when no name survives the split.
        List<LabelDto> result = Collections.emptyList();
        final Collection<String> privateTags = new ArrayList<String>();
        final Collection<String> publicTags = new ArrayList<String>();

        splitNamesToPrivateAndPublic(names, privateTags, publicTags);
        if (!privateTags.isEmpty() || !publicTags.isEmpty()) {
            final Map<String, Object> parameters = new HashMap<String, Object>(4);

            // Private names are sent only together with a user id; without one, only public labels
            // are searched and the private names are dropped.
            if (user != null && user.getId() != null) {
                parameters.put("userId", user.getId());
                parameters.put("privateTags", privateTags);
            }
            parameters.put("publicTags", publicTags);
            result = findList("findPublicOrPrivateLabelsByCaseInsensitiveName", parameters);

            // From here on, the method uses the list returned by the cache put.
            result = EntityCache.getInstance(user).put(getEntityTypeId(), result);

            // Deduplication runs only for a known user and more than one match, since only then
            // can a private and a public label share a name.
            if (result.size() > 1 && user != null && user.getId() != null) {
                // private labels take precedence over public labels with the same name
                final Map<String, LabelDto> labelsByName = new HashMap<String, LabelDto>(result.size());

                for (final LabelDto label : result) {
                    if (label.isPrivateLabel()) {
                        labelsByName.put(label.getName(), label);
                    }
                }
                // A public label is kept only when no private label already holds its exact name.
                // For example, a private "x" and a public "x" leave just the private one. Keys use
                // the stored names as-is.
                for (final LabelDto label : result) {
                    if (!label.isPrivateLabel()) {
                        if (!labelsByName.containsKey(label.getName())) {
                            labelsByName.put(label.getName(), label);
                        }
                    }
                }

                // The result order follows HashMap iteration and is unspecified.
                result = new ArrayList<LabelDto>(labelsByName.values());
            }
        }

        return result;
    }

	/**
     * @see EntityLabelDao#findLabelStats(UserDto, boolean, boolean, java.lang.Integer)
     */
    @Override
    public List<LabelDto> findLabelStats(final UserDto user, final boolean includingPublic, final boolean includingHidden, final Integer limit) {
        List<LabelDto> result = Collections.emptyList();

        // With neither public labels requested nor a user id given, there is nothing to select, so
        // the empty list is returned.
        if (includingPublic || user != null && user.getId() != null) {
            final Map<String, Object> params = new HashMap<String, Object>(4);

            if (user != null && user.getId() != null) {
                params.put("userId", user.getId());
            }
            params.put("onlyUserItems", Boolean.FALSE);
            params.put("includingPublic", includingPublic);
            params.put("includingHidden", includingHidden);
            // Ordering by popularity is requested only when a limit is given, so a limited list
            // holds the most popular labels.
            if (limit != null) {
                params.put("orderBy", "popularity DESC");
            }

            // 0 is passed as the count when no limit is given.
            result = findList("findLabelStats", params, 0, limit != null ? limit.intValue() : 0);
        }

        return result;
    }

    /**
     * @see EntityLabelDao#findMostPopularLabelsByUser(UserDto)
     */
    @Override
    public List<LabelDto> findMostPopularLabelsByUser(final UserDto user) {
        return findMostPopularLabelsByUserExcluding(user, null, null);
    }

    @Override
    public List<LabelDto> findMostPopularLabelsByUserExcluding(final UserDto user, final Integer excludeEntityTypeId, final Integer excludeEntityId) {
        List<LabelDto> result = Collections.emptyList();

        // Only labels this user applied are counted, public ones included and hidden ones left
        // out. The exclusion ids may be null, and no limit is applied here.
        if (user != null && user.getId() != null) {
            final Map<String, Object> params = new HashMap<String, Object>(8);
            params.put("userId", user.getId());
            params.put("onlyUserItems", Boolean.TRUE);
            params.put("includingPublic", Boolean.TRUE);
            params.put("includingHidden", Boolean.FALSE);
            params.put("excludeEntityTypeId", excludeEntityTypeId);
            params.put("excludeEntityId", excludeEntityId);
            params.put("orderBy", "popularity DESC");

            result = findList("findLabelStats", params);
        }

        return result;
    }

    /**
     * @see EntityLabelDao#findMostRecentLabelsByUser(UserDto)
     */
    @Override
    public List<LabelDto> findMostRecentLabelsByUser(final UserDto user) {
        return findMostRecentLabelsByUserExcluding(user, null, null);
    }

    @Override
    public List<LabelDto> findMostRecentLabelsByUserExcluding(final UserDto user, final Integer excludeEntityTypeId, final Integer excludeEntityId) {
        List<LabelDto> result = Collections.emptyList();

        // Same selection as the popularity query, but ordered by when the user last used each
        // label.
        if (user != null && user.getId() != null) {
            final Map<String, Object> params = new HashMap<String, Object>(8);
            params.put("userId", user.getId());
            params.put("onlyUserItems", Boolean.TRUE);
            params.put("includingPublic", Boolean.TRUE);
            params.put("includingHidden", Boolean.FALSE);
            params.put("excludeEntityTypeId", excludeEntityTypeId);
            params.put("excludeEntityId", excludeEntityId);
            params.put("orderBy", "mostRecentlyUsedAt DESC");

            result = findList("findLabelStats", params);
        }

        return result;
    }

    /**
     * entityIds is replaced by the ids extracted from it; a missing type, a null id list or an
     * empty id list returns the empty default.
     */
    public List<EntityLabelDto> findEntityLabelsByEntity(final UserDto user, final Integer entityTypeId, Collection<?> entityIds) {
        List<EntityLabelDto> result = Collections.emptyList();
        if (entityTypeId != null && (entityIds = PersistenceUtils.grabIds(entityIds)) != null && entityIds.size() > 0) {
            final Map<String, Object> parameters = new HashMap<String, Object>(4);
            parameters.put("entityTypeId", entityTypeId);
            // Above 100 ids, the provider builds an IN clause over object_id; smaller lists are
            // passed as a plain list parameter.
            if (entityIds.size() > 100) {
                parameters.put("objectIdInClause", DatabaseProviderFactory.getProvider().getInClause("object_id", entityIds));
            } else {
                parameters.put("entityId", entityIds);
            }
            if (user != null && user.getId() != null) {
                parameters.put("userId", user.getId());
            }

            if ((result = findList("findEntityLabelsByEntityAndUser", parameters)) != null && result.size() > 0) {
                // Labels shared by several rows are collected once, so one findById call loads
                // them all. For example, three rows over two labels cause one fetch of two labels.
                final Set<Integer> labelIds = new TreeSet<Integer>();
                for (final EntityLabelDto entity : result) {
                    if (entity.getLabel() != null) {
                        labelIds.add(entity.getLabel().getId());
                    }
                }

                final Map<Integer, LabelDto> labelsById = PersistenceUtils.createLookupMap(findById(labelIds));
                for (final EntityLabelDto entity : result) {
                    if (entity.getLabel() != null) {
                        // Each row's label is replaced with the loaded instance; a label id that
                        // findById did not return leaves the row with a null label.
                        entity.setLabel(labelsById.get(entity.getLabel().getId()));
                    }
                }
            }
        }

        return result;
    }

    @Override
    public List<EntityLabelDto> findEntityLabelsByEntity(final Integer entityTypeId, final Collection<?> entityIds) {
        // No user is passed, so no user id goes into the query.
        return findEntityLabelsByEntity(null, entityTypeId, entityIds);
    }

    /**
     * @see EntityLabelDao#findEntityLabels(UserDto, com.oblavel.codebeamer.persistence.dto.base.ReferenceDto)
     */
    @Override
    public List<EntityLabelDto> findEntityLabels(final UserDto user, final ReferenceDto<?> entity) {
        List<EntityLabelDto> result = Collections.emptyList();
        if (entity != null && entity.getTypeId() != null && entity.getId() != null) {
            result = findEntityLabelsByEntity(user, entity.getTypeId(), Collections.singletonList(entity.getId()));
        }

        return result;
    }

    /**
     * @see EntityLabelDao#findEntityLabelsByEntityAndUser(UserDto, java.lang.Integer, java.lang.Integer)
     */
    @Override
    public List<EntityLabelDto> findEntityLabelsByEntityAndUser(final UserDto user, final Integer entityTypeId, final Integer entityId) {
        return findEntityLabelsByEntity(user, entityTypeId, PersistenceUtils.createSingleItemList(entityId));
    }

    /**
     * @see EntityLabelDao#findEntititesByLabel(Integer)
     */
    @Override
    public List<EntityLabelDto> findEntititesByLabel(final Integer labelId) {
        // No type list is passed, so links of every entity type are returned.
        return findTagItems(PersistenceUtils.createSingleItemList(findById(labelId)), null);
    }

    /**
     * @see EntityLabelDao#findTrackerItemEntitiesByLabelAndTracker(java.lang.Integer, java.lang.Integer)
     */
    @Override
    public List<EntityLabelDto> findTrackerItemEntitiesByLabelAndTracker(final Integer labelId, final Integer trackerId) {
        // Limited to tracker items of the given tracker.
        return findTagItems(PersistenceUtils.createSingleItemList(findById(labelId)), Collections.singletonList(EntityCache.TRACKER_ITEM_TYPE), trackerId);
    }

    /**
     * @see EntityLabelDao#findTagItems(java.util.Collection, java.util.Collection)
     */
    @Override
    public List<EntityLabelDto> findTagItems(Collection<LabelDto> tags, final Collection<?> entityTypes) {
        return findTagItems(tags, entityTypes, null);
    }

    public List<EntityLabelDto> findTagItems(Collection<LabelDto> tags, final Collection<?> entityTypes, final Integer trackerId) {
        List<EntityLabelDto> result = Collections.emptyList();

        final List<Integer> tagIds = PersistenceUtils.grabIds(tags);
        final List<Integer> entityTypeIds = PersistenceUtils.grabIds(entityTypes);

        // A null type list means any type, but an extracted list that is empty makes the method
        // return the empty default.
        if (tagIds != null && tagIds.size() > 0 && (entityTypeIds == null || entityTypeIds.size() > 0)) {
            final Map<String, Object> parameters = new HashMap<String, Object>(4);
            parameters.put("labelId", tagIds);
            // trackerId is always put, even when it is null.
            parameters.put("trackerId", trackerId);
            if (entityTypeIds != null) {
                parameters.put("entityTypeId", entityTypeIds);
            }

            if ((result = findList("findTagItems", parameters)) != null && result.size() > 0) {
            	// Labels are filled from the caller's own tag objects, not reloaded, so a row
            	// whose label id is not among them gets a null label.
            	final Map<Integer, LabelDto> labelsById = PersistenceUtils.createLookupMap(tags);

                for (final EntityLabelDto entity : result) {
                    if (Integer.valueOf(29).equals(entity.getTypeId())) {
                        entity.setTypeId(EntityCache.ARTIFACT_TYPE);
                    }
                    if (entity.getLabel() != null) {
                        entity.setLabel(labelsById.get(entity.getLabel().getId()));
                    }
                }
            }
        }

        return result;
    }

    @Override
    public Map<Integer, Set<Integer>> getTaggedEntityIds(final UserDto user, final Collection<?> tags, final Collection<?> entityTypes) {
        Map<Integer, Set<Integer>> result = Collections.emptyMap();

        final List<Integer> tagIds = PersistenceUtils.grabIds(tags);
        final List<Integer> entityTypeIds = PersistenceUtils.grabIds(entityTypes);

        final Collection<String> privateTags = new ArrayList<String>();
        final Collection<String> publicTags = new ArrayList<String>();

        // Name mode is used only when no ids could be extracted from a non-empty tags collection.
        if (CollectionUtils.isEmpty(tagIds) && CollectionUtils.isNotEmpty(tags)) {
            splitNamesToPrivateAndPublic(tags, privateTags, publicTags);
        }

        // By operator precedence, the type-list check guards only id mode; in name mode the query
        // runs even with an empty type list.
        if (!privateTags.isEmpty() || !publicTags.isEmpty() || CollectionUtils.isNotEmpty(tagIds) && (entityTypeIds == null || !entityTypeIds.isEmpty())) {
            final Map<String, Object> parameters = new HashMap<String, Object>(4);
            if (entityTypeIds != null) {
                parameters.put("entityTypeId", entityTypeIds);
            }

            if (user != null) {
                // The user id is put even when it is null.
                parameters.put("userId", user.getId());
            }

            List<ReferenceDto<?>> entities = null;
            if (privateTags.isEmpty() && publicTags.isEmpty()) {
                parameters.put("tagId", tagIds);
                entities = findList("findTaggedEntitiesByTagId", parameters);
            } else {
                if (user != null) {
                    // As in findTagsByName, private names are searched only for a given user.
                    parameters.put("privateTags", privateTags);
                }
                parameters.put("publicTags", publicTags);
                entities = findList("findTaggedEntitiesByTagName", parameters);
            }
            if (CollectionUtils.isNotEmpty(entities)) {
                // TreeMap and TreeSet give results sorted by type id and then by entity id; each
                // type's set is created on first use.
                result = new TreeMap<Integer, Set<Integer>>();

                Set<Integer> entityIds;
                for (final ReferenceDto<?> entity : entities) {
                    if ((entityIds = result.get(entity.getTypeId())) == null) {
                        entityIds = new TreeSet<Integer>();
                        result.put(entity.getTypeId(), entityIds);
                    }
                    entityIds.add(entity.getId());
                }
            }
        }

        return result;
    }

    @Override
    public List<LabelDto> findNotIndexed(final boolean onlyNotIndexed, final Date fromDate, final Date toDate, final int page, final Criteria criteria) {
        Map<String, Object> params = new HashMap<String, Object>(2);
        // The two flags are always opposite, so exactly one of the non-indexed and non-incremental
        // modes is set.
        params.put("onlyNotIndexed", onlyNotIndexed);
        params.put("notIncremental", !onlyNotIndexed);
        params.put("toDateIndex", toDate);
        params.put("fromDateIndex", fromDate);
        // The page is passed through with 1000 as the count, the same argument position
        // findLabelStats uses for its limit.
        return super.findList("findNotIndexedLabels", params, page, 1000);
    }

    @Override
    public LabelDto createCacheEntry(final EntityCache cache, final LabelDto tag) {
        if (cache != null && tag != null) {
            // The creator is replaced with the user object the cache returns for it; the same tag
            // object is returned, even when the cache is null.
            tag.setCreatedBy(cache.getUser(tag.getCreatedBy()));
        }
        return tag;
    }

}
