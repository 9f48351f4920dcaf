/*
 * Keeps the property-to-field mappings of the search indexers and lets a loaded list override
 * them. setPfaList stores a list and at once merges it into the list of the indexer named between
 * square brackets in each entry's property, matching by property name and field and appending
 * copies of entries that match nothing. Lookups go from a DTO class to an indexer class to that
 * indexer's own list. writePropertiesToFields dumps every list as XML bean definitions in the same
 * "[indexer]property" form the merge parses, so a written file can be loaded back.
 */
package com.oblavel.codebeamer.search;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.EntityLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WikiPageDto;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections.ComparatorUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.log4j.Logger;

public class PropertiesToFieldsCollector {
	private static final Logger logger = Logger.getLogger(PropertiesToFieldsCollector.class);
	/**
	 * List last passed to setPfaList; the merge sorts it in place, so the order of the caller's
	 * list changes too.
	 */
	private List<PropertyFieldAssignment> pfaList;

	protected List<PropertyFieldAssignment> getPfaList() {
		return pfaList;
	}

	public void setPfaList(List<PropertyFieldAssignment> pfaList) {
		this.pfaList=pfaList;
		updatePropertiesToFields();
	}


	/**
	 * binds {@link DtoIndexer} class and it's IndexWriter properties. 
	 */
	protected List<PropertyFieldAssignment> getIndexerPfaList(String className) {
		// Matches on the end of the name, so both simple and fully qualified class names work; a
		// null or unknown name falls through to the empty list. Each branch builds a new indexer
		// only to reach its list.
		if (StringUtils.endsWith(className, "WikiPageIndexer")) {
			return (new WikiPageIndexer()).getDtoPropertiesToFields();
		} else if (StringUtils.endsWith(className, "ArtifactIndexer")) {
			return (new ArtifactIndexer()).getDtoPropertiesToFields();
		} else if (StringUtils.endsWith(className, "ProjectIndexer")) {
			return (new ProjectIndexer()).getDtoPropertiesToFields();
		} else if (StringUtils.endsWith(className, "TrackerItemIndexer")) {
			return (new TrackerItemIndexer()).getDtoPropertiesToFields();
		} else if (StringUtils.endsWith(className, "UserIndexer")) {
			return (new UserIndexer()).getDtoPropertiesToFields();
		} else if (StringUtils.endsWith(className, "EntityLabelIndexer")){
			return (new EntityLabelIndexer()).getDtoPropertiesToFields();
		}

		return ListUtils.EMPTY_LIST;
	}

	public Map<String, List<PropertyFieldAssignment>> getAllOrderedPropertiesToFields(){
		// TreeMap orders the entries by fully qualified indexer name, which fixes the order in
		// which writePropertiesToFields emits them.
		Map<String, List<PropertyFieldAssignment>> classPfaMap=new TreeMap<String, List<PropertyFieldAssignment>>();
		classPfaMap.put(EntityLabelIndexer.class.getName(),(getIndexerPfaList(EntityLabelIndexer.class.getName())));
		classPfaMap.put( ArtifactIndexer.class.getName(), getIndexerPfaList( ArtifactIndexer.class.getName() ) );
		classPfaMap.put( ProjectIndexer.class.getName(),getIndexerPfaList( ProjectIndexer.class.getName() ) );
		classPfaMap.put( TrackerItemIndexer.class.getName(),getIndexerPfaList( TrackerItemIndexer.class.getName() ));
		classPfaMap.put( UserIndexer.class.getName(),getIndexerPfaList(UserIndexer.class.getName()));
		classPfaMap.put(WikiPageIndexer.class.getName(),getIndexerPfaList(WikiPageIndexer.class.getName()));
		return classPfaMap;
	};

	public List<PropertyFieldAssignment> getPropertiesToFieldsForIndexer(Class indexerClass){
		// A null class yields the empty list instead of an exception.
		return ((indexerClass!=null)? getIndexerPfaList(indexerClass.getName()):ListUtils.EMPTY_LIST);
	}
	
	public List<PropertyFieldAssignment> getPropertiesToFieldsForDto(Class dtoClass){
		// isAssignableFrom lets subclasses of a DTO map to the same indexer, and the first
		// matching branch wins when one DTO type extends another; a null or unmatched class gets
		// the empty list.
		if(dtoClass!=null){
			//filter by Dto class
			if(WikiPageDto.class.isAssignableFrom(dtoClass))
				return getPropertiesToFieldsForIndexer(WikiPageIndexer.class);
			else if(ArtifactDto.class.isAssignableFrom(dtoClass))
				return getPropertiesToFieldsForIndexer(ArtifactIndexer.class);
			else if(ProjectDto.class.isAssignableFrom(dtoClass))
				return getPropertiesToFieldsForIndexer(ProjectIndexer.class);
			else if(UserDto.class.isAssignableFrom(dtoClass))
				return getPropertiesToFieldsForIndexer(UserIndexer.class);
			else if(TrackerItemDto.class.isAssignableFrom(dtoClass))
				return getPropertiesToFieldsForIndexer(TrackerItemIndexer.class);
			else  if(EntityLabelDto.class.isAssignableFrom(dtoClass))
				  return getPropertiesToFieldsForIndexer(EntityLabelIndexer.class);
		}
		return ListUtils.EMPTY_LIST;
	}

