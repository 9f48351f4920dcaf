/*
 * Edit-comment request body that reuses every AbstractCommentModel field and adds none.
 */
package com.oblavel.codebeamer.controller.rest.v2.model;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "EditComment")
public class EditCommentModel extends AbstractCommentModel {
}
