<?xml version="1.0" encoding="UTF-8"?>
<!-- A copy in which each alternatives that holds MathML is replaced by that MathML alone. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:m="http://www.w3.org/1998/Math/MathML">
	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

	<xsl:template match="*[local-name() = 'alternatives'][m:math]">
		<xsl:copy-of select="m:math"/>
	</xsl:template>
</xsl:stylesheet>
