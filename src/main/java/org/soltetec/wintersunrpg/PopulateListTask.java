package org.soltetec.wintersunrpg;

import android.widget.ArrayAdapter;

import java.util.List;

import org.soltetec.wintersunrpg.sounds.SoundManager;

class PopulateListTask implements Runnable {

    private final NpcListPoller poller;
    private final List keys;

    PopulateListTask(NpcListPoller poller, List keys) {
        this.poller = poller;
        this.keys = keys;
    }

    @Override
    public void run() {
        // Each key is "name|text", split at the first '|'. For example "Guard|Hello" gives name
        // "Guard" and text "Hello". A key without '|' makes substring throw.
        for (String key : (List<String>) keys) {
            String name = key.substring(0, key.indexOf("|"));
            String id = key.substring(key.indexOf("|") + 1, key.length());

            // items (shown) and names (the texts the click listener passes to showConversation)
            // are appended in step, so list position i maps to names[i]. Earlier entries are kept.
            poller.items.add(name);
            poller.names.add(id);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(poller.winterSun, android.R.layout.simple_list_item_1,
                (String[]) poller.items.toArray(new String[poller.items.size()]));

        poller.listView.setAdapter(adapter);
        poller.listView.invalidate();
        SoundManager.getInstance().playOneShotTrack("fairy_sparkle_06.wav");
    }

}
