/*
 * Stand-in for the Umeng share SDK's share action, which no registry here serves. It shares for
 * real with Android intents: the text and the web link go to the chosen platform's app, and the
 * share board is a list dialog over the activity.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private String text;
    private UMWeb web;
    private UMShareListener listener;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private AlertDialog board;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... displayList) {
        this.displayList = displayList;
        return this;
    }

    /**
     * onResult fires as soon as the intent is started, and onCancel is never called. Umeng instead
     * reports the result from the platform and calls onCancel when the user backs out.
     */
    public void share() {
        if (listener != null) {
            listener.onStart(platform);
        }
        try {
            activity.startActivity(buildIntent());
            if (listener != null) {
                listener.onResult(platform);
            }
        } catch (ActivityNotFoundException | IllegalStateException e) {
            if (listener != null) {
                listener.onError(platform, e);
            }
        }
    }

    private Intent buildIntent() {
        if (platform == null) {
            throw new IllegalStateException("No platform to share to");
        }
        String message = web == null ? text : text + "\n" + web.toUrl();
        Intent intent;
        switch (platform) {
            case SMS:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intent.putExtra("sms_body", message);
                return intent;
            case EMAIL:
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_TEXT, message);
                return intent;
            default:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage(platform == SHARE_MEDIA.WHATSAPP ? "com.whatsapp" : "com.instagram.android");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                return intent;
        }
    }

    public void open(ShareBoardConfig config) {
        String[] names = new String[displayList.length];
        for (int i = 0; i < displayList.length; i++) {
            names[i] = displayList[i].getShowWord();
        }
        board = new AlertDialog.Builder(activity)
                .setTitle(config.getTitleText())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        platform = displayList[which];
                        share();
                    }
                })
                .setNegativeButton(config.getCancelButtonText(), null)
                .show();
    }

    public void close() {
        if (board != null) {
            board.dismiss();
        }
    }
}
