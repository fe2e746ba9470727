/*
 * Holds one sprite's playback of a motion loaded from GraphicsCache by resource id and type. It
 * keeps the frame, tick and loop counters and the finished flag, which AnimationClip.draw and
 * update read and change through this object. setFrame restarts one clip, and stepFrame advances
 * it while counting use on the shared Animation. setResId swaps the motion and leaves frameNo at
 * -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one motion. frameNo selects the AnimationClip to draw and step, and a negative frameNo
 * means nothing is shown.
 */
public final class Animator {
   public int animTime;
   public byte loopCount;
   public byte tickCount;
   public byte kind;
   public byte subKind;
   private int resId;
   private byte resType;
   public int frameNo;
   public int frameTick;
   /**
    * Boxes handed to the clip through this object. ActorSprite sets boxA's x/y for the body and
    * boxB for the face.
    */
   public short[] boxA;
   public short[] boxB;
   public boolean finished;
   public Animation motion;

   public Animator(int resId, byte resType, byte kind) {
      this.resId = resId;
      this.resType = resType;
      this.kind = kind;
      this.boxB = new short[4];
      this.boxA = new short[4];
      this.motion = GraphicsCache.loadMotion(this.resId, this.resType);
   }

   public final void setBoxA(int x, int y, int width, int height) {
      this.boxA[0] = (short)x;
      this.boxA[1] = (short)y;
      this.boxA[2] = (short)width;
      this.boxA[3] = (short)height;
   }

   public final void setBoxB(int x, int y, int width, int height) {
      this.boxB[0] = (short)x;
      this.boxB[1] = (short)y;
      this.boxB[2] = (short)width;
      this.boxB[3] = (short)height;
   }

   /**
    * Logs the motion's weight and asks GraphicsCache to release it. motion is still referenced
    * afterwards.
    */
   public final void reload() {
      this.motion.onUpdate();
      GraphicsCache.releaseMotion(this.resId, true);
   }

   public final void drawFrame(Graphics g) {
      if (this.frameNo < 0) {
         return;
      }

      this.motion.clips[this.frameNo].draw(g, this);
   }

   /**
    * Not range-checked against motion.clips.
    */
   public final void setFrame(int frame) {
      this.frameNo = frame;
      this.tickCount = 0;
      this.frameTick = 0;
      this.loopCount = 0;
      this.finished = false;
   }

   public final int getFrameDuration() {
      if (this.frameNo < 0) {
         return 0;
      } else {
         // Returns the current clip's mode field, or 0 when no frame is set.
         return this.motion.clips[this.frameNo].mode;
      }
   }

   public final boolean stepFrame() {
      if (this.frameNo < 0) {
         return false;
      }

      AnimationClip clip = this.motion.clips[this.frameNo];
      // Counts one use on the shared Animation for TrackedCounter's per-period tally before
      // advancing the clip.
      this.motion.increment();
      return clip.update(this);
   }

   public final boolean isDone() {
      if (this.frameNo < 0) {
         return true;
      } else {
         return this.finished;
      }
   }

   public final void setResId(int resId) {
      if (resId != this.resId) {
         this.resId = resId;
         this.motion = GraphicsCache.loadMotion(this.resId, this.resType);
         // The new motion shows nothing until setFrame picks a clip.
         this.frameNo = -1;
         this.finished = false;
         this.tickCount = 0;
         this.frameTick = 0;
         this.loopCount = 0;
      }
   }
}
