/*
 * Accepts an XML document by HTTP POST, turns it into a command letter plus one tracker item, and
 * applies that command through the item manager for the current user. Control runs from xmpApi to
 * process to doProcess. doProcess parses the body with getData, loads the real tracker record, and
 * looks for an existing item with findItemByExample, matching on tracker id and name. It then
 * creates, updates (after mergeItems) or deletes that item. Problems end as HTTP errors: 204 for a
 * blank body, 401 without a user, 404 when no item matches, 406 for bad data or an unknown
 * command, and 500 for any exception.
 */
package com.oblavel.codebeamer.controller.xmlapi;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.utils.Common;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The three injected collaborators are the only fields and are shared by all requests. Every
 * request's data lives in local variables.
 */
@Controller
public class XmlApiController {
    private static final Logger logger = Logger.getLogger(XmlApiController.class);

    /**
     * Name of the root's child element that carries the command. Its trimmed text is compared to
     * the letters below by exact equality, so a lower-case letter gets a 406.
     */
    private static final String COMMAND = "command";
    private static final String COMMAND_SYNCHRONIZE = "S";
    private static final String COMMAND_INSERT = "I";
    private static final String COMMAND_UPDATE = "U";
    private static final String COMMAND_DELETE = "D";

    /**
     * Element names expected inside the item element. A custom field's offset comes from the
     * "offset" attribute, not from a child element.
     */
    private static final String TRACKER = "tracker";
    private static final String ITEM = "item";
    private static final String ITEM_NAME = "name";
    private static final String ITEM_CUSTOM = "custom";
    private static final String ITEM_CUSTOM_FIELD = "field";
    private static final String ITEM_CUSTOM_OFFSET = "offset";

    @Autowired
    private TrackerItemDao trackerItemDao;

    @Autowired
    private TrackerItemManager itemManager;

    @Autowired
    private TrackerDao trackerDao;

