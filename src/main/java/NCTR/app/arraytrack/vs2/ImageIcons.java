/*
 * Loads the desk's icons as class-path images from one folder, and draws a group number as a small
 * boxed icon at run time. Every named getter passes a fixed file name to getImageIcon, which
 * prefixes the folder and resolves it through the class loader held in a static field. Nothing is
 * cached, so each call builds a new ImageIcon and reads its image again. getMultipleDigitIcon
 * loads no file: it first measures the digits with a throwaway image, then sizes and paints a
 * second image to fit them.
 */
package NCTR.app.arraytrack.vs2;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Icons of the desk and its tools. Every image is a class-path resource of the folder
 * NCTR/app/arraytrack/vs2/images/, resolved through this class's loader.
 */
public class ImageIcons {
    /**
     * Class-path resource names always use forward slashes, on every platform.
     * ClassLoader.getResource resolves the name from the class-path root, so the prefix has no
     * leading slash and ends with one so a bare file name can be appended.
     */
    static final String IMAGE_DIR = "NCTR/app/arraytrack/vs2/images/";

    /**
     * Taken once when the class initialises and shared by every getter, so all icons come from
     * wherever ImageIcons itself was loaded from.
     */
    static ClassLoader classLoader = ImageIcons.class.getClassLoader();

    /**
     * fileName is the name of an image in the images folder, for example "svmicon.gif".
     */
    public static ImageIcon getImageIcon(String fileName) {
        // The name is a plain concatenation: for example "svmicon.gif" becomes
        // "NCTR/app/arraytrack/vs2/images/svmicon.gif". A new ImageIcon is built on each call, so
        // callers that want to reuse an icon must keep it themselves.
        return new ImageIcon(classLoader.getResource(IMAGE_DIR + fileName));
    }

    /**
     * The group number drawn as digits, for example 12 gives an icon showing "12".
     */
    public static ImageIcon getMultipleDigitIcon(int num) {
        // String.valueOf keeps any sign, so -3 is drawn as "-3", and the icon grows with the
        // number of characters.
        String digits = String.valueOf(num);
        // "SansSerif" is one of Java's logical font names, which the runtime maps to an installed
        // font, so the icon's exact look and width can differ between machines.
        Font font = new Font("SansSerif", Font.BOLD, 10);
        // A 1x1 image exists only to get a Graphics for FontMetrics, because the real image cannot
        // be created until the text size is known.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        // Adds 2 pixels on each side of the text. The drawString call below starts at x = 2 to
        // match, so a string 12 pixels wide gives an image 16 wide.
        int width = fm.stringWidth(digits) + 4;
        // Adds 1 pixel above and below the font's line height. If the height is 13, the image is
        // 15 tall.
        int height = fm.getHeight() + 2;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // fillRect with width-1 and height-1 paints pixels 0 through width-2, leaving the last
        // column and row for the border drawn next.
        g.setColor(new Color(255, 255, 204));
        g.fillRect(0, 0, width - 1, height - 1);
        g.setColor(Color.DARK_GRAY);
        // drawRect with width-1 and height-1 outlines pixels 0 through width-1, so the border
        // lands exactly on the image's outer edge on all four sides.
        g.drawRect(0, 0, width - 1, height - 1);
        g.setFont(font);
        // y is the text baseline. Placing it at 1 + ascent puts the top of the tallest glyph 1
        // pixel below the top edge, which is the padding added to the height above.
        g.drawString(digits, 2, 1 + fm.getAscent());
        // Releases the drawing context once painting is done. The pixels stay in img, which the
        // returned icon wraps.
        g.dispose();
        return new ImageIcon(img);
    }

    /**
     * Each getter from here on is a one-line lookup. The quoted file name must match the resource
     * exactly, case included, because class-path lookups inside a JAR are case-sensitive.
     */
    public static ImageIcon getANOVA3MeansIcon() {
        return getImageIcon("anova3means.gif");
    }

    public static ImageIcon getANOVAIcon() {
        return getImageIcon("anova.gif");
    }

    public static ImageIcon getATIcon() {
        return getImageIcon("at.gif");
    }

    public static ImageIcon getAffyArrayIcon() {
        return getImageIcon("affyarray.gif");
    }

