package unnamed;

public final class SpriteSheet {
    public void release() { }
}
