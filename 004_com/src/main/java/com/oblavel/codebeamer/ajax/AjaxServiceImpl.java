/*
 * Serves the AJAX calls of the web UI and returns JSON: autocomplete suggestions for reference,
 * choice, language, country and user fields, label suggestions, the tracker items of a version and
 * localized message codes, plus subscription and rating updates. Every suggestion request takes
 * the same path. filterReferences keeps the candidates that the adapter chain says match the typed
 * filter and that a predicate says are not yet selected. limitNumReferences trims some lists to
 * 15. renderReferencesForAutoComplete then turns each survivor into an EntityAutoCompleteJSON
 * bean, which Jackson serializes inside a "resultset" wrapper. The adapters are registered once in
 * the constructor, and the first one that accepts an object handles it, so their order matters.
 * Message codes are built lazily and cached until clearMessageCodesCache drops them.
 */
package com.oblavel.codebeamer.ajax;

import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.controller.support.i18n.MessageSource;
import com.oblavel.codebeamer.manager.EntityLabelManager;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ObjectRatingManager;
import com.oblavel.codebeamer.manager.SubscriptionManager;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.UserManager;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingDto;
import com.oblavel.codebeamer.persistence.dto.ObjectRatingStatsDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.SelectReferenceCommand;
import com.oblavel.codebeamer.servlet.bugs.selectusers.UserSelectorCommand;
import com.oblavel.codebeamer.struts.LabelValueBean;
import com.oblavel.codebeamer.ui.view.PriorityRenderer;

import java.io.IOException;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds two pieces of shared state across requests: the adapter chain, which remembers the adapter
 * found for the last object, and the lazily built message-code cache.
 */
public class AjaxServiceImpl implements AjaxService {

    private static Logger log = Logger.getLogger(AjaxServiceImpl.class);

    /**
     * Upper bound used by limitNumReferences. It applies to the whole dynamic-reference list,
     * placeholders included, but only to the trailing plain users in user suggestions; fields,
     * roles and pinned users come before that cut.
     */
    private static final int MAX_REFERENCE_SUGGESTION_RESULTS = 15;

    /**
     * Nothing in this class assigns it, so it stays false. checkMatch, highlightMatch and the "me"
     * test therefore lower-case both sides before comparing.
     */
    private boolean REFERENCE_SUGGESTION_CASE_SENSITIVE = false;

    @Autowired
    private UserManager userManager;

    @Autowired
    private SubscriptionManager subscriptionManager;

    @Autowired
    private ObjectRatingManager objectRatingManager;

    @Autowired
    private EntityReferenceManager entityReferenceManager;

    @Autowired
    private EntityLabelManager entityLabelManager;

    @Autowired
    private TrackerItemManager trackerItemManager;

    /**
     * The single adapter chain used both to decide matches in filterReferences and to render beans
     * in renderReferencesForAutoComplete. This subclass post-processes every rendered bean in two
     * ways after the chosen adapter has built it.
     */
    private ReferenceAdapterChainOfResponsibility defaultAdapters = new ReferenceAdapterChainOfResponsibility() {
        @Override
        public EntityAutoCompleteJSON render(Object object, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
            EntityAutoCompleteJSON rendered = super.render(object, autoCompleteFilter, contextPath, locale, optionNameKey);
            if (rendered != null) {
                // An adapter that leaves the id unset on an IdentifiableDto gets the id derived by
                // ReferenceHandlerSupport, using the same optionNameKey the adapter received.
                if (rendered.getId() == null && object instanceof IdentifiableDto) {
                    rendered.setId(ReferenceHandlerSupport.getReferenceId((IdentifiableDto) object, optionNameKey));
                }

                // The user adapter turns this flag off because it shows a photo instead. A
                // role/project map entry is not a type renderIcon knows, so it gets no icon here;
                // that adapter calls renderIcon on the role itself.
                if (rendered.isShowEntityTypeIcon()) {
                    String iconImage = renderIcon(object, contextPath);
                    if (StringUtils.isNotEmpty(iconImage)) {
                        // Writes the raw field rather than going through the getter, so the icon
                        // is put in front of exactly what the adapter stored as detailed HTML.
                        rendered.detailedHTML = iconImage + rendered.detailedHTML;
                    }
                }
            }
            return rendered;
        }
    };

    /**
     * JSON bean for one suggestion. Jackson serializes it through its getters, so the emitted
     * properties are detailedHTML, shortHTML, tooltip, id and showEntityTypeIcon. The adapters in
     * this class set the fields directly, and the getters add the fallbacks.
     */
    public static class EntityAutoCompleteJSON {
        private String detailedHTML;
        private String shortHTML;
        private String tooltip;
        private String id;
        /**
         * Defaults to true, so the chain prepends an entity icon unless an adapter opts out.
         */
        private boolean showEntityTypeIcon = true;

        /**
         * Falls back to the short text when an adapter produced no detailed HTML.
         */
        public String getDetailedHTML() {
            if (detailedHTML == null) {
                return shortHTML;
            }
            return detailedHTML;
        }

        public void setDetailedHTML(String detailedHTML) {
            this.detailedHTML = detailedHTML;
        }

        /**
         * Abbreviation happens only on read. renderReferencesForAutoComplete tests the raw
         * shortHTML field for null, not this getter's result.
         */
        public String getShortHTML() {
            return EntityReferenceManager.abbreviate(shortHTML);
        }

        public void setShortHTML(String shortHTML) {
            this.shortHTML = shortHTML;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        /**
         * Without an explicit tooltip, the unabbreviated short text is shown.
         */
        public String getTooltip() {
            if (tooltip == null) {
                return shortHTML;
            }
            return tooltip;
        }

        public void setTooltip(String tooltip) {
            this.tooltip = tooltip;
        }

        public boolean isShowEntityTypeIcon() {
            return showEntityTypeIcon;
        }

        public void setShowEntityTypeIcon(boolean showEntityTypeIcon) {
            this.showEntityTypeIcon = showEntityTypeIcon;
        }

        @Override
        public String toString() {
            // Prints the raw fields, so the getter fallbacks and the abbreviation are not
            // reflected here.
            return "EntityAutoCompleteJSON[id='" + id + "', short='" + shortHTML + "', detailed='" + detailedHTML + "']";
        }
    }

    /**
     * Predicate passed as the extra filter to filterReferences. It rejects any candidate whose
     * computed id equals one of the comma-separated ids already selected in the widget. For
     * example, with selectedItems "a,b", a candidate whose id resolves to "b" is skipped and one
     * resolving to "c" is kept.
     */
    class NotYetSelectedIdentifiable implements Predicate {
        /**
         * Stays null when the request carries no selection, and then evaluate accepts everything.
         */
        private Set<String> selectedItemIds = null;
        /**
         * Used in place of a missing id, so that an unset placeholder can be recognised as already
         * selected.
         */
        private String unsetValue = null;
        private boolean optionNameKey;

        public NotYetSelectedIdentifiable(String selectedItems, boolean optionNameKey) {
            if (selectedItems != null) {
                // The tokens are not trimmed, so "a, b" yields " b", which only equals an id that
                // also starts with a space.
                selectedItemIds = new HashSet<String>(Arrays.asList(selectedItems.split("\\,")));
            }
            this.optionNameKey = optionNameKey;
        }

        public void setUnsetValue(String unsetValue) {
            this.unsetValue = unsetValue;
        }

