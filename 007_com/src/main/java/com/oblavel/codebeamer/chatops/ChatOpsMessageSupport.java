package com.oblavel.codebeamer.chatops;

import com.oblavel.codebeamer.chatops.slack.utils.ChatOpsIntegrationUtils;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.chat.ChatOpsSupport;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.ScmRepositoryManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.Membership;
import com.oblavel.codebeamer.persistence.dao.ProjectDao;
import com.oblavel.codebeamer.persistence.dao.RoleDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ChannelType;
import com.oblavel.codebeamer.persistence.dto.ChatOpsChannelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * A support class for acting on Slack messages
 * Implements commands and other business logic separately from the rendering of ChatOps responses.
 */
public class ChatOpsMessageSupport {

    private static final Logger logger = Logger.getLogger(ChatOpsMessageSupport.class);

    @Autowired
    private TrackerManager trackerManager;

    @Autowired
    private ProjectManager projectManager;

    @Autowired
    private ProjectDao projectDao;

    @Autowired
    private WorkflowTransitionDao workflowTransitionDao;

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private TrackerItemDao trackerItemDao;

    @Autowired
    private RoleDao roleDao;

    @Autowired
    private UserManager userManager;

    @Autowired
    private TrackerItemManager trackerItemManager;

    @Autowired
    private ChatOpsSupport chatOpsSupport;

    @Autowired
    private ScmRepositoryManager scmRepositoryManager;

