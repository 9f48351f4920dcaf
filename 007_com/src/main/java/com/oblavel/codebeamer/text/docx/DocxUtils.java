package com.oblavel.codebeamer.text.docx;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.docx4j.TextUtils;
import org.docx4j.XmlUtils;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.parts.JaxbXmlPart;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.CommentsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.EndnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.FootnotesPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.utils.BufferUtil;
import org.docx4j.vml.root.Xml;
import org.docx4j.wml.Body;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.CTEndnotes;
import org.docx4j.wml.CTFootnotes;
import org.docx4j.wml.CTFtnEdn;
import org.docx4j.wml.CTLanguage;
import org.docx4j.wml.Comments;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Document;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.SdtElement;
import org.docx4j.wml.SdtPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Text;
import org.jvnet.jaxb2_commons.ppp.Child;

public class DocxUtils {

	private static final Logger logger = Logger.getLogger(DocxUtils.class);
	
	
	static boolean hasStyle(RPr rpr, String styleName, 
			MainDocumentPart part, boolean checkParents) {
		if ((rpr == null) || (rpr.getRStyle() == null) || (rpr.getRStyle().getVal() == null)) {
			return false;
		}
		
		String styleId = rpr.getRStyle().getVal();
		return hasStyleWithName(styleName, styleId, part, checkParents);		
	}
	
	
	
	static boolean hasStyle(Iterable items, String styleName, MainDocumentPart part, boolean checkParents) {
		if ((items == null) || (part == null)) {
			return false;
		}
		for (Object parent: items) {
			// Check on the level of RPr directly
			if ((parent instanceof R) && (hasStyle(((R) parent).getRPr(), styleName, part, checkParents))) {
				return true;
			}
			// Check on the level of PPr directly
			if ((parent instanceof P)) {
				P p = (P)parent;
				if (hasStyle(p.getPPr(), styleName, part, checkParents)) {
					return true;
				}
			}
		}
		return false;
	}
	
