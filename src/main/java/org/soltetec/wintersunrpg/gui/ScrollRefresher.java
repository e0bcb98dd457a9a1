/*
 * Runnable that ChatPanel.scrollToBottom posts to uiHandler. When it runs, it queues a ScrollStep
 * on the stored scroll view, so the actual scroll happens one queue hop later.
 */
package org.soltetec.wintersunrpg.gui;

import android.widget.ScrollView;
import android.widget.TextView;

class ScrollRefresher implements Runnable {

    final ChatPanel chatPanel;
    final ScrollView scrollView;
    final TextView textView;

    ScrollRefresher(final ChatPanel panel, final ScrollView view, final TextView view1) {

        this.chatPanel = panel;
        this.scrollView = view;
        this.textView = view1;

    }

    @Override
    public void run() {
        scrollView.post(new ScrollStep(this));
    }

}
