package com.oblavel.codebeamer.remoting;

/**
 * The plain-text format is the empty string, not null.
 */
public interface DescriptionFormat {
	
	String PLAIN_TEXT = "";
	
	String HTML = "H";
	
	String WIKI = "W";

	enum Format {
		PlainText(PLAIN_TEXT), Html(HTML), Wiki(WIKI);

		private final String key;

		Format(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		/**
		 * The format of the given key: only its first letter counts, in either case; null and "" are plain text.
		 * @return null for an unknown key
		 */
		public static Format parse(String key) {
			String letter = key == null || key.isEmpty() ? PLAIN_TEXT : key.substring(0, 1).toUpperCase();
			for (Format format : values()) {
				if (format.key.equals(letter)) {
					return format;
				}
			}
			return null;
		}

		public static boolean isWikiFormat(String key) {
			return parse(key) == Wiki;
		}
	}

}
