/*
 * Shows a covering activity while an ad action identified by a long key is running. launch marks
 * the key pending in a static map and starts the activity with the key as an extra; onCreate
 * finishes at once unless that key is still pending, and otherwise registers a local broadcast
 * receiver for the key's action. notifyClosed sends that broadcast, which finishes the activity,
 * and removes the pending entry. Both static methods throw UnsupportedOperationException off the
 * main thread, so the shared map is only touched from that thread.
 */
package game.ad;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.LongSparseArray;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.transsion.gamead.R;

public class AdProcessActivity extends AppCompatActivity {

    /**
     * Keys launched but not yet closed; the value is true when set by launch.
     */
    public static final LongSparseArray<Boolean> pendingActions;
    public long key;
    public BroadcastReceiver receiver;

    public static void notifyClosed(long key) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            int index = pendingActions.indexOfKey(key);
            if (index >= 0) {
                // The action string ties this broadcast to the receiver onCreate registers for the
                // same key, e.g. key 7 uses "actionOf7".
                Intent intent = new Intent("actionOf" + key);
                Application application = AdSdk.getInstance().application;
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(application);
                localBroadcastManager.sendBroadcast(intent);
                // If notifyClosed runs before onCreate, the removed entry makes onCreate find no
                // pending value and finish immediately.
                pendingActions.removeAt(index);
            }
        } else throw new UnsupportedOperationException();
    }

    public static void launch(Activity activity, long key) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            pendingActions.put(key, true);
            Intent intent = new Intent(activity, AdProcessActivity.class);
            intent.putExtra("KEY.DATA", key);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, 0);
        } else throw new UnsupportedOperationException();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_ad_process);
        Intent intent = getIntent();
        // -1 marks a missing extra; any negative key finishes the activity at once.
        long key = intent.getLongExtra("KEY.DATA", -1);
        this.key = key;

        if (key >= 0) {
            Boolean value = pendingActions.get(key);
            if (value == null || !value) finish();
            else {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                receiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        finish();
                    }
                };
                IntentFilter intentFilter = new IntentFilter("actionOf" + this.key);
                localBroadcastManager.registerReceiver(receiver, intentFilter);
            }
        } else finish();
    }

    /**
     * Left empty so the back key does not close the activity.
     */
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // receiver is null when onCreate finished early, so there is nothing to unregister in that
        // case.
        if (receiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Removing the entry means a later notifyClosed for this key finds no index and sends no
        // broadcast.
        if (key > 0) {
            pendingActions.remove(key);
        }
        // Replaces the exit animation with the fade-out, matching the fade-in chosen in launch.
        overridePendingTransition(0, R.anim.fade_out);
    }

    static {
        pendingActions = new LongSparseArray<>(4);
    }
}