    /**
     * The "indent" images are separate files from affyarray.gif, not the same image shifted, so
     * changing one does not change the other.
     */
    public static ImageIcon getAffyArrayIconIndent() {
        return getImageIcon("affyarrayiconindent.gif");
    }

    public static ImageIcon getAnalysisIcon() {
        return getImageIcon("analysis.gif");
    }

    public static ImageIcon getAnalysisWizardIcon() {
        return getImageIcon("analysiswizard.gif");
    }

    public static ImageIcon getAnimatedLoadingIcon() {
        return getImageIcon("animatedloading.gif");
    }

    public static ImageIcon getArrayIcon() {
        return getImageIcon("array.gif");
    }

    public static ImageIcon getArrowIcon() {
        return getImageIcon("arrow.gif");
    }

    public static ImageIcon getBWArrayIcon() {
        return getImageIcon("bwarray.gif");
    }

    public static ImageIcon getBarChartIcon() {
        return getImageIcon("barchart.gif");
    }

    public static ImageIcon getBlueDownArrowIcon() {
        return getImageIcon("bluedownarrow.gif");
    }

    public static ImageIcon getBlueIcon() {
        return getImageIcon("blue.gif");
    }

    public static ImageIcon getBookIcon() {
        return getImageIcon("book.gif");
    }

    public static ImageIcon getBulletIcon() {
        return getImageIcon("bullet.gif");
    }

    public static ImageIcon getChannelSwapIcon() {
        return getImageIcon("channelswap.gif");
    }

    public static ImageIcon getChipCompIcon() {
        return getImageIcon("chipcomp.gif");
    }

    public static ImageIcon getChipCompLibIcon() {
        return getImageIcon("chipcomplib.gif");
    }

    /**
     * The four circle files use an underscore in their names (circle_1 to circle_4), while their
     * getter names do not. Keep both in step when renaming.
     */
    public static ImageIcon getCircle1Icon() {
        return getImageIcon("circle_1.gif");
    }

    public static ImageIcon getCircle2Icon() {
        return getImageIcon("circle_2.gif");
    }

    public static ImageIcon getCircle3Icon() {
        return getImageIcon("circle_3.gif");
    }

    public static ImageIcon getCircle4Icon() {
        return getImageIcon("circle_4.gif");
    }

    public static ImageIcon getClearColorIcon() {
        return getImageIcon("clearcolor.gif");
    }

    public static ImageIcon getClusteringAnalysisIcon() {
        return getImageIcon("clusteringanalysis.gif");
    }

    public static ImageIcon getColorIcon() {
        return getImageIcon("color.gif");
    }

    public static ImageIcon getCreateNewDocumentIcon() {
        return getImageIcon("createnewdocument.gif");
    }

    public static ImageIcon getDDListDownArrowIcon() {
        return getImageIcon("ddlistdownarrow.gif");
    }

    public static ImageIcon getDatabaseExportIcon() {
        return getImageIcon("databaseexport.gif");
    }

    public static ImageIcon getDatabaseIcon() {
        return getImageIcon("database.gif");
    }

    public static ImageIcon getDatabaseImportIcon() {
        return getImageIcon("databaseimport.gif");
    }

    public static ImageIcon getDeleteIcon() {
        return getImageIcon("delete.gif");
    }

    public static ImageIcon getDownArrowIcon() {
        return getImageIcon("downarrow.gif");
    }

    public static ImageIcon getDownIcon() {
        return getImageIcon("down.gif");
    }

    public static ImageIcon getEDKBLibIcon() {
        return getImageIcon("edkblib.gif");
    }

    public static ImageIcon getGOFFAIcon() {
        return getImageIcon("goffa.gif");
    }

    public static ImageIcon getGeneGoIcon() {
        return getImageIcon("genego.gif");
    }

    public static ImageIcon getGeneIcon() {
        return getImageIcon("gene.gif");
    }

    public static ImageIcon getGeneLibIcon() {
        return getImageIcon("genelib.gif");
    }

    public static ImageIcon getGeneListIcon() {
        return getImageIcon("genelist.gif");
    }

    public static ImageIcon getGroupByColumnIcon() {
        return getImageIcon("groupbycolumn.gif");
    }

