/*
 * Runs the application: the first startApp calls init to build the canvas, settings, start book,
 * inbox and history, and then shows a first scene. Scenes send text commands to elabCommand, which
 * handles the known verbs itself. Command texts that exactly match a book name open a stored
 * quest, and any other command starts a network exchange. Only one exchange and one media player
 * may run at a time; each lives in a field that its own thread's exit callback clears. Every scene
 * change goes through setDisplay, and checkCondition and writeValue answer the named queries that
 * scenes use.
 */
package city;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener {

    /**
     * Shared command instances; commandAction tells them apart by identity, so the exit and repeat
     * objects must stay the same instances.
     */
    public static Command repeatCommand = new Command("Повтор", Command.SCREEN, 1);
	public static Command addCommand = new Command("Добавить", Command.SCREEN, 1);
	public static Command viewCommand = new Command("Просмотреть", Command.SCREEN, 1);
	public static Command clearCommand = new Command("Очистить", Command.SCREEN, 1);
	public static Command selectCommand = new Command("Выбрать", Command.SCREEN, 1);
	public static Command removeCommand = new Command("Удалить", Command.SCREEN, 1);
	public static Command exitCommand = new Command("Выход", Command.SCREEN, 1);
    public static Command helpCommand = new Command("Help", Command.SCREEN, 1);
	public static Command storageCommand = new Command("Хранилище", Command.SCREEN, 1);
    public static Command lockCommand = new Command("Блк.клавиш", Command.SCREEN, 1);
	public static Command ulockCommand = new Command("Разблокировать", Command.SCREEN, 1);
    public static Command backCommand = new Command("Назад", Command.BACK, 1);
	public static Command prevCommand = new Command("<", Command.SCREEN, 1);
	public static Command rCommand = new Command(">", Command.SCREEN, 1);
	public static Command hashCommand = new Command("#", Command.SCREEN, 1);
	public static Command starCommand = new Command("*", Command.SCREEN, 1);
	public static Command yesCommand = new Command("Да", Command.SCREEN, 1);
    public static Command noCommand = new Command("Нет", Command.SCREEN, 1);

    /**
     * Both stay null until updateCommand runs, which init does. Each later call replaces them with
     * new objects so that their type follows the current option word.
     */
    public static Command okCommand = null;
	public static Command cancelCommand = null;

	// books whose pages are taken from a stored quest before asking the server
	private static String[] bookNames = {
		"GOROD", "GORODR", "SUBMIT", "SUID", "SCHAT",
		"SFORUM", "SEMAIL", "SSMS", "SGALLERY", "GUID",
		"GCHAT", "GFORUM", "GSITE", "SEARCH", "SSUID",
		"SSCHAT", "SSFORUM", "SSSITE", "ZN", "HRAM",
	    "BG", "GB", "BB", "GG", "AA", "YOU", "MASTER",
	};

	public static String title = null;
	public static String lastError = null;
    public static String m_lastCommand = new String();
	public Settings settings = null;
	public StartPage book = null;
	public MessageQueue inbox = null;
	public History history = null;
	public GameCanvas screen = null;
	public Display display = null;
	private Random random = null;
	public Exchange exchange = null;
	private MediaPlayerThread player = null;
	public Capture capture = null;
	public CellPainter cellPainter = null;
	/**
	 * Nine timestamps, all set to the start time in init.
	 */
	public long[] times = new long[9];
    public Style keyImages = null;
    public Style m_styleRB = null;
    public Style keyStyles = null;
    public Model model;
    public SmileSet smileSet = null;
    /**
     * Set by startExchange to the text of each exchange it starts, and handed to the LastCommand
     * dialog.
     */
    public String lastCommand;

	/**
	 * Only the Display is fetched here; the rest is built by init on the first startApp, and a
	 * null settings field marks that init has not run yet.
	 */
	public Main() {
		this.display = Display.getDisplay(this);
    this.model = new Model();
	}

	/**
	 * Shows the notice only when a canvas exists and the static error flag of ScriptEngine is set;
	 * the flag is not cleared here.
	 */
	public void notifyScriptError() {
		if (this.screen != null && ScriptEngine.m_bScriptError) {
			this.screen.notifyError("Ошибка скрипта");
		}
	}

	/**
	 * With a scene given, strips the exit, help and storage commands and clears commandMask before
	 * the scene is shown. Bit 0x10000 of the option word selects full-screen mode, and bit 1 makes
	 * OK and Cancel plain SCREEN commands. Example: option 0x10001 gives full screen with both
	 * commands of SCREEN type. With a null scene, as init passes, only the commands and the screen
	 * mode are set.
	 */
	public void updateCommand(CityScene st, boolean request, boolean undoable) {
		if (st != null) {
			this.screen.removeCommand(Main.exitCommand);
            this.screen.removeCommand(Main.helpCommand);
			this.screen.removeCommand(Main.storageCommand);
			this.screen.commandMask = 0;
		}
		int option = this.settings.m_aiOption[0];
		boolean fscreen = (option & 0x10000) != 0;
		boolean apply = (option & 1) != 0;
		Main.okCommand = new Command("OK", apply ? Command.SCREEN : Command.OK, 1);
		Main.cancelCommand = new Command("Отмена", apply ? Command.SCREEN : Command.CANCEL, 1);
		if (this.screen != null) {
			this.screen.setFullScreenMode(fscreen);
		}
		if (st != null) {
			// Shows the scene with selection 0 and reset true, so the history format is cleared
			// first.
			setDisplay(st, 0, true, request, undoable);
		}
	}

	/**
	 * Raises the thread priority around System.gc and then restores it; any Throwable is
	 * swallowed, so callers are never interrupted by it.
	 */
	public static void gc() {
		try {
			int priority = Thread.currentThread().getPriority();
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			System.gc();
			Thread.currentThread().setPriority(priority);
		} catch (Throwable e) {
		}
	}

	/**
	 * Clearing the sign bit makes the value non-negative before the modulo, which keeps the result
	 * in 0..n-1. Example: nextInt -5 becomes 2147483643, and % 10 gives 3. An n of 0 throws
	 * ArithmeticException. The Random is created on the first call.
	 */
	public int getRandom(int n) {
		if (this.random == null) {
			this.random = new Random();
		}
		return (this.random.nextInt() & 0x7FFFFFFF) % n;
	}

	/**
	 * Builds a semicolon-separated key=value report; an exception stops the appending and returns
	 * whatever text was built so far.
	 */
	public String getInfo0() {
		StringBuffer ret = new StringBuffer();
        try {
            ret.append("info0");
            ret.append("; model=");
            ret.append(Model.info[0]);
            ret.append("; profile=");
            ret.append(Model.info[1]);
            ret.append("; play=");
            ret.append(getManagerInfo(false));
            ret.append("; protocol=");
            ret.append(getManagerInfo(true));
        } catch (Exception e) {
        }
        return ret.toString();
	}

	/**
	 * Same format as getInfo0. It uses the x-application-key application property (or UNKNOWN),
	 * the screen size as width*height (for example 240*320), the settings store and option
	 * strings, memory figures, the time and a fixed midlet number.
	 */
	public String getInfo() {
		StringBuffer ret = new StringBuffer();
        try {
            ret.append(unk(getAppProperty("x-application-key")));
            ret.append("; screen=");
            if (this.screen == null) {
                ret.append("UNKNOWN");
            } else {
                ret.append(this.screen.getWidth());
                ret.append('*');
                ret.append(this.screen.getHeight());
            }

            ret.append("; rs=");
            ret.append(this.settings.storeOption());

            ret.append("; option=");
            ret.append(this.settings.getOption());

            ret.append("; memTotal=");
            ret.append(getMemTotal());
            ret.append("; memFree=");
            ret.append(getMemFree());
            ret.append("; time=");
            ret.append(DataCodec.formatDateTime());
            ret.append("; midlet=");
            ret.append(113);
        } catch (Exception e) {
        }
        return ret.toString();
	}

	public static String unk(String value) {
		return (value == null?"UNKNOWN":value);
	}

	/**
	 * Returns the property text as bytes in the platform default encoding, or null when the
	 * property is absent.
	 */
	public static byte[] getProperty(String name) {
		byte[] ret = null;
        String s;
		if ((s = System.getProperty(name)) != null) {
			ret = s.getBytes();
		}
		return ret;
	}

	public static long getMemTotal() {
		return Runtime.getRuntime().totalMemory();
	}

	public static long getMemFree() {
		return Runtime.getRuntime().freeMemory();
	}

	/**
	 * Returns null when the book has no style; book must already exist, so this needs init to have
	 * run.
	 */
	public Image getKeyImage(int c) {
		Image image = null;
        Style ki;
		if ((ki = this.book.style) != null) {
			image = ki.getKeyImage(c);
		}
		return image;
	}

	public Image getKeyPressedImage(int c) {
		Image image = null;
        Style ki;
		if ((ki = this.book.style) != null) {
			image = ki.getKeyPressedImage(c);
		}
		return image;
	}

	/**
	 * Averages the default font's widths of '0' and '-', with integer division. Example: widths 6
	 * and 4 give 5, and widths 6 and 5 give 5.
	 */
	public int getCharWidth() {
        Font font;
		return ((font = this.settings.getDefaultFont()).charWidth('0') + font.charWidth('-')) / 2;
	}

	/**
	 * One third of the canvas width, truncated; for example 240 gives 80.
	 */
	public int getMaxWidth() {
		return this.screen.getWidth() / 3;
	}

	public void setDisplay(CityScene nextState, int sel, boolean reset, boolean pr,
			boolean undoable) {
		// Passes nu as false.
		setDisplay(nextState, sel, reset, pr, undoable, false);
	}

	/**
	 * The central way to show a scene. A null scene shows the book's fatal screen and changes
	 * nothing else. With reset, the history format is cleared and memory collected before the
	 * canvas takes the new context; undoable pops one undo entry. The canvas is made current only
	 * when it is not already current.
	 */
	public void setDisplay(CityScene nextState, int sel, boolean reset, boolean pr,
			boolean undoable, boolean nu) {
		if (nextState == null) {
			this.display.setCurrent(this.book.getFatal());
			return;
		}
		if (reset) {
			this.history.forgetFormat(pr);
			gc();
		}
		if (undoable) {
			this.history.popUndo();
		}
		this.screen.setContext(nextState, sel, reset, pr, nu);
		// Marks the data of the scene now held by the canvas as read.
		this.screen.scene.m_data.read = true;
		// If the canvas could not build the scene, the fatal screen is shown instead.
		if (!this.screen.isReady()) {
			this.display.setCurrent(this.book.getFatal());
		} else {
			if (this.display.getCurrent() != this.screen) {
				this.display.setCurrent(this.screen);
			}
		}
	}

	/**
	 * Shorthand that keeps the history: no reset and no undo pop.
	 */
	public void setDisplay(CityScene nextState) {
		setDisplay(nextState, 0, false, false, false, false);
	}

	public void setDisplay(CityScene nextState, int sel) {
		setDisplay(nextState, sel, false, false, false, false);
	}

	/**
	 * Callback for the end of an exchange. Clearing the field lets startExchange accept a new one.
	 * A null scene rebuilds the root. An error shows a notice; otherwise the inbox is told to
	 * refresh its length.
	 */
	public void exitExchange(CityScene st, boolean request, boolean undoable,
			boolean error) {
		this.exchange = null;
		gc();
		if (st == null) {
			root0();
		} else {
			updateCommand(st, request, undoable);
		}
		if (error) {
			this.screen.notifyOK("Нет изменений");
		} else {
			this.inbox.notifyLength();
		}
	}

	public void setResponceDisplay(MessageNode responce, boolean undoable) {
		this.exchange = null;
		// A positive field 41 makes the response the new root quest and starts a fresh history;
		// otherwise only the history entries tied to the response's header byte are purged.
		if (responce.getInt(41) > 0) {
			this.settings.writeQuest(responce, "Q_ROOT");
			this.history = new History(this);
		} else {
			this.history.purgeBook(responce.getHeaderByte());
		}
		gc();
		this.inbox.notifyLength();
		CityScene stLogo = responce.getLogo();
		DataCodec.restoreCounterMask(stLogo);
		// The response's logo scene, with its counter and mask restored, is shown through
		// updateCommand and so with a reset.
		updateCommand(stLogo, false, false);
	}

	/**
	 * Stops the media player only; an exchange in progress is left running.
	 */
	public void abort() {
		stopPlay();
	}

	/**
	 * Player exit callback: clearing the field lets startPlayer accept a new player, and the scene
	 * is shown with one undo entry popped.
	 */
	public void exitAVP(CityScene st, boolean request) {
		this.player = null;
		updateCommand(st, request, true);
	}

	/**
	 * Both capture-name accessors do nothing, or return null, when no capture exists.
	 */
	public String getCaptureName() {
		String ret = null;
        Capture c;
		if ((c = this.capture) != null) {
			ret = c.m_sName;
		}
		return ret;
	}

	public void setCaptureName(String sName) {
        Capture c;
		if ((c = this.capture) != null) {
			c.m_sName = sName;
		}
	}

	/**
	 * Asks the media Manager for the protocols or content types of all protocols (null argument),
	 * joined by commas and lowercased, for example "http,file". An empty or null answer gives
	 * "no", and any exception returns its text instead of being thrown.
	 */
	public String getManagerInfo(boolean protocols) {
		String ret = null;
		try {
            String[] ta = (protocols
					?Manager.getSupportedProtocols(null)
					:Manager.getSupportedContentTypes(null));
            if (ta == null || ta.length <= 0) {
                ret = "no";
            } else {
                StringBuffer b = new StringBuffer();
                b.append(ta[0]);
                for (int i = 1; i < ta.length; i++) {
                    b.append(',');
                    b.append(ta[i]);
                }
                ret = b.toString().toLowerCase();
            }
		} catch (Exception t) {
			ret = t.toString();
		}
		return ret;
	}

	/**
	 * Returns to the scene that history finds applicable; if there is none, rebuilds from the
	 * root.
	 */
	public void root() {
        CityScene st;
		if ((st = this.history.findApplicable()) != null) {
			setDisplay(st);
		} else {
			root0();
		}
	}

	/**
	 * Discards all navigation by starting a new History. A stored Q_ROOT quest supplies the
	 * default screen, and the book's pages are then erased; otherwise the built-in book's default
	 * screen is used.
	 */
	public void root0() {
		this.history = new History(this);
		gc();
        City qr;
		CityScene st = null;
		if ((qr = this.settings.readQuest("Q_ROOT")) != null) {
			st = qr.getDefaultScreen();
		}
		if (st != null) {
			this.book.erasePages();
		} else {
			st = this.book.getDefaultScreen();
		}
		updateCommand(st, false, false);
	}

	/**
	 * Shows the scene returned by the inbox for unread messages; if that is null, setDisplay falls
	 * back to the fatal screen.
	 */
	public void star(boolean unload) {
		int option = settings.m_aiOption[0];
		// 0x100000: keep the loaded book and only purge the inbox
		if ((unload && (option & 0x100000) != 0)) {
			this.history.purgeInbox(this.book);
		} else {
			// Without the option bit, or when unload is false, all navigation history is dropped.
			this.history = new History(this);
		}
		gc();
		setDisplay(this.inbox.takeUnread(unload), 0, false, false, false);
	}

	/**
	 * Nothing happens when history has no undo entry; the undo passes c as the selection, while
	 * redo always selects 0.
	 */
	public void undo(CityScene current, int c) {
        CityScene st;
		if ((st = this.history.getUndo(current)) != null) {
			setDisplay(st, c);
		}
	}

	public void redo(CityScene current) {
        CityScene st;
		if ((st = this.history.getRedo(current)) != null) {
			setDisplay(st, 0);
		}
	}

	/**
	 * Answers the named conditions that scenes test. Most SELECT names only check whether a
	 * settings list slot is filled: UID 1, EMAIL 2, SUBJECT 3, MESSAGE 4, ATTACH 5, CHAT 7, FORUM
	 * 8, SS 9, TEMP 11, SITE 12; CA, CV and CF use slots 13, 14 and 15. A null name passes every
	 * equals test and then throws NullPointerException at startsWith.
	 */
	public boolean checkCondition(String name, CityScene current) {
		if ("SMALL".equals(name)) {
			return this.settings.isSmall();
		}
		if ("BIG".equals(name)) {
			return this.settings.isBig();
		}
		if ("REGISTER".equals(name)) {
			if (this.settings.m_info != null) {
				return true;
			}
			return false;
		}
		if ("SELECTCHAT".equals(name)) {
			if (this.settings.m_list[7] != null) {
				return true;
			}
			return false;
		}
		if ("SELECTFORUM".equals(name)) {
			if (this.settings.m_list[8] != null) {
				return true;
			}
			return false;
		}

		if ("SELECTSITE".equals(name)) {
			if (this.settings.m_list[12] != null) {
				return true;
			}
			return false;
		}
		if ("SELECTMESSAGE".equals(name)) {
			if (this.settings.m_list[4] != null) {
				return true;
			}
			return false;
		}
		if ("SELECTUID".equals(name)) {
			if (this.settings.m_list[1] != null) {
				return true;
			}
			return false;
		}
		if ("SELECTEMAIL".equals(name)) {
			if (this.settings.m_list[2] != null) {
				return true;
			}
			return false;
		}

		if ("SELECTSUBJECT".equals(name)) {
			if (this.settings.m_list[3] != null) {
				return true;
			}
			return false;
		}

		if ("SELECTATTACH".equals(name)) {
			if (this.settings.m_list[5] != null) {
				return true;
			}
			return false;
		}

		// True when the page holds a non-empty byte array under ATTACH, or when the attachment
		// list slot is filled; current must be non-null here.
		if ("ATTACH".equals(name)) {
            byte[] ba;
			if (((ba = (byte[]) current.m_data.get("ATTACH")
							) != null
							&& ba.length > 0)) {
				return true;
			}
			if (this.settings.m_list[5] != null) {
				return true;
			}
			return false;
		}

		if ("SELECTSTORE".equals(name)) {
			if (this.settings.m_sdir.getSize() > 0) {
				return true;
			}
			return false;
		}

		if ("SELECTSS".equals(name)) {
			if (this.settings.m_list[9] != null) {
				return true;
			}
			return false;
		}
		if ("SELECTTEMP".equals(name)) {
			if (this.settings.m_list[11] != null) {
				return true;
			}
			return false;
		}

		if ("VIT".equals(name)) {
			return this.settings.vitPresent;
		}

		if ("VITRINA".equals(name)) {
			return current.m_data.showcase;
		}

		if ("SMS".equals(name)) {
			return true;
		}

		if ("SMSLONG".equals(name)) {
			return current.m_data.isLongMessage();
		}

		// True only while a player exists and it is not playing video.
		if ("PLAY".equals(name)) {
			if (this.player != null && !this.player.isVideo()) {
				return true;
			}
			return false;
		}
		if ("PLAYLOOP".equals(name)) {
			return this.settings.isAudioRepeat();
		}

		if ("AUDIO".equals(name)) {
			return canRecordAudio();
		}
		if ("VIDEO".equals(name)) {
			return canRecordVideo();
		}
		// Always false, because canTakePhoto returns false.
		if ("FOTO".equals(name)) {
			return canTakePhoto();
		}
		if ("CA".equals(name)) {
			if (this.settings.m_list[13] != null) {
				return true;
			}
			return false;
		}
		if ("CV".equals(name)) {
			if (this.settings.m_list[14] != null) {
				return true;
			}
			return false;
		}

		if ("CF".equals(name)) {
			if (this.settings.m_list[15] != null) {
				return true;
			}
			return false;
		}

		// True whenever a capture object is held, whatever its content.
		if ("CAPTURE".equals(name)) {
			if (this.capture != null) {
				return true;
			}
			return false;
		}

		// Names with an "H:" or "X:" prefix are passed whole, prefix included, to the DataCodec checks.
		if (name.startsWith("H:")) {
			return DataCodec.isHourInRange(name);
		}
		if (name.startsWith("X:")) {
			return DataCodec.checkPackedCondition(name, current.m_iMaskCounter);
		}
		if ("MESSAGECOUNT".equals(name)) {
			if (this.inbox.getLength() > 0) {
				return true;
			}
			return false;
		}

		// FMT and SEND read flags of the running exchange and are false when there is none.
		if ("FMT".equals(name)) {
			if (this.exchange != null && this.exchange.m_bFmt) {
				return true;
			}
			return false;
		}

		if ("SEND".equals(name)) {
			if (this.exchange != null && this.exchange.m_bSend) {
				return true;
			}
			return false;
		}

		if ("EXCHANGE".equals(name)) {
			return true;
		}

		// Of the names left over, only MIDP2 is true; any other unknown name is false.
		return "MIDP2".equals(name);
	}

	/**
	 * Writes the text of the named value to out. An unknown name writes nothing, and the exchange,
	 * player and capture values are skipped when that object is absent. Example: with
	 * m_iMaskCounter 0x0003002A, COUNTER writes 42 and MASK passes 3 to writeHex4.
	 */
	public void writeValue(String name, CityScene current, ByteArrayOutputStream out) {
		if ("DATE".equals(name)) {
			DataCodec.writeTimestamp(out);
		} else {
			if ("EXBAR".equals(name)) {
                Exchange e;
				if ((e = this.exchange) != null) {
					e.writeBar(out);
				}
			} else {
				if ("EXTOTALBYTE".equals(name)) {
                    Exchange e;
					if ((e = this.exchange) != null) {
						e.writeTotal(out);
					}
				} else {
					if ("EXRECEIVEBYTE".equals(name)) {
                        Exchange e;
						if ((e = this.exchange) != null) {
							e.writeReceive(out);
						}
					} else {
						if ("EXRECEIVEPERCENT".equals(name)) {
                            Exchange e;
							if ((e = this.exchange) != null) {
								e.writePercent(out);
							}
						} else {
							if ("EXMESSAGECOUNT".equals(name)) {
                                Exchange e;
								if ((e = this.exchange) != null) {
									e.writeMessageCount(out);
								}
							} else {
								if ("COUNTER".equals(name)) {
									// low 16 bits of the state flags
									int counter = current.m_iMaskCounter & 0xFFFF;
									DataCodec.writeDecimalInt(counter, out);
								} else {
									if ("MASK".equals(name)) {
										// high 16 bits of the state flags
										int m = current.m_iMaskCounter >> 16;
										// The shift is arithmetic, so the mask of 0xFFFF drops the
										// sign copies when the top bit is set; for example
										// 0x80000000 gives 0x8000.
										DataCodec.writeHex4(m & 0xFFFF, out);
									} else {
										if ("NICK".equals(name)) {
											// NICK, UID and EMAIL read settings info entries 2, 0
											// and 3.
											this.settings.writeInfo(out, 2);
										} else {
											if ("UID".equals(name)) {
												this.settings.writeInfo(out, 0);
											} else {
												if ("EMAIL".equals(name)) {
													this.settings.writeInfo(out, 3);
												} else {
													if ("MESSAGECOUNT".equals(name)) {
														DataCodec.writeDecimalInt(this.inbox.getLength(), out);
													} else {
														if ("STORENUM".equals(name)) {
															this.settings.writeStoreNum(out);
														} else {
															if ("SMSLEN".equals(name)) {
																DataCodec.writeDecimalInt(current.m_data.getMessage().length(), out);
															} else {
																if ("SMSMES".equals(name)) {
																	DataCodec.writeString(current.m_data.getMessage(), out);
																} else {
																	if ("PLAYLEVEL".equals(name)) {
                                                                        MediaPlayerThread p;
																		if ((p = this.player) != null) {
																			p.writePlayLevel(out);
																		}
																	} else {
																		if ("PLAYTIME".equals(name)) {
                                                                            MediaPlayerThread p;
																			if ((p = this.player) != null) {
                                                                                p.writePlayTime(out);
																			}
																		} else {
																			if ("PLAYDURATION".equals(name)) {
                                                                                MediaPlayerThread p;
																				if ((p = this.player) != null) {
																					p.writePlayDuration(out);
																				}
																			} else {
																				if ("PLAYLOOP".equals(name)) {
																					if (this.settings.isAudioRepeat()) {
																						// PLAYLOOP writes the yes or no word for the repeat
																						// setting.
																						DataCodec.writeString("Да", out);
																					} else {
																						DataCodec.writeString("Нет", out);
																					}
																				} else {
																					if ("CAPTURE".equals(name)) {
                                                                                        Capture c;
																						if ((c = this.capture) != null) {
																							DataCodec.writeString(c.m_sName, out);
																						}
																					} else {
																						if ("CA".equals(name)) {
																							String[] ta;
																							// CA, CV and CF write only the first entry of their
																							// list slot.
																							if ((ta = this.settings.m_list[13]) != null) {
																								DataCodec.writeString(ta[0], out);
																							}
																						} else {
																							if ("CV".equals(name)) {
																								String[] ta;
																								if ((ta = this.settings.m_list[14]) != null) {
																									DataCodec.writeString(ta[0], out);
																								}
																							} else {
																								if ("CF".equals(name)) {
																									String[] ta;
																									if ((ta = this.settings.m_list[15]) != null) {
																										DataCodec.writeString(ta[0], out);
																									}
																								} else {
																									if ("SIZE".equals(name)) {
                                                                                                        int size;
																										// Integer.MAX_VALUE marks an unknown size and writes
																										// nothing. Otherwise the size is rounded up to
																										// kilobytes: 1025 gives (1025+1023)/1024 = 2, and 0
																										// gives 0.
																										if ((size = current.m_data.getSize()) != Integer.MAX_VALUE) {
																											DataCodec.writeDecimalInt((size + 1023) / 1024, out);
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parses the command into a Request and acts on its verb; each branch returns. Many branches
	 * finish by redisplaying the current scene with reset, so that a changed setting takes effect.
	 * Verbs that match no branch reach dispatch with the whole command text, not only the verb.
	 */
	public void elabCommand(String command, CityScene current, boolean request) {

		Request rq = new Request(this, command, current);
		String verb = rq.m_sVerb;

		// ROOT drops history, unlike TOP, which keeps it and looks for an applicable scene.
		if ("ROOT".equals(verb)) {
			root0();
			return;
		}

		if ("S".equals(verb)) {
			exchangeWithParams(rq, current, request);
			return;
		}

		if ("CITY".equals(verb)) {
			star(false);
			return;
		}

		if ("TOP".equals(verb)) {
			this.history.forgetFormat(false);
			gc();
			root();
			return;
		}

		if ("POST".equals(verb)) {
			this.book.erase(current.m_data);
			setDisplay(this.book.getPost());
			return;
		}

		if ("FPOST".equals(verb)) {
			setDisplay(this.book.getFpost());
			return;
		}

		if ("GALLERY".equals(verb)) {
			setDisplay(this.book.getGallery());
			return;
		}

		if ("PGALLERY".equals(verb) || "HTTP".equals(verb)) {
			setDisplay(this.book.getPGallery());
			return;
		}

		if ("Z".equals(verb)) {
			setDisplay(book.getZ());
			return;
		}

		if ("FUID".equals(verb)) {
			setDisplay(this.book.getFUID());
			return;
		}

		if ("FFORUM".equals(verb)) {
			setDisplay(this.book.getFForum());
			return;
		}

		if ("RFORUM".equals(verb)) {
			setDisplay(this.book.getRForum());
			return;
		}

		if ("FCHAT".equals(verb)) {
			setDisplay(this.book.getFChat());
			return;
		}

		if ("SMS".equals(verb)) {
			// The notice stays for 7000 ms while the sender thread starts.
			this.screen.notifyMessage("Отправляю SMS", 7000);
			sendSms();
			return;
		}

		if ("SMSF".equals(verb)) {
			this.screen.notifyMessage("Отправляю SMS", 7000);
			sendSmsNumber();
			return;
		}

		if ("AURL".equals(verb)) {
               // Hands the book's URL string to the platform.
               platformCall(this.book.getString("URL"), current, request);
			return;
		}

		// A PLAY with no play target matches no branch here, so it goes on to dispatch as a whole
		// command.
		if ("PLAY".equals(verb) && rq.m_sPlay != null) {
			startPlayer(rq, false, current, request);
			return;
		}

		if ("PLAYSTOP".equals(verb)) {
			stopPlay();
			return;
		}

		if ("PLAYDOWN".equals(verb)) {
			playDown();
			return;
		}

		if ("PLAYUP".equals(verb)) {
			playUp();
			return;
		}

		if ("PLAYLOOP".equals(verb)) {
			this.settings.toggleAudioRepeat();
			// Redisplays with reset so that the loop flag shown on screen is rebuilt.
			setDisplay(current, 0, true, request, false);
			return;
		}
		if ("VIDEO".equals(verb)) {
			startPlayer(rq, true, current, request);
			return;
		}
		if ("CSHOW".equals(verb)) {
			showMedia(current, request);
			return;
		}

		if ("CERASE".equals(verb)) {
			// Drops the capture object and its data on the page, then rebuilds the scene.
			this.capture = null;
			Capture.erase(current.m_data);
			setDisplay(current, 0, true, request, false);
			return;
		}

		if ("EXABORT".equals(verb)) {
            Exchange e;
			if ((e = this.exchange) != null) {
				// Only aborts the running exchange; the display is changed later by the exchange's
				// exit callback.
				e.abort();
			}
			return;
		}

		if ("REGISTER".equals(verb)) {
			// Registration uses the book's root context, not the current scene, and always passes
			// request as false.
			exchange("REGISTER", this.book.getRootContext(), false);
			return;
		}
		if ("SETREGISTERINFO".equals(verb)) {
            City k = current.m_data;
			String uid = k.getString("UID");
			String password = k.getString("PASSWORD");
			// Stores the UID and PASSWORD typed on the current page before they are sent.
			this.settings.setRegisterInfo(uid, password);
			exchange("SETREGISTERINFO", this.book.getRootContext(), false);
			return;
		}

		if ("STORE".equals(verb)) {
			// STOREM later reads STOREQUEST back from the data of the scene that is current at
			// that time.
			this.book.put("STOREQUEST", current.m_data);
			setDisplay(this.book.getStore());
			return;
		}

		if ("STOREM".equals(verb)) {
			this.settings.makeStore(current, request, (City) current.m_data.get("STOREQUEST"
							));
			return;
		}
		if ("ERASESTORE".equals(verb)) {
			this.settings.eraseStore(current, request);
			return;
		}
		if ("VIT".equals(verb)) {
            CityScene next;
			if ((next = this.settings.getVitScreen()) != null) {
                updateCommand(next, request, false);
			}
			return;
		}

		if ("SETVITRINA".equals(verb)) {
			this.settings.setVit(current, request);
			return;
		}
		if ("ERASEVIT".equals(verb)) {
			this.settings.eraseVit(current, request);
			return;
		}
		if ("SELECT".equals(verb)) {
			// Full-screen mode is switched off because these verbs show a separate list or form
			// instead of the canvas.
			this.screen.setFullScreenMode(false);
			SelectForm sf = new SelectForm(this, rq, current, request);
			this.display.setCurrent(sf.m_list);
			return;
		}
		if ("SET".equals(verb)) {
			this.screen.setFullScreenMode(false);
			SetForm sf = new SetForm(this, rq, current, request);
			this.display.setCurrent(sf.m_tb);
			return;
		}
		if ("FORWARD".equals(verb)) {
                City k = current.m_data;
			this.book.erase(k);
			// Copies the page's FMESSAGE, SUBJECT and FATTACH into the book as MESSAGE, SUBJECT
			// and ATTACH after clearing the book.
			this.book.put("MESSAGE", k.get("FMESSAGE"));
			this.book.put("SUBJECT", k.get("SUBJECT"));
			this.book.put("ATTACH", k.get("FATTACH"));
			setDisplay(this.book.getForward());
			return;
		}
		if ("SELECTSTORE_".equals(verb)) {
			this.settings.selectStore(current.m_data.getString("STORE"), current,
					request);
			return;
		}
		if ("DELETESTORE_".equals(verb)) {
			this.settings.deleteStore(current.m_data.getString("STORE"), current,
				request);
			return;
		}
		// KPERASE, KPERASELIST and KPERASEINBOX each erase their data and then rebuild from the
		// root, because scenes may refer to what was erased.
		if ("KPERASE".equals(verb)) {
			this.settings.erase();
			root0();
			return;
		}
		if ("ERASECACHE".equals(verb)) {
			this.settings.erasecache();
			this.screen.notifyMessage("Кеш очищен");
			setDisplay(current, 0, true, request, false);
			return;
		}

		if ("KPERASELIST".equals(verb)) {
			this.settings.eraselist();
			root0();
			return;
		}

		if ("KPERASEINBOX".equals(verb)) {
			this.inbox.erase();
			root0();
			return;
		}
		if ("ERASEATTACH".equals(verb)) {
			current.m_data.put("ATTACH", null);
			setDisplay(current, 0, true, request, false);
			return;
		}
		if ("WRITETOP".equals(verb)) {
			// The whole command text gets the counter appended; for example a counter of 42 sends
			// "WRITETOP 42".
			int counter = current.m_iMaskCounter & 0xFFFF;
			exchange(command + ' ' + counter, current, request);
			return;
		}

		if ("SMALL".equals(verb)) {
			this.settings.setSmall();
			setDisplay(current, 0, true, request, false);
			return;
		}
		if ("NORMAL".equals(verb)) {
			this.settings.setNormal();
			setDisplay(current, 0, true, request, false);
			return;
		}
		if ("BIG".equals(verb)) {
			this.settings.setBig();
			setDisplay(current, 0, true, request, false);
			return;
		}
		if ("SHOWSMILE".equals(verb)) {
			current.m_data.loadGlobalPack();
			setDisplay(current, 0, true, request, false);
			return;
		}
		if ("SETSMILE".equals(verb)) {
			current.m_data.storePack();
			setDisplay(current, 0, true, request, false);
			return;
		}

		if ("RESETSMILE".equals(verb)) {
			current.m_data.reloadSmile();
			setDisplay(current, 0, true, request, false);
			return;
		}


		if ("ERASESMILE".equals(verb)) {
			current.m_data.clearPack();
			this.screen.notifyMessage("Удалено", 2000);
			setDisplay(current, 0, true, request, false);
			return;
		}

		if ("SHOWKPSTYLE".equals(verb)) {
			// Both style verbs use the numeric parameter parsed by Request.
			current.m_data.setStyleByIndex(rq.m_iParam);
			setDisplay(current, 0, true, request, false);
			return;
		}

		if ("SETKPSTYLE".equals(verb)) {
			current.m_data.setKpStyle(rq.m_iParam);
			setDisplay(current, 0, true, request, false);
			return;
		}

		if ("RESETKPSTYLE".equals(verb)) {
			current.m_data.restoreKpStyle();
			setDisplay(current, 0, true, request, false);
			return;
		}

		if ("ERASEKPSTYLE".equals(verb)) {
			current.m_data.clearKpStyle();
			this.screen.notifyMessage("Удалено", 2000);
			setDisplay(current, 0, true, request, false);
			return;
		}
		if ("VSET".equals(verb)) {
			// Restores the counter and mask of the current scene, then rebuilds it.
			DataCodec.restoreCounterMask(current);
			setDisplay(current, 0, true, request, false);
			return;
		}

		if ("HELP".equals(verb)) {
			help(current);
			return;
		}
		if ("HRAN".equals(verb)) {
			hran(current);
			return;
		}

		if ("PHONEINFO".equals(verb)) {
			// Hands control to the model, which shows its own screen.
			this.model.show(this);
			return;
		}
		if ("DirectToServerCmd".equals(verb)) {
			this.screen.setFullScreenMode(false);
            Console cn = new Console(this, current);
			this.display.setCurrent(cn.getDisplayable());
			return;
		}
		if ("BlackListDialog".equals(verb)) {
			this.screen.setFullScreenMode(false);
            BlackListEx bl = new BlackListEx(this, current);
			this.display.setCurrent(bl.m_frm);
			return;
		}
		if ("LastCommand".equals(verb)) {
			this.screen.setFullScreenMode(false);
			LastCommand lc = new LastCommand(this, current, this.lastCommand);
			this.display.setCurrent(lc.m_tb);
			return;
		}
		dispatch(command, current, request);
	}

	/**
	 * Only an exact, case-sensitive match of the whole command against bookNames opens a book;
	 * anything else is sent as an exchange with the command as its text.
	 */
	private void dispatch(String command, CityScene current, boolean request) {
		for (int i = 0; i < Main.bookNames.length; i++) {
			if (Main.bookNames[i].equals(command)) {
				openBook(command, current, request);
				return;
			}
		}
		startExchange(command, current, request, false, null);
	}

	/**
	 * Example: GOROD looks for the quest Q_GOROD. If it is stored, it is shown without any network
	 * use; if not, "BOOK midlet-gorod" is requested, and Q_GOROD is passed to the exchange as its
	 * m_sRs.
	 */
	private void openBook(String command, CityScene current, boolean request) {
		String qName = "Q_" + command;
        City qr;
		if ((qr = this.settings.readQuest(qName)) != null) {
			setDisplay(qr.getDefaultScreen());
			return;
		}
		startExchange("BOOK midlet-" + command.toLowerCase(), current,
				request, false, qName);
	}

	public void exchange(String msName, CityScene current, boolean request) {
		startExchange(msName, current, request, false, null);
	}

	/**
	 * Allows one exchange at a time: a call while one is running only repaints, and the new
	 * command is dropped. Option bit 0x10 selects PlainExchange. The field is cleared again by
	 * exitExchange or setResponceDisplay.
	 */
	private void startExchange(String msName, CityScene current, boolean request,
		boolean nu, String qName) {
		if (this.exchange != null) {
			this.screen.repaint();
			return;
		}
		this.history.forgetFormat(false);
		gc();

		boolean simple = (this.settings.m_aiOption[0] & 0x10) != 0;

		this.lastCommand = msName;
		this.exchange = (simple?new PlainExchange(this, msName, current, request, nu)
				:new Exchange(this, msName, current, request, nu));
		this.exchange.m_sRs = qName;
		this.exchange.start();
	}

	/**
	 * Builds the exchange text from the tag plus space-separated name=value pairs. "*" appends all
	 * page variables and ignores the rest of the parameters, and a parameter that already holds
	 * '=' is copied as it is. CAPTURE sets the nu flag, and names whose value is null are left
	 * out. Example: tag SEND with parameters TO and COUNTER, TO set to x and the counter 5, gives
	 * "SEND TO=" followed by the escaped x, then " COUNTER=5".
	 */
	private void exchangeWithParams(Request rq, CityScene current, boolean request) {
        int len;
		if ((len = rq.m_vParam.size()) == 0) {
			// With no parameters at all, the exchange is started with a null text.
			exchange(null, current, request);
			return;
		}
		City env = current.m_data;
		StringBuffer sb = new StringBuffer();
        String name;
        String value;
		sb.append(rq.m_sTag);
		boolean nu = false;
		for (int i = 0; i < len; i++) {
			name = (String) rq.m_vParam.elementAt(i);
			if (name.equals("*")) {
				env.appendVariables(sb);
				break;
			}
			if (name.indexOf('=') != -1) {
				sb.append(' ');
				sb.append(name);
				continue;
			}
			if ("CAPTURE".equals(name)) {
				nu = true;
			}
			value = null;
			if ("COUNTER".equals(name)) {
				int counter = current.m_iMaskCounter & 0xFFFF;
				value = String.valueOf(counter);
			} else {
				if ("MASK".equals(name)) {
					// Unlike writeValue, MASK is sent here as a decimal number.
					int m = current.m_iMaskCounter >> 16;
					value = String.valueOf(m & 0xFFFF);
				} else {
					value = env.getString(name);
				}
			}
			if (value != null) {
				sb.append(' ');
				sb.append(name);
				sb.append('=');
				sb.append(DataCodec.escapeString(value));
			}
		}
		startExchange(sb.toString(), current, request, nu, null);
	}

	/**
	 * The page's own help is preferred over the book's; nothing happens when neither exists.
	 */
	public void help(CityScene current) {
		if (current.m_data.hasHelp()) {
			setDisplay(current.m_data.getHelp());
		} else {
			if (this.book.hasHelp()) {
				setDisplay(this.book.getHelp());
			}
		}
	}

	public void hran(CityScene current) {
        setDisplay(this.book.getHran());
	}

	public void exit(boolean error) {
	    destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Only exit and repeat are handled here. Repeat shows the book's error screen when it has one,
	 * or else the default screen.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			exit(true);
		} else {
            Displayable d1;
			if (c == repeatCommand) {
				if ((d1 = this.book.getError()) != null) {
					this.display.setCurrent(d1);
				} else {
					setDisplay(this.book.getDefaultScreen());
				}
			}
		}
	}

    public void startApp() {
        // A non-null settings field means init has already run, so this is a resume after pauseApp
        // and the canvas is shown again.
        if (this.settings != null) {
			this.display.setCurrent(this.screen);
		} else {
	        init();
			Displayable d = null;
			if (this.book != null) {
				// An error raised while the book was built takes priority over any first scene.
				d = this.book.getError();
			}
			if (d != null) {
				this.display.setCurrent(d);
				return;
			}
			CityScene st;
			if ((st = this.settings.getVitScreen()) != null) {
				setDisplay(st);
                return;
            } else {
				City qr;
				// Without a showcase screen, the logo comes from the stored Q_ROOT quest, whose
				// presence erases the book's pages, or else from the built-in book.
				if ((qr = this.settings.readQuest("Q_ROOT")) != null) {
					this.book.erasePages();
				} else {
					qr = this.book;
				}
				setDisplay(qr.getLogo());
			}
		}
    }

    public void pauseApp() {
        // Clearing the current displayable pairs with startApp, which shows the canvas again on
        // resume.
        this.display.setCurrent(null);
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * The order of construction matters: the cell painter needs settings, and updateCommand needs both screen
	 * and settings.
	 */
	private void init() {
		long currentTime = System.currentTimeMillis();
		for (int i = 0; i < this.times.length; i++) {
			this.times[i] = currentTime;
		}
		this.screen = new GameCanvas(this);
		this.settings = new Settings(this);
		this.book = new StartPage(this);
		this.book.loadBackgroundStyle();
		this.inbox = new MessageQueue(this);
		this.history = new History(this);
		this.cellPainter = new CellPainter(this.settings.getDefaultFont());
		// The book's MESSAGE field is loaded from settings before any scene is shown.
		this.book.put("MESSAGE", this.settings.loadMessage());
		this.settings.checkVit();
        // A null scene sets only the OK and Cancel commands and the screen mode; startApp then
        // shows the first scene.
        updateCommand(null, false, false);
	}

	/**
	 * The number comes from the book's SMS field and the text from its message. A missing number
	 * shows an error notice; the sender gets no prefix.
	 */
	private synchronized void sendSms() {
		String number = book.getString("SMS");
		String message = this.book.getMessage();

		if (number == null) {
			this.screen.notifyError("Нет номера");
			return;
		}
		SmsSender sms = new SmsSender(this, message, number, null);
		sms.start();
	}

	/**
	 * Uses the SMSNUM, SMSMES and SMSCOD fields; a missing number does nothing and shows no
	 * notice.
	 */
	private synchronized void sendSmsNumber() {
		String number = book.getString("SMSNUM");
		String message = book.getString("SMSMES");
		String prefix = book.getString("SMSCOD");
		if (number != null) {
			SmsSender sms = new SmsSender(this, message, number, prefix);
			sms.start();
		}
	}

	private void platformCall(String connection, CityScene current, boolean request) {
		try {
			// In MIDP, true from platformRequest means the request runs only after the MIDlet
			// exits, so the application exits; on false the scene is rebuilt.
			if (platformRequest(connection)) {
				exit(true);
			} else {
				setDisplay(current, 0, true, request, false);
			}
			return;
		} catch (Exception e) {
            // Any exception, such as a connection type the platform cannot handle, shows an error
            // notice and leaves the display as it is.
            screen.notifyError("Ошибка вызова");
			return;
		}
	}

	/**
	 * Each of the three paths rebuilds the current scene with reset and one undo entry popped.
	 */
	private synchronized void showMedia(CityScene current, boolean request) {
        City pg;
		if ((pg = current.m_data).get("AUDIO") != null) {
			setDisplay(current, 0, true, request, true);
			return;
		}
		if (pg.get("VIDEO") != null) {
			setDisplay(current, 0, true, request, true);
			return;
		}
		setDisplay(current, 0, true, request, true);
	}

	/**
	 * Only one player is allowed; a second request repaints instead. The first entry of the page's
	 * media is passed to the player.
	 */
	private synchronized void startPlayer(Request rq, boolean video, CityScene current, boolean request) {
		if (this.player != null) {
			this.screen.repaint();
			return;
		}
		// The player keeps the scene and the request flag so that its exit callback, exitAVP, can
		// return to that scene.
		this.player = new MediaPlayerThread(this, rq.m_sPlay, current.m_data.media[0], video, current, request);
		this.player.start();
	}

	/**
	 * stopPlay, playDown and playUp do nothing when no player exists.
	 */
	private void stopPlay() {
        MediaPlayerThread p;
		if ((p = this.player) != null) {
			p.abort();
		}
	}

	private void playDown() {
        MediaPlayerThread p;
		if ((p = this.player) != null) {
			p.playUpDown(false);
		}
	}

	private void playUp() {
        MediaPlayerThread p;
		if ((p = this.player) != null) {
			p.playUpDown(true);
		}
	}

	/**
	 * Recording is possible only when supports.audio.capture and supports.recording are both
	 * "true" and audio.encodings is not blank; canRecordVideo checks the same for video.
	 */
	private boolean canRecordAudio() {
		boolean ret = false;
		if (ret = supportsCapture("audio")) {
			ret = (ret && supportsRecording());
			ret = (ret && hasEncodings("audio"));
		}
		return ret;
	}

	private boolean canRecordVideo() {
		boolean ret = false;
		if (ret = supportsCapture("video")) {
			ret = (ret && supportsRecording());
			ret = (ret && hasEncodings("video"));
		}
		return ret;
	}

	private boolean canTakePhoto() {
		return false;
	}

	/**
	 * Builds the property name from the type, for example supports.video.capture, and accepts only
	 * the exact value "true".
	 */
	private boolean supportsCapture(String type) {
		return "true".equals(System
				.getProperty(new StringBuffer().append("supports.").append(type)
						.append(".capture").toString()));
	}

	private boolean supportsRecording() {
		return "true".equals(System.getProperty("supports.recording"));
	}

	private boolean hasEncodings(String type) {
		String encodings = null;
		encodings = System.getProperty(new StringBuffer().append(type).append(
				".encodings").toString());
		// A missing property, or one holding only spaces, counts as no encodings.
		if (encodings != null && encodings.trim().length() > 0) {
			return true;
		} else {
			return false;
		}
	}
}
