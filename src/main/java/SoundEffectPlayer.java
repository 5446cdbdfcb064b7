/*
 * Plays one of 25 numbered effects through a single Sound object, loading new data only when the
 * requested index differs from the loaded one. play() admits an effect by priority or by how long
 * the current one has run, starts it unless muted, and records timing. Effects whose oneShot entry
 * is 0 get an end time, and checkEnd() must be polled so it can replay them once that time passes.
 * The playing array remembers that effect so unmute() and resume() can restart it, while the stop,
 * mute and suspend paths reset the timing fields. Every per-effect array is read with the same
 * effect index.
 */
import com.nokia.mid.sound.Sound;

public class SoundEffectPlayer implements SoundPlayer {
   
   /**
    * Set by the first begin() call and never cleared.
    */
   boolean started;
   private long lastPlayTime;
   /**
    * Long.MAX_VALUE means no replay is pending, so checkEnd() never fires.
    */
   private long playEndTime = Long.MAX_VALUE;
   /**
    * Milliseconds per effect, compared with System.currentTimeMillis() differences in play() and
    * isPlaying().
    */
   private final int[] durations = new int[] { 174, 162, 280, 243, 123, 4500, 459, 487, 146, 31948, 540, 422, 3000, 340, 341, 382, 540, 700, 172, 239, 146, 140, 300, 302, 742 };
   /**
    * A null entry, as at index 9, makes play() ignore that index.
    */
   private final byte[][] soundData = new byte[][] { { 2, 74, 58, 64, 4, 0, 11, 28, -125, 20, 73, 58, 0, 0 }, { 2, 74, 58, 64, 4, 0, 11, 28, -126, 84, 73, 42, 0, 0 }, { 2, 74, 58, 64, 4, 0, 13, 34, -126, -43, 73, 106, -102, -88, 0 }, { 2, 74, 58, 64, 4, 0, 19, 36, -125, 84, 73, 90, 24, -95, -54, 24, -95, 90, 0, 0 }, { 2, 74, 58, 64, 4, 0, 11, 28, -125, -108, 73, 26, 0, 0 }, { 2, 74, 58, 64, 4, 0, 119, 34, 97, -122, 24, 97, -122, 32, 98, 5, -40, 93, -123, -40, 93, -122, 40, 102, -122, 40, 94, -123, -88, 86, -123, -24, 98, -123, -24, 90, -123, 104, 82, -123, -88, 94, -123, -88, 86, -123, 40, 78, -123, 104, 90, -123, 104, 82, -124, -24, 74, -123, 40, 86, -123, 40, 78, -124, -88, 70, -124, -24, 82, -124, -24, 74, -124, 104, -125, -108, 73, 42, 19, -95, 42, 17, -94, 14, 49, 36, 88, 65, -118, 34, -64, 0 }, { 2, 74, 58, 64, 4, 0, 19, 34, -126, 53, 43, 83, 21, 47, 83, 117, 73, 42, -128, 0 }, { 2, 74, 58, 64, 4, 0, 17, 32, -126, 53, 49, 82, -75, 35, 83, 21, 43, 80, 0 }, { 2, 74, 58, 64, 4, 0, 9, 28, -125, 52, 55, 64, 0 }, null, { 2, 74, 58, 125, -75, -67, -71, -51, -47, -107, -55, 125, -107, -123, -48, -4, -4, -4, -4, 4, 0, 57, 36, -122, 80, 53, 114, 87, 45, 115, 23, 53, 115, -105, 37, 114, -105, 45, 115, 87, 57, 114, 87, 41, 114, -41, 53, 115, -105, 37, 114, -105, 45, 115, 23, 53, 114, 55, 41, 114, -9, 0, 0, 0, 0 }, { 2, 74, 58, 64, 4, 0, 49, 34, -126, -44, 47, 67, 20, 51, 67, 84, 55, 67, -108, 73, 26, 18, -95, 58, 18, -95, 26, 32, -27, 13, -48, -43, 12, -48, -59, 11, -48, -75, 10, -48, 0 }, { 2, 74, 58, 64, 4, 0, -121, 30, 98, -122, 104, 98, -123, -24, 90, -123, 104, 94, -122, 40, 94, -123, -88, 86, -123, 40, 90, -123, -24, 90, -123, 104, 82, -124, -24, 86, -123, -88, 86, -123, 40, 78, -124, -88, 78, -123, 104, 82, -124, -24, 74, -124, 104, 78, -123, 40, 78, -124, -88, 70, -120, 57, 68, -110, -95, 58, 18, -95, 26, 32, -27, 13, -48, -75, 13, 81, 36, -88, 90, -122, -88, -94, 84, 45, 67, 84, 65, 106, 26, -94, 73, 80, -75, 13, 81, 68, -88, 90, -122, -88, 0 }, { 2, 74, 58, 64, 4, 0, 41, 34, -126, -76, 45, 67, 20, 53, 67, -108, 45, 67, 20, 53, 67, -108, 73, 26, 32, -59, 13, 80, -27, 18, 70, -124, -24, 0 }, { 2, 74, 58, 64, 4, 0, 13, 28, -126, 52, 43, 67, 20, 55, 0, 0 }, { 2, 74, 58, 64, 4, 0, 19, 28, 70, -120, 57, 67, 116, 53, 67, 116, 53, 67, 116, 0 }, { 2, 74, 58, 64, 4, 0, 29, 28, -125, 84, 57, 67, 116, 73, 26, 32, -27, 13, 81, 36, 104, -125, 116, 0 }, { 2, 74, 58, 64, 4, 0, 13, 28, -125, 21, 51, 83, 85, 55, 80, 0 }, { 2, 74, 58, 64, 4, 0, 9, 28, -126, -76, 47, 64, 0 }, { 2, 74, 58, 64, 4, 0, 15, 28, -126, 52, 73, 26, 40, -115, 0, 0 }, { 2, 74, 58, 64, 4, 0, 15, 34, -126, 52, 73, 26, 32, -115, 0, 0 }, { 2, 74, 58, 64, 4, 0, 9, 30, 74, -120, 37, 64, 0 }, { 2, 74, 58, 64, 4, 0, 13, 32, -126, -75, 51, 83, 85, 57, 80, 0 }, { 2, 74, 58, 64, 4, 0, 15, 32, -126, -76, 55, 67, 20, 73, 26, 0, 0 }, { 2, 74, 58, 64, 4, 0, 35, 32, -125, -108, 73, 26, 19, -95, 90, 24, -87, 10, 16, -94, -120, -44, -123, 18, 98, -86, 43, 80, 0 } };
   /**
    * Example: index 2 (priority 3) may cut in on a playing index 0 (priority 1), but index 1
    * (priority 0) may not until index 0's 174 ms have passed.
    */
   final int[] priorities = new int[] { 1, 0, 3, 1, 0, 3, 1, 1, 1, 3, 3, 3, 3, 2, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1 };
   /**
    * Entries of 0 mark effects that checkEnd() replays and that the playing array keeps.
    */
   final int[] oneShot = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1 };
   /**
    * After any play(), at most the looping effect just started is flagged.
    */
   private boolean[] playing = new boolean[25];
   /**
    * Format argument passed with each data entry to the Sound constructor or init().
    */
   private final int[] soundTypes = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
   protected Sound sound;
   protected boolean enabled = true;
   protected boolean suspended = false;
   /**
    * Starts at 0, so the first priority check compares against index 0.
    */
   protected int currentIndex;

   public SoundEffectPlayer(boolean enabledFlag, boolean extraFlag) {
   }

   /**
    * Returns 25 on the first call and 0 on every later call.
    */
   public int begin() {
      if (!this.started) {
         this.started = true;
         return 25;
      } else {
         return 0;
      }
   }

   /**
    * Replays the current looping effect once its duration has elapsed.
    */
   public void checkEnd() {
      if(System.currentTimeMillis() > this.playEndTime) {
         this.play(this.currentIndex, true);
      }

   }

   public void play(int index, boolean replay) {
       // SOUND_UNINITIALIZED stands in when no Sound exists yet.
       int state = this.sound == null?Sound.SOUND_UNINITIALIZED:this.sound.getState();
       // A sound with data may start unless a higher-priority one is still within its duration
       if(!this.suspended && this.soundData[index] != null && (state != Sound.SOUND_PLAYING || this.priorities[index] >= this.priorities[this.currentIndex] || System.currentTimeMillis() - this.lastPlayTime > this.durations[this.currentIndex])) {
           // Replaying the loaded index reuses the Sound without reloading its data.
           if(this.sound == null || this.currentIndex != index) {
               if(this.sound != null) {
                   try {
                       // Failures while releasing are ignored so loading the new data still
                       // proceeds.
                       this.sound.release();
                   } catch (Exception exp) {
                   }
               }

               try {
                   if(this.sound == null) {
                       this.sound = new Sound(this.soundData[index], this.soundTypes[index]);
                   } else {
                       this.sound.init(this.soundData[index], this.soundTypes[index]);
                   }
                   // Reached only if creating or initialising the Sound did not throw.
                   this.currentIndex = index;
               } catch (Exception exp) {
               }
           }
           try {
               // When muted, the bookkeeping below still runs, so unmute() can restart a looping
               // effect.
               if(this.enabled) {
                   this.sound.play(1);
               }

               // Clears every flag except the new index when it loops; a one-shot effect leaves
               // all flags false.
               for(int i = this.playing.length - 1; i >= 0; --i) {
                   this.playing[i] = i == index && this.oneShot[index] == 0;
               }

               this.lastPlayTime = System.currentTimeMillis();
               // Example: index 11 has oneShot 0 and 422 ms, so playEndTime becomes now + 422 and
               // checkEnd() replays it after that.
               if(this.oneShot[index] == 0) {
                   this.playEndTime = this.lastPlayTime + this.durations[index];
               } else {
                   this.playEndTime = Long.MAX_VALUE;
               }
           } catch (Exception exp) {
           }
       }
   }

   /**
    * The Sound is stopped only if this index is loaded, but the flag and timing are reset
    * regardless.
    */
   public void stop(int index) {
       if(index == this.currentIndex && this.sound != null) {
           try {
               this.sound.stop();
           } catch (Exception exp) {
           }
       }

       this.playing[index] = false;
       // Zero makes the elapsed time exceed any duration, so the next play() passes the time check
       // and isPlaying() returns false.
       this.lastPlayTime = 0L;
       this.playEndTime = Long.MAX_VALUE;
   }

   public void unmute() {
       this.enabled = true;
       if(this.playing != null) {
           for(int index = this.playing.length - 1; index >= 0; --index) {
               if(this.playing[index]) {
                   // Restarts the remembered looping effect now that output is enabled.
                   this.play(index, false);
               }
           }
       }

   }

   public void mute() {
       this.stopCurrent();
       this.enabled = false;
   }

   public void suspend() {
       // Cleared first so checkEnd() does not schedule a replay during suspension.
       this.playEndTime = Long.MAX_VALUE;
       int state = this.sound == null?Sound.SOUND_UNINITIALIZED:this.sound.getState();
       if(state == Sound.SOUND_PLAYING) {
           this.stopCurrent();
       }

       // Playing flags are kept so resume() can restart the looping effect.
       this.suspended = true;
   }

   public void resume() {
       this.suspended = false;
       // Zeroing the start time lets the restart pass the time check in play().
       this.lastPlayTime = 0L;
       if(this.playing != null) {
           for(int index = this.playing.length - 1; index >= 0; --index) {
               if(this.playing[index]) {
                   this.play(index, false);
               }
           }
       }

   }

   /**
    * Stops output and clears timing but leaves the playing flags untouched.
    */
   private void stopCurrent() {
       if(this.sound != null) {
           try {
               this.sound.stop();
           } catch (Exception exp) {
           }
       }

       this.lastPlayTime = 0L;
       this.playEndTime = Long.MAX_VALUE;
   }

   public void stopAll() {
       this.stopCurrent();
       if(this.playing != null) {
           for(int index = this.playing.length - 1; index >= 0; --index) {
               this.playing[index] = false;
           }
       }

   }

   /**
    * Also lifts suspension so play() works again.
    */
   public void reset() {
       this.stopAll();
       this.suspended = false;
   }

   public boolean isPlaying(int index) {
       // True only for the loaded index while the Sound reports playing and its duration has not
       // yet elapsed.
       return index == this.currentIndex && this.sound != null && this.sound.getState() == Sound.SOUND_PLAYING && System.currentTimeMillis() - this.lastPlayTime <= this.durations[this.currentIndex];
   }
}
