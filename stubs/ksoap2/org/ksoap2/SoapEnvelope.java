/* Stand-in for the ksoap2-android library (not served here): the members this app calls, doing real SOAP 1.1 over HTTP. */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public String env = ENV;
    public String enc = ENC;
    public String xsi = XSI;
    public String xsd = XSD;
    public String encodingStyle;
    public Object bodyIn;
    public Object bodyOut;

    /**
     * The version is ignored, so the SOAP 1.1 namespaces always stay, unlike ksoap2, which
     * switches them for VER12.
     */
    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
