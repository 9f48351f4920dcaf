package com.oblavel.codebeamer.text.rtf;

/**
 * The lists of a document: the paragraphs of one list carry the same {@link List} in their "list"
 * attribute.
 */
class ListTable {

	/**
	 * A new list, numbered or bulleted.
	 */
	public List generateNewList(boolean numbered) {
		// Each call gives a distinct list, even for the same kind.
		return new List(numbered);
	}

	/**
	 * There is no equals, so identity tells two lists apart, as RTFGenerator's identity maps
	 * expect.
	 */
	static class List {
		private final boolean numbered;

		List(boolean numbered) {
			this.numbered = numbered;
		}

		public boolean isNumbered() {
			return numbered;
		}
	}
}
