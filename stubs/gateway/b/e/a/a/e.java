// A stand-in for the payment gateway SDK (not served by any registry), not a rebuild of it: it
// only has the member Pay and Get_Topup_Status implement.
package b.e.a.a;

/** Answer to a payment verification. */
public interface e {
    void a(boolean paid, String refId, f request);
}
