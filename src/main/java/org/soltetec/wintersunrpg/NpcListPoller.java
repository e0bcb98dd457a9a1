package org.soltetec.wintersunrpg;

import android.widget.ListView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.soltetec.wintersunrpg.characters.NPC;

/**
 * A timer task that polls for the list belonging to an NPC. Once the list is available it is
 * handed to the UI thread and the timer is cancelled.
 */
class NpcListPoller extends TimerTask {
    /**
     * items, names and listView are never read in this class; they are kept so that the task
     * posted to the UI thread can reach them through this object.
     */
    final WinterSun winterSun;
    final NPC npc;
    final List items;
    final List names;
    final ListView listView;
    final Timer timer;

    NpcListPoller(final WinterSun winterSun, final NPC npc, final List items, final List names, final ListView listView,
                  final Timer timer) {
        this.winterSun = winterSun;
        this.npc = npc;
        this.items = items;
        this.names = names;
        this.listView = listView;
        this.timer = timer;
    }

    @Override
    public void run() {
        // A null list means it is not ready yet, and the next timer run asks again. Cancelling
        // right after posting stops further runs, so only one PopulateListTask is posted.
        List<String> itemNames = WinterSun.getInstance().getConnection().getNamesForKey(npc.getId());
        if (itemNames != null) {
            WinterSun.getInstance().postOnUi(new PopulateListTask(this, itemNames));
            timer.cancel();
        }
    }
}
