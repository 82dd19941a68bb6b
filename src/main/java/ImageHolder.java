/*
 * Wraps one image loaded by resource name and draws it through GameDisplay.graphics, the Graphics
 * that GameCanvas.paint publishes. If loading throws IOException, draw does nothing and both sizes
 * report 0.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageHolder
{
   public Image image;
   public boolean loadFailed = false;
    
   public ImageHolder(String name)
   {
       try
      {
        this.image = Image.createImage(name);
         
      } catch (IOException ex)
      {
         loadFailed = true;
      }
   }

   /**
    * Leaves image null and loadFailed false, so image must be assigned before draw or a size call.
    */
   public ImageHolder()
   {
   }

   public final void draw(int x, int y, int anchor)
   {
     if(loadFailed == true)
        return;
      
      GameDisplay.graphics.drawImage(image, x, y, anchor);
   }

   public final int getWidth()
   {
     if(loadFailed == true)
        return 0;
        
     return image.getWidth();
   }

   public final int getHeight()
   {
     if(loadFailed == true)
        return 0;

      return image.getHeight();
   }
}
