/*
 * Maps special user-selector ids to the message keys shown for them. The constructor registers the
 * unset user, the current user and the unset role. Ids that contain a slash are also treated as
 * special and are rendered as field references. When such an id does not resolve to a field of a
 * tracker layout, rendering falls back to the parent resolver.
 */
package com.oblavel.codebeamer.servlet.bugs.selectusers;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.LabelMapSpecialValueResolver;

import org.apache.commons.lang.StringUtils;

/**
 * Special user labels.
 */
public class UserSelectorSpecialValues extends LabelMapSpecialValueResolver {

    public UserSelectorSpecialValues() {
        super();

        put("NULL", UserSelectorController.UNSET_USER.getName());
        put(UserSelectorController.CURRENT_USER, UserSelectorController.CURRENT_USER.getName());
        
        // The unset role is shown through a built message key of the form "role.<name>.label".
        put(UserSelectorController.UNSET_ROLE, "role." + UserSelectorController.UNSET_ROLE.getName() + ".label");
    }
    
    /**
     * @see com.oblavel.codebeamer.servlet.bugs.dynchoices.LabelMapSpecialValueResolver#isSpecialReferenceId(java.lang.String)
     */
    @Override
    public boolean isSpecialReferenceId(String id) {
        // A slash marks an encoded field reference, which is special even when no label was
        // registered for it.
        return StringUtils.contains(id, '/') || super.isSpecialReferenceId(id);
    }
    
    /**
     * @see com.oblavel.codebeamer.servlet.bugs.dynchoices.LabelMapSpecialValueResolver#renderAsHTML(java.lang.String)
     */
    @Override
    public String renderAsHTML(String id) {
        if (StringUtils.contains(id, '/')) {
            // Decoded with no base reference, so only a fully qualified reference is of use here.
            ReferenceDto<?> decoded = TrackerItemFieldHandler.decodeFieldReference(null, id);
            if (decoded instanceof VersionReferenceDto<?>) {
                VersionReferenceDto<?> trackerFieldRef = (VersionReferenceDto<?>)decoded;
                // Only a tracker reference that has both an id and a version is resolved. The
                // version is used as the id of the field within that tracker's layout.
                if (EntityCache.TRACKER_TYPE.equals(trackerFieldRef.getTypeId()) && trackerFieldRef.getId() != null && trackerFieldRef.getVersion() != null) {
                    SessionCache session = SessionCache.getInstance();
                     
                    // Without a session the layout is looked up with a null user.
                    TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(session != null ? session.getUser() : null).getBasicLayout(trackerFieldRef.getId());
                    TrackerLayoutLabelDto field = layout != null ? layout.getField(trackerFieldRef.getVersion()) : null;
                    if (field != null) {
                        // Gives a message key built from the field's label, not the label text
                        // itself.
                        return "tracker.field." + field.getLabel() + ".label";
                    }
                }
            }
        }
        
        return super.renderAsHTML(id);
    }
}
