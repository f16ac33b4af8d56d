/*
 * Carries, as an event, a request to apply a mission sleeper profile to a mob being spawned, and
 * lets a handler confirm that the profile was written. Construction and every later check run
 * freshIdentity. It holds only on the creating server thread, while the owner is online in the
 * same level and the target is still a new entity that has not been added and matches the
 * assignment.
 */
package de.ixvenia.dtccore.api;

import de.calsator.neofab.Bruecke2;
import net.neoforged.bus.api.Event;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;

public final class MissionSleeperProfileEvent extends Event {
   private final ServerLevel level;
   private final Mob target;
   private final ServerPlayer owner;
   private final MissionSleeperProfile assignment;
   private final Thread thread;
   private boolean confirmed;

   public MissionSleeperProfileEvent(ServerLevel level, Mob target, MissionSleeperProfile assignment) {
      this.level = Objects.requireNonNull(level);
      this.target = Objects.requireNonNull(target);
      this.assignment = Objects.requireNonNull(assignment);
      this.thread = Thread.currentThread();
      // The owner is looked up once; if it is offline, freshIdentity fails and the constructor
      // throws.
      this.owner = level.getServer().getPlayerList().getPlayer(assignment.ownerId());
      if (!this.freshIdentity()) {
         throw new IllegalArgumentException("Profile request is not a fresh server object");
      }
   }

   public ServerLevel level() {
      return this.level;
   }

   public Mob target() {
      return this.target;
   }

   public MissionSleeperProfile assignment() {
      return this.assignment;
   }

   /**
    * tickCount 0 and the missing level entity bound the window, so once the mob ticks or is placed
    * in the level every check here fails. The player-list identity check also fails after the
    * owner reconnects.
    */
   public boolean freshIdentity() {
      return Thread.currentThread() == this.thread
         && this.level.getServer().isSameThread()
         && this.owner != null
         && !this.owner.isRemoved()
         && this.owner.isAlive()
         && this.owner.level() == this.level
         && this.level.getServer().getPlayerList().getPlayer(this.assignment.ownerId()) == this.owner
         && this.target.level() == this.level
         && this.target.tickCount == 0
         && !this.target.isRemoved()
         && this.target.isAlive()
         && !Bruecke2.isAddedToLevel(this.target)
         && this.level.getEntity(this.target.getUUID()) == null
         && Bruecke2.spawnType(this.target) == EntitySpawnReason.EVENT
         && this.assignment.matches(this.target);
   }

   /**
    * Throws IllegalArgumentException for another target object, a different assignment or a stale
    * request, NoSuchElementException when no marker is stored, and IllegalStateException when the
    * stored marker is pending or differs.
    */
   public void confirmApplied(Mob sameTarget, MissionSleeperProfile sameAssignment) {
      if (sameTarget == this.target && this.assignment.equals(sameAssignment) && this.freshIdentity()) {
         MissionSleeperProfile.Stored stored = MissionSleeperProfile.read(Bruecke2.persistentData(this.target)).orElseThrow();
         if (stored.applied() && stored.assignment().equals(this.assignment)) {
            this.confirmed = true;
         } else {
            throw new IllegalStateException("Applied profile was not confirmed");
         }
      } else {
         throw new IllegalArgumentException("Profile confirmation differs from request");
      }
   }

   public boolean confirmed() {
      // Freshness is checked again here, so a confirmation read after the mob has entered the
      // level reports false.
      return this.confirmed && this.freshIdentity();
   }
}
