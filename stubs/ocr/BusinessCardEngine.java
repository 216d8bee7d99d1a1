/*
 * Stand-in for the card-reading OCR engine, which can't be had here. It does no optical
 * recognition: it returns the text that the card image carries in its JPEG comment (COM segment)
 * as the engine's "KEY: value" lines, and reports no rotation.
 */
package ocr;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class BusinessCardEngine
{
  public enum RotationType
  {
    NO_ROTATION
  }

  /** A recognition result: its text is the "KEY: value" lines. */
  public static final class Result
  {
    private final String text;

    Result(String text)
    {
      this.text = text;
    }

    public RotationType getRotationType()
    {
      return RotationType.NO_ROTATION;
    }

    @Override
    public String toString()
    {
      return text;
    }
  }

  private BusinessCardEngine()
  {
  }

  /** Reads the card lines from the comment segments before the JPEG's image data. */
  public static Result recognize(File jpeg) throws IOException
  {
    StringBuilder text = new StringBuilder();
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(jpeg))))
    {
      if (in.readUnsignedShort() != 0xFFD8)
      {
        throw new IOException("JPEG değil: " + jpeg.getName());
      }
      for (int marker = in.readUnsignedShort(); marker != 0xFFDA && marker != 0xFFD9; marker = in.readUnsignedShort())
      {
        byte[] segment = new byte[in.readUnsignedShort() - 2];
        in.readFully(segment);
        if (marker == 0xFFFE)
        {
          text.append(new String(segment, StandardCharsets.UTF_8));
        }
      }
    }
    return new Result(text.toString());
  }
}
