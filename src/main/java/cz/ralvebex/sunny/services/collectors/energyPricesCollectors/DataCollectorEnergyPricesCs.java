/*
 * Collects Czech day-ahead electricity spot prices from the OTE portal and stores them as
 * key/value InfoData records through the inherited saveinfodata. collectData is the entry point.
 * It stops unless the spot_prices_collector setting is "cz_ote", and it reuses stored
 * today/tomorrow prices that are younger than two hours. For each day that is not fresh, it
 * fetches JSON and hands the 96 quarter-hour points to processDayPrices. processDayPrices writes
 * 15-minute, hourly, daily-average and current-interval records, plus lowest-first rankings for
 * today, and adds local per-kWh prices when a euro_to_czk rate is stored. saveCurrentPriceAdHoc
 * refreshes only the current-price records from today's values saved earlier by processDayPrices,
 * and every return of collectData is an empty map because results flow through the InfoData store.
 */
package cz.ralvebex.sunny.services.collectors.energyPricesCollectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import cz.ralvebex.sunny.services.collectors.DataCollectorAbstractService;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class DataCollectorEnergyPricesCs extends DataCollectorAbstractService {

    /**
     * Built once in the constructor and shared by both day requests.
     */
    private final RestTemplate restTemplate;

    private final SunnyConfigurationService sunnyConfigurationService;

    private final EventEntryManagerService eventEntryManagerService;



    @Autowired
    public DataCollectorEnergyPricesCs(InfoDataManagerService infoDataManagerService, SunnyConfigurationService sunnyConfigurationService,RestTemplateBuilder restTemplateBuilder, EventEntryManagerService eventEntryManagerService) {
        super(infoDataManagerService);
        this.sunnyConfigurationService = sunnyConfigurationService;
        // The 15-second connect and read timeouts bound how long an unresponsive portal can stall
        // a run; a timeout surfaces as a RestClientException, which is caught per request below.
        restTemplate = restTemplateBuilder
                .setConnectTimeout(Duration.ofSeconds(15))
                .setReadTimeout(Duration.ofSeconds(15))
                .build();
        this.eventEntryManagerService = eventEntryManagerService;
    }

    /**
     * Any exception not caught per request, such as a JSON parse error or an unparsable number, is
     * handled by the outer catch: it raises an ERROR event and then calls saveCurrentPriceAdHoc so
     * the current-price records are still refreshed from stored data.
     */
    @Override
    public HashMap<String, Map.Entry<String, String>> collectData() {

        try {
            String spotPricesCollector = sunnyConfigurationService.getSetting("spot_prices_collector");

            // A missing setting or any value other than "cz_ote" disables this collector entirely;
            // nothing is read or written.
            if (spotPricesCollector == null || !spotPricesCollector.equals("cz_ote")) {

                return new HashMap<>();
            }

            String localCurrency = sunnyConfigurationService.getSetting("energy_currency");
            if (localCurrency == null) {
                // The currency label only appears in the unit strings of local-price records; the
                // conversion itself always uses the stored euro_to_czk rate.
                localCurrency = "Kč";
            }

            // Check if we have valid data in the database
            InfoData todayData = super.getInfoDataManagerService().findByDataKey("energy_spot_price_today_1_hour");
            InfoData tomorrowData = super.getInfoDataManagerService().findByDataKey("energy_spot_price_tomorrow_1_hour");

            boolean todayDataFresh = false;
            boolean tomorrowDataFresh = false;

            // Today's data is fresh if it is valid and was fetched less than two hours ago
            if (todayData != null && todayData.isValid() && todayData.getDataFreshness() != null) {
                // Age is compared in whole seconds, so data stamped 7199 s ago is still fresh,
                // while data stamped 7200 s ago is stale and gets fetched again.
                long currentTimeSeconds = System.currentTimeMillis() / 1000;
                long todayDataAgeSeconds = currentTimeSeconds - todayData.getDataFreshness().getTime() / 1000;

                todayDataFresh = todayDataAgeSeconds < 7200; // 2 hours
            }

            // Tomorrow's data is fresh if it is present and was fetched less than two hours ago
            if (tomorrowData != null && !tomorrowData.getDataValue().equals("-") && tomorrowData.getDataFreshness() != null) {
                long currentTimeSeconds = System.currentTimeMillis() / 1000;
                long tomorrowDataAgeSeconds = currentTimeSeconds - tomorrowData.getDataFreshness().getTime() / 1000;

                tomorrowDataFresh = tomorrowDataAgeSeconds < 7200; // 2 hours
            }

            // If both today's and tomorrow's data is fresh, just update the current hour price
            if (todayDataFresh && tomorrowDataFresh) {
                // No HTTP request is made on this path; only the current-price keys are rewritten
                // from stored today values.
                NicePrinter.nicePrint("OTE Prices: Using cached data for both today and tomorrow, only updating current price", sunnyConfigurationService.getSetting("debug_mode"));
                saveCurrentPriceAdHoc();
                return new HashMap<>();
            }

            LocalDate today = LocalDate.now();
            // Dates come from the JVM default time zone, and their yyyy-MM-dd strings become the
            // date query parameter of each request.
            LocalDate tomorrow = LocalDate.now().plusDays(1);
            DateTimeFormatter formatter_today = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            String formattedDateToday = today.format(formatter_today);
            String formattedDateTomorrow = tomorrow.format(formatter_today);
            float euroToCzk = 0;
            // euroToCzk stays 0 when no rate is stored, and every local-currency record below is
            // guarded by euroToCzk > 0, so only EUR/MWh records are written then; a non-numeric
            // stored rate throws into the outer catch.
            InfoData infoData = super.getInfoDataManagerService().findByDataKey("euro_to_czk");
            if(infoData != null) {

                euroToCzk = Float.parseFloat(infoData.getDataValue());
            }


            String jsonDataToday = null;
            String jsonDataTomorrow = null;

            // Fetch today's data if needed
            if (!todayDataFresh) {
                String oteUrlToday = "https://www.ote-cr.cz/cs/kratkodobe-trhy/elektrina/denni-trh/@@chart-data?date=" + formattedDateToday;
                try {
                    // On failure the JSON stays null, which skips processing for that day only;
                    // the other day is still fetched and processed.
                    jsonDataToday = restTemplate.getForObject(oteUrlToday, String.class);
                    NicePrinter.nicePrint("OTE Prices: Fetched today's data from OTE", sunnyConfigurationService.getSetting("debug_mode"));
                } catch (RestClientException e) {
                    eventEntryManagerService.raiseEvent("OTE Prices: OTE portal did not respond for today's data, will try again soon...", EventEntry.EventType.ERROR, 60);
                    NicePrinter.nicePrint("OTE Prices: OTE portal did not respond for today's data, will try again soon...", sunnyConfigurationService.getSetting("debug_mode"));
                }
            } else {
                NicePrinter.nicePrint("OTE Prices: Using cached data for today", sunnyConfigurationService.getSetting("debug_mode"));
            }

            // Fetch tomorrow's data if needed
            if (!tomorrowDataFresh) {
                String oteUrlTomorrow = "https://www.ote-cr.cz/cs/kratkodobe-trhy/elektrina/denni-trh/@@chart-data?date=" + formattedDateTomorrow;
                try {
                    jsonDataTomorrow = restTemplate.getForObject(oteUrlTomorrow, String.class);
                    NicePrinter.nicePrint("OTE Prices: Fetched tomorrow's data from OTE", sunnyConfigurationService.getSetting("debug_mode"));
                } catch (RestClientException e) {
                    eventEntryManagerService.raiseEvent("OTE Prices: OTE portal did not respond for tomorrow's data, will try again soon...", EventEntry.EventType.ERROR, 60);
                    NicePrinter.nicePrint("OTE Prices: OTE portal did not respond for tomorrow's data, will try again soon...", sunnyConfigurationService.getSetting("debug_mode"));
                }
            } else {
                NicePrinter.nicePrint("OTE Prices: Using cached data for tomorrow", sunnyConfigurationService.getSetting("debug_mode"));
            }


            // Process today's data if fetched
            if (!todayDataFresh && jsonDataToday != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode rootNodeToday = objectMapper.readTree(jsonDataToday);
                JsonNode dataLineNodeToday = null;
                JsonNode hourlyDataLineNodeToday = null;

                // Every level is checked, so a response without these nodes leaves
                // dataLineNodeToday null and ends in the no-data event below.
                if (rootNodeToday.get("data") != null && rootNodeToday.get("data").get("dataLine") != null && rootNodeToday.get("data").get("dataLine").get(1) != null) {
                    dataLineNodeToday = rootNodeToday.get("data").get("dataLine").get(1).get("point");
                    // Try to get hourly data if available
                    if (rootNodeToday.get("data").get("dataLine").get(2) != null) {
                        hourlyDataLineNodeToday = rootNodeToday.get("data").get("dataLine").get(2).get("point");
                    }
                }

                if (dataLineNodeToday == null) {
                    eventEntryManagerService.raiseEvent("OTE Prices: no data for today yet, will try again soon...", EventEntry.EventType.ERROR, 60);

                    // Returning here also skips tomorrow's processing for this run, even if
                    // tomorrow's JSON was fetched.
                    return new HashMap<>();
                }

                LocalDateTime currentTime = LocalDateTime.now();
                // "H" and "m" give the hour 0-23 and minute 0-59 without padding; for example
                // 14:37 becomes 14 and 37.
                DateTimeFormatter formatter_hour = DateTimeFormatter.ofPattern("H");
                DateTimeFormatter formatter_minute = DateTimeFormatter.ofPattern("m");
                String currentHour = currentTime.format(formatter_hour);
                String currentMinute = currentTime.format(formatter_minute);
                int currHourInt = Integer.parseInt(currentHour);
                int currMinuteInt = Integer.parseInt(currentMinute);

                // The current time is passed so that processDayPrices can also write the current
                // 15-minute price for today.
                processDayPrices(dataLineNodeToday, hourlyDataLineNodeToday, "today", currHourInt, currMinuteInt, euroToCzk, localCurrency);
            } else if (todayDataFresh) {
                // If today's data is fresh, just update the current hour price
                saveCurrentPriceAdHoc();
            }

            // Process tomorrow's data if fetched
            if (!tomorrowDataFresh && jsonDataTomorrow != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode rootNodeTomorrow = objectMapper.readTree(jsonDataTomorrow);
                JsonNode dataNodeTomorrow = rootNodeTomorrow.get("data").get("dataLine");
                JsonNode dataLineNodeTomorrow = null;
                JsonNode hourlyDataLineNodeTomorrow = null;

                // Before tomorrow is published, dataLine has no element 1. Each of the 24 tomorrow
                // hour keys is then set to "-", which keeps tomorrowDataFresh false on the next
                // run.
                if (dataNodeTomorrow.get(1) == null) {
                    NicePrinter.nicePrint("OTE Prices: no data for tomorrow yet, will try again soon...", sunnyConfigurationService.getSetting("debug_mode"));
                    for (int i = 0; i <= 23; i++) {
                        // Only the hourly keys get placeholders; tomorrow's 15-minute and average
                        // keys keep whatever was stored before.
                        saveinfodata(new InfoData("energy_spot_price_tomorrow_" + (i + 1) + "_hour", "-", "EUR/MWh", 5400));
                        if (euroToCzk > 0) {
                            saveinfodata(new InfoData("energy_spot_price_tomorrow_local_" + (i + 1) + "_hour", "-", localCurrency + "/kWh", 36000));
                        }
                    }
                    return new HashMap<>();
                } else {
                    dataLineNodeTomorrow = dataNodeTomorrow.get(1).get("point");
                    // Try to get hourly data if available
                    if (dataNodeTomorrow.get(2) != null) {
                        hourlyDataLineNodeTomorrow = dataNodeTomorrow.get(2).get("point");
                    }
                }

                // Passing -1 for hour and minute fails the range check in processDayPrices, so
                // tomorrow never writes current-price records.
                processDayPrices(dataLineNodeTomorrow, hourlyDataLineNodeTomorrow, "tomorrow", -1, -1, euroToCzk, localCurrency);
            }
        } catch (Exception e) {
            e.printStackTrace();
            eventEntryManagerService.raiseEvent("OTE Prices: some issue with processing spot prices - " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            NicePrinter.nicePrint("OTE Prices: some issue with processing spot prices and earnings - " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
            // Runs after any failure so that the current-price keys still follow the clock, using
            // the values stored earlier.
            saveCurrentPriceAdHoc();
        }

        return new HashMap<>();
    }

    /**
     * Writes all records for one day under keys prefixed energy_spot_price_<dayLabel>. It requires
     * an array of exactly 96 points; otherwise it raises an ERROR event and writes nothing. Local
     * price per kWh is rate × EUR/MWh / 1000; for example, a rate of 25 and a price of 100 EUR/MWh
     * give 2.5.
     */
    private void processDayPrices(JsonNode dataLineNode, JsonNode hourlyDataLineNode, String dayLabel, int currentHourIndex, int currentMinuteIndex, float euroToCzk, String localCurrency) {
        if (!dataLineNode.isArray()) {
            eventEntryManagerService.raiseEvent("OTE Prices: some issue parsing prices from OTE website. Incompatible data format.", EventEntry.EventType.ERROR, 60);
            NicePrinter.nicePrint("OTE Prices: some issue parsing prices from OTE website. Incompatible data format.", sunnyConfigurationService.getSetting("debug_mode"));
            return;
        }

        int arraySize = dataLineNode.size();

        // Only 15-minute data (96 intervals) is accepted
        if (arraySize != 96) {
            eventEntryManagerService.raiseEvent("OTE Prices: unexpected array size " + arraySize + " for " + dayLabel + ", expected 96", EventEntry.EventType.ERROR, 60);
            NicePrinter.nicePrint("OTE Prices: unexpected array size " + arraySize + " for " + dayLabel + ", expected 96", sunnyConfigurationService.getSetting("debug_mode"));
            return;
        }

        HashMap<Integer, Float> hourlyPricesEur = new HashMap<>();
        HashMap<Integer, Float> hourlyPricesLocal = new HashMap<>();
        HashMap<Integer, Float> interval15MinPricesLocal = new HashMap<>();
        float sumDayPriceEur = 0;

        // Process 15-minute intervals
        for (int i = 0; i < arraySize; i++) {
            String priceStr = dataLineNode.get(i).get("y").asText();
            // A non-numeric "y" throws out to collectData's catch, after the earlier intervals of
            // this loop have already been saved.
            float priceEur = Float.parseFloat(priceStr);

            // Save individual 15-minute price
            saveinfodata(new InfoData("energy_spot_price_" + dayLabel + "_15min_" + (i + 1), priceStr, "EUR/MWh", 36000));

            if (euroToCzk > 0) {
                // Store 15-minute prices for later processing
                float priceLocal = (euroToCzk * priceEur) / 1000;
                // Kept by 0-based index and filled only when a rate exists; used later for today's
                // 15-minute ranking.
                interval15MinPricesLocal.put(i, priceLocal);

                // Save 15-minute local currency price
                saveinfodata(new InfoData("energy_spot_price_" + dayLabel + "_15min_local_" + (i + 1), String.valueOf(priceLocal), localCurrency + "/kWh", 36000));
            }
        }

        // Calculate and process hourly averages
        for (int hour = 0; hour < 24; hour++) {
            float hourAvgEur;

            // Get hourly data from hourlyDataLineNode if available, otherwise calculate from 15-minute data
            if (hourlyDataLineNode != null && hourlyDataLineNode.isArray() && hourlyDataLineNode.size() == 96) {
                // The hourly dataset is read at every 4th point
                int hourlyIndex = hour * 4;
                String hourlyPriceStr = hourlyDataLineNode.get(hourlyIndex).get("y").asText();
                hourAvgEur = Float.parseFloat(hourlyPriceStr);
            } else {
                // Calculate hourly average from 15-minute data
                float hourSumEur = 0;
                int startIdx = hour * 4;
                for (int i = 0; i < 4; i++) {
                    String priceStr = dataLineNode.get(startIdx + i).get("y").asText();
                    hourSumEur += Float.parseFloat(priceStr);
                }
                hourAvgEur = hourSumEur / 4;
            }

            hourlyPricesEur.put(hour, hourAvgEur);
            // The sum covers the 24 hourly values, so the daily average is a mean of hours rather
            // than of the 96 intervals.
            sumDayPriceEur += hourAvgEur;

            // Save hourly average price
            saveinfodata(new InfoData("energy_spot_price_" + dayLabel + "_" + (hour + 1) + "_hour", String.valueOf(hourAvgEur), "EUR/MWh", 36000));

            if (euroToCzk > 0) {
                // Calculate and save local currency price
                float hourAvgLocal = (euroToCzk * hourAvgEur) / 1000;
                hourlyPricesLocal.put(hour, hourAvgLocal);
                saveinfodata(new InfoData("energy_spot_price_" + dayLabel + "_local_" + (hour + 1) + "_hour", String.valueOf(hourAvgLocal), localCurrency + "/kWh", 36000));
            }
        }

        // If processing today's data, update current hour price
        if (dayLabel.equals("today") && currentHourIndex >= 0 && currentHourIndex < 24 && currentMinuteIndex >= 0 && currentMinuteIndex < 60) {
            // Calculate which 15-minute interval of the day we're in (0-95)
            int current15MinuteIndex = currentHourIndex * 4 + (currentMinuteIndex / 15);

            // Get current 15-minute price if available
            String currentPriceStr;
            float currentPriceEur;

            // The interval index is hour × 4 + minute / 15 with integer division; for example
            // 14:37 gives 56 + 2 = 58, which is stored elsewhere under key number 59.
            if (current15MinuteIndex < arraySize) {
                currentPriceStr = dataLineNode.get(current15MinuteIndex).get("y").asText();
                currentPriceEur = Float.parseFloat(currentPriceStr);
            } else {
                // Fallback to hourly price if we can't get 15-minute price
                currentPriceEur = hourlyPricesEur.get(currentHourIndex);
                currentPriceStr = String.valueOf(currentPriceEur);
            }

            // Save current hour price
            saveinfodata(new InfoData("ote_price_current_hour", currentPriceStr, "EUR/MWh", 5400));
            // Both keys hold the same value; electricity_price_current_hour is the record whose
            // validity DataCollectorEnergyPricesManager.checkValidity watches.
            saveinfodata(new InfoData("electricity_price_current_hour", currentPriceStr, "EUR/MWh", 5400));

            if (euroToCzk > 0) {
                float currentPriceLocal = (euroToCzk * currentPriceEur) / 1000;
                // Both keys get the same number; the first always carries the fixed Kč/kWh unit
                // label, and the second carries the configured currency label.
                saveinfodata(new InfoData("ote_price_current_hour_czk_kwh", String.valueOf(currentPriceLocal), "Kč/kWh", 5400));
                saveinfodata(new InfoData("ote_price_current_hour_local_currency_kwh", String.valueOf(currentPriceLocal), localCurrency + "/kWh", 5400));

                eventEntryManagerService.raiseEvent("OTE Prices: current 15-minute price is " + currentPriceEur
                        + " EUR/MWh; " + (euroToCzk * currentPriceEur) / 1000 + " CZK/kWh; Current hour: " + (currentHourIndex + 1)
                        + "; Current time: " + LocalDateTime.now(), EventEntry.EventType.INFO, 60);
            }
        }

        // Save daily average price
        float dayAvgEur = sumDayPriceEur / 24.0f;
        // Divides by 24 because exactly 24 hourly values were summed above.
        saveinfodata(new InfoData("energy_spot_price_" + dayLabel + "_avg", String.valueOf(dayAvgEur), "EUR/MWh", 36000));

        if (euroToCzk > 0) {
            float dayAvgLocal = (dayAvgEur * euroToCzk) / 1000;
            saveinfodata(new InfoData("energy_spot_price_" + dayLabel + "_avg_local_currency_kwh", String.valueOf(dayAvgLocal), localCurrency + "/kWh", 36000));
            saveinfodata(new InfoData("energy_spot_price_" + dayLabel + "_avg_czk_kwh", String.valueOf(dayAvgLocal), "CZK/kWh", 36000));

            // If processing today's data, calculate price ranking for hourly and 15-minute prices
            if (dayLabel.equals("today")) {
                // Create a list of hour indices and their prices
                List<Map.Entry<Integer, Float>> sortedEntries = new ArrayList<>(hourlyPricesLocal.entrySet());

                // Sort by price (lowest first)
                sortedEntries.sort(Map.Entry.comparingByValue());

                // Save sorted hourly prices
                int i = 0;
                // Rank 0 is the cheapest hour. The _hour key stores the 1-based hour number, and
                // the plain key stores that hour's local price. List.sort is stable, so equal
                // prices keep the HashMap's iteration order. Sorting local prices gives the same
                // order as EUR prices because the rate is positive.
                for (Map.Entry<Integer, Float> entry: sortedEntries) {
                    saveinfodata(new InfoData("energy_spot_price_local_from_lowest_" + i + "_hour", String.valueOf(entry.getKey() + 1), "hour", 36000));
                    // The unit label is fixed as CZK/kWh whatever currency is configured.
                    saveinfodata(new InfoData("energy_spot_price_local_from_lowest_" + i, String.valueOf(entry.getValue()), "CZK/kWh", 36000));
                    i++;
                }

                // Create a list of 15-minute intervals and their prices
                List<Map.Entry<Integer, Float>> sorted15MinEntries = new ArrayList<>(interval15MinPricesLocal.entrySet());

                // Sort by price (lowest first)
                sorted15MinEntries.sort(Map.Entry.comparingByValue());

                // Save sorted 15-minute intervals
                i = 0;
                // The same ranking runs over the 96 intervals: ranks 0 to 95, with 1-based
                // interval numbers, where interval 1 starts at 00:00.
                for (Map.Entry<Integer, Float> entry: sorted15MinEntries) {
                    saveinfodata(new InfoData("energy_spot_price_local_from_lowest_15min_" + i + "_interval", String.valueOf(entry.getKey() + 1), "interval", 36000));
                    saveinfodata(new InfoData("energy_spot_price_local_from_lowest_15min_" + i, String.valueOf(entry.getValue()), "CZK/kWh", 36000));
                    i++;
                }
            }
        }
    }

    /**
     * Rewrites only the current-price records from today's stored values, with no network access.
     * It prefers the valid stored price of the current quarter and otherwise uses the stored
     * hourly price; when neither is valid, nothing is written. It depends on processDayPrices
     * having stored today's keys earlier.
     */
    public void saveCurrentPriceAdHoc() {
        try {
            LocalDateTime currentTime = LocalDateTime.now();
            DateTimeFormatter formatter_hour = DateTimeFormatter.ofPattern("H");
            DateTimeFormatter formatter_minute = DateTimeFormatter.ofPattern("m");
            String currentHour = currentTime.format(formatter_hour);
            String currentMinute = currentTime.format(formatter_minute);
            int currHourInt = Integer.parseInt(currentHour);
            int currMinuteInt = Integer.parseInt(currentMinute);

            // Calculate which 15-minute interval of the day we're in (0-95)
            int current15MinuteIndex = currHourInt * 4 + (currMinuteInt / 15);

            // Try to get the 15-minute price first
            InfoData infoData15MinPrice = super.getInfoDataManagerService().findByDataKey("energy_spot_price_today_15min_" + (current15MinuteIndex + 1));
            // The keys are 1-based, so at 14:37 this looks up _15min_59 and _15_hour.
            InfoData infoDataHourPrice = super.getInfoDataManagerService().findByDataKey("energy_spot_price_today_" + (currHourInt + 1) + "_hour");

            // When the quarter record is missing or invalid, the hourly record is chosen even if
            // it is null; the check below then skips writing.
            InfoData priceToUse = (infoData15MinPrice != null && infoData15MinPrice.isValid()) ?
                    infoData15MinPrice : infoDataHourPrice;

            if (priceToUse != null && priceToUse.isValid()) {
                // Use the 15-minute price if available, otherwise use the hourly price
                saveinfodata(new InfoData("ote_price_current_hour", priceToUse.getDataValue(), "EUR/MWh", 5400));
                saveinfodata(new InfoData("electricity_price_current_hour", priceToUse.getDataValue(), "EUR/MWh", 5400));

                InfoData infoData = super.getInfoDataManagerService().findByDataKey("euro_to_czk");
                float euroToCzk = 0;
                if (infoData != null) {
                    euroToCzk = Float.parseFloat(infoData.getDataValue());
                }

                String localCurrency = sunnyConfigurationService.getSetting("energy_currency");
                if (localCurrency == null) {
                    localCurrency = "Kč";
                }

                if (euroToCzk > 0) {
                    // The chosen value is parsed back from its stored text and converted with the
                    // same rate × EUR/MWh / 1000 formula as in processDayPrices.
                    float currentPriceLocal = (euroToCzk * Float.parseFloat(priceToUse.getDataValue())) / 1000;
                    saveinfodata(new InfoData("ote_price_current_hour_czk_kwh", String.valueOf(currentPriceLocal), "Kč/kWh", 5400));
                    saveinfodata(new InfoData("ote_price_current_hour_local_currency_kwh", String.valueOf(currentPriceLocal), localCurrency + "/kWh", 5400));

                    NicePrinter.nicePrint("Adhoc energy prices collection finished, current 15-minute price is: " + currentPriceLocal + " CZK/kWh", sunnyConfigurationService.getSetting("debug_mode"));
                }
            }
        } catch (Exception e) {
            // The exception is reported and not rethrown, so callers such as collectData's catch
            // block carry on normally.
            e.printStackTrace();
            eventEntryManagerService.raiseEvent("OTE Prices: some issue with saving current hour price adhoc - " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            NicePrinter.nicePrint("OTE Prices: some issue with saving current hour price adhoc - " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
        }
    }

}
