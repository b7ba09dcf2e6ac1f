package com.google.b.a.b.a.a;

/**
 * Holds the access token. a() returns it, or null until b stores one.
 */
public class a_2 extends com.google.b.a.a.a.c_2 {

  public a_2() {
    super(com.google.b.a.a.a.a_2.a(), null, null, null, null, null, null);
  }

  /**
   * Stores the token; null clears it.
   */
  public void b(String token) {
    a(token);
  }

}
