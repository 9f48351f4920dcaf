package com.oblavel.codebeamer.controller.form;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

/**
 * Form of an artifact (such as a directory) to create in a project: the form is the artifact itself,
 * as its validator reads it.
 */
public class ProjectArtifactForm extends ArtifactDto {
}
