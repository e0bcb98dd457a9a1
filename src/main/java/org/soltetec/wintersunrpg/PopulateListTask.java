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
        // Each key is "name|id", split at the first '|'. For example "Guard|17" gives name "Guard"
        // and id "17". A key without '|' makes substring throw.
        for (String key : (List<String>) keys) {
            String name = key.substring(0, key.indexOf("|"));
            String id = key.substring(key.indexOf("|") + 1, key.length());

            // names and ids are appended in step, so list position i maps to ids[i]. Earlier
            // entries are kept.
            poller.names.add(name);
            poller.ids.add(id);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(poller.game, android.R.layout.simple_list_item_1,
                poller.names.toArray(new String[poller.names.size()]));

        poller.listView.setAdapter(adapter);
        poller.listView.invalidate();
        SoundManager.getInstance().playOneShotTrack("fairy_sparkle_06.wav");
    }

}
