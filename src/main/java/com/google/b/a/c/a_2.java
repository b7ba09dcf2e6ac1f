package com.google.b.a.c;

/**
 * Empty interface. c_2 in com.google.b.a.a.a implements it and also holds one.
 */
public interface a_2 {}
