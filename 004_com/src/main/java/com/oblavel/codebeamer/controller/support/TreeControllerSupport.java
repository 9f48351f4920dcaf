package com.oblavel.codebeamer.controller.support;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Support methods for tree controllers
 */
public abstract class TreeControllerSupport {
    @Autowired
    private TrackerItemDao trackerItemDao;

	@Autowired
	private UserDao userDao;

    public static final int DOCUMENT_VIEW_ISSUE_LIMIT = 300;

    /**
     * Set the ordinal of the moved issue based on the position of the issue.
     */
    public void moveIssueToPosition(UserDto user, TrackerDto tracker, TrackerItemDto trackerItem, String position, Integer referenceItemId) {
        // A null reference id leaves the position to be resolved against no reference item.
        TrackerItemDto referenceItem = (referenceItemId == null ? null : trackerItemDao.findById(referenceItemId));

        // The position text is capitalized to match the Position constant names, e.g. "before"
        // becomes "Before"; text that matches no constant makes valueOf throw.
        Map<Integer, Integer> ordinals = trackerItemDao.getOrdinals( tracker, referenceItem, Position.valueOf(StringUtils.capitalize(position)), Collections.singletonList(trackerItem) );

        Integer ordinal = ordinals.get(trackerItem.getId());
        // The ordinal is left unchanged when the dao returns none for this item.
        if (ordinal != null) {
            trackerItem.setOrdinal(ordinal);
        }
    }

    /**
     * Rebuilds a parent/child tree from paragraphs keyed by release id, where the count of numbers
     * in a key is the item's depth. The map's own iteration order is relied on as document order.
     * Item ids are cleared along the way, so the items given are modified.
     */
    public List<TrackerItemDto> buildTreeFromParagraphs(Map<ReleaseId, TrackerItemDto> paragraphs, TrackerItemDto startFrom, UserDto user) {
        List<TrackerItemDto> topLevel = new ArrayList<TrackerItemDto>();
        Integer id = null;

        if (startFrom != null) {
            id = startFrom.getId();

        }
        Stack<TrackerItemDto> levelStack = new Stack<TrackerItemDto>();

        int numberCount = 0;
        TrackerItemDto previousNode = null;
        // With no start item the whole map is used; otherwise items before the start item are
        // skipped.
        boolean found = id == null;
        int levelOfTarget = -1;

        for ( ReleaseId releaseId : paragraphs.keySet() ) {

            TrackerItemDto item = paragraphs.get(releaseId);
            int numbers = releaseId.getNumbers().size();

            // Once the start item is found, reaching an item at the same or a shallower depth ends
            // its subtree.
            if (numbers <= levelOfTarget) {
                break;
            }

            if ( id != null && item.getId() != null && item.getId().equals(id)) {
                found = true;
                levelOfTarget = numbers;
            }

            if (!found) {
                continue;
            }

            // Ids are cleared only after the comparison above, so the start item is matched before
            // its id is lost.
            item.setId(null);

            if (numbers == 1) {
                // L1, it is an root element
                topLevel.add(item);

                List<TrackerItemDto> children = new ArrayList<TrackerItemDto>();
                item.setChildren(children);

            } else if (numbers > numberCount) {
                // One level deeper: the previous item becomes the parent and is pushed so that
                // later siblings can find it.
                if (numbers - numberCount == 1) {
                    // L2, put the previous element on the stack
                    levelStack.push(previousNode);

                    if (previousNode != null) {
                        item.setParent(previousNode);
                        if (previousNode.getChildren() == null) {
                            List<TrackerItemDto> children = new ArrayList<TrackerItemDto>();
                            previousNode.setChildren(children);
                        }

                        previousNode.getChildren().add(item);
                    } else {
                        topLevel.add(item);
                    }
                } else {
                    // more than one level deeper: add as a root element
                    topLevel.add(item);
                }

            } else if (numbers < numberCount) {
                // it is less than the previous, go back some levels
                int pops = numberCount - numbers;
                for (int i = 0; i < pops && !levelStack.isEmpty(); ++i) {
                    TrackerItemDto popped = levelStack.pop();
                    if ( popped != null ) {
                        if ( id != null && id.equals( popped.getId() ) ) {
                            break;
                        }
                    } else {
                        // defensive code
                        break;
                    }
                }

                // With an empty stack no parent is left, so the item is added as a root element.
                if (levelStack.isEmpty()) {
                    topLevel.add(item);
                } else {
                    levelStack.peek().getChildren().add(item);
                    item.setParent(levelStack.peek());
                }

                if (numbers == levelOfTarget) {
                    return topLevel;
                }
            } else {
                // At the same depth the item shares the parent on top of the stack; with an empty
                // stack it is not attached anywhere.
                if (!levelStack.isEmpty()) {
                    levelStack.peek().getChildren().add(item);
                    item.setParent(levelStack.peek());
                }
            }

            numberCount = numbers;
            previousNode = item;
        }

        return topLevel;
    }

