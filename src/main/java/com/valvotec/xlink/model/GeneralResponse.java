package com.valvotec.xlink.model;

/**
 * The records server's answer: hasError, a message (on a save, the record id) and data (the
 * detail's Contact as JSON text).
 */
public class GeneralResponse
{
  private boolean hasError;
  private String message;
  private String data;

  public boolean isHasError()
  {
    return hasError;
  }

  public String getMessage()
  {
    return message;
  }

  public String getData()
  {
    return data;
  }
}
