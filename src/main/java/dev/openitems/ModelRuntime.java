/*
 * Attaches animated multi-part models to living entities, runs drivable vehicles, and plays player
 * emotes, some started together by a group of players who accept an invitation. Each bound model
 * is a set of item displays that are re-posed every tick from the compiled skeleton. A vehicle is
 * a marker armor stand carrying a model, plus an interaction hitbox and seat stands that follow
 * it. Persistent-data tags on root entities let install, chunk loads and entity loads rebuild
 * models and vehicles. Unloads detach them but keep the tag. A scheduler timer started in the
 * constructor advances the shared tick counter, which times animations, invitations and emotes.
 */
package dev.openitems;

import dev.openitems.event.ContentActionEvent;

import io.papermc.paper.entity.TeleportFlag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;
import org.joml.Matrix4f;

public final class ModelRuntime implements Listener {
    /**
     * One bound model; parts holds a display only for bones with a non-blank item model, in bone
     * order, and pose consumes them by that same index.
     */
    private static final class Actor {
        final LivingEntity root; final ModelCompiler.Model model; final List<ItemDisplay> parts;
        /**
         * started is the value of the runtime tick counter when the current animation began;
         * originalInvisible is the root's visibility before binding, restored on detach.
         */
        final boolean originalInvisible; String animation; long started;
        Actor(LivingEntity root, ModelCompiler.Model model, List<ItemDisplay> parts, boolean invisible,
              String animation, long started) { this.root=root; this.model=model; this.parts=parts; this.originalInvisible=invisible; this.animation=animation; this.started=started; }
    }
    /**
     * Seat index 0 is the driver and the rest follow spec.passengers() order; speed and vertical
     * carry VehiclePhysics state from one tick to the next.
     */
    private static final class Drive {
        final ArmorStand root; final Interaction hitbox; final List<ArmorStand> seats;
        final MotionContent.Vehicle spec; double speed; double vertical;
        Drive(ArmorStand root, Interaction hitbox, List<ArmorStand> seats, MotionContent.Vehicle spec) {
            this.root=root; this.hitbox=hitbox; this.seats=seats; this.spec=spec; }
    }
    /**
     * previous is the model id bound before the emote, or empty, so it can be rebound afterwards;
     * anchor is the reference position used for movement checks; end is a tick value.
     */
    private record Performance(Player player, MotionContent.Emote spec, String previous, Location anchor,
                               long end) { }
    /**
     * Keyed by the leader's UUID, so each player leads at most one pending group.
     */
    private final Map<UUID, Group> groups = new HashMap<>();
    private final Cooldowns emoteCooldowns = new Cooldowns();
    private final OpenItems plugin;
    /**
     * Replaced wholesale by install; the initial value has no models, so every bind fails until
     * content is installed.
     */
    private volatile ModelCompiler.Compiled library = new ModelCompiler.Compiled(Map.of(), Map.of());
    private MotionContent.Data content = MotionContent.Data.empty();
    /**
     * Keyed by root UUID; vehicle roots are also actors because createDrive binds their model.
     */
    private final Map<UUID, Actor> actors = new LinkedHashMap<>();
    private final Map<UUID, Drive> drives = new LinkedHashMap<>();
    private final Map<UUID, Performance> performances = new HashMap<>();
    /**
     * Keyed by the invited player's UUID, so a player holds at most one pending invitation.
     */
    private final Map<UUID, Invite> invitations = new HashMap<>();
    private final NamespacedKey modelKey, mobKey, vehicleKey, linkKey;
    /**
     * Counts ticks since construction at 20 per second; started, until and end values are all
     * expressed in this unit.
     */
    private long tick;

    ModelRuntime(OpenItems plugin) { this.plugin=plugin; modelKey=new NamespacedKey(plugin,"model");
        mobKey=new NamespacedKey(plugin,"entity_type"); vehicleKey=new NamespacedKey(plugin,"vehicle_type");
        // The timer first runs one tick after construction, then every tick.
        linkKey=new NamespacedKey(plugin,"vehicle_root"); Bukkit.getScheduler().runTaskTimer(plugin,this::tick,1,1); }
    public int activeModels() { return actors.size(); }
    public int activeVehicles() { return drives.size(); }
    Set<String> emoteIds() { return content.emotes().keySet(); }
    Set<String> vehicleIds() { return content.vehicles().keySet(); }
    Set<String> entityIds() { return content.entities().keySet(); }
    public Set<String> modelIds() { return library.models().keySet(); }

