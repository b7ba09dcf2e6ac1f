package com.google.b.a.a.a;

/**
 * Has no members; only serves as the d that a_2.a() returns.
 */
final class b_2 implements d {
}
