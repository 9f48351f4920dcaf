package com.oblavel.codebeamer.flow.form;

import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * In this java bean we store all the selected components, items and the mode (copy or link) in which
 * the copying/hardlinking should take place.
 */
public class ComponentsToCopySelection implements Serializable {
	/**
	 * Arrays and maps start empty rather than null, but the setters accept null arrays, which
	 * grabIds treats as empty.
	 */
	private String[] components = new String[0];

	private String[] copyFromTemplate = new String[0];
	private String[] defaultInherit = new String[0];

	private Map<String, String[]> componentItems = new HashMap<>();
	private Map<String, String[]> itemsToCopy = new HashMap<>();
	private Map<String, String[]> itemsToInherit = new HashMap<>();

	/**
	 * @return the components
	 */
	public String[] getComponents() {
		return components;
	}

	/**
	 * @param components the components to set
	 */
	public void setComponents(String[] components) {
		this.components = components;
	}

	/**
	 * @return the copyFromTemplate
	 */
	public String[] getCopyFromTemplate() {
		return copyFromTemplate;
	}

	/**
	 * @param copyFromTemplate the copyFromTemplate to set
	 */
	public void setCopyFromTemplate(String[] copyFromTemplate) {
		this.copyFromTemplate = copyFromTemplate;
	}

	/**
	 * @return the defaultInherit
	 */
	public String[] getDefaultInherit() {
		return defaultInherit;
	}

	/**
	 * @param defaultInherit the defaultInherit to set
	 */
	public void setDefaultInherit(String[] defaultInherit) {
		this.defaultInherit = defaultInherit;
	}

	/**
	 * @return the componentItems
	 */
	public Map<String, String[]> getComponentItems() {
		return componentItems;
	}

	/**
	 * @param componentItems the componentItems to set
	 */
	public void setComponentItems(Map<String, String[]> componentItems) {
		this.componentItems = componentItems;
	}

	/**
	 * @return the itemsToCopy
	 */
	public Map<String, String[]> getItemsToCopy() {
		return itemsToCopy;
	}

	/**
	 * @param itemsToCopy the itemsToCopy to set
	 */
	public void setItemsToCopy(Map<String, String[]> itemsToCopy) {
		this.itemsToCopy = itemsToCopy;
	}

	/**
	 * @return the itemsToInherit as map where the key is component type id and values are item ids. These items should
	 * be inherited explicitly.
	 */
	public Map<String, String[]> getItemsToInherit() {
		return itemsToInherit;
	}

	/**
	 * @param itemsToInherit the itemsToInherit as map where the key is component type id and values are item ids.
	 * These items should be inherited explicitly.
	 */
	public void setItemsToInherit(Map<String, String[]> itemsToInherit) {
		this.itemsToInherit = itemsToInherit;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/**
	 * Returns component type ids in the correct form of "user selection"
	 */
	public Map<Integer, Map<Integer, ProjectManager.CopyMode>> getSelectedComponentsMap() {
		// Every selected component gets an entry; types not in copyFromTemplate map to DONT_COPY.
		Set<Integer> componentTypes = grabIds(components);
		if (componentTypes.isEmpty()) {
			// The shared raw empty map is immutable, so callers must not add to it.
			return Collections.EMPTY_MAP;
		}

		Map<Integer, Map<Integer, ProjectManager.CopyMode>> selectedComponents = new HashMap<>(componentTypes.size());
		Set<Integer> selectedTypes = grabIds(getCopyFromTemplate());
		Set<Integer> inheritedTypes = grabIds(getDefaultInherit());

		for (Integer componentType : componentTypes) {
			Map<Integer, ProjectManager.CopyMode> _itemsToCopy = ProjectManager.DONT_COPY;
			if (selectedTypes.contains(componentType)) {
				// if selected for copying...

				Set<Integer> allItemIds = getItems(getComponentItems(), componentType);
				if (!allItemIds.isEmpty()) {
					// if component has items...

					Set<Integer> selectedItems = getItems(getItemsToCopy(), componentType);
					Set<Integer> inheritedItems = getItems(getItemsToInherit(), componentType);

					// Sized for every item plus the ALL entry.
					_itemsToCopy = new HashMap<>(allItemIds.size() + 1);
					// the ALL entry holds the mode of the whole component
					_itemsToCopy.put(ProjectManager.ALL, (inheritedTypes.contains(componentType))
							  ? ProjectManager.CopyMode.LINK
							  : ProjectManager.CopyMode.COPY);

					for (Integer itemId : allItemIds) {
						// An item is linked only if it is both selected and inherited; an
						// inherited but unselected item is still DONT. For example, selected {1,2}
						// and inherited {2} with all items {1,2,3} gives 1=COPY, 2=LINK, 3=DONT.
						_itemsToCopy.put(itemId, (selectedItems.contains(itemId))
								  ? ((inheritedItems.contains(itemId)) ? ProjectManager.CopyMode.LINK : ProjectManager.CopyMode.COPY)
								  : ProjectManager.CopyMode.DONT);
					}
				} else {
					// no items, copy/inherit whole component
					if (inheritedTypes.contains(componentType)) {
						// A component with no listed items is copied or linked as a whole, using
						// the shared LINK_ALL or COPY_ALL maps.
						_itemsToCopy = ProjectManager.LINK_ALL;
					} else {
						_itemsToCopy = ProjectManager.COPY_ALL;
					}
				}
			}

			selectedComponents.put(componentType, _itemsToCopy);
		}
		return selectedComponents;
	}

	private Set<Integer> getItems(Map<String, String[]> itemIdsByComponent, Integer componentType) {
		// The maps are keyed by the component type id as a string, so the Integer is converted
		// before lookup.
		String[] items = itemIdsByComponent.get(String.valueOf(componentType));
		return grabIds(items);
	}

	/**
	 * Returns a set of integers from the values of ids array.
	 */
	private Set<Integer> grabIds(String[] ids) {
		if (ids == null || ids.length == 0) {
			return Collections.emptySet();
		}
		return PersistenceUtils.grabIdSet(new Collection[] { Arrays.asList(ids) });
	}
}
