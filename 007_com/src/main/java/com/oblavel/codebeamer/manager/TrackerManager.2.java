package com.oblavel.codebeamer.manager;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.util.ArtifactNameConflictException;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.EntityLabelDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemEscalationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEscalationRuleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldMapping;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiMarkupParser;
import com.oblavel.codebeamer.wiki.ReferenceElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class TrackerManager extends AbstractEntityManagerImpl
implements EntityPermissionManager<TrackerDto>, FilterHandler<TrackerDto>, ArtifactManager.Extension<TrackerDto> {
    private static final Logger log = Logger.getLogger(TrackerManager.class);
    private TrackerDaoImpl trackerDao;
    private TrackerLayoutDaoImpl trackerLayoutDao;
    private WorkflowTransitionDao workflowTransitionDao;
    private TrackerItemEscalationDao trackerItemEscalationDao;
    private TrackerFieldDao trackerFieldDao;
    private TrackerViewDao trackerViewDao;
    private EntityLabelDao entityLabelDao;
    private ArtifactManager artifactManager;
    private TrackerItemManager trackerItemManager;
    private ScheduledJobManager scheduledJobManager;

	/** {@inheritDoc} */
	@Override
	@Deprecated
	public void create(HttpServletRequest request, TransactionStatus transaction, UserDto user, TrackerDto tracker,
			BinaryStreamDto content, boolean fireEvents) throws Exception {
        if (Config.isAnonymousUser(user)) {
            log.warn("Ignoring create() by anonymous user");
            return;
        }
        if (tracker == null) {
            return;
        }
        // The id is cleared so the DAO always inserts a new row, even when a caller passes an
        // existing tracker object.
        tracker.setId(null);

        String module = getModule(tracker);
        if (licenseCode != null && !licenseCode.isEnabled(module)) {
            throw new AccessRightsException("Module '" + module + "' is not enabled in " + licenseCode.getType());
        }
        isUserAdministrator(user, tracker);

        tracker.setCreatedBy(user);

        Integer templateTrackerId = tracker.getTemplateId();
        // The explicit template id wins; the request attribute is read only when the id is null
        // and the attribute really holds an Integer.
        if (templateTrackerId == null && request != null && request.getAttribute("templateTrackerId") instanceof Integer) {
        	templateTrackerId = (Integer) request.getAttribute("templateTrackerId");
        }
        TrackerDto templateTracker = trackerDao.findById(templateTrackerId);
        if (templateTracker != null) {
        	tracker.setType(templateTracker.getType());
        	if (StringUtils.isBlank(tracker.getName())) {
	        	tracker.setName(templateTracker.getName());
        	}
        	if (StringUtils.isBlank(tracker.getKeyName())) {
	        	tracker.setKeyName(templateTracker.getKeyName());
        	}
        	if (StringUtils.isBlank(tracker.getDescription())) {
	        	tracker.setDescription(templateTracker.getDescription());
	        	tracker.setDescriptionFormat(templateTracker.getDescriptionFormat());
        	} else if (StringUtils.equals(tracker.getDescription(), "--")) {
    			tracker.setDescription(null);
    			tracker.setDescriptionFormat("");
        	}
        	if (tracker.getVisible() == null) {
        		tracker.setVisible(templateTracker.getVisible());
        	}
        	// Workflow can only be switched off from the template, never forced on; a tracker of a
        	// template without workflow never uses workflow.
        	if (!templateTracker.isUsingWorkflow()) {
        		tracker.setUsingWorkflow(false);
        	}
        	// A tracker that asked for a template id inherits from it. One whose template only
        	// came from the request attribute gets the marker instead, so create() can tell the
        	// two cases apart after the DAO call.
        	if (tracker.getTemplateId() != null) {
        		tracker.setTemplateId(templateTracker.getId());
        	} else {
        		tracker.setTemplateId(TrackerDaoImpl.NO_DEFAULT_LAYOUT);
        	}
            if (tracker.getDefaultLayout() != null) {
                tracker.setDefaultLayout(templateTracker.getDefaultLayout());
            }
        } else {
	        // An id that names no tracker ends creation quietly with nothing stored, rather than
	        // creating a tracker without its template.
	        if (templateTrackerId != null) {
	            log.error("Template tracker (id: " + templateTrackerId + ") not found");
	            return;
	        }
	        tracker.setTemplateId(null);
        }

        if (fireEvents) {
            // This first event is fired before anything is stored, so a veto from a listener
            // throws before any change is made.
            String message = eventMulticaster.fire(Created, new BaseEvent<TrackerDto, Void, Void>(true, tracker, user, request));
            if (message != null) {
                log.warn("Create of tracker [" + tracker + "] denied: " + message);
                throw new ChangeVetoedException(message);
            }
        }

        // Take the requested permissions off the tracker before it is stored
        String permissions = tracker.setString("permissions", null);

        trackerDao.create(tracker);
    	
        // NO_DEFAULT_LAYOUT is a marker set before the store when a template exists but no
        // template id was requested. It is dropped here so the stored tracker ends up with no
        // inherited template and gets its own copy of the template configuration below.
        if (TrackerDaoImpl.NO_DEFAULT_LAYOUT.equals(tracker.getTemplateId())) {
        	tracker.setTemplateId(null); // it is no longer needed
        }

        if (templateTracker != null) {
            // A null template id here means the marker was cleared, so nothing is inherited.
            // Layout, views and escalation are then copied into the new tracker; workflow is
            // copied only if the tracker uses one.
            boolean copyLayout = (tracker.getTemplateId() == null); // copy the template configuration if it is not inherited
            copy(user, templateTracker, tracker,
            	copyLayout, copyLayout && tracker.isUsingWorkflow(), copyLayout,
            	copyLayout || TrackerTypeDto.isRepositoryType(tracker.getType()),
            	copyLayout && !TrackerTypeDto.isRepositoryType(tracker.getType()));
            // redirect reference field filters for the new tracker
            if (request == null || !Boolean.FALSE.equals(request.getAttribute("referenceFieldProjection"))) {
            	redirectReferenceFilters(transaction, user, tracker, templateTracker, copyLayout);
            }
        } else if (!TrackerTypeDto.isRepositoryType(tracker.getType())) {
			// set default permissions
			trackerDao.setDefaultPermissions(tracker, permissions);
			trackerDao.setDefaultTrackerNotifications(tracker, transaction);
        }

        if (scheduledJobManager != null) {
            scheduledJobManager.schedule(transaction, tracker, false);
        }

        EntityCache cache = EntityCache.getInstance(user);
        // A null from put means the creating user cannot see the new tracker. This is only logged;
        // creation still goes ahead.
        if (cache.put(EntityCache.TRACKER_TYPE, tracker) == null) {
    		log.error("Invalid permissions for " + tracker + ": User "
    				+ user + " will not be able to see it !");
        }
        // The entry is removed right after the check so later reads load the tracker fresh.
        cache.remove(tracker); // clear cache to reflect the new tracker
        
        if (fireEvents) {
            eventMulticaster.fire(Created, new BaseEvent<TrackerDto, Void, Void>(false, tracker, user, request));
        }
    }

	/** Updates the tracker through the artifact manager */
    public void update(UserDto user, TrackerDto tracker, HttpServletRequest request) throws IllegalArgumentException,
			AccessRightsException, ArtifactNameConflictException, ChangeVetoedException {
		artifactManager.update(user, tracker, null, request);
	}

    /** {@inheritDoc} */
	@Override
	@Deprecated
	public void update(HttpServletRequest request, TransactionStatus transaction, UserDto user, TrackerDto tracker,
			TrackerDto original, BinaryStreamDto content, boolean fireEvents) throws Exception {
	    Integer trackerId = tracker.getId();
        if (trackerId == null) {
            throw new IllegalArgumentException("Tracker Id is missing");
        }
        // A null from the admin check ends the update silently with nothing changed.
        TrackerDto oldValues = isUserAdministrator(user, tracker);
        if (oldValues == null) {
            return;
        }
        // The marker can come back from a form; it is turned into null before the cycle check so
        // it never counts as a real template id.
        if (TrackerDaoImpl.NO_DEFAULT_LAYOUT.equals(tracker.getTemplateId())) {
        	tracker.setTemplateId(null); // it is no longer needed
        }
        // A tracker may not inherit from one of its own descendants, and the tracker/category kind
        // is fixed once created.
        if (trackerDao.isTemplateOfTracker(trackerId, tracker.getTemplateId())) {
        	throw new IllegalArgumentException("Cycle in tracker template hierarchy");
        } else if (tracker.isCategory() != oldValues.isCategory()) {
        	throw new IllegalArgumentException("The Tracker/Category type cannot be changed");
        }
        TrackerDto template = trackerDao.findById(tracker.getTemplateId());
        if (template != null) {
        	if (tracker.isCategory() != template.isCategory()) {
        		throw new IllegalArgumentException("The type of the template Tracker/Category is incompatible with the Tracker/Category type");
        	}
        } else if (tracker.getTemplateId() != null) {
        	throw new IllegalArgumentException("Invalid template Tracker/Category: " + tracker.getTemplateId());
        }

    	// In a proxy transaction none of the side effects or events run, although the checks above
    	// still apply.
    	if (!Common.isProxyTransaction()) {
			TrackerLayoutDto oldLayout = null;
	        List<AccessPermissionDto> oldTrackerPerms = null;
			List<WorkflowTransitionDto> oldTransitions = null;
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices = null;
			Map<String, List<TrackerItemEscalationRuleDto>> oldRules = null;
            Map<List<Integer>,Set<Map<Integer,String>>> oldCombis = null;
			Collection<TrackerNotificationDto> oldNotifications = null;
			List<TrackerViewDto> oldViews = null;
	
	        if (fireEvents) {
	            String message = eventMulticaster.fire(Updated,
	                    new BaseEvent<TrackerDto, TrackerDto, Void>(true, tracker, oldValues, user, request));
	            if (message != null) {
	                log.warn("Update of tracker [" + tracker + "] denied: " + message);
	                throw new ChangeVetoedException(message);
	            }
	        }
	        
	        // The old configuration is read before the update, because after it the inherited data
	        // is no longer reachable. Rules and choices are always needed. Permissions,
	        // transitions, combinations, notifications and views are needed only when the tracker
	        // leaves its template (template == null), because they are then copied back in below.
	        if (IdentifiableDto.compareInteger(tracker.getTemplateId(), oldValues.getTemplateId()) != 0) {
	        	oldLayout = trackerLayoutDao.getBasicLayout(tracker.getId());
	        	oldChoices = trackerLayoutDao.getTrackerChoiceOptions(oldValues);
	        	oldRules = trackerItemEscalationDao.getEscalationRules(user, tracker);
	            if (template == null) {
	            	oldNotifications = trackerDao.getTrackerNotificationConfig(tracker.getId(), null);
	            	oldTrackerPerms = artifactManager.getAccessPermissions(tracker.getId());
	            	oldTransitions = workflowTransitionDao.findByTrackerIdAndEvent(tracker.getId(), null, true);
	            	oldCombis = trackerFieldDao.getFieldValueCombinations(oldLayout);
	            	oldViews = trackerViewDao.getTrackerViews(null, tracker);
	            } else {
	            	// A tracker that inherits takes the template's type.
	            	tracker.setType(template.getType());
	            }
	        }
	
	        trackerDao.update(tracker);
	
	        if (tracker.getTemplateId() == null) {
	            // On detaching from a template, the snapshot taken before the update is written
	            // back as the tracker's own data. Without it the tracker would lose its layout,
	            // views, workflow, rules and notifications.
	            if (oldValues.getTemplateId() != null) {
	            	// layout has been separated from its original template
	            	artifactManager.getArtifactDao().setAccessPermissions(tracker.getId(), null, oldTrackerPerms);
					trackerLayoutDao.copyLayoutData(user, tracker, oldValues,
							oldLayout, oldChoices, oldCombis);
	            	trackerViewDao.setTrackerViews(user, tracker, oldViews);
	            	workflowTransitionDao.setStateTransitions(user, tracker.getLastModifiedAt(), tracker, oldTransitions);
	            	trackerItemEscalationDao.setEscalationRules(user, tracker, oldRules);
	            	trackerDao.setTrackerNotificationConfig(tracker.getId(), null, oldNotifications);
	            }
	        } else if (!tracker.getTemplateId().equals(oldValues.getTemplateId())) {
                // A tracker that had its own configuration and now inherits one has its own data
                // deleted. Moving from one template to another only clears the layout cache.
                if (oldValues.getTemplateId() == null) {
                    trackerLayoutDao.delete(transaction, user, trackerId);
                    trackerViewDao.deleteTrackerViews(user, tracker);
                    workflowTransitionDao.deleteByTrackerId(user, trackerId);
                    trackerItemEscalationDao.deleteEscalationRules(user, tracker.getId());
                    artifactManager.getArtifactDao().removeAccessPermissions(tracker, null);
                } else {
                    trackerLayoutDao.clearCache();
                }
	
                // redirect reference field filters to the new template
                if (template != null && (request == null || !Boolean.FALSE.equals(request.getAttribute("referenceFieldProjection")))) {
                    redirectReferenceFilters(transaction, user, tracker, template, false);
                }
	
                // The items are adjusted to the new layout and escalation schedule using the old
                // layout, choices and rules. These are all null unless the template id changed,
                // which this branch guarantees.
                trackerItemManager.updateTrackerItemsAfterTrackerLayoutChange(user, null, tracker, oldLayout, oldChoices);
                trackerItemManager.updateTrackerItemEscalationScheduleAfterRuleChange(user, tracker, oldRules);
    		}

    		// Only when workflow is switched on and no transitions exist is a default workflow set
    		// up. A failure is logged and does not stop the update.
    		if (oldValues.isUsingWorkflow() != tracker.isUsingWorkflow() && tracker.isUsingWorkflow()) {
    		    List<WorkflowTransitionDto> transitions = workflowTransitionDao.findByTrackerId(tracker.getId());
                if (transitions == null || transitions.isEmpty()) {
                    try {
                        resetConfiguration(user, tracker, true, false, false, false);
                    } catch (Throwable t) {
                        log.error("Setup default workflow for tracker " + tracker + " failed", t);
                    }
                }
    		}

			// original is assumed non-null; a project change moves the tracker after its
			// configuration has been stored.
			if (!IdentifiableDto.equals(tracker.getProject(), original.getProject())) {
				move(transaction, tracker, original.getProject());
			}

			if (scheduledJobManager != null) {
	            scheduledJobManager.schedule(transaction, tracker, true);
	        }

	        if (fireEvents) {
	            eventMulticaster.fire(Updated,
	                    new BaseEvent<TrackerDto, TrackerDto, Void>(false, tracker, oldValues, user, request));
	        }
    	}
	}

	@Override
	public boolean overwriteAllowed(HttpServletRequest request, UserDto user,
			TrackerDto tracker, ArtifactRevision<TrackerDto> source) {
		// Overwriting needs a live tracker that differs from the source and is of the same
		// tracker/category kind. Any failure in the destination check or the mapping gives false
		// rather than an exception.
		if (tracker != null && !tracker.isDeleted() && source != null
			&& source.getDto() != null && !IdentifiableDto.equals(tracker, source)
			&& tracker.isCategory() == source.getDto().isCategory()) {
			try {
				TrackerItemDto destination = new TrackerItemDto();
				destination.setTracker(tracker);
				trackerItemManager.checkDestination(request, user, destination, true);
				TrackerItemFieldMapping fieldAssignment = TrackerItemFieldHandler.getInstance(user).getDefaultFieldMapping(source.getId(), tracker.getId());
				return fieldAssignment.isLossless();
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
    @Deprecated public Map<? extends ReferableDto, ? extends ReferableDto> overwrite(HttpServletRequest request,
        TransactionStatus transaction, UserDto user, TrackerDto tracker,
        ArtifactRevision<TrackerDto> source, BinaryStreamDto content, boolean fireEvents) throws Exception {
    	Map<ReferableDto, ReferableDto> result = Collections.emptyMap();
		if (tracker != null && !tracker.isDeleted() && source != null
			&& source.getDto() != null && !IdentifiableDto.equals(tracker, source)
			&& tracker.isCategory() == source.getDto().isCategory()) {
	        List<TrackerItemDto> rootItems = Collections.emptyList();
	        List<TrackerItemDto> sourceItems = Collections.emptyList();
	        InputStream istream = null;
	        // Without a baseline, the current items of the source are used, deleted ones excluded.
	        // With a baseline and an outline document, the items come from the references in the
	        // stored document, in document order. Otherwise they come from the baseline's
	        // revisions.
	        if (source.getBaseline() == null) {
                sourceItems = trackerItemManager.findByTracker(user, Collections.singletonList(source.getId()), EnumSet.of(TrackerItemDto.Flag.Deleted));
	        } else {
	        	if (trackerDao.hasOutline(tracker) && (istream = content != null ? content.getInputStream() : null) != null) {
		        	Baseline baseline = source.getBaseline();
		            // The baseline page context is pushed so references resolve at the baseline
		            // revision. The finally block pops it and closes the stream even if parsing
		            // fails.
		            ProviderUtils.pushPageContext(baseline);
		            try {
	                    CodeBeamerWikiContext wikiContext = new CodeBeamerWikiContext(request, source.getDto().getProject(),
	                    		source.getDto(),  user);
	                    CodeBeamerWikiMarkupParser parser = new CodeBeamerWikiMarkupParser(wikiContext, new InputStreamReader(istream, "UTF-8"));
	                    parser.parse();
	                    Collection<? extends ReferenceElement<?>> references = parser.getReferences();
	                    if (references != null && references.size() > 0) {
		                    sourceItems = new ArrayList<TrackerItemDto>(references.size());
	                    	for (ReferenceElement<?> reference : references) {
	                    		if (reference.getReference() != null && reference.getReference().getDto() instanceof TrackerItemDto) {
		                    		TrackerItemDto item = (TrackerItemDto) reference.getReference().getDto();
		                    		sourceItems.add(item);
	                    		}
	                    	}
	                    }
		            } catch (IOException ex) {
		                log.warn("Parsing " + source + " document view failed", ex);
		            } finally {
		                ProviderUtils.popPageContext(baseline);
		                IOUtils.closeQuietly(istream);
		            }
	        	} else {
	            	List<TrackerItemRevisionDto> itemRevisions = Collections.emptyList();
	            	Map<Integer, Integer> trackerItems = source.getBaseline().getTrackerItems(tracker.getId());
	                if (trackerItems != null && trackerItems.size() > 0) {
	                	itemRevisions = new ArrayList<TrackerItemRevisionDto>(trackerItems.size());
	                	for (Map.Entry<Integer, Integer> item : trackerItems.entrySet()) {
	                		itemRevisions.add(new TrackerItemRevisionDto(item.getKey(), item.getValue(), source.getBaseline()));
	                	}
	                    itemRevisions = trackerItemManager.getTrackerItemDao().findRevisions(user, itemRevisions);
	                	if (itemRevisions != null && itemRevisions.size() > 0) {
		                    sourceItems = new ArrayList<TrackerItemDto>(itemRevisions.size());
		                    for (TrackerItemRevisionDto itemRevision : itemRevisions) {
		                        if (itemRevision != null && itemRevision.getDto() != null) {
		                            sourceItems.add(itemRevision.getDto());
		                        }
		                    }
	                	}
	                }
	        	}
	        }
	        if (sourceItems != null && sourceItems.size() > 0) {
	        	rootItems = new ArrayList<TrackerItemDto>(sourceItems.size());
	        	for (TrackerItemDto item : sourceItems) {
	        		// Only root items are passed as roots; the full lookup map lets transferItems
	        		// find their children.
	        		if (item.getParent() == null) {
	        			rootItems.add(item);
	        		}
	        	}
	        	// Only live items are sorted; baseline items keep the order they were gathered in.
	        	// Items with ordinal 0 or less sort by id instead, so ordinal 3 sorts before id
	        	// 10. The subtraction assumes these values are too small to overflow.
	        	if (rootItems.size() > 1 && source.getBaseline() == null) { // sort by ordinal position or id
	        		Collections.sort(rootItems, new Comparator<TrackerItemDto>() {
						@Override
						public int compare(TrackerItemDto item1, TrackerItemDto item2) {
							int pos1 = item1.getOrdinal() > 0 ? item1.getOrdinal() : item1.getId().intValue();
							int pos2 = item2.getOrdinal() > 0 ? item2.getOrdinal() : item2.getId().intValue();
							return pos1 - pos2;
						}});
	        	}
	        }
			// Default field mapping from the source to the target tracker
	        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			TrackerItemFieldMapping fieldAssignment = resolver.getDefaultFieldMapping(source.getId(), tracker.getId());
			// Presized for about four attachments per item; 10 items give an initial capacity of
			// 40.
			Map<ArtifactDto, ArtifactDto> copiedAttachments = new HashMap<ArtifactDto, ArtifactDto>(sourceItems.size() * 4);
			TrackerItemCopyOpts copyOpts = new TrackerItemCopyOpts().setAddCopiedChildrenToResult(false);
	        Map<TrackerItemDto, TrackerItemDto> copiedItems = trackerItemManager.transferItems(request, user, transaction,
	        		tracker, null, Position.Child, false, rootItems, PersistenceUtils.createLookupMap(sourceItems), null,
	    			source.getBaseline(), copiedAttachments, null, fieldAssignment.getMapping(), null, resolver, copyOpts);
	        // The result maps source to copy for items and attachments alike, and labels are
	        // copied only when something was transferred.
	        if (copiedItems != null && copiedItems.size() > 0) {
	    		result = new HashMap<ReferableDto, ReferableDto>(copiedItems.size() + copiedAttachments.size());
	    		result.putAll(copiedItems);
	    		result.putAll(copiedAttachments);
	        	entityLabelDao.copyEntityLabels(user, copiedItems);
	        }
		}
		return result;
    }

	/** {@inheritDoc} */
	@Override
	@Deprecated
	public Map<? extends ReferableDto, ? extends ReferableDto> copy(
			HttpServletRequest request,
			TransactionStatus transaction,
			UserDto user,
			TrackerDto tracker,
			ArtifactRevision<TrackerDto> source,
			BinaryStreamDto content,
			boolean fireEvents) throws Exception {
		// The copy inherits from the source as its template, so create() copies nothing of the
		// layout, and overwrite() then transfers the items.
		tracker.setType(source.getDto().getType());
		tracker.setUsingWorkflow(source.getDto().isUsingWorkflow());
		tracker.setTemplateId(source.getId());
		tracker.setTemplate(false);
		tracker.setVisible(Boolean.TRUE);
		tracker.setGenericReferenceId(null);
		// create is given no content; the content is used only by overwrite, to read the baseline
		// document.
		create(request, transaction, user, tracker, /* content */ null, fireEvents);
		return overwrite(request, transaction, user, tracker, source, content, fireEvents);
	}
}
