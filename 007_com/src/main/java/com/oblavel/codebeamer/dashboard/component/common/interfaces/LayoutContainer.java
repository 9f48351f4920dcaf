/*
 * Defines a Jackson-serializable layout component that holds children: callers can find a child by
 * ID, flatten the tree into its widgets, or rewrite IDs after an import using a nested integer map
 * and the request.
 */
package com.oblavel.codebeamer.dashboard.component.common.interfaces;

import com.oblavel.codebeamer.dashboard.component.serializer.JacksonSerializableObject;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A LayoutContainer is a component that may contain other components
 */
public interface LayoutContainer extends LayoutComponent, JacksonSerializableObject {

	public LayoutComponent getChildById(String id);

	public List<Widget> flattenHierarchy();

	public void replaceIdsAfterImport(Map<Integer, Map<Integer, Integer>> containerAssociationIdMapping, HttpServletRequest request);

}
