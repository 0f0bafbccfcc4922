// Stand-in for the HTTP framework's name/value pair, on httpclient5's.
package itom.framework.http.attr;

import org.apache.hc.core5.http.message.BasicNameValuePair;

public class NVPair extends BasicNameValuePair {

    public NVPair(String name, String value) {
        super(name, value);
    }
}
