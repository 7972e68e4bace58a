<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders the XML of one LTKB compound (root element COMPOUND, one child element per data
     column) as an HTML page: the compound name as title, then a table of every column and value. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" indent="yes"/>
  <xsl:template match="/COMPOUND">
    <html>
      <head>
        <title>LTKB <xsl:value-of select="LTKB_ID"/> - <xsl:value-of select="COMPOUND_NAME"/></title>
        <style type="text/css">
          body { font-family: Verdana, Arial, sans-serif; font-size: 10pt; }
          table { border-collapse: collapse; }
          th, td { border: 1px solid #999999; padding: 3px 8px; text-align: left; vertical-align: top; }
          th { background-color: #ccccee; white-space: nowrap; }
        </style>
      </head>
      <body>
        <h2><xsl:value-of select="COMPOUND_NAME"/> (<xsl:value-of select="LTKB_ID"/>)</h2>
        <table>
          <xsl:for-each select="*">
            <tr>
              <th><xsl:value-of select="translate(local-name(), '_', ' ')"/></th>
              <td><xsl:value-of select="."/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
