/*
 * Plays one page sound on its own thread through a media Player built from the sound's bytes and
 * type. The constructor fills in unset media, volume and repeat count on the PageSound from the
 * scene and settings. run starts playback and polls every 100 ms until the owner's worker is a
 * different thread, then closes the player. playerUpdate restarts the sound at end of media while
 * repeats remain, and accountTime adjusts the owner's deadline once per thread.
 */
package city;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundThread extends Thread implements PlayerListener {
	private GameCanvas owner = null;
	private PageSound sound = null;
	private int repeatsLeft = 0;
	private Player player = null;
	private VolumeControl volume = null;
	private boolean active = true;

	public SoundThread(GameCanvas a, PageSound s) {
		owner = a;
		if (s.m_abData == null)
			s.m_abData = owner.scene.m_data.getMedia(s.m_iMedia);
		if (s.m_iVolume == 0)
			s.m_iVolume = owner.main.settings.getAudioLevel();
		// The repeat setting maps to 100000 plays and its absence to one; with 3 repeats the sound
		// plays 3 times, because each end of media decrements before the test.
		if (s.m_iRepeat == 0)
			s.m_iRepeat = owner.main.settings.isAudioRepeat() ? 100000 : 1;
		sound = s;
		repeatsLeft = sound.m_iRepeat;
	}

	private void stopPlayer() {
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
		}
	}

	public void run() {
		if (sound.m_abData != null) {
			try {
				player = Manager.createPlayer(new ByteArrayInputStream(sound.m_abData), sound.m_sType);
				player.realize();
				player.prefetch();
				player.addPlayerListener(this);

				volume = (VolumeControl) player.getControl("VolumeControl");
				if (volume != null)
					volume.setLevel(sound.m_iVolume);

				player.start();

				while (true) {
					// play until the owner switches to another thread
					if (owner.worker != this)
						break;
					Thread.sleep(100);
				}
			} catch (Exception e) {
			}
		}
		accountTime(false);
		stopPlayer();
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		if (PlayerListener.STARTED.equals(event)) {
			accountTime(true);
			return;
		} else if (PlayerListener.END_OF_MEDIA.equals(event)) {
			try {
				if (--repeatsLeft > 0) {
					player.setMediaTime(0l);
					player.start();
				} else {
					stopPlayer();
				}
			} catch (Exception e) {
			}
			return;
		}
	}

	/**
	 * Acts at most once: STARTED moves the deadline by the time since startTime minus 5000 ms,
	 * while a stop without a prior start takes 5000 ms off.
	 */
	private void accountTime(boolean on) {
		if (active && owner.worker == this && owner.startTime != 0) {
			if (on) {
				long cur = System.currentTimeMillis();
				long elapsed = cur - owner.startTime;
				owner.startTime = cur;
				owner.deadline += elapsed - 5000L;
			} else {
				owner.deadline -= 5000L;
			}
		}
		active = false;
	}
}
