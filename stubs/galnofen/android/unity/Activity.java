package galnofen.android.unity;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for the app SDK's Unity activity: a plain subclass of the stand-in UnityPlayerActivity.
 */
public class Activity extends UnityPlayerActivity {
}
