// Stand-in for the loader's DamageContainer: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.common.damagesource;

import net.minecraft.world.damagesource.DamageSource;

// The damage one hurt call deals: its source and the amount it started with.
public class DamageContainer {
    private final DamageSource source;
    private final float originalDamage;

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getOriginalDamage() {
        return originalDamage;
    }
}
