/*
 * Writes a text template describing a schema that is loaded from an XML definition read from a
 * URL. For each table it writes a comment header, then one "table.field --> display name" line per
 * field. If the schema's display-fields map has an entry for the table, it also writes a
 * "lookupfields[table] = ..." line. main takes the URL and an output path, and closes the writer
 * so the buffered output reaches the file.
 */
package NCTR.database.schema.util;

import NCTR.database.Field;
import NCTR.database.schema.RuntimeXMLLoadedSchema;
import NCTR.database.schema.Schema;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class CustomColumnsFileTemplateGenerator {

	public static void
	main(String [] args) throws Exception
	{
		int arg_ix = 0;
		// Arguments are positional: the schema definition URL first, then the output file path.
		URL schema_def_url = new URL(args[arg_ix++]);
		File out_file = new File(args[arg_ix++]);

		Reader schema_def_rdr = new BufferedReader(new InputStreamReader(schema_def_url.openConnection().getInputStream()));
		Writer os = new BufferedWriter(new FileWriter(out_file));
		CustomColumnsFileTemplateGenerator templ_gen = new CustomColumnsFileTemplateGenerator();
		templ_gen.writeTemplateForSchema(new RuntimeXMLLoadedSchema(schema_def_rdr), os);
		os.close();
	}


	public void
	writeTemplateForSchema(Schema schema, Writer w) throws IOException 
	{

		// The template starts with two blank lines, and each table block ends with two more.
		w.write("\n\n");

		Iterator<String> tables_it = schema.getTableNames().iterator();
		// Tables with no entry in this map get no lookupfields line.
		Map<String,String[]> table_to_display_fields = schema.getTableToDisplayFieldsMap();

		while (tables_it.hasNext()) {
			String table = tables_it.next();

			w.write("# -------------------------------------------------\n");
			w.write("# Table ");
			w.write(table);
			w.write("\n");

			outputFields(table, schema.getFieldsForTable(table), w);
			String[] fk_lookup_items = table_to_display_fields.get(table);
			if (fk_lookup_items != null) {
				outputLookupItems(table, fk_lookup_items, w);
			}
			w.write("\n\n");
		}
	}

	public static void
	outputFields(String table, Field[] field, Writer w) throws IOException 
	{
		for (int cix = 0; cix < field.length; cix++) {
			// A field named ID with display name "Employee Id" in table EMP gives "EMP.ID -->
			// Employee Id".
			w.write(table + "." + field[cix].fieldName() + " --> " + field[cix].displayName() + "\n");
		}
		w.write("\n");
	}

	public static void
	outputLookupItems(String table, String[] lookup_items, Writer w) throws IOException 
	{
		w.write("lookupfields[");
		w.write(table);
		w.write("] = ");
		// Items are comma-joined with no spaces, so EMP with {"NAME","CODE"} gives
		// "lookupfields[EMP] = NAME,CODE".
		for (int i = 0; i < lookup_items.length; i++) {
			if (i != 0) w.write(",");
			w.write(lookup_items[i]);
		}
		w.write("\n\n");
	}
}
