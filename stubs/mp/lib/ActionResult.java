package mp.lib;

/** Stand-in for the billing library's result of a billing action: what the back end said. */
public class ActionResult {
    private final String message;

    public ActionResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
