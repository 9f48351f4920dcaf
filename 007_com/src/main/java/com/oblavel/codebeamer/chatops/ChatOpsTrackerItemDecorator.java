/*
 * Turns tracker item history changes into chatOps-ready text: localized field names and rendered
 * field values. getValue sends choice and user-reference fields through computeChoiceValues and
 * all other fields through getFormattedValue; both return ReferenceFieldInformation lists that the
 * platform subclass joins into one string with renderInfos. References to other entities become
 * entries with a URL, title and name through getReferenceInfo and getDescription, while users are
 * handed to the subclass's computeUser. The constructor shares its request, locale and user with
 * the inherited date decorator and reads an optional item revision from the request, which later
 * allows choice options to be resolved as they were when that revision was submitted.
 */
package com.oblavel.codebeamer.chatops;

import com.calsanix.jspwiki.providers.ProviderUtils;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.UserGroup;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dao.impl.HistoricItemFieldResolver;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.ui.view.table.FancyDateDecorator;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.DurationFormat;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;

/**
 * Helper responsible for rendering tracker item field infos for a chatOps platform.
 *
 * It is initialized with a request and user context. It helps to construct the views.
 */
public abstract class ChatOpsTrackerItemDecorator extends FancyDateDecorator implements ChatOpsPlatformDependent {

    private static final Logger logger = Logger.getLogger(ChatOpsTrackerItemDecorator.class);

    /**
     * Field resolver instance used for value resolution.
     */
    private TrackerItemFieldHandler resolver;

    /**
     * A revision dto.
     */
    private TrackerItemRevisionDto itemRevision;

    /**
     * Kept so reference links can take the baseline from the "revision" request parameter; it may
     * be null.
     */
    private HttpServletRequest request;

    private UserManager userManager;

    private MessageSource messageSource;

    private TrackerManager trackerManager;

    /**
     * Creates field renderer instance for the specified request and user.
     *
     * @param request a record request
     * @param user a receiver of the notification.
     * @param locale  the locale used for rendering
     * @param messageSource the message source used for localized texts
     */
    public ChatOpsTrackerItemDecorator(final HttpServletRequest request, final UserDto user, final Locale locale, final MessageSource messageSource) {
        // Must run first so the inherited user, locale and date formatting are ready for the
        // rendering methods.
        super.init(request, user, locale);
        userManager = UserManager.getInstance();
        trackerManager = TrackerManager.getInstance();

        this.request = request;
        this.messageSource = messageSource;

        this.resolver = TrackerItemFieldHandler.getInstance();
        if (request != null) {
            // Only a TrackerItemRevisionDto stored under "taskRevision" is used; any other value,
            // or none, leaves the revision null and turns off historic choice resolution.
            this.itemRevision = request.getAttribute("taskRevision") instanceof TrackerItemRevisionDto ? (TrackerItemRevisionDto) request.getAttribute("taskRevision") : null;
        }
    }

    /**
     * Platform-specific rendering of a referenced user; getReferenceInfo delegates every UserDto
     * target here.
     */
    public abstract ReferenceFieldInformation computeUser(final UserDto referredUser);

    /**
     * Joins rendered entries into one string in the platform's format; getValue replaces an empty
     * result with "--".
     */
    public abstract String renderInfos(final List<ReferenceFieldInformation> referenceInfos);

