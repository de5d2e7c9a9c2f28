// Stand-in for the platform's dataflow configuration service: reads definitions with the JDK's XML parser.
package com.pb.spectrum.platform.server.config.api.dataflow;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Parses the XML, takes the dataflow name from the root element's name attribute (null when absent)
 * and keeps the text as given.
 */
public class XmlDataflowConfigurationProvider implements DataflowConfigurationProvider {

    /**
     * @throws DataflowConfigurationException when the bytes are not well-formed XML
     */
    @Override
    public DataflowVersionDefinition parseDataflowXML(byte[] xml) throws DataflowConfigurationException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (Exception e) {
            throw new DataflowConfigurationException(e);
        }
        String name = root.hasAttribute("name") ? root.getAttribute("name") : null;
        // Decoded with the default charset, the one the callers encode the text with.
        return new DataflowVersionDefinition(name, new String(xml, Charset.defaultCharset()));
    }
}
