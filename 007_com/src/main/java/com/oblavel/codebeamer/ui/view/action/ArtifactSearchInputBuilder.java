/*
 * Turns the search checkbox map into checkbox inputs in a fixed display order. build slots each
 * entry by the position of its value in FIELD_ORDER, drops values not listed there, and compacts
 * the filled slots. Each entry gets a localized label, an optional icon, a default checked state
 * and an extra CSS class.
 */
package com.oblavel.codebeamer.ui.view.action;

import com.oblavel.codebeamer.controller.support.search.SearchBoxesWithIcons;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArtifactSearchInputBuilder {

    public static final Integer SEARCH_ON_BASELINES = 32768;

    public static final Integer SEARCH_ON_TRACKERS = 16384;

    public static final String HIDDEN_CLASS = "hiddenListElement";

    public static final String COMBINED_CLASS = "combinedListElement";

    /**
     * The index in this list is the display position of a checkbox value.
     */
    private static final List<Integer> FIELD_ORDER = new ArrayList<>(Arrays.asList(4, 1 << 16, SEARCH_ON_TRACKERS, 64,
        1 << 13, 32, SEARCH_ON_BASELINES, 1 << 10));

    /**
     * Values listed here start unchecked; all others start checked.
     */
    private static final List<Integer> NOT_CHECKED_BY_DEFAULT = new ArrayList<>(Arrays.asList(1 << 10, 32));

    private final LocalizedTextRetriever localizedTextRetriever;

    @Autowired
    public ArtifactSearchInputBuilder(final LocalizedTextRetriever localizedTextRetriever) {
        this.localizedTextRetriever = localizedTextRetriever;
    }

    public List<CheckableInputDto> build(final SearchBoxesWithIcons searchBoxesWithIcons, final Locale locale) {
        final CheckableInputDto[] fields = new CheckableInputDto[FIELD_ORDER.size()];

        final Set<String> keys = searchBoxesWithIcons.getSearchCheckboxes().keySet();
        searchBoxesWithIcons.getSearchCheckboxes().values();

        for (final String key : keys) {
            // A key whose value is null or not listed gets -1 and is skipped. Two keys with the
            // same value share one slot, and the one iterated last wins.
            final int position = FIELD_ORDER.indexOf(searchBoxesWithIcons.getSearchCheckboxes().get(key));
            if (position > -1) {
                fields[position] = createCheckableInputDto(key, locale, searchBoxesWithIcons);
            }
        }

        final List<CheckableInputDto> result = new ArrayList<>();

        // Walking the array in index order yields FIELD_ORDER order; for example, a map holding
        // only 32 and 4 gives 4 first, then 32.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                result.add(fields[i]);
            }
        }

        return result;
    }

    private CheckableInputDto createCheckableInputDto(final String key, final Locale locale, final SearchBoxesWithIcons searchBoxesWithIcons) {
        final Integer value = searchBoxesWithIcons.getSearchCheckboxes().get(key);
        // The key itself is the fallback label when no translation exists.
        final String searchArtifactLabel = localizedTextRetriever.getText(locale, "search.dropdown." + key, key);
        final String imageUrl = searchBoxesWithIcons.getSearchIcons().get(key); //null allowed
        final boolean isChecked = !NOT_CHECKED_BY_DEFAULT.contains(value);
        final String extraClass = getExtraClass(value);

        // A fresh UUID gives each input a distinct id on every build.
        return new CheckableInputDto(UUID.randomUUID().toString(), searchArtifactLabel, searchArtifactLabel, imageUrl, value.toString(), extraClass, isChecked);
    }

    private String getExtraClass(final Integer value) {
        String result = "";

        // Integer.equals compares by value, so boxed values outside the small-integer cache still
        // match.
        if (value.equals(SEARCH_ON_BASELINES)) {
            result = HIDDEN_CLASS;
        } else if (value.equals(SEARCH_ON_TRACKERS)) {
            result = COMBINED_CLASS;
        }

        return result;
    }

}