    /**
     * Executes the tracker item command (synchronize, insert, update or delete) sent as XML.
     * @param request
     * @param response
     * @param xml
     */
    @RequestMapping(value="/xmlapi.spr", method = RequestMethod.POST, consumes = "application/xml")
    public void xmpApi(HttpServletRequest request, HttpServletResponse response, @RequestBody String xml) throws IOException {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Encoding: "+request.getCharacterEncoding()+" content-type <"+request.getContentType()+">");
                logger.debug(xml);
            }
            // process already turns exceptions into a 500. This catch sees what escapes it, such
            // as an IOException thrown by its own sendError.
            process(request, response, xml);

        }
        catch (Exception ex) {
            logger.info("Encoding: "+request.getCharacterEncoding()+" content-type <"+request.getContentType()+">");
            String msg = ex.toString();
            logger.warn(msg, ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,  msg);
        }
    }

    /**
     * Wraps doProcess so that any checked or runtime exception becomes a 500 whose message is the
     * exception's toString(). This covers parse errors, a non-numeric tracker id or offset, and
     * access or veto exceptions from the manager.
     */
    protected void process(HttpServletRequest request, HttpServletResponse response, String xml) throws IOException {
        try {
            doProcess(request, response, xml);
        }
        catch (Exception ex) {
            String msg = ex.toString();
            logger.warn(msg, ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,  msg);
        }
    }

    protected void doProcess(HttpServletRequest request, HttpServletResponse response, String xml) throws IOException, SAXException, IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        // A blank body is reported with sendError, using 204 as the status code.
        if (StringUtils.isBlank(xml) ) {
            logger.warn("No input is available");
            response.sendError(HttpServletResponse.SC_NO_CONTENT);
            return;
        }
        logger.info("XML input: "+xml);
        // The XML is parsed before the user check. A malformed body therefore yields a 500 even
        // when no user is logged in.
        ApiData data = getData(xml);

        UserDto user = ControllerUtils.getCurrentUser(request);
        if (user == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // getDto() stays unset when the XML had no item element, so this test fails and the
        // request gets a 406.
        if (data.getDto() instanceof TrackerItemDto) {
            ActionData actionData = new ActionData(request);

            TrackerItemDto workItem = (TrackerItemDto)data.getDto();
            TrackerDto tracker = workItem.getTracker();
            if (tracker != null) {
                // The stub tracker parsed from XML holds only an id. It is replaced by the stored
                // record so that later calls see the full tracker, and an unknown id stops the
                // request with a 406.
                TrackerDto trc = trackerDao.findById(tracker.getId());
                if (trc == null) {
                    logger.warn("Invalid tracker-id: "+tracker.getId());
                    response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
                    return;
                }
                workItem.setTracker(trc);
            }

            // Synchronize works as an upsert. If an item in the same tracker has the same name,
            // its custom fields are merged and it is updated. Otherwise the parsed item is created
            // as-is, with the description "--".
            if (COMMAND_SYNCHRONIZE.equals(data.getCommand()) ) {
                TrackerItemDto item = findItemByExample(workItem);
                if (item != null && item.getId() != null) {
                    // update
                    item = mergeItems(item, workItem);
                    updateTrackerItem(user, item, actionData);
                }
                else {
                    // create
                    createTrackerItem(user, workItem, actionData);
                }
            }
            else if (COMMAND_INSERT.equals(data.getCommand()) ) {
                // Insert does no lookup, so it can create a second item with a name that already
                // exists.
                createTrackerItem(user, workItem, actionData);
            }
            else if (COMMAND_UPDATE.equals(data.getCommand()) ) {
                // Update writes nothing when no match is found. It answers 404 instead of creating
                // the item.
                TrackerItemDto item = findItemByExample(workItem);
                if (item != null && item.getId() != null) {
                    // update
                    item = mergeItems(item, workItem);
                    updateTrackerItem(user, item, actionData);
                }
                else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
            else if (COMMAND_DELETE.equals(data.getCommand()) ) {
                // Delete removes only the first match found by findItemByExample, using that
                // item's id.
                TrackerItemDto item = findItemByExample(workItem);
                if (item != null && item.getId() != null) {
                    // delete
                    itemManager.delete(user, item.getId(), actionData);
                }
                else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            }
            else {
                // invalid command
                logger.warn("Invalid command <"+data.getCommand()+">");
                response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
            }
        }
        else {
            // invalid data
            logger.warn("Invalid data");
            response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
        }
    }

    protected TrackerItemDto mergeItems(TrackerItemDto existingItem, TrackerItemDto inputItem) {
        // Starts from a clone of the stored item, so its name, description and tracker are kept.
        // Only custom fields at offsets 0 to 99 whose input value is non-null overwrite it. For
        // example, input field 3 = "x" changes field 3 only, and input values at offset 100 or
        // above are dropped.
        TrackerItemDto item = existingItem.clone();
        for (int i = 0; i < 100; ++i) {
            // only the custom fields from the input item are replaced
            if (inputItem.getCustomField(i) != null) {
                item. setCustomField(i, inputItem.getCustomField(i));
            }
        }
        return item;
    }

    /**
     * Thin hook that subclasses can override. It passes the user and the request's ActionData
     * straight to the manager.
     */
    protected void createTrackerItem(UserDto user, TrackerItemDto item, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        itemManager.create(user, item, actionData);
    }

    protected void updateTrackerItem(UserDto user, TrackerItemDto item, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException, TimeoutException {
        itemManager.update(user, item, actionData);
    }

    /**
     * Builds criteria matching the tracker id and the summary column against the item name. Only
     * the first row of whatever order the DAO returns is used, and null means nothing matched.
     */
    protected TrackerItemDto findItemByExample(TrackerItemDto itemByExample) {
        Criteria criteria = new Criteria();
        criteria.add(Restrictions.eq("TASK.type_id", itemByExample.getTracker().getId()));
        criteria.add(Restrictions.eq("TASK.summary", itemByExample.getName()));

        // The Deleted flag set is passed to the DAO unchanged. Its effect on which rows are
        // returned is decided by the DAO.
        List<TrackerItemDto> issues = trackerItemDao.findByCriteria(null, criteria, EnumSet.of(TrackerItemDto.Flag.Deleted));
        if (issues != null && !issues.isEmpty()) {
            return issues.get(0);
        }
        return null;
    }

    protected Element getElement(String xml) throws SAXException, IOException {
        return Common.getXmlRootElement(new StringReader(xml));
    }

    protected ApiData getData(InputStream input) throws IOException, SAXException {
        // A stream is always decoded as UTF-8, whatever encoding the request declared, before
        // being parsed as a string.
        String xml = IOUtils.toString(input, "utf-8");
        return getData(xml);
    }

    protected ApiData getData(String xml) throws SAXException, IOException {
        Element element = getElement(xml);
        return getData(element);
    }

    protected ApiData getData(Element element) {
        ApiData data = new ApiData();

        // Only direct children of the root are examined. Text nodes and elements with other names
        // fall through every branch and are ignored.
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); ++i) {
            Node node = list.item(i);
            String subNodeName = node.getNodeName();
            if (COMMAND.equals(subNodeName)) {
                NodeList children = node.getChildNodes();
                // Every child of the command element overwrites the command, so the last child's
                // trimmed text wins. If the element is empty, the command stays unset and ends in
                // a 406.
                for (int j = 0; j < children.getLength(); ++j) {
                    Node n = children.item(j);
                    data.setCommand(StringUtils.trim(n.getTextContent()));
                }
            }
            else if (ITEM.equals(subNodeName)) {
                // have item:
                TrackerItemDto item = new TrackerItemDto();
                item.setDescription("--");
                data.setDto(item);

                NodeList children = node.getChildNodes();
                for (int j = 0; j < children.getLength(); ++j) {
                    Node n = children.item(j);
                    if (TRACKER.equals(n.getNodeName())) {
                        String id = StringUtils.trim(n.getTextContent());
                        TrackerDto tracker = new TrackerDto();
                        // Integer.valueOf throws NumberFormatException for a non-numeric or empty
                        // id, which process reports as a 500.
                        tracker.setId(Integer.valueOf(id));
                        item.setTracker(tracker);
                    }
                    else if (ITEM_NAME.equals(n.getNodeName())) {
                        // The name is not trimmed, unlike the tracker id and the command.
                        // Surrounding whitespace must therefore match the stored summary exactly.
                        item.setName(n.getTextContent());
                    }
                    else if (ITEM_CUSTOM.equals(n.getNodeName())) {
                        NodeList custom = n.getChildNodes();
                        for (int k = 0; k < custom.getLength(); ++k) {
                            Node c = custom.item(k);
                            if (ITEM_CUSTOM_FIELD.equals(c.getNodeName())) {
                                // A missing or blank offset attribute gives null, and
                                // Integer.parseInt then throws NumberFormatException. Field text
                                // is stored untrimmed.
                                int off = Integer.parseInt(getNodeAttribute(c, ITEM_CUSTOM_OFFSET));
                                String v = c.getTextContent();
                                item.setCustomField(off, v);
                            }
                        }
                    }
                }
            }
        }
        return data;
    }

    /**
     * Scans the attributes linearly and returns the first one with exactly this name, trimmed, or
     * null if it is blank. Nodes without attributes, such as text nodes, also give null.
     */
    protected static String getNodeAttribute(Node node, String name) {
        NamedNodeMap atts = node.getAttributes();
        String value = null;
        if (atts != null) {
            for (int i = 0; i < atts.getLength(); ++i) {
                Node attr = atts.item(i);
                String attrName = attr.getNodeName();
                if (name.equals(attrName) ) {
                    value = StringUtils.trimToNull(attr.getNodeValue());
                    break;
                }
            }
        }
        return value;
    }
}
