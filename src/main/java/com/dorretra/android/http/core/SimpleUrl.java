package com.dorretra.android.http.core;

import android.net.Uri;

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
        String key = iterator.next();
        String value = queryString.get(key);
		// Pairs are joined in HashMap order, so parameter order is not stable; "&" goes only
		// between pairs, never trailing. Keys and values are percent-encoded, so an "&", "=" or "+"
		// in them stays part of them.
		builder.append(Uri.encode(key) + "=" + Uri.encode(value) + (iterator.hasNext() ? "&" : ""));
      }
      query = builder.toString();
    }
    return query;
  }

  public URI getURI() {
    URI uri = null;
    try {
      // The multi-argument URI constructor quotes illegal characters in the path; the query is
      // already encoded, so it is added after (the constructor would quote its "%" again).
      uri = new URI(new URI("http", host, path, null) + "?" + getQueryString());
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
