package com.oblavel.codebeamer.text.rtf;

/**
 * The wiki markup keywords known by {@link WikiParser}, {@link WikiReader} and {@link WikiGenerator}.
 * Where several literals start at the same place, the longer one is listed first, so that
 * searching in {@link #values()} order finds the longer literal.
 */
enum WikiKeyword {

	/**
	 * Where one literal starts another, the parser still picks the longest match, e.g. "[{" over
	 * "[".
	 */
	PLUGIN_START("[{"),
	PLUGIN_END("}]"),
	LINK_SKIP("[["),
	LINK_START("["),
	LINK_END("]"),
	PREFORMATTED_START("{{{"),
	PREFORMATTED_END("}}}"),
	MONOSPACED_START("{{"),
	MONOSPACED_END("}}"),
	/**
	 * Inline styles are not bound to line starts; left open, they are ended by an empty line.
	 */
	BOLD("__", false, false, false, true),
	ITALIC("''", false, false, false, true),
	SUBSCRIPT(",,", false, false, false, true),
	SUPERSCRIPT("^^", false, false, false, true),
	CSS_STYLED("%%"),
	LINE_BREAK("\\\\"),
	ESCAPING("~"),
	TABLE_HEAD_COL_SPAN("||<"),
	TABLE_HEAD_ROW_SPAN("||^"),
	TABLE_HEAD("||"),
	TABLE_COL_SPAN("|<"),
	TABLE_ROW_SPAN("|^"),
	TABLE_CELL("|"),
	/**
	 * Headings count only at a line start and are ended by the line end.
	 */
	HEADING1("!1", true, false, true, false),
	HEADING2("!2", true, false, true, false),
	HEADING3("!3", true, false, true, false),
	HEADING4("!4", true, false, true, false),
	HEADING5("!5", true, false, true, false),
	HEADING2_OLD("!!!", true, false, true, false),
	HEADING3_OLD("!!", true, false, true, false),
	HEADING4_OLD("!", true, false, true, false),
	/**
	 * The rule counts only at a line start and has no end condition of its own.
	 */
	HORIZONTAL_RULLER("----", true, false, false, false),
	COMMENT("//", true, false, true, false),
	/**
	 * Repeatable literals must stay one character long: the parser advances by the repetition
	 * count.
	 */
	BULLETED_LIST("*", true, true, true, false),
	NUMBERED_LIST("#", true, true, true, false),
	QUOTE(">", true, true, true, false);

	private final String literal;
	private final boolean lineBegining;
	private final boolean repeatable;
	private final boolean terminatedByNewLine;
	private final boolean terminatedByDoubleNewLine;

	private WikiKeyword(String literal) {
		this(literal, false, false, false, false);
	}

	/**
	 * Flag order: line beginning, repeatable, ended by new line, ended by empty line.
	 */
	private WikiKeyword(String literal, boolean lineBegining, boolean repeatable, boolean terminatedByNewLine, boolean terminatedByDoubleNewLine) {
		this.literal = literal;
		this.lineBegining = lineBegining;
		this.repeatable = repeatable;
		this.terminatedByNewLine = terminatedByNewLine;
		this.terminatedByDoubleNewLine = terminatedByDoubleNewLine;
	}

	public String getLiteral() {
		return literal;
	}

	/**
	 * The markup of the keyword as it stood in the text: a repeatable keyword (list, quote) is
	 * its literal charNum times, any other keyword is its literal.
	 */
	public String getLiteral(int charNum) {
		// Non-repeatable keywords ignore charNum.
		if (!repeatable) {
			return literal;
		}
		StringBuilder result = new StringBuilder();
		// For BULLETED_LIST, 3 gives "***"; 0 or less gives an empty string.
		for (int i = 0; i < charNum; i++) {
			result.append(literal);
		}
		return result.toString();
	}

	/**
	 * The keyword means markup only at the beginning of a line.
	 */
	public boolean isLineBeginingKeyword() {
		return lineBegining;
	}

	/**
	 * The keyword is repeated to give its level, e.g. "**" is a list item of the second level.
	 */
	public boolean isRepeatable() {
		return repeatable;
	}

	public boolean terminatedByNewLine() {
		return terminatedByNewLine;
	}

	/**
	 * An empty line ends the keyword; it ends as well all that a line end ends.
	 */
	public boolean terminatedByDoubleNewLine() {
		return terminatedByDoubleNewLine || terminatedByNewLine;
	}

	/**
	 * True if some keyword begins with the given character.
	 */
	public static boolean isKeywordBeginingChar(char ch) {
		// ESCAPING is included, so "~" itself is a keyword beginning character and "~~" is an
		// escaped tilde.
		for (WikiKeyword keyword : values()) {
			if (keyword.literal.charAt(0) == ch) {
				return true;
			}
		}
		return false;
	}
}
