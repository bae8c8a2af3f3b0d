// Stand-in for the Nokia UI API's Sound, which no registry serves. The real class drives the
// phone's speaker, a device that is not rebuilt here: this one takes the tune and makes no sound.
package com.nokia.mid.sound;

public class Sound
{
  public Sound(byte[] data, int type)
  {
  }

  public void play(int loop)
  {
  }

  public void stop()
  {
  }
}
