package com.oblavel.codebeamer.manager.util;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents a project.
 * 
 */
public class ProjectConfiguration extends ProjectDto {

    /** The list of project roles. */
    private List<ProjectRole> roles = Collections.<ProjectRole> emptyList();

    /** The references for artifacts. */
    private List<ArtifactConfiguration> artifacts = Collections.<ArtifactConfiguration> emptyList();
    
    /** The references for trackers. */
    private Collection<? extends TrackerConfigurationDto> trackers = Collections.<TrackerConfigurationDto> emptyList();
    
    /** The list of artifact associations. */
    private List<AssociationDto<?, ?>> associations = Collections.<AssociationDto<?, ?>> emptyList();

    /** The template wiki home page. */
    private ArtifactDto wikiHomePage;

    /** The template navigation page. */
    private ArtifactDto navigationPage;

    /** The template tracker page. */
    private ArtifactDto trackerPage;

    /** The top level wiki pages. */
    private List<ArtifactDto> topLevelPages;

    /** Tells which artifacts (e.g. trackers) of this configuration are new. */
    private Predicate<ArtifactDto> newArtifactPredicate;

    /** Tells which tracker items of this configuration are new. */
    private Predicate<TrackerItemDto> newItemPredicate;

    /** Sets the ids of the new tracker items project wide. */
    private TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter;

    /** The imported references and the tracker items they became. */
    private Map<ReferenceDto<ReferableDto>, ReferenceDto<TrackerItemDto>> references;

    /**
     * Constructor with id.
     * 
     * @param id the project id
     */
    public ProjectConfiguration(Integer id) {
        super(id, null);
    }

    /**
     * Copy constructor.
     * 
     * @param other the other project
     */
    public ProjectConfiguration(ProjectDto other) {
        super(other);
    }

    /**
     * Sets the trimmed name and replaces the old name in the names and descriptions of the template pages.
     */
    @Override
    public void setName(String name) {
        // Blank or null names are ignored entirely and keep the old name.
        if ((name = StringUtils.trimToNull(name)) != null) {
            String oldName = getName();
            super.setName(name);
            // The old name is replaced in each template page name and description so they follow a
            // rename; e.g. renaming "Alpha" to "Beta" turns "Alpha Wiki" into "Beta Wiki". Pages
            // set after the rename are not updated.
            if (!StringUtils.equals(name, oldName)) {
                if (wikiHomePage != null) {
                    wikiHomePage.setName(StringUtils.replace(wikiHomePage.getName(), oldName, name));
                    wikiHomePage.setDescription(StringUtils.replace(wikiHomePage.getDescription(), oldName, name));
                }
                if (navigationPage != null) {
                    navigationPage.setName(StringUtils.replace(navigationPage.getName(), oldName, name));
                    navigationPage.setDescription(StringUtils.replace(navigationPage.getDescription(), oldName, name));
                }
                if (trackerPage != null) {
                    trackerPage.setName(StringUtils.replace(trackerPage.getName(), oldName, name));
                    trackerPage.setDescription(StringUtils.replace(trackerPage.getDescription(), oldName, name));
                }
            }
        }
    }

    /**
     * Returns the attached roles.
     */
    public List<ProjectRole> getRoles() {
        return roles;
    }

    /**
     * Sets the attached roles.
     */
    public void setRoles(List<ProjectRole> roles) {
        this.roles = roles;
    }

    /**
     * Returns the wiki home page.
     */
    public ArtifactDto getWikiHomePage() {
        return wikiHomePage;
    }

    /**
     * Sets the wiki home page.
     */
    public void setWikiHomePage(ArtifactDto wikiHomePage) {
        this.wikiHomePage = wikiHomePage;
    }

    /**
     * Returns the navigation page.
     */
    public ArtifactDto getNavigationPage() {
        return navigationPage;
    }

    /**
     * Sets the navigation page.
     */
    public void setNavigationPage(ArtifactDto navigationPage) {
        this.navigationPage = navigationPage;
    }

    /**
     * Returns the tracker page.
     */
    public ArtifactDto getTrackerPage() {
        return trackerPage;
    }

    /**
     * Sets the tracker page.
     */
    public void setTrackerPage(ArtifactDto trackerPage) {
        this.trackerPage = trackerPage;
    }

    /**
     * Returns the attached artifacts.
     */
    public List<ArtifactConfiguration> getArtifacts() {
        return artifacts;
    }

