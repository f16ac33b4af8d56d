package de.ixvenia.dtccore.client.texture;

/**
 * Rechenhilfe fuer das Texturbudget: Verkleinerungsfaktor und Mittelung der Pixel.
 */
public final class TextureBudget {
    /**
     * Obergrenze der Zweierpotenz-Ausrichtung, die die verkleinerten Kanten behalten muessen.
     */
    static final int MIP_ALIGNMENT = 16;

    private TextureBudget() {
    }

    /**
     * Zweierpotenz, durch die beide Kanten geteilt werden, damit die laengere hoechstens
     * {@code maxSide} ist. Ohne Grenze oder ohne Bedarf ist der Faktor 1.
     */
    public static int factor(int breite, int hoehe, int maxSide) {
        // Non-positive sizes or limit, or a sprite already within the limit, give 1.
        if (maxSide <= 0 || breite <= 0 || hoehe <= 0 || Math.max(breite, hoehe) <= maxSide) {
            return 1;
        }
        int f = 1;
        // Smallest power of two that brings the longer side to at most maxSide; e.g. 512x256 with
        // limit 128 gives f = 4.
        while (Math.max(breite, hoehe) / f > maxSide) {
            f <<= 1;
        }
        // Alignment both sides share, capped at 16; e.g. 48x32 gives min(16, 32) = 16.
        int mip = Math.min(Integer.lowestOneBit(breite), Integer.lowestOneBit(hoehe));
        mip = Math.min(mip, MIP_ALIGNMENT);
        // Faktor halbieren, bis er beide Kanten teilt und deren Ausrichtung erhalten bleibt
        while (f > 1 && (breite % f != 0 || hoehe % f != 0
                || Math.min(Integer.lowestOneBit(breite / f), Integer.lowestOneBit(hoehe / f)) < mip)) {
            f >>= 1;
        }
        // The result may leave the longer side above maxSide: 48x48 with limit 16 reaches f = 4,
        // but 12 keeps only alignment 4 of 16, so f drops back to 1.
        return f;
    }

    /**
     * Verkleinert ARGB-Pixel um den Faktor {@code f}: Farben werden alphagewichtet gemittelt,
     * Alpha ist das Maximum des Blocks. Ganz durchsichtige Bloecke werden schwarz.
     */
    public static int[] downscale(int[] pixels, int breite, int hoehe, int f) {
        // Even with factor 1 a copy is returned, never the input array.
        if (f == 1) {
            return pixels.clone();
        }
        // Relies on both sides being divisible by f, as factor ensures; otherwise trailing rows
        // and columns are dropped.
        int zielBreite = breite / f;
        int zielHoehe = hoehe / f;
        int[] out = new int[zielBreite * zielHoehe];
        for (int y = 0; y < zielHoehe; y++) {
            for (int x = 0; x < zielBreite; x++) {
                long alphaSumme = 0;
                int maxAlpha = 0;
                long rot = 0;
                long gruen = 0;
                long blau = 0;
                for (int dy = 0; dy < f; dy++) {
                    int zeile = (y * f + dy) * breite + x * f;
                    for (int dx = 0; dx < f; dx++) {
                        int pixel = pixels[zeile + dx];
                        int alpha = pixel >>> 24;
                        alphaSumme += alpha;
                        maxAlpha = Math.max(maxAlpha, alpha);
                        rot += (long) (pixel >>> 16 & 0xFF) * alpha;
                        gruen += (long) (pixel >>> 8 & 0xFF) * alpha;
                        blau += (long) (pixel & 0xFF) * alpha;
                    }
                }
                // The block maximum keeps any opaque pixel opaque instead of fading cutout edges.
                int a = maxAlpha;
                int r;
                int g;
                int b;
                if (alphaSumme == 0) {
                    r = 0;
                    g = 0;
                    b = 0;
                } else {
                    // Alpha-weighted with rounding, so transparent pixels don't darken the colour:
                    // red 200 at alpha 255 plus red 0 at alpha 0 gives 200.
                    r = (int) ((rot + alphaSumme / 2) / alphaSumme);
                    g = (int) ((gruen + alphaSumme / 2) / alphaSumme);
                    b = (int) ((blau + alphaSumme / 2) / alphaSumme);
                }
                // Channels go back to the byte positions they were read from, so the input's byte
                // order is kept.
                out[y * zielBreite + x] = a << 24 | r << 16 | g << 8 | b;
            }
        }
        return out;
    }
}
