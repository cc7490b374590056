/*
 * Enumerates two provider constants, and getAll returns a new array holding both on each call.
 */
package passkey;

public enum CredentialProvider {
    GoogleIdentity,
    GoogleCredential;

    public static CredentialProvider[] getAll() {
        return new CredentialProvider[]{GoogleIdentity, GoogleCredential};
    }
}
