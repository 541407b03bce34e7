/*
 * Abstract base for value nodes: it keeps an owner link, reports a fixed size sentinel and treats
 * only the same instance as equal.
 */
package app.layout;

public abstract class Value extends MathNode {
    protected int rows;
    protected int cols;
    protected Value parent;
    protected MathNode owner;

    @Override
    public void setLink(MathNode n) {
        owner = n;
    }

    public int getSize() {
        return CachedNumber.sentinelBInt;
    }

    @Override
    public boolean isEqualTo(MathNode u) {
        if (this == u) return true;
        return false;
    }
}
