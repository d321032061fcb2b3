package cz.ralvebex.sunny.controllers;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.EventEntry;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.domain.inverter.ModbusTCPDetails;
import cz.ralvebex.sunny.repositories.InverterRepository;
import cz.ralvebex.sunny.services.EventEntryManagerService;
import cz.ralvebex.sunny.services.smartinverterautomations.InverterWriteServiceFactory;
import cz.ralvebex.sunny.services.smartinverterautomations.InverterWriteServiceInterface;

import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.ui.ExtendedModelMap;
import org.springframework.validation.BeanPropertyBindingResult;

import static org.hamcrest.Matchers.containsString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

/**
 * Adds, edits and deletes an inverter through POST /inverter and the list, once per connection type.
 * Only 127.0.0.1 is given as address; nothing connects to it while scheduling is off.
 */
class InverterControllerTest extends SunnyContextTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private InverterRepository inverterRepository;

    @Autowired
    private InverterWriteServiceFactory inverterWriteServiceFactory;

    @Autowired
    private EventEntryManagerService eventEntryManagerService;

    @Autowired
    private InverterController inverterController;

    /**
     * LocalAPI sends a password as its second field, while ModbusTCP sends a port.
     */
    @Test
    void localApiInverterIsAddedEditedAndDeleted() throws Exception {
        addEditDelete("LocalAPI", "connectionDetailsLocalApiIp", "connectionDetailsLocalApiPassword", "pass-1", "pass-2");
    }

    @Test
    void modbusTcpInverterIsAddedEditedAndDeleted() throws Exception {
        addEditDelete("ModbusTCP", "connectionDetailsIp", "connectionDetailsPort", "5021", "5022");
    }

    /**
     * Editing stored Modbus TCP details must replace the Wi-Fi and admin passwords with the newly
     * submitted ones.
     */
    @Test
    void storedModbusTcpDetailsTakeTheNewWifiAndAdminPasswords() {
        Inverter inverter = new Inverter();
        inverter.setInverterName("Modbus passwords");
        inverter.setInverterManufacturer(Inverter.Manufacturer.Solax);
        ModbusTCPDetails stored = new ModbusTCPDetails();
        stored.setWifiPassword("wifi-1");
        stored.setAdminPassword("admin-1");
        inverter.setConnectionDetails(stored);
        inverter = inverterRepository.save(inverter);

        Inverter edited = inverterRepository.findById(inverter.getId()).orElseThrow();
        // The controller is called directly; a fresh BeanPropertyBindingResult carries no errors.
        inverterController.inverterSubmit(edited, new BeanPropertyBindingResult(edited, "inverter"), new ExtendedModelMap(),
                "ModbusTCP", null, null, null, null, null, null, null, null, null, "127.0.0.1", 5021,
                null, null, null, "home", "wifi-2", "admin-2");
        ModbusTCPDetails details = (ModbusTCPDetails) inverterRepository.findById(inverter.getId()).orElseThrow().getConnectionDetails();
        assertEquals("wifi-2", details.getWifiPassword());
        assertEquals("admin-2", details.getAdminPassword());
        inverterRepository.deleteById(inverter.getId());
    }

    /**
     * type is the posted communication type; otherParam goes from before to after across the edit.
     */
    private void addEditDelete(String type, String ipParam, String otherParam, String before, String after) throws Exception {
        mockMvc.perform(post("/inverter").param("id", "").param("inverterName", "Roof " + type)
                        .param("inverterManufacturer", "Solax").param("inverterSerialNumber", "H34TEST")
                        .param("connectionDetailsCommunicationType", type)
                        .param(ipParam, "127.0.0.1").param(otherParam, before))
                .andExpect(redirectedUrl("/inverterlist?success=true"));
        Inverter saved = ((List<Inverter>) inverterRepository.findAll()).stream()
                .filter(i -> ("Roof " + type).equals(i.getInverterName())).findFirst().orElseThrow();
        // The stored type's enum name must equal the posted type string.
        assertEquals(type, saved.getConnectionDetails().getCommunicationType().name());
        // Events come newest first, and only the add event exists so far.
        assertEquals(List.of("INVERTER: Adding new inverter with name: Roof " + type), inverterEvents(type));
        // This instance is taken before the edit, so it can be compared with the one returned
        // afterwards.
        InverterWriteServiceInterface writeService = inverterWriteServiceFactory.getInverterWriteService(saved.getId());

        // The form shows the stored type selected and its connection fields filled.
        mockMvc.perform(get("/inverter").param("id", saved.getId().toString()))
                .andExpect(content().string(containsString("value=\"" + type + "\" selected")))
                .andExpect(content().string(containsString("value=\"127.0.0.1\"")))
                .andExpect(content().string(containsString("value=\"" + before + "\"")));

        mockMvc.perform(post("/inverter").param("id", saved.getId().toString()).param("inverterName", "Garage " + type)
                        .param("inverterManufacturer", "Solax").param("inverterSerialNumber", "H34TEST")
                        .param("connectionDetailsCommunicationType", type)
                        .param(ipParam, "127.0.0.1").param(otherParam, after))
                .andExpect(redirectedUrl("/inverterlist?success=true"));
        // Newest first: the update, which names the id, comes before the add.
        assertEquals(List.of("INVERTER: Updating inverter with name: Garage " + type + "; id " + saved.getId(),
                "INVERTER: Adding new inverter with name: Roof " + type), inverterEvents(type));
        // Saving and deleting drop the inverter's cached write service.
        assertNotSame(writeService, inverterWriteServiceFactory.getInverterWriteService(saved.getId()));
        // With success=true, the list shows the new name and the saved message.
        mockMvc.perform(get("/inverterlist").param("success", "true"))
                .andExpect(content().string(containsString("Garage " + type)))
                .andExpect(content().string(containsString("Inverter saved.")));
        mockMvc.perform(get("/inverter").param("id", saved.getId().toString()))
                .andExpect(content().string(containsString("value=\"" + after + "\"")));

        mockMvc.perform(get("/inverter/edit").param("id", saved.getId().toString()).param("delete", "true"))
                .andExpect(redirectedUrl("../inverterlist?deletesuccess=true"));
        assertTrue(inverterRepository.findById(saved.getId()).isEmpty());
        // After the delete, the factory has nothing for this id and throws.
        assertThrows(NoSuchElementException.class, () -> inverterWriteServiceFactory.getInverterWriteService(saved.getId()));
    }

    /** The inverter events among the last ten that name this connection type, newest first. */
    private List<String> inverterEvents(String type) {
        // Matching " " + type keeps the events from the other connection-type test out; only the
        // last ten events are searched.
        return eventEntryManagerService.getLastEvents(10).stream().map(EventEntry::getEventMessage)
                .filter(message -> message.startsWith("INVERTER: ") && message.contains(" " + type)).toList();
    }
}
