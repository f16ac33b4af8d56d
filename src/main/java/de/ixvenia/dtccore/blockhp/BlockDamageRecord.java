package de.ixvenia.dtccore.blockhp;

/**
 * One damaged block of a chunk, in the order SparseDamageMap serializes it.
 */
public record BlockDamageRecord(int localPosition, int damageMilliHp, int blockFingerprint, int lastDamageTick,
        int barricadeHp, int flags) {
}
