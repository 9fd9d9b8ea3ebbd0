package mp.lib.model;

/** Stand-in for the billing library's action, one of the answers an input request offers. */
public class Action {
    private final String name;

    public Action(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
