/*
 * Decides torch support by an exact, case-sensitive match of the device model against MODELS; a
 * listed model is unsupported.
 */
package com.talbemex.dis.camera;

import java.util.Arrays;
import java.util.List;

/**
 * Device models whose torch misbehaves, so torch support is not offered on them.
 */
final class DISTorchBlacklist {
  /** No such model is known yet. */
  private static final List<String> MODELS = Arrays.asList();

  static boolean isSupported(String model) {
    return !MODELS.contains(model);
  }
}
