package com.oblavel.codebeamer.controller.dndupload;

import com.oblavel.codebeamer.ajax.JsonView;

/**
 * Extension of <code>JsonView</code> for the DND upload purposes.
 */
public class DndJsonView extends JsonView {

	/**
	 * Plain text rather than JSON, with UTF-8, is used as the response type for upload responses.
	 */
	private static final String CONTENT_TYPE = "text/plain;charset=UTF-8";

	/**
	 * Successful upload result
	 */
	public static final DndJsonView DND_TRUE = new DndJsonView( "{\"success\":true}" );

	/**
	 * Failed upload result
	 */
	public static final DndJsonView DND_FALSE = new DndJsonView( "{\"success\":false}" );

	public DndJsonView() {
		this( null );
	}

	public DndJsonView(String json) {
		super( json );
		// The type is set both as a header and as the view's content type so the two agree.
		super.addHeader( "Content-Type", CONTENT_TYPE );
		super.setContentType( CONTENT_TYPE );
	}

}
