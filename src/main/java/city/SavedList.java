/*
 * Keeps an ordered list of named items, each with a numeric id, mirrored in the record store named
 * storeName. The constructor loads the records in order, and every change rewrites the whole store
 * from the Vector, so record order matches list order. findId moves a looked-up name to the front,
 * and getId finds an id or allocates a new one.
 */
package city;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SavedList
{
    private Main app = null;
    private Settings registry = null;
    private String storeName = null;

    private Vector items = new Vector();

    //--------------------------------------------------------------------------
    public SavedList(Main app, Settings registry, String storeName)
    {
        this.app = app;
        this.registry = registry;
        this.storeName = storeName;
        load();
    }

    //--------------------------------------------------------------------------
    public final int getSize() {return items.size();}

    //--------------------------------------------------------------------------
    public final String[] getNames()
    {
        int i, n = items.size();
        String[] names = new String[n];
        for (i = 0; i < n; i ++)
        {
            names[i] = ((SavedItem)items.elementAt(i)).m_sName;
        }
        return names;
    }

    //--------------------------------------------------------------------------
    public final void erase()
    {
        // Removes the persistent store and the in-memory items together.
        Settings.delete(storeName);
        items = new Vector();
    }

    //--------------------------------------------------------------------------
    public final int delete(String sName)
    {
        int i = 0, n = items.size();
        for (i = 0; i < n; i ++)
        {
            SavedItem item = (SavedItem)items.elementAt(i);
            if (sName.equals(item.m_sName))
            {
                // Returns the removed item's id, or -1 when no item has that name; only the first
                // match is removed.
                int id = item.m_iId;
                items.removeElementAt(i);
                save();
                return id;
            }
        }
        return -1;
    }

    //--------------------------------------------------------------------------
    public final int findId(String sName)
    {
        int i = 0, n = items.size();
        for (i = 0; i < n; i ++)
        {
            SavedItem item = (SavedItem)items.elementAt(i);
            if (sName.equals(item.m_sName))
            {
                int id = item.m_iId;
                // Moves the found item to index 0 and saves the new order.
                items.removeElementAt(i);
                items.insertElementAt(item, 0);
                save();
                return id;
            }
        }
        return -1;
    }

    //--------------------------------------------------------------------------
    public final int getId(String sName, boolean putFirst)
    {
        int i, n = items.size();
        int maxId = 0;
        for (i = 0; i < n; i ++)
        {
            SavedItem item = (SavedItem)items.elementAt(i);
            int id = item.m_iId;
            if (sName.equals(item.m_sName)) return id;
            // A new id is one past the largest existing id, so ids stay unique even when deletions
            // leave gaps; for example ids 3 and 7 give 8, and an empty list gives 1.
            maxId = Math.max(maxId, id);
        }
        maxId ++;
        SavedItem item = new SavedItem(app, maxId, sName);
        if (putFirst) items.insertElementAt(item, 0);
        else items.addElement(item);
        save();
        return maxId;
    }

    //--------------------------------------------------------------------------
    private void load()
    {
        try
        {
            // Opening with create set to false throws when the store does not exist, which leaves
            // the list empty.
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            int i, n = rs.getNumRecords();
            for (i = 0; i < n; i ++)
            {
                // Record ids start at 1, and because save recreates the store each time, they run
                // from 1 to n.
                items.addElement(new SavedItem(app, rs.getRecord(i + 1)));
            }
            rs.closeRecordStore();
        } catch (Exception ex) {}
    }

    //--------------------------------------------------------------------------
    private void save()
    {
        // The store is deleted first and then rebuilt, so an empty list leaves no store at all.
        Settings.delete(storeName);
        int i, n = items.size();
        if (n > 0)
        {
            RecordStore rs = null;
            try
            {
                rs = RecordStore.openRecordStore(storeName, true);
                for (i = 0; i < n; i ++)
                {
                    SavedItem item = (SavedItem)items.elementAt(i);
                    byte[] record = item.toBytes();
                    rs.addRecord(record, 0, record.length);
                }
                rs.closeRecordStore();
            } catch (Exception ex) {Settings.close(rs);}
        }
    }
}
