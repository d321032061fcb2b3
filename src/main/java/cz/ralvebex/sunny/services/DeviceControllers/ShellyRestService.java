/*
 * Builds Spring RestTemplate instances for talking to Shelly devices over HTTP: plain, with basic
 * authentication, or with digest authentication. The builder-based variants share one helper that
 * sets 5-second connect and read timeouts, and each call returns a fresh template. The digest
 * variant instead reuses an Apache HttpClient taken from a singleton and attaches a per-call
 * context that holds the credentials. One default template is also built at construction and kept
 * in the field on which equality, hashing and toString depend.
 */
package cz.ralvebex.sunny.services.DeviceControllers;

import cz.ralvebex.sunny.config.HttpComponentsClientHttpRequestFactoryDigestAuth;
import cz.ralvebex.sunny.config.http.CloseableHttpClientSingleton;

import java.time.Duration;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.CredentialsProvider;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.HttpHost;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Service with REST template used to communicate with Shelly devices.
 */
@Service
public class ShellyRestService {

    private static final Duration CONNECT_TIMEOUT = Duration.ofMillis(5000);
    private static final Duration READ_TIMEOUT = Duration.ofMillis(5000);

    /**
     * Built in the constructor and replaceable through the setter. It is the only state compared
     * by equals and hashCode.
     */
    private RestTemplate restTemplate;

    public ShellyRestService() {
        this.restTemplate = this.createRestTemplateBuilderTimeouts().build();
    }

    /**
     * Returns default REST template with basic authentication data.
     *
     * @param username username of shelly account
     * @param password password of shelly account
     * @return REST template with authentication
     */
    public RestTemplate getBasicAuthRestTemplate(String username, String password) {
        // A new builder and template are made on every call, so each template carries only the
        // credentials passed to this call.
        return this.createRestTemplateBuilderTimeouts().basicAuthentication(username, password).build();
    }

    /**
     * Returns default REST template with digest authentication data.
     *
     * @param username username of shelly account
     * @param password password of shelly account
     * @return REST template with authentication
     */
    public RestTemplate getDigestAuthRestTemplate(String username, String password) {

        HttpHost host = new HttpHost("http", "localhost", 8080);

        // The client comes from a singleton, so the credentials go in the per-call context rather
        // than on the client itself.
        CloseableHttpClient client = CloseableHttpClientSingleton.getInstance();
        CredentialsProvider credentialsProvider = digestProvider(username, password);
        HttpClientContext context = HttpClientContext.create();
        context.setCredentialsProvider(credentialsProvider);

        HttpComponentsClientHttpRequestFactory requestFactory =
                new HttpComponentsClientHttpRequestFactoryDigestAuth(host, client, context);
        // Only the connect timeout is set on this factory; the read timeout that the builder-based
        // templates use is not applied here.
        requestFactory.setConnectTimeout(CONNECT_TIMEOUT);
        return new RestTemplate(requestFactory);
    }

    /**
     * Returns REST template with default configuration.
     *
     * @return REST template with default configuration
     */
    public RestTemplate getDefaultRestTemplate() {
        return this.createRestTemplateBuilderTimeouts().build();
    }

    private RestTemplateBuilder createRestTemplateBuilderTimeouts() {
        // An empty customizer array gives a builder with no customizers, to which the two 5-second
        // timeouts are then added.
        return new RestTemplateBuilder(new RestTemplateCustomizer[0])
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setReadTimeout(READ_TIMEOUT);
    }

    private CredentialsProvider digestProvider(String user, String pass) {
        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        // pass.toCharArray throws a NullPointerException when the password is null.
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(user, pass.toCharArray());
        // With a null host, realm and scheme and a port of -1, the scope matches any host, port,
        // realm and scheme, so these credentials answer any challenge.
        AuthScope authScope =  new AuthScope(null, null, -1, null, null);
        provider.setCredentials(authScope, credentials);
        return provider;
    }

    public RestTemplate getRestTemplate() {
        return this.restTemplate;
    }

    public void setRestTemplate(final RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ShellyRestService)) return false;
        final ShellyRestService other = (ShellyRestService) o;
        // canEqual lets a subclass that overrides it refuse equality, which keeps equals
        // symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$restTemplate = this.getRestTemplate();
        final Object other$restTemplate = other.getRestTemplate();
        if (this$restTemplate == null ? other$restTemplate != null : !this$restTemplate.equals(other$restTemplate))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ShellyRestService;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $restTemplate = this.getRestTemplate();
        // With 59 as the multiplier and 43 standing in for a null template, the result is 59 + 43
        // = 102 when no template is set, and otherwise 59 plus the template's hash.
        result = result * PRIME + ($restTemplate == null ? 43 : $restTemplate.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ShellyRestService(restTemplate=" + this.getRestTemplate() + ")";
    }
}
