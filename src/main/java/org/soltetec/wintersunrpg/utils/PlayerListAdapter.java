/*
 * Feeds an Android list with rows for players followed by rows for name/status entries. Players
 * stay sorted by PlayerComparator and status entries by name, and getCount and getItem treat the
 * two lists as one sequence with players first. getView inflates or reuses a row, stores its child
 * views in a ViewHolder, and bindView fills the row from the holder's position using live game
 * state: loaded characters, the connection's time windows and the connection's own player. Rows
 * that getView creates are remembered so redrawRecent can rebind them in place. addPlayer and
 * removePlayer post notifyDataSetChanged through postOnUi, while updateStatus and clearAll call it
 * directly.
 */
package org.soltetec.wintersunrpg.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.schedule.TimeWindow;

import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.eventbus.KeyValueEvent;
import org.soltetec.wintersunrpg.tile.TileBitmap;
import org.soltetec.wintersunrpg.tile.TileLoader;

public class PlayerListAdapter extends BaseAdapter {
    /**
     * A status keeps its entry only if it equals one of these two values; any other status removes
     * the entry.
     */
    private final String idleStatus = "idle";
    private final String onlineStatus = "online";
    List<Player> players;
    protected Context context;
    private LayoutInflater inflater;
    private Typeface font;
    private int onlineColor = Color.rgb(114, 137, 218);
    private int idleColor = Color.rgb(83, 98, 145);
    /**
     * Shown after all players, at positions players.size() and beyond.
     */
    List<StatusEntry> statusEntries = new ArrayList<>();
    private Bitmap discordIcon;
    private TileBitmap highPingIcon;
    private TileBitmap lowPingIcon;
    private TileBitmap flagIcon;
    private TileBitmap speakingIcon;
    private TileBitmap deafIcon;
    /**
     * Screen density scale; icons are sized 16 * density pixels, so a density of 2 gives 32x32
     * icons.
     */
    private float density = 1;
    /**
     * Rows created by getView, kept so redrawRecent can rebind them; the list is cleared once it
     * holds more than 50.
     */
    private ArrayList<RecentView> recentViews = new ArrayList<RecentView>();
    private final PlayerComparator playerComparator;
    private final StatusComparator statusComparator;


    public PlayerListAdapter(Context context) {
        playerComparator = new PlayerComparator();
        statusComparator = new StatusComparator();
        this.context = context;
        players = new ArrayList<>();
        inflater = LayoutInflater.from(context);

        density = context.getResources().getDisplayMetrics().density;

        font = Typeface.createFromAsset(context.getAssets(), "fonts/tradewindsregular.ttf");
        // The fixed icons are loaded once here at the scaled size and reused for every row.
        highPingIcon = TileLoader.loadTileScaled("tiles", 5881, false, (int) ((16 * density)), (int) (16 * density));
        lowPingIcon = TileLoader.loadTileScaled("tiles", 5882, false, (int) ((16 * density)), (int) (16 * density));
        flagIcon = TileLoader.loadTileScaled("tiles", 4712, false, (int) ((16 * density)), (int) (16 * density));
        speakingIcon = TileLoader.loadTileScaled("tiles", 5947, false, (int) ((16 * density)), (int) (16 * density));
        deafIcon = TileLoader.loadTileScaled("tiles", 5464, false, (int) ((16 * density)), (int) (16 * density));
        discordIcon = BitmapUtils.loadResourceScaled(context.getResources(), R.drawable.discordicon, BitmapUtils.highQualityConfig, (16 * density), (16 * density));
    }


