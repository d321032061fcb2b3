/*
 * Builds a read-only table of holding-register settings for one inverter. It loads all inverters,
 * picks the requested one or falls back to the first, and fetches the register map for that
 * inverter's serial number and communication type. Each map entry becomes a row merged with the
 * InfoData stored for its key. Rows are sorted by address then key, grouped into sections by
 * address range, and counted as available or stale for the page summary.
 */
package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.domain.InfoData;
import cz.ralvebex.sunny.domain.inverter.ConnectionDetails;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.invertermaps.InverterMappingConfiguration;
import cz.ralvebex.sunny.invertermaps.InverterMappingConfigurationFactory;
import cz.ralvebex.sunny.services.InfoDataManagerService;
import cz.ralvebex.sunny.services.InverterManagerService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@SuppressWarnings("java:S1192")
@Controller
public class InverterHoldingSettingsController {

    private final InverterManagerService inverterManagerService;
    private final InverterMappingConfigurationFactory inverterMappingConfigurationFactory;
    private final InfoDataManagerService infoDataManagerService;

    public InverterHoldingSettingsController(InverterManagerService inverterManagerService,
                                             InverterMappingConfigurationFactory inverterMappingConfigurationFactory,
                                             InfoDataManagerService infoDataManagerService) {
        this.inverterManagerService = inverterManagerService;
        this.inverterMappingConfigurationFactory = inverterMappingConfigurationFactory;
        this.infoDataManagerService = infoDataManagerService;
    }

    @GetMapping("/inverterholdingsettings")
    public String holdingSettings(Model model, @RequestParam(required = false) Long inverterId) {
        ArrayList<Inverter> inverters = inverterManagerService.loadAll();
        // With no inverters there is nothing to select, so the user is sent to the inverter list.
        if (inverters.isEmpty()) {
            return "redirect:/inverterlist";
        }

        // A null or unknown inverterId matches nothing and falls back to the first loaded
        // inverter; inverters without an id never match.
        Inverter selectedInverter = inverters.stream()
                .filter(inverter -> inverter.getId() != null && inverter.getId().equals(inverterId))
                .findFirst()
                .orElse(inverters.get(0));

        // ModbusTCP is used to choose the map when the inverter has no connection details.
        InverterMappingConfiguration settingsConfiguration = inverterMappingConfigurationFactory.getInverterSettingsConfig(
                selectedInverter.getInverterSerialNumber(),
                Optional.ofNullable(selectedInverter.getConnectionDetails())
                        .map(ConnectionDetails::getCommunicationType)
                        .orElse(Inverter.CommunicationType.ModbusTCP));

        // The key breaks ties between rows with the same address. Entries whose address failed to
        // parse sort first, at 0.
        List<HoldingSettingRow> holdingSettings = settingsConfiguration.getInverterMap().entrySet().stream()
                .map(entry -> toHoldingSettingRow(selectedInverter, entry))
                .sorted(Comparator.comparingInt(HoldingSettingRow::address)
                        .thenComparing(HoldingSettingRow::key))
                .toList();

        // Every stale row is also available, so the stale count never exceeds the available count.
        long availableValues = holdingSettings.stream().filter(HoldingSettingRow::available).count();
        long staleValues = holdingSettings.stream().filter(HoldingSettingRow::stale).count();

        model.addAttribute("inverters", inverters);
        model.addAttribute("selectedInverter", selectedInverter);
        model.addAttribute("holdingSettings", holdingSettings);
        model.addAttribute("holdingSettingsCount", holdingSettings.size());
        model.addAttribute("availableHoldingSettingsCount", availableValues);
        model.addAttribute("staleHoldingSettingsCount", staleValues);
        return "inverterholdingsettings";
    }

    private HoldingSettingRow toHoldingSettingRow(
            Inverter inverter,
            Map.Entry<String, ArrayList<String>> entry) {
        // The mapping list is read by position: 0 address, 1 modifier, 2 unit, 3 data type, 4
        // length. Positions that are absent become empty strings.
        ArrayList<String> mapping = entry.getValue();
        int address = parseInt(mapping, 0);
        String key = entry.getKey();
        InfoData infoData = infoDataManagerService.getInfoDataForInverter(inverter, key);
        String value = "-";
        String unit = clean(mapping, 2);
        boolean available = false;
        boolean stale = false;

        // Found data marks the row available, and stale when it is not valid. A non-blank data
        // unit replaces the mapping unit; without data the value stays "-".
        if (infoData != null) {
            available = true;
            stale = !infoData.isValid();
            value = infoData.getDataValue();
            if (infoData.getUnits() != null && !infoData.getUnits().isBlank()) {
                unit = infoData.getUnits();
            }
        }

        // Example: an address entry "133" gives hexAddress "0x0085" and the section "Battery and
        // schedule".
        return new HoldingSettingRow(
                key,
                titleize(key),
                address,
                "0x" + String.format("%04X", address),
                clean(mapping, 1),
                unit,
                clean(mapping, 3),
                clean(mapping, 4),
                sectionForAddress(address),
                value,
                available,
                stale);
    }

    /**
     * Integer.parseInt reads decimal only, so a blank, missing or non-numeric entry such as a hex
     * string yields 0.
     */
    private int parseInt(ArrayList<String> values, int index) {
        try {
            return Integer.parseInt(clean(values, index));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Returns "" when the list is null, too short or holds null at the index, so callers never get
     * null.
     */
    private String clean(ArrayList<String> values, int index) {
        if (values == null || values.size() <= index || values.get(index) == null) {
            return "";
        }
        return values.get(index).trim();
    }

    /**
     * Example: "solax_battery_charge_max" becomes "Battery Charge Max". "solax_" is removed
     * wherever it occurs, and empty words from repeated underscores are skipped, so no double
     * spaces appear.
     */
    private String titleize(String key) {
        String[] words = key.replace("solax_", "").replace('_', ' ').split(" ");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (!word.isBlank()) {
                if (!result.isEmpty()) {
                    result.append(' ');
                }
                result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return result.toString();
    }

    /**
     * Bounds are checked in ascending order and the first one above the address wins: 133, 170,
     * 256, 304 and 352. Addresses below 133, including 0 from a failed parse, land in the first
     * section, and 352 or more land in the last.
     */
    private String sectionForAddress(int address) {
        if (address < 0x0085) {
            return "Protection and firmware";
        }
        if (address < 0x00AA) {
            return "Battery and schedule";
        }
        if (address < 0x0100) {
            return "Grid and limits";
        }
        if (address < 0x0130) {
            return "Meter and dry contact";
        }
        if (address < 0x0160) {
            return "Generator and peak shaving";
        }
        return "TOU and advanced";
    }

    /**
     * One table row; available means an InfoData record was found, and stale means that record is
     * not valid.
     */
    public record HoldingSettingRow(
            String key,
            String label,
            int address,
            String hexAddress,
            String modifier,
            String unit,
            String dataType,
            String length,
            String section,
            String value,
            boolean available,
            boolean stale) {
    }
}