        @Override
        public boolean evaluate(Object object) {
            if (selectedItemIds != null) {
                // Candidates whose id cannot be determined return null here and are always kept.
                String refId = getId(object);
                if (refId != null && selectedItemIds.contains(refId)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Skipping ajax reference, because its is already selected:" + object);
                    }
                    return false;
                }
            }
            return true;
        }

        /**
         * Derives the id the same way the adapters render it, so a selected value compares equal
         * to its rendered suggestion. Layout fields use their filter string. DTOs with an id use
         * the reference id. Id-less named DTOs use their name. Both of the last two fall back to
         * unsetValue when the derived string is null.
         */
        protected String getId(Object object) {
            if (object instanceof TrackerLayoutLabelDto) {
                TrackerLayoutLabelDto field = (TrackerLayoutLabelDto) object;
                return field.getFilter();
            } else if (object instanceof IdentifiableDto) {
                IdentifiableDto dto = (IdentifiableDto) object;
                if (dto.getId() != null) {
                    return StringUtils.defaultString(ReferenceHandlerSupport.getReferenceId(dto, optionNameKey), unsetValue);
                } else if (dto instanceof NamedDto) {
                    return StringUtils.defaultString(((NamedDto) dto).getName(), unsetValue);
                }
            }
            return null;
        }
    }

    /**
     * One adapter per candidate type. accepts decides whether the adapter handles an object,
     * matches tests it against the typed filter, and render builds its bean. The chain uses these
     * raw-typed, so matches and render are only called on objects the same adapter accepted.
     */
    static interface IReferenceAutocompleteAdapter<T> {
        boolean accepts(Object object);

        boolean matches(T object, String autoCompleteFilter, Locale locale);

        EntityAutoCompleteJSON render(T object, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey);
    }

    /**
     * Delegates each call to the first registered adapter whose accepts returns true, in the order
     * the constructor added them. The NamedDto and LabelValueBean adapters come last, so a
     * type-specific adapter always takes precedence for types it covers.
     */
    static class ReferenceAdapterChainOfResponsibility implements IReferenceAutocompleteAdapter {
        private List<IReferenceAutocompleteAdapter> adapters = new ArrayList<IReferenceAutocompleteAdapter>();

        public void addAdapter(IReferenceAutocompleteAdapter adapter) {
            this.adapters.add(adapter);
        }

        // caches the adapter found for the last object
        private Object lastObject = null;
        /**
         * The cache is keyed by object identity. filterReferences checks each object once, so the
         * cache mostly saves repeated lookups when consecutive calls pass the same instance.
         */
        private IReferenceAutocompleteAdapter lastAdapter = null;

        /**
         * Synchronized because the chain, and therefore this cache, is shared by every request
         * served by this instance.
         */
        private synchronized IReferenceAutocompleteAdapter firstAccepts(Object object) {
            if (lastObject == object) {
                return lastAdapter;
            }

            lastObject = object;
            // Cleared before searching, so an object that no adapter accepts is remembered as
            // having none.
            lastAdapter = null;

            for (IReferenceAutocompleteAdapter adapter : adapters) {
                if (adapter.accepts(object)) {
                    lastAdapter = adapter;
                    return adapter;
                }
            }
            return null;
        }

        @Override
        public boolean accepts(Object object) {
            return firstAccepts(object) != null;
        }

        @Override
        public boolean matches(Object object, String autoCompleteFilter, Locale locale) {
            IReferenceAutocompleteAdapter adapter = firstAccepts(object);
            // An object no adapter accepts never matches, so unknown types are silently dropped
            // from suggestions.
            return adapter != null && adapter.matches(object, autoCompleteFilter, locale);
        }

        @Override
        public EntityAutoCompleteJSON render(Object object, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
            IReferenceAutocompleteAdapter adapter = firstAccepts(object);
            // A null result makes renderReferencesForAutoComplete skip the object.
            return adapter == null ? null : adapter.render(object, autoCompleteFilter, contextPath, locale, optionNameKey);
        }
    }

    /**
     * Registers the adapters in precedence order: users, roles, role/project entries, trackers,
     * tracker items, choice options, layout fields, SCM repositories, reference placeholders,
     * generic named DTOs, then label/value beans. Their helper calls to getText work before
     * messageSource is injected, because getText then falls back to the default text.
     */
    public AjaxServiceImpl() {
        defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<UserDto>() {

            @Override
            public boolean accepts(Object object) {
                return (object instanceof UserDto);
            }

            @Override
            public boolean matches(UserDto user, String autoCompleteFilter, Locale locale) {
                // A user matches when the filter occurs in the account name, first name, last name
                // or email. Every check runs, since |= does not short-circuit.
                boolean match = false;
                match |= checkMatch(user.getName(), autoCompleteFilter);
                match |= checkMatch(user.getFirstName(), autoCompleteFilter);
                match |= checkMatch(user.getLastName(), autoCompleteFilter);
                match |= checkMatch(user.getEmail(), autoCompleteFilter);
                return match;
            }

            @Override
            public EntityAutoCompleteJSON render(UserDto user, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
                EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
                // Placeholder users without a database id are identified by eauthid.
                // getUserFieldSuggestions stores the unset value there for its "nobody" entry.
                rendered.setId(user.getId() != null ? ReferenceHandlerSupport.getReferenceId(user, optionNameKey) : user.getEauthid());
                rendered.shortHTML = StringEscapeUtils.escapeHtml(user.getName());
                String userPhotoURL = contextPath + "/user/photo/" + user.getId();
                // The photo takes the place of the entity icon, so the chain must not prepend one
                // as well.
                rendered.showEntityTypeIcon = false;
                //we should hide Entity-Icon in this case (we show photo)
                rendered.detailedHTML = "<img src='" + userPhotoURL + "'>&nbsp;" + highlightMatch(userManager.getAliasName(user), autoCompleteFilter) + "<br/>" + highlightMatch(user.getRealName(), autoCompleteFilter)
                        + " <small>(" + highlightMatch(user.getEmail(), autoCompleteFilter) + ")</small>" + "</img>";
                return rendered;
            }
        });

        defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<RoleDto>() {

            @Override
            public boolean accepts(Object object) {
                return (object instanceof RoleDto);
            }

            @Override
            public boolean matches(RoleDto role, String autoCompleteFilter, Locale locale) {
                // The description is the label unless a locale is given. Then the message
                // "role.<name>.label" is looked up, with the description as default.
                // getUserFieldSuggestions passes no locale, so roles there are matched on their
                // raw description.
                String label = role.getDescription();
                if (locale != null) {
                    label = getText(locale, "role." + role.getName() + ".label", label);
                }
                return checkMatch(label, autoCompleteFilter);
            }

            @Override
            public EntityAutoCompleteJSON render(RoleDto role, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
                String label = role.getDescription();
                if (locale != null) {
                    label = getText(locale, "role." + role.getName() + ".label", label);
                }

                EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
                rendered.setId(ReferenceHandlerSupport.getReferenceId(role, optionNameKey));
                rendered.shortHTML = StringEscapeUtils.escapeHtml(label);

                rendered.detailedHTML = highlightMatch(label, autoCompleteFilter);
                return rendered;
            }
        });

        defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<Map.Entry<RoleDto, ProjectDto>>() {

            @Override
            public boolean accepts(Object object) {
                // Accepts any map entry whose key is a RoleDto. render reads the value as a
                // ProjectDto.
                return (object instanceof Map.Entry && ((Map.Entry) object).getKey() instanceof RoleDto);
            }

            @Override
            public boolean matches(Map.Entry<RoleDto, ProjectDto> entry, String autoCompleteFilter, Locale locale) {
                RoleDto role = entry.getKey();
                String label = role.getDescription();
                if (locale != null) {
                    label = getText(locale, "role." + role.getName() + ".label", label);
                }
                return checkMatch(label, autoCompleteFilter);
            }

            @Override
            public EntityAutoCompleteJSON render(Map.Entry<RoleDto, ProjectDto> entry, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
                RoleDto role = entry.getKey();
                ProjectDto project = entry.getValue();

                String label = role.getDescription();
                if (locale != null) {
                    label = getText(locale, "role." + role.getName() + ".label", label);
                }

                EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
                rendered.setId(ReferenceHandlerSupport.getReferenceId(role, optionNameKey));
                rendered.shortHTML = StringEscapeUtils.escapeHtml(label);

                // Shows the role icon, the highlighted label and the project name in small
                // parentheses.
                rendered.detailedHTML = renderIcon(role, contextPath) + highlightMatch(label, autoCompleteFilter) + " <small>(" + StringEscapeUtils.escapeHtml(project.getName()) + ")</small>";
                return rendered;
            }
        });

        defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<TrackerDto>() {

            @Override
            public boolean accepts(Object object) {
                return (object instanceof TrackerDto);
            }

            @Override
            public boolean matches(TrackerDto tracker, String autoCompleteFilter, Locale locale) {
                // The label is localized through "tracker.<name>.label" only when a locale is
                // present. Otherwise the plain tracker name is used.
                String label = (locale == null ? tracker.getName() : getText(locale, "tracker." + tracker.getName() + ".label", tracker.getName()));
                return checkMatch(label, autoCompleteFilter);
            }

            @Override
            public EntityAutoCompleteJSON render(TrackerDto tracker, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
                String label = (locale == null ? tracker.getName() : getText(locale, "tracker." + tracker.getName() + ".label", tracker.getName()));
                EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
                rendered.setId(ReferenceHandlerSupport.getReferenceId(tracker, optionNameKey));
                rendered.shortHTML = StringEscapeUtils.escapeHtml(label);
                StringBuffer buffer = new StringBuffer(highlightMatch(label, autoCompleteFilter));
                if (tracker != null && tracker.getProject() != null && tracker.getProject().getName() != null) {
                    // Adds the project name as grey subtext, giving for example "Bugs (Alpha)".
                    buffer.append(SUBTEXT_START).append(StringEscapeUtils.escapeHtml(tracker.getProject().getName())).append(SUBTEXT_END);
                }
                rendered.detailedHTML = buffer.toString();
                return rendered;
            }
        });

        defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<TrackerItemDto>() {

            @Override
            public boolean accepts(Object object) {
                return (object instanceof TrackerItemDto);
            }

            @Override
            public boolean matches(TrackerItemDto item, String autoCompleteFilter, Locale locale) {
                // Items can be found by name or by key and id, so typing part of a key like
                // "BUG-12" works as well as typing words of the summary.
                return checkMatch(item.getName(), autoCompleteFilter) || checkMatch(item.getKeyAndId(), autoCompleteFilter);
            }

            @Override
            public EntityAutoCompleteJSON render(TrackerItemDto item, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
                // Builds "name (project - tracker - key)". The project and tracker parts are left
                // out when missing, and only the name and key get the match highlight.
                StringBuilder buf = new StringBuilder(120);
                buf.append(highlightMatch(item.getName(), autoCompleteFilter));
                buf.append(SUBTEXT_START);

                if (item.getProject() != null) {
                    buf.append(StringEscapeUtils.escapeHtml(item.getProject().getName()));
                }

                if (item.getTracker() != null) {
                    buf.append(SEPARATOR);
                    if (locale != null) {
                        buf.append(StringEscapeUtils.escapeHtml(getText(locale, "tracker." + item.getTracker().getName() + ".label", item.getTracker().getName())));
                    } else {
                        buf.append(StringEscapeUtils.escapeHtml(item.getTracker().getName()));
                    }
                }

                buf.append(SEPARATOR);
                buf.append(highlightMatch(item.getKeyAndId(), autoCompleteFilter));
                buf.append(SUBTEXT_END);

                EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
                rendered.setId(ReferenceHandlerSupport.getReferenceId(item, optionNameKey));
                rendered.shortHTML = StringEscapeUtils.escapeHtml(item.getName());
                rendered.detailedHTML = buf.toString();
                return rendered;
            }
        });

        defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<TrackerChoiceOptionDto>() {

            @Override
            public boolean accepts(Object object) {
                return (object instanceof TrackerChoiceOptionDto);
            }

            @Override
            public boolean matches(TrackerChoiceOptionDto option, String autoCompleteFilter, Locale locale) {
                // Matching uses the same label that is displayed, so the unset placeholder is
                // found by typing "--" or part of the unset text.
                String label = getLabel(option, locale);
                return checkMatch(label, autoCompleteFilter);
            }

            @Override
            public EntityAutoCompleteJSON render(TrackerChoiceOptionDto option, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
                String label = getLabel(option, locale);
                EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
                // An option without an id is a placeholder. Its name becomes its id, and its short
                // text is "--".
                rendered.setId(option.getId() != null ? ReferenceHandlerSupport.getReferenceId(option, optionNameKey) : option.getName());
                rendered.shortHTML = (option.getId() != null) ? StringEscapeUtils.escapeHtml(label) : "--";
                rendered.detailedHTML = highlightMatch(label, autoCompleteFilter);
                return rendered;
            }

            // Null or id-less options get the label "-- / " plus the localized unset text. Real
            // options are localized through "tracker.choice.<name>.label".
            protected String getLabel(TrackerChoiceOptionDto option, Locale locale) {
                if (option == null || option.getId() == null) {
                    return "-- / " + (locale == null ? "Unset (null)" : getText(locale, "tracker.view.op.unset", "unset (null)"));
                }
                return (locale == null ? option.getName() : getText(locale, "tracker.choice." + option.getName() + ".label", option.getName()));
            }
        });

        defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<TrackerLayoutLabelDto>() {

            @Override
            public boolean accepts(Object object) {
                return (object instanceof TrackerLayoutLabelDto);
            }

            @Override
            public boolean matches(TrackerLayoutLabelDto field, String autoCompleteFilter, Locale locale) {
                // Fields are localized through "tracker.field.<label>.label", or matched on their
                // plain label without a locale.
                String label = (locale == null ? field.getLabel() : getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()));
                return checkMatch(label, autoCompleteFilter);
            }

            @Override
            public EntityAutoCompleteJSON render(TrackerLayoutLabelDto field, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
                String label = (locale == null ? field.getLabel() : getText(locale, "tracker.field." + field.getLabel() + ".label", field.getLabel()));
                EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
                // The filter string is the id, which is also what NotYetSelectedIdentifiable
                // compares for layout fields.
                rendered.setId(field.getFilter());
                rendered.shortHTML = StringEscapeUtils.escapeHtml(label);
                rendered.detailedHTML = highlightMatch(label, autoCompleteFilter);
                return rendered;
            }
        });

        defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<ScmRepositoryDto>() {

            @Override
            public boolean accepts(Object object) {
                return (object instanceof ScmRepositoryDto);
            }

            @Override
            public boolean matches(ScmRepositoryDto repository, String autoCompleteFilter, Locale locale) {
                return checkMatch(repository.getName(), autoCompleteFilter);
            }

            @Override
            public EntityAutoCompleteJSON render(ScmRepositoryDto repository, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
                // Builds "name (project - type)". The SCM type name is localized through
                // "scmtype.<type>.displayname" when a locale is given.
                StringBuilder buf = new StringBuilder(120);
                buf.append(highlightMatch(repository.getName(), autoCompleteFilter));
                buf.append(SUBTEXT_START);

                if (repository.getProject() != null) {
                    buf.append(StringEscapeUtils.escapeHtml(repository.getProject().getName()));
                    buf.append(SEPARATOR);
                }

                String iName = (locale == null ? repository.getType() : getText(locale, "scmtype." + repository.getType() + ".displayname", repository.getType()));
                buf.append(StringEscapeUtils.escapeHtml(iName));

                buf.append(SUBTEXT_END);

                EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
                rendered.setId(ReferenceHandlerSupport.getReferenceId(repository, optionNameKey));
                rendered.shortHTML = StringEscapeUtils.escapeHtml(repository.getName());
                rendered.detailedHTML = buf.toString();
                return rendered;
            }
        });

        defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<ReferenceDto>() {

            @Override
            public boolean accepts(Object object) {
                return (object instanceof ReferenceDto);
            }

            @Override
            public boolean matches(ReferenceDto object, String autoCompleteFilter, Locale locale) {
                // Every ReferenceDto handled here is treated as the unset placeholder, so only the
                // constant unset label is matched and its own name is ignored.
                String label = "-- / " + (locale == null ? "Unset (null)" : getText(locale, "tracker.view.op.unset", "unset (null)"));
                return checkMatch(label, autoCompleteFilter);
            }

            @Override
            public EntityAutoCompleteJSON render(ReferenceDto object, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
                String label = "-- / " + (locale == null ? "Unset (null)" : getText(locale, "tracker.view.op.unset", "unset (null)"));
                EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
                // getReferenceFieldSuggestions names the placeholder with the command's unset
                // value, so that value becomes the submitted id.
                rendered.setId(object.getName());
                rendered.shortHTML = "--";
                rendered.detailedHTML = highlightMatch(label, autoCompleteFilter);
                return rendered;
            }
        });

        // Catch-all for any named DTO that no earlier adapter accepted.
        defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<NamedDto>() {
            @Override
            public boolean accepts(Object object) {
                return (object instanceof NamedDto);
            }

            @Override
            public boolean matches(NamedDto object, String autoCompleteFilter, Locale locale) {
                return checkMatch(object.getName(), autoCompleteFilter);
            }

            @Override
            public EntityAutoCompleteJSON render(NamedDto namedDto, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
                // Only project-aware DTOs can carry a project subtext. Others render as just the
                // highlighted name.
                ProjectDto project = (namedDto instanceof ProjectAwareDto ? ((ProjectAwareDto) namedDto).getProject() : null);

                EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
                rendered.setId(ReferenceHandlerSupport.getReferenceId(namedDto, optionNameKey));
                rendered.shortHTML = StringEscapeUtils.escapeHtml(namedDto.getName());

                if (project != null) {
                    StringBuilder buf = new StringBuilder(80);

                    buf.append(highlightMatch(namedDto.getName(), autoCompleteFilter));
                    if (project != null && project.getName() != null) {
                        buf.append(SUBTEXT_START);
                        buf.append(SEPARATOR);
                        buf.append(StringEscapeUtils.escapeHtml(project.getName()));
                        buf.append(SUBTEXT_END);
                    }
                    rendered.detailedHTML = buf.toString();
                } else {
                    rendered.detailedHTML = highlightMatch(namedDto.getName(), autoCompleteFilter);
                }
                return rendered;
            }
        });

        defaultAdapters.addAdapter(new IReferenceAutocompleteAdapter<LabelValueBean>() {

            @Override
            public boolean accepts(Object object) {
                return (object instanceof LabelValueBean);
            }

            @Override
            public boolean matches(LabelValueBean object, String autoCompleteFilter, Locale locale) {
                return checkMatch(object.getLabel(), autoCompleteFilter) || checkMatch(object.getValue(), autoCompleteFilter);
            }

            @Override
            public EntityAutoCompleteJSON render(LabelValueBean object, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
                // A label starting with "--" marks the unset placeholder built in
                // getReferenceFieldSuggestions. It shows as "--" and is rendered without the
                // value.
                boolean nullValue = StringUtils.startsWith(object.getLabel(), "--");
                EntityAutoCompleteJSON rendered = new EntityAutoCompleteJSON();
                rendered.setId(object.getValue());
                rendered.shortHTML = nullValue ? "--" : StringEscapeUtils.escapeHtml(object.getLabel());
                // Regular options show "label (value)" with the match highlighted. For example, a
                // bean labelled "Hungary" with value "HU" and the filter "hu" renders the label's
                // "Hu" highlighted, because only the first occurrence is wrapped.
                rendered.detailedHTML = highlightMatch(nullValue ? object.getLabel() : object.getLabel() + " (" + object.getValue() + ")", autoCompleteFilter);
                return rendered;
            }
        });

    }

    /**
     * Builds JSON by hand as {"resultset":[{"name":"..."},...]}, or {"resultset":[]} when nothing
     * is found.
     */
    public String getLabelSuggestions(UserDto user, String label) {
        List<String> labelSuggestions = entityLabelManager.findLabelSuggestions(user, label);
        StringBuilder buffer = new StringBuilder();

        buffer.append("{\"resultset\":[");
        for (Iterator<String> it = labelSuggestions.iterator(); it.hasNext();) {
            String labelName = it.next();
            // escapeJava backslash-escapes quotes, backslashes and control characters, so each
            // label name stays inside its JSON string.
            buffer.append("{\"name\":\"" + StringEscapeUtils.escapeJava(labelName) + "\"}");
            if (it.hasNext()) {
                buffer.append(",");
            }
        }
        buffer.append("]}");

        if (log.isDebugEnabled()) {
            log.debug("Found <" + buffer + "> for <" + label + ">");
        }

        return buffer.toString();
    }

    public void setNotification(UserDto user, Integer entityTypeId, Integer entityId, boolean subscribed) {
        log.info((subscribed ? "Subscribing" : "Unsubscribing") + " entity type=" + entityTypeId + " ID=" + entityId + " for " + user);
        // The entity id is passed to the subscription manager wrapped in a RoleDto built from it.
        subscriptionManager.updateSubscription(user, entityTypeId, new RoleDto(entityId), subscribed);
    }

    public ObjectRatingStatsDto setObjectRating(UserDto user, Integer entityTypeId, Integer entityId, Integer rating) {
        log.info("User " + user + " is setting rating on entityTypeId=" + entityTypeId + ", entityId=" + entityId + " to rating=" + rating);
        ObjectRatingDto ratingDto = new ObjectRatingDto(entityTypeId, entityId, user, rating);
        objectRatingManager.setRating(ratingDto);
        // The statistics are read after the write, so the returned aggregate already includes this
        // user's new rating.
        ObjectRatingStatsDto newStats = objectRatingManager.findRatingStatsForEntity(entityTypeId, entityId);
        return newStats;
    }

    /**
     * Builds suggestions for one tracker field. The field's kind picks the candidate source:
     * dynamic-choice references, static choice options, or language/country codes. The per-status
     * default filter for the field, when present, narrows that source to the values listed in it.
     */
    @Override
    public String getReferenceFieldSuggestions(UserDto currentUser, String autoCompleteFilter, SelectReferenceCommand command, String contextPath, Locale locale) throws JsonGenerationException,
            JsonMappingException, IOException {

        // get field info
        TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(currentUser);
        // The field definition comes from the tracker's basic layout and is looked up by the label
        // id from the request.
        TrackerLayoutDto layout = resolver.getBasicLayout(command.getTracker_id());
        TrackerLayoutLabelDto field = (layout != null ? layout.getField(command.getLabelId()) : null);
        // Defaults exist only when a status is given. Their filter string lists the values allowed
        // in that status.
        TrackerLayoutLabelDto defaults = ((field != null && command.getStatus_id() != null) ? (TrackerLayoutLabelDto) layout.getDefaultsPerField(command.getStatus_id()).get(field.getId()) : null);

        NotYetSelectedIdentifiable notYetSelected = new NotYetSelectedIdentifiable(command.getSelectedItems(), command.isOptionNameKey());
        ReferenceDto<ReferableDto> nullReference = null;
        Collection<?> suggestions = Collections.emptyList();

        // With "show unset" enabled, a placeholder reference named with the unset value is
        // offered, and the predicate learns that value so a selected placeholder is hidden.
        if (command.isShowUnset()) {
            notYetSelected.setUnsetValue(command.getUnsetValue());
            nullReference = new ReferenceDto<ReferableDto>();
            nullReference.setName(command.getUnsetValue());
        }

        if (field.isDynamicChoice()) {
            Collection<? extends ReferableDto> possibleReferences = Collections.emptyList();
            // A status filter is decoded into concrete DTOs, and only the referable ones are kept.
            // If decoding yields nothing, the candidate list stays empty and only the placeholder
            // can be suggested.
            if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
                List<? extends NamedDto> filterList = resolver.decodeChoiceValues(field, defaults.getFilter());
                if (filterList != null && filterList.size() > 0) {
                    List<ReferableDto> filteredReferables = new ArrayList<ReferableDto>(filterList.size());
                    for (NamedDto dto : filterList) {
                        if (dto instanceof ReferableDto) {
                            filteredReferables.add((ReferableDto) dto);
                        }
                    }
                    possibleReferences = filteredReferables;
                }
            } else {
                // Without a status filter, the field's reference filters decide which entities are
                // legal.
                possibleReferences = findReferences(currentUser, field != null ? field.getReferenceFilters() : null);
            }

            // The unset placeholder is checked first, so it precedes the real matches in the
            // result.
            List<ReferableDto> matchingReferences = filterReferences(possibleReferences, autoCompleteFilter, locale, notYetSelected, nullReference);

            if (shouldUser_me_Included(currentUser, autoCompleteFilter, possibleReferences, notYetSelected, matchingReferences)) {
                // add currentUser to list
                matchingReferences.add(0, currentUser);
            }

            // remove drops the first equal element and add puts it back at index 0. When the
            // placeholder matched too, the current user ends up first and the placeholder second.
            if (matchingReferences.contains(currentUser)) {
                // current user always comes first
                matchingReferences.remove(currentUser);
                matchingReferences.add(0, currentUser);
            }

            // The cap counts the current user and the placeholder, so at most 13 other references
            // remain when both are present.
            suggestions = limitNumReferences(matchingReferences);
        } else if (!field.isLanguageField() && !field.isCountryField()) {
            List<TrackerChoiceOptionDto> possibleOptions = Collections.<TrackerChoiceOptionDto> emptyList();
            if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
                // apply filter rule, set possible options
                List<? extends NamedDto> filterList = resolver.decodeChoiceValues(field, defaults.getFilter());
                if (filterList != null && filterList.size() > 0) {
                    possibleOptions = new ArrayList<TrackerChoiceOptionDto>(filterList.size());
                    for (NamedDto dto : filterList) {
                        if (dto instanceof TrackerChoiceOptionDto) {
                            possibleOptions.add((TrackerChoiceOptionDto) dto);
                        }
                    }
                }
            } else {
                // get static/dynamic choice options and reduce the size of the list for the generated suggestions
                TrackerDto tracker = resolver.getEntityCache().getTracker(command.getTracker_id());
                Map<Object, TrackerChoiceOptionDto> optionMap = resolver.getFieldChoiceOptions(tracker, field.getId());
                if (optionMap != null && optionMap.size() > 0) {
                    // start from the list size thats there might be one entry per int value & another per TrackerDto for dynamic choices as key
                    possibleOptions = new ArrayList<TrackerChoiceOptionDto>(optionMap.size() / 2);
                    for (Map.Entry<Object, TrackerChoiceOptionDto> entry : optionMap.entrySet()) {
                        if (entry.getKey() instanceof Integer) {
                            // only take the entries keyed by integer id
                            possibleOptions.add(entry.getValue());
                        }
                    }
                }
            }

            // The placeholder option has no id, so the choice adapter labels it as unset. These
            // choice suggestions are not capped at 15.
            suggestions = filterReferences(possibleOptions, autoCompleteFilter, locale, notYetSelected, //
                    command.isShowUnset() ? new TrackerChoiceOptionDto(null, null, null, command.getUnsetValue()) : null);
        } else {
            Map<String, String> optionMap = Collections.emptyMap();
            if (defaults != null && StringUtils.isNotBlank(defaults.getFilter())) {
                // apply filter rule, set possible options
                optionMap = new TreeMap<String, String>(Collator.getInstance(locale));
                StringTokenizer parser = new StringTokenizer(defaults.getFilter(), ",");
                while (parser.hasMoreTokens()) {
                    String token = StringUtils.trimToNull(parser.nextToken());
                    if (token != null) {
                        if (field.isLanguageField()) {
                            optionMap.put(userManager.getLanguageName(token, locale), token);
                        } else {
                            optionMap.put(userManager.getCountryName(token, locale), token);
                        }
                    }
                }
            } else if (field.isLanguageField()) {
                // Without a status filter, all languages or all countries for the locale are
                // offered.
                optionMap = CountryOptions.getLanguages(locale);
            } else {
                // field.isCountryField() is true
                optionMap = CountryOptions.getCountries(locale);
            }
            List<LabelValueBean> possibleOptions = Collections.<LabelValueBean> emptyList();
            if (optionMap != null && optionMap.size() > 0) {
                possibleOptions = new ArrayList<LabelValueBean>(optionMap.size());
                for (Map.Entry<String, String> option : optionMap.entrySet()) {
                    // Each bean gets the display name as label and the code as value, so users can
                    // type either.
                    possibleOptions.add(new LabelValueBean(option.getKey(), option.getValue()));
                }
            }

            // The placeholder label begins with "--", which the label/value adapter takes as the
            // unset marker, and its value is the unset value.
            suggestions = filterReferences(possibleOptions, autoCompleteFilter, locale, notYetSelected, //
                    command.isShowUnset() ? new LabelValueBean("-- / " + (locale == null ? "Unset (null)" : getText(locale, "tracker.view.op.unset", "unset (null)")), command.getUnsetValue()) : null);
        }

        // Rendering drops candidates that end up with no id or no short text, so the JSON may list
        // fewer entries than the suggestions.
        List<EntityAutoCompleteJSON> renderedResponseReferences = renderReferencesForAutoComplete(suggestions, autoCompleteFilter, contextPath, locale, command.isOptionNameKey());

        ObjectMapper jsonMapper = new ObjectMapper();
        String json = jsonMapper.writeValueAsString(renderedResponseReferences);
        // Wraps the array as {"resultset":[...]} for the client script.
        json = "{\"resultset\":" + json + "}";

        if (log.isDebugEnabled()) {
            log.debug("Returning autocomplete for filter <" + autoCompleteFilter + "> and field <" + field + "> response json <" + json + ">");
        }

        return json;
    }

    /**
     * True only when the filter is exactly "me" (any case while matching is case-insensitive), the
     * current user is a legal candidate, did not already match by substring, and is not already
     * selected. A user whose name or email contains "me" is already in the matches and is not
     * added twice.
     */
    private boolean shouldUser_me_Included(UserDto currentUser, String autoCompleteFilter, Collection<? extends ReferableDto> possibleReferences, NotYetSelectedIdentifiable notYetSelected,
            List<? extends ReferableDto> matchingReferences) {
        boolean me_filter = REFERENCE_SUGGESTION_CASE_SENSITIVE ? FILTER_ME.equals(autoCompleteFilter) : FILTER_ME.equalsIgnoreCase(autoCompleteFilter);
        boolean shouldMeBeIncluded = me_filter && possibleReferences.contains(currentUser) && !matchingReferences.contains(currentUser) && notYetSelected.evaluate(currentUser);
        return shouldMeBeIncluded;
    }

    @Override
    public String getUserFieldSuggestions(UserDto currentUser, UserSelectorCommand command, String autoCompleteFilter, String selectedItems, Collection<UserDto> users, Map<ProjectDto, Set<RoleDto>> projectRoles, Collection<TrackerLayoutLabelDto> memberFields, String contextPath, Locale locale)
            throws JsonGenerationException, JsonMappingException, IOException {
        // User suggestions always use plain reference ids, never option names.
        NotYetSelectedIdentifiable notYetSelected = new NotYetSelectedIdentifiable(selectedItems, false);

        UserDto unsetUser = null;
        UserDto activeUser = null;

        // The "nobody" placeholder has no id, so it renders with its eauthid, which is the unset
        // value. Because it has first name "-- / " and last name set to the unset text, the user
        // adapter finds it for filters like "nob", "--" or "unset".
        if (command.isShowUnset()) {
            notYetSelected.setUnsetValue(command.getUnsetValue());
            unsetUser = new UserDto(null, getText(locale, "project.members.choose.nobody", "Nobody"));
            unsetUser.setFirstName("-- / ");
            unsetUser.setLastName(getText(locale, "tracker.view.op.unset", "unset (null)"));
            unsetUser.setEauthid(command.getUnsetValue());
        }

        // The "current user" placeholder has id -1 and is matched on its localized name.
        if (command.isShow_current_user()) {
            activeUser = new UserDto(Integer.valueOf(-1), getText(locale, "project.members.choose.current", "Current user"));
        }

        // find fields to match and filter them
        List<TrackerLayoutLabelDto> matchingFields = filterReferences(memberFields, autoCompleteFilter, null, notYetSelected);

        // find roles to match and filter them
        List<RoleDto> matchingRoles = new ArrayList<RoleDto>();
        // Roles of every project are collected into one list. Passing no locale means they are
        // matched on their raw description.
        if (projectRoles != null) {
            for (Map.Entry<ProjectDto, Set<RoleDto>> entry : projectRoles.entrySet()) {
                matchingRoles.addAll(filterReferences(entry.getValue(), autoCompleteFilter, null, notYetSelected));
            }
        }

        // find the members to match and filter them
        List<UserDto> matchingUsers = Collections.emptyList();
        // Users, and the two placeholders passed as fixed values, are offered only when the
        // command allows selecting users.
        if (command.isAllowUserSelection()) {
            matchingUsers = filterReferences(users, autoCompleteFilter, null, notYetSelected, unsetUser, activeUser);

            if (shouldUser_me_Included(currentUser, autoCompleteFilter, users, notYetSelected, matchingUsers)) {
                // add currentUser to list
                matchingUsers.add(0, currentUser);
            }

            // remove deactivated users
            for (Iterator<UserDto> it = matchingUsers.iterator(); it.hasNext();) {
                UserDto user = it.next();
                // Only real accounts (id above zero) are checked for activation, so the null-id
                // and -1 placeholders survive.
                if (user.getId() != null && user.getId() > 0 && !user.isActivated()) {
                    it.remove();
                }
            }
        }

        // order: unset, current user placeholder, current user, fields, roles, then at most 15 other users
        List<IdentifiableDto> joined = new ArrayList<IdentifiableDto>(50);

        // The sort is stable, so users with the same match strength keep their filtered order. It
        // runs before the pinned entries are pulled out, so the capped tail is the best-matching
        // part.
        sortUsers(matchingUsers, autoCompleteFilter);

        // Pinned entries come out of the sorted list so they can go in front and are not counted
        // against the user cap.
        if (unsetUser != null && matchingUsers.contains(unsetUser)) {
            matchingUsers.remove(unsetUser);
            joined.add(unsetUser);
        }

        if (activeUser != null && matchingUsers.contains(activeUser)) {
            matchingUsers.remove(activeUser);
            joined.add(activeUser);
        }

        if (matchingUsers.contains(currentUser)) {
            matchingUsers.remove(currentUser);
            joined.add(currentUser);
        }

        // Fields and roles are not capped. Only the remaining users are cut to 15.
        joined.addAll(matchingFields);
        joined.addAll(matchingRoles);
        joined.addAll(limitNumReferences(matchingUsers));

        // render references and convert to JSON
        List<EntityAutoCompleteJSON> result = renderReferencesForAutoComplete(joined, autoCompleteFilter, contextPath, null, false);

        ObjectMapper jsonMapper = new ObjectMapper();
        String json = jsonMapper.writeValueAsString(result);
        json = "{\"resultset\":" + json + "}";

        if (log.isDebugEnabled()) {
            log.debug("Returning autocomplete for filter <" + autoCompleteFilter + "> response json <" + json + ">");
        }

        return json;
    }

    /**
     * Sorts users in place by ascending match strength from 1 to 4. For the filter "jo": a name
     * "jonas" scores 1, "bjorn" scores 2, a name without "jo" but last name "Jones" scores 3, and
     * anything else scores 4. Subtracting the strengths cannot overflow with values this small.
     */
    private void sortUsers(List<UserDto> matchingUsers, final String autoCompleteFilter) {
        final String autoCompleteFilterLowerCase = autoCompleteFilter.toLowerCase();

        Collections.sort(matchingUsers, new Comparator<UserDto>() {
            public int compare(UserDto o1, UserDto o2) {
                int i1 = getMatchStrength(o1);
                int i2 = getMatchStrength(o2);
                return i1 - i2;
            }

            //ensure:
            // 1. users whose name starts with autocomplete should be first
            // 2. users whose name contains autocomplete should be second
            // 3. users whose last name contains autocomplete should be third
            // 4. others should be last
            private int getMatchStrength(UserDto o) {
                //first check the username
                String name = o.getName();

                if (name != null) {
                    // Only this starts-with test lower-cases unconditionally. The contains tests
                    // follow REFERENCE_SUGGESTION_CASE_SENSITIVE through checkMatch.
                    if (name.toLowerCase().startsWith(autoCompleteFilterLowerCase)) {
                        return 1;
                    } else if (checkMatch(name, autoCompleteFilter)) {
                        return 2;
                    }
                }

                // The first name and email are not ranked, so users found only through them score
                // 4.
                if (checkMatch(o.getLastName(), autoCompleteFilter)) {
                    return 3;
                }

                return 4;
            }
        });
    }

    /**
     * Returns a new list with at most MAX_REFERENCE_SUGGESTION_RESULTS of the references.
     */
    private <T> List<T> limitNumReferences(Collection<T> references) {
        // Copies into a fresh list, so later changes to the result never affect the input. For
        // example, 20 references give the first 15 in iteration order, and 3 give all 3.
        ArrayList<T> limited = new ArrayList<T>(MAX_REFERENCE_SUGGESTION_RESULTS);
        limited.addAll(new ArrayList<T>(references).subList(0, Math.min(references.size(), MAX_REFERENCE_SUGGESTION_RESULTS)));
        return limited;
    }

    public String queryEvents(UserDto user, Integer groupType, Integer id, Long since) {
        return "";
    }

    /**
     * Returns the list of the legal referable entities.
     */
    protected List<? extends ReferableDto> findReferences(UserDto currentUser, Collection<? extends ReferenceFilterDto> filters) {
        // The filters are passed through as given, including null.
        List<? extends ReferableDto> possibleReferences = entityReferenceManager.evaluate(currentUser, filters);
        return possibleReferences;
    }

    /**
     * Returns the fixed values first, skipping null entries, then the candidates. Each must
     * satisfy the matching adapter and the optional predicate. Callers pass a single conditional
     * argument, so a disabled placeholder arrives as a one-element array holding null and is
     * skipped. When both inputs are empty, the shared immutable empty list is returned. Callers
     * only add to a result when there were candidates.
     */
    private <T> List<T> filterReferences(Collection<? extends T> possibleReferences, String autoCompleteFilter, Locale locale, Predicate otherfilter, T... unsetValue) {
        List<T> result = Collections.emptyList();

        if ((unsetValue != null && unsetValue.length > 0) || (possibleReferences != null && possibleReferences.size() > 0)) {
            // first add the fixed values
            result = new ArrayList<T>(((unsetValue != null) ? unsetValue.length : 0) + ((possibleReferences != null) ? possibleReferences.size() : 0));
            if (unsetValue != null && unsetValue.length > 0) {
                // filter if necessary
                for (T object : unsetValue) {
                    // Fixed values such as placeholders go through the same adapter matching, so
                    // they disappear once the typed text no longer fits their label.
                    if (object != null && defaultAdapters.matches(object, autoCompleteFilter, locale) && (otherfilter == null || otherfilter.evaluate(object))) {
                        result.add(object);
                    }
                }
            }

            // add & filter the dynamic list if necessary
            if (possibleReferences != null && possibleReferences.size() > 0) {
                // filter if necessary
                for (T object : possibleReferences) {
                    boolean match = defaultAdapters.matches(object, autoCompleteFilter, locale);
                    if (match && otherfilter != null) {
                        match = otherfilter.evaluate(object);
                    }
                    if (match) {
                        result.add(object);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Substring test that is case-insensitive while the flag is false. A null on either side never
     * matches. An empty filter matches every value, because indexOf("") returns 0. For example,
     * "Alpha" with "PH" compares "alpha" to "ph", which is found at 2, so it matches.
     */
    private boolean checkMatch(String value, String autoCompleteFilter) {
        if (value == null || autoCompleteFilter == null) {
            return false;
        }

        if (!REFERENCE_SUGGESTION_CASE_SENSITIVE) {
            value = value.toLowerCase();
            autoCompleteFilter = autoCompleteFilter.toLowerCase();
        }

        return value.indexOf(autoCompleteFilter) != -1;
    }

    /**
     * Keeps the input order and skips objects that no adapter renders, that end up without an id,
     * or whose raw short text is null.
     */
    private List<EntityAutoCompleteJSON> renderReferencesForAutoComplete(Collection<?> possibleReferences, String autoCompleteFilter, String contextPath, Locale locale, boolean optionNameKey) {
        List<EntityAutoCompleteJSON> result = Collections.emptyList();

        if (possibleReferences != null && possibleReferences.size() > 0) {

            result = new ArrayList<EntityAutoCompleteJSON>(possibleReferences.size());
            for (Object object : possibleReferences) {
                EntityAutoCompleteJSON jsonbean = defaultAdapters.render(object, autoCompleteFilter, contextPath, locale, optionNameKey);

                if (jsonbean != null) {
                    if (jsonbean.getId() == null) {
                        log.debug("Skipping ajax-render for object, because has no id:" + object);
                        continue;
                    }

                    if (jsonbean.shortHTML != null) {
                        result.add(jsonbean);
                    } else {
                        log.debug("Skipping ajax-render for object, because has no html rendered:" + object);
                    }
                } else {
                    log.debug("Skipping ajax-render for object, because can not render:" + object);
                }
            }
        }
        return result;
    }

    /**
     * With both a message source and a locale, looks up the key with the given text as default.
     * Otherwise, arguments, if any, are formatted into the text with MessageFormat, and without
     * arguments the text comes back unchanged. For example, no locale and text "Nobody" return
     * "Nobody".
     */
    public String getText(Locale locale, String key, String text, Object... args) {
        if (messageSource != null && locale != null) {
            text = messageSource.getMessage(key, args, text, locale);
        } else if (text != null && args != null && args.length > 0) {
            text = MessageFormat.format(text, args);
        }

        return text;
    }

    /**
     * Filter text that brings the current user into the suggestions and to the front.
     */
    public static final String FILTER_ME = "me";

    /**
     * Markup put around the matched part of a label by highlightMatch.
     */
    public static final String HIGHIGHT_START = "<span class='autocomplete-match-highlight'>";
    public static final String HIGHIGHT_END = "</span>";

    /**
     * Escaped once when the class loads, so it can be appended directly to already escaped HTML.
     */
    private static final String SEPARATOR = StringEscapeUtils.escapeHtml(" - ");

    /**
     * Wraps secondary information, such as a project name, in parentheses after the main label.
     */
    private static final String SUBTEXT_START = " <span class='subtext'>(";
    private static final String SUBTEXT_END = ")</span>";

    /**
     * Used by getText and handed to JSONMessageCodes. Until it is injected, getText returns
     * default texts.
     */
    @Autowired
    private MessageSource messageSource;
    /**
     * Created on the first getMessageCodes call and dropped by clearMessageCodesCache.
     */
    private JSONMessageCodes jsonMessageCodes;

    /**
     * Escapes the value and wraps the first occurrence of the filter in the highlight span. The
     * text before, inside and after the match is escaped separately, so the span markup itself
     * stays intact and the indexes refer to the unescaped text. For example, "Alpha" with "LP"
     * finds index 1 and end 3, giving "A", the span around "lp", then "ha".
     */
    private String highlightMatch(String value, String autoCompleteFilter) {
        // An empty filter returns the escaped value without markup. An empty value then becomes
        // "--".
        if (StringUtils.isEmpty(autoCompleteFilter)) {
            return StringEscapeUtils.escapeHtml(value);
        }
        if (StringUtils.isEmpty(value)) {
            return "--";
        }

        int idx;
        if (!REFERENCE_SUGGESTION_CASE_SENSITIVE) {
            idx = value.toLowerCase().indexOf(autoCompleteFilter.toLowerCase());
        } else {
            idx = value.indexOf(autoCompleteFilter);
        }

        if (idx == -1) {
            return StringEscapeUtils.escapeHtml(value);
        }

        int end = idx + autoCompleteFilter.length();
        StringBuilder sb = new StringBuilder();
        sb.append(StringEscapeUtils.escapeHtml(value.substring(0, idx)));
        sb.append(HIGHIGHT_START).append(StringEscapeUtils.escapeHtml(value.substring(idx, end))).append(HIGHIGHT_END);
        sb.append(StringEscapeUtils.escapeHtml(value.substring(end)));
        return sb.toString();
    }

    /**
     * Referable DTOs with an icon URL get an image prefixed by the context path. Layout fields get
     * the fixed role image. Everything else gets an empty string, so nothing is prepended.
     */
    private String renderIcon(Object object, String contextPath) {
        if (object instanceof ReferableDto) {
            String iconurl = ((ReferableDto) object).getIconUrl();
            if (iconurl != null) {
                return "<img src='" + contextPath + iconurl + "' ></img>&nbsp;";
            }
        } else if (object instanceof TrackerLayoutLabelDto) {
            return "<img src='" + contextPath + "/images/entity/role.gif'></img>&nbsp;";
        }
        return "";
    }

    /**
     * @see com.oblavel.codebeamer.manager.TrackerItemManager#findTrackerItemsByVersion
     */
    @Override
    public String getTrackerItemsByVersion(HttpServletRequest request, UserDto user, Integer versionId) {
        // Loads the items visible to the user for the version, then renders them as JSON.
        List<TrackerItemDto> trackerItems = this.trackerItemManager.findTrackerItemsByVersion(user, versionId);

        return renderTrackerItemsForVersionsToJSON(request, trackerItems);
    }

    /**
     * Produces {"trackerItems":[...]} with one object per item. Jackson's IOException is rethrown
     * as CodebeamerRuntimeException, so callers need not declare it.
     */
    public static String renderTrackerItemsForVersionsToJSON(HttpServletRequest request, List<TrackerItemDto> trackerItems) {
        // render and pass tracker items to client side
        List<Map<String, Object>> issuesAsMaps = renderTrackerItemsForVersionsToMaps(request, trackerItems);

        try {
            ObjectMapper jsonMapper = new ObjectMapper();
            String json = "{\"trackerItems\":" + jsonMapper.writeValueAsString(issuesAsMaps) + "}";
            return json;
        } catch (IOException ex) {
            throw new CodebeamerRuntimeException(ex);
        }
    }

    /**
     * Builds one LinkedHashMap per item so the JSON keys always appear in the same order. Text
     * values are HTML-escaped, while the URL and the priority markup are used as produced. Every
     * item must have a project and a tracker, since both are dereferenced without checks.
     */
    @SuppressWarnings("deprecation")
    public static List<Map<String, Object>> renderTrackerItemsForVersionsToMaps(HttpServletRequest request, List<TrackerItemDto> trackerItems) {

        // Taken once, so every item is compared against the same instant.
        Date now = new Date();
        PriorityRenderer prioRenderer = new PriorityRenderer(request);

        List<Map<String, Object>> issuesProperties = new ArrayList<Map<String, Object>>();

        for (Iterator<TrackerItemDto> it = trackerItems.iterator(); it.hasNext();) {
            TrackerItemDto trackerItem = it.next();

            Map<String, Object> props = new LinkedHashMap<String, Object>();
            issuesProperties.add(props);

            props.put("id", trackerItem.getId());
            props.put("name", StringEscapeUtils.escapeHtml(trackerItem.getName()));
            props.put("keyAndId", StringEscapeUtils.escapeHtml(trackerItem.getKeyAndId()));
            props.put("url", request.getContextPath() + trackerItem.getUrlLink());
            props.put("resolvedOrClosed", trackerItem.isResolvedOrClosed());

            props.put("project", StringEscapeUtils.escapeHtml(trackerItem.getProject().getName()));

            props.put("tracker", StringEscapeUtils.escapeHtml(trackerItem.getTracker().getName()));
            // Items without a status show "--".
            props.put("status", StringEscapeUtils.escapeHtml(trackerItem.getStatus() != null ? trackerItem.getStatus().getName() : "--"));

            String prioHTML = prioRenderer.render(trackerItem);
            props.put("priority", prioHTML);

            // Assignees go out as a JSON array and resolutions as one comma-separated string. Both
            // show "--" when empty.
            props.put("assignedTo", namedListToStringArray(trackerItem.getAssignedTo()));
            props.put("resolution", namedListToString(trackerItem.getResolutions()));

            boolean overdue = false;
            // Only open items with an end date in the past count as overdue.
            if (!trackerItem.isResolvedOrClosed() && trackerItem.getEndDate() != null) {
                overdue = trackerItem.getEndDate().before(now);
            }
            props.put("overdue", overdue);

            boolean overtime = false;
            // The spent/estimated value is treated as a ratio. For example, 1.25 marks overtime,
            // while exactly 1.0 does not.
            Double spentEstimatedRatio = trackerItem.getSpentEstimatedHours();
            if (spentEstimatedRatio != null) {
                overtime = spentEstimatedRatio > 1.0;
            }
            props.put("overtime", overtime);

        }
        return issuesProperties;
    }

    /**
     * Produce comma separated list of names.
     */
    private static String namedListToString(List<? extends NamedDto> values) {
        // Returns "--" for null or empty input. Otherwise it joins the names with ", ", collecting
        // them into a set first so each name appears once.
        if (values == null || values.isEmpty()) {
            return "--";
        }

        Set<String> names = PersistenceUtils.grabNames(values);
        String json = StringUtils.join(names, ", ");
        return json;
    }

    /**
     * Produce list of names that is eventually serialized to a JSON list.
     */
    private static String[] namedListToStringArray(List<? extends NamedDto> values) {
        // Returns ["--"] for null or empty input, so the client always receives at least one
        // entry.
        Collection<String> names;
        if (values == null || values.isEmpty()) {
            names = Arrays.asList("--");
        } else {
            names = PersistenceUtils.grabNames(values);
        }
        return names.toArray(new String[0]);
    }

    @Override
    public void clearMessageCodesCache() {
        // The next getMessageCodes call rebuilds the codes from the message source.
        this.jsonMessageCodes = null;
    }

    /**
     * @return the message codes for the given locale as JSON.
     */
    @Override
    public String getMessageCodes(Locale locale) throws JsonGenerationException, JsonMappingException, IOException {
        // Built on first use and then reused for every locale request until cleared.
        if (this.jsonMessageCodes == null) {
            this.jsonMessageCodes = new JSONMessageCodes(this.messageSource);
        }

        return this.jsonMessageCodes.getMessageCodes(locale);
    }

}
