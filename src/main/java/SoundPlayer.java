/**
 * Operations for numbered sound effects: start, stop, mute, suspend, resume and query by index.
 */
public interface SoundPlayer {

   int begin() throws Exception;

   void play(int index, boolean replay);

   void stop(int index);

   void unmute();

   void mute();

   void suspend();

   void resume();

   void reset();

   boolean isPlaying(int index);

   void stopAll();
}
