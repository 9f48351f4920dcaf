/*
 * Serves the form in which a user picks one or more values for a tracker field. The values can be
 * references to items or other entities, languages, countries or choice options. Request
 * parameters are bound into a SelectReferenceCommand. onBind folds the current page's checkboxes
 * into the comma separated selection, referenceData builds the candidate list and the model for
 * the form view, and onSubmit either re-renders with fresh filter results or passes the final
 * selection to the inherited success path. Every phase finds the field the same way: it takes the
 * tracker's basic layout by tracker id and looks up the label id in it. The result page is carried
 * between requests through ControllerUtils, read for page number and size, then replaced with the
 * new result.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.exception.GlobalExceptionHandler;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.manager.ArtifactManager;
import com.oblavel.codebeamer.manager.CbQLManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.FieldValueCombinations;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.utils.URLCoder;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.CancellableFormController;

/**
 * Controller class for selecting a reference value.
 */
public class SelectReferenceController extends CancellableFormController {
	/**
	 * Used only by processFormSubmission; onSubmit logs through the inherited logger instead.
	 */
	private static final Logger LOGGER = Logger.getLogger(SelectReferenceController.class);

	/** Name of the submit button which resets the value to the default value */
	public static final String BUTTON_RESET_TO_DEFAULT = "resetToDefaultButton";

	/** Model attribute key for the flag, whether the field accepts multiple selections or not */
	public static final String ATTR_MULTI_SELECT = "multiSelect";
	/**
	 * Supplies the database provider for the bit test in the parent-field query, and the localized
	 * language and country names for the option maps.
	 */
	private UserManager userManager;
	private TrackerItemDao trackerItemDao;
	private TrackerItemManager trackerItemManager;
	private EntityReferenceManager entityReferenceManager;
	private EntityReferenceResolver entityReferenceResolver;
	private WorkflowTransitionDao workflowTransitionDao;
	private ArtifactManager artifactManager;
	private TrackerDao trackerDao;
	/**
	 * Runs the query search used only in report mode; it is the one collaborator with a public
	 * getter as well as a setter.
	 */
	private CbQLManager cbQLManager;

	/**
	 * Default constructor.
	 */
	public SelectReferenceController() {
		setCommandClass(SelectReferenceCommand.class);
		// Binds request parameters into the command even when the form is first shown, so
		// referenceData already sees tracker_id, labelId, filter and the mode flags on the first
		// request.
		setBindOnNewForm(true);
	}

	public void setUserManager(UserManager userManager) {
		this.userManager = userManager;
	}

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	public void setTrackerItemManager(TrackerItemManager trackerItemManager) {
		this.trackerItemManager = trackerItemManager;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
		this.entityReferenceManager = entityReferenceManager;
	}

	public void setEntityReferenceResolver(EntityReferenceResolver entityReferenceResolver) {
		this.entityReferenceResolver = entityReferenceResolver;
	}

	public void setWorkflowTransitionDao(WorkflowTransitionDao workflowTransitionDao) {
		this.workflowTransitionDao = workflowTransitionDao;
	}

	public void setArtifactManager(ArtifactManager artifactManager) {
		this.artifactManager = artifactManager;
	}

	public CbQLManager getCbQLManager() {
		return cbQLManager;
	}

	public void setCbQLManager(CbQLManager cbQLManager) {
		this.cbQLManager = cbQLManager;
	}

