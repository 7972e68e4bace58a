/*
 * Reads a tagged flat text file of locus records, keeps only human, mouse and rat entries, and
 * inserts one LOCUS row per kept record through the server-side default JDBC connection. A record
 * starts at a line beginning with "LOCUSID" and ends at a line beginning with ">>". Each field's
 * value is the text after the first colon, and tags that can repeat are joined with semicolons.
 * The static connection is opened in the try body and committed and closed there, then again in
 * the finally block, with commits every hundredth counted record in between. A log file gets the
 * accumulated insert errors, a done banner, the counts and the elapsed time.
 */
package NCTR.app.arraytrack.vs2.javaprocedures;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

public class ImportLocus
{

    public ImportLocus()
    {
    }

    /**
     * Takes the path of the input text file and the path of the log file to create. Checked
     * database and IO failures are caught here and reported to the console and the log rather than
     * thrown.
     */
    public static void importLocus(String infile_name, String logfile_name)
    {
        long starttime = System.currentTimeMillis();
        String line = null;
        // Counts every line read, including those consumed by the inner loops, so error entries
        // can name the line where a record ended.
        int linecounter = 0;
        // Counts every LOCUSID line, including records later skipped for their organism, and
        // drives the every-100 commit test.
        int recordcounter = 0;
        int badLOCrecords = 0;
        // Stays -1 until the first record is parsed, so the final log line shows -1 if no record
        // was reached.
        long locus_id = -1L;
        long tax_id = -1L;
        StringBuffer chr_buffer = new StringBuffer(20);
        StringBuffer ec_buffer = new StringBuffer(20);
        StringBuffer pw_buffer = new StringBuffer(50);
        StringBuffer go_buffer = new StringBuffer(50);
        StringBuffer uni_buffer = new StringBuffer(20);
        StringBuffer omim_buffer = new StringBuffer(20);
        PreparedStatement loc_pst = null;
        BufferedReader br = null;
        BufferedWriter bw = null;
        // Collects the text of every failed insert and of any fatal exception; it is written to
        // the log near the end.
        StringBuffer errorMessage = new StringBuffer(200);
        try
        {
            con = DriverManager.getConnection("jdbc:default:connection:");
            // With autocommit off, inserted rows become permanent only at the explicit commits
            // below.
            con.setAutoCommit(false);
            // The fifteen placeholders follow the column order, and the setter indexes in the
            // insert block must match it.
            String sqlstr = "insert /*append*/ into LOCUS (locusid, genename, genetitle, product,  chr, location,  ecnum, organism, sumfunc, summary, pathways,  ontology, unigene, omim, tax_id) ".concat(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            loc_pst = con.prepareStatement(sqlstr);
            br = new BufferedReader(new FileReader(infile_name));
            bw = new BufferedWriter(new FileWriter(logfile_name));
            // The outer loop ignores every line that is not a LOCUSID line, so the remaining lines
            // of a skipped record simply pass through it.
            while((line = br.readLine()) != null)
            {
                linecounter++;
                if(line.startsWith("LOCUSID"))
                {
                    recordcounter++;
                    line.trim();
                    // Parses the number after the first colon, e.g. "LOCUSID: 1017" gives 1017.
                    locus_id = Long.parseLong(line.substring(line.indexOf(":") + 1).trim());
                    // skip forward to the organism line of this record
                    while(((line = br.readLine()) != null) && !line.startsWith("ORGANISM:"))
                    {
                        ;
                    }
                    // The organism text is both the filter key and the value bound to the organism
                    // column.
                    String org = line.substring(line.indexOf(":") + 1).trim();
                    // Records of any other organism are dropped here without being counted as bad.
                    if(!(org.startsWith("Homo ") || org.startsWith("Mus ") || org.startsWith("Rattus")))
                    {
                        continue;
                    }
                    // Maps the organism prefix to its taxonomy identifier: 9606 for human, 10090
                    // for mouse, 10116 for rat.
                    if(org.startsWith("Homo "))
                    {
                        tax_id = 9606L;
                    }
                    else if(org.startsWith("Mus "))
                    {
                        tax_id = 10090L;
                    }
                    else if(org.startsWith("Rattus"))
                    {
                        tax_id = 10116L;
                    }
                    String genename = "";
                    String title = "";
                    String prod = "";
                    String chr = "";
                    String ec = "";
                    String pw = "";
                    String sumfunc = "";
                    String sum = "";
                    String pref_genename = "";
                    String pref_title = "";
                    String unigene = "";
                    String omim = "";
                    // Fresh buffers per record keep repeated-tag values from one locus out of the
                    // next.
                    chr_buffer = null;
                    chr_buffer = new StringBuffer(20);
                    ec_buffer = null;
                    ec_buffer = new StringBuffer(20);
                    pw_buffer = null;
                    pw_buffer = new StringBuffer(50);
                    go_buffer = null;
                    go_buffer = new StringBuffer(50);
                    uni_buffer = null;
                    uni_buffer = new StringBuffer(20);
                    omim_buffer = null;
                    omim_buffer = new StringBuffer(20);
                    // Holds only the first map position; a later MAP line in the same record
                    // overwrites it.
                    String loc = "";
                    // The counter is already at least 1 here, so the comparison is always true and
                    // only serves to count each line read.
                    while(((line = br.readLine()) != null) && (linecounter++ > 0))
                    {
                        // The ">>" line closes the record; reaching end of file also ends the loop
                        // and the partial record is still inserted.
                        if(line.startsWith(">>"))
                        {
                            break;
                        }
                        else if(line.startsWith("OFFICIAL_SYMBOL"))
                        {
                            genename = line.substring(line.indexOf(":") + 1).trim();
                        }
                        else if(line.startsWith("OFFICIAL_GENE_NAME"))
                        {
                            title = line.substring(line.indexOf(":") + 1).trim();
                        }
                        else if(line.startsWith("PREFERRED_SYMBOL"))
                        {
                            pref_genename = line.substring(line.indexOf(":") + 1).trim();
                        }
                        else if(line.startsWith("PREFERRED_GENE_NAME"))
                        {
                            pref_title = line.substring(line.indexOf(":") + 1).trim();
                        }
                        else if(line.startsWith("PREFERRED_PRODUCT"))
                        {
                            prod = line.substring(line.indexOf(":") + 1).trim();
                        }
                        else if(line.startsWith("CHR:"))
                        {
                            // Each value gets a leading separator that is removed after the loop,
                            // e.g. CHR lines "X" and "Y" build ";X;Y", later "X;Y".
                            chr_buffer.append(";");
                            chr_buffer.append(line.substring(line.indexOf(":") + 1).trim());
                        }
                        else if(line.startsWith("MAP:"))
                        {
                            line = line.substring(line.indexOf(":") + 1).trim();
                            // For "MAP: 17q21|C" the first token "17q21" is kept.
                            StringTokenizer tkr = new StringTokenizer(line, "|");
                            if(tkr.hasMoreTokens())
                            {
                                loc = tkr.nextToken();
                            }
                        }
                        else if(line.startsWith("ECNUM"))
                        {
                            ec_buffer.append(";");
                            ec_buffer.append(line.substring(line.indexOf(":") + 1).trim());
                        }
                        else if(line.startsWith("UNIGENE"))
                        {
                            uni_buffer.append(";");
                            uni_buffer.append(line.substring(line.indexOf(":") + 1).trim());
                        }
                        else if(line.startsWith("OMIM"))
                        {
                            omim_buffer.append(";");
                            omim_buffer.append(line.substring(line.indexOf(":") + 1).trim());
                        }
                        else if(line.startsWith("DB_DESCR")&& (line.indexOf("KEGG") != -1))
                        {
                            // Strips two colon-prefixed parts: "DB_DESCR: KEGG pathway:
                            // Glycolysis" becomes "KEGG pathway: Glycolysis", then "Glycolysis" is
                            // appended. Without a second colon, indexOf gives -1, so the whole
                            // remainder is kept.
                            line = line.substring(line.indexOf(":") + 1).trim();
                            pw_buffer.append(";");
                            pw_buffer.append(line.substring(line.indexOf(":") + 1).trim());
                        }
                        else if(line.startsWith("GO:"))
                        {
                            String cs = "";
                            String tm = "";
                            String ev = "";
                            String goo = "";
                            String so = "";
                            String pid = "";
                            line = line.substring(line.indexOf(":") + 1).trim();
                            // StringTokenizer skips empty fields, so "a||c" yields "a" then "c",
                            // and the second stored token becomes "c".
                            StringTokenizer tkr = new StringTokenizer(line, "|");
                            if(tkr.hasMoreTokens())
                            {
                                cs = tkr.nextToken();
                            }
                            if(tkr.hasMoreTokens())
                            {
                                tm = tkr.nextToken();
                            }
                            if(tkr.hasMoreTokens())
                            {
                                ev = tkr.nextToken();
                            }
                            if(tkr.hasMoreTokens())
                            {
                                goo = tkr.nextToken();
                            }
                            if(tkr.hasMoreTokens())
                            {
                                so = tkr.nextToken();
                            }
                            if(tkr.hasMoreTokens())
                            {
                                pid = tkr.nextToken();
                            }
                            // Only the second pipe-separated token is stored. With a single token
                            // it stays empty and a bare ";" is appended.
                            go_buffer.append(";");
                            go_buffer.append(tm);
                        }
                        else if(line.startsWith("SUMFUNC"))
                        {
                            sumfunc = line.substring(line.indexOf(":") + 1).trim();
                        }
                        else if(line.startsWith("SUMMARY"))
                        {
                            sum = line.substring(line.indexOf(":") + 1).trim();
                        }
                    }
                    chr = chr_buffer.toString();
                    // Drops the leading separator. A buffer holding only ";" from one empty value
                    // has length 1 and is kept unchanged.
                    if(chr.length() > 1)
                    {
                        chr = chr.substring(1);
                    }
                    ec = ec_buffer.toString();
                    if(ec.length() > 1)
                    {
                        ec = ec.substring(1);
                    }
                    pw = pw_buffer.toString();
                    if(pw.length() > 1)
                    {
                        pw = pw.substring(1);
                    }
                    String go = go_buffer.toString();
                    if(go.length() > 1)
                    {
                        go = go.substring(1);
                    }
                    unigene = uni_buffer.toString();
                    if(unigene.length() > 1)
                    {
                        unigene = unigene.substring(1);
                    }
                    omim = omim_buffer.toString();
                    if(omim.length() > 1)
                    {
                        omim = omim.substring(1);
                    }
                    // complete one record
                    {
                        // Insert into database
                        try
                        {
                            loc_pst.setBigDecimal(1, new java.math.BigDecimal(locus_id));
                            // Falls back to the preferred symbol, and below to the preferred name,
                            // when the official one is absent; both may still end up empty.
                            if(genename.length() < 1)
                            {
                                genename = pref_genename;
                            }
                            loc_pst.setString(2, genename);
                            if(title.length() < 1)
                            {
                                title = pref_title;
                            }
                            loc_pst.setString(3, title);
                            loc_pst.setString(4, prod);
                            loc_pst.setString(5, chr);
                            loc_pst.setString(6, loc);
                            loc_pst.setString(7, ec);
                            loc_pst.setString(8, org);
                            // Texts longer than 2000 characters are cut to their first 1980.
                            if(sumfunc.length() > 2000)
                            {
                                sumfunc = sumfunc.substring(0, 1980);
                            }
                            loc_pst.setString(9, sumfunc);
                            if(sum.length() > 2000)
                            {
                                sum = sum.substring(0, 1980);
                            }
                            loc_pst.setString(10, sum);
                            loc_pst.setString(11, pw);
                            loc_pst.setString(12, go);
                            loc_pst.setString(13, unigene);
                            loc_pst.setString(14, omim);
                            loc_pst.setBigDecimal(15, new java.math.BigDecimal(tax_id));

                            loc_pst.executeUpdate();
                        } catch(SQLException uSqle)
                        {
                            String ls = "";
                            // For example, a 120-character gene name adds " too long: genename =
                            // ..." to the report.
                            if(genename.length() > 100)
                            {
                                ls = ls + (" too long: genename = " + genename);
                            }
                            if(title.length() > 1000)
                            {
                                ls = ls + (" too long: title = " + title);
                            }
                            if(prod.length() > 200)
                            {
                                ls = ls + (" too long: prod = " + prod);
                            }
                            if(chr.length() > 20)
                            {
                                ls = ls + (" too long: chr = " + chr);
                            }
                            if(loc.length() > 100)
                            {
                                ls = ls + (" too long: loc = " + loc);
                            }
                            if(ec.length() > 50)
                            {
                                ls = ls + (" too long: ec = " + ec);
                            }
                            if(org.length() > 50)
                            {
                                ls = ls + (" too long: org = " + org);
                            }
                            if(pw.length() > 1000)
                            {
                                ls = ls + (" too long: pw = " + pw);
                            }
                            if(go.length() > 2000)
                            {
                                ls = ls + (" too long: go = " + go);
                            }
                            // Summary of the bound values for the console and the error log;
                            // summary, unigene and OMIM are not included.
                            String datav =
                                "\n locusid = " + locus_id +
                                "" + ", genename=" + genename +
                                ", title=" + title +
                                ", prod=" + prod +
                                ", chr=" + chr +
                                ", loc=" + loc +
                                ", ec=" + ec + "" +
                                ", org=" + org +
                                ", sumfunc=" + sumfunc +
                                ", pw=" + pw +
                                ", go=" + go;

                            System.out.println("error on " + locus_id + datav);
                            System.out.println(ls);
                            // Counted separately from recordcounter, so the final log shows total
                            // and failed records.
                            badLOCrecords++;
                            errorMessage.append("\n ID:");
                            errorMessage.append(locus_id);
                            errorMessage.append(" at line:"+linecounter);
                            errorMessage.append("; ");
                            errorMessage.append(" \n " + ls);
                            errorMessage.append(" \n"+datav);
                            errorMessage.append(uSqle.getMessage());
                            // Skipping to the next line also skips the commit test below for this
                            // record.
                            continue;
                        }
                        // Commits only when a successfully inserted record's counter is a multiple
                        // of 100. If the hundredth counted record is skipped or fails, that commit
                        // is missed until the next match or the final commit.
                        if((recordcounter % 100) == 0)
                        {
                            con.commit();
                        }
                    }
                }
            }
            if(loc_pst != null)
            {
                loc_pst.close();
            }
            // A non-empty error text means at least one insert failed.
            String error = errorMessage.toString();
            if(error.length() > 0)
            {
                // All insert errors are written as one block before the done banner.
                bw.write("error happend when execute update genebank table ".concat(error));
            }

            bw.write("!!!!!!!!!!!!done!!!!!!!!");
            bw.newLine();
            // The total includes skipped non-target records, so it can exceed the rows inserted.
            bw.write("total records " + recordcounter + " and bad locus :" + badLOCrecords);
            bw.write(" lapse time is " + (System.currentTimeMillis() - starttime));
            bw.newLine();
            // finished
            if(br != null)
            {
                br.close();
            }
            if(bw != null)
            {
                bw.close();
            }
            // Final commit covers the rows inserted since the last multiple-of-100 commit.
            con.commit();
            con.close();
        } catch(SQLException sqle)
        {
            // A database error here ends the import; rows already committed stay in the table.
            errorMessage.append(sqle.getMessage());
            System.err.println("Database error " + sqle.getMessage());
        } catch(IOException ioe)
        {
            errorMessage.append(ioe.getMessage());
            System.err.println("IO exception " + ioe.getMessage());
        } finally
        {
            // Runs on both normal and failed paths, writing the final error lines and closing the
            // statement, log, reader and connection. Any exception thrown while doing so is
            // swallowed so cleanup problems do not escape the method.
            try
            {
                if(loc_pst != null)
                {
                    loc_pst.close();
                }
                if(bw != null)
                {
                    // The message is written only when it holds more than one character.
                    if(errorMessage.toString().length() > 1)
                    {
                        bw.write("XXX ERROR Message: " + errorMessage.toString());
                    }
                    bw.newLine();
                    // Names the last locus and line reached, which helps locate where a failed run
                    // stopped.
                    bw.write("XXX ERROR FINAL: ID     " + locus_id + "; line:" + linecounter + "; the " + recordcounter + " record");
                    bw.newLine();

                    bw.write("XXX ERROR FINAL: total records " + recordcounter + " in database .");
                    bw.newLine();

                    bw.write(" lapse time is " + (System.currentTimeMillis() - starttime));
                    bw.close();
                }
                if(br != null)
                {
                    br.close();
                }
                if(con != null)
                {
                    // Commits before closing, so rows inserted before a fatal error are kept.
                    con.commit();
                    con.close();
                }
            } catch(Exception e)
            {
                // nothing to do
            }
        }
        // Times are in milliseconds since the epoch, and the lapse is their difference.
        long endtime = System.currentTimeMillis();
        System.out.println("start time is " + starttime + " ; end time is " + endtime);
        System.out.println(" Lapse time is " + (System.currentTimeMillis() - starttime));
        System.out.println("total records " + recordcounter + " and bad locus :" + badLOCrecords);
    }

    /**
     * One static connection shared by every call of importLocus. Each call replaces it with a
     * newly opened connection, and it is not reset to null after closing.
     */
    static Connection con = null;
}
