/*
 * Builds a schema description by parsing an XML document with the JDK DOM parser and filling the
 * inherited table, display-field, foreign-key and path maps. The URL and Reader constructors both
 * delegate to the two-argument constructor, which configures the parser and parses once. It then
 * hands sections of the root element to processTableElements, processFkLinks and
 * processSpecializedFkPaths. Each of these relies on the static childText and childElement
 * helpers, which search all descendants rather than only direct children. The two table maps are
 * assigned before processTableElements runs because it writes into them.
 */
package NCTR.database.schema;

import NCTR.database.Field;
import NCTR.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RuntimeXMLLoadedSchema extends AbstractSchema
{
	public RuntimeXMLLoadedSchema( URL schema_def_url )
		throws ParserConfigurationException, SAXException, IOException
	{
		// Reads the URL's stream with the platform default charset, since the InputStreamReader is
		// given none.
		this(
			new BufferedReader( new InputStreamReader( schema_def_url.openConnection().getInputStream() ) ),
			null );
	}
	
	public RuntimeXMLLoadedSchema( Reader xml_data )
		throws ParserConfigurationException, SAXException, IOException
	{
		this( xml_data, null );
	}
	
	public RuntimeXMLLoadedSchema( Reader xml_data, String sax_parser_classname )
		throws 	ParserConfigurationException, SAXException, IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// With validation off, a declared DTD is not used to reject malformed documents; missing
		// required elements show up later as null lookups or exceptions in the process methods.
		dbf.setValidating( false );
		
		dbf.setIgnoringComments( true );
	    
		// Only whitespace the parser can classify as element-content whitespace is dropped; other
		// whitespace text nodes remain, and the instanceof Element checks below skip them.
		dbf.setIgnoringElementContentWhitespace( true );
		
		// Don't pull in external general entities from the schema file
		dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		
		DocumentBuilder doc_builder = dbf.newDocumentBuilder();
		
		// Stop the DocumentBuilder from running to the
		// net to find the dtd; instead return one from jar file:
		doc_builder.setEntityResolver(
			new EntityResolver()
			{
				public InputSource resolveEntity( String public_id, String system_id )
				{
					// Only a system id containing spreadsheet-schema.dtd is redirected to the copy
					// on the class path; returning null, for other ids or when that copy is
					// missing, lets the parser resolve the id itself as the EntityResolver
					// contract specifies.
					if( system_id != null && (system_id.indexOf( "spreadsheet-schema.dtd" ) != -1) )
					{
			        	try
			        	{
							String dtd_path = "NCTR/database/schema/spreadsheet-schema.dtd";
				        	// The resource is looked up through the class loader of this anonymous
				        	// resolver class.
				        	java.net.URL dtd_url = this.getClass().getClassLoader().getResource( dtd_path );
				        	if( dtd_url == null )
				        	{
				        		System.out.println(
				        			"Couldn't find spreadsheet-schema.dtd from jar file or class path"
				        			+ ", will try to load from " + system_id + " as specified in the xml "
				        			+ "file itself." );
				        		return null;
				        	}
			        		return( new InputSource( new InputStreamReader( dtd_url.openStream() ) ) );
			        	}
			        	catch( Exception e )
			        	{
			        		System.err.println( "No schema dtd in jar file: " );
			        		e.printStackTrace();
			        		return( null );
			        	}
					}
					else
						return( null );
				}
			} );
		
		Document doc = doc_builder.parse( new InputSource( xml_data ) );
		
		Element spreadsheet_schema = doc.getDocumentElement();
		
		// childText searches all descendants in document order, so if the root has no name element
		// of its own, this picks up the first name found deeper, such as a table's, or null when
		// there is none.
		schemaName =								childText( spreadsheet_schema, "name" );
		// Both maps must exist before processTableElements, which adds one field array per table
		// and a display-field array only for tables that declare display fields.
		mapTableToFieldInfo =					new HashMap<String, Field[]>();
		displayFieldsMap =				   new HashMap<String, String[]>();
	    
		// Parse tables and field info
		processTableElements( childElement( spreadsheet_schema, "table-list" ).getChildNodes() );

		// Parse referential constraints
		Element fklinks_el = childElement( spreadsheet_schema, "fklinks" );
		// Without an fklinks section an empty map is installed instead of null, so later lookups
		// find an empty map.
		if( fklinks_el != null )
			mapTablePairToFkLinks = processFkLinks( fklinks_el );
		else
			mapTablePairToFkLinks = new HashMap<Pair<String, String>, Set<FkLink>>();
		
		// Parse user overrides for FK paths (for those with multiple ways of linking 2 tables)
		Element specialized_fkpaths_el = childElement( spreadsheet_schema, "specialized-fk-paths" );
		if( specialized_fkpaths_el != null )
		{
			String paths_reversible_str = specialized_fkpaths_el.getAttribute( "paths-reversible" );
			// Any value other than exactly "no" makes paths reversible, including the empty string
			// DOM returns when the attribute is absent.
			specializedPathsAreReversible = !(paths_reversible_str.equals( "no" ));
			specializedFkPaths = processSpecializedFkPaths( specialized_fkpaths_el );
		}
		else
			specializedFkPaths = new HashMap<Pair<String, String>, Set<List<String>>>();
	}
	
	protected void processTableElements( NodeList table_els )
		throws IOException
	{
		// Non-element children such as whitespace text are skipped; on the pass at index
		// getLength(), item() returns null, which also fails the instanceof test.
		for( int tix = 0 ; tix <= table_els.getLength() ; tix++ )
		{
			if( (table_els.item( tix ) instanceof Element) == false )
				continue;
			Element table_el = (Element) table_els.item( tix );
			if( table_el == null )
				continue;
			// Takes the first name element under the table in document order, so a table-level
			// name placed before field-list is the one used.
			String table_name = childText( table_el, "name" );
			
			// Parse fields for this table
			NodeList field_els = childElement( table_el, "field-list" ).getChildNodes();
			// The array is sized to every child node of field-list, and each field is stored at
			// its node index, so positions of non-element children stay null.
			Field[] fields = new Field[field_els.getLength()];
			for( int fix = 0 ; fix < field_els.getLength() ; fix++ )
			{
				if( (field_els.item( fix ) instanceof Element) == false )
					continue;
				Element field_el = (Element) field_els.item( fix );

				Element scale_el = childElement( field_el, "scale" );
				// Optional elements: scale defaults to 0, and generating-sequence,
				// foreign-table-refd and primary-key-refd default to null when absent.
				int scale = (scale_el != null)
					? Integer.parseInt( elementText( scale_el ) )
					: 0;
				
				Element gen_seq_el = childElement( field_el, "generating-sequence" );
				String gen_seq = (gen_seq_el != null)
					? elementText( gen_seq_el )
					: null;

				Element fgn_tbl_el = childElement( field_el, "foreign-table-refd" );
				String fgn_tbl = (fgn_tbl_el != null)
					? elementText( fgn_tbl_el )
					: null;

				Element pk_refd_el = childElement( field_el, "primary-key-refd" );
				String pk_refd = (pk_refd_el != null)
					? elementText( pk_refd_el )
					: null;

				// Boolean flags come from the mere presence of marker elements such as is-hidden,
				// whatever their content; length is required and must parse as an int, or a
				// NumberFormatException ends the load.
				fields[fix] =
					new Field(
						childText( field_el, "name" ),
						childText( field_el, "display-name" ),
						(childElement( field_el, "is-hidden" ) != null),
						jdbcTypeFromTypeName( childText( field_el, "type" ) ),
						Integer.parseInt( childText( field_el, "length" ) ),
						scale,
						(childElement( field_el, "is-calculated" ) != null),
						(childElement( field_el, "is-known-to-be-not-nullable" ) != null),
						(childElement( field_el, "is-dynamic" ) != null),
						(childElement( field_el, "is-key" ) != null),
						gen_seq,
						fgn_tbl,
						pk_refd );
			}
			mapTableToFieldInfo.put( table_name, fields );

			Element display_field_list_el = childElement( table_el, "display-field-list" );
			if( display_field_list_el != null )
			{
				// display-field elements are found at any depth; each entry takes the text of its
				// first child node.
				NodeList display_field_els = display_field_list_el.getElementsByTagName( "display-field" );
				if( display_field_els.getLength() > 0 )
				{
					String[] display_fields = new String[display_field_els.getLength()];
					for( int ix = 0 ; ix < display_field_els.getLength() ; ix++ )
					{
						if( (display_field_els.item( ix ) instanceof Element) == false )
							continue;
						display_fields[ix] = ((Element) display_field_els.item( ix )).getFirstChild().getNodeValue();
					}
					displayFieldsMap.put( table_name, display_fields );
				}
			}
		}			
	}
	
	/**
	 * Files each link under three keys so callers can look up by both tables, by source only
	 * (target null) or by target only (source null); a link TRACK to SUBSTANCE lands in the sets
	 * for (TRACK, SUBSTANCE), (TRACK, null) and (null, SUBSTANCE).
	 */
	public Map<Pair<String, String>, Set<FkLink>> processFkLinks( Element links_el )
	{
		Map<Pair<String, String>, Set<FkLink>> fklinks_map = new HashMap<Pair<String, String>, Set<FkLink>>();
		NodeList fklink_els = links_el.getChildNodes();
		for( int lix = 0 ; lix < fklink_els.getLength() ; lix++ )
		{
			// Every child node of fklinks is cast to Element, so the section is expected to hold
			// only element children.
			Element fklink_el = (Element) fklink_els.item( lix );
			
			String src_table = childText( fklink_el, "source-table" );
			String tgt_table = childText( fklink_el, "target-table" );
			// Components are collected at any depth under the link, in document order, which sets
			// the order of the FkComp list.
			NodeList component_els = fklink_el.getElementsByTagName( "component" );
			List<FkLink.FkComp> comps = new ArrayList<FkLink.FkComp>( component_els.getLength() );
			for( int cix = 0 ; cix < component_els.getLength() ; cix++ )
			{
				Element comp_el = (Element) component_els.item( cix );
				String src_field = childText( comp_el, "source-field" );
				String tgt_field = childText( comp_el, "target-field" );
				comps.add( new FkLink.FkComp( src_field, tgt_field ) );
			}
			FkLink fklink = new FkLink( src_table, tgt_table, comps );
			Pair<String, String> src_and_tgt = Pair.make( src_table, tgt_table );
			Pair<String, String> src_only = Pair.make( src_table, null );
			Pair<String, String> tgt_only = Pair.make( null, tgt_table );
			Set<FkLink> s = fklinks_map.get( src_and_tgt );
			if( s == null )
			{
				s = new HashSet<FkLink>();
				fklinks_map.put( src_and_tgt, s );
			}
			s.add( fklink );
			s = fklinks_map.get( src_only );
			if( s == null )
			{
				s = new HashSet<FkLink>();
				fklinks_map.put( src_only, s );
			}
			s.add( fklink );
			s = fklinks_map.get( tgt_only );
			if( s == null )
			{
				s = new HashSet<FkLink>();
				fklinks_map.put( tgt_only, s );
			}
			s.add( fklink );
		}
		return( fklinks_map );
	}
	
	/**
	 * Keys each path by its first and last path-comp: a path A, B, C is stored as the list [A, B,
	 * C] under (A, C). Several paths for one pair accumulate in one set, and identical lists
	 * collapse because List equality is element-wise.
	 */
	public Map<Pair<String, String>, Set<List<String>>> processSpecializedFkPaths( Element specialized_fkpaths_el )
	{
		Map<Pair<String, String>, Set<List<String>>> paths_by_table_pair =
			new HashMap<Pair<String, String>, Set<List<String>>>();
		NodeList fkpath_els = specialized_fkpaths_el.getElementsByTagName( "fk-path" );
		for( int pix = 0 ; pix < fkpath_els.getLength() ; pix++ )
		{
			Element fkpath_el = (Element) fkpath_els.item( pix );
			NodeList tablename_els = fkpath_el.getElementsByTagName( "path-comp" );
			Pair<String, String> table_pair =
				Pair.make(
					elementText( (Element) tablename_els.item( 0 ) ),
					elementText( (Element) tablename_els.item( tablename_els.getLength() - 1 ) ) );
			List<String> path = new ArrayList<String>();
			for( int tix = 0 ; tix < tablename_els.getLength() ; tix++ )
				path.add( elementText( (Element) tablename_els.item( tix ) ) );
			Set<List<String>> paths_for_this_pair = paths_by_table_pair.get( table_pair );
			if( paths_for_this_pair == null )
				paths_by_table_pair.put( table_pair, (paths_for_this_pair = new HashSet<List<String>>()) );
			paths_for_this_pair.add( path );
		}
		return( paths_by_table_pair );
	}
	
	/**
	 * Matches by suffix including the "Types." prefix, so "Types.VARCHAR" and
	 * "java.sql.Types.VARCHAR" both give Types.VARCHAR, while a bare "VARCHAR" throws
	 * IllegalArgumentException.
	 */
	protected int jdbcTypeFromTypeName( String type )
	{
		if( type.endsWith( "Types.TINYINT" ) )
			return( Types.TINYINT );
		else if( type.endsWith( "Types.SMALLINT" ) )
			return( Types.SMALLINT );
		else if( type.endsWith( "Types.INTEGER" ) )
			return( Types.INTEGER );
		else if( type.endsWith( "Types.BIGINT" ) )
			return( Types.BIGINT );
		else if( type.endsWith( "Types.FLOAT" ) )
			return( Types.FLOAT );
		else if( type.endsWith( "Types.REAL" ) )
			return( Types.REAL );
		else if( type.endsWith( "Types.DOUBLE" ) )
			return( Types.DOUBLE );
		else if( type.endsWith( "Types.DECIMAL" ) )
			return( Types.DECIMAL );
		else if( type.endsWith( "Types.NUMERIC" ) )
			return( Types.NUMERIC );
		else if( type.endsWith( "Types.CHAR" ) )
			return( Types.CHAR );
		else if( type.endsWith( "Types.VARCHAR" ) )
			return( Types.VARCHAR );
		else if( type.endsWith( "Types.LONGVARCHAR" ) )
			return( Types.LONGVARCHAR );
		else if( type.endsWith( "Types.BIT" ) )
			return( Types.BIT );
		else if( type.endsWith( "Types.DATE" ) )
			return( Types.DATE );
		else if( type.endsWith( "Types.TIME" ) )
			return( Types.TIME );
		else if( type.endsWith( "Types.TIMESTAMP" ) )
			return( Types.TIMESTAMP );
		else if( type.endsWith( "Types.BLOB" ) )
			return( Types.BLOB );
		else
			throw( new IllegalArgumentException( "Unrecognized jdbc type: " + type ) );
	}
	
	/**
	 * Returns the text of the first descendant named child_tag, at any depth. A missing element
	 * and an element with no child node both end in the caught NullPointerException and yield
	 * null.
	 */
	protected static String childText( Element el, String child_tag )
	{
		try
		{
			return( el.getElementsByTagName( child_tag ).item( 0 ).getFirstChild().getNodeValue() );
		}
		catch( NullPointerException npe )
		{
			// Either found no node with given child_tag or
			// found no text for node:
			return( null );
		}
		
	}
	/**
	 * Returns the first matching descendant at any depth, or null when none exists; callers treat
	 * null as an absent optional element.
	 */
	protected static Element childElement( Element el, String child_tag )
	{
		NodeList l = el.getElementsByTagName( child_tag );
		if( l == null || l.getLength() == 0 )
			return( null );
		else
			return( (Element) l.item( 0 ) );
	}
	/**
	 * Unlike childText, an element with no child node raises a NullPointerException here instead
	 * of returning null.
	 */
	protected String elementText( Element el )
	{
		return( el.getFirstChild().getNodeValue() );
	}
}
