package city;

// tracks the state of an #if / #elseif / #else chain
public final class Condition {

    public boolean m_bTrue = false;      // true if the condition is true
    private boolean pending = false;        // has some pending #elseif

    public Condition(boolean bTrue) {
        this.m_bTrue = bTrue;
        // An #elseif can still be taken only while no earlier branch was true.
        pending = !bTrue;
    }

    public final void setElseIf(boolean bTrue) {
        if (pending) {
            this.m_bTrue = bTrue;
            // Once a branch is true, later #elseif and #else branches are false.
            pending &= !bTrue;
        } else {
            // When nothing is pending, an earlier branch was true, so every later #elseif is
            // false.
            this.m_bTrue = false;
        }
    }

    public final void setElse() {
        // An #else is taken only when no earlier branch in the chain was true.
        m_bTrue = pending;
    }

    public final boolean isTrue() {
        return m_bTrue;
    }
}
