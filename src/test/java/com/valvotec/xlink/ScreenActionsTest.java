/*
 * Robolectric tests of UpdateRecordActivity's controls: tag chips, a photo from the gallery or the
 * camera, and the call, mail and web actions. setUp stores login "u1" and opens record "5" before
 * each test. The helpers drive the photo dialog and feed a picked image back through the
 * activity-result path. A custom shadow makes MediaStore decode the real stream, so tests can
 * check image sizes.
 */
package com.valvotec.xlink;

import static com.valvotec.xlink.TestSupport.app;
import static com.valvotec.xlink.TestSupport.cardJpeg;
import static com.valvotec.xlink.TestSupport.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.valvotec.xlink.activities.UpdateRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenActionsTest.DecodingMediaImages.class)
public class ScreenActionsTest {

    /** Robolectric's MediaStore hands back a blank 100x100 bitmap; this one decodes the image. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMediaImages {
        /**
         * The stream is closed after decoding; a stream that holds no image decodes to null, not
         * to a bitmap.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    private UpdateRecordActivity record;

    @Before
    public void setUp() {
        login("u1");
        // RECORDID "5" without STATU, so this record screen is opened as an existing record.
        Intent intent = new Intent(app(), UpdateRecordActivity.class).putExtra("RECORDID", "5");
        record = Robolectric.buildActivity(UpdateRecordActivity.class, intent).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) record.findViewById(id)).setText(text);
    }

    /** Taps addimagebtn and picks the given item of its dialog. */
    static void pickPhotoItem(Activity activity, int item) {
        activity.findViewById(R.id.addimagebtn).performClick();
        // Idling the main looper lets the dialog show before one of its items is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** The gallery hands back a content Uri of a JPEG of the given size. */
    static void pickFromGallery(Activity activity, int width, int height) {
        pickPhotoItem(activity, 0);
        // The gallery intent arrives inside a chooser, so the ACTION_PICK intent is unpacked from
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/8");
        // The resolver shadow serves this Uri with a generated JPEG, so the activity reads real
        // bytes when it handles the result.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(cardJpeg("", width, height)));
        // receiveResult replays onActivityResult with the request code that the activity used for
        // the chooser.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private BitmapDrawable photo() {
        return (BitmapDrawable) ((ImageView) record.findViewById(R.id.recordimage)).getDrawable();
    }

    @Test
    public void tagChipsAreAddedAndRemoved() {
        EditText tag = record.findViewById(R.id.tagText);
        // The empty string in the middle shows that a blank tag adds no chip: three clicks give
        // two chips, and the field is cleared after each add.
        for (String text : new String[]{"a", "", "b"}) {
            tag.setText(text);
            record.findViewById(R.id.chipsadd).performClick();
        }
        FlexboxLayout chips = record.findViewById(R.id.flexbox);
        assertEquals(2, chips.getFlexItemCount());
        assertEquals("", tag.getText().toString());
        // Removing the first chip leaves only "b", so the tapped chip is removed and not the last
        // one.
        chips.getFlexItemAt(0).findViewById(R.id.chipsimButton).performClick();
        assertEquals(1, chips.getFlexItemCount());
        assertEquals("b", ((TextView) chips.getFlexItemAt(0).findViewById(R.id.chipsName)).getText().toString());
    }

    @Test
    public void aGalleryPickIsShown() {
        pickFromGallery(record, 300, 200);
        assertEquals(300, photo().getBitmap().getWidth());
    }

    @Test
    public void theCameraAsksForPermissionsThenShowsAPortraitShotTurned() throws Exception {
        // Item 1 of the photo dialog is the camera, which first asks for three permissions under
        // request code 1.
        pickPhotoItem(record, 1);
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        assertEquals(1, shadowOf(record).getLastRequestedPermission().requestCode);
        assertEquals(3, shadowOf(record).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(record.getApplication()).grantPermissions(asked);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Calling onRequestPermissionsResult directly with all three granted lets the screen go on
        // to the capture intent.
        record.onRequestPermissionsResult(1, asked, new int[]{granted, granted, granted});

        ShadowActivity.IntentForResult capture = shadowOf(record).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri shot = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes its shot into the MediaStore row that it was handed.
        try (OutputStream out = app().getContentResolver().openOutputStream(shot)) {
            out.write(cardJpeg("", 200, 300));
        }
        shadowOf(record).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The shot is written 200 wide and 300 tall but shown 300 by 200, so the portrait image is
        // turned before display.
        assertEquals(300, photo().getBitmap().getWidth());
        assertEquals(200, photo().getBitmap().getHeight());
    }

    @Test
    public void callAsksForCallPhoneThenDials() {
        type(R.id.phonenumber, "0532");
        record.findViewById(R.id.callphone1).performClick();
        // CALL_PHONE is asked for first; the dial intent starts only after request code 2 reports
        // it granted.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(record).getLastRequestedPermission().requestedPermissions[0]);
        record.onRequestPermissionsResult(2, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = shadowOf(record).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The typed number goes into a tel: Uri with ACTION_DIAL.
        assertEquals("tel:0532", dial.getDataString());
    }

    @Test
    public void mailOpensAChooserForTheAddress() {
        type(R.id.email, "a@b.c");
        record.findViewById(R.id.sendmail).performClick();
        // Mail goes through a chooser, so the SENDTO intent with its mailto: Uri is inside
        // EXTRA_INTENT.
        Intent mail = shadowOf(record).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:a@b.c", mail.getDataString());
    }

    @Test
    public void webRetriesWithHttpWhenNoAppTakesTheAddress() {
        type(R.id.website, "www.valvo.com");
        shadowOf(record.getApplication()).checkActivities(true);
        Intent http = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.valvo.com"));
        shadowOf(record.getPackageManager()).addResolveInfoForIntent(http, new ResolveInfo());
        record.findViewById(R.id.webaddress).performClick();
        assertEquals("http://www.valvo.com", shadowOf(record).getNextStartedActivity().getDataString());
        // Only one activity starts: the failed first attempt leaves no started intent behind.
        assertNull(shadowOf(record).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsShowTheirToasts() {
        // With all four fields empty, each button shows its own warning toast and starts nothing.
        for (int id : new int[]{R.id.callphone1, R.id.callphone2, R.id.sendmail, R.id.webaddress}) {
            record.findViewById(id).performClick();
        }
        for (String toast : new String[]{"Cep Telefonu Tanımlanmamış", "İş Numarası Tanımlanmamış", "E-Mail Tanımlanmamış", "Web Adresi Tanımlanmamış"}) {
            assertTrue(toast, ShadowToast.showedToast(toast));
        }
    }
}
