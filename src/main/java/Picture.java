import java.awt.Image;
import java.awt.image.PixelGrabber;

/*===============================================================================*/

public final class Picture {
 private final int width;
 private final int height;
 private final int rotSize;
 private final int [][] pixel;
 private final int [][][] rotPixel;
/*-------------------------------------------------------------------------------*/

 Picture(Image img,int width,int height) throws InterruptedException {
  // PixelGrabber waits for an image that is still loading and gives 0xAARRGGBB pixels.
  PixelGrabber grabber = new PixelGrabber(img,0,0,-1,-1,true);
  grabber.grabPixels();
  // With forceRGB true, the pixels come as an int array in the default RGB model.
  int [] sheet = (int [])grabber.getPixels();
  int sheetW = grabber.getWidth();
  int cols = sheetW/width;
  // Partial cells at the right and bottom are dropped. A 128x128 sheet of 8x16 cells holds 16*8 =
  // 128 frames.
  int num = cols*(grabber.getHeight()/height);
  int i,j,n,argb;

  this.width = width; this.height = height;
  // The diagonal, rounded up, so a frame fits at any angle: 32x32 gives 46, and 3x3 gives 5.
  rotSize = (int)Math.ceil(Math.sqrt(width*width+height*height));
  pixel = new int[num][width*height];
  // 72 steps of 5 degrees make a full turn, and getRotPixel fills them in.
  rotPixel = new int[num][72][];
  for(n = 0;n < num;n ++) {
   for(j = 0;j < height;j ++) {
    for(i = 0;i < width;i ++) {
     // Cells are numbered left to right, then top to bottom.
     argb = sheet[((n/cols)*height+j)*sheetW+(n%cols)*width+i];
     // Render treats 0 as transparent, and its blends need the two low bits of each channel of a
     // source clear.
     pixel[n][j*width+i] = (argb>>>24) < 128 ? 0 : argb&0xfcfcfc;
    }
   }
  }
 }
/*-------------------------------------------------------------------------------*/

 final int [] getPixel(int num) {
  // This is the frame's own array, so writing to it changes later draws.
  return pixel[num];
 }
/*-------------------------------------------------------------------------------*/

 final int getWidth() {
  return width;
 }
/*-------------------------------------------------------------------------------*/

 final int getHeight() {
  return height;
 }
/*-------------------------------------------------------------------------------*/

 final int [] getRotPixel(int num,int step) {
  // step must be 0 to 71 and num below the frame count. The square returned is rotSize by rotSize
  // and is shared with later calls.
  int x,y,px,py,sx,sy;

  // Frame num turned clockwise by step*5 degrees into a square that holds it at any angle. Each is
  // made on first use and kept, as most of a font's are never drawn.
  if(rotPixel[num][step] == null) {
   int [] rot = new int[rotSize*rotSize];
   // cos and sin in 16.16 fixed point, so that right angles turn exactly.
   int cs = (int)Math.round(Math.cos(Math.toRadians(step*5))*65536);
   int sn = (int)Math.round(Math.sin(Math.toRadians(step*5))*65536);
   for(y = 0;y < rotSize;y ++) {
    for(x = 0;x < rotSize;x ++) {
     // The pixel's centre, in half pixels from the square's centre, is turned back onto the frame
     // and takes the pixel it lands in.
     px = x*2+1-rotSize; py = y*2+1-rotSize;
     // Adding width<<16 moves the origin to the frame's corner, and >>17 drops 16 fraction bits
     // and halves. The shift floors, so a point just left of the frame gives -1 and fails the
     // bounds test. For a 3x3 frame at step 0, x = y = 1 gives px = -2 and sx = 0.
     sx = (px*cs+py*sn+(width<<16))>>17;
     sy = (py*cs-px*sn+(height<<16))>>17;
     // Square pixels outside the frame stay 0, which draws as transparent.
     if(sx >= 0 && sx < width && sy >= 0 && sy < height) rot[y*rotSize+x] = pixel[num][sy*width+sx];
    }
   }
   rotPixel[num][step] = rot;
  }
  return rotPixel[num][step];
 }
/*-------------------------------------------------------------------------------*/

 final int getRotWidth() {
  return rotSize;
 }
/*-------------------------------------------------------------------------------*/

 final int getRotHeight() {
  return rotSize;
 }
}
/*===============================================================================*/
