package org.priledor.dmp.beans.definitions;

import org.priledor.beans.IdentifiableBean;

/**
 * The kind of a search that looks for data management plan definitions.
 */
public class DataManagementPlanDefinitionBean extends IdentifiableBean {
}
