// Stand-in host: the player verbs look, slot, use, attack, sneak, input and the block/entities printouts.
package standin;

import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;

public final class Actions {
    /** How far a player reaches blocks and entities. */
    private static final int REACH = 5;

    private Actions() {}

    public static void look(Player p, double x, double y, double z) { p.lookAt(new Location(p.getWorld(), x, y, z)); }

    public static void slot(Player p, int slot) { p.getInventory().setHeldItemSlot(slot); }

    public static void sneak(Player p, boolean on) { p.setSneaking(on); }

    public static void input(Player p, Set<String> keys) { p.setCurrentInput(new Input(keys)); }

    private static ItemStack held(Player p) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        return hand.getType().isAir() ? null : hand;
    }

    private static Entity targetEntity(Player p) {
        RayTraceResult hit = p.rayTraceEntities(REACH);
        return hit == null ? null : hit.getHitEntity();
    }

    private static void call(Event event) { Bukkit.getPluginManager().callEvent(event); }

    /**
     * Right-click with the main hand: an entity target gets PlayerInteractEntityEvent and, unless that is cancelled,
     * the held item is used on air; a block target gets RIGHT_CLICK_BLOCK on its top face; else RIGHT_CLICK_AIR
     * (only with an item in hand, as a client sends nothing for an empty hand).
     */
    public static void use(Player p) {
        ItemStack item = held(p);
        Entity entity = targetEntity(p);
        if (entity != null) {
            PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(p, entity, EquipmentSlot.HAND);
            call(event);
            if (!event.isCancelled() && item != null) call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, item, null, null, EquipmentSlot.HAND));
            return;
        }
        Block block = p.getTargetBlockExact(REACH);
        // The face is always UP, here and for left-clicks, while Paper passes the face the player
        // actually clicked.
        if (block != null) call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, item, block, BlockFace.UP, EquipmentSlot.HAND));
        else if (item != null) call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, item, null, null, EquipmentSlot.HAND));
    }

    /**
     * Left-click: an entity target gets EntityDamageEvent (1 damage, applied to living entities unless cancelled);
     * a block target gets LEFT_CLICK_BLOCK and then, unless the block use is denied, BlockDamageEvent. Mining
     * itself is the plugin's business; nothing else happens to the block here.
     */
    public static void attack(Player p) {
        ItemStack item = held(p);
        Entity entity = targetEntity(p);
        if (entity != null) {
            // On Paper a player's hit fires EntityDamageByEntityEvent naming the attacker; this
            // plain event names no damager.
            EntityDamageEvent event = new EntityDamageEvent(entity, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1);
            call(event);
            // Players are never damaged here, whereas Paper also applies an uncancelled hit to a
            // player.
            if (!event.isCancelled() && entity instanceof LivingEntity living && !(living instanceof Player)) living.damage(event.getDamage());
            return;
        }
        Block block = p.getTargetBlockExact(REACH);
        if (block == null) {
            call(new PlayerInteractEvent(p, Action.LEFT_CLICK_AIR, item, null, null, EquipmentSlot.HAND));
            return;
        }
        PlayerInteractEvent click = new PlayerInteractEvent(p, Action.LEFT_CLICK_BLOCK, item, block, BlockFace.UP, EquipmentSlot.HAND);
        call(click);
        if (click.useInteractedBlock() == Event.Result.DENY) return;
        call(new BlockDamageEvent(p, block, BlockFace.UP, item == null ? p.getInventory().getItemInMainHand() : item,
            p.getGameMode() == GameMode.CREATIVE));
    }

    private static World world() { return Bukkit.getWorlds().get(0); }

    /** {@code block <x> <y> <z> <data>}, e.g. "block 0 65 0 minecraft:barrier". */
    public static String block(int x, int y, int z) {
        return "block " + x + " " + y + " " + z + " " + world().getBlockAt(x, y, z).getBlockData().getAsString();
    }

    /** One line per entity: type, uuid, position and what else it carries. */
    public static String entities() {
        StringJoiner lines = new StringJoiner("\n");
        lines.add("entities: " + world().getEntities().size());
        for (Entity entity : world().getEntities()) {
            Location at = entity.getLocation();
            StringBuilder line = new StringBuilder(entity.getType().name().toLowerCase(Locale.ROOT)).append(' ').append(entity.getUniqueId())
                .append(String.format(Locale.ROOT, " at %.2f %.2f %.2f yaw %.0f", at.getX(), at.getY(), at.getZ(), at.getYaw() + 0f));
            if (entity instanceof Player player) line.append(" name ").append(player.getName());
            if (entity.customName() != null) line.append(" name \"").append(PlainTextComponentSerializer.plainText().serialize(entity.customName())).append('"');
            if (entity instanceof ItemDisplay display) line.append(" item ").append(Inventory.describe(display.getItemStack()));
            if (entity instanceof Item item) line.append(" item ").append(Inventory.describe(item.getItemStack()));
            if (entity instanceof LivingEntity living) line.append(" health ").append(living.getHealth());
            if (entity.getVehicle() != null) line.append(" riding ").append(entity.getVehicle().getUniqueId());
            if (!entity.getScoreboardTags().isEmpty()) line.append(" tags ").append(String.join(",", entity.getScoreboardTags()));
            lines.add(line);
        }
        return lines.toString();
    }
}
