package io.realm.a;

import io.realm.d;
import io.realm.e;
import io.realm.h;
import io.realm.k;
import io.realm.n;
import io.realm.r;

import java.util.IdentityHashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

/**
 * A basic implementation of {@link b_2} that returns RxJava {@link rx.Observable}s.
 */
public class a_2 implements b_2 {

    /**
     * Counts are keyed by object identity, not equals(), so two equal but distinct instances get
     * separate entries.
     */
    private static class a_3<K> {
        private final Map<K, Integer> a = new IdentityHashMap<K, Integer>();
    }



    /**
     * Each thread gets its own map, so no locking is needed. initialValue runs lazily on that
     * thread's first get().
     */
    ThreadLocal<a_3<r>> a =
            new ThreadLocal<a_3<r>>() {
                @Override protected a_3<r> initialValue() {
                    return a();
                }

                protected a_3<r> a() {
                    return new a_3<r>();
                }
            };

    /**
     * This is the same per-thread, identity-keyed holder as the one above, but for n instances.
     */
    ThreadLocal<a_3<n>> b =
            new ThreadLocal<a_3<n>>() {
                @Override protected a_3<n> initialValue() {
                    return a();
                }

                protected a_3<n> a() {
                    return new a_3<n>();
                }
            };



    @SuppressWarnings("unused")
    @Override
    public <E extends n> Observable<E> a(final h realm, final E obj) {
        k config = realm.h();

        return Observable.create(new Observable.OnSubscribe<E>() {
            @Override
            public void call(final Subscriber<? super E> subscriber) {
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public Observable<e> a(final d realm, final e obj) {
        k config = realm.h();

        return Observable.create(new Observable.OnSubscribe<e>() {
            @Override
            public void call(final Subscriber<? super e> subscriber) {
            }
        });

    }

    /**
     * Every a_2 is equal to every other, since the class has no per-instance state that matters
     * for equality.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof a_2;
    }

    /**
     * The constant hash keeps hashCode consistent with equals, which treats all instances as
     * equal.
     */
    @Override
    public int hashCode() {
        return 37;
    }
}
