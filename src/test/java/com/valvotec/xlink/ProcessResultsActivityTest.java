/*
 * Robolectric tests for the screen that shows a recognised card, checked against TestSupport's
 * local records server. Each test opens the screen the way the recognition step does, then checks
 * the fields, the dialogs and the saves. show writes a JPEG rendered from the result text and
 * points RecognitionActivity.ImageUriParse at it. It then calls ProcessResultsActivity.start from
 * a home activity and builds the screen from the intent that start produced. The save tests expect
 * the first saved record to get id "1".
 */
package com.valvotec.xlink;

import static com.valvotec.xlink.TestSupport.app;
import static com.valvotec.xlink.TestSupport.await;
import static com.valvotec.xlink.TestSupport.cardJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valvotec.xlink.activities.MainActivity;
import com.valvotec.xlink.activities.UpdateRecordActivity;
import com.valvotec.xlink.tools.ProcessResultsActivity;
import com.valvotec.xlink.tools.RecognitionActivity;
import com.valvotec.xlink.tools.RecognitionContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProcessResultsActivityTest {

    /**
     * The recognised text as "KEY: value" lines; one Mobile and three Phone lines show how the
     * numbers are split between fields and the comment.
     */
    static final String CARD = "FIRST_NAME: ali\nLAST_NAME: veli\nJOB_POSITION: Müdür\nJob: Satış\nMobile: 0532\n"
            + "Phone: 0212\nPhone: 0216\nPhone: 0222\nPHONE_PREFIX: 90\nAddress: İstanbul\nEmail: a@b.c\nCompany: Valvo\n";

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** Opens the screen as the recognition does: the scanned file, then start(context, result). */
    static ActivityController<ProcessResultsActivity> show(String result) throws Exception {
        File scan = new File(app().getFilesDir(), "scan.jpg");
        Files.write(scan.toPath(), cardJpeg(result, 1200, 700));
        RecognitionActivity.ImageUriParse = Uri.fromFile(scan);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // start only launches an intent from the given context; reading that intent back means the
        // screen gets exactly the extras that start wrote.
        ProcessResultsActivity.start(home, result);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(ProcessResultsActivity.class, intent).setup();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheRecognisedCardByTheFieldRules() throws Exception {
        ProcessResultsActivity activity = show(CARD).get();
        // Names come back upper-cased, "ali" becomes "ALI", while the title and company keep their
        // case.
        assertEquals("ALI", text(activity, R.id.persname));
        assertEquals("VELI", text(activity, R.id.perssurname));
        assertEquals("Müdür", text(activity, R.id.perstitle));
        assertEquals("0532", text(activity, R.id.phonenumber));
        assertEquals("0212", text(activity, R.id.phonenumber2));
        // Lines with no field of their own go to the comment, each ending in a newline: the
        // address, the third phone, the labelled job, then the second phone. The first phone
        // filled phonenumber2 and the mobile filled phonenumber.
        assertEquals("İstanbul\n0222\nİş : Satış\n0216\n", text(activity, R.id.commenttext));
        assertEquals("Valvo", text(activity, R.id.companyname));
        assertTrue(text(activity, R.id.label_result).endsWith(CARD));
        assertTrue(((ImageView) activity.findViewById(R.id.recordimage)).getDrawable() instanceof BitmapDrawable);
        // The screen deletes the scanned file once its image is shown.
        assertFalse(new File(RecognitionActivity.ImageUriParse.getPath()).exists());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void noResultClosesTheScreenAndOneWithNoFieldShowsTheNoDataDialog() throws Exception {
        RecognitionContext.setRecognitionResult(null);
        // With the shared result cleared and no intent extras, the screen finishes during create.
        assertTrue(Robolectric.buildActivity(ProcessResultsActivity.class).create().get().isFinishing());
        // A result with no recognisable key lines opens the no-data dialog instead of filling
        // fields.
        show("bulanık bir kart");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.error_no_data_found), shadowOf(dialog).getMessage().toString());
    }

    /** Saves the recognised CARD with tags a and b, as the user does from its menu. */
    static ProcessResultsActivity saveCard() throws Exception {
        ProcessResultsActivity activity = show(CARD).get();
        for (String tag : new String[]{"a", "b"}) {
            ((EditText) activity.findViewById(R.id.tagText)).setText(tag);
            activity.findViewById(R.id.chipsadd).performClick();
        }
        // The save is driven through onOptionsItemSelected, as a menu tap would be. The looper is
        // advanced, and await then polls until the screen starts its next activity, because the
        // server round trip ends off the main thread.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.saverecord));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    @Test
    public void savesTheCardAsANewRecordAndOpensIt() throws Exception {
        ProcessResultsActivity activity = saveCard();
        JsonObject record = server.records.getRecord("1");
        assertEquals("ALI", record.get("firstName").getAsString());
        // Chips a and b are stored as one tags string.
        assertEquals("&a&b&", record.get("tags").getAsString());
        assertEquals("u1", record.get("addUser").getAsString());
        byte[] photo = server.records.getImage(record.get("imageExist").getAsString());
        // Checks two fixed bytes of the stored image instead of its whole content.
        assertEquals((byte) 0xD8, photo[1]);
        assertEquals(96, photo[15]);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateRecordActivity.class.getName(), opened.getComponent().getClassName());
        // The new record opens with RECORDID set to the id from the save and STATU "1".
        assertEquals("1", opened.getStringExtra("RECORDID"));
        assertEquals("1", opened.getStringExtra("STATU"));
    }

    @Test
    public void aTurnedScreenStillSavesTheCardImage() throws Exception {
        // recreate rebuilds the activity as a rotation would; the save must still find the card
        // image after the first instance is gone.
        ProcessResultsActivity turned = show(CARD).recreate().get();
        turned.onOptionsItemSelected(new RoboMenuItem(R.id.saverecord));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> server.records.getRecord("1") != null);
        assertEquals((byte) 0xD8, server.records.getImage(server.records.getRecord("1").get("imageExist").getAsString())[1]);
    }

    @Test
    public void anEmptySurnameWarnsAndSendsNothing() throws Exception {
        ProcessResultsActivity activity = show(CARD).get();
        ((EditText) activity.findViewById(R.id.perssurname)).setText("");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.saverecord));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The short sleep gives any stray request time to reach the server before the test asserts
        // that no record was stored.
        Thread.sleep(300);
        assertEquals("Adı ve Soyadı Alanı Boş Geçilemez.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(server.records.getRecord("1"));
    }
}
