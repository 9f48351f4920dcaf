package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Specification import configuration.
 *
 */
public class SpecificationImportConfiguration
extends ImportConfiguration<TrackerDto> {

    /**
     * Attributes by the type instance
     */
    private SpecTypeImportConfiguration<TrackerDto> type;

    /**
     * Attributes by the item instance
     */
    private Map<String, ItemsImportConfiguration> itemMap = new LinkedHashMap<String, ItemsImportConfiguration>();


    /**
     * Item configurations are keyed by name in insertion order. Unlike the spec type field map,
     * the item map is never null, so getItems always returns a collection.
     */
    public SpecificationImportConfiguration() {
        // void
    }


    /**
     * @param name
     * @param description
     */
    public SpecificationImportConfiguration(String name, String description) {
        super(name, description);
    }


    /**
     * @param specification
     */
    public SpecificationImportConfiguration(ImportConfiguration<TrackerDto> specification) {
        super(specification);
    }


    /**
     * @param specification
     * @param type
     * @param items
     */
    public SpecificationImportConfiguration(ImportConfiguration<TrackerDto> specification,
            SpecTypeImportConfiguration<TrackerDto> type,
            Collection<? extends ItemsImportConfiguration> items) {
        super(specification);

        this.type = type;
        setItems(items);
    }


    /**
     * @param tracker
     */
    public SpecificationImportConfiguration(SpecificationImportConfiguration tracker) {
        super(tracker);

        if (tracker != null) {
            // The type is shared with the source, not copied; only clone makes a deep copy of it.
            type = tracker.getType();
            setItems(tracker.getItems());
        }
    }


    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.manager.reqif.ImportConfiguration#clone()
     */
    @Override
    public SpecificationImportConfiguration clone() {
        final SpecificationImportConfiguration copy = (SpecificationImportConfiguration) super.clone();

        if (type != null)
            copy.type = type.clone();

        // Items are cloned one by one so the copy does not share mutable item configurations with
        // the original.
        copy.itemMap = new LinkedHashMap<String, ItemsImportConfiguration>(itemMap.size());
        if (itemMap.size() > 0) {
            for (ItemsImportConfiguration item: itemMap.values()) {
                copy.addItem(item.clone());
            }
        }

        return copy;
    }


    /**
     * Returns the type configuration.
     *
     * @return  the type instance configuration
     */
    public SpecTypeImportConfiguration<TrackerDto> getType() {
        return type;
    }


    /**
     * Sets the type configuration.
     *
     * @param   type    spec type configuration
     */
    public void setType(SpecTypeImportConfiguration<TrackerDto> type) {
        this.type = type;
    }


    /**
     * Returns the item configurations.
     *
     * @return  the item configurations
     */
    public Collection<? extends ItemsImportConfiguration> getItems() {
        // Returns the live map view; changes to the map show through it.
        return itemMap.values();
    }


    /**
     * Sets the item configurations.
     *
     * @param   items   item configurations
     */
    public void setItems(Collection<? extends ItemsImportConfiguration> items) {
        // A later item with the same name replaces an earlier one, and unnamed items are dropped.
        itemMap.clear();

        if (items != null && items.size() > 0) {
            for (ItemsImportConfiguration item: items) {
                if (item != null && item.getName() != null)
                    itemMap.put(item.getName(), item);
            }
        }
    }


    /**
     * Adds a new item configuration.
     *
     * @param   item    item configuration to add
     * @return  <code>true</code> if addition succeeded
     */
    public boolean addItem(ItemsImportConfiguration item) {
        // Keeps the first item for a name and reports false for a duplicate.
        if (item != null && item.getName() != null && !itemMap.containsKey(item.getName())) {
            itemMap.put(item.getName(), item);
            return true;
        }

        return false;
    }


    /**
     * Returns an item configuration.
     *
     * @param   name    name of the item (usually the object type ID)
     * @return  item configuration, if any
     */
    public ItemsImportConfiguration getItem(String name) {
        return itemMap.get(name);
    }


    /**
     * Removes an item.
     *
     * @param   name    name of the item (usually the object type ID)
     * @return  removed item
     */
    public ItemsImportConfiguration removeItem(String name) {
        return itemMap != null
                ? itemMap.remove(name) : null;
    }


    /**
     * Removes all item configurations.
     */
    public void clearItems() {
        itemMap.clear();
    }


    /**
     * Removes all item configurations.
     */
    public void clear() {
        itemMap.clear();
    }


    /**
     * Applies a new import configuration.
     *
     * @param   mapping other import configuration to apply
     */
    public void apply(SpecificationImportConfiguration mapping) {
        if (mapping != null) {
            super.apply(mapping);

            if (type != null) {
                // The type is only updated when this configuration already has one; a type in the
                // mapping is never adopted here.
                type.apply(mapping.getType());
            }

            final Collection<? extends ItemsImportConfiguration> items = mapping.getItems();
            if (items != null && items.size() > 0) {
                for (ItemsImportConfiguration item: items) {
                    if (item == null || item.getName() == null) continue;

                    // As with fields, only items already present here are updated.
                    final ItemsImportConfiguration ours = getItem(item.getName());
                    if (ours != null) {
                        ours.apply(item);
                    }
                }
            }
        }
    }


    /**
     * Validates the configuration.
     *
     * @param   errors  validation warnings will come here
     * @return  validation result, warning messages, if any
     */
    public Map<String, String> validate(Map<String, String> errors) {
        // Only the items are checked here; the type configuration is not validated by this method.
        ItemsImportConfiguration.validateSet(getItems(), errors);

        // Returns the same map that was passed in, so results can be chained.
        return errors;
    }
}
