package result;

/**
 * Outcome of one phone number hint: the value, or the error that stopped it.
 */
public class HintResult<T, E> {

    public final T value;
    public final E error;

    public HintResult(T value, E error) {
        this.value = value;
        this.error = error;
    }
}
