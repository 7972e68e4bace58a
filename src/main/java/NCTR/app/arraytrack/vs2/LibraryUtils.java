/*
 * Builds the option lists and the responses for gene, homology, SNP and QTL annotation lookups.
 * The get*Items methods return label arrays. The display*MoreInfo methods take one of those labels
 * plus an identifier, query tables through the handler's JDBC connection and render the rows as
 * HTML in a read-only editor pane inside a scroll pane. The open*WebLink methods turn a label and
 * identifiers into a URL for a public database such as NCBI, UniProt, Ensembl or KEGG, sometimes
 * after a table lookup, and pass it to openExplore. Dispatch compares the incoming label with the
 * constants, so menus and handlers stay linked only while they use the same strings. SQL failures
 * end up in a message dialog that quotes the query text.
 */
package NCTR.app.arraytrack.vs2;

import java.awt.Dimension;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Every member is static and the only fields are the label constants. Each call works just on its
 * arguments and the connection it gets from the handler, so calls do not depend on one another.
 */
public class LibraryUtils {

    /**
     * Each label is both the text a user sees in a menu and the key the display and open methods
     * compare the command against, so renaming a value changes both. Some values coincide across
     * groups: OMIM and HOMO_OMIM are both "OMIM", and HOMOLOGENE and HOMO_LINK are both
     * "Homologene".
     */
    public static final String GENE_SYNONYMS="Gene Synonyms";
    public static final String GENE_SUMMARY="Gene Summary";
    public static final String GENE_ONTOLOGY="Gene Ontology";
    public static final String NCBI_REF_SEQ="NCBI RefSeq"; 
    public static final String GENEBANK="GenBank Accessions";
    public static final String REFERENCE="Reference";
    public static final String PATHWAY="Pathway";
    public static final String PROTEIN_SYNONYMS="Protein Synonyms";
    public static final String PROTEIN_SEQUENCE="Protein Sequence"; 
    public static final String PROTEIN_FUNCTION="Functions";

    /**
     * MAP appears in the link list, not the more-info list, and is handled by openWebLink with an
     * exact equals match.
     */
    public static final String MAP="Chromosomal Map";
    
    /**
     * openWebLink tests these labels with startsWith, in the order of its else-if chain, so a
     * command that merely begins with a label text is routed to that label's branch.
     */
    public static final String UNIGENE="Unigene";
    public static final String ENTREZ_GENE="EntrezGene";
    public static final String OMIM="OMIM";
    public static final String GENECARD="GeneCard";
    public static final String SWISSPROT="SwissProt";
    public static final String GDB="GDB";
    public static final String KEGG="KEGG";
    public static final String IPI="IPI";
    public static final String GENEBANK_LINK="GeneBank";
    public static final String UNISTS="UniSTS";
    public static final String HOMOLOGENE="Homologene";
    public static final String PDB="PDB";
    public static final String SWISS_2DPAGE="SWISS-2DPAG";
    public static final String PFAM="Pfam";
    public static final String PROTSITE="PROTSITE";
    public static final String INTERPRO="InterPro";
    public static final String SMART="SMART";
    public static final String PRODOM="ProDom";  
    
    /**
     * The four microRNA labels are matched with equals in openWebLink and share one branch that
     * builds a microRNA name before picking the target site.
     */
    public static final String MIRBASE="miRBASE";
    public static final String MICROCOSM="MICROCOSM";
    public static final String MICRORNA_ORG="MICRORNA.ORG";
    public static final String TARGETSCAN="TARGETSCAN";
    
    /**
     * These values are also bound as the title filter of the HOMOLOGENE_COMMENTARY query in
     * displayHomoMoreInfo, so each must equal the stored title text exactly.
     */
    public static final String HOMO_DOMAIN="Conserved Domains"; 
    public static final String HOMO_PHENO="Phenotypes"; 
    public static final String HOMO_RESOURCES="Related Homology Resources"; 
    public static final String HOMO_UNIGENE="UniGene";

    /**
     * openHomoWebLink reads parts of these values instead of whole labels: a species word (Human,
     * Mouse, Rat), a kind word (Entrez_Gene, NCBI, Protein, GeneBank), or an exact match for the
     * OMIM, MGI and CDD labels.
     */
    public static final String HOMO_LINK="Homologene";
    public static final String HOMO_HS_G="Human_NCBI_GeneBank";
    public static final String HOMO_HS_P="Human_NCBI_Protein";
    public static final String HOMO_MM_G="Mouse_NCBI_GeneBank";
    public static final String HOMO_MM_P="Mouse_NCBI_Protein";
    public static final String HOMO_RN_G="Rat_NCBI_GeneBank";
    public static final String HOMO_RN_P="Rat_NCBI_Protein";
    public static final String HOMO_HS_ENTREZ="Human_Entrez_Gene";
    public static final String HOMO_MM_ENTREZ="Mouse_Entre_Gene";
    public static final String HOMO_RN_ENTREZ="Rat_Entrez_Gene";
    public static final String HOMO_OMIM="OMIM";
    public static final String HOMO_MGI="MGI";
    public static final String HOMO_CDD="CDD";
    
    /**
     * Labels for openSNPWebLink. Only the UCSC label needs a position field in the SNP info
     * string.
     */
    public static final String SNP_DBSNP="dbSNP Report";
    public static final String SNP_ENSEMBL_SNPVIEW="Ensembl";
    public static final String SNP_HAPMAP_2_3="Hapmap II+III";
    public static final String SNP_HAPMAP_3ONLY="Hapmap III";
    public static final String SNP_UCSC_BROWSER="UCSC Browser";
    
    /**
     * The first two labels drive displayQtlMoreInfo. The last three drive openQTLWebLink.
     */
    public static final String QTL_SYNONYMS="QTL Synonyms"; 
    public static final String QTL_REFERENCE="PubMed References";
    public static final String QTL_NCBI="Entrez Report";
    public static final String QTL_MGI="MGI Report";
    public static final String QTL_RGD="RGD Report";

    /**
     * Builds a new array on each call, so a caller can reorder or change the result without
     * affecting later calls. Array order is menu order. REFERENCE has a branch in displayMoreInfo
     * but is not listed here.
     */
    public static final String[] getMoreItems(){
        String[] more_items={GENE_SYNONYMS,GENE_SUMMARY,GENE_ONTOLOGY,NCBI_REF_SEQ,GENEBANK,
                PATHWAY,PROTEIN_SYNONYMS,PROTEIN_SEQUENCE,PROTEIN_FUNCTION};
        return more_items;
    }
    
    /**
     * Homology more-info labels in menu order. Each one is a title value looked up by
     * displayHomoMoreInfo.
     */
    public static final String[] getHomoMoreItems(){
        String[] more_items={HOMO_DOMAIN,HOMO_PHENO,HOMO_RESOURCES, HOMO_UNIGENE};
        return more_items;
    }
    
    /**
     * Returns a zero-length array, so a SNP more-info menu built from it has no entries.
     */
    public static final String[] getSnpMoreItems(){
        String[] more_items={};
        return more_items;
    }
    
    /**
     * Both QTL more-info labels are answered by displayQtlMoreInfo. Synonyms come from the info
     * string itself, and references come from the database.
     */
    public static final String[] getQtlMoreItems(){
        String[] more_items={QTL_SYNONYMS,QTL_REFERENCE};
        return more_items;
    }
    
    /**
     * Link labels for a gene row. Each one must have a branch in openWebLink, or the URL stays
     * null and openExplore reports that no link exists.
     */
    public static final String[] getLinkItems(){
        String[] link_items={ENTREZ_GENE,UNIGENE,OMIM,GENECARD,MAP,SWISSPROT,KEGG,IPI,
                GENEBANK_LINK,UNISTS,HOMOLOGENE,PDB,SWISS_2DPAGE,PFAM,PROTSITE,
                INTERPRO,SMART,PRODOM,MIRBASE,MICROCOSM,MICRORNA_ORG,TARGETSCAN};
        return link_items;
    }
     
