package com.oblavel.codebeamer.controller.rest.v2.model.tracker;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Configuration of a tracker, as attached to a tracker reference.
 */
@Schema(name = "TrackerConfiguration", description = "Configuration of a tracker")
public class TrackerConfigurationModel {
}
