/*
 * Extracts workflow data from JIRA: two helpers scrape HTML admin pages for a project's workflow
 * scheme name and a scheme's id, and parse turns a JIRA workflow XML export into
 * WorkflowTransitionDto objects. parse reads the document in passes: it indexes shared common
 * actions, then collects statuses and step transitions, then resolves target steps, and finally
 * appends initial and global actions. The step map built in the middle passes is what the initial
 * and global passes look up, so those passes must run after it. main runs parse over files and
 * prints the result.
 */
package com.oblavel.codebeamer.controller.jira;

import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JiraWorkflow {
	
	/**
	 * Parses the JIRA HTML page content and returns the text of the first workflows link
	 * in the project configuration's workflow section.
	 * 
	 * @param page The JIRA HTML page content
	 * @return the workflow schema name or null if no one is found
	 * @throws Exception on parse failure
	 */
	public static String getWorkflowSchemaName(String page) throws Exception {
		String result = null;
		
		if (StringUtils.isNotBlank(page)) {
			// Takes the first anchor whose href ends in /workflows inside the workflow icon block;
			// any later matches are ignored.
			Element ref = Jsoup.parse(page).select("div.project-config-icon48-workflows a[href$=/workflows]").first();
			if (ref != null) {
				result = ref.text();
			}
		}
		
		return result;
	}

	/**
	 * Parses the JIRA HTML page content.
	 * It will find the first available workflow scheme name that contains the provided name.
	 * 
	 * @param page The JIRA HTML page content
	 * @param name The workflow schema name
	 * @return The workflow schema ID or null if no one is found
	 * @throws Exception on parse failure
	 */
	public static String getWorkflowSchemeId(String page, String name) throws Exception {
		String result = null;
		
		if (StringUtils.isNotBlank(page) && StringUtils.isNotBlank(name)) {
			Document html = Jsoup.parse(page);
			// Matches a case-insensitive substring of the cell text, so the first row whose name
			// includes the given name wins.
			Element td = null;
			for (Element cell : html.select("td.workflow-scheme-name")) {
				if (cell.text().toLowerCase().contains(name.toLowerCase())) {
					td = cell;
					break;
				}
			}
			if (td != null) {
				// Goes up from the matching name cell to its table row, then takes the first
				// operations link in that row carrying a schemeId parameter.
				Element ref = td.parent().select("td.workflow-scheme-operations a[href*=schemeId=]").first();
				if (ref != null) {
					// Returns everything after the first "schemeId=", so an href of
					// "EditWorkflowScheme.jspa?schemeId=10100" yields "10100".
					result = StringUtils.substringAfter(ref.attr("href"), "schemeId=");
				}
			}
		}
		
		return result;
	}

	/**
	 * Parses the JIRA XML wrapped inside the InputStream and returns the possible transitions.
	 * 
	 * @return The list of transitions that are defined in the specified XML or null if the input does not contain any steps
	 */
	public static List<WorkflowTransitionDto> parse(InputStream input) throws Exception {
		List<WorkflowTransitionDto> result = null;
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		// These features stop the parser from loading an external DTD and from resolving external
		// general or parameter entities.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		org.w3c.dom.Document workflow = factory.newDocumentBuilder().parse(input);
		
		// The empty map means that when there is no common-actions section, every common-action
		// reference below resolves to null and is skipped.
		Map<String, Node> shared = Collections.emptyMap();
		Node common = workflow.getElementsByTagName("common-actions").item(0);
		if (common != null) {
			shared = new HashMap<String, Node>();
			for (Node action = common.getFirstChild(); action != null; action = action.getNextSibling()) {
				if ("action".equals(action.getNodeName()) && action.hasAttributes()) {
					// Actions are keyed by their id attribute; if two actions share an id, the
					// later one replaces the earlier.
					shared.put(action.getAttributes().getNamedItem("id").getNodeValue(), action);
				}
			}
		}

		NodeList steps = workflow.getElementsByTagName("step");
		if (steps.getLength() > 0) {
			// Maps each step id attribute to its status, so that transition targets can be turned
			// from step ids into statuses.
			Map<String, NamedDto> states = new HashMap<String, NamedDto>(steps.getLength());
			result = new ArrayList<WorkflowTransitionDto>(steps.getLength() * 4);

			for (int i = 0; i < steps.getLength(); ++i) {
				Node step = steps.item(i);
				NamedNodeMap attrs = step.getAttributes();
				// The status id starts as null and is filled only by a jira.status.id meta child;
				// without one it stays null, and main prints the status as "Unset".
				NamedDto status = new NamedDto(null, attrs.getNamedItem("name").getNodeValue());
				states.put(attrs.getNamedItem("id").getNodeValue(), status);
				for (Node child = step.getFirstChild(); child != null; child = child.getNextSibling()) {
					if ("meta".equals(child.getNodeName()) && child.hasAttributes()
							&& "jira.status.id".equals(child.getAttributes().getNamedItem("name").getNodeValue())) {
						// The meta text must be an integer, or Integer.valueOf throws
						// NumberFormatException.
						status.setId(Integer.valueOf(child.getTextContent()));
					} else if ("actions".equals(child.getNodeName())) {
						for (Node anode = child.getFirstChild(); anode != null; anode = anode.getNextSibling()) {
							Node action = anode;
							
							if ("common-action".equals(action.getNodeName()) && action.hasAttributes()) {
								// A common-action element is replaced by the shared action with
								// the same id; an unknown id gives null, and the check below skips
								// it.
								action = shared.get(action.getAttributes().getNamedItem("id").getNodeValue());
							}

							if (action != null && "action".equals(action.getNodeName()) && action.hasAttributes()) {
								WorkflowTransitionDto transition = new WorkflowTransitionDto();
								transition.setName(action.getAttributes().getNamedItem("name").getNodeValue());
								transition.setFromStatus(status);
								// Only the first results element counts, and within it only the
								// first unconditional-result that has a step attribute; an action
								// with no such result adds no transition.
								for (Node node = action.getFirstChild(); node != null; node = node.getNextSibling()) {
									if ("results".equals(node.getNodeName())) {
										// This reuses the outer loop variable; the break that
										// follows stops the outer loop, so its advance is never
										// run on the exhausted node.
										for (node = node.getFirstChild(); node != null; node = node.getNextSibling()) {
											if ("unconditional-result".equals(node.getNodeName()) && node.hasAttributes()) {
												Node nextStep = node.getAttributes().getNamedItem("step");
												if (nextStep != null) {
													// Target step id is kept in the comment until all steps are known
													transition.setComment(nextStep.getNodeValue());
													result.add(transition);
													break;
												}
											}
										}
										break;
									}
								}
							}
						}
					}
				}
			}
			
			// Resolution needs a second pass because a transition may target a step that appears
			// later in the document. For example, if step 1 points to step 3, "3" is not yet in
			// the map while step 1 is read. Targets that never match any step are removed.
			for (Iterator<WorkflowTransitionDto> it = result.iterator(); it.hasNext();) {
				WorkflowTransitionDto transition = it.next();
				NamedDto toStatus = states.get(transition.getComment());
				if (toStatus != null) {
					transition.setComment(null);
					transition.setToStatus(toStatus);
				} else {
					it.remove();
				}
			}
			
			// Initial actions have no source step, so their from-status stays null. They are added
			// after the resolution pass, so they never go through it.
			Node initial = workflow.getElementsByTagName("initial-actions").item(0);
			if (initial != null) {
				for (Node action = initial.getFirstChild(); action != null; action = action.getNextSibling()) {
					if ("action".equals(action.getNodeName()) && action.hasAttributes()) {
						WorkflowTransitionDto submit = new WorkflowTransitionDto();
						submit.setName(action.getAttributes().getNamedItem("name").getNodeValue());
						for (Node child = action.getFirstChild(); child != null; child = child.getNextSibling()) {
							if ("results".equals(child.getNodeName())) {
								for (Node node = child.getFirstChild(); node != null; node = node.getNextSibling()) {
									if ("unconditional-result".equals(node.getNodeName()) && node.hasAttributes()) {
										Node nextStep = node.getAttributes().getNamedItem("step");
										if (nextStep != null) {
											NamedDto status = states.get(nextStep.getNodeValue());
											if (status != null) {
												submit.setToStatus(status);
												result.add(submit);
											}
											// The break comes after the first step attribute even
											// when that step is unknown, so a later result is
											// never tried.
											break;
										}
									}
								}
								break;
							}
						}
					}
				}
			}

			Node global = workflow.getElementsByTagName("global-actions").item(0);
			if (global != null) {
				for (Node action = global.getFirstChild(); action != null; action = action.getNextSibling()) {
					if ("action".equals(action.getNodeName()) && action.hasAttributes()) {
						WorkflowTransitionDto wildcard = new WorkflowTransitionDto();
						// Global actions can fire from any status, so they get the ANY_STATUS
						// marker as their source.
						wildcard.setFromStatus(WorkflowTransitionDto.ANY_STATUS);
						wildcard.setName(action.getAttributes().getNamedItem("name").getNodeValue());
						for (Node child = action.getFirstChild(); child != null; child = child.getNextSibling()) {
							if ("results".equals(child.getNodeName())) {
								for (Node node = child.getFirstChild(); node != null; node = node.getNextSibling()) {
									if ("unconditional-result".equals(node.getNodeName()) && node.hasAttributes()) {
										Node nextStep = node.getAttributes().getNamedItem("step");
										if (nextStep != null) {
											NamedDto status = states.get(nextStep.getNodeValue());
											if (status != null) {
												wildcard.setToStatus(status);
												result.add(wildcard);
											}
											break;
										}
									}
								}
								break;
							}
						}
					}
				}
			}
		}
		
		// Order is step transitions in document order, then initial actions, then global actions;
		// null only when the XML has no step elements.
		return result;
	}

	/**
	 * Takes each argument as a workflow XML file path, prints the path, then one line per
	 * transition such as "Start: Open #1 -> In Progress #3".
	 */
	public static void main(String[] args) throws Exception {
		for (String arg : args) {
			System.out.println(arg);
			FileInputStream input = new FileInputStream(arg);
			try {
				List<WorkflowTransitionDto> transitions = parse(input);
				if (transitions != null) {
					for (WorkflowTransitionDto transition : transitions) {
						System.out.print(StringUtils.defaultIfEmpty(transition.getName(), ""));
						System.out.print(": ");
						NamedDto from = transition.getFromStatus();
						// A status without a numeric id, including the null source of initial
						// actions, is printed as "Unset".
						if (from != null && from.getId() != null) {
							System.out.print(StringUtils.defaultIfEmpty(from.getName(), ""));
							System.out.print(" #");
							System.out.print(from.getId());
						} else {
							System.out.print("Unset");
						}
						System.out.print(" -> ");
						NamedDto to = transition.getToStatus();
						if (to != null && to.getId() != null) {
							System.out.print(StringUtils.defaultIfEmpty(to.getName(), ""));
							System.out.print(" #");
							System.out.print(to.getId());
						} else {
							System.out.print("Unset");
						}
						System.out.println();
					}
				}
			} finally {
				// Closes the stream even when parse throws; the exception still ends the loop and
				// leaves main.
				IOUtils.closeQuietly(input);
			}
		}
	}
}