    /**
     * @return user preference for displaying paragraph ids.
     * The default value is False
     */
    public  Boolean getShowParagraphId(UserDto user) {
        Map<Integer, String> userPreferences =
                userDao.getUserPreferences(user.getId(),
                        Collections.singletonList(ControllerUtils.UserSetting.SHOW_PARAGRAPH_PREFERENCE.getId()));

        // With no stored preference the default is false.
        if (userPreferences == null || userPreferences.isEmpty()) {
            return Boolean.FALSE;
        }

        return Boolean.valueOf(userPreferences.get(ControllerUtils.UserSetting.SHOW_PARAGRAPH_PREFERENCE.getId()));
    }

    /**
     * @return user preference for displaying issue ids.
     * The default value is False
     */
    public  Boolean getShowIssueIds(UserDto user) {
        Map<Integer, String> userPreferences =
                userDao.getUserPreferences(user.getId(),
                        Collections.singletonList(ControllerUtils.UserSetting.SHOW_IDS_PREFERENCE.getId()));

        if (userPreferences == null || userPreferences.isEmpty()) {
            return Boolean.FALSE;
        }

        return Boolean.valueOf(userPreferences.get(ControllerUtils.UserSetting.SHOW_IDS_PREFERENCE.getId()));
    }

	/**
	 * @return user preference for marking suspected links.
	 * The default value is True
	 */
	public  Boolean getMarkSuspectedLinks(UserDto user) {
		Map<Integer, String> userPreferences =
			userDao.getUserPreferences(user.getId(),
				Collections.singletonList(ControllerUtils.UserSetting.MARK_SUSPECTED_LINKS.getId()));

		// With no stored preference the default is true, unlike the other flags.
		if (userPreferences == null || userPreferences.isEmpty()) {
			return Boolean.TRUE;
		}

		return Boolean.valueOf(userPreferences.get(ControllerUtils.UserSetting.MARK_SUSPECTED_LINKS.getId()));
	}

    /**
     * @return The maximum number of issues that the WikiPage tries to load to memory.
     */
    public Integer getMaximumDisplayedIssues(UserDto user) {
    	return getMaximumDisplayedIssues(user, userDao);
    }
    
    /**
     * @param user the user whose preference is read
     * @param userDao the dao to read the preference with
     *
     * @return The maximum number of issues that the WikiPage tries to load to memory.
     */
    public static Integer getMaximumDisplayedIssues(UserDto user, UserDao userDao) {
        Map<Integer, String> userPreferences =
                userDao.getUserPreferences(user.getId(), Collections.singletonList(ControllerUtils.UserSetting.MAXIMUM_ISSUE_COUNT.getId()));

        // With no stored preference the limit is DOCUMENT_VIEW_ISSUE_LIMIT; a stored value that is
        // not a number makes valueOf throw.
        if (userPreferences == null || userPreferences.isEmpty()) {
            return DOCUMENT_VIEW_ISSUE_LIMIT;
        }

        return Integer.valueOf(userPreferences.get(ControllerUtils.UserSetting.MAXIMUM_ISSUE_COUNT.getId()));
    }
}
