/*
 * Offline screen that polls connectivity and returns to MainActivity once an internet-capable
 * network is active. Polling starts in onStart, runs every 3 seconds on the main thread, and is
 * cancelled by stopChecking in onStop, on back press, or on success. The retry button does a
 * single immediate check through the same path. The isChecking flag and retryHandler are shared by
 * the loop and stopChecking.
 */
package magic.world.ru;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

public class OffActivity extends AppCompatActivity {

    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private Runnable retryRunnable;
    /**
     * Guards startAutoRetry against scheduling a second loop, and lets a runnable that already
     * fired exit after stopChecking.
     */
    private boolean isChecking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_off);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                stopChecking();
                // Closes this activity and those below it in the task, exiting instead of going
                // back to a screen that needs a connection.
                finishAffinity();
            }
        });

        Button retryButton = findViewById(R.id.retryButton);
        retryButton.setOnClickListener(view -> checkAndRetry());
    }

    @Override
    protected void onStart() {
        super.onStart();
        startAutoRetry();
    }

    private void startAutoRetry() {
        if (isChecking) return;
        isChecking = true;

        retryRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isChecking) return;

                if (haveNetwork()) {
                    stopChecking();
                    startMainActivity();
                    return;
                }

                // The runnable reposts itself, so the first check comes 3000 ms after onStart, not
                // immediately.
                retryHandler.postDelayed(this, 3000L);
            }
        };

        retryHandler.postDelayed(retryRunnable, 3000L);
    }

    private void checkAndRetry() {
        if (haveNetwork()) {
            stopChecking();
            startMainActivity();
        }
    }

    private void startMainActivity() {
        Intent intent = new Intent(OffActivity.this, MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity in the task has the activities above it removed
        // rather than a second copy stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void stopChecking() {
        isChecking = false;
        // A null token removes every pending callback on this handler, which ends the poll loop.
        retryHandler.removeCallbacksAndMessages(null);
    }

    private boolean haveNetwork() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        Network network = cm.getActiveNetwork();
        if (network == null) return false;

        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // Only checks that the active network declares internet capability, not that a request
        // would succeed.
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopChecking();
    }
}