    void install(ModelCompiler.Compiled compiled, MotionContent.Data loadedContent) {
        // When models or content changed, everything is detached with tags kept, so the rescan
        // below rebuilds it against the new data; when nothing changed, live actors stay and
        // restore skips them.
        if (!library.models().equals(compiled.models()) || !content.equals(loadedContent)) close(false);
        library=compiled; content=loadedContent;
        for (World world : Bukkit.getWorlds())
            for (Entity entity : world.getEntities()) {
                // A failure on one entity is logged so the rest of the scan still runs.
                try { restore(entity); }
                catch (RuntimeException error) {
                    plugin.getLogger().warning("Could not restore model for " + entity.getUniqueId()
                            + ": " + error.getMessage());
                }
            }
    }
    private void restore(Entity entity) {
        // Drive roots are actors too, so an already-bound entity is skipped whether it is a model
        // or a vehicle.
        if (!(entity instanceof LivingEntity living) || actors.containsKey(entity.getUniqueId())) return;
        String vehicleId=living.getPersistentDataContainer().get(vehicleKey,PersistentDataType.STRING);
        // The vehicle tag is honoured only on an armor stand whose vehicle id is still known;
        // otherwise the model tag is tried.
        if (vehicleId != null && living instanceof ArmorStand stand && content.vehicles().containsKey(vehicleId))
            createDrive(stand, content.vehicles().get(vehicleId)); else {
            String id=living.getPersistentDataContainer().get(modelKey,PersistentDataType.STRING);
            if (id != null && library.models().containsKey(id))
                try { bind(living, id); } catch (RuntimeException error) {
                    // A failed bind may already have removed the tag through unbind, so it is
                    // written back to let a later load retry.
                    living.getPersistentDataContainer().set(modelKey,PersistentDataType.STRING,id); throw error; }
        }
    }

    public void bind(LivingEntity root, String id) {
        // Spawning displays and mutating the maps happens on the server thread, so other threads
        // are refused.
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Model operations require the main thread");
        ModelCompiler.Model model=library.models().get(id);
        if (model == null) throw new IllegalArgumentException("Unknown model " + id);
        int requiredDisplays=(int) model.bones().stream().filter(bone -> !bone.itemModel().isBlank()).count();
        // Budgets count what would be live after the swap: an existing binding on this root is
        // subtracted. For example, 1000 live displays, 10 of them on this root, and a new model
        // needing 30 gives 1020, which passes the 1024 limit.
        int bones=actors.values().stream().mapToInt(actor -> actor.model.bones().size()).sum();
        if (actors.size() >= 128 && !actors.containsKey(root.getUniqueId()))
            throw new IllegalArgumentException("Live model actor budget of 128 exceeded");
        Actor existing=actors.get(root.getUniqueId());
        if (bones - (existing == null ? 0 : existing.model.bones().size()) + model.bones().size() > 4096)
            throw new IllegalArgumentException("Live skeleton bone budget of 4096 exceeded");
        int live=actors.values().stream().mapToInt(actor -> actor.parts.size()).sum();
        if (live - (existing == null ? 0 : existing.parts.size()) + requiredDisplays > 1024)
            throw new IllegalArgumentException("Live model display budget of 1024 exceeded");
        // A cancelled event throws before anything changes.
        if (!request(ContentActionEvent.Action.MODEL_BIND,root,id))
            throw new IllegalArgumentException("Model binding was cancelled");
        // Unbinding first restores the root's visibility, so the value read here is the true
        // original, not the hidden state of a previous binding.
        unbind(root); List<ItemDisplay> parts=new ArrayList<>(); boolean invisible=root.isInvisible();
        try {
            for (ModelCompiler.Bone bone : model.bones()) {
                if (bone.itemModel().isBlank()) continue;
                ItemStack stack=new ItemStack(Material.PAPER); ItemMeta meta=stack.getItemMeta();
                // Each bone is shown as a paper stack whose item model is the bone's namespaced
                // key.
                meta.setItemModel(NamespacedKey.fromString(bone.itemModel())); stack.setItemMeta(meta);
                ItemDisplay part=root.getWorld().spawn(root.getLocation(),ItemDisplay.class,entity -> {
                    entity.setItemStack(stack); entity.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
                    // Displays are not saved with the chunk; restore recreates them from the
                    // root's model tag.
                    entity.setPersistent(false); entity.setInvulnerable(true);
                    // One-tick interpolation smooths the per-tick pose and teleport updates.
                    entity.setInterpolationDuration(1); entity.setTeleportDuration(1); });
                // An entity whose spawn was cancelled is returned invalid, which aborts the whole
                // binding.
                if (!part.isValid()) throw new IllegalStateException("Model display spawn was cancelled");
                parts.add(part);
            } root.setInvisible(true); root.getPersistentDataContainer().set(modelKey,PersistentDataType.STRING,id);
            // Default clip is "idle", else the alphabetically first clip, else empty, which has no
            // clip and yields the rest pose.
            String animation=model.animations().containsKey("idle") ? "idle" :
                    model.animations().keySet().stream().sorted().findFirst().orElse("");
            // Posing at once keeps the displays from spending a tick untransformed at the root's
            // feet.
            Actor actor=new Actor(root,model,parts,invisible,animation,tick); actors.put(root.getUniqueId(),actor); pose(actor);
        } catch (RuntimeException error) {
            // Rollback removes every display spawned so far, restores visibility and drops the tag
            // before rethrowing.
            actors.remove(root.getUniqueId()); parts.forEach(Entity::remove); root.setInvisible(invisible);
            root.getPersistentDataContainer().remove(modelKey); throw error;
        }
    }
    public void unbind(LivingEntity root) { detach(root,false); }
    /**
     * With preserve the tag is rewritten with the model id so a later restore can rebuild it;
     * without preserve the tag is removed even when nothing was bound.
     */
    private void detach(LivingEntity root, boolean preserve) {
        Actor actor=actors.remove(root.getUniqueId());
        if (actor != null) { actor.parts.forEach(Entity::remove); root.setInvisible(actor.originalInvisible); }
        if (preserve && actor != null) root.getPersistentDataContainer().set(modelKey,PersistentDataType.STRING,actor.model.id());
        else if (!preserve) root.getPersistentDataContainer().remove(modelKey);
    }
    public void play(LivingEntity root, String animation) {
        Actor actor=actors.get(root.getUniqueId());
        if (actor == null || !actor.model.animations().containsKey(animation))
            throw new IllegalArgumentException("Unknown bound-model animation " + animation);
        // Resetting started makes the clip play from time zero.
        actor.animation=animation; actor.started=tick;
    }

