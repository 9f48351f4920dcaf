package com.oblavel.codebeamer.manager.reqif;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Import mapping of IF spec items to a tracker.
 * <BR/>Source is a REQ-IF spec describing tracker items - might be either the base store or an items hierarchy.
 * <BR/>Target is the tracker where the requirement is mapped to. Can be {@code null} to ignore the spec.
 *
 */
public class ItemsImportConfiguration extends SpecTypeImportConfiguration<TrackerDto> {

  /**
   * The key metadata store for the reference to the item's base type.
   */
  public static final String BASE_TYPE = "baseType";

  /**
   * Specifies the target table, if the object items of the source spec map to a table field within their parent tracker item.
   */
  private TrackerLayoutLabelDto table;

  /**
   * Qualifiers tell apart specs that map to the same tracker and table; see validateSet.
   */
  private List<ItemsQualifier> qualifiers;

  private ItemsImportConfiguration baseType;

  /**
   * Optional list of embedded table items of this spec, if the target fields happen to table fields.
   * <BR/>Keys are the names of the corresponding source (import) tables.
   * @see #table
   * @see #baseType
   */
  private Map<String, ItemsImportConfiguration> tablesMap;

  /**
   * Groups specs by target: tracker compared by name and table by id, which matches the rule used
   * by equals.
   */
  public static class ItemsTargetKey {

    private TrackerDto tracker;
    private TrackerLayoutLabelDto table;

    public ItemsTargetKey(TrackerDto tracker, TrackerLayoutLabelDto table) {
      this.tracker = tracker;
      this.table = table;
    }

    public TrackerDto getTracker() {
      return this.tracker;
    }

    public TrackerLayoutLabelDto getTable() {
      return this.table;
    }

