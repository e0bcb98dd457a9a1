// The chat as an activity of its own: WinterSun.toggleChat opens it while the game runs in multi-window mode.
package org.soltetec.wintersunrpg.multiwindow;

import android.app.Activity;
import android.os.Bundle;

import org.soltetec.wintersunrpg.gui.ChatPanel;

public class ChatActivity extends Activity {
    private ChatPanel chatPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In multi-window mode WinterSun builds no chat panel (createChatPanel), so this one is the
        // panel the chat events reach.
        chatPanel = new ChatPanel(this);
        setContentView(chatPanel.getPanelView());
    }

    @Override
    protected void onDestroy() {
        chatPanel.release();
        super.onDestroy();
    }
}
