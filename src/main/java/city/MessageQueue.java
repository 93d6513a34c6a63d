/*
 * Keeps incoming messages in a circular doubly linked list whose head is a sentinel node, so the
 * list is empty when head.next is head. put appends at the tail, and takeUnread consumes from the
 * front and refreshes the inbox count shown on screen.
 */
package city;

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
		head = new MessageNode();
	}

	//--------------------------------------------------------------------------
	public void forgetStyle()
	{
		for (MessageNode node = head. next; node != head; node = node. next)
		{
			node. loadBackgroundStyle();
		}
	}

	//--------------------------------------------------------------------------
	public synchronized int getLength()
	{
		int i = 0;
		for (MessageNode node = head. next; node != head; node = node. next)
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
		// With remove false, this returns the first message's screen and leaves the list
		// unchanged. With remove true, it marks each read message at the front as read in settings
		// and unlinks it until an unread one appears. When no message is left, the city scene from
		// app.book is returned.
		MessageNode mn = head. next, following;
		for ( ; mn != head; mn = following)
		{
			if (remove == false || mn. read == false)
			{
				notifyLength();
				return mn. getDefaultScreen();
			}

			// This is read before unlink because unlink points mn.next back at mn itself.
			following = mn. next;
			app.settings.setRead(mn. m_iId);
			unlink(mn);
		}
		return app.book. getCity();
	}

	//--------------------------------------------------------------------------
	private void insertBefore(MessageNode mn, MessageNode anchor)
	{
		mn. next = anchor;
		mn. prev = anchor. prev;
		anchor. prev. next = mn;
		anchor. prev = mn;
	}

	//--------------------------------------------------------------------------
	private void unlink(MessageNode mn)
	{
		mn. prev. next = mn. next;
		mn. next. prev = mn. prev;
		mn. prev = mn;
		mn. next = mn;
	}
}
