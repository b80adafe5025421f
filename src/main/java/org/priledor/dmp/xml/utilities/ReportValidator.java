/*
 * Checks that a plan uses only the topics its definition declares, adding one message per
 * undefined topic to the caller's list.
 */
package org.priledor.dmp.xml.utilities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.priledor.xml.report.ReportDocument;
import org.priledor.xml.report.ReportType;

public class ReportValidator {

    /**
     * Whether every topic of the plan is one that the definition defines; each one that is not adds an
     * error.
     */
    public static boolean validateTopicDefintions(ReportDocument plan,
            org.priledor.xml.report.definition.ReportDocument definition, List<String> errors) {
        // The definition's topic ids are gathered first, so each plan topic is a single set
        // lookup.
        Set<String> defined = new HashSet<String>();
        for (org.priledor.xml.report.definition.ReportType.Topic topic : definition.getReport().getTopicList()) {
            defined.add(topic.getId());
        }
        boolean valid = true;
        // The loop keeps going after a miss, so every undefined topic is reported. A definition
        // with t1 and a plan with t1 and t2 add one error naming t2 and return false; a plan with
        // no topics returns true.
        for (ReportType.Topic topic : plan.getReport().getTopicList()) {
            if (!defined.contains(topic.getId())) {
                errors.add(new StringBuilder("The topic [").append(topic.getId())
                        .append("] is not defined by the definition [").append(definition.getReport().getId())
                        .append("].").toString());
                valid = false;
            }
        }
        return valid;
    }
}
