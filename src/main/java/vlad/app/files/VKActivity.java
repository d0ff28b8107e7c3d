package vlad.app.files;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * VK sign-in page in a WebView. Its redirect to the blank page ends the screen: with RESULT_OK
 * and the extras access_token and user_id, or with RESULT_CANCELED on an error.
 */
public class VKActivity extends AppCompatActivity {

    private String redirectUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The sign-in address is a setting, like VK's base URL.
        String authUrl = getSharedPreferences("vk", Context.MODE_PRIVATE).getString("authUrl", "https://oauth.vk.com/");
        redirectUrl = authUrl + "blank.html";

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onRedirect(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onRedirect(url);
            }
        });
        webView.loadUrl(authUrl + "authorize?client_id=" + getString(R.string.api_app)
                + "&scope=friends,audio,status,wall,groups,offline"
                + "&redirect_uri=" + Uri.encode(redirectUrl)
                + "&display=mobile&v=5.44&response_type=token");
    }

    /**
     * Finishes on the redirect page; any other page is left to the WebView.
     */
    private boolean onRedirect(String url) {
        if (url == null || !url.startsWith(redirectUrl) || isFinishing()) return false;
        // The answer is in the fragment: access_token=...&expires_in=0&user_id=..., or error=...
        Uri answer = Uri.parse(redirectUrl + "?" + Uri.parse(url).getEncodedFragment());
        String token = answer.getQueryParameter("access_token");
        String userId = answer.getQueryParameter("user_id");
        if (token != null && userId != null) {
            Intent data = new Intent();
            data.putExtra("access_token", token);
            data.putExtra("user_id", Integer.parseInt(userId));
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
        return true;
    }
}
