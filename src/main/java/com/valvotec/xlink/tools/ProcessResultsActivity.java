/*
 * Shows the result of a text or card recognition as an editable contact form. The user can replace
 * the card image from the gallery or camera, add tag chips, and post the contact to a server. The
 * static start method stores the result in RecognitionContext before launching, and onCreate
 * finishes at once without it. loadData splits the result text into key/value lines and fills the
 * fields. Image replacement runs through the chooser dialog, the permission callback and
 * onActivityResult, which share imageUri and write into businessCard. Saving shows a spinner,
 * waits one second, then saveContact encodes the shown bitmap, caches it and sends it with the
 * contact JSON through the Volley queue.
 */
package com.valvotec.xlink.tools;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valvotec.xlink.R;
import com.valvotec.xlink.activities.LoginActivity;
import com.valvotec.xlink.activities.MainActivity;
import com.valvotec.xlink.activities.UpdateRecordActivity;
import com.valvotec.xlink.model.Contact;
import com.valvotec.xlink.model.GeneralResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ProcessResultsActivity extends ActivityBase
{



  /**
   * Bundle key for the full recognition text, so that a recreated activity reuses the text instead
   * of rebuilding it from RecognitionContext.
   */
  private static final String KEY_RESULT = "com.abbyy.mobile.ocr4.RESULT";
  /**
   * Id passed to showDialog when no key/value line could be parsed; onCreateDialog builds the
   * matching alert for it.
   */
  private static final int DIALOG_NO_DATA = 0;
  static final String TAG = "ProcessResultsActivity";

  private String imageExist = "";

  private TextView _resultView;
  /**
   * Raw recognition text, either restored from the saved Bundle or built in loadData; it is also
   * shown as is in _resultView.
   */
  private String _resultText;
  private EditText tvname, tvsurname, tvtitle, tvphone1, tvphone2, tvemail, tvfax, tvweb, tvcompanyname, tvcomment;

  private ImageView businessCard;
  private ImageButton addimage = null;
  private ProgressDialog progress_spinner = null;
  private Menu menu;
  private RequestQueue queue;
  private Gson gson;
  private boolean imageSetStatu = false;
  /**
   * saveContact fills this with the final JPEG bytes that it writes to the upload file in the
   * cache directory.
   */
  private byte[] blob = null;

  private EditText tvtag;
  private FlexboxLayout flexboxLayout;
  private List<TableRow> row;
  /**
   * MediaStore entry created just before a camera capture; onActivityResult reads the photo from
   * it, or deletes it when the capture did not return OK.
   */
  private Uri imageUri = null;



  /**
   * The result is handed over through the static RecognitionContext, not the Intent, so it must be
   * set before the activity starts; onCreate finishes immediately if it is null.
   */
  public static void start(Context context, Object recognitionResult)
  {
    RecognitionContext.setRecognitionResult(recognitionResult);
    Intent intent = new Intent(context, ProcessResultsActivity.class);
    context.startActivity(intent);
  }




  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    Log.v(TAG, "onCreate()");
    super.onCreate(savedInstanceState);
    // Every server call made by saveContact goes through this one queue, whose HurlStack takes its
    // socket factory from SSLUtil.
    queue = Volley.newRequestQueue(this, new HurlStack(null, SSLUtil.getSSLSocketFactory(getApplicationContext())));
    // Any Date field met when reading GeneralResponse or writing Contact uses this pattern, which
    // ends in a literal Z.
    gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
    // With no recognition result there is nothing to show, so the activity finishes before
    // setContentView, and the return keeps the view lookups below from running.
    if (!initialize())
    {
      Log.w(TAG, "Failed to initialize");
      finish();
      return;
    }

    setContentView(R.layout.process_results_view);

    // One dialog is reused for every save; the response and error listeners in saveContact hide
    // it.
    progress_spinner = new ProgressDialog(ProcessResultsActivity.this);


    _resultView = findViewById(R.id.label_result);
    businessCard = findViewById(R.id.recordimage);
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
    addimage=findViewById(R.id.addimagebtn);
    flexboxLayout = findViewById(R.id.flexbox);
    row =new ArrayList<>();

    // Replaces the card image: item 0 opens an image picker with request code 2, and item 1 starts
    // the camera with request code 1 once camera and storage permissions are held.
    addimage.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProcessResultsActivity.this);
        builder.setTitle("Resim Ekle");
        String[] types = {"Galeriden Seç", "Kamerayı Aç"};
        builder.setItems(types, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case 0:
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "Resim Seçiniz"), 2);
                break;
              case 1:
                // All three permissions must be granted. Otherwise, on Android 6.0 and later they
                // are requested with code 1 and onRequestPermissionsResult starts the capture; on
                // earlier versions the tap does nothing.
                if (ActivityCompat.checkSelfPermission(ProcessResultsActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(ProcessResultsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(ProcessResultsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                {
                  // The camera app writes the full-size photo into this new MediaStore entry, and
                  // imageUri keeps the entry for onActivityResult.
                  ContentValues values = new ContentValues();
                  values.put(MediaStore.Images.Media.TITLE, "New Picture");
                  values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                  imageUri = getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                  Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
                  intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                  startActivityForResult(intent, 1);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                  requestPermissions(new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
                break;
            }
          }

        });
        builder.show();
      }
    });

    // Fills the form from the recognition text; if that shows the no-data dialog, the activity
    // still stays open with empty fields.
    loadData(savedInstanceState);
    // Each non-empty tag text becomes a chip in flexboxLayout with its own remove button, and
    // duplicates are allowed. saveContact reads the chip labels back from this layout, so the
    // chips are the only place the tags are kept.
    findViewById(R.id.chipsadd).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        EditText tagText = findViewById(R.id.tagText);
        if(!tagText.getText().toString().isEmpty()){
          final ViewGroup chips_item= (ViewGroup) getLayoutInflater().inflate(R.layout.chips_item,null);
          ((TextView)chips_item.findViewById(R.id.chipsName)).setText(tagText.getText());
          chips_item.findViewById(R.id.chipsimButton).setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              flexboxLayout.removeView(chips_item);
            }
          });
          flexboxLayout.addView(chips_item);
          tagText.setText("");
        }
      }
    });
  }


  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    Log.v(TAG, "onSaveInstanceState()");
    super.onSaveInstanceState(outState);
    // Saving the text lets loadData skip rebuilding it from RecognitionContext after a recreation.
    outState.putString(KEY_RESULT, _resultText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // The card image that is shown, either the scan or a picked photo, outlives a recreation.
    return businessCard.getDrawable();
  }




  /**
   * Closing the no-data alert only cancels the dialog; the empty form stays on screen.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case DIALOG_NO_DATA:
        return new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.dialog_bcr))
                .setMessage(getString(R.string.error_no_data_found))
                .setPositiveButton(getString(R.string.button_close), new DialogInterface.OnClickListener()
                {

                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    dialog.cancel();
                  }
                }).create();
      default:
        return super.onCreateDialog(id);
    }
  }




  /**
   * True only when a recognition result has been stored in RecognitionContext.
   */
  private boolean initialize()
  {
    return RecognitionContext.getRecognitionResult() != null;
  }


  /**
   * Lines of the form KEY: value are parsed into a map that keeps the first value of a key and a
   * second value under KEY1. Known keys are then mapped onto the form fields, and any leftovers
   * are gathered into the comment field.
   */
  private void loadData(Bundle savedInstanceState)
  {

    if (savedInstanceState != null)
    {
      _resultText = savedInstanceState.getString(KEY_RESULT);
    }
    if (_resultText == null)
    {


      // When orientation detection is on for the text or card target, the result is preceded by a
      // header line, the rotation type name and a blank line.
      StringBuilder sb = new StringBuilder();
      if (RecognitionContext.shouldDetectPageOrientation())
      {
        if (RecognitionContext.getRecognitionTarget() == RecognitionContext.RecognitionTarget.TEXT ||
                RecognitionContext.getRecognitionTarget() == RecognitionContext.RecognitionTarget.BUSINESS_CARD)
        {
          sb
                  .append("Detected rotation:\n")
                  .append(RecognitionContext.getRotationType().name())
                  .append("\n\n");
        }
      }

      sb.append(RecognitionContext.getRecognitionResult().toString());
      _resultText = sb.toString();
    }
    // Removes every occurrence of the marker string before the text is split into lines.
    String plainText = _resultText.replace("_ABBYY_", "");

    String key;
    HashMap<String, String> m = new HashMap<String, String>();
    String[] lines = plainText.split("\n");
    String commentlastR = "";
    // A repeated field is stored under its key + "1"; any further repeats go to the comment
    for(int i=0 ; i<lines.length; i++) {

      if (lines[i] != ""){
        // Only the first ": " separates key from value, and later pieces are dropped; for example
        // "Company: A: B" splits into Company, A and B, and A is kept.
        String[] parts = lines[i].split(": ");
        if(parts.length >  1) {
          key = parts[0];
          // Phone component keys are skipped, so only whole phone numbers reach the map.
          if (key != "" && key != null && !key.equals("PHONE_PREFIX") && !key.equals("PHONE_COUNTRY_CODE") && !key.equals("PHONE_CODE") && !key.equals("PHONE_BODY") ){
            String deger = m.get(parts[0]);
            if (deger != "" && deger != null ){
              // Three Email lines a, b and c end up as Email = a and Email1 = b, while c is added
              // to the comment prefix with a newline.
              String deger1 = m.get(parts[0]+"1");
              if(deger1 != "" && deger1 != null ){
                commentlastR += parts[1]+ "\n";
              }else{
                m.put(parts[0]+"1",parts[1]);
              }
            }else{
              m.put(parts[0],parts[1]);
            }
          }
        }
      }
    }
    // Loading carries on after the dialog, so every field is set from an empty map.
    if (m.isEmpty())
    {
      showDialog(DIALOG_NO_DATA);
    }

    // The scan is read from the file that is deleted at the end of this method.
    businessCard.setImageURI(RecognitionActivity.ImageUriParse);
    // The scanned file is deleted below, so a recreated screen shows the image kept from before.
    if (getLastCustomNonConfigurationInstance() != null)
    {
      businessCard.setImageDrawable((Drawable) getLastCustomNonConfigurationInstance());
    }
    // Names are shown upper-cased, and a missing key leaves the field empty.
    tvname.setText(m.get("FIRST_NAME") != null ? m.get("FIRST_NAME").toUpperCase() : "");
    tvsurname.setText(m.get("LAST_NAME") != null ? m.get("LAST_NAME").toUpperCase() : "");
    String comment=commentlastR;
    // When JOB_POSITION is present it fills the title, and any Job value moves to the comment as
    // an "İş : " line; otherwise Job fills the title.
    String deger = m.get("JOB_POSITION");
    if (deger != "" && deger != null ){
      tvtitle.setText(m.get("JOB_POSITION"));
      comment += m.get("Job") != null ? "İş : " + m.get("Job") + "\n" : "";
    }else{
      tvtitle.setText(m.get("Job"));
    }
    // Mobile comes first: with a Mobile value the two fields show Mobile and Phone, and a second
    // Phone goes to the comment; without it they show Phone and Phone1.
    deger = m.get("Mobile");
    if (deger != "" && deger != null ){
      tvphone1.setText(m.get("Mobile"));
      tvphone2.setText(m.get("Phone"));
      comment += m.get("Phone1") != null ? m.get("Phone1")+ "\n" : "";
    }else{
      tvphone1.setText(m.get("Phone"));
      tvphone2.setText(m.get("Phone1"));
    }

    tvemail.setText(m.get("Email"));
    tvfax.setText(m.get("Fax"));
    tvweb.setText(m.get("Web"));
    tvcompanyname.setText(m.get("Company"));
    // A second Mobile, Email, Fax or Web value has no field of its own, so it goes to the comment.
    for (String repeated : new String[] {"Mobile1", "Email1", "Fax1", "Web1"})
    {
      comment += m.get(repeated) != null ? m.get(repeated) + "\n" : "";
    }
    // The address always heads the comment and is followed by a newline, even when empty; Address
    // X with extras "b\n" gives "X\nb\n", and no address gives a leading blank line.
    comment = (m.get("Address") != null ? m.get("Address") : "") + "\n" + comment;
    tvcomment.setText(comment);
    _resultView.setText(_resultText);
    // Deletes the scanned file: first by its path, then by its canonical path, and last as an
    // app-private file of the same name, each step running only if the one before failed.
    File fdelete = new File(RecognitionActivity.ImageUriParse.getPath());
    if (!fdelete.delete()) {
      boolean deleted;
      try {
        deleted = fdelete.getCanonicalFile().delete();
      } catch (IOException e) {
        e.printStackTrace();
        deleted = false;
      }
      if (!deleted) {
        getApplicationContext().deleteFile(fdelete.getName());
      }
    }
  }




  @Override
  protected void onPause()
  {
    Log.d(TAG, "onPause()");
    super.onPause();
  }


  @Override
  protected void onRestart()
  {
    Log.d(TAG, "onRestart()");
    super.onRestart();
  }


  @Override
  protected void onResume()
  {
    Log.d(TAG, "onResume()");
    super.onResume();
  }


  @Override
  protected void onStop()
  {
    Log.d(TAG, "onStop()");
    super.onStop();
  }




  /**
   * Resolves a MediaStore content URI to a file path by reading the DATA column of the first row;
   * managedQuery ties the cursor to this activity's lifecycle.
   */
  public String getRealPathFromURI(Uri contentUri) {

    String [] proj={MediaStore.Images.Media.DATA};
    Cursor cursor = managedQuery( contentUri,
            proj,
            null,
            null,
            null);
    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    cursor.moveToFirst();

    return cursor.getString(column_index);
  }



  /**
   * Code 1 comes from the chooser's camera item. The capture starts only when every requested
   * permission is granted, repeating the steps in onCreate, and an empty result array counts as
   * denied.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {

      case 1:
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
        {
          if (result != PackageManager.PERMISSION_GRANTED)
          {
            granted = false;
          }
        }
        if (!granted)
        {
          break;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "New Picture");
        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
        imageUri = getContentResolver().insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, 1);
        break;


    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Request code 1 is the camera; any other code that brings data is handled as a gallery pick.
    if (requestCode == 1 && resultCode != RESULT_OK)
    {
      // A cancelled capture would leave the empty MediaStore entry in the gallery.
      getContentResolver().delete(imageUri, null, null);
    }
    else if(requestCode ==1){
      Bitmap bitmap = null;
      try
      {
        bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
        // The photo is decoded again through the file path found by getRealPathFromURI, and this
        // second copy is the one shown.
        Uri selectedImage = Uri.parse("file:///"+getRealPathFromURI(imageUri));

        Bitmap thumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        blob = b.toByteArray();

        Matrix matrix = new Matrix();
        // Portrait shots are turned to landscape
        if(thumbnail.getWidth() <= thumbnail.getHeight())
        {
          // A 3000x4000 photo becomes 4000x3000; a square photo is turned as well, because the
          // test is <=.
          matrix.postRotate(90);
          thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
        }
        // FIT_XY stretches the image to the view's bounds whatever its aspect ratio.
        businessCard.setScaleType(ImageView.ScaleType.FIT_XY);
        businessCard.setImageBitmap(thumbnail);
        this.imageSetStatu = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }else if (data != null)
    {
      // Gallery result: the image at the URI returned by the picker is decoded and shown in place
      // of the scan.
      Uri _uri = data.getData();
      businessCard.setScaleType(ImageView.ScaleType.FIT_XY);
      try
      {
        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), _uri);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        blob = b.toByteArray();

        Matrix matrix = new Matrix();
        matrix.postRotate(360);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        businessCard.setImageBitmap(bitmap);
        this.imageSetStatu = true;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
  /**
   * Builds the upload from what is on screen: the tag chips, the shown image as a small JPEG, and
   * a Contact made from the fields, then queues a multipart POST. Every outcome hides the spinner,
   * so the spinner must be shown before this runs.
   */
  private void saveContact(){
    Log.e("TAG COUNT",String.valueOf(flexboxLayout.getFlexItemCount()));
    String tagList="";
    for (int i = 0; i < flexboxLayout.getFlexItemCount(); i++){
      tagList += ((TextView)flexboxLayout.getFlexItemAt(i).findViewById(R.id.chipsName)).getText().toString().trim()+"&";
    }
    // Chips a and b first give "a&b&", which becomes "&a&b&", so each tag has & on both sides;
    // with no chips the string stays empty.
    if(!tagList.isEmpty()){
      tagList ="&"+ tagList.substring(0,tagList.length()-1)+"&";
    }
    Log.e("TAG STRUCTURE",tagList);
    tagList=tagList.trim();
    final SimpleMultiPartRequest smpr = new SimpleMultiPartRequest(Request.Method.POST, MepUtil.SaveRecordUrl2,
            new Response.Listener<String>()
            {
              @Override
              public void onResponse(String response)
              {

                if (ProcessResultsActivity.this != null )
                {

                  GeneralResponse generalResponse = gson.fromJson(response, GeneralResponse.class);

                    // On success the server message is taken as the new record id, and
                    // UpdateRecordActivity opens with STATU "1"; on error the message is toasted
                    // and the form stays.
                    if(!generalResponse.isHasError()){
                      progress_spinner.hide();
                      Toast.makeText(ProcessResultsActivity.this, "İşlem Başarılı", Toast.LENGTH_LONG).show();
                      Intent intent = new Intent(getApplicationContext(), UpdateRecordActivity.class);
                      intent.putExtra("RECORDID", generalResponse.getMessage());
                      intent.putExtra("STATU", "1");
                      startActivity(intent);
                    }else{
                      progress_spinner.hide();
                      Toast.makeText(ProcessResultsActivity.this, generalResponse.getMessage(), Toast.LENGTH_LONG).show();
                    }

                }
              }
            },
            new Response.ErrorListener()
            {
              @Override
              public void onErrorResponse(VolleyError error)
              {
                progress_spinner.hide();
                Toast.makeText(ProcessResultsActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
              }
            });

    // The image sent is whatever businessCard shows now: the scan, a camera photo or a gallery
    // pick.
    Bitmap bm = ((BitmapDrawable)businessCard.getDrawable()).getBitmap();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Only images over 1000 px on a side go to MepUtil.resize with an 800 by 800 target; a
    // 1200x900 image is resized, while 1000x1000 is sent as it is.
    if(bm.getWidth() > 1000 || bm.getHeight() > 1000)
    {
      bm = MepUtil.resize(bm, 800, 800);
    }
    // Encoded at JPEG quality 65; the density bytes are then patched in the array, which is
    // written back into the reset stream.
    bm.compress(Bitmap.CompressFormat.JPEG, 65, bytes);
    byte[] byteAr = bytes.toByteArray();
    setDpi(byteAr, 96);
    bytes.reset();
    try
    {
      bytes.write(byteAr);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // The millisecond timestamp in the name keeps successive saves from writing over each other's
    // cache file.
    File destination = new File(getCacheDir() + File.separator + System.currentTimeMillis() + "_pr.jpg");
    blob = bytes.toByteArray();
    try (FileOutputStream fo = new FileOutputStream(destination))
    {
      fo.write(blob);
      fo.flush();
      bytes.reset();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      progress_spinner.hide();
      Toast.makeText(ProcessResultsActivity.this, "Resim Kaydedilemedi: " + e.getMessage(), Toast.LENGTH_LONG).show();
      // A failed write ends the save before anything is queued, and the spinner has already been
      // hidden.
      return;
    }
    smpr.addFile("image_0", destination.getPath(), "image/jpg");
    try
    {
      bytes.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // totalImage and recordId are both sent as "0"; the user id and company code come from the
    // loginInfo preferences, which logout sets to empty strings.
    smpr.addStringParam("totalImage", String.valueOf(0));
    SharedPreferences prefs = getSharedPreferences("loginInfo", MODE_PRIVATE);
    Contact contact = new Contact();
    contact.setId(prefs.getString("userId", null));
    // The full name joins first and last name with one space, so A and B give "A B".
    contact.setName(tvname.getText().toString()+" "+tvsurname.getText().toString());
    contact.setFirstName(tvname.getText().toString());
    contact.setSurName(tvsurname.getText().toString());
    contact.setTitle(tvtitle.getText().toString());
    contact.setPhoneNumber(tvphone1.getText().toString());
    contact.setPhoneNumber2(tvphone2.getText().toString());
    contact.setEmail(tvemail.getText().toString());
    contact.setFaxNumber(tvfax.getText().toString());
    contact.setWebSiteAddress(tvweb.getText().toString());
    contact.setTradeName(tvcompanyname.getText().toString());
    contact.setTags(tagList.trim());
    contact.setDesc(tvcomment.getText().toString());
    smpr.addStringParam("recordId", String.valueOf(0));
    smpr.addStringParam("userCompanyCode", prefs.getString("companyCode", null));
    smpr.addStringParam("contact", gson.toJson(contact));
    queue.add(smpr);

  }

  // Writes the density into the JFIF header: units = dots per inch, same X and Y density
  private static void setDpi(byte[] imageData, int dpi)
  {
    // The offsets follow the JFIF APP0 layout: start marker, APP0 marker, length, a five-byte
    // identifier and the version put the units byte at 13 and the X and Y densities at 14-15 and
    // 16-17, big-endian. For 96 dpi, each density becomes 0x00 0x60.
    imageData[13] = 1;
    byte high = imageData[14] = (byte) (dpi >> 8);
    byte low = imageData[15] = (byte) (dpi & 0xff);
    imageData[16] = high;
    imageData[17] = low;
  }

  @Override
  public void onBackPressed()
  {
    // After the default back handling, MainActivity is started anew.
    super.onBackPressed();
    finish();
    startActivity(new Intent(getApplicationContext(), MainActivity.class));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.exit:
        // The buttons get their listeners in onShow, which replaces the default click handling, so
        // the dialog closes only through the dismiss calls below.
        final AlertDialog al = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Uyarı!")
                .setMessage("Çıkış yapmak istediğinize emin misiniz?")
                .setPositiveButton("Çıkış Yap", null)
                .setNegativeButton("Vazgeç", null)
                .create();
        al.setOnShowListener(new DialogInterface.OnShowListener()
        {
          @Override
          public void onShow(DialogInterface dialog)
          {
            Button button = al.getButton(AlertDialog.BUTTON_POSITIVE);
            Button button2 = al.getButton(AlertDialog.BUTTON_NEGATIVE);
            button.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View view)
              {
                // Logout blanks userId and companyCode with a synchronous commit before
                // LoginActivity opens; saveContact reads both keys.
                SharedPreferences prefs = getSharedPreferences("loginInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("userId", "");
                editor.putString("companyCode", "");
                editor.commit();
                al.dismiss();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
              }
            });

            button2.setOnClickListener(new View.OnClickListener()
            {
              @Override
              public void onClick(View view)
              {
                al.dismiss();
              }
            });
          }
        });
        al.show();
        return true;
      case R.id.saverecord:
        // Both name and surname must be non-empty. The save then runs one second after the spinner
        // appears, posted through a Handler on the main thread.
        if (tvsurname.getText().toString() != null && !tvsurname.getText().toString().equals("") && tvname.getText().toString() != null && !tvname.getText().toString().equals(""))
        {
          progress_spinner.setMessage("Kaydediliyor...");
          progress_spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
          progress_spinner.setCanceledOnTouchOutside(false);
          progress_spinner.setCancelable(false);
          progress_spinner.show();
          new Handler().postDelayed(new Runnable() {
            public void run() {
              saveContact();
            }
          }, 1000);
        }else{
          final AlertDialog al2 = new AlertDialog.Builder(this)
                  .setCancelable(false)
                  .setTitle("Uyarı!")
                  .setMessage("Adı ve Soyadı Alanı Boş Geçilemez.")
                  .setNegativeButton("Tamam", null)
                  .create();
          al2.setOnShowListener(new DialogInterface.OnShowListener()
          {
            @Override
            public void onShow(DialogInterface dialog)
            {
              al2.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
              {
                @Override
                public void onClick(View view)
                {
                  al2.dismiss();
                }
              });
            }
          });
          al2.show();
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    this.menu = menu;
    getMenuInflater().inflate(R.menu.recordnav, menu);
    return true;
  }

  public String getImageExist()
  {
    return imageExist;
  }

  public void setImageExist(String imageExist)
  {
    this.imageExist = imageExist;
  }
}
