package NCTR.app.arraytrack.vs2.analysis.clustering;

/**
 * Marker type for table cells that are shown like column headers (MyTableCellRenderer).
 */
public class TableHeader
{
}
