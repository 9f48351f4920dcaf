/*
 * Renders HTML fragments for a baseline entry in a list: a source line naming the tracker or
 * directory the entry belongs to, plus description and URL link fragments taken from a
 * DocumentListDecorator. The parent is fetched through EntityCache for the given user, while
 * localized label text and tracker names come from the injected TrackerManager. The span CSS
 * classes are mutable per instance; prototype scope gives each injection point its own renderer,
 * so setting them on one instance does not change others.
 */
package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.ui.view.table.DocumentListDecorator;

import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BaselineRenderer {

    private static final String TRACKER_SOURCE_KEY = "baseline.list.tracker.source";
    private static final String TRACKER_SOURCE_DEFAULT_VALUE = "Source tracker:";
    private static final String DIRECTORY_SOURCE_KEY = "baseline.list.directory.source";
    private static final String DIRECTORY_SOURCE_DEFAULT_VALUE = "Source directory:";

    private static final String LABEL_CLASSES = "blackText";
    private static final String CONTENT_CLASSES = "strongText blackText";

    private final TrackerManager trackerManager;

    /**
     * Used for the label span, while contentClasses is used for the content span in renderSource;
     * a blank value drops the class attribute instead of emitting an empty one.
     */
    private String labelClasses = LABEL_CLASSES;
    private String contentClasses = CONTENT_CLASSES;

    @Autowired
    public BaselineRenderer(TrackerManager trackerManager) {
        this.trackerManager = trackerManager;
    }

    public ArtifactDto getParent(ArtifactDto item, UserDto user) {
        // Resolves the item's parent reference through the cache instance obtained for user;
        // renderSource treats a null result as nothing to show.
        return EntityCache.getInstance(user).getArtifact(item.getParent());
    }

    /**
     * Returns an empty string when the item has no resolvable parent. Otherwise it emits a label
     * span and a content span: a TrackerDto parent gets the tracker-source label and its localized
     * tracker name, any other parent gets the directory-source label and its plain name. The
     * English strings are passed to getText as defaults.
     */
    public String renderSource(ArtifactDto item, UserDto user, Locale locale) {
        StringBuilder builder = new StringBuilder();

        ArtifactDto parent = getParent(item, user);

        if (parent != null) {
            if (parent instanceof TrackerDto) {
                builder.append("<span");
                if (StringUtils.isNotBlank(labelClasses)) {
                    builder.append(" class=\"");
                    builder.append(labelClasses);
                    builder.append("\"");
                }
                builder.append(">");
                builder.append(trackerManager.getText(locale, TRACKER_SOURCE_KEY, TRACKER_SOURCE_DEFAULT_VALUE, (Object[]) null));
                builder.append("&nbsp;");
                builder.append("</span>");

                builder.append("<span");
                if (StringUtils.isNotBlank(contentClasses)) {
                    builder.append(" class=\"");
                    builder.append(contentClasses);
                    builder.append("\"");
                }
                builder.append(">");
                // The name is HTML-escaped; this content span is left open here and closed after
                // the branch, shared with the directory case.
                builder.append(StringEscapeUtils.escapeHtml(trackerManager.getName(locale, (TrackerDto) parent)));
            } else {
                builder.append("<span");
                if (StringUtils.isNotBlank(labelClasses)) {
                    builder.append(" class=\"");
                    builder.append(labelClasses);
                    builder.append("\"");
                }
                builder.append(">");
                builder.append(trackerManager.getText(locale, DIRECTORY_SOURCE_KEY, DIRECTORY_SOURCE_DEFAULT_VALUE, (Object[]) null));
                builder.append("&nbsp;");
                builder.append("</span>");

                builder.append("<span");
                if (StringUtils.isNotBlank(contentClasses)) {
                    builder.append(" class=\"");
                    builder.append(contentClasses);
                    builder.append("\"");
                }
                builder.append(">");
                builder.append(StringEscapeUtils.escapeHtml(parent.getName()));
            }
            // Closes the content span opened in either branch; it sits inside the null check so a
            // missing parent still yields an empty string.
            builder.append("</span>");
        }

        return builder.toString();
    }

    public String renderDescription(ArtifactDto item, DocumentListDecorator decorator, String extraCssClass) {
        // getBaselineDescription takes no item, so initRow must bind the decorator to this item
        // first (with both remaining arguments zero); the decorator is changed by this call.
        decorator.initRow(item, 0, 0);
        return decorator.getBaselineDescription(extraCssClass);
    }

    public String renderUrlLink(ArtifactDto item, DocumentListDecorator decorator) {
        // Same binding step as in renderDescription, done before reading the link for item.
        decorator.initRow(item, 0, 0);
        return decorator.getUrlLink(item);
    }

    public String getDescription(ArtifactDto item, DocumentListDecorator decorator) {
        // getDescription also takes no item, so the row must be initialized first or the decorator
        // would describe whatever row it held before.
        decorator.initRow(item, 0, 0);
        return decorator.getDescription();
    }

    public String getLabelClasses() {
        return labelClasses;
    }

    public void setLabelClasses(String labelClasses) {
        this.labelClasses = labelClasses;
    }

    public String getContentClasses() {
        return contentClasses;
    }

    public void setContentClasses(String contentClasses) {
        this.contentClasses = contentClasses;
    }
}
