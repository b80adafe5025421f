package org.priledor.beans;

/**
 * The kind of a search that looks for any stored item: plans, definitions and study units.
 */
public class IdentifiableBean {
}
