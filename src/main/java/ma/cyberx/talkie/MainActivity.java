/*
 * Capacitor host activity: registers TalkiePlugin before super.onCreate so the bridge knows it at
 * startup, and lets TalkieKeys claim key events before the web view.
 */
package ma.cyberx.talkie;

import android.os.Bundle;
import android.view.KeyEvent;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(TalkiePlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * Les touches PTT matérielles sont interceptées ici, avant la vue web,
     * et transmises à TalkieKeys.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (TalkieKeys.onActivityKey(this, event)) return true;
        return super.dispatchKeyEvent(event);
    }
}
