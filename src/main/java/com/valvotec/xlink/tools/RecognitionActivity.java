package com.valvotec.xlink.tools;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import ocr.BusinessCardEngine;

/**
 * Takes a card image from the gallery, keeps it as a file in the app's files dir, has the
 * recognition engine read it and hands the result to ProcessResultsActivity.
 */
public class RecognitionActivity extends AppCompatActivity
{
  /** The scanned card image; ProcessResultsActivity shows it and then deletes the file. */
  public static Uri ImageUriParse;

  private static final int PICK_IMAGE = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null)
    {
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
      intent.setType("image/*");
      startActivityForResult(intent, PICK_IMAGE);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null)
    {
      File card = new File(getFilesDir(), System.currentTimeMillis() + "_card.jpg");
      try (InputStream in = getContentResolver().openInputStream(data.getData()))
      {
        Files.copy(in, card.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ImageUriParse = Uri.fromFile(card);
        BusinessCardEngine.Result result = BusinessCardEngine.recognize(card);
        RecognitionContext.setRotationType(result.getRotationType());
        ProcessResultsActivity.start(this, result);
      }
      catch (IOException e)
      {
        Toast.makeText(this, "Kartvizit Okunamadı: " + e.getMessage(), Toast.LENGTH_LONG).show();
      }
    }
    finish();
  }
}
