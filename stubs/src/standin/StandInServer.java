// Stand-in for the Minecraft server that hosts GalbeLix, which is not rebuilt here: it does the server's part
// and no more. It reads plugin.yml, creates the plugin's main class, gives it its data folder and enables it,
// with Vault and an in-memory economy unless started with --no-vault. Then it takes player actions, one a
// line, until end of input or "stop", and disables the plugin. Tests call the same methods.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Directional;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Each action line is split on whitespace and dispatched on its first word; a missing word or a
 * bad number throws, and main prints that with the action list and reads on. Place, break, use,
 * click and hopper moves fire the matching Bukkit event through call, then do the game's own part
 * only when no listener cancelled it. Time passes only through tick, which drives the scheduler
 * and the hoppers, and the economy field stays null when Vault is left out.
 */
public class StandInServer {
    private static final String ACTIONS = "join NAME [op] | cmd NAME|console COMMAND ARGS... | tab NAME COMMAND ARGS... | "
            + "give NAME MATERIAL AMOUNT | hold NAME SLOT | sneak NAME on|off | place|break|use NAME X Y Z | click NAME SLOT | "
            + "menu NAME | inv NAME | setblock X Y Z MATERIAL [FACING] | fill X Y Z MATERIAL AMOUNT | block X Y Z | "
            + "spawn ENTITY X Y Z [HEALTH] | entities | drops | tick N | stop";

