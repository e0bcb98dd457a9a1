/*
 * Supplies quest rows from a list of ItemGroup objects to a list widget. Each row shows the quest
 * label, its status with its rank, and an icon whose colour reflects the rank relative to the
 * level of the connection's player. getView reuses inflated rows through a ViewHolder kept in the
 * view tag and passes them to bindView, which asks WinterSun for acceptance and completion.
 * addQuest, removeQuest and updateQuest change the list the caller passed in, then call
 * notifyDataSetChanged; addQuest runs its change on the UI thread through postOnUi.
 */
package org.soltetec.wintersunrpg.gui.quests;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import app.group.ItemGroup;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.R;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.tile.TileBitmap;
import org.soltetec.wintersunrpg.tile.TileLoader;

public class QuestAdapter extends BaseAdapter {

    public static final String EMPTY = "";
    protected Context context;
    protected List<ItemGroup> quests;
    private float scale = 1f;
    private LayoutInflater inflater;
    private Actor player = null;
    private Typeface typeface;
    private int colorRed = Color.argb(255, 60, 0, 0);
    private int colorOrange = Color.argb(255, 60, 51, 0);
    private int colorGreen = Color.argb(255, 0, 96, 0);
    private int colorDarkGreen = Color.argb(255, 0, 50, 0);
    private int colorBlue = Color.argb(255, 20, 20, 132);
    private int colorDarkBlue = Color.argb(255, 20, 20, 60);
    private TileBitmap iconGrey = null;
    private TileBitmap iconGreen = null;
    private TileBitmap iconYellow = null;
    private TileBitmap iconRed = null;
    private NumberFormat numberFormat = NumberFormat.getInstance();

    public QuestAdapter(final Context con2, List<ItemGroup> quests, Actor player, Dialog d) {

        typeface = Typeface.createFromAsset(con2.getAssets(), "fonts/tradewindsregular.ttf");
        scale = WinterSun.getInstance().scale;
        this.player = player;
        this.context = con2;
        inflater = LayoutInflater.from(con2);
        this.quests = quests;
        numberFormat.setMaximumFractionDigits(2);


        // Sorts the caller's list in place, so the caller also sees the ascending-rank order.
        Collections.sort(quests, new LevelComparator());
        loadIcons();


    }

    /**
     * With onlyIfMissing, a quest already present by equals is skipped; otherwise it is appended
     * even if it is a duplicate.
     */
    public void addQuest(final ItemGroup quest, final boolean onlyIfMissing) {
        WinterSun.getInstance().postOnUi(new Runnable() {
            @Override
            public void run() {

                if (onlyIfMissing && !quests.contains(quest)) {
                    quests.add(quest);

                    notifyDataSetChanged();
                }
                if (!onlyIfMissing) {
                    quests.add(quest);

                    notifyDataSetChanged();
                }

            }
        });
    }


    /**
     * Swaps in a new Vector instead of clearing, so the list the caller passed in keeps its quests
     * and getQuests returns the new one.
     */
    public void clearQuests() {

        quests = new Vector<ItemGroup>();
        notifyDataSetChanged();
    }

    /**
     * Matches by code rather than by equals, so a different object with the same code counts; it
     * locks the current list object while iterating.
     */
    public boolean containsQuest(ItemGroup quest) {

        synchronized (quests) {
            for (ItemGroup q : quests) {
                if (q.getCode().equals(quest.getCode())) {
                    return true;
                }
            }
            return false;
        }
    }

    public List<ItemGroup> getQuests() {
        return quests;
    }

    /**
     * Each icon is loaded at 48 dp; if a load returns null, bindView's catch logs the error for
     * every row that needs that icon.
     */
    public void loadIcons() {
        iconGrey = TileLoader.loadTileScaled("tiles", 4886, false, (int) (48 * scale), (int) (48 * scale));
        iconGreen = TileLoader.loadTileScaled("tiles", 5663, false, (int) (48 * scale), (int) (48 * scale));
        iconYellow = TileLoader.loadTileScaled("tiles", 6135, false, (int) (48 * scale), (int) (48 * scale));
        iconRed = TileLoader.loadTileScaled("tiles", 4885, false, (int) (48 * scale), (int) (48 * scale));
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void removeQuest(ItemGroup quest) {


        quests.remove(quest);
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return quests.size();
    }

    @Override
    public Object getItem(int position) {
        return quests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflates a row only when there is no recycled view; otherwise it takes the holder from
        // the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.questlayout, null);

            // Creates a ViewHolder and store references to the stuff we added
            holder = new ViewHolder();
            holder.firstLine = (TextView) convertView.findViewById(R.id.qfirstLine);
            holder.firstLine.setTypeface(typeface);
            holder.secondLine = (TextView) convertView.findViewById(R.id.qsecondLine);
            holder.secondLine.setTypeface(typeface);
            holder.icon = (ImageView) convertView.findViewById(R.id.qicon);
            holder.icon.setScaleType(ImageView.ScaleType.CENTER);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to an ImageView etc
            holder = (ViewHolder) convertView.getTag();
        }
        // Position is stored on every bind because recycled rows move between positions.
        holder.position = position;
        bindView(convertView, holder);
        return convertView;

    }

