package com.valvotec.xlink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.RecordsServer;

/** Helpers of the screen tests: a signed-in user, card images and waiting for the server. */
final class TestSupport {

    private TestSupport() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void login(String userId) {
        app().getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit()
                .putString("userId", userId).putString("companyCode", "VT").commit();
    }

    /** A JPEG of the given size whose comment segment holds the card lines. */
    static byte[] cardJpeg(String lines, int width, int height) {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] image = jpeg.toByteArray();
        byte[] text = lines.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream card = new ByteArrayOutputStream();
        card.write(image, 0, 2);
        card.write(new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) ((text.length + 2) >> 8), (byte) (text.length + 2)}, 0, 4);
        card.write(text, 0, text.length);
        card.write(image, 2, image.length - 2);
        return card.toByteArray();
    }

    /** Runs the records server stand-in around each test, with u1 signed in. */
    static final class Server extends ExternalResource {
        RecordsServer records;

        @Override
        protected void before() throws IOException {
            records = RecordsServer.start();
            login("u1");
        }

        @Override
        protected void after() {
            records.stop();
        }
    }

    /** Runs the main looper until the condition holds; Volley delivers its answers there. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
