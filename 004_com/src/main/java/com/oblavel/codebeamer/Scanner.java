/*
 * Splits Java or C/C++ source text into tokens and renders the text as an HTML listing with syntax
 * colouring, numbered lines and hyperlinks for known symbols. The constructor picks the keyword
 * tables by syntax type. setText or readFile supplies the text, and each scan() call reads one
 * token, leaving its characters in token_str and its start index in token_position. highlightFile
 * drives that loop: it wraps comments, keywords and strings in styled spans, links identifiers
 * whose start matches the next entry of an offset-ordered symbol list, and buffers each output
 * line until a NEWLINE token flushes it. setText leaves the position and line counters untouched.
 */
package com.oblavel.codebeamer;

import com.oblavel.codebeamer.persistence.dto.SourceFileSymbolDto;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.utils.URLCoder;
import com.oblavel.codebeamer.utils.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * A C/C++ and Java source scanner
 */
public class Scanner {

	private static Logger logger = Logger.getLogger(Scanner.class);

	private final int TOP_OFFSET = 6;

	/**
	 * Shared by all instances and filled by the first Java setup; values are empty strings, so
	 * only the presence of a key matters.
	 */
	private static final Hashtable java_keywords = new Hashtable(50);

	/**
	 * Length of the longest Java keyword, computed in setup; it caps how many lowercase letters
	 * scan gathers for a keyword lookup.
	 */
	static int max_java_keyword_length = 0;

	private static final Hashtable c_keywords = new Hashtable(50);

	private static int max_c_keyword_length = 0;

	/**
	 * Directive names recognised after '#'; filled in the same pass as c_keywords.
	 */
	private static final Hashtable c_preproc_keywords = new Hashtable(50);

	/**
	 * Returned by nextChar as a char past the end of the text and by scan as a token kind; since
	 * it is the largest char value, a U+FFFF character in the text reads the same as end of text.
	 */
	private static final int EOF = 0xFFFF;

	/**
	 * Token kinds returned by scan; NOTHING also covers whitespace runs, digits, punctuation and a
	 * token cut short by end of text.
	 */
	private static final int NOTHING = 0;

	private static final int COMMENT = 1;

	private static final int KEYWORD = 2;

	private static final int STRING = 3;

	private static final int IDENT = 4;

	private static final int OPERATOR = 5;

	private static final int NEWLINE = 6;

	/**
	 * All entries are lowercase because scan only gathers 'a'..'z' for a keyword lookup.
	 */
	private static final String[] java_keyword_strings = {
        "abstract", "boolean", "break", "byte", "byvalue", "case", "cast", "catch", "char", "class", "const", 
        "continue", "default", "do", "double", "else", "extends", "false", "final", "finally", "float", "for", 
        "furure", "generic", "goto", "if", "implements", "import", "inner", "instanceof", "int", "interface", 
        "long", "native", "new", "null", "operator", "outer", "package", "private", "protected", "public", 
        "rest", "return", "short", "static", "super", "switch", "synchronized", "this", "threadsafe", "throw", 
        "throws", "transient", "true", "try", "var", "void", "volatile", "while"
    };

	private static final String[] c_preproc_keyword_strings = {
        "if", "ifdef", "ifndef", "include", "define", "else", "elif", "endif", "undef",
        "error", "line", "pragma"
    };

	private static final String[] c_keyword_strings = {
        "asm", "auto", "break", "case", "catch", "char", "class", "const", "continue",
        "default", "delete", "do", "double", "else", "enum", "extern", "float", "for",
        "friend", "goto", "if", "inline", "int", "interface", "long", "namespace", "new",
        "operator", "overload", "private", "protected", "public", "register", "return",
        "short", "signed", "sizeof", "static", "struct", "switch", "template", "this",
        "throw", "try", "typedef", "union", "unsigned", "using", "virtual", "void",
        "volatile", "while"
    };

	private boolean isJavaFile = false;

	private String syntaxType; // "j" selects Java, anything else C/C++

	/**
	 * Set to token_line_number when highlightFile reaches gotoline or highlight_offset; stays 1 if
	 * neither is met.
	 */
	private int focusLinenumber = 1;

	/**
	 * 1-based line of the read position: nextChar increments it on '\n' and prevChar decrements it
	 * when stepping back over one.
	 */
	private int token_line_number = 1;