    public static ImageIcon getHCAIcon() {
        return getImageIcon("hca.gif");
    }

    public static ImageIcon getHelpBatchImportIcon() {
        return getImageIcon("helpbatchimport.gif");
    }

    public static ImageIcon getHelpIcon() {
        return getImageIcon("help.gif");
    }

    public static ImageIcon getHelpSpotLocationIcon() {
        return getImageIcon("helpspotlocation.gif");
    }

    public static ImageIcon getHomoIcon() {
        return getImageIcon("homo.gif");
    }

    public static ImageIcon getIdConverterIcon() {
        return getImageIcon("idconverter.gif");
    }

    public static ImageIcon getIngenuityIcon() {
        return getImageIcon("ingenuity.gif");
    }

    public static ImageIcon getIpiIcon() {
        return getImageIcon("ipi.gif");
    }

    public static ImageIcon getKeggColor3Icon() {
        return getImageIcon("keggcolor3.gif");
    }

    public static ImageIcon getKeggIcon() {
        return getImageIcon("kegg.gif");
    }

    public static ImageIcon getKeymolnetIcon() {
        return getImageIcon("keymolnet.gif");
    }

    public static ImageIcon getKmeansIcon() {
        return getImageIcon("kmeans.gif");
    }

    public static ImageIcon getKnnIcon() {
        return getImageIcon("knn.gif");
    }

    /**
     * Unlike most getters here, this name and the next one keep the underscores of their file
     * names.
     */
    public static ImageIcon getLTKB_Pred_GO_Icon() {
        return getImageIcon("ltkb_pred_go.gif");
    }

    public static ImageIcon getLTKB_Pred_Stop_Icon() {
        return getImageIcon("ltkb_pred_stop.gif");
    }

    public static ImageIcon getLdaIcon() {
        return getImageIcon("lda.gif");
    }

    public static ImageIcon getMAPlotIcon() {
        return getImageIcon("maplot.gif");
    }

    public static ImageIcon getMicrobialLibIcon() {
        return getImageIcon("microbiallib.gif");
    }

    public static ImageIcon getMinusIcon() {
        return getImageIcon("minus.gif");
    }

    public static ImageIcon getMsDataIcon() {
        return getImageIcon("msdata.gif");
    }

    public static ImageIcon getMsIcon() {
        return getImageIcon("ms.gif");
    }

    public static ImageIcon getNCTRIcon() {
        return getImageIcon("nctr.gif");
    }

    public static ImageIcon getNmrIcon() {
        return getImageIcon("nmr.gif");
    }

    public static ImageIcon getNmrMetaboliteIcon() {
        return getImageIcon("nmrmetabolite.gif");
    }

    public static ImageIcon getNmrSpectralIcon() {
        return getImageIcon("nmrspectral.gif");
    }

    public static ImageIcon getNormIcon() {
        return getImageIcon("norm.gif");
    }

    /**
     * Like the other indent getters, this loads its own file rather than deriving it from
     * norm.gif.
     */
    public static ImageIcon getNormIconIndent() {
        return getImageIcon("normiconindent.gif");
    }

    public static ImageIcon getPCAIcon() {
        return getImageIcon("pca.gif");
    }

    public static ImageIcon getPValuePlotIcon() {
        return getImageIcon("pvalueplot.gif");
    }

    public static ImageIcon getPathartIcon() {
        return getImageIcon("pathart.gif");
    }

    public static ImageIcon getPathwayIcon() {
        return getImageIcon("pathway.gif");
    }

    public static ImageIcon getPathwayLibIcon() {
        return getImageIcon("pathwaylib.gif");
    }

    public static ImageIcon getPersonChooserIcon() {
        return getImageIcon("personchooser.gif");
    }

    public static ImageIcon getPersonIcon() {
        return getImageIcon("person.gif");
    }

    public static ImageIcon getPinkIcon() {
        return getImageIcon("pink.gif");
    }

    public static ImageIcon getProteinIcon() {
        return getImageIcon("protein.gif");
    }

    public static ImageIcon getProteinLibIcon() {
        return getImageIcon("proteinlib.gif");
    }

    public static ImageIcon getQTLLibIcon() {
        return getImageIcon("qtllib.gif");
    }

