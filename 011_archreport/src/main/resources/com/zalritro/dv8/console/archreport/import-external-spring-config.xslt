<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns an extended configuration (a Spring beans file) into a complete console configuration:
  the base console context is imported first, so the beans of the extended configuration are
  added to it and replace base beans of the same id.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:beans="http://www.springframework.org/schema/beans">
    <xsl:output method="xml" encoding="UTF-8" indent="yes"/>

    <xsl:template match="/beans:beans">
        <xsl:copy>
            <xsl:copy-of select="@*"/>
            <beans:import resource="classpath:/META-INF/applicationConsoleContext.xml"/>
            <xsl:copy-of select="node()"/>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
