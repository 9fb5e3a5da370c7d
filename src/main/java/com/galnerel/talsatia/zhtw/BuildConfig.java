package com.galnerel.talsatia.zhtw;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
