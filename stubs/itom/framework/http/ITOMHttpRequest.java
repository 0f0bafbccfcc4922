// Stand-in for the HTTP framework's request, on httpclient5: headers, query, form or multipart body.
package itom.framework.http;

import itom.framework.http.attr.NVPair;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.net.URIBuilder;

public class ITOMHttpRequest {

    private final List<BasicHeader> headers = new ArrayList<>();
    private final List<NVPair> query = new ArrayList<>();
    private List<NVPair> form;
    private MultipartEntityBuilder multipart;
    private String url;
    String context;
    HttpUriRequestBase built;

    public static ITOMHttpRequest create() {
        return new ITOMHttpRequest();
    }

    public void setHeader(String name, String value) {
        headers.removeIf(h -> h.getName().equalsIgnoreCase(name));
        headers.add(new BasicHeader(name, value));
    }

    public void setContext(String context) {
        this.context = context;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void addQueryParams(List<NVPair> params) {
        query.addAll(params);
    }

    public void addFormData(List<NVPair> params) {
        form = params;
    }

    /** Adds a file part; the body uses the given boundary, so it matches the Content-Type header. */
    public void addMultipartFileData(String field, File file, String fileName, String contentType, String boundary) {
        if (multipart == null) {
            multipart = MultipartEntityBuilder.create().setBoundary(boundary);
        }
        multipart.addBinaryBody(field, file, contentType == null ? ContentType.DEFAULT_BINARY : ContentType.parse(contentType), fileName);
    }

    public ITOMHttpRequest Get() throws URISyntaxException {
        return build(new HttpGet(new URIBuilder(url).addParameters(new ArrayList<>(query)).build()));
    }

    public ITOMHttpRequest Post() throws URISyntaxException {
        HttpPost post = new HttpPost(new URIBuilder(url).addParameters(new ArrayList<>(query)).build());
        post.setEntity(multipart != null ? multipart.build() : form != null ? new UrlEncodedFormEntity(form, StandardCharsets.UTF_8) : null);
        return build(post);
    }

    private ITOMHttpRequest build(HttpUriRequestBase request) {
        headers.forEach(request::setHeader);
        built = request;
        return this;
    }
}
