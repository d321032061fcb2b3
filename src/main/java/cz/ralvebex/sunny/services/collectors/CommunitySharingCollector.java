/*
 * Gathers shared measurements for a configured list of users from the remote API and stores them
 * as info data. collectData reads the comma-separated user list and calls getDataForUser for each
 * user with the configured account and token. Each JSON array reply is parsed into entries keyed
 * by user and data key, with a one-second pause between users. The whole map is then saved through
 * the inherited saveinfodata.
 */
package cz.ralvebex.sunny.services.collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.click.ClickAPIService;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class CommunitySharingCollector extends DataCollectorAbstractService {

    private final SunnyConfigurationService sunnyConfigurationService;
    private final EventEntryManagerService eventEntryManagerService;
    private final ClickAPIService clickAPIService;

    @Autowired
    public CommunitySharingCollector(InfoDataManagerService infoDataManagerService, SunnyConfigurationService sunnyConfigurationService, EventEntryManagerService eventEntryManagerService, ClickAPIService clickAPIService) {
        super(infoDataManagerService);
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.eventEntryManagerService = eventEntryManagerService;
        this.clickAPIService = clickAPIService;
    }

    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {
        try {
            String collectUsers = sunnyConfigurationService.getSetting("sunnyhome_click_collect_users");
            if (collectUsers == null || collectUsers.isEmpty()) {
                return null;
            }
            // Java's split drops trailing empty pieces, so "u1,u2," gives two users, but "u1,,u2"
            // gives an empty name that is still queried.
            String[] users = collectUsers.split(",");
            HashMap<String, Map.Entry<String, String>> dataMap = new HashMap<>();
            for (String user : users) {
                user = user.trim();
                String userData = getDataForUser(user);
                // A user whose call failed is skipped, and getDataForUser has already raised an
                // event for it.
                if (userData != null) {
                    //Parsing the JSON data
                    JsonArray jsonData = JsonParser.parseString(userData).getAsJsonArray();
                    for (JsonElement element : jsonData) {
                        JsonObject obj = element.getAsJsonObject();
                        String dataKey = obj.get("dataKey").getAsString();
                        String dataValue = obj.get("dataValue").getAsString();
                        String units = obj.get("units").getAsString();
                        String combinedKey = user + "_" + dataKey;
                        // A repeated key, such as a user reporting the same dataKey twice,
                        // overwrites the earlier pair.
                        dataMap.put(combinedKey, new AbstractMap.SimpleEntry<>(dataValue, units));
                    }
                }
                // Runs after every user, even one that failed, spacing the remote calls; three
                // users take at least three seconds. An interrupt ends the loop with the interrupt
                // flag kept, and what was collected so far is still saved.
                try {
                    Thread.sleep(1000); // Sleep for 1 second between each user
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            //Saving the collected data into the InfoData service
            saveinfodata(dataMap);

            return dataMap;
        } catch (Exception e) {
            // Any failure, including one inside saveinfodata, is logged as an event rather than
            // propagated.
            eventEntryManagerService.raiseEvent("COMMUNITY SHARING COLLECTOR: Error while collecting data from users: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            return null;
        }
    }

    /**
     * Queries one shared user's data as the configured account, on the path
     * /data/{account}/get_all_data/{collectUser}. It returns the raw body, or null after raising
     * an error event when the call fails or the status is not 2xx.
     */
    public String getDataForUser(String collectUser) {
        String user = sunnyConfigurationService.getSetting("sunnyhome_click_user");
        String token = sunnyConfigurationService.getSetting("sunnyhome_click_token");
        String json = ""; // Empty request body
        String apiPath = "/data/" + user + "/get_all_data/" + collectUser;

        ResponseEntity<String> response = clickAPIService.callClickAPI(user, token, json, apiPath, HttpMethod.GET);
        if (response == null || !response.getStatusCode().is2xxSuccessful()) {
            eventEntryManagerService.raiseEvent("COMMUNITY SHARING COLLECTOR: Error while collecting data from user " + collectUser, EventEntry.EventType.ERROR, 60);
            return null;
        }
        return response.getBody();
    }
}
