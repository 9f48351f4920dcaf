package com.oblavel.codebeamer.wiki.plugins.searchbox;

import com.oblavel.codebeamer.wiki.plugins.command.base.AbstractWikiPluginCommand;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchBoxCommand extends AbstractWikiPluginCommand {
     Set<SearchableType> searchIn;
     Integer projectId;

    public Set<SearchableType> getSearchInAsSet() {
        return searchIn;
    }

    public String getSearchIn() {
        // Renders the set's own toString, so each element appears as its numeric code in brackets,
        // e.g. "[1, 4]", not as enum names.
        return searchIn.toString();
    }

    //comma separated list of SearchableType enum
    public void setSearchIn(String searchIn) {
        // Replaces any earlier selection rather than adding to it; valueOf throws
        // IllegalArgumentException for an unknown or blank token; spaces around a token
        // are ignored, e.g. "user, wiki".
        this.searchIn = new HashSet<>();
        List<String> tokens = Arrays.asList(searchIn.split(","));
        for(String token:tokens) {
            SearchableType type = SearchableType.valueOf(token.trim().toUpperCase());
            this.searchIn.add(type);
        }
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }
}
