/*
 * Second hop of the scroll chain. It scrolls the stored view to the text view's bottom edge, then
 * rebuilds the input completions, and prints any failure.
 */
package org.soltetec.wintersunrpg.gui;

class ScrollStep implements Runnable {

    final ScrollRefresher refresher;

    ScrollStep(final ScrollRefresher r) {

        this.refresher = r;

    }

    @Override
    public void run() {
        try {
            refresher.scrollView.smoothScrollTo(0, refresher.textView.getBottom());
            refresher.chatPanel.refreshCompletions();

        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

}
