/*
 * Public mutable holder of sort arguments: one column and order, or arrays of several, plus a
 * type.
 */
package io.realm.internal.async;

import io.realm.Sort;

public class ArgumentsHolder {
    public long columnIndex;
    public Sort sortOrder;
    public int type;
    public Sort[] sortOrders;
    public long[] columnIndices;
}
