package com.oblavel.codebeamer.ajax.tree.caching;

import java.util.Map;

import org.apache.commons.collections.map.ReferenceMap;

/**
 * The actual cache structure 
 **/
class TreeDataCache {

	/**
	 * Key of the cache
	 */
	private Object treeId;

	/**
	 * Cached getSubNodes() results, keyed by node id
	 */
	@SuppressWarnings("rawtypes")
	Map subNodesCache = new NullSafeMap(new ReferenceMap(ReferenceMap.SOFT, ReferenceMap.SOFT));
	
	/**
	 * Cached getParentNodeId() results, keyed by node id
	 */
	Map parentNodeIdCache = new NullSafeMap(new ReferenceMap(ReferenceMap.SOFT, ReferenceMap.SOFT));


	public TreeDataCache(Object treeId) {
		this.treeId = treeId;
		clear();
	}


	/**
	 * Swaps in new soft-referenced maps instead of emptying the old ones. Entries may vanish under
	 * memory pressure, so a miss is always normal.
	 */
	public void clear(){
		this.subNodesCache = new NullSafeMap(new ReferenceMap(ReferenceMap.SOFT, ReferenceMap.SOFT));
		this.parentNodeIdCache = new NullSafeMap(new ReferenceMap(ReferenceMap.SOFT, ReferenceMap.SOFT));
	}


	@Override
	public String toString() {
		return "TreeDataCache[treeId="+treeId+"]";
	}	
}
