package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.manager.ProjectRole;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;

import java.util.Collections;
import java.util.List;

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
    private List<TrackerConfigurationDto> trackers = Collections.<TrackerConfigurationDto> emptyList();
    
    /** The list of artifact associations. */
    private List<AssociationDto<?, ?>> associations = Collections.<AssociationDto<?, ?>> emptyList();

    /** The template wiki home page. */
    private ArtifactDto wikiHomePage;

    /** The template navigation page. */
    private ArtifactDto navigationPage;

    /** The template tracker page. */
    private ArtifactDto trackerPage;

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
    public List<TrackerConfigurationDto> getTrackers() {
        return trackers;
    }

    /**
     * Sets the attached trackers.
     */
    public void setTrackers(List<TrackerConfigurationDto> trackers) {
        this.trackers = trackers;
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
