package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor {
    public static short[] tempRect = new short[4];
    public static int frameCounter;
    public int id = -1;
    public int type;
    public int x, y;
    public short direction;
    public short action;
    public int flags;
    public short[] params = new short[40];
    public int zOrder;
    public AnimPlayer sprite;
    public int linkState;
    public int sceneIndex = -1;
    public int sceneStep;
    public boolean hasScript;
    public boolean hasMove;

    public static void setData(int id, short field, int value) { }
    public boolean activate(int slot, int id, boolean force) { return true; }
    public boolean deactivate() { return true; }
    public void onDeactivated() { }
    public void init() { }
    public void updateAnim() { }
    public void move() { }
    public void think() { }
    public void paint(Graphics g) { }
    public void playScene() { }
    public void runScript() { }
    public void runMove() { }
    public void setFace(int n) { }
    public void setEnabled(boolean b) { }
    public boolean hasFlags(int mask) { return false; }
    public short getParam(int key) { return 0; }
    public byte[][] getSaveFields() { return null; }
    public void setDirection(int d) { }
    public void setAction(int a) { }
    public void updateCamera() { }
}
