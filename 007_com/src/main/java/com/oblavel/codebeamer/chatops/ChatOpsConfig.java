/*
 * Reports whether chat integration is enabled and which platform it uses.
 */
package com.oblavel.codebeamer.chatops;

public interface ChatOpsConfig {

	public boolean isEnabled();

	public ChatOpsPlatform getPlatformType();

}
