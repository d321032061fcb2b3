/*
 * Keeps the application's settings as key-value rows in a repository, mirrors them in an in-memory
 * map for quick reads, and holds a typed MainConfiguration snapshot built from those rows. The
 * constructor runs in a fixed order: it applies any reset marker files under data/, then loads all
 * rows into the map, then writes a default for each known key that has no row, and finally builds
 * the snapshot. saveSetting is the one write path: it upserts the row, updates the map and
 * rebuilds the snapshot from the repository, so all three agree after each write.
 * saveAsMainConfiguration goes the other way, splitting a MainConfiguration into one saveSetting
 * call per key.
 */
package cz.ralvebex.sunny.services;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.MainConfiguration;
import cz.ralvebex.sunny.domain.MainSunnyConfiguration;
import cz.ralvebex.sunny.repositories.MainSunnyConfigurationRepository;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class SunnyConfigurationService implements SunnyConfiguration {
    private static final Logger log = LoggerFactory.getLogger(SunnyConfigurationService.class);


    private final static Logger logger = LoggerFactory.getLogger(SunnyConfigurationService.class);
    /**
     * Cache of every stored key and value, read by getSetting. It is filled once in the
     * constructor and afterwards changed only by saveSetting, so rows written to the repository by
     * any other route are not seen here until a new instance is built.
     */
    private final HashMap<String, String> allSettings;
    private final EventEntryManagerService eventEntryManagerService;
    MainSunnyConfigurationRepository mainSunnyConfigurationRepository;
    /**
     * Snapshot replaced by a new object after every saveSetting call. A caller that kept an
     * earlier reference from GetConfiguration keeps the old values.
     */
    private MainConfiguration configuration;

    @Autowired
    public SunnyConfigurationService(MainSunnyConfigurationRepository mainSunnyConfigurationRepository, EventEntryManagerService eventEntryManagerService) {
        this.mainSunnyConfigurationRepository = mainSunnyConfigurationRepository;
        this.eventEntryManagerService = eventEntryManagerService;
        // Runs after both fields are assigned because it raises events through
        // eventEntryManagerService. It also runs before the map is loaded, so rows it deletes are
        // never cached and are recreated with defaults below.
        ConfigurationReset();
        //load all records from the database into HashMap
        allSettings = allSettingsMap();
        //fill in default values for settings missing in the database
        MainSunnyConfiguration language = mainSunnyConfigurationRepository.findBySettingKey("language");
        // Each check writes only when no row exists, so any stored value is kept, even an empty
        // string. After a full reset every key below gets its default. Each saveSetting call
        // re-reads all rows to rebuild the snapshot, so a fresh database costs one full read per
        // missing key.
        if (language == null) {
            saveSetting("language", "cs");
        }
        MainSunnyConfiguration systemSize = mainSunnyConfigurationRepository.findBySettingKey("total_panel_power_installed");
        if (systemSize == null) {
            // Numeric defaults must be text that Float.parseFloat accepts, because
            // loadIntoMainConfiguration parses them; "10" becomes 10.0f.
            saveSetting("total_panel_power_installed", "10");
        }
        MainSunnyConfiguration userName = mainSunnyConfigurationRepository.findBySettingKey("user_name");
        if (userName == null) {
            // After reset_password.txt has removed user_name and password, these two branches
            // recreate them as empty strings.
            saveSetting("user_name", "");
        }
        MainSunnyConfiguration password = mainSunnyConfigurationRepository.findBySettingKey("password");
        if (password == null) {
            saveSetting("password", "");
        }
        MainSunnyConfiguration longitude = mainSunnyConfigurationRepository.findBySettingKey("longitude");
        if (longitude == null) {
            saveSetting("longitude", "0");
        }
        MainSunnyConfiguration latitude = mainSunnyConfigurationRepository.findBySettingKey("latitude");
        if (latitude == null) {
            saveSetting("latitude", "0");
        }
        MainSunnyConfiguration energy_price_per_kwh = mainSunnyConfigurationRepository.findBySettingKey("energy_price_per_kwh");
        if (energy_price_per_kwh == null) {
            saveSetting("energy_price_per_kwh", "0");
        }
        MainSunnyConfiguration energy_price_per_kwh_sell = mainSunnyConfigurationRepository.findBySettingKey("energy_price_per_kwh_sell");
        if (energy_price_per_kwh_sell == null) {
            saveSetting("energy_price_per_kwh_sell", "0");
        }
        MainSunnyConfiguration automation = mainSunnyConfigurationRepository.findBySettingKey("automation");
        if (automation == null) {
            // Booleans are stored as text. Boolean.parseBoolean ignores case, so "TRUE" is read
            // back as true and "FALSE" as false.
            saveSetting("automation", "TRUE");
        }
        MainSunnyConfiguration away_mode = mainSunnyConfigurationRepository.findBySettingKey("away_mode");
        if (away_mode == null) {
            saveSetting("away_mode", "FALSE");
        }
        MainSunnyConfiguration influxdb_url = mainSunnyConfigurationRepository.findBySettingKey("influxdb_url");
        if (influxdb_url == null) {
            saveSetting("influxdb_url", "");
        }
        MainSunnyConfiguration influxdb_apitoken = mainSunnyConfigurationRepository.findBySettingKey("influxdb_apitoken");
        if (influxdb_apitoken == null) {
            saveSetting("influxdb_apitoken", "");
        }
        MainSunnyConfiguration influxdb_bucket = mainSunnyConfigurationRepository.findBySettingKey("influxdb_bucket");
        if (influxdb_bucket == null) {
            saveSetting("influxdb_bucket", "FVE");
        }
        MainSunnyConfiguration influxdb_org = mainSunnyConfigurationRepository.findBySettingKey("influxdb_org");
        if (influxdb_org == null) {
            saveSetting("influxdb_org", "");
        }
        MainSunnyConfiguration send_data_to_sunnymap = mainSunnyConfigurationRepository.findBySettingKey("send_data_to_sunnymap");
        if (send_data_to_sunnymap == null) {
            saveSetting("send_data_to_sunnymap", "FALSE");
        }
        MainSunnyConfiguration sunnymap_token = mainSunnyConfigurationRepository.findBySettingKey("sunnymap_token");
        if (sunnymap_token == null) {
            saveSetting("sunnymap_token", "");
        }
        MainSunnyConfiguration spot_prices = mainSunnyConfigurationRepository.findBySettingKey("spot_prices");
        if (spot_prices == null) {
            saveSetting("spot_prices", "FALSE");
        }
        MainSunnyConfiguration spot_prices_buy = mainSunnyConfigurationRepository.findBySettingKey("spot_prices_buy");
        if (spot_prices_buy == null) {
            saveSetting("spot_prices_buy", "FALSE");
        }
        MainSunnyConfiguration spot_price_buy_extra = mainSunnyConfigurationRepository.findBySettingKey("spot_price_buy_extra");
        if (spot_price_buy_extra == null) {
            saveSetting("spot_price_buy_extra", "0");
        }
        MainSunnyConfiguration spot_price_sell_extra = mainSunnyConfigurationRepository.findBySettingKey("spot_price_sell_extra");
        if (spot_price_sell_extra == null) {
            saveSetting("spot_price_sell_extra", "0");
        }
        MainSunnyConfiguration energy_currency = mainSunnyConfigurationRepository.findBySettingKey("energy_currency");
        if (energy_currency == null) {
            saveSetting("energy_currency", "CZK");
        }
        //add configuration for wallbox ip address and password
        MainSunnyConfiguration wallbox_ip_address = mainSunnyConfigurationRepository.findBySettingKey("wallbox_ip_address");
        if (wallbox_ip_address == null) {
            saveSetting("wallbox_ip_address", "");
        }
        MainSunnyConfiguration wallbox_password = mainSunnyConfigurationRepository.findBySettingKey("wallbox_password");
        if (wallbox_password == null) {
            saveSetting("wallbox_password", "");
        }
        //add configuration for solax cloud username and password
        MainSunnyConfiguration solax_cloud_username = mainSunnyConfigurationRepository.findBySettingKey("solax_cloud_username");
        if (solax_cloud_username == null) {
            saveSetting("solax_cloud_username", "");
        }
        MainSunnyConfiguration solax_cloud_password = mainSunnyConfigurationRepository.findBySettingKey("solax_cloud_password");
        if (solax_cloud_password == null) {
            saveSetting("solax_cloud_password", "");
        }
        MainSunnyConfiguration sunnyHomeClickUsername = mainSunnyConfigurationRepository.findBySettingKey("sunnyhome_click_user");
        if (sunnyHomeClickUsername == null) {
            saveSetting("sunnyhome_click_user", "");
        }
        MainSunnyConfiguration sunnyHomeClickToken = mainSunnyConfigurationRepository.findBySettingKey("sunnyhome_click_token");
        if (sunnyHomeClickToken == null) {
            saveSetting("sunnyhome_click_token", "");
        }
        MainSunnyConfiguration sunnyHomeClickEmail = mainSunnyConfigurationRepository.findBySettingKey("sunnyhome_click_email");
        if (sunnyHomeClickEmail == null) {
            saveSetting("sunnyhome_click_email", "");
        }
        MainSunnyConfiguration sunnyhomeClickAllowedUsers = mainSunnyConfigurationRepository.findBySettingKey("sunnyhome_click_allowed_users");
        if (sunnyhomeClickAllowedUsers == null) {
            saveSetting("sunnyhome_click_allowed_users", "");
        }
        MainSunnyConfiguration sunnyHomeClickCollectUsers = mainSunnyConfigurationRepository.findBySettingKey("sunnyhome_click_collect_users");
        if (sunnyHomeClickCollectUsers == null) {
            saveSetting("sunnyhome_click_collect_users", "");
        }
        MainSunnyConfiguration spotPricesCollector = mainSunnyConfigurationRepository.findBySettingKey("spot_prices_collector");
        if (spotPricesCollector == null) {
            // Stored as the literal text "none", not as an empty value.
            saveSetting("spot_prices_collector", "none");
        }

        // debug mode setting
        MainSunnyConfiguration debugMode = mainSunnyConfigurationRepository.findBySettingKey("debug_mode");
        if (debugMode == null) {
            saveSetting("debug_mode", "FALSE");
        }

        //open weather api key setting
        MainSunnyConfiguration openWeatherApiKey = mainSunnyConfigurationRepository.findBySettingKey("open_weather_api_key");
        if (openWeatherApiKey == null) {
            saveSetting("open_weather_api_key", "");
        }

        //save configuration to the object
        configuration = loadIntoMainConfiguration();

    }

    @Override
    public void saveSetting(String key, String value) {
        if (value == null) {
            return;
        }
        MainSunnyConfiguration mainSunnyConfiguration = mainSunnyConfigurationRepository.findBySettingKey(key);
        if (mainSunnyConfiguration == null) {
            mainSunnyConfiguration = new MainSunnyConfiguration();
        }
        mainSunnyConfiguration.setSettingKey(key);
        mainSunnyConfiguration.setSettingValue(value);
        mainSunnyConfigurationRepository.save(mainSunnyConfiguration);
        // The map is updated only after the repository save returns, so if save throws, the cache
        // still holds the previous value.
        allSettings.put(key, value);
        //save configuration to the object
        configuration = loadIntoMainConfiguration();
    }

    /**
     * Both marker paths are resolved against the process working directory; with a working
     * directory of /srv/app the full-reset marker is /srv/app/data/reset_configuration.txt.
     * Neither marker is deleted here, so the reset happens again on every construction while the
     * file stays. If both files exist, deleteAll has already removed everything and the two key
     * deletions remove nothing more.
     */
    public void ConfigurationReset() {
        String currentWorkingDir = System.getProperty("user.dir");
        Path defaultSettingsPath = Paths.get(currentWorkingDir, "data", "reset_configuration.txt");
        Path defaultPasswordResetPath = Paths.get(currentWorkingDir, "data", "reset_password.txt");
        if (Files.exists(defaultSettingsPath)) {
            eventEntryManagerService.raiseEvent("RESET: reset_configuration.txt file found in data folder, proceeding with total configuration reset ", EventEntry.EventType.WARNING);
            // Removes every row, not only the keys that get defaults in the constructor, so values
            // such as solax_local_ip_address are lost until saved again.
            mainSunnyConfigurationRepository.deleteAll();
        }
        if (Files.exists(defaultPasswordResetPath)) {
            eventEntryManagerService.raiseEvent("RESET: reset_password.txt file found in data folder, proceeding with user and password configuration reset ", EventEntry.EventType.WARNING);
            mainSunnyConfigurationRepository.deleteBySettingKey("user_name");
            mainSunnyConfigurationRepository.deleteBySettingKey("password");
        }
    }

    @Override
    public String getSetting(String key) {
        // Reads only the cache and never the repository. An unknown key returns null, the same as
        // a plain get.
        return allSettings.getOrDefault(key, null);
    }


    /**
     * Returns the snapshot built by the most recent saveSetting or by the constructor, without
     * reading the repository.
     */
    public MainConfiguration GetConfiguration() {
        return configuration;
    }

    @Override
    public HashMap<String, String> allSettingsMap() {
        HashMap<String, String> allConf = new HashMap<String, String>(); // initialise the hashmap for all settings key-value

        List<MainSunnyConfiguration> allConfiguration = mainSunnyConfigurationRepository.findAll();
        for (MainSunnyConfiguration config : allConfiguration) {
            allConf.put(config.getSettingKey(), config.getSettingValue());
        }
        return allConf;
    }

    @Override
    public List<MainSunnyConfiguration> allConfigurations() {

        // Hits the repository on every call; nothing here is cached.
        return mainSunnyConfigurationRepository.findAll();
    }

    @Override
    public MainConfiguration loadIntoMainConfiguration() {
        MainConfiguration configuration = new MainConfiguration();
        List<MainSunnyConfiguration> allConfiguration = allConfigurations();
        for (MainSunnyConfiguration config : allConfiguration) {
            if (config.getSettingKey().equals("total_panel_power_installed")) {
                // For example "10" gives 10.0f and "7.5" gives 7.5f, while an empty string throws.
                configuration.setTotalPanelPowerInstalled(Float.parseFloat(config.getSettingValue()));
            }

            if (config.getSettingKey().equals("user_name")) {
                configuration.setUserName(config.getSettingValue());
            }
            if (config.getSettingKey().equals("password")) {
                configuration.setPassword(config.getSettingValue());
            }
            if (config.getSettingKey().equals("longitude")) {
                configuration.setLongitude(Float.parseFloat(config.getSettingValue()));
            }
            if (config.getSettingKey().equals("latitude")) {
                configuration.setLatitude(Float.parseFloat(config.getSettingValue()));
            }
            if (config.getSettingKey().equals("energy_price_per_kwh")) {
                configuration.setEnergyPricePerKwh(Float.parseFloat(config.getSettingValue()));
            }

            if (config.getSettingKey().equals("energy_price_per_kwh_sell")) {
                configuration.setEnergyPricePerKwhSell(Float.parseFloat(config.getSettingValue()));
            }

            // The constructor writes no default for this key, so the field is set only after
            // saveAsMainConfiguration has stored it.
            if (config.getSettingKey().equals("solax_local_ip_address")) {
                configuration.setSolaxLocalIpAddress(config.getSettingValue());
            }
            if (config.getSettingKey().equals("automation")) {
                // parseBoolean returns true only for "true" in any letter case; any other text,
                // including an empty string, gives false.
                configuration.setAutomation(Boolean.parseBoolean(config.getSettingValue()));
            }
            if (config.getSettingKey().equals("away_mode")) {
                configuration.setAwayMode(Boolean.parseBoolean(config.getSettingValue()));
            }
            if (config.getSettingKey().equals("influxdb_url")) {
                configuration.setInfluxdbUrl(config.getSettingValue());
            }
            if (config.getSettingKey().equals("influxdb_apitoken")) {
                configuration.setInfluxdbApitoken(config.getSettingValue());
            }
            if (config.getSettingKey().equals("influxdb_bucket")) {
                configuration.setInfluxdbBucket(config.getSettingValue());
            }
            if (config.getSettingKey().equals("influxdb_org")) {
                configuration.setInfluxdbOrg(config.getSettingValue());
            }
            if (config.getSettingKey().equals("language")) {
                configuration.setLanguage(config.getSettingValue());
            }
            if (config.getSettingKey().equals("send_data_to_sunnymap")) {
                configuration.setSendDataToSunnymap(Boolean.parseBoolean(config.getSettingValue()));
            }
            if (config.getSettingKey().equals("sunnymap_token")) {
                configuration.setSunnymapToken(config.getSettingValue());
            }
            if (config.getSettingKey().equals("spot_prices")) {
                configuration.setSpotPrices(Boolean.parseBoolean(config.getSettingValue()));
            }
            if (config.getSettingKey().equals("spot_prices_buy")) {
                configuration.setSpotPricesBuy(Boolean.parseBoolean(config.getSettingValue()));
            }
            if (config.getSettingKey().equals("spot_price_buy_extra")) {
                configuration.setSpotPriceBuyExtra(Float.parseFloat(config.getSettingValue()));
            }
            if (config.getSettingKey().equals("spot_price_sell_extra")) {
                configuration.setSpotPriceSellExtra(Float.parseFloat(config.getSettingValue()));
            }
            if (config.getSettingKey().equals("energy_currency")) {
                configuration.setEnergyCurrency(config.getSettingValue());
            }
            //add wallbox ip address and password to the configuration
            if (config.getSettingKey().equals("wallbox_ip_address")) {
                configuration.setWallboxIpAddress(config.getSettingValue());
            }
            if (config.getSettingKey().equals("wallbox_password")) {
                configuration.setWallboxPassword(config.getSettingValue());
            }
            if (config.getSettingKey().equals("sunnyhome_click_user")) {
                configuration.setSunnyHomeClickUsername(config.getSettingValue());
            }
            if (config.getSettingKey().equals("sunnyhome_click_token")) {
                configuration.setSunnyHomeClickToken(config.getSettingValue());
            }
            if (config.getSettingKey().equals("sunnyhome_click_email")) {
                configuration.setSunnyHomeClickEmail(config.getSettingValue());
            }
            if (config.getSettingKey().equals("sunnyhome_click_allowed_users")) {
                configuration.setSunnyHomeClickAllowedUsers(config.getSettingValue());
            }
            if (config.getSettingKey().equals("sunnyhome_click_collect_users")) {
                configuration.setSunnyHomeClickCollectUsers(config.getSettingValue());
            }
            if (config.getSettingKey().equals("spot_prices_collector")) {
                configuration.setSpotPricesCollector(config.getSettingValue());
            }

            if (config.getSettingKey().equals("debug_mode")) {
                configuration.setDebugMode(Boolean.parseBoolean(config.getSettingValue()));
            }
            if (config.getSettingKey().equals("open_weather_api_key")) {
                configuration.setOpenWeatherApiKey(config.getSettingValue());
            }
        }

        return configuration;
    }

    @Override
    public void saveAsMainConfiguration(MainConfiguration mainConfiguration) {
        saveSetting("total_panel_power_installed", Float.toString(mainConfiguration.getTotalPanelPowerInstalled()));
        saveSetting("latitude", Float.toString(mainConfiguration.getLatitude()));
        saveSetting("longitude", Float.toString(mainConfiguration.getLongitude()));
        saveSetting("solax_local_ip_address", mainConfiguration.getSolaxLocalIpAddress());
        // This key is written but loadIntoMainConfiguration does not read it back, so it is
        // visible only through getSetting or allSettingsMap.
        saveSetting("remote_data_storage", mainConfiguration.getRemoteDataStorage());
        saveSetting("automation", Boolean.toString(mainConfiguration.isAutomation()));
        saveSetting("user_name", mainConfiguration.getUserName());
        // getPassword must not be null here. An empty password means "keep the current one", so
        // the form can leave the field blank without wiping the stored hash.
        if (!mainConfiguration.getPassword().isEmpty()) {
            //password is not empty and will be encoded
            PasswordEncoder encoder = PasswordEncoderFactories.createDelegatingPasswordEncoder();
            // Replaces the password on the caller's object with the hash, so the object passed in
            // no longer holds the plain text after this call.
            mainConfiguration.setPassword(encoder.encode(mainConfiguration.getPassword()));
            saveSetting("password", mainConfiguration.getPassword());
            System.out.println("Password is not empty, saving new password");
        } else {  //keep the stored password
            System.out.println("Password is empty, keeping stored password");
            // Writes the cached value back unchanged. If no password is cached, getSetting returns
            // null and saveSetting does nothing.
            saveSetting("password", getSetting("password"));
        }
        saveSetting("energy_price_per_kwh", Float.toString(mainConfiguration.getEnergyPricePerKwh()));
        saveSetting("energy_price_per_kwh_sell", Float.toString(mainConfiguration.getEnergyPricePerKwhSell()));
        saveSetting("away_mode", Boolean.toString(mainConfiguration.isAwayMode()));
        saveSetting("influxdb_url", mainConfiguration.getInfluxdbUrl());
        saveSetting("influxdb_apitoken", mainConfiguration.getInfluxdbApitoken());
        saveSetting("influxdb_bucket", mainConfiguration.getInfluxdbBucket());
        saveSetting("influxdb_org", mainConfiguration.getInfluxdbOrg());
        saveSetting("language", mainConfiguration.getLanguage());
        //Sunnymap function
        saveSetting("send_data_to_sunnymap", Boolean.toString(mainConfiguration.isSendDataToSunnymap()));
        saveSetting("sunnymap_token", mainConfiguration.getSunnymapToken());
        saveSetting("spot_prices", Boolean.toString(mainConfiguration.isSpotPrices()));
        saveSetting("spot_prices_buy", Boolean.toString(mainConfiguration.isSpotPricesBuy()));
        saveSetting("energy_currency", mainConfiguration.getEnergyCurrency());
        //Wallbox function
        saveSetting("wallbox_ip_address", mainConfiguration.getWallboxIpAddress());
        saveSetting("wallbox_password", mainConfiguration.getWallboxPassword());
        saveSetting("spot_price_buy_extra", Float.toString(mainConfiguration.getSpotPriceBuyExtra()));
        saveSetting("spot_price_sell_extra", Float.toString(mainConfiguration.getSpotPriceSellExtra()));
        // trim is called before saveSetting's null check, so these five getters must not return
        // null or a NullPointerException is thrown. Trimming stops surrounding spaces in pasted
        // user names, tokens and lists from being stored.
        saveSetting("sunnyhome_click_user", mainConfiguration.getSunnyHomeClickUsername().trim());
        saveSetting("sunnyhome_click_token", mainConfiguration.getSunnyHomeClickToken().trim());
        saveSetting("sunnyhome_click_email", mainConfiguration.getSunnyHomeClickEmail().trim());
        saveSetting("sunnyhome_click_allowed_users", mainConfiguration.getSunnyHomeClickAllowedUsers().trim());
        saveSetting("sunnyhome_click_collect_users", mainConfiguration.getSunnyHomeClickCollectUsers().trim());
        saveSetting("debug_mode", Boolean.toString(mainConfiguration.isDebugMode()));
        saveSetting("spot_prices_collector", mainConfiguration.getSpotPricesCollector());
        saveSetting("open_weather_api_key", mainConfiguration.getOpenWeatherApiKey());


    }

    @PostConstruct
    public void IntroMessage() {
        System.out.println("SERVER IS RUNNING ON: https://localhost:8802 - open your browser and enter this address to open the application.");

    }


}
