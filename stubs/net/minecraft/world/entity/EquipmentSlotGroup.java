// Stand-in for the game's EquipmentSlotGroup: plain, only what b7_core calls.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    /**
     * Groups such as ANY and ARMOR are absent.
     */
    MAINHAND(EquipmentSlot.MAINHAND);

    private final EquipmentSlot slot;

    EquipmentSlotGroup(EquipmentSlot slot) {
        this.slot = slot;
    }

    public boolean test(EquipmentSlot other) {
        return slot == other;
    }
}
