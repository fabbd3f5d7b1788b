// Stand-in server's own console commands, vanilla-shaped: tick, list, stop, give, tp, kick, op, deop, setblock,
// fill, item replace block, kill, summon, damage, ride, effect give, gamemode, and inspect (entities or a block as a person would see them).
package standin;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Predicate;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class HostCommands {
    private HostCommands() { }

    private static final AABB EVERYWHERE = new AABB(-3e7, -1e4, -3e7, 3e7, 1e4, 3e7);
    private static final List<Property<?>> PROPERTIES = constants(BlockStateProperties.class, Property.class);
    private static final List<Holder<MobEffect>> EFFECTS = constants(MobEffects.class, Holder.class);

    static void register(Launcher l, CommandDispatcher<CommandSourceStack> d) {
        d.register(literal("tick").requires(s -> s.hasPermission(2))
                .then(literal("freeze").executes(c -> reply(c.getSource(), "The game is frozen", () -> l.frozen = true)))
                .then(literal("unfreeze").executes(c -> reply(c.getSource(), "The game is running normally", () -> l.frozen = false)))
                .then(literal("step").then(argument("n", IntegerArgumentType.integer(1)).executes(c -> {
                    int n = IntegerArgumentType.getInteger(c, "n");
                    return reply(c.getSource(), "Stepping " + n + " ticks", () -> l.steps += n);
                })))
                .then(literal("sprint").then(argument("n", IntegerArgumentType.integer(1)).executes(c -> {
                    int n = IntegerArgumentType.getInteger(c, "n");
                    l.tick(n);
                    return reply(c.getSource(), "Sprinted " + n + " ticks", () -> { });
                }))));
        // Vanilla's reply also gives the maximum player count; this one gives only the online
        // count and the names.
        d.register(literal("list").executes(c -> {
            StringBuilder names = new StringBuilder();
            for (ServerPlayer p : l.server.getPlayerList().getPlayers()) names.append(names.length() == 0 ? "" : ", ").append(p.getScoreboardName());
            int n = l.server.getPlayerList().getPlayerCount();
            return reply(c.getSource(), "There are " + n + " players online: " + names, () -> { });
        }));
        d.register(literal("stop").requires(s -> s.hasPermission(4)).executes(c -> reply(c.getSource(), "Stopping the server", l::stop)));

        Predicate<CommandSourceStack> op = s -> s.hasPermission(2);
        d.register(literal("give").requires(op).then(chain(word("player"), word("item").executes(c -> give(c, 1)),
                argument("count", IntegerArgumentType.integer(1)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count"))))));
        d.register(literal("tp").requires(op).then(word("target")
                .then(word("destination").executes(c -> {
                    Entity t = entity(c, "target"), to = entity(c, "destination");
                    t.teleportTo((ServerLevel) to.level(), to.getX(), to.getY(), to.getZ(), Set.of(), to.getYRot(), to.getXRot(), true);
                    return ok(c, "Teleported " + name(t) + " to " + name(to));
                }))
                .then(chain(word("x"), word("y"), word("z").executes(c -> tp(c, false, false)),
                        word("yaw").executes(c -> tp(c, true, false)), word("pitch").executes(c -> tp(c, true, true))))));
        d.register(literal("kick").requires(op).then(word("player").executes(c -> kick(c, "Kicked by an operator"))
                .then(argument("reason", StringArgumentType.greedyString()).executes(c -> kick(c, StringArgumentType.getString(c, "reason"))))));
        // Vanilla op adds the player to the operator list and grants the server's configured
        // operator level; here level 4 is set on the online player only, and deop sets 0.
        d.register(literal("op").requires(s -> s.hasPermission(3)).then(word("player").executes(c -> operator(c, 4))));
        d.register(literal("deop").requires(s -> s.hasPermission(3)).then(word("player").executes(c -> operator(c, 0))));
        // Vanilla setblock also takes destroy, keep and replace modes; only plain replacement
        // exists here.
        d.register(literal("setblock").requires(op).then(chain(word("x"), word("y"), word("z"), word("block").executes(c -> {
            BlockPos p = pos(c, "");
            if (!c.getSource().getLevel().setBlock(p, block(str(c, "block")), 3)) throw fail("Could not set the block");
            return ok(c, "Changed the block at " + p.getX() + ", " + p.getY() + ", " + p.getZ());
        }))));
        // Vanilla fill also takes destroy, hollow, keep, outline and replace modes; only plain
        // replacement exists here.
        d.register(literal("fill").requires(op).then(chain(word("x1"), word("y1"), word("z1"), word("x2"), word("y2"), word("z2"), word("block").executes(c -> {
            BlockPos a = pos(c, "1"), b = pos(c, "2");
            long n = (Math.abs(a.getX() - b.getX()) + 1L) * (Math.abs(a.getY() - b.getY()) + 1L) * (Math.abs(a.getZ() - b.getZ()) + 1L);
            if (n > 32768) throw fail("Too many blocks in the specified area (maximum 32768, specified " + n + ")");
            BlockState s = block(str(c, "block"));
            int changed = 0;
            for (BlockPos p : BlockPos.betweenClosed(a, b)) if (c.getSource().getLevel().setBlock(p, s, 2)) changed++;
            if (changed == 0) throw fail("No blocks were filled");
            return ok(c, "Successfully filled " + changed + " block(s)");
        }))));
        d.register(literal("item").requires(op).then(chain(literal("replace"), literal("block"), word("x"), word("y"), word("z"), word("slot"), literal("with"),
                word("item").executes(c -> itemReplace(c, 1)), argument("count", IntegerArgumentType.integer(1)).executes(c -> itemReplace(c, IntegerArgumentType.getInteger(c, "count"))))));
        // Vanilla kill with no argument kills the sender; here a target word is required.
        d.register(literal("kill").requires(op).then(word("target").executes(c -> {
            Entity e = entity(c, "target");
            String name = name(e);
            if (e instanceof ServerPlayer p) {
                boolean invulnerable = p.getAbilities().invulnerable;
                p.invulnerableTime = 0;
                p.getAbilities().invulnerable = false;
                p.hurtServer(p.level(), new DamageSource(new DamageType("generic_kill"), null, null), Float.MAX_VALUE);
                p.getAbilities().invulnerable = invulnerable;
            } else e.kill((ServerLevel) e.level());
            return ok(c, "Killed " + name);
        })));
        // The optional last argument is a custom name, where vanilla summon takes entity NBT.
        d.register(literal("summon").requires(op).then(chain(word("type"), word("x"), word("y"), word("z").executes(c -> summon(c, null)),
                argument("name", StringArgumentType.greedyString()).executes(c -> summon(c, str(c, "name"))))));
        // Vanilla damage takes an optional damage type and an "at" location or a "by" entity with
        // a "from" cause; here the type is generic, or mob_attack with the entity as both direct
        // and causing source.
        d.register(literal("damage").requires(op).then(chain(word("target"), argument("amount", DoubleArgumentType.doubleArg(0)).executes(c -> damage(c, null)),
                literal("by"), word("entity").executes(c -> damage(c, entity(c, "entity"))))));
        d.register(literal("ride").requires(op).then(word("target")
                .then(literal("mount").then(word("vehicle").executes(c -> {
                    Entity t = entity(c, "target"), v = entity(c, "vehicle");
                    if (t == v || !t.startRiding(v, true, true)) throw fail(name(t) + " can't ride " + name(v));
                    return ok(c, name(t) + " started riding " + name(v));
                })))
                .then(literal("dismount").executes(c -> {
                    Entity t = entity(c, "target"), v = t.getVehicle();
                    if (v == null) throw fail(name(t) + " is not riding any vehicle");
                    t.stopRiding();
                    return ok(c, name(t) + " stopped riding " + name(v));
                }))));
        // Vanilla also accepts "infinite" as the duration and a hideParticles flag; here the
        // effect's particles always show.
        d.register(literal("effect").requires(op).then(chain(literal("give"), word("target"), word("effect").executes(c -> effect(c, 30, 0)),
                argument("seconds", IntegerArgumentType.integer(1)).executes(c -> effect(c, IntegerArgumentType.getInteger(c, "seconds"), 0)),
                argument("amplifier", IntegerArgumentType.integer(0, 255)).executes(c ->
                        effect(c, IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier"))))));
        LiteralArgumentBuilder<CommandSourceStack> gamemode = literal("gamemode").requires(op);
        for (GameType g : GameType.values()) gamemode.then(literal(g.name().toLowerCase(Locale.ROOT))
                .executes(c -> gamemode(c, g, c.getSource().getPlayerOrException())).then(word("player").executes(c -> gamemode(c, g, player(c, "player")))));
        d.register(gamemode);
        d.register(literal("inspect").requires(op).executes(c -> {
            Entity self = c.getSource().getEntity();
            List<? extends Entity> all = self != null ? List.of(self) : c.getSource().getServer().getPlayerList().getPlayers();
            if (all.isEmpty()) throw fail("No players online");
            for (Entity e : all) ok(c, describe(e));
            return all.size();
        }).then(literal("block").then(chain(word("x"), word("y"), word("z").executes(HostCommands::inspectBlock))))
                .then(word("name").executes(c -> {
                    List<Entity> all = targets(c, "name");
                    for (Entity e : all) ok(c, describe(e));
                    return all.size();
                })));
    }

    private static int reply(CommandSourceStack s, String text, Runnable action) {
        action.run();
        s.sendSuccess(() -> Component.literal(text), true);
        return 1;
    }

    private static int ok(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().sendSuccess(() -> Component.literal(text), true);
        return 1;
    }

    private static CommandSyntaxException fail(String text) { return new CommandSyntaxException(text); }

    private static RequiredArgumentBuilder<CommandSourceStack, String> word(String name) { return argument(name, StringArgumentType.word()); }

    private static String str(CommandContext<CommandSourceStack> c, String name) { return StringArgumentType.getString(c, name); }

    /** Nests each node under the one before it; returns the first. */
    @SafeVarargs
    private static ArgumentBuilder<CommandSourceStack, ?> chain(ArgumentBuilder<CommandSourceStack, ?>... nodes) {
        for (int i = nodes.length - 1; i > 0; i--) nodes[i - 1].then(nodes[i]);
        return nodes[0];
    }

    /** The public constants of {@code owner} that are of {@code type}. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> constants(Class<?> owner, Class<?> type) {
        List<T> out = new ArrayList<>();
        try {
            for (java.lang.reflect.Field f : owner.getFields()) if (type.isInstance(f.get(null))) out.add((T) f.get(null));
        } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        return out;
    }

    /** `@s`, a player by name, else every entity whose name or type matches (case-insensitive). */
    private static List<Entity> targets(CommandContext<CommandSourceStack> c, String arg) throws CommandSyntaxException {
        // Vanilla resolves targets with selectors such as @a, @e and @p, or with UUIDs; here only
        // @s, an online player's name, or a match on name or type across every level's entities
        // inside EVERYWHERE is found.
        String n = str(c, arg);
        CommandSourceStack s = c.getSource();
        List<Entity> out = new ArrayList<>();
        ServerPlayer p = s.getServer().getPlayerList().getPlayerByName(n);
        if (n.equals("@s") && s.getEntity() != null) out.add(s.getEntity());
        else if (p != null) out.add(p);
        else for (ServerLevel lv : s.getServer().getAllLevels()) out.addAll(lv.getEntities(null, EVERYWHERE, e -> n.equalsIgnoreCase(name(e))
                    || n.equalsIgnoreCase(e.getType().name()) || n.equalsIgnoreCase(e.getType().toString())));
        if (out.isEmpty()) throw fail("No entity was found");
        return out;
    }

    private static Entity entity(CommandContext<CommandSourceStack> c, String arg) throws CommandSyntaxException { return targets(c, arg).get(0); }

    private static ServerPlayer player(CommandContext<CommandSourceStack> c, String arg) throws CommandSyntaxException {
        if (entity(c, arg) instanceof ServerPlayer p) return p;
        throw fail("No player was found");
    }

    private static String name(Entity e) { return e.getName().getString(); }

    /** A coordinate: `~` or `~n` from base, else a number (a whole x or z is centred on its block). */
    private static double coord(CommandContext<CommandSourceStack> c, String arg, double base, boolean centre) throws CommandSyntaxException {
        // Vanilla also accepts ^ coordinates relative to facing; only absolute numbers and ~
        // offsets parse here.
        String s = str(c, arg), n = s.startsWith("~") ? s.substring(1) : s;
        try {
            if (s.startsWith("~")) return base + (n.isEmpty() ? 0 : Double.parseDouble(n));
            return Double.parseDouble(n) + (centre && !n.contains(".") ? 0.5 : 0);
        } catch (NumberFormatException e) { throw fail("Expected a coordinate but found '" + s + "'"); }
    }

    private static BlockPos pos(CommandContext<CommandSourceStack> c, String suffix) throws CommandSyntaxException {
        Vec3 p = c.getSource().getPosition();
        return BlockPos.containing(coord(c, "x" + suffix, p.x, false), coord(c, "y" + suffix, p.y, false), coord(c, "z" + suffix, p.z, false));
    }

    private static int tp(CommandContext<CommandSourceStack> c, boolean yaw, boolean pitch) throws CommandSyntaxException {
        Entity t = entity(c, "target");
        Vec3 p = c.getSource().getPosition();
        double x = coord(c, "x", p.x, true), y = coord(c, "y", p.y, false), z = coord(c, "z", p.z, true);
        float yr = yaw ? (float) coord(c, "yaw", t.getYRot(), false) : t.getYRot(), xr = pitch ? (float) coord(c, "pitch", t.getXRot(), false) : t.getXRot();
        t.teleportTo((ServerLevel) t.level(), x, y, z, Set.of(), yr, xr, true);
        return ok(c, "Teleported " + name(t) + " to " + f(x) + ", " + f(y) + ", " + f(z));
    }

    /** The `[key=value,...]` suffix of an item or block, split at top-level commas. */
    private static List<String[]> components(String spec) throws CommandSyntaxException {
        List<String[]> out = new ArrayList<>();
        int br = spec.indexOf('[');
        if (br < 0) return out;
        if (!spec.endsWith("]")) throw fail("Expected ']' at the end of '" + spec + "'");
        String in = spec.substring(br + 1, spec.length() - 1);
        for (int i = 0, from = 0, depth = 0; i <= in.length(); i++) {
            char ch = i < in.length() ? in.charAt(i) : ',';
            if (ch == '{') depth++;
            else if (ch == '}') depth--;
            else if (ch == ',' && depth == 0) {
                String part = in.substring(from, i).trim();
                from = i + 1;
                if (part.isEmpty()) continue;
                int eq = part.indexOf('=');
                if (eq < 0) throw fail("Expected '=' in '" + part + "'");
                out.add(new String[]{part.substring(0, eq).trim(), part.substring(eq + 1).trim()});
            }
        }
        return out;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer p = player(c, "player");
        String spec = str(c, "item"), id = spec.split("\\[", 2)[0];
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == null || item == Items.AIR) throw fail("Unknown item '" + id + "'");
        // Vanilla splits the count into stacks of the item's maximum size and drops what does not
        // fit; here it is one stack, and whatever add leaves over is neither dropped nor reported.
        ItemStack stack = new ItemStack(item, count);
        // Only custom_name and enchantments are read, where vanilla give accepts every item
        // component.
        for (String[] kv : components(spec)) {
            if (kv[0].equals("custom_name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(kv[1].replaceAll("^['\"]+|['\"]+$", "")));
            else if (kv[0].equals("enchantments")) for (String e : kv[1].replaceAll("[{}]", "").split(",")) {
                int at = e.lastIndexOf(':');
                ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.parse(at < 0 ? e.trim() : e.substring(0, at).trim()));
                Holder<Enchantment> h = Enchantments.LOOKUP.get(key).orElseThrow(() -> fail("Unknown enchantment '" + e.trim() + "'"));
                try {
                    stack.enchant(h, Integer.parseInt(e.substring(at + 1).trim()));
                } catch (NumberFormatException x) { throw fail("Expected a level in '" + e.trim() + "'"); }
            }
            else throw fail("Unknown item component '" + kv[0] + "'");
        }
        String what = stack.getHoverName().getString();
        p.getInventory().add(stack);
        return ok(c, "Gave " + count + " [" + what + "] to " + name(p));
    }

    /** `item replace block <x> <y> <z> container.<n> with <item> [count]`: puts a stack in a container's slot. */
    private static int itemReplace(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        BlockPos p = pos(c, "");
        String at = p.getX() + ", " + p.getY() + ", " + p.getZ(), slot = str(c, "slot"), id = str(c, "item");
        if (!(c.getSource().getLevel().getBlockEntity(p) instanceof Container con)) throw fail("Target block at " + at + " is not a container");
        int i = slot.matches("container\\.\\d{1,3}") ? Integer.parseInt(slot.substring(10)) : -1;
        if (i < 0 || i >= con.getContainerSize()) throw fail("Unknown slot '" + slot + "'");
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == null || item == Items.AIR) throw fail("Unknown item '" + id + "'");
        ItemStack stack = new ItemStack(item, count);
        con.setItem(i, stack);
        return ok(c, "Replaced a slot at " + at + " with " + count + " [" + stack.getHoverName().getString() + "]");
    }

    /** `op` gives the player permission level 4, `deop` level 0. */
    private static int operator(CommandContext<CommandSourceStack> c, int level) throws CommandSyntaxException {
        ServerPlayer p = player(c, "player");
        p.setPermissionLevel(level);
        return ok(c, "Made " + name(p) + (level > 0 ? " a server operator" : " no longer a server operator"));
    }

    private static int kick(CommandContext<CommandSourceStack> c, String reason) throws CommandSyntaxException {
        ServerPlayer p = player(c, "player");
        p.connection.disconnect(Component.literal(reason));
        return ok(c, "Kicked " + name(p) + ": " + reason);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState block(String spec) throws CommandSyntaxException {
        String id = spec.split("\\[", 2)[0];
        Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
        if (b == null) throw fail("Unknown block type '" + id + "'");
        BlockState s = b.defaultBlockState();
        for (String[] kv : components(spec)) {
            Property p = null;
            for (Property<?> q : PROPERTIES) if (s.hasProperty(q) && q.getName().equals(kv[0])) p = q;
            if (p == null) throw fail("Block " + id + " does not accept '" + kv[0] + "' property");
            Comparable now = s.getValue(p), v = null;
            if (now instanceof Boolean) v = kv[1].equals("true") ? Boolean.TRUE : kv[1].equals("false") ? Boolean.FALSE : null;
            else if (now instanceof Integer) v = kv[1].matches("\\d+") ? Integer.valueOf(kv[1]) : null;
            else if (now instanceof Enum<?> en) for (Object o : en.getDeclaringClass().getEnumConstants()) if (o.toString().equalsIgnoreCase(kv[1])) v = (Comparable) o;
            if (v == null) throw fail("Block " + id + " does not accept '" + kv[1] + "' for " + kv[0] + " property");
            s = s.setValue(p, v);
        }
        return s;
    }

    private static int summon(CommandContext<CommandSourceStack> c, String name) throws CommandSyntaxException {
        String id = str(c, "type");
        EntityType<?> type = EntityType.byString(id).orElseThrow(() -> fail("Can't find element '" + Identifier.parse(id) + "' of type 'minecraft:entity_type'"));
        Vec3 p = c.getSource().getPosition();
        double x = coord(c, "x", p.x, true), y = coord(c, "y", p.y, false), z = coord(c, "z", p.z, true);
        Entity e = type.create(c.getSource().getLevel(), EntitySpawnReason.COMMAND);
        if (e == null) throw fail("Unable to summon entity");
        e.setPos(x, y, z);
        if (name != null) e.setCustomName(Component.literal(name));
        c.getSource().getLevel().addFreshEntity(e);
        return ok(c, "Summoned new " + name(e));
    }

    private static int damage(CommandContext<CommandSourceStack> c, Entity by) throws CommandSyntaxException {
        Entity t = entity(c, "target");
        float n = (float) DoubleArgumentType.getDouble(c, "amount");
        if (!t.hurtServer((ServerLevel) t.level(), new DamageSource(new DamageType(by == null ? "generic" : "mob_attack"), by, by), n))
            throw fail("Target is invulnerable to the given damage type");
        return ok(c, "Applied " + n + " damage to " + name(t));
    }

    private static int effect(CommandContext<CommandSourceStack> c, int seconds, int amplifier) throws CommandSyntaxException {
        Entity t = entity(c, "target");
        Identifier id = Identifier.parse(str(c, "effect"));
        Holder<MobEffect> h = null;
        for (Holder<MobEffect> e : EFFECTS) if (e.unwrapKey().get().identifier().equals(id)) h = e;
        if (h == null) throw fail("Unknown effect '" + id + "'");
        if (!(t instanceof LivingEntity le) || !le.addEffect(new MobEffectInstance(h, seconds * 20, amplifier, false, true, true)))
            throw fail("Unable to apply this effect (target is either immune to effects, or has something stronger)");
        return ok(c, "Applied effect " + id + " to " + name(t));
    }

    private static int gamemode(CommandContext<CommandSourceStack> c, GameType g, ServerPlayer p) {
        p.setGameMode(g);
        String m = g.name().toLowerCase(Locale.ROOT);
        // Vanilla words the reply as setting its "own" game mode when the sender changes itself;
        // this reply always names the player.
        return ok(c, "Set " + name(p) + "'s game mode to " + Character.toUpperCase(m.charAt(0)) + m.substring(1) + " Mode");
    }

    /** Rounded to 2 decimals. */
    private static String f(double d) { return String.valueOf(Math.round(d * 100) / 100.0 + 0.0); }

    /** `mace x1 "Blade" (breach 4)`; short: the id and a count above 1. */
    private static String item(ItemStack s, boolean full) {
        if (s.isEmpty()) return "air";
        StringBuilder b = new StringBuilder(BuiltInRegistries.ITEM.getKey(s.getItem()).getPath());
        if (full || s.getCount() > 1) b.append(" x").append(s.getCount());
        if (!full) return b.toString();
        if (s.has(DataComponents.CUSTOM_NAME)) b.append(" \"").append(s.getHoverName().getString()).append('"');
        if (s.getDamageValue() > 0) b.append(" damage ").append(s.getDamageValue()).append('/').append(s.getMaxDamage());
        StringJoiner j = new StringJoiner(", ", " (", ")").setEmptyValue("");
        for (Holder<Enchantment> h : s.getEnchantments().keySet()) j.add(h.unwrapKey().get().identifier().getPath() + " " + s.getEnchantments().getLevel(h));
        return b.append(j).toString();
    }

    private static String describe(Entity e) {
        StringBuilder b = new StringBuilder(name(e)).append(" (").append(e.getType()).append(") in ").append(e.level().dimension().identifier())
                .append(" at ").append(f(e.getX())).append(", ").append(f(e.getY())).append(", ").append(f(e.getZ()))
                .append(" facing ").append(f(e.getYRot())).append(", ").append(f(e.getXRot()));
        if (e instanceof LivingEntity le) {
            b.append(" health ").append(f(le.getHealth())).append('/').append(f(le.getMaxHealth())).append(" absorption ").append(f(le.getAbsorptionAmount()));
            b.append(e.getVehicle() == null ? " on foot" : " riding " + name(e.getVehicle()));
            if (le.isFallFlying()) b.append(" gliding");
            if (le.isShiftKeyDown()) b.append(" crouching");
            if (le.isUsingItem()) b.append(" using ").append(item(le.getUseItem(), false));
            b.append(" hands [").append(item(le.getMainHandItem(), true)).append(", ").append(item(le.getOffhandItem(), true)).append("] armour [");
            for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
                b.append(s == EquipmentSlot.HEAD ? "" : ", ").append(item(le.getItemBySlot(s), false));
            b.append(']');
            StringJoiner fx = new StringJoiner(", ", " effects [", "]").setEmptyValue("");
            for (Holder<MobEffect> h : EFFECTS) if (le.hasEffect(h)) fx.add(h.unwrapKey().get().identifier().getPath() + " " + le.getEffect(h).getDuration() / 20 + "s");
            b.append(fx);
        } else if (e.getVehicle() != null) b.append(" riding ").append(name(e.getVehicle()));
        if (e instanceof Mob m) {
            if (m.isNoAi()) b.append(" noai");
            if (m instanceof AbstractHorse h && h.isTamed()) b.append(" tame");
            for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.SADDLE, EquipmentSlot.BODY})
                if (!m.getItemBySlot(s).isEmpty()) b.append(' ').append(s.name().toLowerCase(Locale.ROOT)).append(' ').append(item(m.getItemBySlot(s), false));
            if (m.getTarget() != null) b.append(" targeting ").append(name(m.getTarget()));
        }
        StringJoiner riders = new StringJoiner(", ", " carrying [", "]").setEmptyValue("");
        for (Entity r : e.getPassengers()) riders.add(name(r));
        b.append(riders);
        if (e instanceof ServerPlayer p) {
            b.append(' ').append(p.gameMode.getGameModeForPlayer().name().toLowerCase(Locale.ROOT)).append(" slot ").append(p.getInventory().getSelectedSlot()).append(" [");
            for (int i = 0; i < 9; i++) b.append(i == 0 ? "" : ", ").append(item(p.getInventory().getItem(i), false));
            b.append(']');
        }
        if (e.isInWater()) b.append(" in water");
        Vec3 v = e.getDeltaMovement();
        return b.append(" moving (").append(f(v.x)).append(", ").append(f(v.y)).append(", ").append(f(v.z)).append(')').toString();
    }

    private static int inspectBlock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos p = pos(c, "");
        ServerLevel lv = c.getSource().getLevel();
        BlockState s = lv.getBlockState(p);
        StringJoiner j = new StringJoiner(",", "[", "]").setEmptyValue("");
        for (Property<?> q : PROPERTIES) if (s.hasProperty(q)) j.add(q.getName() + "=" + s.getValue(q).toString().toLowerCase(Locale.ROOT));
        StringBuilder b = new StringBuilder("block at " + p.getX() + ", " + p.getY() + ", " + p.getZ() + ": " + BuiltInRegistries.BLOCK.getKey(s.getBlock()) + j);
        if (lv.getBlockEntity(p) instanceof Container con) {
            StringJoiner items = new StringJoiner(", ", " holds [", "]").setEmptyValue(" holds nothing");
            for (int i = 0; i < con.getContainerSize(); i++) if (!con.getItem(i).isEmpty()) items.add(i + ": " + item(con.getItem(i), true));
            b.append(items);
        }
        return ok(c, b.toString());
    }
}
