/*
 * Replaces vanilla block attacking on the client with a timed swing cycle whenever the crosshair
 * is on a block that has an HP profile and no zombie should take the hit instead. Attack input and
 * held-attack checks cancel vanilla handling, start a swing (telling the server with
 * BlockSwingStartPayload) and play the hand animation. tick() must run every client tick: it
 * advances the swing's AttackSwingCycle, and at impact it plays predicted sound and particles and
 * sends a BlockHitIntentPayload, resending it for a few ticks. When a swing completes and attack
 * is still held, another starts. Swing animation lengths for other entities come from server
 * payloads and are kept per entity id; all state is static and shared by input, tick and render
 * queries.
 */
package de.ixvenia.dtccore.client;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.AttackSwingCycle;
import de.ixvenia.dtccore.blockhp.BlockAttackTimings;
import de.ixvenia.dtccore.blockhp.BlockDamageProfile;
import de.ixvenia.dtccore.blockhp.BlockDamageProfiles;
import de.ixvenia.dtccore.blockhp.BlockHpProfiles;
import de.ixvenia.dtccore.blockhp.BlockImpactFeedback;
import de.ixvenia.dtccore.combat.ZombieMeleeTargeting;
import de.ixvenia.dtccore.network.BlockHitIntentPayload;
import de.ixvenia.dtccore.network.BlockSwingStartPayload;
import de.ixvenia.dtccore.network.ManagedSwingAnimationPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import de.calsator.neofab.neoforge.client.event.InputEvent;
import de.calsator.neofab.neoforge.client.network.ClientPacketDistributor;

public final class ClientBlockAttackController {
    /**
     * The single local swing in progress, or null when idle; cleared when control is lost or the
     * main-hand item changes.
     */
    private static ActiveSwing active;
    /**
     * Pre-incremented in startAndAnimate, so the first swing gets sequence 1.
     */
    private static int nextSequence;
    /**
     * Pending resends of the last hit intent; the three fields below hold what gets resent and are
     * reset together by clearIntentRetry.
     */
    private static int intentRetriesRemaining;
    private static BlockPos intentPos;
    private static Direction intentFace;
    private static int intentSequence;
    /**
     * Keyed by entity id; holds only the newest accepted swing per entity.
     */
    private static final Map<Integer, RemoteSwing> REMOTE_SWINGS = new HashMap<>();

    private ClientBlockAttackController() {
    }

    public static void onAttackInput(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // With no level, now is 0, so only entries expiring before tick 0 would be pruned.
        long now = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        // Expired remote swings are pruned only here, on attack input; activeAnimationTicks skips
        // the stale entries left between inputs.
        REMOTE_SWINGS.values().removeIf(swing -> swing.expiresAtTick() < now);
        if (!canControl(minecraft)) return;
        // During a brawling punch both the hand swing and vanilla attack are cancelled, and no
        // block swing starts.
        if (ClientBrawlingAttackController.hasActivePunch()) {
            event.setSwingHand(false);
            event.setCanceled(true);
            return;
        }
        BlockHitResult hit = managedHit(minecraft);
        if (hit == null) {
            return;
        }
        // Vanilla handling is cancelled even while a swing runs, so repeated clicks neither mine
        // nor swing outside the cycle.
        event.setSwingHand(false);
        event.setCanceled(true);
        // A swing already in progress keeps running; a new one starts only once it completes.
        if (active == null) {
            startAndAnimate(minecraft, hit);
        }
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Losing control drops the swing without notifying the server.
        if (!canControl(minecraft)) {
            active = null;
            clearIntentRetry();
            return;
        }

        ActiveSwing swing = active;
        if (swing == null) return;
        // Compares registry ids, so swapping to another stack of the same item keeps the swing.
        if (!swing.itemId().equals(currentItemId(minecraft))) {
            active = null;
            clearIntentRetry();
            return;
        }

        // Resend the last hit intent while retries remain.
        if (intentRetriesRemaining > 0) {
            // Runs before advance, so after an impact sets three retries, the intent is resent on
            // each of the next three ticks: four sends in all unless a new swing or an abort
            // clears them.
            ClientPacketDistributor.sendToServer(new BlockHitIntentPayload(intentPos, intentFace, intentSequence));
            intentRetriesRemaining--;
        }

        AttackSwingCycle.TickResult result = swing.cycle().advance();
        if (result.impact()) {
            BlockHitResult current = managedHit(minecraft);
            // If a zombie is now preferred, the block impact is skipped and pending resends are
            // dropped.
            if (zombieBeforeBlock(minecraft)) {
                clearIntentRetry();
            } else {
                // The impact targets whatever managed block is under the crosshair now, falling
                // back to where the swing started.
                BlockPos pos = current == null ? swing.pos() : current.getBlockPos().immutable();
                Direction face = current == null ? swing.face() : current.getDirection();
                predictLocalImpact(minecraft, pos, face);
                intentPos = pos;
                intentFace = face;
                intentSequence = swing.sequence();
                intentRetriesRemaining = 3;
                ClientPacketDistributor.sendToServer(new BlockHitIntentPayload(pos, face, swing.sequence()));
            }
        }
        // A held attack chains the next swing in the same tick; startAndAnimate clears any resends
        // still pending from this swing.
        if (result.complete()) {
            active = null;
            if (minecraft.options.keyAttack.isDown()) {
                BlockHitResult repeated = managedHit(minecraft);
                if (repeated != null) {
                    startAndAnimate(minecraft, repeated);
                }
            }
        }
    }

