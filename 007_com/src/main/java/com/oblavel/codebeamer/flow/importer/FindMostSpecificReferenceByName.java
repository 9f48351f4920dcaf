package com.oblavel.codebeamer.flow.importer;

import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.text.similarity.JaroWinklerDistance;

/** Sort the named reference according to extend they match a given name
 * The most significant is the name, the second is the project
 * (we want to find the one in the same project), and the last is the id
 */
class FindMostSpecificReferenceByName implements Comparator<ReferableDto> {
	private String targetValue;
	private TrackerDto targetTracker;

	public FindMostSpecificReferenceByName(String targetValue, TrackerDto targetTracker) {
		this.targetValue = targetValue;
		this.targetTracker = targetTracker;
	}

	private double getDistanceFromTargetValue(NamedDto named) {
		String name = named.getName();
		if (name==null) {
			// A missing name gets the lowest possible value, so it ranks as the worst name
			// match.
			return Double.NEGATIVE_INFINITY;
		}

		return new JaroWinklerDistance().apply(named.getName(), targetValue);
	}
	
	private int getProjectId(ReferableDto r) {
		if (r instanceof ProjectAwareDto) {
			ProjectDto proj = ((ProjectAwareDto)r).getProject();
			if (proj!=null && proj.getId()!=null) {
				return proj.getId();
			}
		}
		// A missing project gets an id of Integer.MAX_VALUE; the subtraction below can overflow
		// for it.
		return Integer.MAX_VALUE;
	}

	
	private int getId(ReferableDto r) {
		if (r instanceof IdentifiableDto) {
			IdentifiableDto ident = (IdentifiableDto)r;
			if (ident!=null && ident.getId()!=null) {
				return ident.getId();
			}
		}
		return Integer.MIN_VALUE;
	}

	@Override
	public int compare(ReferableDto r1, ReferableDto r2) {
    	// Name distance decides first; a lower distance compares as smaller, so findMostSpecific's
    	// max takes the higher distance.
    	if (r1 instanceof NamedDto && r2 instanceof NamedDto) {
    		double d1 = getDistanceFromTargetValue((NamedDto) r1);
    		double d2 = getDistanceFromTargetValue((NamedDto) r2);
    		if (d1!=d2) {
    			return (int)Math.signum(d1-d2);
    		}
    	}
    	
    	// Requires a target tracker with a project that has an id, otherwise this line fails.
    	int targetProject = targetTracker.getProject().getId();
    	int d1 = Math.abs(getProjectId(r1)-targetProject);
    	int d2 = Math.abs(getProjectId(r2)-targetProject);
		if (d1!=d2) {
			// Reversed order: the reference whose project id is closer to the target's compares
			// greater, so it wins under max. Example: target 10, projects 11 and 40 give distances
			// 1 and 30, and the one in project 11 wins.
			return d2-d1;
		}

		d1=getId(r1);
		d2=getId(r2);
		// As the last tie-break the higher id wins.
		return d1-d2;
	}
	
	public static List<? extends ReferableDto> findMostSpecific(String strValue, List<? extends ReferableDto> found, TrackerDto tracker) {
		// Lists with zero or one entry are returned unchanged; otherwise only the single maximum
		// is kept.
		if (found.size()>1) {
	    	Comparator<ReferableDto> comp = new FindMostSpecificReferenceByName(strValue, tracker);
	    	ReferableDto bestMatch = Collections.max(found, comp);
	    	if (bestMatch!=null) {
	    		return Arrays.asList(bestMatch);
	    	}
		}
		return found;
	}
}
