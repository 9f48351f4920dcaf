/*
 * Pluggable field formatting: support selects by type code and parameters, and format renders the
 * value.
 */
package com.oblavel.codebeamer.controller.reportablerest.format;

import java.util.Map;

public interface CodeBeamerTypeFormatter {
    boolean support(int type, Map<String, Object> params);
    String format(Object value, Map<String, Object> params);
}