    public void addPlayer(final Player c) {
        /* Only add players that are not already listed */
        synchronized (players) {
            // Duplicates are found by id through containsPlayer; taking the players lock again
            // there works because Java locks are reentrant.
            if (containsPlayer(c)) {
                return;
            }

            players.add(c);
            // The whole list is re-sorted on each add, so the new player lands in comparator
            // order.
            Collections.sort(players, playerComparator);
        }

        WinterSun.getInstance().postOnUi(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Empties players, status entries and remembered rows together and notifies at once.
     */
    public void clearAll() {
        players.clear();
        statusEntries.clear();
        recentViews.clear();
        notifyDataSetChanged();
    }

    /**
     * @return true if the player is in the list of characters.
     */
    public boolean containsPlayer(Actor c) {
        synchronized (players) {
            // Two Player objects count as the same when their getId() values compare equal with
            // ==.
            for (Player p : players) {
                if (p.getId() == c.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void updateStatus(KeyValueEvent keyValueEvent) {
        // The event key becomes the entry name and the event value its status.
        StatusEntry statusEntry = new StatusEntry(keyValueEvent.getKey(), keyValueEvent.getValue());
        synchronized (statusEntries) {
            if (onlineStatus.equals(statusEntry.getStatus()) || idleStatus.equals(statusEntry.getStatus())) {
                // Because StatusEntry equality is by name only, this removes any earlier entry
                // with that name, so the add below replaces it with the new status.
                statusEntries.remove(statusEntry);
                statusEntries.add(statusEntry);

            } else {
                // For any other status, e.g. a name going from "idle" to something else, the entry
                // is dropped and not re-added.
                statusEntries.remove(statusEntry);
            }
            Collections.sort(statusEntries, statusComparator);
        }
        notifyDataSetChanged();
    }


    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Rebinds each remembered row using the position its holder had when getView last bound it.
     */
    public void redrawRecent() {
        synchronized (PlayerListAdapter.this) {
            for (RecentView recent : recentViews) {
                bindView(recent.view, recent.holder);
            }
        }
    }

    public void removePlayer(Player c) {
        synchronized (players) {
            // Removal goes through List.remove on the Player object, not the id match that
            // addPlayer uses.
            players.remove(c);
        }
        WinterSun.getInstance().postOnUi(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        synchronized (players) {
            // Players and status entries share one index range, e.g. 3 players and 2 entries give
            // 5 rows.
            return players.size() + statusEntries.size();
        }
    }

    @Override
    public Object getItem(int position) {
        synchronized (players) {
            // With 3 players, position 4 maps to statusEntries.get(1).
            if (position < players.size()) {
                return players.get(position);
            } else {
                return statusEntries.get(position - players.size());
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever either list changes or re-sorts.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;

        // A new row is inflated only when there is no view to recycle, and its holder is stored as
        // the view's tag for later reuse.
        if (convertView == null) {
            view = inflater.inflate(R.layout.wholayout, null);
            holder = new ViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.playername);
            holder.clanText = (TextView) view.findViewById(R.id.playerclan);
            holder.iconView = (ImageView) view.findViewById(R.id.playericon);
            holder.icon1View = (ImageView) view.findViewById(R.id.playericon1);
            holder.icon2View = (ImageView) view.findViewById(R.id.playericon2);
            holder.flagView = (ImageView) view.findViewById(R.id.playerflag);
            holder.rateView = (ImageView) view.findViewById(R.id.playerrate);
            holder.nameText.setSingleLine(true);

            view.setTag(holder);

            RecentView recentView = new RecentView();
            recentView.view = view;
            recentView.holder = holder;
            // The check runs before the add, so the list grows to at most 51 rows; when a row is
            // added at 51, the list is cleared and restarts at 1.
            if (recentViews.size() > 50) {
                recentViews.clear();
            }
            recentViews.add(recentView);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Set on every call because a recycled view can be reused for a different position.
        holder.position = position;

        bindView(view, holder);

        return view;
    }

    public void bindView(View view, ViewHolder holder) {
        // Any error while binding is logged and swallowed, leaving the row partly bound instead of
        // ending the call with an exception.
        try {
            Player invokingPlayer = WinterSun.getInstance().getConnection().getPlayer();
            int position = holder.position;
            // Skips positions beyond the current total, which a remembered row can hold after the
            // lists shrink.
            if (position < players.size() + statusEntries.size()) {
                if (getItem(position) instanceof StatusEntry) {
                    StatusEntry entry = (StatusEntry) (getItem(position));
                    // Idle entries get dimmer text and icon alpha (110) than online entries (138).
                    if (idleStatus.equals(entry.getStatus())) {
                        holder.nameText.setTextColor(Color.argb(255, 104, 104, 104));
                        holder.iconView.setAlpha(110);
                        holder.nameText.setText(entry.getName());
                    } else {
                        holder.nameText.setTextColor(Color.LTGRAY);
                        holder.iconView.setAlpha(138);
                        holder.nameText.setText(entry.getName());
                    }
                    holder.nameText.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    holder.iconView.setImageBitmap(discordIcon);
                    // Player-only icons and clan text are cleared because a recycled row may have
                    // shown a player before.
                    holder.icon1View.setImageBitmap(null);
                    holder.icon2View.setImageBitmap(null);
                    holder.rateView.setImageBitmap(null);
                    holder.rateView.setVisibility(View.GONE);
                    holder.clanText.setText("");

                } else {
                    // getItem returned a non-StatusEntry, so position is below players.size() and
                    // indexes players directly.
                    final Player player = players.get(position);
                    holder.nameText.setText(player.getName());
                    // Defaults are reset first because recycled rows keep the previous row's look;
                    // later checks override in order, so for text colour the lag red wins over
                    // flag white, which wins over time-window green, which wins over away grey.
                    holder.nameText.setTextColor(Color.LTGRAY);
                    holder.clanText.setTextColor(Color.LTGRAY);
                    holder.iconView.setAlpha(255);
                    holder.nameText.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    if (player.away) {
                        holder.nameText.setTextColor(Color.rgb(100, 100, 100));
                        holder.iconView.setAlpha(140);
                    }

                    holder.iconView.setImageBitmap(null);
                    holder.icon1View.setImageBitmap(null);
                    holder.icon2View.setImageBitmap(null);
                    holder.clanText.setText(player.getClan());
                    holder.rateView.setImageBitmap(null);
                    holder.rateView.setVisibility(View.GONE);
                    if (player.speaking) {
                        holder.icon1View.setImageBitmap(speakingIcon.bitmap);
                    }
                    if (player.deafened) {
                        holder.icon2View.setImageBitmap(deafIcon.bitmap);
                    }


                    // A loaded character gets a blue name background, darker when away; the
                    // same-clan check below can overwrite it.
                    if (WinterSun.getInstance().isCharacterLoaded(player)) {
                        holder.nameText.setBackgroundColor(Color.argb(200, 0, 0, 100));
                        if (player.away) {
                            holder.nameText.setBackgroundColor(Color.argb(200, 0, 0, 50));
                        }
                    }

                    // The loop does not stop at the first match; any window whose end equals the
                    // player's id turns the name green.
                    TimeWindow[] windows = WinterSun.getInstance().getConnection().getEntries();
                    if (windows != null) {
                        for (TimeWindow w : windows) {
                            // A player whose id equals a window's end (a friend's player id) is
                            // shown green, or a darker green when away.
                            if (w.getEnd() == player.getId()) {
                                holder.nameText.setTextColor(Color.GREEN);
                                if (player.away) {
                                    holder.nameText.setTextColor(Color.rgb(0, 170, 0));
                                }
                            }
                        }
                    }


                    // Players in the invoking player's clan, other than that player, get a
                    // yellowish background; a null clan skips this.
                    if (player.getClan() != null && player.getClan().equals(invokingPlayer.getClan()) && player.getId() != invokingPlayer.getId()) {
                        holder.nameText.setBackgroundColor(Color.argb(200, 100, 100, 0));
                        if (player.away) {
                            holder.nameText.setBackgroundColor(Color.argb(200, 50, 50, 0));
                        }
                    }

                    // Ratings above 10 show the high icon and ratings below -10 the low icon, e.g.
                    // 11 shows high and -10 shows nothing.
                    if (player.getRating() > 10) {
                        holder.rateView.setImageBitmap(highPingIcon.bitmap);
                        holder.rateView.setVisibility(View.VISIBLE);
                    } else if (player.getRating() < -10) {
                        holder.rateView.setImageBitmap(lowPingIcon.bitmap);
                        holder.rateView.setVisibility(View.VISIBLE);
                    }


                    // The flag shares rateView, so it replaces any rating icon set just above.
                    if (player.isFlagged()) {
                        holder.rateView.setImageBitmap(flagIcon.bitmap);
                        holder.nameText.setTextColor(Color.WHITE);
                        holder.rateView.setVisibility(View.VISIBLE);
                    }


                    // Checked last, so a lagging player's text is red whatever colour was chosen
                    // earlier, and "(Lag)" is appended to the name.
                    if (player.lagging) {
                        holder.nameText.setTextColor(Color.argb(255, 200, 64, 64));
                        holder.nameText.setText(player.getName() + "(Lag)");
                    }


                    // The tinted icon is looked up by player name; on a miss the player's first
                    // tile id is loaded, tinted, stored under that name and shown, or the icon is
                    // left empty if the tile fails to load.
                    final Bitmap secondtopbitmap = BitmapCache.getBitmap(player.getName());
                    if (secondtopbitmap == null) {
                        TileBitmap tile = TileLoader.loadTileScaled("tiles", player.getTileIds()[0], false, (int) (16 * density), (int) (16 * density));
                        if (tile != null) {
                            Bitmap tinted = AppUtils.applyColorTint(tile.bitmap, player.getColorTint(), player);
                            BitmapCache.putBitmap(player.getName(), tinted);
                            holder.iconView.setImageBitmap(tinted);
                        } else {
                            holder.iconView.setImageBitmap(null);
                        }

                    } else {
                        holder.iconView.setImageBitmap(secondtopbitmap);
                    }
                }
            }
        } catch (Throwable t) {
            DebugLog.logError(t);
        }
    }

    /**
     * Keeps a row's child views so recycled rows skip findViewById, along with the position
     * bindView reads.
     */
    class ViewHolder implements View.OnClickListener {
        int position;
        TextView nameText;
        ImageView iconView;
        ImageView icon1View;
        ImageView icon2View;
        ImageView flagView;
        TextView clanText;
        ImageView rateView;

        @Override
        public void onClick(View view) {

        }
    }


    /**
     * Pairs a created row with its holder for redrawRecent.
     */
    public class RecentView {
        private ViewHolder holder;
        private View view;
    }


    /**
     * The order is loaded characters first, then players matching a time-window end, then names
     * compared ignoring case. It reads live state, so results can change between sorts.
     */
    public class PlayerComparator implements Comparator<Player> {
        public PlayerComparator() {
        }

        /**
         * Loaded state is compared first, and the window and name checks run only when both
         * players match on it.
         */
        public int compare(final Player first, final Player second) {

            boolean firstLoaded = WinterSun.getInstance().isCharacterLoaded(first);
            boolean secondLoaded = WinterSun.getInstance().isCharacterLoaded(second);

            /* Loaded players sort first */
            if (secondLoaded && !firstLoaded) {
                return 1;
            }
            if (!secondLoaded && firstLoaded) {
                return -1;
            }

            // A player counts here when any time window's end equals its id.
            boolean firstNewbie = false;
            boolean secondNewbie = false;

            TimeWindow[] windows = WinterSun.getInstance().getConnection().getEntries();
            if (windows != null) {
                for (TimeWindow w : windows) {
                    if (w.getEnd() == first.getId()) {
                        firstNewbie = true;
                    }
                    if (w.getEnd() == second.getId()) {
                        secondNewbie = true;
                    }
                }
            }

            if (secondNewbie && !firstNewbie) {
                return 1;
            }
            if (!secondNewbie && firstNewbie) {
                return -1;
            }

            // Names that differ only in case compare as 0.
            return first.getName().compareToIgnoreCase(second.getName());
        }
    }


    /**
     * A name with its status from a KeyValueEvent. Entries with the same name are equal, so
     * removing one replaces an earlier status of that name.
     */
    public static class StatusEntry {
        private final String name;
        private final String status;

        public StatusEntry(String name, String status) {
            this.name = name;
            this.status = status;
        }

        public String getName() {
            return name;
        }

        public String getStatus() {
            return status;
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hashCode both use the name alone, so List.remove finds an entry
            // whatever its status.
            return o instanceof StatusEntry && name.equals(((StatusEntry) o).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }
    }


    public class StatusComparator implements Comparator<StatusEntry> {

        /**
         * Orders status entries by name, ignoring case.
         */
        public int compare(final StatusEntry first, final StatusEntry second) {
            return first.getName().compareToIgnoreCase(second.getName());
        }
    }
}
