package com.fentanix.pch;

/**
 * Implemented by the application to report its health and take custom messages from managers.
 */
public interface PCHcallable {

  /**
   * @return true when the application is healthy
   */
  public boolean getHealth();

  /**
   * Handle a custom message sent by a manager.
   * @param m the message text
   */
  public void processCustomMessage(String m);

}
