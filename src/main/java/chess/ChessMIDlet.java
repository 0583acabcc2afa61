package chess;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it holds the screens, the settings and the music, and starts new
 * games.
 */
public final class ChessMIDlet extends MIDlet
{
    /** The sounds the board plays through SoundThread: 0 a move, 1 a capture. */
    static String[] soundNames = {"move", "capture"};

    Display display;
    MenuCanvas menuCanvas;
    MessageCanvas infoForm;
    int level = 0;                  // 0, 1 or 2: the computer thinks longer at a higher level
    int soundVolume = 5;            // 0 is off, 5 on
    int musicVolume = 5;
    boolean extraSetting = false;   // Shown and toggled by the settings screen only
    private Player music;
    private String musicName;

    protected void startApp()
    {
        // startApp runs again when the MIDlet resumes; the screens are made only once.
        if (display == null)
        {
            display = Display.getDisplay(this);
            menuCanvas = new MenuCanvas(this);
            infoForm = new MessageCanvas(this, "");
            display.setCurrent(menuCanvas);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        stopMusic();
    }

    void startNewGame()
    {
        Position position = new Position();
        // The searcher works on the same Position as the game, which is why Game keeps its own
        // copy of the board for painting.
        display.setCurrent(new Game(this, position, new Searcher(position, 4096)));
    }

    /** A player for the resource at path, or null when none can be had. */
    Player createPlayer(String path, String type)
    {
        try
        {
            // A missing resource, or a type the phone can't play, gives null here rather than an
            // exception.
            return Manager.createPlayer(getClass().getResourceAsStream(path), type);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Plays /sounds/name.mid as a looping tune while music is on, unless it already plays. */
    void playMusic(String name)
    {
        if (musicVolume == 0)
            return;
        // Only the first call's name is loaded; while a player exists, another name is ignored.
        if (music == null)
        {
            musicName = name;
            loadMusic();
        }
        try
        {
            // A tune already playing is left alone rather than restarted.
            if (music != null && music.getState() != Player.STARTED)
                music.start();
        }
        catch (Exception e)
        {
        }
    }

    void stopMusic()
    {
        if (music != null)
        {
            music.close();
            // Cleared so that the next playMusic loads the tune afresh.
            music = null;
        }
    }

    /** Makes the tune's player anew at the current musicVolume, so that playMusic starts it. */
    void loadMusic()
    {
        stopMusic();
        music = createPlayer("/sounds/" + musicName + ".mid", "audio/midi");
        try
        {
            // Controls can be had only from a realized player.
            music.realize();
            // A loop count of -1 repeats the tune without end.
            music.setLoopCount(-1);
            VolumeControl control = (VolumeControl) music.getControl("VolumeControl");
            // VolumeControl takes 0 to 100, so musicVolume 5 gives 50.
            if (control != null)
                control.setLevel(musicVolume * 10);
        }
        catch (Exception e)
        {
        }
    }
}
