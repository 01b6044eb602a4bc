package unnamed;

public final class Preloader {
    public Preloader() { }
}
