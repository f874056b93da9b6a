package io.realm.internal.async;

import io.realm.t;

/**
 * Plain mutable holder with no checks. The arrays stay null until assigned.
 */
public class a_2 {
    public long b;
    public t c;
    public int a;
    public t[] e;
    public long[] d;
}
