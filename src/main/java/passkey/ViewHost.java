/*
 * A Host that also exposes a parent ViewGroup.
 */
package passkey;

import android.view.ViewGroup;

public interface ViewHost extends Host {
    ViewGroup getParentView();
}
