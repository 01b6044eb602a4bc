package unnamed;

import javax.microedition.lcdui.Graphics;

public final class AnimPlayer {
    public int flip = 1;
    public AnimPlayer(Animation set, int x, int y, int anim) { }
    public void update() { }
    public void paint(Graphics g) { }
    public void paintFrame(Graphics g, short[] clip) { }
    public boolean isFlagSet(int flag) { return false; }
    public void release() { }
}
