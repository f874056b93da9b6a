package io.realm.a;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmResults;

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
    ThreadLocal<a_3<RealmResults>> a =
            new ThreadLocal<a_3<RealmResults>>() {
                @Override protected a_3<RealmResults> initialValue() {
                    return a();
                }

                protected a_3<RealmResults> a() {
                    return new a_3<RealmResults>();
                }
            };

    /**
     * This is the same per-thread, identity-keyed holder as the one above, but for RealmModel instances.
     */
    ThreadLocal<a_3<RealmModel>> b =
            new ThreadLocal<a_3<RealmModel>>() {
                @Override protected a_3<RealmModel> initialValue() {
                    return a();
                }

                protected a_3<RealmModel> a() {
                    return new a_3<RealmModel>();
                }
            };



    @SuppressWarnings("unused")
    @Override
    public <E extends RealmModel> Observable<E> a(final Realm realm, final E obj) {
        RealmConfiguration config = realm.getConfiguration();

        return Observable.create(new Observable.OnSubscribe<E>() {
            @Override
            public void call(final Subscriber<? super E> subscriber) {
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public Observable<DynamicRealmObject> a(final DynamicRealm realm, final DynamicRealmObject obj) {
        RealmConfiguration config = realm.getConfiguration();

        return Observable.create(new Observable.OnSubscribe<DynamicRealmObject>() {
            @Override
            public void call(final Subscriber<? super DynamicRealmObject> subscriber) {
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
