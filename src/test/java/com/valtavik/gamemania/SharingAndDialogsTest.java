/*
 * Drives LayaActivity under Robolectric by broadcasting GameAction intents and checking what the
 * activity shows or starts in response: toasts, share intents, the share board, and the exit and
 * restart dialogs. Each test gets a freshly resumed activity from start. The send helper delivers
 * a broadcast and then idles the main looper, so the receiver's work is done before any assertion
 * runs. The share checks read the intents and the list dialog that ShareAction builds, through
 * Robolectric shadows, while the dialog tests find the DialogFragment tagged with the action name
 * and click its views by id. The last test renders a dialog button into a bitmap to see which
 * border sides get drawn.
 */
package com.valtavik.gamemania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valtavik.gamemania.action.BundleKey;
import com.valtavik.gamemania.action.GameAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharingAndDialogsTest {
    private LayaActivity activity;

    @Before
    public void start() {
        // setupActivity takes the activity through create, start and resume, so anything it
        // registers in those steps is in place for every test.
        activity = Robolectric.setupActivity(LayaActivity.class);
    }

    private void send(Intent intent) {
        activity.sendBroadcast(intent);
        // Broadcast delivery is posted to the main looper. Without this idle, the receiver would
        // not yet have run when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent share(int type) {
        return new Intent(GameAction.SHARE).putExtra("type", type)
                .putExtra("url", "https://link.example").putExtra("content", "Play with me");
    }

    private View dialogView(String tag) {
        // Dialogs are looked up by their action name as fragment tag. If none is shown, getView is
        // called on null and throws NullPointerException.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    @Test
    public void toastShowsText() {
        send(new Intent(GameAction.TOAST_INFO).putExtra("ToastStr", "Saved"));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareReachesTheChosenApp() {
        send(share(1));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Play with me\nhttps://link.example", sent.getStringExtra(Intent.EXTRA_TEXT));

        send(share(2));
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getPackage());

        send(share(5));
        // Type 5 starts nothing. The expected log text is the message buildIntent throws when no
        // platform is set, so this checks that this failure reaches onError and is logged under
        // LayaBroadcast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No platform to share to", ShadowLog.getLogsForTag("LayaBroadcast").get(0).msg);
    }

    @Test
    public void shareBoardOffersPlatformsAndCloses() {
        send(new Intent(GameAction.SHARE_DISPLAY).putExtra("url", "https://link.example").putExtra("content", "Hi"));
        AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(board);
        assertEquals("Choose a platform to share", shadow.getTitle().toString());
        assertArrayEquals(new CharSequence[]{"WhatsApp", "SMS", "Email", "Instagram"}, shadow.getItems());
        assertEquals("Cancel", board.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        shadow.clickOnItem(1);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Item index 1 of the board is SMS. SMS uses ACTION_SENDTO with an smsto: uri and the
        // message in sms_body, unlike WhatsApp and Instagram, which use ACTION_SEND aimed at a
        // package.
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("smsto:", sent.getDataString());
        assertEquals("Hi\nhttps://link.example", sent.getStringExtra("sms_body"));

        // A fresh board is opened so that the close check runs against a dialog known to be
        // showing.
        send(new Intent(GameAction.SHARE_DISPLAY).putExtra("url", "u").putExtra("content", "c"));
        board = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(board.isShowing());
        send(new Intent(GameAction.CLOSE_SHARE));
        assertFalse(board.isShowing());
    }

    private Intent exitApp() {
        return new Intent(GameAction.EXIT_APP).putExtra(BundleKey.DIALOG_TITLE, "Leave")
                .putExtra(BundleKey.DIALOG_CONTENT, "Quit the game?")
                .putExtra(BundleKey.DIALOG_POSITIVE_BTN, "Yes").putExtra(BundleKey.DIALOG_NEGATIVE_BTN, "No");
    }

    @Test
    public void exitDialogLeavesOnlyOnPositive() {
        send(exitApp());
        View view = dialogView(GameAction.EXIT_APP);
        assertEquals("Leave", ((TextView) view.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Quit the game?", ((TextView) view.findViewById(R.id.dialog_content)).getText().toString());
        assertEquals("No", ((TextView) view.findViewById(R.id.dialog_btn_negative)).getText().toString());
        view.findViewById(R.id.dialog_btn_negative).performClick();
        // Dismissing a DialogFragment commits a fragment transaction that runs on the main looper,
        // so this idle is needed before the tag lookup can return null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(GameAction.EXIT_APP));
        assertFalse(activity.isFinishing());

        send(exitApp());
        dialogView(GameAction.EXIT_APP).findViewById(R.id.dialog_btn_positive).performClick();
        // No idle is needed here, because finish marks the activity as finishing at once.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartDialogStartsTheAppAgain() {
        // Only content and positive text are sent. The restart dialog has its own view ids:
        // dialog_cancel to close it, tv_alert for the content and game_dialog_btn_positive to
        // restart.
        Intent restartApp = new Intent(GameAction.RESTART_APP).putExtra(BundleKey.DIALOG_CONTENT, "Update ready")
                .putExtra(BundleKey.DIALOG_POSITIVE_BTN, "Restart");
        send(restartApp);
        dialogView(GameAction.RESTART_APP).findViewById(R.id.dialog_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(GameAction.RESTART_APP));

        send(restartApp);
        View view = dialogView(GameAction.RESTART_APP);
        assertEquals("Update ready", ((TextView) view.findViewById(R.id.tv_alert)).getText().toString());
        TextView restart = view.findViewById(R.id.game_dialog_btn_positive);
        assertEquals("Restart", restart.getText().toString());
        restart.performClick();
        assertTrue(activity.isFinishing());
        // Restarting both finishes this activity and starts LayaActivity again, as seen in the
        // class name of the next started component.
        assertEquals(LayaActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void borderTextViewDrawsEnabledSidesInTheirColours() {
        View dialog = LayoutInflater.from(activity).inflate(R.layout.dialog_base, null);
        View button = dialog.findViewById(R.id.dialog_btn_negative);
        // The exact 200 by 100 size fixes the edges: the top border lies on row 0, the right on
        // column 199, the left on column 0 and the bottom on row 99.
        button.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 200, 100);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        assertEquals(0xFF90A4AE, bitmap.getPixel(100, 0));
        assertEquals(0xFFFFB300, bitmap.getPixel(199, 50));
        // The left and bottom sides stay fully transparent, so in this layout only the top and
        // right borders are drawn, each in its own colour.
        assertEquals(0, bitmap.getPixel(0, 50));
        assertEquals(0, bitmap.getPixel(100, 99));
    }
}
