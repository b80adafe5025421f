/*
 * Tests two XML helpers on documents parsed from TestApplication's builders: XmlObjectCaster
 * moving between a Report document and its root element, and ReportValidator checking a plan's
 * topics against those of its definition.
 */
package org.priledor.dmp.xml.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.priledor.dmp.TestApplication.definition;
import static org.priledor.dmp.TestApplication.parse;
import static org.priledor.dmp.TestApplication.plan;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;
import org.junit.Test;
import org.priledor.util.xmlbeans.XmlObjectCaster;
import org.priledor.xml.report.ReportDocument;
import org.priledor.xml.report.ReportType;

public class XmlUtilitiesTest {

    @Test
    public void castsBetweenADocumentAndItsRootElementBothWays() throws Exception {
        ReportDocument document = (ReportDocument) parse(plan("cast-plan", "Cast", "cast-def"));
        // Casting the document to ReportType yields its root element, and casting back returns the
        // very same document instance.
        ReportType report = (ReportType) XmlObjectCaster.cast(ReportType.class, document);
        assertEquals("cast-plan", report.getId());
        assertSame(document, XmlObjectCaster.cast(ReportDocument.class, report));
        // With the third argument true, canCast answers false for the same element-to-document
        // step that cast performed above.
        assertFalse(XmlObjectCaster.canCast(ReportDocument.class, report, true));

        XmlObject definition = parse(definition("cast-def", "Cast"));
        // A parsed definition is neither a plan ReportDocument nor a plan ReportType.
        assertFalse(XmlObjectCaster.canCast(ReportDocument.class, definition, false));
        assertFalse(XmlObjectCaster.canCast(ReportType.class, definition, false));
    }

    @Test
    public void aPlanTopicTheDefinitionLacksIsAnError() throws Exception {
        List<String> errors = new ArrayList<String>();
        // Plan topic t1 lies within the definition's t1 and t2, so the check passes; the plan with
        // t1 and t3 against a definition with only t1 fails.
        assertTrue(ReportValidator.validateTopicDefintions(
                (ReportDocument) parse(plan("valid-plan", "Plan", "valid-def", "t1")),
                (org.priledor.xml.report.definition.ReportDocument) parse(definition("valid-def", "Def", "t1", "t2")),
                errors));
        assertFalse(ReportValidator.validateTopicDefintions(
                (ReportDocument) parse(plan("valid-plan", "Plan", "valid-def", "t1", "t3")),
                (org.priledor.xml.report.definition.ReportDocument) parse(definition("valid-def", "Def", "t1")),
                errors));
        // errors is shared by both calls, so a size of 1 also shows the valid call added nothing;
        // the one message names t3 and valid-def in brackets.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("[t3]") && errors.get(0).contains("[valid-def]"));
    }
}
