package de.ixvenia.dtccore.blockhp;

/** HP profile of a block: its material, maximum HP and armor. */
public record BlockHpProfile(String id, BlockMaterial material, int maxHp, double armor) {
}
