/*
 * Base for action menu builders that return an ordered map of menu keys to ActionItem objects for
 * a subject. build() is the entry point. It refuses robot requests, and when a user is required it
 * also refuses missing or anonymous users. Otherwise it returns a per-request cached menu, or
 * calls the subclass's doBuild and stores the result through ActionMenuBuilderCache, which hands
 * back a copy of the map. The helpers let subclasses fill the map with null-skipping adds,
 * favourite and label actions, and separators whose keys all start with "---" so they can be found
 * and trimmed later by key.
 */
package com.oblavel.codebeamer.ui.view.actionmenubuilder;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.license.LicenseCode;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.LabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import com.oblavel.codebeamer.security.ProjectRequestWrapper;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionMenuBuilder;
import com.oblavel.codebeamer.utils.SafeStopWatch;
import com.oblavel.codebeamer.utils.URLCoder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.CollectionUtils;

/**
 * Abstract {@link ActionMenuBuilder} implementation to be used as base class for all other
 * implementations.
 *
 * It has a base implementation supporting caching at request level (that is the data is cached for
 * the duration of the current request only)!
 *
 * If caching is enabled, all sub-classes must make sure to clone returned actions, as the same object
 * is returned during the request processing (this ensures that an action is not modified accidentally
 * during request processing).
 *
 */
public abstract class AbstractActionMenuBuilder<Subject> implements ActionMenuBuilder<Subject> {
    private static final Logger logger = Logger.getLogger(AbstractActionMenuBuilder.class);

    /**
     * Separators are recognised only by this key prefix, so an ordinary action key that starts
     * with "---" would be treated as a separator.
     */
    private static final String SEPARATOR_KEY_PREFIX = "---";

    @Autowired
    protected LicenseCode license;

    /**
     * Whether the result of this builder should be cached for the duration of the request.
     */
    protected boolean cacheEnabled = true;

    public boolean isCacheEnabled() {
	return cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
	this.cacheEnabled = cacheEnabled;
    }

    /**
     * If the builder requires a user (so it does not generate menu for anonymous or robot users) set this
     * to true.
     */
    protected boolean requiresUser = true;

    /**
     * The cache instance to be used by this builder.
     */
    private ActionMenuBuilderCache<Subject> cache = new ActionMenuBuilderCache<Subject>(this);

    /**
     * The key for the favourite action.
     */
    public static final String KEY_FAVOURITE = "Favourite";

    @Override
    public Map<String, ActionItem> build(HttpServletRequest request, UserDto user, Subject subject) throws Exception {
	// An empty immutable map is returned instead of null, so callers can iterate without checks;
	// robot requests get no menu even when requiresUser is false.
	if (isRobotRequest(request) || (requiresUser && (user == null || Config.isAnonymousUser(user)))) {
	    return Collections.<String, ActionItem>emptyMap();
	}
	SafeStopWatch stopWatch = null;
	if (logger.isTraceEnabled()) {
	    stopWatch = new SafeStopWatch();
	    logger.trace("----> building actions for " + getClass().getName());
	    stopWatch.start(getClass().getName() + ".build()");
	}

	Map<String, ActionItem> result = null;
	// The cache is keyed by subject object within the request. A second build for the same subject
	// in one request skips doBuild and gets a new copy of the stored map, but the ActionItem
	// objects inside are the same instances.
	if (cacheEnabled) {
	    result = cache.getCachedValue(request, subject);
	}
	if (result == null) {
	    result = doBuild(request, user, subject);
	    if (cacheEnabled) {
		// The map itself is stored and a copy is returned, so a caller that adds or removes
		// entries does not change what later calls in the request receive.
		result = cache.storeCachedValue(request, subject, result);
	    }
	}
	if (logger.isTraceEnabled()) {
	    stopWatch.stop();
	    logger.trace(stopWatch.prettyPrint());
	    logger.trace("----> built actions for " + getClass().getName() + ", actions:" + result);
	}
	return result;
    }

    protected abstract Map<String, ActionItem> doBuild(HttpServletRequest request, UserDto user, Subject subject)
	    throws Exception;

