package com.samsung.util;

/**
 * Stand-in for the Samsung handset's sound clip player. No sound is made: each call prints one
 * line saying what the handset would play, so a run shows the sound and music options at work.
 */
public class AudioClip {

  private final String file;

  public AudioClip(int type, String file) {
    this.file = file;
  }

  public void play(int loop, int volume) {
    System.out.println("AudioClip play " + file + " loop " + loop + " volume " + volume);
  }

  public void stop() {
    System.out.println("AudioClip stop " + file);
  }
}
