/*
 * Collects the associations of one item in a single package-visible list, each wrapped with a flag
 * that marks it incoming or outgoing. The direction getters filter that list into fresh lists,
 * while getDependencies sorts the shared list itself before returning a copy. A wrapper's
 * direction chooses which end of the association it reports and what decides whether that end
 * counts as closed.
 */
package com.oblavel.codebeamer.taglib;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the incoming and outgoing dependencies of an item.
 *
 */
public class ItemDependencyResult implements Serializable {

	public static class AssociationWrapper extends AssociationDto<ReferableDto, ReferableDto> {
		AssociationWrapper(final AssociationDto<?, ?> dto) {
			super(dto);
		}

		/**
		 * Defaults to true, so a wrapper counts as incoming until setIncoming(false) is called.
		 */
		private boolean incoming = true;
		private String associationType;

		public boolean isIncoming() {
			return incoming;
		}

		public boolean isOutgoing() {
			return !incoming;
		}
		public void setIncoming(final boolean incoming) {
			this.incoming = incoming;
		}

		public String getAssociationType() {
			return associationType;
		}

		public void setAssociationType(final String associationType) {
			this.associationType = associationType;
		}

		public VersionReferenceDto<?> getEndPoint() {
			return incoming ? getFrom() : getTo();
		}

		public ReferableDto getReferable() {
			// An incoming association points at its from end and an outgoing one at its to end; a
			// null end yields null.
			final ReferenceDto<?> ref = incoming ? getFrom() : getTo();
			return ref != null ? ref.getDto() : null;
		}

		public boolean isClosed() {
			// URL references are treated as open before their referable is examined.
			if(isUrlReference()) {
				return false;
			}
			final ReferableDto ref = getReferable();

			// Tracker items report their closed state and artifacts their deleted state; any other
			// type or a null end gives false.
			if (ref != null) {
				if (ref instanceof TrackerItemDto) {
					return ((TrackerItemDto) ref).isClosed();
				} else if (ref instanceof ArtifactDto) {
					return ((ArtifactDto) ref).isDeleted();
				}
			}
			return false;
		}
	}

	List<AssociationWrapper> dependencies = new ArrayList<ItemDependencyResult.AssociationWrapper>();

	/**
	 * Keeps the stored order and returns a new list, so callers cannot change the dependencies
	 * through it.
	 */
	private List<AssociationWrapper> filterDependencies(boolean incoming) {
		final List<AssociationWrapper> lst = new ArrayList<AssociationWrapper>(dependencies.size());
		for(final AssociationWrapper asc : dependencies) {
			if(asc.isIncoming() == incoming) {
				lst.add(asc);
			}
		}
		return lst;
	}

	public List<AssociationWrapper> getThisItemDependsOn() {
		return filterDependencies(false);
	}

	public List<AssociationWrapper> getItemDependsOnThis() {
		return filterDependencies(true);
	}

	public List<AssociationWrapper> getDependencies() {
		// Lists of zero or one element are returned unsorted.
		if (dependencies.size() > 1) {
			Collections.sort(dependencies, new Comparator<AssociationWrapper>() {
				@Override
				public int compare(final AssociationWrapper o1, final AssociationWrapper o2) {
					// Boolean ordering puts false first, so outgoing wrappers come before incoming
					// ones.
					int diff = Boolean.valueOf(o1.isIncoming()).compareTo(o2.isIncoming());
					if (diff == 0) {
						// Arguments are passed as (o2, o1), which reverses compareInteger's order
						// within one direction.
						diff = IdentifiableDto.compareInteger(o2.getId(), o1.getId());
					}
					return diff;
				}
			});
		}
		return new ArrayList<AssociationWrapper>(dependencies);
	}

	public int getNumberOfDependencies() {
		return dependencies.size();
	}
}
