/*
 * Maps server result codes, service labels and phone-number prefixes to localized text or short
 * keys, and reads the app's version from the package manager. Every method that takes a Context
 * stores it in the shared context field before using it, so the field holds the Context of the
 * most recent call; getOperatorType needs none. Result codes are matched with contains in a fixed
 * order, so a code holding several known digit groups is classified by whichever is tested first.
 */
package ir.evbezo.yesoot;

import android.content.Context;
import android.content.pm.PackageInfo;

public class ServiceInfoHelper {

    /**
     * Overwritten at the start of each Context-taking method; nothing reads it between calls.
     */
    private Context context;
    /**
     * Last version code read successfully; stays 0 until getVersionCode succeeds and is returned
     * unchanged when a later read fails.
     */
    int versionCode;

    /**
     * Three outcomes: any listed two-digit group gives tran_state1, then 100, 90 or the localized
     * successful text gives tran_state3, and anything else gives tran_state2. Order matters: 990
     * contains both 99 and 90 and lands in the first branch.
     */
    public String getTransactionState(String result_code, Context context) {
        this.context = context;

        if (result_code.contains("11") ||
                result_code.contains("12") ||
                result_code.contains("13") ||
                result_code.contains("14") ||
                result_code.contains("15") ||
                result_code.contains("16") ||
                result_code.contains("18") ||
                result_code.contains("22") ||
                result_code.contains("33") ||
                result_code.contains("44") ||
                result_code.contains("55") ||
                result_code.contains("66") ||
                result_code.contains("77") ||
                result_code.contains("91") ||
                result_code.contains("99")) {
            return this.context.getResources().getString(R.string.tran_state1);
        } else if (result_code.contains("100") || result_code.equals("1000") || result_code.contains("90") || result_code.equals(context.getResources().getString(R.string.successful))) {
            return this.context.getResources().getString(R.string.tran_state3);
        } else {
            return this.context.getResources().getString(R.string.tran_state2);
        }
    }

    /**
     * Compares the label with fixed positions in four string-array resources and returns a short
     * code, or null when none matches. All four arrays are loaded on every call. One array must
     * hold at least three entries and another at least two, or the index access throws; later
     * entries are never compared.
     */
    public String getOperatorName(String operator_Type, Context context) {

        this.context = context;
        String[] irancell_services = this.context.getResources().getStringArray(R.array.irancell_services);
        String[] rightel_services = this.context.getResources().getStringArray(R.array.rightel_services);
        String[] hamrahe_aval_services = this.context.getResources().getStringArray(R.array.hamrahe_aval_services);
        String[] tdlte_services = this.context.getResources().getStringArray(R.array.tdlte_services);

        if (operator_Type.equals(irancell_services[0])) return "MTN";
        else if (operator_Type.equals(irancell_services[1])) return "MTN#";
        else if (operator_Type.equals(irancell_services[2])) return "MTN!";
        else if (operator_Type.equals(tdlte_services[0])) return "WiMax";
        else if (operator_Type.equals(rightel_services[0])) return "RTL";
        else if (operator_Type.equals(rightel_services[1])) return "RTL!";
        else if (operator_Type.equals(hamrahe_aval_services[0])) return "MCI";

        return null;
    }

    /**
     * Returns the installed package's versionCode; if the lookup fails it logs and returns the
     * value cached in the field, which is 0 if no earlier call succeeded.
     */
    public int getVersionCode(Context context) {
        this.context = context;
        try {
            PackageInfo packageInfo = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            return versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return versionCode;
        }
    }

