/*
 * Spring request factory that gives every request the same HttpClientContext passed in at
 * construction, in place of a fresh context per request. State that the caller stored in that
 * context is reused across all requests made through this factory.
 */
package cz.ralvebex.sunny.config;

import java.net.URI;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.HttpHost;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class HttpComponentsClientHttpRequestFactoryDigestAuth extends HttpComponentsClientHttpRequestFactory {

    HttpHost host;
    HttpClientContext context;

    public HttpComponentsClientHttpRequestFactoryDigestAuth(final HttpHost host, final HttpClient httpClient,
                                                             HttpClientContext context) {
        super(httpClient);
        this.host = host;
        this.context = context;
    }

    /**
     * Ignores the method and URI and returns the shared context for every call.
     */
    @Override
    protected HttpClientContext createHttpContext(final HttpMethod httpMethod, final URI uri) {
        return this.context;
    }
}
