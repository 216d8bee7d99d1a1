package com.valvotec.xlink.tools;

import ocr.BusinessCardEngine;

/** What the last recognition gave: its result and the page rotation that the engine found. */
public final class RecognitionContext
{
  public enum RecognitionTarget
  {
    TEXT, BUSINESS_CARD
  }

  private static Object recognitionResult;
  private static BusinessCardEngine.RotationType rotationType = BusinessCardEngine.RotationType.NO_ROTATION;

  private RecognitionContext()
  {
  }

  public static Object getRecognitionResult()
  {
    return recognitionResult;
  }

  public static void setRecognitionResult(Object result)
  {
    recognitionResult = result;
  }

  /** The app recognises business cards only. */
  public static RecognitionTarget getRecognitionTarget()
  {
    return RecognitionTarget.BUSINESS_CARD;
  }

  /** The engine is always asked to detect the page orientation. */
  public static boolean shouldDetectPageOrientation()
  {
    return true;
  }

  public static BusinessCardEngine.RotationType getRotationType()
  {
    return rotationType;
  }

  public static void setRotationType(BusinessCardEngine.RotationType rotation)
  {
    rotationType = rotation;
  }
}
