/*
 * Wraps a BranchDto as a tree node with a caller-supplied level and a mutable child list, and
 * flattens a node or a list of nodes into depth-first pre-order lists.
 */
package com.oblavel.codebeamer.controller.support.branch;

import com.oblavel.codebeamer.persistence.dto.BranchDto;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

public class BranchNode {

	private final BranchDto branch;

	private final int level;

	private final List<BranchNode> children = new ArrayList<BranchNode>();
	
	private final Integer id;

	private final String name;

	/**
	 * Name and id are read once here, so a null branch throws NullPointerException and later
	 * changes to the BranchDto do not show in getName or getId.
	 */
	public BranchNode(BranchDto branch, int level) {
		this.branch = branch;
		this.level = level;
		this.name = branch.getName();
		this.id = branch.getId();
	}
	
	public BranchDto getBranch() {
		return branch;
	}
	
	public int getLevel() {
		return level;
	}
	
	public List<BranchNode> getChildren() {
		return children;
	}
	
	public void addChildren(List<BranchNode> nodes) {
		children.addAll(nodes);
	}
	
	public void addChild(BranchNode node) {
		children.add(node);
	}

	/**
	 * Pre-order: a root with children A (which has child C) and B gives [root, A, C, B].
	 */
	public List<BranchNode> flatten() {
		List<BranchNode> result = new ArrayList<BranchNode>();
		result.add(this);
		
		for (BranchNode childNode : children) {
			result.addAll(childNode.flatten());
		}
		
		return result;
	}
	
	public static List<BranchNode> flatten(List<BranchNode> nodes){
		List<BranchNode> result = new ArrayList<BranchNode>();
		if(CollectionUtils.isEmpty(nodes)){
			return result;
		}
		
		for(BranchNode node : nodes){
			result.addAll(node.flatten());
		}
		
		return result;
	}

	public String getName() {
		return this.name;
	}

	public Integer getId() {
		return this.id;
	}

}
