// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package
// registry serves: the called members only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
