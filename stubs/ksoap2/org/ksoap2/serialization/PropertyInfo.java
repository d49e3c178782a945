/* Stand-in for the ksoap2-android library (not served here): the members this app calls, doing real SOAP 1.1 over HTTP. */
package org.ksoap2.serialization;

public class PropertyInfo {
    public static final Class STRING_CLASS = String.class;

    public String name;
    public Object type;
    public Object value;

    public void setName(String name) { this.name = name; }

    public void setValue(Object value) { this.value = value; }

    public void setType(Object type) { this.type = type; }

    public Object getValue() { return value; }
}
