/*
 * Volley request that builds a multipart/form-data body by hand from named string values and file
 * paths, and reads the reply as UTF-8 text. Callers add parts before the request is queued. When
 * Volley asks for the body, getBody writes every string part, then every file part, each group in
 * insertion order, and then the closing boundary. Files are read from disk only at that moment, so
 * they must still exist when the request is sent.
 */
package com.valvotec.xlink.tools;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Sends its string params and files as multipart/form-data; the response is the body as text. */
public class SimpleMultiPartRequest extends Request<String>
{
  /**
   * One boundary per process, fixed when the class loads; getBodyContentType and getBody must give
   * the same value or the server cannot split the parts.
   */
  private static final String BOUNDARY = "xlink-" + Long.toHexString(System.nanoTime());

  private final Response.Listener<String> listener;
  /**
   * LinkedHashMaps keep parts in the order they were added; adding a name again replaces its value
   * but keeps its first position.
   */
  private final Map<String, String> stringParams = new LinkedHashMap<>();
  private final Map<String, String[]> files = new LinkedHashMap<>();

  public SimpleMultiPartRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
  {
    super(method, url, errorListener);
    this.listener = listener;
  }

  public void addStringParam(String name, String value)
  {
    stringParams.put(name, value);
  }

  public void addFile(String name, String filePath, String contentType)
  {
    // Each file entry is a two-element array, {filePath, contentType}, that getBody reads back by
    // index.
    files.put(name, new String[] {filePath, contentType});
  }

  @Override
  public String getBodyContentType()
  {
    return "multipart/form-data; boundary=" + BOUNDARY;
  }

  @Override
  public byte[] getBody()
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try
    {
      for (Map.Entry<String, String> param : stringParams.entrySet())
      {
        write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n" + param.getValue() + "\r\n");
      }
      for (Map.Entry<String, String[]> file : files.entrySet())
      {
        File data = new File(file.getValue()[0]);
        write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"" + data.getName()
                + "\"\r\nContent-Type: " + file.getValue()[1] + "\r\n\r\n");
        // The file's bytes go in unencoded between the part headers and a CRLF; a missing or
        // unreadable file raises IOException, which is rethrown unchecked below.
        body.write(Files.readAllBytes(data.toPath()));
        write(body, "\r\n");
      }
      write(body, "--" + BOUNDARY + "--\r\n");
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    return body.toByteArray();
  }

  private static void write(ByteArrayOutputStream body, String text) throws IOException
  {
    body.write(text.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response)
  {
    // The reply is decoded as UTF-8 whatever charset the response headers name.
    String text = new String(response.data, StandardCharsets.UTF_8);
    return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
  }

  @Override
  protected void deliverResponse(String response)
  {
    listener.onResponse(response);
  }
}
