/*
 * Stand-in for the company's records server, which can't be had here: it keeps the records and
 * their photos in memory and answers the detail, image and save requests on MepUtil's addresses.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valvotec.xlink.tools.MepUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class RecordsServer
{
  private final Map<String, JsonObject> records = new ConcurrentHashMap<>();
  private final Map<String, byte[]> images = new ConcurrentHashMap<>();
  private final AtomicInteger lastId = new AtomicInteger();
  private final HttpServer http;

  private RecordsServer() throws IOException
  {
    URI base = URI.create(MepUtil.BaseUrl);
    http = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
    http.createContext(URI.create(MepUtil.GetRecordDetailUrl).getPath(), exchange -> {
      JsonObject record = records.get(json(exchange).get("recordId").getAsString());
      JsonObject answer = answer(record == null, record == null ? "Kayıt bulunamadı." : "");
      if (record != null)
      {
        answer.addProperty("data", record.toString());
      }
      send(exchange, answer);
    });
    http.createContext(URI.create(MepUtil.GetImageUrl).getPath(), exchange ->
            send(exchange, "image/jpeg", images.getOrDefault(json(exchange).get("docId").getAsString(), new byte[0])));
    http.createContext(URI.create(MepUtil.SaveRecordUrl2).getPath(), this::save);
  }

  /** Starts the server on the address of MepUtil's BaseUrl. */
  public static RecordsServer start() throws IOException
  {
    RecordsServer server = new RecordsServer();
    server.http.start();
    return server;
  }

  public void stop()
  {
    http.stop(0);
  }

  /** The stored record, with its addUser and imageExist, or null. */
  public JsonObject getRecord(String recordId)
  {
    return records.get(recordId);
  }

  public byte[] getImage(String docId)
  {
    return images.get(docId);
  }

  /** recordId "0" adds a record that the contact's id (the signed-in user) owns; others update. */
  private void save(HttpExchange exchange) throws IOException
  {
    Map<String, byte[]> parts = multipart(exchange);
    String recordId = text(parts.get("recordId"));
    JsonObject contact = JsonParser.parseString(text(parts.get("contact"))).getAsJsonObject();
    JsonObject old = records.get(recordId);
    JsonObject answer;
    if (recordId.equals("0") || old != null)
    {
      if (old == null)
      {
        recordId = String.valueOf(lastId.incrementAndGet());
        contact.add("addUser", contact.get("id"));
      }
      else
      {
        contact.add("addUser", old.get("addUser"));
        contact.add("imageExist", old.get("imageExist"));
      }
      if (parts.containsKey("image_0"))
      {
        String docId = recordId + "-" + System.nanoTime();
        images.put(docId, parts.get("image_0"));
        contact.addProperty("imageExist", docId);
      }
      records.put(recordId, contact);
      answer = answer(false, recordId);
    }
    else
    {
      answer = answer(true, "Kayıt bulunamadı.");
    }
    send(exchange, answer);
  }

  private static JsonObject answer(boolean hasError, String message)
  {
    JsonObject answer = new JsonObject();
    answer.addProperty("hasError", hasError);
    answer.addProperty("message", message);
    return answer;
  }

  private static JsonObject json(HttpExchange exchange) throws IOException
  {
    return JsonParser.parseString(text(exchange.getRequestBody().readAllBytes())).getAsJsonObject();
  }

  private static String text(byte[] bytes)
  {
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /** The parts of a multipart/form-data body by name; each holds its content's bytes. */
  private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException
  {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    Map<String, byte[]> parts = new HashMap<>();
    for (String part : body.split(Pattern.quote(boundary)))
    {
      int headerEnd = part.indexOf("\r\n\r\n");
      int nameAt = part.indexOf("name=\"");
      if (headerEnd > nameAt && nameAt >= 0)
      {
        String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
        parts.put(name, part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    return parts;
  }

  private static void send(HttpExchange exchange, JsonObject answer) throws IOException
  {
    send(exchange, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }
}
