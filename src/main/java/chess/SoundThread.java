/*
 * Plays one MIDI sound on its own thread, picked by index into ChessMIDlet.soundNames at a volume
 * taken from midlet.soundVolume, then closes the player once playback has stopped.
 */
package chess;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundThread extends Thread 
{
    private final int soundIndex;
    private final ChessMIDlet midlet;
    
    SoundThread(ChessMIDlet midlet, int soundIndex) 
    {
        this.midlet = midlet;
        this.soundIndex = soundIndex;
    }

    public final void run() 
    {
        Player player;
        if((player = midlet.createPlayer("/sounds/" + ChessMIDlet.soundNames[this.soundIndex] + ".mid", "audio/midi")) == null) 
        {
            return;
        } 
        else 
        {
            try 
            {
                player.realize();
                VolumeControl control;
                if((control = (VolumeControl)player.getControl("VolumeControl")) != null) 
                {
                	// VolumeControl levels run from 0 to 100, so a soundVolume of 5 gives level
                	// 50.
                	control.setLevel(midlet.soundVolume * 10);
                }
                long duration = player.getDuration();
                player.start();
                if(duration != -1L) 
                {
                    // getDuration returns microseconds, or -1 when unknown; dividing by 1000 and
                    // adding 1 gives milliseconds.
                    sleep(duration / 1000L + 1L);
                }
                // Wait while the player is still started
                while(player.getState() == Player.STARTED) 
                {
                    sleep(100L);
                }
            } 
            catch (Exception e) 
            {
            }
            // Reached even when an exception ended playback early, so the player is released
            // either way.
            player.close();
        }
    }
}
