/*
 * Volley request that hands the raw response body to its listener without decoding it.
 * parseNetworkResponse runs on Volley's network thread and wraps response.data in a
 * DocumentResponse, with cache headers parsed from the response. deliverResponse then passes that
 * object to the listener on the delivery thread.
 */
package com.valvotec.xlink.tools;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.valvotec.xlink.model.DocumentResponse;

/** A request whose response is the body's bytes; callers override getBody for what they send. */
public class ByteRequest extends Request<DocumentResponse>
{
  private final Response.Listener<DocumentResponse> listener;

  public ByteRequest(int method, String url, Response.Listener<DocumentResponse> listener, Response.ErrorListener errorListener)
  {
    super(method, url, errorListener);
    this.listener = listener;
  }

  @Override
  protected Response<DocumentResponse> parseNetworkResponse(NetworkResponse response)
  {
    return Response.success(new DocumentResponse(response.data), HttpHeaderParser.parseCacheHeaders(response));
  }

  @Override
  protected void deliverResponse(DocumentResponse response)
  {
    listener.onResponse(response);
  }
}
