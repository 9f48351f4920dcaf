package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A criterion to limit the result set of objects to contain only those objects which match
 * the set of specified distinct names in context of any type of objects.
 */
public class QualifiedNames extends Criterion {
	/**
	 * The project directory structure.
	 */
	private Directory project;
	
	/**
	 * The names by directory and type.
	 */
	private Map<Integer, Map<Integer, List<String>>> dirTypeNames = new HashMap<Integer, Map<Integer, List<String>>>();
	
	/**
	 * The SQL expression.
	 */
	private String expression;
	
	/**
	 * Constructs a new QualifiedNames object.
	 * 
	 * @param project the project directory structure.
	 */
	public QualifiedNames(Directory project) {
		super(null);
		this.project = project;
	}
	
	/**
	 * Adds a name to the criteria.
	 * 
	 * @param dirId the directory ID.
	 * @param typeId the object type ID.
	 * @param name the name.
	 */
	public void add(Integer dirId, Integer typeId, String name) {
		if ((typeId != null) && (name != null)) {
			Map<Integer, List<String>> typeNames = dirTypeNames.get(dirId);
			if (typeNames == null) {
				dirTypeNames.put(dirId, typeNames = new HashMap<Integer, List<String>>());
			}
			List<String> names = typeNames.get(typeId);
			if (names == null) {
				typeNames.put(typeId, names = new ArrayList<String>());
			}
			names.add(name);
			// Any addition invalidates the cached SQL, so getExpression() rebuilds it on the next
			// call.
			expression = null;
		}
	}
	
	/**
	 * Adds a name to the criteria.
	 * 
	 * @param dto the artifact.
	 */
	public void add(ArtifactDto dto) {
		if ((dto != null) && (dto.getTypeId() != null) && (dto.getName() != null)) {
			// An artifact without a parent is recorded under a null directory key, which becomes
			// "parent_id IS NULL" in the SQL.
			add((dto.getParent() != null) ? dto.getParent().getId() : null, dto.getTypeId(), dto.getName());
		}
	}
	
	/**
	 * Adds a name to the criteria.
	 * 
	 * @param scopename the scope name (including the slash a separators).
	 * @param typeId the object type ID.
	 * @param name the name.
	 */
	public void add(String scopename, Integer typeId, String name) {
		if ((typeId != null) && (name != null)) {
			Directory.Node dir = project.resolve(scopename);
			// A scope that cannot be resolved falls back to the null directory, meaning top level,
			// instead of being dropped.
			add((dir != null) ? dir.getId() : null, typeId, name);
		}
	}
	
	/**
	 * Adds a name to the criteria.
	 * 
	 * @param typeId the object type ID.
	 * @param path slash or backslash separated scope and name.
	 */
	public void add(Integer typeId, String path) {
		if ((typeId != null) && (path != null)) {
			// Forward slash is preferred, and backslash is only searched when no slash is present.
			// For example, "a/b\c" splits into "a" and "b\c".
			int sepIdx = path.lastIndexOf('/');
			if (sepIdx < 0) {
				sepIdx = path.lastIndexOf('\\');
			}
			if (sepIdx < 0) {
				add((Integer) null, typeId, path);
			} else {
				add(path.substring(0, sepIdx), typeId, path.substring(sepIdx + 1));
			}
		}
	}
	
	/**
	 * Returns <code>true</code> if no criteria have been added.
	 */
	public boolean isEmpty() {
		return dirTypeNames.isEmpty();
	}
	
	/**
	 * @see com.oblavel.codebeamer.persistence.util.Criterion#getExpression()
	 */
	@Override
	public String getExpression() {
		if (!isEmpty() && (expression == null)) {
			DatabaseProvider db = DatabaseProviderFactory.getProvider();
			StringBuilder buf = new StringBuilder(2000);
			boolean first = true;
			// Each directory and type pair becomes one SELECT, and the SELECTs are combined with
			// UNION so that duplicate IDs collapse.
			for (Map.Entry<Integer, Map<Integer, List<String>>> dir : dirTypeNames.entrySet()) {
				for (Map.Entry<Integer, List<String>> type : dir.getValue().entrySet()) {
					if (first) {
						first = false;
					} else {
						buf.append(" UNION ");
					}
					buf.append("SELECT X.id FROM object X INNER JOIN object_revision Y ON Y.object_id = X.id AND Y.revision = X.revision AND Y.name IN (");
					for (Iterator<String> iter = type.getValue().iterator(); iter.hasNext();) {
						// Each name goes through the provider's databaseString(), not raw
						// concatenation.
						buf.append(db.databaseString(iter.next()));
						if (iter.hasNext()) {
							buf.append(',');
						}
					}
					buf.append(")");
					// Every branch is limited to the root project of the directory structure given
					// to the constructor.
					buf.append(" WHERE X.proj_id ").append((project.getRoot().getId() != null) ? "= " + project.getRoot().getId() : "IS NULL");
					buf.append(" AND X.type_id ").append(condition(type.getKey()));
					buf.append(" AND X.parent_id ").append(condition(dir.getKey()));
				}
			}
			expression = buf.toString();
		}
		return (expression != null) ? expression : "";
	}
	
	public static String condition(Integer value) {
		if (value == null) {
			return "IS NULL";
		}
		// values in this group are matched against the whole group
		Set<Integer> wikiPagesDashboards = new HashSet<Integer>();
		wikiPagesDashboards.add(11);
		wikiPagesDashboards.add(6);
		wikiPagesDashboards.add(8);
		
		wikiPagesDashboards.add(31);
		wikiPagesDashboards.add(30);
		wikiPagesDashboards.add(32);
		
		// Any value in this group is widened to match all of its members, whatever column it is
		// applied to. The join order follows HashSet iteration.
		if (wikiPagesDashboards.contains(value)) {
			return " IN (" + StringUtils.join(wikiPagesDashboards, ",") + ")";
		}
		
		return "= " + value;
	}
}
