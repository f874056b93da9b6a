package io.realm.rx;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmModel;

import rx.Observable;

/**
 * Interface defining methods for converting Realm instances and Realm objects into RxJava Observables.
 */
public interface RxObservableFactory {
    /**
     * The two overloads differ only in parameter types, so the static types of realm and obj
     * decide which one is called.
     */
    Observable<DynamicRealmObject> from(DynamicRealm realm, DynamicRealmObject obj);
    <E extends RealmModel> Observable<E> from(Realm realm, E object);
}
