/*
 * Renders a 340x364 software screen held as four layers of packed 0xRRGGBB ints, and hands layer 0
 * to AWT as an ImageProducer. The drawing calls (images, rotated and scaled images, strings,
 * rectangles, lines, pixels) write into the layer picked by bgNo, using opacity in sixteenths and
 * normal, alpha or additive modes, and they treat the value 0 as transparent. drawBg copies or
 * blends another layer into layer 0. updateScreen then pushes layer 0, optionally doubled, to the
 * ImageConsumer received in startProduction and draws the image onto the Graphics given to the
 * constructor. blendN and AddN read the static Alpha and AlphaN fields, so every caller sets those
 * just before its loop.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/*===============================================================================*/

public final class Render implements ImageProducer {
 /**
  * Screen size in pixels; every layer is row-major, so pixel (x,y) sits at index y*scrnWidth+x.
  */
 static final int scrnWidth = 340;
 static final int scrnHeight = 364;
 /**
  * Number of layers in scrnBuff; valid bgNo and drawBg layer numbers are 0 to 3.
  */
 static final int bgNum = 4;
 /**
  * Opacity is measured in sixteenths: 16 is opaque, and values outside 1..16 make the clipped draw
  * methods return without drawing.
  */
 static final int DRAW_FULL = 16;
 /**
  * DRAW_HALF and DRAW_50 are both 8; the fast paths compare against DRAW_HALF, so either name
  * selects the blend50 or Add50 path.
  */
 static final int DRAW_HALF = 8;
 static final int DRAW_50 = 8;
 static final int DRAW_75 = 12;
 static final int DRAW_25 = 4;
 /**
  * The suffix is the rounded percentage of 16, e.g. DRAW_37 is 6/16 = 37.5% and DRAW_93 is 15/16.
  */
 static final int DRAW_06 = 1;
 static final int DRAW_12 = 2;
 static final int DRAW_18 = 3;
 static final int DRAW_31 = 5;
 static final int DRAW_37 = 6;
 static final int DRAW_43 = 7;
 static final int DRAW_56 = 9;
 static final int DRAW_62 = 10;
 static final int DRAW_68 = 11;
 static final int DRAW_81 = 13;
 static final int DRAW_87 = 14;
 static final int DRAW_93 = 15;
 /**
  * Blend modes for the draw methods: DRAW_MODE_NORMAL copies, DRAW_MODE_ALPHA mixes by opacity,
  * and any other value adds with saturation.
  */
 static final int DRAW_MODE_NORMAL = 0;
 static final int DRAW_MODE_ALPHA = 1;
 static final int DRAW_MODE_ADD = 2;
 /**
  * Output scaling chosen once in the constructor: MODE_NML sends 340x364, MODE_DBL and MODE_SCN
  * send 680x728. MODE_NML also equals DRAW_MODE_ALPHA (1), which the short overloads pass as their
  * draw mode.
  */
 static final int MODE_NML = 1;
 static final int MODE_DBL = 2;
 static final int MODE_SCN = 3;
 /**
  * 340*364 = 123,760 ints per layer.
  */
 static final int scrnPixelNum = scrnWidth * scrnHeight;

 /**
  * Layer 0 is the one updateScreen shows; layers 1 to 3 are only seen after drawBg copies or
  * blends them into layer 0.
  */
 private final int [][] scrnBuff = new int[bgNum][scrnPixelNum];
 /**
  * Target layer for every draw, clear, fade and scroll call. It is not range checked, so a value
  * of 4 or more throws ArrayIndexOutOfBoundsException on the next draw.
  */
 private int bgNo = 0;
 /**
  * One-row scratch buffer used by rasterScroll to hold the pixels that wrap around.
  */
 private final int [] lineBuff = new int[scrnWidth];
 /**
  * Doubled output frame for MODE_DBL and MODE_SCN: 680x728 = 495,040 ints, four times a layer.
  */
 private final int [] scrnBuff2 = new int[scrnWidth*scrnHeight*4];
 /**
  * Created in startProduction; null until then.
  */
 private ColorModel colorModel;
 private Image scrnImage;
 private ImageConsumer imageConsumer;
 private Graphics scrGraphics;
 /**
  * Set by startProduction; updateScreen does nothing while it is false, because imageConsumer and
  * colorModel are still null.
  */
 private boolean isStart = false;
/*-------------------------------------------------------------------------------*/

 final void updateScreen() {
  // Without this guard the first frames, sent before AWT has started production, would throw
  // NullPointerException on imageConsumer.
  if(!isStart) return;
  switch(renderMode) {
   case MODE_NML:
    // Layer 0 goes out unchanged, with a scanline stride of scrnWidth.
    imageConsumer.setPixels(0,0,scrnWidth,scrnHeight,colorModel,scrnBuff[0],0,scrnWidth);
    scrGraphics.drawImage(scrnImage,0,0,null);
    break;

   case MODE_DBL:
    // Each source pixel becomes a 2x2 block in the 680-wide buffer. Row y*scrnWidth*2*2 is output
    // row 2y and (y*2+1)*scrnWidth*2 is row 2y+1. For example, pixel (3,1) lands at indexes 1366,
    // 1367, 2046 and 2047.
    for(int y = 0;y < scrnHeight;y ++) {
     for(int x = 0;x < scrnWidth;x ++) {
      scrnBuff2[(y*scrnWidth*2*2 + x*2)] = scrnBuff[0][y*scrnWidth+x];
      scrnBuff2[(y*scrnWidth*2*2 + x*2 + 1)] = scrnBuff[0][y*scrnWidth+x];
      scrnBuff2[((y*2+1)*scrnWidth*2 + x*2)] = scrnBuff[0][y*scrnWidth+x];
      scrnBuff2[((y*2+1)*scrnWidth*2 + x*2 + 1)] = scrnBuff[0][y*scrnWidth+x];
     }
    }
    // The width, height and stride are all doubled to match scrnBuff2's 680-pixel rows.
    imageConsumer.setPixels(0,0,scrnWidth*2,scrnHeight*2,colorModel,scrnBuff2,0,scrnWidth*2);
    scrGraphics.drawImage(scrnImage,0,0,null);
    break;

   case MODE_SCN:
    // Only even output rows are filled. Nothing else writes scrnBuff2 and renderMode never changes
    // after construction, so in this mode the odd rows keep their initial 0 and show as black
    // lines.
    for(int y = 0;y < scrnHeight;y ++) {
     for(int x = 0;x < scrnWidth;x ++) {
      scrnBuff2[(y*scrnWidth*2*2 + x*2)] = scrnBuff[0][y*scrnWidth+x];
      scrnBuff2[(y*scrnWidth*2*2 + x*2 + 1)] = scrnBuff[0][y*scrnWidth+x];
     }
    }
    imageConsumer.setPixels(0,0,scrnWidth*2,scrnHeight*2,colorModel,scrnBuff2,0,scrnWidth*2);
    scrGraphics.drawImage(scrnImage,0,0,null);
    break;
  }
  // Runs for every renderMode, including values outside 1 to 3, which push no pixels but still
  // report a finished frame.
  imageConsumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
 }
/*-------------------------------------------------------------------------------*/

 final void setBgNo() {
  // Sends later drawing back to the visible layer 0.
  bgNo = 0;
 }
/*-------------------------------------------------------------------------------*/