    private static void startAndAnimate(Minecraft minecraft, BlockHitResult hit) {
        ItemStack stack = minecraft.player.getMainHandItem();
        // An exempt item leaves the controller idle and vanilla in charge.
        if (BlockHpApi.managedMiningExempt(stack)) {
            active = null;
            return;
        }

        BlockPos pos = hit.getBlockPos();
        int sequence = ++nextSequence;
        clearIntentRetry();
        // Timings depend on the melee damage profile, the stack, the player and the sequence, so
        // the server can resolve the same values from the sequence it receives.
        var timings = BlockAttackTimings.resolve(BlockDamageProfiles.resolveManagedMelee(stack), stack, minecraft.player, sequence, false);
        active = new ActiveSwing(pos.immutable(), hit.getDirection(), currentItemId(minecraft), sequence, new AttackSwingCycle(timings));
        ClientPacketDistributor.sendToServer(new BlockSwingStartPayload(pos, hit.getDirection(), sequence));
        minecraft.player.swing(InteractionHand.MAIN_HAND, minecraft.player.getItemInHand(InteractionHand.MAIN_HAND).getAttackAnimation(), false);
    }

    /**
     * Plays the hit sound and particles immediately instead of waiting for the server; blocks
     * without an HP profile get nothing.
     */
    private static void predictLocalImpact(Minecraft minecraft, BlockPos pos, Direction face) {
        BlockState state = minecraft.level.getBlockState(pos);
        if (BlockHpProfiles.resolve(state, minecraft.level, pos) == null) return;
        BlockDamageProfile profile = BlockDamageProfiles.resolveManagedMelee(minecraft.player.getMainHandItem());
        SoundType sound = state.getSoundType();
        RandomSource random = minecraft.level.getRandom();
        // Jitter falls in the range 0.9 to just under 1.02.
        float pitchJitter = 0.9F + random.nextFloat() * 0.12F;
        minecraft.level.playLocalSound(pos, sound.getHitSound(), SoundSource.BLOCKS,
                BlockImpactFeedback.volume(sound, profile), BlockImpactFeedback.pitch(sound, profile, pitchJitter), false);
        // Particles start at the block centre pushed 0.48 toward the hit face; face UP at (10, 64,
        // 5) gives (10.5, 64.98, 5.5).
        double x = pos.getX() + 0.5 + face.getStepX() * 0.48;
        double y = pos.getY() + 0.5 + face.getStepY() * 0.48;
        double z = pos.getZ() + 0.5 + face.getStepZ() * 0.48;
        BlockParticleOption particle = new BlockParticleOption(ParticleTypes.BLOCK, state);
        for (int i = 0; i < BlockImpactFeedback.particleCount(profile); i++) {
            // Offsets lie within ±0.15; velocity is 0.045 along the face normal plus 8% of the
            // offset, so debris sprays outward from the face.
            double ox = (random.nextDouble() - 0.5) * 0.3;
            double oy = (random.nextDouble() - 0.5) * 0.3;
            double oz = (random.nextDouble() - 0.5) * 0.3;
            minecraft.level.addParticle(particle, x + ox, y + oy, z + oz, face.getStepX() * 0.045 + ox * 0.08,
                    face.getStepY() * 0.045 + oy * 0.08, face.getStepZ() * 0.045 + oz * 0.08);
        }
    }

    /**
     * Returns true when vanilla continuous attacking must be skipped this tick; vanilla destroy
     * progress is stopped in each such case.
     */
    public static boolean suppressVanillaContinuousAttack(Minecraft minecraft, boolean attackHeld) {
        if (!attackHeld || !canControl(minecraft)) return false;
        if (ClientBrawlingAttackController.hasActivePunch()) {
            minecraft.gameMode.stopDestroyBlock();
            return true;
        }
        BlockHitResult hit = managedHit(minecraft);
        if (hit == null) {
            return false;
        }
        minecraft.gameMode.stopDestroyBlock();
        if (active == null) {
            startAndAnimate(minecraft, hit);
        }
        return true;
    }

