package com.valvotec.xlink.tools;

import android.content.Context;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/** The socket factory that the request queues use for https addresses. */
public final class SSLUtil
{
  private SSLUtil()
  {
  }

  /** A TLS socket factory that trusts what the platform trusts by default. */
  public static SSLSocketFactory getSSLSocketFactory(Context context)
  {
    try
    {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, null, null);
      return sslContext.getSocketFactory();
    }
    catch (GeneralSecurityException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
