/*
 * Post-comment request body that reuses every AbstractCommentModel field and adds none.
 */
package com.oblavel.codebeamer.controller.rest.v2.model;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "PostComment")
public class PostCommentModel extends AbstractCommentModel {
}