 final void setBgNo(int bgNo) {
  // Chooses the layer that later draws target; no bounds check, see bgNo.
  this.bgNo = bgNo;
 }
/*-------------------------------------------------------------------------------*/

 final void init() {
  int i,j;

  // Clears all four layers to black (0), which also makes every pixel transparent for drawBg.
  for(i = 0;i < bgNum;i ++) {
   for(j = 0;j < scrnPixelNum;j ++) {
    scrnBuff[i][j] = 0x000000;
   }
  }
 }
/*-------------------------------------------------------------------------------*/

 final void clear(int col) {
  int i;

  // Fills only the current bgNo layer. col is not masked here, unlike the draw methods.
  for(i = 0;i < scrnPixelNum;i ++) {
   scrnBuff[bgNo][i] = col;
  }
 }
/*-------------------------------------------------------------------------------*/

 final void drawBg(int num) {
  int i;

  // An opaque copy of the whole layer num into layer 0, regardless of bgNo. Calling it with num 0
  // changes nothing.
  for(i = 0;i < scrnPixelNum;i ++) {
   scrnBuff[0][i] = scrnBuff[num][i];
  }
 }
/*-------------------------------------------------------------------------------*/

 final void drawBg(int num,int alpha) {
  int i;

  // Opacity outside 1..16 leaves layer 0 untouched.
  if(alpha <= 0 || alpha > DRAW_FULL) return;
  if(alpha == DRAW_FULL) {
   for(i = 0;i < scrnPixelNum;i ++) {
    // Zero pixels in the source layer are skipped, so anything not drawn since init or clear(0)
    // lets layer 0 show through.
    if(scrnBuff[num][i] != 0) scrnBuff[0][i] = scrnBuff[num][i];
   }
  }else if(alpha == DRAW_HALF) {
   // A layer's pixels may have low channel bits set, so they are masked like a fill colour.
   for(i = 0;i < scrnPixelNum;i ++) {
    if(scrnBuff[num][i] != 0) scrnBuff[0][i] = blend50(scrnBuff[0][i],scrnBuff[num][i]&0xfcfcfc);
   }
  }else if(alpha == DRAW_75) {
   for(i = 0;i < scrnPixelNum;i ++) {
    if(scrnBuff[num][i] != 0) scrnBuff[0][i] = blend75(scrnBuff[0][i],scrnBuff[num][i]&0xfcfcfc);
   }
  }else if(alpha == DRAW_25) {
   for(i = 0;i < scrnPixelNum;i ++) {
    if(scrnBuff[num][i] != 0) scrnBuff[0][i] = blend25(scrnBuff[0][i],scrnBuff[num][i]&0xfcfcfc);
   }
  }else {
   // blendN reads these statics, so they must be set immediately before the loop. AlphaN + Alpha
   // always equals 16.
   AlphaN = DRAW_FULL - alpha; Alpha = alpha;
   for(i = 0;i < scrnPixelNum;i ++) {
    if(scrnBuff[num][i] != 0) scrnBuff[0][i] = blendN(scrnBuff[0][i],scrnBuff[num][i]);
   }
  }
 }
/*-------------------------------------------------------------------------------*/

 final void fadeOut() {
  int i,r,g,b;

  for(i = 0;i < scrnPixelNum;i ++) {
   // Each channel's lowest bit is cleared, then 2 is subtracted if the channel is nonzero. For
   // example 0xff becomes 0xfe and then 0xfc after one call, and a channel of 0x01 goes straight
   // to 0.
   r = scrnBuff[bgNo][i]&0xfe0000;
   g = scrnBuff[bgNo][i]&0xfe00;
   b = scrnBuff[bgNo][i]&0xfe;
   // With the low bit cleared, a nonzero channel is at least 2, so subtracting one step can never
   // borrow from the channel above.
   if(r != 0) r -= 1 << 17;
   if(g != 0) g -= 1 << 9;
   if(b != 0) b -= 1 << 1;
   scrnBuff[bgNo][i] = r|g|b;
  }
 }
/*-------------------------------------------------------------------------------*/

 private int renderMode;

 public Render(Graphics graphics,int renderMode) {
  scrGraphics = graphics;
  Toolkit toolkit = Toolkit.getDefaultToolkit();
  // Makes this object the producer behind scrnImage; pixels reach the image only through the
  // consumer given to startProduction.
  scrnImage = toolkit.createImage(this);
  this.renderMode = renderMode;
  // prepareImage asks AWT to start building the image, which leads to startProduction being
  // called. The size matches the dimensions startProduction reports for the mode.
  switch(this.renderMode) {
   case MODE_NML:
    toolkit.prepareImage(scrnImage,scrnWidth,scrnHeight,null);
    break;

   case MODE_DBL:
    toolkit.prepareImage(scrnImage,scrnWidth*2,scrnHeight*2,null);
    break;

   case MODE_SCN:
    toolkit.prepareImage(scrnImage,scrnWidth*2,scrnHeight*2,null);
    break;

   // An unknown mode prepares the normal size, but startProduction sets no dimensions for it and
   // updateScreen sends no pixels.
   default:
    toolkit.prepareImage(scrnImage,scrnWidth,scrnHeight,null);
    break;
  }
 }

 //==========================================================================//
 //==========================================================================//

 final void drawImage(Picture img,int num,int x,int y) {
  // MODE_NML is 1, the same as DRAW_MODE_ALPHA, so this goes down the alpha branch with DRAW_FULL,
  // which copies exactly like the normal branch.
  drawImageAlpha(img.getPixel(num),x,y,img.getWidth(),img.getHeight(),MODE_NML,DRAW_FULL,0x000000);
 }
/*-------------------------------------------------------------------------------*/

 final void drawImage(Picture img,int num,int x,int y,int mode,int alpha) {
  drawImageAlpha(img.getPixel(num),x,y,img.getWidth(),img.getHeight(),mode,alpha,0x000000);
 }
/*-------------------------------------------------------------------------------*/

 final void drawImage(Picture img,int num,int x,int y,int mode,int alpha,int col) {
  drawImageAlpha(img.getPixel(num),x,y,img.getWidth(),img.getHeight(),mode,alpha,col);
 }
/*-------------------------------------------------------------------------------*/

 final void drawImageCenter(Picture img,int num,int x,int y) {
  // Shifts the top-left corner by half the size, so (x,y) is the image centre; integer division
  // rounds the half down for odd sizes.
  drawImageAlpha(img.getPixel(num),x-img.getWidth()/2,y-img.getHeight()/2,img.getWidth(),img.getHeight(),MODE_NML,DRAW_FULL,0x000000);
 }
/*-------------------------------------------------------------------------------*/

 final void drawImageCenter(Picture img,int num,int x,int y,int mode,int alpha) {
  drawImageAlpha(img.getPixel(num),x-img.getWidth()/2,y-img.getHeight()/2,img.getWidth(),img.getHeight(),mode,alpha,0x000000);
 }
/*-------------------------------------------------------------------------------*/

 final void drawImageCenter(Picture img,int num,int x,int y,int mode,int alpha,int col) {
  drawImageAlpha(img.getPixel(num),x-img.getWidth()/2,y-img.getHeight()/2,img.getWidth(),img.getHeight(),mode,alpha,col);
 }
/*-------------------------------------------------------------------------------*/

