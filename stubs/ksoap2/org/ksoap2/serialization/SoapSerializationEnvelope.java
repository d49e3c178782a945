/* Stand-in for the ksoap2-android library (not served here): the members this app calls, doing real SOAP 1.1 over HTTP. */
package org.ksoap2.serialization;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    public boolean implicitTypes;
    private final Map<Class, Marshal> marshals = new HashMap<Class, Marshal>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
        // Only the class-to-Marshal link is kept, and namespace and name go unused; ksoap2 itself
        // also records that type name, for xsi:type on output and for mapping incoming elements
        // back to the class.
        marshals.put(clazz, marshal);
    }

    /** Writes the whole envelope, each property through its registered Marshal or as plain text (implicit types). */
    public void write(OutputStream out) throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("i", xsi);
        xml.setPrefix("d", xsd);
        xml.setPrefix("c", enc);
        xml.setPrefix("v", env);
        xml.startTag(env, "Envelope");
        xml.startTag(env, "Header").endTag(env, "Header");
        xml.startTag(env, "Body");
        String childNamespace = request.namespace;
        if (dotNet)
            xml.setPrefix("", request.namespace);
        xml.startTag(request.namespace, request.name);
        for (PropertyInfo property : request.properties) {
            xml.startTag(childNamespace, property.name);
            Object value = property.value;
            if (value == null) {
                xml.attribute(xsi, "nil", "true");
            } else {
                Marshal marshal = marshals.get(value.getClass());
                if (marshal != null)
                    marshal.writeInstance(xml, value);
                else
                    xml.text(value.toString());
            }
            xml.endTag(childNamespace, property.name);
        }
        xml.endTag(request.namespace, request.name);
        xml.endTag(env, "Body");
        xml.endTag(env, "Envelope");
        xml.endDocument();
    }

    /** Reads the reply: the text of the first element inside the response element becomes bodyIn. */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        int depth = -1;
        String fault = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            if (parser.getName().equals("Body") && env.equals(parser.getNamespace())) {
                depth = parser.getDepth();
            } else if (depth > 0 && parser.getName().equals("Fault")) {
                fault = "";
            } else if (fault != null && parser.getName().equals("faultstring")) {
                // A fault is thrown from parse, and so from the transport's call, where ksoap2
                // keeps a SoapFault in bodyIn and throws it from getResponse.
                throw new IOException("SOAP fault: " + parser.nextText());
            } else if (depth > 0 && parser.getDepth() == depth + 2) {
                bodyIn = new SoapPrimitive(parser.nextText());
                return;
            }
        }
        throw new IOException(fault != null ? "SOAP fault" : "No SOAP response in reply");
    }

    public Object getResponse() {
        return bodyIn;
    }
}
