package unnamed;

/** A foe whose record comes back when it leaves view (state 0x40), as the level data sets it. */
public class Monster extends Enemy {
}