 final void drawRotImage(Picture img,int num,int x,int y,int ang) {
  // Normalises the angle into 0..359: 725 becomes 5 and -7 becomes 353.
  if(ang >= 360) ang %= 360;
  while(ang < 0) ang += 360;
  // ang/5 gives an index from 0 to 71; 353 degrees gives 70. The rotated width and height are used
  // for centring.
  drawImageAlpha(img.getRotPixel(num,ang/5),x-img.getRotWidth()/2,y-img.getRotHeight()/2,img.getRotWidth(),img.getRotHeight(),MODE_NML,DRAW_FULL,0x000000);
 }
/*-------------------------------------------------------------------------------*/

 final void drawRotImage(Picture img,int num,int x,int y,int ang,int mode,int alpha) {
  if(ang >= 360) ang %= 360;
  while(ang < 0) ang += 360;
  drawImageAlpha(img.getRotPixel(num,ang/5),x-img.getRotWidth()/2,y-img.getRotHeight()/2,img.getRotWidth(),img.getRotHeight(),mode,alpha,0x000000);
 }
/*-------------------------------------------------------------------------------*/

 final void drawRotImage(Picture img,int num,int x,int y,int ang,int mode,int alpha,int col) {
  if(ang >= 360) ang %= 360;
  while(ang < 0) ang += 360;
  drawImageAlpha(img.getRotPixel(num,ang/5),x-img.getRotWidth()/2,y-img.getRotHeight()/2,img.getRotWidth(),img.getRotHeight(),mode,alpha,col);
 }
/*-------------------------------------------------------------------------------*/

 final void drawScaledImage(Picture img,int num,int x,int y,double scale) {
  // drawScaledImageAlpha centres the scaled image on (x,y) itself, so no offset is applied here.
  drawScaledImageAlpha(img.getPixel(num),x,y,img.getWidth(),img.getHeight(),scale,MODE_NML,DRAW_FULL,0x000000);
 }
/*-------------------------------------------------------------------------------*/

 final void drawScaledImage(Picture img,int num,int x,int y,double scale,int mode,int alpha) {
  drawScaledImageAlpha(img.getPixel(num),x,y,img.getWidth(),img.getHeight(),scale,mode,alpha,0x000000);
 }
/*-------------------------------------------------------------------------------*/

 final void drawScaledImage(Picture img,int num,int x,int y,double scale,int mode,int alpha,int col) {
  drawScaledImageAlpha(img.getPixel(num),x,y,img.getWidth(),img.getHeight(),scale,mode,alpha,col);
 }
/*-------------------------------------------------------------------------------*/

 final void drawRotScaledImage(Picture img,int num,int x,int y,int ang,double scale) {
  if(ang >= 360) ang %= 360;
  while(ang < 0) ang += 360;
  // The angle index is worked out as in drawRotImage, then the rotated pixels are scaled; (x,y) is
  // still the centre.
  drawScaledImageAlpha(img.getRotPixel(num,ang/5),x,y,img.getRotWidth(),img.getRotHeight(),scale,MODE_NML,DRAW_FULL,0x000000);
 }
/*-------------------------------------------------------------------------------*/

 final void drawRotScaledImage(Picture img,int num,int x,int y,int ang,double scale,int mode,int alpha) {
  if(ang >= 360) ang %= 360;
  while(ang < 0) ang += 360;
  drawScaledImageAlpha(img.getRotPixel(num,ang/5),x,y,img.getRotWidth(),img.getRotHeight(),scale,mode,alpha,0x000000);
 }
/*-------------------------------------------------------------------------------*/

 final void drawRotScaledImage(Picture img,int num,int x,int y,int ang,double scale,int mode,int alpha,int col) {
  if(ang >= 360) ang %= 360;
  while(ang < 0) ang += 360;
  drawScaledImageAlpha(img.getRotPixel(num,ang/5),x,y,img.getRotWidth(),img.getRotHeight(),scale,mode,alpha,col);
 }
/*-------------------------------------------------------------------------------*/