    /** Positions every bone display from the rest pose and the current animation frame, facing the root's yaw. */
    private void pose(Actor actor) {
        ModelCompiler.Animation clip=actor.model.animations().get(actor.animation);
        // Elapsed time in seconds: 50 ticks gives 2.5; a looping clip of length 2 then samples at
        // 0.5, while a non-looping one holds at 2.
        double seconds=(tick - actor.started) / 20.0;
        if (clip != null) seconds=clip.loop() ? seconds % clip.length() : Math.min(seconds,clip.length());
        // The bones map fills as the loop runs, so a parent must appear before its children in
        // model.bones(); otherwise the lookup is null and the failure unbinds the actor in tick.
        Map<String,Matrix4f> transforms=new HashMap<>(); Map<String,ModelCompiler.Bone> bones=new HashMap<>(); int part=0;
        for (ModelCompiler.Bone bone : actor.model.bones()) {
            bones.put(bone.id(),bone); ModelCompiler.Channels channels=clip == null ? null : clip.bones().get(bone.id());
            ModelCompiler.Vec position=channels == null ? ModelCompiler.Vec.ZERO :
                    ModelCompiler.sample(channels.position(),seconds,ModelCompiler.Vec.ZERO);
            // Animated rotation adds to the bone's rest rotation, while position is an offset and
            // scale replaces the default of one.
            ModelCompiler.Vec rotation=bone.rotation().add(channels == null ? ModelCompiler.Vec.ZERO :
                    ModelCompiler.sample(channels.rotation(),seconds,ModelCompiler.Vec.ZERO));
            ModelCompiler.Vec scale=channels == null ? ModelCompiler.Vec.ONE :
                    ModelCompiler.sample(channels.scale(),seconds,ModelCompiler.Vec.ONE);
            ModelCompiler.Vec relative=bone.origin();
            // Child bones are placed relative to the parent's origin; root bones use their
            // absolute origin.
            if (!bone.parent().isBlank()) relative=relative.subtract(bones.get(bone.parent()).origin());
            // Model units are sixteenths of a block: a root bone at origin (0,24,0) moves 1.5
            // blocks up.
            ModelCompiler.Vec translation=relative.add(position).multiply(1D / 16D);
            // Root bones start from the negated root yaw so the whole model faces the root's
            // direction; children copy the parent's matrix so transforms chain down the hierarchy.
            Matrix4f local=bone.parent().isBlank() ? new Matrix4f().rotateY((float) Math.toRadians(-actor.root.getLocation().getYaw()))
                    : new Matrix4f(transforms.get(bone.parent()));
            // Angles are degrees converted to radians; scale is baked into the matrix that
            // children copy, so it scales them too.
            local.translate((float) translation.x(),(float) translation.y(),(float) translation.z())
                    .rotateZYX((float) Math.toRadians(rotation.z()),(float) Math.toRadians(rotation.y()),
                            (float) Math.toRadians(rotation.x())).scale((float) scale.x(),(float) scale.y(),
                            (float) scale.z()); transforms.put(bone.id(),local);
            if (!bone.itemModel().isBlank()) {
                // The counter only advances on bones that have displays, matching the order bind
                // spawned them in.
                ItemDisplay display=actor.parts.get(part++);
                // Yaw and pitch are zeroed because facing is already in the matrix; keeping them
                // would rotate the model twice.
                Location anchor=actor.root.getLocation(); anchor.setYaw(0F); anchor.setPitch(0F);
                // meshScale is applied to a copy, so it affects only this display and not the
                // child bones.
                display.teleport(anchor); display.setTransformationMatrix(new Matrix4f(local).scale((float) bone.meshScale())); }
        }
    }

