/*
 * Converts legacy XML configuration text into the JSON configuration format on an admin page,
 * using post-redirect-get. The POST puts the submitted XML, and the JSON when conversion succeeds,
 * into flash attributes and redirects. The GET reads them back through @ModelAttribute and
 * substitutes placeholder documents for blank values. Conversion parses the XML with
 * XmlConfigLoader, wraps it in an ExtendedJsonConfiguration and serializes it with ConfigWriter.
 */
package com.oblavel.codebeamer.controller.admin.configuration;

import com.oblavel.codebeamer.config.utils.ConfigWriter;
import com.oblavel.codebeamer.config.utils.XmlConfigLoader;
import com.oblavel.codebeamer.controller.support.GlobalMessagesFactory;
import com.oblavel.codebeamer.manager.configuration.ExtendedJsonConfiguration;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
public class ApplicationConfigurationConverterController {

    /**
     * Placeholder used when there is no JSON to show, and also the conversion result for blank XML
     * input.
     */
    private static final String EMPTY_JSON = "{}";

    /**
     * Placeholder XML document shown when no XML content was submitted.
     */
    private static final String EMPTY_XML = "<cb></cb>";

    private static final String FORM_JSP = "/admin/configuration/setConfigurationConverterForm.jsp";

    @Autowired
    private GlobalMessagesFactory globalMessagesFactory;

    /**
     * On a first visit both flash attributes are blank, so the form shows "<cb></cb>" and "{}".
     */
    @RequestMapping(value = "/sysadmin/configConfigurationConverter.spr", method = RequestMethod.GET)
    protected ModelAndView viewSelectedConfiguration(HttpServletRequest request, @ModelAttribute("xmlContent") String xmlContent, @ModelAttribute("jsonContent") String jsonContent) {
        return new ModelAndView(FORM_JSP, "configurationConvertCommand", new ConfigurationConvertCommand(getValidXml(xmlContent), getValidJson(jsonContent)));
    }

    @RequestMapping(value = "/sysadmin/configConfigurationConverter.spr", method = RequestMethod.POST, params = "_cancel")
    protected ModelAndView onCancel() {
        return new ModelAndView("redirect:/sysadmin.do");
    }

    @RequestMapping(value = "/sysadmin/configConfigurationConverter.spr", method = RequestMethod.POST, params = "!_cancel")
    protected ModelAndView onSubmit(HttpServletRequest request, ConfigurationConvertCommand configurationConvertCommand, RedirectAttributes redirectAttrs) throws Exception {
        // The XML is stored before converting, so the user's input reappears even when conversion
        // throws.
        redirectAttrs.addFlashAttribute("xmlContent", configurationConvertCommand.getXmlContent());

        try {
            redirectAttrs.addFlashAttribute("jsonContent", convert(configurationConvertCommand.getXmlContent()));
        } catch (Exception e) {
            globalMessagesFactory.createGlobal(request).error(e);
        }

        return new ModelAndView("redirect:/sysadmin/configConfigurationConverter.spr");

    }

    private String convert(String xmlContent) throws ConfigurationException {
        // Blank input short-circuits to "{}" without invoking the XML parser.
        if (StringUtils.isBlank(xmlContent)) {
            return EMPTY_JSON;
        }

        XMLConfiguration legacyConfiguration = XmlConfigLoader.loadXMLConfiguration(xmlContent, false);
        return ConfigWriter.writeConfiguration(createJsonConfiguration(legacyConfiguration));
    }

    private ExtendedJsonConfiguration createJsonConfiguration(XMLConfiguration legacyConfiguration) {
        // The parsed XML tree becomes the content of the JSON configuration that ConfigWriter then
        // serializes.
        return new ExtendedJsonConfiguration("text", (HierarchicalConfiguration) legacyConfiguration);
    }

    private String getValidXml(String xmlContent) {
        return StringUtils.isBlank(xmlContent) ? EMPTY_XML : xmlContent;
    }

    private String getValidJson(String jsonContent) {
        return StringUtils.isBlank(jsonContent) ? EMPTY_JSON : jsonContent;
    }
}
