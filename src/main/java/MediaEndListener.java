/*
 * Drains the SoundManager queue: when a clip finishes, the head entry is started, the remaining
 * entries shift down one slot and the size drops by one.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the next queued sound clip when a clip reaches its end.
 */
public final class MediaEndListener
    implements PlayerListener {
    public final void playerUpdate(Player player, String s, Object obj) {
       	try
        {
         if(s.equals(PlayerListener.END_OF_MEDIA))
         {
		    if(SoundManager.getQueueSize() > 0) {
               SoundManager.playQueued(SoundManager.getQueue()[0]);
               if(SoundManager.getQueueSize() > 1) {
                  for(int i = 1; i < SoundManager.getQueueSize(); i++)
                     SoundManager.getQueue()[i - 1] = SoundManager.getQueue()[i];
            }
            SoundManager.dequeue();
         }
        }
        }   
        catch(Exception e)
        {			
         // Exceptions from playback or queue access end the callback without further action.
         return;		
        }
       
    }    
}
