/*
 * Robolectric tests of the app's entry flow and navigation: logging in, skipping login when one is
 * stored, and scanning a gallery card through to the results screen. They also cover logging out
 * and what Back does on the results and record screens. loginInfo reads the same private
 * preferences that LoginActivity writes. nextScreen pops the next started intent and returns its
 * class name, or null, so each call uses up one started intent.
 */
package com.valvotec.xlink;

import static com.valvotec.xlink.ProcessResultsActivityTest.CARD;
import static com.valvotec.xlink.ProcessResultsActivityTest.show;
import static com.valvotec.xlink.ProcessResultsActivityTest.text;
import static com.valvotec.xlink.TestSupport.app;
import static com.valvotec.xlink.TestSupport.cardJpeg;
import static com.valvotec.xlink.TestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.valvotec.xlink.activities.LoginActivity;
import com.valvotec.xlink.activities.MainActivity;
import com.valvotec.xlink.activities.UpdateRecordActivity;
import com.valvotec.xlink.tools.ProcessResultsActivity;
import com.valvotec.xlink.tools.RecognitionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartAndScanTest {

    private static SharedPreferences loginInfo() {
        return app().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
    }

    private static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when no activity was started, which the Back test relies on.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void loginStoresTheUserAndOpensHome() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.userid)).setText("u1");
        ((EditText) activity.findViewById(R.id.companycode)).setText("VT");
        activity.findViewById(R.id.loginbtn).performClick();
        assertEquals("u1", loginInfo().getString("userId", null));
        assertEquals("VT", loginInfo().getString("companyCode", null));
        // A valid login starts MainActivity as the next screen.
        assertEquals(MainActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void aStoredLoginGoesStraightHome() {
        login("u1");
        // With userId already stored, setup alone starts MainActivity and finishes the login
        // screen, before any input.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextScreen(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanningAPickedCardShowsItsFields() {
        login("u1");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.scanbtn).performClick();
        Intent scan = shadowOf(home).getNextStartedActivity();
        // Built from the scan button's intent; its first create, with no saved state, asks the
        // gallery for an image.
        RecognitionActivity recognition = Robolectric.buildActivity(RecognitionActivity.class, scan).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(recognition).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // A 600 by 350 JPEG rendered from CARD is served for the picked Uri, so recognition reads
        // CARD's fields.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(cardJpeg(CARD, 600, 350)));
        // One onActivityResult call copies the image into the files dir, recognises it and starts
        // the results screen.
        shadowOf(recognition).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent results = shadowOf(recognition).getNextStartedActivity();
        ProcessResultsActivity activity = Robolectric.buildActivity(ProcessResultsActivity.class, results).setup().get();
        assertEquals("ALI", text(activity, R.id.persname));
        assertEquals("a@b.c", text(activity, R.id.email));
        // The raw result shown begins with the rotation that the engine found, here NO_ROTATION.
        assertTrue(text(activity, R.id.label_result).startsWith("Detected rotation:\nNO_ROTATION\n\n"));
        assertFalse(new File(RecognitionActivity.ImageUriParse.getPath()).exists());
        // RecognitionActivity finishes after the pick result whether or not reading succeeded.
        assertTrue(recognition.isFinishing());
    }

    @Test
    public void logoutClearsTheLoginAfterItsConfirm() throws Exception {
        login("u1");
        ProcessResultsActivity activity = show(CARD).get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        // Logout takes effect only after the confirm dialog's positive button; idling first lets
        // that dialog show.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout writes empty strings instead of removing the keys, and LoginActivity treats an
        // empty userId as no login.
        assertEquals("", loginInfo().getString("userId", null));
        assertEquals("", loginInfo().getString("companyCode", null));
        assertEquals(LoginActivity.class.getName(), nextScreen(activity));
    }

    @Test
    public void backGoesHomeFromResultsAndFromARecordOpenedWithStatu() throws Exception {
        login("u1");
        ProcessResultsActivity results = show(CARD).get();
        results.onBackPressed();
        // Back from the results screen starts MainActivity.
        assertEquals(MainActivity.class.getName(), nextScreen(results));

        Intent record = new Intent(app(), UpdateRecordActivity.class).putExtra("RECORDID", "5");
        UpdateRecordActivity plain = Robolectric.buildActivity(UpdateRecordActivity.class, record).setup().get();
        plain.onBackPressed();
        // Without STATU, Back on a record screen starts nothing.
        assertNull(nextScreen(plain));
        // The same intent with STATU "1", as a fresh save opens it, makes Back start MainActivity.
        UpdateRecordActivity saved = Robolectric.buildActivity(UpdateRecordActivity.class, record.putExtra("STATU", "1")).setup().get();
        saved.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextScreen(saved));
    }
}
