package com.samsung.util;

/**
 * Stand-in for the Samsung handset's vibrator. Nothing shakes: each call prints one line saying
 * how the handset would vibrate.
 */
public class Vibration {

  public static void start(int duration, int strength) {
    System.out.println("Vibration for " + duration + " strength " + strength);
  }
}
