/*
 * Moves a named group of bot players from one dimension to another through a Nether or End portal.
 * It either uses a portal already near the group or has one member build a portal from items
 * pooled from the whole group. start picks the source dimension and plans the trip, then registers
 * a Trip in the static TRIPS list and the BY_BOT map, which is keyed by lower-cased bot name. Each
 * bot's own tick calls tick, which drives the build phase, the queue-and-cell funnel into the
 * portal, or the walk off the arrival portal. serverTick counts arrivals, closes finished trips
 * and gives up on trips older than 6000 ticks; cancel and fail release bots early.
 */
package tellarix.march;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Direction.Axis;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tellarix.compat.McCompat;
import tellarix.i18n.VexText;
import tellarix.nullsys.NullPortals;
import tellarix.platform.Internals;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;
import tellarix.util.VexLog;
import tellarix.util.WebPlacer;

/**
 * Has only static members and a private constructor. All trip state lives in the two static
 * collections below, which are plain unsynchronised HashMap and ArrayList instances.
 */
public final class DimensionTravel {
   private static final Logger LOGGER = LoggerFactory.getLogger("TellaRix-Dimension");
   private static final int SEARCH_CHUNKS = 8;
   private static final int PLACE_EVERY = 5;
   private static final double STAND_REACH = 1.2;
   private static final int STAND_WALK_LIMIT = 400;
   private static final int ADMIT_LIMIT = 300;
   private static final int STEP_OUT_TICKS = 160;
   private static final int TRIP_LIMIT = 6000;

   /**
    * Every active trip. A trip stays here until one of four things happens: serverTick finds no
    * living member still mapped to it, it times out, fail drops it, or cancel releases its last
    * mapped member.
    */
   private static final List<DimensionTravel.Trip> TRIPS = new ArrayList<>();
   /**
    * Maps a lower-cased bot name to the trip that bot is following. stepOut removes a bot once it
    * has finished at the destination, so a trip can outlive all its mappings until serverTick sees
    * left == 0 and removes it.
    */
   private static final Map<String, DimensionTravel.Trip> BY_BOT = new HashMap<>();

   private DimensionTravel() {
   }

   /**
    * Every lookup in BY_BOT and in the per-trip maps goes through this key, so names match
    * case-insensitively. Locale.ROOT keeps the lower-casing the same whatever the server's default
    * locale is.
    */
   private static String key(String name) {
      return name.toLowerCase(Locale.ROOT);
   }

   /**
    * Returns null when a trip was registered and announced, or a message saying why nothing
    * started. Names that are offline or dead are dropped without a message.
    */
   public static String start(MinecraftServer server, String label, List<String> names, Dest dest) {
      List<ServerPlayer> live = new ArrayList<>();
      Iterator<String> nameIt = names.iterator();

      while(nameIt.hasNext()) {
         String name = nameIt.next();
         ServerPlayer player = server.getPlayerList().getPlayerByName(name);
         if (player != null && player.isAlive()) {
            live.add(player);
         }
      }

      if (live.isEmpty()) {
         return "No live bots to send.";
      } else {
         Iterator<ServerPlayer> liveIt = live.iterator();

         ServerPlayer player;
         while(liveIt.hasNext()) {
            player = liveIt.next();
            // Bots already in the destination have any earlier order cleared and take no further
            // part.
            if (player.level().dimension() == dest.key) {
               cancel(server, player.getScoreboardName());
            }
         }

         // Counts the remaining bots per dimension. Bots in the destination are left out, so an
         // empty map means nobody needs to travel.
         Map<ResourceKey<Level>, Integer> count = new HashMap<>();
         liveIt = live.iterator();

         while(liveIt.hasNext()) {
            player = liveIt.next();
            if (player.level().dimension() != dest.key) {
               count.merge(player.level().dimension(), 1, Integer::sum);
            }
         }

         if (count.isEmpty()) {
            return label + " is already in " + dest.label + ".";
         } else {
            ResourceKey<Level> from = null;
            int best = -1;
            Iterator<Entry<ResourceKey<Level>, Integer>> entryIt = count.entrySet().iterator();

            // Leave from the dimension holding most of the group.
            while(entryIt.hasNext()) {
               Entry<ResourceKey<Level>, Integer> entry = entryIt.next();
               // The comparison is strict, so on a tie the entry met first in HashMap iteration
               // order wins. For example, with 3 bots in the Overworld and 2 in the Nether, the
               // trip leaves from the Overworld and the two Nether bots are not included.
               if (entry.getValue() > best) {
                  best = entry.getValue();
                  from = entry.getKey();
               }
            }

            // Kind names the portal type, not the direction: Overworld to or from the Nether uses
            // a Nether portal, and Overworld to or from the End uses an End portal. Any leg that
            // does not touch the Overworld is rejected below.
            DimensionTravel.Kind kind;
            if (dest == Dest.NETHER && from == Level.OVERWORLD) {
               kind = DimensionTravel.Kind.NETHER;
            } else if (dest == Dest.END && from == Level.OVERWORLD) {
               kind = DimensionTravel.Kind.END;
            } else if (dest == Dest.OVERWORLD && from == Level.NETHER) {
               kind = DimensionTravel.Kind.NETHER;
            } else {
               // Reached for End to Overworld, which falls through to Kind.END, and for every
               // unsupported pair. A source other than the Nether or the End gets the generic
               // message, and a Nether/End pair gets the go-to-the-Overworld-first message.
               if (dest != Dest.OVERWORLD || from != Level.END) {
                  if (from != Level.NETHER && from != Level.END) {
                     return "Only the Overworld, the Nether and the End are supported.";
                  }

                  return "There is no portal from " + labelOf(from) + " to " + dest.label + ": go to the Overworld first.";
               }

               kind = DimensionTravel.Kind.END;
            }

            // getLevel returns null when the server has no level for that key.
            ServerLevel level = server.getLevel(from);
            if (level == null) {
               return "That dimension is not loaded.";
            } else {
               // Only bots standing in the chosen source dimension become members. Bots in a third
               // dimension keep whatever order they had.
               List<ServerPlayer> travellers = new ArrayList<>();
               List<String> memberNames = new ArrayList<>();
               Iterator<ServerPlayer> travellerIt = live.iterator();

               while(travellerIt.hasNext()) {
                  ServerPlayer candidate = travellerIt.next();
                  if (candidate.level().dimension() == from) {
                     travellers.add(candidate);
                     memberNames.add(candidate.getScoreboardName());
                  }
               }

               // Clears each member's older order first, so no bot maps to two trips. This happens
               // even when planning below fails, which leaves those members with no order at all.
               Iterator<String> memberIt = memberNames.iterator();

               while(memberIt.hasNext()) {
                  cancel(server, memberIt.next());
               }

               // The start tick is what serverTick compares against its 6000-tick limit.
               DimensionTravel.Trip trip = new DimensionTravel.Trip(label, memberNames, from, dest, kind, server.getTickCount());
               Vec3 centre = centre(travellers);
               // An existing portal near the group's mean position is always preferred; a build is
               // planned only when findBlock returns null.
               BlockPos found = findBlock(level, centre, trip.portalBlock());
               if (found != null) {
                  // usePortal runs before register, so the trip enters BY_BOT already in FUNNEL
                  // phase with its cells and queue point set.
                  usePortal(level, trip, found, centre);
                  register(trip);
                  broadcast(server, "[TellaRix] " + label + " heading through the " + (kind == DimensionTravel.Kind.NETHER ? "Nether" : "End") + " portal at §b" + found.getX() + " " + found.getY() + " " + found.getZ() + "§r to " + dest.label + ".");
                  return null;
               }

               String why;
               // A Nether trip can build a portal either way. An End trip can build only from the
               // Overworld, because the End's return portal cannot be made from items.
               if (kind == DimensionTravel.Kind.NETHER) {
                  why = planNether(level, trip, travellers, centre);
               } else if (from == Level.OVERWORLD) {
                  why = planEnd(level, trip, travellers, centre);
               } else {
                  why = "No exit portal within 128 blocks: the End's way home opens when the dragon dies.";
               }

               // A non-null reason means planning failed, and no trip is registered.
               if (why != null) {
                  return why;
               }

               register(trip);
               // planNether or planEnd has set trip.builder by this point. §e and §r are chat
               // colour codes that colour the builder's name.
               broadcast(server, "[TellaRix] " + label + ": no portal near, §e" + trip.builder + "§r is building one to " + dest.label + ".");
               return null;
            }
         }
      }
   }

   /**
    * Releases only this bot and stops its movement; the trip stays alive while any other member
    * still maps to it. Returns false when the bot had no order.
    */
   public static boolean cancel(MinecraftServer server, String botName) {
      DimensionTravel.Trip trip = BY_BOT.remove(key(botName));
      if (trip == null) {
         return false;
      } else {
         BotCommands.stopMoving(server, botName);
         boolean any = false;
         Iterator<String> memberIt = trip.members.iterator();

         while(memberIt.hasNext()) {
            String member = memberIt.next();
            if (BY_BOT.get(key(member)) == trip) {
               any = true;
               break;
            }
         }

         // The trip leaves TRIPS once no member still maps to it, so the last cancelled bot takes
         // the trip with it.
         if (!any) {
            TRIPS.remove(trip);
         }

         return true;
      }
   }

   /**
    * The isEmpty test is just a shortcut; the result is the same as containsKey alone.
    */
   public static boolean hasOrder(String botName) {
      return !BY_BOT.isEmpty() && BY_BOT.containsKey(key(botName));
   }

   /**
    * put overwrites any earlier mapping. start cancels every member beforehand, so the trip it
    * overwrites is never left without a way out.
    */
   private static void register(DimensionTravel.Trip trip) {
      TRIPS.add(trip);
      Iterator<String> memberIt = trip.members.iterator();

      while(memberIt.hasNext()) {
         String member = memberIt.next();
         BY_BOT.put(key(member), trip);
      }

   }

