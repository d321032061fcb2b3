/*
 * Lazily builds one shared Apache HTTP client that reads JVM system properties, while setInstance
 * can replace it, for example with a mock.
 */
package cz.ralvebex.sunny.config.http;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.springframework.stereotype.Component;

@Component
public class CloseableHttpClientSingleton {

    /**
     * The field is volatile so that a client assigned inside the lock is fully visible to threads
     * that read it outside the lock.
     */
    private static volatile CloseableHttpClient httpClient = null;

    private CloseableHttpClientSingleton() { }

    public static CloseableHttpClient getInstance() {
        // Double-checked locking: the unlocked check skips synchronizing once the client exists,
        // and the second check stops two threads that both saw null from each building a client.
        if (httpClient == null) {
            synchronized (CloseableHttpClientSingleton.class) {
                if (httpClient == null) {
                    httpClient = HttpClientBuilder.create().useSystemProperties().build();
                }
            }
        }
        return httpClient;
    }

    public static void setInstance(CloseableHttpClient mockHttpClient) {
        httpClient = mockHttpClient;
    }

}
