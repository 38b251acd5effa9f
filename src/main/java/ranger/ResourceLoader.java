package ranger;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Opens class-path resources: data streams and images.
 */
public class ResourceLoader {
   private static ResourceLoader instance;

   protected ResourceLoader() {
   }

   public static synchronized ResourceLoader getDefault() {
      if(instance == null) {
         instance = new ResourceLoader();
      }

      return instance;
   }

   // the resource's stream, or null when it is missing
   public InputStream open(String path) {
      return this.getClass().getResourceAsStream(path);
   }

   // the decoded image, or null when it is missing or unreadable
   public Image image(String path) {
      try {
         return Image.createImage(path);
      } catch(Exception e) {
         return null;
      }
   }
}
