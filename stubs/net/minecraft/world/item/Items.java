// Stand-in for Minecraft's Items: the items the plug-in and the jobs use, registered by id in
// BuiltInRegistries.ITEM, with the game's stack sizes, durabilities, damages and armour points.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item.Properties;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.DeathProtection;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.PiercingWeapon;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() { }

    private static final int HELD = 72000;

    public static final Item AIR = register("air", new Properties());
    public static final Item WOODEN_SWORD = sword("wooden_sword", 4, 59);
    public static final Item STONE_SWORD = sword("stone_sword", 5, 131);
    public static final Item COPPER_SWORD = sword("copper_sword", 5, 190);
    public static final Item IRON_SWORD = sword("iron_sword", 6, 250);
    public static final Item GOLDEN_SWORD = sword("golden_sword", 4, 32);
    public static final Item DIAMOND_SWORD = sword("diamond_sword", 7, 1561);
    public static final Item NETHERITE_SWORD = sword("netherite_sword", 8, 2031);
    public static final Item WOODEN_AXE = axe("wooden_axe", 7, 0.8f, 59);
    public static final Item STONE_AXE = axe("stone_axe", 9, 0.8f, 131);
    public static final Item COPPER_AXE = axe("copper_axe", 9, 0.8f, 190);
    public static final Item IRON_AXE = axe("iron_axe", 9, 0.9f, 250);
    public static final Item GOLDEN_AXE = axe("golden_axe", 7, 1, 32);
    public static final Item DIAMOND_AXE = axe("diamond_axe", 9, 1, 1561);
    public static final Item NETHERITE_AXE = axe("netherite_axe", 10, 1, 2031);
    public static final Item WOODEN_SPEAR = spear("wooden_spear", 2, 1.54f, 59, 15, 0.7f);
    public static final Item STONE_SPEAR = spear("stone_spear", 3, 1.33f, 131, 14, 0.82f);
    public static final Item COPPER_SPEAR = spear("copper_spear", 3, 1.18f, 190, 13, 0.82f);
    public static final Item IRON_SPEAR = spear("iron_spear", 4, 1.05f, 250, 12, 0.95f);
    public static final Item GOLDEN_SPEAR = spear("golden_spear", 2, 1.05f, 32, 14, 0.7f);
    public static final Item DIAMOND_SPEAR = spear("diamond_spear", 5, 0.95f, 1561, 10, 1.075f);
    public static final Item NETHERITE_SPEAR = spear("netherite_spear", 6, 0.87f, 2031, 8, 1.2f);
    public static final Item MACE = register("mace", new Properties().durability(500).attack(6, 0.6f));
    public static final Item TRIDENT = register("trident", new Properties().durability(250).attack(9, 1.1f).useDuration(HELD));
    public static final Item BOW = register("bow", new Properties().durability(384).useDuration(HELD));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Properties().durability(465).useDuration(28)));
    public static final Item ARROW = register("arrow", new Properties().tag(ItemTags.ARROWS));
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Properties());
    public static final Item SHIELD = register("shield", new Properties().durability(336).useDuration(HELD)
            .component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(0.25f, 1)));
    public static final Item ELYTRA = register("elytra", new Properties().durability(432).equip(EquipmentSlot.CHEST));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Properties().stacksTo(1)
            .component(DataComponents.DEATH_PROTECTION, DeathProtection.TOTEM_OF_UNDYING));
    public static final Item ENDER_PEARL = register("ender_pearl", new Properties().stacksTo(16));
    public static final Item WIND_CHARGE = register("wind_charge", new Properties());
    public static final Item ENDER_EYE = register("ender_eye", new Properties());
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Properties().durability(64));
    public static final Item SHEARS = register("shears", new Properties().durability(238));
    public static final Item FIRE_CHARGE = register("fire_charge", new Properties());
    public static final Item BUCKET = register("bucket", new Properties().stacksTo(16));
    public static final Item WATER_BUCKET = register("water_bucket", new Properties().stacksTo(1));
    public static final Item FISHING_ROD = register("fishing_rod", new Properties().durability(64));
    public static final Item POTION = register("potion", new Properties().stacksTo(1).useDuration(32)
            .component(DataComponents.CONSUMABLE, new Consumable(1.6f)));
    public static final Item SADDLE = register("saddle", new Properties().stacksTo(1).equip(EquipmentSlot.SADDLE));
    public static final Item WHITE_HARNESS = register("white_harness", new Properties().stacksTo(1).equip(EquipmentSlot.BODY));
    public static final Item LEATHER_HORSE_ARMOR = horseArmor("leather_horse_armor", 3);
    public static final Item COPPER_HORSE_ARMOR = horseArmor("copper_horse_armor", 4);
    public static final Item IRON_HORSE_ARMOR = horseArmor("iron_horse_armor", 5);
    public static final Item GOLDEN_HORSE_ARMOR = horseArmor("golden_horse_armor", 7);
    public static final Item DIAMOND_HORSE_ARMOR = horseArmor("diamond_horse_armor", 11);
    public static final Item NETHERITE_HORSE_ARMOR = horseArmor("netherite_horse_armor", 19);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", 3, EquipmentSlot.HEAD, 363);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", 8, EquipmentSlot.CHEST, 528);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", 6, EquipmentSlot.LEGS, 495);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", 3, EquipmentSlot.FEET, 429);
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", 3, EquipmentSlot.HEAD, 407);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", 8, EquipmentSlot.CHEST, 592);
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", 6, EquipmentSlot.LEGS, 555);
    public static final Item NETHERITE_BOOTS = armor("netherite_boots", 3, EquipmentSlot.FEET, 481);
    public static final Item COBBLESTONE = block(Blocks.COBBLESTONE);
    public static final Item DIRT = block(Blocks.DIRT);
    public static final Item OAK_PLANKS = block(Blocks.OAK_PLANKS);
    public static final Item OBSIDIAN = block(Blocks.OBSIDIAN);
    public static final Item TNT = block(Blocks.TNT);
    public static final Item END_PORTAL_FRAME = block(Blocks.END_PORTAL_FRAME);

    private static Item sword(String name, float damage, int durability) {
        return register(name, new Properties().durability(durability).attack(damage, 1.6f).tag(ItemTags.SWORDS));
    }

    private static Item axe(String name, float damage, float speed, int durability) {
        return register(name, new Properties().durability(durability).attack(damage, speed).tag(ItemTags.AXES));
    }

    private static Item spear(String name, float damage, float speed, int durability, int delay, float multiplier) {
        return register(name, new Properties().durability(durability).attack(damage, speed).useDuration(HELD).tag(ItemTags.SPEARS)
                .component(DataComponents.ATTACK_RANGE, new AttackRange(2, 4.5f, 0.125f, 0.5f))
                .component(DataComponents.KINETIC_WEAPON, new KineticWeapon(10, delay, 0.1f, multiplier))
                .component(DataComponents.PIERCING_WEAPON, new PiercingWeapon(true, false)));
    }

    private static Item armor(String name, int points, EquipmentSlot slot, int durability) {
        return register(name, new Properties().durability(durability).armor(points, slot));
    }

    private static Item horseArmor(String name, int points) {
        return register(name, new Properties().stacksTo(1).armor(points, EquipmentSlot.BODY));
    }

    private static Item block(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Properties()));
    }

    private static Item register(String name, Properties p) { return register(name, new Item(p)); }

    private static Item register(String name, Item item) {
        StringBuilder title = new StringBuilder();
        for (String w : name.split("_")) title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        // The name is a literal made by title-casing the id, such as Diamond Sword for
        // diamond_sword; the game gives items a translatable name instead.
        item.components.put(DataComponents.ITEM_NAME, Component.literal(title.toString()));
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(name), item);
    }
}
