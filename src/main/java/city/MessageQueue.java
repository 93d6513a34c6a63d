package city;

/**
 * Circular doubly linked list with a sentinel head; walks stop on returning to head.
 */
public class MessageQueue
{
	private Main app = null;
	private MessageNode head = new MessageNode();

	//--------------------------------------------------------------------------
	public MessageQueue(Main app)
	{
		this.app = app;
	}

	//--------------------------------------------------------------------------
	public synchronized void erase()
	{
		// Drops every message at once by replacing the sentinel.
		head = new MessageNode();
	}

	//--------------------------------------------------------------------------
	public void forgetStyle()
	{
		int i = 0;
		for (MessageNode node = head. link1; node != head; node = node. link1)
		{
			node. loadBackgroundStyle();
		}
	}

	//--------------------------------------------------------------------------
	public synchronized int getLength()
	{
		int i = 0;
		for (MessageNode node = head. link1; node != head; node = node. link1)
		{
			i ++;
		}
		return i;
	}

	//--------------------------------------------------------------------------
	public void notifyLength() {app.screen.notifyMessage("Входящих: " + String.valueOf(getLength()));}

	//--------------------------------------------------------------------------
	public synchronized void put(MessageNode mn) {insertBefore(mn, head);}

	//--------------------------------------------------------------------------
	public synchronized CityScene takeUnread(boolean remove)
	{
		// With remove false, returns the first message's scene. With remove true, leading read
		// messages are marked read and unlinked up to the first unread one. An empty queue returns
		// the city scene.
		MessageNode mn = head. link1, following;
		for ( ; mn != head; mn = following)
		{
			if (remove == false || mn. ready == false)
			{
				notifyLength();
				return mn. getDefaultScreen();
			}

			// Taken before unlink, which points the node at itself.
			following = mn. link1;
			app.settings.setRead(mn. m_iId);
			unlink(mn);
		}
		return app.book. getCity();
	}

	//--------------------------------------------------------------------------
	private void insertBefore(MessageNode mn, MessageNode anchor)
	{
		mn. link1 = anchor;
		mn. link2 = anchor. link2;
		anchor. link2. link1 = mn;
		anchor. link2 = mn;
	}

	//--------------------------------------------------------------------------
	private void unlink(MessageNode mn)
	{
		mn. link2. link1 = mn. link1;
		mn. link1. link2 = mn. link2;
		mn. link2 = mn;
		mn. link1 = mn;
	}
}
