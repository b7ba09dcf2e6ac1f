package com.google.c.a;

public final class a_2 {

  /**
   * Returns its argument unchanged, so a check and an assignment fit in one expression.
   */
  public static Object a (
          Object reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

}
