/*
 * Builds the search option checkboxes: one method returns the full list of field codes offered by
 * the advanced search, and the other filters a given list of codes into labelled checkboxes with
 * icons. Each entry is added only when its code is in the given list and, for most entries, when
 * the licence enables the matching module. The result maps keep insertion order, so the order of
 * the checks decides the order of the checkboxes.
 */
package com.oblavel.codebeamer.controller.support.search;

import com.oblavel.codebeamer.license.LicenseCode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchControllerSupport {

    /**
     * Creates the list of fields for the advanced search
     *
     * @return List of integers
     */
    public List<Integer> createFieldListForAdvancedSearch() {
        // A new mutable list is returned on each call, holding fourteen codes, so callers may
        // change it without affecting later calls.
        List<Integer> result = new ArrayList<Integer>();
        result.add(1);
        result.add(2);
        result.add(4);
        result.add(16);
        result.add(32);
        result.add(64);
        result.add(256);
        result.add(1024);
        result.add(2048);
        result.add(4096);
        result.add(8192);
        result.add(16384);
        result.add(32768);
        result.add(65536);
        return result;
    }

    /**
     * Creates the list of checkboxes and icons.
     *
     * @param fieldsToInclude
     *            The list which ones should be in the result
     * @return The Object with the checkboxes and their icons
     */
    public SearchBoxesWithIcons createSearchCheckboxes(LicenseCode licenseCode, List<Integer> fieldsToInclude) {
        // LinkedHashMap keeps insertion order, so the checkboxes appear in the order of the checks
        // below, not in the order of fieldsToInclude; fieldsToInclude must not be null.
        Map<String, Integer> searchCheckboxes = new LinkedHashMap<String, Integer>();
        Map<String, String> searchIcons = new LinkedHashMap<String, String>();
        if (fieldsToInclude.contains(1)) {
            searchCheckboxes.put("Accounts", 1);
            searchIcons.put("Accounts", "/images/newskin/search/accounts-s.png");
        }
        if (fieldsToInclude.contains(2)) {
            searchCheckboxes.put("Projects", 2);
            searchIcons.put("Projects", "/images/newskin/search/projects-s.png");
        }
        // Becomes true when the documents or trackers module is enabled; only then can the
        // attachments entry (32) be added.
        boolean searchAttachments = false;
        // The documents licence controls both the Documents (64) and Queries (256) entries.
        if (licenseCode.isEnabled("documents")) {
            if (fieldsToInclude.contains(64)) {
                searchCheckboxes.put("Documents", 64);
                searchIcons.put("Documents", "/images/newskin/search/documents-s-2.png");
            }

            if (fieldsToInclude.contains(256)) {
                searchCheckboxes.put("Queries", 256);
                searchIcons.put("Queries", "/images/newskin/search/icon-reports.png");
            }
            searchAttachments = true;
        }
        if (licenseCode.isEnabled("wikispace") && fieldsToInclude.contains(8192)) {
            searchCheckboxes.put("Wikis/Dashboards", 8192);
            searchIcons.put("Wikis/Dashboards", "/images/newskin/search/wiki-s-2.png");
        }
        // The trackers licence controls the trackers, branches and baselines entry (16384) and the
        // Work Items entry (4), and also allows attachments.
        if (licenseCode.isEnabled("trackers")) {
            if (fieldsToInclude.contains(16384)) {
                searchCheckboxes.put("Trackers/Branches/Baselines", 16384);
                searchIcons.put("Trackers/Branches/Baselines", "/images/newskin/search/icon-branch.png");
            }

            if (fieldsToInclude.contains(4)) {
                searchCheckboxes.put("Work Items", 4);
                searchIcons.put("Work Items", "/images/newskin/search/trackers-s-2.png");
            }

            searchAttachments = true;
        }
        // Branched Work Items needs the branching licence and the code 65536, but not the trackers
        // licence.
        if (licenseCode.isEnabled("branching") && fieldsToInclude.contains(65536)) {
            searchCheckboxes.put("Branched Work Items", 65536);
            searchIcons.put("Branched Work Items", "/images/newskin/search/trackers-s-2.png");
        }

        // Tags is added without any licence check.
        if (fieldsToInclude.contains(2048)) {
            searchCheckboxes.put("Tags", 2048);
            searchIcons.put("Tags", "/images/newskin/search/tags-s.png");
        }
        if (licenseCode.isEnabled("scm") && fieldsToInclude.contains(1024)) {
            searchCheckboxes.put("Source commits", 1024);
            searchIcons.put("Source commits", "/images/newskin/search/scm-commit-s.png");
        }
        if (searchAttachments && fieldsToInclude.contains(32)) {
            searchCheckboxes.put("search.attachments", 32);
            searchIcons.put("search.attachments", "/images/newskin/action/attach-s.png");
        }
        // Baselines is checked last, so it comes after attachments. Example: a licence with only
        // "trackers" and the full advanced list gives Accounts, Projects,
        // Trackers/Branches/Baselines, Work Items, Tags, search.attachments, Baselines.
        if (licenseCode.isEnabled("trackers") && fieldsToInclude.contains(32768)) {
            searchCheckboxes.put("Baselines", 32768);
            searchIcons.put("Baselines", "/images/newskin/search/icon-baseline.png");
        }

        return new SearchBoxesWithIcons(searchCheckboxes, searchIcons);
    }

}
