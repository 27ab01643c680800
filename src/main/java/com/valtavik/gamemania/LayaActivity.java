/*
 * Hosts the game screen. On creation it starts loading the background image into loading_bg,
 * initialises the WebViewLayout (which stays hidden until asked), creates a LayaBroadcast, and
 * registers one receiver for seven GameAction broadcasts. The receiver turns each broadcast into
 * one of these: a call on the web layer, a system file picker, an exit or restart dialog, or a
 * start of PushService. The picker's answer comes back through onActivityResult into the upload
 * callbacks the web layer holds. onDestroy unregisters both this receiver and the LayaBroadcast.
 */
package com.valtavik.gamemania;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.valtavik.gamemania.action.GameAction;
import com.valtavik.gamemania.broadcast.LayaBroadcast;
import com.valtavik.gamemania.entity.BgLoader;
import com.valtavik.gamemania.notification.PushService;
import com.valtavik.gamemania.widget.AlertGameDialog;
import com.valtavik.gamemania.widget.BaseDialog;

/**
 * The start: shows the loading background, holds the hidden in-game web layer and receives the
 * game's broadcasts that no other class takes.
 */
public class LayaActivity extends FragmentActivity {
    /**
     * Request code that onActivityResult matches, to know the result belongs to the picker started
     * for the web page.
     */
    private static final int FILE_CHOOSER_REQUEST = 1;

    private WebViewLayout webViewLayout;
    private LayaBroadcast layaBroadcast;

    /**
     * Runs on the main thread for every matching broadcast. Only the seven filtered actions
     * arrive, so the switch needs no default branch.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case GameAction.OPEN_WEB:
                    webViewLayout.setVisibility(View.VISIBLE);
                    webViewLayout.load(intent);
                    break;
                case GameAction.CLOSE_WEB:
                    webViewLayout.close();
                    break;
                case GameAction.PUSH_SPORT:
                    webViewLayout.pushMessage(intent);
                    break;
                case GameAction.OPEN_FILE_CHOOSER:
                    Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
                    picker.addCategory(Intent.CATEGORY_OPENABLE);
                    // Any MIME type together with CATEGORY_OPENABLE limits the picker to items
                    // that can be opened as a stream.
                    picker.setType("*/*");
                    startActivityForResult(picker, FILE_CHOOSER_REQUEST);
                    break;
                case GameAction.EXIT_APP:
                    // The broadcast's extras become the dialog's arguments; a broadcast without
                    // extras passes null.
                    showExitDialog(intent.getExtras());
                    break;
                case GameAction.RESTART_APP:
                    showRestartDialog(intent.getExtras());
                    break;
                case GameAction.START_SERVER:
                    startService(new Intent(LayaActivity.this, PushService.class));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_laya);
        new BgLoader().startLoadBg(this, findViewById(R.id.loading_bg));
        webViewLayout = findViewById(R.id.web_view_layout);
        webViewLayout.init();
        layaBroadcast = new LayaBroadcast(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(GameAction.OPEN_WEB);
        filter.addAction(GameAction.CLOSE_WEB);
        filter.addAction(GameAction.PUSH_SPORT);
        filter.addAction(GameAction.OPEN_FILE_CHOOSER);
        filter.addAction(GameAction.EXIT_APP);
        filter.addAction(GameAction.RESTART_APP);
        filter.addAction(GameAction.START_SERVER);
        // Registered last, after webViewLayout is assigned and initialised, so no broadcast
        // reaches the receiver while the layer is still null.
        registerReceiver(receiver, filter);
    }

    private void showExitDialog(Bundle extras) {
        BaseDialog dialog = new BaseDialog();
        dialog.setArguments(extras);
        // Cancelling leaves the app running; only the positive button finishes the activity.
        dialog.setListener(new BaseDialog.onDialogBtnListener() {
            @Override
            public void onNegativeBtnClick() {
            }

            @Override
            public void onPositiveBtnClick() {
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), GameAction.EXIT_APP);
    }

    private void showRestartDialog(Bundle extras) {
        final AlertGameDialog dialog = new AlertGameDialog();
        dialog.setArguments(extras);
        dialog.setListener(new AlertGameDialog.AlertGameDialogPositiveClickListener() {
            @Override
            public void onPositiveBtnClick() {
                // Dismissed first, then this activity finishes and a fresh LayaActivity is
                // started, so the game starts over from onCreate.
                dialog.dismissAllowingStateLoss();
                finish();
                startActivity(new Intent(LayaActivity.this, LayaActivity.class));
            }
        });
        dialog.showAllowStateLoss(getSupportFragmentManager(), GameAction.RESTART_APP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST) {
            // A cancelled pick and a missing result intent both yield a null uri. It is still
            // passed on, so the page's pending request ends instead of staying open.
            Uri uri = data == null || resultCode != RESULT_OK ? null : data.getData();
            // The array callback takes precedence and gets a one-element array, or null when
            // nothing was picked. Only one of the two callbacks is ever answered.
            if (webViewLayout.mUploadsMessage != null) {
                webViewLayout.mUploadsMessage.onReceiveValue(uri == null ? null : new Uri[]{uri});
            } else if (webViewLayout.mUploadMessage != null) {
                webViewLayout.mUploadMessage.onReceiveValue(uri);
            }
            // Both are cleared after every picker result, so the next file chooser request from
            // the page starts with no pending callback.
            webViewLayout.mUploadsMessage = null;
            webViewLayout.mUploadMessage = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Both receivers are unregistered before super.onDestroy, so no broadcast reaches a
        // destroyed activity or its web layer.
        unregisterReceiver(receiver);
        unregisterReceiver(layaBroadcast);
        super.onDestroy();
    }
}
