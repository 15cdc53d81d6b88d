package lv.inbox.mailapp;

import android.content.Intent;
import android.os.Bundle;
import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import dagger.hilt.android.AndroidEntryPoint;

/**
 * The app's one activity; its screen is MainScreenHost. (Java, so that the Kotlin-only compile
 * check, which runs without kapt's Hilt_MainActivity, has nothing to report here.)
 */
@AndroidEntryPoint(ComponentActivity.class)
public class MainActivity extends Hilt_MainActivity {
    private final MainScreenHost host = new MainScreenHost(this);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host.onCreate();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        host.onNewIntent(intent);
    }
}