    /**
     * Returns the name of the specified item or field
     *
     * @param change
     * @return the name
     */
    public String getFieldName(final TrackerItemHistoryEntryDto change) {
        // On any failure the raw field name of the change is returned, so a field name is still
        // shown.
        try {
            final TrackerItemHistoryEntryDto item = change;
            String fieldName = item.getFieldName();
            boolean deleted = false;
            final TrackerLayoutLabelDto ld = item.getField();
            if (ld != null) {
                // Table cells are named from the table title, a zero-based row and the column
                // label, e.g. offset 3 on a column "Cost" of table "Budget" gives "Budget[2] -
                // Cost".
                if (ld.getId() != null && TrackerLayoutLabelDto.getTableIndex(ld.getId()) != -1 && ld.getTitle() != null) {
                    final StringBuilder nameBuilder = new StringBuilder(60);
                    nameBuilder.append(this.getText("tracker.field." + ld.getTitle() + ".label", ld.getTitle()));
                    final Integer rowNumber = ld.getOffset();
                    if (rowNumber != null && rowNumber > 0) {
                        nameBuilder.append("[").append(rowNumber - 1).append("]");
                    }
                    if (ld.isTableColumn()) {
                        nameBuilder.append(" - ").append(this.getText("tracker.field." + ld.getLabel() + ".label", ld.getLabel()));
                    }
                    if (deleted) {
                        nameBuilder.append("</del>");
                    }
                    return nameBuilder.toString();
                }
                // Outside tables the layout name wins over the history entry's own field name
                // unless it is empty.
                fieldName = StringUtils.defaultIfEmpty(ld.getName(), fieldName);
            }
            // Names are looked up as "tracker.field.<name>.label" with the name itself as
            // fallback; a blank name is shown as "--".
            if (StringUtils.isNotBlank(fieldName)) {
                fieldName = this.getText("tracker.field." + fieldName + ".label", fieldName);
            } else {
                fieldName = "--";
            }
            return fieldName;
        } catch (final Throwable ex) {
            logger.warn(ex.getMessage(), ex);
            return change.getFieldName();
        }
    }

    /**
     * Returns the rendered value of the specified field.
     *
     * @param change
     * @return the rendered value
     */
    public String getValue(final TrackerItemHistoryEntryDto change, final String value) {
        // Any failure while rendering gives "--" instead of an exception, so one bad value cannot
        // stop a whole message.
        try {
            if (change != null && change.getField() != null && change.getField().getId() != null) {
                // these fields are returned unchanged
                switch (change.getField().getId()) {
                    case 3:
                    case 80:
                        return value;
                }
            }

            // A blank value or a change without field or field id renders as "--"; field ids 3 and
            // 80 return before this check, so they can come back blank.
            if (!StringUtils.isNotBlank(value) || change == null || change.getField() == null || change.getField().getId() == null) {
                return "--";
            } else {
                String result = null;
                // Choice and user-reference values hold encoded ids that need resolving; all other
                // fields are decoded by input type.
                if (change.getField().isUserReferenceField() || change.getField().isChoiceField()) {
                    result = this.renderInfos(this.computeChoiceValues(change.getField(), value));
                } else {
                    result = this.renderInfos(this.getFormattedValue(change.getField(), value));
                }
                return StringUtils.defaultIfEmpty(result, "--");
            }
        } catch (final Throwable ex) {
            logger.warn(ex.getMessage(), ex);
            return "--";
        }
    }

    /**
     * Splits the stored value on commas and semicolons, e.g. "5, 7;" gives the ids "5" and "7".
     * Each id that decodes as an entity reference is gathered and resolved in one batch at the
     * end; every other id is resolved as a choice option. Entries for choice options therefore
     * come before entries for references in the result.
     */
    private List<ReferenceFieldInformation> computeChoiceValues(final TrackerLayoutLabelDto field, String value) {
        final List<ReferenceFieldInformation> infos = new ArrayList<ReferenceFieldInformation>();
        if (field != null && (value = (StringUtils.trimToNull(value))) != null) {
            List<ReferenceDto<?>> lostRefs = null;
            final StringTokenizer parser = new StringTokenizer(value, ",;");
            while (parser.hasMoreTokens()) {
                String id = StringUtils.trimToNull(parser.nextToken());
                if (id != null) {
                    ReferenceDto<?> ref = TrackerItemFieldHandler.decodeFieldReference(field.getId(), id);
                    if (ref != null) {
                        if (lostRefs == null) {
                            lostRefs = new ArrayList<ReferenceDto<?>>();
                        }
                        lostRefs.add(ref);
                        continue;
                    }
                    TrackerChoiceOptionDto option = this.resolver.resolveFieldChoiceOption(field, id);
                    // When the current field options lack the id, the options valid at the
                    // revision's submission time are tried, so renamed or removed options still
                    // show their old name.
                    if (option == null && this.itemRevision != null && this.itemRevision.getSubmittedAt() != null) {
                        option = HistoricItemFieldResolver.getInstance(this.resolver.getEntityCache(), this.itemRevision.getSubmittedAt()).resolveFieldChoiceOption(field, id);
                    }
                    if (option != null) {
                        // Without a resolved option, the raw id itself is used as the label key
                        // and fallback text.
                        id = option.getName();
                    }

                    final ReferenceFieldInformation referenceInfo = new ReferenceFieldInformation();
                    referenceInfo.setName(this.getText("tracker.choice." + id + ".label", id));
                    infos.add(referenceInfo);
                }
            }
            if (lostRefs != null) {
                // All collected references are resolved through the entity cache in one call
                // rather than one lookup per id.
                this.resolver.getEntityCache().resolve(lostRefs, true);
                if (lostRefs.size() > 0) {
                    for (ReferenceDto lostRef : lostRefs) {
                        infos.add(this.getReferenceInfo(lostRef.getDto()));
                    }
                }
            }
        }
        return infos;
    }

