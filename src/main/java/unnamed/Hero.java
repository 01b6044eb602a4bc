package unnamed;

public final class Hero extends Actor {
    public short[] extraParams = new short[4];
    public int reviveTimer;
    public void startNew() { }
    public void setPosition(int x, int y) { }
    public void setFacing(int f) { }
    public int facingFor(int dir) { return dir; }
    public void changeState(int s, int a, boolean force) { }
    public void endScene() { }
    public void applyEffect(int mask) { }
}