    public void spawnEntity(Player viewer, String id) {
        MotionContent.EntitySpec spec=content.entities().get(id);
        if (spec == null) throw new IllegalArgumentException("Unknown entity " + id);
        // The spec type is cast to LivingEntity, so a non-living type fails here before the try
        // block.
        LivingEntity living=(LivingEntity) viewer.getWorld().spawnEntity(viewer.getLocation(),spec.type());
        try {
            AttributeInstance health=living.getAttribute(Attribute.MAX_HEALTH);
            // Health is set only when the entity has a max-health attribute.
            if (health != null) { health.setBaseValue(spec.health()); living.setHealth(spec.health()); }
            living.setAI(spec.ai()); living.customName(MiniMessage.miniMessage().deserialize(spec.name()));
            // The owned tag makes the entity eligible for despawn; the mob tag drives custom drops
            // on death.
            living.setCustomNameVisible(true); living.setPersistent(true); living.addScoreboardTag("openitems_owned");
            living.getPersistentDataContainer().set(mobKey,PersistentDataType.STRING,id);
            // On any failure, including a model bind refused by a budget, the spawned entity is
            // removed.
            if (!spec.model().isBlank()) bind(living,spec.model());
        } catch (RuntimeException error) { living.remove(); throw error; }
    }
    public void spawnModel(Player viewer, String id) {
        ArmorStand root=viewer.getWorld().spawn(viewer.getLocation(),ArmorStand.class,entity -> {
            // The invisible, gravity-free marker stand is only an anchor for the displays.
            entity.setMarker(true); entity.setVisible(false); entity.setGravity(false); entity.setPersistent(true); });
        root.addScoreboardTag("openitems_owned");
        try { bind(root,id); } catch (RuntimeException error) { root.remove(); throw error; }
    }

    public void vehicle(Player owner, String id) {
        // Region permission and the spawn event are both checked before the spec is looked up or
        // anything is spawned.
        if (!plugin.canBuild(owner,owner.getLocation(),"openitems-vehicles")) throw new IllegalArgumentException("Vehicles are not allowed here");
        if (!request(ContentActionEvent.Action.VEHICLE_SPAWN,owner,id)) throw new IllegalArgumentException("Vehicle spawn was cancelled");
        MotionContent.Vehicle spec=content.vehicles().get(id); if (spec == null) throw new IllegalArgumentException("Unknown vehicle " + id);
        ArmorStand root=owner.getWorld().spawn(owner.getLocation(),ArmorStand.class,entity -> {
            entity.setVisible(false); entity.setGravity(false); entity.setMarker(true);
            entity.setInvulnerable(true); entity.setPersistent(true); });
        // The vehicle tag is written before the drive exists, so a saved root can be restored as a
        // vehicle later.
        root.addScoreboardTag("openitems_owned"); root.getPersistentDataContainer().set(vehicleKey,PersistentDataType.STRING,id);
        try { createDrive(root,spec); } catch (RuntimeException error) { root.remove(); throw error; }
    }
    void despawn(Player owner) {
        // Picks the nearest owned actor in the same world within six blocks (36 squared); vehicle
        // roots qualify because they are actors.
        Actor actor=actors.values().stream().filter(entry -> entry.root.getScoreboardTags().contains("openitems_owned")
                && entry.root.getWorld().equals(owner.getWorld()) && entry.root.getLocation().distanceSquared(owner.getLocation()) <= 36D)
                .min(Comparator.comparingDouble(entry -> entry.root.getLocation().distanceSquared(owner.getLocation()))).orElse(null);
        if (actor == null) throw new IllegalArgumentException("No OpenItems-owned model/entity/vehicle within six blocks");
        // Vehicle parts are cleared before the model is unbound and the root removed.
        Drive drive=drives.get(actor.root.getUniqueId()); if (drive != null) clearDrive(drive);
        unbind(actor.root); actor.root.remove();
    }

