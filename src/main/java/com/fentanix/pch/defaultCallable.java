package com.fentanix.pch;

/**
 * Default callable that always reports healthy and ignores custom messages.
 */
public final class defaultCallable implements PCHcallable {

  /**
   * Constant true, so health checks using this callable never fail.
   */
  public boolean getHealth() {
    return true;
  }

  public void processCustomMessage(String m) {
  }

}
