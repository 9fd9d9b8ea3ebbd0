package mp.lib;

import java.util.List;

import mp.lib.model.Action;

/** Stand-in for the billing library's request for the user's input: a question and the actions that answer it. */
public class InputRequest {
    private final String message;
    private final List<Action> actions;

    public InputRequest(String message, List<Action> actions) {
        this.message = message;
        this.actions = actions;
    }

    public String getMessage() {
        return message;
    }

    public List<Action> getActions() {
        return actions;
    }
}
