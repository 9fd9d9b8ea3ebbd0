package galnofen.android;

import android.content.Context;

import java.util.Stack;

import galnofen.android.core.configuration.Configuration;

/**
 * Stand-in for the app SDK that loads the plug-ins: it holds the app's configuration, the SDK
 * context and the stack of jobs it runs after every module has booted.
 */
public class Galnofen {
    private final GalnofenContext galnofenContext;
    private final Configuration configuration;
    private final Stack<Runnable> postBootJobStack = new Stack<Runnable>();

    public Galnofen(Context context, Configuration configuration) {
        this.galnofenContext = new GalnofenContext(context);
        this.configuration = configuration;
    }

    public GalnofenContext getGalnofenContext() {
        return galnofenContext;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Stack<Runnable> getPostBootJobStack() {
        return postBootJobStack;
    }
}
