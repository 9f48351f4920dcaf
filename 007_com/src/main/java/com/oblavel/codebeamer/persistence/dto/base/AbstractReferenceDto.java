/*
 * Models a link from one reference DTO to another, where the target may instead be given as a URL.
 * Equality combines the inherited id check with hasSameEnds, which compares the two ends and the
 * URL field by field. AltKey wraps a link and compares by those ends alone, so it can act as a
 * hash key, or as a Commons Collections predicate that matches links whatever their id. Static
 * accessors read the source or target of a link, and the target accessors also count a non-blank
 * URL as resolved.
 */
package com.oblavel.codebeamer.persistence.dto.base;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/** <p>An abstract holder for reference information between two DTO objects.</p> */
public class AbstractReferenceDto<F extends ReferenceDto, T extends ReferenceDto> extends IdentifiableDto {

	/** <p>The source end of the reference.</p> */
	private F from;
	/** <p>The target end of the reference.</p> */
	private T to;
	/** <p>URL field if the target is referenced by URL, not by id.</p> */
	private String url;

	public AbstractReferenceDto() {
		// noop
	}

	public AbstractReferenceDto(Integer id, F from, T to, String url) {
		super(id);
		this.from = from;
		this.to = to;
		this.url = url;
	}

	/**
	 * Copy constructor; a null link still reaches the superclass constructor and leaves all three
	 * fields null.
	 */
	public AbstractReferenceDto(AbstractReferenceDto<? extends F, ? extends T> link) {
		super(link);
		if (link != null) {
			this.from = link.getFrom();
			this.to = link.getTo();
			this.url = link.getUrl();
		}
	}

	public F getFrom() {
		return from;
	}

	public void setFrom(F from) {
		this.from = from;
	}

	public T getTo() {
		return to;
	}

	public void setTo(T to) {
		this.to = to;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * <p>Returns <code>true</code> if this link reference is an URL reference.</p>
	 *
	 * @return <code>true</code> if this link reference is an URL reference
	 */
	public boolean isUrlReference() {
		// A URL only counts when the target is missing or unresolved; e.g. url "x" with a resolved
		// target gives false, so toString prints the target instead of the URL.
		return StringUtils.isNotBlank(url) && (to == null || !to.isResolved());
	}

	@Override
	public int hashCode() {
		// appendSuper gets a fixed number, not super.hashCode(), so the hash depends only on from,
		// to and url; links with equal ends but different ids hash alike, which still agrees with
		// equals.
		return new HashCodeBuilder(81, 33).appendSuper(55).append(from).append(to).append(url).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof AbstractReferenceDto<?, ?>) {
			// Both the inherited check and the ends must match; any parameterisation passes the
			// instanceof test because type arguments are erased.
			return super.equals(obj) && hasSameEnds(this, (AbstractReferenceDto<?, ?>)obj);
		}
		return false;
	}

