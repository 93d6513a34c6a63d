/*
 * Runs one network exchange on its own thread: it encodes the command and optional capture data,
 * posts them over HTTP with client capability headers, and parses the length-framed reply into
 * queued messages, a response and a header. A caller sets up the fields through the constructor
 * and starts the thread; run calls exchange and then finish, which hands the results to the inbox
 * and to the display. abort may arrive from another thread at any time, so m_bStop is read and
 * written under this object's lock, and finish runs once, from abort or from run, whichever takes
 * the lock first. The write methods read the progress counters to draw the transfer screen.
 */
package city;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class Exchange extends Thread
{
	/**
	 * Cleared after the first exchange whose reply was read through to its end.
	 */
	public static boolean m_b1st = true;

	public Main app = null;
	public String m_sCommand = null;
	public CityScene m_fcFrom = null;
	public boolean m_bUndo = false;
	public boolean m_bCapture = false;
	public String m_sRs = null;
	public CityScene m_fcConnect = null;
	public CityScene m_fcReceive = null;
	public MessageNode m_cmResponce = null;
	public MessageNode m_cmHeader = null;
	public int m_iLength = 0;
	public int m_iReceive = 0;
	public int m_iRest = 0;
	public int m_iMessageCount = 0;
	public boolean m_bStop = false;
	public boolean m_bSend = false;
	public boolean m_bFmt = false;
	public String m_sErr = null;
	/**
	 * Stage reached in exchange; it is appended to the error text stored under "EE", so a failure
	 * shows how far the connection got.
	 */
	public int m_iOp = 0;// エラー表示用の処理段階
	/**
	 * Holds messages of opcode 0 and any response that a later response displaced; finish moves
	 * them into the inbox.
	 */
	public Vector m_vMessages = new Vector();
	private HttpConnection httpConnection = null;
	private long startTime = 0;
	private boolean exitFlag = false;

	/**
	 * コンストラクタ
	 */
	public Exchange(Main app, String command, CityScene fcFrom, boolean undo,
			boolean bCap)
	{
		this.app = app;
		m_sCommand = command;
		m_fcFrom = fcFrom;
		m_bUndo = undo;
		m_bCapture = bCap;
		startTime = System.currentTimeMillis();
	}

	// 通信中止
	public synchronized void abort()
	{
		// Checked under the lock so that a stop arriving after run has already finished does not
		// call finish a second time.
		if (m_bStop == false)
		{
			finish();
			m_bStop = true;
		}
	}

	// 受信結果の反映と終了処理
	private void finish()
	{
		// The transfer screen is only drawn if m_fcReceive was set; it is redrawn once more with
		// m_bFmt set before the results are applied.
		if (m_fcReceive != null)
		{
			m_bFmt = true;
			reformat();
		}
		MessageQueue pool = app.inbox;
		for (int i = 0; i < m_vMessages.size(); ++i)
		{
			MessageNode cu = (MessageNode)m_vMessages.elementAt(i);
			// Only messages whose init(null) returns true reach the inbox.
			if (cu.init(null)) {pool.put(cu);}
		}
		app.history.forgetFormat(false);
		Main.gc();
		// A response that initializes against the originating city is shown, and the method
		// returns without calling exitExchange; otherwise control falls through to the header and
		// the normal exit.
		if (m_cmResponce != null)
		{
			City to = (m_fcFrom != null ? m_fcFrom.m_data : null);
			if (m_cmResponce.init(to))
			{
				if (m_sRs != null) {app.settings.writeQuest(m_cmResponce, m_sRs);}
				app.setResponceDisplay(m_cmResponce, m_bUndo);
				return;
			}
		}

		if (m_cmHeader != null)
		{
			if (m_cmHeader.init(null))
			{
				m_cmHeader.setProperty(m_fcFrom);
			}
		}

		// When the originating scene belongs to the book, the next unread item from the inbox is
		// shown instead.
		if (app.book.isCity(m_fcFrom))
		{
			m_fcFrom = app.inbox.takeUnread(false);
		}
		app.exitExchange(m_fcFrom, m_bUndo, false, exitFlag);
		return;
	}

	// 通信スレッドスタート
	public void run()
	{
		// Clears any earlier error text so that only a failure from this run is shown.
		m_fcFrom.m_data.put("EE", null);
		boolean b = exchange();
		synchronized (this)
		{
			if (m_bStop == false)
			{
				finish();
			}
		}
		m_fcConnect = null;
		m_fcReceive = null;
		if (b)
		{
			m_b1st = false;
			// Vibrates 800 ms only when a successful exchange took more than 15 seconds and that
			// option bit is set.
			if (startTime != 0 && (int)(System.currentTimeMillis() - startTime) > 15000)
			{
				int option = app.settings.m_aiOption[0];
				if ((option & 0x400000) != 0) {app.display.vibrate(800);}// 0.8秒のバイブレーション
			}
		}
	}

	// レシーブ
	public void writeBar(ByteArrayOutputStream out)
	{
		// Nothing is written when the length is unknown or zero, which also avoids dividing by
		// zero. For 4000 bytes with 1000 done this gives 25, or 75 while sending, because a send
		// bar counts down.
		int len = m_iLength;
		if (len != 0)
		{
			int percent = 100 * m_iReceive / len;
			out.write(3);
			out.write(m_bSend ? 100 - percent : percent);
		}
	}

	// レシーブ
	public void writeTotal(ByteArrayOutputStream out)
	{
		DataCodec.writeDecimalInt(m_iLength, out);
	}

	// レシーブ
	public void writeReceive(ByteArrayOutputStream out)
	{
		DataCodec.writeDecimalInt(m_iReceive, out);
	}

	// レシーブ
	public void writePercent(ByteArrayOutputStream out)
	{
		int len = m_iLength;
		if (len != 0)
		{
			DataCodec.writeDecimalInt(100 * m_iReceive / len, out);
		}
	}

	// メッセージ数
	public void writeMessageCount(ByteArrayOutputStream out)
	{
		DataCodec.writeDecimalInt(m_iMessageCount, out);
	}

	// 通信するメッセージを作成し、通信して、レスポンスを得る
	public boolean exchange()
	{
		HttpConnection hc = null;
		InputStream is = null;
		OutputStream os = null;
		boolean b = false;
		try
		{
			// Returning before the connection opens when abort came first leaves run to skip
			// finish.
			if (m_bStop) {return false;}

			// 接続
			m_fcConnect = app.book.getConnect();
			// setDisplay returns false after abort, which ends the exchange before any connection
			// is opened.
			if (setDisplay(m_fcConnect) == false) {return false;}
			m_iOp = 1;
			{
			hc = (HttpConnection)Connector.open
					("http://" + app.book.getHost() + "/city/" + Model.info[2]);
			}
			m_iOp = 2;
			byte[] byData = encodeCommand();
			Main.m_lastCommand = m_sCommand;
			// POST is used only when there is a non-empty payload; a null command leaves the
			// method at GET.
			boolean bSend = byData != null && byData.length > 0;
			if (bSend)
			{
				m_iOp = 3;
				hc.setRequestMethod(HttpConnection.POST);
			}
			m_iOp = 4;
			httpConnection = hc;
			writeProperties();

			if (bSend)
			{
				// 送信
				m_iOp = 11;
				os = hc.openOutputStream();
				int be = byData.length;
				// Payloads under 2000 bytes go out in one write with no progress screen; larger
				// ones are written byte by byte so the bar can advance.
				if (be < 2000)
				{
					os.write(byData);
				}
				else
				{
					m_bSend = true;
					m_iLength = byData.length;

					// 送信中の表示
					m_fcReceive = app.book.getReceive();
					if (setDisplay(m_fcReceive) == false) {closeAll(hc, is, os); return false;}
					writeBytes(os, byData);
				}
			}
			m_iOp = 12;
			is = hc.openInputStream();
			m_iOp = 13;
			// getLength gives -1 when the server sends no length, so no body is read and b stays
			// false.
			m_iLength = (int)hc.getLength();
			m_iReceive = 0;
			m_bSend = false;// まずは表示方法をレシーブにする
			if (m_iLength > 0)
			{
				// 受信中の表示
				m_iOp = 14;
				if (m_fcReceive == null)
				{
					m_fcReceive = app.book.getReceive();
					if (setDisplay(m_fcReceive) == false) {closeAll(hc, is, os); return false;}
				}

				// レスポンス読み込み
				m_iOp = 15;
				b = readResponce(is);
			}
			m_iOp = 16;
			closeAll(hc, is, os);
		}
		catch (Exception e)
		{
			closeAll(hc, is, os);
			// Any failure, including the framing errors thrown while reading, ends here with the
			// message and stage recorded under "EE".
			m_fcFrom.m_data.putDecoded("EE", e.toString() + " (" + m_iOp + ")");
		}
		httpConnection = null;
		return b;
	}

	/**
	 * Must run after the connection is opened and before any stream is opened, since it sets
	 * request headers on httpConnection. m_iOp advances so an error names the header being
	 * written.
	 */
	public void writeProperties() throws Exception
	{
		String s;
		if ((s = app.getInfo()) != null) {m_iOp = 5; writeProperty("x-city-application-info", s);}
		m_iOp = 6;
		if ((s = app.settings.getRegisterInfo()) != null) {m_iOp = 7; writeProperty("x-city-register-info", s);}
		m_iOp = 8;
		if ((s = app.settings.getDeliver()) != null) {m_iOp = 9; writeProperty("x-city-deliver", s);}
		m_iOp = 10;
		if ((s = app.getInfo0()) != null) {writeProperty("x-city-application-info0", s);}
		// Audio capture supported
		writeProperty("x-supports-audio-capture", Main.unk(System.getProperty("supports.audio.capture")));
		// Video capture supported
		writeProperty("x-supports-video-capture", Main.unk(System.getProperty("supports.video.capture")));
		// Recording supported
		writeProperty("x-supports-recording", Main.unk(System.getProperty("supports.recording")));
		// Audio encodings
		writeProperty("x-audio-encodings", Main.unk(System.getProperty("audio.encodings")));
		// Video encodings
		writeProperty("x-video-encodings", Main.unk(System.getProperty("video.encodings")));
		// Snapshot image encodings
		writeProperty("x-video-shapshot-encodings", Main.unk(System.getProperty("video.snapshot.encodings")));
	}

	public void writeProperty(String field, String value) throws Exception
	{
		httpConnection.setRequestProperty(field, value);
	}

	public byte[] encodeCommand()
	{
		// The payload is a 2-byte length followed by the string, then capture data if requested.
		if (m_sCommand == null) {return null;}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Capture rec;
		DataCodec.writeShort(m_sCommand.length(), out);
		DataCodec.writeString(m_sCommand, out);
		// キャプチャデータを付加
		if (m_bCapture && (rec = app.capture) != null) {rec.write(out);}
		return out.toByteArray();
	}

	public boolean readResponce(InputStream is) throws Exception
	{
		// The reply is a series of frames: a 1-byte opcode and a 4-byte length, then that many
		// bytes. m_iRest counts down from the announced length, and a frame longer than what is
		// left fails the read.
		for (m_iRest = m_iLength; m_iRest > 0;)
		{
			if (m_bStop) {return false;}

			int op = DataCodec.readByte(is);
			int ol = DataCodec.readInt32(is);
			m_iRest -= 5;
			m_iReceive += 5;
			if (ol < 0 || ol > m_iRest) {return false;}
			MessageNode m;
			if (op == 0)
			{
				if ((m = readMessage(is, ol, false)) == null) {return false;}
				addMessage(m);// synchronized
			}
			else if (op == 1)
			{
				if ((m = readMessage(is, ol, false)) == null) {return false;}
				// A newer response replaces the current one; the older one is kept as an ordinary
				// queued message.
				if (m_cmResponce != null)
				{
					addMessage(m_cmResponce);

				}// synchronized
				m_cmResponce = m;
			}
			else if (op == 3)
			{
				if ((m = readMessage(is, ol, true)) == null) {return false;}
 				m_cmHeader = m;
			}
			else if (op == 4)
			{
				exitFlag = true;
			}
			else {readFully(is, new byte[ol]);}
			m_iRest -= ol;
			reformat();
		}
		return true;
	}

	/**
	 * Frame layout: 4-byte type, 2-byte header length (0 means a 4-byte length follows), header,
	 * 4-byte body length, body, 2-byte content count, then each content with a 4-byte length. ol
	 * tracks the bytes left in the frame, and every length is checked against it.
	 */
	private MessageNode readMessage(InputStream is, int ol, boolean bHeader) throws Exception
	{
		int mt = DataCodec.readInt32(is);
		int lp = DataCodec.readShort(is);
		ol -= 6;
		m_iReceive += 6;
		if (lp == 0) {lp = DataCodec.readInt32(is); ol -= 4; m_iReceive += 4;}
		if (lp < 0 || lp > ol) {throw new Exception("LHEADER");}// 異常
		byte[] header = new byte[lp];
		readFully(is, header);
		ol -= lp;
		// A header frame may end right after the header; other frames must carry a body.
		if (bHeader && ol == 0) {return new MessageNode(app, mt, header, null, null);}
		if (ol <= 0) {throw new Exception("NOBODY");}// 異常
		int lm = DataCodec.readInt32(is);
		ol -= 4;
		m_iReceive += 4;
		// lm must be strictly less than ol, since the content count still has to follow.
		if (lm < 0 || lm >= ol) {throw new Exception("LMES");}// 異常
		// 8KB単位に分割して読み込む
		byte[] m[] = new byte[(lm + 8191) >> 13][];
		int i = 0;
		for (int a; lm > 0; lm -= a, ol -= a, i++)
		{
			if (m_bStop) {return null;}
			byte[] byData = new byte[a = Math.min(8192, lm)];
			readFully(is, byData);
			m[i] = byData;
		}
		int lc = DataCodec.readShort(is);// content数は２バイト
		ol -= 2;
		m_iReceive += 2;
		if (lc < 0 || lc > ol) {throw new Exception("LCONTENT");}// 異常
		byte[] cn[] = new byte[lc][];
		for (int i0 = 0; i0 < lc; ++i0)
		{
			lp = DataCodec.readInt32(is);
			ol -= 4;
			m_iReceive += 4;
			if (lp < 0 || lp > ol) {throw new Exception("LCONTENT");}// 異常
			byte[] byData = new byte[lp];
			readFully(is, byData);
			cn[i0] = byData;
			ol -= lp;
			reformat();
		}
		return new MessageNode(app, mt, header, m, cn);
	}

	public void writeBytes(OutputStream os, byte[] byData) throws Exception
	{
		int i = 0;
		for (int c0 = 1000; i < byData.length; i += 1)
		{
			os.write(byData[i]);
			m_iReceive += 1;
			// Redraws the progress screen every 1000 bytes, and once at the end so 100% is shown.
			if (--c0 <= 0) {reformat(); c0 = 1000;}
		}
		reformat();// 100%の表示も行う
	}

	private void readFully(InputStream is, byte[] data) throws Exception
	{
		int i = 0;
		for (int c0 = 1000; i < data.length; i += 1)
		{
			int ch = is.read();
			// A stream that ends before the announced length is treated as an error.
			if (ch < 0) {throw new Exception("RBEOF");}// unexpected end of file
			data[i] = (byte)ch;
			m_iReceive += 1;
			if (--c0 <= 0) {reformat(); c0 = 1000;}
		}
		reformat();
	}

	public synchronized boolean setDisplay(CityScene fc)
	{
		if (m_bStop == false)
		{
			app.setDisplay(fc);
			return true;
		}
		else
		{
			return false;
		}
	}

	public synchronized void addMessage(MessageNode cu)
	{
		// After abort, finish has already run and would not see a new message, so it is dropped.
		if (m_bStop == false)
		{
			m_vMessages.addElement(cu);
			++m_iMessageCount;
		}
	}

	// 受信表示を更新
	public synchronized void reformat()
	{
		if (m_bStop == false && m_fcReceive != null)
		{
			app.setDisplay(m_fcReceive, 0, true, false, false);
		}
	}

	public void closeAll(Connection c, InputStream i, OutputStream o)
	{
		try
		{
			// Streams are closed only when a connection exists, output before input; close errors
			// are ignored.
			if (c != null)
			{
				if (o != null) {o.close();}
				if (i != null) {i.close();}
				c.close();
			}
		}
		catch (Exception e)
		{
		}
	}
}
