/*
 * Leaf tree node for one attachment of a wiki page: it allows no children, loads an empty list and
 * is not selectable. Its checkbox model stays unbound because it is not a WikiPageNode. Name and
 * description come from the attachment DTO, with blank values shown as "--".
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;

import java.util.Collection;
import java.util.Collections;

import javax.swing.tree.TreeNode;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.util.string.Strings;

/**
 * TreeNode containing an attachment of a wiki page.
 */
public class AttachmentsNode extends WikiTreeNode<VersionReferenceDto<ArtifactDto>> {

	public AttachmentsNode() {
		super();
	}


	public AttachmentsNode(TreeNode parent, ArtifactRevision<ArtifactDto> attachment) {
		super(parent);
		setContent(attachment);
	}

	@Override
	public void setContent(VersionReferenceDto<ArtifactDto> content) {
		// convert to a plain VersionReferenceDto<ArtifactDto>
		if (content instanceof ArtifactRevision) {
			// Reduced to the plain version reference in the same way as wiki page content.
			content = ((ArtifactRevision<ArtifactDto>) content).getVersionReference();
		}

		super.setContent(content);
	}

	@Override
	public String getName() {
		// A null or blank name becomes "--"; any other name is returned trimmed and
		// markup-escaped, so "<b>" cannot reach the page as a tag.
		String name = StringUtils.trimToNull(getContent().getDto().getName());

		if (name == null){
			return "--";
		}

		// XSS Safety
		return Strings.escapeMarkup(name).toString();
	}

	@Override
	Collection<? extends LazyTreeNode> loadChildren() {
		// An empty list makes isLeaf report true after the one-time load.
		return Collections.emptyList();
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public String getDescription() {
		return AbstractWikiRefNode.renderDescription(getContent().getDto().getDescription());
	}

	@Override
	public String getIcon() {
		return "images/Attachment.gif";
	}


	@Override
	public UserDto getOwner() {
		return getContent().getDto().getOwner();
	}

	@Override
	public boolean getAllowsChildren() {
		// Matches the empty children list, so the tree offers no expansion.
		return false;
	}

}