    /**
     * Homology link labels. The first matches the HOMOLOGENE branch of openHomoWebLink because
     * both constants hold the same text.
     */
    public static final String[] getHomoLinkItems(){
        String[] link_items={HOMO_LINK,HOMO_HS_G,HOMO_HS_P,HOMO_MM_G, 
            HOMO_MM_P,HOMO_RN_G,HOMO_RN_P,HOMO_HS_ENTREZ,HOMO_MM_ENTREZ,
            HOMO_RN_ENTREZ,HOMO_OMIM,HOMO_MGI,HOMO_CDD};
        return link_items;
    }
    
    /**
     * SNP link labels in menu order, each answered by one branch of openSNPWebLink.
     */
    public static final String[] getSnpLinkItems(){
        String[] link_items={SNP_DBSNP,SNP_ENSEMBL_SNPVIEW,SNP_HAPMAP_2_3,SNP_HAPMAP_3ONLY,
            SNP_UCSC_BROWSER};
        return link_items;
    }
    
    /**
     * QTL link labels. openQTLWebLink checks the matching id prefix or field before it opens a
     * link.
     */
    public static final String[] getQtlLinkItems(){
        String[] link_items={QTL_NCBI,QTL_MGI,QTL_RGD};
        return link_items;
    }

    /**
     * Resolves the locus id to its current value and fetches the SwissProt entry name once. It
     * then runs the branch whose label equals cmd and writes that branch's HTML into the pane.
     * Gene branches query by locus id, and protein branches query by the entry name. A cmd with no
     * branch returns an empty pane. The hyperlink listener is attached after the queries, so it is
     * present whether or not they failed.
     */
    public static final JScrollPane displayMoreInfo( ConnectionHandler connHandler, 
            String cmd, String locusid,String genename){
        JEditorPane edPane = new JEditorPane();
        edPane.setContentType("text/html");
        edPane.setEditable(false);
        edPane.setPreferredSize(new Dimension(400,300));
        JScrollPane scrollPane = new JScrollPane(edPane);

        // A null or empty locus id returns a pane holding only a placeholder sentence. This path
        // skips the database and never attaches the hyperlink listener.
        if(locusid==null || locusid.length()<1){
            edPane.setText("No "+cmd+" right now");
            return scrollPane;
        }

        // The heading uses the gene name when one is given, otherwise text such as "LocusID=1234".
        String g_name=genename==null ? "LocusID=" + locusid : genename;

        String entry_name="";
        String sql="";
        PreparedStatement st = null;
        try{
            Connection conn = connHandler.getConnection();
            
            // If locusupdates maps the id to a current one, every later query uses the
            // replacement. For example, a row mapping 1234 to 5678 makes all branches query 5678.
            // The length check requires more than one character, so a one-character replacement is
            // ignored.
            String nls="SELECT current_locusid from locusupdates Where locusid = ?";
            String current_locusid=getStringFromSql(nls,locusid,conn);
            if(current_locusid!=null && current_locusid.length()>1)
                locusid=current_locusid;
            
            // Only the protein branches use entry_name. rownum=1 is Oracle's row limit, which
            // keeps the lookup to a single row. When no row exists, getStringFromSql returns null.
            nls="select swissprot_entry_name from locus_gn_swiss_ac where locusid=? and rownum=1 ";
            entry_name=getStringFromSql(nls,locusid,conn);

            if(cmd.equals(NCBI_REF_SEQ)){
                String seq_html="<HTML> <head><Font face=Verdana size=4><STRONG> "+g_name+" Reference Sequence </STRONG></FONT></head>"+
                        "<table border=0 width=400 cellpadding=2 cellspacing=0> "+
                        "<tr><td width=5></td>"+
                        "<th align=left valign=middle class=NN>"+
                        "<font size=-1>Nucleotide</font></th> "+
                        "<th align=left valign=middle > <font size=-1>Type</a></font></th>"+ 
                        "<th align=left valign=middle > "+
                        "<font size=-1>Protein</a></font></th><th class=TEXT>&nbsp;</th>"+ 
                        "<td class=TEXT>&nbsp;</td></tr></tr> "; 

                // The like 'NM_%' filter keeps only RefSeq mRNA accessions. Each kept row adds one
                // table row with nucleotide, status, protein and BLAST cells.
                sql="SELECT REFSEQ, GENEGI, REVIEW_STATUS, PROT_REFSEQ from locusrefseq where locusid = ? and refseq like 'NM_%'";
                st = conn.prepareStatement(sql);
                st.setString(1, locusid);
                ResultSet rs = st.executeQuery();
                while( rs.next()) {
                    String gacc = rs.getString(1);
                    String ggi = rs.getString(2);
                    String gtype = rs.getString(3);
                    String pacc = rs.getString(4);
                    // The GENEGI text is parsed with new Long, so the column must hold a plain
                    // decimal integer for the links to be built.
                    long pgi_num=new Long(ggi).longValue();
                    long ggi_num=pgi_num-1;

                    String seq="<tr><td width=5></td>"+ 
                            " <td align=left valign=middle >" +
                            "<a href=http://www.ncbi.nlm.nih.gov/entrez/viewer.cgi?val="+ggi_num+
                            "&db=Nucleotide&dopt=GenBank>" +gacc+ "</a></td> " +
                            "<td align=left valign=middle >"+gtype+"</td> "+
                            "<td align=left valign=middle >" +
                            "<a href=http://www.ncbi.nlm.nih.gov/entrez/viewer.cgi?val=" +
                            pgi_num +"&db=Protein&dopt=GenPept>"+pacc+"</a></td> "+ 
                            "<td align=left valign=middle  >&nbsp;</td> "+
                            "<td align=left valign=middle>" +
                            "<a href=http://www.ncbi.nlm.nih.gov/cgi-bin/Entrez/blink?pid=" +
                            pgi_num+"&all=1>BLAST</a></td></tr></tr>" ;
                    seq_html=seq_html+seq;
                }
                // The statement is closed inside the branch because st is reused by no other
                // branch. The catch block below does not close it.
                rs.close(); 
                if ( st != null )
                        st.close();

                seq_html=seq_html+"</table></HTML>";
                // The finished page is also printed to standard output before the pane gets it.
                System.out.println(seq_html);

                edPane.setText(seq_html);

            }
            else if(cmd.equals(GENE_SUMMARY)){

                String sum_html="<HTML> <head><Font face=Verdana size=4><STRONG> "+g_name+" : Overview </STRONG></FONT></head>"+
                        "<table border=0 width=460 cellpadding=2 cellspacing=0> ";

                // Only the first locusall row is used. A null or empty summary still yields the
                // heading and an empty table.
                sql="SELECT summary from locusall where locusid = ?";
                st = conn.prepareStatement(sql);
                st.setString(1, locusid);
                ResultSet rs = st.executeQuery();
                if (rs.next()) {
                    String summary=rs.getString(1);
                    if(summary!=null && summary.length()>0){
                        sum_html=sum_html+ " <td align=left valign=top >"+summary+"<br></td></tr>";
                    }
                    sum_html=sum_html+"</table></HTML>";
                    edPane.setText(sum_html);
                }
                // wasNull reports on the last column read. When the summary read as SQL NULL, the
                // placeholder sentence replaces the page built above.
                if(rs.wasNull())
                    edPane.setText("No summary right now");
                rs.close(); 
                if ( st != null )
                    st.close();

            }
            else if(cmd.equals(REFERENCE)){
                // A count(*) query always returns exactly one row, so the unchecked rs.next()
                // below is fine. A zero count shows the placeholder instead of an empty reference
                // table.
                st = conn.prepareStatement("select count(*) from locusref where locusid = ?");
                st.setString(1, locusid);
                ResultSet rs = st.executeQuery();
                rs.next();
                int count=rs.getInt(1);
                if(count!=0){
                    sql="SELECT pmid, title from locusref where locusid = ?";
                    String reftable_html="<HTML><head><Font face=Verdana size=4><STRONG> "+
                            "Reference : "+g_name+" </STRONG></FONT></head>"+
                            "<table border=0 width=460 cellpadding=2 cellspacing=0> "+
                            "<tr><td width=5 valign=top align=left>&nbsp;</td> "+
                            "<td align=left colspan=4><b>GeneRIF: Gene References into Function:</b> &nbsp;</td></tr>"+
                            "<tr><td width=5>&nbsp;</td>";
                    // Each PubMed id from the table is appended directly to this query prefix to
                    // form one link per row.
                    String http="http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?" +
                            "cmd=Retrieve&db=PubMed&doptcmdl=DocSum&list_uids=";

                    // The count result set and statement are closed before st is reassigned, so
                    // the count query's resources are released before the row query runs.
                    if ( rs != null )	rs.close();
                    st.close();
                    st = conn.prepareStatement(sql);
                    st.setString(1, locusid);
                    rs = st.executeQuery();
                    while (rs.next()) {
                        String pmid=rs.getString(1);
                        String title=rs.getString(2);
                        String td="<td valign=top align=left><a href="+http+pmid+">"+
                                pmid+"</a></td> "+
                                "<td valign=top align=left><ul><li>"+title+
                                "</li></ul></td></tr><tr><td width=5>&nbsp;</td>";
                        reftable_html=reftable_html+td;
                    }
                    reftable_html=reftable_html+"</FONT> </P></body></HTML>";
                    edPane.setText(reftable_html);
                }
                else
                    edPane.setText("No records for references right now");
                rs.close();
                if ( st != null )
                    st.close();

            }
            else if(cmd.equals(GENEBANK)){
                String seq_html="<HTML> <head><Font face=Verdana size=4><STRONG> "+g_name+" GenBank Sequences </STRONG></FONT></head>"+
                "<table border=0 width=400 cellpadding=2 cellspacing=0> "+
                "<tr><td width=5></td><th align=left valign=middle class=NN><font size=-1>Nucleotide</font></th> "+
                "<th align=left valign=middle > <font size=-1>Type</a></font></th>"+ 
                "<th class=TEXT>&nbsp;</th><td class=TEXT>&nbsp;</td></tr></tr> "; 
                // Rows with a null GenBank accession are excluded. The protein accession and GI
                // are read but only the nucleotide accession and type are rendered.
                sql="SELECT genebankacc, genegi, type, protacc, protgi from locusacc where locusid = ? and genebankacc is not null";
                st = conn.prepareStatement(sql);
                st.setString(1, locusid);
                ResultSet rs = st.executeQuery();
                while (rs.next()){
                    String gacc = rs.getString(1);
                    String ggi = rs.getString(2);
                    String gtype = rs.getString(3);
                    String pacc = rs.getString(4);
                    String pgi = rs.getString(5);

                    String seq="<tr><td width=5></td>"+ 
                            " <td align=left valign=middle >" +
                            "<a href=http://www.ncbi.nlm.nih.gov/entrez/viewer.cgi?val="+ggi+
                            "&db=Nucleotide&dopt=GenBank>" +gacc+ "</a></td> " +
                            "<td align=left valign=middle >"+gtype+"</td> "+
                            "</tr>" ;
                    seq_html=seq_html+seq;
                }
                rs.close(); 
                if ( st != null )
                    st.close();

                seq_html=seq_html+"</table></HTML>";
                edPane.setText(seq_html);

            }
            else if(cmd.equals(GENE_ONTOLOGY)){
                // The count query decides between the placeholder and the table. The row query
                // then sorts by class so terms of the same class appear together.
                st = conn.prepareStatement("select count(*) from locusgo where locusid = ?");
                st.setString(1, locusid);
                ResultSet rs = st.executeQuery();
                rs.next();
                int count=rs.getInt(1);
                if(count!=0){
                    String go_html="<HTML> <head><Font face=Verdana size=4><STRONG> "+g_name+" : Gene Ontology </STRONG></FONT></head>"+
                    "<table border=0 width=400 cellpadding=2 cellspacing=0> "+
                    "<tr><td valign=top align=left width=5>&nbsp;</td> "+
                    "<th scope=col valign=top align=left><font size=-1>Term</font></th> "+
                    "<th scope=col valign=top align=left><font size=-1>Class</font></th></tr>";

                    sql="SELECT class,term,evidence,goid from locusgo where locusid = ? order by class";
                    if ( rs != null )	rs.close();
                    st.close();
                    st = conn.prepareStatement(sql);
                    st.setString(1, locusid);
                    rs = st.executeQuery();
                    while (rs.next()) {
                        String cl=rs.getString(1);
                        String term=rs.getString(2);
                        String evidence=rs.getString(3);
                        String goid=rs.getString(4);

                        // Each term links to its GO id. The evidence code is read but not shown.
                        String go="<tr><td valign=top align=left width=5>&nbsp;</td> "+
                        "<td valign=top align=left><a href=http://godatabase.org/cgi-bin/go.cgi?" +
                        "view=details&depth=1&query="+goid+">"+term+"</a></td> "+
                        "<td valign=top align=left>"+cl+"</td></tr>";
                        go_html=go_html+go;
                    }                                       
                    go_html=go_html+"</table></HTML>";

                    edPane.setText(go_html);
                }
                else
                    edPane.setText("No records for gene ontology right now");
                rs.close(); 
                if ( st != null )
                    st.close();
            }

            else if(cmd.equals(GENE_SYNONYMS)){
                // The product comes from the first locusall row. Aliases are sorted into two lists
                // by their descr text, and rows whose descr contains neither marker are dropped.
                String alias_sym="";
                String alias_prod="";
                String syn_html="<HTML> <head><Font face=Verdana size=4><STRONG> "+g_name+" : Product & Synonym </STRONG></FONT></head>"+
                "<br><table border=0 width=460 cellpadding=2 cellspacing=0> ";
                StringBuilder alias_sym_buff=new StringBuilder(30);
                StringBuilder alias_prod_buff=new StringBuilder(30);

                sql="SELECT product from locusall where locusid = ?";
                st = conn.prepareStatement(sql);
                st.setString(1, locusid);
                ResultSet rs = st.executeQuery();
                if (rs.next()) {
                    String prod=rs.getString(1);
                    syn_html=syn_html+ "<tr><td width=5></td><td align=left valign=top ><b>Product:</b></td>" +
                    " <td align=left valign=top >"+prod+"<br></td></tr>";
                }
                rs.close();  
                sql="SELECT descr, alias from locusalias where locusid = ?";
                // The product statement is closed before st takes the alias query, so only one
                // statement is open at a time.
                st.close();
                st = conn.prepareStatement(sql);
                st.setString(1, locusid);
                rs = st.executeQuery();
                while (rs.next()) {
                    String descr=rs.getString(1);
                    String alias=rs.getString(2);
                    // A descr containing ALIAS_SYMBOL wins over ALIAS_PROT. For example, alias
                    // "ABC" with that descr adds "ABC<br>" to Alternate Symbols.
                    if(descr.indexOf("ALIAS_SYMBOL")!=-1)
                        alias_sym_buff.append(alias+ "<br>");
                    else if(descr.indexOf("ALIAS_PROT")!=-1)
                        alias_prod_buff.append(alias+ "<br>");
                }
                rs.close(); 
                if ( st != null )
                    st.close();
                
                // An empty buffer leaves its table cell blank rather than omitting the row.
                alias_sym=alias_sym_buff.toString();
                alias_prod=alias_prod_buff.toString();

                syn_html=syn_html+"<tr><td width=5></td><td align=left valign=top ><b>Alternate Symbols:</b></td>" + 
                "<td align=left valign=top >"+alias_sym+"</td></tr>" +
                "<tr><td width=5></td><td align=left valign=top ><b>Alias:</b></td>" +
                "<td align=left valign=top >"+alias_prod+"</td></tr></table></HTML>";

                edPane.setText(syn_html);
            }

            else if(cmd.equals(PATHWAY)){
                // Same count-then-list pattern as the other reference branches. The weblink column
                // is used as the href exactly as stored.
                st = conn.prepareStatement("select count(*) from locuskegglink where locusid = ?");
                st.setString(1, locusid);
                ResultSet rs = st.executeQuery();
                rs.next();
                int count=rs.getInt(1);
                if(count!=0){ 
                    String pw_html="<HTML> <head><Font face=Verdana size=4><STRONG> "+g_name+" : KEGG Pathway </STRONG></FONT></head>"+
                    "<table border=0 width=460 cellpadding=2 cellspacing=0> "; 

                    sql="SELECT pathway, weblink from locuskegglink where locusid = ?";
                    if ( rs != null )	rs.close();
                    st.close();
                    st = conn.prepareStatement(sql);
                    st.setString(1, locusid);
                    rs = st.executeQuery();
                    while (rs.next()) {
                        String pathway=rs.getString(1);
                        String weblink=rs.getString(2);
                        pw_html=pw_html+ "<td align=left><ul><li><a href="+weblink+">"+pathway+ 
                        "</a></li></ul></td></tr>"; 
                    }
                    pw_html=pw_html+"</table></HTML>";
                    edPane.setText(pw_html);
                }
                else
                    edPane.setText("No records for pathway right now");
                rs.close(); 
                if ( st != null )
                    st.close();

            }
            else if(cmd.equals(PROTEIN_FUNCTION)){
                // The heading and query use the entry name found at the start. When proteinlib has
                // no row, the pane shows just the heading and the opened table.
                String func_html="<HTML> <head><Font face=Verdana size=4><STRONG> " +
                        entry_name+" : Functions </STRONG></FONT></head>"+
                        "<br><table border=0 width=460 cellpadding=2 cellspacing=0> ";            	
                sql="Select functions from proteinlib where swissprot_entry_name = ?";
                st = conn.prepareStatement(sql);
                st.setString(1, entry_name);
                ResultSet rs = st.executeQuery();
                    if (rs.next()) {
                            String functions=rs.getString(1);
                            func_html=func_html+ " <tr><td align=left valign=top ><b>Protein Functions :</b></td>" +
                            " <td align=left valign=top >"+functions+"<br></td></tr> </table></HTML>";
                    }
                rs.close(); 
                if ( st != null )
                    st.close();
                edPane.setText(func_html);
            }
            else if(cmd.equals(PROTEIN_SEQUENCE)){
                String seq_html="<HTML> <head><Font face=Verdana size=4><STRONG> "+entry_name+
                " Protein Sequences </STRONG></FONT></head>";

                // Each sequence row is inserted into the page as-is, inside a new table row. The
                // whole page is closed with a single end tag after the loop.
                sql="Select sequences from SWISSPROT_SEQ where swissprot_entry_name = ?";
                st = conn.prepareStatement(sql);
                st.setString(1, entry_name);
                ResultSet rs = st.executeQuery();
                while (rs.next()){
                    String sequence = rs.getString(1);

                    String seq="<table><tr><td width=5></td> "+
                    sequence+
                    "<td align=left valign=middle >" ;                   
                    seq_html=seq_html+seq;
                }
                rs.close(); 
                if ( st != null )
                    st.close();

                seq_html=seq_html+"</table></HTML>";
                edPane.setText(seq_html);
            }
            else if(cmd.equals(PROTEIN_SYNONYMS)){
                // Three lookups by entry name fill three buffers. Descriptions follow the orders
                // column and are joined with no separator, while gene names and accession numbers
                // get one line each.
                StringBuilder pnames_buff=new StringBuilder(100);
                StringBuilder gnames_buff=new StringBuilder(30);
                StringBuilder acc_buff=new StringBuilder(30);

                sql="Select description from swissprot_de where swissprot_entry_name = ? order by orders ";
                st = conn.prepareStatement(sql);
                st.setString(1, entry_name);
                ResultSet rs = st.executeQuery();
                while (rs.next())
                    pnames_buff.append(rs.getString(1));
                rs.close(); 

                sql="select genename from swissprot_gn where swissprot_entry_name = ?";
                // Each st.close() before a new prepareStatement releases the previous query's
                // statement. Only the last one is closed by the check after the loops.
                st.close();
                st = conn.prepareStatement(sql);
                st.setString(1, entry_name);
                rs = st.executeQuery();
                while (rs.next()){
                    gnames_buff.append(rs.getString(1));
                    gnames_buff.append("<br>");
                }
                rs.close(); 

                sql="select swissprot_acc_number from swissprot_ac where swissprot_entry_name = ?";
                st.close();
                st = conn.prepareStatement(sql);
                st.setString(1, entry_name);
                rs = st.executeQuery();
                while (rs.next()){
                    acc_buff.append(rs.getString(1));
                    acc_buff.append("<br>");
                }
                rs.close(); 
                if ( st != null )
                    st.close();

                // The page is assembled only after all three queries finish, so an SQLException in
                // any of them leaves the pane without this section.
                String syn_html="<HTML> <head><Font face=Verdana size=4><STRONG> "+entry_name+" : Protein & Synonyms </STRONG></FONT></head>"+
                "<br><table border=0 width=460 cellpadding=2 cellspacing=0> ";

                syn_html=syn_html+"<tr><td align=left valign=top ><b>Protein descriptions :</b></td>" +
                " <td align=left valign=top >"+pnames_buff.toString()+"<br></td></tr>";

                syn_html=syn_html+ "<tr><td align=left valign=top ><b>Gene Names :</b></td>" +
                " <td align=left valign=top >"+gnames_buff.toString()+"<br></td></tr>";

                syn_html=syn_html+ "<tr><td align=left valign=top ><b>SwissProt Accession Numbers :</b></td>" +
                " <td align=left valign=top >"+acc_buff.toString()+"<br></td></tr>";
                syn_html=syn_html+"</table></HTML>";

                edPane.setText(syn_html); 

            }
        }
        catch (SQLException se) {
            // The dialog is parented to the pane. It shows the driver message followed by the text
            // last stored in sql.
            JOptionPane.showMessageDialog(edPane, se.getMessage() + "Exception when query ="+sql);
        }

        // Only ACTIVATED events, meaning clicks, open a link. Hover enter and exit events are
        // ignored. getDescription gives the href text as written in the HTML, which is passed to
        // Utils.openBrowser.
        edPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent he){
                String tye=he.getEventType().toString();
                if(tye.equals("ACTIVATED")) {
                    String url=he.getDescription();
                    Utils.openBrowser(url);
                }
            }
        });
        return scrollPane;
    }

    /**
     * Lists HomoloGene commentary rows whose title equals cmd for the given homologene id. Each
     * row becomes a link line and a description line under a heading and a fixed explanatory
     * sentence chosen by cmd.
     */
    public static final JScrollPane displayHomoMoreInfo( ConnectionHandler connHandler, 
        String cmd, String hgid){
        JEditorPane edPane = new JEditorPane();
        edPane.setContentType("text/html");
        edPane.setEditable(false);
        edPane.setPreferredSize(new Dimension(400,300));

        String sql="select link_text, link_url, description, provider, tax_id from "+
        "HOMOLOGENE_COMMENTARY  where homologene_id = ? and title = ?";
        Statement st = null;                                
        String more_descr="";

        try{
            Connection conn = connHandler.getConnection();
            // A plain Statement is created first and then closed once the prepared statement
            // exists. st is then pointed at the prepared statement so the close after the loop
            // releases it.
            st = conn.createStatement();

            // Each known label gets its own explanatory sentence. Any other cmd gets an empty
            // string but still runs the query with cmd as the title.
            if(cmd.equals(HOMO_PHENO))
                more_descr="Phenotypic information for the genes " +
                    "in this extry imported from model organism databases.";
            else if(cmd.equals(HOMO_DOMAIN))
                more_descr="Conserved Domains from CDD found in protein sequences by rpsblast searching.";
            else if(cmd.equals(HOMO_RESOURCES))
                more_descr="Links to curated and computed homology information found in other databases.";
            else if(cmd.equals(HOMO_UNIGENE))
                more_descr="Links to groups of transcribed sequences established by tblastn searching of UniGene.";

            String seq_html="<HTML> <head><Font face=Verdana size=4><STRONG> "+ "HomoloGene "+hgid+" : "+ cmd+
                " </STRONG></FONT></head>"+"<br>"+more_descr+
                "<table border=0 width=400 cellpadding=2 cellspacing=0> ";            	

            PreparedStatement ps = conn.prepareStatement(sql);
            st.close();
            st = ps;
            ps.setString(1, hgid);
            ps.setString(2, cmd);
            ResultSet rs = ps.executeQuery();
            while (rs.next()){
                String link_text = rs.getString(1);
                String link_url = rs.getString(2);
                String description = rs.getString(3);
                String provider = rs.getString(4);
                // provider and tax_id are read for each row but do not appear in the output.
                String tax_id=rs.getString(5);

                String seq="<tr><td width=5> "+
                    "<a href="+link_url+">" +link_text+ "</a></td> " + 
                    "<tr><td width=5> "+
                    "<font class=bodytext>"+description+"</font></td>" ;
                seq_html=seq_html+seq;
            }
            rs.close(); 
            if ( st != null )
                st.close();

            seq_html=seq_html+"</table></HTML>";
            edPane.setText(seq_html);
        }
        catch (SQLException se) {
            // With a null parent, the dialog is shown with no owner window instead of over the
            // pane.
            JOptionPane.showMessageDialog(null, se.getMessage() + "Exception when query ="+sql);
        }                                       

        edPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent he){
                String tye=he.getEventType().toString();
                if(tye.equals("ACTIVATED")){
                    String url=he.getDescription();
                    Utils.openBrowser(url);
                }
            }
        });

        // Unlike displayMoreInfo, the scroll pane is created after the listener, and there is no
        // early return, so every call gets the listener.
        JScrollPane scrollPane = new JScrollPane(edPane);
        return scrollPane;
    }

    /**
     * qtlinfo is split on "::" into the external id, a name used in headings, and a synonym field.
     * The synonyms branch needs three fields and the reference branch needs two, or the array
     * access throws. Because split drops trailing empty strings, "Q1::Name::" yields only two
     * fields. Any other cmd returns an empty pane.
     */
    public static final JScrollPane displayQtlMoreInfo( ConnectionHandler connHandler, 
            String cmd, String qtlinfo){
        JEditorPane edPane = new JEditorPane();
        edPane.setContentType("text/html");
        edPane.setEditable(false);
        edPane.setPreferredSize(new Dimension(400,300));

        String sql="";
        PreparedStatement st = null;                                
        String more_descr="";
        String[] qtl=qtlinfo.split("::");

        if(cmd.equals(QTL_SYNONYMS)){
            String syn_html="<HTML> <head><Font face=Verdana size=4><STRONG> "+ qtl[1]+" : Synonyms </STRONG></FONT></head>"+
                "<br><table border=0 width=460 cellpadding=2 cellspacing=0> ";

            // The synonyms come from the info string itself, with no database access. A blank
            // third field produces an empty table.
            if(qtl[2].trim().length()>0){
                System.out.println("synonyms are " + qtl[2]);
                // split takes a regular expression, in which "|" has special meaning. Replacing it
                // literally with ":" first lets one split handle both separators. For example,
                // "A|B:C" gives the rows A, B and C.
                qtl[2]=qtl[2].replace("|", ":");
                String [] synonyms=qtl[2].split(":");
                for(int i=0;i<synonyms.length; i++)
                    syn_html=syn_html+ "<tr><td align=left valign=top >"+synonyms[i]+"</td></tr>";
            }

            syn_html=syn_html+"</table></HTML>";
            edPane.setText(syn_html); 
        }
        else if(cmd.equals(QTL_REFERENCE)){
            try{
                Connection conn = connHandler.getConnection();

                // The query is qualified with the GeneBank schema and keyed by the external id in
                // the first field.
                sql="SELECT ref_pubmed from GeneBank.QTLS where EXTERNAL_ID=?";
                System.out.println(sql);

                st = conn.prepareStatement(sql);
                st.setString(1, qtl[0]);

                String reftable_html="<HTML><head><Font face=Verdana size=4><STRONG> "+ qtl[1]+" : PubMed Reference IDs"+
                " </STRONG></FONT></head>"+
                "<br><table border=0 width=460 cellpadding=2 cellspacing=0> ";

                String http="http://www.ncbi.nlm.nih.gov/pubmed/";
                ResultSet rs = st.executeQuery();

                while (rs.next()){
                    String pmids=rs.getString(1);
                    if(pmids.trim().length()>0){
                        System.out.println("pubmed ids | are "+ pmids);
                        // As with synonyms, "|" is turned into ";" before splitting. For example,
                        // "111|222" becomes two PubMed links, 111 and 222.
                        pmids=pmids.replace("|", ";");
                        System.out.println("pubmed ids | are "+ pmids);
                        String [] ids=pmids.split(";");
                        for(int i=0;i<ids.length; i++){
                            String td="<tr><td valign=top align=left ><a href="+
                            http+ids[i]+">"+ids[i]+"</a></td><tr>";
                            reftable_html=reftable_html+td;
                        }
                    }
                }
                // Rows whose id text is blank add nothing, so a QTL without references shows only
                // the heading.
                reftable_html=reftable_html+"</table></HTML>";
                System.out.println(reftable_html);
                edPane.setText(reftable_html);
                rs.close(); 
                if ( st != null )
                    st.close();
            }
            catch (SQLException se) {
                JOptionPane.showMessageDialog(null, se.getMessage() + "Exception when query ="+sql);
            }
        }

        edPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent he){
                String tye=he.getEventType().toString();
                if(tye.equals("ACTIVATED")){
                    String url=he.getDescription();
                    Utils.openBrowser(url);
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(edPane);
        return scrollPane;
    }

    /**
     * Maps a homology link label to one or more URLs and opens each one immediately. Lookups that
     * return several rows open several browser pages, and zero rows open nothing with no dialog. A
     * label matching no branch does nothing.
     */
    public static final void openHomoWebLink(
        ConnectionHandler connHandler, 
        String cmd, String hgid){

        String url = null;
        String sql="";
        Statement st = null;
        try { 
            Connection conn = connHandler.getConnection();
            st = conn.createStatement();

            // The HomoloGene page needs only the id passed in, so this branch makes no query.
            if(cmd.equals(HOMOLOGENE)){
                url="http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=homologene&dopt=HomoloGene&list_uids="+hgid;
                openExplore(url);
            }
            else if(cmd.indexOf("Entrez_Gene")!=-1){
                // The species word in the label selects the tax id. It stays -1 when the label
                // names none of Human, Mouse or Rat.
                int taxid=-1;
                if (cmd.indexOf("Human")!=-1)
                    taxid=9606;
                else if(cmd.indexOf("Mouse")!=-1)
                    taxid=10090;
                else if(cmd.indexOf("Rat")!=-1)
                    taxid=10116;
                sql="SELECT locusid from homologene_gene where homologene_id = ?"+
                " and tax_id = ?";
                // The prepared statement replaces the plain one in st, so the close at the end of
                // the try releases it.
                PreparedStatement ps = conn.prepareStatement(sql);
                st.close();
                st = ps;
                ps.setString(1, hgid);
                ps.setInt(2, taxid);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    url="http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?" +
                        "db=gene&cmd=Retrieve&dopt=Graphics&list_uids="+ rs.getString(1);
                    openExplore(url);
                }
                rs.close(); 
            }
            else if(cmd.indexOf("NCBI")!=-1){
                int taxid=-1; 
                String cat="";
                if (cmd.indexOf("Human")!=-1)
                    taxid=9606;
                else if(cmd.indexOf("Mouse")!=-1)
                    taxid=10090;
                else if(cmd.indexOf("Rat")!=-1)
                    taxid=10116;	

                // Two separate ifs, not else-if: a label containing Protein selects protgi and a
                // protein URL prefix, and one containing GeneBank selects genegi and a nucleotide
                // prefix.
                if(cmd.indexOf("Protein")!=-1){
                    cat="protgi";
                    url="http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?dopt=GenPept&cmd=Retrieve&db=protein&list_uids=";
                }
                if(cmd.indexOf("GeneBank")!=-1){ 
                    cat="genegi";
                    url="http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?db=Nucleotide&dopt=GenBank&val=";
                }	
                // The prefix is saved so each row's id is appended to the same base. Without it,
                // the second row would be appended to the first row's full URL.
                String base_url=url;

                // A column name cannot be a bind parameter, so cat is concatenated into the SQL.
                // It holds only one of the two literals above or stays empty.
                sql="SELECT "+cat+" from homologene_gene where homologene_id = ?"+
                " and tax_id = ?";
                PreparedStatement ps = conn.prepareStatement(sql);
                st.close();
                st = ps;
                ps.setString(1, hgid);
                ps.setInt(2, taxid);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    url=base_url+rs.getString(1);
                    openExplore(url);
                }
                rs.close(); 
            }
            else if(cmd.equals(HOMO_OMIM)){
                // The OMIM, MGI and CDD branches differ only in the provider literal. Each opens
                // every stored link_url for the homologene id.
                sql="SELECT link_url from homologene_commentary where " +
                    "homologene_id = ? and provider = 'OMIM'";
                PreparedStatement ps = conn.prepareStatement(sql);
                st.close();
                st = ps;
                ps.setString(1, hgid);
                ResultSet rs = ps.executeQuery();
                while (rs.next()){
                    url=rs.getString(1);
                    openExplore(url);
                }
                rs.close(); 	
            }
            else if(cmd.equals(HOMO_MGI)){
                sql="SELECT link_url from homologene_commentary where " +
                "homologene_id = ? and provider = 'MGI'";
                PreparedStatement ps = conn.prepareStatement(sql);
                st.close();
                st = ps;
                ps.setString(1, hgid);
                ResultSet rs = ps.executeQuery();
                while (rs.next()){    
                    url=rs.getString(1);
                    openExplore(url);
                }
                rs.close(); 	
            }
            else if(cmd.equals(HOMO_CDD)){
                sql="SELECT link_url from homologene_commentary where " +
                    "homologene_id = ? and provider = 'CDD'";
                PreparedStatement ps = conn.prepareStatement(sql);
                st.close();
                st = ps;
                ps.setString(1, hgid);
                ResultSet rs = ps.executeQuery();
                while (rs.next()){
                    url=rs.getString(1);
                    openExplore(url);
                }
                rs.close(); 	
            }
            // This closes whichever statement st refers to last: the plain one for the HomoloGene
            // branch, or the prepared one from a query branch.
            if ( st != null )
                st.close();
        }
        catch (SQLException se) {
            JOptionPane.showMessageDialog(null, se.getMessage() + "Exception when query ="+sql);
        }
    }

    /**
     * snpinfo is split on "::". The first field is the rs id, and for UCSC the second and third
     * fields are the chromosome and position. The trimmed id loses its first two characters, so
     * "rs12345" gives "12345". The first field must therefore have at least two characters, and
     * the Ensembl and HapMap URLs add the rs prefix back.
     */
    public static final void openSNPWebLink(
		ConnectionHandler connHandler, 
		String cmd, String snpinfo){
	String url = null;
        String []snp=snpinfo.split("::");
        String snp_id_num=snp[0].trim().substring(2);

        if(cmd.equals(SNP_DBSNP)){
            url="http://www.ncbi.nlm.nih.gov/SNP/snp_ref.cgi?rs=" + snp_id_num;
            openExplore(url);
        }
        else if(cmd.equals(SNP_ENSEMBL_SNPVIEW)){
            url="http://www.ensembl.org/Homo_sapiens/Variation/Summary?v=rs"+snp_id_num;
            openExplore(url);
        }
        else if(cmd.equals(SNP_HAPMAP_2_3)){
            url="http://www.hapmap.org/cgi-perl/gbrowse/hapmap27_B36/?name=rs"+snp_id_num;
            openExplore(url);
        }
        else if(cmd.equals(SNP_HAPMAP_3ONLY)){
            url="http://www.hapmap.org/cgi-perl/gbrowse/hapmap3r2_B36/?name=rs"+snp_id_num;
            openExplore(url);
        }
        else if(cmd.equals(SNP_UCSC_BROWSER)){
        	try {
                // The UCSC view spans 10000 bases on each side of the position, with the start
                // clamped to 1. Position 5000 gives 1-15000 and position 50000 gives 40000-60000.
                // Only this branch parses a number, so only it can raise NumberFormatException,
                // which is reported in a dialog.
                int pos=Integer.parseInt(snp[2]);
                int pos1=pos-10000;
                int pos2=pos+10000;
                if(pos1<1)
                	pos1=1;
                url="http://genome.ucsc.edu/cgi-bin/hgTracks?" +
                        "hgsid=107216363&position="+snp[1]+":"+pos1+"-"+pos2;
                openExplore(url);   
        	}
        	catch (NumberFormatException nbe) {
        		JOptionPane.showMessageDialog(null, nbe.getMessage() + " Exception when open links for "+snpinfo);
        	}
        }
    }
    
    /**
     * qtlinfo is split on "::". The first field is the external id and the second is an Entrez
     * gene id. Each label checks that its id is usable and otherwise shows a dialog naming the
     * external id instead of opening a page.
     */
    public static final void openQTLWebLink(
            ConnectionHandler connHandler,
            String cmd, String qtlinfo){
	        String url = null;
	        String []qtl=qtlinfo.split("::");
	
	        if(cmd.equals(QTL_MGI)){
	            if(qtl[0].startsWith("MGI:")){
	            	url="http://www.informatics.jax.org/searches/accession_report.cgi?id=" + qtl[0];
	            	openExplore(url);
	            }
	            else
	            	JOptionPane.showMessageDialog(null, "NO MGI Report for this QTL -- " + qtl[0]);
	        }
	        else if(cmd.equals(QTL_NCBI)){
	            // The second field must be non-blank and not the literal text "null" before it is
	            // used as the gene id.
	            if(qtl[1].trim().length()>0 && !qtl[1].equalsIgnoreCase("null")){
	                url="http://www.ncbi.nlm.nih.gov/sites/entrez?db=gene" +
	                "&cmd=Retrieve&dopt=Graphics&list_uids="+qtl[1];
	                openExplore(url);
	            }
	            else
	        	    JOptionPane.showMessageDialog(null, "NO Entrez Gene Report for this QTL -- " + qtl[0]);
	        }
	        else if(cmd.equals(QTL_RGD)){
	        	if(qtl[0].startsWith("RGD:")){
	        		// The "RGD:" prefix is stripped for the report URL, so "RGD:1234" becomes
	        		// 1234. MGI ids keep their "MGI:" prefix.
	        		url="http://rgd.mcw.edu/objectSearch/qtlReport.jsp?rgd_id="+qtl[0].substring("RGD:".length());
	        		openExplore(url);
	        	}
	            else
	        	    JOptionPane.showMessageDialog(null, "NO RGD Report for this QTL -- " + qtl[0]);
	        }
	 }

    /**
     * Each id from the gene object is cut to its part before the first ';'. A missing entry name
     * is looked up from the locus id. The branch for cmd then sets url, sometimes after a one-row
     * query. The single openExplore call at the end opens the URL or reports that no link exists.
     * The microRNA and map branches can return early and skip that call.
     */
    public static final void openWebLink(ConnectionHandler connHandler, 
        String cmd, LibraryGeneIds gene){
        String genebank_acc=firstToken(gene.getGeneBankAcc());
        String locusid=firstToken(gene.getLocusId());
        String genename=firstToken(gene.getGenename());
        String unigeneid=firstToken(gene.getUnigeneId());
        String entry_name=firstToken(gene.getSwissEntryName());
        String acc_number=firstToken(gene.getSwissAccNumber());
        String homoid=firstToken(gene.getHomoId());
        String ipi=firstToken(gene.getIpi());
        String org=gene.getOrg();

        String url = null;
        String sql="";
        Statement st = null;

        try{
        	Connection conn = connHandler.getConnection();
        	System.out.println("locusid="+locusid+" entry_name="+entry_name);
            // The entry name is filled in only when a locus id exists and no entry name came with
            // the gene. SwissProt, 2D-PAGE, PDB, Pfam and SMART all depend on it.
            if(locusid!=null && entry_name==null){
              	String nls="select swissprot_entry_name from locus_gn_swiss_ac where locusid=? and rownum=1 ";
                entry_name=getStringFromSql(nls,locusid,conn);
                System.out.println("noew locusid="+locusid+" entry_name="+entry_name);
            }
            	 
            st = conn.createStatement();
            // Most branches use startsWith, so their order matters: the first label that is a
            // prefix of cmd wins.
            if(cmd.startsWith(ENTREZ_GENE)){
                if(locusid!=null){
                    url="http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?db=gene&cmd=Retrieve&"+
                        "dopt=Graphics&list_uids="+locusid;
                }
            }
            else if(cmd.startsWith(UNISTS)){
                if(locusid!=null){
                    url="http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?db=gene&cmd=Display&"+
                        "dopt=gene_unists&from_uid="+locusid;
                }
            }
            else if(cmd.startsWith(HOMOLOGENE)){
                // A stored HomoloGene id is used directly. Otherwise the first homologene_gene row
                // for the locus supplies it, and no row leaves url null.
                if(homoid!=null){
                    url="http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=homologene&dopt=HomoloGene&list_uids="+homoid;
                }
                else if(locusid!=null){
                    sql="SELECT homologene_id from homologene_gene where locusid = ?";
                    PreparedStatement ps = conn.prepareStatement(sql);
                    st.close();
                    st = ps;
                    ps.setString(1, locusid);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next())
                    url="http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=homologene&"+
                    "dopt=HomoloGene&list_uids="+ rs.getString(1);
                    rs.close(); 
                    System.out.println("sql="+sql+", url="+url);
                }
            }
            else if(cmd.startsWith(UNIGENE)){
                if(unigeneid!=null){
                    // The UniGene id is cut as two species letters, one skipped character and the
                    // cluster number, so "Hs.12345" gives ORG=Hs and CID=12345. The id needs at
                    // least three characters.
                    String sp=unigeneid.substring(0,2);
                    String num=unigeneid.substring(3);
                    url="http://www.ncbi.nlm.nih.gov/UniGene/clust.cgi?ORG="+sp+"&CID="+num;
                    System.out.println("unigene url = "+url);
                }
            	else if(locusid!=null){
                    url="http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?itool=gene_full_report&"+
                        "db=gene&cmd=Display&dopt=gene_unigene&from_uid="+locusid;
                }
            }
            else if(cmd.startsWith(OMIM)){
                if(locusid!=null){
                    sql="SELECT omim from locusomim where locusid = ? ";
                    PreparedStatement ps = conn.prepareStatement(sql);
                    st.close();
                    st = ps;
                    ps.setString(1, locusid);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        url="http://www.ncbi.nlm.nih.gov/entrez/dispomim.cgi?id="+rs.getString(1);
                    }
                    rs.close();
                }
            }
            else if(cmd.startsWith(GENECARD)){
                if(genename!=null){
                	// The gene name is sent in upper case. The SwissProt fallback below also looks
                	// up proteinlib by the upper-cased name.
                	url="http://www.genecards.org/cgi-bin/carddisp.pl?gene="+genename.toUpperCase();
                }
            }
            else if(cmd.startsWith(SWISSPROT)){
            	// The entry name is preferred, then the accession number, then the first
            	// proteinlib accession found by gene name. Each form is appended to the same
            	// UniProt path.
            	if(entry_name!=null){
            		url="http://www.uniprot.org/uniprot/"+ entry_name;
            	}
            	else if(acc_number!=null){
                    url="http://www.uniprot.org/uniprot/"+ acc_number;
                }
                else if (genename!=null){
                    sql="SELECT SWISSPROT_ACC_NUMBER from proteinlib where genename = ?";
                    PreparedStatement ps = conn.prepareStatement(sql);
                    st.close();
                    st = ps;
                    ps.setString(1, genename.toUpperCase());
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        String swissid=rs.getString(1);
                        url="http://www.uniprot.org/uniprot/"+ swissid;
                    }
                    rs.close(); 
                }
            }
            else if(cmd.startsWith(GDB)){
                if(genename!=null){
                    url="http://www.gdb.org/gdb-bin/genera/genera/hgd/" +
                        "GenomicSegment?!action=query&displayName="+genename;
                }
            }
            else if(cmd.startsWith(IPI)){
                if(ipi!=null){
	                url="http://srs.ebi.ac.uk/srsbin/cgi-bin/wgetz?-e+[IPI-AllText:'"+ipi+"']+-vn+0";
                }
                else if (locusid!=null){
                    sql="SELECT ipiname from IPI where locusid = ?";
                    PreparedStatement ps = conn.prepareStatement(sql);
                    st.close();
                    st = ps;
                    ps.setString(1, locusid);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        url="http://srs.ebi.ac.uk/srsbin/cgi-bin/wgetz?-e+[IPI-AllText:'"+rs.getString(1)+"']+-vn+0";
                    }
                    rs.close(); 
                }
            }
            else if(cmd.startsWith(KEGG)){
                // The KEGG organism code comes from the first letter of org: M gives mmu, R gives
                // rno and H gives hsa. Any other letter leaves the code empty, and org must not be
                // null.
                if(locusid!=null){
                    String korg="";
                    if(org.startsWith("M"))
                        korg="mmu";
                    else if(org.startsWith("R"))
                        korg="rno";
                    else if(org.startsWith("H"))
                        korg="hsa";
                    url="http://www.genome.jp/dbget-bin/www_bget?"+korg+":"+locusid;   
                }
            }
            else if(cmd.startsWith(GENEBANK_LINK)){
                if(genebank_acc!=null){
                    url = "http://www.ncbi.nlm.nih.gov/entrez/viewer.fcgi?val="+ genebank_acc +
                    "&db=Nucleotide&dopt=GenBank";
                }
                else
                    JOptionPane.showMessageDialog(null, "Try use Genbank Sequence from More box on the left. " +
                            "GeneBank link is only available when genebankacc data is shown on the table");
            }
            else if(cmd.startsWith(SWISS_2DPAGE)){
                if(entry_name!=null)
                    url="http://us.expasy.org/cgi-bin/nice2dpage.pl/def?"+entry_name;
            }
            else if (cmd.startsWith(PDB)){
                if(entry_name!=null){
                    // PDB, Pfam and SMART each read SWISSPROT_DBREF for the entry name. PDB and
                    // SMART take SECONDARY_ID, Pfam takes PRIMARY_ID, and only the first matching
                    // row is used.
                    sql="Select SECONDARY_ID from SWISSPROT_DBREF where entry_name = ?"
                            +" and DATABASE_ID = 'HSSP'";
                    PreparedStatement ps = conn.prepareStatement(sql);
                    st.close();
                    st = ps;
                    ps.setString(1, entry_name);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()) {
                        url="http://www.rcsb.org/pdb/cgi/explore.cgi?pdbId="+rs.getString(1); 
                    }
                    rs.close();    
                }
            }
            else if (cmd.startsWith(PFAM)){
                if(entry_name!=null){
                    sql="Select PRIMARY_ID from SWISSPROT_DBREF where entry_name = ?"
                            +" and DATABASE_ID = 'Pfam'";
                    PreparedStatement ps = conn.prepareStatement(sql);
                    st.close();
                    st = ps;
                    ps.setString(1, entry_name);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()){    
                    url="http://www.sanger.ac.uk/cgi-bin/Pfam/getacc?"+rs.getString(1);
                    }
                    rs.close();    
                }
            }
            else if (cmd.startsWith(SMART)){
                if(entry_name!=null){
                    sql="Select SECONDARY_ID from SWISSPROT_DBREF where entry_name = ?"
                            +" and DATABASE_ID = 'SMART'";
                    PreparedStatement ps = conn.prepareStatement(sql);
                    st.close();
                    st = ps;
                    ps.setString(1, entry_name);
                    ResultSet rs = ps.executeQuery();
                    if (rs.next()){
                        url="http://smart.embl-heidelberg.de/smart/do_annotation.pl?" +
                            "BLAST=DUMMY&DOMAIN="+rs.getString(1); 
                    }
                    rs.close();
                }
            }
            else if (cmd.equals(MIRBASE) || cmd.equals(MICROCOSM) || cmd.equals(MICRORNA_ORG) || cmd.equals(TARGETSCAN)){
                // The gene description must start with the word "microrna", in any case, and the
                // second space-separated word becomes the name. "microRNA 21" yields "21". Any
                // other or blank description shows a dialog and returns without calling
                // openExplore.
                String _description=gene.getDescription();
                Boolean isMicroRNA=true;
                if ((_description!=null) && (_description.trim().length()>0)){
                	String [] _ts=_description.split(" ");
                	if(_ts[0].equalsIgnoreCase("microrna")){
                		_description=_ts[1];
                	}else{
                		isMicroRNA=false;
                	}
                }else{
                	isMicroRNA=false;
                }
                if(isMicroRNA){
                  	String _speciesName="";
                  	String _taxID="";
                  	// The organism name selects the species prefix and the tax id sent to
                  	// microrna.org. An unrecognised organism leaves both empty.
                  	if(org.equalsIgnoreCase("Homo sapiens")){
                   		_speciesName="hsa";
                   		_taxID="9606";
                   	}else if(org.equalsIgnoreCase("Mus musculus")){
                   		_speciesName="mmu";
                   		_taxID="10090";
                   	}else if(org.equalsIgnoreCase("Rattus norvegicus")){
                   		_speciesName="rno";
                   		_taxID="10116";
                   	}
                  	String mirna_name=_speciesName;
                   	// A name starting with a digit 1-9 gets "-miR-" inserted, so hsa plus "21"
                   	// gives "hsa-miR-21". Other names only get a dash, so "let-7a" gives
                   	// "hsa-let-7a". The label then picks which site receives the name, with
                   	// miRBase as the fallback.
                   	if(_description.matches("^[1-9].*"))
                   		mirna_name+=("-miR-"+_description);
                   	else
                   		mirna_name+=("-"+_description);
                   	if(cmd.equals(MICROCOSM)){
                   		url="http://www.ebi.ac.uk/enright-srv/microcosm/cgi-bin/targets/v5/hit_list.pl?genome_id=native&mirna_id="+mirna_name;
                   	}else if(cmd.equals(MICRORNA_ORG)){
                   		url="http://www.microrna.org/microrna/getTargets.do?matureName="+mirna_name+"&organism="+_taxID; 
                   	}else if (cmd.equals(TARGETSCAN)){
                   		url="http://www.targetscan.org/cgi-bin/targetscan/vert_50/targetscan.cgi?mirg="+mirna_name;
                   	}else{
                   		url="http://www.mirbase.org/cgi-bin/mirna_entry.pl?acc="+mirna_name;
                   	}
                }else{
                	JOptionPane.showMessageDialog(null, "This gene is not the microRNA and has no "+cmd+" link.");
                	return;
                }
            }
            else if (cmd.equals(MAP)){
                // Human is the default species. The first locusrefseq row supplies the RefSeq
                // accession and tax id, which picks the Ensembl species path. With no row, or a
                // zero tax id, a dialog is shown and the method returns. With no locus id, url
                // stays null.
                String species="Homo_sapiens";
                if (locusid!=null){
                    sql = "SELECT refseq, tax_id from locusrefseq Where locusid = ?";
                    PreparedStatement pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, locusid);
                    ResultSet rs = pstmt.executeQuery();
                    int taxid=0; String refseq=null;
                    if (rs.next()){
                    	refseq=rs.getString(1);
                        taxid=rs.getInt(2);
                    }
                    rs.close();
                    if (taxid==9606)
                    	species="Homo_sapiens";
                    else if (taxid==10090)
                    	species="Mus_musculus";
                    else if (taxid==10116)
                    	species="Rattus_norvegicus";
                    if (refseq == null || taxid == 0){
                    	JOptionPane.showMessageDialog(null, "This record doesn't have the chromosomal map." );
                    	return;
                    }
                    url="http://www.ensembl.org/"+species+"/contigview?geneid="+refseq;
                }
            }
            // This closes the statement st points to last, either the one created above or the
            // prepared statement a branch swapped in.
            if ( st != null )
                st.close();
        }
        catch (SQLException se) {
            // After the dialog, control still reaches openExplore with whatever url was set before
            // the failure.
            JOptionPane.showMessageDialog(null, se.getMessage() + "Exception when query ="+sql);
        }

        LibraryUtils.openExplore(url);                              
    }

    /**
     * A null url shows an information dialog instead of opening the browser. Every open*WebLink
     * method hands its final URL here.
     */
    public static void openExplore(String url){
        if(url!=null)
            Utils.openBrowser(url);
        else
            JOptionPane.showMessageDialog(null,
                "No link is associated with this gene","No Link",JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Keeps the text before the first ';': "NM_1;NM_2" gives "NM_1". Null, and text with no ';',
     * come back unchanged, and ";X" gives an empty string.
     */
    public static final String firstToken(String s){
        if(s!=null && s.indexOf(";")!=-1){
            s=s.substring(0, s.indexOf(";"));
        }
        return s;
    }

    /**
     * Binds param as the only placeholder and returns the first column of the first row, or null
     * when there are no rows. The finally block closes the prepared statement even when the query
     * throws, and the exception then passes to the caller.
     */
    private static String getStringFromSql(String sql, String param, Connection conn) throws SQLException{
        PreparedStatement ps = conn.prepareStatement(sql);
        try{
            ps.setString(1, param);
            ResultSet rs = ps.executeQuery();
            String value = rs.next() ? rs.getString(1) : null;
            rs.close();
            return value;
        }
        finally{
            ps.close();
        }
    }

}
