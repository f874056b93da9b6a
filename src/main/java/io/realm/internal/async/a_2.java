package io.realm.internal.async;

import io.realm.Sort;

/**
 * Plain mutable holder with no checks. The arrays stay null until assigned.
 */
public class a_2 {
    public long b;
    public Sort c;
    public int a;
    public Sort[] e;
    public long[] d;
}
