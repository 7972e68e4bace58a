package NCTR.app.arraytrack.vs2;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.swing.ImageIcon;

import org.junit.Test;

public class ImageIconsTest {

   /** Every icon getter finds its image (a missing one throws in the ImageIcon constructor). */
   @Test
   public void everyIconLoads() throws Exception {
      for (Method m : ImageIcons.class.getDeclaredMethods()) {
         if (Modifier.isPublic(m.getModifiers()) && m.getParameterCount() == 0) {
            ImageIcon icon = (ImageIcon)m.invoke(null);
            assertTrue(m.getName(), icon.getIconWidth() > 0);
         }
      }
   }

   /** Group numbers are drawn wider as they get more digits. */
   @Test
   public void multipleDigitIconGrowsWithDigits() {
      assertTrue(ImageIcons.getMultipleDigitIcon(123).getIconWidth() > ImageIcons.getMultipleDigitIcon(1).getIconWidth());
   }
}
