/*
 * Provides the base for dialogs that sit inside a shared frame layout. onCreateView inflates the
 * frame, inflates the subclass's content layout for its container, lets the subclass bind views
 * through bindListener, and then adds the content. The frame's cancel control dismisses the
 * dialog. Like BaseDialog, it is not cancelable and uses a transparent, centered window, but it
 * leaves the window size to the layout.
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

import com.valtavik.gamemania.R;

public abstract class BaseGameDialog extends DialogFragment {
    public abstract int getContentLayout();
    public abstract void bindListener(View view);

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.BaseDialog);
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0x00ffffff));
        dialogWindow.setGravity(Gravity.CENTER);
    }

    /**
     * Commits with state loss allowed, so this still works after onSaveInstanceState, where a
     * plain commit would throw.
     */
    public void showAllowStateLoss(FragmentManager fm, String tag) {
        fm.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_base_dialog, container, false);
        ViewGroup dialogContainer = view.findViewById(R.id.game_dialog_container);
        View contentView = inflater.inflate(getContentLayout(), dialogContainer, false);
        // bindListener runs before the content is attached, so it can look up only views inside
        // the content layout.
        this.bindListener(contentView);
        dialogContainer.addView(contentView);

        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allows state loss, so the cancel control works even after the activity has saved
                // its state.
                dismissAllowingStateLoss();
            }
        });
        return view;
    }
}
