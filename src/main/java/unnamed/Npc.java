package unnamed;

/** A person; classes 52 and 201 are battle members, which fight under their battle. */
public class Npc extends Actor {
    public int groupId;

    public void init() {
        super.init();
        // groupId is -1 for an actor with no id.
        groupId = id >= 0 ? field(id, 15) : -1;
    }

    boolean hostile() {
        // Only these two classes can be struck, and only with HP left.
        return params[1] > 0 && (classId() == 52 || classId() == 201);
    }
}
