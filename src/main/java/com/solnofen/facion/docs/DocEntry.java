package com.solnofen.facion.docs;

import java.util.HashMap;
import java.util.Map;

/**
 * Document metadata that corresponds to an Atom entry.
 */
public class DocEntry {
  public String resourceId;
  public String title;
  public String contentType;
  public String downloadUrl;
  public String state;
  public String id;
  /**
   * DocsClient looks up keys here such as "edit" and "resumable-edit-media".
   */
  public Map<String, FeedLink> links = new HashMap<String, FeedLink>();
}
