/*
 * Builds a query criteria for a text search over one bean class, which always asks for child
 * contexts to be searched too.
 */
package org.priledor.dmp.ws.query;

import org.priledor.beans.IdentifiableBean;
import org.priledor.store.query.TextSearch;
import org.priledor.store.query.impl.CriteriaImpl;

public class TextSearchCriteria<B extends IdentifiableBean> extends CriteriaImpl<B> {

    /**
     * The numbers 10 and 100 go to CriteriaImpl unchanged, after the bean class and before the
     * text.
     */
    public TextSearchCriteria(TextSearch text, Class<B> beanClass) {
        super(beanClass, 10, 100, text);
    }

    public boolean searchChildContexts() {
        return true;
    }
}
