/*
 * Fetches the hourly forecast for the configured coordinates from the OpenWeather One Call API and
 * stores it as info data. The URL is built from the latitude, longitude and API key in the
 * configuration, and the JSON reply is read with Jackson. Cloudiness and temperature are saved for
 * each of at most the first 48 hourly entries. A second pass over the kept values then saves
 * averages for each block of three hours. Any failure is logged and swallowed, and the method
 * always returns an empty map, so the results reach other code only through the info data manager.
 */
package cz.ralvebex.sunny.services.collectors.otherinfocollectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class DataCollectorWeatherForecast extends DataCollectorAbstractService {

    private static final Logger log = LoggerFactory.getLogger(DataCollectorWeatherForecast.class);

    private final RestTemplate restTemplate;
    private final SunnyConfigurationService sunnyConfigurationService;
    /**
     * The placeholders are filled with Locale.US so that the coordinates always get a dot as the
     * decimal separator, whatever the default locale is.
     */
    private static final String API_URL = "https://api.openweathermap.org/data/3.0/onecall?lat=%f&lon=%f&appid=%s&units=metric";

    @Autowired
    public DataCollectorWeatherForecast(InfoDataManagerService infoDataManagerService, SunnyConfigurationService sunnyConfigurationService, RestTemplateBuilder restTemplateBuilder) {
        super(infoDataManagerService);
        this.sunnyConfigurationService = sunnyConfigurationService;

        // Both timeouts are 15 seconds, so a hanging API call ends in an exception that the catch
        // in collectData handles.
        this.restTemplate = restTemplateBuilder
                .setConnectTimeout(Duration.ofSeconds(15))
                .setReadTimeout(Duration.ofSeconds(15))
                .build();
    }

    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        try {
            // Get configuration data
            float lat =  sunnyConfigurationService.GetConfiguration().getLatitude();
            float lon =  sunnyConfigurationService.GetConfiguration().getLongitude();
            String apiKeyOpenWeather =  sunnyConfigurationService.GetConfiguration().getOpenWeatherApiKey();

            // Generate URL
            String url = String.format(Locale.US, API_URL, lat, lon, apiKeyOpenWeather);

            // Get API result
            String response = restTemplate.getForObject(url, String.class);

            //print response
            NicePrinter.nicePrint(response, sunnyConfigurationService.getSetting("debug_mode"));

            // Parse JSON
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode rootNode = objectMapper.readTree(response);

            // Hourly data
            JsonNode hourlyData = rootNode.path("hourly");
            // If the reply has no "hourly" array, nothing is saved and no success message is
            // logged.
            if (hourlyData.isArray()) {
                // The cap is 48; a shorter array sizes everything below to the entries that
                // actually exist.
                int totalHours = Math.min(hourlyData.size(), 48);

                // The raw per-hour values are kept here so that the averaging pass can reuse them
                // without reading the JSON again.
                int[] cloudValues = new int[totalHours];
                float[] tempValues = new float[totalHours];

                for (int i = 0; i < totalHours; i++) {
                    JsonNode hourEntry = hourlyData.get(i);

                    // Save cloudiness for each hour
                    int cloudiness = hourEntry.path("clouds").asInt(0);
                    cloudValues[i] = cloudiness;
                    // Keys are 1-based: the entry at index 0 becomes weather_clouds_hour_1 and the
                    // one at index 47 becomes weather_clouds_hour_48.
                    String cloudKey = "weather_clouds_hour_" + (i + 1);
                    InfoData cloudInfo = new InfoData(cloudKey, String.valueOf(cloudiness), "%", 3900);
                    getInfoDataManagerService().save(cloudInfo, false);

                    // Save temperature for each hour (rounded to 1 decimal place)
                    float temp = (float) hourEntry.path("temp").asDouble(0);
                    tempValues[i] = temp;
                    String tempKey = "weather_temp_hour_" + (i + 1);
                    // The value is formatted to one decimal with a dot, so 21.46 is stored as
                    // "21.5".
                    InfoData tempInfo = new InfoData(tempKey, String.format(Locale.US, "%.1f", temp), "°C", 3900);
                    getInfoDataManagerService().save(tempInfo, false);
                }

                // Calculate averages for 3-hour periods
                for (int i = 0; i < totalHours; i += 3) {
                    // A final block can be shorter than three hours. With 10 entries, the block
                    // starting at index 9 has endIndex 10 and averages one value.
                    int endIndex = Math.min(i + 3, totalHours);

                    // Calculate average cloudiness
                    int cloudSum = 0;
                    for (int j = i; j < endIndex; j++) {
                        cloudSum += cloudValues[j];
                    }
                    // The float cast avoids integer division. Values 40, 50 and 55 give 145 / 3 =
                    // 48.33, which rounds to 48.
                    int cloudAvg = Math.round((float) cloudSum / (endIndex - i));
                    // The key names the 1-based hour range, so i = 0 gives weather_clouds_hour_1_3
                    // and i = 3 gives weather_clouds_hour_4_6.
                    String cloudAvgKey = String.format("weather_clouds_hour_%d_%d", i + 1, endIndex);
                    InfoData cloudAvgInfo = new InfoData(cloudAvgKey, String.valueOf(cloudAvg), "%", 3900);
                    getInfoDataManagerService().save(cloudAvgInfo, false);

                    // Calculate average temperature (rounded to 1 decimal place)
                    float tempSum = 0;
                    for (int j = i; j < endIndex; j++) {
                        tempSum += tempValues[j];
                    }
                    // The average is not rounded until it is formatted with "%.1f" below.
                    float tempAvg = tempSum / (endIndex - i);
                    String tempAvgKey = String.format("weather_temp_hour_%d_%d", i + 1, endIndex);
                    InfoData tempAvgInfo = new InfoData(tempAvgKey, String.format(Locale.US, "%.1f", tempAvg), "°C", 3900);
                    getInfoDataManagerService().save(tempAvgInfo, false);
                }

                log.info("Successfully saved cloudiness and temperature data for 48 hours and 3-hour averages.");
            }

        } catch (Exception e) {
            // Any exception ends up here, including missing configuration, a network failure or
            // JSON that cannot be parsed. Values saved before the failure stay saved, and only the
            // message is logged.
            log.error("Error while collecting data from OpenWeather API: {}", e.getMessage());
            NicePrinter.nicePrint("Error while collecting data: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
        }

        return new HashMap<>();
    }
}
