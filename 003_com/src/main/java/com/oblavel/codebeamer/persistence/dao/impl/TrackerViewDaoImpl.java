/*
 * Persists tracker views and their field layouts through iBATIS mapped statements, and keeps the
 * session cache in step with every successful write. Each write drops the view by id, or drops
 * resources matched by a view-name filter. Reads go through findViews, which builds a parameter
 * map and runs "selectViews". Results of two or more rows are stored in the per-user entity cache,
 * reduced to one view per name (by tracker hierarchy or by private-over-public rules) and
 * registered under name/entity/type resource keys, which findByName and findByNames check first.
 * One shared instance is created at class load and registered with TrackerViewDto as its predicate
 * factory, and it delegates predicate creation to TrackerItemFilterPredicate's factory.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.TrackerItemFilterPredicate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Implementation of the TrackerViewDao interface.
 */
public class TrackerViewDaoImpl extends AbstractReferableDaoImpl<TrackerViewDto> implements
      TrackerViewDao {

   private final static Logger log = Logger.getLogger(TrackerViewDaoImpl.class);

   /**
    * Type key used to remove views from the session cache and to store query results in the entity
    * cache.
    */
   public final static Integer VIEW_TYPE = 15;

   /**
    * Builds the predicates attached to views, both through createPredicate and for every view
    * loaded by id.
    */
   private static final TrackerViewDto.PredicateFactory factory = TrackerItemFilterPredicate.getFactory();

   private static final TrackerViewDaoImpl instance = new TrackerViewDaoImpl();

   static {
      // Static initializers run in textual order, so this block runs only after instance has been
      // assigned; placed above that field, it would register null.
      TrackerViewDto.setPredicateFactory(instance);
   }

   public static TrackerViewDao getInstance() {
      return TrackerViewDaoImpl.instance;
   }

   /**
    * Protected so callers use the shared instance from getInstance.
    */
   protected TrackerViewDaoImpl() {
      super(TrackerViewDto.class, "TrackerView.view-cache", null);
   }

   /**
    * Add a new view into the database
    */
   public void create(TrackerViewDto view) {
      // A null view is ignored without error.
      if (view != null) {
         // A creation time set by the caller is kept; only a missing one defaults to now.
         if (view.getCreatedAt() == null) {
            view.setCreatedAt(new Date());
         }
         create("createView", view);

         // SessionCache.getInstance can yield null, in which case there is nothing to invalidate.
         final SessionCache session = SessionCache.getInstance();
         if (session != null) {
            session.removeResources(new TrackerViewNameFilter(view.getName()));
         }
      }
   }

   /**
    * Add a new view and its layout into the database
    */
   public void create(TrackerViewDto view, List<?> fields) {
      if (view != null) {
         final SqlMapClient sqlMap = getSqlMapInstance();
         try {
            // The view row and its layout rows share one transaction, so if either insert fails,
            // endTransaction in the finally block ends it uncommitted.
            sqlMap.startTransaction();

            if (view.getCreatedAt() == null) {
               view.setCreatedAt(new Date());
            }
            sqlMap.insert("createView", view);
            // getFields returns an empty layout when the view has no id at this point, so then no
            // layout rows are batched.
            batch(sqlMap, 1, 100, "createViewLayout", getFields(view, fields));

            sqlMap.commitTransaction();

            // Invalidation follows the commit, so a failed insert leaves the cache untouched.
            final SessionCache session = SessionCache.getInstance();
            if (session != null) {
               session.removeResources(new TrackerViewNameFilter(view.getName()));
            }

         } catch (final SQLException ex) {
            log.error("iBATIS exception", ex);
            // SQL failures are logged and rethrown unchecked; the finally block still ends the
            // transaction.
            throw new PersistenceException(ex);
         } finally {
            try {
               sqlMap.endTransaction();
            } catch (final SQLException ex) {
               // A failure while ending the transaction is only logged, so it cannot replace an
               // exception already propagating.
               log.fatal("iBATIS exception", ex);
            }
         }
      }
   }

   /**
    * Update an existing view without changing its layout
    */
   public void update(TrackerViewDto view) {
      // Views without an id are ignored, since the update and the previous-state lookup both need
      // it.
      if (view != null && view.getId() != null) {

         // The previous state is loaded before the update, because it is needed for cache
         // invalidation and renaming.
         TrackerViewDto previous = findById(view.getId());

         final SessionCache session = SessionCache.getInstance();

         // Cache invalidation and rename handling happen only when the update reports at least one
         // changed row.
         if (update("updateView", view) > 0) {

            if (session != null) {
               session.remove(VIEW_TYPE, view.getId());
               session.removeResources(new TrackerViewNameFilter(view.getName()));
            }

            // On a rename, resources cached under the old name are dropped too, and for a view
            // with no owning user the stored predicate name is updated to the new name.
            if (previous != null && NamedDto.compareNames(view, previous) != 0) {
               if (session != null) {
                  session.removeResources(new TrackerViewNameFilter(previous.getName()));
               }
               if (previous.getUser() == null) {
                  update("updatePredicateName", view);
               }
            }
         }
      }
   }

   /**
    * Like update(view), but also replaces the layout: all existing layout rows are deleted and
    * re-created from fields in iteration order, in the same transaction as the view update.
    */
   public void update(TrackerViewDto view, List<?> fields) {
      if (view != null && view.getId() != null) {
         final SqlMapClient sqlMap = getSqlMapInstance();
         try {
            TrackerViewDto previous = null;

            sqlMap.startTransaction();

            final SessionCache session = SessionCache.getInstance();
            previous = findById(view.getId());

            if (sqlMap.update("updateView", view) > 0) {
               // The layout is only replaced when the view row itself was updated; otherwise the
               // old layout stays.
               sqlMap.delete("deleteViewLayout", view.getId());
               batch(sqlMap, 1, 100, "createViewLayout", getFields(view, fields));

               if (session != null) {
                  session.remove(VIEW_TYPE, view.getId());
                  session.removeResources(new TrackerViewNameFilter(view.getName()));
               }

               if (previous != null && NamedDto.compareNames(view, previous) != 0) {
                  if (session != null) {
                     session.removeResources(new TrackerViewNameFilter(previous.getName()));
                  }
                  if (previous.getUser() == null) {
                     sqlMap.update("updatePredicateName", view);
                  }
               }
            }

            // Commit is reached even when no row matched, in which case nothing was written.
            sqlMap.commitTransaction();

         } catch (final SQLException ex) {
            log.error("iBATIS exception", ex);
            throw new PersistenceException(ex);
         } finally {
            try {
               sqlMap.endTransaction();
            } catch (final SQLException ex) {
               log.fatal("iBATIS exception", ex);
            }
         }
      }
   }

   /**
    * Remove the view with the specified id.
    */
   public void delete(Integer viewId) {
      if (viewId != null) {
         // Only a delete that removed a row invalidates the session cache.
         if (delete("deleteView", viewId) > 0) {
            final SessionCache session = SessionCache.getInstance();
            if (session != null) {
               session.remove(VIEW_TYPE, viewId);
               // The name filter is built with a null name, because the deleted view's name is not
               // loaded here.
               session.removeResources(new TrackerViewNameFilter(null));
            }
         }
      }
   }

   public Predicate createPredicate(TrackerViewDto view) {
      return factory.createPredicate(view);
   }

   @Override
   public List<TrackerViewDto> findAll() {
      return findAll(null, null, null);
   }

   @Override
   public List<TrackerViewDto> findAll(UserDto user) {
      return findAll(user, null, null);
   }

   /**
    * Retrieve the views visible to the user for the specified entity and type.
    */
   public List<TrackerViewDto> findAll(UserDto user, Integer entityId, Integer typeId) {
      // Each null argument simply omits the matching condition from the query parameters.
      return findViews(user, entityId, typeId, null);
   }

   public TrackerViewDto findByName(UserDto user, Integer entityId, Integer typeId, String name) {
      TrackerViewDto result = null;
      // A blank or null name returns null without querying.
      if (StringUtils.isNotBlank(name)) {
         // The cache is checked only when both entityId and typeId are given, because the resource
         // key is built from them; on a miss or otherwise, one query by that single name runs and
         // its first row is returned.
         if (entityId != null && typeId != null) {
            final EntityCache cache = EntityCache.getInstance(user);
            result = cache.getResource(getResourceName(entityId, typeId, name),
                  TrackerViewDto.class);
         }

         if (result == null) {
            final List<TrackerViewDto> found = findViews(user, entityId, typeId,
                  Collections.singletonList(name));
            if (found != null && found.size() > 0) {
               result = found.get(0);
            }
         }
      }
      return result;
   }

   public List<TrackerViewDto> findByNames(UserDto user, Integer entityId, Integer typeId,
         Collection<String> names) {
      List<TrackerViewDto> result = Collections.emptyList();
      // Cached hits are collected in input order and the rest are fetched in one query; for
      // example, names [A, B] with only A cached yield [A-view] plus the query result for {B}.
      if (names != null && names.size() > 0) {
         if (entityId != null && typeId != null) {
            final EntityCache cache = EntityCache.getInstance(user);
            Set<String> missing = null;
            for (final String name : names) {
               if (StringUtils.isNotBlank(name)) {
                  final TrackerViewDto cached = cache.getResource(
                        getResourceName(entityId, typeId, name), TrackerViewDto.class);
                  if (cached != null) {
                     if (result.isEmpty()) {
                        // The initial empty list is immutable, so a mutable list replaces it
                        // before the first add.
                        result = new ArrayList<TrackerViewDto>(names.size());
                     }
                     result.add(cached);
                  } else {
                     if (missing == null) {
                        // A TreeSet sorts the missing names and removes duplicates before they
                        // become the query's name list.
                        missing = new TreeSet<String>();
                     }
                     missing.add(name);
                  }
               }
            }

            if (missing != null) {
               final List<TrackerViewDto> found = findViews(user, entityId, typeId, missing);
               if (found != null && !found.isEmpty()) {
                  if (result.isEmpty()) {
                     // With no cached hits the queried list is returned as is; otherwise queried
                     // views are appended after the cached ones.
                     result = found;
                  } else {
                     result.addAll(found);
                  }
               }
            }

         } else {
            // Without both ids nothing can be looked up in the cache, so all names go straight to
            // the query, blank ones included.
            result = findViews(user, entityId, typeId, names);
         }
      }
      return result;
   }

   @Override
   protected List<TrackerViewDto> findListByIds(UserDto user, Collection<Integer> viewIds) {
      final List<TrackerViewDto> found = findListByIds("selectViewsById", viewIds);
      if (found != null && found.size() > 0) {
         for (final TrackerViewDto view : found) {
            // Every view loaded by id gets its filter predicate attached before it is returned.
            view.setPredicate(factory.createPredicate(view));
         }
      }
      return found;
   }

   protected List<TrackerViewDto> findViews(UserDto user, Integer entityId, Integer typeId,
         Collection<String> names) {
      GroupHierarchy.Node tracker = null;

      final Map<String, Object> param = new HashMap<String, Object>(8);
      if (user != null) {
         param.put("userId", user.getId());
      }

      if (entityId != null) {
         // For the tracker-view type, when the tracker sits below the top hierarchy level, the
         // query matches every entity on the tracker's hierarchy path instead of the single
         // entity.
         if (TrackerViewDto.TRACKER_VIEW_TYPE.equals(typeId)
               && (tracker = TrackerDaoImpl.getInstance().getTrackerInHierarchy(entityId)) != null
               && tracker.getLevel() > 1) {
            param.put("typeId", typeId);
            param.put("entityIds", new GroupHierarchy.ObjectIdCollector(tracker.getPath()));
         } else {
            param.put("entityId", entityId);
            if (typeId != null) {
               param.put("typeId", typeId);
            }
         }
      } else if (typeId != null) {
         param.put("typeId", typeId);
      }

      if (names != null && !names.isEmpty()) {
         param.put("names", new ArrayList<String>(names));
      }

      List<TrackerViewDto> found = findList("selectViews", param);

      // Post-processing runs only for two or more rows; a single row is returned without caching,
      // filtering or resource registration.
      if (found != null && found.size() > 1) {
         final EntityCache cache = EntityCache.getInstance(user);
         // From here on, the list returned by the cache is used instead of the queried one.
         found = cache.put(VIEW_TYPE, found);

         if (tracker != null && tracker.getLevel() > 1) {
            found = filterTrackerViews(TrackerDaoImpl.getInstance().getTrackerTemplateHierarchy(),
                  tracker, found);
         } else if (user != null && user.getId() != null) {
            found = filterUserViews(found);
         }

         if (entityId != null && found.size() > 0) {
            for (final TrackerViewDto view : found) {
               // Keys use the requested entityId rather than each view's own entityId, so views
               // found along the path are registered under the tracker that was asked for.
               cache.addResource(getResourceName(entityId, view.getTypeId(), view.getName()), view);
            }
         }
      }

      return found;
   }

   protected String getResourceName(Integer entityId, Integer typeId, String name) {
      // For example name "Open", entity 7 and type 3 give "V$Open#7-3".
      final StringBuilder buf = new StringBuilder(name.length() + 15);
      buf.append("V$").append(name).append("#").append(entityId).append("-").append(typeId);
      return buf.toString();
   }

   protected boolean isPrivate(TrackerViewDto view) {
      // A view counts as private only when it has an owning user with an id.
      return view != null && view.getUser() != null && view.getUser().getId() != null;
   }

   /**
    * If both private and public views with identical name and reference area
    * exist then only the private one will be kept.
    *
    * @param views
    * @return a filtered views
    */
   protected List<TrackerViewDto> filterUserViews(List<TrackerViewDto> views) {
      // Keys combine type, entity and name; a private "Open" with type 3 on entity 7 removes a
      // public view with key "3.7.Open", but not a public "Open" on another entity.
      final Map<String, Integer> userViews = new HashMap<String, Integer>(views.size());
      boolean containsPublicViews = false;
      for (final TrackerViewDto view : views) {
         if (isPrivate(view)) {
            final String key = view.getTypeId() + "." + view.getEntityId() + "." + view.getName();
            userViews.put(key, view.getUser().getId());
         } else {
            containsPublicViews = true;
         }
      }
      // Filtering is skipped unless private and public views both occur; when it runs, the
      // original order is kept.
      if (!userViews.isEmpty() && containsPublicViews) {
         final List<TrackerViewDto> filtered = new ArrayList<TrackerViewDto>(views.size());
         for (final TrackerViewDto view : views) {
            if (isPrivate(view)) {
               filtered.add(view);
            } else {
               final String key = view.getTypeId() + "." + view.getEntityId() + "." + view.getName();
               if (!userViews.containsKey(key)) {
                  filtered.add(view);
               }
            }
         }
         views = filtered;
      }
      return views;
   }

   /**
    * The views are filtered according to following rules: (a) a public view is
    * dropped if a private view with the same name exists, (b) of the remaining
    * views with the same name the last one in hierarchy level order is kept.
    *
    * @param hierarchy - the tracker group hierarchy (with trackers and
    *           templates).
    * @param tracker - the tracker node in the hierarchy.
    * @param views - the trackers views.
    * @return the filtered views
    */
   protected List<TrackerViewDto> filterTrackerViews(GroupHierarchy hierarchy,
         GroupHierarchy.Node tracker, List<TrackerViewDto> views) {
      // Unlike filterUserViews, private views are keyed by name alone, because views from
      // different entities on the path are merged.
      Map<String, Integer> userViews = Collections.emptyMap();

      for (final TrackerViewDto view : views) {
         if (isPrivate(view)) {
            if (userViews.isEmpty()) {
               userViews = new HashMap<String, Integer>(views.size());
            }
            userViews.put(view.getName(), view.getUser().getId());
         }
      }

      // Sorts the caller's list in place by the hierarchy level of each view's entity.
      Collections.sort(views, new TrackerViewLevelComparator(hierarchy));

      // The TreeMap keeps the view put last for each name, so the last one in level order wins,
      // and the result comes back ordered by name.
      final Map<String, TrackerViewDto> mergedViews = new TreeMap<String, TrackerViewDto>();
      for (final TrackerViewDto view : views) {
         // A public view is skipped whenever any private view has the same name, whatever its
         // level.
         if (isPrivate(view) || !userViews.containsKey(view.getName())) {
            mergedViews.put(view.getName(), view);
         }
      }

      return new ArrayList<TrackerViewDto>(mergedViews.values());
   }

   protected List<IdentifiableFieldValueDto> getFields(TrackerViewDto view, Collection<?> fields) {
      List<IdentifiableFieldValueDto> layout = Collections.emptyList();
      // Without a view id or with no fields the layout is empty.
      if (view != null && view.getId() != null && fields != null && !fields.isEmpty()) {
         layout = new ArrayList<IdentifiableFieldValueDto>(fields.size());
         int i = 0;
         // Items may be identifiable objects or plain Integer ids; others and null ids are
         // skipped, and positions count only accepted items, so [field with id 5, "x", 9] gives
         // (5, 1) and (9, 2).
         for (final Object item : fields) {
            Integer fldId = null;
            if (item instanceof IdentifiableDto) {
               fldId = ((IdentifiableDto) item).getId();
            } else if (item instanceof Integer) {
               fldId = (Integer) item;
            }
            if (fldId != null) {
               layout.add(new IdentifiableFieldValueDto(view, fldId, new Integer(++i), null));
            }
         }
      }
      return layout;
   }

   public List<Integer> findLayout(TrackerViewDto view) {
      List<Integer> layout = Collections.emptyList();
      if (view != null && view.getId() != null) {
         // Returns an empty list for a null view or a view without an id instead of querying.
         layout = findListById("selectViewFieldIds", view.getId());
      }
      return layout;
   }

   @Override
   public TrackerViewDto createCacheEntry(EntityCache cache, TrackerViewDto view) {
      // Swaps the view's user for the cache's instance of it when the cache resolves one;
      // otherwise the view keeps its user.
      if (cache != null && view != null) {
         final UserDto user = cache.getUser(view.getUser());
         if (user != null) {
            view.setUser(user);
         }
      }
      return view;
   }

   public static class TrackerViewLevelComparator extends GroupHierarchy.NodeLevelComparator {

      public TrackerViewLevelComparator(GroupHierarchy hierarchy) {
         super(hierarchy);
      }

      @Override
      protected int getLevel(Object obj) {
         // Views are ranked by the hierarchy level of their entity id; any other object is passed
         // through unchanged.
         if (obj instanceof TrackerViewDto) {
            obj = ((TrackerViewDto) obj).getEntityId();
         }
         return super.getLevel(obj);
      }
   }

   public static class TrackerViewNameFilter implements Predicate {

      private String name;

      public TrackerViewNameFilter(String name) {
         this.name = name;
      }

      public boolean evaluate(Object object) {
         @SuppressWarnings("unchecked")
         final Map.Entry<String, Object> entry = (Map.Entry<String, Object>) object;
         if (entry.getValue() instanceof TrackerViewDto) {
            final TrackerViewDto view = (TrackerViewDto) entry.getValue();
            // With a null name every view entry evaluates to false; with a name, only view entries
            // carrying that same name evaluate to false.
            return name != null && !name.equals(view.getName());
         }
         // Entries holding something other than a view always evaluate to true.
         return true;
      }
   }
}
