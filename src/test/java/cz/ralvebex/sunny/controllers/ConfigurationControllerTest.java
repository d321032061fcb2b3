package cz.ralvebex.sunny.controllers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.Device;
import cz.ralvebex.sunny.domain.DeviceSetting;
import cz.ralvebex.sunny.domain.MainSunnyConfiguration;
import cz.ralvebex.sunny.domain.Trigger;
import cz.ralvebex.sunny.repositories.DeviceRepository;
import cz.ralvebex.sunny.repositories.DeviceSettingRepository;
import cz.ralvebex.sunny.repositories.MainSunnyConfigurationRepository;
import cz.ralvebex.sunny.repositories.TriggerRepository;
import cz.ralvebex.sunny.services.SunnyConfigurationService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class ConfigurationControllerTest extends SunnyContextTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    SunnyConfigurationService sunnyConfigurationService;
    @Autowired
    MessageSource messageSource;
    @Autowired
    TriggerRepository triggerRepository;
    @Autowired
    DeviceSettingRepository deviceSettingRepository;
    @Autowired
    DeviceRepository deviceRepository;
    @Autowired
    MainSunnyConfigurationRepository mainSunnyConfigurationRepository;

    /**
     * Posts what the rendered configuration form would post, with one field changed.
     */
    private MockHttpServletRequestBuilder submitForm(String field, String value) throws Exception {
        String html = mockMvc.perform(get("/configuration")).andReturn().getResponse().getContentAsString();
        // The form runs from its action attribute to the first closing form tag after it.
        int start = html.indexOf("action=\"/configuration\"");
        String form = html.substring(start, html.indexOf("</form>", start));
        Map<String, String> params = new LinkedHashMap<>();
        Matcher input = Pattern.compile("<input([^>]*)>").matcher(form);
        while (input.find()) {
            String tag = input.group(1);
            // Unchecked checkboxes are left out, as a browser would leave them out; checked ones
            // post their value attribute.
            if (!tag.contains("type=\"checkbox\"") || tag.contains("checked")) {
                params.put(attribute(tag, "name"), attribute(tag, "value"));
            }
        }
        // DOTALL lets options span lines; the lazy match stops at the first closing select tag.
        Matcher select = Pattern.compile("<select[^>]*name=\"([^\"]*)\"[^>]*>(.*?)</select>", Pattern.DOTALL).matcher(form);
        while (select.find()) {
            // Matches the rendered form value="x" selected; a select with no selected option posts
            // an empty value.
            Matcher selected = Pattern.compile("value=\"([^\"]*)\" selected").matcher(select.group(2));
            params.put(select.group(1), selected.find() ? selected.group(1) : "");
        }
        // Set last so the changed field overrides its rendered value; LinkedHashMap keeps the form
        // order.
        params.put(field, value);
        MockHttpServletRequestBuilder request = post("/configuration");
        params.forEach(request::param);
        return request;
    }

    private static String attribute(String tag, String name) {
        // The leading space keeps name from matching inside a longer attribute name that ends in
        // it.
        Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : "";
    }

    @Test
    void formSavesEveryFieldAndShowsAValidationError() throws Exception {
        // All other fields repost their current values, so only the changed field and nothing else
        // is altered.
        mockMvc.perform(submitForm("totalPanelPowerInstalled", "7.5"))
                .andExpect(redirectedUrl("/configuration?success=true"));
        assertThat(sunnyConfigurationService.getSetting("total_panel_power_installed")).isEqualTo("7.5");
        assertThat(sunnyConfigurationService.getSetting("user_name")).isEmpty();

        // The message is looked up in the application's current language, so the check holds
        // whatever language is set.
        String message = messageSource.getMessage("configuration.form.influxdburl_error_prefix", null,
                Locale.forLanguageTag(sunnyConfigurationService.getSetting("language")));
        // A rejected URL re-renders the form with 200 instead of redirecting, and the value is not
        // stored.
        mockMvc.perform(submitForm("influxdbUrl", "ftp://127.0.0.1"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString(message)));
        assertThat(sunnyConfigurationService.getSetting("influxdb_url")).isNotEqualTo("ftp://127.0.0.1");
    }

    @Test
    void exportedConfigurationImportsBackDevicesConditionsAndTriggers() throws Exception {
        // Saved in the order trigger, condition, device, since each one refers to the one saved
        // before it.
        Trigger trigger = new Trigger();
        trigger.setTriggerName("Export trigger");
        trigger.setInfoDataKey("solax_acpower");
        trigger.setInfoDataValue(100);
        trigger.setTriggerOperation(">");
        triggerRepository.save(trigger);
        DeviceSetting setting = new DeviceSetting();
        setting.setDeviceSettingName("Export condition");
        setting.setTriggers(Set.of(trigger));
        deviceSettingRepository.save(setting);
        Device device = new Device();
        device.setDeviceName("Export device");
        device.setDeviceSettings(Set.of(setting));
        deviceRepository.save(device);

        byte[] json = mockMvc.perform(get("/configuration/export"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        // Deleted in reverse order so no row is removed while another still refers to it.
        deviceRepository.delete(device);
        deviceSettingRepository.delete(setting);
        triggerRepository.delete(trigger);

        mockMvc.perform(multipart("/configuration/import")
                        .file(new MockMultipartFile("file", "sunny-configuration.json", "application/json", json))
                        .param("clearExisting", "true"))
                .andExpect(redirectedUrl("/configuration?imported=true"));

        // Looked up by name, as imported rows need not keep their exported ids.
        Device imported = StreamSupport.stream(deviceRepository.findAll().spliterator(), false)
                .filter(d -> "Export device".equals(d.getDeviceName())).findFirst().orElseThrow();
        DeviceSetting importedSetting = imported.getDeviceSettings().iterator().next();
        assertThat(importedSetting.getDeviceSettingName()).isEqualTo("Export condition");
        // The condition is reloaded by id so its triggers come from the stored row.
        assertThat(deviceSettingRepository.findById(importedSetting.getId()).orElseThrow().getTriggers())
                .extracting(Trigger::getTriggerName).containsExactly("Export trigger");
        // Even with clearExisting, the main settings come back from the file.
        assertThat(sunnyConfigurationService.getSetting("language")).isNotNull();
    }

    @Test
    void importWithoutClearingReplacesEachSettingByKey() throws Exception {
        // EUR goes into the export and CZK is set afterwards, so the import has to bring EUR back.
        sunnyConfigurationService.saveSetting("energy_currency", "EUR");
        // Only the settings of the export, so that the rows of other tests are not doubled.
        ObjectNode export = (ObjectNode) new ObjectMapper().readTree(mockMvc.perform(get("/configuration/export"))
                .andReturn().getResponse().getContentAsByteArray());
        export.retain("mainConfiguration");
        sunnyConfigurationService.saveSetting("energy_currency", "CZK");
        // Imported twice to show that a setting is replaced by its key and not added a second
        // time.
        for (int i = 0; i < 2; i++) {
            mockMvc.perform(multipart("/configuration/import")
                            .file(new MockMultipartFile("file", "sunny-configuration.json", "application/json", export.toString().getBytes())))
                    .andExpect(redirectedUrl("/configuration?imported=true"));
        }

        assertThat(mainSunnyConfigurationRepository.findAll()).extracting(MainSunnyConfiguration::getSettingKey).doesNotHaveDuplicates();
        assertThat(mainSunnyConfigurationRepository.findBySettingKey("energy_currency").getSettingValue()).isEqualTo("EUR");
        // CZK is set back for the other tests that share this context and expect the default.
        sunnyConfigurationService.saveSetting("energy_currency", "CZK");
        assertThat(mainSunnyConfigurationRepository.findBySettingKey("energy_currency").getSettingValue()).isEqualTo("CZK");
    }
}
