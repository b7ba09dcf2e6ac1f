/*
 * Parsed Atom feed: links looked up by relation, entries looked up by title.
 */
package com.solnofen.facion.docs;

import java.util.HashMap;
import java.util.Map;

public class ParsedFeed {

  public Map<String, FeedLink> links = new HashMap<String, FeedLink>();
  public Map<String, DocEntry> entries = new HashMap<String, DocEntry>();

}
