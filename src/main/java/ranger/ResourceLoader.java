package ranger;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Opens class-path resources: data streams and images.
 */
public final class ResourceLoader {
   private static ResourceLoader instance;

   private ResourceLoader() {
   }

   /**
    * Synchronized so that two threads asking at once cannot build two instances.
    */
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

   // the decoded image
   public Image image(String path) throws IOException {
      // Image.createImage throws IOException when the resource is missing or cannot be decoded.
      return Image.createImage(path);
   }
}
