package br.com.telbetix.leitor_manga;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import base.BaseActivity;
import br.com.telbetix.leitor_manga.cloud.google_drive.SyncService;
import br.com.telbetix.leitor_manga_pro.R;
import panel.SyncPanel;

/**
 * The app's start: shows the sync button and, when an account is signed in, starts the Google
 * Drive sync. Sign-in is a stand-in: the preference gd_account holds the signed-in account's
 * name, and gd_root_url the Drive server's root URL.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.sync_status).setOnClickListener(v -> {
            SyncService service = SyncService.instance;
            if (service != null) {
                SyncService.syncPanel = new SyncPanel(this, service.status);
            }
        });

        SharedPreferences preferences = KuroReaderApp.getInstance().preferences;
        if (preferences.getString("gd_account", null) != null) {
            Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                    .setRootUrl(preferences.getString("gd_root_url", Drive.DEFAULT_ROOT_URL))
                    .setApplicationName(getString(R.string.app_name))
                    .build();
            SyncService.getInstance(this, drive);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (SyncService.instance != null) {
            SyncService.instance.release(this);
        }
    }
}
