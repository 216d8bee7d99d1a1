/*
 * Shows one stored contact record for editing and sends the edited version back to the server.
 * onCreate wires the views and buttons, then getDetail posts the record id with the signed-in user
 * from the loginInfo preferences, fills the fields and tag chips from the reply, and calls
 * getImage to load the stored picture. A new picture comes from the gallery or the camera through
 * onActivityResult, which sets imageSetStatu so that updateContact includes it in the upload.
 * Saving goes through the menu: onOptionsItemSelected checks the name fields, shows the spinner
 * and, after a delay, updateContact builds a multipart request from the joined tags, the contact
 * as JSON and the optional JPEG file. All requests share one Volley queue and are tagged with the
 * activity, so onBackPressed can cancel them.
 */
package com.valvotec.xlink.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.valvotec.xlink.R;
import com.valvotec.xlink.lsitviewadapter.ContactListAdapter;
import com.valvotec.xlink.model.Contact;
import com.valvotec.xlink.model.DocumentResponse;
import com.valvotec.xlink.model.GeneralResponse;
import com.valvotec.xlink.model.Person;
import com.valvotec.xlink.tools.ByteRequest;
import com.valvotec.xlink.tools.MepUtil;
import com.valvotec.xlink.tools.SSLUtil;
import com.valvotec.xlink.tools.SimpleMultiPartRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * State lives in fields shared by the view listeners, the Volley callbacks and the activity-result
 * handlers; Volley delivers its callbacks on the main thread, so all of them run on one thread and
 * no locking is used.
 */
public class UpdateRecordActivity extends AppCompatActivity {

