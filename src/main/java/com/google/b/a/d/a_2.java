package com.google.b.a.d;

/**
 * Empty abstract type, which c_2 stores as its transport.
 */
public abstract class a_2 {}
