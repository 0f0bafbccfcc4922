// Stand-in for the HTTP framework's shared client, on httpclient5.
package itom.framework.http;

import java.io.IOException;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;

public class ITOMHttpClient {

    private final CloseableHttpClient client;

    ITOMHttpClient(CloseableHttpClient client) {
        this.client = client;
    }

    /** Sends the request built by Get() or Post(); the caller closes the response. */
    public ITOMHttpResponse executeOpen(ITOMHttpRequest request) throws IOException {
        HttpClientContext context = HttpClientContext.create();
        context.setAttribute("context", request.context);
        return new ITOMHttpResponse(client.executeOpen(null, request.built, context));
    }
}
