/*
 * Empty interface: it declares no methods or constants.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors;

public interface IFieldEditor {
}
