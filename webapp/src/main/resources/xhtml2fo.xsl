<?xml version="1.0" encoding="UTF-8"?>
<!--
	XHTML to XSL-FO, for the wiki page export to PDF and RTF (utils.htmltoxslfoconverter.HtmlToXslFoConverter, with
	Apache FOP): an A4 page with the header text (or the title) at the top and the footer text and page number at the
	bottom; headings, paragraphs, lists, tables, preformatted text, links and images of the page's HTML.
	Parameters: hyperlink-baseurl (put before links that start with "/"), wm (a watermark image), page-header-text,
	page-footer-text.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:fo="http://www.w3.org/1999/XSL/Format" xmlns:h="http://www.w3.org/1999/xhtml" exclude-result-prefixes="h">

	<xsl:param name="hyperlink-baseurl" select="''"/>
	<xsl:param name="wm" select="''"/>
	<xsl:param name="page-header-text" select="''"/>
	<xsl:param name="page-footer-text" select="''"/>

	<xsl:template match="/">
		<fo:root font-family="Helvetica" font-size="10pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="page" page-width="210mm" page-height="297mm" margin="15mm">
					<fo:region-body margin-top="12mm" margin-bottom="12mm">
						<xsl:if test="$wm != ''">
							<xsl:attribute name="background-image">url('<xsl:value-of select="$wm"/>')</xsl:attribute>
						</xsl:if>
					</fo:region-body>
					<fo:region-before extent="10mm"/>
					<fo:region-after extent="10mm"/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="page">
				<fo:static-content flow-name="xsl-region-before">
					<fo:block font-size="8pt" border-bottom="0.5pt solid gray">
						<xsl:value-of select="$page-header-text"/>
						<xsl:if test="$page-header-text = ''"><xsl:value-of select="/h:html/h:head/h:title"/></xsl:if>
					</fo:block>
				</fo:static-content>
				<fo:static-content flow-name="xsl-region-after">
					<fo:block font-size="8pt" text-align-last="justify" border-top="0.5pt solid gray">
						<xsl:value-of select="$page-footer-text"/><fo:leader/><fo:page-number/>
					</fo:block>
				</fo:static-content>
				<fo:flow flow-name="xsl-region-body">
					<fo:block>
						<xsl:apply-templates select="/h:html/h:body"/>
					</fo:block>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="h:script|h:style|h:head|h:input|h:select|h:textarea|h:button"/>

	<xsl:template match="h:h1|h:h2|h:h3|h:h4|h:h5|h:h6">
		<fo:block font-weight="bold" space-before="8pt" space-after="4pt" keep-with-next="always"
				font-size="{substring('18pt16pt14pt12pt11pt10pt', 4 * number(substring(local-name(), 2)) - 3, 4)}">
			<xsl:apply-templates/>
		</fo:block>
	</xsl:template>

	<xsl:template match="h:p|h:div|h:blockquote|h:center|h:dl|h:dt|h:address|h:caption">
		<fo:block space-after="4pt"><xsl:apply-templates/></fo:block>
	</xsl:template>

	<xsl:template match="h:dd">
		<fo:block start-indent="inherited-property-value(start-indent) + 8mm"><xsl:apply-templates/></fo:block>
	</xsl:template>

	<xsl:template match="h:pre">
		<fo:block font-family="Courier" font-size="9pt" white-space="pre" space-after="4pt"><xsl:apply-templates/></fo:block>
	</xsl:template>

	<xsl:template match="h:br">
		<fo:block/>
	</xsl:template>

	<xsl:template match="h:hr">
		<fo:block border-bottom="0.5pt solid gray" space-after="4pt"/>
	</xsl:template>

	<xsl:template match="h:b|h:strong">
		<fo:inline font-weight="bold"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="h:i|h:em">
		<fo:inline font-style="italic"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="h:u|h:ins">
		<fo:inline text-decoration="underline"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="h:code|h:tt">
		<fo:inline font-family="Courier"><xsl:apply-templates/></fo:inline>
	</xsl:template>

	<xsl:template match="h:a[@href and not(starts-with(@href, '#')) and not(starts-with(@href, 'javascript:'))]">
		<fo:basic-link color="blue">
			<xsl:attribute name="external-destination">url('<xsl:if test="starts-with(@href, '/')"><xsl:value-of select="$hyperlink-baseurl"/></xsl:if><xsl:value-of select="@href"/>')</xsl:attribute>
			<xsl:apply-templates/>
		</fo:basic-link>
	</xsl:template>

	<xsl:template match="h:img[@src]">
		<fo:external-graphic src="url('{@src}')" content-width="scale-down-to-fit" content-height="scale-down-to-fit" width="100%" scaling="uniform"/>
	</xsl:template>

	<xsl:template match="h:ul|h:ol">
		<xsl:if test="h:li">
			<fo:list-block provisional-distance-between-starts="6mm" space-after="4pt">
				<xsl:apply-templates select="h:li"/>
			</fo:list-block>
		</xsl:if>
	</xsl:template>

	<xsl:template match="h:li">
		<fo:list-item>
			<fo:list-item-label end-indent="label-end()">
				<fo:block>
					<xsl:choose>
						<xsl:when test="parent::h:ol"><xsl:number/>.</xsl:when>
						<xsl:otherwise>&#x2022;</xsl:otherwise>
					</xsl:choose>
				</fo:block>
			</fo:list-item-label>
			<fo:list-item-body start-indent="body-start()">
				<fo:block><xsl:apply-templates/></fo:block>
			</fo:list-item-body>
		</fo:list-item>
	</xsl:template>

	<xsl:template match="h:table">
		<xsl:variable name="rows" select="h:tr[h:td|h:th]|h:thead/h:tr[h:td|h:th]|h:tbody/h:tr[h:td|h:th]|h:tfoot/h:tr[h:td|h:th]"/>
		<xsl:apply-templates select="h:caption"/>
		<xsl:if test="$rows">
			<fo:table table-layout="fixed" width="100%" border-collapse="collapse" space-after="4pt">
				<fo:table-body>
					<xsl:apply-templates select="$rows"/>
				</fo:table-body>
			</fo:table>
		</xsl:if>
	</xsl:template>

	<xsl:template match="h:tr">
		<fo:table-row>
			<xsl:apply-templates select="h:td|h:th"/>
		</fo:table-row>
	</xsl:template>

	<xsl:template match="h:td|h:th">
		<fo:table-cell border="0.5pt solid gray" padding="2pt">
			<xsl:if test="@colspan > 1"><xsl:attribute name="number-columns-spanned"><xsl:value-of select="@colspan"/></xsl:attribute></xsl:if>
			<xsl:if test="@rowspan > 1"><xsl:attribute name="number-rows-spanned"><xsl:value-of select="@rowspan"/></xsl:attribute></xsl:if>
			<xsl:if test="self::h:th"><xsl:attribute name="font-weight">bold</xsl:attribute></xsl:if>
			<fo:block><xsl:apply-templates/></fo:block>
		</fo:table-cell>
	</xsl:template>

</xsl:stylesheet>
