// Stand-in for the Paper API: an online player; what its client is shown goes through standin.Client.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import standin.Client;

/**
 * Reports what the client would see as text through Client.show. Targeting reads the last point
 * given to lookAt instead of tracing along the view.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer, Audience {
    private boolean op, bedrock, sneaking;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<UUID, Boolean> visibility = new HashMap<>();
    private Location look;
    private Input input = new Input(Set.of());
    private DialogLike dialog;

    public Player(String name, UUID uuid, Location location) { super(EntityType.PLAYER, uuid, location, name); }

    // Host side: state the server and the verbs set.

    public void setOp(boolean op) { this.op = op; }
    public void setBedrock(boolean bedrock) { this.bedrock = bedrock; }
    /** Whether the client is a Bedrock client, as Floodgate and Geyser report it. */
    public boolean isBedrock() { return bedrock; }
    /** Grants or denies a permission explicitly; null goes back to op / plugin.yml defaults. */
    public void setPermission(String permission, Boolean value) {
        if (value == null) permissions.remove(permission); else permissions.put(permission, value);
    }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public void setCurrentInput(Input input) { this.input = input; }
    /** The dialog last shown and not yet closed, or null. */
    public DialogLike shownDialog() { return dialog; }

    /** Faces the point; the block or entity there becomes the target. */
    public void lookAt(Location point) {
        look = point.clone();
        Location eye = getLocation().add(0, 1.62, 0);
        double dx = point.getX() - eye.getX(), dy = point.getY() - eye.getY(), dz = point.getZ() - eye.getZ();
        Location facing = getLocation();
        facing.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
        facing.setPitch((float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        teleport(facing);
    }

    private boolean reaches(int distance) {
        return look != null && look.getWorld() == getWorld() && getLocation().add(0, 1.62, 0).distanceSquared(look) <= (double) distance * distance;
    }

    // Server API.

    public boolean isOnline() { return Bukkit.getServer().getPlayer(getUniqueId()) == this; }
    public boolean isSneaking() { return sneaking; }
    public Input getCurrentInput() { return input; }
    /**
     * Hunger is fixed at full here, unlike Paper, where it follows the player's food.
     */
    public int getFoodLevel() { return 20; }

    @Override public boolean hasPermission(String permission) {
        // Op grants every permission, even one set to false, unlike Paper, where an explicit false
        // overrides op.
        if (op) return true;
        Boolean set = permissions.get(permission);
        return set != null ? set : Bukkit.getServer().permissionDefault(permission, false);
    }

    public boolean performCommand(String command) { return Bukkit.getServer().dispatchCommand(this, command); }

    /** The non-air block at the look point, when within the distance. */
    public Block getTargetBlockExact(int distance) {
        // Uses the lookAt point itself rather than a ray along the view, so a nearer block in
        // between is not found.
        if (!reaches(distance)) return null;
        Block block = look.getBlock();
        return block.isEmpty() ? null : block;
    }

    /** The entity whose box holds the look point, when within the distance. */
    public RayTraceResult rayTraceEntities(int distance) {
        if (!reaches(distance)) return null;
        for (Entity entity : getWorld().getEntities()) {
            BoundingBox box = entity.getBoundingBox();
            // Displays, markers and dropped items cannot be clicked.
            if (entity != this && !(entity instanceof Item) && box.getVolume() > 0 && box.contains(look.getX(), look.getY(), look.getZ()))
                return new RayTraceResult(new Vector(look.getX(), look.getY(), look.getZ()), null, null, entity);
        }
        return null;
    }

    /** A player who dies respawns at once at the spawn point with full health. */
    @Override protected void die() {
        // Unlike Paper, no death event fires and there is no death screen; the player respawns at
        // once at a fixed point.
        setHealth(getAttribute(Attribute.MAX_HEALTH).getValue());
        teleport(new Location(getWorld(), 0.5, 65, 0.5));
    }

    // What the client sees.

    private void show(String kind, String text) { Client.show(getName(), kind, text); }

    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    @Override public void sendMessage(String message) { show("chat", message); }
    @Override public void sendMessage(Component message) { show("chat", plain(message)); }
    @Override public void sendActionBar(Component message) { show("actionbar", plain(message)); }

    public void playSound(Location location, String sound, float volume, float pitch) {
        show("sound", (sound.contains(":") ? sound : "minecraft:" + sound) + " " + volume + " " + pitch);
    }

    @Override public void showDialog(DialogLike dialog) {
        this.dialog = dialog;
        show("dialog", dialog.toString());
    }

    @Override public void closeDialog() { dialog = null; }

    public void setResourcePack(String url, byte[] hash, Component prompt, boolean required) {
        show("pack", "url=" + url + " sha1=" + (hash == null ? "" : HexFormat.of().formatHex(hash)) + " required=" + required + " prompt=" + (prompt == null ? "" : plain(prompt)));
    }

    @Override public boolean addPotionEffect(PotionEffect effect) {
        super.addPotionEffect(effect);
        show("effect", effect.getType().getKey() + " " + effect.getDuration() + " " + effect.getAmplifier());
        return true;
    }

    public boolean canSee(Entity entity) { return visibility.getOrDefault(entity.getUniqueId(), entity.isVisibleByDefault()); }

    public void showEntity(Plugin plugin, Entity entity) {
        visibility.put(entity.getUniqueId(), true);
        show("show", entity.getType().name().toLowerCase(Locale.ROOT) + " " + entity.getUniqueId());
    }

    public void hideEntity(Plugin plugin, Entity entity) {
        visibility.put(entity.getUniqueId(), false);
        show("hide", entity.getType().name().toLowerCase(Locale.ROOT) + " " + entity.getUniqueId());
    }

    public void sendBlockDamage(Location location, float progress) {
        show("block-damage", location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ() + " " + progress);
    }

    @Override public InventoryView openInventory(Inventory inventory) {
        InventoryView view = super.openInventory(inventory);
        show("inventory", inventory.toString());
        return view;
    }
}
