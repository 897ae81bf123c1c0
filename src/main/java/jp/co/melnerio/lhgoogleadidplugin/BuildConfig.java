package jp.co.melnerio.lhgoogleadidplugin;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
