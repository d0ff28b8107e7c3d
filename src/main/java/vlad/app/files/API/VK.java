/*
 * Sends calls to the VK HTTP API and turns the replies into JSONObject results. A single lazily
 * built instance reads the access token, user id and base address from the "vk" shared preferences
 * and picks a request language from the device locale. api() adds the token, version and language
 * to the Params and posts them to the base address plus the method name through go(). It then
 * flattens the "response" value and passes any profiles or groups arrays to PageModel.parsePages
 * before returning. setVKAccount must be called after login, since api() throws code 5 while
 * checkLogin() is false.
 */
package vlad.app.files.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vlad.app.files.ApplicationLoader;
import vlad.app.files.Models.PageModel;

public class VK {
    private String baseUrl = "https://api.vk.com/method/";
    private final String apiVersion = "5.44";
    public int userId = 0;
    private String lang;
    private String accessToken = null;
    /**
     * volatile, so the unsynchronized first read in getInstance sees a fully built instance.
     */
    private static volatile VK Instance = null;

    VK() {
        SharedPreferences shP = ApplicationLoader.applicationContext.getSharedPreferences("vk", Context.MODE_PRIVATE);
        accessToken = shP.getString("accessToken", null);
        userId = shP.getInt("userId", 0);
        // The API address is a setting, so tests and the start command can point it elsewhere.
        baseUrl = shP.getString("baseUrl", baseUrl);

        String lang = Locale.getDefault().getLanguage();
        // Only these language codes are sent as they are; any other locale falls back to "en" (for
        // example "fr" becomes "en").
        switch (lang) {
            case "ru":
            case "ua":
            case "uk":
            case "be":
            case "en":
            case "es":
            case "fi":
            case "de":
            case "it":
                this.lang = lang;
                break;
            default:
                this.lang = "en";
                break;
        }
    }

    public boolean checkLogin() {
        // Both a token and a nonzero user id are needed, so setVKAccount(0, null) counts as
        // logging out.
        return accessToken != null && userId != 0;
    }

    public static VK getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // read inside it stops two threads from both building one.
        VK localInstance = Instance;
        if (localInstance == null) {
            synchronized (VK.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new VK();
                }
            }
        }
        return localInstance;
    }

    public void setVKAccount(int userId, String accessToken) {
        // commit() writes the preferences synchronously; its boolean result is only logged, and
        // the fields below are set regardless.
        Log.e("onActivityResult", String.valueOf(ApplicationLoader.applicationContext.getSharedPreferences("vk", Context.MODE_PRIVATE).edit().putString("accessToken", accessToken).putInt("userId", userId).commit()));
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public JSONObject api(Params params) throws VKException {
        JSONObject object = null;
        if (checkLogin()) {
            params.put("access_token", accessToken);
            // Values the caller already set for v or lang are kept; only missing ones get the
            // defaults.
            if (!params.contains("v")) params.put("v", apiVersion);
            if (!params.contains("lang")) params.put("lang", lang);

            String url = baseUrl + params.method;
            String response = null;

            try {
                response = go(url, params.getParamsString());
            } catch (SSLException | SocketException err) {
                // connection-level failures yield no result instead of an error
                return object;
            } catch (IOException ignored) {
            }

            // Any other IOException leaves response null, which falls through to VKException(0) at
            // the end.
            if (response != null) {
                try {
                    object = new JSONObject(response);

                    if (object.has("response")) {
                        Object rspns = object.get("response");
                        // A response that is an object is returned itself. A bare integer becomes
                        // {"id": n} and an array becomes {"items": [...]}, so {"response": 7}
                        // yields {"id": 7}.
                        if (rspns instanceof JSONObject)
                            object = (JSONObject) rspns;
                        else if (rspns instanceof Integer) {
                            object = new JSONObject();
                            object.put("id", rspns);
                        } else if (rspns instanceof JSONArray) {
                            object = new JSONObject();
                            object.put("items", rspns);
                        }

                        // Profile and group lists are handed to PageModel.parsePages and then
                        // removed from the result.
                        if(!object.isNull("profiles")){
                            PageModel.parsePages(object.getJSONArray("profiles"));
                            object.remove("profiles");
                        }
                        if(!object.isNull("groups")){
                            PageModel.parsePages(object.getJSONArray("groups"));
                            object.remove("groups");
                        }
                    } else if (object.has("error")) {
                        // An API error reply becomes a VKException carrying the server's code:
                        // {"error":{"error_code":6}} throws code 6. The JSONException handler
                        // below does not catch it, but a missing error_code does end up as code 0.
                        throw new VKException(object.getJSONObject("error").getInt("error_code"));
                    }
                } catch (JSONException ignored) {
                    object = null;
                }
            }
        } else throw new VKException(5);
        // Unparseable replies and I/O failures other than the two connection exceptions end here
        // as code 0.
        if (object == null) throw new VKException(0);
        return object;
    }

    /**
     * Posts the already encoded parameter string as the request body and returns the raw reply
     * text. IOExceptions propagate to the caller; only ExceptionInInitializerError is turned into
     * a null result.
     */
    public String go(String link, String postParameters) throws IOException {
        Log.e("ErrorGetVK", "go: " + link);
        String response;

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(link);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting and reading each have a 30-second limit.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.getOutputStream().write(postParameters.getBytes("UTF-8"));

            // getResponseCode returns -1 when the reply is not valid HTTP, and that case is
            // treated as a network failure.
            if (urlConnection.getResponseCode() == -1) {
                throw new IOException("Network error");
            }

            InputStream is = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            String enc = urlConnection.getHeaderField("Content-Encoding");
            // The body is unzipped only when the server marks it as gzip.
            if (enc != null && enc.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }

            response = convertStreamToString(is);
            Log.e("ErrorGetVK", "response: " + response);
        } catch (java.lang.ExceptionInInitializerError ignored) {
            response = null;
        } finally {
            if (urlConnection != null) {
                // The connection is released whether reading succeeded or threw.
                urlConnection.disconnect();
            }
        }
        return response;
    }

    private String convertStreamToString(InputStream is) throws IOException {
        // Decodes with the platform default charset, reading 1024-char chunks until read returns
        // -1.
        InputStreamReader r = new InputStreamReader(is);
        StringWriter sw = new StringWriter();
        char[] buffer = new char[1024];
        try {
            for (int n; (n = r.read(buffer)) != -1; )
                sw.write(buffer, 0, n);
        } finally {
            try {
                // The stream is closed even when reading fails; a failure to close is only
                // printed.
                is.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return sw.toString();
    }

    public void setBroadcast(final String itemId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread and discards every failure, so the caller gets neither a
                // result nor an error.
                Params params = new Params("audio.setBroadcast");
                params.put("audio", itemId);
                try {
                    api(params);
                } catch (VKException | Exception err) {
                }
            }
        });
        thread.start();
    }
}
