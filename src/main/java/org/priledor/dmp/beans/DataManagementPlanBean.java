package org.priledor.dmp.beans;

import org.priledor.beans.IdentifiableBean;

/**
 * The kind of a search that looks for data management plans.
 */
public class DataManagementPlanBean extends IdentifiableBean {
}