    private void createDrive(ArmorStand root, MotionContent.Vehicle spec) {
        // An existing drive is left alone, so a repeated restore cannot duplicate seats.
        if (drives.containsKey(root.getUniqueId())) return;
        // Binding runs first; if it throws, nothing else has been spawned yet.
        bind(root,spec.model()); Interaction hitbox=null; List<ArmorStand> seats=new ArrayList<>();
        try {
            hitbox=root.getWorld().spawn(root.getLocation(),Interaction.class,entity -> {
                entity.setInteractionWidth(1.5F); entity.setInteractionHeight(1.5F); entity.setResponsive(true);
                // The hitbox carries the root UUID so mount can find the drive; it is not saved
                // and is recreated on restore.
                entity.setPersistent(false); entity.getPersistentDataContainer().set(linkKey,PersistentDataType.STRING,root.getUniqueId().toString()); });
            List<ModelCompiler.Vec> slots=new ArrayList<>(); slots.add(spec.driver()); slots.addAll(spec.passengers());
            // One seat is spawned per slot; the offsets themselves are applied each tick in drive.
            for (ModelCompiler.Vec ignored : slots) seats.add(root.getWorld().spawn(root.getLocation(),ArmorStand.class,stand -> {
                stand.setMarker(true); stand.setVisible(false); stand.setGravity(false); stand.setPersistent(false); stand.setInvulnerable(true); }));
            drives.put(root.getUniqueId(),new Drive(root,hitbox,List.copyOf(seats),spec));
        } catch (RuntimeException error) {
            if (hitbox != null) hitbox.remove(); seats.forEach(Entity::remove); unbind(root); throw error;
        }
    }
    private void drive(Drive drive) {
        // Only a player on the driver seat steers; passengers have no effect on controls.
        Player rider=drive.seats.getFirst().getPassengers().stream().filter(Player.class::isInstance).map(Player.class::cast).findFirst().orElse(null);
        Location location=drive.root.getLocation(); Input input=rider == null ? null : rider.getCurrentInput();
        // Grounded means the block 0.15 below the root is not passable.
        boolean grounded=!location.clone().subtract(0,0.15,0).getBlock().isPassable();
        // With no rider all inputs are false and pitch is zero, so the physics step only decays
        // the existing motion.
        VehiclePhysics.Controls controls=new VehiclePhysics.Controls(input != null,input != null && input.isForward(),
                input != null && input.isBackward(),input != null && input.isLeft(),input != null && input.isRight(),
                input != null && input.isJump(),rider == null ? 0D : rider.getLocation().getPitch());
        VehiclePhysics.Step step=VehiclePhysics.step(drive.spec.kind(),new VehiclePhysics.State(drive.speed,drive.vertical,location.getYaw()),
                controls,grounded,location.getBlock().isLiquid(),drive.spec.speed(),drive.spec.acceleration(),drive.spec.steering());
        // The new yaw is stored on location, so the radians computed next use the updated heading
        // for seat offsets.
        drive.speed=step.state().speed(); drive.vertical=step.state().vertical(); location.setYaw((float) step.state().yaw());
        double radians=Math.toRadians(location.getYaw()); Vector delta=new Vector(step.x(),step.y(),step.z());
        double distance=delta.length();
        if (distance > 0.0001) {
            // The ray starts 0.4 above the root and reaches 0.4 past the move; any block hit
            // cancels the move and zeroes speed and vertical speed.
            RayTraceResult wall=location.getWorld().rayTraceBlocks(location.clone().add(0,0.4,0),
                    delta.clone().normalize(),distance + 0.4,FluidCollisionMode.NEVER,true);
            if (wall != null && wall.getHitBlock() != null) { delta.zero(); drive.speed=0; drive.vertical=0; }
        }
        // add mutates location, so next is the same object moved by delta.
        Location next=location.add(delta);
        // When the rider cannot build at the target, the vehicle stops and this tick's seat,
        // hitbox and animation updates are skipped.
        if (rider != null && !plugin.canBuild(rider,next,"openitems-vehicles")) { drive.speed=0; drive.vertical=0; return; }
        // A move leaving the world's height range by less than one block of margin, or crossing
        // the border, is dropped, though speed is kept.
        if (next.getY() > next.getWorld().getMinHeight() + 1 && next.getY() < next.getWorld().getMaxHeight() - 1
                && next.getWorld().getWorldBorder().isInside(next)) drive.root.teleport(next);
        drive.hitbox.teleport(drive.root.getLocation());
        for (int index=0; index < drive.seats.size(); index++) {
            ModelCompiler.Vec offset=index == 0 ? drive.spec.driver() : drive.spec.passengers().get(index - 1);
            // Seat offsets are rotated by the vehicle yaw, and RETAIN_PASSENGERS keeps riders
            // seated through the teleport.
            Vector world=new Vector(offset.x(),offset.y(),offset.z()).rotateAroundY(-radians);
            drive.seats.get(index).teleport(drive.root.getLocation().add(world),TeleportFlag.EntityState.RETAIN_PASSENGERS); }
        Actor actor=actors.get(drive.root.getUniqueId()); if (actor != null) {
            // Above 0.03 blocks per tick the drive clip plays, otherwise idle; a clip missing from
            // the model is not switched to.
            String state=Math.abs(drive.speed) > 0.03 ? "drive" : "idle";
            if (!actor.animation.equals(state) && actor.model.animations().containsKey(state)) { actor.animation=state; actor.started=tick; }
        }
    }

