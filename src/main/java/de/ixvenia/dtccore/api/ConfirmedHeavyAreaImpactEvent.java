/*
 * Lets listeners apply a paid heavy-impact hit as area damage only while that hit is still valid
 * on the server thread. One registered Source turns each hit into an Authority. open() builds the
 * event only when that authority accepts and a snapshot still matches the live world: player,
 * primary zombie, level, tick, centre and a cubic bounds box. Listeners call claimArea() and then
 * claimTarget() for each zombie through the returned AreaClaim, and every call rechecks both the
 * authority and the snapshot. A per-thread flag marks nested calls made during an authority check
 * and makes the outer check fail.
 */
package de.ixvenia.dtccore.api;

import net.neoforged.bus.api.Event;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A paid heavy-impact primary hit, rechecked and then exposed once for area damage. Listeners claim the area once and
 * each candidate target separately.
 */
public final class ConfirmedHeavyAreaImpactEvent extends Event implements AutoCloseable {
    /**
     * Builds the Authority for one hit; open() calls it once per hit, and a null result or any
     * exception means no event.
     */
    @FunctionalInterface
	public interface Source { Authority areaAuthority(ServerPlayer player, Zombie primary, CharacterSkillRanks.Snapshot paid); }

    /**
     * current() is asked again at open and on every current() call of the event;
     * permitsDeadPrimary() lets local() accept a primary that is no longer alive and defaults to
     * false.
     */
    @FunctionalInterface
    public interface Authority { boolean current(); default boolean permitsDeadPrimary() { return false; } }

	/**
	 * source holds the single registered Source and is volatile, so open() sees a registration
	 * made on another thread. READING holds a one-element flag while an authority or source call
	 * runs on this thread, and any nested open() or current() sets it to make the outer check
	 * fail.
	 */
	private static volatile Source source; private static final ThreadLocal<boolean[]> READING = new ThreadLocal<>();
	public static synchronized void registerSource(Source owner) {
		// Only one source is ever accepted. A second call throws IllegalStateException, even with
		// the same owner, and null throws NullPointerException.
		Objects.requireNonNull(owner); if (source != null) throw new IllegalStateException("Heavy-area source already registered"); source = owner; }
    /**
     * Returns null when nested inside another authority call, when no source is registered, when
     * any argument is null, or when HeavyAreaImpactRules gives zero duration for the paid
     * heavy-impact rank.
     */
    public static ConfirmedHeavyAreaImpactEvent open(ServerPlayer player, Zombie primary,
                                                     CharacterSkillRanks.Snapshot paid) {
		// A nested call flags the outer check as invalid and refuses for itself.
		boolean[] outer = READING.get(); if (outer != null) { outer[0] = true; return null; }
		var owner = source;
        if (owner == null || player == null || primary == null || paid == null
                || HeavyAreaImpactRules.duration(paid.rank(CharacterSkillRanks.Role.HEAVY_IMPACT)) == 0) return null;
        // The flag is installed before the source is called, so nested calls made by
        // areaAuthority() or current() are caught.
        var invalid = new boolean[]{ false }; READING.set(invalid);
        // Any RuntimeException or LinkageError from the source, the authority or the world checks
        // yields null, and finally clears the flag so later calls on this thread start fresh.
        try { var authority = owner.areaAuthority(player, primary, paid);
			if (authority == null || invalid[0]) return null;
			if (!authority.current() || invalid[0]) return null;
			var event = new ConfirmedHeavyAreaImpactEvent(owner, authority, player, primary, paid);
			// The flag and local() are checked on both sides of the second authority call, so a
			// nested call or a world change made during that call still rejects the event. A
			// rejected event is closed before null is returned.
			if (invalid[0] || !event.local() || !authority.current() || invalid[0] || !event.local()) {
				event.close(); return null; }
			return event;
        } catch (RuntimeException | LinkageError unavailable) { return null;
		} finally { READING.remove(); } }
    private final Source owner; private final Authority authority;
    /**
     * Records the area and target claims of this event. local() requires it to be current, and
     * close() closes it.
     */
    private final HeavyAreaClaims claims = new HeavyAreaClaims();
    private final ServerPlayer player; private final Zombie primary; private final ServerLevel level;
    private final CharacterSkillRanks.Snapshot paid; private final UUID primaryId; private final Vec3 center;
    private final AABB bounds; private final long tick;

    private ConfirmedHeavyAreaImpactEvent(Source owner, Authority authority, ServerPlayer player, Zombie primary,
                                          CharacterSkillRanks.Snapshot paid) {
        this.owner = owner; this.authority = authority; this.player = player; this.primary = primary;
        // Every value below is a snapshot that local() compares with the live world on each check.
        level = player.level(); this.paid = paid; primaryId = primary.getUUID();
        center = primary.position(); tick = level.getGameTime();
        // Example: with a half extent of 2.0 and centre (10, 64, 10), bounds spans (8, 62, 8) to
        // (12, 66, 12).
        double half = HeavyAreaImpactRules.halfExtent(rank());
        bounds = new AABB(center.x - half, center.y - half, center.z - half,
                center.x + half, center.y + half, center.z + half);
    }

