package io.realm.a;

import io.realm.d;
import io.realm.e;
import io.realm.h;
import io.realm.n;

import rx.Observable;

/**
 * Interface defining methods for converting Realm instances and Realm objects into RxJava Observables.
 */
public interface b_2 {
    /**
     * The two overloads differ only in parameter types, so the static types of realm and obj
     * decide which one is called.
     */
    Observable<e> a(d realm, e obj);
    <E extends n> Observable<E> a(h realm, E ob);
}