	/**
	 * @see org.springframework.web.servlet.mvc.AbstractFormController#onBind(javax.servlet.http.HttpServletRequest, 
	 * java.lang.Object, org.springframework.validation.BindException)
	 */
	@Override
	protected void onBind(final HttpServletRequest request, final Object command, BindException errors) throws Exception {
		super.onBind(request, command, errors);

		UserDto user = ControllerUtils.getCurrentUser(request);

		SelectReferenceCommand myCommand = (SelectReferenceCommand) command;
		// The layout may be null for an unknown tracker id; the field then stays null and only
		// forceMultiSelect can turn on multi-select.
		TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(myCommand.getTracker_id());
		TrackerLayoutLabelDto field = (layout != null) ? layout.getField(myCommand.getLabelId()) : null;
		// Both arrays are null when the request carries no such parameters;
		// addOrRemoveSelectedItems then returns the selection unchanged.
		final String[] searchItems = myCommand.getSearchItem(); // the selected items
		final String[] visibleItems = myCommand.getVisibleItem();// the visible items

		// The same expression is repeated in referenceData and onSubmit; keep all three in step or
		// the view and the binding will disagree on single or multi mode.
		boolean multiSelect = (field != null && Boolean.TRUE.equals(field.getMultipleSelection())) || myCommand.isForceMultiSelect();
		// Removing first and then adding lets an unchecked visible item drop out while picks made
		// on other pages stay. Example: selected "1,2,5", visible [1,2,3], checked [2,3] gives "5"
		// after removal and "5,2,3" after adding.
		if (multiSelect) {
			// first drop the visible items, then add back the ones selected on this page
			myCommand.setSelectedItems(addOrRemoveSelectedItems(myCommand.getSelectedItems(), visibleItems, false));
			myCommand.setSelectedItems(addOrRemoveSelectedItems(myCommand.getSelectedItems(), searchItems, true));
		} else {
			// In single mode a request with no checked item leaves the earlier selection as it was
			// instead of clearing it.
			if (searchItems != null) {
				myCommand.setSelectedItems(StringUtils.join(searchItems, ",")); // the command property is a comma separated string
			}
		}
	}

	/**
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#processFormSubmission(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object, org.springframework.validation.BindException)
	 */
	@Override
	protected ModelAndView processFormSubmission(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		// Only field errors lead to the error view; global binding errors still go on to the
		// inherited processing.
		if (errors.hasFieldErrors()) {
			LOGGER.log(Level.WARN, "Command binding failed: " + errors.getAllErrors().toString());
			return GlobalExceptionHandler.buildErrorView(request);
		}
		return super.processFormSubmission(request, response, command, errors);
	}

