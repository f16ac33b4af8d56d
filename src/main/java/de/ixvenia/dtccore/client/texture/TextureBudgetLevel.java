package de.ixvenia.dtccore.client.texture;

/**
 * Stufen des Texturbudgets fuer den Blockatlas.
 *
 * <ul>
 * <li>{@code maxSide}: Grenze fuer die laengere Kante aller Sprites; 0 heisst unbegrenzt.</li>
 * <li>{@code groundMaxSide}: Grenze fuer Sprites aus {@code b7_biomes}, nie groesser als
 *       {@code maxSide}.</li>
 * <li>{@code modelMaxSide}: Grenze fuer Sprites ueber {@link #MODEL_SHEET_ABOVE} Pixeln,
 *       nie kleiner als {@code maxSide}; ohne {@code maxSide} bleiben sie unveraendert.</li>
 * </ul>
 */
public enum TextureBudgetLevel {
    /**
     * All limits 0, so changesNothing is true and apply returns the sprites untouched.
     */
    HIGH("high", 0, 0, 0),

    BALANCED("balanced", 256, 0, 0),

    /**
     * b7_biomes sprites get min(128, 16) = 16; all others are limited to 128.
     */
    LOW("low", 128, 16, 0),

    /**
     * A 128x128 sprite is above 32 and gets max(16, 64) = 64; a 32x32 sprite gets 16, as do
     * b7_biomes sprites.
     */
    POTATO("potato", 16, 16, 64);

    /** Ab dieser Kantenlaenge gilt ein Sprite als grosses Modellblatt. */
    static final int MODEL_SHEET_ABOVE = 32;

    /**
     * Used for unknown keys, a missing file and an unreadable file.
     */
    public static final TextureBudgetLevel DEFAULT = BALANCED;

    private final String key;
    private final int maxSide;
    private final int groundMaxSide;
    private final int modelMaxSide;

    TextureBudgetLevel(String key, int maxSide, int groundMaxSide, int modelMaxSide) {
        this.key = key;
        this.maxSide = maxSide;
        this.groundMaxSide = groundMaxSide;
        this.modelMaxSide = modelMaxSide;
    }

    public String key() {
        return key;
    }

    public int maxSide() {
        return maxSide;
    }

    public int groundMaxSide() {
        return groundMaxSide;
    }

    public int modelMaxSide() {
        return modelMaxSide;
    }

    /**
     * Grenze fuer die laengere Kante eines Sprites aus {@code namespace} mit der Groesse
     * {@code (breite, hoehe)}; 0 oder weniger heisst keine Verkleinerung.
     */
    public int maxSideFor(String namespace, int breite, int hoehe) {
        // Checked first, so b7_biomes sprites never get the larger model limit.
        if (groundMaxSide > 0 && "b7_biomes".equals(namespace)) {
            return maxSide > 0 ? Math.min(maxSide, groundMaxSide) : groundMaxSide;
        }
        if (modelMaxSide > 0 && Math.max(breite, hoehe) > MODEL_SHEET_ABOVE) {
            // Without maxSide this returns 0, i.e. no scaling for large sheets.
            return maxSide > 0 ? Math.max(maxSide, modelMaxSide) : 0;
        }
        return maxSide;
    }

    /**
     * true, wenn diese Stufe keine Grenze setzt.
     */
    public boolean changesNothing() {
        return maxSide <= 0 && groundMaxSide <= 0 && modelMaxSide <= 0;
    }

    /**
     * Stufe zum Schluessel aus der Datei; unbekannte Schluessel ergeben {@link #DEFAULT}.
     */
    public static TextureBudgetLevel byKey(String key) {
        // A null key gives DEFAULT; keys match exactly and case-sensitively, so "LOW" gives
        // BALANCED.
        if (key != null) {
            for (TextureBudgetLevel level : values()) {
                if (level.key.equals(key)) {
                    return level;
                }
            }
        }
        return DEFAULT;
    }
}
