/*
 * Connection settings for an inverter reached through a cloud service (URL, API key and dongle
 * code), stored in the shared connection-details table under the "Cloud" discriminator.
 */
package cz.ralvebex.sunny.domain.inverter;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("Cloud")
public class CloudApiDetails extends ConnectionDetails {
    private String cloudUrl;

    private String cloudApiKey;

    private String wifiDongleCode;

    /**
     * Sets the type to match the discriminator, because that column is mapped read-only and the
     * field would otherwise stay null until the row is loaded.
     */
    public CloudApiDetails() {
        super();
        this.setCommunicationType(Inverter.CommunicationType.Cloud);
    }

    public String getCloudUrl() {
        return cloudUrl;
    }

    public String getCloudApiKey() {
        return cloudApiKey;
    }

    public String getWifiDongleCode() {
        return wifiDongleCode;
    }

    public void setCloudUrl(final String cloudUrl) {
        this.cloudUrl = cloudUrl;
    }

    public void setCloudApiKey(final String cloudApiKey) {
        this.cloudApiKey = cloudApiKey;
    }

    public void setWifiDongleCode(final String wifiDongleCode) {
        this.wifiDongleCode = wifiDongleCode;
    }
}
