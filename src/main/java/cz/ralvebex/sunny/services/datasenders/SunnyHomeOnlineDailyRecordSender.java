/*
 * Pushes locally stored daily energy records to a remote online service in one batch.
 * SendDailyRecords first asks the service for the latest date it already holds, then loads every
 * local DailyRecord dated on or after that date. It maps each record into a DailyRecordDTO and
 * posts the list as JSON through SunnyHomeClickAPIManager. Both calls use the user name and token
 * read from SunnyConfigurationService. Outcomes are reported as events through
 * EventEntryManagerService and printed via NicePrinter.
 */
package cz.ralvebex.sunny.services.datasenders;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.DailyRecord;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.repositories.DailyRecordRepository;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class SunnyHomeOnlineDailyRecordSender {

    /**
     * Collaborators are injected by Spring through the constructor and never reassigned, so one
     * instance serves every call.
     */
    private final SunnyConfigurationService sunnyConfigurationService;
    private final EventEntryManagerService eventEntryManagerService;
    private final DailyRecordRepository dailyRecordRepository;
    private final SunnyHomeClickAPIManager sunnyHomeClickAPIManager;

    /**
     * Base URL of the online service; both endpoint URLs are built by appending "/data/<user>/..."
     * to it.
     */
    @Value("${sunnyhomeonline.url}")
    private String sunnyHomeOnlineUrl;

    public SunnyHomeOnlineDailyRecordSender(DailyRecordRepository dailyRecordRepository,
                                            InfoDataManagerService infoDataManagerService,
                                            SunnyConfigurationService sunnyConfigurationService,
                                            EventEntryManagerService eventEntryManagerService,
                                            SunnyHomeClickAPIManager sunnyHomeClickAPIManager,
                                            RestTemplate restTemplate) {
        this.eventEntryManagerService = eventEntryManagerService;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.dailyRecordRepository = dailyRecordRepository;
        this.sunnyHomeClickAPIManager = sunnyHomeClickAPIManager;

        SimpleClientHttpRequestFactory clientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        int TIMEOUT = 5000;
        clientHttpRequestFactory.setConnectTimeout(TIMEOUT);
        clientHttpRequestFactory.setReadTimeout(TIMEOUT);
    }

    /**
     * Each failure is caught inside this method and reported as an ERROR event; nothing is
     * rethrown, so a scheduler or caller never sees an exception.
     */
    public void SendDailyRecords() {
        try {
            NicePrinter.nicePrint("SUNNYHOME ONLINE DAILY RECORD DATASENDER: Going to send daily records to energyportal.example", sunnyConfigurationService.getSetting("debug_mode"));

            // Sending is skipped silently when either credential setting is empty; no event is
            // raised in that case.
            if (sunnyConfigurationService.getSetting("sunnyhome_click_user").isEmpty() ||
                sunnyConfigurationService.getSetting("sunnyhome_click_token").isEmpty()) {
                return;
            }

            NicePrinter.nicePrint("SUNNYHOME ONLINE DATASENDER: Sending daily records energyportal.example", sunnyConfigurationService.getSetting("debug_mode"));
            String sunnyHomeOnlineUser = sunnyConfigurationService.getSetting("sunnyhome_click_user");
            // The user name and token are trimmed so that stray whitespace in the settings does
            // not end up in the URL path or the token sent to the API.
            sunnyHomeOnlineUser = sunnyHomeOnlineUser.trim();
            String token = sunnyConfigurationService.getSetting("sunnyhome_click_token");
            token = token.trim();

            // get latest date from the online service
            String latestDateUrl = sunnyHomeOnlineUrl + "/data/" + sunnyHomeOnlineUser + "/latest_daily_record_date";
            // An empty body is passed for this lookup call; the same API method is reused later
            // with a JSON body for the upload.
            String latestDateResponse = sunnyHomeClickAPIManager.CallSunnyHomeClickAPI(token, latestDateUrl, "");

            NicePrinter.nicePrint("SUNNYHOME ONLINE DATASENDER: Latest date from energyportal.example: " + latestDateResponse, sunnyConfigurationService.getSetting("debug_mode"));

            String latestDate;
            // Parse failures get their own handler so the run stops before any records are loaded
            // or sent.
            try {
                // parse json response and get latest date
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode latestDateNode = objectMapper.readTree(latestDateResponse);
                // A missing "latest_date" field falls back to the epoch date, so a service with no
                // data yet receives every local record.
                if (latestDateNode == null || latestDateNode.get("latest_date") == null) {
                    latestDate = "1970-01-01";
                }else{
                    latestDate = latestDateNode.get("latest_date").asText();
                    // An empty date string also falls back to the epoch date.
                    if (latestDate == null || latestDate.isEmpty()) {
                        latestDate = "1970-01-01";
                    }
                }
            } catch (Exception e) {
                NicePrinter.nicePrint("SUNNYHOME ONLINE DATASENDER: Error while parsing latest date from energyportal.example: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
                eventEntryManagerService.raiseEvent("Error while parsing latest date from energyportal.example: " + e.getMessage(), EventEntry.EventType.ERROR);
                return;
            }

            // convert latest date string to LocalDate
            LocalDate date = LocalDate.parse(latestDate);

            // get all records from database dated on or after latest date
            List<DailyRecord> dailyRecordList = dailyRecordRepository.findByDateGreaterThanEqual(date);

            // If no records match, the list stays empty and "[]" is still posted.
            List<DailyRecordDTO> dailyRecordDTOList = new ArrayList<>();

            // map all records to DailyRecordDTO
            for (DailyRecord record : dailyRecordList) {
                DailyRecordDTO dto = new DailyRecordDTO();
                // Each DTO carries the trimmed user name, so the payload repeats the user that
                // already appears in the URL path.
                dto.setUserId(sunnyHomeOnlineUser);
                dto.setBalance(record.getBalance());
                dto.setTotalConsumption(record.getTotalConsumption());
                dto.setGridConsumption(record.getGridConsumption());
                dto.setGridFeedin(record.getGridFeedin());
                dto.setPanelEnergy(record.getPanelEnergy());
                dto.setAcEnergy(record.getAcEnergy());
                dto.setSelfConsumed(record.getSelfConsumed());
                dto.setEnergyPricePerKwh(record.getEnergyPricePerKwh());
                dto.setEnergyPricePerKwhSell(record.getEnergyPricePerKwhSell());
                dto.setTodaySpotEarnings(record.getTodaySpotEarnings());
                dto.setTodaySpotEarningsLocalCurrency(record.getTodaySpotEarningsLocalCurrency());
                dto.setTodaySpotSavingsLocalCurrency(record.getTodaySpotSavingsLocalCurrency());
                // A record with a null timestamp or date throws here, and the outer handler
                // abandons the whole batch, not just that record.
                dto.setUpdatedTimestamp(record.getUpdatedTimestamp().toString());
                dto.setDate(record.getDate().toString());
                dailyRecordDTOList.add(dto);
            }

            Gson gson = new Gson();
            // Gson uses the @SerializedName keys on DailyRecordDTO to produce snake_case field
            // names. The unannotated balance and date fields keep their Java names.
            String json = gson.toJson(dailyRecordDTOList);
            String url = sunnyHomeOnlineUrl + "/data/" + sunnyHomeOnlineUser + "/save_daily_record";

            // send records to the online service
            String response = sunnyHomeClickAPIManager.CallSunnyHomeClickAPI(token, url, json);
            // An INFO event is raised only when the API returns a non-null response; a null
            // response leaves no event.
            if (response != null)   {
                eventEntryManagerService.raiseEvent("Daily records sent to energyportal.example, response: " + response,
                        EventEntry.EventType.INFO);
                NicePrinter.nicePrint("SUNNYHOME ONLINE DATASENDER: Response from energyportal.example: " + response, sunnyConfigurationService.getSetting("debug_mode"));
            }

        } catch (Exception e) {
            // This handler catches failures from the API calls, date parsing, the repository and
            // the mapping loop.
            NicePrinter.nicePrint("SUNNYHOME ONLINE DATASENDER: Error while sending daily records to energyportal.example: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
            eventEntryManagerService.raiseEvent("Error while sending daily records to energyportal.example: " + e.getMessage(), EventEntry.EventType.ERROR);
        }
    }

    @Data
    public class DailyRecordDTO{
        /**
         * Identifies the user in the payload. It is serialized as "user_id".
         */
        @SerializedName("user_id")
        private String userId;
        /**
         * Only balance is held as an int. The energy and price fields are floats, so the record
         * values assigned to them must fit those types.
         */
        private int balance;
        @SerializedName("total_consumption")
        private float totalConsumption;
        @SerializedName("grid_consumption")
        private float gridConsumption;
        @SerializedName("grid_feedin")
        private float gridFeedin;
        @SerializedName("panel_energy")
        private float panelEnergy;
        @SerializedName("ac_energy")
        private float acEnergy;
        @SerializedName("self_consumed")
        private float selfConsumed;
        @SerializedName("energy_price_per_kwh")
        private float energyPricePerKwh;
        @SerializedName("energy_price_per_kwh_sell")
        private float energyPricePerKwhSell;
        @SerializedName("today_spot_earnings")
        private float todaySpotEarnings;
        @SerializedName("today_spot_earnings_local_currency")
        private float todaySpotEarningsLocalCurrency;
        @SerializedName("today_spot_savings_local_currency")
        private float todaySpotSavingsLocalCurrency;
        /**
         * The timestamp and date are sent as their toString() forms rather than as structured JSON
         * values.
         */
        @SerializedName("updated_timestamp")
        private String updatedTimestamp;
        private String date;
    }
}