    /**
     * Same in-order substring matching as getTransactionState, with one message per code. 1000 is
     * tested before 100 because 1000 also contains 100, and 100 reuses the status_90 text.
     * Example: 1166 contains 11, which is tested first, so it gets status_11 rather than
     * status_66. Returns null when nothing matches.
     */
    public String getStatusMessage(String result_code, Context context) {
        this.context = context;
        if (result_code.contains("11"))
            return this.context.getResources().getString(R.string.status_11);
        else if (result_code.contains("12"))
            return this.context.getResources().getString(R.string.status_12);
        else if (result_code.contains("13"))
            return this.context.getResources().getString(R.string.status_13);
        else if (result_code.contains("14"))
            return this.context.getResources().getString(R.string.status_14);
        else if (result_code.contains("15"))
            return this.context.getResources().getString(R.string.status_15);
        else if (result_code.contains("16"))
            return this.context.getResources().getString(R.string.status_16);
        else if (result_code.contains("18"))
            return this.context.getResources().getString(R.string.status_18);
        else if (result_code.contains("22"))
            return this.context.getResources().getString(R.string.status_22);
        else if (result_code.contains("33"))
            return this.context.getResources().getString(R.string.status_33);
        else if (result_code.contains("44"))
            return this.context.getResources().getString(R.string.status_44);
        else if (result_code.contains("55"))
            return this.context.getResources().getString(R.string.status_55);
        else if (result_code.contains("66"))
            return this.context.getResources().getString(R.string.status_66);
        else if (result_code.contains("67"))
            return this.context.getResources().getString(R.string.status_67);
        else if (result_code.contains("77"))
            return this.context.getResources().getString(R.string.status_77);
        else if (result_code.contains("90"))
            return this.context.getResources().getString(R.string.status_90);
        else if (result_code.contains("91"))
            return this.context.getResources().getString(R.string.status_91);
        else if (result_code.contains("99"))
            return this.context.getResources().getString(R.string.status_99);
        else if (result_code.contains("1000"))
            return this.context.getResources().getString(R.string.status_1000);
        else if (result_code.contains("100"))
            return this.context.getResources().getString(R.string.status_90);
        else
            return null;
    }

    /**
     * Classifies a number by its leading digits into one of four operator keys, fixed or invalid.
     * Only the prefix is examined, so length and the remaining digits are never checked. No prefix
     * in one branch begins another branch's prefix, so the test order changes no result; a number
     * without the leading 0, such as 912…, returns invalid.
     */
    public String getOperatorType(String phone_number) {
        // Check For Mobile
        if (phone_number.startsWith("0935") || phone_number.startsWith("0933") || phone_number.startsWith("0930") || phone_number.startsWith("0905") || phone_number.startsWith("0903") || phone_number.startsWith("0902") || phone_number.startsWith("0901") || phone_number.startsWith("0939") || phone_number.startsWith("0938") || phone_number.startsWith("0937") || phone_number.startsWith("0936") || phone_number.startsWith("0904")) {
            // Is Irancell
            return "irancell";
        } else if (phone_number.startsWith("0990") || phone_number.startsWith("0991") || phone_number.startsWith("0919") || phone_number.startsWith("0910") || phone_number.startsWith("0911") || phone_number.startsWith("0912") || phone_number.startsWith("0913") || phone_number.startsWith("0914") || phone_number.startsWith("0915") || phone_number.startsWith("0916") || phone_number.startsWith("0917") || phone_number.startsWith("0918") || phone_number.startsWith("0992") || phone_number.startsWith("0993") || phone_number.startsWith("0994")) {
            // Is Hamrah-e Aval (MCI)
            return "hamrahe_aval";
        } else if (phone_number.startsWith("0920") || phone_number.startsWith("0921") || phone_number.startsWith("0922")) {
            // Is Rightel
            return "rightel";
        } else if (phone_number.startsWith("094")) {
            // Is WiMAX Tdlte
            return "tdlte";
        } else if (phone_number.startsWith("041") || phone_number.startsWith("044") || phone_number.startsWith("045") || phone_number.startsWith("031") || phone_number.startsWith("084") || phone_number.startsWith("077") || phone_number.startsWith("021") || phone_number.startsWith("038") || phone_number.startsWith("051") || phone_number.startsWith("056") || phone_number.startsWith("058") || phone_number.startsWith("061") || phone_number.startsWith("024") || phone_number.startsWith("023") || phone_number.startsWith("054") || phone_number.startsWith("071") || phone_number.startsWith("026") || phone_number.startsWith("025") || phone_number.startsWith("028") || phone_number.startsWith("087") || phone_number.startsWith("034") || phone_number.startsWith("083") || phone_number.startsWith("074") || phone_number.startsWith("017") || phone_number.startsWith("013") || phone_number.startsWith("066") || phone_number.startsWith("011") || phone_number.startsWith("086") || phone_number.startsWith("076") || phone_number.startsWith("081") || phone_number.startsWith("035")) {
            // Is Fixed line
            return "fixed";
        }
        return "invalid";
    }

    /**
     * Returns null instead of throwing when the package lookup fails.
     */
    public String getVersionName(Context context) {
        this.context = context;
        try {
            PackageInfo packageInfo = this.context.getPackageManager()
                    .getPackageInfo(this.context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
