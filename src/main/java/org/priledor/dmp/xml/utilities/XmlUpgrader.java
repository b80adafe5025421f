package org.priledor.dmp.xml.utilities;

import org.apache.xmlbeans.XmlObject;

public class XmlUpgrader {

    /**
     * Brings the document to the current schema in place. The schemas have had one version only, so
     * every document is current already and nothing changes.
     */
    public static void upgrade(XmlObject xml) {
    }
}
