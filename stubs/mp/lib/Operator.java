package mp.lib;

/** Stand-in for the billing library's network operator: its MCC and MNC. */
public class Operator {
    private final String mcc;
    private final String mnc;

    public Operator(String mcc, String mnc) {
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }
}
