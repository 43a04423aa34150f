package com.garbelor.akiba;

/**
 * Classe générée automatiquement — ne pas modifier à la main.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.garbelor.akiba";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "avec";
  public static final int VERSION_CODE = 67;
  public static final String VERSION_NAME = "1.0.67";
  // Champ de type String défini depuis le build
  public static final String DOMAINE = "caisse.example";
}
