/*
 * Carries one wiki tree entry: the artifact DTO, its URL, and flags marking it as a hierarchical
 * child, a linked page, or both; getArtifactId recovers the numeric ID from the node ID.
 */
package com.oblavel.codebeamer.ajax.tree.wikitree;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.oblavel.codebeamer.ajax.tree.SelectableTreeNode;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import org.apache.log4j.Logger;

/**
 * Wiki Tree node data (TOC). Uses ArtifactDto's id.
 */
public class WikiTreeNode extends SelectableTreeNode {
	private static final Logger logger = Logger.getLogger(WikiTreeNode.class);

	private ArtifactDto dto;
	private String urlLink;
	private boolean children;
	private boolean linked;

	public WikiTreeNode(String id, String label, String urlLink, ArtifactDto dto, boolean children, boolean linked) {
		super(id, label);
		this.urlLink = urlLink;
		this.dto = dto;
		this.children = children;
		this.linked = linked;
	}

	public ArtifactDto getDto() {
		return dto;
	}

	public String getUrlLink() {
		return urlLink;
	}

	@JsonIgnore
	public boolean isChildren() {
		return children;
	}

	public boolean isLinked() {
		return linked;
	}
	
	/**
	 * Takes the text after the first dash and before any slash, so "6-1234/5" gives "1234" and
	 * then 1234; without a dash the whole ID is used, and a non-numeric part yields null silently.
	 */
	public Integer getArtifactId(){
		try{			
			String id = this.getId();
			id = id.substring(id.indexOf("-")+1);
			if(id.contains("/")){
				id = id.substring(0,id.indexOf("/"));
			}
			
			return Integer.valueOf(id);
		}catch(NumberFormatException nfe){
			// no-op
		} catch (Exception e) {
			logger.warn(e.getMessage(), e);
		}
		return null;
	}
}