    /**
     * Sets the attached artifacts.
     */
    public void setArtifacts(List<ArtifactConfiguration> artifacts) {
        this.artifacts = artifacts;
    }

    /**
     * Returns the attached trackers.
     */
    public Collection<? extends TrackerConfigurationDto> getTrackers() {
        return trackers;
    }

    /**
     * Sets the attached trackers.
     */
    public void setTrackers(Collection<? extends TrackerConfigurationDto> trackers) {
        this.trackers = trackers;
    }

    /**
     * Get the configurable tracker upon the specified tracker name.
     */
    public TrackerConfigurationDto getTracker(String name) {
        if (name != null && trackers != null) {
            for (TrackerConfigurationDto existing : trackers) {
                if (existing != null && existing.getTracker() != null && name.equals(existing.getTracker().getName())) {
                    return existing;
                }
            }
        }
        return null;
    }

    /**
     * Adds the tracker configuration unless one with the same tracker name exists already.
     */
    public boolean addTracker(TrackerConfigurationDto tracker) {
        if (tracker != null && tracker.getTracker() != null
                && (tracker.getTracker().getName() == null || getTracker(tracker.getTracker().getName()) == null)) {
            List<TrackerConfigurationDto> result = (trackers != null) ? new ArrayList<TrackerConfigurationDto>(trackers) : new ArrayList<TrackerConfigurationDto>();
            result.add(tracker);
            trackers = result;
            return true;
        }
        return false;
    }

    /**
     * Removes the tracker configuration upon the specified tracker name.
     */
    public TrackerConfigurationDto removeTracker(String name) {
        TrackerConfigurationDto existing = getTracker(name);
        if (existing != null) {
            List<TrackerConfigurationDto> result = new ArrayList<TrackerConfigurationDto>(trackers);
            result.remove(existing);
            trackers = result;
        }
        return existing;
    }

    /**
     * Returns the top level wiki pages.
     */
    public List<ArtifactDto> getTopLevelPages() {
        return topLevelPages;
    }

    /**
     * Sets the top level wiki pages.
     */
    public void setTopLevelPages(List<ArtifactDto> topLevelPages) {
        this.topLevelPages = topLevelPages;
    }

    /**
     * Returns the predicate that tells which artifacts (e.g. trackers) are new.
     */
    public Predicate<ArtifactDto> getNewArtifactPredicate() {
        return newArtifactPredicate;
    }

    /**
     * Sets the predicate that tells which artifacts (e.g. trackers) are new.
     */
    public void setNewArtifactPredicate(Predicate<ArtifactDto> newArtifactPredicate) {
        this.newArtifactPredicate = newArtifactPredicate;
    }

    /**
     * Returns the predicate that tells which tracker items are new.
     */
    public Predicate<TrackerItemDto> getNewItemPredicate() {
        return newItemPredicate;
    }

    /**
     * Sets the predicate that tells which tracker items are new.
     */
    public void setNewItemPredicate(Predicate<TrackerItemDto> newItemPredicate) {
        this.newItemPredicate = newItemPredicate;
    }

    /**
     * Returns true if the tracker is new (not yet stored).
     */
    public boolean isNew(TrackerDto tracker) {
        return tracker != null && newArtifactPredicate != null && newArtifactPredicate.apply(tracker);
    }

    /**
     * Returns true if the tracker item is new (not yet stored).
     */
    public boolean isNew(TrackerItemDto item) {
        return item != null && newItemPredicate != null && newItemPredicate.apply(item);
    }

    /**
     * Returns the setter of the new tracker item ids, project wide.
     */
    public TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> getDeferredItemIdSetter() {
        return deferredItemIdSetter;
    }

    /**
     * Sets the setter of the new tracker item ids, project wide.
     */
    public void setDeferredItemIdSetter(TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter) {
        this.deferredItemIdSetter = deferredItemIdSetter;
    }

    /**
     * Sets the imported references and the tracker items they became.
     */
    public void setReferences(Map<ReferenceDto<ReferableDto>, ReferenceDto<TrackerItemDto>> references) {
        this.references = references;
    }

    /**
     * Returns the artifact associations of this project.
     */
    public List<AssociationDto<?, ?>> getAssociations() {
        return associations;
    }

    /**
     * Sets the artifact associations of this project. 
     */
    public void setAssociations(List<AssociationDto<?, ?>> associations) {
        this.associations = associations;
    }
}
