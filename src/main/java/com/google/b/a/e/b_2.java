package com.google.b.a.e;

/**
 * Package-private, so outside code reaches it only through a_2.a.
 */
final class b_2 implements a_2 {
}