    private EditText tvname, tvsurname, tvcompanyname, tvfax, tvtitle, tvweb, tvemail, tvphone1, tvphone2, tvtag, tvcomment;
    private ImageView imageView = null;
    private ImageButton addimage = null;
    private ImageView callPhone1, callPhone2, imageViewdetail, sendEmail, websiteRedirect;
    private TableRow rowc;
    private List<Contact> contacts;
    private List<TableRow> row;
    private ContactListAdapter contactAdaptor;
    private Person person;
    /**
     * Request code shared by the camera permission request and the camera capture launch;
     * onRequestPermissionsResult compares against it and onActivityResult matches the literal 1
     * for the capture. Phone permission requests use 2 and 3, and the gallery picker also uses 2,
     * but the picker's result arrives through onActivityResult, so the two never meet.
     */
    private final int requestCode = 1;
    /**
     * Created once in onCreate; getDetail, getImage and updateContact all add to it, and
     * onBackPressed cancels everything tagged with this activity.
     */
    private RequestQueue queue;
    private Gson gson;
    /**
     * JPEG bytes of the picture; updateContact fills it from the compressed bitmap, patches its
     * density header and writes it to the upload file.
     */
    private byte[] blob = null;
    private ArrayList<ViewGroup> chipsData = new ArrayList<>();
    private int sumWidth = 0;
    private FlexboxLayout flexboxLayout;
    /**
     * recordid comes from the RECORDID extra and is sent in every request body; statu comes from
     * the STATU extra and, when present, makes onBackPressed open MainActivity.
     */
    private String recordid, imgpath, statu = "";
    /**
     * Document id of the record's stored picture, set from the loaded contact and sent as docId by
     * getImage.
     */
    private String imageExist = "";
    /**
     * Kept from onCreateOptionsMenu so the save item can still be reached when the detail reply
     * arrives later.
     */
    private Menu menu;
    /**
     * Record as returned by getDetail; it stays null until the reply arrives, and
     * hideSaveForOtherUser depends on that.
     */
    private Contact contactdetail;
    private boolean permissonCamera = false;
    /**
     * MediaStore row created before each camera launch; the camera writes the photo into it, and
     * onActivityResult either reads it back or deletes it when the capture is not confirmed.
     */
    private Uri imageUri = null;
    /**
     * True only after a gallery or camera picture has been shown; updateContact uploads a picture
     * only then, so a picture that was merely loaded by getImage is not sent again.
     */
    private boolean imageSetStatu = false;
    /**
     * One dialog reused for every save: shown in onOptionsItemSelected and hidden in each
     * response, error and file-write failure path of updateContact.
     */
    private ProgressDialog progress_spinner = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.updaterecord_activity);

        // PROGRESS DIALOG INIT
        progress_spinner = new ProgressDialog(UpdateRecordActivity.this);

        recordid = getIntent().getStringExtra("RECORDID");
        statu = getIntent().getStringExtra("STATU");

        // Every request of this screen goes through this queue; its HTTP stack uses the socket
        // factory supplied by SSLUtil.
        queue = Volley.newRequestQueue(this, new HurlStack(null, SSLUtil.getSSLSocketFactory(getApplicationContext())));

        // Dates in the server JSON are read and written in this pattern, with milliseconds and a
        // trailing Z that is matched as literal text rather than parsed as a time zone.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

        imageView = findViewById(R.id.recordimage);
        addimage = findViewById(R.id.addimagebtn);

        callPhone1 = findViewById(R.id.callphone1);
        callPhone2 = findViewById(R.id.callphone2);
        sendEmail = findViewById(R.id.sendmail);
        websiteRedirect = findViewById(R.id.webaddress);

        tvname = findViewById(R.id.persname);
        tvsurname = findViewById(R.id.perssurname);
        tvtitle = findViewById(R.id.perstitle);
        tvphone1 = findViewById(R.id.phonenumber);
        tvphone2 = findViewById(R.id.phonenumber2);
        tvemail = findViewById(R.id.email);
        tvfax = findViewById(R.id.faxtext);
        tvweb = findViewById(R.id.website);
        tvcompanyname = findViewById(R.id.companyname);
        tvtag = findViewById(R.id.tagText);
        tvcomment = findViewById(R.id.commenttext);
        imageViewdetail = findViewById(R.id.recordimage);
        flexboxLayout = findViewById(R.id.flexbox);
        row = new ArrayList<>();

        // The dialog offers two sources by index: 0 opens the gallery picker, 1 the camera.
        addimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final CharSequence[] items = new CharSequence[]{"Galeriden Seç", "Kamerayı Aç"};

                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateRecordActivity.this);
                builder.setTitle("Resim Ekle");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        switch (item) {
                            case 0:
                                // The picker's result arrives in onActivityResult with code 2 and
                                // is handled by its final branch, which reads the chosen URI from
                                // the returned intent.
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                                startActivityForResult(Intent.createChooser(intent, "Resim Seçiniz"), 2);

                                break;
                            case 1:
                                // The camera path needs all three permissions; if any is missing
                                // it asks for all three, and onRequestPermissionsResult starts the
                                // capture once they are granted.
                                if (ActivityCompat.checkSelfPermission(UpdateRecordActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.checkSelfPermission(UpdateRecordActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.checkSelfPermission(UpdateRecordActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                                    values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                                    // An empty MediaStore entry is inserted first so its URI can
                                    // be passed as EXTRA_OUTPUT; the camera then stores the
                                    // full-size image there instead of returning only a small
                                    // bitmap.
                                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent2.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                    startActivityForResult(intent2, 1);

                                } else {
                                    // requestPermissions is an API 23 method, so on older versions
                                    // no request is made and the tap does nothing further.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                                    }
                                }
                                break;

                        }
                    }
                });
                builder.show();
            }
        });

        // Turns the text in the tag field into a removable chip in the flexbox; updateContact
        // later reads the tags only from these chips, never from the field itself.
        findViewById(R.id.chipsadd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = findViewById(R.id.tagText);
                // Only a completely empty field is skipped; text made only of spaces still becomes
                // a chip, which updateContact trims to an empty segment, so one such chip on its
                // own is saved as &&.
                if (!editText.getText().toString().isEmpty()) {
                    final ViewGroup chips_item = (ViewGroup) getLayoutInflater().inflate(R.layout.chips_item, null);
                    ((TextView) chips_item.findViewById(R.id.chipsName)).setText(editText.getText());

                    chips_item.findViewById(R.id.chipsimButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each chip's remove button captures its own chip view, so it removes
                            // only that chip.
                            flexboxLayout.removeView(chips_item);
                        }
                    });

                    flexboxLayout.addView(chips_item);

                    editText.setText("");
                }
            }
        });


        // Dials the first number; without CALL_PHONE it requests that permission with code 2, and
        // the dial then happens in onRequestPermissionsResult instead.
        callPhone1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (!tvphone1.getText().toString().equals("")) {

                    if (ContextCompat.checkSelfPermission(UpdateRecordActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(UpdateRecordActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 2);

                    } else {
                        // ACTION_DIAL opens the dialer with the number filled in; it does not
                        // place the call itself.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + tvphone1.getText().toString()));
                        startActivity(callIntent);
                    }
                } else {
                    Toast.makeText(UpdateRecordActivity.this, "Cep Telefonu Tanımlanmamış", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Same flow as the first phone button, applied to the second number and using permission
        // code 3.
        callPhone2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!tvphone2.getText().toString().equals("")) {
                    if (ContextCompat.checkSelfPermission(UpdateRecordActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(UpdateRecordActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 3);

                    } else {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:" + tvphone2.getText().toString()));
                        startActivity(callIntent);
                    }
                } else {
                    Toast.makeText(UpdateRecordActivity.this, "İş Numarası Tanımlanmamış", Toast.LENGTH_SHORT).show();
                }


            }
        });

        sendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!tvemail.getText().toString().equals("")) {
                    // setData clears the type set just before it, so the chooser matches on the
                    // mailto scheme alone.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setType("text/plain");
                    emailIntent.setData(Uri.parse("mailto:" + tvemail.getText().toString()));
                    startActivity(Intent.createChooser(emailIntent, null));
                } else {
                    Toast.makeText(UpdateRecordActivity.this, "E-Mail Tanımlanmamış", Toast.LENGTH_SHORT).show();
                }
            }
        });

        websiteRedirect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!tvweb.getText().toString().equals("")) {
                    String urlString = tvweb.getText().toString();

                    try {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tvweb.getText().toString()));
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException anfe) {
                        try {
                            if (!tvweb.getText().toString().contains("http")) {
                                urlString = "http://" + urlString;
                            }

                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                            startActivity(myIntent);
                        } catch (ActivityNotFoundException anfeBis) {
                            Toast.makeText(UpdateRecordActivity.this, "Adres Geçerli Değil", Toast.LENGTH_LONG).show();
                            anfeBis.printStackTrace();
                        }

                    }

                } else {
                    Toast.makeText(UpdateRecordActivity.this, "Web Adresi Tanımlanmamış", Toast.LENGTH_SHORT).show();
                }

            }
        });


        // Loading starts only after every view and listener is wired, because the reply writes
        // straight into these fields.
        getDetail();

    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = timeStamp + "_outra.png";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        imgpath = storageDir.getAbsolutePath() + "/" + imageFileName;
        return new File(imgpath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCodep, String[] permissions, int[] grantResults) {
        // Code 1 comes from the camera path of the picture dialog; the same three grants it needed
        // are checked here before the capture launch is repeated.
        if (requestCodep == requestCode) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, 1);
            }
        } else if (requestCodep == 2) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + tvphone1.getText().toString()));
            startActivity(callIntent);
        } else if (requestCodep == 3) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + tvphone2.getText().toString()));
            startActivity(callIntent);
        }
    }

    /**
     * Reads the file path stored in the MediaStore DATA column for a content URI, taking the first
     * row; the camera branch of onActivityResult uses it to load the photo by its file path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    public void onActivityResult(int requestCodeParam, int resultCode, Intent data) {
        super.onActivityResult(requestCodeParam, resultCode, data);
        if (requestCodeParam == 1 && resultCode != RESULT_OK) {
            // A cancelled capture would leave the empty MediaStore row in the gallery.
            getContentResolver().delete(imageUri, null, null);
        } else if (requestCodeParam == 1) {// Otomatik kamera açıp resim çek

            Bitmap bitmapFromCamera = null;
            try {
                // The photo is read back from the MediaStore entry the camera wrote into.
                bitmapFromCamera = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // The same photo is then reloaded through its file path, and that second bitmap is
                // the one that gets shown.
                Uri file = Uri.parse("file:///" + getRealPathFromURI(imageUri));
                bitmapFromCamera = MediaStore.Images.Media.getBitmap(this.getContentResolver(), file);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                blob = stream.toByteArray();
                // Portrait or square captures are turned 90 degrees, so a 3000x4000 photo is shown
                // as 4000x3000; wider photos are left as they are.
                if (bitmapFromCamera.getWidth() <= bitmapFromCamera.getHeight()) {

                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bitmapFromCamera = Bitmap.createBitmap(bitmapFromCamera, 0, 0, bitmapFromCamera.getWidth(),
                            bitmapFromCamera.getHeight(), matrix, true);
                }

                // Showing the bitmap in imageView is what makes it the upload source, because
                // updateContact takes the picture from this view's drawable.
                imageView.setImageBitmap(bitmapFromCamera);
                imageSetStatu = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // Any request code other than 1, in practice the gallery picker's 2, lands here; when
            // no intent comes back, nothing changes.
            if (data != null) {
                Uri path = data.getData();
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), path);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    blob = stream.toByteArray();
                    Matrix matrix = new Matrix();
                    matrix.postRotate(360);
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, true);

                    imageView.setImageBitmap(rotated);
                    imageSetStatu = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Posts the record id with the stored user id and company code, then fills every field from
     * the reply. Tags arrive as one string such as &a&b&; splitting on & gives an empty first
     * element plus a and b, the empty piece is skipped, and each name becomes a chip. The tag
     * field is then cleared so it is free for new entries. hideSaveForOtherUser runs here because
     * the menu may already exist by the time the reply arrives.
     */
    public void getDetail() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, MepUtil.GetRecordDetailUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (UpdateRecordActivity.this != null) {
                    GeneralResponse rest = gson.fromJson(response, GeneralResponse.class);
                    // A reply flagged with an error only shows its message, and the fields stay
                    // empty.
                    if (!rest.isHasError()) {
                        contactdetail = gson.fromJson(rest.getData(), Contact.class);

                        hideSaveForOtherUser();
                        tvname.setText(contactdetail.getFirstName());
                        tvsurname.setText(contactdetail.getSurName());
                        tvtitle.setText(contactdetail.getTitle());
                        tvphone1.setText(contactdetail.getPhoneNumber());
                        tvphone2.setText(contactdetail.getPhoneNumber2());
                        tvemail.setText(contactdetail.getEmail());
                        tvfax.setText(contactdetail.getFaxNumber());
                        tvweb.setText(contactdetail.getWebSiteAddress());
                        tvcompanyname.setText(contactdetail.getTradeName());
                        tvtag.setText(contactdetail.getTags());
                        tvcomment.setText(contactdetail.getDesc());
                        // Stores the picture's document id before getImage runs, since getImage
                        // sends it as docId.
                        setImageExist(contactdetail.getImageExist());

                        if (!tvtag.getText().toString().isEmpty()) {
                            String[] chipsNames = contactdetail.getTags().split("&");
                            for (int i = 0; i < chipsNames.length; i++) {
                                if (!chipsNames[i].isEmpty()) {

                                    final ViewGroup chips_item = (ViewGroup) getLayoutInflater().inflate(R.layout.chips_item, null);

                                    ((TextView) chips_item.findViewById(R.id.chipsName)).setText(chipsNames[i]);

                                    chips_item.findViewById(R.id.chipsimButton).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            flexboxLayout.removeView(chips_item);
                                        }
                                    });
                                    flexboxLayout.addView(chips_item);
                                    tvtag.setText("");
                                }
                            }
                        }
                    } else {
                        Toast.makeText(UpdateRecordActivity.this, rest.getMessage(), Toast.LENGTH_LONG).show();
                    }

                    // The image request is chained after the detail reply, so it sends the docId
                    // that reply just set; a record whose image id is null triggers no image
                    // request.
                    if (imageExist != null) {
                        getImage();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //This code is executed if there is an error.
                Toast.makeText(UpdateRecordActivity.this, "Bağlantı Hatası:" + error, Toast.LENGTH_LONG).show();

            }
        }) {
            // Volley calls getBody when it sends the request, so the preferences are read at that
            // moment rather than when the request was built; a missing preference becomes a JSON
            // null.
            @Override
            public byte[] getBody() throws AuthFailureError {

                JsonObject jsonBody = new JsonObject();
                jsonBody.addProperty("recordId", recordid);
                SharedPreferences prefs = getSharedPreferences("loginInfo", MODE_PRIVATE);
                jsonBody.addProperty("userId", prefs.getString("userId", null));
                jsonBody.addProperty("userCompanyCode", prefs.getString("companyCode", null));

                String requestBody = jsonBody.toString();

                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };
        // Tagged with this screen, so that going back cancels it.
        stringRequest.setTag(this);
        queue.add(stringRequest);

    }


    /**
     * Fetches the stored picture through ByteRequest, whose listener receives a DocumentResponse,
     * and decodes its bytes straight into imageView. An empty byte array leaves the current image
     * in place, and errors only print a stack trace. A picture loaded here does not set
     * imageSetStatu.
     */
    public void getImage() {


        ByteRequest imageRequest = new ByteRequest(Request.Method.POST, MepUtil.GetImageUrl,
                new Response.Listener<DocumentResponse>() {
                    @Override
                    public void onResponse(DocumentResponse response) {
                        if (response.getData().length > 0)  {
                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView.setImageBitmap(BitmapFactory.decodeByteArray(response.getData(), 0,
                                response.getData().length));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {

                JsonObject jsonBody = new JsonObject();
                jsonBody.addProperty("recordId", recordid);
                SharedPreferences prefs = getSharedPreferences("loginInfo", MODE_PRIVATE);

                // docId is the value setImageExist stored from the detail reply; the same company
                // code is sent under two keys.
                jsonBody.addProperty("docId", imageExist);
                jsonBody.addProperty("companyCode", prefs.getString("companyCode", null));
                jsonBody.addProperty("userId", prefs.getString("userId", null));
                jsonBody.addProperty("userCompanyCode", prefs.getString("companyCode", null));

                String requestBody = jsonBody.toString();

                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }

            }

        };
        imageRequest.setTag(this);
        queue.add(imageRequest);

    }

    /**
     * Builds the whole record from the screen and posts it as one multipart request. Tags are
     * joined from the chips in layout order and wrapped in & on both ends: chips a and b give a&b&
     * in the loop, dropping the last character leaves a&b, and wrapping yields &a&b&, the same
     * shape getDetail splits. With no chips, the tags stay empty.
     */
    private void updateContact() {
        String contactTags = "";

        for (int i = 0; i < flexboxLayout.getFlexItemCount(); i++) {
            contactTags += ((TextView) flexboxLayout.getFlexItemAt(i).findViewById(R.id.chipsName)).getText().toString().trim() + "&";
        }
        if (!contactTags.isEmpty()){
            contactTags = "&" + contactTags.substring(0, contactTags.length() - 1)+ "&";
        }
        contactTags = contactTags.trim();


        // Only the reply handlers are set here; the file and string parts are added below before
        // the request is queued, and each handler hides the spinner.
        SimpleMultiPartRequest smr = new SimpleMultiPartRequest(Request.Method.POST, MepUtil.SaveRecordUrl2, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (UpdateRecordActivity.this != null) {
                    GeneralResponse rest = gson.fromJson(response, GeneralResponse.class);
                    if (!rest.isHasError()) {
                        progress_spinner.hide();
                        Toast.makeText(UpdateRecordActivity.this, "İşlem Başarılı", Toast.LENGTH_LONG).show();
                    } else {
                        progress_spinner.hide();
                        Toast.makeText(UpdateRecordActivity.this, rest.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progress_spinner.hide();
                Toast.makeText(UpdateRecordActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        // A picture is uploaded only when the user picked or shot one on this screen, and it is
        // taken from what imageView shows, so the camera branch's rotation is kept.
        if (imageSetStatu) {
            Bitmap capturedImage = ((BitmapDrawable) (imageView.getDrawable())).getBitmap();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Only images with a side above 1000 pixels go through MepUtil.resize; a 1200x900
            // image does, a 1000x1000 image does not.
            if (capturedImage.getWidth() > 1000 || capturedImage.getHeight() > 1000) {
                capturedImage = MepUtil.resize(capturedImage, 800, 800);
            }
            // Encoded as JPEG at quality 65, whatever the source format was.
            capturedImage.compress(Bitmap.CompressFormat.JPEG, 65, byteArrayOutputStream);

            // Each save writes to a new cache file named by the current time in milliseconds.
            final File file = new File(getCacheDir() + File.separator + System.currentTimeMillis() + "_pr.jpg");
            blob = byteArrayOutputStream.toByteArray();
            // The header is patched before the bytes are written, because the file receives this
            // exact array.
            setDpi(blob, 96);
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {

                fileOutputStream.write(blob);
                fileOutputStream.flush();
                byteArrayOutputStream.reset();

            } catch (IOException e) {
                e.printStackTrace();
                progress_spinner.hide();
                Toast.makeText(UpdateRecordActivity.this, "Resim Kaydedilemedi: " + e.getMessage(), Toast.LENGTH_LONG).show();
                // A failed write stops the save: no request is queued, and the spinner has already
                // been hidden above.
                return;
            }
            // The part named image_0 carries the file with a jpg content type.
            smr.addFile("image_0", file.getPath(), "image/jpg");
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // totalImage is sent as 0 whether or not an image part was added.
        smr.addStringParam("totalImage", String.valueOf(0));

        SharedPreferences prefs = getSharedPreferences("loginInfo", MODE_PRIVATE);

        Contact contact = new Contact();
        // The id field carries the signed-in user's id, while the record itself is identified by
        // the separate recordId part.
        contact.setId(prefs.getString("userId", null));
        // The full name is the two fields joined by one space, so a first name A and a surname B
        // give A B.
        contact.setName(tvname.getText().toString() + ' ' + tvsurname.getText().toString());
        contact.setFirstName(tvname.getText().toString());
        contact.setSurName(tvsurname.getText().toString());
        contact.setTitle(tvtitle.getText().toString());
        contact.setPhoneNumber(tvphone1.getText().toString());
        contact.setPhoneNumber2(tvphone2.getText().toString());
        contact.setEmail(tvemail.getText().toString());
        contact.setFaxNumber(tvfax.getText().toString());
        contact.setWebSiteAddress(tvweb.getText().toString());
        contact.setTradeName(tvcompanyname.getText().toString());
        contact.setTags(contactTags.trim());
        contact.setDesc(tvcomment.getText().toString());

        smr.addStringParam("recordId", recordid);

        smr.addStringParam("userCompanyCode", prefs.getString("companyCode", null));

        // The contact travels as Gson JSON, so any Date fields it has use the pattern set in
        // onCreate.
        smr.addStringParam("contact", gson.toJson(contact));

        smr.setTag(this);
        queue.add(smr);

    }


    /**
     * Writes a density into a JPEG's JFIF APP0 header in place, so the array must start with that
     * segment and hold at least 18 bytes. In JFIF, byte 13 is the density unit, where 1 means dots
     * per inch, and bytes 14 to 17 hold the horizontal and then vertical density as big-endian
     * 16-bit values. For 96, the high byte 96 >> 8 is 0 and the low byte 96 & 0xff is 96, written
     * for both axes; values above 65535 lose their upper bits.
     */
    private static void setDpi(byte[] imgData, int dpi) {

        imgData[13] = 1; // Dots per inch
        imgData[14] = (byte) (dpi >> 8);
        imgData[15] = (byte) (dpi & 0xff);
        imgData[16] = (byte) (dpi >> 8);
        imgData[17] = (byte) (dpi & 0xff);

    }



    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the screen first; every request tagged with this activity
        // is then cancelled so no reply writes into it, and when the screen was opened with a
        // STATU extra, MainActivity is started in its place.
        super.onBackPressed();
        queue.cancelAll(this);
        if (statu != null) {
            finish();
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item is handled here; any other item goes to the superclass.
        switch (item.getItemId()) {


            case R.id.saverecord:
                // Both the name and the surname must be non-empty; otherwise a dialog with a
                // single dismiss button explains the rule and nothing is sent.
                if (tvsurname.getText().toString() != null && !tvsurname.getText().toString().equals("") && tvname.getText().toString() != null && !tvname.getText().toString().equals("")) {
                    progress_spinner.setMessage("Güncelleniyor...");
                    progress_spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress_spinner.setCanceledOnTouchOutside(false);
                    progress_spinner.setCancelable(false);
                    progress_spinner.show();

                    // updateContact runs one second later on the main thread, after the spinner is
                    // on screen; the user cannot dismiss the spinner, so only updateContact's
                    // handlers close it.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            updateContact();
                        }
                    }, 1000);
                } else {
                    final AlertDialog alertDialog = new AlertDialog.Builder(UpdateRecordActivity.this)
                            .setCancelable(false)
                            .setTitle("Uyarı!")
                            .setMessage("Adı ve Soyadı Alanı Boş Geçilemez.")
                            // A null listener allows the button to dismiss the dialog and take no further action.
                            .setNegativeButton("Tamam", null)
                            .create();

                    // The click listener is attached in onShow, when the dialog's buttons are in
                    // place.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();

                                }
                            });
                        }
                    });

                    alertDialog.show();

                }


                break;


            default:
                return super.onOptionsItemSelected(item);


        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu reference is kept so the save item can be hidden later, and the check runs here
        // as well in case the detail reply came before the menu was built.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.updaterecord, menu);
        hideSaveForOtherUser();
        return true;
    }

    /**
     * The save item stays visible only when the signed-in user is the record's adding user. It
     * runs when the detail arrives and when the menu is made, whichever comes last.
     */
    private void hideSaveForOtherUser() {
        SharedPreferences prefs = getSharedPreferences("loginInfo", MODE_PRIVATE);
        String userId = prefs.getString("userId", null);
        // Both guards are needed because either the menu or the detail may still be null when this
        // runs; this method only ever hides the item and never makes it visible again.
        if (menu != null && contactdetail != null && !userId.equals(contactdetail.getAddUser())) {
            menu.findItem(R.id.saverecord).setVisible(false);
        }
    }


    /**
     * Getter and setter for the picture's document id; getImage reads the field directly.
     */
    public String getImageExist() {
        return imageExist;
    }

    public void setImageExist(String imageExist) {
        this.imageExist = imageExist;
    }

}
