package com.dorretra.android.http.core;

import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class represent a full url in a simple way
 */
public class SimpleUrl {

  private String host;
  private String path;
  private Map<String, String> queryString;

  public SimpleUrl(String host, String path) {
    this.host = host;
    this.path = path;
    queryString = new HashMap<String, String>();
  }

  public void addQueryString(String key, String value) {
    queryString.put(key, value);
  }

  public String getQueryString() {
    String query = "";
    if (!queryString.isEmpty()) {
      Iterator<String> iterator = queryString.keySet().iterator();
      StringBuilder builder = new StringBuilder();
      while (iterator.hasNext()) {
        String key = (String) iterator.next();
        String value = (String) queryString.get(key);
		// Pairs are joined in HashMap order, so parameter order is not stable; "&" goes only
		// between pairs, never trailing.
		builder.append(key + "=" + value + (iterator.hasNext() ? "&" : ""));
      }
      query = builder.toString();
    }
    return query;
  }

  public URI getURI() {
    URI uri = null;
    try {
      // The multi-argument URI constructor quotes illegal characters in path and query, so values
      // need no escaping first.
      uri = new URI("http", host, path, getQueryString(), null);
    } catch (Exception e) {        
    }
    // Null when the URI cannot be built; the exception is dropped.
    return uri;
  }

  @Override
  public String toString() {
    URI uri = getURI();
    String url = "";
    if (uri != null) {
      // toASCIIString encodes any non-ASCII characters; yields "" when getURI gave null.
      url = uri.toASCIIString();
    }
    return url;
  }
}
