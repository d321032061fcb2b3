/*
 * Setting-key strings shared so callers don't repeat the literals.
 */
package cz.ralvebex.sunny.services;

public class SunnyConfigurationServiceConstants {
	public static final String EXPORT_LIMIT_CUSTOM = "export_limit_custom";
	/**
	 * Same key the configuration service seeds with an empty default.
	 */
	public static final String SUNNYHOME_CLICK_USER = "sunnyhome_click_user";
}
