/*
 * Leaf tree node for one attachment comment of a wiki page: it shows the trimmed filename and the
 * description, reports the submitter as owner, has no children and cannot be selected.
 */
package com.oblavel.codebeamer.wicket.pages.wikistructurebrowser.model;

import com.oblavel.codebeamer.persistence.dto.ArtifactCommentDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Collection;
import java.util.Collections;

import javax.swing.tree.TreeNode;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.util.string.Strings;

public class AttachmentsNode  extends WikiTreeNode<ArtifactCommentDto> {
	public AttachmentsNode() {
		super();
	}

	public AttachmentsNode(TreeNode parent, ArtifactCommentDto attachment) {
		super(parent);
		setContent(attachment);
	}

	/**
	 * A blank or null filename shows as --; otherwise markup characters such as < and & in the
	 * name are escaped before it is returned.
	 */
	@Override
	public String getName() {
		String filename = StringUtils.trimToNull(getContent().getFilename());
		if (filename == null) {
			return "--";
		}
		return Strings.escapeMarkup(filename).toString();
	}

	/**
	 * Always empty, in line with getAllowsChildren returning false.
	 */
	@Override
	Collection<? extends LazyTreeNode> loadChildren() {
		return Collections.emptyList();
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public String getDescription() {
		return AbstractWikiRefNode.renderDescription(getContent().getDescription());
	}

	@Override
	public String getIcon() {
		return "/images/Attachment.gif";
	}

	@Override
	public UserDto getOwner() {
		return getContent().getSubmitter();
	}

	@Override
	public boolean getAllowsChildren() {
		return false;
	}

}
