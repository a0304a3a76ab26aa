package app.game.data;

import java.util.Vector;

// First-in first-out queue of objects.
public final class MoveQueue
{
    private Vector items = new Vector();

    public void add(Object item) {
        this.items.addElement(item);
    }

    public Object poll() {
        if (this.items.isEmpty()) {
            return null;
        }
        Object head = this.items.elementAt(0);
        this.items.removeElementAt(0);
        return head;
    }

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    public void clear() {
        this.items.removeAllElements();
    }
}
