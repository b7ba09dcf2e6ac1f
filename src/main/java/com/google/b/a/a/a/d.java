package com.google.b.a.a.a;

/**
 * Empty type. c_2 requires a non-null instance of it.
 */
public interface d {
}
