/*
 * Describes the assignment of a mission sleeper profile to one spawned entity and round-trips it
 * through an NBT compound stored under KEY. The canonical constructor validates every assignment,
 * so values built directly and values parsed by read satisfy the same rules. read rejects any
 * marker whose key set, tag types, state or UUID spelling differs from what marker writes. matches
 * checks a live entity against the assignment's id, dimension, type and tags, and acceptsMarker
 * decides whether an entity's existing data fits the profile.
 */
package de.ixvenia.dtccore.api;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public record MissionSleeperProfile(int schemaVersion, int policyVersion, UUID missionId, UUID poiId, UUID ownerId,
   String dimension, String anchorId, String groupId, String entityType, UUID entityId, MissionSleeperProfile.Profile profile) {
   public static final String KEY = "b7_core:mission_sleeper_profile_v1";
   private static final Set<String> FIELDS = Set.of("schema", "policy", "mission", "poi", "owner", "dimension", "anchor",
      "group", "type", "entity", "profile", "state");

   /**
    * Throws NullPointerException for null ids or profile and IllegalArgumentException otherwise,
    * unless both versions are 1, dimension looks like namespace:path, anchorId is non-blank,
    * groupId is non-null (empty is allowed), entityType is supported and entityId equals the id
    * derived from missionId and anchorId.
    */
   public MissionSleeperProfile(int schemaVersion, int policyVersion, UUID missionId, UUID poiId, UUID ownerId, String dimension,
      String anchorId, String groupId, String entityType, UUID entityId, MissionSleeperProfile.Profile profile) {
      this.missionId = Objects.requireNonNull(missionId);
      this.poiId = Objects.requireNonNull(poiId);
      this.ownerId = Objects.requireNonNull(ownerId);
      this.entityId = Objects.requireNonNull(entityId);
      this.profile = Objects.requireNonNull(profile);
      if (schemaVersion == 1 && policyVersion == 1 && dimension != null && dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
         && anchorId != null && !anchorId.isBlank() && groupId != null && supported(entityType) && entityId.equals(entityId(missionId, anchorId))) {
         this.schemaVersion = schemaVersion;
         this.policyVersion = policyVersion;
         this.dimension = dimension;
         this.anchorId = anchorId;
         this.groupId = groupId;
         this.entityType = entityType;
      } else {
         throw new IllegalArgumentException("Invalid mission sleeper profile assignment");
      }
   }

   public static boolean supported(String type) {
      return "minecraft:zombie".equals(type) || "undeadnights:horde_zombie".equals(type);
   }

   /**
    * Name-based UUID of the mission and anchor, so the same pair always yields the same id and the
    * constructor can verify entityId without any other state.
    */
   public static UUID entityId(UUID missionId, String anchorId) {
      return UUID.nameUUIDFromBytes(("dtc-sleeper:mission:" + missionId + ":" + anchorId).getBytes(StandardCharsets.UTF_8));
   }

   public boolean matches(Entity entity) {
      if (entity != null && entityId.equals(entity.getUUID()) && dimension.equals(entity.level().dimension().identifier().toString())
         && entityType.equals(EntityType.getKey(entity.getType()).toString()) && entity.entityTags().contains("dtc_mission_sleeper")
         && entity.entityTags().contains("dtc_mission_" + missionId)) {
         // Any tag naming another mission makes the entity fail, so an entity tagged for two
         // missions matches neither of them.
         return entity.entityTags().stream().filter(tag -> tag.startsWith("dtc_mission_") && !tag.equals("dtc_mission_sleeper"))
            .allMatch(tag -> tag.equals("dtc_mission_" + missionId));
      } else {
         return false;
      }
   }

   public boolean acceptsMarker(CompoundTag entityData) {
      // A NORMAL profile accepts only entities with no marker and never parses one; a FERAL
      // profile needs an applied marker equal in every component, and a malformed marker makes
      // read throw out of this call.
      if (this.profile == MissionSleeperProfile.Profile.NORMAL) {
         return !entityData.contains(KEY);
      } else {
         MissionSleeperProfile.Stored stored = read(entityData).orElse(null);
         return stored != null && stored.applied() && this.equals(stored.assignment());
      }
   }

   /**
    * The compound holds exactly the FIELDS keys, which is the shape read expects to find under
    * KEY.
    */
   public CompoundTag marker(boolean applied) {
      CompoundTag tag = new CompoundTag();
      tag.putInt("schema", this.schemaVersion);
      tag.putInt("policy", this.policyVersion);
      tag.putString("mission", this.missionId.toString());
      tag.putString("poi", this.poiId.toString());
      tag.putString("owner", this.ownerId.toString());
      tag.putString("dimension", this.dimension);
      tag.putString("anchor", this.anchorId);
      tag.putString("group", this.groupId);
      tag.putString("type", this.entityType);
      tag.putString("entity", this.entityId.toString());
      tag.putString("profile", this.profile.name());
      tag.putString("state", applied ? "applied" : "pending");
      return tag;
   }

   public static Optional<MissionSleeperProfile.Stored> read(CompoundTag entityData) {
      if (!entityData.contains(KEY)) {
         return Optional.empty();
      } else if (entityData.get(KEY) instanceof CompoundTag tag && tag.keySet().equals(FIELDS)
         && tag.get("schema") instanceof IntTag schema && tag.get("policy") instanceof IntTag policy) {
         String state = string(tag, "state");
         if (!state.equals("applied") && !state.equals("pending")) {
            throw new IllegalArgumentException("Unknown mission sleeper profile state");
         } else {
            // The constructor validates again here, so a parsed marker with another version, a bad
            // dimension or a mismatched entity id also throws IllegalArgumentException, as does an
            // unknown profile name in valueOf.
            return Optional.of(
               new MissionSleeperProfile.Stored(
                  new MissionSleeperProfile(
                     schema.intValue(),
                     policy.intValue(),
                     uuid(tag, "mission"),
                     uuid(tag, "poi"),
                     uuid(tag, "owner"),
                     string(tag, "dimension"),
                     string(tag, "anchor"),
                     string(tag, "group"),
                     string(tag, "type"),
                     uuid(tag, "entity"),
                     MissionSleeperProfile.Profile.valueOf(string(tag, "profile"))
                  ),
                  state.equals("applied")
               )
            );
         }
      } else {
         throw new IllegalArgumentException("Malformed mission sleeper profile marker");
      }
   }

   /**
    * Requires an actual string tag and refuses other tag types that could be converted.
    */
   private static String string(CompoundTag tag, String key) {
      if (!(tag.get(key) instanceof StringTag)) {
         throw new IllegalArgumentException("Expected profile string");
      } else {
         return tag.getString(key).orElseThrow();
      }
   }

   private static UUID uuid(CompoundTag tag, String key) {
      String value = string(tag, key);
      UUID parsed = UUID.fromString(value);
      // Only the lowercase 36-character form that toString writes is accepted; uppercase hex or
      // shortened groups such as '1-1-1-1-1' parse but are rejected here.
      if (!parsed.toString().equals(value)) {
         throw new IllegalArgumentException("Noncanonical profile UUID");
      } else {
         return parsed;
      }
   }

   public static enum Profile {
      NORMAL,
      FERAL;
   }

   public record Stored(MissionSleeperProfile assignment, boolean applied) {
      public Stored {
         Objects.requireNonNull(assignment);
      }
   }
}
