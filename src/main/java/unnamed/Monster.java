package unnamed;

public class Monster extends Actor {
}
