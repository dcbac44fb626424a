/*
 * Keeps at most one media player in a static field shared by every instance, so all instances
 * drive the same music. loadMidi closes any earlier player, then creates and realizes a new one
 * from a class resource; startPlayback starts that same static player, so loadMidi has to come
 * first. stopMusic closes and drops the player, while stopAll only stops it so it can be started
 * again.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener 
{

        private static Player currentPlayer=null;
        public boolean enabled=true;
        /**
         * Steps down through the player states in order: a started player is stopped, a realized
         * or prefetched one gives up its resources, and then it is closed. Errors are printed and
         * not passed on.
         */
        private static void closePlayer()
        {
                try
                {
                        if (currentPlayer!=null)
                        {
                                if (currentPlayer.getState()==Player.STARTED) {currentPlayer.stop();};
                                if ((currentPlayer.getState()==Player.REALIZED)||(currentPlayer.getState()==Player.PREFETCHED)) {currentPlayer.deallocate();};
                                if (currentPlayer.getState()!=Player.CLOSED) {currentPlayer.close();};
                                currentPlayer=null;
                        }
                } catch (Exception e) { e.printStackTrace();};
        }
        public final void playerUpdate(Player player, String event, Object eventData)
        {
        }
        public final Object loadMidi(String name) throws Exception 
        {
               closePlayer();
               // The old player is closed before this check, so a disabled instance still silences
               // the current music and returns null.
               if (!enabled) return null;
               currentPlayer=Manager.createPlayer(this.getClass().getResourceAsStream(name), "audio/midi");
               currentPlayer.realize();
               return currentPlayer;
        }

        public final void stopMusic()
	     { 
               closePlayer();
        }


        /**
         * The argument is only checked for null; whatever it holds, the shared static player is
         * the one started. A loop count of -1 repeats without end.
         */
        public static void startPlayback(Object music, boolean loop)
        {
                if (music==null) return;
                System.out.println("Play: "+music);
                try {
                        if (loop && currentPlayer!=null) currentPlayer.setLoopCount(-1);
                        if (currentPlayer!=null) currentPlayer.start();
                } catch (Exception e) { System.out.println("SPlayer: "+e);};
        }

        public static void stopAll()
        {
                System.out.println("StopAll");
                if (currentPlayer!=null) {
                        try{
                                currentPlayer.stop();
                        } catch (Exception e) { System.out.println("Exception: "+e.getMessage());};
                        };
        }


}
