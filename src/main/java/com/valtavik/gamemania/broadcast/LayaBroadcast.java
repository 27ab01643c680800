/*
 * Turns in-app broadcasts into toasts or UMeng social shares for the game activity. Only the
 * one-argument constructor sets things up: it stores the activity, builds a filter for four
 * actions and registers this receiver with that activity. The no-argument constructor leaves the
 * activity, filter and share action null. shareData and showShare each replace the shared
 * shareAction field with a new instance. closeShare closes whichever instance was created last and
 * clears the field.
 */
package com.valtavik.gamemania.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.valtavik.gamemania.LayaActivity;
import com.valtavik.gamemania.action.GameAction;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

public class LayaBroadcast extends BroadcastReceiver {

    private IntentFilter filter;
    private LayaActivity layaActivity;
    private ShareAction shareAction;
    /**
     * Shared by both share paths. Only errors do anything, and they are only logged;
     * String.valueOf turns a null message into the text "null".
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Log.i(LayaBroadcast.class.getSimpleName(), String.valueOf(throwable.getMessage()));
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {

        }
    };

    public LayaBroadcast() {

    }

    public LayaBroadcast(LayaActivity layaActivity) {
        this.layaActivity = layaActivity;
        filter = new IntentFilter();
        filter.addAction(GameAction.TOAST_INFO);
        filter.addAction(GameAction.SHARE);
        filter.addAction(GameAction.SHARE_DISPLAY);
        filter.addAction(GameAction.CLOSE_SHARE);
        // Registration happens as a side effect of construction, so each instance built this way
        // is registered exactly once, on the activity it was given.
        layaActivity.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions outside the four cases fall through the switch and are ignored.
        switch (action) {
            case GameAction.TOAST_INFO:
                String toastStr = intent.getStringExtra("ToastStr");
                Toast.makeText(layaActivity, toastStr, Toast.LENGTH_SHORT).show();
                break;
            case GameAction.SHARE:
                //分享
                shareData(intent.getIntExtra("type", 0), intent.getStringExtra("url"), intent.getStringExtra("content"));
                break;
            case GameAction.SHARE_DISPLAY:
                //分享使用对话框
                showShare(intent.getStringExtra("url"), intent.getStringExtra("content"));
                break;
            case GameAction.CLOSE_SHARE:
                //关闭分享对话框
                closeShare();
                break;
        }
    }

    private void shareData(int type, String url, String content) {
        UMWeb web = new UMWeb(url);
        shareAction = new ShareAction(layaActivity);
        // A type of 1 picks WhatsApp and 2 picks Instagram. Any other value, including the default
        // 0 when the "type" extra is missing, leaves the platform unset before share() is called.
        switch (type) {
            case 1:
                shareAction.setPlatform(SHARE_MEDIA.WHATSAPP);
                break;
            case 2:
                shareAction.setPlatform(SHARE_MEDIA.INSTAGRAM);
                break;
        }
        shareAction.withText(content).withMedia(web).setCallback(shareListener).share();
    }


    /**
     * Opens a share board limited to four platforms instead of sharing directly. The board's title
     * and cancel labels are fixed English text.
     */
    private void showShare(String url, String content) {
        UMWeb web = new UMWeb(url);
        shareAction = new ShareAction(layaActivity);
        ShareBoardConfig shareBoardConfig = new ShareBoardConfig();
        shareBoardConfig.setTitleText("Choose a platform to share");
        shareBoardConfig.setCancelButtonText("Cancel");
        shareAction.setDisplayList(SHARE_MEDIA.WHATSAPP, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL, SHARE_MEDIA.INSTAGRAM)
                .withText(content)
                .withMedia(web)
                .setCallback(shareListener).open(shareBoardConfig);
    }


    /**
     * Does nothing harmful when no share was started, because of the null check. The field is
     * cleared afterwards, so a second call closes nothing.
     */
    public void closeShare() {
        if (shareAction != null) {
            shareAction.close();
        }
        shareAction = null;
    }
}
