<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns a user's Spring beans file into the same file that first imports the program's
     base context, so the user's beans add to (or override) the program's own. -->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:beans="http://www.springframework.org/schema/beans"
                exclude-result-prefixes="beans">

    <xsl:output method="xml" encoding="UTF-8"/>

    <!-- the base context to import; EmbeddedShell sets its own -->
    <xsl:param name="baseContext" select="'classpath:/META-INF/applicationConsoleContext.xml'"/>

    <!-- identity: everything else is copied as it is -->
    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>

    <!-- root <beans> in the Spring namespace -->
    <xsl:template match="/beans:beans">
        <xsl:copy>
            <xsl:apply-templates select="@*"/>
            <import xmlns="http://www.springframework.org/schema/beans" resource="{$baseContext}"/>
            <xsl:apply-templates select="node()"/>
        </xsl:copy>
    </xsl:template>

    <!-- root <beans> without a namespace (DTD-style file) -->
    <xsl:template match="/beans">
        <xsl:copy>
            <xsl:apply-templates select="@*"/>
            <import resource="{$baseContext}"/>
            <xsl:apply-templates select="node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
