// A stand-in for the payment gateway SDK (not served by any registry), not a rebuild of it: it
// only has the member Pay implements.
package b.e.a.a;

import android.content.Intent;
import android.net.Uri;

/** Answer to a payment start; code 100 means "accepted, open this intent". */
public interface d_2 {
    void a(int code, String authority, Uri gatewayUri, Intent intent);
}
