package galnofen.android.core.module;

import galnofen.android.Galnofen;

/** Stand-in for the app SDK's plug-in module type: booted once by the SDK. */
public interface Module {
    void boot(Galnofen galnofen);
}
