/*
 * Robolectric tests of UpdateRecordActivity against the in-memory records server. Most tests go
 * through openSavedCard: a card is first saved as u1 through ProcessResultsActivityTest.saveCard,
 * and the screen that save starts is reopened, possibly as another user. The tests then check the
 * fields, tag chips, photo and save item, or edit, save and read the stored record back from
 * server.records. The TestSupport.Server rule starts the server before each test and signs in u1,
 * so the login calls here override that user. Waits use TestSupport.await, which idles the main
 * looper, where Volley delivers its answers.
 */
package com.valvotec.xlink;

import static com.valvotec.xlink.ProcessResultsActivityTest.saveCard;
import static com.valvotec.xlink.ProcessResultsActivityTest.text;
import static com.valvotec.xlink.TestSupport.await;
import static com.valvotec.xlink.TestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.JsonObject;
import com.valvotec.xlink.activities.UpdateRecordActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpdateRecordActivityTest {

    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    /** Saves a card as u1, then opens the saved record as the given user. */
    private UpdateRecordActivity openSavedCard(String userId) throws Exception {
        // The intent that the save screen started is reused unchanged, so the extras it carries
        // are what UpdateRecordActivity opens with.
        Intent opened = shadowOf(saveCard()).getNextStartedActivity();
        // Signing in only after the save keeps the record's addUser as u1, because the server
        // takes addUser from the contact's id when it adds a record. Only the viewer changes.
        login(userId);
        UpdateRecordActivity activity = Robolectric.buildActivity(UpdateRecordActivity.class, opened).setup().get();
        ImageView photo = activity.findViewById(R.id.recordimage);
        // The photo request answers asynchronously, so the drawable becomes a BitmapDrawable only
        // once the image has arrived and been decoded. Callers may assert on the photo or save
        // right away.
        await(() -> photo.getDrawable() instanceof BitmapDrawable);
        return activity;
    }

    private static boolean saveShown(UpdateRecordActivity activity) {
        // Reads the activity's private field named "menu" by reflection, so renaming that field
        // breaks these tests. setup() has already built the options menu by this point.
        return ReflectionHelpers.<Menu>getField(activity, "menu").findItem(R.id.saverecord).isVisible();
    }

    @Test
    public void opensTheRecordWithItsTagsAndPhoto() throws Exception {
        UpdateRecordActivity activity = openSavedCard("u1");
        assertEquals("ALI", text(activity, R.id.persname));
        assertEquals("0212", text(activity, R.id.phonenumber2));
        FlexboxLayout chips = activity.findViewById(R.id.flexbox);
        // The saved card carries the tags a and b, so two chips appear and the tag input is left
        // empty.
        assertEquals(2, chips.getFlexItemCount());
        assertEquals("b", ((TextView) chips.getFlexItemAt(1).findViewById(R.id.chipsName)).getText().toString());
        assertEquals("", text(activity, R.id.tagText));
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.recordimage)).getDrawable();
        assertEquals(800, photo.getBitmap().getWidth());
        assertTrue(saveShown(activity));
    }

    @Test
    public void anotherUsersRecordHidesSave() throws Exception {
        assertFalse(saveShown(openSavedCard("u2")));
    }

    @Test
    public void savesTheEditedRecord() throws Exception {
        UpdateRecordActivity activity = openSavedCard("u1");
        // The docId is kept so the test can show that a save without a new photo leaves imageExist
        // unchanged. The server copies the old value when no image_0 part is sent.
        String docId = server.records.getRecord("1").get("imageExist").getAsString();
        ((EditText) activity.findViewById(R.id.perssurname)).setText("YILMAZ");
        ((EditText) activity.findViewById(R.id.tagText)).setText("c");
        activity.findViewById(R.id.chipsadd).performClick();
        // Clearing earlier toasts makes the await below match only the toast shown by this save.
        ShadowToast.reset();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.saverecord));
        // Advancing the main looper clock by one second runs tasks posted with a delay in the save
        // path before polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> "YILMAZ".equals(server.records.getRecord("1").get("surName").getAsString()));
        await(() -> "İşlem Başarılı".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject record = server.records.getRecord("1");
        assertEquals("YILMAZ", record.get("surName").getAsString());
        // Tags are stored as one &-delimited string: a and b, plus the added c, give "&a&b&c&".
        assertEquals("&a&b&c&", record.get("tags").getAsString());
        assertEquals(docId, record.get("imageExist").getAsString());
        assertEquals("u1", record.get("addUser").getAsString());
    }

    @Test
    @Config(shadows = ScreenActionsTest.DecodingMediaImages.class)
    public void aPickedPhotoReplacesTheStoredOne() throws Exception {
        UpdateRecordActivity activity = openSavedCard("u1");
        String docId = server.records.getRecord("1").get("imageExist").getAsString();
        ScreenActionsTest.pickFromGallery(activity, 300, 200);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.saverecord));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An uploaded image_0 part makes the server store the photo under a new
        // "recordId-nanoTime" docId. A changed imageExist therefore shows that the picked photo
        // was sent.
        await(() -> !docId.equals(server.records.getRecord("1").get("imageExist").getAsString()));
        byte[] photo = server.records.getImage(server.records.getRecord("1").get("imageExist").getAsString());
        assertEquals(300, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
        assertEquals(96, photo[15]);
    }

    @Test
    public void anUnknownRecordShowsTheServersMessage() throws Exception {
        // No record 99 exists on the server, so the detail request answers with hasError and its
        // message, which the screen shows as a toast.
        Intent intent = new Intent(TestSupport.app(), UpdateRecordActivity.class).putExtra("RECORDID", "99");
        Robolectric.buildActivity(UpdateRecordActivity.class, intent).setup();
        await(() -> "Kayıt bulunamadı.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
