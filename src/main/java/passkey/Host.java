package passkey;

/**
 * What the library is hosted in. ViewHost adds the view group to attach UI to.
 */
public interface Host {
}
