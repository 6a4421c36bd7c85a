package com.peldatra.mobilepatrol;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