    public void emote(Player actor, String id, List<Player> invited) {
        // "decline" and "stop" are matched case-insensitively before emote ids, so they act as
        // keywords.
        if (id.equalsIgnoreCase("decline")) { withdraw(actor.getUniqueId()); return; }
        if (id.equalsIgnoreCase("stop")) { withdraw(actor.getUniqueId()); stopPerformance(actor.getUniqueId()); return; }
        if (!content.emotes().containsKey(id)) throw new IllegalArgumentException("Unknown emote " + id);
        if (invited.size() > 16) throw new IllegalArgumentException("Invite at most 16 players");
        // The two-second cooldown starts only after the id and invite count pass.
        if (emoteCooldowns.remainingMillis(actor.getUniqueId(),"emote") > 0) throw new IllegalArgumentException("Wait two seconds between emote requests");
        emoteCooldowns.start(actor.getUniqueId(),"emote",2.0);
        // Any group this player leads or belongs to is withdrawn before a new request.
        withdraw(actor.getUniqueId());
        if (invited.isEmpty()) { startPerformance(actor,content.emotes().get(id)); return; }
        // Invitations last 600 ticks, that is 30 seconds.
        Group group=new Group(actor.getUniqueId(),id,tick + 600);
        for (Player target : invited) {
            // The actor, players with a pending invite, and players already accepted into a group
            // are skipped silently.
            if (!target.equals(actor) && !invitations.containsKey(target.getUniqueId())
                    && !groups.values().stream().anyMatch(present -> present.accepted.contains(target.getUniqueId()))) {
                group.waiting.add(target.getUniqueId());
                invitations.put(target.getUniqueId(),new Invite(actor.getUniqueId(),id,group.until));
                target.sendMessage(Component.text(actor.getName() + " invites you to " + id + ". [Accept]")
                        .clickEvent(ClickEvent.runCommand("/oi emote accept")));
                target.sendMessage(Component.text("[Decline]").clickEvent(ClickEvent.runCommand("/oi emote decline")));
            }
        }
        groups.put(group.leader,group);
        actor.sendMessage("Waiting for consent. The group starts when everyone responds, or after 30 seconds with those who accepted.");
        // When no invitee was eligible, the leader performs alone at once.
        if (group.waiting.isEmpty()) startGroup(group); }
    void accept(Player target) {
        // The invite is removed before validation, so a rejected accept also consumes it.
        Invite invite=invitations.remove(target.getUniqueId()); Group group=invite == null ? null : groups.get(invite.leader());
        if (invite == null || invite.until() < tick || group == null || Bukkit.getPlayer(invite.leader()) == null)
            throw new IllegalArgumentException("No active emote invitation");
        group.waiting.remove(target.getUniqueId()); group.accepted.add(target.getUniqueId());
        target.sendMessage("Accepted. Waiting for the other invited players."); if (group.waiting.isEmpty()) startGroup(group); }
    private void startGroup(Group group) {
        // Removal acts as a guard: a group reached again from tick, accept or withdraw starts only
        // once, and its leftover invites are cleared.
        if (groups.remove(group.leader) == null) return; invitations.values().removeIf(invite -> invite.leader().equals(group.leader));
        Player leader=Bukkit.getPlayer(group.leader); MotionContent.Emote emote=content.emotes().get(group.emote);
        // A leader who went offline, or an emote dropped by a reload, cancels the whole group.
        if (leader == null || emote == null) return; List<UUID> people=new ArrayList<>(); people.add(group.leader);
        people.addAll(group.accepted);
        // The leader starts first, then accepted players in acceptance order; one player's failure
        // is reported to them without stopping the others.
        for (UUID identity : people) {
            Player person=Bukkit.getPlayer(identity); if (person == null) continue;
            try { startPerformance(person,emote); } catch (RuntimeException error) { person.sendMessage("Emote could not start: " + error.getMessage()); }
        }
    }
    private void withdraw(UUID identity) {
        // A leader withdrawing disbands the group and every invite it sent.
        Group own=groups.remove(identity); if (own != null) invitations.values().removeIf(invite -> invite.leader().equals(identity));
        invitations.remove(identity); for (Group group : new ArrayList<>(groups.values())) {
            group.accepted.remove(identity); group.waiting.remove(identity);
            // Any group left with no pending replies starts with whoever accepted.
            if (group.waiting.isEmpty()) startGroup(group); }
    }
    private boolean request(ContentActionEvent.Action action, Entity entity, String id) {
        // The event is fired synchronously, so listeners can cancel before anything changes.
        ContentActionEvent event=new ContentActionEvent(action, entity, id); Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled(); }
    private void startPerformance(Player player, MotionContent.Emote spec) {
        if (!request(ContentActionEvent.Action.EMOTE_START,player,spec.model() + "/" + spec.animation()))
            throw new IllegalArgumentException("Emote was cancelled");
        if (player.isInsideVehicle()) throw new IllegalArgumentException("Dismount before starting an emote");
        // Stopping first may rebind the model from before a previous emote, so that model is what
        // gets remembered as previous here.
        stopPerformance(player.getUniqueId()); Actor previous=actors.get(player.getUniqueId());
        String old=previous == null ? "" : previous.model.id(); bind(player,spec.model()); play(player,spec.animation());
        // The anchor is the start position; end is the tick at which a fixed emote finishes.
        performances.put(player.getUniqueId(),new Performance(player,spec,old,player.getLocation(),tick + spec.ticks())); }
    private void stopPerformance(UUID identity) {
        Performance performance=performances.remove(identity); if (performance == null) return;
        // The previous model is rebound only if it still exists in the library; a failing rebind
        // propagates to the caller.
        unbind(performance.player()); if (!performance.previous().isBlank() && library.models().containsKey(performance.previous()))
            bind(performance.player(),performance.previous()); }

