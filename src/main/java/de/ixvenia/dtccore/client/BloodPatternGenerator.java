/*
 * Builds a 64×64 ARGB pixel array with blood on two forearm regions of a skin. generate clamps the
 * level, derives how many splats are visible and how densely the hand is filled, and calls
 * paintArm for each region with its own seed. paintArm draws splats, drips, a hand patch and a
 * wrist row through plot, which keeps the more opaque colour. The same seed, level and slim flag
 * give the same array.
 */
package de.ixvenia.dtccore.client;

import java.util.SplittableRandom;

/**
 * Erzeugt deterministische Blutspritzer auf den Unterarmen eines 64×64-Skins. Höhere Stufen
 * zeigen mehr Spritzer und mehr Blut an der Hand.
 */
public final class BloodPatternGenerator {
	public static final int SIZE = 64;
	private static final int SPLATS_PER_ARM = 16;
	private static final int BAND_HEIGHT = 12;

	private BloodPatternGenerator() {
	}

	public static int[] generate(long seed, int level, boolean slim) {
		var pixels = new int[SIZE * SIZE];
		// Levels are clamped to 0..3; level 0 or below returns a fully transparent array.
		int clamped = Math.max(0, Math.min(3, level));
		if (clamped == 0) {
			return pixels;
		}
		// The visible fraction sets the splat count in paintArm: level 1 gives ceil(16·0.35)=6
		// splats, level 2 gives ceil(10.4)=11, and level 3 gives all 16.
		double sichtbar = clamped == 1 ? .35D : clamped == 2 ? .65D : 1D;
		double handIntensitaet = clamped == 1 ? .20D : clamped == 2 ? .45D : .75D;
		int breite = slim ? 3 : 4;
		// The two regions start at (40,16) and (32,48), with seeds seed·31+1 and seed·31+2 so they
		// do not mirror each other.
		paintArm(pixels, new SplittableRandom(seed * 31L + 1L), 40,
				16, breite, sichtbar, handIntensitaet);
		paintArm(pixels, new SplittableRandom(seed * 31L + 2L), 32,
				48, breite, sichtbar, handIntensitaet);
		return pixels;
	}

	private static void paintArm(
			int[] pixels, SplittableRandom rnd, int u0, int v0, int breite,
			double sichtbar, double handIntensitaet) {
		// The band spans the arm's four side faces: 4·2+8=16 columns for wide arms and 14 for slim
		// ones; columns wrap with floorMod.
		int bandBreite = breite * 2 + 8;
		int bandOben = v0 + 4;
		int sichtbarePinsel = (int) Math.ceil(SPLATS_PER_ARM * sichtbar);
		for (int i = 0; i < SPLATS_PER_ARM; i++) {
			// Zufälle werden für JEDEN Pinsel gezogen: Ein höherer Level zeichnet die früheren
			// Spritzer an derselben Stelle weiter, statt den Arm komplett neu zufällig zu würfeln.
			int u = rnd.nextInt(bandBreite);
			// Takes a half-normal distance from the band's bottom row, scaled by 3.2 and capped at
			// 11, so most splats cluster near the wrist.
			int abAnSaum = (int) Math.min(BAND_HEIGHT - 1, Math.abs(rnd.nextGaussian()) * 3.2D);
			// Radius 0 in 6 of 10 cases; otherwise a second draw picks radius 1 in 8 of 10 and
			// radius 2 in the rest.
			int punktRadius = rnd.nextInt(10) < 6 ? 0 : rnd.nextInt(10) < 8 ? 1 : 2;
			int tropfenLänge = rnd.nextInt(10) < 3 ? 1 + rnd.nextInt(4) : 0;
			int farbe = bloodColor(rnd);
			int rasterSeed = rnd.nextInt();
			// Skipped only after all draws for this splat, so lower levels reuse the same random
			// stream as level 3.
			if (i >= sichtbarePinsel) {
				continue;
			}
			int v = BAND_HEIGHT - 1 - abAnSaum;
			var raster = new SplittableRandom(rasterSeed);
			for (int dv = -punktRadius; dv <= punktRadius; dv++) {
				for (int du = -punktRadius; du <= punktRadius; du++) {
					// For about a third of the pixels, 1 is added to the radius², which roughens
					// the splat edge; the private raster seed keeps it repeatable.
					int randTf = raster.nextInt(3) == 0 ? 1 : 0;
					if (du * du + dv * dv <= punktRadius * punktRadius + randTf) {
						plot(pixels, u0 + Math.floorMod(u + du, bandBreite),
								bandOben + clampRow(v + dv), farbe);
					}
				}
			}
			for (int t = 1; t <= tropfenLänge; t++) {
				// The drip runs downward from the splat's lower edge and stops at the band's last
				// row.
				int tv = v + punktRadius + t;
				if (tv >= BAND_HEIGHT) {
					break;
				}
				plot(pixels, u0 + Math.floorMod(u, bandBreite), bandOben + tv,
						withAlpha(farbe, Math.max(90, alpha(farbe) - 25 * t)));
			}
		}
		// Die Unterseite des Arms (Hand) wird zufällig mit Blut gefüllt.
		int saumU = u0 + 4 + breite;
		// The hand patch is breite columns wide from u0+4+breite, over rows v0..v0+3; for u0=40
		// and wide arms that is x 48..51, y 16..19.
		for (int y = v0; y < v0 + 4; y++) {
			for (int x = saumU; x < saumU + breite; x++) {
				// Both random values are drawn even when nothing is plotted, so the stream length
				// does not depend on the intensity.
				double wurf = rnd.nextDouble();
				int farbe = bloodColor(rnd);
				if (wurf < handIntensitaet) {
					plot(pixels, x, y, farbe);
				}
			}
		}
		// Unterste Bandreihe am Handgelenk.
		for (int x = 0; x < bandBreite; x++) {
			double wurf = rnd.nextDouble();
			int farbe = bloodColor(rnd);
			// The wrist row uses 80% of the hand intensity: 0.6 at level 3.
			if (wurf < handIntensitaet * .80D) {
				plot(pixels, u0 + x, bandOben + BAND_HEIGHT - 1, farbe);
			}
		}
	}

	private static int clampRow(int v) {
		return Math.max(0, Math.min(BAND_HEIGHT - 1, v));
	}

	private static int bloodColor(SplittableRandom rnd) {
		int r = 110 + rnd.nextInt(60);
		int g = 6 + rnd.nextInt(12);
		int b = 10 + rnd.nextInt(14);
		int a = 150 + rnd.nextInt(70);
		// Packs ARGB with alpha 150..219, red 110..169, green 6..17 and blue 10..23.
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private static void plot(int[] pixels, int x, int y, int farbe) {
		if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) {
			return;
		}
		int index = y * SIZE + x;
		int alt = pixels[index];
		// An empty pixel or a strictly more opaque colour wins; on equal alpha the earlier colour
		// stays.
		if (alt == 0 || alpha(farbe) > alpha(alt)) {
			pixels[index] = farbe;
		}
	}

	static int alpha(int argb) {
		return argb >>> 24;
	}

	private static int withAlpha(int argb, int alpha) {
		return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0x00FFFFFF);
	}
}
