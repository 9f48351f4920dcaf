/*
 * Spring component that turns one tracker item into a JsTreeNode, shaped by the given user's
 * field-level permissions. Through TrackerItemFieldHandler, readability of the name field decides
 * the label and a marker class. Readability of the status field decides the icon color, and
 * editability of the name decides the editable attribute.
 */
package com.oblavel.codebeamer.ajax.tree.trackertree;

import com.oblavel.codebeamer.ajax.tree.JsTreeNode;
import com.oblavel.codebeamer.controller.support.SimpleMessageResolver;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.ui.view.table.TrackerSimpleLayoutDecorator;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TrackerTreeBuilderSupport {

    public static final String SUMMARY_NOT_READABLE = "summary-not-readable";

    @Autowired
    private ColoredEntityIconProvider coloredEntityIconProvider;

    /**
     * The node id is the item id. The label is the prefix plus the summary, so prefix "1.2 " and
     * summary "Login" give "1.2 Login". A blank summary shows the no-summary message, and an
     * unreadable name shows the not-readable message instead.
     */
    public JsTreeNode getTreeNodeForTrackerItem(final TrackerItemDto ti, String prefix, boolean addNodeClass, SimpleMessageResolver messageResolver, String contextPath, final UserDto user) {
        final boolean isNameListable = isNameListable(ti, user);
        final boolean isNameEditable = isNameEditable(ti, user);

        String name;
        if (isNameListable) {
            name = StringUtils.isBlank(ti.getReqIfSummary())
                    ? messageResolver.getMessage("tracker.view.layout.document.no.summary", "[No summary]")
                    : ti.getReqIfSummary();
        } else {
            name = messageResolver.getMessage("tracker.view.layout.document.summary.not.readable", "[Summary not readable]");
        }

        JsTreeNode node = new JsTreeNode(ti.getId().toString(), (StringUtils.isEmpty(prefix) ? "" : prefix) + name);
        node = node.setTypeName("tracker_item").setTrackerId(ti.getTracker().getId()).setPrefix(prefix).setEntityTypeId(EntityCache.TRACKER_ITEM_TYPE)
                .setIcon(contextPath + coloredEntityIconProvider.getIconUrl(ti));

        // When the status is unreadable, the neutral color is used so the icon color does not
        // reveal the status.
        if (isStatusListable(ti, user)) {
            node.setIconBgColor(coloredEntityIconProvider.getIconBgColor(ti));
        } else {
            node.setIconBgColor(ColoredEntityIconProvider.neutralColor);
        }

        // Folders override the "tracker_item" type name set above.
        if (ti.isFolder()) {
            node.setTypeName("folder");
        }

        if (addNodeClass) {
            // The tracker type's enum name is lowercased and suffixed, so a type named BUG gives
            // "bug-node".
            final String className = ti.getTracker().getType().name().toLowerCase() + "-node";
            node.addCssClass(className);
        }

        if (!isNameListable) {
            node.addClass(SUMMARY_NOT_READABLE);
        }

        // The editable attribute is set only when the name can be both read and edited.
        if (isNameListable && isNameEditable) {
            node.getAttr().put("editable", Boolean.TRUE.toString());
        }

        return node;
    }

    protected boolean hasAccessField(TrackerItemDto ti, Integer fieldId, final UserDto user) {
        TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
        return fieldHandler.isFieldReadable(ti, fieldId);
    }

    /**
     * The name is editable exactly when the name field is still in the layout after filtering.
     */
    protected boolean isNameEditable(final TrackerItemDto item, final UserDto user) {
        final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

        TrackerLayoutDto itemLayout = fieldHandler.getItemLayout(item);
        // keep only the fields the user may edit
        itemLayout = fieldHandler.filterFields(itemLayout, item, 2);

        return itemLayout.getField(TrackerItemFieldHandler.NAME_LABEL_ID) != null;
    }

    protected boolean isNameListable(final TrackerItemDto ti, final UserDto user) {
        return hasAccessField(ti, TrackerSimpleLayoutDecorator.NAME_LABEL_ID, user);
    }


    protected boolean isStatusListable(final TrackerItemDto ti, final UserDto user) {
        return hasAccessField(ti, TrackerSimpleLayoutDecorator.STATUS_LABEL_ID, user);
    }

}
