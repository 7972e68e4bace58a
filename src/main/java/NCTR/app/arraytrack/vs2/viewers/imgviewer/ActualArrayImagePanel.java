/*
 * Shows the scanned image for one array data set in a Swing panel, with a right-click menu for
 * viewing and saving it. loadImage (directly, or on a background thread via loadImageAsync)
 * queries the database for the image blob, file name and hybridization name. It unzips and decodes
 * the blob with JAI, then hands the result to createImagePane, which builds the display pane and
 * popup menu. For TIFF files with two or more directories, the last two grayscale pages are merged
 * into one red-green image. The decoded image and its format are kept in fields, so that the save
 * action can write the same image back out in that format.
 */
package NCTR.app.arraytrack.vs2.viewers.imgviewer;

import NCTR.app.arraytrack.vs2.ArrayTrackDesk;
import NCTR.app.arraytrack.vs2.DbDataSetId;
import NCTR.app.arraytrack.vs2.Utils;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.JPEGDecodeParam;
import com.sun.media.jai.codec.PNGDecodeParam;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDecodeParam;
import com.sun.media.jai.codec.TIFFDirectory;

import java.awt.BorderLayout;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.BandCombineDescriptor;
import javax.media.jai.operator.BandMergeDescriptor;
import javax.media.jai.operator.DivideByConstDescriptor;
import javax.media.jai.operator.FormatDescriptor;
import javax.media.jai.operator.StreamDescriptor;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Panel displaying the actual array image loaded from the database.
 */
public class ActualArrayImagePanel extends JPanel implements ActionListener,MouseListener  {


   /**
    * Edge length in pixels of the square tiles used by getDefaultImageLayout for every decoded or
    * merged image.
    */
   public static final int     TILE_SIZE = 128;
   DbDataSetId       dataSetId;
   String            imageFileName;
   /**
    * Set by loadImage from the first result row; stays null until an image has been found.
    */
   String            hybName;        // hybname for the currently displayed image(s)
   /**
    * Derived from the stored file name by imageFormatFromFilename; used both to choose the decoder
    * and as the output format in saveImage.
    */
   String            jaiImageFormat; // "TIFF", "JPEG", "PNG", etc.
   /**
    * Kept after display so saveImage can write exactly what is shown, e.g. the merged red-green
    * image for a multi-page TIFF.
    */
   RenderedImage     primaryImage;   // primary image, always rendered

   /**
    * Created only by createImagePane; actionPerformed dereferences it, so menu commands assume an
    * image was loaded.
    */
   PrimaryImageDisplayPane     primaryImagePane;

   /**
    * Built in createImagePane, so maybeShowPopup relies on createImagePane having run first.
    */
   JPopupMenu          popupMenu;

   /** Action command sent to the listener when asynchronous image loading is done. */
   public static String IMAGE_LOADING_FINISHED = "loading finished";


   /** Default tile size for tiling image pane. */
   private final static int DEFAULT_TILE_SIZE = 128;

   /** Target height of overview images. */
   private final static int TARGET_OVERVIEW_IMAGE_HEIGHT = 300;

   // popup menu commands

   public static final String ADJUST_INTENSITY_CMD = "adjint";
   public static final String BLUR_OR_SHARPEN_CMD = "sharpen";
   public static final String TOGGLE_GRAPHICS_CMD = "togglegraphics";
   public static final String SAVE_IMAGE_CMD = "saveimage";


   public ActualArrayImagePanel(DbDataSetId dataset_id) {
      super(new BorderLayout());
      dataSetId = dataset_id;
   };

