package com.solnofen.facion.docs;

import android.net.http.AndroidHttpClient;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.solnofen.facion.gui.FacionApplication;
import com.solnofen.facion.gui.FacionUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Uploads, downloads, archives and deletes files in the app's Google Docs
 * folder.
 */
public class DocsClient {

  private final GoogleCredential credential;
  private static final HttpClient httpClient;

  static {
    // Runs once per class load. Every DocsClient shares the resulting client.
    AndroidHttpClient client = AndroidHttpClient.newInstance("com.example.facion.gui");

    // Thread-safe client built from the AndroidHttpClient's parameters and
    // scheme registry, with at most 3 connections per route.
    HttpParams params = client.getParams().copy();
    // Allows three connections per route, the same as the three upload threads in uploadAll.
    ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(3));
    // The new manager reuses only the scheme registry, so closing the AndroidHttpClient next
    // leaves it intact.
    ClientConnectionManager connMgr = new ThreadSafeClientConnManager(params,
        client.getConnectionManager().getSchemeRegistry());
    client.close();
    // Backed by a thread-safe manager, so pool threads can call execute concurrently.
    httpClient = new DefaultHttpClient(connMgr, params);
  }

  /**
   * Replaced by loadFeed and refreshFeed. upload, downloadDocument, deleteResources and
   * exportArchive read whatever is here.
   */
  public ParsedFeed feed = new ParsedFeed();
  /**
   * Volatile so that writes from UploadTask threads are seen by uploadAll.
   */
  volatile boolean allUploaded = false;

  /**
   * Constructor for the access class that communicates with google docs.
   *
   * @param credential supplies the value sent in the OAuth Authorization header.
   */
  public DocsClient(final GoogleCredential credential) {
    this.credential = credential;
  }

  /**
   * Returns the HTTP status, or -1 when encoding or I/O fails.
   */
  private int postAtom(final String url, final String atom, final Map<String, String> headers) {
    final HttpPost postRequest = new HttpPost(url);
    postRequest.addHeader("Authorization", "OAuth " + credential.getAccessToken());
    postRequest.addHeader("Content-Type", "application/atom+xml");
    // addHeader appends, so an extra header with a name already present is sent twice rather than
    // replaced.
    for (Entry<String, String> header : headers.entrySet()) {
      postRequest.addHeader(header.getKey(), header.getValue());
    }

    StringEntity entity;
    try {
      entity = new StringEntity(atom, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Log.e("GoogleDoc", "", e);
      return -1;
    }
    entity.setContentType("text/xml");
    postRequest.setEntity(entity);
    int status;
    try {
      final HttpResponse response = httpClient.execute(postRequest);
      status = response.getStatusLine().getStatusCode();
      consumeQuietly(response);
    } catch (IOException e) {
      Log.e("GoogleDoc", "", e);
      status = -1;
    }
    return status;
  }

  /**
   * Never returns null. On null input or any parse, configuration or I/O error it returns what the
   * handler gathered, which may be partial or empty.
   */
  private ParsedFeed parseFeed(final InputStream contents) {
    ParsedFeed feed;
    final FeedHandler handler = new FeedHandler();
    if (contents == null) {
      feed = handler.feed;
    } else {
      final SAXParserFactory saxpf = SAXParserFactory.newInstance();
      // FeedHandler matches local names, which only a namespace-aware parser reports.
      saxpf.setNamespaceAware(true);
      try {
        final SAXParser saxp = saxpf.newSAXParser();
        final XMLReader xmlReader = saxp.getXMLReader();
        try {
          // Stops the parser from resolving external entities named in the response.
          xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
          xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
          // The parser doesn't offer these features; parse anyway.
        }
        xmlReader.setContentHandler(handler);
        xmlReader.parse(new InputSource(contents));
        feed = handler.feed;
      } catch (ParserConfigurationException e) {
        Log.e("GoogleDoc", "", e);
        feed = handler.feed;
      } catch (SAXException e) {
        Log.e("GoogleDoc", "", e);
        feed = handler.feed;
      } catch (IOException e) {
        Log.e("GoogleDoc", "", e);
        feed = handler.feed;
      }
    }
    return feed;
  }

  private InputStream post(final String url, final String atom) {
    return postAndOpen(url, atom, Collections.<String, String> emptyMap());
  }

  /**
   * Closes a closeable entity without throwing an exception for null or
   * exceptions generated during close.
   *
   * @param closeable The closeable entity to close.
   */
  private void closeQuietly(final Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      Log.e("GoogleDoc", "", e);
    }
  }

  private void consumeQuietly(final HttpResponse response) {
    if (response == null) {
      return;
    }
    try {
      // Reading the body to its end returns the connection to the pool, which holds only three per
      // route.
      response.getEntity().consumeContent();
    } catch (IOException e) {
      Log.e("GoogleDoc", "", e);
    }
  }

  /**
   * Sends the file content to the given URL with a PUT.
   *
   * @param uploadUrl the upload URL
   * @param file the file to send
   * @return true on status 200 or 201, else false
   */
  private boolean putFile(final String uploadUrl, final File file) {
    // Picks the MIME type from the end of the name. Any name ending in "csv" or "jpg" matches,
    // with or without a dot.
    HttpResponse response = null;
    boolean ret;
    try {
      final HttpPut putRequest = new HttpPut(uploadUrl);
      putRequest.addHeader("Authorization", "OAuth " + credential.getAccessToken());
      final FileEntity entity;
      if (file.getName().endsWith("csv")) {
        entity = new FileEntity(file, "text/csv");
      } else if (file.getName().endsWith("jpg")) {
        entity = new FileEntity(file, "image/jpeg");
      } else {
        entity = new FileEntity(file, "application/octet-stream");
      }
      putRequest.setEntity(entity);
      response = httpClient.execute(putRequest);
      int status = response.getStatusLine().getStatusCode();
      if (200 == status || 201 == status) {
        ret = true;
      } else {
        ret = false;
      }
    } catch (Exception e) {
      Log.e("GoogleDoc", "", e);
      ret = false;
    } finally {
      consumeQuietly(response);
    }
    return ret;
  }


  /**
   * Executes a GET request with the OAuth header and returns the response
   * content if the status is 200, else null.
   *
   * The caller must close the returned stream with closeQuietly.
   *
   * @param urlStr the URL to fetch
   * @return the response content, or null
   */
  private InputStream fetch(final String urlStr) {
    // Returns null for any status but 200 or on I/O failure. parseFeed accepts that null and
    // yields an empty feed.
    InputStream in = null;
    final HttpGet getRequest = new HttpGet(urlStr);
    getRequest.addHeader("Authorization", "OAuth " + credential.getAccessToken());
    try {
      final HttpResponse response = httpClient.execute(getRequest);
      if (200 == response.getStatusLine().getStatusCode()) {
        in = response.getEntity().getContent();
      } else {
        consumeQuietly(response);
      }
    } catch (IOException e) {
      Log.e("GoogleDoc", "", e);
    }
    return in;
  }

  /**
   * Posts the Atom document with the given extra headers. If the response is
   * a 200 or 201, returns the InputStream containing the response content,
   * else null.
   *
   * The caller must close the returned stream with closeQuietly.
   *
   * @param url the URL to post to
   * @param atom the Atom document
   * @param headers extra request headers
   * @return the response content, or null
   */
  private InputStream postAndOpen(final String url, final String atom, final Map<String, String> headers) {
    // Like postAtom, but returns the body for 200 or 201 and null otherwise.
    final HttpPost postRequest = new HttpPost(url);
    postRequest.addHeader("Authorization", "OAuth " + credential.getAccessToken());
    postRequest.addHeader("Content-Type", "application/atom+xml");
    for (Entry<String, String> header : headers.entrySet()) {
      postRequest.addHeader(header.getKey(), header.getValue());
    }

    StringEntity entity;
    try {
      entity = new StringEntity(atom, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Log.e("GoogleDoc", "", e);
      return null;
    }
    entity.setContentType("text/xml");
    postRequest.setEntity(entity);

    InputStream in = null;
    try {
      final HttpResponse response = httpClient.execute(postRequest);
      if (200 == response.getStatusLine().getStatusCode() || 201 ==
          response.getStatusLine().getStatusCode()) {
        in = response.getEntity().getContent();
      } else {
        consumeQuietly(response);
      }
    } catch (IOException e) {
      Log.e("GoogleDoc", "", e);
    }
    return in;
  }

  /**
   * Fetches the contents feed of a folder, following the "next" links.
   *
   * @param folderId the folder's resource id
   * @return the merged entries and links of all pages
   */
  private ParsedFeed fetchFeed(final String folderId) {
    // Pages are merged with putAll, so a later page replaces an earlier value with the same key.
    final InputStream feedStream = fetch(getHost() + "/feeds/default/private/full/"
        + folderId + "/contents?v=3");
    ParsedFeed feed = new ParsedFeed();
    ParsedFeed pagedFeed = parseFeed(feedStream);
    closeQuietly(feedStream);
    feed.entries.putAll(pagedFeed.entries);
    feed.links.putAll(pagedFeed.links);
    // Stops at the first page without "next", and a failed fetch counts as one. For example, pages
    // 1 to 3 where only page 3 lacks "next" take three fetches.
    while (pagedFeed.links.containsKey("next")) {
      final InputStream next = fetch(pagedFeed.links.get("next").href);
      pagedFeed = parseFeed(next);
      closeQuietly(next);
      feed.entries.putAll(pagedFeed.entries);
      feed.links.putAll(pagedFeed.links);
    }
    return feed;
  }

  /**
   * The document service's address, from the "docsHost" default preference; Google Docs unless set.
   */
  private String getHost() {
    return PreferenceManager.getDefaultSharedPreferences(FacionApplication.getInstance())
        .getString("docsHost", "https://docs.google.com");
  }

  /**
   * The same fixed title is used to find the folder, to create it and as its key in the feed.
   */
  private String getFolderTitle() {
    return "whatsmyheartrate-07EE2FB4-0";
  }

  /**
   * Creates the folder and returns the resource id of the first entry in the
   * response, or null.
   */
  private String createFolder() {
    // Always sends a create. loadFeed calls this only after the lookup by title returns null.
    final String atom = "<entry xmlns=\"http://www.w3.org/2005/Atom\">"
        + "<category scheme=\"http://schemas.google.com/g/2005#kind\""
        + " term=\"http://schemas.google.com/docs/2007#folder\"/>"
        + "<title>" + getFolderTitle() + "</title>" + "</entry>";
    final InputStream in = post(getHost() + "/feeds/default/private/full?v=3", atom);
    if (in != null) {
      final ParsedFeed feed = parseFeed(in);
      closeQuietly(in);
      // Returns the id of whichever entry the map yields first. A create response is expected to
      // hold one entry.
      for (Entry<String, DocEntry> mapEntry : feed.entries.entrySet()) {
        return mapEntry.getValue().resourceId;
      }
    }
    return null;
  }

  private String buildBatchDeleteFeed(final List<String> docIds) {
    StringBuilder builder = new StringBuilder();
    builder.append("<feed");
    builder.append(" xmlns=\"http://www.w3.org/2005/Atom\"");
    builder.append(" xmlns:docs=\"http://schemas.google.com/docs/2007\"");
    builder.append(" xmlns:batch=\"http://schemas.google.com/gdata/batch\"");
    builder.append(" xmlns:gd=\"http://schemas.google.com/g/2005\">");
    for (String id : docIds) {
      builder.append("<entry>");
      builder.append("<id>");
      builder.append(getHost() + "/feeds/id/" + id);
      builder.append("</id>");
      builder.append("<batch:operation type=\"delete\"/>");
      builder.append("</entry>");
    }
    builder.append("</feed>");
    return builder.toString();
  }

  /**
   * Looks up the app's folder by its exact title. Returns its resource id if
   * exactly one folder is found, else null.
   */
  private String findFolderResourceId() {
    InputStream in = fetch(getHost() + "/feeds/default/private/full/-/folder?v=3&title-exact=true&title="
        + getFolderTitle() + "&showfolders=true");
    final ParsedFeed feed = parseFeed(in);
    closeQuietly(in);
    // Zero or several folders with this title both give null.
    if (feed.entries.size() == 1) {
      return feed.entries.get(getFolderTitle()).resourceId;
    } else {
      return null;
    }
  }

  /**
   * Constructs an atom message to start an archive of the given resources,
   * with conversions for documents, spreadsheets and images.
   *
   * @param ids the resource ids to archive
   * @return the Atom document
   */
  private String buildArchiveRequest(final List<String> ids) {
    // Converts native documents to Word and native spreadsheets to CSV, and keeps JPEG and PNG
    // files as they are.
    StringBuilder builder = new StringBuilder();
    builder.append("<entry");
    builder.append(" xmlns=\"http://www.w3.org/2005/Atom\"");
    builder.append(" xmlns:docs=\"http://schemas.google.com/docs/2007\">");
    for (String id : ids) {
      builder.append("<docs:archiveResourceId>").append(id).append("</docs:archiveResourceId>");
    }
    builder.append("<docs:archiveConversion"
        + " source='application/vnd.google-apps.document'"
        + " target='application/msword'/>");
    builder.append("<docs:archiveConversion"
        + " source='application/vnd.google-apps.spreadsheet'"
        + " target='text/csv'/>");
    builder.append("<docs:archiveConversion"
        + " source='image/jpeg'"
        + " target='image/jpeg'/>");
    builder.append("<docs:archiveConversion"
        + " source='image/png'"
        + " target='image/png'/>");
    builder.append("</entry>");
    return builder.toString();
  }

  /**
   * The title must be a key of feed.entries. Returns null when the entry has no download URL,
   * there is no cache directory, the server answers other than 200, or I/O fails.
   */
  public File downloadDocument(final String title) {
    File ret;
    InputStream is = null;
    OutputStream os = null;
    final DocEntry doc = feed.entries.get(title);
    if (doc.downloadUrl != null) {
      try {
        final File cacheDir = FacionUtils.getExternalCacheDirectory();
        if (cacheDir != null) {
          // The title becomes the temp file's suffix after the "facion-" prefix.
          final File f = File.createTempFile("facion-", title, cacheDir);
          // fetch gives the content only for a 200 answer, so an error page is never saved.
          is = fetch(doc.downloadUrl);
          if (is == null) {
            f.delete();
            return null;
          }
          final byte[] buffer = new byte[8192];
          os = new BufferedOutputStream(new FileOutputStream(f));
          // Copies in 8 KB chunks until read returns -1.
          for (int len; (len = is.read(buffer)) != -1;) {
            os.write(buffer, 0, len);
          }
          ret = f;
        } else {
          ret = null;
        }
      } catch (IOException e) {
        Log.e("GoogleDoc", "", e);
        ret = null;
      } finally {
        closeQuietly(is);
        closeQuietly(os);
      }
    } else {
      ret = null;
    }
    return ret;
  }

  /**
   * Finds or creates the app's folder and loads its feed.
   *
   * @return false if the folder could neither be found nor created
   */
  public boolean loadFeed() {
    String sharedFolderId = findFolderResourceId();
    if (sharedFolderId == null) {
      // The shared folder doesn't exist, so create it.
      sharedFolderId = createFolder();
      if (sharedFolderId == null) {
        return false;
      }
    }
    feed = fetchFeed(sharedFolderId);
    return true;
  }

  /**
   * Uploads a file, replacing the entry of the same title if there is one.
   *
   * @param f the file to upload
   * @return whether the upload succeeded
   */
  public boolean upload(File f) {
    boolean ret;
    // Empty links mean no feed is loaded, or the last fetch returned nothing.
    if (feed.links.isEmpty()) {
      // No feed loaded.
      ret = false;
    } else {
      // Is the document a new one or a replacement?
      String docName = f.getName();
      final HttpEntityEnclosingRequestBase request;
      // An existing title is overwritten. If-Match "*" matches any current etag of that entry.
      if (feed.entries.containsKey(docName)) {
        // Overwrite this item with new content
        String updateLink = feed.entries.get(docName).links.get("resumable-edit-media").href;
        // The parameter begins with "&", so the link must already carry a query string.
        request = new HttpPut(updateLink + "&convert=false");
        request.addHeader("If-Match", "*");
      } else {
        // Create a new item
        String createLink = feed.links.get("resumable-create-media").href;
        request = new HttpPost(createLink + "&convert=false");
      }

      // Prepare Request fields
      request.addHeader("Authorization", "OAuth " + credential.getAccessToken());
      // This body carries only the title. putFile sends the file content in a second request.
      request.addHeader("Content-Type", "application/atom+xml");
      final StringBuilder builder = new StringBuilder();
      builder.append("<entry");
      builder.append(" xmlns=\"http://www.w3.org/2005/Atom\"");
      builder.append(" xmlns:docs=\"http://schemas.google.com/docs/2007\">");
      // Escapes the file name so it stays valid text inside the XML element.
      builder.append("<title>" + TextUtils.htmlEncode(docName) + "</title>");
      builder.append("</entry>");

      final StringEntity entity;
      try {
        entity = new StringEntity(builder.toString(), "UTF-8");
      } catch (UnsupportedEncodingException e) {
        Log.e("GoogleDoc", "", e);
        return false;
      }
      entity.setContentType("text/xml");
      request.setEntity(entity);
      HttpResponse resp = null;
      try {
        resp = httpClient.execute(request);
        if (200 != resp.getStatusLine().getStatusCode() && 201 !=
            resp.getStatusLine().getStatusCode()) {
          return false;
        }
      } catch (ClientProtocolException e) {
        Log.e("GoogleDoc", "", e);
        return false;
      } catch (IOException e) {
        Log.e("GoogleDoc", "", e);
        return false;
      } finally {
        consumeQuietly(resp);
      }
      // The Location header holds the URL for the file content.
      ret = putFile(resp.getLastHeader("Location").getValue(), f);
    }
    return ret;
  }

  /**
   * Returns true only when every task finishes within five minutes and none reports failure. An
   * empty list returns true.
   */
  public boolean uploadAll(List<File> files) {
    // Upload on three threads and wait at most five minutes.
    ExecutorService pool = Executors.newFixedThreadPool(3);
    // Set before any task is submitted, so a task's false cannot be overwritten afterwards.
    allUploaded = true;
    for (File f : files) {
      pool.submit(new UploadTask(this, f));
    }
    // Accepts no new tasks, but the submitted ones keep running.
    pool.shutdown();
    boolean ret;
    try {
      // Returns false if the five minutes run out. An interrupt returns false.
      ret = pool.awaitTermination(5, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      Log.e("GoogleDoc", "", e);
      return false;
    }
    if (!ret) {
      ret = false;
    } else {
      if (!allUploaded) {
        ret = false;
      } else {
        ret = true;
      }
    }
    return ret;
  }

  /**
   * Re-fetches the feed of the existing folder; false if the folder isn't found.
   */
  public boolean refreshFeed() {
    boolean ret;
    // Unlike loadFeed, this never creates the folder.
    String sharedFolderId = findFolderResourceId();
    if (sharedFolderId == null) {
      ret = false;
    } else {
      feed = fetchFeed(sharedFolderId);
      ret = true;
    }
    return ret;
  }

  /**
   * This is a batch delete which is a POST to a special delete resource which
   * accepts a series of resourceIds.
   *
   * @param keys titles of the entries to delete
   * @return whether the server answered with status 200
   */
  public boolean deleteResources(List<String> keys) {
    boolean ret;
    final List<String> ids = new ArrayList<String>();
    // Every key must be present in feed.entries. The feed is not changed after the delete.
    for (String key : keys) {
      ids.add(feed.entries.get(key).resourceId);
    }
    String atom = buildBatchDeleteFeed(ids);
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("If-Match", "*");

    int status = postAtom(getHost() + "/feeds/default/private/full/batch?v=3", atom, headers);
    // Only 200 counts as success. 201 or -1 returns false.
    if (status == 200) {
      ret = true;
    } else {
      ret = false;
    }
    return ret;
  }

  /**
   * Returns null for null or empty input, for anything but a single entry in a response, for an
   * aborted state, for a missing state or download URL, or when the download is answered with
   * other than 200.
   */
  public File exportArchive(List<String> docs) {
    File f = null;
    if (docs == null || docs.isEmpty()) {
      return f;
    }

    // Compute a list of ids.
    List<String> ids = new ArrayList<String>();
    // Titles missing from the feed are skipped. If none match, the request is still sent with no
    // ids.
    for (String doc : docs) {
      if (feed.entries.get(doc) != null) {
        ids.add(feed.entries.get(doc).resourceId);
      }
    }

    // Start archive download.
    String archive = buildArchiveRequest(ids);
    final InputStream in = post(getHost() + "/feeds/default/private/archive?v=3", archive);
    // This local shadows the field, so the loaded feed is left unchanged.
    ParsedFeed feed = parseFeed(in);
    closeQuietly(in);
    if (feed.entries.size() != 1) {
      return f;
    }
    DocEntry entry = feed.entries.entrySet().iterator().next().getValue();

    // Wait for archive "state" to become "finished".
    while (entry.state != null && !entry.state.equalsIgnoreCase("finished")) {
      if (entry.state.equalsIgnoreCase("aborted")) {
        return f;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        Log.e("GoogleDoc", "", e);
        return f;
      }
      final InputStream ais = fetch(entry.links.get("edit").href);
      feed = parseFeed(ais);
      closeQuietly(ais);
      if (feed.entries.size() != 1) {
        return f;
      }
      entry = feed.entries.entrySet().iterator().next().getValue();
    }
    if (entry.state == null) {
      return f;
    }
    if (entry.downloadUrl == null) {
      return f;
    }

    // Stream archive to temporary file and return a File handle.
    InputStream is = null;
    OutputStream os = null;
    try {
      final File cacheDir = FacionUtils.getExternalCacheDirectory();
      if (cacheDir != null) {
        // The archive is saved with a ".zip" suffix in the external cache directory.
        f = File.createTempFile("facion-", ".zip", cacheDir);
        // fetch gives the content only for a 200 answer, so an error page is never saved.
        is = fetch(entry.downloadUrl);
        if (is == null) {
          f.delete();
          return null;
        }
        final byte[] buffer = new byte[8192];
        os = new BufferedOutputStream(new FileOutputStream(f));
        for (int len; (len = is.read(buffer)) != -1;) {
          os.write(buffer, 0, len);
        }
        return f;
      } else {
        return null;
      }
    } catch (IOException e) {
      Log.e("GoogleDoc", "", e);
      return null;
    } finally {
      closeQuietly(is);
      closeQuietly(os);
    }
  }



}
