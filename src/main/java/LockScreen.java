/*
 * Runs a gallery screen where six pictures are unlocked against score thresholds, plus a
 * full-screen viewer for unlocked pictures and fade-through-white splash sequences. The
 * constructor and loadImages read length-prefixed blobs from one stream, so loadImages must run
 * before open or drawFrame, because it also creates the off-screen buffers. drawFrame is called
 * once per frame and has three modes, checked in order: a transition if one is running, else the
 * picture viewer, else the scrolling slot strip. onKey and onKeyUp only set velocities, focus and
 * counters, and drawFrame acts on them on the next frame. The inherited state and counter fields
 * are reused as frame counters whose meaning depends on the current mode.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LockScreen extends GameLayer {
   /**
    * The first three entries are x values and the last three are y values, so lockImages[step] is
    * drawn at (drawPositions[step], drawPositions[step + 3]), for example (40, 154) at step 0.
    */
   private static final int[] drawPositions = new int[]{40, 40, 76, 154, 148, 174};
   /**
    * Starting pan per picture: entries 0 to 5 give panX and entries 6 to 11 give panY for the same
    * index, as read by loadPicture.
    */
   private static final int[] startOffsets = new int[]{25, 40, 27, 61, 28, 36, 0, 0, 0, 0, 0, 0};
   /**
    * Holds two four-point shapes for fillPolygon: x at 0..3 with y at 4..7 is a thin strip along
    * the viewport's left edge, and x at 8..11 with y at 12..15 is a strip along its top edge.
    */
   private static final int[] polygonCoords = new int[]{19, 22, 22, 19, 21, 21, 207, 207, 19, 154, 154, 19, 16, 16, 20, 20};
   /**
    * drawPicture only reads the even indices 2 to 18 when it slides between pictures.
    */
   public static final int[] easeTable = new int[]{160, 147, 135, 123, 111, 99, 87, 76, 66, 56, 47, 38, 31, 24, 17, 12, 8, 4, 1, -1, -2, -2, -2, -1, -1, 0};
   private boolean pictureMode = false;
   private boolean transitioning = false;
   private Image banner;
   private Image bottomBanner;
   private Image background;
   private Image scrollBuffer;
   private Image pictureImage;
   private Image thumbImage;
   private Graphics scrollGraphics;
   /**
    * Drawn at three fixed positions, (0,0), (0,16) and (155,16), around the 136 by 192 picture
    * viewport.
    */
   private Image[] frameImages = new Image[3];
   private Image baseImage;
   private Image footerImage;
   private Image topIcon;
   private Image lockIcon;
   private Graphics thumbGraphics;
   /**
    * Pictures stay encoded here, and only the one being shown is decoded into pictureImage.
    */
   private byte[][] pictureData = new byte[6][];
   /**
    * Always between a negative limit and 0, and a multiple of 41 when at rest; a value of -41 * i
    * puts slot i under the focus frame and thumbnail window.
    */
   private int scrollX = 0;
   /**
    * Positive scrolls toward slot 0 and negative toward later slots; its magnitude ramps up while
    * a key is held.
    */
   private int scrollVelocity = 0;
   private int selected;
   private int menuFocus = 0;
   /**
    * Set by drawThumbnails for locked slots whose threshold is above the current score; the unlock
    * animation uses it to shade only slots that newly fall out of reach.
    */
   private boolean[] unaffordable = new boolean[6];
   private boolean allUnlocked;
   private boolean showFocus;
   /**
    * Zero when no direction key is held. While held it counts up once per frame of movement, and
    * the scroll and pan speed is derived from it.
    */
   private int holdTimer;
   private int savedFocusColor;
   /**
    * Steps by frameStep on each menu frame; while it is at most 5 it sets how far the banners sit
    * below their resting place.
    */
   private int frame;
   private int frameStep;
   private Image[] lockImages = new Image[3];
   private DirectGraphics scrollDirect;
   private DirectGraphics thumbDirect;
   /**
    * One row per transition type, selected by counter. Each step uses four ints: image index, hold
    * delay in frames, sparkle count, and a fourth that is never read. Each step takes 16 state
    * values, so a row of length n ends at state n << 2.
    */
   private static final int[][] transitionTable = new int[][]{{0, -1, 0, 0, 0, 15, 0, 0, 3, 60, 16, 0}, {0, 15, 0, 0, 1, 20000, 0, 0}, {2, 20000, 16, 0}};
   public static int[] sparkles = new int[80];
   private Image transitionImage;
   private Image transitionSource;
   private int delay;
   private int pictureState;
   private int panX;
   private int panY;
   private int velX;
   private int velY;
   private int direction;
   private short[] arrowPixels;
   /**
    * x at 0..3 and y at 4..7 describe the whole 176 by 208 screen.
    */
   private static final int[] fullScreenPolygon = new int[]{0, 176, 176, 0, 0, 0, 208, 208};
   /**
    * Index 3 is decoded once into transitionSource and then dropped; the other three are decoded
    * again each time a step needs them.
    */
   private byte[][] transitionData = new byte[4][];
   /**
    * Offset of the current step's four entries within its transitionTable row.
    */
   private int stepIndex;
   private int stepCounter;
   private int sparkleCount;
   private Image screenBuffer;
   private DirectGraphics screenDirect;
   /**
    * 36608 is 176 * 208, one short per pixel of the whole screen.
    */
   private short[] pixelBuffer = new short[36608];
   public static LockScreen instance;

   /**
    * Reads only the first transition image, so a transition can be shown before loadImages runs;
    * loadImages reads that slot again from the stream.
    */
   public LockScreen(DataInputStream stream) throws Exception {
      super(0, 0);
      instance = this;
      App.readFullyWithProgress(stream, this.transitionData[0] = new byte[stream.readUnsignedShort()]);
   }

   /**
    * The blob order is fixed by the stream format: two banners, three lock images, background,
    * lock icon, base image, footer, arrow pixels, three frame images, six pictures, four
    * transition images. Each image blob is preceded by its length as a short.
    */
   public void loadImages(DataInputStream stream) throws Exception {
      byte[] data;
      App.readFullyWithProgress(stream, data = new byte[stream.readShort()]);
      this.banner = Image.createImage(data, 0, data.length);
      App.readFullyWithProgress(stream, data = new byte[stream.readShort()]);
      this.bottomBanner = Image.createImage(data, 0, data.length);

      for(int i = 0; i < 3; ++i) {
         App.readFullyWithProgress(stream, data = new byte[stream.readShort()]);
         this.lockImages[i] = Image.createImage(data, 0, data.length);
      }

      this.topIcon = this.lockImages[2];
      App.readFullyWithProgress(stream, data = new byte[stream.readShort()]);
      this.background = Image.createImage(data, 0, data.length);
      App.readFullyWithProgress(stream, data = new byte[stream.readShort()]);
      this.lockIcon = Image.createImage(data, 0, data.length);
      App.readFullyWithProgress(stream, data = new byte[stream.readShort()]);
      this.baseImage = Image.createImage(data, 0, data.length);
      App.readFullyWithProgress(stream, data = new byte[stream.readShort()]);
      this.footerImage = Image.createImage(data, 0, data.length);
      // The stored length is in bytes, so halving it gives the number of 16-bit pixels.
      int count = stream.readShort() >> 1;
      // The 77 extra slots equal 7 * 11, the size of the arrow that drawPixels reads from the
      // start of this array.
      this.arrowPixels = new short[count + 77];

      // entries are stored from the last one down to the first
      while(count-- > 0) {
         this.arrowPixels[count] = stream.readShort();
      }

      int i;
      for(i = 0; i < 3; ++i) {
         App.readFullyWithProgress(stream, data = new byte[stream.readShort()]);
         this.frameImages[i] = Image.createImage(data, 0, data.length);
      }

      for(i = 0; i < 6; ++i) {
         App.readFullyWithProgress(stream, this.pictureData[i] = new byte[stream.readUnsignedShort()]);
      }

      for(i = 0; i < 4; ++i) {
         App.readFullyWithProgress(stream, this.transitionData[i] = new byte[stream.readUnsignedShort()]);
         // Only the last transition image is decoded up front; when a step names index 3,
         // drawFrame uses transitionSource without decoding again.
         if (i == 3) {
            this.transitionSource = Image.createImage(this.transitionData[i], 0, this.transitionData[i].length);
            this.transitionData[i] = null;
         }
      }

      // screenBuffer holds a copy of the full screen, taken by copyBuffer, that is later drawn
      // back during the close and return animations.
      this.screenBuffer = Image.createImage(176, 208);
      this.screenDirect = DirectUtils.getDirectGraphics(this.screenBuffer.getGraphics());
      this.thumbImage = Image.createImage(51, 70);
      // The scroll strip is 5 pixels wider than the background; drawFrame draws it starting 3
      // pixels left of scrollX.
      this.scrollBuffer = Image.createImage(this.background.getWidth() + 5, this.background.getHeight());
      this.scrollDirect = DirectUtils.getDirectGraphics(this.scrollGraphics = this.scrollBuffer.getGraphics());
      this.thumbDirect = DirectUtils.getDirectGraphics(this.thumbGraphics = this.thumbImage.getGraphics());
   }

   /**
    * Keys act on whichever mode drawFrame is in: a running transition, the picture viewer, or the
    * slot strip.
    */
   protected void onKey(int keyCode, int action) {
      if (this.transitioning) {
         // Skipping works only after initialization and once the first image has faded fully in
         // (state above 7).
         if (App.initialized && this.state > 7) {
            this.delay = 0;
            // Jumping far past the row's end state (row 0: 12 << 4 = 192 against an end at 48)
            // makes the next drawFrame step to 193, where fade is 7, and take the finishing
            // branch.
            this.state = transitionTable[this.counter].length << 4;
         }
      } else if (this.pictureMode) {
         if (this.pictureState == 1) {
            // Keeps the timer non-zero while viewing so that held pan keys accelerate in
            // drawPicture.
            this.holdTimer = Math.max(this.holdTimer, 1);
            if (keyCode == -6 || keyCode == -7 || action == Canvas.FIRE) {
               this.closePicture();
               return;
            }

            // 1 and 3 step to the previous and next unlocked picture; any other key pans the
            // picture.
            boolean backwards = keyCode == Canvas.KEY_NUM1;
            if (!backwards && keyCode != Canvas.KEY_NUM3) {
               switch(action) {
               case Canvas.UP:
                  this.velY = -1;
                  break;
               case Canvas.LEFT:
                  this.velX = -1;
                  break;
               case Canvas.RIGHT:
                  this.velX = 1;
                  break;
               case Canvas.DOWN:
                  this.velY = 1;
                  break;
               default:
                  break;
               }
               return;
            }

            this.direction = backwards ? -1 : 1;
            int start = this.selected;
            // Adding 5 modulo 6 is the same as subtracting 1, which keeps the remainder
            // non-negative. If no other picture is unlocked, the loop returns to start and nothing
            // changes.
            int step = backwards ? 5 : 1;

            // move to the next unlocked picture, wrapping around
            while((this.selected = (this.selected + step) % 6) != start && (CardGame.unlockFlags & 1 << this.selected) == 0) {
            }

            // Starts the slide: state counts 0 to 16, the new picture is loaded at 8, and viewing
            // resumes after 16.
            if (this.selected != start) {
               this.pictureState = 3;
               this.velY = 0;
               this.velX = 0;
               this.holdTimer = 0;
               this.state = 0;
            }
         } else if (this.pictureState != 3) {
            // In the grow or shrink animation, setting state to 12 jumps to its last frame, so any
            // key finishes it at once.
            this.state = 12;
         }
      } else {
         boolean leave = false;
         // Holding left or right keeps holdTimer positive so the strip accelerates; any other key
         // clears it, so the strip snaps to the next slot.
         if (action != Canvas.LEFT && action != Canvas.RIGHT) {
            this.holdTimer = 0;
         } else {
            this.holdTimer = Math.max(1, this.holdTimer);
         }

         // The left soft key acts as FIRE.
         if (keyCode == -6) {
            action = Canvas.FIRE;
         }

         // Menu keys are ignored while the unlock animation runs (counter is 1 then).
         if (this.counter == 0) {
            switch(action) {
            case Canvas.UP:
               this.menuFocus = 0;
               App.playSound(6, false);
               break;
            case Canvas.DOWN:
               this.menuFocus = 1;
               App.playSound(6, false);
            }

            switch(this.menuFocus) {
            case 0:
               switch(action) {
               case Canvas.LEFT:
                  this.scrollVelocity = 1;
                  break;
               case Canvas.RIGHT:
                  this.scrollVelocity = -1;
                  break;
               case Canvas.FIRE:
                  // Selection only happens when the strip is at rest on a slot boundary, where
                  // scrollX / 41 is exact.
                  if (this.scrollVelocity == 0) {
                     // For example, scrollX = -123 gives slot 3.
                     this.selected = -this.scrollX / 41;
                     if ((CardGame.unlockFlags & 1 << this.selected) != 0) {
                        this.openPicture();
                        break;
                     }

                     // Slot index 6 is reachable only when not all six are unlocked, because the
                     // scroll limit then allows -246. Firing on it saves the screen and starts
                     // transition type 2, which returns to this menu when it ends.
                     if (this.selected == 6) {
                        this.pictureMode = false;
                        CardGame.lastPurchase = this.selected;
                        this.copyBuffer();
                        this.beginTransition(2);
                        App.playSound(7, true);
                        break;
                     }

                     // A successful purchase starts the unlock animation in drawFrame: counter 1
                     // with state counting from 0.
                     if (CardGame.buyUnlock(this.selected)) {
                        ++this.counter;
                        this.state = 0;
                        App.playSound(1, false);
                     }
                  }
               default:
                  break;
               }
               break;
            case 1:
               if (action == Canvas.FIRE) {
                  App.playSound(0, false);
                  leave = true;
               }
            }

            // The exit key, star, or FIRE on the footer reverses the banner animation, counting
            // frame down from 5.
            if (leave || keyCode == -7 || keyCode == Canvas.KEY_STAR) {
               this.frameStep = -1;
               this.frame = 5;
               App.refreshScreen();
            }
         }
      }
   }

   /**
    * Reads the visible screen as 444-format pixels into pixelBuffer and writes them into
    * screenBuffer, which later restores the menu behind closing animations.
    */
   private void copyBuffer() {
      this.directGraphics.getPixels(this.pixelBuffer, 0, 176, 0, 0, 176, 208, 444);
      this.screenDirect.drawPixels(this.pixelBuffer, false, 0, 176, 0, 0, 176, 208, 0, 444);
   }

   /**
    * In the viewer, releasing one axis stops only that axis, and the hold timer is cleared once
    * both axes are still; in the menu any release clears it, so scrolling snaps.
    */
   protected void onKeyUp(int keyCode, int action) {
      if (this.pictureMode) {
         switch(action) {
         case Canvas.UP:
         case Canvas.DOWN:
            this.velY = 0;
            if (this.velX == 0) {
               this.holdTimer = 0;
            }
            break;
         case Canvas.LEFT:
         case Canvas.RIGHT:
            this.velX = 0;
            if (this.velY == 0) {
               this.holdTimer = 0;
            }
            break;
         default:
            break;
         }
      } else {
         this.holdTimer = 0;
      }

   }

   public void open(boolean returning) {
      this.menuFocus = 0;
      CardGame.scoreColumn = 0;
      this.frameStep = 1;
      // Returning starts at frame 4 so the banners are almost in place; otherwise they rise over
      // five frames from 54 pixels down (67 - 67 * 1 / 5).
      this.frame = returning ? 4 : 0;
      if (!App.started && !returning) {
         App.playSound(0, false);
      }

      this.drawThumbnails();
   }

   /**
    * Sets up the grow animation (pictureState 0, state 0) and decodes the picture right away, so
    * drawPicture has it on the first frame.
    */
   private void openPicture() {
      // drawThumbnails derives scrollX from lastPurchase, so this brings the strip back to this
      // slot when the viewer closes.
      CardGame.lastPurchase = this.selected;
      this.velY = 0;
      this.velX = 0;
      this.holdTimer = 0;
      this.state = 0;
      this.pictureMode = true;
      // The focus colour is saved here and restored when the close animation ends.
      this.savedFocusColor = CardGame.focusColor;
      this.pictureState = 0;
      this.copyBuffer();
      this.loadPicture();
   }

   /**
    * state starts at -1 because drawFrame increments before use, so the first frame sees 0 and
    * loads the first step's image.
    */
   public void beginTransition(int type) {
      this.transitioning = true;
      this.state = -1;
      this.delay = 0;
      this.counter = type;
      if (type != 2) {
         super.activate();
      }

   }

   /**
    * Gives null when no transition image is loaded or the current one is immutable.
    */
   public Graphics getTransitionGraphics() {
      Graphics result = null;
      if (this.transitionImage != null && this.transitionImage.isMutable()) {
         result = this.transitionImage.getGraphics();
      }

      return result;
   }

   /**
    * Draws one frame. A running transition returns early; otherwise the viewer or the strip is
    * drawn, then the footer and focus frame.
    */
   protected void drawFrame() {
      if (this.transitioning) {
         if (--this.delay < 0) {
            // Before initialization, state stops at 8, where the first image is fully shown, so
            // the sequence holds there until App.initialized.
            this.state += !App.initialized && this.state >= 8 ? 0 : 1;
            // Within each 16-state step, (state & 15) gives fade 8 at 0, falling to 0 at 8 and
            // rising to 7 at 15. Fade 8 loads the next image, fade 0 shows it for its delay, and
            // fades 1 to 7 blend it with white.
            int fade = Math.abs((this.state & 15) - 8);
            if (fade < 8) {
               if (this.state < transitionTable[this.counter].length << 2) {
                  this.graphics.drawImage(this.transitionImage, (176 - this.transitionImage.getWidth()) / 2, (208 - this.transitionImage.getHeight()) / 2, 0);
                  if (fade == 0) {
                     this.delay = transitionTable[this.counter][this.stepIndex + 1];
                  } else {
                     // Maps fade 1..7 to alpha 2..15, repeated in both nibbles of the alpha byte
                     // over white; fade 7 gives an opaque 0xFFFFFFFF overlay.
                     int alpha = fade * 15 / 7;
                     this.directGraphics.fillPolygon(fullScreenPolygon, 0, fullScreenPolygon, 4, 4, alpha << 28 | alpha << 24 | 16777215);
                  }
               } else {
                  // Type 2 goes back to the gallery using the saved screen; any other type frees
                  // the pre-decoded image and leaves for the main menu.
                  boolean returning = this.counter == 2;
                  this.transitioning = false;
                  this.state = 0;
                  this.counter = 0;
                  if (!returning) {
                     this.transitionSource = null;
                     App.instance.showMainMenu();
                     return;
                  }

                  this.graphics.drawImage(this.screenBuffer, 0, 0, 0);
                  App.stopSound();
                  this.open(true);
               }
            } else {
               // load the picture of the next step while the screen is blank
               try {
                  // state + 1 rounds to the step: state 16 gives step 1 and entries starting at
                  // index 4.
                  int imageIndex = transitionTable[this.counter][this.stepIndex = (this.stepCounter = (this.state + 1) / 16) << 2];
                  // Any other index frees the previous image and pauses briefly before decoding,
                  // so two decoded images are not held at once.
                  if (imageIndex == 3) {
                     this.transitionImage = this.transitionSource;
                  } else {
                     this.transitionImage = null;
                     System.gc();
                     Thread.sleep(45L);
                     // Before initialization the image comes from DirectUtils.createImage;
                     // afterwards from Image.createImage.
                     if (App.initialized) {
                        this.transitionImage = Image.createImage(this.transitionData[imageIndex], 0, this.transitionData[imageIndex].length);
                     } else {
                        this.transitionImage = DirectUtils.createImage(this.transitionData[imageIndex], 0, this.transitionData[imageIndex].length);
                     }
                  }

                  // The sparkle count applies for this step's hold; while delay stays
                  // non-negative, the branch below redraws the image and sparkles every frame.
                  this.sparkleCount = transitionTable[this.counter][this.stepIndex + 2];
               } catch (Exception e) {
               }
            }
         } else if (this.sparkleCount > 0) {
            this.graphics.drawImage(this.transitionImage, (176 - this.transitionImage.getWidth()) / 2, (208 - this.transitionImage.getHeight()) / 2, 0);
            CardGame.drawSparkles(this.directGraphics, sparkles, this.sparkleCount, this.counter == 2, 0, 0, 169, 203, 1, 15);
         }
      }

      if (this.transitioning) {
         return;
      }

      this.showFocus = true;
      int offsetY = 0;
      if (this.pictureMode) {
         this.drawPicture();
      } else {
         // frame 1..5 maps to offsets 54, 41, 27, 14 and 0; past 5 the offset stays 0.
         if ((this.frame += this.frameStep) <= 5) {
            offsetY = 67 - 67 * this.frame / 5;
            this.graphics.drawImage(this.banner, 0, offsetY + 141, 0);
            this.graphics.drawImage(this.bottomBanner, 0, offsetY + 204, 0);
         }

         if (this.holdTimer > 0 && this.scrollVelocity != 0) {
            // The sign is kept and the magnitude is holdTimer / 3 + 6, capped at 9: timer 1 gives
            // 6 and timer 9 or more gives 9.
            this.scrollVelocity = this.scrollVelocity / Math.abs(this.scrollVelocity) * Math.min(Math.abs(this.holdTimer++ / 3) + 6, 9);
         }

         if (this.scrollVelocity != 0) {
            // After release the strip keeps moving until the next step would cross a multiple of
            // 41, then snaps to it. For example, at -44 with velocity 6, -38 / 41 differs from -44
            // / 41, so it snaps to -41; moving left from -80 by 6 snaps to -82.
            if (this.holdTimer == 0 && (this.scrollX / 41 != (this.scrollX + this.scrollVelocity) / 41 || this.scrollX / 41 * 41 == this.scrollX)) {
               this.scrollX = (this.scrollX + (this.scrollVelocity > 0 ? 0 : this.scrollVelocity)) / 41 * 41;
               this.scrollVelocity = 0;
            } else {
               this.scrollX += this.scrollVelocity;
            }

            // Java evaluates the left scrollX before the assignment, so this compares the old
            // value with the clamped one and stops all movement when the clamp changed it.
            if (this.scrollX != (this.scrollX = Math.max(Math.min(this.scrollX, 0), 41 * ((this.allUnlocked ? 0 : 1) - 6)))) {
               this.holdTimer = 0;
               this.scrollVelocity = 0;
            }
         }

         this.graphics.drawImage(this.scrollBuffer, this.scrollX - 3, offsetY + 161, 0);
         // Slot 6 sits at scrollX + 314 on screen; redrawing the strip 41 pixels further left
         // inside that clip fills it with slot 5's artwork.
         if (!this.allUnlocked) {
            this.graphics.clipRect(this.scrollX + 314, offsetY + 161, 112, 43);
            this.graphics.drawImage(this.scrollBuffer, this.scrollX - 44, offsetY + 161, 0);
         }

         // Shows a 9-pixel-high window onto the thumbnail column, whose rows are 10 pixels apart.
         // scrollX * 10 / 41 moves row i into the window when scrollX is -41 * i.
         App.setClipRect(this.graphics, 62, offsetY + 145, 51, 9);
         this.graphics.clipRect(0, 0, 176, 208);
         this.graphics.drawImage(this.thumbImage, 62, offsetY + 145 + this.scrollX * 10 / 41, 0);
         App.resetClip(this.graphics);
         this.graphics.drawImage(this.bottomBanner, 0, offsetY + 204, 0);
         CardGame.instance.drawScore(this.directGraphics);
         // Unlock animation: three lock images over 3 frames each, a redraw of the strip at state
         // 6 once the purchase shows, then the viewer opens at state 8.
         if (this.counter == 1) {
            this.showFocus = false;

            try {
               int step = Math.min(this.state++ / 3, 2);
               int[] shade = new int[]{this.scrollX + 68, this.scrollX + 109, this.scrollX + 109, this.scrollX + 68, 167, 167, 197, 197};
               // step 0..2 gives level 2, 4, 6, so the black overlay alpha is 0x22, 0x44, then
               // 0x66, matching the shade drawThumbnails uses.
               int level = 6 * (step + 1) / 3;
               int color = (level | level << 4) << 24;

               for(int i = 0; i < 6; ++i) {
                  // Darkens only locked slots that the new score cannot reach and that
                  // drawThumbnails did not already shade. The polygon starts over slot 0 on screen
                  // and moves 41 pixels per slot.
                  if ((CardGame.unlockFlags & 1 << i) == 0 && CardGame.score < CardGame.scoreThresholds[i] && !this.unaffordable[i]) {
                     this.directGraphics.fillPolygon(shade, 0, shade, 4, 4, color);
                  }

                  for(int j = 0; j < 4; ++j) {
                     shade[j] += 41;
                  }
               }

               this.graphics.drawImage(this.lockImages[step], drawPositions[step], drawPositions[step + 3], 0);
               switch(this.state) {
               case 6:
                  this.drawThumbnails();
                  break;
               case 8:
                  --this.counter;
                  this.openPicture();
               }
            } catch (Exception e) {
            }
         }
      }

      int footerX;
      int footerY;
      this.graphics.drawImage(this.footerImage, footerX = 145, footerY = offsetY + 196, 0);
      // The focus frame is drawn only when nothing hid it this frame and the banners are fully
      // raised.
      if (this.showFocus && offsetY == 0) {
         if (!this.pictureMode && this.menuFocus == 0) {
            CardGame.drawFocusFrame(this.graphics, 66, 166, 43, 31);
         } else {
            CardGame.drawFocusFrame(this.graphics, footerX - 1, footerY - 1, 31, 12);
         }
      }
   }

   /**
    * Rebuilds the strip and thumbnail column from unlock flags and score. It also resets scrollX
    * to the last chosen slot and recomputes unaffordable and allUnlocked.
    */
   private void drawThumbnails() {
      int[] slot = new int[]{71, 112, 112, 71, 6, 6, 36, 36};
      this.scrollGraphics.setColor(0);
      this.scrollGraphics.fillRect(0, 0, this.scrollBuffer.getWidth(), this.scrollBuffer.getHeight());
      this.scrollGraphics.drawImage(this.background, 0, 0, 0);
      this.scrollX = -41 * CardGame.lastPurchase;
      // 13056 is 0x003300, a dark green background for the thumbnail column.
      this.thumbGraphics.setColor(13056);
      this.thumbGraphics.fillRect(0, 0, 51, 70);
      this.thumbGraphics.drawImage(this.baseImage, 48, 62, Graphics.TOP | Graphics.RIGHT);

      for(int i = 0; i < 6; ++i) {
         if ((CardGame.unlockFlags & 1 << i) != 0) {
            this.unaffordable[i] = false;
            this.scrollGraphics.drawImage(this.topIcon, slot[0] + 8, 13, 0);
            this.thumbGraphics.drawImage(this.lockIcon, 48, i * 10 + 2, Graphics.TOP | Graphics.RIGHT);
         } else {
            // Records and shades in one step: a locked slot whose threshold is above the score
            // gets a 0x66000000 translucent black overlay.
            if (this.unaffordable[i] = CardGame.scoreThresholds[i] > CardGame.score) {
               this.scrollDirect.fillPolygon(slot, 0, slot, 4, 4, 1711276032);
            }

            CardGame.drawNumber(CardGame.scoreThresholds[i], DirectUtils.getDirectGraphics(this.thumbGraphics), 49, i * 10 + 2);
         }

         // Both pairs of x values move one slot (41 pixels) right, while the y values stay at 6
         // and 36.
         slot[0] = slot[3] += 41;
         slot[1] = slot[2] += 41;
      }

      int allMask = 0;

      // Builds the six-bit mask 63; allUnlocked is true only when unlockFlags equals it exactly.
      for(int i = 0; i < 6; ++i) {
         allMask <<= 1;
         allMask |= 1;
      }

      this.allUnlocked = (CardGame.unlockFlags ^ allMask) == 0;
   }

   /**
    * pictureState 0 grows the frame, 1 views and pans, 2 shrinks back to the saved menu, and 3
    * slides to another picture; state counts frames within each.
    */
   private void drawPicture() {
      switch(this.pictureState) {
      case 0: {
         // frame grows out of the selected slot
         this.showFocus = false;
         // At state 0 the rectangle is the point (89, 184); at state 12 it spans (0,0) to
         // (176,208). For example, state 6 gives 44..132 by 92..196.
         int left = -89 * this.state / 12 + 89;
         int right = 87 * this.state / 12 + 89;
         int top = -184 * this.state / 12 + 184;
         int bottom = 24 * this.state / 12 + 184;
         this.graphics.setColor(34816);
         this.graphics.drawRect(left - 1, top - 1, right - left + 1, bottom - top + 1);
         // Falls through into the drawing code below, with the picture clipped to the growing
         // rectangle.
         App.setClipRect(this.graphics, left, top, right - left, bottom - top);
         if (this.state++ >= 12) {
            this.pictureState = 1;
            this.state = 0;
         }
      }
      // Cases 0 and 1 fall through so the growing frame and the viewer share the drawing code;
      // case 3 skips the sound call.
      case 1:
         App.playSound(7, true);
      case 3:
         // In state 0 the clip from the grow step must stay in place, so it is not reset here.
         if (this.pictureState != 0) {
            App.resetClip(this.graphics);
         }

         // While sliding, the viewport is cleared first so the shifted picture leaves no trace.
         if (this.pictureState == 3) {
            this.showFocus = false;
            this.graphics.setColor(0);
            this.graphics.fillRect(19, 16, 136, 192);
         }

         this.graphics.drawImage(this.frameImages[0], 0, 0, 0);
         this.graphics.drawImage(this.frameImages[1], 0, 16, 0);
         this.graphics.drawImage(this.frameImages[2], 155, 16, 0);
         if (this.pictureImage != null) {
            // Speed is holdTimer / 3 + 2, capped at 6. The timer advances once per moving axis, so
            // diagonal panning ramps up twice as fast.
            if (this.holdTimer > 0) {
               if (this.velX != 0) {
                  this.velX = this.velX / Math.abs(this.velX) * Math.min(Math.abs(this.holdTimer++ / 3) + 2, 6);
               }

               if (this.velY != 0) {
                  this.velY = this.velY / Math.abs(this.velY) * Math.min(Math.abs(this.holdTimer++ / 3) + 2, 6);
               }
            }

            // sideways slide while switching to another picture
            int shift = this.pictureState != 3 ? 0 : this.direction * (easeTable[18 - ((this.state > 8 ? 16 - this.state : this.state) << 1)] << 1);
            // The pan stays within 0..64 horizontally and 0..58 vertically; the arrow tests below
            // use the same limits.
            this.panX = Math.min(64, Math.max(0, this.panX + this.velX));
            this.panY = Math.min(58, Math.max(0, this.panY + this.velY));
            // setClipRect replaces the clip, but in state 0 clipRect narrows the growing
            // rectangle's clip to the viewport.
            if (this.pictureState != 0) {
               App.setClipRect(this.graphics, 19, 16, 136, 192);
            } else {
               this.graphics.clipRect(19, 16, 136, 192);
            }

            this.graphics.drawImage(this.pictureImage, 19 - this.panX + shift, 16 - this.panY, 0);
            // Translucent black strips along the viewport's left (alpha 0x50) and top (alpha 0x60)
            // inner edges.
            this.directGraphics.fillPolygon(polygonCoords, 0, polygonCoords, 4, 4, 1342177280);
            this.directGraphics.fillPolygon(polygonCoords, 8, polygonCoords, 12, 4, 1610612736);
            if (this.pictureState == 1) {
               App.resetClip(this.graphics);
               // blinking scroll arrows
               if ((this.state++ & 15) < 8) {
                  if (this.panX < 64) {
                     // The same 7 by 11 arrow is drawn rotated 0, 90, 180 and 270 degrees for
                     // right, up, left and down, each only when panning that way is still
                     // possible.
                     this.directGraphics.drawPixels(this.arrowPixels, true, 0, 7, 167, 98, 7, 11, 0, 4444);
                  }

                  if (this.panY > 0) {
                     this.directGraphics.drawPixels(this.arrowPixels, true, 0, 7, 84, 2, 7, 11, 90, 4444);
                  }

                  if (this.panX > 0) {
                     this.directGraphics.drawPixels(this.arrowPixels, true, 0, 7, 2, 98, 7, 11, 180, 4444);
                  }

                  if (this.panY < 58) {
                     this.directGraphics.drawPixels(this.arrowPixels, true, 0, 7, 84, 199, 7, 11, 270, 4444);
                  }
               }
            }
         }
         break;
      // Runs the grow animation backwards over 13 frames; the saved menu is drawn in four bands
      // around the shrinking rectangle, so the picture stays visible inside it.
      case 2: {
         this.showFocus = false;
         if (this.state <= 12) {
            int remaining = 12 - this.state;
            int left = -89 * remaining / 12 + 89;
            int right = 87 * remaining / 12 + 89;
            int top = -184 * remaining / 12 + 184;
            int bottom = 24 * remaining / 12 + 184;
            this.graphics.setColor(34816);
            this.graphics.drawRect(left - 1, top - 1, right - left + 1, bottom - top + 1);
            // The four clip bands are above, left of, right of and below the rectangle, each with
            // a 1-pixel margin for its border.
            App.setClipRect(this.graphics, 0, 0, 176, top - 1);
            this.graphics.drawImage(this.screenBuffer, 0, 0, 0);
            App.setClipRect(this.graphics, 0, top - 1, left - 1, bottom - top + 2);
            this.graphics.drawImage(this.screenBuffer, 0, 0, 0);
            App.setClipRect(this.graphics, right + 1, top - 1, 176 - right + 1, bottom - top + 2);
            this.graphics.drawImage(this.screenBuffer, 0, 0, 0);
            App.setClipRect(this.graphics, 0, bottom + 1, 176, 208 - bottom - 1);
            this.graphics.drawImage(this.screenBuffer, 0, 0, 0);
         } else {
            this.graphics.drawImage(this.screenBuffer, 0, 0, 0);
         }

         // After state reaches 14 the screen has shown the full saved menu once; the focus colour
         // is restored and the gallery reopens on the last picture.
         if (++this.state > 13) {
            CardGame.focusColor = this.savedFocusColor;
            App.stopSound();
            this.pictureMode = false;
            this.selected = CardGame.lastPurchase;
            this.open(true);
         }
         break;
      }
      default:
         break;
      }

      App.resetClip(this.graphics);
      // The slide loads the new picture at state 8, where the shift is largest (2 * easeTable[2] =
      // 270, off the viewport), and returns to viewing after state 16.
      if (this.pictureState == 3) {
         if (this.state++ == 8) {
            this.loadPicture();
         } else if (this.state > 16) {
            this.pictureState = 1;
            this.state = 0;
         }
      }

   }

   /**
    * Frees the previous picture before each decode; up to three attempts catch Throwable, so
    * out-of-memory errors get retries.
    */
   private void loadPicture() {
      App.resetAudio();

      for(int attempt = 0; attempt < 3; ++attempt) {
         try {
            this.pictureImage = null;
            System.gc();
            Thread.sleep(45L);
            // Pan resets to the picture's starting offsets only after a successful decode.
            this.pictureImage = Image.createImage(this.pictureData[this.selected], 0, this.pictureData[this.selected].length);
            this.panX = startOffsets[this.selected];
            this.panY = startOffsets[this.selected + 6];
            return;
         } catch (Throwable e) {
         }
      }

      // When all three attempts fail, the close runs with state 13, so drawPicture returns to the
      // menu within two frames without showing the shrinking frame.
      this.closePicture();
      this.state = 13;
   }

   /**
    * Starts the shrink animation; velocities and the hold timer are cleared so no pan carries
    * over.
    */
   private void closePicture() {
      App.playSound(0, false);
      this.pictureState = 2;
      this.velY = 0;
      this.velX = 0;
      this.holdTimer = 0;
      this.state = 0;
   }
}
