/* Stand-in for the ksoap2-android library (not served here): the members this app calls, doing real SOAP 1.1 over HTTP. */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /** POSTs the envelope with its SOAPAction header and reads the reply, a SOAP fault included, into it. */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        // The cast makes any envelope that is not a SoapSerializationEnvelope fail with a
        // ClassCastException, where ksoap2 itself also accepts a plain SoapEnvelope.
        SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        soap.write(body);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(body.size());
            OutputStream out = connection.getOutputStream();
            body.writeTo(out);
            out.close();
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null)
                throw new IOException("HTTP " + status);
            try {
                soap.parse(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
