// Stand-in for the host runtime's base of connector config parsers: copies XML attributes and child lists onto a
// Spring BeanDefinitionBuilder and sets the init method of an Initialisable bean class.
package org.mule.security.oauth.config;

import org.mule.api.lifecycle.Initialisable;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractDevkitBasedDefinitionParser implements BeanDefinitionParser {
    /** Attribute set on a definition whose child elements the host must not parse again. */
    public static final String NO_RECURSE = "noRecurse";

    /** Turns one child element into a list item. */
    public interface ParseDelegate<T> {
        T parse(Element element);
    }

    public String moduleName() {
        return getClass().getSimpleName();
    }

    /** The config's name attribute, or null when it has none. */
    protected String parseConfigName(Element element) {
        String name = element.getAttribute("name");
        return name.isEmpty() ? null : name;
    }

    /** Sets the property to the attribute's text when the element has the attribute. */
    protected void parseProperty(BeanDefinitionBuilder builder, Element element, String attributeName, String propertyName) {
        String value = element.getAttribute(attributeName);
        if (!value.isEmpty()) {
            builder.addPropertyValue(propertyName, value);
        }
    }

    /** Sets the property to the list of parsed child elements of the first parent element, when there is one. */
    protected <T> void parseListAndSetProperty(Element element, BeanDefinitionBuilder builder, String fieldName,
            String parentElementName, String childElementName, ParseDelegate<T> delegate) {
        Element parent = firstChild(element, parentElementName);
        if (parent == null) {
            return;
        }
        ManagedList<T> list = new ManagedList<T>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isElement(n, childElementName)) {
                list.add(delegate.parse((Element) n));
            }
        }
        builder.addPropertyValue(fieldName, list);
    }

    protected void setInitMethodIfNeeded(BeanDefinitionBuilder builder, Class<?> type) {
        if (Initialisable.class.isAssignableFrom(type)) {
            builder.setInitMethodName("initialise");
        }
    }

    /** The connectors' bean classes have no destroy step: nothing to set. */
    protected void setDestroyMethodIfNeeded(BeanDefinitionBuilder builder, Class<?> type) {
    }

    protected void setNoRecurseOnDefinition(BeanDefinition definition) {
        definition.setAttribute(NO_RECURSE, Boolean.TRUE);
    }

    private static Element firstChild(Element element, String name) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isElement(n, name)) {
                return (Element) n;
            }
        }
        return null;
    }

    /** An element of this local name, whatever its namespace prefix. */
    private static boolean isElement(Node n, String name) {
        if (n.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName().substring(n.getNodeName().indexOf(':') + 1);
        return local.equals(name);
    }
}
