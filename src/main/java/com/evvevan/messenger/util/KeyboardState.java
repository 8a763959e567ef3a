package com.evvevan.messenger.util;

/**
 * The value field holds each constant's declared number, 0 to 3, matching the declaration order.
 */
public enum KeyboardState {
  /** Keyboard hidden. */
  HIDDEN         (0),
  /** Keyboard shown. */
  SHOWN          (1),
  /** Emoji keyboard shown. */
  EMOJI          (2),
  /** No keyboard. */
  NONE           (3);
  
  public final int value;
  
  private KeyboardState(final int value) {
    this.value = value;
  }
}
