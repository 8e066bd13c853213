// A stand-in for the payment gateway SDK (not served by any registry), not a rebuild of it: it
// only has the members Pay and Get_Topup_Status call. It makes no network call and stores
// nothing. By default every payment is refused (start code other than 100, no intent) and every
// verification answers unpaid; only a test's own call to setTestAnswers changes that.
package b.e.a.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** The gateway: hands out requests, starts payments and verifies returns. */
public class h {
    private static int startCode = -1;
    private static Intent startIntent = null;
    private static boolean paid = false;
    private static String refId = null;

    private h() {
    }

    /** For tests only (nothing in the app calls it): the answers d and e give from now on. */
    public static void setTestAnswers(int code, Intent intent, boolean isPaid, String trackingCode) {
        startCode = code;
        startIntent = intent;
        paid = isPaid;
        refId = trackingCode;
    }

    public static h c(Context context) {
        return new h();
    }

    public static f b() {
        return new f();
    }

    /** Starts a payment: calls back at once with the set code (default: not 100, no intent). */
    public void d(f request, d_2 callback) {
        callback.a(startCode, null, null, startIntent);
    }

    /** Verifies a return: calls back at once with the set answer (default: unpaid). */
    public void e(Uri uri, e callback) {
        callback.a(paid, refId, null);
    }
}
