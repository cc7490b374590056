/*
 * Reports an asynchronous outcome: the result on success, otherwise the exception that ended it.
 */
package callbacks;

public interface PasskeyCallback<T> {
    void onSuccess(T result);

    void onError(Exception e);
}
