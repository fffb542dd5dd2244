/*
 * Keeps a settings key and arrays of settings headers and cookies in private fields, all null
 * after construction.
 */
package com.calbevan.sdk;

public final class SdkSettings {

	private String settingsKey = null;
	private String[] settingsHeaders = null;
	private String[] settingsCookies = null;
	private NanoGATracker tracker;

	public SdkSettings(NanoGATracker tracker) {
		this.settingsKey = null;
		this.settingsHeaders = null;
		this.settingsCookies = null;
	}
}
