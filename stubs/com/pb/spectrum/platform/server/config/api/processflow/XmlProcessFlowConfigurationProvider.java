// Stand-in for the platform's process flow configuration service: reads definitions with the JDK's XML parser.
package com.pb.spectrum.platform.server.config.api.processflow;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Parses the XML, takes the process flow name from the root element's name attribute (null when absent)
 * and keeps the text as given.
 */
public class XmlProcessFlowConfigurationProvider implements ProcessFlowConfigurationProvider {

    /**
     * @throws ProcessFlowConfigurationException when the bytes are not well-formed XML
     */
    @Override
    public ProcessFlowVersionDefinition parseDataflowXML(byte[] xml) throws ProcessFlowConfigurationException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            throw new ProcessFlowConfigurationException(e);
        }
        String name = root.hasAttribute("name") ? root.getAttribute("name") : null;
        // Decoded with the default charset, the one the callers encode the text with.
        return new ProcessFlowVersionDefinition(name, new String(xml, Charset.defaultCharset()));
    }
}
