/*
 * Single host activity: it swaps fragments in the root container, shows a mini player bar fed by
 * MediaController, and builds the per-track action menu. onCreate sets the main fragment,
 * registers itself with MediaController, requests storage permissions, starts DownloadService, and
 * loads a banner and an interstitial ad. MediaController calls back through setAudio, setStatus,
 * updateDuration and playerClose while the activity is registered; onPause unregisters and hides
 * the bar, onResume registers again. Many user actions end in ads, which shows the interstitial
 * only once it has loaded, and closing it starts loading the next one.
 */
package vlad.app.files;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;

import vlad.app.files.API.SQLDatabase;
import vlad.app.files.API.VK;
import vlad.app.files.Fragments.MainFragment;
import vlad.app.files.Help.AndroidUtilities;
import vlad.app.files.Models.AudioModel;
import vlad.app.files.Player.DownloadService;
import vlad.app.files.Player.MediaController;
import vlad.app.files.Player.MusicActivity;

public class BaseActivity extends AppCompatActivity implements MediaController.MusicPlayer {

    private static final int EXTERNAL_STORAGE = 0;
    /**
     * Both storage permissions are asked for together under request code EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Index 0 shows the track title, index 1 the artist.
     */
    private TextView[] audioView;

    private ImageView button;
    private ProgressBar playerProgress;

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.root);

        // Set with replace and no back stack entry, so pressing back from it leaves the activity.
        setFragment(MainFragment.newInstance());

        audioView = new TextView[2];
        audioView[0] = findViewById(R.id.title);
        audioView[1] = findViewById(R.id.artist);

        button = findViewById(R.id.button);
        playerProgress = findViewById(R.id.playerProgress);

        // onResume runs after onCreate and registers the same instance again.
        MediaController.getInstance().setMusicPlayer(this);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaController.getInstance().play();
            }
        });

        // Asked on every create; the result handler below takes no action on a grant.
        ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, EXTERNAL_STORAGE);

        DownloadService.init(this);

        findViewById(R.id.player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), MusicActivity.class));
            }
        });

        final AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.setAdListener(new AdListener(){

            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        mAdView.loadAd(adRequest);

        // Prepare the Interstitial Ad
        mInterstitialAd = new InterstitialAd(this);
        // The ad unit id comes from the ads1 string resource.
        mInterstitialAd.setAdUnitId(getString(R.string.ads1));
        // Prepare an Interstitial Ad Listener
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // A shown interstitial is used up, so a new one is loaded as soon as it closes,
                // ready for the next ads call.
                requestNewInterstitial();
            }
        });

        requestNewInterstitial();

        try {
            // Fingerprints of the signing certificate are only written to the log; any exception
            // is ignored.
            String[] signatures = AndroidUtilities.getCertificateFingerprint(this, this.getPackageName());
            if (signatures != null) {
                for (String signature : signatures) {
                    Log.i("fingerprint", signature);
                }
            }
        } catch (Exception ignored) {
        }

        // Without the plugin a dialog points the user to a page where it can be downloaded.
        if (!AndroidUtilities.isPlugin()) plugin();

    }

    /**
     * Position 0 is Delete for a downloaded track or one owned by the signed-in VK user, else Add;
     * then come Listen and Share. Send file is added at 3 only for a downloaded track with warnm
     * off, and Lyrics follows only when lyrics_id is nonzero, so it sits at 3 or 4. For example, a
     * downloaded track with warnm off and lyrics has Send at 3 and Lyrics at 4; without Send,
     * Lyrics is at 3.
     */
    public void audioInfo(final AudioModel audio) {
        ArrayList<String> titles = new ArrayList<>();
        titles.add(audio.cache || audio.owner_id == VK.getInstance().userId ? "Удалить" : "Добавить");
        titles.add("Послушать");
        titles.add("Поделится");

        if (audio.cache && !ApplicationLoader.warnm) titles.add("Отправить файл");

        if (audio.lyrics_id != 0) titles.add("Текст песни");

        final String[] titlesArray = titles.toArray(new String[titles.size()]);
        AlertDialog.Builder listAlert = new AlertDialog.Builder(this);
        listAlert.setItems(titlesArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        // "Удалить" on a downloaded track deletes its saved row, its file, its
                        // entry in the downloads list and its size from the downloads total.
                        AudioModel saved = ApplicationLoader.getAudio(audio.itemId);
                        if (titles.get(0).equals("Удалить") && saved != null) {
                            SQLDatabase.deleteAudioSD(saved.id, saved.owner_id);
                            ApplicationLoader.allSize -= saved.size;
                            new File(saved.uri).delete();
                            ApplicationLoader.audios.remove(saved);
                        }
                        // Runs for both Delete and Add; Add does nothing else here.
                        ads();
                    }
                    break;
                    case 1: {
                        // Listen plays a one-track queue from index 0 and does not touch the
                        // downloaded list.
                        ArrayList<AudioModel> audios = new ArrayList<>();
                        audios.add(audio);
                        MediaController.getInstance().playAudio(audios, 0);
                    }
                    break;
                    case 2: {
                        // Share only offers the interstitial.
                        ads();
                    }
                    break;
                    case 3: {
                        // These conditions repeat the ones that added Send file, so position 3 is
                        // Send when it was added and Lyrics otherwise.
                        if (which == 3 && audio.cache && !ApplicationLoader.warnm) {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("audio/*");
                            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + audio.uri));
                            startActivity(Intent.createChooser(share, "Отправить"));
                        } else if (audio.lyrics_id != 0) {
                            Intent intent = new Intent(BaseActivity.this, LyricsActivity.class);
                            // LyricsActivity reads title for its toolbar and id as the lyrics_id
                            // to fetch.
                            intent.putExtra("title", audio.artist + " - " + audio.title);
                            intent.putExtra("id", audio.lyrics_id);
                            startActivity(intent);
                        }
                    }
                    break;
                    case 4: {
                        // Position 4 exists only when both Send file and Lyrics were added.
                        if (audio.lyrics_id != 0) {
                            Intent intent = new Intent(BaseActivity.this, LyricsActivity.class);
                            intent.putExtra("title", audio.artist + " - " + audio.title);
                            intent.putExtra("id", audio.lyrics_id);
                            startActivity(intent);
                        }
                    }
                    break;

                }
            }
        }).setTitle(audio.artist + " - " + audio.title);
        // Dismiss also fires after an item is picked, so ads may be called twice for one choice.
        listAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ads();
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ads();
            }
        }).show();
    }

    /**
     * Any exception, such as a missing root view, is swallowed, so hiding the keyboard is best
     * effort.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(findViewById(R.id.root).getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    public void setFragment(Fragment fragment) {
        // replace removes every fragment in root, and the transaction is not added to the back
        // stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.root, fragment).commit();
    }

    public void addFragment(Fragment fragment) {
        hideKeyboard();
        // Added fragments stack on top and go on the back stack, so back pops them one at a time.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.root, fragment).addToBackStack(null).commit();
    }

    public void removeFragment(Fragment fragment) {
        hideKeyboard();
        // The removal is not added to the back stack.
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragment).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.hasExtra("access_token")) {
            String access_token = data.getStringExtra("access_token");
            int user_id = data.getIntExtra("user_id", 0);
            VK.getInstance().setVKAccount(user_id, access_token);
            setFragment(MainFragment.newInstance());
        }
        ads();
    }

    @Override
    public void setAudio(AudioModel audio) {
        findViewById(R.id.player).setVisibility(View.VISIBLE);
        // The bar's maximum is the duration from MediaController; updateDuration later moves the
        // progress within it.
        playerProgress.setMax(MediaController.getInstance().getDuration());
        playerProgress.setProgress(MediaController.getInstance().getCurrent());
        audioView[0].setText(audio.title);
        audioView[1].setText(audio.artist);
        // Shows play when paused and pause when playing, taking the icon set chosen by
        // ApplicationLoader.black.
        button.setImageResource(MediaController.getInstance().isPaused() ? ApplicationLoader.black ? R.drawable.ic_action_play : R.drawable.ic_action_music_play : ApplicationLoader.black ? R.drawable.ic_action_pause : R.drawable.ic_action_music_pause);
    }

    @Override
    public void setStatus(boolean isPaused) {
        // The isPaused argument is not used; the state is read from MediaController.
        button.setImageResource(MediaController.getInstance().isPaused() ? ApplicationLoader.black ? R.drawable.ic_action_play : R.drawable.ic_action_music_play : ApplicationLoader.black ? R.drawable.ic_action_pause : R.drawable.ic_action_music_pause);
    }

    @Override
    public void playerClose() {
        findViewById(R.id.player).setVisibility(View.GONE);
    }

    @Override
    public void updateDuration(int current) {
        playerProgress.setProgress(current);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes go to the superclass.
        if (requestCode == EXTERNAL_STORAGE) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        // Hiding the bar and unregistering keep player callbacks from updating views while the
        // activity is in the background.
        findViewById(R.id.player).setVisibility(View.GONE);
        MediaController.getInstance().setMusicPlayer(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        MediaController.getInstance().setMusicPlayer(this);
        super.onResume();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    public void ads() {
        // Does nothing until the interstitial has finished loading.
        if (mInterstitialAd.isLoaded()) mInterstitialAd.show();
    }

    /**
     * One-button dialog that opens the plugin group page in a browser and closes itself.
     */
    public void plugin() {
        AlertDialog.Builder listAlert = new AlertDialog.Builder(this);
        listAlert.setMessage("Для работы приложения нужно скачать плагин у нас в группе.").setTitle("Нужен плагин");
        listAlert.setPositiveButton("Открыть группу", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://plugin-group.example/"));
                startActivity(intent);
                dialog.dismiss();
            }
        }).show();
    }
}
