package city;

public class F {

    public Main main = null;

    /**
     * Both stacks are circular doubly linked lists with a sentinel head; head.next is the top of
     * the stack.
     */
    public S m_undo = new S();        // book stack <S>
    public S m_redo = new S();        // undone stack

    public F(Main main) {
        this.main = main;
    }

    /**
     * Pops entries from the top until one whose vars match its argument; discarded entries stay
     * unlinked, and a match clears the redo stack.
     */
    public S findApplicable() {
        S u = m_undo.next;
        for (; u != m_undo;) {
            S up = u.next;
            unlink(u);
            if (u.vars.matches(u.argument)) {
                // a book found
                m_redo = new S();
                return u;
            }
            u = up;
        }
        return null;
    }

    public void popUndo() {
        S u = m_undo.next;
        if (u != m_undo) {
            unlink(u);
        }
    }

    /**
     * Drops every entry with a nonzero id; the vars argument is not used.
     */
    public void purgeInbox(C vars) {
        S u = m_undo.next;
        for (; u != m_undo;) {
            S up = u.next;
            if (u.vars.m_iId != 0) {
                unlink(u);
            }
            u = up;
        }
    }

    public void purgeBook(int id) {
        if (id == 0) {
            return;
        }
        S u = m_undo.next;
        for (; u != m_undo;) {
            S up = u.next;
            if (u.vars.getBookId() == id) {
                unlink(u);
            }
            u = up;
        }
    }

    public void forgetFormat(boolean recomputeHeights) {
        S cb = main.screen.current;
        S u = m_undo.next;
        for (; u != m_undo; u = u.next) {
            // The book currently on screen keeps its cache and height.
            if (u != cb) {
                u.cache = null;
                if (recomputeHeights) {
                    u.m_iYss = 0;
                }
            }
        }
        u = m_redo.next;
        for (; u != m_redo; u = u.next) {
            if (u != cb) {
                u.cache = null;
                if (recomputeHeights) {
                    u.m_iYss = 0;
                }
            }
        }
    }

    public void forgetStyle() {
        S u = m_undo.next;
        for (; u != m_undo; u = u.next) {
            u.vars.resetStyle();
        }
        u = m_redo.next;
        for (; u != m_redo; u = u.next) {
            u.vars.resetStyle();
        }
    }

    public void setUndo(S u) {
        // push the book on the back stack
        insertBefore(u, m_undo.next);
        // reset redo stack
        m_redo = new S();
        // check undo stack size
        int count = 0;
        for (S v = m_undo.next; v != m_undo; v = v.next) {
            count++;
        }
        trimUndo(count - 13);
        trimCaches();
        Main.gc();
    }

    /**
     * Removes the oldest entries first, never ones whose vars still match their argument, so the
     * stack can stay above the limit.
     */
    private void trimUndo(int delta) {
        if (delta <= 0) {
            return;
        }
        S u = m_undo.prev;
        for (; u != m_undo;) {
            S up = u.prev;
            if (!u.vars.matches(u.argument)) {
                unlink(u);
                if (--delta == 0) {
                    break;
                }
            }
            u = up;
        }
    }

    /**
     * Only the three newest entries of each stack keep a formatted cache, which limits memory.
     */
    private void trimCaches() {
        S u = m_undo.next;
        int count = 0;
        for (; u != m_undo; u = u.next) {
            if (++count > 3) {
                u.cache = null;
            }
        }
        u = m_redo.next;
        count = 0;
        for (; u != m_redo; u = u.next) {
            if (++count > 3) {
                u.cache = null;
            }
        }
    }

    public S getUndo(S u) {
        S ue = m_undo.next;
        if (ue == m_undo) {
            return null;
        }

        ue = unlink(ue);
        if (u != null) {
            // The current book is pushed onto redo only after the undo top is taken off.
            insertBefore(u, m_redo.next);
        }
        trimCaches();
        return ue;
    }

    public boolean hasRedo() {
        if (m_redo != m_redo.next) {
            return true;
        }
        return false;
    }

    public S getRedo(S u) {
        S ue = m_redo.next;
        if (ue == m_redo) {
            return null;
        }

        if (u != null) {
            insertBefore(u, m_undo.next);
        }
        trimCaches();
        return unlink(ue);
    }
    
    private void insertBefore(S u, S hd) {
        // push the element on the back stack
        if (u.next == u.prev) {
            if (!u.equals(hd)) {
                // link new
                u.next = hd;
                u.prev = hd.prev;
                hd.prev.next = u;
                hd.prev = u;
            }
        }
    }

    private S unlink(S u) {
        // unlink the element
        u.prev.next = u.next;
        u.next.prev = u.prev;
        // A self-linked entry marks it as detached, which insertBefore depends on.
        u.prev = u;
        u.next = u;
        return u;
    }
}
