/*
 * Drives ActionComboBoxTag through a mock JSP page context and checks the markup it writes when
 * automatic JavaScript generation is on. The fixture holds two actions in a LinkedHashMap whose
 * keys differ from the item labels: one has only a URL, the other a URL plus an onclick handler.
 * The test parses the written response with regular expressions, first the select element and its
 * body, then the script element. It asserts on the labels, keys, navigation targets and handler
 * code found there.
 */
package com.oblavel.codebeamer.taglib.actionmenu.test;

import com.oblavel.codebeamer.taglib.actionmenu.ActionComboBoxTag;
import com.oblavel.codebeamer.taglib.actionmenu.model.ActionItem;
import com.oblavel.codebeamer.test.AbstractCodeBeamerTests;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringUtils;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.web.util.JavaScriptUtils;

public class ActionComboBoxTagTests extends AbstractCodeBeamerTests {
			
	/**
	 * Insertion order is kept, so the URL-only action is always first when the tag iterates the
	 * map.
	 */
	private LinkedHashMap<String, ActionItem> actions;
	private ActionItem actionWithURL;
	private ActionItem actionWithOnClick;
		
	private ActionComboBoxTag tag;
	private MockPageContext ctx;
	private MockHttpServletResponse response;

	@Override
	protected void onSetUp() throws Exception 
	{
		super.onSetUp();
		this.actions = new LinkedHashMap<String, ActionItem>();
		
		this.actionWithURL = new ActionItem("actionWithURL", "http://www.index.hu");
		this.actions.put("go to index", actionWithURL);
		
		this.actionWithOnClick = new ActionItem("actionWithOnClick", "http://www.origo.hu");
		this.actionWithOnClick.setOnClick("alert('Would go to origo.hu');");
		this.actions.put("go to origo", actionWithOnClick);
		
		this.tag = new ActionComboBoxTag();
		this.ctx = new MockPageContext();
		// The cast relies on the mock page context creating a mock response, whose buffered output
		// the test reads back after doStartTag.
		this.response = (MockHttpServletResponse)this.ctx.getResponse();
		this.tag.setPageContext(this.ctx);
	}
	
	/**
	 * Test for automatic javascript generation.
	 * 
	 */
	public void testJavascriptGeneration() throws JspException, UnsupportedEncodingException {
	    this.tag.setAutomaticJavascriptGeneration(true);
	    this.tag.setActions(this.actions);
	    this.tag.doStartTag();
	    
	    String renderedContent = this.response.getContentAsString();
	    assertNotNull(renderedContent);
	    assertFalse(StringUtils.isEmpty(renderedContent));
	    
	    // (?s) lets . cross line breaks. The pattern requires an onchange attribute on the select
	    // that names ComboBoxActionHandler, and it captures everything between the opening and
	    // closing select tags as group 1.
	    Pattern selectPattern = Pattern.compile("(?m)(?s)<select(?:.*)onchange(?:\\s*)=(?:\\s*)\"(?:.*)ComboBoxActionHandler(?:.*?)\"(?:.*?)>(.*?)</select>");
	    Matcher selectMatch = selectPattern.matcher(renderedContent);
	    
	    assertTrue(selectMatch.find());
	    String selectBody = selectMatch.group(1);
	    assertFalse(StringUtils.isEmpty(selectBody));
	    
        // Both the item labels and the map keys must appear in the option markup, so the test can
        // tell them apart.
        assertContains(selectBody, this.actionWithURL.getLabel());
        assertContains(selectBody, this.actionWithOnClick.getLabel());
        
        assertContains(selectBody, "go to index");
        assertContains(selectBody, "go to origo");
        
	    // Finds a script element whose type attribute mentions javascript and captures its body as
	    // group 1.
	    Pattern jsPattern = Pattern.compile("(?m)(?s)<script(?:.*)type(?:\\s*)=(?:\\s*)(?:'|\")(?:.*)javascript(?:.*?)(?:'|\")(?:.*?)>(.*?)</script>");
	    Matcher jsMatch = jsPattern.matcher(renderedContent);
	    
	    assertTrue(jsMatch.find());
	    String jsBody = jsMatch.group(1);
	    assertFalse(StringUtils.isEmpty(jsBody));
	    
	    // Collects each quoted value assigned to document.location.href in the script, so hrefs
	    // lists every navigation target.
	    Pattern hrefsPattern = Pattern.compile("document\\.location\\.href(?:.*?)=(?:'|\")(.*)(?:'|\")");
	    Matcher hrefsMatcher = hrefsPattern.matcher(jsBody);
	    
	    List<String> hrefs = new ArrayList<String>();
	    while (hrefsMatcher.find()) {
	        String href = hrefsMatcher.group(1);
	        hrefs.add(href);
	    }
	    
	    // The URL-only action must appear as an escaped navigation target. The action with an
	    // onclick handler must not; its handler code is expected in the script instead.
	    assertTrue(hrefs.contains(JavaScriptUtils.javaScriptEscape(this.actionWithURL.getUrl())));
	    assertFalse(hrefs.contains(JavaScriptUtils.javaScriptEscape(this.actionWithOnClick.getUrl())));
	    
	    assertContains(jsBody, this.actionWithOnClick.getOnClick());
	    
        assertContains(jsBody, "go to index");
        assertContains(jsBody, "go to origo");
	}

}