 private final void drawImageAlpha(int [] pic,int x,int y,int picW,int picH,int mode,int alpha,int col) {
  int picX1,picX2,picY1,picY2;
  int i,j;
  int index1,index2;

  // A rectangle lying entirely off screen is rejected before any clipping work.
  if(x+picW < 0 || y+picH < 0 || x >= scrnWidth || y >= scrnHeight) return;
  // Every other opacity means no drawing at all, including 0 and negative values.
  if(alpha <= 0 || alpha > DRAW_FULL) return;

  // Clips in picture coordinates. With x=-5 and picW=20, picX1=5 and picX2=20, so screen columns 0
  // to 14 are written; with x=330, picX2=10 and the last column is 339.
  picX1 = 0; picX2 = picW; picY1 = 0; picY2 = picH;
  if(x < 0) picX1 = -x;
  if(x+picW >= scrnWidth) picX2 = scrnWidth-x;
  if(y < 0) picY1 = -y;
  if(y+picH >= scrnHeight) picY2 = scrnHeight-y;

  // Clearing the two low bits of each channel lets blend50, blend75 and blend25 shift the colour
  // without bits spilling into the next channel. A 0 tint stays 0, meaning "use the picture's own
  // pixels".
  if(col != 0) col &= 0xfcfcfc;

  // The normal branch ignores opacity; alpha only has to be in range.
  if(mode == DRAW_MODE_NORMAL) {
   for(j = picY1;j < picY2;j ++){
    index1 = (y+j)*scrnWidth+x;
    index2 = j*picW;
    for(i = picX1;i < picX2;i ++) {
     // Zero picture pixels are transparent. A nonzero col paints every visible pixel in that one
     // colour, so the image's shape is drawn as a silhouette.
     if(pic[index2+i] != 0) {
      if(col == 0) {
       scrnBuff[bgNo][index1+i] = pic[index2+i];
      }else {
       scrnBuff[bgNo][index1+i] = col;
      }
     }
    }
   }
  }else if(mode == DRAW_MODE_ALPHA) {
   // Full opacity in alpha mode is a plain copy, the same as the normal branch.
   if(alpha == DRAW_FULL) {
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = j*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+i] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = pic[index2+i];
       }else{
        scrnBuff[bgNo][index1+i] = col;
       }
      }
     }
    }
   }else if(alpha == DRAW_HALF) {
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = j*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+i] != 0) {
       if(col == 0) {
        // Picture pixels are not masked here, unlike col, so the blend sees whatever low bits the
        // picture holds.
        scrnBuff[bgNo][index1+i] = blend50(scrnBuff[bgNo][index1+i],pic[index2+i]);
       }else {
        scrnBuff[bgNo][index1+i] = blend50(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }else if(alpha == DRAW_75) {
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = j*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+i] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = blend75(scrnBuff[bgNo][index1+i],pic[index2+i]);
       }else {
        scrnBuff[bgNo][index1+i] = blend75(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }else if(alpha == DRAW_25) {
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = j*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+i] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = blend25(scrnBuff[bgNo][index1+i],pic[index2+i]);
       }else {
        scrnBuff[bgNo][index1+i] = blend25(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }else {
    // blendN reads the statics set here, once per call and before the loop.
    AlphaN = DRAW_FULL - alpha; Alpha = alpha;
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = j*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+i] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = blendN(scrnBuff[bgNo][index1+i],pic[index2+i]);
       }else {
        scrnBuff[bgNo][index1+i] = blendN(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }
  }else {
   // Any mode other than DRAW_MODE_NORMAL or DRAW_MODE_ALPHA lands here and adds with per-channel
   // saturation.
   if(alpha == DRAW_FULL) {
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = j*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+i] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = Add100(scrnBuff[bgNo][index1+i],pic[index2+i]);
       }else {
        scrnBuff[bgNo][index1+i] = Add100(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }else if(alpha == DRAW_HALF) {
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = j*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+i] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = Add50(scrnBuff[bgNo][index1+i],pic[index2+i]);
       }else {
        scrnBuff[bgNo][index1+i] = Add50(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }else {
    // DRAW_75 and DRAW_25 have no fast path in additive mode; they go through AddN, which scales
    // only the source by Alpha/16.
    AlphaN = DRAW_FULL - alpha; Alpha = alpha;
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = j*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+i] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = AddN(scrnBuff[bgNo][index1+i],pic[index2+i]);
       }else {
        scrnBuff[bgNo][index1+i] = AddN(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }
  }
 }
 //==========================================================================//
 private final void drawScaledImageAlpha(int [] pic,int x,int y,int picW,int picH,double scale,int mode,int alpha,int col) {
  int picX1,picX2,picY1,picY2;
  int i,j;
  int index1,index2;
  // The scaled size is rounded to the nearest pixel: picW=16 at scale 1.5 gives 24, and at scale
  // 0.5 gives 8. A size that rounds to 0 draws nothing, because the loops never run.
  int w = (int)(picW * scale + 0.5);
  int h = (int)(picH * scale + 0.5);

  // Converts the centre point into a top-left corner, so clipping and rejection use the scaled
  // size.
  x -= w/2; y -= h/2;
  if(x+w < 0 || y+h < 0 || x >= scrnWidth || y >= scrnHeight) return;
  if(alpha <= 0 || alpha > DRAW_FULL) return;

  // Clipping works in destination pixels of the scaled size, the same way drawImageAlpha clips.
  picX1 = 0; picX2 = w; picY1 = 0; picY2 = h;
  if(x < 0) picX1 = -x;
  if(x+w >= scrnWidth) picX2 = scrnWidth-x;
  if(y < 0) picY1 = -y;
  if(y+h >= scrnHeight) picY2 = scrnHeight-y;

  // Masked as in drawImageAlpha, so the blends cannot carry across channels.
  if(col != 0) col &= 0xfcfcfc;

  if(mode == DRAW_MODE_NORMAL) {
   for(j = picY1;j < picY2;j ++){
    index1 = (y+j)*scrnWidth+x;
    // Nearest-neighbour sampling: destination row j reads source row (int)(j/scale). With scale
    // 1.5, destination column 23 reads source column 15; with scale 0.5, column 7 reads column 14.
    index2 = (int)(j/scale)*picW;
    for(i = picX1;i < picX2;i ++) {
     // The transparency test uses the sampled source pixel, so each skipped destination pixel maps
     // back to a zero source pixel.
     if(pic[index2+(int)(i/scale)] != 0) {
      if(col == 0) {
       scrnBuff[bgNo][index1+i] = pic[index2+(int)(i/scale)];
      }else {
       scrnBuff[bgNo][index1+i] = col;
      }
     }
    }
   }
  }else if(mode == DRAW_MODE_ALPHA) {
   if(alpha == DRAW_FULL) {
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = (int)(j/scale)*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+(int)(i/scale)] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = pic[index2+(int)(i/scale)];
       }else {
        scrnBuff[bgNo][index1+i] = col;
       }
      }
     }
    }
   }else if(alpha == DRAW_HALF) {
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = (int)(j/scale)*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+(int)(i/scale)] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = blend50(scrnBuff[bgNo][index1+i],pic[index2+(int)(i/scale)]);
       }else {
        scrnBuff[bgNo][index1+i] = blend50(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }else if(alpha == DRAW_75) {
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = (int)(j/scale)*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+(int)(i/scale)] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = blend75(scrnBuff[bgNo][index1+i],pic[index2+(int)(i/scale)]);
       }else {
        scrnBuff[bgNo][index1+i] = blend75(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }else if(alpha == DRAW_25) {
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = (int)(j/scale)*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+(int)(i/scale)] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = blend25(scrnBuff[bgNo][index1+i],pic[index2+(int)(i/scale)]);
       }else {
        scrnBuff[bgNo][index1+i] = blend25(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }else {
    AlphaN = DRAW_FULL - alpha; Alpha = alpha;
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = (int)(j/scale)*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+(int)(i/scale)] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = blendN(scrnBuff[bgNo][index1+i],pic[index2+(int)(i/scale)]);
       }else {
        scrnBuff[bgNo][index1+i] = blendN(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }
  }else {
   if(alpha == DRAW_FULL) {
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = (int)(j/scale)*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+(int)(i/scale)] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = Add100(scrnBuff[bgNo][index1+i],pic[index2+(int)(i/scale)]);
       }else {
        scrnBuff[bgNo][index1+i] = Add100(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }else if(alpha == DRAW_HALF) {
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = (int)(j/scale)*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+(int)(i/scale)] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = Add50(scrnBuff[bgNo][index1+i],pic[index2+(int)(i/scale)]);
       }else {
        scrnBuff[bgNo][index1+i] = Add50(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }else {
    AlphaN = DRAW_FULL - alpha; Alpha = alpha;
    for(j = picY1;j < picY2;j ++){
     index1 = (y+j)*scrnWidth+x;
     index2 = (int)(j/scale)*picW;
     for(i = picX1;i < picX2;i ++) {
      if(pic[index2+(int)(i/scale)] != 0) {
       if(col == 0) {
        scrnBuff[bgNo][index1+i] = AddN(scrnBuff[bgNo][index1+i],pic[index2+(int)(i/scale)]);
       }else {
        scrnBuff[bgNo][index1+i] = AddN(scrnBuff[bgNo][index1+i],col);
       }
      }
     }
    }
   }
  }
 }
/*-------------------------------------------------------------------------------*/

 final void fillRect(int x,int y,int w,int h,int col) {
  fillRectAlpha(x,y,w,h,col,MODE_NML,DRAW_FULL);
 }
/*-------------------------------------------------------------------------------*/

 final void fillRect(int x,int y,int w,int h,int col,int mode,int alpha) {
  fillRectAlpha(x,y,w,h,col,mode,alpha);
 }