    public static int activeAnimationTicks(LivingEntity entity) {
        Minecraft minecraft = Minecraft.getInstance();
        // The local player reports its own swing. Other entities report the last accepted remote
        // swing until it expires, and 0 means none.
        if (active != null && minecraft.player == entity) return active.cycle().profile().animationTicks();
        RemoteSwing remote = REMOTE_SWINGS.get(entity.getId());
        long now = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        // Expiry is checked here too because pruning only happens on attack input.
        return remote == null || remote.expiresAtTick() < now ? 0 : remote.animationTicks();
    }

    public static void acceptRemoteSwing(ManagedSwingAnimationPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;
        // Lengths outside 2 to 200 ticks are ignored.
        if (payload.animationTicks() < 2 || payload.animationTicks() > 200) return;
        net.minecraft.world.entity.Entity entity = minecraft.level.getEntity(payload.entityId());
        if (entity instanceof LivingEntity living && entity != minecraft.player) {
            RemoteSwing existing = REMOTE_SWINGS.get(payload.entityId());
            if (existing != null && !newerSequence(payload.sequence(), existing.sequence())) return;
            // Expiry is now plus animation length plus two ticks; at game time 1000 with 12 ticks
            // it expires at 1014.
            REMOTE_SWINGS.put(payload.entityId(), new RemoteSwing(payload.animationTicks(), minecraft.level.getGameTime() + payload.animationTicks() + 2L, payload.sequence()));
            living.swing(InteractionHand.MAIN_HAND, living.getItemInHand(InteractionHand.MAIN_HAND).getAttackAnimation(), false);
        }
    }

    // Difference-based comparison so sequence numbers stay ordered across integer wrap-around.
    private static boolean newerSequence(int candidate, int current) {
        // Equal values are not newer, so duplicates are ignored; for candidate Integer.MIN_VALUE
        // and current Integer.MAX_VALUE the difference wraps to 1, so the candidate counts as
        // newer.
        return candidate != current && candidate - current > 0;
    }

    private static BlockHitResult managedHit(Minecraft minecraft) {
        // Null means vanilla handles the attack: the target must be a block, no zombie may be
        // preferred, and the block must have an HP profile.
        if (!(minecraft.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return null;
        if (zombieBeforeBlock(minecraft)) return null;
        BlockPos pos = hit.getBlockPos();
        return BlockHpProfiles.resolve(minecraft.level.getBlockState(pos), minecraft.level, pos) == null ? null : hit;
    }

    static boolean hasActiveSwing() {
        return active != null;
    }

    private static boolean zombieBeforeBlock(Minecraft minecraft) {
        // True when ZombieMeleeTargeting, given the player's interaction range, picks an entity
        // over the targeted block.
        return minecraft.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && ZombieMeleeTargeting.preferVanilla(minecraft.player,
                        minecraft.player.entityInteractionRange(), hit).getType() == HitResult.Type.ENTITY;
    }

    private static boolean canControl(Minecraft minecraft) {
        // Spectators, instant-build players, players using an item and exempt main-hand items all
        // leave vanilla behaviour untouched.
        return minecraft != null
                && minecraft.level != null
                && minecraft.player != null
                && minecraft.gameMode != null
                && !minecraft.player.isSpectator()
                && !minecraft.player.getAbilities().instabuild
                && !minecraft.player.isUsingItem()
                && !BlockHpApi.managedMiningExempt(minecraft.player.getMainHandItem());
    }

    private static net.minecraft.resources.Identifier currentItemId(Minecraft minecraft) {
        ItemStack stack = minecraft.player.getMainHandItem();
        // An empty hand maps to the air id, so emptying or filling the hand counts as an item
        // change in tick.
        return stack.isEmpty()
                ? net.minecraft.resources.Identifier.withDefaultNamespace("air")
                : BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    private static void clearIntentRetry() {
        intentRetriesRemaining = 0;
        intentPos = null;
        intentFace = null;
        intentSequence = 0;
    }

    /**
     * pos is stored immutable; face and pos are the fallback target if the crosshair leaves
     * managed blocks by impact time.
     */
    private record ActiveSwing(BlockPos pos, Direction face, net.minecraft.resources.Identifier itemId, int sequence, AttackSwingCycle cycle) {
    }

    /**
     * expiresAtTick is absolute game time; sequence orders updates via newerSequence.
     */
    private record RemoteSwing(int animationTicks, long expiresAtTick, int sequence) {
    }
}
