package org.soltetec.wintersunrpg.communications;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import app.group.ItemGroup;
import app.item.Item;
import app.schedule.TimeWindow;
import org.greenrobot.eventbus.EventBus;
import org.soltetec.wintersunrpg.DebugLog;
import org.soltetec.wintersunrpg.WinterSun;
import org.soltetec.wintersunrpg.characters.Actor;
import org.soltetec.wintersunrpg.characters.Player;
import org.soltetec.wintersunrpg.communications.callback.ItemDescriptionCallback;
import org.soltetec.wintersunrpg.eventbus.ItemEvent;
import org.soltetec.wintersunrpg.utils.AppUtils;

/**
 * Handles the connection to the server, encompassing protocol decoding and encoding and actual networking routines
 */
public final class ServerConnection implements Runnable {

    public static final int DEFAULT_LIMIT = 1000;

    /**
     * A list of servers available by default that we can connect to
     */
    public static String[] DEFAULT_SERVERS = {
            "game.server.example",
    };

    private Socket socket;
    
    private String cryptKey = "REPLACE_WITH_KEY";

    private boolean connected = false;

    private int lagCounter = 0;

    private volatile boolean closing = false;

    private boolean allowGuestLogin = true;

    private String characterName = null;

    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);

    private Actor currentCharacter;

    private volatile boolean loginSucceeded = false;

    private boolean disconnecting = false;

    long lastPacketTime = 0;

    private boolean ready = false;

    private ConcurrentHashMap<String, Item> itemsByName = new ConcurrentHashMap<String, Item>();

    private ConcurrentHashMap<String, ItemGroup> npcDataByKey = new ConcurrentHashMap<String, ItemGroup>();

    private ConcurrentHashMap<Integer, Item> itemsById = new ConcurrentHashMap<Integer, Item>();

    private Player player = null;

    private ArrayList<Player> playerList = new ArrayList<Player>();

    private ArrayList<TimeWindow> timeWindows = new ArrayList<TimeWindow>();

    private ArrayList<String> ignoredNames = new ArrayList<String>();

    String currentTarget = null;
    private ItemGroup[] cachedRecords = null;
    private ItemDescriptionCallback callback;
    private WinterSun game;
    private SharedPreferences preferences;
    private DataOutputStream out;

    private boolean closed = false;

    private static final int OP_UNKNOWN_143 = 143;
    private static final int COMMAND_32 = 32;
    private static final int COMMAND_33 = 33;
    private static final int COMMAND_41 = 41;
    private static final int COMMAND_42 = 42;
    private static final int COMMAND_45 = 45;
    private static final int EVENT_CODE_58 = 58;
    private static final int EVENT_CODE_111 = 111;
    private static final int COMMAND_49 = 49;
    private static final int COMMAND_62 = 62;
    private static final int COMMAND_115 = 115;
    private static final int EVENT_CODE_52 = 52;
    private static final int EVENT_CODE_66 = 66;
    private static final int EVENT_CODE_118 = 118;
    private static final int COMMAND_302 = 302;
    private static final int EVENT_CODE_306 = 306;
    private static final int OPCODE_RESERVED_V = 10;
    private static final int OP_UNKNOWN_12 = 12;
    private static final int EVENT_CODE_130 = 130;
    private static final int OP_UNKNOWN_13 = 13;
    private static final int EVENT_CODE_79 = 79;
    private static final int OP_UNKNOWN_14 = 14;

    public void sendTime(long time) {

        try {
            // A failed send is only printed and does not reach the caller.
            enqueue(311, time);
        } catch (IOException e) {
            e.printStackTrace();
        }


    }


    public void createAccount() {


        game.loadMap("Connecting to server...");
        game.setAutoMove(true);

        closed = false;
        String username = preferences.getString("username", "Username");
        String password = preferences.getString("password", "Password");
        String email = preferences.getString("email", "email");

        try {

            socket = new Socket();

            try {
                socket.setKeepAlive(true);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            try {
                // 15 minutes
                socket.setSoTimeout(60 * 15 * 1000);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }


            // Connecting waits at most 30000 ms. Each option sits in its own try, so a platform
            // that rejects one option does not stop the connection.
            socket.connect(new InetSocketAddress(getServerHost(), randomPort()), 30000);

            try {
                socket.setKeepAlive(true);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            try {
                // 15 minutes
                socket.setSoTimeout(60 * 15 * 1000);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            game.setStatus("Connected! Checking versions...");

            // Input unwraps as socket, 10000-byte buffer, XOR, then inflate. Output is the mirror:
            // compress, XOR, 10000-byte buffer, socket. The server must use the same layering in
            // reverse order, or neither side can read the other.
            InputStream inputStream = new CachingInflaterInputStream(new XorInputStream(new BufferedInputStream(socket.getInputStream(), 10000), xorKey));
            OutputStream outputStream = new CompressingOutputStream(new XorOutputStream(new BufferedOutputStream(socket.getOutputStream(), 10000), xorKey), 60000);


            DataInputStream dis = new DataInputStream(inputStream);

            this.out = new DataOutputStream(outputStream);


            // readLine returns null at end of stream. The equals call below would then throw, and
            // the outer catch would take over.
            String version = dis.readLine();
            DebugLog.logInfo("protocol version:" + version);


            if (!version.equals("2.0.2")) {
                Log.d("WinterSun", "protocol version:" + version);

                game.setStatusPair("Game client is out of date, or server is pending upgrade\n\n" +
                                "please make sure you are on the latest version (you may need to reboot before the app store will see the update)", "New version / Game update",
                        false);
                game.setAutoMove(true);
                return;
            }

            // Server code version
            int serverCodeVersion = dis.readInt();

            // A server code version of 0 only changes the status text. Account creation continues
            // regardless.
            if (serverCodeVersion == 0) {
                game.setStatus("Connected! Server is starting up...");
            }

            game.setAutoMove(false);

            // The server sends a hex line that, together with cryptKey, encrypts the password.
            // Only the encrypted form is written to the socket.
            byte[] toBytes = AppUtils.hexToBytes(dis.readLine());
            String encryptionKey = cryptKey;
            String password2Enc = password;
            String outboundPassword = AppUtils.encryptAes(encryptionKey, toBytes, password2Enc);


            // The create request is four newline-terminated lines sent as ISO-8859-1. A username
            // or email containing a newline would shift every following field.
            outputStream.write(("create\n" + username + "\n" + outboundPassword + "\n" + email + "\n").getBytes("ISO-8859-1"));
            // The compressing and buffered layers hold data back, so without this flush the
            // request may never reach the server and readShort would block until the read timeout.
            outputStream.flush();

            // Replies 1 to 6 each show a dialog. Any other value shows nothing and leaves the
            // socket open.
            short retVal = dis.readShort();
            Log.d("WinterSun", "Create returned " + retVal);
            if (retVal == 1) {
                game.dismissDialog();
                game.showMessageDialog("Account creation", "Your account has been successfully created!\n\n" +
                        "You will now be able to login using the username / password you have chosen after you have clicked the email activation link that" +
                        " has just been sent to you (it may take a few minutes to arrive in your inbox)", new Runnable() {
                    @Override
                    public void run() {
                        game.showLoginDialog();
                    }
                });

            } else if (retVal == 2) {
                game.dismissDialog();
                game.showMessageDialog("Account creation", "That email address has already been registered to an account.\n\nPlease check your email for the account information", new Runnable() {
                    @Override
                    public void run() {
                        game.showCreateAccountDialog();
                    }
                });

            } else if (retVal == 3) {
                game.dismissDialog();
                game.showMessageDialog("Account creation", "That username has already been registered to an account, please choose another", new Runnable() {
                    @Override
                    public void run() {
                        game.showCreateAccountDialog();
                    }
                });

            } else if (retVal == 4) {

                game.dismissDialog();
                game.showMessageDialog("Account creation", "You entered an invalid email address, please try again", new Runnable() {
                    @Override
                    public void run() {
                        game.showCreateAccountDialog();
                    }
                });

            } else if (retVal == 5) {

                game.dismissDialog();
                game.showMessageDialog("Account creation", "You entered an invalid username, please try again", new Runnable() {
                    @Override
                    public void run() {
                        game.showCreateAccountDialog();
                    }
                });

            } else if (retVal == 6) {

                game.dismissDialog();
                game.showMessageDialog("Account creation", "A problem occoured whilst creating your account - please try again or later.", new Runnable() {
                    @Override
                    public void run() {
                        game.showCreateAccountDialog();
                    }
                });
            }

            // Only a known reply closes the socket
            if (retVal >= 1 && retVal <= 6) {
                try {
                    socket.close();
                } catch (Throwable ex) {
                    // Ignore
                }
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // This is reached after a reply or an exception, but not after the version-mismatch
        // return, which keeps its status message on screen.
        game.dismissDialog();


    }

    public void resetSession() {
        try {
            this.characterName = null;
            this.currentTarget = null;
            // loginSucceeded is cleared only after the 500 ms pause. If enqueueCommand throws, the
            // rest of this block is skipped and loginSucceeded keeps its value.
            enqueueCommand(20);
            try {
                Thread.sleep(500);
            } catch (Throwable ex) {

            }
            loginSucceeded = false;
        } catch (Throwable ex) {

        }
    }


    public void removeItem(Item item, int fromSlot) {
        try {
            enqueue(45, item.getKey(), fromSlot);
            // The server is told first, then the local copy changes. The item is recorded under
            // the slot it left.
            itemsById.put(fromSlot, item);

            // Actually remove it from player inventory
            Item carried = getItem(item.getKey());
            carried.setTier(carried.getTier() - 1);
            // The name entry is removed only when the tier reaches exactly 0.
            if (carried.getTier() == 0) {
                itemsByName.remove(carried.getKey());
            }

            EventBus.getDefault().post(new ItemEvent(carried));
            WinterSun.getInstance().refreshEquipmentIcon();
        } catch (Throwable e) {
            DebugLog.logError(e);
        }
    }


    /**
     * Move to a location
     */
    public final void moveTo(double wx, double wy) {
        try {
            // Health of 1.0 or more counts as alive. For example, 0.5 blocks movement unless the
            // player can move when dead.
            if (player.getHealth() >= 1.0 || player.canMoveWhenDead()) {
                enqueue(4, wx, wy);
            } else {
                game.showToast("You cannot move when you are dead, you will be resurrected in a few minutes");
            }
        } catch (IOException ex) {
            Log.e("wintersun", ex.getMessage(), ex);
        }
    }

        
    /**
     * A cache for quest records
     */
    public ItemGroup[] getQuests() {
        // Once built, the array is returned as is. Later changes to ignoredNames or npcDataByKey
        // are not reflected while cachedRecords is set.
        if (cachedRecords != null) {
            return cachedRecords;
        }

        ItemGroup[] array = new ItemGroup[ignoredNames.size()];
        int x = 0;

        synchronized (ignoredNames) {
            for (String s : ignoredNames) {
                ItemGroup g = npcDataByKey.get(s);
                if (g == null) {
                    DebugLog.logInfo("Nothing known about quest:" + s);
                }
                // Unknown keys leave a null slot, so callers must allow null entries.
                array[x++] = g;
            }
        }

        cachedRecords = array;

        return array;
    }

    /**
     * Requires split.length >= 2, since only IOException is caught. split[0] is ignored, split[1]
     * is the recipient, and the rest is joined with single spaces. For example, ["/msg", "bob",
     * "hi", "there"] sends "hi there" to "bob".
     */
    public void sendMessage(String[] split) {
        String message = "";
        for (int i = 2; i < split.length; i++) {
            message += " " + split[i];
        }
        message = message.trim();

        try {
            enqueue(305, split[1], message);
        } catch (IOException ex) {
            Log.e("wintersun", ex.getMessage(), ex);
        }
    }


    /**
     * Store this RPG packets opcode and args
     */
    public class Packet {
        Object[] args;
        int code;

        /**
         * The varargs array is kept as passed, without copying.
         */
        public Packet(int code, Object... args) {
            this.args = args;
            this.code = code;
        }


    }


    /**
     * Sort an Item list by quantity
     */
    public class EntryComparator implements Comparator<Item> {

        /**
         * Orders items by quantity, highest first, then by display name in ascending order. For
         * example, quantities 5 and 3 put the 5 first.
         */
        @Override
        public int compare(Item object1, Item object2) {
            int compare = object2.getQuantity() - object1.getQuantity();
            if (compare == 0) {
                compare = object1.getDisplayName().compareTo(object2.getDisplayName());
            }
            return compare;
        }

    }


    /**
     * This map is static and so shared by every connection. Sending the same actor again replaces
     * its earlier callback.
     */
    private static final ConcurrentHashMap<Actor, Runnable> npcCallbacks = new ConcurrentHashMap<>();

    public final void sendCharacter(Actor c, Runnable callback)  {

        npcCallbacks.put(c, callback);

        try {
            enqueue(24, c.getId(), c.getName());
        } catch (IOException ex) {
            Log.e("wintersun", ex.getMessage(), ex);
        }
    }


    public final void sendText3(String message)  {
        try {
            enqueue(5, message);
        } catch (IOException ex) {
            Log.e("wintersun", ex.getMessage(), ex);
        }
    }



}
