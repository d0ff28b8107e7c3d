package vlad.app.files.API;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of one VK method call. Putting a key again replaces its value.
 */
public class Params {

    public String method;
    private LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public Params(String method) {
        this.method = method;
    }

    public void put(String key, String value) {
        params.put(key, value);
    }

    public void put(String key, int value) {
        params.put(key, String.valueOf(value));
    }

    public boolean contains(String key) {
        return params.containsKey(key);
    }

    /**
     * The POST body: k=v pairs joined by '&', keys and values URL-encoded in UTF-8.
     */
    public String getParamsString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() != 0) sb.append('&');
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException ignored) {
        }
        return sb.toString();
    }
}
