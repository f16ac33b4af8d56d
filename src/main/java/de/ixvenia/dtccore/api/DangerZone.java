package de.ixvenia.dtccore.api;

/**
 * Gefahrenzonen und der jeweils benötigte Schutz.
 */
public enum DangerZone {
  START_FOREST,
  BURNT_FOREST,
  DESERT,
  SNOW,
  RADIOACTIVE;

  public ProtectionType requiredProtection() {
    return switch (this) {
      // Null means no protection is needed. This matches hazardous() being false only for
      // START_FOREST.
      case START_FOREST -> null;
      case BURNT_FOREST -> ProtectionType.SMOKE_FILTER;
      case DESERT -> ProtectionType.HEAT_PROTECTION;
      case SNOW -> ProtectionType.COLD_PROTECTION;
      case RADIOACTIVE -> ProtectionType.RADIATION_PROTECTION;
    };
  }

  /** Alle Zonen außer dem Startwald sind gefährlich. */
  public boolean hazardous() {
    return this != START_FOREST;
  }
}
