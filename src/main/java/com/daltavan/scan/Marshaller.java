package com.daltavan.scan;

import android.util.Base64;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Marshaller
{
    /**
     * Array overloads join their elements with this delimiter and apply no escaping, so a comma
     * inside an element cannot be told apart from a separator.
     */
    private static String MARSHALL_DELIMITER = ",";

    public static PropertyInfo GetProp(String name, String value) {
        PropertyInfo propInfo = new PropertyInfo();
        propInfo.setName(name);
        propInfo.setValue(value);
        propInfo.setType(String.class);

        return propInfo;
    }

    public static PropertyInfo GetProp(String name, int value) {
        PropertyInfo propInfo = new PropertyInfo();
        propInfo.setName(name);
        propInfo.setValue(value);
        propInfo.setType(Integer.class);

        return propInfo;
    }

    public static PropertyInfo GetProp(String name, Double value) {
        PropertyInfo propInfo = new PropertyInfo();
        propInfo.setName(name);
        propInfo.setValue(value);
        propInfo.setType(Double.class);

        return propInfo;
    }

    public static PropertyInfo GetProp(String name, Float value) {
        PropertyInfo propInfo = new PropertyInfo();
        propInfo.setName(name);
        propInfo.setValue(value);
        propInfo.setType(Float.class);

        return propInfo;
    }

    /**
     * Base64.DEFAULT wraps the output with line breaks every 76 characters. An empty array encodes
     * to an empty string, and a null array throws at value.length.
     */
    public static PropertyInfo GetProp(String name, byte[] value) {
        int len = value.length; //len: actual length of array
        String encodedBytes = Base64.encodeToString(value, 0, len, Base64.DEFAULT);
        PropertyInfo propInfo = new PropertyInfo();
        propInfo.setName(name);
        propInfo.setValue(encodedBytes);
        propInfo.setType(String.class);

        return propInfo;
    }

    /**
     * Each inner array is encoded on its own and the results are comma-joined. The Base64 alphabet
     * has no comma, so splitting on commas recovers each element. An empty outer array yields an
     * empty string.
     */
    public static PropertyInfo GetProp(String name, byte[][] values) {
        String[] strValues = new String[values.length];
        for (int i=0; i< strValues.length; i++) {
            int len = values[i].length; //len: actual length of array
            strValues[i] = Base64.encodeToString(values[i], 0, len, Base64.DEFAULT);
        }

        return GetProp(name, strValues);
    }

    /**
     * Dates use two-digit day, month abbreviation, four-digit year and 24-hour time. The month
     * name is English whatever the phone's language, the time comes from the default time zone,
     * and no zone is written.
     */
    public static PropertyInfo GetProp(String name, Date[] values) {
        PropertyInfo propInfo = new PropertyInfo();
        propInfo.name = name;
        propInfo.type = PropertyInfo.STRING_CLASS;

        String marshalled = "";
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
        for (int i=0; i< values.length; i++) {
            if (i>0) marshalled += MARSHALL_DELIMITER;
            String strDate = df.format(values[i]);
            marshalled += strDate;
        }

        propInfo.setValue(marshalled);

        return propInfo;

    }

    /**
     * Joins the values as text, e.g. {1, 22, 3} becomes "1,22,3", and sends it as a string. An
     * empty array gives an empty string.
     */
    public static PropertyInfo GetProp(String name, int[] values) {
        PropertyInfo propInfo = new PropertyInfo();
        propInfo.name = name;
        propInfo.type = PropertyInfo.STRING_CLASS;

        String marshalled = "";
        for (int i=0; i< values.length; i++) {
            if (i>0) marshalled += MARSHALL_DELIMITER;
            marshalled += values[i];
        }

        propInfo.setValue(marshalled);

        return propInfo;
    }

    /**
     * Each element is appended through string concatenation, so a null element is written as
     * "null" and large values may appear in exponent form such as "1.0E10". The joined text is
     * sent as a string.
     */
    public static PropertyInfo GetProp(String name, Double[] values) {
        PropertyInfo propInfo = new PropertyInfo();
        propInfo.name = name;
        propInfo.type = PropertyInfo.STRING_CLASS;

        String marshalled = "";
        for (int i=0; i< values.length; i++) {
            if (i>0) marshalled += MARSHALL_DELIMITER;
            marshalled += values[i];
        }

        propInfo.setValue(marshalled);

        return propInfo;
    }


    /**
     * Uses Float's text form, e.g. {2.5f, 3f} becomes "2.5,3.0", sent as a string.
     */
    public static PropertyInfo GetProp(String name, float[] values) {
        PropertyInfo propInfo = new PropertyInfo();
        propInfo.name = name;
        propInfo.type = PropertyInfo.STRING_CLASS;

        String marshalled = "";
        for (int i=0; i< values.length; i++) {
            if (i>0) marshalled += MARSHALL_DELIMITER;
            marshalled += values[i];
        }

        propInfo.setValue(marshalled);

        return propInfo;
    }

    /**
     * A null element is written as the text "null".
     */
    public static PropertyInfo GetProp(String name, String[] values) {
        PropertyInfo propInfo = new PropertyInfo();
        propInfo.name = name;
        propInfo.type = PropertyInfo.STRING_CLASS;

        String marshalled = "";
        for (int i=0; i< values.length; i++) {
            if (i>0) marshalled += MARSHALL_DELIMITER;
            marshalled += values[i];
        }

        propInfo.setValue(marshalled);

        return propInfo;
    }

    /**
     * Reads the element's text as a double. Text that is not a number throws
     * NumberFormatException. register() maps xsd:double to Double so the envelope uses this
     * marshal.
     */
    public static class MarshalDouble implements Marshal
    {
        public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException
        {
            return Double.parseDouble(parser.nextText());
        }

        /**
         * Writes Java's toString form of the value.
         */
        public void writeInstance(XmlSerializer writer, Object obj) throws IOException
        {
            writer.text(obj.toString());
        }

        public void register(SoapSerializationEnvelope cm)
        {
            cm.addMapping(cm.xsd, "double", Double.class, this);
        }
    }

    /**
     * Float counterpart of MarshalDouble, mapped to xsd:float.
     */
    public static class MarshalFloat implements Marshal
    {
        public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
                throws IOException, XmlPullParserException
            {
                return Float.parseFloat(parser.nextText());
            }

            public void writeInstance(XmlSerializer writer, Object obj) throws IOException
            {
                writer.text(obj.toString());
            }

            public void register(SoapSerializationEnvelope cm)
            {
                cm.addMapping(cm.xsd, "float", Float.class, this);
            }

    }
}
