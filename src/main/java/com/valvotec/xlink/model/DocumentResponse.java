package com.valvotec.xlink.model;

/** The bytes of a stored record image, as the image request returns them. */
public class DocumentResponse
{
  private final byte[] data;

  public DocumentResponse(byte[] data)
  {
    this.data = data;
  }

  public byte[] getData()
  {
    return data;
  }
}
