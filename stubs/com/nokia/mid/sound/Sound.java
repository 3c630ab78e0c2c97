// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no package
// registry serves: the called members only. The phone's tone is not rebuilt.
package com.nokia.mid.sound;

public class Sound {

    public void play(int loop) {
    }
}