	/**
	 * Text index where the current token starts; highlightFile matches it against symbol offsets.
	 */
	private int token_position;

	/**
	 * Index of the next character nextChar will read.
	 */
	private int text_position;

	private int text_length;

	private Hashtable keyword;

	private int max_key_word_length;

	/**
	 * True for C/C++: enables '#' directive handling and lets '~' start an identifier.
	 */
	private boolean parser_c_preproc = false;

	private int token;

	private StringBuffer text;

	/**
	 * Held as an int so it can be compared with EOF.
	 */
	private int chr;

	/**
	 * Characters consumed for the current token: nextChar appends each one and prevChar removes
	 * the last.
	 */
	private StringBuffer token_str = new StringBuffer();

	/**
     * creates a scanner for the given syntax type
     */
	public Scanner(String SyntaxType) {
		setup(SyntaxType);
	}

	/**
     * get the focus line number
     */
	public int getFocusLine() {
		return focusLinenumber;
	}

	/**
     * get total lines
     */
	public int getTotalLines() {
		// Counts the newlines read so far; after fully scanning "a\nb\n" the counter is 3, giving
		// 2, and "a\nb" gives 1.
		return token_line_number - 1;
	}

	/**
     * sets the text to be scanned
     */
	public void setText(StringBuffer str) {
		// The caller's buffer is kept as is, but its length is captured now, so text appended
		// later is not scanned.
		text = str;
		text_length = text.length();
	}

	/**
     * sets the text to be scanned
     */
	public void setText(String str) {
		text = new StringBuffer(str);
		text_length = text.length();
	}

	/**
	 * Gets the current token as a string
	 */
	public final String getTokenString() {
		return token_str.toString();
	}

	/**
	 * Accepts any object and escapes its toString(); null gives an empty string.
	 */
	public static final String getHtmLTokenString(Object tkn) {
		return StringEscapeUtils.escapeHtml(tkn == null ? "" : tkn.toString());
	}

	/**
	 * Gets the next character from the text, optionally starting a new token
	 */
	private final char nextChar(boolean reset) {
		if (reset) {
			token_position = text_position;
			token_str.setLength(0);
		}
		return nextChar();
	}

	/**
	 * Gets the next character from the text
	 */
	private final char nextChar() {
		char c;

		// At the end nothing is advanced or appended, so repeated calls keep returning EOF.
		if (text_position >= text_length) {
			return (char) EOF;
		}

		c = text.charAt(text_position++); // get char and update counter
		if (c == '\n') {
			token_line_number++; // update current line counter
		}
		token_str.append(c);

		return c;
	}

	/**
	 * Se debe llamar solo si previamente se llamo a nextChar(). 
	 * Puede traer problemas con el flujo.
	 */
	private final char prevChar() {
		// Once the read position has reached the end nothing is pushed back, so the last character
		// stays in token_str.
		if (text_position >= text_length) {
			return (char) EOF;
		}

		// Drops the last character from the token text, clamped at zero.
		int slen = token_str.length() - 1;
		if (slen < 0)
			slen = 0;

		token_str.setLength(slen);
		text_position--; // update counter to repeat previous char

		if (text_position < 0)
			text_position = 0;

		// Undoes the line increment nextChar made for this newline.
		if (text.charAt(text_position) == '\n') {
			token_line_number--; // update current line counter

			if (token_line_number < 1)
				token_line_number = 1;
		}

		return text.charAt(text_position);
	}

	/**
     * setup the scanner parameters
     */
	private void setup(String SyntaxType) {
		this.syntaxType = SyntaxType;
		isJavaFile = SyntaxType.equals("j");

		if (isJavaFile) {
			// Tables are filled only once and then shared; max_java_keyword_length is derived in
			// the same pass.
			if (java_keywords.isEmpty()) {
				int i = 0;
				String kw;

				int len = java_keyword_strings.length;
				for (; i < len; i++) {
					kw = java_keyword_strings[i];
					java_keywords.put(kw, "");

					if (kw.length() > max_java_keyword_length) {
						max_java_keyword_length = kw.length();
					}
				}
			}

			keyword = java_keywords;
			max_key_word_length = max_java_keyword_length;
			parser_c_preproc = false;
		} else {
			// c_preproc_keywords is filled in this same block, so the emptiness of c_keywords
			// guards both tables.
			if (c_keywords.isEmpty()) {
				int i = 0;
				String kw;

				int len = c_keyword_strings.length;
				for (; i < len; i++) {
					kw = c_keyword_strings[i];
					c_keywords.put(kw, "");
					if (kw.length() > max_c_keyword_length)
						max_c_keyword_length = kw.length();
				}

				for (i = 0, len = c_preproc_keyword_strings.length; i < len; i++) {
					c_preproc_keywords.put(c_preproc_keyword_strings[i], "");
				}
			}

			parser_c_preproc = true;
			keyword = c_keywords;
			max_key_word_length = max_c_keyword_length;
		}
	}

