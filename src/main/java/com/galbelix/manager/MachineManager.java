/*
 * Keeps the registry of machine types, recipes, sell prices and placed machines read from YAML,
 * and advances the placed machines each time tick is called. A tick first moves items through
 * hoppers: into order boards, into machine inputs, and out of machine outputs into a hopper below.
 * It then visits a round-robin slice of machines and runs their category behaviour: miners gather
 * from nearby sources, killers hit mobs in front of them, processors consume inputs and later
 * yield outputs, sellers turn stored items into money, and sources only show visuals. Cooldowns
 * and recipe timers drop by the processing.tick-interval value on each visit. loadAll has to run
 * first, because recipes and placed machines that name an unknown type are discarded while
 * loading.
 */
package com.galbelix.manager;

import com.galbelix.GalbeLixPlugin;
import com.galbelix.model.MachineCategory;
import com.galbelix.model.MachineType;
import com.galbelix.model.PlacedMachine;
import com.galbelix.model.Recipe;
import com.galbelix.model.WeightedOutput;
import com.galbelix.util.LocationKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class MachineManager {
    private final GalbeLixPlugin plugin;
    /**
     * Machine types keyed by their machines.yml section id, kept in load order. Lookups here are
     * case-sensitive, but recipe-to-machine matching elsewhere uses equalsIgnoreCase.
     */
    private final Map<String, MachineType> types = new LinkedHashMap<>();
    /**
     * Recipes in load order. The order matters because firstRecipeFor returns the first matching
     * entry as a processor's default recipe.
     */
    private final Map<String, Recipe> recipes = new LinkedHashMap<>();
    /**
     * Placed machines keyed by LocationKey string. This map is shared live through placedMachines,
     * and its iteration order sets the round-robin order used by tick.
     */
    private final Map<String, PlacedMachine> machines = new LinkedHashMap<>();
    /**
     * Last area-preview time per player, in epoch milliseconds, used to enforce the preview
     * cooldown.
     */
    private final Map<UUID, Long> areaPreviewCooldowns = new HashMap<>();
    /**
     * Vanilla sell prices, already multiplied by economy.sell-price-multiplier when they were
     * loaded.
     */
    private final Map<Material, Double> sellPrices = new EnumMap<>(Material.class);
    /**
     * Custom item sell prices. loadSellPrices stores the keys lower-cased.
     */
    private final Map<String, Double> customSellPrices = new LinkedHashMap<>();
    /**
     * Index into the per-call snapshot of machines. It carries over between tick calls so a
     * per-tick limit spreads the work. Because the snapshot is rebuilt every call, adding or
     * removing machines shifts which machine the index lands on.
     */
    private int machineTickCursor;

    public MachineManager(GalbeLixPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The order is required. Recipes are skipped unless their machine id is already in types.
     * Placed machines are skipped for unknown types, and processors need recipes loaded to pick a
     * default. loadPlacedMachines clears the machines map itself, so it is not cleared here.
     */
    public void loadAll() {
        types.clear();
        recipes.clear();
        sellPrices.clear();
        customSellPrices.clear();
        loadMachineTypes();
        loadRecipes();
        loadSellPrices();
        loadPlacedMachines();
    }

    /**
     * Both accessors return live views of the map values, so they reflect later reloads.
     */
    public Collection<MachineType> types() { return types.values(); }
    public Collection<Recipe> recipes() { return recipes.values(); }
    /**
     * Matches recipes to the machine id case-insensitively and keeps load order. The result is an
     * empty list when nothing matches.
     */
    public List<Recipe> recipesForMachine(String machineId) {
        List<Recipe> list = new ArrayList<>();
        for (Recipe recipe : recipes.values()) if (recipe.machineId().equalsIgnoreCase(machineId)) list.add(recipe);
        return list;
    }
    public MachineType type(String id) { return types.get(id); }
    public Recipe recipe(String id) { return recipes.get(id); }
    /**
     * Returns the id of the first recipe, in load order, whose machine id matches
     * case-insensitively, or null if there is none. This is used as the default selection for
     * processors.
     */
    private String firstRecipeFor(String machineId) {
        for (Recipe recipe : recipes.values()) if (recipe.machineId().equalsIgnoreCase(machineId)) return recipe.id();
        return null;
    }
    public PlacedMachine machineAt(Location location) { return machines.get(LocationKey.of(location)); }
    /**
     * Returns the internal map itself rather than a copy, so callers that change it directly
     * change what tick processes and what gets saved.
     */
    public Map<String, PlacedMachine> placedMachines() { return machines; }

    /**
     * Fails for an unknown type id or an occupied location key. The facing is normalised to one of
     * the four horizontal directions, and processors start with their first recipe selected.
     * Unlike rotateMachine and removeMachine, this does not call savePlacedMachines, so the new
     * machine reaches disk on the next save.
     */
    public boolean placeMachine(Player owner, Location location, String machineId, BlockFace facing) {
        MachineType type = types.get(machineId);
        if (type == null) return false;
        String key = LocationKey.of(location);
        if (machines.containsKey(key)) return false;

        PlacedMachine machine = new PlacedMachine(key, owner.getUniqueId(), machineId);
        machine.facing(horizontalFacing(facing));
        if (type.category() == MachineCategory.PROCESSOR) machine.selectedRecipeId(firstRecipeFor(machineId));
        machines.put(key, machine);
        applyBlockFacing(location.getBlock(), machine.facing());
        return true;
    }

    /**
     * Fails only when the stored key cannot be turned back into a location. Otherwise it turns the
     * machine one step clockwise, updates the block, and persists all machines.
     */
    public boolean rotateMachine(PlacedMachine machine) {
        Location loc = LocationKey.from(machine.locationKey());
        if (loc == null) return false;
        machine.facing(nextClockwise(machine.facing()));
        applyBlockFacing(loc.getBlock(), machine.facing());
        savePlacedMachines();
        return true;
    }

    /**
     * Only blocks whose data is Directional are turned. The false argument applies the new data
     * without a physics update.
     */
    private void applyBlockFacing(Block block, BlockFace facing) {
        BlockData data = block.getBlockData();
        if (data instanceof Directional directional) {
            directional.setFacing(horizontalFacing(facing));
            block.setBlockData(directional, false);
        }
    }

    /**
     * Cycles NORTH, EAST, SOUTH, WEST and back to NORTH. Any non-horizontal face is first
     * normalised to NORTH, so for example UP becomes EAST. The default branch cannot be reached
     * after normalisation.
     */
    private BlockFace nextClockwise(BlockFace face) {
        return switch (horizontalFacing(face)) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            case WEST -> BlockFace.NORTH;
            default -> BlockFace.NORTH;
        };
    }

    private BlockFace horizontalFacing(BlockFace face) {
        // Anything other than the four cardinal faces, including null, UP, DOWN and the diagonals,
        // becomes NORTH.
        if (face != BlockFace.NORTH && face != BlockFace.SOUTH && face != BlockFace.EAST && face != BlockFace.WEST) return BlockFace.NORTH;
        return face;
    }

    /**
     * Removes the machine at the location. If nothing was there it returns without saving.
     * Otherwise it saves whether or not the contents were dropped.
     */
    public void removeMachine(Location location, boolean dropContents) {
        String key = LocationKey.of(location);
        PlacedMachine machine = machines.remove(key);
        if (machine == null) return;
        if (dropContents) {
            World world = location.getWorld();
            // The drop point sits at the block centre, slightly above the base.
            Location drop = location.clone().add(0.5, 0.8, 0.5);
            // Vanilla input and output are dropped in stacks sized by dropMaterial.
            for (Map.Entry<Material, Integer> e : machine.input().entrySet()) dropMaterial(world, drop, e.getKey(), e.getValue());
            for (Map.Entry<Material, Integer> e : machine.output().entrySet()) dropMaterial(world, drop, e.getKey(), e.getValue());
            for (Map.Entry<String, Integer> e : machine.customInput().entrySet()) {
                int left = e.getValue();
                while (left > 0) {
                    // Custom items are always split into stacks of 64. For example, 150 items are
                    // dropped as 64, 64 and 22.
                    int amount = Math.min(64, left);
                    world.dropItemNaturally(drop, plugin.items().customItem(e.getKey(), amount));
                    left -= amount;
                }
            }
            for (Map.Entry<String, Integer> e : machine.customOutput().entrySet()) {
                int left = e.getValue();
                while (left > 0) {
                    int amount = Math.min(64, left);
                    world.dropItemNaturally(drop, plugin.items().customItem(e.getKey(), amount));
                    left -= amount;
                }
            }
        }
        savePlacedMachines();
    }

    /**
     * The hopper phase covers every machine on every call and is not bound by the per-tick limit
     * applied below.
     */
    public void tick() {
        if (plugin.getConfig().getBoolean("hoppers.enabled", true)) {
            runOrderBoardInput();
            runHopperInput();
            runHopperOutput();
        }

        // Machines are processed from a snapshot list so the round-robin index works over a fixed
        // list for this call.
        List<PlacedMachine> active = new ArrayList<>(machines.values());
        if (active.isEmpty()) return;
        // The default limit equals the machine count, so by default every machine is visited. The
        // limit is never below 1.
        int maxPerTick = Math.max(1, plugin.getConfig().getInt("performance.max-machines-per-tick", active.size()));
        int processed = 0;

        // The second bound stops any machine being visited twice in one call. Example: with 10
        // machines, a limit of 4 and the cursor at 8, machines 8, 9, 0 and 1 are visited and the
        // cursor ends at 2.
        while (processed < maxPerTick && processed < active.size()) {
            if (machineTickCursor >= active.size()) machineTickCursor = 0;
            PlacedMachine machine = active.get(machineTickCursor++);
            processed++;
            MachineType type = types.get(machine.machineId());
            // Unknown or disabled machines still use up a slot of this call's budget.
            if (type == null || !machine.enabled()) continue;
            Location loc = LocationKey.from(machine.locationKey());
            if (loc == null || loc.getWorld() == null) continue;

            // STORAGE and ORDER_BOARD machines have no branch here. They act only through the
            // hopper phase.
            if (type.category() == MachineCategory.MINER) tickMiner(machine, type, loc);
            else if (type.category() == MachineCategory.KILLER) tickKiller(machine, type, loc);
            else if (type.category() == MachineCategory.PROCESSOR) tickProcessor(machine, type, loc);
            else if (type.category() == MachineCategory.SELLER) tickSeller(machine, type, loc);
            else if (type.category() == MachineCategory.SOURCE) tickSource(machine, type, loc);
        }
    }

    /**
     * Does nothing but show visuals. The cooldown is clamped at zero, and the interval between
     * effects is at least 20 ticks.
     */
    private void tickSource(PlacedMachine machine, MachineType type, Location loc) {
        if (!plugin.getConfig().getBoolean("sources.visuals-enabled", true)) return;
        if (machine.cooldownTicks() > 0) { machine.cooldownTicks(Math.max(0, machine.cooldownTicks() - tickStep())); return; }
        // By default the effect only shows when the block directly above is air.
        if (plugin.getConfig().getBoolean("sources.only-show-if-above-air", true)
                && loc.getBlock().getRelative(BlockFace.UP).getType() != Material.AIR) return;
        playEffect(type.id(), loc.clone().add(0, 0.45, 0));
        machine.cooldownTicks(Math.max(20, plugin.getConfig().getInt("sources.visual-interval-ticks", 80)));
    }

    /**
     * Does nothing while cooling down or while vanilla output is at capacity. Source machines
     * within range are collected first, each adding its sourceAmount. Then every configured
     * vanilla block in the cube adds one item, and both passes stop once the output is full.
     * Example: level 4 with base range 2 gives range 2 + 3/3 = 3.
     */
    private void tickMiner(PlacedMachine machine, MachineType type, Location loc) {
        if (machine.cooldownTicks() > 0) { machine.cooldownTicks(machine.cooldownTicks() - tickStep()); return; }
        int capacity = minerCapacity(type, machine);
        if (total(machine.output()) >= capacity) return;

        int range = minerRange(type, machine);
        int mined = 0;

        for (PlacedMachine source : nearbySources(loc, range)) {
            MachineType sourceType = types.get(source.machineId());
            if (sourceType == null || sourceType.sourceOutput() == null) continue;
            mined += addVanilla(machine.output(), sourceType.sourceOutput(), sourceType.sourceAmount(), capacity);
            if (total(machine.output()) >= capacity) break;
        }

        if (total(machine.output()) < capacity) {
            for (Material material : nearbyVanillaSourceOutputs(loc, range)) {
                mined += addVanilla(machine.output(), material, 1, capacity);
                if (total(machine.output()) >= capacity) break;
            }
        }

        // When nothing was gathered, no cooldown is set, so the miner tries again on its next
        // visit.
        if (mined <= 0) return;
        plugin.stats().recordProcessed(machine.owner(), mined);
        playEffect(type.id(), loc);
        // The cooldown is only started after a successful gather, and it is at least 20 ticks.
        machine.cooldownTicks(Math.max(20, minerIntervalTicks(type, machine)));
    }

    /**
     * Hits the first non-player living entity in the area in front of the machine. If the hit
     * would bring health to zero or below, configured drops go into the output and the entity is
     * removed. Otherwise it only takes damage. Example: at 1.5 damage, a mob with 4 health is
     * damaged, while one with 1.5 health is removed.
     */
    private void tickKiller(PlacedMachine machine, MachineType type, Location loc) {
        if (!plugin.getConfig().getBoolean("auto-killer.enabled", true)) return;
        if (machine.cooldownTicks() > 0) { machine.cooldownTicks(Math.max(0, machine.cooldownTicks() - tickStep())); return; }

        int capacity = killerCapacity(type, machine);
        if (total(machine.output()) >= capacity) return;

        // The area dimensions come from config, not from the machine level.
        List<Block> area = frontAreaBlocks(loc, machine.facing(),
                plugin.getConfig().getInt("auto-killer.area-width", 2),
                plugin.getConfig().getInt("auto-killer.area-height", 2),
                plugin.getConfig().getInt("auto-killer.area-depth", 2));
        if (area.isEmpty()) return;

        LivingEntity target = firstKillableEntity(area);
        if (target == null) return;

        double damage = killerDamage(type, machine);
        if (damage <= 0) return;
        boolean killed = target.getHealth() <= damage;
        if (killed) {
            int added = addDropsForEntity(machine, type, target.getType(), capacity);
            // If no drops fit and kill-without-configured-drops is off, the mob stays, and no
            // effect or cooldown happens. The same mob is tried again on the next visit.
            if (added <= 0 && !plugin.getConfig().getBoolean("auto-killer.kill-without-configured-drops", false)) return;
            // The entity is removed rather than killed, so its loot comes only from the drops
            // added above.
            target.remove();
        } else {
            target.damage(damage);
        }

        playKillerHitEffect(type.id(), loc, target.getLocation());
        machine.cooldownTicks(killerIntervalTicks(type, machine));
    }

    /**
     * Turns the area into a set of block keys, then scans every entity in the world and returns
     * the first living non-player whose block is in the set. The cost therefore grows with the
     * world's entity count. The caller must pass a non-empty area, because the world is taken from
     * its first block.
     */
    private LivingEntity firstKillableEntity(List<Block> area) {
        Set<String> cells = new HashSet<>();
        for (Block block : area) cells.add(LocationKey.of(block.getLocation()));
        World world = area.get(0).getWorld();

        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof LivingEntity living)) continue;
            if (entity instanceof Player) continue;
            if (!entity.isValid() || entity.isDead()) continue;
            String key = LocationKey.of(entity.getLocation().getBlock().getLocation());
            if (cells.contains(key)) return living;
        }
        return null;
    }

    /**
     * Reads auto-killer.drops.<ENTITY_TYPE> from config, where each key is a material and the
     * value is an amount of at least 1. Filling stops once output capacity is reached. If nothing
     * was added, one item of auto-killer.default-drop is tried instead. The return value is the
     * number of items actually stored.
     */
    private int addDropsForEntity(PlacedMachine machine, MachineType type, EntityType entityType, int capacity) {
        ConfigurationSection sec = plugin.getConfig().getConfigurationSection("auto-killer.drops." + entityType.name());
        int added = 0;
        if (sec != null) {
            for (String materialName : sec.getKeys(false)) {
                Material material = Material.matchMaterial(materialName);
                if (material == null) continue;
                added += addVanilla(machine.output(), material, Math.max(1, sec.getInt(materialName, 1)), capacity);
                if (total(machine.output()) >= capacity) break;
            }
        }
        if (added <= 0) {
            Material fallback = Material.matchMaterial(plugin.getConfig().getString("auto-killer.default-drop", "ROTTEN_FLESH"));
            if (fallback != null) added += addVanilla(machine.output(), fallback, 1, capacity);
        }
        return added;
    }

    /**
     * Works in two phases. While a recipe runs, each visit subtracts tickStep, and the visit that
     * brings the timer to zero or below finishes it and returns, so the next recipe starts on a
     * later visit. Inputs are taken when a recipe starts, not when it finishes. Example: 5 process
     * seconds at level 3 gives 90 ticks, which with a step of 20 finishes on the fifth visit.
     */
    private void tickProcessor(PlacedMachine machine, MachineType type, Location loc) {
        if (machine.remainingTicks() > 0) {
            machine.remainingTicks(machine.remainingTicks() - tickStep());
            if (machine.remainingTicks() <= 0) finishRecipe(machine, type, loc);
            return;
        }

        Recipe recipe = findStartableRecipe(machine, type);
        if (recipe == null) return;
        for (Map.Entry<Material, Integer> entry : recipe.input().entrySet()) {
            removeVanilla(machine.input(), entry.getKey(), entry.getValue());
        }
        machine.activeRecipeId(recipe.id());
        machine.remainingTicks(Math.max(20, adjustedProcessTicks(recipe, machine)));
        playEffect(type.id(), loc);
    }

    /**
     * The active id is cleared before the lookup. A recipe id that no longer exists therefore ends
     * the run and yields nothing.
     */
    private void finishRecipe(PlacedMachine machine, MachineType type, Location loc) {
        Recipe recipe = recipes.get(machine.activeRecipeId());
        machine.activeRecipeId(null);
        if (recipe == null) return;

        // Outputs are bounded by the type's outputCapacity, not by any level-based capacity.
        int capacity = outputCapacity(type);
        for (WeightedOutput output : recipe.outputs()) {
            if (output.chance() <= 0) continue;
            // Chance is a percentage. nextDouble(100.0) lies in [0, 100), so a chance of 100
            // always passes and a chance of 25 passes about a quarter of the time. Entries with a
            // chance of 0 or less were skipped above.
            if (ThreadLocalRandom.current().nextDouble(100.0) <= output.chance()) {
                addVanilla(machine.output(), output.material(), output.amount(), capacity);
            }
        }
        if (recipe.customOutput() != null && !recipe.customOutput().isBlank()) {
            addCustom(machine.customOutput(), recipe.customOutput(), 1, capacity);
        }
        // Stats count the full configured amounts, whether or not the rolls succeeded or capacity
        // trimmed them, and the count is at least 1.
        int made = recipe.outputs().stream().mapToInt(WeightedOutput::amount).sum()
                + (recipe.customOutput() == null || recipe.customOutput().isBlank() ? 0 : 1);
        plugin.stats().recordProcessed(machine.owner(), Math.max(1, made));
        playEffect(type.id(), loc);
    }

    /**
     * Does nothing until the economy reports ready. Every input entry with a positive price is
     * sold in full and removed, while unpriced entries stay in the machine. Example: 32 items at
     * 2.5 each earn 80. Payment and the stats save happen once, for the total.
     */
    private void tickSeller(PlacedMachine machine, MachineType type, Location loc) {
        if (!plugin.economy().ready()) return;
        UUID owner = machine.owner();
        double earned = 0;

        for (Iterator<Map.Entry<Material, Integer>> it = machine.input().entrySet().iterator(); it.hasNext();) {
            Map.Entry<Material, Integer> entry = it.next();
            double price = sellPrices.getOrDefault(entry.getKey(), 0.0);
            if (price <= 0) continue;
            double part = price * entry.getValue();
            earned += part;
            plugin.stats().recordSold(owner, entry.getKey(), entry.getValue(), part);
            it.remove();
        }

        for (Iterator<Map.Entry<String, Integer>> it = machine.customInput().entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Integer> entry = it.next();
            double price = customSellPrices.getOrDefault(entry.getKey(), 0.0);
            if (price <= 0) continue;
            double part = price * entry.getValue();
            earned += part;
            // Custom items are recorded in the stats under CHEST, because the stats call takes a
            // Material.
            plugin.stats().recordSold(owner, Material.CHEST, entry.getValue(), part);
            it.remove();
        }

        if (earned > 0) {
            plugin.economy().add(owner, earned);
            plugin.stats().save();
            playEffect(type.id(), loc);
        }
    }

    /**
     * If no recipe is selected, the first recipe for the type is chosen and stored. The selection
     * is used only if it belongs to this type (case-insensitive), all its inputs are present, and
     * the output has room for it.
     */
    private Recipe findStartableRecipe(PlacedMachine machine, MachineType type) {
        if (machine.selectedRecipeId() == null || machine.selectedRecipeId().isBlank()) {
            machine.selectedRecipeId(firstRecipeFor(type.id()));
        }
        if (machine.selectedRecipeId() == null || machine.selectedRecipeId().isBlank()) return null;
        Recipe selected = recipes.get(machine.selectedRecipeId());
        if (selected == null || !selected.machineId().equalsIgnoreCase(type.id())) return null;
        if (!hasInput(machine.input(), selected.input())) return null;
        if (!hasOutputSpace(machine, type, selected)) return null;
        return selected;
    }

    /**
     * Counts stored vanilla and custom output against outputCapacity, and assumes every weighted
     * output succeeds in full, plus 1 for a custom output, with a minimum of 1. Example: capacity
     * 100, 95 stored, outputs of 4 plus a custom output gives 95 + 5 = 100, which still fits.
     */
    private boolean hasOutputSpace(PlacedMachine machine, MachineType type, Recipe recipe) {
        int capacity = outputCapacity(type);
        int current = total(machine.output()) + totalCustom(machine.customOutput());
        int potential = recipe.outputs().stream().mapToInt(WeightedOutput::amount).sum()
                + (recipe.customOutput() == null || recipe.customOutput().isBlank() ? 0 : 1);
        return current + Math.max(1, potential) <= capacity;
    }

    /**
     * Every needed material must be present in at least the required amount. An empty requirement
     * map always passes.
     */
    private boolean hasInput(Map<Material, Integer> stored, Map<Material, Integer> needed) {
        for (Map.Entry<Material, Integer> entry : needed.entrySet()) {
            if (stored.getOrDefault(entry.getKey(), 0) < entry.getValue()) return false;
        }
        return true;
    }

    /**
     * Sources, killers and order boards take no hopper input. Miners are not skipped here, but
     * isValidInput rejects every item for them. A neighbouring hopper counts only if it is
     * non-directional or points into the machine. For example, a hopper on the machine's north
     * side must face SOUTH. Each qualifying hopper moves at most one slot's worth per call.
     */
    private void runHopperInput() {
        int transferLimit = Math.max(1, plugin.getConfig().getInt("hoppers.items-per-transfer", 8));
        for (PlacedMachine machine : machines.values()) {
            MachineType type = types.get(machine.machineId());
            if (type == null || type.category() == MachineCategory.SOURCE || type.category() == MachineCategory.KILLER || type.category() == MachineCategory.ORDER_BOARD) continue;
            Location loc = LocationKey.from(machine.locationKey());
            if (loc == null || loc.getWorld() == null) continue;
            Block machineBlock = loc.getBlock();

            for (BlockFace face : inputFaces()) {
                Block hopperBlock = machineBlock.getRelative(face);
                if (hopperBlock.getType() != Material.HOPPER) continue;
                BlockData data = hopperBlock.getBlockData();
                if (data instanceof Directional directional && directional.getFacing() != face.getOppositeFace()) continue;
                BlockState state = hopperBlock.getState();
                if (state instanceof Hopper hopper) {
                    moveFromHopperToMachine(hopper.getInventory(), machine, type, transferLimit);
                }
            }
        }
    }


    private void runOrderBoardInput() {
        // Uses orders.hopper-items-per-transfer, falling back to hoppers.items-per-transfer and
        // then to 1, with a minimum of 1.
        int transferLimit = Math.max(1, plugin.getConfig().getInt("orders.hopper-items-per-transfer", plugin.getConfig().getInt("hoppers.items-per-transfer", 1)));
        for (PlacedMachine machine : machines.values()) {
            MachineType type = types.get(machine.machineId());
            if (type == null || type.category() != MachineCategory.ORDER_BOARD) continue;
            // Order boards with no positive selected order id take nothing.
            if (machine.selectedOrderId() <= 0) continue;
            Location loc = LocationKey.from(machine.locationKey());
            if (loc == null || loc.getWorld() == null) continue;
            Block boardBlock = loc.getBlock();

            for (BlockFace face : inputFaces()) {
                Block hopperBlock = boardBlock.getRelative(face);
                if (hopperBlock.getType() != Material.HOPPER) continue;
                BlockData data = hopperBlock.getBlockData();
                if (data instanceof Directional directional && directional.getFacing() != face.getOppositeFace()) continue;
                BlockState state = hopperBlock.getState();
                if (!(state instanceof Hopper hopper)) continue;
                // The first hopper that delivers anything ends this board's turn, so each board
                // accepts at most one delivery per call.
                if (moveHopperToOrderBoard(hopper.getInventory(), machine, transferLimit, loc)) break;
            }
        }
    }

    /**
     * Tries hopper slots in order and offers up to transferLimit items to the owner's selected
     * order. The first slot the order accepts anything from is reduced by the accepted count. The
     * edited array is written back to the hopper, and the method returns true. Slots the order
     * refuses are passed over.
     */
    private boolean moveHopperToOrderBoard(Inventory hopper, PlacedMachine machine, int transferLimit, Location loc) {
        ItemStack[] contents = hopper.getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null || item.getType() == Material.AIR) continue;
            int amount = Math.min(item.getAmount(), transferLimit);
            OrderManager.DeliveryResult result = plugin.orders().deliver(machine.owner(), machine.selectedOrderId(), item.getType(), amount);
            if (result.accepted() <= 0) continue;
            item.setAmount(item.getAmount() - result.accepted());
            if (item.getAmount() <= 0) contents[i] = null;
            hopper.setContents(contents);
            playEffect(machine.machineId(), loc);
            return true;
        }
        return false;
    }

    /**
     * Moves from the first acceptable slot only, then returns. Storage machines take items into
     * their output map, so a hopper underneath can drain them, and use storageCapacity. Other
     * types take items into input, bounded by inputCapacity. Example: capacity 100, 95 held, a
     * stack of 20 and a limit of 8 moves min(20, 8, 5) = 5.
     */
    private void moveFromHopperToMachine(Inventory hopper, PlacedMachine machine, MachineType type, int transferLimit) {
        int capacity = type.category() == MachineCategory.STORAGE ? Math.max(1, type.storageCapacity()) : inputCapacity(type);
        ItemStack[] contents = hopper.getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null || item.getType() == Material.AIR || !isValidInput(machine, type, item)) continue;
            String customId = plugin.items().customId(item);
            // Custom items reach this point only for sellers, because isValidInput rejects them
            // for every other type. Their capacity is counted against custom input alone.
            if (customId != null && type.category() == MachineCategory.SELLER) {
                int current = totalCustom(machine.customInput());
                int canTake = Math.min(Math.min(item.getAmount(), transferLimit), capacity - current);
                // When the machine is full it returns instead of trying later slots, since no slot
                // could fit either.
                if (canTake <= 0) return;
                addCustom(machine.customInput(), customId, canTake, capacity);
                item.setAmount(item.getAmount() - canTake);
                if (item.getAmount() <= 0) contents[i] = null;
                hopper.setContents(contents);
                return;
            }
            Map<Material, Integer> target = type.category() == MachineCategory.STORAGE ? machine.output() : machine.input();
            if (total(target) >= capacity) return;
            int canTake = Math.min(Math.min(item.getAmount(), transferLimit), capacity - total(target));
            if (canTake <= 0) return;
            addVanilla(target, item.getType(), canTake, capacity);
            item.setAmount(item.getAmount() - canTake);
            if (item.getAmount() <= 0) contents[i] = null;
            hopper.setContents(contents);
            return;
        }
    }

    /**
     * Only a hopper directly below is fed. Every category except SOURCE is drained, order boards
     * and killers included.
     */
    private void runHopperOutput() {
        int transferLimit = Math.max(1, plugin.getConfig().getInt("hoppers.items-per-transfer", 8));
        for (PlacedMachine machine : machines.values()) {
            MachineType type = types.get(machine.machineId());
            if (type == null || type.category() == MachineCategory.SOURCE) continue;
            Location loc = LocationKey.from(machine.locationKey());
            if (loc == null || loc.getWorld() == null) continue;
            Block below = loc.getBlock().getRelative(BlockFace.DOWN);
            if (below.getType() != Material.HOPPER) continue;
            BlockState state = below.getState();
            if (state instanceof Hopper hopper) moveMachineOutputToHopper(hopper.getInventory(), machine, transferLimit);
        }
    }

    /**
     * Moves at most one entry per call. Vanilla output is tried first, and custom output only when
     * no vanilla entry moved anything. The moved count is the offered amount minus whatever
     * addItem returned as leftover, and only that many are taken from the machine. Entries are
     * iterated from a copy because removal can delete a key.
     */
    private void moveMachineOutputToHopper(Inventory hopper, PlacedMachine machine, int transferLimit) {
        for (Map.Entry<Material, Integer> entry : new ArrayList<>(machine.output().entrySet())) {
            int amount = Math.min(entry.getValue(), transferLimit);
            if (amount <= 0) continue;
            HashMap<Integer, ItemStack> leftover = hopper.addItem(new ItemStack(entry.getKey(), amount));
            int moved = amount;
            for (ItemStack item : leftover.values()) moved -= item.getAmount();
            if (moved > 0) { removeVanilla(machine.output(), entry.getKey(), moved); return; }
        }

        for (Map.Entry<String, Integer> entry : new ArrayList<>(machine.customOutput().entrySet())) {
            // Custom transfers are capped at 64 as well as at the transfer limit.
            int amount = Math.min(entry.getValue(), Math.min(64, transferLimit));
            if (amount <= 0) continue;
            HashMap<Integer, ItemStack> leftover = hopper.addItem(plugin.items().customItem(entry.getKey(), amount));
            int moved = amount;
            for (ItemStack item : leftover.values()) moved -= item.getAmount();
            // A negative amount makes addCustom subtract. The capacity argument is ignored on that
            // path.
            if (moved > 0) { addCustom(machine.customOutput(), entry.getKey(), -moved, Integer.MAX_VALUE); return; }
        }
    }

    /**
     * Custom items are accepted only by sellers that have a custom price for the id. Storage
     * accepts any vanilla item, sellers accept priced materials, and processors accept only
     * materials in their selected recipe's input. Every other category rejects everything.
     */
    private boolean isValidInput(PlacedMachine machine, MachineType type, ItemStack item) {
        if (type == null || item == null || item.getType() == Material.AIR) return false;
        String customId = plugin.items().customId(item);
        if (customId != null) return type.category() == MachineCategory.SELLER && customSellPrices.containsKey(customId);
        Material material = item.getType();
        if (type.category() == MachineCategory.STORAGE) return true;
        if (type.category() == MachineCategory.SELLER) return sellPrices.containsKey(material);
        if (type.category() != MachineCategory.PROCESSOR) return false;
        if (machine.selectedRecipeId() == null || machine.selectedRecipeId().isBlank()) return false;
        Recipe selected = recipes.get(machine.selectedRecipeId());
        return selected != null && selected.machineId().equalsIgnoreCase(type.id()) && selected.input().containsKey(material);
    }

    /**
     * Returns SOURCE machines in the same world object whose block coordinates each lie within
     * range on every axis, which forms a cube of side 2 * range + 1 around the location.
     */
    private List<PlacedMachine> nearbySources(Location loc, int range) {
        List<PlacedMachine> list = new ArrayList<>();
        for (PlacedMachine machine : machines.values()) {
            MachineType type = types.get(machine.machineId());
            if (type == null || type.category() != MachineCategory.SOURCE) continue;
            Location sourceLoc = LocationKey.from(machine.locationKey());
            if (sourceLoc == null || sourceLoc.getWorld() != loc.getWorld()) continue;
            if (Math.abs(sourceLoc.getBlockX() - loc.getBlockX()) > range
                    || Math.abs(sourceLoc.getBlockY() - loc.getBlockY()) > range
                    || Math.abs(sourceLoc.getBlockZ() - loc.getBlockZ()) > range) continue;
            list.add(machine);
        }
        return list;
    }

    /**
     * Scans every block in the cube and adds one output entry per block that matches a configured
     * source block. Example: range 3 checks 7 * 7 * 7 = 343 blocks. Blocks holding a placed
     * machine are skipped, so source machines counted by nearbySources and the miner's own block
     * add nothing here.
     */
    private List<Material> nearbyVanillaSourceOutputs(Location loc, int range) {
        if (!plugin.getConfig().getBoolean("sources.scan-vanilla-blocks", true)) return List.of();
        World world = loc.getWorld();
        if (world == null) return List.of();
        Map<Material, Material> sourceBlocks = vanillaSourceBlocks();
        if (sourceBlocks.isEmpty()) return List.of();
        List<Material> outputs = new ArrayList<>();
        for (int x = loc.getBlockX() - range; x <= loc.getBlockX() + range; x++) {
            for (int y = loc.getBlockY() - range; y <= loc.getBlockY() + range; y++) {
                for (int z = loc.getBlockZ() - range; z <= loc.getBlockZ() + range; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (machineAt(block.getLocation()) != null) continue;
                    Material output = sourceBlocks.get(block.getType());
                    if (output != null) outputs.add(output);
                }
            }
        }
        return outputs;
    }

    /**
     * Rebuilt from config on each call. With no sources.blocks section, cobblestone maps to
     * itself. A present but empty section yields an empty map, which turns scanning off. Each
     * value names the output material and defaults to the key itself.
     */
    private Map<Material, Material> vanillaSourceBlocks() {
        Map<Material, Material> map = new EnumMap<>(Material.class);
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("sources.blocks");
        if (section == null) { map.put(Material.COBBLESTONE, Material.COBBLESTONE); return map; }
        for (String blockName : section.getKeys(false)) {
            Material block = Material.matchMaterial(blockName);
            Material output = Material.matchMaterial(section.getString(blockName, blockName));
            if (block != null && output != null) map.put(block, output);
        }
        return map;
    }

    /**
     * Shows the preview only to the requesting player. Killers get their front area and other
     * machines get their range cube. The per-player cooldown is recorded before the type lookup,
     * so a failed lookup still starts the cooldown. The task runs every 5 ticks, so a duration of
     * 8 gives 32 runs.
     */
    public void showMiningArea(Player player, PlacedMachine machine) {
        if (!plugin.getConfig().getBoolean("area-preview.enabled", true)
                || !plugin.configs().get("effects.yml").getBoolean("effects.area-preview-enabled", true)) {
            player.sendMessage(plugin.msg("&cArea preview is disabled."));
            return;
        }
        long now = System.currentTimeMillis();
        long cooldownMillis = plugin.getConfig().getLong("area-preview.cooldown-seconds", 3L) * 1000L;
        long last = areaPreviewCooldowns.getOrDefault(player.getUniqueId(), 0L);
        // Requests made within the cooldown are silently ignored.
        if (now - last < cooldownMillis) return;
        areaPreviewCooldowns.put(player.getUniqueId(), now);

        MachineType type = types.get(machine.machineId());
        if (type == null) return;
        Location loc = LocationKey.from(machine.locationKey());
        if (loc == null) return;
        int range = minerRange(type, machine);
        int duration = plugin.getConfig().getInt("area-preview.duration-seconds", 8);
        player.sendMessage(plugin.msg("area-preview").replace("%seconds%", String.valueOf(duration)));
        int repeats = duration * 4;

        new BukkitRunnable() {
            private int ticks = 0;
            @Override public void run() {
                // The post-increment compares the old value, so the shape is drawn exactly repeats
                // times before the task cancels. It also stops early if the player goes offline.
                if (!player.isOnline() || ticks++ >= repeats) { cancel(); return; }
                // The killer area is rebuilt on every run, so a rotation during the preview shows
                // up. The miner range was fixed when the preview started.
                if (type.category() == MachineCategory.KILLER) drawBlockArea(player, frontAreaBlocks(loc, machine.facing(), plugin.getConfig().getInt("auto-killer.area-width", 2), plugin.getConfig().getInt("auto-killer.area-height", 2), plugin.getConfig().getInt("auto-killer.area-depth", 2)));
                else drawBox(player, loc, range);
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    /**
     * Outlines the bounding box of the blocks. The maximum coordinates get +1 so the outline wraps
     * the outer faces of the edge blocks rather than their corners.
     */
    private void drawBlockArea(Player player, List<Block> blocks) {
        if (blocks.isEmpty()) return;
        World world = blocks.get(0).getWorld();
        Particle particle = parseParticle(plugin.getConfig().getString("area-preview.particle-valid", "HAPPY_VILLAGER"), Particle.HAPPY_VILLAGER);
        int minX = blocks.stream().mapToInt(Block::getX).min().orElse(0);
        int minY = blocks.stream().mapToInt(Block::getY).min().orElse(0);
        int minZ = blocks.stream().mapToInt(Block::getZ).min().orElse(0);
        int maxX = blocks.stream().mapToInt(Block::getX).max().orElse(0) + 1;
        int maxY = blocks.stream().mapToInt(Block::getY).max().orElse(0) + 1;
        int maxZ = blocks.stream().mapToInt(Block::getZ).max().orElse(0) + 1;
        drawOutline(player, world, particle, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Draws the twelve box edges with a particle every half block, and each visible only to this
     * player. Corners are drawn more than once. Example: an edge one block long gets 3 points.
     */
    private void drawOutline(Player player, World world, Particle particle, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (world == null) return;
        double step = 0.5;
        for (double x = minX; x <= maxX; x += step) {
            spawnPreview(player, particle, new Location(world, x, minY, minZ));
            spawnPreview(player, particle, new Location(world, x, minY, maxZ));
            spawnPreview(player, particle, new Location(world, x, maxY, minZ));
            spawnPreview(player, particle, new Location(world, x, maxY, maxZ));
        }
        for (double z = minZ; z <= maxZ; z += step) {
            spawnPreview(player, particle, new Location(world, minX, minY, z));
            spawnPreview(player, particle, new Location(world, maxX, minY, z));
            spawnPreview(player, particle, new Location(world, minX, maxY, z));
            spawnPreview(player, particle, new Location(world, maxX, maxY, z));
        }
        for (double y = minY; y <= maxY; y += step) {
            spawnPreview(player, particle, new Location(world, minX, y, minZ));
            spawnPreview(player, particle, new Location(world, maxX, y, minZ));
            spawnPreview(player, particle, new Location(world, minX, y, maxZ));
            spawnPreview(player, particle, new Location(world, maxX, y, maxZ));
        }
    }

    /**
     * The box covers 2 * range + 1 blocks on each axis, centred on the machine's block, matching
     * the cube used by the miner.
     */
    private void drawBox(Player player, Location center, int range) {
        World world = center.getWorld();
        if (world == null) return;
        Particle particle = parseParticle(plugin.getConfig().getString("area-preview.particle-valid", "HAPPY_VILLAGER"), Particle.HAPPY_VILLAGER);
        double minX = center.getBlockX() - range;
        double maxX = center.getBlockX() + range + 1;
        double minY = center.getBlockY() - range;
        double maxY = center.getBlockY() + range + 1;
        double minZ = center.getBlockZ() - range;
        double maxZ = center.getBlockZ() + range + 1;
        drawOutline(player, world, particle, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Spawns one particle with zero offset and zero speed, so it stays in place.
     */
    private void spawnPreview(Player player, Particle particle, Location location) { player.spawnParticle(particle, location, 1, 0, 0, 0, 0); }

    /**
     * Builds the area starting one block in front of the machine and running depth blocks forward.
     * Width is centred with startSide = -(width / 2), so width 2 covers offsets -1 and 0, and
     * width 3 covers -1, 0 and 1. Height goes upward from the machine's own level. Example: width
     * 2, height 2 and depth 2 give 8 blocks.
     */
    private List<Block> frontAreaBlocks(Location loc, BlockFace facing, int width, int height, int depth) {
        World world = loc.getWorld();
        if (world == null) return List.of();
        BlockFace front = horizontalFacing(facing);
        BlockFace right = rightOf(front);
        int safeWidth = Math.max(1, width);
        int safeHeight = Math.max(1, height);
        int safeDepth = Math.max(1, depth);
        int startSide = -(safeWidth / 2);
        List<Block> blocks = new ArrayList<>();
        Block origin = loc.getBlock();
        for (int d = 1; d <= safeDepth; d++) {
            for (int side = 0; side < safeWidth; side++) {
                for (int y = 0; y < safeHeight; y++) {
                    blocks.add(origin.getRelative(front, d).getRelative(right, startSide + side).getRelative(BlockFace.UP, y));
                }
            }
        }
        return blocks;
    }

    /**
     * Gives the right-hand side when looking along face, using the same mapping as nextClockwise.
     */
    private BlockFace rightOf(BlockFace face) {
        return switch (horizontalFacing(face)) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            case WEST -> BlockFace.NORTH;
            default -> BlockFace.EAST;
        };
    }

    /**
     * Plays the machine's normal effect, then a hit particle and sound at the target. If spawning
     * DAMAGE_INDICATOR throws, CRIT is used instead. The hit sound comes from effects.yml per
     * machine and is played quietly.
     */
    private void playKillerHitEffect(String machineId, Location machineLoc, Location targetLoc) {
        playEffect(machineId, machineLoc);
        World world = targetLoc.getWorld();
        if (world == null) return;
        Location center = targetLoc.clone().add(0, 0.8, 0);
        try {
            world.spawnParticle(Particle.DAMAGE_INDICATOR, center, 4, 0.25, 0.35, 0.25, 0.02);
        } catch (Exception ignored) {
            world.spawnParticle(Particle.CRIT, center, 3, 0.2, 0.25, 0.2, 0.02);
        }
        Sound sound = parseSound(plugin.configs().get("effects.yml").getString("machines." + machineId + ".hit-sound", "ENTITY_PLAYER_ATTACK_SWEEP"));
        if (sound != null) world.playSound(center, sound, 0.25f, 1.25f);
    }

    /**
     * Effects are skipped entirely when turned off globally, or when the machine count reaches the
     * threshold (default 800) while the many-machines switch is on. Particles and sounds each need
     * both the global flag and the per-machine flag.
     */
    public void playEffect(String machineId, Location loc) {
        FileConfiguration effects = plugin.configs().get("effects.yml");
        if (effects == null || !effects.getBoolean("effects.enabled", true)) return;
        if (plugin.getConfig().getBoolean("performance.disable-effects-when-many-machines", true)
                && machines.size() >= plugin.getConfig().getInt("performance.many-machines-threshold", 800)) return;
        boolean particles = effects.getBoolean("effects.particles-enabled", true)
                && effects.getBoolean("machines." + machineId + ".particles-enabled", true);
        boolean sounds = effects.getBoolean("effects.sounds-enabled", true)
                && effects.getBoolean("machines." + machineId + ".sounds-enabled", true);
        // Moves the effect point to the block centre, slightly raised.
        Location center = loc.clone().add(0.5, 0.7, 0.5);
        if (particles) {
            Particle particle = parseParticle(effects.getString("machines." + machineId + ".active-particle"), Particle.HAPPY_VILLAGER);
            // Intensity low gives 4 particles, high gives 14, and any other value gives 8.
            int count = switch (effects.getString("effects.intensity", "normal").toLowerCase(Locale.ROOT)) {
                case "low" -> 4; case "high" -> 14; default -> 8;
            };
            try { loc.getWorld().spawnParticle(particle, center, count, 0.28, 0.28, 0.28, 0.03); }
            catch (Exception ignored) { loc.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, center, Math.max(3, count / 2)); }
        }
        if (sounds) {
            String soundName = effects.getString("machines." + machineId + ".active-sound");
            // A sound plays only when a valid active-sound name is configured for the machine.
            Sound sound = parseSound(soundName);
            if (sound != null) loc.getWorld().playSound(center, sound, (float) effects.getDouble("effects.sound-volume", 0.75), 1.15f);
        }
    }

    private Particle parseParticle(String name, Particle fallback) {
        if (name == null) return fallback;
        // Matches the enum name case-insensitively and returns the fallback for an unknown name.
        try { return Particle.valueOf(name.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { return fallback; }
    }
    private Sound parseSound(String name) {
        if (name == null) return null;
        // Returns null for a missing or unknown name, and callers then play no sound.
        try { return Sound.valueOf(name.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { return null; }
    }

    private int inputCapacity(MachineType type)  { return Math.max(1, type.inputCapacity()); }
    private int outputCapacity(MachineType type) { return Math.max(1, type.outputCapacity()); }
    /**
     * Adds 250 per level above 1 to the type's storage capacity. Example: 1000 at level 3 gives
     * 1500.
     */
    private int minerCapacity(MachineType type, PlacedMachine machine) { return Math.max(1, type.storageCapacity() + (machine.level() - 1) * 250); }
    /**
     * Adds 250 per level above 1 to the type's output capacity, and is never below 1.
     */
    private int killerCapacity(MachineType type, PlacedMachine machine) { return Math.max(1, type.outputCapacity() + (machine.level() - 1) * 250); }
    /**
     * Adds 1 to range for every 3 levels above 1. Levels 1 to 3 keep the base range, levels 4 to 6
     * add 1, and level 7 adds 2.
     */
    private int minerRange(MachineType type, PlacedMachine machine) { return Math.max(1, type.baseRange() + Math.max(0, machine.level() - 1) / 3); }
    /**
     * Starts at 20 ticks per interval second and subtracts 5 per level above 1, with a floor of
     * 20. Example: 5 seconds at level 10 gives 100 - 45 = 55 ticks.
     */
    private int minerIntervalTicks(MachineType type, PlacedMachine machine) { int base = Math.max(1, type.baseIntervalSeconds()) * 20; return Math.max(20, base - (machine.level() - 1) * 5); }
    /**
     * Uses auto-killer.interval-seconds, defaulting to the type's base interval, minus a per-level
     * bonus, with a floor of 10 ticks. Example: 5 seconds at level 11 with a bonus of 1 gives 100
     * - 10 = 90.
     */
    private int killerIntervalTicks(MachineType type, PlacedMachine machine) { int base = Math.max(1, plugin.getConfig().getInt("auto-killer.interval-seconds", Math.max(1, type.baseIntervalSeconds()))) * 20; int speedBonusTicks = Math.max(0, machine.level() - 1) * plugin.getConfig().getInt("auto-killer.speed-bonus-ticks-per-level", 1); return Math.max(10, base - speedBonusTicks); }
    /**
     * Adds damage-per-level for each level above 1 to base-damage, caps the result at max-damage,
     * and never goes below 0.1. Example: level 5 with the defaults gives 1.5 + 4 * 0.5 = 3.5.
     */
    private double killerDamage(MachineType type, PlacedMachine machine) { double base = plugin.getConfig().getDouble("auto-killer.base-damage", 1.5); double perLevel = plugin.getConfig().getDouble("auto-killer.damage-per-level", 0.5); double cap = plugin.getConfig().getDouble("auto-killer.max-damage", 8.0); return Math.max(0.1, Math.min(cap, base + Math.max(0, machine.level() - 1) * perLevel)); }
    public double killerDamageFor(MachineType type, PlacedMachine machine) { return killerDamage(type, machine); }
    public int killerIntervalTicksFor(MachineType type, PlacedMachine machine) { return killerIntervalTicks(type, machine); }
    /**
     * Uses the same formula as the miner interval: 20 ticks per second minus 5 per level above 1,
     * with at least 20. Example: 5 seconds at level 3 gives 90.
     */
    private int adjustedProcessTicks(Recipe recipe, PlacedMachine machine) { int base = Math.max(1, recipe.processSeconds()) * 20; return Math.max(20, base - (machine.level() - 1) * 5); }
    public int adjustedProcessTicksFor(Recipe recipe, PlacedMachine machine) { return adjustedProcessTicks(recipe, machine); }
    /**
     * The amount taken off every cooldown and recipe timer per visit, at least 1 and 20 by
     * default.
     */
    private int tickStep() { return Math.max(1, plugin.getConfig().getInt("processing.tick-interval", 20)); }
    /**
     * Grows with the square of the current level. Level 1 costs 500 and level 3 costs 4500.
     */
    public double upgradeCost(PlacedMachine machine) { return 500D * machine.level() * machine.level(); }
    /**
     * Fails for an unknown type, at max level, or when the economy cannot take the cost. The level
     * rises and is saved only after the payment succeeds.
     */
    public boolean upgrade(Player player, PlacedMachine machine) {
        MachineType type = types.get(machine.machineId());
        if (type == null) return false;
        if (machine.level() >= type.maxLevel()) return false;
        double cost = upgradeCost(machine);
        if (!plugin.economy().take(player.getUniqueId(), cost)) return false;
        machine.level(machine.level() + 1);
        savePlacedMachines();
        return true;
    }

    /**
     * All six neighbours, so hoppers on any side, including above and below, are checked for
     * input.
     */
    private List<BlockFace> inputFaces() { return List.of(BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST, BlockFace.UP, BlockFace.DOWN); }
    /**
     * Sums the stored counts. An empty map gives 0.
     */
    private int total(Map<Material, Integer> map) { return map.values().stream().mapToInt(Integer::intValue).sum(); }
    private int totalCustom(Map<String, Integer> map) { return map.values().stream().mapToInt(Integer::intValue).sum(); }
    /**
     * Includes both vanilla and custom entries.
     */
    public int totalInput(PlacedMachine machine) { return total(machine.input()) + totalCustom(machine.customInput()); }
    public int totalOutput(PlacedMachine machine) { return total(machine.output()) + totalCustom(machine.customOutput()); }
    public int inputCapacityFor(MachineType type) { return inputCapacity(type); }
    public int outputCapacityFor(MachineType type) { return outputCapacity(type); }
    public int minerCapacityFor(MachineType type, PlacedMachine machine) { return minerCapacity(type, machine); }
    public int killerCapacityFor(MachineType type, PlacedMachine machine) { return killerCapacity(type, machine); }
    public double sellPrice(Material material) { return sellPrices.getOrDefault(material, 0.0); }
    /**
     * Lower-cases the id to match how loadSellPrices stores custom keys.
     */
    public double customSellPrice(String id) { return customSellPrices.getOrDefault(id == null ? "" : id.toLowerCase(Locale.ROOT), 0.0); }

    /**
     * Capacity limits the total across all materials in the map, not per material. Example:
     * capacity 100 with 97 stored and 5 offered adds 3 and returns 3. A null material or a
     * non-positive amount adds nothing.
     */
    private int addVanilla(Map<Material, Integer> map, Material material, int amount, int capacity) {
        if (amount <= 0 || material == null) return 0;
        int space = Math.max(0, capacity - total(map));
        int add = Math.min(space, amount);
        if (add <= 0) return 0;
        map.put(material, map.getOrDefault(material, 0) + add);
        return add;
    }

    /**
     * A positive amount is trimmed to the room left under capacity, counted over all custom
     * entries. A negative amount subtracts, stops at zero and deletes the entry at zero. Zero or a
     * blank id does nothing. Callers cannot see how much was actually added.
     */
    private void addCustom(Map<String, Integer> map, String id, int amount, int capacity) {
        if (id == null || id.isBlank() || amount == 0) return;
        if (amount > 0) {
            int space = Math.max(0, capacity - totalCustom(map));
            int add = Math.min(space, amount);
            if (add > 0) map.put(id, map.getOrDefault(id, 0) + add);
        } else {
            int current = map.getOrDefault(id, 0);
            int next = Math.max(0, current + amount);
            if (next == 0) map.remove(id); else map.put(id, next);
        }
    }

    /**
     * Clamps at zero and removes the key at zero, so empty entries are neither kept in memory nor
     * saved.
     */
    private void removeVanilla(Map<Material, Integer> map, Material material, int amount) {
        int current = map.getOrDefault(material, 0);
        int next = Math.max(0, current - amount);
        if (next == 0) map.remove(material); else map.put(material, next);
    }

    /**
     * Splits drops by the material's own stack size. Example: 130 cobblestone drops as 64, 64 and
     * 2.
     */
    private void dropMaterial(World world, Location loc, Material material, int amount) {
        while (amount > 0) {
            int stack = Math.min(material.getMaxStackSize(), amount);
            world.dropItemNaturally(loc, new ItemStack(material, stack));
            amount -= stack;
        }
    }

    /**
     * Reads each section under machines in machines.yml. A section with an unknown block material
     * is skipped with a warning, and an unknown category becomes PROCESSOR. The default storage
     * capacity depends on the category: miners use the miner default and everything else uses the
     * output default.
     */
    private void loadMachineTypes() {
        FileConfiguration config = plugin.configs().get("machines.yml");
        ConfigurationSection root = config.getConfigurationSection("machines");
        if (root == null) return;
        int defaultInput = plugin.getConfig().getInt("storage.machine-input-default-capacity", 100);
        int defaultOutput = plugin.getConfig().getInt("storage.machine-output-default-capacity", 100);
        int defaultMiner = plugin.getConfig().getInt("storage.auto-miner-default-capacity", 1000);
        for (String id : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(id);
            if (sec == null) continue;
            Material block = Material.matchMaterial(sec.getString("block", "STONE"));
            if (block == null) { plugin.getLogger().warning("Skipping machine " + id + ": invalid block material."); continue; }
            MachineCategory category;
            try { category = MachineCategory.valueOf(sec.getString("category", "PROCESSOR").toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ex) { category = MachineCategory.PROCESSOR; }
            // This is null when the name does not match a material. tickMiner then skips that
            // source.
            Material sourceOut = Material.matchMaterial(sec.getString("source-output", ""));
            MachineType type = new MachineType(
                    id, sec.getString("display-name", id), block, category, sec.getDouble("price", 0),
                    sec.getInt("input-capacity", defaultInput), sec.getInt("output-capacity", defaultOutput),
                    sec.getInt("storage-capacity", category == MachineCategory.MINER ? defaultMiner : defaultOutput),
                    sec.getInt("max-level", 10), sec.getInt("base-range", 2), sec.getInt("base-interval-seconds", 5),
                    sourceOut, sec.getInt("source-amount", 1));
            types.put(id, type);
        }
    }

    /**
     * The machine id has to equal a loaded type key exactly, even though later matching is
     * case-insensitive. Unknown input and output materials are silently dropped. A recipe with no
     * vanilla output and no allowed custom output is skipped with a warning.
     */
    private void loadRecipes() {
        FileConfiguration config = plugin.configs().get("recipes.yml");
        ConfigurationSection root = config.getConfigurationSection("recipes");
        if (root == null) return;
        for (String id : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(id);
            if (sec == null) continue;
            String machine = sec.getString("machine");
            if (machine == null || !types.containsKey(machine)) continue;

            Map<Material, Integer> input = new LinkedHashMap<>();
            ConfigurationSection in = sec.getConfigurationSection("input");
            if (in != null) for (String matName : in.getKeys(false)) {
                Material mat = Material.matchMaterial(matName);
                if (mat != null) input.put(mat, in.getInt(matName, 1));
            }

            List<WeightedOutput> outputs = new ArrayList<>();
            ConfigurationSection out = sec.getConfigurationSection("output");
            if (out != null) for (String matName : out.getKeys(false)) {
                Material mat = Material.matchMaterial(matName);
                if (mat == null) continue;
                ConfigurationSection outSec = out.getConfigurationSection(matName);
                // A plain number means that amount at a 100% chance. A section supplies amount and
                // chance separately.
                if (outSec == null) outputs.add(new WeightedOutput(mat, out.getInt(matName, 1), 100.0));
                else outputs.add(new WeightedOutput(mat, outSec.getInt("amount", 1), outSec.getDouble("chance", 100.0)));
            }

            // Custom outputs are read only when recipes.allow-custom-outputs is true. Otherwise
            // they are forced to blank.
            String customOutput = plugin.getConfig().getBoolean("recipes.allow-custom-outputs", false) ? sec.getString("custom-output", "") : "";
            if (outputs.isEmpty() && (customOutput == null || customOutput.isBlank())) {
                plugin.getLogger().warning("Skipping recipe " + id + ": no vanilla output. Custom outputs are disabled by default.");
                continue;
            }
            recipes.put(id, new Recipe(id, machine, input, outputs, customOutput, sec.getInt("process-seconds", 5)));
        }
    }

    private void loadSellPrices() {
        FileConfiguration config = plugin.configs().get("sell-prices.yml");
        // The multiplier is never negative. Example: price 2.0 with multiplier 1.5 is stored as
        // 3.0.
        double multiplier = Math.max(0, plugin.getConfig().getDouble("economy.sell-price-multiplier", 1.0));
        ConfigurationSection prices = config.getConfigurationSection("prices");
        if (prices != null) for (String key : prices.getKeys(false)) {
            Material material = Material.matchMaterial(key);
            if (material != null) sellPrices.put(material, prices.getDouble(key) * multiplier);
        }
        ConfigurationSection custom = config.getConfigurationSection("custom-prices");
        // Custom keys are lower-cased so customSellPrice lookups match them.
        if (custom != null) for (String key : custom.getKeys(false)) customSellPrices.put(key.toLowerCase(Locale.ROOT), custom.getDouble(key) * multiplier);
    }

    /**
     * Rebuilds the machines map from machines-data.yml. Entries whose type id is no longer defined
     * are dropped, and because savePlacedMachines rewrites the whole section, they also disappear
     * from disk on the next save. A processor with no saved recipe gets its first recipe.
     */
    private void loadPlacedMachines() {
        machines.clear();
        FileConfiguration data = plugin.configs().get("machines-data.yml");
        ConfigurationSection root = data.getConfigurationSection("machines");
        if (root == null) return;
        // Each section key is the location key, and it is used unchanged as the map key.
        for (String key : root.getKeys(false)) {
            ConfigurationSection sec = root.getConfigurationSection(key);
            if (sec == null) continue;
            UUID owner;
            try { owner = UUID.fromString(sec.getString("owner", new UUID(0, 0).toString())); }
            catch (IllegalArgumentException ex) { owner = new UUID(0, 0); }
            String machineId = sec.getString("id");
            if (machineId == null || !types.containsKey(machineId)) continue;
            PlacedMachine machine = new PlacedMachine(key, owner, machineId);
            machine.level(sec.getInt("level", 1));
            machine.enabled(sec.getBoolean("enabled", true));
            machine.selectedRecipeId(sec.getString("selected-recipe", null));
            MachineType type = types.get(machineId);
            if ((machine.selectedRecipeId() == null || machine.selectedRecipeId().isBlank()) && type != null && type.category() == MachineCategory.PROCESSOR) {
                machine.selectedRecipeId(firstRecipeFor(machineId));
            }
            machine.selectedOrderId(sec.getInt("selected-order", 0));
            // A recipe in progress already took its inputs, so it carries on after a restart.
            machine.activeRecipeId(sec.getString("active-recipe", null));
            machine.remainingTicks(sec.getInt("remaining-ticks", 0));
            // The stored facing is not normalised here, so a saved non-horizontal face stays as it
            // is until the machine is rotated.
            try { machine.facing(BlockFace.valueOf(sec.getString("facing", "NORTH").toUpperCase(Locale.ROOT))); }
            catch (IllegalArgumentException ex) { machine.facing(BlockFace.NORTH); }
            loadMaterialMap(sec.getConfigurationSection("input"), machine.input());
            loadMaterialMap(sec.getConfigurationSection("output"), machine.output());
            ConfigurationSection customInput = sec.getConfigurationSection("custom-input");
            // Custom ids are read exactly as stored, without lower-casing.
            if (customInput != null) for (String id : customInput.getKeys(false)) machine.customInput().put(id, customInput.getInt(id));
            ConfigurationSection custom = sec.getConfigurationSection("custom-output");
            if (custom != null) for (String id : custom.getKeys(false)) machine.customOutput().put(id, custom.getInt(id));
            machines.put(key, machine);
        }
    }

    /**
     * Material names that do not match are skipped. Counts are read with getInt.
     */
    private void loadMaterialMap(ConfigurationSection sec, Map<Material, Integer> map) {
        if (sec == null) return;
        for (String key : sec.getKeys(false)) {
            Material material = Material.matchMaterial(key);
            if (material != null) map.put(material, sec.getInt(key));
        }
    }

    /**
     * Clears the whole machines section before writing, so removed machines vanish from the file.
     * Setting a null recipe id removes that key, and it reads back as null on load. The file is
     * written to disk at the end of every call.
     */
    public void savePlacedMachines() {
        FileConfiguration data = plugin.configs().get("machines-data.yml");
        data.set("machines", null);
        for (PlacedMachine machine : machines.values()) {
            String path = "machines." + machine.locationKey();
            data.set(path + ".owner", machine.owner().toString());
            data.set(path + ".id", machine.machineId());
            data.set(path + ".level", machine.level());
            data.set(path + ".enabled", machine.enabled());
            data.set(path + ".facing", machine.facing().name());
            data.set(path + ".selected-recipe", machine.selectedRecipeId());
            data.set(path + ".selected-order", machine.selectedOrderId());
            data.set(path + ".active-recipe", machine.activeRecipeId());
            data.set(path + ".remaining-ticks", machine.remainingTicks());
            saveMaterialMap(data, path + ".input", machine.input());
            saveMaterialMap(data, path + ".output", machine.output());
            for (Map.Entry<String, Integer> entry : machine.customInput().entrySet()) data.set(path + ".custom-input." + entry.getKey(), entry.getValue());
            for (Map.Entry<String, Integer> entry : machine.customOutput().entrySet()) data.set(path + ".custom-output." + entry.getKey(), entry.getValue());
        }
        plugin.configs().save("machines-data.yml");
    }
    /**
     * Writes by enum name, which loadMaterialMap resolves back through Material.matchMaterial.
     */
    private void saveMaterialMap(FileConfiguration config, String path, Map<Material, Integer> map) {
        for (Map.Entry<Material, Integer> entry : map.entrySet()) config.set(path + "." + entry.getKey().name(), entry.getValue());
    }
}
