/*
 * Plays one segment of a keyframe sequence on an M3G node by moving a time position between the
 * segment's bounds and passing it to Node.animate. gotoSegment chooses a segment, turns its frame
 * bounds into positions with frameTime, resets or clamps the position and starts playback. advance
 * then moves the position by elapsed time scaled by rate, wraps or stops at the bounds, and
 * re-applies the position to the node. A player made with the no-argument constructor stays
 * inactive, so advance and gotoSegment do nothing on it.
 */
import javax.microedition.m3g.Node;

public final class AnimationPlayer {
   private boolean active;
   private SequenceData sequence;
   private Node targetNode;
   /**
    * -1 means no segment has been chosen yet, so the first gotoSegment call always takes the full
    * reset branch.
    */
   private short currentIndex = -1;
   private int frameTime = 40;
   private int position;
   private int minPos;
   private int maxPos;
   /**
    * Speed is fixed-point with 128 as normal: step is dt * rate >> 7, so dt 40 gives 40 at rate
    * 128 and 20 at rate 64.
    */
   private int rate = 128;
   private boolean playing;
   private boolean looping;
   private boolean reverse;

   public AnimationPlayer() {
      this.active = false;
   }

   public AnimationPlayer(SequenceData sequence, Node targetNode) {
      this.sequence = sequence;
      this.targetNode = targetNode;
      this.active = true;
   }

   public final void advance(long dt) {
      if (this.active) {
         int next;
         int step;
         if (this.playing) {
            if (this.reverse) {
               step = (int)(dt * this.rate) >> 7;
               next = this.position - step;
               if (next < this.minPos) {
                  if (this.looping) {
                     // Wrapping adds the span only when the step is shorter than the span;
                     // otherwise the position jumps to maxPos. With range 0..400, position 10 and
                     // step 30, next is -20, which becomes 380.
                     if (step < this.maxPos - this.minPos) {
                        next = next + this.maxPos - this.minPos;
                     } else {
                        next = this.maxPos;
                     }
                  } else {
                     next = this.minPos;
                     this.playing = false;
                  }
               }

               this.position = next;
            } else {
               step = (int)(dt * this.rate) >> 7;
               next = this.position + step;
               if (next > this.maxPos) {
                  if (this.looping) {
                     if (step < this.maxPos - this.minPos) {
                        // With range 0..400, position 390 and step 30, next is 420, which wraps to
                        // 20.
                        next = next - this.maxPos + this.minPos;
                     } else {
                        next = this.maxPos;
                     }
                  } else {
                     next = this.maxPos;
                     this.playing = false;
                  }
               }

               this.position = next;
            }
         }

         // The node is animated even when playback is paused, so it always shows the current
         // position.
         if (this.targetNode != null) {
            this.targetNode.animate(this.position);
         }

      }
   }

   /**
    * index must lie in [0, sequence.segmentCount); other values, or an inactive player, do nothing.
    * Positions are frame values times frameTime, so 3 becomes 120. Reselecting the current segment
    * without force keeps position, clamped into range. Playing and looping are always set.
    */
   public final void gotoSegment(int index, boolean force, boolean loop) {
      if (this.active && index < this.sequence.segmentCount && index >= 0) {
         if (force || this.currentIndex != index) {
            this.currentIndex = (short)index;
            short start = this.sequence.minValues[index];
            short end = this.sequence.maxValues[index];
            this.minPos = start * this.frameTime;
            this.maxPos = end * this.frameTime;
            if (this.reverse) {
               this.position = this.maxPos;
            } else {
               this.position = this.minPos;
            }
         } else if (this.position > this.maxPos) {
            this.position = this.maxPos;
         } else if (this.position < this.minPos) {
            this.position = this.minPos;
         }

         if (this.targetNode != null) {
            this.targetNode.animate(this.position);
         }

         this.looping = loop;
         this.playing = true;
      }
   }

   public final short getCurrentIndex() {
      return this.currentIndex;
   }

   public final boolean isPlaying() {
      return this.playing;
   }

   public final void setPlaying(boolean playing) {
      this.playing = playing;
   }

   public final void setRate(int rate) {
      this.rate = rate;
   }
}