   /** spawns a separate thread to load the image. Calls <code>al</code> with a special event
    *  (see IMAGE_LOADING_FINISHED) when loading is done. */
   public void loadImageAsync(final ActionListener al) {
      // The listener is called on this loading thread, not the Swing event thread, and the event
      // source is the Thread object itself.
      Thread load_thread = new Thread() {
           public void run() {
              try {
                 loadImage();
                 if (al != null)
                    al.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
                                                       IMAGE_LOADING_FINISHED));
              } catch (Exception e) {
                 e.printStackTrace();
                 Utils.postDialog("Unexpected error while trying to load image: " + e.getMessage(),
                                  "Unexpected Error", JOptionPane.ERROR_MESSAGE);
           }
           }
        };
      load_thread.start();
   }

   public String getImageFileName() {
      return imageFileName;
   }

   public String getHybName() {
      return hybName;
   }

   // actually loads the image
   public void loadImage() throws SQLException, IOException {
     Connection conn = null;
      Statement img_stmt = null;


      try {

         conn = ArrayTrackDesk.getSharedInstance().getNewConnection();
         img_stmt = conn.createStatement();
         ResultSet img_rs;
         // Type 0 treats dataId as an ArrayRawData id and type 1 as a Normalization id; both
         // queries reach the Image and Hybridization rows through ArrayRawData.
         if (dataSetId.dataSetType() == 0) {
            // assume input is an orig id
            img_rs = img_stmt.executeQuery("SELECT img.ImageID, img.Image1, img.Image1Filename, " +
                                           "h.hybname FROM Image img, ArrayRawData ard, Hybridization h " +
                                           "WHERE h.hybid = img.hybid AND img.imageid = ard.imageid AND " +
                                           "ard.arrayrawdataid = " + dataSetId.dataId());

         } else if (dataSetId.dataSetType() == 1){
            // assume input is a norm id
            // note: we get the hybname using orig data ids
            img_rs = img_stmt.executeQuery("SELECT img.ImageID, img.Image1, img.Image1Filename, " +
                                           "h.hybname FROM Image img, ArrayRawData ard, Normalization n, Hybridization h " +
                                           "WHERE h.hybid = img.hybid AND img.imageid = ard.imageid AND " +
                                           "ard.arrayrawdataid = n.arrayrawdataid AND " +
                                           "n.normid = " + dataSetId.dataId());

         } else {
            // Any other data set type is rejected before a query runs; the finally block still
            // closes the statement and connection.
            throw new RuntimeException("ActualArrayImagePanel.loadImage(): unrecognized data set id " +
                                       "type");
         }

         // Only the first matching row is used; if there are no rows, nothing is displayed and the
         // fields keep their previous values.
         if (img_rs.next()) {
            // get the image into memory

            Long img_id = new Long(img_rs.getLong(1));
            Blob img_blob = img_rs.getBlob(2);
            imageFileName = img_rs.getString(3);
            hybName = img_rs.getString(4);

            // Format detection must come before decoding, because imageFromBlob picks its decoding
            // path from this string.
            jaiImageFormat = imageFormatFromFilename(imageFileName);
            primaryImage = imageFromBlob(img_blob, jaiImageFormat);
            createImagePane(primaryImage);

         }
      } finally {
         // The statement is closed before the connection it was created from, and both are closed
         // even when decoding throws.
         if (img_stmt != null)
            img_stmt.close();
         if (conn != null)
            conn.close();
      }
   }

   protected void createImagePane(RenderedImage p_img) {
      // Each call adds a new pane to the CENTER of the BorderLayout and replaces the popup menu.
      primaryImagePane = new PrimaryImageDisplayPane(p_img, new ResizePolicy(0),
                                                     imageFileName);
      add(primaryImagePane, BorderLayout.CENTER);

      primaryImagePane.setMouseDragPolicy(2);

      // create popup menu
      popupMenu = createPopupMenu();

      // This panel handles mouse events for the pane, so right-clicks on the image reach
      // maybeShowPopup.
      primaryImagePane.addMouseListener(this);
   }

   protected void saveImage() {
      JFileChooser file_dlg = new JFileChooser(ArrayTrackDesk.getSharedInstance().getFileBrowsingDir());
      file_dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
      file_dlg.setDialogTitle("Save Image File");
      int opt = file_dlg.showSaveDialog(ArrayTrackDesk.getSharedInstance());
      if (opt == JFileChooser.APPROVE_OPTION) {
         // save the file
         File sel_file = file_dlg.getSelectedFile();
         // The last-used directory is remembered on the desktop instance, so the next file chooser
         // opens there.
         if (sel_file != null)  // is this extra check really necessary?
            ArrayTrackDesk.getSharedInstance().setFileBrowsingDir(sel_file.getParentFile());
         String sel_path = sel_file.getPath();
         // JAI filestore writes primaryImage to the chosen path in jaiImageFormat with default
         // encoding parameters (the trailing null).
         JAI.create("filestore", new ParameterBlock().addSource(primaryImage).add(sel_file.getPath()).add(jaiImageFormat).add(null));
      }
   }

   // creates a rendered image from the blob in the database
   // may merge two monochrome images (tiff's within the zip file) if jai_img_format is TIFF
   protected RenderedImage imageFromBlob(Blob img_blob, String jai_img_format) throws SQLException, IOException {
      RenderedImage image = null;
             // The blob holds a zip archive; on both paths only its first entry is read, after
             // getNextEntry positions the stream there.
             if ( jai_img_format.equals("TIFF")) {
         ZipInputStream is = new ZipInputStream(img_blob.getBinaryStream());
         is.getNextEntry();
         // The wrapped stream is built with backward seeking enabled, which the TIFF decoder needs
         // to jump to directory offsets.
         SeekableStream ss = SeekableStream.wrapInputStream(is, true);
         // create several image from a tif file
         ParameterBlock pb = new ParameterBlock();
         pb.add(ss);
         TIFFDecodeParam param = new TIFFDecodeParam();
         pb.add(param);
         List<RenderedImage> r_images = new ArrayList<RenderedImage>();
         RenderedImage input;
         long nextOffset = 0;
         // The parameter block holds the same TIFFDecodeParam object, so setting the next IFD
         // offset makes the following create decode the next page; the loop ends at offset 0.
         do {
            input = JAI.create("tiff", pb);
            r_images.add(input);
            TIFFDirectory dir = (TIFFDirectory) input.getProperty("tiff_directory");
            nextOffset = dir.getNextIFDOffset();
            if (nextOffset != 0) {
               param.setIFDOffset(nextOffset);
            }
         } while (nextOffset != 0);
         System.out.println("Read " + r_images.size() + " images within the tiff file");
         // The do-while always adds at least one image, so the count is 1 or more; with 4 pages,
         // indices 2 and 3 are merged.
         if (r_images.size() == 1) {
            // just render the first image in the tiff file
            RenderedOp img = (RenderedOp) r_images.get(0);
            image = img.getRendering();
         } else if (r_images.size() >= 2) {
            // merge the last two into a single red-green image
            int num_images = r_images.size();
            if (num_images != 2 && num_images != 4)
               System.err.println("Warning: there are " + num_images + " images in the Tiff file, ignoring " +
                                  "all but last two.");
            RenderedOp img =
               mergeGrayScaleImagesToRedGreenImage((RenderedOp)r_images.get(num_images - 2),
                                                   (RenderedOp)r_images.get(num_images - 1));
            image = img.getRendering();
         }
         // The zip stream is closed only after getRendering has been called on the chosen image.
         is.close();
      } else {
         ZipInputStream is = new ZipInputStream(img_blob.getBinaryStream());
         is.getNextEntry();
         SeekableStream ss = SeekableStream.wrapInputStream(is, true);
         StreamDescriptor stream = new StreamDescriptor();
         ImageDecodeParam decode_param = decodeParamForImageFormat(jaiImageFormat);
         // The layout hint gives the decoded image 128x128 tiles anchored at the origin, matching
         // the merged TIFF output.
         RenderedOp img = StreamDescriptor.create(ss, decode_param, new RenderingHints(JAI.KEY_IMAGE_LAYOUT, getDefaultImageLayout()));
         image = img.getRendering();
         is.close();
      }

      return image;
   }

   /**
    * Takes everything after the first dot, upper-cased and trimmed, then maps JPG to JPEG and TIF
    * to TIFF; for example "scan.tif" becomes "TIF" and then "TIFF".
    */
   protected String imageFormatFromFilename(String filename) {
      String img_format = null;
      String filename_lower = filename.toLowerCase();
      int dot_ix = filename_lower.indexOf(".");
      if (dot_ix != -1) {
         if (dot_ix != filename_lower.length() - 1) {
            img_format = filename_lower.substring(dot_ix + 1);
            img_format = img_format.toUpperCase().trim();
         }
      }
      // special cases
      if (img_format.equals("JPG"))
         img_format = "JPEG";
      else if (img_format.equals("TIF"))
         img_format = "TIFF";
      return img_format;
   }

   /**
    * Supports only the three formats that imageFormatFromFilename can produce as canonical names;
    * any other format throws IllegalArgumentException.
    */
   protected ImageDecodeParam decodeParamForImageFormat(String img_fmt) {
      if (img_fmt.equals("PNG"))
         return new PNGDecodeParam();
      else if (img_fmt.equals("JPEG"))
         return new JPEGDecodeParam();
      else if (img_fmt.equals("TIFF"))
         return new TIFFDecodeParam();
      else
         throw new IllegalArgumentException("Unsupported image format: " + img_fmt);
   }

   // helper, merges image1 and image2 into Red-Green image
   protected RenderedOp mergeGrayScaleImagesToRedGreenImage(final RenderedImage rendered_img1,
                                                            final RenderedImage rendered_img2) {
      // Width and height come from the first image and are used for the output layout, so both
      // channels are expected to share that size.
      RenderedImage img1 = rendered_img1;
      RenderedImage img2 = rendered_img2;
      int w = img1.getWidth();
      int h = img1.getHeight();

      // first divide each image by a factor of 240 to scale the data down
      ParameterBlock pb = new ParameterBlock();
      DivideByConstDescriptor divider = new DivideByConstDescriptor();
      double[] intensity_scaledown_factor = { 240 };
      // Scales raw intensities so that they fit a byte after formatting; for example, a sample of
      // 24000 becomes 100.
      img1 = DivideByConstDescriptor.create(img1, intensity_scaledown_factor, null);
      img2 = DivideByConstDescriptor.create(img2, intensity_scaledown_factor, null);

      // convert the images to byte data before merging the bands
      FormatDescriptor format = new FormatDescriptor();
      // Converting to byte type first gives BandMerge two 8-bit sources, matching the 8-bit color
      // model used below.
      img1 = FormatDescriptor.create(img1, new Integer(DataBuffer.TYPE_BYTE), null);
      img2 = FormatDescriptor.create(img2, new Integer(DataBuffer.TYPE_BYTE), null);

      // merge the two gray images as the red and green bands of a two-band image
      BandMergeDescriptor merger = new BandMergeDescriptor();
      // Band 0 of the result comes from the first image and band 1 from the second.
      RenderedOp combined_2band = BandMergeDescriptor.create(img1, img2, null);
      // release the individual channel component source image references, the combined
      // image is the only one of interest.
      img1 = null;
      img2 = null;

      // create a new image that's three banded (so can be colored), with the same size
      // as the input channels
      ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
                                              new int[] {8, 8, 8},  // three 8 bit samples
                                              false, false,
                                              Transparency.OPAQUE,
                                              DataBuffer.TYPE_BYTE
         );

      // getDefaultImageLayout returns a fresh layout on each call, so changing it here keeps the
      // 128-pixel tiles without touching other images.
      ImageLayout il = getDefaultImageLayout();
      // modify some fields, keeping the tile sizes the same
      il.setColorModel(cm);
      il.setSampleModel(cm.createCompatibleSampleModel(w, h));
      il.setWidth(w);
      il.setHeight(h);
      RenderingHints il_hint = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, il);

      BandCombineDescriptor bander = new BandCombineDescriptor();
      // Each matrix row has one weight per source band plus a constant: red copies band 0, green
      // copies band 1, and blue is zero throughout.
      RenderedOp combined_3band = BandCombineDescriptor.create(combined_2band,
                                                               new double[][] {
                                                                  { 1.0, 0, 0 },
                                                                  { 0, 1.0, 0 },
                                                                  { 0, 0, 0} },
                                                               il_hint);
      return combined_3band;
   }


   /**
    * Tile grid offsets of zero make tile boundaries start at pixel (0,0).
    */
   private ImageLayout getDefaultImageLayout() {
      ImageLayout il = new ImageLayout();
      il.setTileWidth(TILE_SIZE);
      il.setTileHeight(TILE_SIZE);
      il.setTileGridXOffset(0);
      il.setTileGridYOffset(0);
      return il;
   }

   // popup menu

   private JPopupMenu createPopupMenu() {

      // Each item sends one of the command constants to this panel's actionPerformed.
      JPopupMenu popup_menu = new JPopupMenu();
      JMenuItem menuItem = new JMenuItem("Adjust Display Intensity");
      menuItem.setActionCommand(ADJUST_INTENSITY_CMD);
      menuItem.addActionListener(this);
      popup_menu.add(menuItem);

      menuItem = new JMenuItem("Blur or Sharpen Image");
      menuItem.addActionListener(this);
      menuItem.setActionCommand(BLUR_OR_SHARPEN_CMD);
      popup_menu.add(menuItem);

      menuItem = new JMenuItem("Toggle Graphics");
      menuItem.addActionListener(this);
      menuItem.setActionCommand(TOGGLE_GRAPHICS_CMD);
      popup_menu.add(menuItem);

      menuItem = new JMenuItem("Save Combined Image");
      menuItem.addActionListener(this);
      menuItem.setActionCommand(SAVE_IMAGE_CMD);
      popup_menu.add(menuItem);

      return popup_menu;

   }

   /** Handles popup menu actions. */
   public void actionPerformed(ActionEvent e) {
      String cmd = e.getActionCommand();
      // Compares by reference against the same constant strings that createPopupMenu set as action
      // commands.
      if (cmd == ADJUST_INTENSITY_CMD) {
         primaryImagePane.getMappingToolWidget().setVisible(true);
      } else if (cmd == BLUR_OR_SHARPEN_CMD) {
         primaryImagePane.getSharpWidget().setVisible(true);
      } else if (cmd == TOGGLE_GRAPHICS_CMD) {
         // Switches the pane's overlay graphics on or off; the image itself is unchanged.
         primaryImagePane.toggleBorderAndPlus();
      } else if (cmd == SAVE_IMAGE_CMD) {
                                 // only the single combined image is saved
         saveImage();

      };

   }

   // mouse listener action implementation ------------
   public void mousePressed(MouseEvent e) {
      // Swing reports the popup trigger on press on some platforms and on release on others, so
      // both events are checked.
      maybeShowPopup(e);
   }

   public void mouseReleased(MouseEvent e) {
      maybeShowPopup(e);
   }

   public void mouseClicked(MouseEvent e) {
   }

   public void mouseEntered(MouseEvent e) {}

   public void mouseExited(MouseEvent e) {}

   private void maybeShowPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
         // The cast assumes that only the image pane has this listener registered, as
         // createImagePane does.
         PrimaryImageDisplayPane src = (PrimaryImageDisplayPane) e.getComponent();
         popupMenu.show(e.getComponent(),
                        e.getX(), e.getY());
      }
   }
}
