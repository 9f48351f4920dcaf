/*
 * Turns Mercurial's XML log output into ScmChangeSet objects. The XML is parsed with external
 * entities and DTD loading switched off. Each logentry child of the root becomes one changeset
 * filled from its attributes and child elements, and the list is then sorted by local revision
 * number. A second pass gives every changeset a branch and stamps each changed file with the
 * changeset's revision, and parser failures reach callers as IOException.
 */
package com.oblavel.codebeamer.scm.chain;

import com.oblavel.codebeamer.scm.ScmChangeFile;
import com.oblavel.codebeamer.scm.ScmChangeSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HgUtils {

	/**
	 * Validation is off and entity expansion is disabled, so the parse does not fetch outside
	 * resources named in the document.
	 */
	protected static Element getXmlRootElement(final InputSource inputSource) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        // Do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);

        DocumentBuilder docBuilder = dbf.newDocumentBuilder();

        Document doc = docBuilder.parse(inputSource);

        return doc.getDocumentElement();
	}

	/**
	 * Returns the trimmed value of the named attribute, or null when the node has no attributes,
	 * lacks that one, or its value is blank.
	 */
	protected static String getNodeAttribute(final Node node, final String name) {
		final NamedNodeMap atts = node.getAttributes();
        String value = null;
		if (atts != null)
		{
			for (int i = 0; i < atts.getLength(); i++)
			{
				Node attr = atts.item(i);
				String attrName = attr.getNodeName();
				if (name.equals(attrName))
				{
					value = StringUtils.trimToNull(attr.getNodeValue());
					break;
				}
			}
		}
        return value;
	}

	public static List<ScmChangeSet> getScmChangeSets(final InputSource inputSource) throws IOException
	{
		final List<ScmChangeSet> result = new ArrayList<ScmChangeSet>();

		try
		{
			final Element root = getXmlRootElement(inputSource);

			final NodeList list = root.getChildNodes();
			for (int i = 0; i < list.getLength(); i++)
			{
				final Node nd = list.item(i);
				final String nodeName = nd.getNodeName();
				// Only direct children named logentry are read; whitespace text nodes and other
				// elements between them are skipped.
				if ("logentry".equals(nodeName))
				{
					final NodeList logEntries = nd.getChildNodes();

					final ScmChangeSet changeSet = new ScmChangeSet();
					result.add(changeSet);

					// The node attribute carries the full changeset id, and the revision attribute
					// carries the local number later used for sorting.
					String revision = getNodeAttribute(nd, "node");
					changeSet.setRevision(revision);

					String shortRevision = getNodeAttribute(nd, "revision");
					changeSet.setShortRevision(shortRevision);

					// Fetch revision data
					for (int j = 0; j < logEntries.getLength(); j++)
					{
						final Node le = logEntries.item(j);
						final String nodeName2 = le.getNodeName();
						final String textContent = le.getTextContent();

						if ("author".equals(nodeName2))
						{
							changeSet.setAuthor(textContent);
						}
						else if ("date".equals(nodeName2))
						{
							// Date text is read as xsd:dateTime, so a malformed value throws
							// IllegalArgumentException, which is not caught here.
							Calendar cal = DatatypeConverter.parseDateTime(textContent);
							changeSet.setDate(cal.getTime());
						}
						else if ("msg".equals(nodeName2))
						{
							changeSet.setMessage(textContent);
						}
						else if ("tag".equals(nodeName2))
						{
							changeSet.setTag(StringUtils.trimToNull(textContent));
						}
						else if ("branch".equals(nodeName2))
						{
							changeSet.setBranch(StringUtils.trimToNull(textContent));
						}
						else if ("parent".equals(nodeName2))
						{
							String parent = getNodeAttribute(le, "node");

							// Several parent elements, as on a merge, are joined into one
							// space-separated string in document order.
							String parents = changeSet.getParentRevisions();
							if (parents == null)
							{
								changeSet.setParentRevisions(parent);
							}
							else
							{
								changeSet.setParentRevisions(parents + " " + parent);
							}
						}
						else if ("paths".equals(nodeName2))
						{
							final NodeList pathEntries = le.getChildNodes();
							for (int k = 0; k < pathEntries.getLength(); k++)
							{
								Node pe = pathEntries.item(k);
								String pathName = pe.getNodeName();
								if (pathName.equals("path"))
								{
									ScmChangeFile cf = new ScmChangeFile();
									Collection<ScmChangeFile> files = changeSet.getChangedFiles();
									// The file collection is created lazily, so a changeset
									// without path elements keeps a null collection.
									if (files == null)
									{
										files = new ArrayList<ScmChangeFile>();
										changeSet.setChangedFiles(files);
									}
									files.add(cf);
									// The action comes from the attribute and the path from the
									// element text; the path is not trimmed.
									cf.setAction(getNodeAttribute(pe, "action"));
									cf.setPath(pe.getTextContent());
								}
							}
						}
					}
				}
			}


			// Sort by short revision number
			Collections.sort(result, new ShortRevisionComparator());

			// Set default branch and the revisions of the changed files

            for (ScmChangeSet change:result){

				// Changesets without a branch element, or with blank branch text, are put on the
				// branch "default", matching HgAdapter's default branch name.
				String branch=change.getBranch();
				change.setBranch(branch==null||branch.length()==0?"default":branch);

				Collection<ScmChangeFile> changedFiles = change.getChangedFiles();
                if (changedFiles != null){
					String lastRevision = null;

					// Every file of a changeset gets that changeset's full revision id as its new
					// revision.
					for (ScmChangeFile file: change.getChangedFiles()){
						file.setOldRevision(lastRevision);
						file.setNewRevision(change.getRevision());
					}
					
					lastRevision = change.getRevision();
				}
			}
			
			return  result;
		}
		catch (ParserConfigurationException ex)
		{
			// Parser setup and XML syntax errors are wrapped, so callers only handle IOException.
			throw new IOException(ex);
		}
		catch (SAXException ex)
		{
			throw new IOException(ex);
		}

	}
	
	/**
	 * Orders changesets by their short revision parsed as an integer, and a missing or non-numeric
	 * value counts as 0, so such changesets sort first. Short revisions "12" and "3" come out as
	 * 3, 12, not in string order.
	 */
	static class ShortRevisionComparator implements Comparator<ScmChangeSet>{

		public int compare(ScmChangeSet o1, ScmChangeSet o2) {
			if (o1==o2) return 0;
			
			int sr1=0;
			
			try{
				sr1 = Integer.parseInt(o1.getShortRevision());
			}catch (Exception e){
			}
			
			int sr2=0;
			try{
				sr2 = Integer.parseInt(o2.getShortRevision());
			}catch (Exception e){
			}

			return sr1-sr2;
		}
	}
}
