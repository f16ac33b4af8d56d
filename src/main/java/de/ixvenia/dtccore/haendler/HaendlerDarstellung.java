/*
 * Connects the trader look to the client. It registers both layer definitions, then builds one
 * HaendlerRenderer and keeps it in a volatile field. fuer returns that renderer only for entities
 * that istHaendler accepts and null otherwise, while fuerZustand returns it unconditionally. The
 * system property skips creation, and a failed construction is logged instead, so lookups fall
 * back to null.
 */
package de.ixvenia.dtccore.haendler;

import com.mojang.logging.LogUtils;

import de.calsator.neofab.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import de.calsator.neofab.fml.common.EventBusSubscriber;
import de.calsator.neofab.neoforge.client.event.EntityRenderersEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;

import org.slf4j.Logger;

/**
 * Subscribed only on the client distribution, so these renderer classes are not loaded on a
 * dedicated server.
 */
@EventBusSubscriber(modid = "b7_core", value = Dist.CLIENT)
public final class HaendlerDarstellung {
  /** Übersetzungsschlüssel des Händlernamens. */
  public static final String NAME_SCHLUESSEL = "entity.b7_settlements.trader";

  private static final Logger LOGGER = LogUtils.getLogger();
  /** Mit -Db7.core.haendler.villager=true behält der Händler den Villager-Anblick. */
  private static final boolean AUS = Boolean.getBoolean("b7.core.haendler.villager");
  /**
   * compareAndSet lets the detection message be logged only once, even if fuer runs concurrently.
   */
  private static final AtomicBoolean GEMELDET = new AtomicBoolean();
  /**
   * Volatile so that threads calling fuer see the renderer once it has been created; it stays null
   * if disabled or if the first construction fails.
   */
  private static volatile HaendlerRenderer renderer;

  private HaendlerDarstellung() {}

  @SubscribeEvent
  public static void schichten(EntityRenderersEvent.RegisterLayerDefinitions ereignis) {
    // The HaendlerRenderer constructor bakes both keys, so a missing registration would make it
    // throw and land in the catch below.
    ereignis.registerLayerDefinition(HaendlerModel.LAYER, HaendlerModel::createLayer);
    ereignis.registerLayerDefinition(
        HaendlerAusruestungModel.LAYER, HaendlerAusruestungModel::createLayer);
  }

  @SubscribeEvent
  public static void renderer(EntityRenderersEvent.AddLayers ereignis) {
    if (AUS) {
      LOGGER.info("B7CORE Haendler: Villager-Anblick (b7.core.haendler.villager=true)");
      return;
    }
    // LinkageError is caught too, so missing classes leave the villager look instead of crashing;
    // the field then keeps its previous value.
    try {
      renderer = new HaendlerRenderer(ereignis.getContext());
      LOGGER.info(
          "B7CORE Haendler: eigene Darstellung bereit (Mensch, Textur {})",
          HaendlerRenderer.TEXTUR);
    } catch (RuntimeException | LinkageError ausnahme) {
      LOGGER.error(
          "B7CORE Haendler: Darstellung nicht erzeugt \u2013 H\u00e4ndler bleibt Villager",
          ausnahme);
    }
  }

  public static EntityRenderer<?, ?> fuer(Entity wesen) {
    // The volatile field is read once, so the check and the return use the same instance.
    final var aktuell = renderer;
    if (aktuell != null && istHaendler(wesen)) {
      if (GEMELDET.compareAndSet(false, true)) {
        LOGGER.info(
            "B7CORE Haendler erkannt: Wesen {} bei {} wird als Mensch gezeichnet",
            wesen.getId(),
            wesen.blockPosition());
      }
      return aktuell;
    }
    return null;
  }

  public static EntityRenderer<?, ?> fuerZustand() {
    return renderer;
  }

  /** Ein Händler ist ein Villager ohne KI, dessen Name den Händler-Übersetzungsschlüssel trägt. */
  public static boolean istHaendler(Entity wesen) {
    // The name must be a translatable component with exactly this key; a literal name that only
    // shows the same text does not match.
    if (wesen instanceof Villager bewohner && bewohner.isNoAi()) {
      final Component name = bewohner.getCustomName();
      return name != null
          && name.getContents() instanceof TranslatableContents zusammensetzung
          && NAME_SCHLUESSEL.equals(zusammensetzung.getKey());
    }
    return false;
  }

  /** Klettert, wenn der Villager an einer Kletterfläche seit dem letzten Tick leicht gestiegen ist. */
  static boolean klettert(Villager villager) {
    // Height gained since the previous tick: a rise of 0.2 counts as climbing, while 0, a drop,
    // NaN or 0.6 does not.
    final var aufstieg = villager.getY() - villager.yo;
    return villager.onClimbable()
        && Double.isFinite(aufstieg)
        && aufstieg > 0.0001
        && aufstieg <= 0.5;
  }
}