    public ServerPlayer player() { return player; } public Zombie primary() { return primary; }
    public ServerLevel level() { return level; }
    public CharacterSkillRanks.Snapshot paid() { return paid; }
    public int rank() { return paid.rank(CharacterSkillRanks.Role.HEAVY_IMPACT); }
    public Vec3 center() { return center; } public AABB bounds() { return bounds; }
    private static boolean finite(Vec3 p) {
        return Double.isFinite(p.x) && Double.isFinite(p.y) && Double.isFinite(p.z);
    }
    private static boolean finite(AABB b) {
        return Double.isFinite(b.minX) && Double.isFinite(b.minY) && Double.isFinite(b.minZ)
                && Double.isFinite(b.maxX) && Double.isFinite(b.maxY) && Double.isFinite(b.maxZ);
    }
    /**
     * Holds only on the server thread, in the tick of construction and with the same registered
     * source. The player must still be the one online under its UUID, and the primary must be at
     * exactly the captured position in the same level. A dead primary passes only if the authority
     * permits it.
     */
    private boolean local() {
		return claims.current() && source == owner && finite(center) && finite(bounds)
                && level.getServer().isSameThread() && player.level() == level && primary.level() == level
                && level.getGameTime() == tick
                && level.getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && level.getEntity(primaryId) == primary && primary.getUUID().equals(primaryId)
				&& primary.position().equals(center) && (primary.isAlive() || authority.permitsDeadPrimary())
                && !primary.isRemoved();
    }
    public boolean current() {
        // Any failure, exception or nested call closes the event before false is returned.
        if (!local()) { close(); return false; } var outer = READING.get();
		if (outer != null) { outer[0] = true; close(); return false; } var invalid = new boolean[]{ false };
        READING.set(invalid);
        try { if (!authority.current() || invalid[0] || !local()) { close(); return false; } return true;
        } catch (RuntimeException | LinkageError unavailable) { close(); return false;
		} finally { READING.remove(); }
    }
    /** Public area claim; targets can only be claimed through the returned area claim. */
    public AreaClaim claimArea() {
		// The area claim is recorded before current() is checked, and it is not undone when that
		// check fails.
		if (!claims.claimArea() || !current()) return null;
        return new AreaClaim();
    }
    public final class AreaClaim {
        private AreaClaim() {} public boolean current() { return ConfirmedHeavyAreaImpactEvent.this.current(); }
        public TargetClaim claimTarget(Zombie target) {
            // Returns null for a null target or when the claim tracker refuses its UUID. The claim
            // is recorded before the TargetClaim is checked, and it stays recorded if that check
            // fails.
            if (target == null || !claims.claimTarget(target.getUUID())) return null;
            var claim = new TargetClaim(target); return claim.current() ? claim : null;
        }
	}
    public final class TargetClaim {
        /**
         * A snapshot of the target's body at claim time, which bodyCurrent() requires to stay
         * unchanged.
         */
        private final Zombie target; private final UUID id; private final int entityId; private final Vec3 position;
        private final float bodyYaw; private final float yaw; private final float scale;
        private final Pose pose; private final AABB box;
        private TargetClaim(Zombie target) {
            this.target = target; id = target.getUUID(); entityId = target.getId();
            position = target.position(); bodyYaw = target.yBodyRot; yaw = target.getYRot();
            scale = target.getScale(); pose = target.getPose(); box = target.getBoundingBox();
        }
        public Zombie target() { return target; }
        /**
         * Floats are compared by their bits, so even a change from 0.0 to -0.0 counts as movement.
         * The target's box must still overlap the area bounds.
         */
        private boolean bodyCurrent() {
            return finite(position) && finite(box) && Float.isFinite(bodyYaw) && Float.isFinite(yaw)
                    && Float.isFinite(scale) && scale > 0f
                    && target.level() == level && level.getEntity(id) == target && target.getId() == entityId
                    && target.getUUID().equals(id) && target.position().equals(position)
                    && Float.floatToIntBits(target.getScale()) == Float.floatToIntBits(scale)
                    && Float.floatToIntBits(target.yBodyRot) == Float.floatToIntBits(bodyYaw)
                    && Float.floatToIntBits(target.getYRot()) == Float.floatToIntBits(yaw)
                    && target.getPose() == pose && target.getBoundingBox().equals(box)
                    && bounds.intersects(box) && target.isAlive() && !target.isRemoved();
        }
        public boolean current() {
            // Excludes the primary, the attacking player, spectators, entities tagged
            // "b7_settlements.trader", and allies in either direction.
            if (!bodyCurrent() || target == primary || id.equals(primaryId) || id.equals(player.getUUID())
                    || target.isSpectator() || target.entityTags().contains("b7_settlements.trader")
                    || player.isAlliedTo(target) || target.isAlliedTo(player))
				return false;
			// The event check calls out to the authority, so the body and local state are checked
			// again afterwards.
			return ConfirmedHeavyAreaImpactEvent.this.current() && bodyCurrent() && local();
        }
    }
    @Override public void close() { claims.close(); }
}