	/**
	 * The token scaner with preprocessor support
	 */
	public final int scan() {

		// Marks the token start and clears token_str.
		chr = nextChar(true);

		//
		// Preprocessor
		//

		if (chr == '#' && parser_c_preproc) {
			// Blanks between '#' and the directive name stay in token_str, so the KEYWORD text is,
			// for example, "# include".
			do {
				chr = nextChar();
			} while (chr == ' ' || chr == '\t');

			char[] tkn = new char[max_key_word_length + 1];
			int tok_size = 0;
			tkn[tok_size] = (char) chr;

			// Trace for "#include <x>": tkn gets i,n,c,l,u,d,e, the space ends the loop with
			// tok_size 7, and "include" is looked up.
			while (tok_size++ < max_key_word_length && (chr = nextChar()) >= 'a' && chr <= 'z') {
				tkn[tok_size] = (char) chr;
			}

			if (chr == EOF) {
				token = NOTHING;
				return token;
			} else { // push back
				// Pushes the terminating character back so the next scan reads it.
				prevChar();
			}

			// A directive counts only when followed by a blank, newline or '/', so "#define X" is
			// KEYWORD while "#defineX" is NOTHING; the rest of the line is scanned separately.
			if ((chr == '\t' || chr == ' ' || chr == '\n' || chr == '/') && c_preproc_keywords.get(new String(tkn, 0, tok_size)) != null) {
				token = KEYWORD;
				return token;
			}

			token = NOTHING;
			return token;
		}

		//
		// Identifiers starting with an uppercase letter or '_' (or '~' for C/C++
		// destructors) are never keywords
		//

		if ((chr >= 'A' && chr <= 'Z') || chr == '_' || (chr == '~' && parser_c_preproc)) {
			// Consumes the remaining letters, digits and underscores of the identifier.
			do {
				chr = nextChar();
			} while ((chr >= 'A' && chr <= 'Z') || (chr >= '0' && chr <= '9') || (chr >= 'a' && chr <= 'z') || chr == '_');

			// An identifier running to the end of the text is returned as NOTHING.
			if (chr == EOF) {
				token = NOTHING;
				return token;
			} else { // push back
				prevChar();
			}

			token = IDENT;
			return token;
		}

		//
		// Check for keywords
		//

		if (chr >= 'a' && chr <= 'z') {
			char[] tkn = new char[max_key_word_length + 1];
			int tok_size = 0;
			boolean check_keyword = true;

			tkn[tok_size] = (char) chr;

			// Gathers the lowercase prefix, at most max_key_word_length letters, into tkn.
			while (tok_size++ < max_key_word_length && (chr = nextChar()) >= 'a' && chr <= 'z') {
				tkn[tok_size] = (char) chr;
			}

			if (chr == EOF) {
				token = NOTHING;
				return token;
			}

			// Any further identifier character disqualifies the word: for "int2" tkn holds "int",
			// and the '2' clears check_keyword, giving IDENT.
			while ((chr >= 'A' && chr <= 'Z') ||
			// the rest as "identifiers"
			(chr >= '0' && chr <= '9') || (chr >= 'a' && chr <= 'z') || chr == '_') {
				check_keyword = false;
				chr = nextChar();
			}

			if (chr == EOF) {
				token = NOTHING;
				return token;
			}

			prevChar();

			// Needs at least two letters, so one-letter words are always IDENT.
			if (check_keyword && tok_size >= 2 && tok_size <= max_key_word_length && keyword.get(new String(tkn, 0, tok_size)) != null) {

				// "operator" is reported as an operator token
				if (tkn[0] == 'o' && tok_size == 8) {
					// Reached for any 8-letter keyword starting with 'o': "operator", and for
					// C/C++ also "overload".
					token = OPERATOR;
				} else
					token = KEYWORD;

				return token;
			} else {
				token = IDENT;
				return token;
			}
		}

		if (chr == '\'' || chr == '\"') {
			int s = 0;
			// A backslash consumes the next character, so \" does not end the literal; an unclosed
			// literal stops at, and includes, the newline.
			while ((s = nextChar()) != chr && s != '\n' && s != EOF) {
				if (s == '\\') {
					nextChar();
				}
			}

			token = STRING;
			return token;
		}

		if (chr == '/') {
			int nc = nextChar();

			switch (nc) {
			case '/':
				while ((nc = nextChar()) != '\n' && nc != EOF);
				// Pushes the newline back so it yields its own NEWLINE token and line count.
				if (nc == '\n') {
					prevChar();
				}

				token = COMMENT;
				return token;

			case '*':
				int prev_ch = 32; // 'space'
				// Newlines inside stay in token_str; highlightFile splits them into output lines.
				// An unclosed comment runs to the end of the text.
				while (((nc = nextChar()) != '/' || prev_ch != '*') && nc != EOF) {
					prev_ch = nc;
				}

				token = COMMENT;
				return token;

			// A '/' as the very last character ends the scan as EOF.
			case EOF:
				token = EOF;
				return token;

			default:
				// A lone '/' pushes back the character after it and falls through to NOTHING.
				prevChar();
				break;
			}
			// /*/
		} else if ((char) chr == '\n') {
			token = NEWLINE;
			return token;
		} else if (Character.isWhitespace((char) chr)) {
			// Collects a run of whitespace into one NOTHING token, stopping before a newline so
			// that the newline gets its own token.
			while ((chr = nextChar()) != EOF && chr != '\n') {
				if (!Character.isWhitespace((char) chr)) {
					break;
				}
			}

			if (chr != EOF) {
				prevChar();
			}

			token = NOTHING;
			return token;
		} else if (chr == EOF) {
			return EOF;
		}

		// Digits and punctuation come out here as one-character NOTHING tokens.
		token = NOTHING;
		return token;
	}

