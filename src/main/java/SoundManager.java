/*
 * Owns MMAPI players for four AMR effects and one looping MIDI track, indexed as in soundFiles.
 * initPlayers must run before play, stop or applyVolume, because those use the players it creates.
 * Failures are printed and swallowed, which can leave entries null. The enabled flags gate play,
 * and the volume fields take effect only through applyVolume.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
 {

	/**
	 * Index matches play/stop: 0-3 are AMR effects, 4 is the looping MIDI music.
	 */
	public static final String[] soundFiles =
	{
		"/motor.amr",
		"/applause.amr",
		"/boo.amr",
		"/relanty.amr",
		"/segun.mid",
	};
	private Player menuPlayer = null;
	private Player[] effectPlayers = new Player[4];
	private VolumeControl menuVolume = null;
	private VolumeControl[] effectVolumes = new VolumeControl[4];
	public boolean musicEnabled = true;
	public boolean effectsEnabled = true;
	public int musicVolume = 100;
	public int effectVolume = 100;

	/**
	 * Music and effects are set up in separate try blocks, so a music failure does not block the
	 * effects. An exception inside the effects loop leaves the later effects uncreated.
	 */
	public final void initPlayers()
	 {
		System.out.println("init for menu player " + soundFiles[4]);
		InputStream inst = getClass().getResourceAsStream(soundFiles[4]);
		try
		{
			menuPlayer = Manager.createPlayer(inst, "audio/midi");
			menuPlayer.realize();
			menuPlayer.prefetch();
			// A loop count of -1 repeats the music until it is stopped.
			menuPlayer.setLoopCount(-1);
			menuVolume = (VolumeControl)menuPlayer.getControl("VolumeControl");
			menuVolume.setLevel(musicVolume);
		}
		 catch (Exception e)
		{
			System.out.println("crrrr " + e);
		}

		System.out.println("done with menu player");
		System.out.println("init for sound FX");
		try
		{
			int i = 0;
			while (i < 4)
			{
				effectPlayers[i] = createPlayer(soundFiles[i]);
				// createPlayer returns null on failure, so volume controls exist only for players
				// that were created.
				if (effectPlayers[i] != null)
				{
					effectVolumes[i] = (VolumeControl)effectPlayers[i].getControl("VolumeControl");
					effectVolumes[i].setLevel(effectVolume);
				}
				i++;
			}
		}
		 catch (Exception e)
		{
			System.out.println("hrr " + e);
		}

		System.out.println("done with sound FX");
	}

	private final Player createPlayer(String s)
	 {
		Player player = null;
		try
		{
			System.out.println("creating player for" + s);
			InputStream is = getClass().getResourceAsStream(s);
			player = Manager.createPlayer(is, "audio/amr");
			player.realize();
			player.prefetch();
			System.out.println("done");
		}
		 catch (Exception exception)
		{
			System.out.println("mrr " + exception);
		}
		return player;
	}

	/**
	 * Effect 0 first stops effect 3 and is not restarted while it is playing. Effects 1 and 2 stop
	 * every effect first. Effect 3 is not restarted while playing, and 4 starts the music. Any
	 * exception, including one from a missing player, ends the call silently.
	 */
	public final void play(int i)
	 {
		switch (i)
		{
			case 0:
				if (!effectsEnabled)
					return;
				try
				{
					stop(3);
					if (effectPlayers[0].getState() == Player.STARTED)
						return;
					effectPlayers[i].start();
					return;
				}
				 catch (Exception ex)
				{
					return;
				}

			case 1:
				// fall through

			case 2:
				if (!effectsEnabled)
					return;
				try
				{
					stop(-1);
					effectPlayers[i].start();
					return;
				}
				 catch (Exception ex)
				{
					return;
				}

			case 3:
				if (!effectsEnabled)
					return;
				try
				{
					if (effectPlayers[3].getState() == Player.STARTED)
						return;
					effectPlayers[i].start();
					return;
				}
				 catch (Exception ex)
				{
					break;
				}

			case 4:
				if (!musicEnabled)
					return;
				try
				{
					menuPlayer.start();
					return;
				}
				 catch (Exception ex)
				{
					return;
				}
		}
	}

	public final void stop(int i)
	 {
		switch (i)
		{
			case 4:
				try
				{
					menuPlayer.stop();
					return;
				}
				 catch (Exception ex)
				{
					return;
				}

			// Stops all four effects in order; an exception on one leaves the ones after it
			// running.
			case -1:
				try
				{
					effectPlayers[0].stop();
					effectPlayers[1].stop();
					effectPlayers[2].stop();
					effectPlayers[3].stop();
					return;
				}
				 catch (Exception ex)
				{
					break;
				}
			case 0:
				// fall through

			case 1:
				// fall through

			case 2:
				// fall through

			case 3:
				try
				{
					effectPlayers[i].stop();
				}
				 catch (Exception ex)
				{
				}
				break;
		}
	}

	public final boolean isPlaying()
	 {
		// Only effects 0 to 2 are checked, so effect 3 never counts as playing.
		for (int i = 0; i < 3; i++)
		{
			if (effectPlayers[i] != null && effectPlayers[i].getState() == Player.STARTED)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * 4 pushes musicVolume to the music player and -1 pushes effectVolume to every effect; other
	 * indices change nothing.
	 */
	public final void applyVolume(int i)
	 {
		switch (i)
		{
			case 4:
				if (menuVolume != null)
					menuVolume.setLevel(musicVolume);
				return;

			case -1:
				for (int j = 0; j < 4; j++)
				{
					if (effectVolumes[j] != null)
						effectVolumes[j].setLevel(effectVolume);
				}

				return;
		}
	}
}
