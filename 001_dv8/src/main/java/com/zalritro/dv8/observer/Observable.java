package com.zalritro.dv8.observer;

/**
 * Observable as a model. and multiple observers(views) can be created.
 *
 * @param <T> the type to observe
 */
public interface Observable<T> {

    /**
     * get value directly.
     * @return model data
     */
    T get();

    /**
     * add observer.
     * @param observer the observer
     */
    void addObserver(Observer<T> observer);

    /**
     * remove observer.
     * @param observer the observer
     */
    void removeObserver(Observer<T> observer);

}
