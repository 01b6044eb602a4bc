package unnamed;

public final class Animation {
    public void release() { }
}
