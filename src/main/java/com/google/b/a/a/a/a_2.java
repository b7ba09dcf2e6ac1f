package com.google.b.a.a.a;

public class a_2 {
  /**
   * Returns a new b_2 on every call; nothing is cached.
   */
  public static d a() {
     return new b_2();
  }
}
