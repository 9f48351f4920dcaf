/*
 * Builds keys for named categories. of derives an identifier-safe id from a trimmed name plus its
 * hash, and ofId rebuilds a key from such an id. Equality, hashing and ordering all use the name
 * only.
 */
package com.oblavel.codebeamer.controller.project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CategoryKey implements Comparable<CategoryKey> {
    private String name;
    private String id;

    public static CategoryKey of(final String name) {
        final String safeName = StringUtils.trimToEmpty(name);
        // Spaces become underscores and everything outside letters, digits, hyphen and underscore
        // is dropped, e.g. "Open Tasks!" becomes "Open_Tasks".
        String id = safeName.replaceAll(" ", "_").replaceAll("[^a-zA-Z0-9-_]", "");

        if (StringUtils.isBlank(safeName)) {
            id = String.valueOf(safeName.hashCode());
        } else {
            // Appending the name's hash separates names that clean to the same text, such as "a b"
            // and "a_b".
            id = id + '_' + safeName.hashCode();
        }
        return new CategoryKey(safeName, id);
    }

    public static CategoryKey ofId(final String id) {
        String name = "";
        if (id.contains("_")) {
            // The name is only the text before the first underscore, so "Open_Tasks_123" gives the
            // name "Open"; a null id throws.
            name = id.split("_")[0];
        }
        return new CategoryKey(name, id);
    }

    public static List<CategoryKey> of(Collection<String> names) {
        final List<CategoryKey> result = new ArrayList<>(names.size());
        for (String name : names) {
            result.add(of(name));
        }
        return result;
    }

    private CategoryKey(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CategoryKey)) return false;
        CategoryKey that = (CategoryKey) o;
        // The id plays no part in equality, so keys with the same name but different ids are
        // equal.
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public int compareTo(CategoryKey o) {
        // Ordering ignores case while equals does not, so "a" and "A" compare as 0 yet are not
        // equal.
        return this == o || this.equals(o) ? 0 : this.getName().compareToIgnoreCase(o.getName());
    }

    @Override
    public String toString() {
        return "CategoryKey{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                '}';
    }
}
