/*
 * Holds constant build identification strings: full version text, build date and build line.
 */
package com.fentanix.pch;

/**
 * Build version information.
 */
public final class Version {
  public static final String buildVersion = "5.0.0.5 (5.0.0.5-master-65)";
  public static final String buildDate = "2022-02-11";
  public static final String buildLine = "5.0.0.5-master-65";
}
