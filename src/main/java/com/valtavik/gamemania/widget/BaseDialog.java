/*
 * Builds a two-button dialog fragment that back and outside touches cannot cancel. Its window is
 * transparent, centered and three quarters of the screen width. Title, content, content gravity
 * and button labels come from the argument bundle. Button clicks go to an optional listener, which
 * is dropped in onDestroy; dismiss is gated by forbidDismiss, and show swallows
 * IllegalStateException.
 */
package com.valtavik.gamemania.widget;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.valtavik.gamemania.R;
import com.valtavik.gamemania.action.BundleKey;
import com.valtavik.gamemania.utils.DisplayUtil;

public class BaseDialog extends DialogFragment implements View.OnClickListener {
    private onDialogBtnListener listener;
    /**
     * When true, dismiss does nothing, so a positive click leaves the dialog open.
     */
    private boolean forbidDismiss = false;

    public void setListener(onDialogBtnListener listener) {
        this.listener = listener;
    }

    /**
     * A subclass may return another layout; it must contain both button ids, plus the other view
     * ids for any keys it passes.
     */
    public int getLayout() {
        return R.layout.dialog_base;
    }

    public void setForbidDismiss(boolean forbidDismiss) {
        this.forbidDismiss = forbidDismiss;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BaseDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        int[] wh = DisplayUtil.getScreenWidthHeight(this.getActivity());
        // If wh[0] is 1080, the window is 810 wide; the height follows the content.
        int width = wh[0] * 3 / 4, height = ViewGroup.LayoutParams.WRAP_CONTENT;
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setLayout(width, height);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
        dialogWindow.setGravity(Gravity.CENTER);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        view.findViewById(R.id.dialog_btn_negative).setOnClickListener(this);
        view.findViewById(R.id.dialog_btn_positive).setOnClickListener(this);
        Bundle bundle = getArguments();
        this.initDialog(bundle, view);
        return view;
    }

    /**
     * Without arguments nothing is set, so the layout's own text and visibility remain.
     */
    public void initDialog(Bundle bundle, View view) {
        if (bundle != null) {
            this.initDialogTextView(bundle, BundleKey.DIALOG_TITLE, R.id.dialog_title, view);
            this.initDialogTextView(bundle, BundleKey.DIALOG_CONTENT, R.id.dialog_content, view);
            this.initDialogContentGravity(bundle, view);
            this.initDialogTextView(bundle, BundleKey.DIALOG_POSITIVE_BTN, R.id.dialog_btn_positive, view);
            this.initDialogTextView(bundle, BundleKey.DIALOG_NEGATIVE_BTN, R.id.dialog_btn_negative, view);
        }
    }

    private void initDialogContentGravity(Bundle bundle, View view) {
        // -1 means no gravity was supplied; any other stored value goes straight to setGravity.
        int gravity = bundle.getInt(BundleKey.DIALOG_CONTENT_GRAVITY, -1);
        if (gravity != -1) {
            TextView dialogContent = view.findViewById(R.id.dialog_content);
            dialogContent.setGravity(gravity);
        }
    }

    private void initDialogTextView(Bundle bundle, String bundleKey, int viewId, View view) {
        String text = bundle.getString(bundleKey);
        // A view is shown only when its key is present, so hidden-by-default views stay hidden for
        // absent keys.
        if (text != null) {
            TextView textView = view.findViewById(viewId);
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Showing after the activity has saved its state throws IllegalStateException. Here
            // that is caught and printed, so the dialog simply does not appear.
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_btn_negative:
                dismiss();
                // Calling dismissAllowingStateLoss directly as well closes the dialog even when
                // forbidDismiss is set; the listener runs afterwards.
                dismissAllowingStateLoss();
                if (listener != null) {
                    listener.onNegativeBtnClick();
                }
                break;
            // The dialog is dismissed before the listener runs; with forbidDismiss set it stays
            // open and only the listener runs.
            case R.id.dialog_btn_positive:
                dismiss();
                if (listener != null) {
                    listener.onPositiveBtnClick();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listener so the fragment no longer references it after destruction.
        listener = null;
    }

    /**
     * Ignored while forbidDismiss is set. Otherwise it allows state loss, so it does not throw
     * after onSaveInstanceState.
     */
    @Override
    public void dismiss() {
        if (!forbidDismiss) {
            dismissAllowingStateLoss();
        }
    }

    public interface onDialogBtnListener {
        void onNegativeBtnClick();
        void onPositiveBtnClick();
    }
}