	public void writePropertiesToFields(Writer out) throws IOException {
		 Map<String, List<PropertyFieldAssignment>> fullClassPfaMap = getAllOrderedPropertiesToFields();
		// Falls back to \n when the line.separator system property is missing.
		String eol=StringUtils.defaultString(System.getProperty("line.separator"), "\n");
		for(String key:fullClassPfaMap.keySet()){
			List<PropertyFieldAssignment> classList=fullClassPfaMap.get(key);	
			for(PropertyFieldAssignment pfa : classList) {
				out.write("<bean class=\"com.oblavel.codebeamer.search.PropertyFieldAssignment\">"+eol);
				// The key is the full indexer class name, e.g.
				// [com.oblavel.codebeamer.search.UserIndexer]name, which updatePropertiesToFields
				// splits back into indexer and property name.
				out.write("\t<property name=\"property\"><value>["+key+"]" + pfa.getProperty() + "</value></property>"+eol);
				out.write("\t<property name=\"field\"><value>" + pfa.getField() + "</value></property>"+eol);
				out.write("\t<property name=\"boost\"><value>" + pfa.getBoost() + "</value></property>"+eol);
				out.write("\t<property name=\"store\"><value>" + pfa.getStore() + "</value></property>"+eol);
				out.write("\t<property name=\"indexing\"><value>" + pfa.getIndexing() + "</value></property>"+eol);
				out.write("</bean>"+eol);			
			}
		}
		out.flush();
		// The writer is closed here, so the caller cannot write to it afterwards.
		out.close();
		logger.debug("Written "+fullClassPfaMap.size()+" property to field value." );
	}

	public void updatePropertiesToFields() {
		updatePropertiesToFields(this.pfaList);	
	}  

	/**
	 * The indexer is the text between '[' and ']' in the property, and the plain name is the
	 * trimmed text after ']'. An entry whose plain name and field both equal those of an existing
	 * entry overwrites that entry's boost, store, indexing and expression. A null or empty list
	 * changes nothing.
	 */
	private void updatePropertiesToFields(List<PropertyFieldAssignment> loadedPfaList) {
		if(loadedPfaList!=null && !loadedPfaList.isEmpty()){
			// Sorting fixes the processing order: if two loaded entries match the same existing
			// entry, the one sorted later, with the lower or equal boost, overwrites the other.
			sortByBoostAndName(loadedPfaList, false);
			List<PropertyFieldAssignment> defaultPfaList = null;

			for(PropertyFieldAssignment pfa : loadedPfaList) {
				String className = StringUtils.substringBetween(pfa.getProperty(), "[", "]");
				defaultPfaList = getIndexerPfaList(className);
				String propertyName = StringUtils.trim(StringUtils.substringAfter(pfa.getProperty(), "]"));

				boolean updated = false;
				//update existing objects  
				for(PropertyFieldAssignment defaultPfa : defaultPfaList) {
					if(StringUtils.equals(defaultPfa.getProperty(),propertyName)&& StringUtils.equals(defaultPfa.getField(), pfa.getField())) {
						defaultPfa.setField(pfa.getField());
						defaultPfa.setBoost(pfa.getBoost());
						defaultPfa.setStore(pfa.getStore());
						defaultPfa.setIndexing(pfa.getIndexing());
						defaultPfa.setExpression(pfa.getExpression());
						if(logger.isDebugEnabled())
							logger.debug("Set property <"+propertyName+">" + " to field for <"+className+"> to <"+pfa.toString()+">");
						updated = true;
					}					
				}
				if (!updated) {
					//add a copy with the plain property name
					if(logger.isDebugEnabled())
						logger.debug("Added property <"+propertyName+">" + " to field for <"+className+"> to <"+pfa.toString()+">");
					// setProperty returns the copy itself, so the appended entry carries the name
					// without the bracketed prefix while the loaded entry stays unchanged.
					defaultPfaList.add((new PropertyFieldAssignment(pfa).setProperty(propertyName)));

				}
			}

		}
	}

	/**
	 * Sorts in place by boost descending, then by property ascending, and returns the same list;
	 * reversed flips both. E.g. (2.0,"b"), (1.0,"a"), (2.0,"a") become (2.0,"a"), (2.0,"b"),
	 * (1.0,"a").
	 */
	private static List<PropertyFieldAssignment> sortByBoostAndName(List<PropertyFieldAssignment> pfaList, boolean reversed) {
		Comparator cmp = new Comparator<PropertyFieldAssignment>() {
			@Override
			public int compare(PropertyFieldAssignment pfa1, PropertyFieldAssignment pfa2) {
				if (pfa1.getBoost() < pfa2.getBoost()) {
					return 1;
				} else if (pfa1.getBoost() > pfa2.getBoost()) { 
					return -1;
				}

				// A null property on either side counts as equal, so only boost orders such pairs.
				return (pfa1.getProperty()!=null && pfa2.getProperty()!=null)?pfa1.getProperty().compareTo(pfa2.getProperty()):0;
			}
		};

		Collections.sort(pfaList, reversed? ComparatorUtils.reversedComparator(cmp) : cmp);
		return pfaList;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
