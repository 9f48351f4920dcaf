package com.oblavel.codebeamer.ui.view;

import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;

/**
 * An item of the top menu (see {@link TopMenuRenderer}), configured with two more options: whether
 * the current page is passed to the item's URL as the login target, and whether the URL opens in
 * an inline popup.
 */
@SuppressWarnings("serial")
public class TopMenuActionItem extends ActionItem {

	/**
	 * Both options default to false when they are not configured: no login target is added to the
	 * URL, and the URL does not open in a popup.
	 */
	private boolean useRequestUriAsLoginTarget;

	private boolean openInPopup;

	public boolean isUseRequestUriAsLoginTarget() {
		return useRequestUriAsLoginTarget;
	}

	public void setUseRequestUriAsLoginTarget(boolean useRequestUriAsLoginTarget) {
		this.useRequestUriAsLoginTarget = useRequestUriAsLoginTarget;
	}

	public boolean isOpenInPopup() {
		return openInPopup;
	}

	public void setOpenInPopup(boolean openInPopup) {
		this.openInPopup = openInPopup;
	}
}
