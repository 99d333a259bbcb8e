/*
 * Holds the one package-wide logger shared by the capture and display classes.
 */
package com.lantarex.license;

import java.util.logging.Logger;

class LogHolder
{
  static final Logger LOG =
    Logger.getLogger("com.lantarex.vrcs");
}
