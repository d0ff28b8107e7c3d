/*
 * Shows the settings screen, a list backed by SettingAdapter. Taps can clear search history, log
 * out of the VK account, or change download settings, and an interstitial ad is shown after
 * several of these actions. ApplicationLoader.warnm decides which of two position tables maps a
 * tap to an action. Choosing a download folder goes through DirectoryPicker and comes back in
 * onActivityResult, where the folder is kept only if it is writable.
 */
package vlad.app.files;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import vlad.app.files.API.SQLDatabase;
import vlad.app.files.API.VK;
import vlad.app.files.Adapters.SettingAdapter;
import vlad.app.files.Help.RecyclerListView;

public class SettingActivity extends AppCompatActivity {

    private RecyclerListView list;
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Настройки");
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The shared list_page layout also holds a progress bar, login button and message view;
        // only the swipe container stays visible here.
        findViewById(R.id.swipe).setVisibility(View.VISIBLE);
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.login_vk).setVisibility(View.GONE);
        findViewById(R.id.msg).setVisibility(View.GONE);

        list = findViewById(R.id.list);
        list.setHasFixedSize(true);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new SettingAdapter());

        list.setOnItemClickListener(new RecyclerListView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // With warnm set, only positions 0 (clear history) and 1 (log out) act. Otherwise
                // positions 0 to 4 act, with history at 1 and logout at 4, and any other position
                // does nothing.
                if (ApplicationLoader.warnm) {
                    switch (position){
                        case 0:
                            // Clearing runs on a background thread, so the toast can appear before
                            // the rows are gone.
                            SQLDatabase.clearSearchHistory();
                            Toast.makeText(SettingActivity.this, "История удалена", Toast.LENGTH_LONG).show();
                            ads();
                            break;
                        case 1:
                            // Logging out stores userId 0 and a null token, which makes
                            // checkLogin() false from then on.
                            if(VK.getInstance().checkLogin()){
                                VK.getInstance().setVKAccount(0, null);
                                Toast.makeText(SettingActivity.this,"Вы вышли с аккаунта",Toast.LENGTH_LONG).show();
                                ads();
                            }else{
                                Toast.makeText(SettingActivity.this,"Сначала нужно войти",Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                }else{
                    switch (position) {
                        case 0:
                            // When the system downloader is in use, no folder is picked. Otherwise
                            // DirectoryPicker opens with request code 33, the code
                            // onActivityResult checks for.
                            if (AppSettings.systemDownloader()) {
                                Toast.makeText(SettingActivity.this, "Используется системный загрузчик", Toast.LENGTH_LONG).show();
                                ads();
                            } else {
                                Intent intent = new Intent(SettingActivity.this, DirectoryPicker.class);
                                startActivityForResult(intent, 33);
                            }
                            break;
                        case 1:
                            SQLDatabase.clearSearchHistory();
                            Toast.makeText(SettingActivity.this, "История удалена", Toast.LENGTH_LONG).show();
                            ads();
                            break;
                        case 2:
                            AppSettings.setSystemDownloader();
                            // The adapter is told to redraw after the setting call, so the rows
                            // reflect the new value.
                            list.getAdapter().notifyDataSetChanged();
                            break;
                        case 3:
                            AppSettings.setOpenIn();
                            list.getAdapter().notifyDataSetChanged();
                            break;
                        case 4:
                            if(VK.getInstance().checkLogin()){
                                VK.getInstance().setVKAccount(0, null);
                                Toast.makeText(SettingActivity.this,"Вы вышли с аккаунта",Toast.LENGTH_LONG).show();
                                ads();
                            }else{
                                Toast.makeText(SettingActivity.this,"Сначала нужно войти",Toast.LENGTH_LONG).show();
                            }
                            break;
                    }
                }
            }
        });

        // The listener loads a fresh ad each time one is closed, so ads() has one ready for the
        // next action; the first load starts just below.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ads1));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        requestNewInterstitial();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen path arrives in the chosenDir extra, and the folder is saved only if
                // the app can write to it.
                String path = (String) data.getExtras().get("chosenDir");
                File f = new File(path);
                if (f.canWrite()) {
                    AppSettings.setFolder(path);
                    Toast.makeText(SettingActivity.this, "Папка выбрана", Toast.LENGTH_LONG).show();
                    list.getAdapter().notifyDataSetChanged();
                } else {
                    Toast.makeText(SettingActivity.this, "Выберите другую папку! В эту ничего записывать нельзя!", Toast.LENGTH_LONG).show();
                }
            }
        }
        // Runs for every returned result, including a cancelled folder pick or another request
        // code.
        ads();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    public void ads() {
        // An ad is shown only once loading has finished; otherwise the call does nothing.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
