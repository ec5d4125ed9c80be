/*
 * Holds entry a with a deadline set once to c.b() plus timeoutMillis; a() turns true only after
 * c.b() exceeds that deadline.
 */
package com.google.android.gms.internal.ads;

final class o00 {
    private final long b;
    public final a1.a_2 a;
    private final M0.d_2 c;

    public o00(a1.a_2 entry, long timeoutMillis, M0.d_2 clock) {
        this.a = entry;
        this.c = clock;
        b = clock.b() + timeoutMillis;
    }

    public final boolean a() {
        return b < c.b();
    }
}