    /**
     * Assign user to a work item
     * @param request
     * @param workItemId
     * @param targets
     * @param force
     * @return
     */
    public String assignWorkItem(final HttpServletRequest request, final Integer workItemId, final List<String> targets, boolean force) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        TrackerItemDto workItem = trackerItemDao.findById(user, workItemId);
        if (workItem == null) {
            return messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[]{workItemId}, user.getLocale());
        }

        EntityCache cache = EntityCache.getInstance(user);
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
        ReadOnlyLayoutDto layout = resolver.getItemLayout(workItem);
        // 5: the "assigned to" field
        TrackerLayoutLabelDto assignToField = layout.getField(TrackerLayoutLabelDto.ASSIGNED_TO_LABEL_ID);

        Boolean isMultiple = assignToField.getMultipleSelection();
        // Any non-positive size passes this check, so an empty target list with force set clears
        // the field.
        if (!isMultiple && targets.size()>1) {
            return messageSource.getMessage("slack.assign.notmultiple", null, user.getLocale());
        }
        // This overrides the caller's force flag, because a single-select field cannot keep the
        // old value alongside the new one.
        if (!isMultiple) {
            force = true;
        }

        String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);

        // The check is made against field 5, the assigned-to field, with access level 2. It runs
        // after the summary is read, so a denial message can still name the item.
        if (!ChatOpsIntegrationUtils.hasUserPermissionForTrackerItemField(user, workItem, 5, 2)) {
            return messageSource.getMessage("slack.assign.nopermission", new Object[] {workItemName}, user.getLocale());
        }

        // The cached item is left untouched, and only the clone carries the new assignees into
        // update.
        TrackerItemDto workItemWithNewAssign = workItem.clone();

        /* get new assignees and add old when needed */
        List<NamedDto> assignedTo = new ArrayList<NamedDto>();
        // When force is false on a multi-select field, the current assignees are kept and each
        // target toggles in or out of that list. When force is true, the targets replace the list
        // entirely. A single-select field always forces replacement, so the new value never stacks
        // on the old one.
        if (!force && workItemWithNewAssign.getAssignedTo()!=null) {
            assignedTo.addAll(workItemWithNewAssign.getAssignedTo());
        }

        for (String target: targets) {
            // Each target must have the form "kind:id", for example "user:12" gives kind "user"
            // and id 12. A target without a colon throws ArrayIndexOutOfBoundsException, and a
            // non-numeric id throws NumberFormatException, before anything is updated.
            String[] targetParts = target.split(":");
            Integer id = Integer.parseInt(targetParts[1]);
            NamedDto targetDto = null;
            // An unknown kind leaves targetDto null. The toggle below then adds null to the
            // assignee list.
            if ("role".equals(targetParts[0])) {
                targetDto = roleDao.findById(id);
                if (targetDto == null) {
                    return messageSource.getMessage("slack.assign.roleNotFound", new Object[] {id}, user.getLocale());
                }
                // The member-type flags are 8 for roles, 4 for groups and 2 for users, and they
                // are checked against what the field allows.
                if (!assignToField.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_ROLE)) {
                    // This message uses the request locale and falls back to the literal default
                    // text, unlike the slack.* messages, which use the user's locale.
                    return messageSource.getMessage("issue.invalid.member.role", new Object[] { targetDto.getName() }, "Role {0} is not allowed as field value", request.getLocale());
                }
            } else if ("group".equals(targetParts[0])) {
                UserGroup group = userManager.getUserGroup(id);
                if (group != null) {
                    targetDto = group.getAttributes();
                }
                if (targetDto == null) {
                    return messageSource.getMessage("slack.assign.userGroupNotFound", new Object[] {id}, user.getLocale());
                }
                if (!assignToField.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_GROUP)) {
                    return messageSource.getMessage("issue.invalid.member.group", new Object[] { targetDto.getName() }, "Group {0} is not allowed as field value", request.getLocale());
                }
            } else if ("user".equals(targetParts[0])) {
                targetDto = userManager.findById(user, id);
                if (targetDto == null) {
                    return messageSource.getMessage("slack.assign.userNotFound", new Object[] {id}, user.getLocale());
                }
                if (!assignToField.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_USER)) {
                    return messageSource.getMessage("issue.invalid.member.user", new Object[] { targetDto.getName() }, "User {0} is not allowed as field value", request.getLocale());
                }
            }
            // A target that is already assigned is removed and a new one is added. Naming an
            // existing assignee therefore unassigns it, unless force started the list empty. A
            // target given twice in one call cancels itself out.
            if (assignedTo.contains(targetDto)) {
                assignedTo.remove(targetDto);
            } else {
                assignedTo.add(targetDto);
            }
        }
        workItemWithNewAssign.setAssignedTo(assignedTo);

        try {
            // All lookups and checks finish before this point, so any earlier failure returns
            // without changing the item.
            trackerItemManager.update(user, workItemWithNewAssign, new ActionData<TrackerItemDto>(request));
        } catch (AccessRightsException are) {
            return messageSource.getMessage("slack.workitem.notEditable", new Object[] {workItemName, user.getName()}, user.getLocale());
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return messageSource.getMessage("slack.errorOccurred", null, user.getLocale());
        }

        return messageSource.getMessage("slack.assign.done", null, user.getLocale());

    }

    /**
     * Assign user to a work item based on their ChatOps user id
     * @param request
     * @param workItemId
     * @param chatOpsUserIds        ChatOps user ids of the targets (can be more if targets support it).
     *                              Every assigned user must be mapped to this id and be a member of the work item's project.
     * @param force
     * @return Message with information about possible missing targets / permissions / success.
     */
    public String assignWorkItemToChatOpsUser(final HttpServletRequest request, final Integer workItemId, final List<String> chatOpsUserIds, boolean force) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        TrackerItemDto workItem = trackerItemDao.findById(user, workItemId);
        if (workItem == null) {
            return messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[]{workItemId}, user.getLocale());
        }

        ProjectDto workItemsProject = workItem.getProject();

        EntityCache cache = EntityCache.getInstance(user);
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
        ReadOnlyLayoutDto layout = resolver.getItemLayout(workItem);
        // 5: the "assigned to" field
        TrackerLayoutLabelDto assignToField = layout.getField(TrackerLayoutLabelDto.ASSIGNED_TO_LABEL_ID);

        Boolean isMultiple = assignToField.getMultipleSelection();
        // A single-select field accepts at most one id. With one id, force is set below, so that
        // id replaces the current assignee.
        if (!isMultiple && chatOpsUserIds.size()>1) {
            return messageSource.getMessage("slack.assign.notmultiple", null, user.getLocale());
        }
        if (!isMultiple) {
            force = true;
        }

        String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);

        if (!ChatOpsIntegrationUtils.hasUserPermissionForTrackerItemField(user, workItem, 5, 2)) {
            return messageSource.getMessage("slack.assign.nopermission", new Object[] {workItemName}, user.getLocale());
        }

        TrackerItemDto workItemWithNewAssign = workItem.clone();

        /* get new assignees and add old when needed */
        List<NamedDto> assignedTo = new ArrayList<NamedDto>();
        if (!force && workItemWithNewAssign.getAssignedTo()!=null) {
            assignedTo.addAll(workItemWithNewAssign.getAssignedTo());
        }

        // These ids are looked up through the Slack user id mapping, so only users can be targets
        // here. Roles and groups cannot be.
        for (String chatOpsUserId: chatOpsUserIds) {
            NamedDto targetDto =  userManager.findBySlackUserId(chatOpsUserId);
            if (targetDto == null) {
                return messageSource.getMessage("slack.assign.userNotFound.slackUserId", new Object[] {chatOpsUserId}, user.getLocale());
            }
            if (!assignToField.allowsMemberType(TrackerLayoutLabelDto.MEMBER_TYPE_USER)) {
                return messageSource.getMessage("issue.invalid.member.user", new Object[] { targetDto.getName() }, "User {0} is not allowed as field value", request.getLocale());
            }

            // The target must be a member of the work item's project. The first id that fails this
            // check aborts the whole call, and nothing is assigned.
            Membership membership = projectDao.getUserProjectMembership(targetDto.getId(), workItemsProject.getId(), true);
            if (membership == null ) {
                return messageSource.getMessage("slack.assign.notProjectMember", null, user.getLocale());
            }

            // This uses the same toggle rule as assignWorkItem: an already assigned user is
            // removed and a new one is added.
            if (assignedTo.contains(targetDto)) {
                assignedTo.remove(targetDto);
            } else {
                assignedTo.add(targetDto);
            }
        }
        workItemWithNewAssign.setAssignedTo(assignedTo);

        try {
            trackerItemManager.update(user, workItemWithNewAssign, new ActionData<TrackerItemDto>(request));
        } catch (AccessRightsException are) {
            return messageSource.getMessage("slack.workitem.notEditable", new Object[] {workItemName, user.getName()}, user.getLocale());
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return messageSource.getMessage("slack.errorOccurred", null, user.getLocale());
        }

        return messageSource.getMessage("slack.assign.done", null, user.getLocale());

    }

    /**
     * Find all transitions that can be started from a status of the tracker for the user.
     * Only the transitions that have an access rights filter where the user can start the transition are returned.
     * (Transitions with empty access rights are not returned.)
     * @param user current user
     * @param trackerId id of the tracker
     * @param fromStateTransitionId id of the status the transitions start from
     * @return list of transitions user can start
     */
    public List<WorkflowTransitionDto> getWorkflowTransitions(UserDto user, Integer trackerId, Integer fromStateTransitionId) {
        TrackerDto tracker = this.trackerManager.findById(user, trackerId);
        List<WorkflowTransitionDto> availableTransitions = new ArrayList<WorkflowTransitionDto>();
        // The project's member-to-roles map is loaded once, before the loop, and shared by all
        // transitions.
        Map<UserDto, Set<RoleDto>> rolesOfMembers = this.projectManager.findMembersAndRoles(tracker.getProject(), null, null, false);
        List<WorkflowTransitionDto> transitions = this.workflowTransitionDao.findByTrackerIdAndFromStatusId(trackerId, fromStateTransitionId);
        for (WorkflowTransitionDto workflowTransition: transitions) {
            // A transition with no access permissions never enters the inner loop, so it is never
            // returned.
            Collection<? extends AccessPermissionDto> accessPermissions = workflowTransition.getAccessPermissions();
            // iterate over all accessPermissions of the workflowTransition
            for (AccessPermissionDto accessPermission: accessPermissions) {
                // The current user must appear as a key in the map. A user with no project roles
                // gets no transitions at all.
                Set<RoleDto> userRoles = rolesOfMembers.get(user);
                if (userRoles != null) {
                    // iterate over all user roles
                    for (RoleDto role: userRoles) {
                        // if one of the user's roles is in the accessPermissions, it can proceed
                        if (role.getId().equals(accessPermission.getRoleId()) && !availableTransitions.contains(workflowTransition)) {
                            availableTransitions.add(workflowTransition);
                        }
                    }
                }
            }
        }
        return availableTransitions;
    }

    /**
     * Check the user's access level for the item
     *
     * @param user
     * @param item
     * @param permission
     * @return true if the user has this or higher permissions
     */
    public boolean hasTrackerLevelPermission(final UserDto user, final TrackerItemDto item, final TrackerPermission permission) {
        EntityCache cache = EntityCache.getInstance(user);
        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(cache);
        // permission.check decides whether this access value covers the requested level.
        int access = fieldHandler.getUserItemAccess(item);
        return permission.check(access);
    }

    /**
     * Checks if additional parameters (unparsed parameters) match with allowed extra parameters.
     * Allowed parameters should be spaces separated and the method assumes additional parameters to be followed by text.
     *
     * @param expectedParams    Allowed parameters.
     * @param givenParams       Given parameters.
     * @return The concatenated given parameters except allowed - or null in case nothing were left.
     */
    public String getUnexpectedParameters(final List<String> expectedParams, final String givenParams) {
        String retval = givenParams;
        // With no expected parameters, the given text is returned unchanged unless it is blank.
        if (expectedParams!=null && !expectedParams.isEmpty()) {
            if (retval!=null) {
                for (String expectedParam: expectedParams) {
                    // replaceFirst treats each expected parameter as a regular expression. Each
                    // one removes only its first match, and the remainder is trimmed. For example,
                    // with expected ["-f"] and given "-f  text", the result is "text".
                    retval = retval.replaceFirst(expectedParam,"").trim();
                }
            }
        }
        // A null input, whitespace left over, or an input fully consumed by expected parameters
        // all give null.
        return StringUtils.isBlank(retval) ? null : retval;
    }

    /**
     * Return a default httpclient object
     * @return
     */
    public CloseableHttpClient getHttpClient() {
        // Each call builds a new client, and the caller owns it and must close it.
        CloseableHttpClient httpclient = HttpClients.createDefault();
        return httpclient;
    }

    /**
     * Execute a workflow transition on a work item
     * @param request
     * @param workItemId
     * @param transitionId
     * @return
     */
    public String changeWorkItemStatus(final HttpServletRequest request, final Integer workItemId, final Integer transitionId) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        TrackerItemDto workItem = trackerItemDao.findById(user, workItemId);
        if (workItem == null) {
            return messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[]{workItemId}, user.getLocale());
        }

        String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);

        // 7: the status field
        if (!ChatOpsIntegrationUtils.hasUserPermissionForTrackerItemField(user, workItem, 7, 2)) {
            return messageSource.getMessage("slack.changestatus.nopermission", new Object[] {workItemName}, user.getLocale());
        }


        TrackerItemDto workItemWithNewStatus = workItem.clone();
        TrackerDto tracker = workItem.getTracker();

        // Determine transition
        Integer workItemStatusId = null;
        // An item without a status looks transitions up with a null from-status.
        if (workItem.getStatus()!=null) {
            workItemStatusId = workItem.getStatus().getId();
        }

        // Only transitions the current user may start are searched. If transitionId is not among
        // them, transitionToApply stays null and the status change is refused.
        List<WorkflowTransitionDto> stateTransitions = getWorkflowTransitions(request, tracker.getId(), workItemStatusId);
        WorkflowTransitionDto transitionToApply = null;
        for (WorkflowTransitionDto transition: stateTransitions) {
            if (transition.getId().equals(transitionId)) {
                transitionToApply = transition;
                // set the status into the clone to have it in the Slack notification
                workItemWithNewStatus.setStatus(transition.getToStatus());
                break;
            }
        }

        if (transitionToApply == null) {
            return messageSource.getMessage("slack.changestatus.nopermission", new Object[] {workItemName}, user.getLocale());
        }

        // Check if there are mandatory fields missing
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
        // The transition layout decides which fields are required. The update is refused until
        // they are filled.
        ReadOnlyLayoutDto transitionLayout = resolver.getTransitionLayout(tracker.getId(), transitionToApply);
        TrackerLayoutLabelDto missingMandatoryField = getMissingMandatoryField(transitionLayout, workItemWithNewStatus);
        if (missingMandatoryField!=null) {
            // Only the first missing field is named. Filling it may reveal another one on the next
            // attempt.
            return messageSource.getMessage("issue.mandatory.field.missing", new Object[] { missingMandatoryField.getName() }, request.getLocale());
        }

        try {
            ActionData<TrackerItemDto> info = new ActionData<TrackerItemDto>(request);
            trackerItemManager.update(user, workItemWithNewStatus, info);

        } catch (AccessRightsException are) {
            logger.warn(are.getMessage(), are);
            return messageSource.getMessage("slack.workitem.notEditable", new Object[] {workItemName, user.getName()}, user.getLocale());
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return messageSource.getMessage("slack.errorOccurred", null, user.getLocale());
        }
        return messageSource.getMessage("slack.changestatus.done", null, user.getLocale());
    }

    /**
     * Find all transitions that can be started from a status of the tracker for the user.
     * Only the transitions that have an access rights filter where the user can start the transition are returned.
     * (Transitions with empty access rights are not returned.)
     * @param request 
     * @param trackerId id of the tracker
     * @param fromStateTransitionId id of the status the transitions start from
     * @return list of transitions user can start
     */
     public List<WorkflowTransitionDto> getWorkflowTransitions(final HttpServletRequest request, Integer trackerId, Integer fromStateTransitionId) {
         UserDto user = ControllerUtils.getCurrentUser(request);

         TrackerDto tracker = this.trackerManager.findById(user, trackerId);
         List<WorkflowTransitionDto> availableTransitions = new ArrayList<WorkflowTransitionDto>();
         Map<UserDto, Set<RoleDto>> rolesOfMembers = this.projectManager.findMembersAndRoles(tracker.getProject(), null, null, false);
         List<WorkflowTransitionDto> transitions = this.workflowTransitionDao.findByTrackerIdAndFromStatusId(trackerId, fromStateTransitionId);
         for (WorkflowTransitionDto workflowTransition: transitions) {
             Collection<? extends AccessPermissionDto> accessPermissions = workflowTransition.getAccessPermissions();
             // iterate over all accessPermissions of the workflowTransition
             for (AccessPermissionDto accessPermission: accessPermissions) {
                 Set<RoleDto> userRoles = rolesOfMembers.get(user);
                 if (userRoles != null) {
                     // iterate over all user roles
                     for (RoleDto role: userRoles) {
                         // if one of the user's roles is in the accessPermissions, it can proceed
                         if (role.getId().equals(accessPermission.getRoleId()) && !availableTransitions.contains(workflowTransition)) {
                             availableTransitions.add(workflowTransition);
                         }
                     }
                 }
             }
         }
         return availableTransitions;
     }


    /**
     * Finds the first mandatory field of the layout that is empty in the item
     */
    public TrackerLayoutLabelDto getMissingMandatoryField(final TrackerLayoutDto layout, final TrackerItemDto item) {
        for (TrackerLayoutLabelDto field : layout.getFields()) {
            // Fields that TrackerItemPropertyComparator.doCompare rejects are skipped and never
            // count as missing.
            if (!TrackerItemPropertyComparator.doCompare(field)) continue;
            if (Boolean.TRUE.equals(field.getRequired())) {
                // A field counts as empty when its value compares equal to null under
                // case-sensitive comparison.
                if (DtoComparator.CaseSensitive.compare(field.getValue(item), null) == 0) {
                    return field;
                }
            }
        }

        // A null result means every required, comparable field has a value.
        return null;
    }

    /**
     * Binds a Slack channel to a work item
     * @param request
     * @param channelId
     * @param channelName
     * @param workItemId
     * @return
     */
    public String bindWorkItemToChannel(final HttpServletRequest request, final String channelId, final String channelName, final boolean isPrivateChannel, final Integer workItemId) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        // Blank ids and blank names are rejected before any lookup. The name is only used when a
        // new channel has to be created.
        if (StringUtils.isBlank(channelId)) {
            return messageSource.getMessage("slack.attachchannel.errors.emptyChannelId", null, user.getLocale());
        }

        if (StringUtils.isBlank(channelName)) {
            return messageSource.getMessage("slack.attachchannel.errors.emptyChannelName", null, user.getLocale());
        }

        TrackerItemDto workItem = trackerItemManager.findById(user, workItemId);
        if (workItem == null) {
            return messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[]{workItemId}, user.getLocale());
        }

        String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);
        ReferenceDto workItemReference = new ReferenceDto<TrackerItemDto>(workItem);

        try {
            ChatOpsChannelDto existingChannel = chatOpsSupport.findChannelByExternalId(user, channelId);
            // A known channel is only bound if it is not already associated with this item.
            // Otherwise, a duplicate binding gives the already-bound message.
            if (existingChannel != null) {
                List<ChatOpsChannelDto> existingAssociatedChannels = chatOpsSupport.findChannelsByAssociatedObject(request, user, workItemReference);
                if (existingAssociatedChannels.contains(existingChannel)) {
                    return messageSource.getMessage("slack.attachchannel.errors.alreadyBinded", new Object[]{existingChannel.getName()}, user.getLocale());
                }
             } else {
                ChatOpsChannelDto channelDto = new ChatOpsChannelDto();
                channelDto.setChannelName(channelName);
                channelDto.setExternalChannelId(channelId);
                channelDto.setChannelType(ChannelType.SLACK);
                channelDto.setPrivate(isPrivateChannel);
                // The new channel is created in the work item's project and typed as Slack. Its id
                // is read from channelDto, which createChannel is expected to fill in.
                chatOpsSupport.createChannel(request, user, channelDto, workItem.getProject(), null);

                existingChannel = channelDto;
            }

            // One call covers both branches: the work item is added to the existing or newly
            // created channel.
            chatOpsSupport.addObjectToChannel(request, user, existingChannel.getId(), Collections.singletonList(workItemReference));
        } catch (AccessRightsException ex) {
            logger.warn(ex.getMessage(), ex);
            // An access failure yields null instead of a message, so callers must handle a null
            // reply.
            return null;
        }

        return messageSource.getMessage("slack.attachchannel.slackmessage.done", new Object[]{workItemName, channelId}, user.getLocale());
    }

    /**
     * Unbind a Slack channel from a work item
     * @param request
     * @param channelId
     * @param workItemId
     * @return
     */
    public String removeChannelWorkItemAssociation(final HttpServletRequest request, final String channelId, final Integer workItemId) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        if (StringUtils.isBlank(channelId)) {
            return messageSource.getMessage("slack.detachchannel.errors.emptyChannelId", null, user.getLocale());
        }

        // The channel is resolved before the work item, so an unknown channel id is reported
        // first.
        ChatOpsChannelDto existingChannel = chatOpsSupport.findChannelByExternalId(user, channelId);
        if (existingChannel == null) {
            return messageSource.getMessage("slack.detachchannel.errors.attachedChannelNotFound", new Object[]{channelId}, user.getLocale());
        }

        TrackerItemDto workItem = trackerItemManager.findById(user, workItemId);
        if (workItem == null) {
            return messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[]{workItemId}, user.getLocale());
        }

        String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);
        ReferenceDto workItemReference = new ReferenceDto<TrackerItemDto>(workItem);

        try {
            List<ChatOpsChannelDto> existingAssociatedChannels = chatOpsSupport.findChannelsByAssociatedObject(request, user, workItemReference);
            // A channel that exists but is not bound to this item gives the already-detached
            // message, and nothing is removed.
            if (!existingAssociatedChannels.contains(existingChannel)) {
                return messageSource.getMessage("slack.detachchannel.errors.alreadyDetached", new Object[]{existingChannel.getName()}, user.getLocale());
            }

            chatOpsSupport.removeObjectFromChannel(request, user, existingChannel.getId(), Collections.singletonList(workItemReference));
        } catch (AccessRightsException ex) {
            logger.warn(ex.getMessage(), ex);
            return null;
        }

        return messageSource.getMessage("slack.detachchannel.slackmessage.done", new Object[]{workItemName, channelId}, user.getLocale());
    }

    /**
     * Unbind all Slack channels from a work item
     * @param request
     * @param workItemId
     * @return
     */
    public String removeAllChannelWorkItemAssociations(HttpServletRequest request, Integer workItemId) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        TrackerItemDto workItem = trackerItemManager.findById(user, workItemId);
        if (workItem == null) {
            return messageSource.getMessage("slack.commands.noWorkItemWithId", new Object[]{workItemId}, user.getLocale());
        }

        String workItemName = ChatOpsIntegrationUtils.getSummaryPermissionsChecked(user, workItem, messageSource);
        ReferenceDto workItemReference = new ReferenceDto<TrackerItemDto>(workItem);

        try {
            List<ChatOpsChannelDto> existingAssociatedChannels = chatOpsSupport.findChannelsByAssociatedObject(request, user, workItemReference);
            // Channels are removed one at a time. An access failure part way through returns null,
            // leaving the earlier removals in place.
            for (ChatOpsChannelDto channel: existingAssociatedChannels) {
                    chatOpsSupport.removeObjectFromChannel(request, user, channel.getId(), Collections.singletonList(workItemReference));
            }
        } catch (AccessRightsException ex) {
            logger.warn(ex.getMessage(), ex);
            return null;
        }

        // This message is returned even when no channels were bound.
        return messageSource.getMessage("slack.detachchannel.detachAll.slackmessage.done", new Object[]{workItemName}, user.getLocale());
    }

    /**
     * Finds all chatOps channels associated with the workItem's tracker. If more than one is found, it will return only the first.
     *
     * @param user to perform the database requests.
     * @param workItem the source of tracker.
     * @return the first chatOps channel's external id or null if none found
     */
    public String findNotificationChannelIdForWorkItem(UserDto user, HttpServletRequest request, TrackerItemDto workItem) {
        if (workItem == null) {
            logger.warn("Cannot find chatOps notification channel without the work item!");
            return null;
        }

        // A missing user is only logged, and the lookups below still run with null.
        if (user == null) {
            logger.warn("No user has been provided for finding notification channel for work item: " + workItem);
        }

        try {

            TrackerDto tracker = workItem.getTracker();
            // if the received object is a pullRequest create a notification to the pullRequest-target's repository
            if (tracker.isPullRequest()) {
                ScmPullRequestDto pullRequest = (ScmPullRequestDto)workItem;
                tracker = this.scmRepositoryManager.findById(user, pullRequest.getTargetRepository().getId());
            }

            ReferenceDto trackerReference = new ReferenceDto<TrackerDto>(tracker);
            List<ChatOpsChannelDto> notificationChannels = this.chatOpsSupport.findChannelsByAssociatedObject(request, user, trackerReference);
            if (logger.isDebugEnabled()) {
                logger.debug("The found notification channels at slack notification creation for " + tracker + " : " + notificationChannels);
            }

            // Both a null and an empty result mean that no notification is sent.
            if (notificationChannels == null || notificationChannels.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("create work item notification won't be created because the work item's tracker does not have a  configured chatops notification channel.");
                }
                return null;
            }

            // Pick up the first in case there are multiple
            ChatOpsChannelDto notificationChannel = notificationChannels.get(0);
            return notificationChannel.getExternalChannelId();
        } catch (AccessRightsException e) {
            logger.warn(e.getMessage(), e);
            return null;
        }
    }
}