   /**
    * Switches the trip to FUNNEL and derives the portal cells, the entry cells, the queue
    * direction and the queue point from the portal block found. It is called for a found portal,
    * after a build opens one, and again from funnel when an entry cell stops being a portal.
    */
   private static void usePortal(ServerLevel level, DimensionTravel.Trip trip, BlockPos found, Vec3 centre) {
      trip.phase = DimensionTravel.Phase.FUNNEL;
      trip.portal.clear();
      // flood collects at most 64 connected portal blocks, starting from the one found.
      trip.portal.addAll(flood(level, found, trip.portalBlock(), 64));
      trip.entries.clear();
      // minY is the lowest portal layer. For a Nether portal that is the bottom row inside the
      // frame; for a flat 3x3 End portal it is every block.
      int minY = Integer.MAX_VALUE;
      Iterator<BlockPos> portalIt = trip.portal.iterator();

      while(portalIt.hasNext()) {
         BlockPos p = portalIt.next();
         minY = Math.min(minY, p.getY());
      }

      Vec3 mid = Vec3.ZERO;
      int n = 0;
      Iterator<BlockPos> bottomIt = trip.portal.iterator();

      // The bottom row of portal blocks are the cells bots step into.
      while(bottomIt.hasNext()) {
         BlockPos p = bottomIt.next();
         if (p.getY() == minY) {
            trip.entries.add(p.immutable());
            mid = mid.add(Vec3.atBottomCenterOf(p));
            ++n;
         }
      }

      // mid is the mean bottom-centre of the entry cells; Math.max only keeps the division away
      // from zero.
      mid = mid.scale(1.0D / Math.max(1, n));
      // Sorting by 3D distance to the group centre puts the nearest cell at index 0, and funnel
      // hands out the lowest free index first.
      trip.entries.sort((a, b) -> {
         return Double.compare(centre.distanceToSqr(Vec3.atBottomCenterOf(a)), centre.distanceToSqr(Vec3.atBottomCenterOf(b)));
      });
      Vec3 toCentre;
      if (trip.kind == DimensionTravel.Kind.NETHER) {
         BlockState state = level.getBlockState(found);
         // A Nether portal whose axis is X spans along X, so bots walk through it along Z; the
         // normal is the walking direction. If the state lacks the property, axis X is assumed.
         Axis axis = state.hasProperty(BlockStateProperties.HORIZONTAL_AXIS) ? state.getValue(BlockStateProperties.HORIZONTAL_AXIS) : Axis.X;
         Vec3 normal = axis == Axis.X ? new Vec3(0.0D, 0.0D, 1.0D) : new Vec3(1.0D, 0.0D, 0.0D);
         // The sign of the dot product says which face the group stands on. A group exactly in the
         // portal's plane gives 0, which is treated as +1.
         double side = Math.signum((centre.x - mid.x) * normal.x + (centre.z - mid.z) * normal.z);
         if (side == 0.0D) {
            side = 1.0D;
         }

         // Probes two blocks out from the nearest entry cell on both faces. The queue moves to the
         // far face only when the near face has no standing room and the far face does.
         BlockPos first = trip.entries.get(0);
         BlockPos here = BlockPos.containing(Vec3.atBottomCenterOf(first).add(normal.scale(2.0D * side)));
         BlockPos there = BlockPos.containing(Vec3.atBottomCenterOf(first).add(normal.scale(-2.0D * side)));
         if (!standable(level, here) && standable(level, there)) {
            side = -side;
         }

         trip.queueDir = normal.scale(side);
      } else {
         // An End portal lies flat, so the queue simply points from its middle toward the group.
         // If the group is over the middle, the fallback direction is +X.
         toCentre = new Vec3(centre.x - mid.x, 0.0D, centre.z - mid.z);
         trip.queueDir = toCentre.lengthSqr() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : toCentre.normalize();
      }

      // queueAt is 2 blocks out from a Nether portal's plane. For an End portal it is 3.5 blocks
      // out, which for a standard 3x3 portal is one block beyond the frame ring (1.5 to the portal
      // edge plus one frame block).
      trip.queueAt = mid.add(trip.queueDir.scale(trip.kind == DimensionTravel.Kind.NETHER ? 2.0D : 3.5D));
   }

   /**
    * Plans a Nether portal build. It returns null after filling trip.steps, or a message when the
    * group lacks materials or a site.
    */
   private static String planNether(ServerLevel level, DimensionTravel.Trip trip, List<ServerPlayer> group, Vec3 centre) {
      int obsidian = pooled(group, Items.OBSIDIAN);
      int flint = pooled(group, Items.FLINT_AND_STEEL);
      int charge = pooled(group, Items.FIRE_CHARGE);
      // At least 10 obsidian and any lighter are needed. With 14 or more, the corners are built
      // too.
      if (obsidian >= 10 && flint + charge != 0) {
         ServerPlayer builder = mostOf(group, Items.OBSIDIAN, centre);
         boolean corners = obsidian >= 14;
         // The site is searched around the builder, not around the group centre.
         DimensionTravel.Site site = netherSite(level, builder.blockPosition());
         if (site == null) {
            return "No clear flat 4x5 spot near " + builder.getScoreboardName() + " for a portal.";
         } else {
            Item lighter = flint > 0 ? Items.FLINT_AND_STEEL : Items.FIRE_CHARGE;
            // Moves the needed obsidian and one lighter into the builder's inventory before any
            // step runs.
            gather(group, builder, Items.OBSIDIAN, corners ? 14 : 10);
            gather(group, builder, lighter, 1);
            trip.phase = DimensionTravel.Phase.BUILD;
            trip.builder = builder.getScoreboardName();
            trip.stand = site.stand;
            trip.frameBase = site.base;
            trip.frameAxis = site.axis;
            // Steps use (dw, dy) frame coordinates along the axis. The bottom and top rows are dw
            // 1..2 (or 0..3 with corners), and the pillars stand at dw 0 and 3 for dy 1..3. That
            // gives 2+3+3+2 = 10 or 4+3+3+4 = 14 blocks around a 2-wide, 3-tall interior.
            int[] row = corners ? new int[]{0, 1, 2, 3} : new int[]{1, 2};

            int i;
            for(i = 0; i < row.length; ++i) {
               int dw = row[i];
               trip.steps.add(new DimensionTravel.Step(DimensionTravel.StepKind.PLACE, along(site.base, site.axis, dw, 0), Items.OBSIDIAN));
            }

            for(i = 1; i <= 3; ++i) {
               trip.steps.add(new DimensionTravel.Step(DimensionTravel.StepKind.PLACE, along(site.base, site.axis, 0, i), Items.OBSIDIAN));
            }

            for(i = 1; i <= 3; ++i) {
               trip.steps.add(new DimensionTravel.Step(DimensionTravel.StepKind.PLACE, along(site.base, site.axis, 3, i), Items.OBSIDIAN));
            }

            for(i = 0; i < row.length; ++i) {
               int dw = row[i];
               trip.steps.add(new DimensionTravel.Step(DimensionTravel.StepKind.PLACE, along(site.base, site.axis, dw, 4), Items.OBSIDIAN));
            }

            // The lighter is used on the top face of the bottom obsidian at dw 1, which sets fire
            // in the interior cell directly above it.
            trip.steps.add(new DimensionTravel.Step(DimensionTravel.StepKind.USE, along(site.base, site.axis, 1, 0), lighter));
            // waitAt lies 2.5 blocks beyond the builder's stand, in the horizontal direction from
            // the frame bottom to the stand. For a stand at dw 1, two blocks out along +Z, out is
            // (0, 0, 1), so waitAt is about 4.5 blocks from the frame.
            Vec3 out = Vec3.atBottomCenterOf(site.stand).subtract(Vec3.atBottomCenterOf(along(site.base, site.axis, 1, 0)));
            out = (new Vec3(out.x, 0.0D, out.z)).normalize();
            trip.waitAt = Vec3.atBottomCenterOf(site.stand).add(out.scale(2.5D));
            return null;
         }
      } else {
         // The text reports "a lighter" whenever any flint and steel or fire charge is carried,
         // whichever item fell short.
         return "No portal within 128 blocks, and to build one the group needs 10 obsidian and a flint and steel or fire charge (it has " + obsidian + " obsidian, " + (flint + charge == 0 ? "nothing to light it" : "a lighter") + ").";
      }
   }