	/**
	 * <p>Returns <code>true</code> if the two links have the references at same ends, even if the id is different.</p>
	 * @param link1 A link.
	 * @param link2 Another link.
	 * @return <code>true</code> if the two links have the references at same ends.
	 */
	public static boolean hasSameEnds(AbstractReferenceDto<?, ?> link1, AbstractReferenceDto<?, ?> link2) {
		// The same instance, including two nulls, gives true, while exactly one null gives false.
		// Each field compares by identity first and then by equals on link1's value, so two null
		// fields match.
		if (link1 == link2) {
			return true;
		} else if (link1 != null && link2 != null) {
			return (
						link1.getFrom() == link2.getFrom() ||
						((link1.getFrom() != null && link1.getFrom().equals(link2.getFrom())))
					) && (
						link1.getTo() == link2.getTo() ||
						((link1.getTo() != null && link1.getTo().equals(link2.getTo())))
					) && (
						link1.getUrl() == link2.getUrl() ||
						((link1.getUrl() != null && link1.getUrl().equals(link2.getUrl())))
					);
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(40);
		buf.append("[").append(this.from).append("] -> ");
		if (isUrlReference()) {
			buf.append(this.url);
		} else {
			buf.append("[").append(this.to).append("]");
		}
		return buf.toString();
	}

	public static <F extends ReferenceDto, T extends ReferenceDto> ReferenceAccessor<F, AbstractReferenceDto<F, T>> getFromAccessor() {
		return new ReferenceAccessor<F, AbstractReferenceDto<F, T>>() {

			@Override
			public F getReference(AbstractReferenceDto<F, T> holder) {
				return holder != null ? holder.getFrom() : null;
			}

		};
	}

	/**
	 * Besides a resolved target, the resolved check also accepts a holder with a non-blank URL
	 * even when the target is null; a null holder yields null and false.
	 */
	public static <F extends ReferenceDto, T extends ReferenceDto> ReferenceAccessor<T, AbstractReferenceDto<F, T>> getToAccessor() {
		return new ReferenceAccessor<T, AbstractReferenceDto<F, T>>() {

			@Override
			public T getReference(AbstractReferenceDto<F, T> holder) {
				return holder != null ? holder.getTo() : null;
			}

			@Override
			public boolean isResolved(AbstractReferenceDto<F, T> holder) {
				T target = getReference(holder);
				return (target != null && target.isResolved()) || (holder != null && StringUtils.isNotBlank(holder.getUrl()));
			}

		};
	}

	/**
	 * Raw-bounded versions of the generic accessors, for links whose type parameters are unknown;
	 * ToReferences applies the same URL rule for resolution.
	 */
	public static final ReferenceAccessor<ReferenceDto<?>, AbstractReferenceDto<?, ?>> FromReferences =
			new ReferenceAccessor<ReferenceDto<?>, AbstractReferenceDto<?, ?>>() {

				@Override
				public ReferenceDto<?> getReference(AbstractReferenceDto<?, ?> holder) {
					return holder != null ? holder.getFrom() : null;
				}
			};

	public static final ReferenceAccessor<ReferenceDto<?>, AbstractReferenceDto<?, ?>> ToReferences =
			new ReferenceAccessor<ReferenceDto<?>, AbstractReferenceDto<?, ?>>() {

				@Override
				public ReferenceDto<?> getReference(AbstractReferenceDto<?, ?> holder) {
					return holder != null ? holder.getTo() : null;
				}

				@Override
				public boolean isResolved(AbstractReferenceDto<?, ?> holder) {
					ReferenceDto<?> target = getReference(holder);
					return (target != null && target.isResolved()) || (holder != null && StringUtils.isNotBlank(holder.getUrl()));
				}
			};

	/**
	 * Identifies a link by its ends and URL only, ignoring its id. The wrapped link is held by
	 * reference, so changing it later changes this key's hash and equality.
	 */
	public static class AltKey<F extends ReferenceDto, T extends ReferenceDto> implements Predicate {
		protected AbstractReferenceDto<F, T> keyref;

		public AltKey(AbstractReferenceDto<F, T> keyref) {
			this.keyref = keyref;
		}

		public F getFrom() {
			return this.keyref != null ? this.keyref.getFrom() : null;
		}

		public T getTo() {
			return this.keyref != null ? this.keyref.getTo() : null;
		}

		public String getUrl() {
			return this.keyref != null ? this.keyref.getUrl() : null;
		}

		@Override
		public int hashCode() {
			F from = getFrom();
			T to = getTo();
			String url = getUrl();
			// XOR of the three hashes, with null parts giving 0. Swapping from and to gives the
			// same hash, but equals still tells them apart.
			return (from != null ? from.hashCode() : 0) ^ (to != null ? to.hashCode() : 0) ^ (url != null ? url.hashCode() : 0);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj instanceof AltKey<?, ?>) {
				// Delegates to hasSameEnds, so two keys wrapping null links are equal.
				return hasSameEnds(this.keyref, ((AltKey<?, ?>)obj).keyref);
			}
			return false;
		}

		@Override
		public String toString() {
			return getFrom() + " -> " + (this.keyref != null && this.keyref.isUrlReference() ? getUrl() : getTo());
		}

		public boolean checkReference(AbstractReferenceDto<? extends F, ? extends T> check) {
			return hasSameEnds(check, this.keyref);
		}

		@Override
		@SuppressWarnings("unchecked")
		public boolean evaluate(Object obj) {
			// Non-links, including null, never match; the cast does not check the type arguments.
			if (obj instanceof AbstractReferenceDto) {
				return checkReference((AbstractReferenceDto<? extends F, ? extends T>)obj);
			}
			return false;
		}

		/** <p>Removes elements matching this object from refs.</p>
		 *
		 * @param refs A list of elements this object should be removed from.
		 * @return <code>true</code>  if at least one matching element was found and removed
		 */
		public boolean removeMatches(Collection<? extends AbstractReferenceDto<? extends F, ? extends T>> refs) {
			// Removal goes through the iterator, so refs must support Iterator.remove. Every
			// matching element is removed, not just the first, and a null or empty collection
			// returns false.
			boolean found = false;
			if (refs != null && refs.size() > 0) {
				Iterator<? extends AbstractReferenceDto<? extends F, ? extends T>> it = refs.iterator();
				while (it.hasNext()) {
					if (evaluate(it.next())) {
						it.remove();
						found = true;
					}
				}
			}
			return found;
		}
	}
}