/*-------------------------------------------------------------------------------*/

 private final void fillRectAlpha(int x,int y,int w,int h,int col,int mode,int alpha) {
  int i,j,x1,x2,y1,y2,index;

  // Rejects rectangles that lie fully outside the screen; the rest are clipped below.
  if(x+w < 0 || y+h < 0 || x >= scrnWidth || y >= scrnHeight) return;
  if(alpha <= 0 || alpha > DRAW_FULL) return;

  x1 = 0; x2 = w; y1 = 0; y2 = h;
  if(x < 0) x1 = -x;
  if(x+w >= scrnWidth) x2 = scrnWidth-x;
  if(y < 0) y1 = -y;
  if(y+h >= scrnHeight) y2 = scrnHeight-y;

  // Masked so the shift-based blends stay inside each channel; a fill of 0 is drawn as black,
  // since rectangles have no transparency test.
  if(col != 0) col &= 0xfcfcfc;

  // There is no separate normal branch: DRAW_MODE_ALPHA blends, and every other mode value,
  // including DRAW_MODE_NORMAL, takes the additive branch.
  if(mode == DRAW_MODE_ALPHA) {
   if(alpha == DRAW_FULL) {
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     for(i = x1;i < x2;i ++) {
      scrnBuff[bgNo][index+i] = col;
     }
    }
   }else if(alpha == DRAW_HALF) {
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     for(i = x1;i < x2;i ++) {
      scrnBuff[bgNo][index+i] = blend50(scrnBuff[bgNo][index+i],col);
     }
    }
   }else if(alpha == DRAW_75) {
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     for(i = x1;i < x2;i ++) {
      scrnBuff[bgNo][index+i] = blend75(scrnBuff[bgNo][index+i],col);
     }
    }
   }else if(alpha == DRAW_25) {
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     for(i = x1;i < x2;i ++) {
      scrnBuff[bgNo][index+i] = blend25(scrnBuff[bgNo][index+i],col);
     }
    }
   }else {
    AlphaN = DRAW_FULL - alpha; Alpha = alpha;
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     for(i = x1;i < x2;i ++) {
      scrnBuff[bgNo][index+i] = blendN(scrnBuff[bgNo][index+i],col);
     }
    }
   }
  }else {
   // Additive fills at full opacity brighten the area by col, capping each channel at 0xff.
   if(alpha == DRAW_FULL) {
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     for(i = x1;i < x2;i ++) {
      scrnBuff[bgNo][index+i] = Add100(scrnBuff[bgNo][index+i],col);
     }
    }
   }else if(alpha == DRAW_HALF) {
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     for(i = x1;i < x2;i ++) {
      scrnBuff[bgNo][index+i] = Add50(scrnBuff[bgNo][index+i],col);
     }
    }
   }else {
    AlphaN = DRAW_FULL - alpha; Alpha = alpha;
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     for(i = x1;i < x2;i ++) {
      scrnBuff[bgNo][index+i] = AddN(scrnBuff[bgNo][index+i],col);
     }
    }
   }
  }
 }
/*-------------------------------------------------------------------------------*/

 final void drawRect(int x,int y,int w,int h,int col) {
  drawRectAlpha(x,y,w,h,col,MODE_NML,DRAW_FULL);
 }
/*-------------------------------------------------------------------------------*/

 final void drawRect(int x,int y,int w,int h,int col,int mode,int alpha) {
  drawRectAlpha(x,y,w,h,col,mode,alpha);
 }
/*-------------------------------------------------------------------------------*/

 private final void drawRectAlpha(int x,int y,int w,int h,int col,int mode,int alpha) {
  int i,j,x1,x2,y1,y2,index;

  if(x+w < 0 || y+h < 0 || x >= scrnWidth || y >= scrnHeight) return;
  if(alpha <= 0 || alpha > DRAW_FULL) return;

  x1 = 0; x2 = w; y1 = 0; y2 = h;
  if(x < 0) x1 = -x;
  if(x+w >= scrnWidth) x2 = scrnWidth-x;
  if(y < 0) y1 = -y;
  if(y+h >= scrnHeight) y2 = scrnHeight-y;

  if(col != 0) col &= 0xfcfcfc;

  if(mode == DRAW_MODE_ALPHA) {
   if(alpha == DRAW_FULL) {
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     // The first and last rows of the clipped area get the full horizontal edge, and every row
     // between gets only its two end pixels. When the rectangle is clipped, the edges therefore
     // run along the screen border.
     if(j == y1 || j == y2-1) {
      for(i = x1;i < x2;i ++) {
       scrnBuff[bgNo][index+i] = col;
      }
     }else {
      // index+x1 and index+x2-1 are the left and right columns after clipping.
      scrnBuff[bgNo][index+x1] = col;
      scrnBuff[bgNo][index+x2-1] = col;
     }
    }
   }else if(alpha == DRAW_HALF) {
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     if(j == y1 || j == y2-1) {
      for(i = x1;i < x2;i ++) {
       scrnBuff[bgNo][index+i] = blend50(scrnBuff[bgNo][index+i],col);
      }
     }else {
      scrnBuff[bgNo][index+x1] = blend50(scrnBuff[bgNo][index+x1],col);
      scrnBuff[bgNo][index+x2-1] = blend50(scrnBuff[bgNo][index+x2-1],col);
     }
    }
   }else if(alpha == DRAW_75) {
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     if(j == y1 || j == y2-1) {
      for(i = x1;i < x2;i ++) {
       scrnBuff[bgNo][index+i] = blend75(scrnBuff[bgNo][index+i],col);
      }
     }else {
      scrnBuff[bgNo][index+x1] = blend75(scrnBuff[bgNo][index+x1],col);
      scrnBuff[bgNo][index+x2-1] = blend75(scrnBuff[bgNo][index+x2-1],col);
     }
    }
   }else if(alpha == DRAW_25) {
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     if(j == y1 || j == y2-1) {
      for(i = x1;i < x2;i ++) {
       scrnBuff[bgNo][index+i] = blend25(scrnBuff[bgNo][index+i],col);
      }
     }else {
      scrnBuff[bgNo][index+x1] = blend25(scrnBuff[bgNo][index+x1],col);
      scrnBuff[bgNo][index+x2-1] = blend25(scrnBuff[bgNo][index+x2-1],col);
     }
    }
   }else {
    AlphaN = DRAW_FULL - alpha; Alpha = alpha;
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     if(j == y1 || j == y2-1) {
      for(i = x1;i < x2;i ++) {
       scrnBuff[bgNo][index+i] = blendN(scrnBuff[bgNo][index+i],col);
      }
     }else {
      scrnBuff[bgNo][index+x1] = blendN(scrnBuff[bgNo][index+x1],col);
      scrnBuff[bgNo][index+x2-1] = blendN(scrnBuff[bgNo][index+x2-1],col);
     }
    }
   }
  }else {
   if(alpha == DRAW_FULL) {
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     if(j == y1 || j == y2-1) {
      for(i = x1;i < x2;i ++) {
       scrnBuff[bgNo][index+i] = Add100(scrnBuff[bgNo][index+i],col);
      }
     }else {
      scrnBuff[bgNo][index+x1] = Add100(scrnBuff[bgNo][index+x1],col);
      scrnBuff[bgNo][index+x2-1] = Add100(scrnBuff[bgNo][index+x2-1],col);
     }
    }
   }else if(alpha == DRAW_HALF) {
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     if(j == y1 || j == y2-1) {
      for(i = x1;i < x2;i ++) {
       scrnBuff[bgNo][index+i] = Add50(scrnBuff[bgNo][index+i],col);
      }
     }else {
      scrnBuff[bgNo][index+x1] = Add50(scrnBuff[bgNo][index+x1],col);
      scrnBuff[bgNo][index+x2-1] = Add50(scrnBuff[bgNo][index+x2-1],col);
     }
    }
   }else {
    AlphaN = DRAW_FULL - alpha; Alpha = alpha;
    for(j = y1;j < y2;j ++){
     index = (y+j)*scrnWidth+x;
     if(j == y1 || j == y2-1) {
      for(i = x1;i < x2;i ++) {
       scrnBuff[bgNo][index+i] = AddN(scrnBuff[bgNo][index+i],col);
      }
     }else {
      scrnBuff[bgNo][index+x1] = AddN(scrnBuff[bgNo][index+x1],col);
      scrnBuff[bgNo][index+x2-1] = AddN(scrnBuff[bgNo][index+x2-1],col);
     }
    }
   }
  }
 }
 //==========================================================================//
 static final int blend50(int aiTd,int aiSd) {
  // The destination is masked with 0xfefefe before halving so no low bit crosses into the channel
  // below; the source must already have its low bits clear. For example, 0x808080 and 0x404040
  // give 0x404040 + 0x202020 = 0x606060.
  return ((aiTd&0xfefefe)>>1)+(aiSd>>1);
 }
