// A stand-in for the payment gateway SDK (not served by any registry), not a rebuild of it: it
// only has the members Pay calls. The setters keep nothing, as the stand-in sends nothing.
package b.e.a.a;

/** A payment request. */
public class f {
    /** Merchant id. */
    public void q(String merchantId) {
    }

    /** Amount. */
    public void l(long amount) {
    }

    /** Description. */
    public void o(String description) {
    }

    /** Callback URL. */
    public void n(String callbackUrl) {
    }

    /** Payer mobile number. */
    public void r(String mobile) {
    }

    /** Payer email. */
    public void p(String email) {
    }
}
