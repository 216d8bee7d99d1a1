package com.valvotec.xlink.tools;

import android.graphics.Bitmap;

/** The records server's addresses and the image helpers that the record screens share. */
public final class MepUtil
{
  /** The records server's base address: the stand-in on this machine. */
  public static final String BaseUrl = "http://127.0.0.1:18085/xlink/";
  public static final String GetRecordDetailUrl = BaseUrl + "record/detail";
  public static final String GetImageUrl = BaseUrl + "record/image";
  public static final String SaveRecordUrl2 = BaseUrl + "record/save";

  private MepUtil()
  {
  }

  /** Scales the bitmap to fit within maxWidth by maxHeight, keeping its aspect ratio. */
  public static Bitmap resize(Bitmap image, int maxWidth, int maxHeight)
  {
    float ratio = Math.min((float) maxWidth / image.getWidth(), (float) maxHeight / image.getHeight());
    return Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * ratio), Math.round(image.getHeight() * ratio), true);
  }
}