/*-------------------------------------------------------------------------------*/

 static final int blend75(int aiTd,int aiSd) {
  // Gives 25% of the destination and 75% of the source: 0x404040 and 0x808080 give 0x101010 +
  // 0x808080 - 0x202020 = 0x707070. This relies on the source having clear low bits, as the
  // callers' 0xfcfcfc mask ensures.
  return ((aiTd&0xfcfcfc)>>2)+aiSd-(aiSd>>2);
 }
/*-------------------------------------------------------------------------------*/

 static final int blend25(int aiTd,int aiSd) {
  // Gives 75% of the destination and 25% of the source: 0x808080 and 0x404040 give 0x808080 -
  // 0x202020 + 0x101010 = 0x707070.
  return aiTd-((aiTd&0xfcfcfc)>>2)+(aiSd>>2);
 }
/*-------------------------------------------------------------------------------*/

 private static int Alpha;
 private static int AlphaN;
 static final int blendN(int aiTd,int aiSd) {
  // Red and blue are multiplied together through the 0xff00ff mask, and green separately. A
  // channel times a weight of at most 16 fits in 12 bits, so the fields never overlap; the masks
  // keep each field's top 8 bits and >>4 moves them back. With Alpha=6, a blue source of 0xa0 over
  // black gives 0xa0*6 = 0x3c0, then 0x3c.
  return (((aiTd&0xff00ff)*AlphaN+(aiSd&0xff00ff)*Alpha)&0xff00ff0|((aiTd&0xff00)*AlphaN+(aiSd&0xff00)*Alpha)&0xff000)>>4;
 }
/*-------------------------------------------------------------------------------*/

 static final int Add100(int aiTd,int aiSd) {
  int R,G,B;

  // The channels are separated before adding, so a sum past 0xff stays in its own field and is
  // then capped: 0xc00000 + 0x800000 = 0x1400000, which is clamped to 0xff0000.
  R = (aiTd&0xff0000)+(aiSd&0xff0000);
  G = (aiTd&0xff00)+(aiSd&0xff00);
  B = (aiTd&0xff)+(aiSd&0xff);

  if(R > 0xff0000) R = 0xff0000;
  if(G > 0xff00) G = 0xff00;
  if(B > 0xff) B = 0xff;

  return R|G|B;
 }
/*-------------------------------------------------------------------------------*/

 static final int Add50(int aiTd,int aiSd) {
  int R,G,B;

  // Halving red or green moves its lowest bit into the next channel down, so the result is masked
  // back to its own field: red 0x81 gives 0x408000, which becomes 0x400000.
  R = (aiTd&0xff0000)+((aiSd&0xff0000)>>1&0xff0000);
  G = (aiTd&0xff00)+((aiSd&0xff00)>>1&0xff00);
  B = (aiTd&0xff)+((aiSd&0xff)>>1);

  if(R > 0xff0000) R = 0xff0000;
  if(G > 0xff00) G = 0xff00;
  if(B > 0xff) B = 0xff;

  return R|G|B;
 }
/*-------------------------------------------------------------------------------*/

 static final int AddN(int aiTd,int aiSd) {
  int R,G,B;

  // The source is scaled by Alpha/16 and the destination by nothing. With Alpha=4, a blue source
  // of 0x80 adds 0x20, and a destination blue of 0xf0 then clamps from 0x110 to 0xff.
  R = (aiTd&0xff0000)+((aiSd&0xff0000)*Alpha>>4&0xff0000);
  G = (aiTd&0xff00)+((aiSd&0xff00)*Alpha>>4&0xff00);
  B = (aiTd&0xff)+((aiSd&0xff)*Alpha>>4);

  if(R > 0xff0000) R = 0xff0000;
  if(G > 0xff00) G = 0xff00;
  if(B > 0xff) B = 0xff;

  return R|G|B;
 }
/*-------------------------------------------------------------------------------*/

 final void drawPixels(int [] x,int [] y,int [] col,int num) {
  // No clipping or transparency: every coordinate must be on screen. An x outside 0..339 whose
  // index still falls inside the layer writes into a neighbouring row.
  for(int i = 0;i < num;i ++) {
   scrnBuff[bgNo][y[i]*scrnWidth+x[i]] = col[i];
  }
 }
/*-------------------------------------------------------------------------------*/

 final void rasterScroll(int y,int add) {
  int x,i;

  // Rotates row y left by x pixels. A negative add becomes a right shift, since rotating left by
  // 340+add equals rotating right by -add: add=-10 gives x=330, so the row's content moves 10
  // pixels right.
  if(add < 0) x = scrnWidth + add; else x = add;
  // add of 340 or more, or below -340, is ignored. add of 0 or -340 gives x=0, which leaves the
  // row unchanged. y itself is not checked.
  if(x < 0 || x >= scrnWidth) return;

  // Saves the first x pixels, which would otherwise be overwritten by the shift below.
  for(i = 0;i < x;i ++) {
   lineBuff[i] = scrnBuff[bgNo][y*scrnWidth+i];
  }
  // Moves the remaining scrnWidth-x pixels to the start of the row.
  for(i = 0;i < (scrnWidth - x);i ++) {
   scrnBuff[bgNo][y*scrnWidth+i] = scrnBuff[bgNo][y*scrnWidth+x+i];
  }
  // Puts the saved pixels back at the end, completing the rotation.
  for(i = 0;i < x;i ++) {
   scrnBuff[bgNo][y*scrnWidth+(scrnWidth-x)+i] = lineBuff[i];
  }
 }
/*-------------------------------------------------------------------------------*/

 final void drawString(Picture fnt,int x,int y,String str) {
  int picW,picH;

  // Every glyph has the font's width and height, so glyph i is placed picW*i pixels right of x,
  // with y as the top edge.
  picW = fnt.getWidth(); picH = fnt.getHeight();
  for(int i = 0;i < str.length();i ++) {
   // The char value itself is the picture index passed to getPixel.
   drawImageAlpha(fnt.getPixel(str.charAt(i)),x+i*picW,y,picW,picH,MODE_NML,DRAW_FULL,0x000000);
  }
 }
