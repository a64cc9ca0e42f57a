package com.zentaren.common;

/**
 * State of an FVSession. Its name is what FVSession saves as "state" and reads back with valueOf.
 */
public enum FVSessionState {
  CREATED,
  OPENED,
  CLOSED;

  public boolean isOpened() {
    return this == OPENED;
  }

  public boolean isClosed() {
    return this == CLOSED;
  }
}
