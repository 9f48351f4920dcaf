package com.oblavel.codebeamer.text.rtf;

import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import com.oblavel.codebeamer.wiki.document.ExtendedElement;
import com.oblavel.codebeamer.wiki.document.ExtendedElementAttachment;
import com.oblavel.codebeamer.wiki.document.ExtendedWikiDocument;
import com.oblavel.codebeamer.wiki.hook.WikiHookUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;

public class WikiEditorKit extends StyledEditorKit {

	private CodeBeamerWikiContext wikiContext;
	private boolean keepImageNames;

	public WikiEditorKit(CodeBeamerWikiContext wikiContext) {
		super();
		this.wikiContext = wikiContext;
	}
	
	public WikiEditorKit(CodeBeamerWikiContext wikiContext, boolean keepImageNames) {
		this(wikiContext);
		this.keepImageNames = keepImageNames;
	}

	@Override
	public String getContentType() {
		return "text/wiki";
	}

	/**
	 * Reading from a byte stream is a no-op; only the Reader overload loads content.
	 */
	@Override
	public void read(InputStream in, Document doc, int pos) throws IOException, BadLocationException {
	}

	@Override
	public void write(Writer out, Document doc, int pos, int len) throws IOException, BadLocationException {
		WikiGenerator generator = new WikiGenerator(out, wikiContext);
		generator.writeDocument(doc);
	}

	@Override
	public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
		WikiReader reader = new WikiReader((StyledDocument)doc, wikiContext);
		reader.readFromReader(in);
		reader.close();
	}
	
	public ExtendedWikiDocument writeExtendedDocument(Document doc) throws IOException {
		StringWriter out = new StringWriter();
		WikiGenerator generator = new WikiGenerator(out, wikiContext);
		generator.writeDocument(doc);
		
		String wikiMarkup = out.toString();
		ExtendedWikiDocument extendedDoc = new ExtendedWikiDocument();
		
		List<WikiGenerator.HeadingPosition> positions = generator.getHeadingsList();
		
		ExtendedElement prevElement = null;
		// Splits the generated markup at heading positions; each heading's text runs up to the
		// next heading's start, or to the end for the last one.
		for (int i = 0; i < positions.size(); i++) {
			WikiGenerator.HeadingPosition headingPos = positions.get(i);
			ExtendedElement currentElement = new ExtendedElement();
			String elName = wikiMarkup.substring(headingPos.getStart(), headingPos.getEnd()).trim();
			// Drops the first two characters of the trimmed heading text, assumed to be the
			// heading markup prefix.
			currentElement.setName(elName.substring(2));  //WARNING: this works only if we do not use subheadings (e.g.: 1 - heading 1, 1.1 - heading 2 etc)
			
			WikiGenerator.HeadingPosition nextHeading;
			if (i < positions.size() - 1) { //not the last element
				nextHeading = positions.get(i + 1);
			} else {
				nextHeading = null;
			}
			
			//wiki part
			if (nextHeading != null) {
				currentElement.setMarkup(wikiMarkup.substring(headingPos.getEnd(), nextHeading.getStart()).trim());
			} else {
				// The last section keeps its trailing whitespace, unlike earlier sections, which
				// are trimmed.
				currentElement.setMarkup(wikiMarkup.substring(headingPos.getEnd()));
			}
			
			// Text with a blank heading is appended to the previous named element; if there is
			// none yet, the text and its images are dropped.
			if (currentElement.getName().trim().length() == 0) {
				// there is no heading available for this piece of text -> add this text the the previous element's markup
				if (prevElement != null) {
					String markup = prevElement.getMarkup() + currentElement.getMarkup();
					prevElement.setMarkup(markup);
					
					//we have attachment for this part?
					addImagesToElement(generator, headingPos.getImageHashes(), prevElement);
				} 
			} else {
				//we have a name -> continue with the set of work to do for this element
				//level
				currentElement.setSize(headingPos.getSize());
				
				//parenting
				if ((prevElement != null)) {
					// Nesting follows heading size: a larger size than the previous element makes
					// a child, an equal size a sibling, a smaller size walks up; a null parent
					// means root.
					ExtendedElement parent = findParent(prevElement, currentElement.getSize());
					if (parent != null) { // we have found the parent
						parent.getChildren().add(currentElement);
					} else {
						//the prev element was the last child on its level -> add to current element to root
						extendedDoc.getElements().add(currentElement);
					}
				} else {
					//first root element
					extendedDoc.getElements().add(currentElement);
				}
				
				//image resolution
				addImagesToElement(generator, headingPos.getImageHashes(), currentElement);
				
				// prepare the prevElement
				prevElement = currentElement;
			}
		}
		
		// Line endings are normalized only after all markup concatenation is done, so merged parts
		// are covered too.
		for (ExtendedElement el : extendedDoc.getAllElements()) {
			String markup = el.getMarkup();
			markup = WikiHookUtils.fixLineEndings(markup);
			el.setMarkup(markup);
		}
		
		return extendedDoc;
	}

	/**
	 * Resolving images and add to extendedElement.
	 */
	private void addImagesToElement(WikiGenerator generator,
			List<RTFImageInfo> images, ExtendedElement element) {
		for (RTFImageInfo img : images) {
			// Image bytes are looked up by MD5 hash; a hash absent from the map gives null bytes.
			byte [] imageBytes = generator.getImagesMap().get(img.getMd5Hash());
			
			if (keepImageNames) {
				String originalLink = img.getOriginalLink();
				// With keepImageNames the attachment name is the original link with all "!"
				// removed, e.g. "!pic.png!" becomes "pic.png".
				String name = originalLink.replace("!", "");
				@SuppressWarnings("deprecation")
				ExtendedElementAttachment attach = new ExtendedElementAttachment(imageBytes, img.getImageFormat().getExtension(), name);
				element.getAttachments().add(attach);
			} else {
				@SuppressWarnings("deprecation")
				ExtendedElementAttachment attach = new ExtendedElementAttachment(imageBytes, img.getImageFormat().getExtension());
				element.getAttachments().add(attach);
			}
		}
	}
	
	/**
	 * Find the proper parent based on currentLevel.
	 */
	private ExtendedElement findParent(ExtendedElement prevElement,
			int currentLevel) {
		
		if (currentLevel > prevElement.getSize()) {
			//current element is sub-element of this one
			return prevElement;
		} else if (currentLevel == prevElement.getSize()) {
			//current element is child of this one's parent
			return prevElement.getParent();
		}
		
		// Climbs until an ancestor with a smaller size than currentLevel is found; null when none
		// exists, so the element goes to the root.
		ExtendedElement up = prevElement;
		while (up != null && (currentLevel <= up.getSize())) {
			up =  up.getParent();
		}

		return up;
	}
}
