import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays one sound at a time through MMAPI players created lazily by loadPlayer, one slot per entry
 * of ModelLoader.soundResources. activeIndex marks the sound playing; play does nothing while it
 * is set. playerUpdate, stopPlayer and stopAll clear it, so the next play can start. releasePlayer
 * and releaseAll tear players down; setEnabled(false) stops everything and makes play ignore
 * calls.
 */
public final class SoundPlayer implements PlayerListener
{

    /**
     * Indexed by ModelLoader.soundFormats; a format outside 0–3 throws inside loadPlayer's try and
     * makes it return false.
     */
    private static final String[] mimeTypes = {
        "audio/amr", "audio/mpeg", "audio/vnd.qcelp", "audio/midi"
    };

    private boolean enabled;
    private ResourceLoader loader;
    private int activeIndex;
    private int levels[];
    private int counter;

    private Player players[]; 
    public SoundPlayer(ResourceLoader loader)
    {
        enabled = false;
        activeIndex = -1;
        counter = 0;
        this.loader = loader;
        int playLen = ModelLoader.soundResources.length;
        levels = new int[playLen];
        players = new Player[playLen];
    }

    /**
     * MMAPI delivers these events on its own thread; the synchronized modifier keeps activeIndex
     * updates from interleaving with play and stopPlayer.
     */
    public synchronized void playerUpdate(Player player, String event, Object arg) {
        if(event.equals("endOfMedia") || event.equals("stopped") || event.equals("stoppedAtTime"))
            activeIndex = -1;
    }

    public boolean loadPlayer(int playInd, int loopCount, int level) {

        // An index out of range returns true, just like success; an already loaded slot also
        // returns true without reloading or changing its level.
        if(playInd< 0 || playInd >= players.length)
            return true;
        
        if(players[playInd] == null) {

            InputStream stream = null;
            try {
                
                short sound = ModelLoader.soundResources[playInd];
                short format = ModelLoader.soundFormats[playInd];
                String mimeType =  mimeTypes[format];
                stream = loader.openStream(sound);
                players[playInd] = Manager.createPlayer(stream, mimeType); 
                players[playInd].addPlayerListener(this);
                try {
                    Thread.sleep(5L);
                }
                catch(InterruptedException interruptedexception) { }
                // realize runs now so that play only needs prefetch and start.
                players[playInd].realize(); 
                levels[playInd] = level;
                System.gc();
                return true;
            } catch(Exception e) {
                // The stream and any created player are closed. A null slot lets a later call
                // retry the load.
                if(players[playInd] != null)
                    players[playInd].close();
                players[playInd] = null;
                try {
                    if(stream != null)
                        stream.close();
                }
                catch(IOException ioe) { }
                return false;
            }                              
           
        }
        
        return true;
    }

     // stops, deallocates and closes a player
  
    public void releasePlayer(int playInd) {
        if(playInd < 0 || playInd >= players.length || players[playInd] == null) {
            return;
        } else {
            stopPlayer(playInd);
            players[playInd].deallocate();
            players[playInd].removePlayerListener(this);
            players[playInd].close();
            players[playInd] = null;
            System.gc();
            return;
        }
    }

    public void releaseAll() {
        for (int k = 0; k < players.length; k++) {
            stopPlayer(k);
            // releasePlayer stops the player again before deallocating, closing and clearing the
            // slot.
            releasePlayer(k);
        }
    } 

  // plays a given sound
    public synchronized void play(int soundIndex) {                

        if(enabled) {             
           
            if( soundIndex < 0 || soundIndex >= players.length ||
                ( players[soundIndex]) == null) 
            {
                return;
            }
        
            // A request while another sound is active is dropped, not queued; for example, play(2)
            // while 5 plays does nothing.
            if(activeIndex != -1) {
               return;
           } else {
                try {
                    activeIndex = soundIndex;
                    players[soundIndex].stop();
                    players[soundIndex].prefetch();
                    players[soundIndex].start();
                } catch(Throwable ae) {
                    // Clearing activeIndex on any failure keeps one broken player from blocking
                    // all later sounds.
                    activeIndex = -1;
                }
           } 
        }

    }

    public synchronized void stopPlayer(int soundId) {
        
        if(soundId < 0 || soundId >= players.length || players[soundId] == null) {
            return;
        }
        
        try {
            try {
                // Rewinds so the next play starts from the beginning; players that reject the seek
                // are still stopped.
                players[soundId].setMediaTime(0);   
            } catch(Exception exception) { }
            players[soundId].stop(); 
        } catch(Throwable throwable) {}

        // Clears the marker only when this was the active sound.
        if(soundId == activeIndex)
             activeIndex = -1;
    }

    public synchronized void stopAll()
    {
        for(int soundID = 0; soundID < players.length; soundID++)
            stopPlayer(soundID);

        activeIndex = -1;
    }

    public boolean isPlaying(int sound)
    {
        if(sound < 0 || sound >= players.length || players[sound] == null) {
            return false;
        } else {
            // Reads the player's own state, not activeIndex, and is not synchronized.
            return players[sound].getState() == Player.STARTED;
        }
    }

    public void setEnabled(boolean enable) { 
        enabled = enable;
        // Disabling also stops every player; loading and releasing still work while disabled.
        if(!enabled)
            stopAll();
    }
}