	/**
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#referenceData(javax.servlet.http.HttpServletRequest,
	 *  java.lang.Object, org.springframework.validation.Errors)
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Map referenceData(HttpServletRequest request, final Object command, Errors errors) throws Exception {
		// Builds the model for the form view. A candidate list is chosen by field kind: parent or
		// dynamic-choice references, language or country codes, or choice options. Work-item mode
		// and then report mode can each replace that list. The final list is stored as the current
		// page, and the field's suspect and version defaults are published next to it.
		final SelectReferenceCommand myCommand = (SelectReferenceCommand) command;
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
		TrackerDto tracker = resolver.getEntityCache().getTracker(myCommand.getTracker_id());
		TrackerLayoutDto layout = resolver.getBasicLayout(myCommand.getTracker_id());
		TrackerLayoutLabelDto field = (layout != null) ? layout.getField(myCommand.getLabelId()) : null;
		// Default settings for this field in the command's status; their filter string, when not
		// blank, limits which values are offered. They stay null without a field or a status id.
		TrackerLayoutLabelDto defaults = (field != null && myCommand.getStatus_id() != null)
			? layout.getDefaultsPerField(myCommand.getStatus_id()).get(field.getId()) : null;
		boolean multiSelect = (field != null && Boolean.TRUE.equals(field.getMultipleSelection())) || myCommand.isForceMultiSelect();

		// The page stored by an earlier request provides the page number and size. When no branch
		// below applies, the same page object is what gets published again.
		PaginatedDtoList<ReferableDto> page = ControllerUtils.getCurrentPage(request);
		PaginatedDtoList<?> filterResult = page;
        // 0 is kept when the field is neither the parent field nor a dynamic choice and no mode
        // below sets a type.
        Integer filterType = 0;
        // Starts as an immutable empty list. The first expand path found replaces it with a
        // mutable ArrayList, and only then are later paths merged into it by add.
        List<Integer> expandPaths = Collections.emptyList();
        boolean showChildrenSelector = true;
        List<ArtifactDto> baselines = new ArrayList<>();
        // Each of the four suspect and dependency defaults is false when the field is missing or
        // its setting is null.
        boolean defaultPropagateSuspects = (field != null) ?
			(field.getPropagateSuspected() == null ? false : field.getPropagateSuspected().booleanValue()) :
			false;
		boolean defaultReverseSuspect = (field != null) ?
				(field.getReversedSuspect() == null ? false : field.getReversedSuspect().booleanValue()) :
					false;
		boolean defaultBidirectionalSuspect = (field != null) ?
				(field.getBidirectionalSuspect() == null ? false : field.getBidirectionalSuspect().booleanValue()) :
					false;
		boolean defaultPropagateDependencies = (field != null) ?
				(field.getPropagateDependencies() == null ? false : field.getPropagateDependencies().booleanValue()) :
					false;
		// Falls back to the NONE name when there is no field or no configured type, so the view
		// always receives a non-null name.
		String defaultReferenceVersionType =
				(field != null) ? 		
						(field.getDefaultReferenceVersionType() == null ? TrackerLayoutLabelDto.DefaultReferenceVersionType.NONE.name() :
							field.getDefaultReferenceVersionType().name())
							:
							TrackerLayoutLabelDto.DefaultReferenceVersionType.NONE.name();	
		// An empty filter counts as no filter, so the search helpers below receive null instead of
		// "".
		String filterString = (myCommand.getFilter() != null && !myCommand.getFilter().isEmpty()) ? myCommand.getFilter() : null;
		LocalString filterLocalString = (filterString == null) ? null : new LocalString(filterString, request.getLocale());
		boolean isDataSortable = true;

		if (field != null) {
			if (TrackerItemFieldHandler.PARENT_LABEL_ID.equals(field.getId()) || field.isDynamicChoice()) {
				if (TrackerItemFieldHandler.PARENT_LABEL_ID.equals(field.getId())) {
					filterType = EntityCache.TRACKER_ITEM_TYPE;
				} else {
					// If several reference filters exist, the type id of the last one iterated is
					// the one kept.
					for (ReferenceFilterDto filter : field.getReferenceFilters()) {
						filterType = filter.getTypeId();
					}
				}
					
				if (TrackerItemFieldHandler.PARENT_LABEL_ID.equals(field.getId())) {
					Criteria criteria = new Criteria();
					// Limits the parent candidates to items with at least one child in the same
					// tracker whose flags give 0 under the provider's bit test for mask 1, so the
					// parent list shows only items that have such children.
					criteria.add(new Criterion(
							"EXISTS (SELECT 1 FROM task CLD WHERE CLD.type_id = TASK.type_id AND CLD.parent_id = TASK.id AND "
									+ userManager.getDatabaseProvider().getCheckBitsClause("CLD.flags", 1)
									+ " = 0)"));
					// The DAO is given page number minus one, while the report-mode query below
					// receives the page number as it is.
					filterResult = trackerItemDao.findByCriteria(user, Collections.singletonList(tracker.getId()), criteria, null,
							page.getPageNumber() - 1, page.getObjectsPerPage());
				} else if (field.getDependsOn() != null &&
						myCommand.getContext() != null) {
					// Values allowed for this field given the other field values in the command's
					// context. A "*" entry means any value of the field is allowed.
					Set<String> possible = trackerItemManager.getPossibleValues(
							user, tracker, field.getId(), myCommand.getContext()
					);

					// A null or empty set of possible values leaves filterResult as the stored
					// page.
					if (possible != null && possible.size() > 0) {
						List<? extends NamedDto> filterList = null;

						if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
							if ((filterList = resolver.decodeChoiceValues(field, defaults.getFilter(), filterLocalString)) !=
									null && filterList.size() > 0) {
								for (Iterator<? extends NamedDto> it = filterList.iterator(); it.hasNext(); ) {
									NamedDto dto = it.next();
									// Decoded default-filter entries are dropped unless "*" is
									// allowed or their reference id, stripped by
									// FieldValueCombinations, is among the possible values.
									if (!possible.contains("*") && !possible.contains(FieldValueCombinations.stripReference(ReferenceHandlerSupport.getReferenceId(dto)))) {
										it.remove();
									}
								}
							}
						} else if (possible.contains("*")) {
							// Any value is allowed and there is no default filter, so the full
							// reference filters are evaluated with paging and the text filter.
							filterResult = entityReferenceManager.evaluate(
									user, field.getReferenceFilters(), filterLocalString, page
							);
						} else {
							// Only the listed possible values are offered, decoded through a comma
							// joined string just like a default filter.
							filterList = resolver.decodeChoiceValues(
									field, StringUtils.join(possible, ','), filterLocalString
							);
						}

						// Lists built by decoding are wrapped as a single page. When decoding
						// yields null, the result of the evaluate branch or the stored page is
						// kept.
						if (filterList != null) {
							filterResult = PaginatedDtoList.getPage(filterList, null);
						}
					}
				} else if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
					// under dynamic choice field we want to show only the predefined list...
					List<? extends NamedDto> filterList = resolver.decodeChoiceValues(
							field, defaults.getFilter(), filterLocalString
					);

					if (filterList != null) {
						filterResult = PaginatedDtoList.getPage(filterList, null);
					}

				} else {
					Set<TrackerDto> trackers = new HashSet<TrackerDto>();
					Collection<? extends ReferenceFilterDto> filters = field.getReferenceFilters();
					
					if (filterLocalString == null) {
						/* Search for top level items, to allow navigating into the tree by the JsTree plugin. */
						page.setSearchId("onlyTopLevel");
					}
					
					// Without a text filter the page carries the top-level search id set just
					// above, so only the first tree level comes back.
					filterResult = entityReferenceManager.evaluate(user, filters, filterLocalString, page);
					
					// Only tracker-item filters that point at a tracker contribute trackers here.
					// Trackers that findById cannot return are skipped.
					if(CollectionUtils.isNotEmpty(filters)) {
						for (ReferenceFilterDto filter : filters) {
							if (filter == null || !EntityCache.TRACKER_ITEM_TYPE.equals(filter.getTypeId())) {
								continue;
							}
							
							if (filter.getReference() != null && filter.getReference().getId() != null && EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId())) {
								TrackerDto referencedTracker = trackerDao.findById(user, filter.getReference().getId());
								
								if (referencedTracker != null) {
									trackers.add(referencedTracker);
								}
							}
						}
					}

					// Sorting is switched off for the view only when allVersionCategories holds
					// for every referenced tracker. With no such tracker, the data stays sortable.
					if(CollectionUtils.isNotEmpty(trackers)) {
						isDataSortable = !trackerItemManager.allVersionCategories(trackers);
					}
				}

                // Drops the item being edited from its own candidate list, so it cannot be picked
                // as a reference to itself.
                if (!filterResult.getList().isEmpty() && myCommand.getTask_id() != null) {
                    for (Iterator<?> it = filterResult.getList().iterator(); it.hasNext(); ) {
                        Object o = it.next();
                        if (o != null && o instanceof TrackerItemDto) {
                            if (myCommand.getTask_id().equals(((TrackerItemDto) o).getId())) {
                                it.remove();
                            }
                        }
                    }
                }
                
				// Expand paths and baselines are worked out only for tracker-item candidates, and
				// only when there is at least one candidate.
				if (EntityCache.TRACKER_ITEM_TYPE.equals(filterType) && filterResult != null && filterResult.getList() != null &&
						filterResult.getList().size() > 0) {
					// Selected items are stored URL-encoded and comma separated, so they are
					// decoded before being resolved to entities.
					List<ReferableDto> selectedItems = entityReferenceResolver.resolveList(user, URLCoder.decode(myCommand.getSelectedItems()));
					baselines = artifactManager.findBaselineTags(request, user, tracker.getProject(), null);

					if (selectedItems != null && selectedItems.size() > 0) {
						// Ids of the candidates on this page, used to find the nearest listed
						// ancestor of each selected item.
						Set<Integer> pageItemIds = PersistenceUtils.grabIdSet(new Collection[] {filterResult.getList()});

						for (ReferableDto selected : selectedItems) {
							if (selected instanceof TrackerItemDto) {
								TrackerItemDto item = (TrackerItemDto) selected;
								// An item already listed, or one with no parent, needs no
								// expansion.
								if (pageItemIds.contains(item.getId()) || item.getParent() == null) {
									continue;
								}

								List<Integer> path = new ArrayList<Integer>();
								path.add(item.getId());

								// traverse upwards in the hierarchy, checking if the parent matches
								for (TrackerItemDto parent; item != null && item.getParent() != null; item = parent) {
									parent = resolver.getEntityCache().getTrackerItem(item.getParent().getId());
									if (parent == null) {
										// A parent missing from the cache ends the walk, because
										// the loop update sets item to that null parent.
										continue;
									}

									path.add(0, parent.getId());

									if (pageItemIds.contains(parent.getId())) {
										// A later selection, such as 12 under listed parent 2,
										// turns [2,5,9] into [2,5,9,12]. The loop keeps going only
										// while no listed ancestor has been reached, so a chain
										// with no listed ancestor adds nothing.
										if (expandPaths.isEmpty()) {
											/* First path found: expand along this path */
											expandPaths = path;
											break;
										} else {
											/* Merge this path into the paths already collected */
											for (Integer node : path) {
												if (!expandPaths.contains(node)) {
													expandPaths.add(node);
												}
											}
											break;
										}
									}
								}
							}
						}
					}
				}
			} else if (field.isLanguageField() || field.isCountryField()) {
				// Maps localized display names to codes. An empty map means no option is offered.
				Map<String, String> optionMap = Collections.emptyMap();

				if (field.getDependsOn() != null &&
						myCommand.getContext() != null) {
					Set<String> possible = trackerItemManager.getPossibleValues(
							user, tracker, field.getId(), myCommand.getContext()
					);

					if (possible != null && possible.size() > 0) {
						Set<String> checked = null;

						if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
							checked = new HashSet<String>(possible.size());

							// Tokens of the default filter are trimmed and blanks skipped.
							// Example: filter "de, fr,,it" with possible {de,it} keeps de and it.
							for (StringTokenizer parser = new StringTokenizer(defaults.getFilter(), ","); parser.hasMoreTokens();) {
								String token = StringUtils.trimToNull(parser.nextToken());

								if (token != null && (possible.contains("*") || possible.contains(token))) {
									checked.add(token);
								}
							}
						} else if (possible.contains("*")) {
							// With "*" and no default filter, the full localized language or
							// country list is offered, narrowed by the text filter.
							if (field.isLanguageField()) {
								optionMap = CountryOptions.getLanguages(request.getLocale(), filterString);
							} else {
								optionMap = CountryOptions.getCountries(request.getLocale(), filterString);
							}
						} else {
							checked = possible;
						}

						// A filter that kept no token leaves the option map empty.
						if (checked != null && checked.size() > 0) {
							// Keyed by display name and sorted with the request locale's collator,
							// so two codes with the same display name keep only the last one put.
							optionMap = new TreeMap<String, String>(
									Collator.getInstance(request.getLocale())
							);

							for (String token : checked) {
								if (token != null) {
									if (field.isLanguageField()) {
										optionMap.put(userManager.getLanguageName(token, request.getLocale()), token);
									} else {
										optionMap.put(userManager.getCountryName(token, request.getLocale()), token);
									}
								}
							}
						}
					}
				} else if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
					// Without dependencies, the default filter alone lists the codes. The text
					// filter is not applied in this branch.
					optionMap = new TreeMap<String, String>(
							Collator.getInstance(request.getLocale())
					);

					for (StringTokenizer parser = new StringTokenizer(defaults.getFilter(), ","); parser.hasMoreTokens();) {
						String token = StringUtils.trimToNull(parser.nextToken());
						if (token != null) {
							if (field.isLanguageField()) {
								optionMap.put(userManager.getLanguageName(token, request.getLocale()), token);
							} else {
								optionMap.put(userManager.getCountryName(token, request.getLocale()), token);
							}
						}
					}
				} else {
					if (field.isLanguageField()) {
						optionMap = CountryOptions.getLanguages(request.getLocale(), filterString);
					} else {
						optionMap = CountryOptions.getCountries(request.getLocale(), filterString);
					}
				}

				// The unset entry is put first, with key "--" and the command's unset value as its
				// value, ahead of the sorted options.
				if (myCommand.isShowUnset()) {
					Map<String, String> orderedMap = new LinkedHashMap<String, String>(1 + optionMap.size());
					orderedMap.put("--", myCommand.getUnsetValue());
					orderedMap.putAll(optionMap);
					optionMap = orderedMap;
				}

				// Language and country results are pages of name-to-code entries, not DTOs.
				filterResult = PaginatedDtoList.getPage(new ArrayList<Map.Entry<String, String>>(optionMap.entrySet()), null);
			} else if (field.isChoiceField()) {
				@SuppressWarnings("rawtypes")
				Map<Object, TrackerChoiceOptionDto> optionMap = Collections.emptyMap();

				if (field.getDependsOn() != null &&
						myCommand.getContext() != null) {
					Set<String> possible = trackerItemManager.getPossibleValues(
							user, tracker, field.getId(), myCommand.getContext()
					);

					if (possible != null && possible.size() > 0) {
						List<? extends NamedDto> optionList = null;

						if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
							if ((optionList = (List<? extends NamedDto>) resolver.decodeChoiceValues(field,
									defaults.getFilter(), filterLocalString)) != null && optionList.size() > 0) {
								for (Iterator<? extends NamedDto> it = optionList.iterator(); it.hasNext(); ) {
									NamedDto dto = it.next();
									if (!possible.contains("*") && !possible.contains(FieldValueCombinations.stripReference(ReferenceHandlerSupport.getReferenceId(dto)))) {
										it.remove();
									}
								}
							}
						} else if (possible.contains("*")) {
					        // With "*" allowed, all the field's options matching the text filter
					        // are used as the tracker returns them, unsorted.
					        optionMap = resolver.getFieldChoiceOptions(tracker, field.getId(), filterLocalString);
						} else {
							optionList = (List<? extends NamedDto>) resolver.decodeChoiceValues(
									field, StringUtils.join(possible, ','), filterLocalString
							);
						}

						if (optionList != null && optionList.size() > 0) {
							// Options decoded from text are sorted by NamedDto order when there is
							// more than one. They are then keyed by id in that order, and entries
							// that are not TrackerChoiceOptionDto are skipped.
							optionMap = new LinkedHashMap<Object, TrackerChoiceOptionDto>(optionList.size());
							
							if (optionList.size() > 1) {
								Collections.sort(optionList);
							}
							
							for (NamedDto option : optionList) {
								if (option instanceof TrackerChoiceOptionDto) {
									optionMap.put(option.getId(), (TrackerChoiceOptionDto) option);
								}
							}
						}
					}
				} else if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
					// Same as the dependent case above, but the default filter lists the options
					// without any possible-values check.
					List<? extends NamedDto> optionList = (List<? extends NamedDto>) resolver.decodeChoiceValues(
							field, defaults.getFilter(), filterLocalString
					);

					if (optionList != null && optionList.size() > 0) {
						optionMap = new LinkedHashMap<Object, TrackerChoiceOptionDto>(optionList.size());
						
						if (optionList.size() > 1) {
							Collections.sort(optionList);
						}
						
						for (NamedDto option : optionList) {
							if (option instanceof TrackerChoiceOptionDto) {
								optionMap.put(option.getId(), (TrackerChoiceOptionDto) option);
							}
						}
					}
				} else {
			        optionMap = resolver.getFieldChoiceOptions(tracker, field.getId(), filterLocalString);
				}

				// String keys are the option ids as text, so the view and the selected item map
				// use the same key form.
				Map<String, TrackerChoiceOptionDto> choiceOptions = new LinkedHashMap<String, TrackerChoiceOptionDto>(1 + optionMap.size() / 2);

				if (myCommand.isShowUnset()) {
					// The unset entry goes first, keyed by the unset value and labelled "--".
					choiceOptions.put(myCommand.getUnsetValue(), new TrackerChoiceOptionDto(null, null, null, "--"));
				}

				// For the status field of an existing item in a workflow tracker, only the target
				// statuses of transitions out of the current status are offered.
				if (myCommand.getTask_id() != null && tracker.isUsingWorkflow() &&
						TrackerItemFieldHandler.STATUS_LABEL_ID.equals(field.getId())) {
					List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerIdAndFromStatusId(tracker.getId(), myCommand.getStatus_id());
					
					if (transitions != null && transitions.size() > 0) {
						Set<Integer> targetStatusIds = new HashSet<Integer>(transitions.size());
						
						/* Retrieve all unique target statuses. */
						for (WorkflowTransitionDto transition : transitions) {
							if (transition.getToStatus() != null) {
								targetStatusIds.add(transition.getToStatus().getId());
							}
						}

						/* Keep only the target statuses that are among the options. */
						for (Integer statusId : targetStatusIds) {
							// The option map is keyed by Integer ids here, so a target status
							// missing from the options is left out. Such a status is offered even
							// when it is not visible.
							TrackerChoiceOptionDto status = optionMap.get(statusId);

							if (status != null) {
								choiceOptions.put(Integer.toString(status.getId()), status);
							}
						}
					}
				} else {
					/* Only list visible or already selected options. */
					for (Map.Entry<Object, TrackerChoiceOptionDto> entry : optionMap.entrySet()) {
						// Only options with Integer keys are listed. A hidden option still appears
						// when it is already in the selection, so a stored value does not vanish
						// from the form.
						if (entry.getKey() instanceof Integer && (entry.getValue().isVisible() || myCommand.getSelectedItemMap().containsKey(entry.getKey().toString()))) {
							choiceOptions.put(Integer.toString(entry.getValue().getId()), entry.getValue());
						}
					}
				}

				filterResult = PaginatedDtoList.getPage(new ArrayList<Map.Entry<String, TrackerChoiceOptionDto>>(choiceOptions.entrySet()), null);
			}
		}

		// Work-item mode replaces any field-based result with a search for items that are not
		// deleted in the given trackers, and hides the children selector.
		if (myCommand.getWorkItemMode().equals(Boolean.TRUE)) {
			filterType = EntityCache.TRACKER_ITEM_TYPE;
			showChildrenSelector = false;

			Criteria criteria = new Criteria();
			criteria.add(TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Deleted, false));
			
			String trackerIds = myCommand.getWorkItemTrackerIds();
			if (trackerIds != null && !trackerIds.isEmpty()) {
				// Non-numeric ids in the command's tracker list are dropped by
				// convertIdStringList.
				List<Integer> trackerIdList = convertIdStringList(trackerIds);
				if (!trackerIdList.isEmpty()) {
					criteria.add(Restrictions.in("TASK.type_id", trackerIdList));
					
					if (!StringUtils.isEmpty(filterString)) {
						// The text filter is matched against the item summary only when at least
						// one tracker id parsed.
						criteria.add(Restrictions.ilike("TASK.summary", filterString, 1));
					}
				}
			filterResult = trackerItemDao.findByCriteria(user, trackerIdList, criteria, null,
					page.getPageNumber() - 1, page.getObjectsPerPage());
			}
		}

		
		Map<String, Object> ref = new HashMap<>();

		// Report mode overrides every earlier result with the query search and sets the filter
		// type to 5.
		if (myCommand.getReportMode().equals(Boolean.TRUE)) {
			Order order = null;

			String sort = myCommand.getSort();
			String dir = myCommand.getDir();
			ref.put("sort", sort);
			ref.put("dir", dir);
			if (StringUtils.isNotBlank(sort)) {
				// A sort column makes the order case insensitive and ascending only when dir is
				// "asc" in any case. Any other dir sorts descending.
				order = new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(sort), "asc".equalsIgnoreCase(dir));
			}

			filterResult = cbQLManager.findQueryByFilter(user, filterString, null, order, true, true, true, page.getPageNumber(),
					page.getObjectsPerPage());
			filterType = 5;
		}

		// Storing the final result makes it the page the next request reads for its page number
		// and size.
		ControllerUtils.setCurrentPage(request, filterResult);

		ref.put("trackerLayout", layout);
		ref.put("trackerLabel", field);
		ref.put("filter", filterString);
		ref.put("filterResult", filterResult);
		ref.put("filterType", filterType);

		if (myCommand.getReportMode().equals(Boolean.TRUE)) {
			ref.put("isReport", Boolean.TRUE);
		}
		ref.put(ATTR_MULTI_SELECT, multiSelect);
		ref.put("expandPaths", expandPaths);
		ref.put("showChildrenSelector", showChildrenSelector);
		ref.put("baselines", baselines);
		ref.put("defaultPropagateSuspects", defaultPropagateSuspects);
		ref.put("defaultReverseSuspect", defaultReverseSuspect);
		ref.put("defaultBidirectionalSuspect", defaultBidirectionalSuspect);
		ref.put("defaultPropagateDependencies", defaultPropagateDependencies);
		ref.put("defaultReferenceVersionType", defaultReferenceVersionType);
		
		ref.put("isDataSortable", isDataSortable);
		ref.put("currentTracker", tracker);

		// A branch tracker is also published narrowed to BranchDto under "branch".
		if (tracker != null && tracker.isBranch()) {
			BranchDto branch = BranchDto.narrow(tracker);
			ref.put("branch", branch);
		}

		ref.put("locale", request.getLocale());
		ref.put("user", user);
		
		if (myCommand.isShowUnset()) {
			Map<String, String> labelMap = myCommand.getLabelTranslationMap();
			// The unset label is looked up by unset value in the command's translation map. A
			// missing map or an empty translation gives "--".
			String unsetLabel = (labelMap != null) ? labelMap.get(myCommand.getUnsetValue()) : "--";
			ref.put("unsetLabel", StringUtils.defaultIfEmpty(unsetLabel, "--"));
		}

		return ref;
	}

	/**
	 * Adds the given items to, or removes them from, the comma separated list of selected items,
	 * so that a selection made under another filter is kept.
	 */
	private String addOrRemoveSelectedItems(String selectedItems, String[] items, boolean add) {
		// Empty items are treated as no change, so a request without the parameter keeps the
		// earlier selection.
		if (items == null)
			return selectedItems;

		List<String> selectedItemsArr = new ArrayList<String>();
		if (StringUtils.isNotBlank(selectedItems)) {
			// Splitting on commas assumes no selected value contains a comma itself.
			selectedItemsArr.addAll(Arrays.asList(selectedItems.split("\\,")));
		}

		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			// Adding skips values already present, so repeated pages cause no duplicates.
			if (add && !selectedItemsArr.contains(item)) {
				selectedItemsArr.add(item);
			}
			if (add == false) {
				// List.remove drops only the first equal entry, and values not present are
				// ignored.
				selectedItemsArr.remove(item);
			}
		}

		// An emptied selection comes back as an empty string, not null.
		return StringUtils.join(selectedItemsArr.iterator(), ",");
	}

	/**
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#isFormChangeRequest(javax.servlet.http.HttpServletRequest)
	 */
	protected boolean isFormChangeRequest(HttpServletRequest request) {
		// A request with a "test" parameter is treated by the inherited form handling as a form
		// change, so the form is shown again without calling onSubmit.
		return request.getParameter("test") != null;
	}

	/**
	 * Returns true if the submit request is the reset-to-default button.
	 * 
	 * @param request
	 *            The current http servlet request.
	 * @return true if the submit request is the reset-to-default button.
	 */
	protected boolean isSubmitToResetDefaultValue(final HttpServletRequest request) {
		return request.getParameter(BUTTON_RESET_TO_DEFAULT) != null;
	}

	/**
	 * @see org.springframework.web.servlet.mvc.SimpleFormController#onSubmit(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse, java.lang.Object, org.springframework.validation.BindException)
	 */
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		// Finishes a submit. In filter mode the form view is re-rendered with fresh reference
		// data; otherwise the selection is settled and the inherited success path runs. Both paths
		// add the command, layout, field and multi-select flag to the model.
		SelectReferenceCommand myCommand = (SelectReferenceCommand) command;

		final UserDto user = ControllerUtils.getCurrentUser(request);
		final TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(myCommand.getTracker_id());
		final TrackerLayoutLabelDto field = (layout != null) ? layout.getField(myCommand.getLabelId()) : null;
		boolean multiSelect = (field != null && Boolean.TRUE.equals(field.getMultipleSelection())) || myCommand.isForceMultiSelect();

		ModelAndView mv;
		if (myCommand.isFilterMode()) {
			// Filter mode only refreshes the candidate list, so onSubmit of the superclass and the
			// success view are skipped.
			mv = new ModelAndView(getFormView(), referenceData(request, myCommand, errors));
		} else {
			// The reset button takes precedence over any checked values and replaces them with the
			// command's default value.
			if (isSubmitToResetDefaultValue(request)) {
				logger.debug("Resetting value to default: " + myCommand.getDefaultValue());
				myCommand.setSelectedItems(myCommand.getDefaultValue());
			} else if (StringUtils.trimToNull(myCommand.getSelectedItems()) == null && myCommand.getEmptyValue() != null) {
				myCommand.setSelectedItems(myCommand.getEmptyValue());
			}
			logger.debug("Selected-items value:" + myCommand.getSelectedItems());
			
			mv = super.onSubmit(request, response, command, errors);
		}
		// These entries are added after the view is built, so they overwrite any of the same keys
		// already in the model.
		mv.getModel().put("command", myCommand);
		mv.getModel().put("trackerLayout", layout);
		mv.getModel().put("trackerLabel", field);		
		mv.getModel().put(ATTR_MULTI_SELECT, multiSelect);

		return mv;
	}

	/**
	 * Parses a comma separated id list. Empty tokens are dropped by split and non-numeric ones are
	 * skipped, so "3,x,,7" gives [3,7]. A token with spaces, such as " 7", also fails to parse and
	 * is dropped.
	 */
	private List<Integer> convertIdStringList(String idList) {
		List<Integer> ids = new ArrayList<>();
		if (idList != null) {
			List<String> idStringList = Arrays.asList(StringUtils.split(idList, ","));
			for (String idString : idStringList) {
				try {
					ids.add(Integer.valueOf(idString));
				} catch (NumberFormatException e) {
					// not a number => ignore
				}
			}
		}

		return ids;
	}
}
