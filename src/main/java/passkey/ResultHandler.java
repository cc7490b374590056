/*
 * Single-method callback that takes a result of type T and returns R.
 */
package passkey;

@FunctionalInterface
public interface ResultHandler<T, R> {
    R invoke(T result);
}