    private void tick() {
        tick++;
        // Due groups start before expired invites are purged, so accepted players still join.
        for (Group group : new ArrayList<>(groups.values())) if (group.until <= tick) startGroup(group);
        invitations.values().removeIf(invite -> invite.until() < tick);
        // Every 1200 ticks (one minute) expired cooldown entries are dropped.
        if (tick % 1_200 == 0) emoteCooldowns.cleanup();
        for (UUID identity : new ArrayList<>(performances.keySet())) {
            Performance performance=performances.get(identity); Player player=performance.player();
            // Going offline, dying or changing world ends any emote.
            if (!player.isOnline() || player.isDead() || !player.getWorld().equals(performance.anchor().getWorld())) { stopPerformance(identity); continue; }
            // Movement-set emotes have no end: the anchor follows the player every tick and the
            // clip is walk when the player moved since the last tick, otherwise idle.
            if (performance.spec().movementSet()) {
                Actor actor=actors.get(identity); String locomotion=player.getLocation().distanceSquared(performance.anchor()) > 0.0001 ? "walk" : "idle";
                performance.anchor().setX(player.getLocation().getX()); performance.anchor().setY(player.getLocation().getY()); performance.anchor().setZ(player.getLocation().getZ());
                if (actor != null && !actor.animation.equals(locomotion)) { actor.animation=locomotion; actor.started=tick; }
            } else if (tick >= performance.end() || player.getLocation().distanceSquared(performance.anchor()) > 0.04D) stopPerformance(identity);
        }
        // Vehicles move before actors are posed, so displays follow this tick's movement.
        for (Drive drive : new ArrayList<>(drives.values())) {
            if (!drive.root.isValid()) { clearDrive(drive); continue; }
            // Any error during a step removes the vehicle's seats and hitbox but leaves the root
            // and model.
            try { drive(drive); } catch (RuntimeException error) { clearDrive(drive); plugin.getLogger().warning("Vehicle stopped: " + error.getMessage()); }
        }
        for (Actor actor : new ArrayList<>(actors.values())) {
            // An invalid root, such as one being unloaded, keeps its tag for restore; a dead one
            // loses it.
            if (!actor.root.isValid()) { detach(actor.root,true); continue; }
            if (actor.root.isDead()) { unbind(actor.root); continue; }
            try { pose(actor); } catch (RuntimeException error) { unbind(actor.root); plugin.getLogger().warning("Model stopped: " + error.getMessage()); }
        }
    }
    private void clearDrive(Drive drive) {
        // Riders are ejected from the root and from each seat; the root itself is kept and removed
        // only by callers that want it gone.
        drives.remove(drive.root.getUniqueId()); drive.root.eject(); drive.hitbox.remove();
        drive.seats.forEach(seat -> { seat.eject(); seat.remove(); });
    }
    @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true)
    public void mount(PlayerInteractEntityEvent event) {
        String raw=event.getRightClicked().getPersistentDataContainer().get(linkKey,PersistentDataType.STRING);
        // Every interaction with a linked hitbox is cancelled, but only the main hand proceeds, so
        // the second-hand event cannot mount twice.
        if (raw == null) return; event.setCancelled(true); if (event.getHand() != EquipmentSlot.HAND) return;
        if (!event.getPlayer().hasPermission("openitems.vehicle.use")
                || !request(ContentActionEvent.Action.VEHICLE_MOUNT,event.getPlayer(),raw)) return;
        Drive drive=drives.get(UUID.fromString(raw)); if (drive == null) return;
        // The first empty seat is taken, the driver seat first; a full vehicle does nothing.
        for (ArmorStand seat : drive.seats) if (seat.getPassengers().isEmpty()) { seat.addPassenger(event.getPlayer()); return; } }
    @EventHandler public void death(EntityDeathEvent event) {
        String id=event.getEntity().getPersistentDataContainer().get(mobKey,PersistentDataType.STRING);
        MotionContent.EntitySpec spec=id == null ? null : content.entities().get(id);
        // Mob drops are replaced by the configured items, skipping ids the item registry does not
        // know.
        if (spec != null) { event.getDrops().clear(); spec.drops().forEach(item -> plugin.items().get(item).ifPresent(definition -> event.getDrops().add(definition.create(1)))); }
        unbind(event.getEntity()); }
    /**
     * Restore is delayed three ticks and skipped if the chunk unloaded in the meantime.
     */
    @EventHandler public void load(ChunkLoadEvent event) { Bukkit.getScheduler().runTaskLater(plugin,() -> { if (!event.getChunk().isLoaded()) return;
        for (Entity entity : event.getChunk().getEntities()) restore(entity); },3L); }
    /**
     * The entity list is copied for the delayed task, and only entities still valid are restored.
     */
    @EventHandler public void entitiesLoaded(EntitiesLoadEvent event) { List<Entity> loaded=List.copyOf(event.getEntities());
        Bukkit.getScheduler().runTaskLater(plugin,() -> { for (Entity entity : loaded) if (entity.isValid()) {
            try { restore(entity); } catch (RuntimeException error) {
                plugin.getLogger().warning("Could not restore model for " + entity.getUniqueId() + ": " + error.getMessage()); } } },3L); }
    @EventHandler public void entitiesUnloaded(EntitiesUnloadEvent event) { suspend(event.getEntities()); }
    @EventHandler public void unload(ChunkUnloadEvent event) { suspend(Arrays.asList(event.getChunk().getEntities())); }
    /**
     * Vehicle parts are cleared and models detached with tags kept, so a later load rebuilds them.
     */
    private void suspend(Collection<Entity> entities) { for (Entity entity : entities)
        if (entity instanceof LivingEntity living) { Drive drive=drives.get(entity.getUniqueId()); if (drive != null) clearDrive(drive); detach(living,true); } }
    /**
     * Leaving withdraws the player's group and invitations and ends their emote.
     */
    @EventHandler public void quit(PlayerQuitEvent event) { withdraw(event.getPlayer().getUniqueId()); stopPerformance(event.getPlayer().getUniqueId()); }

    /**
     * Performances end before actors are detached, so rebound previous models are detached too;
     * deleteProxies also removes vehicle roots and drops model tags instead of keeping them.
     */
    void close(boolean deleteProxies) { groups.clear(); invitations.clear(); for (UUID identity : new ArrayList<>(performances.keySet())) stopPerformance(identity);
        for (Drive drive : new ArrayList<>(drives.values())) { clearDrive(drive); if (deleteProxies) drive.root.remove(); }
        for (Actor actor : new ArrayList<>(actors.values())) detach(actor.root,!deleteProxies); }

    private record Invite(UUID leader, String emote, long until) { }

    private static final class Group {
        /**
         * waiting holds invitees yet to reply; accepted keeps the order in which they accepted.
         */
        final UUID leader; final String emote; final Set<UUID> waiting=new HashSet<>();
        final Set<UUID> accepted=new LinkedHashSet<>(); final long until;
        Group(UUID leader, String emote, long until) { this.leader=leader; this.emote=emote; this.until=until; }
    }
}
