/*
 * Holds the reply text plus a flag telling executeCommand that a dialog was opened instead.
 */
package com.oblavel.codebeamer.chatops;

public class AddCommentMessageData extends SimpleTextAwareMessageData {

	private boolean openDialog;

	public boolean isOpenDialog() {
		return openDialog;
	}

	public void setOpenDialog(boolean openDialog) {
		this.openDialog = openDialog;
	}

}