    /**
     * Returns an approprieate formatted/unresolved the specified value as string.
     *
     * @param ld    a field
     * @param value encoded value
     * @return the formatted value
     * @throws ParseException
     */
    private List<ReferenceFieldInformation> getFormattedValue(final TrackerLayoutLabelDto ld, final String value) throws ParseException {
        // Field id 85 is decoded as item flags, country and language fields as comma-separated
        // codes, and every other field by its input type; a null field or value gives an empty
        // list.
        final List<ReferenceFieldInformation> infos = new ArrayList<ReferenceFieldInformation>();
        if (ld != null && value != null) {
            if (ld.getId() != null && ld.getId() == 85) {
                final EnumSet<TrackerItemDto.Flag> flags = TrackerItemFlagHandler.decodeFlags(value);
                if (flags != null && flags.size() > 0) {
                    for (Iterator<TrackerItemDto.Flag> it = flags.iterator(); it.hasNext(); ) {
                        final String flag = it.next().name();
                        final ReferenceFieldInformation referenceFieldInfo = new ReferenceFieldInformation();
                        // Each flag name is localized as "issue.flag.<NAME>.label", falling back
                        // to the enum name.
                        referenceFieldInfo.setName(this.getText("issue.flag." + flag + ".label", flag));
                        infos.add(referenceFieldInfo);
                    }
                }
            } else if (ld.isCountryField() || ld.isLanguageField()) {
                final StringTokenizer parser = new StringTokenizer(value, ",");
                while (parser.hasMoreTokens()) {
                    String token = StringUtils.trimToNull(parser.nextToken());
                    if (token != null) {
                        if (ld.isLanguageField()) {
                            // Codes are turned into names in the text locale of this decorator.
                            token = UserManager.getInstance().getLanguageName(token, this.getTextLocale());
                        } else {
                            token = UserManager.getInstance().getCountryName(token, this.getTextLocale());
                        }
                        final ReferenceFieldInformation referenceFieldInfo = new ReferenceFieldInformation();
                        referenceFieldInfo.setName(token);
                        infos.add(referenceFieldInfo);
                    }
                }
            } else {
                // The decoded value depends on the user, so input types such as dates come out in
                // that user's context.
                final Comparable decoded = TrackerLayoutLabelDto.decodeString(this.user, value, ld.getInputType());
                final ReferenceFieldInformation referenceFieldInfo = new ReferenceFieldInformation();
                switch (ld.getInputType()) {
                    case 0:
                        referenceFieldInfo.setName(decoded.toString());
                        break;
                    case 1:
                        referenceFieldInfo.setName(NumberFormat.getIntegerInstance(this.getTextLocale()).format(decoded));
                        break;
                    case 2:
                        final NumberFormat decimalFormat = NumberFormat.getNumberInstance(this.getTextLocale());
                        // Input type 2 always shows exactly two fraction digits, e.g. 3.14159
                        // becomes "3.14" in an English locale.
                        decimalFormat.setMinimumFractionDigits(2);
                        decimalFormat.setMaximumFractionDigits(2);
                        referenceFieldInfo.setName(decimalFormat.format(decoded));
                        break;
                    case 3:
                        referenceFieldInfo.setName(this.formatDate((Date) decoded).toString());
                        break;
                    case 11:
                        referenceFieldInfo.setName(new DurationFormat(this.getTextLocale()).format(decoded));
                        break;
                }
                // Input types not listed in the switch still add an entry, with its name left
                // unset.
                infos.add(referenceFieldInfo);
            }
        }
        return infos;
    }

