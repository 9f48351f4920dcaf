/*
 * Gives named accessors for Mantis-specific bug data on top of the generic tracker item, each tied
 * to a fixed numbered slot: three choice lists (0 to 2) and seven custom text fields (0 to 6).
 * MantisImporter also uses several of these slots by number, such as custom field 4 and choice
 * list 2, so a slot must not be renumbered here alone.
 */
package com.oblavel.codebeamer.importer.mantis;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import java.util.List;

/**
 * Extended object model for Mantis bugs, including Mantis specific fields.
 *
 */
public class MantisBugDto extends TrackerItemDto {

    public List getReproducibility() {
        return getChoiceList(0);
    }

    public void setReproducibility(List value) {
        setChoiceList(0, value);
    }

    public List getProjection() {
        return getChoiceList(1);
    }

    public void setProjection(List value) {
        setChoiceList(1, value);
    }

    /**
     * Choice list 2 carries the project's own custom field values; MantisImporter reads it, clears
     * it, and then writes each value into the field it maps to.
     */
    public List getCustomFieldValues() {
        return getChoiceList(2);
    }

    public void setCustomFieldValues(List value) {
        setChoiceList(2, value);
    }

    public String getStepsToReproduce() {
        return getCustomField(0);
    }

    public void setStepsToReproduce(String value) {
        setCustomField(0, value);
    }

    public String getAdditionalInfo() {
        return getCustomField(1);
    }

    public void setAdditionalInfo(String value) {
        setCustomField(1, value);
    }

    public String getOSBuild() {
        return getCustomField(2);
    }

    public void setOSBuild(String value) {
        setCustomField(2, value);
    }

    public String getBuild() {
        return getCustomField(3);
    }

    public void setBuild(String value) {
        setCustomField(3, value);
    }

    /**
     * Holds a Mantis bug id as text; the importer turns it into the imported item id, and a value
     * of "0" becomes null.
     */
    public String getDuplicateId() {
        return getCustomField(4);
    }

    public void setDuplicateId(String value) {
        setCustomField(4, value);
    }

    public String getProfileId() {
        return getCustomField(5);
    }

    public void setProfileId(String value) {
        setCustomField(5, value);
    }

    public String getViewState() {
        return getCustomField(6);
    }

    public void setViewState(String value) {
        setCustomField(6, value);
    }
}