    protected boolean isRobotRequest(HttpServletRequest request) {
	if (request instanceof ProjectRequestWrapper) {
	    return ((ProjectRequestWrapper) request).isRobotRequest();
	}
	return !(request instanceof MockHttpServletRequest);
    }

    protected boolean isProjectAdmin(HttpServletRequest request) {
	UserDto user = ControllerUtils.getCurrentUser(request);
	ProjectDto project = ControllerUtils.getCurrentProject(request);
	return (user != null && project != null) ? EntityCache.getInstance(user).isProjectAdmin(project.getId()) : false;
    }

    protected UserDto getUser(HttpServletRequest request) {
	return (UserDto) request.getUserPrincipal();
    }

    /**
     * Null actions are skipped, so helpers such as createFavouriteAction can return null to mean
     * no action and be passed straight in. Putting an existing key replaces the action but keeps
     * its position in a LinkedHashMap.
     */
    public static void addAction(Map<String, ActionItem> actions, String key, ActionItem action) {
	if (action != null) {
	    actions.put(key, action);
	}
    }

    public void addAllActionsInOrder(Map<String, ActionItem> result, Map<String, ActionItem> actions) {
	for (Map.Entry<String, ActionItem> entry : actions.entrySet()) {
	    result.put(entry.getKey(), entry.getValue());
	}
    }

    /**
     * Entries are added in the order of keys, not of actions; keys absent from actions give null
     * and are skipped.
     */
    public void addFewActions(Map<String, ActionItem> result, Map<String, ActionItem> actions, String[] keys) {
	for (String key : keys) {
	    addAction(result, key, actions.get(key));
	}
    }

    protected static ActionItem createAddLabelAction(int groupType, Integer entityId, String forwardURL,
	    String contextPath) {
	// Parameters are joined with an escaped "&amp;" because the URL is embedded in markup; only
	// forwardURL is URL-encoded.
	String url = contextPath + "/proj/label/openEntityLabelPopup.do?entityTypeId=" + groupType
		+ "&amp;entityId=" + entityId + "&amp;forwardUrl=" + URLCoder.encode(forwardURL);

	// The href is "#" and the popup opens from onClick, which returns false so the browser does
	// not follow the link.
	ActionItem action = new ActionItem("tag.add.label", "#");
	action.setOnClick("showPopupInline('" + url + "',{ geometry: 'half_half'},null);return false;");
	action.setToolTip("tag.add.tooltip");
	return action;
    }

    /**
     * The label lookup is cached as a request attribute per tag name, so checking many entities
     * against one tag in a request queries the label manager once. When the label is not found, an
     * empty list is stored but the local variable stays null, so both this call and later ones
     * report false.
     */
    public static boolean isTagged(HttpServletRequest request, UserDto user, ReferenceDto targetRef, String tagName) {
	boolean tagged = false;
	String cacheAttr = "ajaxTagging.tag.cache." + tagName;
	@SuppressWarnings("unchecked")
	List<EntityLabelDto> entitiesWithLabel = (List<EntityLabelDto>) request.getAttribute(cacheAttr);
	if (entitiesWithLabel == null) {
	    EntityLabelManager entityLabelManager = EntityLabelManager.getInstance();
	    LabelDto tagSample = LabelDto.parseLabelDisplayName(tagName);
	    LabelDto label = entityLabelManager.findLabelByCaseInsensitiveNameAndAccess(user, tagSample.getName(),
		    tagSample.isPrivateLabel());
	    if (label != null) {
		entitiesWithLabel = entityLabelManager.findEntititesByLabel(label.getId());
		request.setAttribute(cacheAttr, entitiesWithLabel);
	    } else {
		request.setAttribute(cacheAttr, Collections.emptyList());
	    }
	}
	if (entitiesWithLabel != null) {
	    tagged = entitiesWithLabel.contains(targetRef);
	}
	return tagged;
    }

