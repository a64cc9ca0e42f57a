package com.prilarel.goalua;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