    @Override
    public int hashCode() {
      // Fixed values stand in for a missing tracker name or table id so such keys still hash
      // consistently.
      return (tracker != null && tracker.getName() != null ? tracker.getName().hashCode() : 97) ^ (table != null && table.getId() != null ? table.getId() : 999983);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      } else if (obj instanceof ItemsTargetKey) {
        ItemsTargetKey other = (ItemsTargetKey)obj;
        return NamedDto.compareNames(tracker, other.getTracker()) == 0 && IdentifiableDto.equals(table, other.getTable());
      } else {
        return false;
      }
    }
  }

  /**
   * Map of tracker field ⇒ choice option to distinct two local qualifier configurations having the same set of target fields but with different values.
   */
  public static class QualifierMap extends TreeMap<Integer, String> {

    /**
     * Only fields with a positive id are kept. Values are upper-cased, so values differing only in
     * case count as equal; a missing value maps to null.
     */
    public QualifierMap(List<ItemsQualifier> qualifiers) {
      if (qualifiers != null && qualifiers.size() > 0) {
        for (ItemsQualifier qualifier : qualifiers) {
          if (qualifier != null && qualifier.getField() != null && qualifier.getField().getId() != null && qualifier.getField().getId() > 0) {
            put(qualifier.getField().getId(), qualifier.getValue() != null && qualifier.getValue().getName() != null ? qualifier.getValue().getName().toUpperCase() : null);
          }
        }
      }
    }

  }

  public ItemsImportConfiguration() {
    super();
  }

  public ItemsImportConfiguration(String name, String description) {
    super(name, description);
  }

  public ItemsImportConfiguration(TrackerDto specification) {
    super(specification);
  }

  public ItemsImportConfiguration(TrackerDto specification, Collection<? extends AttributeImportConfiguration> fields) {
    super(specification, fields);
  }

  /**
   * Shallow copy: the qualifier list, base type and embedded specs are shared with the source.
   */
  public ItemsImportConfiguration(ItemsImportConfiguration base) {
    super(base);
    if (base != null) {
      this.table = base.getTable();
      this.qualifiers = base.getQualifiers();
      this.baseType = base.getBaseType();
      setEmbeddedTables(base.getEmbeddedTables());
    }
  }

  @Override
  public ItemsImportConfiguration clone() {
    // Deep copies the qualifiers and embedded specs so changes to the copy do not touch the
    // original; the base type stays shared.
    ItemsImportConfiguration copy = (ItemsImportConfiguration)super.clone();
    if (qualifiers != null) {
      copy.qualifiers = new ArrayList<ItemsQualifier>(qualifiers.size());
      for (ItemsQualifier qualifier : qualifiers) {
        copy.qualifiers.add(qualifier != null ? qualifier.clone() : null);
      }
    }
    if (tablesMap != null) {
      copy.tablesMap = new LinkedHashMap<String, ItemsImportConfiguration>(tablesMap.size());
      for (ItemsImportConfiguration embedded : tablesMap.values()) {
        copy.addEmbeddedTable(embedded.clone());
      }
    }
    return copy;
  }

  public TrackerLayoutLabelDto getTable() {
    return table;
  }

  public void setTable(TrackerLayoutLabelDto table) {
    this.table = table;
  }

  public Collection<? extends ItemsImportConfiguration> getEmbeddedTables() {
    return tablesMap != null ? tablesMap.values() : null;
  }

  public void setEmbeddedTables(Collection<? extends ItemsImportConfiguration> tables) {
    // Embedded specs are re-added one by one, so ones that fail addEmbeddedTable's checks are
    // dropped silently.
    clearEmbeddedTables();
    if (tables != null && tables.size() > 0) {
      this.tablesMap = new LinkedHashMap<String, ItemsImportConfiguration>(tables.size());
      for (ItemsImportConfiguration embedded : tables) {
        addEmbeddedTable(embedded);
      }
    }
  }

  /**
   * Adds an embedded spec describing tracker items residing in or referring to a tracker table field.
   * <BR/>Embedded tables can be added to {@link ItemsImportConfiguration ordinary tracker items} only.
   * <BR/>Embedded tables must refer to the same target tracker as their parent spec object.
   * @return {@code false} if the embedded spec does not fit to this objects, e.g. does not have a target table field or it refers another tracker.
   */
  public boolean addEmbeddedTable(ItemsImportConfiguration embedded) {
    // Only a spec that is not itself a table may hold tables. The embedded spec must name a table
    // and the same tracker, and the first spec under a name wins.
    if (getTable() == null && embedded != null && embedded.getName() != null && embedded.getTarget() != null && embedded.getTable() != null
      && NamedDto.compareNames(getTarget(), embedded.getTarget()) == 0 && (tablesMap == null || !tablesMap.containsKey(embedded.getName()))) {
      if (tablesMap == null) {
        tablesMap = new LinkedHashMap<String, ItemsImportConfiguration>(4);
      }
      tablesMap.put(embedded.getName(), embedded);
      return true;
    }
    return false;
  }

  public ItemsImportConfiguration getEmbeddedTable(String name) {
    return tablesMap != null ? tablesMap.get(name) : null;
  }

  public ItemsImportConfiguration removeEmbeddedTable(String name) {
    return tablesMap != null ? tablesMap.remove(name) : null;
  }

  public void clearEmbeddedTables() {
    if (tablesMap != null) {
      tablesMap.clear();
      tablesMap = null;
    }
  }

  public List<ItemsQualifier> getQualifiers() {
    return qualifiers;
  }

  public void setQualifiers(List<ItemsQualifier> qualifiers) {
    this.qualifiers = qualifiers;
  }

  public ItemsImportConfiguration getBaseType() {
    return baseType;
  }

  public void setBaseType(ItemsImportConfiguration baseType) {
    this.baseType = baseType;
  }

  @Override
  public void clear() {
    qualifiers = null;
    baseType = null;
    clearEmbeddedTables();
    super.clear();
  }

  /**
   * Qualifiers are cloned; a mapping without qualifiers leaves the current ones in place. Base
   * type and embedded tables are not taken over.
   */
  public void apply(ItemsImportConfiguration mapping) {
    if (mapping != null) {
      super.apply(mapping);
      setTable(mapping.getTable());
      List<ItemsQualifier> _qualifiers = mapping.getQualifiers();
      if (_qualifiers != null) {
        qualifiers = new ArrayList<ItemsQualifier>(_qualifiers.size());
        for (ItemsQualifier qualifier : _qualifiers) {
          qualifiers.add(qualifier != null ? qualifier.clone() : null);
        }
      }
    }
  }

  /**
   * Validates an item import definition
   * @param items the set of specs having the specified items as content
   * @param errors map of item label ⇒ error message key
   */
  public static void validateSet(Collection<? extends ItemsImportConfiguration> items, Map<String, String> errors) {
    if (items != null && items.size() > 0) {
      Map<ItemsTargetKey, List<ItemsImportConfiguration>> perTarget = new LinkedHashMap<ItemsTargetKey, List<ItemsImportConfiguration>>(items.size());
      for (ItemsImportConfiguration item : items) {
        if (item != null && item.getName() != null) {
          TrackerDto tracker = item.getTarget();
          if (tracker != null && tracker.getName() != null) {
            // Specs targeting "-IGNORE-" are excluded from the checks; specs without a target are
            // reported under their label, or under their name if there is no label.
            if (!"-IGNORE-".equals(tracker.getName())) { // the special target type for ignored spec items
              ItemsTargetKey targetKey = new ItemsTargetKey(tracker, item.getTable());
              List<ItemsImportConfiguration> sameTarget = perTarget.get(targetKey);
              // Capacity is capped at 10 because most targets receive only a few specs.
              if (sameTarget == null) perTarget.put(targetKey, sameTarget = new ArrayList<ItemsImportConfiguration>(Math.min(10, items.size())));
              sameTarget.add(item);
            }
          } else {
            errors.put(StringUtils.defaultString(item.getString("label"), item.getName()), "import.item.target.missing");
          }
        }
      }
      for (List<ItemsImportConfiguration> sameTarget : perTarget.values()) {
        Set<Integer> qualifierKeys = null;
        Set<QualifierMap> qualifierSet = new HashSet<QualifierMap>(sameTarget.size());
        for (ItemsImportConfiguration item : sameTarget) {
          QualifierMap qualifiers = new QualifierMap(item.getQualifiers()); // collect the fields and values of this qualifier
          if (qualifierKeys == null) {
            // The first spec in a group fixes the required qualifier fields. Later specs must use
            // the same fields with a value combination not seen before, e.g. {5=HIGH} and {5=LOW}
            // can share a target but two {5=HIGH} cannot.
            qualifierKeys = qualifiers.keySet();
            qualifierSet.add(qualifiers);
          } else if (!qualifierKeys.equals(qualifiers.keySet())) {
            // items map to the same target, but missing or having different qualifier fields
            errors.put(StringUtils.defaultString(item.getString("label"), item.getName()), "import.item.qualifiers.invalid");
            // Specs that fail either check are reported and not validated further.
            continue;
          } else if (!qualifierSet.add(qualifiers)) {
            errors.put(StringUtils.defaultString(item.getString("label"), item.getName()), "import.item.qualifiers.duplicate");
            continue;
          }
          item.validate(qualifierKeys, errors);
        }
      }
    }
  }

}
