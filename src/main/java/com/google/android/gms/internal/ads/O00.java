/*
 * Builds a new p00 on each call of b(), taking values from providers a, b and c plus o90.c() and
 * Kg.g.e(). It passes them to the constructor as a's value, the Long, b's value, o90.c()'s result,
 * then c's value.
 */
package com.google.android.gms.internal.ads;

public final class O00 implements aA0 {
    private final kA0 a;
    private final kA0 b;
    private final kA0 c;

    @Override
    public final Object b() {
        final T20 first = ((V20) a).b();
        final M0.d_2 clock = (M0.d_2) b.b();
        final Sl0 executor = o90.c();
        final zO zo = (zO) c.b();
        final Long longValue = (Long) Kg.g.e();
        return new p00(first, longValue, clock, executor, zo);
    }

    public O00(final kA0 firstProvider, final kA0 clockProvider, final kA0 executorProvider, final kA0 zoProvider) {
        this.a = firstProvider;
        this.b = clockProvider;
        this.c = zoProvider;
    }
}
