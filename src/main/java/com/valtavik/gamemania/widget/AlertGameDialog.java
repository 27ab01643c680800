/*
 * Shows a single-button message dialog. The base frame is built first, which calls bindListener to
 * find the button and text views. The cancel control is then hidden, and the text is filled in
 * from the arguments and then from any saved state. The strings are written back on save so they
 * survive recreation. A positive click goes to the listener if one is set; otherwise the dialog
 * dismisses itself.
 */
package com.valtavik.gamemania.widget;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavik.gamemania.R;
import com.valtavik.gamemania.action.BundleKey;

/**
 * One-button alert inside the BaseGameDialog frame. Its text comes from the DIALOG_CONTENT and
 * DIALOG_POSITIVE_BTN keys of BundleKey, the same names BaseDialog reads.
 */
public class AlertGameDialog extends BaseGameDialog implements View.OnClickListener {
    private TextView alertContent;
    private String alertStr;
    private String positiveBtnStr;
    private TextView confirmBtn;
    /**
     * Not part of saved state, so it is lost when the framework recreates the fragment.
     */
    private AlertGameDialogPositiveClickListener listener;

    public void setListener(AlertGameDialogPositiveClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getContentLayout() {
        return R.layout.game_dialog_alert_text;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The superclass calls bindListener during this call, so confirmBtn and alertContent are
        // set before setDataWithBundle uses them.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // INVISIBLE keeps the control's space in the frame but leaves the positive button as the
        // only way to close.
        view.findViewById(R.id.dialog_cancel).setVisibility(View.INVISIBLE);
        Bundle bundle = getArguments();
        this.setDataWithBundle(bundle);
        // Saved state is applied after the arguments, so its values win; a missing or null string
        // keeps the text already shown.
        this.setDataWithBundle(savedInstanceState);
        return view;
    }

    private void setDataWithBundle(Bundle bundle) {
        if (bundle != null) {
            this.alertStr = bundle.getString(BundleKey.DIALOG_CONTENT);
            // The field is overwritten even when null; only the view keeps its earlier text.
            if (alertStr != null) {
                this.alertContent.setText(alertStr);
            }

            this.positiveBtnStr = bundle.getString(BundleKey.DIALOG_POSITIVE_BTN);
            if (positiveBtnStr != null) {
                this.confirmBtn.setText(positiveBtnStr);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BundleKey.DIALOG_CONTENT, this.alertStr);
        outState.putString(BundleKey.DIALOG_POSITIVE_BTN, this.positiveBtnStr);
    }

    @Override
    public void bindListener(View view) {
        this.confirmBtn = view.findViewById(R.id.game_dialog_btn_positive);
        this.confirmBtn.setOnClickListener(this);
        this.alertContent = view.findViewById(R.id.tv_alert);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.game_dialog_btn_positive:
                // With a listener set the dialog stays open, and closing it is up to the listener.
                if (this.listener != null) {
                    this.listener.onPositiveBtnClick();
                } else {
                    this.dismissAllowingStateLoss();
                }
            default:
                break;
        }
    }

    public interface AlertGameDialogPositiveClickListener {
        void onPositiveBtnClick();
    }
}