    public static ImageIcon getQualityControlIcon() {
        return getImageIcon("qualitycontrol.gif");
    }

    public static ImageIcon getQualityFilteringIcon() {
        return getImageIcon("qualityfiltering.gif");
    }

    public static ImageIcon getQualityIcon() {
        return getImageIcon("quality.gif");
    }

    public static ImageIcon getRInterfaceIcon() {
        return getImageIcon("rinterface.gif");
    }

    public static ImageIcon getRankIcon() {
        return getImageIcon("rank.gif");
    }

    public static ImageIcon getRedDownArrowIcon() {
        return getImageIcon("reddownarrow.gif");
    }

    public static ImageIcon getRefreshIcon() {
        return getImageIcon("refresh.gif");
    }

    public static ImageIcon getRightArrowIcon() {
        return getImageIcon("rightarrow.gif");
    }

    public static ImageIcon getSAMPlotIcon() {
        return getImageIcon("samplot.gif");
    }

    public static ImageIcon getSAMTestIcon() {
        return getImageIcon("samtest.gif");
    }

    public static ImageIcon getSNPDatasetIcon() {
        return getImageIcon("snpdataset.gif");
    }

    /**
     * The getter name and the file name share the same spelling, and a lookup succeeds only while
     * the resource keeps that exact name.
     */
    public static ImageIcon getSNPFommattedIcon() {
        return getImageIcon("snpfommatted.gif");
    }

    public static ImageIcon getSNPIcon() {
        return getImageIcon("snp.gif");
    }

    public static ImageIcon getSNPLibIcon() {
        return getImageIcon("snplib.gif");
    }

    public static ImageIcon getSaveIcon() {
        return getImageIcon("save.gif");
    }

    public static ImageIcon getScatterPlotIcon() {
        return getImageIcon("scatterplot.gif");
    }

    public static ImageIcon getSearchIcon() {
        return getImageIcon("search.gif");
    }

    public static ImageIcon getSmallGreenCheckIcon() {
        return getImageIcon("smallgreencheck.gif");
    }

    public static ImageIcon getSmallRedXIcon() {
        return getImageIcon("smallredx.gif");
    }

    public static ImageIcon getSpotFireIcon() {
        return getImageIcon("spotfire.gif");
    }

    public static ImageIcon getSpreadsheetDataIcon() {
        return getImageIcon("spreadsheetdata.gif");
    }

    /**
     * Another stand-alone indent image. Its name pairs it with spreadsheetdata.gif, but nothing in
     * the code links the two.
     */
    public static ImageIcon getSpreadsheetDataIconIndent() {
        return getImageIcon("spreadsheetdataiconindent.gif");
    }

    public static ImageIcon getTTestIcon() {
        return getImageIcon("ttest.gif");
    }

    public static ImageIcon getToxIcon() {
        return getImageIcon("tox.gif");
    }

    public static ImageIcon getToxLibIcon() {
        return getImageIcon("toxlib.gif");
    }

    public static ImageIcon getTwowayANOVAIcon() {
        return getImageIcon("twowayanova.gif");
    }

    public static ImageIcon getUpArrowIcon() {
        return getImageIcon("uparrow.gif");
    }

    public static ImageIcon getUpIcon() {
        return getImageIcon("up.gif");
    }

    public static ImageIcon getUpdateIcon() {
        return getImageIcon("update.gif");
    }

    public static ImageIcon getVennDiagramIcon() {
        return getImageIcon("venndiagram.gif");
    }

    /**
     * The quoted string is the only tie between a getter and its image, so moving or renaming a
     * file in the images folder means editing the matching literal here.
     */
    public static ImageIcon getViewerIcon() {
        return getImageIcon("viewer.gif");
    }

    public static ImageIcon getVolcanoPlotIcon() {
        return getImageIcon("volcanoplot.gif");
    }

    public static ImageIcon getWizardIcon() {
        return getImageIcon("wizard.gif");
    }

    public static ImageIcon getXxIcon() {
        return getImageIcon("xx.gif");
    }

    /**
     * Last of the fixed-name getters. Adding an icon means putting the file in the images folder
     * and adding a getter of the same one-line form.
     */
    public static ImageIcon getYellowIcon() {
        return getImageIcon("yellow.gif");
    }

}
