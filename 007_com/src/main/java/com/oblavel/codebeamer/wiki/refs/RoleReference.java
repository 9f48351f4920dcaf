/*
 * Renders a role reference as a span holding the role name, directly in this element. A coloured
 * entity icon follows unless the object is a wiki page or the context variable turns icons off.
 */
package com.oblavel.codebeamer.wiki.refs;

import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.ui.view.ColoredEntityIconProvider;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.ReferenceElement;

import org.jdom.Element;

/**
 * Reference to Role.
 */
public class RoleReference extends ReferenceElement<RoleDto> {

	/**
	 * @param text
	 * @param reference
	 */
	public RoleReference(String text, ReferenceDto<? extends RoleDto> reference) {
		super(text, reference);
	}

	/*
	 * @see com.oblavel.codebeamer.wiki.ReferenceElement#render(com.oblavel.codebeamer.wiki.CodeBeamerWikiContext, com.oblavel.codebeamer.persistence.dto.base.ReferableDto)
	 */
	@Override
	public void render(CodeBeamerWikiContext context, RoleDto role) {
		ReferenceElement ele = this;
	    // If the reference is a ReferenceDto, its attached DTO replaces it, so the icon is picked
	    // for the entity rather than the wrapper.
	    ReferableDto object = getReference();
		ele.addContent(new Element("span").addContent(role.getName()));

		if (object instanceof ReferenceDto<?>) {
			object = ((ReferenceDto<?>)object).getDto();
		}
		// Icons are skipped only when the variable is exactly Boolean.FALSE; an absent or other
		// value keeps them.
		if (!(object instanceof WikiPageDto) && !Boolean.FALSE.equals(context.getVariable("codebeamer.useOutlinkImage"))) {
			ColoredEntityIconProvider coloredEntityIconProvider = ColoredEntityIconProvider.getInstance();
			String imgUrl = context.buildLink(coloredEntityIconProvider.getIconUrl(object));
			// The background colour comes from the same provider as the icon, so the two match per
			// entity.
			ele.addContent(new Element("img")
					.setAttribute("src", imgUrl)
					.setAttribute("style", String.format("background-color:%s; margin-left:2px;", coloredEntityIconProvider.getIconBgColor(object))));
		}
	}
}
