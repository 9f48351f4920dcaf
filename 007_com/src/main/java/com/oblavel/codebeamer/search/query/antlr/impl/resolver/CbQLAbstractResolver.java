/*
 * Base class for CbQL resolvers. It decides whether a query variable or field id belongs to a
 * resolver by comparing it with getFieldName or getFieldId, and offers shared helpers that turn
 * names or numeric ids into projects, trackers, users and roles. Numeric strings are looked up by
 * id through the check...StatusAndResolve methods, which tell deleted entities apart from unknown
 * ones by briefly switching the EntityCache to ignore deleted flags; other strings are looked up
 * by name. Dotted variables are split and resolved project first, so the tracker name lookup gets
 * a project id. Nested NamedDto subclasses wrap plain strings, numbers, durations, dates and
 * locales as named values, and getDefaultReferenceComparator orders grouped rows by a predefined
 * id list.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ProjectDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.CbQLResolver;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLPredefinedComparator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.CbQLRemovedProjectException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.CbQLRemovedTrackerException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongProjectNameException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongTrackerNameException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;
import com.oblavel.codebeamer.search.query.antlr.model.TrackerLevelField;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;
import com.oblavel.codebeamer.utils.Common;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

public abstract class CbQLAbstractResolver implements CbQLResolver {

	private static final Logger logger = Logger.getLogger(CbQLAbstractResolver.class);

    /**
     * resolveUser compares this case-insensitively, so "current user" in any casing returns the
     * user stored in the query context instead of doing a lookup.
     */
    protected static final String CURRENT_USER = "CURRENT USER";

    /**
     * This is a regular expression for String.split, hence the escaped dot: "Proj.Bugs.Status"
     * splits into three parts. Trailing empty parts are dropped by split, so "Bugs." yields a
     * single part.
     */
    protected static final String TRACKER_LEVEL_VARIABLE_DELIMITER = "\\.";

    @Autowired
    protected ProjectDao projectDao;

    @Autowired
    protected TrackerDao trackerDao;

    @Autowired
    protected UserDao userDao;

    @Autowired
    protected RoleDao roleDao;

    @Autowired
    protected MessageSource messageSource;

    @Autowired
    protected TrackerItemDao trackerItemDao;

    @Override
    public boolean resolvable(QueryContext queryContext, final String cbQLVariable) {
        boolean result = false;
        if (cbQLVariable != null) {
            if (CbQLStringUtil.trimLiteral(cbQLVariable).equalsIgnoreCase(getFieldName())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Same matching rule, but against a caller-supplied field name, for resolvers that answer to
     * more than one name.
     */
    protected boolean resolvable(QueryContext queryContext, final String cbQLVariable, String field) {
        boolean result = false;
        if (cbQLVariable != null) {
            if (CbQLStringUtil.trimLiteral(cbQLVariable).equalsIgnoreCase(field)) {
                result = true;
            }
        }
        return result;
    }

    protected abstract String getFieldName();

    protected abstract Integer getFieldId();

    @Override
    public boolean resolvable(QueryContext queryContext, Integer fieldId) {
        return getFieldId() != null && getFieldId().equals(fieldId);
    }

    /**
     * Return the tracker dto by tracker name and project id.
     *
     * @param trackerNameOrId
     * @param projectId
     * @param userDto
     * @return
     */
    protected static TrackerDto resolveTracker(String trackerNameOrId, Integer projectId, UserDto userDto) {
        TrackerDto ret = null;

        // StringUtils.isNumeric accepts digits only, so "-5" or " 5" are treated as names. A
        // numeric value is taken as a tracker id, projectId is ignored, and the call throws rather
        // than returning null for deleted or unknown trackers.
        if (StringUtils.isNumeric(trackerNameOrId)) {
            ret = checkTrackerAndProjectStatusAndResolveTracker(Integer.valueOf(trackerNameOrId), userDto);
        } else {
            // A name lookup is only possible inside a project; without a project id the result
            // stays null, which callers turn into WrongTrackerNameException.
            if (projectId != null) {
                ret = TrackerDaoImpl.getInstance().findByNameAndProjectId(trackerNameOrId, projectId);
            }
        }

        return ret;
    }


    /**
     * Return the project dto by project name.
     *
     * @param projectNameOrId
     * @param userDto
     * @return
     */
    protected static ProjectDto resolveProject(String projectNameOrId, UserDto userDto) {
        ProjectDto ret;

        // The id path throws for deleted or unknown projects, so only the name path can return
        // null here.
        if (StringUtils.isNumeric(projectNameOrId)) {
            ret = checkProjectStatusAndResolveProject(Integer.valueOf(projectNameOrId), userDto);
        } else {
            ret = ProjectDaoImpl.getInstance().findByName(userDto, projectNameOrId);
        }

        return ret;
    }


    /**
     * Get the {@link UserDto} from {@link QueryContext} by the given name or id.
     *
     * @param value
     * @param queryContext
     * @return
     */
    protected NamedDto resolveUser(String value, QueryContext queryContext) {

        if (CURRENT_USER.equalsIgnoreCase(value)) {
            return (NamedDto)queryContext.getParameter(QueryContext.PARAM_TYPE.USER);
        }

        // Any other value is passed as is to userDao.findByNameOrId.
        return userDao.findByNameOrId(value);
    }


    /**
     * Get the Role by name or id.
     *
     * @param value
     *            name or id of the role
     * @return the Role
     */
    protected NamedDto resolveRole(String value) {
        NamedDto ret = null;

        // A numeric value is tried as a role id first. If no role has that id, the value falls
        // through to the name lookup, so a role whose name is "12" is still found when no id 12
        // exists.
        if (StringUtils.isNumeric(value)) {
            ret = roleDao.findById(Integer.valueOf(value));
        }

        if (ret == null) {
            ret = roleDao.findByName(value);
        }

        return ret;
    }


    /**
     * Accepts "project.tracker.field" or "tracker.field" and returns the field text unchecked,
     * paired with the resolved tracker. In the two-part form no project id is available, so only a
     * numeric tracker id resolves. For example, "12.Status" gives tracker 12 with field "Status",
     * while "Bugs.Status" ends in WrongTrackerNameException("Bugs").
     */
    protected TrackerLevelField resolveVariable(String variable, UserDto user) {
        String[] splitVariable = variable.split(TRACKER_LEVEL_VARIABLE_DELIMITER);
        String trackerName = "";
        String field = "";
        ProjectDto project = null;
        TrackerDto tracker = null;
        if (splitVariable.length == 3) {
            // The blank check runs first, so resolveProject is never called with a blank part. The
            // project is assigned inside the condition so that it can be used below.
            if (StringUtils.isBlank(splitVariable[0]) || (project = resolveProject(splitVariable[0], user)) == null) {
                throw new WrongProjectNameException(splitVariable[0]);
            }
            trackerName = splitVariable[1];
            field = splitVariable[2];
        } else if (splitVariable.length == 2) {
            trackerName = splitVariable[0];
            field = splitVariable[1];
        } else {
            throw new WrongTrackerNameException(variable);
        }

        // A project id is passed only when the three-part form resolved a project.
        if (StringUtils.isBlank(trackerName) || (tracker = resolveTracker(trackerName, (project != null) ? project.getId() : null, user)) == null) {
            throw new WrongTrackerNameException(trackerName);
        }

        return new TrackerLevelField(field, tracker);
    }


    /**
     * Same scheme one level shorter: "project.tracker" or "tracker". It returns a
     * TrackerLevelField with a null field, because the variable names only a tracker.
     */
    public static TrackerLevelField resolveProjectAndTracker(String variable, UserDto user) {
        String[] splitVariable = variable.split(TRACKER_LEVEL_VARIABLE_DELIMITER);
        String trackerName = "";
        ProjectDto project = null;
        TrackerDto tracker = null;
        if (splitVariable.length == 2) {
            if (StringUtils.isBlank(splitVariable[0]) || (project = resolveProject(splitVariable[0], user)) == null) {
                throw new WrongProjectNameException(splitVariable[0]);
            }
            trackerName = splitVariable[1];

        } else if (splitVariable.length == 1) {
            trackerName = splitVariable[0];
        } else {
            throw new WrongTrackerNameException(variable);
        }

        if (StringUtils.isBlank(trackerName) || (tracker = resolveTracker(trackerName, (project != null) ? project.getId() : null, user)) == null) {
            throw new WrongTrackerNameException(trackerName);
        }

        return new TrackerLevelField(null, tracker);
    }



	@Override
	public int getPriority() {
		// Every resolver that does not override this reports priority 1.
		return 1;
	}

    /**
     * Carries a raw string value as the name of a NamedDto.
     */
    public static class StringNamedDto extends NamedDto {
        public StringNamedDto() {
        }
        public StringNamedDto(String string) {
            setName(string);
        }
    }

    /**
     * Keeps the original number next to its string form; for example, 2.5 gets the name "2.5" and
     * getNumber still returns 2.5.
     */
    public static class NumberNamedDto extends NamedDto {

        private Number number;

        public NumberNamedDto() {
        }

        public NumberNamedDto(Number number) {
            setName(String.valueOf(number));
            this.number = number;
        }

        public Number getNumber() {
            return number;
        }

        public void setNumber(Number number) {
            this.number = number;
        }

    }

	public static class DurationNamedDto extends NamedDto {

        private long duration;

		public DurationNamedDto() {
        }

        /**
         * The name is the plain decimal form of the value; for example, 3600000 becomes "3600000".
         */
        public DurationNamedDto(long duration) {
            setName(String.valueOf(duration));
            this.duration = duration;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

    }

    public static class DateNamedDto extends NamedDto {

        private Date date;

		public DateNamedDto() {
        }

        /**
         * The name uses the user's date-time pattern, or "yyyy-MM-dd HH:mm" when that pattern is
         * null or empty, so user must not be null. FastDateFormat.getInstance(pattern) formats in
         * the JVM default time zone.
         */
        public DateNamedDto(Date date, UserDto user) {
            setName(FastDateFormat.getInstance(StringUtils.defaultIfEmpty(user.getDateTimeFormatPattern(), "yyyy-MM-dd HH:mm")).format(date));
            this.date = date;
        }

        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

    }

	public static class LocaleNamedDto extends NamedDto {
		private Locale locale;

		/**
		 * With both parts the name is the full display name; for example, language "de" and
		 * country "AT" give "German (Austria)" under an English default locale. With only a
		 * country, the name is the country's display name. Otherwise only the language is used,
		 * which also covers a blank country. Display names follow the JVM default locale.
		 */
		public LocaleNamedDto(String country, String language) {
			if (StringUtils.isNotBlank(country) && StringUtils.isNotBlank(language)) {
				this.locale = new Locale(language, country);
				setName(this.locale.getDisplayName());
			} else if (StringUtils.isNotBlank(country)) {
				this.locale = new Locale("", country);
				setName(this.locale.getDisplayCountry());
			} else {
				this.locale = new Locale(language);
				setName(this.locale.getDisplayLanguage());
			}
		}

		public Locale getLocale() {
			return locale;
		}

		public void setLocale(Locale locale) {
			this.locale = locale;
		}

	}

    @Override
    public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CbQLFieldType getTypeOfValue() {
        // does not implement this method.
        return null;
    }


    /**
     * Finds the layout field with fieldId in a tracker the user can load and renames the clone
     * instead of the layout entry. The name is localized through "tracker.field.<name>.label",
     * keeping the raw name when no message exists. When the tracker or field is not found, or the
     * field id is null, 0 or 1, the result is a new label built from messageKey.
     */
    protected TrackerLayoutLabelDto getTrackerField(Integer trackerId, QueryContext queryContext, int fieldId, String messageKey) {
        TrackerLayoutLabelDto result = null;
        UserDto userDto = (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER);
        Locale locale = (Locale)queryContext.getParameter(QueryContext.PARAM_TYPE.LOCALE);
        // The locale from the query context wins; otherwise the user's locale is used, so the
        // context must hold a user.
        if (locale == null) {
        	locale = userDto.getLocale();
        }
        if (trackerId != null && trackerDao.findById(userDto, trackerId) != null) {
            TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(userDto);
            List<TrackerLayoutLabelDto> trackerLayout = fieldHandler.getTrackerLayout(trackerId).getFields();
            for (TrackerLayoutLabelDto trackerField : trackerLayout) {
                Integer fldId = trackerField.getId();
                // Comparing the Integer with the int unboxes it, so this compares values rather
                // than references.
                if (fldId != null && fldId == fieldId) {
                    result = trackerField.clone();
                    break;
                }
            }
            if (result != null) {
                String fieldName = result.getName();
                result.setName(messageSource.getMessage("tracker.field." + fieldName + ".label", null, fieldName, locale));
            }
        }
        // Fields with id 0 or 1 also get the generic messageKey label instead of their layout
        // name.
        if (result == null || result.getId() == null || result.getId().equals(0) || result.getId().equals(1)) {
            result = new TrackerLayoutLabelDto(fieldId, messageSource.getMessage(messageKey, new Object[]{}, locale));
        }

        return result;
    }

    @Override
    public Order resolveOrderByAlias(CbQLProjectionWrapper groupByWrapper, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
        return null;
    }

    /**
     * Finds the tracker by id, ignoring its deleted flag.
     *
     * @param trackerId
     *            tracker id to look for
     * @return the tracker by id, deleted or not, or <code>null</code> if it is not found
     */
    protected static TrackerDto findPossibleDeletedTracker(Integer trackerId) {
        TrackerDto result = null;

        if (trackerId != null) {
            EntityCache cache = EntityCache.getInstance();
            // setOptions returns the options in effect before the switch. Restoring them in
            // finally means a failing findById cannot leave the tracker cache ignoring deleted
            // flags for later lookups.
            EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.TRACKER_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
            try {
                result = TrackerDaoImpl.getInstance().findById(trackerId);
            } finally {
                cache.setOptions(EntityCache.TRACKER_TYPE, options);
            }
        }

        return result;
    }

    /**
     * Finds the project by id regardless of the current user, ignoring its deleted flag.
     *
     * @param projectId
     *            project id to look for
     * @return the project by id, deleted or not, or <code>null</code> if it is not found
     */
    protected static ProjectDto findPossibleDeletedProject(Integer projectId) {
        ProjectDto result = null;

        if (projectId != null) {
            EntityCache cache = EntityCache.getInstance();
            // Same save-and-restore of cache options as for trackers, applied to the project
            // cache.
            EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.PROJECT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
            try {
                result = ProjectDaoImpl.getInstance().findById(projectId);
            } finally {
                cache.setOptions(EntityCache.PROJECT_TYPE, options);
            }
        }

        return result;
    }

    /**
     * The tracker or the project (where the tracker belongs to) could be deleted. If this is true then an exception is thrown with proper message. Otherwise finds
     * the tracker by id and returns.
     *
     * @param trackerId
     * @param user
     * @return
     */
    protected static TrackerDto checkTrackerAndProjectStatusAndResolveTracker(Integer trackerId, UserDto user) {
        // The regular lookup is tried first. The deleted-aware lookup runs only after it fails,
        // and only to pick the exception. Whenever the first lookup gives null, this method
        // throws: removed tracker, tracker in a removed project, or otherwise
        // WrongTrackerNameException. That last case also covers a tracker that exists and is not
        // deleted. This method never returns null.
        TrackerDto tracker = TrackerManager.getInstance().findById(user, trackerId);
        if (tracker == null) {
            tracker = findPossibleDeletedTracker(trackerId);
            if (tracker != null) {
                // exception for deleted tracker
                if (tracker.isDeleted()) {
                    throw new CbQLRemovedTrackerException(trackerId);
                }
                // exception for tracker within deleted project
                if (tracker.getProject() != null && tracker.getProject().isDeleted()) {
                    throw new CbQLRemovedProjectException(tracker.getProject().getId());
                }
            }
            // not found
            throw new WrongTrackerNameException(trackerId.toString());
        }
        return tracker;
    }

    /**
     * The project could be deleted. If this is true then an exception is thrown with proper message. Otherwise finds the project by id and returns.
     *
     * @param projectId
     * @param user
     * @return
     */
    protected static ProjectDto checkProjectStatusAndResolveProject(Integer projectId, UserDto user) {
        // Same pattern as for trackers: a null from the regular lookup always ends in
        // CbQLRemovedProjectException or WrongProjectNameException, never in a null return.
        ProjectDto project = ProjectManager.getInstance().findById(user, projectId);
        if (project == null) {
            project = findPossibleDeletedProject(projectId);
            if (project != null) {
                // exception for deleted project
                if (project.isDeleted()) {
                    throw new CbQLRemovedProjectException(projectId);
                }
            }
            // not found
            throw new WrongProjectNameException(projectId.toString());
        }
        return project;
    }

	@Override
    public CbQLCriterion buildHavingClause(QueryContext queryContext, String alias, String originalCbQLVariable, String cbQLOperator,
                    List<String> cbQLValues, CbQLFunctionDto function) {
        return null;
    }

    @Override
    public boolean isDateField(String field, QueryContext queryContext) {
        return false;
    }

    @Override
    public CbQLPredefinedComparator getGroupPredefinedComparator(CbQLProjectionWrapper cbQLVariable, QueryContext queryContext, String groupAlias,
                    Set<CbQLOrderbyResolver.SPECIAL_ORDER_BY_FILTER> specialOrderByFields) {
        return null;
    }

	/**
	 * Sorts rows by the position of their group id in predefinedOrderData. For example, ids [7, 3,
	 * 9] give the index 7→0, 3→1, 9→2, so a row grouped by 3 sorts before one grouped by 9. Rows
	 * without a group value, or whose id is not listed, go after listed ones. Ties are passed to
	 * the getNext comparator chain when one is set, and are otherwise 0.
	 */
	protected CbQLPredefinedComparator getDefaultReferenceComparator(final QueryContext queryContext, final CbQLProjectionWrapper wrapper, final String groupAlias, final Collection<?> predefinedOrderData) {
		Collection<?> currentOrder = predefinedOrderData;
		List<Integer> itemList = PersistenceUtils.grabIds(true, currentOrder);
		Map<Integer, Integer> itemIdIndex = new HashMap<>();
		if (itemList != null) {
			for (int i = 0; i < itemList.size(); i++) {
				// A duplicated id keeps the position of its last occurrence, because a later put
				// overwrites the earlier one.
				itemIdIndex.put(itemList.get(i), new Integer(i));
			}
		}
		return new CbQLPredefinedComparator() {

			@Override
			public int compare(LinkedHashMap<String, Serializable> o1, LinkedHashMap<String, Serializable> o2) {
				// Wrapping the rows in a case-insensitive map lets groupAlias find its column
				// whatever the casing of the row's keys.
				CaseInsensitiveHashMap<Serializable> row1 = new CaseInsensitiveHashMap<>(o1);
				CaseInsensitiveHashMap<Serializable> row2 = new CaseInsensitiveHashMap<>(o2);
				Serializable groupValue1 = row1.get(groupAlias);
				Serializable groupValue2 = row2.get(groupAlias);
				// rows without a group value come last
				if (groupValue1 == null) {
					if (groupValue2 == null) {
						if (getNext() != null) {
							return getNext().compare(o1, o2);
						} else {
							return 0;
						}
					} else {
						return 1;
					}
				} else {
					if (groupValue2 == null) {
						return -1;
					} else {
						// The group value first goes through the getGroupValueFromResult hook and
						// is then converted to an Integer. An id missing from the index, including
						// null, gives a null index and is handled like an unlisted value.
						Integer id1 = Common.tryToCreateInteger(getGroupValueFromResult(queryContext, wrapper, groupValue1));
						Integer id2 = Common.tryToCreateInteger(getGroupValueFromResult(queryContext, wrapper, groupValue2));
						Integer idx1 = itemIdIndex.get(id1);
						Integer idx2 = itemIdIndex.get(id2);
						if (idx1 == null) {
							if (idx2 == null) {
								if (getNext() != null) {
									return getNext().compare(o1, o2);
								} else {
									return 0;
								}
							} else {
								return 1;
							}
						} else {
							if (idx2 == null) {
								return -1;
							} else {
								int result = idx1.compareTo(idx2);
								if (result == 0) {
									if (getNext() == null) {
										return result;
									} else {
										return getNext().compare(o1, o2);
									}
								} else {
									return result;
								}
							}
						}
					}
				}
			}
		};
	}

	protected String getGroupValueFromResult(final QueryContext queryContext, final CbQLProjectionWrapper wrapper, final Serializable groupValue) {
		// Default hook: the group value's string form is used as the id. Subclasses override this
		// when the stored value needs extracting first.
		return (groupValue != null) ? groupValue.toString() : null;
	}

	protected TrackerItemDto resolveTrackerItemGroupValue(QueryContext queryContext, UserDto user, Integer itemId) {
		// When a backlog project or predefined order is in the context and the item cannot be
		// loaded, a placeholder that carries only the id is returned, so the group still has a
		// value. Without those parameters a missing item gives null.
		TrackerItemDto result = trackerItemDao.findById(user, itemId);
		if ((queryContext.getParameter(QueryContext.PARAM_TYPE.BACKLOG_PROJECT) != null || queryContext.getParameter(QueryContext.PARAM_TYPE.PREDEFINED_ORDER) != null)
						&& (result == null)) {
			result = new TrackerItemDto(itemId);
			if (logger.isDebugEnabled()) {
				logger.debug("Missing group value: " + itemId);
			}
		}
		return result;
	}

}
