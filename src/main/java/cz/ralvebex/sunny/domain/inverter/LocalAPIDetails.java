/*
 * Connection settings for an inverter reached over its local API (password, IP address and token
 * id), stored in the shared details table under the "LocalAPI" discriminator.
 */
package cz.ralvebex.sunny.domain.inverter;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;

@Entity
@DiscriminatorValue("LocalAPI")
public class LocalAPIDetails extends ConnectionDetails {
    private String localPassword;
    private String ip;
    private String tokenId;

    /**
     * Sets the type to match the discriminator, because the mapped column is read-only and the
     * field would stay null until the row is loaded.
     */
    public LocalAPIDetails() {
        super();
        this.setCommunicationType(Inverter.CommunicationType.LocalAPI);
    }

    public String getLocalPassword() {
        return localPassword;
    }

    public String getIp() {
        return ip;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setLocalPassword(final String localPassword) {
        this.localPassword = localPassword;
    }

    public void setIp(final String ip) {
        this.ip = ip;
    }

    public void setTokenId(final String tokenId) {
        this.tokenId = tokenId;
    }
}
