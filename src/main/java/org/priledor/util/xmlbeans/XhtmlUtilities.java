package org.priledor.util.xmlbeans;

import org.apache.xmlbeans.QNameSet;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

public class XhtmlUtilities {

    /**
     * Parses the XHTML fragment (markup without a namespace is taken as XHTML) and makes it the
     * element's content.
     */
    public static void setXhtmlContent(XmlObject xml, String xhtml) {
        try {
            xml.set(XmlObject.Factory.parse("<div xmlns=\"http://www.w3.org/1999/xhtml\">" + xhtml + "</div>")
                    .selectChildren(QNameSet.ALL)[0]);
        } catch (XmlException e) {
            throw new RuntimeException(e);
        }
    }
}
