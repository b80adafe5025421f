package org.priledor.util.xmlbeans;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;

/**
 * Casts between a document type and the type of its root element, both ways.
 */
public class XmlObjectCaster {

    /**
     * Whether the object, or (unless exact) its document's root element or the document it is the
     * root element of, is of the type.
     */
    public static boolean canCast(Class<?> type, XmlObject xml, boolean exact) {
        return exact ? type.isInstance(xml) : find(type, xml) != null;
    }

    public static XmlObject cast(Class<?> type, XmlObject xml) {
        XmlObject found = find(type, xml);
        if (found == null)
            throw new ClassCastException(new StringBuilder(xml.schemaType().toString()).append(" cannot be cast to ")
                    .append(type.getName()).toString());
        return found;
    }

    private static XmlObject find(Class<?> type, XmlObject xml) {
        if (type.isInstance(xml))
            return xml;
        XmlCursor cursor = xml.newCursor();
        try {
            boolean moved = cursor.isStartdoc() ? cursor.toFirstChild() : cursor.toParent() && cursor.isStartdoc();
            return moved && type.isInstance(cursor.getObject()) ? cursor.getObject() : null;
        } finally {
            cursor.dispose();
        }
    }
}
