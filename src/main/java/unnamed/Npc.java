package unnamed;

public class Npc extends Actor {
    public int groupId;
}
