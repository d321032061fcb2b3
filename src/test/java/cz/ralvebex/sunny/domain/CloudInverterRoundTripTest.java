package cz.ralvebex.sunny.domain;

import cz.ralvebex.sunny.SunnyContextTest;
import cz.ralvebex.sunny.domain.inverter.CloudApiDetails;
import cz.ralvebex.sunny.domain.inverter.Inverter;
import cz.ralvebex.sunny.repositories.InverterRepository;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import java.util.stream.StreamSupport;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

class CloudInverterRoundTripTest extends SunnyContextTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    InverterRepository inverterRepository;

    @Test
    void cloudInverterSavedThroughTheFormLoadsBack() throws Exception {
        // The form sends CloudAPI as the type. The assertions below pin that this comes back as
        // Cloud details with the dongle code kept.
        mockMvc.perform(post("/inverter")
                        .param("inverterName", "Cloud round trip")
                        .param("inverterManufacturer", "Solax")
                        .param("inverterSerialNumber", "H34CLOUD0001")
                        .param("connectionDetailsCommunicationType", "CloudAPI")
                        .param("connectionDetailsCloudUrl", "http://127.0.0.1:9")
                        .param("connectionDetailsCloudApiKey", "key")
                        .param("connectionDetailsWifiDongleCode", "SXDONGLE01"))
                .andExpect(redirectedUrl("/inverterlist?success=true"));

        // Loading every inverter reads the discriminator back through Inverter.CommunicationType.
        Inverter loaded = StreamSupport.stream(inverterRepository.findAll().spliterator(), false)
                .filter(inverter -> "H34CLOUD0001".equals(inverter.getInverterSerialNumber()))
                .findFirst().orElseThrow();

        // The subtype of the loaded details is chosen from the stored discriminator.
        assertThat(loaded.getConnectionDetails()).isInstanceOf(CloudApiDetails.class);
        CloudApiDetails details = (CloudApiDetails) loaded.getConnectionDetails();
        assertThat(details.getCommunicationType()).isEqualTo(Inverter.CommunicationType.Cloud);
        assertThat(details.getWifiDongleCode()).isEqualTo("SXDONGLE01");
    }
}
