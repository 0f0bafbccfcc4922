// Stand-in for the HTTP framework's client builder, on httpclient5: timeout, proxy, host-name check.
package itom.framework.http;

import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.HostnameVerificationPolicy;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.core5.ssl.SSLContexts;

public class ITOMHttpClientBuilder {

    private int timeout = 60000;
    private boolean proxy = true;
    private boolean hostNameCheck = true;
    private String name = "client";

    public static ITOMHttpClientBuilder create() {
        return new ITOMHttpClientBuilder();
    }

    /** Connect and read timeout in ms. */
    public ITOMHttpClientBuilder setTimeout(int ms) {
        timeout = ms;
        return this;
    }

    /** Without this the JVM's proxy settings apply. */
    public ITOMHttpClientBuilder disableProxy() {
        proxy = false;
        return this;
    }

    /** The name is sent as the User-Agent. */
    public ITOMHttpClientBuilder registerClient(String name) {
        this.name = name;
        return this;
    }

    public ITOMHttpClientBuilder ignoreHostNameVerification() {
        hostNameCheck = false;
        return this;
    }

    public ITOMHttpClient build() {
        PoolingHttpClientConnectionManagerBuilder cm = PoolingHttpClientConnectionManagerBuilder.create()
                .setDefaultConnectionConfig(ConnectionConfig.custom().setConnectTimeout(timeout, TimeUnit.MILLISECONDS)
                        .setSocketTimeout(timeout, TimeUnit.MILLISECONDS).build());
        if (!hostNameCheck) {
            cm.setTlsSocketStrategy(new DefaultClientTlsStrategy(SSLContexts.createDefault(), HostnameVerificationPolicy.CLIENT, NoopHostnameVerifier.INSTANCE));
        }
        HttpClientBuilder b = HttpClients.custom().setConnectionManager(cm.build()).setUserAgent(name);
        if (proxy) {
            b.useSystemProperties();
        }
        return new ITOMHttpClient(b.build());
    }
}