    /**
     * Builds link, title and name for a referenced entity; a null target gives an entry with
     * nothing set.
     */
    private ReferenceFieldInformation getReferenceInfo(ReferableDto target) {
        final ReferenceFieldInformation referenceInfo = new ReferenceFieldInformation();
        // Artifacts of type 18 are swapped for their user group, so they are described through the
        // group branch of getDescription.
        if (target instanceof ArtifactDto && ((ArtifactDto) target).isA(18)) {
            target = userManager.getUserGroup((ArtifactDto) target);
        }

        if (target instanceof UserDto) {
            return computeUser((UserDto) target);
        } else if (target != null) {
            String urlLink = target.getUrlLink();
            final Directory context = ProviderUtils.getPageContext();
            if (target instanceof TrackerItemReferenceWrapperDto) {
                final TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) target;
                final Integer version = wrapper.getReferenceDataDto().getRevision();
                // Reads the "revision" request parameter when a request is available.
                final Integer baselineId = request != null ? Common.tryToCreateInteger(request.getParameter("revision")) : null;
                // An explicit revision on the reference wins: version 4 gives "<link>?version=4";
                // only without one is the request's baseline appended as "?revision=".
                if (version != null) {
                    urlLink += "?version=" + version.toString();
                } else if (baselineId != null) {
                    urlLink = urlLink + "?revision=" + baselineId;
                }
            } else if (target instanceof VersionedReferableDto && context instanceof Baseline) {
                // On a page shown in a baseline context, versioned entities link to their state in
                // that baseline.
                urlLink = ((VersionedReferableDto) target).getUrlLinkBaselined(((Baseline) context).getId());
            }

            final String descr = getDescription(target);
            referenceInfo.setUrl(urlLink);
            // With a description, the title is the item key and id in brackets (or the interwiki
            // link for other entities) followed by the full description, and the name is the
            // abbreviated description; both are HTML-escaped.
            if (descr != null) {
                final String fullDescription = StringEscapeUtils.escapeHtml(EntityReferenceManager.getInstance().getFullDescription(target, this.locale));
                referenceInfo.setTitle((target instanceof TrackerItemDto ? "[" + ((TrackerItemDto) target).getKeyAndId() + "]" : target.getInterwikiLink()) + " " + (fullDescription != null ? fullDescription : ""));
                referenceInfo.setName(StringEscapeUtils.escapeHtml(EntityReferenceManager.abbreviate(descr)));
            } else {
                // Without a description, the interwiki link serves as both title and name.
                referenceInfo.setTitle(target.getInterwikiLink());
                referenceInfo.setName(target.getInterwikiLink());
            }
        }
        return referenceInfo;
    }

    private String getDescription(ReferableDto target) {
        String description = null;
        // A blank short description becomes null after trimming, and a missing one falls back to
        // the interwiki link; tracker items then use their summary instead.
        String shortDescription = target.getShortDescription() != null ? StringUtils.trimToNull(target.getShortDescription()) : target.getInterwikiLink();
        if (target instanceof TrackerItemDto) {
            shortDescription = ((TrackerItemDto) target).getReqIfSummary();
        } else if (target.getShortDescription() == null && target instanceof TrackerItemDto) {
            shortDescription += " " + messageSource.getMessage("tracker.view.layout.document.no.summary", null, "[No Summary]", locale);
        }

        // Same type-18 swap as in getReferenceInfo, since this method can get the original
        // artifact.
        if (target instanceof ArtifactDto && ((ArtifactDto) target).isA(18)) {
            target = userManager.getUserGroup((ArtifactDto) target);
        }
        if (target instanceof UserGroup) {
            final UserGroup group = (UserGroup) target;
            // Group names are looked up as localized labels, defaulting to the group name.
            description = messageSource.getMessage("group." + group.getName() + ".label", null, group.getName(), locale);
        } else if (target != null) {
            description = shortDescription;
            // Roles, users and trackers replace the short description with a localized role label,
            // the user's alias name or the tracker's localized name, but only when a short
            // description exists.
            if (shortDescription != null) {
                if (target instanceof RoleDto) {
                    description = messageSource.getMessage("role." + description + ".label", null, description, locale);
                } else if (target instanceof UserDto) {
                    description = this.userManager.getAliasName((UserDto) target);
                } else if (target instanceof TrackerDto) {
                    description = this.trackerManager.getName(this.locale, (TrackerDto) target);
                }
            }
        }
        return description;
    }
}
