package com.daltavan.wheel;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean("true");
}
