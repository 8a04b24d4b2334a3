/*
 * One-method hook that hands a result back, such as a radio id.
 */
package hu.welvirel.onlineradioapplication.util;

public interface Callback<T> {

    void handle(T param);
}