/*-------------------------------------------------------------------------------*/

 final void drawString(Picture fnt,int x,int y,String str,int mode,int alpha) {
  int picW,picH;

  picW = fnt.getWidth(); picH = fnt.getHeight();
  for(int i = 0;i < str.length();i ++) {
   drawImageAlpha(fnt.getPixel(str.charAt(i)),x+i*picW,y,picW,picH,mode,alpha,0x000000);
  }
 }
/*-------------------------------------------------------------------------------*/

 final void drawString(Picture fnt,int x,int y,String str,int mode,int alpha,int col) {
  int picW,picH;

  picW = fnt.getWidth(); picH = fnt.getHeight();
  for(int i = 0;i < str.length();i ++) {
   drawImageAlpha(fnt.getPixel(str.charAt(i)),x+i*picW,y,picW,picH,mode,alpha,col);
  }
 }
/*-------------------------------------------------------------------------------*/

 final void drawScaledString(Picture fnt,int x,int y,String str,double scale,int mode,int alpha) {
  int picW;
  int stringW;

  picW = fnt.getWidth();
  // The total scaled width is used to centre the whole string on x. drawScaledImage centres each
  // glyph, so glyph i is placed at the middle of its slot. For example, with 3 glyphs, picW=8 and
  // scale 2, stringW=48 and the glyph centres are x-16, x and x+16.
  stringW = (int)(str.length()*picW*scale);

  for(int i = 0;i < str.length();i ++) {
   // y is passed straight through, so it is the vertical centre of every glyph.
   drawScaledImage(fnt,str.charAt(i),(int)(x-stringW/2.0+(i+0.5)*picW*scale),y,scale,mode,alpha);
  }
 }
/*-------------------------------------------------------------------------------*/

 final void drawStringCenter(Picture fnt,int x,int y,String str,int mode,int alpha) {
  int picW,picH;
  int stringW;

  picW = fnt.getWidth(); picH = fnt.getHeight();
  // The unscaled string width; half of it, and half the glyph height, are subtracted so (x,y) is
  // the centre of the string.
  stringW = str.length()*picW;

  for(int i = 0;i < str.length();i ++) {
   drawImageAlpha(fnt.getPixel(str.charAt(i)),x+i*picW-stringW/2,y-picH/2,picW,picH,mode,alpha,0x000000);
  }
 }
/*-------------------------------------------------------------------------------*/

 final void drawStringCenter(Picture fnt,int x,int y,String str,int mode,int alpha,int col) {
  int picW,picH;
  int stringW;

  picW = fnt.getWidth(); picH = fnt.getHeight();
  stringW = str.length()*picW;

  for(int i = 0;i < str.length();i ++) {
   drawImageAlpha(fnt.getPixel(str.charAt(i)),x-stringW/2+i*picW,y-picH/2,picW,picH,mode,alpha,col);
  }
 }
/*-------------------------------------------------------------------------------*/

 final void drawLineX(int x1,int x2,int y,int col,int alpha) {
  // Draws a horizontal span [x1,x2) with no transparency test. A row off screen is ignored, and x1
  // == x2 draws nothing.
  if(y < 0 || y >= scrnHeight) return;
  if(x1 > x2) return;
  if(x1 < 0) x1 = 0;
  // x2 is exclusive, so capping it at scrnWidth makes column 339 the last one written.
  if(x2 >= scrnWidth) x2 = scrnWidth;
  // The colour is always masked, so the shift blends stay inside their channels. The alpha
  // argument is not range checked here.
  col &= 0xfcfcfc;

  if(alpha == DRAW_FULL) {
   for(int i = x1;i < x2;i ++) {
    scrnBuff[bgNo][y*scrnWidth+i] = col;
   }
  }else if(alpha == DRAW_HALF) {
   for(int i = x1;i < x2;i ++) {
    scrnBuff[bgNo][y*scrnWidth+i] = blend50(scrnBuff[bgNo][y*scrnWidth+i],col);
   }
  }else if(alpha == DRAW_75) {
   for(int i = x1;i < x2;i ++) {
    scrnBuff[bgNo][y*scrnWidth+i] = blend75(scrnBuff[bgNo][y*scrnWidth+i],col);
   }
  }else if(alpha == DRAW_25) {
   for(int i = x1;i < x2;i ++) {
    scrnBuff[bgNo][y*scrnWidth+i] = blend25(scrnBuff[bgNo][y*scrnWidth+i],col);
   }
  }else {
   // Opacities with no fast path go through blendN. Alpha 0 leaves the pixel as it was, because
   // AlphaN becomes 16.
   AlphaN = DRAW_FULL - alpha; Alpha = alpha;
   for(int i = x1;i < x2;i ++){
    scrnBuff[bgNo][y*scrnWidth+i] = blendN(scrnBuff[bgNo][y*scrnWidth+i],col);
   }
  }
 }
/*-------------------------------------------------------------------------------*/

 final void drawLineY(int x,int y1,int y2,int col,int alpha) {
  // The vertical version of drawLineX: it draws rows [y1,y2) in column x and clips the same way.
  if(x < 0 || x >= scrnWidth) return;
  if(y1 > y2) return;
  if(y1 < 0) y1 = 0;
  if(y2 >= scrnHeight) y2 = scrnHeight;
  col &= 0xfcfcfc;

  if(alpha == DRAW_FULL) {
   for(int i = y1;i < y2;i ++) {
    scrnBuff[bgNo][i*scrnWidth+x] = col;
   }
  }else if(alpha == DRAW_HALF) {
   for(int i = y1;i < y2;i ++) {
    scrnBuff[bgNo][i*scrnWidth+x] = blend50(scrnBuff[bgNo][i*scrnWidth+x],col);
   }
  }else if(alpha == DRAW_75) {
   for(int i = y1;i < y2;i ++) {
    scrnBuff[bgNo][i*scrnWidth+x] = blend75(scrnBuff[bgNo][i*scrnWidth+x],col);
   }
  }else if(alpha == DRAW_25) {
   for(int i = y1;i < y2;i ++) {
    scrnBuff[bgNo][i*scrnWidth+x] = blend25(scrnBuff[bgNo][i*scrnWidth+x],col);
   }
  }else {
   AlphaN = DRAW_FULL - alpha; Alpha = alpha;
   for(int i = y1;i < y2;i ++) {
    scrnBuff[bgNo][i*scrnWidth+x] = blendN(scrnBuff[bgNo][i*scrnWidth+x],col);
   }
  }
 }
 //==========================================================================//

 final void drawLine16(int x1,int y1,int x2,int y2,int col,int mode) {
  int code1,code2;

  code1 = 0; code2 = 0;
  // Outcodes: bit 1 is left of, 2 right of, 4 above and 8 below the screen.
  if(x1 < 0) code1 |= 0x0001;
  if(x1 >= scrnWidth) code1 |= 0x0002;
  if(y1 < 0) code1 |= 0x0004;
  if(y1 >= scrnHeight) code1 |= 0x0008;
  if(x2 < 0) code2 |= 0x0001;
  if(x2 >= scrnWidth) code2 |= 0x0002;
  if(y2 < 0) code2 |= 0x0004;
  if(y2 >= scrnHeight) code2 |= 0x0008;
  // A line whose two endpoints are both beyond the same edge cannot cross the screen, so it is
  // skipped; other lines are clipped per pixel in drawline.
  if((code1&code2) != 0) return;

  // Converts to 16.16 fixed point, so coordinates must lie in -32768..32767 or the shift
  // overflows.
  drawline(x1<<16,y1<<16,x2<<16,y2<<16,col,mode);
 }
