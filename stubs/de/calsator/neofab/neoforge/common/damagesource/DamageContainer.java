// Stand-in for the loader's DamageContainer: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.common.damagesource;

import net.minecraft.world.damagesource.DamageSource;

// The damage one hurt call deals: its source, the amount it started with and the amount it has now.
public class DamageContainer {
    private final DamageSource source;
    private final float originalDamage;
    private float newDamage;

    public DamageContainer(DamageSource source, float originalDamage) {
        this.source = source;
        this.originalDamage = originalDamage;
        this.newDamage = originalDamage;
    }

    public DamageSource getSource() {
        return source;
    }

    public float getOriginalDamage() {
        return originalDamage;
    }

    public float getNewDamage() {
        return newDamage;
    }

    public void setNewDamage(float newDamage) {
        this.newDamage = newDamage;
    }
}