    public void bindView(View view, final ViewHolder holder) {
        try {


            final int position = holder.position;


            ItemGroup quest = quests.get(position);
            DebugLog.logInfo("Testing quest:" + quest.getRank() + " " + quest.getPosition() + " " + quest.getLabel() + "  " + quest.getCode() + "  " + quest.hashCode());

            holder.firstLine.setText(quest.getLabel());
            holder.firstLine.setTextColor(Color.BLACK);


            String level = " (Level " + quest.getRank() + ")";
            String status = "Not accepted";
            // "Completed" needs both the required-quest check and acceptance, acceptance alone
            // gives "Accepted", and anything else stays "Not accepted"; for example "Accepted
            // (Level 7)".
            if (WinterSun.getInstance().hasRequiredQuest(quest) && WinterSun.getInstance().getConnection().hasAcceptedQuest(quest.getCode())) {
                status = "Completed";
            } else if (WinterSun.getInstance().getConnection().hasAcceptedQuest(quest.getCode())) {
                status = "Accepted";
            }

            holder.secondLine.setText(status + level);
            holder.secondLine.setTextColor(Color.BLUE);


            int playerLevel = WinterSun.getInstance().getConnection().getPlayer().getLevel();
            int questLevel = quest.getRank();

            // Bands by rank against player level L: above L+5 is red, L+2 to L+5 yellow, L to L+1
            // green, and below L grey; with L=10, ranks 16, 12, 11 and 9 give red, yellow, green
            // and grey.
            if (questLevel > playerLevel + 5) {
                holder.icon.setImageBitmap(iconRed.bitmap);
                holder.firstLine.setTextColor(Color.rgb(128, 0, 0));
            } else if (questLevel > playerLevel + 1) {
                holder.icon.setImageBitmap(iconYellow.bitmap);
                holder.firstLine.setTextColor(Color.rgb(96, 96, 0));
            } else if (questLevel >= playerLevel) {
                holder.icon.setImageBitmap(iconGreen.bitmap);
                holder.firstLine.setTextColor(Color.rgb(0, 96, 0));
            } else {
                holder.icon.setImageBitmap(iconGrey.bitmap);
                holder.firstLine.setTextColor(Color.rgb(96, 96, 96));
            }
            view.setBackgroundColor(Color.TRANSPARENT);
        } catch (Throwable e) {

            // Any failure while binding, such as a null icon or connection, is logged and leaves
            // the row only partly updated.
            DebugLog.logError(e);


        }
    }

    /**
     * Replaces only the first quest with the same code and then refreshes; a quest with no match
     * is not added.
     */
    public void updateQuest(ItemGroup quest) {
        synchronized (quests) {
            for (int i = 0; i < quests.size(); i++) {
                if (quests.get(i).getCode().equals(quest.getCode())) {
                    quests.set(i, quest);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Cached child views of one inflated row, plus the position last bound to it.
     */
    class ViewHolder {

        TextView firstLine;
        TextView secondLine;
        ImageView icon;
        ImageButton button;
        String tag;
        int position;
    }

    public class LevelComparator implements Comparator<ItemGroup> {

        @Override
        public int compare(ItemGroup l, ItemGroup r) {


            // Orders by ascending rank; ranks 3 and 7 give −4, which puts l first.
            return l.getRank() - r.getRank();
        }
    }

    /**
     * Unlike the other constructor, this one keeps the list order as given, takes scale from the
     * display density, and loads no typeface, so getView passes null to setTypeface.
     */
    public QuestAdapter(Context con2, List<ItemGroup> quests, Actor player) {

        this.context = con2;


        this.player = player;

        scale = context.getResources().getDisplayMetrics().density;

        inflater = LayoutInflater.from(con2);
        this.quests = quests;
        numberFormat.setMaximumFractionDigits(2);

        loadIcons();


    }


}
