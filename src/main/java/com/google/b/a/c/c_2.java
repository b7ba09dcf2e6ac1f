package com.google.b.a.c;

import java.util.logging.Logger;

/**
 * Declares no abstract methods and holds only its logger.
 */
public abstract class c_2 {
  /** Logger named after this class. */
  static final Logger a = Logger.getLogger(c_2.class.getName());

}