   /**
    * Plans an End portal. It first tries to fill the empty frames of an existing ring near the
    * group. Only when no ring of at least 12 frames is found does it plan a new 5x5 ring from
    * carried frames.
    */
   private static String planEnd(ServerLevel level, DimensionTravel.Trip trip, List<ServerPlayer> group, Vec3 centre) {
      int eyes = pooled(group, Items.ENDER_EYE);
      BlockPos frame = findBlock(level, centre, Blocks.END_PORTAL_FRAME);
      if (frame != null) {
         Set<BlockPos> ring = new HashSet<>();
         // A standard ring spans 5x5, so a box reaching 4 blocks each way from any one frame
         // covers the whole ring.
         Iterator<BlockPos> areaIt = BlockPos.betweenClosed(frame.offset(-4, -1, -4), frame.offset(4, 1, 4)).iterator();

         while(areaIt.hasNext()) {
            BlockPos p = areaIt.next();
            if (level.getBlockState(p).is(Blocks.END_PORTAL_FRAME)) {
               ring.add(p.immutable());
            }
         }

         // With fewer than 12 frames in the box, control falls through to building a fresh ring.
         if (ring.size() >= 12) {
            List<BlockPos> empty = new ArrayList<>();
            Vec3 mid = Vec3.ZERO;
            Iterator<BlockPos> ringIt = ring.iterator();

            // Every frame is added to the sum for the ring's middle. The inner do-while skips
            // frames that already hold an eye, and the exhausted-iterator branch finishes the
            // plan.
            while(true) {
               BlockPos p;
               do {
                  if (!ringIt.hasNext()) {
                     mid = mid.scale(1.0D / ring.size());
                     // The eyes needed equal the empty frames. With none empty, no steps are
                     // queued and the next tick goes straight to finishBuild.
                     if (eyes < empty.size()) {
                        return "The End portal frame near " + frame.getX() + " " + frame.getZ() + " needs " + empty.size() + " eyes of ender; the group carries " + eyes + ".";
                     }

                     // mostOf picks the member carrying the most eyes, and gather then tops that
                     // member up to the number needed.
                     ServerPlayer builder = mostOf(group, Items.ENDER_EYE, centre);
                     gather(group, builder, Items.ENDER_EYE, empty.size());
                     trip.phase = DimensionTravel.Phase.BUILD;
                     trip.builder = builder.getScoreboardName();
                     Vec3 ringMid = mid;
                     // Fill the frames in order around the ring.
                     empty.sort((a, b) -> {
                        return Double.compare(angle(a, ringMid), angle(b, ringMid));
                     });
                     Iterator<BlockPos> emptyIt = empty.iterator();

                     while(emptyIt.hasNext()) {
                        BlockPos slot = emptyIt.next();
                        trip.steps.add(new DimensionTravel.Step(DimensionTravel.StepKind.USE, slot, Items.ENDER_EYE));
                     }

                     // With no stand, the builder works within 3.5 blocks of each frame in turn
                     // instead of from one fixed spot.
                     trip.stand = null;
                     // Others wait 5 blocks from the ring middle on the group's side, or on +X
                     // when the group is over the middle.
                     Vec3 d = new Vec3(centre.x - mid.x, 0.0D, centre.z - mid.z);
                     d = d.lengthSqr() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : d.normalize();
                     trip.waitAt = mid.add(d.scale(5.0D));
                     return null;
                  }

                  p = ringIt.next();
                  mid = mid.add(Vec3.atBottomCenterOf(p));
               } while(level.getBlockState(p).getValue(EndPortalFrameBlock.HAS_EYE));

               empty.add(p);
            }
         }
      }

      // A fresh ring needs all 12 frames and all 12 eyes carried by the group.
      int frames = pooled(group, Items.END_PORTAL_FRAME);
      if (frames >= 12 && eyes >= 12) {
         ServerPlayer builder = mostOf(group, Items.END_PORTAL_FRAME, centre);
         // base is the minimum-x, minimum-z corner of the 5x5 area that endSite checked.
         BlockPos base = endSite(level, builder.blockPosition());
         if (base == null) {
            return "No clear flat 5x5 spot near " + builder.getScoreboardName() + " for an End portal.";
         } else {
            gather(group, builder, Items.END_PORTAL_FRAME, 12);
            gather(group, builder, Items.ENDER_EYE, 12);
            trip.phase = DimensionTravel.Phase.BUILD;
            trip.builder = builder.getScoreboardName();
            // The builder stands on the middle cell of the 3x3 interior and places every frame
            // from there.
            trip.stand = base.offset(2, 0, 2);
            List<BlockPos> ring = new ArrayList<>();

            int i;
            // The four loops walk the 5x5 perimeter without its corners: z = 0, then x = 4, then z
            // = 4 backwards, then x = 0 backwards. That yields 12 slots in order around the ring.
            for(i = 1; i <= 3; ++i) {
               ring.add(base.offset(i, 0, 0));
            }

            for(i = 1; i <= 3; ++i) {
               ring.add(base.offset(4, 0, i));
            }

            for(i = 3; i >= 1; --i) {
               ring.add(base.offset(i, 0, 4));
            }

            for(i = 3; i >= 1; --i) {
               ring.add(base.offset(0, 0, i));
            }

            Iterator<BlockPos> ringIt = ring.iterator();

            while(ringIt.hasNext()) {
               BlockPos slot = ringIt.next();
               trip.steps.add(new DimensionTravel.Step(DimensionTravel.StepKind.PLACE, slot, Items.END_PORTAL_FRAME));
            }

            // Eyes are queued only after every frame, so each eye step finds its frame in place.
            ringIt = ring.iterator();

            while(ringIt.hasNext()) {
               BlockPos slot = ringIt.next();
               trip.steps.add(new DimensionTravel.Step(DimensionTravel.StepKind.USE, slot, Items.ENDER_EYE));
            }

            Vec3 mid = Vec3.atBottomCenterOf(trip.stand);
            Vec3 d = new Vec3(centre.x - mid.x, 0.0D, centre.z - mid.z);
            d = d.lengthSqr() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : d.normalize();
            trip.waitAt = mid.add(d.scale(5.0D));
            return null;
         }
      } else {
         return "No End portal within 128 blocks, and to build one the group needs 12 end portal frames and 12 eyes of ender (it has " + frames + " frames, " + eyes + " eyes).";
      }
   }

   /**
    * Returns the angle of the cell centre around the ring middle in the range -π to π; sorting by
    * it orders the frames around the ring.
    */
   private static double angle(BlockPos p, Vec3 mid) {
      return Math.atan2(p.getZ() + 0.5D - mid.z, p.getX() + 0.5D - mid.x);
   }

   /**
    * Tries every base within ±7 blocks horizontally and ±2 vertically of near, on both axes and
    * both faces (15 × 15 × 5 × 4 = 4500 candidates). It keeps the lowest score, or returns null if
    * none fits.
    */
   private static DimensionTravel.Site netherSite(ServerLevel level, BlockPos near) {
      DimensionTravel.Site best = null;
      double bestScore = Double.MAX_VALUE;

      for(int dy = -2; dy <= 2; ++dy) {
         for(int dx = -7; dx <= 7; ++dx) {
            for(int dz = -7; dz <= 7; ++dz) {
               BlockPos base = near.offset(dx, dy, dz);
               Axis[] axes = new Axis[]{Axis.X, Axis.Z};

               for(int a = 0; a < axes.length; ++a) {
                  Axis axis = axes[a];
                  int[] sides = new int[]{1, -1};

                  for(int s = 0; s < sides.length; ++s) {
                     int side = sides[s];
                     BlockPos stand = netherSiteStand(level, base, axis, side);
                     if (stand != null) {
                        // The score is the distance from near to the stand plus 1.5 per block of
                        // height change. A level site with its stand 3 blocks away scores 3.0 and
                        // beats a site one block up whose stand is 2 blocks away: √5 + 1.5 ≈ 3.74.
                        double score = Math.sqrt(stand.distSqr(near)) + Math.abs(dy) * 1.5D;
                        if (score < bestScore) {
                           bestScore = score;
                           best = new DimensionTravel.Site(base, axis, stand);
                        }
                     }
                  }
               }
            }
         }
      }

      return best;
   }

   /**
    * Returns where the builder should stand for a frame at base facing side, or null when the site
    * does not fit.
    */
   private static BlockPos netherSiteStand(ServerLevel level, BlockPos base, Axis axis, int side) {
      // Each of the 4 frame columns needs a sturdy top face beneath it and 5 replaceable,
      // fluid-free cells for the frame and interior.
      for(int dw = 0; dw <= 3; ++dw) {
         if (!sturdy(level, along(base, axis, dw, -1))) {
            return null;
         }

         for(int dy = 0; dy <= 4; ++dy) {
            if (!replaceable(level, along(base, axis, dw, dy))) {
               return null;
            }
         }
      }

      // n points one block out from the frame on the chosen face.
      BlockPos n = axis == Axis.X ? new BlockPos(0, 0, side) : new BlockPos(side, 0, 0);

      // Requires standing room one block in front of both interior columns, so bots can walk
      // straight into the portal.
      for(int dw = 1; dw <= 2; ++dw) {
         if (!standable(level, along(base, axis, dw, 0).offset(n))) {
            return null;
         }
      }

      // The stand is two blocks out in front of interior column 1, or column 2 if that is blocked.
      BlockPos stand = along(base, axis, 1, 0).offset(n.multiply(2));
      if (standable(level, stand)) {
         return stand;
      } else {
         stand = along(base, axis, 2, 0).offset(n.multiply(2));
         return standable(level, stand) ? stand : null;
      }
   }

   /**
    * Returns the minimum corner of the nearest clear 5x5 area, or null. dx and dz run from -8 to
    * 4, so candidate middles (base + 2) lie within 6 blocks of near each way.
    */
   private static BlockPos endSite(ServerLevel level, BlockPos near) {
      BlockPos best = null;
      double bestScore = Double.MAX_VALUE;

      for(int dy = -2; dy <= 2; ++dy) {
         for(int dx = -8; dx <= 4; ++dx) {
            for(int dz = -8; dz <= 4; ++dz) {
               BlockPos base = near.offset(dx, dy, dz);
               if (endSiteOk(level, base)) {
                  BlockPos middle = base.offset(2, 0, 2);
                  // Scored as in netherSite, measured from the middle of the square.
                  double score = Math.sqrt(middle.distSqr(near)) + Math.abs(dy) * 1.5D;
                  if (score < bestScore) {
                     bestScore = score;
                     best = base;
                  }
               }
            }
         }
      }

      return best;
   }

   /**
    * All 25 columns need a sturdy top face below and three replaceable, fluid-free cells above it.
    */
   private static boolean endSiteOk(ServerLevel level, BlockPos base) {
      for(int x = 0; x <= 4; ++x) {
         for(int z = 0; z <= 4; ++z) {
            BlockPos p = base.offset(x, 0, z);
            if (!sturdy(level, p.below())) {
               return false;
            }

            for(int y = 0; y <= 2; ++y) {
               if (!replaceable(level, p.above(y))) {
                  return false;
               }
            }
         }
      }

      return true;
   }

