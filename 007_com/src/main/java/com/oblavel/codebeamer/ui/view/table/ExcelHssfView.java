package com.oblavel.codebeamer.ui.view.table;

/**
 * Deprecated alias of {@link ExcelView}.
 */
@Deprecated
public class ExcelHssfView extends ExcelView {

}
