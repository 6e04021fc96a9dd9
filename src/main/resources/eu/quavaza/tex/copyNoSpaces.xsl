<?xml version="1.0" encoding="UTF-8"?>
<!-- A copy that drops whitespace-only text nodes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

	<xsl:template match="text()[not(normalize-space())]"/>
</xsl:stylesheet>