   /**
    * Runs one tick of this bot's part in its trip. chase walks the bot toward a point and is used
    * for longer moves, while steer drives short moves directly. Returns true when movement for the
    * bot was handled here this tick, and false when it has no trip, is in an unrelated dimension,
    * or its part is over.
    */
   public static boolean tick(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
      if (BY_BOT.isEmpty()) {
         return false;
      } else {
         String name = bot.getScoreboardName();
         String k = key(name);
         DimensionTravel.Trip trip = BY_BOT.get(k);
         if (trip == null) {
            return false;
         } else {
            int now = server.getTickCount();
            // In the destination the bot only has to walk off the arrival portal.
            if (bot.level().dimension() == trip.to) {
               return stepOut(bot, server, trip, k, now, chase);
            } else if (bot.level().dimension() != trip.from) {
               return false;
            } else {
               // A bot marked crossed but back in the source has returned through the portal, so
               // its arrival data is cleared and it funnels again.
               if (trip.crossed.remove(k)) {
                  trip.outGoal.remove(k);
                  trip.outSince.remove(k);
               }

               ServerLevel level = bot.level();
               BlockPos netherPortal;
               // On an End trip, a bot stuck in a nether portal is walked back out of it.
               if (trip.portalBlock() != Blocks.NETHER_PORTAL) {
                  netherPortal = portalAt(level, bot, Blocks.NETHER_PORTAL);
                  if (netherPortal == null) {
                     trip.inNetherSince.remove(k);
                  } else if (now - trip.inNetherSince.computeIfAbsent(k, (x) -> {
                     return now;
                  }) > 30) {
                     Axis axis = level.getBlockState(netherPortal).getValue(BlockStateProperties.HORIZONTAL_AXIS);
                     Vec3 normal = axis == Axis.X ? new Vec3(0.0D, 0.0D, 1.0D) : new Vec3(1.0D, 0.0D, 0.0D);
                     Vec3 c = Vec3.atBottomCenterOf(netherPortal);
                     double side = Math.signum((bot.getX() - c.x) * normal.x + (bot.getZ() - c.z) * normal.z);
                     Vec3 goal = c.add(normal.scale((side == 0.0D ? 1.0D : side) * 2.0D));
                     steer(bot, server, goal);
                     return true;
                  }
               }

               // While building, the first member whose tick finds all steps done runs
               // finishBuild, whether or not it is the builder.
               if (trip.phase == DimensionTravel.Phase.BUILD) {
                  if (trip.step >= trip.steps.size()) {
                     return finishBuild(bot, server, level, trip);
                  } else if (k.equals(key(trip.builder))) {
                     return build(bot, server, level, trip, now, chase);
                  } else {
                     ServerPlayer builder = server.getPlayerList().getPlayerByName(trip.builder);
                     if (builder != null && builder.isAlive() && builder.level().dimension() == trip.from) {
                        // idx comes from the member list order. Five bots fit per row, offset
                        // sideways by (idx % 5 − 2) × 1.4 blocks, and each further row sits 1.4
                        // blocks farther out. For example, idx 7 stands centred one row back, 1.4
                        // blocks beyond waitAt.
                        int idx = trip.members.indexOf(name);
                        // When stand is null, lateral gets two equal points and falls back to the
                        // +Z direction.
                        Vec3 spot = trip.waitAt.add(lateral(trip.waitAt, trip.stand != null ? Vec3.atBottomCenterOf(trip.stand) : trip.waitAt).scale((idx % 5 - 2) * 1.4D)).add(away(trip).scale((idx / 5) * 1.4D));
                        spot = offNetherPortal(level, trip, spot, away(trip));
                        return walkOrHold(bot, server, spot, trip.stand != null ? Vec3.atCenterOf(trip.stand) : null, chase, 1.2D);
                     }

                     // Losing the builder stops the whole trip, since only the builder carries the
                     // gathered items.
                     fail(server, trip, "the builder §e" + trip.builder + "§r is gone.");
                     return false;
                  }
               } else {
                  return funnel(bot, server, level, trip, k, now, chase);
               }
            }
         }
      }
   }

   /**
    * Returns the horizontal direction from the stand to waitAt, or +X when there is no stand, no
    * waitAt, or the two coincide.
    */
   private static Vec3 away(DimensionTravel.Trip trip) {
      if (trip.stand != null && trip.waitAt != null) {
         Vec3 d = trip.waitAt.subtract(Vec3.atBottomCenterOf(trip.stand));
         d = new Vec3(d.x, 0.0D, d.z);
         return d.lengthSqr() < 1.0E-4D ? new Vec3(1.0D, 0.0D, 0.0D) : d.normalize();
      } else {
         return new Vec3(1.0D, 0.0D, 0.0D);
      }
   }

   /**
    * Rotates the horizontal direction from b to a by 90°, so (x, z) becomes (−z, x). It returns +Z
    * when the points coincide.
    */
   private static Vec3 lateral(Vec3 a, Vec3 b) {
      Vec3 d = new Vec3(a.x - b.x, 0.0D, a.z - b.z);
      if (d.lengthSqr() < 1.0E-4D) {
         return new Vec3(0.0D, 0.0D, 1.0D);
      } else {
         d = d.normalize();
         return new Vec3(-d.z, 0.0D, d.x);
      }
   }