    protected static ActionItem createFavouriteAction(IdentifiableDto entity, HttpServletRequest request) {
	if (entity == null) {
	    return null;
	}

	// An entity with no group type or no id gets no favourite action.
	Integer groupType = GroupTypeClassUtils.objectToGroupType(entity);
	Integer entityId = entity.getId();

	if ((groupType == null) || (entityId == null)) {
	    return null;
	}

	String contextPath = request.getContextPath();
	UserDto user = ControllerUtils.getCurrentUser(request);
	ReferenceDto targetRef = new ReferenceDto(groupType, entityId);

	boolean favourite = isTagged(request, user, targetRef, "#Starred");

	String title = favourite ? "tags.starring.on.title" : "tags.starring.off.title";
	ActionItem action = new ActionItem(title, "#");
	action.setOnClick("toggleFavouriteMenu(this, " + groupType + "," + entityId + "); return false;");
	action.setIcon(contextPath + "/images/newskin/action/"
		+ (favourite ? "star-active-12x12.png" : "star-inactive-12x12.png"));
	action.setToolTip(title);
	action.setCssClass(favourite ? "unstarIt" : "starIt");
	return action;
    }

    /**
     * Picks a free key by appending dashes: an empty map gets "---", then "----", "-----" and so
     * on, so several separators can coexist.
     */
    public ActionItem addSeparator(Map<String, ActionItem> actions) {
	ActionItem action = new ActionItem.Separator();
	String key = SEPARATOR_KEY_PREFIX;
	while (actions.containsKey(key)) {
	    key = key + "-";
	}
	actions.put(key, action);
	return action;
    }

    /**
     * No existing-key check here: reusing a postfix replaces the earlier separator, and a null
     * postfix gives plain "---".
     */
    public ActionItem addSeparator(Map<String, ActionItem> actions, String postfix) {
	ActionItem result = new ActionItem.Separator();
	actions.put(SEPARATOR_KEY_PREFIX + (postfix != null ? postfix : ""), result);
	return result;
    }

    protected void addSeparatorIfNeeded(Map<String, ActionItem> actions) {
	addSeparatorIfNeeded(actions, null);
    }

    /**
     * Adds a separator when the map is empty or its last key is not a separator, so this method
     * never places two separators next to each other; an empty map does receive a leading one.
     */
    protected void addSeparatorIfNeeded(Map<String, ActionItem> actions, String cssClass) {
	if (lastItemIsNotASeparator(actions)) {
	    ActionItem separator = addSeparator(actions);
	    if (StringUtils.isNotBlank(cssClass)) {
		separator.setCssClass(cssClass);
	    }
	}
    }

    protected void removeUnnecessaryLastSeparator(Map<String, ActionItem> actions) {
	String key = getLastItem(actions);
	if (key != null && isSeparator(key)) {
	    actions.remove(key);
	}
    }

    private boolean isSeparator(String key) {
	return StringUtils.startsWith(key, SEPARATOR_KEY_PREFIX);
    }

    /**
     * Walks all keys and keeps the last one, which is the last added item only for an
     * insertion-ordered map such as LinkedHashMap; a null or empty map gives null.
     */
    private String getLastItem(Map<String, ActionItem> actions) {
	String last = null;
	if (!CollectionUtils.isEmpty(actions)) {
	    for (String key : actions.keySet()) {
		last = key;
	    }
	}
	return last;
    }

    private boolean lastItemIsNotASeparator(Map<String, ActionItem> actions) {
	String key = getLastItem(actions);
	return key == null || !isSeparator(key);
    }

    /**
     * Blank input yields "" rather than a URL; otherwise the trimmed script is wrapped in an
     * immediately invoked function, e.g. " doIt(); " becomes "javascript:(function(){doIt();}())".
     */
    protected String createJavascriptUrl(String js) {
	js = StringUtils.trimToNull(js);
	if (js == null) {
	    return "";
	} else {
	    return String.format("javascript:(function(){%s}())", js);
	}
    }

    protected String getLongTrackerLabel(HttpServletRequest request, TrackerDto tracker) {
	String scopeName = tracker.getScopeName() != null ? tracker.getScopeName() + " »" : "";
	return tracker.getProject().getName() + " » " + scopeName + tracker.getName();
    }
}