/*-------------------------------------------------------------------------------*/

 // Anti-aliased line in 16.16 fixed point; the fraction splits the colour over two neighbouring pixels.
 private final void drawline(int x1,int y1,int x2,int y2,int col,int mode) {
  int k;
  int i,j;
  int x,y;
  int slope,step;
  int subpixel;
  int index;

  // k and i are the whole-pixel distances in x and y; the larger one sets the number of steps.
  k = Math.abs((x2>>16)-(x1>>16)); i = Math.abs((y2>>16)-(y1>>16));
  // Steep lines step one row at a time and carry x as a fixed-point value.
  if(k < i) {
   if(i == 0) i ++;
   // The x change per row in 16.16. From (0,0) to (3,10), slope is 196608/10 = 19660, about 0.3
   // pixels per row.
   slope = (x2-x1)/i;
   // Arithmetic shift gives -1 for a negative difference and 0 otherwise; OR with 1 turns these
   // into -1 or +1.
   step = (y2-y1)>>31|1;
   y = y1>>16;
   for(j = 0;j < i;j ++) {
    x = x1>>16;
    // The bound excludes the last column because the pixel at index+1 is also written.
    if(x >= 0 && x < (scrnWidth-1) && y >= 0 && y < (scrnHeight-1)) {
     // Bits 8 to 15 of the fixed-point x are the fractional position, from 0 to 255. After one
     // step of 19660, x is 0 and subpixel is 76.
     subpixel = x1>>8;
     subpixel &= 0xff;
     index = (scrnWidth*y)+x;
     // calcPixelColor weights the destination by its alpha argument and the colour by the rest.
     // Pixel x therefore gets the colour at weight 255-subpixel and pixel x+1 at weight subpixel:
     // subpixel 64 puts about three quarters on x and a quarter on its neighbour.
     scrnBuff[bgNo][index] = calcPixelColor(scrnBuff[bgNo][index],col,subpixel,mode);
     scrnBuff[bgNo][index+1] = calcPixelColor(scrnBuff[bgNo][index+1],col,255-subpixel,mode);
    }
    x1 += slope;
    y += step;
   }
  }else {
   // A zero-length line still runs one step, drawing the start point.
   if(k == 0) k = 1;
   // Shallow lines step one column at a time and carry y in 16.16, splitting colour between row y
   // and the row below.
   slope = (y2-y1)/k;
   step = (x2-x1)>>31|1;
   x = x1>>16;
   for(i = 0;i < k;i ++) {
    y = y1>>16;
    // The bound excludes the last row because index+scrnWidth is also written.
    if(y >= 0 && y < (scrnHeight-1) && x >= 0 && x < (scrnWidth-1)) {
     // The fractional y position chooses the split between index and index+scrnWidth, in the same
     // way as the steep case.
     subpixel = y1>>8;
     subpixel &= 0xff;
     index = (scrnWidth*y)+x;
     scrnBuff[bgNo][index] = calcPixelColor(scrnBuff[bgNo][index],col,subpixel,mode);
     scrnBuff[bgNo][index+scrnWidth] = calcPixelColor(scrnBuff[bgNo][index+scrnWidth],col,255-subpixel,mode);
    }
    x += step;
    y1 += slope;
   }
  }
 }
/*-------------------------------------------------------------------------------*/

 private static final int calcPixelColor(int d0,int d1,int alpha,int mode) {
  int d2;
  int nalpha;

  // alpha is the weight of the existing pixel d0, and nalpha = 255-alpha is the weight of the
  // drawn colour d1.
  nalpha = 255-alpha;
  // Additive mode adds the whole colour with per-channel capping and ignores the subpixel weight,
  // so neither pixel is faded.
  if(mode == DRAW_MODE_ADD) {
   int R,G,B;

   R = (d0&0xff0000)+(d1&0xff0000);
   G = (d0&0xff00)+(d1&0xff00);
   B = (d0&0xff) + (d1&0xff);

   if(R > 0xff0000) R = 0xff0000;
   if(G > 0xff00) G = 0xff00;
   if(B > 0xff) B = 0xff;

   d2 = R|G|B;
  }else {
   // Each channel is multiplied by weights that sum to 255, masked to its own field, and then
   // shifted down by 8. Red is kept in bits 24 to 31 and green in bits 16 to 23 before the shift.
   d2 = ((((d0&0xff0000)*alpha+(d1&0xff0000)*nalpha)&0xff000000|((d0&0xff00)*alpha+(d1&0xff00)*nalpha)&0xff0000|((d0&0xff)*alpha+(d1&0xff)*nalpha))>>8);
  }

  return d2;
 }
/*-------------------------------------------------------------------------------*/

 public final void startProduction(ImageConsumer apIC) {
  // 24-bit RGB with red, green and blue in bits 16 to 23, 8 to 15 and 0 to 7, matching the packed
  // layout of every layer.
  colorModel = new DirectColorModel(24,0xff0000,0xff00,0xff);

  // Only the most recent consumer is kept; each call replaces the one updateScreen sends frames
  // to.
  this.imageConsumer = apIC;
  switch(renderMode) {
   // Reports the size updateScreen will send, doubled for MODE_DBL and MODE_SCN; other modes set
   // no dimensions.
   case MODE_NML: this.imageConsumer.setDimensions(scrnWidth,scrnHeight); break;
   case MODE_DBL: this.imageConsumer.setDimensions(scrnWidth*2,scrnHeight*2); break;
   case MODE_SCN: this.imageConsumer.setDimensions(scrnWidth*2,scrnHeight*2); break;
  }
  this.imageConsumer.setColorModel(colorModel);
  // Tells the consumer that each frame arrives top-down as whole scanlines in one pass.
  this.imageConsumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT
                             |ImageConsumer.COMPLETESCANLINES
                             |ImageConsumer.SINGLEPASS
                             |ImageConsumer.SINGLEFRAME);
  // From here on updateScreen sends frames.
  isStart = true;
 }
/*-------------------------------------------------------------------------------*/

 public final void addConsumer(ImageConsumer apIC) {
  // These consumer-list methods only print a message. Consumers are never registered this way, so
  // isConsumer always answers false.
  System.out.println("!addConsumer");
 }
/*-------------------------------------------------------------------------------*/

 public final boolean isConsumer(ImageConsumer apIC) {
  System.out.println("!isConsumer");
  return false;
 }
/*-------------------------------------------------------------------------------*/

 public final void removeConsumer(ImageConsumer apIC) {
  System.out.println("!removeConsumer");
 }
/*-------------------------------------------------------------------------------*/

 public final void requestTopDownLeftRightResend(ImageConsumer apIC) {
  System.out.println("!requestTopDownLeftRightResend");
 }
/*-------------------------------------------------------------------------------*/

 public final void paint(Graphics g) { drawScreen(); }
 /**
  * paint, repaint and update all ignore their argument and redraw through updateScreen, using the
  * Graphics given to the constructor.
  */
 public final void repaint() { drawScreen(); }
 public final void update(Graphics g) { drawScreen(); }
 private final void drawScreen() { updateScreen(); }
}
/*===============================================================================*/
