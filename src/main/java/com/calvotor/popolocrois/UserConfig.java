package com.calvotor.popolocrois;

/** 自作のコンフィグ */
public final class UserConfig {

  /** デバッグ記述用 */
  public static final boolean DEBUG = BuildConfig.DEBUG_LOG;
  
}