    private final Server server;
    private final World world;
    private final JavaPlugin plugin;
    private final MemoryEconomy economy;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) { server.print("[CONSOLE] " + message); }
        public boolean hasPermission(String permission) { return true; }
        public String getName() { return "CONSOLE"; }
    };
    private long ticks;

    public StandInServer(File dataFolder, boolean vault, PrintStream out) throws Exception {
        server = new Server(out);
        Bukkit.setServer(server);
        world = server.createWorld("world");
        if (vault) {
            Plugin vaultPlugin = () -> "Vault";
            server.getPluginManager().addPlugin(vaultPlugin);
            economy = new MemoryEconomy();
            server.getServicesManager().register(Economy.class, economy, vaultPlugin, ServicePriority.Normal);
        } else {
            economy = null;
        }
        YamlConfiguration description = new YamlConfiguration();
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(description, dataFolder);
        server.getPluginManager().addPlugin(plugin);
        plugin.onEnable();
    }

    /** Arguments: [DATA_FOLDER] [--no-vault]; the data folder defaults to run/plugins/GalbeLix. */
    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        String folder = options.stream().filter(arg -> !arg.startsWith("--")).findFirst().orElse("run/plugins/GalbeLix");
        StandInServer stand = new StandInServer(new File(folder), !options.contains("--no-vault"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            try {
                stand.run(line);
            } catch (RuntimeException ex) {
                System.out.println("Cannot do that: " + ex + ". Actions: " + ACTIONS);
            }
        }
        stand.stop();
    }

    public Server server() { return server; }
    public World world() { return world; }
    public JavaPlugin plugin() { return plugin; }
    public MemoryEconomy economy() { return economy; }

    public void run(String line) {
        String[] w = line.strip().split("\\s+");
        switch (w[0]) {
            case "" -> { }
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "cmd" -> command(w[1], w[2], Arrays.copyOfRange(w, 3, w.length));
            case "tab" -> {
                // A line that ends in a space asks for the next word, as a player's trailing space does.
                List<String> args = new ArrayList<>(Arrays.asList(w).subList(3, w.length));
                if (args.isEmpty() || Character.isWhitespace(line.charAt(line.length() - 1))) args.add("");
                print(String.join(" ", tab(w[1], w[2], args.toArray(String[]::new))));
            }
            case "give" -> give(w[1], Material.valueOf(w[2].toUpperCase()), Integer.parseInt(w[3]));
            case "hold" -> player(w[1]).getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "sneak" -> player(w[1]).setSneaking(w[2].equals("on"));
            case "place" -> place(player(w[1]), block(w, 2));
            case "break" -> breakBlock(player(w[1]), block(w, 2));
            case "use" -> use(player(w[1]), block(w, 2));
            case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
            case "menu" -> menu(player(w[1]));
            case "inv" -> inventory(player(w[1]));
            case "setblock" -> setBlock(block(w, 1), Material.valueOf(w[4].toUpperCase()), w.length > 5 ? BlockFace.valueOf(w[5].toUpperCase()) : null);
            case "fill" -> fill(block(w, 1), Material.valueOf(w[4].toUpperCase()), Integer.parseInt(w[5]));
            case "block" -> describeBlock(block(w, 1));
            case "spawn" -> spawn(EntityType.valueOf(w[1].toUpperCase()), block(w, 2), w.length > 5 ? Double.parseDouble(w[5]) : 20);
            case "entities" -> entities();
            case "drops" -> drops();
            case "tick" -> tick(Integer.parseInt(w[1]));
            default -> print("Unknown action " + w[0] + ". Actions: " + ACTIONS);
        }
    }

    /** The same name always gets the same UUID, as on an offline-mode server; a second join is a rejoin. */
    public Player join(String name, boolean op) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = server.getOfflinePlayer(id) instanceof Player known ? known : new Player(name, id, new Location(world, 0.5, 64, 0.5));
        player.setOp(op);
        server.addPlayer(player);
        call(new PlayerJoinEvent(player));
        return player;
    }

    public Player player(String name) {
        for (Player player : server.getOnlinePlayers()) if (player.getName().equals(name)) return player;
        throw new IllegalArgumentException("no player named " + name + " has joined");
    }

    public void command(String senderName, String label, String... args) {
        PluginCommand command = plugin.getCommand(label);
        if (command == null) print("Unknown command " + label + ".");
        else command.execute(senderName.equals("console") ? console : player(senderName), label, args);
    }

    public List<String> tab(String name, String label, String... args) {
        return plugin.getCommand(label).tabComplete(player(name), label, args);
    }

    public void give(String name, Material material, int amount) {
        for (ItemStack rest : player(name).getInventory().addItem(new ItemStack(material, amount)).values()) {
            print(rest.getAmount() + " " + material + " did not fit.");
        }
    }

    /** The block is set first, facing the player where it has a facing; a cancelled placement takes it back. */
    public void place(Player player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand == null || !hand.getType().isBlock()) {
            print(player.getName() + " holds no block.");
            return;
        }
        if (block.getType() != Material.AIR) {
            print("That block is taken.");
            return;
        }
        block.setType(hand.getType());
        // Every directional block is turned to face the player here, whereas in the game some,
        // such as hoppers, take their facing from the clicked face.
        if (block.getBlockData() instanceof Directional directional) directional.setFacing(player.getFacing().getOppositeFace());
        BlockPlaceEvent event = call(new BlockPlaceEvent(block, hand, player));
        if (event.isCancelled()) {
            block.setType(Material.AIR);
            return;
        }
        hand.setAmount(hand.getAmount() - 1);
        if (hand.getAmount() <= 0) player.getInventory().setItem(player.getInventory().getHeldItemSlot(), null);
    }

    public void breakBlock(Player player, Block block) {
        if (block.getType() == Material.AIR) return;
        BlockBreakEvent event = call(new BlockBreakEvent(block, player));
        if (event.isCancelled()) return;
        // The drop is always one item of the block's own material, where the game's loot tables
        // can give another item, more than one or none.
        if (event.isDropItems()) world.dropItemNaturally(block.getLocation(), new ItemStack(block.getType()));
        block.setType(Material.AIR);
    }

    /** A right-click; left uncancelled with a block in hand, it places that block on the clicked block's top. */
    public void use(Player player, Block block) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        PlayerInteractEvent event = call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand, block, EquipmentSlot.HAND));
        if (!event.isCancelled() && hand != null && hand.getType().isBlock()) place(player, block.getRelative(BlockFace.UP));
    }

    /** Raw slots count the menu's slots first, then the player's 36; left uncancelled, a click swaps the
     *  slot's stack with the one on the cursor, as a left click does. */
    public void click(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (call(new InventoryClickEvent(view, rawSlot, player)).isCancelled()) return;
        int top = view.getTopInventory().getSize();
        Inventory inventory = rawSlot < top ? view.getTopInventory() : view.getBottomInventory();
        int slot = rawSlot < top ? rawSlot : rawSlot - top;
        ItemStack picked = inventory.getItem(slot);
        // Stacks of the same kind are swapped here, not merged as a real left click merges them.
        inventory.setItem(slot, player.getItemOnCursor());
        player.setItemOnCursor(picked);
    }

    public void menu(Player player) {
        Inventory top = player.getOpenInventory().getTopInventory();
        print(player.getOpenInventory().getTitle());
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && item.getType() != Material.BLACK_STAINED_GLASS_PANE) print("  " + slot + " " + describe(item));
        }
    }

    public void inventory(Player player) {
        print(player.getName() + "'s inventory, holding slot " + player.getInventory().getHeldItemSlot() + ":");
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null) print("  " + slot + " " + describe(item));
        }
        if (player.getItemOnCursor() != null) print("  cursor " + describe(player.getItemOnCursor()));
    }

    public void setBlock(Block block, Material material, BlockFace facing) {
        block.setType(material);
        if (facing != null && block.getBlockData() instanceof Directional directional) directional.setFacing(facing);
    }

    public void fill(Block block, Material material, int amount) {
        Inventory inventory = block.inventory();
        if (inventory == null) print(block.getType() + " holds no items.");
        else for (ItemStack rest : inventory.addItem(new ItemStack(material, amount)).values()) print(rest.getAmount() + " did not fit.");
    }

    public void describeBlock(Block block) {
        StringBuilder text = new StringBuilder(block.getType().name());
        if (block.getBlockData() instanceof Directional directional) text.append(" facing ").append(directional.getFacing());
        if (block.inventory() != null) {
            text.append(" holds");
            for (ItemStack item : block.inventory().getContents()) if (item != null) text.append(" ").append(describe(item)).append(";");
        }
        print(text);
    }

    public LivingEntity spawn(EntityType type, Block block, double health) {
        return world.addEntity(new LivingEntity(type, block.getLocation().add(0.5, 0, 0.5), health));
    }

    public void entities() {
        for (Entity entity : world.getEntities()) {
            if (entity instanceof LivingEntity living && !(entity instanceof Player)) {
                print(entity.getType() + " at " + where(entity) + " health " + living.getHealth());
            }
        }
    }

    public void drops() {
        for (Entity entity : world.getEntities()) if (entity instanceof Item item) print(describe(item.getItemStack()) + " at " + where(item));
    }

    /** Runs the scheduler and vanilla hoppers, then prints the particles and sounds spawned, counted by kind. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.getScheduler().tick();
            // All hoppers move together on every eighth tick of this server's own count, whereas
            // in the game each hopper keeps its own eight-tick cooldown.
            if (++ticks % 8 == 0) moveHoppers();
        }
        Map<String, Integer> effects = world.takeEffects();
        print(effects.isEmpty() ? "No particles or sounds." : effects.toString());
    }

    public void stop() {
        plugin.onDisable();
        print("Stopped.");
    }

    /** Every 8 ticks a vanilla hopper pushes one item into the container it faces and pulls one from above. */
    private void moveHoppers() {
        for (Block block : world.blocks()) {
            if (block.getType() != Material.HOPPER) continue;
            moveOne(block.inventory(), block.getRelative(((Directional) block.getBlockData()).getFacing()).inventory(), true);
            moveOne(block.getRelative(BlockFace.UP).inventory(), block.inventory(), false);
        }
    }

    private void moveOne(Inventory from, Inventory to, boolean sourceInitiated) {
        if (from == null || to == null) return;
        for (int slot = 0; slot < from.getSize(); slot++) {
            ItemStack stack = from.getItem(slot);
            if (stack == null) continue;
            ItemStack one = stack.clone();
            one.setAmount(1);
            if (call(new InventoryMoveItemEvent(from, one, to, sourceInitiated)).isCancelled() || !to.addItem(one).isEmpty()) return;
            stack.setAmount(stack.getAmount() - 1);
            if (stack.getAmount() == 0) from.setItem(slot, null);
            return;
        }
    }

    private <T extends Event> T call(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private Block block(String[] words, int from) {
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private String where(Entity entity) {
        Location location = entity.getLocation();
        return location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ();
    }

    private String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (!item.hasItemMeta()) return text.toString();
        ItemMeta meta = item.getItemMeta();
        if (!meta.getDisplayName().isBlank()) text.append(" ").append(meta.getDisplayName());
        if (meta instanceof BookMeta book && book.getTitle() != null) text.append(" ").append(book.getTitle());
        if (meta.getLore() != null) for (String line : meta.getLore()) text.append(" | ").append(line);
        return text.toString();
    }

    private void print(Object text) { server.print(String.valueOf(text)); }
}
