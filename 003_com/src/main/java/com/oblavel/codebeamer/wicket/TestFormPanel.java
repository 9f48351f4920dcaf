/*
 * Test helper that wraps a component in a Form with id "form" so a FormTester can fill in and
 * submit it. createFormTester starts a panel in the given tester, has the IComponentSource build
 * the component under id "content", then returns a FormTester for the form.
 */
package com.oblavel.codebeamer.wicket;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.TestPanelSource;
import org.apache.wicket.util.tester.WicketTester;

public class TestFormPanel extends Panel {
	private static final String FORM_ID = "form";
	protected Form form;

	public TestFormPanel(String id, final IComponentSource componentSource) {
		super(id);
		
		this.add(form = new Form(FORM_ID));
		this.form.add(componentSource.createComponent("content"));
	}
	
	public static FormTester createFormTester(WicketTester tester, final IComponentSource componentSource) {
		tester.startPanel(new TestPanelSource() {
		    public Panel getTestPanel(String panelId) {
		    	return new TestFormPanel(panelId, componentSource);
		    }
		} );

		// The path joins the id the tester gives the started panel with FORM_ID, so startPanel
		// must run first.
		FormTester formTester = tester.newFormTester("panel:" + FORM_ID);
		return formTester;
	}
	
	/** The component source that will be used to create the tested component */
	public interface IComponentSource {
		/**
		 * Must return a component whose id is contentId; it becomes the form's child.
		 */
		Component createComponent(String contentId);
	}
}
