/*
 * Gathers a fixed whitelist of stored inverter, wallbox and spot readings, one summed grid-charge
 * entry and a set of configuration values into a single list of InfoData. The list is serialized
 * with Gson into a JSON array and POSTed with a bearer token to the configured base URL, under a
 * path that names the configured user. SendSunnyHomeData is the entry point and does nothing
 * unless both the user setting and the token setting are non-empty. currentGridCharge turns the
 * caller's readings into that one extra entry, or drops it when any reading is unusable. Failures
 * of the HTTP exchange are raised as an ERROR event and printed instead of being thrown.
 */
package cz.ralvebex.sunny.services.datasenders;

import com.google.gson.Gson;

import cz.ralvebex.sunny.convenience.NicePrinter;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.SunnyConfigurationService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class SunnyHomeOnlineDataSender {

    /**
     * Data key of the entry built by currentGridCharge. It is not in the whitelist below, so a
     * stored entry with this key is never sent; the key reaches the payload only through that
     * method.
     */
    public static final String GRID_CHARGE_KEY = "solax_today_battery_grid_charge_energy";

    private final InfoDataManagerService infoDataManagerService;
    private final SunnyConfigurationService sunnyConfigurationService;
    private final EventEntryManagerService eventEntryManagerService;
    /**
     * Built once in the constructor and reused by every send, so the timeouts set there apply to
     * each request.
     */
    private final RestTemplate restTemplate;

    /**
     * Spring fills this field after the constructor has run, so it is still null inside the
     * constructor but is set before any send on the bean.
     */
    @Value("${sunnyhomeonline.url}")
    private String sunnyHomeOnlineUrl;

    public SunnyHomeOnlineDataSender(InfoDataManagerService infoDataManagerService,
                                     SunnyConfigurationService sunnyConfigurationService,
                                     EventEntryManagerService eventEntryManagerService) {

        this.eventEntryManagerService = eventEntryManagerService;
        this.sunnyConfigurationService = sunnyConfigurationService;
        this.infoDataManagerService = infoDataManagerService;

        // Both timeouts are 5000 ms, so a slow or unreachable portal holds the caller for at most
        // about five seconds in the connect phase and five in the read phase, rather than blocking
        // it indefinitely.
        SimpleClientHttpRequestFactory clientHttpRequestFactory = new SimpleClientHttpRequestFactory();
        clientHttpRequestFactory.setConnectTimeout(5000);
        clientHttpRequestFactory.setReadTimeout(5000);
        this.restTemplate = new RestTemplate(clientHttpRequestFactory);

    }

    /**
     * Each reading pairs a decimal amount (the entry key) with its unit (the entry value). A null
     * or empty list does not stop the send; the grid-charge entry is simply left out.
     */
    public void SendSunnyHomeData(List<Map.Entry<String, String>> currentGridChargeReadings) {

        NicePrinter.nicePrint("SUNNYHOME ONLINE DATASENDER: Going to send data to home-portal.example", sunnyConfigurationService.getSetting("debug_mode"));

        // Both settings are required: the user becomes part of the request path and the token
        // becomes the bearer header.
        if(sunnyConfigurationService.getSetting("sunnyhome_click_user").isEmpty() || sunnyConfigurationService.getSetting("sunnyhome_click_token").isEmpty()) {
            return;
        }

        NicePrinter.nicePrint("SUNNYHOME ONLINE DATASENDER: Sending data to home-portal.example", sunnyConfigurationService.getSetting("debug_mode"));

        String sunnyHomeOnlineUser = sunnyConfigurationService.getSetting("sunnyhome_click_user");
        String token = sunnyConfigurationService.getSetting("sunnyhome_click_token");

        //we need to get these datapoints:
        List<InfoData> infoDataList = new ArrayList<>();
        // Only membership in this list matters. The payload follows the order of findAll, not this
        // order, and a listed key with no stored entry is omitted rather than sent empty.
        List<String> infoDataKeysToSendArray = Arrays.asList("solax_network_voltage_phase_1"
                , "solax_network_voltage_phase_2"
                , "solax_network_voltage_phase_3"
                , "solax_output_current_phase_1"
                , "solax_output_current_phase_2"
                , "solax_output_current_phase_3"
                , "solax_power_now_phase_1"
                , "solax_power_now_phase_2"
                , "solax_power_now_phase_3"
                , "solax_acpower"
                , "solax_panels_voltage_1"
                , "solax_panels_voltage_2"
                , "solax_panels_current_1"
                , "solax_panels_current_2"
                , "solax_solar_panels_power_1"
                , "solax_solar_panels_power_2"
                , "solax_grid_frequency_phase_1"
                , "solax_grid_frequency_phase_2"
                , "solax_grid_frequency_phase_3"
                , "solax_exported_power"
                , "solax_battery_voltage"
                , "solax_battery_current"
                , "solax_battery_power"
                , "solax_power_consumption_now"
                , "solax_inverter_temperature_radiator"
                , "solax_inverter_temperature"
                , "solax_total_energy"
                , "solax_today_yield"
                , "solax_total_battery_discharge_energy"
                , "solax_total_battery_charge_energy"
                , "solax_today_battery_discharge_energy"
                , "solax_today_battery_charge_energy"
                , "solax_total_panels_energy"
                , "solax_today_energy"
                , "solax_today_offgrid_ac_energy"
                , "solax_total_feedin_energy"
                , "solax_total_consumption"
                , "solax_today_feedin_energy"
                , "solax_today_consumption"
                , "solax_battery_remaining_capacity"
                , "solax_battery_temperature"
                , "solax_battery_remaining_energy"
                , "solax_eps_x3_voltage_phase1"
                , "solax_eps_x3_current_phase1"
                , "solax_eps_x3_power_phase1"
                , "solax_eps_x3_voltage_phase2"
                , "solax_eps_x3_current_phase2"
                , "solax_eps_x3_power_phase2"
                , "solax_eps_x3_voltage_phase3"
                , "solax_eps_x3_current_phase3"
                , "solax_eps_x3_power_phase3"
                , "solax_inverter_runmode"
                , "solax_solar_panels_power_total"
                , "solax_grid_consumption"
                , "solax_today_yield_including_offgrid"
                , "solax_today_self_consumed_yield"
                , "solax_wifi_firmware_version"
                , "solax_inverter_dsp_version"
                , "solax_inverter_arm_version"
                , "local_ip_address"
                , "wallbox_workmode"
                , "wallbox_voltage_1"
                , "wallbox_voltage_2"
                , "wallbox_voltage_3"
                , "wallbox_charge_power_1"
                , "wallbox_charge_power_2"
                , "wallbox_charge_power_3"
                , "wallbox_charge_power_total"
                , "wallbox_current_1"
                , "wallbox_current_2"
                , "wallbox_current_3"
                , "wallbox_external_current_1"
                , "wallbox_external_current_2"
                , "wallbox_external_current_3"
                , "wallbox_external_power_1"
                , "wallbox_external_power_2"
                , "wallbox_external_power_3"
                , "wallbox_external_power_total"
                , "wallbox_temperature_plug"
                , "wallbox_temperature_pcb"
                , "wallbox_eq_single"
                , "wallbox_eq_total"
                , "wallbox_charging_duration"
                , "wallbox_type_power"
                , "wallbox_type_phase"
                , "wallbox_type_charger"
                , "wallbox_type_cpstate"
                , "wallbox_occp_offline_mode"
                , "spot_earnings_today_local_currency"
                , "spot_savings_today");

        // Each stored entry is checked against the whitelist. If findAll returns two entries with
        // the same key, both are added and both are sent.
        for (InfoData infoEntry : this.infoDataManagerService.findAll()) {
            if (infoDataKeysToSendArray.contains(infoEntry.getDataKey())) {
                infoDataList.add(infoEntry);
            }
        }

        // When the readings are missing or invalid, the grid-charge key is left out of the payload
        // entirely rather than sent as zero.
        InfoData gridCharge = currentGridCharge(currentGridChargeReadings);
        if (gridCharge != null) {
            infoDataList.add(gridCharge);
        }

        //and some settings:
        infoDataList.add(new InfoData("spot_prices", sunnyConfigurationService.getSetting("spot_prices"),"",10000));
        // Settings are sent as InfoData entries with an empty unit and 10000 as the last argument.
        infoDataList.add(new InfoData("spot_prices_buy", sunnyConfigurationService.getSetting("spot_prices_buy"),"",10000));
        infoDataList.add(new InfoData("total_panel_power_installed", sunnyConfigurationService.getSetting("total_panel_power_installed"),"",10000));
        infoDataList.add(new InfoData("latitude", sunnyConfigurationService.getSetting("latitude"),"",10000));
        infoDataList.add(new InfoData("longitude", sunnyConfigurationService.getSetting("longitude"),"",10000));
        infoDataList.add(new InfoData("energy_price_per_kwh", sunnyConfigurationService.getSetting("energy_price_per_kwh"),"",10000));
        infoDataList.add(new InfoData("energy_price_per_kwh_sell", sunnyConfigurationService.getSetting("energy_price_per_kwh_sell"),"",10000));
        infoDataList.add(new InfoData("away_mode", sunnyConfigurationService.getSetting("away_mode"),"",10000));
        infoDataList.add(new InfoData("language", sunnyConfigurationService.getSetting("language"),"",10000));
        infoDataList.add(new InfoData("energy_currency", sunnyConfigurationService.getSetting("energy_currency"),"",10000));
        // The setting sunnyhome_click_allowed_users is sent under the shorter key allowed_users,
        // so the remote side sees a different name than the configuration does.
        infoDataList.add(new InfoData("allowed_users", sunnyConfigurationService.getSetting("sunnyhome_click_allowed_users"),"",10000));

        // Gson maps the fields of InfoData to JSON keys by reflection, so renaming a field in
        // InfoData changes the payload sent.
        String json = new Gson().toJson(infoDataList);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.setBearerAuth(token); // You can directly pass the token
        // When debug mode is on, the full JSON body is printed before the request is made.
        NicePrinter.nicePrint("SUNNYHOME ONLINE DATASENDER: Sending data to home-portal.example: " + json, sunnyConfigurationService.getSetting("debug_mode"));
        HttpEntity<String> entity = new HttpEntity<>(json, headers);

        try {
            // The path is base URL + "/data/" + user + "/save_data". For example, user "u1" posts
            // to <base>/data/u1/save_data. With its default error handler, RestTemplate throws on
            // a 4xx or 5xx status, so those responses land in the catch block below.
            ResponseEntity<String> response = restTemplate.exchange(
                    this.sunnyHomeOnlineUrl + "/data/" +  sunnyHomeOnlineUser + "/save_data", // URL
                    HttpMethod.POST, // HTTP method
                    entity, // HttpEntity containing the body and headers
                    String.class // The expected response type
            );
            NicePrinter.nicePrint("SUNNYHOME ONLINE DATASENDER: Response from home-portal.example: " + response.getBody(), sunnyConfigurationService.getSetting("debug_mode"));
        }
        catch (Exception e) {
            // Every failure, including timeouts, connection errors and error statuses, becomes an
            // ERROR event with the exception message, and is printed as well.
            this.eventEntryManagerService.raiseEvent("SUNNYHOME ONLINE DATASENDER: Error while sending data to home-portal.example: " + e.getMessage(), EventEntry.EventType.ERROR, 60);
            NicePrinter.nicePrint("SUNNYHOME ONLINE DATASENDER: Error while sending data to home-portal.example: " + e.getMessage(), sunnyConfigurationService.getSetting("debug_mode"));
            return;
        }

        return;

    }

    /**
     * The result is all or nothing: one bad reading discards the whole sum. For example,
     * ("1.25","kWh") and ("0.75","kWh") give "2.00"; adding ("3","Wh") makes the result null.
     */
    private InfoData currentGridCharge(List<Map.Entry<String, String>> readings) {
        if (readings == null || readings.isEmpty()) {
            return null;
        }

        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<String, String> reading : readings) {
            // The null check on the reading runs first so that getValue cannot fail. Writing
            // "kWh".equals(...) means a null unit is simply rejected, and the unit match is exact
            // and case-sensitive.
            if (reading == null || !"kWh".equals(reading.getValue()) || reading.getKey() == null) {
                return null;
            }
            try {
                // BigDecimal keeps the decimal text exact and also accepts exponent forms, so
                // "1E+2" is read as one hundred. A negative amount or text that does not parse
                // rejects the whole list.
                BigDecimal value = new BigDecimal(reading.getKey());
                if (value.signum() < 0) {
                    return null;
                }
                total = total.add(value);
            }
            catch (NumberFormatException e) {
                return null;
            }
        }

        // A zero total with any scale, such as "0.000", is reported as "0.0". Other totals keep
        // the scale of the sum, so "1.50" plus "0.5" gives "2.00", and toPlainString avoids
        // exponent notation.
        String value = total.signum() == 0 ? "0.0" : total.toPlainString();
        return new InfoData(GRID_CHARGE_KEY, value, "kWh", 600);
    }
}
