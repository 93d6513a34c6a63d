/*
 * Keeps two stacks of scenes for going back and forward, each a circular doubly linked list headed
 * by a bare CityScene sentinel. In every entry m_root leads to the next older entry and m_owner to
 * the next newer one. setUndo pushes the scene being left, getUndo and getRedo move the current
 * scene between the stacks, and the purge and trim methods unlink entries in place. The forget
 * methods drop cached data or reload styles in entries that stay on the stacks.
 */
package city;

public class History {

    public Main main = null;

    /**
     * The sentinel's m_root is the newest entry and its m_owner the oldest; an empty stack is
     * linked to itself, which is what hasRedo tests.
     */
    public CityScene m_undo = new CityScene();        // book stack <CityScene>
    public CityScene m_redo = new CityScene();        // undone stack

    public History(Main main) {
        this.main = main;
    }

    /**
     * Pops entries from the top until one whose data reports isFirst for its index; that entry
     * comes back already unlinked and the redo stack is emptied. Every entry above it is dropped,
     * and if none qualifies the undo stack ends empty and null is returned.
     */
    public CityScene findApplicable() {
        CityScene u = m_undo.m_root;
        for (; u != m_undo;) {
            // The next link is saved before unlinking, because unlink makes u point to itself.
            CityScene up = u.m_root;
            unlink(u);
            if (u.m_data.isFirst(u.m_iIndex)) {
                // a book found
                m_redo = new CityScene();
                return u;
            }
            u = up;
        }
        return null;
    }

    public void popUndo() {
        CityScene u = m_undo.m_root;
        if (u != m_undo) {
            unlink(u);
        }
    }

    public void purgeInbox(City vars) {
        CityScene u = m_undo.m_root;
        for (; u != m_undo;) {
            CityScene up = u.m_root;
            if (u.m_data.m_iId != 0) {
                unlink(u);
            }
            u = up;
        }
    }

    public void purgeBook(int id) {
        // Id 0 matches nothing, so the call returns at once.
        if (id == 0) {
            return;
        }
        CityScene u = m_undo.m_root;
        for (; u != m_undo;) {
            CityScene up = u.m_root;
            if (u.m_data.getHeaderByte() == id) {
                unlink(u);
            }
            u = up;
        }
    }

    /**
     * Drops cached rows for every stacked scene except the one on screen, so they are rebuilt when
     * shown; with recomputeHeights the scroll position is reset too.
     */
    public void forgetFormat(boolean recomputeHeights) {
        CityScene cb = main.screen.scene;
        CityScene u = m_undo.m_root;
        for (; u != m_undo; u = u.m_root) {
            if (u != cb) {
                u.m_abRows_htm = null;
                if (recomputeHeights) {
                    u.m_iScroll = 0;
                }
            }
        }
        u = m_redo.m_root;
        for (; u != m_redo; u = u.m_root) {
            if (u != cb) {
                u.m_abRows_htm = null;
                if (recomputeHeights) {
                    u.m_iScroll = 0;
                }
            }
        }
    }

    public void forgetStyle() {
        CityScene u = m_undo.m_root;
        for (; u != m_undo; u = u.m_root) {
            u.m_data.loadBackgroundStyle();
        }
        u = m_redo.m_root;
        for (; u != m_redo; u = u.m_root) {
            u.m_data.loadBackgroundStyle();
        }
    }

    public void setUndo(CityScene u) {
        // push the book on the back stack
        insertBefore(u, m_undo.m_root);
        // reset redo stack
        m_redo = new CityScene();
        // check undo stack size
        int count = 0;
        for (CityScene v = m_undo.m_root; v != m_undo; v = v.m_root) {
            count++;
        }
        // Caps the stack near 13 entries: with 15 entries delta is 2 and the two oldest non-first
        // entries are removed. First entries are never trimmed, so more than 13 can remain.
        trimUndo(count - 13);
        trimCaches();
        Main.gc();
    }

    private void trimUndo(int delta) {
        if (delta <= 0) {
            return;
        }
        // Walks from the oldest entry toward the newest through m_owner.
        CityScene u = m_undo.m_owner;
        for (; u != m_undo;) {
            CityScene up = u.m_owner;
            if (!u.m_data.isFirst(u.m_iIndex)) {
                unlink(u);
                if (--delta == 0) {
                    break;
                }
            }
            u = up;
        }
    }

    /**
     * Only the three newest entries of each stack keep their m_abRows_htm cache.
     */
    private void trimCaches() {
        CityScene u = m_undo.m_root;
        int count = 0;
        for (; u != m_undo; u = u.m_root) {
            if (++count > 3) {
                u.m_abRows_htm = null;
            }
        }
        u = m_redo.m_root;
        count = 0;
        for (; u != m_redo; u = u.m_root) {
            if (++count > 3) {
                u.m_abRows_htm = null;
            }
        }
    }

    /**
     * Pops the newest undo entry and returns it, pushing the current scene u, when given, onto
     * redo; returns null if there is nothing to undo.
     */
    public CityScene getUndo(CityScene u) {
        CityScene ue = m_undo.m_root;
        if (ue == m_undo) {
            return null;
        }

        ue = unlink(ue);
        if (u != null) {
            insertBefore(u, m_redo.m_root);
        }
        trimCaches();
        return ue;
    }

    public boolean hasRedo() {
        if (m_redo != m_redo.m_root) {
            return true;
        }
        return false;
    }

    public CityScene getRedo(CityScene u) {
        CityScene ue = m_redo.m_root;
        if (ue == m_redo) {
            return null;
        }

        // Unlike setUndo, this push leaves the redo stack intact.
        if (u != null) {
            insertBefore(u, m_undo.m_root);
        }
        trimCaches();
        return unlink(ue);
    }
    
    private void insertBefore(CityScene u, CityScene hd) {
        // push the element on the back stack
        if (u.m_root == u.m_owner) {
            // u is linked only when its two links are equal, as after unlink; it goes between hd
            // and hd's newer neighbour hd.m_owner.
            if (!u.equals(hd)) {
                // link new
                u.m_root = hd;
                u.m_owner = hd.m_owner;
                hd.m_owner.m_root = u;
                hd.m_owner = u;
            }
        }
    }

    private CityScene unlink(CityScene u) {
        // unlink the element
        u.m_owner.m_root = u.m_root;
        u.m_root.m_owner = u.m_owner;
        // Self-linking marks the node as detached, so insertBefore accepts it again later.
        u.m_owner = u;
        u.m_root = u;
        return u;
    }
}
