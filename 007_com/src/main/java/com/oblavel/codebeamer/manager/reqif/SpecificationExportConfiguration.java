package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;

/**
 * Specification export configuration.
 */
public class SpecificationExportConfiguration
extends ExportConfiguration {

    /**
     * Exported specification attributes
     */
    private ItemsExportConfiguration config;


    /**
     * Creates new specification configuration.
     *
     * @param   origin  specification to export
     * @param   config      exported specification attributes
     */
    public SpecificationExportConfiguration(ImportConfiguration<TrackerDto> origin, ItemsExportConfiguration config) {
        // Pairs the inherited export identity with the attribute configuration used for the
        // specification itself.
        super(origin);

        this.config = config;
    }


    /**
     * @param tracker
     * @param id
     * @param config
     */
    public SpecificationExportConfiguration(TrackerDto tracker, String id,
            ItemsExportConfiguration config) {
        // The id is passed to the superclass unchanged; callers such as addDefaultSpecification
        // build it from a repository name and tracker ID.
        super(tracker, id);

        this.config = config;
    }


    /**
     * Returns the specification attributes.
     * @return  the specification attributes
     */
    public ItemsExportConfiguration getConfig() {
        return config;
    }

}