	/**
     * current scan position
     */
	public final int getStartOffset() {
		// After scan() this is the index just past the current token; the start is in
		// token_position.
		return text_position;
	}

	/**
     * current scan position
     */
	public final int getEndOffset() {
		return text_position;
	}

	/**
	 * Loads a file in the configured source encoding and rewrites line endings: "\r\n" becomes
	 * "\n", and a '\r' followed by another character becomes '\n' plus that character.
	 */
	protected final static StringBuffer readFile(String filename) throws IOException {
		String cont = "";

		try {
			cont = Common.readFileToString(filename, Config.getSourceCodeTextEncondig());
		} catch (IOException ex) {
			// A read failure is logged and yields an empty buffer, so highlightFile prints an
			// empty listing.
			logger.warn("Couldn't read file <" + filename + ">", ex);
			return new StringBuffer();
		}

		Reader in = new StringReader(cont);

		try {
			StringBuffer sbuf = new StringBuffer();

			int c = 0;

			while ((c = in.read()) != -1) {
				switch (c) {
				case '\r':
					// check for \r\n
					c = in.read();
					switch (c) {
					case '\n':
					case -1:
						break;
					default:
						sbuf.append('\n');
						break;
					}
					break;
				}
				sbuf.append((char) c);
			}

			return sbuf;
		} finally {
			// close reader
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
     * highlight token as HTML
     */
	public final void highlightFile(PrintWriter out, String contextPath, String filename, List symbols, Hashtable tracker, String host) throws IOException {

		// -1 means no focused offset and no target line.
		highlightFile(out, contextPath, filename, symbols, tracker, host, -1, -1, false, "-1");
	}

	/**
     * highlight token as HTML
     */
	public final void highlightFile(PrintWriter out, String contextPath, String filename, List symbols, Hashtable tracker, String host, int highlight_offset)
			throws IOException {
		highlightFile(out, contextPath, filename, symbols, tracker, host, highlight_offset, -1, false, "-1");
	}

	/**
     * highlight token as HTML
     */
	public final void highlightFile(PrintWriter out, String contextPath, String filename, List symbols, Hashtable tracker, String host, int highlight_offset,
			int gotoline, boolean javascriptMenus, String file_id) throws IOException {

		// Passes gotoline as both start and end, so the selection covers a single line.
		highlightFile(out, contextPath, filename, symbols, tracker, host, highlight_offset, gotoline, gotoline, javascriptMenus, file_id);
	}

	/**
     * highlight token as HTML
     */
	public final void highlightFile(PrintWriter out, String contextPath, String filename, List symbols, Hashtable tracker, String host, int highlight_offset,
			int gotoline, int gotolineEnd, boolean javascriptMenus, String file_id) throws IOException {

		final String html_comment = "<SPAN CLASS=\"rem\">";
		final String html_keyword_pre = "<SPAN CLASS=\"key\">";
		final String html_keyword_suf = "</SPAN>";
		final String html_string = "<SPAN CLASS=\"string\">";
		final String selection_pre = "<SPAN CLASS=\"selection\">";
		final String selection_suf = "</SPAN>";
		final String focused_symbol_pre = "<SPAN CLASS=\"editor_focus_symbol\">";
		final String focused_symbol_suf = "</SPAN>";
		final String font_end = "</SPAN>";

		out.print("<PRE CLASS=\"editor\">");

		// The iterator only moves forward, so symbols must be ordered by ascending highlight start
		// offset to line up with the tokens.
		Iterator rows = symbols.iterator();

		String stype = null;
		String package_name = null;
		String class_name = null;
		String name = null;
		String argument_type = null;
		int high_start_offset = -1;
		int start_offset = -1;
		int end_offset = -1;
		String attr = "0";

		// True while the selection span opened at gotoline is open; it is closed after the line
		// passes gotolineEnd.
		boolean unerline_isactive = false;

		// Number of the output line being built, counted separately from token_line_number.
		int lineCounter = 1;

		String source_view = contextPath + "/proj/sources/symbolInfo.do?";

		// Holds the current output line until a NEWLINE token, or a line break inside a comment,
		// flushes it.
		StringBuffer linebuffer = new StringBuffer();
		setText(readFile(filename));

		int type;
		boolean newLine = true;
		while ((type = scan()) != EOF) {

			// Prefixes the first token of each line with its number and a tab.
			if (newLine) {
				linebuffer.append(Common.formatIntegerNumber(lineCounter) + ":\t");
				newLine = false;
			}

			switch (type) {
			case COMMENT: // REMARK
			{
				// split multiline comments into lines
				String[] comment_lines = Utils.splitString(token_str.toString(), '\n');
				int len = comment_lines.length;

				for (int i = 0; i < len; i++) {
					// Each comment line gets the same anchor check as a NEWLINE token, since
					// embedded newlines produce no NEWLINE tokens.
					if ((gotoline <= TOP_OFFSET && gotoline == lineCounter) || (gotoline >= TOP_OFFSET && gotoline == lineCounter + TOP_OFFSET))
						out.print("<A NAME=\"line_" + gotoline + "\"></A>");

					if (gotoline == lineCounter) {
						focusLinenumber = token_line_number;
						linebuffer.append(selection_pre);
					}

					// Continuation lines of a multi-line comment need their own number; the first
					// line already got one above.
					if (newLine) {
						linebuffer.append(Common.formatIntegerNumber(lineCounter) + ":\t");
					}

					linebuffer.append(html_comment + getHtmLTokenString(new StringBuffer(comment_lines[i])) + font_end);

					if (gotoline == lineCounter) {
						focusLinenumber = token_line_number;
						linebuffer.append(selection_suf);
					}

					// All but the last comment line are flushed here; the last stays in linebuffer
					// so the tokens after the comment continue that line.
					if (i < len - 1) {
						out.print(linebuffer);
						if (gotoline != lineCounter)
							out.println();

						linebuffer.setLength(0);
						lineCounter++;
						newLine = true;
					}
				}
				newLine = false;
			}
				break;
			case KEYWORD: // KEYWORD
			{
				linebuffer.append(html_keyword_pre + getHtmLTokenString(token_str) + html_keyword_suf);
			}
				break;
			case STRING: // STRING
			{
				linebuffer.append(html_string + getHtmLTokenString(token_str) + font_end);
			}
				break;
			case IDENT:
			case OPERATOR: {
				// advance to the next symbol once the current one has been passed
				if (high_start_offset < token_position && rows.hasNext()) {
					SourceFileSymbolDto symbol = (SourceFileSymbolDto) rows.next();

					high_start_offset = symbol.getHighlightStarOffset();
					stype = symbol.getType();
					package_name = symbol.getPackageName();
					class_name = symbol.getClassName();
					name = symbol.getName();
					start_offset = symbol.getStartOffset();
					end_offset = symbol.getEndOffset();
					attr = symbol.getAttr() == null ? "0" : symbol.getAttr().toString();
					argument_type = symbol.getArgumentTypes();
				}

				// Only a token starting exactly at the symbol's offset becomes a link; for
				// example, a symbol at offset 120 links the token whose token_position is 120.
				if (high_start_offset == token_position) {

					String menu_str = "window.cv_menu_" + stype;
					// The query uses "&amp;" because it goes into an HTML attribute; the same
					// string is reused in onclick.
					String url_cmd = "className=" + URLCoder.encode(class_name == null ? "" : class_name) + "&amp;packageName=" + URLCoder.encode(package_name == null ? "" : package_name)
							+ "&amp;symbolName=" + URLCoder.encode(name == null ? "" : name) + "&amp;type=" + URLCoder.encode(stype == null ? "" : stype)
							+ "&amp;arguments=" + URLCoder.encode(argument_type == null ? "" : argument_type) + "&amp;fileType=" + URLCoder.encode(syntaxType == null ? "" : syntaxType) + "&amp;file_id="
							+ URLCoder.encode(file_id == null ? "" : file_id) + "&amp;start_offset=" + start_offset + "&amp;end_offset=" + end_offset + "&amp;attr=" + URLCoder.encode(attr) + "&amp;high_start_offset="
							+ high_start_offset + "&amp;tag=" + high_start_offset;

					// The named anchor carries the offset, so the link's "#offset" fragment leads
					// back to this spot.
					linebuffer.append("<A NAME=\"" + high_start_offset + "\"></A><A CLASS=\"");

					if (token_position == highlight_offset) {
						linebuffer.append("editor_focus_symbol");
					} else {
						linebuffer.append("editor");
					}

					linebuffer.append("\" HREF=\"");
					linebuffer.append(source_view);
					linebuffer.append(url_cmd + "#" + high_start_offset + "\"");

					if (javascriptMenus) {
						// With menus on, the click calls open on the page object
						// window.cv_menu_<type> and returns false, which cancels the link
						// navigation.
						linebuffer.append(new StringBuilder().append(" onclick=\"").append(menu_str).append(".open(null,null,").append("'").append(url_cmd)
								.append("');return false\"").toString());
					}

					linebuffer.append(">");

					if (token_position == highlight_offset) {
						focusLinenumber = token_line_number;
						linebuffer.append(focused_symbol_pre);
					}

					linebuffer.append(getHtmLTokenString(token_str));

					if (token_position == highlight_offset) {
						linebuffer.append(focused_symbol_suf);
					}

					linebuffer.append("</A>");

				} else {
					linebuffer.append(getHtmLTokenString(token_str));
				}
			}
				break;
			case NEWLINE: // NEWLINE
			{
				if ((gotoline <= TOP_OFFSET && gotoline == lineCounter) || (gotoline >= TOP_OFFSET && gotoline == lineCounter + TOP_OFFSET))
					out.print("<A NAME=\"line_" + gotoline + "\"></A>");

				// After the newline ending line N is read, token_line_number is N+1; when that
				// equals gotoline the current line is flushed and the selection span opened, so it
				// starts at line gotoline.
				if (gotoline == token_line_number) {
					focusLinenumber = token_line_number;
					unerline_isactive = true;

					out.println(linebuffer);
					linebuffer.setLength(0);

					out.print(selection_pre);
				} else {
					boolean addNewline = true;

					if (unerline_isactive && token_line_number > gotolineEnd) {
						unerline_isactive = false;
						addNewline = false;
						linebuffer.append(selection_suf);
					}

					out.print(linebuffer);

					if (addNewline) {
						out.println();
					}

					linebuffer.setLength(0);
				}

				lineCounter++;
				newLine = true;
			}
				break;
			default:
				linebuffer.append(getHtmLTokenString(token_str));
			}
		} // while

		// Flushes the last line, which has no NEWLINE token when the text does not end in a
		// newline.
		out.println(linebuffer.toString());
		out.println("</PRE>");
	}
} // class