   /**
    * Carries out at most one step every 5 ticks. A 14-obsidian frame plus lighting is 15 steps, so
    * it takes at least 75 ticks once the builder is in place.
    */
   private static boolean build(ServerPlayer bot, MinecraftServer server, ServerLevel level, DimensionTravel.Trip trip, int now, Consumer<Vec3> chase) {
      String name = bot.getScoreboardName();
      if (trip.step >= trip.steps.size()) {
         return finishBuild(bot, server, level, trip);
      } else {
         DimensionTravel.Step step = trip.steps.get(trip.step);
         // With a stand, the builder must be within 1.2 blocks of it. Without one, it must be
         // within 3.5 blocks of the step's block, and in both cases within 1.6 blocks vertically.
         Vec3 goal = trip.stand != null ? Vec3.atBottomCenterOf(trip.stand) : Vec3.atBottomCenterOf(step.pos);
         double reach = trip.stand != null ? STAND_REACH : 3.5D;
         double d = horiz(bot.position(), goal);
         boolean there = d <= reach && Math.abs(bot.getY() - goal.y) < 1.6D;
         if (!there) {
            // standSince marks when the walk for the current step began; it is reset to -1 after
            // every completed step.
            if (trip.standSince < 0) {
               trip.standSince = now;
            }

            // After a long walk that got close enough, build from where the bot is.
            boolean waitedLong = now - trip.standSince > STAND_WALK_LIMIT && d < 8.0D;
            if (!waitedLong) {
               // Under 2.5 blocks the bot is steered directly; farther away the caller's chase
               // handles the path.
               if (d < 2.5D) {
                  steer(bot, server, goal);
               } else {
                  chase.accept(goal);
               }

               return true;
            }
         }

         // The bot is stopped before acting so it does not drift off its spot between steps.
         BotCommands.stopMoving(server, name);
         bot.setSprinting(false);
         // Between steps the bot only keeps looking at the target block.
         if (now < trip.nextStepTick) {
            WebPlacer.lookAt(bot, step.pos);
            return true;
         } else {
            trip.nextStepTick = now + PLACE_EVERY;
            // select searches only the 36 main inventory slots. If the item is not there, the
            // whole trip fails rather than skipping the step.
            if (!select(bot, step.item)) {
               fail(server, trip, "§e" + name + "§r ran out of " + itemName(step.item) + " mid-build.");
               return false;
            } else {
               WebPlacer.lookAt(bot, step.pos);
               ItemStack held = bot.getMainHandItem();
               if (step.kind == DimensionTravel.StepKind.PLACE) {
                  // A position that already holds the wanted block counts as done without using an
                  // item.
                  BlockState current = level.getBlockState(step.pos);
                  Block want = ((BlockItem)step.item).getBlock();
                  if (!current.is(want)) {
                     // A solid block in the way is broken with drops so the frame block can go in
                     // its place.
                     if (!replaceable(level, step.pos)) {
                        level.destroyBlock(step.pos, true, bot);
                     }

                     // step.pos is replaceable at this point, so placing against its top face puts
                     // the block into step.pos itself.
                     bot.gameMode.useItemOn(bot, level, held, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(step.pos), Direction.UP, step.pos, false));
                     McCompat.swing(bot, InteractionHand.MAIN_HAND);
                     // If the placement did not take, the block is set directly and one item is
                     // taken from the held stack.
                     if (!level.getBlockState(step.pos).is(want)) {
                        BlockState state = want.defaultBlockState();
                        // The frame faces away from the bot's facing. A builder at the ring middle
                        // looks outward at each frame, so every frame faces inward.
                        if (want == Blocks.END_PORTAL_FRAME) {
                           state = state.setValue(EndPortalFrameBlock.FACING, bot.getDirection().getOpposite());
                        }

                        level.setBlockAndUpdate(step.pos, state);
                        held.shrink(1);
                        VexLog.detail(LOGGER, "[TellaRix] '{}' portal build: placement refused at {}, set directly.", name, step.pos);
                     }
                  }
               } else {
                  // USE steps are the lighter and the eyes. An eye is skipped when its frame
                  // already has one, and the click hits the block's top surface.
                  boolean wasEye = step.item == Items.ENDER_EYE;
                  if (!wasEye || !level.getBlockState(step.pos).getValue(EndPortalFrameBlock.HAS_EYE)) {
                     bot.gameMode.useItemOn(bot, level, held, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(step.pos).add(0.0D, 0.5D, 0.0D), Direction.UP, step.pos, false));
                     McCompat.swing(bot, InteractionHand.MAIN_HAND);
                  }
               }

               // The step index advances even when a use had no visible effect; finishBuild checks
               // the result afterwards.
               ++trip.step;
               trip.standSince = -1;
               return true;
            }
         }
      }
   }

   /**
    * Checks that the built portal opened and opens it directly where it can. It then switches the
    * trip to FUNNEL around the portal, or fails the trip.
    */
   private static boolean finishBuild(ServerPlayer bot, MinecraftServer server, ServerLevel level, DimensionTravel.Trip trip) {
      BlockPos probe;
      // Probe dw 1, dy 1 is the lower interior cell next to the lit bottom block.
      if (trip.kind == DimensionTravel.Kind.NETHER) {
         probe = along(trip.frameBase, trip.frameAxis, 1, 1);
         if (!level.getBlockState(probe).is(Blocks.NETHER_PORTAL)) {
            NullPortals.lightInterior(level, trip.frameBase, trip.frameAxis);
            VexLog.detail(LOGGER, "[TellaRix] portal build: lighting refused, lit directly.");
         }
      } else if (trip.stand != null) {
         // For a fresh End ring, the 3x3 interior around the stand is filled with portal blocks.
         // Flag 2 sends the change to clients without neighbour updates.
         probe = trip.stand;
         if (!level.getBlockState(probe).is(Blocks.END_PORTAL)) {
            BlockPos c = trip.stand;

            for(int dx = -1; dx <= 1; ++dx) {
               for(int dz = -1; dz <= 1; ++dz) {
                  level.setBlock(c.offset(dx, 0, dz), Blocks.END_PORTAL.defaultBlockState(), 2);
               }
            }
         }
      } else {
         // A completed existing ring cannot be opened directly, so any End portal block near the
         // bot counts as success.
         probe = findBlock(level, bot.position(), Blocks.END_PORTAL);
         if (probe == null) {
            fail(server, trip, "the frame ring did not open: its frames may not face inwards.");
            return false;
         }
      }

      // The nearest portal block to the probe becomes the starting point for usePortal's flood
      // fill.
      BlockPos opened = findBlock(level, Vec3.atCenterOf(probe), trip.portalBlock());
      if (opened == null) {
         fail(server, trip, "the portal did not open.");
         return false;
      } else {
         // The queue is aimed at members still in the source; if none are left, the bot's own
         // position is used instead.
         List<ServerPlayer> group = new ArrayList<>();
         Iterator<String> memberIt = trip.members.iterator();

         while(memberIt.hasNext()) {
            String member = memberIt.next();
            ServerPlayer player = server.getPlayerList().getPlayerByName(member);
            if (player != null && player.level().dimension() == trip.from) {
               group.add(player);
            }
         }

         usePortal(level, trip, opened, group.isEmpty() ? bot.position() : centre(group));
         broadcast(server, "[TellaRix] " + trip.label + ": portal open, going through.");
         return true;
      }
   }

   /**
    * Moves a bot into the portal one entry cell at a time. cellOf gives each admitted bot its own
    * cell index, and bots without a cell wait in rows behind queueAt.
    */
   private static boolean funnel(ServerPlayer bot, MinecraftServer server, ServerLevel level, DimensionTravel.Trip trip, String k, int now, Consumer<Vec3> chase) {
      String name = bot.getScoreboardName();
      // The queue order is rebuilt at most once per server tick, not once for each bot.
      refreshQueue(server, trip, now);
      Integer cell = trip.cellOf.get(k);
      if (cell == null) {
         // Cells of bots no longer on this trip (cancelled, dead, gone) are free again.
         trip.cellOf.keySet().removeIf(b -> BY_BOT.get(b) != trip);
         // ahead counts bots without a cell that are nearer the mouth than this one.
         int capacity = trip.entries.size();
         Set<Integer> used = new HashSet<>(trip.cellOf.values());
         int ahead = 0;
         Iterator<String> queueIt = trip.queue.iterator();

         while(queueIt.hasNext()) {
            String queued = queueIt.next();
            if (queued.equals(k)) {
               break;
            }

            if (!trip.cellOf.containsKey(queued)) {
               ++ahead;
            }
         }

         // Admit the bot only if the free cells outnumber the bots queued ahead of it.
         if (used.size() < capacity && ahead < capacity - used.size()) {
            // The lowest free index wins, which is the cell nearest the group when usePortal ran.
            for(int i = 0; i < capacity; ++i) {
               if (!used.contains(i)) {
                  cell = i;
                  break;
               }
            }

            if (cell != null) {
               trip.cellOf.put(k, cell);
               trip.admittedAt.put(k, now);
            }
         }
      }

      Block portal = trip.portalBlock();
      if (cell != null) {
         BlockPos c = trip.entries.get(cell);
         // If the assigned cell is no longer portal, the portal is re-read around it and every
         // cell assignment is cleared. admittedAt entries stay until the bot is admitted again.
         if (!level.getBlockState(c).is(portal)) {
            BlockPos again = findBlock(level, Vec3.atCenterOf(c), portal);
            if (again == null) {
               fail(server, trip, "the portal is gone.");
               return false;
            } else {
               usePortal(level, trip, again, bot.position());
               trip.cellOf.clear();
               return true;
            }
         } else {
            Vec3 goal = Vec3.atBottomCenterOf(c);
            double off = horiz(bot.position(), goal);
            // A bot admitted over 300 ticks ago without crossing gives up its cell and queues
            // again.
            if (now - trip.admittedAt.getOrDefault(k, now) > ADMIT_LIMIT) {
               VexLog.detail(LOGGER, "[TellaRix] '{}' portal funnel: no crossing in {} ticks (at {}, cell {}, {} off, touching {}), queueing again.", new Object[]{name, ADMIT_LIMIT, bot.blockPosition().toShortString(), c.toShortString(), String.format("%.2f", off), insidePortal(level, bot, portal)});
               trip.cellOf.remove(k);
               trip.admittedAt.remove(k);
               return true;
            } else if (bot.isOnPortalCooldown() && insidePortal(level, bot, portal)) {
               steer(bot, server, goal.add(trip.queueDir.scale(1.0D)));
               trip.admittedAt.put(k, now);
               return true;
            } else if (off < 0.35D && insidePortal(level, bot, portal)) {
               BotCommands.stopMoving(server, name);
               bot.setSprinting(false);
               return true;
            } else {
               // Within 3 blocks, frontOf makes a bot beside a Nether portal come round to its
               // face first.
               if (off < 3.0D) {
                  steer(bot, server, frontOf(level, trip, c, bot, goal));
               } else {
                  chase.accept(goal);
               }

               return true;
            }
         }
      } else {
         // pos is computed the same way as ahead above: queued bots nearer the mouth that hold no
         // cell.
         int pos = 0;
         Iterator<String> queueIt = trip.queue.iterator();

         while(queueIt.hasNext()) {
            String queued = queueIt.next();
            if (queued.equals(k)) {
               break;
            }

            if (!trip.cellOf.containsKey(queued)) {
               ++pos;
            }
         }

         // Waiting bots line up in rows of three behind the portal mouth.
         Vec3 side = new Vec3(-trip.queueDir.z, 0.0D, trip.queueDir.x);
         int row = pos / 3;
         // Rows hold three bots 1.3 blocks apart, starting 1 block beyond queueAt. For example,
         // pos 4 is in row 1, centred, 2.3 blocks beyond queueAt; pos 0 is 1 block out and 1.3
         // blocks to one side.
         Vec3 spot = trip.queueAt.add(trip.queueDir.scale(1.0D + row * 1.3D)).add(side.scale((pos % 3 - 1) * 1.3D));
         spot = offNetherPortal(level, trip, spot, trip.queueDir);
         // Near the mouth, a bot whose queue spot has no floor holds where it is rather than
         // walking toward an unreachable spot.
         if (bot.onGround() && horiz(bot.position(), trip.queueAt) < 6.0D && floorAt(level, spot) == null) {
            BotCommands.stopMoving(server, name);
            bot.setSprinting(false);
            return true;
         } else {
            // A holding bot faces the nearest entry cell.
            Vec3 face = trip.entries.isEmpty() ? null : Vec3.atCenterOf(trip.entries.get(0));
            return walkOrHold(bot, server, spot, face, chase, 0.9D);
         }
      }
   }

   /**
    * Handles a bot that has reached the destination. On its first tick there, a Nether arrival
    * picks a goal beside the arrival portal; an End arrival gets none and finishes at once. Once
    * done, the bot's mapping is removed and it returns false from then on.
    */
   private static boolean stepOut(ServerPlayer bot, MinecraftServer server, DimensionTravel.Trip trip, String k, int now, Consumer<Vec3> chase) {
      // done keeps the bot counted as arrived for serverTick even after its BY_BOT mapping is
      // gone.
      if (trip.done.contains(k)) {
         return false;
      } else {
         if (trip.crossed.add(k)) {
            trip.cellOf.remove(k);
            trip.admittedAt.remove(k);
            trip.outSince.put(k, now);
            // arrivals numbers bots in order of arrival, so each gets its own slot: idx % 5 picks
            // the sideways offset and idx / 5 the extra distance.
            int idx = trip.arrivals++;
            Vec3 goal = null;
            if (trip.kind == DimensionTravel.Kind.NETHER) {
               ServerLevel level = bot.level();
               BlockPos at = null;
               // Searches a 3x4x3 box around the bot's feet for the arrival portal block.
               Iterator<BlockPos> nearIt = BlockPos.betweenClosed(bot.blockPosition().offset(-1, -1, -1), bot.blockPosition().offset(1, 2, 1)).iterator();

               while(nearIt.hasNext()) {
                  BlockPos p = nearIt.next();
                  if (level.getBlockState(p).is(Blocks.NETHER_PORTAL)) {
                     at = p.immutable();
                     break;
                  }
               }

               // Pick a free floor spot beside the arrival portal so it stays clear for the next bot.
               if (at != null) {
                  // The normal points across the arrival portal. It is flipped when the spot 3
                  // blocks out has no standing room but the spot 3 blocks the other way does.
                  Axis axis = level.getBlockState(at).getValue(BlockStateProperties.HORIZONTAL_AXIS);
                  Vec3 normal = axis == Axis.X ? new Vec3(0.0D, 0.0D, 1.0D) : new Vec3(1.0D, 0.0D, 0.0D);
                  Vec3 from = Vec3.atBottomCenterOf(bot.blockPosition());
                  if (!standable(level, BlockPos.containing(from.add(normal.scale(3.0D)))) && standable(level, BlockPos.containing(from.add(normal.scale(-3.0D))))) {
                     normal = normal.scale(-1.0D);
                  }

                  Vec3 side = new Vec3(-normal.z, 0.0D, normal.x);
                  // Tries the bot's own slot distance first, then 2, then 1 block; its own
                  // sideways offset, then centred; and both faces. A face is used only if the cell
                  // one block out on it has a floor. For example, idx 6 first tries 4.3 blocks out
                  // and 1.3 blocks to the side.
                  double[] distances = new double[]{3.0D + (idx / 5) * 1.3D, 2.0D, 1.0D};

                  search:
                  for(int di = 0; di < distances.length; ++di) {
                     double dist = distances[di];
                     double[] laterals = new double[]{(idx % 5 - 2) * 1.3D, 0.0D};

                     for(int li = 0; li < laterals.length; ++li) {
                        double lat = laterals[li];
                        int[] signs = new int[]{1, -1};

                        for(int si = 0; si < signs.length; ++si) {
                           int sign = signs[si];
                           Vec3 candidate = from.add(normal.scale(sign * dist)).add(side.scale(lat));
                           if (floorAt(level, from.add(normal.scale(sign))) != null) {
                              BlockPos floor = floorAt(level, candidate);
                              if (floor != null) {
                                 goal = new Vec3(candidate.x, floor.getY(), candidate.z);
                                 break search;
                              }
                           }
                        }
                     }
                  }
               }
            }

            if (goal != null) {
               trip.outGoal.put(k, goal);
            }
         }

         Vec3 outGoal = trip.outGoal.get(k);
         // The bot keeps walking while a goal exists, it is at least 0.9 blocks from it, and no
         // more than 160 ticks have passed since arrival.
         if (outGoal != null && !(horiz(bot.position(), outGoal) < 0.9D) && now - trip.outSince.getOrDefault(k, now) <= STEP_OUT_TICKS) {
            if (horiz(bot.position(), outGoal) < 2.5D) {
               steer(bot, server, outGoal);
            } else {
               chase.accept(outGoal);
            }

            return true;
         } else {
            // Past this point the bot is finished: it is counted as done and released from its
            // order.
            trip.done.add(k);
            BY_BOT.remove(k);
            BotCommands.stopMoving(server, bot.getScoreboardName());
            return false;
         }
      }
   }

   /**
    * Once per server tick, checks each trip's members. A trip with no living member still on its
    * way is closed, with an announcement if anyone arrived; one still waiting after 6000 ticks is
    * abandoned.
    */
   public static void serverTick(MinecraftServer server) {
      if (!TRIPS.isEmpty()) {
         int now = server.getTickCount();
         Iterator<DimensionTravel.Trip> tripIt = TRIPS.iterator();

         while(tripIt.hasNext()) {
            DimensionTravel.Trip trip = tripIt.next();
            // there counts living members marked done. left counts living members still mapped to
            // this trip; cancelled members are in neither count.
            int there = 0;
            int left = 0;
            List<String> missing = new ArrayList<>();
            Iterator<String> memberIt = trip.members.iterator();

            while(memberIt.hasNext()) {
               String member = memberIt.next();
               String k = key(member);
               ServerPlayer player = server.getPlayerList().getPlayerByName(member);
               if (player != null && player.isAlive()) {
                  if (trip.done.contains(k)) {
                     ++there;
                  } else if (BY_BOT.get(k) == trip) {
                     ++left;
                     missing.add(member);
                  }
               } else if (BY_BOT.get(k) == trip) {
                  // A dead or offline member loses its mapping and is not counted as left, so a
                  // trip whose remaining members all die ends on this pass.
                  BY_BOT.remove(k);
               }
            }

            if (left != 0) {
               // 6000 ticks is five minutes at the standard 20 ticks per second. tripIt.remove is
               // used because TRIPS is being iterated here.
               if (now - trip.started > TRIP_LIMIT) {
                  tripIt.remove();
                  Iterator<String> missingIt = missing.iterator();

                  while(missingIt.hasNext()) {
                     String member = missingIt.next();
                     BY_BOT.remove(key(member));
                     BotCommands.stopMoving(server, member);
                  }

                  broadcast(server, "[TellaRix] " + trip.label + ": gave up on " + trip.dest.label + " after five minutes; " + String.join(", ", missing) + " did not get through.");
               }
            } else {
               // Reached when nobody is still on the way, including when every member was
               // cancelled or died and there is 0.
               tripIt.remove();
               if (there > 0) {
                  broadcast(server, "[TellaRix] " + trip.label + " made it to " + trip.dest.label + " (" + there + (there == 1 ? " bot" : " bots") + ").");
               }
            }
         }

      }
   }

   /**
    * Ends the trip at once. It stops and releases every member still mapped to it and broadcasts
    * why; members already done were released earlier.
    */
   private static void fail(MinecraftServer server, DimensionTravel.Trip trip, String why) {
      TRIPS.remove(trip);
      Iterator<String> memberIt = trip.members.iterator();

      while(memberIt.hasNext()) {
         String member = memberIt.next();
         if (BY_BOT.get(key(member)) == trip) {
            BY_BOT.remove(key(member));
            BotCommands.stopMoving(server, member);
         }
      }

      broadcast(server, "[TellaRix] " + trip.label + ": trip to " + trip.dest.label + " stopped, " + why);
   }

   /**
    * Orders the trip's mapped members in the source dimension by their distance to queueAt,
    * nearest first. Members that already hold a cell are included, and callers skip them when
    * counting.
    */
   private static void refreshQueue(MinecraftServer server, DimensionTravel.Trip trip, int now) {
      if (trip.queueTick != now) {
         trip.queueTick = now;
         trip.queue.clear();
         List<ServerPlayer> waiting = new ArrayList<>();
         Iterator<String> memberIt = trip.members.iterator();

         while(memberIt.hasNext()) {
            String member = memberIt.next();
            if (BY_BOT.get(key(member)) == trip) {
               ServerPlayer player = server.getPlayerList().getPlayerByName(member);
               if (player != null && player.level().dimension() == trip.from) {
                  waiting.add(player);
               }
            }
         }

         Vec3 mouth = trip.queueAt;
         // mouth is copied into a local so the comparator does not read the trip while sorting.
         waiting.sort((a, b) -> {
            return Double.compare(a.position().distanceToSqr(mouth), b.position().distanceToSqr(mouth));
         });
         Iterator<ServerPlayer> waitingIt = waiting.iterator();

         while(waitingIt.hasNext()) {
            ServerPlayer player = waitingIt.next();
            trip.queue.add(key(player.getScoreboardName()));
         }

      }
   }

   /**
    * Within near horizontally and 2.5 blocks vertically, the bot stops and turns to face (if
    * given); otherwise chase walks it to spot. Always returns true.
    */
   private static boolean walkOrHold(ServerPlayer bot, MinecraftServer server, Vec3 spot, Vec3 face, Consumer<Vec3> chase, double near) {
      if (!(horiz(bot.position(), spot) > near) && !(Math.abs(bot.getY() - spot.y) > 2.5D)) {
         BotCommands.stopMoving(server, bot.getScoreboardName());
         bot.setSprinting(false);
         if (face != null) {
            double dx = face.x - bot.getX();
            double dz = face.z - bot.getZ();
            // The yaw uses the platform convention where 0° faces +Z. For dx = 1 and dz = 0,
            // atan2(−1, 0) is −90°, which faces +X.
            float yaw = (float)Math.toDegrees(Math.atan2(-dx, dz));
            bot.setYRot(yaw);
            bot.setYHeadRot(yaw);
            bot.setYBodyRot(yaw);
         }

         return true;
      } else {
         chase.accept(spot);
         return true;
      }
   }

   /**
    * Drives the bot straight at goal with direct movement input and sprint forced off.
    */
   private static void steer(ServerPlayer bot, MinecraftServer server, Vec3 goal) {
      String name = bot.getScoreboardName();
      double dx = goal.x - bot.getX();
      double dz = goal.z - bot.getZ();
      float yaw = (float)Math.toDegrees(Math.atan2(-dx, dz));
      bot.setYRot(yaw);
      bot.setYHeadRot(yaw);
      bot.setYBodyRot(yaw);
      bot.setSprinting(false);
      BotCommands.setSprinting(server, name, false);
      // Forward input drops to 0.3 within 0.4 blocks so the bot does not overshoot a cell centre.
      float forward = Math.sqrt(dx * dx + dz * dz) < 0.4D ? 0.3F : 1.0F;
      BotCommands.setMovement(server, name, forward, 0.0F);
      // A jump is issued only while the bot is on the ground and blocked sideways.
      if (bot.horizontalCollision && bot.onGround()) {
         BotCommands.jumpOnce(server, name);
      }

   }

   /**
    * For a Nether portal cell, returns a point in front of its face when the bot is beside the
    * frame, so the bot enters square-on; otherwise it returns goal unchanged.
    */
   private static Vec3 frontOf(ServerLevel level, DimensionTravel.Trip trip, BlockPos cell, ServerPlayer bot, Vec3 goal) {
      BlockState state = level.getBlockState(cell);
      if (!state.is(Blocks.NETHER_PORTAL)) {
         return goal;
      } else {
         Vec3 normal = state.getValue(BlockStateProperties.HORIZONTAL_AXIS) == Axis.X ? new Vec3(0.0D, 0.0D, 1.0D) : new Vec3(1.0D, 0.0D, 0.0D);
         double dx = bot.getX() - goal.x;
         double dz = bot.getZ() - goal.z;
         // across is the offset through the portal plane and alongFrame the offset along it. For
         // axis X, across is dz and alongFrame is |dx|.
         double across = dx * normal.x + dz * normal.z;
         double alongFrame = Math.abs(dx * normal.z + dz * normal.x);
         // A bot beside the frame first steps in front of it, then walks straight in.
         if (!(alongFrame < 0.4D) && !(Math.abs(across) >= 1.4D)) {
            // The bot's own face is used unless it is within 0.2 blocks of the plane, when
            // queueDir's face is used. For example, a bot 1.0 to the side and 0.5 in front is sent
            // to the point 1.6 blocks in front of the cell.
            double s = Math.abs(across) > 0.2D ? Math.signum(across) : Math.signum(trip.queueDir.x * normal.x + trip.queueDir.z * normal.z);
            return goal.add(normal.scale((s == 0.0D ? 1.0D : s) * 1.6D));
         } else {
            return goal;
         }
      }
   }

   /**
    * On End trips only, moves a waiting spot out of any Nether portal, up to 6 pushes of 1.4
    * blocks along push. It returns the last spot even if it is still inside a portal.
    */
   private static Vec3 offNetherPortal(ServerLevel level, DimensionTravel.Trip trip, Vec3 spot, Vec3 push) {
      if (trip.portalBlock() == Blocks.NETHER_PORTAL) {
         return spot;
      } else {
         // Both the feet cell and the cell above are checked, since a bot is two blocks tall.
         for(int i = 0; i < 6; ++i) {
            BlockPos b = BlockPos.containing(spot);
            if (!level.getBlockState(b).is(Blocks.NETHER_PORTAL) && !level.getBlockState(b.above()).is(Blocks.NETHER_PORTAL)) {
               break;
            }

            spot = spot.add(push.scale(1.4D));
         }

         return spot;
      }
   }

   private static boolean insidePortal(ServerLevel level, ServerPlayer bot, Block portal) {
      return portalAt(level, bot, portal) != null;
   }

   /**
    * Returns the first portal block whose actual shape overlaps the bot's box, or null.
    */
   private static BlockPos portalAt(ServerLevel level, ServerPlayer bot, Block portal) {
      // Shrinking the box by 0.05 keeps the blocks the bot merely touches face-to-face from
      // counting.
      AABB box = bot.getBoundingBox().deflate(0.05D);
      Iterator<BlockPos> blockIt = BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)).iterator();

      while(true) {
         BlockPos p;
         BlockState state;
         do {
            if (!blockIt.hasNext()) {
               return null;
            }

            p = blockIt.next();
            state = level.getBlockState(p);
         } while(!state.is(portal));

         // The shape is block-local, so each box is moved to the block's position before the
         // overlap test.
         Iterator<AABB> shapeIt = state.getShape(level, p).toAabbs().iterator();

         while(shapeIt.hasNext()) {
            AABB shape = shapeIt.next();
            if (shape.move(p.getX(), p.getY(), p.getZ()).intersects(box)) {
               return p.immutable();
            }
         }
      }
   }

   /**
    * Looks in the hotbar first, then in main slots 9 to 35, then brings the found slot to the
    * hotbar and selects it. Returns false when the item is in none of these slots.
    */
   private static boolean select(ServerPlayer bot, Item item) {
      Inventory inv = bot.getInventory();
      int slot = -1;

      int i;
      for(i = 0; i < 9; ++i) {
         if (inv.getItem(i).is(item)) {
            slot = i;
            break;
         }
      }

      for(i = 9; i < 36 && slot < 0; ++i) {
         if (inv.getItem(i).is(item)) {
            slot = i;
            break;
         }
      }

      if (slot < 0) {
         return false;
      } else {
         slot = InventoryUtils.moveToHotbarSafe(inv, slot);
         InventoryUtils.select(inv, slot);
         return true;
      }
   }

   /**
    * Totals the item across the 36 main slots plus the offhand; armour slots are not counted.
    */
   private static int count(ServerPlayer player, Item item) {
      Inventory inv = player.getInventory();
      int n = 0;

      int i;
      ItemStack stack;
      for(i = 0; i < 36; ++i) {
         stack = inv.getItem(i);
         if (stack.is(item)) {
            n += stack.getCount();
         }
      }

      if (player.getOffhandItem().is(item)) {
         n += player.getOffhandItem().getCount();
      }

      return n;
   }

   /**
    * Total of the item across the whole group, as counted by count.
    */
   private static int pooled(List<ServerPlayer> group, Item item) {
      int n = 0;

      ServerPlayer player;
      for(Iterator<ServerPlayer> groupIt = group.iterator(); groupIt.hasNext(); n += count(player, item)) {
         player = groupIt.next();
      }

      return n;
   }

   /**
    * The member carrying the most of the item wins, and ties go to the one nearest centre. group
    * must not be empty, because group.get(0) is read first.
    */
   private static ServerPlayer mostOf(List<ServerPlayer> group, Item item, Vec3 centre) {
      ServerPlayer best = group.get(0);
      // Starting at -1 guarantees the first member is taken even when nobody has the item.
      int bestN = -1;
      double bestD = Double.MAX_VALUE;
      Iterator<ServerPlayer> groupIt = group.iterator();

      // Most of the item wins; ties go to the one nearest the centre.
      while(groupIt.hasNext()) {
         ServerPlayer player = groupIt.next();
         int n = count(player, item);
         double d = player.position().distanceToSqr(centre);
         if (n > bestN || n == bestN && d < bestD) {
            best = player;
            bestN = n;
            bestD = d;
         }
      }

      return best;
   }

   /**
    * Tops the builder up to want by splitting stacks out of other members' 36 main slots. Offhand
    * items are not taken, and a shortfall is left as it is.
    */
   private static void gather(List<ServerPlayer> group, ServerPlayer builder, Item item, int want) {
      int need = want - count(builder, item);
      Iterator<ServerPlayer> groupIt = group.iterator();

      while(groupIt.hasNext()) {
         ServerPlayer player = groupIt.next();
         if (need <= 0) {
            return;
         }

         if (player != builder) {
            Inventory inv = player.getInventory();

            for(int i = 0; i < 36 && need > 0; ++i) {
               ItemStack stack = inv.getItem(i);
               if (stack.is(item)) {
                  int take = Math.min(need, stack.getCount());
                  ItemStack moved = stack.split(take);
                  // When the builder's inventory cannot take all of it, the rest goes back onto
                  // the donor's stack and gathering stops.
                  if (!builder.getInventory().add(moved)) {
                     stack.grow(moved.getCount());
                     return;
                  }

                  need -= take;
               }
            }
         }
      }

   }

   /**
    * Returns the mean position of the players; an empty list gives Vec3.ZERO.
    */
   private static Vec3 centre(List<ServerPlayer> players) {
      Vec3 c = Vec3.ZERO;

      ServerPlayer player;
      for(Iterator<ServerPlayer> playerIt = players.iterator(); playerIt.hasNext(); c = c.add(player.position())) {
         player = playerIt.next();
      }

      return c.scale(1.0D / Math.max(1, players.size()));
   }

   /**
    * Distance ignoring height, used for every arrival test here.
    */
   private static double horiz(Vec3 a, Vec3 b) {
      double dx = a.x - b.x;
      double dz = a.z - b.z;
      return Math.sqrt(dx * dx + dz * dz);
   }

   /**
    * Offsets dw blocks along the frame's axis and dy blocks up.
    */
   private static BlockPos along(BlockPos base, Axis axis, int dw, int dy) {
      return axis == Axis.X ? base.offset(dw, dy, 0) : base.offset(0, dy, dw);
   }

   /**
    * A cell counts only if it can be replaced and holds no fluid, so water and lava are rejected.
    */
   private static boolean replaceable(Level level, BlockPos p) {
      BlockState state = level.getBlockState(p);
      return state.canBeReplaced() && state.getFluidState().isEmpty();
   }

   /**
    * True when the block's top face can hold a block or a standing bot.
    */
   private static boolean sturdy(Level level, BlockPos p) {
      return level.getBlockState(p).isFaceSturdy(level, p, Direction.UP);
   }

   /**
    * No collision shape and no fluid, so a bot's body can occupy the cell.
    */
   private static boolean passable(Level level, BlockPos p) {
      BlockState state = level.getBlockState(p);
      return state.getCollisionShape(level, p).isEmpty() && state.getFluidState().isEmpty();
   }

   /**
    * Returns the standable feet cell at at, or the one just below it, or null. The result is the
    * feet cell, not the floor block.
    */
   private static BlockPos floorAt(Level level, Vec3 at) {
      BlockPos p = BlockPos.containing(at);
      if (standable(level, p)) {
         return p;
      } else {
         return standable(level, p.below()) ? p.below() : null;
      }
   }

   /**
    * Two free cells for the body over a sturdy top face.
    */
   private static boolean standable(Level level, BlockPos p) {
      return passable(level, p) && passable(level, p.above()) && sturdy(level, p.below());
   }

   /**
    * Depth-first search over the 6 neighbours, using the list as a stack. The start is added
    * without checking its block, and the LinkedHashSet keeps discovery order.
    */
   private static Set<BlockPos> flood(ServerLevel level, BlockPos start, Block block, int cap) {
      Set<BlockPos> seen = new LinkedHashSet<>();
      List<BlockPos> todo = new ArrayList<>();
      todo.add(start.immutable());

      // Stops once cap positions are collected, so the result never exceeds cap.
      while(!todo.isEmpty() && seen.size() < cap) {
         BlockPos p = todo.remove(todo.size() - 1);
         if (seen.add(p)) {
            Direction[] directions = Direction.values();

            for(int i = 0; i < directions.length; ++i) {
               Direction d = directions[i];
               BlockPos q = p.relative(d);
               if (!seen.contains(q) && level.getBlockState(q).is(block)) {
                  todo.add(q);
               }
            }
         }
      }

      return seen;
   }

   // Nearest block of the given kind in the already loaded chunks within 8 chunks of c.
   private static BlockPos findBlock(ServerLevel level, Vec3 c, Block block) {
      // Math.floor before the shift keeps negative coordinates in the right chunk. For x = −0.5,
      // floor gives −1, which is chunk −1, while (int) −0.5 would be 0, chunk 0.
      int ccx = (int)Math.floor(c.x) >> 4;
      int ccz = (int)Math.floor(c.z) >> 4;
      BlockPos best = null;
      double bestD = Double.MAX_VALUE;
      int minY = level.getMinY();

      for(int dx = -SEARCH_CHUNKS; dx <= SEARCH_CHUNKS; ++dx) {
         for(int dz = -SEARCH_CHUNKS; dz <= SEARCH_CHUNKS; ++dz) {
            int cx = ccx + dx;
            int cz = ccz + dz;
            LevelChunk chunk = Internals.get().fullChunkNow(level, cx, cz);
            if (chunk != null) {
               LevelChunkSection[] sections = chunk.getSections();

               for(int i = 0; i < sections.length; ++i) {
                  LevelChunkSection section = sections[i];
                  // maybeHas skips sections whose palette cannot contain the block, before
                  // scanning 4096 states.
                  if (section != null && !section.hasOnlyAir() && section.maybeHas((state) -> {
                     return state.is(block);
                  })) {
                     // Section i starts at minY + 16·i; with minY −64, section 4 starts at y 0.
                     int baseY = minY + (i << 4);

                     for(int y = 0; y < 16; ++y) {
                        for(int z = 0; z < 16; ++z) {
                           for(int x = 0; x < 16; ++x) {
                              if (section.getBlockState(x, y, z).is(block)) {
                                 // Distance is measured from the block's bottom centre to c in 3D.
                                 // On equal distances the first block found is kept.
                                 double px = (cx << 4) + x + 0.5D;
                                 double py = baseY + y;
                                 double pz = (cz << 4) + z + 0.5D;
                                 double d = (px - c.x) * (px - c.x) + (py - c.y) * (py - c.y) + (pz - c.z) * (pz - c.z);
                                 if (d < bestD) {
                                    bestD = d;
                                    best = new BlockPos((cx << 4) + x, baseY + y, (cz << 4) + z);
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      return best;
   }

   /**
    * Strips the standard description-id prefix and turns underscores into spaces, so
    * "item.minecraft.flint_and_steel" becomes "flint and steel".
    */
   private static String itemName(Item item) {
      return item.getDescriptionId().replaceFirst("^(item|block)\\.minecraft\\.", "").replace('_', ' ');
   }

   /**
    * Any key other than the Nether or the End is labelled the Overworld.
    */
   private static String labelOf(ResourceKey<Level> dim) {
      return dim == Level.NETHER ? "the Nether" : (dim == Level.END ? "the End" : "the Overworld");
   }

   /**
    * Sent to every player as a chat line; false means it is not shown above the hotbar.
    */
   private static void broadcast(MinecraftServer server, String text) {
      server.getPlayerList().broadcastSystemMessage(VexText.literal(text), false);
   }

   /**
    * A travel target: the level key compared against players' dimensions, and the phrase used in
    * messages.
    */
   public static enum Dest {
      OVERWORLD(Level.OVERWORLD, "the Overworld"),
      NETHER(Level.NETHER, "the Nether"),
      END(Level.END, "the End");

      final ResourceKey<Level> key;
      final String label;

      private Dest(ResourceKey<Level> key, String label) {
         this.key = key;
         this.label = label;
      }

      /**
       * Matches case-insensitively on a few aliases; null or an unknown word gives null.
       */
      public static DimensionTravel.Dest parse(String text) {
         if (text == null) {
            return null;
         } else {
            String lowered = text.toLowerCase(Locale.ROOT);
            DimensionTravel.Dest dest;
            switch(lowered) {
            case "overworld":
            case "world":
            case "home":
               dest = OVERWORLD;
               break;
            case "nether":
            case "the_nether":
               dest = NETHER;
               break;
            case "end":
            case "the_end":
               dest = END;
               break;
            default:
               dest = null;
            }

            return dest;
         }
      }

      /**
       * The three main names only, without the aliases parse also accepts.
       */
      public static List<String> names() {
         return List.of("nether", "end", "overworld");
      }
   }

   /**
    * The portal type used, whichever direction the trip goes.
    */
   private static enum Kind {
      NETHER,
      END;
   }

   /**
    * BUILD lasts until a portal is open; FUNNEL then leads bots into it.
    */
   private static enum Phase {
      BUILD,
      FUNNEL;
   }

   /**
    * PLACE puts the item's block at pos; USE right-clicks pos with the item.
    */
   private static enum StepKind {
      PLACE,
      USE;
   }

   /**
    * All state for one group trip, shared by every member's tick and by serverTick. Per-bot maps
    * are keyed by lower-cased name.
    */
   private static final class Trip {
      final String label;
      /**
       * Names exactly as getScoreboardName returned them, which tick's indexOf relies on.
       */
      final List<String> members;
      final ResourceKey<Level> from;
      final ResourceKey<Level> to;
      final DimensionTravel.Dest dest;
      final DimensionTravel.Kind kind;
      /**
       * Server tick at creation, for the 6000-tick limit.
       */
      final int started;
      DimensionTravel.Phase phase;
      final Set<BlockPos> portal = new HashSet<>();
      /**
       * Bottom-layer portal cells, sorted nearest to the group first; a cell index in cellOf
       * points into this list.
       */
      final List<BlockPos> entries = new ArrayList<>();
      /**
       * Point in front of the portal where the queue starts; queueDir is the unit horizontal
       * direction away from the portal.
       */
      Vec3 queueAt;
      Vec3 queueDir;
      /**
       * Name of the member doing the build, as given by getScoreboardName.
       */
      String builder;
      final List<DimensionTravel.Step> steps = new ArrayList<>();
      /**
       * Index of the next step to run.
       */
      int step;
      /**
       * Earliest tick at which the next step may run.
       */
      int nextStepTick;
      /**
       * Where the builder stands for every step, or null when it walks to each frame.
       */
      BlockPos stand;
      /**
       * Tick when the walk toward the current step began, or -1 when no walk has started.
       */
      int standSince = -1;
      /**
       * Bottom corner and axis of a planned Nether frame, used to find the interior in
       * finishBuild.
       */
      BlockPos frameBase;
      Axis frameAxis;
      /**
       * Where non-builders gather during the build.
       */
      Vec3 waitAt;
      /**
       * Entry cell index held by each admitted bot.
       */
      final Map<String, Integer> cellOf = new HashMap<>();
      /**
       * Tick at which each bot got its cell, for the 300-tick retry.
       */
      final Map<String, Integer> admittedAt = new HashMap<>();
      /**
       * Bots seen in the destination at least once.
       */
      final Set<String> crossed = new HashSet<>();
      /**
       * Bots that have finished stepping out; serverTick counts these as arrived.
       */
      final Set<String> done = new HashSet<>();
      /**
       * Walk-off target beside the arrival portal for each arrived bot.
       */
      final Map<String, Vec3> outGoal = new HashMap<>();
      final Map<String, Integer> outSince = new HashMap<>();
      /**
       * First tick each bot was found inside a Nether portal on an End trip.
       */
      final Map<String, Integer> inNetherSince = new HashMap<>();
      /**
       * Running count of arrivals, used to spread bots' walk-off spots.
       */
      int arrivals;
      /**
       * Tick of the last queue rebuild; -1 forces a rebuild on first use.
       */
      int queueTick = -1;
      /**
       * Keys of waiting bots, nearest to queueAt first.
       */
      final List<String> queue = new ArrayList<>();

      Trip(String label, List<String> members, ResourceKey<Level> from, DimensionTravel.Dest dest, DimensionTravel.Kind kind, int now) {
         this.label = label;
         this.members = members;
         this.from = from;
         this.to = dest.key;
         this.dest = dest;
         this.kind = kind;
         this.started = now;
      }

      /**
       * The block that forms this trip's portal, chosen by kind.
       */
      Block portalBlock() {
         return this.kind == DimensionTravel.Kind.NETHER ? Blocks.NETHER_PORTAL : Blocks.END_PORTAL;
      }
   }

   /**
    * One build action: kind, target block and item to use.
    */
   private static record Step(DimensionTravel.StepKind kind, BlockPos pos, Item item) {
   }

   /**
    * A chosen Nether frame site: base is the bottom corner at dw 0, dy 0, axis is the frame's
    * direction, and stand is the builder's spot.
    */
   private static record Site(BlockPos base, Axis axis, BlockPos stand) {
   }
}
