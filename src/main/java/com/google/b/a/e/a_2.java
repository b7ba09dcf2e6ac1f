package com.google.b.a.e;

/**
 * Interface fields are public static final, so every user shares one instance.
 */
public interface a_2 {

  /**
   * Shared default instance.
   */
  a_2 a = new b_2();

}
