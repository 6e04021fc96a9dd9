<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns Tralics' XML into NLM: paragraphs and formulas with their MathML, inside an element named
     $parent in $namespace. Inside a formula or alternatives, only the MathML is given. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:m="http://www.w3.org/1998/Math/MathML">
	<xsl:param name="namespace" select="''"/>
	<xsl:param name="parent" select="'body'"/>

	<xsl:template match="/">
		<xsl:element name="{$parent}" namespace="{$namespace}">
			<xsl:choose>
				<xsl:when test="$parent = 'inline-formula' or $parent = 'disp-formula' or $parent = 'alternatives'">
					<xsl:copy-of select="//m:math"/>
				</xsl:when>
				<xsl:otherwise>
					<xsl:apply-templates/>
				</xsl:otherwise>
			</xsl:choose>
		</xsl:element>
	</xsl:template>

	<xsl:template match="p">
		<xsl:element name="p" namespace="{$namespace}">
			<xsl:apply-templates/>
		</xsl:element>
	</xsl:template>

	<xsl:template match="formula[@type = 'display']">
		<xsl:element name="disp-formula" namespace="{$namespace}">
			<xsl:copy-of select="m:math"/>
		</xsl:element>
	</xsl:template>

	<xsl:template match="formula">
		<xsl:element name="inline-formula" namespace="{$namespace}">
			<xsl:copy-of select="m:math"/>
		</xsl:element>
	</xsl:template>
</xsl:stylesheet>
