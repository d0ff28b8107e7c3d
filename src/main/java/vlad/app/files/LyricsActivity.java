/*
 * Shows a track's lyrics fetched from the VK API. onCreate reads the lyrics id and title from the
 * intent, then runs a VKLoader whose background step calls audio.getLyrics and returns the text
 * field of the response. The loader reports back through the VKListener methods: start shows the
 * spinner, while result or error hides it and fills the text view.
 */
package vlad.app.files;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;

import vlad.app.files.API.Params;
import vlad.app.files.API.VK;
import vlad.app.files.API.VKException;
import vlad.app.files.API.VKListener;
import vlad.app.files.API.VKLoader;

public class LyricsActivity extends AppCompatActivity implements VKListener {

    private TextView lyrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lyrics);

        Intent intent = getIntent();
        // Without an id extra this is 0, and the request is still sent with lyrics_id 0.
        final int lyrics_id = intent.getIntExtra("id", 0);

        lyrics = findViewById(R.id.lyrics);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(intent.getStringExtra("title"));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The loader is given this activity, the VKListener whose start, result and error methods
        // follow.
        new VKLoader(this) {
            @Override
            protected Object background() throws VKException, JSONException {
                Params params = new Params("audio.getLyrics");
                params.put("lyrics_id", lyrics_id);
                // Only the text string of the response is kept as the result.
                return VK.getInstance().api(params).getString("text");
            }
        }.execute();
    }

    @Override
    public void start() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        lyrics.setVisibility(View.GONE);
    }

    @Override
    public void result(Object vk) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        lyrics.setVisibility(View.VISIBLE);
        try {
            lyrics.setText(String.valueOf(vk));
        } catch (NullPointerException e) {
            lyrics.setText("Нет текста");
        } catch (Exception e) {
            lyrics.setText("Нет текста");
        }
    }

    @Override
    public void error(VKException e) {
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        lyrics.setVisibility(View.VISIBLE);
        lyrics.setText(e.getError());
    }
}
