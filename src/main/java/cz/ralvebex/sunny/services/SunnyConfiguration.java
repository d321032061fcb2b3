/*
 * Contract for reading and writing string settings by key, listing all settings, and converting
 * them to and from a MainConfiguration.
 */
package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.MainConfiguration;
import cz.ralvebex.sunny.domain.MainSunnyConfiguration;

import java.util.HashMap;
import java.util.List;

public interface SunnyConfiguration {

    void saveSetting(String key, String value);

    String getSetting(String key);

    HashMap<String, String> allSettingsMap();

    List<MainSunnyConfiguration>allConfigurations();

    MainConfiguration loadIntoMainConfiguration();

    void saveAsMainConfiguration(MainConfiguration mainConfiguration);
}
