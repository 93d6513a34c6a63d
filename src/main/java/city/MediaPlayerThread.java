/*
 * Plays one audio or video clip from an in-memory byte array on its own thread, then returns the
 * app to the scene. run builds and starts the player, then polls every 300 ms to refresh the audio
 * screen until aborted is set. abort can be reached from run, from the end-of-media listener or
 * from outside callers; it closes the player and calls app.exitAVP at most once. Errors are stored
 * as text under the "EE" key of the scene's data. The write methods format the volume index and
 * the play times for the audio screen.
 */
package city;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public class MediaPlayerThread extends Thread implements PlayerListener
{
	private Main app = null;

	private String mediaType = null;
	private byte[] mediaData = null;
	private boolean video = false;
	private CityScene state = null;
	private boolean returnToMenu = false;

	private Player player = null;
	private VolumeControl volume = null;
	private VideoControl videoControl = null;

	/**
	 * Volatile so that the polling loop in run sees the flag when abort sets it from another
	 * thread.
	 */
	private volatile boolean aborted = false;

	//--------------------------------------------------------------------------
	public MediaPlayerThread(Main app, String mediaType, byte[] mediaData, boolean video, CityScene state, boolean returnToMenu)
	{
		this.app = app;
		this.mediaType = mediaType;
		this.mediaData = mediaData;
		this.video = video;
		this.state = state;
		this.returnToMenu = returnToMenu;
	}

	//--------------------------------------------------------------------------
	public synchronized void abort()
	{
		// This guard makes abort idempotent, since run calls it again on its way out after a
		// listener or caller already has.
		if (aborted == true) return;
		aborted = true;

		if (player != null) try {player.close();} catch (Exception ex) {state.m_data.putDecoded("EE", "(1) " + ex.toString());}
		app.exitAVP(state, returnToMenu);
	}

	//--------------------------------------------------------------------------
	public boolean isVideo() {return video;}

	//--------------------------------------------------------------------------
	public void run()
	{
		// Clears any error left from a previous play so that only this run's failure is shown.
		state.m_data.put("EE", null);
		try
		{
			player = Manager.createPlayer(new ByteArrayInputStream(mediaData), mediaType);
			// A player must be realized before its controls can be obtained, so this comes before
			// the getControl calls.
			player.realize();
			player.prefetch();
			player.addPlayerListener(this);
			volume = (VolumeControl)player.getControl("VolumeControl");
			if (volume != null) volume.setLevel(app.settings.getAudioLevel());
			updateDisplay();
			if (video)
			{
				videoControl = (VideoControl)player.getControl("VideoControl");
				if (videoControl == null)
				{
					// Without a VideoControl the clip cannot be shown, so playback ends and the
					// scene is restored.
					abort();
					return;
				}
				SplashCanvas splashCanvas = new SplashCanvas(this);
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, splashCanvas);
				app.display.setCurrent(splashCanvas);
				videoControl.setDisplayFullScreen(true);
				videoControl.setVisible(true);
			}
			player.start();

			while (aborted == false)
			{
				updateDisplay();
				Thread.sleep(300);
			}
		} catch (Exception ex) {state.m_data.putDecoded("EE", ex.toString());}
		// Reached when the loop ends or after any exception; abort returns at once if it already
		// ran.
		abort();
	}

	//--------------------------------------------------------------------------
	public void playerUpdate (Player player, String event, Object eventData)
	{
		if (PlayerListener.END_OF_MEDIA.equals(event))
		{
			try
			{
				if (app.settings.isAudioRepeat())
				{
					// Rewinds to zero and restarts, so the clip loops while the repeat setting is
					// on.
					player.setMediaTime(0);
					player.start();
				}
				else abort();
			} catch (Exception ex) {state.m_data.putDecoded("EE", ex.toString()); abort();}
		}
	}

	//--------------------------------------------------------------------------
	public void playUpDown(boolean up)
	{
		if (volume == null || player == null) return;
		try
		{
			if (up) app.settings.incAudioLevel();
			else app.settings.decAudioLevel();
			volume.setLevel(app.settings.getAudioLevel());
			updateDisplay();
		} catch (Exception ex) {};
	}

	//--------------------------------------------------------------------------
	public void writePlayLevel(ByteArrayOutputStream os)
	{
		int level = app.settings.getAudioLevelIndex();
		DataCodec.writeDecimalInt(level, os);
	}

	//--------------------------------------------------------------------------
	public void writePlayTime(ByteArrayOutputStream os)
	{
		if (player == null) return;
		try
		{
			long micros = player.getMediaTime();
			int seconds = (int)(micros / 1000000);
			writeTime(seconds, os);
		} catch (Exception ex) {};
	}

	//--------------------------------------------------------------------------
	public void writePlayDuration(ByteArrayOutputStream os)
	{
		if (player == null) return;
		try
		{
			// getDuration can return Player.TIME_UNKNOWN (-1); -1 / 1000000 truncates to 0, which
			// prints as 0:00.
			long micros = player.getDuration();
			int seconds = (int)(micros / 1000000);
			writeTime(seconds, os);
		} catch (Exception ex) {};
	}

	//--------------------------------------------------------------------------
	private void updateDisplay()
	{
		// Only audio playback redraws the scene, because video is shown on the splash canvas set
		// as current in run.
		if (video == false) app.setDisplay(state, 0, true, false, false, true);
	}

	//--------------------------------------------------------------------------
	private void writeTime(int t, ByteArrayOutputStream os)
	{
		int m, s;
		// Formats the time as minutes:seconds with two-digit seconds; for example 125 gives s = 5
		// and m = 2, which prints as 2:05.
		s = t % 60;
		m = (t - s) / 60;
		DataCodec.writeDecimalInt(m, os);
		os.write(':');
		if (s < 10) os.write('0');
		DataCodec.writeDecimalInt(s, os);
	}
}
