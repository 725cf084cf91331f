/*
 * Tests the plug-in end to end through Server, which enables it from plugin.yml in a temporary
 * folder and dispatches nsvc command lines as a player or as the console. Before each test the
 * VirtualChestData singleton is cleared by reflection and a new server is built, so each test
 * begins with only what its folder holds. Results are checked through chests looked up by name,
 * their serialized items and the text of data.yml. Time moves only when a test calls the
 * scheduler's advance with a number of ticks.
 */
package afkx.nsvc;

import static afkx.nsvc.VirtualChest.Size.LARGE;
import static afkx.nsvc.VirtualChest.Size.SMALL;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;

import net.kyori.adventure.nbt.*;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class VirtualChestPluginTest {
    /**
     * Serialized form of five diamonds, compared against serializeItems results and open inventory
     * slots.
     */
    static final Map<String, Object> DIAMONDS = Map.of("type", "DIAMOND", "amount", 5);
    /**
     * Steve's offline-mode UUID as text, the same value that the Player created by join derives
     * from the name.
     */
    static final String STEVE = new Player("Steve").getUniqueId().toString();

    @TempDir
    File dir;
    Server server;
    Player steve;

    // enables the plug-in afresh, as a restarted server does
    @BeforeEach
    void start() throws Exception {
        Field instance = VirtualChestData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Without this reset, getInstance would hand back the previous test's chests.
        instance.set(null, null);
        // Building the server runs onEnable, which reads whatever files are already in dir.
        server = new Server(dir);
        steve = server.join("Steve");
    }

    /**
     * Dispatches as Steve; the result is false only when the command fell back to its usage.
     */
    boolean steve(String args) { return server.dispatchCommand(steve, "nsvc " + args); }
    VirtualChest chest(String name) { return VirtualChestData.getInstance().getChest(name); }
    String dataYml() throws IOException { return Files.readString(new File(dir, "plugins/NSVirtualChest/data.yml").toPath()); }

    @Test
    void enableLoadsDataYml() throws Exception {
        // Mine gives every field, while Pub gives only its public flag, so the last assertion
        // shows the size defaulting to LARGE and items to none.
        Files.writeString(new File(dir, "plugins/NSVirtualChest/data.yml").toPath(), "chests:\n  Mine: {size: SMALL, owner: " + STEVE
                + ", items: {'0': {type: DIAMOND, amount: 5}, '26': {type: STONE, amount: 1}}}\n  Pub: {public: true}\n");
        // start runs again so that enabling sees the file written above; the server from
        // @BeforeEach was enabled before the file existed.
        start();
        VirtualChest mine = chest("Mine");
        assertEquals(List.of(SMALL, STEVE, false), List.of(mine.getSize(), mine.getOwner().toString(), mine.isPublic()));
        assertEquals(Map.of(0, DIAMONDS, 26, Map.of("type", "STONE", "amount", 1)), mine.serializeItems());
        assertEquals(List.of(LARGE, true, Map.of()), List.of(chest("Pub").getSize(), chest("Pub").isPublic(), chest("Pub").serializeItems()));
    }

    @Test
    void closeStoresItemsSavedLaterAndStopSaves() throws Exception {
        steve("allplayer create Box");
        steve("allplayer open Box");
        // Puts the stack straight into the open inventory, the way a player would drag it in.
        steve.getOpenInventory().setItem(0, new ItemStack(Material.DIAMOND, 5));
        steve.closeInventory();
        // Closing copies the items into the chest at once, before any save.
        assertEquals(Map.of(0, DIAMONDS), chest("Box").serializeItems());
        // After 599 ticks data.yml still lacks the diamonds; the 600th tick writes them.
        server.getScheduler().advance(599);
        assertFalse(dataYml().contains("DIAMOND"));
        server.getScheduler().advance(1);
        assertTrue(dataYml().contains("DIAMOND"));
        // Reopening the chest shows the items that were kept.
        steve("allplayer open Box");
        assertEquals(DIAMONDS, steve.getOpenInventory().getContents()[0].serialize());
        steve.getOpenInventory().setItem(1, new ItemStack(Material.STONE, 1));
        // The stone is only in the still-open inventory, so finding it in data.yml shows that
        // onDisable saves open inventories.
        server.stop();
        assertTrue(dataYml().contains("STONE"));
    }

    @Test
    void convertsOldNbtFile() throws Exception {
        // The older storage: a gzip NBT file in the world folder holding a list of chest
        // compounds.
        File file = new File(dir, "world/nsvc_virtualchests.dat");
        file.getParentFile().mkdirs();
        // Pub has a lower-case size; Mine has no size and a deletion mark started at time 1234.
        BinaryTagIO.writer().write(CompoundBinaryTag.builder().put("chests", ListBinaryTag.from(List.of(
                CompoundBinaryTag.builder().putString("name", "Pub").putString("size", "small").putBoolean("public", true).build(),
                CompoundBinaryTag.builder().putString("name", "Mine").putString("owner", STEVE)
                        .putBoolean("pendingDeletion", true).putLong("deletionStartTime", 1234).build()))).build(),
                file.toPath(), BinaryTagIO.Compression.GZIP);
        start();
        assertEquals(List.of(SMALL, true), List.of(chest("Pub").getSize(), chest("Pub").isPublic()));
        VirtualChest mine = chest("Mine");
        // A missing size becomes LARGE and a missing public flag false, while the deletion mark
        // and its time carry over.
        assertEquals(List.of(LARGE, STEVE, false, true, 1234L),
                List.of(mine.getSize(), mine.getOwner().toString(), mine.isPublic(), mine.isPendingDeletion(), mine.getDeletionStartTime()));
        assertTrue(dataYml().contains("Pub:") && dataYml().contains(STEVE));
        // The converted file is renamed with .old appended, so it is not converted again.
        assertTrue(new File(dir, "world/nsvc_virtualchests.dat.old").exists() && !file.exists());
    }

    @Test
    void createAndItsRefusals() throws Exception {
        steve("allplayer create Pub small");
        // The name is taken, so this is refused, and Pub stays small and public.
        steve("Steve create Pub");
        // An unknown size creates nothing.
        steve("allplayer create Huge huge");
        // Alex is not online, so even the console cannot create a private chest for him.
        server.dispatchCommand(server.getConsoleSender(), "nsvc Alex create Gone");
        assertEquals(List.of(SMALL, true), List.of(chest("Pub").getSize(), chest("Pub").isPublic()));
        assertTrue(dataYml().contains("Pub:"));
        assertNull(chest("Huge"));
        assertNull(chest("Gone"));
        // A missing chest name returns false, the usage case.
        assertFalse(steve("allplayer create"));
    }

    @Test
    void onlyAdminsNameOthersAndDeleteAtOnce() {
        Player alex = server.join("Alex");
        // Alex is not op, so naming Steve as the target is refused.
        server.dispatchCommand(alex, "nsvc Steve create A");
        assertNull(chest("A"));
        // A player's permissions follow the op flag here, so op grants nsvc.admin.
        alex.setOp(true);
        server.dispatchCommand(alex, "nsvc Steve create A");
        assertEquals(List.of(LARGE, false, STEVE), List.of(chest("A").getSize(), chest("A").isPublic(), chest("A").getOwner().toString()));
        // The console holds every permission, so delete removes the chest at once with no mark.
        server.dispatchCommand(server.getConsoleSender(), "nsvc Steve delete A");
        assertNull(chest("A"));
    }

    @Test
    void listShowsTargetsChests() {
        steve("allplayer create Pub small");
        steve("Steve create Mine");
        // Steve is no admin, so deleting a public chest only marks it.
        steve("allplayer delete Pub");
        List<String> messages = new ArrayList<>();
        // A sender that collects its messages; only the public Pub is listed for allplayer, with
        // its mark, while the private Mine is not.
        server.dispatchCommand(new CommandSender("CONSOLE") {
            @Override
            public void sendMessage(String message) { messages.add(message); }
        }, "nsvc allplayer list");
        assertEquals(List.of("- Pub（27 格） [等待删除]"), messages);
    }

    @Test
    void playersDeletePrivateOnRepeatAndPublicAfterWaitUnlessCancelled() {
        steve("Steve create Mine");
        // The first delete marks the private chest.
        steve("Steve delete Mine");
        // Moves the mark 61 seconds into the past, beyond the 60 seconds that the confirm message
        // names.
        chest("Mine").setPendingDeletion(true, System.currentTimeMillis() - 61000);
        server.getScheduler().advance(20);
        // The chest survives this delete and is still marked, so the ticks must have cleared the
        // expired mark and this delete set a new one.
        steve("Steve delete Mine");
        assertTrue(chest("Mine").isPendingDeletion());
        // Repeating delete while the new mark holds removes the private chest.
        steve("Steve delete Mine");
        assertNull(chest("Mine"));
        steve("allplayer create Pub");
        steve("allplayer delete Pub");
        // Repeating delete on a marked public chest is refused rather than deleting it.
        steve("allplayer delete Pub");
        // close clears the mark.
        steve("allplayer delete Pub close");
        assertFalse(chest("Pub").isPendingDeletion());
        steve("allplayer delete Pub");
        server.getScheduler().advance(20);
        // A mark at time 0 lies far in the past, so the next 20 ticks delete the public chest.
        chest("Pub").setPendingDeletion(true, 0);
        server.getScheduler().advance(20);
        assertNull(chest("Pub"));
    }

    @Test
    void tabCompletesEachWord() {
        steve("allplayer create Pub");
        // The trailing space makes an empty last word that every option matches: allplayer first,
        // then each online player.
        assertEquals(List.of("allplayer", "Steve"), server.tabComplete(steve, "nsvc "));
        assertEquals(List.of("open"), server.tabComplete(steve, "nsvc allplayer o"));
        // For allplayer only public chests are offered.
        assertEquals(List.of("Pub"), server.tabComplete(steve, "nsvc allplayer delete "));
        // The typed S matches small, ignoring case.
        assertEquals(List.of("small"), server.tabComplete(steve, "nsvc allplayer create X S"));
    }
}
