package NCTR.database.browser;

import NCTR.database.ConnectAbility;
import NCTR.database.schema.SchemaXMLGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
* Generates the Database Browser Schema XML file using a user-specified list
* of tables to include and any custom column information the author of
* the Schema XML file wants provided.
*
*/
class SchemaFileGenerator {
	File localSchemaDir;
	String schemaName;
	URL tablesListURL;
	URL columnConfigURL;
	ConnectAbility connectAbility;

	public SchemaFileGenerator(File schema_dir, String schema_name,
				URL tables_list_url, URL column_config_url, ConnectAbility connect_ability) {
		localSchemaDir = schema_dir;
		schemaName = schema_name;
		tablesListURL = tables_list_url;
		columnConfigURL = column_config_url;
		connectAbility = connect_ability;
	}

	public void generateSchemaFile() throws SQLException, IOException,
			FileNotFoundException, ClassNotFoundException, SAXException, ParserConfigurationException {
		// The output file is named schemaName lowercased plus ".xml", e.g. "MySchema" gives
		// "myschema.xml".
		File local_schema_def_file = getSchemaFilePath();
		List<String> tables_list = null;

		// Read any tables_list file for this schema.
		BufferedReader tables_list_rdr = null;
		// A tables list URL takes precedence over the local tables_list file; with neither,
		// tables_list stays null.
		if (tablesListURL != null) {
			URLConnection url_conn = tablesListURL.openConnection();
			tables_list_rdr = new BufferedReader(new InputStreamReader(url_conn.getInputStream()));
		} else {
			File table_list_file = new File(localSchemaDir, "tables_list");
			if (table_list_file.exists())
				tables_list_rdr = new BufferedReader(new FileReader(table_list_file));
		}
		if (tables_list_rdr != null) {
			// Get list of tables to include and any table options specified
			Map<String, String> tables_and_options_map = SchemaBrowser.readTablesListAndOptions(tables_list_rdr);
			// Get the names of the tables they want included which will tell us
			// the kinds of tables to get from the database.
			tables_list = new ArrayList<String>(tables_and_options_map.keySet());
		}

		// Read any custom_column_info file for this schema.
		Map<String, SchemaXMLGenerator.TableCustomization> col_cust_map = null;
		BufferedReader col_conf_rdr = null;
		// A column config URL takes precedence over the local custom_column_info file; with
		// neither, col_cust_map stays null.
		if (columnConfigURL != null) {
			URLConnection url_conn = columnConfigURL.openConnection();
			col_conf_rdr = new BufferedReader(new InputStreamReader(url_conn.getInputStream()));
		} else {
			File table_cust_file = new File(localSchemaDir, "custom_column_info");
			if (table_cust_file.exists())
				col_conf_rdr = new BufferedReader(new FileReader(table_cust_file));
		}
		SchemaXMLGenerator xml_gen = new SchemaXMLGenerator();
		if (col_conf_rdr != null) {
			col_cust_map = xml_gen.loadTableCustomizationFile(col_conf_rdr);
			col_conf_rdr.close();
		}

		// Generate schema xml
		Writer xml_writer = new FileWriter(local_schema_def_file);
		xml_gen.writeSchemaXML(xml_writer, connectAbility, schemaName,
									true, tables_list, col_cust_map);
		xml_writer.close();
	}

	public File getSchemaFilePath() {
		return new File(localSchemaDir, schemaName.toLowerCase()+".xml");
	}
}
