package com.google.b.a.a.a;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Holds a session and its collaborators. The token string is the only mutable state and is guarded
 * by lock b.
 */
public class c_2 implements com.google.b.a.c.a_2, com.google.b.a.c.b_2 {

  private final com.google.b.a.c.c_2 f;

  private final com.google.b.a.d.a_2 h;

  private final String i;

  private final com.google.b.a.c.a_2 g;

  private final com.google.b.a.c.b_2 k;

  private final List j;

  private final com.google.b.a.e.a_2 d;

  /** Logger named after this class. */
  static final Logger a = Logger.getLogger(c_2.class.getName());

  private final d c;

  /** Guards the token string. */
  private final Lock b = new ReentrantLock();

  private String e;

  /**
   * Constructor using the shared default callback.
   *
   * @param session the wrapped session
   * @param auth authentication method
   * @param transport the transport
   * @param appName application name
   * @param provider authentication provider
   * @param consumer authentication consumer
   * @param scopes scopes, may be null
   */
  protected c_2(
        final d session,
        final com.google.b.a.c.c_2 auth,
        final com.google.b.a.d.a_2 transport,
        final String appName,
        final com.google.b.a.c.a_2 provider,
        final com.google.b.a.c.b_2 consumer,
        final List scopes) {
    // Passes the shared a_2.a instance, so all objects built this way use one callback.
    this(session, auth, transport, appName, provider, consumer, scopes, com.google.b.a.e.a_2.a);
  }

  /**
   * Constructor.
   *
   * @param session the wrapped session, must not be null
   * @param auth authentication method
   * @param transport the transport
   * @param appName application name
   * @param provider authentication provider
   * @param consumer authentication consumer
   * @param scopes scopes, may be null
   * @param callback callback, must not be null
   */
  protected c_2(
        final d session,
        final com.google.b.a.c.c_2 auth,
        final com.google.b.a.d.a_2 transport,
        final String appName,
        final com.google.b.a.c.a_2 provider,
        final com.google.b.a.c.b_2 consumer,
        final List scopes,
        final com.google.b.a.e.a_2 callback) {
    // A null session throws NullPointerException here, before any field is assigned.
    this.c = (d) com.google.c.a.a_2.a(session);
    this.f = auth;
    this.h = transport;
    this.i = appName;
    this.g = provider;
    this.k = consumer;
    // Null scopes become an empty list. Otherwise this is a read-only view, so later changes to
    // the caller's list show through it.
    this.j = (scopes == null ? Collections.emptyList() : Collections.unmodifiableList(scopes));
    // A null callback throws NullPointerException, just as a null session does.
    this.d = (com.google.b.a.e.a_2) com.google.c.a.a_2.a(callback);
  }

  /**
   * Stores the token under the lock and returns this so calls can be chained. Null is accepted and
   * clears the token.
   */
  public c_2 a(final String anAccessToken) {
    // The lock is taken before try, so unlock in finally runs only if the lock was acquired.
    b.lock(); 
    try {
      e = anAccessToken;
      return this;        
    } finally {
      b.unlock();
    }
 }

  /**
   * Returns null until a token has been set. Reading under the lock sees the latest value that a()
   * stored.
   */
  public final String a() {
    b.lock(); 
    try {
      return e;
    } finally {
      b.unlock();
    }
  }

}
