/*
 * Sets SHORT_PREFIX_STYLE as the default ToStringBuilder style in both commons-lang and
 * commons-lang3 when constructed; the default is static, so it applies to builders created
 * afterwards without an explicit style.
 */
package com.oblavel.codebeamer;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Initializes setting on commons libraries.
 *
 */
public class CommonSettingInitializer {
	public CommonSettingInitializer() {
		initCommonLang();
		initCommonLang3();
	}

	private void initCommonLang() {
		ToStringBuilder.setDefaultStyle(ToStringStyle.SHORT_PREFIX_STYLE);
	}

	private void initCommonLang3() {
		org.apache.commons.lang3.builder.ToStringBuilder.setDefaultStyle(org.apache.commons.lang3.builder.ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
