package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends Actor {
    public int phase;
    public int limit;
    public void reset() { }
    public void load(int id) { }
    public void start() { }
    public void addMember(int slot) { }
    public void updateBattle() { }
    public void paint(Graphics g) { }
}
