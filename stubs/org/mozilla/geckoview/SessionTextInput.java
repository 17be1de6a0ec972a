// Stand-in for GeckoView's SessionTextInput: it keeps the key events it was given. inputConnection is the
// connection of the page's focused editable field, null while none has focus; whoever plays the engine sets it.
package org.mozilla.geckoview;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.List;

public class SessionTextInput {
    public InputConnection inputConnection;
    public final List<KeyEvent> keyEvents = new ArrayList<>();

    public void setView(View view) {
    }

    public InputConnection onCreateInputConnection(EditorInfo attrs) {
        return inputConnection;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        keyEvents.add(event);
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        keyEvents.add(event);
        return true;
    }
}