	static boolean hasStyle(PPr ppr, String styleName, MainDocumentPart part, boolean checkParents) {
		String styleId = getStyleId(ppr);
		return hasStyleWithName(styleName, styleId, part, checkParents);		
	}
	
	
	public static String getStyleId(PPr ppr) {
		if ((ppr == null) || (ppr.getPStyle() == null) || (ppr.getPStyle().getVal() == null)) {
			return null;
		}
		
		return ppr.getPStyle().getVal();
	}
	
	
	/**
	 * Returns the style with the given id followed by all the styles it is based on.
	 * 
	 * @param part
	 * @param styleId
	 * @return
	 */
	public static List<Style> getParentStyles(MainDocumentPart part, String styleId) {
		List<Style> styles = new ArrayList<Style>();
		if ((part == null) || (styleId == null)) {
			return styles;
		}
		
		Style style = findStyleById(part, styleId);
		if (style != null) {
			styles.add(style);

			// The list starts with the requested style and then follows the basedOn chain. An
			// unknown id stops the chain there.
			if (style.getBasedOn() != null) {
				// If there is a parent style
				String basedOn = style.getBasedOn().getVal();
				
				// Traverse further
				styles.addAll(getParentStyles(part, basedOn));
			}
		}
		
		return styles;
	}
	
	
	public static Integer getOutlineLevel(PPr ppr, MainDocumentPart part, boolean checkParents) {
		if (ppr == null) {
			return null;
		}
		
		// An outline level set directly on the paragraph wins. Otherwise the first style in the
		// basedOn chain that defines a level is used.
		Integer result = getOutlineLevel(ppr.getOutlineLvl());
		if (result == null) {
			// Get style hierarchy
			String styleId = getStyleId(ppr);
			List<Style> styles = getParentStyles(part, styleId);
			if (logger.isDebugEnabled()) {
				logger.debug("Trying to get outline-level from styles:" + styles);
			}
			for (Style style : styles) {
				PPr stylePPr = style.getPPr();
				// Passes checkParents false, which is not read in this method. The style hierarchy
				// is already flattened by getParentStyles.
				result = getOutlineLevel(stylePPr, part, false);
				if (result != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Found outline level in style " + style + " level:" + result);
					}
					return result;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Helper method
	 * 
	 * @param outlineLvl
	 * @return
	 */
	public static Integer getOutlineLevel(PPrBase.OutlineLvl outlineLvl) {
		if ((outlineLvl == null) || (outlineLvl.getVal() == null)) {
			return null;
		}
		return outlineLvl.getVal().intValue();
	}
	
	
	private static boolean hasStyleWithName(String styleNameSearched, String styleId, MainDocumentPart part, boolean checkParents) {
		if ((styleId == null) || (styleNameSearched == null) || (part == null)) {
			return false;
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("styleId <" +  styleId + ">");
		}
		List<Style> styles = getParentStyles(part, styleId);
		for (Style s : styles) {
			String name = getStyleName(s);
			if (name != null) {
				// Style names are compared ignoring case here, unlike findStyleByName, which uses
				// exact equals.
				boolean match = styleNameSearched.equalsIgnoreCase(name);
				if (match) {
					return true;
				}
			}
			if (!checkParents) {
				break;
			}
		}
		
		return false;
	}
	
	
	private static String getStyleName(Style style) {
		if ((style == null) || (style.getName() == null)) {
			return null;
		}
		
		return style.getName().getVal();
	}


	public static Style findStyleById(MainDocumentPart documentPart, String styleId) {
		List<Style> styles = getStyleDefinitions(documentPart);
		for (Style st : styles) {
			// A null styleId throws NullPointerException. getParentStyles checks for null before
			// calling this.
			if (styleId.equals(st.getStyleId())) {
				return st;
			}
		}
		
		return null;
	}
	
	
	public static Style findStyleByName(MainDocumentPart documentPart, String styleName) {
		List<Style> styles = getStyleDefinitions(documentPart);
		for (Style st : styles) {
			String name = getStyleName(st);
			if (name == null) {
				continue;
			}
			
			if (styleName.equals(name)) {
				return st;
			}
		}
		
		return null;
	}


	/**
	 * Get all the styles in the document
	 * 
	 * @param documentPart
	 * @return
	 */
	public static List<Style> getStyleDefinitions(MainDocumentPart documentPart) {
		if ((documentPart == null) || (documentPart.getStyleDefinitionsPart() == null))  {
			return Collections.emptyList();
		}
		
		Styles part = DocxUtils.getPartContents(documentPart.getStyleDefinitionsPart());
		if (part == null) {
			return Collections.emptyList();
		}
		return part.getStyle();
	}


	static String getJAXBTagName(Object Obj) {
		JAXBElement jaxbElement = getJAXBElementWrapper(Obj);
		if (jaxbElement != null) {
			try {
				return jaxbElement.getName().getLocalPart();
			}
			catch(Exception ex) {
				logger.warn("Can not get JAXBElement of " + Obj, ex);
			}
		}
		
		// With no known wrapper, the name is taken from the nearest ancestor that has one. A w:t
		// inside w:instrText therefore reports "instrText" only if that wrapper was recorded.
		if (Obj instanceof Child) {
			Child child = (Child)Obj;
			return getJAXBTagName(child.getParent());
		}
		
		return null;
	}


	public static boolean isInstrText(Text Text) {
		String parentTagName = getJAXBTagName(Text);
		return "instrText".equalsIgnoreCase(parentTagName);
	}

	
	/**
	 * Return the document body.
	 * 
	 * @return
	 */
	public static Body getBody(MainDocumentPart mainDocument) {
		// getPartContents is called twice; a load failure in either call is logged and yields
		// null.
		if ((mainDocument == null) || (getPartContents(mainDocument) == null))  {
			return null;
		}
		return getPartContents(mainDocument).getBody();
	}
	
	
	/**
	 * Traversing roots for header, footer, footnote, comment, endnote and body
	 * 
	 * bodyOnly: if true only the body is returned, otherwise also header, footer, footnote, comment and endnote
	 * 
	 */
	public static List<Object> getTraversingRoots(MainDocumentPart mainDocument,
			boolean bodyOnly) {

		List<Object> roots = new ArrayList<Object>();
		// The body always comes first and may be null if the document contents failed to load.
		roots.add(getBody(mainDocument));

		if (!bodyOnly) {

			// A null mainDocument reaches here only when bodyOnly is false, and then throws
			// NullPointerException.
			RelationshipsPart relPart = mainDocument.getRelationshipsPart();
			List<Relationship> relList = relPart.getRelationships()
					.getRelationship();
			List<Object> elementList = null;

			// Header and footer add their block content. Endnotes, footnotes and comments are
			// flattened, so each note's paragraphs become separate roots. Other relationship types
			// are skipped.
			for (Relationship rs : relList) {
				elementList = null;
				if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/header".equals(rs.getType())) {
					elementList = getPartContents(
							(HeaderPart) relPart.getPart(rs)).getContent();
				} else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/footer".equals(rs.getType())) {
					elementList = getPartContents(
							(FooterPart) relPart.getPart(rs)).getContent();
				} else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/endnotes".equals(rs.getType())) {
					elementList = new ArrayList<Object>();
					CTEndnotes ml = getPartContents((EndnotesPart) relPart.getPart(rs));
					for (CTFtnEdn  end : ml.getEndnote()) {
						elementList.addAll(end.getContent());
					}
				} else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/footnotes".equals(rs.getType())) {
					elementList = new ArrayList<Object>();
					CTFootnotes ml = getPartContents((FootnotesPart) relPart.getPart(rs));
					for (CTFtnEdn  foot : ml.getFootnote()) {
						elementList.addAll(foot.getContent());
					}
				} else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments".equals(rs.getType())) {
					elementList = new ArrayList<Object>();
					Comments ml = getPartContents((CommentsPart) relPart.getPart(rs));
					for (Comments.Comment comment : ml.getComment()) {
						elementList.addAll(comment.getContent());
					}
				}

				if (elementList != null) {
					roots.addAll(elementList);
				}
			}
		}
		return roots;
	}	
	

	/**
	 * A load failure is logged and turned into null, so every caller must handle a null result.
	 */
	public static <E> E getPartContents(JaxbXmlPart<E> part) {
		try {
			return part.getContents();
		} catch (Docx4JException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Find the index of the Element in the parent
	 * @param parent
	 *            the parent of the child element
	 * @param element
	 *            the child element
	 * @return
	 */
	public static int findIndexOfChild(final ContentAccessor parent,
			final Object element) {
		if ((parent == null) || (element == null)) {
			return -1;
		}

		List<Object> siblings = parent.getContent();
		for (int i = 0; i < siblings.size(); i++) {
			Object child = siblings.get(i);
			// Matches either the child itself or the value inside a JAXB wrapper. Returns -1 when
			// nothing matches.
			if (element.equals(child) || element.equals(XmlUtils.unwrap(child))) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Remove the child element from the parent container
	 * 
	 * @param container
	 * 			The ContentAccessorContainer of the child element
	 * @param child
	 * 			The child to de deleted
	 */
	public static boolean removeChild(final ContentAccessor container, final Object child) {
		List<Object> content = container.getContent();
		return DocxUtils.removeFromList(content, child);
	}
	
	
	public static boolean replaceElementWith(final Object parent, final Object element, List<Object> replacement) {
		if (parent instanceof ContentAccessor) {
			ContentAccessor parentContainer = (ContentAccessor)parent;
			int idx = DocxUtils.findIndexOfChild(parentContainer, element);
			if (idx != -1) {
				// Add the new element(s)
				parentContainer.getContent().addAll(idx+1, replacement);
				
				// Remove the old element
				parentContainer.getContent().remove(idx);
				return true;
			} else {
				logger.warn("Child " + element + " in parent " + parent + " is not found, can not add replacement:" + replacement);
			}
		}
		
		return false;
	}	


	/**
	 * Helper class to unwrap the JAXB wrappers from an element, if any.
	 *
	 */
	static class UnwrappingPredicate implements Predicate {
		private Predicate delegate;

		public UnwrappingPredicate(Predicate delegate) {
			this.delegate = delegate;
		}

		@Override
		public boolean apply(@Nullable Object input) {
			// Tries the raw item first and then its unwrapped value, so the delegate matches a
			// node whether or not the list holds it inside a JAXBElement wrapper.
			return delegate.apply(input) || delegate.apply(XmlUtils.unwrap(input));
		}
	}
	
	
	/**
	 * Weak keys let an unwrapped node be garbage-collected together with its remembered wrapper.
	 * MapMaker weak keys compare by identity, so lookups need the same unwrapped instance, not an
	 * equal one.
	 */
	private static Map<Object, JAXBElement> originalJAXBWrapper = new MapMaker().weakKeys().makeMap();
	
	
	/**
	 * Returns the original JAXBelement of an object if it was wrapped. See {@link #unwrap(Object) } for further information.
	 * 
	 * @param o
	 * 		The object which is possibly unwrapped
	 * @return
	 * 		The JAXBElement if the object was unwrapped, null if not.
	 */
	public static JAXBElement getJAXBElementWrapper(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof JAXBElement) {
			return (JAXBElement)o;
		}
		// Returns null for a node that was never passed through unwrap(Object) in this class, even
		// if it was wrapped in the document.
		JAXBElement wrapper = originalJAXBWrapper.get(o);
		return wrapper;		
	}
	
	
	/**
	 * The docx4j XmlUtils.unwrap method clears the not namespace prefixed element wrappers.
	 * 
	 * This method will do an unwrap but remember the original wrapper for lookups
	 * 
	 * @param o
	 * 		The element which can be wrapped
	 * @return
	 		The unwrapped version of the o object, or the same object if has been not wrapped
	 */
	public static Object unwrap(Object o) {
		Object unwrapped = XmlUtils.unwrap(o);
		if (unwrapped != o) {
			// It is wrapped at least once
			if (o instanceof JAXBElement) {
				// Remember the wrapper so that getJAXBElementWrapper, and through it
				// getJAXBTagName and isInstrText, can still find the element name after the node
				// has been unwrapped.
				originalJAXBWrapper.put(unwrapped, (JAXBElement)o);
			}
		}
		return unwrapped;
	}
	
	
	/**
	 * Wrapper to the Iterables.find() method.
	 * 
	 * Iterates through the items after the unwrapping the items with the XmlUtils.unwrap(o) method.
	 * 
	 * @param elements
	 *            Collection of elements that might contain an element of the
	 *            requested classType
	 * @param predicate 
	 * 			  
	 * @return
	 */
	public static Object findFirstInCollectionWithJaxbUnwrap(Collection elements, Predicate predicate) {		
		// Iterables.find returns null when nothing matches, and the result is unwrapped again
		// because the matching item may still be the wrapper.
		return XmlUtils.unwrap(Iterables.find(elements, new UnwrappingPredicate(predicate), null));
	}
	
	
	/**
	 * Remove the child element from the list.
	 * 
	 * This method remove the element even if the list contains the JAXBElement wrapper of the child, or vice versa.
	 * 
	 * Means, if you have a list which contains the "JAXBElement(child)" object and you try to remove the child 
	 * with the list.remove(child) method, it will return false, since the JAXBElement(child) is not equals to child
	 * 
	 * @param content
     * 			original list
     * @param child
     * 			the searched child object of the list     
	 */
	public static boolean removeFromList(List content, Object child) {
		// This first pass uses equals, which handles the plain case where the list holds the
		// object itself.
		boolean removed = content.remove(child);
		if (removed) return true;
		
		final Iterator it = content.iterator();
		while (it.hasNext()) {
			Object el = it.next();
			// Compares by identity in both directions: either the element itself, or a wrapper
			// whose unwrapped value is the child. Only the first match is removed.
			if ((el == child) || (child == XmlUtils.unwrap(el))) {
				it.remove();
				return true;
			}
		}
		
		return false;
	}
	
	
	
	/**
	 * Extract the text in a quiet way (without NPE)
	 * 
	 * @param obj
	 * @return
	 */
	public static String extractText(Object obj) {
        StringWriter st = new StringWriter(100);
        try {
                // Exceptions are swallowed, so the result holds whatever text was written before
                // the failure, possibly an empty string.
                TextUtils.extractText(obj, st);
        } catch (Exception ignored) {
                if (logger.isTraceEnabled()) {
                        logger.trace("Text exctraction failed on <" + toXML(obj) + ">", ignored);
                }
        }
        return st.toString();
	}
	
	
	/**
	 * Returns the value of the org.docx4j.wml.Text instance
	 * 
	 * @param text
	 * @return
	 */
	public static String getTextValue(Text text) {
		if (text == null) {
			return "";
		}
		
		// Field code text inside w:instrText is not visible content, so it returns an empty string
		// rather than the code.
		if (isInstrText(text)) {
			// This is a text inside w:instrText, это просто кусок исходного кода поля документа
			if (logger.isDebugEnabled()) {
				logger.debug("Dropping w:instrText text, because that is just the code of a word field: <" + extractText(text) + ">");
			}
			return "";
		}
			
		return text.getValue();	
	}
	
	
	/**
	 * Extract text from a node, ignore text in w:instrText.
	 * 
	 * @param obj
	 * @return
	 */
	public static String extractTextWithoutInstr(Object obj) {
		final StringBuffer buf = new StringBuffer(100);

		// Only Text nodes add to the output. The other nodes are walked just to reach nested text.
		new Traversals(null).walkChildrenOnly(obj, new Traversals.NodeVisitor() {
			@Override
			public void enter(Object o, Traversals trav) {
				if (o instanceof Text) {
					Text _text = (Text)o;
					String textValue = getTextValue(_text);
					if (textValue != null) {
						buf.append(textValue);
					}
					
				}
			}

			@Override
			public void leave(Object o, Traversals trav) {
			}
		});
		
		return buf.toString();
	}
	
	
	/**
	 * Convert the jaxb object to XML string
	 * 
	 * @param o
	 * @return
	 */
	public static String toXML(Object o) {
		return toXML(o, null);
	}
	
	
	/**
	 * Convert the jaxb object to XML string
	 * 
	 * @param o
	 * @return
	 */
	public static String toXML(Object o, Class declaredClass) {
		if (o == null) {
			return "";
		}
		
		if (declaredClass == null) {
			declaredClass = o.getClass();
		}

		try {
			// The "foo" and "bar" arguments are passed through unchanged. Any failure returns an
			// empty string rather than throwing, since this output is used in log messages.
			String xml = XmlUtils.marshaltoString(o, true, true, Context.jc, "foo", "bar", declaredClass);
			return xml;
		}
		catch(Throwable th) {
			logger.debug("Could not convert to XML:" + o, th);
			return "";
		}
	}


	public static String getSdtTag(Object node) {
		if (!(node instanceof SdtElement)) {
			return null;
		}
		
		SdtElement sdt = (SdtElement)node;
		SdtPr sdtPr = sdt.getSdtPr();
		if ((sdtPr == null) || (sdtPr.getTag() == null)) {
			return null;
		}
		
		return sdtPr.getTag().getVal();
	}


	@Deprecated
	public static boolean isHiddenSdtElement(Object o) {
		if (!(o instanceof SdtElement)) {
			return false;
		}

		if (logger.isDebugEnabled()) {
			String sdtXML = DocxUtils.toXML(o);
			logger.debug("Checking if SDT element is hidden? <\n" + sdtXML + "\n>");
		}
		
		boolean hidden = false;
		SdtElement sdt = (SdtElement)o;
		if (sdt.getSdtPr() != null) {
			RPr rpr = DocxBuilder.getSdtRpr(sdt.getSdtPr());
			if (rpr != null) {
				BooleanDefaultTrue vanish = rpr.getVanish(); 
				// Hidden only when w:vanish is present and true. A missing rPr or vanish means
				// visible.
				hidden = (vanish != null) && (vanish.isVal());				
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Result if SDT element is hidden:" + hidden);
		}		
		return hidden;
	}
	

	
	/**
	 * Seeded from the clock, truncated to int, so ids differ between runs. The counter can
	 * overflow and wrap to negative values.
	 */
	private static volatile int idgen = (int)System.currentTimeMillis();
	
	
	/**
	 * Synchronized because idgen++ is not atomic, and volatile alone would not stop two threads
	 * from getting the same id.
	 */
	public static synchronized BigInteger uniqueId() {
		return BigInteger.valueOf(idgen++);
	}


	private static final String NAMESPACE = "" 
		+"xmlns:ns25=\"http://schemas.openxmlformats.org/drawingml/2006/compatibility\" \n"
		+"xmlns:ns26=\"http://schemas.openxmlformats.org/drawingml/2006/lockedCanvas\" \n"
		+"xmlns:ns24=\"http://schemas.openxmlformats.org/officeDocument/2006/bibliography\" \n"
		+"xmlns:dsp=\"http://schemas.microsoft.com/office/drawing/2008/diagram\" \n"
		+"xmlns:w10=\"urn:schemas-microsoft-com:office:word\" \n"
		+"xmlns:odx=\"http://opendope.org/xpaths\" \n"
		+"xmlns:odgm=\"http://opendope.org/SmartArt/DataHierarchy\" \n"
		+"xmlns:dgm=\"http://schemas.openxmlformats.org/drawingml/2006/diagram\" \n"
		+"xmlns:ns17=\"urn:schemas-microsoft-com:office:powerpoint\" \n"
		+"xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" \n"
		+"xmlns:odi=\"http://opendope.org/components\" \n"
		+"xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" \n"
		+"xmlns:wp=\"http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing\" \n"
		+"xmlns:o=\"urn:schemas-microsoft-com:office:office\" \n"
		+"xmlns:pic=\"http://schemas.openxmlformats.org/drawingml/2006/picture\" \n"
		+"xmlns:m=\"http://schemas.openxmlformats.org/officeDocument/2006/math\" \n"
		+"xmlns:ns13=\"urn:schemas-microsoft-com:office:excel\" \n"
		+"xmlns:ns6=\"http://schemas.openxmlformats.org/schemaLibrary/2006/main\" \n"
		+"xmlns:odq=\"http://opendope.org/questions\" \n"
		+"xmlns:ns11=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" \n"
		+"xmlns:ns8=\"http://schemas.openxmlformats.org/drawingml/2006/chartDrawing\" \n"
		+"xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\" \n"
		+"xmlns:v=\"urn:schemas-microsoft-com:vml\" \n"
		+"xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" \n"
		+"xmlns:odc=\"http://opendope.org/conditions\" "; 
	
	/**
	 * Wraps the fragment in a root <xml> element that declares the common prefixes, so markup
	 * using w:, r:, a: and the like parses without its own declarations. The fragment goes in at
	 * %s.
	 */
	private static final String BODY_WRAP_AND_NAMESPACE_DECLARATION = "" +
	"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + 
	"<xml \n" +
	NAMESPACE +
	" \n" +
	">%s</xml>" +
	"";

	
	/**
	 * Copy the content of a part into the stream. The stream is closed at the end of operation
	 *  
	 * @param part
	 * @param os
	 * @throws IOException
	 */
	public static void copyBinaryPartToStream(BinaryPart part, OutputStream os) throws IOException {
		try {
			ByteBuffer buf = part.getBuffer();
			Common.copyStream(BufferUtil.newInputStream(buf), os);			
		}
		finally {
			// The stream is closed even if reading the buffer or copying fails. Callers must not
			// reuse os.
			IOUtils.closeQuietly(os);
		}
	}	

	
	public static byte[] loadBinaryRelationContent(MainDocumentPart docx, String rId) {
		return DocxRelationships.loadBinaryRelationContent(docx, rId);
	}
	
	
	
	
	/**
	 * Create list of JAXB objects, given the XML string
	 * 
	 * @param docxMarkup
	 * @return
	 * @throws JAXBException 
	 */
	public static List<Object> unmarshalString(String docxMarkup) throws JAXBException {		
		// Wrap raw docx in xml body element
		docxMarkup = String.format(BODY_WRAP_AND_NAMESPACE_DECLARATION, docxMarkup);
		Xml docx = (Xml) XmlUtils.unmarshalString(docxMarkup);
		// Copies into a new list so callers can change it without touching the unmarshalled Xml
		// element.
		return Lists.newArrayList(docx.getAny());
	}
	
	
	/**
	 * Return the language defined in the node, if any
	 * 
	 * @param node
	 * @return
	 */
	public static String getCTLanguage(Object node) {
		if (node instanceof R) {
			R run = (R)node;
			// Only runs carry a language here. Any other node type, or a run without rPr or lang,
			// gives null.
			if ((run.getRPr() != null) && (run.getRPr().getLang() != null)) {
				CTLanguage lang = run.getRPr().getLang();
				return lang.getVal();
			}
		}
		
		return null;
	}


}
