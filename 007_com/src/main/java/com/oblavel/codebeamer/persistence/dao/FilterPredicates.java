/*
 * Builds composable filter predicates, each implementing both the Guava and the Commons
 * Collections predicate interfaces with the same logic in apply and evaluate. The constant-false
 * and instance checks are combined by the static or, and and not factories into the Or, And and
 * Not classes. Null or empty predicate lists resolve to false, and the varargs factories called
 * with no arguments return the shared ALWAYS_FALSE instance.
 */
package com.oblavel.codebeamer.persistence.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public abstract class FilterPredicates {

	/**
	 * Raw-typed so the generic alwaysFalse and varargs factories can hand it out for any T through
	 * an unchecked conversion.
	 */
	public static final FilterPredicate ALWAYS_FALSE = new FilterPredicate<Object>() {
		@Override
		public boolean apply(Object input) {
			return false;
		}

		@Override
		public boolean evaluate(Object object) {
			return false;
		}
	};

	public static class InstancePredicate<T> implements FilterPredicate<T> {
		private Class<T> type;

		public InstancePredicate(Class<T> type) {
			this.type = type;
		}

		@Override
		public boolean apply(T object) {
			// Class.isInstance returns false for null, so null inputs never match.
			return type.isInstance(object);
		}

		@Override
		public boolean evaluate(Object object) {
			return type.isInstance(object);
		}
	}

	public static class OrPredicate<T> implements FilterPredicate<T> {
		private Collection<? extends FilterPredicate<? super T>> predicates;

		public OrPredicate(Collection<? extends FilterPredicate<? super T>> predicates) {
			// The copy is taken only for a non-empty list; otherwise the field stays null and both
			// methods return false.
			if (predicates != null && predicates.size() > 0) {
				this.predicates = new ArrayList<FilterPredicate<? super T>>(predicates);
			}
		}

		@Override
		public boolean apply(T object) {
			if (predicates != null && predicates.size() > 0) {
				for (FilterPredicate<? super T> predicate : predicates) {
					// Null members are skipped rather than counted as matches; the first true ends
					// the loop.
					if (predicate != null && predicate.apply(object)) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public boolean evaluate(Object object) {
			if (predicates != null && predicates.size() > 0) {
				for (FilterPredicate<?> predicate : predicates) {
					if (predicate != null && predicate.evaluate(object)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public static class AndPredicate<T> implements FilterPredicate<T> {
		private Collection<? extends FilterPredicate<? super T>> predicates;

		public AndPredicate(Collection<? extends FilterPredicate<? super T>> predicates) {
			if (predicates != null && predicates.size() > 0) {
				this.predicates = new ArrayList<FilterPredicate<? super T>>(predicates);
			}
		}

		@Override
		public boolean apply(T object) {
			if (predicates != null && predicates.size() > 0) {
				for (FilterPredicate<? super T> predicate : predicates) {
					if (predicate != null && !predicate.apply(object)) {
						return false;
					}
				}
				// Reached when no non-null member failed, so a list holding only nulls matches
				// everything, e.g. [null] gives true.
				return true;
			}
			// A null or empty list matches nothing here, not everything.
			return false;
		}

		@Override
		public boolean evaluate(Object object) {
			if (predicates != null && predicates.size() > 0) {
				for (FilterPredicate<?> predicate : predicates) {
					if (predicate != null && !predicate.evaluate(object)) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
	}

	public static class NotPredicate<T> implements FilterPredicate<T> {
		private FilterPredicate<T> inner;

		public NotPredicate(FilterPredicate<T> inner) {
			this.inner = inner;
		}

		@Override
		public boolean evaluate(Object object) {
			// A null inner predicate makes the negation match every object.
			return inner == null || !inner.evaluate(object);
		}

		@Override
		public boolean apply(T object) {
			return inner == null || !inner.apply(object);
		}
	}

	public static final <T> FilterPredicate<T> alwaysFalse() {
		return ALWAYS_FALSE;
	}

	public static final <T> FilterPredicate<T> isInstance(Class<T> type) {
		return new InstancePredicate<>(type);
	}

	public static final <T> FilterPredicate<T> or(FilterPredicate<? super T>... predicates) {
		if (predicates != null && predicates.length > 0) {
			return new OrPredicate<T>(Arrays.asList(predicates));
		}
		// don't know what to do, better restrict
		return ALWAYS_FALSE;
	}

	/**
	 * Unlike the varargs form, a null or empty collection yields a new OrPredicate that always
	 * returns false rather than ALWAYS_FALSE itself.
	 */
	public static final <T> FilterPredicate<T> or(Collection<? extends FilterPredicate<? super T>> predicates) {
		return new OrPredicate<T>(predicates);
	}

	public static final <T> FilterPredicate<T> and(FilterPredicate<? super T>... predicates) {
		if (predicates != null && predicates.length > 0) {
			return new AndPredicate<T>(Arrays.asList(predicates));
		}
		// don't know what to do, better restrict
		return ALWAYS_FALSE;
	}

	/**
	 * A null or empty collection yields a new AndPredicate that always returns false.
	 */
	public static final <T> FilterPredicate<T> and(Collection<? extends FilterPredicate<? super T>> predicates) {
		return new AndPredicate<T>(predicates);
	}

	public static final <T> FilterPredicate<T> not(FilterPredicate<T> predicate) {
		return new NotPredicate<>(predicate);
	}

}
