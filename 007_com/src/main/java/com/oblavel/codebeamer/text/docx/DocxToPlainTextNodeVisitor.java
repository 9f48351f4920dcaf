package com.oblavel.codebeamer.text.docx;

import org.docx4j.wml.Br;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Text;

/**
 * This node visitor extracts plain text out of the docx data.
 */
public class DocxToPlainTextNodeVisitor<T> implements Traversals.NodeVisitor<T> {

	protected StringBuffer buf = new StringBuffer();
	
	public StringBuffer getBuf() {
		return buf;
	}
		
	@Override
	public void enter(Object o, Traversals<T> traversals) {		
		if (o instanceof Text) {
			Text text = (Text) o;
			buf.append(text.getValue());
		}
		// A paragraph adds a newline on entry and another on leaving, so each paragraph is framed
		// by two newlines.
		if (o instanceof Br || o instanceof P) {
			buf.append("\n");
		}
		//note that all the formatting stuff is ignored 
		if (o instanceof R.Tab) {
			// A tab becomes a single space.
			buf.append(" ");  //add a space
		}
		
	}

	@Override
	public void leave(Object o, Traversals<T> traversals) {
		if (o instanceof P) {
			buf.append("\n"); //new line after the paragraph
		}
		
	}
	
	

}
