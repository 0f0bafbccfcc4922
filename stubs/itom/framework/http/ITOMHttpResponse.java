// Stand-in for the HTTP framework's response, on httpclient5: status, headers and body.
package itom.framework.http;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;

public class ITOMHttpResponse {

    private final ClassicHttpResponse response;

    ITOMHttpResponse(ClassicHttpResponse response) {
        this.response = response;
    }

    public int getStatusCode() {
        return response.getCode();
    }

    /** The first header of that name, or null. */
    public String getHeader(String name) {
        Header h = response.getFirstHeader(name);
        return h == null ? null : h.getValue();
    }

    public InputStream getInputStream() throws IOException {
        return response.getEntity() == null ? InputStream.nullInputStream() : response.getEntity().getContent();
    }

    public byte[] getData() throws IOException {
        try (InputStream in = getInputStream()) {
            return in.readAllBytes();
        }
    }

    public String getResponseAsString() throws IOException {
        return new String(getData(), StandardCharsets.UTF_8);
    }

    public void close() throws IOException {
        response.close();
    }
}
